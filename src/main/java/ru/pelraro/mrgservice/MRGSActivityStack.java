/*
 * Keeps started activities in start order, and every method locks the stack. peek gives the last
 * pushed activity that has not been popped. pop removes the first matching entry wherever it is,
 * so activities may stop in any order.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The started activities, the last started on top.
 */
class MRGSActivityStack {

    private final List<Activity> activities = new ArrayList<Activity>();

    synchronized void push(Activity activity) {
        activities.add(activity);
    }

    /**
     * Null when no activity is started.
     */
    synchronized Activity peek() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    synchronized void pop(Activity activity) {
        // An activity pushed twice stays listed until it has been popped twice.
        activities.remove(activity);
    }
}
