/*
 * Receives the list being refreshed, so one listener can serve several lists.
 */
package com.obtazo.library.listener;

import com.obtazo.library.interfaces.Refreshable;

public interface OnRefreshListener {

    void onHeaderRefresh(Refreshable refreshable);
}
