/*
 * Shows recorded video copies and drives their sync: download from the box to a local path, save
 * into the system album, upload of video and cover, then creation of a composition record. getView
 * binds each row and tags its view with the model's video path. The download observer and the
 * upload callbacks use that tag to find rows in convertViews and set progress directly, and they
 * match paths against models in list to change status and refresh. When upLoad finds no local file
 * it starts a download and queues the model in mPendingUploadList, so onDownloadFinish carries on
 * with the upload. A finished download or composition is written to the database.
 */
package com.calsavex.funmily.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.util.WSSongUploadController2;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.dialog.SyncRecordDialog;
import com.calsavex.funmily.model.TokenModel;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.task.songHandler.CreateCompositionTask;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.manager.FileDownLoadManager;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.ToastUtil;
import com.obtazo.library.widget.RoundImageView;
import com.obtazo.library.widget.progress.CircleProgressView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SongsOperatingAdapter extends AbsAdapter<VideoCopysModel> implements WSSongUploadController2.onGetUploadUrlListener {
	public static final String TAG = "SongsOperatingAdapter";
	private final Context mContext;

	/**
	 * Each row view inflated in getView is added here, so progress callbacks can move a row's
	 * progress view without rebinding the list.
	 */
	private List<View> convertViews = new ArrayList<>();

	/**
	 * Formats a model's last-modify time into the label shown as its status once a sync settles.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");

	/**
	 * Models whose upload is waiting for their download; onDownloadFinish uploads and drops them,
	 * matched with contains, so by the model's equals.
	 */
	private List<VideoCopysModel> mPendingUploadList = new ArrayList<>();

	/**
	 * Passed unchanged to every SyncRecordDialog opened from a row menu.
	 */
	private int type=0;
	private SyncRecordDialog dialog;
	/**
	 * Kept so a dialog created later starts with the current playback flag.
	 */
	private boolean mIsPlayingBack = false;
	public SongsOperatingAdapter(Context context, int type) {
		super();
		this.mContext = context;
		this.type = type;
	}


	/**
	 * Only the most recently opened dialog receives the new flag, since each menu tap replaces the
	 * dialog field.
	 */
	public void setIsPlayingBack(boolean bool){
		mIsPlayingBack = bool;
		if(dialog != null){
			dialog.setHasPlayingVideo(bool);
		}
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final VideoCopysModel entity = list.get(position);
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.item_songs_operating_center2, null);
			holder = ViewHolder.create(convertView);
			ViewGroup.LayoutParams layoutParams = holder.ivIcon.getLayoutParams();
			// Width is set to 16:9 of the layout height, e.g. a height of 90 px gives 90 * 16 / 9
			// = 160 px, so the layout must give the icon a fixed pixel height.
			layoutParams.width = (int) (layoutParams.height * 16.0 / 9);
			holder.ivIcon.setRoundWidth(DipUtil.getIntDip(5));
			holder.ivIcon.setRoundHeight(DipUtil.getIntDip(5));
			convertView.setTag(holder);
			convertViews.add(convertView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind because a recycled view may now show another row; the download and
		// upload callbacks match rows on this raw video path.
		convertView.setTag(R.id.tv_status,entity.getVideoPath());
		holder.tvName.setText(entity.getSongName());
		holder.tvStatus.setText(entity.getStatus().getName());
		holder.tvStatus.setTextColor(entity.getStatus().getColor());
		holder.tvFileSize.setText(Util.formatFileSize(entity.getVideoSize()) + "M");

		File file = null;
		// The file is only built for a non-empty path; the downloaded mark and play button show
		// only when that local file exists, and INVISIBLE keeps the play button's space.
		if(!TextUtils.isEmpty(entity.getVideoPath())) {
			 file = new File(Util.getVideoPathAccordingType(entity));
		}
		if(file!=null && file.exists()){
			holder.ivDownloaded.setVisibility(View.VISIBLE);
			holder.ivIconPlay.setVisibility(View.VISIBLE);
		}else{
			holder.ivDownloaded.setVisibility(View.GONE);
			holder.ivIconPlay.setVisibility(View.INVISIBLE);
		}
		// The resolved screenshot address is also stored with setCover; upLoad later reads cover
		// to pick the file sent as the cover image.
		if(!TextUtils.isEmpty(entity.getVideoScreenShot())){
			String videoScreenShot;
			// Absolute http(s) URLs and a locally picked cover file are used as-is; any other
			// screenshot path is made absolute by prefixing the box address.
			if (entity.getVideoScreenShot().toLowerCase().startsWith("http") || new File(entity.getVideoScreenShot()).isFile()) {
				videoScreenShot = entity.getVideoScreenShot();
			} else {
				videoScreenShot = Util.appendBoxAddress(entity.getVideoScreenShot());
			}
			entity.setCover(videoScreenShot);
			AsyncImageManager.downloadAsync(holder.ivIcon, videoScreenShot);
		}else{
			if(!TextUtils.isEmpty(entity.cover)) {
				// A cover of only spaces counts as missing and gets the placeholder drawable.
				if(!TextUtils.isEmpty(entity.cover.trim())) {
					AsyncImageManager.downloadAsync(holder.ivIcon, entity.cover);
				}else{
					AsyncImageManager.downloadAsync(holder.ivIcon, null,R.drawable.sycn_song_head);
				}
			}else{
				AsyncImageManager.downloadAsync(holder.ivIcon, null,R.drawable.sycn_song_head);
			}
		}
		// Status 0, 2 or 3 shows the menu button and 1 shows the progress view; any other code
		// leaves both as the recycled view had them.
		if (entity.getStatus().curStatus()== 0 || entity.getStatus().curStatus()==2||entity.getStatus().curStatus()==3){
			holder.btMenu.setVisibility(View.VISIBLE);
			holder.pv.setVisibility(View.INVISIBLE);
		}else if(entity.getStatus().curStatus()==1){
			holder.btMenu.setVisibility(View.INVISIBLE);
			holder.pv.setVisibility(View.VISIBLE);
		}
		holder.tvDuration.setText(Util.convertToReadableDuration(entity.getVideoTime()));

		// 播放
		holder.ivIconPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.playMp4(mContext, entity);
			}
		});

		// 菜单
		holder.btMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is built per tap and replaces the field, handing over this adapter
				// so its actions can call back in.
				dialog = new SyncRecordDialog(mContext,0,entity,SongsOperatingAdapter.this,type);
				dialog.setHasPlayingVideo(mIsPlayingBack);
				dialog.show();
			}
		});
		return convertView;
	}

	/**
	 * Removes only the first item whose uid equals the given model's uid; each uid in list must be
	 * non-null since equals is called on it.
	 */
	public void remove(VideoCopysModel model){
		Iterator<VideoCopysModel> iterator = list.iterator();
		while (iterator.hasNext()){
			if(iterator.next().uid.equals(model.uid)){
				iterator.remove();
				break;
			}
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Download callbacks name the file by the box URL, so each is matched by rebuilding that URL
	 * from every model's video path, as download does.
	 */
	private FileDownLoadManager.DownloadObserver observer = new FileDownLoadManager.DownloadObserver(){

		@Override
		public void onDownloadStart(String fileName, int fileSize) {
			super.onDownloadStart(fileName,fileSize);
			Log.e(TAG, "onDownloadStart: --> "+fileName);
			for (VideoCopysModel copysModel : list) {
				if(Util.appendBoxAddress(copysModel.getVideoPath()).equals(fileName)){
					copysModel.setStatus(new VideoCopysModel.Downloading());
					// Only the first matching model changes state; the loop stops there.
					SongsOperatingAdapter.this.notifyDataSetChanged();
					break;
				}
			}
		}

		@Override
		public void onDownloadInProgress(String fileName, int progress) {
			super.onDownloadInProgress(fileName,progress);
			// Updates matching row views in place rather than calling notifyDataSetChanged on
			// every progress step; each kept view tagged with this path is updated.
			for (View convertView : convertViews) {
				final String s = Util.appendBoxAddress((String) convertView.getTag(R.id.tv_status));
				if(fileName.equals(s)){
					final ViewHolder holder = (ViewHolder) convertView.getTag();
					holder.btMenu.setVisibility(View.INVISIBLE);
					holder.pv.setVisibility(View.VISIBLE);
					holder.pv.setProgerss(progress);
				}

			}
		}

		@Override
		public void onDownloadFinish(String fileName, File output) {
			if(list == null){
				return;
			}
			for (VideoCopysModel copysModel : list) {
				if(Util.appendBoxAddress(copysModel.getVideoPath()).equals(fileName)){

					// 保存到相册中
					boolean result = FileUtil.saveVideoToSystemAlbum(output,
							FileUtil.getFilename(output.getAbsolutePath()), false);
					if(!result){
						ToastUtil.showErrorToast("保存到相册失败！");
					}

					final VideoCopysModel.Time time = new VideoCopysModel.Time();
					time.name = mDateFormat.format(new Date(copysModel.getLastModify()));
					// For source type 1 the current user's nickname is set on the model before it
					// is saved.
					if(copysModel.getSourceType()==1){
						copysModel.setNickName(Constants.getUser().nickName);
					}
					copysModel.setStatus(time);
					SongsOperatingAdapter.this.notifyDataSetChanged();
					// Resumes an upload that upLoad deferred because the video was not yet local;
					// upLoad now finds the file and uploads it.
					if(mPendingUploadList.contains(copysModel)){
						upLoad(copysModel);
						mPendingUploadList.remove(copysModel);
					}else{
						Log.e(TAG, "onDownloadFinish: not contain ");
					}
					ToastUtil.showOkToast("同步完成");
					// The current device id is stamped on the model before it is saved to the
					// database.
					copysModel.setDeviceId(Constants.getDeviceInfo().getId());
					AbsDbHelper.saveOrUpdateDBModel(copysModel, false);
					break;
				}
			}
		}

		@Override
		public void onDownloadFail(String fileName, int errorCode, String msg) {
			super.onDownloadFail(fileName,errorCode,msg);
			Log.e(TAG, "onDownloadFail: --->"+fileName);
			for (VideoCopysModel copysModel : list) {
				if(Util.appendBoxAddress(copysModel.getVideoPath()).equals(fileName)){
					// A failed download resets the status to the last-modify time label, so the
					// row leaves the downloading state.
					final VideoCopysModel.Time status = new VideoCopysModel.Time();
					status.name = mDateFormat.format(copysModel.getLastModify());
					copysModel.setStatus(status);
					ToastUtil.showErrorToast("下载失败:"+copysModel.getSongName() +",请检查网络。");
					SongsOperatingAdapter.this.notifyDataSetChanged();
					break;
				}
			}
		}
	};

	/**
	 * Holds the row's child views, found once in create and stored as the view's default tag.
	 */
	private static class ViewHolder{
		public final RoundImageView ivIcon;
		public final TextView tvName;
		public final TextView tvStatus;
		public final CircleProgressView pv;
		public final TextView tvFileSize;
		public final ImageButton btMenu;
		public final ImageView ivIconPlay;
		public final ImageView ivDownloaded;
		public final TextView tvDuration;//时长

		private ViewHolder(RoundImageView ivIcon, TextView tvName, TextView tvStatus, CircleProgressView pv, TextView tvFileSize, ImageButton btMenu, ImageView ivIconPlay, ImageView ivDownloaded, TextView tvDuration) {
			this.ivIcon = ivIcon;
			this.tvName = tvName;
			this.tvStatus = tvStatus;
			this.pv = pv;
			this.tvFileSize = tvFileSize;
			this.btMenu = btMenu;
			this.ivIconPlay = ivIconPlay;
			this.ivDownloaded = ivDownloaded;
			this.tvDuration = tvDuration;
		}

		public static ViewHolder create(View convertView) {
			RoundImageView ivIcon = (RoundImageView) convertView.findViewById(R.id.iv_icon);
			TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
			TextView tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
			CircleProgressView pv = (CircleProgressView) convertView.findViewById(R.id.pv);
			TextView tvFileSize = (TextView) convertView.findViewById(R.id.tv_file_size);
			ImageButton btMenu = (ImageButton) convertView.findViewById(R.id.bt_menu);
			ImageView ivIconPlay = (ImageView) convertView.findViewById(R.id.iv_icon_play);
			ImageView ivDownloaded = (ImageView) convertView.findViewById(R.id.iv_downloaded);
			TextView tvDuration = (TextView) convertView.findViewById(R.id.tv_duration);
			return new ViewHolder(ivIcon, tvName, tvStatus, pv, tvFileSize, btMenu, ivIconPlay, ivDownloaded, tvDuration);
		}



	}

	/**
	 * The status becomes PrepareDownload and the list refreshes before the transfer starts; the
	 * target is the same local path getView checks for the downloaded mark.
	 */
	public void download(VideoCopysModel copysModel){
		Log.e(TAG, "download: ----> "+copysModel.getVideoPath()+"  name:"+copysModel.getSongName());
		copysModel.setStatus(new VideoCopysModel.PrepareDownload());
		SongsOperatingAdapter.this.notifyDataSetChanged();
		FileDownLoadManager.download(Util.appendBoxAddress(copysModel.getVideoPath()), Util.getVideoPathAccordingType(copysModel), observer);
	}

	/**
	 * Uploads the video and cover if the video is already local, otherwise downloads it first and
	 * uploads when onDownloadFinish fires.
	 */
	public void upLoad(VideoCopysModel copysModel){
		Log.e(TAG, "upLoad: songName:"+copysModel.getSongName() );
		WSSongUploadController2 controller = new WSSongUploadController2(mContext, this);
		String videoPathVideoSource = Util.getVideoPathAccordingType(copysModel);
		String videoPathAccordingType = Util.getVideoPathAccordingType(copysModel);
		// A locally picked cover is sent as it is; any other cover is expected already downloaded
		// to the local file derived from its URL. It is sent as the second file.
		String coverPath = new File(copysModel.cover).isFile() ? copysModel.cover : FileUtil.urlToFilename(copysModel.cover);
		Log.i(TAG,"model img local path ->" +coverPath);
		// The two paths and the format array share order, video then cover; the callbacks below
		// use filePath[0] as the key that finds the model.
		if(new File(videoPathVideoSource).exists()){
			controller.uploadFile(new String[]{videoPathAccordingType,coverPath},Constants.getDeviceInfo().deviceId,
					new String[]{"mp4", "jpg"},
					copysModel.uid);
			copysModel.setStatus(new VideoCopysModel.Uploading());
		}else{
			// Queued after the download starts; onDownloadFinish checks this list to continue.
			download(copysModel);
			mPendingUploadList.add(copysModel);
		}
	}

	/**
	 * Only logs; token success needs no change here.
	 */
	@Override
	public void onGetToken(TokenModel tokenModel,String[] filePath) {
		Log.e(TAG, "onGetToken: -->");
	}

	@Override
	public void onGetTokenFail(String[] filePath) {
		Log.e(TAG, "onGetTokenFail: ");
		failUpload(filePath);
	}

	/**
	 * Looks the model up by the video path and shows a toast; the model's status is left as it is.
	 */
	private void failUpload(String[] filePath) {
		VideoCopysModel copysModel = findModelByFilePath(filePath[0]);
		if(copysModel != null){
			ToastUtil.showErrorToast("上传失败："+copysModel.getSongName());
		}
	}

	@Override
	public void onStartUpload(String[] filePath) {
		Log.e(TAG, "onStartUpload: ");

	}

	@Override
	public void onUploadFail(String[] filePath) {
		Log.e(TAG, "onUploadFail: ");
		failUpload(filePath);
	}

	/**
	 * Compares the full local video path; returns null when no model in list has that path.
	 */
	public VideoCopysModel findModelByFilePath(String filePath){
		for (VideoCopysModel model : list) {
			if(Util.getVideoPathAccordingType(model).equals(filePath)){
				return model;
			}
		}
		return null;
	}

	/**
	 * Last percent seen per video path, so a repeated percent skips the row loop; onUploadFinish
	 * removes the entry.
	 */
	public Map<String,Integer> uploadProgressMap = new HashMap<>();
	@Override
	public void onUploading(final int percent, String[] filePath) {
		String filePathUnique = filePath[0];
		if(uploadProgressMap.containsKey(filePathUnique)){
			if(percent == uploadProgressMap.get(filePathUnique)){
				return;
			}
		}
		uploadProgressMap.put(filePathUnique,percent);

		for (View convertView : convertViews) {
			String viewFilePath = (String) convertView.getTag(R.id.tv_status);
			// Only file names are compared, because the row tag holds the model's raw video path
			// while the upload reports the local path; both end in the same name.
			if (FileUtil.getFilename(filePathUnique).equals(FileUtil.getFilename(viewFilePath))) {
				final ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.btMenu.setVisibility(View.INVISIBLE);
				holder.pv.setVisibility(View.VISIBLE);
				holder.pv.setProgerss(percent);
			}
		}

	}

	@Override
	public synchronized void onUploadFinish(String[] fileUrl, String[] filePath, String token,String[] fileFormat) {
		// 删除该文件的进度记录
		uploadProgressMap.remove(filePath[0]);

		Log.e(TAG, "onUploadFinish: before filePath:"+filePath[0] );
		final VideoCopysModel copysModel = findModelByFilePath(filePath[0]);
		Log.e(TAG, "onUploadFinish --> "+fileUrl[0]+" songName:"+(copysModel != null ? copysModel.getSongName() : null)+"filePath:"+filePath[0]+ "   modelFilePath"+(copysModel != null ? copysModel.getVideoPath() : null));
		Log.i(TAG,"onUploadFinish cover url"+fileUrl[1]);
		// With no model for the path nothing more happens, and no composition is created.
		if(copysModel != null) {
			CreateCompositionTask.CreateCompositionRequest request = new CreateCompositionTask.CreateCompositionRequest(copysModel,token,fileFormat[0]);
			request.frontCover = fileUrl[1];
			Log.i(TAG,"model uid ->" +copysModel.uid);
			Log.i(TAG,"model cover ->" +fileUrl[1]);

			new CreateCompositionTask(mContext, request, new OnTaskCompleteListener<CreateCompositionTask.Composition>() {

				@Override
				public void onTaskComplete(CreateCompositionTask.Composition data) {
					// Saved only after the composition is created; a failed creation leaves
					// uploadStatus as it was.
					copysModel.uploadStatus = 2;
					copysModel.setCompositionId(data.uid);

					final VideoCopysModel.Time time = new VideoCopysModel.Time();
					time.name = mDateFormat.format(new Date(copysModel.getLastModify()));
					copysModel.setStatus(time);
					Log.e(TAG, "onTaskComplete: -->" + copysModel.songName+" set status time ");
					AbsDbHelper.saveOrUpdateDBModel(copysModel, false);
					SongsOperatingAdapter.this.notifyDataSetChanged();
					ToastUtil.showOkToast("上传成功："+copysModel.getSongName());
				}

				@Override
				public void onTaskLoadMoreComplete(CreateCompositionTask.Composition data) {

				}

				@Override
				public void onTaskFailed(String errorDescription, int errorCode) {
					Log.e(TAG, "onTaskFailed: " + errorDescription + " code:" + errorCode);
					// The upload failed at the composition step, so the row goes back to its time
					// label and uploadStatus is not changed.
					final VideoCopysModel.Time time = new VideoCopysModel.Time();
					time.name = mDateFormat.format(new Date(copysModel.getLastModify()));
					copysModel.setStatus(time);
					SongsOperatingAdapter.this.notifyDataSetChanged();
					ToastUtil.showErrorToast("上传失败："+copysModel.getSongName());
				}

				@Override
				public void onTaskCancel() {

				}
			}).start();
		}
	}
}
