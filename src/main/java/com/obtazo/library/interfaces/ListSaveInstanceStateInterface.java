/*
 * A host keeps the Parcelable from the save call and later passes it back to restore.
 */
package com.obtazo.library.interfaces;

import android.os.Parcelable;

/**
 * A scrolling view that saves and restores its own state.
 */
public interface ListSaveInstanceStateInterface {

    Parcelable onSaveInstanceState();

    void onRestoreInstanceState(Parcelable state);
}
