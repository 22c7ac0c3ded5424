/*
 * Shows the inscribed sections as a weekly schedule in a tabbed ViewPager, either embedded in the
 * wizard's final step or opened on its own from the home menu. onCreate takes the sections from
 * the fragment arguments, or otherwise reads them from the "inscribedSectionsFile" saved file, and
 * builds the pager adapter that onCreateView attaches. When shown on its own, the floating buttons
 * open the wizard, open the load screen, or run an update chain: GetScheduleTask downloads the
 * schedule files, then OpenWorkbookTask opens the workbook, then actualizar swaps in the refreshed
 * sections, saves them and refreshes the pages. onPause closes any running task, and onStop saves
 * the sections when the aula_changed preference is set.
 */
package com.ralrilia.poliplanner.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilia.poliplanner.MainActivity;
import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.data.ScheduleContract;
import com.ralrilia.poliplanner.data.SectionsProvider;
import com.ralrilia.poliplanner.home.daily_class_pager.SimpleFragmentPagerAdapter;
import com.ralrilia.poliplanner.load_schedule.LoadScheduleFragment;
import com.ralrilia.poliplanner.make_schedule_wizard.WizardFragment;
import com.ralrilia.poliplanner.pojo.ClassesTime;
import com.ralrilia.poliplanner.pojo.Path;
import com.ralrilia.poliplanner.pojo.Section;
import com.ralrilia.poliplanner.task.GetScheduleTask;
import com.ralrilia.poliplanner.task.OpenWorkbookTask;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HomeFragment extends Fragment {

    private ViewPager mViewPager;
    /**
     * Stays null when no arguments were passed and the saved file cannot be read; the update
     * button checks for this and shows a toast instead of updating.
     */
    private ArrayList<Section> sections = null;
    private AlertDialog dialog = null;
    /**
     * Built in onCreate, so it already exists when onCreateView attaches it; the update path later
     * refreshes its pages in place.
     */
    private SimpleFragmentPagerAdapter mPagerAdapter;
    //Esta variable indica si el HomeScreen se creo por los pasos o por el Menu del NavigatorDrawer
    private Boolean isParteDeLosPasos = null;

    // Tareas de actualizacion en curso, se cancelan en onPause
    private GetScheduleTask getScheduleTask = null;
    private OpenWorkbookTask openWorkbookTask = null;


    /**
     * The list is stored under the "mSectionsToTake" key that onCreate reads back; passing null
     * makes onCreate load the saved sections from file instead.
     */
    public static HomeFragment newInstance(ArrayList<Section> sectionsToTake) {
        HomeFragment homeFragment = new HomeFragment();

        Bundle args = new Bundle();
        args.putSerializable("mSectionsToTake", sectionsToTake);
        homeFragment.setArguments(args);

        return homeFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            sections = (ArrayList<Section>) getArguments().getSerializable("mSectionsToTake");
        }

        //Caso en que creo el HomeScreen desde los pasos, las materias se envian
        if (sections == null) {  // Caso en el que creo el HomeScreen desde el Menu del NavigatorDrawer, las secciones no se envian

            // Obtengo las Secciones inscritas guardadas.
            FileInputStream fis = null;
            try {
                // The file holds a single String object with the Gson JSON of the section list.
                // Any exception, such as the file not existing yet, is only printed and leaves
                // sections null.
                fis = getContext().openFileInput("inscribedSectionsFile");

                ObjectInputStream ois = new ObjectInputStream(fis);

                sections = new Gson().fromJson((String) ois.readObject(), new TypeToken<ArrayList<Section>>() {
                }.getType());

                ois.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ioe) {}
                }
            }

            // false marks the stand-alone home screen, the only case in which onStop may rewrite
            // the saved sections.
            isParteDeLosPasos = false;

            mPagerAdapter = new SimpleFragmentPagerAdapter(getContext(), getChildFragmentManager(), sections);

        } else {
            isParteDeLosPasos = true;

            mPagerAdapter = new SimpleFragmentPagerAdapter(getContext(), getChildFragmentManager(), sections);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // A parent fragment exists only when this screen is embedded as the wizard's last step, so
        // the step title and indicator belong to that parent's view.
        if (getParentFragment() != null) {  //Caso en el que se cargo desde el paso 8
            TextView stepName = ((TextView) getParentFragment().getView().findViewById(R.id.step_name));
            stepName.setText(getResources().getString(R.string.step8_name));

            View v = getParentFragment().getView().findViewById(R.id.step8_indicator);
            v.setBackgroundDrawable(getResources().getDrawable(R.drawable.step_indicator_selected));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissed here so the dialog does not outlive the paused fragment.
        if (dialog != null) {
            dialog.dismiss();
        }

        // Para quitarle las listeners y el Alertdialog de cargandoo
        if (getScheduleTask != null) {
            // Closing detaches the task's listener and loading dialog, so no later callback
            // touches this fragment; the field is cleared so the next update starts a fresh task.
            getScheduleTask.close();
            getScheduleTask = null;
        }
        if (openWorkbookTask != null) {
            openWorkbookTask.close();
            openWorkbookTask = null;
        }

        // Reverses the highlight set in onResume, leaving the step indicator deselected while this
        // fragment is paused.
        if (getParentFragment() != null) { //Caso en el que se cargo desde el paso 8
            View v = getParentFragment().getView().findViewById(R.id.step8_indicator);
            v.setBackgroundDrawable(getResources().getDrawable(R.drawable.step_indicator_deselected));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        //Necesito guardar el horario al cambiar de aula.
        if (!isParteDeLosPasos) {

            // Sections are rewritten to file only when the aula_changed flag is true, and the flag
            // is reset afterwards so later stops do not write the same data again.
            SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
            boolean flag = sharedPref.getBoolean(getString(R.string.aula_changed), false);


            if (flag) {
                WizardFragment.write(getContext(), new Gson().toJson(sections), "inscribedSectionsFile");

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(getString(R.string.aula_changed), false);
                editor.apply();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Caso en el que se cargo no desde el paso 8
        if (getParentFragment() == null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.app_name));
        }

        // The wizard variant of the layout is used when embedded; onViewCreated looks up the
        // floating buttons only in the home case.
        final View rootView = inflater.inflate(getParentFragment() == null ? R.layout.fragment_schedule_weekly_view_home :
                R.layout.fragment_schedule_weekly_view_wizard, container, false);

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);

        // Moves to today's page, with Monday as page 0. Example: Wednesday gives DAY_OF_WEEK 4, so
        // page 2; Saturday gives 7, so page 5; Sunday gives 1, so -1, which is clamped to page 0.
        int dia = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        dia -= 2; // Calendario tiene Domingo = 1, Lunes = 2, ..., Sabado = 7
        dia = dia < 0 ? 0 : dia;
        mViewPager.setCurrentItem(dia);

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // Links the tabs to the pager so each tab follows the adapter's pages and selecting a tab
        // changes the page.
        tabLayout.setupWithViewPager(mViewPager);

        // Runs after setupWithViewPager, which creates the tab views whose widths are changed
        // here.
        allotEachTabWithEqualWidth(tabLayout);

        return rootView;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Caso en el que se cargo no desde el paso 8
        if (getParentFragment() == null) {
            // These buttons exist only in the home layout, which is why this block is guarded by
            // the missing parent fragment.
            FloatingActionButton newSchedule = (FloatingActionButton) getView().findViewById(R.id.fab_new_schedule);

            newSchedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // Replaces the main content with the wizard and adds it to the back stack, so
                    // Back returns to this screen.
                    fm.beginTransaction().replace(R.id.content_main, new WizardFragment(), "WIZARD")
                            .addToBackStack("2131492939").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                }
            });

            FloatingActionButton loadSchedule = (FloatingActionButton) getView().findViewById(R.id.fab_load_schedule);

            loadSchedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    fm.beginTransaction().replace(R.id.content_main, new LoadScheduleFragment(), "LOAD_SCHEDULE")
                            .addToBackStack("2131492939").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                }
            });

            FloatingActionButton updateSchedule = (FloatingActionButton) getView().findViewById(R.id.fab_update_schedule);

            updateSchedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actualizarHorario(sections);
                }


                //Obtiene la lista de paths de los archivos del schedule
                private ArrayList<Path> getSchedulePathList() {
                    // Reads the saved list of downloaded schedule file paths and prunes entries
                    // whose files no longer exist. Any exception, such as a missing "pathFile",
                    // yields an empty list.
                    ArrayList<Path> schedulePathList;
                    FileInputStream fis = null;
                    try {
                        fis = getContext().openFileInput("pathFile");

                        ObjectInputStream ois = new ObjectInputStream(fis);

                        schedulePathList = new Gson().fromJson((String) ois.readObject(), new TypeToken<ArrayList<Path>>() {
                        }.getType());
                        ois.close();

                        //Quita los paths cuyos archivos ya no existen
                        if (schedulePathList.size() > 0) {
                            // Iterates backwards so a removal does not shift entries not yet
                            // checked. Example: with three paths and the middle file gone, index 2
                            // is kept, index 1 is removed, index 0 is kept, and two paths are
                            // written back.
                            for (int i = schedulePathList.size() - 1; i >= 0; i--) {
                                File file = new File(schedulePathList.get(i).getPath());
                                if (!file.exists()) {
                                    schedulePathList.remove(i);
                                }
                            }
                            // When every file is gone, null is both saved and returned to
                            // GetScheduleTask rather than an empty list.
                            schedulePathList = schedulePathList.size() == 0 ? null : schedulePathList;

                            WizardFragment.write(getContext(), new Gson().toJson(schedulePathList), "pathFile");
                        }
                    } catch (Exception e) {
                        schedulePathList = new ArrayList<>();
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException ioe) {}
                        }
                    }

                    return schedulePathList;
                }

                private void actualizarHorario(final ArrayList<Section> sections) {
                    if (sections == null) {
                        Toast.makeText(getContext(), "Primero, arma/carga tu horario", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The update needs a network connection; without one, only a toast is shown
                    // and no task is created.
                    if (MainActivity.hasInternetConexion(getActivity())) {
                        ArrayList<Path> schedulePathList = getSchedulePathList();

                        // The workbook is opened only after GetScheduleTask reports completion
                        // through its listener, and actualizar runs only after the workbook has
                        // opened, so the three steps always run in that order.
                        getScheduleTask = new GetScheduleTask(getContext(), schedulePathList);
                        getScheduleTask.setListener(new GetScheduleTask.AfterGetScheduleListener() {
                            @Override
                            public void onPostExecuteConcluded() {
                                //Recien abro el Workbook
                                openWorkbookTask = new OpenWorkbookTask(getContext());
                                openWorkbookTask.setListener(new OpenWorkbookTask.AfterOpenListener() {
                                    @Override
                                    public void onPostExecuteConcluded() {
                                        //Utilizo el workbook a fin de actualizar las secciones.
                                        actualizar(sections);
                                    }
                                });
                                openWorkbookTask.execute(ScheduleContract.DEFAULT_SCHEDULE_PATH);
                            }
                        });

                        getScheduleTask.execute();
                    } else {
                        Toast.makeText(getActivity(), "No hay conexion a internet", Toast.LENGTH_LONG).show();
                    }
                }

                // getSectionsOfCareers returns one list of candidate sections for each inscribed
                // section, and the loops below use the same index i in both lists.
                private void actualizar(ArrayList<Section> inscribedSections) {
                    //Actualizar cada una de las materias.
                    ArrayList<ArrayList<Section>> sectionsByClasses = SectionsProvider.getSectionsOfCareers(inscribedSections);

                    // Dejo solo las secciones con el mismo codigo y la misma materia que inscribedSections.get(i)
                    for (int i = 0; i < inscribedSections.size(); i++) {
                        // An empty code skips filtering, and so does an empty or null candidate
                        // list, which the next loop then treats as a closed section.
                        String sectionCode = inscribedSections.get(i).getCode();
                        List<Section> sections = sectionsByClasses.get(i);
                        //Caso en el que la seccion se cerro
                        if (sections == null || sections.size() == 0 || sectionCode.equals("")) {
                            continue;
                        }
                        for (int j = sections.size() - 1; j >= 0; j--) {
                            // A candidate is removed when its code differs, or when both subjects
                            // are known and differ; a null subject on either side is compared by
                            // code alone.
                            if (!sections.get(j).getCode().equals(sectionCode) || (inscribedSections.get(i).getSubject() != null
                                    && sections.get(j).getSubject() != null && !inscribedSections.get(i).getSubject().equals(sections.get(j).getSubject()))) {
                                sections.remove(j);
                            }
                        }

                    }

                    // An inscribed section with no remaining candidates is reported as closed and
                    // removed from both lists, and i is decremented so the next entry, now shifted
                    // into slot i, is not skipped.
                    for (int i = 0; i < inscribedSections.size(); i++) {
                        List<Section> classes = sectionsByClasses.get(i);
                        //Caso en el que se quito una sola materia
                        if (classes == null || classes.size() == 0) {
                            Toast.makeText(getContext(), "Tal parece, que la seccion " + inscribedSections.get(i).getCode()
                                    + " de la Materia " + inscribedSections.get(i).getName() + " se ha cerrado, ups...", Toast.LENGTH_LONG).show();
                            inscribedSections.remove(i);
                            sectionsByClasses.remove(i);
                            i--;
                            continue;
                        }

                        Section anteriorSeccion = inscribedSections.get(i);

                        // The first remaining candidate becomes the updated section.
                        Section nuevaSeccion = classes.get(0);

                        //Copio el aula de cada clase de la seccion anterior a la nueva seccion
                        for (int j = 0; j < Section.TOTAL_DAYS; j++) { // j es el dia de la semana
                            // Classrooms are copied by position within each day, up to the shorter
                            // of the two lists. Example: two old classes and one new class copy
                            // only the first classroom. A null or empty old classroom is skipped,
                            // so the new class keeps its own.
                            if (anteriorSeccion.hasClassesAtDay(j) && nuevaSeccion.hasClassesAtDay(j)) {

                                List<ClassesTime> classesTimeListAnterior = anteriorSeccion.getClassesAtDay(j);
                                List<ClassesTime> classesTimeListNueva = nuevaSeccion.getClassesAtDay(j);

                                for (int k = 0; k < classesTimeListAnterior.size() && k < classesTimeListNueva.size(); k++) {
                                    ClassesTime ct = classesTimeListAnterior.get(k);

                                    String aula = ct.getClassroom();

                                    if (aula == null || aula.isEmpty() || classesTimeListNueva.get(k) == null) {
                                        continue;
                                    }

                                    classesTimeListNueva.get(k).setClassroom(aula);
                                }
                            }
                        }

                        inscribedSections.set(i, nuevaSeccion);
                    }

                    // The updated list replaces the saved sections before the pages are refreshed,
                    // so a later onCreate without arguments loads the updated version.
                    WizardFragment.write(getContext(), new Gson().toJson(inscribedSections), "inscribedSectionsFile");

                    //Vuelve a actualiza iterando sobre mis secciones inscritas por semana.
                    mPagerAdapter.actualizarFragments(inscribedSections);

                }

            });
        }

    }

    /**
     * The TabLayout's first child is the strip holding one view per tab; giving each the same
     * layout weight of 1 makes all tabs share the width equally.
     */
    private void allotEachTabWithEqualWidth(TabLayout tabLayout) {
        ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View tab = slidingTabStrip.getChildAt(i);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tab.getLayoutParams();
            layoutParams.weight = 1;
            tab.setLayoutParams(layoutParams);
        }
    }

}
