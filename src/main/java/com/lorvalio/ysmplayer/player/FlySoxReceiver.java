/*
 * Runs one decoding thread per start. The thread opens the source with MediaExtractor, picks the
 * audio track and, outside audio-only mode, the first video track, and feeds both to MediaCodec
 * decoders. Decoded PCM goes into a circular buffer that getAudioData drains on the player's
 * thread, under bufferLock. The bytes drained, added to basePtsMs, form the audio clock, and the
 * decoding thread shows each video frame only when that clock reaches it. Seek and stream switch
 * are volatile requests that the decoding loop acts on, stop only clears running, and the optional
 * WAV copy gets the drained audio before the volume is applied.
 */
package com.lorvalio.ysmplayer.player;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;
import com.lorvalio.ysmplayer.utils.CircularBuffer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Source of a player: opens a media file or stream (what MediaExtractor reads), decodes the
 * selected audio stream into a PCM buffer the audio player pulls from, and hands video frames
 * (I420) to the receiver when the audio reaches their time. Volume is applied here; pitch shifting
 * is the native Sox engine's and is not done. Posts sender-13 status messages: 1 opened, 2 stopped,
 * 3 error, 4 paused, 5 resumed, 6 first data handed out.
 */
public class FlySoxReceiver implements IFlyMediaDataProvider, Runnable {
	private static final String TAG = "FlySoxReceiver";
	/**
	 * This mode value skips video tracks; any other mode decodes video when the source has it.
	 */
	private static final int PLAYER_MODE_AUDIO_ONLY = 1;

	private final Handler messageHandler;
	private final IFlyMediaDataReceiver videoReceiver;
	/**
	 * Guards pcmBuffer, basePtsMs and bytesRead, which the decoding thread fills and resets while
	 * the player's thread drains them.
	 */
	private final Object bufferLock = new Object();
	private CircularBuffer pcmBuffer = null;
	private boolean liveMode = false;

	private volatile boolean running = false;
	/**
	 * The thread of the latest start; a decoding thread that is no longer this one leaves its loop
	 * and posts no stop message.
	 */
	private volatile Thread decodeThread = null;
	/**
	 * A decoder made by a stream switch, kept in a field so that run's finally releases it.
	 */
	private MediaCodec switchedAudioCodec = null;
	private volatile boolean paused = false;
	/**
	 * -1 means no seek is pending; otherwise the target in ms, which the decoding loop consumes.
	 */
	private volatile long seekRequestMs = -1;
	/**
	 * -1 means no switch is pending; otherwise an index into audioTracks.
	 */
	private volatile int streamToSelect = -1;
	private String mediaUrl = null;
	private int playerMode = 0;

	private List<Integer> audioTracks = new ArrayList<Integer>();
	/**
	 * An index into audioTracks, not a track number; it is kept across starts and clamped in run.
	 */
	private int selectedStream = 0;
	private int sampleRate = 0;
	private int channelNumber = 0;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private long durationMs = -1;
	/**
	 * Origin of the audio clock: set to the target on a seek and moved on at a format change;
	 * bytesRead counts from it.
	 */
	private long basePtsMs = 0;
	private long bytesRead = 0;
	private boolean firstDataSent = false;
	/**
	 * Percent applied to each sample in getAudioData; values above 100 amplify, with clipping.
	 */
	private int volume = 100;
	private int pitchLevel = 0;

	private String outputPath = null;
	/**
	 * Open only between openOutput and closeOutput of one run; its first 44 bytes are kept for the
	 * header.
	 */
	private RandomAccessFile output = null;
	private long outputBytes = 0;

	public FlySoxReceiver(Handler handler, IFlyMediaDataReceiver receiver) {
		messageHandler = handler;
		videoReceiver = receiver;
	}

	/** Duration in ms of the longest track of a file, -1 when it cannot be read. */
	public static long getFileDuration(String mediaUrl) {
		MediaExtractor extractor = new MediaExtractor();
		try {
			extractor.setDataSource(mediaUrl);
			long duration = -1;
			for (int i = 0; i < extractor.getTrackCount(); i++) {
				MediaFormat format = extractor.getTrackFormat(i);
				if (format.containsKey(MediaFormat.KEY_DURATION)) {
					// Durations are in microseconds; e.g. 183500000 becomes 183500 ms, and the
					// longest track wins.
					duration = Math.max(duration, format.getLong(MediaFormat.KEY_DURATION) / 1000);
				}
			}
			return duration;
		} catch (Exception e) {
			Log.w(TAG, "getFileDuration " + mediaUrl + ": " + e.getMessage());
			return -1;
		} finally {
			extractor.release();
		}
	}

