/*
 * Shows two views in turn: a list of picture folders and a grid of one folder's pictures, switched
 * by showFolders and showPictures, with back going from the grid to the list. picked holds the
 * chosen paths across folders and sets each Picture's isSelected when a folder opens, so the marks
 * last while moving between folders. Folders are scanned on a background thread and shown when
 * ready, and until then the list is empty. Only the done button writes picked back to
 * Constants.list_pics, so leaving with back keeps the old picks.
 */
package com.calsavex.funmily.activity.photoalbum.choosepictures;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.photoalbum.ShowActivity;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks pictures on the phone, folder by folder. The picks go to Constants.list_pics; for an
 * album ("myAlbum") or a change ("isModify") the caller gets RESULT_OK with "hasChange", otherwise
 * the animated album is made from them (ShowActivity).
 * Extras: clearData (start from no picks), maxCount (most picks, 25 by default).
 */
public class ImgFileListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ListView folderList;
	private GridView pictureGrid;
	/**
	 * Replaced whole, on the main thread, when the scan finishes.
	 */
	private List<FileTraversal> folders = new ArrayList<FileTraversal>();
	/**
	 * Paths in the order they were picked; it starts as a copy of Constants.list_pics, so earlier
	 * picks count toward maxCount.
	 */
	private final ArrayList<String> picked = new ArrayList<String>();
	/**
	 * The folder shown in the grid, or null while the folder list is up; back and taps both check
	 * it.
	 */
	private FileTraversal folder;
	private int maxCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setshowFloatWindow(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_img_file_list);
		if (getIntent().getBooleanExtra("clearData", false)) {
			Constants.list_pics.clear();
		}
		picked.addAll(Constants.list_pics);
		maxCount = getIntent().getIntExtra("maxCount", 25);
		folderList = (ListView) findViewById(R.id.list_folder);
		pictureGrid = (GridView) findViewById(R.id.grid_picture);
		folderList.setOnItemClickListener(this);
		pictureGrid.setOnItemClickListener(this);
		// Shows the empty folder list at once, so the screen is not blank during the scan.
		showFolders();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<FileTraversal> list = Util.LocalImgFileList();
				// The folders and views are changed only on the main thread, so the scan result is
				// handed over here.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						folders = list;
						showFolders();
					}
				});
			}
		}).start();
	}

	private void showFolders() {
		folder = null;
		setTitle("选择相册");
		updateDone();
		List<String> names = new ArrayList<String>();
		for (FileTraversal f : folders) {
			// A folder holding 12 pictures shows its name followed by (12).
			names.add(f.filename + " (" + f.filecontent.size() + ")");
		}
		folderList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		folderList.setVisibility(View.VISIBLE);
		pictureGrid.setVisibility(View.GONE);
	}

	private void showPictures(FileTraversal f) {
		folder = f;
		setTitle(f.filename);
		for (Picture p : f.filecontent) {
			// picked decides the marks; they are set again on every visit, since the same Picture
			// objects may have been marked before. contains compares the paths with equals.
			p.isSelected = picked.contains(p.picPath);
		}
		pictureGrid.setAdapter(new PictureAdapter());
		folderList.setVisibility(View.GONE);
		pictureGrid.setVisibility(View.VISIBLE);
	}

	private void updateDone() {
		setBtnTitleRightText("完成(" + picked.size() + ")");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == folderList) {
			showPictures(folders.get(position));
			return;
		}
		// The grid can only be tapped while a folder is open, so folder is set here.
		Picture p = folder.filecontent.get(position);
		// Unpicking is always allowed, but picking is refused at the limit: with maxCount 25 and
		// 25 pictures picked, a 26th tap only shows the toast.
		if (!p.isSelected && picked.size() >= maxCount) {
			ToastUtil.showErrorToast("最多选择" + maxCount + "张照片");
			return;
		}
		p.isSelected = !p.isSelected;
		if (p.isSelected) {
			picked.add(p.picPath);
		} else {
			// remove(Object) removes the first path that is equal.
			picked.remove(p.picPath);
		}
		((BaseAdapter) pictureGrid.getAdapter()).notifyDataSetChanged();
		updateDone();
	}

	@Override
	public void onBtnTitleRightClick(View v) {
		if (picked.isEmpty()) {
			ToastUtil.showErrorToast("请选择照片");
			return;
		}
		// The shared list is overwritten, not merged, because picked already started from it.
		Constants.list_pics.clear();
		Constants.list_pics.addAll(picked);
		Intent data = new Intent();
		data.putExtra("hasChange", true);
		setResult(RESULT_OK, data);
		// ShowActivity starts only for a new pick; album and modify callers read the result
		// instead.
		if (!getIntent().getBooleanExtra("myAlbum", false) && !getIntent().getBooleanExtra("isModify", false)) {
			startActivity(new Intent(this, ShowActivity.class));
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back from the grid returns to the folder list; back from the list leaves without saving
		// the picks.
		if (folder != null) {
			showFolders();
		} else {
			super.onBackPressed();
		}
	}

	private class PictureAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return folder.filecontent.size();
		}

		@Override
		public Object getItem(int position) {
			return folder.filecontent.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
			// Three columns across the grid, so a 1080-pixel-wide grid gives 360-pixel squares;
			// before layout the width is 0 and 240 is used.
			int size = parent.getWidth() > 0 ? parent.getWidth() / 3 : 240;
			iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Picture p = folder.filecontent.get(position);
			AsyncImageManager.loadFromSdcard(iv, p.picPath, size, size);
			// a picked picture is dimmed
			iv.setAlpha(p.isSelected ? 0.4f : 1f);
			return iv;
		}
	}
}
