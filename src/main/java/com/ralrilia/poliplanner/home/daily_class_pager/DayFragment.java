/*
 * Shows one day's classes in a list sorted by start time, and lets a long press edit a class's
 * classroom. newInstance puts the list in the arguments bundle. onCreate reads that list, sorts it
 * and wraps it in a DayListAdapter, and onCreateView attaches the adapter to the ListView.
 * actualizarHorario later swaps the contents through that same adapter. The dialog's save button
 * writes the classroom into the HomeSection, redraws the list and sets a flag in the activity's
 * preferences.
 */
package com.ralrilia.poliplanner.home.daily_class_pager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.pojo.HomeSection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DayFragment extends Fragment {

    public static final String ARG_DAY_CLASSES = "dayClasses";

    private ArrayList<HomeSection> mDayClasses = null;
    private AlertDialog dialog = null;
    private DayListAdapter dayListAdapter = null;

    /**
     * Passing the list through the arguments, not a field, lets the system restore it when it
     * re-creates the fragment.
     */
    public static DayFragment newInstance(ArrayList<HomeSection> dayClasses){
        DayFragment fragment = new DayFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_DAY_CLASSES, dayClasses);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this empty constructor, so data must come from
     * newInstance's arguments.
     */
    public DayFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comprobar Argumentos
        if (getArguments() != null) {
            // The cast is unchecked: the bundle must hold an ArrayList of HomeSection under this
            // key, as newInstance and actualizarHorario store it.
            mDayClasses = (ArrayList<HomeSection>) getArguments().getSerializable(ARG_DAY_CLASSES);
            // Ordeno las clases
            sortClasses();
        }
        // Definir adaptador
        dayListAdapter = new DayListAdapter(getContext(), mDayClasses);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflar vista
        View rootView = inflater.inflate(R.layout.fragment_day, container, false);
        // Cargar ListView
        ListView dayList = (ListView) rootView.findViewById(R.id.day_listview);
        dayList.setAdapter(dayListAdapter);
        // With no classes the ListView hides itself and empty_view is shown instead.
        dayList.setEmptyView(rootView.findViewById(R.id.empty_view));
        dayList.setOnItemLongClickListener(new EditSectionListener());
        // Return View
        return rootView;
    }

    /* Sort HomeSections by time */
    private void sortClasses(){
        Collections.sort(mDayClasses, new Comparator<HomeSection>() {
            @Override
            public int compare(HomeSection o1, HomeSection o2)
            {
                // Earlier start times sort first, and classes with equal start times keep their
                // prior order because Collections.sort is stable.
                return o1.getClassesTime().getStartTime().compareTo(o2.getClassesTime().getStartTime());
            }
        });
    }

    /**
     * Before onCreate has built the adapter, the new list replaces the one in the arguments, which
     * onCreate reads. The new list is shown in the order given.
     */
    public void actualizarHorario(ArrayList<HomeSection> seccionesDelDia){
        // Once the adapter exists, its contents are replaced in place, clear then addAll, followed
        // by a redraw.
        if(dayListAdapter != null){
            dayListAdapter.clear();
            dayListAdapter.addAll(seccionesDelDia);
            dayListAdapter.notifyDataSetChanged();
        } else if(getArguments() != null){
            // With no adapter yet, onCreate will read this list instead; if there are no arguments
            // either, the update is dropped.
            getArguments().putSerializable(ARG_DAY_CLASSES, seccionesDelDia);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the dialog on pause keeps it from staying open once the fragment leaves the
        // foreground.
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /* Con una pulsacion larga abre un dialog para editar el aula de la clase */
    private class EditSectionListener implements AdapterView.OnItemLongClickListener {
        /**
         * Returns true to consume the long press, so no ordinary item click follows it.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Obtengo elemento
            final HomeSection section = (HomeSection)parent.getItemAtPosition(position);
            // Construyo el dialog
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alertdialog_custom_class_time, null);
            dialogBuilder.setView(dialogView);
            // Widgets del dialog
            final TextView tvSectionName = (TextView) dialogView.findViewById(R.id.subject_name);
            final EditText etClass = (EditText) dialogView.findViewById(R.id.subject_classroom);
            // Establezco valores predeterminados
            String classroom = section.getClassroom();
            tvSectionName.setText(section.getSectionName());
            etClass.setText((classroom == null ? "" : classroom));
            // Guardar cambios
            dialogBuilder.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // Edits the HomeSection held by the adapter directly, so the list only needs a
                    // redraw, not a reload.
                    section.setClassroom(etClass.getText().toString());
                    dayListAdapter.notifyDataSetChanged();
                    // Marca en las preferencias que un aula fue cambiada
                    SharedPreferences.Editor editor = DayFragment.this.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                    editor.putBoolean(getString(R.string.aula_changed), true);
                    editor.apply();
                }
            });
            // Mostrar dialog
            dialog = dialogBuilder.create();
            dialog.show();
            return true;
        }
    }
}
