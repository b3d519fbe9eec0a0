/*
 * Sends every log line to logcat under one tag and, once a directory is set, appends it to the
 * day's file with a timestamp and a level letter. Info, warning and error lines always go out.
 * Debug lines are dropped before any formatting unless debug mode is on. Module, tag and method
 * are joined into a bracketed prefix, and all file writes share one class-wide lock.
 */
package com.quavenia.im.util.log;

import android.util.Log;

import com.quavenia.im.util.DateUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK logging: to android.util.Log and, once a log directory is set, appended to one file per day
 * (yyyy-MM-dd.log). Debug lines are written only in debug mode.
 */
public class JXLog {
    public enum Module {
        message, mcs, config, login, conversation, groupchat, chatroom, conference, contact
    }

    private static final String TAG = "JXIM";
    /**
     * Both fields are volatile, so a mode or directory set on one thread is seen by loggers on any
     * other.
     */
    private static volatile boolean debugMode;
    private static volatile File logDirectory;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setLogDirectory(File directory) {
        // Throws NullPointerException on null. If the directory cannot be created, later writes
        // fail to open the file and report that only to logcat.
        directory.mkdirs();
        logDirectory = directory;
    }

    public static String getCurrentDayFilepath() {
        // Read once into a local so the null check and the path use the same directory even if
        // another thread changes it meanwhile.
        File dir = logDirectory;
        return dir == null ? null : new File(dir, DateUtil.getDate() + ".log").getAbsolutePath();
    }

    public static void d(String text) {
        if (debugMode) {
            Log.d(TAG, text);
            write("D", text, null);
        }
    }

    public static void d(Module module, String tag, String method, String text) {
        if (debugMode) {
            String line = format(module, tag, method, text);
            Log.d(TAG, line);
            write("D", line, null);
        }
    }

    public static void i(Module module, String tag, String method, String text) {
        String line = format(module, tag, method, text);
        Log.i(TAG, line);
        write("I", line, null);
    }

    public static void w(Module module, String tag, String method, String text) {
        String line = format(module, tag, method, text);
        Log.w(TAG, line);
        write("W", line, null);
    }

    public static void e(Module module, String tag, String method, String text) {
        e(module, tag, method, text, null);
    }

    public static void e(Module module, String tag, String method, String text, Throwable t) {
        String line = format(module, tag, method, text);
        Log.e(TAG, line, t);
        write("E", line, t);
    }

    private static String format(Module module, String tag, String method, String text) {
        // Example: (message, "Chat", "send", "ok") gives "[message][Chat][send] ok".
        return "[" + module + "][" + tag + "][" + method + "] " + text;
    }

    /**
     * synchronized so lines from different threads do not interleave in the file. Each call opens
     * the file in append mode and closes it again.
     */
    private static synchronized void write(String level, String line, Throwable t) {
        String path = getCurrentDayFilepath();
        // Without a directory nothing reaches a file, but the line has already gone to logcat.
        if (path == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (PrintWriter out = new PrintWriter(new FileWriter(path, true))) {
            out.println(time + " " + level + " " + line);
            if (t != null) {
                t.printStackTrace(out);
            }
        } catch (IOException e) {
            // Only opening the file can throw here, because PrintWriter keeps write errors to
            // itself. The failure goes to logcat and the logging call returns normally.
            Log.e(TAG, "cannot write log file " + path, e);
        }
    }
}
