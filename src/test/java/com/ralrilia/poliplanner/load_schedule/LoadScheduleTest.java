/*
 * Drives MainActivity's schedule-loading flow under Robolectric. Most tests seed storage through
 * TestHost with a copied sample workbook and a "pathFile" list of Path entries. They then tap
 * views and alerts in the order the flow expects: careers, one class step per chosen career, a
 * saved schedule from an alert, sections, and a confirming alert. Two tests call
 * LoadScheduleFragment or SectionsByClassesLoadSectionsAdapter directly instead, to check the
 * class-count limits and that checking a section unchecks the other sections of its class.
 */
package com.ralrilia.poliplanner.load_schedule;

import static com.ralrilia.poliplanner.TestHost.click;
import static com.ralrilia.poliplanner.TestHost.context;
import static com.ralrilia.poliplanner.TestHost.latestAlert;
import static com.ralrilia.poliplanner.TestHost.next;
import static com.ralrilia.poliplanner.TestHost.tapChild;
import static com.ralrilia.poliplanner.TestHost.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.ralrilia.poliplanner.MainActivity;
import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.TestHost;
import com.ralrilia.poliplanner.adapter.SectionsByClassesLoadSectionsAdapter;
import com.ralrilia.poliplanner.pojo.Career;
import com.ralrilia.poliplanner.pojo.Class;
import com.ralrilia.poliplanner.pojo.Exam;
import com.ralrilia.poliplanner.pojo.Path;
import com.ralrilia.poliplanner.pojo.Schedule;
import com.ralrilia.poliplanner.pojo.Section;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class LoadScheduleTest {

    @Before
    public void setUp() {
        TestHost.prepare();
    }

    @Test
    public void loadsAScheduleFromAKnownFile() throws Exception {
        File sample = TestHost.copySample("horario.xls", new File(context().getExternalFilesDir(null), "h.xls"));
        // The second Path points at borrado.xls, which is never created, so it stands for a saved
        // schedule whose file is gone.
        TestHost.writeFile("pathFile", new ArrayList<>(Arrays.asList(new Path("Horario 2027", sample.getPath()),
                new Path("Borrado", new File(sample.getParentFile(), "borrado.xls").getPath()))));
        MainActivity activity = TestHost.start().get();
        // The path count is read right after this click and before any career is picked, so the
        // missing entry is dropped when the load step opens.
        click(activity.findViewById(R.id.fab_load_schedule));
        // the stale path is pruned
        assertEquals(1, TestHost.savedPaths().size());

        TestHost.chooseBothCareers(activity);
        tapChild((ExpandableListView) activity.findViewById(R.id.class_expandable_list), "Álgebra");
        tapChild((ExpandableListView) activity.findViewById(R.id.class_expandable_list), "Física I");
        next(activity);
        tapChild((ExpandableListView) activity.findViewById(R.id.class_expandable_list), "Base de Datos I");
        next(activity);

        tapItem(latestAlert().getListView(), "Horario 2027");
        ExpandableListView sections = activity.findViewById(R.id.section_expandable_list);
        // Groups are labelled "class - career code" in String order, as in the TreeMap the adapter
        // takes, so "Base de Datos I" is group 0 and "Álgebra", whose Á sorts above every ASCII
        // letter, is group 2.
        assertEquals("Base de Datos I - LCIK", sections.getExpandableListAdapter().getGroup(0));
        tapChild(sections, 0, "TQ");
        tapChild(sections, 1, "TQ");
        tapChild(sections, 2, "TQ");
        // Checking TR unchecks Álgebra's TQ, so three sections remain, one per class, which is
        // what the saved list below holds.
        tapChild(sections, 2, "TR");
        next(activity);
        click(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));

        ArrayList<Section> saved = TestHost.savedSections();
        assertEquals(3, saved.size());
        assertEquals("Base de Datos I", saved.get(0).getName());
        assertEquals("Física I", saved.get(1).getName());
        assertEquals("TR", saved.get(2).getCode());
        // Expected day items read room|class|time in start-time order.
        assertEquals(Arrays.asList("A41|Física I|07:00-08:30", "B11|Álgebra|18:00-19:30"),
                TestHost.dayItems(activity, 1));
        assertEquals(Arrays.asList("Lab|Física I|10:30-12:00", "B11|Álgebra|18:00-19:30"),
                TestHost.dayItems(activity, 3));
    }

    @Test
    public void backRestoreAndOtherCareersKeepEachCareersClasses() throws Exception {
        File sample = TestHost.copySample("horario.xls", new File(context().getExternalFilesDir(null), "h.xls"));
        TestHost.writeFile("pathFile", new ArrayList<>(Arrays.asList(new Path("Horario 2027", sample.getPath()))));
        ActivityController<MainActivity> controller = TestHost.start();
        MainActivity activity = controller.get();
        click(activity.findViewById(R.id.fab_load_schedule));
        click(activity.findViewById(R.id.back_button));
        TestHost.chooseBothCareers(activity);
        tapChild((ExpandableListView) activity.findViewById(R.id.class_expandable_list), "Álgebra");
        next(activity);
        click(activity.findViewById(R.id.back_button));
        next(activity);
        assertTrue(TestHost.text(activity.findViewById(R.id.step_name)).endsWith(" LCIK"));

        activity = TestHost.restored(controller);
        tapChild((ExpandableListView) activity.findViewById(R.id.class_expandable_list), "Base de Datos I");
        next(activity);
        latestAlert().dismiss();
        // back to the careers, and on with IIN alone
        click(activity.findViewById(R.id.back_button));
        click(activity.findViewById(R.id.back_button));
        // LCIK was already chosen, so tapping it deselects it and leaves IIN as the only career.
        tapItem((ListView) activity.findViewById(R.id.lv), "Licenciatura en Ciencias Informáticas");
        next(activity);
        tapChild((ExpandableListView) activity.findViewById(R.id.class_expandable_list), "Álgebra");
        next(activity);
        tapItem(latestAlert().getListView(), "Horario 2027");
        ExpandableListView sections = activity.findViewById(R.id.section_expandable_list);
        // One group means Base de Datos I, picked under LCIK, was dropped along with that career.
        assertEquals(1, sections.getExpandableListAdapter().getGroupCount());
        assertEquals("Álgebra - IIN", sections.getExpandableListAdapter().getGroup(0));
    }

    @Test
    public void classCountMustBeFromOneToFourteen() {
        MainActivity activity = TestHost.start().get();
        click(activity.findViewById(R.id.fab_load_schedule));
        LoadScheduleFragment load = (LoadScheduleFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("LOAD_SCHEDULE");
        Career iin = Career.careerWithCode("IIN", context());
        ArrayList<Class> classes = new ArrayList<>();
        // Fifteen classes, one above the highest accepted count of fourteen.
        for (int i = 1; i <= 15; i++) classes.add(new Class(i, "IIN", "Materia " + i, 5, 0, 1));

        // Each case starts with onCareersSelected for IIN; idle lets the work posted by the first
        // call finish before classes are passed.
        load.onCareersSelected(new ArrayList<>(Arrays.asList(iin)));
        TestHost.idle();
        load.onClassesSelected(new ArrayList<Class>());
        assertEquals(activity.getString(R.string.no_subject_selected_msg), ShadowToast.getTextOfLatestToast());

        load.onCareersSelected(new ArrayList<>(Arrays.asList(iin)));
        load.onClassesSelected(classes);
        assertEquals("Tranquilo viejo, ya llevas muchas materias (?", ShadowToast.getTextOfLatestToast());

        // Clearing the recorded dialogs makes sure the alert checked below can only come from the
        // fourteen-class call.
        ShadowDialog.reset();
        load.onCareersSelected(new ArrayList<>(Arrays.asList(iin)));
        load.onClassesSelected(new ArrayList<>(classes.subList(0, 14)));
        assertTrue(latestAlert().isShowing());
    }

    /**
     * All three sections share one Álgebra class for IIN and differ only in code, so they fill one
     * group.
     */
    private static Section section(String code) {
        return new Section(new Class(1, "IIN", "Álgebra", 6, 0, 1), code, null, "Juan Pérez\n",
                new Exam[4], new Schedule[6], null, false);
    }

    @Test
    public void oneSectionPerClass() {
        MainActivity activity = TestHost.start().get();
        ArrayList<Section> algebra = new ArrayList<>(Arrays.asList(section("TQ"), section("TR"), section("TS")));
        TreeMap<String, ArrayList<Section>> byClass = new TreeMap<>();
        byClass.put("Álgebra - IIN", algebra);
        SectionsByClassesLoadSectionsAdapter adapter = new SectionsByClassesLoadSectionsAdapter(activity, byClass);
        ExpandableListView list = new ExpandableListView(activity);
        adapter.setListView(list);
        list.setAdapter(adapter);

        // Checking TQ and then TS leaves only TS checked and clears TQ's own flag.
        tapChild(list, "TQ");
        tapChild(list, "TS");
        assertEquals(Arrays.asList(algebra.get(2)), adapter.getCheckedSections());
        assertFalse(algebra.get(0).isChecked());
        // Tapping the checked TS again leaves no section checked.
        tapChild(list, "TS");
        assertTrue(adapter.getCheckedSections().isEmpty());
    }
}
