package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The digits typed on the call screen's keypad during a call (nvDigits).
 */
public class NumberView extends TextView {

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addDigit(String digit) {
        append(digit);
    }
}
