package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.mobiledialer.hellopak_46013.R;

/**
 * Starts DialerService when the phone has started, if the user chose "start when the phone
 * starts" in settings (the preference autostart).
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getInt("autostart", R.id.auto_start_no) == R.id.auto_start_yes) {
            context.startService(new Intent(context, DialerService.class));
        }
    }
}
