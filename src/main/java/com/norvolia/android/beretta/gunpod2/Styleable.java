package com.norvolia.android.beretta.gunpod2;

/**
 * Attribute sets read by components.Switch, in ascending id order as obtainStyledAttributes needs
 * (values/attrs.xml declares the app's attrs in this order).
 */
public final class Styleable {
    public static final int[] Switch = {
        R.attr.switchMinWidth, R.attr.switchPadding, R.attr.switchTextAppearance, R.attr.textOff,
        R.attr.textOn, R.attr.thumb, R.attr.thumbTextPadding, R.attr.track
    };

    public static final int[] Android = {
        android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle, android.R.attr.textColor
    };
}
