package com.elvalio.itelmobiledialer.service;

/**
 * Answers the ringing incoming call off the main thread.
 */
public class AcceptCallThread extends Thread {
    private final DialerService service;

    public AcceptCallThread(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.sipProvider != null) {
            service.sipProvider.callController.accept();
        }
    }
}
