package com.elvalio.itelmobiledialer.dialer;

/**
 * The out level seek bar of the call screen: its labels follow the level as the in bar's do.
 */
final class OutControlSeekListener extends InControlSeekListener {

	OutControlSeekListener(CallFrameGUIActivity activity) {
		super(activity);
	}
}
