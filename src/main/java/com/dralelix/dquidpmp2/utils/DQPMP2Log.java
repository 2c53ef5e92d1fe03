package com.dralelix.dquidpmp2.utils;

import android.util.Log;

/**
 * Logging of the PMP2 library. Messages may be null (e.g. an exception's getMessage()).
 */
public class DQPMP2Log
{
    public static void debug(String tag, String message)
    {
        Log.d(tag, String.valueOf(message));
    }

    public static void error(String tag, String message)
    {
        Log.e(tag, String.valueOf(message));
    }

    public static void wtf(String tag, String message)
    {
        Log.wtf(tag, String.valueOf(message));
    }
}
