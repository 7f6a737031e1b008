/*
 * Numeric keypad screen that sends one event code per key through the RemoteContorlHelper
 * singleton: digits 0 to 9 map to 300 to 309, delete to 310 and OK to 311. Each key plays the key
 * sound before its code is sent, while the close icon only finishes the activity. The SoundPool is
 * built in onCreate and released in onDestroy.
 */
package com.calsavex.funmily.activity.remotecontrol;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;

public class RemoteControlNumActivity extends BaseActivity implements View.OnClickListener {
    Button btnNum0,btnNum1,btnNum2,btnNum3,btnNum4,btnNum5,btnNum6,btnNum7,btnNum8,btnNum9,btnNumOk,btnNumDel;
    ImageView ivBack;
    TextView tvTitle;
    SoundPool sp;
    /**
     * Sound ID from SoundPool.load, reused by every key press.
     */
    int music;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_num);
        hideFloatWindow();
        btnNum0 = (Button)findViewById(R.id.btn_num_0);
        btnNum1 = (Button)findViewById(R.id.btn_num_1);
        btnNum2 = (Button)findViewById(R.id.btn_num_2);
        btnNum3 = (Button)findViewById(R.id.btn_num_3);
        btnNum4 = (Button)findViewById(R.id.btn_num_4);
        btnNum5 = (Button)findViewById(R.id.btn_num_5);
        btnNum6 = (Button)findViewById(R.id.btn_num_6);
        btnNum7 = (Button)findViewById(R.id.btn_num_7);
        btnNum8 = (Button)findViewById(R.id.btn_num_8);
        btnNum9 = (Button)findViewById(R.id.btn_num_9);
        btnNumOk = (Button)findViewById(R.id.btn_num_ok);
        btnNumDel = (Button)findViewById(R.id.btn_num_del);
        ivBack =  (ImageView)findViewById(R.id.btn_title_left);
        tvTitle = (TextView)findViewById(R.id.txtTitle);


        btnNum0.setOnClickListener(this);
        btnNum1.setOnClickListener(this);
        btnNum2.setOnClickListener(this);
        btnNum3.setOnClickListener(this);
        btnNum4.setOnClickListener(this);
        btnNum5.setOnClickListener(this);
        btnNum6.setOnClickListener(this);
        btnNum7.setOnClickListener(this);
        btnNum8.setOnClickListener(this);
        btnNum9.setOnClickListener(this);
        btnNumOk.setOnClickListener(this);
        btnNumDel.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        tvTitle.setText("数字键盘");

        // Uses the system stream, so the keypad sound follows the system volume rather than the
        // media volume used by the main remote screen.
        sp = new SoundPool( 10, AudioManager.STREAM_SYSTEM, 5 );
        music = sp.load( this, R.raw.key_sound, 1 );
    }

    @Override
    public void onClick(View view) {

        // Any view other than the close icon plays the sound, so a new clickable view registered
        // here will click audibly even if the switch has no case for it.
        if(view.getId() != R.id.btn_title_left){
            sp.play( music, 0.5f, 0.5f, 0, 0, 1.0f ); //声音
        }

        // Digit codes are 300 plus the digit, e.g. key 7 sends 307; delete and OK sit just above
        // the digits, at 310 and 311.
        switch (view.getId()) {
            case R.id.btn_num_0:
                RemoteContorlHelper.getInstance().sendEventCode(this, 300);
                break;
            case R.id.btn_num_1:
                RemoteContorlHelper.getInstance().sendEventCode(this, 301);
                break;
            case R.id.btn_num_2:
                RemoteContorlHelper.getInstance().sendEventCode(this, 302);
                break;
            case R.id.btn_num_3:
                RemoteContorlHelper.getInstance().sendEventCode(this, 303);
                break;
            case R.id.btn_num_4:
                RemoteContorlHelper.getInstance().sendEventCode(this, 304);
                break;
            case R.id.btn_num_5:
                RemoteContorlHelper.getInstance().sendEventCode(this, 305);
                break;
            case R.id.btn_num_6:
                RemoteContorlHelper.getInstance().sendEventCode(this, 306);
                break;
            case R.id.btn_num_7:
                RemoteContorlHelper.getInstance().sendEventCode(this, 307);
                break;
            case R.id.btn_num_8:
                RemoteContorlHelper.getInstance().sendEventCode(this, 308);
                break;
            case R.id.btn_num_9:
                RemoteContorlHelper.getInstance().sendEventCode(this, 309);
                break;
            case R.id.btn_num_del:
                RemoteContorlHelper.getInstance().sendEventCode(this, 310);
                break;
            case R.id.btn_num_ok:
                RemoteContorlHelper.getInstance().sendEventCode(this, 311);
                break;
            // Closes the keypad without sending any code.
            case R.id.btn_title_left:
                finish();
                break;

        }
    }

    @Override
    protected void onDestroy() {
        // Releases the pool before the base teardown, so no sound can be played after this.
        sp.release();
        super.onDestroy();
    }
}
