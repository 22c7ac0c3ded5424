/*
 * Shows a map from class name to that class's sections as a two-level expandable list. The groups
 * are the map's keys, in the key set's iteration order, and the children are each key's section
 * list. Tapping a child toggles that section's checked flag, and a group's checkbox sets every
 * section in the group to the box's state. Both record the choice in mCheckedSections, from which
 * getCheckedSections and getCheckedSectionsByClasses build their results. setListView must be
 * called before any group expands, since it installs the listeners and onGroupExpanded uses the
 * stored list view. Long-pressing a section whose times clash with the available time opens a
 * dialog, which close dismisses.
 */
package com.ralrilia.poliplanner.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.pojo.ClassesTime;
import com.ralrilia.poliplanner.pojo.Day;
import com.ralrilia.poliplanner.pojo.Section;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SectionsByClassesAdapter extends BaseExpandableListAdapter {


    private ExpandableListView mExpListView;
    private Map<String, ArrayList<Section>> mSectionsByClasses;
    private ArrayList<String> mClasses;
    /**
     * One flag per group, indexed like mClasses, holding the group checkbox state; the listener
     * flips it on each change rather than reading it from the box.
     */
    private final ArrayList<Boolean> mCheckedClasses;
    private Activity mContext;
    /**
     * Position of the group expanded last, or -1 before any group has been expanded.
     */
    private int mLastExpandedGroupPosition;
    /**
     * Sections the user has changed, mapped to their latest checked state. Unchecked sections stay
     * in the map with false, so readers must filter on the value; sections never touched are
     * absent even if their own flag is set.
     */
    private HashMap<Section, Boolean> mCheckedSections;
    /**
     * Kept in a field so close() can dismiss the long-press dialog.
     */
    private android.support.v7.app.AlertDialog dialog = null;


    /**
     * The list view passed here is not stored; the adapter only gets one through setListView.
     */
    public SectionsByClassesAdapter(Activity context, ExpandableListView expListView,
                                    Map<String, ArrayList<Section>> sectionsByClasses) {
        mContext = context;
        // Keeps the caller's map itself, so its section lists are the same objects whose checked
        // flags the listeners change.
        mClasses = new ArrayList<>(sectionsByClasses.keySet());
        mSectionsByClasses = sectionsByClasses;
        // Seeds one false per group so getGroupView and the group listener can index by group
        // position.
        mCheckedClasses = new ArrayList<>(mClasses.size());
        for (int i = 0; i < mClasses.size(); i++)
            mCheckedClasses.add(false);

        mLastExpandedGroupPosition = -1;
        mCheckedSections = new HashMap<>();
        mExpListView = null;

    }

    /**
     * Stores the list view for onGroupExpanded and attaches the child-tap and long-press handlers;
     * call it once the adapter's list view exists.
     */
    public void setListView(ExpandableListView expListView) {
        mExpListView = expListView;
        mExpListView.setOnChildClickListener(mChildClickListener);
        mExpListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Starts with a newline, then, for each day with at least one time that does not fit,
            // adds the day name and those times, one per line. For example, a day with two times
            // of which one clashes adds its name, a newline, that one time and a newline. Days
            // whose times all fit are left out.
            private String getMessage(Section section) {
                Day tday = new Day(mContext);
                String output = "\n";

                for (int day = 0; day < Section.TOTAL_DAYS; day++) {
                    if (section.hasClassesAtDay(day)) {
                        String times = "";
                        ArrayList<ClassesTime> classesAtDay = section.getClassesAtDay(day);
                        for (ClassesTime classesTime : classesAtDay) {
                            if (!classesTime.isOkWithAvailableTime())
                                times += classesTime.toString() + "\n";
                        }
                        // Skips days whose classes all fit, so their names never appear.
                        if (!times.equals("")) {
                            output += tday.getDay(day) + "\n" + times;
                        }
                    }
                }
                return output;
            }

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View childView,
                                           final int flatPos, long id) {
                // The packed position tells group rows from child rows; only child rows can open
                // the dialog.
                long packedPosition = mExpListView.getExpandableListPosition(flatPos);

                if (ExpandableListView.getPackedPositionType(packedPosition) ==
                        ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

                    ExpandableListView expandableListView = (ExpandableListView) parent;

                    long packedPos = expandableListView.getExpandableListPosition(flatPos);
                    int groupPosition = ExpandableListView.getPackedPositionGroup(packedPos);
                    int childPosition = ExpandableListView.getPackedPositionChild(packedPos);
                    Section section = (Section) getChild(groupPosition, childPosition);
                    // Only clashing sections open the dialog and consume the long press; returning
                    // false lets other handlers act.
                    if (!section.isOkWithAvailableTime()) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mContext);
                        LayoutInflater inflater = mContext.getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.alertdialog_simple_scrollable, null);
                        builder.setView(dialogView);
                        TextView message = (TextView) dialogView.findViewById(R.id.message);

                        message.setText(getMessage(section));

                        builder.setTitle("Problemas de Horario");
                        dialog = builder.create();
                        dialog.show();
                        return true;
                    }
                    return false;
                } else {
                    return false;
                }
            }
        });
    }


    /**
     * Resolves the group's key, then indexes its section list; out-of-range positions throw.
     */
    public Object getChild(int groupPosition, int childPosition) {
        return mSectionsByClasses.get(mClasses.get(groupPosition)).get(childPosition);
    }

    /**
     * The id is the child index, so it is unique only within one group.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        Section section = (Section) getChild(groupPosition, childPosition);

        LayoutInflater inflater = mContext.getLayoutInflater();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.child_item_sections_by_classes, null);
        }
        ImageView image = ((ImageView) convertView.findViewById(R.id.image));
        // The defense badge takes precedence: a section that is both defense and clashing shows
        // only the green icon.
        if (section.isDEFsection()) {
            image.setVisibility(View.VISIBLE);
            image.setImageResource(R.drawable.ic_green_d);
        } else if (!section.isOkWithAvailableTime()) {
            image.setVisibility(View.VISIBLE);
            image.setImageResource(R.drawable.ic_warning);
        } else {
            // INVISIBLE keeps the icon's space so labels stay aligned across rows.
            image.setVisibility(View.INVISIBLE);
        }
        CheckedTextView item = ((CheckedTextView) convertView.findViewById(R.id._class));
        String text = section.getCode() + " - " + section.getTeachers();
        // Elective or optional labels longer than 30 characters are cut to 30, then get "...\n"
        // and the subject name. For example, a 42-character label becomes its first 30 characters,
        // "...", a line break and the subject. Shorter labels get the subject appended with no
        // separator.
        if (section.isElectivaOrOptativa()) {
            if (text.length() > 30)
                text = text.substring(0, 30) + "...\n";
            text += section.getSubject();
        }
        item.setText(text);
        // Read from the section itself, so it shows changes from both the child and the group
        // listeners.
        item.setChecked(section.isChecked());
        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        return mSectionsByClasses.get(mClasses.get(groupPosition)).size();
    }

    public Object getGroup(int groupPosition) {
        return mClasses.get(groupPosition);
    }

    public int getGroupCount() {
        return mClasses.size();
    }


    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        String _class = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.group_item, null);
        }
        TextView item = (TextView) convertView.findViewById(R.id.semester);
        item.setTypeface(null, Typeface.BOLD);
        item.setText(_class);
        CheckBox selectAll = (CheckBox) convertView.findViewById(R.id.selectall);
        // The position travels as a string tag because the listener instance is shared by all
        // group rows; it is rebound on every call, so recycled views get the current position.
        selectAll.setTag("" + groupPosition);
        selectAll.setChecked(mCheckedClasses.get(groupPosition));
        selectAll.setOnCheckedChangeListener(mGroupCheckListener);
        convertView.setTag(getGroup(groupPosition).toString());
        convertView.setTag(getGroup(groupPosition).toString());
        return convertView;
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    public boolean isSelected() {
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Keeps only one group open: expanding a different group collapses the one opened last.
        if (groupPosition != mLastExpandedGroupPosition) {
            mExpListView.collapseGroup(mLastExpandedGroupPosition);
        }
        super.onGroupExpanded(groupPosition);
        // Recorded after the superclass call so the next expansion knows which group to collapse.
        mLastExpandedGroupPosition = groupPosition;
    }

    /**
     * Flips the tapped section, records the new state, and redraws. Returning true consumes the
     * tap.
     */
    private ExpandableListView.OnChildClickListener mChildClickListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {
            Section selected = (Section) getChild(groupPosition, childPosition);
            boolean value = !selected.isChecked();
            selected.setChecked(value);
            mCheckedSections.put(selected, value);
            notifyDataSetChanged();
            return true;
        }
    };

    private CompoundButton.OnCheckedChangeListener mGroupCheckListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Changes on boxes that are not on screen are ignored.
            if (buttonView.isShown()) {
                int groupPosition = Integer.parseInt((String) buttonView.getTag());
                // The stored flag is toggled, while the sections take the box's actual isChecked.
                // For example, checking the box of group 2 sets every section of that group to
                // true and records each as true.
                boolean newState = (!mCheckedClasses.get(groupPosition));
                mCheckedClasses.set(groupPosition, newState);
                ArrayList<Section> _class = getSemester(groupPosition);
                for (Section section : _class) {
                    section.setChecked(isChecked);
                    mCheckedSections.put(section, isChecked);
                }
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Retorna las materias por clases
     */
    public ArrayList<Section> getSemester(int groupPosition) {
        // Returns the map's own list rather than a copy, or null if the key is absent.
        return mSectionsByClasses.get(getGroup(groupPosition));
    }


    /**
     * Obtener todas las secciones seleccionadas
     *
     * @return Secciones seleccionadas
     */
    public ArrayList<Section> getCheckedSections() {
        // The result follows HashMap iteration order, not list order, and keeps only entries whose
        // recorded value is true.
        ArrayList<Section> result = new ArrayList<>();
        for (Section key : mCheckedSections.keySet()) {
            if (mCheckedSections.get(key))
                result.add(key);
        }
        return result;
    }

    /**
     * Obtener las clases seleccionas por asignaturas
     *
     * @return Clases por asignaturas
     */
    public HashMap<String, ArrayList<Section>> getCheckedSectionsByClasses() {
        // Groups the checked sections under "name-career" keys. For example, name "A" and career
        // "B" give the key "A-B", so sections with the same name but different careers stay apart.
        HashMap<String, ArrayList<Section>> result = new HashMap<>();
        ArrayList<Section> checkedSections = getCheckedSections();
        for (Section section : checkedSections) {
            String sectionName = section.getName() + "-" + section.getCareer();
            if (result.containsKey(sectionName))
                result.get(sectionName).add(section);
            else {
                result.put(sectionName, new ArrayList<Section>());
                result.get(sectionName).add(section);
            }
        }
        return result;
    }

    /**
     * Dismisses the long-press dialog only if one was created and is still showing.
     */
    public void close() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }


}
