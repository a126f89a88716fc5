/*
 * Drives the SDK against the local server started by SdkTestSupport and checks what comes back
 * through the delegate. The first test sets a user and waits for the ServerData and PromoBanners
 * replies recorded in SdkTestSupport.serverData. It then checks that every delegate call ran on
 * the thread that called the SDK, and finishes with the bonus request and the server clock offset.
 * The second test relies on the server's test-device reply to turn on debug and log sending. It
 * then follows a promo-code request to its log line, and a logged line to its LogToServer post.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import ru.pelraro.mrgservice.standin.MRGSServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MRGSServerRepliesTest {

    @Test
    public void serverDataAndPromoBannersReachDelegateOnServiceThread() throws Exception {
        Activity activity = SdkTestSupport.startSdk();
        // The server reports its clock 100 ahead of local Unix time, and the server-time check
        // near the end reads this back.
        SdkTestSupport.server.setClockOffset(100);
        // Taken before any SDK call, so the delegate threads can be compared with the test's own
        // thread.
        final String serviceThread = Thread.currentThread().getName();

        MRGSUsers.instance().setUserId("player-1");
        // Setting a user id posts userLogin, and the ServerData delegate call is what the next
        // wait looks for.
        SdkTestSupport.awaitAction("userLogin", 0);
        awaitDelegate("ServerData");
        String serverData = SdkTestSupport.serverData.get(0);
        // The delegate entry must carry both the user id and the app id, so a reply for another
        // user or app fails here.
        assertTrue(serverData, serverData.contains("userId=player-1") && serverData.contains("appId=" + SdkTestSupport.APP_ID));

        MRGSServerData.instance().loadPromoBanner();
        awaitDelegate("PromoBanners");
        // a reply with no response map is passed over
        MRGService.instance().uploadFinished("{\"action\":\"PromoBanners\"}", new MRGSMap());
        // Every delegate call recorded so far, including both replies above, must have run on the
        // test's own thread.
        for (String thread : SdkTestSupport.delegateThreads) {
            assertEquals(serviceThread, thread);
        }

        MRGSServerData.instance().bonusInformer("bonus-7");
        assertEquals("bonus-7", SdkTestSupport.awaitAction("BonusInformer", 0).post.get("BonusId"));

        // Worked example: with local time T, the server time must land in T+98..T+102, which
        // leaves room for the seconds that pass while requests travel.
        assertTrue(Math.abs(MRGService.instance().getServerTime() - (MRGS.timeUnix() + 100)) <= 2);
        MRGService.instance().onStop(activity);
        // After onStop the known server time goes back to 0.
        assertEquals(0, MRGService.instance().getServerTime());
    }

    @Test
    public void testDeviceReplyTurnsOnDebugAndLogSendingAndPromoCodeRepliesReachPromoCodes() throws Exception {
        Activity activity = SdkTestSupport.startSdk();
        // The wait ends only once log sending is on, which the test-device reply turns on along
        // with the debug flag checked next.
        SdkTestSupport.await("isTest reply", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MRGSLog.isSendToServerEnabled();
            }
        });
        assertTrue(MRGService._debug);

        MRGSTransferManager.addToSendingBuffer(MRGSTransferManagerTest.request("getAllPromoCodes", "SEND_NOW"));
        SdkTestSupport.await("promo-code reply logged", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MRGSLog.LOG_TAG)) {
                    // A match needs both the MRGSPromoCodes prefix and the action name, so other
                    // finished requests don't count.
                    if (item.msg.startsWith("MRGSPromoCodes request finished") && item.msg.contains("getAllPromoCodes")) {
                        return true;
                    }
                }
                return false;
            }
        });

        MRGSLog.d("a line for the server");
        // onStop is what gets the buffered log line sent, and the wait then scans every received
        // request for a LogToServer post holding it.
        MRGService.instance().onStop(activity);

        SdkTestSupport.await("the line sent as LogToServer", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (MRGSServerStandIn.Received r : SdkTestSupport.server.received()) {
                    if (r.action.equals("LogToServer") && String.valueOf(r.post.get("log")).contains("a line for the server")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Matches by prefix because each entry in SdkTestSupport.serverData starts with the kind of
     * reply it came from.
     */
    private static void awaitDelegate(final String kind) {
        SdkTestSupport.await(kind + " at the delegate", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String got : SdkTestSupport.serverData) {
                    if (got.startsWith(kind)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
