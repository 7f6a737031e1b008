/*
 * Mixes interleaved 16-bit music PCM with mono 16-bit mic PCM, feeds the result to an AacEncoder,
 * and forwards each encoded frame to the compressed data receiver. initMixer wires the encoder to
 * this listener, and start configures the encoder and sizes the two circular buffers. The offer
 * methods queue data from the callers' threads, and processData drains matching blocks from both
 * buffers, mixes them and timestamps them. stop closes the encoder.
 */
package com.lorvalio.ysmplayer.player;

import android.util.Log;

import com.lorvalio.ysmplayer.recorder.AacEncoder;
import com.lorvalio.ysmplayer.recorder.EncodedFrameListener;
import com.lorvalio.ysmplayer.recorder.IFlyMediaCompressedDataReceiver;
import com.lorvalio.ysmplayer.utils.CircularBuffer;

/**
 * 多路音频流混合
 */
public class FlyMultiInputMixer implements Runnable, EncodedFrameListener {
	
	private final String TAG = this.getClass().getName();
	private IFlyMediaCompressedDataReceiver compressedDataReceiver = null;
	
	private boolean mixerRunning = false;
	/**
	 * Bytes of mono mic data consumed per encode step; the music step is this times the channel
	 * count.
	 */
	private int aacSampleSize = 1024;
	private int packetTime = 0;
	private int outChannelNumber = 2;
	private int outSampleRate = 44100;
	private long startTs = 0;
	private long deltaTs = 0;
	/**
	 * Counts mono mic bytes mixed so far, including blocks dropped for a negative timestamp.
	 */
	private long totalSamplesEncoded = 0;
	
	byte[] musicData = null;
	byte[] micData = null;
	
	private CircularBuffer mMusicDataBuffer;
	private CircularBuffer mMicDataBuffer;
	
	private AacEncoder aacEncoder = new AacEncoder();
	
	public FlyMultiInputMixer(IFlyMediaCompressedDataReceiver receiver) {
		compressedDataReceiver = receiver;
	}
	
	public boolean initMixer() {
		aacEncoder.setFrameListener(this);
		if (!aacEncoder.initWriter()) {
			Log.e(TAG, "AAC encoder init failed!");
			return false;
		}
		
		return true;
	}
	
	public boolean start(int sampleRate, int channelCount, int aacBitrate, int audioBufSize) {
		aacEncoder.setSampleRate(sampleRate);
		aacEncoder.setChannelCount(channelCount);
		aacEncoder.setOutputBitrate(aacBitrate);
		aacEncoder.setAudioBufferSize(audioBufSize);
		if (!aacEncoder.open(null)) {
			Log.e(TAG, "AAC encoder open file failed!");
			return false;
		}
		
		outChannelNumber = channelCount;
		outSampleRate = sampleRate;
		// bytes of one mono 16-bit block per encode step
		aacSampleSize = 2048;
		// Only logged: 2048 * 1000 / 88200 = 23 ms at 44100 Hz.
		packetTime = aacSampleSize * 1000 / (outSampleRate * 2);
		
		Log.i(TAG, "AAC sample size = " + aacSampleSize + ", packetTime = " + packetTime);
		
		// totalSample is one second of 16-bit audio across all channels, 176400 bytes for 44100 Hz
		// stereo; music gets five times that, and the mic gets the same byte count, which is two
		// seconds of mono.
		int minSampleInMonoChannel = outSampleRate * 2;
		int totalSample = minSampleInMonoChannel * channelCount;
		
		// Buffers are replaced when too small or still holding data, so a restart never mixes old samples.
		if (mMusicDataBuffer == null
				|| mMusicDataBuffer.getDataSize() > 0
				|| mMusicDataBuffer.getBufferSize() < totalSample * 5) {
			mMusicDataBuffer = new CircularBuffer(totalSample * 5);
		}
		if (mMicDataBuffer == null
				|| mMicDataBuffer.getDataSize() > 0
				|| mMicDataBuffer.getBufferSize() < totalSample) {
			mMicDataBuffer = new CircularBuffer(totalSample);
		}
		
		startTs = 0;
		deltaTs = 0;
		totalSamplesEncoded = 0;

		musicData = new byte[aacSampleSize * outChannelNumber];
		micData = new byte[aacSampleSize];
		
		mixerRunning = true;
		
		return true;
	}
	
	public void stop() {
		mixerRunning = false;
		aacEncoder.close();
	}
	
	public void offerMicData(byte[] data, int offset, int length) {
		if(!mixerRunning) {
			return;
		}
		
		// Strictly more free space than the block is required, and a block that does not fit is
		// dropped whole.
		if(mMicDataBuffer.getFreeSize() > length) {
			// The first accepted mic block sets the start timestamp; deltaTs is taken only
			// once, from the value set before the first mix.
			if (startTs == 0) {
				startTs = System.currentTimeMillis();
				aacEncoder.setStartTimestamp(startTs);
			}
			mMicDataBuffer.putData(data, offset, length);
		} else {
			Log.w(TAG, "Mic data full!");
		}
	}
	
