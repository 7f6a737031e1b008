/*
 * Uploads a batch of local files for a family album and hands the resulting server URLs to the
 * hosting activity. uploadFile shows a dimmed progress dialog, stores the paths and starts a token
 * request. onTaskComplete passes the token list to getToken, which attaches each path to its token
 * by position and starts an UploadPhoto_WS transfer with this controller as its callback. When the
 * transfer finishes, onUploadFileComplete builds one URL per token and reports it to the activity,
 * if the activity implements onGetUploadUrlListener.
 */
package com.calsavex.funmily.activity.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.calsavex.funmily.R;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.Token;
import com.calsavex.funmily.model.TokenModel;
import com.calsavex.funmily.task.tokenHandler.GetHomeAlbumTokenTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WSUploadController implements OnTaskCompleteListener<TokenModel>, UploadPhoto_WS.UploadFileWSManager{
	public static final String TAG = WSUploadSightController.class.getSimpleName();
	private Activity activity;

	/**
	 * Token list from the latest token response; getFileUrl reads it after the upload, so getToken
	 * must have set it first.
	 */
	private ArrayList<Token> list_token;
	/**
	 * Created lazily by showProgress and reused for every later upload.
	 */
	private Dialog dialog;
	/**
	 * Local paths from the last uploadFile call; the path at index i is paired with token i.
	 */
	private ArrayList<String> files = new ArrayList<String>();

	/**
	 * Implemented by the activity that wants to receive the uploaded file URLs.
	 */
	public interface onGetUploadUrlListener {
		
		/**
		 * On get upload url.
		 *
		 * @param url the url
		 */
		void onGetUploadUrl(List<String> url, String serurl);
		
		/**
		 * On get token fail.
		 */
		void onGetTokenFail();
	}

	/**
	 * Instantiates a new WS upload controller.
	 *
	 * @param activity the activity
	 */
	public WSUploadController(Activity activity){
		this.activity = activity;
	}

	/**
	 * Upload files.
	 *
	 * @param files the local file paths
	 */
	public void uploadFile(ArrayList<String> files, String familyId, String relationIds, String tokenType) {
		// The dialog is shown before the token request, and onUploadFileComplete hides it; a
		// failed or cancelled token request hides it too.
		showProgress();
		this.files = files;
		GetHomeAlbumTokenTask.GetHomeAlbumTokenRequest req = new GetHomeAlbumTokenTask.GetHomeAlbumTokenRequest(familyId, relationIds, tokenType);
		GetHomeAlbumTokenTask task = new GetHomeAlbumTokenTask(activity, req, this);
		task.needToast = false;
		task.start();
	}

	@Override
	public void onTaskComplete(TokenModel t) {
		// The upload only starts while the activity is still alive.
		if (activity != null && !activity.isFinishing()) {
			getToken(t);
		}
	}

	@Override
	public void onTaskLoadMoreComplete(TokenModel t) {
		Log.e(TAG, "onTaskLoadMoreComplete: ");
	}

	@Override
	public void onTaskFailed(String msg, int taskId) {
		Log.e(TAG, "onTaskFailed: ");
		hideProgress();
		// Only an activity that implements the listener hears about the failure; any other
		// activity just sees the dialog close.
		if (activity instanceof onGetUploadUrlListener) {
			((onGetUploadUrlListener) activity).onGetTokenFail();
		}
	}

	@Override
	public void onTaskCancel() {
		Log.e(TAG, "onTaskCancel: ");
		hideProgress();
	}

	private void getToken(TokenModel t) {
		String filename = "";
		list_token = t.token_list;

		// Tokens are paired by position with the paths given to uploadFile, so the response must
		// not carry more tokens than there were paths.
		for (int i = 0; i < list_token.size(); i++) {
			Token token = list_token.get(i);

			token.file = new File(files.get(i));
			// Each name gets a leading '#', so a.jpg and b.png give "#a.jpg#b.png", which the next
			// step trims to "a.jpg#b.png"; an empty token list leaves "".
			filename += "#" + token.fileName;
		}

		if (filename != null && filename.length() > 1) {
			filename = filename.substring(1);
		}

		new UploadPhoto_WS(list_token, t.requestId,
				filename, this).startUpload();
	}
	
	@Override
	public void onUploadFileComplete(String str, String str1, String str2) {
		// Once the activity is finishing, no URLs are reported and the dialog is not dismissed
		// here.
		if (activity != null && !activity.isFinishing()) {
			 if(activity instanceof onGetUploadUrlListener) {
				 ((onGetUploadUrlListener)activity).onGetUploadUrl(getFileUrl(), str);
			 }
			hideProgress();
		}
	}

	@Override
	public void transferred(long cutLength, long allLength, int percent, int sub, int error) {
		Log.e(TAG, "transferred: " + percent);
	}

	private void showProgress() {
		if (dialog == null) {
			// The dialog holds only a spinner, dims the screen behind it by half and does not
			// close on touches outside it.
			dialog = new Dialog(activity, R.style.transparent_dialog);
			ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
			dialog.setContentView(progressBar);
			Window window = dialog.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setDimAmount(0.5f);
			dialog.setCanceledOnTouchOutside(false);
		}
		dialog.show();
	}

	private void hideProgress() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	@SuppressLint("DefaultLocale")
	private List<String> getFileUrl() {
		List<String> fileurls = new ArrayList<String>();
		// Builds one URL per token, in token order. The check ignores case, so "IMG.JPG" gets the
		// image base URL, while any other ending, such as ".mp3", gets the audio base URL.
		for(int i = 0; i < list_token.size(); i++) {
			String url = "";
			String fileName = list_token.get(i).fileName;
			
			if (fileName.toLowerCase().endsWith(".jpg") 
					|| fileName.toLowerCase().endsWith(".png")
					|| fileName.toLowerCase().endsWith(".jpeg") 
					|| fileName.toLowerCase().endsWith(".gif")
					|| fileName.toLowerCase().endsWith(".bmp")) {
				
				url = Constants.familyCncImageURL + fileName;
			} else {
				url = Constants.familyCncAudioURL + fileName;
			}
			fileurls.add(url);
		}
		return fileurls;
	}
}
