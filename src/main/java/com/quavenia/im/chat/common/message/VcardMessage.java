/*
 * Adds nothing to FileMessage except its Parcelable CREATOR, which rebuilds a vCard message from
 * FileMessage's parcel fields.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 名片消息: a vCard file sent like any other file.
 */
public class VcardMessage extends FileMessage implements Parcelable {

    /**
     * Package-private; JXMessageUtil.createMessage makes it for the VCARD type.
     */
    VcardMessage() {
        super();
    }

    public static final Creator<VcardMessage> CREATOR = new Creator<VcardMessage>() {
        public VcardMessage createFromParcel(Parcel source) {
            return new VcardMessage(source);
        }

        public VcardMessage[] newArray(int size) {
            return new VcardMessage[size];
        }
    };

    private VcardMessage(Parcel parcel) {
        readFromParcel(parcel);
    }
}