	public void offerMusicData(byte[] data, int offset, int length) {
		if(!mixerRunning) {
			return;
		}
		
		if(mMusicDataBuffer.getFreeSize() > length) {
			mMusicDataBuffer.putData(data, offset, length);
		} else {
			Log.w(TAG, "Music data full!");
		}
	}
	
	public void processData(boolean isStopping) {
		// Normal mode needs more than 4096 music bytes and 2048 mic bytes, which always yields a
		// full 2048-byte step; stopping mode lowers this to more than 4 and 2 bytes to drain what
		// is left.
		int minSampleSize = isStopping ? 2 : aacSampleSize;
		while (true) {
			if (mMusicDataBuffer.getDataSize() <= minSampleSize * 2) {
				// not enough sample, break and wait
				break;
			}
			
			if (mMicDataBuffer.getDataSize() <= minSampleSize) {
				break;
			}
			
			// Frames available in both buffers, counted in mono bytes; below a full block the
			// count is rounded down to whole samples, e.g. 1501 becomes 1500.
			int sampleSize2Process = Math.min(mMusicDataBuffer.getDataSize() / outChannelNumber, mMicDataBuffer.getDataSize()); 
			if(sampleSize2Process >= aacSampleSize) {
				sampleSize2Process = aacSampleSize;
			} else if(sampleSize2Process > minSampleSize) {
				sampleSize2Process = (sampleSize2Process / 2) * 2;
			} else {
				break;
			}
			
			int musicBytes2Read = sampleSize2Process * outChannelNumber;
			
			mMusicDataBuffer.getData(musicData, 0, musicBytes2Read);
			mMicDataBuffer.getData(micData, 0, sampleSize2Process);
			
			short sample1 = 0;
			short sample2 = 0;
			
			// mix the mono mic sample into every channel of the music frame
			for(int i=0,m=0;i<musicBytes2Read;m+=2) {
				// Samples are little-endian, low byte first.
				sample1 = (short) ((short) ((short) musicData[i+1] & 0x00ff) << 8 | (short) musicData[i] & 0x00ff);
				sample2 = (short) ((short) ((short) micData[m+1] & 0x00ff) << 8 | (short) micData[m] & 0x00ff);
				sample1 = mixSamples(sample1, sample2);
				
				musicData[i] = (byte)(sample1 & 0xff);
				musicData[i+1] = (byte)((sample1 & 0xff00) >> 8);
				i+=2;
				if(outChannelNumber > 1 && i < musicBytes2Read) {
					sample1 = (short) ((short) ((short) musicData[i+1] & 0x00ff) << 8 | (short) musicData[i] & 0x00ff);
					sample1 = mixSamples(sample1, sample2);
										
					musicData[i] = (byte)(sample1 & 0xff);
					musicData[i+1] = (byte)((sample1 & 0xff00) >> 8);
					i+=2;
				}
			}
			
			if (deltaTs == 0) {
				deltaTs = System.currentTimeMillis() - startTs;
				Log.i(TAG, "deltaTs = " + deltaTs);
			}
		
			// Output time in ms from the mono bytes mixed, shifted back by deltaTs; with deltaTs
			// 50, the first three blocks give -50, -27 and -4 and are not encoded, and the fourth
			// gives 19.
			long ts = (totalSamplesEncoded * 1000) / (outSampleRate * 2) - deltaTs;
			
			if(ts >= 0) {
				aacEncoder.offerEncoderWithTs(musicData, 0,	musicBytes2Read, ts);
			}
			
			totalSamplesEncoded += sampleSize2Process;
		} //End of while
	}
	
	@Override
	public void run() {
		Log.e(TAG, "Not implemented!");
	}
	
	private short mixSamples(short sample1, short sample2) {
		int result = 0;
		// Same-sign samples subtract their scaled product so the sum stays within 16 bits, e.g.
		// 20000 + 20000 gives 40000 - 12207 = 27793; opposite signs cannot overflow and are simply
		// added.
		if (sample1 < 0 && sample2 < 0) {
			result = sample1 + sample2 - (sample1 * sample2 / -32767);
		} else if (sample1 > 0 && sample2 > 0) {
			result = sample1 + sample2 - (sample1 * sample2 / 32767);
		} else {
			result = sample1 + sample2;
		}

		return (short) result;
	}

	@Override
	public void frameReceived(byte[] data, int blockSize, long ts,
			boolean isKeyFrame) {
		// Called by the encoder for each frame; the key-frame flag is not passed on.
		compressedDataReceiver.onRecvCompressedAudioData(data, blockSize, ts);
	}

	@Override
	public void avcParametersSetsEstablished(byte[] sps, byte[] pps) {
		//No video here
		Log.w(TAG, String.format("avcParametersSetsEstablished: should not receive this!"));
	}
	@Override
	public void encodeError(int errorCode) {
		Log.e(TAG, String.format("encodeError: 0x%x(%d)", errorCode, errorCode));
	}

}
