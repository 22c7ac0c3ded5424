/*
 * Renders each Section as a row with a one-letter badge taken from its name, the name itself, its
 * teachers, its code and, when isElectivaOrOptativa holds, its subject. Recycled row views are
 * reused, so every field is rewritten on each call.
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
import com.ralrilia.poliplanner.pojo.Section;

public class ClassListAdapter extends ArrayAdapter<Section> {

    public ClassListAdapter(Context context) {
        super(context,0);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent) {
        Section em = (Section) getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_section, parent, false);
        }

        TextView firstLetterTextView = (TextView) convertView.findViewById(R.id.list_item_class_first_letter);
        String className = em.getName();
        // The badge is the name's first character; an empty name would make substring(0, 1) throw
        // StringIndexOutOfBoundsException.
        firstLetterTextView.setText( className.substring(0, 1) );


        TextView classNameTextView = (TextView) convertView.findViewById(R.id.list_item_class_name);
        classNameTextView.setText(className);

        TextView subject = (TextView) convertView.findViewById(R.id.list_item_subject);
        // Both branches set visibility because a recycled row may still show a previous section's
        // subject; GONE also frees the line's space in the layout.
        if ( em.isElectivaOrOptativa() ){
            subject.setVisibility(View.VISIBLE);
            subject.setText( em.getSubject() );

        } else {
            subject.setVisibility(View.GONE);
        }

        TextView classTeacherTextView = (TextView) convertView.findViewById(R.id.list_item_class_teacher);
        classTeacherTextView.setText(em.getTeachers());//Add teachers

        TextView classSectionTextView = (TextView) convertView.findViewById(R.id.list_item_class_section);
        classSectionTextView.setText(em.getCode());


        return convertView;
    }
}
