package com.elvalio.itelmobiledialer.media;

/**
 * The count of RTP packets sent in the current call; the call screen sets it to 0 when it opens.
 */
public class MediaDataSender {
    public static volatile int counter;
}
