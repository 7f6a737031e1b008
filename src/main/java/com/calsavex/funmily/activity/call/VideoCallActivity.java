/*
 * Offers two ways into a video call: creating a new room or joining one by its number. Creating
 * asks the server for a room through ApplyMessageRoomTask using the logged-in user's uid, then
 * creates a channel of that id through AVChatManager, and only then opens MettingCallActivity with
 * isCreate true. Joining opens InputTextActivity for a numeric entry and, when it returns with the
 * matching request code, opens MettingCallActivity with the typed id and isCreate false.
 */
package com.calsavex.funmily.activity.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.InputTextActivity;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.call.ChatRoom;
import com.calsavex.funmily.task.mettingCall.ApplyMessageRoomTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.ToastUtil;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;

public class VideoCallActivity extends BaseActivity {

	private TextView txt_create_room, txt_search_room;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate, so the flag is already set while the base class's onCreate
		// runs.
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_call_layout);

		txt_create_room = (TextView) findViewById(R.id.txt_create_room);
		txt_search_room = (TextView) findViewById(R.id.txt_search_room);


		setTitle("视频通话");
		initListener();
	}

	private void initListener() {
		// The activity itself is the click listener; onClick tells the two views apart by id.
		txt_create_room.setOnClickListener(this);
		txt_search_room.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_create_room:
			createRoom();
			break;
		case R.id.txt_search_room:

			Intent intent = new Intent(this,InputTextActivity.class);
			intent.putExtra("title", "搜索房间");
			intent.putExtra("inputType", InputTextActivity.InputType.NUMBER);
			intent.putExtra("isSearchRoom", true);
			intent.putExtra("minLines", 1);
			intent.putExtra("maxLength", 10);

			// This request code must equal the one checked in onActivityResult, or the typed room
			// number is ignored.
			startActivityForResult(intent, 0x04c7);
			break;
		default:
			break;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK == resultCode && requestCode == 0x04c7) {
			// The default is true, so only an explicit false for isChange stops the join; a result
			// without that extra goes ahead.
			if(!data.getBooleanExtra("isChange", true)){
				return;
			}
			// The entered number is used directly as the room id, with no lookup beforehand.
			String roomId = data.getStringExtra("text");
			Intent roomIntent = new Intent(getActivity(),MettingCallActivity.class);

			roomIntent.putExtra("roomId", roomId);
			roomIntent.putExtra("isCreate", false);
			setHasFinishAnimation(true);
			startActivity(roomIntent);
		}
	}

	public void createRoom(){
		// Needs a logged-in user.
		ApplyMessageRoomTask.ApplyMessageRoomRequest request = new ApplyMessageRoomTask.ApplyMessageRoomRequest(Constants.getUser().uid);
		new ApplyMessageRoomTask(getActivity(), request,new  OnTaskCompleteListener<ChatRoom>() {

			@Override
			public void onTaskLoadMoreComplete(ChatRoom obj) {

			}

			@Override
			public void onTaskComplete(ChatRoom room) {
				// The room id returned by the server becomes the channel name, so the call screen
				// is opened only after both steps succeed.
				createChannel(room.roomid);
			}

			@Override
			public void onTaskFailed(String error_msg, int taskId) {

			}

			@Override
			public void onTaskCancel() {

			}
		}).start();
	}


	private void createChannel(final String roomId) {
		AVChatManager.getInstance().createRoom(roomId, null, new AVChatCallback<AVChatChannelInfo>() {
			@Override
			public void onSuccess(AVChatChannelInfo channelInfo) {
				// The callback arrives later, so the screen may already be closing; in that case
				// no call screen is started.
				if (!isFinishing()) {
					Intent intent = new Intent(VideoCallActivity.this,MettingCallActivity.class);
					intent.putExtra("roomId", roomId);
					intent.putExtra("isCreate", true);

					startActivity(intent);
				}
			}

			@Override
			public void onFailed(int code) {
				ToastUtil.showErrorToast("创建频道失败, code:" + code);
				// 408: log in to the meeting call service again
				if (code == 408) {
					MApplication.getInstance().mettingCallLogin();
				}
			}

			@Override
			public void onException(Throwable exception) {

			}
		});
	}
}
