/*
 * Lists the user's albums in a pull-to-refresh, load-more list so that a batch of photo paths
 * passed in through the intent can be uploaded into the album the user picks. One list task and
 * its request object are built lazily and reused. getListAlbum resets the offset to 0 for a full
 * reload, and onLoadMore moves the offset forward. The task callbacks fill the adapter and then
 * stop both list indicators. When the list is empty, a view with a create button opens a dialog; a
 * successful create reloads the list. A menu built for the title view takes or picks a photo,
 * uploads it and sets it as the cover of albumModel.
 */
package com.calsavex.funmily.activity.album;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.controller.PhotosUploadController;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.activity.util.WSUploadController;
import com.calsavex.funmily.adapter.myAlbum.Album2Adapter;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.my_album.AlbumModel;
import com.calsavex.funmily.task.my_album.CreateUserAlbumTask;
import com.calsavex.funmily.task.my_album.EditUserAlbumCoverTask;
import com.calsavex.funmily.task.my_album.ListUserAlbumTask;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.interfaces.LoadMoreable;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnLoadMoreListener;
import com.obtazo.library.listener.OnRefreshListener;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.PhotoManager;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.InputMethodUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.ToastUtil;
import com.obtazo.library.widget.ReFreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 查询相册列表 V2版本，用于上传照片时选择相册
 */
