package com.ralvavan.utils;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the shared thread pool, so tasks don't wait for each other.
 */
public abstract class BaseAsyncTask<A, B, C> extends AsyncTask<A, B, C> {

    /**
     * Starts the task with no parameters.
     */
    @SuppressWarnings("unchecked")
    public void submit() {
        // A null array rather than an empty one: the varargs array of a type variable is an
        // Object[], which a subclass's doInBackground(Void...) cannot take.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (A[]) null);
    }
}
