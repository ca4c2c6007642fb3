/*
 * Runs chains of tasks one at a time. postSerial queues a chain's head and, on its first call,
 * starts a daemon worker thread that takes heads in order, runs each chain with runChain and then
 * clears the running slot. The queue, the running head and the worker are guarded by this object's
 * monitor, and the worker sleeps on that monitor until postSerial calls notifyAll. The
 * notification view is read without the lock, and it learns of a chain's start, progress and end
 * on the main thread through a Handler. getTasks and find work on a snapshot of the running and
 * waiting heads, and putFirst lets a waiting chain jump the queue.
 */
package com.ralvavan.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs the posted chains of tasks one after another on a background thread, and shows them through its
 * {@link TasksManagerNotifView} if one is set.
 */
public class TasksManagerProxy
{
    /**
     * Single instance, built lazily by getInstance under the class lock.
     */
    private static TasksManagerProxy _instance;

    /**
     * Heads of the chains still to run, in running order; postSerial keeps each head here at most
     * once.
     */
    private final LinkedList<Task<?, ?, ?>> _waiting = new LinkedList<>();
    /**
     * Head of the chain the worker is running, or null between chains; set and cleared only under
     * the lock.
     */
    private Task<?, ?, ?> _running;
    /**
     * Created by the first postSerial and never replaced, so one thread serves every chain.
     */
    private Thread _worker;
    /**
     * Volatile because the worker thread and the progress events read it off the main thread; may
     * be null, and then nothing is shown.
     */
    private volatile TasksManagerNotifView _notifView;

    /** Passes the running chain's progress to the notification view; held here as tasks hold listeners weakly. */
    private final GenericEvent<GlobalProgress> _progressListener = new GenericEvent<GlobalProgress>()
    {
        @Override
        public void performed(Object sender, EventArgs<GlobalProgress> args)
        {
            Task<?, ?, ?> task = (Task<?, ?, ?>) sender;
            GlobalProgress progress = args.getValue1();
            TasksManagerNotifView notifView = _notifView;
            // Only SimpleProgress steps of tasks that are not cancelled are shown.
            if (notifView != null && !task.isCancelled() && progress.getProgress() instanceof SimpleProgress)
            {
                // Adds the current task's weighted part to the progress already done, then scales
                // by size and caps at 100. For example, progress 50, weight 1, global 1 and size 3
                // give 1.5, which becomes 50 percent.
                double done = ((SimpleProgress) progress.getProgress()).getProgress() * task.getProgressWeight() / 100d
                        + progress.getGlobalProgress();
                notifView.onChainProgress(task.head(), (int) Math.min(100, done * 100 / progress.size()));
            }
        }
    };

    /**
     * Answers the task found by {@link TasksManagerProxy#find(long, SearchTaskRequestListener)}.
     */
    public interface SearchTaskRequestListener
    {
        /**
         * @param task
         *            , the task found, or null.
         */
        public void onTaskRequestReturned(Task<?, ?, ?> task);
    }

    /**
     * Synchronized on the class, so two threads making the first call still get one instance.
     */
    public static synchronized TasksManagerProxy getInstance(Context context)
    {
        if (_instance == null)
        {
            _instance = new TasksManagerProxy();
        }
        return _instance;
    }

    private TasksManagerProxy()
    {
    }

    public void setNotifView(TasksManagerNotifView notifView)
    {
        _notifView = notifView;
    }

