/*
 * Failure callback for the task that starts the SMS receiver; it logs the failure at info level
 * and holds the signup activity it was given.
 */
package com.elvalio.itelmobiledialer.signup;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

class SmsReceiverFailureListener implements OnFailureListener {
    final SignupActivity activity;

    SmsReceiverFailureListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception ex) {
        Log.i("Signup", "SMS Receiver starting failed");
    }
}
