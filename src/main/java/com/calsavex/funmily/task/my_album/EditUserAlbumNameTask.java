/*
 * Renames an album on the album server. The request identifies the album by id, owner and creation
 * time and carries the new name. The reply body is not read, and true is returned.
 */
package com.calsavex.funmily.task.my_album;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class EditUserAlbumNameTask extends BaseTask<Boolean> {

    public EditUserAlbumNameTask(Context context, BaseRequest request, OnTaskCompleteListener<Boolean> listener) {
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
        // The action name is appended to Constants.myAlbumServerUrl, so all the album tasks shown
        // here share that one base.
        return Constants.myAlbumServerUrl + "album/editUserAlbumName";
    }

    public static final class EditUserAlbumNameRequest extends BaseRequest {
        public int platform = 0;

        public String myalbumId;
        public String playerId;
        public String name;
        /**
         * 相册创建时间，标志到毫秒
         */
        public long createTime;

        public EditUserAlbumNameRequest(String myalbumId, String playerId, String name, long createTime) {
            this.myalbumId = myalbumId;
            this.playerId = playerId;
            // The new name is passed on as given; its length and emptiness are not checked here.
            this.name = name;
            this.createTime = createTime;
        }
    }

}
