/*
 * Gives list widgets one way to replace, grow, shrink and read an adapter's data by position. It
 * also has the pair of hooks that stop image loading during a scroll and resume it for the visible
 * row range.
 */
package com.obtazo.library.interfaces;

import java.util.List;

/**
 * The list API shared by the library's adapters.
 */
public interface AdapterInterface<T> {

    void setList(List<T> list);

    List<T> getList();

    void add(int position, T object);

    void addAll(List<T> list);

    void remove(int position);

    T getItem(int position);

    int getSize();

    /**
     * Pauses image loading while the list scrolls.
     */
    void lockLoadingImageThreadWhenScrolling();

    /**
     * Resumes image loading for the visible rows.
     */
    void unlockloadingImageThread(int firstVisibleItem, int visibleItemCount);
}
