package com.elvalio.itelmobiledialer.util;

import android.view.MotionEvent;
import android.view.View;

import java.util.TreeMap;

/**
 * Moves the contacts list to the first row of the index letter under the finger. The touch is
 * scaled from the index view's height to the bands that ContactIndexFragment built.
 */
public class IndexTouchListener implements View.OnTouchListener {
	private final ContactIndexFragment fragment;
	private final int height;
	private final TreeMap<Double, Integer> heightIndexMap;

	public IndexTouchListener(ContactIndexFragment fragment, int height, TreeMap<Double, Integer> heightIndexMap) {
		this.fragment = fragment;
		this.height = height;
		this.heightIndexMap = heightIndexMap;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
			return false;
		}
		// the 27 bands are height / 27 (whole units) each, spread here over the view's height
		double bands = height / 27 * 27;
		double y = event.getY();
		if (v.getHeight() > 0) {
			y = y * bands / v.getHeight();
		}
		y = Math.max(0, Math.min(y, bands));
		Integer index = (Integer) ContactIndexFragment.floorValue(heightIndexMap, y);
		if (index == null) {
			return true;
		}
		// entries 0-25 are A-Z; 26, and the band that starts at the very bottom, are '#'
		String letter = index < 26 ? Character.toString((char) (65 + index)) : "#";
		Integer position = fragment.indexMap.get(letter);
		if (position != null) {
			fragment.pendingPosition = position;
			if (fragment.listView != null) {
				fragment.listView.setSelection(position);
			}
		}
		return true;
	}
}
