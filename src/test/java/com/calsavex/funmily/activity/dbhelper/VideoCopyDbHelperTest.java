/*
 * Saves video_copy rows of two source types plus a song-cache entry that renames one of them, then
 * reads the sight videos back through VideoCopyDbHelper. Only source type 2 rows should return,
 * with the cached revised name in place of the stored song name and the other fields untouched.
 */
package com.calsavex.funmily.activity.dbhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calsavex.funmily.model.song.SongImgCacheEntity;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.obtazo.library.abs.AbsDbHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** video_copy round trip: rows by source type, with the names the song cache revises. */
@RunWith(RobolectricTestRunner.class)
public class VideoCopyDbHelperTest {

	/**
	 * Builds a row whose video path follows from the uid, for example a gives /sdcard/a.mp4, with
	 * a fixed size of 2048 and the upload flag set, so those fields can be checked after the read.
	 */
	private static VideoCopysModel video(String uid, int sourceType, String songName) {
		VideoCopysModel m = new VideoCopysModel();
		m.setUid(uid);
		m.setSourceType(sourceType);
		m.setSongName(songName);
		m.setVideoPath("/sdcard/" + uid + ".mp4");
		m.setVideoSize(2048);
		m.setUpload(true);
		m.setStatus(new VideoCopysModel.Uploading());
		return m;
	}

	@Test
	public void sightsComeBackWithRevisedNames() {
		AbsDbHelper.saveOrUpdateDBModel(video("a", 2, "第一段"), false);
		AbsDbHelper.saveOrUpdateDBModel(video("b", 2, "第二段"), false);
		AbsDbHelper.saveOrUpdateDBModel(video("k", 0, "KTV"), false);
		// The cache entry is built from a row equal to b, so it matches b and carries the name b
		// should come back with.
		SongImgCacheEntity cache = new SongImgCacheEntity(video("b", 2, "第二段"));
		cache.revised_name = "生日快乐";
		AbsDbHelper.saveOrUpdateDBModel(cache, false);

		VideoCopyDbHelper helper = new VideoCopyDbHelper();
		List<VideoCopysModel> sights = helper.querySightVideo();
		helper.close();
		// Three rows were saved but only the two of source type 2 are sights; the KTV row of type
		// 0 is left out.
		assertEquals(2, sights.size());
		// The query's order is not assumed, so b is picked from whichever position holds it.
		VideoCopysModel b = sights.get(0).getUid().equals("b") ? sights.get(0) : sights.get(1);
		assertEquals("生日快乐", b.getSongName());
		assertEquals(2048, b.getVideoSize());
		assertTrue(b.isUpload());
	}
}
