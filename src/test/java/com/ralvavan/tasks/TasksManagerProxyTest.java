package com.ralvavan.tasks;

import static com.ralvavan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * How the tasks manager runs chains of tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksManagerProxyTest
{
    private final List<String> _runs = new CopyOnWriteArrayList<>();
    private final List<String> _events = new ArrayList<>();
    private final SimpleEvent _canceled = sender -> _events.add("canceled " + name(sender));
    private final SimpleEvent _allCompleted = sender -> _events.add("all completed " + name(sender));
    private final GenericEvent<Exception> _failed = (Object sender, EventArgs<Exception> e) -> _events
            .add("failed " + name(sender) + " " + e.getValue1().getMessage());
    private final GenericEvent<String> _completed = (Object sender, EventArgs<String> result) -> _events
            .add("completed " + name(sender) + " " + result.getValue1());

    @Test
    public void chainsRunInQueueOrderEachResultFeedingTheNextTask() throws Exception
    {
        TasksManagerProxy proxy = TasksManagerProxy.getInstance(RuntimeEnvironment.getApplication());
        CountDownLatch release = new CountDownLatch(1);
        Task<String, SimpleProgress, String> a = task("a", release, false);
        Task<String, SimpleProgress, String> b1 = task("b1", null, false), b2 = task("b2", null, false);
        b1.linkedTo(b2, true);
        Task<String, SimpleProgress, String> c = task("c", null, false);
        Task<String, SimpleProgress, String> d = task("d", null, true), e = task("e", null, false);
        d.linkedTo(e, true);
        Task<String, SimpleProgress, String> x = task("x", null, false);
        b1.addWeakCompleteListener(_completed);
        proxy.postSerial(a);
        waitFor(() -> _runs.contains("a<null"));
        for (Task<?, ?, ?> t : Arrays.asList(b1, c, d, x))
            proxy.postSerial(t);
        proxy.putFirst(c);

        // a waiting chain canceled never runs, and says so at once
        assertTrue(x.cancel(false));
        idle();
        assertEquals(Arrays.asList("canceled x"), _events);
        assertEquals(2, b2.getPosition());
        assertEquals(b1, b2.head());
        final Task<?, ?, ?>[] found = new Task<?, ?, ?>[2];
        proxy.find(b2.getId(), t -> found[0] = t);
        proxy.find(x.getId(), t -> found[1] = t);
        idle();
        assertEquals(b2, found[0]);
        assertNull(found[1]);

        release.countDown();
        waitFor(() -> _events.size() == 6);
        assertEquals(Arrays.asList("a<null", "c<null", "b1<null", "b2<b1", "d<null"), _runs);
        assertEquals(Arrays.asList("canceled x", "all completed a", "all completed c", "completed b1 b1",
                "all completed b2", "failed d d"), _events);
    }

    @Test
    public void progressIsWeightedAlongTheChain() throws Exception
    {
        CountDownLatch release = new CountDownLatch(1);
        Task<String, SimpleProgress, String> a = task("a", null, false), b = task("b", release, false);
        Task<String, SimpleProgress, String> c = task("c", null, false);
        a.linkedTo(b, true);
        b.linkedTo(c, false);
        a.getGlobalProgress().setSize(10);
        a.setProgressWeight(4);
        b.setProgressWeight(6);
        List<Integer> progress = new ArrayList<>();
        GenericEvent<GlobalProgress> listener = (Object sender, EventArgs<GlobalProgress> args) -> {
            GlobalProgress p = args.getValue1();
            progress.add((int) (((SimpleProgress) p.getProgress()).getProgress() * ((Task<?, ?, ?>) sender)
                    .getProgressWeight() / p.size() + p.getGlobalProgress() * 100 / p.size()));
        };
        a.addWeakGlobalProgressListener(listener);
        TasksManagerProxy.getInstance(RuntimeEnvironment.getApplication()).postSerial(a);
        waitFor(() -> progress.size() == 2);
        assertEquals(Arrays.asList(20, 70), progress);
        assertEquals(b.getGlobalProgress(), a.getGlobalProgress());
        assertTrue(c.getGlobalProgress() != a.getGlobalProgress());
        release.countDown();
        waitFor(() -> _runs.size() == 3);
    }

    /** A task that notes its name and parameter, publishes 50%, waits for a latch, and fails or returns its name. */
    private Task<String, SimpleProgress, String> task(String name, CountDownLatch latch, boolean fail)
    {
        Task<String, SimpleProgress, String> task = new Task<String, SimpleProgress, String>()
        {
            @Override
            protected String process(String params) throws Exception
            {
                _runs.add(name + "<" + params);
                publishProgress(new SimpleProgress(50));
                if (latch != null)
                    latch.await(10, TimeUnit.SECONDS);
                if (fail)
                    throw new IOException(name);
                return name;
            }
        };
        task.setTag(name);
        task.addWeakCancelListener(_canceled);
        task.addWeakAllTasksCompleteListener(_allCompleted);
        task.addWeakExceptionListener(_failed);
        return task;
    }

    private static String name(Object task)
    {
        return (String) ((Task<?, ?, ?>) task).getTag();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
