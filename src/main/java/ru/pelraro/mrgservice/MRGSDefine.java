/*
 * Names in one place the key strings that MRGS.encode and MRGS.decode take, so the writer and the
 * reader of each file or message use the same key.
 */
package ru.pelraro.mrgservice;

/**
 * The keys that MRGS.encode and MRGS.decode use for each kind of data. They are plain strings, and
 * show_encript_string hands its argument back as it is.
 */
public class MRGSDefine {
    // the sending buffer file and MRGSList files
    public static final String ENCRIPT_BUFFER = "MRGSSendingBufferKey";
    // the stored application record
    public static final String PASTEBOARD_ENCRYPT_APPLICATIONS = "MRGSApplicationRecordKey";
    // the stored user record
    public static final String PASTEBOARD_ENCRYPT_USERS = "MRGSUserRecordKey";
    // request bodies sent to the server
    public static final String SERVER_ENCRYPT = "MRGSServerRequestKey";
    // replies received from the server
    public static final String SERVER_ENCRYPT_IN = "MRGSServerReplyKey";

    /**
     * Changing any key above makes data written with the old key decode to different bytes.
     */
    public static String show_encript_string(String value) {
        return value;
    }
}
