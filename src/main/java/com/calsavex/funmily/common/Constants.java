/*
 * Holds process-wide settings and session state as mutable statics that any class reads and writes
 * without locking. Every URL field is computed once, when the class loads, from requesturl.
 * Assigning requesturl later changes none of them, so code that learns new addresses must set each
 * field it needs. The session part is the logged-in user, the connected box from saveDeviceInfo,
 * and routerAddr. clearLoginInfo drops the box and its address together, while clearAddress drops
 * only the address.
 */
package com.calsavex.funmily.common;

import com.calsavex.funmily.model.User;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.obtazo.library.abs.AbsApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * App-wide settings and state. The server addresses start at the "funmily.server" setting and are
 * replaced by what getServerUrl answers.
 */
public final class Constants {

	/** Build environment: 0 release, 1 cn, 2 dev (the box announces the same value) */
	public static int v = 0;
	public static int appVersion = 0;

	/**
	 * Read once at class load, so a property set after Constants is first touched has no effect.
	 */
	public static String requesturl = System.getProperty("funmily.server", "http://127.0.0.1:8080/");
	public static String register = "";
	public static String mediaurl = requesturl;
	public static String systemVersion = "";
	public static String familyCncAudioURL = requesturl;
	public static String familyCncImageURL = requesturl;
	public static String familyCommonsCncVideoURL = requesturl;
	public static String familyCommonsCncImageURL = requesturl;
	public static String familyMiniCncVideoURL = requesturl;
	public static String familyMiniCncImageURL = requesturl;
	public static String mp3url = requesturl;
	public static String lrcurl = requesturl;
	public static String songsDomainUrl = requesturl;
	public static String myAlbumServerUrl = requesturl;
	public static String myalbumPhotoPreUrl = requesturl;
	public static String cncUploadUrl = requesturl;
	/**
	 * These appends add no slash of their own, so they rely on requesturl ending in one, as the
	 * default does.
	 */
	public static String shareCompositionUrl = requesturl + "h5/share?id=";
	public static String rtmpPullUrl = "";
	public static String rtmpShareUrl = requesturl + "h5/live?deviceId=";
	public static String rtmpShareCoverUrl = "";
	public static String SHARE_URL_APP = requesturl;
	public static String SHARE_URL_CLASSROOM = requesturl;
	public static String SHARE_URL_VIDEO = requesturl;
	public static String SHARE_URL_COURSEWARE = requesturl;
	public static String SHARE_URL_USER = requesturl;
	public static String zhsUrl = "";
	public static String zqUrl = "";
	public static String REGISTER_AGREEMENT = requesturl + "h5/agreement";

	public static String UMENG_CHANNEL = "funmily";
	public static String WXAppId = "YOUR_WX_APP_ID";
	public static String WXAppSecret = "YOUR_WX_APP_SECRET";
	public static String SinaAppId = "YOUR_SINA_APP_ID";
	public static String SinaAppSecret = "YOUR_SINA_APP_SECRET";
	public static String QQAppId = "YOUR_QQ_APP_ID";
	public static String QQAppSecret = "YOUR_QQ_APP_SECRET";

	/** Box HTTP port when the announcement gives none */
	public static int Family_Port = 8080;
	public static final int SCAN_CODE_REQUEST = 0x301;

	public static boolean autoLogin = false;
	public static boolean checkHasBindPhone = true;

	/** Box HTTP base set by a QR interaction or an address check */
	public static String routerAddr = "";
	/** Boxes found on the LAN by deviceId; written by the UDP thread, read by the alive checker */
	public static Map<String, UdpReceiveModel> map_group = new ConcurrentHashMap<String, UdpReceiveModel>();
	/** Pictures picked in ImgFileListActivity */
	public static ArrayList<String> list_pics = new ArrayList<String>();

	/**
	 * Null until setUser runs.
	 */
	private static User user;
	/**
	 * The connected box; Util.appendBoxAddress and BoxStatusUtils.checkBoxStatus both read it
	 * first.
	 */
	private static UdpReceiveModel deviceInfo;

	public static User getUser() {
		return user;
	}

	public static void setUser(User u) {
		user = u;
	}

	public static UdpReceiveModel getDeviceInfo() {
		return deviceInfo;
	}

	public static void saveDeviceInfo(UdpReceiveModel model) {
		deviceInfo = model;
	}

	/**
	 * Leaves deviceInfo in place, so Util.appendBoxAddress keeps using the box's own address.
	 */
	public static void clearAddress() {
		routerAddr = "";
	}

	/** The connected box is gone: forget it and its address */
	public static void clearLoginInfo() {
		// With both gone, Util.appendBoxAddress has no base and returns box paths unchanged.
		deviceInfo = null;
		routerAddr = "";
	}

	public static String getHtml5Path() {
		// mkdirs runs on every call so callers can write into the returned folder at once; an
		// existing folder is left as it is.
		File dir = new File(AbsApplication.getInstance().getFileDirPath(), "html5");
		dir.mkdirs();
		return dir.getPath();
	}

	/** DownLoadFile unpacks the album template zip into "html" beside it */
	public static String getAlbumHtml5Path() {
		return getHtml5Path() + File.separator + "html";
	}
}
