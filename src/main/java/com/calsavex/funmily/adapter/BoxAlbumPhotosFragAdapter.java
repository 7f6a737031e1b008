/*
 * Binds album items into a grid of square thumbnails and runs a selection mode in which each cell
 * shows a check mark the user can toggle. The mType string fixed at construction decides what a
 * cell loads: the item's file path for images, or the video screenshot plus its duration and a
 * play icon for videos. Each notifyDataSetChanged call recounts the selected items and passes that
 * count to the registered observer. Switching select mode, tapping a check mark and removing items
 * all go through that refresh. New selections are capped at
 * AlbumListActivity.uploadPhotoCountLimit.
 */
package com.calsavex.funmily.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.album.AlbumListActivity;
import com.calsavex.funmily.model.box_album.BoxAlbumPhotoModel;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.ToastUtil;

import java.util.Iterator;
import java.util.List;

public class BoxAlbumPhotosFragAdapter extends AbsAdapter<BoxAlbumPhotoModel>
        implements View.OnClickListener {
    private LayoutInflater mInflater;
    public boolean mSelectMode = false;
    public String mType;

    public BoxAlbumPhotosFragAdapter(String type) {
        mType = type;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder h = null;
        if (view == null) {
            // The inflater is fetched only when a new row is built; recycled views reuse the
            // holder stored in their tag.
            mInflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.item_box_album_photos, parent, false);

            h = ViewHolder.create(view);
            // Each side is a third of the screen width, so three cells fill a row; a 1080-pixel
            // width gives 360 by 360.
            int iconWidth = DipUtil.getScreenWidth() / 3;
            ViewGroup.LayoutParams lp = h.iv.getLayoutParams();
            lp.width = iconWidth;
            lp.height = iconWidth;

            view.setTag(h);
        } else {
            h = (ViewHolder) view.getTag();
        }

        BoxAlbumPhotoModel model = getItem(position);
        if (mSelectMode) {
            h.ivCheckStatus.setVisibility(View.VISIBLE);
            if (model.isSelected) {
                h.ivCheckStatus.setImageResource(R.drawable.photo_album_xuanzhong);
            } else {
                h.ivCheckStatus.setImageResource(R.drawable.photo_album_weixuanzhong);
            }
        } else {
            h.ivCheckStatus.setVisibility(View.INVISIBLE);
        }
        // The position is stored under the check view's own id so onClick can tell which item was
        // tapped. It is reset on every bind because recycled views move between positions.
        h.ivCheckStatus.setTag(R.id.iv_select_status, position);
        h.ivCheckStatus.setOnClickListener(this);

        if (mType.equals("TYPE_IMAGE")) {
            AsyncImageManager.downloadAsync(h.iv, Util.appendBoxAddress(model.getShortFilePath()),
                    R.drawable.sycn_song_head);
            // The text is cleared for images so that a recycled cell which showed a video duration
            // does not keep it.
            h.tv.setText("");
            h.ivPlayIcon.setVisibility(View.GONE);
        } else if (mType.equals("TYPE_VIDEO")) {
            AsyncImageManager.downloadAsync(h.iv,
                    Util.appendBoxAddress(model.getVideoScreenShot()),
                    R.drawable.sycn_song_head);
            h.tv.setText(model.getDuration());
            h.ivPlayIcon.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public void setSelectMode(boolean editMode) {
        mSelectMode = editMode;
        notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return mSelectMode;
    }

    public OnDataSetSelectObserver mDataSetObserver;

    public void setDataSetObserver(OnDataSetSelectObserver observer) {
        mDataSetObserver = observer;
    }

    /**
     * Overridden so that each refresh also reports the selected count. A null or empty list
     * reports 0, and with no observer only the base refresh runs.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (mDataSetObserver != null) {
            int num = 0;
            List<BoxAlbumPhotoModel> list = getList();
            if (list == null || list.size() == 0) {
                num = 0;
            } else {
                for (int i = 0; i < list.size(); i++) {
                    BoxAlbumPhotoModel model = list.get(i);
                    if (model.isSelected) {
                        num++;
                    }
                }
            }

            mDataSetObserver.onDataSetSelected(num);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_select_status) {
            BoxAlbumPhotoModel model = getItem((Integer)v.getTag(R.id.iv_select_status));
            // Selecting is refused once the limit is reached, but deselecting still goes through,
            // so the count can drop back below the cap.
            if (!model.isSelected && reachMaxiumSelectNum()) {
                return;
            }

            model.setSelected(!model.isSelected());
            notifyDataSetChanged();
        }
    }

    /**
     * interface
     */
    public interface OnDataSetSelectObserver {
        /**
         * Receives the number of selected items after every refresh.
         */
        void onDataSetSelected(int num);
    }

    /**
     * view holder
     */
    private static class ViewHolder {
        public final ImageView iv;
        public final TextView tv;
        public final View ivPlayIcon;
        public final ImageView ivCheckStatus;

        private ViewHolder(ImageView iv, TextView tv, ImageView ivCheckStatus, View ivPlayIcon) {
            this.iv = iv;
            this.tv = tv;
            this.ivCheckStatus = ivCheckStatus;
            this.ivPlayIcon = ivPlayIcon;
        }

        /**
         * Looks up the four child views once per inflated row, so later binds avoid repeated
         * findViewById calls.
         */
        public static ViewHolder create(View v) {
            ImageView iv = (ImageView) v.findViewById(R.id.iv);
            TextView tv = (TextView) v.findViewById(R.id.tv);
            ImageView ivCheckStatus = (ImageView) v.findViewById(R.id.iv_select_status);
            View view = v.findViewById(R.id.iv_play_icon);

            return new ViewHolder(iv, tv, ivCheckStatus, view);
        }
    }

    /**
     * Counts the selected items and returns true, showing a toast with the limit, once the count
     * reaches AlbumListActivity.uploadPhotoCountLimit. With a limit of 9 and 9 items selected, a
     * tenth tap is rejected.
     */
    public boolean reachMaxiumSelectNum() {
        int selectCount = 0;
        for (int i = 0; i < getList().size(); i++) {
            BoxAlbumPhotoModel model = list.get(i);
            if (model.isSelected) {
                selectCount ++;
            }
        }

        if (selectCount >= AlbumListActivity.uploadPhotoCountLimit) { // 不能加了
            ToastUtil.showOkToast("最多选择" + AlbumListActivity.uploadPhotoCountLimit + "张照片");
            return true;
        }

        return false;
    }

    public void removeSelectedItem() {
        Log.e(TAG, "removeSelectedItem: " );
        // Removes through the iterator so items can be dropped while walking the list. The refresh
        // that follows reports 0 to the observer, since every selected item is gone.
        Iterator<BoxAlbumPhotoModel> iterator = getList().iterator();
        while (iterator.hasNext()) {
            BoxAlbumPhotoModel model = iterator.next();
            if (model.isSelected) {
                Log.e(TAG, "removeSelectedItem: " + model.getVideoScreenShot());
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 获取最近一条数据的lastmodified
     */
    public long getLastModify() {
        // Reads the last item in the list, so the list must be non-empty; with an empty list the
        // index is -1 and get throws.
        BoxAlbumPhotoModel model = getList().get(getList().size() - 1);
        return model.getLastModified();
    }

    public static final String TAG = BoxAlbumPhotosFragAdapter.class.getSimpleName();
}
