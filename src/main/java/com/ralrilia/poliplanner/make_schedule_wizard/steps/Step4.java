/*
 * Final wizard step: shows the sections of each class chosen to take, grouped under a sorted
 * "class name - career" key, and reports the checked sections per class to the parent fragment.
 * onCreate reads the classes from the arguments, builds the sorted map and creates the adapter,
 * and the list view is attached once the view exists. Sections keep whatever checked flags they
 * arrive with, because nothing here resets them. onResume sets the title and marks the step-5
 * indicator; onPause closes the adapter and deselects that indicator.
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
import com.ralrilia.poliplanner.adapter.SectionsByClassesAdapter;
import com.ralrilia.poliplanner.pojo.Section;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Step4 extends Fragment {
    private static final String ARG_CLASSES_TO_TAKE = "classesToTake";

    private SectionsByClassesAdapter mExpListAdapter;

    private ArrayList<ArrayList<Section>> mClassesToTake;
    private ExpandableListView mExpListView;
    private Map<String, ArrayList<Section>> mSectionsByClasses;

    //Parent interface that this fragment communicates to.
    private OnSectionsSelectedListener mListener;

    public Step4() {}

    /**
     * The section lists travel as a serializable argument, so Section must be serializable for
     * them to survive the fragment being recreated.
     */
    public static Step4 newInstance(ArrayList<ArrayList<Section>> classesToTake) {
        Step4 step4 = new Step4();

        Bundle args = new Bundle();
        args.putSerializable(ARG_CLASSES_TO_TAKE, classesToTake);
        step4.setArguments(args);

        return step4;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance skips onCreate on configuration changes, so the map and the
        // adapter's checked state persist across rotation.
        setRetainInstance(true);

        // Everything is built from the arguments, which newInstance always supplies.
        if (getArguments() != null) {
            mClassesToTake =  (ArrayList<ArrayList<Section>>) getArguments().getSerializable(ARG_CLASSES_TO_TAKE);
            mSectionsByClasses = getAllSectionsByClasses();

            // mExpListView is still unset here because no view exists yet;
            // displaySectionsByClasses supplies the real list view through setListView.
            mExpListAdapter = new SectionsByClassesAdapter(getActivity(), mExpListView, mSectionsByClasses);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView stepName = (TextView) getParentFragment().getView().findViewById(R.id.step_name);
        stepName.setText(getResources().getString(R.string.step5_name));
        View stepIndicator = getParentFragment().getView().findViewById(R.id.step5_indicator);
        stepIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.step_indicator_selected));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the adapter every time this step leaves the foreground, before the indicator is
        // reset.
        mExpListAdapter.close();
        View stepIndicator = getParentFragment().getView().findViewById(R.id.step5_indicator);
        stepIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.step_indicator_deselected));
    }

    /**
     * Groups the sections of every class to take by "class name - career", sorted by that key
     */
    private Map<String, ArrayList<Section>> getAllSectionsByClasses(){
        // A TreeMap orders groups alphabetically by key, e.g. "Algebra - X" before "Physics - X".
        // Two classes that yield the same key collapse into one entry, and the later list replaces
        // the earlier one.
        Map<String, ArrayList<Section>> result = new TreeMap<>();

        for(ArrayList<Section> s : mClassesToTake) {
            if(s != null && s.size() > 0) {
                // The first section of each class supplies both the class name and the career for
                // the key; null or empty lists are skipped.
                result.put(s.get(0).getName() + " - " + s.get(0).getCareer(), s);
            }
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.step4, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        displaySectionsByClasses();
    }

    private void displaySectionsByClasses(){
        // Runs from onViewCreated, so getView() is already set; the adapter gets the list view
        // before it becomes that view's adapter.
        mExpListView = (ExpandableListView) getView().findViewById(R.id.section_expandable_list);

        mExpListAdapter.setListView(mExpListView);
        mExpListView.setAdapter(mExpListAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The listener is the parent fragment; a parent that does not implement the interface
            // fails here with a ClassCastException.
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
     * Sends the checked sections, grouped by class, to the parent fragment
     */
    public void complete(){
        // The result is a HashMap, so its iteration order does not follow the sorted order shown
        // in the list.
        mListener.onSectionsSelected(mExpListAdapter.getCheckedSectionsByClasses());
    }

    public interface OnSectionsSelectedListener{
        void onSectionsSelected(HashMap<String, ArrayList<Section>> sectionsByClasses);
    }
}
