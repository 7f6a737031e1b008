/*
 * Holds one box-album media item (title, size, path, screenshot, duration, modification time, type
 * and selection flag) and lets it pass between Android components as a Parcel. writeToParcel and
 * the Parcel constructor must handle the same fields in the same order, ending with the inherited
 * uid. CREATOR uses that constructor to rebuild single items and arrays.
 */
package com.calsavex.funmily.model.box_album;

import android.os.Parcel;
import android.os.Parcelable;

import com.calsavex.funmily.abs.BaseModel;
import com.obtazo.library.interfaces.NotDBValue;

public class BoxAlbumPhotoModel extends BaseModel implements Parcelable{
    /**
     * Codes 0 to 3 that name item sources; type is a plain int and is not checked against them.
     */
    @NotDBValue
    public static final int SOURCE_TYPE_KTV = 0;
    @NotDBValue
    public static final int SOURCE_TYPE_PIP = 1;
    @NotDBValue
    public static final int SOURCE_TYPE_SIGHT = 2;
    @NotDBValue
    public static final int SOURCE_TYPE_VIDEO_CALL = 3;

    public String duration;

    public String title;

    public String size;

    public String shortFilePath;

    public String videoScreenShot;

    /**
     * Boxed so it can be null; writeValue records that null in the parcel.
     */
    public Long lastModified;

    public int type;

    public boolean isSelected;

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getShortFilePath() {
        return shortFilePath;
    }

    public void setShortFilePath(String shortFilePath) {
        this.shortFilePath = shortFilePath;
    }

    public String getVideoScreenShot() {
        return videoScreenShot;
    }

    public void setVideoScreenShot(String videoScreenShot) {
        this.videoScreenShot = videoScreenShot;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.duration);
        dest.writeString(this.title);
        dest.writeString(this.size);
        dest.writeString(this.shortFilePath);
        dest.writeString(this.videoScreenShot);
        // writeValue tags the value's type, so a null Long survives the round trip, whereas
        // writeLong would throw on unboxing null.
        dest.writeValue(this.lastModified);
        dest.writeInt(this.type);
        // The flag is stored as byte 1 or 0; the constructor maps any non-zero byte back to true.
        dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
        dest.writeString(this.uid);
    }

    public BoxAlbumPhotoModel() {
    }

    /**
     * Reads fields strictly in the order writeToParcel wrote them; a new field needs the same
     * position in both, or every later read gets shifted data.
     */
    protected BoxAlbumPhotoModel(Parcel in) {
        this.duration = in.readString();
        this.title = in.readString();
        this.size = in.readString();
        this.shortFilePath = in.readString();
        this.videoScreenShot = in.readString();
        this.lastModified = (Long) in.readValue(Long.class.getClassLoader());
        this.type = in.readInt();
        this.isSelected = in.readByte() != 0;
        this.uid = in.readString();
    }

    /**
     * Required by the Parcelable contract: createFromParcel rebuilds an item and newArray sizes a
     * typed array.
     */
    public static final Creator<BoxAlbumPhotoModel> CREATOR = new Creator<BoxAlbumPhotoModel>() {
        @Override
        public BoxAlbumPhotoModel createFromParcel(Parcel source) {
            return new BoxAlbumPhotoModel(source);
        }

        @Override
        public BoxAlbumPhotoModel[] newArray(int size) {
            return new BoxAlbumPhotoModel[size];
        }
    };
}