    /**
     * Queues the chain of the task, to run after the chains already queued.
     */
    public synchronized void postSerial(Task<?, ?, ?> task)
    {
        Task<?, ?, ?> head = task.head();
        // Queues the head rather than the given task, so posting any task of a chain queues the
        // whole chain once. A chain that is already running or waiting is not added again.
        if (head != _running && !_waiting.contains(head))
        {
            _waiting.add(head);
        }
        if (_worker == null)
        {
            // The worker is created only on the first post; later posts only wake it.
            _worker = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    work();
                }
            }, "TasksManager");
            // A daemon thread does not keep the process alive once the other threads end.
            _worker.setDaemon(true);
            _worker.start();
        }
        // Wakes the worker from wait() in work(); without this, a worker idling on an empty queue
        // would never see the new head.
        notifyAll();
    }

    /**
     * Moves the waiting chain of the task to the front of the queue.
     */
    public synchronized void putFirst(Task<?, ?, ?> task)
    {
        Task<?, ?, ?> head = task.head();
        // remove returns false when the head is not waiting (it is running, or was never posted),
        // and the queue is then left unchanged. No notify is needed because the number of waiting
        // heads stays the same.
        if (_waiting.remove(head))
        {
            _waiting.addFirst(head);
        }
    }

    /**
     * Looks for a task, by id, among the running and waiting chains; answers on the main thread.
     */
    public void find(long id, final SearchTaskRequestListener listener)
    {
        Task<?, ?, ?> found = null;
        // getTasks returns a list built under the lock, so this search runs without holding it.
        for (Iterator<Task<?, ?, ?>> it = getTasks(); found == null && it.hasNext();)
        {
            // Walks each chain from its head through getLinkedTask until null, and stops at the
            // first id that matches.
            for (Task<?, ?, ?> t = it.next(); found == null && t != null; t = t.getLinkedTask())
            {
                if (t.getId() == id)
                    found = t;
            }
        }
        final Task<?, ?, ?> res = found;
        // The answer is posted to the main thread even when nothing is found, and then it is null.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onTaskRequestReturned(res);
            }
        });
    }

    /**
     * @return the heads of the running chain and of the waiting ones, in running order.
     */
    public synchronized Iterator<Task<?, ?, ?>> getTasks()
    {
        List<Task<?, ?, ?>> res = new ArrayList<>();
        // The running chain comes first, followed by the waiting ones in queue order.
        if (_running != null)
            res.add(_running);
        for (Task<?, ?, ?> head : _waiting)
        {
            // Ended heads that are still queued are left out; the worker drops them when it
            // reaches them.
            if (!head.isEnded())
                res.add(head);
        }
        return res.iterator();
    }

    private void work()
    {
        while (true)
        {
            final Task<?, ?, ?> head;
            synchronized (this)
            {
                // A loop rather than an if, because wait can return without a notify.
                while (_waiting.isEmpty())
                {
                    try
                    {
                        // wait releases the monitor, so postSerial can add a head meanwhile.
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                        // keeps waiting: this thread serves for the whole process
                    }
                }
                head = _waiting.removeFirst();
                // A chain that ended while it waited is dropped, and the lock is released before
                // the next turn of the loop.
                if (head.isEnded())
                    continue;
                // Set under the same lock as the removal, so postSerial and getTasks always find
                // the head either waiting or running.
                _running = head;
            }
            // Attached before the chain runs, so its first progress events already reach the view.
            head.addWeakGlobalProgressListener(_progressListener);
            // Read once, so the same view gets both the start and the end of this chain even if
            // setNotifView is called in between.
            final TasksManagerNotifView notifView = _notifView;
            if (notifView != null)
            {
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        notifView.onChainStarted(head);
                    }
                });
            }
            // Blocks the worker for the whole chain, so chains never overlap; the result tells how
            // the chain ended.
            final Task.End end = head.runChain();
            synchronized (this)
            {
                // Cleared before the end is posted, so the same head can be queued again by
                // postSerial from now on.
                _running = null;
            }
            // Posted even when there is no view, because the listener must still be removed.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    // after the chain's last progress events, which are posted before
                    head.removeWeakGlobalProgressListener(_progressListener);
                    if (notifView != null)
                        notifView.onChainEnded(head, end);
                }
            });
        }
    }

    /**
     * Each call makes a Handler on the main looper, so runnables run on the main thread in the
     * order they were posted.
     */
    private static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
