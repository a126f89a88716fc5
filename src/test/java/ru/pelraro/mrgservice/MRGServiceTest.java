/*
 * Checks MRGService from start-up to stop. It covers the settings applied on service and the
 * second service call being ignored, the MyTracker setup, the session events and registration
 * metrics sent on start and stop, and the integration report written to the log. It also covers
 * shared preferences and activity-result listeners. Most tests start the SDK and the local server
 * through SdkTestSupport, then wait on server requests, MyTracker events or log lines.
 * metricObjects flattens the server's addMetric posts into metricId/metricObjectId strings that
 * the lifecycle test waits on.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.my.tracker.MyTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.pelraro.mrgservice.standin.MRGSServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceTest {

    @Test
    public void serviceAppliesSettingsInitsTrackerAndIgnoresSecondCall() throws Exception {
        Activity activity = SdkTestSupport.startSdk();

        assertTrue(MRGService.getIsRunService());
        // from the example's assets/MRGService.xml
        assertTrue(MRGService.instance()._isCrashReports);
        assertTrue(MRGService.instance()._isTestDevice);
        // MyTracker gets the tracker id from the settings file and the MRGS app id, with automatic
        // purchase tracking off.
        assertEquals("example-tracker-id", MyTracker.getTrackerId());
        assertEquals(SdkTestSupport.APP_ID, MyTracker.getTrackerParams().getMrgsAppId());
        assertFalse(MyTracker.getTrackerConfig().isAutotrackingPurchaseEnabled());

        // A second service call with other credentials leaves the first app id and secret in
        // place.
        MRGService.service(RuntimeEnvironment.getApplication(), null, "other-app", "other-secret");
        assertEquals(SdkTestSupport.APP_ID, MRGSApplication.instance().getAppId());
        assertEquals(SdkTestSupport.SECRET, MRGSApplication.instance().getAppSecret());
        MRGService.instance().onStop(activity);
    }

    @Test
    public void lifecycleSendsSessionEventsAndRegistrationMetrics() throws Exception {
        // Started here so the test holds the server's handle for the metric and action checks
        // below.
        final MRGSServerStandIn server = SdkTestSupport.startServer(SdkTestSupport.SECRET);
        Activity activity = SdkTestSupport.startSdk();
        // The activity from startSdk is the current one until onStop clears it.
        assertSame(activity, MRGService.instance().getCurrentActivity());

        MRGSServerStandIn.Received run = SdkTestSupport.awaitAction("applicationRun", 0);
        assertEquals("ru.pelraro.example", run.post.getFromPath("application", "applicationBundleIdentifier"));
        assertEquals("Android", run.post.get("platform"));
        // The first session's registration shows up as a MyTracker event with objectId 1.
        awaitTrackerEvent("event -1 {level=0, objectId=1, value=1}");

        MRGService.instance().onStop(activity);
        assertNull(MRGService.instance().getCurrentActivity());
        MRGSServerStandIn.Received exit = SdkTestSupport.awaitAction("applicationExit", 0);
        // The exit post carries session, allSession and todaySession together.
        assertTrue(exit.post.containsKey("session") && exit.post.containsKey("allSession") && exit.post.containsKey("todaySession"));
        SdkTestSupport.await("registration metric", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return metricObjects(server).contains("-1/1");
            }
        });
        // no current user: no server data
        assertFalse(server.actions().contains("ServerData"));

        // a new session within 180 s: registration metric 2, still no server data load
        MRGSUsers.instance().logoutCurrentUser();
        // A fresh activity is started and stopped by hand to open a second session.
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.instance().onStart(second);
        // objectId counts sessions, so this second one gives 2, matching the metric awaited next.
        awaitTrackerEvent("event -1 {level=0, objectId=2, value=1}");
        MRGService.instance().onStop(second);
        SdkTestSupport.await("second session metric", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return metricObjects(server).contains("-1/2");
            }
        });
        assertFalse(server.actions().contains("ServerData"));
    }

    @Test
    public void checkIntegrationLogsReportOfWhatHappened() throws Exception {
        Activity activity = SdkTestSupport.startSdk();
        MRGService.instance().onStop(activity);
        // The log is cleared after stop so that the report text holds only what checkIntegration
        // writes.
        ShadowLog.clear();

        MRGService.instance().checkIntegration();

        String report = SdkTestSupport.loggedText();
        assertTrue(report.contains("[MRGS INTEGRATION CHECK]"));
        assertTrue(report.contains("appID: " + SdkTestSupport.APP_ID));
        assertTrue(report.contains("mrgsInitialized: true"));
        assertTrue(report.contains("onStopCalled: true"));
        assertTrue(report.contains("MyTrackerEnabled: true"));
        assertTrue(report.contains("userAuthorizationSuccessfull: false"));
        // The report names the app id but must not print the secret.
        assertFalse(report.contains(SdkTestSupport.SECRET));
    }

    @Test
    public void sharedPreferencesAndActivityResultListeners() throws Exception {
        SdkTestSupport.startServer(SdkTestSupport.SECRET);
        // Started directly, without an activity, since these checks only need the app context.
        MRGService.service(RuntimeEnvironment.getApplication(), SdkTestSupport.delegate, SdkTestSupport.APP_ID, SdkTestSupport.SECRET);

        MRGService.getSharedPreferences("prefs_a").edit().putString("key", "value").commit();
        // The one-argument and the context overloads reach the same preferences file for the same
        // name.
        assertEquals("value", MRGService.getSharedPreferences(RuntimeEnvironment.getApplication(), "prefs_a").getString("key", null));
        SharedPreferences other = MRGService.getSharedPreferences("prefs_b");
        // A different name gives a separate file that doesn't see key.
        assertFalse(other.contains("key"));

        final List<String> calls = new ArrayList<String>();
        MRGService.ActivityResultListener listener = new MRGService.ActivityResultListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                calls.add(requestCode + ":" + resultCode + ":" + data.getAction());
            }
        };
        MRGService.instance().registerResultListener(listener);
        // Registering the same listener twice keeps one entry, so one result gives one call.
        MRGService.instance().registerResultListener(listener);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.onActivityResult(activity, 7, Activity.RESULT_OK, new Intent("done"));
        assertEquals(1, calls.size());
        // RESULT_OK is -1, so the call is recorded as 7:-1:done.
        assertEquals("7:-1:done", calls.get(0));

        MRGService.instance().unregisterResultListener(listener);
        // After unregistering, results no longer reach the listener.
        MRGService.onActivityResult(activity, 8, Activity.RESULT_OK, new Intent("again"));
        assertEquals(1, calls.size());
    }

    private static void awaitTrackerEvent(final String event) {
        SdkTestSupport.await(event, 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MyTracker.getEvents().contains(event);
            }
        });
    }

    /**
     * metricId/metricObjectId of every metric the server got.
     */
    static List<String> metricObjects(MRGSServerStandIn server) {
        List<String> result = new ArrayList<String>();
        for (MRGSServerStandIn.Received r : server.received()) {
            // Only addMetric posts whose metrics field is a map count, and each of its values is
            // read as one metric map.
            if (r.action.equals("addMetric") && r.post.get("metrics") instanceof MRGSMap) {
                for (Object metric : ((MRGSMap) r.post.get("metrics")).values()) {
                    MRGSMap m = (MRGSMap) metric;
                    result.add(m.get("metricId") + "/" + m.get("metricObjectId"));
                }
            }
        }
        return result;
    }
}
