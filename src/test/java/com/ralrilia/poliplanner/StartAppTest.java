/*
 * Robolectric checks of the app as it first opens. The home screen has six day tabs from Monday,
 * the three schedule buttons and a four-item drawer ending with the calculator. Back from the
 * wizard returns to a live Home, and a further Back finishes the activity. A third test fixes the
 * generated layout ids.
 */
package com.ralrilia.poliplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The app's start; the README runs it to print the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Before
    public void setUp() {
        TestHost.prepare();
    }

    @Test
    public void startsOnTheHomeScreen() {
        MainActivity activity = TestHost.start().get();
        // Printed lines are the title, then each day with its rows, or the no_classes text for an
        // empty day.
        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // One tab per weekday from Monday to Saturday.
        assertEquals(6, tabs.getTabCount());
        for (int day = 0; day < tabs.getTabCount(); day++) {
            List<String> items = TestHost.dayItems(activity, day);
            System.out.println(tabs.getTabAt(day).getText() + ": "
                    + (items.isEmpty() ? activity.getString(R.string.no_classes) : items));
        }
        assertEquals("Lunes", tabs.getTabAt(0).getText());
        assertNotNull(activity.findViewById(R.id.fab_new_schedule));
        assertNotNull(activity.findViewById(R.id.fab_load_schedule));
        assertNotNull(activity.findViewById(R.id.fab_update_schedule));
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Index 3 is the last of the four drawer items.
        assertEquals(4, drawer.size());
        assertEquals("Calculadora", drawer.getItem(3).getTitle());
    }

    @Test
    public void backLeavesTheWizardForHome() {
        MainActivity activity = TestHost.start().get();
        // The new schedule button pushes the fragment tagged WIZARD above Home.
        TestHost.click(activity.findViewById(R.id.fab_new_schedule));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("WIZARD"));
        activity.onBackPressed();
        TestHost.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("WIZARD"));
        // A non-null view shows that Home was rebuilt and is on screen again, not just kept in the
        // manager.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("HOME").getView());
        activity.onBackPressed();
        // Home is now the only back stack entry, so MainActivity.onBackPressed finishes instead of
        // popping it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backStackNamesAreTheLayoutIds() {
        // Back stack entries are named with String.valueOf of layout ids, as HOME_BACK_STACK_NAME
        // is, so this fails when resource generation gives any of these layouts another id.
        assertEquals(2131492949, R.layout.listview);
        assertEquals(2131492985, R.layout.step2);
        assertEquals(2131492986, R.layout.step3);
        assertEquals(2131492987, R.layout.step4);
        assertEquals(2131492938, R.layout.fragment_times_available);
        assertEquals(2131492937, R.layout.fragment_subjects_to_attend);
        assertEquals(2131492934, R.layout.fragment_sections_taken);
        assertEquals(2131492926, R.layout.fragment_calendar_exam);
        assertEquals(2131492932, R.layout.fragment_schedule_weekly_view_home);
        assertEquals(2131492935, R.layout.fragment_select_class);
        assertEquals(2131492936, R.layout.fragment_select_section);
    }
}
