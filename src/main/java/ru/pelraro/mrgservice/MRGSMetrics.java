/*
 * Turns metric calls into requests and queues them with MRGSTransferManager. Each request is an
 * MRGSMap whose "GET" part carries action "addMetric" with the id or code, level, objectId and
 * value, and whose "POST" part is empty. The same metric is then mirrored to MyTracker as an event
 * when a tracker instance exists and forwarding is on. Purchases go to MyTracker and are also
 * queued as a purchase request when one can be built.
 */
package ru.pelraro.mrgservice;

import java.util.Locale;
import java.util.TreeMap;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSMetrics {
	
	private static final String LOG_TAG = "[METRICS] ";

	public static final int	APP_RUN				= -1;	// означает старт приложения
	public static final int NOTIFICATION_SHOW = -6; // notification shown to user
	public static final int NOTIFICATION_CLICK = -7; // user clicked notification

	public static final int APP_RUN_REG_OBJECT           = 1; // означает старт приложения, при котором произошла регистрация
	public static final int APP_RUN_RESUME_OBJECT        = 2;
	public static final int APP_RUN_CLEAN_START_OBJECT   = 3;
	
	static final int BANK = -2;
		static final int BANK_STATE_PURCHASING = 0;
		static final int BANK_STATE_PURCHASED = 1;
		static final int BANK_STATE_FAILED = 2;
		static final int BANK_STATE_USER_CANCELED = 12;

    /**
     * Shorter overloads fill missing arguments with value 1, level 0 and objectId 0, so
     * addMetric(5) sends value 1, level 0 and object 0.
     */
    public static void addMetric(int metricId) {
        addMetric(metricId, 1, 0, 0);
    }

    public static void addMetric(String metricCode) {
        addMetric(metricCode, 1, 0, 0);
    }

	public static void addMetric(int metricId, int value) {
		addMetric(metricId, value, 0, 0);
	}

	public static void addMetric(String metricCode, int value) {
		addMetric(metricCode, value, 0, 0);
	}

	public static void addMetric(int metricId, int value, int level) {
		addMetric(metricId, value, level, 0);
	}

	public static void addMetric(String metricCode, int value, int level) {
		addMetric(metricCode, value, level, 0);
	}

	public static void addMetric(int metricId, int value, int level, int objectId) {

		// Locale.US keeps the numbers in this log line in plain ASCII digits whatever the device
		// locale is.
		MRGSLog.v(LOG_TAG + String.format(Locale.US, "addMetric(%d, %d, %d, %d)", metricId, value, level, objectId));
		
		MRGSMap metric = new MRGSMap();
		
		MRGSMap getParams = new MRGSMap();
		
		// All values here are non-null, so addObject stores every one of them.
		getParams.addObject("action", "addMetric");
		getParams.addObject("metricId", metricId);
		getParams.addObject("metricLevel", level);
		getParams.addObject("metricObjectId", objectId);
		getParams.addObject("metricValue", value);
		
		metric.put("GET", getParams);
		metric.put("POST", new MRGSMap());
		
		MRGSTransferManager.addToSendingBuffer(metric);

		// Forwarding runs after queueing, so the server request is queued even if the tracker is
		// absent.
		forwardToMyTracker(metricId, value, level, objectId);
	}

	public static void addMetric(String metricCode, int value, int level, int objectId) {

		MRGSLog.v(LOG_TAG + String.format(Locale.US, "addMetric(%s, %d, %d, %d)", metricCode, value, level, objectId));

		MRGSMap metric = new MRGSMap();

		MRGSMap getParams = new MRGSMap();

		getParams.addObject("action", "addMetric");
		// addObject drops null values, so a null metricCode leaves the key out of the request.
		getParams.addObject("metricCode", metricCode);
		getParams.addObject("metricLevel", level);
		getParams.addObject("metricObjectId", objectId);
		getParams.addObject("metricValue", value);

		metric.put("GET", getParams);
		metric.put("POST", new MRGSMap());

		MRGSTransferManager.addToSendingBuffer(metric);

		forwardToMyTracker(metricCode, value, level, objectId);
	}

	public static void addPurchase(String skuDetails, String purchaseData, String dataSignature) {
		MRGSLog.function();
        // If any of the three strings is empty, nothing is recorded: no integration flag, no
        // MyTracker event and no request.
        if (MRGSStringUtils.isEmpty(skuDetails) || MRGSStringUtils.isEmpty(purchaseData) || MRGSStringUtils.isEmpty(dataSignature)) {
            return;
        }
		MRGSIntegrationCheck.getInstance().setBankSendPaymentInfoCalled();
		// Send to MyTracker and forget...
		MRGSMyTracker.getInstance().trackPurchaseEvent(skuDetails, purchaseData, dataSignature);
		MRGSPurchaseEvent purchaseEvent = new MRGSPurchaseEvent("google", true);
		// When the returned Optional is empty, no purchase request is queued, although MyTracker
		// has already been told.
		Optional<? extends MRGSRequest> request = purchaseEvent.createPurchaseRequest(skuDetails, purchaseData, dataSignature);
		if (request.isPresent())
			MRGSTransferManager.addToSendingBuffer(request.get());
	}

	private static void forwardToMyTracker(String name, int value, int level, int objectId) {
		// getInstance() returns null until MRGSMyTracker.createInstance() has run, and forwarding
		// is skipped in that case.
		if( MRGSMyTracker.getInstance() != null && MRGSMyTracker.getInstance().forwardMetrics() ) {
			// TreeMap keeps the keys sorted, so the attributes go out in the order level,
			// objectId, value.
			TreeMap<String, String> params = new TreeMap<>();
			params.put("value", String.valueOf(value));
			params.put("level", String.valueOf(level));
			params.put("objectId", String.valueOf(objectId));
			MRGSMyTracker.getInstance().trackEvent(name, params);
		}
	}

	private static void forwardToMyTracker(int code, int value, int level, int objectId) {
		if( MRGSMyTracker.getInstance() != null && MRGSMyTracker.getInstance().forwardMetrics() ) {
			// The numeric id becomes the event name, so APP_RUN becomes the event "-1".
			String name = String.valueOf(code);
			TreeMap<String, String> params = new TreeMap<>();
			params.put("value", String.valueOf(value));
			params.put("level", String.valueOf(level));
			params.put("objectId", String.valueOf(objectId));
			MRGSMyTracker.getInstance().trackEvent(name, params);
		}
	}

}
