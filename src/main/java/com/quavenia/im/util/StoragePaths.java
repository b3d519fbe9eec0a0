/*
 * Lazily created singleton holding six media directories. init resolves them for one app key and
 * user under the app's files directory and creates them. The getters return whatever the last init
 * set.
 */
package com.quavenia.im.util;

import android.content.Context;

import java.io.File;

/** Per-user media directories under <files dir>/<appKey>/<username>/; getters are null before init. */
public class StoragePaths {
    private static StoragePaths instance;

    private File imageDirectory;
    private File videoDirectory;
    private File voiceDirectory;
    private File fileDirectory;
    private File thumbnailDirectory;
    private File videoThumbnailDirectory;

    private StoragePaths() {
    }

    public static synchronized StoragePaths getInstance() {
        // Because getInstance is synchronized, concurrent first calls still create exactly one
        // instance.
        if (instance == null) {
            instance = new StoragePaths();
        }
        return instance;
    }

    public synchronized void init(Context context, String appKey, String username) {
        // App key k1 and user bob give <files dir>/k1/bob/image, .../video and so on. A later init
        // for another user replaces all six directories.
        File root = new File(new File(context.getFilesDir(), appKey), username);
        imageDirectory = makeDir(root, "image");
        videoDirectory = makeDir(root, "video");
        voiceDirectory = makeDir(root, "voice");
        fileDirectory = makeDir(root, "file");
        thumbnailDirectory = makeDir(root, "thumbnail");
        videoThumbnailDirectory = makeDir(root, "video_thumbnail");
    }

    private static File makeDir(File root, String name) {
        File dir = new File(root, name);
        // The result of mkdirs is ignored; it is false when the directory already exists, and the
        // File is returned either way.
        dir.mkdirs();
        return dir;
    }

    public File getImageDirectory() {
        return imageDirectory;
    }

    public File getVideoDirectory() {
        return videoDirectory;
    }

    public File getVoiceDirectory() {
        return voiceDirectory;
    }

    public File getFileDirectory() {
        return fileDirectory;
    }

    public File getThumbnailDirectory() {
        return thumbnailDirectory;
    }

    public File getVideoThumbnailDirectory() {
        return videoThumbnailDirectory;
    }
}
