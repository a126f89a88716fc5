/*
 * Installs on the given thread a handler that first reports the throwable through
 * MRGService.exception and writes the sending buffer synchronously, then passes the same thread
 * and throwable on down the chain.
 */
package ru.pelraro.mrgservice;

/**
 * Reports uncaught exceptions of subscribed threads to the server.
 */
class MRGSCrashReports {

    /**
     * The report is queued and the sending buffer saved at once, since the process is dying and the
     * report must go out at the next start. The exception then goes on to the handler that was there
     * before, or the default one.
     */
    static void subscribe(Thread thread) {
        // The old handler is read before it is replaced, so the chain keeps it. Subscribing the
        // same thread twice wraps twice and reports the crash twice.
        final Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    MRGService.exception(t, e);
                    MRGSTransferManager.saveSendingBufferSync();
                } catch (Throwable error) {
                    MRGSLog.error("MRGSCrashReports can not save the crash report", error);
                }

                // The default handler is looked up at crash time, not at subscribe time.
                Thread.UncaughtExceptionHandler next = previous != null ? previous : Thread.getDefaultUncaughtExceptionHandler();
                if (next != null) {
                    next.uncaughtException(t, e);
                }
            }
        });
    }
}
