/*
 * Drives an expandable list where each group is a semester name and each child is one class, given
 * as the list of its sections. Tapping a class, or a semester's select-all checkbox, sets the
 * check flag on the class's first section and records it in mCheckedClasses, which
 * getCheckedClasses later reads and clears. Rows carry icons summarizing DEF sections and clashes
 * with the available time, and a long press on a class opens a dialog listing its clashing times.
 * setListView must run before the list is used, since it installs the listeners and supplies the
 * view that onGroupExpanded collapses.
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

public class ClassBySemesterAdapter extends BaseExpandableListAdapter {

    private Activity mContext;
    private ArrayList<String> mSemesters;

    /**
     * Maps each semester name to its classes; each class is a list of sections whose first section
     * carries the class name and check flag.
     */
    private HashMap<String, ArrayList<ArrayList<Section>>> mClassesBySemester;
    //whether semester i-th is selected
    private final ArrayList<Boolean> mCheckedSemesters;
    //HashMap of the selected classes
    private HashMap<ArrayList<Section>, Boolean> mCheckedClasses;

    private ExpandableListView mExpListView;

    /**
     * Group currently expanded, or -1 before any expansion; onGroupExpanded collapses it when
     * another group opens.
     */
    private int mLastExpandedGroupPosition;



    public ClassBySemesterAdapter(Activity context,
                                  ExpandableListView expListView,
                                  ArrayList<String> semesters,
                                  HashMap<String, ArrayList<ArrayList<Section>>> classesBySemester
                                 ){

        this.mContext = context;
        this.mSemesters = semesters;
        this.mClassesBySemester = classesBySemester;

        this.mCheckedSemesters = new ArrayList<>(mSemesters.size());
        //initially no semester is selected
        for (int i = 0; i < mSemesters.size(); i++){
            mCheckedSemesters.add(false);
        }

        mLastExpandedGroupPosition = -1;
        mCheckedClasses = new HashMap<>();

        // onGroupExpanded dereferences this field, so setListView must run before any group
        // expands.
        mExpListView = null;

    }

    /**
     * Performs the connection betwen this adapter and the expandableListView
     * @param expListView
     */
    public void setListView(ExpandableListView expListView){
        // Every semester checkbox flag is reset on each connection; check flags stored in the
        // sections are left unchanged.
        for (int i=0 ;i <mCheckedSemesters.size(); i++){
            mCheckedSemesters.set(i, false);
        }

        this.mExpListView = expListView;
        mExpListView.setOnChildClickListener(mChildClickListener);

        // A long press on a class with sections outside the available time opens a scrollable
        // dialog listing each such section's code followed by its clashing times per day.
        mExpListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            /**
             * Return a string containing the details of the ClassesTime not ok with the available time
             * @param section
             * @return
             */
            private String getMessage(Section section){
                // Starts with "\n", adds for each day holding a ClassesTime outside the available
                // time the day name on its own line and each such time on its own line, and ends
                // with "\n\n". For one bad slot on day 2 the result is "\n" + day name + "\n" +
                // slot + "\n" + "\n\n".
                String message; String output = "\n";
                ArrayList<ClassesTime> classesAtDay;
                Day tday = new Day(mContext);

                for (int i =0; i < Section.TOTAL_DAYS; i++){
                    if (section.hasClassesAtDay(i)){
                        message = "";

                        //get classesTime at day i-th
                        classesAtDay = section.getClassesAtDay(i);
                        for (ClassesTime classesTime : classesAtDay){
                            if (! classesTime.isOkWithAvailableTime() ){
                                message += classesTime.toString() + "\n";
                            }
                        }

                        //if has classes in day i-th no ok with available time
                        if (! message.equals("") ){
                            output += tday.getDay(i) +"\n";
                            output += message;
                        }

                    }

                }

                return output+"\n\n";
            }

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Converts the flat row position to a packed position so class rows can be told
                // apart from semester headers; presses on headers reach the final return false.
                long flatPos = mExpListView.getExpandableListPosition(position);

                if (ExpandableListView.getPackedPositionType(flatPos) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    ExpandableListView expListView = (ExpandableListView) parent;

                    long packedPos = expListView.getExpandableListPosition(position);
                    int groupPosition = ExpandableListView.getPackedPositionGroup(packedPos);
                    int childPosition = ExpandableListView.getPackedPositionChild(packedPos);

                    ArrayList<Section> sections;
                    sections = (ArrayList<Section>) getChild(groupPosition, childPosition);
                    boolean show = false;
                    String message="";
                    // Only sections failing the available time contribute, each adding its code
                    // directly followed by getMessage's text.
                    for (Section section: sections){
                        if ( !section.isOkWithAvailableTime() ){
                            show = true;
                            message += section.getCode() + getMessage(section);
                        }
                    }
                    if (show){
                        // custom dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        LayoutInflater inflater = mContext.getLayoutInflater();
                        View convertView = inflater.inflate(R.layout.alertdialog_simple_scrollable, null);
                        builder.setView(convertView);

                        TextView messageTextView = convertView.findViewById(R.id.message);
                        messageTextView.setText(message);


                        builder.setTitle("Problemas de Horario");

                        dialog = builder.create();
                        dialog.show();

                        // prevent that the child/parent click listener be called
                        return true;
                    }

                }

                // Returning false leaves the long press unconsumed when the row is a header or
                // every section fits.
                return false;
            }
        });
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public Object getChild(int groupPosition, int childPosition) {
        // The group position picks the semester name, which keys the map; a name missing from
        // mClassesBySemester makes get return null.
        return mClassesBySemester.get(mSemesters.get(groupPosition)).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ArrayList<Section> sections;
        sections = (ArrayList<Section>) getChild(groupPosition, childPosition);
        LayoutInflater inflater = mContext.getLayoutInflater();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.child_item_class_by_semester, null);
        }

        CheckedTextView item = (CheckedTextView) convertView.findViewById(R.id._class);

        // The first section stands for the whole class: its name and check flag are shown, and the
        // click listeners toggle only that flag.
        item.setText( sections.get(0).getName() );
        item.setChecked(sections.get(0).isChecked());

        //Counters for summarize if a class
        int noOkTimeCount = 0;
        int defSectionsCount = 0;
        // Tallies DEF sections and sections outside the available time; a DEF section that fails
        // the time counts in both.
        for (Section section: sections){

            if ( section.isDEFsection() ){
                defSectionsCount++;
            }

            if ( ! section.isOkWithAvailableTime() ){
                noOkTimeCount++;
            }
        }

        ImageView imageScheduleWarning = (ImageView) convertView.findViewById(R.id.image_schedule_warning);
        ImageView imageDefenseAlert = (ImageView) convertView.findViewById(R.id.image_defense_alert);

        //defens alert image
        if (defSectionsCount > 0){
            if ( defSectionsCount == sections.size() ){
                //Todas las seccions son DEF
                imageDefenseAlert.setVisibility(View.VISIBLE);
                imageDefenseAlert.setImageResource(R.drawable.ic_yellow_d);
            }else {
                //Alguna(s) seccción(es) es DEF
                imageDefenseAlert.setVisibility(View.VISIBLE);
                imageDefenseAlert.setImageResource(R.drawable.ic_green_d);
            }
        }else{
            imageDefenseAlert.setVisibility(View.INVISIBLE);
        }


        //por un lado se suma noOkTimeCount cuando es NO DEF y por otro lado defSectionCount...
        //por lo cual...
        if (noOkTimeCount == sections.size() - defSectionsCount){
            if (noOkTimeCount> 0){
                imageScheduleWarning.setVisibility(View.VISIBLE);
                imageScheduleWarning.setImageResource(R.drawable.ic_warning);
            }else{
                //noOkCount es 0; toas las secciones def
                imageScheduleWarning.setVisibility(View.INVISIBLE);
            }
        }else{
            //No todas las secciones ok time
            imageScheduleWarning.setVisibility(View.INVISIBLE);
        }


        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        return mClassesBySemester.get( mSemesters.get(groupPosition) ).size();
    }

    public Object getGroup(int groupPosition) {
        return mSemesters.get(groupPosition);
    }

    /**
     * Looks up the semester's classes by the group's name; the select-all listener walks this
     * list.
     */
    public ArrayList<ArrayList<Section>> getSemester(int groupPosition){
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
        // The group position is kept as a string tag so the shared checkbox listener can tell
        // which semester it belongs to, parsing it back with Integer.parseInt.
        selectall.setTag("" + groupPosition);
        // Set on every bind because header views are recycled across semesters.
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

            ArrayList<ArrayList<Section>> semester;
            semester = getSemester(groupPosition);

            // Every class in the semester takes the checkbox's new state on its first section and
            // in mCheckedClasses, so unchecking a semester records its classes as false.
            for (ArrayList<Section> sections : semester){

                sections.get(0).setChecked(isChecked);
                mCheckedClasses.put(sections,isChecked);

            }

            notifyDataSetChanged();
        }
    };

    public boolean isSelected(){
        boolean selected = false;
        return selected;
    }

    /**
     * Tapping a class toggles its first section's check flag and records the new value; returning
     * true marks the click handled.
     */
    private ExpandableListView.OnChildClickListener mChildClickListener =  new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            ArrayList<Section> selected = (ArrayList<Section>) getChild(groupPosition,childPosition);
            boolean _checked = !selected.get(0).isChecked();

            selected.get(0).setChecked( _checked );
            mCheckedClasses.put(selected,_checked);


            notifyDataSetChanged();
            return true;
        }
    };

    private AlertDialog dialog = null;


    @Override
    public void onGroupExpanded(int groupPosition) {

        // Collapses the previously expanded group so at most one stays open; the position is
        // stored afterwards for the next expansion.
        if (groupPosition != mLastExpandedGroupPosition) {
            mExpListView.collapseGroup(mLastExpandedGroupPosition);
        }

        super.onGroupExpanded(groupPosition);
        mLastExpandedGroupPosition = groupPosition;

    }

    /**
     * @return checked classes
     */
    public ArrayList<ArrayList<Section>> getCheckedClasses(){
        // The returned lists are the adapter's own section lists, ordered by HashMap iteration
        // rather than by list position.
        ArrayList<ArrayList<Section>> classes = new ArrayList<>();

        // Side effect: every class ever toggled is unchecked on screen and in mCheckedClasses, so
        // a second call returns only the classes checked again since.
        for (ArrayList<Section> sections : this.mCheckedClasses.keySet()){
            //Deselection of selected classes on lists
            sections.get(0).setChecked(false);

            // Only classes whose last recorded state is true are returned.
            if ( mCheckedClasses.get(sections) ){
                classes.add(sections);
            }
            mCheckedClasses.put(sections, false);
        }

        return classes;
    }






}
