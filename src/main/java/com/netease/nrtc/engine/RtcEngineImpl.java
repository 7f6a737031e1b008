/*
 * Implements the real-time call engine that an app drives through IRtcEngine. It validates a
 * channel config, hands a built network config to NetworkEngine, and then reacts to network
 * callbacks by creating, starting and tearing down per-user voice and video channels. The status
 * counter moves 1 → 2 → 3 in joinChannel and 3 → 4 → 1 in leaveChannel, and most callbacks do
 * nothing unless it reads 3. Media setup waits for onCallEstablished, which stores the local user
 * and the negotiated codec indexes in fields that startVoiceSend, startVideoSend and onUserJoin
 * read later; users who join earlier are queued in pendingUsers. Public methods synchronize on the
 * engine, events for the app are mostly posted to a main-thread handler, and native voice calls
 * are bracketed by acquire(false) and release() on VoiceEngine.nativeEngine.
 */
package com.netease.nrtc.engine;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.netease.nrtc.base.DeviceInfo;
import com.netease.nrtc.base.NativeLibraryLoader;
import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.Ratio;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcStatistic;
import com.netease.nrtc.engine.rawapi.RtcVideoCanvasConfig;
import com.netease.nrtc.hardware.AppDebugUtils;
import com.netease.nrtc.hardware.DeviceCodecQuirks;
import com.netease.nrtc.hardware.DisplayHelper;
import com.netease.nrtc.hardware.LocalConfig;
import com.netease.nrtc.hardware.WindowOrientationListener;
import com.netease.nrtc.hardware.bitrate.BitrateConfig;
import com.netease.nrtc.hardware.bitrate.BitrateController;
import com.netease.nrtc.hardware.network.NetworkMonitor;
import com.netease.nrtc.hardware.network.NetworkMonitorListener;
import com.netease.nrtc.net.Netlib;
import com.netease.nrtc.net.NetworkEngine;
import com.netease.nrtc.net.auth_result;
import com.netease.nrtc.net.net_config;
import com.netease.nrtc.net.rtc_parameter;
import com.netease.nrtc.net.user_info;
import com.netease.nrtc.rec.RecordEngine;
import com.netease.nrtc.sdk.common.NRtcAudioFrame;
import com.netease.nrtc.sdk.common.NRtcVideoFrame;
import com.netease.nrtc.sdk.common.statistics.VoiceStatRX;
import com.netease.nrtc.video2.VideoChannelManager;
import com.netease.nrtc.video2.capture.camera.CameraIdUtils;
import com.netease.nrtc.video2.channel.VideoChannel;
import com.netease.nrtc.video2.codec.HwCodec;
import com.netease.nrtc.video2.engine.AspectRatio;
import com.netease.nrtc.video2.engine.Resolution;
import com.netease.nrtc.video2.engine.ResolutionTable;
import com.netease.nrtc.video2.engine.VideoConfig;
import com.netease.nrtc.video2.engine.VideoEncoderConfig;
import com.netease.nrtc.video2.engine.VideoEngine;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.VoiceListener;
import com.netease.nrtc.voice.audio.AudioEffectUtils;
import com.netease.nrtc.voice.audio.VoiceChannelConfig;
import com.netease.nrtc.voice.codec.AudioCodec;
import com.netease.nrtc.voice.codec.G711Codec;
import com.netease.nrtc.voice.codec.IlbcCodec;
import com.netease.nrtc.voice.codec.IsacCodec;
import com.netease.nrtc.voice.codec.OpusCodec;
import com.netease.nrtc.voice.codec.VoiceCodecSelector;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each implemented interface is a callback channel that a subsystem created in the constructor
 * reports back through: bitrate changes, connectivity, peer sync commands, video device events,
 * network session events, low storage while recording, video pipeline events and voice pipeline
 * events.
 */
