/*
 * Checks the rules of MainActivity's make-schedule wizard under Robolectric. One test edits the
 * available-time list through WizardTest.pickRange and reads the rows back through the rows
 * helper. Another walks Back and activity restore across the per-career class steps, and another
 * denies the storage permission and checks that the wizard stays put. The last skips the UI: it
 * opens the sample workbook with OpenWorkbookTask, waits for ScheduleContract.scheduleBook to be
 * set, then runs ReadSectionsTask with hand-built ranges to see which sections are flagged.
 */
package com.ralrilia.poliplanner.make_schedule_wizard;

import static com.ralrilia.poliplanner.TestHost.click;
import static com.ralrilia.poliplanner.TestHost.context;
import static com.ralrilia.poliplanner.TestHost.find;
import static com.ralrilia.poliplanner.TestHost.latestAlert;
import static com.ralrilia.poliplanner.TestHost.next;
import static com.ralrilia.poliplanner.TestHost.tapChild;
import static com.ralrilia.poliplanner.TestHost.tapItem;
import static com.ralrilia.poliplanner.TestHost.text;
import static com.ralrilia.poliplanner.make_schedule_wizard.WizardTest.pickRange;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.ralrilia.poliplanner.MainActivity;
import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.TestHost;
import com.ralrilia.poliplanner.data.ScheduleContract;
import com.ralrilia.poliplanner.pojo.AvailableTime;
import com.ralrilia.poliplanner.pojo.Career;
import com.ralrilia.poliplanner.pojo.Class;
import com.ralrilia.poliplanner.pojo.Section;
import com.ralrilia.poliplanner.task.OpenWorkbookTask;
import com.ralrilia.poliplanner.task.ReadSectionsTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WizardRulesTest {

    @Before
    public void setUp() {
        TestHost.prepare();
    }

    /**
     * Builds each row's view from the adapter with no recycled view and reads its text, giving
     * strings like "Lunes|08:00 - 12:30".
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    @Test
    public void availableTimesRefuseBadRangesAndKeepDayOrder() {
        MainActivity activity = TestHost.start().get();
        click(activity.findViewById(R.id.fab_new_schedule));
        tapItem((ListView) activity.findViewById(R.id.lv), "Ingeniería en Informática");
        next(activity);
        // With one career and no class picked, two next presses reach the available-time step,
        // which starts with six rows.
        next(activity);
        ListView times = activity.findViewById(R.id.times_list_view);

        click(activity.findViewById(R.id.fab));
        pickRange(activity, 0, 9, 0, 8, 0);
        // A range that starts at 09:00 and ends at 08:00 ends before it starts, so it is refused.
        assertEquals("Planeas salir antes y entrar despues (?", ShadowToast.getTextOfLatestToast());
        click(activity.findViewById(R.id.fab));
        pickRange(activity, 0, 6, 0, 8, 0);
        // 06:00–08:00 overlaps Monday's existing row, so it is refused too and the list keeps six
        // rows.
        assertEquals("Verifique que el rango no se solape con otro del mismo dia", ShadowToast.getTextOfLatestToast());
        assertEquals(6, times.getAdapter().getCount());

        // remove Tuesday's range, then add two Tuesday ranges out of order
        times.getOnItemLongClickListener().onItemLongClick(times, null, 1, 1);
        // Confirming the alert deletes Tuesday's row; the two Tuesday ranges added next bring the
        // count to seven, with 07:00–09:00 sorted before 18:00–22:00.
        click(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));
        click(activity.findViewById(R.id.fab));
        pickRange(activity, 1, 18, 0, 22, 0);
        click(activity.findViewById(R.id.fab));
        pickRange(activity, 1, 7, 0, 9, 0);
        // edit Monday's range, and move Tuesday's first range past its second
        tapItem(times, "Lunes");
        pickRange(activity, 0, 8, 0, 12, 30);
        // Tapping Martes edits the first Tuesday row, 07:00–09:00; moved to 22:30–23:30, it
        // re-sorts after 18:00–22:00, as the rows below show.
        tapItem(times, "Martes");
        pickRange(activity, 1, 22, 30, 23, 30);

        List<String> rows = rows(times);
        assertEquals(7, rows.size());
        assertEquals("Lunes|08:00 - 12:30", rows.get(0));
        assertEquals("Martes|18:00 - 22:00", rows.get(1));
        assertEquals("Martes|22:30 - 23:30", rows.get(2));
        assertEquals("Miércoles|07:30 - 23:30", rows.get(3));
    }

    private static String stepName(MainActivity activity) {
        return text(activity.findViewById(R.id.step_name));
    }

    @Test
    public void backAndRestoreGoThroughEachCareersSteps() throws Exception {
        TestHost.copySample("horario.xls", new File(Environment.getExternalStorageDirectory(), "horario.xls"));
        ActivityController<MainActivity> controller = TestHost.start();
        MainActivity activity = controller.get();
        click(activity.findViewById(R.id.fab_new_schedule));
        // Back on the first step keeps it
        click(activity.findViewById(R.id.back_button));
        TestHost.chooseBothCareers(activity);
        tapChild((ExpandableListView) activity.findViewById(R.id.class_expandable_list), "Cálculo I");
        next(activity);
        click(activity.findViewById(R.id.back_button));
        assertTrue(stepName(activity).endsWith(" IIN"));
        next(activity);
        assertTrue(stepName(activity).endsWith(" LCIK"));

        // After the restore, the two next presses leave LCIK's step and the time step, and the
        // confirming alert leads to a file chooser listing the copied horario.xls.
        activity = TestHost.restored(controller);
        next(activity);
        next(activity);
        click(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));
        tapItem(find(TestHost.latestDialog().getWindow().getDecorView(), ListView.class), "horario.xls");

        tapChild((ExpandableListView) activity.findViewById(R.id.class_expandable_list), "Álgebra");
        next(activity);
        click(activity.findViewById(R.id.back_button));
        // Back from here returns to IIN's step, as the step name shows.
        assertTrue(stepName(activity).endsWith(" IIN"));
        // Álgebra shows unchecked again, and is no longer taken
        tapChild((ExpandableListView) activity.findViewById(R.id.class_expandable_list), "Cálculo II");
        next(activity);
        assertTrue(stepName(activity).endsWith(" LCIK"));
        tapChild((ExpandableListView) activity.findViewById(R.id.class_expandable_list),
                "Introducción a la Informática");
        next(activity);
        ExpandableListAdapter sections = ((ExpandableListView) activity.findViewById(R.id.section_expandable_list))
                .getExpandableListAdapter();
        // Only the classes picked after the Back press get groups; Álgebra, picked before it, has
        // none, and the count check rules out a third group.
        assertEquals(Arrays.asList("Cálculo II - IIN", "Introducción a la Informática - LCIK"),
                Arrays.asList(sections.getGroup(0), sections.getGroup(1)));
        assertEquals(2, sections.getGroupCount());

        // back to the careers, and on with IIN alone: LCIK's classes are no longer taken
        for (int i = 0; i < 6; i++) click(activity.findViewById(R.id.back_button));
        // LCIK was chosen, so this tap deselects it and IIN goes on alone.
        tapItem((ListView) activity.findViewById(R.id.lv), "Licenciatura en Ciencias Informáticas");
        next(activity);
        tapChild((ExpandableListView) activity.findViewById(R.id.class_expandable_list), "Cálculo I");
        next(activity);
        next(activity);
        tapChild((ExpandableListView) activity.findViewById(R.id.class_expandable_list), "Cálculo II");
        next(activity);
        sections = ((ExpandableListView) activity.findViewById(R.id.section_expandable_list)).getExpandableListAdapter();
        // One group: only IIN's Cálculo II reaches the section step, with nothing left from LCIK.
        assertEquals(1, sections.getGroupCount());
    }

    @Test
    public void passedClassesStepWaitsForTheStoragePermission() {
        shadowOf((Application) TestHost.context()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = TestHost.start().get();
        click(activity.findViewById(R.id.fab_new_schedule));
        tapItem((ListView) activity.findViewById(R.id.lv), "Ingeniería en Informática");
        next(activity);
        next(activity);
        assertEquals("Para poder armar el horario, es necesario acceder y/o descargar el polihorario",
                text(latestAlert().findViewById(android.R.id.message)));
        // The class list is still shown, so the wizard did not move past that step while the
        // permission is missing.
        assertTrue(activity.findViewById(R.id.class_expandable_list).isShown());
    }

    private static AvailableTime range(int day, int h, int m, int hEnd, int mEnd) {
        Calendar from = Calendar.getInstance();
        // Only hour and minute are set; year, month and day are fixed at zero for both ends, so
        // only the time of day separates them.
        from.set(0, 0, 0, h, m, 0);
        Calendar to = Calendar.getInstance();
        to.set(0, 0, 0, hEnd, mEnd, 0);
        return new AvailableTime(day, from, to);
    }

    private static Section section(ArrayList<ArrayList<Section>> byClass, String name, int index) {
        for (ArrayList<Section> sections : byClass) {
            // A group is found by the name of its first section, so every group must be non-empty;
            // a missing name fails with that name as the message.
            if (sections.get(0).getName().equals(name)) return sections.get(index);
        }
        throw new AssertionError(name);
    }

    @Test
    public void sectionsFlaggedByTheAvailableTimes() throws Exception {
        MainActivity activity = TestHost.start().get();
        File file = TestHost.copySample("horario.xls", new File(context().getExternalFilesDir(null), "h.xls"));
        // Idle lets the task finish before the static scheduleBook is checked.
        new OpenWorkbookTask(activity).execute(file.getPath());
        TestHost.idle();
        assertTrue(ScheduleContract.scheduleBook != null);

        ArrayList<ArrayList<AvailableTime>> times = new ArrayList<>();
        // One list per day, indices 0 to 5 with 0 as Monday; only Monday and Wednesday get a
        // range.
        for (int day = 0; day < 6; day++) times.add(new ArrayList<AvailableTime>());
        times.get(0).add(range(0, 7, 0, 10, 0));
        times.get(2).add(range(2, 7, 0, 10, 15));
        Career iin = Career.careerWithCode("IIN", context());
        iin.initializeCurriculum(context());
        final List<ArrayList<ArrayList<Section>>> result = new ArrayList<>();
        // An empty passed-class list and these ranges are the task's inputs; the listener stores
        // the result in a final list, since the anonymous class cannot assign a local.
        ReadSectionsTask task = new ReadSectionsTask(activity, iin, new ArrayList<Class>(), times);
        task.setListener(new ReadSectionsTask.AfterReadSectionsTask() {
            @Override
            public void onPostExecuteConcluded(ArrayList<ArrayList<Section>> sectionsByClass) {
                result.add(sectionsByClass);
            }
        });
        task.execute();
        TestHost.idle();

        ArrayList<ArrayList<Section>> byClass = result.get(0);
        // Monday 07:00-08:30 and Wednesday up to 10:15 fit
        assertTrue(section(byClass, "Álgebra", 0).isOkWithAvailableTime());
        // Monday 08:45-10:15 crosses the end of 07:00-10:00
        Section calculo = section(byClass, "Cálculo I", 0);
        // 08:45–10:15 ends 15 minutes after the 10:00 close of Monday's range, so the Monday class
        // and the whole section are flagged.
        assertFalse(calculo.getNormalClassAtDay(Section.DAY_MONDAY).get(0).isOkWithAvailableTime());
        assertFalse(calculo.isOkWithAvailableTime());
        // a DEF section always fits
        assertTrue(section(byClass, "Cálculo I", 1).isOkWithAvailableTime());
    }
}
