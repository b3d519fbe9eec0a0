/*
 * Carries one message event as a mutable pair of an Event kind and its JXMessage; both stay null
 * until the setters run, and nothing here checks them.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.message.JXMessage;

/** One message event handed to a JXEventListner: what happened and to which message. */
public class JXEventNotifier {
    public enum Event {
        MESSAGE_NEW, MESSAGE_DELIVERIED, MESSAGE_DISPLAYED, MESSAGE_BURNED, MESSAGE_OFFLINE, MESSAGE_PUSH
    }

    private Event event;
    private JXMessage data;

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public JXMessage getData() {
        return data;
    }

    public void setData(JXMessage data) {
        this.data = data;
    }
}
