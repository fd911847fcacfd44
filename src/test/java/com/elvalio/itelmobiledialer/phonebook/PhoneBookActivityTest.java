/*
 * Runs the phone book against a ContentProvider registered under the contacts authority, which
 * answers every query with the same six rows. The test follows one list through three paths.
 * Touches on the alphabet index beside it move the selection. A fling-then-idle scroll refreshes
 * the adapter. An item tap sends the contact's number out as a startcall local broadcast.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.hellopak_46013.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneBookActivityTest {

    /** The phone's contacts, as the contacts provider of the device answers. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The URI, projection, selection and sort are ignored; row i has _id i, the i-th name and
         * data1 "555000" followed by i, so Bob at row 2 has 5550002.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "data1"});
            String[] names = {"Alice", "Anna", "Bob", "Carol", "Zed", "911 Help"};
            for (int i = 0; i < names.length; i++) {
                c.addRow(new Object[]{i, names[i], "555000" + i});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Contacts listed; a touch on the index moves the list to the letter; fling then idle refreshes; a tap calls. */
    @Test
    public void contacts() {
        // Registered before the activity is built, so its first load reads these six rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        PhoneBookActivity activity = Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.phonebook_list);
        assertEquals(6, list.getAdapter().getCount());

        View index = activity.findViewById(R.id.lvIndex);
        // A y of 2.5/27 of the index height lies in the middle of the third of 27 equal bands; the
        // first name starting with C, Carol, is at list position 3.
        float letterC = index.getHeight() * 2.5f / 27;
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, letterC, 0));
        assertEquals(3, list.getSelectedItemPosition());
        // A move to the last pixel of the index selects position 5, the last row.
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, index.getHeight() - 1, 0));
        assertEquals(5, list.getSelectedItemPosition());

        // A one-element array lets the anonymous observer count while the variable stays
        // effectively final.
        int[] refreshes = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() { refreshes[0]++; }
        });
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // A fling followed by idle notifies the adapter exactly once.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(1, refreshes[0]);

        List<String> calls = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { calls.add(intent.getStringExtra("startcall")); }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        // Tapping position 2, Bob, sends 5550002 as the startcall extra; idling the looper lets
        // LocalBroadcastManager deliver it to the receiver above.
        shadowOf(list).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[5550002]", calls.toString());
    }
}
