/*
 * Lets the user pick one photo from an album as that album's cover. onCreate reads the album from
 * the "model" intent extra and closes at once when it is missing. Otherwise it puts a
 * PhotosAdapter into selection and edit-cover mode and starts GetUserAlbumTask with the list view.
 * The right title button sends the selected photo's path to EditUserAlbumCoverTask. A true result
 * hands the path back to the caller under "cover" with RESULT_OK.
 */
package com.calsavex.funmily.activity.album;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.adapter.myAlbum.PhotosAdapter;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.my_album.AlbumModel;
import com.calsavex.funmily.model.my_album.PhotoModel;
import com.calsavex.funmily.task.my_album.EditUserAlbumCoverTask;
import com.calsavex.funmily.task.my_album.GetUserAlbumTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.ToastUtil;
import com.obtazo.library.widget.ReFreshListView;

import java.util.ArrayList;

public class PhotosForSelectedActivity extends BaseActivity {

	private ReFreshListView listView;
	private PhotosAdapter adapter;
	private AlbumModel albumModel;
	private GetUserAlbumTask.GetUserAlbumRequest request;
	private GetUserAlbumTask task;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photos_for_selected);
		
		// A null album means there is nothing to edit, so the screen closes before init, which
		// reads albumModel.
		albumModel = (AlbumModel)getIntent().getSerializableExtra("model");
		if(albumModel == null){
			setHasFinishAnimation(true);
			finish();
			return;
		}
		
		init();
		// Runs after init so listView is already bound when it is handed to the task.
		getListTask(albumModel.myalbumId, Constants.getUser().getUid());
	}
	
	private void init(){
		setTitle("修改封面");
		setBtnTitleRightText("完成");
		
		listView = (ReFreshListView) findViewById(R.id.listView);
		adapter = new PhotosAdapter(albumModel, this);
		adapter.setType(true);
		adapter.setTypeIsEditCover(true);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onBtnTitleRightClick(View view) {
		
		// selected stays null until the adapter holds a chosen photo; without one no request is
		// sent.
		if(adapter.selected == null){
			ToastUtil.showErrorToast("请选择一张照片");
			return;
		}
		
		editCover(albumModel.myalbumId, Constants.getUser().getUid(), adapter.selected.photoPath, albumModel.createTime);
	}
	
	private void getListTask(String myalbumId, String userId) {
		// The request and task are built once and reused, while needToast and start run on every
		// call.
		if (request == null || task == null) {
			request = new GetUserAlbumTask.GetUserAlbumRequest(myalbumId, userId);
			task = new GetUserAlbumTask(listView, request, new OnTaskCompleteListener<ArrayList<PhotoModel>>() {
				
				@Override
				public void onTaskFailed(String errMsg, int taskCode) {
				}
				
				@Override
				public void onTaskComplete(ArrayList<PhotoModel> result) {
					if(!isFinishing()){
					}
				}

				@Override
				public void onTaskLoadMoreComplete(ArrayList<PhotoModel> result) {
				}
				
				@Override
				public void onTaskCancel() {
				}
			});
		}
		task.needToast = true;
		task.start();
	}
	
	/**
	 * coverPath is final so the completion callback can return it in the result intent.
	 */
	private void editCover(String userAlbumId, String userId, final String coverPath, final long createTime){
		EditUserAlbumCoverTask.EditUserAlbumCoverRequest request = new EditUserAlbumCoverTask.EditUserAlbumCoverRequest(userAlbumId, userId, coverPath, createTime);
		EditUserAlbumCoverTask task = new EditUserAlbumCoverTask(this, request, new OnTaskCompleteListener<Boolean>() {
			
			@Override
			public void onTaskLoadMoreComplete(Boolean result) {
			}
			
			@Override
			public void onTaskFailed(String errMsg, int taskCode) {
			}
			
			@Override
			public void onTaskComplete(Boolean result) {
				// Only a true result on a live activity reports success, returns the new cover
				// path, and closes the screen; a false result leaves the user on the page to try
				// again.
				if(!isFinishing() && result){
					ToastUtil.showOkToast("修改相册封面成功");
					
					Intent intent = new Intent();
					intent.putExtra("cover", coverPath);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
			
			@Override
			public void onTaskCancel() {
			}
		});
		task.needToast = true;
		task.start();
	}
}
