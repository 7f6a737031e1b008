/*
 * Base activity that holds back screen changes until its enter animation has had time to finish. A
 * flag that marks the animation as done is set animationTime after onPostCreate or onRestart and
 * cleared in onStop. While it is false, starts are dropped (unless restriction is off), finish()
 * is ignored, and keys other than volume are swallowed. A second flag, isStarting, lets only one
 * start through per animationTime window. The class also registers with AbsActivityManager, runs
 * AbsActivityCompat hooks, ends with a fast fling from the left edge, and sends saved-state and
 * result callbacks to listener sets.
 */
package com.obtazo.library.abs;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.obtazo.library.R;
import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.interfaces.ActivityInterface;
import com.obtazo.library.interfaces.ControllerInterface;
import com.obtazo.library.interfaces.OnActivityResultListener;
import com.obtazo.library.interfaces.OnInstanceStateListener;
import com.obtazo.library.util.DestoryUtil;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.MainHandlerUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * 基类Activity
 */
public abstract class AbsFragmentActivity extends FragmentActivity implements ActivityInterface,
        GestureDetector.OnGestureListener, ControllerInterface {
    /**
     * 音量对象
     */
    protected final static AudioManager audio = (AudioManager) AbsApplication.getInstance()
            .getSystemService(Context.AUDIO_SERVICE);
    /**
     * 动画时间
     */
    private int animationTime = 500;
    /**
     * 手势识别操作类
     */
    private GestureDetector gestureDetector;
    /**
     * 结束动画标记 {@link #setHasFinishAnimation(boolean)}
     */
    private boolean hasFinishAnimation = false;// 是否执行完下一个界面的动画
    /**
     * 是否开启手势识别
     */
    private boolean needGestureDetector = true;// 是否支持手势
    /**
     * 正在启动Activity
     */
    private boolean isStarting;
    /**
     * 是否start状态
     */
    private boolean isStart;
    /**
     * Whether starts wait for the animations (see startActivityForResult)
     */
    private boolean needRestrictStarting = true;

    /**
     * When false, starts no longer wait for the animation flag or for isStarting.
     */
    public final void setNeedRestrictStarting(boolean needRestrictStarting) {
        this.needRestrictStarting = needRestrictStarting;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    /**
     * 重写方法,提供{@link AbsActivityCompat}给其他框架来优化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 用于适配其他框架或者第三方api
        AbsActivityCompat absActivityCompat = AbsActivityCompat.getInstance();
        // The compat hook runs before super.onCreate, so it acts before FragmentActivity
        // re-creates any restored fragments.
        if (absActivityCompat != null) {
            absActivityCompat.onCreate(this, savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        // isStart is true from creation onward, not only after onStart.
        isStart = true;
        // The detector is created only while gestures are enabled; setNeedGestureDetector can add
        // or drop it later.
        if (needGestureDetector) {
            gestureDetector = new GestureDetector(this, this);
        }
    }

    /**
     * 重写方法,提供{@link AbsActivityCompat}给其他框架来优化
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The hook runs after super, so the content view is already in place when it runs.
        onSetContView();
    }

    /**
     * 重写方法,提供{@link AbsActivityCompat}给其他框架来优化
     */
    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onSetContView();
    }

    /**
     * 重写方法,提供{@link AbsActivityCompat}给其他框架来优化
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onSetContView();
    }

    /**
     * 提供{@link AbsActivityCompat}给其他框架来优化
     */
    protected void onSetContView() {
        // 用于适配其他框架或者第三方api
        AbsActivityCompat absActivityCompat = AbsActivityCompat.getInstance();
        if (absActivityCompat != null) {
            absActivityCompat.onSetContentView(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Listeners write to outState before the framework saves view and fragment state; the set
        // stays null until the first listener is added.
        if (onInstanceStateListeners != null) {
            for (OnInstanceStateListener onInstanceStateListener : onInstanceStateListeners) {
                onInstanceStateListener.onSaveInstanceState(outState);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Listeners run after super, so the view hierarchy has already been restored when they
        // read the bundle.
        if (onInstanceStateListeners != null) {
            for (OnInstanceStateListener onInstanceStateListener : onInstanceStateListeners) {
                onInstanceStateListener.onRestoreInstanceState(savedInstanceState);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Two delayed tasks follow: one clears isStarting, the other marks the animation done and
        // calls onFinishAnimation(true). With the default of 500, starts, finish() and non-volume
        // keys stay blocked for 500 after creation.
        this.postFinishStarting();
        MainHandlerUtil.postDelayed(new Runnable() {
            public void run() {
                AbsFragmentActivity.this.setHasFinishAnimation(true);
                AbsFragmentActivity.this.onFinishAnimation(true);
                isStarting = false;
            }
        }, animationTime);
    }

    /**
     * 创建完界面后，结束Activity启动动画的标记
     */
    private void postFinishStarting() {
        // Clearing isStarting only after the delay means a double tap within 500 of the first
        // start launches just one activity.
        MainHandlerUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                isStarting = false;
            }
        }, animationTime);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the intent that first created the activity.
        setIntent(intent);
    }

    /**
     * Writes to the layout's txtTitle view, not the window title, so the current layout must
     * contain a TextView with that id.
     */
    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.txtTitle)).setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        ((TextView) findViewById(R.id.txtTitle)).setText(titleId);
    }

    /**
     * 设置title右侧位置按钮
     *
     * @param title
     */
    public void setBtnTitleRightText(String title) {
        ((TextView) findViewById(R.id.btn_title_right)).setText(title);
    }

    /**
     * 设置title右侧位置按钮
     *
     * @param titleID
     */
    public void setBtnTitleRightText(int titleID) {
        ((TextView) findViewById(R.id.btn_title_right)).setText(titleID);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // isStart is true between onStart and onStop.
        isStart = true;
    }

    @Override
    protected void onResume() {
        // Registers with AbsActivityManager, which the replace lookups in the start methods query.
        super.onResume();
        // 加入管理
        AbsActivityManager.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 移除管理
        AbsActivityManager.getInstance().onPause(this);
    }

    @Override
    public final ViewGroup getDecorView() {
        return (ViewGroup) getWindow().getDecorView();
    }

    public boolean isStart() {
        return isStart;
    }

    /**
     * onClick回调
     *
     * @param v
     */
    public void onBackPressed(View v) {
        // This signature fits an android:onClick attribute in layout XML.
        onBackPressed();
    }

    /**
     * 重新回到界面时，延时标记动画结束
     */
    @Override
    protected void onRestart() {
        // onStop cleared the animation flag, so it is set again after animationTime.
        // onFinishAnimation(false) tells subclasses this is a return, not a creation.
        super.onRestart();
        // 延时显示和能跳页面
        MainHandlerUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                setHasFinishAnimation(true);
                onFinishAnimation(false);
            }
        }, animationTime);
    }

    /**
     * 设置动画时间
     *
     * @param animationTime
     */
    public void setAnimationTime(int animationTime) {
        // Only delays posted after this call use the new value.
        this.animationTime = animationTime;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStart = false;
        // Resetting here keeps starts, finish() and keys blocked while the activity is stopped,
        // until the delayed task in onRestart sets the flag again.
        hasFinishAnimation = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are handled first and always consumed, even during the animation. They
        // adjust the music stream with the system UI and a sound. audio is fetched statically from
        // the application, hence the null check.
        if (audio != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // 调整音量
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                    return true;
                default:
                    break;
            }
        }
        // Until the animation is done, every other key is consumed, so pressing Back during the
        // first 500 does nothing.
        if (hasFinishAnimation) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public final void showMenuDialog(View anchorView) {
        showMenuDialog(anchorView, -1, true);
    }

    @Override
    public final void showMenuDialog(View anchorView, int position) {
        showMenuDialog(anchorView, position, true);
    }

    @Override
    public final void showMenuDialog(View anchorView, boolean isBottom) {
        showMenuDialog(anchorView, -1, isBottom);
    }

    /**
     * The shorter overloads default position to -1 and isBottom to true. No dialog is shown once
     * the activity is finishing. onCreateMenuDialog fills the dialog before it is shown.
     */
    @Override
    public final void showMenuDialog(View anchorView, int position, boolean isBottom) {
        if (!isFinishing()) {
            ContextMenuDialog dialog = new ContextMenuDialog(anchorView, isBottom, this);
            dialog.position = position;
            onCreateMenuDialog(dialog, anchorView);
            dialog.show();
        }
    }

    /**
     * Empty hook; subclasses add their items here.
     */
    @Override
    public void onCreateMenuDialog(ContextMenuDialog dialog, View anchorView) {

    }

    @Override
    public void onMemuDialogItemSelected(View anchorView, CharSequence title, int which, int position,
                                         int key) {

    }

    @Override
    public void onMemuDialogCancel(View anchorView) {

    }

    /**
     * Every start path ends in the three-argument method with isReplace true; a requestCode of -1
     * asks for no result.
     */
    @Override
    public final void startActivity(Intent intent) {
        startActivityForResult(intent, -1, true);
    }

    public final void startActivity(Intent intent, boolean isReplace) {
        startActivityForResult(intent, -1, isReplace);
    }

    @Override
    public final void startActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode, true);
    }

    /**
     * Starts are dropped rather than queued while the animation is unfinished or another start is
     * in its window, unless setNeedRestrictStarting(false) was called.
     */
    public final void startActivityForResult(Intent intent, int requestCode, boolean isReplace) {
        // 需要先执行完上一个动画，才能进入下一个页面
        if (needRestrictStarting && (!hasFinishAnimation || isStarting)) {
            return;
        }
        // Set before launching, so any start attempted during this one is dropped.
        isStarting = true;
        // With isReplace, an existing instance of the target class found by AbsActivityManager is
        // closed, so the stack keeps one of each class.
        if (isReplace && intent.getComponent() != null) {
            // 看是否有同类的Activity存在于栈中，有的话把他结束掉
            ActivityInterface acitivity = AbsActivityManager.getInstance().getAcitivity(
                    intent.getComponent().getClassName());
            // The check against this stops an activity that launches its own class from finishing
            // itself.
            if (null != acitivity && acitivity != this) {
                // The flag is set first because finish() in this class does nothing while it is
                // false.
                acitivity.setHasFinishAnimation(true);
                acitivity.finish();
            }
        }
        super.startActivityForResult(intent, requestCode);
        // isStarting is cleared animationTime after the launch.
        postFinishStarting();
    }

    @Override
    public final void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        startActivityFromFragment(fragment, intent, requestCode, true);
    }

    /**
     * Same gating as startActivityForResult, except that when the matching instance is the
     * manager's current activity, it is reused through FLAG_ACTIVITY_SINGLE_TOP instead of being
     * finished.
     */
    public final void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, boolean isReplace) {
        // 需要先执行完上一个动画，才能进入下一个页面
        if (needRestrictStarting && (!hasFinishAnimation || isStarting)) {
            return;
        }
        isStarting = true;
        if (isReplace && intent.getComponent() != null) {
            // 看是否有同类的Activity存在于栈中，有的话把他结束掉
            ActivityInterface acitivity = AbsActivityManager.getInstance().getAcitivity(
                    intent.getComponent().getClassName());
            if (null != acitivity) {
                if (acitivity != AbsActivityManager.getInstance().getCurrentActivity()) {
                    acitivity.setHasFinishAnimation(true);
                    acitivity.finish();
                } else {
                    // 当前界面即为目标，复用栈顶实例
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
            }
        }
        super.startActivityFromFragment(fragment, intent, requestCode);
        postFinishStarting();
    }

    /**
     * 设置是否显示通知栏fullScreen状态：默认是否就是false
     *
     * @param isFullScreen
     */
    protected void setFullScreen(boolean isFullScreen) {
        // The fullscreen bit goes through the window attributes; FLAG_LAYOUT_NO_LIMITS is added or
        // cleared alongside it.
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        if (isFullScreen) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public void finish() {
        // Calls arriving before the animation flag is set, or after onStop, are dropped. Code that
        // must close another activity sets the flag first.
        if (hasFinishAnimation) {
            super.finish();
        }
    }

    /**
     * Leaves the manager and clears handlers before the framework tears the activity down.
     */
    @Override
    protected void onDestroy() {
        // 从管理中移除
        AbsActivityManager.getInstance().onDestroy(this);
        // 清空Handler
        DestoryUtil.onDestory(this);
        super.onDestroy();
    }

    @Override
    public final void setHasFinishAnimation(boolean hasFinishAnimation) {
        this.hasFinishAnimation = hasFinishAnimation;
    }

    @Override
    public void onFinishAnimation(boolean hasSwipeFinish) {
    }

    @Override
    public final boolean hasFinishAnimation() {
        return hasFinishAnimation;
    }

    @Override
    public final void setIsStarting(boolean isStarting) {
        this.isStarting = isStarting;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event first. When it consumes one (here only a qualifying fling
        // does), the views never receive it.
        if (gestureDetector != null && ev != null && gestureDetector.onTouchEvent(ev)) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * 从屏幕左侧快速右滑时返回
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!isFinishing()) {
            // A fling counts as back only when it starts in the left fifth of the screen, moves
            // right faster than 3000, and drifts vertically less than an eighth of the screen
            // height. On a 1080×1920 screen that means starting x < 216 and vertical drift < 240.
            if (e1.getX() >= DipUtil.getScreenWidth() / 5 || velocityX <= 3000
                    || Math.abs(e1.getY() - e2.getY()) >= DipUtil.getScreenHeight() >> 3) {
                return false;
            } else {
                onBackPressed();
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Can be called at any time; a detector is built on enable and dropped on disable.
     */
    public final void setNeedGestureDetector(boolean needGestureDetector) {
        this.needGestureDetector = needGestureDetector;
        if (this.needGestureDetector) {
            if (gestureDetector == null) {
                gestureDetector = new GestureDetector(this, this);
            }
        } else {
            if (gestureDetector != null) {
                gestureDetector = null;
            }
        }
    }

    /**
     * 整个点击的坐标是否需要在某个view中
     *
     * @param event
     * @param v
     * @return
     */
    public static boolean isMotionEventInView(MotionEvent event, View v) {
        // Returns false for a null view. Otherwise it compares the event's x and y with the view's
        // on-screen rectangle, edges included; for a 100×50 view at (10, 20), x in 10..110 and y
        // in 20..70 pass.
        if (v == null) {
            return false;
        }
        int[] l = new int[2];
        v.getLocationOnScreen(l);
        int left = l[0];
        int top = l[1];
        int bottom = top + v.getHeight();
        int right = left + v.getWidth();
        float x = event.getX();
        float y = event.getY();
        return !(x < left) && !(x > right) && !(y < top) && !(y > bottom);
    }

    /**
     * Created lazily by addOnActivityResultListeners; null means there are no listeners.
     */
    private Set<OnActivityResultListener> onActivityResultListeners;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (onActivityResultListeners != null) {
            // 因为可能会不断add和remove
            Set<OnActivityResultListener> addAll = new HashSet<OnActivityResultListener>();
            // Iterating a copy lets a listener add or remove listeners during dispatch without
            // changing the set being looped over.
            addAll.addAll(onActivityResultListeners);
            for (OnActivityResultListener l : addAll) {
                l.onActivityResult(this, requestCode, resultCode, data);
            }
        }
    }

    /**
     * 监听Activity状态变化
     */
    private Set<OnInstanceStateListener> onInstanceStateListeners;

    /**
     * Backed by a HashSet, so adding the same listener twice has no effect, and call order is
     * unspecified.
     */
    public void addOnInstanceStateListener(OnInstanceStateListener onInstanceStateListener) {
        if (onInstanceStateListeners == null) {
            onInstanceStateListeners = new HashSet<OnInstanceStateListener>();
        }
        onInstanceStateListeners.add(onInstanceStateListener);
    }

    public void removeOnInstanceStateListener(OnInstanceStateListener onInstanceStateListener) {
        if (onInstanceStateListeners != null) {
            onInstanceStateListeners.remove(onInstanceStateListener);
        }
    }

    @Override
    public void addOnActivityResultListeners(OnActivityResultListener onActivityResultListener) {
        if (onActivityResultListeners == null) {
            onActivityResultListeners = new HashSet<OnActivityResultListener>();
        }
        onActivityResultListeners.add(onActivityResultListener);
    }

    @Override
    public void removeOnActivityResultListener(OnActivityResultListener onActivityResultListener) {
        if (onActivityResultListeners != null) {
            onActivityResultListeners.remove(onActivityResultListener);
        }
    }

    /**
     * Gives ActivityInterface callers this instance as a plain Activity.
     */
    @Override
    public Activity getActivity() {
        return this;
    }
}
