/*
 * A message that adds one text field to the base message. It parcels and unparcels that text after
 * all of the base fields, and its CREATOR rebuilds a TextMessage, not a plain JXMessage.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 文本消息
 */
public class TextMessage extends JXMessage implements Parcelable {
    private String content;

    /**
     * @return get text content
     */
    public String getContent() {
        return content;
    }

    /**
     * @param content 消息文本内容
     */
    public void setContent(String content) {
        this.content = content;
    }

    @SuppressWarnings("unused")
    public static final Creator<TextMessage> CREATOR = new Creator<TextMessage>() {
        @Override
        public TextMessage createFromParcel(Parcel in) {
            return new TextMessage(in);
        }

        @Override
        public TextMessage[] newArray(int size) {
            return new TextMessage[size];
        }
    };

    /**
     * Calls the no-argument super constructor and then reads, so the overridden readFromParcel
     * runs after this class is fully initialised.
     */
    private TextMessage(Parcel in) {
        readFromParcel(in);
    }

    TextMessage() {
    }

    /**
     * content must be written last, after every base field, because readFromParcel reads it only
     * after super.readFromParcel has finished.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.content);
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        this.content = parcel.readString();
    }

    /**
     * Appends content after the base text's closing brace, so it appears outside the braces.
     */
    @Override
    public String toString() {
        StringBuffer strbuff = new StringBuffer();
        strbuff.append(super.toString());
        strbuff.append(",content:");
        strbuff.append(content);
        return strbuff.toString();
    }
}
