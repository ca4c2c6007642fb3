/*
 * One shared instance counts nested locks from any thread. Each unlock cancels one lock, so calls
 * must be paired, while resetLockCount drops all of them at once. The listener is called only on
 * the change from zero to one or more, and on the change back to zero.
 */
package com.ralvavan.dp.template.kiosk.utils;

/**
 * Counts the locks taken on the user interface while work is going on; the interface is locked
 * while the count is above zero. Its listener is told each time the locked state changes.
 */
public class TouchLocker {

    /**
     * Told when the interface becomes locked or unlocked.
     */
    public interface TouchLockListener {

        void onTouchLockStateChanged(boolean locked);
    }

    private static TouchLocker sInstance;

    private int _lockCount;
    private TouchLockListener _listener;

    public static synchronized TouchLocker getInstance() {
        if (sInstance == null) {
            sInstance = new TouchLocker();
        }
        return sInstance;
    }

    public synchronized void setListener(TouchLockListener listener) {
        _listener = listener;
    }

    /**
     * Takes a lock.
     */
    public void lock() {
        changeLockCount(1);
    }

    /**
     * Releases a lock; an unlock without a lock changes nothing.
     */
    public void unlock() {
        changeLockCount(-1);
    }

    /**
     * Releases every lock.
     */
    public void resetLockCount() {
        changeLockCount(0);
    }

    /**
     * Adds delta to the count (never below zero); a delta of 0 resets it.
     */
    private void changeLockCount(int delta) {
        TouchLockListener listener;
        boolean locked;
        synchronized (this) {
            boolean wasLocked = _lockCount > 0;
            // Example: from 0, two locks give 1 then 2, and two unlocks give 1 then 0; only the
            // first lock and the last unlock reach the listener. An unlock at 0 stays at 0.
            _lockCount = delta == 0 ? 0 : Math.max(0, _lockCount + delta);
            locked = _lockCount > 0;
            listener = wasLocked != locked ? _listener : null;
        }
        // The listener is called after the synchronized block, so it runs without holding this
        // monitor and can lock or unlock again; it runs on the thread that changed the count.
        if (listener != null) {
            listener.onTouchLockStateChanged(locked);
        }
    }
}
