/*
 * Turns the remote-control screen's buttons and its ControlPanel into integer event codes, sends
 * them through the RemoteContorlHelper singleton, and plays a short key sound for each press. The
 * title bar shows the connected device's name, read from the same helper whenever the screen
 * resumes or the helper reports a change. Box-list callbacks arrive only between onStart and
 * onStop, so onResume reads the connected device again to pick up changes made while another
 * screen was in front. Tapping the title opens RemoteNoDeviceActivity when the helper knows no
 * devices, and RemoteSearchActivity otherwise.
 */
package com.calsavex.funmily.activity.remotecontrol;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.util.Util;

import java.util.ArrayList;
import java.util.List;

public class RemoteControlActivity extends BaseActivity implements View.OnClickListener, RemoteContorlHelper.OnBoxListChangeListener {

    private static final String TAG = "MainActivity";

    Button btnVolumDown, btnVolumUp, btnBack, btnHome, btnPower, btnMenu, btnKeyboard, btnSetting, btnSize, btnLocation, btnBackground, btnRecordVideo, btnRecord, btnSelect, btnCalling;
    /**
     * Created at the end of onCreate and released in onDestroy, so it is usable only between those
     * two points.
     */
    SoundPool sp;
    LinearLayout layTitle;
    TextView tvDevice;

