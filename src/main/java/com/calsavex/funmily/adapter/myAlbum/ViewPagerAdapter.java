/*
 * Supplies pager pages as ImageViews that show each photo's path, reusing views released by
 * destroyItem. The photo list comes from setList, and getCount treats a null list as empty.
 */
package com.calsavex.funmily.adapter.myAlbum;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.model.my_album.PhotoModel;
import com.obtazo.library.abs.AbsPagerAdapter;
import com.obtazo.library.manager.AsyncImageManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ViewPagerAdapter extends AbsPagerAdapter {
	private List<PhotoModel> list;
	// Recycled page views
	private final Set<ImageView> views = new HashSet<ImageView>();
	
	public void remove(int position){
		// Positions past the end are ignored.
		if (list.size()>position){
			list.remove(position);
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		if (list == null){
			return 0;
		}else{
			return list.size();
		}
	}
	public void setList(List<PhotoModel> list){
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object item) {
		ImageView iv = (ImageView) item;
		container.removeView(iv);
		views.add(iv);
	}

	@Override
	public ImageView instantiateItem(ViewGroup container, int position) {
		ImageView iv;
		if (views.isEmpty()) {
			iv = new ImageView(container.getContext());
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			Iterator<ImageView> iterator = views.iterator();
			iv = iterator.next();
			views.remove(iv);
		}
		// The tag records the page position and replaces any tag left from the view's earlier
		// page.
		iv.setTag(position);
		// getItem supplies the photo path, and the default user icon drawable is passed along with
		// it.
		AsyncImageManager.downloadAsync(iv, getItem(position), R.drawable.icon_defaultuser);
		container.addView(iv);
		return iv;
	}

	public String getItem(int position) {
		if (list != null){
			return list.get(position).photoPath;
		}else{
			return null;
		}
	}
	
	public PhotoModel get(int position){
		if (list != null){
			return list.get(position);
		}else{
			return null;
		}
	}
	
}
