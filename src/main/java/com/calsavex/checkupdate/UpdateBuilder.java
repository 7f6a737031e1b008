/*
 * Builds the new-version dialog in one of two forms and sends its button taps to an
 * UpgradeClickListener. The layout, transparency and force flag must be set before build(), which
 * reads them once. setTvVersion and setTvMessage must come after build(), because the text views
 * and the dialog exist only from then on. With no layout set, a stock AlertDialog is made;
 * otherwise the app's layout is used and its views are found by id name. In force mode the ignore
 * choice is hidden or left out, the dialog can't be cancelled, and the update button does not
 * close it.
 */
package com.calsavex.checkupdate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

/**
 * The "new version" dialog: the app's layout (views tv_version, tv_message, btn_update, btn_ignore)
 * or a plain alert.
 */
public class UpdateBuilder {

    private boolean transparent;
    private int dialogView;
    private boolean isForceUpdate;
    private UpgradeClickListener listener;
    private Dialog dialog;
    private TextView tvVersion;
    private TextView tvMessage;

    public UpdateBuilder isTransparent(boolean transparent) {
        this.transparent = transparent;
        return this;
    }

    public UpdateBuilder setDialogView(int layoutRes) {
        this.dialogView = layoutRes;
        return this;
    }

    public void setIsForceUpdate(boolean isForceUpdate) {
        this.isForceUpdate = isForceUpdate;
    }

    public void setUpgrageClickListener(UpgradeClickListener listener) {
        this.listener = listener;
    }

    public Dialog build(Context context) {
        // 0 means no layout was set, so the stock alert is used; its buttons get null listeners
        // here and their real ones in onShow.
        if (dialogView == 0) {
            AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle("发现新版本").setMessage("");
            b.setPositiveButton("立即更新", null);
            if (!isForceUpdate) {
                b.setNegativeButton("以后再说", null);
            }
            final AlertDialog alert = b.create();
            // An AlertDialog's buttons exist only once it is shown, so the listeners are put on
            // them then; this also replaces the stock handling that would close the dialog on
            // every tap.
            alert.setOnShowListener(new android.content.DialogInterface.OnShowListener() {
                @Override
                public void onShow(android.content.DialogInterface d) {
                    click(alert.getButton(AlertDialog.BUTTON_POSITIVE), true);
                    if (!isForceUpdate) {
                        click(alert.getButton(AlertDialog.BUTTON_NEGATIVE), false);
                    }
                }
            });
            dialog = alert;
        } else {
            dialog = new Dialog(context);
            // Must come before setContentView, because a window feature can't be requested once
            // content is set.
            dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView);
            if (transparent) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // An unknown id gives null, so a layout without tv_version or tv_message is allowed;
            // the setters then do nothing for that view.
            tvVersion = (TextView) find(context, "tv_version");
            tvMessage = (TextView) find(context, "tv_message");
            click(find(context, "btn_update"), true);
            View ignore = find(context, "btn_ignore");
            if (ignore != null) {
                // In force mode the ignore button is hidden but still wired, so it would still
                // call onIgnoreClick if tapped.
                ignore.setVisibility(isForceUpdate ? View.GONE : View.VISIBLE);
                click(ignore, false);
            }
        }
        // In force mode the back key and a touch outside can't close the dialog.
        dialog.setCancelable(!isForceUpdate);
        return dialog;
    }

    /** A view of the app's dialog layout, by id name (this library has no R of its own) */
    private View find(Context context, String name) {
        // getIdentifier returns 0 for an unknown name, which is turned into null here; the lookup
        // runs only after setContentView, so dialog is already set.
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id == 0 ? null : dialog.findViewById(id);
    }

    private void click(View v, final boolean update) {
        if (v == null) {
            return;
        }
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an update tap in force mode leaves the dialog open. With force on, update
                // keeps it shown and ignore closes it; with force off, both close it. The dialog
                // is closed before the listener is called.
                if (!isForceUpdate || !update) {
                    dialog.dismiss();
                }
                if (listener != null) {
                    if (update) {
                        listener.onUpdateCick();
                    } else {
                        listener.onIgnoreClick();
                    }
                }
            }
        });
    }

    /**
     * Falls back to the alert's own message. With a custom layout that has no tv_message the text
     * is dropped, and a call before build() drops it too, because dialog is still null then.
     */
    public void setTvMessage(String message) {
        if (tvMessage != null) {
            tvMessage.setText(message);
        } else if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).setMessage(message);
        }
    }

    public void setTvVersion(String version) {
        if (tvVersion != null) {
            tvVersion.setText(version);
        } else if (dialog instanceof AlertDialog) {
            // The alert has no version view, so the version is added to its title.
            dialog.setTitle("发现新版本 " + version);
        }
    }
}
