/*
 * Checks how RootActivity's TabHost maps its five tabs to screens, and how intent extras and
 * SettingsActivity's back press move between those tabs.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /** Five tabs with the dialpad shown; "hi" opens settings, "missed" recents; settings closes to the dialpad. */
    @Test
    public void tabs() {
        // The flag is static and keeps its value across tests, so it is set before RootActivity is
        // built.
        RootActivity.splashFlag = false;
        ActivityController<RootActivity> controller = Robolectric.buildActivity(RootActivity.class).setup();
        RootActivity root = controller.get();
        TabHost tabs = (TabHost) root.findViewById(android.R.id.tabhost);
        // Expected content class for each tab index, relative to the com.elvalio.itelmobiledialer
        // package; index 2, the dialer GUI, is the tab shown first.
        String[] screens = {"calllog.CallLogActivity", "phonebook.PhoneBookActivity", "dialer.ITelMobileDialerGUI",
                "dialer.SettingsActivity", "dialer.MorePageActivity"};
        assertEquals(2, tabs.getCurrentTab());
        for (int i = 0; i < 5; i++) {
            tabs.setCurrentTab(i);
            assertEquals("com.elvalio.itelmobiledialer." + screens[i],
                    shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
        }

        // newIntent hands the extra to the running activity: "hi" selects index 3, settings, and
        // "missed" below selects index 0, the call log.
        controller.newIntent(new Intent().putExtra("hi", ""));
        assertEquals(3, tabs.getCurrentTab());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class);
        // With RootActivity as its parent, the settings screen's back press reaches the root,
        // which switches back to tab 2.
        shadowOf(settings.get()).setParent(root);
        settings.setup().get().onBackPressed();
        assertEquals(2, tabs.getCurrentTab());

        controller.newIntent(new Intent().putExtra("missed", ""));
        assertEquals(0, tabs.getCurrentTab());
    }
}
