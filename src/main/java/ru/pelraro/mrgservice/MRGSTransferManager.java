/*
 * Queues outgoing request maps in a shared buffer and sends them from one low-priority worker
 * thread that run starts once. Callers pass maps to addToSendingBuffer. Metric requests are
 * collected and merged into one multi-metric request. Other requests get device and app fields
 * added once an open UDID is returned, and then enter the buffer. Each worker round merges
 * metrics, flushes logs and drains the buffer, sending every item as an encrypted POST with a
 * hashed query and requeueing failures. onPause and onResume limit how long sending continues in
 * the background and save the buffer to a file.
 */
package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSTransferManager {

    /**
     * Carries request-building and transport failures into SendCallback.failed, whose handler
     * passes the message on to the delegate.
     */
    static class MRGSTransferException extends Exception {
        public MRGSTransferException(String message) {
            super(message);
        }
    }

	// ===========================================================
	// Constants
	// ===========================================================
    private static final int FIRST_SEND_TIME_S = 5;

	/**
	 * The longest wait between worker rounds; a signal from sendNow ends the wait early.
	 */
	private static final int SEND_INTERVAL_S = 5;

    /**
     * After onPause, sending goes on for this many seconds: paused at t=100, rounds up to t=114
     * still send, and from t=115 they do not.
     */
    private static final int BACKGROUND_SENDING_TIME_S = 15;

	/**
	 * When the buffer is empty and more than 180 s have passed since the last send, sendData
	 * queues an "online" action request.
	 */
	private static final int ONLINE_PERIOD_S = 3 * 60;

    /**
     * When the fifth metric arrives, all collected metrics are merged and queued at once, without
     * waiting for the timed merge.
     */
    private static final int METRICS_SIZE = 5;

    /**
     * The worker merges whatever metrics are waiting at most once every 300 s.
     */
    private static final int METRICS_MERGE_SECONDS = 5 * 60;

    private static final int ERROR_COOL_DOWN_TIME = 2;

	// ===========================================================
	// Fields
	// ===========================================================

    private static Thread thread = null;
    /**
     * Created before the worker starts, so the worker never sees null; sendNow checks for null
     * because it can run before run.
     */
    private static ReentrantLock lock;
    private static Condition sendNowCondition;

    /**
     * Written by the lifecycle callbacks and read by the worker, hence volatile.
     */
    private static volatile boolean _isPause = false;
    private static long _pauseStartTimestamp = 0;

    /**
     * Once true, checkReferer stops posting referrer checks; only a successful check sets it.
     */
    private static volatile boolean _isReferChecked = false;

    /**
     * Starts at 0, so the worker's first round always merges (timeUnix - 0 >= 300).
     */
    private static int _metricsLastMergeTime = 0;

    private static MRGSLogSender logSender = new MRGSLogSender();

	/**
	 * Also the monitor for every read and write of the buffer; each entry is a map with "status"
	 * and "params".
	 */
	private static final List<MRGSMap> _sendingBuffer = new ArrayList<MRGSMap>();
	
    /**
     * Guarded by the class monitor and replaced in mergeMetrics, which is why it is not final.
     */
    private static List<MRGSMap> _metrics = new ArrayList<MRGSMap>();

	private static MRGSTransferManagerDelegate _delegate;

	private static Handler _handler = null;

	private static final int HANDLER_TYPE_WILL_SEND_DATA = 1000;

	/**
	 * Stays 0 until a round with data and a connection, so the "online" request is never queued
	 * before the first real send.
	 */
	private static long _lastSendTime = 0;

	private static long _cooldown = 0;

    private HashMap<String, AbstractMap.SimpleEntry<Integer, Integer>> _actionsMonitor;

	// ===========================================================
	// Method for Handler
	// ===========================================================
	private static void initHandler() {
		Handler.Callback callback = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				int type = msg.arg1;
				switch (type) {
				case HANDLER_TYPE_WILL_SEND_DATA:
					// Only a success latches the flag; a failed check is posted again on the next
					// round.
					boolean success = MRGService.instance().checkRefferer();
                    if (success) {
                        _isReferChecked = true;
                    }
 					return true;
				default:
					return false;
				}
			}
		};
		// Handler(Callback) binds to the Looper of the calling thread, so run must be called on a
		// thread that has one; referrer checks then run on that thread.
		_handler = new Handler(callback);
	}

	// ===========================================================
	// Methods or operations
	// ===========================================================
	static synchronized void run(MRGSTransferManagerDelegate delegate) {
		// The delegate is replaced on every call, but the worker is started only once; later calls
		// only refresh the delegate and the referrer flag.
		_delegate = delegate;
        _isReferChecked = MRGS.getUserDefaults("MRGSIsRefferChecked", false);

        if (MRGService.instance()._isTestDevice) {
            // Test devices always check the referrer again, whatever was stored.
            _isReferChecked = false;
        }

		if (thread == null) {
			initHandler();

            Runnable threadRunnable = new Runnable() {
                @Override
                public void run() {
                    // Persisted items are put in front of anything queued since start, before the
                    // first round.
                    openSendingBuffer();
                    // wait up to a few seconds for the advertising id before the first send
                    for (int i = 0; i < FIRST_SEND_TIME_S; ++i) {
                        if (MRGSDevice.instance().isAdvertisingIdSet()) {
                            break;
                        }

                        try {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e) { }
                    }

                    // The whole round runs under the lock; await releases it, so sendNow can
                    // signal only while the worker waits.
                    while (true) {
                        lock.lock();
                        try {
                            tryToMergeMetrics();
                            tryToSendLogs(false);
                            tryToSendData();

                            sendNowCondition.await(SEND_INTERVAL_S, TimeUnit.SECONDS);
                        }
                        catch (InterruptedException e) {
                            // An interrupt causes one extra sendData call before the loop starts
                            // the next round.
                            sendData();
                        }
                        finally {
                            lock.unlock();
                        }
                    }
                }
            };

			thread = new Thread(threadRunnable, "MRGSTransferManagerThread");

            // Created after the Thread object but before start, so the worker never sees an unset
            // lock or condition.
            lock = new ReentrantLock();
            sendNowCondition = lock.newCondition();

            thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
            if (MRGService.instance()._isCrashReports) {
                MRGSCrashReports.subscribe(thread);
            }
		}
	}

    private static void tryToSendData() {
        // Sends when in the foreground, or when paused less than 15 s ago.
        if ((!_isPause || _isPause && MRGS.timeUnix() - _pauseStartTimestamp < BACKGROUND_SENDING_TIME_S)) {
            checkReferer();
            sendData();
        }
    }

    private static void tryToMergeMetrics() {
        if (MRGS.timeUnix() - _metricsLastMergeTime >= METRICS_MERGE_SECONDS) {
            _metricsLastMergeTime = MRGS.timeUnix();

            MRGSMap metrics = mergeMetrics();
            // mergeMetrics returns an empty map when nothing was collected; the size check keeps
            // that empty map out of the buffer.
            if (metrics != null && metrics.size() > 0) {
                internalAddToSendingBuffer(metrics);
            }
        }
    }

    private static void tryToSendLogs(boolean force) {
        // force is true only from onPause.
        logSender.sendIfReady(force);
    }

    private static void checkReferer() {
        if (!_isReferChecked) {
            // The check runs later on the handler's thread, so this round sends no matter what it
            // returns.
            Message msg = new Message();
            msg.arg1 = HANDLER_TYPE_WILL_SEND_DATA;
            _handler.sendMessage(msg);
        }
    }

	private static void sendNow() {
        // The worker holds the lock for its whole round, so taking the lock here can wait until
        // the round ends; that wait happens inside invokeInBackground rather than in the caller.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                if (lock != null && sendNowCondition != null) {
                    lock.lock();
                    // The signal only wakes a worker that is waiting; if a round is running, the
                    // item goes out in the next round.
                    sendNowCondition.signal();
                    lock.unlock();
                }
            }
        });
	}

    private static void sendData() {
        MRGSApplication.instance().dateChange();

        boolean empty;
        synchronized (_sendingBuffer) {
            empty = _sendingBuffer.isEmpty();

            // Example: last send at t=1000, buffer empty at t=1181, so an "online" request is
            // added. That item reaches the buffer only when the UDID callback runs, which may be
            // after this round's snapshot.
            if (empty && _lastSendTime > 0 && MRGS.timeUnix() - _lastSendTime > ONLINE_PERIOD_S) {
                MRGSMap params2Send = new MRGSMap();
                final MRGSMap getParams = new MRGSMap();
                getParams.put("action", "online");
                params2Send.put("GET", getParams);
                addToSendingBuffer(params2Send);
                empty = false;
            }
        }
        if (!empty) {
            int reachability = MRGSDevice.instance().getReachability();

            // Only a positive reachability allows sending; otherwise the buffer is left as it is
            // for a later round.
            if (reachability > 0) {
                SendCallback callback = new SendCallback() {
                    @Override
                    public void succeeded(MRGSMap item, String loadData) {
                        try {
                            // The response body is base64 text; it is decoded and then decrypted
                            // with the inbound key before the delegate sees it.
                            byte[] encryptData = Base64.decode(loadData, Base64.NO_WRAP);
                            byte[] decryptData = MRGS.decode(encryptData, MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT_IN).getBytes());
                            if (decryptData != null) {
                                String dataString = new String(decryptData);
                                handleLoadData(dataString, (MRGSMap) item.get("params"));

                                synchronized (_sendingBuffer) {
                                    _sendingBuffer.remove(item);
                                }
                            }
                        }
                        catch (IllegalArgumentException ex) {
                            MRGSLog.error("Bad base 64 data", ex);
                            // The item has already left the buffer: fail it so it is reported and
                            // queued again like any other failed request.
                            failed(item, ex);
                        }
                    }

                    @Override
                    public void failed(MRGSMap item, Exception e) {
                        // The delegate hears of every failure before the item is requeued or
                        // dropped.
                        _delegate.uploadFailed(item, e.getMessage(), (MRGSMap)item.get("params"));
                        MRGSLog.v("exception = " + e.getLocalizedMessage());

                        synchronized (_sendingBuffer) {
                            boolean isSendNow = false;
                            boolean isDontResend = false;
                            MRGSMap params = (MRGSMap)item.get("params");
                            if (params != null) {
                                MRGSMap sendingParams = (MRGSMap)params.get("SENDING_PARAMS");
                                if (sendingParams != null) {
                                    Object isSendNowOperand = sendingParams.get("SEND_NOW");
                                    Object isDontResendOperand = sendingParams.get("DONT_RESEND");
                                    // SEND_NOW puts a failed item back at the front; DONT_RESEND
                                    // drops it for good.
                                    isSendNow = isSendNowOperand != null && (Boolean) isSendNowOperand;
                                    isDontResend = isDontResendOperand != null && (Boolean) isDontResendOperand;
                                }
                            }
                            if (!isDontResend) {
                                if (isSendNow) {
                                    _sendingBuffer.add(0, item);
                                } else {
                                    _sendingBuffer.add(item);
                                }
                            }
                        }
                    }
                };

                // Each item is tried once a round: a failed one is requeued for the next round,
                // so an unreachable server does not keep this loop retrying it.
                List<MRGSMap> items;
                synchronized (_sendingBuffer) {
                    // The buffer is copied and cleared under its monitor, and the requests go out
                    // after the monitor is released, so other threads can queue items while a
                    // round sends.
                    items = new ArrayList<MRGSMap>(_sendingBuffer);
                    _sendingBuffer.clear();
                }

                for (MRGSMap item : items) {
                    requestRestClient(item, callback);
                }

                // Set after the requests are issued, whatever their outcome.
                _lastSendTime = MRGS.timeUnix();
            } else {
                MRGSLog.function();
                MRGSLog.v("can`t send, no internet connection");
            }
        }

        if (_isPause) {
            // While paused, the buffer is saved after every round, so items requeued in the
            // background survive a process kill.
            saveSendingBuffer();
        }
    }

    /**
     * Takes an item that is already complete; sendNow items go to the front so they are sent first
     * in the next round.
     */
    static void addToSendingBufferReadyObject(MRGSMap sendObject, boolean sendNow) {
        synchronized (_sendingBuffer) {
            if (sendNow) {
                _sendingBuffer.add(0, sendObject);
            } else {
                _sendingBuffer.add(sendObject);
            }
        }
    }

    static ArrayList<MRGSMap> getItemsFromSendingBuffer() {
        ArrayList<MRGSMap> items;
        synchronized (_sendingBuffer) {
            // Returns a copy, so callers never iterate the live buffer.
            items = new ArrayList<MRGSMap>(_sendingBuffer);
        }
        return items;
    }

    public static void addToSendingBuffer(MRGSRequest request) {
        MRGSMap params = request.build();
        addToSendingBuffer(params);
    }

    /**
     * Swaps in a new list under the class monitor and merges the old one. Example: five maps with
     * GET {action:addMetric, k:v} become GET {action:addMetric, multimetrics:1} and POST
     * {metrics:[five GET maps with "action" removed]}. The original GET maps are changed in place.
     * With no metrics it returns an empty map.
     */
    private static synchronized MRGSMap mergeMetrics() {
        List<MRGSMap> metrics = _metrics;
        _metrics = new ArrayList<MRGSMap>();

        MRGSMap mergedMetrics = new MRGSMap();

        if (metrics.size() > 0) {
            MRGSMap POST = new MRGSMap();
            MRGSList postMetrics = new MRGSList();
            for (MRGSMap metric : metrics) {
                if (metric != null) {
                    MRGSMap getParams = (MRGSMap)metric.get("GET");
                    if (getParams != null) {
                        getParams.remove("action");
                        postMetrics.add(getParams);
                    }
                }
            }
            POST.addObject("metrics", postMetrics);

            MRGSMap GET = new MRGSMap();
            GET.put("action", "addMetric");
            GET.put("multimetrics", 1);
            mergedMetrics.put("GET", GET);
            mergedMetrics.put("POST", POST);
        }

        return mergedMetrics;
    }

    private static boolean isMetric(MRGSMap params) {
        MRGSMap GET = (MRGSMap)params.get("GET");
        if (GET != null) {
            String action = (String)GET.get("action");
            // Only an exact "addMetric" action counts; a null or empty action does not.
            return !MRGSStringUtils.isEmpty(action) && action.equals("addMetric");
        }

        return false;
    }

    private static void saveMetric(MRGSMap params) {
        // Callers hold the class monitor, as addToSendingBuffer does.
        _metrics.add(params);
    }

    private static boolean enaughMetricsToSend() {
        return _metrics != null && _metrics.size() >= METRICS_SIZE;
    }

	public static void addToSendingBuffer(MRGSMap params) {
        // Metrics wait in _metrics and reach the buffer only when merged, here at five metrics or
        // in the worker's timed merge.
        if (isMetric(params)) {
            // The worker thread and onPause swap the list in mergeMetrics under the same lock.
            synchronized (MRGSTransferManager.class) {
                saveMetric(params);

                if (enaughMetricsToSend()) {
                    MRGSMap mergedMetrics = mergeMetrics();
                    internalAddToSendingBuffer(mergedMetrics);
                }
            }
        } else {
            internalAddToSendingBuffer(params);
        }
	}

    /**
     * Adds device, app and session fields and queues the request only when getOpenUDID delivers
     * its result. params must hold a GET map; POST is created if missing.
     */
    private static void internalAddToSendingBuffer(final MRGSMap params) {
        MRGSDevice.CallbackOpenUDID udidCallback = new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {
                MRGSMap sendObject = new MRGSMap();
                sendObject.put("status", 1);

                MRGSMap GET = (MRGSMap)params.get("GET");
                MRGSMap POST = (MRGSMap)params.get("POST", new MRGSMap());

                // A SEND_NOW flag puts the item at the front and wakes the worker at once.
                Object isSendNowO = params.getFromPath("SENDING_PARAMS", "SEND_NOW");
                final boolean isSendNow = isSendNowO != null ? (boolean)isSendNowO : false;

                Optional<String> gdprHash = MRGSIDCache.getGDPRHash();
                if (gdprHash.isPresent()) {
                    GET.put("gdprHash", gdprHash.get());
                }

                GET.put("sessionId", MRGS.getSessionId());

                POST.put("openUDID", openUDID);
                POST.put("odin1", MRGSDevice.instance().getODIN1());
                POST.put("udid", MRGSDevice.instance().getAndroidId());
                GET.put("deviceName", MRGSDevice.instance().getName());
                POST.put("localizedModel", MRGSDevice.instance().getName());
                POST.put("IMEI", MRGSDevice.instance().getIMEI());
                GET.put("platform", MRGSDevice.instance().getPlatform());
                GET.put("currentTime", MRGS.timeUnix());
                GET.put("libVersion", MRGSVersion.FRAMEWORK_VERSION + ":" + MRGSVersion.FRAMEWORK_BUILD);
                GET.put("protocol", MRGSVersion.PROTOCOL_VERSION);
                GET.put("appId", MRGSApplication.instance().getAppId());

                if (MRGSDevice.instance().isAdvertisingIdSet()) {
                    POST.put("idfa", MRGSDevice.instance().getAdvertisingId());
                }

                GET.put("appVersion", MRGSApplication.instance().getApplicationVersion());
                GET.put("appBuild", MRGSApplication.instance().getApplicationBuild());
                GET.put("systemVersion", MRGSDevice.instance().getSystemVersion());
                GET.put("country", MRGSDevice.instance().getCountry());
                GET.put("language", MRGSDevice.instance().getLanguage());

                // A userId set by the caller is kept; otherwise the current user id is added when
                // there is one.
                if (POST.objectForKey("userId") == null) {
                    MRGSUsers.instance().getCurrentUserIdOptional()
                            .ifPresent(new Consumer<String>() {
                                @Override
                                public void accept(String userId) {
                                    POST.put("userId", userId);
                                }
                            });
                }

                POST.put("memoryMax", MRGSDevice.instance().getHwMemoryMax());
                POST.put("memoryUse", MRGSDevice.instance().getHwMemoryUse());

                if (MRGSDevice.instance().getTestDevice()) {
                    POST.put("testDevice", 1);
                }
                POST.put("reachability", MRGSDevice.instance().getReachability());

                String utmSource = MRGS.getUserDefaults("MRGSUtmSource", "");
                // The tracking block is added only when a non-empty utm source was stored.
                if (utmSource.length() > 0) {
                    POST.put("tracking", new MRGSMap("utm_source", utmSource));
                }

                // Written back because POST may be a new map created above.
                params.put("POST", POST);
                params.put("GET", GET);

                sendObject.put("params", params);

                addToSendingBufferReadyObject(sendObject, isSendNow);

                if (isSendNow) {
                    sendNow();
                }
            }
        };

        MRGSDevice.instance().getOpenUDID(udidCallback);
    }

    /**
     * Gives the anonymous UDID callback in requestRestClient access to the request params, the
     * buffer item and the result callback.
     */
    static abstract class SendUIDCallback implements MRGSDevice.CallbackOpenUDID {

        final MRGSMap params;
        final MRGSMap sendItem;
        final SendCallback callback;

        SendUIDCallback(MRGSMap params, MRGSMap sendItem, SendCallback callback) {

            this.params = params;
            this.sendItem = sendItem;
            this.callback = callback;
        }
    }

	/**
	 * Builds and sends one HTTP request for a buffer item and reports the result through callback
	 * with the original item, not the clone.
	 */
	private static void requestRestClient(final MRGSMap sendObject, final SendCallback callback) {
		MRGSMap sendObjectCopy = (MRGSMap) sendObject.clone();

		int status = Integer.parseInt(sendObjectCopy.get("status").toString());
		if (status > 1) {
			MRGSLog.v("status > 1");
		}
		MRGSMap requestParams = (MRGSMap) sendObjectCopy.get("params");
		// Items without params or GET are reported as failed without a request.
		if (requestParams == null) {
			sendObjectCopy.put("status", 3);
            callback.failed(sendObject, new MRGSTransferException("Send object hasn't params"));
			return;
		}
		final MRGSMap get = (MRGSMap) requestParams.get("GET");
		if (get == null) {
			sendObjectCopy.put("status", 3);
            callback.failed(sendObject, new MRGSTransferException("Send object hasn't in params GET"));
			return;
		}

        final SendUIDCallback sendUIDCallback = new SendUIDCallback(requestParams, sendObject, callback) {
            @Override
            public void result(String openUDID) {
                MRGSMap get = (MRGSMap) params.get("GET");

                // idfa and openUDID are taken out of the query; the code below sets them in POST
                // instead.
                if (get.containsKey("idfa")) {
                    get.remove("idfa");
                }
                if (get.containsKey("openUDID")) {
                    get.remove("openUDID");
                }

                boolean useSsl = false;
                MRGSMap sendingParams = (MRGSMap) params.get("SENDING_PARAMS");
                if (sendingParams != null) {
                    Object isSecure = sendingParams.get("SECURE");
                    // SENDING_PARAMS.SECURE set to true selects the SSL API host.
                    useSsl = isSecure != null && (boolean)isSecure;
                }

                String generateID = MRGS.generateUniqueId();

                MRGSMap POST = (MRGSMap)params.get("POST");
                if (null != openUDID) {
                    POST.put("openUDID", openUDID);
                }
                if (!POST.containsKey("idfa") && MRGSDevice.instance().isAdvertisingIdSet()) {
                    POST.put("idfa", MRGSDevice.instance().getAdvertisingId());
                }

                // The hash is computed over exactly these GET and POST strings, so the strings
                // sent must match them: the query carries getString and the body carries
                // POSTString after encoding.
                String getString = MRGS.formatForHTTP(get, null);
                String POSTString = MRGS.formatForHTTP(POST, null);

                String action = get.get("action").toString();

                // Example URL: API host + "?" + getString + "&hash=" +
                // md5(getString&POSTString&appSecret).
                String getParams = (useSsl ? MRGService.getMRGSHost().getSSLAPI() : MRGService.getMRGSHost().getAPI()) + "?"
                        + getString + "&hash=" + getHash(action, getString, POSTString);

                MRGSRestClient client = new MRGSRestClient(getParams);

                client.AddHeader("User-Agent", "MRGSHTTPRequest");
                client.AddHeader("ref", generateID);
                client.AddHeader("action", action);

                // The POST string is encrypted with the outbound key and sent as one base64 form
                // field named "POST".
                byte[] encrypt = MRGS.encode(POSTString.getBytes(), MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT).getBytes());
                String base64 = Base64.encodeToString(encrypt, Base64.NO_WRAP);

                client.AddParam("POST", base64);

                try {
                    client.Execute(MRGSRestClient.RequestMethod.POST);
                } catch (IOException e) {
                    callback.failed(sendItem, new MRGSTransferException("IOException url = " + getParams + " message = " + e.getMessage()));
                    return;
                }

                String response = client.getResponse();
                int responseCode = client.getResponseCode();

                // Any code other than 200 is a failure, reported with the URL and the response
                // body.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    MRGSLog.v("request url = " + getParams);
                    MRGSLog.v("responseCode = " + responseCode);
                    MRGSLog.v("response = " + response);

                    callback.failed(sendItem, new MRGSTransferException("ResponseCode = " + responseCode + " url = " + getParams
                            + " response = " + response));
                    return;
                }

                callback.succeeded(sendItem, response);
            }
        };

        // When GET already has an openUDID, no lookup is made; result(null) leaves any openUDID
        // already in POST unchanged.
        Object openUDID = get.valueForKey("openUDID");
        if (openUDID == null) {
            MRGSDevice.instance().getOpenUDID(sendUIDCallback);
        } else {
            sendUIDCallback.result(null);
        }
	}

	private static String getHash(String action, String GETString, String POSTString) {
		if (!action.equals("LogToServer")) {
			MRGSLog.v("GETString = " + GETString);
			MRGSLog.v("--------------------------");
			MRGSLog.v("POSTString = " + POSTString);
			String getHashString = String.format("%s&%s&%s", GETString, POSTString, "***");
			MRGSLog.v("getHashString = " + getHashString);
		}

		// md5 of "GET&POST&appSecret"; the server can only check it if both strings are exactly
		// what was sent.
		return MRGS.md5(String.format("%s&%s&%s", GETString, POSTString, MRGSApplication.instance().getAppSecret()));
	}

	private static void handleLoadData(String loadData, MRGSMap originalParams) {
		// An empty or null response is reported as a failure with a null item, because the server
		// answered but sent nothing.
		if (loadData == null || loadData.length() == 0) {
			_delegate.uploadFailed(null, "Load Data is null", originalParams);
		} else {
            _delegate.uploadFinished(loadData, originalParams);
		}
	}

	// ===========================================================
	// SendingBuffer methods
	// ===========================================================
	static void openSendingBuffer() {
		// Reads the saved buffer, decrypts it and deserializes the list. Any failure on the way
		// leaves the buffer unchanged; a deserialization error is also logged.
		byte[] data = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + "sendBuf.buf");
		if (data != null) {
			byte[] decryptData = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
			if (decryptData != null) {

                List<MRGSMap> list;
                try {
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(decryptData);
                    ObjectInputStream in = new ObjectInputStream(byteIn);
                    list = (List<MRGSMap>) in.readObject();
                }
                catch (Exception e) {
                    Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                    list = null;
                }

                if (list != null) {
                    synchronized (_sendingBuffer) {
                        // Restored items go to the front, ahead of items queued before the file
                        // was read.
                        _sendingBuffer.addAll(0, list);
                    }
                }
			}
		}
	}

	private static void saveSendingBuffer() {
        // Saves on another thread; any Throwable is logged and not rethrown.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    saveSendingBufferSync();
                } catch (Throwable e) {
                    Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                }
            }
        });
	}

	static void clearSendingBuffer() {
		synchronized (_sendingBuffer) {
            _sendingBuffer.clear();
		}
	}

	static void saveSendingBufferSync() throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(byteOut);

        synchronized (_sendingBuffer) {
            // Items whose SENDING_PARAMS has a NOT_STORE key, whatever its value, are not written
            // to the file.
            ArrayList<MRGSMap> outList = new ArrayList<MRGSMap>(_sendingBuffer.size());

            for (MRGSMap data : _sendingBuffer) {
                boolean skip = false;
                MRGSMap params = (MRGSMap)data.get("params");
                if (params != null) {
                    MRGSMap sendingParams = (MRGSMap)params.get("SENDING_PARAMS");
                    skip = sendingParams != null && sendingParams.containsKey("NOT_STORE");
                }

                if (!skip) {
                    outList.add(data);
                }
            }

            // Serialized under the buffer monitor so the saved list is one consistent snapshot;
            // encrypting and writing happen after the monitor is released.
            out.writeObject(outList);
        }

        byte[] encryptData = MRGS.encode(byteOut.toByteArray(), MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
        MRGSFileManager.writeFile(encryptData, MRGSFileManager.getWritableAppPath() + "sendBuf.buf");
	}

    static void onResume() {
        // Clearing the timestamp ends the background time limit in tryToSendData.
        _isPause = false;
        _pauseStartTimestamp = 0;
    }

    static void onPause() {
        _isPause = true;
        // Starts the 15 s window in which the worker still sends while the app is paused.
        _pauseStartTimestamp = MRGS.timeUnix();

        // Waiting metrics are merged now rather than at the next timed merge, so they can be sent
        // in the background window or saved.
        MRGSMap metrics = mergeMetrics();
        if (metrics != null && metrics.size() > 0) {
            internalAddToSendingBuffer(metrics);
        }

        tryToSendLogs(true);

        // The save is asynchronous and may run before the merged metrics' UDID callback has queued
        // them.
        saveSendingBuffer();
    }

	// ===========================================================
	// Interface
	// ===========================================================
	public interface MRGSTransferManagerDelegate {

        /**
         * Called with the decrypted response text and the request's params after a successful
         * request.
         */
        void uploadFinished(String loadData, MRGSMap originalParams);

        /**
         * item is null when the server replied with an empty body; otherwise it is the failed
         * buffer entry.
         */
        void uploadFailed(MRGSMap item, String message, MRGSMap originalParams);
	}

    interface SendCallback {

        /**
         * loadData is the raw base64 response body, before decoding.
         */
        void succeeded(MRGSMap item, String loadData);

        /**
         * Also called when the request could not be built, before any network call.
         */
        void failed(MRGSMap item, Exception e);
    }
}
