/*
 * Shows the app version and opens the store listing for this package when the rating row is
 * tapped.
 */
package com.calsavex.funmily.activity.my;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.util.ToastUtil;

public class AboutActivity extends BaseActivity {
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
        setshowFloatWindow(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_setting_about);
        init();
    }

	private void init() {
		setTitle("关于示例应用");
		
		findViewById(R.id.view_go_to_score).setOnClickListener(this);
		TextView tv_version = (TextView) findViewById(R.id.tv_version);
		tv_version.setText("V" + MApplication.VERSION);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.view_go_to_score:
			try {
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Throwable e) {
			}
			break;
		case R.id.iv_icon:
			String appName = "";
			// Constants.v selects the build label: 0 gives 正式版, 1 gives "cn", 2 gives "dev", and
			// any other value leaves it empty before the internal version code.
			if(Constants.v == 0) {
				appName = "正式版";
			}else if(Constants.v == 1){
				appName = "cn";
			}else if(Constants.v == 2){
				appName = "dev";
			}
			ToastUtil.showOkToast(appName + " 内部版本号：" + MApplication.VERSION_CODE);
			break;
		default:
			break;
		}
	}
}
