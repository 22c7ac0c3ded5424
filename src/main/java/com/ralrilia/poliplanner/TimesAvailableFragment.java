/*
 * Keeps, for each week day, a list of time ranges when the user is available, and shows all of
 * them in one flat list. The per-day lists live in mAvailableTimesByDay, which comes from the
 * saved bundle or from the file in onCreateView. The adapter holds the same range objects, day by
 * day, and every change updates both. Three inner listeners handle the changes: the button and a
 * picker add a range, a tap and a picker edit one, and a long press with a dialog removes one. Add
 * and edit first check the range's order and whether it overlaps. The lists are saved as JSON on
 * pause and in complete(), which also passes them to the parent fragment.
 */
package com.ralrilia.poliplanner;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.borax12.materialdaterangepicker.time.RadialPickerLayout;
import com.borax12.materialdaterangepicker.time.TimePickerDialog;
import com.ralrilia.poliplanner.adapter.AvailableTimeAdapter;
import com.ralrilia.poliplanner.make_schedule_wizard.WizardFragment;
import com.ralrilia.poliplanner.pojo.AvailableTime;
import com.ralrilia.poliplanner.pojo.Day;
import com.ralrilia.poliplanner.pojo.Section;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class TimesAvailableFragment extends Fragment{
    /**
     * The parent fragment must implement this, and it gets the whole per-day list when complete()
     * runs.
     */
    public interface OnTimeAvailableListener {
        public void onTimeAvailable(ArrayList<ArrayList<AvailableTime>> availableTimes);
    }


    /**
     * Both the add and the edit picker are shown under this tag, so onCreateView can find
     * whichever one is still open after recreation.
     */
    protected static final String TAG_TIMEPICKER = "TimePickerDialog";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String KEY_TIMES_AVAILABLE = "keyTimesAvailable";
    private static final String KEY_EDIT_AVAILABLE_TIME = "keyEditAvailableTime";

    private OnTimeAvailableListener mListener;

    private TimeRangeEditClikListener mEditListener;
    private TimeRangeAddClickListener mAddListener;
    private TimeRangeRemoveClickListener mRemoveListener;

    /**
     * The outer index is the week day: the defaults use index i as the day, and lookups use
     * get(getWeekDay()). Each inner list is kept sorted by start time.
     */
    private ArrayList<ArrayList<AvailableTime>> mAvailableTimesByDay = null;

    /**
     * The range the edit picker is changing. It is kept in the bundle so a picker that survives
     * recreation still edits the right item.
     */
    private AvailableTime mEditAvailableTime;
    protected AvailableTimeAdapter mAdapter = null;

    /**
     * Created on the first add or edit, because it needs a Context.
     */
    private Day mDay = null;


    public TimesAvailableFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If there is no parent, null is cast and mListener stays null; complete() checks for
            // that.
            mListener = (OnTimeAvailableListener)getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString() + " must implement OnTimeAvailableListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new AvailableTimeAdapter(getContext());

        mEditListener = new TimeRangeEditClikListener();
        mRemoveListener = new TimeRangeRemoveClickListener();
        mAddListener = new TimeRangeAddClickListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The parent's view must contain step_name and step3_indicator. Setting them on every
        // resume marks this step as the current one.
        TextView stepName = (TextView)getParentFragment().getView().findViewById(R.id.step_name);
        stepName.setText(getResources().getString(R.string.step3_name));

        View stepIndicator = getParentFragment().getView().findViewById(R.id.step3_indicator);
        stepIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.step_indicator_selected));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause, so the file keeps the edits even if complete() never runs. The
        // next fresh creation reads it in readAvailableTimes.
        WizardFragment.write(getContext(), new Gson().toJson(mAvailableTimesByDay), "availableTimesFile");

        View stepIndicator = getParentFragment().getView().findViewById(R.id.step3_indicator);
        stepIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.step_indicator_deselected));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Restored in onCreateView()
        outState.putSerializable(KEY_TIMES_AVAILABLE, mAvailableTimesByDay);
        outState.putSerializable(KEY_EDIT_AVAILABLE_TIME, mEditAvailableTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_times_available, container, false);

        ListView listView = (ListView)rootView.findViewById(R.id.times_list_view);


        TimePickerDialog tpd;

        //If onSaveInstanceState()
        if(savedInstanceState != null) {
            // Saved state takes priority over the file, so unsaved edits survive rotation.
            mAvailableTimesByDay = (ArrayList<ArrayList<AvailableTime>>) savedInstanceState.getSerializable(KEY_TIMES_AVAILABLE);

            mEditAvailableTime = (AvailableTime)savedInstanceState.getSerializable(KEY_EDIT_AVAILABLE_TIME);
            // The picker is shown through the activity's framework fragment manager, so it is
            // looked up there. The codes 100 and 101 are the types given to newInstance by the add
            // and edit listeners.
            tpd = (TimePickerDialog)getActivity().getFragmentManager().findFragmentByTag(TAG_TIMEPICKER);
            if(tpd != null) {
                //Reattach the listener of a picker that survived the recreation
                switch (tpd.getType()) {
                    case 100: //add picker
                        tpd.setOnTimeSetListener(mAddListener);
                        break;
                    case 101: //edit picker
                        tpd.setOnTimeSetListener(mEditListener);
                        break;
                }
            }
        } else {
            mAvailableTimesByDay = readAvailableTimes();
        }

        // The adapter is created in onCreate, so it is rebuilt from the model each time the view
        // is created.
        refillAdapter();

        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(mEditListener);
        listView.setOnItemLongClickListener(mRemoveListener);

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(mAddListener);

        return rootView;
    }


    /**
     * One instance both opens the edit picker on a tap and receives the picked times.
     */
    private class TimeRangeEditClikListener implements AdapterView.OnItemClickListener, TimePickerDialog.OnTimeSetListener {
        private Calendar mEditCalFrom;
        private Calendar mEditCalTo;


        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            if(mDay == null) mDay = new Day(getContext());
            // The adapter item is the same object as the one in the day list, so the in-place edit
            // below shows in both.
            mEditAvailableTime = mAdapter.getItem(pos);
            mEditCalFrom = mEditAvailableTime.getFrom();
            mEditCalTo = mEditAvailableTime.getTo();

            // The picker starts at the range's current start and end, in 24-hour mode, with type
            // 101.
            TimePickerDialog tpd = TimePickerDialog.newInstance(
                    getContext(),
                    this,
                    mEditCalFrom.get(Calendar.HOUR_OF_DAY), mEditCalFrom.get(Calendar.MINUTE), true, mEditCalTo.get(Calendar.HOUR_OF_DAY), mEditCalTo.get(Calendar.MINUTE),
                    101,
                    mDay.getDay(mEditAvailableTime.getWeekDay()));
            tpd.show(getActivity().getFragmentManager(), TAG_TIMEPICKER);
        }

        @Override
        public void onTimeSet(RadialPickerLayout view, int day, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd) {
            // Rejects an end that is not after the start. For example, 10:00–9:30 fails, and so
            // does 9:00–9:00, because the comparison counts equal times as greater.
            if(isGreaterThan(hourOfDay, minute, hourOfDayEnd, minuteEnd)) {
                Toast.makeText(getContext(), "Planeas salir antes y entrar despues (?", Toast.LENGTH_LONG).show();
                return;
            }

            // Only hour and minute matter, because isGreaterThan reads only those fields.
            final Calendar calFrom = Calendar.getInstance(Locale.ENGLISH);
            calFrom.set(0, 0, 0, hourOfDay, minute, 0);

            final Calendar calTo = Calendar.getInstance(Locale.ENGLISH);
            calTo.set(0, 0, 0, hourOfDayEnd, minuteEnd, 0);

            // The day comes from the edited range and not from the picker's day argument, so an
            // edit keeps the range on its day.
            ArrayList<AvailableTime> availableTimesOfDay = mAvailableTimesByDay.get(mEditAvailableTime.getWeekDay());

            for (AvailableTime availableTime : availableTimesOfDay){
                // The range being edited is skipped. The three tests reject a new range that lies
                // inside an existing one, or that covers an existing range's start or end. The
                // tests are inclusive, so with 7:30–12:00 already present, 12:00–14:00 is rejected
                // by the third test (12:00 ≥ 12:00 and 14:00 ≥ 12:00).
                if(availableTime.equals(mEditAvailableTime) == false
                        && ((isGreaterThan(calFrom, availableTime.getFrom()) && isGreaterThan(availableTime.getTo(), calTo))
                        || (isGreaterThan(availableTime.getFrom(), calFrom) && isGreaterThan(calTo, availableTime.getFrom()))
                        || (isGreaterThan(availableTime.getTo(), calFrom) && isGreaterThan(calTo, availableTime.getTo())))){
                    Toast.makeText(getContext(), "Verifique que el rango no se solape con otro del mismo dia", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Written only after all checks pass, so a rejected edit leaves the stored range
            // unchanged.
            mEditAvailableTime.getFrom().set(0, 0, 0, hourOfDay, minute, 0);
            mEditAvailableTime.getTo().set(0, 0, 0, hourOfDayEnd, minuteEnd, 0);

            //Order the ArrayList<AvailableTime> of a day
            Collections.sort(availableTimesOfDay, new Comparator<AvailableTime>() {
                @Override
                public int compare(AvailableTime availableTime, AvailableTime availableTime2) {
                    int returnVal = 0;

                    if (availableTime.getFrom().after(availableTime2.getFrom())) {
                        returnVal = 1;
                    } else if (availableTime.getFrom().before(availableTime2.getFrom())) {
                        returnVal = -1;
                    }

                    return returnVal;
                }
            });

            //Refill the adapter day by day, so it keeps the new order of the day
            refillAdapter();
            mAdapter.notifyDataSetChanged();
        }
    }

    /* Empties the adapter and adds each day's ranges in day order */
    private void refillAdapter() {
        // The lists are added in outer-index order, so the adapter is grouped by week day and
        // sorted within each day, which the add listener's insertion math relies on.
        mAdapter.clear();
        for (ArrayList<AvailableTime> availableTimes : mAvailableTimesByDay) {
            mAdapter.addAll(availableTimes);
        }
    }

    private class TimeRangeAddClickListener implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {

        @Override
        public void onClick(View view) {
            // Opens with a default range of 7:30–23:30 and type 100. The day is picked in the
            // dialog and arrives as onTimeSet's day argument.
            TimePickerDialog tpd = TimePickerDialog.newInstance(
                    getContext(),
                    this,
                    7, 30, true, 23, 30,
                    100);
            tpd.show(getActivity().getFragmentManager(), TAG_TIMEPICKER);
        }

        @Override
        public void onTimeSet(RadialPickerLayout view, int day, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd) {
            if(isGreaterThan(hourOfDay, minute, hourOfDayEnd, minuteEnd)) {
                Toast.makeText(getContext(), "Planeas salir antes y entrar despues (?", Toast.LENGTH_LONG).show();
                return;
            }

            if(mDay == null) mDay = new Day(getContext());

            final Calendar calFrom = Calendar.getInstance(Locale.ENGLISH);
            calFrom.set(0, 0, 0, hourOfDay, minute, 0);

            final Calendar calTo = Calendar.getInstance(Locale.ENGLISH);
            calTo.set(0, 0, 0, hourOfDayEnd, minuteEnd, 0);

            // The day picked in the dialog indexes the outer list directly.
            ArrayList<AvailableTime> availableTimesOfDay = mAvailableTimesByDay.get(day);

            for (AvailableTime availableTime : availableTimesOfDay){
                // The same inclusive overlap test as in edit, with no range skipped.
                if( ((isGreaterThan(calFrom, availableTime.getFrom()) && isGreaterThan(availableTime.getTo(), calTo))
                        || (isGreaterThan(availableTime.getFrom(), calFrom) && isGreaterThan(calTo, availableTime.getFrom()))
                        || (isGreaterThan(availableTime.getTo(), calFrom) && isGreaterThan(calTo, availableTime.getTo())))){
                    Toast.makeText(getContext(), "Verifique que el rango no se solape con otro del mismo dia", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            AvailableTime newAvailableTime =  new AvailableTime(day, calFrom,  calTo);
            // Finds the first range whose start is at or after the new start and inserts before
            // it. For example, with 7:30–9:00 and 14:00–16:00, a new 10:00–12:00 goes in at index
            // 1.
            int indexInsertion = 0;

            if(availableTimesOfDay.size() != 0) {
                for (indexInsertion = 0; indexInsertion < availableTimesOfDay.size(); indexInsertion++){
                    AvailableTime availableTime = availableTimesOfDay.get(indexInsertion);
                    if(isGreaterThan(availableTime.getFrom(), calFrom)){
                        availableTimesOfDay.add(indexInsertion, newAvailableTime);
                        break;
                    }
                }

                // This is true only if the loop ended without a break, with the index equal to the
                // old size, so the range is appended. After a break the list has grown by one.
                if(indexInsertion == availableTimesOfDay.size()){
                    availableTimesOfDay.add(newAvailableTime);
                }
            } else {
                availableTimesOfDay.add(newAvailableTime);
            }

            //Insert on adapter
            int indexInsertionAdapter = 0;
            // Finds where this day's block begins in the adapter: the first item whose day is at
            // or after the new day, or the end.
            for(; indexInsertionAdapter < mAdapter.getCount(); indexInsertionAdapter++){
                AvailableTime x = mAdapter.getItem(indexInsertionAdapter);
                if(x.getWeekDay() >= day){
                    break;
                }
            }
            // Adds the position within the day. For example, if day 0 has one range and day 1 has
            // two, a new day-1 range at index 1 goes to adapter position 1 + 1 = 2.
            indexInsertionAdapter += indexInsertion;
            mAdapter.insert(newAvailableTime, indexInsertionAdapter);
        }
    }

    private class TimeRangeRemoveClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int pos, long id) {
            // Asks for confirmation first. pos is final so the dialog's callback can use it.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Eliminar")
                    .setMessage("Desea eliminar este rango?")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //Remove from list
                            AvailableTime availableTime = mAdapter.getItem(pos);
                            mAdapter.remove(availableTime);

                            //Remove from mAvailableTimesByDay
                            ArrayList<AvailableTime> availableTimes = mAvailableTimesByDay.get(availableTime.getWeekDay());
                            // List.remove(Object) matches by equals and removes the first match
                            // from the range's own day list.
                            availableTimes.remove(availableTime);

                            mAdapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton("Cancelar", null);
            builder.show();

            // Returning true consumes the long press, so no item click follows it.
            return true;
        }
    }


    /**
     * True when the first time is at or after the second; for example, (9, 0, 9, 0) and (10, 0, 9,
     * 30) both return true.
     */
    public static boolean isGreaterThan(int h1, int m1, int h2, int m2) {
        return (h1 > h2) || (h1 == h2 && m1 >= m2);
    }

    /**
     * Compares only hour and minute, so the date fields do not matter.
     */
    public static boolean isGreaterThan(Calendar cal1, Calendar cal2) {
        int h1 = cal1.get(Calendar.HOUR_OF_DAY);
        int m1 = cal1.get(Calendar.MINUTE);
        int h2 = cal2.get(Calendar.HOUR_OF_DAY);
        int m2 = cal2.get(Calendar.MINUTE);
        return isGreaterThan(h1, m1, h2, m2);
    }

    /**
     * Called from outside the fragment. It saves the lists, then passes them to the parent if one
     * was attached.
     */
    public void complete() {
        //Save available times
        WizardFragment.write(getContext(), new Gson().toJson(mAvailableTimesByDay), "availableTimesFile");

        if(mListener != null) mListener.onTimeAvailable(mAvailableTimesByDay);
    }

    /**
     * Expects the file to hold one serialized String containing JSON. The TypeToken gives Gson the
     * nested generic type. Any failure, such as a missing file or a bad cast, falls back to the
     * defaults and writes them.
     */
    private ArrayList<ArrayList<AvailableTime>> readAvailableTimes() {
        ArrayList<ArrayList<AvailableTime>> availableTimes = null;
        ObjectInputStream ois = null;
        FileInputStream fis = null;

        try {
            fis = getContext().openFileInput("availableTimesFile");
            ois = new ObjectInputStream(fis);
            String availableTimesJson = (String)ois.readObject();
            Type type = new TypeToken<ArrayList<ArrayList<AvailableTime>>>(){}.getType();
            availableTimes = new Gson().fromJson(availableTimesJson, type);
        } catch (Exception e) {
            //File doesn't exist or can't be read
            availableTimes = getDefaultAvailableTime();

            //Serialize and save
            WizardFragment.write(getContext(), new Gson().toJson(availableTimes), "availableTimesFile");
        } finally {
            // Closing the ObjectInputStream also closes the FileInputStream under it. The file
            // stream is closed on its own only if the object stream was never built.
            if(ois != null) {
                try {
                    ois.close();
                } catch(IOException ioe) {}
            } else if(fis != null) {
                try {
                    fis.close();
                } catch(IOException ioe) {}
            }
        }

        return availableTimes;
    }

    /**
     * Builds one range of 7:30–23:30 for each of Section.TOTAL_DAYS days, with index i as the week
     * day.
     */
    private ArrayList<ArrayList<AvailableTime>> getDefaultAvailableTime() {
        ArrayList<ArrayList<AvailableTime>> availableTimesByDay = new ArrayList<>();

        for(int i = 0; i < Section.TOTAL_DAYS; i++){
            Calendar excelInitTime = Calendar.getInstance(Locale.ENGLISH);
            // This set call leaves seconds and milliseconds at the current time's values.
            // isGreaterThan reads only hour and minute.
            excelInitTime.set(0, 0, 0, 7, 30);

            Calendar excelFinalTime = Calendar.getInstance(Locale.ENGLISH);
            excelFinalTime.set(0, 0, 0, 23, 30);

            ArrayList<AvailableTime> availableTimes = new ArrayList<>();
            availableTimes.add(new AvailableTime(i, excelInitTime, excelFinalTime));

            availableTimesByDay.add(availableTimes);
        }

        return availableTimesByDay;
    }

}
