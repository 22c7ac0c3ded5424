/*
 * Tests the home screen and the sections screen against a saved schedule and a local stub of the
 * schedule page. Each test writes sections to "inscribedSectionsFile" before starting the
 * activity, so the screens load them on start. The update tests then pick the second workbook from
 * the page dialog, and the saved file and the day lists are checked afterwards. setUp starts one
 * server per test and points the static schedule URL at it. tearDown stops that server.
 */
package com.ralrilia.poliplanner.home;

import static com.ralrilia.poliplanner.TestHost.click;
import static com.ralrilia.poliplanner.TestHost.dayItems;
import static com.ralrilia.poliplanner.TestHost.latestAlert;
import static com.ralrilia.poliplanner.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ralrilia.poliplanner.MainActivity;
import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.TestHost;
import com.ralrilia.poliplanner.adapter.ClassListAdapter;
import com.ralrilia.poliplanner.data.ScheduleContract;
import com.ralrilia.poliplanner.pojo.Section;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.SchedulePageServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
        server = SchedulePageServer.start(0, TestHost.SAMPLES);
        ScheduleContract.SCHEDULE_PAGE_URL = SchedulePageServer.pageUrl(server);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Fails the test right away when a name is missing, instead of returning null and failing
     * later.
     */
    private static Section named(ArrayList<Section> sections, String name) {
        for (Section section : sections) if (section.getName().equals(name)) return section;
        throw new AssertionError(name);
    }

    private static ArrayList<Section> saveSchedule() throws Exception {
        // These three sample sections are the baseline schedule that the update tests change.
        ArrayList<Section> sections = TestHost.sampleSections("Álgebra", "Física I", "Programación I");
        TestHost.writeFile("inscribedSectionsFile", sections);
        return sections;
    }

    @Test
    public void classroomEditedOnHomeIsSavedWhenHomeStops() throws Exception {
        ArrayList<Section> sections = TestHost.sampleSections("Álgebra", "Física I");
        named(sections, "Física I").getNormalClassAtDay(Section.DAY_TUESDAY).get(0).setClassroom(null);
        TestHost.writeFile("inscribedSectionsFile", sections);
        ActivityController<MainActivity> controller = TestHost.start();
        MainActivity activity = controller.get();
        // a class without classroom shows its name's first letter
        assertEquals(Arrays.asList("F|Física I|07:00-08:30"), dayItems(activity, 1));

        dayItems(activity, 0);
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("HOME");
        // FragmentPagerAdapter tags its pages "android:switcher:" followed by the pager id and the
        // position, so position 0 is the Monday page.
        Fragment monday = home.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        ListView list = monday.getView().findViewById(R.id.day_listview);
        // Calls the long-click listener directly for row 0, passing a null view and an id of 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.subject_classroom)).setText("Aula 5");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Aula 5|Álgebra|07:00-08:30", text(list.getAdapter().getView(0, null, list)));

        // Pausing and stopping the activity is what writes the edited classroom back to the saved
        // file.
        controller.pause().stop();
        assertEquals("Aula 5", named(TestHost.savedSections(), "Álgebra").getNormalClassAtDay(Section.DAY_MONDAY)
                .get(0).getClassroom());
        // The default given is true, so reading false shows that the flag was stored after the
        // save.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE)
                .getBoolean(activity.getString(R.string.aula_changed), true));
    }

    @Test
    public void homeUpdatesTheScheduleFromANewerFile() throws Exception {
        ArrayList<Section> sections = saveSchedule();
        named(sections, "Álgebra").getNormalClassAtDay(Section.DAY_MONDAY).get(0).setClassroom("Aula 5");
        // The empty classroom on Wednesday's second class checks that an empty value does not
        // blank the classroom from the new file.
        named(sections, "Álgebra").getNormalClassAtDay(Section.DAY_WEDNESDAY).get(1).setClassroom("");
        TestHost.writeFile("inscribedSectionsFile", sections);
        MainActivity activity = TestHost.start().get();

        click(activity.findViewById(R.id.fab_update_schedule));
        TestHost.tapItem(latestAlert().getListView(), "Horario de clases (horario2.xls)");

        // Física I's TQ section is missing from horario2.xls, so it is dropped and the toast names
        // it.
        assertEquals("Tal parece, que la seccion TQ de la Materia Física I se ha cerrado, ups...",
                ShadowToast.getTextOfLatestToast());
        ArrayList<Section> saved = TestHost.savedSections();
        assertEquals(2, saved.size());
        assertEquals("Programación I", saved.get(0).getName());
        assertEquals("Álgebra", saved.get(1).getName());
        // the typed classroom is kept, an empty one doesn't blank the new one
        assertEquals("Aula 5", saved.get(1).getNormalClassAtDay(Section.DAY_MONDAY).get(0).getClassroom());
        assertEquals("A23", saved.get(1).getNormalClassAtDay(Section.DAY_WEDNESDAY).get(1).getClassroom());
        assertEquals(Arrays.asList("Aula 5|Álgebra|07:00-08:30"), dayItems(activity, 0));
        assertTrue(dayItems(activity, 1).isEmpty());
    }

    @Test
    public void updateNeedsAScheduleAndAConnection() throws Exception {
        MainActivity activity = TestHost.start().get();
        // With no saved schedule, the update is refused before any network check.
        click(activity.findViewById(R.id.fab_update_schedule));
        assertEquals("Primero, arma/carga tu horario", ShadowToast.getTextOfLatestToast());

        saveSchedule();
        // The activity is restarted so that it loads the schedule saved just before.
        activity = TestHost.start().get();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        click(activity.findViewById(R.id.fab_update_schedule));
        assertEquals("No hay conexion a internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sectionsScreenShowsDetailsAndUpdates() throws Exception {
        Section electiva = TestHost.sampleSections("Electiva I").get(0);
        ArrayList<Section> sections = saveSchedule();
        // Removing the second exam and the first final's review date makes the related rows of the
        // dialog hidden, as checked below.
        named(sections, "Física I").getExams()[1] = null;
        named(sections, "Física I").getExam(2).setReviewDate(null);
        TestHost.writeFile("inscribedSectionsFile", sections);
        MainActivity activity = TestHost.start().get();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_sections));
        TestHost.idle();

        ListView list = activity.findViewById(R.id.classes_listview);
        assertEquals("Á|Álgebra|Juan Pérez\n|TQ", text(list.getAdapter().getView(2, null, list)));
        // a row that showed an elective's subject hides it when reused for another section
        ClassListAdapter rows = new ClassListAdapter(activity);
        rows.add(electiva);
        rows.add(named(sections, "Álgebra"));
        View row = rows.getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_subject).getVisibility());
        assertEquals(View.GONE, rows.getView(1, row, list).findViewById(R.id.list_item_subject).getVisibility());
        TestHost.tapItem(list, "Á");
        AlertDialog dialog = latestAlert();
        assertEquals("IIN", text(dialog.findViewById(R.id.subject_career)));
        assertEquals("Profesor", text(dialog.findViewById(R.id.teacher_title)));
        // Two classes on the same day are joined with " , ".
        assertEquals("07:00-08:30 , 08:45-10:15", text(dialog.findViewById(R.id.wednesday_class)));
        assertEquals(View.GONE, dialog.findViewById(R.id.tuesday_class).getVisibility());
        assertEquals("05/04/2027 08:30", text(dialog.findViewById(R.id.first_exam)));
        // The second exam has the default hour from the sample, and it shows "Hora no Disponible"
        // instead of a time.
        assertEquals("24/05/2027 Hora no Disponible", text(dialog.findViewById(R.id.second_exam)));
        assertEquals("18/06/2027 10:00", text(dialog.findViewById(R.id.first_final_exam_review)));

        TestHost.tapItem(list, "F");
        dialog = latestAlert();
        // Lab classes carry the "(Lab)" suffix in the dialog.
        assertEquals("10:30-12:00 (Lab)", text(dialog.findViewById(R.id.thursday_class)));
        assertEquals(View.GONE, dialog.findViewById(R.id.second_exam_title).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.first_final_exam_review_title).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.second_final_exam_review).getVisibility());
        dialog.dismiss();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The update item appears in the toolbar only on the sections screen.
        assertTrue(toolbar.getMenu().findItem(R.id.update_schedule).isVisible());
        shadowOf(activity).clickMenuItem(R.id.update_schedule);
        TestHost.idle();
        TestHost.tapItem(latestAlert().getListView(), "Horario de clases (horario2.xls)");
        // After the update, the list and the saved file both hold two sections, because Física I's
        // section was dropped.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, TestHost.savedSections().size());
    }
}