	/** Sets up the PCM buffer (5 s of 48 kHz stereo); a live stream cannot seek. */
	public boolean initReceiver(boolean liveMode) {
		this.liveMode = liveMode;
		// 48000*2*2*5 = 960000 bytes, which is about 5.4 s at 44100 Hz stereo and longer at a
		// lower rate or with fewer channels.
		pcmBuffer = new CircularBuffer(48000 * 2 * 2 * 5);
		return true;
	}

	public void destroyReceiver() {
		stop();
	}

	/** Also writes the audio handed out to a WAV file, for the next start only. */
	public void setOutputFile(String wavPath) {
		// Only stored here; the decoding thread opens the file, and openOutput then clears the
		// path.
		outputPath = wavPath;
	}

	public long getPlayingFileDuration() {
		return durationMs;
	}

	public int getNumberOfAudioStreams() {
		return audioTracks.size();
	}

	public int getSelectedAudioStreamIndex() {
		return selectedStream;
	}

	/** 0 when the stream exists (switched on the decoding thread), -1 otherwise. */
	public int selectAudioStream(int index) {
		// Checked against the streams of the current source, so before any source is open every
		// index is refused.
		if (index < 0 || index >= audioTracks.size()) {
			return -1;
		}
		streamToSelect = index;
		return 0;
	}

	/** Position (ms) of the audio handed out. */
	public long getAudioPts() {
		int bytesPerSecond = sampleRate * channelNumber * 2;
		// E.g. 44100 Hz stereo is 176400 bytes/s; with basePtsMs 30000 and 88200 bytes drained the
		// result is 30500. Before a format is known the rate is 0 and the result is 0.
		return bytesPerSecond == 0 ? 0 : basePtsMs + bytesRead * 1000 / bytesPerSecond;
	}

	/** [0] sample rate, [1] channels, [2] and [3] video width and height (0 without video). */
	public int[] getAudioVideoInfo() {
		return new int[]{sampleRate, channelNumber, videoWidth, videoHeight};
	}

	public void start(String url, int mode) {
		if (running) {
			Log.w(TAG, "Receiver still running!");
			return;
		}
		// A start without initReceiver gets a buffer in non-live mode.
		if (pcmBuffer == null) {
			initReceiver(false);
		}
		mediaUrl = url;
		playerMode = mode;
		paused = false;
		// Requests left over from an earlier run would otherwise act on the new source.
		seekRequestMs = -1;
		streamToSelect = -1;
		running = true;
		decodeThread = new Thread(this);
		decodeThread.start();
	}

	/** The decoding thread ends and posts the stop message; nothing happens when not running. */
	public void stop() {
		// The loop tests running before paused, so this also ends a paused run.
		running = false;
	}

	public void pause() {
		// The decoding loop keeps running while paused but stops filling the buffer, and
		// getAudioData hands out nothing.
		if (running && !paused) {
			paused = true;
			notifyStatusChange(4, 0, null);
		}
	}

	public void resume() {
		if (paused) {
			paused = false;
			notifyStatusChange(5, 0, null);
		}
	}

	public void seekTo(long timeMs) {
		if (liveMode) {
			Log.w(TAG, "A live stream cannot seek.");
			return;
		}
		// The decoding loop takes this up later; a second call before then replaces the first.
		seekRequestMs = timeMs;
	}

	/** Music volume in percent: 0 silent, 100 as recorded. */
	public void setPlayerVolume(int level) {
		volume = level;
	}

	public void setPlayerPitchLevel(int level) {
		pitchLevel = level;
		if (level != 0) {
			Log.w(TAG, "Pitch level " + level + " kept; pitch shifting needs the native Sox engine.");
		}
	}

