/*
 * Posts a short form report to the URL in the network_log_url string resource and tells whether
 * the server answered 200. The report holds the mode, DialerService.statusCode, the app version
 * and SIPProvider's version. run() posts with mode upload, so it can go on a worker thread. post
 * can also be called directly with another mode, and it blocks until a response, an error or a
 * timeout.
 */
package com.elvalio.itelmobiledialer.protocol.domain;

import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Strings;
import com.elvalio.mobiledialer.hellopak_46013.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the network log (the network status code found at start-up and the versions) to the
 * operator's network-log intake, whose URL is the setting network_log_url.
 */
public class NetworkLogUploader implements Runnable {

    @Override
    public void run() {
        post("upload");
    }

    /**
     * True when the intake took the log (HTTP 200).
     */
    public static boolean post(String mode) {
        HttpURLConnection connection = null;
        try {
            // mode and status_code are appended without URL-encoding, so mode must already be
            // form-safe. String.valueOf turns a null versionName into the text "null" rather than
            // throwing.
            String form = "mode=" + mode
                    + "&status_code=" + DialerService.statusCode
                    + "&app_version=" + URLEncoder.encode(String.valueOf(DialerService.versionName), "UTF-8")
                    + "&stun_version=" + URLEncoder.encode(SIPProvider.getVersion(), "UTF-8");
            connection = (HttpURLConnection) new URL(Strings.getString(R.string.network_log_url)).openConnection();
            // The connect timeout is 20 s and each read is limited to 30 s, so a dead network ends
            // in an exception and false instead of blocking the caller indefinitely.
            connection.setConnectTimeout(20 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            // getResponseCode waits for the server's status line. Any status other than 200, such
            // as 201 or 500, returns false.
            int status = connection.getResponseCode();
            Log.i("NetworkLogUploader", "network log " + mode + ": HTTP " + status);
            return status == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Log.e("NetworkLogUploader", "network log " + mode + " failed: " + e);
            return false;
        } finally {
            // Runs after success and failure alike; connection stays null only if the URL could
            // not be opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
