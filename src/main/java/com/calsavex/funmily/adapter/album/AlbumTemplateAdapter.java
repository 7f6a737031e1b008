/*
 * Binds a list of TemplateModel entries to fixed-width grid cells. Each cell shows the album name,
 * a new badge, a selected tick and a square cover image sized from the width passed to the
 * constructor. getView inflates and sizes a cell only when no recycled view is offered, and keeps
 * an AlbumViewHolder in the view's tag. On every call it rebinds the text, both marks and the
 * cover download. The list is held by reference, so callers that change it must notify the adapter
 * themselves.
 */
package com.calsavex.funmily.adapter.album;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.model.album.TemplateModel;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.util.DipUtil;

import java.util.List;

public class AlbumTemplateAdapter extends BaseAdapter {
	private static final String TAG = "AlbumTemplateAdapter";

	private List<TemplateModel> mData;
	private int mItemWidth;
	/**
	 * Inset taken off the item width when asking for the cover bitmap size, computed once per
	 * adapter from DipUtil.getIntDip(2).
	 */
	private int  mImagePadding =DipUtil.getIntDip(2);
	public AlbumTemplateAdapter(List<TemplateModel> data,int itemWidth) {
		mData = data;
		mItemWidth = itemWidth;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id follows the slot, not the model, when the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlbumViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_album_template, parent, false);
			holder = new AlbumViewHolder(convertView, mItemWidth);
			holder.tv.setText("测试");
			Rect rect = new Rect();
			holder.tv.getPaint().getTextBounds("测试", 0, 1, rect);
			LogUtil.e(TAG, "getView textSizeHeight:"+rect.height()+"  textviewPaddingTop:"+holder.tv.getPaddingTop()+"   textViewPaddingBottom:"+holder.tv.getPaddingBottom());
			// Fixes the cell to mItemWidth wide with wrapping height; this runs only on inflation
			// because recycled views keep these params.
			convertView.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, AbsListView.LayoutParams.WRAP_CONTENT));
			convertView.getLayoutParams();
			convertView.setTag(holder);
		} else {
			holder = (AlbumViewHolder) convertView.getTag();
		}
		TemplateModel item = mData.get(position);
		holder.tv.setText(item.albumName);
		// Both branches set visibility explicitly because a recycled cell may still show the
		// previous item's badge or tick; newFlag must be non-null since it is dereferenced.
		if(item.newFlag.equals(TemplateModel.NEW)){
			holder.ivNewSign.setVisibility(View.VISIBLE);
		}else{
			holder.ivNewSign.setVisibility(View.GONE);	
		}
		if(item.selected){
			holder.ivSelected.setVisibility(View.VISIBLE);
		}else{
			holder.ivSelected.setVisibility(View.GONE);	
		}
		// Requests a square cover of width minus inset, e.g. an item width of 300 and an inset of
		// 4 asks for 296×296, with icon_defaultuser shown as the fallback.
		AsyncImageManager.downloadAsync(holder.ivContent, item.coverPath,
				mItemWidth-mImagePadding, mItemWidth-mImagePadding, R.drawable.icon_defaultuser);
		return convertView;
	}

	/**
	 * Caches the cell's child views; the content and selection images share one square mItemWidth
	 * LayoutParams with a 10-dip top margin, so the tick lies exactly over the cover.
	 */
	private static class AlbumViewHolder {
		public TextView tv;
		public ImageView ivNewSign;
		public ImageView ivContent;
		public ImageView ivSelected;
		
		public AlbumViewHolder(View mainView,int mItemWidth) {
			tv = (TextView) mainView.findViewById(R.id.tv);
			ivContent =  (ImageView) mainView.findViewById(R.id.iv_content);
			ivSelected = (ImageView) mainView.findViewById(R.id.iv_selected);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mItemWidth, mItemWidth);
			lp.topMargin = DipUtil.getIntDip(10);
			ivContent.setLayoutParams(lp);
			ivSelected.setLayoutParams(lp);
			ivNewSign = (ImageView) mainView.findViewById(R.id.iv_new_sign);
		}
	}
}
