/*
 * Lists one row per subject, each item being that subject's list of sections. The first section
 * supplies the row's label and checkmark, and setImagesView sets two icons that sum up all of the
 * subject's sections. Each list must hold at least one section, since the first is read without a
 * check.
 */
package com.ralrilia.poliplanner.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.pojo.Section;

import java.util.ArrayList;

public class SubjectsToAttendAdapter extends ArrayAdapter<ArrayList<Section>> {

    public SubjectsToAttendAdapter(Context context, ArrayList<ArrayList<Section>> sectionsBySubjects) {
        // Resource id 0 because getView inflates its own row layout.
        super(context, 0, sectionsBySubjects);
    }


    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent) {
        ArrayList<Section> sections = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.child_item_class_by_semester, parent, false);
        }
        CheckedTextView classView = (CheckedTextView) convertView.findViewById(R.id._class);
        // The first section stands for the whole subject in the label and the checkmark.
        classView.setText(sections.get(0).getName() + " - " + sections.get(0).getCareer());
        classView.setChecked(sections.get(0).willAttend());
        setImagesView(sections, convertView);
        return convertView;
    }

    /**
     * Defense sections are counted apart and not checked for time. The defense icon is yellow when
     * every section is a defense section, green when only some are, and hidden when none are. The
     * warning shows only when every non-defense section clashes and there is at least one such
     * section. For example, with 4 sections, 1 defense and 3 clashing, both the green icon and the
     * warning show; with only 2 clashing, the warning is hidden.
     */
    private void setImagesView(ArrayList<Section> sections, View convertView) {
        int noOkTimeCount = 0;
        int defSectionsCount = 0;
        for (Section section : sections) {
            if (section.isDEFsection())
                defSectionsCount++;
            else if (!section.isOkWithAvailableTime())
                noOkTimeCount++;
        }

        ImageView imageScheduleWarning = (ImageView) convertView.findViewById(R.id.image_schedule_warning);
        ImageView imageDefenseAlert = (ImageView) convertView.findViewById(R.id.image_defense_alert);


        if (defSectionsCount > 0) {
            if (defSectionsCount == sections.size()) {
                imageDefenseAlert.setVisibility(View.VISIBLE);
                imageDefenseAlert.setImageResource(R.drawable.ic_yellow_d);
            } else {
                imageDefenseAlert.setVisibility(View.VISIBLE);
                imageDefenseAlert.setImageResource(R.drawable.ic_green_d);
            }
        } else {
            imageDefenseAlert.setVisibility(View.INVISIBLE);
        }

        if (noOkTimeCount == sections.size() - defSectionsCount) {
            // Guards the case where all sections are defense sections, since 0 clashing then
            // equals 0 remaining.
            if (noOkTimeCount > 0) {
                imageScheduleWarning.setVisibility(View.VISIBLE);
                imageScheduleWarning.setImageResource(R.drawable.ic_warning);
            } else {
                imageScheduleWarning.setVisibility(View.INVISIBLE);
            }
        } else {
            imageScheduleWarning.setVisibility(View.INVISIBLE);
        }

    }
}
