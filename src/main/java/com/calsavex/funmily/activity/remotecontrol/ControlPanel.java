/*
 * A FrameLayout that draws a directional pad: a centre enter button and four pressed-state images,
 * with the drawables and centre radius taken from XML attributes. onMeasure caches the size and
 * centre point. On touch-down, detectSelectArea sorts the point into the centre circle, one of
 * four 90-degree sectors, or outside. On touch-up, that choice goes to the listener and the
 * selection is reset. Every touch event calls invalidate, so onDraw shows the pressed image for
 * the current selection next to the enter image.
 */
package com.calsavex.funmily.activity.remotecontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.calsavex.funmily.R;
import com.obtazo.library.util.DipUtil;

/**
 * 功能描述：遥控器方向键面板（上下左右及中间确认键）
 */
public class ControlPanel extends FrameLayout {

    /**
     * Both values are set from the measured height in onMeasure. All drawing offsets and sizes are
     * taken from wdh.
     */
    private int wdh;
    private int hgt;

    private RectF contentRect;
    private float centerCircleRadius;
    /**
     * Holds one of the CLICK_* values, or -1 for none. The initial 0 matches no case in onDraw, so
     * nothing is drawn as pressed.
     */
    private int selectItem = 0;
    private Drawable leftPressDrawable;
    private Drawable rightPressDrawable;
    private Drawable topPressDrawable;
    private Drawable btmPressDrawable;
    private Drawable centerPressDrawable;
    private float centerX;
    private float centerY;

    OnPanalClickListener onPanalClickListener;

    /**
     * These are the values onClicked receives. It can also receive -1 (an outside touch, or an up
     * with no down) or the initial 0.
     */
    public static final int CLICK_TOP = 1;
    public static final int CLICK_BOTTOM = 2;
    public static final int CLICK_LEFT = 3;
    public static final int CLICK_RIGHT = 4;
    public static final int CLICK_CENTER = 5;
    
    public interface OnPanalClickListener{
        public void onClicked(int whichOne);
    }

    public ControlPanel(Context context) {
        this(context, null);
    }

