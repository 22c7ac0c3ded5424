/*
 * Runs the make-schedule wizard end to end under Robolectric. It starts at the new-schedule button
 * and goes through careers, passed classes, available times, the workbook chooser, classes to take
 * and sections, up to saving and reading the day lists back. pickRange is shared with
 * WizardRulesTest: it fills in the time-range picker the fragment opened and confirms it, so every
 * caller must open the picker first.
 */
package com.ralrilia.poliplanner.make_schedule_wizard;

import static com.ralrilia.poliplanner.TestHost.click;
import static com.ralrilia.poliplanner.TestHost.find;
import static com.ralrilia.poliplanner.TestHost.latestAlert;
import static com.ralrilia.poliplanner.TestHost.next;
import static com.ralrilia.poliplanner.TestHost.tapChild;
import static com.ralrilia.poliplanner.TestHost.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.borax12.materialdaterangepicker.time.TimePickerDialog;
import com.ralrilia.poliplanner.MainActivity;
import com.ralrilia.poliplanner.R;
import com.ralrilia.poliplanner.TestHost;
import com.ralrilia.poliplanner.pojo.Section;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    @Before
    public void setUp() {
        TestHost.prepare();
    }

    /** Picks a day and a range in the time-range picker the fragment shows, and confirms. */
    public static void pickRange(MainActivity activity, int day, int h, int m, int hEnd, int mEnd) {
        // The picker is looked up through getFragmentManager, the framework manager, rather than
        // the support one.
        TimePickerDialog picker = (TimePickerDialog) activity.getFragmentManager()
                .findFragmentByTag("TimePickerDialog");
        android.app.AlertDialog dialog = (android.app.AlertDialog) picker.getDialog();
        NumberPicker dayPicker = dialog.getWindow().getDecorView().findViewWithTag("day");
        // The day picker is set only when the dialog has one, so the helper also serves dialogs
        // that show only the two times.
        if (dayPicker != null) {
            dayPicker.setValue(day);
        }
        TimePicker from = dialog.getWindow().getDecorView().findViewWithTag("from");
        TimePicker to = dialog.getWindow().getDecorView().findViewWithTag("to");
        from.setHour(h);
        from.setMinute(m);
        to.setHour(hEnd);
        to.setMinute(mEnd);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void wizardMakesAndSavesASchedule() throws Exception {
        // The sample goes to the external storage root, where the file chooser later lists it.
        TestHost.copySample("horario.xls", new File(Environment.getExternalStorageDirectory(), "horario.xls"));
        MainActivity activity = TestHost.start().get();
        click(activity.findViewById(R.id.fab_new_schedule));

        next(activity);
        // Next with no career chosen is refused with a toast.
        assertEquals(activity.getString(R.string.no_career_selected_msg), ShadowToast.getTextOfLatestToast());
        TestHost.chooseBothCareers(activity);

        tapChild((ExpandableListView) activity.findViewById(R.id.class_expandable_list), "Cálculo I");
        next(activity);
        next(activity);

        ListView times = activity.findViewById(R.id.times_list_view);
        assertEquals(6, times.getAdapter().getCount());
        click(activity.findViewById(R.id.fab));
        // 06:00–07:00 on Monday overlaps no existing row, so it is accepted and the list grows
        // from six to seven rows.
        pickRange(activity, 0, 6, 0, 7, 0);
        assertEquals(7, times.getAdapter().getCount());
        next(activity);

        // Confirming this alert opens the chooser dialog whose list holds the copied horario.xls.
        click(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));
        Dialog chooser = TestHost.latestDialog();
        tapItem(find(chooser.getWindow().getDecorView(), ListView.class), "horario.xls");

        // Física I's only section starts on Tuesday at 07:00, before the 07:30 range
        ExpandableListView offered = activity.findViewById(R.id.class_expandable_list);
        // The group is expanded so its child views can be built; child 1 of group 0 is Física I.
        offered.expandGroup(0);
        View fisica = offered.getExpandableListAdapter().getChildView(0, 1, false, null, offered);
        assertEquals("Física I", TestHost.text(fisica));
        assertEquals(View.VISIBLE, fisica.findViewById(R.id.image_schedule_warning).getVisibility());
        // The long click is sent through the listener with that child's flat position, and the
        // alert it opens shows the section's code, day and times.
        offered.getOnItemLongClickListener().onItemLongClick(offered, fisica,
                offered.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 1);
        assertTrue(TestHost.text(latestAlert().findViewById(R.id.message)).startsWith("TQ\nMartes\n07:00-08:30"));
        latestAlert().dismiss();

        tapChild((ExpandableListView) activity.findViewById(R.id.class_expandable_list), "Álgebra");
        tapChild((ExpandableListView) activity.findViewById(R.id.class_expandable_list), "Cálculo II");
        next(activity);
        tapChild((ExpandableListView) activity.findViewById(R.id.class_expandable_list),
                "Introducción a la Informática");
        next(activity);

        ExpandableListView sections = activity.findViewById(R.id.section_expandable_list);
        // Groups follow the String order of their labels, so "Álgebra - IIN" comes last even
        // though Álgebra was picked first.
        assertEquals(Arrays.asList("Cálculo II - IIN", "Introducción a la Informática - LCIK", "Álgebra - IIN"),
                Arrays.asList(sections.getExpandableListAdapter().getGroup(0),
                        sections.getExpandableListAdapter().getGroup(1),
                        sections.getExpandableListAdapter().getGroup(2)));
        tapChild(sections, 0, "TQ");
        tapChild(sections, 1, "TQ");
        tapChild(sections, 2, "TQ");
        // Checking TR unchecks Álgebra's TQ, so one section per class goes on to the next steps.
        tapChild(sections, 2, "TR");
        next(activity);

        ListView subjects = activity.findViewById(R.id.lv);
        // One row for each of the three chosen sections.
        assertEquals(3, subjects.getAdapter().getCount());
        next(activity);

        ListView best = activity.findViewById(R.id.classes_listview);
        assertEquals(3, best.getAdapter().getCount());
        next(activity);
        next(activity);
        next(activity);
        // The three next presses pass the remaining steps, and this alert's positive button saves.
        click(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));

        ArrayList<Section> saved = TestHost.savedSections();
        List<String> names = new ArrayList<>();
        for (Section section : saved) names.add(section.getName());
        assertEquals(Arrays.asList("Cálculo II", "Introducción a la Informática", "Álgebra"), names);
        // The day list is passed as the failure message, so a miss prints every item.
        assertTrue(TestHost.dayItems(activity, 1).toString(),
                TestHost.dayItems(activity, 1).contains("A32|Cálculo II|10:30-12:00"));
        // Only the last item of day 0 is checked: Introducción a la Informática, ending the day at
        // 19:00.
        assertEquals(Arrays.asList("C11|Introducción a la Informática|19:00-20:30"),
                TestHost.dayItems(activity, 0).subList(TestHost.dayItems(activity, 0).size() - 1,
                        TestHost.dayItems(activity, 0).size()));
    }
}
