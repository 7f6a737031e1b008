/*
 * Shows singer categories in an expandable list. onCreate wires the adapter and starts
 * GetSingerCategoriesTask. The result is grouped by each entry's category string into sorted
 * groups, all of which are expanded. Tapping an entry opens SingerListActivity for that entry.
 */
package com.calsavex.funmily.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.adapter.SingerClassifyExpandableAdapter;
import com.calsavex.funmily.model.song.SingerCategoryEntity;
import com.calsavex.funmily.task.songHandler.GetSingerCategoriesTask;
import com.calsavex.funmily.view.LoadingAndEmptyView;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;
import java.util.Map.Entry;
import java.util.TreeMap;

public class SingerClassfiyActivity extends BaseActivity implements ExpandableListView.OnGroupClickListener,
		ExpandableListView.OnChildClickListener {

	private SingerClassifyExpandableAdapter adapter;
	private ExpandableListView list_expandable;
	private LoadingAndEmptyView loadingAndEmptyView;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_singer_classify_layout);

		loadingAndEmptyView = (LoadingAndEmptyView) findViewById(R.id.loading_and_empty);

		adapter = new SingerClassifyExpandableAdapter();
		list_expandable = (ExpandableListView) findViewById(R.id.list_expandable);
		list_expandable.setOnChildClickListener(this);
		list_expandable.setOnGroupClickListener(this);
		list_expandable.setAdapter(adapter);
		// The loading view doubles as the list's empty view, so it shows until the adapter has
		// groups.
		list_expandable.setEmptyView(loadingAndEmptyView);
		setRefreshView(list_expandable);

		String title = getIntent().getStringExtra("title");
		title = TextUtils.isEmpty(title) ? "歌星点歌" : title;
		setTitle(title);

		startTask();
	}

	private void startTask() {
		new GetSingerCategoriesTask(this, new GetSingerCategoriesTask.GetSingerTagRequest(), new OnTaskCompleteListener<ArrayList<SingerCategoryEntity>>() {

			@Override
			public void onTaskCancel() {
				
			}

			@Override
			public void onTaskComplete(ArrayList<SingerCategoryEntity> t) {
				// An empty result switches the loading view to state 2; a failed task leaves it as
				// it was.
				if(t.isEmpty()){
					loadingAndEmptyView.setVisibility(View.VISIBLE);
					loadingAndEmptyView.setCurrentState(2);
				}else{
					loadingAndEmptyView.setVisibility(View.GONE);
				}
				
				// 按分类分组
				TreeMap<String, ArrayList<SingerCategoryEntity>> category_treemap = new TreeMap<String, ArrayList<SingerCategoryEntity>>();
				for (SingerCategoryEntity categoryEntity : t) {
					if(category_treemap.containsKey(categoryEntity.category)){
						category_treemap.get(categoryEntity.category).add(categoryEntity);
					}else{
						ArrayList<SingerCategoryEntity> array_temp = new ArrayList<SingerCategoryEntity>();
						array_temp.add(categoryEntity);
						category_treemap.put(categoryEntity.category, array_temp);
					}
				}
				adapter.setList(new ArrayList<Entry<String,ArrayList<SingerCategoryEntity>>>(category_treemap.entrySet()));
				
				// Expands every group; onGroupClick consuming clicks keeps them open.
				int groupCount = adapter.getGroupCount();
				for (int i = 0; i < groupCount; i++) {  
					list_expandable.expandGroup(i);
				}  
				
			}

			@Override
			public void onTaskFailed(String error, int type) {
				
			}

			@Override
			public void onTaskLoadMoreComplete(ArrayList<SingerCategoryEntity> t) {
				
			}
		}).start();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		if (adapter != null) {
			SingerCategoryEntity chilSingerCategoryEntity = adapter.getChild(groupPosition, childPosition);
			if (chilSingerCategoryEntity != null) {
				// The entry's uid becomes the categoryId that SingerListActivity reads, and its
				// name becomes that screen's title.
				Intent intent = new Intent(SingerClassfiyActivity.this, SingerListActivity.class);
				intent.putExtra("title", chilSingerCategoryEntity.name);
				intent.putExtra("categoryId", chilSingerCategoryEntity.uid);
				startActivity(intent);
			}
		}
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
		// Consuming group clicks stops taps from collapsing groups.
		return true;
	}

}
