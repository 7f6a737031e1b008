/*
 * Pins FilenameUtils.getExtension to the text after the last dot of the final path segment. A dot
 * in an earlier folder name, with either slash or backslash as separator, gives no extension and
 * yields an empty string.
 */
package com.lorvalio.ysmplayer.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Extensions of upload file names, which pick the video or image URL of an uploaded song. */
@RunWith(RobolectricTestRunner.class)
public class FilenameUtilsTest {

	@Test
	public void extensionIsTheLastDotOfTheNameOnly() {
		assertEquals("mp4", FilenameUtils.getExtension("20170321_song.v2.mp4"));
		assertEquals("jpg", FilenameUtils.getExtension("/sdcard/funmily/cover.jpg"));
		assertEquals("", FilenameUtils.getExtension("/sdcard/funmily.v2/cover"));
		assertEquals("", FilenameUtils.getExtension("C:\\rec.d\\take"));
	}
}
