/*
 * Turns a list of box status entries into flags for box online, live, camera, music playing and
 * original vocal, plus a volume. reloadStatusFromNet fetches the list with BoxStatusTask and
 * parses it before notifying the listener. Fields are never reset, so an entry that is absent or
 * has an unmatched value leaves the earlier result in place.
 */
package com.calsavex.funmily.activity.util;

import android.content.Context;
import android.text.TextUtils;

import com.calsavex.funmily.activity.controller.BoxConnecetedStateController;
import com.calsavex.funmily.model.box.BoxStatus;
import com.calsavex.funmily.task.box.BoxStatusTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;
import java.util.List;

public class BoxStatusParser {
	private List<BoxStatus> boxStatuses;
	private boolean isPlaying = false;
	private boolean isOriginal = false;
	private int volume = 0;
	private boolean isCameraOpen = false;
	private boolean isBoxOnline = false;
	private boolean isLiveOpen = false;

	public BoxStatusParser() {

	}

	public void setBoxStatuses(List<BoxStatus> boxStatuses) {
		this.boxStatuses = boxStatuses;
		parse();
	}

	/**
	 * Each entry is matched on type and, for music, on subType, with the value cast to int first.
	 * For example type 14 with value 1 sets online, value 2 clears it, and value 3 changes
	 * nothing. A null or empty list leaves every field as it was.
	 */
	private void parse() {
		if (boxStatuses != null && boxStatuses.size() > 0) {
			for (int i = 0; i < boxStatuses.size(); i++) {
				BoxStatus status = boxStatuses.get(i);
				switch (status.type) {
					/** 盒子是否在线 */
					case 14: {
						switch ((int) status.value) {
							case 1: {
								isBoxOnline = true;
								break;
							}
							case 2: {
								isBoxOnline = false;
								break;
							}
						}
						break;
					}
					/** AppServer是否在线 */
					case 16: {
						if (status.value == 0) {
							// Value 0 reports connection state 23 and value 1 reports 18 to the
							// shared controller; any other value reports nothing.
							BoxConnecetedStateController.getController().changeBoxConnectedState(23);
						} else if (status.value == 1) {
							BoxConnecetedStateController.getController().changeBoxConnectedState(18);
						}
						break;
					}
					/** 直播当前状态 */
					case 2: {
						switch ((int) status.value) {
							case -1: {
								isLiveOpen = false;
								break;
							}
							case 1: {
								isLiveOpen = true;
								break;
							}
						}
						break;
					}
					/** 摄像头是否打开 */
					case 13: {
						switch ((int) status.value) {
							case 0: {
								isCameraOpen = false;
								break;
							}
							case 1: {
								isCameraOpen = true;
								break;
							}
						}
						break;
					}
					/** 音量 */
					case 6: {
						// A value of -1 is ignored, so the last known volume is kept.
						if (status.value != -1) {
							volume = (int) status.value;
						}
						break;
					}
					/** 音乐状态 */
					case 9: {
						// Only subType 7 (playing) and 13 (original vocal) are read; other music
						// subtypes are skipped.
						switch (status.subType) {
							/** 播放状态 */
							case 7: {
								switch ((int) status.value) {
									case 0: {
										isPlaying = false;
										break;
									}
									case 1: {
										isPlaying = true;
										break;
									}
								}
								break;
							}
							/** 原唱开关 */
							case 13: {
								switch ((int) status.value) {
									case 0: {
										isOriginal = false;
										break;
									}
									case 1: {
										isOriginal = true;
										break;
									}
								}
								break;
							}
						}
						break;
					}
				}
			}
		}
	}

	public boolean isPlaying() {
		return isPlaying;
	}


	public boolean isOriginal() {
		return isOriginal;
	}

	public int getVolume() {
		return volume;
	}

	public boolean isCameraOpen() {
		return isCameraOpen;
	}

	public boolean isBoxOnline() {
		return isBoxOnline;
	}

	public boolean isLiveOpen() {
		return isLiveOpen;
	}

	public interface OnStatusParsedListener {
		public void onGetStatusFailed(String message, int statu);

		public void onParseFinished(BoxStatusParser parser);
	}

	/**
	 * Parsing runs only when the task returns a non-empty list, and only then is onParseFinished
	 * called. An empty or null result calls neither callback, while a failure is passed to
	 * onGetStatusFailed.
	 */
	public void reloadStatusFromNet(Context context, String boxId, String boxHost, final OnStatusParsedListener listener) {
		BoxStatusTask.BoxStatusRequest request = new BoxStatusTask.BoxStatusRequest(boxId);
		BoxStatusTask task = new BoxStatusTask(context, request, new OnTaskCompleteListener<ArrayList<BoxStatus>>() {

			@Override
			public void onTaskComplete(ArrayList<BoxStatus> data) {
				if (data != null && data.size() > 0) {
					setBoxStatuses(data);
					if (listener != null) {
						listener.onParseFinished(BoxStatusParser.this);
					}
				}
			}

			@Override
			public void onTaskLoadMoreComplete(ArrayList<BoxStatus> data) {

			}

			@Override
			public void onTaskFailed(String message, int statu) {
				if (listener != null) {
					listener.onGetStatusFailed(message, statu);
				}
			}

			@Override
			public void onTaskCancel() {

			}
		});
		// A non-empty boxHost is prefixed to the task's default url, which has to happen before
		// start().
		if (!TextUtils.isEmpty(boxHost)) {
			task.url = boxHost + task.url;
		}
		task.start();
	}
}
