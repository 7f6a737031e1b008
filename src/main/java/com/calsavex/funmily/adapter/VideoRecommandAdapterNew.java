/*
 * Binds one CompositionModel per view with an avatar, a cover, a nickname and a song name, and
 * marks the first three positions with a rank icon and their own background. Views are inflated
 * once, their two top sections sized from a width derived from the screen, then reused through a
 * holder kept as the view's tag.
 */
package com.calsavex.funmily.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.model.CompositionModel;
import com.calsavex.funmily.view.RoundCustomImageView;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.widget.RoundImageView;

public class VideoRecommandAdapterNew extends AbsAdapter<CompositionModel> {

    /**
     * Half of what is left after subtracting getIntDip(10) from the screen width; if that call
     * returns 30 on a 1080-wide screen, this is 525.
     */
    int width = (DipUtil.getScreenWidth() - DipUtil.getIntDip(10)) / 2;


    /**
     * Cached child views of one item view.
     */
    class VideoAdapterHolder {
        RoundImageView iv_round_head;
        public ImageView iv_top_rank;
        public TextView tv_user_name, tv_video_desc;
        public RoundCustomImageView iv_video_cover;
        public RelativeLayout rl_top_right;
        FrameLayout fl_top_left;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoAdapterHolder holder;
        if (convertView == null) {
            holder = new VideoAdapterHolder();
            convertView = View.inflate(parent.getContext(), R.layout.video_recommand_item_new, null);
            holder.iv_round_head = (RoundImageView) convertView.findViewById(R.id.iv_round_head);
            holder.iv_top_rank = (ImageView) convertView.findViewById(R.id.iv_top_rank);
            holder.rl_top_right = (RelativeLayout) convertView.findViewById(R.id.rl_top_right);
            holder.fl_top_left = (FrameLayout) convertView.findViewById(R.id.fl_top_left);
            holder.tv_video_desc = (TextView) convertView.findViewById(R.id.tv_video_desc);
            holder.iv_video_cover = (RoundCustomImageView) convertView.findViewById(R.id.iv_video_cover);
            holder.tv_user_name = (TextView) convertView.findViewById(R.id.tv_user_name);

            LinearLayout.LayoutParams rl_top_right_params = (LinearLayout.LayoutParams) holder.rl_top_right.getLayoutParams();
            // Both top sections get the height width / 1.8, cast down: 525 / 1.8 = 291.67 gives
            // 291.
            rl_top_right_params.height = (int) (width / 1.8f);
            holder.rl_top_right.requestLayout();

            LinearLayout.LayoutParams fl_top_left_params = (LinearLayout.LayoutParams) holder.fl_top_left.getLayoutParams();
            fl_top_left_params.height = (int) (width / 1.8f);
            holder.fl_top_left.requestLayout();
            convertView.setTag(holder);
        } else {
            holder = (VideoAdapterHolder) convertView.getTag();
        }
        CompositionModel model = getItem(position);
        loadImage(holder.iv_round_head, position, model.headPath, R.drawable.banner_default);
        loadImage(holder.iv_video_cover, position, model.frontCover, R.drawable.banner_default);
        holder.tv_user_name.setText(model.nickName);
        holder.tv_video_desc.setText(model.songName);

        // Defaults are set first so a recycled view that last showed a top-three item loses its
        // rank icon and special background.
        holder.rl_top_right.setBackgroundResource(R.drawable.video_recommand_top_other);
        holder.iv_top_rank.setVisibility(View.GONE);

        // Only positions 0, 1 and 2 get a rank icon and their own background; every other position
        // keeps the defaults.
        if (position < 3) {
            holder.iv_top_rank.setVisibility(View.VISIBLE);
            switch (position) {
                case 0:
                    holder.iv_top_rank.setImageResource(R.drawable.icon_top1);
                    holder.rl_top_right.setBackgroundResource(R.drawable.video_recomand_top_one);
                    break;
                case 1:
                    holder.iv_top_rank.setImageResource(R.drawable.icon_top2);
                    holder.rl_top_right.setBackgroundResource(R.drawable.video_recommand_top_two);
                    break;
                case 2:
                    holder.iv_top_rank.setImageResource(R.drawable.icon_top3);
                    holder.rl_top_right.setBackgroundResource(R.drawable.video_recommand_top_three);
                    break;
            }

        }
        return convertView;
    }

}
