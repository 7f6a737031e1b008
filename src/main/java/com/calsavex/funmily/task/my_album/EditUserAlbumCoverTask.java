/*
 * Sets the cover image path of an album on the album server. A second constructor takes no
 * listener, so no completion callback is handed to the base task. The parse step ignores the
 * response and returns true.
 */
package com.calsavex.funmily.task.my_album;

import android.content.Context;

import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class EditUserAlbumCoverTask extends BaseTask<Boolean> {

    public EditUserAlbumCoverTask(Context context, BaseRequest request, OnTaskCompleteListener<Boolean> listener) {
        super(context, request, listener);
    }

    public EditUserAlbumCoverTask(Context context, BaseRequest request) {
        super(context, request);
    }

    @Override
    protected Boolean praseJson(JSONObject json) throws Throwable {
        return true;
    }

    @Override
    protected void init() {
        super.init();
        // The base setup runs first, and needToast is enabled afterwards for this call.
        needToast = true;
    }

    @Override
    protected String getApiMethodName() {
        return Constants.myAlbumServerUrl + "album/editUserAlbumCover";
    }

    public static final class EditUserAlbumCoverRequest extends BaseRequest {
        public int platform = 0;

        public String myalbumId;
        public String playerId;
        public String coverPath;
        /**
         * 相册创建时间，标志到毫秒
         */
        public long createTime;

        /**
         * The constructor fills every field except platform, which keeps its default of 0.
         */
        public EditUserAlbumCoverRequest(String myalbumId, String playerId, String coverPath, long createTime) {
            this.myalbumId = myalbumId;
            this.playerId = playerId;
            this.coverPath = coverPath;
            this.createTime = createTime;
        }
    }

}
