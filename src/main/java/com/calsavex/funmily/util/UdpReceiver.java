/*
 * A single shared instance listens for UDP datagrams on port 10000 on a background thread. It
 * decodes each packet as UTF-8 and passes every non-empty result to each registered listener.
 * start() runs the receive loop, and stop() ends it by closing the socket and dropping all
 * listeners.
 */
package com.calsavex.funmily.util;

import android.text.TextUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UdpReceiver implements Runnable {

	private DatagramSocket ds = null;
	private DatagramPacket dp = null;
	private int mListenPort = 10000;
	private boolean mStop = false;
	private List<UdpReceiveListener> mUdpReceiveListeners;
	private static UdpReceiver udpReceiver = new UdpReceiver();

	private UdpReceiver() {
		// buf is already set here because instance field initializers run before the constructor
		// body, wherever they are declared.
		dp = new DatagramPacket(buf, 0, buf.length);
		mUdpReceiveListeners = new CopyOnWriteArrayList<>();
	}

	public interface UdpReceiveListener {
		public void onReceive(String msg);
	}

	public static UdpReceiver getInstance() {
		return udpReceiver;
	}

	public void addUdpReceiveListener(UdpReceiveListener mUdpReceiveListener) {
		if (!mUdpReceiveListeners.contains(mUdpReceiveListener)) {
			mUdpReceiveListeners.add(mUdpReceiveListener);
		}
	}

	public void removeUdpReceiveListener(
			UdpReceiveListener mUdpReceiveListener) {
		if (mUdpReceiveListeners.contains(mUdpReceiveListener)) {
			mUdpReceiveListeners.remove(mUdpReceiveListener);
		}
	}

	private Thread mUdpListener = new Thread(this);

	public void start() {
		if (mUdpListener == null || mUdpListener.isAlive()) {
			System.out.println("Thread:"
					+ Thread.currentThread().getName()
					+ " has already started! ");
		} else {
			mStop = false;
			try {
				// A thread that has already finished throws IllegalThreadStateException on
				// start(), so a restart after stop() creates a fresh Thread.
				mUdpListener.start();
			} catch (IllegalThreadStateException e) {
				mUdpListener = new Thread(this);
				mUdpListener.start();
			}
		}
	}

	public void stop() {
		mStop = true;
		if (mUdpReceiveListeners != null) {
			mUdpReceiveListeners.clear();
		}
		if (ds != null) {
			ds.close();
			ds = null;
		}
	}

	byte[] buf = new byte[1024];

	@Override
	public void run() {
		try {
			while (!mStop) {
				// A new socket is bound for each datagram and closed after the listeners run. When
				// stop() closes it, receive throws SocketException, which ends the loop.
				ds = new DatagramSocket(mListenPort);
				Arrays.fill(buf, (byte) 0);
				// Any part of a datagram beyond the 1024 bytes of buf is discarded.
				ds.receive(dp);
				String s = new String(dp.getData(), 0, dp.getLength(), "UTF-8");
				if (mUdpReceiveListeners != null && !TextUtils.isEmpty(s)) {
					for (UdpReceiveListener l : mUdpReceiveListeners) {
						l.onReceive(s);
					}
				}

				if (ds != null) {
					ds.close();
				}
			}
		} catch (SocketException e) {
			mStop = true;
		} catch (IOException e) {
			e.printStackTrace();
			mStop = true;
		}
	}
}
