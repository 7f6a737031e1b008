/*
 * Holds the rows of a list view and tells the view to redraw after every change. Rows that show
 * images call loadImage, and the list's scroll handling pauses and resumes the shared image
 * manager through the lock and unlock methods.
 */
package com.obtazo.library.abs;

import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.manager.AsyncListImageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter over a list of T; rows load their images through an AsyncListImageManager
 * that the list pauses while it scrolls.
 */
public abstract class AbsAdapter<T> extends BaseAdapter implements AdapterInterface<T> {

    protected List<T> list;
    private AsyncListImageManager asyncImageManager;

    public AbsAdapter() {
    }

    @Override
    public void setList(List<T> list) {
        // Keeps the caller's list itself rather than a copy, so later changes made through either
        // reference show up after the next notifyDataSetChanged.
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public List<T> getList() {
        return list;
    }

    @Override
    public void add(int position, T object) {
        if (list == null) {
            list = new ArrayList<T>();
        }
        // A position past the end appends: add(10, x) on a three-item list inserts at index 3.
        list.add(Math.min(position, list.size()), object);
        notifyDataSetChanged();
    }

    @Override
    public void addAll(List<T> l) {
        // Null or empty input returns without notifying, so the view is not redrawn for nothing.
        if (l == null || l.isEmpty()) {
            return;
        }
        if (list == null) {
            list = new ArrayList<T>();
        }
        list.addAll(l);
        notifyDataSetChanged();
    }

    @Override
    public void remove(int position) {
        // Out-of-range positions are ignored rather than thrown.
        if (list == null || position < 0 || position >= list.size()) {
            return;
        }
        list.remove(position);
        notifyDataSetChanged();
    }

    public void clear() {
        if (list != null) {
            list.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getSize() {
        return list == null ? 0 : list.size();
    }

    @Override
    public int getCount() {
        return getSize();
    }

    /**
     * null past the end of the list.
     */
    @Override
    public T getItem(int position) {
        return list != null && position >= 0 && position < list.size() ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id shifts when rows before it are added or removed.
        return position;
    }

    protected void loadImage(ImageView view, int position, String url, int defaultRes) {
        // The manager is created on the first image load; before that, lock and unlock do nothing.
        if (asyncImageManager == null) {
            asyncImageManager = new AsyncListImageManager();
        }
        asyncImageManager.prepareLoadImageThread(position, url, view, defaultRes, null);
    }

    @Override
    public void lockLoadingImageThreadWhenScrolling() {
        if (asyncImageManager != null) {
            asyncImageManager.lock();
        }
    }

    @Override
    public void unlockloadingImageThread(int firstVisibleItem, int visibleItemCount) {
        if (asyncImageManager != null) {
            asyncImageManager.unlock(firstVisibleItem, visibleItemCount);
        }
    }
}
