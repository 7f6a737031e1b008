/*
 * Wraps the native rts_network channel for one real-time session. The constructor loads the native
 * library and initialises a NetEngine. start then validates an RtsConfig and turns it into a
 * net_config that is passed to connect. The NetEngine reports back through the listener methods,
 * which log and forward to the RtsCallback. configure and onLogin share the retry state
 * (retryCount and the stored config), so a login result of 101 reconnects to the next proxy or
 * turn address. The expected order is constructor, start, sendData while ready, then stop and
 * release; start takes effect once per instance, and so does release.
 */
package com.netease.nimlib.rts.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.rts.internal.net.NetEngine;
import com.netease.nimlib.rts.internal.net.auth_result;
import com.netease.nimlib.rts.internal.net.net_config;
import com.netease.nimlib.rts.internal.net.user_info;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class RtsEngineImpl extends RtsEngineBase implements NetEngine.NetEventListener {
    /**
     * Index of the proxy or turn address used by the current attempt. onLogin increments it on
     * each 101 result and sets it back to 0 when it gives up on the proxies.
     */
    private int retryCount = 0;
    private NetEngine netEngine;
    private Context appContext;
    private RtsCallback callback;
    /**
     * started becomes true on the first start call and never goes back, and stopped becomes true
     * on release; isReady reports true only between the two.
     */
    private boolean started = false;
    private boolean stopped = false;
    private String logPath;
    /**
     * The last validated config, kept so that onLogin can reconnect with it. onLogin also clears
     * its proxyList, so the caller's RtsConfig object is changed in place.
     */
    private RtsConfig config;


    /**
     * Loads the native library first, then initialises the NetEngine. The library lookup tries
     * "rts_network", then "rts_network_" plus each supported ABI in order, then
     * "rts_network_armeabi". Throws UnsatisfiedLinkError if none load, and RuntimeException if
     * NetEngine.init returns false.
     */
    public RtsEngineImpl(Context appContext, RtsCallback callback, String logPath) {
        try {
            System.loadLibrary("rts_network");
        } catch (UnsatisfiedLinkError e) {
            String[] supportedAbi = null;
            // Build.SUPPORTED_ABIS exists only from API 21; older systems, or a null result, fall
            // back to the single Build.CPU_ABI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                supportedAbi = Build.SUPPORTED_ABIS;
            }
            if (supportedAbi == null) {
                supportedAbi = new String[] {Build.CPU_ABI};
            }
            boolean loaded = false;
            for (String abi : supportedAbi) {
                try {
                    System.loadLibrary("rts_network_" + abi);
                    loaded = true;
                } catch (UnsatisfiedLinkError ex) {
                    ex.printStackTrace();
                }
                // Stops at the first ABI-specific library that loads; a failure only prints its
                // stack trace and moves on to the next ABI.
                if (loaded == true) {
                    break;
                }
            }
            if (loaded == false) {
                String armABI = "armeabi";
                try {
                    System.loadLibrary("rts_network_" + armABI);
                } catch (UnsatisfiedLinkError ex) {
                    StringBuilder supportedABI = new StringBuilder(" Supported ABI[ ");
                    for (String abi : supportedAbi) {
                        supportedABI.append(abi).append(" ");
                    }
                    supportedABI.append("]");

                    StringBuilder availableLibrary = new StringBuilder(" Available library[ ");
                    for (String lib : findLibraries("rts_network")) {
                        availableLibrary.append(lib).append(" ");
                    }
                    availableLibrary.append("]");

                    // The message lists the ABIs tried and the file names starting with
                    // "rts_network" that findLibraries reports, so a missing or misnamed .so can
                    // be spotted from the log.
                    throw new UnsatisfiedLinkError("Can not load rts_network library. \n"
                            + supportedABI + availableLibrary + "\nPlease use librts_network_{@link #Build.SUPPORTED_ABIS}.so");
                }
            }
        }
        // Only the application context is kept, so the engine does not hold on to whichever
        // context was passed in.
        this.appContext = appContext.getApplicationContext();
        this.callback = callback;
        this.logPath = logPath;
        netEngine = new NetEngine(this);
        boolean success = netEngine.init();
        if (!success) {
            throw new RuntimeException("rts net init error");
        }
    }

    /**
     * Returns the names of files in the app's private "lib" directory that start with the given
     * prefix. Any exception is printed and yields the set collected so far, possibly empty.
     */
    private Set<String> findLibraries(String type) {
        Set<String> libraries = new HashSet<>();
        try {
            final File[] files;
            final String localLibPath = appContext.getDir("lib", Context.MODE_PRIVATE).getAbsolutePath();
            if (!TextUtils.isEmpty(localLibPath)) {
                final File file = new File(localLibPath);
                if (file.isDirectory() && (files = file.listFiles()) != null) {
                    for (File f : files) {
                        final String libPath = f.getName();
                        if (libPath.startsWith(type)) {
                            libraries.add(libPath);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return libraries;
    }

    /**
     * Validates the config and throws IllegalArgumentException on an empty id, an empty turn list,
     * channel 0 or a null encrypt token. It then builds a net_config for the given retry index and
     * returns whether connect accepted it; the login outcome arrives later in onLogin.
     */
    private boolean configure(RtsConfig rtsConfig, int retry) {
        if (TextUtils.isEmpty(rtsConfig.id)) {
            throw new IllegalArgumentException("RTSConfig invalid [id]");
        }
        // The turn list is required even when proxies are used, because both branches read
        // turnList.get(0) or turnList.get(retry).
        if (rtsConfig.turnList == null || rtsConfig.turnList.size() == 0) {
            throw new IllegalArgumentException("RTSConfig invalid [turn]");
        }
        if (rtsConfig.channel == 0) {
            throw new IllegalArgumentException("RtcConfig invalid [channel]");
        }
        if (rtsConfig.encryptToken == null) {
            throw new IllegalArgumentException("RtcConfig invalid [encrypt_token]");
        }

        // Stored before connecting, so that a later onLogin retry reuses exactly this config.
        this.config = rtsConfig;

        net_config config = new net_config();
        config.checkproxy = 0;
        config.client_type = 2;
        if (RtsConfig.isProxyEnabled(this.config)) {
            // The retry index picks the address and falls back to the first entry once it runs
            // past the end. With proxyList [a, b], retry 1 picks b and retry 2 picks a; the turn
            // address stays at the first entry.
            if (retry < this.config.proxyList.size()) {
                config.proxyip = this.config.proxyList.get(retry);
            } else {
                config.proxyip = this.config.proxyList.get(0);
            }
            config.checkproxy = 1;

            config.turnip = this.config.turnList.get(0);
        } else {
            config.proxyip = null;
            // Without a proxy, the retry index walks the turn list instead. With turnList [t0, t1,
            // t2], retry 2 picks t2 and retry 3 falls back to t0.
            if (retry < this.config.turnList.size()) {
                config.turnip = this.config.turnList.get(retry);
            } else {
                config.turnip = this.config.turnList.get(0);
            }
        }
        config.channel = "" + this.config.channel;
        config.id = this.config.id;
        // A missing proxy address is filled with the turn address, so proxyip is set in both
        // branches.
        if (TextUtils.isEmpty(config.proxyip)) {
            config.proxyip = config.turnip;
        }
        // A null or empty log path is passed as "" rather than null.
        config.log_path = TextUtils.isEmpty(logPath) ? "" : logPath;
        config.client_name = "rts_net";
        config.log_level = 6;
        config.encrypt_token = this.config.encryptToken;
        config.encrypt_type = this.config.encryptType;

        // 网络分类: 1 = 2G, 2 = 3G, 3 = 4G, 10 = WIFI, 其它为 0
        int netType = -1;
        ConnectivityManager cm = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    switch (networkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN: {
                            netType = 1;
                            break;
                        }

                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP: {
                            netType = 2;
                            break;
                        }
                        case TelephonyManager.NETWORK_TYPE_LTE: {
                            netType = 3;
                            break;
                        }
                        default: {
                            netType = 0;
                            break;
                        }
                    }
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    netType = 10;
                }
            }
        }
        // Translates the local classification into the net_type codes given to the engine; for
        // example, Wi-Fi (10) becomes 2 and the LTE class (3) becomes 12.
        switch (netType) {
            case 10:
                config.net_type = 2;
                break;
            case 1:
                config.net_type = 11;
                break;
            case 2:
                config.net_type = 1;
                break;
            case 3:
                config.net_type = 12;
                break;
            default:
                config.net_type = 0;
                break;
        }

        TelephonyManager telephonyManager = (TelephonyManager)
                appContext.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = null;
        if (telephonyManager != null) {
            operator = telephonyManager.getSimOperator();
        }
        // 0xFF (255) stays when the SIM operator is missing, does not start with "460", or has
        // non-digits after the first three characters.
        config.isp_type = 0xFF;
        if (!TextUtils.isEmpty(operator) && operator.startsWith("460")) {
            // The digits after the three-character prefix are parsed as a number, so operator
            // "46003" gives isp_type 3. An operator of exactly "460" leaves an empty tail;
            // isDigitsOnly returns true for that, and parseInt then throws NumberFormatException.
            String ispType = operator.substring(3);
            if (TextUtils.isDigitsOnly(ispType)) {
                config.isp_type = Integer.parseInt(ispType);
            }
        }
        config.os_type = 1;

        config.support_record = this.config.supportRecord ? 1 : 0;

        return netEngine.connect(config);
    }

    /**
     * 返回错误码
     *
     * @param err 错误码
     */
    @Override
    public void onError(int err) {
        NimLog.info("RTSEngineImpl", "onError ->" + err);
        // Error code 1002 is only logged and never forwarded to the callback; every other code is
        // passed on.
        if (callback != null && err != 1002) {
            callback.onError(err);
        }
    }

    /**
     * 用户离会时的回调
     * 底层收到用户离会信令时的会收到回调
     *
     * @param id  用户id
     * @param end 离会原因
     */
    @Override
    public void onUserLeave(long id, int end) {
        NimLog.info("RTSEngineImpl", "onUserLeave ->" + id + " type->" + end);
        if (callback != null) {
            callback.onUserLeave(id, end);
        }
    }


    /**
     * 通道连接建立回调
     *
     * @param result 返回结果
     */
    @Override
    public void onLogin(auth_result result) {
        // result must be non-null, since its fields are read for the log line before any check.
        NimLog.info("RTSEngineImpl", "onLogin" + "->" + result.code + ", path->" + result.filePath + ", name->" + result.fileName);
        boolean isOk = false;
        // 返回码 101 时换下一个地址重试，代理地址用完后去掉代理从头再试
        if (result.code == 101) {
            this.retryCount++;
            // Each 101 result advances to the next address while retryCount is below the retry
            // limit. For example, with a limit of 2 and proxies enabled, the first 101 reconnects
            // with index 1. The second 101 reaches the limit, so the proxies are dropped and the
            // connection restarts from index 0.
            if (this.retryCount < RtsConfig.getRetryLimit(this.config)) {
                isOk = configure(this.config, this.retryCount);
            }
            if (RtsConfig.isProxyEnabled(this.config)) {
                if (this.retryCount >= RtsConfig.getRetryLimit(this.config)) {
                    // Clearing proxyList changes the stored config in place, which affects every
                    // later call that checks whether the proxy is enabled for it.
                    this.config.proxyList = null;
                    this.retryCount = 0;
                    isOk = configure(this.config, this.retryCount);
                }
            }
        }
        // The callback hears about a login only when no reconnect was attempted or connect
        // rejected it. This covers successful logins, other codes, and a 101 whose retry could not
        // be started.
        if (!isOk) {
            if (callback != null) {
                callback.onLoginResult(result.code, result.fileName);
            }
        }
    }

    /**
     * 用户加入回调
     *
     * @param info 加入用户的具体信息{@link user_info}
     */
    @Override
    public void onUserJoin(user_info info) {
        NimLog.info("RTSEngineImpl", "onUserJoin ->" + info.clientid);
        if (callback != null) {
            callback.onUserJoin(info.clientid);
        }
    }

    /**
     * 引擎是否就绪
     *
     * @return boolean 已启动且未释放时返回底层通道的状态，否则为 false
     */
    @Override
    public boolean isReady() {
        // Returns false before start and after release without touching the NetEngine.
        if (!this.started || this.stopped) {
            return false;
        }
        return netEngine.isReady();
    }


    /**
     * 启动引擎
     *
     * @param config 引擎配置
     * @return bool 是否启动成功
     */
    @Override
    public boolean start(RtsConfig config) {
        if (started) {
            return false;
        }
        // started is set before configure runs. A start whose configure throws or returns false
        // still blocks any later start on this instance.
        started = true;
        return configure(config, 0);
    }


    /**
     * 发送数据通道
     *
     * @param data   发送数据的byte数组
     * @param length 数据长度
     * @param type   发送的具体类型
     * @return boolean 是否发送成功
     */
    @Override
    public boolean sendData(byte[] data, int length, long type) {
        // Passed straight to the NetEngine with no check of started or stopped.
        return netEngine.sendData(data, length, type);
    }


    /**
     * 停止引擎
     */
    @Override
    public void stop() {
        // Does nothing if start was never called; it does not set stopped, so isReady still asks
        // the NetEngine afterwards.
        if (started) {
            netEngine.stop();
        }
    }

    /**
     * 底层通知收到数据的回调
     *
     * @param data   接收数据的byte数组
     * @param length 数据长度
     * @param type   数据的具体类型
     */
    @Override
    public void onData(byte[] data, int length, long type) {
        if (callback != null) {
            callback.onData(data, length, type);
        }
    }

    /**
     * 释放通信通道资源
     */
    @Override
    public void release() {
        // The NetEngine is released at most once; later calls only set stopped again.
        if (!stopped) {
            netEngine.release();
        }

        stopped = true;
    }

    @Override
    public void onConnected() {
        NimLog.info("RTSEngineImpl", "onConnected");
        if (callback != null) {
            callback.onConnected();
        }
    }

    @Override
    public void onDisconnected() {
        NimLog.info("RTSEngineImpl", "onDisconnected");
        if (callback != null) {
            callback.onDisconnected();
        }
    }
}
