package com.elvalio.itelmobiledialer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Binds a screen to the running DialerService in the same process. getService() is null until
 * the binding is made and after unbind().
 */
public class DialerServiceClient {
    private final Context context;
    private DialerService service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // a binder from another process (or none) is not the local service
            service = binder instanceof DialerService.LocalBinder ? ((DialerService.LocalBinder) binder).getService() : null;
            Log.d("DialerServiceClient", "connected to DialerService");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public DialerServiceClient(Context context) {
        this.context = context;
    }

    public void bind() {
        if (!bound) {
            bound = context.bindService(new Intent(context, DialerService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Safe to call more than once, and without a binding.
     */
    public void unbind() {
        if (bound) {
            bound = false;
            context.unbindService(connection);
        }
        service = null;
    }

    public DialerService getService() {
        return service;
    }
}
