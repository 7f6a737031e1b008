/*
 * Drives the photo-album editor under Robolectric and checks the WebView preview, the template and
 * music pickers, and publishing. Pictures are written to the phone and added to the static
 * Constants.list_pics before ShowActivity is built, so the editor starts with them. Each picker is
 * started for a result, run as its own activity, and its result is handed back to the editor with
 * receiveResult on the intent the editor started. The server and the helpers template(), open()
 * and photoAlbumTab() come from AlbumJob, so all three tests share that world and the static
 * picture list.
 */
package com.calsavex.funmily.activity.photoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.album.AlbumJob;
import com.calsavex.funmily.activity.photoalbum.choosepictures.Pictures;
import com.calsavex.funmily.adapter.album.PhotoAlbumAdapter;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.CompositionModel;
import com.calsavex.funmily.model.album.TemplateModel;
import com.calsavex.funmily.task.sight.CreateSightTask;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/** 动感影集: the editor's preview with pictures, template and song; the music list; publishing to the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SizedWebView.class)
public class ShowActivityTest extends AlbumJob {

	/**
	 * The editor is set up only after the pictures are in Constants.list_pics. Every later step
	 * works on the same ShowActivity, so the steps must run in this order.
	 */
	@Test
	public void previewsPicturesTemplateAndMusic() throws Exception {
		template();
		List<String> pics = Pictures.onPhone("s1.jpg", "s2.jpg");
		Constants.list_pics.addAll(pics);
		ActivityController<ShowActivity> c = Robolectric.buildActivity(ShowActivity.class).setup();
		ShowActivity show = c.get();
		final ShadowWebView web = shadowOf((WebView) show.findViewById(R.id.webView));
		// Waits up to 5000 ms for the preview page to be loaded with loadDataWithBaseURL. The next
		// call waits on a condition that is never true, so it only lets 600 ms pass before the
		// next click.
		assertTrue(Looping.until(() -> web.getLastLoadDataWithBaseURL() != null, 5000));
		Looping.until(() -> false, 600);

		// another template, from the server
		show.findViewById(R.id.iv_muban).performClick();
		// The started intent is kept so the template screen's result can be delivered back against
		// the same request.
		Intent tpl = shadowOf(show).getNextStartedActivityForResult().intent;
		AlbumTemplateActivity t = open(AlbumTemplateActivity.class, tpl);
		// The grid is found by position, as the third child of the content view's root layout, so
		// reordering that layout breaks the lookup.
		final AdapterView<?> grid = (AdapterView<?>) ((ViewGroup) ((ViewGroup) t.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
		// The server offers three templates. Position 1 is the second, and its result intent
		// carries the TemplateModel under "TEMPLATE".
		assertTrue(Looping.until(() -> grid.getCount() == 3, 5000));
		grid.performItemClick(null, 1, 1);
		TemplateModel chosen = (TemplateModel) shadowOf(t).getResultIntent().getSerializableExtra("TEMPLATE");
		assertEquals("生日派对", chosen.albumName);
		shadowOf(show).receiveResult(tpl, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		// After the result the editor reloads the preview, and the new page data must contain the
		// chosen template's jsPath.
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains(chosen.jsPath));

		// a recommended song, while the editor waits behind
		Looping.until(() -> false, 600);
		show.findViewById(R.id.iv_music).performClick();
		Intent music = shadowOf(show).getNextStartedActivityForResult().intent;
		// The editor is paused and stopped while the music list is in front. It is restarted and
		// resumed only after the result, as when it waits behind another screen.
		c.pause().stop();
		final AlbumMusicListNewActivity m = open(AlbumMusicListNewActivity.class, music);
		// Opened for a result, the list shows a single group. The song taken is the third child,
		// index 2, of that group.
		assertTrue(Looping.until(() -> m.adapter.getGroupCount() == 1, 5000));
		CompositionModel song = m.adapter.getChild(0, 2);
		// getChildView builds a row for that child so its rl_top can be tapped to select it.
		// btn_title_right then confirms the choice into the result intent.
		m.adapter.getChildView(0, 2, false, null, (ViewGroup) m.findViewById(android.R.id.list)).findViewById(R.id.rl_top).performClick();
		m.findViewById(R.id.btn_title_right).performClick();
		shadowOf(show).receiveResult(music, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		c.restart().resume();

		// the page has loaded: it is handed the pictures, then the song
		((ShowActivity.AbsJavascriptInterface) web.getJavascriptInterface("huuhooActivityLocal")).onLoadCompelte();
		// Moves the main looper on by 450 ms so delayed loads can run. The last URL loaded must
		// then be the javascript:setMusic call with the chosen song's audioPath.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
		assertTrue(web.getLastLoadedUrl().startsWith("javascript:setMusic('" + song.audioPath + "'"));

		Looping.until(() -> false, 600);
		show.findViewById(R.id.btn_title_right).performClick(); // 下一步
		Intent save = shadowOf(show).getNextStartedActivityForResult().intent;
		// The save screen's intent carries the pictures in their original order, the song path as
		// filePath and the template uid as templateId.
		assertEquals(pics, save.getStringArrayListExtra("pics"));
		assertEquals(song.audioPath, save.getStringExtra("filePath"));
		assertEquals(chosen.uid, save.getStringExtra("templateId"));
	}

	/**
	 * Plays, stops and chooses songs in the music list. A work is uploaded first, so the list has
	 * an 已上传歌曲 group ahead of 推荐歌曲.
	 */
	@Test
	public void musicListPlaysAndChooses() throws Exception {
		String video = world.server.baseUrl() + "files/my_song.mp4";
		new CreateSightTask(RuntimeEnvironment.getApplication(), new CreateSightTask.CreateSightRequest("f1", "我的小视频", "30", video, "", "", "0")).start();
		// Gives the upload 1000 ms. Its success is not checked here; a late upload shows up as a
		// wrong group count below.
		Looping.until(() -> false, 1000);

		final AlbumMusicListNewActivity m = open(AlbumMusicListNewActivity.class, null);
		assertTrue(Looping.until(() -> m.adapter.getGroupCount() == 2, 5000));
		assertEquals("已上传歌曲", m.adapter.getGroup(0).getKey());
		assertEquals("推荐歌曲", m.adapter.getGroup(1).getKey());
		assertEquals("我的小视频", m.adapter.getChild(0, 0).songName);

		// a recommended song played, then stopped
		CompositionModel song = m.adapter.getChild(1, 0);
		// Gives the shadow player a 30000 ms duration and a 100 ms preparation delay for this
		// song's URL. Without this it has no media for that source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.audioPath), new ShadowMediaPlayer.MediaInfo(30000, 100));
		m.adapter.getChildView(1, 0, false, null, (ViewGroup) m.findViewById(android.R.id.list)).findViewById(R.id.iv_play).performClick();
		assertEquals(song.audioPath, m.controller.playUrl);
		// The 300 ms pass the 100 ms preparation delay, after which the end time shows 30000 ms as
		// 00:30.
		Looping.until(() -> false, 300);
		assertEquals("00:30", ((TextView) m.controller.openview.findViewById(R.id.txt_endtime)).getText().toString());
		// Tapping play on the open row again stops playback and clears playUrl.
		m.controller.clickView.findViewById(R.id.iv_play).performClick();
		assertNull(m.controller.playUrl);

		// the work chosen
		m.adapter.getChildView(0, 0, false, null, (ViewGroup) m.findViewById(android.R.id.list)).findViewById(R.id.rl_top).performClick();
		m.findViewById(R.id.btn_title_right).performClick();
		// Choosing the uploaded work returns its video URL as filePath and its title as name.
		assertEquals(video, shadowOf(m).getResultIntent().getStringExtra("filePath"));
		assertEquals("我的小视频", shadowOf(m).getResultIntent().getStringExtra("name"));
	}

	/**
	 * Publishes an album from the editor through SaveAlbumActivity while the album tab shows
	 * upload progress.
	 */
	@Test
	public void publishesWithProgress() throws Exception {
		template();
		View tab = photoAlbumTab();
		final ViewGroup bars = (ViewGroup) tab.findViewById(R.id.ll_statues_bar);
		ListView list = (ListView) tab.findViewById(android.R.id.list);
		// The list has a header, so its adapter is a HeaderViewListAdapter. It is unwrapped to
		// reach the PhotoAlbumAdapter that holds the albums.
		final PhotoAlbumAdapter albums = (PhotoAlbumAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();

		List<String> pics = Pictures.onPhone("v1.jpg", "v2.jpg");
		Constants.list_pics.addAll(pics);
		ShowActivity show = open(ShowActivity.class, null);
		show.findViewById(R.id.btn_title_right).performClick(); // 下一步
		Intent next = shadowOf(show).getNextStartedActivityForResult().intent;
		SaveAlbumActivity save = open(SaveAlbumActivity.class, next);
		((TextView) save.findViewById(R.id.tv_cover)).setText("毕业");

		// the pictures are gone from the phone
		File cover = new File(pics.get(0));
		// With the cover picture deleted, save only shows the 照片已删除 toast and starts no upload.
		cover.delete();
		save.findViewById(R.id.tv_save).performClick();
		assertEquals("照片已删除，无法完成制作", ShadowToast.getTextOfLatestToast());

		Pictures.jpeg(cover, Color.MAGENTA);
		// The picture is recreated, and 2100 ms pass before save is tapped again.
		Looping.until(() -> false, 2100);
		save.findViewById(R.id.tv_save).performClick();
		assertTrue(save.isFinishing());
		// Right after save there is one progress bar in the tab. Within 10000 ms it must be gone
		// and the adapter must hold one album.
		assertEquals(1, bars.getChildCount());
		assertTrue(Looping.until(() -> bars.getChildCount() == 0 && albums.getSize() == 1, 10000));
		assertEquals("毕业", albums.getItem(0).albumName);
		// The save screen's result code, with no data, also finishes the editor.
		shadowOf(show).receiveResult(next, shadowOf(save).getResultCode(), null);
		assertTrue(show.isFinishing());
	}
}
