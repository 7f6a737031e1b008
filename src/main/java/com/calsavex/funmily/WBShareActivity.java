/*
 * Share callback activity that finishes itself if the library's onCreate throws anything, instead
 * of letting the app crash.
 */
package com.calsavex.funmily;

import android.os.Bundle;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
        } catch (Throwable e)
        {
            finish();
        }
    }
}
