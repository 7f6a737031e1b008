/*
 * Shows singer categories as an expandable list. Each group is a map entry whose value list gives
 * its children, and each child row shows one category name. Group rows are inflated from a fixed
 * layout and bound to no data.
 */
package com.calsavex.funmily.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.model.song.SingerCategoryEntity;
import com.obtazo.library.abs.AbsExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SingerClassifyExpandableAdapter extends AbsExpandableListAdapter<Map.Entry<String, ArrayList<SingerCategoryEntity>>, SingerCategoryEntity> {

    @Override
    public List<SingerCategoryEntity> getChildList(Map.Entry<String, ArrayList<SingerCategoryEntity>> item) {
        // The entry's own list is returned, so any change to it changes the adapter's children.
        return item.getValue();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Recycled group views are returned as they are, since nothing in them depends on the
        // group.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_singer_group_layout, parent, false);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Child rows are inflated without a parent and reused when convertView is passed in.
            convertView = View.inflate(parent.getContext(), R.layout.adapter_song_classify_item, null);
        }
        // The cast assumes getChild returns a SingerCategoryEntity for these positions.
        SingerCategoryEntity song = (SingerCategoryEntity) getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.tv_song_tag)).setText(song.name);
        return convertView;
    }
}
