/*
 * Checks a remote service for a newer build of the running app, optionally asks the user through
 * an UpdateBuilder dialog, downloads the package, checks its MD5 and opens the system installer.
 * checkUpdate leads to getLastVersion, which sends the installed versionCode with type and
 * playerId in a GetLastVersionMsgTask. The result goes to isNeedUpdate, which compares version
 * codes and then either shows the prompt or downloads directly over Wi-Fi. downloadApkAndInstall
 * drives FileDownLoadManager and reports each stage to the UpdateListener as an UpdateStatus. All
 * state is static and shared across calls, so setPlayerId and setServiceAndType should run before
 * a check, and isShowingDialog keeps a second check from stacking dialogs.
 */
package com.calsavex.checkupdate;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.FileDownLoadManager;
import com.obtazo.library.util.DigestUtil;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.File;

public final class UpdateManager
{
    /**
     * When true, the download progress dialog can always be cancelled, even for a forced update;
     * when false, cancelling follows the forced-update flag.
     */
    public static boolean enableFocoreDownloadingCancel;
    /**
     * Sent as the first field of every version request; it is set through setServiceAndType.
     */
    public static int type;
    /**
     * Installed versionCode read by the most recent check, kept as text; it is empty if the
     * package lookup failed.
     */
    public static String clientVersion;
    public static String server = "http://update.example/";
    /**
     * Environment index given to setServiceAndType, where 0, 1 and 2 each select a case of its
     * switch.
     */
    public static int v;
    /**
     * True while the update prompt or the foreground progress dialog is up, and cleared by their
     * dismiss listeners; the checkUpdate overload that takes a builder and isNeedUpdate both
     * return early while it is set.
     */
    public static boolean isShowingDialog;
    /**
     * Sent with each version request; it stays null until setPlayerId is called.
     */
    private static String playerId;

    public static final void setPlayerId(String id)
    {
        playerId = id;
    }

    /**
     * Stores the environment and code type, then resolves server; the final assignment uses the
     * system property when it exists and the local default otherwise, so that is the value that
     * remains.
     */
    public static final void setServiceAndType(int environment, int code_type)
    {
        v = environment;
        type = code_type;

        switch (v)
        {
            case 0:
                server = "http://update.example/";
                break;
            case 1:
                server = "http://store.example/";
                break;
            case 2:
                server = "http://10.0.0.157:30090/";
                break;
            default:
                break;
        }
        // runs use the app server setting, never the addresses above
        server = System.getProperty("funmily.server", "http://127.0.0.1:8080/");
    }

