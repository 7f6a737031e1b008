/*
 * Shows a centred row of dots marking the current page. Each dot is a plain View with a
 * StateListDrawable background, so setCurrentIndex only toggles the selected state of two
 * children. setCount adds or removes dots at the end, all sharing one LayoutParams built by
 * setPointWidth, and resets the selection to the first dot. Default dots are round-cornered
 * ShapeDrawables in two colours, shared by every dot. Drawables from setCustomPointDrawable
 * replace them in all existing dots at once and in dots built later.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.obtazo.library.R;
import com.obtazo.library.util.DipUtil;

public final class PointLay extends LinearLayout {
    /**
     * Dot size in pixels from the size attribute, 10 dp by default; it stays 0 when built without
     * attributes, and setPointWidth never changes it.
     */
    private int width;
    private int selectedColor, unselectedColor;
    private int currentIndex;
    private int count;
    private float[] outerR;
    /**
     * Selected and unselected shapes, each shared by every dot, so a colour change shows on all
     * dots at once.
     */
    private ShapeDrawable drawable1, drawable2;
    private Drawable select_drawable;
    private Drawable unselect_drawable;
    /**
     * One params object shared by all dots; swapping it is how a new size reaches them.
     */
    private LayoutParams params;

    public PointLay(Context context) {
        super(context);
        init(null);
    }

    public PointLay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PointLay);
            width = a.getDimensionPixelSize(R.styleable.PointLay_size, DipUtil.getIntDip(10));
            selectedColor = a.getColor(R.styleable.PointLay_selected_color, Color.parseColor("#dbdbdb"));
            unselectedColor = a.getColor(R.styleable.PointLay_unselected_color, Color.parseColor("#b6b6b6"));
            a.recycle();
        } else {
            selectedColor = Color.parseColor("#dbdbdb");
            unselectedColor = Color.parseColor("#b6b6b6");
        }
        setGravity(android.view.Gravity.CENTER);
    }

    public void setPointWidth(int size) {
        // Rebuilds when nothing is built yet or the size differs from the width field; setCount
        // passes that field, so a size set here earlier survives setCount. Example: size 20 gives
        // 20 x 20 dots, 10 px side margins and corner radius 10, a circle.
        if (params == null || width != size) {
            params = new LayoutParams(size, size);
            size /= 2;
            params.setMargins(size, 0, size, 0);
            if (select_drawable == null || unselect_drawable == null) {
                //这里，size就是半径
                this.outerR = new float[]{size, size, size, size, size, size, size, size};
                if (drawable1 == null) drawable1 = new ShapeDrawable();
                if (drawable2 == null) drawable2 = new ShapeDrawable();
                drawable1.getPaint().setColor(selectedColor);
                drawable2.getPaint().setColor(unselectedColor);
                // Both drawables share this shape; only their paint colours differ.
                RoundRectShape rr = new RoundRectShape(outerR, null, null);
                drawable1.setShape(rr);
                drawable2.setShape(rr);
            }
            // Existing children get the new params object so they take the new size.
            for (int i = 0; i < getChildCount(); i++) getChildAt(i).setLayoutParams(params);
        }
    }

    private Drawable getDrawable() {
        // A new StateListDrawable per dot; the selected state is added first because the empty
        // state set matches every state and would win if listed earlier.
        StateListDrawable drawable = new StateListDrawable();
        if (select_drawable == null) {
            drawable.addState(new int[]{android.R.attr.state_selected},
                    drawable1);
            drawable.addState(new int[]{},
                    drawable2);
        } else {
            drawable.addState(new int[]{android.R.attr.state_selected},
                    select_drawable);
            drawable.addState(new int[]{},
                    unselect_drawable);
        }
        return drawable;
    }

    public void setCount(int count) {
        this.count = count;
        int childCount = getChildCount();
        if (childCount != count) {
            setPointWidth(width);
            // Extra dots are removed from the end; new dots are appended with the shared params.
            if (childCount > count) {
                for (int i = childCount; i > count; i--) removeViewAt(i - 1);
            } else {
                for (; childCount < count; childCount++) {
                    View view = new View(getContext());
                    view.setLayoutParams(params);
                    view.setBackgroundDrawable(getDrawable());
                    addView(view);
                }
            }
            // Selection returns to the first dot only when the count changed; setting the same
            // count keeps it.
            setCurrentIndex(0);
            // With zero or one page the row is hidden but, being INVISIBLE, still takes its space.
            if (count < 2)
                setVisibility(INVISIBLE);
            else
                setVisibility(VISIBLE);
        }
    }

    public int getCount() {
        return count;
    }

    public void setCurrentIndex(int index) {
        // Both checks skip an index at or past the child count, e.g. after dots were removed, yet
        // the new index is stored anyway.
        if (currentIndex < getChildCount())
            getChildAt(currentIndex).setSelected(false);
        if (index < getChildCount())
            getChildAt(index).setSelected(true);
        currentIndex = index;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        if (drawable1 != null)
            drawable1.getPaint().setColor(selectedColor);
    }

    public void setUnselectedColor(int unselectedColor) {
        this.unselectedColor = unselectedColor;
        if (drawable1 != null)
            drawable2.getPaint().setColor(unselectedColor);
    }

    /**
     * @throws RuntimeException select_drawable <= 0 || unselect_drawable <= 0
     * @throws RuntimeException select_drawable cannot getDrawable
     * @throws RuntimeException unselect_drawable cannot getDrawable
     */
    public void setCustomPointDrawable(int select_drawable, int unselect_drawable) {
        // Both ids must be positive before any lookup is tried.
        if (select_drawable <= 0 || unselect_drawable <= 0) {
            throw new RuntimeException("select_drawable <= 0 || unselect_drawable <= 0 : select_drawable = " + select_drawable + "   unselect_drawable = " + unselect_drawable);
        }
        Drawable select = getResources().getDrawable(select_drawable);
        if (select == null) {
            throw new RuntimeException("select_drawable cannot getDrawable");
        }

        Drawable unselect = getResources().getDrawable(unselect_drawable);
        if (unselect == null) {
            throw new RuntimeException("unselect_drawable cannot getDrawable");
        }

        setCustomPointDrawable(select, unselect);
    }

    /**
     * @throws RuntimeException select_drawable == null || unselect_drawable == null
     */
    public void setCustomPointDrawable(Drawable select_drawable, Drawable unselect_drawable) {
        if (select_drawable == null || unselect_drawable == null)
            throw new RuntimeException("select_drawable == null || unselect_drawable == null : " +
                    "select_drawable = " + select_drawable + "   unselect_drawable = " + unselect_drawable);
        this.select_drawable = select_drawable;
        this.unselect_drawable = unselect_drawable;
        // Each existing dot gets a new StateListDrawable over the same two custom drawables.
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setBackgroundDrawable(getDrawable());
    }
}
