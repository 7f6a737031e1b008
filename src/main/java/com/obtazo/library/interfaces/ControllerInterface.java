package com.obtazo.library.interfaces;

import com.obtazo.library.dialog.ContextMenuDialog;

/**
 * A screen part that owns a context menu: it shows it and gets its choices.
 */
public interface ControllerInterface extends ContextMenuDialogInterface,
        ContextMenuDialog.OnMemuItemSelectedListener {
}
