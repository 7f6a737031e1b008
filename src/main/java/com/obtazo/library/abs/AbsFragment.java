/*
 * Base fragment that builds its content view once, from the layout resource given by getViewId or
 * from getRootView when that id is 0. It keeps that View across view destruction, so the same
 * object is handed back on every onCreateView. init and initListeners run once, on the first
 * onViewCreated, while onStart calls reload when one was requested and onRestart on every start
 * after the first. The title helpers look up fixed ids in the kept view, and menu dialogs send
 * their callbacks back into the fragment.
 */
package com.obtazo.library.abs;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

public abstract class AbsFragment extends Fragment implements ControllerInterface{

    /**
     * Kept until onDestroy and reused across onCreateView calls; onDestroyView detaches it from
     * its parent so it can be added to a new container.
     */
    private View view;

    /**
     * isRestart marks that a first onStart has happened, and isInited guards the one-time init.
     */
    private boolean isStart, isRestart, isInited, isSelected, isFinishing;

    protected boolean needReloadWhenRestart;

    public ViewGroup getViewGroup() {
        return (ViewGroup) super.getView();
    }

    protected View findViewById(int resId) {
        if (view != null)
            return view.findViewById(resId);
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The view is built at most once per fragment instance, using the activity as its context.
        if (view != null)
            return;
        if (getViewId() == 0)
            view = getRootView(activity);
        else
            view = View.inflate(activity, getViewId(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If nothing was built and there is no container, null is returned and the fragment has no
        // view.
        if (view != null) {
            return view;
        }
        else if(container != null) {
            if (getViewId() == 0)
                view = getRootView(container.getContext());
            else
                view = View.inflate(container.getContext(), getViewId(), null);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // reload runs before onRestart and only once per request. Example: on the first start only
        // isRestart is set, and each start after that calls onRestart.
        if (needReloadWhenRestart) {
            needReloadWhenRestart = false;
            reload();
        }
        isStart = true;
        if (isRestart)
            onRestart();
        else
            isRestart = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isStart = false;
    }

    protected void setTitle(String title) {
        // findViewById returns null once the view is dropped or when the id is absent, so these
        // helpers need a layout containing these ids.
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(title);
    }

    protected void setTitle(int titleId) {
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(titleId);
    }

    protected void setBtnTitleRightText(String title) {
        TextView txtTitle = (TextView) findViewById(R.id.btn_title_right);
        txtTitle.setText(title);
    }

    protected void setBtnTitleRightText(int titleId) {
        TextView txtTitle = (TextView) findViewById(R.id.btn_title_right);
        txtTitle.setText(titleId);
    }

    protected void hideBtnTitleLeft() {
        View btn = findViewById(R.id.btn_title_left);
        btn.setVisibility(View.GONE);
    }

    public void checkPrompts() {

    }

    public void onSelect() {
        // Only records the flag for isSelected; the host decides when to call this and onUnselect.
        isSelected = true;
    }

    public void onUnselect() {
        isSelected = false;
    }

    @Override
    public void showMenuDialog(View v) {
        showMenuDialog(v, -1, true);
    }

    @Override
    public void showMenuDialog(View v, int itemIndex) {
        showMenuDialog(v, itemIndex, true);
    }

    @Override
    public void showMenuDialog(View v, boolean launchWhenEmpty) {
        showMenuDialog(v, -1, launchWhenEmpty);
    }

    @Override
    public void showMenuDialog(View v, int itemIndex, boolean launchWhenEmpty) {
        // Passing this makes the dialog report back to the onMemuDialog hooks below, and
        // onCreateMenuDialog runs first so a subclass can add items.
        ContextMenuDialog dialog = new ContextMenuDialog(v, launchWhenEmpty, this);
        dialog.position = itemIndex;
        onCreateMenuDialog(dialog, v);
        dialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A view that still has a parent cannot be added to another, so it is removed here to let
        // the kept view be reused.
        if(view != null && view.getParent() != null)
        ((ViewGroup)view.getParent()).removeView(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After onDestroy the kept view is released and isFinishing reports true.
        isFinishing = true;
        DestoryUtil.onDestory(this);
        view = null;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The view parameter is ignored; because the built view is kept, init runs once per
        // instance even if the view is shown again.
        if (!isInited) {
            isInited = true;
            init();
            initListeners();
        }
    }

    public boolean isFinishing() {
        return isFinishing;
    }

    public boolean isStart() {
        return isStart;
    }

    public boolean isSelected() {
        return isSelected;
    }

    protected View getRootView(Context context) {
        return null;
    }

    protected int getViewId() {
        return 0;
    }

    protected abstract void init();

    protected abstract void initListeners();

    @Override
    public void startActivity(Intent intent) {
        // Starts through the host activity so results come back to this fragment; -1 means no
        // result is expected. This requires the fragment to be attached.
        getActivity().startActivityFromFragment(this, intent, -1);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        getActivity().startActivityFromFragment(this, intent, requestCode);
    }

    @Override
    public void onCreateMenuDialog(ContextMenuDialog dialog, View parentView) {

    }

    @Override
    public void onMemuDialogItemSelected(View parent, CharSequence menuText, int itemPosition, int itemIndex, int tag) {

    }

    @Override
    public void onMemuDialogCancel(View parent) {

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onBackPressed() {
        return false;
    }

    public void stopFling() {

    }

    /**
     * Empty hook; onStart calls it once after setNeedReloadWhenRestart(true).
     */
    public void reload() {

    }

    public void onRestart() {

    }

    /**
     * When true, the next onStart clears the flag and calls reload.
     */
    public void setNeedReloadWhenRestart(boolean needReloadWhenRestart) {
        this.needReloadWhenRestart = needReloadWhenRestart;
    }

}
