/*
 * Base search screen: it sets the shared search-result layout, finds the refresh list and the
 * search title view, and registers this activity as their click and search listener. Subclasses
 * must supply the list item click and search handlers from the two interfaces. hideIm and showIm
 * on the title view follow the screen's life: hide on pause and on finish, show only once the
 * opening animation has ended.
 */
package com.calsavex.funmily.activity;

import android.os.Bundle;
import android.widget.AdapterView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.view.SearchTitleView;
import com.obtazo.library.widget.ReFreshListView;

public abstract class AbsSearchActivity extends BaseActivity implements SearchTitleView.OnSearchListener,
		AdapterView.OnItemClickListener {

	public ReFreshListView lv_refresh;
	protected SearchTitleView searchTitleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result_layout);
		overridePendingTransition(R.anim.activity_show, R.anim.hold);
		// init must run before initListeners, because the listeners are attached to the views that
		// init looks up.
		init();
		initListeners();
	}

	private void init() {
		lv_refresh = (ReFreshListView) findViewById(R.id.lv_refresh);
		searchTitleView = (SearchTitleView) findViewById(R.id.titleLay);
	}

	private void initListeners() {
		findViewById(R.id.root).setOnClickListener(this);
		lv_refresh.setOnItemClickListener(this);
		searchTitleView.setOnSearchListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		searchTitleView.hideIm();
	}

	@Override
	public void onFinishAnimation(boolean isShowAnimation) {
		// Only the end of the show animation calls showIm; any other animation end does nothing.
		if (isShowAnimation) {
			searchTitleView.showIm();
		}

	}

	@Override
	public void onBackPressed() {
		// The caller always gets RESULT_OK on back, even when the user simply leaves without
		// searching.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	public void finish() {
		searchTitleView.hideIm();
		super.finish();
		// The exit transition is set after super.finish so it replaces the default closing
		// animation.
		overridePendingTransition(R.anim.activity_show, R.anim.activity_hide);
	}

}
