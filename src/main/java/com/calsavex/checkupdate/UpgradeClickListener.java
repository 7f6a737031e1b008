/*
 * Receives the taps on the update dialog's update and ignore buttons, sent by UpdateBuilder.
 */
package com.calsavex.checkupdate;

public interface UpgradeClickListener {
    void onUpdateCick();

    void onIgnoreClick();
}
