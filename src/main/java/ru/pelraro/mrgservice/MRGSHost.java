/*
 * Lets request code ask for its base addresses without knowing how they are built; MRGSHostImpl
 * supplies them.
 */
package ru.pelraro.mrgservice;

/**
 * The server addresses that requests are sent to.
 */
public interface MRGSHost {
    String getAPI();

    String getSSLAPI();

    String getConfig();
}
