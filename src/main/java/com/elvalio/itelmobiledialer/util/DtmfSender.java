package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

/**
 * Plays the local key tone of a pressed keypad key: keys 0 to 9 are the digits, 10 is '*' and
 * 11 is '#'. Other keys play nothing. The tone to the far end goes through the call's DTMF.
 */
public class DtmfSender {
	private ToneGenerator toneGenerator;

	static int toneFor(int key) {
		if (key >= 0 && key <= 9) {
			return ToneGenerator.TONE_DTMF_0 + key;
		} else if (key == 10) {
			return ToneGenerator.TONE_DTMF_S;
		} else if (key == 11) {
			return ToneGenerator.TONE_DTMF_P;
		}
		return -1;
	}

	public void playTone(int key) {
		int tone = toneFor(key);
		if (tone < 0) {
			return;
		}
		try {
			if (toneGenerator == null) {
				toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
			}
			toneGenerator.startTone(tone, 150);
		} catch (RuntimeException e) {
			// the device may refuse a tone generator; the key still works without its tone
			Log.e("DtmfSender", "tone not played: " + e);
		}
	}
}
