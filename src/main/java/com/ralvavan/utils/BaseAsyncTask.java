package com.ralvavan.utils;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the shared thread pool, so tasks don't wait for each other.
 */
public abstract class BaseAsyncTask<A, B, C> extends AsyncTask<A, B, C> {

    /**
     * Starts the task with no parameters.
     */
    public void submit() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
