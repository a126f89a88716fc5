/*
 * Starts a local server on a free port (port 0) with the example secret and points the SDK at it
 * through the mrgs.host property, with SSL off. Robolectric then drives ExampleActivity through
 * its lifecycle. After setup the test sets a user id, adds metrics and a purchase, and asks for
 * promo banners. It then polls until the server has seen ServerData and the delegate has both
 * callbacks. After pause and stop it polls again until the server has seen applicationExit. await
 * idles the main looper on each pass so that work posted there runs, and the server is stopped in
 * finally even when a wait fails.
 */
package ru.pelraro.example;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;

import ru.pelraro.mrgservice.MRGSMetrics;
import ru.pelraro.mrgservice.MRGSServerData;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.standin.MRGSServerStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * One run of the example app against the server stand-in on loopback; ExampleLauncher runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private static final String SKU_DETAILS = "{\"productId\":\"example.gems.100\",\"title\":\"100 gems\","
            + "\"description\":\"A pile of gems\",\"type\":\"inapp\",\"price\":\"$1.99\","
            + "\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}";
    private static final String PURCHASE_DATA = "{\"orderId\":\"GPA.0000-0000-0000-00001\","
            + "\"productId\":\"example.gems.100\",\"purchaseTime\":1700000000000,"
            + "\"purchaseToken\":\"example-purchase-token\"}";
    private static final String SIGNATURE = "example-signature";

    private MRGSServerStandIn server;

    @Test
    public void runExampleApp() throws Exception {
        server = new MRGSServerStandIn(0, ExampleActivity.SECRET, "https").start();
        try {
            // Set before the activity is built, because MRGHostImpl reads this property each time
            // it makes an address.
            System.setProperty("mrgs.host", server.address());
            // With SSL off, getSSLAPI gives an http address on the same host.
            MRGService.useSSL(false);

            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
            final ExampleActivity activity = controller.get();

            MRGSUsers.instance().setUserId("example-user-1");
            MRGSMetrics.addMetric(101);
            MRGSMetrics.addMetric("level_up", 1, 2);
            MRGSMetrics.addPurchase(SKU_DETAILS, PURCHASE_DATA, SIGNATURE);
            MRGSServerData.instance().loadPromoBanner();

            await("ServerData and PromoBanners at the delegate", () -> server.actions().contains("ServerData")
                    && startsWith(activity.received, "ServerData") && startsWith(activity.received, "PromoBanners"));

            // The next wait expects applicationExit to reach the server once the activity has
            // stopped and MRGService.onStop has run.
            controller.pause().stop();
            await("applicationExit", () -> server.actions().contains("applicationExit"));

            System.out.println("Delegate got:");
            for (String line : activity.received) {
                System.out.println("  " + line);
            }
            System.out.println("Server got: " + server.actions());
        } finally {
            server.stop();
        }
    }

    /**
     * True when any line begins with the prefix; show puts the callback's name first, so this
     * tells whether that callback ran.
     */
    private static boolean startsWith(List<String> lines, String prefix) {
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the main looper until the condition holds, for at most 60 seconds.
     */
    private void await(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, so time spent in idle() counts toward the 60 seconds.
        long deadline = System.currentTimeMillis() + 60000L;
        while (System.currentTimeMillis() < deadline) {
            // Runs the tasks queued on the main looper; without this, work posted to the main
            // thread would not run and the condition could not become true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The pause gives the SDK's background threads and the server time to make progress
            // between checks.
            Thread.sleep(50);
        }
        // fail throws, so the finally in runExampleApp still stops the server.
        fail("timed out waiting for " + what + "; server got " + server.actions());
    }
}
