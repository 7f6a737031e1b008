package com.obtazo.library.interfaces;

/**
 * A list that refreshes and loads more.
 */
public interface LoadMoreRefreshable extends LoadMoreable, Refreshable {
}
