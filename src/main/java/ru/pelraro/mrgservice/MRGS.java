/*
 * Gathers small helpers around one piece of shared state, the current session id, which
 * generateSessionId replaces and getSessionId reads. The user-defaults methods read and write one
 * named SharedPreferences file obtained through MRGService, so the service's context must be set
 * first. encode and decode share chain. md5 and toHex turn digests into hex. formatForHTTP walks
 * nested maps and lists recursively through appendForHTTP to build a form body.
 */
package ru.pelraro.mrgservice;

import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers shared by the whole SDK: session id, time, user defaults, the symmetric encoding
 * of stored files and server traffic, hashing and the form encoding of requests.
 */
public class MRGS {

    private static final String USER_DEFAULTS_NAME = "MRGSUserDefaults";

    /**
     * Null until the first generateSessionId call.
     */
    private static String _sessionId = null;

    /**
     * A new random id for each start of the service.
     */
    static String generateSessionId() {
        _sessionId = generateUniqueId();
        return _sessionId;
    }

    static String getSessionId() {
        return _sessionId;
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    public static int timeUnix() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * The number of local days since the epoch, so the value changes at local midnight.
     */
    public static int day() {
        Calendar calendar = Calendar.getInstance();
        // Adding the zone and daylight offsets moves UTC onto the local clock before dividing. For
        // example, 22:00 UTC on day N at UTC+3 becomes 01:00 local, and the division gives N+1.
        long local = calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        return (int) (local / (24L * 60 * 60 * 1000));
    }

    private static SharedPreferences userDefaults() {
        // Every getter and setter reopens the same file by name through MRGService.
        return MRGService.getSharedPreferences(USER_DEFAULTS_NAME);
    }

    public static boolean getUserDefaults(String key, boolean defaultValue) {
        return userDefaults().getBoolean(key, defaultValue);
    }

    public static int getUserDefaults(String key, int defaultValue) {
        return userDefaults().getInt(key, defaultValue);
    }

    public static String getUserDefaults(String key, String defaultValue) {
        return userDefaults().getString(key, defaultValue);
    }

    public static void setUserDefaults(String key, boolean value) {
        // apply writes in the background; the new value is readable at once from the same
        // preferences.
        userDefaults().edit().putBoolean(key, value).apply();
    }

    public static void setUserDefaults(String key, int value) {
        userDefaults().edit().putInt(key, value).apply();
    }

    public static void setUserDefaults(String key, String value) {
        userDefaults().edit().putString(key, value).apply();
    }

    /**
     * Each byte is combined with the key and with the byte before it, so equal runs of data do not
     * show as equal runs of output. decode with the same key gives the data back. A null data gives
     * null; an empty key leaves the data as it is.
     */
    public static byte[] encode(byte[] data, byte[] key) {
        return chain(data, key, true);
    }

    public static byte[] decode(byte[] data, byte[] key) {
        return chain(data, key, false);
    }

    /**
     * The chained byte is always the encoded one: the output when encoding, the input when
     * decoding.
     */
    private static byte[] chain(byte[] data, byte[] key, boolean encoding) {
        if (data == null) {
            return null;
        }
        byte[] result = new byte[data.length];
        byte previous = 0;
        for (int i = 0; i < data.length; i++) {
            // Worked example with key {5}: encoding {1,2} gives 1^5^0=4, then 2^5^4=3, so {4,3}.
            // Decoding {4,3} gives 4^5^0=1, then 3^5^4=2, which is the input back.
            result[i] = (byte) (data[i] ^ keyByte(key, i) ^ previous);
            // Both directions must chain on the same byte, the encoded one. Chaining on the plain
            // byte when decoding would corrupt every byte after the first.
            previous = encoding ? result[i] : data[i];
        }
        return result;
    }

    private static byte keyByte(byte[] key, int index) {
        if (key == null || key.length == 0) {
            return 0;
        }
        // The key repeats cyclically: with a 3-byte key, index 4 uses key[1].
        return key[index % key.length];
    }

    /**
     * The MD5 digest of the UTF-8 bytes as 32 lowercase hex digits.
     */
    public static String md5(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(value.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            MRGSLog.error("MRGS.md5", e);
            // Callers receive an empty string rather than an exception when the digest is
            // unavailable.
            return "";
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask turns a negative byte into 0–255; without it, %02x would print a
            // sign-extended value such as ffffff80 instead of 80.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * The URL-encoded form of the map, such as a=1&b=2. A nested map gives prefix[key]=value and a
     * list gives prefix[index]=value; prefix is null at the top. Null values are sent empty.
     */
    public static String formatForHTTP(MRGSMap map, String prefix) {
        StringBuilder result = new StringBuilder();
        // Pairs come out in the order of MRGSMap's entrySet.
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            // Example: {a:{b:1}} with a null prefix gives the name a[b], sent as a%5Bb%5D=1
            // because the brackets are URL-encoded too.
            appendForHTTP(result, prefix == null ? key : prefix + "[" + key + "]", entry.getValue());
        }
        return result.toString();
    }

    private static void appendForHTTP(StringBuilder result, String name, Object value) {
        if (value instanceof MRGSMap) {
            String nested = formatForHTTP((MRGSMap) value, name);
            // An empty nested map adds nothing, which avoids a stray '&'.
            if (nested.length() > 0) {
                appendSeparator(result).append(nested);
            }
        } else if (value instanceof Map) {
            // A plain Map is copied into an MRGSMap so that it takes the branch above and gets the
            // same bracket naming.
            MRGSMap copy = new MRGSMap();
            copy.putAll((Map<?, ?>) value);
            appendForHTTP(result, name, copy);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            // A list [x,y] under name l gives l[0]=x&l[1]=y; an empty list adds nothing.
            for (int i = 0; i < list.size(); i++) {
                appendForHTTP(result, name + "[" + i + "]", list.get(i));
            }
        } else {
            appendSeparator(result).append(urlEncode(name)).append('=')
                    .append(urlEncode(value == null ? "" : String.valueOf(value)));
        }
    }

    private static StringBuilder appendSeparator(StringBuilder result) {
        if (result.length() > 0) {
            result.append('&');
        }
        return result;
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback is not reached
            // in practice.
            return value;
        }
    }
}
