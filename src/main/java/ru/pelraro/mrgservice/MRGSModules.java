/*
 * Lists the simple class names of the optional SDK modules. MRGSModulesManager prefixes each name
 * with the package and creates only the classes present at runtime. The array order sets the order
 * of creation, init and lifecycle calls, so the MyTracker module comes first.
 */
package ru.pelraro.mrgservice;

abstract class MRGSModules {

    /**
     * Each value is a bare class name with no package, so the class must sit in
     * ru.pelraro.mrgservice for the manager to find it.
     */
    static final String MRGS_NOTIFICATIONS = "MRGSNotificationsModule";
    static final String MRGS_BILLING = "MRGSBillingModule";
    static final String MRGS_GDPR = "MRGSGDPRModule";
    static final String MRGS_SUPPORT = "MRGSSupportModule";
    static final String MRGS_ANALYTICS = "MRGSAnalyticsModule";
    static final String MRGS_FIREBASE = "MRGSFirebaseModule";
    static final String MRGS_ADVERTISING = "MRGSAdvertisingModule";
    static final String MRGS_GC = "MRGSGameCenterModule";
    static final String MRGS_MYTARGET = "MRGSMyTargetModule";
    static final String MRGS_MYTRACKER = "MRGSMyTrackerModule";

    // Имена всех реализованных модулей
    final static String[] MODULES = {

            MRGS_MYTRACKER,             // 1
            MRGS_BILLING,               // 2
            MRGS_NOTIFICATIONS,         // 3
            MRGS_GDPR,                  // 4
            MRGS_SUPPORT,               // 5
            MRGS_ANALYTICS,             // 6
            MRGS_FIREBASE,              // 7
            MRGS_ADVERTISING,           // 8
            MRGS_GC,      				// 9
            MRGS_MYTARGET,				// 10
    };
}
