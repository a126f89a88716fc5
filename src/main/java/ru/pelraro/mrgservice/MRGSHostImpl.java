/*
 * Builds each address from the mrgs.host property, read at every call, so a change to the property
 * applies to the next request. Only getSSLAPI follows the useSSL switch; getAPI and getConfig are
 * always http.
 */
package ru.pelraro.mrgservice;

/**
 * Addresses on the SDK's server. The host, with its port if any, comes from the system property
 * mrgs.host when it is set, so that runs and tests point at a server on this machine.
 */
class MRGSHostImpl implements MRGSHost {

    static final String HOST_PROPERTY = "mrgs.host";
    private static final String DEFAULT_HOST = "mrgs.my.com";

    /**
     * volatile so that a switch made on one thread is seen by requests built on another.
     */
    private volatile boolean _useSSL = true;

    void setUseSSL(boolean value) {
        _useSSL = value;
    }

    private String host() {
        return System.getProperty(HOST_PROPERTY, DEFAULT_HOST);
    }

    @Override
    public String getAPI() {
        return "http://" + host() + "/api/";
    }

    /**
     * https while SSL is on, the default; the plain address after useSSL(false).
     */
    @Override
    public String getSSLAPI() {
        return (_useSSL ? "https://" : "http://") + host() + "/api/";
    }

    @Override
    public String getConfig() {
        return "http://" + host() + "/config/";
    }
}
