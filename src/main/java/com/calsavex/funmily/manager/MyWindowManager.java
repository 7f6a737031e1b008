/*
 * Manages a floating window added through the WindowManager over an activity. The window is a
 * vertical FloatingLayout holding a shake button above a floating button, each 65 dp square. Its
 * position lives in FloatingLayout's static x and y, so it survives remove and re-create; the
 * first creation places it near the bottom right. The shake button is shown or hidden as the box
 * connection state changes. Each change moves y by one button height so the lower button stays
 * put, and checkMoveLastY clamps y to keep the layout on screen.
 */
package com.calsavex.funmily.manager;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.calsavex.funmily.activity.controller.BoxConnecetedStateController;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.view.FloatingLayout;
import com.calsavex.funmily.view.FloatingView;
import com.calsavex.funmily.view.ShakeFloatingView;
import com.obtazo.library.util.DipUtil;

/**
 * 悬浮窗管理类
 * 
 */
public class MyWindowManager implements BoxConnecetedStateController.StateChangedListener {
	private static final String TAG = "MyWindowManager";
	private WindowManager mWindowManager;
	private FloatingLayout floatingLayout;
	private FloatingView floatWindow;
	private ShakeFloatingView shakeWindow;
	/**
	 * Button side in dp; DipUtil converts it to pixels wherever it is used.
	 */
	private static final int FLOW_ITEM_W_H = 65;
	DisplayMetrics displayMetrics;
	/**
	 * Static, so whether the shake button was last shown carries over to the next window this
	 * class creates.
	 */
	private static boolean isShakeShown = false;
	private boolean isLanDisconnect = false;

	/**
	 * 创建悬浮窗。
	 */
	public void createFloatWindow(Activity activity) {
		WindowManager windowManager = getWindowManager(activity);
		displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);

		floatingLayout = new FloatingLayout(activity);
		floatingLayout.mParams = new WindowManager.LayoutParams();
		floatingLayout.mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		// 设置像素格式为RGBA_8888
		floatingLayout.mParams.format = PixelFormat.RGBA_8888;
		// 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
		floatingLayout.mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// 调整悬浮窗显示的停靠位置为左侧置顶
		floatingLayout.mParams.gravity =  Gravity.LEFT | Gravity.TOP;

		floatingLayout.mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		floatingLayout.mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		// Both coordinates at 0 count as no saved position, so a layout left at the exact top left
		// is moved back to the default.
		boolean hasSavedPosition = FloatingLayout.x != 0 || FloatingLayout.y != 0;
		if (!hasSavedPosition) {
			// The default places the layout 70 dp from the right edge and 195 dp above the bottom
			// of the display.
			FloatingLayout.x = displayMetrics.widthPixels - DipUtil.getIntDip(70);
			FloatingLayout.y = displayMetrics.heightPixels - DipUtil.getIntDip(195);
		}
		
		floatingLayout.mParams.x = FloatingLayout.x;
		floatingLayout.mParams.y = FloatingLayout.y;

		floatingLayout.setOrientation(LinearLayout.VERTICAL);
		
		shakeWindow = new ShakeFloatingView(activity);
		shakeWindow.mParams = new LinearLayout.LayoutParams(DipUtil.getIntDip(FLOW_ITEM_W_H), 
				DipUtil.getIntDip(FLOW_ITEM_W_H));
		floatingLayout.addView(shakeWindow, shakeWindow.mParams);
		
		floatWindow = new FloatingView(activity);
		floatWindow.mParams = new LinearLayout.LayoutParams(DipUtil.getIntDip(FLOW_ITEM_W_H), 
				DipUtil.getIntDip(FLOW_ITEM_W_H));
		floatingLayout.addView(floatWindow, floatWindow.mParams);
		
		windowManager.addView(floatingLayout, floatingLayout.mParams);

