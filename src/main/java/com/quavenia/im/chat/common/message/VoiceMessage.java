/*
 * Voice message that adds a duration and a recorded flag to FileMessage and supports Android
 * parceling, writing the FileMessage fields first and then duration and the flag.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 语音消息
 */
public class VoiceMessage extends FileMessage implements Parcelable{
	private int duration;
	private int isRecord = NOT_RECORDED;

	public int getDuration() {
		return duration;
	}

	@Override
	public boolean isRecord() {
		// Only a value equal to RECORDED counts; the flag changes through setRecorded or
		// readFromParcel.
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

	VoiceMessage() {
		super();
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public final static Parcelable.Creator<VoiceMessage> CREATOR = new Parcelable.Creator<VoiceMessage>() {
        public final VoiceMessage createFromParcel(Parcel source) {
        	return new VoiceMessage(source);
        }  
  
        public final VoiceMessage[] newArray(int size) {  
            return new VoiceMessage[size];
        }  
    };
    
    private VoiceMessage(Parcel parcel) {
    	this.readFromParcel(parcel);
    }
    
    public void writeToParcel(Parcel parcel, int flags) {
    	super.writeToParcel(parcel, flags);
    	parcel.writeInt(this.duration);
		// Parcels are read by position, so this order of duration then flag must match
		// readFromParcel.
		parcel.writeInt(this.isRecord);
    }
    
    public void readFromParcel(Parcel parcel) {
    	super.readFromParcel(parcel);
    	this.duration = parcel.readInt();
		this.isRecord = parcel.readInt();
    }
}