    /**
     * Sound ID returned by SoundPool.load and passed to every play call.
     */
    int music;
    /**
     * Each list delivered to onBoxListChanged is appended here; in this activity it only serves as
     * a non-empty check before the title is refreshed.
     */
    List<UdpReceiveModel> remoteUdpContents = new ArrayList<>();
    ControlPanel controlPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_control);
        hideFloatWindow();
        btnBack = (Button) findViewById(R.id.btn_back);
        btnHome = (Button) findViewById(R.id.btn_home);
        btnPower = (Button) findViewById(R.id.btn_power);
        btnMenu = (Button) findViewById(R.id.btn_menu);
        btnVolumDown = (Button) findViewById(R.id.btn_volume_down);
        btnVolumUp = (Button) findViewById(R.id.btn_volume_up);
        btnKeyboard = (Button) findViewById(R.id.btn_keyboard);
        btnSetting = (Button) findViewById(R.id.btn_setting);
        btnSize = (Button) findViewById(R.id.btn_size);
        btnLocation = (Button) findViewById(R.id.btn_location);
        btnBackground = (Button) findViewById(R.id.btn_background);
        btnRecordVideo = (Button) findViewById(R.id.btn_record_video);
        btnRecord = (Button) findViewById(R.id.btn_record);
        btnSelect = (Button) findViewById(R.id.btn_select);
        btnCalling = (Button) findViewById(R.id.btn_calling);
        layTitle = (LinearLayout) findViewById(R.id.lay_title);

        btnBack.setOnClickListener(this);
        btnHome.setOnClickListener(this);
        btnPower.setOnClickListener(this);
        btnMenu.setOnClickListener(this);
        btnVolumDown.setOnClickListener(this);
        btnVolumUp.setOnClickListener(this);
        btnKeyboard.setOnClickListener(this);
        btnSetting.setOnClickListener(this);
        btnSize.setOnClickListener(this);
        btnLocation.setOnClickListener(this);
        btnBackground.setOnClickListener(this);
        btnRecordVideo.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnSelect.setOnClickListener(this);
        btnCalling.setOnClickListener(this);
        controlPanel = (ControlPanel) findViewById(R.id.controlPanel);

        tvDevice = (TextView) findViewById(R.id.txtTitle);
        // Default title until changeCurConnextedDevice finds a connected device; the same text
        // comes back whenever the helper reports none.
        tvDevice.setText("未连接设备");
        layTitle.setOnClickListener(this);
        ImageView imageView = (ImageView) findViewById(R.id.btn_title_left);
        imageView.setImageResource(R.drawable.ic_dpad_close);
        imageView.setOnClickListener(this);


        // The panel reports the tapped zone as 1 to 5, and each zone plays the sound at full
        // volume and sends its own code, e.g. zone 3 sends 104. Any other value does nothing, not
        // even the sound.
        controlPanel.setOnPanalClickListener(new ControlPanel.OnPanalClickListener() {
            @Override
            public void onClicked(int whichBtn) {
                switch (whichBtn) {
                    case 1:
                        sp.play(music, 1.0f, 1.0f, 0, 0, 1.0f); //声音
                        RemoteContorlHelper.getInstance().sendEventCode(RemoteControlActivity.this, 105);
                        break;
                    case 2:
                        sp.play(music, 1.0f, 1.0f, 0, 0, 1.0f); //声音
                        RemoteContorlHelper.getInstance().sendEventCode(RemoteControlActivity.this, 107);
                        break;
                    case 3:
                        sp.play(music, 1.0f, 1.0f, 0, 0, 1.0f); //声音
                        RemoteContorlHelper.getInstance().sendEventCode(RemoteControlActivity.this, 104);
                        break;
                    case 4:
                        sp.play(music, 1.0f, 1.0f, 0, 0, 1.0f); //声音
                        RemoteContorlHelper.getInstance().sendEventCode(RemoteControlActivity.this, 106);
                        break;
                    case 5:
                        sp.play(music, 1.0f, 1.0f, 0, 0, 1.0f); //声音
                        RemoteContorlHelper.getInstance().sendEventCode(RemoteControlActivity.this, 108);
                        break;
                }
            }
        });

        // Up to 10 simultaneous streams on the music stream, so key sounds here follow the media
        // volume rather than the system volume used by the numeric keypad.
        sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);

        // Loading is asynchronous; the ID is usable at once, but a press that comes before the
        // sample is ready may play nothing.
        music = sp.load(this, R.raw.key_sound, 1);
    }

    /**
     * Posts the title refresh to the UI thread; when called from onBoxListChanged's runnable it is
     * already on that thread, and runOnUiThread then runs it straight away.
     */
    private void changeBox() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeCurConnextedDevice();
            }
        });

    }


    @Override
    public void onBoxListChanged(List<UdpReceiveModel> udpReceiveModels) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                remoteUdpContents.addAll(udpReceiveModels);
                if (null != remoteUdpContents && !remoteUdpContents.isEmpty()) {//列表有改变
                    changeBox();
                }
            }
        });
    }

    @Override
    public void onCurConnectedBoxChanged(UdpReceiveModel currentconUdpReceiveModel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeCurConnextedDevice();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with removeListener in onStop, so callbacks arrive only while the screen is
        // visible.
        RemoteContorlHelper.getInstance().addOnBoxListChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catches connected-device changes made while no listener was registered, such as a box
        // chosen in RemoteSearchActivity.
        changeCurConnextedDevice();
    }

    @Override
    protected void onStop() {
        super.onStop();
        RemoteContorlHelper.getInstance().removeListener(this);
    }

    @Override
    protected void onDestroy() {
        sp.release();
        super.onDestroy();
    }

    /**
     * 当前连接的小盒子改变
     */
    public void changeCurConnextedDevice() {
        // A null device resets the title to the not-connected text. A device with an empty or null
        // name leaves the title as it was, which may be an earlier device's name.
        UdpReceiveModel curConnectedDevice = RemoteContorlHelper.getInstance().getCurConnectedDevice();
        //如果当前没有设备没有连接状态
        if (null == curConnectedDevice) {
            tvDevice.setText("未连接设备");
            return;
        }
        if (!TextUtils.isEmpty(curConnectedDevice.deviceName)) {
            tvDevice.setText(curConnectedDevice.deviceName);
        }

    }


    @Override
    public void onClick(View view) {
        // Every handled view plays the sound at half volume, except the close icon and the title
        // layout, which only navigate.
        if (view.getId() != R.id.btn_title_left && view.getId() != R.id.lay_title) {
            sp.play(music, 0.5f, 0.5f, 0, 0, 1.0f); //声音
        }
        // Built on every click but used only by the keypad and title cases.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.btn_back: //返回键
                RemoteContorlHelper.getInstance().sendEventCode(this, 110);
                break;
            case R.id.btn_home: //Home键
                RemoteContorlHelper.getInstance().sendEventCode(this, 109);
                break;
            case R.id.btn_power: //电源键
                // Code 100 is sent only after the dialog's right button is pressed; the left
                // button just dismisses the dialog.
                final Dialog dialog = Util.createDialog(this, "关闭后将无法通过手机遥控器开启，确定关闭吗？", "取消", "确定", null);
                dialog.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        RemoteContorlHelper.getInstance().sendEventCode(RemoteControlActivity.this, 100);
                    }
                });
                dialog.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case R.id.btn_menu: //菜单键
                RemoteContorlHelper.getInstance().sendEventCode(this, 103);
                break;
            case R.id.btn_volume_down://音量-
                RemoteContorlHelper.getInstance().sendEventCode(this, 102);
                break;
            case R.id.btn_volume_up:    //音量+
                RemoteContorlHelper.getInstance().sendEventCode(this, 101);
                break;
            case R.id.btn_keyboard:     //数字键盘
                intent.setClass(this, RemoteControlNumActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_setting:     //设置键
                RemoteContorlHelper.getInstance().sendEventCode(this, 200);
                break;

            case R.id.btn_size:     //缩放键
                RemoteContorlHelper.getInstance().sendEventCode(this, 202);
                break;
            case R.id.btn_location:     //位置键
                RemoteContorlHelper.getInstance().sendEventCode(this, 201);
                break;
            case R.id.btn_background:     //背景键
                RemoteContorlHelper.getInstance().sendEventCode(this, 203);
                break;
            case R.id.btn_record_video:     //录像键
                RemoteContorlHelper.getInstance().sendEventCode(this, 204);
                break;
            case R.id.btn_record:     //录音键
                RemoteContorlHelper.getInstance().sendEventCode(this, 205);
                break;
            case R.id.btn_select:     //多选键
                RemoteContorlHelper.getInstance().sendEventCode(this, 206);
                break;
            case R.id.btn_calling:     //通话键
                RemoteContorlHelper.getInstance().sendEventCode(this, 207);
                break;
            case R.id.btn_title_left:     //退出
                finish();
                break;
            case R.id.lay_title:
                // Chooses the screen by whether the helper knows any device at the moment of the
                // tap.
                if (RemoteContorlHelper.getInstance().getAllDeviceList().isEmpty()) {
                    intent.setClass(this, RemoteNoDeviceActivity.class);
                    startActivity(intent);
                } else {
                    intent.setClass(this, RemoteSearchActivity.class);
                    startActivity(intent);
                }
                break;
        }

    }
}
