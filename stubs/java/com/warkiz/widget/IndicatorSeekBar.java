/*
 * Stand-in for the IndicatorSeekBar widget library (no registry serves it): a plain SeekBar whose
 * value is a geofence radius in metres, from 0 to 10000.
 */
package com.warkiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class IndicatorSeekBar extends SeekBar {
    private static final int MAX_RADIUS = 10000;

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(MAX_RADIUS);
    }

    public void setProgress(float progress) {
        setProgress(Math.round(progress));
    }
}
