/*
 * Fills one list row per song category with that category's name, reusing a recycled row view when
 * the list passes one in rather than inflating a new one.
 */
package com.calsavex.funmily.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.model.song.SongCategoryEntity;
import com.obtazo.library.abs.AbsAdapter;

/**
 * The song categories, one name a row.
 */
public class SongClassifyAdapter extends AbsAdapter<SongCategoryEntity> {

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The row is inflated with a null parent, so it takes no layout params from the list.
			convertView = View.inflate(parent.getContext(), R.layout.adapter_song_classify_item, null);
		}
		((TextView) convertView.findViewById(R.id.tv_song_tag)).setText(getItem(position).name);
		return convertView;
	}
}
