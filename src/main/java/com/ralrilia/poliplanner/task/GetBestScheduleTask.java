/*
 * Searches for a combination of sections with a genetic algorithm on a background thread while a
 * cancelable dialog is shown. doInBackground builds a Population from the sections grouped by
 * class and calls generate until the population reports it is finished. It then returns the genes
 * of the best DNA. That result, or null when there is no input, is handed to the listener set
 * through setListener.
 */
package com.ralrilia.poliplanner.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ralrilia.poliplanner.genetic_algorithm.DNA;
import com.ralrilia.poliplanner.genetic_algorithm.Population;
import com.ralrilia.poliplanner.pojo.Section;

import java.util.ArrayList;
import java.util.HashMap;

public class GetBestScheduleTask extends AsyncTask<Void, Void, ArrayList<Section>> {
    private Context context;
    private AfterGetBestScheduleListener mListener;
    private HashMap<String, ArrayList<Section>> sectionsToTake;
    private ProgressDialog mProgressDialog = null;

    public GetBestScheduleTask(Context context, HashMap<String, ArrayList<Section>> sectionsToTakeByClasses){
        this.context = context;
        this.sectionsToTake = sectionsToTakeByClasses;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("Obteniendo Horario..");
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
    protected ArrayList<Section> doInBackground(Void... params) {
        // Fixed tuning: 50 candidates per generation, a 1% mutation rate and a cap of 40
        // generations, passed as is to Population.
        int popmax = 50;
        float mutationRate = 0.01f;
        int maxGens = 40;

        // With no classes the algorithm is not run and the listener receives null.
        if (sectionsToTake == null || sectionsToTake.size() == 0){
            return null;
        }
        Population population = new Population(context, sectionsToTake, mutationRate, popmax, maxGens);

        while(true){
            if (population.finished()) {
                DNA best = population.getBest();
                return best.getGenes();
            }
            // Cancellation is checked only after each generation completes, so stopping waits for
            // the current generate call.
            population.generate();

            if (this.isCancelled())
                return null;

        }
    }

    @Override
    protected void onPostExecute(ArrayList<Section> sectionResult) {
        super.onPostExecute(sectionResult);
        mProgressDialog.dismiss();

        // The listener is optional; onPostExecute does not run after cancel, so a cancelled search
        // never reaches it.
        if (mListener != null)
            mListener.onPostExecuteConcluded(sectionResult);
    }

    public void close(){
        cancel(true);
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    public interface AfterGetBestScheduleListener{
        void onPostExecuteConcluded(ArrayList<Section> sectionResult);
    }

    /**
     * Must be set before the task finishes for the result to be delivered.
     */
    public final void setListener(AfterGetBestScheduleListener listener) {
        this.mListener = listener;
    }
}
