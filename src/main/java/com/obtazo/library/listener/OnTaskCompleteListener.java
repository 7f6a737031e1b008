/*
 * Splits a task's outcome into a first-page result, a next-page result, a failure with message and
 * code, and a cancel.
 */
package com.obtazo.library.listener;

/**
 * Result of an {@link com.obtazo.library.abs.AbsTask}.
 */
public interface OnTaskCompleteListener<T> {

    void onTaskComplete(T result);

    /**
     * The result of a task started with start(true), a next page.
     */
    void onTaskLoadMoreComplete(T result);

    void onTaskFailed(String message, int code);

    void onTaskCancel();
}
