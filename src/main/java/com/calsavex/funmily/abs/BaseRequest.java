/*
 * Request base whose getBody returns the parent's body unchanged.
 */
package com.calsavex.funmily.abs;

import android.content.Context;

import com.obtazo.library.abs.AbsRequest;

import java.util.HashMap;

public class BaseRequest extends AbsRequest {

    @Override
    public HashMap<String, String> getBody(Context context) {
        return super.getBody(context);
    }

}
