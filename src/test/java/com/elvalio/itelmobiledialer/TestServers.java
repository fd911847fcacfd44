package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.stubs.OperatorServers;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Test helper: the operator's stand-ins on the default ports, the app's service, and waiting for replies. */
public final class TestServers {
    public static OperatorServers servers;
    private static final List<ServiceController<DialerService>> services = new ArrayList<>();

    /** Starts the stand-ins (waiting while another run holds the ports) and clears the app's statics. */
    public static OperatorServers start() throws Exception {
        // LocalBroadcastManager is a process-wide singleton: drop earlier tests' screens and services
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        SIPProvider.registered = false;
        SIPProvider.providerStarted = false;
        SIPProvider.balance = "";
        RootActivity.splashFlag = true;
        for (long end = System.currentTimeMillis() + 180000; ; Thread.sleep(500)) {
            try {
                return servers = OperatorServers.start(18080, 15060);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    public static void stop() throws Exception {
        settle();
        for (ServiceController<DialerService> c : services) {
            try {
                c.destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        services.clear();
        for (long end = System.currentTimeMillis() + 2000; SIPProvider.registered && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        servers.stop();
    }

    /** The service (not yet created) with these "MobileDialer" prefs (key, value, ...), bindable by screens. */
    public static ServiceController<DialerService> service(String... prefs) {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < prefs.length; i += 2) {
            editor.putString(prefs[i], prefs[i + 1]);
        }
        editor.commit();
        ServiceController<DialerService> c = Robolectric.buildService(DialerService.class);
        services.add(c);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DialerService.class), c.get().onBind(new Intent()));
        return c;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0);
    }

    /** Idles the main looper until the condition holds (15 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Idles for half a second, so that the service's start-up requests are all answered. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Sends a local broadcast to the service (action dialerguiintent unless given) and idles. */
    public static void send(String action, String key, String value) {
        Context app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action == null ? "com.elvalio.itelmobiledialer.dialerguiintent" : action).putExtra(key, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The local broadcasts of this action from now on. */
    public static List<Intent> record(String action) {
        List<Intent> intents = Collections.synchronizedList(new ArrayList<>());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }

    /** Switch log lines starting with this text. */
    public static int count(String prefix) {
        synchronized (servers.sw.logLines) {
            return (int) servers.sw.logLines.stream().filter(l -> l.startsWith(prefix)).count();
        }
    }

    /** Waits for the next started activity of this class. */
    public static Intent started(Class<?> activity) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(app).getNextStartedActivity()) {
                if (i.getComponent() != null && activity.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
