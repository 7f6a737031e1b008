/*
 * Hosts the app's tabbed main screen: a ViewPager of four fragment pages driven by tab views, plus
 * a fifth tab that opens the remote-control screen. onCreate starts several one-shot background
 * tasks and long-lived helpers: an update check, a player refresh, a message-token fetch, a
 * tab-bar skin download, a Wi-Fi check, playback and box discovery. UDP messages received between
 * onStart and finish update the shared device map in Constants. For the saved box, they also
 * restart the socket service or broadcast a name change. Box-connection changes from
 * RemoteContorlHelper arrive in onCurConnectedBoxChanged. finish unregisters and stops everything
 * onCreate and onStart set up.
 */
package com.calsavex.funmily.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsavex.checkupdate.UpdateBuilder;
import com.calsavex.checkupdate.UpdateManager;
import com.calsavex.funmily.Fragment.LivingRoomFragment;
import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.activity.controller.BoxNetStateController;
import com.calsavex.funmily.activity.controller.CommonMethod;
import com.calsavex.funmily.activity.dbhelper.UserDbHelper;
import com.calsavex.funmily.activity.login.RegisterActivity;
import com.calsavex.funmily.activity.remotecontrol.RemoteContorlHelper;
import com.calsavex.funmily.activity.remotecontrol.RemoteControlActivity;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.adapter.MainFragmentAdapter;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.manager.GetVodCountManager;
import com.calsavex.funmily.manager.NetWorkChangeManager;
import com.calsavex.funmily.manager.VideoPlayBackManager;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.model.call.TokenInfo;
import com.calsavex.funmily.service.BoxConnectionService;
import com.calsavex.funmily.task.box.IsInteractionTask;
import com.calsavex.funmily.task.mettingCall.GetMessageTokenTask;
import com.calsavex.funmily.task.userHandler.GetMobileSignCodeTask;
import com.calsavex.funmily.task.userHandler.GetPlayerTask;
import com.calsavex.funmily.task.userHandler.GetTableBarTask;
import com.calsavex.funmily.util.FileUtils;
import com.calsavex.funmily.util.UdpReceiver;
import com.calsavex.funmily.util.Util;
import com.calsavex.funmily.util.VideoStoppableFragment;
import com.obtazo.library.abs.AbsFragment;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.FileDownLoadManager;
import com.obtazo.library.manager.HttpManger;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.PreferencesUtil;
import com.obtazo.library.util.ToastUtil;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener, Runnable, RemoteContorlHelper.OnBoxListChangeListener {

    private ViewPager mViewPager;
    private MainFragmentAdapter mainFragmentAdapter;

    /**
     * tabs
     */
    private ViewGroup[] tabs = new ViewGroup[4];
    /**
     * Icons of the four pager tabs, in the same order as tabs; setTableBar replaces their
     * drawables with downloaded skin images.
     */
    private ImageView[] tabIcons = new ImageView[4];
    /**
     * Icon of the fifth tab, which opens RemoteControlActivity rather than a page, so it has no
     * entry in tabs.
     */
    private ImageView tabRemote;

    private IsInteractionTask.IsInteractionRequest request;
    private IsInteractionTask task;
    private int failCount = 0;
    /**
     * Assigned once in addUdpReceiver; being non-null also marks that udpReceiveListener is
     * registered, so later onStart calls do not register it twice.
     */
    private UdpReceiver udpReceiver;

    private long onCreateTime = System.currentTimeMillis();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setNeedGestureDetector(false);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_show, R.anim.activity_hide);
        setContentView(R.layout.activity_main);
        BoxNetStateController.init();
        initView();
        // The adapter is created after initView so that mViewPager is already bound when
        // setAdapter runs.
        mainFragmentAdapter = new MainFragmentAdapter(getFragmentManager());
        mViewPager.setAdapter(mainFragmentAdapter);
        // The activity itself receives page changes, so tab highlighting and the float window
        // follow swipes as well as tab clicks.
        mViewPager.setOnPageChangeListener(this);
        // update, validationPlayer, startGetTableBarTask and GetMessageToken each start their own
        // task and report back through callbacks, so onCreate returns before any of them finishes.
        update();
        validationPlayer();
        startGetTableBarTask();
        GetMessageToken();
        checkConnectedType();
        VideoPlayBackManager.getInstance().start();
        // The helper is started here and stopped in finish; registering this activity routes
        // connected-box changes to onCurConnectedBoxChanged.
        RemoteContorlHelper.getInstance().start();
        RemoteContorlHelper.getInstance().addOnBoxListChangeListener(this);
    }

  

    // 获取MesageToken
    private void GetMessageToken() {
        // Does nothing without a stored user; a token is requested only while the stored user has
        // no msgToken.
        final User userInfo = Constants.getUser();
        if (userInfo == null) {
            return;
        }
        if (TextUtils.isEmpty(userInfo.msgToken)) {
            GetMessageTokenTask.GetMessageTokenRequest request = new GetMessageTokenTask.GetMessageTokenRequest(Constants.getUser().uid, Constants.getUser().nickName);
            GetMessageTokenTask task = new GetMessageTokenTask(this, request, new OnTaskCompleteListener<TokenInfo>() {

                @Override
                public void onTaskComplete(TokenInfo response) {
                    // An empty token in the response leaves the stored user untouched, so the next
                    // onCreate asks again.
                    if (!TextUtils.isEmpty(response.msgToken)) {
                        userInfo.msgUserId = response.msgUserId;
                        userInfo.msgToken = response.msgToken;
                        // The id and token are copied onto the stored User object and persisted
                        // before mettingCallLogin is called.
                        UserDbHelper.saveUser(userInfo);
                        MApplication.getInstance().mettingCallLogin();
                    }
                }
                
                // Failures, cancels and load-more results are ignored; nothing is saved, so
                // msgToken stays empty and the request repeats on the next onCreate.
                @Override
                public void onTaskFailed(String error, int errorNo) {
                   
                    
                }
                
                @Override
                public void onTaskCancel() {
                    
                    
                }
                
                @Override
                public void onTaskLoadMoreComplete(TokenInfo response) {
                    
                    
                }
            });
            task.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the living-room count each time the screen comes back to the foreground.
        setVodCount();
    }

    @Override
    public void setVodCount() {
        // Page 0 of the adapter is treated as LivingRoomFragment; if the page order changed, this
        // cast would throw ClassCastException.
        if (mainFragmentAdapter != null && mainFragmentAdapter.getItem(0) != null) {
            ((LivingRoomFragment) mainFragmentAdapter.getItem(0)).startGetVodCount();
        }
    }
    
    /**
     * Bumps the shared count in GetVodCountManager and shows it on the page-0 badge; when tv_num
     * is not created yet, neither the count nor the view changes.
     */
    public void increaseCount(){
        if (mainFragmentAdapter != null && mainFragmentAdapter.getItem(0) != null) {
            TextView tv_num = ((LivingRoomFragment) mainFragmentAdapter.getItem(0)).tv_num;
            if(tv_num != null){
                tv_num.setVisibility(View.VISIBLE);
                GetVodCountManager.setVodCount(GetVodCountManager.getVodCount() + 1);
                // The empty-string concatenation turns the count into text; a stored count of 4
                // becomes 5 and the badge reads "5".
                tv_num.setText(GetVodCountManager.getVodCount() +"");
            }
        }
    }

    private void update() {
        
        // Configures the upgrade dialog; the player id is attached only when a user is stored,
        // then UpdateManager checks for a new version for Constants.appVersion with service type
        // 101.
        UpdateBuilder updateUi = new UpdateBuilder().isTransparent(true).setDialogView(R.layout.dialog_app_upgrade);
        
        if(Constants.getUser() != null){
            UpdateManager.setPlayerId(Constants.getUser().playerId);
        }
        
        UpdateManager.setServiceAndType(Constants.appVersion, 101);
        UpdateManager.checkUpdate(this, true, false, false, null, updateUi);
    }

    private void initView() {
        // Views are bound by id; tabs[0..3] must line up with pager pages 0..3, because both
        // onPageSelected and mOnClickListener rely on that index match.
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        tabs[0] = (ViewGroup) findViewById(R.id.tab1);
        tabs[1] = (ViewGroup) findViewById(R.id.tab2);
        tabs[2] = (ViewGroup) findViewById(R.id.tab3);
        tabs[3] = (ViewGroup) findViewById(R.id.tab4);
        // tab5 is not added to tabs, so it never switches pages or takes part in selection; it
        // only launches the remote-control screen.
        findViewById(R.id.tab5).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), RemoteControlActivity.class);
                v.getContext().startActivity(intent);
            }
        });
        tabIcons[0] = (ImageView) findViewById(R.id.tab_icon_1);
        tabIcons[1] = (ImageView) findViewById(R.id.tab_icon_2);
        tabIcons[2] = (ImageView) findViewById(R.id.tab_icon_3);
        tabIcons[3] = (ImageView) findViewById(R.id.tab_icon_4);
        tabRemote = (ImageView) findViewById(R.id.tab_icon_5);
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setOnClickListener(mOnClickListener);
        }
        // dispatchSetSelected marks every child of the container selected, which is what the
        // icon's state_selected drawable reacts to; page 0 starts highlighted.
        tabs[0].dispatchSetSelected(true);
    }

   

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start; addUdpReceiver adds the listener only once but calls
        // udpReceiver.start each time.
        addUdpReceiver();
    }

    private void addUdpReceiver() {
        // The listener is created and added only on the first call; later calls go straight to
        // start().
        if (udpReceiver == null) {
            udpReceiver = UdpReceiver.getInstance();
            if (udpReceiveListener == null) {
                udpReceiveListener = new UdpReceiver.UdpReceiveListener() {

                    @Override
                    public void onReceive(String message) {
                        LogUtil.e("udpReceiver", message);
                        // Messages that arrive while the activity is finishing, or that are empty,
                        // are dropped.
                        if (isFinishing() || TextUtils.isEmpty(message)) {
                            return;
                        }
                        UdpReceiveModel receiveModel = new UdpReceiveModel(message);
                        // Messages without a device id, or whose environment differs from
                        // Constants.appVersion, are ignored entirely and never reach map_group.
                        if (receiveModel.deviceId == null || Constants.appVersion != receiveModel.environment) {
                            return;
                        }
                        UdpReceiveModel deviceModel = Constants.getDeviceInfo();
                        // Only the box saved in Constants gets extra handling. A new address or
                        // chat port re-saves it and restarts the socket service with the new
                        // endpoint. Otherwise, a changed name only re-saves it and broadcasts
                        // ACTION_ON_BOX_NAME_CHANGE.
                        if (deviceModel != null && deviceModel.deviceId.equals(receiveModel.deviceId)) {
                            if (!deviceModel.address.equals(receiveModel.address) || deviceModel.chatPort != receiveModel.chatPort) {
                                Constants.saveDeviceInfo(receiveModel);
                                startSocketService(receiveModel.address, receiveModel.chatPort);
                            } else if (!deviceModel.deviceName.equals(receiveModel.deviceName)) {
                                Constants.saveDeviceInfo(receiveModel);
                                Intent intent = new Intent();
                                intent.setAction("com.calsavex.funmily.ACTION_ON_BOX_NAME_CHANGE");
                                intent.putExtra("name", receiveModel.deviceName);
                                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
                            }
                        }
                        // Every accepted message refreshes that box's entry in map_group with the
                        // receive time, for the saved box or any other. Entries are keyed by
                        // device id, so repeated messages overwrite rather than duplicate.
                        receiveModel.lastAliveTime = System.currentTimeMillis();
                        Constants.map_group.put(receiveModel.deviceId, receiveModel);
                    }
                };
            }
            udpReceiver.addUdpReceiveListener(udpReceiveListener);
        }
        udpReceiver.start();
    }

    public void onPageScrollStateChanged(int arg0) {
    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Keeps tab highlighting in step with the page. For position 2, tabs[2] is selected and the
     * others cleared. Video is stopped in every page that supports it, including the new one. The
     * float window shows only on page 0, then onSelect runs on the chosen fragment.
     */
    public void onPageSelected(int position) {
        for (int i = 0; i < tabs.length; i++) {
            if (position == i) {
                tabs[i].dispatchSetSelected(true);
            }
            else {
                tabs[i].dispatchSetSelected(false);
            }
            AbsFragment fragment = mainFragmentAdapter.getItem(i);
            if (fragment instanceof VideoStoppableFragment) {
                ((VideoStoppableFragment) fragment).stopVideo();
            }
        }

        if (position == 0) {
            showFloatWindow();
        }
        else {
            hideFloatWindow();
        }
        AbsFragment fragment = mainFragmentAdapter.getItem(position);
        if (fragment != null) {
            fragment.onSelect();
        }
    }

    /**
     * True for two seconds after the first back press; a second press within that window sends the
     * task to the background.
     */
    private boolean isExit = false;

    @Override
    public void onBackPressed() {
        // While hasFinishAnimation is false, back presses are ignored completely.
        if (hasFinishAnimation()) {

            if (isExit) {
                // moveTaskToBack keeps the activity alive, so finish and its clean-up do not run
                // on this path.
                moveTaskToBack(true);
            }
            else {
                ToastUtil.showOkToast("再次返回退出应用");
                isExit = true;
                getWindow().getDecorView().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        isExit = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void finish() {
        // Clean-up lives in finish, so it runs only when finish is called. It undoes what onCreate
        // and onStart set up: the UDP listener, the box socket service, the network-change
        // manager, the saved address and the remote helper.
        if (udpReceiver != null && udpReceiveListener != null) {
            udpReceiver.removeUdpReceiveListener(udpReceiveListener);
        }
        stopSocketService();
        NetWorkChangeManager.getInstance().destory();
        Constants.clearAddress();
        RemoteContorlHelper.getInstance().stop();
        RemoteContorlHelper.getInstance().removeListener(this);
        super.finish();
    }

    private void validationPlayer() {
        getPlayerInfo();

    }

    private void getPlayerInfo() {
        // Fetches the current player; the response replaces the stored user, with some fields
        // carried over from the old one.
        GetPlayerTask task = new GetPlayerTask(this, new BaseRequest(), new OnTaskCompleteListener<User>() {

            @Override
            public void onTaskComplete(User user) {
                // Results arriving after the activity starts finishing, or null results, are
                // discarded without saving.
                if (isFinishing() || user == null) {
                    return;
                }

                // 基于原始user信息做保护机制
                User oldUser = Constants.getUser();

                // A response without a token keeps the stored token, so saving never erases a
                // token the user already had.
                if (user.token == null && oldUser != null) {
                    user.token = oldUser.token;
                }

                // The pe profile fields always come from the stored user, overwriting the
                // response; with no stored user they stay as received.
                if (oldUser != null) {
                    user.peNickName = oldUser.peNickName;
                    user.peRemark = oldUser.peRemark;
                    user.peRole = oldUser.peRole;
                    user.peHeadImgPath = oldUser.peHeadImgPath;
                    user.peBornDate = oldUser.peBornDate;
                    user.peGender = oldUser.peGender;
                }
                UserDbHelper.saveUser(user);

                // 是否绑定手机功能打开
                if (Constants.checkHasBindPhone) {
                    // 未绑定手机
                    if (user.isPhoneNumberBinded != 1) {
                        // With the bind-phone check on and isPhoneNumberBinded anything but 1,
                        // RegisterActivity opens in bindMobile mode with openMainActivity set to
                        // false.
                        setHasFinishAnimation(true);
                        Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
                        intent.putExtra("type", GetMobileSignCodeTask.RegisterType.bindMobile);
                        intent.putExtra("openMainActivity", false);
                        startActivity(intent);
                    }
                }
            }
            
            @Override
            public void onTaskFailed(String error, int errorNo) {
               
                
            }
            
            @Override
            public void onTaskCancel() {
               
                
            }
            
            @Override
            public void onTaskLoadMoreComplete(User response) {
               
                
            }
        });
        task.needRestart = true;
        task.start();
    }

    /**
     * 获取标签栏皮肤版本
     */
    public void startGetTableBarTask() {

        // The last applied skin version is sent with the request and also compared with the
        // returned version below.
        final String version = PreferencesUtil.readString("version");
        GetTableBarTask.GetTableBarRequest request = new GetTableBarTask.GetTableBarRequest(version);

        GetTableBarTask task = new GetTableBarTask(getActivity(), request, new OnTaskCompleteListener<String>() {

            @Override
            public void onTaskComplete(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject jo = json.optJSONObject("items");

                    if (jo != null) {
                        final String versionNew = jo.optString("version");
                        String zipUrl = jo.optString("zipUrl");
                        // Only URLs containing .zip are handled. The text between the last slash
                        // and .zip names the extracted folder. For example, a zipUrl ending in
                        // /skins/bar3.zip gives name bar3.
                        int index = zipUrl.indexOf(".zip");
                        if (index == -1) {
                            return;
                        }
                        String name = zipUrl.substring(zipUrl.lastIndexOf("/") + 1, index);
                        File file = new File(Constants.getHtml5Path(), name);
                        // parentPath ends up equal to file's own path, the folder the zip is
                        // expected to extract into.
                        final String parentPath = file.getParentFile().getPath() + File.separator + name;

                        // A matching version with an existing folder reuses the local images;
                        // otherwise the zip is downloaded, even if only the folder is missing.
                        if (versionNew.equals(version) && file.exists()) {
                            setTableBar(parentPath);
                        }
                        else {
                            FileDownLoadManager.download(zipUrl, null, Constants.getHtml5Path(), new FileDownLoadManager.DownloadObserver() {

                                @Override
                                public void onDownloadFinish(String url, final File file) {
                                    // 下载完成,保存皮肤版本,并解压
                                    PreferencesUtil.writeString("version", versionNew);
                                    // The archive extracts into the download folder itself, which
                                    // is what produces the parentPath folder checked above.
                                    FileUtils.unzip(file, file.getParentFile().getPath(), new FileUtils.unZipFinishListener() {

                                        @Override
                                        public void onZipSuccess() {
                                            // 删除解压包
                                            file.delete();
                                            // setTableBar touches views, so it is posted to the UI
                                            // thread, and only while the activity is still alive.
                                            if (getActivity() != null && !getActivity().isFinishing()) {
                                                getActivity().runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        setTableBar(parentPath);
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onZipFailed() {
                                            // A failed unzip only shows an error toast; the tab
                                            // icons keep their current drawables.
                                            ToastUtil.showErrorToast("部分资源获取失败");
                                        }
                                    });
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON leaves the current tab icons in place.
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onTaskFailed(String error, int errorNo) {
               
                
            }
            
            @Override
            public void onTaskCancel() {
               
                
            }
            
            @Override
            public void onTaskLoadMoreComplete(String response) {
               
                
            }
        });

        task.start();
    }

    /**
     * Expects tablebarN_a.png (selected) and tablebarN_b.png (normal) for N from 1 to 5 in
     * parentPath. Any icon whose pair is incomplete keeps its current drawable.
     */
    public void setTableBar(String parentPath) {
        setViewStateList(parentPath, tabIcons[0], "tablebar1_a.png", "tablebar1_b.png");
        setViewStateList(parentPath, tabIcons[1], "tablebar2_a.png", "tablebar2_b.png");
        setViewStateList(parentPath, tabIcons[2], "tablebar3_a.png", "tablebar3_b.png");
        setViewStateList(parentPath, tabIcons[3], "tablebar4_a.png", "tablebar4_b.png");
        setViewStateList(parentPath, tabRemote, "tablebar5_a.png", "tablebar5_b.png");
    }

    public void setViewStateList(String parentPath, ImageView view, String selectedDrawableName, String normalDrawableName) {
        File selectedImgFile = new File(parentPath, selectedDrawableName);
        File normalImgFile = new File(parentPath, normalDrawableName);

        // Both images must exist; otherwise this view is left unchanged.
        if (!selectedImgFile.exists()) {
            return;
        }
        if (!normalImgFile.exists()) {
            return;
        }

        Drawable selectedDrawable = Drawable.createFromPath(selectedImgFile.getPath());
        Drawable normalDrawable = Drawable.createFromPath(normalImgFile.getPath());
        StateListDrawable bg = new StateListDrawable();

        // The selected state is added first because StateListDrawable uses the first matching
        // entry. The empty state set matches every state, so adding it first would hide the
        // selected image.
        bg.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
        bg.addState(new int[] {}, normalDrawable);
        view.setImageDrawable(bg);

    }

    /**
     * Passes the box endpoint to BoxConnectionService as ip and port extras. Called both when UDP
     * reports a new address for the saved box and when the connected box changes.
     */
    private void startSocketService(String ip, int port) {
        Intent intent = new Intent();
        intent.putExtra("ip", ip);
        intent.putExtra("port", port);
        intent.setClass(this, BoxConnectionService.class);
        startService(intent);
    }

    private void stopSocketService() {
        Intent intent = new Intent();
        intent.setClass(this, BoxConnectionService.class);
        stopService(intent);
    }

   

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // Results go to the share API and then only to the fragment on the current page.
        mainFragmentAdapter.getItem(mViewPager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
    }
    
    // 检测连接类型
    private void checkConnectedType() {
        // When the phone is not on Wi-Fi, a dialog suggests putting the phone and the box on the
        // same local network.
        if(!HttpManger.isNetworkOnWifi()){
            createDialogNoWifi();
        }
    }
    
    private void createDialogNoWifi(){
        final Dialog dialog = Util.createDialog(this, "手机与设备保持在同一局域网下\n体验效果更佳哦", "取消", "设置网络", null);
        TextView submitButton = (TextView)dialog.findViewById(R.id.btn_submit);
        TextView cancelButton = (TextView)dialog.findViewById(R.id.btn_cancel);
        // btn_right opens the system wireless settings and closes the dialog; btn_left only closes
        // it.
        dialog.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS); 
                startActivity(intent);
                dialog.dismiss();
                
                
            }
        });
        
        dialog.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                
            }
        });
        dialog.show();
    }

   
    @Override
    public void onCurConnectedBoxChanged(final UdpReceiveModel model) {
        // A null model, or a finishing activity, broadcasts ACTION_ON_BOX_LIVE_CLOSED and skips
        // the connection steps.
        if (model == null || isFinishing()) {
            LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("com.calsavex.funmily.ACTION_ON_BOX_LIVE_CLOSED"));
            return;
        }
        startSocketService(model.address,model.chatPort);
        // ACTION_ON_BOX_CONNECTED and the status query run 2000 ms after the service start. The
        // name-change broadcast below goes out at once.
        MainHandlerUtil.postDelayed(new Runnable() {

            @Override
            public void run() {
              Intent intent3 = new Intent("com.calsavex.funmily.ACTION_ON_BOX_CONNECTED");
              intent3.putExtra("deviceName", model.deviceName);
              LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent3);
                
               
                CommonMethod.getBoxStus();
            }
        },2000);

        Intent intent = new Intent();
        intent.setAction("com.calsavex.funmily.ACTION_ON_BOX_NAME_CHANGE");
        intent.putExtra("name", model.deviceName);
        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
    }
    
    public void onBoxListChanged(List<UdpReceiveModel> lists) {

    }


    /**
     * Created lazily in addUdpReceiver and kept as a field, so finish can unregister the same
     * instance.
     */
    UdpReceiver.UdpReceiveListener udpReceiveListener = null;

 
   

    @Override
    public void run() {

    }

   

    /**
     * tabs点击
     */

    public View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A click that matches none of the cases below, such as tab1, maps to page 0.
            int id = 0;
            switch (v.getId()) {
                case R.id.tab2:
                    id = 1;
                    break;
                case R.id.tab3:
                    id = 2;
                    break;
                case R.id.tab4:
                    id = 3;
                    break;
            }
            // The float window is hidden for pages other than 0. Showing it again is left to
            // onPageSelected, which setCurrentItem triggers when the page changes.
            if (id != 0) {
                hideFloatWindow();
            }
            // Clicking the tab of the page already shown does nothing further.
            if (id == mViewPager.getCurrentItem()) {
                return;
            }
            mViewPager.setCurrentItem(id, false);
            // Tabs are matched by view id, so only the clicked container is marked selected.
            for (ViewGroup tab : tabs) {
                if (tab.getId() == v.getId()) {
                    tab.dispatchSetSelected(true);
                }
                else {
                    tab.dispatchSetSelected(false);
                }
            }
        }
    };

}
