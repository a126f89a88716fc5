// Stand-in for the tracker SDK's params (com.my.tracker): keeps the ids it is given.
package com.my.tracker;

public class MyTrackerParams {
    private volatile String mrgsAppId;
    private volatile String mrgsUserId;
    private volatile String customUserId;
    private volatile String mrgsId;

    public void setMrgsAppId(String value) {
        mrgsAppId = value;
    }

    public void setMrgsUserId(String value) {
        mrgsUserId = value;
    }

    public void setCustomUserId(String value) {
        customUserId = value;
    }

    public void setMrgsId(String value) {
        mrgsId = value;
    }

    public String getMrgsAppId() {
        return mrgsAppId;
    }

    public String getMrgsUserId() {
        return mrgsUserId;
    }

    public String getCustomUserId() {
        return customUserId;
    }

    public String getMrgsId() {
        return mrgsId;
    }
}
