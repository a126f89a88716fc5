package ru.pelraro.mrgservice;

import android.content.Intent;
import android.os.Looper;

import com.my.tracker.campaign.CampaignReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.Callable;

import ru.pelraro.mrgservice.standin.MRGSServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MRGSBroadcastReceiverTest {

    @Test
    public void installReferrerIsStoredForwardedAndSentUntilServerSaysOk() throws Exception {
        String referrer = "utm_source%3Dshop%26utm_campaign%3Dspring";
        // delivered by the system to the receiver the manifest declares
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, String> params = MRGSBroadcastReceiver.retrieveReferralParams();
        assertEquals("shop", params.get("utm_source"));
        assertEquals("spring", params.get("utm_campaign"));
        assertEquals(referrer, CampaignReceiver.getLastReferrer());

        SdkTestSupport.startSdk();
        MRGSServerStandIn.Received tracking = SdkTestSupport.awaitAction("Tracking", 0);
        assertEquals("spring", tracking.post.getFromPath("tracking", "utm_campaign"));

        SdkTestSupport.await("referral params cleared", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MRGSBroadcastReceiver.retrieveReferralParams().containsKey("_mrgs_removed");
            }
        });
        assertFalse(MRGSBroadcastReceiver.retrieveReferralParams().containsKey("utm_source"));
        assertTrue(MRGS.getUserDefaults("MRGSIsRefferChecked", false));
        assertFalse(MRGService.instance().checkRefferer());
    }
}
