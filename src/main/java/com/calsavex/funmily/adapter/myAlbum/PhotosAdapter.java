/*
 * Shows a flat list of photos as rows of three square cells, with photo index 3·r+k drawn in
 * column k of row r. The type field turns checkboxes on for selecting photos, and isEditCover
 * limits selection to a single photo, which is tracked in selected. Checkbox and image taps read
 * the flat index stored as each view's tag. Outside cover-edit mode an image tap opens
 * AlbumViewPagerActivity at that photo. remove drops photos by id and returns how many remain.
 */
package com.calsavex.funmily.adapter.myAlbum;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.album.AlbumViewPagerActivity;
import com.calsavex.funmily.model.my_album.AlbumModel;
import com.calsavex.funmily.model.my_album.PhotoModel;
import com.calsavex.funmily.util.FileUtils;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.util.DipUtil;

import java.util.ArrayList;
import java.util.List;

public class PhotosAdapter extends AbsAdapter<PhotoModel> implements View.OnClickListener {
	/**
	 * A third of the screen width, used as both the width and the height of each cell container so
	 * cells are square.
	 */
	private int w = DipUtil.getScreenWidth() / 3;

	public final class Holder {
		ImageView imageView1, imageView2, imageView3;
		CheckBox checkBox1, checkBox2, checkBox3;
		View rl1, rl2, rl3;
	}

	public PhotosAdapter(AlbumModel albumModel,Activity context) {
		this.albumModel = albumModel;
		this.mContext = context;
	}

