/*
 * Robolectric tests of the exams calendar screen, reached through the drawer. Device calendar
 * queries and inserts go to a stub content provider. One test checks the month listing, the dialog
 * for a tapped date, and export, including the confirmation before exporting again and the saved
 * event id. Others check that a refused insert is reported, and that missing calendar permissions
 * bring up an explanation instead of writing anything. The add button must still open the calendar
 * app.
 */
package com.ralrilia.poliplanner;

import static com.ralrilia.poliplanner.TestHost.click;
import static com.ralrilia.poliplanner.TestHost.latestAlert;
import static com.ralrilia.poliplanner.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.ralrilia.poliplanner.pojo.Section;
import com.roomorama.caldroid.CaldroidFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubs.CalendarProviderStub;

@RunWith(RobolectricTestRunner.class)
public class CalendarExamsTest {

    @Before
    public void setUp() {
        TestHost.prepare();
        // Registered anew for each test under the calendar authority, so events from one test
        // never reach another.
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarProviderStub.AUTHORITY);
    }

    /**
     * Parsed in the default time zone, like the app's own dates, so expected start times compare
     * as the same milliseconds.
     */
    private static Date date(String text) throws Exception {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH).parse(text);
    }

    private static List<String> rows(Cursor cursor) {
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Columns 1 and 2 are read as longs, so each row looks like "title|millis|number".
            rows.add(cursor.getString(0) + "|" + cursor.getLong(1) + "|" + cursor.getLong(2));
        }
        cursor.close();
        return rows;
    }

    private static List<String> events() {
        return rows(TestHost.context().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART,
                        CalendarContract.Events.CALENDAR_ID}, null, null, null));
    }

    @Test
    public void calendarShowsTheExamsAndExportsThem() throws Exception {
        ArrayList<Section> sections = TestHost.sampleSections("Álgebra", "Física I");
        // a review of a midterm has no title
        sections.get(1).getExam(0).setReviewDate(date("06/04/2027 10:00"));
        // Written before start so the app finds the sections when it reads its files.
        TestHost.writeFile("inscribedSectionsFile", sections);
        ActivityController<MainActivity> controller = TestHost.start();
        MainActivity activity = controller.get();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_calendar));
        TestHost.idle();

        Fragment calendar = activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
        CaldroidFragment caldroid = (CaldroidFragment) calendar.getChildFragmentManager()
                .findFragmentById(R.id.calendar_view);
        // Moves the month shown to April 2027; child 0 of exam_info is a separator, so events
        // start at child 1.
        caldroid.moveToDate(date("01/04/2027 00:00"));
        TestHost.idle();
        ViewGroup month = activity.findViewById(R.id.exam_info);
        // the separator, then April's events in date order
        assertEquals("1er. Parcial|Álgebra|05/04/2027\n08:30|A21", text(month.getChildAt(1)));
        assertEquals("Álgebra|06/04/2027\n10:00", text(month.getChildAt(2)));
        assertEquals("1er. Parcial|Física I|08/04/2027\n10:00|A41", text(month.getChildAt(3)));

        // Calls the Caldroid listener directly, as a tap on 18 June would, and the app answers
        // with a dialog of that day's events.
        caldroid.getCaldroidListener().onSelectDate(date("18/06/2027 00:00"), null);
        assertEquals("Eventos en Fecha: 18/06/2027|1er. Final|Física I|08:00|A41"
                + "|Revisión 1er. Final|Álgebra|10:00", text(latestAlert().findViewById(R.id.evento_fecha)) + "|"
                + text(latestAlert().findViewById(R.id.evento_info)));
        latestAlert().dismiss();

        click(activity.findViewById(R.id.fab_exportar_eventos));
        List<String> exported = events();
        // Every event of both sections goes in, 13 here, in date order, all in calendar id 1.
        assertEquals(13, exported.size());
        assertEquals("1er. Parcial|" + date("05/04/2027 08:30").getTime() + "|1", exported.get(0));
        // _ID is asked for twice only so the three-column rows helper can read the query; the
        // point is that exactly one calendar row exists.
        assertEquals(1, rows(TestHost.context().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars.NAME, CalendarContract.Calendars._ID,
                        CalendarContract.Calendars._ID}, null, null, null)).size());

        // The second export must ask first; confirming adds another 13 events, 26 in all, without
        // dropping the earlier ones.
        click(activity.findViewById(R.id.fab_exportar_eventos));
        assertEquals("Ya se ha exportado una vez, hacerlo de nuevo?", text(latestAlert().findViewById(android.R.id.message)));
        click(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));
        exported = events();
        assertEquals(26, exported.size());
        assertTrue(exported.get(25).endsWith("|1"));

        // Pausing and stopping make the app write its sections, which must now carry the device
        // event id of the first exam.
        controller.pause().stop();
        assertNotNull(TestHost.savedSections().get(0).getExam(0).getIdCalExamen());
    }

    /** A calendar that refuses every event. */
    public static class RefusingCalendar extends CalendarProviderStub {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts into an events URI return null while calendar inserts still reach the stub,
            // so only the events fail.
            return uri.getPath().contains("events") ? null : super.insert(uri, values);
        }
    }

    @Test
    public void exportRefusedByTheCalendarIsReported() throws Exception {
        // Registered after setUp, so it replaces the stub for the same authority in this test
        // only.
        Robolectric.setupContentProvider(RefusingCalendar.class, CalendarProviderStub.AUTHORITY);
        TestHost.writeFile("inscribedSectionsFile", TestHost.sampleSections("Álgebra"));
        MainActivity activity = TestHost.start().get();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_calendar));
        TestHost.idle();
        click(activity.findViewById(R.id.fab_exportar_eventos));
        assertEquals("Error exportando eventos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportAsksForTheCalendarPermissionsAndAddOpensTheCalendar() {
        // prepare granted these, so they are taken back here.
        shadowOf((Application) TestHost.context()).denyPermissions(Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CALENDAR);
        MainActivity activity = TestHost.start().get();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_calendar));
        TestHost.idle();
        click(activity.findViewById(R.id.fab_exportar_eventos));
        assertEquals("Exportar Eventos", text(latestAlert().findViewById(android.support.v7.appcompat.R.id.alertTitle)));
        // The permission request waits for OK on the dialog, which is never pressed, so nothing
        // may be inserted.
        assertTrue(events().isEmpty());

        // Adding needs no calendar permission: the app hands an ACTION_INSERT intent to the
        // calendar app, which the shadow records instead of launching.
        click(activity.findViewById(R.id.fab_agregar_evento));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, started.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, started.getData());
    }
}
