/*
 * Runs the schedule-building wizard as a stack of child fragments: each step is swapped into
 * R.id.fragment_container and pushed on the child back stack under the decimal string of a layout
 * id, and next() parses the top entry's name to decide what to do. Most steps are finished by
 * calling their complete(), which calls back into one of the listener methods here; those store
 * the step's result in a field and load the next step, with Step2 and Step3 repeated once per
 * selected career. Step3 needs the schedule workbook open, so a dialog first offers a saved path,
 * a file chooser or a download, each ending in loadStep3. Files are written through write() as
 * Gson JSON strings inside Java serialization, in private app storage.
 */
package com.ralrilia.poliplanner.make_schedule_wizard;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilia.poliplanner.CalendarExamsFragment;
import com.ralrilia.poliplanner.MainActivity;
import com.ralrilia.poliplanner.MyFragment;
import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.SectionsTakenFragment;
import com.ralrilia.poliplanner.TimesAvailableFragment;
import com.ralrilia.poliplanner.data.ScheduleContract;
import com.ralrilia.poliplanner.f_chooser.FileChooser;
import com.ralrilia.poliplanner.home.HomeFragment;
import com.ralrilia.poliplanner.make_schedule_wizard.steps.Step1;
import com.ralrilia.poliplanner.make_schedule_wizard.steps.Step2;
import com.ralrilia.poliplanner.make_schedule_wizard.steps.Step3;
import com.ralrilia.poliplanner.make_schedule_wizard.steps.Step4;
import com.ralrilia.poliplanner.make_schedule_wizard.steps.SubjectsToAttendFragment;
import com.ralrilia.poliplanner.pojo.AvailableTime;
import com.ralrilia.poliplanner.pojo.Career;
import com.ralrilia.poliplanner.pojo.Path;
import com.ralrilia.poliplanner.pojo.Section;
import com.ralrilia.poliplanner.task.GetBestScheduleTask;
import com.ralrilia.poliplanner.task.GetScheduleTask;
import com.ralrilia.poliplanner.task.OpenWorkbookTask;
import com.ralrilia.poliplanner.task.ReadSectionsTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements each step's listener interface so the step fragments can hand their results back to
 * this host, which owns the step order.
 */
