/*
 * Robolectric checks where ImageLoader gets the splash, background and icon images: bundled
 * drawables when customization is off, and files named by op code from the local web server when
 * it is on. The test flips fields on the StunInfo object shared through SIPProvider, then opens
 * RootActivity and SplashScreen. It waits on the Glide Request kept in each view's tag and counts
 * the server's "WEB GET" log lines.
 */
package com.elvalio.itelmobiledialer.util;

import static com.elvalio.itelmobiledialer.TestServers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.Request;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SplashScreen;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.hellopak_46013.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    /**
     * The same StunInfo object is used across tests, so tearDown sets both fields back before
     * stopping the servers.
     */
    private final StunInfo stun = SIPProvider.getStunInfo();

    @Before
    public void setUp() throws Exception {
        start();
        // Op code 1234 supplies the "1234_" prefix of each requested file name.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "1234").commit();
    }

    @After
    public void tearDown() throws Exception {
        stun.enableCustomization = false;
        stun.imageDownloadURL = null;
        stop();
    }

    /** Splash, background and icon: the bundled drawables with customization off, the operator's files with it on. */
    @Test
    public void bundledAndOperatorImages() throws Exception {
        showScreens();
        // With customization off, all three images come from bundled resources, and no request
        // reaches the web server.
        assertEquals(0, count("WEB GET"));

        stun.enableCustomization = true;
        stun.imageDownloadURL = "http://127.0.0.1:18080/images/";
        showScreens();
        for (String file : new String[]{"1234_splash.png", "1234_background.png", "1234_icon.png"}) {
            // Each operator file is fetched exactly once.
            assertEquals(file, 1, count("WEB GET /images/" + file));
        }
    }

    /** A file the operator's server lacks: the placeholder stays and the failure is logged. */
    @Test
    public void failedLoadKeepsPlaceholder() throws Exception {
        stun.enableCustomization = true;
        // The "none/" folder does not hold the files, so the load fails.
        stun.imageDownloadURL = "http://127.0.0.1:18080/images/none/";
        ImageView background = Robolectric.buildActivity(SplashScreen.class).setup().get().findViewById(R.id.background_image_view);
        loaded(background, false);
        assertEquals(R.drawable.background, shadowOf(background.getDrawable()).getCreatedFromResId());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.tag.startsWith("GlideImageLoader") && l.msg.startsWith("Failed")));
    }

    private void showScreens() throws Exception {
        // The flag makes RootActivity show its splash image view, which is loaded next.
        RootActivity.splashFlag = true;
        Activity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        loaded(root.findViewById(R.id.splash_bg_image_view), true);
        loaded(Robolectric.buildActivity(SplashScreen.class).setup().get().findViewById(R.id.background_image_view), true);
        // The default icon must have come through Glide as a bitmap drawable.
        assertTrue(ImageLoader.getInstance(root).getDefaultIcon() instanceof GlideBitmapDrawable);
        ImageLoader.getInstance(root).setIcon(null);
    }

    /** Waits for Glide's request on the view to finish; true when the image was set. */
    private static void loaded(ImageView view, boolean expected) throws Exception {
        // Glide keeps a view's Request in the view's tag, and this cast relies on that.
        Request request = (Request) view.getTag();
        // Up to 200 rounds of 50 ms (about 10 seconds) pass until the request completes or fails.
        for (int i = 0; i < 200 && !request.isComplete() && !request.isFailed(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // isComplete is true only for a successful load, so a failed request gives false here.
        assertEquals(expected, request.isComplete());
    }
}
