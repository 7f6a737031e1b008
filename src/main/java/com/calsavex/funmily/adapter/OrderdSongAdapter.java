/*
 * Shows a device's ordered songs and lets the user move a song up to second place, or delete it.
 * Both actions go through SongCommandManger with the stored device id. Deleting the row with
 * status 1 sends NEXT instead of DELETE, after a confirm step if playback is running. On success
 * the adapter changes its own list while holding the OrderedSongActivity class lock, refreshes,
 * and for removals calls the abstract delete hook. Subclasses supply that hook.
 */
package com.calsavex.funmily.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.OrderedSongActivity;
import com.calsavex.funmily.activity.controller.BoxConnecetedStateController;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.manager.SongCommandManger;
import com.calsavex.funmily.manager.VideoPlayBackManager;
import com.calsavex.funmily.model.box.SongCommandBodyForOperateType;
import com.calsavex.funmily.model.box.VodList;
import com.calsavex.funmily.util.BoxStatusUtils;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.ToastUtil;
import com.obtazo.library.widget.RoundImageView;

/**
 * Row buttons carry their position as a tag, and the single onClick reads it to find the song.
 */
public abstract class OrderdSongAdapter extends AbsAdapter<VodList> implements View.OnClickListener {
    public static class OrderedHolder{
        public RoundImageView iv_head;
        public TextView tv_song_name;
        public TextView tv_song_singer;
        public ImageView iv_playing;
        public TextView tv_delete;
        public TextView tv_top;
        public TextView tv_staus;
        private LinearLayout layout_song_name;

    }

    /**
     * Used by every command sent from this adapter; setDeviceId changes it for later clicks.
     */
    private String deviceId;

