/*
 * Copies events grouped by date into the device calendar whose id is passed to execute, one
 * calendar row per Evento, on a background thread behind a progress dialog. doInBackground walks
 * the date map in key order and inserts each event through the calendar content provider. It
 * writes the new row id back into the Evento and, for exam-related types, into its Examen, and it
 * sets two preference flags. It returns null on success or a Spanish message on failure or
 * cancellation, and onPostExecute shows either one as a toast. close, reached from the dialog's
 * cancel listener, stops the loop before the next event and removes the dialog.
 */
package com.ralrilia.poliplanner.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.widget.Toast;

import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.pojo.Evento;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TreeMap;

public class AgregarEventosTask extends AsyncTask<Integer, Integer, String> {
    private ProgressDialog mProgressDialog = null;
    /**
     * Dates map to the events to export on that day; the Evento objects are changed in place as
     * their calendar ids become known.
     */
    private TreeMap<Calendar, ArrayList<Evento>> eventosEnFecha;
    private Activity activity;

    public AgregarEventosTask(final TreeMap<Calendar, ArrayList<Evento>> eventosEnFecha, final Activity activity) {
        this.eventosEnFecha = eventosEnFecha;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // The dialog starts indeterminate; onProgressUpdate switches it to a 0 to 100 bar once the
        // first date with events finishes.
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setMessage("Exportando eventos...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                close();
            }
        });
        mProgressDialog.show();
    }

    @Override
    protected String doInBackground(Integer... params) {
        // Exactly one parameter, the calendar id, is expected, and -1 is treated as no calendar
        // chosen.
        if (params.length != 1) {
            return "Error exportando eventos";
        }
        int idCalendar = params[0];
        if (idCalendar == -1) {
            // El id no es valido
            return "Error exportando eventos";
        }

        int cont = 0;
        for (Calendar fecha: eventosEnFecha.keySet()) {
            // cont counts every date, including ones skipped below, so the percentage is relative
            // to all keys; with 4 dates, finishing the third publishes 3*100/4 = 75.
            cont++;
            ArrayList<Evento> eventoList = eventosEnFecha.get(fecha);
            if (eventoList == null || eventoList.size() == 0)
                continue;
            // The changed flag is set before any insert for a date that has events, so it stays
            // true even if an insert later fails.
            SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(activity.getString(R.string.id_eventos_changed), true);
            editor.apply();
            for (Evento evento: eventoList) {
                // Cancellation is checked before each insert; events already inserted stay in the
                // calendar and keep their ids.
                if (isCancelled())
                    return "Se ha cancelado la exportación";

                ContentValues l_event = prepararEvento(idCalendar, evento);

                // Trato de agregar los eventos
                Uri l_uri;
                try {
                    l_uri = activity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, l_event);
                } catch (SecurityException e) {
                    return "Error exportando eventos";
                }
                if (l_uri == null)
                    return "Error exportando eventos";

                // Guardo el id del evento agregado
                evento.setId(Integer.parseInt(l_uri.getLastPathSegment()));
                // Type 1 links the id to the exam itself and type 2 to its revision; other types
                // only keep the id on the Evento.
                switch (evento.getTipo()) {
                    case 1:
                        evento.getExamen().setIdCalExamen(evento.getId());
                        break;
                    case 2:
                        evento.getExamen().setIdCalRevision(evento.getId());
                        break;
                }
            }
            // Indico que ya se han exportado los eventos
            editor.putBoolean(activity.getString(R.string.ha_exportado_eventos), true);
            editor.apply();
            publishProgress(cont*100/eventosEnFecha.size());
        }
        // Termino la tarea sin problemas
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        int progress = values[0];
        mProgressDialog.setProgress(progress);
    }

    @Override
    protected void onPostExecute(String string) {
        super.onPostExecute(string);
        mProgressDialog.dismiss();

        if (string == null)
            Toast.makeText(activity, "Se han exportado todos los eventos :D", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(activity, string, Toast.LENGTH_SHORT).show();
    }

    /**
     * Start and end come from the event's dates as epoch milliseconds, the description is the
     * event name, a space and the optional description, and the timezone is fixed to
     * America/Asuncion rather than the device zone.
     */
    private ContentValues prepararEvento(int idCalendar, Evento evento) {
        Calendar beginTime= Calendar.getInstance(Locale.ENGLISH);
        beginTime.setTime(evento.getHoraInicio());

        Calendar endTime= Calendar.getInstance(Locale.ENGLISH);
        endTime.setTime(evento.getHoraFin());

        ContentValues l_event = new ContentValues();
        l_event.put(CalendarContract.Events.CALENDAR_ID, idCalendar);
        l_event.put(CalendarContract.Events.TITLE, evento.getTituloEvento());
        l_event.put(CalendarContract.Events.DESCRIPTION, evento.getNombreEvento() + " " + (evento.hasDescripcion()?evento.getDescripcion():""));
        l_event.put(CalendarContract.Events.DTSTART, beginTime.getTimeInMillis());
        l_event.put(CalendarContract.Events.DTEND, endTime.getTimeInMillis());
        l_event.put(CalendarContract.Events.EVENT_TIMEZONE, "America/Asuncion");
        return l_event;
    }

    /**
     * cancel(true) also interrupts the worker thread; doInBackground notices through isCancelled
     * before the next insert.
     */
    public void close() {
        cancel(true);
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }
}
