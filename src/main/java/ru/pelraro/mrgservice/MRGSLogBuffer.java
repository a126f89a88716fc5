/*
 * addLog and getLogString share one builder under the instance lock, so a reader never takes a
 * half-written line. Lines offered while disabled are dropped, not kept for later.
 */
package ru.pelraro.mrgservice;

/**
 * Keeps log lines for sending to the server, only while sending is enabled.
 */
class MRGSLogBuffer {

    private final StringBuilder buffer = new StringBuilder();
    private volatile boolean enabled = false;

    synchronized void addLog(String log) {
        if (enabled) {
            buffer.append(log).append('\n');
        }
    }

    void setEnabled(boolean value) {
        // Disabling does not clear kept lines; the next getLogString still returns them.
        enabled = value;
    }

    boolean isEnabled() {
        return enabled;
    }

    /**
     * Hands back the lines kept since the last call, "" when none, and empties the buffer.
     */
    synchronized String getLogString() {
        String result = buffer.toString();
        buffer.setLength(0);
        return result;
    }
}
