/*
 * Writes a three-key properties file to a temporary folder and loads it into LocalConfig. It
 * checks that the turn server and audio codec come through, while the vp9 encoder value leaves
 * videoEncoder null.
 */
package com.netease.nrtc.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalConfigTest {

	/**
	 * TemporaryFolder deletes the written file after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void loadsTheFileAndDropsACodecNotListed() throws Exception {
		File file = folder.newFile("nrtc.properties");
		Files.write(file.toPath(), "net.server.turn=turn:localhost:3478\naudio.codecs=opus\nvideo.encoder=vp9\n".getBytes());
		LocalConfig config = LocalConfig.getInstance();
		assertTrue(config.loadFile(file));
		assertEquals("turn:localhost:3478", config.turnServer);
		assertEquals("opus", config.audioCodecs);
		assertNull(config.videoEncoder);
	}
}
