/*
 * Shows the signed-in user's profile header and four menu rows: album, box, settings and app
 * sharing. The box row shows the device name, or a not-connected label. It is refreshed on start,
 * on select, and when a local broadcast reports a box name change. The receiver is registered in
 * init and unregistered in onDestroy. Renaming the box goes through a text input screen and then a
 * network task. That task first targets the device's own address and falls back once to the
 * default relative path. Profile edits return through onActivityResult, which repaints the header
 * from the stored user.
 */
package com.calsavex.funmily.Fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.InputTextActivity;
import com.calsavex.funmily.activity.SettingUserInfoActivity;
import com.calsavex.funmily.activity.album.AlbumListActivity;
import com.calsavex.funmily.activity.controller.SharePopupWindow;
import com.calsavex.funmily.activity.my.SettingActivity;
import com.calsavex.funmily.activity.remotecontrol.RemoteContorlHelper;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.task.myMsgHandler.UpdateBoxNameTask;
import com.calsavex.funmily.util.FileUtils;
import com.obtazo.library.abs.AbsFragment;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.util.ToastUtil;
import com.obtazo.library.widget.RoundImageView;
import com.umeng.socialize.media.UMImage;

public class MyInfoFragment extends AbsFragment implements View.OnClickListener{
	public static final String TAG = "MyInfoFragment";
	/**
	 * Read once when the fragment is created; later header updates read Constants.getUser() again
	 * instead of using this field.
	 */
	private User userInfo = Constants.getUser();
	private RelativeLayout layout_photo_album,layout_my_box,layout_setting,layout_share;
	private ChangeBrocatCastReceiver brocatCastReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private TextView tvBoxName;
	private RelativeLayout top;
	private RoundImageView iv_round_head;
	private TextView tv_nick_name;
	private TextView tv_magic_id;

	private UdpReceiveModel deviceInfo;
	private SharePopupWindow sharePopupWindow;

	@Override
	protected void init() {
		top = (RelativeLayout) findViewById(R.id.top);
		tv_nick_name = (TextView) top.findViewById(R.id.tv_nick_name);
		tv_magic_id = (TextView) top.findViewById(R.id.tv_magic_id);
		iv_round_head = (RoundImageView) top.findViewById(R.id.iv_round_head);
		// Each menu row reuses one row layout with an icon, a name and a value text. Only the box
		// row keeps its value text, which shows the device name.
		layout_photo_album = (RelativeLayout) findViewById(R.id.my_layout_photo_album);
		((ImageView)layout_photo_album.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_photo);
		((TextView)layout_photo_album.findViewById(R.id.txt_name)).setText("我的相册");
		layout_photo_album.findViewById(R.id.txt_value).setVisibility(View.GONE);
		layout_my_box = (RelativeLayout) findViewById(R.id.layout_my_box);
		((ImageView)layout_my_box.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_wodehezi);
		((TextView)layout_my_box.findViewById(R.id.txt_name)).setText("我的设备");
		tvBoxName = ((TextView)layout_my_box.findViewById(R.id.txt_value));
		tvBoxName.setText("");

		layout_setting = (RelativeLayout) findViewById(R.id.layout_setting);
		((ImageView)layout_setting.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_shezhi);
		((TextView)layout_setting.findViewById(R.id.txt_name)).setText("设置");
		layout_setting.findViewById(R.id.txt_value).setVisibility(View.GONE);

		layout_share = (RelativeLayout) findViewById(R.id.layout_share);
		((ImageView)layout_share.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_fenxiang);
		((TextView)layout_share.findViewById(R.id.txt_name)).setText("分享APP");
		layout_share.findViewById(R.id.txt_value).setVisibility(View.GONE);
		tv_nick_name.setText(userInfo.nickName);
		// The ID label prefix is shown in both branches; the ID is appended only when it is set.
		if (!TextUtils.isEmpty(userInfo.magicId)) {
			tv_magic_id.setText("虫虫号:" + userInfo.magicId);
		}else {
			tv_magic_id.setText("虫虫号:");
		}
		AsyncImageManager.downloadAsync(iv_round_head, FileUtils.getMediaUrl(userInfo.headImgPath), R.drawable.yidiangequ_head);
		brocatCastReceiver = new ChangeBrocatCastReceiver();
		localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("com.calsavex.funmily.ACTION_ON_BOX_NAME_CHANGE");
		// Registered with the local broadcast manager, so only broadcasts sent within the app
		// reach it; onDestroy unregisters it.
		localBroadcastManager.registerReceiver(brocatCastReceiver, intentFilter);
	}


	@Override
	protected int getViewId() {
		return R.layout.fragment_my__info_layout;
	}


	@Override
	public void onStart() {
		super.onStart();
		initValue();
	}

	@Override
	public void onSelect() {
		super.onSelect();
		initValue();
	}

	/**
	 * Caches the device info for the click handler. The device name is shown only when both the
	 * device info and a current remote connection exist. The tvBoxName null check covers calls
	 * made before init has found the view.
	 */
	private void initValue() {
		deviceInfo = Constants.getDeviceInfo();
		if (tvBoxName != null) {
			if (deviceInfo == null || RemoteContorlHelper.getInstance().getCurConnectedDevice() == null) {
				tvBoxName.setText("未连接");
			} else {
				tvBoxName.setText(deviceInfo.deviceName);
			}
		}
	}

