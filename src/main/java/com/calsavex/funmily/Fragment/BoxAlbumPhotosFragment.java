/*
 * Shows the box album's photos or videos in a three-column refreshable grid, loaded by a list
 * task, and lets the user switch into a select mode to download, upload or delete chosen items.
 * init reads the media type from the arguments, builds the adapter and request, starts the task
 * and registers a receiver that drops an item by id when a delete broadcast arrives. Selection
 * lives on each model's isSelected flag, and the adapter reports the selected count back through
 * onDataSetSelected, which enables or disables the control bar buttons. For videos, chosen models
 * are pushed onto a bounded blocking queue that a background VideoDownloadUtil thread drains,
 * downloading each file and saving it to the system album. onDestroy stops that thread and
 * unregisters the receiver.
 */
package com.calsavex.funmily.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.funmily.BoxAlbumPhotoActivity;
import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.activity.BoxAlbumActivity;
import com.calsavex.funmily.activity.album.AlbumList2Activity;
import com.calsavex.funmily.activity.my.SyncRecordActivity;
import com.calsavex.funmily.activity.util.BoxAlbumPlayerActivity;
import com.calsavex.funmily.adapter.BoxAlbumPhotosFragAdapter;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.box_album.BoxAlbumPhotoModel;
import com.calsavex.funmily.task.boxAlbum.DeleteMediaFileTask;
import com.calsavex.funmily.task.boxAlbum.GetMediFullListTask2;
import com.calsavex.funmily.task.boxAlbum.GetMediaFileListRequest;
import com.calsavex.funmily.util.Util;
import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.abs.AbsFragment;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.FileDownLoadManager;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.ToastUtil;
import com.obtazo.library.widget.ReFreshGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class BoxAlbumPhotosFragment extends AbsFragment implements AdapterView.OnItemClickListener, BoxAlbumPhotosFragAdapter.OnDataSetSelectObserver, View.OnClickListener {

    /**
     * Action of the broadcast handled by mDeleteItemReceiver; the id to remove is read from the
     * intent extras under PARAM_ID.
     */
    public static final String ACTION_PARAM_DELETE_ID = "ACTION_DELETE_PARAM_DELETE_ID";

    /**
     * Mirrors whether the select toggle is in its cancel state; only normalStatus and selectStatus
     * change mStatus, and a tap on mTvSelect reads it to pick which of the two to call.
     */
    public enum Status {
        normal,
        select
    }

    ;
    public Status mStatus = Status.normal;
    private ReFreshGridView mGv;
    private BoxAlbumPhotosFragAdapter mAdapter;
    public static final String TYPE_VIDEO = "TYPE_VIDEO";
    public static final String TYPE_IMAGE = "TYPE_IMAGE";
    /**
     * Always overwritten in init: TYPE_IMAGE when the fragment has no arguments, otherwise the
     * PARAM_TYPE argument.
     */
    private String mType = TYPE_VIDEO;
    public static final String PARAM_TYPE = "PARAM_TYPE";
    public static final String PARAM_ID = "PARAM_ID";
    public static final String TAG = BoxAlbumPhotosFragment.class.getSimpleName();
    /**
     * Shared with the download thread and holds at most 100 pending videos; download() fills it
     * with addAll, which on an ArrayBlockingQueue throws IllegalStateException once it is full
     * instead of waiting.
     */
    private BlockingQueue<BoxAlbumPhotoModel> mBlockQueue = new ArrayBlockingQueue<BoxAlbumPhotoModel>(100);

    /**
     * Created only for TYPE_VIDEO in init, so it stays null for images; onDestroy checks for null
     * before stopping it.
     */
    private VideoDownloadUtil mVideoDownloadUtil = null;
    private RelativeLayout mRlControlBar;
    private ImageButton mIbDownload;
    private ImageButton mIbDelete;
    private TextView mTvUpload;
    private TextView mTvSelect;
    private View mEmptyView = null;

    @Override
    protected int getViewId() {
        return R.layout.fragment_box_album_photos;
    }

    @Override
    protected void init() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            mType = TYPE_IMAGE;
        } else {
            mType = bundle.getString(PARAM_TYPE);
        }

        mGv = (ReFreshGridView) findViewById(R.id.gv);
        // setClipToPadding(false) lets cells scroll through the 3dp top padding instead of being
        // clipped at it.
        mGv.getGridView().setPadding(0, DipUtil.getIntDip(3), 0, 0);
        mGv.getGridView().setNumColumns(3);
        mGv.getGridView().setClipToPadding(false);
        mGv.getGridView().setVerticalSpacing(DipUtil.getIntDip(2));
        mGv.getGridView().setHorizontalSpacing(DipUtil.getIntDip(2));
        mEmptyView = findViewById(R.id.layout_no_connect);
        mTvSelect = (TextView) findViewById(R.id.tv_select);
        mTvSelect.setOnClickListener(this);

        mRlControlBar = (RelativeLayout) findViewById(R.id.rl_control_bar);

        mIbDownload = (ImageButton) findViewById(R.id.ib_download);
        mIbDelete = (ImageButton) findViewById(R.id.ib_delete);
        mTvUpload = (TextView) findViewById(R.id.tv_upload);
        mIbDownload.setOnClickListener(this);
        mIbDelete.setOnClickListener(this);
        mTvUpload.setOnClickListener(this);

        // Registering this as the observer is what routes selection changes to onDataSetSelected.
        mAdapter = new BoxAlbumPhotosFragAdapter(mType);
        mAdapter.setDataSetObserver(this);
        mGv.setAdapter(mAdapter);

        // First-page request asking for 20 entries from lastModified 0 for the current user, so
        // Constants.getUser() must be set before this fragment starts.
        GetMediaFileListRequest request = new GetMediaFileListRequest();
        request.lastModified = 0;
        // Request type 0 means images and 1 videos; the video branch also creates the download
        // thread, whose constructor starts it immediately.
        if (mType.equals(TYPE_IMAGE)) {
            request.type = 0;
        } else if (mType.equals(TYPE_VIDEO)) {
            request.type = 1;
            mVideoDownloadUtil = new VideoDownloadUtil(mBlockQueue);
        }

        request.userId = Constants.getUser().getId();
        request.count = 20;

        // Only the first-load callback touches the UI here: a null or empty result hides the
        // select toggle and shows the empty view, any other result does the reverse. Load-more,
        // failure and cancel only log.
        task = new GetMediFullListTask2(mGv, request, new OnTaskCompleteListener<ArrayList<BoxAlbumPhotoModel>>() {
            @Override
            public void onTaskComplete(ArrayList<BoxAlbumPhotoModel> result) {

                Log.e(TAG, "onTaskComplete: ");
                showSelectBar(result);
                if (result == null || result.size() == 0){
                    mEmptyView.setVisibility(View.VISIBLE);
                }else {
                    mEmptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTaskLoadMoreComplete(ArrayList<BoxAlbumPhotoModel> result) {

                Log.e(TAG, "onTaskLoadMoreComplete: ");
            }

            @Override
            public void onTaskFailed(String msg, int type) {

                Log.e(TAG, "onTaskFailed: ");
            }

            @Override
            public void onTaskCancel() {

                Log.e(TAG, "onTaskCancel: ");
            }
        });
        task.start();
        mGv.getGridView().setOnItemClickListener(this);
        // Registered on the host activity; onDestroy unregisters it through getActivity(), so both
        // calls must reach the same activity.
        IntentFilter filter = new IntentFilter(ACTION_PARAM_DELETE_ID);
        getActivity().registerReceiver(mDeleteItemReceiver, filter);

    }

    /**
     * The select toggle is shown and enabled only for a non-empty result; null and empty both hide
     * it.
     */
    private void showSelectBar(List result ) {
        if (result != null && result.size() != 0) {
            mTvSelect.setEnabled(true);
            mTvSelect.setVisibility(View.VISIBLE);
        } else {
            mTvSelect.setEnabled(false);
            mTvSelect.setVisibility(View.GONE);
        }
    }

    /**
     * Clears every model's isSelected before switching the adapter mode, so a later select session
     * starts with nothing chosen; it leaves mStatus and the control bar unchanged.
     */
    public void setSelectStatus(boolean selectStatus) {
        List<BoxAlbumPhotoModel> list = mAdapter.getList();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setSelected(false);
            }
        }
        mAdapter.setSelectMode(selectStatus);
    }

    private GetMediFullListTask2 task;

    /**
     * Consumer thread for video downloads; it is static and shares only the queue with the
     * fragment. The constructor calls start(), so creating one is enough to begin taking items.
     */
    public static class VideoDownloadUtil extends Thread {

        /**
         * Checked at the top of each loop pass; because take() blocks, clearing it alone does not
         * end a waiting thread, which is why onDestroy also interrupts it.
         */
        private boolean isRunning = true;

        public VideoDownloadUtil(BlockingQueue<BoxAlbumPhotoModel> queue) {
            Log.e(TAG, "VideoDownloadUtil: init");
            mVideoQueue = queue;
            this.start();
        }

        public void setRunning(boolean isRunning) {
            this.isRunning = isRunning;
        }

        private BlockingQueue<BoxAlbumPhotoModel> mVideoQueue;

        /**
         * Progress, start, finish and failure are only logged; success is reported to the user
         * from run after download returns.
         */
        private FileDownLoadManager.DownloadObserver observer = new FileDownLoadManager.DownloadObserver() {
            @Override
            public void onDownloadFinish(String url, File file) {
                Log.e(TAG, "onDownloadFinish: -->" + url + ":::" + file.getAbsolutePath());
            }

            @Override
            public void onDownloadFail(String url, int errorCode, String msg) {
                super.onDownloadFail(url, errorCode, msg);
                Log.e(TAG, "onDownloadFail: " + msg);
            }

            @Override
            public void onDownloadInProgress(String url, int progress) {
                super.onDownloadInProgress(url, progress);
                Log.e(TAG, "onDownloadInProgress: --->" + progress);
            }

            @Override
            public void onDownloadStart(final String url, int total) {
                super.onDownloadStart(url, total);
                Log.e(TAG, "onDownloadStart: " + url);
            }
        };

        @Override
        public void run() {
            super.run();
            while (isRunning) {
                Log.e(TAG, "run: start downloadutil");
                // If no queue is set, the thread sleeps 5 seconds and checks again rather than
                // calling take on null.
                if (mVideoQueue == null) {
                    try {
                        Thread.sleep(5 * 1000);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    Log.e(TAG, "run: prepare take");
                    // Blocks until download() queues a model; items are handled one at a time in
                    // queue order.
                    BoxAlbumPhotoModel model = mVideoQueue.take();
                    Log.e(TAG, "run: prepare take success");
                    String path = model.getShortFilePath();
                    if (!TextUtils.isEmpty(path)) {
                        File file = null;
                        // The short path is turned into a full box URL, and the last part of that
                        // URL becomes the local file name in the type-specific folder.
                        String uri = Util.appendBoxAddress(path);
                        Log.e(TAG, "run: prepare download ----> " + uri);
                        String fileName = FileUtil.getFilename(uri);
                        // the target directory depends on the media type
                        if (model.getType() == 0) {
                            file = FileDownLoadManager.download(uri, new File(MApplication.getInstance().getPersonalPath(), fileName).getAbsolutePath(), observer);
                        } else if (model.getType() == 1) {
                            file = FileDownLoadManager.download(uri, new File(MApplication.getInstance().getPIP(), fileName).getAbsolutePath(), observer);
                        } else if (model.getType() == 2) {
                            file = FileDownLoadManager.download(uri, new File(MApplication.getInstance().getSIGHT(), fileName).getAbsolutePath(), observer);
                        } else if (model.getType() == 3) {
                            file = FileDownLoadManager.download(uri, new File(MApplication.getInstance().getVIDEO_CALL(), fileName).getAbsolutePath(), observer);
                        }

                        Log.e(TAG, "run: download success!!!" + file.getAbsolutePath());
                        FileUtil.saveVideoToSystemAlbum(file, fileName, false);
                    }
                    Log.e(TAG, "run: download success");
                    // run executes on this worker thread, so the toast is posted to the main
                    // thread where UI calls must happen.
                    MainHandlerUtil.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showOkToast("下载成功");
                        }
                    });
                } catch (InterruptedException e) {
                    // An interrupt from onDestroy lands here; the loop then re-reads isRunning,
                    // which is false by then, and the thread ends.
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if (parent.isClickable() && !mAdapter.isSelectMode()) {
            if (mType.equals(TYPE_IMAGE)) {
                Intent intent = new Intent(getActivity(), BoxAlbumPhotoActivity.class);
                // The cast needs the adapter list to be an ArrayList of Parcelable models.
                intent.putParcelableArrayListExtra("PARAM_DATA", (ArrayList<? extends Parcelable>) mAdapter.getList());
                intent.putExtra("PARAM_POSITION", position);
                intent.putExtra("PARAM_TYPE", mType);
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), BoxAlbumPlayerActivity.class);
                intent.putExtra("PARAM_MODEL", (Parcelable) mAdapter.getList().get(position));
                parent.getContext().startActivity(intent);
            }
        } else {
            BoxAlbumPhotoModel item = mAdapter.getItem(position);
            // Selecting a new item is refused once the adapter reports its maximum reached, but
            // deselecting is always allowed, so the count can only drop at the limit.
            if (!item.isSelected) {
                if (mAdapter.reachMaxiumSelectNum()) {
                    return;
                }
            }
            item.setSelected(!item.isSelected);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only shows a confirmation dialog; the selection is read when the user presses a button, not
     * when this method runs.
     */
    public void download() {
        if (mType.equals(TYPE_IMAGE)) {
            Util.showDialog("是否下载照片至手机相册？", "确定", "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == Dialog.BUTTON_POSITIVE) {
                        List<BoxAlbumPhotoModel> list = getSelectedModels();
                        for (int i = 0; i < list.size(); i++) {
                            // Images are not fetched again: the path of the locally cached copy is
                            // derived from the box URL, and only that file is copied into the
                            // BOX_ALBUM folder.
                            String fileName = Util.appendBoxAddress(list.get(i).getShortFilePath());
                            final String path = FileUtil.urlToFilename(fileName);
                            final String fileShortName = FileUtil.getFilename(path);
                            File file = new File(path);
                            File savePath = new File(MApplication.getInstance().getBOX_ALBUM(), fileShortName);
                            if (file.exists()) {
                                FileUtil.copyFile(file, savePath);
                                // The media scanner broadcast makes the copied file appear in the
                                // phone gallery.
                                AbsApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath.getAbsolutePath())));
                            } else {
                                // A missing cached file shows an error toast for that item and the
                                // loop moves on to the next.
                                ToastUtil.showErrorToast("下载失败");
                            }
                        }
                        ToastUtil.showOkToast("下载成功");
                    } else if (which == Dialog.BUTTON_NEGATIVE) {
                        dialog.dismiss();
                    }
                    // Runs for either button, clearing all selections once the dialog is answered.
                    BoxAlbumPhotosFragment.this.setSelectStatus(false);
                }
            }, getActivity());

        } else if (mType.equals(TYPE_VIDEO)) {
            Util.showDialog("是否下载视频至手机相册？", "是", "否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == Dialog.BUTTON_POSITIVE) {
                        // Video downloads happen on the worker thread; this only queues the
                        // selected models, in list order.
                        mBlockQueue.addAll(getSelectedModels());
                    } else if (which == Dialog.BUTTON_NEGATIVE) {
                        dialog.dismiss();
                    }
                }
            }, getActivity());
        }
    }

    /**
     * Walks indices 0 to mAdapter.getSize() over the adapter list and keeps models whose
     * isSelected is set; a null or empty list gives an empty result.
     */
    private List<BoxAlbumPhotoModel> getSelectedModels() {
        List<BoxAlbumPhotoModel> result = new ArrayList<BoxAlbumPhotoModel>();
        List<BoxAlbumPhotoModel> list = mAdapter.getList();
        if (list == null || list.size() == 0)
            return result;
        for (int i = 0; i < mAdapter.getSize(); i++) {
            BoxAlbumPhotoModel model = list.get(i);
            if (model.isSelected) {
                result.add(model);
            }
        }
        return result;
    }


    /**
     * Same walk as getSelectedModels, but maps each selected item to the local file name of its
     * cached copy, using the same URL-to-file conversion as the image download.
     */
    private ArrayList<String> getSelectModelPath() {
        ArrayList<String> result = new ArrayList<String>();
        List<BoxAlbumPhotoModel> list = mAdapter.getList();
        if (list == null || list.size() == 0)
            return result;
        for (int i = 0; i < mAdapter.getSize(); i++) {
            BoxAlbumPhotoModel model = list.get(i);
            if (model.isSelected) {
                String fileName = model.getShortFilePath();
                String appedName = Util.appendBoxAddress(fileName);
                String localFileName = FileUtil.urlToFilename(appedName);
                result.add(localFileName);
            }
        }
        return result;
    }


    /**
     * Hands the cached file paths of the selected items to AlbumList2Activity under the extra key
     * "list".
     */
    public void upload() {
        ArrayList<String> selectItems = getSelectModelPath();
        Intent i = new Intent(getActivity(), AlbumList2Activity.class);
        i.putExtra("list", selectItems);
        getActivity().startActivity(i);
    }

    /**
     * The message embeds the selected count at the moment the dialog is built. The right button
     * only clears the selection; the left one performs the delete.
     */
    public void delete() {
        final Dialog dialog = Util.createDialog(getActivity(), "是否删除" + getSelectedModels().size() + "个视频?删除后不可恢复", "确定", "取消", null);
        dialog.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectStatus(false);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteMediaFileTask.DeleteMediaFileRequest mRequest;
                mRequest = new DeleteMediaFileTask.DeleteMediaFileRequest();
                mRequest.userId = Constants.getUser().getId();
                mRequest.formId(mAdapter.getList());
                // The delete request runs as its own task, and the selected items are removed from
                // the adapter right away without waiting for its result.
                DeleteMediaFileTask mTask = new DeleteMediaFileTask(getActivity(), mRequest);
                mTask.start();
                mAdapter.removeSelectedItem();
                setSelectStatus(false);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public String getType() {
        return mType;
    }

    @Override
    public void onDataSetSelected(int selectCount) {
        if (selectCount > 0) {
            enableControl();
            if (getActivity() instanceof BoxAlbumActivity) {
                ((BoxAlbumActivity) getActivity()).setEnableControl();
            }
        } else {
            disableControl();
            if (getActivity() instanceof BoxAlbumActivity) {
                ((BoxAlbumActivity) getActivity()).setDisableControl();
            }
        }
    }

    /**
     * Enables download and upload; the delete button is left disabled and drawn with its disabled
     * background in this state too.
     */
    public void enableControl() {
        mIbDownload.setEnabled(true);
        mIbDownload.setClickable(true);
        mIbDownload.setBackgroundResource(R.drawable.box_albumn_btn_download_selector);

        mIbDelete.setEnabled(false);
        mIbDelete.setClickable(false);
        mIbDelete.setBackgroundResource(R.drawable.box_album_btn_del_disabled);

        mTvUpload.setEnabled(true);
        mTvUpload.setClickable(true);
        mTvUpload.setTextColor(getResources().getColor(R.color.box_album_upload_selector));
    }

    /**
     * Turns all three actions off, greying the upload text with a fixed colour since it has no
     * disabled drawable.
     */
    public void disableControl() {
        mIbDownload.setClickable(false);
        mIbDownload.setEnabled(false);
        mIbDownload.setBackgroundResource(R.drawable.box_album_btn_download_disabled);

        mIbDelete.setClickable(false);
        mIbDelete.setEnabled(false);
        mIbDelete.setBackgroundResource(R.drawable.box_album_btn_del_disabled);

        mTvUpload.setClickable(false);
        mTvUpload.setEnabled(false);
        mTvUpload.setTextColor(Color.parseColor("#898989"));

    }

    @Override
    public void onDestroy() {
        if (mVideoDownloadUtil != null) {
            mVideoDownloadUtil.setRunning(false);
            mVideoDownloadUtil.interrupt();
        }
        getActivity().unregisterReceiver(mDeleteItemReceiver);
        super.onDestroy();
    }


    private BroadcastReceiver mDeleteItemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removes at most one model, the first whose uid equals the broadcast id, using the
            // iterator so the list can be changed while walking it.
            if (intent.getAction().equals(ACTION_PARAM_DELETE_ID)) {
                if (mAdapter != null) {
                    if (mAdapter.getList() != null && mAdapter.getList().size() != 0) {
                        String id = intent.getExtras().getString(PARAM_ID);
                        Iterator<BoxAlbumPhotoModel> iterator = mAdapter.getList().iterator();
                        while (iterator.hasNext()) {
                            BoxAlbumPhotoModel model = iterator.next();
                            if (model.uid.equals(id)) {
                                iterator.remove();
                                mAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null && mGv != null) {
            ((BaseActivity) getActivity()).setRefreshView(mGv.getGridView());
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mTvUpload) {
            upload();
            normalStatus();
            setSelectStatus(false);
        } else if (v == mIbDownload) {
            download();
            normalStatus();
        } else if (v == mIbDelete) //delete
        {
            delete();
            normalStatus();
        } else if (v == mTvSelect) {
            if (mStatus == Status.select) {
                normalStatus();
            } else if (mStatus == Status.normal) {
                selectStatus();
            }
        }
    }

    /**
     * Resets the toggle text, leaves select mode, hides the control bar, disables its buttons and
     * tells a SyncRecordActivity host to hide its control text.
     */
    public void normalStatus() {
        mTvSelect.setText("选择");
        mAdapter.setSelectMode(false);
        mRlControlBar.setVisibility(View.GONE);
        mStatus = Status.normal;
        disableControl();
        Activity activity = getActivity();
        if (activity instanceof SyncRecordActivity) {
            ((SyncRecordActivity) activity).hideControlText();
        }
    }

    public void hideControlBar(){

    }


    /**
     * Counterpart of normalStatus; the control bar is shown but its buttons stay disabled until
     * onDataSetSelected reports a selection.
     */
    private void selectStatus() {
        mTvSelect.setText("取消");
        mAdapter.setSelectMode(true);
        mStatus = Status.select;
        mRlControlBar.setVisibility(View.VISIBLE);
        Activity activity = getActivity();
        if (activity instanceof SyncRecordActivity) {
            ((SyncRecordActivity) activity).showControlText("选择照片");
        }
    }

    @Override
    protected void initListeners() {

    }
}
