/*
 * A LinearLayout that is dragged around the screen by moving its WindowManager.LayoutParams. Raw
 * screen coordinates from each touch event move the shared x/y position. A drag starts once a move
 * comes more than 100 ms after the down event. The finishing up event is consumed, so a drag does
 * not also act as a tap on the view or its children.
 */
package com.calsavex.funmily.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.obtazo.library.util.DipUtil;

public class FloatingLayout extends LinearLayout{
    
    private float current_x, current_y,last_x,last_y; 
    
    /**
     * These are static, so the position is shared by every FloatingLayout and survives across
     * instances. They hold the window position the drag adds onto.
     */
    public static int x, y; 
     
    /**
     * mParams is dereferenced on the first drag move, so it must be assigned before any drag can
     * happen.
     */
    public WindowManager.LayoutParams  mParams;  
    
    private WindowManager windowManager; 
    DisplayMetrics displayMetrics;
	private boolean isMoved;
    
    public FloatingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
		init();
    }
    
    private void init (){
    	windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    	displayMetrics = new DisplayMetrics();
    	windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int padding = DipUtil.getIntDip(5.0f);
		setPadding(padding,padding,padding,padding);
    }

    public FloatingLayout(Context context) {
        super(context);
        init();
		
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted= super.onInterceptTouchEvent(ev);
		// 未拦截时也交给自身处理拖动，但不拦截事件
		if(!intercepted){
			// When a child would take the touch, the layout still follows the gesture so it can be
			// dragged, and takes the gesture over from the child once a drag has started.
			onTouchEvent(ev);
			intercepted = isMoved;
		}
		return intercepted;
	}
	@Override
    public boolean onTouchEvent(MotionEvent event) {  
		current_x = event.getRawX();//获取相对屏幕x坐标
		current_y = event.getRawY();//获取相对屏幕y坐标
		
        switch (event.getAction()){  
        case MotionEvent.ACTION_UP:  
        	// Returning true here without calling super keeps a completed drag from also being
        	// handled as a click.
        	if(isMoved){
        		isMoved = false;
        		return true;
        	}
            break; 
        case MotionEvent.ACTION_MOVE:  
        	// Example: a move 60 ms after the down event does not drag, while one at 150 ms does.
        	// Once isMoved is set, every later move drags regardless of time.
        	if(isMoved  || event.getEventTime() - event.getDownTime() > 100){
        		updateFloatViewPosition();
        	}
        	break;  
        }      
        // The last position is updated on every event, including down and early moves. So each
        // drag step is measured from the previous event, and movement before the 100 ms mark is
        // not applied.
        last_x = current_x;//move时记住上次x坐标
    	last_y = current_y;//move时记住上次y坐标
    	return super.onTouchEvent(event);  
	}


    private void updateFloatViewPosition() {
    	 
        float dx = current_x - last_x;//一次Action_MOVE移动的x距离
		float dy = current_y - last_y;//一次Action_MOVE移动的y距离
		// Each delta is truncated to int. For example, x=100 with dx=12.6 gives 112, so the
		// fraction is lost on every move.
		x = (int) (x + dx);
		y = (int) (y + dy);

        // A move that rounds to no change in position returns before isMoved is set, so it neither
        // starts a drag nor updates the window.
        if (mParams.x == x && mParams.y == y) {
        	return;
        }
        isMoved = true;
        mParams.x = x;
        mParams.y = y;
        windowManager.updateViewLayout(FloatingLayout.this, mParams);// 刷新显示
    }

}
