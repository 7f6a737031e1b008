/*
 * A title-less Dialog is built once in the constructor from an inflated layout, add() appends one
 * row per call to its item container, and show() places the window before showing it. The anchor
 * view supplies the Context for every inflation and, in drop-down mode, the screen position. Item
 * clicks close the dialog with dismiss(). The cancel button, back and outside touches all close it
 * through cancel() and so reach the same OnCancelListener. The public position field is read only
 * when a row is clicked, so a caller may set it any time before then.
 */
package com.obtazo.library.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.library.R;

/**
 * A menu of the items added with add(), at the bottom of the screen or dropped down below its
 * anchor view. A chosen item goes to the listener with its group, id and the dialog's position;
 * the cancel button, back or a touch outside give onMemuDialogCancel.
 */
public class ContextMenuDialog {

    public interface OnMemuItemSelectedListener {

        void onMemuDialogItemSelected(View anchorView, CharSequence title, int groupId, int itemId, int position);

        void onMemuDialogCancel(View anchorView);
    }

    /**
     * The list position the menu is for, -1 for none.
     */
    public int position = -1;

    /**
     * Supplies the Context for the dialog and every inflation, is passed back in both callbacks,
     * and in drop-down mode sets where the menu opens.
     */
    private final View anchorView;
    private final boolean isBottom;
    private final OnMemuItemSelectedListener listener;
    private final Dialog dialog;
    /**
     * The rows container inside the inflated layout; its child count is the only test show() makes
     * for an empty menu.
     */
    private final LinearLayout items;

    public ContextMenuDialog(View anchorView, boolean isBottom, OnMemuItemSelectedListener listener) {
        this.anchorView = anchorView;
        this.isBottom = isBottom;
        this.listener = listener;
        dialog = new Dialog(anchorView.getContext());
        // Has to come before setContentView, since Android refuses window features once content
        // has been set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View content = LayoutInflater.from(anchorView.getContext()).inflate(R.layout.obtazo_core_context_menu, null);
        items = (LinearLayout) content.findViewById(R.id.obtazo_core_menu_items);
        content.findViewById(R.id.obtazo_core_menu_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses cancel() rather than dismiss() so the button reaches the same
                // OnCancelListener as back and outside touches.
                dialog.cancel();
            }
        });
        dialog.setContentView(content);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (ContextMenuDialog.this.listener != null) {
                    ContextMenuDialog.this.listener.onMemuDialogCancel(ContextMenuDialog.this.anchorView);
                }
            }
        });
    }

    /**
     * Rows appear in call order. Title and ids are captured per row, but position is read at click
     * time, so the value reported is the one set last, even if it was set after add().
     */
    public void add(final int groupId, final int itemId, final String title) {
        TextView item = (TextView) LayoutInflater.from(anchorView.getContext())
                .inflate(R.layout.obtazo_core_context_menu_item, items, false);
        item.setText(title);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not fire the OnCancelListener, so a chosen item is never also
                // reported as a cancel.
                dialog.dismiss();
                if (listener != null) {
                    listener.onMemuDialogItemSelected(anchorView, title, groupId, itemId, position);
                }
            }
        });
        items.addView(item);
    }

    /**
     * Shows the menu when it has items.
     */
    public void show() {
        // With no rows the dialog is never shown, and the listener hears nothing.
        if (items.getChildCount() == 0) {
            return;
        }
        Window window = dialog.getWindow();
        // A fully transparent background, so only the inflated layout itself is drawn.
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams lp = window.getAttributes();
        if (isBottom) {
            lp.gravity = Gravity.BOTTOM;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            // Offsets are from the screen's top-left. For example, an anchor at (40, 300) with
            // height 48 puts the menu's corner at (40, 348), directly under it.
            int[] l = new int[2];
            anchorView.getLocationOnScreen(l);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.x = l[0];
            lp.y = l[1] + anchorView.getHeight();
            // An anchor not yet laid out reports width 0; wrap content then avoids a zero-width
            // window.
            lp.width = anchorView.getWidth() > 0 ? anchorView.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        window.setAttributes(lp);
        dialog.show();
    }
}
