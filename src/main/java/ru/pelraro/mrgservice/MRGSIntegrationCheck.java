/*
 * Gathers integration status flags that other SDK code sets through one-way setters, then turns
 * them into a single debug log report on checkIntegration. The report has three parts: the raw
 * flag values with base settings, recommendations derived from the flags, and dumps of the service
 * settings. The object is a lazily created process-wide singleton guarded by double-checked
 * locking. Each setter only moves its flag one way (true, or false for allExternalSdkInitialized),
 * and nothing resets them, so a report reflects everything recorded since the instance was
 * created.
 */
package ru.pelraro.mrgservice;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.NetworkSecurityPolicy;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MRGSIntegrationCheck {
    /**
     * The field is volatile so that a thread passing the unlocked null check sees a fully
     * constructed instance.
     */
    private static volatile MRGSIntegrationCheck self = null;
    private static final Object lock = new Object();

    public static MRGSIntegrationCheck getInstance(){
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (self == null){
            synchronized (lock) {
                if(self == null){
                    self = new MRGSIntegrationCheck();
                }
            }
        }
        return self;
    }

    //startup
    private boolean mrgsInitWasCalled;
    private boolean mrgsInitialized;

    /**
     * Starts true and can only be turned false, so a single failing external SDK marks the whole
     * startup as incomplete.
     */
    private boolean allExternalSdkInitialized = true;
    private boolean idfaWasCallected;

    private boolean gotInstallReferer;

    private boolean appsFlyerEnabled;
    private boolean forwardedInstallRefererToMyTracker;
    private boolean forwardedInstallRefererToAppsFlyer;

    private boolean onStartCalled;
    private boolean onStopCalled;

    //network
    private boolean networkRequestCompletedSuccessfully;
    private boolean networkRequestFailed;
    private boolean atLeastOneNetworkRequestCompleted;

    //MyTracker
    private boolean myTrackerEnabled;
    private boolean myTrackerMetricsForwardingEnabled;
    private String myTrackerAppId = "";

    //user
    private boolean userAuthorizationSuccessfull;

    //payments
    private boolean bankLoadProductsCalled;
    private boolean bankRestoreProductsCalled;
    private boolean bankBuyProductCalled;
    private boolean bankSendPaymentInfoCalled;

    //Firebase notification
    private boolean firebaseNotificationsInitialized;
    private boolean firebasePushTokenSent;

    //Advertising
    private boolean loadAdvertisingWasCalled;
    private boolean loadAdvertisingWasCalledWithLoadedAdvertising;
    private boolean showAdvertisingWasCalled;

    //MyTracker external events
    private boolean myTrackerRegistrationEventCalled;
    private boolean myTrackerLoginEventCalled;

    // system
    @TargetApi(Build.VERSION_CODES.N)
    private boolean isClearTextTrafficAllowed(){
      // The per-host cleartext query exists only from API 24 (N). @TargetApi merely silences lint;
      // this runtime guard is what keeps the call off older devices, which are treated as allowing
      // cleartext.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          // Asks the platform's network security policy whether plain HTTP is permitted to the
          // service host named here.
          return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted("mrgs.my.com");
      }

      return true;
    }

    void setMrgsInitWasCalled(){
        this.mrgsInitWasCalled = true;
    }

    void setMrgsInitialized(){
        this.mrgsInitialized = true;
    }

    void setSomeSdkWasNotInitialized(){
        this.allExternalSdkInitialized = false;
    }

    void setOnStartCalled(){
        this.onStartCalled = true;
    }

    void setOnStopCalled(){
        this.onStopCalled = true;
    }

    void setIdfaWasCallected(){
        this.idfaWasCallected = true;
    }

    void setNetworkRequestCompletedSuccessfully(){
        this.networkRequestCompletedSuccessfully = true;
    }

    void setNetworkRequestFailed(){
        this.networkRequestFailed = true;
    }

    void setAtLeastOneNetworkRequestCompleted(){
        this.atLeastOneNetworkRequestCompleted = true;
    }

    void setAppsFlyerEnabled(){
        this.appsFlyerEnabled = true;
    }

    void setMyTrackerEnabled(){
        this.myTrackerEnabled = true;
    }

    void setMyTrackerAppId(String id) {
        this.myTrackerAppId = id;
    }

    void setMyTrackerMetricsForwardingEnabled(){
        this.myTrackerMetricsForwardingEnabled = true;
    }

    void setUserAuthorizationSuccessfull(){
        this.userAuthorizationSuccessfull = true;
    }

    void setBankSendPaymentInfoCalled(){
        this.bankSendPaymentInfoCalled = true;
    }

    void setBankLoadProductsCalled(){
        this.bankLoadProductsCalled = true;
    }

    void setBankRestoreProductsCalled(){
        this.bankRestoreProductsCalled = true;
    }

    void setBankBuyProductCalled(){
        this.bankBuyProductCalled = true;
    }

    void setFirebaseNotificationsInitialized(){
        this.firebaseNotificationsInitialized = true;
    }

    void setFirebasePushTokenSent(){
        this.firebasePushTokenSent = true;
    }

    public void setLoadAdvertisingWasCalled(){
        this.loadAdvertisingWasCalled = true;
    }

    public void setLoadAdvertisingWasCalledWithLoadedAdvertising(){
        this.loadAdvertisingWasCalledWithLoadedAdvertising = true;
    }

    public void setShowAdvertisingWasCalled(){
        this.showAdvertisingWasCalled = true;
    }

    public void setGotInstallReferer() {
        this.gotInstallReferer = true;
    }

    public void setForwardedInstallRefererToMyTracker(){
        this.forwardedInstallRefererToMyTracker = true;
    }

    public void setMyTrackerRegistrationEventCalled(){
        this.myTrackerRegistrationEventCalled = true;
    }

    public void setMyTrackerLoginEventCalled(){
        this.myTrackerLoginEventCalled = true;
    }

    public void setForwardedInstallRefererToAppsFlyer(){
        this.forwardedInstallRefererToAppsFlyer = true;
    }

    private boolean isAllBankMethodsWereCalled(){
        // && binds tighter than ||. The result is therefore true if payment info was sent
        // manually, or if load, buy and restore were all called. For example, load, buy and
        // restore all true with no payment info gives true. Load and buy true with restore false
        // and no payment info gives false.
        return this.bankSendPaymentInfoCalled || this.bankLoadProductsCalled && this.bankBuyProductCalled && this.bankRestoreProductsCalled;
    }

    /**
     * Sections are appended in a fixed order: results, recommendations, then settings. The whole
     * report goes out in one MRGSLog.d call, so it stays together in the log.
     */
    void checkIntegration(){
        StringBuilder output = new StringBuilder();

        output.append("checkIntegration");
        output.append("\n---------------------------------------------------------------------------\n---------------------- [MRGS INTEGRATION CHECK] ---------------------------\n---------------------------------------------------------------------------\n");
        output.append("MRGS integration check results: \n");
        output.append(getIntegrationCheck());
        output.append("\n---------------------------------------------------------------------------\n");
        output.append("MRGS integration recomendations:\n");
        output.append(getRecomendations());
        output.append("---------------------------------------------------------------------------\n");
        output.append("MRGS settings: \n");
        output.append(getMRGSSettings());
        output.append("\n---------------------------------------------------------------------------\n------------------ [MRGS INTEGRATION CHECK FINISHED] ----------------------\n---------------------------------------------------------------------------\n");

        MRGSLog.d(output.toString());
    }

    /**
     * Reads the MRGSApplication and MRGSDevice singletons at report time, so the settings shown
     * are the current ones rather than those at startup.
     */
    private String getIntegrationCheck(){
        StringBuilder output = new StringBuilder();

        //FrameWork
        output.append("\nMRGSFrameworkVersion:\n\tMRGSVersion: " + MRGSVersion.FRAMEWORK_VERSION);
        output.append("\n\tMRGSBuild: " + MRGSVersion.FRAMEWORK_BUILD);

        //Settings
        output.append("\nBaseSettings:\n\tappID: " + MRGSApplication.instance().getAppId());
        // the secret itself is not written to the log
        output.append("\n\tappSecret: " + (MRGSStringUtils.isEmpty(MRGSApplication.instance().getAppSecret()) ? "" : "<hidden>"));
        output.append("\n\tisTestDevice: " + MRGSDevice.instance().getTestDevice());
        // The deviceID line is left out entirely when no advertising id is known.
        if (!MRGSStringUtils.isEmpty(MRGSDevice.instance().getAdvertisingId())) {
            output.append("\n\tdeviceID: " + MRGSDevice.instance().getAdvertisingId());
        }

        //Initialisation
        output.append("\nInitialisationProcess:\n\tallExternalSDKStarted: " + allExternalSdkInitialized);

        output.append("\n\tmrgsInitWasCalled: " + mrgsInitWasCalled);
        output.append("\n\tonStartCalled: " + onStartCalled);
        output.append("\n\tonStopCalled: " + onStopCalled);
        output.append("\n\tadvertising identifier collected: " + idfaWasCallected);
        output.append("\n\tinstall referer received: " + gotInstallReferer);
        output.append("\n\tinstall referer forwarded to MyTracker: " + forwardedInstallRefererToMyTracker);
        output.append("\n\tinstall referer forwarded to AppsFlyer: " + forwardedInstallRefererToAppsFlyer);
        output.append("\n\tmrgsInitialized: " + mrgsInitialized);
        output.append("\n\tnetworkRequestCompletedSuccessfully: " + networkRequestCompletedSuccessfully);
        output.append("\n\tatLeastOneNetworkRequestCompleted: " + atLeastOneNetworkRequestCompleted);

        //MyTracker
        output.append("\nMyTrackerSettings:\n\tMyTrackerEnabled: " + myTrackerEnabled);
        output.append("\n\tMyTrackerMetricsForwardingEnabled: " + myTrackerMetricsForwardingEnabled);
        output.append("\n\tMyTrackerRegistrationEventSent: " + myTrackerRegistrationEventCalled);
        output.append("\n\tMyTrackerLoginEventSent: " + myTrackerLoginEventCalled);

        //Bank
        output.append("\nBank:\n\tAllBankMethodsWasCalled: " + isAllBankMethodsWereCalled());
        // Reported as the negation of bankSendPaymentInfoCalled. Once the app reports purchases
        // itself, payments are shown as not handled through MRGS.
        output.append("\n\tPaymentsAreHeldByMRGS: " + !bankSendPaymentInfoCalled);

        //Users
        output.append("\nUsers:\n\tuserAuthorizationSuccessfull: " + userAuthorizationSuccessfull);

        //Ads
        output.append("\nAdvertising:\n\tloadAdvertisingWasCalled: " + loadAdvertisingWasCalled);
        output.append("\n\tloadAdvertisingWasCalledWithLoadedAdvertising: " + loadAdvertisingWasCalledWithLoadedAdvertising);
        output.append("\n\tshowAdvertisingWasCalled: " + showAdvertisingWasCalled);

        return output.toString();
    }

    /**
     * The first two checks return at once, because the later checks say nothing useful before
     * initialization. All other checks add independent lines, so several hints can appear
     * together.
     */
    private String getRecomendations(){
        StringBuilder output = new StringBuilder();

        if (!mrgsInitWasCalled){
            output.append("MRGS was not initialized at all. You should call method MRGService.service() to start MRGS.\n");
            return output.toString();
        }

        if (!mrgsInitialized){
            output.append("MRGS initialization was not finished. Please, look for some exceptions in log.\n");
            return output.toString();
        }

        // This hint does not depend on whether AppsFlyer or MyTracker is enabled.
        if(!gotInstallReferer) {
            output.append("Install referer was not received. Either application was installed without referer or MRGSBroadcastReceiver is not defined in AndroidManifest.xml.\n");
        }

        // The AppsFlyer forwarding hint is given only when AppsFlyer was reported as enabled. The
        // MyTracker hint below follows the same rule.
        if(appsFlyerEnabled && !forwardedInstallRefererToAppsFlyer) {
            output.append("Install referer was not forwarded to AppsFlyer. Either application was installed without referer or Application is no linked with AppsFlyer SDK.\n");
        }

        if(myTrackerEnabled && !forwardedInstallRefererToMyTracker) {
            output.append("Install referer was not forwarded to MyTracker. Either application was installed without referer or Application is no linked with MyTracker SDK.\n");
        }

        if (MRGSDevice.instance().getTestDevice()){
            output.append("Turn off testDevice setting in MRGService.xml or in mrgs initialization params.\n");
        }

        if (!allExternalSdkInitialized){
            output.append("Failed to start all external SDKs. Check linking of all external SDKs, which are enabled in MRGS settings.\n");
        }

        // Evaluates the platform policy afresh on each report.
        if (!isClearTextTrafficAllowed()) {
            output.append("Failed to connect to MRGS server. clearTextTraffic (plain http request) is not permitted. Please check MRGS Documentaion (or google it) on how to enable clearTextTraffic in application.\n");
        }

        // Tells "no request finished yet" apart from "requests finished but none succeeded". The
        // success hint is given only in the second case.
        if (!atLeastOneNetworkRequestCompleted){
            output.append("No network requests was completed to MRGS server, please, call this method later, to see, if networking is correct.\n");
        }
        else {
            if (!networkRequestCompletedSuccessfully){
                output.append("Network request failed . Please check initialization params: MRGS APP_ID and MRGS SIGNATURE\n");
            }
        }

        if (!userAuthorizationSuccessfull){
            output.append("User was not authorized! If your Application has User authentication, You MUST to authorize user by calling method authorizeUserWithId.\n");
        }

        // This block runs only when bankSendPaymentInfoCalled is false. Inside it the AddPurchase
        // hint is therefore always added, along with one hint for each billing call still missing.
        if (!isAllBankMethodsWereCalled()){
            if (!bankSendPaymentInfoCalled){
                output.append("If You are not using MRGS Billing API, please provide purchase info with method MRGSMetrics.AddPurchase.\n");
            }

            if (!bankLoadProductsCalled){
                output.append("If You are using MRGS Billing API, please call getProductsInfoWithTypes (or loadProductsInfo in Unity) method to load information about bank products.\n");
            }

            if (!bankBuyProductCalled){
                output.append("If You are using MRGS Billing API, please call buyItem (or addPayment in Unity) method to make a purchase.\n");
            }

            if (!bankRestoreProductsCalled){
                output.append("If You are using MRGS Billing API, please call restoreTransaction (or restorePurchase in Unity) method to restore uncompleted billing transactions on application start.\n");
            }
        }

        // The two advertising hints are mutually exclusive and each fires only when exactly one of
        // load and show was seen. Seeing neither or both adds nothing.
        if(!loadAdvertisingWasCalled && showAdvertisingWasCalled){
            output.append("Only show advertising method call was detected. You should call load advertising method before show advertising method.\n");
        }

        if(loadAdvertisingWasCalled && !showAdvertisingWasCalled){
            output.append("Only load advertising method call was detected. You should call show method to display mrgs advertising.\n");
        }

        // Because a disabled MyTracker adds text, the all-passed message below also requires
        // MyTracker to be enabled.
        if (!myTrackerEnabled) {
           output.append("MyTracker is disabled. MyTracker is required to be integrated. So, either you forgot to set it up, or you are integrating it separately from MRGS.\n");
        }

        // Empty output means no check above added a line. That can only happen after both
        // early-return checks have passed.
        if (output.length() == 0){
            output.append("All checks have passed correctly.\n");
        }

        return output.toString();
    }

    // from MRGS return internal settings of mrgservice
    private String getMRGSSettings() {
        StringBuilder output = new StringBuilder();

        // Relies on each settings object's toString for the dump, read from the MRGService
        // instance at report time.
        output.append("\t" + MRGService.instance().getSettings().getOptions().toString() + "\n");
        output.append("MRGS external SDK settings:\n");
        output.append("\t" + MRGService.instance().getSettings().getExtSdkOptions().toString() + "\n");

        return output.toString();
    }
}