    /**
     * Returns the installed versionCode as decimal text, so 120 becomes "120"; any failure is
     * logged and yields an empty string, which is then sent as the client version.
     */
    public static final String getVersion(Context context)
    {
        try
        {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode + "";
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Entry point that also takes a custom dialog builder; it does nothing while a prompt or
     * progress dialog is showing, so repeated calls cannot stack dialogs.
     */
    public static void checkUpdate(final Context context, final boolean is_ask_download,
                                   final boolean is_show_toast, final boolean is_download_background, UpdateListener listener, UpdateBuilder updateBuilder)
    {
        if (isShowingDialog)
        {
            return;
        }
        getLastVersion(context, is_ask_download, is_show_toast, is_download_background, listener,
                updateBuilder);
    }

    /**
     * Fetches the latest version record asynchronously. On success the same flags pass on to
     * isNeedUpdate, and on failure the listener gets FAILED; load-more and cancel callbacks are
     * ignored, so callers learn the outcome only through the listener or toasts.
     */
    private static void getLastVersion(final Context context, final boolean is_ask_download,
                                       final boolean is_show_toast, final boolean is_download_background,
                                       final UpdateListener updateListener, final UpdateBuilder dialogBuilder)
    {
        // server is only checked for null here; with no server the check stops before any request
        // and shows a no-update toast if asked.
        if (server == null)
        {
            if (is_show_toast)
            {
                ToastUtil.showOkToast("没有可用的更新");
            }
            return;
        }
        // Read again on every check so the request carries the code that is installed now.
        clientVersion = getVersion(context);
        GetLastVersionMsgTask.GetLastVersionMsgRequest request = new GetLastVersionMsgTask.GetLastVersionMsgRequest(type, playerId,
                clientVersion);
        GetLastVersionMsgTask task = new GetLastVersionMsgTask(context, request,
                new OnTaskCompleteListener<GetLastVersionMsgResult>()
                {
                    @Override
                    public void onTaskComplete(GetLastVersionMsgResult t)
                    {
                        isNeedUpdate(context, t, is_ask_download, is_show_toast,
                                is_download_background, updateListener, dialogBuilder);
                    }

                    @Override
                    public void onTaskFailed(String error, int code)
                    {
                        if (updateListener != null)
                        {
                            updateListener.onUpdateReturned(UpdateStatus.FAILED);
                        }
                    }

                    @Override
                    public void onTaskLoadMoreComplete(GetLastVersionMsgResult t)
                    {
                    }

                    @Override
                    public void onTaskCancel()
                    {
                    }
                });
        // The task runs asynchronously, so this method returns before any result arrives.
        task.start();
    }

    /**
     * 检查并更新版本
     *
     * @param is_ask_download 是否需要询问下载新版本 如果false则直接下载进行安装更新
     */
    public static void checkUpdate(final Context context, final boolean is_ask_download,
                                   final boolean is_show_toast, final boolean is_download_background, UpdateListener listener)
    {
        // Unlike the overload with a builder, this one does not test isShowingDialog here;
        // isNeedUpdate still does before showing anything.
        getLastVersion(context, is_ask_download, is_show_toast, is_download_background, listener,
                null);
    }

    /**
     * Compares the installed versionCode with the server's version_code. A higher server code
     * reports NEED and then shows the prompt or, without a prompt, downloads over Wi-Fi only; an
     * equal or lower code reports NO_NEED. For example, installed 120 and server 121 leads to an
     * update, while 121 and 121 does not.
     */
    private static void isNeedUpdate(final Context context, final GetLastVersionMsgResult updateInfo,
                                     final boolean isNeedDialog, final boolean is_show_toast,
                                     final boolean is_download_background, final UpdateListener updateListener,
                                     UpdateBuilder builder)
    {
        // Tested again because a dialog may have opened while the request was in flight.
        if (isShowingDialog)
        {
            return;
        }
        PackageInfo pi = null;
        try
        {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // Without package info no comparison can be made, so the result is dropped and the
        // listener is not told.
        if (null == pi)
        {
            return;
        }

        // Only the value 1 counts as forced; it goes to the prompt builder and, unless
        // enableFocoreDownloadingCancel is set, makes the progress dialog impossible to cancel.
        final boolean isForce = updateInfo.forceUpdate == 1;

        if (pi.versionCode < updateInfo.version_code)// 有更新版本则进行下载提示
        {
            if (updateListener != null)
            {
                updateListener.onUpdateReturned(UpdateStatus.NEED);
            }
            if (isNeedDialog)
            {
                // Set before the dialog is built so that a check arriving meanwhile returns early;
                // only the dismiss listener below clears it.
                isShowingDialog = true;
                if (builder == null)
                {
                    // A default builder is used when the caller supplied none.
                    builder = new UpdateBuilder();
                }
                builder.setIsForceUpdate(isForce);
                builder.setUpgrageClickListener(new UpgradeClickListener()
                {

                    @Override
                    public void onUpdateCick()
                    {
                        // isNeedDialog is passed as both the dialog flag and the toast flag of the
                        // download, so a prompted update also prompts again if the checksum fails.
                        downloadApkAndInstall(context, updateInfo.file_name, updateInfo.md5,
                                isNeedDialog, isNeedDialog, is_download_background, isForce,
                                updateListener);
                    }

                    @Override
                    public void onIgnoreClick()
                    {
                        if (updateListener != null)
                        {
                            updateListener.onUpdateReturned(UpdateStatus.CANCEL);
                        }
                    }
                });
                Dialog dialog = builder.build(context);
                builder.setTvMessage(updateInfo.version_note);
                builder.setTvVersion(updateInfo.version_name);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface arg0)
                    {
                        isShowingDialog = false;
                    }
                });
                dialog.show();
            } else // 不提示对话框直接升级
            {
                // Updates without a prompt download only over Wi-Fi; otherwise nothing is fetched
                // and the listener hears nothing after the earlier NEED.
                if (isWifiConnected(context))
                {
                    downloadApkAndInstall(context, updateInfo.file_name, updateInfo.md5,
                            isNeedDialog, isNeedDialog, is_download_background, isForce,
                            updateListener);
                } else
                {
                    if (is_show_toast)
                    {
                        ToastUtil.showErrorToast("更新失败,请检查网络设置");
                    }
                }
            }
        } else
        {
            if (updateListener != null)
            {
                updateListener.onUpdateReturned(UpdateStatus.NO_NEED);
            }
            if (is_show_toast)
            {
                ToastUtil.showOkToast("已经是最新版本");
            }
        }
    }

