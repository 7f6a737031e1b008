/*
 * Saves a home album by sending the fields of SaveHomeAlbumRequest. The result is true as soon as
 * parsing is reached, and the response body is not read.
 */
package com.calsavex.funmily.task.album;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 保存家庭相册任务
 */
public class SaveHomeAlbumTask extends BaseTask<Boolean> {

	public SaveHomeAlbumTask(Context context,
			SaveHomeAlbumRequest request,
			OnTaskCompleteListener<Boolean> mListener) {
		super(context, request, mListener);
	}

	@Override
	protected String getApiMethodName() {
		return "home/album/saveHomeAlbum";
	}

	@Override
	protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
		// True is returned for any response that reaches parsing; nothing is read from jsonObject.
		return true;
	}

	@Override
	protected void init() {
		this.needToast = true;
	}
	
	/**
	 * There is no constructor, so callers fill the public fields after creating the request; any
	 * field left unset stays null.
	 */
	public static final class SaveHomeAlbumRequest extends BaseRequest {
		
		public String playerId;									//家庭成员唯一标识
		public String picTitle;									//相册的标题
		public String mp3Name;									//带有扩展名的歌曲名称
		public String coverPath;								//封面文件的文件名
		public String picFilePath;								//照片文件的文件名列表
		public String mp3FilePath;								//音乐文件名称
		public String lyricFilePath;							//对应的歌词文件名称
		public String albumName;								//家庭相册名称
		public String templateId;								//家庭相册生成的模板ID
		
	}

}
