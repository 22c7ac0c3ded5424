/*
 * Shows every class of one career, grouped by semester, in an expandable list, and on complete()
 * passes the checked classes, sorted by name, to the parent fragment. The Career arrives in the
 * arguments Bundle, wrapped with Parceler by newInstance. onCreate unwraps it, loads its
 * curriculum and builds the adapter, and onViewCreated binds that adapter to the list view. While
 * resumed, it labels the parent's step header with the career code and highlights the step-2
 * indicator.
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
import com.ralrilia.poliplanner.adapter.ClassBySemesterStep2Adapter;
import com.ralrilia.poliplanner.pojo.Career;
import com.ralrilia.poliplanner.pojo.Class;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.parceler.Parcels;

public class SelectClassFragment extends Fragment {
    private OnClassesSelectedListener mListener;
    private Career mCareer;
    private HashMap<String,ArrayList<Class>> mClassesBySemester;
    private ArrayList<String> mSemestersList;
    private ClassBySemesterStep2Adapter mExpListAdapter;
    private ExpandableListView mExpListView;

    public interface OnClassesSelectedListener {
        void onClassesSelected(ArrayList<Class> selectedClasses);
    }

    /**
     * Each career gets its own instance, with the career wrapped under "mCareer" in the arguments
     * so it is restored along with them.
     */
    public static SelectClassFragment newInstance(Career career) {
        SelectClassFragment step = new SelectClassFragment();
        Bundle args = new Bundle();
        args.putParcelable("mCareer", Parcels.wrap(career));
        step.setArguments(args);
        return step;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the adapter built below is kept across configuration changes.
        setRetainInstance(true);

        mCareer = Parcels.unwrap(getArguments().getParcelable("mCareer"));
        mCareer.initializeCurriculum(getActivity());
        mSemestersList = mCareer.getSemestersList(getActivity());
        mClassesBySemester = mCareer.allClassesBySemester(getActivity());
        // mExpListView is still null at this point; displayClassesBySemester passes the real view
        // through setListView once it exists.
        mExpListAdapter = new ClassBySemesterStep2Adapter(getActivity(),
                mExpListView, mSemestersList, mClassesBySemester);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_select_class,container,false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads views from the parent's layout, so this fragment must be hosted as a child of a
        // fragment whose layout has step_name and step2_indicator.
        TextView stepName = (TextView) getParentFragment().getView().findViewById(R.id.step_name);
        stepName.setText(getResources().getString(R.string.step2_load_schedule_name)+" "+ mCareer.getCode());
        View stepIndicator = getParentFragment().getView().findViewById(R.id.step2_indicator);
        stepIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.step_indicator_selected));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the highlight that onResume set.
        View stepIndicator = getParentFragment().getView().findViewById(R.id.step2_indicator);
        stepIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.step_indicator_deselected));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        displayClassesBySemester();
    }

    private void displayClassesBySemester() {
        this.mExpListView = (ExpandableListView) getView().findViewById(R.id.class_expandable_list);
        mExpListAdapter.setListView(mExpListView);
        mExpListView.setAdapter(mExpListAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The listener is the parent fragment, not the activity; a parent that does not
            // implement it fails here.
            mListener = (OnClassesSelectedListener) getParentFragment();
        }
        catch(ClassCastException ex) {
            throw new ClassCastException(context.toString()
                    + " must implement OnPassedClassesSelectedListener");
        }
    }

    /**
     * Called by the parent's Next button; the list is sorted by class name before it goes to
     * onClassesSelected.
     */
    public void complete() {
        ArrayList<Class> selectedClasses = mExpListAdapter.getCheckedClasses();
        Collections.sort(selectedClasses, new Comparator<Class>() {
            @Override
            public int compare(Class c1, Class c2) {
                return c1.getName().compareTo(c2.getName());
            }
        });
        mListener.onClassesSelected(selectedClasses);
    }
}
