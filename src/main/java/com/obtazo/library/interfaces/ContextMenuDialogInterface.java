/*
 * The four showMenuDialog overloads differ only in whether a list position and a bottom placement
 * are given. onCreateMenuDialog is where the implementer calls add() on the new dialog.
 */
package com.obtazo.library.interfaces;

import android.view.View;

import com.obtazo.library.dialog.ContextMenuDialog;

/**
 * Shows a {@link ContextMenuDialog} at a view and fills it in onCreateMenuDialog.
 */
public interface ContextMenuDialogInterface {

    void showMenuDialog(View anchorView);

    void showMenuDialog(View anchorView, int position);

    void showMenuDialog(View anchorView, boolean isBottom);

    void showMenuDialog(View anchorView, int position, boolean isBottom);

    void onCreateMenuDialog(ContextMenuDialog dialog, View anchorView);
}
