package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import ru.pelraro.mrgservice.standin.MRGSServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MRGSDeviceTest {

    @Test
    public void requestsCarryDeviceDataIdsAndVendorSource() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // an id cached by an earlier start within the day
        RuntimeEnvironment.getApplication().getSharedPreferences("idfa_cache", Context.MODE_PRIVATE).edit()
                .putString("idfa", "cached-ad-id").putLong("idfa_expdate", System.currentTimeMillis() + 60000L).commit();
        SdkTestSupport.startServer(SdkTestSupport.SECRET);
        Bundle options = new Bundle();
        options.putString("utmSource", "partner");
        MRGService.service(RuntimeEnvironment.getApplication(), SdkTestSupport.delegate, SdkTestSupport.APP_ID, SdkTestSupport.SECRET, options);
        SdkTestSupport.startSdk();

        MRGSServerStandIn.Received run = SdkTestSupport.awaitAction("applicationRun", 0);
        MRGSMap post = run.post;
        assertEquals("a1b2c3", post.get("udid"));
        // SHA-1 of "a1b2c3"
        assertEquals(MRGSDevice.instance().getODIN1(), post.get("odin1"));
        assertTrue(((String) post.get("odin1")).matches("[0-9a-f]{40}"));
        assertTrue(((String) post.get("openUDID")).matches("[0-9a-f]{32}"));
        assertEquals("cached-ad-id", post.get("idfa"));
        ShadowLog.clear();
        MRGService.instance().checkIntegration();
        String report = SdkTestSupport.loggedText();
        assertTrue(report.contains("deviceID: cached-ad-id"));
        assertTrue(report.contains("advertising identifier collected: true"));
        for (String key : new String[]{"name", "platform", "systemVersion", "country", "language", "memoryMax", "memoryUse", "idfa"}) {
            assertTrue(key, String.valueOf(post.get(key)).length() > 0);
        }
        assertTrue(Integer.parseInt((String) post.get("reachability")) > 0);
        assertEquals("partner", post.getFromPath("tracking", "utm_source"));

        final String[] again = new String[1];
        MRGSDevice.instance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {
                again[0] = openUDID;
            }
        });
        assertEquals(post.get("openUDID"), again[0]);

        MRGSIDCache.setGDPRHash("gdpr-hash-1");
        int from = SdkTestSupport.server.received().size();
        MRGService.sendHandleException("with gdpr");
        assertEquals("gdpr-hash-1", SdkTestSupport.awaitAction("HandleException", from).get.get("gdprHash"));

        // the vendor source, sent once and marked sent after the server's OK
        SdkTestSupport.await("source marked sent", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MRGS.getUserDefaults("MRGSIsSourceSent", false);
            }
        });
    }

    @Test
    public void advertisingIdIsCachedForADay() throws Exception {
        MRGSIDCache.setAdvertisingID("ad-id-1");
        assertEquals("ad-id-1", MRGSIDCache.getAdvertisingID());

        MRGService.getSharedPreferences("idfa_cache").edit()
                .putLong("idfa_expdate", System.currentTimeMillis() + 86400000L - 1000L).commit();
        assertEquals("ad-id-1", MRGSIDCache.getAdvertisingID());
        MRGService.getSharedPreferences("idfa_cache").edit()
                .putLong("idfa_expdate", System.currentTimeMillis() - 1000L).commit();
        assertNull(MRGSIDCache.getAdvertisingID());
    }
}
