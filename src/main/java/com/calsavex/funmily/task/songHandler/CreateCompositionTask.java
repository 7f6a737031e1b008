/*
 * Creates a full composition record on the server through createComposition from a locally
 * recorded VideoCopysModel. The request constructor copies song and video fields from the model
 * and adds the current box device id from Constants. It also packs the single file name into a
 * JSON array string with Gson. praseJson reads uid, path and frontCover directly from the items
 * object of the reply, one level less deep than the short video task.
 */
package com.calsavex.funmily.task.songHandler;

import android.content.Context;

import com.google.gson.Gson;
import com.calsavex.funmily.abs.BaseRequest;
import com.calsavex.funmily.abs.BaseTask;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.model.user.VideoCopysModel;
import com.obtazo.library.interfaces.NotRequestValue;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CreateCompositionTask extends BaseTask<CreateCompositionTask.Composition> {

    public CreateCompositionTask(Context context, BaseRequest request,
                                 OnTaskCompleteListener<Composition> listener) {
        super(context, request, listener);
    }

    public CreateCompositionTask(Context context, BaseRequest request) {
        super(context, request);
    }

    @Override
    protected Composition praseJson(JSONObject jsonObject) throws Throwable {
        Composition result = new Composition();
        // Unlike CreateSightTask, the fields are read from items itself, with no data level below
        // it.
        JSONObject compositionObj = jsonObject.optJSONObject("items");
        result.uid = compositionObj.optString("uid");
        result.path = compositionObj.optString("path");
        result.frontCover = compositionObj.optString("frontCover");
        return result;
    }

    @Override
    protected String getApiMethodName() {
        return "composition/compositionHandler/createComposition";
    }

    public static class Composition implements Serializable {
        public String uid;
        public String path;
        public String frontCover;
    }

    public static class CreateCompositionRequest extends BaseRequest {

        /**
         * fromType and actionType start at 1 and 0, and no constructor here changes them.
         */
        public int fromType = 1;
        public int actionType = 0;
        /**
         * The constructor sets city and province to empty strings but never assigns playerId or
         * deviceId, so those two stay null.
         */
        public String boxDeviceId, playerId, deviceId, uid, city, province, frontCover;
        public long playedTimes;
        public String songId, songName, songTitle;
        public String fileTypesNames;
        public int playCategory;
        public String requestId;

        /**
         * Held as a field so the constructor can use it to build fileTypesNames.
         */
        @NotRequestValue
        public Gson gson = new Gson();


        public CreateCompositionRequest(VideoCopysModel videoCopysModel,
                                        String requestId, String fileName) {
            this.uid = videoCopysModel.getUid();
            this.songId = videoCopysModel.getSongId();
            this.songName = videoCopysModel.songName;
            this.songTitle = videoCopysModel.title;
            this.playCategory = videoCopysModel.getSourceType();
            this.playedTimes = videoCopysModel.getVideoTime();
            // single file entry of type "2" carrying the given file name
            List<FileType> fileTypes = new ArrayList<>();
            FileType fileType = new FileType("2", fileName);
            fileTypes.add(fileType);
            // For a file name "a.mp4" this yields a one-element JSON array string such as
            // [{"fileType":"2","fileName":"a.mp4"}].
            fileTypesNames = gson.toJson(fileTypes);
            this.requestId = requestId;
            // Device info from Constants must be non-null when the request is built, because its
            // deviceId is read directly.
            this.boxDeviceId = Constants.getDeviceInfo().deviceId;
            this.city = "";
            this.province = "";
            // frontCover takes the model's cover field, whereas CreateSightRequest uses
            // getServerCover.
            this.frontCover = videoCopysModel.cover;
        }
    }

    /**
     * Serialized by Gson into fileTypesNames; its field names become the JSON keys.
     */
    public static class FileType {
        public String fileType;
        public String fileName;

        public FileType(String fileType, String fileName) {
            this.fileType = fileType;
            this.fileName = fileName;
        }
    }

}
