package com.ralrilia.poliplanner;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilia.poliplanner.adapter.ClassListAdapter;
import com.ralrilia.poliplanner.data.ScheduleContract;
import com.ralrilia.poliplanner.data.SectionsProvider;
import com.ralrilia.poliplanner.make_schedule_wizard.WizardFragment;
import com.ralrilia.poliplanner.pojo.ClassesTime;
import com.ralrilia.poliplanner.pojo.Exam;
import com.ralrilia.poliplanner.pojo.NormalClass;
import com.ralrilia.poliplanner.pojo.Path;
import com.ralrilia.poliplanner.pojo.Section;
import com.ralrilia.poliplanner.task.GetBestScheduleTask;
import com.ralrilia.poliplanner.task.GetScheduleTask;
import com.ralrilia.poliplanner.task.OpenWorkbookTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Clase encargada de logica y manejo de la vista indicadora de los
 * horarios
 */
public class SectionsTakenFragment extends MyFragment{
    private static final String SAVE_ARG_LIST_VISIBILITY = "listVisibility";
    private static final String SAVE_ARG_SECTION_LIST = "inscribedSections";
    /**
     * Can be null when every stored path pointed to a missing file.
     */
    protected ArrayList<Path> schedulePathList = null; //path donde buscar escojer el mejor horario dentro del excel
    protected ClassListAdapter classListAdapter = null; //adaptador para la lista de secciones
    /**
     * Null means no schedule exists yet. It hides the update menu item and blocks
     * updateScheduleMenuAction.
     */
    protected ArrayList<Section> inscribedSections = null; //secciones inscritas actuales
    protected HashMap<String , ArrayList<Section>> sectionsToTakeByClasses; //Lista de secciones disponible para cada clase

    private AlertDialog dialog = null; //Dialogo para mostrar información detallada de la seccion
    private GetScheduleTask getScheduleTask = null;
    private OpenWorkbookTask openWorkbookTask = null;
    private GetBestScheduleTask getBestScheduleTask = null;

    private OnBestScheduleListener mOnBestScheduleCallback = null; //Callback para reportar si se consiguio el mejor horario

    public int mListVisibility = View.VISIBLE; //Indica si se mostrara la lista o no

