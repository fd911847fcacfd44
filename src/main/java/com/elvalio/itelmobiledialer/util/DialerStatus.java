package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Whether the dialer can serve requests such as the SMS signup: the SIP provider has started
 * with the operator's provisioning.
 */
public class DialerStatus {

	public static boolean isReady() {
		return SIPProvider.providerStarted;
	}
}
