/*
 * Shows music tracks grouped under string keys in an expandable list, letting the user pick one
 * track and preview tracks through the hosting activity's controller. Groups are map entries, and
 * each entry's value list supplies its children. Each child row stores a "group_child" position
 * string in the tags of its play button and top row, and onClick parses it back to find the track.
 * A click on the top row moves the selection; a click on the play button asks the controller to
 * play. Playback state is read from mContext.controller on every bind.
 */
package com.calsavex.funmily.adapter.album;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.photoalbum.AlbumMusicListNewActivity;
import com.calsavex.funmily.model.CompositionModel;
import com.obtazo.library.abs.AbsExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CompositionExpandableListAdapter
		extends
		AbsExpandableListAdapter<Map.Entry<String, ArrayList<CompositionModel>>, CompositionModel>
		implements View.OnClickListener, View.OnTouchListener {

	private AlbumMusicListNewActivity mContext;
	private int selectedColor;
	private int grayColor;
	/**
	 * The track last marked isSelected here; clearSelected resets it before a new pick, so
	 * selections made through this adapter replace each other.
	 */
	public CompositionModel selectedComposition;

	@Override
	public List<CompositionModel> getChildList(
			Map.Entry<String, ArrayList<CompositionModel>> group) {
		return group.getValue();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_group_composition, parent, false);
		TextView view = (TextView) convertView;
		view.setText(getGroup(groupPosition).getKey());
		return view;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(),
					R.layout.photo_album_music_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
			// Listeners are attached once per inflated row and all point to this adapter, which
			// tells rows apart only by the tags set on each bind.
			holder.iv_play.setOnClickListener(this);
			holder.rl_top.setOnClickListener(this);
			holder.sb_process.setOnTouchListener(this);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CompositionModel item = getChild(groupPosition, childPosition);
		holder.tv_name.setText(item.songName);
		// Encodes the position as e.g. "2_5" for group 2, child 5, refreshed on each bind because
		// recycled rows change position.
		holder.iv_play.setTag(groupPosition + "_" + childPosition);
		holder.rl_top.setTag(groupPosition + "_" + childPosition);
		// Keeps the whole row under a second tag key so a play click can hand that row to the
		// controller.
		holder.iv_play.setTag(R.id.id1, convertView);

		if (item.isSelected) {
			holder.iv_selected.setVisibility(View.VISIBLE);
			holder.tv_name.setTextColor(selectedColor);
		} else {
			holder.iv_selected.setVisibility(View.INVISIBLE);
			holder.tv_name.setTextColor(grayColor);
		}

		// Only the row whose audio path equals the controller's playUrl while listPlaying shows
		// the player panel, and that row is registered with the controller as its current music
		// view.
		if (mContext.controller.listPlaying
				&& item.audioPath.equals(mContext.controller.playUrl)) {
			holder.rl_player.setVisibility(View.VISIBLE);
			holder.iv_play.setSelected(true);
			mContext.controller.setMusicView(convertView);
		} else {
			holder.rl_player.setVisibility(View.GONE);
			holder.iv_play.setSelected(false);
		}
		return convertView;
	}

	public CompositionExpandableListAdapter(AlbumMusicListNewActivity context) {
		this.mContext = context;
		this.selectedColor = context.getResources().getColor(
				R.color.color_38b3d6);
		this.grayColor = context.getResources().getColor(R.color.color_151515);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		String tag = null;
		Object object = v.getTag();
		if (object == null)
			return;
		else
			tag = object.toString();
		// A tag such as "2_5" splits into ["2","5"], so getChild(2, 5) is looked up; views without
		// a tag returned above.
		String[] str = tag.split("_");
		CompositionModel item = getChild(Integer.valueOf(str[0]),
				Integer.valueOf(str[1]));
		if (id == R.id.rl_top) {
			// Clicking the track that is already selected does nothing; otherwise the old mark is
			// cleared first and the list is redrawn to update ticks and colors.
			if (!item.isSelected) {
				clearSelected();
				item.isSelected = true;
				selectedComposition = item;
				notifyDataSetChanged();
			}
		} else if (id == R.id.iv_play) {
			mContext.controller.play(item.audioPath,
					(View) v.getTag(R.id.id1), true);
		}
	}

	/**
	 * Unmarks the current selection and returns true, or returns false when nothing was selected.
	 */
	private boolean clearSelected() {
		if (selectedComposition != null) {
			selectedComposition.isSelected = false;
			selectedComposition = null;
			return true;
		}
		return false;
	}

	private final class ViewHolder {

		public ImageView iv_play;
		public TextView tv_name;
		public ImageView iv_selected;
		public View rl_top;
		public View rl_player;
		public View sb_process;

		public ViewHolder(View view) {
			super();
			this.iv_play = (ImageView) view.findViewById(R.id.iv_play);
			this.tv_name = (TextView) view.findViewById(R.id.tv_name);
			this.iv_selected = (ImageView) view.findViewById(R.id.iv_selected);
			this.rl_top = view.findViewById(R.id.rl_top);
			this.rl_player = view.findViewById(R.id.rl_player);
			this.sb_process = view.findViewById(R.id.sb_process);
		}
	}

	/**
	 * Consumes every touch on the sb_process view, so no further handling of those touches
	 * happens.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}

}
