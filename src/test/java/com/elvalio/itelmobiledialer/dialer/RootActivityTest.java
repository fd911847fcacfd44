package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.hellopak_46013.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {

    /** Launched as from the launcher, the app shows its splash and starts its service. */
    @Test
    public void launchShowsSplashAndStartsService() {
        RootActivity.splashFlag = true;
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.findViewById(R.id.splash_bg_image_view));
        assertNull(activity.findViewById(R.id.registration_status));
        assertEquals(DialerService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals("", activity.getSharedPreferences("MobileDialer", 0).getString("op_code", null));
    }
}
