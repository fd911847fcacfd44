package com.elvalio.itelmobiledialer.util;

/**
 * The state of the SIP call held in SIPProvider.callState.
 */
public enum CallState {
    INITIATING,
    READY,
    CALLING,
    RINGING,
    PROGRESSING,
    INCOMING,
    _200_OK;
}
