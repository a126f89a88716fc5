/*
 * Holds a context given by init and two flags that setParam fills from name/value pairs. Any value
 * other than exactly "true" clears a flag, matching is case-sensitive so "TRUE" counts as false,
 * and unknown names are ignored. Subclasses supply getSdkName.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

/**
 * The base of an external SDK's wrapper. Its params come from the attributes of the SDK's element
 * in MRGService.xml: enable="true" turns it on, debug="true" turns on its debug mode.
 */
abstract class MRGSExtSDK {

    private Context mContext = null;
    private boolean mEnable = false;
    private boolean mDebug = false;

    void init(Context context) {
        mContext = context;
    }

    Context getContext() {
        return mContext;
    }

    protected void setParam(String name, String value) {
        if ("enable".equals(name)) {
            mEnable = "true".equals(value);
        } else if ("debug".equals(name)) {
            mDebug = "true".equals(value);
        }
    }

    boolean isEnable() {
        return mEnable;
    }

    /**
     * Also true while the service itself runs in debug mode.
     */
    boolean isDebug() {
        return mDebug || MRGService._debug;
    }

    abstract String getSdkName();
}
