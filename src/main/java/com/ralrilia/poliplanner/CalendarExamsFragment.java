/*
 * Shows the exam and review dates of a list of course sections on a Caldroid month calendar and
 * lists the events of the visible month below it. onCreate takes the sections from the fragment
 * arguments when it is used as a wizard step, or otherwise reads them from the internal file. It
 * groups their exams and reviews into eventosEnFecha, keyed by local midnight, and colors those
 * days in mBackgroundForDate. onCreateView hands both the colors and the shared
 * CaldroidDateListener to a child CaldroidFragment; the listener rebuilds the event list on each
 * month change and opens a dialog when a date is tapped. When there is no parent fragment,
 * floating buttons export the map into a local device calendar through AgregarEventosTask or open
 * the system event editor, and onStop writes the sections back to the file when a preference flag
 * is set. Dialogs and the task are closed in onPause.
 */
package com.ralrilia.poliplanner;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilia.poliplanner.data.ScheduleContract;
import com.ralrilia.poliplanner.make_schedule_wizard.WizardFragment;
import com.ralrilia.poliplanner.pojo.Evento;
import com.ralrilia.poliplanner.pojo.Exam;
import com.ralrilia.poliplanner.pojo.Section;
import com.ralrilia.poliplanner.task.AgregarEventosTask;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Muestra calendario con fechas de exámenes de las secciones
 * suministradas.
 * Fecha del día actual, si tiene eventos, se muestra en rojo.
 * Fecha con uno o más eventos se muestra en azúl y, para verlos
 * hay que hacer click en la fecha.
 * Existe opción para exportar los eventos o agregar un evento.
 */
public class CalendarExamsFragment extends Fragment {

    /**
     * Sections whose exams are shown; they come from the arguments or from the internal file, and
     * the same list is serialized back to that file in onStop.
     */
    private ArrayList<Section> mSections = null;
    /**
     * Events grouped by day. Each key is a Calendar at local midnight with milliseconds cleared;
     * TreeMap compares Calendars by their millisecond time, so a lookup only hits when the probe
     * has exactly that time. Keys iterate in ascending order, which onChangeMonth relies on to
     * stop early.
     */
    protected TreeMap<Calendar, ArrayList<Evento>> eventosEnFecha = null;
    /**
     * The single listener given to Caldroid; it holds its own dialog, closed from onPause.
     */
    private CaldroidDateListener caldroidDateListener = null;
    /**
     * Background drawable per day for Caldroid: blue for any day that has events, red for today
     * when today has events; days without events have no entry.
     */
    private HashMap<Date, Drawable> mBackgroundForDate = null;
    /**
     * Null until onCreate runs; true when the sections came through the arguments (wizard step),
     * false when they were read from the file. onStop only writes the file back when this is
     * false.
     */
    private Boolean isParteDePasos = null;
    /**
     * Confirmation dialog shown when events were already exported once; dismissed in onPause. The
     * inner listener has a separate dialog field of its own.
     */
    private AlertDialog dialog = null;
    /**
     * Column positions in the projection used by hasPolicalendar; they must follow the order of
     * that array.
     */
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;
    /**
     * Export task, created anew on each export; closed and set to null in onPause.
     */
    private AgregarEventosTask agregarEventosTask;

    /**
     * Fragments are re-created through this no-argument constructor, so data must travel in the
     * arguments Bundle set by newInstance.
     */
    public CalendarExamsFragment(){}

