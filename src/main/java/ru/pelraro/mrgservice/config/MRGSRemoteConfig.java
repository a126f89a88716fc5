/*
 * Fetches a remote setting that decides whether SSL is used, and keeps the outcome in a singleton
 * created on first use. Until getConfig has run, isReady and useSSL both return false. getConfig
 * asks MRGSRemoteConfigRequest for the raw text only when the device reports reachability. It sets
 * useSSL when that text names the https scheme.
 */
package ru.pelraro.mrgservice.config;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MRGSRemoteConfig {

    private static MRGSRemoteConfig self;
    private boolean ready;
    private boolean useSSL;

    public static MRGSRemoteConfig getInstance() {
        if (self == null) {
            synchronized (MRGSRemoteConfig.class) {
                if (self == null) {
                    self = new MRGSRemoteConfig();
                }
            }
        }
        return self;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean useSSL() {
        return this.useSSL;
    }

    public void getConfig(String appId) {
        if (MRGSDevice.instance().getReachability() > 0) {
            MRGSRemoteConfigRequest request = new MRGSRemoteConfigRequest();
            // Waits for the result on the calling thread; the request never returns null, so a
            // failed fetch arrives here as an empty string.
            String config = request.requestConfig(appId);
            MRGSLog.vp("MRGSRemoteConfig from server: " + config);

            if (MRGSStringUtils.isEmpty(config)) {
                MRGSLog.vp("MRGSRemoteConfig got empty remote config");
                useSSL = false;
            } else {
                String trimedConfig = config.trim();
                // Whitespace and case are ignored, so " HTTPS\n" gives true, while "http" or any
                // other text gives false.
                useSSL = trimedConfig.equalsIgnoreCase(SSL_SCHEME);
            }
            // Set even after an empty response, so ready means a request was made, not that SSL is
            // on.
            ready = true;
        } else {
            // No request is made, and useSSL keeps whatever value it held before.
            ready = false;
        }
    }
    private final static String SSL_SCHEME = "https";
}
