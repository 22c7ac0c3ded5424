/*
 * Reads a first-midterm score from a 0 to 100 number picker. When fabClicked runs, it shows a
 * dialog with two scores derived from it: 99 minus the score, floored at 0, and 119 minus the
 * score, shown as "-" when above 100. The picker value is mirrored into mMidterm1, which is saved
 * in the state bundle, restored in onCreate and used to seed the picker in onViewCreated. Dialogs
 * opened by showResults or showTuto share one field, so onDestroyView dismisses the most recent
 * one.
 */
package com.ralrilia.poliplanner.calculator;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralrilia.poliplanner.R;

public class FirmasFragment extends Fragment {

    private static final String STATE_MIDTERM_1 = "mMidterm1";
    private static final int MAX_MIDTERM_SCORE = 100;
    private static final int MIN_MIDTERM_SCORE = 0;

    /**
     * Last picked score, defaulting to 0; the picker listener writes it and the saved-state bundle
     * carries it across recreation.
     */
    private int mMidterm1;
    private AlertDialog dialog = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState == null){
            mMidterm1 = 0;
        }else{
            // The value was boxed as an Integer by onSaveInstanceState, so this cast matches what
            // was stored.
            mMidterm1 = (Integer) savedInstanceState.getSerializable(STATE_MIDTERM_1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_MIDTERM_1, mMidterm1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_firmas, container, false);
        // Assumes the host is an AppCompatActivity with a support action bar; elevation 0 removes
        // the bar's shadow.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setElevation(0);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A dialog shown on this activity's window is dismissed with the view.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NumberPicker numberPicker = (NumberPicker) getView().findViewById(R.id.numberPicker);
        // The range is set before the value so that a restored score between 0 and 100 is accepted
        // as is.
        numberPicker.setMaxValue(MAX_MIDTERM_SCORE);
        numberPicker.setMinValue(MIN_MIDTERM_SCORE);
        numberPicker.setValue(mMidterm1);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mMidterm1 = newVal;
            }
        });
    }

    /**
     * A firmaCompleta of 0 is the marker for "above 100" and is shown as "-". The formula in
     * fabClicked can't produce a real 0, because 119 minus at most 100 is at least 19.
     */
    private void showResults(int mediaFirma, int firmaCompleta) {
        AlertDialog.Builder resultDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because setView attaches it to the dialog.
        View dialogView = inflater.inflate(R.layout.alertdialog_firmas_result, null);
        resultDialogBuilder.setView(dialogView);

        LinearLayout mfResultContainer = (LinearLayout) dialogView.findViewById(R.id.media_firma_container);
        LinearLayout fcResultContainer = (LinearLayout) dialogView.findViewById(R.id.firma_completa_container);

        TextView mediaFirmaResult = (TextView) mfResultContainer.findViewById(R.id.media_firma_result);
        mediaFirmaResult.setText(mediaFirma + "");
        TextView firmaCompletaResult = (TextView) fcResultContainer.findViewById(R.id.firma_completa_result);
        if(firmaCompleta == 0){
            firmaCompletaResult.setText("-");
        }else{
            firmaCompletaResult.setText(firmaCompleta + "");
        }

        // Both containers are forced visible whatever their default visibility in the layout.
        mfResultContainer.setVisibility(View.VISIBLE);
        fcResultContainer.setVisibility(View.VISIBLE);

        // Kept so onDestroyView can dismiss it; a later dialog overwrites this reference.
        dialog = resultDialogBuilder.create();
        dialog.show();
    }

    /**
     * Reads the picker directly, which agrees with mMidterm1 through the listener. For example, 30
     * gives 89 and 69; 15 gives 104, which is passed as 0 and shown as "-"; 100 gives -1, which is
     * floored to 0.
     */
    public void fabClicked(){
        NumberPicker picker = (NumberPicker) getView().findViewById(R.id.numberPicker);
        int firstMidtermScore = picker.getValue();
        int firmaCompleta = 119 - firstMidtermScore;
        int mediaFirma = 99 - firstMidtermScore;
        if(mediaFirma < 0){
            mediaFirma = 0;
        }
        // The int is compared with a double literal by widening, so exactly 100 is still shown as
        // a number.
        showResults(mediaFirma, firmaCompleta<=100.? firmaCompleta : 0);
    }

    /**
     * Shows the fixed info string in the shared message layout and records the dialog for
     * dismissal.
     */
    public void showTuto() {
        AlertDialog.Builder resultDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alertdialog_calc_msg, null);
        resultDialogBuilder.setView(dialogView);
        ((TextView)dialogView.findViewById(R.id.msg)).setText(getActivity().getString(R.string.fragment_firmas_info));
        dialog = resultDialogBuilder.create();
        dialog.show();
    }
}
