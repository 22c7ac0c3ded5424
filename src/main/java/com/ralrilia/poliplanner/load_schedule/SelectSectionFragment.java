/*
 * Shows the sections offered for a set of classes in an expandable list and reports the sections
 * the user checks to the parent fragment. newInstance stores the career-to-classes map as a
 * fragment argument. onCreate reads it back, asks SectionsProvider for one section list per class,
 * clears every section's checked flag while grouping them under a sorted "name - career" key, and
 * builds the adapter. onViewCreated attaches that adapter to the list view. complete forwards the
 * adapter's checked sections through the listener taken from the parent fragment in onAttach,
 * while onResume and onPause keep the parent's title and step-3 indicator in sync.
 */
package com.ralrilia.poliplanner.load_schedule;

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
import com.ralrilia.poliplanner.adapter.SectionsByClassesLoadSectionsAdapter;
import com.ralrilia.poliplanner.data.SectionsProvider;
import com.ralrilia.poliplanner.pojo.Career;
import com.ralrilia.poliplanner.pojo.Class;
import com.ralrilia.poliplanner.pojo.Section;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SelectSectionFragment extends Fragment {

    public SelectSectionFragment() {}

    /**
     * The map travels through the Bundle as a Serializable, so its Career and Class contents must
     * be serializable for the argument to survive the fragment being recreated.
     */
    public static SelectSectionFragment newInstance(HashMap<Career, ArrayList<Class>> classesByCareer) {
        SelectSectionFragment step = new SelectSectionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CLASSES_BY_CAREER, classesByCareer);
        step.setArguments(args);
        return step;
    }

    private static final String ARG_CLASSES_BY_CAREER = "classesByCareer";
    private SectionsByClassesLoadSectionsAdapter mExpListAdapter;
    private ArrayList<ArrayList<Section>> mSectionsByClasses;

    //Parent interface that this fragment communicates to.
    private OnSectionsSelectedListener mListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance skips onCreate on configuration changes, so the adapter and the
        // user's checked sections are not rebuilt and reset on rotation.
        setRetainInstance(true);

        HashMap<Career, ArrayList<Class>> classesByCareer  = (HashMap<Career, ArrayList<Class>>) getArguments().getSerializable(ARG_CLASSES_BY_CAREER);
        // Holds one inner list per class; null or empty inner lists are skipped when the groups
        // are built.
        mSectionsByClasses = SectionsProvider.getSections(classesByCareer);

        // getAllSectionsByClasses reads mSectionsByClasses, so the adapter can only be built after
        // the line above.
        mExpListAdapter = new SectionsByClassesLoadSectionsAdapter(getActivity(), getAllSectionsByClasses());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_section, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        displaySectionsByClasses();
    }

    private void displaySectionsByClasses(){
        // Runs from onViewCreated, so getView() is already set; the adapter gets the list view
        // before it becomes that view's adapter.
        ExpandableListView expListView = (ExpandableListView) getView().findViewById(R.id.section_expandable_list);

        mExpListAdapter.setListView(expListView);
        expListView.setAdapter(mExpListAdapter);
    }

    /**
     * Groups the sections of every class by "class name - career", sorted by that key
     */
    private Map<String, ArrayList<Section>> getAllSectionsByClasses(){
        // A TreeMap orders groups alphabetically by key, e.g. "Algebra - X" before "Physics - X".
        // Two classes that yield the same name and career key collapse into one entry, and the
        // later list replaces the earlier one.
        Map<String, ArrayList<Section>> result = new TreeMap<>();

        for(ArrayList<Section> s : mSectionsByClasses) {
            if(s != null && s.size() > 0) {
                // The first section supplies both the class name and the career for the group's
                // key.
                result.put(s.get(0).getName() + " - " + s.get(0).getCareer(), s);

                //First, set all the sections to unchecked so none is selected since the beginning
                for(Section section : s){
                    section.setChecked(false);
                }
            }
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requires a parent fragment whose view holds step_name and step3_indicator; while
        // resumed, this step shows itself as the current one.
        TextView stepName = (TextView) getParentFragment().getView().findViewById(R.id.step_name);
        stepName.setText(getResources().getString(R.string.step3_load_schedule_name));
        View stepIndicator = getParentFragment().getView().findViewById(R.id.step3_indicator);
        stepIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.step_indicator_selected));
    }

    @Override
    public void onPause() {
        super.onPause();
        View stepIndicator = getParentFragment().getView().findViewById(R.id.step3_indicator);
        // Returns the indicator to deselected, so only the resumed step shows as selected.
        stepIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.step_indicator_deselected));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The listener is the parent fragment, not the activity; a parent that does not
            // implement the interface fails here with a ClassCastException.
            mListener = (OnSectionsSelectedListener) getParentFragment();
        } catch(ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement OnSectionsSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached fragment keeps no reference to its parent; complete must not be
        // called after this point.
        mListener = null;
    }

    /**
     * Sends the checked sections to the parent fragment
     */
    public void complete(){
        // Reads the adapter's checked state, which started with every section unchecked in
        // getAllSectionsByClasses.
        mListener.onSectionsSelected(mExpListAdapter.getCheckedSections());
    }

    public interface OnSectionsSelectedListener{
        void onSectionsSelected(ArrayList<Section> sections);
    }
}
