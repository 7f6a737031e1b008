/*
 * Each call carries the receiving activity with the usual request code, result code and result
 * Intent.
 */
package com.obtazo.library.interfaces;

import android.content.Intent;

/**
 * Gets the activity results of the activity it is added to.
 */
public interface OnActivityResultListener {

    void onActivityResult(ActivityInterface activity, int requestCode, int resultCode, Intent data);
}
