/*
 * Sets up the process at start: it handles uncaught exceptions, starts the NIM client and crash
 * reporting, and, in the main process only, loads the stored user, starts background tasks,
 * requests location and logs in to NIM. It also creates the personal media folders and hands out
 * their paths, and pairs model classes with database helpers. It covers re-login and process exit
 * as well, and it clears the cache and measures its size.
 */
package com.calsavex.funmily.application;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.calsavex.bdlocationlib.MyLocationManager;
import com.calsavex.checkupdate.UpdateManager;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.LoadingActivity;
import com.calsavex.funmily.activity.dbhelper.BoxDeviceDbHelper;
import com.calsavex.funmily.activity.dbhelper.LocalRecordDbHelper;
import com.calsavex.funmily.activity.dbhelper.SingerHistoryDbHelper;
import com.calsavex.funmily.activity.dbhelper.SongsCacheDbHelper;
import com.calsavex.funmily.activity.dbhelper.SplashInfoDbHelper;
import com.calsavex.funmily.activity.dbhelper.SplashPageDbHelper;
import com.calsavex.funmily.activity.dbhelper.UserDbHelper;
import com.calsavex.funmily.activity.dbhelper.VideoCopyDbHelper;
import com.calsavex.funmily.activity.login.LoginActivity;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.activity.util.UMengManager;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.SplashInfoModel;
import com.calsavex.funmily.model.SplashPageModel;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.model.song.SingerEntity;
import com.calsavex.funmily.model.song.SongImgCacheEntity;
import com.calsavex.funmily.model.song.SongsAudioEntity;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.calsavex.funmily.task.GetServerUrlTask;
import com.calsavex.funmily.task.my_album.UserAlbumConfigTask;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.abs.AbsActivity;
import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.manager.ViewDefaultSettingManager;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.ToastUtil;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public final class MApplication extends AbsApplication implements Thread.UncaughtExceptionHandler
{
	/**
	 * Filled from Util.getIMSI() in onCreate, and only in the main process.
	 */
	public static String IMSI = "";// 用户唯一标识

	public static final String DB_NAME = "com_calsavex_family.db";// 数据库名称

	/**
	 * These folder fields stay null until onInitFilePath runs. Before that the File getters return
	 * null and the path getters throw NullPointerException.
	 */
	private File PERSIONAL;// personal文件夹
	private File PIP;// 画中画
	private File VIDEO_CALL;// 视频通话
	private File SIGHT;
	private File SIGHT_COVER;
	private File COURSE_PIP;
	private File LOCAL_SONG;
	private File PHOTOS;
	private File BOX_ALBUM;
	private File EXERCISE;
	private File EXERCISE_COVER;

	public void onCreate()
	{
		super.onCreate();
		// Registered first, so an exception thrown by the SDK setup below reaches
		// uncaughtException.
		Thread.setDefaultUncaughtExceptionHandler(this);
		instance = this;
		// getLoginInfo yields null when no user with both IDs is stored. mettingCallLogin later
		// builds the same credentials for the explicit login.
		NIMClient.init(getApplicationContext(), getLoginInfo(), null);
		// The analytics agent's own crash capture is turned off, so uncaught exceptions go to this
		// class and the crash reporter.
		MobclickAgent.setCatchUncaughtExceptions(false);// 友盟为false
		CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
		// The work below shows UI, reads the database and starts network tasks. Secondary
		// processes skip it and get only the setup above.
		if (isOnMainProcess())
		{
			IMSI = Util.getIMSI();
			UpdateManager.setServiceAndType(Constants.appVersion, 101);// app升级请求
			MActivityCompat.init();
			initApplication();
			MyLocationManager.getInstance(this).requestLocation();
			mettingCallLogin();
		}
	}

	/**
	 * Builds NIM credentials from the stored user's msgUserId and msgToken. It returns null when
	 * there is no user or when either field is null or empty, and callers then skip login.
	 */
	private LoginInfo getLoginInfo()
	{
		User user = Constants.getUser();
		if (null != user)
		{
			String account = user.msgUserId;
			String token = user.msgToken;
			if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(token))
				return new LoginInfo(account, token);
			else
				return null;
		}
		return null;
	}

	/**
	 * The song folder falls back to the cache dir when no SD card is found, and every other folder
	 * sits under getFileDirPath() and is created if missing. Photo migration runs last because it
	 * moves files into PHOTOS, which must already be set.
	 */
	protected void onInitFilePath()
	{
		if (hasSdCard())
		{
			LOCAL_SONG = getLocalSong();
		} else
		{
			LOCAL_SONG = getCacheDir();
		}
		PHOTOS = getPhoto();
		PERSIONAL = new File(getFileDirPath(), "personal");
		if (!PERSIONAL.exists())
			PERSIONAL.mkdirs();
		PIP = new File(PERSIONAL, "PIP");
		if (!PIP.exists())
			PIP.mkdirs();
		SIGHT = new File(PERSIONAL, "SIGHT");
		if (!SIGHT.exists())
			SIGHT.mkdirs();
		SIGHT_COVER = new File(PERSIONAL, "SIGHT_COVER");
		if (!SIGHT_COVER.exists())
			SIGHT_COVER.mkdirs();
		VIDEO_CALL = new File(PERSIONAL, "VIDEO_CALL");
		if (!VIDEO_CALL.exists())
			VIDEO_CALL.mkdirs();
		BOX_ALBUM = new File(PERSIONAL, "BOX_ALBUM");
		if (!BOX_ALBUM.exists())
			BOX_ALBUM.mkdirs();
		COURSE_PIP = new File(PERSIONAL, "COURSE_PIP");
		if (!COURSE_PIP.exists())
			COURSE_PIP.mkdirs();
		EXERCISE = new File(PERSIONAL, "EXERCISE");
		if (!EXERCISE.exists())
			EXERCISE.mkdirs();
		EXERCISE_COVER = new File(PERSIONAL, "EXERCISE_COVER");
		if (!EXERCISE_COVER.exists())
			EXERCISE_COVER.mkdirs();
		reNamePhotos();
	}

	private File getLocalSong()
	{
		File local_song_file = new File(getFileDirPath(),
				"banzou");
		if (!local_song_file.exists())
			local_song_file.mkdirs();
		return local_song_file;
	}

	private File getPhoto()
	{
		File photos = new File(getFileDirPath(),
				"sync_photos");
		if (!photos.exists())
			photos.mkdirs();
		return photos;
	}

	public File getLOCAL_SONG()
	{
		return LOCAL_SONG;
	}

	public File getPersonal()
	{
		return PERSIONAL;
	}

	public File getPIP()
	{
		return PIP;
	}

	public File getVIDEO_CALL()
	{
		return VIDEO_CALL;
	}

	public File getCOURSE_PIP()
	{
		return COURSE_PIP;
	}

	public File getSIGHT_COVER()
	{
		return SIGHT_COVER;
	}

	public File getSIGHT()
	{
		return SIGHT;
	}

	public File getPhotos()
	{
		return PHOTOS;
	}

	public File getBOX_ALBUM()
	{
		return BOX_ALBUM;
	}

	/**
	 * Like the other path getters, this throws if onInitFilePath has not yet set the field.
	 */
	public String getPhotosPath()
	{
		return PHOTOS.getPath();
	}

	public String getPersonalPath()
	{
		return PERSIONAL.getPath();
	}

	public String getVideoCallPath()
	{
		return VIDEO_CALL.getPath();
	}

	public String getBoxAlbum()
	{
		return BOX_ALBUM.getPath();
	}

	public String getExercise()
	{
		return EXERCISE.getPath();
	}

	public String getExerciseCover()
	{
		return EXERCISE_COVER.getPath();
	}

	@Override
	public void initDB()
	{
		// The base setup runs first, then each model class is paired with the helper class that
		// stores it.
		super.initDB();
		AbsDbHelper.registerDB(User.class, UserDbHelper.class);
		AbsDbHelper.registerDB(SongsAudioEntity.class, LocalRecordDbHelper.class);
		AbsDbHelper.registerDB(UdpReceiveModel.class, BoxDeviceDbHelper.class);
		AbsDbHelper.registerDB(SingerEntity.class, SingerHistoryDbHelper.class);
		AbsDbHelper.registerDB(VideoCopysModel.class, VideoCopyDbHelper.class);
		AbsDbHelper.registerDB(SongImgCacheEntity.class, SongsCacheDbHelper.class);
		AbsDbHelper.registerDB(SplashInfoModel.class, SplashInfoDbHelper.class);
		AbsDbHelper.registerDB(SplashPageModel.class, SplashPageDbHelper.class);
	}

	@Override
	public String getDB_NAME()
	{
		return DB_NAME;
	}

	/**
	 * 主进程
	 */
	public static boolean isOnMainProcess()
	{
		// Android names a process after its package by default. Any other process declared with
		// its own name fails this test.
		return (PROCESS_NAME.equals(PACKAGENAME));
	}

	/**
	 * Free space is available blocks times block size, divided by the base class's MB constant and
	 * compared with 100. Below that, or with no card, a toast is shown and false is returned.
	 * Because it shows a Toast, it needs a thread with a Looper.
	 */
	public static boolean isSdcardEnough()
	{
		boolean bool = false;
		if (hasSdCard())
		{
			StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
			double sdFree = ((double) fs.getAvailableBlocks() * (double) fs.getBlockSize()) / (double) MB;
			if (sdFree < 100)
			{
				Toast.makeText(MApplication.getInstance(), "存储空间不足", Toast.LENGTH_LONG).show();
			} else
			{
				bool = true;
			}
		} else
		{
			Toast.makeText(MApplication.getInstance(), "未检测到存储卡", Toast.LENGTH_LONG).show();
		}
		return bool;
	}

	/**
	 * The last stored user is loaded into Constants before the tasks start. isSdcardEnough is
	 * called only for its warning toast, and its result is dropped.
	 */
	private void initApplication()
	{
		UMengManager.initShare();
		UserDbHelper helper = new UserDbHelper();
		User user = helper.searchOne();
		helper.close();
		if (user != null)
		{
			Constants.setUser(user);
		}
		new GetServerUrlTask(this, null, null).start();
		isSdcardEnough();
		/** SwipeMenuListView/ListView 加载更多样式 */
		ViewDefaultSettingManager.refresh_icon_res = R.drawable.icon_pulltorefresh;
		ViewDefaultSettingManager.loadmore_text_nomore = "没有更多了(>_<)";
		ViewDefaultSettingManager.loadmore_text_color = getResources().getColor(R.color.color_9b9b9b);
		ViewDefaultSettingManager.loadmore_text_size = 14;
		initTask();
	}

	/**
	 * 请求用户相册配置
	 */
	private void initTask()
	{
		UserAlbumConfigTask.UserAlbumConfigRequest request = new UserAlbumConfigTask.UserAlbumConfigRequest(DEVICEID);
		UserAlbumConfigTask task = new UserAlbumConfigTask(this, request, null);
		// needRestart is set before start().
		task.needRestart = true;
		task.start();
	}

	/**
	 * 网易云信登陆
	 */
	public void mettingCallLogin()
	{
		// Without stored credentials nothing is registered. With them, it logs in and observes
		// online status. The true flag registers the observer rather than removing it.
		LoginInfo info = getLoginInfo();
		if (null != info)
		{
			RequestCallback<LoginInfo> callback = new RequestCallback<LoginInfo>()
			{
				@Override
				public void onSuccess(LoginInfo param)
				{
				}

				@Override
				public void onFailed(int code)
				{
				}

				@Override
				public void onException(Throwable exception)
				{
				}
			};
			NIMClient.getService(AuthService.class).login(info).setCallback(callback);
			Observer<StatusCode> userStatusObserver = new Observer<StatusCode>()
			{
				public void onEvent(StatusCode code)
				{
					LogUtil.e("tag", "User status changed to: " + code);
					// Compares by numeric value. Either kick-out status shows a toast, clears the
					// stored login and opens LoginActivity in a new task.
					if (code.getValue() == StatusCode.KICKOUT.getValue() || code.getValue() == StatusCode.KICK_BY_OTHER_CLIENT.getValue())
					{
						ToastUtil.showErrorToast("您的账号已在其他设备登录");
						relogin();
					}
				}
			};
			NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(userStatusObserver, true);
		}
	}

	public static MApplication getInstance()
	{
		return (MApplication) instance;
	}

	public void uncaughtException(Thread thread, Throwable ex)
	{
		// The throwable is reported first. In the main process the thread then sleeps 2 seconds so
		// the toast can be seen, and the process ends in every case.
		ex.printStackTrace();
		CrashReport.postCatchedException(ex);
		if (isOnMainProcess())
		{
			ToastUtil.showErrorToast("系统出现异常，即将退出");
			try
			{
				Thread.sleep(2000);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		exitApp();
	}

	/**
	 * Finishes the tracked activities and then kills the process. System.exit is reached only if
	 * killProcess has not already ended it.
	 */
	public static void exitApp()
	{
		ActivityMgr.getInstance().finishActivities();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	private void reStart()
	{
		// Schedules LoadingActivity one second later through AlarmManager, so it can open after
		// the process dies. FLAG_CANCEL_CURRENT replaces any earlier pending restart.
		Intent intent = new Intent(getApplicationContext(), LoadingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent restartIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
	}

	public static String getDeviceId_2()
	{
		// Reads the telephony device ID through the application instance, so onCreate must have
		// run. It also needs the phone-state permission.
		return ((TelephonyManager) MApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	/**
	 * 重登操作
	 */
	public void relogin(AbsActivity at)
	{
		// A null activity makes this a no-op. Otherwise it logs out in the database, turns off the
		// library's start restriction, opens LoginActivity from that activity and clears the
		// in-memory user.
		if (at != null)
		{
			UserDbHelper uDbHelper = new UserDbHelper();
			uDbHelper.logout();
			at.setNeedRestrictStarting(false);
			at.setHasFinishAnimation(true);
			at.startActivity(new Intent(at, LoginActivity.class));
			Constants.setUser(null);
		}
	}

	/**
	 * Variant used by the NIM status observer, which has no activity. Starting an activity from
	 * the application context needs FLAG_ACTIVITY_NEW_TASK.
	 */
	public void relogin()
	{
		UserDbHelper uDbHelper = new UserDbHelper();
		uDbHelper.logout();
		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		Constants.setUser(null);
	}

	@Override
	public void startClearCacheFolder()
	{
		// Deletes on a background thread and only logs the count, so the caller gets no completion
		// signal.
		new Thread()
		{
			@Override
			public void run()
			{
				if (getCachePath() != null)
				{
					int count = clearCacheFolder(new File(getCachePath()));
					LogUtil.i("nero", "共删除：" + count);
				}
			}
		}.start();
	}

	/**
	 * 清除app缓存
	 * 
	 * @param dir
	 * @return 删除的文件数
	 */
	private int clearCacheFolder(File dir)
	{
		// Each subfolder is emptied before it is deleted, since File.delete fails on a non-empty
		// folder, and deleted folders count too. For example, a dir holding a.txt and sub/b.txt
		// returns 3. The dir passed in is kept.
		int deletedFiles = 0;
		if (null != dir && null != dir.listFiles())
		{
			for (File child : dir.listFiles())
			{
				if (null != child)
				{
					if (child.isDirectory())
					{
						deletedFiles += clearCacheFolder(child);
					}

					if (child.delete())
					{
						deletedFiles++;
					}
				}
			}
		}

		return deletedFiles;
	}

	/**
	 * 获取app缓存大小
	 * 
	 * @param dir
	 * @return 字节数
	 */
	public long getCacheFileSize(File dir)
	{
		// Sums sizes recursively and adds each subfolder's own length() as well as its contents.
		// For example, files of 100 and 200 bytes, one of them in a subfolder, give 300 plus that
		// subfolder's length().
		long filesize = 0;
		if (null != dir && null != dir.listFiles())
		{
			for (File child : dir.listFiles())
			{
				if (null != child)
				{
					if (child.isDirectory())
					{
						filesize += getCacheFileSize(child);
					}
					filesize += child.length();
				}
			}
		}
		return filesize;
	}

	/**
	 * 照片迁移
	 */
	private void reNamePhotos()
	{
		// Runs on a background thread. It moves each entry of the photos folder under
		// getFileDirPath() into sync_photos, keeping its name, and asks the media scanner to index
		// each new path.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				File file = new File(getFileDirPath(), "photos");
				if (file.exists() && file.isDirectory() && file.listFiles() != null)
				{
					for (File child : file.listFiles())
					{
						File newFile = new File(MApplication.getInstance().getPhotos(), child.getName());
						FileUtil.renameTo(child, newFile);
						// 通知媒体库扫描新文件
						Util.scanFile(MApplication.getInstance(), newFile.getAbsolutePath());
					}
				}
			}
		}).start();
	}
}
