package com.elvalio.itelmobiledialer.service;

/**
 * The call the service is placing: the number, when it started (ms since the epoch) and how it
 * is dialled (3 = call-through over the phone network).
 */
public class CallSession {
    public String number;
    public long startTime;
    public int dialMode;
}
