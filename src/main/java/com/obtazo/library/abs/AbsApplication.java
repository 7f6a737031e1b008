/*
 * Serves as the app-wide Application base: onCreate stores the singleton, fills the public static
 * fields from the package manager and system services, registers database helpers, and then opens
 * the download database, but only in the process whose name equals the package name. Subclasses
 * steer startup through needMaa, onInitFilePath and initDB, all called inside onCreate, so later
 * components can read the static fields directly. The storage helpers prefer external storage when
 * it is mounted and fall back to internal directories, and cache clearing runs on a pool thread.
 */
package com.obtazo.library.abs;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obtazo.library.dbhelper.DownloadInfoDbHelper;
import com.obtazo.library.manager.ThreadPoolManager;
import com.obtazo.library.model.DownloadInfo;
import com.obtazo.library.util.ToastUtil;

import java.io.File;
import java.util.List;

public class AbsApplication extends MultiDexApplication {

    /**
     * Assigned at the start of onCreate; getInstance returns null before that.
     */
    protected static AbsApplication instance;
    /**
     * One mebibyte in bytes: 1024 * 1024 = 1,048,576.
     */
    protected static int MB = 1024 * 1024;
    /**
     * All but MAC_ADDRESS are filled in onCreate; MAC_ADDRESS is filled lazily by getMAC_ADDRESS.
     */
    public static String MAC_ADDRESS, PROCESS_NAME, DEVICEID, APPNAME, VERSION, PACKAGENAME;
    /**
     * Keeps the default of 1 if the package lookup in onCreate fails.
     */
    public static int VERSION_CODE = 1;
    public static AudioManager audio;
    private static boolean isMaaEnable;
    /**
     * onCreate reads this before anything else, so a subclass must set it in a field initializer
     * or constructor for startMaa to run.
     */
    protected boolean needMaa = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that code reached later in onCreate, such as getFileDir from an
        // onInitFilePath override, can call getInstance.
        instance = this;
        if (needMaa)
            startMaa();
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        PackageManager pm = getPackageManager();
        PackageInfo pi;
        // If the lookup fails, VERSION and PACKAGENAME stay null, so isOnMainProcess compares
        // against null, returns false, and initApplication is skipped.
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
            VERSION = pi.versionName;
            VERSION_CODE = pi.versionCode;
            PACKAGENAME = pi.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        APPNAME = pm.getApplicationLabel(getApplicationInfo()).toString();
        DEVICEID = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        // getCurProcessName falls back to "", so PROCESS_NAME is never null after this, which
        // isOnMainProcess relies on.
        PROCESS_NAME = getCurProcessName();
        // initDB must run before initApplication, which builds a DownloadInfoDbHelper.
        initDB();
        initFilePath();
        // Each process of the app runs onCreate, and only the process named after the package does
        // the database work.
        if (isOnMainProcess())
            initApplication();
    }

    private void initFilePath() {
        onInitFilePath();
    }

    protected void onInitFilePath() {
    }

    /**
     * Only raises the static flag that isMaaEnable reports.
     */
    protected void startMaa() {
        isMaaEnable = true;
    }

    public static boolean isMaaEnable() {
        return isMaaEnable;
    }

    /**
     * Queries WifiManager on the first call and caches the lowercased address; if the platform
     * returns null, nothing is cached and the next call queries again.
     */
    public static String getMAC_ADDRESS() {
        if (MAC_ADDRESS == null) {
            WifiManager wm = (WifiManager) AbsApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm.getConnectionInfo();
            String mMac = wifiInfo.getMacAddress();
            if (mMac != null)
                MAC_ADDRESS = mMac.toLowerCase();
        }
        return MAC_ADDRESS;
    }

    /**
     * An override that does not call super drops the DownloadInfo registration.
     */
    protected void initDB() {
        registerDB(DownloadInfo.class, DownloadInfoDbHelper.class);
    }

    /**
     * Pairs a model class with its helper class in the static registry kept by AbsDbHelper.
     */
    protected void registerDB(Class<? extends AbsDBModel> c, Class<? extends AbsDbHelper<?>> cls) {
        AbsDbHelper.registerDB(c, cls);
    }

    /**
     * Opens a writable database only to close it again, so whatever the helper does on first open
     * happens during startup.
     */
    private void initApplication() {
        DownloadInfoDbHelper dbHelper = new DownloadInfoDbHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.close();
    }

    /**
     * The default process is named after the package, while secondary processes carry a suffix
     * such as "pkg:remote". This throws if called before onCreate sets PROCESS_NAME.
     */
    public static boolean isOnMainProcess() {
        return PROCESS_NAME.equals(PACKAGENAME);
    }

    /**
     * Returns the name of the running process whose pid matches this one; it returns "" when the
     * list is null or has no match.
     */
    public String getCurProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processList = mActivityManager.getRunningAppProcesses();
        if (processList != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : processList) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        }
        return "";
    }

    public static AbsApplication getInstance() {
        return instance;
    }

    /**
     * The toast is shown even when nothing was deleted.
     */
    public void startClearCacheFolder() {
        ThreadPoolManager.cacheExecute(new Runnable() {

            @Override
            public void run() {
                // Uses the getCacheDir override below, which can resolve to the files directory,
                // whose contents would then be deleted as well.
                File mCacheDir = getCacheDir();
                if (mCacheDir != null) {
                    int deleteCount = clearCacheFolder(mCacheDir);
                    Log.i("nero", "共删除：" + deleteCount);
                }
                ToastUtil.showOkToast("清理缓存完成");
            }

        });
    }

    /**
     * Works depth first: a directory's children are removed before the directory itself, because
     * File.delete fails on a non-empty directory. The count includes both files and directories,
     * and dir itself is kept. Example: dir holding a/ with files x and y, plus file z: recursing
     * into a gives 2, deleting a gives 1 more, and z gives 1, for a total of 4.
     */
    private static int clearCacheFolder(File dir) {
        int deletedFiles = 0;

        if (dir != null) {
            File[] childrens = dir.listFiles();
            if (childrens != null) {
                for (File child : childrens) {
                    if (child != null) {
                        if (child.isDirectory()) {
                            deletedFiles += clearCacheFolder(child);
                        }
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            }
        }

        return deletedFiles;
    }


    public String getCachePath() {
        File cache = getCacheDir();
        if (cache != null)
            return cache.getPath();
        else
            return null;
    }

    public String getFileDirPath() {
        File file = getFileDir();
        if (file != null) {
            return file.getPath();
        }
        return null;
    }

    /**
     * When storage is mounted this is <external storage>/<PACKAGENAME>; otherwise it is the cache
     * directory. The result of mkdirs is ignored, so the directory is returned whether or not it
     * could be created.
     */
    public File getFileDir() {
        File dir;
        if (hasSdCard()) {
            dir = new File(Environment.getExternalStorageDirectory(), PACKAGENAME);
        } else {
            dir = AbsApplication.getInstance().getCacheDir();
        }
        if (dir == null)
            dir = AbsApplication.getInstance().getFilesDir();
        dir.mkdirs();
        return dir;
    }

    /**
     * Overrides the platform method, so every caller, including getCachePath and the cache
     * clearing, gets the external cache when it is mounted. The internal cache is used otherwise,
     * and the files directory when the chosen one is null.
     */
    @Override
    public File getCacheDir() {
        File cache;
        if (hasSdCard()) {
            cache = getExternalCacheDir();
        } else {
            cache = super.getCacheDir();
        }

        if (cache == null)
            cache = getFilesDir();

        return cache;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount is treated as no card.
     */
    public static boolean hasSdCard() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The database name is the package name, which is null if the lookup in onCreate failed.
     */
    public String getDB_NAME() {
        return PACKAGENAME;
    }

    /**
     * 通过app包名打开应用程序
     *
     * @param pkg 应用程序包名
     */
    public static void startApplicationWithPackageName(Context context, String pkg, Bundle bundle) {
        // getPackageInfo throws if pkg is not installed. The launcher query is then limited to
        // that package, and the first match is started by explicit component with the optional
        // extras.
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(pkg, 0);

            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(pi.packageName);

            List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(resolveIntent, 0);
            // An empty result makes next() throw NoSuchElementException; the catch below absorbs
            // it and nothing is launched.
            ResolveInfo ri = apps.iterator().next();
            if (ri != null) {
                String packageName = ri.activityInfo.packageName;
                String className = ri.activityInfo.name;

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }

                ComponentName cn = new ComponentName(packageName, className);

                intent.setComponent(cn);
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
                if (!(context instanceof Activity))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the manifest meta-data bundle of the application element. It is null when the lookup
     * fails or when none is declared.
     */
    public Bundle getMetaData() {
        try {
            ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            return appInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

}
