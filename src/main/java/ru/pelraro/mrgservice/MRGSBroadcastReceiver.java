/*
 * Turns an install referrer, from the system broadcast or from onVendorReceive, into referral
 * params stored in their own SharedPreferences file. It marks the referrer as received for the
 * integration check, then forwards the intent to the tracker when the tracker's campaign receiver
 * class is present. retrieveReferralParams reads the stored pairs back. removeReferralParams
 * clears them but keeps a marker, so after removal retrieveReferralParams returns that marker key
 * with the value "1".
 */
package ru.pelraro.mrgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives com.android.vending.INSTALL_REFERRER. The referrer's key=value pairs are kept as the
 * referral params until the server has answered OK to their Tracking request, and the intent is
 * handed on to the tracker's campaign receiver.
 */
public class MRGSBroadcastReceiver extends BroadcastReceiver {

    static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private static final String PREF_NAME = "mrgs_referral_params";
    private static final String REMOVED_KEY = "_mrgs_removed";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        MRGSLog.v("MRGSBroadcastReceiver referrer = " + referrer);
        // Without a referrer extra, nothing is stored, marked or forwarded.
        if (referrer == null) {
            return;
        }

        storeReferralParams(referrer);
        MRGSIntegrationCheck.getInstance().setGotInstallReferer();

        // The check lets apps without the tracker linked receive referrers without failing on a
        // missing class.
        if (MRGSReflection.isClassExists(MRGSMyTracker.getCampaignReceiverClassName())) {
            MRGSMyTracker.onReceive(context, intent);
        }
    }

    /**
     * The vendor app's referrer, handled as a received install referrer.
     */
    static void onVendorReceive(Context context, String referrer) {
        Intent intent = new Intent(INSTALL_REFERRER);
        intent.putExtra("referrer", referrer);
        // Reusing onReceive gives vendor referrers exactly the same path, including the forwarding
        // to the tracker.
        new MRGSBroadcastReceiver().onReceive(context, intent);
    }

    /**
     * Replaces the params kept before. A pair without '=' is kept with an empty value.
     */
    private static void storeReferralParams(String referrer) {
        String decoded;
        try {
            decoded = URLDecoder.decode(referrer, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed percent sequence raises IllegalArgumentException; the raw referrer is
            // then split as it is.
            decoded = referrer;
        }

        // The file is cleared first so that pairs from an earlier referrer, or the removed marker,
        // do not mix with the new ones.
        SharedPreferences.Editor editor = preferences().edit().clear();
        for (String pair : decoded.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int index = pair.indexOf('=');
            // Only the first '=' splits, so "a=b=c" gives key a with value "b=c". A repeated key
            // keeps its last value.
            String key = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            editor.putString(key, value);
        }
        editor.apply();
    }

    /**
     * Empty when none were received.
     */
    static Map<String, String> retrieveReferralParams() {
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : preferences().getAll().entrySet()) {
            // getAll returns Object values, so each one is turned into text.
            params.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return params;
    }

    /**
     * Drops the params and keeps only the marker that tells they were sent.
     */
    static void removeReferralParams() {
        preferences().edit().clear().putString(REMOVED_KEY, "1").apply();
    }

    private static SharedPreferences preferences() {
        return MRGService.getSharedPreferences(PREF_NAME);
    }
}
