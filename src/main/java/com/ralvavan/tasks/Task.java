/*
 * Runs a linked list of tasks on one background thread and reports to listeners on the main
 * thread. Each task points back to its previous task and forward to its linked one; runChain walks
 * forward passing each result on, while cancellation, head lookup and progress sharing are
 * resolved by walking back. runChain must be called on the head, and the chain's end is recorded
 * once in the head's _ended flag, which cancel and isEnded read. Events are posted to the main
 * looper in the order they happen.
 */
package com.ralvavan.tasks;

import android.os.Handler;
import android.os.Looper;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A unit of background work. Tasks are chained with {@link #linkedTo(Task, boolean)}: a chain runs its tasks one
 * after another (see {@link TasksManagerProxy}), each task's result being the next task's parameter.<br>
 * Listeners are held weakly and called on the main thread. Cancel, exception and all-tasks-complete listeners hear
 * of the whole chain when set on its head; progress listeners set on the head hear every task sharing its
 * {@link GlobalProgress}; complete listeners hear of their own task.
 * 
 * @param <A>
 *            parameter of {@link #process(Object)}
 * @param <B>
 *            progress type published by the task
 * @param <C>
 *            result of {@link #process(Object)}
 */
public abstract class Task<A, B, C>
{
    /** How a chain ended. */
    public enum End
    {
        COMPLETED, FAILED, CANCELED
    }

    /**
     * Shared by all tasks of the process, so ids are unique and increase from 1 in creation order.
     */
    private static final AtomicLong sNextId = new AtomicLong(1);

    private final long _id = sNextId.getAndIncrement();
    private final GlobalProgress _globalProgress = new GlobalProgress(this);
    private volatile Task<?, ?, ?> _previousTask;
    private volatile Task<C, ?, ?> _linkedTask;
    private volatile boolean _sharesGlobalProgress;
    private volatile double _progressWeight = 1d;
    private volatile Object _tag;
    private volatile boolean _cancelled;
    private volatile boolean _started;
    /**
     * Set only while runChain runs this task's process, so cancel interrupts at most the running
     * task.
     */
    private volatile Thread _thread;
    /**
     * Meaningful on the head only; compareAndSet in end and the set in fireComplete make each
     * chain's end reported once.
     */
    private final AtomicBoolean _ended = new AtomicBoolean();

    private final Listeners<SimpleEvent> _cancelListeners = new Listeners<>();
    private final Listeners<GenericEvent<Exception>> _exceptionListeners = new Listeners<>();
    private final Listeners<GenericEvent<GlobalProgress>> _globalProgressListeners = new Listeners<>();
    private final Listeners<GenericEvent<C>> _completeListeners = new Listeners<>();
    private final Listeners<SimpleEvent> _allTasksCompleteListeners = new Listeners<>();

    /**
     * The work of the task, run on the tasks thread.
     * 
     * @param params
     *            , the result of the previous task of the chain (null for the head).
     * @return the parameter of the next task.
     */
    protected abstract C process(A params) throws Exception;

    /**
     * Reports the progress of this task to the progress listeners, with the chain's {@link GlobalProgress}.
     */
    protected void publishProgress(B progress)
    {
        // snapshot freezes the state here on the task's thread, so main-thread listeners see this
        // moment's values while the work goes on.
        final GlobalProgress globalProgress = getGlobalProgress();
        final EventArgs<GlobalProgress> args = new EventArgs<>(globalProgress.snapshot(progress));
        post(new Runnable()
        {
            @Override
            public void run()
            {
                // Listeners of this task, then those of the task that owns the shared
                // GlobalProgress, each once.
                for (GenericEvent<GlobalProgress> l : merge(_globalProgressListeners, globalProgressOwner()._globalProgressListeners))
                    l.performed(Task.this, args);
            }
        });
    }

    /**
     * Chains a task after this one: it runs once this one has completed, with this one's result.
     * 
     * @param task
     *            , the next task.
     * @param shareGlobalProgress
     *            , true to make the next task report its progress in this chain's {@link GlobalProgress}.
     */
    public void linkedTo(Task<C, ?, ?> task, boolean shareGlobalProgress)
    {
        // A task that shares progress adds its weight to this chain's GlobalProgress instead of
        // its own; e.g. A→B sharing, both of weight 1, gives A's progress 1 then 2 against a size
        // of 2. With other weights, setSize must match their sum.
        task._previousTask = this;
        task._sharesGlobalProgress = shareGlobalProgress;
        _linkedTask = task;
    }

    /**
     * @return the task chained after this one, or null.
     */
    public Task<C, ?, ?> getLinkedTask()
    {
        return _linkedTask;
    }

    /**
     * @return the first task of the chain.
     */
    public Task<?, ?, ?> head()
    {
        Task<?, ?, ?> head = this;
        while (head._previousTask != null)
            head = head._previousTask;
        return head;
    }

    /**
     * @return the position of this task in its chain, 1 for the head.
     */
    public int getPosition()
    {
        int position = 1;
        for (Task<?, ?, ?> t = _previousTask; t != null; t = t._previousTask)
            position++;
        return position;
    }

    /**
     * @return the progress shared with the previous task if linked so, else this task's own.
     */
    public GlobalProgress getGlobalProgress()
    {
        Task<?, ?, ?> previous = _previousTask;
        // Recursive, so a run of sharing tasks all resolve to the first one's own GlobalProgress.
        return _sharesGlobalProgress && previous != null ? previous.getGlobalProgress() : _globalProgress;
    }

    public double getProgressWeight()
    {
        return _progressWeight;
    }

    /**
     * @param weight
     *            , the share of this task in its {@link GlobalProgress}, added to it when the task completes.
     */
    public void setProgressWeight(double weight)
    {
        _progressWeight = weight;
    }

    public long getId()
    {
        return _id;
    }

    public Object getTag()
    {
        return _tag;
    }

    public void setTag(Object tag)
    {
        _tag = tag;
    }

    /**
     * Cancels this task and those chained after it. A task not yet started never runs; the running task stops at its
     * next check of {@link #isCancelled()}. A chain that never started reports its cancel at once.
     * 
     * @param mayInterruptIfRunning
     *            , true to also interrupt the thread running the task.
     * @return false if already canceled or if the chain has ended.
     */
    public boolean cancel(boolean mayInterruptIfRunning)
    {
        Task<?, ?, ?> head = head();
        if (_cancelled || head._ended.get())
            return false;
        _cancelled = true;
        // Only tasks from this one on are interrupted; canceling a later task lets earlier ones
        // finish, and the chain ends canceled on reaching it.
        for (Task<?, ?, ?> t = this; t != null; t = t._linkedTask)
        {
            Thread thread = t._thread;
            if (mayInterruptIfRunning && thread != null)
                thread.interrupt();
        }
        // A started chain reports its cancel from runChain once its thread sees the flag; end's
        // compareAndSet keeps the two paths from both reporting.
        if (!head._started)
            head.end(End.CANCELED, this, null);
        return true;
    }

    /**
     * @return true once this task or one before it in the chain is canceled.
     */
    public boolean isCancelled()
    {
        Task<?, ?, ?> previous = _previousTask;
        // Walks back recursively, so canceling one task cancels every task after it without
        // setting their flags.
        return _cancelled || (previous != null && previous.isCancelled());
    }

    public void addWeakCancelListener(SimpleEvent listener)
    {
        _cancelListeners.add(listener);
    }

    public void removeWeakCancelListener(SimpleEvent listener)
    {
        _cancelListeners.remove(listener);
    }

    public void addWeakExceptionListener(GenericEvent<Exception> listener)
    {
        _exceptionListeners.add(listener);
    }

    public void removeWeakExceptionListener(GenericEvent<Exception> listener)
    {
        _exceptionListeners.remove(listener);
    }

    public void addWeakGlobalProgressListener(GenericEvent<GlobalProgress> listener)
    {
        _globalProgressListeners.add(listener);
    }

    public void removeWeakGlobalProgressListener(GenericEvent<GlobalProgress> listener)
    {
        _globalProgressListeners.remove(listener);
    }

    /**
     * @param listener
     *            , told with this task's result when this task completes.
     */
    public void addWeakCompleteListener(GenericEvent<C> listener)
    {
        _completeListeners.add(listener);
    }

    /**
     * @param listener
     *            , told when the last task of the chain completes.
     */
    public void addWeakAllTasksCompleteListener(SimpleEvent listener)
    {
        _allTasksCompleteListeners.add(listener);
    }

    public void removeWeakAllTasksCompleteListener(SimpleEvent listener)
    {
        _allTasksCompleteListeners.remove(listener);
    }

    /**
     * Runs the chain headed by this task on the calling thread.
     * 
     * @return how the chain ended.
     */
    End runChain()
    {
        // Set before the first check, so from here on a cancel is reported by this loop rather
        // than by cancel itself.
        _started = true;
        // The head's process receives null.
        Object params = null;
        for (Task<?, ?, ?> t = this; t != null; t = t._linkedTask)
        {
            if (t.isCancelled())
                return end(End.CANCELED, t, null);
            try
            {
                t._thread = Thread.currentThread();
                params = t.runProcess(params);
            }
            catch (Throwable e)
            {
                // Errors are wrapped so exception listeners always get an Exception; an exception
                // thrown after a cancel, such as one caused by the interrupt, ends the chain as
                // CANCELED and is not passed to cancel listeners.
                Exception exception = e instanceof Exception ? (Exception) e : new RuntimeException(e);
                return end(t.isCancelled() ? End.CANCELED : End.FAILED, t, exception);
            }
            finally
            {
                t._thread = null;
                // Clears an interrupt meant for this task so it can't break the next task or later
                // work on the same thread.
                Thread.interrupted();
            }
            // A cancel during process discards the result: no weight is added and no complete
            // listener hears of it.
            if (t.isCancelled())
                return end(End.CANCELED, t, null);
            t.getGlobalProgress().addGlobalProgress(t._progressWeight);
            t.fireComplete(params);
        }
        // Completion is not routed through end: the last task's fireComplete already set the
        // head's _ended and told the all-tasks-complete listeners.
        return End.COMPLETED;
    }

    /**
     * @return true once the chain has completed, failed or been canceled.
     */
    boolean isEnded()
    {
        return head()._ended.get();
    }

    @SuppressWarnings("unchecked")
    private C runProcess(Object params) throws Exception
    {
        return process((A) params);
    }

    @SuppressWarnings("unchecked")
    private void fireComplete(Object result)
    {
        final EventArgs<C> args = new EventArgs<>((C) result);
        // Marked ended on the task thread before posting, so cancel returns false as soon as the
        // last task has completed.
        final boolean last = _linkedTask == null;
        if (last)
            head()._ended.set(true);
        post(new Runnable()
        {
            @Override
            public void run()
            {
                for (GenericEvent<C> l : _completeListeners.get())
                    l.performed(Task.this, args);
                if (last)
                {
                    // The last task's own listeners and the head's, each once.
                    for (SimpleEvent l : merge(_allTasksCompleteListeners, head()._allTasksCompleteListeners))
                        l.performed(Task.this);
                }
            }
        });
    }

    private End end(final End end, final Task<?, ?, ?> sender, Exception e)
    {
        // Only the first end of a chain is reported; later calls just return their End.
        if (_ended.compareAndSet(false, true))
        {
            final EventArgs<Exception> args = new EventArgs<>(e);
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (end == End.CANCELED)
                    {
                        // The sender is the task where the chain stopped; its listeners are told
                        // along with the head's.
                        for (SimpleEvent l : merge(sender._cancelListeners, _cancelListeners))
                            l.performed(sender);
                    }
                    else
                    {
                        for (GenericEvent<Exception> l : merge(sender._exceptionListeners, _exceptionListeners))
                            l.performed(sender, args);
                    }
                }
            });
        }
        return end;
    }

    private Task<?, ?, ?> globalProgressOwner()
    {
        Task<?, ?, ?> owner = this;
        while (owner._sharesGlobalProgress && owner._previousTask != null)
            owner = owner._previousTask;
        return owner;
    }

    /**
     * The listeners of a task, followed by those of another task of its chain.
     */
    private static <L> List<L> merge(Listeners<L> own, Listeners<L> other)
    {
        // own.get() returns a fresh list, so adding to it never changes the stored listeners;
        // duplicates are found with contains, i.e. equals.
        List<L> res = own.get();
        // Same object when the sender is the head, so its listeners are not listed twice.
        if (other != own)
        {
            for (L l : other.get())
            {
                if (!res.contains(l))
                    res.add(l);
            }
        }
        return res;
    }

    private static void post(Runnable runnable)
    {
        // A new Handler per call, all on the main looper, so runnables run in the order they are
        // posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * A list of weakly held listeners.
     */
    private static final class Listeners<L>
    {
        /**
         * Copy-on-write, so remove can delete while iterating and get can run while another thread
         * adds or removes.
         */
        private final List<WeakReference<L>> _refs = new CopyOnWriteArrayList<>();

        void add(L listener)
        {
            // No duplicate check: a listener added twice is called twice. Held weakly, so a
            // listener referenced nowhere else may be collected and never called.
            _refs.add(new WeakReference<>(listener));
        }

        void remove(L listener)
        {
            for (WeakReference<L> ref : _refs)
            {
                L l = ref.get();
                // Also drops references whose listener has been collected.
                if (l == null || l == listener)
                    _refs.remove(ref);
            }
        }

        List<L> get()
        {
            List<L> res = new ArrayList<>();
            for (WeakReference<L> ref : _refs)
            {
                L l = ref.get();
                if (l != null)
                    res.add(l);
            }
            return res;
        }
    }
}
