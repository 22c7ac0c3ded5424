/*
 * Works out which final exam scores from 50 to 100 lead to each grade from 2 to 5, given two
 * midterm scores and coursework percentages. fabClicked runs computeResult, which resets the
 * fields, reads the pickers and text fields, and gates on processValuesValid and hasFirma. It then
 * builds a weighted average pp and lets setScaleBounds scan the exam scores. setScaleBounds
 * records, per grade, the first and last score that reaches it, and showResult displays these with
 * "*" for unset bounds. Invalid input or a midterm sum under 99 ends in a toast instead.
 */
package com.ralrilia.poliplanner.calculator;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilia.poliplanner.R;

import java.io.Serializable;

public class NotasFragment extends Fragment {

    // Constants
    private static final String STATE_TALLER_OBTAINED = "mTallerObtained";
    /**
     * Bundle keys; each field is read back through getPuntajeSerializable.
     */
    private static final String STATE_TALLER_TOTAL = "mTallerTotal";
    private static final String STATE_LAB_OBTAINED = "mLabObtained";
    private static final String STATE_LAB_TOTAL = "mLabTotal";
    private static final String STATE_TP_OBTAINED = "mTpObtained";
    private static final String STATE_TP_TOTAL = "mTpTotal";
    private static final String STATE_MIDTERM_1 = "mMidterm1";
    private static final String STATE_MIDTERM_2 = "mMidterm2";
    private static final String STATE_MIDTERMS_PCTG = "mMidtermsPctg";
    /**
     * Final score = 0.6 × exam + 0.4 × pp. The weights sum to 1, so the result stays on the same 0
     * to 100 scale as its inputs.
     */
    private static final float EF_PCTG = 0.6f;
    private static final float PP_PCTG = 0.4f;
    private static final int MAX_MIDTERM_SCORE = 100;
    private static final int MIN_MIDTERM_SCORE = 0;
    /**
     * Grade 1 is an unrounded score below 60. Grades 2 to 4 test the rounded score against these
     * inclusive ranges, and anything above 90 after rounding is grade 5.
     */
    private static final int TWO_LOWER_BOUND = 60;
    private static final int TWO_UPPER_BOUND = 70;
    private static final int THREE_LOWER_BOUND = 71;
    private static final int THREE_UPPER_BOUND = 80;
    private static final int FOUR_LOWER_BOUND = 81;
    private static final int FOUR_UPPER_BOUND = 90;

