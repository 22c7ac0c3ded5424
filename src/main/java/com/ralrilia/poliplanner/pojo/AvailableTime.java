package com.ralrilia.poliplanner.pojo;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

/**
 * A time range of a weekday (0 Monday to 5 Saturday) in which the student can attend classes.
 * Only the hour and minute of from and to are read. Kept as JSON in availableTimesFile.
 */
public class AvailableTime implements Serializable {
    private int weekDay;
    private Calendar from;
    private Calendar to;

    public AvailableTime(int weekDay, Calendar from, Calendar to) {
        this.weekDay = weekDay;
        this.from = from;
        this.to = to;
    }

    public int getWeekDay() {
        return weekDay;
    }

    public Calendar getFrom() {
        return from;
    }

    public Calendar getTo() {
        return to;
    }

    public String getFromAsString() {
        return asString(from);
    }

    public String getToAsString() {
        return asString(to);
    }

    /* HH:mm, for example 07:30 */
    private static String asString(Calendar cal) {
        return String.format(Locale.ENGLISH, "%02d:%02d",
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }
}
