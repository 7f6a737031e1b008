/*
 * Static helpers with no shared state of their own. They read Constants for the connected box and
 * routerAddr, MApplication for the app's media folders, and Android services for audio, telephony
 * and the camera. Video paths flow from VideoCopysModel through getVideoPathAccordingType to
 * playMp4. The dialog builders form a chain: the short createAlertDialog and showDialog overloads
 * fill in defaults and call the full createAlertDialog, and createWarringDialog builds on
 * createDialog, which calls createDialog2.
 */
package com.calsavex.funmily.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.model.user.VideoCopysModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * App helpers: digests, box addresses, local video paths, camera, and the common dialogs.
 */
public final class Util {

	private static final AtomicInteger nextViewId = new AtomicInteger(1);

	/** MD5 of the text as lower-case hex */
	public static String getMessageDigest(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] d = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				// b & 0xff makes each byte non-negative, so each gives exactly two hex digits and
				// the result has 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** Puts the connected box's base in front of a box-relative path; full URLs stay as they are */
	public static String appendBoxAddress(String relPath) {
		// Null and any http or https URL are returned as they are.
		if (relPath == null || relPath.startsWith("http")) {
			return relPath;
		}
		String base = "";
		UdpReceiveModel box = Constants.getDeviceInfo();
		// The connected box's own address wins over routerAddr; with neither, base stays empty and
		// the path is returned unchanged.
		if (box != null) {
			base = box.getAddress();
		} else if (!TextUtils.isEmpty(Constants.routerAddr)) {
			// Only routerAddr gets a slash added; box.getAddress() is used exactly as given.
			base = Constants.routerAddr.endsWith("/") ? Constants.routerAddr : Constants.routerAddr + "/";
		}
		// For example, base B/ and path /x.jpg give B/x.jpg.
		if (relPath.startsWith("/") && base.endsWith("/")) {
			relPath = relPath.substring(1);
		}
		return base + relPath;
	}

	private static String fileName(String path) {
		// With no slash, lastIndexOf gives -1 and the whole string is returned.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String getKTVSavedFilePath(String videoPath) {
		return new File(MApplication.getInstance().getPersonal(), fileName(videoPath)).getPath();
	}

	public static String getPIPSavedFilePath(String videoPath) {
		return new File(MApplication.getInstance().getPIP(), fileName(videoPath)).getPath();
	}

	/** The local file of a video by its source type; a recorded sight keeps its own path */
	public static String getVideoPathAccordingType(VideoCopysModel model) {
		String path = model.getVideoPath();
		if (TextUtils.isEmpty(path)) {
			return "";
		}
		MApplication app = MApplication.getInstance();
		switch (model.getSourceType()) {
			case 0:
				return getKTVSavedFilePath(path);
			case 1:
				return getPIPSavedFilePath(path);
			case 2:
				// For example, /x/a.mp4 is kept as it is, while a bare a.mp4 or an http URL ending
				// in a.mp4 becomes a.mp4 inside the sight folder.
				return new File(path).isAbsolute() && !path.startsWith("http") ? path : new File(app.getSIGHT(), fileName(path)).getPath();
			case 3:
				return new File(app.getVIDEO_CALL(), fileName(path)).getPath();
			case 4:
				return new File(app.getCOURSE_PIP(), fileName(path)).getPath();
			case 1000:
				return new File(app.getExercise(), fileName(path)).getPath();
			default:
				return path;
		}
	}

	/** Opens the local file of the video in a player */
	public static void playMp4(Context context, VideoCopysModel model) {
		File file = new File(getVideoPathAccordingType(model));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "video/mp4");
		// Starting an activity from a non-Activity context needs a new task, or Android throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Bytes as megabytes with two decimals */
	public static String formatFileSize(long size) {
		// For example, 1572864 bytes give 1.50; the decimal mark follows the default locale.
		return String.format("%.2f", size / 1024f / 1024f);
	}

	/** Milliseconds as mm:ss (h:mm:ss from one hour) */
	public static String convertToReadableDuration(long millis) {
		// Partial seconds are dropped. For example, 3725000 ms is 3725 s, shown as 1:02:05, and
		// 65000 ms shows as 01:05.
		long s = millis / 1000;
		if (s >= 3600) {
			return String.format("%d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60);
		}
		return String.format("%02d:%02d", s / 60, s % 60);
	}

	/** The largest size with the video's aspect ratio that fits in the box */
	public static Point calculateProperSize(PointF box, PointF video) {
		// A missing or non-positive video size would give a zero or infinite scale, so the box
		// size is used as it is.
		if (video == null || video.x <= 0 || video.y <= 0) {
			return new Point((int) box.x, (int) box.y);
		}
		// The smaller ratio makes both sides fit. For example, a 1080x1920 box and a 640x480 video
		// give a scale of 1.6875 and a size of 1080x810.
		float scale = Math.min(box.x / video.x, box.y / video.y);
		return new Point((int) (video.x * scale), (int) (video.y * scale));
	}

	public static String getIMSI() {
		try {
			TelephonyManager tm = (TelephonyManager) MApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm.getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (Exception e) {
			// Covers a missing permission or no telephony service; callers get an empty string
			// either way.
			return "";
		}
	}

	public static void scanFile(Context context, String path) {
		// No MIME types and no callback are given, so the scan runs in the background and nobody
		// is told when it ends.
		MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
	}

	public static String readFileToString(String path) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// An unreadable file and an empty file both give an empty string.
			return "";
		}
	}

