/*
 * Callback that reports how an update check or download ended, as an UpdateStatus code.
 */
package com.calsavex.checkupdate;

public interface UpdateListener {
    /**
     * @param status one of UpdateStatus
     */
    void onUpdateReturned(int status);
}
