/*
 * Maps zero-based weekday numbers from Monday through Saturday to localized day names read from
 * string resources.
 */
package com.ralrilia.poliplanner.pojo;

import android.content.Context;

import com.ralrilia.poliplanner.R;

import java.util.Calendar;
import java.util.HashMap;

public class Day {
    private HashMap<Integer, String> weekDayToString;
    private Context mContext;

    public Day(Context context) {
        mContext = context;

        weekDayToString = new HashMap<>();
        // Calendar.MONDAY is 2, so subtracting 2 gives keys 0 for Monday through 5 for Saturday.
        weekDayToString.put(Calendar.MONDAY - 2, mContext.getString(R.string.monday));
        weekDayToString.put(Calendar.TUESDAY - 2, mContext.getString(R.string.tuesday));
        weekDayToString.put(Calendar.WEDNESDAY - 2, mContext.getString(R.string.wednesday));
        weekDayToString.put(Calendar.THURSDAY - 2, mContext.getString(R.string.thursday));
        weekDayToString.put(Calendar.FRIDAY - 2, mContext.getString(R.string.friday));
        weekDayToString.put(Calendar.SATURDAY - 2, mContext.getString(R.string.saturday));
    }


    /**
     * Returns null for any number outside 0 to 5, such as -1 for Calendar.SUNDAY minus 2.
     */
    public String getDay(int weekDay) { return weekDayToString.get(weekDay); }
}
