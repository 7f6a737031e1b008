/*
 * Binds a list of songs to rows that each carry an order button. A click checks the ordered-song
 * cap and the box status, then sends an ADD command for that song through a SongCommandTask. On
 * success it shows a toast, flies an icon along a curve from the button to the view given to
 * setTarget, and raises the song count on the hosting activity. Error code 701 opens a dialog
 * that, once confirmed and after a 2 second delay, asks the box to open its program. When the box
 * URL is non-empty, it is prepended to each task's own url before the task starts.
 */
package com.calsavex.funmily.adapter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.MainActivity;
import com.calsavex.funmily.activity.controller.BoxConnecetedStateController;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.manager.GetVodCountManager;
import com.calsavex.funmily.model.User;
import com.calsavex.funmily.model.box.SongCommandBodyForOperate;
import com.calsavex.funmily.model.box.SongCommandBodyForOperateType;
import com.calsavex.funmily.model.song.SongsEntity;
import com.calsavex.funmily.task.box.OpenBoxProgramTask;
import com.calsavex.funmily.task.box.SongCommandTask;
import com.calsavex.funmily.util.BoxStatusUtils;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.ToastUtil;

/**
 * The adapter is its own click listener for every row's order button and tells rows apart by the
 * position stored in the button's tag.
 */
public class MainListOrderSongAdaper extends AbsAdapter<SongsEntity> implements View.OnClickListener{
    /**
     * Rebuilt on each animation run and read by that run's update listener. A later run replaces
     * it while an earlier one may still be reading it.
     */
    private PathMeasure mPathMeasure;
    /**
     * Reused buffer that getPosTan fills with the x and y of the current point on the path.
     */
    private float[] mCurrentPosition = new float[2];
    /**
     * End point of the fly animation; while it is null, doOrderAnim does nothing.
     */
    private View targetView;
    public class OrderSongHolder{

        public TextView tvSongName;
        public TextView tv_order;
        public TextView tv_song_artist;
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {

        OrderSongHolder holder = null;
        if (arg1 == null) {
            holder = new OrderSongHolder();
            arg1 = View.inflate(arg2.getContext(), R.layout.item_order_song, null);

            holder.tvSongName = (TextView) arg1.findViewById(R.id.tv_song_name);
            holder.tv_order = (TextView) arg1.findViewById(R.id.tv_order);
            holder.tv_song_artist = (TextView) arg1.findViewById(R.id.tv_song_artist);
            // The listener is attached only when a row is inflated; recycled rows keep it.
            holder.tv_order.setOnClickListener(this);
            arg1.setTag(holder);
        } else {
            holder = (OrderSongHolder) arg1.getTag();
        }
        SongsEntity song = getItem(arg0);
        holder.tvSongName.setText(song.songName);
        holder.tv_song_artist.setText(song.singerName);
        // Overwritten on every bind, so a recycled button always points at the position it
        // currently shows.
        holder.tv_order.setTag(arg0);
        return arg1;
    }

