/*
 * Shows the user's home photo albums in a refreshable list, with a header above it that holds one
 * status row per queued or failed photo upload. The fragment starts the album-loading task and
 * also listens to it. It first starts the task two seconds after init if the fragment is resumed,
 * again when the page is selected before any load has succeeded, and again after each upload
 * finishes. Upload rows are built from the upload manager's static pending and failed lists, kept
 * in a map keyed by upload uid, and updated through the manager's start, progress, complete and
 * failed callbacks. Title buttons open a picture chooser or start a sync from the device, and
 * creation also fetches an HTML5 page template in the background.
 */
package com.calsavex.funmily.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.controller.DownPhotoFromDevice;
import com.calsavex.funmily.activity.photoalbum.SavePhotoAlbumManager;
import com.calsavex.funmily.activity.photoalbum.ShowActivity;
import com.calsavex.funmily.activity.photoalbum.choosepictures.ImgFileListActivity;
import com.calsavex.funmily.activity.util.DownLoadFile;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.adapter.album.PhotoAlbumAdapter;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.model.album.PhotoAlbumModel;
import com.calsavex.funmily.model.album.UploadModel;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.task.album.GetDownloadUrlTask;
import com.calsavex.funmily.task.album.GetUserHomeAlbumTask;
import com.calsavex.funmily.util.BoxStatusUtils;
import com.calsavex.funmily.util.FileUtils;
import com.calsavex.funmily.view.LoadingAndEmptyView;
import com.obtazo.library.abs.AbsFragment;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.widget.ReFreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class PhotoAlbumFragment extends AbsFragment implements
	SavePhotoAlbumManager.UploadPhotoAlbumLisenter,AdapterView.OnItemClickListener,View.OnClickListener,OnTaskCompleteListener<ArrayList<PhotoAlbumModel>> {
	
	// 列表
	private ReFreshListView listView;
	// 头部View
	private View header;
	// 设备
	private UdpReceiveModel udpReceiveModel;
	// 用户
	private User user = Constants.getUser();
	// 异步请求
	private GetUserHomeAlbumTask.GetUserHomeAlbumRequest request;
	// 异步任务
	private GetUserHomeAlbumTask task;
	// 相册适配器
	private PhotoAlbumAdapter adapter;
	// 从设备同步相册
	private DownPhotoFromDevice DownPhoto;
	// 顶部上传view
	private LinearLayout ll_statues_bar;
	// 同步按钮
	private View btn_title_right = null;
	// 选择图片按钮
	private View btn_title_left = null;
	/**
	 * Set in onAttach and used as the context for inflating views, building intents and dialogs,
	 * and for the isAlive check that guards every upload callback.
	 */
	private Activity activity;
	// 相册加载状态view
	private LoadingAndEmptyView emptyView;
	// 上传状态条
	private final ConcurrentHashMap<String, ViewHolder> map = new ConcurrentHashMap<String, ViewHolder>();

	/**
	 * Shared singleton taken in init; initListeners registers this fragment on it, so init has to
	 * run before initListeners.
	 */
	private SavePhotoAlbumManager savePhotoAlbumManager;
	
	/**
	 * Becomes true only in onTaskComplete and is never set back to false here; onSelect uses it to
	 * decide whether another load is needed.
	 */
	private boolean loadSuccess;

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	protected int getViewId() {
		return R.layout.photo_album_main;
	}
	
	// 获取控件实体
	@Override
	protected void init() {
		
		// 获取上传管理器
		savePhotoAlbumManager = SavePhotoAlbumManager.getInstance();
		
		// 标题栏按钮
		btn_title_right = findViewById(R.id.btn_title_right);
		btn_title_left = findViewById(R.id.btn_title_left);
		// The list uses the framework list id, so the layout must declare a ReFreshListView with
		// that id.
		listView = (ReFreshListView) findViewById(android.R.id.list);
		// 添加发布状态栏
		header = View.inflate(activity, R.layout.photo_album_list_header, null);
		// 顶部发布状态条
		ll_statues_bar = (LinearLayout) header.findViewById(R.id.ll_statues_bar);
		// 添加头部
		listView.addHeaderView(header);
		
		// 设置适配器
		listView.setAdapter(adapter = new PhotoAlbumAdapter(activity, listView));
		
		// onTaskComplete drives this view's state, choosing 2 for an empty result and 4 otherwise.
		emptyView = new LoadingAndEmptyView(activity);
		listView.setEmptyView(emptyView);
		// 初始化从设备同步
		DownPhoto = DownPhotoFromDevice.getInstance();
		// Sync progress is drawn inside the list header, so the header must be inflated before
		// this call.
		DownPhoto.init(activity, header.findViewById(R.id.rl_progress));
		// 延迟2秒加载
		MainHandlerUtil.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				// A load is skipped if the fragment is not resumed after the delay; onSelect
				// starts it later, while loadSuccess is still false.
				if(isResumed()) {
					// 加载相册
					startTask(false);
				}
			}
		}, 2000);
		// Must follow the lookup of ll_statues_bar, because createView appends rows to it.
		initHeaderView();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		LogUtil.i("time", "setUserVisibleHint:" + System.currentTimeMillis());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 downLoadHtml5();
	}
	
	//加载初始界面,扫描队列里的
	private void initHeaderView(){
		// Each static list is walked under its own lock. Pending uploads become progress rows and
		// failed ones become rows with delete and retry. A uid found in both lists keeps a single
		// row, because createView reuses it by uid, and it ends up in the failed state since that
		// list is walked second.
		synchronized (SavePhotoAlbumManager.list) {
			if(SavePhotoAlbumManager.list.size() > 0){
				for (int i = 0; i < SavePhotoAlbumManager.list.size(); i++) {
					UploadModel model = SavePhotoAlbumManager.list.get(i);
					createView(model,false);
				}
			}
		}
		synchronized(SavePhotoAlbumManager.list_failed){
			if(SavePhotoAlbumManager.list_failed.size()>0){
				for (int i = 0; i < SavePhotoAlbumManager.list_failed.size(); i++) {
					UploadModel model = SavePhotoAlbumManager.list_failed.get(i);
					createView(model,true);
				}
			}
		}
	}

	/**
	 * Reuses the row already mapped to the uid, or else inflates one, wires its delete and retry
	 * buttons, stores it in the map and appends it to the status bar. Either way it then sets
	 * which controls show, based on isFailed, and returns the holder.
	 */
	private ViewHolder createView(UploadModel model,boolean isFailed){
		final String uid = model.uid;
		final ViewHolder holder;
		
		if(map.containsKey(uid)){
			holder = map.get(uid);
		}else{
			View view = View.inflate(ll_statues_bar.getContext(), R.layout.item_status_album_push_bar, null);
			holder = new ViewHolder();
			holder.headerView = view;
			holder.iv_icon = (ImageView) holder.headerView.findViewById(R.id.iv_icon);
			holder.iv_delete = (ImageView) holder.headerView.findViewById(R.id.iv_delete);
			holder.iv_retry = (ImageView) holder.headerView.findViewById(R.id.iv_retry);
			holder.tv_content = (TextView) holder.headerView.findViewById(R.id.tv_content);
			holder.progress = (ProgressBar) holder.headerView.findViewById(R.id.progress);
			holder.progress.setMax(100);
			AsyncImageManager.loadFromSdcard(holder.iv_icon, model.filePath);
			holder.iv_delete.setOnClickListener(clickListener);
			holder.iv_retry.setOnClickListener(clickListener);
			// The uid tag is the only link clickListener has back to the upload and its row.
			holder.iv_delete.setTag(uid);
			holder.iv_retry.setTag(uid);
			map.put(uid, holder);
			ll_statues_bar.addView(holder.headerView);
		}
		
		if(isFailed){//上传失败处理
			holder.progress.setVisibility(View.GONE);// 进度条
			holder.tv_content.setVisibility(View.VISIBLE);// 提示信息
			holder.iv_delete.setVisibility(View.VISIBLE);// 删除
			holder.iv_retry.setVisibility(View.VISIBLE);// 重试
			holder.tv_content.setText("发布失败");
		}else{//正常上传状态
			// 显示发布图片
			holder.progress.setVisibility(View.VISIBLE);// 进度
			holder.tv_content.setVisibility(View.GONE);// 提示
			holder.iv_delete.setVisibility(View.GONE);// 删除
			holder.iv_retry.setVisibility(View.GONE);// 重试
			// The bar's max is 100, so model.percent is read as a 0 to 100 value.
			holder.progress.setProgress(model.percent);// 进度
		}
		return holder;
	}

	/**
	 * Registering this fragment with the manager is what routes the onUpload callbacks below to
	 * it.
	 */
	@Override
	protected void initListeners() {
		// 监听上传状态
		savePhotoAlbumManager.setUploadPhotoAlbumManager(this);
		listView.setOnItemClickListener(this);
		btn_title_right.setOnClickListener(this);
		btn_title_left.setOnClickListener(this);
	}
	

	//获取设备
	private void getDeviceInfo(){
		// router设备UDP报文实体类
		udpReceiveModel = Constants.getDeviceInfo();
		// onClick's sync branch relies on udpReceiveModel; if it is still null when this method
		// returns, the user sees the dialog instead of a sync.
		if(udpReceiveModel != null) return;
		//如果没有路由,检测box是否有连接
		UdpReceiveModel deviceInfo = Constants.getDeviceInfo();
		BoxStatusUtils.deviceId = deviceInfo == null ? null : deviceInfo.deviceId;
		if(TextUtils.isEmpty(BoxStatusUtils.deviceId)) return;
		UdpReceiveModel model = Constants.map_group.get(BoxStatusUtils.deviceId);
	}

	
	@Override
	public void onItemClick(AdapterView<?> p, View view, int position, long id) {
		if (adapter != null) {
			PhotoAlbumModel item = adapter.getItem(position);
			// The album page URL, name and cover image URL are passed to ShowActivity; the cover
			// path is first turned into a full URL by FileUtils.getMediaUrl.
			Intent intent = new Intent(activity, ShowActivity.class);
			intent.putExtra("url", item.htmlAddr);
			intent.putExtra("title", item.albumName);
			intent.putExtra("isShow", true);
			String imgurl = FileUtils.getMediaUrl(item.coverPath);
			intent.putExtra("imageUrl", imgurl);
			startActivity(intent);
		}
	}
	
	// 开启异步任务
	private void startTask(boolean LinstuExcute) {
		// Returns without loading until init has set listView, or when there is no current user.
		if (listView == null || user == null) return;
		// 请求实体类
		if (request == null || task == null) {
			// The request and task are built once and reused; later calls only change the start
			// offset.
			String uid = user.uid;
			request = new GetUserHomeAlbumTask.GetUserHomeAlbumRequest(uid);
			// 异步任务
			task = new GetUserHomeAlbumTask(listView, request, this);
			task.needToast = true;
		}
		if (LinstuExcute) {
			// A load-more call continues from what the adapter already holds: with 20 albums
			// shown, start becomes 20, while a refresh always asks from 0.
			request.start = adapter.getSize();
		} else {
			request.start = 0;
		}
		task.start(LinstuExcute);
	}

	@Override
	public void onClick(final View v) {
		// The tapped button is disabled for one second to swallow repeated taps.
		v.setEnabled(false);
		v.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(v != null)
				v.setEnabled(true);
			}
		}, 1000);
		switch (v.getId()) {
			case R.id.btn_title_left:// 选择图片
				Intent intent = new Intent(activity, ImgFileListActivity.class);
				intent.putExtra("flag", true);
				intent.putExtra("clearData", true);
				// Request code 0x241 is the one onActivityResult checks for.
				startActivityForResult(intent, 0x241);
				break;
			case R.id.btn_title_right:// 同步
				getDeviceInfo();
				// A sync needs both a device record and a router address; without either, the info
				// dialog is shown and nothing is started.
				if(udpReceiveModel == null || TextUtils.isEmpty(Constants.routerAddr)){
					createDialog();
					break;
				}
				if(TextUtils.isEmpty(Constants.routerAddr)){
					createDialog();
					break;
				}
				DownPhoto.start(udpReceiveModel, true);
				
				break;
				
			default:
				break;
		}
	}
	
	// 下载H5页面
	private void downLoadHtml5() {
		// Called from onCreate, which runs after onAttach has set activity, so the task receives a
		// context. Only a non-empty result triggers the template download; cancel and failure are
		// ignored.
		GetDownloadUrlTask htmTask = new GetDownloadUrlTask(activity, null, new OnTaskCompleteListener<String>() {

			@Override
			public void onTaskComplete(String result) {
				if (!TextUtils.isEmpty(result)) {
					// 下载html5页面模板
					DownLoadFile.downloadFile(new File(Constants.getHtml5Path()), FileUtils.getMediaUrl(result));
				}
			}

			@Override
			public void onTaskCancel() {}

			@Override
			public void onTaskFailed(String result, int flag) {}

			@Override
			public void onTaskLoadMoreComplete(String result) {}

		});
		htmTask.start();
	}
	
	/**
	 * Views of one upload status row; headerView is the row root that is added to and removed from
	 * ll_statues_bar.
	 */
	private class ViewHolder {
		public ImageView iv_icon;
		public ImageView iv_delete;
		public ImageView iv_retry;
		public TextView tv_content;
		public ProgressBar progress;
		public View headerView;
	}
	
	// 上传状态条的删除与重试
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				//删除
				case R.id.iv_delete:
					// Removes the upload from the manager first, then drops its row from the
					// status bar if the row exists.
					String uid = v.getTag().toString();
					// 在上传列表中删除
					savePhotoAlbumManager.remove(uid);
					// 在view中删除
					ViewHolder holder = map.get(uid);
					if(holder != null) ll_statues_bar.removeView(holder.headerView);
					break;
				case R.id.iv_retry:// 重试
					String uid2 = v.getTag().toString();
					// 重新添加进列表
					savePhotoAlbumManager.retry(uid2);
					ViewHolder holder2 = map.get(uid2);
					if(holder2 != null){
						// 显示发布图片
						holder2.progress.setVisibility(View.VISIBLE);// 进度条
						holder2.tv_content.setVisibility(View.GONE);// 提示信息
						holder2.iv_delete.setVisibility(View.GONE);// 删除
						holder2.iv_retry.setVisibility(View.GONE);// 重试
						holder2.progress.setProgress(0);
					}
					break;
			}
		}
	};

	/**
	 * 发布成功执行的方法
	 */
	@Override
	public void onUploadComplete(final String uid) {
		// Every upload callback returns early once the activity is gone or finishing, so no view
		// is touched after that.
		if(!isAlive()) return;
		final ViewHolder holder = map.get(uid);
		if (holder != null) {
			// 延迟0.5秒
			MainHandlerUtil.postDelayed(new Runnable() {

				@Override
				public void run() {
					// 上传完毕,删除上传状态view
					ll_statues_bar.removeView(holder.headerView);
					// 重新加载相册
					startTask(false);
				}
			}, 500);
		}
	}

	/**
	 * 发布进度执行的方法
	 */
	@Override
	public void onProgress(String uid, int percent) {
		if(!isAlive()) return;
		ViewHolder holder = map.get(uid);
		if (holder != null) {
			holder.progress.setProgress(percent);
		}
	}

	/**
	 * 发布失败执行的方法
	 */
	@Override
	public void onUploadFailed(final String uid) {
		if(!isAlive()) return;
		final ViewHolder holder = map.get(uid);
		if(holder != null){
			// Posted to the main handler before the views are changed into the failed state.
			MainHandlerUtil.post(new Runnable() {
				
				@Override
				public void run() {
					// 显示发布图片
					holder.progress.setVisibility(View.GONE);// 进度条
					holder.tv_content.setVisibility(View.VISIBLE);// 提示信息
					holder.iv_delete.setVisibility(View.VISIBLE);// 删除
					holder.iv_retry.setVisibility(View.VISIBLE);// 重试
					holder.tv_content.setText("发布失败");
				}
			});
		}
	}
	
	/**
	 * 发布开始
	 */
	@Override
	public void onUploadStart(String id) {
		if(!isAlive()) return;
		// Uploads added after initHeaderView get their row here, drawn in failed or progress state
		// from the model's own flag.
		UploadModel modelByUid = savePhotoAlbumManager.getModelByUid(id);
		if(null != modelByUid){
			createView(modelByUid,modelByUid.isFailed);
		}
	}
	
	private boolean isAlive(){
		return activity != null && !activity.isFinishing();
	}
	
	/**
	 * Builds a looping five-frame animation at 100 ms per frame, one cycle every 500 ms. If any
	 * frame fails to load, the error is printed and the image view is left unchanged.
	 */
	public static void showLoadingAnimaion(ImageView iv) {
		Resources res = MApplication.getInstance().getResources();
		AnimationDrawable animationDrawable = new AnimationDrawable();
		try {
			Drawable frame = res.getDrawable(R.drawable.pic_loading1);
			animationDrawable.addFrame(frame, 100);
			frame = res.getDrawable(R.drawable.pic_loading2);
			animationDrawable.addFrame(frame, 100);
			frame = res.getDrawable(R.drawable.pic_loading3);
			animationDrawable.addFrame(frame, 100);
			frame = res.getDrawable(R.drawable.pic_loading4);
			animationDrawable.addFrame(frame, 100);
			frame = res.getDrawable(R.drawable.pic_loading5);
			animationDrawable.addFrame(frame, 100);
		} catch (Throwable e) {
			e.printStackTrace();
			return;
		}
		animationDrawable.setOneShot(false);
		iv.setImageDrawable(animationDrawable);
		animationDrawable.start();
	}
	
	// 页面被选中时，若相册尚未加载成功则延迟加载
	@Override
	public void onSelect() {
		super.onSelect();
		LogUtil.i("time", "onSelect:" + System.currentTimeMillis());
		// Retries the load one second after selection only while no load has succeeded and the
		// fragment is resumed.
		if(!loadSuccess && isResumed()){
			MainHandlerUtil.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					startTask(false);
				}
			}, 1000);
		}
	}
	
	//创建dialog
	private void createDialog(){
		// Touching outside does not close this dialog; its submit button dismisses it.
		final Dialog dialog = new Dialog(activity, R.style.alert_dialog2);
		dialog.setContentView(R.layout.dialog_content);
		//点击关闭
		dialog.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public void onTaskComplete(ArrayList<PhotoAlbumModel> result) {
		// result is read with isEmpty, so the task must deliver a non-null list.
		loadSuccess = true;
		if(result.isEmpty()){
			emptyView.setCurrentState(2);
		}else{
			emptyView.setCurrentState(4);
		}
	}

	@Override
	public void onTaskCancel() {}

	@Override
	public void onTaskFailed(String result, int flag) {}

	@Override
	public void onTaskLoadMoreComplete(ArrayList<PhotoAlbumModel> result) {}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After the picture chooser returns OK, the list scrolls back to the top if the adapter
		// holds any album.
		if (resultCode == Activity.RESULT_OK && requestCode == 0x241) {
			if (adapter != null && adapter.getCount() > 0) {
				listView.setSelection(0);
			}
		}
	}
}
