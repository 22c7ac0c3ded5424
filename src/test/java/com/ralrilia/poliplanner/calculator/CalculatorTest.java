/*
 * Checks both screens of the grade calculator by driving the real activity under Robolectric.
 * setUp opens the calculator from the navigation drawer. Each test sets number pickers and text
 * fields, presses the floating button, and reads the results from the latest alert dialog. The
 * Firmas screen is on the first page and needs only the picker. The Notas screen is reached by
 * moving the view pager to its second page.
 */
package com.ralrilia.poliplanner.calculator;

import static com.ralrilia.poliplanner.TestHost.click;
import static com.ralrilia.poliplanner.TestHost.latestAlert;
import static com.ralrilia.poliplanner.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralrilia.poliplanner.MainActivity;
import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // Runs before the activity starts, so the activity is created against the host's prepared
        // state.
        TestHost.prepare();
        activity = TestHost.start().get();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Calls the drawer's listener directly instead of tapping the menu, and idle then lets the
        // fragment switch finish before the tests look up its views.
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_calculator));
        TestHost.idle();
    }

    private void picker(int id, int value) {
        ((NumberPicker) activity.findViewById(id)).setValue(value);
    }

    /**
     * Results are read from the views of the most recently shown alert dialog, so each read has to
     * follow the click that opened that dialog.
     */
    private String shown(int id) {
        return text(latestAlert().findViewById(id));
    }

    @Test
    public void firmasGivesTheSecondMidtermNeeded() {
        picker(R.id.numberPicker, 40);
        click(activity.findViewById(R.id.fab));
        assertEquals("59", shown(R.id.media_firma_result));
        assertEquals("79", shown(R.id.firma_completa_result));

        // A first midterm of 10 still gives a second-midterm score for the first result, but the
        // second result falls back to "-".
        picker(R.id.numberPicker, 10);
        click(activity.findViewById(R.id.fab));
        assertEquals("89", shown(R.id.media_firma_result));
        assertEquals("-", shown(R.id.firma_completa_result));

        // The help item replaces the results dialog, so shown now reads the help text.
        shadowOf(activity).clickMenuItem(R.id.help);
        assertEquals(activity.getString(R.string.fragment_firmas_info), shown(R.id.msg));
    }

    /** Opens the Notas tab and fills its fields; "" leaves a field blank. */
    private void notas(int midterm1, int midterm2, String... fields) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        // Without this idle, the second page's pickers and fields may not exist yet when they are
        // looked up.
        TestHost.idle();
        picker(R.id.midterm_1_number_picker, midterm1);
        picker(R.id.midterm_2_number_picker, midterm2);
        // The order of the ids matches the order of the fields arguments, and ids past the end of
        // fields are set to "" so that earlier runs leave no values behind.
        int[] ids = {R.id.midterms_PP_pctg, R.id.tp_pctg_obtained, R.id.tp_pctg_total, R.id.lab_pctg_obtained,
                R.id.lab_pctg_total, R.id.taller_pctg_obtained, R.id.taller_pctg_total};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) activity.findViewById(ids[i])).setText(i < fields.length ? fields[i] : "");
        }
        click(activity.findViewById(R.id.fab));
    }

    /**
     * Each band reads as grade, lowest final score and highest final score, and "*" marks a grade
     * that no final score can reach.
     */
    private String bands() {
        return shown(R.id.two_container) + " " + shown(R.id.three_container) + " "
                + shown(R.id.four_container) + " " + shown(R.id.five_container);
    }

    @Test
    public void notasGivesTheFinalExamScoresOfEachGrade() {
        // PP 93.75: a final of 55 gives exactly 70.5, which rounds up to a 3
        notas(95, 95, "75", "90", "25");
        assertEquals("2|50|54 3|55|71 4|72|88 5|89|100", bands());

        shadowOf(activity).clickMenuItem(R.id.help);
        // Only the first four characters of the help text are checked.
        assertEquals("TIPS", shown(R.id.msg).substring(0, 4));
    }

    @Test
    public void notasRefusesBadInputAndMarksBandsNoScoreReaches() {
        // Both input sets are refused with the same toast, and the check reads only the latest
        // toast.
        notas(60, 60, "40", "", "60");
        assertEquals("Entrada no válida", ShadowToast.getTextOfLatestToast());
        notas(60, 60, "60", "", "30");
        assertEquals("Entrada no válida", ShadowToast.getTextOfLatestToast());
        // With every percentage field blank, midterms of 50 and 48 are refused as having no firma,
        // while 50 and 49 just below still give bands.
        notas(50, 48);
        assertEquals("No tiene firma", ShadowToast.getTextOfLatestToast());

        // PP 49.5: a final of 100 gives 79.8, a 3 at most
        notas(50, 49);
        assertEquals("2|67|84 3|85|100 4|*|* 5|*|*", bands());
    }
}
