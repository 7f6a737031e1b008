/*
 * Uploads a recorded video and its cover image and reports each stage to a listener set through
 * setUploadListener. uploadFile stores the model, builds the pair of local paths and requests
 * upload tokens for their extensions. onTaskComplete then either reports a repeat upload or has
 * getToken attach the two paths to the tokens and start an UploadWS transfer. Progress, failure
 * and completion callbacks from UploadWS are forwarded with the video path as key; on completion
 * the server URLs are written into the model and saved to the database. uploadFile must run before
 * any callback, since they all read mVideoCopyModel.
 */
package com.calsavex.funmily.activity.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.Token;
import com.calsavex.funmily.model.TokenModel;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.task.sight.GetSightUploadTokenTask;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class WSUploadSightController implements OnTaskCompleteListener<TokenModel>, UploadWS.UploadFileWSManager{
	public static final String TAG = "WSUploadSightController";
	private Activity mContext;
	private ArrayList<Token> list_token;
	/**
	 * UID of the model, sent as the file id in the token request.
	 */
	private String mFileId = null;
	private ArrayList<String> files = new ArrayList<String>();
	private VideoCopysModel mVideoCopyModel;
	private TokenModel mTokenModel;
	private onGetUploadUrlListener mUploadListener;
	
	public interface onGetUploadUrlListener {
		void onGetToken(TokenModel mTokenModel, String path);
		void onStartUpload(String path);
		void onUploading(int percent , String path);
		void onUploadFinish(String videoId, String path, String url, String token);
		void onUploadFail(String path);
		void onUploadRepeat(String path);
		void onGetTokenFail(String path);
	}

	public WSUploadSightController(Activity activity){
		this.mContext = activity;
	}
	
	public void setUploadListener(onGetUploadUrlListener listener) {
		mUploadListener = listener;
	}

	public void uploadFile(VideoCopysModel videoCopyModel) {
		// Video first, cover second; getToken pairs these with the returned tokens by index, so
		// the token order must match.
		files = new ArrayList<String>(Arrays.asList(videoCopyModel.getVideoPath(), videoCopyModel.getCover()));
		mVideoCopyModel = videoCopyModel;
		mFileId = mVideoCopyModel.getUid();
		
		// Extensions of video and cover, joined by '#'
		String fileExt = null;
		// A path is accepted only if it has exactly one dot. "/sdcard/v.mp4" splits into two parts
		// and yields "mp4", but "/sdcard/a.b/v.mp4" gives three parts. When both paths pass, the
		// result looks like "mp4#png".
		if (!TextUtils.isEmpty(mVideoCopyModel.getVideoPath()) 
				&& !TextUtils.isEmpty(mVideoCopyModel.getCover()) &&
				mVideoCopyModel.getVideoPath().split("[.]").length == 2 && 
				mVideoCopyModel.getCover().split("[.]").length == 2) {
			fileExt = mVideoCopyModel.getVideoPath().split("[.]")[1] + "#" + mVideoCopyModel.getCover().split("[.]")[1];
		}
		
		// Used whenever either path is empty or has other than one dot.
		if (TextUtils.isEmpty(fileExt)) {
			fileExt = "mp4#jpg";
		}
		
		Log.e(TAG, "uploadFile: " + "file ext -->" + fileExt);
		
		GetSightUploadTokenTask.GetSightUploadTokenRequest req = new GetSightUploadTokenTask.GetSightUploadTokenRequest(mFileId, fileExt);
		GetSightUploadTokenTask task = new GetSightUploadTokenTask(mContext, req, this);
		task.needToast = false;
		task.start();
		
	}

	@Override
	public void onTaskComplete(TokenModel t) {
		mTokenModel = t;
		
		if (mUploadListener != null) {
			// onGetToken fires for every successful response, before the repeat check.
			mUploadListener.onGetToken(t, mVideoCopyModel.getVideoPath());
		}
		
		// A status of 2 means no transfer is started, and only onUploadRepeat is sent.
		if (t.status == 2) {
			if (mUploadListener != null) {
				mUploadListener.onUploadRepeat(mVideoCopyModel.getVideoPath());
			}
		} else {
			if (mContext != null && !mContext.isFinishing()) {
				getToken(t);
			}
		}
	}

	@Override
	public void onTaskLoadMoreComplete(TokenModel t) {
	}

	@Override
	public void onTaskFailed(String msg, int taskId) {
		if (mUploadListener != null) {
			mUploadListener.onGetTokenFail(mVideoCopyModel.getVideoPath());
		}
	}

	@Override
	public void onTaskCancel() {
	}

	private void getToken(TokenModel t) {
		String filename = "";
		list_token = t.token_list;

		for (int i = 0; i < list_token.size(); i++) {
			Token token = list_token.get(i);

			token.file = new File(files.get(i));
			// Names are joined with '#' and the leading one is removed, so "v.mp4" and "c.jpg"
			// become "v.mp4#c.jpg".
			filename += "#" + token.fileName;
		}

		if (filename != null && filename.length() > 1) {
			filename = filename.substring(1);
		}

		new UploadWS(list_token, t.requestId,
				filename, this).startUpload();
		
		// onStartUpload is sent only after startUpload has returned.
		if (mUploadListener != null) {
			mUploadListener.onStartUpload(mVideoCopyModel.getVideoPath());
		}
	}
	
	@Override
	public void onUploadFileComplete(String str, String str1, String str2) {
		if (mContext != null && !mContext.isFinishing()) {
			if (mUploadListener != null) {
				// getFileUrl must run before the save so that the stored model carries the server
				// cover and video URLs.
				getFileUrl();

				AbsDbHelper.saveOrUpdateDBModel(mVideoCopyModel, true);
				
				// videoId and token are passed as empty strings, and the uploader's first result
				// string is passed as the url.
				mUploadListener.onUploadFinish("", mVideoCopyModel.getVideoPath(), str, "");
			}
		}
	}

	@Override
	public void transferred(long cutLength, long allLength, int percent, int sub,
			int error) {
		if (mUploadListener != null) {
			// Only the percent is forwarded; the byte counts and the sub and error values are
			// dropped.
			mUploadListener.onUploading(percent, mVideoCopyModel.getVideoPath());
		}
	}
	
	@Override
	public void failed() {
		if (mUploadListener != null) {
			mUploadListener.onUploadFail(mVideoCopyModel.getVideoPath());
		}
	}
	
	@SuppressLint("DefaultLocale")
	private void getFileUrl() {
		for(int i = 0; i < list_token.size(); i++) {
			String url = "";
			String fileName = list_token.get(i).fileName;
			
			// An image ending, checked without regard to case, marks the cover and sets its server
			// URL. Any other name is taken as the video, and both its server URL and its bare file
			// name are set on the model.
			if (fileName.toLowerCase().endsWith(".jpg") 
					|| fileName.toLowerCase().endsWith(".png")
					|| fileName.toLowerCase().endsWith(".jpeg") 
					|| fileName.toLowerCase().endsWith(".gif")
					|| fileName.toLowerCase().endsWith(".bmp")) {
				
				VideoCopysModel videoCopyModel = mVideoCopyModel;	
				url = Constants.familyMiniCncImageURL + fileName;
				videoCopyModel.setServerCover(url);
				
				LogUtil.e(TAG, "getFileUrl: " + url);
			} else {	
				VideoCopysModel videoCopyModel = mVideoCopyModel;
				url = Constants.familyMiniCncVideoURL + fileName;
				videoCopyModel.setServerVideoPath(url);
				videoCopyModel.setPath(fileName);
				LogUtil.e(TAG, "getFileUrl: " + url);	
			}
		}
	}

}
