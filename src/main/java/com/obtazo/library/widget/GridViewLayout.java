/*
 * A GridLayout filled from a BaseAdapter. Each data change registers a pre-draw listener, and
 * onPreDraw rebuilds every child: old children go into the views set and are offered back to
 * getView as convertView. Once the grid has a size, each child is sized to one cell, from the
 * width split by column count and, unless the height is wrap_content, the height split by row
 * count. After the rebuild a layout request is posted, and clicks on children are reported with
 * their child index as the adapter position.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridLayout;

import java.util.HashSet;
import java.util.Set;

public final class GridViewLayout extends GridLayout implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener, Runnable {
    /**
     * Registered on the current adapter. Instead of rebuilding at once, it defers the rebuild to
     * the next pre-draw pass, so several notifications before a frame lead to one rebuild.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        public void onChanged() {
            GridViewLayout.this.getViewTreeObserver().addOnPreDrawListener(GridViewLayout.this);
        }
    };
    /**
     * Old children available for reuse; getConvertView takes them out one by one in no fixed
     * order.
     */
    private final Set<View> views = new HashSet<View>();
    private OnItemClickListener onItemClickListener;
    private BaseAdapter adapter;

    public GridViewLayout(Context context) {
        super(context);
        init();
    }

    public GridViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GridViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Unregisters itself, rebuilds the children, and returns false so this frame is skipped. The
     * rebuilt grid is laid out through the posted run().
     */
    @Override
    public boolean onPreDraw() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        setViews();
        post(this);
        return false;
    }

    @Override
    public void run() {
        requestLayout();
    }

    /**
     * Unless the height is match_parent, the height is measured as UNSPECIFIED, so the grid grows
     * to fit all of its rows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null && lp.height == LayoutParams.MATCH_PARENT) {//match_parent也是=-1 -2=wrap_content
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    /**
     * 快速设置view
     */
    private void setViews() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            views.add(getChildAt(i));
        }
        removeAllViews();
        if (adapter != null) {
            View convertView;
            LayoutParams lp;
            int w = getWidth();
            int h = getHeight();

            int childHeight = 0;
            int childWidth = 0;

            boolean isSetSize = false;

            if (w > 0 && h > 0) {
                int colCount = getColumnCount();
                int rowCount = getRowCount();
                if (colCount > 0) {
                    // Content width split evenly. For example, w=1000 with 20 padding on each side
                    // and 4 columns gives 960/4 = 240 per cell.
                    childWidth = (w - getPaddingLeft() - getPaddingRight()) / colCount;
                }
                if (rowCount > 0 && getLayoutParams() != null
                        && getLayoutParams().height != LayoutParams.WRAP_CONTENT) {
                    childHeight = (h - getPaddingTop() - getPaddingBottom())
                            / rowCount;
                }
                isSetSize = true;
            }
            for (int i = 0; i < adapter.getCount(); i++) {
                convertView = adapter.getView(i, getConvertView(), this);
                convertView.setOnClickListener(this);
                convertView.setFocusable(true);
                // Each child gets GridLayout parameters that keep any margins its own parameters
                // carried.
                if (convertView.getLayoutParams() == null) {
                    lp = new LayoutParams();
                } else if (convertView.getLayoutParams() instanceof MarginLayoutParams) {
                    lp = new LayoutParams((MarginLayoutParams) convertView
                            .getLayoutParams());
                } else {
                    lp = new LayoutParams(convertView.getLayoutParams());
                }
                if (isSetSize) {
                    setChildSize(childWidth, childHeight, convertView, lp);
                }
                addView(convertView, lp);
            }

        }
    }

    /**
     * Resizes the existing children to the new cell size whenever either dimension changes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            setViewsSize(w, h);
            Log.i("GridViewLayout", "onSizeChanged:" + w + ":" + h + ":" + oldw + ":" + oldh);
        }
    }

    private void setViewsSize(int w, int h) {
        int childHeight = 0;
        int childWidth = 0;
        if (w > 0 && h > 0) {
            int colCount = getColumnCount();
            int rowCount = getRowCount();
            if (colCount > 0) {
                childWidth = (w - getPaddingLeft() - getPaddingRight()) / colCount;
            }
            if (rowCount > 0 && getLayoutParams() != null
                    && getLayoutParams().height != LayoutParams.WRAP_CONTENT) {
                childHeight = (h - getPaddingTop() - getPaddingBottom())
                        / rowCount;
            }
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                setChildSize(childWidth, childHeight, child, (LayoutParams) child.getLayoutParams());
            }
        }
    }

    /**
     * Sets the child's width and height to the cell size minus its margins when the current size
     * is 0, wrap_content, or differs from the cell. For example, a 240 cell with margins of 8 and
     * 8 gives a width of 224. A cell size of 0 leaves that dimension as it is.
     */
    private void setChildSize(int childWidth, int childHeight, View convertView, LayoutParams lp) {
        // A zero spec is UNSPECIFIED with size 0, so this gives the child's natural size for the
        // comparison below.
        convertView.measure(0, 0);
        if (childWidth > 0 || childHeight > 0) {
            if (childWidth > 0 && (lp.width == 0||lp.width==LayoutParams.WRAP_CONTENT || convertView.getMeasuredWidth() +lp.leftMargin+lp.rightMargin != childWidth)) {
                lp.width = childWidth - lp.leftMargin - lp.rightMargin;
            }
            if (childHeight > 0 && (lp.height == 0||lp.height==LayoutParams.WRAP_CONTENT||convertView.getMeasuredHeight() +lp.topMargin+lp.bottomMargin != childHeight)) {
                lp.height = childHeight - lp.topMargin - lp.bottomMargin;
            }
            convertView.postInvalidate();
        }
    }

    private View getConvertView() {
        if (views.isEmpty()) {
            return null;
        }
        View ret = views.iterator().next();
        views.remove(ret);
        return ret;
    }

    @Override
    public void onClick(View v) {
        if (onItemClickListener != null && adapter != null) {
            // The child index is the adapter position, because setViews adds children in adapter
            // order and adds nothing else.
            int pos = indexOfChild(v);
            onItemClickListener.onItemClick(this, v, pos,
                    adapter.getItemId(pos));
        }
    }

    /**
     * Moves the observer from the old adapter to the new one and calls it once, so the grid is
     * built from the new data. Passing null leaves the current children in place.
     */
    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            observer.onChanged();
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private void init() {
    }

    public interface OnItemClickListener {
        void onItemClick(GridViewLayout parent, View view, int position,
                         long id);
    }
}