    /**
     * @param sectionsToTake: secciones con exámenes.
     * @return A new instance of fragment CalendarExamsFragment.
     */
    public static CalendarExamsFragment newInstance(ArrayList<Section> sectionsToTake) {
        // Stores the list under the key that onCreate reads; passing a non-null list makes
        // onCreate treat the fragment as a wizard step and skip the file.
        CalendarExamsFragment step6 = new CalendarExamsFragment();
        Bundle args = new Bundle();
        args.putSerializable("mSectionsToTake", sectionsToTake);
        step6.setArguments(args);
        return step6;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the map, listener and task across configuration changes
        // instead of rebuilding them in a new instance.
        setRetainInstance(true);
        if (getArguments() != null) {
            // Unchecked cast; the key string must stay equal to the one used in newInstance.
            mSections = (ArrayList<Section>) getArguments().getSerializable("mSectionsToTake");
        }
        eventosEnFecha = new TreeMap<>();
        caldroidDateListener = new CaldroidDateListener();
        // The same two drawable instances are shared by every colored date.
        ColorDrawable blueColor = new ColorDrawable(getResources().getColor(R.color.colorBlue));
        ColorDrawable redColor = new ColorDrawable(getResources().getColor(R.color.colorRed));
        mBackgroundForDate = new HashMap<>();

        // Without sections in the arguments they are read from internal storage, which yields an
        // empty list when the file is missing or unreadable, leaving the calendar uncolored.
        if (mSections == null){//cargar desde archivo.
            mSections = leerSeccionesAlmacenadas();
            isParteDePasos = false;
        }
        else{
            isParteDePasos = true;
        }
        // The freshly built map is copied into eventosEnFecha, and every key's time then becomes a
        // blue entry in mBackgroundForDate.
        TreeMap<Calendar, ArrayList<Evento>> examenRevisionEnFecha = getEventosExamenesRevisiones(mSections);
        eventosEnFecha.putAll(examenRevisionEnFecha);

        //todas las fechas con eventos => azúl.
        for (Calendar calendar : eventosEnFecha.keySet())
            mBackgroundForDate.put(calendar.getTime(), blueColor);

        //colorear fecha de hoy de rojo.
        //formato de long get Calendar.getTimeInMillis() = XXXXXXXXXXXXXXXXXXX788yyy
        //formato de long getDate.getTime() = XXXXXXXXXXXXXXXXXX000yyy
        Calendar hoyCalendar = Calendar.getInstance();
        // Today is normalized the same way as the map keys so that its Date equals a key's Date
        // when today has events.
        hoyCalendar.setTime(new Date());//<-la fecha actual incluída.
        hoyCalendar.set(Calendar.HOUR_OF_DAY, 0);
        hoyCalendar.set(Calendar.MINUTE, 0);
        hoyCalendar.set(Calendar.SECOND, 0);
        // Dropping the milliseconds matches the keys built in getEventosExamenesRevisiones; for
        // example 1700000000123 becomes 1700000000 after division and 1700000000000 after
        // multiplication.
        hoyCalendar.setTimeInMillis((hoyCalendar.getTimeInMillis()/1000)*1000);

        //dejar en rojo si hoy es un día con evento
        if (mBackgroundForDate.containsKey(hoyCalendar.getTime())){
            // Red only replaces an existing blue entry, so today stays uncolored when it has no
            // events.
            mBackgroundForDate.put(hoyCalendar.getTime(), redColor);
        }
    }