		if (!isShakeShown) {
			// With button height h, a saved y of 500 becomes 500 - h here, and hideShakeBtn adds h
			// back to reach 500. Without this step the window would creep down by h on every
			// re-create.
			if (hasSavedPosition) {
				// A saved y already includes the shift for the hidden button.
				FloatingLayout.y -= DipUtil.getIntDip(FLOW_ITEM_W_H);
			}
			hideShakeBtn();
		}
		// From here on, connection-state changes show or hide the shake button.
		registNetStateController();
	}

	private void registNetStateController() {
		BoxConnecetedStateController.getController().setStateChangedListener(this);
	}

	public void updateFloatViewPosition(Activity activity) {
		// 不为空且位置改变才需要更新
		if (floatingLayout != null && (floatingLayout.mParams.x != FloatingLayout.x
				|| floatingLayout.mParams.y != FloatingLayout.y)) {
			WindowManager windowManager = getWindowManager(activity);
			floatingLayout.mParams.x = FloatingLayout.x;
			floatingLayout.mParams.y = FloatingLayout.y;

			// Clamping runs after the copy, so a clamped y is written back to FloatingLayout.y as
			// well.
			checkMoveLastY();
			// Errors from updating the window, such as a view no longer attached, are ignored.
			try{
			windowManager.updateViewLayout(floatingLayout, floatingLayout.mParams);
			}catch(Exception e){}
		}

	}

	/**
	 * 移除悬浮窗。
	 */
	public void removeFloatWindow(Activity activity) {
		if (floatingLayout != null) {
			BoxConnecetedStateController.getController().removeListener(this);
			WindowManager windowManager = getWindowManager(activity);
			try{
			windowManager.removeView(floatingLayout);
			}catch(Exception e){}
			// With the layout null, hide, show and removeFloatWindow do nothing until
			// createFloatWindow runs again.
			floatingLayout = null;
		}
	}

	/**
	 * 如果WindowManager还未创建，则创建一个新的WindowManager返回。否则返回当前已创建的WindowManager。
	 * 
	 * @return WindowManager的实例，用于控制在屏幕上添加或移除悬浮窗。
	 */
	private WindowManager getWindowManager(Activity activity) {
		// The service is fetched from the first activity passed and reused for later calls with
		// other activities.
		if (mWindowManager == null) {
			mWindowManager = (WindowManager) activity
					.getSystemService("window");
		}
		return mWindowManager;
	}

	public void hide() {
		if (floatingLayout != null) {

			// INVISIBLE keeps the window's size and position and only stops drawing.
			floatingLayout.setVisibility(View.INVISIBLE);
		}
	}

	public void show() {
		if (floatingLayout != null) {

			floatingLayout.setVisibility(View.VISIBLE);
		}
	}
	public void hideShakeBtn() {
		if (shakeWindow != null && shakeWindow.getVisibility() == View.VISIBLE) {
			isShakeShown = false;
			shakeWindow.setVisibility(View.GONE);
			// The layout is anchored at its top, so hiding the upper button would lift the
			// floating button. Moving y down by one button height keeps the floating button in
			// place on screen.
			FloatingLayout.y += DipUtil.getIntDip(FLOW_ITEM_W_H);
			floatingLayout.mParams.y = FloatingLayout.y;
			checkMoveLastY();
			try{
			// mWindowManager is set by getWindowManager in createFloatWindow, so this method needs
			// a window created first.
			mWindowManager.updateViewLayout(floatingLayout, floatingLayout.mParams);
			}catch(Exception e){}
		}
	}
	public void showShakeBtn() {
		if (shakeWindow != null && shakeWindow.getVisibility() == View.GONE) {
			isShakeShown = true;
			// y moves up by one button height before the button appears, so the floating button
			// keeps its screen position as the layout grows above it.
			FloatingLayout.y -= DipUtil.getIntDip(FLOW_ITEM_W_H);
			floatingLayout.mParams.y = FloatingLayout.y;
			checkMoveLastY();
			try{
			mWindowManager.updateViewLayout(floatingLayout, floatingLayout.mParams);
			}catch(Exception e){}
			shakeWindow.setVisibility(View.VISIBLE);
			
		}
	}
	/**
	 * Caps y at screen height - h - layout height, where the layout height is h or 2h. For
	 * example, with h 195 px, a 1920 px screen and the shake button shown, the cap is 1920 - 195 -
	 * 390 = 1335.
	 */
	private void checkMoveLastY() {
		int height = DipUtil.getIntDip(FLOW_ITEM_W_H);
		if(isShakeShown){
			height *= 2;
		}
		if (floatingLayout.mParams.y > displayMetrics.heightPixels -DipUtil.getIntDip(FLOW_ITEM_W_H) -height  ) {
			FloatingLayout.y = floatingLayout.mParams.y = displayMetrics.heightPixels -DipUtil.getIntDip(FLOW_ITEM_W_H) -height;
		}
	}

	@Override
	public void onStateChanged(int state) {
		LogUtil.d(TAG, "state"+state);
		// Only state 18 shows the shake button; every other state hides it.
		if(state == 18){
			isLanDisconnect = true;
			showShakeBtn();
		}else{
			isLanDisconnect = false;
			hideShakeBtn();
		}
	}
}
