/*
 * Caches device identifiers and a GDPR hash in SharedPreferences obtained from
 * MRGService.getSharedPreferences, using three separate preference files. The open UDID is read
 * from a fixed key, and a value found only under a caller-supplied older key is copied to the
 * fixed key on first read. The advertising id is stored with an expiry one day after it was
 * written and is returned only until then. The GDPR hash comes back wrapped in an Optional. Every
 * write uses apply(), so it lands in memory at once and reaches disk later.
 */
package ru.pelraro.mrgservice;

import android.content.SharedPreferences;

import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSIDCache {
    // Defines
    final private static String PREF_NAME = "open_udid_cache";
    final private static String PREF_KEY = "openUdid";

    final private static String IDFA_PREF_NAME = "idfa_cache";
    final private static String IDFA_PREF_KEY = "idfa";
    final private static String IDFA_EXP_PREF_KEY = "idfa_expdate";

    final private static String GDPR_PREF_NAME = "mrgsgdpr";
    final private static String GDPR_HASH_KEY = "gdpr_hash_key";
    // end Defines

    private MRGSIDCache() {
    }

    static String getOpenUDID(String oldCacheKey) {
        final SharedPreferences sharedPreferences = MRGService.getSharedPreferences(PREF_NAME);

        String openUDID = sharedPreferences.getString(PREF_KEY, null);
        // Only when the fixed key is absent does the lookup fall back to the caller's older key.
        if (openUDID == null) {
            // get stored in previous version
            openUDID = sharedPreferences.getString(oldCacheKey, null);
            if (openUDID != null) {
                // update cache
                setOpenUDID(oldCacheKey, openUDID);
            }
        }
        return openUDID;
    }

    static void setOpenUDID(String oldCacheKey, String openUDID) {
        final SharedPreferences sharedPreferences = MRGService.getSharedPreferences(PREF_NAME);
        sharedPreferences.edit().putString(PREF_KEY, openUDID).apply();
    }

    static String getAdvertisingID() {
        final SharedPreferences sharedPreferences = MRGService.getSharedPreferences(IDFA_PREF_NAME);
        String idfa = sharedPreferences.getString(IDFA_PREF_KEY, null);

        // Null covers two cases: nothing was stored, or the stored expiry has passed. The expiry
        // is read in a separate lookup.
        if (idfa != null && !isAdvertisingIDExpired()) {
            return idfa;
        }

        return null;
    }

    static void setAdvertisingID(String advertisingID) {
        final SharedPreferences sharedPreferences = MRGService.getSharedPreferences(IDFA_PREF_NAME);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        long curTime = System.currentTimeMillis();
        // 86400000 ms is 24 × 60 × 60 × 1000, one day. For example, an id written at time T is
        // returned while the current time is below T + 86400000.
        long expTime = curTime + 86400000L;

        editor.putString(IDFA_PREF_KEY, advertisingID);
        editor.putLong(IDFA_EXP_PREF_KEY, expTime);

        editor.apply();
    }

    public static void setGDPRHash(String hash) {
        final SharedPreferences sharedPreferences = MRGService.getSharedPreferences(GDPR_PREF_NAME);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(GDPR_HASH_KEY, hash);
        editor.apply();
    }

    public static Optional<String> getGDPRHash() {
        final SharedPreferences sharedPreferences = MRGService.getSharedPreferences(GDPR_PREF_NAME);
        String result = sharedPreferences.getString(GDPR_HASH_KEY, null);
        // Gives an empty Optional when no hash has been stored.
        return Optional.ofNullable(result);
    }

    /**
     * A stored id is kept for a day; one stored without an expiry counts as expired.
     */
    static boolean isAdvertisingIDExpired() {
        final SharedPreferences sharedPreferences = MRGService.getSharedPreferences(IDFA_PREF_NAME);
        // The comparison uses >=, so at exactly the stored expiry millisecond the id already
        // counts as expired.
        return System.currentTimeMillis() >= sharedPreferences.getLong(IDFA_EXP_PREF_KEY, 0L);
    }

}
