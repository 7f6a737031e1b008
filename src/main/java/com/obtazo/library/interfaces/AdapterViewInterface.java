/*
 * Lets load-more and refresh widgets reach their adapter and toggle a progress indicator.
 */
package com.obtazo.library.interfaces;

/**
 * A list view that exposes its adapter and a progress indicator.
 */
public interface AdapterViewInterface {

    AdapterInterface<?> getAbsAdapter();

    void showProgress();

    void hideProgress();
}
