/*
 * Keeps the state shared by the tasks reporting into one chain's progress: done weight, the last
 * task-level progress and the total size. Tasks add their weight on completion, publishProgress
 * stores each new progress through snapshot, and listeners only receive the frozen copies snapshot
 * returns. Every access takes the instance lock, since tasks write from a background thread.
 */
package com.ralvavan.tasks;

/**
 * The progress shared by the tasks of a chain: the weights of the tasks already completed, the last progress
 * reported by the running task and the size, the sum of weights that means "all done". Unless set, the size is
 * the number of tasks sharing it.
 */
public class GlobalProgress
{
    private final Task<?, ?, ?> _owner;
    /**
     * -1 means not set, so size() counts the sharing tasks instead.
     */
    private int _size = -1;
    private double _globalProgress;
    private Object _progress;

    GlobalProgress(Task<?, ?, ?> owner)
    {
        _owner = owner;
    }

    /**
     * @param size
     *            , the sum of weights that means the whole chain is done.
     */
    public synchronized void setSize(int size)
    {
        _size = size;
    }

    /**
     * @return the sum of weights that means the whole chain is done.
     */
    public synchronized int size()
    {
        if (_size >= 0)
        {
            return _size;
        }
        int count = 0;
        // Counts from the owner while each task reports into this object; e.g. for A→B→C with B
        // sharing A's progress and C not, the count is 2.
        for (Task<?, ?, ?> t = _owner; t != null && t.getGlobalProgress() == this; t = t.getLinkedTask())
        {
            count++;
        }
        return count;
    }

    /**
     * Adds the weight of work done, e.g. of a completed task.
     */
    public synchronized void addGlobalProgress(double progress)
    {
        _globalProgress += progress;
    }

    /**
     * @return the weights of the work done so far.
     */
    public synchronized double getGlobalProgress()
    {
        return _globalProgress;
    }

    /**
     * @return the last progress reported by the running task (a {@link SimpleProgress} for the download tasks), or
     *         null.
     */
    public synchronized Object getProgress()
    {
        return _progress;
    }

    /**
     * Records the running task's progress and answers a copy of the whole state, as sent to the listeners.
     */
    synchronized GlobalProgress snapshot(Object progress)
    {
        _progress = progress;
        // The copy fixes _size at the current value, so its size() never walks the chain and later
        // changes here don't alter what listeners see.
        GlobalProgress copy = new GlobalProgress(_owner);
        copy._size = size();
        copy._globalProgress = _globalProgress;
        copy._progress = progress;
        return copy;
    }
}
