/*
 * Shows the photos of the album passed in the "model" extra, lets the user add photos by camera or
 * multi-picture picker, and lets them delete checked photos in an edit mode. Adding runs as a
 * chain. Selected paths land in list_pic, and doPic rotates image files into cache copies.
 * getUploadToken then asks for one token per file, and upload attaches each file to its token and
 * starts UploadPhoto_WS. onUploadFileComplete turns token file names into URLs, and uploadPhoto
 * registers them with the album and reloads the list. list_pic must keep its order through this
 * chain, and isChange and isAddOrDelete decide what finish hands back.
 */
package com.calsavex.funmily.activity.album;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.photoalbum.choosepictures.ImgFileListActivity;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.activity.util.UploadPhoto_WS;
import com.calsavex.funmily.adapter.myAlbum.PhotosAdapter;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.Token;
import com.calsavex.funmily.model.TokenModel;
import com.calsavex.funmily.model.my_album.AlbumModel;
import com.calsavex.funmily.model.my_album.PhotoModel;
import com.calsavex.funmily.task.my_album.DeleteUserAlbumPhotoTask;
import com.calsavex.funmily.task.my_album.EditUserAlbumCoverTask;
import com.calsavex.funmily.task.my_album.GetUserAlbumTask;
import com.calsavex.funmily.task.my_album.MyalbumTokenTask;
import com.calsavex.funmily.task.my_album.UploadUserAlbumPhotoTask;
import com.calsavex.funmily.util.Util;
import com.calsavex.funmily.view.LoadingAndEmptyView;
import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnRefreshListener;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.manager.PhotoManager;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.ToastUtil;
import com.obtazo.library.widget.ReFreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotosActivity extends BaseActivity implements UploadPhoto_WS.UploadFileWSManager,PhotoManager.OnGetPhotoListener,OnRefreshListener{
	private ReFreshListView listView;
	private View headView;
	private ImageView iv_cover;
	private TextView tv_name,tv_upload,btn_title_right1;
	private View tv_create;
	private View emptyView;
	private View titleLay,titleLay1,rl_cover;
	private View tv_delete;
	private PhotosAdapter adapter;
	private AlbumModel albumModel;
	private GetUserAlbumTask.GetUserAlbumRequest request;
	private GetUserAlbumTask task;
	private Dialog dialog;
	/**
	 * Tokens from the last token request, kept so onUploadFileComplete can rebuild the uploaded
	 * URLs in the same order.
	 */
	private ArrayList<Token> list_token;
	/**
	 * Local paths of the photos being added. It is replaced on each camera shot or picker result,
	 * rewritten by doPic, and read by index in upload and after the album upload succeeds.
	 */
	private final ArrayList<String> list_pic = new ArrayList<String>();
	/**
	 * Set once any add or delete succeeds and never cleared, so finish reports the adapter size;
	 * isChange does the same for the cover.
	 */
	private boolean isAddOrDelete,isChange;
	/**
	 * Cover path reported by finish. It is only meaningful when isChange is true.
	 */
	private String cover;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_photos);
		// Without an album model there is nothing to show, so the activity closes at once and none
		// of the views are set up.
		albumModel = (AlbumModel) getIntent().getSerializableExtra("model");
		if(albumModel==null){
			setHasFinishAnimation(true);
			finish();
			return;
		}
		init();
		initListener();
		getListTask(albumModel.myalbumId,Constants.getUser().getUid());
	}
	private LoadingAndEmptyView loadingAndEmptyView;
	private void init() {
		photoManager = new PhotoManager(this);
		loadingAndEmptyView = (LoadingAndEmptyView) findViewById(R.id.loading_and_empty);
		headView = View.inflate(this, R.layout.photos_header, null);
		rl_cover = headView.findViewById(R.id.rl_cover);
		iv_cover = (ImageView) headView.findViewById(R.id.iv_cover);
		tv_name = (TextView) headView.findViewById(R.id.tv_name);
		tv_upload = (TextView) headView.findViewById(R.id.tv_upload);
		tv_name.setText(albumModel.name);
		AsyncImageManager.downloadAsync(iv_cover, albumModel.photoCover, R.drawable.icon_defaultuser);
		titleLay = findViewById(R.id.titleLay);
		titleLay1 = findViewById(R.id.titleLay1);
		btn_title_right1 = (TextView) findViewById(R.id.btn_title_right1);
		tv_delete = findViewById(R.id.tv_delete);
		titleLay1.setVisibility(View.GONE);
		listView = (ReFreshListView) findViewById(R.id.listView);
		// The header holding the cover, name and upload button stays hidden until a non-empty list
		// arrives (see showOrHiddenView).
		listView.addHeaderView(headView);
		headView.setVisibility(View.GONE);
		emptyView = findViewById(R.id.view_empty);
		emptyView.setVisibility(View.GONE);
		tv_create = emptyView.findViewById(R.id.tv_create);
		adapter = new PhotosAdapter(albumModel,this);
		listView.setAdapter(adapter);
		setTitle(albumModel.name);
	}
	/**
	 * Created in init and used as the camera source; its results come back through onGetPhoto.
	 */
	private PhotoManager photoManager;
	private void initListener() {
		photoManager.setOnGetPhotoListener(this);
		tv_create.setOnClickListener(this);
		listView.setOnRefreshListener(this);
		tv_upload.setOnClickListener(this);
		tv_delete.setOnClickListener(this);
	}
	@Override
	public void onBtnTitleRightClick(View v) {
		if(v.getId()==R.id.btn_title_right1){
			String string = btn_title_right1.getText().toString();
			if(string.equals("编辑")){
				tv_delete.setVisibility(View.VISIBLE);
				btn_title_right1.setText("取消");
				tv_upload.setSelected(true);
				tv_upload.setEnabled(false);
				adapter.setType(true);
				adapter.notifyDataSetChanged();
			}else{
				tv_delete.setVisibility(View.GONE);
				btn_title_right1.setText("编辑");
				tv_upload.setSelected(false);
				tv_upload.setEnabled(true);
				adapter.setType(false);
				adapter.notifyDataSetChanged();
			}
		}
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		case R.id.tv_upload:
			showMenuDialog(v);
			break;
		case R.id.tv_create:
			showMenuDialog(v);
			break;
		case R.id.tv_delete:
			// Collects the ids of checked photos. A confirmation dialog appears only if at least
			// one is checked, and an empty adapter does nothing at all.
			List<PhotoModel> list = adapter.getList();
			final ArrayList<String> list_id = new ArrayList<String>();
			if(list!=null&&list.size()>0){
				for(PhotoModel photoModel:list){
					if(photoModel.isChecked){
						list_id.add(photoModel.photoId);
					}
				}
				if(list_id.size()>0){
					final Dialog dialog = Util.createDialog2(this, "删除照片", "是否删除"+list_id.size()+"张照片？删除后不可恢复", "确定", "取消", null);
					// Here btn_right only closes the dialog, while btn_left performs the delete.
					dialog.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							deletePhotos(Constants.getUser().getUid(), list_id);
							dialog.dismiss();
						}
					});
					dialog.show();
				}else{
					ToastUtil.showErrorToast("请选择要删除的照片");
				}
			}
			break;
		}
	}
	/**
	 * Both the empty-state create view and the header upload view open the same two-item menu: id
	 * 0 takes a picture, id 1 picks from the gallery.
	 */
	public void onCreateMenuDialog(ContextMenuDialog menuDialog,View v) {
		switch(v.getId()){
		case R.id.tv_create:
		case R.id.tv_upload:
			menuDialog.add(0, 0, "拍照");
			menuDialog.add(0, 1, "从手机相册选择");
			break;
		}
	}
	@Override
	public void onMemuDialogItemSelected(View v, CharSequence title,int groupId, int id, int position) {
		super.onMemuDialogItemSelected(v, title, groupId, id, position);
		if (groupId == 0) {
			if (id == 0) {// 拍照
				photoManager.cameraGet();
			} else if (id == 1) {// 从手机相册选择
				// The picker limit is the album's remaining room, capped by the per-upload limit.
				// For example, if the album limit were 100 and the upload limit 9, an album with
				// 95 photos would allow 5, and one with 10 photos would allow 9.
				final int count = AlbumListActivity.albumPhotoCountLimit-adapter.getSize();
				int max = AlbumListActivity.uploadPhotoCountLimit;
				max = count>= AlbumListActivity.uploadPhotoCountLimit?max:count;
				final Intent intent = new Intent(this, ImgFileListActivity.class);
				intent.putExtra("flag", true);
				intent.putExtra("clearData", true);
				intent.putExtra("myAlbum", true);
				intent.putExtra("maxCount", max);
				// Results come back in onActivityResult under request code 222, where the picked
				// paths are read from Constants.list_pics.
				startActivityForResult(intent, 222);
			}
		}
	}
	/**
	 * A camera shot replaces any earlier selection with this single file and starts the rotate,
	 * token and upload chain. A null or missing file is ignored.
	 */
	public void onGetPhoto(File file,int width,int height) {
		if(file!=null&&file.exists()){
			LogUtil.d("photoSize", "width:"+width+" height:"+height);
			list_pic.clear();
			list_pic.add(file.getAbsolutePath());
			if(list_pic.size()>0){
				doPic();
				getUploadToken();
			}
		}
	}
	@Override
	public void onHeaderRefresh(Refreshable refreshable) {
		getListTask(albumModel.myalbumId, Constants.getUser().getUid());
	}
	/**
	 * Registers the already-uploaded photo URLs with the album, then renames the local cache
	 * copies and reloads the list. Failure and cancel do nothing here.
	 */
	private void uploadPhoto(final ArrayList<String> photos){
		final String myalbumId = albumModel.myalbumId;
		final String playerId = Constants.getUser().getUid();
		String photosStr = new Gson().toJson(photos);
		// When the album is still empty, the first uploaded URL becomes the cover. This request is
		// started before the photo-registration request.
		if(adapter.getCount()==0){
			editCover(photos.get(0));
		}
		UploadUserAlbumPhotoTask.UploadUserAlbumPhotoRequest request = new UploadUserAlbumPhotoTask.UploadUserAlbumPhotoRequest(myalbumId, playerId, photosStr);
		UploadUserAlbumPhotoTask task = new UploadUserAlbumPhotoTask(this, request, new OnTaskCompleteListener<Boolean>() {
			public void onTaskLoadMoreComplete(Boolean result) {}
			public void onTaskFailed(String message,int errorCode) {
			}
			public void onTaskComplete(Boolean result) {
				if (!isFinishing()) {
					isAddOrDelete = true;
					if(photos!=null&&photos.size()>0){
						// Each rotated cache copy is renamed to the file name derived from its
						// uploaded URL; files that were not copied into the cache stay where they
						// are. This relies on photos and list_pic sharing the same order and
						// length.
						for(int i=0;i<photos.size();i++){
							String path = photos.get(i);
							String toFileName = FileUtil.urlToFilename(path);
							File localFile = new File(list_pic.get(i));
							if (localFile.getName().startsWith("myalbum_")
									&& new File(MApplication.getInstance().getCachePath()).getAbsolutePath().equals(localFile.getParent())) {
								FileUtil.renameTo(localFile, new File(toFileName));
							}
						}
					}
					getListTask(myalbumId,playerId);
				}
			}
			public void onTaskCancel() {
			}
		});
		task.needToast = true;
		task.start();
	}
	/**
	 * Asks the server to set the album cover. Only on a true result does it update the model, the
	 * header image and the cover reported by finish. A null path is sent as an empty string.
	 */
	private void editCover(final String path){
		final String cover = path==null?"":path;
		final String albumId = albumModel.myalbumId;
		final String playerId = Constants.getUser().getUid();
		final long createTime = albumModel.createTime;
		EditUserAlbumCoverTask.EditUserAlbumCoverRequest request = new EditUserAlbumCoverTask.EditUserAlbumCoverRequest(albumId, playerId, cover, createTime);
		EditUserAlbumCoverTask task = new EditUserAlbumCoverTask(this, request, new OnTaskCompleteListener<Boolean>() {
			public void onTaskLoadMoreComplete(Boolean result) {}
			public void onTaskFailed(String message,int errorCode) {
			}
			public void onTaskComplete(Boolean result) {
				if (!isFinishing()&&result) {
					albumModel.photoCover = cover;
					isChange = true;
					PhotosActivity.this.cover = cover;
					AsyncImageManager.downloadAsync(iv_cover, albumModel.photoCover, R.drawable.icon_defaultuser);
				}
			}
			public void onTaskCancel() {
			}
		});
		task.needToast = true;
		task.start();
	}
	/**
	 * Builds the load task once and reuses it on later calls. The album and player ids from the
	 * first call therefore stay in the request. Every call restarts the task.
	 */
	private void getListTask(String myalbumId,String playerId){
		if(request==null||task==null){
			request = new GetUserAlbumTask.GetUserAlbumRequest(myalbumId, playerId);
			task = new GetUserAlbumTask(this, request, new OnTaskCompleteListener<ArrayList<PhotoModel>>() {
				public void onTaskLoadMoreComplete(ArrayList<PhotoModel> result) {}
				public void onTaskFailed(String message,int errorCode) {
					gridViewComplete();
				}
				public void onTaskComplete(ArrayList<PhotoModel> result) {
					if (!isFinishing()) {
						// A non-empty result shows the header and list; null or empty shows the
						// empty view. At or above the album limit the upload view is hidden so no
						// more photos can be added.
						if (result != null && result.size() != 0) {
							showOrHiddenView(false);
							int size = result.size();
							if(size>=AlbumListActivity.albumPhotoCountLimit){
								tv_upload.setVisibility(View.GONE);
							}
							adapter.setList(result);
						}else{
							showOrHiddenView(true);
						}
						gridViewComplete();
					}
				}
				public void onTaskCancel() {
					gridViewComplete();
				}
			});
		}
		task.needToast = true;
		task.start();
	}
	/**
	 * Ends the pull-to-refresh animation for success, failure and cancel alike, unless the
	 * activity is finishing.
	 */
	private void gridViewComplete(){
		if(!isFinishing()){
			listView.refreshComplete();
		}
	}
	/**
	 * Switches between the empty layout (empty view and first title bar) and the list layout
	 * (second title bar with the edit button, plus the header).
	 */
	private void showOrHiddenView(boolean isHidden){
		loadingAndEmptyView.setCurrentState(4);
		if(isHidden){
			emptyView.setVisibility(View.VISIBLE);
			titleLay1.setVisibility(View.GONE);
			titleLay.setVisibility(View.VISIBLE);
			headView.setVisibility(View.GONE);
		}else{
			emptyView.setVisibility(View.GONE);
			titleLay1.setVisibility(View.VISIBLE);
			titleLay.setVisibility(View.GONE);
			headView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Sends the checked photo ids as a JSON array. On success the adapter drops them and its
	 * returned size drives the UI.
	 */
	private void deletePhotos(final String playerId,final ArrayList<String> list_id){
		String photosStr = new Gson().toJson(list_id);
		DeleteUserAlbumPhotoTask.DeleteUserAlbumPhotoRequest request = new DeleteUserAlbumPhotoTask.DeleteUserAlbumPhotoRequest(albumModel.myalbumId, playerId, photosStr);
		DeleteUserAlbumPhotoTask task = new DeleteUserAlbumPhotoTask(this, request, new OnTaskCompleteListener<Boolean>() {
			public void onTaskLoadMoreComplete(Boolean result) {}
			public void onTaskFailed(String message,int errorCode) {
				
			}
			public void onTaskComplete(Boolean result) {
				if (!isFinishing() && result) {
					isAddOrDelete = true;
					int size = adapter.remove(list_id);
					// Deleting the last photo resets the cover to the user's head image, shows the
					// empty layout and leaves edit mode.
					if(size==0){
						editCover(Constants.getUser().headImgPath);
						showOrHiddenView(true);
						tv_delete.setVisibility(View.GONE);
						btn_title_right1.setText("编辑");
						tv_upload.setSelected(false);
						tv_upload.setEnabled(true);
						adapter.setType(false);
					}
					// Falling below the album limit brings back the upload view that getListTask
					// may have hidden.
					if(size<AlbumListActivity.albumPhotoCountLimit){
						tv_upload.setVisibility(View.VISIBLE);
					}
					ToastUtil.showOkToast("删除选择的照片成功");
				}
			}
			public void onTaskCancel() {
			}
		});
		task.needToast = true;
		task.start();
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
			// The picker reports through the hasChange extra; without it the previous selection is
			// left untouched.
			if(requestCode==222){//多选照片回调
				if(data!=null&&data.getBooleanExtra("hasChange", false)){
					list_pic.clear();
					list_pic.addAll(Constants.list_pics);
					if(list_pic.size()>0){
						doPic();
						getUploadToken();
					}
				}
			}else if(requestCode==111){
				if(data!=null){
					String cover = data.getStringExtra("cover");
					if(!TextUtils.isEmpty(cover)){
						isChange = true;
						albumModel.photoCover = cover;
						PhotosActivity.this.cover = cover;
						AsyncImageManager.downloadAsync(iv_cover, albumModel.photoCover, R.drawable.icon_defaultuser);
					}
					if(data.hasExtra("list")){
						isAddOrDelete = true;
						ArrayList<PhotoModel> list = (ArrayList<PhotoModel>) data.getSerializableExtra("list");
						if(list==null||list.size()==0){
							showOrHiddenView(true);
							tv_delete.setVisibility(View.GONE);
							btn_title_right1.setText("编辑");
							tv_upload.setSelected(false);
							tv_upload.setEnabled(true);
							adapter.setType(false);
						}
						adapter.setList(list);
					}
				}
			} 
		}
	}
	/**
	 * 调整每张照片的角度
	 */
	private void doPic(){
		// The progress dialog opens here and stays open until the token step fails or is
		// cancelled, or until the file upload completes.
		showDialog();
		for(int i=0;i<list_pic.size();i++){
			File f = new File(list_pic.get(i));
			String path = f.getName().toLowerCase();
			if((path.endsWith(".jpg") || path.endsWith(".png") ||
					path.endsWith(".gif") || path.endsWith(".jpeg")) &&  f.exists()){
				// Only existing files with a jpg, png, gif or jpeg name are copied. Each copy goes
				// into the cache directory with a myalbum_ prefix and a timestamp, and other paths
				// stay as they are. The prefix and directory are what uploadPhoto later checks
				// before renaming.
				File file = new File(MApplication.getInstance().getCachePath(),"myalbum_"+System.currentTimeMillis() + f.getName());
				PhotoManager.rotatePhoto(f, file);
				// The copy's path replaces the original at the same index, so list_pic keeps its
				// order and length.
				list_pic.remove(i);
				list_pic.add(i, file.getAbsolutePath());
			}
		}
	}
	/**
	 * Requests upload tokens, sending the file extensions joined by #. For example, a.jpg and
	 * b.png give "jpg#png". A path without a dot sends the whole path as its extension.
	 */
	public void getUploadToken(){
		final String uid = Constants.getUser().getUid();
		String names = "";
		for (int i = 0; i < list_pic.size(); i++) {
			String path = list_pic.get(i);
			String suffix = path.substring(path.lastIndexOf(".")+1);
			names += "#" + suffix;
		}
		if(names.length()>1)
			names = names.substring(1);
		MyalbumTokenTask.MyalbumTokenRequest request = new MyalbumTokenTask.MyalbumTokenRequest(uid, names);
		MyalbumTokenTask task = new MyalbumTokenTask(this, request, new OnTaskCompleteListener<TokenModel>() {
			public void onTaskLoadMoreComplete(TokenModel result) {}
			public void onTaskFailed(String message,int errorCode) {
				hideDialog();
			}
			public void onTaskComplete(TokenModel result) {
				if (!isFinishing()) {
					// Without at least one token nothing is uploaded and the dialog closes.
					if (result != null&&result.token_list!=null&&result.token_list.size()>0) {
						upload(result);
					}else{
						ToastUtil.showErrorToast("获取上传图片Token失败");
						hideDialog();
					}
				}
			}
			public void onTaskCancel() {
				hideDialog();
			}
		});
		task.needToast = true;
		task.start();
	}
	/**
	 * Pairs token i with list_pic entry i. This assumes the server returned no more tokens than
	 * files sent. The token file names, joined by #, go with the request id to UploadPhoto_WS.
	 */
	private void upload(TokenModel tokenModel){
		String names = "";
		list_token = tokenModel.token_list;
		for (int i = 0; i < list_token.size(); i++) {
			Token token = list_token.get(i);
			token.file = new File(list_pic.get(i));
			names += "#" + token.fileName;
		}
		if(names!=null&&names.length()>1)
			names = names.substring(1);
		new UploadPhoto_WS(list_token, tokenModel.requestId, names, this).startUpload();
	}
	/**
	 * Each uploaded URL is the album photo prefix plus the token's file name, in token order. That
	 * order matches list_pic, which uploadPhoto relies on for renaming.
	 */
	public void onUploadFileComplete(String returnData,String requestId,String errCode) {
		ArrayList<String> photos = new ArrayList<String>();
		for (Token token : list_token) {// 上传完成
			photos.add(Constants.myalbumPhotoPreUrl+token.fileName);
		}
		uploadPhoto(photos);
		hideDialog();
	}
	public void transferred(long sizeSent, long totalSize, int index,int Speed, int UploadID) {
	}
	@Override
	public void finish() {
		// The result is set only when something changed. The cover goes back under "cover" and the
		// remaining photo count under "size", so a caller with nothing changed gets the default
		// result.
		if(isChange||isAddOrDelete){
			Intent intent = new Intent();
			if(isChange)
				intent.putExtra("cover", cover);
			if(isAddOrDelete)
				intent.putExtra("size", adapter.getSize());
			setResult(RESULT_OK, intent);
		}
		super.finish();
	}
	/**
	 * One non-cancellable progress dialog is created lazily and reused for every upload.
	 */
	private void showDialog() {
		if(dialog==null){
			dialog = new Dialog(this, R.style.transparent_dialog);
			ProgressBar progressBar = new ProgressBar(this, null,
					android.R.attr.progressBarStyle);
			dialog.setContentView(progressBar);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
		}
		dialog.show();
	}
	private void hideDialog() {
		// Dismisses only when the activity is not finishing and the dialog is actually showing.
		if (!isFinishing() && (dialog != null&&dialog.isShowing())) {
			dialog.dismiss();
		}
	}
}
