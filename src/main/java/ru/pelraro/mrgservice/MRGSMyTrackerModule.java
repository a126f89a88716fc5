/*
 * Connects the MRGSMyTracker object to the MRGSModule lifecycle. init creates the tracker, copies
 * the options nested in sdkParams under the tracker's own SDK name into it, and initialises it
 * with the application context only if that copy succeeded. It returns false when the options are
 * missing. Activity start and stop are forwarded to the tracker, and app start and stop do
 * nothing. onStart and onStop dereference myTracker, so init must run first.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import java.util.Set;

class MRGSMyTrackerModule implements MRGSModule {
    MRGSMyTracker myTracker;
    @Override
    public boolean init(MRGService service, Bundle params, Bundle sdkParams) {
        // The tracker is created before the options are checked, so myTracker is non-null even
        // when init returns false.
        myTracker = MRGSMyTracker.createInstance();
        if (updateSdkOptions(sdkParams)) {
            myTracker.init(MRGService.getAppContext());
            return true;
        }
        return false;
    }

    private boolean updateSdkOptions(Bundle sdkParams) {
        if (sdkParams == null || sdkParams.isEmpty()) {
            MRGSLog.error("MRGSMyTrackerModule updateSdkOptions sdkParams is null or empty");
            return false;
        }
        // Options are nested: sdkParams holds one bundle per SDK, keyed by the tracker's
        // getSdkName().
        Bundle params = sdkParams.getBundle(myTracker.getSdkName());
        if (params == null || params.isEmpty()) {
            MRGSLog.error("MRGSMyTrackerModule updateSdkOptions MyTracker params is null or empty");
            return false;
        }

        Set<String> keys = params.keySet();
        for (String key : keys) {
            // Bundle.getString yields null for a value that is not a String, so such keys are
            // passed on with a null value.
            myTracker.setParam(key, params.getString(key));
        }
        return true;
    }

    @Override
    public String getName() {
        return "MRGSMyTrackerModule";
    }
    @Override
    public String getVersion() {
        return MRGSVersion.FRAMEWORK_VERSION;
    }
    @Override
    public String getBuild() {
        return MRGSVersion.FRAMEWORK_BUILD;
    }
    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onAppStart(Activity activity) {
    }
    @Override
    public void onAppStop(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
        myTracker.onStart(activity);
    }

    @Override
    public void onStop(Activity activity) {
        myTracker.onStop(activity);
    }
}
