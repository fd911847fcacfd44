package com.elvalio.itelmobiledialer.service;

/**
 * Declines, cancels or hangs up the current call off the main thread.
 */
public class RejectCallThread extends Thread {
    private final DialerService service;

    public RejectCallThread(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.sipProvider != null) {
            service.sipProvider.callController.hangup();
        }
    }
}
