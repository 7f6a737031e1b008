/*
 * Lists the user's albums in a pull-to-refresh, load-more list and lets the user create an album
 * or set a new cover photo. One list task and request are built lazily and reused: getListAlbum
 * reloads from offset 0, and onLoadMore pages forward from the adapter size. The task callbacks
 * fill the adapter and stop both list indicators. An empty list shows a create button whose dialog
 * creates an album and then reloads. onActivityResult folds a changed cover or photo count for
 * request code 444 into the adapter's current album, or reloads the whole list when there is none.
 */
package com.calsavex.funmily.activity.album;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.activity.util.WSUploadController;
import com.calsavex.funmily.adapter.myAlbum.AlbumAdapter;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.my_album.AlbumModel;
import com.calsavex.funmily.task.my_album.CreateUserAlbumTask;
import com.calsavex.funmily.task.my_album.EditUserAlbumCoverTask;
import com.calsavex.funmily.task.my_album.ListUserAlbumTask;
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
 * 查询相册列表
 */
public class AlbumListActivity extends BaseActivity implements PhotoManager.OnGetPhotoListener,
		WSUploadController.onGetUploadUrlListener, OnTaskCompleteListener<ArrayList<AlbumModel>>, OnRefreshListener,
		OnLoadMoreListener {

	private PhotoManager photoManager;
	private AlbumAdapter adapter;

	private ReFreshListView listView;
	public View emptyView;
	private View tv_create;

	private TextView tv_content, tv_input;
	private ListUserAlbumTask.ListUserAlbumRequest request;
	private ListUserAlbumTask task;
	private Dialog dialog;
	public TextView txtTitle;
	
	private File file;
	private WSUploadController wsUpload;

	public AlbumModel albumModel;

	/**
	 * These are static, so the values are shared by every instance of this activity.
	 */
	public static int albumPhotoCountLimit = 100;// 相册容量
	public static int uploadPhotoCountLimit = 25;// 单次上传容量

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_album_list);
		// The order matters: init must run before initListener, which uses photoManager, tv_create
		// and listView, and the first load comes last.
		init();
		initListener();
		getListAlbum(Constants.getUser().getUid());
	}

	private void init() {

		photoManager = new PhotoManager(this);

		listView = (ReFreshListView) findViewById(R.id.listView);
		emptyView = findViewById(R.id.view_empty);
		emptyView.setVisibility(View.GONE);
		tv_create = emptyView.findViewById(R.id.tv_create);

		adapter = new AlbumAdapter(this);
		listView.setAdapter(adapter);

		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText("我的相册");

	}

	private void initListener() {

		photoManager.setOnGetPhotoListener(this);
		photoManager.isNeedCut = true;

		tv_create.setOnClickListener(this);

		listView.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);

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
	 * The dialog is built and wired only once and then cached. Later calls only clear the input,
	 * hide tv_content and show it again.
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
					// A blank or whitespace-only name is refused with a toast and the dialog stays
					// open. Only a successful create dismisses it.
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

		// The keyboard is requested 500 ms after show(), once the dialog's input view is on
		// screen.
		MainHandlerUtil.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodUtil.showInputMethod(tv_input);
			}
		}, 500);

	}

	/**
	 * 先创建相册-成功-》查询下相册列表
	 */
	private void createUserAlbum(String albumName, String uid, String filePath) {

		// The album is sent with the user's headImgPath as its third argument.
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
				// The reply may arrive after finishing has begun, so the view is left alone then.
				if (isFinishing()) {
					return;
				}

				// Failure and cancel are ignored, so a failed create leaves the dialog open.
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
		// The uid is bound only when the request is first built. Each later call reuses it and
		// only resets the offset to 0.
		if (task == null || request == null) {
			request = new ListUserAlbumTask.ListUserAlbumRequest(uid);
			task = new ListUserAlbumTask(this, request, this);
			task.needToast = true;
		}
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
			// A marker entry flagged createAlbum is placed at index 0 of a non-empty result. For
			// example, 3 albums become 4 adapter items.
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

		// An empty page stops paging. Otherwise the new rows are appended.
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

		// A failed load keeps existing rows and shows the empty view only when nothing is listed.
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
		// Both indicators are closed because one set of callbacks serves refresh and load-more.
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
		// The adapter size less one discounts the marker entry at index 0. When the adapter is
		// empty this gives -1, which is reset to 0, and no page is requested.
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
			// These item ids 0 and 1 in group 0 match the camera and gallery branches in
			// onMemuDialogItemSelected.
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

			LogUtil.d("photoSize","width:" + width + " height:" + height);

			// The file is kept so that onGetUploadUrl can rename it to the uploaded URL's file
			// name.
			this.file = file;
			if (wsUpload == null) {
				wsUpload = new WSUploadController(this);
			}
			ArrayList<String> keys = new ArrayList<String>();
			keys.add(file.getPath());
			// The extensions are joined with '#' and the leading '#' is dropped. One path
			// "/d/b.png" gives "png". A path without '.' yields the whole path, because
			// lastIndexOf returns -1 and adding 1 gives 0.
			String type = "";
			for (int i = 0; i < keys.size(); i++) {
				String filepath = keys.get(i);
				String suffix = filepath.substring(filepath.lastIndexOf(".") + 1);
				type += "#" + suffix;
			}
			if (type.length() > 1) {
				type = type.substring(1);
			}

			wsUpload.uploadFile(keys, null, Constants.getUser().getUid(), type);

		}
	}

	@Override
	public void onGetUploadUrl(List<String> urls, String desc) {
		// Only the first URL is used. The cover is sent to the server only when albumModel is set.
		if (urls != null && urls.size() > 0) {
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
	 * A token failure is ignored, so nothing is uploaded for that photo.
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

				// On true, the matching adapter entry gets the new cover without a reload.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK result for request code 444 is handled. The "cover" and "size" extras are
		// each optional.
		if (resultCode == RESULT_OK && requestCode == 444) {
			// 照片更新了

			boolean isRefresh = false;

			String path = data.getStringExtra("cover");
			if (data.hasExtra("size")) {
				// 照片张数更新了
				int photoSize = data.getIntExtra("size", 0);
				// The returned count and cover are written into the adapter's current album in
				// place, so no server call is made.
				if (adapter != null && adapter.albumModel != null) {
					adapter.albumModel.photoCount = photoSize;
				}
				isRefresh = true;
			}
			if (!TextUtils.isEmpty(path)) {
				if (adapter != null && adapter.albumModel != null) {
					adapter.albumModel.photoCover = path;
				}
				isRefresh = true;
			}
			if (isRefresh) {// 更新列表
				// With a current album, redrawing the rows is enough. Without one, the whole list
				// is reloaded from offset 0.
				if (adapter != null && adapter.albumModel != null) {// 更新当前相册
					adapter.notifyDataSetChanged();
				} else {
					getListAlbum(Constants.getUser().getUid());
				}
			}
		}
	}

}