    @Override
    public void onResume() {
        // Sets the action bar title, which assumes the host is an AppCompatActivity. When nested
        // in a parent fragment, it writes the step name into the parent's view and marks the step
        // nine indicator as selected.
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.calendar_exams_title));
        //Actualizar número de paso.
        if (getParentFragment() != null){
            // Assumes the parent fragment's view is created and contains these ids.
            final TextView stepName = (TextView) getParentFragment().getView().findViewById(R.id.step_name);
            stepName.setText(getResources().getString(R.string.step9_name));
            View stepIndicator = getParentFragment().getView().findViewById(R.id.step9_indicator);
            stepIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.step_indicator_selected));
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Closes the date dialog, the export confirmation and the export task. The task reference
        // is cleared so the next export click creates a new one.
        if (caldroidDateListener != null) caldroidDateListener.close();
        if (dialog != null) dialog.dismiss();
        if (agregarEventosTask != null) {
            agregarEventosTask.close();
            agregarEventosTask = null;
        }

        //Marcar paso como deseleccionado.
        if (getParentFragment() != null) {
            // Mirrors onResume by marking the step nine indicator as deselected.
            View stepIndicator = getParentFragment().getView().findViewById(R.id.step9_indicator);
            stepIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.step_indicator_deselected));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The calendar itself is placed into R.id.calendar_view below as a child fragment.
        View rootView = inflater.inflate(R.layout.fragment_calendar_exam, container, false);

        //Usar caldroid para mostrar calendario.
        CaldroidFragment caldroidFragment = new CaldroidFragment();
        // A new CaldroidFragment is built on each view creation but receives the same color map
        // and listener, so it shows the state built once in onCreate.
        caldroidFragment.setBackgroundDrawableForDates(mBackgroundForDate);
        caldroidFragment.setCaldroidListener(caldroidDateListener);
        // replace rather than add keeps a single calendar in the container if the view is
        // recreated.
        getChildFragmentManager().beginTransaction().replace(R.id.calendar_view, caldroidFragment).commit();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The export and add buttons are only wired when there is no parent fragment; inside a
        // parent (the wizard) the whole fab menu is hidden instead.
        if (getParentFragment() == null) {
            final FloatingActionButton exportarEventos = (FloatingActionButton) getView().findViewById(R.id.fab_exportar_eventos);
            exportarEventos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This fragment only reads the "already exported" flag from the activity
                    // preferences; when it is true the user is asked before exporting again.
                    SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
                    boolean flag = sharedPref.getBoolean(getString(R.string.ha_exportado_eventos), false);
                    if (flag){//Ya ha exportado
                        // The dialog is kept in the field so onPause and the No button can dismiss
                        // it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Info")
                                .setMessage("Ya se ha exportado una vez, hacerlo de nuevo?")
                                .setIcon(R.drawable.ic_save)
                                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Yes continues with the same export path as the
                                        // first-time case.
                                        agregarEventosProcess();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // No just closes the dialog; nothing is exported.
                                        if (dialog != null && dialog.isShowing())
                                            dialog.dismiss();
                                    }
                                });
                        dialog = builder.show();
                    } else
                        agregarEventosProcess();
                }

                // Exports only when both calendar permissions are granted; otherwise it requests
                // whichever is missing through MainActivity.
                private void agregarEventosProcess(){
                    /**
                     * Si faltan permisos de calendario, pedirlos.
                     * Si tiene permisos, escribir eventos.
                     */
                    boolean hasWritePermiso = MainActivity.hasWriteCalendarPermission(getActivity());
                    // Both read and write are needed because the existing calendar is first looked
                    // up by query before events are written.
                    boolean hasReadPermiso = MainActivity.hasReadCalendarPermission(getActivity());
                    if (hasWritePermiso && hasReadPermiso) {
                        // -1 means no matching calendar was found or the query failed, and in that
                        // case a new local calendar is created before executing.
                        final int idCalendar = hasPolicalendar();
                        // The task receives the whole event map and is executed with the target
                        // calendar id as its single parameter.
                        agregarEventosTask = new AgregarEventosTask(eventosEnFecha, getActivity());
                        if (idCalendar != -1){
                            agregarEventosTask.execute(idCalendar);
                        } else {
                            //crear calendario y agregar
                            int idCalendar_ = initPolicalendar();
                            // The id parsed from the URI of the newly inserted calendar.
                            agregarEventosTask.execute(idCalendar_);
                        }
                    } else {
                        //pedir permisos con una explicación.
                        if (!hasWritePermiso) {
                            // Each missing permission is requested separately with the same title
                            // and message, so both requests can be issued on one click.
                            final String explicacion_title = "Exportar Eventos";
                            final String explicacion_msg = "Para poder exportar los eventos, es necesario acceder a tu calendario";
                            MainActivity.requestWriteCalendarPermisssion(getActivity(), explicacion_title, explicacion_msg);
                        }
                        if (!hasReadPermiso) {
                            final String explicacion_title = "Exportar Eventos";
                            final String explicacion_msg = "Para poder exportar los eventos, es necesario acceder a tu calendario";
                            MainActivity.requestReadCalendarPermisssion(getActivity(), explicacion_title, explicacion_msg);
                        }
                    }
                }

            });

            FloatingActionButton agregarEvento = (FloatingActionButton) getView().findViewById(R.id.fab_agregar_evento);
            agregarEvento.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_INSERT on the Events URI opens the calendar app's new-event editor;
                    // events created there are not added to eventosEnFecha.
                    Intent intent = new Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI);
                    startActivity(intent);
                }
            });
        } else if (getView() != null) {//viene de wizard => ocultar botones de fabMenu.
            // Wizard case: the export and add buttons do not apply, so their menu is hidden.
            View fabMenu = getView().findViewById(R.id.fab_menu);
            fabMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Busca el calendario poliPlannerCalendar.
     * @return id del calendario o -1 si no existe.
     */
    private int hasPolicalendar() {
        // The column order here is what the PROJECTION_*_INDEX constants point to.
        String[] EVENT_PROJECTION = new String[] {
                Calendars._ID,                           // 0
                Calendars.ACCOUNT_NAME,                  // 1
                Calendars.CALENDAR_DISPLAY_NAME,         // 2
                Calendars.OWNER_ACCOUNT                  // 3
        };
        // Stays -1 when no row matches or the query throws.
        int id = -1;
        Cursor cur = null;
        ContentResolver cr = getActivity().getContentResolver();
        Uri uri = Calendars.CONTENT_URI;
        // A failing query, for instance without calendar permission, returns -1, and the caller
        // then goes on to create a calendar.
        try {
            cur = cr.query(uri, EVENT_PROJECTION, null, null, null);
        } catch (Exception e){
            return id;
        }
        // Each calendar row is checked; the first whose display name, account name and owner all
        // equal the fixed name wins. initPolicalendar sets all three to that name, so a calendar
        // created earlier is found here.
        while (cur.moveToNext()) {
            long calID = 0;
            String displayName = null;
            String accountName = null;
            String ownerName = null;
            // Get the field values
            calID = cur.getLong(PROJECTION_ID_INDEX);
            displayName = cur.getString(PROJECTION_DISPLAY_NAME_INDEX);
            accountName = cur.getString(PROJECTION_ACCOUNT_NAME_INDEX);
            ownerName = cur.getString(PROJECTION_OWNER_ACCOUNT_INDEX);
            if (displayName.equals("poliPlannerCalendar") && accountName.equals("poliPlannerCalendar") &&
                    ownerName.equals("poliPlannerCalendar")){
                // The long row id is narrowed to int for the task parameter.
                id = (int) calID;
                break;
            }
        }
        cur.close();
        return id;
    }

    /**
     * Crear calendario poliPlannerCalendar en calendar content provider.
     * @return id del calendario creado.
     */
    private int initPolicalendar() {
        // The device's default zone becomes the calendar's time zone.
        TimeZone timeZone = TimeZone.getDefault();
        ContentValues value = new ContentValues();
        value.put(Calendars.OWNER_ACCOUNT, "poliPlannerCalendar");
        //name == calendar_displayName
        value.put(Calendars.NAME, "poliPlannerCalendar");
        value.put(Calendars.ACCOUNT_NAME, "poliPlannerCalendar");
        //cuenta LOCAL, sin sincronizar con cloud.
        value.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        value.put(Calendars.CALENDAR_DISPLAY_NAME, "poliPlannerCalendar");
        // Visible and synced so the new calendar's events show in calendar apps.
        value.put(Calendars.VISIBLE, 1);
        //rojo
        value.put(Calendars.CALENDAR_COLOR, Color.RED);
        value.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        value.put(Calendars.SYNC_EVENTS, 1);
        value.put(Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
        value.put(Calendars.CAN_ORGANIZER_RESPOND, 0);

        // Calendars can only be inserted as a sync adapter, which requires the caller flag plus
        // the account name and type in the URI; they match the values above.
        Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
        calendarUri = calendarUri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "poliPlannerCalendar")
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();

        Uri l_uri = getActivity().getContentResolver().insert(calendarUri, value);
        // The inserted row's URI ends with its id, which is parsed as the calendar id.
        return Integer.parseInt(l_uri.getLastPathSegment());
    }

    /**
     * Lee secciones almacenadas en el archivo inscribedSectionsFile en memoria interna.
     * Este fragmento sobrescribe el archivo si cambian los eventos.
     * @return Array list con las secciones.
     */
    private ArrayList<Section> leerSeccionesAlmacenadas(){
        // The file must hold a serialized String containing the JSON of a list of Section; a
        // missing file, a different object or bad JSON all end in the catch and give an empty
        // list.
        ArrayList<Section> sections;
        FileInputStream fis = null;
        try{
            fis = getContext().openFileInput("inscribedSectionsFile");
            ObjectInputStream ois = new ObjectInputStream(fis);
            Gson gson = new Gson();
            sections = gson.fromJson((String)ois.readObject(),
                    new TypeToken<ArrayList<Section>>(){}.getType());
            // Closing the object stream also closes fis; the finally block still closes fis for
            // paths where the object stream was never created.
            ois.close();
        } catch (Exception e){
            sections = new ArrayList<>();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioe) {}
            }
        }
        return sections;
    }

    /**
     *
     * @param seccionList list que contiene las secciones de donde obtener los exámenes.
     * @return Mapa de Calendars (llave) y objeto Event (valor).
     */
    private TreeMap<Calendar, ArrayList<Evento>> getEventosExamenesRevisiones(ArrayList<Section> seccionList) {
        // For each section, exam slots 0 to 3 are checked; every present exam adds a type 1 event
        // on its own day and, if it has a review date, a type 2 event on the review's day. Events
        // that fall on the same day share one list.
        TreeMap<Calendar, ArrayList<Evento>> eventos = new TreeMap<>();
        // Null or empty input returns an empty map, which leaves the calendar without colors.
        if (seccionList != null && seccionList.size() != 0) {
            for (Section seccion : seccionList) {
                for (int i = 0; i < 4; i++) {
                    if (seccion.hasExam(i)) {
                        Date fechaExamen = seccion.getExam(i).getDate();
                        // The exam's year, month and day are copied into a fresh Calendar at
                        // 00:00:00, so an exam at 10:30 and one at 18:00 on the same day share one
                        // key.
                        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                        cal.setTime(fechaExamen);
                        Calendar key = Calendar.getInstance(Locale.ENGLISH);
                        // set leaves the milliseconds of getInstance untouched, which is why the
                        // next step truncates to whole seconds; otherwise keys would differ by a
                        // few milliseconds.
                        key.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                                cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                        //setear milisegundos a 0 (para getTime() funcione).
                        //key = Calendar.getTimeInMillis = XXXXXXXXXXXXXXXXXXX000yyy
                        //fechaExamen.getTime() = XXXXXXXXXXXXXXXXXXX000yyy
                        key.setTimeInMillis((key.getTimeInMillis()/1000)*1000);
                        // Gets or creates the list for the day; putting it back below is harmless
                        // when it already existed.
                        ArrayList<Evento> eventoFechaKeyList = eventos.get(key);
                        if (eventoFechaKeyList == null)
                            eventoFechaKeyList = new ArrayList<>();
                        Evento evento = new Evento();
                        // The slot index selects the title; an index matching none of the four
                        // Exam constants gets an empty title, which later hides the title view.
                        switch (i) {
                            //TODO enum dónde estén los valores posibles.
                            case Exam.EXAM_FIRST_PARTIAL:
                                evento.setTituloEvento(getContext().getString(R.string.first_exam));
                                break;
                            case Exam.EXAM_SECOND_PARTIAL:
                                evento.setTituloEvento(getContext().getString(R.string.second_exam));
                                break;
                            case Exam.EXAM_FIRST_FINAL:
                                evento.setTituloEvento(getContext().getString(R.string.first_final_exam));
                                break;
                            case Exam.EXAM_SECOND_FINAL:
                                evento.setTituloEvento(getContext().getString(R.string.second_final_exam));
                                break;
                            default:
                                evento.setTituloEvento("");
                                break;
                        }
                        // The id comes from the exam's calendar-event id for the exam itself;
                        // reviews use the separate review id below.
                        evento.setId(seccion.getExam(i).getIdCalExamen());
                        evento.setNombreEvento(seccion.getName());
                        if (seccion.getExam(i).hasClassroom())
                            evento.setDescripcion(seccion.getExam(i).getClassroom());
                        else
                            evento.setDescripcion("");
                        // Start and end are both the exam time; its hour and minute decide later
                        // whether a time is displayed.
                        evento.setHoraInicio(fechaExamen);
                        evento.setHoraFin(fechaExamen);
                        evento.setExamen(seccion.getExam(i));
                        // Type 1 marks an exam; reviews below use type 2.
                        evento.setTipo(1);//examen
                        eventoFechaKeyList.add(evento);
                        eventos.put(key, eventoFechaKeyList);

                        //Obtener fecha de revisión.
                        if (seccion.getExam(i).hasReviewDate()) {
                            // The review gets its own midnight key, built the same way, and may
                            // fall on a different day than the exam.
                            Date fechaRevision = seccion.getExam(i).getReviewDate();
                            cal = Calendar.getInstance(Locale.ENGLISH);
                            cal.setTime(fechaRevision);
                            key = Calendar.getInstance(Locale.ENGLISH);
                            key.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                                    cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                            //setear milisegundos a 0 (el método getTime() funcione).
                            //key = Calendar.getTimeInMillis() = XXXXXXXXXXXXXXXXXXX000yyy
                            //fechaRevision.getTime() = XXXXXXXXXXXXXXXXXXX000yyy
                            key.setTimeInMillis((key.getTimeInMillis()/1000)*1000);
                            eventoFechaKeyList = eventos.get(key);
                            if (eventoFechaKeyList == null) eventoFechaKeyList = new ArrayList<>();
                            evento = new Evento();
                            switch (i) {
                                case Exam.EXAM_FIRST_PARTIAL:
                                    // Partial exams get an empty review title even when they carry
                                    // a review date.
                                    evento.setTituloEvento("");//no tiene revisión.
                                    break;
                                case Exam.EXAM_SECOND_PARTIAL:
                                    evento.setTituloEvento("");//no tiene revisión.
                                    break;
                                case Exam.EXAM_FIRST_FINAL:
                                    evento.setTituloEvento(getContext().getString(R.string.review) + " " +
                                            getContext().getString(R.string.first_final_exam));
                                    break;
                                case Exam.EXAM_SECOND_FINAL:
                                    evento.setTituloEvento(getContext().getString(R.string.review) + " " +
                                            getContext().getString(R.string.second_final_exam));
                                    break;
                                default:
                                    evento.setTituloEvento("");
                                    break;
                            }
                            // Review events carry the review calendar id, keeping them distinct
                            // from the exam event of the same Exam.
                            evento.setId(seccion.getExam(i).getIdCalRevision());
                            evento.setNombreEvento(seccion.getName());
                            evento.setHoraInicio(fechaRevision);
                            evento.setHoraFin(fechaRevision);
                            evento.setExamen(seccion.getExam(i));
                            evento.setTipo(2);//revisión
                            eventoFechaKeyList.add(evento);
                            eventos.put(key, eventoFechaKeyList);
                        }
                    }
                }
            }
        }
        return eventos;
    }

    /**
     * Cuando el fragmento no es parte de los pasos y los eventos cambiaron,
     * se actualiza el archivo de secciones.
     */
    @Override
    public void onStop(){
        super.onStop();
        // Null only if onCreate never ran; only the file-backed case (not a wizard step) writes
        // back.
        if (isParteDePasos != null) {
            if (!isParteDePasos) {
                SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
                // When the events-changed flag is set, the sections are written back as JSON to
                // the same file read in onCreate, and the flag is cleared so the next stop does
                // not rewrite it.
                boolean flag = sharedPref.getBoolean(getString(R.string.id_eventos_changed), false);
                if (flag){
                    Log.v("dddd", "ff");
                    //sobrescribir archivo
                    WizardFragment.write(getContext(), new Gson().toJson(mSections), "inscribedSectionsFile");

                    //colocar flag para que sea falso de nuevo.
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // apply saves asynchronously; the reset only has to be visible to later reads.
                    editor.putBoolean(getString(R.string.id_eventos_changed), false);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Listener de calendario caldroid que muestra información de eventos de la fecha seleccionada.
     */
    private class CaldroidDateListener extends CaldroidListener {
        //Dialog abierto; se cierra a mano en close().
        private AlertDialog dialog = null;

        public CaldroidDateListener(){}

        @Override
        public void onChangeMonth(int currentMonth, int currentYear) {
            // Rebuilds the list under the calendar for the shown month. currentMonth is compared
            // with Calendar.MONTH + 1, so it is treated as 1-based.
            super.onChangeMonth(currentMonth, currentYear);

            Calendar hoyCalendar = Calendar.getInstance();
            hoyCalendar.setTime(new Date());
            //normalizar fecha actual sin incluir hora.
            hoyCalendar.set(Calendar.HOUR_OF_DAY, 0);
            hoyCalendar.set(Calendar.MINUTE, 0);
            hoyCalendar.set(Calendar.SECOND, 0);
            // Normalized exactly like the map keys so the get below finds today's events.
            hoyCalendar.setTimeInMillis((hoyCalendar.getTimeInMillis()/1000)*1000);
            int diaHoy = hoyCalendar.get(Calendar.DAY_OF_MONTH);
            int mesHoy = hoyCalendar.get(Calendar.MONTH) + 1;
            int anioHoy = hoyCalendar.get(Calendar.YEAR);

            //Quitar todos los eventos en el view anteriores
            LinearLayout eventoInfo = (LinearLayout) getView().findViewById(R.id.exam_info);
            // Old rows from the previously shown month are removed before refilling.
            eventoInfo.removeAllViews();

            //situar este separador por defecto siempre en la primera posición
            eventoInfo.addView(View.inflate(getContext(), R.layout.separador, null));

            //colocar hoy siempre de primero
            if (mesHoy == currentMonth && anioHoy == currentYear){
                // Today's events go first with a blinking "Hoy!!!" alert, and only when the shown
                // month is the current one.
                ArrayList<Evento> eventosHoy = eventosEnFecha.get(hoyCalendar);
                if (eventosHoy != null && eventosHoy.size() > 0) {
                    for (Evento eventoHoy : eventosHoy) {
                        View singleEventoInfoView = View.inflate(getContext(), R.layout.item_evento_info, null);
                        ((TextView)singleEventoInfoView.findViewById(R.id.nombre_evento)).setText(eventoHoy.getNombreEvento());
                        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                        cal.setTime(eventoHoy.getHoraInicio());
                        final int hour = cal.get(Calendar.HOUR_OF_DAY);
                        final int minute = cal.get(Calendar.MINUTE);
                        final String time;
                        // An exam at the default hour and minute has no known time, so only the
                        // date is shown; otherwise the time follows on a second line. Numbers
                        // below 10 get a leading zero, so day 5 prints as 05.
                        if (hour == ScheduleContract.DEFAULT_EXAM_HOUR && minute == ScheduleContract.DEFAULT_EXAM_MINUTE) {
                            time = new StringBuilder().append(diaHoy < 10 ? "0" : "").append(diaHoy).append("/")
                                    .append(mesHoy < 10 ? "0" : "").append(mesHoy).append("/")
                                    .append(anioHoy < 10 ? "0" : "").append(anioHoy).append("\n").toString();
                        } else
                            time = new StringBuilder().append(diaHoy < 10 ? "0" : "").append(diaHoy).append("/")
                                    .append(mesHoy < 10 ? "0" : "").append(mesHoy).append("/")
                                    .append(anioHoy < 10 ? "0" : "").append(anioHoy).append("\n")
                                    .append(hour < 10 ? "0" : "").append(hour).append(":")
                                    .append(minute < 10 ? "0" : "").append(minute).toString();
                        ((TextView)singleEventoInfoView.findViewById(R.id.hora_evento)).setText(time);
                        // Missing description or title hides the view but keeps its space
                        // (INVISIBLE, not GONE).
                        if (eventoHoy.hasDescripcion())
                            ((TextView) singleEventoInfoView.findViewById(R.id.descripcion_evento)).setText(eventoHoy.getDescripcion());
                        else
                            singleEventoInfoView.findViewById(R.id.descripcion_evento).setVisibility(View.INVISIBLE);
                        if (eventoHoy.hasTituloEvento())
                            ((TextView) singleEventoInfoView.findViewById(R.id.titulo_evento)).setText(eventoHoy.getTituloEvento());
                        else
                            singleEventoInfoView.findViewById(R.id.titulo_evento).setVisibility(View.INVISIBLE);
                        // The alert view starts hidden in the item layout and is shown here for
                        // today.
                        TextView tvAlerta = ((TextView) singleEventoInfoView.findViewById(R.id.alerta));
                        tvAlerta.setVisibility(View.VISIBLE);
                        tvAlerta.setText("Hoy!!!");
                        tvAlerta.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink));
                        eventoInfo.addView(singleEventoInfoView);
                    }
                    // A closing separator is added only when today's block was shown.
                    eventoInfo.addView(View.inflate(getContext(), R.layout.separador, null));
                }
            }

            //colocar resto de eventos
            for (Calendar key : CalendarExamsFragment.this.eventosEnFecha.keySet()){
                // Keys already listed as today are skipped in the loop below.
                int day = key.get(Calendar.DAY_OF_MONTH);
                int month = key.get(Calendar.MONTH) + 1;
                int year = key.get(Calendar.YEAR);
                // Today's events are already listed first.
                if (day == diaHoy && month == mesHoy && year == anioHoy)
                    continue;
                // Only keys in the shown month and year produce rows.
                if (month == currentMonth && year == currentYear) {
                    ArrayList<Evento> eventoEnFecha = CalendarExamsFragment.this.eventosEnFecha.get(key);
                    for (Evento evento : eventoEnFecha) {
                        View singleEventoInfoView = View.inflate(getContext(), R.layout.item_evento_info, null);
                        ((TextView)singleEventoInfoView.findViewById(R.id.nombre_evento)).setText(evento.getNombreEvento());
                        //mostrar hora del evento salvo que tenga hora indeterminada.
                        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                        cal.setTime(evento.getHoraInicio());
                        final int hour = cal.get(Calendar.HOUR_OF_DAY);
                        final int minute = cal.get(Calendar.MINUTE);
                        final String time;
                        if (hour == ScheduleContract.DEFAULT_EXAM_HOUR && minute == ScheduleContract.DEFAULT_EXAM_MINUTE){
                            time = new StringBuilder().append(day < 10 ? "0" : "").append(day).append("/")
                                    .append(month < 10 ? "0" : "").append(month).append("/")
                                    .append(year < 10 ? "0" : "").append(year).append("\n").toString();
                        }
                        else
                            time = new StringBuilder().append(day < 10 ? "0" : "").append(day).append("/")
                                    .append(month < 10 ? "0" : "").append(month).append("/")
                                    .append(year < 10 ? "0" : "").append(year).append("\n")
                                    .append(hour < 10 ? "0" : "").append(hour).append(":")
                                    .append(minute < 10 ? "0" : "").append(minute).toString();
                        ((TextView)singleEventoInfoView.findViewById(R.id.hora_evento)).setText(time);
                        if (evento.hasDescripcion())
                            ((TextView) singleEventoInfoView.findViewById(R.id.descripcion_evento)).setText(evento.getDescripcion());
                        else
                            singleEventoInfoView.findViewById(R.id.descripcion_evento).setVisibility(View.INVISIBLE);
                        if (evento.hasTituloEvento())
                            ((TextView) singleEventoInfoView.findViewById(R.id.titulo_evento)).setText(evento.getTituloEvento());
                        else
                            singleEventoInfoView.findViewById(R.id.titulo_evento).setVisibility(View.INVISIBLE);
                        // Tomorrow is matched as the next day number within the same month and
                        // year, and such rows get a blinking "Mañana!!!" alert.
                        if (diaHoy + 1 == day && mesHoy == month && anioHoy == year) {
                            TextView tvAlerta = ((TextView) singleEventoInfoView.findViewById(R.id.alerta));
                            tvAlerta.setVisibility(View.VISIBLE);
                            tvAlerta.setText("Mañana!!!");
                            tvAlerta.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink));
                        }
                        eventoInfo.addView(singleEventoInfoView);
                    }
                } else {//optimización.
                    // Keys ascend, so the first key past the shown month ends the scan; for
                    // example, while month 3 is shown, a key in month 4 of the same year, or any
                    // later year, stops the loop.
                    if (month > currentMonth && year == currentYear || year > currentYear)
                        break;
                }
            }
        }

        /**
         * Mostrar dialog con información del evento en la fecha seleccionada.
         * @param date: fecha del evento.
         * @param view vista de la fecha seleccionada.
         */
        @Override
        public void onSelectDate(Date date, View view) {
            // The date comes from Caldroid and is used directly as the lookup key, so it finds
            // events only when its millisecond time equals a stored midnight key.
            Calendar c = Calendar.getInstance(Locale.ENGLISH);
            c.setTime(date);
            ArrayList<Evento> eventoEnFecha = eventosEnFecha.get(c);
            if (eventoEnFecha != null && eventoEnFecha.size() > 0) {
                //Preparar layout custom.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                // Inflated without a parent because the dialog supplies the container.
                @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.alertdialog_custom_evento_en_fecha, null);
                builder.setView(dialogView);

                int dia = c.get(Calendar.DAY_OF_MONTH);
                int mes = c.get(Calendar.MONTH) + 1;
                int anio = c.get(Calendar.YEAR);
                // The header uses the singular or plural word by count, followed by the date
                // padded like the list rows.
                final String fechaEvento = new StringBuilder().
                        append(eventoEnFecha.size() == 1 ? "Evento" : "Eventos").append(" en Fecha:").
                        append(dia < 10 ? " 0" : " ").append(dia).append("/").
                        append(mes < 10 ? "0" : "").append(mes).append("/").
                        append(anio < 10 ? "0" : "").append(anio).toString();
                ((TextView) dialogView.findViewById(R.id.evento_fecha)).setText(fechaEvento);
                LinearLayout eventoInfo = (LinearLayout) dialogView.findViewById(R.id.evento_info);
                // One row is added per event on that day; unlike the list rows, the time is shown
                // alone here.
                for (Evento evento : eventoEnFecha) {
                    View inflatedView = View.inflate(getContext(), R.layout.item_evento_info, null);
                    eventoInfo.addView(inflatedView);

                    /**
                     * Mostrar hora del evento siempre y cuando no sea eventoInfo con indeterminada hora.
                     */
                    Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                    cal.setTime(evento.getHoraInicio());
                    final int hour = cal.get(Calendar.HOUR_OF_DAY);
                    final int minute = cal.get(Calendar.MINUTE);
                    // An unknown-time exam (default hour and minute) hides the time view.
                    if (hour == ScheduleContract.DEFAULT_EXAM_HOUR && minute == ScheduleContract.DEFAULT_EXAM_MINUTE)
                        ((TextView)inflatedView.findViewById(R.id.hora_evento)).setVisibility(View.INVISIBLE);
                    else
                        ((TextView)inflatedView.findViewById(R.id.hora_evento)).setText(new StringBuilder().
                                append(hour < 10 ? "0" : "").append(hour).append(":").
                                append(minute < 10 ? "0" : "").append(minute).toString());
                    if (evento.hasDescripcion())
                        ((TextView) inflatedView.findViewById(R.id.descripcion_evento)).setText(evento.getDescripcion());
                    else
                        inflatedView.findViewById(R.id.descripcion_evento).setVisibility(View.INVISIBLE);
                    if (evento.hasTituloEvento())
                        ((TextView) inflatedView.findViewById(R.id.titulo_evento)).setText(evento.getTituloEvento());
                    else
                        inflatedView.findViewById(R.id.titulo_evento).setVisibility(View.INVISIBLE);
                    ((TextView) inflatedView.findViewById(R.id.nombre_evento)).setText(evento.getNombreEvento());
                }

                // Stored in this listener's own dialog field so close(), called from onPause, can
                // dismiss it.
                dialog = builder.create();
                dialog.show();
            }
        }

        /**
         * Dismisses only the last dialog opened from a date tap, and only while it is showing.
         */
        public void close(){
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }
    }
}
