/*
 * Shows the songs queued on the box for the current device and keeps that list fresh by polling. A
 * Timer started in onCreate fires every 15 seconds, hops to the UI thread and calls startTask.
 * startTask reads the device id from Constants, shows the empty state when there is none, and
 * otherwise passes the box request URL to getOrderedSong. getOrderedSong reuses one GetVodListTask
 * per device id and updates the count badge tv_num and the empty view when results arrive. The
 * adapter's delete callback also lowers the shared count in GetVodCountManager, and the timer is
 * cancelled in both finish and onDestroy.
 */
package com.calsavex.funmily.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.controller.BoxIpController;
import com.calsavex.funmily.adapter.OrderdSongAdapter;
import com.calsavex.funmily.application.ActivityMgr;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.manager.GetVodCountManager;
import com.calsavex.funmily.model.box.UdpReceiveModel;
import com.calsavex.funmily.model.box.VodList;
import com.calsavex.funmily.task.box.GetVodListTask;
import com.calsavex.funmily.view.LoadingAndEmptyView;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.widget.ReFreshListView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class OrderedSongActivity extends BaseActivity {

	private OrderdSongAdapter adapter;
	private View tv_finish_to_home;
	/**
	 * Polling timer; it is replaced each time startTimerTask runs and cancelled in finish and
	 * onDestroy.
	 */
	private Timer mTimer;
	
	private ReFreshListView refresh_listview;
	private String deviceId;
	private GetVodListTask task;
	/**
	 * Device id the current task was built for; getOrderedSong compares it to decide whether to
	 * rebuild the task.
	 */
	private String taskDeviceId;
	private LoadingAndEmptyView loadingAndEmptyView;
	private View layout_empty;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ordered_song_layout);
		loadingAndEmptyView = (LoadingAndEmptyView) findViewById(R.id.loading_and_empty);
		// The empty layout is inflated unattached and only becomes the list's empty view when a
		// load returns no songs.
		layout_empty = View.inflate(this, R.layout.include_order_song_empty, null);
		tv_finish_to_home = layout_empty.findViewById(R.id.tv_finish_to_home);
		setTitle("已点歌曲");

		refresh_listview = (ReFreshListView) findViewById(R.id.refresh_listview);
		setRefreshView(refresh_listview);
		UdpReceiveModel devices = Constants.getDeviceInfo();
		deviceId = (devices != null ? devices.deviceId : null);
		// Pins the count badge to the title's top-right corner; the -10 dip right margin makes it
		// hang past the title's right edge.
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) tv_num.getLayoutParams();
		param.addRule(RelativeLayout.ALIGN_RIGHT, R.id.txtTitle);
		param.addRule(RelativeLayout.ALIGN_TOP, R.id.txtTitle);
		param.rightMargin = DipUtil.getIntDip(-10);
		param.leftMargin = 0;
		tv_num.requestLayout();
		adapter = new OrderdSongAdapter(deviceId) {
			@Override
			public void delete(int position) {
				// Deleting the first row schedules a full reload after 3000 ms rather than
				// refreshing at once.
				if(position == 0){
					MainHandlerUtil.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            startTask();            
                        }
                    }, 3000);
				}
				// Example: with a stored count of 3 the badge shows 2 and the count becomes 2; at
				// 1 or below the badge is hidden and the stored count is left as is.
				if(GetVodCountManager.getVodCount() > 1){
                    tv_num.setVisibility(View.VISIBLE);
					GetVodCountManager.setVodCount(GetVodCountManager.getVodCount()-1);
					tv_num.setText(GetVodCountManager.getVodCount()+ "");
				}else{
				    tv_num.setVisibility(View.GONE);
				}
			}
		};
		refresh_listview.setAdapter(adapter);

		// The first run has a delay of 0, so the first load starts right after onCreate.
		startTimerTask();
		tv_finish_to_home.setOnClickListener(this);
	}

	private void startTimerTask() {
		// Cancelling any earlier timer keeps a second call from leaving two timers polling at
		// once.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The lock only guards posting the Runnable; startTask itself runs on the UI
				// thread because it touches views.
				synchronized (OrderedSongActivity.class) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startTask();
						}
					});
				}
			}
		}, 0, 15 * 1000);
	}

	private void startTask() {
		// A poll posted before the timer was cancelled can still arrive while finishing, so it is
		// dropped here.
		if(isFinishing()){
			return;
		}
		UdpReceiveModel devices = Constants.getDeviceInfo();
		deviceId = (devices != null ? devices.deviceId : null);
		// With no device id the loading view is set to state 2 and no request is made.
		if(TextUtils.isEmpty(deviceId)){
			loadingAndEmptyView.setCurrentState(2);
			return;
		}
		String head = BoxIpController.getBoxRequestUrl(deviceId);
		// An empty head URL makes no request and leaves the loading view unchanged.
		if(!TextUtils.isEmpty(head) ){
			getOrderedSong(deviceId, head);
		}
	}

	public void getOrderedSong(String deviceId, String head){
		// One task is built per device id and reused; later calls for the same device update only
		// its head URL, so the request keeps the user fields it was built with.
		if(task == null || !TextUtils.equals(taskDeviceId, deviceId)){
			taskDeviceId = deviceId;
			adapter.setDeviceId(deviceId);
			GetVodListTask.GetVodListRequest request = new GetVodListTask.GetVodListRequest(deviceId,
                    Constants.getUser().nickName,
                    Constants.getUser().headImgPath);
			task = new GetVodListTask(refresh_listview, request, new OnTaskCompleteListener<ArrayList<VodList>>() {
				
				@Override
				public void onTaskLoadMoreComplete(ArrayList<VodList> pResult) {

				}
				
				@Override
				public void onTaskFailed(String exception, int pCode) {

				}
				
				@Override
				public void onTaskComplete(ArrayList<VodList> pResult) {
					// State 4 is set on every completion, whether or not the list has entries.
					loadingAndEmptyView.setCurrentState(4);
					if(pResult != null && pResult.size() > 0){
					    tv_num.setVisibility(View.VISIBLE);
						// The badge shows the result size, e.g. 5 entries give "5".
						tv_num.setText(pResult.size() + "");
					}else{
					    tv_num.setVisibility(View.GONE);
						refresh_listview.setEmptyView(layout_empty);
					}
				}
				
				@Override
				public void onTaskCancel() {

				}
			});
		}
		// The head is reassigned on every call, so a changed box URL for the same device is used
		// by the reused task.
		task.head = head;
		task.start();
	}
	
	@Override
	public void finish() {
		super.finish();
		// The timer is cancelled here as well as in onDestroy, so polling stops as soon as
		// finishing begins.
		if(mTimer != null) {
			mTimer.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		if(mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}
	@Override
	public void onClick(View pV) {
		int vId = pV.getId();
		// Only the finish-to-home button is handled here; it closes activities back to the main
		// one through ActivityMgr.
		if(vId == R.id.tv_finish_to_home){
			ActivityMgr.getInstance().finishActivitiesToMain();
		}
	}
}
