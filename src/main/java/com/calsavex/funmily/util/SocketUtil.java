/*
 * Keeps a TCP client connection to one host and port alive on its own thread, retries after
 * failures, and turns each received chunk of text into callbacks on a SocketListener. The
 * constructor stores the address and starts the thread at once, so setSocketListener is normally
 * called after the loop has already begun. run() schedules a heartbeat timer and then loops:
 * connect, read and dispatch, close, sleep. The loop ends when setStop() is called or when 300
 * attempts in a row receive nothing. The output stream field is shared by the read loop, the
 * heartbeat task and send(), and it is null whenever no connection is open.
 */
package com.calsavex.funmily.util;

import android.text.TextUtils;
import android.util.Log;

import com.calsavex.funmily.model.RemoteBean;
import com.obtazo.library.util.MainHandlerUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketUtil extends Thread {
    public static final String TAG = "SocketUtil";

    /**
     * Callbacks for the events decoded in run(). The type, subType and value numbers in the member
     * comments are the RemoteBean fields that the dispatch chain tests. onReceive, onDisconnect,
     * onPlayBackOpen and onPlayBackClose are called directly on the socket thread. Every other
     * callback is wrapped in a Runnable and handed to MainHandlerUtil.post.
     */
    public interface SocketListener {
        void onReceive(String msg);

        /**
         * 连接中断
         */
        void onDisconnect();

        // --sub 2
        void onSongChange();

        // --sub 3
        void onSongRestart();

        // --sub 7
        void onSongPause();

        // --sub 7
        void onSongResume();

        // --sub 13 0
        void onSongAcc();

        // --sub 13 1
        void onSongOri();

        // --type 13 0
        void onCameraClose();

        // --type 13 1
        void onCameraOpen();

        // --type 6
        void onVolumeChange(int volume);

        // --type 14 1
        void onBoxOnline();

        // --type 14 2
        void onBoxOffline();

        // --type 15
        void onBoxNameChange(String msg);

        // --type 16 sub 0, value 0
        void onBoxAppBackGround();

        // --type 16 sub 0, value 1
        void onBoxAppForeground();

        /**
         * --type 9 sub 15
         */
        void onRecordChange();

        /**
         * 录播打开
         */
        void onPlayBackOpen();

        /**
         * 录播关闭
         */
        void onPlayBackClose();

        /**
         * 直播打开
         */
        void onLiveOpened();

        /**
         * 直播关闭
         */
        void onLiveClosed();
    }

    private String mIp;
    private int mPort;

    /**
     * Upper bound for attempts in a row. mTryCount is reset to 0 after every received message, so
     * only 300 attempts that receive nothing end the thread. Each attempt is followed by a 5
     * second sleep, which adds up to about 25 minutes of waiting.
     */
    private int MAX_RETRY = 300;
    private int mTryCount = 0;
    /**
     * The socket and its two streams are replaced on each connection attempt and set back to null
     * in the finally block, which is how send() and the heartbeat tell that no connection is open.
     */
    private Socket mClient = null;
    private OutputStream out = null;
    private InputStream input = null;
    /**
     * A single read fills at most 20480 bytes, and each read result is handled as one whole
     * message.
     */
    private byte[] buffer = new byte[20480];
    private SocketListener mSocketListener;
    private Timer mHeartBeatTimer = new Timer();
    /**
     * Set to true once a socket connects and to false in every catch block. Callers read it
     * through isConnected().
     */
    private boolean isConnected = false;
    /**
     * Remembers the last online or offline state of the box, so repeated messages notify only on a
     * change. Only the type 14 branches write it, so its value carries across reconnects.
     */
    private boolean isBoxOnline = false;
    /**
     * Checked by the retry loop, the read loop and the heartbeat. It is set by setStop() and set
     * again when run() ends, so isStoped() also returns true after the retries are used up.
     */
    public boolean mStop = false;
    /**
     * Read once, when run() schedules the heartbeat. Changing it after that does not alter the
     * running timer.
     */
    public int mHeartBeatPeriod = 60 * 1000;
    private TimerTask mHeartBeat = new TimerTask() {

        @Override
        public void run() {
            // Writes "1" every period while an output stream is open. A failed write is only
            // printed; it neither ends the connection nor starts a reconnect.
            if (!mStop) {
                if (out != null) {
                    try {
                        System.out.println("--- heart beat ---");
                        out.write("1".getBytes(UTF8));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    public String UTF8 = "utf-8";

    /**
     * Because the thread starts here, run() may already be connecting before the caller gets the
     * object back.
     */
    public SocketUtil(String ip, int port) {
        mIp = ip;
        mPort = port;
        start();
    }

    /**
     * interrupt() cuts the 5 second retry sleep short so the loop sees mStop. A thread blocked in
     * input.read on a plain Socket is not woken by an interrupt, so in that case the exit waits
     * until the read returns or times out.
     */
    public void setStop() {
        mStop = true;
        interrupt();
    }

    public boolean isStoped() {
        return mStop;
    }

    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public void run() {
        super.run();

        // With a delay of 0 the first beat runs at once. If no connection is open yet, out is null
        // and that beat writes nothing.
        mHeartBeatTimer.schedule(mHeartBeat, 0, mHeartBeatPeriod);

        while (mTryCount < MAX_RETRY && !mStop) {
            try {
                // 连接socket
                mClient = new Socket(mIp, mPort);
                // If nothing arrives for 10 minutes, read throws SocketTimeoutException. That path
                // reports a disconnect and then leads to a reconnect attempt after the sleep.
                mClient.setSoTimeout(10 * 60 * 1000);
                mClient.setKeepAlive(true);
                out = mClient.getOutputStream();
                input = mClient.getInputStream();
                if (mClient.isConnected()) {
                    isConnected = true;
                    int len = 0;
                    // The loop ends on end of stream (-1), when mStop is set, or when an exception
                    // leaves the try block.
                    while (!mStop && out != null && input != null && (len = input.read(buffer)) != -1) {
                        // The chunk is decoded as UTF-8 and trimmed, so a trailing newline or
                        // surrounding whitespace does not defeat the brace test below.
                        String msg = new String(buffer, 0, len, UTF8).trim();
                        if (mSocketListener != null) {
                            // Every chunk, JSON or not, goes to onReceive first, on this socket
                            // thread.
                            mSocketListener.onReceive(msg);
                        }
                        //---- 先判断是不是json 然后在解析json
                        try {
                        // Only a trimmed chunk that both starts with { and ends with } is parsed.
                        // The fields used for dispatch come from the nested "items" object, which
                        // optJSONObject returns as null when it is absent.
                        if (msg.startsWith("{") && msg.endsWith("}")) {
                            JSONObject json = new JSONObject(msg);
                            JSONObject js = json.optJSONObject("items");
                            RemoteBean remote = new RemoteBean(js);
                            // The branches form one if/else chain tested in order, keyed on type,
                            // subType and often value, and the first match wins. For example, type
                            // 9, subType 7, value 1 fails the pause branch because value is not 0,
                            // then matches the next branch and posts onSongResume. Type 9 with
                            // subType 5, 6 or 12 matches a branch that takes no action.
                            if (remote.subType == 2 && remote.type == 9) {
                                // 下一首歌
                                if (mSocketListener != null) {
                                    MainHandlerUtil.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            mSocketListener.onSongChange();
                                        }
                                    });
                                }
                            } else if (remote.subType == 3 && remote.type == 9 && remote.value == 0) {
                                // 重唱
                                if (mSocketListener != null) {
                                    MainHandlerUtil.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            mSocketListener.onSongRestart();
                                        }
                                    });
                                }
                            } else if (remote.subType == 5 && remote.type == 9) {
                                // 节拍
                            } else if (remote.subType == 6 && remote.type == 9) {
                                // 节奏
                            } else if (remote.subType == 7 && remote.type == 9 && remote.value == 0) {
                                //暂停
                                if (mSocketListener != null) {
                                    MainHandlerUtil.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            mSocketListener.onSongPause();
                                        }
                                    });
                                }
                            } else if (remote.subType == 7 && remote.type == 9 && remote.value == 1) {
                                // 播放
                                if (mSocketListener != null) {
                                    MainHandlerUtil.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            mSocketListener.onSongResume();
                                        }
                                    });
                                }
                            } else if (remote.subType == 8 && remote.type == 9 && remote.value == 0) {
                                // 录播模式打开
                                if (mSocketListener != null) {
                                    // Unlike the neighbouring branches, the playback open and
                                    // close callbacks run directly on the socket thread rather
                                    // than through MainHandlerUtil.post.
                                    Log.e(TAG, "onPlayBackOpen");
                                    mSocketListener.onPlayBackOpen();
                                }
                            } else if (remote.subType == 9 && remote.type == 9 && remote.value == 0) {
                                // 关闭
                                if (mSocketListener != null) {
                                    Log.e(TAG, "onPlayBackClose");
                                    mSocketListener.onPlayBackClose();
                                }
                            } else if (remote.subType == 12 && remote.type == 9) {
                                // 不处理
                            } else if (remote.subType == 13 && remote.type == 9 && remote.value == 0) {
                                // 伴奏
                                if (mSocketListener != null) {
                                    MainHandlerUtil.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            mSocketListener.onSongAcc();
                                        }
                                    });
                                }
                            } else if (remote.subType == 13 && remote.type == 9 && remote.value == 1) {
                                // 原唱
                                if (mSocketListener != null) {
                                    MainHandlerUtil.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            mSocketListener.onSongOri();
                                        }
                                    });
                                }
                            } else if (remote.subType == 0 && remote.type == 13 && remote.value == 0) {
                                // 摄像头关闭
                                if (mSocketListener != null) {
                                    MainHandlerUtil.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            mSocketListener.onCameraClose();
                                        }
                                    });
                                }
                            } else if (remote.subType == 0 && remote.type == 13 && remote.value == 1) {
                                // 摄像头打开
                                if (mSocketListener != null) {
                                    MainHandlerUtil.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            mSocketListener.onCameraOpen();
                                        }
                                    });
                                }
                            } else if (remote.subType == 0 && remote.type == 6) {
                                // 音量调节
                                final int volume = remote.value;
                                // volume was copied into a final local just above because the
                                // anonymous Runnable can capture only final locals, and the
                                // Runnable runs later than this line.
                                if (mSocketListener != null) {
                                    MainHandlerUtil.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            mSocketListener.onVolumeChange(volume);
                                        }
                                    });
                                }
                            } else if (remote.subType == 0 && remote.type == 14 && remote.value == 1) {
                                // 盒子上线
                                if (!isBoxOnline && mSocketListener != null) {
                                    // Online is reported only when the previous state was offline.
                                    // For example, two online messages in a row produce a single
                                    // onBoxOnline. isBoxOnline is set to true even when no
                                    // listener is registered.
                                    MainHandlerUtil.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSocketListener.onBoxOnline();
                                        }
                                    });
                                }
                                isBoxOnline = true;
                            } else if (remote.subType == 0 && remote.type == 14 && remote.value == 2) {
                                // 盒子下线
                                if (isBoxOnline && mSocketListener != null) {
                                    // Offline is reported only when the previous state was online,
                                    // so a repeated offline message is not passed on.
                                    MainHandlerUtil.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSocketListener.onBoxOffline();
                                        }
                                    });
                                }
                                isBoxOnline = false;
                            } else if (remote.subType == 0 && remote.type == 15) {
                                // 昵称变化
                                if (mSocketListener != null) {
                                    final String name = remote.msg;
                                    MainHandlerUtil.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSocketListener.onBoxNameChange(name);
                                        }
                                    });
                                }
                            } else if (remote.type == 16 && remote.subType == 0 && remote.value == 0) {
                                // 进入后台
                                if (mSocketListener != null) {
                                    MainHandlerUtil.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSocketListener.onBoxAppBackGround();
                                        }
                                    });
                                }
                            } else if (remote.type == 16 && remote.subType == 0 && remote.value == 1) {
                                // 进入前台
                                if (mSocketListener != null) {
                                    MainHandlerUtil.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSocketListener.onBoxAppForeground();
                                        }
                                    });
                                }
                            } else if (remote.subType == 15 && remote.type == 9 && remote.value == 0) {
                                // 折卷
                                if (mSocketListener != null) {
                                    MainHandlerUtil.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSocketListener.onRecordChange();
                                        }
                                    });
                                }
                            } else if (remote.type == 2 && remote.value == 1) {
                                // app 请求 打开直播
                                if (mSocketListener != null) {
                                    // The two type 2 branches test no subType, so any subType with
                                    // value 1 opens live and value -1 closes it. Other values
                                    // match no branch and are dropped.
                                    MainHandlerUtil.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSocketListener.onLiveOpened();
                                        }
                                    });
                                }
                            } else if (remote.type == 2 && remote.value == -1) {
                                // app 请求 关闭直播
                                if (mSocketListener != null) {
                                    MainHandlerUtil.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSocketListener.onLiveClosed();
                                        }
                                    });
                                }
                            }
                        }
                        } catch (JSONException e) {
                            // A chunk that looks like JSON but fails to parse is only printed, and
                            // the loop keeps reading.
                            e.printStackTrace();
                        }
                        // Every received chunk resets the retry count, parsed or not. So a
                        // connection that delivered data gets a fresh 300 attempts after it drops.
                        resetRetryNum();
                    }
                } else {
                    if (isConnected) {
                        mSocketListener.onDisconnect();
                    }
                    isConnected = false;
                }
            } catch (SocketTimeoutException e) {
                // 超时
                if (mSocketListener != null) {
                    // A read timeout, a refused connection and any other I/O error all report
                    // onDisconnect and clear isConnected; only the printed label differs.
                    // SocketTimeoutException and ConnectException are subclasses of IOException,
                    // so their catches must stay before the general one.
                    mSocketListener.onDisconnect();
                }
                isConnected = false;
                System.out.println("SocketTimeoutException --->" + e.toString());
            } catch (ConnectException e) {
                //连接不上
                if (mSocketListener != null) {
                    mSocketListener.onDisconnect();
                }
                isConnected = false;
                System.out.println("ConnectException --->" + e.toString());
            } catch (IOException e) {
                if (mSocketListener != null) {
                    mSocketListener.onDisconnect();
                }
                isConnected = false;
                System.out.println("IOException --->" + e.toString());
            } finally {
                // Each resource is closed and set to null, even after a normal end of stream.
                // Between attempts, send() and the heartbeat therefore see a null stream and write
                // nothing.
                if (out != null) {
                    try {
                        out.close();
                        out = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                        input = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (mClient != null) {
                    try {
                        mClient.close();
                        mClient = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                // Waits 5 seconds before the next attempt unless stopping. An interrupt from
                // setStop ends the wait early, and the loop condition then sees mStop.
                if (!mStop) {
                    System.out.println("sleep 5 second and try again ~");
                    sleep(5 * 1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The count rises after every pass, including one that connected and then closed. A
            // pass that received data had already reset the count to 0, so it ends at 1.
            mTryCount++;
            System.out.println("try reconnect:" + mTryCount);
        }

        // Reached when the retry limit is hit or mStop is set. The listener hears onDisconnect one
        // last time, and the timer is cancelled so its thread ends.
        System.out.println("-------------socket on the end ---------------");
        if (mSocketListener != null) {
            mSocketListener.onDisconnect();
        }

        if (mHeartBeat != null) {
            mHeartBeat.cancel();
        }
        if (mHeartBeatTimer != null) {
            mHeartBeatTimer.cancel();
        }
        mStop = true;
    }

    private void resetRetryNum() {
        mTryCount = 0;
    }

    public void setSocketListener(SocketListener listener) {
        mSocketListener = listener;
    }

    /**
     * Writes the text as UTF-8 bytes on the caller's thread, with no delimiter added. Null or
     * empty text, or having no open connection, only prints a message.
     */
    public void send(String msg) {
        if (out != null && !TextUtils.isEmpty(msg)) {
            try {
                out.write(msg.getBytes(UTF8));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("has not connect to the server");
        }
    }

}
