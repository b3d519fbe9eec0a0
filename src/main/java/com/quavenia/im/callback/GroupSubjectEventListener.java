package com.quavenia.im.callback;

/** Implemented by the app and registered through JXImManager; callbacks come with later issues. */
public interface GroupSubjectEventListener {
}
