/*
 * Sends requests through MRGSTransferManager to the local server and checks signing, encoding,
 * error replies, remote config and the resend queue. The recorder delegate logs the raw reply text
 * on success and the GET action on failure. Tests register it per action and wait on those lists.
 * Some steps point the mrgs.host system property elsewhere, either at a second server with another
 * secret or at a closed port. pointBackAtServer restores it after each test so that later tests
 * reach SdkTestSupport.server again.
 */
package ru.pelraro.mrgservice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import ru.pelraro.mrgservice.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.standin.MRGSServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MRGSTransferManagerTest {

    /**
     * Filled by delegate calls that may come from other threads while the test reads them, hence
     * the synchronized lists.
     */
    private final List<String> finished = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> failed = Collections.synchronizedList(new ArrayList<String>());

    private final MRGSTransferManager.MRGSTransferManagerDelegate recorder = new MRGSTransferManager.MRGSTransferManagerDelegate() {
        @Override
        public void uploadFinished(String loadData, MRGSMap originalParams) {
            finished.add(loadData);
        }

        @Override
        public void uploadFailed(MRGSMap item, String message, MRGSMap originalParams) {
            // Records the action from the request's original GET params, which is how the resend
            // test tells its three requests apart.
            failed.add((String) originalParams.getFromPath("GET", "action"));
        }
    };

    @After
    public void pointBackAtServer() {
        if (SdkTestSupport.server != null) {
            System.setProperty("mrgs.host", SdkTestSupport.server.address());
        }
    }

    @Test
    public void requestsAreSignedEncodedAndWrongSecretGetsErrorReply() throws Exception {
        SdkTestSupport.startSdk();
        MRGService.instance().registerTransferManagerDelegate("HandleException", recorder);

        MRGService.sendHandleException("handled problem");
        MRGSServerStandIn.Received handled = SdkTestSupport.awaitAction("HandleException", 0);
        // The server checked the request's hash against the app's secret and found it valid.
        assertTrue(handled.hashValid);
        assertEquals("handled problem", handled.post.get("Description"));
        assertEquals("UserException", handled.post.get("Reason"));
        assertNotNull(handled.post.get("openUDID"));
        assertEquals("4.1.6:11248", handled.get.get("libVersion"));
        assertEquals(MRGS.getSessionId(), handled.get.get("sessionId"));
        awaitCount(finished, 1);
        assertTrue(finished.get(0).contains("\"response\":\"OK\""));

        // Port 0 lets the system pick a free port; this server checks hashes with another secret,
        // so the SDK's request fails the check and the reply carries errorText.
        MRGSServerStandIn wrongSecret = new MRGSServerStandIn(0, "another-secret", "https").start();
        try {
            System.setProperty("mrgs.host", wrongSecret.address());
            MRGService.sendHandleException("signed with the app's secret");
            awaitCount(finished, 2);
            assertTrue(finished.get(1).contains("errorText"));
            // An error reply still reaches uploadFinished, not uploadFailed, so the second
            // finished entry holds the error text.
            assertFalse(wrongSecret.received().get(0).hashValid);
        } finally {
            wrongSecret.stop();
        }
    }

    @Test
    public void remoteConfigAndUseSSLChooseSecureAddressAndCookiesAreSent() throws Exception {
        SdkTestSupport.startSdk();
        // the stand-in's config address answers "https"
        MRGSRemoteConfig config = MRGSRemoteConfig.getInstance();
        // The config is not ready until getConfig has fetched it for the app id.
        assertFalse(config.isReady());
        config.getConfig(SdkTestSupport.APP_ID);
        assertTrue(config.isReady());
        assertTrue(config.useSSL());

        MRGService.useSSL(true);
        assertTrue(MRGService.getMRGSHost().getSSLAPI().startsWith("https://"));
        MRGService.useSSL(false);
        // With SSL off, the secure address is the same value as the plain API address.
        assertEquals(MRGService.getMRGSHost().getAPI(), MRGService.getMRGSHost().getSSLAPI());

        MRGService.mmCookieSend(new String[]{"http://one.example/", "http://two.example/"});
        MRGSServerStandIn.Received cookies = SdkTestSupport.awaitAction("mmCookieSend", 0);
        // Cookies are posted as a map keyed by position, so the second URL sits under "1".
        assertEquals("http://two.example/", cookies.post.getFromPath("cookie", "1"));
    }

    @Test
    public void failedRequestsAreRequeuedUnlessDontResendAndSendNowGoesFirst() throws Exception {
        SdkTestSupport.startSdk();
        // Opening and closing a socket on port 0 gives a port that was free a moment ago and now
        // has no listener, so every request to it fails to connect.
        ServerSocket socket = new ServerSocket(0);
        int deadPort = socket.getLocalPort();
        socket.close();
        System.setProperty("mrgs.host", "127.0.0.1:" + deadPort);

        for (String action : new String[]{"plainAction", "sendNowAction", "dontResendAction"}) {
            MRGService.instance().registerTransferManagerDelegate(action, recorder);
        }
        // Queued as plain, dont-resend, send-now, the reverse of the order the queue must end up
        // with for send-now and plain.
        MRGSTransferManager.addToSendingBuffer(request("plainAction", null));
        MRGSTransferManager.addToSendingBuffer(request("dontResendAction", "DONT_RESEND"));
        MRGSTransferManager.addToSendingBuffer(request("sendNowAction", "SEND_NOW"));

        SdkTestSupport.await("three failures", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failed.contains("plainAction") && failed.contains("sendNowAction") && failed.contains("dontResendAction");
            }
        });
        final List<String> queued = new ArrayList<String>();
        // Requeuing may lag behind the failure callbacks, so the buffer is polled until both
        // requeued actions show up.
        SdkTestSupport.await("requeued requests", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                queued.clear();
                for (MRGSMap item : MRGSTransferManager.getItemsFromSendingBuffer()) {
                    queued.add((String) item.getFromPath("params", "GET", "action"));
                }
                return queued.contains("plainAction") && queued.contains("sendNowAction");
            }
        });
        // A DONT_RESEND request fails once and is then dropped.
        assertFalse(queued.contains("dontResendAction"));
        // SEND_NOW puts its request ahead of the plain one even though it was added later.
        assertTrue(queued.indexOf("sendNowAction") < queued.indexOf("plainAction"));
    }

    /**
     * Builds the params map the sending buffer takes: the action under GET and, when a flag is
     * given, that flag set true under SENDING_PARAMS. The server-reply tests use it too.
     */
    static MRGSMap request(String action, String flag) {
        MRGSMap params = new MRGSMap();
        params.put("GET", new MRGSMap("action", action));
        if (flag != null) {
            params.put("SENDING_PARAMS", new MRGSMap(flag, true));
        }
        return params;
    }

    /**
     * Waits until at least count replies are in, since later replies may still be arriving.
     */
    private static void awaitCount(final List<String> list, final int count) {
        SdkTestSupport.await(count + " replies", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.size() >= count;
            }
        });
    }
}
