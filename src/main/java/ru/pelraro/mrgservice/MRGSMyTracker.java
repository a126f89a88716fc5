package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.my.tracker.MyTracker;
import com.my.tracker.MyTrackerConfig;
import com.my.tracker.MyTrackerParams;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSMyTracker extends MRGSExtSDK {
	
	private static MRGSMyTracker self;
	
	private static final String CAMPAIGN_RECEIVER_CLASS = "com.my.tracker.campaign.CampaignReceiver";
	
	// можно отправлять метрики приложения на MyTracker
	private boolean mForwardMetrics = true; // по-умолчанию включено
	// параметры для инициализации MyTracker из конфига
	private String mAppId;

	private boolean mInitComplete = false;

	private MRGSMyTrackerListener mTrackerListener;

	// Запуск приложения уже отслежен вручную
	private boolean mManualTracked = false;

	/**
	 * getInstance() returns null until this has run once.
	 */
	static MRGSMyTracker createInstance() {

		if (self == null) {
			synchronized (MRGSMyTracker.class) {
				if (self == null) {
					self = new MRGSMyTracker();
				}
			}
		}
		return self;
	}

	public static MRGSMyTracker getInstance() { return self; }
	
	@Override
    void init(Context context) {
		super.init(context);
		
		// When disabled, the app id is not checked and the listener is never notified.
		if (!isEnable())
			return;

		MRGSIntegrationCheck.getInstance().setMyTrackerEnabled();

        // Without an appId the tracker is not initialized and mInitComplete stays false, so
        // listeners are never notified.
        if (mAppId != null && mAppId.length() > 0) {

			MRGSIntegrationCheck.getInstance().setMyTrackerAppId(mAppId);

			MyTracker.setDebugMode(isDebug());
			
			MyTrackerParams myTrackerParams = MyTracker.getTrackerParams();

			// The user ids and config are set before initTracker runs. Without a current user,
			// only the MRGS app id is set.
			final Optional<String> lastLoggedInUser = MRGSUsers.instance().getCurrentUserIdOptional();
			if (myTrackerParams != null) {
				myTrackerParams.setMrgsAppId(MRGSApplication.instance().getAppId());
				if (lastLoggedInUser.isPresent()) {
					MRGSLog.v("MRGSMyTracker setCustomUserId: " + lastLoggedInUser.get());
					myTrackerParams.setMrgsUserId(lastLoggedInUser.get());
					myTrackerParams.setCustomUserId(lastLoggedInUser.get());
				}
            }
			MyTrackerConfig myTrackerConfig = MyTracker.getTrackerConfig();
			if (myTrackerConfig != null) {
				myTrackerConfig.setDefaultVendorAppPackage();
				// Purchases then reach MyTracker only through trackPurchaseEvent, which
				// MRGSMetrics.addPurchase calls.
				myTrackerConfig.setAutotrackingPurchaseEnabled(false); // Disable purchase auto-tracking
			}
			MyTracker.initTracker(mAppId, (Application) context.getApplicationContext());
			// The flag is set before the listener call, so a listener registered later is notified
			// at once in setMyTrackerListener.
			mInitComplete = true;
			if(mTrackerListener != null)
				mTrackerListener.onInitComplete(this);
			// The MRGS id arrives through a callback and may be set after initTracker has
			// returned.
			MRGSDevice.CallbackOpenUDID callback = new MRGSDevice.CallbackOpenUDID() {

				@Override
				public void result(String openUDID) {
					MyTrackerParams myTrackerParams = MyTracker.getTrackerParams();

					if (myTrackerParams != null) {
						myTrackerParams.setMrgsId(openUDID);
					}
				}
			};

			MRGSDevice.instance().getOpenUDID(callback);

        } else {
            MRGSLog.error("Fail to initialize MyTracker. AppId in not set!");
        }
	}

	void setUserId(String userId) {
		if(isEnable()) {
			MyTrackerParams myTrackerParams = MyTracker.getTrackerParams();
			if (myTrackerParams != null) {
				myTrackerParams.setMrgsUserId(userId);
				myTrackerParams.setCustomUserId(userId);
			}
		}
	}

	@Override
	protected void setParam(String name, String value) {
		super.setParam(name, value);
		
		if("appId".equals(name)) {
			mAppId = value;
		}
		
		// переключение отправки метрик
		if ("forwardMetrics".equals(name)) {
			// Any value other than exactly "true" turns forwarding off. value must not be null.
			mForwardMetrics = value.equals("true");
		}

		// This runs for every parameter, so the default true is reported even when no
		// "forwardMetrics" parameter is given.
		if (mForwardMetrics) {
			MRGSIntegrationCheck.getInstance().setMyTrackerMetricsForwardingEnabled();
		}
	}

	@Override
	String getSdkName() {
		return "MyTracker";
	}

	@Override
	boolean isEnable() {

		// GINGERBREAD is API level 9.
		boolean sdk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

		return super.isEnable() && sdk;
	}

	public void setMyTrackerListener(MRGSMyTrackerListener listener) {
		mTrackerListener = listener;
		// If init has already finished, the listener is called immediately on the caller's thread.
		// listener must not be null in that case.
		if(mInitComplete)
			listener.onInitComplete(this);
	}

	static String getCampaignReceiverClassName() {
		return CAMPAIGN_RECEIVER_CLASS;
	}
	
	static void onReceive(Context context, Intent intent) {
		// Передаём событие получателю кампаний MyTracker через рефлексию
		MRGSReflection.Instance receiver = MRGSReflection.createInstance(CAMPAIGN_RECEIVER_CLASS);
		receiver.invokeMethod("onReceive", new Class[]{Context.class, Intent.class}, context, intent);

		MRGSIntegrationCheck.getInstance().setForwardedInstallRefererToMyTracker();
	}

	void onStart(Activity activity) {
		if(isEnable()) {
			trackLaunchManually(activity);
		}
	}

	void onStop(Activity activity) {
	}
	
	boolean forwardMetrics() {
		return mForwardMetrics;
	}

	public void setBufferingPeriod(int bufferingPeriod) {
		MyTrackerConfig params = MyTracker.getTrackerConfig();

		// Without a tracker config this is a no-op.
		if(params != null) {
			params.setBufferingPeriod(bufferingPeriod);
		}
	}

	public void setForcingPeriod(int forcingPeriod) {
		MyTrackerConfig params = MyTracker.getTrackerConfig();

		if(params != null) {
			params.setForcingPeriod(forcingPeriod);
		}
	}
	
	public void flush() {
		MyTracker.flush();
	}

	public void trackEvent(String eventName, Map<String, String> attributes) {
		if(isEnable()) {
			MyTracker.trackEvent(eventName, attributes);
		}
	}

	public void trackLaunchManually(Activity activity) {
		// The launch is tracked only once per instance. Repeated onStart calls are ignored.
		if (isEnable() && !mManualTracked) {
			mManualTracked = true;

			MRGSLog.vp("MRGSMyTracker trackLaunchManually");

			MyTracker.trackLaunchManually(activity);
			MyTracker.flush();
		}
	}

	/**
	 * Tracks single event of successful registration of user. Call this method without parameters in case, when a user of your game or app successfully registers in any way (e.g. on your website).
	 */
	public void trackRegistrationEvent() {
		trackRegistrationEvent(null);
	}

	/**
	 * Tracks single event of successful registration of user, with event attributes (e.g. how the user actually registered). Call this method in case when a user of your game or app successfully registers in any way (e.g. on your website).
	 */
	public void trackRegistrationEvent(Map<String, String> attributes) {
		if(isEnable()) {
			MyTracker.trackRegistrationEvent(attributes);
			MRGSIntegrationCheck.getInstance().setMyTrackerRegistrationEventCalled();
			MRGSLog.v("MRGSMyTracker trackRegistrationEvent called");
			// The plain "registerUser" event is sent as well. Unlike login, this does not flush.
			trackEvent("registerUser", null);
		}
	}

	/**
	 * Tracks single event of successful log in of user. Call this method without parameters in case, when a user of your game or app successfully logs in.
	 */
	public void trackLoginEvent() {
		trackLoginEvent(null);
	}

	/**
	 * Tracks single event of successful log in of user, with event attributes (e.g. how the user actually logged in) Call this method in case when a user of your game or app successfully logs in.
	 */
	public void trackLoginEvent(Map<String, String> attributes) {
		if(isEnable()) {
			MyTracker.trackLoginEvent(attributes);
			MRGSIntegrationCheck.getInstance().setMyTrackerLoginEventCalled();
			MRGSLog.v("MRGSMyTracker trackLoginEvent called");
			trackEvent("authorizeUser", null);
			MyTracker.flush();
		}
	}

	/**
	 * isEnable() is not checked here, only the three strings.
	 */
	void trackPurchaseEvent(String details, String data, String signature) {
		if (!checkPurchaseParams(details, data, signature))
			return;

		try {
			JSONObject jsonDetails = new JSONObject(details);
			JSONObject jsonData    = new JSONObject(data);

			MyTracker.trackPurchaseEvent(jsonDetails, jsonData, signature);
		} catch (Throwable e) {
			MRGSLog.error("MRGSMyTracker:trackPurchaseEvent Can not parse billing data", e);
		}

	}

	private boolean checkPurchaseParams(String details, String data, String signature) {
		// The checks run in this order, and only the first empty field is reported.
		List<Map.Entry<String, String>> params = Arrays.asList(new AbstractMap.SimpleEntry<>("skuDetails", details),
				new AbstractMap.SimpleEntry<>("purchaseData", data),
				new AbstractMap.SimpleEntry<>("dataSignature", signature));

		for (Map.Entry<String, String> entry : params) {
			if (MRGSStringUtils.isEmpty(entry.getValue())) {
				MRGSLog.error(String.format("MRGSMyTracker:trackPurchaseEvent error %s is empty", entry.getKey()));
				return false;
			}
		}

		return true;
	}

	public interface MRGSMyTrackerListener {
		void onInitComplete(MRGSMyTracker tracker);
	}
}
