/*
 * Shows the phone number bound to the current account and lets the user bind a new one through
 * RegisterActivity in reBindMobile mode. When that flow returns RESULT_OK, this screen also
 * finishes with RESULT_OK, so SettingActivity, which starts it with request code 0x8D, reloads the
 * user and refreshes its label.
 */
package com.calsavex.funmily.activity.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.login.RegisterActivity;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.task.userHandler.GetMobileSignCodeTask;

/**
 * 手机号绑定activity
 */
public class BindMobieActivity extends BaseActivity {
    private TextView tv_mobile;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        setshowFloatWindow(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_setting_bind);
        init();
    }

    private void init() {
        setTitle("绑定手机号");
        // The left title button is hidden; the right button, labelled 取消, is the way back out.
        findViewById(R.id.btn_title_left).setVisibility(View.GONE);
        setBtnTitleRightText("取消");

        tv_mobile = (TextView) findViewById(R.id.tv_mobile);
        // accountName is shown unmasked here, unlike the masked form in SettingActivity.
        tv_mobile.setText(Constants.getUser().accountName);

        findViewById(R.id.tv_change_mobile).setOnClickListener(this);
    }

    @Override
    public void onBtnTitleRightClick(View v) {
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_change_mobile:
                Intent intent = new Intent(this, RegisterActivity.class);
                intent.putExtra("type", GetMobileSignCodeTask.RegisterType.reBindMobile);
                // Request code 0x83 is matched in onActivityResult; a result from any other
                // request leaves the screen open.
                startActivityForResult(intent, 0x83);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 0x83) {
            setHasFinishAnimation(true);
            setResult(RESULT_OK);
            finish();
        }
    }
}
