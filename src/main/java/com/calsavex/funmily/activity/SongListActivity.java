/*
 * Shows the songs of one category or one singer, chosen by the "type" extra, with the "title"
 * extra as the heading. onCreate sets up the list, adapter and overlay, then startTask sends a
 * by-singer or by-category request. That request carries the "key" extra and the fixed values 0
 * and 50, with the activity as listener. Only completion is handled, switching the overlay to
 * state 2 for an empty list and state 4 otherwise.
 */
package com.calsavex.funmily.activity;

import android.os.Bundle;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.adapter.MainListOrderSongAdaper;
import com.calsavex.funmily.model.song.SongsEntity;
import com.calsavex.funmily.task.songHandler.GetSongsByCategoryTask;
import com.calsavex.funmily.task.songHandler.GetSongsBySingerTask;
import com.calsavex.funmily.view.LoadingAndEmptyView;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.widget.ReFreshListView;

import java.util.ArrayList;

/**
 * 歌曲列表
 * 
 */
public class SongListActivity extends BaseActivity implements OnTaskCompleteListener<ArrayList<SongsEntity>> {
	/**
	 * SongClassifyListActivity launches this screen with tag, passing a category uid as "key".
	 */
	public enum songListTye {
		tag, singer

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_song_list_layout);
		loadingAndEmptyView = (LoadingAndEmptyView) findViewById(R.id.loading_and_empty);
		listView = (ReFreshListView) findViewById(R.id.list);
		setBtnTitleRightImage(R.drawable.nav_playlist);
		adaper = new MainListOrderSongAdaper();
		adaper.setTarget(findViewById(R.id.btn_title_right));
		listView.setAdapter(adaper);
		setRefreshView(listView);
		Bundle bundle = getIntent().getExtras();
		type = (songListTye) getIntent().getSerializableExtra("type");
		key = getIntent().getStringExtra("key");
		// Falls back to the default heading when the extras hold no title. The type and key are
		// read straight from the intent instead of from this bundle.
		setTitle(bundle.getString("title", "歌曲列表"));
		startTask();
	}

	private String key;
	private MainListOrderSongAdaper adaper;

	@Override
	public void onTaskLoadMoreComplete(ArrayList<SongsEntity> result) {
	}

	@Override
	public void onTaskFailed(String errorInfo, int resultCode) {
	}

	private ReFreshListView listView;
	private LoadingAndEmptyView loadingAndEmptyView;
	private songListTye type;

	@Override
	public void onTaskComplete(ArrayList<SongsEntity> result) {
		if (result.isEmpty()) {
			loadingAndEmptyView.setCurrentState(2);
		} else {
			loadingAndEmptyView.setCurrentState(4);
		}
	}

	private void startTask() {
		// singer sends the key to GetSongsBySingerTask, and tag sends it to
		// GetSongsByCategoryTask.
		switch (type) {
		case singer:
			// Both requests receive the same key together with the constants 0 and 50.
			GetSongsBySingerTask.GetSongsBySingerRequest param = new GetSongsBySingerTask.GetSongsBySingerRequest(key, 0, 50);
			new GetSongsBySingerTask(listView, param, this).start();
			break;
		case tag:
			GetSongsByCategoryTask.GetSongsByCategoryRequest param1 = new GetSongsByCategoryTask.GetSongsByCategoryRequest(key, 0, 50);
			new GetSongsByCategoryTask(listView, param1, this).start();
			break;

		default:
			break;
		}
	}


	@Override
	public void onTaskCancel() {
	}
}
