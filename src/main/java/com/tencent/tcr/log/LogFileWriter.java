/*
 * Provides one process-wide log writer, created lazily through a holder class. Every public method
 * locks the instance, so init, writes and flushes never interleave. init chooses the file and
 * opens it for appending. writeLogToFile formats one line into the buffer, and flushLogs pushes
 * the buffer to disk. Any IOException closes the writer, and after that every call does nothing
 * until init runs again.
 */
package com.tencent.tcr.log;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to one file per process: {@code <app files dir>/<dirName>/<tagName>_<fileName>.log}
 * (the external app files dir when there is one). Lines are buffered until {@link #flushLogs()} or
 * until the buffer fills. Write failures are swallowed: logging never throws.
 */
public class LogFileWriter {

    private static final String TAG = "LogFileWriter";

    /**
     * The formatter and date are reused for every line. SimpleDateFormat keeps internal state, so
     * they are only used inside synchronized methods.
     */
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private final Date mDate = new Date();
    private File mFile;
    private Writer mWriter;

    /**
     * The holder class is loaded on the first getInstance call. The JVM runs its static
     * initializer only once, so one instance exists.
     */
    private static class Holder {
        private static final LogFileWriter INSTANCE = new LogFileWriter();
    }

    public static LogFileWriter getInstance() {
        return Holder.INSTANCE;
    }

    private LogFileWriter() {
    }

    /**
     * Opens (appending) the log file. Calling it again closes the previous file first. Without a
     * context nothing is written.
     */
    public synchronized void init(Context context, String dirName, String fileName, String tagName) {
        // Closing first means a re-init that fails, because of a null context or a directory that
        // cannot be made, leaves no writer. Later lines are then dropped.
        close();
        if (context == null) {
            return;
        }
        File base = null;
        try {
            // A RuntimeException here, or a null result, falls back to the internal files dir.
            base = context.getExternalFilesDir(null);
        } catch (RuntimeException ignored) {
        }
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, dirName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create log dir " + dir);
            return;
        }
        // For example, tagName "sdk" and fileName "main" give the file sdk_main.log inside
        // dirName.
        mFile = new File(dir, tagName + "_" + fileName + ".log");
        open();
    }

    /**
     * Buffers one line: time, pid, tid, priority letter, tag and message.
     */
    public synchronized void writeLogToFile(int priority, String tag, String msg) {
        if (mWriter == null) {
            return;
        }
        mDate.setTime(System.currentTimeMillis());
        // The time goes to milliseconds, followed by the pid, the tid, the priority letter and
        // "tag: msg", ending with a newline.
        String line = mTimeFormat.format(mDate) + " " + Process.myPid() + " " + Process.myTid() + " "
                + priorityLetter(priority) + " " + tag + ": " + msg + "\n";
        try {
            mWriter.write(line);
        } catch (IOException e) {
            Log.w(TAG, "write log failed: " + e);
            // After a write failure the writer is closed, so every later line is dropped until
            // init is called again.
            close();
        }
    }

    /**
     * Writes the buffered lines to the file.
     */
    public synchronized void flushLogs() {
        if (mWriter == null) {
            return;
        }
        try {
            mWriter.flush();
        } catch (IOException e) {
            Log.w(TAG, "flush log failed: " + e);
            close();
        }
    }

    private void open() {
        try {
            // The file is opened in append mode with UTF-8 text. The BufferedWriter holds lines
            // until a flush, or until its buffer fills.
            mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mFile, true),
                    Charset.forName("UTF-8")));
        } catch (IOException e) {
            Log.w(TAG, "open log file failed: " + e);
            mWriter = null;
        }
    }

    private void close() {
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (IOException ignored) {
            }
            mWriter = null;
        }
    }

    /**
     * Any priority not listed, including out-of-range values, is written as '?'.
     */
    private static char priorityLetter(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return 'V';
            case Log.DEBUG:
                return 'D';
            case Log.INFO:
                return 'I';
            case Log.WARN:
                return 'W';
            case Log.ERROR:
                return 'E';
            case Log.ASSERT:
                return 'A';
            default:
                return '?';
        }
    }
}
