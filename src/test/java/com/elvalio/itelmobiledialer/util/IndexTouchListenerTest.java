/*
 * Robolectric checks that IndexTouchListener turns a touch's y on the letter index into
 * fragment.pendingPosition. A band table like ContactIndexFragment's and a three-entry indexMap go
 * in, and each touch's resulting position is compared.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IndexTouchListenerTest {

    /** Bands of 20 (height 540) as ContactIndexFragment builds them: a band's end, the next band, the bottom, an empty letter. */
    @Test
    public void bandToLetter() {
        // Each band i puts i at y = 20·i and null at 20·(i+1) − 0.1; with i from 0 to 27, the
        // table covers 0 to 559.9.
        TreeMap<Double, Integer> bands = new TreeMap<>();
        for (int i = 0; i <= 27; i++) {
            bands.put(i * 20.0, i);
            bands.put((i + 1) * 20.0 - .1, null);
        }
        ContactIndexFragment fragment = new ContactIndexFragment();
        fragment.indexMap = new HashMap<>();
        fragment.indexMap.put("A", 0);
        fragment.indexMap.put("B", 4);
        fragment.indexMap.put("#", 9);
        IndexTouchListener listener = new IndexTouchListener(fragment, 540, bands);
        View index = new View(RuntimeEnvironment.getApplication());
        // Each pair is y in hundredths and its expected position: 19.95 at the end of the first
        // band gives 0; 20.0, the next band, gives B's 4; 540, the bottom, gives 9; 45.0, a band
        // whose letter has no entry, also gives 9.
        int[][] touches = {{1995, 0}, {2000, 4}, {54000, 9}, {4500, 9}};
        for (int[] t : touches) {
            listener.onTouch(index, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, t[0] / 100f, 0));
            assertEquals("y=" + t[0] / 100f, t[1], fragment.pendingPosition);
        }
    }
}
