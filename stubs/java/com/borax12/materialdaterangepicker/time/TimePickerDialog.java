/*
 * Stand-in for TimePickerDialog of the material date range picker fork
 * (com.borax12.materialdaterangepicker), which no package registry serves. It keeps the fork's
 * calls: the user picks a weekday (unless a day name is given) and a start and an end time, and
 * OK hands them to OnTimeSetListener.onTimeSet(view, day, hour, minute, hourEnd, minuteEnd).
 * The day is 0 for Monday to 5 for Saturday. The views are tagged "day", "from" and "to".
 */
package com.borax12.materialdaterangepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Arrays;

public class TimePickerDialog extends DialogFragment {

    private static final String[] DAYS = {"Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado"};

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int day, int hourOfDay, int minute,
                       int hourOfDayEnd, int minuteEnd);
    }

    private OnTimeSetListener mListener;
    private int mHour, mMinute, mHourEnd, mMinuteEnd, mType;
    private boolean mIs24HourMode;
    private String mDayName;

    public static TimePickerDialog newInstance(Context context, OnTimeSetListener listener,
                                               int hourOfDay, int minute, boolean is24HourMode,
                                               int hourOfDayEnd, int minuteEnd, int type) {
        return newInstance(context, listener, hourOfDay, minute, is24HourMode, hourOfDayEnd,
                minuteEnd, type, null);
    }

    public static TimePickerDialog newInstance(Context context, OnTimeSetListener listener,
                                               int hourOfDay, int minute, boolean is24HourMode,
                                               int hourOfDayEnd, int minuteEnd, int type,
                                               String dayName) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.mListener = listener;
        dialog.mHour = hourOfDay;
        dialog.mMinute = minute;
        dialog.mIs24HourMode = is24HourMode;
        dialog.mHourEnd = hourOfDayEnd;
        dialog.mMinuteEnd = minuteEnd;
        dialog.mType = type;
        dialog.mDayName = dayName;
        return dialog;
    }

    public int getType() {
        return mType;
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        final NumberPicker day = new NumberPicker(context);
        day.setTag("day");
        day.setMinValue(0);
        day.setMaxValue(DAYS.length - 1);
        day.setDisplayedValues(DAYS);
        if (mDayName == null) {
            layout.addView(day);
        } else {
            day.setValue(Math.max(0, Arrays.asList(DAYS).indexOf(mDayName)));
            TextView dayName = new TextView(context);
            dayName.setText(mDayName);
            layout.addView(dayName);
        }
        final RadialPickerLayout from = timePicker(context, "from", mHour, mMinute);
        final RadialPickerLayout to = timePicker(context, "to", mHourEnd, mMinuteEnd);
        layout.addView(from);
        layout.addView(to);

        return new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (mListener != null) {
                            mListener.onTimeSet(from, day.getValue(), from.getHour(),
                                    from.getMinute(), to.getHour(), to.getMinute());
                        }
                    }
                })
                .setNegativeButton("Cancelar", null)
                .create();
    }

    private RadialPickerLayout timePicker(Context context, String tag, int hour, int minute) {
        RadialPickerLayout picker = new RadialPickerLayout(context);
        picker.setTag(tag);
        picker.setIs24HourView(mIs24HourMode);
        picker.setHour(hour);
        picker.setMinute(minute);
        return picker;
    }
}