public class AlbumList2Activity extends BaseActivity implements PhotoManager.OnGetPhotoListener,
		WSUploadController.onGetUploadUrlListener, OnTaskCompleteListener<ArrayList<AlbumModel>>, OnRefreshListener,
		OnLoadMoreListener {

	private PhotoManager photoManager;
	private Album2Adapter adapter;

	private ReFreshListView listView;
	public View emptyView;
	private View tv_create;

	private TextView tv_content, tv_input;
	private ListUserAlbumTask.ListUserAlbumRequest request;
	private ListUserAlbumTask task;
	private Dialog dialog;
	public TextView txtTitle, btn_title_right;

	private File file;
	private WSUploadController wsUpload;


	public AlbumModel albumModel;

	/**
	 * These have no initializer here, so both stay 0 unless assigned elsewhere.
	 */
	public static int albumPhotoCountLimit;// 相册容量
	public static int uploadPhotoCountLimit;// 单次上传容量


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_album_list2);
		overridePendingTransition(R.anim.in_bottom_to_up, R.anim.out_up_to_bottom);
		init();
	}

	@SuppressWarnings("unchecked")
	private void init() {

		// The photo paths are required. If they are missing or empty, the activity finishes before
		// any view, adapter or listener is set up, so nothing later in init runs.
		list = (ArrayList<String>) getIntent().getSerializableExtra("list");
		if (list == null || list.isEmpty()) {
			setHasFinishAnimation(true);
			finish();
			return;
		}

		photoManager = new PhotoManager(this);

		listView = (ReFreshListView) findViewById(R.id.listView);
		emptyView = findViewById(R.id.view_empty);
		emptyView.setVisibility(View.GONE);
		tv_create = emptyView.findViewById(R.id.tv_create);

		adapter = new Album2Adapter(this);
		listView.setAdapter(adapter);

		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText("我的相册");
		btn_title_right = (TextView) findViewById(R.id.btn_title_right);
		initListener();
		// This is the first page load. The reply comes back to this activity's onTaskComplete or
		// onTaskFailed.
		getListAlbum(Constants.getUser().getUid());
	}

	private void initListener() {

		photoManager.setOnGetPhotoListener(this);
		photoManager.isNeedCut = true;

		tv_create.setOnClickListener(this);

		listView.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);

	}

	@Override
	public void onBtnTitleRightClick(View btnTitleRight) {
		finish();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_create:
			createDialog();
			break;
		}

	}

	/**
	 * The dialog and its two button listeners are built only on the first call and then cached.
	 * Each later call just clears the input, hides tv_content and shows the same dialog again.
	 */
	public void createDialog() {
		if (dialog == null) {
			dialog = new Dialog(this, R.style.alert_dialog2);
			dialog.setContentView(R.layout.dialog_create_album);

			tv_content = (TextView) dialog.findViewById(R.id.tv_content);
			tv_input = (TextView) dialog.findViewById(R.id.tv_input);

			dialog.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InputMethodUtil.hideInputMethod();
					dialog.dismiss();
				}
			});

			dialog.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A name that is empty or only whitespace is rejected with a toast and the
					// dialog stays open. Only a successful create in createUserAlbum dismisses it.
					String name = tv_input.getText().toString().trim();
					if (name.length() == 0) {
						ToastUtil.showErrorToast("输入名称有误，请重新输入名称");
						return;
					}
					createUserAlbum(name, Constants.getUser().getUid(), Constants.getUser().headImgPath);
				}
			});
			dialog.setCanceledOnTouchOutside(false);
		}

		tv_input.setText("");
		tv_content.setVisibility(View.GONE);
		dialog.show();

		// The keyboard is requested 500 ms after show(), so the dialog's input view is on screen
		// when it asks for focus.
		MainHandlerUtil.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodUtil.showInputMethod(tv_input);
			}
		}, 500);

	}

	/**
	 * This is filled once in init from the "list" intent extra. It is handed unchanged to the
	 * upload controller when an album is chosen.
	 */
	public ArrayList<String> list;// 待上传照片数据

	/**
	 * 选择相册 开始上传
	 */
	public void uploadPictures(final AlbumModel albumModel) {

		// This local confirm dialog shadows the cached create-album dialog field, so dismissing it
		// leaves that field untouched.
		final Dialog dialog = Util.createDialog2(this, "正在上传", "上传照片将在后台进行", "取消", "确认", null);

		dialog.show();

		dialog.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The activity closes only when uploadPicture reports that the upload started.
				// Otherwise the user stays on the list and can pick again.
				boolean isStart = PhotosUploadController.getInstance().uploadPicture(albumModel, list);
				dialog.dismiss();
				if (isStart) {// 开始上传
					AlbumList2Activity.this.finish();
				}
			}
		});
	}

	/**
	 * 先创建相册-成功-》查询下相册列表
	 */
	private void createUserAlbum(String albumName, String uid, String filePath) {

		// The new album is sent with the current user's headImgPath as its third argument.
		CreateUserAlbumTask.CreateUserAlbumRequest request = new CreateUserAlbumTask.CreateUserAlbumRequest(albumName, uid, filePath);
		CreateUserAlbumTask task = new CreateUserAlbumTask(this, request, new OnTaskCompleteListener<String>() {

			@Override
			public void onTaskLoadMoreComplete(String result) {
			}

			@Override
			public void onTaskFailed(String msg, int errorCode) {
			}

			@Override
			public void onTaskComplete(String result) {
				// The reply can arrive after the activity has begun finishing, so no views are
				// touched in that case.
				if (isFinishing()) {
					return;
				}

				// Failure and cancel are ignored, so on failure the create dialog stays open with
				// the name still entered.
				getListAlbum(Constants.getUser().getUid());// 刷新列表

				if (dialog != null) {
					dialog.dismiss();
				}

			}

			@Override
			public void onTaskCancel() {

			}

		});
		task.needToast = true;
		task.start();

	}

	private void getListAlbum(String uid) {
		// The request is bound to a uid only when it is first built. Later calls reuse that same
		// request and task, whatever uid is passed.
		if (task == null || request == null) {
			request = new ListUserAlbumTask.ListUserAlbumRequest(uid);
			task = new ListUserAlbumTask(this, request, this);
			task.needToast = true;
		}
		// An offset of 0 makes this a full reload instead of a next page. onLoadMore is the only
		// place that moves it forward.
		request.start = 0;
		task.start();
	}

	@Override
	public void onTaskComplete(ArrayList<AlbumModel> result) {

		if (isFinishing()) {
			return;
		}

		if (result == null || result.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setHasMore(false);
			adapter.setList(null);
		} else {
			emptyView.setVisibility(View.GONE);
			// A non-empty result gets a marker entry at index 0, with myalbumId "empty_uid" and
			// createAlbum true. For example, 5 albums from the server leave 6 items in the
			// adapter.
			AlbumModel albumModel = new AlbumModel();
			albumModel.myalbumId = "empty_uid";
			albumModel.createAlbum = true;
			result.add(0, albumModel);
			adapter.setList(result);
			listView.setHasMore(true);
		}
		gridViewComplete();

	}

	@Override
	public void onTaskLoadMoreComplete(ArrayList<AlbumModel> result) {
		if (isFinishing()) {
			return;
		}

		// An empty page turns paging off. Any other page is appended after the rows already shown.
		if (result == null || result.size() <= 0) {
			listView.setHasMore(false);
		} else {
			adapter.addAll(result);
		}
		gridViewComplete();
	}

	@Override
	public void onTaskFailed(String msg, int errorCode) {
		if (isFinishing()) {
			return;
		}

		// On failure, rows already shown are kept. The empty view appears only when the adapter
		// holds nothing.
		if (adapter.getCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		}
		gridViewComplete();
	}

	@Override
	public void onTaskCancel() {
		gridViewComplete();
	}

	private void gridViewComplete() {
		if (isFinishing()) {
			return;
		}
		// Both indicators are stopped because the same callbacks serve refresh and load-more.
		listView.refreshComplete();
		listView.loadMoreComplete();
	}

	@Override
	public void onHeaderRefresh(Refreshable refreshable) {
		getListAlbum(Constants.getUser().getUid());
	}

	@Override
	public void onLoadMore(LoadMoreable LoadMoreable) {
		if (isFinishing() || task == null || request == null || adapter == null) {
			return;
		}
		// The offset is the adapter size less one, to discount the single marker entry inserted at
		// index 0. A size of 0 gives -1, which is reset to 0, and no request is started.
		request.start = adapter.getSize() - 1;
		if (request.start < 0) {
			request.start = 0;
			return;
		}

		task.start(true);
	}

	@Override
	public void onCreateMenuDialog(ContextMenuDialog contextMenuDialog, View view) {
		switch (view.getId()) {
		case R.id.txtTitle:
			// Group 0 with items 0 and 1 is exactly what onMemuDialogItemSelected branches on: 0
			// is the camera and 1 is the phone gallery.
			contextMenuDialog.add(0, 0, "拍照");
			contextMenuDialog.add(0, 1, "从手机相册选择");
			break;
		}
	}

	@Override
	public void onMemuDialogItemSelected(View view, CharSequence str, int groupID, int itemID, int which) {

		if (groupID == 0) {
			if (itemID == 0) {
				photoManager.cameraGet();
			} else if (itemID == 1) {
				photoManager.albumGet();
			}
		}
	}

	@Override
	public void onGetPhoto(File file, final int width, final int height) {
		if (file != null && file.exists()) {

			LogUtil.d("photoSize", "width:" + width + " height:" + height);

			// The file is kept so onGetUploadUrl can rename it after the upload returns its URL.
			this.file = file;
			if (wsUpload == null) {
				wsUpload = new WSUploadController(this);
			}
			// The type is the extension of each path, joined with '#'. For "/d/a.jpg" the loop
			// builds "#jpg" and the leading '#' is stripped, giving "jpg". A path with no '.'
			// gives lastIndexOf -1 + 1 = 0, so the whole path becomes the suffix.
			ArrayList<String> keys = new ArrayList<String>();
			keys.add(file.getPath());
			String type = "";
			for (int i = 0; i < keys.size(); i++) {
				String filepath = keys.get(i);
				String suffix = filepath.substring(filepath.lastIndexOf(".") + 1);
				type += "#" + suffix;
			}
			if (type.length() > 1) {
				type = type.substring(1);
			}

			// This activity is the controller's listener, so the outcome arrives in onGetUploadUrl
			// or onGetTokenFail.
			wsUpload.uploadFile(keys, null, Constants.getUser().getUid(), type);

		}
	}

	@Override
	public void onGetUploadUrl(List<String> urls, String desc) {
		if (urls != null && urls.size() > 0) {
			// Only the first URL is used. The local file is renamed to a name derived from that
			// URL, and the cover is updated only when albumModel has been assigned.
			String url = urls.get(0);
			String filename = FileUtil.urlToFilename(url);
			File rename = new File(filename);
			FileUtil.renameTo(file, rename);
			if (albumModel != null) {
				// 更新相册封面
				editCover(albumModel.myalbumId, Constants.getUser().getUid(), url, albumModel.createTime);
			}
		}

	}

	/**
	 * A token failure is ignored, so the picked photo is simply not uploaded.
	 */
	@Override
	public void onGetTokenFail() {

	}

	private void editCover(final String myalbumId, String uid, final String coverPath, final long createTime) {
		EditUserAlbumCoverTask.EditUserAlbumCoverRequest req = new EditUserAlbumCoverTask.EditUserAlbumCoverRequest(myalbumId, uid, coverPath, createTime);
		EditUserAlbumCoverTask task = new EditUserAlbumCoverTask(this, req, new OnTaskCompleteListener<Boolean>() {

			@Override
			public void onTaskLoadMoreComplete(Boolean result) {

			}

			@Override
			public void onTaskFailed(String msg, int errorCode) {

			}

			@Override
			public void onTaskComplete(Boolean result) {
				if (isFinishing()) {
					return;
				}

				// On true, only the matching adapter entry gets the new cover path; the list is
				// not reloaded.
				if (result) {
					adapter.updateCover(myalbumId, coverPath);
					ToastUtil.showOkToast("修改相册封面成功");
				}

			}

			@Override
			public void onTaskCancel() {

			}
		});
		task.needToast = true;
		task.start();
	}

	/**
	 * The transition is applied on every exit, including the early finish in init, and matches the
	 * one set in onCreate.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.in_bottom_to_up, R.anim.out_up_to_bottom);
	}

}
