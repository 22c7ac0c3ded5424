/*
 * Same two-level list of sections by class, but without status icons or group checkboxes, for
 * picking sections. Tapping a child toggles it; if the section last tapped in that group is a
 * different child, it is unchecked and dropped from the recorded selection. mCheckedSections and
 * mChildPositions are updated together on each tap, and getCheckedSections reads the former.
 * setListView must be called before a group expands, because onGroupExpanded collapses through the
 * stored list view.
 */
package com.ralrilia.poliplanner.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.pojo.Section;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SectionsByClassesLoadSectionsAdapter extends BaseExpandableListAdapter {
    private ExpandableListView mExpListView;
    private Map<String, ArrayList<Section>> mSectionsByClasses;
    private ArrayList<String> mClasses;
    private Activity mContext;
    private int mLastExpandedGroupPosition;
    private HashMap<Section, Boolean> mCheckedSections;
    /**
     * For each group, the index of the child tapped last, or -1 if none has been tapped; the loop
     * in the constructor seeds one -1 per group.
     */
    private ArrayList<Integer> mChildPositions;


    public SectionsByClassesLoadSectionsAdapter(Activity context, Map<String, ArrayList<Section>> sectionsByClasses) {
        mContext = context;
        mClasses = new ArrayList<>(sectionsByClasses.keySet());
        mSectionsByClasses = sectionsByClasses;

        mChildPositions = new ArrayList<>();
        for (int i = 0; i < mClasses.size(); i++) {
            mChildPositions.add(-1);
        }

        mLastExpandedGroupPosition = -1;
        mCheckedSections = new HashMap<>();
        mExpListView = null;

    }

    public void setListView(ExpandableListView expListView) {
        mExpListView = expListView;
        mExpListView.setOnChildClickListener(mChildClickListener
        );

    }


    public Object getChild(int groupPosition, int childPosition) {
        return mSectionsByClasses.get(mClasses.get(groupPosition)).get(childPosition);
    }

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
        // GONE removes the icon's space entirely, unlike the INVISIBLE used where icons can
        // appear.
        convertView.findViewById(R.id.image).setVisibility(View.GONE);
        CheckedTextView item = ((CheckedTextView) convertView.findViewById(R.id._class));
        String text = section.getCode() + " - " + section.getTeachers();
        if (section.isElectivaOrOptativa()) {
            if (text.length() > 30)
                text = text.substring(0, 30) + "...\n";
            text += section.getSubject();
        }
        item.setText(text);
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
        // Hides the group checkbox; groups here cannot be selected as a whole.
        convertView.findViewById(R.id.selectall).setVisibility(View.GONE);
        TextView item = (TextView) convertView.findViewById(R.id.semester);
        item.setTypeface(null, Typeface.BOLD);
        item.setText(_class);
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
        if (groupPosition != mLastExpandedGroupPosition) {
            mExpListView.collapseGroup(mLastExpandedGroupPosition);
        }
        super.onGroupExpanded(groupPosition);
        mLastExpandedGroupPosition = groupPosition;
    }

    private ExpandableListView.OnChildClickListener mChildClickListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {
            Section selected = (Section) getChild(groupPosition, childPosition);
            boolean value = !selected.isChecked();
            selected.setChecked(value);

            // Records the new state before any previous pick is cleared, so a re-tap of the same
            // child just stores its toggled value.
            mCheckedSections.put(selected, value);
            // Only one section per group: clear the previously selected one
            if (mChildPositions.get(groupPosition) != -1
                    && mChildPositions.get(groupPosition) != childPosition) {
                // Example: group 0 last had child 2 tapped, and child 5 is tapped; child 2 is
                // unchecked and removed from the map, and the stored position becomes 5. Tapping
                // child 5 again only toggles it off, leaving the position at 5.
                Section old = (Section) getChild(groupPosition, mChildPositions.get(groupPosition));
                mCheckedSections.remove(old);
                old.setChecked(false);
            }
            mChildPositions.set(groupPosition, childPosition);
            notifyDataSetChanged();
            return true;
        }
    };


    /**
     * Obtener todas las secciones seleccionadas
     *
     * @return Secciones seleccionadas
     */
    public ArrayList<Section> getCheckedSections() {
        // Removed sections are absent and toggled-off ones map to false, so only sections recorded
        // as true are returned, in HashMap order.
        ArrayList<Section> result = new ArrayList<>();
        for (Section key : mCheckedSections.keySet()) {
            if (mCheckedSections.get(key))
                result.add(key);
        }
        return result;
    }
}
