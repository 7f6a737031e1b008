/*
 * Feeds an endlessly scrolling banner pager. With two or more banners the page count is
 * Integer.MAX_VALUE, and positions wrap around the list by modulo. Image views taken off screen go
 * into a pool and are reused for new pages. Each view's tag holds its page position, so a tap can
 * find its banner and open the link in AbsWebActivity. setList swaps the data and refreshes the
 * pager.
 */
package com.calsavex.funmily.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.AbsWebActivity;
import com.calsavex.funmily.model.LivingRoomBanner;
import com.calsavex.funmily.util.FileUtils;
import com.obtazo.library.abs.AbsPagerAdapter;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.widget.ForegroundImageView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LivingRoomBannerAdapter extends AbsPagerAdapter implements View.OnClickListener {

    @Override
    public int getRealCount() {
        // Gives the actual number of banners, unlike getCount, which is inflated to allow looping.
        if (list == null || list.isEmpty()) {
            return 0;
        }
        return list.size();
    }

    @Override
    public int getCount() {
        if (list == null || list.isEmpty()) {
            return 0;
        }
        // A single banner gets exactly one page, so it cannot be swiped onto copies of itself.
        return list.size() == 1 ? 1 : Integer.MAX_VALUE;
    }

    public LivingRoomBanner getItem(int position) {
        // Maps virtual positions onto the list; for example, with 3 banners page 7 shows item 7 %
        // 3 = 1.
        return list.get(position % list.size());
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        ImageView iv;
        // The click listener is attached only when a view is created; views taken from the pool
        // already carry it.
        if (views.isEmpty()) {
            iv = new ForegroundImageView(container.getContext());
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setOnClickListener(this);
        } else {
            iv = (ImageView) views.iterator().next();
            views.remove(iv);
        }

        // The position is tagged again on each use because a pooled view may have shown a
        // different page before.
        iv.setTag(position);

        AsyncImageManager.downloadAsync(iv, FileUtils.getMediaUrl(getItem(position).picUrl), R.drawable.banner_default);
        container.addView(iv);

        return iv;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View v = (View) object;
        container.removeView(v);
        views.add(v);
    }

    private final Set<View> views = new HashSet<>();

    /**
     * onclick
     */
    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        LivingRoomBanner item = getItem(position);
        // Banners with linkType 3 do nothing on tap, and so do banners with an empty URL.
        if (item.linkType == 3) {
            return;

        } else {
            if (TextUtils.isEmpty(item.linkUrl)) {
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("url", item.linkUrl);

            // The title extra is optional; it is added only when linkTitle is non-empty.
            if (!TextUtils.isEmpty(item.linkTitle)) {
                intent.putExtra("title", item.linkTitle);
            }
            intent.setClass(v.getContext(), AbsWebActivity.class);
            v.getContext().startActivity(intent);
        }
    }

    public List<LivingRoomBanner> list; // 数据集合
    public void setList(List<LivingRoomBanner> datas) {
        list = datas;
        notifyDataSetChanged();
    }

}
