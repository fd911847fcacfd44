package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Pauses the registration (unregistering), fetches the operator's provisioning again and
 * registers anew with it.
 */
public class StunRequestTask implements Runnable {
    private final DialerService service;

    public StunRequestTask(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        SIPProvider provider = service.sipProvider;
        if (provider == null) {
            return;
        }
        provider.stopRegistration();
        if (SIPProvider.registered) {
            provider.sendRegister(0);
        }
        provider.start();
    }
}
