/*
 * Receives raw audio from UDP datagrams on a background thread and stores it in a circular buffer
 * that a player drains through getAudioData. Format setters and initRecorder should run before
 * startRecording, since run() sizes its packet array from bufSize and writes into dataBuffer.
 * stopRecording or destroy ends the thread by closing the socket. The Handler gets status 1 when
 * the thread starts while recording is on, and 2 when it exits.
 */
package com.lorvalio.ysmplayer.recorder;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;
import com.lorvalio.ysmplayer.player.IFlyMediaDataProvider2;
import com.lorvalio.ysmplayer.utils.CircularBuffer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class FlyUDPAudioRecorder implements Runnable, IFlyMediaDataProvider2
{
	private static final String TAG = FlyUDPAudioRecorder.class.getCanonicalName();

    private boolean	recorderRunning = false;
    private boolean	threadRunning = false;

    private int sampleRate = 44100;
    private int channelNumber = 1;

    private int bufSize = 8192;
    private CircularBuffer	dataBuffer;
    private Handler			messageHandler = null;

    private int udpPort = 4400;
    private volatile DatagramSocket recorderSocket = null;
    private Thread recorderThread = null;

    public FlyUDPAudioRecorder(Handler msgHandler)
	{
		messageHandler = msgHandler;
	}

    public boolean initRecorder()
    {
    	return initRecorder(udpPort);
    }

    public boolean initRecorder(int port)
    {
    	udpPort = port;

    	// With the defaults, 44100 * 2 * 1 * 20 / 1000 = 1764 bytes per packet, and the circular
    	// buffer holds ten of them, 17640 bytes.
    	bufSize = sampleRate * 2 * channelNumber * 20 / 1000; //20ms audio data, sample bytes 2
    	if (dataBuffer == null || bufSize != dataBuffer.getBufferSize())
		{
			dataBuffer = new CircularBuffer(bufSize * 10);
		}
        return true;
    }

    public void destroy()
	{
        messageHandler = null;
        // Ends reception and releases the socket; run() clears threadRunning on exit.
        stopRecording();
	}

    public void setChannelNumber(int num)
    {
    	channelNumber = num;
    }
    
    public void setSampleRate(int sample_rate)
    {
    	sampleRate = sample_rate;
    }

    public boolean isRunning()
    {
    	// Stays true after stopRecording until run() clears threadRunning on exit.
    	return recorderRunning || threadRunning;
    }
    
    public boolean startRecording()
    {
    	// Waits for an old thread that is still shutting down before starting a new one.
    	if (recorderRunning)
			return true;

    	// The previous thread is joined so two receive loops never run at once on the same port
    	// and buffer.
    	Thread oldThread = recorderThread;
    	if (oldThread != null)
    	{
    		try
    		{
    			oldThread.join();
    		}
    		catch (InterruptedException e)
    		{
    			// Restores the interrupt flag and fails without starting a thread.
    			Thread.currentThread().interrupt();
    			return false;
    		}
    	}
    	
    	recorderRunning = true;	
        recorderThread = new Thread(this);
        recorderThread.start();
        return true;
    }

    public void stopRecording()
    {
    	recorderRunning = false;
    	// Closing the socket makes a blocked receive() throw, which ends run() through its catch
    	// blocks.
    	DatagramSocket socket = recorderSocket;
    	if (socket != null)
    		socket.close();
    }

    @Override
    public void run()
    {
    	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
	    threadRunning = true;
		Log.i(TAG, "UDP recorder thread enter.");

		if (recorderRunning)
            notifyStatusChange(1, 0);

		try {
			DatagramSocket socket = new DatagramSocket(udpPort);
			recorderSocket = socket;
			byte[] audio_data = new byte[bufSize];
			DatagramPacket dp = new DatagramPacket(audio_data, bufSize);
			
			while (recorderRunning)
			{
				// Waits in 20 ms steps until there is room for a full-size packet before reading
				// again.
				if (dataBuffer.getFreeSize() < bufSize)
				{
                    try
                    {
                        Thread.sleep(20);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
					Log.i(TAG, "write buffer full!");
				}
				else
				{
				    // This blocks until a packet arrives; stopRecording closes the socket to end
				    // the wait.
				    socket.receive(dp);
			        dataBuffer.putData(dp.getData(), dp.getOffset(), dp.getLength());
	   	    	    // receive() shrinks the packet length to the bytes just read, so the array is
	   	    	    // set again to restore the full capacity for the next packet.
	   	    	    dp.setData(audio_data);
				}
			}
			socket.disconnect();
			socket.close();
        }
		catch (SocketException e)
		{
			Log.e(TAG, "SocketException: " + e.toString());
		}
		catch (IOException e)
		{
			Log.e(TAG, "IOException: " + e.toString());
		}

        // Reached after a normal stop and after a caught socket or I/O error, so status 2 is sent
        // in both cases.
        threadRunning = false;
        notifyStatusChange(2, 0);
		Log.i(TAG, "UDP recorder thread exit.");
    }

	protected void notifyStatusChange(int changeType, int value)
	{
		// local copy, destroy() may clear the field from another thread
		Handler handler = messageHandler;
		if (handler != null)
		{
			FlyMediaStatusMessage msg = new FlyMediaStatusMessage(2);
			msg.setMessageType(changeType);
			msg.setIntValue(value);
			Message message = handler.obtainMessage();
	        message.obj = msg;
	        handler.sendMessage(message);
		}
	}
	
	@Override
	public int getAudioData(byte[] data, int offset, int len)
	{
		// All or nothing: with 1000 bytes buffered, a request for 1764 returns 0 and leaves the
		// data in place.
		if (dataBuffer == null || (dataBuffer.getDataSize() < len))
			return 0;
		
		return dataBuffer.getData(data, offset, len);
	}

	@Override
	public long getAudioTimestamp()
	{
		return 0;
	}
}