public class WizardFragment extends MyFragment
        implements Step2.OnPassedClassesSelectedListener,
        TimesAvailableFragment.OnTimeAvailableListener,
        Step1.OnCareersSelectedListener,
        Step3.OnClassesToTakeSelectedListener,
        Step4.OnSectionsSelectedListener,
        SectionsTakenFragment.OnBestScheduleListener,
        SubjectsToAttendFragment.OnSectionsToAttendSelectedListener{

    /**
     * Upper bound checked in onSectionsSelected against classesToTakeCount; 9 counted classes are
     * rejected, 8 pass. The toast there spells out 8 as text, so the two must change together.
     */
    private static final int MAX_CLASSES_ALLOWED = 8;

    /**
     * These three fields and selectedCareers are the only state written to the saved Bundle. The
     * others live only as long as the retained instance does.
     */
    private HashMap<Career, ArrayList<com.ralrilia.poliplanner.pojo.Class>> passedClassesByCareer;
    /**
     * Keyed by getCareer() of the first section in the first class list that Step3 returned, so a
     * career whose Step3 selection was empty gets no entry here. Cleared whenever the careers are
     * chosen again.
     */
    private HashMap<String, ArrayList<ArrayList<Section>>> mClassesToTakeByCaree;
    /**
     * Set in onTimeAvailable and passed to every ReadSectionsTask started by loadStep3.
     */
    private ArrayList<ArrayList<AvailableTime>> mAvailableTimesByDay;
    /**
     * Set only when onSectionsSelected counts between 1 and 8 classes; both
     * SubjectsToAttendFragment and SectionsTakenFragment are built from it.
     */
    private HashMap<String, ArrayList<Section>> mSectionsToTakeByClasses;
    /**
     * Null until SectionsTakenFragment calls onBestSchedule; the weekly view, the exams calendar
     * and the saved file all use it.
     */
    private ArrayList<Section> mSectionsTaken;
    /**
     * The list order sets the order in which the per-career Step2 and Step3 screens appear.
     */
    private ArrayList<Career> selectedCareers;
    /**
     * Career whose Step2 or Step3 is loaded next; loadStep2 and loadStep3 read it, so the
     * callbacks set it before calling them.
     */
    private Career currentCareer;
    /**
     * The callbacks recompute it from the back stack through countSteps, because Back can pop
     * per-career steps and leave a stored counter pointing at the wrong career.
     */
    private int currentCareerIndex;
    /**
     * Workbook path handed to OpenWorkbookTask by whichever option the workbook dialog ran last.
     */
    private String userSchedulePath = ScheduleContract.DEFAULT_SCHEDULE_PATH;

    /**
     * Last dialog shown, either the workbook chooser or the save prompt, kept so onPause can
     * dismiss it.
     */
    private AlertDialog dialog = null;
    /**
     * The task and listener fields below hold the latest instance only so onPause can call close()
     * on it.
     */
    private GetScheduleTask getScheduleTask = null;
    private OpenWorkbookTask openWorkbookTask = null;
    private GetBestScheduleTask getBestScheduleTask = null;
    private PositiveChooseFile positiveChooseFileListener = null;
    private ReadSectionsTask readSectionsTask =  null;

    /**
     * Known workbook files as loaded from "pathFile"; their descriptions become the items of the
     * workbook dialog, so item positions equal list indices.
     */
    protected ArrayList<Path> schedulePathList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a retained instance onCreate runs again only when the fragment is rebuilt from
        // saved state, which is when the else branch reads the Bundle; other fields and running
        // tasks otherwise survive configuration changes.
        setRetainInstance(true);
        // Fresh start: selectedCareers stays null until Step1 reports a choice.
        if(savedInstanceState == null){
            passedClassesByCareer = new HashMap<>();
            mClassesToTakeByCaree = new HashMap<>();
            currentCareerIndex = 0;
        } else {
            passedClassesByCareer = (HashMap<Career, ArrayList<com.ralrilia.poliplanner.pojo.Class>>) savedInstanceState.getSerializable("passedClassesByCareer");
            mClassesToTakeByCaree = (HashMap<String, ArrayList<ArrayList<Section>>>) savedInstanceState.getSerializable("classesToTake");
            // The int was stored with putSerializable, so it comes back boxed and is unboxed here.
            currentCareerIndex = (Integer) savedInstanceState.getSerializable("currentCareerIndex");
            selectedCareers = (ArrayList<Career>) savedInstanceState.getSerializable("selectedCareers");
        }
        // Runs on both paths so the list reflects which files exist at this moment.
        setSchedulePathList();
    }

    @Override
    public boolean doBack() {
        FragmentManager fm = getChildFragmentManager();
        if(fm.getFragments() != null) {
            for (Fragment fragment : fm.getFragments()) {
                if(fragment != null && fragment.isVisible()) {
                    fm.popBackStack();
                    if(fm.getBackStackEntryCount() == 1){
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wizard, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both buttons only delegate; next() and back() decide what the current step means.
        Button next = (Button) getView().findViewById(R.id.next_button);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        Button back = (Button) getView().findViewById(R.id.back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
        ActionBar actionBar = parentActivity.getSupportActionBar();
        // The host activity must be an AppCompatActivity with a support action bar, or these casts
        // and calls fail.
        actionBar.setTitle(getString(R.string.wizard_title));

        // Only on a fresh view; after a restore the child manager rebuilds its own back stack, and
        // loading Step1 again would push a second copy.
        if(savedInstanceState == null){
            loadStep1();
        }
    }

    private void back() {
        // The first step stays, so Next always finds a current step.
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            getChildFragmentManager().popBackStack();
        }
    }

    private void next(){
        // Each case casts currentStep() to the fragment type that its load method put in the
        // container under that back-stack name. The last three cases push the next screen
        // directly: sections taken leads to the weekly view, whose entry is named
        // fragment_schedule_weekly_view_home and leads to the exams calendar, whose entry leads to
        // the save prompt. An unmatched id does nothing.
        switch (currentStepId()){
            case R.layout.listview: // Choose Pensum
                ((Step1) currentStep()).complete();
                break;
            case R.layout.step2: // Choose Passed Classes
                // Without storage permission the step is not completed on this press; the user
                // must press Next again once the permission is granted.
                if (MainActivity.hasWriteStoragePermission(getActivity())) {
                    ((Step2) currentStep()).complete();
                }else{
                    String title = "Armar Horario";
                    String message = "Para poder armar el horario, es necesario acceder y/o descargar el polihorario";
                    MainActivity.requestWriteStroragePermisssion(getActivity(), title, message);
                }
                break;
            case R.layout.fragment_times_available: // Choose Available Times
                ((TimesAvailableFragment) currentStep()).complete();
                break;
            case R.layout.step3: // Choose Subjects to Take
                ((Step3) currentStep()).complete();
                break;
            case R.layout.step4: // Choose Section for each Class
                ((Step4) currentStep()).complete();
                break;
            case R.layout.fragment_subjects_to_attend: // Choose subjects to attend
                ((SubjectsToAttendFragment) currentStep()).complete();
                break;
            case R.layout.fragment_sections_taken: // Show schedule by day
                loadScheduleByDay();
                break;
            case R.layout.fragment_schedule_weekly_view_home: // Show Exams Calendar
                loadExamsCalendar();
                break;
            case R.layout.fragment_calendar_exam: // Save Schedule
                showSaveScheduleDialog();
                break;
        }
    }

    /**
     * Cierra el wizard y muestra el home
     */
    private void goToParent() {
        // Clears the wizard's child stack down to and including the weekly-view entry, removes two
        // entries from the activity's back stack, then adds the home screen under the same
        // back-stack name the weekly view used.
        getChildFragmentManager().popBackStack(String.valueOf(R.layout.fragment_schedule_weekly_view_home), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStack();
        fm.popBackStack();
        fm.beginTransaction()
                .add(R.id.content_main, new HomeFragment(), "HOME")
                .addToBackStack(String.valueOf(R.layout.fragment_schedule_weekly_view_home)).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();

        // The wizard set its own action bar title in onViewCreated, so leaving restores the app
        // name.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
    }

    /**
     * Reads "availableTimesFile", which holds one serialized String of Gson JSON, and turns it
     * into the list type. A missing file or any read or parse error returns null instead of
     * throwing.
     */
    private ArrayList<AvailableTime> readAvailableTimes() {
        ArrayList<AvailableTime> availableTimes;
        ObjectInputStream ois = null ;
        Gson gson = new Gson();
        try{
            FileInputStream fis = getContext().openFileInput("availableTimesFile");
            ois = new ObjectInputStream(fis);
            Type availableTimesType = new TypeToken<ArrayList<AvailableTime>>(){}.getType();
            availableTimes = gson.fromJson((String) ois.readObject(), availableTimesType);

        }catch (Exception e){
            return null;
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    //ignore exception
                }
            }
        }

        return availableTimes;
    }

    /**
     * Obtiene id del current fragment
     */
    private int currentStepId(){
        // Precondition: the stack is not empty and every entry name is the decimal string of an
        // int, as each load method here provides; any other name makes parseInt throw.
        FragmentManager fm = getChildFragmentManager();
        return Integer.parseInt(
                fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
    }

    /**
     * Obtiene la referencia del current step
     */
    private Fragment currentStep(){
        // The fragment in the container is the one placed by the topmost transaction, so it
        // matches the id from currentStepId.
        return getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Rebuilds schedulePathList from "pathFile" and drops entries whose file no longer exists on
     * disk. On the first run the file is missing, the exception is caught and the list stays
     * empty; a stored JSON "null" also ends there, since fromJson returns null and size() throws.
     */
    private void setSchedulePathList() {
        schedulePathList = new ArrayList<>();
        FileInputStream fis = null;
        try {
            fis = getContext().openFileInput("pathFile");
            ObjectInputStream ois = new ObjectInputStream(fis);
            Gson gson = new Gson();
            Type pathType = new TypeToken<ArrayList<Path>>(){}.getType();
            schedulePathList = gson.fromJson((String) ois.readObject(),pathType);
            ois.close();
            // Remove non existing paths from list
            if (schedulePathList.size() > 0) {
                // Walks from the end so removing an entry never shifts one not yet checked: with
                // three paths, removing index 1 leaves index 0 still to be visited unchanged.
                for (int i  = schedulePathList.size() -1; i >= 0; i--) {
                    File file = new File(schedulePathList.get(i).getPath());
                    if (!file.exists()){
                        schedulePathList.remove(i);
                    }
                }
                // Rewrites the file whenever the list is non-empty, whether or not anything was
                // removed.
                write(getContext(), new Gson().toJson(schedulePathList), "pathFile");
            }
        }catch(Exception e){
            schedulePathList = new ArrayList<>();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    //ignore exception
                }
            }
        }
    }

    @Override
    public void onCareersSelected(ArrayList<Career> selectedCareers) {
        this.selectedCareers = selectedCareers;
        mClassesToTakeByCaree.clear();
        currentCareerIndex = 0;
        if (selectedCareers.size() > 0) {
            currentCareer = selectedCareers.get(currentCareerIndex);
            loadStep2();
            currentCareerIndex++;
        }else{
            Toast.makeText(getActivity(), R.string.no_career_selected_msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPassedClassesSelected(ArrayList<com.ralrilia.poliplanner.pojo.Class> selectedClasses) {
        // The number of Step2 entries on the stack is the 1-based position of the career whose
        // Step2 is on top. With two careers: the first Step2 gives 1, so career 0 is stored and
        // career 1's Step2 is loaded; the second gives 2, which equals the size, so the loop ends.
        currentCareerIndex = countSteps(getChildFragmentManager(), String.valueOf(R.layout.step2));
        currentCareer = selectedCareers.get(currentCareerIndex - 1);
        passedClassesByCareer.put(currentCareer, selectedClasses);
        if (currentCareerIndex < selectedCareers.size()) {
            currentCareer = selectedCareers.get(currentCareerIndex);
            loadStep2();
        }else{
            // Resets to the first career before moving on, because loadStep3 after the times step
            // starts with currentCareer.
            currentCareerIndex = 0;
            currentCareer = selectedCareers.get(currentCareerIndex);
            loadTimesAvailable();
        }
        currentCareerIndex++;
    }

    @Override
    public void onTimeAvailable(ArrayList<ArrayList<AvailableTime> > times) {
        mAvailableTimesByDay = times;
        // The times are stored before the workbook dialog, because every Step3 load reads them.
        openWorkBookAndLoadStep3();
    }

    @Override
    public void onClassesToTakeSelected(ArrayList<ArrayList<Section>> classesToTake) {
        // Same counting as in onPassedClassesSelected, on Step3 entries; going back to an earlier
        // career's Step3 and finishing it again replaces that career's entry.
        currentCareerIndex = countSteps(getChildFragmentManager(), String.valueOf(R.layout.step3));
        currentCareer = selectedCareers.get(currentCareerIndex - 1);
        // An empty selection adds nothing, so a career can be skipped; get(0).get(0) assumes the
        // first class list has at least one section.
        if (classesToTake.size() > 0) {
            mClassesToTakeByCaree.put(classesToTake.get(0).get(0).getCareer(), classesToTake);
        }
        if (currentCareerIndex < selectedCareers.size()) {
            currentCareer = selectedCareers.get(currentCareerIndex);
            loadStep3();
            // Incremented only when another career's Step3 follows; on the last career the index
            // stays equal to the list size.
            currentCareerIndex++;
        } else {
            // Go to Step 4 only if we have at least one class to take
            if (mClassesToTakeByCaree.size() == 0) {
                Toast.makeText(getActivity(), R.string.no_subject_selected_msg, Toast.LENGTH_LONG).show();
            } else {
                loadStep4();
            }
        }
    }

    @Override
    public void onSectionsSelected(HashMap<String, ArrayList<Section>> selectedSectionsByClasses) {
        // Counts classes, not sections; more than the limit or none at all shows a toast and keeps
        // the user on Step4.
        int classesToTakeCount = classesToTakeCount(selectedSectionsByClasses);
        if (classesToTakeCount > MAX_CLASSES_ALLOWED) {
            Toast.makeText(getActivity(), "Selecciona no más de 8 materias", Toast.LENGTH_LONG).show();
        }else if (classesToTakeCount == 0){
            Toast.makeText(getActivity(), R.string.no_section_selected_msg, Toast.LENGTH_LONG).show();
        }
        else{
            mSectionsToTakeByClasses = selectedSectionsByClasses;
            loadSubjectsToAttendFragment();
        }
    }

    @Override
    public void onSectionsToAttend() {
        // Takes no arguments; the next screen is built from the same map stored in
        // onSectionsSelected.
        loadSectionsTakenFragment();
    }

    @Override
    public void onBestSchedule(ArrayList<Section> sectionsTaken) {
        // Only stores the result; the user still presses Next to see the weekly view, which is
        // built from this list.
        mSectionsTaken = sectionsTaken;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match the getSerializable calls in onCreate; the Step3 map is stored under
        // "classesToTake".
        outState.putSerializable("passedClassesByCareer", passedClassesByCareer);
        outState.putSerializable("classesToTake", mClassesToTakeByCaree);
        outState.putSerializable("currentCareerIndex", currentCareerIndex);
        outState.putSerializable("selectedCareers", selectedCareers);
        super.onSaveInstanceState(outState);
    }

    /**
     * Counts the back-stack entries named stepName. The k-th of them is the step of the k-th
     * selected career, so after going back to an earlier career's step the count points at it.
     */
    public static int countSteps(FragmentManager fm, String stepName) {
        int count = 0;
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            if (stepName.equals(fm.getBackStackEntryAt(i).getName())) {
                count++;
            }
        }
        return count;
    }

    private void loadStep1() {
        // Both branches replace the container and push the name next() switches on for Step1; they
        // differ only in reusing a fragment already tagged with that name.
        FragmentManager stepsManager = getChildFragmentManager();
        Fragment step1 = stepsManager.findFragmentByTag(String.valueOf(R.layout.listview));
        if (step1 == null) {
            FragmentTransaction stepsTransaction;
            stepsTransaction = stepsManager.beginTransaction();
            stepsTransaction.replace(R.id.fragment_container, new Step1());
            stepsTransaction.addToBackStack(String.valueOf(R.layout.listview));
            stepsTransaction.commit();
        } else {
            FragmentTransaction stepsTransaction = stepsManager.beginTransaction();
            stepsTransaction.replace(R.id.fragment_container, step1);
            stepsTransaction.addToBackStack(String.valueOf(R.layout.listview));
            stepsTransaction.commit();
        }
    }

    private void loadStep2() {
        FragmentManager stepsManager = getChildFragmentManager();
        // Both branches build a fresh Step2 for currentCareer, so the tag lookup does not change
        // the result.
        Fragment step2 = stepsManager.findFragmentByTag(String.valueOf(R.layout.step2));
        if (step2 == null) {
            FragmentTransaction stepsTransaction = stepsManager.beginTransaction();

            stepsTransaction.replace(R.id.fragment_container, Step2.newInstance(currentCareer));
            stepsTransaction.addToBackStack(String.valueOf(R.layout.step2));
            stepsTransaction.commit();
        } else {
            FragmentTransaction stepsTransaction = stepsManager.beginTransaction();
            stepsTransaction.replace(R.id.fragment_container, Step2.newInstance(currentCareer));
            stepsTransaction.addToBackStack(String.valueOf(R.layout.step2));
            stepsTransaction.commit();
        }
    }

    private void loadTimesAvailable() {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new TimesAvailableFragment())
                .addToBackStack(String.valueOf(R.layout.fragment_times_available))
                .commit();
    }

    private void loadStep3() {
        // Does nothing when no career is set. The transaction is begun now but committed only when
        // ReadSectionsTask reports the classes available for this career, its passed classes and
        // the stored times, so Step3 appears after the task finishes.
        if (currentCareer != null) {
            final FragmentManager stepsManager = getChildFragmentManager();
            final FragmentTransaction stepsTransaction = stepsManager.beginTransaction();
            // Each call replaces the field, so onPause closes only the latest read.
            readSectionsTask = new ReadSectionsTask(getContext(),
                    currentCareer,
                    passedClassesByCareer.get(currentCareer),
                    mAvailableTimesByDay);
            readSectionsTask.setListener(new ReadSectionsTask.AfterReadSectionsTask() {
                @Override
                public void onPostExecuteConcluded(ArrayList<ArrayList<Section>> classesAvailable) {
                    stepsTransaction.replace(R.id.fragment_container, Step3.newInstance(
                            currentCareer.getCode(),
                            classesAvailable));
                    stepsTransaction.addToBackStack(String.valueOf(R.layout.step3));
                    stepsTransaction.commit();
                }
            });
            readSectionsTask.execute();
        }
    }

    private void loadStep4() {
        // Concatenates every career's class lists in the map's key order, which for a HashMap need
        // not be the order the careers were chosen.
        ArrayList<ArrayList<Section>> finalClassesToTake = new ArrayList<>();
        for (String career : mClassesToTakeByCaree.keySet()) {
            finalClassesToTake.addAll(mClassesToTakeByCaree.get(career));
        }
        FragmentManager stepsManager = getChildFragmentManager();
        Fragment step4 = stepsManager.findFragmentByTag(String.valueOf(R.layout.step4));
        // The reuse branch puts back the fragment already tagged step4 and does not pass
        // finalClassesToTake to it.
        if (step4 == null) {
            FragmentTransaction stepsTransaction = stepsManager.beginTransaction();
            stepsTransaction.replace(R.id.fragment_container, Step4.newInstance(finalClassesToTake));
            stepsTransaction.addToBackStack(String.valueOf(R.layout.step4));
            stepsTransaction.commit();
        } else {
            FragmentTransaction stepsTransaction = stepsManager.beginTransaction();
            stepsTransaction.replace(R.id.fragment_container, step4);
            stepsTransaction.addToBackStack(String.valueOf(R.layout.step4));
            stepsTransaction.commit();
        }
    }

    private void loadSubjectsToAttendFragment() {
        // Built from the sections accepted by onSectionsSelected.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, SubjectsToAttendFragment.newInstance(mSectionsToTakeByClasses))
                .addToBackStack(String.valueOf(R.layout.fragment_subjects_to_attend))
                .commit();
    }

    private void loadSectionsTakenFragment() {
        FragmentManager stepsManager = getChildFragmentManager();
        FragmentTransaction stepsTransaction = stepsManager.beginTransaction();
        // Built from the same map as the previous screen; this fragment reports its result through
        // onBestSchedule.
        stepsTransaction.replace(R.id.fragment_container, SectionsTakenFragment.newInstance(mSectionsToTakeByClasses));
        stepsTransaction.addToBackStack(String.valueOf(R.layout.fragment_sections_taken));
        stepsTransaction.commit();
    }

    private void loadExamsCalendar() {
        // Pushed under the calendar name, which makes the next Next press open the save prompt.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, CalendarExamsFragment.newInstance(mSectionsTaken))
                .addToBackStack(String.valueOf(R.layout.fragment_calendar_exam))
                .commit();
    }

    private void loadScheduleByDay() {
        // Pushed under the weekly-view name, which next() maps to the exams calendar and
        // goToParent pops down to.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, HomeFragment.newInstance(mSectionsTaken))
                .addToBackStack(String.valueOf(R.layout.fragment_schedule_weekly_view_home))
                .commit();
    }

    private void showSaveScheduleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // "No" leaves without writing anything; "Si" writes first and leaves only if the write
        // succeeded.
        builder.setTitle("Guardar")
                .setMessage("Desea guardar el horario?")
                .setIcon(R.drawable.ic_save)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The sections are saved as a JSON String, the same form the other files
                        // in this class use. The step name and bottom bar are hidden before the
                        // wizard closes; if the file can't be written, the wizard stays open.
                        if (!write(getContext(), new Gson().toJson(mSectionsTaken), "inscribedSectionsFile")) {
                            Toast.makeText(getActivity(), "No se pudo guardar el horario", Toast.LENGTH_LONG).show();
                            return;
                        }
                        TextView stepName = (TextView) getView().findViewById(R.id.step_name);
                        stepName.setVisibility(View.GONE);
                        LinearLayout bottomBar = (LinearLayout) getView().findViewById(R.id.wizard_bottom_bar);
                        bottomBar.setVisibility(View.GONE);
                        goToParent();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        goToParent();
                    }
                });
        // Kept in dialog so onPause can dismiss it.
        dialog = builder.show();
    }

    /**
     * Counts map keys whose sections include one checked non-DEF section. Example: class A with
     * only a checked DEF section and class B with one checked regular section give 1.
     */
    private int classesToTakeCount(HashMap<String, ArrayList<Section>> classesToTake) {
        int count = 0;
        for (String key :classesToTake.keySet()) {
            if (hasCheckedSectionWithoutDEF(classesToTake.get(key))){
                count++;
            }
        }
        return count;
    }

    private boolean hasCheckedSectionWithoutDEF(ArrayList<Section> sections) {
        for (Section section : sections) {
            // One qualifying section is enough, so the scan stops at the first.
            if (section.isChecked() && !section.isDEFsection()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the open dialog and calls close() on each task that exists. The first three
        // task fields are cleared afterwards, while positiveChooseFileListener and
        // readSectionsTask keep their references.
        if (dialog != null) {
            dialog.dismiss();
        }

        if (getScheduleTask != null) {
            getScheduleTask.close();
            getScheduleTask = null;
        }

        if (openWorkbookTask != null) {
            openWorkbookTask.close();
            openWorkbookTask = null;
        }

        if (getBestScheduleTask != null) {
            getBestScheduleTask.close();
            getBestScheduleTask = null;
        }

        if (positiveChooseFileListener != null) {
            positiveChooseFileListener.close();
        }

        if (readSectionsTask != null) {
            readSectionsTask.close();
        }
    }

    private void openWorkBookAndLoadStep3() {
        // The neutral button reads as download unless the default schedule path is already in the
        // list, in which case it reads as update.
        int neutralTextIdButton = R.string.select_schedule_neutral_button_download;
        ArrayList<String> texts = null;
        if (schedulePathList.size() > 0) {
            texts = new ArrayList<>();
            for (int i = 0; i < schedulePathList.size(); i++) {
                texts.add(schedulePathList.get(i).getDescription());
            }

            for(int i = 0; i < schedulePathList.size(); i++){
                if(schedulePathList.get(i).getPath().equals(ScheduleContract.DEFAULT_SCHEDULE_PATH)){
                    neutralTextIdButton = R.string.select_schedule_neutral_button_update;
                    break;
                }
            }
        }

        // A workbook already loaded skips the dialog and goes straight to Step3 for the current
        // career.
        if (ScheduleContract.scheduleBook == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            positiveChooseFileListener = new PositiveChooseFile();
            builder.setTitle("Seleccionar Horario")
                    .setPositiveButton("Buscar", positiveChooseFileListener)
                    .setNeutralButton(neutralTextIdButton, new NeutralDownloadFile())
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel only closes the dialog, leaving the user on the times step.
                            dialogInterface.dismiss();
                        }
                    });

            // Items appear only when paths are known; position i maps to schedulePathList index i
            // because texts was built in the same order.
            if (texts != null && texts.size() > 0) {
                builder.setItems(texts.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Opens the chosen workbook first and loads Step3 only when the open task
                        // reports back.
                        userSchedulePath = schedulePathList.get(i).getPath();
                        openWorkbookTask = new OpenWorkbookTask(getContext());
                        openWorkbookTask.setListener(new OpenWorkbookTask.AfterOpenListener() {
                            @Override
                            public void onPostExecuteConcluded() {
                                loadStep3();
                            }
                        });
                        openWorkbookTask.execute(userSchedulePath);
                    }
                });
            }

            dialog = builder.create();
            dialog.show();
        } else {
            loadStep3();
        }
    }

    /**
     * Needs a network connection. It sets the path to the default schedule, runs GetScheduleTask
     * with the known path list, then opens that workbook, and Step3 loads when the open finishes;
     * without a connection only a toast is shown.
     */
    public class NeutralDownloadFile implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (MainActivity.hasInternetConexion(getActivity())) {
                userSchedulePath = ScheduleContract.DEFAULT_SCHEDULE_PATH;
                getScheduleTask = new GetScheduleTask(getContext(), schedulePathList);
                getScheduleTask.setListener(new GetScheduleTask.AfterGetScheduleListener() {
                    @Override
                    public void onPostExecuteConcluded() {
                        openWorkbookTask = new OpenWorkbookTask(getContext());
                        openWorkbookTask.setListener(new OpenWorkbookTask.AfterOpenListener() {
                            @Override
                            public void onPostExecuteConcluded() {
                                loadStep3();
                            }
                        });
                        openWorkbookTask.execute(userSchedulePath);
                    }
                });
                getScheduleTask.execute();
            } else {
                Toast.makeText(getActivity(), "No hay conexion a internet", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Shows a file chooser limited to ".xls". The picked file becomes the workbook path, is added
     * to the known paths if new and saved to "pathFile", then opened before Step3 loads.
     */
    public class PositiveChooseFile implements DialogInterface.OnClickListener {
        private FileChooser fc = null;

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            fc = new FileChooser(getActivity(), ".xls");
            fc.setFileListener(new FileChooser.FileSelectedListener() {
                @Override
                public void fileSelected(File file) {
                    userSchedulePath = file.getAbsolutePath();
                    // The first path goes at the end; later new paths are inserted before the last
                    // entry, so that entry stays last: [A, B] plus C gives [A, C, B].
                    if (schedulePathList.size() == 0) {
                        schedulePathList.add(new Path(file.getName(), file.getAbsolutePath()));
                        write(getContext(), new Gson().toJson(schedulePathList), "pathFile");
                    } else if (!existPath(schedulePathList, file.getAbsolutePath())) {
                        schedulePathList.add(schedulePathList.size() - 1, new Path(file.getName(), file.getAbsolutePath()));
                        write(getContext(), new Gson().toJson(schedulePathList), "pathFile");
                    }
                    openWorkbookTask = new OpenWorkbookTask(getContext());
                    openWorkbookTask.setListener(new OpenWorkbookTask.AfterOpenListener() {
                        @Override
                        public void onPostExecuteConcluded() {
                            loadStep3();
                        }
                    });
                    openWorkbookTask.execute(userSchedulePath);
                }
            });
            fc.showDialog();
        }

        /**
         * Closes the chooser if one was shown; called from onPause.
         */
        public void close() {
            if (fc != null) {
                fc.close();
            }
        }
    }

    /**
     * Exact string match on the stored paths; callers pass absolute paths, so the same file
     * reached by another spelling counts as new.
     */
    private boolean existPath(ArrayList<Path> schedulePathList, String path) {
        for (int i = 0; i < schedulePathList.size(); i++) {
            if (schedulePathList.get(i).getPath().equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes object to a file name, and tells whether it was written
     */
    public static boolean write(Context context, Object object, String fileName){
        try {
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
            oos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
