/*
 * Lists either the songs cached on the connected box or the songs already sung on it. The optional
 * "type" extra chooses which list, and cached is the default. init binds the list and adapter,
 * sets the title and starts the matching task using the device id from Constants.getDeviceInfo().
 * Without a device id no request is sent and the overlay goes to state 2. The activity listens to
 * both tasks. Completion toggles the overlay between state 2 for an empty list and state 4
 * otherwise. A failure with result code 701 opens a dialog offering to start the program on the
 * box.
 */
package com.calsavex.funmily.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.controller.BoxConnecetedStateController;
import com.calsavex.funmily.activity.controller.BoxIpController;
import com.calsavex.funmily.adapter.MainListOrderSongAdaper;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.model.song.SongsEntity;
import com.calsavex.funmily.task.box.GetSingingListTask;
import com.calsavex.funmily.task.box.OpenBoxProgramTask;
import com.calsavex.funmily.task.songHandler.GetCachedVodListTask;
import com.calsavex.funmily.view.LoadingAndEmptyView;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.ToastUtil;
import com.obtazo.library.widget.ReFreshListView;

import java.util.ArrayList;

/**
 * 歌曲列表
 * 
 */
public final class SongHistoryListActivity extends BaseActivity implements OnTaskCompleteListener<ArrayList<SongsEntity>> {

	public enum SongListType {
		cached, hasSung;
	}

	private ReFreshListView listView;
	/**
	 * Created with the activity instance, so it already exists when init attaches it to the list.
	 */
	private final MainListOrderSongAdaper adapter = new MainListOrderSongAdaper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_song_list_layout);
		setBtnTitleRightImage(R.drawable.nav_playlist);
		init();
		initListeners();
	}

	private LoadingAndEmptyView loading_and_empty;

	private void init() {
		listView = (ReFreshListView) this.findViewById(R.id.list);
		loading_and_empty = (LoadingAndEmptyView) this.findViewById(R.id.loading_and_empty);
		listView.setAdapter(adapter);
		adapter.setTarget(findViewById(R.id.btn_title_right));
		setRefreshView(listView);
		
		// Without the extra, songListType keeps its field default of cached.
		if(getIntent().hasExtra("type")){
			songListType = (SongListType) getIntent().getSerializableExtra("type");
		}
		setBtnTitleRightImage(R.drawable.nav_playlist);
		
		switch (songListType) {
		case cached:
			this.setTitle("离线点歌");
			startCachedSongTask();
			break;

		case hasSung:
			this.setTitle("已唱歌曲");
			startHasSungSongTask();
			break;
		}
	}

	private void startCachedSongTask() {
		UdpReceiveModel deviceInfo = Constants.getDeviceInfo();
		// Stored in the field because onTaskFailed reads it later to build the open-program
		// request.
		deviceId = (deviceInfo == null?null:deviceInfo.deviceId);
		// TextUtils.isEmpty covers both missing device info and an empty id. In that case no task
		// starts.
		if (!TextUtils.isEmpty(deviceId)) {
			GetCachedVodListTask.GetCachedVodListRequest param = new GetCachedVodListTask.GetCachedVodListRequest(deviceId);
			new GetCachedVodListTask(listView, param, this).start();
		}else{
			loading_and_empty.setCurrentState(2);
		}
	}

	/**
	 * Same device-id check as the cached path, but requests the singing list.
	 */
	private void startHasSungSongTask() {
		UdpReceiveModel deviceInfo = Constants.getDeviceInfo();
		deviceId = (deviceInfo == null?null:deviceInfo.deviceId);
		if (!TextUtils.isEmpty(deviceId)) {
			GetSingingListTask.GetSingingListRequest param = new GetSingingListTask.GetSingingListRequest(deviceId);
			new GetSingingListTask(listView, param, this).start();
		}else{
			loading_and_empty.setCurrentState(2);
		}
	}

	private SongListType songListType = SongListType.cached;
	@Override
	public void onTaskLoadMoreComplete(ArrayList<SongsEntity> result) {
	}

	@Override
	public void onTaskFailed(String errorInfo, int resultCode) {
		// Passes the deviceId field that was set when the failing task was started.
		hanleFailed(deviceId, resultCode);
	}

	private void hanleFailed(final String deviceId, int resultCode) {
		// Only result code 701 gets a response. Any other failure leaves the screen unchanged.
		if (resultCode == 701) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("提示");
			builder.setMessage("检测到盒子端演唱汇k歌未开启，是否开启？");
			builder.setPositiveButton("开启", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The deviceId parameter is final so that this click listener can capture it.
					OpenBoxProgramTask.OpenBoxProgramRequest param = new OpenBoxProgramTask.OpenBoxProgramRequest(deviceId);
					OpenBoxProgramTask task = new OpenBoxProgramTask(getActivity(), param, new OnTaskCompleteListener<Boolean>() {

						@Override
						public void onTaskLoadMoreComplete(Boolean result) {
						}

						@Override
						public void onTaskFailed(String errorInfo, int resultCode) {
						}

						@Override
						public void onTaskComplete(Boolean result) {
							ToastUtil.showOkToast("已开启应用");
							// On success the shared connection-state controller is given state 18.
							BoxConnecetedStateController.getController().changeBoxConnectedState(18);
						}

						@Override
						public void onTaskCancel() {
						}
					});
					// When a box URL is known for this device, it is prefixed to the task's url.
					// Otherwise the task's url is left as it is.
					String url = BoxIpController.getBoxRequestUrl(deviceId);
					if (!TextUtils.isEmpty(url)) {
						task.url = url + task.url;
					}
					task.start();
				}
			});
			// A null listener means Cancel only dismisses the dialog.
			builder.setNegativeButton("取消", null);
			builder.show();
		}
	}

	private void initListeners() {
	}

	@Override
	public void onTaskComplete(ArrayList<SongsEntity> result) {
		// State 2 is set for an empty list and state 4 for any other result.
		if (result.isEmpty()) {
			loading_and_empty.setCurrentState(2);
		} else {
			loading_and_empty.setCurrentState(4);
		}
	}

	private String deviceId;

	@Override
	public void onTaskCancel() {
	}

}