public final class RtcEngineImpl extends IRtcEngine
        implements
        BitrateController.BitrateListener,
        NetworkMonitorListener,
        SyncManager.SyncCallback,
        DeviceEventListener,
        NetworkEngine.NetCallback,
        RecordEngine.LowStorageListener,
        VideoConfig,
        VoiceListener {
    /**
     * Holds the application context rather than the one passed in, so the engine never keeps the
     * caller's component alive for its whole lifetime.
     */
    private Context context;
    /**
     * Lifecycle state. 1 is idle: joinChannel is accepted only here, and getStatistic returns data
     * only here. 2 lasts while joinChannel runs, 3 means joined and running (the "status not
     * running" checks test for it), and 4 lasts while leaveChannel tears down.
     */
    private AtomicInteger status = new AtomicInteger(1);
    /**
     * Sends state-sync commands to peers and reports the peers' commands back as
     * onMuteStatusChange, onCameraStatusChange and similar callbacks. It is started after a
     * successful join, stopped on leave and dispose, and nulled by dispose.
     */
    private SyncManager syncManager = null;
    /**
     * Local call recorder. It reports low storage through onLowStorage, which stops recording with
     * error code 1.
     */
    private RecordEngine localRecorder;
    /**
     * Sensor-driven rotation source. joinChannel registers its sensor listener and leaveChannel
     * unregisters it.
     */
    private WindowOrientationListener orientationListener;
    /**
     * Set by joinChannel only after every validation passes, so it stays null until the first
     * valid join; setRole checks for that, while most other methods dereference it directly and so
     * need a prior join.
     */
    private RtcConfig rtcConfig;
    /**
     * Display rotation that joinChannel applies to video before the orientation sensor reports
     * anything.
     */
    private int deviceRotation;
    /**
     * Fixed rotation that is converted to degrees and added to every sensed rotation before the
     * sum is handed to the video engine.
     */
    private int rotationOffset;
    /**
     * Copied into net_config.support_audio_record at join time only; changing it afterwards has no
     * effect until the next join.
     */
    private boolean serverAudioRecord;
    private boolean serverVideoRecord;
    /**
     * Copied into audioDeviceManager.proximityEnabled during joinChannel; mode switches and
     * onCallEstablished overwrite that copy afterwards.
     */
    private boolean audioCallProximity;
    /**
     * Forced to false by joinChannel in multi mode, whatever the parameter said.
     */
    private boolean videoCropBeforeSend;
    private boolean videoRotateBeforeRender;
    private boolean defaultFrontCamera;
    /**
     * Quality level chosen through parameters; onBitrateChanged overwrites it with
     * BitrateController's value, and joinChannel feeds it to mapEncoderLevel.
     */
    private int videoQuality;
    private String recordPath;
    private RtcStatistic statistic;
    /**
     * Gates media handling. Incoming packets are dropped, peer sync is skipped and user joins are
     * queued in pendingUsers until onCallEstablished sets it; leaveChannel clears it.
     */
    private boolean callEstablished;
    /**
     * Bound to the main looper, so events posted through it reach eventHandler on the UI thread.
     */
    private Handler handler;
    /**
     * App callback sink, nulled by dispose; every posted runnable re-checks it for null because it
     * may run after dispose.
     */
    private IRtcEventHandler eventHandler;
    /**
     * Participants keyed by uid, including the local user that onCallEstablished adds.
     * onReceiveNotify reads it without taking the engine lock, which is why it is a concurrent
     * map. A uid of -1 passed to the per-user helpers means "every entry here", the local one
     * included.
     */
    private Map users;
    /**
     * True from a successful netEngine.join until onConnectedServer consumes it with
     * compareAndSet; that lets a single connection report through.
     */
    private AtomicBoolean joining;
    /**
     * Set by refreshReconnecting to the result of netEngine.reconnect and consumed by
     * onConnectedServer, which uses it to tell a reconnect from a first join.
     */
    private AtomicBoolean reconnecting;
    /**
     * Multi-party channel flag. It changes codec selection, crop, role support, peer network
     * levels and key frame requests throughout the class.
     */
    private boolean multiMode;
    /**
     * In multi mode, role 1 is the audience (see isAudienceRole) and does not send audio or video;
     * the default is 1.
     */
    private int role;
    /**
     * Partial wake lock acquired by updateLocks(true) at construction and dropped by
     * updateLocks(false) in dispose.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * When false, onVideoFpsReported drops the reports instead of forwarding them.
     */
    private boolean videoFpsReported;
    /**
     * Upper bound for the encode resolution index. It starts at 11 and onCallEstablished replaces
     * it with the decode resolution the peer reported.
     */
    private int maxResolution;
    /**
     * Audio codec type announced to the network at join; VoiceCodecSelector picks it from
     * multiMode.
     */
    private int audioParameter;
    private int videoParameter;
    /**
     * Index into ResolutionTable used for local capture. It is derived in joinChannel and lowered
     * to maxResolution in onCallEstablished.
     */
    private int encodeResolution;
    /**
     * Resolution level announced in net_config: the larger of the device's max decode level and
     * encodeResolution.
     */
    private int videoResolution;
    private String logPath;
    private boolean liveMode;
    private String liveUrl;
    /**
     * Requested capture frame rate; applyFrameRate caps it at 15 in live mode once more than one
     * user is present.
     */
    private int frameRate;
    private AudioDeviceManager audioDeviceManager;
    private WifiManager.WifiLock wifiLock;
    /**
     * Passed to the network as participant_mode when joining.
     */
    private int pipMode;
    /**
     * Passed to the network as os_type and pushed to the native voice engine when it is set
     * through parameters.
     */
    private int osCategory;
    private NetworkEngine netEngine;
    private VoiceEngine voiceEngine;
    private VideoEngine videoEngine;
    /**
     * Last orientation in degrees sent to the video engine. It starts at -1 so that the first
     * sensor reading always differs from it and is applied.
     */
    private int orientation;
    /**
     * Mixing volume kept in the range 0 to 1; startAudioMixing also rounds it to one decimal
     * place.
     */
    private float mixingVolume;
    private boolean localVideoMuted;
    private boolean localAudioMuted;
    /**
     * Can only be lowered after it is requested: onConnectedServer clears it when the server
     * disallows it, and onCallEstablished clears it for protocol versions below 24.
     */
    private boolean audioHighQuality;
    private boolean dtxEnabled;
    /**
     * Peer aspect ratio looked up in AspectRatio.table during onCallEstablished and used as the
     * crop ratio for sending. Null means no cropping.
     */
    private Ratio videoCropSize;
    /**
     * Audio and video codec indexes negotiated in onCallEstablished; startVoiceSend and
     * startVideoSend/startVideoReceive select codecs from them.
     */
    private int audioCodecIndex;
    private int videoCodecIndex;
    /**
     * Users who joined before the call was established, keyed by uid. onCallEstablished replays
     * them through onUserJoin and then clears the map.
     */
    private Map pendingUsers;
    /**
     * Elapsed-realtime time of the last remote key frame request, used by requestRemoteKeyFrame to
     * throttle repeats.
     */
    private long lastKeyFrameRequestTime;
    /**
     * Last quality value from onNetChange. A larger value lengthens the key frame request
     * interval.
     */
    private int networkQuality;
    /**
     * Buffers reused across onReportSpeaker calls and only reallocated when a report has more
     * entries than they can hold.
     */
    private int[] speakerVolumes;
    private long[] speakerIds;
    /**
     * True while a live start request is waiting for onStartLiveResult. While it is set, further
     * startLive calls, stopLive calls and live URL changes are refused.
     */
    private boolean liveStarting;
    /**
     * Guards liveStarting, which the synchronized API methods and the unsynchronized live result
     * callbacks both touch.
     */
    private final Object liveLock;

    /**
     * Must run before any object that uses native code is created, which is why the constructor
     * calls it ahead of NetworkEngine and VoiceEngine.
     */
    private static void loadNativeLibraries() {
        NativeLibraryLoader.loadLibrary("nrtc_network");
        NativeLibraryLoader.loadLibrary("nrtc_engine");
    }

    /**
     * Builds every subsystem eagerly and wires each one back to this engine as its callback.
     * Throws on null arguments, on API levels below 16, when the network engine fails to
     * initialise, or when the native voice engine cannot be acquired.
     */
    public RtcEngineImpl(Context context, IRtcEventHandler eventHandler, String logPath) {
        this.joining = new AtomicBoolean(false);
        this.reconnecting = new AtomicBoolean(false);
        this.orientation = -1;
        this.liveStarting = false;
        this.liveLock = new Object();
        this.audioHighQuality = false;
        this.pendingUsers = new HashMap();
        this.lastKeyFrameRequestTime = 0L;
        this.networkQuality = 0;
        Preconditions.checkNotNull(context, "create rtc engine error [context is null]");
        Preconditions.checkNotNull(eventHandler, "create rtc engine error [callback is null]");
        Preconditions.checkNotNull(logPath, "create rtc engine error [log dir is null]");
        if (!DeviceInfo.isSdkAtLeast(16)) {
            throw new IllegalStateException(String.valueOf("Rtc require sdk level 16!"));
        }
        this.context = context.getApplicationContext();
        loadNativeLibraries();
        // Marks the engine's time origin in EngineClock at construction.
        EngineClock.startTimeMs = SystemClock.elapsedRealtime();
        this.handler = new Handler(Looper.getMainLooper());
        this.eventHandler = eventHandler;
        this.logPath = logPath;
        Trace.init();
        // Verbose tracing is used only when the host app is debuggable and also has verbose
        // logging enabled; every other combination traces at info level.
        Trace.setTraceFilter(
                (AppDebugUtils.isDebuggable(this.context) && AppDebugUtils.isVerboseLogEnabled(this.context)
                        ? Trace.TraceLevel.kTraceVerbose : Trace.TraceLevel.kTraceInfo).level);

        // An empty logPath is allowed (only null is rejected above) and simply means no trace file
        // is written.
        if (!TextUtils.isEmpty(this.logPath)) {
            File file = new File(this.logPath);
            if (!file.exists()) {
                file.mkdirs();
            }

            Trace.setTraceFile(new File(this.logPath, "nrtc_engine.log").getAbsolutePath(), false);
        }

        // Missing permissions are only logged; construction continues regardless.
        checkPermissions();

        Trace.info("RtcEngineImpl_J", "SDK:ver:" + versionName() + "." + versionCode() + ",rev:"
                + buildRevision() + ",branch:" + buildBranch() + ",date:" + buildDate()
                + ",server:" + serverEnv() + ",host:" + buildHost() + ",type:" + buildType());
        logDeviceInfo();
        this.serverAudioRecord = false;
        this.serverVideoRecord = false;
        this.audioCallProximity = true;
        this.videoCropBeforeSend = true;
        this.videoRotateBeforeRender = true;
        this.defaultFrontCamera = true;
        this.videoQuality = 0;
        this.role = 1;
        this.multiMode = false;
        this.videoFpsReported = false;
        this.deviceRotation = 0;
        this.rotationOffset = 0;
        this.liveMode = false;
        this.liveUrl = null;
        this.frameRate = 15;
        this.pipMode = 0;
        this.osCategory = 1;
        this.mixingVolume = 0.5F;
        this.audioHighQuality = false;
        this.localVideoMuted = false;
        this.localAudioMuted = false;
        this.dtxEnabled = true;
        this.videoCropSize = null;
        this.maxResolution = 11;
        this.callEstablished = false;
        this.users = new ConcurrentHashMap();
        // These flags are static and shared across engines, so each new engine resets them to "not
        // forced" before the parameters can set them again.
        VideoEncoderConfig.forceHwDecoder = new AtomicBoolean(false);
        VideoEncoderConfig.forceHwEncoder = new AtomicBoolean(false);
        // Probes the device's hardware codecs once here, so that later
        // isHwEncoderSupported/isHwDecoderSupported queries have results to return.
        HwCodec.checkEncoders();
        HwCodec.checkDecoders();
        this.netEngine = new NetworkEngine(this);
        this.voiceEngine = new VoiceEngine(this.context, this, this);
        this.videoEngine = new VideoEngine(this.context, this, this);
        if (!Preconditions.checkResult(this.netEngine.init(), "RtcEngineImpl_J", "net#init")) {
            throw new RuntimeException("net engine init error");
        }

        // acquire(true) is the long-lived hold on the native voice engine. Every later
        // acquire(false)/release() pair runs inside it, and dispose gives it back with a bare
        // release().
        boolean isVoeReady = this.voiceEngine.nativeEngine.acquire(true);
        if (!Preconditions.checkResult(isVoeReady, "RtcEngineImpl_J", "voe#create")) {
            throw new RuntimeException("voe create error");
        }

        if (this.videoEngine != null) {
            Preconditions.checkResult(true, "RtcEngineImpl_J", "vie#create");
        }

        this.syncManager = new SyncManager(this);
        this.localRecorder = new RecordEngine(this, this.videoEngine, this.voiceEngine);

        // NetworkMonitor is a process-wide singleton created lazily by the first engine. Each
        // engine registers itself as a listener, and dispose removes it again.
        if (NetworkMonitor.instance == null) {
            NetworkMonitor.instance = new NetworkMonitor(context);
        }

        NetworkMonitor.addListener(this);
        // Wifi and wake locks are taken for the engine's whole life, not per call, and are only
        // released in dispose.
        this.updateLocks(true);
        // Maps the device manager's current route to an integer: speaker 0, wired headset 1,
        // bluetooth 3, and anything else (such as the earpiece) 2. The value goes both to the
        // native voice engine and to the app.
        AudioDeviceManager.AudioRouteListener listener = new AudioDeviceManager.AudioRouteListener() {
            @Override
            public final void onAudioRouteChanged() {
                int route;
                switch (RtcEngineImpl.this.audioDeviceManager.currentRoute) {
                    case SPEAKER_PHONE:
                        route = 0;
                        break;
                    case WIRED_HEADSET:
                        route = 1;
                        break;
                    case BLUETOOTH_HEADSET:
                        route = 3;
                        break;
                    default:
                        route = 2;
                        break;
                }

                // voiceEngine is nulled by dispose, so a route change arriving afterwards skips
                // the native call but still reaches the app if the handler is set.
                if (RtcEngineImpl.this.voiceEngine != null) {
                    VoiceEngine voice = RtcEngineImpl.this.voiceEngine;
                    if (voice.nativeEngine.acquire(false)) {
                        VoiceEngineNative nativeEngine = voice.nativeEngine;
                        nativeEngine.notifyAudioRouter(nativeEngine.nativeHandle, route);
                    }
                    voice.nativeEngine.release();
                }

                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onAudioOutputDeviceChanged(route);
                }

            }
        };

        this.audioDeviceManager = new AudioDeviceManager(this.context, listener);
        this.orientationListener = new WindowOrientationListener(context, this.handler) {
            @Override
            public final void onRotationChanged(int rotation) {
                int degrees = 0;
                switch (rotation) {
                    case 1:
                        degrees = 270;
                        break;
                    case 2:
                        degrees = 180;
                        break;
                    case 3:
                        degrees = 90;
                        break;
                    default:
                        break;
                }

                // Example: step 1 gives 270; if rotationOffset converts to 180, (270 + 180) % 360
                // = 90.
                int orientation = (degrees + DisplayHelper.rotationToDegrees(RtcEngineImpl.this.rotationOffset)) % 360;
                if (orientation != RtcEngineImpl.this.orientation) {
                    RtcEngineImpl.this.orientation = orientation;
                    Trace.info("RtcEngineImpl_J", "orientationChanged -> " + RtcEngineImpl.this.orientation);
                    if (RtcEngineImpl.this.videoEngine != null) {
                        RtcEngineImpl.this.videoEngine.setRotation(RtcEngineImpl.this.orientation);
                    }
                }

            }
        };

        // Loaded last; buildNetConfig checks the loaded flag before it lets the file's TURN server
        // replace the configured ones.
        LocalConfig config = LocalConfig.getInstance();
        boolean localConfigLoaded = config.loadFile(LocalConfig.getConfigFile(this.context));
        config.loaded = localConfigLoaded;
    }

    /**
     * Logs each missing, non-empty permission name as an error, or a single OK line; it never
     * throws and changes no state.
     */
    private void checkPermissions() {
        List missingPermissions = PermissionUtils.getMissingPermissions(this.context);

        if (!missingPermissions.isEmpty()) {
            Iterator iterator = missingPermissions.iterator();

            while (iterator.hasNext()) {
                String permission = (String) iterator.next();
                if (!TextUtils.isEmpty(permission)) {
                    Trace.error("RtcEngineImpl_J", "permission miss : " + permission);
                }
            }
        } else {
            Trace.info("RtcEngineImpl_J", "permission is OK");
        }

    }

    /**
     * flag true acquires both locks and false releases them, and the whole method is a no-op
     * without wake-lock permission. Both locks are non-reference-counted, so a single release
     * undoes any number of acquires.
     */
    private void updateLocks(boolean flag) {
        if (PermissionUtils.hasWakeLockPermission(this.context)) {
            Trace.info("RtcEngineImpl_J", (flag ? "acquire" : "release") + " high performance wifi lock");
            if (flag) {
                WifiManager ex = (WifiManager) this.context.getSystemService("wifi");
                // Uses the high-performance wifi mode on API 12 and above and the plain full mode
                // below that.
                this.wifiLock = ex.createWifiLock(
                        DeviceInfo.isSdkAtLeast(12) ? WifiManager.WIFI_MODE_FULL_HIGH_PERF
                        : WifiManager.WIFI_MODE_FULL, "nrtc.voip.wifilock");
                this.wifiLock.setReferenceCounted(false);
                // The wifi lock is taken only when the supplicant is obtaining an IP address or
                // already connected; otherwise it is created but left unheld.
                if (!this.wifiLock.isHeld()) {
                    WifiInfo wifiInfo = ex.getConnectionInfo();
                    if (wifiInfo != null) {
                        NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                        if (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR
                                || detailedState == NetworkInfo.DetailedState.CONNECTED) {
                            this.wifiLock.acquire();
                        }
                    }
                }
            } else if (this.wifiLock != null && this.wifiLock.isHeld()) {
                this.wifiLock.release();
                this.wifiLock = null;
            }

            Trace.info("RtcEngineImpl_J", (flag ? "acquire" : "release") + " partial wake lock");
            if (flag) {
                PowerManager ex1 = (PowerManager) this.context.getSystemService("power");
                if (this.wakeLock == null) {
                    // Wake lock level 1 is PowerManager.PARTIAL_WAKE_LOCK, which keeps the CPU
                    // running while the screen may turn off.
                    this.wakeLock = ex1.newWakeLock(1, "nrtc.voip.wakelock");
                    this.wakeLock.setReferenceCounted(false);
                }

                if (!this.wakeLock.isHeld()) {
                    this.wakeLock.acquire();
                }
            } else if (this.wakeLock != null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
                this.wakeLock = null;
            }
        }

    }

    /**
     * Writes one trace line about the host app and one about the device; any failure, such as the
     * package lookup failing, is reduced to a single "Unknown" line.
     */
    private void logDeviceInfo() {
        try {
            PackageManager pkgmgr = this.context.getPackageManager();
            String name = this.context.getPackageName();
            PackageInfo packageInfo = pkgmgr.getPackageInfo(name, 0);
            String packageName = packageInfo.packageName;
            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            int targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
            String abis[];
            // SUPPORTED_ABIS exists only from API 21; older devices report their single CPU_ABI
            // instead.
            if (DeviceInfo.isSdkAtLeast(21)) {
                abis = Build.SUPPORTED_ABIS;
            } else {
                abis = new String[] { Build.CPU_ABI };
            }
            StringBuilder sb = new StringBuilder();
            sb.append("SUPPORTED_ABIS:[ ");
            if (abis != null) {
                for (int i = 0, length = abis.length; i < length; ++i) {
                    sb.append(abis[i]).append(" ");
                }
            }
            sb.append("]");
            String abi = sb.toString();
            boolean debuggable = AppDebugUtils.isDebuggable(this.context);
            Preconditions.ensureNotNull(this.context);
            Trace.info("RtcEngineImpl_J", "Host App->{[" + packageName + "]#version:" + versionName + "#build:" + versionCode
                    + "#targetSdkVer:" + targetSdkVersion + "#debuggable:" + debuggable
                    + "#largeheap:" + ((this.context.getApplicationInfo().flags & 0x100000) != 0) + "}");
            Trace.info("RtcEngineImpl_J", "Host Device->{MANUFACTURER:" + Build.MANUFACTURER +
                    "#MODEL:" + Build.MODEL + "#VERSION.SDK_INT:" +
                    Build.VERSION.SDK_INT + "#" + abi + "}");
        } catch (Exception e) {
            Trace.info("RtcEngineImpl_J", "Host -> {Unknown}");
        }

    }

    /**
     * Audience means multi mode with role 1; a 1:1 call is never an audience, whatever the role
     * field holds.
     */
    private boolean isAudienceRole() {
        return this.multiMode && this.role == 1;
    }

    /**
     * Builds a fresh RtcParameters holding the current value of each requested key, or of a fixed
     * default key set when parameters is null. Keys are read through getParameterValue, so the
     * result reflects live engine state where a stream is running.
     */
    @Override
    public final synchronized RtcParameters getParameters(RtcParameters parameters) {
        RtcParameters retParams = new RtcParameters();

        ArrayList keys = new ArrayList();
        // The default set is read-only output; it leaves out keys such as key_video_max_bitrate
        // and key_video_preview_display, which must be asked for by name.
        if (parameters == null) {
            keys.add("key_video_encoder_mode");
            keys.add("key_video_decoder_mode");
            keys.add("key_video_supported_hw_decoder");
            keys.add("key_video_supported_hw_encoder");
            keys.add("key_video_mute_local_stream");
            keys.add("key_video_quality");
            keys.add("key_video_crop_before_send");
            keys.add("key_video_rotate_before_rending");
            keys.add("key_video_default_front_camera");
            keys.add("key_video_fps_reported");
            keys.add("key_audio_call_proximity");
            keys.add("key_audio_mute_local_stream");
            keys.add("key_audio_effect_acoustic_echo_canceler");
            keys.add("key_audio_effect_noise_suppressor");
            keys.add("key_session_multi_mode_user_role");
            keys.add("key_session_multi_mode");
            keys.add("key_server_audio_record");
            keys.add("key_server_video_record");
            keys.add("key_device_default_rotation");
            keys.add("key_device_rotation_fixed_offset");
            keys.add("key_session_live_mode");
            keys.add("key_session_live_url");
            keys.add("key_video_frame_rate");
            keys.add("key_monster_mode");
            keys.add("key_monster_supported");
            keys.add("key_video_system_preview");
            keys.add("key_video_frame_filter");
            keys.add("key_audio_frame_filter");
            keys.add("key_audio_report_speaker");
            keys.add("key_session_live_pip_mode");
            keys.add("key_os_category");
            keys.add("key_audio_mixing_stream_volume");
            keys.add("key_audio_high_quality");
            keys.add("key_audio_dtx_enable");
        } else {
            keys.addAll(parameters.keys());
        }
        Iterator iterator = keys.iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // Keys whose value comes back null (unsupported ones) are omitted from the result
            // rather than stored as null.
            if (this.getParameterValue(key) != null) {
                retParams.setObject(key, this.getParameterValue(key));
            }
        }
        return retParams;
    }

    /**
     * Applies each key in the batch in iteration order. Most keys only store a field read at the
     * next join, while some (codec modes, crop, rotate, live URL, voice settings) also act at once
     * when the engine is running. Throws when parameters is null.
     */
    @Override
    public final synchronized void setParameters(RtcParameters parameters) {
        Preconditions.checkArgument(parameters != null, "RtcParameters is null");
        Set paramsType = parameters.keys();
        if (paramsType.size() == 0) {
            return;
        }

        // Snapshots keys and values into arrays so the runtime check below can reject the whole
        // batch before any key takes effect.
        String[] keys = new String[paramsType.size()];
        Object[] values = new Object[paramsType.size()];
        Iterator paramsEnum = paramsType.iterator();
        for (int i = 0; paramsEnum.hasNext(); i++) {
            keys[i] = (String) paramsEnum.next();
            values[i] = parameters.getObject(keys[i]);
        }
        // While running (status 3), a single key not allowed at runtime aborts the entire batch
        // with an exception, so nothing from it is applied.
        if (this.status.get() == 3) {
            String[] arr = keys;
            for (int i = 0, length = arr.length; i < length; ++i) {
                if (!RtcParameters.supportRuntime((String) arr[i])) {
                    throw new IllegalArgumentException("Rtc Engine is running, param unsupported runtime");
                }
            }
        }

        for (int keyIndex = 0; keyIndex < keys.length; ++keyIndex) {
            String key = keys[keyIndex];
            Object value = values[keyIndex];
            Trace.info("RtcEngineImpl_J", "set parameter: [" + key.toUpperCase() + ", " + value + "]");

            int index = -1;
            // A null value is logged and skipped; it never clears a setting.
            if (value == null) {
                Trace.info("RtcEngineImpl_J", "ignore parameter: [" + key.toUpperCase() + "]");
            } else {
                switch (key) {
                    // Maps the mode string to 0 (auto), 1 (software) or 2 (hardware). An
                    // unrecognised string leaves index at -1, which changes neither flag.
                    case "key_video_encoder_mode":
                        switch ((String) value) {
                            case "media_codec_auto":
                                index = 0;
                                break;
                            case "media_codec_software":
                                index = 1;
                                break;
                            case "media_codec_hardware":
                                index = 2;
                                break;
                            default:
                                break;
                        }

                        // Auto enables hardware without forcing it, software disables it, and
                        // hardware both enables and forces it; forced is what getParameterValue
                        // reports as "media_codec_hardware" before the engine is running.
                        switch (index) {
                            case 0:
                                VideoEncoderConfig.forceHwEncoder.set(false);
                                VideoEncoderConfig.setHwEncoderEnabled(true);
                                break;
                            case 1:
                                VideoEncoderConfig.forceHwEncoder.set(false);
                                VideoEncoderConfig.setHwEncoderEnabled(false);
                                break;
                            case 2:
                                VideoEncoderConfig.forceHwEncoder.set(true);
                                VideoEncoderConfig.setHwEncoderEnabled(true);
                                break;
                            default:
                                break;
                        }
                        // While running, the encoder is restarted so the new mode takes effect on
                        // the current stream.
                        if (this.status.get() == 3) {
                            this.videoEngine.restartCodec(true);
                        }
                        break;
                    case "key_video_decoder_mode":
                        switch ((String) value) {
                            case "media_codec_auto":
                                index = 0;
                                break;
                            case "media_codec_software":
                                index = 1;
                                break;
                            case "media_codec_hardware":
                                index = 2;
                                break;
                            default:
                                break;
                        }

                        switch (index) {
                            case 0:
                                VideoEncoderConfig.forceHwDecoder.set(false);
                                VideoEncoderConfig.setHwDecoderEnabled(true);
                                break;
                            case 1:
                                VideoEncoderConfig.forceHwDecoder.set(false);
                                VideoEncoderConfig.setHwDecoderEnabled(false);
                                break;
                            case 2:
                                VideoEncoderConfig.forceHwDecoder.set(true);
                                VideoEncoderConfig.setHwDecoderEnabled(true);
                                break;
                            default:
                                break;
                        }
                        if (this.status.get() == 3) {
                            // Restarts decoding, rather than encoding, with the new mode while
                            // running.
                            this.videoEngine.restartCodec(false);
                        }
                        break;
                    case "key_server_audio_record":
                        this.serverAudioRecord = (Boolean) value;
                        break;
                    case "key_server_video_record":
                        this.serverVideoRecord = (Boolean) value;
                        break;
                    case "key_audio_call_proximity":
                        this.audioCallProximity = (Boolean) value;
                        break;
                    case "key_video_quality":
                        this.videoQuality = (Integer) value;
                        // While capturing, the new quality changes the capture size immediately.
                        // Example: if the mapped level is 13 and maxResolution is 11,
                        // ResolutionTable entry 11 is used.
                        if (this.videoEngine.localStream.isCapturing()) {
                            index = VideoEncoderConfig.mapEncoderLevel(this.videoQuality,
                                    VideoEncoderConfig.getDeviceEncoderLevel(this.context, this.multiMode));
                            Resolution res =
                                    ResolutionTable.getResolution(Math.min(this.maxResolution, index));
                            this.videoEngine.localStream.setResolution(res.width, res.height);
                        }
                        break;
                    case "key_video_crop_before_send":
                        this.videoCropBeforeSend = (Boolean) value;
                        // Pushed to the video engine only while running; otherwise joinChannel
                        // applies the stored value.
                        if (this.status.get() == 3) {
                            this.videoEngine.setCropBeforeSend(this.videoCropBeforeSend);
                        }
                        break;
                    case "key_video_rotate_before_rending":
                        this.videoRotateBeforeRender = (Boolean) value;
                        if (this.status.get() == 3) {
                            this.videoEngine.setRotateBeforeRender(this.videoRotateBeforeRender);
                        }

                        break;
                    case "key_video_default_front_camera":
                        this.defaultFrontCamera = (Boolean) value;
                        break;
                    case "key_audio_mute_local_stream":
                        this.localAudioMuted = (Boolean) value;
                        break;
                    case "key_video_mute_local_stream":
                        this.localVideoMuted = (Boolean) value;
                        break;
                    case "key_session_multi_mode_user_role":
                        // Only stores the role; unlike setRole it does not start or stop sending.
                        this.role = (Integer) value;
                        break;
                    case "key_session_multi_mode":
                        this.multiMode = (Boolean) value;
                        break;
                    case "key_video_fps_reported":
                        this.videoFpsReported = (Boolean) value;
                        break;
                    case "key_video_max_bitrate":
                        BitrateController.getInstance().setMaxVideoBitrate(((Integer) value).intValue());
                        break;
                    case "key_audio_effect_acoustic_echo_canceler":
                        // Same three-way mapping as the codec modes: disable, platform effect
                        // first, or SDK effect first. An unknown string leaves AEC untouched.
                        switch ((String) value) {
                            case "audio_effect_mode_disable":
                                index = 0;
                                break;
                            case "audio_effect_mode_platform_builtin_priority":
                                index = 1;
                                break;
                            case "audio_effect_mode_sdk_builtin_priority":
                                index = 2;
                                break;
                            default:
                                break;
                        }

                        switch (index) {
                            case 0:
                                AudioEffectUtils.setAecEnabled(false);
                                break;
                            case 1:
                                AudioEffectUtils.setAecEnabled(true);
                                AudioEffectUtils.setSdkAecPriority(false);
                                break;
                            case 2:
                                AudioEffectUtils.setAecEnabled(true);
                                AudioEffectUtils.setSdkAecPriority(true);
                                break;
                            default:
                                break;
                        }
                        break;
                    case "key_audio_effect_noise_suppressor":
                        switch ((String) value) {
                            case "audio_effect_mode_disable":
                                index = 0;
                                break;
                            case "audio_effect_mode_platform_builtin_priority":
                                index = 1;
                                break;
                            case "audio_effect_mode_sdk_builtin_priority":
                                index = 2;
                                break;
                            default:
                                break;
                        }

                        switch (index) {
                            case 0:
                                AudioEffectUtils.setNsEnabled(false);
                                break;
                            case 1:
                                AudioEffectUtils.setNsEnabled(true);
                                AudioEffectUtils.setSdkNsPriority(false);
                                break;
                            case 2:
                                AudioEffectUtils.setNsEnabled(true);
                                AudioEffectUtils.setSdkNsPriority(true);
                                break;
                            default:
                                break;
                        }
                        break;
                    case "key_device_default_rotation":
                        this.deviceRotation = (Integer) value;
                        break;
                    case "key_device_rotation_fixed_offset":
                        this.rotationOffset = (Integer) value;
                        break;
                    case "key_session_live_mode":
                        this.liveMode = (Boolean) value;
                        break;
                    // While a live start is pending the new URL is ignored, and continue moves
                    // straight on to the next key of the batch.
                    case "key_session_live_url": {
                        String liveUrl = (String) value;
                        synchronized (this.liveLock) {
                            if (this.liveStarting) {
                                Trace.info("RtcEngineImpl_J", "ignore update live url");
                                continue;
                            }
                        }

                        this.liveUrl = liveUrl;
                        if (this.status.get() == 3) {
                            NetworkEngine netEngine = this.netEngine;
                            String url = this.liveUrl;
                            // While running, the URL is pushed to the network only if the network
                            // engine's state is 1; otherwise only the field is updated and
                            // buildNetConfig uses it at the next join.
                            if (netEngine.state.get() == 1) {
                                Netlib.setLiveUrl(url);
                            }
                        }
                        break;
                    }
                    case "key_video_frame_rate":
                        this.frameRate = (Integer) value;
                        break;
                    case "key_monster_mode":
                        // Switches DeviceCodecQuirks on or off.
                        DeviceCodecQuirks.setActive(((Boolean) value).booleanValue());
                        break;
                    // Set-only key: getParameterValue has no case for it, so reading it back logs
                    // "unsupported" and yields null.
                    case "key_video_preview_display": {
                        SurfaceView ex = (SurfaceView) value;
                        this.videoEngine.localStream.setPreviewDisplay(ex);
                        break;
                    }
                    case "key_video_frame_filter": {
                        boolean state = (Boolean) value;
                        this.videoEngine.localStream.setFrameFilter(state);
                        break;
                    }
                    case "key_audio_frame_filter": {
                        VoiceEngine voice = this.voiceEngine;
                        boolean state1 = (Boolean) value;
                        Trace.info("VoiceEngine_J", "frame filter -> " + state1);
                        voice.frameFilter.set(state1);
                        break;
                    }
                    case "key_audio_report_speaker": {
                        VoiceEngine voice = this.voiceEngine;
                        boolean ena = (Boolean) value;
                        if (voice.nativeEngine.acquire(false)) {
                            VoiceEngineNative nativeEngine = voice.nativeEngine;
                            nativeEngine.setReportSpeaker(nativeEngine.nativeHandle, ena);
                        }
                        voice.nativeEngine.release();
                        break;
                    }
                    case "key_session_live_pip_mode":
                        this.pipMode = (Integer) value;
                        break;
                    case "key_os_category": {
                        this.osCategory = (Integer) value;
                        VoiceEngine voice = this.voiceEngine;
                        int category = this.osCategory;
                        // The category is stored even when the native engine cannot be acquired,
                        // so getParameterValue reports it and buildNetConfig sends it at the next
                        // join.
                        if (voice.nativeEngine.acquire(false)) {
                            VoiceEngineNative nativeEngine = voice.nativeEngine;
                            nativeEngine.setOsCategory(nativeEngine.nativeHandle, category);
                        }
                        voice.nativeEngine.release();
                        break;
                    }
                    case "key_audio_mixing_stream_volume": {
                        this.mixingVolume = (Float) value;
                        // Clamps to the range 0 to 1 and keeps the clamped value in the field; the
                        // native engine then receives it rounded to one decimal place.
                        if (this.mixingVolume < 0.0F) {
                            this.mixingVolume = 0.0F;
                        }

                        if (this.mixingVolume > 1.0F) {
                            this.mixingVolume = 1.0F;
                        }

                        VoiceEngine voice = this.voiceEngine;
                        // Example: 0.46 → round(4.6) = 5 → 0.5; a setting of 1.7 is first clamped
                        // to 1.0.
                        float volume = Math.round(this.mixingVolume * 10.0F) / 10.0F;
                        if (voice.nativeEngine.acquire(false)) {
                            VoiceEngineNative nativeEngine = voice.nativeEngine;
                            nativeEngine.setMixingStreamVolume(nativeEngine.nativeHandle, volume);
                        }
                        voice.nativeEngine.release();
                        break;
                    }
                    case "key_audio_high_quality":
                        this.audioHighQuality = (Boolean) value;
                        break;
                    case "key_audio_dtx_enable": {
                        // Stored for startVoiceSend, which sets codec.dtx from it, and also
                        // applied to the live native engine right away.
                        this.dtxEnabled = (Boolean) value;
                        VoiceEngine voice = this.voiceEngine;
                        boolean dtx = this.dtxEnabled;
                        if (voice.nativeEngine.acquire(false)) {
                            VoiceEngineNative nativeEngine = voice.nativeEngine;
                            nativeEngine.setDtx(nativeEngine.nativeHandle, dtx);
                        }
                        voice.nativeEngine.release();
                        break;
                    }
                    default:
                        // An unknown key is logged and skipped; the remaining keys of the batch
                        // are still applied.
                        Trace.error("RtcEngineImpl_J", "set parameter [" + key.toUpperCase() + "] unsupported!");
                        break;
                }
            }
        }

    }

    /**
     * Returns the current value for a parameter key, or null (after logging) for a key it does not
     * know; getParameters drops the nulls.
     */
    private Object getParameterValue(String key) {
        switch (key) {
            case "key_video_encoder_mode":
                // While running, this reports the encoder actually in use; otherwise it reports
                // the configured preference.
                if (this.status.get() == 3) {
                    return this.videoEngine.localStream.isHardwareEncoder() ? "media_codec_hardware" : "media_codec_software";
                } else {
                    // Order of checks: no hardware support → software; forced → hardware; hardware
                    // recommended → auto; otherwise software.
                    return HwCodec.isHwEncoderSupported() ? (VideoEncoderConfig.forceHwEncoder.get() ? "media_codec_hardware" : (
                            HwCodec.isHwEncoderRecommended() ? "media_codec_auto" : "media_codec_software"))
                            : "media_codec_software";
                }
            case "key_video_decoder_mode":
                // In a running 1:1 call the decoder actually in use is read from the first user in
                // the map who is not the local user; if no such user exists, uid 0 is queried.
                if (this.status.get() == 3 && !this.multiMode) {
                    VideoEngine video = this.videoEngine;
                    long otherUserId = 0L;
                    Iterator iterator = this.users.keySet().iterator();

                    while (iterator.hasNext()) {
                        Long longValue = (Long) iterator.next();
                        if (longValue != this.rtcConfig.userId) {
                            otherUserId = longValue;
                            break;
                        }
                    }

                    return video.sessions.isHardwareDecoder(otherUserId) ? "media_codec_hardware" : "media_codec_software";
                } else {
                    return HwCodec.isHwDecoderSupported() ? (VideoEncoderConfig.forceHwDecoder.get() ? "media_codec_hardware" : (
                            HwCodec.isHwDecoderRecommended() ? "media_codec_auto" : "media_codec_software"))
                            : "media_codec_software";
                }
            case "key_video_supported_hw_encoder":
                return HwCodec.isHwEncoderSupported();
            case "key_video_supported_hw_decoder":
                return HwCodec.isHwDecoderSupported();
            case "key_audio_effect_acoustic_echo_canceler":
                return AudioEffectUtils.isAecEnabled() ? (
                        !AudioEffectUtils.isSdkAecPriority() ? "audio_effect_mode_platform_builtin_priority"
                                : "audio_effect_mode_sdk_builtin_priority")
                        : "audio_effect_mode_disable";
            case "key_audio_effect_noise_suppressor":
                return AudioEffectUtils.isNsEnabled() ? (
                        !AudioEffectUtils.isSdkNsPriority() ? "audio_effect_mode_platform_builtin_priority"
                                : "audio_effect_mode_sdk_builtin_priority")
                        : "audio_effect_mode_disable";
            case "key_server_audio_record":
                return this.serverAudioRecord;
            case "key_server_video_record":
                return this.serverVideoRecord;
            case "key_audio_call_proximity":
                return this.audioCallProximity;
            case "key_video_quality":
                // While capturing, the stream's own quality is returned, which may differ from the
                // stored field.
                return this.videoEngine.localStream.isCapturing()
                        ? this.videoEngine.localStream.getVideoQuality() : this.videoQuality;
            case "key_video_crop_before_send":
                return this.videoCropBeforeSend;
            case "key_video_rotate_before_rending":
                return this.videoRotateBeforeRender;
            case "key_video_default_front_camera":
                return this.defaultFrontCamera;
            case "key_audio_mute_local_stream":
                return this.localAudioMuted;
            case "key_video_mute_local_stream":
                return this.localVideoMuted;
            case "key_session_multi_mode_user_role":
                return this.role;
            case "key_session_multi_mode":
                return this.multiMode;
            case "key_video_fps_reported":
                return this.videoFpsReported;
            case "key_device_default_rotation":
                return this.deviceRotation;
            case "key_device_rotation_fixed_offset":
                return this.rotationOffset;
            case "key_video_max_bitrate":
                return BitrateController.getInstance().getVideoBitrate().max;
            case "key_session_live_mode":
                // Reports multiMode && liveMode, so a live mode set to true reads back false while
                // multiMode is off.
                return this.isLiveMode();
            case "key_session_live_url":
                return this.liveUrl;
            case "key_video_frame_rate":
                return this.frameRate;
            case "key_monster_mode":
                return DeviceCodecQuirks.isActive();
            case "key_monster_supported":
                return DeviceCodecQuirks.isDeviceSupported();
            case "key_video_system_preview":
                return DeviceCodecQuirks.hasFlag(128L);
            case "key_video_frame_filter":
                return this.videoEngine.localStream.isFrameFilterEnabled();
            case "key_audio_frame_filter":
                return this.voiceEngine.frameFilter.get();
            case "key_audio_report_speaker": {
                VoiceEngine voice = this.voiceEngine;
                boolean enabled = false;
                // Queries the native engine directly; if it cannot be acquired, false is returned.
                if (voice.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voice.nativeEngine;
                    enabled = nativeEngine.isReportSpeakerEnabled(nativeEngine.nativeHandle);
                }
                voice.nativeEngine.release();
                return enabled;
            }
            case "key_session_live_pip_mode":
                return this.pipMode;
            case "key_os_category":
                return this.osCategory;
            case "key_audio_mixing_stream_volume":
                return this.mixingVolume;
            case "key_audio_high_quality":
                return this.audioHighQuality;
            case "key_audio_dtx_enable":
                return this.dtxEnabled;
            default:
                Trace.error("RtcEngineImpl_J", "get parameter [" + key.toUpperCase() + "] unsupported!");
                return null;
        }
    }

    /**
     * Tears down voice, video, sync, audio routing, recording, monitoring and locks, then nulls
     * the subsystems so the engine cannot be used again. It throws only at the very end, after
     * everything is released, when the channel was never left.
     */
    @Override
    public final synchronized void dispose() {
        Trace.info("RtcEngineImpl_J", "dispose");
        // Checked before teardown because the exception is deferred until all resources are freed.
        boolean needLeave = !this.netEngine.hasLeft();
        VoiceEngine voice = this.voiceEngine;
        Trace.info("VoiceEngine_J", "dispose start");
        if (voice.sender != null) {
            voice.sender.stop();
        }
        // Gives back the long-lived acquire(true) hold taken in the constructor.
        voice.nativeEngine.release();
        Trace.info("VoiceEngine_J", "dispose done");
        VideoEngine video = this.videoEngine;
        Trace.info("VideoEngine2_J", "vie2 dispose start");
        video.localStream.dispose();
        VideoChannelManager sessions = video.sessions;
        try {
            // The write lock stops onReceiveVideo, which reads channels under the read lock, from
            // reaching a channel while it is being disposed.
            sessions.lock.writeLock().lock();
            for (VideoChannel channel : (Collection<VideoChannel>) sessions.channels.values()) {
                if (channel != null) {
                    channel.dispose();
                }
            }
            sessions.channels.clear();
            sessions.pool.release();
        } finally {
            sessions.lock.writeLock().unlock();
        }
        video.localStream = null;
        video.sessions = null;
        video.renderContext.release();
        video.renderContext = null;
        Trace.info("VideoEngine2_J", "vie2 dispose done");
        this.syncManager.stop();
        this.audioDeviceManager.release();
        this.localRecorder.stop();
        NetworkMonitor.removeListener(this);
        BitrateController.getInstance().release();
        this.updateLocks(false);
        this.voiceEngine = null;
        this.videoEngine = null;
        this.syncManager = null;
        this.audioDeviceManager = null;
        this.localRecorder = null;
        this.orientationListener = null;
        this.eventHandler = null;
        Trace.info("RtcEngineImpl_J", "dispose done");
        // Trace is released last so every earlier dispose step still gets logged.
        Trace.release();
        if (needLeave) {
            throw new IllegalStateException("need leave channel before dispose");
        }
    }

    /**
     * Validates config, configures bitrate and video settings, builds the network config and asks
     * the network engine to join. Returns false if the engine is not idle or voice init fails,
     * throws on an invalid config, and otherwise returns the join result with status at 3 on
     * success or back at 1 on failure.
     */
    @Override
    public final synchronized boolean joinChannel(RtcConfig config) {
        Trace.info("RtcEngineImpl_J", "joinChannel");
        Preconditions.checkNotNull(config, "join channel error [config is null]");
        // The 1 → 2 compare-and-set makes a second join, or a join during a call, return false
        // instead of throwing.
        if (!this.status.compareAndSet(1, 2)) {
            Trace.error("RtcEngineImpl_J", "joinChannel error (status not stop)");
            return false;
        }

        VoiceEngine voice = this.voiceEngine;
        // A fresh voice channel config is made per join; startVoiceSend later reads its sampleRate
        // and frameSize.
        voice.channelConfig = new VoiceChannelConfig(voice.context);
        boolean voeReady;
        if (voice.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voice.nativeEngine;
            VoiceChannelConfig channelConfig = voice.channelConfig;
            // The native init returns 0 on success; any other value, or failing to acquire the
            // engine, counts as not ready.
            voeReady = nativeEngine.initAudioParameters(nativeEngine.nativeHandle, channelConfig.sampleRate,
                    channelConfig.channels, channelConfig.useAec, channelConfig.useNs, channelConfig.sdkAec,
                    channelConfig.sdkNs, channelConfig.useAgc, channelConfig.audioSource) == 0;
        } else {
            voeReady = false;
        }
        voice.nativeEngine.release();
        // The engine goes back to status 1 on this early return and on the config checks below,
        // so a later joinChannel can pass its compareAndSet(1, 2).
        if (!voeReady) {
            Trace.error("RtcEngineImpl_J", "joinChannel error (voe init error)");
            this.status.set(1);
            return false;
        }
        // Accepted values: rtcMode 1 or 2 (the values switchToAudioMode and switchToVideoMode
        // set), a positive userId, at least one TURN group, a non-zero channel, userType in {0, 1,
        // 2, 3, 101, 201}, a non-null encryptToken, and encrypt_type in {0, 1, 2}.
        if (config.rtcMode != 2 && config.rtcMode != 1) {
            this.status.set(1);
            throw new IllegalArgumentException("RtcConfig invalid [rtcMode]");
        } else if (config.userId <= 0L) {
            this.status.set(1);
            throw new IllegalArgumentException("RtcConfig invalid [id]");
        } else if (config.turn == null || config.turn.size() == 0) {
            this.status.set(1);
            throw new IllegalArgumentException("RtcConfig invalid [turn]");
        } else if (config.channel == 0L) {
            this.status.set(1);
            throw new IllegalArgumentException("RtcConfig invalid [channel]");
        } else if (config.userType != 201
                   && config.userType != 101
                   && config.userType != 1
                   && config.userType != 0
                   && config.userType != 2
                   && config.userType != 3) {
            this.status.set(1);
            throw new IllegalArgumentException("RtcConfig invalid [userType]");
        } else if (config.encryptToken == null) {
            this.status.set(1);
            throw new IllegalArgumentException("RtcConfig invalid [encryptToken]");
        } else if (config.encrypt_type != 1 && config.encrypt_type != 2
                   && config.encrypt_type != 0) {
            this.status.set(1);
            throw new IllegalArgumentException("RtcConfig invalid [encrypt_type]");
        } else {
            Trace.info("Config_J",
                    "type:" + config.rtcMode + ", userId:" + config.userId
                            + ", userType:" + (int) config.userType + ", remote_user_type:" + (int) config.peerUserType);
            Trace.info("Config_J", "channel:" + config.channel);
            // The token is masked in the log; only the encryption type is written.
            Trace.info("Config_J", "encrypt_type:" + config.encrypt_type + ", token:*********************");

            // Logs the optional network, audio and video settings, printing [null] for each
            // sub-setting that was not supplied.
            StringBuilder optional = new StringBuilder();
            optional.append("net optional = {");
            if (config.netOptionalParam == null) {
                optional.append("null");
            } else {
                optional.append("rtt_2g:");
                if (config.netOptionalParam.rtt2G == null) {
                    optional.append("[null]");
                } else {
                    optional.append("[min:").append(config.netOptionalParam.rtt2G.min).append(", max:").append(config.netOptionalParam.rtt2G.max).append("]");
                }

                optional.append(", rtt_3g:");
                if (config.netOptionalParam.rtt3G == null) {
                    optional.append("[null]");
                } else {
                    optional.append("[min:").append(config.netOptionalParam.rtt3G.min).append(", max:").append(config.netOptionalParam.rtt3G.max).append("]");
                }

                optional.append(", rtt_4g:");
                if (config.netOptionalParam.rtt4G == null) {
                    optional.append("[null]");
                } else {
                    optional.append("[min:").append(config.netOptionalParam.rtt4G.min).append(", max:").append(config.netOptionalParam.rtt4G.max).append("]");
                }

                optional.append(", rtt_wifi:");
                if (config.netOptionalParam.rttWifi == null) {
                    optional.append("[null]");
                } else {
                    optional.append("[min:").append(config.netOptionalParam.rttWifi.min).append(", max:").append(config.netOptionalParam.rttWifi.max).append("]");
                }

                optional.append(", p2p:");
                if (config.netOptionalParam.p2p == null) {
                    optional.append("[null]");
                } else {
                    optional.append(config.netOptionalParam.p2p.enable);
                }

                optional.append(", dTunnel:");
                if (config.netOptionalParam.dTunnel == null) {
                    optional.append("[null]");
                } else {
                    optional.append(config.netOptionalParam.dTunnel.enable);
                }

                optional.append(", other:");
                if (config.netOptionalParam.threshold == null) {
                    optional.append("[null]");
                } else {
                    optional.append("[bandwidth:")
                            .append(config.netOptionalParam.threshold.bandwidthThreshold)
                            .append(", packet loss:")
                            .append(config.netOptionalParam.threshold.packetLossThreshold)
                            .append("]");
                }
            }

            optional.append("}");
            Trace.info("Config_J", optional.toString());
            optional = new StringBuilder();
            optional.append("audio_optional = {");
            if (config.audioOptionalParam == null) {
                optional.append("null");
            } else {
                optional.append("2g:");
                if (config.audioOptionalParam.bitrate2G == null) {
                    optional.append("[null]");
                } else {
                    optional.append("[v:").append(config.audioOptionalParam.bitrate2G.value).append(", op:").append(config.audioOptionalParam.bitrate2G.operation).append("]");
                }

                optional.append(", 3g:");
                if (config.audioOptionalParam.bitrate3G == null) {
                    optional.append("[null]");
                } else {
                    optional.append("[v:").append(config.audioOptionalParam.bitrate3G.value).append(", op:").append(config.audioOptionalParam.bitrate3G.operation).append("]");
                }

                optional.append(", 4g:");
                if (config.audioOptionalParam.bitrate4G == null) {
                    optional.append("[null]");
                } else {
                    optional.append("[v:").append(config.audioOptionalParam.bitrate4G.value).append(", op:").append(config.audioOptionalParam.bitrate4G.operation).append("]");
                }

                optional.append(", wifi:");
                if (config.audioOptionalParam.bitrateWifi == null) {
                    optional.append("[null]");
                } else {
                    optional.append("[v:").append(config.audioOptionalParam.bitrateWifi.value).append(", op:").append(config.audioOptionalParam.bitrateWifi.operation).append("]");
                }

                optional.append(", weight:");
                if (config.audioOptionalParam.weight == null) {
                    optional.append("[null]");
                } else {
                    optional.append("[up:").append(config.audioOptionalParam.weight.up).append(", down:").append(config.audioOptionalParam.weight.down).append("]");
                }
            }

            optional.append("}");
            Trace.info("Config_J", optional.toString());
            optional = new StringBuilder();
            optional.append("video_optional = {");
            if (config.videoOptionalParam == null) {
                optional.append("null");
            } else {
                optional.append("cellular:");
                if (config.videoOptionalParam.bitrateCellular == null) {
                    optional.append("[null]");
                } else {
                    optional.append("[v:").append(config.videoOptionalParam.bitrateCellular.value).append(", op:").append(config.videoOptionalParam.bitrateCellular.operation).append("]");
                }

                optional.append(", wifi:");
                if (config.videoOptionalParam.bitrateWifi == null) {
                    optional.append("[null]");
                } else {
                    optional.append("[v:").append(config.videoOptionalParam.bitrateWifi.value).append(", op:").append(config.videoOptionalParam.bitrateWifi.operation).append("]");
                }

                optional.append(", ethernet:");
                if (config.videoOptionalParam.bitrateEthernet == null) {
                    optional.append("[null]");
                } else {
                    optional.append("[v:").append(config.videoOptionalParam.bitrateEthernet.value).append(", op:").append(config.videoOptionalParam.bitrateEthernet.operation).append("]");
                }
            }

            optional.append("}");
            Trace.info("Config_J", optional.toString());
            // The caller's config object is kept by reference, so later changes such as
            // switchToVideoMode, or buildNetConfig replacing turn, mutate the caller's instance.
            this.rtcConfig = config;
            if (this.multiMode) {
                this.videoCropBeforeSend = false;
            }

            // The bitrate controller has to be configured before buildNetConfig, which reads
            // thresholds and the net type from it.
            BitrateController.getInstance().configure(this.context, config.netOptionalParam, config.audioOptionalParam, config.videoOptionalParam);
            this.audioDeviceManager.proximityEnabled = this.audioCallProximity;
            VideoEngine video = this.videoEngine;
            // Assigns the user id both to the video engine's localUid and to its local stream.
            long localUid = video.localUid = this.rtcConfig.userId;
            video.localStream.setLocalUid(localUid);
            this.videoEngine.setCropBeforeSend(this.videoCropBeforeSend);
            this.videoEngine.setRotateBeforeRender(this.videoRotateBeforeRender);
            // Applies the configured rotation up front; the orientation listener takes over once
            // its sensor reports a change.
            this.videoEngine.setRotation(DisplayHelper.rotationToDegrees(this.deviceRotation));
            this.audioParameter = VoiceCodecSelector.selectCodecType(this.multiMode);
            this.videoParameter = 5;
            this.encodeResolution = VideoEncoderConfig.getDeviceEncoderLevel(this.context, this.multiMode);
            this.videoResolution = VideoEncoderConfig.getMaxDecodeLevel(this.multiMode);
            // The device's encode level is adjusted by videoQuality, and the announced resolution
            // is the larger of that and the max decode level. Example: decode 8 and mapped encode
            // 10 → videoResolution 10.
            this.encodeResolution = VideoEncoderConfig.mapEncoderLevel(this.videoQuality, this.encodeResolution);
            this.videoResolution = Math.max(this.videoResolution, this.encodeResolution);
            this.statistic = new RtcStatistic();
            net_config config_net = this.buildNetConfig();
            boolean joined = this.netEngine.join(config_net);
            // Marks a connection as pending only when the join request itself succeeded, so
            // onConnectedServer accepts exactly one result for it.
            this.joining.set(joined);
            if (joined) {
                this.status.set(3);
            } else {
                this.status.set(1);
            }

            // Sync, bitrate listening, network monitoring and orientation sensing start only after
            // a successful join; leaveChannel stops them in turn.
            if (joined) {
                this.syncManager.start();
                BitrateController.getInstance().setListener(this, true);
                NetworkMonitor monitor = NetworkMonitor.instance;
                Trace.info("NetworkMonitor_J", "Start network monitoring");
                monitor.setMonitoring(true);
                WindowOrientationListener listener = this.orientationListener;
                // The listener's enabled flag is checked under its own lock so the sensor listener
                // is registered at most once; a device without the sensor is only logged.
                synchronized (listener.lock) {
                    if (listener.sensor == null) {
                        Trace.error("WindowOrientationListener_J", "Cannot detect sensors. Not enabled");
                    } else if (!listener.enabled) {
                        listener.sensorListener.reset();
                        listener.sensorManager.registerListener(listener.sensorListener, listener.sensor,
                                listener.rate, listener.handler);
                        listener.enabled = true;
                    }
                }
            }

            Trace.info("RtcEngineImpl_J", "joinChannel (" + (joined ? "ok" : "failed") + ")");
            return joined;
        }
    }

    /**
     * Only acts when status is 3. It stops sending, tears down every user's media, stops
     * monitoring, collects statistics, tells the network to leave, clears users and returns status
     * to 1.
     */
    @Override
    public final synchronized void leaveChannel() {
        Trace.info("RtcEngineImpl_J", "leaveChannel");
        // The pending flags are cleared even when the engine is not running, so a late
        // onConnectedServer is then ignored.
        this.joining.set(false);
        this.reconnecting.set(false);
        if (!this.status.compareAndSet(3, 4)) {
            Trace.error("RtcEngineImpl_J", "leaveChannel error (status not running)");
        } else {
            this.callEstablished = false;
            // Local sending stops first; then each remote stage is torn down for all users (-1):
            // rendering, receiving, channel deletion for video, then playout, receiving and
            // deletion for voice.
            this.stopVideoSend();
            this.stopVoiceSend();
            this.stopVideoRendering(-1L);
            this.stopVideoReceive2(-1L);
            this.deleteVideoChannel(-1L);
            this.stopVoicePlayout(-1L);
            this.stopVoiceReceiving(-1L);
            this.deleteVoiceChannel(-1L);
            if (this.isLocalRecording()) {
                this.stopLocalRecording();
            }

            this.audioDeviceManager.release();
            this.syncManager.stop();
            BitrateController.getInstance().setListener(this, false);
            NetworkMonitor monitor = NetworkMonitor.instance;
            Trace.info("NetworkMonitor_J", "Stop network monitoring");
            monitor.setMonitoring(false);
            WindowOrientationListener listener = this.orientationListener;
            synchronized (listener.lock) {
                if (listener.sensor == null) {
                    Trace.error("WindowOrientationListener_J", "Cannot detect sensors. Invalid disable");
                } else if (listener.enabled) {
                    listener.sensorManager.unregisterListener(listener.sensorListener);
                    listener.enabled = false;
                }
            }
            // Send statistics are read before anything below, and stats[0] becomes
            // voiceStatTX.record; if the read fails, record is 0.
            VoiceEngine voice = this.voiceEngine;
            boolean acquired = voice.nativeEngine.acquire(false);
            int[] sendStats = null;
            if (acquired) {
                int[] stats = new int[2];
                VoiceEngineNative nativeEngine = voice.nativeEngine;
                if (nativeEngine.getSendChannelStatistics(nativeEngine.nativeHandle, stats)) {
                    sendStats = stats;
                }
            }
            voice.nativeEngine.release();
            // report the receive statistics of the stream with the least freeze
            int gap = Integer.MAX_VALUE;
            int out = Integer.MAX_VALUE;
            int freeze = Integer.MAX_VALUE;
            for (VoiceStatRX rx : (Collection<VoiceStatRX>) this.statistic.voiceStatRXMap.values()) {
                if (rx.freeze < freeze) {
                    gap = rx.gap;
                    out = rx.out;
                    freeze = rx.freeze;
                }
            }
            // The receive statistics were filled in by deleteVoiceChannel above, which is why the
            // voice channels are deleted before this point. With no entries at all, freeze, gap
            // and out all stay Integer.MAX_VALUE.
            long[] traffic = this.netEngine.leave(freeze, gap, out);
            // The network returns traffic totals as [RX, TX]; null is recorded as zero for both.
            if (traffic != null) {
                this.statistic.trafficStat.RX = traffic[0];
                this.statistic.trafficStat.TX = traffic[1];
            } else {
                this.statistic.trafficStat.RX = 0L;
                this.statistic.trafficStat.TX = 0L;
            }

            if (sendStats != null) {
                this.statistic.voiceStatTX.record = sendStats[0];
            } else {
                this.statistic.voiceStatTX.record = 0;
            }

            this.users.clear();
            // Returning to status 1 is what makes getStatistic return this call's statistics.
            this.status.set(1);
            Trace.info("RtcEngineImpl_J", "leaveChannel done");
            Trace.info("RtcEngineImpl_J", this.statistic.toString());
        }
    }

    @Override
    public final synchronized RtcStatistic getStatistic() {
        // Null while a call is joining, running or leaving, and also before the first join, when
        // statistic has not been created.
        return this.status.get() == 1 ? this.statistic : null;
    }

    /**
     * Starts a reconnect only while running and records whether that request succeeded, for
     * onConnectedServer to consume.
     */
    private void refreshReconnecting() {
        if (this.status.get() == 3) {
            this.reconnecting.set(this.netEngine.reconnect());
        }
    }

    /**
     * Translates rtcConfig and the engine's fields into the network library's join config. It
     * reads BitrateController, LocalConfig, the SIM operator and the display, and may replace
     * rtcConfig.turn.
     */
    private net_config buildNetConfig() {
        net_config netConfig = new net_config();
        netConfig.checkproxy = 0;
        netConfig.client_type = this.rtcConfig.userType;
        netConfig.peer_client_type = this.rtcConfig.peerUserType;
        netConfig.app_key_source = this.rtcConfig.appKeyChannel;
        StringBuilder proxyIp = new StringBuilder();
        // Joins the non-empty proxy entries with commas. Example: ["a", "", "b"] → "a,b"; a
        // missing list or only empty entries gives a null proxyip.
        if (this.rtcConfig.proxy != null) {
            for (String ip : (List<String>) this.rtcConfig.proxy) {
                if (!TextUtils.isEmpty(ip)) {
                    if (proxyIp.length() > 0) {
                        proxyIp.append(",");
                    }
                    proxyIp.append(ip);
                }
            }
        }

        String proxy = proxyIp.toString();
        if (TextUtils.isEmpty(proxy)) {
            netConfig.proxyip = null;
        } else {
            netConfig.proxyip = proxy;
        }

        LocalConfig localConfig = LocalConfig.getInstance();
        // A TURN server from the local config file replaces the configured list with a single
        // group holding that one server.
        if (localConfig.loaded && !TextUtils.isEmpty(localConfig.turnServer)) {
            ArrayList turnList = new ArrayList();
            ArrayList turnGroup = new ArrayList();
            turnGroup.add(LocalConfig.getInstance().turnServer);
            turnList.add(turnGroup);
            this.rtcConfig.turn = turnList;
        }

        StringBuilder turnIp = new StringBuilder();

        // Groups are separated by "#" and the servers inside a group by ",". Example: [["a", "b"],
        // ["c"]] → "a,b#c"; a group of only empty entries still adds its separator.
        for (List group : (List<List>) this.rtcConfig.turn) {
            if (turnIp.length() > 0) {
                turnIp.append("#");
            }

            StringBuilder groupIp = new StringBuilder();
            for (String ip : (List<String>) group) {
                if (!TextUtils.isEmpty(ip)) {
                    if (groupIp.length() > 0) {
                        groupIp.append(",");
                    }

                    groupIp.append(ip);
                }
            }
            turnIp.append(groupIp.toString());
        }

        netConfig.turnip = turnIp.toString();
        // Proxy checking is switched on exactly when a proxy string was built.
        if (!TextUtils.isEmpty(netConfig.proxyip)) {
            netConfig.checkproxy = 1;
        }

        netConfig.id = "" + this.rtcConfig.userId;
        netConfig.channel = "" + this.rtcConfig.channel;
        // P2P and double tunnel default to on; the optional network parameters can turn each one
        // off.
        netConfig.checkp2p = 1;
        netConfig.double_tunnel = true;
        if (this.rtcConfig.netOptionalParam != null) {
            if (this.rtcConfig.netOptionalParam.p2p != null) {
                netConfig.checkp2p = this.rtcConfig.netOptionalParam.p2p.enable ? 1 : 0;
            }

            if (this.rtcConfig.netOptionalParam.dTunnel != null) {
                netConfig.double_tunnel = this.rtcConfig.netOptionalParam.dTunnel.enable;
            }

            if (this.rtcConfig.netOptionalParam.networkProxy != null) {
                netConfig.use_net_proxy = true;
                netConfig.net_proxy_scheme = this.rtcConfig.netOptionalParam.networkProxy.scheme;
                netConfig.net_proxy_username = this.rtcConfig.netOptionalParam.networkProxy.userName;
                netConfig.net_proxy_password = this.rtcConfig.netOptionalParam.networkProxy.userPassword;
                // The proxy address is sent as "host:port".
                netConfig.net_proxy_address = this.rtcConfig.netOptionalParam.networkProxy.host + ":" + this.rtcConfig.netOptionalParam.networkProxy.port;
            }
        }

        netConfig.checkpull = 0;
        if (TextUtils.isEmpty(this.logPath)) {
            netConfig.log_path = "";
        } else {
            netConfig.log_path = this.logPath;
        }

        netConfig.client_name = "nrtc_net";
        // Network logging is raised from level 6 to 7 under the same debuggable-and-verbose
        // condition used for the trace filter.
        netConfig.log_level = 6;
        if (AppDebugUtils.isDebuggable(this.context) && AppDebugUtils.isVerboseLogEnabled(this.context)) {
            netConfig.log_level = 7;
        }

        netConfig.video_parameter = this.videoParameter;
        netConfig.video_resolution = this.videoResolution;
        netConfig.audio_parameter = this.audioParameter;
        netConfig.voip_mode = this.rtcConfig.rtcMode;
        netConfig.encrypt_token = this.rtcConfig.encryptToken;
        netConfig.encrypt_type = this.rtcConfig.encrypt_type;
        netConfig.net_type = BitrateController.getInstance().getNetType();
        netConfig.bandwidth_threshold = BitrateController.getInstance().getBandwidthThreshold();
        netConfig.packetloss_threshold = BitrateController.getInstance().getPacketLossThreshold();
        netConfig.codec_rate_max_threshold = BitrateController.getInstance().getAudioBitrate().max;
        netConfig.codec_rate_min_threshold = BitrateController.getInstance().getAudioBitrate().min;
        netConfig.rate_down_weight = BitrateController.getInstance().getRateDownWeight();
        netConfig.rate_up_weight = BitrateController.getInstance().getRateUpWeight();
        netConfig.rtt_max_threshold = BitrateController.getInstance().getRttMaxThreshold();
        netConfig.rtt_min_threshold = BitrateController.getInstance().getRttMinThreshold();
        // 255 is kept when no SIM operator is available or it does not match the check below.
        netConfig.isp_type = 255;
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService("phone");
        String simOperator = telephonyManager == null ? null : telephonyManager.getSimOperator();
        // mobile network code of a mainland China operator
        if (!TextUtils.isEmpty(simOperator) && simOperator.startsWith("460")) {
            // The digits after the first three become the number. Example: an operator of "460"
            // followed by "07" gives isp_type 7; non-digit remainders keep 255.
            String networkCode = simOperator.substring(3);
            if (TextUtils.isDigitsOnly(networkCode)) {
                netConfig.isp_type = Integer.parseInt(networkCode);
            }
        }

        netConfig.os_type = this.osCategory;
        // The screen aspect index is sent only when the SDK's own versionCode() is at least 1011,
        // the same threshold onCallEstablished uses before it accepts a peer crop ratio.
        if (versionCode() >= 1011) {
            Display display = ((WindowManager) this.context.getSystemService("window")).getDefaultDisplay();
            netConfig.screen_resolution = AspectRatio.indexOf(display.getWidth(), display.getHeight());
        }

        netConfig.support_audio_record = this.serverAudioRecord;
        netConfig.support_video_record = this.serverVideoRecord;
        netConfig.multi_user = this.multiMode;
        // The join is flagged as a live host whenever a live URL is set, while RTMP bypass support
        // additionally requires multi mode with live mode.
        netConfig.bypass_is_host = !TextUtils.isEmpty(this.liveUrl);
        netConfig.support_bypass_rtmp = this.multiMode && this.liveMode;
        netConfig.bypass_rtmp_url = this.liveUrl;
        netConfig.participant_mode = this.pipMode;
        netConfig.audio_high_quality = this.audioHighQuality;
        return netConfig;
    }

    /**
     * Live mode counts only in multi mode; in 1:1 calls the liveMode field is ignored everywhere
     * this method is used.
     */
    private boolean isLiveMode() {
        return this.multiMode && this.liveMode;
    }

    /**
     * Creates voice channels and starts receiving and playout for one user, or for every user when
     * userId is -1. Calls for the local user's id do nothing.
     */
    private void startVoicePlayout(long userId) {
        Trace.info("RtcEngineImpl_J", "startVoicePlayout ->" + userId);
        if (this.rtcConfig.userId != userId) {
            Iterator iterator;
            Long longValue;
            if (userId == -1L) {
                for (iterator = this.users.keySet().iterator(); iterator.hasNext(); ) {
                    longValue = (Long) iterator.next();
                    if (userId != this.rtcConfig.userId) {
                        // Each user's failure is caught and printed, so one bad channel does not
                        // stop the others from starting.
                        try {
                            this.voiceEngine.createChannel(longValue);
                            this.voiceEngine.startReceive(longValue.longValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // For -1 the engine-wide playout is started once after all channels exist; for a
                // single user only that user's channel playout is started.
                VoiceEngine voice = this.voiceEngine;
                if (voice.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voice.nativeEngine;
                    nativeEngine.startPlayout(nativeEngine.nativeHandle);
                }
                voice.nativeEngine.release();
            } else {
                this.voiceEngine.createChannel(userId);
                this.voiceEngine.startReceive(userId);
                VoiceEngine voice = this.voiceEngine;
                if (voice.nativeEngine.acquire(false)) {
                    voice.nativeEngine.startChannelPlayout(userId);
                }
                voice.nativeEngine.release();
            }
        }

        Trace.info("RtcEngineImpl_J", "startVoicePlayout done");
    }

    /**
     * Stops receiving voice for one user or, for -1, for every user in the map; exceptions per
     * user are caught and printed.
     */
    private void stopVoiceReceiving(long userId) {
        Trace.info("RtcEngineImpl_J", "stopVoiceReceiving ->" + userId);
        if (this.rtcConfig.userId != userId) {
            Iterator iterator;
            Long longValue;
            if (userId == -1L) {
                for (iterator = this.users.keySet().iterator(); iterator.hasNext(); ) {
                    longValue = (Long) iterator.next();
                    if (userId != this.rtcConfig.userId) {
                        try {
                            this.voiceEngine.stopReceive(longValue.longValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                this.voiceEngine.stopReceive(userId);
            }
        }

        Trace.info("RtcEngineImpl_J", "stopVoiceReceiving done");
    }

    /**
     * Reads each user's receive statistics before deleting the channel, because they come from the
     * channel and are gone once it is deleted.
     */
    private void deleteVoiceChannel(long userId) {
        Trace.info("RtcEngineImpl_J", "deleteVoiceChannel ->" + userId);
        if (this.rtcConfig.userId != userId) {
            Iterator iterator;
            Long longValue;
            if (userId == -1L) {
                for (iterator = this.users.keySet().iterator(); iterator.hasNext(); ) {
                    longValue = (Long) iterator.next();
                    if (userId != this.rtcConfig.userId) {
                        try {
                            this.fetchVoiceRecvStats(longValue.longValue());
                            this.voiceEngine.deleteChannel(longValue);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                this.fetchVoiceRecvStats(userId);
                this.voiceEngine.deleteChannel(userId);
            }
        }

        Trace.info("RtcEngineImpl_J", "deleteVoiceChannel done");
    }

    /**
     * For -1 it stops the engine-wide playout and leaves the channels in place; for a single user
     * it stops that user's playout only.
     */
    private void stopVoicePlayout(long userId) {
        Trace.info("RtcEngineImpl_J", "stopVoicePlayout ->" + userId);
        if (this.rtcConfig.userId != userId) {
            if (userId == -1L) {
                VoiceEngine voice = this.voiceEngine;
                if (voice.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voice.nativeEngine;
                    nativeEngine.stopPlayout(nativeEngine.nativeHandle);
                }
                voice.nativeEngine.release();
            } else {
                this.voiceEngine.stopPlayout(userId);
            }
        }

        Trace.info("RtcEngineImpl_J", "stopVoicePlayout done");
    }

    /**
     * Reads three receive counters in the order gap, out, freeze and stores them under userId,
     * replacing any earlier entry; nothing is stored if the read fails.
     */
    private void fetchVoiceRecvStats(long userId) {
        VoiceEngine voice = this.voiceEngine;
        boolean acquired = voice.nativeEngine.acquire(false);
        int[] ret = null;
        if (acquired) {
            int[] stats = new int[3];
            VoiceEngineNative nativeEngine = voice.nativeEngine;
            if (nativeEngine.getReceiveChannelStatistics(nativeEngine.nativeHandle, userId, stats)) {
                ret = stats;
            }
        }
        voice.nativeEngine.release();
        if (ret != null) {
            VoiceStatRX statRx = new VoiceStatRX();
            statRx.gap = ret[0];
            statRx.out = ret[1];
            statRx.freeze = ret[2];
            this.statistic.voiceStatRXMap.put(userId, statRx);
        }

    }

    /**
     * Chooses and configures the send codec from the negotiated codec index, protocol version and
     * the peer network level, then starts native sending and audio capture. The local net_user
     * stored by onCallEstablished must already exist, because its protocol version is read here.
     */
    private boolean startVoiceSend() {
        Trace.info("RtcEngineImpl_J", "startVoiceSend");
        // High quality needs both the setting and a capture sample rate above 16000. Example:
        // 48000 → true; 16000 → false.
        boolean hishighquality = this.audioHighQuality && (
                this.voiceEngine.channelConfig != null && this.voiceEngine
                        .channelConfig.sampleRate > 16000);
        net_user localUser = (net_user) this.users.get(this.rtcConfig.userId);
        BitrateController.getInstance().setAudioCodec(this.audioCodecIndex, hishighquality);
        // Below protocol version 3, or in live mode, the default codec for each index is used
        // instead of the per-network-level choice.
        boolean oldProtocol = localUser.protocolVersion < 3;
        boolean useDefault = oldProtocol || this.isLiveMode();
        int initialRate = BitrateController.getInstance().getAudioBitrate().initial;
        int peerNetLevel = BitrateController.getInstance().getPeerNetLevel();
        boolean enableDtx = this.dtxEnabled;
        AudioCodec codec = null;
        // codec index: 2 G.711, 4 Opus, 5 iLBC, 6 iSAC
        if (useDefault) {
            switch (this.audioCodecIndex) {
                case 2:
                    codec = new G711Codec(60);
                    break;
                case 4:
                    codec = OpusCodec.create(hishighquality);
                    break;
                case 5:
                    codec = IlbcCodec.create();
                    break;
                case 6:
                    codec = IsacCodec.create();
                    break;
                default:
                    break;
            }
        } else {
            // The peer network level comes from BitrateController, which onCallEstablished and
            // onPeerNetTypeChange feed. Level 20 picks explicit 30 ms frames (40 ms for Opus),
            // levels 0 and 50 pick long-frame Opus, and 30 and 40 use the standard codecs.
            switch (peerNetLevel) {
                case 0:
                    switch (this.audioCodecIndex) {
                        case 2:
                            codec = G711Codec.create();
                            break;
                        case 4:
                            codec = OpusCodec.createLongFrame(hishighquality);
                            break;
                        case 5:
                            codec = IlbcCodec.create();
                            break;
                        case 6:
                            codec = IsacCodec.create();
                            break;
                        default:
                            break;
                    }
                    break;
                case 20:
                    switch (this.audioCodecIndex) {
                        case 2:
                            Trace.info("CodecG711Inst_J", "create codec 30ms");
                            codec = new G711Codec(30);
                            break;
                        case 4:
                            Trace.info("CodecOpusInst_J", "create codec 40ms, high quality:" + hishighquality);
                            // Opus at level 20 runs at 48000 Hz with high quality and 16000 Hz
                            // without it, using 40 ms frames in both cases.
                            codec = new OpusCodec(hishighquality ? 48000 : 16000, 40);
                            break;
                        case 5:
                            Trace.info("CodecILBCInst_J", "create codec 30ms");
                            codec = new IlbcCodec(30);
                            break;
                        case 6:
                            Trace.info("CodecISACInst_J", "create codec 30ms");
                            codec = new IsacCodec(30);
                            break;
                        default:
                            break;
                    }
                    break;
                case 30:
                    switch (this.audioCodecIndex) {
                        case 2:
                            codec = G711Codec.create();
                            break;
                        case 4:
                            codec = OpusCodec.create(hishighquality);
                            break;
                        case 5:
                            codec = IlbcCodec.create();
                            break;
                        case 6:
                            codec = IsacCodec.create();
                            break;
                        default:
                            break;
                    }
                    break;
                case 40:
                    switch (this.audioCodecIndex) {
                        case 2:
                            codec = G711Codec.create();
                            break;
                        case 4:
                            codec = OpusCodec.create(hishighquality);
                            break;
                        case 5:
                            codec = IlbcCodec.create();
                            break;
                        case 6:
                            codec = IsacCodec.create();
                            break;
                        default:
                            break;
                    }
                    break;
                case 50:
                    switch (this.audioCodecIndex) {
                        case 2:
                            codec = G711Codec.create();
                            break;
                        case 4:
                            codec = OpusCodec.createLongFrame(hishighquality);
                            break;
                        case 5:
                            codec = IlbcCodec.create();
                            break;
                        case 6:
                            codec = IsacCodec.create();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        // An unknown codec index, or an unknown peer level, falls back to iLBC so that a codec is
        // always set.
        if (codec == null) {
            codec = IlbcCodec.create();
        }

        // Starts at BitrateController's initial audio rate; onVoiceBitrate adjusts the rate later
        // during the call.
        codec.bitrate = initialRate;
        codec.dtx = enableDtx;
        VoiceEngine voice = this.voiceEngine;
        if (voice.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voice.nativeEngine;
            nativeEngine.setSendCodec(nativeEngine.nativeHandle, codec.payloadType, codec.sampleRate,
                    codec.packetSize, codec.channels, codec.bitrate, codec.dtx);
        }
        voice.nativeEngine.release();
        // Peers on old protocols additionally get manual mode for the chosen payload type and
        // sample rate.
        if (oldProtocol) {
            VoiceEngine manualVoice = this.voiceEngine;
            if (manualVoice.nativeEngine.acquire(false)) {
                VoiceEngineNative nativeEngine = manualVoice.nativeEngine;
                nativeEngine.setEngineManualMode(nativeEngine.nativeHandle, codec.payloadType, codec.sampleRate);
            }
            manualVoice.nativeEngine.release();
        }

        // Mute is applied before sending starts, so a muted user never sends unmuted audio first.
        this.voiceEngine.setMute(this.localAudioMuted);
        VoiceEngine sendVoice = this.voiceEngine;
        // The sender is created lazily; stopVoiceSend discards it, so the next start makes a new
        // one.
        if (sendVoice.sender == null) {
            sendVoice.sender = sendVoice.new Sender();
        }
        boolean started;
        // Native sending is started first and audio capture only if that returns 0. A sender that
        // is already running makes the result false and logs it.
        if (!sendVoice.sender.running.get()) {
            VoiceEngineNative nativeEngine;
            if (sendVoice.nativeEngine.acquire(false)
                    && (nativeEngine = sendVoice.nativeEngine).startSend(nativeEngine.nativeHandle) == 0) {
                started = true;
            } else {
                started = false;
            }
            sendVoice.nativeEngine.release();
            if (started) {
                VoiceEngine.Sender sender = sendVoice.sender;
                if (sender.running.compareAndSet(false, true)) {
                    sender.sequence.set(-1);
                    sender.running.set(true);
                    // Capture uses the sample rate and frame size of the voice channel config made
                    // in joinChannel.
                    sender.capture.start(sendVoice.channelConfig.sampleRate, sendVoice.channelConfig.frameSize);
                }
            }
        } else {
            started = false;
            Trace.info("VoiceEngine_J", "sender is already running");
        }
        return Preconditions.checkResult(started, "RtcEngineImpl_J", "voe#startSend");
    }

    /**
     * Stops and discards a running sender, then stops native sending; the native stop runs whether
     * or not a sender was running.
     */
    private void stopVoiceSend() {
        VoiceEngine voice = this.voiceEngine;
        if (voice.sender != null && voice.sender.running.get()) {
            voice.sender.stop();
            voice.sender = null;
        }
        boolean stopped = false;
        if (voice.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voice.nativeEngine;
            if (nativeEngine.stopSend(nativeEngine.nativeHandle) == 0) {
                stopped = true;
            }
        }
        voice.nativeEngine.release();
        Preconditions.checkResult(stopped, "RtcEngineImpl_J", "voe#stopSend");
    }

    /**
     * Configures and starts the local video channel and camera capture at encodeResolution and
     * frameRate. It needs the local net_user from onCallEstablished, and a device with no camera
     * is only logged.
     */
    private void startVideoSend() {
        Trace.info("RtcEngineImpl_J", "startVideoSend");
        if (Camera.getNumberOfCameras() <= 0) {
            Trace.error("RtcEngineImpl_J", "no video capture device");
        }

        net_user localUser = (net_user) this.users.get(Long.valueOf(this.rtcConfig.userId));
        // The local user's negotiated protocol version is mapped to the video protocol through
        // protocolVersionOf.
        int protocolVersion = protocolVersionOf(localUser.protocolVersion);
        Trace.info("RtcEngineImpl_J", "local video protocol ver -> " + protocolVersion);
        this.videoEngine.setProtocolVersion(this.rtcConfig.userId, protocolVersion);
        this.videoEngine.localStream.setCropRatio(this.videoCropSize);
        this.videoEngine.setCodec(this.rtcConfig.userId, this.videoCodecIndex);
        this.videoEngine.startChannel(this.rtcConfig.userId);
        this.videoEngine.localStream.setLiveMode(this.isLiveMode());
        Resolution res = ResolutionTable.getResolution(this.encodeResolution);
        boolean useFront = this.defaultFrontCamera;
        // A camera already chosen by the stream (id >= 0) overrides the default-front setting, so
        // a camera switch survives a restart.
        int cameraId = this.videoEngine.localStream.getCameraId();
        if (cameraId >= 0) {
            useFront = CameraIdUtils.isFrontCamera(cameraId);
        }

        // fall back to the other camera when the wanted one is missing
        if (useFront) {
            // Falls back to the other camera when the wanted one has no name. Example: front
            // wanted, but no name for camera 1 → back camera; back wanted, but no name for camera
            // 0 → front camera.
            useFront = !TextUtils.isEmpty(CameraIdUtils.getCameraName(1));
        } else {
            useFront = TextUtils.isEmpty(CameraIdUtils.getCameraName(0));
        }

        this.videoEngine.localStream.startCapture(useFront, res.width, res.height, this.frameRate);
        if (this.localVideoMuted) {
            this.videoEngine.muteLocal();
        } else {
            this.videoEngine.unmuteLocal();
        }

    }

    private boolean stopVideoSend() {
        Trace.info("RtcEngineImpl_J", "stopVideoSend");
        this.videoEngine.localStream.stopCapture();
        Trace.info("RtcEngineImpl_J", "stopVideoSend done");
        return true;
    }

    /**
     * Adds, configures and starts receiving video for one user or all users (-1). The video
     * protocol is based on the lower of the local library version and the user's version. Returns
     * false only for the local user's id, and true without acting for an unknown uid.
     */
    private boolean startVideoReceive(long userId) {
        Trace.info("RtcEngineImpl_J", "startVideoReceive ->" + userId);
        boolean ok = true;
        Iterator iterator;
        net_user value;
        if (this.rtcConfig.userId != userId) {
            if (userId == -1L) {
                iterator = this.users.values().iterator();

                while (iterator.hasNext()) {
                    value = (net_user) iterator.next();
                    this.videoEngine.addChannel(value.uid, protocolVersionOf(Math.min(Netlib.version(), value.protocolVersion)));
                    this.videoEngine.setCodec(value.uid, this.videoCodecIndex);
                    this.videoEngine.setProtocolVersion(value.uid, protocolVersionOf(Math.min(Netlib.version(), value.protocolVersion)));
                    this.videoEngine.startReceive(value.uid);
                    this.videoEngine.startChannel(value.uid);
                }
            } else {
                value = (net_user) this.users.get(userId);
                if (value != null) {
                    this.videoEngine.addChannel(value.uid, protocolVersionOf(Math.min(Netlib.version(), value.protocolVersion)));
                    this.videoEngine.setCodec(value.uid, this.videoCodecIndex);
                    this.videoEngine.setProtocolVersion(value.uid, protocolVersionOf(Math.min(Netlib.version(), value.protocolVersion)));
                    this.videoEngine.startReceive(value.uid);
                    this.videoEngine.startChannel(value.uid);
                }
            }
        } else {
            ok = false;
        }

        Trace.info("RtcEngineImpl_J", "startVideoReceive done");
        return ok;
    }

    /**
     * With -1 this walks the whole users map, the local user included, and deletes the video
     * channel for each entry.
     */
    private void deleteVideoChannel(long userId) {
        Trace.info("RtcEngineImpl_J", "deleteVideoChannel ->" + userId);
        Iterator iterator;
        net_user usr;
        if (userId == -1L) {
            iterator = this.users.values().iterator();

            while (iterator.hasNext()) {
                usr = (net_user) iterator.next();
                this.videoEngine.deleteChannel(usr.uid);
            }
        } else {
            this.videoEngine.deleteChannel(userId);
        }

        Trace.info("RtcEngineImpl_J", "deleteVideoChannel done");
    }

    /**
     * Stops rendering for one user or for every user in the map when userId is -1.
     */
    private void stopVideoRendering(long userId) {
        Trace.info("RtcEngineImpl_J", "stopVideoRending(" + userId + ") start");
        Iterator iterator;
        net_user usr;
        if (userId == -1L) {
            iterator = this.users.values().iterator();

            while (iterator.hasNext()) {
                usr = (net_user) iterator.next();
                this.videoEngine.stopRendering(usr.uid);
            }
        } else {
            this.videoEngine.stopRendering(userId);
        }

        Trace.info("RtcEngineImpl_J", "stopVideoRending(" + userId + ") done");
    }

    /**
     * Stops receiving video for one user or for every user in the map when userId is -1.
     */
    private void stopVideoReceive2(long userId) {
        Trace.info("RtcEngineImpl_J", "stopVideoReceive(" + userId + ") start");
        Iterator iterator;
        net_user usr;
        if (userId == -1L) {
            iterator = this.users.values().iterator();

            while (iterator.hasNext()) {
                usr = (net_user) iterator.next();
                this.videoEngine.stopReceive(usr.uid);
            }
        } else {
            this.videoEngine.stopReceive(userId);
        }

        Trace.info("RtcEngineImpl_J", "stopVideoReceive(" + userId + ") done");
    }

    /**
     * Binds a canvas to the local stream when uid is the local one, and to that user's session
     * otherwise. A canvas already attached to a different uid must be detached before it is
     * reused.
     */
    @Override
    public final void setupVideoCanvas(RtcVideoCanvasConfig config) {
        Trace.info("RtcEngineImpl_J", "setupVideoCanvas:" + config.uid + "#" + (config.canvas == null ? "null" : "canvas"));
        Preconditions.checkNotNull(config, "config is null");
        Preconditions.checkArgument(config.uid != 0L, "uid can not be 0.");
        if (config.canvas != null
                && config.canvas.attached()
                && config.canvas.attachedId() != config.uid) {
            throw new RuntimeException("the canvas already attached a user, reuse need detach.");
        }

        VideoEngine video = this.videoEngine;
        if (config.uid == video.localUid) {
            video.localStream.setupCanvas(config.canvas, config.mirror, config.scalingType);
        } else {
            video.sessions.setupCanvas(config.uid, config.canvas,
                    config.mirror, config.scalingType);
        }
    }

    @Override
    public final synchronized boolean hasMultipleCameras() {
        return Camera.getNumberOfCameras() > 1;
    }

    @Override
    public final synchronized boolean frontCameraIsUsing() {
        return this.videoEngine.localStream.isFrontCamera();
    }

    @Override
    public final synchronized void switchCamera() {
        Trace.info("RtcEngineImpl_J", "switchCamera");
        this.videoEngine.localStream.switchCamera();
    }

    /**
     * The result only says whether the snapshot was started; the file path arrives later through
     * onSnapshot.
     */
    @Override
    public final synchronized boolean takeSnapshot(long userId) {
        Trace.info("RtcEngineImpl_J", "takeSnapshot: " + userId);
        VideoEngine video = this.videoEngine;
        return userId == video.localUid ? video.localStream.takeSnapshot() : video.sessions.takeSnapshot(userId);
    }

    /**
     * Changes the role in a multi-mode channel that has been joined. Returns false before a join
     * or in 1:1 mode, and true when the role is unchanged or applied.
     */
    @Override
    public final synchronized boolean setRole(int role) {
        Trace.info("RtcEngineImpl_J", "setRole: " + role);
        if (this.rtcConfig == null) {
            Trace.info("RtcEngineImpl_J", "setRole config is null");
            return false;
        } else if (!this.multiMode) {
            Trace.info("RtcEngineImpl_J", "role only supported multi mode");
            return false;
        } else if (role == this.role) {
            return true;
        } else {
            this.role = role;
            // Before the call is established only the role is stored, and onCallEstablished later
            // starts sending unless the user is an audience member.
            if (this.callEstablished) {
                // Becoming an audience member stops local recording, then video sending, then
                // voice sending.
                if (this.role == 1) {
                    if (this.isLocalRecording()) {
                        this.stopLocalRecording();
                    }

                    this.stopVideoSend();
                    this.stopVoiceSend();
                } else {
                    // A failed voice start is reported to the app on the main thread as device
                    // event 3002.
                    if (!this.startVoiceSend()) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (RtcEngineImpl.this.eventHandler != null) {
                                    RtcEngineImpl.this.eventHandler.onDeviceEvent(3002,
                                            "start voice send error");
                                }

                            }
                        });
                    }

                    // Video is sent only in video mode (rtcMode 2).
                    if (this.rtcConfig.rtcMode == 2) {
                        this.startVideoSend();
                    }
                }
            }

            return true;
        }
    }

    @Override
    public final synchronized int getRole() {
        return this.role;
    }

    /**
     * Only for a 1:1 call. It sets mode 2, routes audio to the speaker with proximity off, starts
     * sending and receiving video, tells the network, and notifies peers of the mode change.
     */
    @Override
    public final synchronized boolean switchToVideoMode() {
        Trace.info("RtcEngineImpl_J", "switchToVideoMode");
        if (this.multiMode) {
            Trace.info("RtcEngineImpl_J", "the channel is multi, unsupported switch mode");
            return false;
        } else if (this.isAudienceRole()) {
            Trace.info("RtcEngineImpl_J", "audience unsupported switch mode");
            return false;
        } else {
            this.rtcConfig.rtcMode = 2;
            this.audioDeviceManager.setSpeakerphoneOn(true);
            this.audioDeviceManager.proximityEnabled = false;
            this.startVideoSend();
            this.startVideoReceive(-1L);
            this.netEngine.setVoipMode(this.rtcConfig.rtcMode);
            this.notifySync(SyncManager.SyncType.SYNC_MODE, -1L);
            return true;
        }
    }

    /**
     * Mirror of switchToVideoMode: sets mode 1, routes audio away from the speaker with proximity
     * on, stops sending and receiving video, and then tells the network and the peers.
     */
    @Override
    public final synchronized boolean switchToAudioMode() {
        Trace.info("RtcEngineImpl_J", "switchToAudioMode");
        if (this.multiMode) {
            Trace.info("RtcEngineImpl_J", "the channel is multi, unsupported switch mode");
            return false;
        } else if (this.isAudienceRole()) {
            Trace.info("RtcEngineImpl_J", "audience unsupported switch mode");
            return false;
        } else {
            this.rtcConfig.rtcMode = 1;
            this.audioDeviceManager.setSpeakerphoneOn(false);
            this.audioDeviceManager.proximityEnabled = true;
            this.stopVideoSend();
            this.stopVideoReceive2(-1L);
            this.netEngine.setVoipMode(this.rtcConfig.rtcMode);
            this.notifySync(SyncManager.SyncType.SYNC_MODE, -1L);
            return true;
        }
    }

    @Override
    public final synchronized int getRtcMode() {
        return this.rtcConfig.rtcMode;
    }

    /**
     * Stores the mute state; once the call is established it also mutes or unmutes the video
     * engine and notifies every peer. An audience member gets false and nothing changes.
     */
    @Override
    public final synchronized boolean muteLocalVideoStream(boolean muted) {
        Trace.info("RtcEngineImpl_J", "muteLocalVideoStream: " + muted);
        if (this.isAudienceRole()) {
            Trace.info("RtcEngineImpl_J", "audience, unsupported muteLocalVideoStream");
            return false;
        } else {
            this.localVideoMuted = muted;
            if (this.callEstablished) {
                if (muted) {
                    this.videoEngine.muteLocal();
                } else {
                    this.videoEngine.unmuteLocal();
                }

                this.notifySync(SyncManager.SyncType.SYNC_VIDEO_CAMERA, -1L);
            }
            return true;
        }
    }

    /**
     * Starts or stops receiving video for the user only when the current receiving state differs
     * from the request; the result is true in every case.
     */
    @Override
    public final synchronized boolean muteRemoteVideoStream(long userId, boolean muted) {
        Trace.info("RtcEngineImpl_J", "muteRemoteVideoStream: " + userId + "#" + muted);
        if (muted) {
            if (!this.remoteVideoStreamMuted(userId)) {
                this.stopVideoReceive2(userId);
                return true;
            }
        } else if (this.remoteVideoStreamMuted(userId)) {
            this.startVideoReceive(userId);
        }

        return true;
    }

    @Override
    public final synchronized boolean localVideoStreamMuted() {
        return this.localVideoMuted;
    }

    @Override
    public final synchronized boolean remoteVideoStreamMuted(long userId) {
        // "Muted" simply means no video session is receiving for the user, so unknown users also
        // read as muted.
        return !this.videoEngine.sessions.isReceiving(userId);
    }

    /**
     * Sends the local audio mute, video sending, mode and recording state to one peer (userId > 0)
     * or to every user except the local one. Does nothing before the call is established.
     */
    private void notifySync(SyncManager.SyncType type, long userId) {
        if (this.syncManager != null && this.callEstablished) {
            SyncManager.SyncStatus status = new SyncManager.SyncStatus(
                    this.localAudioStreamMuted(),
                    this.videoEngine.localStream.isSending(),
                    this.rtcConfig.rtcMode,
                    this.localRecorder.isRecording());

            ArrayList userIds;
            if (userId > 0L) {
                userIds = new ArrayList();
                userIds.add(Long.valueOf(userId));
            } else {
                userIds = new ArrayList(this.users.keySet());
                userIds.remove(Long.valueOf(this.rtcConfig.userId));
            }

            this.syncManager.sync(type, status, userIds);
        }

    }

    /**
     * Records into a new directory named by the current time, down to seconds, under the app's
     * external "record" files directory. Returns false for an audience member, without storage
     * permission or storage directory, or when the recorder fails; on success peers are notified.
     */
    @Override
    public final synchronized boolean startLocalRecording() {
        Trace.info("RtcEngineImpl_J", "startLocalRecording");
        if (this.isAudienceRole()) {
            Trace.info("RtcEngineImpl_J", "audience unsupported recorder");
            return false;
        }
        boolean success = false;
        if (this.localRecorder != null) {
            if (PermissionUtils.hasStoragePermission(this.context)) {
                if (this.context.getExternalFilesDir("record") != null) {
                    File root = this.context.getExternalFilesDir("record");
                    String root1 = null;
                    if (root != null) {
                        root1 = root.getAbsolutePath();
                    }
                    if (!TextUtils.isEmpty(root1)) {
                        String dirPath = root1 + "/"
                                + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                        File recordDir = new File(dirPath);
                        // A leftover entry with the same name is deleted first so that mkdirs
                        // starts from a fresh path.
                        if (recordDir.exists()) {
                            recordDir.delete();
                        }
                        if (recordDir.mkdirs()) {
                            this.recordPath = recordDir.getAbsolutePath();
                            success = this.localRecorder.start(this.recordPath);
                        }
                    }
                } else {
                    Trace.error("RtcEngineImpl_J", "start recorder error -> external files dir ");
                }
            } else {
                Trace.error("RtcEngineImpl_J", "start recorder error -> no permission");
            }
        } else {
            Trace.error("RtcEngineImpl_J", "start recorder error -> rec is null");
        }

        if (success) {
            this.notifySync(SyncManager.SyncType.SYNC_RECORD, -1L);
        }

        return success;
    }

    @Override
    public final synchronized void stopLocalRecording() {
        Trace.info("RtcEngineImpl_J", "stopLocalRecording");
        this.stopRecorderImpl2(0);
    }

    /**
     * Only acts in live mode. With more than one user (the local one included) a frame rate above
     * 15 is capped at 15, and a single user gets the configured rate. Example: 25 fps with 3 users
     * → 15; 10 fps with 3 users → no call at all.
     */
    private void applyFrameRate() {
        if (this.isLiveMode()) {
            if (this.users.size() > 1) {
                if (this.frameRate > 15) {
                    this.videoEngine.setFrameRate(15);
                }
            } else {
                this.videoEngine.setFrameRate(this.frameRate);
            }
        }

    }

    /**
     * Stops recording, notifying peers first if it was active, then collects the files in the
     * record directory and posts onLocalRecordEnd with them. errCode is 0 for a stop the app asked
     * for and 1 for low storage. The paths are null when no directory or listing exists.
     */
    private void stopRecorderImpl2(final int errCode) {
        Trace.info("RtcEngineImpl_J", "stopRecorderImpl(" + errCode + ")");
        if (this.localRecorder != null) {
            if (this.localRecorder.isRecording()) {
                this.notifySync(SyncManager.SyncType.SYNC_RECORD, -1L);
            }

            this.localRecorder.stop();
        }

        String[] paths = null;
        if (!TextUtils.isEmpty(this.recordPath)) {
            File recordFile = new File(this.recordPath);
            if (recordFile.isDirectory()) {
                File[] files = recordFile.listFiles();
                if (files != null) {
                    paths = new String[files.length];

                    for (int i = 0; i < files.length; ++i) {
                        paths[i] = files[i].getAbsolutePath();
                    }

                    Trace.info("RtcEngineImpl_J", "Record file path->" + recordFile.getAbsolutePath() + "#count->" + files.length);
                }
            }
        }

        final String[] recordPaths = paths;

        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onLocalRecordEnd(recordPaths, errCode);
                }

            }
        });
    }

    @Override
    public final synchronized boolean isLocalRecording() {
        return this.localRecorder != null && this.localRecorder.isRecording();
    }

    /**
     * Starts relaying only in multi mode and at most one start at a time; liveStarting stays true
     * until onStartLiveResult clears it.
     */
    @Override
    public final synchronized boolean startLive() {
        Trace.info("RtcEngineImpl_J", "start live");
        synchronized (this.liveLock) {
            if (this.liveStarting) {
                Trace.error("RtcEngineImpl_J", "Ignoring start live request.");
                return false;
            } else {
                boolean started = this.multiMode && NetworkEngine.startLive(this.liveUrl);
                this.liveStarting = started;
                return started;
            }
        }
    }

    /**
     * Refused while a start is still pending; otherwise the stop request is passed to the network
     * engine.
     */
    @Override
    public final synchronized boolean stopLive() {
        Trace.info("RtcEngineImpl_J", "stop live");
        synchronized (this.liveLock) {
            if (this.liveStarting) {
                Trace.error("RtcEngineImpl_J", "Ignoring stop live request.");
                return false;
            }
        }

        return NetworkEngine.stopLive();
    }

    /**
     * Starts mixing a local audio file into the call. It needs a non-audience user, a live voice
     * engine and an existing regular file. The volume is clamped to 0..1 and rounded to one
     * decimal, and on native success playout for channel 0 is started.
     */
    @Override
    public final synchronized boolean startAudioMixing(String path, boolean mainLoopback, boolean mixOnly, int loopCount, float volume) {
        if (this.isAudienceRole()) {
            Trace.info("RtcEngineImpl_J", "audience unsupported startAudioMixing");
            return false;
        } else if (this.voiceEngine == null) {
            Trace.error("RtcEngineImpl_J", "start audio mixing error, voe is null!");
            return false;
        } else if (TextUtils.isEmpty(path)) {
            Trace.error("RtcEngineImpl_J", "start audio mixing error, file path is empty!");
            return false;
        } else {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                if (volume < 0.0F) {
                    volume = 0.0F;
                }

                if (volume > 1.0F) {
                    volume = 1.0F;
                }

                // Example: 0.74 → round(7.4) = 7 → 0.7; -0.2 is first clamped to 0.
                this.mixingVolume = (float) Math.round(volume * 10.0F) / 10.0F;
                Trace.info("RtcEngineImpl_J", "start audio mixing (file:" + file.getName() + "," + "loop:" + mainLoopback + "," + "replace:" + mixOnly + "," + "cycle:" + loopCount + "," + "volume:" + this.mixingVolume + ")");
                VoiceEngine voice = this.voiceEngine;
                float mixVolume = this.mixingVolume;
                int result = -1;
                if (voice.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voice.nativeEngine;
                    result = nativeEngine.startAudioMixing(nativeEngine.nativeHandle, path, mainLoopback, mixOnly, loopCount, mixVolume);
                    if (result == 0) {
                        voice.nativeEngine.startChannelPlayout(0L);
                    }
                }
                voice.nativeEngine.release();
                return result == 0;
            } else {
                Trace.error("RtcEngineImpl_J", "start audio mixing error, file illegality!");
                return false;
            }
        }
    }

    /**
     * Stops mixing and, when the native call returns 0, stops playout for channel 0, which
     * startAudioMixing started.
     */
    @Override
    public final synchronized boolean stopAudioMixing() {
        if (this.isAudienceRole()) {
            Trace.info("RtcEngineImpl_J", "audience unsupported stopAudioMixing");
            return false;
        } else if (this.voiceEngine == null) {
            Trace.error("RtcEngineImpl_J", "stop audio mixing error, voe is null!");
            return false;
        } else {
            Trace.info("RtcEngineImpl_J", "stop audio mixing");
            VoiceEngine voice = this.voiceEngine;
            int result = -1;
            if (voice.nativeEngine.acquire(false)) {
                VoiceEngineNative nativeEngine = voice.nativeEngine;
                result = nativeEngine.stopAudioMixing(nativeEngine.nativeHandle);
                if (result == 0) {
                    voice.nativeEngine.stopChannelPlayout(0L);
                }
            }
            voice.nativeEngine.release();
            return result == 0;
        }
    }

    /**
     * Returns true whenever the voice engine exists, even if the native engine could not be
     * acquired to resume.
     */
    @Override
    public final synchronized boolean resumeAudioMixing() {
        if (this.voiceEngine == null) {
            Trace.error("RtcEngineImpl_J", "resume audio mixing error, voe is null!");
            return false;
        } else {
            Trace.info("RtcEngineImpl_J", "resume audio mixing");
            VoiceEngine voice = this.voiceEngine;
            if (voice.nativeEngine.acquire(false)) {
                VoiceEngineNative nativeEngine = voice.nativeEngine;
                nativeEngine.resumeAudioMixing(nativeEngine.nativeHandle);
            }
            voice.nativeEngine.release();
            return true;
        }
    }

    @Override
    public final synchronized boolean pauseAudioMixing() {
        if (this.voiceEngine == null) {
            Trace.error("RtcEngineImpl_J", "pause audio mixing error, voe is null!");
            return false;
        } else {
            Trace.info("RtcEngineImpl_J", "pause audio mixing");
            VoiceEngine voice = this.voiceEngine;
            if (voice.nativeEngine.acquire(false)) {
                VoiceEngineNative nativeEngine = voice.nativeEngine;
                nativeEngine.pauseAudioMixing(nativeEngine.nativeHandle);
            }
            voice.nativeEngine.release();
            return true;
        }
    }

    /**
     * Handles the server connection result once per join or reconnect; the compare-and-set calls
     * make any extra callbacks no-ops. Multi-mode calls are established right here with locally
     * chosen parameters.
     */
    @Override
    public final void onConnectedServer(auth_result auth) {
        boolean joinResult = this.joining.compareAndSet(true, false);
        boolean reconnectResult = this.reconnecting.compareAndSet(true, false);

        if (joinResult || reconnectResult) {
            Trace.info("RtcEngineImpl_J", "onConnectedServer->" + auth.toString());
            if (this.status.get() != 3) {
                Trace.info("RtcEngineImpl_J", "status not running");
            } else {
                // High-quality audio stays enabled only if the server reports it as allowed.
                this.audioHighQuality = this.audioHighQuality && auth.audioQualityLegal;
                // A successful reconnect is not reported again; a first join is always reported,
                // and a failed reconnect is reported with its code.
                if (this.eventHandler != null && (!reconnectResult || auth.code != 200)) {
                    this.eventHandler.onJoinedChannel(auth.code, auth.videoFileName, auth.audioFileName);
                }

                // With no peer negotiation in multi mode, the call is established from the
                // engine's own defaults and library version. The net type set here is ignored
                // later because onCallEstablished maps peer net types only in 1:1 mode.
                if (this.multiMode && auth.code == 200) {
                    rtc_parameter param = new rtc_parameter();
                    param.audio_parameter = VoiceCodecSelector.selectCodecType(this.multiMode);
                    param.video_parameter = 5;
                    param.video_resolution = VideoEncoderConfig.getMaxDecodeLevel(this.multiMode);
                    param.my_protocal_version = Netlib.version();
                    param.other_protocal_version = Netlib.version();
                    param.other_screen_resolution = 0;
                    param.other_net_type = 2;
                    this.onCallEstablished(param);
                }
            }
        }

    }

    /**
     * Runs once per call, because callEstablished stays set until leaveChannel; a repeat is logged
     * as a reconnect. It records the local user and negotiated settings, starts audio routing and
     * sending, and replays queued user joins.
     */
    @Override
    public final synchronized void onCallEstablished(rtc_parameter param) {
        Trace.info("RtcEngineImpl_J", "onCallEstablished");
        Trace.info("RtcEngineImpl_J", param.toString());
        if (this.status.get() != 3) {
            Trace.info("RtcEngineImpl_J", "status not running");
        } else if (!this.callEstablished) {
            this.callEstablished = true;
            // The lower of the two protocol versions governs the call. Example: 25 and 12 → 12,
            // which rules out crop below 10 and high quality below 24.
            int protocolVersion = Math.min(param.my_protocal_version, param.other_protocal_version);
            Trace.info("RtcEngineImpl_J", "my protocol version -> " + param.my_protocal_version);
            Trace.info("RtcEngineImpl_J", "remote protocol version -> " + param.other_protocal_version);
            net_user user = new net_user();
            user.uid = this.rtcConfig.userId;
            user.protocolVersion = protocolVersion;
            this.users.put(this.rtcConfig.userId, user);
            this.audioCodecIndex = param.audio_parameter;
            Trace.info("RtcEngineImpl_J", "audio codec index -> " + this.audioCodecIndex);
            this.videoCodecIndex = param.video_parameter;
            Trace.info("RtcEngineImpl_J", "video codec index -> " + this.videoCodecIndex);
            Trace.info("RtcEngineImpl_J", "video other decode resolution index -> " + param.video_resolution);
            this.maxResolution = param.video_resolution;
            // The encode resolution is lowered to what the peer can decode. Example: encode 10
            // with a peer maximum of 8 → 8.
            this.encodeResolution = Math.min(this.encodeResolution, this.maxResolution);
            Trace.info("RtcEngineImpl_J", "video encode resolution index -> " + this.encodeResolution);
            int otherResolution = param.other_screen_resolution;
            if (AspectRatio.table == null) {
                AspectRatio.initTable();
            }

            // The peer's screen aspect index is looked up lazily in AspectRatio.table; an unknown
            // index gives null, which turns crop off.
            this.videoCropSize = (Ratio) AspectRatio.table.get(otherResolution);
            Trace.info("RtcEngineImpl_J", "video other resolution -> " + (this.videoCropSize == null ? "null" : this.videoCropSize.toString()));
            if (protocolVersion < 10 || versionCode() < 1011) {
                this.videoCropSize = null;
                Trace.info("RtcEngineImpl_J", "disable video crop");
            }

            if (protocolVersion < 24) {
                Trace.info("RtcEngineImpl_J", "disable audio high quality");
                this.audioHighQuality = false;
            }

            if (this.eventHandler != null) {
                this.eventHandler.onCallEstablished();
            }

            // Proximity sensing stays on for audio calls and is off for video calls, which default
            // to the speaker.
            this.audioDeviceManager.proximityEnabled = this.rtcConfig.rtcMode != 2;
            AudioDeviceManager deviceManager = this.audioDeviceManager;
            boolean useSpeakerphone = this.rtcConfig.rtcMode == 2;
            Trace.info("RtcAudioDeviceManager", "init, useSpeakerphone -> " + useSpeakerphone);
            // The audio device manager is set up only the first time: audio focus, mode, unmuted
            // microphone, default route, and then the headset and bluetooth broadcast receivers.
            if (!deviceManager.initialized) {
                deviceManager.audioManager.requestAudioFocus(null, 0, 2);
                Trace.info("RtcAudioDeviceManager", "set audio mode: " + AudioDeviceManager.modeToString(deviceManager.modeConfig.audioMode));
                deviceManager.audioManager.setMode(deviceManager.modeConfig.audioMode);
                deviceManager.setMicrophoneMute(false);
                // A default route set earlier wins; otherwise video calls default to the speaker
                // and audio calls to the earpiece.
                if (!deviceManager.defaultRouteSet.get()) {
                    if (useSpeakerphone) {
                        deviceManager.defaultRoute = AudioDeviceManager.AudioRoute.SPEAKER_PHONE;
                    } else {
                        deviceManager.defaultRoute = AudioDeviceManager.AudioRoute.EARPIECE;
                    }
                } else {
                    Trace.info("RtcAudioDeviceManager", "default audio device already set, ignore init value");
                }
                deviceManager.updateAudioDevice(3, false);
                if (deviceManager.wiredHeadsetReceiver == null) {
                    Trace.error("RtcAudioDeviceManager", "registerForWiredHeadsetIntentBroadcast: receiver is null");
                } else if (!deviceManager.wiredHeadsetRegistered) {
                    IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
                    Trace.info("RtcAudioDeviceManager", "register wired headset receiver");
                    deviceManager.context.registerReceiver(deviceManager.wiredHeadsetReceiver, filter);
                    deviceManager.wiredHeadsetRegistered = true;
                }
                if (deviceManager.bluetoothReceiver == null) {
                    Trace.error("RtcAudioDeviceManager", "registerForBluetoothHeadsetIntentBroadcast: receiver is null");
                } else if (deviceManager.bluetoothRegistered) {
                    Trace.info("RtcAudioDeviceManager", "Bluetooth Headset is already registered");
                } else {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
                    filter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
                    filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
                    Trace.info("RtcAudioDeviceManager", "register bluetooth headset receiver");
                    deviceManager.context.registerReceiver(deviceManager.bluetoothReceiver, filter);
                    deviceManager.bluetoothRegistered = true;
                }
                deviceManager.initialized = true;
            }
            BitrateController bc = BitrateController.getInstance();
            int peerNetLevel = 0;
            // In 1:1 calls the peer's net type maps to a level: 1 → 40, 2 → 20, 11 → 50, 12 → 30,
            // and anything else stays 0. Multi mode always uses 0.
            if (!this.multiMode) {
                switch (param.other_net_type) {
                    case 1:
                        peerNetLevel = 40;
                        break;
                    case 2:
                        peerNetLevel = 20;
                        break;
                    case 11:
                        peerNetLevel = 50;
                        break;
                    case 12:
                        peerNetLevel = 30;
                        break;
                    default:
                        break;
                }
            }

            bc.updatePeerNet(peerNetLevel);
            // Audience members receive only; everyone else starts voice, plus video in video mode.
            if (this.isAudienceRole()) {
                Trace.info("RtcEngineImpl_J", "role is audience");
            } else {
                if (!this.startVoiceSend()) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (RtcEngineImpl.this.eventHandler != null) {
                                RtcEngineImpl.this.eventHandler.onDeviceEvent(3002, "start voice send error");
                            }

                        }
                    });
                }

                if (this.rtcConfig.rtcMode == 2) {
                    this.startVideoSend();
                }
            }

            // Users who joined before establishment are replayed in map order through onUserJoin,
            // which now takes the established path.
            Iterator pending = this.pendingUsers.keySet().iterator();

            while (pending.hasNext()) {
                long userId = (Long) pending.next();
                this.onUserJoin(userId, (user_info) this.pendingUsers.get(Long.valueOf(userId)));
            }

            this.pendingUsers.clear();
        } else {
            Trace.info("RtcEngineImpl_J", "reConnecting");
        }

    }

    @Override
    public final void onP2PState(int state) {
        Trace.info("RtcEngineImpl_J", "onP2PState->" + state);
    }

    /**
     * Queues the user until the call is established; once running, it creates or rebuilds the
     * user's voice and video channels, adjusts the live frame rate, tells the app and syncs the
     * full local status to that user.
     */
    @Override
    public final synchronized void onUserJoin(long account, user_info userInfo) {
        Trace.info("RtcEngineImpl_J", "onUserJoin->" + account + ", " + userInfo.toString());
        if (!this.callEstablished) {
            // A second early join for the same account replaces the queued info.
            this.pendingUsers.put(account, userInfo);
            Trace.info("RtcEngineImpl_J", "pending user");
        } else if (this.status.get() != 3) {
            Trace.info("RtcEngineImpl_J", "status not running");
        } else {
            net_user user;
            // A user already in the map is rejoining: their old media channels and sync state are
            // torn down. The existing net_user, with its old protocol version, is reused.
            if (this.users.containsKey(account)) {
                this.videoEngine.stopRendering(account);
                this.videoEngine.stopReceive(account);
                this.videoEngine.deleteChannel(account);
                this.voiceEngine.stopPlayout(account);
                this.voiceEngine.stopReceive(account);
                this.voiceEngine.deleteChannel(account);
                if (this.syncManager != null) {
                    this.syncManager.removeUser(account);
                }
            } else {
                user = new net_user();
                user.uid = account;
                user.protocolVersion = userInfo.net_version;
                user.joinType = userInfo.join_type;
                this.users.put(account, user);
            }

            this.startVoicePlayout(account);
            this.startVideoReceive(account);
            this.applyFrameRate();
            if (this.eventHandler != null) {
                this.eventHandler.onUserJoined(account);
            }

            this.notifySync(SyncManager.SyncType.SYNC_ALL_STATUS, account);
        }
    }

    /**
     * Tears down the user's voice channel before the video one, removes them from the users map
     * and sync, re-applies the live frame rate and tells the app. Ignored unless running.
     */
    @Override
    public final synchronized void onUserLeave(long account, int reason) {
        Trace.info("RtcEngineImpl_J", "onUserLeave->" + account + " #" + reason);
        if (this.status.get() != 3) {
            Trace.info("RtcEngineImpl_J", "status not running");
        } else {
            this.stopVoicePlayout(account);
            this.stopVoiceReceiving(account);
            this.deleteVoiceChannel(account);
            this.stopVideoRendering(account);
            this.stopVideoReceive2(account);
            this.deleteVideoChannel(account);
            this.users.remove(Long.valueOf(account));
            this.syncManager.removeUser(account);
            this.applyFrameRate();
            Trace.info("RtcEngineImpl_J", "user remained->" + this.users.size());
            if (this.eventHandler != null) {
                this.eventHandler.onUserLeave(account, reason);
            }
        }
    }

    /**
     * Hands the packet to the user's video channel under the read lock; packets for users without
     * a channel, or arriving before establishment, are dropped.
     */
    @Override
    public final void onReceiveVideo(byte[] data, long account, int timestamp, int length) {
        if (!this.callEstablished) {
            return;
        }

        VideoChannelManager sessions = this.videoEngine.sessions;
        try {
            sessions.lock.readLock().lock();
            VideoChannel channel = (VideoChannel) sessions.channels.get(account);
            if (channel != null) {
                channel.onPacket(timestamp, data, length);
            }
        } finally {
            sessions.lock.readLock().unlock();
        }
    }

    /**
     * Feeds the packet to the native voice engine for that account; packets arriving before the
     * call is established are dropped.
     */
    @Override
    public final void onReceiveAudio(byte[] data, long account, int timestamp, int length) {
        if (!this.callEstablished) {
            return;
        }

        VoiceEngine voice = this.voiceEngine;
        long time = timestamp;
        if (voice.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voice.nativeEngine;
            nativeEngine.receivePacket(nativeEngine.nativeHandle, account, data, 0, length, time);
        }
        voice.nativeEngine.release();
    }

    @Override
    public final void onDisconnectServer() {
        Trace.info("RtcEngineImpl_J", "onDisconnectServer");
        if (this.status.get() != 3) {
            Trace.info("RtcEngineImpl_J", "status not running");
        } else {
            if (this.eventHandler != null) {
                this.eventHandler.onDisconnectServer();
            }

        }
    }

    @Override
    public final void onSelfLeave() {
        Trace.info("RtcEngineImpl_J", "onSelfLeave");
        if (this.eventHandler != null) {
            this.eventHandler.onLeaveChannel();
        }

    }

    @Override
    public final void onPeerDisconnected() {
        Trace.info("RtcEngineImpl_J", "onPeerDisconnected");
    }

    /**
     * Stores the quality (which lengthens the key frame throttle) and forwards it to the app; this
     * call is made on the callback's thread, not posted.
     */
    @Override
    public final void onNetChange(final long userId, int quality) {
        Trace.info("RtcEngineImpl_J", "onNetChange->" + quality);
        if (this.status.get() != 3) {
            Trace.info("RtcEngineImpl_J", "status not running");
        } else {
            this.networkQuality = quality;
            if (this.eventHandler != null) {
                this.eventHandler.onNetworkQuality(userId, quality);
            }

        }
    }

    /**
     * Applies the rate to the native send codec whenever a voice engine exists; the status check
     * only logs. It always returns 0.
     */
    @Override
    public final int onVoiceBitrate(int rate) {
        Trace.info("RtcEngineImpl_J", "Voice bitrate->" + rate);
        if (this.status.get() != 3) {
            Trace.info("RtcEngineImpl_J", "status not running");
        }

        if (this.voiceEngine != null) {
            VoiceEngine voice = this.voiceEngine;
            long codecRate = rate;
            if (voice.nativeEngine.acquire(false)) {
                VoiceEngineNative nativeEngine = voice.nativeEngine;
                nativeEngine.setSendCodecRate(nativeEngine.nativeHandle, codecRate);
            }
            voice.nativeEngine.release();
        }

        return 0;
    }

    @Override
    public final void onPeerNetTypeChange(int netType) {
        Trace.info("RtcEngineImpl_J", "onPeerNetTypeChange->" + netType);
        if (this.status.get() != 3) {
            Trace.info("RtcEngineImpl_J", "status not running");
        } else {
            BitrateController.getInstance().updatePeerNet(netType);
        }
    }

    @Override
    public final void onProtocolIncompatible(int code) {
        Trace.info("RtcEngineImpl_J", "onProtocolIncompatible->" + code);
        if (this.status.get() != 3) {
            Trace.info("RtcEngineImpl_J", "status not running");
        } else {
            if (this.eventHandler != null) {
                this.eventHandler.onProtocolIncompatible(code);
            }

        }
    }

    /**
     * A negative maxGapSize asks the native engine for smaller packets and anything else for
     * larger. Returns -1 when not running or in live mode, otherwise the native result (0 if the
     * engine could not be acquired).
     */
    @Override
    public final int onVoicePacketSize(int maxGapSize) {
        Trace.info("RtcEngineImpl_J", "voice packet size->" + maxGapSize);
        if (this.status.get() != 3) {
            Trace.info("RtcEngineImpl_J", "status not running");
            return -1;
        } else if (this.isLiveMode()) {
            Trace.info("RtcEngineImpl_J", "adjest packet size unsupported in live mode");
            return -1;
        } else {
            VoiceEngine voice = this.voiceEngine;
            int result = 0;
            boolean decrease = maxGapSize < 0;
            if (voice.nativeEngine.acquire(false)) {
                VoiceEngineNative nativeEngine = voice.nativeEngine;
                result = nativeEngine.adjustPacketSize(nativeEngine.nativeHandle, decrease);
            }
            voice.nativeEngine.release();
            return result;
        }
    }

    /**
     * Applies the new rate only while the local stream is sending; returns -1 when not running and
     * 0 otherwise.
     */
    @Override
    public final int onVideoBitrate(int rate) {
        Trace.info("RtcEngineImpl_J", "Video bitrate->" + rate);
        if (this.status.get() != 3) {
            Trace.info("RtcEngineImpl_J", "status not running");
            return -1;
        } else {
            if (this.videoEngine.localStream.isSending()) {
                this.videoEngine.localStream.setBitrate(rate);
            }

            return 0;
        }
    }

    /**
     * Commands are handled only from uids currently in the users map, so messages from unknown or
     * departed users are dropped.
     */
    @Override
    public final void onReceiveNotify(byte[] data, long uid) {
        if (data != null && this.syncManager != null) {
            if (this.users.containsKey(uid)) {
                this.syncManager.handleCommand(new String(data), uid);
            }

        }
    }

    /**
     * Clears the pending flag whatever the result; only code 200 switches liveMode on.
     */
    @Override
    public final void onStartLiveResult(int errCode) {
        synchronized (this.liveLock) {
            this.liveStarting = false;
            if (errCode == 200) {
                this.liveMode = true;
            }
        }

        if (this.eventHandler != null) {
            this.eventHandler.onStartLiveResult(errCode);
        }

    }

    /**
     * Clears the pending flag; only code 200 switches liveMode off.
     */
    @Override
    public final void onStopLiveResult(int errCode) {
        synchronized (this.liveLock) {
            this.liveStarting = false;
            if (errCode == 200) {
                this.liveMode = false;
            }
        }

        if (this.eventHandler != null) {
            this.eventHandler.onStopLiveResult(errCode);
        }

    }

    /**
     * Audio packets are dropped unless the network engine's state is 1.
     */
    @Override
    public final void sendAudio(byte[] data, int len, int channel) {
        if (this.netEngine != null && this.netEngine.state.get() == 1) {
            Netlib.sendAudio(data, len, channel);
        }

    }

    @Override
    public final void sendVideo(byte[] data, int len, int channel) {
        if (this.netEngine != null && this.netEngine.state.get() == 1) {
            Netlib.sendVideo(data, len, channel);
        }

    }

    /**
     * Starts or stops the user's voice playout only when the native playing state differs from the
     * request; otherwise it does nothing.
     */
    @Override
    public final synchronized void muteRemoteAudioStream(final long userId, boolean muted) {
        if (muted) {
            if (!this.remoteAudioStreamMuted(userId)) {
                this.stopVoicePlayout(userId);
                return;
            }
        } else if (this.remoteAudioStreamMuted(userId)) {
            this.startVoicePlayout(userId);
            return;
        }
    }

    /**
     * Mutes the native voice engine and stores the flag; peers are notified only after the call is
     * established. Audience members get false.
     */
    @Override
    public final synchronized boolean muteLocalAudioStream(boolean muted) {
        if (this.isAudienceRole()) {
            Trace.info("RtcEngineImpl_J", "audience unsupported muteLocalAudioStream");
            return false;
        } else {
            this.voiceEngine.setMute(muted);
            this.localAudioMuted = muted;
            if (this.callEstablished) {
                this.notifySync(SyncManager.SyncType.SYNC_AUDIO_MUTE, -1L);
            }

            return true;
        }
    }

    @Override
    public final synchronized boolean localAudioStreamMuted() {
        // Reads the native mute state rather than the localAudioMuted field; if the engine cannot
        // be acquired, it reports unmuted.
        VoiceEngine voice = this.voiceEngine;
        boolean muted = false;
        if (voice.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voice.nativeEngine;
            muted = nativeEngine.isMute(nativeEngine.nativeHandle);
        }
        voice.nativeEngine.release();
        return muted;
    }

    @Override
    public final synchronized boolean remoteAudioStreamMuted(long userId) {
        // A user whose playout cannot be confirmed as playing, including when the native engine is
        // unavailable, reads as muted.
        VoiceEngine voice = this.voiceEngine;
        boolean playing;
        if (voice.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voice.nativeEngine;
            playing = nativeEngine.playing(nativeEngine.nativeHandle, userId);
        } else {
            playing = false;
        }
        voice.nativeEngine.release();
        return !playing;
    }

    @Override
    public final synchronized boolean isSpeakerOn() {
        return this.audioDeviceManager.currentRoute == AudioDeviceManager.AudioRoute.SPEAKER_PHONE;
    }

    @Override
    public final synchronized void setSpeakerOn(boolean on) {
        this.audioDeviceManager.setSpeakerphoneOn(on);
    }

    /**
     * Sends a text command as UTF-8 to one receiver, but only once the call is established, the
     * engine is running and the network state is 1.
     */
    @Override
    public final void sendCommand(String command, long recver) {
        if (this.callEstablished && this.status.get() == 3 && this.netEngine != null) {
            if (this.netEngine.state.get() == 1) {
                byte[] bytes = command.getBytes(Charset.forName("UTF-8"));
                Netlib.sendNotify(bytes, bytes.length, recver);
            }
        } else {
            Trace.info("RtcEngineImpl_J", "can not send command");
        }
    }

    @Override
    public final void onMuteStatusChange(final long userId, final boolean mute) {
        Trace.info("RtcEngineImpl_J", "onMuteStatusChange->" + userId + "#" + mute);
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onUserMuteAudio(userId, mute);
                }

            }
        });
    }

    /**
     * Reported only in video mode, and the app receives the negation of cameraOff.
     */
    @Override
    public final void onCameraStatusChange(final long userId, final boolean cameraOff) {
        Trace.info("RtcEngineImpl_J", "onCameraStatusChange->" + userId + "#" + cameraOff);
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    if (RtcEngineImpl.this.rtcConfig.rtcMode == 2) {
                        RtcEngineImpl.this.eventHandler.onUserMuteVideo(userId, !cameraOff);
                    }

                }
            }
        });
    }

    @Override
    public final void onRtcModeChange(final long userId, final int rtcMode) {
        Trace.info("RtcEngineImpl_J", "onRtcModeChange->" + userId + "#" + rtcMode);
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    // Mode 2 is reported as a switch to video; every other mode is reported as a
                    // switch to audio.
                    if (rtcMode == 2) {
                        RtcEngineImpl.this.eventHandler.onUserSwitchToVideo(userId);
                    } else {
                        RtcEngineImpl.this.eventHandler.onUserSwitchToAudio(userId);
                    }

                }
            }
        });
    }

    @Override
    public final void onRecordStatusChange(final long userId, final boolean recording) {
        Trace.info("RtcEngineImpl_J", "onRecordStatusChange->" + userId + "#" + recording);
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onUserRecordStatusChange(userId, recording);
                }

            }
        });
    }

    @Override
    public final void onFirstVideoFrameAvailable(final long userId) {
        Trace.info("RtcEngineImpl_J", "onFirstVideoFrameAvailable->" + userId);
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onFirstVideoFrameAvailable(userId);
                }

            }
        });
    }

    /**
     * Maps video device events to app codes: 1–5 → 1001–1005, 10 → 1110, 11 → 1111, anything else
     * 0.
     */
    @Override
    public final void onVideoDeviceEvent(long localUid, final int eventType, final String errMsg) {
        Trace.info("RtcEngineImpl_J", "onVideoDeviceEvent->" + localUid + "#" + eventType + "#" + errMsg);
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    int code = 0;
                    switch (eventType) {
                        case 1:
                            code = 1001;
                            break;
                        case 2:
                            code = 1002;
                            break;
                        case 3:
                            code = 1003;
                            break;
                        case 4:
                            code = 1004;
                            break;
                        case 5:
                            code = 1005;
                            break;
                        default:
                            switch (eventType) {
                                case 10:
                                    code = 1110;
                                    break;
                                case 11:
                                    code = 1111;
                                    break;
                                default:
                                    break;
                            }
                    }

                    RtcEngineImpl.this.eventHandler.onDeviceEvent(code, errMsg);
                }

            }
        });
    }

    /**
     * Asks the peer for a key frame at most once per (networkQuality + 1) seconds, and never in
     * multi mode. Example: quality 2 → more than 3000 ms must pass since the last request.
     */
    @Override
    public final void requestRemoteKeyFrame(long userId) {
        // throttle requests, waiting longer on worse networks
        if (!this.multiMode && SystemClock.elapsedRealtime() - this.lastKeyFrameRequestTime > (this.networkQuality + 1) * 1000) {
            this.notifySync(SyncManager.SyncType.REQ_VIDEO_KEY_FRAME, userId);
            Trace.info("RtcEngineImpl_J", "request remote key frame!");
            this.lastKeyFrameRequestTime = SystemClock.elapsedRealtime();
        }

    }

    @Override
    public final void onVideoFpsReported(final long userId, final int fps) {
        if (this.videoFpsReported) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (RtcEngineImpl.this.eventHandler != null) {
                        RtcEngineImpl.this.eventHandler.onVideoFpsReported(userId, fps);
                    }

                }
            });
        }
    }

    @Override
    public final void onFirstFrameRendered(final long userId) {
        Trace.info("RtcEngineImpl_J", "onFirstFrameRendered->" + userId);
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onFirstVideoFrameRendered(userId);
                }

            }
        });
    }

    @Override
    public final void onFrameResolutionChanged(final long userId, final int w, final int h, final int rotation) {
        Trace.info("RtcEngineImpl_J", "onFrameResolutionChanged->" + userId + "#" + w + "x" + h + ":" + rotation);
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onVideoFrameResolutionChanged(userId, w, h, rotation);
                }

            }
        });
    }

    @Override
    public final void onSnapshot(final long userId, final boolean ok, final String filepath) {
        Trace.info("RtcEngineImpl_J", "onSnapshot->" + userId + "#" + ok);
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onTakeSnapshotResult(userId, ok, filepath);
                }

            }
        });
    }

    @Override
    public final void onVideoCapturerStarted(final boolean bLocal) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onVideoCapturerStarted(bLocal);
                }

            }
        });
    }

    @Override
    public final void onVideoCapturerStopped() {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onVideoCapturerStopped();
                }

            }
        });
    }

    @Override
    public final int onVideoFrameFilter(NRtcVideoFrame videoFrame) {
        // Without an app handler the frame filter returns 0.
        return this.eventHandler != null ?
                this.eventHandler.onVideoFrameFilter(videoFrame)
                : 0;
    }

    @Override
    public final void onRequestKeyFrame(long userId) {
        Trace.info("RtcEngineImpl_J", "onRequestKeyFrame->" + userId);
        this.videoEngine.localStream.requestKeyFrame();
    }

    /**
     * Low storage stops recording with error code 1 so the app can tell it from a normal stop.
     */
    @Override
    public final void onLowStorage(long userId) {
        Trace.error("RtcEngineImpl_J", "onRecordWarning ->" + userId);
        this.stopRecorderImpl2(1);
    }

    /**
     * Pushes the controller's current audio, RTT and video thresholds and the video quality to the
     * network, each only while its state is 1. The video quality is also stored locally; the flags
     * only decide which bitrates are logged.
     */
    @Override
    public final void onBitrateChanged(boolean all, boolean audioChanged, boolean videoChanged) {
        BitrateConfig video = BitrateController.getInstance().getVideoBitrate();
        BitrateConfig audio1 = BitrateController.getInstance().getAudioBitrate();
        NetworkEngine netEngine = this.netEngine;
        int audioMax = audio1.max;
        int audioMin = audio1.min;
        int rttMax = BitrateController.getInstance().getRttMaxThreshold();
        int rttMin = BitrateController.getInstance().getRttMinThreshold();
        int videoMax = video.max;
        int videoMin = video.min;
        int videoInitial = video.initial;
        if (netEngine.state.get() == 1) {
            Netlib.setAudioRateAndRttThreshold(audioMax, audioMin, rttMax, rttMin);
            Netlib.setVideoRateThreshold(videoInitial, videoMax, videoMin);
        }
        this.videoQuality = BitrateController.getInstance().getVideoQuality();
        NetworkEngine qualityEngine = this.netEngine;
        int quality = this.videoQuality;
        if (qualityEngine.state.get() == 1) {
            Netlib.setVideoQuality(quality);
        }
        if (all || videoChanged) {
            Trace.info("RtcEngineImpl_J", "video bitrate -> " + video.toString());
        }

        if (all || audioChanged) {
            Trace.info("RtcEngineImpl_J", "audio bitrate -> " + audio1.toString());
        }

    }

    /**
     * Reports the new connection type to the app. Any type other than 70 triggers a reconnect
     * attempt, delayed by one second for userType 2 and immediate otherwise.
     */
    @Override
    public final void onConnectionTypeChanged(final int status) {
        Trace.info("RtcEngineImpl_J", "onConnectionTypeChanged (" + status + ")");
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onConnectionTypeChanged(status);
                }

            }
        });
        if (status != 70) {
            if (this.rtcConfig.userType == 2) {
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        RtcEngineImpl.this.refreshReconnecting();
                    }
                }, 1000L);
            } else {
                this.refreshReconnecting();
            }
        }

    }

    /**
     * Maps audio device events 1–5 to app codes 3001–3005; any other event becomes 0.
     */
    @Override
    public final void onAudioDeviceEvent(final int event, final String errMsg) {
        Trace.info("RtcEngineImpl_J", "onAudioDeviceEvent->" + event + "#" + errMsg);
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    int code = 0;
                    switch (event) {
                        case 1:
                            code = 3001;
                            break;
                        case 2:
                            code = 3002;
                            break;
                        case 3:
                            code = 3003;
                            break;
                        case 4:
                            code = 3004;
                            break;
                        case 5:
                            code = 3005;
                            break;
                        default:
                            break;
                    }

                    RtcEngineImpl.this.eventHandler.onDeviceEvent(code, errMsg);
                }

            }
        });
    }

    @Override
    public final int onAudioFrameFilter(NRtcAudioFrame audioFrame) {
        return this.eventHandler != null ?
                this.eventHandler.onAudioFrameFilter(audioFrame)
                : 0;
    }

    /**
     * Copies the first count entries into the reusable buffers, replacing stream id 0 with the
     * local uid, and posts them to the app. The buffers are only enlarged, so the app must read
     * just count entries.
     */
    @Override
    public final void onReportSpeaker(final int count, long[] streamIds, int[] volumes, final int totalVolume) {
        if (this.speakerIds == null || this.speakerVolumes == null || this.speakerIds.length < count) {
            this.speakerIds = new long[count];
            this.speakerVolumes = new int[count];
        }

        for (int i = 0; i < count; ++i) {
            long id = streamIds[i];
            int volume = volumes[i];
            // id 0 stands for the local user
            if (id == 0L) {
                id = this.rtcConfig.userId;
            }

            this.speakerIds[i] = id;
            this.speakerVolumes[i] = volume;
        }

        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    RtcEngineImpl.this.eventHandler.onReportSpeaker(count, RtcEngineImpl.this.speakerIds,
                            RtcEngineImpl.this.speakerVolumes, totalVolume);
                }

            }
        });
    }

    /**
     * Maps mixing events 1 → 3101, 2 → 3102, 4 → 3104; any other event becomes 0.
     */
    @Override
    public final void onAudioMixingEvent(final int event) {
        Trace.info("RtcEngineImpl_J", "onAudioMixingEvent->" + event);
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (RtcEngineImpl.this.eventHandler != null) {
                    int code = 0;
                    switch (event) {
                        case 1:
                            code = 3101;
                            break;
                        case 2:
                            code = 3102;
                            break;
                        case 4:
                            code = 3104;
                            break;
                        default:
                            break;
                    }

                    RtcEngineImpl.this.eventHandler.onAudioMixingEvent(code);
                }

            }
        });
    }

    /**
     * Maps a protocol version to the video protocol: 12 → 1, 13 or higher → 2, and anything else
     * (for example 11) → 0.
     */
    private static int protocolVersionOf(int version) {
        return (version == 12) ? 1 : ((version >= 13) ? 2 : 0);
    }
}
