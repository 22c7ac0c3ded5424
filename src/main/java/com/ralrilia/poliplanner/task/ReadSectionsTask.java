/*
 * Builds, on a background thread, the sections of every class the career still leaves open to the
 * student and marks which of them fit the student's free time. doInBackground resets the career's
 * curriculum, asks it for the classes available after the passed ones, fetches their sections
 * grouped per class, and flags each class time that lies inside an available slot of the same day.
 * onPostExecute closes the progress dialog and hands the result to the listener. Cancelling the
 * dialog cancels the task through close.
 */
package com.ralrilia.poliplanner.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ralrilia.poliplanner.TimesAvailableFragment;
import com.ralrilia.poliplanner.data.SectionsProvider;
import com.ralrilia.poliplanner.pojo.AvailableTime;
import com.ralrilia.poliplanner.pojo.Career;
import com.ralrilia.poliplanner.pojo.Class;
import com.ralrilia.poliplanner.pojo.ClassesTime;
import com.ralrilia.poliplanner.pojo.Section;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ReadSectionsTask extends AsyncTask<Void, Void, ArrayList<ArrayList<Section>>> {

    private ProgressDialog mProgressDialog = null;
    private Context mContext = null;
    private ArrayList<Class> passedClasses = null;
    /**
     * Indexed by the same day numbers as Section, so it needs a list for every day on which a
     * section has classes, or get(day) throws.
     */
    private ArrayList<ArrayList<AvailableTime>> mAvailableTimesByDay = null;
    private Career mCareer = null;

    private AfterReadSectionsTask mListener;

    public ReadSectionsTask(Context context, Career career, ArrayList<Class> passedClasses,
                            ArrayList<ArrayList<AvailableTime>> availableTimes) {
        mContext = context;
        this.passedClasses = passedClasses;
        this.mAvailableTimesByDay = availableTimes;
        this.mCareer = career;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage("Leyendo Secciones...");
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
    protected ArrayList<ArrayList<Section>> doInBackground(Void... params) {
        mCareer.resetCurriculum(mContext);
        ArrayList<Class> avClasses = mCareer.availableClasses(passedClasses);
        ArrayList<ArrayList<Section>> sectionsByClass = SectionsProvider.getSections(avClasses);
        // A null from the provider becomes an empty list, so the listener is never handed null.
        if (sectionsByClass == null)
            sectionsByClass = new ArrayList<ArrayList<Section>>();
        for (int i = 0; i < sectionsByClass.size(); i++){
            ArrayList<Section> sectionsAtClass = sectionsByClass.get(i);
            for (int j = 0; j < sectionsAtClass.size(); j++){
                Section section = sectionsAtClass.get(j);
                for (int day = 0; day < Section.TOTAL_DAYS; day++) {
                    // DEF sections count as fitting with no time check, and because this test sits
                    // inside the day loop it always exits on day 0.
                    if (section.isDEFsection()) {
                        section.setOkWithAvailableTime(true);
                        break;
                    }
                    if (section.hasClassesAtDay(day)) {
                        ArrayList<ClassesTime> classesTimes = section.getClassesAtDay(day);
                        for (int p = 0; p < classesTimes.size(); p++) {
                            ClassesTime classTime = classesTimes.get(p);
                            Calendar classCalFrom = Calendar.getInstance(Locale.ENGLISH);
                            classCalFrom.setTime(classTime.getStartTime());
                            Calendar classCalTo = Calendar.getInstance(Locale.ENGLISH);
                            classCalTo.setTime(classTime.getFinishTime());
                            ArrayList<AvailableTime> availableTimes = mAvailableTimesByDay.get(day);
                            for (int k = 0; k < availableTimes.size(); k++) {
                                AvailableTime availableTime = availableTimes.get(k);
                                // A class time fits when it starts after a slot's start and ends
                                // before that slot's end, as judged by
                                // TimesAvailableFragment.isGreaterThan. One fitting slot is
                                // enough, and nothing here sets the flag back to false.
                                if (TimesAvailableFragment.isGreaterThan(classCalFrom, availableTime.getFrom())
                                        && TimesAvailableFragment.isGreaterThan(availableTime.getTo(), classCalTo))
                                        classTime.setOkWithAvailableTime(true);
                            }
                        }
                        // Runs once for each day with classes, after all of that day's class times
                        // have been checked.
                        section.setOkWithAvailableTime();
                    }
                }
            }
        }
        return sectionsByClass;
    }


    /**
     * Not called when the task was cancelled, so in that case the listener receives nothing.
     */
    protected void onPostExecute(ArrayList<ArrayList<Section>> sectionsByClass) {
        super.onPostExecute(sectionsByClass);
        mProgressDialog.dismiss();
        if (mListener != null){
            mListener.onPostExecuteConcluded(sectionsByClass);
        }
    }

    public final void setListener(AfterReadSectionsTask listener) {
        mListener = listener;
    }

    public interface AfterReadSectionsTask {
        void onPostExecuteConcluded(ArrayList<ArrayList<Section>> sectionsByClass);
    }

    public void close() {
        cancel(true);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
