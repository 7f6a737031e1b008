/*
 * Feeds an expandable list in which each group is a map entry whose key is the header text and
 * whose value is the list of singers listed under it. The base adapter gets each group's children
 * through getChildList. Both row kinds are a bare TextView that is inflated once and then refilled
 * when a recycled view is passed in.
 */
package com.calsavex.funmily.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.model.song.SingerEntity;
import com.obtazo.library.abs.AbsExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SingerExpandableListAdapter extends AbsExpandableListAdapter<Map.Entry<String, ArrayList<SingerEntity>>, SingerEntity>{

	@Override
	public List<SingerEntity> getChildList(
			Map.Entry<String, ArrayList<SingerEntity>> group) {
		// The entry's own list is returned, so the children shown are whatever that ArrayList
		// holds when the list is drawn.
		return group.getValue();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if(convertView==null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_singer_group_layout, parent, false);
		}
		// The root of the group layout must itself be a TextView, or this cast throws.
		final TextView text = (TextView) convertView;
		final Map.Entry<String, ArrayList<SingerEntity>> group = getGroup(groupPosition);
		text.setText(group.getKey());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if(convertView==null) {
			// Inflating with a null parent means the root's layout_ size attributes are not
			// applied, unlike the group row above, which passes the parent.
			convertView = View.inflate(parent.getContext(), R.layout.item_singer_child_layout, null);
		}
		final TextView text = (TextView) convertView;
		final SingerEntity child = (SingerEntity) getChild(groupPosition, childPosition);
		text.setText(child.name);
		return convertView;
	}

}
