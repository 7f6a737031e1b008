/*
 * A search title bar with a text field and a cancel button that reports either a trimmed keyword
 * or a cancel to an OnSearchListener. The keyboard's search action calls submit, which rejects
 * blank input with an error toast built from the field's hint. The soft keyboard is shown and
 * hidden through the application's InputMethodManager, and it is hidden whenever the view leaves
 * its window. The top padding adds the status bar height so the content sits below the status bar.
 */
package com.calsavex.funmily.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.application.MApplication;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.ToastUtil;

@SuppressWarnings("NullableProblems")
public class SearchTitleView extends LinearLayout implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Taken from the application object, so it does not depend on the hosting activity.
     */
    private final InputMethodManager imm = (InputMethodManager) MApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
    private EditText editText;
    private TextView btn_cancel;
    private OnSearchListener onSearchListener;

    public SearchTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchTitleView(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.search_title_layout, this, true);
        btn_cancel = (TextView) findViewById(R.id.btn_cancel);
        editText = (EditText) findViewById(android.R.id.edit);
        // A white background is applied only when XML set none.
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        int statusHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        setPadding(DipUtil.getIntDip(4.5f), DipUtil.getIntDip(7.5f) + statusHeight, DipUtil.getIntDip(10f), DipUtil.getIntDip(7.5f));
        initListeners();
    }

    private void initListeners() {
        btn_cancel.setOnClickListener(this);
        editText.setOnEditorActionListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                if (onSearchListener != null) {
                    onSearchListener.onSearchCancel();
                }
                break;
            case android.R.id.edit:
                showIm();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            submit();
        }
        // Returning true marks every editor action as handled, not only the search action.
        return true;
    }

    public void submit() {
        // Input is trimmed, so text of only spaces counts as empty: "  " shows the toast instead
        // of calling onSearch.
        String keyword = editText.getText().toString().trim();
        if (!keyword.isEmpty()) {
            if (onSearchListener != null) {
                onSearchListener.onSearch(keyword);
            }
        } else {
            // The toast text is a fixed prompt followed by the field's current hint.
            ToastUtil.showErrorToast("请输入" + editText.getHint());
        }
    }

    public void showIm() {
        imm.showSoftInput(editText, 0);
    }

    public void hideIm() {
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Hides the keyboard when this bar is removed, so it does not stay up over the next
        // screen.
        hideIm();
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setOnSearchListener(OnSearchListener onSearchListener) {
        this.onSearchListener = onSearchListener;
    }

    public interface OnSearchListener {
        void onSearch(String keyword);

        void onSearchCancel();
    }
}
