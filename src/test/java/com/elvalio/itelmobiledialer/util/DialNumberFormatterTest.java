/*
 * Robolectric checks that DialNumberFormatter.format joins the stored access number, the PIN when
 * asked for and the cleaned dialed number with commas (pauses). Parts that are empty are left out.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialNumberFormatterTest {
    @Test
    public void partsArePausedApartAndEmptyOnesLeftOut() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0);
        prefs.edit().putString("access", "97140000000").putString("PIN", "1111").putString("pass", "").commit();
        // With true, the access number, PIN 1111 and the number are joined, while the spaces,
        // brackets and "#" are removed; the empty pass adds no part.
        assertEquals("97140000000,1111,0044201234", DialNumberFormatter.format("0044 (20) 1234#", prefs, true));
        // With false, the PIN is left out even though it is stored.
        assertEquals("97140000000,0044201234", DialNumberFormatter.format("0044201234", prefs, false));
        // no access number stored and none provisioned: the number alone
        prefs.edit().putString("access", "").commit();
        assertEquals("0044201234", DialNumberFormatter.format("0044201234", prefs, false));
    }
}
