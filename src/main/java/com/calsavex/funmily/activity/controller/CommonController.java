/*
 * Asks the server through GetDownloadUrlTask for the HTML5 package URL and downloads that file to
 * the local HTML5 path.
 */
package com.calsavex.funmily.activity.controller;

import android.text.TextUtils;

import com.calsavex.funmily.activity.util.DownLoadFile;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.task.album.GetDownloadUrlTask;
import com.calsavex.funmily.util.FileUtils;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.io.File;

public class CommonController {
	
	public static void downLoadHtml5(){
		// Uses the application as the context, so the request is not tied to any screen.
		GetDownloadUrlTask task = new GetDownloadUrlTask(MApplication.getInstance(), null, new OnTaskCompleteListener<String>() {
			@Override
			public void onTaskLoadMoreComplete(String obj) {
				
			}
			
			@Override
			public void onTaskComplete(String obj) {
				// A null or empty URL means no download; the URL is passed through
				// FileUtils.getMediaUrl before downloading.
				if(!TextUtils.isEmpty(obj)){
						DownLoadFile.downloadFile(new File(Constants.getHtml5Path()), FileUtils.getMediaUrl(obj));
				}
			}
			
			@Override
			public void onTaskFailed(String error_msg, int taskId) {
				
			}
			
			@Override
			public void onTaskCancel() {
				
			}
		});
		task.start();
	}
}
