/*
 * Lays out a flat list of albums as a two-column list, where list row r holds indexes 2·r and
 * 2·r+1, and index 0 is drawn as a create-album cell. Each album cell has a visible more button
 * besides its cover, name and photo count. init stores each cell's flat index as a tag, and
 * onClick dispatches on view id. Create cells ask the activity for its create dialog, covers open
 * PhotosActivity for the tapped album, and more buttons open a MyAlbumDialog. remove and
 * updateCover edit the backing list by album id.
 */
package com.calsavex.funmily.adapter.myAlbum;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.album.AlbumListActivity;
import com.calsavex.funmily.activity.album.PhotosActivity;
import com.calsavex.funmily.dialog.MyAlbumDialog;
import com.calsavex.funmily.model.my_album.AlbumModel;
import com.calsavex.funmily.util.FileUtils;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.util.DipUtil;

import java.util.List;

public class AlbumAdapter extends AbsAdapter<AlbumModel> implements View.OnClickListener {
	/**
	 * Half the screen width, used as the height of each cell's create view and cover so both
	 * columns get the same cell height.
	 */
	private int width = DipUtil.getScreenWidth() / 2;

	/**
	 * Caches the views of both cells of one row; the fields ending in 2 belong to the right-hand
	 * cell.
	 */
	public class Holder {
		public View view_create;
		public View ll_album;
		public ImageView iv_cover;
		public View iv_more;
		public TextView tv_title;
		public TextView tv_count;
		public View album1;
		public View album2;

		public View view_create2;
		public View ll_album2;
		public ImageView iv_cover2;
		public View iv_more2;
		public TextView tv_title2;
		public TextView tv_count2;
	}

	private AlbumListActivity activity;

	public AlbumAdapter(AlbumListActivity activity) {
		this.activity = activity;
	}

