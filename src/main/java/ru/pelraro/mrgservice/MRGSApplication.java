/*
 * Keeps one shared instance that reads the app's package identifier, label, version name and
 * version code from the Android PackageManager and caches each one lazily. It also stores a
 * registration record holding the register time and last login time in user defaults. The record
 * is packed with MRGSArchive, run through MRGS.encode and then Base64. Session length is measured
 * from the timestamp that startSession or dateChange sets, and endSession adds it to running
 * totals kept in user defaults. startSession and endSession queue "applicationRun" and
 * "applicationExit" messages with MRGSTransferManager, each carrying the app map with version and
 * build removed.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import java.util.Date;

/**
 * Данный класс содержит информацию об приложении (bundle name, bundle identificator, version and build numbers) и сведения о сессии текущего
 * приложения.
 */

public class MRGSApplication {


    /**
     * User-defaults key for the running total of session time across all days.
     */
    private static final String allSessionKey = "allSessionKey";
    /**
     * User-defaults key for today's total session time; startSession resets it to 0 when the
     * stored day differs from MRGS.day().
     */
    private static final String todaySessionKey = "todaySessionKey";
    /**
     * User-defaults key for the last day value seen, compared with MRGS.day() to detect a day
     * change.
     */
    private static final String currentDayKey = "currentDayKey";
    /**
     * User-defaults flag that lets isEffectiveRegistration return true at most once.
     */
    private static final String effectiveRegAlreadyGiven = "effectiveRegAlreadyGiven";
    /**
     * User-defaults key under which saveAppInfo stores the Base64 text of the encoded registration
     * record.
     */
    private static final String serviceAppKey = "MRGServiceApplication";
    /**
     * Keys 26 to 28 are entries inside the registration record map, not user-defaults keys.
     */
    private static final String bundleIdentifierKey = "applicationBundleIdentifier";
    private static final String registerTimeKey = "applicationRegisterTime";
    private static final String loginTimeKey = "applicationLoginTime";

    /**
     * Created on first call to instance(); only that method is synchronized.
     */
    private static MRGSApplication _instance = null;

    @SuppressWarnings({"UnusedDeclaration"})
    public static synchronized MRGSApplication instance() {
        if (_instance == null) {
            _instance = new MRGSApplication();
        }

        return _instance;
    }

    private MRGSApplication() {
        _currentSession = 0;
        _currentDay = 0;
        _markedAsUpdated = false;
        _registrationDate = 0;
        _allSessions = 0;
        _todaySession = 0;
    }

    /**
     * MRGS.timeUnix value at the start of the current measured span; endSession and dateChange
     * subtract it from the current time.
     */
    private int _currentSession;
    private int _currentDay;
    private boolean _markedAsUpdated;
    /**
     * Stored as seconds (Date milliseconds divided by 1000) and sent under "updated" by
     * getDictionary only once markAsUpdated has been called.
     */
    private long _registrationDate;
    private int _allSessions;
    private int _todaySession;

    private String _applicationBundleIdentifier;
    private String _applicationBundleName;
    private String _applicationBundleDisplayName;
    private String _applicationVersion;
    private String _applicationBuild;

    @SuppressWarnings({"UnusedDeclaration"})
    public void markAsUpdated(Date registrationDate) {
        _markedAsUpdated = true;
        // A null date records 0 but still marks the app as updated. For example, a Date of
        // 1,500,000,000,000 ms stores 1,500,000,000.
        _registrationDate = registrationDate != null ? registrationDate.getTime() / 1000 : 0;
    }

    /**
     * Returns true only when no record exists yet and a new one is written with both times set to
     * now. If a record exists, only its login time is refreshed and false is returned. If the
     * stored text does not decode to a map, nothing is saved.
     */
    boolean registerApplication() {
        int currentTime = MRGS.timeUnix();
        String encryptApplicationData = MRGS.getUserDefaults(serviceAppKey, null);

        if (encryptApplicationData != null) {
            MRGSMap map = loadAppInfo(encryptApplicationData);
            if (map != null) {
                map.addObject(loginTimeKey, currentTime);
                saveAppInfo(map);
            }
            return false;
        }

        MRGSMap applicationParams = new MRGSMap();
        applicationParams.addObject(bundleIdentifierKey, getApplicationBundleIdentifier());
        applicationParams.addObject(registerTimeKey, currentTime);
        applicationParams.addObject(loginTimeKey, currentTime);
        saveAppInfo(applicationParams);
        return true;
    }