	public static int generateViewId() {
		return View.generateViewId();
	}

	public static boolean containsEmoji(String text) {
		if (text == null) {
			return false;
		}
		// Steps by code point, so a surrogate pair is read as one character.
		for (int i = 0; i < text.length(); ) {
			int cp = text.codePointAt(i);
			int type = Character.getType(cp);
			// An unpaired surrogate, an other-symbol character or any code point from 0x1F000 up
			// counts as a match.
			if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL || cp >= 0x1F000) {
				return true;
			}
			i += Character.charCount(cp);
		}
		return false;
	}

	public static boolean checkCameraHardware(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	/** The camera, or null when it can't be opened */
	public static Camera getCameraInstance(int cameraId) {
		try {
			// Camera.open throws when the id is missing or the camera is in use elsewhere; both
			// cases give null.
			return Camera.open(cameraId);
		} catch (Exception e) {
			return null;
		}
	}

	/** Silences (or restores) the system sounds, e.g. the shutter, while recording */
	public static void setMuteAll(Context context, boolean mute) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int dir = mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE;
		// Flag 0 adjusts both streams without showing the volume panel.
		am.adjustStreamVolume(AudioManager.STREAM_SYSTEM, dir, 0);
		am.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, dir, 0);
	}

	public static AlertDialog createAlertDialog(Context context, String msg, DialogInterface.OnClickListener listener,
			String positive, String negative) {
		// Defaults are no title and cancelable both by back and by touching outside.
		return createAlertDialog(context, msg, false, null, listener, positive, negative, true, true);
	}

	public static AlertDialog createAlertDialog(Context context, String msg, DialogInterface.OnClickListener listener,
			String positive, String negative, boolean cancelable, boolean cancelOnTouchOutside) {
		return createAlertDialog(context, msg, false, null, listener, positive, negative, cancelable, cancelOnTouchOutside);
	}

	public static AlertDialog createAlertDialog(Context context, String msg, boolean hasTitle, String title,
			DialogInterface.OnClickListener listener, String positive, String negative, boolean cancelable,
			boolean cancelOnTouchOutside) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(msg);
		if (hasTitle) {
			builder.setTitle(title);
		}
		if (positive != null) {
			// A null label leaves that button out; both buttons share one listener, which tells
			// them apart by the which argument.
			builder.setPositiveButton(positive, listener);
		}
		if (negative != null) {
			builder.setNegativeButton(negative, listener);
		}
		AlertDialog dialog = builder.create();
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
		return dialog;
	}

	/** A dialog of layout_util_dialog: the caller sets the clicks of btn_left and btn_right */
	public static Dialog createDialog(Context context, String msg, String left, String right, View.OnClickListener listener) {
		return createDialog2(context, null, msg, left, right, listener);
	}

	public static Dialog createDialog2(Context context, String title, String msg, String left, String right,
			View.OnClickListener listener) {
		Dialog dialog = new Dialog(context, R.style.util_dialog);
		dialog.setContentView(R.layout.layout_util_dialog);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_dialog_title);
		// An empty or null title hides the title view instead of leaving a blank line.
		if (TextUtils.isEmpty(title)) {
			tvTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setText(title);
		}
		((TextView) dialog.findViewById(R.id.tv_dialog_msg)).setText(msg);
		((TextView) dialog.findViewById(R.id.btn_submit)).setText(left);
		((TextView) dialog.findViewById(R.id.btn_cancel)).setText(right);
		// Without a listener the buttons get no click handler, so the caller must wire them.
		if (listener != null) {
			dialog.findViewById(R.id.btn_left).setOnClickListener(listener);
			dialog.findViewById(R.id.btn_right).setOnClickListener(listener);
		}
		return dialog;
	}

	/** A notice with one button that closes it */
	public static Dialog createWarringDialog(Activity activity, String msg, String btn) {
		// The right label and the listener are null; the right button is then hidden and the left
		// one only dismisses.
		final Dialog dialog = createDialog(activity, msg, btn, null, null);
		dialog.findViewById(R.id.btn_right).setVisibility(View.GONE);
		dialog.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	public static AlertDialog showDialog(String msg, DialogInterface.OnClickListener listener, Activity activity) {
		// The labels default to OK and Cancel in Chinese.
		return showDialog(msg, "确定", "取消", listener, activity);
	}

	public static AlertDialog showDialog(String msg, String positive, String negative,
			DialogInterface.OnClickListener listener, Activity activity) {
		AlertDialog dialog = createAlertDialog(activity, msg, listener, positive, negative);
		dialog.show();
		return dialog;
	}

	/** Tells why the screen can't go on and closes it when read */
	public static void showForceExitDialog(String msg, final Activity activity) {
		// A dialog is never shown for a missing or finishing activity.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// The dialog can't be cancelled in any way and has only a positive button, so the user's
		// only way out is the button that finishes the activity.
		createAlertDialog(activity, msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.finish();
			}
		}, "确定", null, false, false).show();
	}
}
