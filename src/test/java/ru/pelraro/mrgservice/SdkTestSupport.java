package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.pelraro.mrgservice.standin.MRGSServerStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK the way an app does, against the server stand-in on loopback. The SDK keeps
 * process-wide state, and each test class runs in its own JVM.
 */
final class SdkTestSupport {
    static final String APP_ID = "test-app";
    static final String SECRET = "test-secret";

    static MRGSServerStandIn server;
    static final List<String> serverData = new ArrayList<String>();
    static final List<String> delegateThreads = new ArrayList<String>();

    static final MRGSServerData.MRGSServerDataDelegate delegate = new MRGSServerData.MRGSServerDataDelegate() {
        @Override
        public void loadServerDataDidFinished(MRGSMap servData) {
            serverData.add("ServerData " + servData);
            delegateThreads.add(Thread.currentThread().getName());
        }

        @Override
        public void loadPromoBannersDidFinished(MRGSMap promoBanners) {
            serverData.add("PromoBanners " + promoBanners);
            delegateThreads.add(Thread.currentThread().getName());
        }
    };

    private SdkTestSupport() {
    }

    static MRGSServerStandIn startServer(String secret) throws IOException {
        if (server == null) {
            server = new MRGSServerStandIn(0, secret, "https").start();
            System.setProperty("mrgs.host", server.address());
        }
        return server;
    }

    /**
     * service() with the test app's id and secret, then an activity started and handed to onStart.
     */
    static Activity startSdk() throws IOException {
        startServer(SECRET);
        MRGService.service(RuntimeEnvironment.getApplication(), delegate, APP_ID, SECRET);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.instance().onStart(activity);
        return activity;
    }

    /**
     * Runs the main looper until the condition holds, for at most the given seconds.
     */
    static void await(String what, int seconds, Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        try {
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting for " + what + "; server got " + (server == null ? "nothing" : server.actions()));
    }

    /**
     * The first request with that action that the server got after `from` requests.
     */
    static MRGSServerStandIn.Received awaitAction(final String action, final int from) {
        final MRGSServerStandIn.Received[] found = new MRGSServerStandIn.Received[1];
        await(action, 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<MRGSServerStandIn.Received> all = server.received();
                for (int i = from; i < all.size(); i++) {
                    if (all.get(i).action.equals(action)) {
                        found[0] = all.get(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /**
     * What the SDK has logged under its tag since the log was last cleared, as one text.
     */
    static String loggedText() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MRGSLog.LOG_TAG)) {
            log.append(item.msg);
        }
        return log.toString();
    }
}
