/*
 * Derives the local file name for a downloaded URL and manages the current user's media
 * directories through the StoragePaths singleton. ensureCreated sets up StoragePaths for the
 * current app key and XMPP user. deleteAll calls it first, so the directory getters point at that
 * user's directories before it empties them.
 */
package com.quavenia.im.chat.common.file;

import android.net.Uri;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.util.StoragePaths;

import org.jivesoftware.smack.util.MD5;

import java.io.File;

/**
 * Local names of downloaded files: the MD5 of the remote URL plus the URL's file extension, kept
 * in the current user's StoragePaths directories.
 */
public class RemoteFileNames {
    /** "http://h/a/b.jpg?x=1" gives "<md5 of the url>.jpg". */
    public static String nameFor(String remoteUrl) {
        String segment = Uri.parse(remoteUrl).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        // The whole URL, query included, is hashed, so the same file reached through two different
        // query strings gets two local names.
        return MD5.hex(remoteUrl) + (dot < 0 ? "" : segment.substring(dot));
    }

    /** Makes sure the current user's media directories exist; StoragePaths.init creates what is missing. */
    public static void ensureCreated() {
        StoragePaths.getInstance().init(JXApplication.getInstance().getContext(), JXConfigManager.getInstance().getAppKey(),
                JXEntityFactory.getInstance().getSession().getCurrentXmppUsername());
    }

    /** Clears the local cache: deletes every file kept in the current user's media directories. */
    public static void deleteAll() {
        ensureCreated();
        StoragePaths paths = StoragePaths.getInstance();
        File[] directories = {paths.getImageDirectory(), paths.getVideoDirectory(), paths.getVoiceDirectory(),
                paths.getFileDirectory(), paths.getThumbnailDirectory(), paths.getVideoThumbnailDirectory()};
        for (File directory : directories) {
            // Only the entries directly inside each directory are deleted; the six directories
            // themselves remain.
            for (File file : directory.listFiles()) {
                file.delete();
            }
        }
    }
}
