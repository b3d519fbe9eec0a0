/*
 * Video message that adds a duration, a thumbnail URL, a remote thumbnail URL and a recorded flag
 * to FileMessage, and can travel through an Android Parcel. Writing and reading both handle the
 * FileMessage fields first and then this class's fields in the same order, and CREATOR rebuilds
 * instances through the private parcel constructor.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 视频消息
 */
public class VideoMessage extends FileMessage implements Parcelable{
	
	private int duration;

	private String thumbnailUrl;

	private String remoteThumbnailUrl;

	/**
	 * Held as an int and compared with RECORDED; any other value, including the initial
	 * NOT_RECORDED, reads as not recorded.
	 */
	private int isRecord = NOT_RECORDED;


	VideoMessage() {
		super();
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}


	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getRemoteThumbnailUrl() {
		return remoteThumbnailUrl;
	}

	public void setRemoteThumbnailUrl(String remoteThumbnailUrl) {
		this.remoteThumbnailUrl = remoteThumbnailUrl;
	}

	@Override
	public boolean isRecord() {
		if(RECORDED == isRecord)
			return true;
		return false;
	}

	public void setRecorded(){
		this.isRecord = RECORDED;
	}

	public int getRecord() {
		return isRecord;
	}
	
	public static final Creator<VideoMessage> CREATOR = new Creator<VideoMessage>() {
        public final VideoMessage createFromParcel(Parcel source) {
        	return new VideoMessage(source);
        }  
  
        public final VideoMessage[] newArray(int size) {  
            return new VideoMessage[size];
        }  
    };
    
    private VideoMessage(Parcel parcel) {
    	readFromParcel(parcel);
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(this.duration);
		dest.writeString(this.thumbnailUrl);
		dest.writeString(this.remoteThumbnailUrl);
		// Field order here must match readFromParcel exactly, since a Parcel is read back by
		// position; a new field has to go at the same spot in both.
		dest.writeInt(this.isRecord);
	}

	public void readFromParcel(Parcel parcel) {
		super.readFromParcel(parcel);
		this.duration = parcel.readInt();
		this.thumbnailUrl = parcel.readString();
		this.remoteThumbnailUrl = parcel.readString();
		this.isRecord = parcel.readInt();
	}
}
