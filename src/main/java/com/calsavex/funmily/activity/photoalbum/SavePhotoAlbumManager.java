/*
 * Runs queued album uploads one at a time through static shared state. addUploadModel appends a
 * model and starts work only when that model is the sole entry. getTokens requests upload tokens
 * for the head model. getToken pairs each token with the file at the same index and starts
 * UploadPhoto_WS on the main thread. Once all files are sent, saveHomeAlubm posts the album record
 * built from the token file names. On success the head is removed and the next model starts. A
 * failed token or save request moves the head to list_failed, where retry can queue it again. One
 * listener gets start, progress, complete and failed events keyed by uid.
 */
package com.calsavex.funmily.activity.photoalbum;

import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.activity.util.UploadPhoto_WS;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.Token;
import com.calsavex.funmily.model.TokenModel;
import com.calsavex.funmily.model.album.UploadModel;
import com.calsavex.funmily.task.album.SaveHomeAlbumTask;
import com.calsavex.funmily.task.tokenHandler.GetHomeAlbumTokenTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.MainHandlerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SavePhotoAlbumManager implements UploadPhoto_WS.UploadFileWSManager {

    public static SavePhotoAlbumManager savePhotoAlbumManager;
    /**
     * The model currently in flight; getTokens sets it, and the upload, progress and failure
     * callbacks all read it.
     */
    public static UploadModel uploadModel;
    public static UploadPhotoAlbumLisenter uploadPhotoAlbumLisenter;

    public interface UploadPhotoAlbumLisenter {
        void onUploadStart(String str);

        void onProgress(String str, int i);

        void onUploadComplete(String str);

        void onUploadFailed(String str);
    }

    /***
     * 静态实例，单例
     */
    public static SavePhotoAlbumManager getInstance() {
        if (savePhotoAlbumManager == null)
            savePhotoAlbumManager = new SavePhotoAlbumManager();
        return savePhotoAlbumManager;
    }

    public void setUploadPhotoAlbumManager(UploadPhotoAlbumLisenter lisenter) {
        uploadPhotoAlbumLisenter = lisenter;
    }

    /**
     * The head is the upload in progress and the rest wait. A model stays here until its save
     * succeeds or fails.
     */
    public static final List<UploadModel> list = Collections.synchronizedList(new ArrayList<UploadModel>());

    public void addUploadModel(UploadModel um) {
        if (um != null) {
            list.add(um);
            // A size of 1 means nothing was running, so work starts now. Otherwise the completion
            // or failure path reaches this model later.
            if (list.size() == 1) {
                getTokens(list.get(0));
            }
            if (uploadPhotoAlbumLisenter != null) {
                uploadPhotoAlbumLisenter.onUploadStart(um.uid);
            }
        }
    }

    public static final List<UploadModel> list_failed = Collections.synchronizedList(new ArrayList<UploadModel>());


    private void getTokens(UploadModel um) {
        // Progress restarts at 0 for each attempt, including retries.
        um.percent = 0;
        uploadModel = um;
        GetHomeAlbumTokenTask.GetHomeAlbumTokenRequest request = new GetHomeAlbumTokenTask.GetHomeAlbumTokenRequest(uploadModel.fileExt, uploadModel.playerId, uploadModel.imageExts);
        GetHomeAlbumTokenTask task = new GetHomeAlbumTokenTask(MApplication.getInstance(), request, null);
        task.addListenerWithOutPost(getTokenLisenter);
        task.needToast = false;
        task.start();
    }

    /**
     * Tokens for the in-flight model. saveHomeAlubm consumes them from the front: audio (when
     * local), then cover, then pictures.
     */
    private ArrayList<Token> list_token;

    private void getToken(final TokenModel tokenModel) {
        list_token = tokenModel.token_list;
        String str = "";
        // Token i is paired with files_path.get(i), so the server must return tokens in the order
        // of the submitted files. Extra tokens would throw IndexOutOfBoundsException. Names
        // "a.m4a" and "b.jpg" give strNames "a.m4a#b.jpg".
        for (int i = 0; i < list_token.size(); i++) {
            Token token = list_token.get(i);
            token.file = new File(uploadModel.files_path.get(i));
            str = str + "#" + token.fileName;
        }
        if (str != null && str.length() > 1)
            str = str.substring(1);
        final String strNames = str;

        // 在主线程开始上传
        MainHandlerUtil.post(new Runnable() {
            @Override
            public void run() {
                new UploadPhoto_WS(list_token, tokenModel.requestId, strNames, SavePhotoAlbumManager.this).startUpload();
            }
        });
    }

    @Override
    public void onUploadFileComplete(String requestId, String fileNames, String nameSpace) {
        saveHomeAlubm(uploadModel);
    }

    @Override
    public void transferred(long transfeerLength, long thumbPic_fileLength, int baseTransfeerLength, int chunkId, int fileChunkFOS) {
        if (uploadPhotoAlbumLisenter != null) {
            // Example: baseTransfeerLength 50, chunkId 2 and fileChunkFOS 4 give (50 + 100) / 4 =
            // 37.
            int percent = (baseTransfeerLength + (chunkId - 1) * 100) / fileChunkFOS;
            uploadModel.percent = percent;
            uploadPhotoAlbumLisenter.onProgress(uploadModel.uid, uploadModel.percent);
        }
    }

    /** 文件上传完毕后，保存家庭相册 */
    private void saveHomeAlubm(final UploadModel model) {
        SaveHomeAlbumTask.SaveHomeAlbumRequest request = new SaveHomeAlbumTask.SaveHomeAlbumRequest();
        request.templateId = model.templateId;
        request.playerId = model.playerId;
        // This mirrors the check in push(): only local audio was uploaded and took the first
        // token, so only then is a token removed here.
        if (model.m4aPath != null && model.m4aPath.length() > 0) {
            if (!model.m4aPath.startsWith("http")) {
                request.mp3FilePath = Constants.familyCncAudioURL + list_token.get(0).fileName;
                list_token.remove(0);
            } else {
                request.mp3FilePath = model.m4aPath;
            }
        } else {
            request.mp3FilePath = "";
        }
        request.mp3Name = model.mp3Name;
        // After any audio token, the next token belongs to the cover, which push() placed before
        // the pictures.
        request.coverPath = Constants.familyCncImageURL + list_token.get(0).fileName;
        list_token.remove(0);
        request.albumName = model.albumName;
        // For picture tokens x.jpg and y.jpg this yields "['<image URL>x.jpg','<image
        // URL>y.jpg']". With no picture tokens left it yields "[]".
        String picList = "[";
        for (int i = 0; i < list_token.size(); i++) {
            String str = Constants.familyCncImageURL + list_token.get(i).fileName;
            picList += "'" + str + "'";
            if (i != list_token.size() - 1) {
                picList += ",";
            }
        }
        picList += "]";
        request.picFilePath = picList;
        request.lyricFilePath = model.lyricFilePath;
        request.picTitle = "动感相册";

        SaveHomeAlbumTask task = new SaveHomeAlbumTask(MApplication.getInstance(), request, new OnTaskCompleteListener<Boolean>() {

            @Override
            public void onTaskFailed(String errMsg, int code) {
                // A failure goes through onTaskCancel, so both outcomes end in onUploadFailed.
                onTaskCancel();
            }

            @Override
            public void onTaskComplete(Boolean result) {
                if (uploadPhotoAlbumLisenter != null) {
                    uploadPhotoAlbumLisenter.onUploadComplete(model.uid);
                }
                // The model is removed before the next head starts, so the queue moves on only
                // after a finished save.
                list.remove(model);
                if (list.size() > 0) {
                    getTokens(list.get(0));
                }
            }

            @Override
            public void onTaskCancel() {
                onUploadFailed();
            }

            @Override
            public void onTaskLoadMoreComplete(Boolean result) {

            }

        });
        task.needToast = false;
        task.start();
    }


    /**
     * Reports and moves the current head; this is the failure path for both the token request and
     * the save request.
     */
    private void onUploadFailed() {
        if (uploadPhotoAlbumLisenter != null) {
            uploadPhotoAlbumLisenter.onUploadFailed(SavePhotoAlbumManager.uploadModel.uid);
        }
        list_failed.add(uploadModel);
        list.remove(uploadModel);
        if (list.size() > 0) {
            getTokens(list.get(0));
        }
    }


    /**
     * Token results reach getToken; a failure or cancel moves the head to list_failed.
     */
    OnTaskCompleteListener<TokenModel> getTokenLisenter = new OnTaskCompleteListener<TokenModel>() {

        @Override
        public void onTaskFailed(String errMsg, int code) {
            onTaskCancel();
        }

        @Override
        public void onTaskComplete(TokenModel result) {
            SavePhotoAlbumManager.this.getToken(result);
        }

        @Override
        public void onTaskCancel() {
            onUploadFailed();
        }

        @Override
        public void onTaskLoadMoreComplete(TokenModel result) {

        }

    };


    /**
     * 失败列表中动感影集重新上传
     */
    public boolean retry(String uid) {

        // This returns false only when list_failed is empty. An unknown uid still returns true and
        // changes nothing.
        if (list_failed.size() == 0) {
            LogUtil.e("失败列表未发现");
            return false;
        }

        UploadModel model = null;
        for (int i = 0; i < list_failed.size(); i++) {
            if (list_failed.get(i).uid.equals(uid)) {
                model = list_failed.get(i);
                break;
            }
        }
        if (model != null) {
            list_failed.remove(model);
            list.add(model);
            // 仅当队列中没有正在上传的任务时才开始上传
            if (list.size() == 1) {
                getTokens(list.get(0));
            }
        }
        return true;
    }

    /**
     * Always returns true, whether or not a failed model with this uid was found.
     */
    public boolean remove(String uid) {
        UploadModel model = null;
        for (int i = 0; i < list_failed.size(); i++) {
            if (list_failed.get(i).uid.equals(uid)) {
                model = list_failed.get(i);
                break;
            }
        }
        if (model != null) {
            list_failed.remove(model);
        }
        return true;
    }

    /**
     * The active queue is searched first. isFailed is then set according to the list the model was
     * found in, and null is returned when neither list holds the uid.
     */
    public UploadModel getModelByUid(String uid) {
        for (int i = 0; i < list.size(); i++) {
            UploadModel um = list.get(i);
            if (um.uid.equals(uid)) {
                um.isFailed = false;
                return um;
            }
        }
        for (int i = 0; i < list_failed.size(); i++) {
            UploadModel um = list_failed.get(i);
            if (um.uid.equals(uid)) {
                um.isFailed = true;
                return um;
            }
        }
        return null;
    }


}
