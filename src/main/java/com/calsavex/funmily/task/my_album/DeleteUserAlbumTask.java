/*
 * Deletes a whole album on the album server, identified by album id, owner and creation time. The
 * reply is not parsed, and the parse step returns true.
 */
package com.calsavex.funmily.task.my_album;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class DeleteUserAlbumTask extends BaseTask<Boolean> {

    public DeleteUserAlbumTask(Context context, BaseRequest request, OnTaskCompleteListener<Boolean> listener) {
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
        // The path follows the same prefixed scheme as the other album tasks; only the trailing
        // action name differs.
        return Constants.myAlbumServerUrl + "album/deleteUserAlbum";
    }

    public static final class DeleteUserAlbumRequest extends BaseRequest {
        public int platform = 0;

        public String myalbumId;
        public String playerId;
        /**
         * 相册创建时间，标志到毫秒
         */
        public long createTime;

        public DeleteUserAlbumRequest(String myalbumId, String playerId, long createTime) {
            this.myalbumId = myalbumId;
            this.playerId = playerId;
            // createTime is stored as the raw long the caller gives; nothing here converts it or
            // checks its unit.
            this.createTime = createTime;
        }
    }

}
