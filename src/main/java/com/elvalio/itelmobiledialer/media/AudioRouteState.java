package com.elvalio.itelmobiledialer.media;

/**
 * The count of audio route changes (speaker, Bluetooth) in the current call; the call screen sets
 * it to 0 when it opens.
 */
public class AudioRouteState {
    public static volatile int counter;
}
