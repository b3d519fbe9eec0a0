/*
 * Mutable username and nickname holder that can cross process or Bundle boundaries as a
 * Parcelable: writeToParcel writes the two strings and CREATOR reads them back in the same order.
 */
package com.quavenia.im.chat.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user, as the sender or receiver of a message or a contact; parcelled inside JXMessage.
 */
public class JXContact implements Parcelable {
    private String username;
    private String nickname;

    public JXContact() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order matters: createFromParcel reads username and then nickname, so both sides must
        // change together; null strings survive the round trip.
        dest.writeString(username);
        dest.writeString(nickname);
    }

    public static final Creator<JXContact> CREATOR = new Creator<JXContact>() {
        @Override
        public JXContact createFromParcel(Parcel in) {
            JXContact contact = new JXContact();
            contact.username = in.readString();
            contact.nickname = in.readString();
            return contact;
        }

        @Override
        public JXContact[] newArray(int size) {
            return new JXContact[size];
        }
    };
}
