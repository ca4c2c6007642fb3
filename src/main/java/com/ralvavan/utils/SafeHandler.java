/*
 * Makes handlers on the main looper, through one lazily created shared instance.
 */
package com.ralvavan.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Makes handlers bound to the main thread, whatever thread creates them.
 */
public class SafeHandler {

    private static SafeHandler _instance;

    public static synchronized SafeHandler getInstance() {
        if (_instance == null) {
            _instance = new SafeHandler();
        }
        return _instance;
    }

    public Handler createHandler() {
        // Using the main looper, runnables posted from a background thread that has no looper
        // still run on the main thread.
        return new Handler(Looper.getMainLooper());
    }
}
