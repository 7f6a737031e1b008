/*
 * Runs a keyword song search through GetSongsByKeywordTask and lists the results in the refresh
 * list from AbsSearchActivity. onSearch rejects keywords that contain emoji, hides the input
 * method, and either shows a no-network panel or restarts the search from offset 0. Two panels,
 * one for empty results and one for no network, sit above the list footer and are sized to fill
 * the list after its first layout. The no-network panel's buttons open Wi-Fi settings or resubmit
 * the search.
 */
package com.calsavex.funmily.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.adapter.MainListOrderSongAdaper;
import com.calsavex.funmily.model.song.SongsEntity;
import com.calsavex.funmily.task.songHandler.GetSongsByKeywordTask;
import com.calsavex.funmily.util.Util;
import com.calsavex.funmily.util.WifiUtil;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.HttpManger;
import com.obtazo.library.util.ToastUtil;

import java.util.ArrayList;

/**
 * 相关歌曲
 * 通过服务器获取
 */
public class SearchSongActivity extends AbsSearchActivity {

	private MainListOrderSongAdaper adaper;
	private View noNetworkView;
	private View emptyView;
	private TextView tvCheckNetwork;
	private TextView tvReload;
	private GetSongsByKeywordTask getSongsByKeywordTask;
	private GetSongsByKeywordTask.GetSongsByKeywordRequest request;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		setListener();
		searchTitleView.setHint("搜索歌名、歌星");
	}

	private void init(){

		adaper = new MainListOrderSongAdaper();
		lv_refresh.setAdapter(adaper);

		// The empty-result panel sits above the footer and stays hidden until a search returns
		// nothing.
		emptyView = View.inflate(this, R.layout.search_empty_layout, null);
		lv_refresh.addViewAboveFooter(emptyView);
		emptyView.setVisibility(View.GONE);

		setRefreshView(lv_refresh);

		noNetworkView = View.inflate(this, R.layout.search_no_network_layout, null);
		lv_refresh.addViewAboveFooter(noNetworkView);
		noNetworkView.setVisibility(View.GONE);

		tvCheckNetwork = (TextView)noNetworkView.findViewById(R.id.tv_check_network);
		tvReload = (TextView)noNetworkView.findViewById(R.id.tv_reload);
		// The listener removes itself on the first layout, then gives both panels the list's width
		// and height so each fills the visible list.
		lv_refresh.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				lv_refresh.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(lv_refresh.getWidth(),lv_refresh.getHeight());
				emptyView.setLayoutParams(params);
				noNetworkView.setLayoutParams(params);

			}
		});
	}

	private void setListener(){
		tvCheckNetwork.setOnClickListener(this);
		tvReload.setOnClickListener(this);
	}

	@Override
	public void onClick(View pV) {
		// The base class handles its own clicks first.
		super.onClick(pV);
		int vId = pV.getId();
		// Check network opens Wi-Fi settings; Reload resubmits the search title view to run the
		// search again.
		if(vId == R.id.tv_check_network){
			//设置网络
			WifiUtil.toWifiSetting(this);
		}else if(vId == R.id.tv_reload){
			//重新加载
			searchTitleView.submit();
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onSearch(String pKeyword) {
		if(Util.containsEmoji(pKeyword)){
			ToastUtil.showErrorToast("关键字不合法,请重新输入");
			return;
		}
		searchTitleView.hideIm();
		// When offline, the empty panel is hidden, the no-network panel is shown and the list is
		// cleared with setList(null).
		if(!HttpManger.isNetworkAvailable()){
			emptyView.setVisibility(View.GONE);
			noNetworkView.setVisibility(View.VISIBLE);
			adaper.setList(null);
		}else{
			noNetworkView.setVisibility(View.GONE);
			startTask(pKeyword);
		}
	}

	private void startTask( String pKeyword) {
		// The task and its request are built once; later searches reuse them and change only start
		// and keyword.
		if(getSongsByKeywordTask == null ){
			request = new GetSongsByKeywordTask.GetSongsByKeywordRequest();

			getSongsByKeywordTask = new GetSongsByKeywordTask(lv_refresh, request, new OnTaskCompleteListener<ArrayList<SongsEntity>>() {

				@Override
				public void onTaskLoadMoreComplete(
						ArrayList<SongsEntity> pResult) {

				}

				@Override
				public void onTaskFailed(String exception, int pCode) {

				}

				@Override
				public void onTaskComplete(ArrayList<SongsEntity> pResult) {
					// Zero results show the empty panel; any result hides both panels.
					if(pResult.size() == 0){
						emptyView.setVisibility(View.VISIBLE);
						noNetworkView.setVisibility(View.GONE);
					}else{
						emptyView.setVisibility(View.GONE);
						noNetworkView.setVisibility(View.GONE);

					}

				}
				@Override
				public void onTaskCancel() {

				}
			});
		}
		// Start is reset to 0 so each new keyword begins from the first page.
		request.start = 0;
		request.keyword = pKeyword;
		getSongsByKeywordTask.start();

	}

	@Override
	public void onSearchCancel() {
		// Cancelling the search leaves the activity through back.
		onBackPressed();
	}
}
