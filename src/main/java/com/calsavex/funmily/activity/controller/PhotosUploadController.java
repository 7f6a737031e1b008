/*
 * Uploads a list of local photos to a user album in stages: it fetches one upload token per file,
 * hands the files and tokens to UploadPhoto_WS, and on completion saves the photo URLs to the
 * album, also setting the cover when the album was empty. isFinishUpload works as a busy flag, so
 * uploadPicture refuses a second batch while one is running. It is cleared when a batch starts and
 * set again when the token step fails, is cancelled or returns no tokens, or when the final save
 * ends. list_pic, list_token and albumModel carry the batch between stages, with token i paired
 * with file i and URL i mapped back to list_pic i.
 */
package com.calsavex.funmily.activity.controller;

import com.google.gson.Gson;
import com.calsavex.funmily.activity.util.LogUtil;
import com.calsavex.funmily.activity.util.UploadPhoto_WS;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.Token;
import com.calsavex.funmily.model.TokenModel;
import com.calsavex.funmily.model.my_album.AlbumModel;
import com.calsavex.funmily.task.my_album.EditUserAlbumCoverTask;
import com.calsavex.funmily.task.my_album.MyalbumTokenTask;
import com.calsavex.funmily.task.my_album.UploadUserAlbumPhotoTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.PhotoManager;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 照片上传  单例
 * 按步骤执行
 * 1.获取上传Token
 * 2.上传图片
 * 3.编辑相册封面
 * 4.上传图片信息
 */

public class PhotosUploadController implements UploadPhoto_WS.UploadFileWSManager {

    /**
     * After uploadPicture, each image entry here is the path of its rotated cache copy, not the
     * selected file.
     */
    private final ArrayList<String> list_pic = new ArrayList<String>();//待上传的照片
    private ArrayList<Token> list_token;//待上传返回的token
    private AlbumModel albumModel;//相册模型

    public boolean isFinishUpload = true;//已完成上传照片，且通知后台上传照片信息
    public boolean isAddOrDelete;//编辑相册页面  是否新增或删除照片
    public boolean isChange;//编辑相册页面调用相册列表页面是否可修改数据

    // --------------开始上传照片--------------
    public boolean uploadPicture(AlbumModel albumModel, ArrayList<String> list) {
        if (!isFinishUpload) {
            LogUtil.e("photos is uploading");
            return false;
        }

        // Example: an album with 95 photos and 6 selected gives 101, which is over the limit, so
        // the batch is refused with a toast.
        if (list.size() + albumModel.photoCount > 100L) {
            ToastUtil.showErrorToast("相册中最多可以上传100张照片");
            return false;
        }

        this.albumModel = albumModel;
        isFinishUpload = false;
        list_pic.clear();
        list_pic.addAll(list);

        //旋转图片 保存旋转后的地址
        String cache = MApplication.getInstance().getCachePath();
        File file;
        File cacheFile;
        String name_lower;
        // Only existing files with one of these extensions, in any case, are rotated into a cache
        // copy named myalbum_ plus the current time plus the file name. Replacing the path at the
        // same index keeps the list order, and any other path is uploaded as it is.
        for (int i = 0; i < list_pic.size(); i++) {
            file = new File(list_pic.get(i));

            name_lower = file.getName().toLowerCase();
            if ((name_lower.endsWith(".jpg") || name_lower.endsWith(".png") || name_lower.endsWith(".gif") || name_lower.endsWith(".jpeg"))
                    && file.exists()) {
                cacheFile = new File(cache, "myalbum_" + System.currentTimeMillis() + file.getName());
                PhotoManager.rotatePhoto(file, cacheFile);
                list_pic.remove(i);
                list_pic.add(i, cacheFile.getAbsolutePath());
            }
        }

        //1.获取Token
        getUploadToken();
        return true;
    }

    //----------------------1.获取上传Token--------------------------
    public void getUploadToken() {
        String userId = Constants.getUser().getUid();
        //获取文件后缀名
        String extensionList = "";
        String filePath;
        for (int i = 0; i < list_pic.size(); i++) {
            filePath = list_pic.get(i);
            // Builds a #-separated list of extensions in list order, e.g. a.jpg and b.PNG give
            // "#jpg#PNG", then "jpg#PNG" below. A path with no dot contributes the whole path.
            extensionList += "#" + filePath.substring(filePath.lastIndexOf(".") + 1);
        }
        // An empty list leaves the string empty instead of cutting it.
        extensionList = extensionList.length() > 1 ? extensionList.substring(1) : extensionList;

        MyalbumTokenTask.MyalbumTokenRequest request = new MyalbumTokenTask.MyalbumTokenRequest(userId, extensionList);
        MyalbumTokenTask task = new MyalbumTokenTask(MApplication.getInstance(), request);
        task.addListenerWithOutPost(new OnTaskCompleteListener<TokenModel>() {
            @Override
            public void onTaskCancel() {
                isFinishUpload = true;
            }

            @Override
            public void onTaskLoadMoreComplete(TokenModel result) {

            }

            @Override
            public void onTaskFailed(String msg, int errorCode) {
                isFinishUpload = true;
            }

            @Override
            public void onTaskComplete(TokenModel tokenModel) {
                // Only a non-empty token list moves on to the upload. Otherwise the busy flag is
                // released here.
                if (tokenModel != null && tokenModel.token_list != null
                        && tokenModel.token_list.size() > 0) {
                    //2.上传图片
                    upload(tokenModel);
                } else {
                    ToastUtil.showErrorToast("获取上传图片Token失败");
                    isFinishUpload = true;
                }
            }
        });
        task.needToast = false;
        task.start();
    }