    public OrderdSongAdapter(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {

        OrderedHolder holder = null;
        if (arg1 == null) {
            holder = new OrderedHolder();
            arg1 = View.inflate(arg2.getContext(), R.layout.item_ordered_song, null);
            holder.iv_head = (RoundImageView) arg1.findViewById(R.id.iv_head);
            holder.tv_song_name = (TextView) arg1.findViewById(R.id.tv_song_name);
            holder.tv_song_singer = (TextView) arg1.findViewById(R.id.tv_song_singer);
            holder.iv_playing = (ImageView) arg1.findViewById(R.id.iv_playing);
            holder.tv_delete = (TextView) arg1.findViewById(R.id.tv_delete);
            holder.tv_top = (TextView) arg1.findViewById(R.id.tv_top);
            holder.tv_staus = (TextView) arg1.findViewById(R.id.tv_staus);
            holder.layout_song_name = (LinearLayout)arg1.findViewById(R.id.layout_song_name);
            holder.tv_top.setOnClickListener(this);
            holder.tv_delete.setOnClickListener(this);
            arg1.setTag(holder);
        } else {
            holder = (OrderedHolder) arg1.getTag();
        }
        VodList vodlist = getItem(arg0);
        if(!TextUtils.isEmpty(vodlist.headPath)){
            loadImage(holder.iv_head,arg0, vodlist.headPath, R.drawable.yidiangequ_head);
        }else{
            holder.iv_head.setImageResource(R.drawable.yidiangequ_head);
        }

        holder.tv_song_name.setText(vodlist.songName);
        holder.tv_song_singer.setText(vodlist.nickName);
        // Both buttons are retagged on each bind so recycled views act on the row now shown.
        holder.tv_top.setTag(arg0);
        holder.tv_delete.setTag(arg0);
        // Text and visibility are reset on each bind, because a recycled row may last have shown
        // the playing song.
        holder.tv_delete.setText("删除");
        holder.tv_staus.setVisibility(View.GONE);
        // Status 1 marks the playing row: it gets the animated indicator and a switch-song button
        // instead of delete and top.
        if(vodlist.status == 1){
            holder.iv_playing.setVisibility(View.VISIBLE);
            // The indicator's background must be an AnimationDrawable, or this cast throws.
            AnimationDrawable animation = (AnimationDrawable) holder.iv_playing.getBackground();
            if(!animation.isRunning()){
                animation.start();
            }
            ((RelativeLayout.LayoutParams)holder.layout_song_name.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.iv_playing);
            holder.layout_song_name.requestLayout();
            holder.tv_top.setVisibility(View.GONE);
            holder.tv_delete.setText("切歌");
        }else {
            holder.tv_top.setVisibility(View.GONE);
            holder.tv_staus.setVisibility(View.VISIBLE);
            holder.iv_playing.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layout = ((RelativeLayout.LayoutParams)holder.layout_song_name.getLayoutParams());
            layout.addRule(RelativeLayout.LEFT_OF, R.id.tv_staus);
            // An isDownload value that fails to parse counts as 0 (waiting to download). Values
            // outside 0 to 3 leave the status text as it was.
            int isdownload = 0;
            try {
                isdownload = Integer.valueOf(vodlist.isDownload);
            }catch (NumberFormatException e){
            }
            switch (isdownload){
                case 0:
                    holder.tv_staus.setText("等待下载");
                    holder.tv_staus.setTextColor(Color.parseColor("#9b9b9b"));
                    break;
                case 1:
                    // A second LEFT_OF replaces the one set above, so downloaded songs sit left of
                    // the top button, and that button is shown.
                    layout.addRule(RelativeLayout.LEFT_OF, R.id.tv_top);
                    holder.tv_top.setVisibility(View.VISIBLE);
                    holder.tv_staus.setVisibility(View.GONE);
                    break;
                case 2:
                    holder.tv_staus.setText("下载中");
                    holder.tv_staus.setTextColor(Color.parseColor("#38b4d6"));
                    break;
                case 3:
                    holder.tv_staus.setText("下载失败");
                    holder.tv_staus.setTextColor(Color.parseColor("#e97979"));
                    break;
            }
            holder.tv_song_name.requestLayout();
        }
        return arg1;
    }


    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if(id == R.id.tv_top){
            final int position = (Integer) v.getTag();
            final VodList list = getItem(position);
            // In connection state 23, either button only asks to open the box program and sends no
            // command.
            if(BoxConnecetedStateController.getController().curConnectedState == 23){
                BoxStatusUtils.openBoxProgram(v.getContext());
                return;
            }
            // Rows 0 and 1 are refused, so only rows from index 2 on can be moved up.
            if(position <= 1){
                ToastUtil.showErrorToast("歌曲已置顶");
                return;
            }
            SongCommandManger.sendSongCommond(v.getContext(), deviceId, Constants.getUser(),SongCommandBodyForOperateType.TOP, list, new OnTaskCompleteListener<Boolean>() {
                @Override
                public void onTaskComplete(Boolean result) {
                    // The same class lock guards every change to the list in this adapter.
                    synchronized (OrderedSongActivity.class) {
                        // The song is moved only when the list still has at least three items. It
                        // is removed and reinserted at index 1, so [A, B, C, D] with D topped
                        // becomes [A, D, B, C].
                        if (getList() != null && getList().size() >= 3) {
                            getList().remove(list);
                            getList().add(1, list);
                            notifyDataSetChanged();
                        }
                    }
                }
                @Override
                public void onTaskLoadMoreComplete(Boolean result) {

                }

                @Override
                public void onTaskFailed(String message, int errorCode) {

                }

                @Override
                public void onTaskCancel() {

                }
            });
        }else if(id == R.id.tv_delete){
           final int position = (Integer) v.getTag();
           final VodList vod = getItem(position);
           if(vod == null)return;

            // Dialogs need a live activity, so clicks from a non-activity or finishing context are
            // ignored.
            if(!(v.getContext() instanceof Activity)||((Activity)v.getContext()).isFinishing())return;
            if(BoxConnecetedStateController.getController().curConnectedState == 23){
                BoxStatusUtils.openBoxProgram(v.getContext());
                return;
            }
            if(vod.status == 1){


                // With playback running the user must confirm first; otherwise the switch is sent
                // at once.
                if(VideoPlayBackManager.getInstance().isVideoPlayBack()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setMessage("当前正在回放,是否关闭回放?");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switchSong(v.getContext(), vod, position);

                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.show();

                }else{
                    switchSong(v.getContext(), vod, position);
                }


            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle("提示");
                builder.setMessage("歌曲将从已点歌曲中移除，确定删除?");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SongCommandManger.sendSongCommond(v.getContext(), deviceId, Constants.getUser(),SongCommandBodyForOperateType.DELETE, vod, new OnTaskCompleteListener<Boolean>() {
                            @Override
                            public void onTaskComplete(Boolean result) {
                                synchronized (OrderedSongActivity.class) {
                                    // Removes the row holding the deleted song, then
                                    // tells the subclass with 1 for a delete; skips pass 0.
                                    getList().remove(vod);
                                    notifyDataSetChanged();
                                    delete(1);
                                }
                            }
                            @Override
                            public void onTaskLoadMoreComplete(Boolean result) {

                            }

                            @Override
                            public void onTaskFailed(String message, int errorCode) {
                                 // Failures with error code 400 show no toast.
                                 if(errorCode!=400)
                                     ToastUtil.showErrorToast(message);
                            }

                            @Override
                            public void onTaskCancel() {

                            }
                        });
                    }
                });
                builder.setNegativeButton("取消", null);
                builder.show();
            }


        }
    }

    /**
     * Sends NEXT for the given song. On success it drops that song from the list, refreshes, and
     * calls delete(0). position is not used in the body.
     */
    public void switchSong(Context context,final VodList vod,final int position) {
        SongCommandManger.sendSongCommond(context, deviceId, Constants.getUser(),SongCommandBodyForOperateType.NEXT, vod, new OnTaskCompleteListener<Boolean>() {
            @Override
            public void onTaskComplete(Boolean result) {
                synchronized (OrderedSongActivity.class) {
                    getList().remove(vod);
                    notifyDataSetChanged();
                    delete(0);

                }
            }
            @Override
            public void onTaskLoadMoreComplete(Boolean result) {

            }

            @Override
            public void onTaskFailed(String message, int errorCode) {

            }

            @Override
            public void onTaskCancel() {

            }
        });
    }
    /**
     * Called after a removal succeeds and inside the class lock, with 0 after a song switch and 1
     * after a delete.
     */
    public abstract void delete(int position);

}
