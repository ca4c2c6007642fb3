/*
 * Wraps one task's percent done in an immutable value.
 */
package com.ralvavan.tasks;

/**
 * The progress of one task, in percent (0 to 100).
 */
public class SimpleProgress
{
    /**
     * Boxed from the int argument, so it is never null; callers must keep it within 0 to 100
     * themselves.
     */
    private final Integer _progress;

    /**
     * @param progress
     *            , percent done, 0 to 100.
     */
    public SimpleProgress(int progress)
    {
        _progress = progress;
    }

    /**
     * @return percent done, 0 to 100.
     */
    public Integer getProgress()
    {
        return _progress;
    }
}