    /**
     * True when the login time last saved in the record falls between one and eight days after
     * registration, inclusive. For example, register 1,000,000 gives a window from 1,086,400 to
     * 1,691,200, so a login at 1,100,000 counts. After one true result the stored flag makes every
     * later call return false.
     */
    boolean isEffectiveRegistration() {
        String encryptApplicationData = MRGS.getUserDefaults(serviceAppKey, null);

        MRGSMap map = loadAppInfo(encryptApplicationData);
        if (map == null) {
            return false;
        }

        boolean isAlreadyGiven = MRGS.getUserDefaults(effectiveRegAlreadyGiven, false);

        if (isAlreadyGiven) {
            return false;
        }

        // The casts rely on registerApplication having stored int values, which the archive writes
        // and reads back as Integer.
        int loginTime = (Integer) map.get(loginTimeKey);
        int registerTime = (Integer) map.get(registerTimeKey);
        int intervalStart = registerTime + 60 * 60 * 24;
        int intervalEnd = intervalStart + 60 * 60 * 24 * 7;
        boolean result = (intervalStart <= loginTime && loginTime <= intervalEnd);

        if (result) {
            MRGS.setUserDefaults(effectiveRegAlreadyGiven, true);
        }

        return result;
    }

    /**
     * Encoding pipeline: map to archive bytes, then MRGS.encode with the key bytes from
     * MRGSDefine, then Base64 text into user defaults. loadAppInfo must undo these steps in
     * reverse order.
     */
    private void saveAppInfo(MRGSMap applicationParams) {
        MRGSArchive archive = MRGSArchive.archiveWithObject(applicationParams);
        byte[] archiveData = archive.encodeObject();
        byte[] encryptData = MRGS.encode(archiveData, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
        String encryptParams = Base64.encodeToString(encryptData, Base64.DEFAULT);
        MRGS.setUserDefaults(serviceAppKey, encryptParams);
    }

    /**
     * Returns null when the decoded root is not an MRGSMap, which includes a header mismatch,
     * because decodeObject then yields null.
     */
    private MRGSMap loadAppInfo(String encryptedData) {

        byte[] appData = Base64.decode(encryptedData, Base64.DEFAULT);
        byte[] archiveData = MRGS.decode(appData, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
        Object archiveObj = MRGSArchive.unarchiveObjectWithData(archiveData);
        if (archiveObj instanceof MRGSMap) {
            return ((MRGSMap) archiveObj);
        }
        return null;
    }

    /**
     * Builds a new map on each call. Each getter runs first so that its cached field is filled
     * before being read, and keys whose value stays null are left out.
     */
    public MRGSMap getDictionary() {
        MRGSMap params = new MRGSMap();

        if (getApplicationBundleIdentifier() != null)
            params.put("applicationBundleIdentifier", _applicationBundleIdentifier);

        if (getApplicationBundleName() != null)
            params.put("applicationBundleName", _applicationBundleName);

        if (getApplicationBundleDisplayName() != null)
            params.put("applicationBundleDisplayName", _applicationBundleDisplayName);

        if (getApplicationVersion() != null)
            params.put("applicationVersion", _applicationVersion);

        if (getApplicationBuild() != null)
            params.put("applicationBuild", _applicationBuild);

        if (_markedAsUpdated)
            params.put("updated", _registrationDate);

        return params;
    }

    /**
     * Removing keys here is harmless because getDictionary returns a fresh map each time.
     */
    private MRGSMap getSendDictionary() {
        MRGSMap dictionary = getDictionary();
        dictionary.remove("applicationVersion");
        dictionary.remove("applicationBuild");
        return dictionary;
    }

    /**
     * Acts only when the stored day differs from MRGS.day(). It folds the time since
     * _currentSession into the stored total and saves the new day.
     */
    void dateChange() {
        _currentDay = MRGS.getUserDefaults(currentDayKey, 0);

        if (_currentDay != MRGS.day()) {
            _currentDay = MRGS.day();
            float sessionTime = MRGS.timeUnix() - _currentSession;
            // A span longer than 86400 (one day) or a negative span, such as after a clock change,
            // adds nothing. For example, a session started 3600 earlier adds 3600.
            if ((sessionTime > (24 * 60 * 60)) || (sessionTime < 0.0)) {
                sessionTime = 0.f;
            }

            // The total is reloaded from storage, as in endSession, so earlier runs' time stays.
            _allSessions = MRGS.getUserDefaults(allSessionKey, 0);
            _allSessions += sessionTime;
            _todaySession += sessionTime;
            _todaySession = 0;
            // The time up to now is counted here, so endSession measures from this point.
            _currentSession = MRGS.timeUnix();
            // Saving the new day ensures a repeated call on the same day falls through without
            // counting again.
            MRGS.setUserDefaults(currentDayKey, _currentDay);
            MRGS.setUserDefaults(todaySessionKey, _todaySession);
            MRGS.setUserDefaults(allSessionKey, _allSessions);
        }
    }

    /**
     * Sets the start point that endSession measures from, so it must run before endSession. The
     * run message is queued only when the device callback delivers an MRGSMap. That map becomes
     * the POST body, with the send dictionary added under "application".
     */
    void startSession() {
        _currentDay = MRGS.getUserDefaults(currentDayKey, 0);

        if (_currentDay != MRGS.day()) {
            _currentDay = MRGS.day();
            MRGS.setUserDefaults(currentDayKey, _currentDay);
            MRGS.setUserDefaults(todaySessionKey, 0);
        }

        _currentSession = MRGS.timeUnix();

        MRGSDevice.Callback callback = new MRGSDevice.Callback() {
            @Override
            public void callback(Object param) {
                if (param instanceof MRGSMap) {
                    MRGSMap params2Send = new MRGSMap();
                    params2Send.put("GET", new MRGSMap("action", "applicationRun"));
                    MRGSMap post = (MRGSMap) param;
                    post.addObject("application", MRGSApplication.this.getSendDictionary());
                    params2Send.put("POST", post);
                    MRGSTransferManager.addToSendingBuffer(params2Send);
                }
            }
        };

        MRGSDevice.instance().getSendDictionary(callback);
    }

    /**
     * Computes the time since _currentSession and adds it to the stored totals. It then saves both
     * totals and queues them together with this session's length. For example, a start of 1000 and
     * an end of 4600 give a session of 3600.
     */
    void endSession() {
        int session = MRGS.timeUnix() - _currentSession;

        // Same one-day and negative clamp as dateChange, so a long-suspended app reports a session
        // of 0.
        if ((session > (24 * 60 * 60)) || (session < 0)) {
            session = 0;
        }

        // Totals are reloaded from storage rather than taken from the fields, so values saved by
        // earlier runs or by dateChange are included.
        _allSessions = MRGS.getUserDefaults(allSessionKey, 0);
        _todaySession = MRGS.getUserDefaults(todaySessionKey, 0);

        _allSessions += session;
        _todaySession += session;

        MRGS.setUserDefaults(allSessionKey, _allSessions);
        MRGS.setUserDefaults(todaySessionKey, _todaySession);

        MRGSMap params2Send = new MRGSMap();
        params2Send.put("GET", new MRGSMap("action", "applicationExit"));

        MRGSMap post = new MRGSMap();
        post.addObject("session", session);
        post.addObject("allSession", _allSessions);
        post.addObject("todaySession", _todaySession);
        post.addObject("application", getSendDictionary());

        params2Send.put("POST", post);
        MRGSTransferManager.addToSendingBuffer(params2Send);
    }

    /**
     * If the lookup throws, the error is logged and the field stays null, so the next call tries
     * again.
     */
    String getApplicationBundleIdentifier() {
        if (_applicationBundleIdentifier == null) {
            try {
                _applicationBundleIdentifier = MRGService.getAppContext().getPackageName();
            } catch (Throwable e) {
                MRGSLog.error("getApplicationBundleIdentifier", e);
            }
        }
        return this._applicationBundleIdentifier;
    }

    @SuppressWarnings({"ConstantConditions"})
    public String getApplicationBundleName() {
        if (_applicationBundleName == null) {
            Context context = MRGService.getAppContext();
            if (context == null) {
                MRGSLog.v("Unique: context is not initialized, initialize it first");
                _applicationBundleName = null;
            }

            try {
                if (context != null) {
                    Context appContext = context.getApplicationContext();
                    if (appContext != null) {
                        PackageManager pm = appContext.getPackageManager();
                        if (pm != null) {
                            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),
                                    0);
                            String applicationName = "(unknown)";
                            if (ai != null) {
                                applicationName = (String) pm
                                        .getApplicationLabel(ai);
                            }
                            _applicationBundleName = applicationName;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                _applicationBundleName = null;
            } catch (Throwable e) {
                MRGSLog.error("Exception on getApplicationBundleName - " + e.getMessage(), e);
            }
        }
        return _applicationBundleName;
    }

    @SuppressWarnings({"ConstantConditions"})
    private String getApplicationBundleDisplayName() {
        if (_applicationBundleDisplayName == null) {
            try {
                Context context = MRGService.getAppContext();
                if (context != null) {
                    PackageManager pm = context.getPackageManager();
                    if (pm != null) {
                        ApplicationInfo ai = pm.getApplicationInfo(getApplicationBundleIdentifier(), PackageManager.GET_META_DATA);
                        _applicationBundleDisplayName = pm.getApplicationLabel(ai).toString();
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
            } catch (Throwable e) {
                MRGSLog.error("Exception on getApplicationBundleDisplayName - " + e.getMessage(), e);
            }
        }
        return _applicationBundleDisplayName;
    }

    /**
     * Uses the caller's context rather than MRGService's and catches only NameNotFoundException.
     */
    String getApplicationBundleDisplayName(Context context) {
        if (_applicationBundleDisplayName == null) {
            try {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    _applicationBundleDisplayName = pm.getApplicationLabel(ai).toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
            }
        }
        return _applicationBundleDisplayName;
    }

    @SuppressWarnings({"ConstantConditions"})
    public String getApplicationVersion() {
        if (_applicationVersion == null) {
            try {
                Context context = MRGService.getAppContext();
                if (context != null) {
                    String pakName = context.getPackageName();
                    PackageManager pm = context.getPackageManager();
                    if (pm != null) {
                        PackageInfo pInfo = pm.getPackageInfo(pakName, 0);
                        _applicationVersion = pInfo.versionName;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                _applicationVersion = null;
            } catch (Throwable e) {
                MRGSLog.error("Exception on getAppVersion - " + e.getMessage(), e);
            }
        }

        return _applicationVersion;
    }

    @SuppressWarnings({"ConstantConditions"})
    String getApplicationBuild() {
        if (_applicationBuild == null) {
            try {
                Context context = MRGService.getAppContext();
                if (context != null) {

                    PackageManager pm = context.getPackageManager();
                    if (pm != null) {
                        PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
                        _applicationBuild = "" + pInfo.versionCode;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                _applicationBuild = null;
            } catch (Throwable e) {
                Log.e("MRGSApplication", "getApplicationBuild " + e.getMessage(), e);
            }
        }

        return _applicationBuild;
    }

    private String _appSecret = null;

    void setAppSecret(String appSecret) {
        _appSecret = appSecret;
    }

    /**
     * Returns an empty string until setAppSecret has stored a non-null value.
     */
    String getAppSecret() {
        if (_appSecret == null)
            return "";
        return _appSecret;
    }

    String _appId = null;

    void setAppId(String appId) {
        _appId = appId;
    }

    /**
     * Returns an empty string until setAppId has stored a non-null value.
     */
    String getAppId() {
        if (_appId == null)
            return "";
        return _appId;
    }
}