    /**
     * Builds the request from the current user and the given song and device, then starts the
     * task. The callbacks use v for the toast, the animation, the count badge and the dialog, so v
     * should still be attached to an activity when the task ends.
     */
    public void sendSongCommandTask(final View v,final String url,final Context context, SongsEntity song,final String deviceId) {

        User user = Constants.getUser();
        SongCommandTask.SongCommandRequest songCommandRequest = new SongCommandTask.SongCommandRequest();
        songCommandRequest.playerId = user.uid;
        songCommandRequest.deviceId = deviceId;
        songCommandRequest.headPath = user.headImgPath;
        songCommandRequest.nickName = user.nickName;
        SongCommandBodyForOperate body = new SongCommandBodyForOperate(SongCommandBodyForOperateType.ADD, song);
        // The body is sent as JSON that Gson produces from an ADD operation wrapping the song.
        songCommandRequest.body = new Gson().toJson(body);

       final SongCommandTask task = new SongCommandTask(context, songCommandRequest, new OnTaskCompleteListener<Boolean>() {
            @Override
            public void onTaskComplete(Boolean result) {
                ToastUtil.showOkToast("已添加到列表");
                doOrderAnim(v);
                // MainActivity updates its own count. Any other BaseActivity has its tv_num badge
                // shown and set to the shared count plus one; if it has no badge, the shared count
                // is not raised.
                if(v.getContext() instanceof MainActivity){
                    ((MainActivity)v.getContext()).increaseCount();
                }else if(v.getContext() instanceof BaseActivity){
                    BaseActivity activity = (BaseActivity)v.getContext();
                    if(activity.tv_num!=null){
                        activity.tv_num.setVisibility(View.VISIBLE);
                        GetVodCountManager.setVodCount(GetVodCountManager.getVodCount() + 1);
                        activity.tv_num.setText("" + GetVodCountManager.getVodCount());
                    }


                }
            }
            @Override
            public void onTaskLoadMoreComplete(Boolean result) {

            }

            @Override
            public void onTaskFailed(String message, int errorCode) {
                // Only error code 701 leads to the prompt; every other failure becomes an error
                // toast.
                if (errorCode == 701) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle("提示");
                    builder.setMessage("检测到盒子端演唱汇k歌未开启，是否开启？");
                    builder.setPositiveButton("开启", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The open request is posted to the main handler with a 2000 ms delay,
                            // not sent right away.
                            MainHandlerUtil.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    OpenBoxProgramTask.OpenBoxProgramRequest request = new OpenBoxProgramTask.OpenBoxProgramRequest(deviceId);
                                    OpenBoxProgramTask openBoxProgramTask = new OpenBoxProgramTask(context, request, new OnTaskCompleteListener<Boolean>() {
                                        @Override
                                        public void onTaskComplete(Boolean result) {
                                            ToastUtil.showOkToast("已开启应用");
                                            // Moves the shared connection controller to state 18
                                            // after the box reports the program opened.
                                            BoxConnecetedStateController.getController().changeBoxConnectedState(18);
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
                                    // The same URL prefix rule as the song command task applies to
                                    // this request.
                                    if(!TextUtils.isEmpty(url)){
                                        openBoxProgramTask.url = url+openBoxProgramTask.url;
                                    }
                                    openBoxProgramTask.start();
                                }
                            }, 2000);
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.show();
                } else {
                    // Only a non-empty message equal to "网络异常" is swapped for the ordering-failed
                    // text; every other message, empty ones included, is shown as given.
                    ToastUtil.showErrorToast(!TextUtils.isEmpty(message) && !message.contains("网络异常:400") && message.equals("网络异常") ? "网络异常，点歌失败" : message);
                }
            }

            @Override
            public void onTaskCancel() {
            }
        });
       // A non-empty url is prepended to the task's default url; an empty or null one leaves the
       // default in place.
       if(!TextUtils.isEmpty(url)){
           task.url = url+task.url;
       }
        task.start();
    }

    public void setTarget(View target){
        targetView = target;
    }
    /**
     * Adds an icon to the activity's decor view and moves it along a quadratic curve, then removes
     * it when the animation ends. Nothing happens if no target is set or the anchor's context is
     * not an Activity.
     */
    private   void doOrderAnim(View anchor){
        if(targetView == null){
            return;
        }
        if(anchor.getContext() instanceof Activity){
            final ViewGroup rootView = (ViewGroup) ((Activity)anchor.getContext()).getWindow().getDecorView();
            final ImageView goods = new ImageView(anchor.getContext());
            goods.setImageResource(R.drawable.nav_playlist1);
            // The icon sits at the decor view's top-left, so its translation equals a position in
            // window coordinates.
            rootView.addView(goods,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            int [] anchorLoc = new int[2];
            anchor.getLocationInWindow(anchorLoc);
            int [] targetLoc = new int[2];
            targetView.getLocationInWindow(targetLoc);
            //确定起点和终点
            float startX = anchorLoc[0]+anchor.getWidth()/2;
            float startY = anchorLoc[1];
            // The end point is one third into the target. A target at (600, 50) sized 90 by 60
            // gives (630, 70).
            float endX = targetLoc[0] + targetView.getWidth()/3;
            float endY = targetLoc[1] + targetView.getHeight()/3;
            //二阶贝塞尔曲线
            Path path = new Path();
            path.moveTo(startX,startY);
            // The control point lies at the start's height, midway in x: (375, 500) for the
            // example, so the icon rises late in its path.
            path.quadTo((startX+endX)/2,startY,endX,endY);
            mPathMeasure = new PathMeasure(path,false);
            // The animated value is a distance along the path, from 0 to its full length, and
            // getPosTan turns it into a point.
            ValueAnimator animator = ValueAnimator.ofFloat(0,mPathMeasure.getLength());
            animator.setDuration(800);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    mPathMeasure.getPosTan(value,mCurrentPosition,null);
                    goods.setTranslationX(mCurrentPosition[0]);
                    goods.setTranslationY(mCurrentPosition[1]);
                }
            });
            // The end listener is added after start but on the same thread, so it is in place
            // before the 800 ms run can finish.
            animator.start();
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    rootView.removeView(goods);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.tv_order){
            // Ordering stops once the shared count reaches 99, before any status check or request.
            if(GetVodCountManager.getVodCount()>=99){
                ToastUtil.showErrorToast("超过最大点歌数量限制,先唱几首再点吧~");
                return;
            }
            SongsEntity song = getItem((Integer) v.getTag());
            // A request is sent only when the box status check passes, using the url and device id
            // that BoxStatusUtils holds.
            if(BoxStatusUtils.checkBoxStatus(v.getContext())){
                sendSongCommandTask(v,BoxStatusUtils.url,v.getContext(), song,BoxStatusUtils.deviceId);
            }
        }
    }
}
