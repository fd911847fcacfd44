/*
 * Success callback for the task that starts the SMS receiver; it logs the start at info level and
 * holds the signup activity it was given.
 */
package com.elvalio.itelmobiledialer.signup;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;

class SmsReceiverStartListener implements OnSuccessListener<Void> {
    final SignupActivity activity;

    SmsReceiverStartListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Void v) {
        Log.i("Signup", "SMS Receiver started sucessfully");
    }
}
