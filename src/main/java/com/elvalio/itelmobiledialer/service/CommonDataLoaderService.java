/*
 * Fills PhotoPathCache.photoPaths from the contacts provider on a background thread, then stops
 * the service. Each phone row with a photo adds two keys for the same photo URI: the number as
 * stored, and the number with every non-digit removed. A later row with the same key replaces the
 * earlier one. START_NOT_STICKY means the system does not restart the service to redo the load if
 * the process is killed.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;

import app.contacts.photo.cache.PhotoPathCache;

/**
 * Started with the app: loads the photo paths of the phone's contacts into PhotoPathCache (by
 * number as stored and as digits only) off the main thread, then stops.
 */
public class CommonDataLoaderService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadPhotoPaths();
                // stopSelf(startId) stops the service only when no later start has arrived, so an
                // overlapping second start keeps it alive for its own load.
                stopSelf(startId);
            }
        }).start();
        return Service.START_NOT_STICKY;
    }

    void loadPhotoPaths() {
        Cursor cursor = null;
        try {
            // The provider already drops rows without a photo URI; the null checks below still
            // guard each column.
            cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_URI},
                    ContactsContract.CommonDataKinds.Phone.PHOTO_URI + " IS NOT NULL", null, null);
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(0);
                String photo = cursor.getString(1);
                if (number != null && photo != null) {
                    PhotoPathCache.photoPaths.put(number, photo);
                    // For example, "+1 (555) 010-2000" is also stored under "15550102000".
                    PhotoPathCache.photoPaths.put(number.replaceAll("\\D", ""), photo);
                }
            }
        } catch (Exception e) {
            Log.e("CommonDataLoaderService", "loading contact photos failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
