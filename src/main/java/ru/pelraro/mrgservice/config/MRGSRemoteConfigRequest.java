/*
 * Performs one GET for an app's config and returns the response body. Any non-200 status, or
 * anything thrown, gives an empty string instead, so callers never get null.
 */
package ru.pelraro.mrgservice.config;

import java.net.HttpURLConnection;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGService;

class MRGSRemoteConfigRequest {
    String requestConfig(String appId) {
        // The URL is the host's config base with the app id and a trailing slash appended; for
        // appId "42" it ends in "42/".
        MRGSRestClient client = new MRGSRestClient(MRGService.getMRGSHost().getConfig() + appId + "/");
        // Both timeouts are 5000 ms, which bounds how long the calling thread can block here.
        client.setConnectionTimeout(5000);
        client.setSocketTimeout(5000);

        try {
            client.Execute(MRGSRestClient.RequestMethod.GET);
            if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String data = client.getResponse();
                MRGSLog.vp("MRGSRemoteConfigRequest got config: " + data);
                return data;
            } else {
                return "";
            }
        } catch (Throwable ex) {
            MRGSLog.error("MRGSRemoteConfigRequest error getting remote config", ex);
        }

        return "";
    }
}
