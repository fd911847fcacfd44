/*
 * Drives CallFrameGUIActivity with packet sequence numbers fed into CallQualityMonitor and
 * duration broadcasts, then reads which quality string the link_quality label shows. window resets
 * the monitor, simulates one gap of a chosen size, sends ticks, and maps the label back to a
 * string id. The four windows run in order on one screen, and a shared tick counter keeps every
 * broadcast duration new.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.elvalio.itelmobiledialer.media.CallQualityMonitor;
import com.elvalio.mobiledialer.hellopak_46013.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The call screen judges the link from CallQualityMonitor's counts every fifth new duration. */
@RunWith(RobolectricTestRunner.class)
public class CallQualityBandsTest {
    private CallFrameGUIActivity call;
    /**
     * This counter is never reset, so durations run from 00:01 to 00:21 across the four windows
     * and no tick repeats an earlier one.
     */
    private int second;

    @Test
    public void missingPacketsPerWindowPickTheBand() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallFrameGUIActivity.class)
                .putExtra("from_dialer", "outgoing").putExtra("number", "4420123");
        ActivityController<CallFrameGUIActivity> screen = Robolectric.buildActivity(CallFrameGUIActivity.class, intent).setup();
        call = screen.get();
        // The first window sends no packets and six ticks. The next three windows send five ticks
        // each.
        assertEquals(R.string.quality_network_error, window(6, -1));
        assertEquals(R.string.quality_good, window(5, 104));
        // 104 missing packets is still judged good and 105 medium, so the boundary lies between
        // them. 205 is judged poor.
        assertEquals(R.string.quality_medium, window(5, 105));
        assertEquals(R.string.quality_poor, window(5, 205));
        screen.destroy();
    }

    /** Packets with the given number missing between two received ones (-1: none received), then ticks. */
    private int window(int ticks, int missing) {
        // The reset keeps the previous window's packets from counting toward this one.
        CallQualityMonitor.reset();
        if (missing >= 0) {
            // With missing 104, the first packet is 65432. From 65432 to 1 across the wrap, the
            // numbers 65433 to 65535 and 0 are absent, which makes 104.
            CallQualityMonitor.onPacketReceived(65536 - missing);
            CallQualityMonitor.onPacketReceived(1); // across the sequence wrap
            CallQualityMonitor.onPacketReceived(1); // a duplicate is no loss
        }
        for (int i = 0; i < ticks; i++) {
            Intent tick = new Intent("com.elvalio.dialer.broadcastfromdialer").putExtra("display_duration", String.format("00:%02d", ++second));
            LocalBroadcastManager.getInstance(call).sendBroadcast(tick);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String label = ((TextView) call.findViewById(R.id.link_quality)).getText().toString();
        for (int id : new int[] {R.string.quality_network_error, R.string.quality_good, R.string.quality_medium, R.string.quality_poor}) {
            if (call.getString(id).equals(label)) {
                return id;
            }
        }
        // A label matching no quality string yields 0, which fails the assertEquals and shows the
        // mismatch.
        return 0;
    }
}
