package com.calsavex.funmily;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.server.ServerStandIn;

/** What the user's hand and the phone's other apps do for a job test: pick a menu item, take a photo. */
public final class Hand {

	/** The pause before a tap: the screen's opening animation is over (600 ms of the main looper's clock). */
	public static void pause() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** Taps the item of the menu dialog (ContextMenuDialog) last shown. */
	public static void pick(String title) {
		ViewGroup items = ShadowDialog.getLatestDialog().findViewById(com.obtazo.library.R.id.obtazo_core_menu_items);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (title.equals(((TextView) items.getChildAt(i)).getText().toString())) {
				items.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Plays the album or the cropper the activity started: a picture (where it asked), then OK. */
	public static void photo(Activity a, int colour) throws Exception {
		pause();
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Uri picked = out != null ? null : Uri.fromFile(new File(a.getCacheDir(), "picked" + colour + ".png"));
		Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		picture.eraseColor(colour);
		try (FileOutputStream file = new FileOutputStream((out != null ? out : picked).getPath())) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
	}

	/** What the stand-in server keeps of a player: its getPlayer reply, asked with the player's id. */
	public static JSONObject player(ServerStandIn server, String playerId) throws Exception {
		return ask(server, "login/userHandler/getPlayer", "playerId", playerId).getJSONObject("items").getJSONObject("playerInfo");
	}

	/** A POST with one header; the reply's JSON. */
	public static JSONObject ask(ServerStandIn server, String path, String header, String value) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty(header, value);
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
