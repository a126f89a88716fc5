// Stand-in for the tracker SDK's config (com.my.tracker): keeps the settings it is given.
package com.my.tracker;

public class MyTrackerConfig {
    private volatile boolean defaultVendorAppPackage = false;
    private volatile boolean autotrackingPurchaseEnabled = true;
    private volatile int bufferingPeriod = -1;
    private volatile int forcingPeriod = -1;

    public void setDefaultVendorAppPackage() {
        defaultVendorAppPackage = true;
    }

    public void setAutotrackingPurchaseEnabled(boolean value) {
        autotrackingPurchaseEnabled = value;
    }

    public void setBufferingPeriod(int value) {
        bufferingPeriod = value;
    }

    public void setForcingPeriod(int value) {
        forcingPeriod = value;
    }

    public boolean isDefaultVendorAppPackage() {
        return defaultVendorAppPackage;
    }

    public boolean isAutotrackingPurchaseEnabled() {
        return autotrackingPurchaseEnabled;
    }

    public int getBufferingPeriod() {
        return bufferingPeriod;
    }

    public int getForcingPeriod() {
        return forcingPeriod;
    }
}
