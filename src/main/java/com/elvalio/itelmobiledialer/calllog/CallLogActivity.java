/*
 * Shows the call log from the local database in a list, with an empty view when there are no rows,
 * and binds each row's number, call type, and start time with duration. The cursor is fetched
 * again on every resume, which also clears the missed-call notification, and it is released on
 * destroy. Tapping a row reads its number and broadcasts it locally under startcall, on the intent
 * action the dialer service listens on.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CallNotifier;
import com.elvalio.mobiledialer.hellopak_46013.R;

import dialer.data.app.db.DatabaseHelper;

/**
 * The recents tab: the calls made, received and missed, newest first. Tapping one calls the
 * number again through the service.
 */
public class CallLogActivity extends BaseActivity {
    /**
     * Holds the current cursor; each changeCursor call, on resume and on destroy, closes the
     * cursor it replaces.
     */
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calllog);
        ListView list = findViewById(R.id.calllog_list);
        list.setEmptyView(findViewById(R.id.calllog_empty));
        adapter = new SimpleCursorAdapter(this, R.layout.calllog_item, null,
                new String[]{"number", "type", "start"},
                new int[]{R.id.calllog_number, R.id.calllog_type, R.id.calllog_start}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int column) {
                if (view.getId() == R.id.calllog_type) {
                    int type = cursor.getInt(column);
                    ((TextView) view).setText(type == 1 ? R.string.calllog_outgoing : type == 2 ? R.string.calllog_incoming : R.string.calllog_missed);
                    return true;
                }
                if (view.getId() == R.id.calllog_start) {
                    // The start view also shows the duration, which is stored in milliseconds:
                    // 125000 becomes 125 seconds and appears as 02:05 after the date and time.
                    long duration = cursor.getLong(cursor.getColumnIndex("duration")) / 1000;
                    ((TextView) view).setText(DateUtils.formatDateTime(CallLogActivity.this, cursor.getLong(column),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME) + "  " + DateUtils.formatElapsedTime(duration));
                    return true;
                }
                // Returning false leaves the number view to the adapter's default text binding.
                return false;
            }
        });
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem moves the adapter's cursor to the tapped row before the number is read
                // from it.
                Cursor cursor = (Cursor) adapter.getItem(position);
                Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                i.putExtra("startcall", cursor.getString(cursor.getColumnIndex("number")));
                LocalBroadcastManager.getInstance(CallLogActivity.this).sendBroadcast(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is read again each time the tab shows, and the missed calls are now seen.
        adapter.changeCursor(DatabaseHelper.getInstance(this).getCalls());
        CallNotifier.getInstance(this).cancelMissedCallNotification();
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
