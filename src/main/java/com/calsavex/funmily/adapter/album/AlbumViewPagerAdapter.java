/*
 * Pages through local pictures by file path in a pager, loading each one from storage into an
 * ImageView. Views removed in destroyItem go into a pool, and instantiateItem draws from it before
 * creating new ones, so ImageViews are reused across pages. setList replaces the backing list and
 * triggers a refresh, and a null list reads as zero pages.
 */
package com.calsavex.funmily.adapter.album;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.calsavex.funmily.activity.photoalbum.choosepictures.Picture;
import com.obtazo.library.abs.AbsPagerAdapter;
import com.obtazo.library.manager.AsyncImageManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AlbumViewPagerAdapter extends AbsPagerAdapter {

	private final Set<ImageView> views = new HashSet<ImageView>();
	private List<Picture> list;

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	public void setList(List<Picture> pictures) {
		this.list = pictures;
		notifyDataSetChanged();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ImageView view = (ImageView) object;
		container.removeView(view);
		// Detached views are kept for reuse instead of being discarded.
		views.add(view);
	}

	@Override
	public ImageView instantiateItem(ViewGroup v, int arg1) {
		ImageView view;
		if (views.isEmpty())
			view = new ImageView(v.getContext());
		else {
			// Any pooled view will do, since each one is fully rebound with a new tag and image
			// below.
			view = views.iterator().next();
			views.remove(view);
		}
		view.setTag(arg1);
		AsyncImageManager.loadFromSdcard(view,
				getItem(arg1));
		v.addView(view);
		return view;
	}

	public String getItem(int position) {
		// Resolves a page position to the picture's path, or null when no list has been set.
		return list != null ? list.get(position).picPath : null;
	}

}
