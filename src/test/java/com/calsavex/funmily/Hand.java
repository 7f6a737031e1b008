/*
 * Static helpers that act for the user and for the phone's other apps during job tests. Most taps
 * are preceded by `pause`, which runs the main looper's clock forward 600 ms. Activities started
 * for a result are answered by hand: `photo` writes a picture where the request asks, and `answer`
 * builds the started screen, runs the test's actions on it, waits for it to finish and returns its
 * result. `ok`, `pick` and `toast` look up the latest dialogs and toasts. `ask` and `player` query
 * the server directly over HTTP.
 */
package com.calsavex.funmily;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.ServerStandIn;

/** What the user's hand and the phone's other apps do for a job test: pick a menu item, take a photo. */
public final class Hand {

	/** The pause before a tap: the screen's opening animation is over (600 ms of the main looper's clock). */
	public static void pause() {
		// `idleFor` moves the main looper's clock forward and runs every task that falls due
		// within the 600 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** Taps the view (after a pause) and tells which screen the activity opened. */
	public static String opens(Activity a, View tap) {
		pause();
		// Older queued intents are cleared first, so the class name returned is the one this tap
		// started. The tap must start an activity.
		shadowOf(a).clearNextStartedActivities();
		tap.performClick();
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** Waits for the toast with this text. */
	public static boolean toast(String text) throws Exception {
		// Allows up to 8 s for the latest toast to show exactly this text.
		return Looping.until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 8000);
	}

	/**
	 * The view with this id must be an EditText. Any other view fails with a ClassCastException.
	 */
	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Fills the phone form (RegisterActivity) with the SMS code the server sent, and submits it. */
	public static void phoneForm(Activity r, ServerStandIn server, String mobile, String password) throws Exception {
		pause();
		type(r, R.id.tv_username, mobile);
		r.findViewById(R.id.tv_sendcode).performClick();
		// Polls for up to 5 s until the server has recorded the code sent to this number.
		Looping.until(() -> server.smsCode(mobile) != null, 5000);
		type(r, R.id.tv_code, server.smsCode(mobile));
		type(r, R.id.tv_password, password);
		type(r, R.id.tv_repassword, password);
		// A second pause falls between filling in the form and submitting it.
		pause();
		r.findViewById(R.id.tv_submit).performClick();
	}

	/** Taps the item of the menu dialog (ContextMenuDialog) last shown. */
	public static void pick(String title) {
		// The menu's entries are the children of the library's menu-items container, and each one
		// is read as a TextView.
		ViewGroup items = ShadowDialog.getLatestDialog().findViewById(com.obtazo.library.R.id.obtazo_core_menu_items);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (title.equals(((TextView) items.getChildAt(i)).getText().toString())) {
				items.getChildAt(i).performClick();
				return;
			}
		}
		// If no entry has this exact title the test fails, rather than carrying on without the
		// tap.
		throw new AssertionError("no menu item " + title);
	}

	/** Plays the album or the cropper the activity started: a picture (where it asked), then OK. */
	public static void photo(Activity a, int colour) throws Exception {
		pause();
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		// If the request names an output Uri (a camera or crop request), the picture is written
		// there and the returned intent carries no data. Otherwise a cache file is written and its
		// Uri is returned as the data.
		Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The colour is part of the file name, so pictures of different colours never overwrite
		// each other.
		Uri picked = out != null ? null : Uri.fromFile(new File(a.getCacheDir(), "picked" + colour + ".png"));
		Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		picture.eraseColor(colour);
		// Whichever of `out` and `picked` applies, it must be a file Uri, because only its path is
		// opened.
		try (FileOutputStream file = new FileOutputStream((out != null ? out : picked).getPath())) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
	}

	/**
	 * The callback may throw checked exceptions, which lets lambdas call helpers such as `type`,
	 * `pause` and assertions.
	 */
	public interface Act<T> {
		void on(T screen) throws Exception;
	}

	/** Opens the screen the activity started for a result, lets the user act there, hands its result back. */
	public static <T extends Activity> void answer(Activity a, Class<T> cls, Act<T> act) throws Exception {
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		// The started screen is built from the exact intent the caller sent, so it sees the same
		// extras.
		T screen = Robolectric.buildActivity(cls, asked.intent).setup().get();
		pause();
		act.on(screen);
		// The result is handed back after up to 5 s, whether or not the screen finished in that
		// time.
		Looping.until(screen::isFinishing, 5000);
		shadowOf(a).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Taps OK on the alert dialog showing this message (once the app's answer came). */
	public static void ok(String message) throws Exception {
		// A one-element array lets the polling lambda hand the matching dialog out.
		final Dialog[] shown = new Dialog[1];
		assertTrue(message, Looping.until(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				TextView m = d.findViewById(android.R.id.message);
				// Every shown dialog is checked on each poll, and the last one still showing with
				// this exact message wins.
				shown[0] = d.isShowing() && m != null && message.equals(m.getText().toString()) ? d : shown[0];
			}
			return shown[0] != null;
		}, 5000));
		// `button1` is the alert dialog's positive button.
		shown[0].findViewById(android.R.id.button1).performClick();
	}

	/** What the stand-in server keeps of a player: its getPlayer reply, asked with the player's id. */
	public static JSONObject player(ServerStandIn server, String playerId) throws Exception {
		// The player's id goes in the `playerId` header with an empty form. The reply's
		// items.playerInfo object is returned.
		return ask(server, "login/userHandler/getPlayer", "playerId", playerId, "").getJSONObject("items").getJSONObject("playerInfo");
	}

	/** A POST with one header and a form; the reply's JSON. */
	public static JSONObject ask(ServerStandIn server, String path, String header, String value, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setRequestProperty(header, value);
		// Turning on output makes HttpURLConnection send a POST carrying the form bytes.
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			// The whole body is read as UTF-8 and parsed as one JSON object.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
