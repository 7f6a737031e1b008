/*
 * Lists the singers of one category, grouped by first letter, with a letter index and a header of
 * recently opened singers. startTask fetches letters in three batches by reusing one request and
 * task. Each response is parsed into a letter-to-singers TreeMap and handed to onTaskComplete to
 * append groups; only after that does request.alphabet advance and the next batch start. Tapping a
 * singer stores it in SingerHistoryDbHelper and opens SongListActivity, and onResume rebuilds the
 * history header from that store.
 */
package com.calsavex.funmily.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.dbhelper.SingerHistoryDbHelper;
import com.calsavex.funmily.adapter.SingerExpandableListAdapter;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.model.song.SingerEntity;
import com.calsavex.funmily.task.songHandler.GetSingerByCategroyAndAlphabetTask;
import com.calsavex.funmily.view.FlowLayout;
import com.calsavex.funmily.view.LoadingAndEmptyView;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnRefreshListener;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.widget.FastScrollIndexView;
import com.obtazo.library.widget.ReFreshExpandableListView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingerListActivity extends BaseActivity implements ExpandableListView.OnGroupClickListener,
		ExpandableListView.OnChildClickListener, OnRefreshListener, FastScrollIndexView.OnIndexPressedListener, Comparator<String> {

	private LoadingAndEmptyView loadingAndEmptyView;
	private ReFreshExpandableListView listView;
	private SingerExpandableListAdapter adapter;
	private FastScrollIndexView indexView;
	/**
	 * Each string is one batch's alphabet parameter; request.alphabet is compared against these by
	 * value to tell which batch just finished.
	 */
	private String alphabet1 = "A,B,C,D,E,F,G";
	private String alphabet2 = "H,I,J,K,L,M,N";
	private String alphabet3 = "O,P,Q,R,S,T,U,V,W,X,Y,Z,#";
	/**
	 * Index letters in arrival order across all batches; cleared only when startTask begins a new
	 * load.
	 */
	private ArrayList<String> alphaText = new ArrayList<String>();

	private GetSingerByCategroyAndAlphabetTask.GetSingerByCategroyAndAlphabetRequest request;
	private GetSingerByCategroyAndAlphabetTask task;
	private String categoryId;

	private View mHeadView;
	private FlowLayout flow_layout;
	private SingerHistoryDbHelper dbHelper;

	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_singer_list_layout);

		// The category id keys both the singer request and the browsing history.
		categoryId = getIntent().getStringExtra("categoryId");
		if (TextUtils.isEmpty(categoryId)) {
			this.setHasFinishAnimation(true);
			finish();
		}

		if (Constants.getUser() != null) {
			User user = (User) Constants.getUser();
			dbHelper = new SingerHistoryDbHelper(user.uid);
		} else {
			dbHelper = new SingerHistoryDbHelper();
		}

		initView();
		initListener();

		// Pull-to-refresh stays off until the first batch completes or fails; both paths turn it
		// back on.
		listView.setRefreshable(false);
		startTask();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ArrayList<SingerEntity> singers = (ArrayList<SingerEntity>) dbHelper.querySingerByCategoryId(categoryId);
		if (singers != null && singers.size() > 0) {
			// Removing before adding keeps the header from being attached twice over repeated
			// onResume calls; with no history it is left off.
			listView.removeHeaderView(mHeadView);
			listView.addHeaderView(mHeadView);

			// Old tags are cleared so the header shows one tag per stored singer, in query order.
			flow_layout.removeAllViews();

			for (int i = 0; i < singers.size(); i++) {
				generateHistory(singers.get(i));
			}
		} else {
			listView.removeHeaderView(mHeadView);
		}
	}

	// 生成一条歌手浏览历史标签
	public void generateHistory(final SingerEntity singerEntity) {
		// Each tag gets a 10 dp margin on every side and 5 dp padding, and shows the name on one
		// line.
		ViewGroup.MarginLayoutParams mlp_layout_item = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mlp_layout_item.setMargins(DipUtil.getIntDip(10), DipUtil.getIntDip(10), DipUtil.getIntDip(10),
				DipUtil.getIntDip(10));

		TextView textView = new TextView(this);
		textView.setPadding(DipUtil.getIntDip(5), DipUtil.getIntDip(5), DipUtil.getIntDip(5), DipUtil.getIntDip(5));
		textView.setTextColor(Color.parseColor("#38b3d6"));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		textView.setGravity(Gravity.CENTER);
		textView.setLines(1);
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent song_next = new Intent(SingerListActivity.this, SongListActivity.class);
				// Reuses this activity's extras when present, so categoryId travels along, while
				// type, key and title are set for this singer.
				final Bundle bundle = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
				bundle.putSerializable("type", SongListActivity.songListTye.singer);
				bundle.putString("key", singerEntity.uid);
				bundle.putString("title", singerEntity.name);
				song_next.putExtras(bundle);
				SingerListActivity.this.startActivityForResult(song_next, 123);
			}

		});

		textView.setText(singerEntity.name);
		textView.setBackgroundResource(R.drawable.round_border_singer_history);
		flow_layout.addView(textView, mlp_layout_item);
	}

	private void startTask() {

		// A new request always starts at the first batch, which is how a header refresh reloads
		// everything.
		request = new GetSingerByCategroyAndAlphabetTask.GetSingerByCategroyAndAlphabetRequest();
		request.categoryId = categoryId;
		request.alphabet = alphabet1;

		alphaText.clear();

		task = new GetSingerByCategroyAndAlphabetTask(this, request, new OnTaskCompleteListener<String>() {

			@Override
			public void onTaskCancel() {

			}

			@Override
			public void onTaskComplete(String s) {
				try {

					JSONObject jsonObject = new JSONObject(s);
					// Expected shape: items.alphabet is a comma-separated letter list, and items
					// holds one array per letter; a letter without an array still gets an empty
					// group.
					JSONObject obj_2 = jsonObject.optJSONObject("items");

					String alphabetTemp = obj_2.optString("alphabet");
					String[] alphabets = alphabetTemp.split(",");

					// The activity itself is the comparator, so "#" sorts after every other
					// letter.
					TreeMap<String, ArrayList<SingerEntity>> tree = new TreeMap<String, ArrayList<SingerEntity>>(SingerListActivity.this);
					for (String alphabet : alphabets) {
						alphaText.add(alphabet);
						ArrayList<SingerEntity> array = new ArrayList<SingerEntity>();
						JSONArray jsonArray = obj_2.optJSONArray(alphabet);
						if (jsonArray != null && jsonArray.length() > 0) {
							int len = jsonArray.length();
							for (int i = 0; i < len; i++) {
								JSONObject obj = jsonArray.optJSONObject(i);
								array.add(new SingerEntity(obj));
							}
						}
						// A letter repeated within one response merges its singers into one group.
						if (tree.containsKey(alphabet)) {
							tree.get(alphabet).addAll(array);
						} else {
							tree.put(alphabet, array);
						}
					}

					indexView.setCurrentTexts(alphaText.toArray(new String[alphaText.size()]));
					indexView.setVisibility(View.VISIBLE);
					// Called before the batch advances, so onTaskComplete still sees the finished
					// batch's alphabet and clears the adapter only for the first batch.
					SingerListActivity.this.onTaskComplete(tree);

					// 分三段依次加载字母分组
					if (request.alphabet.equals(alphabet1)) {
						// Batch one leads to batch two, and batch two to batch three; after batch
						// three neither branch matches and loading stops.
						request.alphabet = alphabet2;
						task.start();
						return;
					} else if (request.alphabet.equals(alphabet2)) {
						request.alphabet = alphabet3;
						task.start();
						return;
					}

				} catch (JSONException e) {
					// A parse error ends the chain: later batches are not requested.
					e.printStackTrace();
				}

			}

			@Override
			public void onTaskFailed(String error, int type) {
				SingerListActivity.this.onTaskFailed(error, type);

			}

			@Override
			public void onTaskLoadMoreComplete(String t) {

			}
		});
		task.start();
	}

	@Override
	public int compare(String o1, String o2) {
		// "#" compares greater than anything else, otherwise natural String order: compare("#",
		// "A") is 1 and compare("B", "A") is positive.
		if ("#".equals(o1))
			return 1;
		if ("#".equals(o2))
			return -1;
		return o1.compareTo(o2);
	}

	public void onTaskComplete(TreeMap<String, ArrayList<SingerEntity>> tree) {

		if (adapter == null) {
			return;
		}

		// Only the first batch empties the list; later batches append to it.
		if (request != null && request.alphabet.equals(alphabet1)) {
			if (adapter.getList() != null) {
				adapter.getList().clear();
			}
		}
		adapter.addAll(new ArrayList<Entry<String, ArrayList<SingerEntity>>>(tree.entrySet()));

		indexView.setIndexes(alphaText);
		listView.refreshComplete();
		listView.setRefreshable(true);

		int groupCount = adapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			listView.expandGroup(i);
		}
		listView.refreshComplete();

		if (adapter.getList() != null && adapter.getList().size() == 0) {
			loadingAndEmptyView.setCurrentState(2);
		} else {
			loadingAndEmptyView.setCurrentState(4);
		}
	}

	/**
	 * A failure only ends the refresh; groups already loaded stay.
	 */
	public void onTaskFailed(String error, int type) {
		listView.refreshComplete();
		listView.setRefreshable(true);
	}

	private void initView() {
		loadingAndEmptyView = (LoadingAndEmptyView) findViewById(R.id.loading_and_empty);
		listView = (ReFreshExpandableListView) findViewById(android.R.id.list);
		indexView = (FastScrollIndexView) findViewById(R.id.indexView);

		String title = getIntent().getStringExtra("title");
		title = TextUtils.isEmpty(title) ? "歌星列表" : title;
		setTitle(title);

		mHeadView = View.inflate(this, R.layout.list_head_singer_history, null);
		flow_layout = (FlowLayout) mHeadView.findViewById(R.id.flow_layout);

		adapter = new SingerExpandableListAdapter();
		listView.setAdapter(adapter);
		// Added before any history is known; the first onResume removes it again if there is none.
		listView.addHeaderView(mHeadView);
		setRefreshView(listView);
	}

	private void initListener() {

		listView.setOnGroupClickListener(this);
		listView.setOnChildClickListener(this);
		listView.setOnRefreshListener(this);
		indexView.setOnIndexPressedListener(this);

	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		if (adapter != null) {
			SingerEntity childSingerCategoryEntity = adapter.getChild(groupPosition, childPosition);
			// Tags the singer with this category before saving, so it shows in this category's
			// history header on the next onResume.
			childSingerCategoryEntity.categoryId = categoryId;
			dbHelper.saveOrUpdateSinger(childSingerCategoryEntity, true); // 本地存储

			Intent song_next = new Intent(SingerListActivity.this, SongListActivity.class);
			final Bundle bundle = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
			bundle.putSerializable("type", SongListActivity.songListTye.singer);
			bundle.putString("key", childSingerCategoryEntity.uid);
			bundle.putString("title", childSingerCategoryEntity.name);
			song_next.putExtras(bundle);
			SingerListActivity.this.startActivityForResult(song_next, 123);
		}
		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
		return true;
	}

	@Override
	public void onHeaderRefresh(Refreshable view) {
		startTask();
	}

	@Override
	public void onIndexPressedStart() {

	}

	@Override
	public void onIndexPressed(String indexString, int index) {
		// The pressed position is used directly as the group position, so index entries and groups
		// must stay in the same order and count.
		listView.setSelectedGroup(index);
	}

	@Override
	public void onIndexPressedEnd() {

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The history helper is closed only on back press, after the base class handles it.
		if (dbHelper != null)
			dbHelper.close();
	}

}
