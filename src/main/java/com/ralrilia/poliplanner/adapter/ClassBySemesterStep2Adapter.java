/*
 * Drives the same expandable semester list as the section-based adapter, but each child is a
 * single Class object that carries its own name and check flag. Child taps and semester select-all
 * checkboxes set those flags and record them in mCheckedClasses, which getCheckedClasses reads
 * without clearing anything. Rows never show the schedule warning and there is no long-press
 * dialog. setListView must run before any group expands, since it installs the child click
 * listener and supplies the view used to collapse groups.
 */
package com.ralrilia.poliplanner.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.pojo.Class;

import java.util.ArrayList;
import java.util.HashMap;

public class ClassBySemesterStep2Adapter extends BaseExpandableListAdapter {

    private Activity mContext;
    private ArrayList<String> mSemesters;

    /**
     * Maps each semester name to its classes; each Class holds the check flag shown on its row.
     */
    private HashMap<String, ArrayList<Class>> mClassesBySemester;
    //whether semester i-th is selected
    private final ArrayList<Boolean> mCheckedSemesters;
    //HashMap of the selected classes
    private HashMap<Class, Boolean> mCheckedClasses;

    private ExpandableListView mExpListView;

    private int mLastExpandedGroupPosition;

    public ClassBySemesterStep2Adapter(Activity context,
                                       ExpandableListView expListView,
                                       ArrayList<String> semesters,
                                       HashMap<String, ArrayList<Class>> classesBySemester
    ){

        this.mContext = context;
        this.mSemesters = semesters;
        this.mClassesBySemester = classesBySemester;

        this.mCheckedSemesters = new ArrayList<>(mSemesters.size());
        //initially no semester is selected
        for (int i = 0; i < mSemesters.size(); i++){
            mCheckedSemesters.add(false);
        }

        // -1 means no group has been expanded yet.
        mLastExpandedGroupPosition = -1;
        mCheckedClasses = new HashMap<>();

        mExpListView = null;

    }

    /**
     * Performs the connection betwen this adapter and the expandableListView
     * @param expListView
     */
    public void setListView(ExpandableListView expListView){
        // Semester checkbox flags are left as they are here, and no long-press handler is
        // installed.
        this.mExpListView = expListView;
        mExpListView.setOnChildClickListener(mChildClickListener);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public Object getChild(int groupPosition, int childPosition) {
        // The group position picks the semester name, which keys the map; a missing name makes get
        // return null.
        return mClassesBySemester.get(mSemesters.get(groupPosition)).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        Class _class;
        _class = (Class) getChild(groupPosition, childPosition);
        LayoutInflater inflater = mContext.getLayoutInflater();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.child_item_class_by_semester, null);
        }

        ImageView imageScheduleWarning = (ImageView) convertView.findViewById(R.id.image_schedule_warning);
        // Hidden on every bind because this list shows no availability clashes while sharing the
        // row layout that has the warning icon.
        imageScheduleWarning.setVisibility(View.INVISIBLE);

        CheckedTextView item = (CheckedTextView) convertView.findViewById(R.id._class);

        // Text and check flag are set each time since a recycled row still shows the previous
        // class.
        item.setText(_class.getName());
        item.setChecked(_class.isChecked());


        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        return mClassesBySemester.get( mSemesters.get(groupPosition) ).size();
    }

    public Object getGroup(int groupPosition) {
        return mSemesters.get(groupPosition);
    }

    public ArrayList<Class> getSemester(int groupPosition){
        // Looks up the semester's classes by the group's name; the select-all listener walks this
        // list.
        return mClassesBySemester.get(getGroup(groupPosition));
    }

    public int getGroupCount() {
        return mSemesters.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String semester = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.group_item, null);
        }

        TextView item = (TextView) convertView.findViewById(R.id.semester);
        item.setTypeface(null, Typeface.BOLD);
        item.setText(semester);
        CheckBox selectall = (CheckBox) convertView.findViewById(R.id.selectall);
        // The group position is kept as a string tag so the shared listener can parse back which
        // semester was toggled.
        selectall.setTag("" + groupPosition);
        selectall.setChecked(mCheckedSemesters.get(groupPosition));
        selectall.setOnCheckedChangeListener(mGroupCheckListener);
        convertView.setTag(getGroup(groupPosition).toString());

        return convertView;
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Event listener for check semester item
     */
    private CheckBox.OnCheckedChangeListener mGroupCheckListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Ignores changes on a checkbox that is not on screen, so only displayed headers alter
            // the selection.
            if (!buttonView.isShown()) return;

            int groupPosition = Integer.parseInt( (String)buttonView.getTag() );

            mCheckedSemesters.set(groupPosition,!mCheckedSemesters.get(groupPosition));

            ArrayList<Class> semester;
            semester = getSemester(groupPosition);

            // Every class in the semester takes the checkbox's new state, both on the object and
            // in mCheckedClasses.
            for (Class _class : semester){

                _class.setChecked(isChecked);
                mCheckedClasses.put(_class,isChecked);

            }

            notifyDataSetChanged();
        }
    };

    public boolean isSelected(){
        boolean selected = false;
        return selected;
    }

    /**
     * Toggles the tapped class and records the new value; returning true marks the click handled.
     */
    private ExpandableListView.OnChildClickListener mChildClickListener =  new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            Class selected = (Class) getChild(groupPosition,childPosition);
            boolean _checked = !selected.isChecked();

            selected.setChecked( _checked );
            mCheckedClasses.put(selected,_checked);


            notifyDataSetChanged();
            return true;
        }
    };


    @Override
    public void onGroupExpanded(int groupPosition) {

        // Collapses the previously expanded group so at most one stays open; this needs
        // mExpListView, set by setListView.
        if (groupPosition != mLastExpandedGroupPosition) {
            mExpListView.collapseGroup(mLastExpandedGroupPosition);
        }

        super.onGroupExpanded(groupPosition);
        mLastExpandedGroupPosition = groupPosition;

    }

    /**
     * @return checked classes
     */
    public ArrayList<Class> getCheckedClasses(){
        // Returns the classes whose recorded state is true, in HashMap order; nothing is cleared,
        // so repeated calls give the same classes until they are toggled again.
        ArrayList<Class> classes = new ArrayList<>();

        for (Class _class : this.mCheckedClasses.keySet()){
            if ( mCheckedClasses.get(_class) ){
                classes.add(_class);
            }
        }

        return classes;
    }

}
