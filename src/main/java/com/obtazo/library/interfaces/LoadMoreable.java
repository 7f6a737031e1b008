/*
 * The owner sets a paging listener, calls loadMoreComplete when a page arrives, and uses
 * setHasMore to report whether pages remain.
 */
package com.obtazo.library.interfaces;

import com.obtazo.library.listener.OnLoadMoreListener;

/**
 * A list that loads its next page at the end.
 */
public interface LoadMoreable extends AdapterViewInterface {

    void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener);

    void loadMoreComplete();

    void setHasMore(boolean hasMore);
}
