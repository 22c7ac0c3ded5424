/*
 * Wizard step that groups candidate classes, each given as its list of sections, into semesters
 * and lets the user check which classes to take. onCreate reads the sections-per-class list and
 * the career code from the arguments. It files each class under a localized "<label> N" key taken
 * from the class's first section, sorts those keys by number and builds the adapter. The list view
 * is attached in onViewCreated, and complete forwards the adapter's checked classes to the parent
 * fragment. While resumed, the step titles the parent with the step-4 name plus the career code
 * and marks the step-4 indicator.
 */
package com.ralrilia.poliplanner.make_schedule_wizard.steps;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.adapter.ClassBySemesterAdapter;
import com.ralrilia.poliplanner.pojo.Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class Step3 extends Fragment {
    private static final String ARG_SECTIONS_BY_CLASS = "sectionsByClass";
    private static final String ARG_CAREER_CODE = "careerCode";

    private ArrayList<String> mSemestersList;
    private HashMap<String, ArrayList<ArrayList<Section>>> mClassesBySemester;
    private ClassBySemesterAdapter mExpListAdapter;
    private ExpandableListView mExpListView;
    private ArrayList<ArrayList<Section>> mSectionsByClass;
    private String careerCode;

    //Parent interface that this fragment communicates to.
    private OnClassesToTakeSelectedListener classesToTakeSelectedCallBack;

    public Step3() { }

    /**
     * myCareer is the career code that is shown in the title; both values are stored as
     * serializable arguments.
     */
    public static Step3 newInstance(String myCareer, ArrayList<ArrayList<Section>> sectionsByClass) {
        Step3 step3 = new Step3();

        Bundle args = new Bundle();
        args.putSerializable(ARG_SECTIONS_BY_CLASS, sectionsByClass);
        args.putSerializable(ARG_CAREER_CODE, myCareer);
        step3.setArguments(args);

        return step3;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance skips onCreate on configuration changes, so the grouping and the
        // adapter's checked state survive rotation.
        setRetainInstance(true);

        mSectionsByClass = (ArrayList<ArrayList<Section>>) getArguments().getSerializable(ARG_SECTIONS_BY_CLASS);
        careerCode = (String) getArguments().getSerializable(ARG_CAREER_CODE);

        // Order matters: the sorted semester list is derived from this map's keys, and both must
        // exist before the adapter is built.
        mClassesBySemester = getClassesBySemester(mSectionsByClass);
        mSemestersList = getSemestersList(mClassesBySemester);

        // mExpListView is still unset here because no view exists yet; displayAvailableClasses
        // supplies the real list view through setListView.
        mExpListAdapter = new ClassBySemesterAdapter(getActivity(), mExpListView, mSemestersList, mClassesBySemester);
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView stepName = (TextView) getParentFragment().getView().findViewById(R.id.step_name);
        // The parent's view must hold step_name and step4_indicator; the title appends the career
        // code to the step name.
        stepName.setText(getResources().getString(R.string.step4_name) + " " + careerCode);
        View stepIndicator = getParentFragment().getView().findViewById(R.id.step4_indicator);
        stepIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.step_indicator_selected));
    }

    @Override
    public void onPause() {
        super.onPause();
        View stepIndicator = getParentFragment().getView().findViewById(R.id.step4_indicator);
        stepIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.step_indicator_deselected));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.step3, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        displayAvailableClasses();
    }

    private void displayAvailableClasses(){
        // Runs from onViewCreated, so the list view exists before it is given to the adapter and
        // attached.
        mExpListView = (ExpandableListView) getView().findViewById(R.id.class_expandable_list);

        mExpListAdapter.setListView(mExpListView);
        mExpListView.setAdapter(mExpListAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            classesToTakeSelectedCallBack = (OnClassesToTakeSelectedListener) getParentFragment();
        } catch(ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement OnPassedClassesSelectedListener");
        }
    }

    /**
     * Sends the checked classes (with their sections) to the parent fragment
     */
    public void complete(){
        // Each element is the section list of one class, as the listener signature expects.
        ArrayList<ArrayList<Section>> passedClasses = mExpListAdapter.getCheckedClasses();
        classesToTakeSelectedCallBack.onClassesToTakeSelected(passedClasses);
    }

    private HashMap<String, ArrayList<ArrayList<Section>>> getClassesBySemester(ArrayList<ArrayList<Section>> sectionsByClass){
        HashMap<String, ArrayList<ArrayList<Section>>> result = new HashMap<>();

        // The localized label is read once, outside the loop; this needs the fragment to be
        // attached, which holds during onCreate.
        String semesterString = getResources().getString(R.string.semester);

        for(ArrayList<Section> sections : sectionsByClass){
            // Classes with no sections are dropped, since no semester can be read for them.
            if(sections.size() > 0) {
                // Only the first section's semester is used; a class whose first section reports
                // semester 3 is filed under "<label> 3".
                int semester = sections.get(0).getSemester();

                String classSemester = semesterString + " " + semester;

                // The bucket is created the first time a semester appears, then the class is
                // appended, so classes keep their input order within a semester.
                if (result.containsKey(classSemester)) {
                    result.get(classSemester).add(sections);
                } else {
                    result.put(classSemester, new ArrayList<ArrayList<Section>>());
                    result.get(classSemester).add(sections);
                }
            }
        }

        return result;
    }

    private ArrayList<String> getSemestersList(HashMap<String, ArrayList<ArrayList<Section>>> classesBySemester){
        ArrayList<String> result = new ArrayList<>();

        // HashMap key order is unspecified, so the keys are sorted explicitly.
        result.addAll(classesBySemester.keySet());
        // Sorted by the semester number after the label, so "Semester 2" comes before "Semester 10".
        Collections.sort(result, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                // Takes the text after the last space, so a label that contains spaces still
                // yields the number: "<label> 10" gives 10. Every key is built as label + " " + an
                // int, so the parse always has a numeric tail.
                return Integer.valueOf(s1.substring(s1.lastIndexOf(' ') + 1))
                        .compareTo(Integer.valueOf(s2.substring(s2.lastIndexOf(' ') + 1)));
            }
        });

        return result;
    }

    public interface OnClassesToTakeSelectedListener{
        void onClassesToTakeSelected(ArrayList<ArrayList<Section>> selectedClasses);
    }
}
