/*
 * Checks where MRGSThreadUtil runs work. UI tasks are posted to the main looper, background tasks
 * and their results move between a worker thread and the main thread, and failures arrive as an
 * empty Optional. getExecutor runs tasks one at a time, in order. Under Robolectric the main
 * looper's thread is the test thread, so tests that expect delivery on the main thread must idle
 * the looper themselves through idleUntil.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.*;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.mrgservice.utils.optional.Optional;

@RunWith(RobolectricTestRunner.class)
public class MRGSThreadUtilTest {

    /**
     * The thread the main looper runs on, compared by identity with the thread a task ran on.
     */
    private static Thread main() {
        return Looper.getMainLooper().getThread();
    }

    /**
     * Polls every 5 ms for up to 10 s, running whatever is queued on the main looper on each pass
     * so that posted tasks and delivered results get to run.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    @Test
    public void uiThreadTaskIsPostedToMainLooper() throws Exception {
        AtomicReference<Thread> ran = new AtomicReference<>();

        MRGSThreadUtil.invokeInUiThread(() -> ran.set(Thread.currentThread()));

        // Still null right after the call, which shows the task was queued and not run at once.
        assertNull("ran inline instead of being posted", ran.get());
        idleUntil(() -> ran.get() != null);
        assertSame(main(), ran.get());
    }

    @Test
    public void backgroundTaskRunsOffMainThread() throws Exception {
        AtomicReference<Thread> ran = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);

        MRGSThreadUtil.invokeInBackground(() -> {
            ran.set(Thread.currentThread());
            done.countDown();
        });

        // Waits on a latch rather than idleUntil, since this task never touches the main looper.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotSame(main(), ran.get());
    }

    @Test
    public void backgroundResultArrivesOnMainThread() throws Exception {
        AtomicReference<Thread> worker = new AtomicReference<>();
        AtomicReference<Thread> receiver = new AtomicReference<>();
        AtomicReference<Optional<String>> value = new AtomicReference<>();

        MRGSThreadUtil.invokeInBackground(() -> {
            worker.set(Thread.currentThread());
            return "done";
        }, result -> {
            receiver.set(Thread.currentThread());
            value.set(result);
        });

        // The result callback is posted to the main looper, so the wait has to idle it.
        idleUntil(() -> value.get() != null);
        assertEquals("done", value.get().get());
        assertNotSame(main(), worker.get());
        assertSame(main(), receiver.get());
    }

    @Test
    public void backgroundExceptionArrivesAsEmpty() throws Exception {
        AtomicReference<Optional<String>> value = new AtomicReference<>();

        MRGSThreadUtil.invokeInBackground(() -> {
            throw new IllegalStateException("boom");
        }, value::set);

        idleUntil(() -> value.get() != null);
        // The thrown exception reaches the callback as an empty Optional, not as an exception on
        // either thread.
        assertFalse(value.get().isPresent());
    }

    @Test
    public void serialExecutorRunsInOrderOnOneThread() throws Exception {
        // Thirty tasks are queued back to back from the test thread.
        Executor executor = MRGSThreadUtil.getExecutor();
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        Set<Thread> threads = Collections.synchronizedSet(new HashSet<>());
        CountDownLatch done = new CountDownLatch(30);

        for (int i = 0; i < 30; i++) {
            final int n = i;
            executor.execute(() -> {
                threads.add(Thread.currentThread());
                order.add(n);
                done.countDown();
            });
        }

        assertTrue(done.await(10, TimeUnit.SECONDS));
        List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < 30; i++) expected.add(i);
        // Order 0 to 29 together with a single non-main thread shows that the executor is serial.
        assertEquals(expected, order);
        assertEquals(1, threads.size());
        assertFalse(threads.contains(main()));
    }
}
