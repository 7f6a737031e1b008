package com.calsavex.funmily.task;

import android.content.Context;
import android.text.TextUtils;

import com.chinanetcenter.wcs.android.api.FileUploader;
import com.google.gson.Gson;
import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.ServerUrlModel;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class GetServerUrlTask  extends BaseTask<ServerUrlModel>{

	public GetServerUrlTask(Context context, BaseRequest request, OnTaskCompleteListener<ServerUrlModel> mListener) {
		super(context, request, mListener);
	}
	
	@Override
	protected void init() {
		super.init();
		// Assigned after super.init(), so this value overrides anything that call sets on
		// needRestart.
		needRestart = true;
	}

	@Override
	protected String getApiMethodName() {
		return "login/userHandler/getServerUrl";
	}

	@Override
	protected ServerUrlModel praseJson(JSONObject jsonObject) throws Throwable {
		LogUtil.e("getServerUrl:"+jsonObject.toString());
		// "items" holds a JSON object, read here as a string; Gson then fills ServerUrlModel's
		// fields from its keys and ignores keys that have no matching field.
		String itemString = jsonObject.optString("items");
		ServerUrlModel result = new Gson().fromJson(itemString, ServerUrlModel.class);
		
		// Each block below writes only when the server sent a non-empty value, so a partial
		// response keeps the current address for every other field.
		if(!TextUtils.isEmpty(result.domain)){
			// checkUrlEndChar makes the base address end in "/"; for example "host/api" is stored
			// as "host/api/".
			Constants.requesturl = checkUrlEndChar(result.domain);
		}
		if(!TextUtils.isEmpty(result.register)){
			Constants.register = result.register;
		}
		if(!TextUtils.isEmpty(result.media)){
			Constants.mediaurl = checkUrlEndChar(result.media);
		}
		if(!TextUtils.isEmpty(result.systemVersion)){
			Constants.systemVersion = result.systemVersion;
		}
		if(!TextUtils.isEmpty(result.familyCncAudioURL)){
			Constants.familyCncAudioURL = checkUrlEndChar(result.familyCncAudioURL);
		}
		if(!TextUtils.isEmpty(result.familyCncImageURL)){
			Constants.familyCncImageURL = checkUrlEndChar(result.familyCncImageURL);
		}
		if(!TextUtils.isEmpty(result.mp3Url)){
			Constants.mp3url = result.mp3Url;
		}
		if(!TextUtils.isEmpty(result.lrcUrl)){
			Constants.lrcurl = result.lrcUrl;
		}
		if(!TextUtils.isEmpty(result.songsDomain)){
			Constants.songsDomainUrl = result.songsDomain;
		}
		if(!TextUtils.isEmpty(result.familyCommonsCncImageURL)){
			Constants.familyCommonsCncImageURL = result.familyCommonsCncImageURL;
		}
		if(!TextUtils.isEmpty(result.familyCommonsCncVideoURL)){
			Constants.familyCommonsCncVideoURL = result.familyCommonsCncVideoURL;
		}
		if(!TextUtils.isEmpty(result.cncUploadUrl)){
			Constants.cncUploadUrl = result.cncUploadUrl;
			// The upload address goes both into Constants and into FileUploader.setUploadUrl, so
			// the uploader's own setting matches the stored value.
			FileUploader.setUploadUrl(result.cncUploadUrl);
		}
		if(!TextUtils.isEmpty(result.shareLinkForRecommended)){
			Constants.shareCompositionUrl = result.shareLinkForRecommended;
		}
		if(!TextUtils.isEmpty(result.familyMiniCncImageURL)){
			Constants.familyMiniCncImageURL = result.familyMiniCncImageURL;
		}
		if(!TextUtils.isEmpty(result.familyMiniCncVideoURL)){
			Constants.familyMiniCncVideoURL = result.familyMiniCncVideoURL;
		}
		if(!TextUtils.isEmpty(result.myalbumPhotoPreUrl)){
			// This applies the same trailing-slash rule as checkUrlEndChar, written inline.
			if(result.myalbumPhotoPreUrl.endsWith("/")){
			Constants.myalbumPhotoPreUrl = result.myalbumPhotoPreUrl;
			}else{
				Constants.myalbumPhotoPreUrl = result.myalbumPhotoPreUrl + "/";				
			}
		}
		if(!TextUtils.isEmpty(result.myAlbumServerUrl)){
			if(result.myAlbumServerUrl.endsWith("/")){
				Constants.myAlbumServerUrl = result.myAlbumServerUrl;
			}else{
				Constants.myAlbumServerUrl = result.myAlbumServerUrl + "/";				
			}
		}
		if(!TextUtils.isEmpty(result.familyMiniCncVideoURL)){
			Constants.familyMiniCncVideoURL = result.familyMiniCncVideoURL;
		}
		if(!TextUtils.isEmpty(result.livePullSDKUrl)){
			Constants.rtmpPullUrl = result.livePullSDKUrl;
		}
		if(!TextUtils.isEmpty(result.liveShareUrl)){
			Constants.rtmpShareUrl = result.liveShareUrl;
		}

		if(!TextUtils.isEmpty(result.shareInviteClassroom)){
			Constants.SHARE_URL_CLASSROOM = result.shareInviteClassroom;
		}
		if(!TextUtils.isEmpty(result.shareVideo)){
			Constants.SHARE_URL_VIDEO = result.shareVideo;
		}
		if(!TextUtils.isEmpty(result.shareCourseware)){
			Constants.SHARE_URL_COURSEWARE = result.shareCourseware;
		}
		if(!TextUtils.isEmpty(result.shareUser)){
			Constants.SHARE_URL_USER = result.shareUser;
		}

		if(!TextUtils.isEmpty(result.htmlparser)){
			if(!result.htmlparser.startsWith("http")){
				result.htmlparser = "http://" + result.htmlparser;
			}
			if(!result.htmlparser.endsWith("/")){
				result.htmlparser = result.htmlparser + "/";
			}
			Constants.zhsUrl = result.htmlparser;
		}

		if(!TextUtils.isEmpty(result.chongedu)){
			if(!result.chongedu.startsWith("http")){
				result.chongedu = "http://" + result.chongedu;
			}
			if(!result.chongedu.endsWith("/")){
				result.chongedu = result.chongedu + "/";
			}
			Constants.zqUrl = result.chongedu;
		}
		// Only the scheme is added here; unlike the two blocks above, no trailing "/" is appended.
		if(!TextUtils.isEmpty(result.shareEnApp)){
			if(!result.shareEnApp.startsWith("http")){
				result.shareEnApp = "http://" + result.shareEnApp;
			}
			Constants.SHARE_URL_APP = result.shareEnApp;
		}
		// The returned model keeps the raw server values, except htmlparser, chongedu and
		// shareEnApp, which were rewritten in place above.
		return result;
	}
	
	/**
	 * Appends one "/" when url lacks it and returns it unchanged otherwise; every caller checks
	 * for an empty value first.
	 */
	private String checkUrlEndChar(String url){
		if(!url.endsWith("/")){
			url += "/";
		}
		return url;
	}


}
