/*
 * A tappable search bar: a click shrinks a header view's height to 0 and opens a search activity
 * for a result. The header, a BlankInterface whose blankHeaderHeight property is animated by
 * ObjectAnimator, and the activity class both come from the constructor. An optional listener can
 * change the Intent before it is launched. animateBack later restores the header height, by
 * default to the title_height dimension. A click launches anything only if the context is an
 * Activity that also implements ActivityInterface.
 */
package com.calsavex.funmily.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.obtazo.library.abs.AbsActivity;
import com.obtazo.library.interfaces.ActivityInterface;
import com.obtazo.library.interfaces.BlankInterface;
import com.obtazo.library.util.DipUtil;

public class SearchBotton extends RelativeLayout implements View.OnClickListener {
    /**
     * Request code the host activity receives back in onActivityResult for the search screen.
     */
    public static final int REQUEST_CODE = 12332;
    private TextView tvHint;
    private BlankInterface view;
    private Class<? extends AbsActivity> clz;
    private OnGoToSearchListener onGoToSearchListener;

    /**
     * The XML and plain constructors leave view and clz null, so their clicks open nothing; a
     * search screen needs the other constructors.
     */
    public SearchBotton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchBotton(Context context) {
        super(context);
        init();
    }

    public SearchBotton(Context context, BlankInterface view, Class<? extends AbsActivity> clz) {
        super(context);
        this.view = view;
        this.clz = clz;
        init();
    }

    public SearchBotton(Context context, BlankInterface view,
                        Class<? extends AbsActivity> clz, OnGoToSearchListener onGoToSearchListener) {
        super(context);
        this.view = view;
        this.clz = clz;
        this.onGoToSearchListener = onGoToSearchListener;
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.search_button_layout, this);
        tvHint = (TextView) findViewById(R.id.tv_search_hint);
        intitListeners();
        // 10 dp on every side, converted to pixels. It is set after inflation, so it overrides any
        // padding given in XML.
        int padding = DipUtil.getIntDip(10f);
        setPadding(padding,padding,padding,padding);
    }

    public void setSearchHit(String hit) {
        tvHint.setText(hit);
    }

    private void intitListeners() {
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The click is ignored until the hosting activity reports its finish animation done, so
        // the context must implement ActivityInterface; with no search screen it is ignored too.
        if (clz != null && ((ActivityInterface)v.getContext()).hasFinishAnimation()) {
            // ObjectAnimator finds the height setter on view by property name. The 500 ms
            // animation runs at the same time as the activity launch.
            ObjectAnimator objectAnimator = ObjectAnimator.ofInt(view, "blankHeaderHeight", 0);
            objectAnimator.setDuration(500);
            objectAnimator.start();
            Intent intent = new Intent(getContext(), clz);
            // The listener sees the Intent before startActivityForResult, so any extras it adds
            // reach the search screen.
            if (onGoToSearchListener != null) {
                onGoToSearchListener.onGoToSearch(intent);
            }
            ((Activity) getContext()).startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * Reverses the click animation over the same 500 ms, ending at the given height in pixels.
     */
    public void animateBack(int originH) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(view, "blankHeaderHeight", originH);
        objectAnimator.setDuration(500);
        objectAnimator.start();
    }

    public void animateBack() {
        animateBack(getResources().getDimensionPixelSize(R.dimen.title_height));
    }

    public void setOnGoToSearchListener(OnGoToSearchListener onGoToSearchListener) {
        this.onGoToSearchListener = onGoToSearchListener;
    }

    public interface OnGoToSearchListener {
        void onGoToSearch(Intent intent);
    }
}