    //-----------------------2.上传图片-----------------------------
    private void upload(final TokenModel tokenModel) {
        String fileName = "";
        list_token = tokenModel.token_list;
        Token token;
        // Tokens are paired with files by position, so token i uploads list_pic entry i.
        for (int i = 0; i < list_token.size(); i++) {
            token = list_token.get(i);
            token.file = new File(list_pic.get(i));//设置要上传的照片
            fileName += "#" + token.fileName;//服务器保存的名字
        }

        // Drops the leading #, e.g. "#x#y" becomes "x#y".
        final String names = fileName == null || fileName.length() <= 1 ? fileName : fileName.substring(1);

        //上传照片
        MainHandlerUtil.post(new Runnable() {
            @Override
            public void run() {
                //在主线程 执行
                new UploadPhoto_WS(list_token, tokenModel.requestId, names, PhotosUploadController.this)
                        .startUpload();
            }
        });
    }

    // -----------------------上传照片完成-----------------------
    @Override
    public void onUploadFileComplete(String requestId, String fileName, String fileNames) {
        // Photo URLs are built from the fixed prefix and each token's server file name, in token
        // order, so URL i belongs to list_pic entry i.
        ArrayList<String> photos = new ArrayList<String>();
        for (Token token : list_token) {
            photos.add(Constants.myalbumPhotoPreUrl + token.fileName);
        }

        //3.保存图片信息到服务器
        uploadPhoto(photos);
    }

    //--------------------3.编辑封面-----------------------
    private void editCover(String path) {
        // A null cover path is sent as an empty string.
        if (path == null) {
            path = "";
        }

        String albumId = albumModel.myalbumId;
        String userId = Constants.getUser().getUid();
        long createTime = albumModel.createTime;

        EditUserAlbumCoverTask.EditUserAlbumCoverRequest request = new EditUserAlbumCoverTask.EditUserAlbumCoverRequest(albumId, userId,
                path, createTime);
        EditUserAlbumCoverTask task = new EditUserAlbumCoverTask(MApplication.getInstance(), request);
        final String coverPath = path;
        task.addListenerWithOutPost(new OnTaskCompleteListener<Boolean>() {
            @Override
            public void onTaskCancel() {

            }

            @Override
            public void onTaskLoadMoreComplete(Boolean result) {

            }

            @Override
            public void onTaskFailed(String msg, int errorCode) {
            }

            @Override
            public void onTaskComplete(Boolean result) {
                // Only a successful edit updates the local cover and sets isChange. A failure
                // leaves both as they were.
                albumModel.photoCover = coverPath;
                isChange = true;
            }
        });
        task.needToast = false;
        task.start();
    }

    //-----------------------4.上传照片到服务器-----------------------------

    private void uploadPhoto(final ArrayList<String> photos) {
        String albumId = albumModel.myalbumId;
        String userId = Constants.getUser().getUid();
        String urls = new Gson().toJson(photos);
        // The first new photo becomes the cover only when the album was empty. That request runs
        // alongside the save request below, not after it.
        if (albumModel.photoCount == 0) {
            //修改封面
            editCover(photos.get(0));
        }

        UploadUserAlbumPhotoTask.UploadUserAlbumPhotoRequest request = new UploadUserAlbumPhotoTask.UploadUserAlbumPhotoRequest(albumId, userId, urls);
        UploadUserAlbumPhotoTask task = new UploadUserAlbumPhotoTask(MApplication.getInstance(), request);
        task.addListenerWithOutPost(new OnTaskCompleteListener<Boolean>() {
            @Override
            public void onTaskCancel() {
                isFinishUpload = true;
            }

            @Override
            public void onTaskLoadMoreComplete(Boolean result) {

            }

            @Override
            public void onTaskFailed(String msg, int errorCode) {
                isFinishUpload = true;
            }

            @Override
            public void onTaskComplete(Boolean aBoolean) {
                isAddOrDelete = true;
                //在本地缓存该图片
                if (photos != null && photos.size() > 0) {
                    for (int i = 0; i < photos.size(); i++) {
                        String fileName = FileUtil.urlToFilename(photos.get(i));
                        File localFile = new File(list_pic.get(i));
                        // Each rotated cache copy is renamed to the cache name of its remote URL so it is
                        // not downloaded again; this relies on index alignment with list_pic.
                        // Files that were not copied into the cache stay where they are.
                        if (localFile.getName().startsWith("myalbum_")
                                && new File(MApplication.getInstance().getCachePath()).getAbsolutePath().equals(localFile.getParent())) {
                            FileUtil.renameTo(localFile, new File(fileName));
                        }
                    }
                }

                // The busy flag is released only after the local cache copies are renamed, just
                // before the success toast.
                isFinishUpload = true;
                ToastUtil.showOkToast("上传成功");
            }
        });
        task.needToast = false;
        task.start();

    }

    /**
     * Progress reports from the uploader are ignored.
     */
    @Override
    public void transferred(long totalSize, long completeSize, int failedNum, int successNum, int totalNum) {
    }

    //----------------单例--------------//
    public static PhotosUploadController getInstance() {
        // Created on the first call and shared afterwards, so the busy flag covers every caller.
        if (photosUploadController == null) {
            photosUploadController = new PhotosUploadController();
        }
        return photosUploadController;
    }

    public static PhotosUploadController photosUploadController;
}
