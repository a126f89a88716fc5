package ru.pelraro.mrgservice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The sending buffer with no transfer thread running, so that nothing leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSSendingBufferTest {

    @Test
    public void savedBufferLeavesNotStoreOutAndIsReopened() throws Exception {
        MRGSTransferManager.clearSendingBuffer();
        MRGSTransferManager.addToSendingBuffer(MRGSTransferManagerTest.request("kept", null));
        MRGSTransferManager.addToSendingBuffer(MRGSTransferManagerTest.request("notStored", "NOT_STORE"));

        MRGSTransferManager.saveSendingBufferSync();
        assertEquals(actions(savedItems()), listOf("kept"));

        MRGSTransferManager.clearSendingBuffer();
        MRGSTransferManager.openSendingBuffer();
        assertEquals(listOf("kept"), actions(MRGSTransferManager.getItemsFromSendingBuffer()));
    }

    @Test
    public void metricsAreMergedFiveAtATime() throws Exception {
        MRGSTransferManager.clearSendingBuffer();
        for (int i = 1; i <= 4; i++) {
            MRGSMetrics.addMetric(100 + i);
        }
        assertTrue(MRGSTransferManager.getItemsFromSendingBuffer().isEmpty());

        MRGSMetrics.addMetric("code5", 7, 2, 3);
        List<MRGSMap> items = MRGSTransferManager.getItemsFromSendingBuffer();
        assertEquals(1, items.size());
        MRGSMap params = (MRGSMap) items.get(0).get("params");
        assertEquals(1, params.getFromPath("GET", "multimetrics"));
        MRGSList metrics = (MRGSList) params.getFromPath("POST", "metrics");
        assertEquals(5, metrics.size());
        MRGSMap last = (MRGSMap) metrics.get(4);
        assertEquals("code5", last.get("metricCode"));
        assertEquals(7, last.get("metricValue"));
        assertEquals(2, last.get("metricLevel"));
        assertEquals(3, last.get("metricObjectId"));
    }

    @Test
    public void uncaughtExceptionOnSubscribedThreadIsQueuedAndSaved() throws Exception {
        MRGSTransferManager.clearSendingBuffer();
        final List<Throwable> passedOn = new ArrayList<Throwable>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("crash for the report");
            }
        }, "crashing-thread");
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                passedOn.add(e);
            }
        });
        MRGSCrashReports.subscribe(thread);
        thread.start();
        thread.join(10000);

        // crashReports is on in the example's MRGService.xml
        List<MRGSMap> saved = savedItems();
        assertEquals(listOf("HandleException"), actions(saved));
        MRGSMap post = (MRGSMap) saved.get(0).getFromPath("params", "POST");
        assertEquals("UncaughtException", post.get("Reason"));
        assertEquals("crash for the report", post.get("ExceptionReason"));
        assertEquals("crashing-thread", post.get("threadName"));
        assertNotNull(((MRGSMap) post.get("otherThreads")).get("crashing-thread"));
        assertEquals(1, passedOn.size());
        assertSame(IllegalStateException.class, passedOn.get(0).getClass());
    }

    @SuppressWarnings("unchecked")
    private static List<MRGSMap> savedItems() throws Exception {
        byte[] data = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + "sendBuf.buf");
        byte[] decoded = MRGS.decode(data, MRGSDefine.ENCRIPT_BUFFER.getBytes());
        return (List<MRGSMap>) new ObjectInputStream(new ByteArrayInputStream(decoded)).readObject();
    }

    private static List<String> actions(List<MRGSMap> items) {
        List<String> result = new ArrayList<String>();
        for (MRGSMap item : items) {
            result.add((String) item.getFromPath("params", "GET", "action"));
        }
        return result;
    }

    private static List<String> listOf(String value) {
        List<String> result = new ArrayList<String>();
        result.add(value);
        return result;
    }
}
