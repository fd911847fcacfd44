/*
 * Checks that the password change screen only saves a new password when the current one matches
 * what is stored in the "MobileDialer" preferences, and only after a confirmation. A wrong current
 * password is refused first. The same activity and fields are then reused for a correct attempt.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.elvalio.mobiledialer.hellopak_46013.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsChangeActivityTest {

    @Test
    public void newPasswordNeedsTheCurrentOneAndYes() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0);
        // Written with commit() before the activity is built, so its setup already finds alice's
        // stored password "alicepw".
        prefs.edit().putString("username", "alice").putString("password", "alicepw").commit();
        SettingsChangeActivity activity = Robolectric.buildActivity(SettingsChangeActivity.class).setup().get();
        EditText current = activity.findViewById(R.id.cur_pass);

        current.setText("wrong");
        ((EditText) activity.findViewById(R.id.new_pass)).setText("newpw");
        ((EditText) activity.findViewById(R.id.retype_pass)).setText("newpw");
        activity.findViewById(R.id.save_button).performClick();
        // A wrong current password shows the mismatch toast, empties the current-password field
        // and leaves the stored password unchanged.
        assertEquals(activity.getString(R.string.current_password_does_not_match), ShadowToast.getTextOfLatestToast());
        assertEquals("", current.getText().toString());
        assertEquals("alicepw", prefs.getString("password", null));

        current.setText("alicepw");
        ((EditText) activity.findViewById(R.id.new_pass)).setText("newpw");
        ((EditText) activity.findViewById(R.id.retype_pass)).setText("newpw");
        activity.findViewById(R.id.save_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The matching password only opens a confirmation dialog; until its positive button is
        // pressed the stored value is still the old one.
        assertEquals("alicepw", prefs.getString("password", null));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper, so the save and the finish have both
        // happened before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("newpw", prefs.getString("password", null));
        assertTrue(activity.isFinishing());
    }
}