    /**
     * Metodo estatico para instanciar este fragmento
     * @param classSectionList Lista de secciones disponibles para cada clase (se usar para la generar el mejor horario)
     * @return Nueva instancia del fragmento con la lista en sus argumentos
     */
    public static SectionsTakenFragment newInstance(HashMap<String , ArrayList<Section>> classSectionList){
        SectionsTakenFragment sectionsTakenFragment = new SectionsTakenFragment();

        Bundle args = new Bundle();
        // HashMap and ArrayList are Serializable, so the map can go into the Bundle. The values
        // must be Serializable too, since they are read back with getSerializable.
        args.putSerializable("sectionsToTakeByClasses",classSectionList);
        sectionsTakenFragment.setArguments(args);

        return sectionsTakenFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.nav_sections));
        // The step header exists only when this fragment is nested in the wizard. onPause sets the
        // same indicator back to deselected.
        if(getParentFragment() != null){
            TextView stepName = (TextView) getParentFragment().getView().findViewById(R.id.step_name);
            stepName.setText(getResources().getString(R.string.step7_name));

            View stepIndicator = getParentFragment().getView().findViewById(R.id.step7_indicator);
            stepIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.step_indicator_selected));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The detail dialog is closed so it does not stay on screen after the fragment is paused.
        if(dialog != null){
            dialog.dismiss();
        }

        // The running tasks are closed and their fields cleared, so a later pause does not act on
        // them again.
        if(getScheduleTask != null){
            getScheduleTask.close();
            getScheduleTask = null;
        }

        if(openWorkbookTask != null){
            openWorkbookTask.close();
            openWorkbookTask = null;
        }

        if(getBestScheduleTask != null){
            getBestScheduleTask.close();
            getBestScheduleTask = null;
        }

        if(getParentFragment() != null){
            View stepIndicator = getParentFragment().getView().findViewById(R.id.step7_indicator);
            stepIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.step_indicator_deselected));
        }
    }

    /**
     * Funcion back de MyFragment , la cual trata el evento generado al apretar el boton back
     * @return Si esque manejo o no el evento
     */
    @Override
    public boolean doBack() {
        FragmentManager fm = this.getChildFragmentManager();
        if(fm.getFragments() != null){
            for (Fragment f : fm.getFragments()) {
                if (f!= null && f.isVisible()) {
                    if (f instanceof MyFragment) {
                        // With exactly one back stack entry the child's back returns to this list,
                        // so the list, empty view, title and menu are restored first.
                        if(f.getChildFragmentManager().getBackStackEntryCount() == 1){
                            mListVisibility = View.VISIBLE;
                            ListView listView = (ListView)getView().findViewById(R.id.classes_listview);
                            listView.setVisibility(View.VISIBLE);
                            if(listView.getAdapter().isEmpty()){
                                getView().findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                            }else{
                                getView().findViewById(R.id.empty_view).setVisibility(View.INVISIBLE);
                            }
                            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.app_name));
                            setMenuVisibility(true);
                        }
                        // The visible MyFragment child decides whether the event was handled.
                        return ((MyFragment) f).doBack();
                    }

                    // A visible child that is not a MyFragment is popped and the event is reported
                    // as not handled.
                    fm.popBackStack();
                    return false;
                }
            }
            // When no child is visible the stack is popped and the event counts as handled.
            fm.popBackStack();
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate menu resource file.
        inflater.inflate(R.menu.schedule_fragment_menu, menu);
        if(inscribedSections != null){
            // Item 0 is taken to be the update item, so its position in the menu resource must not
            // change.
            menu.getItem(0).setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.update_schedule:
                // Without write permission the update is not started here. The request is made
                // instead, and the user has to choose the menu item again.
                if(MainActivity.hasWriteStoragePermission(getActivity())){
                    updateScheduleMenuAction();
                }else{
                    MainActivity.requestWriteStroragePermisssion(getActivity() , "Actualizar horario" , "Para actualizar el horario, es necesario descargar y acceder al excel");
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * METODO QUE DESCARGA EL EXCEL Y ACTUALIZA EL HORARIO
     */
    private void updateScheduleMenuAction(){
        if(inscribedSections == null){
            Toast.makeText(getContext() , "Primero crea tu horario" , Toast.LENGTH_LONG).show();
        }else{
            if(MainActivity.hasInternetConexion(getActivity())){
                // The steps are chained: download the sheet, then open the workbook at the default
                // path, then merge. updateSchedule runs only after both tasks have reported back.
                getScheduleTask = new GetScheduleTask(getContext() , schedulePathList);
                getScheduleTask.setListener(new GetScheduleTask.AfterGetScheduleListener() {
                    @Override
                    public void onPostExecuteConcluded() {
                        openWorkbookTask = new OpenWorkbookTask(getContext());
                        openWorkbookTask.setListener(new OpenWorkbookTask.AfterOpenListener() {
                            @Override
                            public void onPostExecuteConcluded() {
                                updateSchedule();
                            }
                        });
                        openWorkbookTask.execute(ScheduleContract.DEFAULT_SCHEDULE_PATH);
                    }
                });
                getScheduleTask.execute();
            }else{
                Toast.makeText(getActivity() , "No hay conexion a internet" , Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSchedulePathList();
        classListAdapter = new ClassListAdapter(getContext());

        // Arguments are present only when the fragment is built through newInstance, as a wizard
        // step. Then it has no options menu and computes the best schedule. Without arguments it
        // shows the saved schedule with the update menu.
        if(getArguments() != null){
            setMenuVisibility(false);
            // The best schedule is computed only on first creation. After a restore the saved list
            // is used, and the task is not rerun.
            if(savedInstanceState == null){
                sectionsToTakeByClasses = (HashMap<String, ArrayList<Section>>) getArguments().getSerializable("sectionsToTakeByClasses");

                if(sectionsToTakeByClasses != null && sectionsToTakeByClasses.size() != 0){
                    getBestScheduleTask = new GetBestScheduleTask(getContext(), sectionsToTakeByClasses);
                    getBestScheduleTask.setListener(new GetBestScheduleTask.AfterGetBestScheduleListener() {
                        @Override
                        public void onPostExecuteConcluded(ArrayList<Section> scheduleList) {
                            // scheduleList and inscribedSections are the same object, so the sort
                            // also reorders the list passed to the callback and the adapter.
                            inscribedSections = scheduleList;
                            Collections.sort(inscribedSections, new Comparator<Section>() {
                                @Override
                                public int compare(Section o1, Section o2) {
                                    return o1.getName().compareTo(o2.getName());
                                }
                            });

                            if(mOnBestScheduleCallback != null){
                                mOnBestScheduleCallback.onBestSchedule(scheduleList);
                            }

                            classListAdapter.clear();
                            classListAdapter.addAll(scheduleList);
                        }
                    });
                    getBestScheduleTask.execute();
                }
            }else{
                inscribedSections = (ArrayList<Section>) savedInstanceState.getSerializable(SAVE_ARG_SECTION_LIST);
            }

        }else{
            setHasOptionsMenu(true);
            if(savedInstanceState != null){
                mListVisibility = savedInstanceState.getInt(SAVE_ARG_LIST_VISIBILITY);
                inscribedSections = (ArrayList<Section>) savedInstanceState.getSerializable(SAVE_ARG_SECTION_LIST);
            }else{
                // Null when nothing was saved or the file cannot be parsed.
                inscribedSections = readSections();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SAVE_ARG_LIST_VISIBILITY , mListVisibility);
        // This saves what the adapter shows, not inscribedSections. If the best schedule task has
        // not finished yet, an empty list is saved, and it comes back as an empty schedule rather
        // than null.
        ArrayList<Section> prepareToSave = new ArrayList<>(classListAdapter.getCount());
        for (int i = 0 ;i < classListAdapter.getCount();i++){
            prepareToSave.add(classListAdapter.getItem(i));
        }
        outState.putSerializable(SAVE_ARG_SECTION_LIST, prepareToSave);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sections_taken, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.classes_listview);
        listView.setAdapter(classListAdapter);
        listView.setEmptyView(rootView.findViewById(R.id.empty_view));

        listView.setOnItemClickListener(new ListItemListener());

        // LLENAR LA LISTA DEL FRAGMENT:
        if(inscribedSections != null){
            classListAdapter.clear();
            classListAdapter.addAll(inscribedSections);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(savedInstanceState != null){
            // A GONE value saved by the list visibility hides both the list and the empty view.
            // VISIBLE needs no action, because the layout shows them already.
            int isListGone = savedInstanceState.getInt(SAVE_ARG_LIST_VISIBILITY);
            if(isListGone == View.GONE){
                view.findViewById(R.id.classes_listview).setVisibility(View.GONE);
                view.findViewById(R.id.empty_view).setVisibility(View.GONE);
                setMenuVisibility(false);
            }
        }else{
            setMenuVisibility(true);
        }
    }

    /**
     * Adquiere la lista de path de las distintas versiones del excel
     * donde se encuentra el horario, descartando las que ya no existen.
     */
    private void setSchedulePathList(){
        schedulePathList = new ArrayList<>(); //Path list
        //Leer archivo:
        FileInputStream fis = null;
        try {
            fis = getContext().openFileInput("pathFile");
            ObjectInputStream ois = new ObjectInputStream(fis);
            Gson gson = new Gson(); //Objeto que mapea objetos desde texto leido por stream

            //Leer el texto desde el stream y transformarlo a una lista de Path
            schedulePathList = gson.fromJson((String)ois.readObject(),new TypeToken<ArrayList<Path>>(){}.getType()); //Leer el texto desde el stream , y transformarlo a un objeto determinado
            ois.close(); //Cerrar el stream

            //Verificar que todos los path cargados existan
            if(schedulePathList.size() > 0){
                // This walks backwards so that a removal does not shift the entries still to be
                // checked.
                for (int i = schedulePathList.size()-1;i >= 0;i--){
                    File file = new File(schedulePathList.get(i).getPath()); //se carga archivo con la ruta del archivo
                    if(!file.exists()){
                        schedulePathList.remove(i);
                    }
                }
                // When every stored path is gone the list becomes null, and that null is both
                // written to the file and left in the field.
                if(schedulePathList.size() == 0){
                    schedulePathList = null;
                }
                // The pruned list is written back only when something was read, so an empty file
                // stays as it is.
                WizardFragment.write(getContext(), gson.toJson(schedulePathList), "pathFile");
            }

        } catch (Exception e) {
            // Any failure, such as a missing file, yields an empty list. A stored JSON null also
            // ends here, because Gson returns null and size() then throws.
            schedulePathList = new ArrayList<>();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioe) {}
            }
        }
    }

    /**
     * Metodo que lee las secciones desde memoria interna
     *
     * Si no las puede encontrar devuelve null
     *
     * @return Lista de secciones inscritas, o null
     */
    private ArrayList<Section> readSections(){
        ArrayList<Section> sectionList = null;

        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            fis = getContext().openFileInput("inscribedSectionsFile");
            ois = new ObjectInputStream(fis);
            Gson gson = new Gson();
            sectionList = gson.fromJson((String) ois.readObject() , new TypeToken<ArrayList<Section>>(){}.getType());
        }catch (Exception e){}
        finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) { /* do nothing */ }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) { /* do nothing */ }
            }
        }
        return sectionList;
    }

    /**
     * Metodo que actualiza el horario:
     * --Reemplaza cada seccion por su version recien descargada,
     *   conservando las aulas ya guardadas
     * --Eliminacion de secciones del horario que ya
     *   no existen
     */
    private void updateSchedule(){
        //Se ocupa en el caso de que se haya updateado el Excel y se hayan cambiado alguna modificacion en el horario ya creado.
        ArrayList<ArrayList<Section>> sectionsByClasses = SectionsProvider.getSectionsOfCareers(inscribedSections);

        List<Section> classes;
        List<ClassesTime> classesTimeListAnterior , classesTimeListNueva;
        // sectionsByClasses is read by the same index as inscribedSections, so both lists must
        // have the same length and order. Each candidate list is then cut down to the downloaded
        // sections whose code matches the inscribed one.
        for (int i = 0;i < inscribedSections.size();i++){
            String sectionCode = inscribedSections.get(i).getCode();
            classes = sectionsByClasses.get(i);

            if(classes != null && classes.size() != 0){
                // An empty code skips the filter, so every candidate is kept and the first one is
                // taken at the replacement step below.
                if(!sectionCode.equals("")){ //Para limpiar el listado de secciones por clases
                    for(int j = classes.size()-1;j >= 0;j--){
                        if(!classes.get(j).getCode().equals(sectionCode)) {
                            classes.remove(j);
                        }
                    }
                }
            }
        }

        ClassesTime ct;
        Section anteriorSeccion,nuevaSeccion; //Instancia que guarda el valor de la seccion en cierto dia
        String aula;
        //El indice solo avanza si la seccion no se elimina
        for (int i = 0;i < inscribedSections.size();){
            classes = sectionsByClasses.get(i);
            if(classes == null || classes.size() == 0){
                Toast.makeText(getContext() , "Tal parece, que la seccion "+inscribedSections.get(i).getCode()+" de la Materia "+inscribedSections.get(i).getName()+" se ha cerrado, ups..." , Toast.LENGTH_LONG).show();
                // Each closed section shows its own toast before it is dropped. Several closed
                // sections give several toasts in a row.
                inscribedSections.remove(i);
                sectionsByClasses.remove(i);
                continue;
            }

            anteriorSeccion = inscribedSections.get(i); //Seccion existente con la que se hizo el horario
            nuevaSeccion = classes.get(0); //Nueva seccion recien descargada con los cambios por si el horario fue modificado

            //Guardar en nueva seccion los datos existes con los que se inscribio el alumno
            for(int j = 0;j < Section.TOTAL_DAYS;j++){ //Para cada dia
                if(anteriorSeccion.hasClassesAtDay(j) && nuevaSeccion.hasClassesAtDay(j)){ //Si esque la antigua y nueva seccion tienen clases en el mismo dia
                    classesTimeListAnterior = anteriorSeccion.getClassesAtDay(j); //Lista de clases que tiene la antigua seccion en el dia j
                    classesTimeListNueva = nuevaSeccion.getClassesAtDay(j); //Lista de clases que tiene la nueva seccion en el dia j
                    // Classes are paired by position within a day, up to the shorter list. With 3
                    // old and 2 new classes, only the first 2 old classrooms are carried over.
                    for(int k = 0;k < classesTimeListAnterior.size() && k < classesTimeListNueva.size();k++){ //Para cada clase en el dia j se guarda el valor antiguo de aula (en la nueva clase) en caso de que exista
                        ct = classesTimeListAnterior.get(k);
                        aula = ct.getClassroom();

                        // Only a non-empty old classroom overwrites the new one, so a classroom
                        // that comes with the download is not blanked.
                        if(aula != null && !aula.isEmpty() && classesTimeListNueva.get(k) != null){ //Si el aula de la clase vieja tiene valor se extrae y guarda en la nueva clase
                            classesTimeListNueva.get(k).setClassroom(aula);
                        }
                    }
                }
            }

            // The downloaded section replaces the inscribed one, carrying the classrooms copied
            // above.
            inscribedSections.set(i , nuevaSeccion);
            i++;
        }

        // The updated list is saved to the same file that readSections loads, so it is kept
        // between launches.
        WizardFragment.write(getContext(), new Gson().toJson(inscribedSections), "inscribedSectionsFile");
        classListAdapter.clear();
        classListAdapter.addAll(inscribedSections);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // With no parent fragment the cast of null succeeds and the callback stays null. The
            // exception is thrown only when a parent exists but does not implement the listener.
            mOnBestScheduleCallback = (OnBestScheduleListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString() + " must implement OnBestScheduleListener");
        }
    }

    /**
     * LISTENERS
     */
    public interface OnBestScheduleListener{
        /**
         * Listener other fragment when the search of the best schedule is concluded
         */
        public void onBestSchedule(ArrayList<Section> scheduleList);
    }

    /**
     * Clase que muestra el detalle de una seccion al seleccionarla en la lista
     */
    private class ListItemListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Section section = (Section) parent.getItemAtPosition(position);
            AlertDialog.Builder subjectCustomAlertDialogBuilder = new AlertDialog.Builder(getActivity()); //Creacion del constructor del alert dialog
            LayoutInflater dialogLayoutInflater = getActivity().getLayoutInflater(); //Creacion del inflater de dialog
            final View dialogSubjectView = dialogLayoutInflater.inflate(R.layout.alertdialog_custom_subject, null); //Obtener la disposicion por defecto
            subjectCustomAlertDialogBuilder.setView(dialogSubjectView); //Modificar disposicion por defecto

                //set Titulo
                ((TextView) dialogSubjectView.findViewById(R.id.subject_name)).setText(section.getName());

                //set Carrera
                String career = section.getCareer();
                // Only the text before the first '-' is shown, so "X-Y" becomes "X".
                if(career.contains("-")){
                    career = career.substring(0 , career.indexOf('-'));
                }
                ((TextView) dialogSubjectView.findViewById(R.id.subject_career)).setText(career);

                //set Profesor
            String teachers = section.getTeachers();
            // This counts line breaks. The plural title is used only with two or more of them, so
            // "A\nB" keeps the singular title.
            int c = 0;
            for (int i = 0 ; i < teachers.length() ; i++){
                if(teachers.charAt(i) == '\n'){
                    c++;
                }
            }
            if(c > 1){
                ((TextView) dialogSubjectView.findViewById(R.id.teacher_title)).setText(R.string.teachers);
            }
                TextView teacherTextView = (TextView) dialogSubjectView.findViewById(R.id.teacher);
                teacherTextView.setText(section.getTeachers());

                //Set Classes *Lunes-Sabado*
                setViewDay(section , Section.DAY_MONDAY , dialogSubjectView , R.id.monday_class_title , R.id.monday_class);
                setViewDay(section , Section.DAY_TUESDAY , dialogSubjectView , R.id.tuesday_class_title , R.id.tuesday_class);
                setViewDay(section , Section.DAY_WEDNESDAY , dialogSubjectView , R.id.wednesday_class_title , R.id.wednesday_class);
                setViewDay(section , Section.DAY_THURSDAY , dialogSubjectView , R.id.thursday_class_title , R.id.thursday_class);
                setViewDay(section , Section.DAY_FRIDAY , dialogSubjectView , R.id.friday_class_title , R.id.friday_class);
                setViewDay(section , Section.DAY_SATURDAY , dialogSubjectView , R.id.saturday_class_title , R.id.saturday_class);

                //Set Exams *1er Examen - 2do Final*
                setViewExam(section , Exam.EXAM_FIRST_PARTIAL , dialogSubjectView , R.id.first_exam_title , R.id.first_exam , R.id.first_exam_classroom , -1 , -1);
                setViewExam(section , Exam.EXAM_SECOND_PARTIAL , dialogSubjectView , R.id.second_exam_title , R.id.second_exam , R.id.second_exam_classroom , -1 , -1);
                setViewExam(section , Exam.EXAM_FIRST_FINAL , dialogSubjectView , R.id.first_final_exam_title , R.id.first_final_exam , R.id.first_final_exam_classroom , R.id.first_final_exam_review_title , R.id.first_final_exam_review);
                setViewExam(section , Exam.EXAM_SECOND_FINAL , dialogSubjectView , R.id.second_final_exam_title , R.id.second_final_exam , R.id.second_final_exam_classroom , R.id.second_final_exam_review_title , R.id.second_final_exam_review);

                //Creacion del Dialog con todas las variables antes seteadas
                dialog = subjectCustomAlertDialogBuilder.create();
                dialog.show();
        }

        /**
         * Metodo que crea el formato del texto de una prueba.
         *
         * Si es que la prueba no se encuentra establecida la oculta
         * en la ventan
         * @param whichExam Indice de la prueba: 0: 1er examen, 1: 2do examen, 2: 1er final, 3: 2do final
         * @param dialogView View que se utiliza para acceder a las los TextViews de los datos de la prueba
         * @param examTitleId Id del TextView que indica el nombre de la prueba
         * @param examId Id del TextView que indica la fecha de la prueba
         * @param classroomExamId Id del TextView que indica el aula de la prueba
         * @param reviewTitleId Id del TextView que indica el nombre del titulo de la fecha de repaso
         * @param reviewId Id del TextView que indica la fecha del repaso
         */
        private void setViewExam(Section section , int whichExam , View dialogView , int examTitleId , int examId , int classroomExamId , int reviewTitleId , int reviewId){
            // One Calendar is reused, first for the exam date and then for the review date.
            Calendar cal = GregorianCalendar.getInstance(); //Instancia de ayuda para establecer el texto de la fecha
            int day,month,year,hour,minute;
            TextView examTextView = (TextView) dialogView.findViewById(examId);
            if(section.hasExam(whichExam)){
                Exam exam = section.getExam(whichExam);

                //Establecer texto de fecha en examen adquirido:
                cal.setTime(exam.getDate()); //Poner el valor del date de la prueba en la instancia de ayuda
                day = cal.get(Calendar.DAY_OF_MONTH); //Adquirir dia
                // Calendar.MONTH starts at 0, hence the +1.
                month = cal.get(Calendar.MONTH)+1; //Adquirir mes
                year = cal.get(Calendar.YEAR); //Adquirir año
                hour = cal.get(Calendar.HOUR_OF_DAY);
                minute = cal.get(Calendar.MINUTE);
                String text;
                // A stored time equal to the default exam hour and minute is treated as unknown,
                // and only the date is shown.
                if(hour == ScheduleContract.DEFAULT_EXAM_HOUR && minute == ScheduleContract.DEFAULT_EXAM_MINUTE){
                    text = (day < 10 ? "0" : "")+day+"/"+(month < 10 ? "0" : "")+month+"/"+year+" Hora no Disponible"; //Fecha de la prueba
                }else{
                    // Every field below 10 is padded with a leading zero, so hour 9 and minute 7
                    // give "09:07".
                    text = (day < 10 ? "0" : "")+day+"/"+(month < 10 ? "0" : "")+month+"/"+year+" "+(hour < 10 ? "0" : "")+hour+":"+(minute < 10 ? "0" : "")+minute; //Fecha de la prueba
                }

                //Establecer sala , solo si es que se encuentra establecida
                if(exam.hasClassroom()){
                    ((TextView) dialogView.findViewById(classroomExamId)).setText(exam.getClassroom());
                }

                //Establecer title y fecha
                examTextView.setText(text);
                if(exam.hasReviewDate()){
                    cal.setTime(exam.getReviewDate());
                    day = cal.get(Calendar.DAY_OF_MONTH); //Adquirir dia
                    month = cal.get(Calendar.MONTH)+1; //Adquirir mes
                    year = cal.get(Calendar.YEAR); //Adquirir año
                    hour = cal.get(Calendar.HOUR_OF_DAY);
                    minute = cal.get(Calendar.MINUTE);

                    if(hour == ScheduleContract.DEFAULT_EXAM_HOUR && minute == ScheduleContract.DEFAULT_EXAM_MINUTE){
                        text = (day < 10 ? "0" : "")+day+"/"+(month < 10 ? "0" : "")+month+"/"+year+" Hora no Disponible"; //Fecha del repaso
                    }else{
                        text = (day < 10 ? "0" : "")+day+"/"+(month < 10 ? "0" : "")+month+"/"+year+" "+(hour < 10 ? "0" : "")+hour+":"+(minute < 10 ? "0" : "")+minute; //Fecha del repaso
                    }

                    //Establecer texto de fecha de repaso:
                    TextView repasoTextView = (TextView)dialogView.findViewById(reviewId);
                    repasoTextView.setText(text);
                }else{
                    // -1 means this exam has no review views. The first two exams are passed -1.
                    if(reviewTitleId != -1 && reviewId != -1 ){
                        dialogView.findViewById(reviewTitleId).setVisibility(View.GONE);
                        dialogView.findViewById(reviewId).setVisibility(View.GONE);
                    }
                }
            }else{
                examTextView.setVisibility(View.GONE); //Evitar mostrarlo , ya que no tiene
                dialogView.findViewById(examTitleId).setVisibility(View.GONE); //Evitar mostrarlo , ya que no tiene
                if(reviewTitleId != -1 && reviewId != -1){
                    dialogView.findViewById(reviewTitleId).setVisibility(View.GONE);
                    dialogView.findViewById(reviewId).setVisibility(View.GONE);
                }
            }
        }

        /**
         * Metodo que setea los valores de la clase de un dia en especifico
         * @param whichDay Que dia es (Indice)
         * @param dialogView View para obtener los TextView
         * @param titleId ID del TextView del titulo
         * @param dayId ID del TextView de la clase
         */
        private void setViewDay(Section section , int whichDay , View dialogView , int titleId , int dayId){

            TextView dayTextView = (TextView)dialogView.findViewById(dayId); //adquirir view del id del valor del texto

            // A day with neither normal nor lab classes hides both its title and its value.
            if(!section.hasNormalClassAtDay(whichDay) && !section.hasLabClassAtDay(whichDay)){
                dialogView.findViewById(titleId).setVisibility(View.GONE);
                dayTextView.setVisibility(View.GONE);
            }else{
                String text = "";

                //Classes:
                if(section.hasNormalClassAtDay(whichDay)){
                    ArrayList<NormalClass> normalClasses = section.getNormalClassAtDay(whichDay);
                    for(int j = 0 ; j < normalClasses.size() ; j++){
                        text += normalClasses.get(j).toString();
                        // Normal classes are joined with " , ", and the lab part below is added
                        // after ", " and ends with " (Lab)".
                        if(j != (normalClasses.size() - 1)){ text += " , "; }
                    }
                }

                //Label:
                if(section.hasLabClassAtDay(whichDay)){
                    if(text.length() == 0){
                        text += section.getLabClassesAtDay(whichDay).toString();
                    }else{
                        text += ", "+section.getLabClassesAtDay(whichDay).toString();
                    }
                    text += " (Lab)";
                }

                dayTextView.setText(text);

                //Saturdays Occasional Classes:
                if(whichDay == Section.DAY_SATURDAY && section.hasOccasionallyClassesOnSaturdays()){
                    TextView saturdaysClassesTextView = (TextView) dialogView.findViewById(R.id.saturday_class_dates);
                    saturdaysClassesTextView.setText(section.getDatesSaturdayClasses());
                }
            }
        }
    }
}
