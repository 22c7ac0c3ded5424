/*
 * Stand-in for RadialPickerLayout of the material date range picker fork
 * (com.borax12.materialdaterangepicker), which no package registry serves. Here it is a plain
 * TimePicker, the view TimePickerDialog hands to OnTimeSetListener.onTimeSet.
 */
package com.borax12.materialdaterangepicker.time;

import android.content.Context;
import android.widget.TimePicker;

public class RadialPickerLayout extends TimePicker {

    public RadialPickerLayout(Context context) {
        super(context);
    }
}
