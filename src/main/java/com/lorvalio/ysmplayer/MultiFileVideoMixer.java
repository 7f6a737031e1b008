/*
 * Adds video output to MultiFileAudioMixer: the adaptor feeds decoded I420 frames to
 * onRecvVideoData, which wraps the planes and queues them on a lazily created VideoStreamsView.
 * The view must be created through getVideoView before frames can be shown, and displayOn lets
 * callers drop frames, for example while the view is resized. frameSize tracks the last frame size
 * and drives both the GL size update and the black background frame.
 */
package com.lorvalio.ysmplayer;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.player.IFlyMediaDataReceiver;
import com.lorvalio.ysmplayer.player.VideoRenderer;
import com.lorvalio.ysmplayer.player.VideoStreamsView;

import java.nio.ByteBuffer;

/**
 * 用于多文件混音并输出到屏幕。
 * 
 */
public class MultiFileVideoMixer extends MultiFileAudioMixer implements IFlyMediaDataReceiver {
	private Activity mainActivity = null;
	
	// 视频显示视图控件
	private VideoStreamsView videoView = null;
	
	// 画面大小
	private Point frameSize = new Point(0, 0);
	
	// 黑屏图片
	private VideoRenderer.I420Frame blackImage = null;
	
	// 显示开关
	private boolean displayOn = true;

	
	/**
	 * 构造函数，用于创建默认参数的混音器。
	 * 
	 * @param activity 父Activity.
	 */
	public MultiFileVideoMixer(Activity activity) {
		// 启用视频
		videoEnabled = 1;
		
		// 保存Activity到个人变量
		mainActivity = activity;
	}
	
	/**
	 * Video is hooked up only after the base audio init succeeds, because mixerAdaptor does not
	 * exist before that.
	 */
	public boolean initMixer() {
		if (!super.initMixer())
			return false;
		
		// 关联数据接收器
		mixerAdaptor.setVideoDataReceiver(this);
		mixerAdaptor.enableVideo(true);
		
		return true;
	}
	
	/**
	 * 关闭/打开视频渲染。
	 * 
	 * @param isOn
	 *            True-打开；False-关闭。
	 */
	public void turnOnDisplay(boolean isOn) {
		displayOn = isOn;
	}
	
	/**
	 * 获取匹配屏幕大小的SurfaceView
	 * @param screenSize 用户屏幕尺寸
	 * @return SurfaceView
	 */
	public SurfaceView getVideoView(Point screenSize) {
		// The view is created once; screenSize is used only on the first call and ignored
		// afterwards.
		if (videoView == null)
			videoView = new VideoStreamsView(mainActivity, screenSize);
		
		return videoView;
	}
	
	/**
	 * 获取当前视频流帧率
	 * @return 帧率，FPS
	 */
	public int getVideoFps() {
		// While mixing to a file the rate comes from the adaptor; otherwise it is the view's
		// measured rate, or 0 before a view exists.
		if (mixerMode == MIXER_MODE_MIX) {
			return mixerAdaptor.getVideoFps();
		}
		else {
			if (videoView == null)
				return  0;
			else
				return videoView.getLastFps();
		}
	}
	
    /**
     * 修改GL屏幕大小
     */
    public void setVideoViewSize(int width, int height) {
    	// Display is turned off around the resize, so onRecvVideoData drops frames while the
    	// screen size changes.
    	if (videoView != null) {
    		// 停止绘制
			turnOnDisplay(false);
    		
    		// 修改屏幕大小
    		videoView.setScreenSize(width, height);
    		
    		// 恢复绘制
    		turnOnDisplay(true);
    	}
    }
	
	/**
	 * 获取当前显示的帧大小
	 * @return 帧大小
	 */
	public Point getSourceVideoSize() {
		return frameSize;
	}
	
	/**
	 * 修改远端画面大小，并修改对应的显示大小
	 * @param width 画面宽度
	 * @param height 画面高度
	 */
	private void setSourceVideoSize(int width, int height) {
		// Work is done only when the size changes, so steady streams do not rebuild the black
		// frame or requeue a GL resize for every frame.
		if (width != frameSize.x || height != frameSize.y) {
			// 记录画面大小
			frameSize.x = width;
			frameSize.y = height;

			if (videoView != null) {
				// 创建背景黑图
				blackImage = VideoRenderer.I420Frame.createBlackImage(width, height);
				
				// 更新GL大小
				videoView.queueEvent(new Runnable() {
					@Override
					public void run() {
						// The runnable reads frameSize when it runs rather than capturing width
						// and height, so it uses the latest recorded size.
						videoView.setSize(VideoStreamsView.Endpoint.REMOTE,
								frameSize.x, frameSize.y);	
					}
				});
			}
		}
	}	
	
	/**
	 * 刷新屏幕，显示黑图。
	 */
	protected void drawBackground() {
		Log.i("FlyRtmpPlayer", "drawBackground called.");
		// The black frame exists only after a size change seen while a view was present, so it
		// cannot be drawn before the first such frame.
		if (blackImage != null 
				&& displayOn && videoView != null)
		{
			// 显示黑屏
			videoView.queueFrame(VideoStreamsView.Endpoint.REMOTE, blackImage);
		}		
	}
	
	/**
	 * 从视频解码器接收Frame数据
	 * @param y Y数据
	 * @param u U数据
	 * @param v V数据
	 * @param width 画面宽度
	 * @param height 画面高度
	 */
	@Override
	public void onRecvVideoData(byte[] y, byte[] u, byte[] v, int width,
			int height) {		
		if (displayOn && videoView != null) {
			// 更新大小
			setSourceVideoSize(width, height);
			
			// 传递画面
			ByteBuffer data[] = new ByteBuffer[3];
			// Plane sizes assume I420: for 640x480, Y wraps 307200 bytes with stride 640, and U
			// and V each wrap 76800 bytes with stride 320.
			data[0] = ByteBuffer.wrap(y, 0, width*height);
			data[1] = ByteBuffer.wrap(u, 0, width*height/4);
			data[2] = ByteBuffer.wrap(v, 0, width*height/4);
			int stride[] = new int[3];
			stride[0] = width;
			stride[1] = width/2;
			stride[2] = width/2;
			VideoRenderer.I420Frame nowFrame = new VideoRenderer.I420Frame(width, height, stride, data);
			videoView.queueFrame(VideoStreamsView.Endpoint.REMOTE, nowFrame);
		}
	}	
}
