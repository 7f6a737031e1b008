/*
 * Shows splash pages described by the SplashInfoModel in the "splashInfo" extra, then moves on to
 * the next screen. onCreate shows the skip button only when skip equals 1, builds the pager, and
 * picks a timer by page count. One page gets a per-second countdown on the skip label, and any
 * other count gets a paging timer that turns pages every few seconds. The timers, the skip button
 * and a drag on the last page all end in skip(). skip() opens profile setup when the stored user
 * has no nickname, the main screen when it has one, or login when there is no user, and then
 * finishes.
 */
package com.calsavex.funmily.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.login.LoginActivity;
import com.calsavex.funmily.activity.login.UserInfoSettingActivity;
import com.calsavex.funmily.adapter.SplashPagerAdapter;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.SplashInfoModel;
import com.calsavex.funmily.model.SplashPageModel;
import com.calsavex.funmily.model.User;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.widget.PointAutoFlingViewPager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseActivity {

	private static final String TAG = "SplashActivity"; 
	private SplashInfoModel splashInfoModel;
	/**
	 * Drives the single-page countdown; flingTimer below drives multi-page paging.
	 */
	private final Timer timer= new Timer();
	private TimerTask timerTask; 
	/**
	 * Cleared when a drag starts and set when the pager settles or goes idle. It is therefore
	 * false at idle only when a drag ended without a settling phase.
	 */
	private boolean isScrolled=false;  
	private TextView tvSkip;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setNeedGestureDetector(false);
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		setNeedRestrictStarting(false);
		setContentView(R.layout.activity_splash);
		
		
		if(getIntent()!=null){
			splashInfoModel = (SplashInfoModel) getIntent().getSerializableExtra("splashInfo");
		}
		 
		tvSkip = (TextView) findViewById(R.id.tv_skip);
		// Only the value 1 shows the skip button; any other value hides it.
		if(splashInfoModel.skip==1){
			tvSkip.setVisibility(View.VISIBLE);
		}else{
			tvSkip.setVisibility(View.GONE);
		}
		tvSkip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				skip();
			}
		});
		
		initPager();
		
		// A null page list starts no timer, so leaving depends on the skip button or the pager.
		if(splashInfoModel.pageInfo!=null){
			// Exactly one page uses the countdown. Zero pages or several pages use the paging
			// timer.
			if(splashInfoModel.pageInfo.size()==1){
				schedule();
			}else{
				//定时切换广告页
				flingSchedule();
			}
		}
		
	}

	List<SplashPageModel> pageInfos;
	private PointAutoFlingViewPager flingViewPager;
	private SplashPagerAdapter splashPagerAdapter;
	private TimerTask flingTimerTask;
	private Timer flingTimer = new Timer();
	private int flingIndex = 0;
	private void initPager() {

		pageInfos = splashInfoModel.pageInfo;

		flingViewPager = (PointAutoFlingViewPager) findViewById(R.id.viewPager);
		// With several pages, the pager's duration is showTime in milliseconds (3 gives 3000) and
		// the label has no countdown. Otherwise the label starts at the full count, so showTime 5
		// shows 5s.
		if (splashInfoModel.pageInfo!=null && splashInfoModel.pageInfo.size() > 1) {
			// 不循环
			flingViewPager.getViewPager().setAlwayFling(false);
			// 间隔时间
			flingViewPager.getViewPager().setDuration(splashInfoModel.showTime*1000);
			tvSkip.setText("跳过");
		}else{

			// 不循环
			flingViewPager.getViewPager().setAlwayFling(false);
			//倒计时
			tvSkip.setText("跳过\n"+splashInfoModel.showTime+"s");
		}

		splashPagerAdapter = new SplashPagerAdapter(this);
		flingViewPager.setAdapter(splashPagerAdapter);

		flingViewPager.getPointLay().setSelectedColor(Color.parseColor("#ff4ad0f5"));
		flingViewPager.getPointLay().setUnselectedColor(Color.parseColor("#9affffff"));

		flingViewPager.getPointLay().setPointWidth(DipUtil.getIntDip(8));

		// 首次布局完成后重新布局一次
		flingViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Removed on its first call, so the extra requestLayout runs only once.
				flingViewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				flingViewPager.requestLayout();
			}
		});

		flingViewPager.getViewPager().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {}

			@Override
			public void onPageScrollStateChanged(int state) {

				switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:
					// 在最后一页拖动但未翻页时跳过
					if (flingViewPager.getViewPager().getCurrentItem() == flingViewPager.getViewPager().getAdapter().getCount() - 1 && !isScrolled) {
						skip();
					}
					// After any idle state the flag stays true until the next drag clears it.
					isScrolled = true;
					break;

				case ViewPager.SCROLL_STATE_DRAGGING:
					isScrolled = false;
					break;

				case ViewPager.SCROLL_STATE_SETTLING:
					isScrolled = true;
					break;
				}
			}
		});

		splashPagerAdapter.setList(pageInfos);
	}
	
	private void schedule() {
		// A showTime of 0 starts no countdown.
		if(splashInfoModel.showTime!=0){
			// The first tick comes after 1 s and later ticks every 1 s. Each tick hops to the UI
			// thread because a TimerTask runs on the Timer's own thread, then decrements showTime
			// and relabels. For example, 3 counts down to 2, 1 and 0, and skip() runs at 0.
			timer.schedule(timerTask= new TimerTask() {
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							splashInfoModel.showTime--;
							tvSkip.setText("跳过\n"+splashInfoModel.showTime+"s");
							if (splashInfoModel.showTime<=0) {
								skip();
							}
						}
					});
				}
			 	
			}, 1000, 1000);
		}
	}
	
	private void flingSchedule() {
		if(splashInfoModel.showTime!=0){
			// The first page turn comes after showTime seconds, then one every showTime seconds
			// plus 400 ms. For example, showTime 3 gives 3000 ms and then every 3400 ms.
			flingTimer.schedule(flingTimerTask= new TimerTask() {
				public void run() {
					// Posted to the pager so the page change runs on the UI thread.
					flingViewPager.post(new Runnable() {

						@Override
						public void run() {

							// Starts from the pager's current item on each tick, so a page the
							// user swiped to becomes the base. Once the next index passes the last
							// page, skip() runs instead of paging.
							flingIndex = flingViewPager.getViewPager().getCurrentItem();
							flingIndex++;

							if (pageInfos != null && flingIndex < pageInfos.size()) {

								flingViewPager.getViewPager().setCurrentItem(flingIndex, true);
							}else{
								skip();
							}
						}
					});
				}

			},splashInfoModel.showTime*1000,  splashInfoModel.showTime*1000+400);
		}
	}
	
	
	@Override
	public void finish() {
		super.finish();
		if(timerTask!=null){
			timerTask.cancel();
			timerTask = null;
		}
		
		if(flingTimerTask!=null){
			flingTimerTask.cancel();
			flingTimerTask = null;
		}
	}

	private void skip(){
		
		// Cancels only the countdown here; the paging task is cancelled in finish(), which this
		// method calls on both paths.
		if(timerTask!=null){
			timerTask.cancel();
			timerTask = null;
		}
		
		User user = Constants.getUser();
		if(user!=null){
		 
			// A null or empty nickname sends the user to profile setup with openLogin set to true.
			if(TextUtils.isEmpty(user.nickName)){
				Intent intent = new Intent(this, UserInfoSettingActivity.class);
				intent.putExtra("openLogin", true);
				startActivity(intent);
				
			}else{
				startActivity(new Intent(this, MainActivity.class));
			}
		 
			
			finish();
		}else{
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}

	
	
}