	// Each row shows two albums
	@Override
	public int getCount() {
		int size = getSize();
		// Rounds up so an odd item count gets a final half-filled row: 5 items give 5/2+1 = 3
		// rows.
		if (size % 2 == 0) {
			return size / 2;
		} else {
			return size / 2 + 1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(),
					R.layout.item_albums, null);
			holder = new Holder();
			holder.album1 = convertView.findViewById(R.id.album1);
			holder.view_create = holder.album1.findViewById(R.id.view_create);
			holder.ll_album = holder.album1.findViewById(R.id.ll_album);

			holder.iv_more = holder.album1.findViewById(R.id.iv_more);

			holder.iv_cover = (ImageView) holder.album1
					.findViewById(R.id.iv_cover);
			holder.tv_title = (TextView) holder.album1
					.findViewById(R.id.tv_title);
			holder.tv_count = (TextView) holder.album1
					.findViewById(R.id.tv_count);

			holder.album2 = convertView.findViewById(R.id.album2);
			holder.view_create2 = holder.album2.findViewById(R.id.view_create2);
			holder.ll_album2 = holder.album2.findViewById(R.id.ll_album2);

			holder.iv_more2 = holder.album2.findViewById(R.id.iv_more2);

			holder.iv_cover2 = (ImageView) holder.album2
					.findViewById(R.id.iv_cover2);
			holder.tv_title2 = (TextView) holder.album2
					.findViewById(R.id.tv_title2);
			holder.tv_count2 = (TextView) holder.album2
					.findViewById(R.id.tv_count2);

			holder.view_create.setOnClickListener(this);
			holder.iv_cover.setOnClickListener(this);
			// The more button keeps its layout size; it gets a listener so its tag can decide
			// which album the dialog works on.
			holder.iv_more.setOnClickListener(this);
			holder.view_create.getLayoutParams().height = width;
			holder.iv_cover.getLayoutParams().height = width;

			holder.view_create.requestLayout();
			holder.iv_cover.requestLayout();

			holder.view_create2.setOnClickListener(this);
			holder.iv_cover2.setOnClickListener(this);
			holder.iv_more2.setOnClickListener(this);
			holder.view_create2.getLayoutParams().height = width;
			holder.iv_cover2.getLayoutParams().height = width;
			holder.view_create2.requestLayout();
			holder.iv_cover2.requestLayout();

			// The holder is stored on the row view so a recycled convertView skips all the lookups
			// above.
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Row 2 covers indexes 4 and 5; with 5 items index 5 does not exist, so the right cell is
		// made INVISIBLE, which keeps its space and leaves the left cell in its column.
		int p1 = position * 2;
		int p2 = p1 + 1;
		int size = getSize();
		init(holder, p1, position);
		if (size > p2) {
			init(holder, p2, position);
		} else {
			holder.album2.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * Fills the left cell for even n and the right cell for odd n; position is the row index and
	 * is passed only to loadImage.
	 */
	private void init(Holder holder, int n, int position) {
		AlbumModel model = getItem(n);
		if (n % 2 == 0) {
			holder.view_create.setTag(n);
			holder.iv_cover.setTag(n);
			holder.iv_more.setTag(n);
			// The first cell is the "create album" entry
			if (n == 0) {

				holder.view_create.setVisibility(View.VISIBLE);
				holder.ll_album.setVisibility(View.GONE);
			} else {
				holder.view_create.setVisibility(View.GONE);
				holder.ll_album.setVisibility(View.VISIBLE);
				loadImage(holder.iv_cover, position,
						FileUtils.getLittleSizeMediaUrl(model.photoCover), R.drawable.icon_defaultuser);
				holder.tv_title.setText(model.name);
				holder.tv_count.setText(model.photoCount + "张");
			}

		} else {
			// A recycled row may have had its right cell hidden for a short last row, so the cell
			// is shown again before it is filled.
			holder.album2.setVisibility(View.VISIBLE);
			holder.view_create2.setTag(n);
			holder.iv_cover2.setTag(n);
			holder.iv_more2.setTag(n);
			if (n == 0) {

				holder.view_create2.setVisibility(View.VISIBLE);
				holder.ll_album2.setVisibility(View.GONE);
			} else {
				holder.view_create2.setVisibility(View.GONE);
				holder.ll_album2.setVisibility(View.VISIBLE);
				loadImage(holder.iv_cover2, position,
						FileUtils.getLittleSizeMediaUrl(model.photoCover), R.drawable.icon_defaultuser);
				holder.tv_title2.setText(model.name);
				holder.tv_count2.setText(model.photoCount + "张");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_create:
		case R.id.view_create2:
			activity.createDialog();
			break;
		case R.id.iv_cover:
		case R.id.iv_cover2:
			// The tag is the flat index set in init, so this is the album in the tapped cell; it
			// is also kept in the public albumModel field.
			albumModel = getItem(Integer.parseInt(v.getTag().toString()));
			Intent intent = new Intent(activity, PhotosActivity.class);
			intent.putExtra("model", albumModel);
			// The album travels as the "model" extra, and the result returns to the activity under
			// request code 444.
			activity.startActivityForResult(intent, 444);
			break;
		case R.id.iv_more:
		case R.id.iv_more2:
			albumModel = getItem(Integer.parseInt(v.getTag().toString()));
			// The dialog receives the tapped album and this adapter.
			new MyAlbumDialog(activity, albumModel, this).show();
			break;
		}
	}

	/**
	 * Finds the first album whose myalbumId equals the given id and removes it; an unknown id
	 * leaves the list and the views untouched.
	 */
	public void remove(String colltionId) {
		List<AlbumModel> list = getList();
		int m = -1;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).myalbumId.equals(colltionId)) {
				m = i;
				break;
			}
		}
		if (m >= 0) {
			list.remove(m);
			// A single remaining entry is the one at index 0, which is drawn as the create cell,
			// so the list is replaced with null and the activity's empty view is shown.
			if (list.size() == 1) {
				list = null;
				activity.emptyView.setVisibility(View.VISIBLE);
			}
			setList(list);
		}
	}

	/**
	 * The album last reached through a cover or more tap; null until the first such tap.
	 */
	public AlbumModel albumModel;

	/**
	 * Sets the cover URL of the first album with the given id and redraws; with no match nothing
	 * changes.
	 */
	public void updateCover(String coverId, String coverUrl) {
		List<AlbumModel> list = getList();
		int m = -1;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).myalbumId.equals(coverId)) {
				m = i;
				break;
			}
		}
		if (m >= 0) {
			list.get(m).photoCover = coverUrl;
			notifyDataSetChanged();
		}
	}
}
