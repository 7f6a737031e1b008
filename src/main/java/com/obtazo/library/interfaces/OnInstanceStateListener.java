/*
 * Implementers write their state into the given Bundle and read it back from the restored one.
 */
package com.obtazo.library.interfaces;

import android.os.Bundle;

/**
 * Saves and restores its state with the activity it is added to.
 */
public interface OnInstanceStateListener {

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);
}
