/*
 * Shows the phone's contact numbers in a list sorted by display name with the provider's localized
 * collation, and turns a tap into a call request. Each phone-number entry is one row, so a contact
 * with two numbers appears twice. onCreate queries the contacts provider once and hands that
 * cursor to a CursorAdapter that binds the name and number columns. It also builds the letter
 * index from the same cursor, so index positions match list rows. A tap only broadcasts the row's
 * number locally as the startcall extra; the activity does not dial itself.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.AdapterRefreshScrollListener;
import com.elvalio.itelmobiledialer.util.ContactIndexFragment;
import com.elvalio.mobiledialer.hellopak_46013.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The contacts tab: the phone's contacts with numbers, sorted by name, with the A-Z index beside
 * them; tapping a contact calls it.
 */
public class PhoneBookActivity extends FragmentActivity {
    private ListView listView;
    private ContactAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phonebook);
        listView = (ListView) findViewById(R.id.phonebook_list);

        Cursor cursor = null;
        try {
            // The projection order fixes the column indexes used below: 0 is the _id that
            // CursorAdapter requires, 1 is the display name and 2 is the number.
            cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        } catch (SecurityException e) {
            // READ_CONTACTS not granted: the list stays empty
            Log.e("PhoneBookActivity", "contacts not readable: " + e);
        }
        // A null cursor gives an adapter with no rows, and indexOf returns an empty map for it.
        adapter = new ContactAdapter(this, cursor);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AdapterRefreshScrollListener(adapter));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the adapter's cursor moved to this position, so column 2 is the
                // tapped row's number.
                Cursor c = (Cursor) adapter.getItem(position);
                Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                intent.putExtra("startcall", c.getString(2));
                LocalBroadcastManager.getInstance(PhoneBookActivity.this).sendBroadcast(intent);
            }
        });

        ContactIndexFragment indexFragment = new ContactIndexFragment();
        // commitNow runs the transaction at once, so the fragment is attached before setList is
        // called on it.
        getSupportFragmentManager().beginTransaction().add(R.id.phonebook_index, indexFragment).commitNow();
        indexFragment.setList(listView, indexOf(cursor));
    }

    /**
     * The first row of each initial letter A-Z; names starting otherwise go under '#'.
     */
    static Map<String, Integer> indexOf(Cursor cursor) {
        Map<String, Integer> indexMap = new HashMap<>();
        if (cursor == null) {
            return indexMap;
        }
        // Walks the rows by position until moveToPosition fails past the last one. Because the
        // rows are sorted by name, the first row met for a letter is where that letter's section
        // starts. For example, rows Adam, alice, Bob give A→0 and B→2: alice is uppercased to A,
        // and A is already present.
        for (int i = 0; cursor.moveToPosition(i); i++) {
            String name = cursor.getString(1);
            char first = name == null || name.length() == 0 ? '#' : Character.toUpperCase(name.charAt(0));
            // Any character outside A-Z, including digits and accented capitals, goes under '#'.
            // The '#' entry points at the first such row wherever it sorts.
            String letter = first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
            if (!indexMap.containsKey(letter)) {
                indexMap.put(letter, i);
            }
        }
        return indexMap;
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the cursor from onCreate, releasing its query.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * Flag 0 registers no content observer, so the list shows the contacts as they were when the
     * screen opened. Rows are inflated from phonebook_row, and each bind or recycle writes the
     * cursor's columns 1 and 2 into them.
     */
    private static class ContactAdapter extends CursorAdapter {
        ContactAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.phonebook_row, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.phonebook_name)).setText(cursor.getString(1));
            ((TextView) view.findViewById(R.id.phonebook_number)).setText(cursor.getString(2));
        }
    }
}
