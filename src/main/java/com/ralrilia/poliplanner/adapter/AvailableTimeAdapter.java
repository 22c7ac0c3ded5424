/*
 * Shows each AvailableTime entry as a list row holding a weekday name and a "from - to" time
 * range, reusing recycled row views when the list offers them. The adapter starts with no items,
 * so rows appear only after entries are added through ArrayAdapter's own methods.
 */
package com.ralrilia.poliplanner.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.pojo.AvailableTime;
import com.ralrilia.poliplanner.pojo.Day;

public class AvailableTimeAdapter extends ArrayAdapter<AvailableTime> {


    public AvailableTimeAdapter(Context context) {
        // The layout resource id is 0 because getView never uses ArrayAdapter's default binding;
        // it inflates list_item_available_time itself.
        super(context,0);

    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent) {
        AvailableTime em = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_available_time, parent, false);
        }
        TextView day = convertView.findViewById(R.id.day);
        TextView rangeOfDay = convertView.findViewById(R.id.range_of_day);


        Day weekDay = new Day(getContext());
        // Day turns the stored weekday index into its displayed name, using the context.
        day.setText(weekDay.getDay( em.getWeekDay() ));
        rangeOfDay.setText( em.getFromAsString() + " - " + em.getToAsString() );



        return convertView;
    }
}
