package ru.pelraro.mrgservice;

import com.my.tracker.MyTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import ru.pelraro.mrgservice.standin.MRGSServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MRGSMetricsTest {

    static final String SKU = "{\"productId\":\"gems_100\",\"type\":\"inapp\",\"title\":\"100 gems\",\"description\":\"A pile\","
            + "\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}";
    static final String PURCHASE = "{\"orderId\":\"GPA.1234\",\"productId\":\"gems_100\",\"purchaseTime\":1700000000000,"
            + "\"purchaseToken\":\"token-1\"}";

    @Test
    public void metricsAreSentMergedAndForwardedToTracker() throws Exception {
        SdkTestSupport.startSdk();
        for (int i = 0; i < 5; i++) {
            MRGSMetrics.addMetric("level_up", i);
        }
        assertTrue(MyTracker.getEvents().contains("event level_up {level=0, objectId=0, value=4}"));
        SdkTestSupport.await("merged metrics at the server", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (MRGSServerStandIn.Received r : SdkTestSupport.server.received()) {
                    if (r.action.equals("addMetric") && String.valueOf(r.post.get("metrics")).contains("metricCode=level_up")) {
                        return "1".equals(r.get.get("multimetrics"));
                    }
                }
                return false;
            }
        });

        MRGSMyTracker.getInstance().setParam("forwardMetrics", "false");
        MRGSMetrics.addMetric("not_forwarded");
        assertFalse(MyTracker.getEvents().toString().contains("not_forwarded"));
        MRGSMyTracker.getInstance().setParam("forwardMetrics", "true");
    }

    @Test
    public void purchaseSendsStatOnlyReceiptAndTrackerEvent() throws Exception {
        SdkTestSupport.startSdk();
        MRGService.useSSL(false);

        int events = MyTracker.getEvents().size();
        MRGSMetrics.addPurchase(SKU, "", "signature");
        MRGSMetrics.addPurchase(null, PURCHASE, "signature");
        assertEquals(events, MyTracker.getEvents().size());
        assertTrue(MRGSTransferManager.getItemsFromSendingBuffer().toString().indexOf("BankCheckReceipt") < 0);

        MRGSMetrics.addPurchase(SKU, PURCHASE, "signature");
        assertTrue(MyTracker.getEvents().contains("purchase gems_100 GPA.1234"));
        MRGSServerStandIn.Received receipt = SdkTestSupport.awaitAction("BankCheckReceipt", 0);
        assertEquals("gems_100", receipt.get.get("sq"));
        assertEquals("GPA.1234", receipt.post.get("transactionId"));
        assertEquals("1", receipt.post.get("stat_only"));
        assertEquals("google", receipt.post.get("billing"));
        assertEquals("USD", receipt.post.getFromPath("product", "localeIdentifier"));
        assertEquals(1.99, Double.parseDouble((String) receipt.post.getFromPath("product", "price")), 1e-9);
        assertTrue(((String) receipt.post.get("transactionReceipt")).contains("signature"));
    }

    @Test
    public void transactionIdAndPriceRules() throws Exception {
        SdkTestSupport.startSdk();
        MRGSPurchaseEvent event = new MRGSPurchaseEvent("google", true);

        String noOrder = "{\"productId\":\"gems_100\",\"purchaseTime\":5,\"purchaseToken\":\"t\"}";
        MRGSMap post = (MRGSMap) event.createPurchaseRequest("{\"productId\":\"gems_100\",\"price\":\"1,99 €\"}", noOrder, "s").get().build().get("POST");
        assertEquals(MRGS.md5("gems_1005t"), post.get("transactionId"));
        assertEquals("1,99 €", ((MRGSMap) post.get("product")).get("price"));

        String test = "{\"productId\":\"android.test.purchased\"}";
        Object first = event.createPurchaseRequest(test, "{\"orderId\":\"x\"}", "s").get().build().getFromPath("POST", "transactionId");
        Object second = event.createPurchaseRequest(test, "{\"orderId\":\"x\"}", "s").get().build().getFromPath("POST", "transactionId");
        assertNotEquals(first, second);
    }

    @Test
    public void trackerWrapperReachesTrackerSdk() throws Exception {
        SdkTestSupport.startSdk();
        MRGSMyTracker tracker = MRGSMyTracker.getInstance();
        final List<MRGSMyTracker> initialised = new ArrayList<MRGSMyTracker>();
        tracker.setMyTrackerListener(new MRGSMyTracker.MRGSMyTrackerListener() {
            @Override
            public void onInitComplete(MRGSMyTracker t) {
                initialised.add(t);
            }
        });
        assertEquals(1, initialised.size());

        TreeMap<String, String> attributes = new TreeMap<String, String>();
        attributes.put("via", "email");
        int flushes = MyTracker.getFlushCount();
        tracker.trackEvent("opened_shop", attributes);
        tracker.trackRegistrationEvent(attributes);
        tracker.trackLoginEvent();
        tracker.flush();
        tracker.setBufferingPeriod(30);
        tracker.setForcingPeriod(60);

        List<String> events = MyTracker.getEvents();
        int at = events.indexOf("event opened_shop {via=email}");
        assertEquals(events.subList(at, at + 5).toString(),
                "[event opened_shop {via=email}, registration {via=email}, event registerUser, login, event authorizeUser]");
        assertEquals(flushes + 2, MyTracker.getFlushCount());
        assertEquals(30, MyTracker.getTrackerConfig().getBufferingPeriod());
        assertEquals(60, MyTracker.getTrackerConfig().getForcingPeriod());

        MRGSUsers.instance().setUserId("tracked-user");
        assertEquals("tracked-user", MyTracker.getTrackerParams().getCustomUserId());
        assertTrue(MyTracker.getTrackerParams().getMrgsId().matches("[0-9a-f]{32}"));
    }
}
