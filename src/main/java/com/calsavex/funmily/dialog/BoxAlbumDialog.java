/*
 * Shows a bottom sheet for one box-album item and, on a button tap, closes itself before running
 * the chosen action. Saving either hands a video to the hosting BoxAlbumPlayerActivity or
 * downloads the file from the box into the app's box-album folder, then has the media scanner
 * index it. Deleting sends a DeleteMediaFileTask. On success it broadcasts the deleted uid, so a
 * receiver for BoxAlbumPhotosFragment's action can drop the item.
 */
package com.calsavex.funmily.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.calsavex.funmily.Fragment.BoxAlbumPhotosFragment;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.util.BoxAlbumPlayerActivity;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.box_album.BoxAlbumPhotoModel;
import com.calsavex.funmily.task.boxAlbum.DeleteMediaFileTask;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.FileDownLoadManager;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The menu of one photo or video of the box album: save it to the phone, or delete it from the box.
 */
public class BoxAlbumDialog extends Dialog implements View.OnClickListener {

	private final Context context;
	private final BoxAlbumPhotoModel model;
	private final String type;

	/**
	 * @param type "TYPE_IMAGE" or "TYPE_VIDEO"
	 */
	public BoxAlbumDialog(Context context, int position, BoxAlbumPhotoModel model, String type) {
		super(context, R.style.context_munu_dialog);
		this.context = context;
		this.model = model;
		this.type = type;
		setContentView(R.layout.dialog_box_album);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dismissed first for every button, so cancel needs no branch of its own and save or
		// delete run with the sheet already closed.
		dismiss();
		if (v.getId() == R.id.btn_save) {
			save();
		} else if (v.getId() == R.id.btn_delete) {
			delete();
		}
	}

	private void save() {
		// Only a video shown inside the player activity is handed over; a video opened anywhere
		// else falls through to the plain download.
		if ("TYPE_VIDEO".equals(type) && context instanceof BoxAlbumPlayerActivity) {
			((BoxAlbumPlayerActivity) context).download(model);
			return;
		}
		// The model's short path is relative to the box, so the box base is put in front of it
		// first.
		String url = Util.appendBoxAddress(model.getShortFilePath());
		File target = new File(MApplication.getInstance().getBoxAlbum(), FileUtil.getFilename(url));
		FileDownLoadManager.download(url, target.getPath(), new FileDownLoadManager.DownloadObserver() {
			@Override
			public void onDownloadFinish(String tag, File file) {
				// The scan makes the new file visible to gallery apps without waiting for a full
				// media rescan.
				Util.scanFile(MApplication.getInstance(), file.getPath());
				ToastUtil.showOkToast("已保存到手机相册");
			}

			@Override
			public void onDownloadFail(String tag, int errorCode, String msg) {
				ToastUtil.showErrorToast("保存失败");
			}
		});
	}

	private void delete() {
		DeleteMediaFileTask.DeleteMediaFileRequest request = new DeleteMediaFileTask.DeleteMediaFileRequest();
		request.userId = Constants.getUser().getId();
		// The single item goes to formId as a one-item list, marked selected first.
		model.isSelected = true;
		request.formId(new ArrayList<BoxAlbumPhotoModel>(Collections.singletonList(model)));
		DeleteMediaFileTask task = new DeleteMediaFileTask(context, request, new OnTaskCompleteListener<ArrayList<String>>() {
			@Override
			public void onTaskComplete(ArrayList<String> result) {
				// The broadcast carries the uid so lists elsewhere can drop the item without
				// reloading.
				Intent intent = new Intent(BoxAlbumPhotosFragment.ACTION_PARAM_DELETE_ID);
				intent.putExtra(BoxAlbumPhotosFragment.PARAM_ID, model.uid);
				context.sendBroadcast(intent);
				ToastUtil.showOkToast("已删除");
				// A deleted video has nothing left to play, so its activity is closed.
				if ("TYPE_VIDEO".equals(type) && context instanceof Activity) {
					((Activity) context).finish();
				}
			}

			@Override
			public void onTaskLoadMoreComplete(ArrayList<String> result) {
			}

			@Override
			public void onTaskFailed(String msg, int code) {
			}

			@Override
			public void onTaskCancel() {
			}
		});
		task.needToast = true;
		task.start();
	}
}
