/*
 * Pages splash images and opens the linked web page when one is tapped. Image views are recycled
 * through a set: destroyItem puts a view back and instantiateItem reuses one, rebinding it to the
 * new position. A tap reads the position stored in the view's tag; any forwardType other than 0
 * starts AdWebActivity and finishes the host activity.
 */
package com.calsavex.funmily.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.AdWebActivity;
import com.calsavex.funmily.model.SplashPageModel;
import com.calsavex.funmily.util.FileUtils;
import com.obtazo.library.abs.AbsPagerAdapter;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.widget.ForegroundImageView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SplashPagerAdapter extends AbsPagerAdapter implements
		View.OnClickListener {

	public List<SplashPageModel> list;
	/**
	 * Pool of image views that left the pager, reused before creating new ones.
	 */
	private final Set<View> views = new HashSet<View>();
	Activity activity;

	public SplashPagerAdapter(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public int getRealCount() {
		// Same as getCount; a null or empty list gives 0 pages.
		return list == null || list.isEmpty() ? 0 : list.size();
	}

	@Override
	public int getCount() {
		return list == null || list.isEmpty() ? 0 : list.size();
	}

	public SplashPageModel getItem(int position) {
		return list.get(position);
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		ImageView sdv = null;
		// Only a newly created view gets the scale type and click listener; pooled views already
		// have them.
		if (views.isEmpty()) {
			sdv = new ForegroundImageView(container.getContext());
			sdv.setScaleType(ImageView.ScaleType.FIT_XY);
			sdv.setOnClickListener(this);
		} else {
			sdv = (ImageView) views.iterator().next();
			views.remove(sdv);
		}
		// The tag is updated on every bind because onClick reads it to find the page's model.
		sdv.setTag(position);
		AsyncImageManager.downloadAsync(sdv,
				FileUtils.getMediaUrl(getItem(position).imageUrl),
				R.drawable.banner_default);
		container.addView(sdv);
		return sdv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View views = (View) object;
		container.removeView(views);
		this.views.add(views);
	}
	@Override
	public void onClick(View v) {
		final int position = (Integer) v.getTag();
		SplashPageModel data = getItem(position);
		// 0 means no link; every other value opens the page.
		switch (data.forwardType) {
		case 0:// 无跳转

			break;
		default:
			
			Intent intent = new Intent();
			intent.putExtra("url", data.forwardUrl);
			if(!TextUtils.isEmpty(data.title)){
				intent.putExtra("title", data.title);
			}
			// The whole model is passed too, so it must be serializable or parcelable for putExtra
			// to accept it.
			intent.putExtra("splashPage", data);
			intent.setClass(v.getContext(), AdWebActivity.class);
			v.getContext().startActivity(intent);
			// The splash activity is closed so going back from the web page does not return to it.
			activity.finish();
			break;
		}
	}

	public void setList(List<SplashPageModel> list) {
		// Replacing the list refreshes the pager; pooled views keep their old images until they
		// are rebound.
		this.list = list;
		notifyDataSetChanged();
	}
}
