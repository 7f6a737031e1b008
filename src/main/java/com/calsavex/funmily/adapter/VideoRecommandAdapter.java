/*
 * Shows two CompositionModel items side by side in each list row, each with an avatar, a square
 * cover, a nickname and a song name. getCount halves the item count, rounding up, and getView maps
 * row p to item indices 2p and 2p+1, hiding the second cell when that index is past the end. Each
 * cell carries its item index as a tag, and the one onClick handler reads it back to open
 * SimplePlayerActivity for that item.
 */
package com.calsavex.funmily.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.util.SimplePlayerActivity;
import com.calsavex.funmily.model.CompositionModel;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.widget.RoundImageView;

import java.util.List;

@Deprecated
public class VideoRecommandAdapter extends AbsAdapter<CompositionModel> implements View.OnClickListener {
    /**
     * Cover edge for both cells: half of what is left after subtracting getIntDip(15) from the
     * screen width. If that call returns 45 and the screen is 1080 wide, each cover is 517 by 517.
     */
    int mWidth = (DipUtil.getScreenWidth() - DipUtil.getIntDip(15)) / 2;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoRecommandHolder holder;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_video_recommand_layout, null);
            holder = new VideoRecommandHolder();
            holder.video1 = (ViewGroup) convertView.findViewById(R.id.video_1);
            holder.iv_round_head1 = (RoundImageView) holder.video1.findViewById(R.id.iv_round_head);
            holder.iv_video_cover1 = (RoundImageView) holder.video1.findViewById(R.id.iv_video_cover);
            holder.tv_user_name1 = (TextView) holder.video1.findViewById(R.id.tv_user_name);
            holder.tv_video_desc1 = (TextView) holder.video1.findViewById(R.id.tv_video_desc);
            // Cover sizing happens only when a view is first inflated, since mWidth never changes
            // afterwards.
            RelativeLayout.LayoutParams video_1_cover_params = (RelativeLayout.LayoutParams) holder.iv_video_cover1.getLayoutParams();
            video_1_cover_params.width = video_1_cover_params.height = mWidth;
            holder.iv_video_cover1.requestLayout();
            // The adapter itself handles clicks on both cells.
            holder.video1.setOnClickListener(this);

            holder.video2 = (ViewGroup) convertView.findViewById(R.id.video_2);
            holder.iv_round_head2 = (RoundImageView) holder.video2.findViewById(R.id.iv_round_head);
            holder.iv_video_cover2 = (RoundImageView) holder.video2.findViewById(R.id.iv_video_cover);
            holder.tv_user_name2 = (TextView) holder.video2.findViewById(R.id.tv_user_name);
            holder.tv_video_desc2 = (TextView) holder.video2.findViewById(R.id.tv_video_desc);
            RelativeLayout.LayoutParams video_2_cover_params = (RelativeLayout.LayoutParams) holder.iv_video_cover2.getLayoutParams();
            video_2_cover_params.width = video_2_cover_params.height = mWidth;
            holder.video2.requestLayout();
            holder.video2.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (VideoRecommandHolder) convertView.getTag();
        }

        List<CompositionModel> list = getList();
        // Example: with 5 items, row 2 uses indices 4 and 5; 5 is not below 5, so the second cell
        // is hidden and its tag set to null.
        int index1 = position * 2;
        int index2 = position * 2 + 1;
        int length = list.size();
        if (index1 < length) {
            CompositionModel model = list.get(index1);
            loadImage(holder.iv_round_head1, position, model.headPath, R.drawable.banner_default);
            loadImage(holder.iv_video_cover1, position, model.frontCover, R.drawable.banner_default);
            holder.tv_user_name1.setText(model.nickName);
            holder.tv_video_desc1.setText(model.songName);
            holder.video1.setTag(index1);
        }
        if (index2 < length) {
            CompositionModel model = list.get(index2);
            loadImage(holder.iv_round_head2, position, model.headPath, R.drawable.banner_default);
            loadImage(holder.iv_video_cover2, position, model.frontCover, R.drawable.banner_default);
            holder.tv_user_name2.setText(model.nickName);
            holder.tv_video_desc2.setText(model.songName);
            // A recycled view may have had its second cell hidden, so it is made visible again
            // here.
            holder.video2.setVisibility(View.VISIBLE);
            holder.video2.setTag(index2);
        } else {
            holder.video2.setVisibility(View.GONE);
            holder.video2.setTag(null);
        }
        return convertView;
    }

    public class VideoRecommandHolder {
        public ViewGroup video1;
        public RoundImageView iv_round_head1;
        public RoundImageView iv_video_cover1;
        public TextView tv_user_name1;
        public TextView tv_video_desc1;

        public ViewGroup video2;
        public RoundImageView iv_round_head2;
        public RoundImageView iv_video_cover2;
        public TextView tv_user_name2;
        public TextView tv_video_desc2;

    }

    @Override
    public void onClick(View v) {
        // The tag is the item index stored in getView, not the row position.
        Integer position = (Integer) v.getTag();
        CompositionModel model = getItem(position);
        if (model != null) {
            Intent intent = new Intent(v.getContext(), SimplePlayerActivity.class);
            // The whole model goes under "param_mode", together with the VIDEO_RANK type and
            // "param_upload" set to true.
            intent.putExtra("param_mode", model);
            intent.putExtra("video_type", SimplePlayerActivity.VideoType.VIDEO_RANK);
            intent.putExtra("param_upload", true);
            v.getContext().startActivity(intent);
        }

    }

    @Override
    public int getCount() {
        // Rounds the half up: 5 items give 3 rows, 4 give 2, 0 give 0.
        int size = getSize();
        if (size % 2 == 0) {
            return size / 2;
        }
        return size / 2 + 1;
    }
}
