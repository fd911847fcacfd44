package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.protocol.domain.NetworkLogUploader;

/**
 * Shares the network log with the operator once per run of the app.
 */
public class NetworkLogSharingManager {
    private static boolean shared = false;

    /**
     * True when the log has been shared, now or earlier in this run; false when the intake did not
     * take it.
     */
    public static synchronized boolean shareLog() {
        if (!shared) {
            shared = NetworkLogUploader.post("share");
        }
        return shared;
    }
}