	@Override
	protected void initListeners() {
			layout_photo_album.setOnClickListener(this);
			layout_my_box.setOnClickListener(this);
			layout_setting.setOnClickListener(this);
			layout_share.setOnClickListener(this);
			top.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.my_layout_photo_album:
					startActivity(new Intent(getActivity(), AlbumListActivity.class));
				break;
			case R.id.layout_my_box:
				// Uses the deviceInfo cached by the last initValue, so a device that is known but
				// not currently connected can still be renamed.
				if (deviceInfo == null) {
					ToastUtil.showErrorToast("请让手机与盒子保持在同一局域网内建立连接参与互动");
					return;
				}
				Intent intent = new Intent(getActivity(), InputTextActivity.class);
				// The current label text is the starting value, and the edited text comes back
				// under request 566.
				intent.putExtra("text",tvBoxName.getText().toString());
				intent.putExtra("maxLength", 15);
				intent.putExtra("inputType", InputTextActivity.InputType.EEMOJ);
				intent.putExtra("errorMsg", "输入不合法");
				intent.putExtra("title","更改盒子名称");
				intent.putExtra("hint","最多15个字符");
				startActivityForResult(intent, 566);
				break;
			case R.id.layout_setting:
				startActivity(new Intent(getActivity(), SettingActivity.class));

				break;
			case R.id.layout_share:
				// The popup is built on the first tap and reused on later taps.
				if (sharePopupWindow == null) {
					sharePopupWindow = new SharePopupWindow(getActivity(), SharePopupWindow.ShareType.photoAlbum);

				}
				sharePopupWindow.showShareView(
						Constants.SHARE_URL_APP,
						"海量曲库任你选，随心遥控唱学录聊的MagicBox，轻松制作温馨家庭影集。还不抓紧入坑？",
						new UMImage(getActivity(), R.drawable.icon_share_default),
						"虫虫娱乐-爱唱歌，爱生活",
						"海量曲库任你选，随心遥控唱学录聊的MagicBox，轻松制作温馨家庭影集。还不抓紧入坑？");
				break;
			case R.id.top:
				startActivityForResult(new Intent(getActivity(), SettingUserInfoActivity.class), 555);
				break;
			default:
				break;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored, and data is read only after this check.
		if(resultCode==Activity.RESULT_OK){
			if(requestCode==566){
				// The rename is sent only when the input screen reports that the text changed.
				boolean isChange = data.getBooleanExtra("isChange",false);
				if (isChange) {
					updateBoxNameTask(data.getStringExtra("text"));
				}
			}else if (requestCode == 555){
				boolean result = data.getBooleanExtra("result", false);
				if (result) {
					User user = Constants.getUser();
					// The avatar is reloaded only when the stored path is non-empty, while the
					// nickname and ID are repainted either way.
					if (user.headImgPath != null && user.headImgPath.length() > 0)
						AsyncImageManager.downloadAsync(iv_round_head, FileUtils.getMediaUrl(user.headImgPath), R.drawable.yidiangequ_head);
					tv_nick_name.setText(user.nickName);
					tv_magic_id.setText("虫虫号:" + user.magicId);
				}
			}

		}
	}
	/**
	 * Does nothing when no device info is stored. A non-empty device address becomes the URL
	 * prefix for the first try; otherwise the default path is used directly.
	 */
	private void updateBoxNameTask(final String text) {
		if(Constants.getDeviceInfo() != null){
			if(!TextUtils.isEmpty(Constants.getDeviceInfo().address)) {
				updateBoxNameTask(text, Constants.getDeviceInfo().getAddress());
			}else{
				updateBoxNameTask(text, null);
			}
		}
	}
	/**
	 * A non-empty headerUrl means this try goes to the device's own address, and null means the
	 * default path.
	 */
	private void updateBoxNameTask(final String text, final String headerUrl) {
		UpdateBoxNameTask.UpdateBoxNameRequest request = new UpdateBoxNameTask.UpdateBoxNameRequest(Constants.getDeviceInfo().deviceId,text);
		UpdateBoxNameTask task = new UpdateBoxNameTask(getActivity(), request, new OnTaskCompleteListener<Boolean>() {

			@Override
			public void onTaskComplete(Boolean result) {
				// The cached device name and the label change only on success, and only while the
				// activity is still live.
				if (result && getActivity() != null && !getActivity().isFinishing()) {
					Constants.getDeviceInfo().deviceName = text;
					tvBoxName.setText(text);
				}
			}

			@Override
			public void onTaskFailed(String error, int statusCode) {
				// 局域网地址请求失败时改用默认地址重试
				if (!TextUtils.isEmpty(headerUrl)) {
					// The retry passes null, so it cannot retry again: one rename makes at most
					// two requests.
					updateBoxNameTask(text, null);
				}
			}

			@Override
			public void onTaskCancel() {

			}

			@Override
			public void onTaskLoadMoreComplete(Boolean result) {

			}

		});
		if (!TextUtils.isEmpty(headerUrl)) {
			task.url = headerUrl + "family/myMsg/updateBoxName";
			// The failure toast is suppressed for the device attempt because a fallback follows;
			// only the default-path attempt shows it.
			task.needFailedToast=false;
		}else{
			task.url = "family/myMsg/updateBoxName";
			task.needFailedToast=true;
		}
		task.needToast = true;
		task.start();
	}

	public class ChangeBrocatCastReceiver extends BroadcastReceiver {

	  @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored once the activity is gone or finishing.
			if (getActivity() == null || getActivity().isFinishing()) return;

			if (action.equals("com.calsavex.funmily.ACTION_ON_BOX_NAME_CHANGE")) {
				initValue();
			}
		}

    }
	@Override
	public void onDestroy() {
		if(localBroadcastManager!=null&&brocatCastReceiver!=null) {
			localBroadcastManager.unregisterReceiver(brocatCastReceiver);
		}
		super.onDestroy();
	}

}
