package com.calsavex.funmily.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsavex.funmily.model.song.SongCategoryEntity;
import com.obtazo.library.abs.AbsAdapter;

/**
 * The song categories, one name a row.
 */
public class SongClassifyAdapter extends AbsAdapter<SongCategoryEntity> {

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(getItem(position).name);
		return convertView;
	}
}
