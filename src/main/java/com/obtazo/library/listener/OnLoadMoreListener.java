/*
 * Receives the list that asked for a page, so one listener can serve several lists.
 */
package com.obtazo.library.listener;

import com.obtazo.library.interfaces.LoadMoreable;

public interface OnLoadMoreListener {

    void onLoadMore(LoadMoreable loadMoreable);
}
