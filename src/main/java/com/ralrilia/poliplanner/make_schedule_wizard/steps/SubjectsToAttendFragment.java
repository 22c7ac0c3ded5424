/*
 * Shows one list row per group of sections and lets the user mark each group as attended or not,
 * as one step nested inside a parent fragment. The map passed to newInstance travels through the
 * fragment arguments, and onCreate flattens its values into the list that the adapter displays. A
 * row click flips the willAttend flag on every section of that group, so the choice is stored in
 * the Section objects themselves and is seen by anyone holding the same objects. onResume and
 * onPause update the parent's step title and indicator, and complete() hands control back to the
 * parent through the listener set in onAttach.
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
import android.widget.ListView;
import android.widget.TextView;

import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.adapter.SubjectsToAttendAdapter;
import com.ralrilia.poliplanner.pojo.Section;

import java.util.ArrayList;
import java.util.HashMap;

public class SubjectsToAttendFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the map and onCreate reads it back.
     */
    private static final String ARG_SECTIONS_BY_CLASSES= "sectionsByClasseS";

    private OnSectionsToAttendSelectedListener mListener = null;
    /**
     * One inner list per map entry, in the map's iteration order; the map keys are not kept.
     */
    private ArrayList<ArrayList<Section>> mSectionsByClasses = null;

    public interface OnSectionsToAttendSelectedListener {
        public void onSectionsToAttend();
    }

    /**
     * Stores the map as a Serializable argument, so the fragment manager can hand it back when it
     * recreates the fragment.
     */
    public static SubjectsToAttendFragment newInstance(HashMap<String, ArrayList<Section>> mSectionsByClasses) {
        SubjectsToAttendFragment fragment = new SubjectsToAttendFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_SECTIONS_BY_CLASSES, mSectionsByClasses);
        fragment.setArguments(args);

        return fragment;
    }

    public SubjectsToAttendFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object, and with it the toggled sections in mSectionsByClasses, across
        // configuration changes.
        setRetainInstance(true);
        if (getArguments() != null) {
            HashMap<String, ArrayList<Section>> sectionsByClasses =
                    (HashMap<String, ArrayList<Section>>) getArguments().getSerializable(ARG_SECTIONS_BY_CLASSES);
            // Without arguments the list stays null, and displayClasses then builds the adapter
            // from null.
            mSectionsByClasses = new ArrayList(sectionsByClasses.values());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requires the parent fragment's view to exist and to contain step_name and
        // step6_indicator, so this step only works nested in that parent.
        TextView stepName =
                (TextView) getParentFragment().getView().findViewById(R.id.step_name);
        stepName.setText(getResources().getString(R.string.step6_name));

        View stepIndicator =
                getParentFragment().getView().findViewById(R.id.step6_indicator);
        stepIndicator.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.step_indicator_selected));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the highlight set in onResume, so the indicator is highlighted only while this
        // step is resumed.
        View stepIndicator =
                getParentFragment().getView().findViewById(R.id.step6_indicator);
        stepIndicator.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.step_indicator_deselected));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_subjects_to_attend, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after inflation because displayClasses finds the list through getView(), which is
        // null before onCreateView returns.
        displayClasses();
    }

    private void displayClasses() {
        /* Reference to the listview */
        final ListView listView = (ListView)getView().findViewById(R.id.lv);

        /* Make items not focusable */
        listView.setItemsCanFocus(false);

        /* Make items checkeable */
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        /* Create array adapter for the listview */
        final SubjectsToAttendAdapter adapter =  new SubjectsToAttendAdapter(getContext(), mSectionsByClasses);

        /* Set array adapter to the listview */
        listView.setAdapter(adapter);

        /* Set onclick listener for the listitems */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                /* Get info of the item of the listview that was selected */
                ArrayList<Section> section = (ArrayList<Section>) parent.getItemAtPosition(position);

                /* Update selected item state (check and uncheck them) */
                boolean newState = !section.get(0).willAttend();
                // newState comes from the first section only, so a mixed group becomes uniform: if
                // section 0 is not attended, every section in the group becomes attended. Each
                // group must hold at least one section for get(0) to succeed.
                for (int i = 0; i < section.size(); ++i) {
                    section.get(i).setWillAttend(newState);
                }

                // Redraws the rows so their checked look follows the changed willAttend flags,
                // which live outside the ListView's own choice state.
                adapter.notifyDataSetChanged();
                listView.refreshDrawableState();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The listener is the parent fragment, not the hosting activity, so this step must be
            // nested in a fragment that implements the interface.
            mListener = (OnSectionsToAttendSelectedListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnSectionsSelectedListener");
        }
    }

    /**
     * Tells the parent this step is finished; mListener is set only in onAttach, so this must not
     * be called before the fragment is attached.
     */
    public void complete() {
        mListener.onSectionsToAttend();
    }

}
