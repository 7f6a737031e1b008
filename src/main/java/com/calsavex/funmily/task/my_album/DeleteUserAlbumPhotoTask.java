/*
 * Removes photos from one album on the album server. The response is not read, and success is
 * reported as true.
 */
package com.calsavex.funmily.task.my_album;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class DeleteUserAlbumPhotoTask extends BaseTask<Boolean> {

    public DeleteUserAlbumPhotoTask(Context context, BaseRequest request, OnTaskCompleteListener<Boolean> listener) {
        super(context, request, listener);
    }

    @Override
    protected Boolean praseJson(JSONObject json) throws Throwable {
        return true;
    }

    @Override
    protected void init() {
        super.init();
        needToast = true;
    }

    @Override
    protected String getApiMethodName() {
        // The album endpoints share the Constants.myAlbumServerUrl prefix, unlike the myMsg tasks,
        // which return a bare path.
        return Constants.myAlbumServerUrl + "album/deleteUserAlbumPhoto";
    }

    public static final class DeleteUserAlbumPhotoRequest extends BaseRequest {
        public int platform = 0;

        public String myalbumId;
        public String playerId;
        /**
         * photoIds is a single String; the task passes it on as given and does not split or check
         * it.
         */
        public String photoIds;

        public DeleteUserAlbumPhotoRequest(String myalbumId, String playerId, String photoIds) {
            this.myalbumId = myalbumId;
            this.playerId = playerId;
            this.photoIds = photoIds;
        }
    }

}
