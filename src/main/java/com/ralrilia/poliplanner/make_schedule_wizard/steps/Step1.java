/*
 * First wizard step: lists every career, lets the user toggle careers on and off, and hands the
 * checked ones to the parent fragment. onCreate loads the careers on first creation, or reuses the
 * list that onSaveInstanceState stored. The adapter wraps that list and onViewCreated attaches it.
 * Selection is kept as a flag on each Career object, so complete only has to filter mCareersList.
 * While resumed, the step sets the parent's title, marks the step-1 indicator and hides the
 * parent's back button; onPause undoes the indicator and the button.
 */
package com.ralrilia.poliplanner.make_schedule_wizard.steps;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.adapter.CareersAdapter;
import com.ralrilia.poliplanner.pojo.Career;

import java.util.ArrayList;

public class Step1 extends Fragment {

    public Step1() { }

    private ListView mCareersListView;
    private CareersAdapter mCareersListViewAdapter;
    /**
     * Shared by the adapter, complete and onSaveInstanceState, so the checked flags stored on
     * these careers are the whole selection state.
     */
    private ArrayList<Career> mCareersList;

    //Parent interface that this fragment communicates to.
    private OnCareersSelectedListener mCareersSelectedCallBack;

    private static final String STATE_CAREERS_LIST = "mCareersList";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No saved state means this is the first creation, so the careers are loaded through the
        // activity. After recreation, the list saved in onSaveInstanceState is reused instead of
        // being loaded again.
        if(savedInstanceState == null) {
            //Load all the careers
           mCareersList = Career.allCareers(getActivity());
        } else {
            mCareersList = (ArrayList<Career>) savedInstanceState.getSerializable(STATE_CAREERS_LIST);
        }

        // Built before any view exists; displayCareers attaches it once the view has been created.
        mCareersListViewAdapter = new CareersAdapter(getActivity(), mCareersList);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Needs the parent's view to hold step_name, step1_indicator and back_button; the first
        // step has nothing to go back to, so the back button is hidden below.
        TextView stepName = (TextView) getParentFragment().getView().findViewById(R.id.step_name);
        stepName.setText(getResources().getString(R.string.step1_name));
        View stepIndicator = getParentFragment().getView().findViewById(R.id.step1_indicator);
        stepIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.step_indicator_selected));

        //INVISIBLE hides the button but keeps its space in the layout
        Button backButton = (Button) getParentFragment().getView().findViewById(R.id.back_button);
        backButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        View stepIndicator = getParentFragment().getView().findViewById(R.id.step1_indicator);
        stepIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.step_indicator_deselected));

        Button backButton = (Button) getParentFragment().getView().findViewById(R.id.back_button);
        // Shows the back button again so that later steps can use it.
        backButton.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        displayCareers();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the careers list so that onCreate can restore it after the fragment is recreated.
        outState.putSerializable(STATE_CAREERS_LIST, mCareersList);
    }

    /**
     * Displays the list of all the careers
     * Clicking a career toggles its checked state
     */
    private void displayCareers(){
        mCareersListView = (ListView) getView().findViewById(R.id.lv);
        // Keeps the child views of a row from taking focus, so taps reach the item click listener
        // below.
        mCareersListView.setItemsCanFocus(false);
        mCareersListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mCareersListView.setAdapter(mCareersListViewAdapter);

        mCareersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the flag on the career at the tapped position; tapping a checked career
                // unchecks it. Several careers can be checked, because complete collects every
                // career whose flag is set.
                Career selected = (Career) mCareersListViewAdapter.getItem(position);

                selected.setChecked(!selected.isChecked());
                // Redraws the rows so that the new checked state becomes visible.
                mCareersListViewAdapter.notifyDataSetChanged();
                mCareersListView.refreshDrawableState();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The callback is the parent fragment; a parent that does not implement
            // OnCareersSelectedListener fails here with a ClassCastException.
            mCareersSelectedCallBack = (OnCareersSelectedListener) getParentFragment();
        } catch(ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement OnPassedClassesSelectedListener");
        }
    }

    /**
     * Sends the checked careers to the parent fragment
     */
    public void complete(){
        //Creates a new list to only return the selected careers
        ArrayList<Career> selectedCareers = new ArrayList<>();

        //Gets the selected objects from the selection list
        for(Career career : mCareersList) {
            // Keeps list order: if careers 1 and 3 of three are checked, the result is [career 1,
            // career 3]. With none checked, an empty list is sent.
            if(career.isChecked()){
                selectedCareers.add(career);
            }
        }

        mCareersSelectedCallBack.onCareersSelected(selectedCareers);
    }

    /*
    The parent fragment should implement this interface so this fragment can deliver its results.
     */
    public interface OnCareersSelectedListener{
        void onCareersSelected(ArrayList<Career> selectedCareers);
    }
}
