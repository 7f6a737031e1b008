/*
 * Shows a static screen with the activity_no_network layout and a title saying the network cannot
 * be connected.
 */
package com.calsavex.funmily.activity;

import android.os.Bundle;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;

public class NoNetworkActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_network);
        init();
    }
    
    private void init() {
        setTitle("网络无法连接");
    }

}
