/*
 * Immutable holder that JXHttpClient.execute fills from a finished response; callers must check
 * getCode to judge success, because execute does not throw on error statuses.
 */
package com.quavenia.im.chat.common.http;

/** An HTTP answer: the status code and the body text. */
public class JXResponseEntity {
    private final int code;
    private final String content;

    public JXResponseEntity(int code, String content) {
        this.code = code;
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "code=" + code + ", content=" + content;
    }
}
