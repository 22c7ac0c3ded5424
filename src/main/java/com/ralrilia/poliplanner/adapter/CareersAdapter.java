/*
 * Binds Career objects to checkable rows, showing each name and a check mark read from the Career
 * itself, so selection state lives in the data rather than in the recycled row views.
 */
package com.ralrilia.poliplanner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.pojo.Career;

import java.util.ArrayList;

public class CareersAdapter extends ArrayAdapter<Career> {
    /**
     * Adapter for career selection
     * @param context
     * @param careers
     */
    public CareersAdapter(Context context, ArrayList<Career> careers) {
        super(context,0, careers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Career career = (Career) getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_select_careers, parent, false);
        }

        CheckedTextView note = (CheckedTextView) convertView.findViewById(R.id._class);

        // Both text and check state are set on every call because a recycled row still shows the
        // previous career's values.
        note.setText(career.getName());
        note.setChecked(career.isChecked());



        return convertView;
    }

}
