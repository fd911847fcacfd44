package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Sets DialerService.statusCode from the connection (Wi-Fi or mobile data, and the network
 * operator): 100 Etisalat WiFi, 101 Etisalat Mobile Data, 104 DU Mobile Data, 107 DU Wifi, 0 any
 * other network. Then calls back on this task's own thread (the callback does network I/O, which
 * Android refuses on the main thread), once the service has finished onCreate.
 */
public class StartupTask implements Runnable {
    public interface Callback {
        void onComplete(int statusCode);
    }

    private final DialerService service;
    private final Callback callback;

    public StartupTask(DialerService service, Callback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void run() {
        int code = 0;
        try {
            NetworkInfo network = ((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            TelephonyManager telephony = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = telephony.getNetworkOperatorName() == null ? "" : telephony.getNetworkOperatorName().trim().toLowerCase();
            String mccMnc = telephony.getNetworkOperator() == null ? "" : telephony.getNetworkOperator();
            boolean etisalat = operator.contains("etisalat") || mccMnc.equals("42402");
            boolean du = operator.equals("du") || operator.startsWith("du ") || mccMnc.equals("42403");
            if (network != null && network.isConnected()) {
                boolean wifi = network.getType() == ConnectivityManager.TYPE_WIFI;
                boolean mobile = network.getType() == ConnectivityManager.TYPE_MOBILE;
                if (etisalat) {
                    code = wifi ? 100 : (mobile ? 101 : 0);
                } else if (du) {
                    code = wifi ? 107 : (mobile ? 104 : 0);
                }
            }
        } catch (Exception e) {
            Log.e("StartupTask", "Could not read the connection", e);
        }
        DialerService.statusCode = code;
        // DialerService.onCreate holds the service's lock until it has finished
        synchronized (service) {
        }
        callback.onComplete(code);
    }
}
