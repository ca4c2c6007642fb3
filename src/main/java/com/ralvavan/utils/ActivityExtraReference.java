/*
 * Hands objects to an activity class through one process-wide, synchronized map with a single slot
 * per class. putExtra fills the slot, replacing any earlier object, and getExtra empties it, so
 * the object can be taken only once.
 */
package com.ralvavan.utils;

import java.util.HashMap;

/**
 * Keeps objects that can't travel in an Intent (listeners...) for the activity class that will
 * use them. The activity takes its object back with {@link #getExtra(Class)}.
 */
public class ActivityExtraReference {

    private static ActivityExtraReference _instance;

    private final HashMap<Class<?>, Object> _extras = new HashMap<Class<?>, Object>();

    public static synchronized ActivityExtraReference getInstance() {
        if (_instance == null) {
            _instance = new ActivityExtraReference();
        }
        return _instance;
    }

    public synchronized void putExtra(Class<?> activityClass, Object extra) {
        _extras.put(activityClass, extra);
    }

    /**
     * Gives back and forgets the object kept for this activity class, or null.
     */
    public synchronized Object getExtra(Class<?> activityClass) {
        // remove both returns and forgets, so a second call for the same class gives null.
        return _extras.remove(activityClass);
    }
}
