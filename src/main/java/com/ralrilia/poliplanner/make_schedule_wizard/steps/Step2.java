/*
 * Second wizard step for one career: shows that career's classes grouped by semester in an
 * expandable list and reports the checked ones to the parent as passed classes. newInstance wraps
 * the career with Parceler. onCreate unwraps it, initializes its curriculum, then reads the
 * semester list and the classes per semester from the career and builds the adapter. Once the view
 * exists, the list view is found, handed to the adapter and given the adapter. While resumed, the
 * step titles the parent with the step-2 name plus the career code and marks its indicator.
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
import com.ralrilia.poliplanner.adapter.ClassBySemesterStep2Adapter;
import com.ralrilia.poliplanner.pojo.Career;
import com.ralrilia.poliplanner.pojo.Class;

import java.util.ArrayList;
import java.util.HashMap;

import org.parceler.Parcels;

public class Step2 extends Fragment {
    private ArrayList<String> mSemestersList;
    private HashMap<String, ArrayList<Class>> mClassesBySemester;
    private ClassBySemesterStep2Adapter mExpListAdapter;
    private ExpandableListView mExpListView;
    private Career mCareer;

    //Parent interface that this fragment communicates to.
    OnPassedClassesSelectedListener mClassesSelectedCallBack;

    public Step2() { }

    /**
     * The Bundle key used here must match the one that onCreate unwraps the career from.
     */
    public static Step2 newInstance(Career myCareer) {
        Step2 step2 = new Step2();

        Bundle args = new Bundle();
        args.putParcelable("mCareer", Parcels.wrap(myCareer));
        step2.setArguments(args);

        return step2;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance skips onCreate on configuration changes, so the career, curriculum
        // and adapter selections are kept instead of being rebuilt.
        setRetainInstance(true);

        mCareer = Parcels.unwrap(getArguments().getParcelable("mCareer"));
        // Runs before the semester and class lookups below, which are made on the same career
        // object.
        mCareer.initializeCurriculum(getActivity());

        mSemestersList = mCareer.getSemestersList(getActivity());
        mClassesBySemester = mCareer.allClassesBySemester(getActivity());

        // mExpListView is still unset here because no view exists yet; displayClassesBySemester
        // later supplies the real list view through setListView.
        mExpListAdapter = new ClassBySemesterStep2Adapter(getActivity(), mExpListView, mSemestersList, mClassesBySemester);
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView stepName = (TextView) getParentFragment().getView().findViewById(R.id.step_name);
        // The title combines the localized step name with the career code, separated by a space.
        stepName.setText(getResources().getString(R.string.step2_name) +  " " + mCareer.getCode());
        View stepIndicator = getParentFragment().getView().findViewById(R.id.step2_indicator);
        stepIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.step_indicator_selected));
    }

    @Override
    public void onPause() {
        super.onPause();
        View stepIndicator = getParentFragment().getView().findViewById(R.id.step2_indicator);
        stepIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.step_indicator_deselected));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.step2, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        displayClassesBySemester();
    }

    private void displayClassesBySemester(){
        // Found after onViewCreated, then passed to the adapter before the adapter is attached to
        // it.
        mExpListView = (ExpandableListView) getView().findViewById(R.id.class_expandable_list);

        mExpListAdapter.setListView(mExpListView);
        mExpListView.setAdapter(mExpListAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The callback is the parent fragment; a parent that does not implement the interface
            // fails here with a ClassCastException.
            mClassesSelectedCallBack = (OnPassedClassesSelectedListener) getParentFragment();
        } catch(ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement OnPassedClassesSelectedListener");
        }
    }

    /**
     * Sends the checked (passed) classes to the parent fragment
     */
    public void complete(){
        // Whatever the adapter reports as checked is forwarded unchanged through
        // onPassedClassesSelected.
        ArrayList<Class> passedClasses = mExpListAdapter.getCheckedClasses();
        mClassesSelectedCallBack.onPassedClassesSelected(passedClasses);
    }

    public interface OnPassedClassesSelectedListener{
        void onPassedClassesSelected(ArrayList<Class> selectedClasses);
    }
}
