/*
 * Runs work on the main thread or on background executors. invokeInUiThread posts to the main
 * looper. invokeInBackground lazily builds a fixed-size pool with a bounded queue and drops the
 * task with a logged error when the queue has no room. The Callable form wraps the task in
 * MainThreadResult, which runs it on a pool thread and posts its result, as an Optional, back to
 * the main thread through a Handler created with the pool. getExecutor hands out a separate
 * single-thread executor that is independent of the pool.
 */
package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.utils.MRGSAction;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSThreadUtil {

    private static final int POOL_CORE_SIZE = Runtime.getRuntime().availableProcessors();
    private static final int POOL_MAX_SIZE  = POOL_CORE_SIZE; // desired number of threads - cores number
    private static final int POOL_ALIVE_TIME_SEC = 5;

    private static final String LOG_PREFIX = "[ThreadPool] ";
    
	/**
	 * Created together with mainThreadHandler in initThreadPool; both stay null until the first
	 * background call.
	 */
	private static ThreadPoolExecutor mExecutor = null;
	private static Executor mBackgroundExecutor = null;
	private static Handler mainThreadHandler = null;

	/**
	 * A new Handler is made on each call; the Runnable runs later on the main thread, not before
	 * this returns.
	 */
	public static void invokeInUiThread(Runnable r) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(r);
	}

    /**
     * Returns true at once when the pool exists; a failed creation returns false, so the next call
     * tries again.
     */
    static synchronized boolean initThreadPool() {

        if (null != mExecutor) {
            return true;
        }

        try {
            // Core and maximum size both equal the processor count, and the queue holds at most 25
            // waiting tasks; for example, on 4 cores up to 4 tasks run and 25 more wait.
            mExecutor = new ThreadPoolExecutor(POOL_CORE_SIZE,
                                               POOL_MAX_SIZE,
                                               POOL_ALIVE_TIME_SEC,
                                               TimeUnit.SECONDS,
                                               new ArrayBlockingQueue<Runnable>(25));
            mainThreadHandler = new Handler(Looper.getMainLooper());

            return true;

        } catch (Throwable t) {
            MRGSLog.error(LOG_PREFIX + "Thread pool Init failed", t);
            return false;
        }

    }

	/**
	 * This executor runs tasks one at a time and shares nothing with the pool used by
	 * invokeInBackground.
	 */
	public static synchronized Executor getExecutor() {
		if (mBackgroundExecutor == null) {
			mBackgroundExecutor = Executors.newSingleThreadExecutor();
		}
		return mBackgroundExecutor;
	}

	public static void invokeInBackground(Runnable r) {
        // When init fails or the queue has no free slot, the task is dropped with the "queue is
        // full" log line, and the caller gets no exception either way.
        if (initThreadPool() && mExecutor.getQueue().remainingCapacity() > 0) { // checking that blocking queue is not full
            try {
                mExecutor.execute(r);
            } catch (RejectedExecutionException e) {
                // Another caller took the last free slot after the check above.
                MRGSLog.error(LOG_PREFIX + "Task dropped", e);
                return;
            }

            MRGSLog.v(String.format(LOG_PREFIX + "Current size: %d. Active threads count: %d. Blocking queue remaining capacity: %d",
                                    mExecutor.getPoolSize(),
                                    mExecutor.getActiveCount(),
                                    mExecutor.getQueue().remainingCapacity()));

        } else {
            MRGSLog.error(LOG_PREFIX + "Thread pool blocking queue is full. Something went wrong...");
        }
	}

	/**
	 * The Callable runs on the pool and resultAction runs on the main thread; if the task is
	 * dropped for a full queue, resultAction is never called.
	 */
	public static <T> void invokeInBackground(Callable<T> r, MRGSAction<T> resultAction) {
        invokeInBackground(new MainThreadResult<>(r, resultAction));
	}

	private static class MainThreadResult<T> implements Runnable {
		private final Callable<T> task;
		private final MRGSAction<T> result;

		MainThreadResult(Callable<T> task, MRGSAction<T> action) {
			this.task = task;
			this.result = action;
		}

		@Override
		public void run() {
			try {
				final T value = task.call();
				// mainThreadHandler is set by initThreadPool, which invokeInBackground calls
				// before queueing this task, so it exists by the time run executes.
				mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						// A null result arrives as an empty Optional, the same as a failure, so
						// the action cannot tell them apart.
						result.execute(Optional.ofNullable(value));
					}
				});
			} catch (Exception e) {
				MRGSLog.error("MRGSThreadUtil error", e);
				mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						// An exception from the task is logged here and reported only as an empty
						// Optional.
						result.execute(Optional.<T>empty());
					}
				});
			}
		}
	}

}