	@Override
	public byte[] getAudioData(int size) {
		// Null makes FlyAudioPlayer sleep and ask again, so a paused receiver also silences the
		// player without stopping it.
		if (!running || paused) {
			return null;
		}
		byte[] data;
		synchronized (bufferLock) {
			int frameSize = Math.max(1, channelNumber * 2);
			int length = Math.min(size, pcmBuffer.getDataSize());
			// Whole frames only: e.g. stereo with frameSize 4 and 10 bytes buffered hands out 8
			// and leaves 2, so left and right stay aligned.
			length -= length % frameSize;
			if (length <= 0) {
				return null;
			}
			data = new byte[length];
			pcmBuffer.getData(data, 0, length);
			bytesRead += length;
		}
		writeOutput(data);
		if (volume != 100) {
			for (int i = 0; i + 1 < data.length; i += 2) {
				// Little-endian 16-bit sample, sign kept by the short cast and scaled as an int;
				// e.g. 20000 at volume 200 gives 40000, which clips to 32767.
				int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8)) * volume / 100;
				sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
				data[i] = (byte) sample;
				data[i + 1] = (byte) (sample >> 8);
			}
		}
		// Cleared in run, so each run posts message 6 once, at the first data actually handed out.
		if (!firstDataSent) {
			firstDataSent = true;
			notifyStatusChange(6, 0, null);
		}
		return data;
	}

	@Override
	public void run() {
		MediaExtractor extractor = new MediaExtractor();
		MediaCodec audioCodec = null;
		MediaCodec videoCodec = null;
		try {
			extractor.setDataSource(mediaUrl);
			int videoTrack = -1;
			// A new list per run, so the stream count reflects only the current source.
			audioTracks = new ArrayList<Integer>();
			durationMs = -1;
			for (int i = 0; i < extractor.getTrackCount(); i++) {
				MediaFormat format = extractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				if (mime.startsWith("audio/")) {
					audioTracks.add(i);
				} else if (mime.startsWith("video/") && videoTrack < 0 && playerMode != PLAYER_MODE_AUDIO_ONLY) {
					videoTrack = i;
				}
				if (format.containsKey(MediaFormat.KEY_DURATION)) {
					durationMs = Math.max(durationMs, format.getLong(MediaFormat.KEY_DURATION) / 1000);
				}
			}
			// Without an audio stream the run ends with error message 3, followed by stop 2.
			if (audioTracks.isEmpty()) {
				throw new IOException("no audio stream in " + mediaUrl);
			}
			// An index from the previous source may be out of range; e.g. index 2 with two streams
			// becomes 1.
			selectedStream = Math.min(selectedStream, audioTracks.size() - 1);
			int audioTrack = audioTracks.get(selectedStream);
			MediaFormat audioFormat = extractor.getTrackFormat(audioTrack);
			// Container values; the format-change branch in decode takes over the decoder's own
			// values if they differ.
			sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			channelNumber = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			audioCodec = createDecoder(audioFormat);
			extractor.selectTrack(audioTrack);
			videoWidth = videoHeight = 0;
			if (videoTrack >= 0) {
				MediaFormat videoFormat = extractor.getTrackFormat(videoTrack);
				videoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
				videoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
				videoCodec = createDecoder(videoFormat);
				extractor.selectTrack(videoTrack);
			}
			// Samples and clock left from a previous run are dropped before the open message goes
			// out.
			synchronized (bufferLock) {
				pcmBuffer.clear();
				basePtsMs = 0;
				bytesRead = 0;
			}
			firstDataSent = false;
			// A source that fails before this point leaves the output path set for the next start.
			openOutput();
			notifyStatusChange(1, 0, null);
			decode(extractor, audioTrack, videoTrack, audioCodec, videoCodec);
		} catch (Exception e) {
			Log.e(TAG, "Play " + mediaUrl + " failed: " + e.getMessage());
			notifyStatusChange(3, -1, "Play failed: " + e.getMessage());
		} finally {
			// Here audioCodec is still the first decoder, because decode changes only its own
			// parameter, so the first and the switched decoder are each released once.
			releaseCodec(audioCodec);
			releaseCodec(switchedAudioCodec);
			switchedAudioCodec = null;
			releaseCodec(videoCodec);
			extractor.release();
			closeOutput();
			// Only the thread of the latest start clears running and posts stop, so an older
			// thread that ends late does not stop a newer run.
			if (decodeThread == Thread.currentThread()) {
				running = false;
				notifyStatusChange(2, 0, null);
			}
		}
	}

	private static MediaCodec createDecoder(MediaFormat format) throws IOException {
		// No Surface is given, so video frames come out as YUV bytes for deliverVideoFrame.
		MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
		codec.configure(format, null, null, 0);
		codec.start();
		return codec;
	}

	private static void releaseCodec(MediaCodec codec) {
		if (codec != null) {
			try {
				// stop can throw on a decoder in an error state; release still runs.
				codec.stop();
			} catch (Exception e) {
				Log.w(TAG, "codec stop: " + e.getMessage());
			}
			codec.release();
		}
	}

	private void decode(MediaExtractor extractor, int audioTrack, int videoTrack, MediaCodec audioCodec,
			MediaCodec videoCodec) throws InterruptedException {
		MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
		MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
		MediaFormat videoOutputFormat = null;
		int pendingVideo = -1;
		boolean inputDone = false;
		boolean audioDone = false;
		// Bytes per second of decoded output, used as the free space needed before more is
		// decoded; e.g. 176400 at 44100 Hz stereo.
		int oneSecond = sampleRate * channelNumber * 2;
		// The loop ends on stop, on a newer start, on an exception, or at end of stream once the
		// buffer is empty.
		while (running && decodeThread == Thread.currentThread()) {
			if (streamToSelect >= 0) {
				// Another audio stream of the same file, from the current position on, with its own decoder.
				extractor.unselectTrack(audioTrack);
				selectedStream = streamToSelect;
				audioTrack = audioTracks.get(selectedStream);
				extractor.selectTrack(audioTrack);
				releaseCodec(switchedAudioCodec);
				try {
					switchedAudioCodec = createDecoder(extractor.getTrackFormat(audioTrack));
				} catch (IOException e) {
					switchedAudioCodec = null;
					throw new IllegalStateException("decoder for audio stream " + selectedStream + ": " + e.getMessage());
				}
				audioCodec = switchedAudioCodec;
				streamToSelect = -1;
				// Seeking to the current audio clock makes the new decoder start where the
				// listener is; the seek block below runs in the same pass.
				seekRequestMs = getAudioPts();
			}
			if (seekRequestMs >= 0) {
				// The extractor takes microseconds and lands on the sync sample at or before the
				// target, so decoding may start a little early while the clock is set to the
				// target itself.
				extractor.seekTo(seekRequestMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				audioCodec.flush();
				if (videoCodec != null) {
					videoCodec.flush();
				}
				// A held output index is invalid after the flush, so it is forgotten rather than
				// released.
				pendingVideo = -1;
				synchronized (bufferLock) {
					pcmBuffer.clear();
					basePtsMs = seekRequestMs;
					bytesRead = 0;
				}
				seekRequestMs = -1;
				// A seek made after end of stream starts decoding again.
				inputDone = audioDone = false;
			}
			if (videoCodec != null) {
				if (pendingVideo < 0) {
					// Non-blocking poll; negative results other than a buffer are not held, so the
					// next pass polls again.
					pendingVideo = videoCodec.dequeueOutputBuffer(videoInfo, 0);
					if (pendingVideo == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						// Kept for deliverVideoFrame, which takes stride and color layout from the
						// decoder's output format.
						videoOutputFormat = videoCodec.getOutputFormat();
					}
				}
				// A frame is shown when the audio handed out reaches its time.
				if (pendingVideo >= 0 && videoInfo.presentationTimeUs / 1000 <= getAudioPts()) {
					// A frame of size 0, such as the end-of-stream buffer, is released without
					// being shown.
					if (videoInfo.size > 0) {
						deliverVideoFrame(videoCodec.getOutputBuffers()[pendingVideo], videoInfo, videoOutputFormat);
					}
					videoCodec.releaseOutputBuffer(pendingVideo, false);
					pendingVideo = -1;
				}
			}
			int freeSize;
			int dataSize;
			// Both sizes are read as one snapshot under the lock, since getAudioData changes them
			// on the player's thread.
			synchronized (bufferLock) {
				freeSize = pcmBuffer.getFreeSize();
				dataSize = pcmBuffer.getDataSize();
			}
			// After audio ends, the loop keeps showing video frames that are due while the player
			// drains the buffer, and stops once it is empty.
			if (audioDone) {
				if (dataSize == 0) {
					break;
				}
				Thread.sleep(10);
				continue;
			}
			// Waits 10 ms while paused or while less than one second of room is left, so decoding
			// stays at most about one buffer ahead of playback.
			if (paused || freeSize < oneSecond) {
				Thread.sleep(10);
				continue;
			}
			if (!inputDone) {
				// The extractor interleaves the selected tracks; the track of the next sample
				// picks the decoder, and -1 means no samples are left.
				int track = extractor.getSampleTrackIndex();
				MediaCodec codec = track == audioTrack ? audioCodec : (track == videoTrack ? videoCodec : null);
				if (track < 0) {
					queueEndOfStream(audioCodec);
					queueEndOfStream(videoCodec);
					inputDone = true;
				} else if (codec == null) {
					// A sample of a track without a decoder is skipped.
					extractor.advance();
				} else {
					// Waits up to 10 ms for an input slot; without one the same sample is tried
					// again on the next pass, since advance is called only after queueing.
					int index = codec.dequeueInputBuffer(10000);
					if (index >= 0) {
						int size = extractor.readSampleData(codec.getInputBuffers()[index], 0);
						// A negative read size is queued as an empty buffer, so the slot is still
						// given back.
						codec.queueInputBuffer(index, 0, Math.max(size, 0), extractor.getSampleTime(), 0);
						extractor.advance();
					}
				}
			}
			// Audio output is drained on every pass, even when no input was queued.
			int index = audioCodec.dequeueOutputBuffer(audioInfo, 10000);
			if (index >= 0) {
				ByteBuffer pcm = audioCodec.getOutputBuffers()[index];
				// The valid bytes can start at an offset, so position and limit are set before the
				// data goes into the buffer.
				pcm.position(audioInfo.offset);
				pcm.limit(audioInfo.offset + audioInfo.size);
				synchronized (bufferLock) {
					pcmBuffer.putData(pcm, audioInfo.size);
				}
				audioCodec.releaseOutputBuffer(index, false);
				// The last output carries the end flag; from then on the loop only drains the
				// buffer.
				audioDone = (audioInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat format = audioCodec.getOutputFormat();
				Log.i(TAG, "Audio output: " + format.getInteger(MediaFormat.KEY_SAMPLE_RATE) + " Hz, "
						+ format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) + " ch");
				synchronized (bufferLock) {
					basePtsMs = getAudioPts();
					bytesRead = 0;
					sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
					channelNumber = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				}
				oneSecond = sampleRate * channelNumber * 2;
			}
		}
	}

	private static void queueEndOfStream(MediaCodec codec) {
		if (codec != null) {
			// An empty input with the end flag tells the decoder that no samples follow, so it
			// emits its last output carrying that flag.
			int index = codec.dequeueInputBuffer(10000);
			if (index >= 0) {
				codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			}
		}
	}

	/** The decoder's planar or semi-planar output as separate I420 planes. */
	private void deliverVideoFrame(ByteBuffer buffer, MediaCodec.BufferInfo info, MediaFormat format) {
		// Until the decoder reports its format, the output is taken as tightly packed planar data
		// at the container size.
		int width = videoWidth;
		int height = videoHeight;
		int stride = width;
		int sliceHeight = height;
		int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
		if (format != null) {
			width = format.getInteger(MediaFormat.KEY_WIDTH);
			height = format.getInteger(MediaFormat.KEY_HEIGHT);
			// Row and plane padding of the decoder; e.g. 640x360 output with slice-height 368 puts
			// the chroma at 640*368, not 640*360.
			stride = format.containsKey("stride") ? format.getInteger("stride") : width;
			sliceHeight = format.containsKey("slice-height") ? format.getInteger("slice-height") : height;
			colorFormat = format.containsKey(MediaFormat.KEY_COLOR_FORMAT) ? format.getInteger(MediaFormat.KEY_COLOR_FORMAT) : colorFormat;
		}
		// A reported value below the picture size is raised to it, so rows are never read shorter
		// than the width.
		stride = Math.max(stride, width);
		sliceHeight = Math.max(sliceHeight, height);
		byte[] data = new byte[info.size];
		buffer.position(info.offset);
		buffer.get(data, 0, info.size);
		// Only COLOR_FormatYUV420SemiPlanar is read as interleaved UV; every other color format is
		// read as three planes.
		boolean semiPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
		// The output planes are packed to the width, with quarter-size chroma.
		byte[] y = new byte[width * height];
		byte[] u = new byte[width * height / 4];
		byte[] v = new byte[width * height / 4];
		int uvStart = stride * sliceHeight;
		for (int row = 0; row < height; row++) {
			// Copies width bytes per row and skips the stride padding.
			System.arraycopy(data, row * stride, y, row * width, width);
		}
		for (int row = 0; row < height / 2; row++) {
			for (int col = 0; col < width / 2; col++) {
				int i = row * (width / 2) + col;
				if (semiPlanar) {
					// Semi-planar: one chroma row of stride bytes holds U and V pairs, U first.
					u[i] = data[uvStart + row * stride + col * 2];
					v[i] = data[uvStart + row * stride + col * 2 + 1];
				} else {
					// Planar: U rows of stride/2 start at uvStart, and V starts a quarter of the
					// padded luma plane later; e.g. stride 640 and slice 368 put V at 235520 +
					// 58880.
					u[i] = data[uvStart + row * (stride / 2) + col];
					v[i] = data[uvStart + uvStart / 4 + row * (stride / 2) + col];
				}
			}
		}
		// The arrays are new for every frame, so the receiver may keep them.
		videoReceiver.onRecvVideoData(y, u, v, width, height);
	}

	private void openOutput() {
		if (outputPath == null) {
			return;
		}
		try {
			output = new RandomAccessFile(outputPath, "rw");
			// Truncating drops an older, longer file so no trailing bytes remain.
			output.setLength(0);
			// 44 zero bytes hold the header's place until closeOutput knows the data size.
			output.write(new byte[44]);
			outputBytes = 0;
		} catch (IOException e) {
			Log.e(TAG, "Open " + outputPath + " failed: " + e.getMessage());
			output = null;
		}
		// Cleared whether or not the open succeeded, so the path is used by one run only.
		outputPath = null;
	}

	/**
	 * Synchronized so a write on the player's thread cannot interleave with closeOutput on the
	 * decoding thread.
	 */
	private synchronized void writeOutput(byte[] data) {
		if (output != null) {
			try {
				output.write(data);
				outputBytes += data.length;
			} catch (IOException e) {
				Log.e(TAG, "Write output failed: " + e.getMessage());
			}
		}
	}

	/** Writes the WAV header (PCM 16 bit) now that the data size is known. */
	private synchronized void closeOutput() {
		if (output == null) {
			return;
		}
		try {
			ByteBuffer header = ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			// The RIFF size is 36 + data bytes, the 44-byte header less the 8 bytes of RIFF id and
			// size; e.g. 176400 data bytes give 176436.
			header.put("RIFF".getBytes()).putInt((int) (36 + outputBytes)).put("WAVEfmt ".getBytes());
			// fmt chunk: size 16, format 1 (PCM), then channels and rate; byte rate and block
			// align follow from 16-bit samples, e.g. 176400 and 4 for 44100 Hz stereo.
			header.putInt(16).putShort((short) 1).putShort((short) channelNumber).putInt(sampleRate);
			header.putInt(sampleRate * channelNumber * 2).putShort((short) (channelNumber * 2)).putShort((short) 16);
			header.put("data".getBytes()).putInt((int) outputBytes);
			output.seek(0);
			output.write(header.array());
			output.close();
		} catch (IOException e) {
			Log.e(TAG, "Close output failed: " + e.getMessage());
		}
		// Nulled even when the header write fails, so later writes do nothing.
		output = null;
	}

	/**
	 * Posted rather than called, so callbacks run on the Handler's thread; only the error message
	 * passes a value and text.
	 */
	private void notifyStatusChange(int type, int value, String text) {
		if (messageHandler != null) {
			FlyMediaStatusMessage msg = new FlyMediaStatusMessage(13);
			msg.setMessageType(type);
			msg.setIntValue(value);
			msg.setStrValue(text);
			Message message = messageHandler.obtainMessage();
			message.obj = msg;
			messageHandler.sendMessage(message);
		}
	}
}
