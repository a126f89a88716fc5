/*
 * Routes each log message to Android logcat and to the shared logBuffer, which MRGSLogSender later
 * drains and sends to the server. Verbose and debug text reaches logcat only when
 * MRGService._debug is set or the tag's loggable level allows it, while errors always reach
 * logcat. Function tracing reads the caller's frame from a fresh stack trace and logs it under a
 * separate tag.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

public class MRGSLog {

    static String LOG_TAG = "MRGService";
    static String LOG_TAG_FUNCTION = "MRGService.function";

    /**
     * These levels are read once when the class loads, so changing the tag's log level later has
     * no effect until the process restarts.
     */
    final static boolean _extVerbose = isLoggable(LOG_TAG, Log.VERBOSE);
    final static boolean _extDebug = isLoggable(LOG_TAG, Log.DEBUG);
    final static boolean _extDebugFunction = isLoggable(LOG_TAG_FUNCTION, Log.VERBOSE);

    static final MRGSLogBuffer logBuffer = new MRGSLogBuffer();

    /**
     * Any Throwable from Log.isLoggable is treated as "not loggable", so class loading never fails
     * on it.
     */
    private static boolean isLoggable(String tag, int level) {
        try {
            return Log.isLoggable(tag, level);
        } catch (Throwable e) {
            return false;
        }
    }

    static void setSendToServerEnabled(boolean value) {
        logBuffer.setEnabled(value);
    }

    static boolean isSendToServerEnabled() {
        return logBuffer.isEnabled();
    }

    static MRGSLogBuffer getLogBuffer() {
        return logBuffer;
    }

    /**
     * When dontSendToServer is true the message skips the buffer and can only appear in logcat.
     */
    static void v(String log, boolean dontSendToServer) {
        if(!dontSendToServer)
            logBuffer.addLog(log);

        if(MRGService._debug || _extVerbose)
            Log.v(LOG_TAG, log);
    }

    static void v(String log) {
        MRGSLog.v(log, false);
    }

    public static void d(String log) {
        logBuffer.addLog(log);

        if(MRGService._debug || _extDebug)
            Log.d(LOG_TAG, log);
    }

    public static void vp(String log) {
        MRGSLog.v(log);
    }

    public static void error(String log) {
        logBuffer.addLog(log);

        Log.e(LOG_TAG, log);
    }

    /**
     * The buffer gets tr.toString(), which is the class name plus message, while logcat also gets
     * the full stack trace.
     */
    public static void error(Throwable tr) {
        logBuffer.addLog(tr.toString());

        Log.e(LOG_TAG, tr.getMessage(), tr);
    }

    public static void error(String log, Throwable tr) {
        logBuffer.addLog(log);

        Log.e(LOG_TAG, log + " " + tr.getMessage(), tr);
    }

    public static void function() {
        logFunction(false);
    }

    public static void function(boolean isForce) {
        logFunction(isForce);
    }

    @Deprecated
    public static void log(String log) {
        MRGSLog.d(log);
    }

    final private static void logFunction(boolean isForce) {
        if(MRGService._debug || isForce || _extDebugFunction) {

            // Frame 0 is logFunction, frame 1 is the function() overload, so frame 2 is the code
            // that called MRGSLog.function().
            Throwable stack = new Throwable().fillInStackTrace();
            StackTraceElement[] trace = stack.getStackTrace();
            String nameFunction = trace[2].getClassName() + "." + trace[2].getMethodName() + ":" + trace[2].getLineNumber();

            Log.d(LOG_TAG_FUNCTION, nameFunction);
        }
    }

    public static void printStackTrace(String function){
        MRGSLog.v("printStackTrace for function call: " + function);
        final StackTraceElement[] trace = Thread.currentThread().getStackTrace();

        // Listing starts at index 3 so the stack-capture frames and printStackTrace itself are
        // skipped, and the output begins at its caller.
        if (trace != null && trace.length > 3) {

            for (int i = 3; i < trace.length; ++i) {
                MRGSLog.v(trace[i].toString());
            }
        }
    }
}
