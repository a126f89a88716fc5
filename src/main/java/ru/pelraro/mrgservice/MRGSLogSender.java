/*
 * Sends the buffered log text to the server as a "LogToServer" request, at most once every five
 * minutes unless forced. A send happens only when server sending is enabled and the device reports
 * reachability above zero. The timer starts in the constructor, so the first unforced send waits a
 * full interval.
 */
package ru.pelraro.mrgservice;

import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MRGSLogSender {

    private int lastSendTime;
    /**
     * This is 300 seconds, compared against the seconds from MRGS.timeUnix(); for example, with
     * lastSendTime 1000, a call at 1299 sends nothing and a call at 1300 sends.
     */
    private final static long SEND_TIMEOUT = TimeUnit.MINUTES.toSeconds(5);

    public MRGSLogSender() {
        lastSendTime = MRGS.timeUnix();
    }

    public synchronized void sendIfReady(boolean force) {
        int curTime = MRGS.timeUnix();

        if(MRGSLog.isSendToServerEnabled() && MRGSDevice.instance().getReachability() > 0 && (force || curTime >= lastSendTime + SEND_TIMEOUT)) {
            // The time is stored before the buffer is read, so an empty buffer still restarts the
            // five-minute wait.
            lastSendTime = curTime;

            String logString = MRGSLog.getLogBuffer().getLogString();
            if (MRGSStringUtils.isEmpty(logString))
                return;

            MRGSMap logRequest = createLogRequest(logString);
            MRGSTransferManager.addToSendingBuffer(logRequest);
        }
    }

    private MRGSMap createLogRequest(String logString) {
        return MRGSLogRequest.createRequest(logString);
    }

    static class MRGSLogRequest extends MRGSRequest {
        public static final String ACTION = "LogToServer";

        private MRGSLogRequest() {
            mGet.put("action", ACTION);
        }

        public static MRGSMap createRequest(String logString) {
            MRGSLogRequest builder = new MRGSLogRequest();
            builder.mPost.put("log", logString);
            // These sending params mark the queued request for the transfer manager, which reads
            // them.
            builder.mSendingParams.put("NOT_STORE", true);
            builder.mSendingParams.put("DONT_RESEND", true);
            return builder.build();
        }
    }
}
