/*
 * Shows one of three stacked messages (loading, empty, no network), or none of them, based on a
 * numeric state, and follows connectivity changes while attached to a window. setCurrentState
 * chooses which TextView is visible, and onNetWorkChange maps each network report to the
 * no-network or default state. The listener is registered with the network-change manager on
 * attach and removed on detach, so only attached instances get updates. At construction the
 * no-network state is set only when the network is unavailable; otherwise currentState stays 0 and
 * the visibilities from the layout are left as they are.
 */
package com.calsavex.funmily.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.manager.NetWorkChangeManager;
import com.obtazo.library.manager.HttpManger;

public class LoadingAndEmptyView extends LinearLayout implements NetWorkChangeManager.NetWorkChangeListener {

    /**
     * State codes for setCurrentState. Any other value is stored in currentState but changes no
     * visibility, because it reaches the empty default branch.
     */
    public static final int STATE_NO_NETWORK = 1;
    public static final int STATE_NO_DATA = 2;
    public static final int STATE_LOADING = 3;
    public static final int STATE_DEFAULT = 4;

    /**
     * Starts at 0, which matches no state constant, so the first call with any of 1–4 is never
     * skipped by the equality check.
     */
    public int currentState;

    private TextView tv_loading;
    private TextView tv_empty;
    private TextView tv_network_error;

    public LoadingAndEmptyView(Context context) {
        this(context, null);
    }

    public LoadingAndEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        initListener();
    }

    private void initView() {
        inflate(getContext(), R.layout.layout_loading_and_empty, this);
        setGravity(Gravity.CENTER_HORIZONTAL);
        tv_loading = (TextView) findViewById(R.id.tv_loading);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        tv_network_error = (TextView) findViewById(R.id.tv_network_error);

        // Checked only once, at inflation; later changes arrive only through onNetWorkChange while
        // the view is attached.
        if (HttpManger.isNetworkAvailable() == false) {
            setCurrentState(STATE_NO_NETWORK);
        }

    }

    private void initListener() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is keyed by class simple name plus this instance's identity, so each
        // attached instance keeps its own registration.
        NetWorkChangeManager.getInstance().setListener(getClass().getSimpleName() + System.identityHashCode(this), this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing by this instance's key leaves other attached instances of this class registered.
        NetWorkChangeManager.getInstance().removeListener(getClass().getSimpleName() + System.identityHashCode(this));
    }

    public void setCurrentState(int state) {
        // Repeating the current state skips the visibility updates.
        if (state == currentState) {
            return;
        }
        currentState = state;
        switch (state) {
            case STATE_LOADING:
                tv_loading.setVisibility(View.VISIBLE);
                tv_empty.setVisibility(View.GONE);
                tv_network_error.setVisibility(View.GONE);
                break;
            case STATE_NO_DATA:
                tv_loading.setVisibility(View.GONE);
                tv_empty.setVisibility(View.VISIBLE);
                tv_network_error.setVisibility(View.GONE);
                break;
            case STATE_NO_NETWORK:
                tv_loading.setVisibility(View.GONE);
                tv_empty.setVisibility(View.GONE);
                tv_network_error.setVisibility(View.VISIBLE);
                break;
            case STATE_DEFAULT:
                tv_loading.setVisibility(View.GONE);
                tv_empty.setVisibility(View.GONE);
                tv_network_error.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNetWorkChange(boolean isNetWorkAvailable) {
        // A network report replaces whatever state is shown. For example, from STATE_NO_DATA,
        // losing the network gives STATE_NO_NETWORK, and getting it back gives STATE_DEFAULT, not
        // STATE_NO_DATA.
        if (isNetWorkAvailable == false) {
            setCurrentState(STATE_NO_NETWORK);
        } else {
            setCurrentState(STATE_DEFAULT);
        }

    }


}