    public ControlPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ControlPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Each drawable is later cast to BitmapDrawable in fromDrawable. The radius comes back
        // from getDimension in pixels, and is 70 when the attribute is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ControlPanelAttrs);
        leftPressDrawable = typedArray.getDrawable(R.styleable.ControlPanelAttrs_icon_left);
        rightPressDrawable = typedArray.getDrawable(R.styleable.ControlPanelAttrs_icon_right);
        topPressDrawable = typedArray.getDrawable(R.styleable.ControlPanelAttrs_icon_top);
        btmPressDrawable = typedArray.getDrawable(R.styleable.ControlPanelAttrs_icon_bottom);
        centerPressDrawable = typedArray.getDrawable(R.styleable.ControlPanelAttrs_icon_center);
        centerCircleRadius = typedArray.getDimension(R.styleable.ControlPanelAttrs_circle_radius, 70);
        typedArray.recycle();
    }

    public void setOnPanalClickListener(OnPanalClickListener onPanalClickListener) {
        this.onPanalClickListener=onPanalClickListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        wdh = getMeasuredHeight();
        hgt = getMeasuredHeight();

        contentRect = new RectF(0, 0, wdh, hgt);

        // The integer division happens before widening, so a size of 301 gives a centre of 150.0.
        centerX = wdh/2;
        centerY = hgt/2;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only DOWN and UP are handled. Movement after touch-down does not change the selection.
        // Returning true consumes the gesture, so the view keeps receiving the later UP.
        switch (event.getAction()){
            case MotionEvent.ACTION_UP:
                if(onPanalClickListener!=null){
                    onPanalClickListener.onClicked(selectItem);
                }
                // Cleared after reporting, so the next onDraw shows only the enter image.
                selectItem = -1;
                break;
            case  MotionEvent.ACTION_DOWN:
                detectSelectArea(event.getX(), event.getY());
                break;
        }

        invalidate();
        return true;
    }

    private void detectSelectArea(float x,float y){


        // Distance from the touch point to the cached centre. Points on or inside
        // centerCircleRadius count as the centre button.
        double inCircle = Math.sqrt((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY));

        if(inCircle-this.centerCircleRadius<0.000001f){
            //center
            selectItem = CLICK_CENTER;

        }else if(inCircle> DipUtil.getIntDip(90)){
            //outside
            selectItem = -1;

        }else{
            //up down left right


            int degree_0_360_val = (int)(180*Math.atan2(centerY-y,x - centerX)/Math.PI + 360)%360;

            // atan2 is fed centerY - y because screen y grows downward. Adding 360 then taking
            // %360 maps the angle into 0..359. Example: a touch 10 px right of and 10 px below
            // centre gives -45, then 315, which is right. A touch straight above gives 90, which
            // is top.
            if(degree_0_360_val>=45&&degree_0_360_val<135){
               //top
                selectItem = CLICK_TOP;
            }else if(degree_0_360_val>=135&&degree_0_360_val<225){
                //left
                selectItem = CLICK_LEFT;
            }else if(degree_0_360_val>=225&&degree_0_360_val<315){
                //bottom
                selectItem = CLICK_BOTTOM;
            }else{
                //right
                selectItem = CLICK_RIGHT;
            }

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        drawEnter(canvas);

        // The enter image is drawn first. For an arrow, a wdh/2 square is drawn in its quadrant
        // and the enter image is drawn again on top. Example: with wdh=400, left is 200×200 at
        // (0,100) and top is at (100,0).
        switch (selectItem){
            case CLICK_LEFT:
                canvas.drawBitmap(
                        Bitmap.createScaledBitmap(fromDrawable(leftPressDrawable),
                                wdh / 2,
                                wdh / 2,
                                true), 0, wdh / 4, null);

                drawEnter(canvas);
                break;
            case CLICK_RIGHT:
                canvas.drawBitmap(
                        Bitmap.createScaledBitmap(fromDrawable(rightPressDrawable),
                                wdh / 2,
                                wdh / 2,
                                true), wdh / 2, wdh / 4, null);

                drawEnter(canvas);
                break;
            case CLICK_TOP:
                canvas.drawBitmap(
                        Bitmap.createScaledBitmap(fromDrawable(topPressDrawable),
                                wdh / 2,
                                wdh / 2,
                                true), wdh / 4, 0, null);
                drawEnter(canvas);
                break;
            case CLICK_BOTTOM:
                canvas.drawBitmap(
                        Bitmap.createScaledBitmap(fromDrawable(btmPressDrawable),
                                wdh / 2,
                                wdh / 2,
                                true), wdh / 4, wdh / 2, null);
                drawEnter(canvas);
                break;
            // The pressed centre image covers the same square as the enter image and is not
            // overdrawn afterwards.
            case CLICK_CENTER:
                float x_rectStart_x_center = wdh / 2 - centerCircleRadius;
                float y_rectStart_x_center = x_rectStart_x_center;
                int w_h = (int) (centerCircleRadius * 2);
                canvas.drawBitmap(Bitmap.createScaledBitmap(fromDrawable(centerPressDrawable), w_h, w_h, true),
                        x_rectStart_x_center,
                        y_rectStart_x_center,
                        null);
                break;
            default:
                break;
        }


    }

    /**
     * Draws a square of side 2×radius whose top-left corner is wdh/2 - radius on both axes. With
     * wdh=400 and radius 70, that is 140×140 at (130,130). The resource is fetched and scaled on
     * every draw.
     */
    public void drawEnter(Canvas canvas){
        float x_rectStart_x_center = wdh / 2 - centerCircleRadius;
        float y_rectStart_x_center = x_rectStart_x_center;
        int w_h = (int) (centerCircleRadius * 2);

        Bitmap centerEnter = fromDrawable(getContext().getResources().getDrawable(R.drawable.ic_dpad_enter_n));
        canvas.drawBitmap(Bitmap.createScaledBitmap(centerEnter, w_h, w_h, true),
                x_rectStart_x_center,
                y_rectStart_x_center,
                null);
    }

    /**
     * Any drawable that is not a BitmapDrawable throws ClassCastException here.
     */
    private Bitmap fromDrawable(Drawable drawable){
        return ((BitmapDrawable) drawable).getBitmap();
    }
    
    
}
