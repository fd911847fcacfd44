package com.elvalio.itelmobiledialer.topup;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Opens a mobile top-up session for the account at the operator's top-up server (host from the
 * switch address, port from the provisioning): an HTTP form POST to /topup, off the caller's thread.
 */
public class MobileTopUpClient {

    public static void start(final String user, final String pass, final String host, final int port) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("MobileTopUpClient", "top-up reply: " + request(user, pass, host, port));
            }
        }).start();
    }

    // The server's reply text, or null when it could not be reached or refused the request
    static String request(String user, String pass, String host, int port) {
        HttpURLConnection connection = null;
        try {
            String form = "user=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(pass, "UTF-8");
            connection = (HttpURLConnection) new URL("http", host, port, "/topup").openConnection();
            connection.setConnectTimeout(20 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("MobileTopUpClient", "top-up refused: HTTP " + connection.getResponseCode());
                return null;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder reply = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                reply.append(line);
            }
            in.close();
            return reply.toString();
        } catch (Exception e) {
            Log.e("MobileTopUpClient", "top-up failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