	// Each row shows three photos
	@Override
	public int getCount() {
		int size = getSize();
		// Rounds up, so 7 photos give 7/3+1 = 3 rows, the last holding one photo.
		if (size % 3 == 0) {
			return size / 3;
		} else {
			return size / 3 + 1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(),R.layout.item_photos, null);
			holder = new Holder();
			holder.imageView1 = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.checkBox1 = (CheckBox) convertView.findViewById(R.id.checkBox1);
			holder.checkBox1.setOnClickListener(this);
			holder.imageView2 = (ImageView) convertView.findViewById(R.id.imageView2);
			holder.checkBox2 = (CheckBox) convertView.findViewById(R.id.checkBox2);
			holder.checkBox2.setOnClickListener(this);
			holder.imageView3 = (ImageView) convertView.findViewById(R.id.imageView3);
			holder.checkBox3 = (CheckBox) convertView.findViewById(R.id.checkBox3);
			holder.checkBox3.setOnClickListener(this);
			holder.imageView1.setOnClickListener(this);
			holder.imageView2.setOnClickListener(this);
			holder.imageView3.setOnClickListener(this);
			holder.rl1 = convertView.findViewById(R.id.rl1);
			holder.rl2 = convertView.findViewById(R.id.rl2);
			holder.rl3 = convertView.findViewById(R.id.rl3);
			ViewGroup.LayoutParams lp = holder.rl1.getLayoutParams();
			lp.width = w;
			lp.height = w;
			holder.rl1.requestLayout();
			lp = holder.rl2.getLayoutParams();
			lp.width = w;
			lp.height = w;
			holder.rl2.requestLayout();
			lp = holder.rl3.getLayoutParams();
			lp.width = w;
			lp.height = w;
			holder.rl3.requestLayout();
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Row 2 covers indexes 6, 7 and 8; with 7 photos only index 6 exists, so cells two and
		// three become INVISIBLE, keeping their space so the first cell stays in its column.
		int p1 = position * 3;
		int p2 = p1 + 1;
		int p3 = p2 + 1;
		int size = getSize();
		init(p1, holder, position);
		if (size > p2) {
			init(p2, holder, position);
			if (size > p3) {
				init(p3, holder, position);
			} else {
				holder.rl3.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.rl2.setVisibility(View.INVISIBLE);
			holder.rl3.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * Picks the column from n mod 3. Columns two and three are made visible again because a
	 * recycled short row may have hidden them, while column one is always filled since index 3·row
	 * is in range.
	 */
	private void init(int n, Holder holder, int position) {
		PhotoModel model = getItem(n);
		CheckBox checkBox = null;
		ImageView imageView = null;
		if (n % 3 == 0) {
			checkBox = holder.checkBox1;
			imageView = holder.imageView1;
		} else if (n % 3 == 1) {
			checkBox = holder.checkBox2;
			imageView = holder.imageView2;
			holder.rl2.setVisibility(View.VISIBLE);
		} else if (n % 3 == 2) {
			checkBox = holder.checkBox3;
			imageView = holder.imageView3;
			holder.rl3.setVisibility(View.VISIBLE);
		}
		// type 1 shows the checkbox, bound to the photo's isChecked; any other value hides it.
		if (type == 1) {
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setChecked(model.isChecked);
		} else {
			checkBox.setVisibility(View.GONE);
		}
		checkBox.setTag(n);
		imageView.setTag(n);
		loadImage(imageView, position, FileUtils.getLittleSizeMediaUrl(model.photoPath), R.drawable.icon_defaultuser);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.checkBox1:
		case R.id.checkBox2:
		case R.id.checkBox3:
			PhotoModel m1 = getItem(Integer.parseInt(v.getTag().toString()));
			m1.isChecked = !m1.isChecked;
			// When picking a cover only one photo may be selected
			if(isEditCover){
				// Clearing the old choice before recording the new one makes the selection behave
				// like a radio group. Tapping the selected photo again unchecks it and leaves
				// selected null, while tapping another photo unchecks the old one and selects the
				// new one.
				if( selected!= null){
					selected.isChecked =false;
					selected = null ;
				}
				if(m1.isChecked){
					selected = m1;
				}
			}
			// Redraws so every visible checkbox reflects the changed flags, including the one that
			// was unchecked.
			notifyDataSetChanged();
			break;
		case R.id.imageView1:
		case R.id.imageView2:
		case R.id.imageView3:
			// In cover-edit mode an image tap toggles the selection the same way its checkbox does
			// and does not open the viewer.
			if(isEditCover){
				PhotoModel m = getItem(Integer.parseInt(v.getTag().toString()));
				m.isChecked = !m.isChecked;
				if(isEditCover){
					if( selected!= null){
						selected.isChecked =false;
						selected = null ;
					}
					if(m.isChecked){
						selected = m;
					}
				}
				notifyDataSetChanged();
				return;
			}
			int position = Integer.parseInt(v.getTag().toString());
			PhotoModel model = getItem(position);
			Intent intent = new Intent(mContext, AlbumViewPagerActivity.class);
			// The whole photo list, the album and the tapped index go to the viewer, and its
			// result returns under request code 111.
			intent.putExtra("data", (ArrayList<PhotoModel>) getList());
			intent.putExtra("albumModel", albumModel);
			intent.putExtra("index", position);
			mContext.startActivityForResult(intent, 111);
			break;

		}
	}

	private AlbumModel albumModel;
	private Activity mContext;
	/**
	 * 1 while checkboxes are shown for removal, 0 otherwise; set through setType.
	 */
	public int type = 0;

	public void setType(boolean isRemove) {
		type = isRemove ? 1 : 0;
	}
	
	private boolean isEditCover;
	/**
	 * The one photo chosen while isEditCover is on, or null when none is chosen.
	 */
	public PhotoModel selected;
	public void setTypeIsEditCover(boolean is ) {
		this.isEditCover = is;
	}

	// Removes the photos whose ids are given and returns the remaining count
	public int remove(ArrayList<String> photoIds) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		List<PhotoModel> photos = getList();
		// The ids are joined into ",a,b," and each photo is tested for ",id,", so an id of 1 does
		// not match 12.
		String indexes = "";
		for (String str:photoIds){
			indexes +=","+str; 
		}
		indexes += ",";
		// Matches are collected from the end, so removing them in that order never shifts an index
		// still to be removed; ids 3 and 7 found at indexes 0 and 2 give the list [2, 0].
		for (int i = photos.size()-1; i >=0 ; i--) {
			if (indexes.contains(","+(photos.get(i).photoId)+",")){
				list.add(i);
			}
		}
		for (Integer k : list) {
			// intValue makes this call List.remove(int), which removes by index; passing the
			// Integer itself would call remove(Object).
			photos.remove(k.intValue());
		}
		setList(photos);
		return photos.size();
	}

}
