/*
 * Drives the system AudioManager for call audio. Each start first switches the mode to
 * in-communication, then turns on the loudspeaker or Bluetooth SCO. Each stop turns that route off
 * but leaves the mode unchanged. Every method increments AudioRouteState.counter after making its
 * change.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.media.AudioManager;

import com.elvalio.itelmobiledialer.media.AudioRouteState;

/**
 * Routes the call's audio on the AudioManager: loudspeaker, or a Bluetooth headset over SCO. Each
 * change is counted in AudioRouteState.counter.
 */
public class AudioRouter {
    private final AudioManager audioManager;

    public AudioRouter(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void startSpeaker() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
        AudioRouteState.counter++;
    }

    public void stopSpeaker() {
        audioManager.setSpeakerphoneOn(false);
        AudioRouteState.counter++;
    }

    public void startBluetooth() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setBluetoothScoOn(true);
        // startBluetoothSco opens the SCO link asynchronously, so audio may reach the headset only
        // a moment after this returns.
        audioManager.startBluetoothSco();
        AudioRouteState.counter++;
    }

    public void stopBluetooth() {
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        AudioRouteState.counter++;
    }
}
