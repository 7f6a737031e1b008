/*
 * Hosts the local-record pages in a ViewPager with matching tabs, plus a shoot button that can be
 * dragged around the screen. A quick tap on that button opens SightActivity. Activity results are
 * forwarded to UMShareAPI and to the fragment of the page on screen. Flings that start inside the
 * pager on any page past the first are left to the pager.
 */
package com.calsavex.funmily.activity.my;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.SightActivity;
import com.calsavex.funmily.adapter.LocalRecordPagerAdapter;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.MotionEventUtil;
import com.umeng.socialize.UMShareAPI;

public final class LocalRecordActivity extends BaseActivity {

	public static final String TAG = "LocalRecordActivity";
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private LocalRecordPagerAdapter adapter;
	private ImageButton mBtSight;
	/**
	 * Screen size is read once, when the activity is constructed, and the drag handler uses it as
	 * its bounds.
	 */
	private int mScreenWidth = DipUtil.getScreenWidth();
	private int mScreenHeight = DipUtil.getScreenHeight();
	/*
		Drag your Shoot button, if release quickly, enter camera
	 */
	float dX;
	float dY;
	long enter = 0;
	long timeElapse = 0;

	@Override
    @SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {

		setshowFloatWindow(false);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_record);
		init();
		initListeners();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void init(){
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		tabLayout = (TabLayout) findViewById(android.R.id.tabs);
		mBtSight = (ImageButton) findViewById(R.id.bt_sight);
		mBtSight.setVisibility(View.VISIBLE);
		mBtSight.setOnClickListener(this);
		mBtSight.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						enter = System.currentTimeMillis();
						// Example: button at (250, 700) touched at raw (300, 800) gives dX = -50
						// and dY = -100; a later move to raw (320, 850) places the button at (270,
						// 750).
						dX = view.getX() - event.getRawX();
						dY = view.getY() - event.getRawY();
						break;
					case MotionEvent.ACTION_MOVE:
						float x = event.getRawX() + dX;
						float y = event.getRawY() + dY;
						// A move that would put any edge of the button off screen is consumed
						// without moving it, so the button stays fully visible.
						if (x < 0 || y < 0 || x + view.getWidth() > mScreenWidth || y + view.getHeight() > mScreenHeight) {
							return true;
						}
						// A zero-duration animation moves the button to the new spot at once.
						view.animate().x(x).y(y).setDuration(0).start();
						break;
					case MotionEvent.ACTION_UP:
						timeElapse = System.currentTimeMillis() - enter;
						// A press released in under 200 ms counts as a tap and opens the camera
						// screen; longer presses count as drags only.
						if (timeElapse < 200) {
							gotoShoot();
						}
						return false;
					default:
						return false;
				}
				return true;
			}
		});
		findViewById(R.id.btn_title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setHasFinishAnimation(true);
				finish();
			}

		});
        // The adapter is kept in a field so onActivityResult can reach the fragment of the current
        // page.
        viewPager.setAdapter(adapter = new LocalRecordPagerAdapter(getFragmentManager()));
		int selectedColor = Color.parseColor("#2EAAC9");
		tabLayout.setTabTextColors(Color.parseColor("#151515"), selectedColor);
		tabLayout.setSelectedTabIndicatorColor(selectedColor);

		// Tabs take their titles from the adapter and follow the pager's page changes.
		tabLayout.setupWithViewPager(viewPager);
	}

	/**
	 * 滚动到指定条目
	 */
	public void scrollToPage(int position) {
		// Skips the call when the page is already showing; otherwise scrolls with animation.
		if (viewPager.getCurrentItem() != position) {
			viewPager.setCurrentItem(position, true);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.bt_sight) {
			gotoShoot();
		}
	}

	void gotoShoot() {
		startActivity(new Intent(this, SightActivity.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		// Only the fragment of the page on screen gets the result.
		adapter.getItem(viewPager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY) {
		// Returning false for a fling inside the pager past page 0 lets the pager page back; on
		// the first page the fling goes to the base class.
		if (MotionEventUtil.inView(viewPager, e1) && viewPager.getCurrentItem() > 0) {
			return false;
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	private void initListeners() {

	}
}
