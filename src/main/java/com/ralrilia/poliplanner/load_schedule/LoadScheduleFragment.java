/*
 * Runs a three-step wizard inside a child FragmentManager. The user picks careers (Step1), then
 * classes once for each selected career (SelectClassFragment), then sections
 * (SelectSectionFragment), and is finally offered to save the chosen sections as JSON. Each step
 * is pushed onto the child back stack under its layout id as a string, so Next reads the top
 * entry's name to decide which step's complete() to call, and those steps report back through the
 * three listener callbacks. Between class and section selection the user picks, browses for or
 * downloads an .xls workbook, which OpenWorkbookTask opens before step 3 loads. Known workbook
 * locations are kept in the private "pathFile" and held in schedulePathList.
 */
package com.ralrilia.poliplanner.load_schedule;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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

import com.ralrilia.poliplanner.MainActivity;
import com.ralrilia.poliplanner.MyFragment;
import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.data.ScheduleContract;
import com.ralrilia.poliplanner.f_chooser.FileChooser;
import com.ralrilia.poliplanner.home.HomeFragment;
import com.ralrilia.poliplanner.make_schedule_wizard.WizardFragment;
import com.ralrilia.poliplanner.make_schedule_wizard.steps.Step1;
import com.ralrilia.poliplanner.pojo.Career;
import com.ralrilia.poliplanner.pojo.Class;
import com.ralrilia.poliplanner.pojo.Path;
import com.ralrilia.poliplanner.pojo.Section;
import com.ralrilia.poliplanner.task.GetScheduleTask;
import com.ralrilia.poliplanner.task.OpenWorkbookTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class LoadScheduleFragment extends MyFragment
        implements Step1.OnCareersSelectedListener,
        SelectClassFragment.OnClassesSelectedListener,
        SelectSectionFragment.OnSectionsSelectedListener
{
    private ArrayList<Career> selectedCareers;
    /**
     * Classes chosen for each career, filled by onClassesSelected and handed whole to step 3;
     * cleared whenever careers are chosen again.
     */
    private HashMap<Career,ArrayList<Class>> selectedClassesByCareer;
    private Career currentCareer;
    /**
     * Used as a 1-based count of careers reached in step 2, so
     * selectedCareers.get(currentCareerIndex - 1) is the career just completed.
     */
    private int currentCareerIndex;
    /**
     * Saved workbook locations in dialog order, rebuilt from "pathFile" on every onCreate with
     * missing files dropped.
     */
    protected ArrayList<Path> schedulePathList;
    /**
     * Sections from step 3, sorted by name; this is what the save dialog serializes.
     */
    private ArrayList<Section> mSelectedSections;
    /**
     * Workbook that the next OpenWorkbookTask opens: set by a list pick or the file chooser, and
     * reset to the default path before a download.
     */
    private String userSchedulePath = ScheduleContract.DEFAULT_SCHEDULE_PATH;

    /**
     * The dialog, tasks and chooser listener are kept in fields so onPause can dismiss or close
     * them.
     */
    private AlertDialog dialog = null;
    private GetScheduleTask getScheduleTask = null;
    private OpenWorkbookTask openWorkbookTask = null;
    private PositiveChooseFile positiveChooseFileListener = null;

    @Override
    public boolean doBack() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.getFragments() != null) {
            for (Fragment fragment : fm.getFragments()) {
                if (fragment != null && fragment.isVisible()) {
                    fm.popBackStack();
                    if (fm.getBackStackEntryCount() == 1)
                        getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps selectedCareers, currentCareer and the path list across
        // configuration changes. Only the class map, the index and the careers go into the Bundle.
        setRetainInstance(true);

        if (savedInstanceState == null) {
            selectedClassesByCareer = new HashMap<>();
            currentCareerIndex = 0;
        }
        else {
            selectedClassesByCareer = (HashMap<Career,ArrayList<Class>>)savedInstanceState.getSerializable("passedClassesByCareer");
            // The index was stored with putSerializable, which boxes it as an Integer, hence the
            // cast.
            currentCareerIndex = (Integer) savedInstanceState.getSerializable("currentCareerIndex");
            selectedCareers = (ArrayList<Career>) savedInstanceState.getSerializable("selectedCareers");
        }
        // Runs on every creation, so the path list is always reloaded from "pathFile" and pruned.
        setSchedulePathList();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("passedClassesByCareer", selectedClassesByCareer);
        outState.putSerializable("currentCareerIndex",currentCareerIndex);
        outState.putSerializable("selectedCareers",selectedCareers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_load_schedule, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both buttons belong to the host layout rather than to a step, so one pair drives every
        // step.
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

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.load_title));

        // Only on a first creation: after a restore the child manager brings back its own stack,
        // and calling this would push another Step1 entry.
        if (savedInstanceState == null) {
            loadStep1();
        }

    }
    private void back() {
        // The first step stays, so Next always finds a current step.
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            getChildFragmentManager().popBackStack();
        }
    }

    /**
     * Dispatches Next to the step on top of the child stack; each step's complete() reports to
     * this fragment's matching listener method, which advances the wizard. Step 2 first needs
     * write-storage permission; without it a permission request is shown and the step stays as it
     * is.
     */
    private void next() {
        switch (currentStepId()) {
            case R.layout.fragment_select_class:
                if (MainActivity.hasWriteStoragePermission(getActivity()))
                    ((SelectClassFragment)currentStep()).complete();
                else {
                    String title  = "Armar Horario";
                    String message = "Para poder armar el horario, es necesario acceder y/o descargar el polihorario";
                    MainActivity.requestWriteStroragePermisssion(getActivity(),title,message);
                }
                break;
            // complete() runs before the save dialog is built; pressing Yes serializes
            // mSelectedSections.
            case R.layout.fragment_select_section:
                ((SelectSectionFragment)currentStep()).complete();
                showSaveScheduleDialog();
                break;
            case R.layout.listview:
                ((Step1)currentStep()).complete();
                break;
        }
    }

    /**
     * Each loadStepN names its entry with String.valueOf of the step's layout id, so parsing the
     * top entry's name gives that id back; for example, the entry pushed by loadStep3 yields
     * R.layout.fragment_select_section.
     */
    private int currentStepId() {
        FragmentManager fm = getChildFragmentManager();
        return Integer.parseInt(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
    }

    private Fragment currentStep() {
        return getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Shows the careers step, reusing a fragment found under the listview tag or else creating a
     * new Step1, and pushes an entry named with R.layout.listview so currentStepId can recognise
     * it.
     */
    private void loadStep1() {
        FragmentManager stepsManager = getChildFragmentManager();
        Fragment step1 = stepsManager.findFragmentByTag(String.valueOf(R.layout.listview));
        if (step1 == null) {
            FragmentTransaction stepsTransaction = stepsManager.beginTransaction();
            stepsTransaction.replace(R.id.fragment_container,new Step1());
            stepsTransaction.addToBackStack(String.valueOf(R.layout.listview));
            stepsTransaction.commit();
        }
        else {
            FragmentTransaction stepsTransaction = stepsManager.beginTransaction();
            stepsTransaction.replace(R.id.fragment_container,step1);
            stepsTransaction.addToBackStack(String.valueOf(R.layout.listview));
            stepsTransaction.commit();
        }
    }

    /**
     * Both branches push a fresh SelectClassFragment for currentCareer, so currentCareer must be
     * set first; the entry name is the one onClassesSelected later counts.
     */
    private void loadStep2() {
        FragmentManager stepsManager = getChildFragmentManager();
        Fragment step2 = stepsManager.findFragmentByTag(String.valueOf(R.layout.fragment_select_class));
        if (step2 == null) {
            FragmentTransaction stepsTransaction = stepsManager.beginTransaction();
            stepsTransaction.replace(R.id.fragment_container, SelectClassFragment.newInstance(currentCareer));
            stepsTransaction.addToBackStack(String.valueOf(R.layout.fragment_select_class));
            stepsTransaction.commit();
        }
        else {
            FragmentTransaction stepsTransaction = stepsManager.beginTransaction();
            stepsTransaction.replace(R.id.fragment_container, SelectClassFragment.newInstance(currentCareer));
            stepsTransaction.addToBackStack(String.valueOf(R.layout.fragment_select_class));
            stepsTransaction.commit();
        }
    }

    /**
     * Hands the whole career-to-classes map to the sections step.
     */
    private void loadStep3() {
        FragmentManager stepsManager = getChildFragmentManager();
        FragmentTransaction stepsTransaction = stepsManager.beginTransaction();
        stepsTransaction.replace(R.id.fragment_container,
                SelectSectionFragment.newInstance(selectedClassesByCareer));
        stepsTransaction.addToBackStack(String.valueOf(R.layout.fragment_select_section));
        stepsTransaction.commit();
    }

    @Override
    public void onCareersSelected(ArrayList<Career> selectedCareers) {
        this.selectedCareers = selectedCareers;
        selectedClassesByCareer.clear();
        currentCareerIndex = 0;
        if (selectedCareers.size() > 0) {
            currentCareer = selectedCareers.get(currentCareerIndex);
            loadStep2();
            currentCareerIndex++;
        }
        else {
            Toast.makeText(getActivity(),R.string.no_career_selected_msg,Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClassesSelected(ArrayList<Class> selectedClasses) {
        // The index comes from WizardFragment.countSteps over the step-2 entry name, not from the
        // previous value. Example with careers [A, B]: a count of 1 stores A's classes and loads
        // B's step; a count of 2 stores B's classes, and since 2 is not below 2 the totals are
        // checked.
        currentCareerIndex = WizardFragment.countSteps(getChildFragmentManager(), String.valueOf(R.layout.fragment_select_class));
        currentCareer = selectedCareers.get(currentCareerIndex - 1);
        selectedClassesByCareer.put(currentCareer,selectedClasses);
        if (currentCareerIndex < selectedCareers.size()) {
            currentCareer = selectedCareers.get(currentCareerIndex);
            loadStep2();
        }
        else {
            // All careers are done, so currentCareer goes back to the first one before the classes
            // are counted.
            currentCareerIndex = 0;
            currentCareer = selectedCareers.get(currentCareerIndex);
            //check if at least one class was selected
            int countClasses = 0;
            Iterator<Career> iterCareer = selectedClassesByCareer.keySet().iterator();
            while (iterCareer.hasNext()) {
                Career career = iterCareer.next();
                ArrayList<Class> classes = selectedClassesByCareer.get(career);

                // A career with a null list adds nothing to the total.
                if (classes != null)
                    countClasses+=classes.size();
            }

            // Only a total of 1 to 14 classes moves on to the workbook; 15 or more, or none, only
            // shows a toast and leaves step 2 showing.
            if (countClasses > 0 && countClasses < 15) {
                //Open xls file and load step 3
                openWorkBookAndLoadStep3();
            }
                else if (countClasses >= 15) {
                    Toast.makeText(getActivity(), "Tranquilo viejo, ya llevas muchas materias (?",
                            Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getActivity(), R.string.no_subject_selected_msg, Toast.LENGTH_LONG)
                            .show();
            }
        }
        // Runs on both paths: after the next career's step loads, the index points one past it;
        // after the last career, it goes from 0 to 1.
        currentCareerIndex++;
    }

    @Override
    public void onSectionsSelected(ArrayList<Section> selectedSections) {
        // Sorts the caller's list in place by section name before keeping it.
        Collections.sort(selectedSections, new Comparator<Section>() {
            @Override
            public int compare(Section s1, Section s2) {
                return s1.getName().compareTo(s2.getName());
            }
        });
        mSelectedSections = selectedSections;
    }

    /**
     * Pressing No skips saving but leaves the wizard the same way a successful Yes does.
     */
    private void showSaveScheduleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Guardar")
                .setMessage("Desea guardar el horario?")
                .setIcon(R.drawable.ic_save)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // On Yes, the sorted sections are stored as JSON in
                        // "inscribedSectionsFile". The step header and bottom bar are hidden
                        // before leaving; if the file can't be written, the wizard stays open.
                        String json = new Gson().toJson(mSelectedSections);
                        if (!WizardFragment.write(getContext(), json,"inscribedSectionsFile")) {
                            Toast.makeText(getActivity(), "No se pudo guardar el horario", Toast.LENGTH_LONG).show();
                            return;
                        }
                        ((TextView)getView().findViewById(R.id.step_name)).setVisibility(View.GONE);
                        ((LinearLayout)getView().findViewById(R.id.wizard_bottom_bar)).setVisibility(View.GONE);
                        goToParent();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        goToParent();
                    }
                });
        dialog = builder.show();
    }

    /**
     * Returns to the home screen. It pops the child stack up to and including the entry named with
     * the weekly-view layout id, then pops two entries from the activity stack. It then adds a new
     * HomeFragment tagged "HOME" under that same name and restores the app title in the toolbar.
     */
    private void goToParent() {
        getChildFragmentManager().popBackStack(String.valueOf(R.layout.fragment_schedule_weekly_view_home),
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStack();
        fm.popBackStack();
        fm.beginTransaction()
                .add(R.id.content_main, new HomeFragment(), "HOME")
                .addToBackStack(String.valueOf(R.layout.fragment_schedule_weekly_view_home))
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
        Toolbar toolbar = ((Toolbar) getActivity().findViewById(R.id.toolbar));
        toolbar.setTitle(R.string.app_name);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (dialog != null)
            dialog.dismiss();
        if (getScheduleTask != null) {
            getScheduleTask.close();
            getScheduleTask = null;
        }
        if (openWorkbookTask != null) {
            openWorkbookTask.close();
            openWorkbookTask = null;
        }
        if (positiveChooseFileListener != null)
            positiveChooseFileListener.close();
    }

    /**
     * Handles the Buscar button: opens a chooser filtered on ".xls" and records a new file in
     * schedulePathList and "pathFile". It then opens the file with OpenWorkbookTask and loads step
     * 3 when the task concludes.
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

                    // The first entry is appended; later new paths go just before the last entry,
                    // so the entry that was last stays last. Example: [A, B] plus C gives [A, C,
                    // B]. A path already listed is not added or rewritten, but is still opened.
                    if (schedulePathList.size() == 0) {
                        schedulePathList.add(new Path(file.getName(), file.getAbsolutePath()));
                        WizardFragment.write(getContext(),new Gson().toJson(schedulePathList),"pathFile");
                    }
                    else if (!existPath(schedulePathList,file.getAbsolutePath())) {
                        schedulePathList.add(schedulePathList.size() - 1,new Path(file.getName(), file.getAbsolutePath()));
                        WizardFragment.write(getContext(),new Gson().toJson(schedulePathList),"pathFile");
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
         * Called from onPause; does nothing if the chooser was never opened.
         */
        public void close() {
            if (fc != null)
                fc.close();
        }
    }

    /**
     * Handles the download/update button. It needs a network connection, then runs GetScheduleTask
     * with the saved path list; when that concludes, it opens the workbook at the default path and
     * loads step 3. Without a connection, only a toast is shown.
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
                    }});
                getScheduleTask.execute();
            }
            else
                Toast.makeText(getActivity(),"No hay conexion a internet",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Goes straight to step 3 when ScheduleContract.scheduleBook is already set. Otherwise it
     * builds a dialog listing saved workbooks by description; the neutral button reads "update"
     * when the default download path is among them and "download" otherwise.
     */
    private void openWorkBookAndLoadStep3() {
        int neutralTextIdButton = R.string.select_schedule_neutral_button_download;
        ArrayList<String> texts = null;

        if (schedulePathList.size() > 0) {
                texts = new ArrayList<>();
                for (int i = 0; i < schedulePathList.size(); i++) {
                    texts.add(schedulePathList.get(i).getDescription());
                }

                for (int i = 0; i < schedulePathList.size(); i++) {
                    if (schedulePathList.get(i).getPath().equals(ScheduleContract.DEFAULT_SCHEDULE_PATH)) {
                        neutralTextIdButton = R.string.select_schedule_neutral_button_update;
                        break;
                    }
                }
            }
        if (ScheduleContract.scheduleBook == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            positiveChooseFileListener = new PositiveChooseFile();
            builder.setTitle("Seleccionar Horario")
                    .setPositiveButton("Buscar", positiveChooseFileListener)
                    .setNeutralButton(neutralTextIdButton, new NeutralDownloadFile())
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

            if (texts != null && texts.size() > 0) {
                // Item position i matches schedulePathList index i, because the labels were built
                // from the list in the same order.
                builder.setItems(texts.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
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
        }
        else {
            loadStep3();
        }
    }

    /**
     * Reads "pathFile" as a serialized String holding a Gson JSON array of Path, drops entries
     * whose file no longer exists and writes the pruned list back. Any exception, including a
     * missing file, leaves an empty list.
     */
    private void setSchedulePathList() {
        schedulePathList = new ArrayList<>();
        FileInputStream fis = null;
        try {
            fis = getContext().openFileInput("pathFile");
            ObjectInputStream ois = new ObjectInputStream(fis);
            this.schedulePathList = new Gson().fromJson((String) ois.readObject(),
                    new TypeToken<ArrayList<Path>>() {
                    }.getType());
            ois.close();
            if (schedulePathList.size() > 0) {
                // Walks backwards so that removing index i never shifts an entry still to be
                // checked.
                for (int i = schedulePathList.size() - 1; i >= 0; i--) {
                    File file = new File(schedulePathList.get(i).getPath());
                    if (!file.exists()) {
                        this.schedulePathList.remove(i);
                    }
                }
                // Rewritten whenever the file held entries, even if none were removed.
                WizardFragment.write(getContext(),new Gson().toJson(this.schedulePathList),"pathFile");
            }
        }
        catch (Exception ex) {
            this.schedulePathList = new ArrayList<>();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioe) {}
            }
        }
    }

        /**
         * True when some entry's path equals path exactly; an empty list gives false.
         */
        private boolean existPath(ArrayList<Path> schedulePathList, String path) {
        boolean response = false;
        for (int i = 0; i < schedulePathList.size(); i++) {
            if (schedulePathList.get(i).getPath().equals(path)) {
                response=true;
                break;
            }
        }
        return response;
    }
}