    private int mMidterm1 = 0;
    private int mMidterm2 = 0;
    private int mMidtermsPctg = 0;
    private int mTpObtained = 0;
    private int mTpTotal = 0;
    private int mLabObtained = 0;
    private int mLabTotal = 0;
    private int mTallerObtained = 0;
    private int mTallerTotal = 0;
    /**
     * First and last exam score that lands in each grade. Scanned scores start at 50, so 0 means
     * "not found" and never collides with a real bound.
     */
    private int mTwoLowerBound;
    private int mTwoUpperBound;
    private int mThreeLowerBound;
    private int mThreeUpperBound;
    private int mFourLowerBound;
    private int mFourUpperBound;
    private int mFiveLowerBound;
    private int mFiveUpperBound;
    /**
     * Latest dialog, dismissed in onDestroyView.
     */
    private AlertDialog mDialog = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so the fields keep their values
        // even when no bundle is passed.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            // Only runs when a bundle exists; otherwise the field initializers (all 0) stand.
            mMidterm1 = getPuntajeSerializable(savedInstanceState, STATE_MIDTERM_1);
            mMidterm2 = getPuntajeSerializable(savedInstanceState, STATE_MIDTERM_2);
            mMidtermsPctg = getPuntajeSerializable(savedInstanceState, STATE_MIDTERMS_PCTG);
            mTpObtained = getPuntajeSerializable(savedInstanceState, STATE_TP_OBTAINED);
            mTpTotal = getPuntajeSerializable(savedInstanceState, STATE_TP_TOTAL);
            mLabObtained = getPuntajeSerializable(savedInstanceState, STATE_LAB_OBTAINED);
            mLabTotal = getPuntajeSerializable(savedInstanceState, STATE_LAB_TOTAL);
            mTallerTotal = getPuntajeSerializable(savedInstanceState, STATE_TALLER_TOTAL);
            mTallerObtained = getPuntajeSerializable(savedInstanceState, STATE_TALLER_OBTAINED);
        }
    }

    /**
     * Returns the stored Integer, or 0 when the key is absent or holds another type; instanceof is
     * already false for null.
     */
    private Integer getPuntajeSerializable(Bundle savedInstanceState, String which){
        Serializable aux = savedInstanceState.getSerializable(which);
        if (aux != null && aux instanceof Integer) {
            aux = (Integer) aux;
        }else{
            aux = 0;
        }
        return (Integer) aux;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notas, container, false);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setElevation(0);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A dialog shown on this activity's window is dismissed with the view.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        NumberPicker numberPicker1 = (NumberPicker) getView().findViewById(R.id.midterm_1_number_picker);
        // Both midterm pickers are limited to 0 to 100, which is why processValuesValid needs no
        // range check for them.
        numberPicker1.setMaxValue(MAX_MIDTERM_SCORE);
        numberPicker1.setMinValue(MIN_MIDTERM_SCORE);

        NumberPicker numberPicker2 = (NumberPicker) getView().findViewById(R.id.midterm_2_number_picker);
        numberPicker2.setMaxValue(MAX_MIDTERM_SCORE);
        numberPicker2.setMinValue(MIN_MIDTERM_SCORE);
    }

    /**
     * Shows fixed tips text in the shared message layout and keeps the dialog in mDialog.
     */
    public void showTuto() {
        AlertDialog.Builder resultDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alertdialog_calc_msg, null);
        resultDialogBuilder.setView(dialogView);
        ((TextView)dialogView.findViewById(R.id.msg)).setText("TIPS\n\n* Debe tener firma.\n" +
                "* El porcentaje del promedio ponderado (PP) asignado a los parciales debe ser al " +
                "menos 50.\n* La suma del porcentaje del PP asignado a los parciales, trabajo " +
                "pr\u00e1ctico, taller y laboratorio debe ser igual a 100.\n" +
                "* Si deja campos vac\u00edos ser\u00e1n considerados como 0.\n");
        mDialog = resultDialogBuilder.create();
        mDialog.show();
    }

    /**
     * reinitializeFields must run first. setScaleBounds only fills a bound that is still 0, so
     * stale bounds from an earlier run would block new ones, and it also sets the defaults that
     * blank fields keep.
     */
    private void computeResult(){
        reinitializeFields();
        readinput();
        if(processValuesValid()){
            if(hasFirma()){
                // Example: midterms 80 and 70 average to 75, and 60% of that is 45. A
                // practical-work score of 90 weighted 20 gives 18, and a lab score of 100 weighted
                // 20 gives 20, so pp = 83.
                float midtermsAverage = (float) (mMidterm1 + mMidterm2) / 2;
                // Each weight is a percent of the total, so dividing by 100 turns it into a
                // fraction; the four weights sum to 100 after validation.
                float midtermsPPpercentage = midtermsAverage * ((float)mMidtermsPctg/100);
                float tpPPpercentage = (float) mTpObtained * ((float)mTpTotal/100);
                float labPPpercentage = (float) mLabObtained * ((float)mLabTotal/100);
                float tallerPPpercentage = (float) mTallerObtained * ((float)mTallerTotal/100);
                float pp = midtermsPPpercentage + tpPPpercentage + labPPpercentage + tallerPPpercentage;
                setScaleBounds(pp);
                showResult();
            }else{
                showNoFirmaMsg();
            }
        }else{
            showInvalidInputMsg();
        }
    }

    private void showInvalidInputMsg() {
        Toast.makeText(getContext(), "Entrada no v\u00e1lida", Toast.LENGTH_LONG)
                .show();
    }

    /**
     * A blank or whitespace-only field keeps its reset value: 100 for the midterm percentage and 0
     * for every other field. With all fields blank, the weights are 100, 0, 0 and 0, which passes
     * validation.
     */
    private void readinput(){
        LinearLayout midtermsContainer = (LinearLayout) getView().findViewById(R.id.midterms_container);
        mMidterm1 = ((NumberPicker) midtermsContainer.findViewById(R.id.midterm_1_number_picker)).getValue();
        mMidterm2 = ((NumberPicker) midtermsContainer.findViewById(R.id.midterm_2_number_picker)).getValue();

        TextView midtermsPctgTV = (TextView) getView().findViewById(R.id.midterms_PP_pctg);
        if(!TextUtils.isEmpty(midtermsPctgTV.getText().toString().trim())){
            mMidtermsPctg = Integer.parseInt(midtermsPctgTV.getText().toString());
        }
        TextView tpObtainedTV = (TextView) getView().findViewById(R.id.tp_pctg_obtained);
        if(!TextUtils.isEmpty(tpObtainedTV.getText().toString().trim())){
            mTpObtained = Integer.parseInt(tpObtainedTV.getText().toString());
        }
        TextView tpTotalTV = (TextView) getView().findViewById(R.id.tp_pctg_total);
        if(!TextUtils.isEmpty(tpTotalTV.getText().toString().trim())){
            mTpTotal = Integer.parseInt(tpTotalTV.getText().toString());
        }
        TextView labObtainedTV = (TextView) getView().findViewById(R.id.lab_pctg_obtained);
        if(!TextUtils.isEmpty(labObtainedTV.getText().toString().trim())){
            mLabObtained = Integer.parseInt(labObtainedTV.getText().toString());
        }
        TextView labTotalTV = (TextView) getView().findViewById(R.id.lab_pctg_total);
        if(!TextUtils.isEmpty(labTotalTV.getText().toString().trim())){
            mLabTotal = Integer.parseInt(labTotalTV.getText().toString());
        }
        TextView tallerObtainedTV = (TextView) getView().findViewById(R.id.taller_pctg_obtained);
        if(!TextUtils.isEmpty(tallerObtainedTV.getText().toString().trim())){
            mTallerObtained = Integer.parseInt(tallerObtainedTV.getText().toString());
        }
        TextView tallerTotalTV = (TextView) getView().findViewById(R.id.taller_pctg_total);
        if(!TextUtils.isEmpty(tallerTotalTV.getText().toString().trim())){
            mTallerTotal = Integer.parseInt(tallerTotalTV.getText().toString());
        }
    }

    private void showNoFirmaMsg() {
        Toast.makeText(getContext(), "No tiene firma", Toast.LENGTH_LONG)
                .show();
    }

    /**
     * The midterm weight must be at least 50, and the four weights must total exactly 100.
     * Obtained scores must lie in 0 to 100. Example: 60+20+20+0 passes, while 40+30+30+0 fails on
     * the first check.
     */
    private boolean processValuesValid() {
        return (
            // Porcentaje del PP asignado a los parciales mayor o igual a 50
            mMidtermsPctg >= 50
            // Porcentajes de TP, LAB, TALLER y PP parciales = 100
            && (mTpTotal + mLabTotal + mTallerTotal + mMidtermsPctg) == 100
            // 0-100 notas de TP
            && mTpObtained >= 0 && mTpObtained <= 100
            // 0-100 notas de laboratorio
            && mLabObtained >= 0 && mLabObtained <= 100
            // 0-100 notas de Taller
            && mTallerObtained >= 0 && mTallerObtained <= 100
        );
    }

    /**
     * A bound of 0 prints as "*". A grade no scanned exam score reaches shows "*" for both bounds,
     * and a grade reached by exactly one score shows "*" as its upper bound, since only its lower
     * bound was set.
     */
    private void showResult(){
        AlertDialog.Builder resultDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_notas_result, null);
        LinearLayout twoContainer = (LinearLayout) dialogView.findViewById(R.id.two_container);
        LinearLayout threeContainer = (LinearLayout) dialogView.findViewById(R.id.three_container);
        LinearLayout fourContainer = (LinearLayout) dialogView.findViewById(R.id.four_container);
        LinearLayout fiveContainer = (LinearLayout) dialogView.findViewById(R.id.five_container);

        // llenar two container
        String twoLowerBound = (mTwoLowerBound == 0) ? "*" : mTwoLowerBound + "";
        ((TextView) twoContainer.findViewById(R.id.two_lower_bound)).setText(twoLowerBound);
        String twoUpperBound = (mTwoUpperBound == 0) ? "*" : mTwoUpperBound + "";
        ((TextView) twoContainer.findViewById(R.id.two_upper_bound)).setText(twoUpperBound);

        // llenar three container
        String threeLowerBound = (mThreeLowerBound == 0) ? "*" : mThreeLowerBound + "";
        ((TextView) threeContainer.findViewById(R.id.three_lower_bound)).setText(threeLowerBound+"");
        String threeUpperBound = (mThreeUpperBound == 0) ? "*" : mThreeUpperBound + "";
        ((TextView) threeContainer.findViewById(R.id.three_upper_bound)).setText(threeUpperBound+"");

        // llenar four container
        String fourLowerBound = (mFourLowerBound == 0) ? "*" : mFourLowerBound + "";
        ((TextView) fourContainer.findViewById(R.id.four_lower_bound)).setText(fourLowerBound+"");
        String fourUpperBound = (mFourUpperBound == 0) ? "*" : mFourUpperBound + "";
        ((TextView) fourContainer.findViewById(R.id.four_upper_bound)).setText(fourUpperBound+"");

        // llenar five container
        String fiveLowerBound = (mFiveLowerBound == 0) ? "*" : mFiveLowerBound + "";
        ((TextView) fiveContainer.findViewById(R.id.five_lower_bound)).setText(fiveLowerBound+"");
        String fiveUpperBound = (mFiveUpperBound == 0) ? "*" : mFiveUpperBound + "";
        ((TextView) fiveContainer.findViewById(R.id.five_upper_bound)).setText(fiveUpperBound+"");

        resultDialogBuilder.setView(dialogView);
        mDialog = resultDialogBuilder.create();
        mDialog.show();
    }

    /**
     * Scans exam scores upward. The first score in a grade sets its lower bound, and each later
     * score overwrites the upper bound. pf grows with ef, so each grade's scores form one run.
     * With pp = 83, pf = 0.6·ef + 33.2, which gives grade 2 for 50 to 62 (62 → 70.4 → 70), grade 3
     * for 63 to 78, grade 4 for 79 to 95 (95 → 90.2) and grade 5 for 96 to 100.
     */
    private void setScaleBounds(float pp) {
        // ef = nota del examen final, pf = puntaje final
        float pf;
        for(int ef = 50; ef <= 100; ef++){
            pf = EF_PCTG*ef + PP_PCTG*pp;
            // This test uses the unrounded score, so a pf from 59.5 up to 60 stays in grade 1 and
            // is skipped, even though it rounds to 60.
            if(!isIn1Interval(pf)){
                if(isIn2interval(pf)){
                    if(mTwoLowerBound == 0){
                        mTwoLowerBound = ef;
                    }else{
                        mTwoUpperBound = ef;
                    }
                }else if(isIn3interval(pf)){
                    if(mThreeLowerBound == 0){
                        mThreeLowerBound = ef;
                    }else{
                        mThreeUpperBound = ef;
                    }
                }else if(isIn4interval(pf)){
                    if(mFourLowerBound == 0){
                        mFourLowerBound = ef;
                    }else{
                        mFourUpperBound = ef;
                    }
                }else{
                    if(mFiveLowerBound == 0){
                        mFiveLowerBound = ef;
                    }else{
                        mFiveUpperBound = ef;
                    }
                }
            }
        }
    }

    private boolean isIn1Interval(float pf){
        return pf < TWO_LOWER_BOUND;
    }

    /**
     * Shared pattern for grades 2 to 4: round half up, then test inclusive integer bounds.
     */
    private boolean isIn2interval(float pf){
        int roundedUpPF = roundUp(pf);
        return (roundedUpPF >= TWO_LOWER_BOUND && roundedUpPF <= TWO_UPPER_BOUND);
    }

    private boolean isIn3interval(float pf){
        int roundedUpPF = roundUp(pf);
        return (roundedUpPF >= THREE_LOWER_BOUND && roundedUpPF <= THREE_UPPER_BOUND);
    }

    private boolean isIn4interval(float pf){
        int roundedUpPF = roundUp(pf);
        return (roundedUpPF >= FOUR_LOWER_BOUND && roundedUpPF <= FOUR_UPPER_BOUND);
    }

    /**
     * Rounds the given value to an integer, used to check which interval it belongs to
     *
     * @param x number to get approximated
     * @return approximation of the given value
     */

    private int roundUp(float x){

        // First we take the floor value for the given float
        int xFloor = (int)Math.floor(x);

        // If the difference between the given value and its floor is equal to or greater than 0.5
        // we round up to the next integer
        if ( x - xFloor >= 0.5)
            xFloor = xFloor + 1;

        // Below the .5 mark the floor is kept, so 70.4 gives 70, and an exact half goes up, so
        // 70.5 gives 71.
        return xFloor;
    }

    /**
     * Bounds go back to 0, as setScaleBounds requires. The midterm percentage defaults to 100, so
     * a blank percentage field gives the midterms the whole weighted average.
     */
    private void reinitializeFields() {
        mTwoLowerBound = mTwoUpperBound = mThreeLowerBound = mThreeUpperBound =
                mFourLowerBound = mFourUpperBound = mFiveLowerBound = mFiveUpperBound = 0;
        mMidtermsPctg = 100; mTpObtained = mTpTotal = mLabObtained = mLabTotal =
                mTallerObtained = mTallerTotal = 0;
    }

    /**
     * Public entry point that runs the whole calculation.
     */
    public void fabClicked() {
        computeResult();
    }

    /**
     * The sum must be at least 99, which is a midterm average of at least 49.5. For example, 50+49
     * passes and 50+48 fails.
     */
    private boolean hasFirma() {
        return (mMidterm1 + mMidterm2) >= 99;
    }
}