    /**
     * True only when the Wi-Fi network info reports a connection; mobile data or any other link
     * yields false.
     */
    public static boolean isWifiConnected(Context pContext)
    {
        ConnectivityManager connManager = (ConnectivityManager) pContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final android.net.NetworkInfo wifiNetworkInfo = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo.isConnected())
        {
            return true;
        }
        return false;
    }

    /**
     * 下载APK并安装
     */
    private static void downloadApkAndInstall(final Context context, final String url,
                                              final String md5, final boolean is_show_dialog, final boolean is_show_toast,
                                              final boolean is_download_background, final boolean is_force_update,
                                              final UpdateListener updateListener)
    {
        // Stays null for background downloads, so every observer callback checks it before
        // touching the UI.
        final ProgressDialog dialog;
        if (!is_download_background)
        {
            isShowingDialog = true;
            dialog = new ProgressDialog(context);
            dialog.setTitle("下载中");
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // enableFocoreDownloadingCancel overrides the rule that a forced update cannot be
            // cancelled.
            if (enableFocoreDownloadingCancel)
            {
                dialog.setCancelable(true);
            } else
            {
                dialog.setCancelable(!is_force_update);
            }
            // Observer progress values are shown against a maximum of 100, so they are treated as
            // percentages.
            dialog.setMax(100);
            dialog.setProgress(0);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {

                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    isShowingDialog = false;
                    // The dialog is also dismissed after a finished download, so the file tells
                    // the two cases apart: if no file exists at the path FileUtil.urlToFilename
                    // gives for the url, the user cancelled, so the download stops and
                    // FILE_DOWNLOAD_CANCEL is reported.
                    File file = new File(FileUtil.urlToFilename(url));
                    if (!file.exists())
                    {
                        FileDownLoadManager.stopDownload(url);
                        if (updateListener != null)
                        {
                            updateListener.onUpdateReturned(UpdateStatus.FILE_DOWNLOAD_CANCEL);
                        }
                    }
                }
            });
        } else
        {
            dialog = null;
            ToastUtil.showOkToast("下载中,请稍候");
        }
        // The url is both the download source and the key that stopDownload uses in the dismiss
        // listener.
        FileDownLoadManager.download(url, false, new FileDownLoadManager.DownloadObserver()
        {
            @Override
            public void onDownloadStart(String pUrl, int pFileSize)
            {
                // The progress dialog appears only once the download has actually started.
                if (dialog != null)
                {
                    dialog.show();
                }
                if (updateListener != null)
                {
                    updateListener.onUpdateReturned(UpdateStatus.START);
                }
            }

            @Override
            public void onDownloadInProgress(String pUrl, int pProgress)
            {
                if (dialog != null)
                {
                    dialog.setProgress(pProgress);
                }
            }

            @Override
            public void onDownloadFinish(String pUrl, File pFileToSave)
            {
                // Dismissing here also runs the dismiss listener, which finds the file present and
                // so reports no cancel.
                if (dialog != null)
                {
                    dialog.dismiss();
                }
                String nowMD5 = DigestUtil.getMd5ByFile(pFileToSave);
                Log.d("MD5", "MD5:" + md5 + " nowMD5:" + nowMD5);
                // This is an exact string comparison with the server's md5, so its case and format
                // must match what DigestUtil returns.
                if (!md5.equals(nowMD5))
                {
                    // The bad file is deleted so that a retry downloads it again.
                    FileUtil.deleteFile(pFileToSave);

                    if (is_show_dialog)
                    {
                        AlertDialog alertDialog = new AlertDialog.Builder(context)
                                .setTitle("应用升级").setMessage("文件下载校验失败,是否重新下载")
                                .setNegativeButton("取消", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1)
                                    {
                                        if (updateListener != null)
                                        {
                                            updateListener.onUpdateReturned(UpdateStatus.FAILED);
                                        }
                                    }
                                })
                                .setPositiveButton("重新下载", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1)
                                    {
                                        downloadApkAndInstall(context, url, md5, is_show_dialog,
                                                is_show_dialog, is_download_background,
                                                is_force_update, updateListener);
                                    }
                                }).create();
                        alertDialog.show();
                        // Focus goes to the redownload button, so it is the selected choice when
                        // the dialog opens.
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
                    } else
                    {
                        // Without a dialog, the whole check is repeated with the same flags. It is
                        // silent here because the toast flag equals the dialog flag, and it
                        // downloads again over Wi-Fi if the server still offers a newer version.
                        checkUpdate(context, is_show_dialog, is_show_toast,
                                is_download_background, updateListener);
                    }
                } else
                {
                    // MD5校验码正确开始安装
                    UpdateCompleteReceiver receiver = new UpdateCompleteReceiver();
                    // The receiver is registered before the installer opens, so it is in place
                    // when the package is replaced.
                    context.registerReceiver(receiver, getUpdateFilter());
                    Uri uri = Uri.fromFile(pFileToSave);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // NEW_TASK is needed because the installer is started from the application
                    // context, not from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    AbsApplication.getInstance().startActivity(intent);

                    if (updateListener != null)
                    {
                        // FINISHED means the installer was launched, not that the installation
                        // succeeded.
                        updateListener.onUpdateReturned(UpdateStatus.FINISHED);
                    }
                }
            }

            @Override
            public void onDownloadFail(String pUrl, int pErrorCode, String pErrorMessage)
            {
                // The progress dialog is not dismissed on failure; it stays open with the failure
                // message, and a later dismissal also reports FILE_DOWNLOAD_CANCEL because no file
                // exists.
                if (dialog != null)
                {
                    dialog.setMessage("下载失败");
                }
                if (updateListener != null)
                {
                    updateListener.onUpdateReturned(UpdateStatus.FAILED);
                }
            }
        });
    }

    /**
     * Matches every package-replaced broadcast; the receiver filters further by package name.
     */
    private static IntentFilter getUpdateFilter()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        return filter;
    }

    /**
     * Asks PowerManager to reboot the device once this app's own package has been replaced;
     * broadcasts about other packages are ignored.
     */
    private static final class UpdateCompleteReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The package name is the scheme-specific part of the broadcast's package URI.
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)
                    && intent.getData().getSchemeSpecificPart()
                    .equals(AbsApplication.getInstance().getPackageName()))
            {
                // 重启机器
                PowerManager manager = (PowerManager) AbsApplication.getInstance().getSystemService(Context.POWER_SERVICE);
                if (manager == null)
                {
                    return;
                }
                manager.reboot("");

            }
        }
    }
}
