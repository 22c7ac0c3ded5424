/*
 * Turns each HomeSection into a list row showing its name, a badge with the classroom or the
 * name's first letter, its time, and any Saturday dates. DayFragment creates it over its day's
 * list.
 */
package com.ralrilia.poliplanner.home.daily_class_pager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.pojo.HomeSection;

import java.util.List;

public class DayListAdapter extends ArrayAdapter<HomeSection> {

    public DayListAdapter(Context context, List<HomeSection> classes) {
        // Passing 0 as the layout works because getView inflates list_item_day itself instead of
        // using ArrayAdapter's default view.
        super(context, 0, classes);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent) {
        // Obtener clase
        HomeSection _class = getItem(position);

        // Verificar si vista es reusable o no
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_day, parent, false);
        }

        // Obtengo TVs
        TextView firstLetterTextView = convertView.findViewById(R.id.list_item_class_day_first_letter);
        TextView nameTextView = convertView.findViewById(R.id.list_item_class_day_name);

        // Nombre de la clase
        String name = _class.getSectionName();
        nameTextView.setText(name);

        // Aula, o primera letra del nombre si no hay aula
        String classroom = _class.getClassroom();
        if(classroom == null)
            classroom = name.substring(0, 1);
        firstLetterTextView.setText(classroom);

        // Tiempo de la clase
        TextView timeTextView = convertView.findViewById(R.id.list_item_class_day_time);
        timeTextView.setText(_class.getClassesTime().toString());

        // Sabados
        TextView tvSaturdayDates = convertView.findViewById(R.id.list_item_class_saturday_dates);
        if(_class.getDates() != null){
            tvSaturdayDates.setText(_class.getDates());
        } else {
            // Rows are recycled, so the field is cleared explicitly; otherwise a row reused from a
            // Saturday class would keep its dates.
            tvSaturdayDates.setText("");
        }

        // Return View
        return convertView;
    }
}
