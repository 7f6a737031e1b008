package com.calsavex.funmily.activity.photoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.model.CompositionModel;
import com.calsavex.funmily.task.sight.CreateSightTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** 选择音乐: the user's uploaded works and the recommended songs, one played as a preview, one chosen. */
@RunWith(RobolectricTestRunner.class)
public class AlbumMusicListNewActivityTest extends AnimatedJob {

	@Test
	public void choosesMusic() throws Exception {
		// an uploaded work of this user
		String video = world.server.baseUrl() + "files/my_song.mp4";
		new CreateSightTask(RuntimeEnvironment.getApplication(), new CreateSightTask.CreateSightRequest("f1", "我的小视频", "30", video, "", "", "0")).start();
		Looping.until(() -> false, 1000);

		final AlbumMusicListNewActivity m = ShowActivityTest.open(AlbumMusicListNewActivity.class, null);
		assertTrue(Looping.until(() -> m.adapter.getGroupCount() == 2, 5000));
		assertEquals("已上传歌曲", m.adapter.getGroup(0).getKey());
		assertEquals("推荐歌曲", m.adapter.getGroup(1).getKey());
		assertEquals("我的小视频", m.adapter.getChild(0, 0).songName);

		m.findViewById(R.id.btn_title_right).performClick();
		assertEquals("请先选择歌曲", ShadowToast.getTextOfLatestToast());

		// a preview of a recommended song
		ExpandableListView list = (ExpandableListView) m.findViewById(android.R.id.list);
		CompositionModel song = m.adapter.getChild(1, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.audioPath), new ShadowMediaPlayer.MediaInfo(30000, 100));
		View row = m.adapter.getChildView(1, 0, false, null, list);
		row.findViewById(R.id.iv_play).performClick();
		assertEquals(song.audioPath, m.controller.playUrl);
		Looping.until(() -> false, 300);
		assertEquals("00:30", ((TextView) row.findViewById(R.id.txt_endtime)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.rl_player).getVisibility());
		row.findViewById(R.id.iv_play).performClick();
		assertEquals(View.GONE, row.findViewById(R.id.rl_player).getVisibility());

		// the work is chosen
		m.adapter.getChildView(0, 0, false, null, list).findViewById(R.id.rl_top).performClick();
		m.findViewById(R.id.btn_title_right).performClick();
		assertEquals(video, shadowOf(m).getResultIntent().getStringExtra("filePath"));
		assertEquals("我的小视频", shadowOf(m).getResultIntent().getStringExtra("name"));
	}
}
