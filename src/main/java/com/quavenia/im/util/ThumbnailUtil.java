/*
 * Turns a local image or video into a JPEG thumbnail whose longer side is at most 240 pixels.
 * decodeImage subsamples large images while decoding, videoFrame takes a single frame, and
 * thumbnailPath scales the result and writes it. Every failure is logged or mapped to null instead
 * of thrown.
 */
package com.quavenia.im.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.quavenia.im.util.log.JXLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Makes scaled JPEG thumbnails of local images and videos. */
public class ThumbnailUtil {
    public enum ThumbnailType {
        Image, Video
    }

    private static final int MAX_SIDE = 240;

    /** Writes "<source name>_thumb.jpg" into dir; returns its path, or null when it cannot be made. */
    public static String thumbnailPath(File dir, ThumbnailType type, String sourcePath) {
        if (sourcePath == null) {
            return null;
        }
        Bitmap source = type == ThumbnailType.Video ? videoFrame(sourcePath) : decodeImage(sourcePath);
        if (source == null) {
            JXLog.w(JXLog.Module.message, "thumbnail", "create", "cannot decode " + sourcePath);
            return null;
        }
        // Scale never exceeds 1, so small sources keep their size. For example, 1920x1080 gives
        // 0.125 and becomes 240x135, while 100x50 stays 100x50.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(source.getWidth(), source.getHeight()));
        // Math.max(1, ...) keeps a side from rounding to 0; for example, 4000x10 becomes 240x1.
        Bitmap thumb = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
        dir.mkdirs();
        // The name comes from the source file name alone, e.g. clip.mp4 gives clip.mp4_thumb.jpg,
        // so two sources with the same name write the same file in dir.
        File out = new File(dir, new File(sourcePath).getName() + "_thumb.jpg");
        try (FileOutputStream os = new FileOutputStream(out)) {
            // JPEG quality is 80; if compress returns false, the result is null.
            if (!thumb.compress(Bitmap.CompressFormat.JPEG, 80, os)) {
                return null;
            }
        } catch (IOException e) {
            JXLog.e(JXLog.Module.message, "thumbnail", "create", "cannot write " + out, e);
            return null;
        }
        return out.getAbsolutePath();
    }

    private static Bitmap decodeImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only width and height, not the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample doubles while the halved side still reaches 240. A 1920-wide image goes
        // through 2, 4 and 8, and 1920/16 = 120 stops the loop, so it decodes at 240x135;
        // thumbnailPath scales whatever is larger.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // If the bounds pass failed, outWidth and outHeight are -1, so the sample stays 1 and this
        // decode returns null, which thumbnailPath reports.
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap videoFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unreadable path makes setDataSource throw IllegalArgumentException, which the
            // RuntimeException catch handles.
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            JXLog.e(JXLog.Module.message, "thumbnail", "video", "cannot read " + path, e);
            return null;
        } finally {
            // release is attempted on every path, including after a failure.
            try {
                retriever.release();
            } catch (IOException e) {
                JXLog.e(JXLog.Module.message, "thumbnail", "video", "release failed", e);
            }
        }
    }
}
