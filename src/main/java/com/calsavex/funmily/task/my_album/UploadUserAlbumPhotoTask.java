/*
 * Records photos in an album on the album server. The photos are described by a JSON string in the
 * request rather than by model objects, and the task sends that string unchanged. The parse step
 * reads nothing and returns true, and one constructor omits the listener.
 */
package com.calsavex.funmily.task.my_album;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class UploadUserAlbumPhotoTask extends BaseTask<Boolean> {

    public UploadUserAlbumPhotoTask(Context context, BaseRequest request, OnTaskCompleteListener<Boolean> listener) {
        super(context, request, listener);
    }

    public UploadUserAlbumPhotoTask(Context context, BaseRequest request) {
        super(context, request);
    }

    @Override
    protected Boolean praseJson(JSONObject json) throws Throwable {
        return true;
    }

    @Override
    protected void init() {
        super.init();
        // The base setup runs first, and needToast is enabled afterwards for this upload.
        needToast = true;
    }

    @Override
    protected String getApiMethodName() {
        return Constants.myAlbumServerUrl + "album/uploadUserAlbumPhoto";
    }

    public static final class UploadUserAlbumPhotoRequest extends BaseRequest {
        public int platform = 0;

        public String myalbumId;
        public String playerId;
        /**
         * json串，包含图片格式，高度和宽度<br>
         * [{'format':'jpg','size':100,'width':100,'height':100},
         * {'format':'png','size':100,'width':100,'height':100},
         * {'format':'gif','size':100,'width':100,'height':100}]
         * <br>
         * 注意，这个列表的大小与myalbumToken接口的返回key对应，一一对应
         */
        public String photos;

        public UploadUserAlbumPhotoRequest(String myalbumId, String playerId, String photos) {
            this.myalbumId = myalbumId;
            this.playerId = playerId;
            // photos is stored verbatim; it is not parsed or validated here, so a malformed string
            // is passed on as it is.
            this.photos = photos;
        }
    }

}
