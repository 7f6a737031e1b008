/*
 * Shows an album's photos one per page in a swipeable pager, with a "current/total" counter and a
 * title menu to set the shown photo as the album cover or delete it. The page index, photo list
 * and album come from the launching intent and are kept in fields that the menu, the task
 * callbacks and finish all read. Both actions run server tasks, and each updates local state only
 * when the task reports success and the activity is not finishing. On finish, any cover change or
 * deletion is returned to the caller as an OK result.
 */
package com.calsavex.funmily.activity.album;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.adapter.myAlbum.ViewPagerAdapter;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.my_album.AlbumModel;
import com.calsavex.funmily.model.my_album.PhotoModel;
import com.calsavex.funmily.task.my_album.DeleteUserAlbumPhotoTask;
import com.calsavex.funmily.task.my_album.EditUserAlbumCoverTask;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.ToastUtil;
import com.obtazo.library.widget.OverScrollViewPager;

import java.util.ArrayList;

public final class AlbumViewPagerActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener{
	private TextView tv_index;
	private OverScrollViewPager viewpager;
	private ViewPagerAdapter adapter;

	private AlbumModel albumModel;
	/**
	 * Position of the page on screen, kept in sync by onPageSelected; both menu actions act on it.
	 */
	private int index=0;
	private ArrayList<PhotoModel> list=new ArrayList<PhotoModel>();
	private boolean isChange;// 是否修改过相册的封面
	private boolean isDelete;
	/**
	 * Cover path last confirmed by the server, sent back in finish.
	 */
	private String cover;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_album_viewpager);
		init();
	}

	private void init() {
		index=getIntent().getIntExtra("index", 0);
		list=(ArrayList<PhotoModel>) getIntent().getSerializableExtra("data");
		albumModel=(AlbumModel) getIntent().getSerializableExtra("albumModel");
		viewpager = (OverScrollViewPager) findViewById(R.id.viewpager_scroller);
		viewpager.setAdapter(adapter = new ViewPagerAdapter());
		tv_index=(TextView) findViewById(R.id.tv_index);
		setTitle(albumModel.name);
		// The counter is 1-based: starting at position 2 of 5 shows "3/5".
		tv_index.setText(index+1+"/"+list.size());
		initListener();
	}

	private void initListener() {
		viewpager.setOnPageChangeListener(this);
		// The adapter gets its list before setCurrentItem so the requested page exists; false
		// jumps there without animating.
		adapter.setList(list);
		viewpager.setCurrentItem(index, false);
	}

	@Override
	public void onBtnTitleRightClick(View v) {
		showMenuDialog(v);
	}

	@Override
	public void onCreateMenuDialog(ContextMenuDialog dialog, View v) {
		if(v.getId() == R.id.btn_title_right){
			// "Set as cover" is offered only when the current photo is not already the cover;
			// "delete" is always offered.
			if (!list.get(index).photoPath.equals(albumModel.photoCover)) {
				dialog.add(0, 0, "设置为封面");
			}
			dialog.add(0, 1, "删除");
		}
	}

	@Override
	public void onMemuDialogItemSelected(View view, CharSequence title, int group, int id, int postion) {
		super.onMemuDialogItemSelected(view, title, group, id, postion);
		if(group==0){
			if(id==0){
				editCover(adapter.getItem(index), false);
			}else if(id==1){
				// The id is captured when the menu item is chosen, before the confirmation dialog
				// is shown.
				final ArrayList<String> ids=new ArrayList<String>();
				ids.add(adapter.get(index).photoId);

				// 删除照片
				final Dialog dialog = Util.createDialog2(this,
						"删除照片", "是否删除照片？删除后不可恢复", "确定", "取消", null);
				dialog.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						dialog.dismiss();
					}
				});

				// Only the left button deletes; the right button just closes the dialog.
				dialog.findViewById(R.id.btn_left)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						deletePhotos(ids);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}
	}


	private void deletePhotos(ArrayList<String> ids) {
		String userid=Constants.getUser().getUid();
		// Gson turns the ids into a JSON array string, e.g. ["p1"].
		String deletePhotoIds=new Gson().toJson(ids);
		DeleteUserAlbumPhotoTask.DeleteUserAlbumPhotoRequest request=new DeleteUserAlbumPhotoTask.DeleteUserAlbumPhotoRequest(albumModel.myalbumId,userid,deletePhotoIds);
		DeleteUserAlbumPhotoTask deleteUserAlbumPhotoTask=new DeleteUserAlbumPhotoTask(this,request, new OnTaskCompleteListener<Boolean>() {
			@Override
			public void onTaskLoadMoreComplete(Boolean result) {}

			@Override
			public void onTaskFailed(String msg, int failCode) {}

			@Override
			public void onTaskComplete(Boolean result) {
				if(!isFinishing() && result){
					adapter.remove(index);
					isDelete=true;
					ToastUtil.showOkToast("删除照片成功");
					// When the last photo is gone, the counter shows "0/0" and the cover is reset
					// to the user's head image with isDefaultCover true, so the activity closes
					// once that succeeds.
					if(list.size()>0){
						tv_index.setText(index+1+"/"+list.size());
					}else{
						tv_index.setText("0/0");
						editCover(Constants.getUser().headImgPath, true);
					}
				}
			}

			@Override
			public void onTaskCancel() {}
		});
		deleteUserAlbumPhotoTask.needToast=true;
		deleteUserAlbumPhotoTask.start();
	}


	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageSelected(int position) {
		// Tracks the shown page so the menu acts on the right photo.
		index=position;
		tv_index.setText(index+1+"/"+list.size());
	}

	@Override
	public void finish() {
		// With no change, no result is set and the caller gets the default.
		if (isChange || isDelete) {
			Intent intent = new Intent();
			// An empty cover is left out, so a reset from a null head image path sends no "cover"
			// extra.
			if (isChange && !TextUtils.isEmpty(cover)) {
				intent.putExtra("cover", cover);
			}
			if (isDelete) {
				intent.putExtra("list", list);
			}
			setResult(RESULT_OK, intent);
		}
		super.finish();
	}


	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only on the first page is the fling passed to the base class; elsewhere false is
		// returned.
		if(viewpager.getCurrentItem()==0){
			return super.onFling(e1, e2, velocityX, velocityY);
		}else{
			return false;
		}
	}

	private void editCover(String path, final boolean isDefaultCover) {
		// Null becomes an empty string so the request always carries a string path.
		if (path == null) {
			path = "";
		}
		// Final copy so the callback can store the same path that was sent.
		final String cover=path;
		String albumid = albumModel.myalbumId;
		String userid = Constants.getUser().getUid();
		long cretetime = albumModel.createTime;
		EditUserAlbumCoverTask.EditUserAlbumCoverRequest request = new EditUserAlbumCoverTask.EditUserAlbumCoverRequest(albumid, userid, path, cretetime);
		EditUserAlbumCoverTask task = new EditUserAlbumCoverTask(this,request, new OnTaskCompleteListener<Boolean>() {
			@Override
			public void onTaskLoadMoreComplete(Boolean result) {}

			@Override
			public void onTaskFailed(String msg, int failCode) {}

			@Override
			public void onTaskComplete(Boolean result) {
				if(!isFinishing() && result){
					isChange = true;
					albumModel.photoCover=cover;
					AlbumViewPagerActivity.this.cover=cover;
					// A default cover is set only after the last photo is deleted, so the activity
					// finishes and returns its result.
					if(isDefaultCover){
						finish();
					}else{
						ToastUtil.showOkToast("修改相册封面成功");
					}
				}
			}

			@Override
			public void onTaskCancel() {}
		});
		task.needToast=true;
		task.start();
	}

}
