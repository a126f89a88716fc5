/*
 * Lazily creates one instance, and creating it starts loading the advertising id, either from
 * MRGSIDCache or from Google Play services through reflection on a background thread.
 * getSendDictionary gathers the open UDID, the hashed and plain Android id, the model, system,
 * locale, memory, connection type, advertising id and last reported location into one MRGSMap. It
 * passes that map to its callback on the calling thread. The advertising id, the memory figure and
 * the location are volatile fields written on other threads or by locationManagerUpdate, so the
 * map holds whatever has arrived by the time it is built.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * What the SDK sends about the device: ids, system, locale, memory, connection and location.
 */
public class MRGSDevice {

    public interface Callback {
        void callback(Object param);
    }

    public interface CallbackOpenUDID {
        void result(String openUDID);
    }

    private static final String OLD_OPEN_UDID_KEY = "openudid";
    private static final String ADVERTISING_ID_CLIENT = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    private static MRGSDevice _instance = null;

    private volatile String _advertisingId = null;
    private volatile long _hwMemoryUse = -1;
    private volatile Location _lastLocation = null;

    public static synchronized MRGSDevice instance() {
        if (_instance == null) {
            _instance = new MRGSDevice();
            // The load starts once, under the instance lock. On a cache miss it needs
            // MRGService.getAppContext to be set by the first instance() call.
            _instance.loadAdvertisingId();
        }
        return _instance;
    }

    /**
     * Takes the id cached within the last day, or fetches it from Google Play services off the main
     * thread and caches it.
     */
    private void loadAdvertisingId() {
        _advertisingId = MRGSIDCache.getAdvertisingID();
        if (_advertisingId != null) {
            MRGSIntegrationCheck.getInstance().setIdfaWasCallected();
            return;
        }
        // The context is taken on the calling thread and captured for the background task.
        final Context context = MRGService.getAppContext();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // Without the class, the id stays null and isAdvertisingIdSet stays false.
                if (!MRGSReflection.isClassExists(ADVERTISING_ID_CLIENT)) {
                    MRGSLog.v("MRGSDevice: Google Play services advertising id is not linked");
                    return;
                }
                Object info = MRGSReflection.invokeStaticMethodWithResult(ADVERTISING_ID_CLIENT, "getAdvertisingIdInfo",
                        new Class<?>[]{Context.class}, context);
                Object id = info == null ? null : new MRGSReflection.Instance(info).invokeMethod("getId");
                // A null info or id leaves both the cache and the field unset.
                if (id != null) {
                    MRGSIDCache.setAdvertisingID(id.toString());
                    _advertisingId = id.toString();
                    MRGSIntegrationCheck.getInstance().setIdfaWasCallected();
                }
            }
        });
    }

    public String getAdvertisingId() {
        return _advertisingId;
    }

    public boolean isAdvertisingIdSet() {
        return _advertisingId != null;
    }

    /**
     * Made once at random and kept; handed to the callback on the calling thread.
     */
    public void getOpenUDID(CallbackOpenUDID callback) {
        String openUDID;
        // The lock keeps two callers at once from each making and storing a different id.
        synchronized (this) {
            openUDID = MRGSIDCache.getOpenUDID(OLD_OPEN_UDID_KEY);
            if (openUDID == null) {
                // The md5 of a random UUID gives 32 lowercase hex characters.
                openUDID = MRGS.md5(MRGS.generateUniqueId());
                MRGSIDCache.setOpenUDID(OLD_OPEN_UDID_KEY, openUDID);
            }
        }
        callback.result(openUDID);
    }

    /**
     * The device map sent with applicationRun.
     */
    public void getSendDictionary(final Callback callback) {
        getOpenUDID(new CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {
                MRGSMap device = new MRGSMap();
                device.addObject("openUDID", openUDID);
                device.addObject("odin1", getODIN1());
                device.addObject("udid", getAndroidId());
                device.addObject("name", getName());
                device.addObject("platform", getPlatform());
                device.addObject("systemVersion", getSystemVersion());
                device.addObject("country", getCountry());
                device.addObject("language", getLanguage());
                device.addObject("memoryMax", getHwMemoryMax());
                device.addObject("memoryUse", getHwMemoryUse());
                device.addObject("reachability", getReachability());
                // getAdvertisingId is still null while the background fetch is running, so an
                // early call carries no id.
                device.addObject("idfa", getAdvertisingId());
                // The field is read once, so latitude and longitude come from the same Location
                // even if an update arrives meanwhile.
                Location location = _lastLocation;
                if (location != null) {
                    device.addObject("latitude", location.getLatitude());
                    device.addObject("longitude", location.getLongitude());
                }
                callback.callback(device);
            }
        });
    }

    /**
     * 0 without a connection, 1 over Wi-Fi, 2 over any other network.
     */
    public int getReachability() {
        try {
            ConnectivityManager manager = (ConnectivityManager) MRGService.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return 0;
            }
            // A connected Wi-Fi network gives 1; mobile data, or any other connected type, gives
            // 2.
            return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
        } catch (Throwable e) {
            MRGSLog.error("MRGSDevice.getReachability", e);
            return 0;
        }
    }

    public String getAndroidId() {
        String id = Settings.Secure.getString(MRGService.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing id becomes "", so getODIN1 then hashes the empty string.
        return id == null ? "" : id;
    }

    /**
     * The SHA-1 of the Android id as lowercase hex.
     */
    public String getODIN1() {
        try {
            // SHA-1 gives 20 bytes, so the result is 40 hex characters.
            return MRGS.toHex(MessageDigest.getInstance("SHA-1").digest(getAndroidId().getBytes("UTF-8")));
        } catch (Exception e) {
            MRGSLog.error("MRGSDevice.getODIN1", e);
            return "";
        }
    }

    public String getName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Empty where the system refuses it.
     */
    @SuppressWarnings("deprecation")
    public String getIMEI() {
        try {
            TelephonyManager manager = (TelephonyManager) MRGService.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            String imei = manager == null ? null : manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Throwable e) {
            return "";
        }
    }

    public String getPlatform() {
        return "Android";
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The most memory the app may use, in bytes.
     */
    public long getHwMemoryMax() {
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * The memory in use when last measured, in bytes.
     */
    public long getHwMemoryUse() {
        // A value of -1 means not yet measured. The first call measures, and later calls return
        // that figure until updateHwMemoryUse runs again.
        if (_hwMemoryUse < 0) {
            updateHwMemoryUse();
        }
        return _hwMemoryUse;
    }

    public void updateHwMemoryUse() {
        Runtime runtime = Runtime.getRuntime();
        // The heap this runtime has claimed, minus its free part, is the memory in use.
        _hwMemoryUse = runtime.totalMemory() - runtime.freeMemory();
    }

    public boolean getTestDevice() {
        // Needs MRGService.instance() to exist already.
        return MRGService.instance()._isTestDevice;
    }

    void locationManagerUpdate(Location location) {
        // Kept for the next getSendDictionary; there is no history of earlier locations.
        _lastLocation = location;
    }
}
