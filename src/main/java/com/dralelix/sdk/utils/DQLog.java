package com.dralelix.sdk.utils;

import android.util.Log;

/**
 * Logging for the DraleLix SDK. Messages use "{}" placeholders that are filled in order with the
 * arguments, e.g. d(TAG, "unit {} on {}", serial, module).
 *
 * A message is written when its level is not above the log level (setLogLevel). Messages with a
 * category (a bit mask, e.g. 2 for the protocol messages) are written only when one of their bits
 * has been enabled with enableCategory; messages without a category are always subject to the
 * level only.
 */
public class DQLog {

    public static final int LEVEL_WTF = 0;
    public static final int LEVEL_ERROR = 1;
    public static final int LEVEL_WARN = 2;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_DEBUG = 4;

    private static final String TAG_PREFIX = "DQ-";

    private static volatile int logLevel = LEVEL_WARN;
    private static volatile int enabledCategories = 0;

    private DQLog() {
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void enableCategory(int category) {
        enabledCategories |= category;
    }

    public static void d(String tag, String msg, Object... args) {
        log(LEVEL_DEBUG, 0, tag, msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        log(LEVEL_INFO, 0, tag, msg, args);
    }

    public static void w(String tag, String msg, Object... args) {
        log(LEVEL_WARN, 0, tag, msg, args);
    }

    public static void w(int category, String tag, String msg, Object... args) {
        log(LEVEL_WARN, category, tag, msg, args);
    }

    public static void e(String tag, String msg, Object... args) {
        log(LEVEL_ERROR, 0, tag, msg, args);
    }

    public static void e(int category, String tag, String msg, Object... args) {
        log(LEVEL_ERROR, category, tag, msg, args);
    }

    public static void wtf(String tag, String msg, Object... args) {
        log(LEVEL_WTF, 0, tag, msg, args);
    }

    private static void log(int level, int category, String tag, String msg, Object... args) {
        if (level > logLevel || (category != 0 && (category & enabledCategories) == 0)) {
            return;
        }
        String text = format(msg, args);
        String fullTag = TAG_PREFIX + tag;
        switch (level) {
            case LEVEL_DEBUG:
                Log.d(fullTag, text);
                break;
            case LEVEL_INFO:
                Log.i(fullTag, text);
                break;
            case LEVEL_WARN:
                Log.w(fullTag, text);
                break;
            case LEVEL_ERROR:
                Log.e(fullTag, text);
                break;
            default:
                Log.wtf(fullTag, text);
                break;
        }
    }

    /**
     * Replaces each "{}" with the next argument; arguments left over are appended, placeholders
     * left over stay as they are. A null message reads "null".
     */
    static String format(String msg, Object... args) {
        if (msg == null) {
            msg = "null";
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        StringBuilder sb = new StringBuilder();
        int argIndex = 0;
        int from = 0;
        int at;
        while (argIndex < args.length && (at = msg.indexOf("{}", from)) >= 0) {
            sb.append(msg, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        sb.append(msg.substring(from));
        while (argIndex < args.length) {
            sb.append(' ').append(args[argIndex++]);
        }
        return sb.toString();
    }
}
