/*
 * Shows a refreshable list of song categories and opens a song list for the tapped category. The
 * launching intent's "type" extra picks the kind of category and the default title, and a "title"
 * extra can override that title. onCreate wires the views and adapter, then startTask turns the
 * enum into a numeric request parameter for GetSongCategoriesTask, which is handed the list view.
 * On completion the activity only toggles the loading/empty overlay. A tap forwards the category's
 * uid and name to SongListActivity as a tag request.
 */
package com.calsavex.funmily.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.adapter.SongClassifyAdapter;
import com.calsavex.funmily.model.song.SongCategoryEntity;
import com.calsavex.funmily.task.songHandler.GetSongCategoriesTask;
import com.calsavex.funmily.view.LoadingAndEmptyView;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.widget.ReFreshListView;

import java.util.ArrayList;

public class SongClassifyListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_song_classify_layout);
		loading_and_empty = (LoadingAndEmptyView) findViewById(R.id.loading_and_empty);
		list_view = (ReFreshListView) findViewById(R.id.list_view);
		setBtnTitleRightImage(R.drawable.nav_playlist);

		type = (SongClassType) getIntent().getSerializableExtra("type");
		adapter = new SongClassifyAdapter();
		list_view.setAdapter(adapter);
		list_view.setOnItemClickListener(this);
		setRefreshView(list_view);
		String title = getIntent().getStringExtra("title");
		// The fallback title is used only when the "title" extra is null or empty. Any type other
		// than classtype gets the special-session default.
		if (type == SongClassType.classtype) {
			title = TextUtils.isEmpty(title) ? "分类点歌" : title;

		} else {
			title = TextUtils.isEmpty(title) ? "专场点歌" : title;

		}
		setTitle(title);
		startTask();
	}

	private void startTask() {
		// Maps the enum to the request parameter: classtype sends 0 and specail sends 1.
		switch (type) {
		case classtype:
			startTask(0);
			break;
		case specail:
			startTask(1);
			break;
		default:
			break;
		}
	}

	public enum SongClassType {
		classtype, specail

	}

	private SongClassType type;

	private SongClassifyAdapter adapter;
	private ReFreshListView list_view;

	private LoadingAndEmptyView loading_and_empty;

	public void startTask(int type) {
		GetSongCategoriesTask.GetSongCategoriesRequest param = new GetSongCategoriesTask.GetSongCategoriesRequest(type);
		// Only the completion callback does anything. On failure, cancel or load-more, the overlay
		// keeps whatever state it already had.
		new GetSongCategoriesTask(list_view, param, new OnTaskCompleteListener<ArrayList<SongCategoryEntity>>() {

			@Override
			public void onTaskLoadMoreComplete(ArrayList<SongCategoryEntity> result) {
			}

			@Override
			public void onTaskFailed(String errorInfo, int resultCode) {
			}

			@Override
			public void onTaskComplete(ArrayList<SongCategoryEntity> result) {
				// A null or non-empty result hides the overlay. Only an empty list shows it,
				// switched to state 2.
				if (result == null || !result.isEmpty()) {
					loading_and_empty.setVisibility(View.GONE);
				} else {
					loading_and_empty.setVisibility(View.VISIBLE);
					loading_and_empty.setCurrentState(2);
				}
			}

			@Override
			public void onTaskCancel() {
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SongCategoryEntity entity = adapter.getItem(position);
		Bundle bundle = new Bundle();
		// SongListActivity routes the tag type to its by-category request, with this uid as "key"
		// and the category name as the screen title.
		bundle.putSerializable("type", SongListActivity.songListTye.tag);
		bundle.putString("key", entity.uid);
		bundle.putString("title", entity.name);
		Intent intent = new Intent(this, SongListActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

}
