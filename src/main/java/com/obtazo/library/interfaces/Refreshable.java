/*
 * A listener hears the pull. The owner ends it with refreshComplete, and can change the pull icon
 * or switch pulling off.
 */
package com.obtazo.library.interfaces;

import com.obtazo.library.listener.OnRefreshListener;

/**
 * A list that can be pulled down to refresh.
 */
public interface Refreshable extends AdapterViewInterface {

    /**
     * Ends the refresh; returns whether one was running.
     */
    boolean refreshComplete();

    void setOnRefreshListener(OnRefreshListener onRefreshListener);

    void setRefreshIcon(int res);

    void setRefreshable(boolean refreshable);
}
