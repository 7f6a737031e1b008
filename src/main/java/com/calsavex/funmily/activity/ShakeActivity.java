/*
 * Runs a shake-to-send-gift screen. Each accepted shake plays a shake sound, vibrates, and
 * animates two panels apart and back together. When the upper animation ends, the screen shows a
 * loading view and sends a gift request; its completion or failure hides that view and plays a
 * second sound. The isShaking flag is set on each accepted shake and cleared by waitHandler 5 s
 * later, which rejects repeat shakes, while the sensor is stopped and restarted around the
 * animation and by onResume and onPause.
 */
package com.calsavex.funmily.activity;

import android.arch.lifecycle.Lifecycle;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.task.box.SendGiftTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.ToastUtil;

import java.io.IOException;
import java.util.HashMap;

public class ShakeActivity extends BaseActivity {

	private SoundPool sndPool;
	/**
	 * Maps a sound index (0 for the shake sound, 1 for the match sound) to the id SoundPool.load
	 * returned; playSound bounds its index by this map's size.
	 */
	private HashMap<Integer, Integer> soundPoolMap = new HashMap<Integer, Integer>();
	ShakeListener mShakeListener = null;
	Vibrator mVibrator;

	private RelativeLayout mImgUp;
	private RelativeLayout mImgDn;

	private ImageView upLine, downLine;

	private LinearLayout mLoadingLay;

	private boolean isShaking = false; // 是否正在摇晃

	/**
	 * Its only job is to clear isShaking when the delayed message from onShake arrives, whatever
	 * the message's what value.
	 */
	Handler waitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isShaking = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);// 屏蔽浮窗
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shake_activity);
		setTitle("摇一摇送礼物");

		mLoadingLay = (LinearLayout) findViewById(R.id.lay_loading);
		mVibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
		mImgUp = (RelativeLayout) findViewById(R.id.shakeImgUp);
		mImgDn = (RelativeLayout) findViewById(R.id.shakeImgDown);
		upLine = (ImageView) findViewById(R.id.up_line);
		downLine = (ImageView) findViewById(R.id.down_line);
		upLine.setVisibility(View.GONE);
		downLine.setVisibility(View.GONE);
		loadSound();
		mShakeListener = new ShakeListener(this);
		mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			public void onShake() {

				// 如果正在摇晃，让客户稍等。
				if (isShaking) {
					// Timeline for one accepted shake at t=0: the sensor restarts at about 1500
					// ms, so a shake between then and 5000 ms only shows this toast; from 5000 ms
					// shakes are accepted again.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ToastUtil.showOkToast("休息一下，等会再摇");
						}
					});
					return;
				}

				isShaking = true;
				playSound(0);
				startVibrato(); // 摇起来啊
				startAnim(); // 开始 摇A
				// Stopping the sensor here stops repeated callbacks from one shake. The upper
				// animation's onAnimationEnd restarts it after about 1500 ms (800 ms offset plus
				// 700 ms) if the screen is still resumed, while isShaking still blocks until the 5 s
				// delay ends.
				mShakeListener.stop();
				
				// 防止摇过头,5秒内，不允许摇晃，
				waitHandler.sendEmptyMessageDelayed(1, 5000);

			}
		});
	}
	
	/**
	 * Uses an empty BaseRequest, and the Boolean result is not inspected, so success and failure
	 * both hide the loading view and play the match sound; each callback goes through
	 * runOnUiThread so the views change on the main thread.
	 */
	private void sendGift(){
		// 调用接口：发送礼物
				new SendGiftTask(this, new BaseRequest(), new OnTaskCompleteListener<Boolean>() {

					@Override
					public void onTaskCancel() {

					}

					@Override
					public void onTaskComplete(Boolean t) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mLoadingLay.setVisibility(View.GONE);
								playSound(1);

							}
						});

					}

					@Override
					public void onTaskLoadMoreComplete(Boolean t) {

					}

					@Override
					public void onTaskFailed(String error, int type) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mLoadingLay.setVisibility(View.GONE);
								playSound(1);
							}
						});

					}
				}).start();
	}
	
	
	/**
	 * Paired with onPause, so shakes are only detected while the screen is resumed.
	 */
	protected void onResume() {
		super.onResume();
		if (mShakeListener != null) {
			mShakeListener.start();
		}
	}

	// 播放摇啊摇声音
	private void playSound(int sound) {
		// If opening the first asset threw, the map is empty and nothing plays; if only the second
		// failed, its size is 1 and playSound(1) is skipped.
		if (sound < soundPoolMap.size()) {
			sndPool.play(soundPoolMap.get(sound), 0.3f, 0.3f, 0, 0, 1.2f);
		}
	}

	private void loadSound() {
		sndPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 5);
		try {
			soundPoolMap.put(0, sndPool.load(getAssets().openFd("sound/shake_sound_male.mp3"), 1));
			soundPoolMap.put(1, sndPool.load(getAssets().openFd("sound/shake_match.mp3"), 1));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 动画效果 摇A摇
	public void startAnim() {
		// The up panel moves up by 30% of its own height over 700 ms, then from 800 ms moves 30%
		// back down over another 700 ms, so its set ends at about 1500 ms; only this set's end
		// drives the gift flow.
		AnimationSet upAnimationSet = new AnimationSet(true);
		TranslateAnimation upTranslateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.3f);
		upTranslateAnimation.setDuration(700);
		TranslateAnimation uptranslateAnimation1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.3f);
		uptranslateAnimation1.setDuration(700);
		uptranslateAnimation1.setStartOffset(800);
		upAnimationSet.addAnimation(upTranslateAnimation);
		upAnimationSet.addAnimation(uptranslateAnimation1);
		upAnimationSet.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// Runs once per accepted shake and is the only place a gift request starts.
				upLine.setVisibility(View.GONE);
				// Listening again only while the screen is resumed; after onPause, onResume does it.
				if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
					mShakeListener.start();
				}

				// 开始给对方发送礼物。
				mLoadingLay.setVisibility(View.VISIBLE);

				// 调用接口：发送礼物
				sendGift();

			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				upLine.setVisibility(View.VISIBLE);
			}
		});
		mImgUp.startAnimation(upAnimationSet);

		AnimationSet downAnimationSet = new AnimationSet(true);
		// Mirrors the up panel with 50% of its height and the same 700 ms / 800 ms timing, so both
		// panels open and close together.
		TranslateAnimation downTranslateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
		downTranslateAnimation.setDuration(700);
		TranslateAnimation downtranslateAnimation1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.5f);
		downtranslateAnimation1.setDuration(700);
		downtranslateAnimation1.setStartOffset(800);
		downAnimationSet.addAnimation(downTranslateAnimation);
		downAnimationSet.addAnimation(downtranslateAnimation1);
		downAnimationSet.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {

				downLine.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				downLine.setVisibility(View.VISIBLE);
			}
		});
		mImgDn.startAnimation(downAnimationSet);
	}

	// 开始震动
	public void startVibrato() {
		// Pattern: wait 500 ms, vibrate 200 ms, pause 500 ms, vibrate 200 ms, about 1.4 s in all.
		mVibrator.vibrate(new long[] { 500, 200, 500, 200 }, -1);
		// 第一个｛｝里面是节奏数组，
		// 第二个参数是重复的起始下标，-1为不重复，0一直震动
	}

	protected void onPause() {
		super.onPause();
		if (mShakeListener != null) {
			mShakeListener.stop();
		}
	}

	@Override
	protected void onDestroy() {
		sndPool.release();
		super.onDestroy();
	}

}
