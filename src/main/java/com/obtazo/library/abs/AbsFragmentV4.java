/*
 * Base support fragment whose root view is built once and kept for the fragment's lifetime. The
 * view comes from the layout id in getViewId, or from getRootView when that id is 0. It is built
 * in onAttach, or in onCreateView as a fallback, and detached from its parent in onDestroyView so
 * the same view can be returned again. init and initListeners run once, on the first
 * onViewCreated, and reload runs on the next onStart after setNeedReloadWhenRestart(true).
 */
package com.obtazo.library.abs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.library.R;
import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.interfaces.ControllerInterface;
import com.obtazo.library.util.DestoryUtil;

/**
 * 基类Fragment
 */
public abstract class AbsFragmentV4 extends Fragment implements ControllerInterface {
    /**
     * Kept across view destruction; onCreateView hands back this same instance.
     */
    public View view;
    protected boolean isInited;// 是否已初始化
    /**
     * 是否需要重新reload数据：没有需要reload逻辑的，不要用这个变量
     */
    protected boolean needReloadWhenRestart;// 可能需要加载数据

    /**
     * 获取Fragment的根布局
     *
     * @return
     */
    @Override
    public ViewGroup getView() {
        return (ViewGroup) super.getView();
    }

    /**
     * Returns null until the root view has been built.
     */
    protected View findViewById(int resId) {
        if (view != null) {
            return view.findViewById(resId);
        } else {
            return null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An existing view is kept, so re-attaching does not inflate a new one.
        if (view != null) {
            return;
        }
        // A layout id of 0 means the subclass builds the view itself in getRootView.
        if (getViewId() == 0) {
            this.view = getRootView(activity);
        } else {
            this.view = View.inflate(activity, getViewId(), null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fallback for when onAttach did not build the view.
        if (view == null) {
            if (getViewId() == 0) {
                this.view = getRootView(container.getContext());
            } else {
                this.view = View.inflate(container.getContext(), getViewId(), null);
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is cleared before reload, so each request causes one reload.
        if (needReloadWhenRestart) {
            needReloadWhenRestart = false;
            reload();
        }
    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * 当{@link #getViewId()}返回0的时候用这个函数创建根布局
     *
     * @param context
     * @return
     */
    protected View getRootView(Context context) {
        // Returns null by default; subclasses that return 0 from getViewId must override this.
        return null;
    }

    /**
     * 获取LayoutView id，返回0的时候使用{@link #getRootView(Context)}
     *
     * @return
     */
    protected int getViewId() {
        // 0 selects getRootView; any other value is inflated as a layout.
        return 0;
    }


    /**
     * The root view must contain a TextView with id txtTitle.
     */
    protected void setTitle(String title) {
        ((TextView) findViewById(R.id.txtTitle)).setText(title);
    }

    protected void setTitle(int titleId) {
        ((TextView) findViewById(R.id.txtTitle)).setText(titleId);
    }

    /**
     * 设置title右侧位置按钮
     *
     * @param title
     */
    protected void setBtnTitleRightText(String title) {
        ((TextView) findViewById(R.id.btn_title_right)).setText(title);
    }

    /**
     * 设置title右侧位置按钮
     *
     * @param titleID
     */
    protected void setBtnTitleRightText(int titleID) {
        ((TextView) findViewById(R.id.btn_title_right)).setText(titleID);
    }

    /**
     * 隐藏title的back键
     */
    protected void hideBtnTitleLeft() {
        // Needs a view with id btn_title_left in the root view.
        findViewById(R.id.btn_title_left).setVisibility(View.GONE);
    }


    /**
     * 选中
     */
    public void onSelect() {

    }

    /**
     * 取消选中
     */
    public void onUnselect() {
    }

    @Override
    public void showMenuDialog(View anchorView) {
        showMenuDialog(anchorView, -1, true);
    }

    @Override
    public void showMenuDialog(View anchorView, int position) {
        showMenuDialog(anchorView, position, true);
    }

    @Override
    public void showMenuDialog(View anchorView, boolean isBottom) {
        showMenuDialog(anchorView, -1, isBottom);
    }

    /**
     * No finishing check here, unlike the activity version. The shorter overloads default position
     * to -1 and isBottom to true.
     */
    @Override
    public void showMenuDialog(View anchorView, int position, boolean isBottom) {
        ContextMenuDialog dialog = new ContextMenuDialog(anchorView, isBottom, this);
        dialog.position = position;
        onCreateMenuDialog(dialog, anchorView);
        dialog.show();
    }

    @Override
    public void onCreateMenuDialog(ContextMenuDialog dialog, View anchorView) {

    }

    @Override
    public void onMemuDialogItemSelected(View anchorView, CharSequence title, int which, int position, int key) {

    }

    @Override
    public void onMemuDialogCancel(View anchorView) {

    }


    public void checkPrompts() {
    }

    @Override
    public void startActivity(Intent intent) {
        // Start requests go to the host activity's startActivityFromFragment, with -1 meaning no
        // result is expected.
        getActivity().startActivityFromFragment(this, intent, -1);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        getActivity().startActivityFromFragment(this, intent, requestCode);
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public void onDestroyView() {
        // Removing the kept view from its old parent lets the next onCreateView attach it to a new
        // container.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        DestoryUtil.onDestory(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // onViewCreated runs each time the view is re-created, but isInited limits init and
        // initListeners to one run per fragment instance.
        if (!isInited) {
            this.isInited = true;
            init();
            initListeners();
        }
    }

    public void stopFling() {
    }

    /**
     * init {@link View#findViewById(int)} and other init
     */
    protected abstract void init();

    /**
     * init listensers
     */
    protected abstract void initListeners();

    /**
     * 下次onStart的时候是否需要重新reload数据
     *
     * @param needReloadWhenRestart
     */
    public void setNeedReloadWhenRestart(boolean needReloadWhenRestart) {
        // Takes effect on the next onStart.
        this.needReloadWhenRestart = needReloadWhenRestart;
    }

    /**
     * 重新加载数据
     */
    public void reload() {

    }
}
