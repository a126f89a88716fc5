/*
 * Acts as the process-wide singleton that starts the SDK, follows the activity lifecycle and
 * handles server responses. service() must run first: it stores the application context, builds
 * the instance through instance(), merges options from bundles or the settings file, starts
 * modules, the handler and the transfer manager, and then queues source tracking. onStart and
 * onStop count visible activities, so the first start runs onAppStart and the last stop runs
 * onAppStop. Responses come back through uploadFinished and uploadFailed. These pass them to
 * per-action delegates, keep a server time offset, and post server data or promo banners to the
 * handler, which calls the static load delegate.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MRGService implements MRGSTransferManager.MRGSTransferManagerDelegate
{
    /**
     * Carried in Message.arg1 so the handler callback can tell server-data results from
     * promo-banner results. The two values only need to differ from each other.
     */
    private static int HANDLER_TYPE_SERVER_DATA = 1000;
    private static int HANDLER_TYPE_SERVER_PROMOBANNER = 1001;


    /**
     * trackSource looks in this package for a string resource named after the host app's package.
     */
    private static final String SOURCE_APP_PACKAGE_NAME = "com.my.games.vendorapp";

    /**
     * Created lazily by instance(). No other code path constructs it.
     */
    private static MRGService _instance = null;
    /**
     * Set by service(). It is called on the handler's thread for both server data and promo
     * banners.
     */
    private static MRGSServerData.MRGSServerDataDelegate _loadDelegate = null;
    private static Context mAppContext;
    /**
     * Becomes true only near the end of a successful service(). Until then onStart and onStop just
     * log an error.
     */
    private static boolean _isRun = false;
    /**
     * Unix seconds of the last server data request. Starting at 0 makes the first onAppStart
     * always pass the 180-second check.
     */
    private long _timeLastSendServerData = 0;
    // Статистика для вызовов onStart-onStop
    private volatile int _activitiesCount;

    // Current activity stack.
    private final MRGSActivityStack mActivityStack = new MRGSActivityStack();

    // Set once the app has started at least once in this process.
    private Object mCleanStart = null;

    /**
     * Set before the app id and secret are validated, so a call that fails validation still blocks
     * every later service() call.
     */
    private static boolean initCalled = false;

    private MRGSMyTracker _myTracker = null;
    /**
     * Server clock minus local clock, in seconds; 0 means no offset is known yet. If a response
     * says currentTime 1000 while local time is 990, the offset is 10.
     */
    private int _serverTime = 0;

    /**
     * The raw context passed to service(), not the application context. checkRefferer does nothing
     * while it is null.
     */
    private Context _context = null;
    /**
     * Built in initHandler with the Handler(Callback) constructor, so it uses the Looper of the
     * thread that called service(). Delegate callbacks run there.
     */
    private Handler _handler = null;

    // Настройки
    static boolean _debug = false;
    /**
     * When true, onAppStart resumes and onAppStop pauses the location service. service() clears it
     * just before applying options.
     */
    boolean _locations = false;
    boolean _isTestDevice = false;
    /**
     * Decides whether exception() queues the crash report for upload.
     */
    boolean _isCrashReports = false;
    /**
     * Replaced only by a "billing" option. resetOptions leaves it alone.
     */
    String _billing = MRGService.BILLING_GOOGLE;

    // Тип работы с платежной системой google
    public final static String BILLING_GOOGLE = "google";
    // Тип работы с платежной системой bazaar
    public final static String BILLING_CAFE_BAZAAR = "bazaar";
    // Тип работы с платежной системой samsung
    public final static String BILLING_SAMSUNG = "samsung";
    // Тип работы с платежной системой amazon
    public final static String BILLING_AMAZON = "amazon";

    /**
     * True from onAppStart until onAppStop.
     */
    boolean _isAppActive  = false;

    /**
     * Comes from the "utmSource" option. When non-empty, trackSource uses it instead of reading
     * the vendor app's resource.
     */
    String _utmSource = null;

    CountDownTimer _watchDogTimer = null;
    long _watchDogTimerInterval = 0;

    // Экземпляр настроечного файла
    MRGSSettings _setting;

    /**
     * Static, so useSSL applies to the shared host object whether or not the singleton exists.
     */
    private static final MRGSHostImpl _host = new MRGSHostImpl();

    // Modules manager
    private MRGSModulesManager _moduleManager = new MRGSModulesManager();

    /**
     * Private so that instance() is the only way to create the singleton.
     */
    private MRGService()
    {
        _myTracker = new MRGSMyTracker();
    }
    
    public static class MRGServiceNotInitializedException extends Exception
    {
        MRGServiceNotInitializedException()
        {
            super("MRGService.service() method was not called!");
        }
    }

    /**
     * The lock ensures only one instance is built. It requires mAppContext to be set by
     * setAppContext or service(). Defaults are reset first, and then options from the settings
     * file, if it can be read, override them.
     */
    public static synchronized MRGService instance() {
        if (_instance == null) {
            _instance = new MRGService();
            if (mAppContext == null) {
                throw new RuntimeException("MRGS app context is null! Maybe you did not call MRGService.service() in your Application class.");
            }
            _instance.resetOptions();
            MRGSSettings setting = new MRGSSettings();
            if (setting.readSettingFile(mAppContext)) {
                _instance.updateOptions(setting.getOptions());
            }
        }
        return _instance;
    }

    /**
     * Stores the application context rather than the given one, so no activity is kept alive. A
     * null value is logged and the earlier context stays.
     */
    public static void setAppContext(Context context) {
        if (context != null) {
            mAppContext = context.getApplicationContext();
        } else {
            MRGSLog.error("setAppContext value is null!!!");
        }
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    /**
     * Top of the stack that onStart pushes and onStop pops. Returns null when the stack is empty.
     */
    public Activity getCurrentActivity() {
        return mActivityStack.peek();
    }

    public static boolean getIsRunService() {
        return _isRun;
    }

    public static MRGSHost getMRGSHost() {
        return _host;
    }

    public static void useSSL(boolean value) {
        _host.setUseSSL(value);
    }

    @Deprecated
    public Context getContext() {
        return _context;
    }

    /**
     * Passes null bundles down, so all options and SDK options come from the settings file.
     */
    public static void service(Context context, MRGSServerData.MRGSServerDataDelegate loadDelegate,
                               String mrgsAppId, String mrgsAppSecret) {
        service(context, loadDelegate, mrgsAppId, mrgsAppSecret, null);
    }

    public static void service(Context context, MRGSServerData.MRGSServerDataDelegate loadDelegate,
                               String mrgsAppId, String mrgsAppSecret, Bundle bundle) {
        service(context, loadDelegate, mrgsAppId, mrgsAppSecret, bundle, null);
    }

    /**
     * Order matters here: the context before instance(), options before modules, and the handler
     * before the transfer manager. _isRun is set only after the version check passes.
     */
    public static void service(Context context, MRGSServerData.MRGSServerDataDelegate loadDelegate,
                               String mrgsAppId, String mrgsAppSecret, Bundle bundle, Bundle sdkBundle) {
        if (initCalled) {
            MRGSLog.error("Method MRGService.service called second time!!!");
            return;
        }
        initCalled = true;

        final long startTime = System.currentTimeMillis();

        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().setMrgsInitWasCalled();

        MRGSLog.d(String.format("MRGS Initialization (%s:%s)", MRGSVersion.FRAMEWORK_VERSION, MRGSVersion.FRAMEWORK_BUILD));

        // The session id is made before any module or request can need it.
        MRGS.generateSessionId();

        // Must come before instance(), which throws while no app context is stored.
        setAppContext(context.getApplicationContext());
        MRGService.instance();

        if (_instance != null) {
            // Stops on a null or empty id or secret. _isRun stays false and initCalled stays true,
            // so the service stays unstarted for the rest of the process.
            if (mrgsAppId == null || mrgsAppId.equals("") || mrgsAppSecret == null || mrgsAppSecret.length() == 0) {
                MRGSLog.error("error initialization MRGService, invalide params");
                return;
            }

            _instance._context = context;

            _loadDelegate = loadDelegate;

            // Save appid
            MRGSApplication.instance().setAppId(mrgsAppId);
            MRGSApplication.instance().setAppSecret(mrgsAppSecret);

            _instance._locations = false;

            // A fresh settings object is kept in _setting for getSettings(). It also supplies the
            // fallback bundles below.
            _instance._setting = new MRGSSettings();

            boolean isReadSetting = _instance._setting.readSettingFile(mAppContext);
            // Logs only when the file is unreadable and no option bundle was passed, leaving
            // nothing to configure from.
            if (false == isReadSetting && null == bundle) {
                MRGSLog.vp("MRGService.service can not read MRGService.xml!!!");
            }

            // An empty bundle counts as missing, so settings-file options apply.
            if (null == bundle || bundle.isEmpty()) {
                MRGSLog.d("MRGService.service options bundle is empty. Got from settings file");
                bundle = _instance._setting.getOptions();
            }

            if (null == sdkBundle || sdkBundle.isEmpty()) {
                MRGSLog.d("MRGService.service sdkBundle bundle is empty. Got from settings file");
                sdkBundle = _instance._setting.getExtSdkOptions();
            }

            // update options after reading a file
            _instance.updateOptions(bundle);

            // пытаемся загрузить модули
            _instance._moduleManager.initModules(_instance, bundle, sdkBundle);

            // The handler must exist before the transfer manager starts, because uploadFinished
            // posts delegate results to it.
            _instance.initHandler();
            MRGSCrashReports.subscribe(Thread.currentThread());
            MRGSLog.v("initialization MRGService!");

            // Throws a RuntimeException on a version mismatch, which ends service() before _isRun
            // is set.
            checkMRGServiceDependencies();

            _isRun = true;

            // start transferManager
            MRGSTransferManager.run(_instance);

            // Runs after the transfer manager starts because it may queue a Tracking request.
            _instance.trackSource(context);

            MRGSIntegrationCheck.getInstance().setMrgsInitialized();
        } else {
            MRGSLog.v("error initialization MRGService!");
        }

        MRGSLog.v("[TIMING] MRGS.service() took " + String.valueOf(System.currentTimeMillis() - startTime)
                + " ms");
    }

    /**
     * The referrer comes from the utmSource option or, failing that, from a string resource in the
     * vendor app named exactly like this app's package. It is sent as a Tracking request flagged
     * VENDOR. Until a successful response sets MRGSIsSourceSent, every run tries again.
     */
    private void trackSource(Context context)
    {
        // uploadFinished sets this flag only after an OK Tracking response to a request carrying
        // VENDOR.
        boolean isReferrerSent = MRGS.getUserDefaults("MRGSIsSourceSent", false);
        if (isReferrerSent)
        {
            return;
        }

        String referrer = null;

        if(_utmSource != null && _utmSource.length() > 0)
        {
            referrer = _utmSource;
        }
        else
        {
            try
            {
                // Throws NameNotFoundException when the vendor app is not installed. In that case
                // referrer stays null and nothing is sent.
                Context sourceAppContext = context.createPackageContext(SOURCE_APP_PACKAGE_NAME, Context.CONTEXT_RESTRICTED);
                String packageName = context.getPackageName();
                int referrerId = sourceAppContext.getResources().getIdentifier(packageName, "string", sourceAppContext.getPackageName());
                // getIdentifier returns 0 when no such resource exists, so the lookup yields no
                // referrer.
                if(referrerId > 0)
                {
                    referrer = sourceAppContext.getResources().getString(referrerId);
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                MRGSLog.v( String.format("Could not find source app %s", SOURCE_APP_PACKAGE_NAME) );
            }
        }

        if (null != referrer && referrer.length() > 0)
        {
            MRGSMap params2Send = new MRGSMap();
            params2Send.put("GET", new MRGSMap("action", "Tracking"));
            params2Send.put("POST", new MRGSMap("tracking", new MRGSMap("utm_source", referrer)));
            // uploadFinished reads VENDOR back from the original params to mark the source as
            // sent.
            params2Send.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true).addObject("VENDOR", true));
            MRGSTransferManager.addToSendingBuffer(params2Send);

            // Saved as soon as the request is queued, whatever the server later answers.
            MRGS.setUserDefaults("MRGSUtmSource", referrer);

            MRGSBroadcastReceiver.onVendorReceive(context, referrer);
        }
    }

    /**
     * Wraps the given context and name in MRGSSharedPreferences.
     */
    public static SharedPreferences getSharedPreferences(Context context, String name)
    {
        return new MRGSSharedPreferences(context, name);
    }

    /**
     * Uses the stored application context, so setAppContext or service() must have run first.
     */
    public static SharedPreferences getSharedPreferences(String name)
    {
        return new MRGSSharedPreferences(mAppContext, name);
    }

    /**
     * The callback picks the target by arg1 and returns false when the type is unknown or obj is
     * not an MRGSMap. Handler then falls back to its own handleMessage.
     */
    private void initHandler() {
        Handler.Callback callback = new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                int type = msg.arg1;

                if (type == HANDLER_TYPE_SERVER_DATA) {
                    Object obj = msg.obj;

                    if (obj == null || !(obj instanceof MRGSMap)) {
                        return false;
                    }

                    MRGSMap clientData = (MRGSMap) obj;
                    // uploadFinished posts this message only when _loadDelegate is non-null.
                    _loadDelegate.loadServerDataDidFinished(clientData);
                    return true;
                } else if (type == HANDLER_TYPE_SERVER_PROMOBANNER) {
                    Object obj = msg.obj;

                    if (obj == null || !(obj instanceof MRGSMap)) {
                        return false;
                    }

                    MRGSMap clientData = (MRGSMap) obj;
                    _loadDelegate.loadPromoBannersDidFinished(clientData);
                    return true;
                }

                return false;
            }
        };
        _handler = new Handler(callback);
    }

    /**
     * Sends stored referral params as a Tracking request without the VENDOR flag. Returns false
     * when there is no context, there are no params, or the "_mrgs_removed" key is present.
     */
    boolean checkRefferer() {
        if (_context != null) {
            final Map<String, String> referralParams = MRGSBroadcastReceiver.retrieveReferralParams();

            MRGSMap mrgsParams = new MRGSMap();
            mrgsParams.putAll(referralParams);

            if (mrgsParams.size() > 0) {
                if (mrgsParams.containsKey("_mrgs_removed")) {
                    return false;
                }

                MRGSMap params2Send = new MRGSMap();
                params2Send.put("GET", new MRGSMap("action", "Tracking"));
                params2Send.put("POST", new MRGSMap("tracking", mrgsParams));
                // Without VENDOR, an OK response clears the referral params and sets
                // MRGSIsRefferChecked, but not MRGSIsSourceSent.
                params2Send.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));

                MRGSTransferManager.addToSendingBuffer(params2Send);
                return true;
            }
        }
        return false;
    }

    /**
     * Resets only the four boolean options. _billing and _utmSource keep their values.
     */
    private void resetOptions() {
        MRGSLog.function();
        _debug = false;
        _locations = false;
        _isTestDevice = false;
        _isCrashReports = false;
    }

    /**
     * Applies only the keys that are present; missing keys keep their current values. A boolean
     * key holding a non-Boolean value throws ClassCastException during the cast.
     */
    private void updateOptions(Bundle options) {
        MRGSLog.function();

        if (null == options) {
            return;
        }

        if (options.containsKey("debug")) {
            _debug = (Boolean) options.get("debug");
        }

        if (options.containsKey("locations")) {
            _locations = (Boolean) options.get("locations");
        }

        if (options.containsKey("testDevice")) {
            _isTestDevice = (Boolean) options.get("testDevice");
        }

        if (options.containsKey("crashReports")) {
            _isCrashReports = (Boolean) options.get("crashReports");
        }

        if (options.containsKey("billing")) {
            _billing = (String) options.get("billing");
        }

        if (options.containsKey("utmSource")) {
            _utmSource = options.getString("utmSource");
        }

        // Reflection helpers throw exceptions only while debug mode is on.
        MRGSReflection.THROW_EXCEPTIONS = _debug;
    }

    /**
     * Compares MRGSVersion.FRAMEWORK_VERSION with the dependency library's version and throws when
     * they differ.
     */
    private static void checkMRGServiceDependencies() {
        boolean hasSameVersions = MRGSDependenciesChecker.hasSameVersion(MRGSVersion.FRAMEWORK_VERSION);

        if (false == hasSameVersions) {
            throw new RuntimeException("MRGService and MRGServiceDependencies have different version!!!");
        }
    }

    /**
     * Returns 0 while no offset is known. Otherwise it adds the offset to local time: local 990
     * with offset 10 gives 1000.
     */
    public int getServerTime() {
        if (_serverTime == 0) {
            return 0;
        }

        return MRGS.timeUnix() + _serverTime;
    }

    // implementation MRGSTransferManager.MRGSTransferManagerDelegate

    public void uploadFinished(String loadData, MRGSMap originalParams) {
        // Parses the JSON reply and runs per-action delegates before anything else. It then
        // updates the time offset, sends promo-code results, handles Tracking confirmation, and
        // stops on errorText. Only after that does it post ServerData or PromoBanners client data
        // to the handler.
        MRGSLog.function();
        MRGSLog.v("loadData = " + loadData);
        MRGSIntegrationCheck.getInstance().setNetworkRequestCompletedSuccessfully();
        MRGSMap jsonMap = MRGSJson.mapWithString(loadData);
        // Replies that cannot be parsed, or that have no action, are dropped before any delegate
        // sees them.
        if (null == jsonMap || null == jsonMap.valueForKey("action")) {
            return;
        }

        // An isTest value of "1" turns debug on, and the OR means this path never turns it off.
        // Any other value turns off log sending to the server.
        if (jsonMap.containsKey("isTest")) {
            String value = (String) jsonMap.get("isTest");
            MRGService._debug = MRGService._debug || value.equals("1");
            MRGSLog.setSendToServerEnabled(value.equals("1"));
        }

        String action = jsonMap.valueForKey("action").toString();

        // Runs before the early returns below, so registered delegates also receive promo-code and
        // error replies.
        callUploadFinishedOnDelegates(loadData, originalParams, action);

        // Offset equals the server time minus the local time, for example 1000 − 990 = 10.
        if (jsonMap.containsKey("currentTime")) {
            int serverTime = Integer.parseInt(jsonMap.valueForKey("currentTime").toString());
            _serverTime = serverTime - MRGS.timeUnix();
        }

        // Promo-code replies go only to MRGSPromoCodes, skipping the Tracking, error and delegate
        // handling below.
        if (action.equals("createPromoCode") || action.equals("getAllPromoCodes")) {
            Object error = jsonMap.valueForKey("errorText");
            if (error != null) {
                String errorText = error.toString();
                MRGSPromoCodes.instance().requestFail(errorText);
            } else {
                MRGSPromoCodes.instance().requestSuccess(jsonMap);
            }
            return;
        }



        // An OK reply clears the stored referral params and marks them checked. Requests that
        // carried VENDOR also mark the source as sent, which stops trackSource from sending again.
        if (true == action.equals("Tracking")) {
            if (jsonMap.containsKey("response") && jsonMap.get("response").equals("OK")) {
                MRGSBroadcastReceiver.removeReferralParams();
                MRGS.setUserDefaults("MRGSIsRefferChecked", true);

                Object vendorO = originalParams.getFromPath("SENDING_PARAMS", "VENDOR");
                boolean vendor = vendorO != null ? (Boolean) vendorO : false;
                if (vendor) {
                    MRGS.setUserDefaults("MRGSIsSourceSent", true);
                }
            }
        }

        // при ошибке - только логируем
        Object error = jsonMap.valueForKey("errorText");
        // Any reply with errorText stops here, so ServerData and PromoBanners errors never reach
        // the load delegate.
        if (null != error) {
            String errorText = error.toString();
            MRGSLog.v("action = " + action);
            MRGSLog.v("errorText = " + errorText);
            return;
        }

        // ServerData
        if (action.equals("ServerData")) {
            // Posts response.client to the handler so the delegate runs on its thread. If any
            // level is missing, the reply is dropped without a log.
            if (null != _loadDelegate) {
                if (null != jsonMap) {
                    MRGSMap dict = (MRGSMap) jsonMap.valueForKey("response");
                    if (null != dict) {
                        MRGSMap clientData = (MRGSMap) dict.valueForKey("client");
                        if (null != clientData) {
                            Message msg = new Message();
                            msg.arg1 = HANDLER_TYPE_SERVER_DATA;
                            msg.obj = clientData;
                            _handler.sendMessage(msg);
                        }
                    }
                }
            } else {
                MRGSLog.error("_loadDelegate is null");
            }
        } else if (action.equals("PromoBanners")) {
            if (null != _loadDelegate) {
                MRGSMap dict = (MRGSMap) jsonMap.valueForKey("response");
                MRGSMap clientData = null != dict ? (MRGSMap) dict.valueForKey("client") : null;
                if (null != clientData) {
                    Message msg = new Message();
                    msg.arg1 = HANDLER_TYPE_SERVER_PROMOBANNER;
                    msg.obj = clientData;
                    _handler.sendMessage(msg);
                }
            } else {
                MRGSLog.error("_loadDelegate is null");
            }
        }
    }
    
    /**
     * Maps each action name to the delegates registerTransferManagerDelegate added for it. It is a
     * plain HashMap with no locking.
     */
    private final Map<String, List<MRGSTransferManager.MRGSTransferManagerDelegate>> _transferManagerDelegates
            = new HashMap<String, List<MRGSTransferManager.MRGSTransferManagerDelegate>>();
    
    /**
     * An action with no registered delegates is ignored.
     */
    private void callUploadFinishedOnDelegates(String loadData, MRGSMap originalParams, String action)
    {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates = _transferManagerDelegates.get(action);
        if(delegates == null)
        {
            return;
        }
        
        for(MRGSTransferManager.MRGSTransferManagerDelegate delegate: delegates)
        {
            delegate.uploadFinished(loadData, originalParams);
        }
    }

    private void callUploadFailedOnDelegates(MRGSMap item, String error, MRGSMap originalParams, String action)
    {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates = _transferManagerDelegates.get(action);
        if(delegates == null)
        {
            return;
        }

        for(MRGSTransferManager.MRGSTransferManagerDelegate delegate: delegates)
        {
            delegate.uploadFailed(item, error, originalParams);
        }
    }

    /**
     * The action name is read from item.params.GET.action. If any level is missing, only the
     * failure status and log are recorded and no per-action delegate is called.
     */
    public void uploadFailed(MRGSMap item, String error, MRGSMap originalParams)
    {
        MRGSLog.error("uploadFailed error = " + error);
        MRGSIntegrationCheck.getInstance().setNetworkRequestFailed();

        // получить имя действия
        if (null != item) {
            MRGSMap params = (MRGSMap) item.valueForKey("params");
            if (null != params) {
                MRGSMap GET = (MRGSMap) params.valueForKey("GET");
                if (null != GET) {
                    String action = (String) GET.valueForKey("action");
                    MRGSLog.error("action = " + action + " uploadFailed error = " + error);

                    callUploadFailedOnDelegates(item, error, originalParams, action);
                }
            }
        }
    }

    /**
     * Each URL is keyed by its array index as a string, so ["x","y"] becomes {"0":"x","1":"y"}.
     * The request is marked SEND_NOW and SECURE.
     */
    public static void mmCookieSend(String[] urls) {
        MRGSMap urls_map = new MRGSMap();
        for (int i = 0; i < urls.length; i++) {
            urls_map.addObject("" + i, urls[i]);
        }

        MRGSMap params2Send = new MRGSMap();
        params2Send.put("GET", new MRGSMap("action", "mmCookieSend"));
        params2Send.put("POST", new MRGSMap("cookie", urls_map));
        MRGSMap ns = new MRGSMap();
        ns.put("SEND_NOW", true);
        ns.put("SECURE", true);
        params2Send.put("SENDING_PARAMS", ns);

        MRGSTransferManager.addToSendingBuffer(params2Send);
    }

    public static void sendHandleException(String description)
    {
        sendHandleException(description, "UserException");
    }

    /**
     * Unlike the other requests here, it has no SENDING_PARAMS entry. The one-argument overload
     * reports the kind as "UserException".
     */
    public static void sendHandleException(String description, String kind)
    {
        MRGSMap params2Send = new MRGSMap();
        params2Send.put("GET", new MRGSMap("action", "HandleException"));
        MRGSMap mapPost = new MRGSMap();
        mapPost.put("Description", description);
        mapPost.put( "Reason", kind);
        params2Send.put("POST", mapPost);
        MRGSTransferManager.addToSendingBuffer(params2Send);
    }
    
    /**
     * A repeated onStart for the activity already on top is ignored. The first counted activity
     * triggers onAppStart before modules and the tracker see onStart, and the count is raised only
     * afterwards.
     */
    public void onStart(Activity activity) {
        MRGSIntegrationCheck.getInstance().setOnStartCalled();
        MRGSLog.v("MRGService.onStart() called for: " + activity.getClass().getName());
        if (MRGService.getIsRunService()) {
            Activity last = mActivityStack.peek();
            if (last != null && last.equals(activity)) {
                MRGSLog.vp("MRGService.onStart() trying to call onStart for previous Activity");
                return;
            }

            final long startTime = System.currentTimeMillis();

            mActivityStack.push(activity);

            // A count of zero means no activity was visible, so the app is coming to the
            // foreground.
            if (_activitiesCount == 0) {
                onAppStart(activity);
            }

            _moduleManager.onStart(activity);
            _myTracker.onStart(activity);

            _activitiesCount++;
            MRGSLog.v("MRGService.onStart() activitiesCount: " + _activitiesCount);

            MRGSLog.v("[TIMING] MRGS.onStart() took " + String.valueOf(System.currentTimeMillis() - startTime)
                    + " ms");
        } else {
            MRGSLog.error("MRGService.OnStart called before service init!");
        }
    }

    /**
     * Pops the activity and notifies modules and the tracker, then lowers the count. With A
     * started, then B, then A and B stopped, the count goes 1, 2, 1, 0, and onAppStop runs at 0.
     */
    public void onStop(Activity activity) {
        MRGSIntegrationCheck.getInstance().setOnStopCalled();
        MRGSLog.v("MRGService.onStop() called for: " + activity.getClass().getName());
        if (MRGService.getIsRunService()) {
            mActivityStack.pop(activity);
            _moduleManager.onStop(activity);
            _myTracker.onStop(activity);

            _activitiesCount--;
            MRGSLog.v("MRGService.onStop() activitiesCount: " + _activitiesCount);

            if (_activitiesCount == 0) {
                onAppStop(activity);
            }
        } else {
            MRGSLog.error("MRGService.OnStop called before service init!");
        }
    }

    /**
     * Resumes transfers and starts a session before modules get onAppStart. It requests server
     * data at most once every 180 seconds and reports the run metric on a background thread.
     */
    private void onAppStart(Activity activity)
    {
        MRGSLog.v("App is starting");

        _isAppActive = true;

        MRGSTransferManager.onResume();
        MRGSApplication.instance().startSession();

        if (_locations) {
            MRGSLocationService.instance().onResume();
        }

        _moduleManager.onAppStart(activity);

        // With the last request at 1000, a start at 1100 gives a difference of 100 and sends no
        // request. A start at 1200 gives 200, which sends one and records 1200.
        long currentTimeUnix = MRGS.timeUnix();
        long diffTime = currentTimeUnix - _timeLastSendServerData;
        MRGSLog.v("diffTime = " + diffTime);
        // Запрашиваем данные от сервера не чаще раза в 180 секунд
        if (diffTime > 180) {
            _timeLastSendServerData = currentTimeUnix;
            MRGSServerData.instance().loadData();
        }

        // A registration that succeeds reports the registration object. Otherwise a null
        // mCleanStart marks the first start in this process, and later starts count as resume. The
        // field is set after either branch.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                boolean started = MRGSApplication.instance().registerApplication();
                if (started) {
                    MRGSMetrics.addMetric(MRGSMetrics.APP_RUN, 1, 0, MRGSMetrics.APP_RUN_REG_OBJECT);
                } else {
                    if (mCleanStart == null) {
                        // First start within this process.
                        MRGSMetrics.addMetric(MRGSMetrics.APP_RUN, 1, 0, MRGSMetrics.APP_RUN_CLEAN_START_OBJECT);
                    } else {
                        // New session within existing run.
                        MRGSMetrics.addMetric(MRGSMetrics.APP_RUN, 1, 0, MRGSMetrics.APP_RUN_RESUME_OBJECT);
                    }
                }
                mCleanStart = new Object();
            }
        });
    }

    /**
     * Memory use is recorded before the session ends. Clearing _serverTime makes getServerTime
     * return 0 until a later reply carries currentTime.
     */
    private void onAppStop(Activity activity) {
        MRGSLog.v("App is closing");

        MRGSDevice.instance().updateHwMemoryUse();

        MRGSApplication.instance().endSession();
        MRGSTransferManager.onPause();

        _serverTime = 0;

        _moduleManager.onAppStop(activity);

        if (_locations) {
            MRGSLocationService.instance().onPause();
        }
        _isAppActive = false;
    }

    /**
     * Logs the throwable and every thread's name, priority, state and stack. It then builds a
     * HandleException request with SEND_NOW false and queues it only when crash reports are on.
     * Reading _instance directly requires the singleton to exist.
     */
    static void exception(Thread thread, Throwable e) {
        MRGSLog.error("[UncaughtException] " + e.getLocalizedMessage(), e);

        MRGSMap threadsMap = new MRGSMap();
        Map<Thread, StackTraceElement[]> otherThreadsMap = Thread.getAllStackTraces();
        Set<Thread> threadsSet = otherThreadsMap.keySet();

        for (Thread curThread : threadsSet) {
            StackTraceElement[] stackTrace = curThread.getStackTrace();
            String stackTraceStr = "";

            // Each frame of a thread's stack becomes one line of a single string.
            for (StackTraceElement ste : stackTrace) {
                stackTraceStr += ste + "\n";
            }

            MRGSMap map = new MRGSMap();
            map.addObject("name", curThread.getName());
            map.addObject("priority", curThread.getPriority());
            map.addObject("state", curThread.getState().toString());
            map.addObject("stackTrace", stackTraceStr);

            threadsMap.addObject(curThread.getName(), map);
        }
        MRGSLog.v(threadsMap.toString());
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        MRGSMap params = new MRGSMap();
        params.addObject("ExceptionReason", e.getMessage());
        params.addObject("ExceptionBacktrace", errors.toString());
        params.addObject("threadName", thread.getName());
        params.addObject("threadPriority", thread.getPriority());
        params.addObject("threadState", thread.getState().toString());
        params.addObject("otherThreads", threadsMap);
        params.addObject("Reason", "UncaughtException");

        MRGSMap params2Send = new MRGSMap();
        params2Send.put("GET", new MRGSMap("action", "HandleException"));
        params2Send.put("POST", params);
        // SEND_NOW false leaves the crash report in the buffer instead of forcing an immediate
        // send.
        params2Send.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", false));

        if (_instance._isCrashReports) {
            MRGSTransferManager.addToSendingBuffer(params2Send);
        }
    }

    /**
     * Goes through instance(), so the singleton is created here if it does not exist yet.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        instance().onActivityRes(activity, requestCode, resultCode, data);
    }

    private void onActivityRes(Activity activity, int requestCode, int resultCode, Intent data) {
        MRGSLog.v(String.format("MRGService.onActivityResult(%s, %d, %d, %s)",
                activity.getComponentName().flattenToShortString(),
                requestCode,
                resultCode,
                data));
        // Listeners are called while this lock is held. Registration from inside a callback works
        // because the lock is reentrant on the same thread.
        synchronized (mResultListeners) {
            // Copy list so listeners may register or unregister while being notified.
            final List<ActivityResultListener> tmp = new ArrayList<ActivityResultListener>(mResultListeners);
            for (ActivityResultListener l : tmp) {
                l.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    interface ActivityResultListener {
        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    /**
     * Guarded by its own monitor in the register, unregister and dispatch methods.
     */
    private final List<ActivityResultListener> mResultListeners = new ArrayList<ActivityResultListener>();

    /**
     * Adding a listener that is already present has no effect.
     */
    void registerResultListener(ActivityResultListener l) {
        synchronized (mResultListeners) {
            if (!mResultListeners.contains(l)) {
                mResultListeners.add(l);
            }
        }
    }

    void unregisterResultListener(ActivityResultListener l) {
        synchronized (mResultListeners) {
            mResultListeners.remove(l);
        }
    }

    public boolean isAppActive() {
        return _isAppActive;
    }

    /**
     * Creates the list on the first registration for an action and ignores repeats. One delegate
     * may be registered under several actions.
     */
    void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate)
    {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates = _transferManagerDelegates.get(action);
        if(delegates == null)
        {
            delegates = new LinkedList<MRGSTransferManager.MRGSTransferManagerDelegate>();
        }
        
        if(!delegates.contains(delegate))
        {
            delegates.add(delegate);
        }
        
        _transferManagerDelegates.put(action, delegates);
    }

    public void checkIntegration()
    {
        MRGSIntegrationCheck.getInstance().checkIntegration();
    }

    /**
     * Null until service() passes its argument check.
     */
    MRGSSettings getSettings() {
        return _setting;
    }
}
