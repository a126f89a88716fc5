/*
 * Lazily creates one instance whose two callbacks write the server's reply or error to the log and
 * keep nothing, so repeated replies change no state.
 */
package ru.pelraro.mrgservice;

/**
 * Receives the server's answers to promo-code requests. Nothing in the SDK sends such requests, so
 * the answers are only logged.
 */
public class MRGSPromoCodes {

    private static MRGSPromoCodes _instance = null;

    /**
     * The lock makes concurrent first calls share a single instance.
     */
    public static synchronized MRGSPromoCodes instance() {
        if (_instance == null) {
            _instance = new MRGSPromoCodes();
        }
        return _instance;
    }

    void requestSuccess(MRGSMap response) {
        MRGSLog.v("MRGSPromoCodes request finished: " + response);
    }

    void requestFail(String error) {
        MRGSLog.error("MRGSPromoCodes request failed: " + error);
    }
}
