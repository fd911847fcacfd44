/*
 * Runs the whole app against OperatorServers on ports 18080 and 15060 in a single Robolectric
 * test, walking from the splash through the operator-code dialog, Settings and registration to the
 * dialpad tab. At each stage, show prints the visible texts and tries to save a PNG. Between
 * stages, waitFor advances the app by idling the main looper until a condition holds. The order
 * matters: the service binder must be registered before RootActivity is set up. RootActivity is
 * paused while SettingsActivity runs and resumed only after registration. The servers are stopped
 * in the finally block even when a step throws.
 */
package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.hellopak_46013.R;
import com.elvalio.stubs.OperatorServers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (not a test): starts the operator's stand-in servers of stubs/, then plays the
 * user under Robolectric, the app's host here: opens the app (splash), gives the operator code, types the
 * account into Settings, and prints each screen's texts; screenshots go to target/start/ where the machine's
 * graphics allow. -Dstart.opcode, -Dstart.user, -Dstart.password choose what the user types.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The servers start before any Android object exists, so the app's first requests find
        // them listening.
        OperatorServers servers = OperatorServers.start(18080, 15060);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // the host starts the service that the launcher activity starts and binds
            ServiceController<DialerService> service = Robolectric.buildService(DialerService.class);
            // The binder is taken from the service before it is created and is mapped to
            // DialerService's component. When RootActivity later binds to that component, it
            // receives this same service's binder.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DialerService.class), service.get().onBind(new Intent()));
            ActivityController<RootActivity> rootController = Robolectric.buildActivity(RootActivity.class).setup();
            RootActivity root = rootController.get();
            // Robolectric only records startService, so onCreate and onStartCommand (flags 0,
            // start id 1) are run here by hand, after the activity has bound.
            service.create().startCommand(0, 1);
            show("splash", root, null);

            // The operator-code dialog is the latest showing dialog. The code defaults to 1234
            // unless -Dstart.opcode is given.
            Dialog dialog = waitForDialog();
            ((EditText) dialog.findViewById(R.id.opcode)).setText(System.getProperty("start.opcode", "1234"));
            show("operator code", root, dialog);
            ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();

            // The tab layout counts as shown once registration_status exists. A timeout does not
            // fail the run, so the next screenshot is taken either way.
            waitFor(() -> root.findViewById(R.id.registration_status) != null, 20000);
            show("tabs", root, null);

            // The queue of started activities is drained until a SettingsActivity intent appears.
            // Other intents are discarded. If none is found, the intent is null and the settings
            // step is skipped.
            Intent settingsIntent = shadowOf(root).getNextStartedActivity();
            while (settingsIntent != null && !SettingsActivity.class.getName().equals(settingsIntent.getComponent().getClassName())) {
                settingsIntent = shadowOf(root).getNextStartedActivity();
            }
            if (settingsIntent != null) {
                // The root is paused as it would be behind Settings. It is resumed only after
                // registration succeeds or 20 s pass.
                rootController.pause();
                SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
                ((EditText) settings.findViewById(R.id.username)).setText(System.getProperty("start.user", "alice"));
                ((EditText) settings.findViewById(R.id.password)).setText(System.getProperty("start.password", "alicepw"));
                show("settings", settings, null);
                // onOk is called directly with no view. The result then goes back to the root
                // under the same intent, as if Settings had been started for a result.
                settings.onOk(null);
                shadowOf(root).receiveResult(settingsIntent, Activity.RESULT_OK, null);
            }
            // SIPProvider.registered is a static flag polled from the test thread while the looper
            // is idled.
            waitFor(() -> SIPProvider.registered, 20000);
            rootController.resume();
            show("registered=" + SIPProvider.registered, root, null);
            // Robolectric's TabHost does not start the tabs' activities: the host starts the dialpad tab here
            ActivityController<ITelMobileDialerGUI> tab = Robolectric.buildActivity(ITelMobileDialerGUI.class);
            // The parent is set before setup, so the tab activity sees the root as its parent
            // during onCreate, as it would inside the TabHost.
            shadowOf(tab.get()).setParent(root);
            ITelMobileDialerGUI dialpad = tab.setup().get();
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("GET_REGISTRATION_STATUS", ""));
            // The condition is never true, so this only idles the looper for about one second and
            // lets anything the broadcast triggered run before the screenshot.
            waitFor(() -> false, 1000);
            show("dialpad tab", dialpad, null);
        } finally {
            servers.stop();
        }
    }

    /**
     * If no dialog shows within 20 s, this returns whatever latest dialog exists, possibly null.
     */
    private static Dialog waitForDialog() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Polls every 100 ms until the condition holds or the time runs out, and never fails on
     * timeout. The last idle runs tasks posted during the final sleep.
     */
    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first idle applies pending updates before reading views. The dialog's decor view is used
     * when a dialog is given, otherwise the activity's. The output looks like "== tabs
     * (RootActivity) ==" followed by one indented text per line.
     */
    private static void show(String name, Activity activity, Dialog dialog) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ") ==" + texts);
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Runs of non-word characters become one underscore, so "registered=true" is saved as
            // registered_true.png.
            File out = new File("target/start/" + name.replaceAll("\\W+", "_") + ".png");
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("screenshot: " + out.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("no screenshot on this machine: " + e);
        }
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE is skipped together with all its
     * children. Every TextView with non-empty text is appended, including buttons and edit fields.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
