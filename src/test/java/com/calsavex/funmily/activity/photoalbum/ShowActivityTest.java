package com.calsavex.funmily.activity.photoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.photoalbum.choosepictures.Pictures;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.CompositionModel;
import com.calsavex.funmily.model.album.TemplateModel;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** 动感影集 editor: the template page previews the picked pictures, another template and a chosen song. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SizedWebView.class)
public class ShowActivityTest extends AnimatedJob {

	static <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		Looping.until(() -> false, 600);
		return a;
	}

	@Test
	public void previewsPicturesTemplateAndMusic() throws Exception {
		List<String> pics = Pictures.onPhone("s1.jpg", "s2.jpg");
		Constants.list_pics.addAll(pics);
		ActivityController<ShowActivity> c = Robolectric.buildActivity(ShowActivity.class).setup();
		final ShowActivity show = c.get();
		final ShadowWebView web = shadowOf((WebView) show.findViewById(R.id.webView));
		assertTrue(Looping.until(() -> web.getLastLoadDataWithBaseURL() != null, 5000));
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("main.js"));
		Looping.until(() -> false, 600);

		// another template from the server
		show.findViewById(R.id.iv_muban).performClick();
		Intent tpl = shadowOf(show).getNextStartedActivityForResult().intent;
		AlbumTemplateActivity t = open(AlbumTemplateActivity.class, tpl);
		final AdapterView<?> grid = (AdapterView<?>) ((ViewGroup) ((ViewGroup) t.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
		assertTrue(Looping.until(() -> grid.getCount() == 3, 5000));
		grid.performItemClick(null, 1, 1);
		TemplateModel chosen = (TemplateModel) shadowOf(t).getResultIntent().getSerializableExtra("TEMPLATE");
		assertEquals("生日派对", chosen.albumName);
		shadowOf(show).receiveResult(tpl, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains(chosen.jsPath));

		// a recommended song, while the editor waits behind
		Looping.until(() -> false, 600);
		show.findViewById(R.id.iv_music).performClick();
		Intent music = shadowOf(show).getNextStartedActivityForResult().intent;
		c.pause().stop();
		AlbumMusicListNewActivity m = open(AlbumMusicListNewActivity.class, music);
		final ExpandableListView songs = (ExpandableListView) m.findViewById(android.R.id.list);
		assertTrue(Looping.until(() -> m.adapter.getGroupCount() == 1, 5000));
		CompositionModel song = m.adapter.getChild(0, 2);
		m.adapter.getChildView(0, 2, false, null, songs).findViewById(R.id.rl_top).performClick();
		m.findViewById(R.id.btn_title_right).performClick();
		shadowOf(show).receiveResult(music, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		c.restart().resume();

		// the page has loaded: it is handed the pictures and the song
		((ShowActivity.AbsJavascriptInterface) web.getJavascriptInterface("huuhooActivityLocal")).onLoadCompelte();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
		assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith("javascript:setMusic('" + song.audioPath + "'"));

		// 下一步: to saving, with the pictures, the song and the template
		Looping.until(() -> false, 600);
		show.findViewById(R.id.btn_title_right).performClick();
		Intent save = shadowOf(show).getNextStartedActivityForResult().intent;
		assertEquals(SaveAlbumActivity.class.getName(), save.getComponent().getClassName());
		assertEquals(pics, save.getStringArrayListExtra("pics"));
		assertEquals(song.audioPath, save.getStringExtra("filePath"));
		assertEquals(chosen.uid, save.getStringExtra("templateId"));
	}
}
