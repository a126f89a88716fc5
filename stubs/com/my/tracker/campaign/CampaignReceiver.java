// Stand-in for the tracker SDK's campaign receiver (com.my.tracker.campaign): keeps the last
// install referrer handed to it.
package com.my.tracker.campaign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignReceiver extends BroadcastReceiver {
    private static volatile String lastReferrer = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        lastReferrer = intent.getStringExtra("referrer");
    }

    public static String getLastReferrer() {
        return lastReferrer;
    }
}
