/*
 * Lists the user's photo albums with a cover, title, date and share count, and handles delete and
 * share taps on each row. getView stores the row position in the tags of the delete and share
 * views, and onClick reads it back to look up the album. Deleting asks for confirmation, then runs
 * DeleteHomeAlbumTask with the album uid and the current user's uid. On success it removes the
 * row, or refreshes the whole list view when that was the last album. Sharing passes the album's
 * htmlAddr, a message built from its name and its cover image to a single SharePopupWindow created
 * in the constructor.
 */
package com.calsavex.funmily.adapter.album;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.controller.SharePopupWindow;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.album.PhotoAlbumModel;
import com.calsavex.funmily.task.album.DeleteHomeAlbumTask;
import com.calsavex.funmily.util.FileUtils;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.widget.ReFreshListView;
import com.umeng.socialize.media.UMImage;

public class PhotoAlbumAdapter extends AbsAdapter<PhotoAlbumModel> implements
		View.OnClickListener {
	private Activity mContext;
	/**
	 * Cover height is the screen width minus 30 dip, computed once per adapter.
	 */
	private int height = DipUtil.getScreenWidth() - DipUtil.getIntDip(30);
	private SharePopupWindow sharePopupWindow;
	private ReFreshListView listView;

	public PhotoAlbumAdapter(Activity context, ReFreshListView listView) {
		sharePopupWindow = new SharePopupWindow(context,
				SharePopupWindow.ShareType.photoAlbum);
		this.mContext = context;
		this.listView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(parent.getContext(),
					R.layout.photo_album_item, null);
			holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			holder.view_delete = convertView.findViewById(R.id.view_delete);
			holder.view_delete.setOnClickListener(this);
			holder.view_share = convertView.findViewById(R.id.view_share);
			holder.view_share.setOnClickListener(this);
			holder.rl_bottom = convertView.findViewById(R.id.rl_bottom);
			holder.rl_bottom.setOnClickListener(this);
			holder.rl_cover = (RelativeLayout) convertView
					.findViewById(R.id.rl_cover);
			holder.iv_photo_album_cover = (ImageView) convertView
					.findViewById(R.id.iv_photo_album_cover);
			// The cover height is applied only on inflation; recycled rows keep it.
			holder.rl_cover.getLayoutParams().height = height;
			holder.rl_cover.requestLayout();
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Position tags are reset on every bind because a recycled row may now stand for a
		// different album.
		holder.view_delete.setTag(position);
		holder.view_share.setTag(position);
		final PhotoAlbumModel photoAlbumModel = getItem(position);
		// defaultFlag 1 marks the built-in album: no date and no delete button, and the count is
		// hidden with INVISIBLE so it still keeps its space.
		if (photoAlbumModel.defaultFlag == 1) {
			holder.tv_date.setText("");
			holder.view_delete.setVisibility(View.GONE);
			holder.tv_count.setVisibility(View.INVISIBLE);
		} else {
			holder.tv_date.setText(photoAlbumModel.getCreateTime());
			holder.view_delete.setVisibility(View.VISIBLE);
			holder.tv_count.setVisibility(View.VISIBLE);
		}
		loadImage(holder.iv_photo_album_cover, position,
				FileUtils.getMediaUrl(photoAlbumModel.coverPath),
				R.drawable.photo_album_default);
		holder.tv_title.setText(photoAlbumModel.albumName);
		holder.tv_count.setText(photoAlbumModel.shareCount + "");
		return convertView;
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.view_delete) {
			// The position and model are captured as finals so the dialog callback acts on the
			// album that was tapped.
			final int position = (Integer) v.getTag();
			final PhotoAlbumModel photoAlbumModel = getItem(position);
			Util.createAlertDialog(v.getContext(), "确定删除影集？",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button starts the deletion; any other choice just
							// closes the dialog.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								deleteTask(photoAlbumModel.uid, v.getContext(),
										position);
							}
						}
					}, "确定", "取消", true, true).show();
		} else if (v.getId() == R.id.view_share) {
			final PhotoAlbumModel photoAlbumModel = getItem((Integer) v.getTag());
			// The same message built around the album name is passed as both the share text and
			// the last argument.
			String target = "我在虫虫娱乐制作了一个动感影集［"
					+ photoAlbumModel.albumName + "］，快来看看吧～";
			sharePopupWindow.showShareView(photoAlbumModel.htmlAddr, target,
					new UMImage(mContext, FileUtils
							.getMediaUrl(photoAlbumModel.coverPath)),
					"动感影集", target);

		} else if (v.getId() == R.id.view_share) {

		}
	}

	/**
	 * Builds the delete request from the album uid and the logged-in user's uid, and on success
	 * updates the list from the task callback.
	 */
	public void deleteTask(String uid, Context context, final int position) {
		final DeleteHomeAlbumTask.DeleteHomeAlbumRequest request = new DeleteHomeAlbumTask.DeleteHomeAlbumRequest(
				uid, Constants.getUser().uid);
		DeleteHomeAlbumTask task = new DeleteHomeAlbumTask(context, request,
				new OnTaskCompleteListener<Boolean>() {

					@Override
					public void onTaskComplete(Boolean result) {
						if (result) {
							// If the deleted album was the only row, the list view reloads;
							// otherwise the row at the position captured when the dialog opened is
							// removed.
							if (getSize() == 1)
								listView.refresh();
							else
								remove(position);
						}
					}

					@Override
					public void onTaskLoadMoreComplete(Boolean result) {

					}

					@Override
					public void onTaskFailed(String reason, int errorCode) {

					}

					@Override
					public void onTaskCancel() {

					}
				});
		task.needToast = true;
		task.start();
	}

	/**
	 * Holds the row views found once at inflation so getView does not search for them on every
	 * bind.
	 */
	private final class Holder {

		public ImageView iv_photo_album_cover;
		public TextView tv_count;
		public TextView tv_title;
		public TextView tv_date;
		public View view_share;
		public View view_delete;
		public View rl_bottom;
		public RelativeLayout rl_cover;
	}

}
