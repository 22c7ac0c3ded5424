/*
 * Drives the app in Robolectric as the tests' device and user. prepare must run first in each
 * test, because the other helpers assume its granted permissions and its inline task executor.
 * Actions such as click, tapItem and tapChild always end with idle, so posted work and fragment
 * transactions are done before the next assertion. sampleSections reads real sections from a
 * sample workbook. writeFile, readFile and the saved* readers go through the app's own file
 * format.
 */
package com.ralrilia.poliplanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.poliplanner.data.ScheduleContract;
import com.ralrilia.poliplanner.data.SectionsProvider;
import com.ralrilia.poliplanner.pojo.Career;
import com.ralrilia.poliplanner.task.OpenWorkbookTask;
import com.ralrilia.poliplanner.make_schedule_wizard.WizardFragment;
import com.ralrilia.poliplanner.pojo.Path;
import com.ralrilia.poliplanner.pojo.Section;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** The device the tests run the app on, and the moves a user makes. */
public final class TestHost {
    /**
     * Relative path, resolved against the directory the tests run from.
     */
    public static final File SAMPLES = new File("stubs/horario");

    private TestHost() {}

    /** Mounted storage, the permissions granted, tasks run in order, no workbook open. */
    public static void prepare() {
        // AsyncTask work runs inline on the calling thread; results posted to the main looper
        // still wait for idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        ScheduleContract.reinitialize();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static ActivityController<MainActivity> start() {
        // setup runs create, start, resume and visible; idle then runs the queued Home
        // transaction.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** The activity built anew from the state the old one saved, as after the process was killed. */
    public static MainActivity restored(ActivityController<MainActivity> controller) {
        Bundle state = new Bundle();
        // Stopping after the save matches the order a real activity goes through before it is
        // killed.
        controller.pause().saveInstanceState(state).stop();
        // The Parcel round trip keeps only state that survives parcelling, as after a real process
        // death.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        // The bundle is non-null here, so MainActivity relies on the FragmentManager's restore and
        // adds no Home.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .setup(parcel.readBundle(MainActivity.class.getClassLoader())).get();
        idle();
        return activity;
    }

    public static void idle() {
        // The main looper is paused, so nothing posted there runs until this drains it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    public static void next(FragmentActivity activity) {
        click(activity.findViewById(R.id.next_button));
    }

    /** On the careers step: checks both careers of the sample and goes on. */
    public static void chooseBothCareers(FragmentActivity activity) {
        ListView careers = activity.findViewById(R.id.lv);
        tapItem(careers, "Ingeniería en Informática");
        tapItem(careers, "Licenciatura en Ciencias Informáticas");
        next(activity);
    }

    /** Copies a sample spreadsheet to a file of the device. */
    public static File copySample(String name, File to) throws Exception {
        // Creates missing folders; REPLACE_EXISTING lets a test copy the same sample twice.
        to.getParentFile().mkdirs();
        Files.copy(new File(SAMPLES, name).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return to;
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static android.support.v7.app.AlertDialog latestAlert() {
        // Throws ClassCastException if the latest dialog is not an AppCompat AlertDialog.
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Whether a row's first text is the given one, or that followed by a space. */
    private static boolean shows(View row, String text) {
        // With text "Física I", rows starting "Física I" or "Física I (x)" match but "Física II"
        // does not.
        String first = text(row).split("\\|")[0];
        return first.equals(text) || first.startsWith(text + " ");
    }

    /** Taps the item of a list that shows the given text. */
    public static void tapItem(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh row is built with a null convertView just to read its texts.
            if (shows(adapter.getView(i, null, list), text)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Fails the test when no row matches, instead of tapping nothing.
        throw new AssertionError(text + " not in the list");
    }

    /** Expands the groups of an expandable list and taps the child that shows the given text. */
    public static void tapChild(ExpandableListView list, String text) {
        tapChild(list, -1, text);
    }

    /** The same within one group, or within all for -1. */
    public static void tapChild(ExpandableListView list, int group, String text) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // With group -1 this loops over every group; with group 2 it runs g from 2 to less than 3,
        // so only that group.
        for (int g = Math.max(group, 0); g < (group < 0 ? adapter.getGroupCount() : group + 1); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (shows(adapter.getChildView(g, c, false, null, list), text)) {
                    // Expanded first, so the child has a position in the flat list that
                    // performItemClick is given.
                    list.expandGroup(g);
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(adapter.getChildView(g, c, false, null, list), flat, c);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    /** The texts of a view, joined with '|' */
    public static String text(View view) {
        if (view instanceof TextView) {
            // Button and EditText are TextViews too, so their text is taken as one piece.
            return ((TextView) view).getText().toString();
        }
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Hidden children and empty texts are skipped: children "A", "" and "B" give
                // "A|B".
                if (group.getChildAt(i).getVisibility() != View.VISIBLE) continue;
                String t = text(group.getChildAt(i));
                if (!t.isEmpty()) s.append(s.length() > 0 ? "|" : "").append(t);
            }
        }
        return s.toString();
    }

    public static <T extends View> T find(View root, Class<T> type) {
        // Depth-first; the root itself counts, and the first match wins.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The rows of the home screen's page for a day (0 Monday), each as its texts. */
    public static List<String> dayItems(FragmentActivity activity, int day) {
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("HOME");
        android.support.v4.view.ViewPager pager = home.getView().findViewById(R.id.viewpager);
        // Without animation, so the day's page fragment exists once the looper is idle.
        pager.setCurrentItem(day, false);
        idle();
        // FragmentPagerAdapter tags its pages "android:switcher:" plus the pager id and the
        // position, so the day's fragment is found by rebuilding that tag.
        Fragment page = home.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + day);
        ListView list = page.getView().findViewById(R.id.day_listview);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(text(list.getAdapter().getView(i, null, list)));
        }
        return items;
    }

    /**
     * The first section in the sample of each named IIN class, as the app reads them. The
     * workbook is closed again.
     */
    public static ArrayList<Section> sampleSections(String... names) throws Exception {
        // A throwaway activity only to host OpenWorkbookTask; it is finished at the end.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File file = copySample("horario.xls", new File(context().getExternalFilesDir(null), "muestra.xls"));
        // The inline executor runs the work here, and idle then delivers its result.
        new OpenWorkbookTask(activity).execute(file.getPath());
        idle();
        Career iin = Career.careerWithCode("IIN", context());
        iin.initializeCurriculum(context());
        ArrayList<com.ralrilia.poliplanner.pojo.Class> classes = new ArrayList<>();
        for (ArrayList<com.ralrilia.poliplanner.pojo.Class> semester : iin.allClassesBySemester(context()).values()) {
            for (com.ralrilia.poliplanner.pojo.Class c : semester) {
                // Names must match exactly; a name with no match just yields fewer sections,
                // without an error.
                if (Arrays.asList(names).contains(c.getName())) classes.add(c);
            }
        }
        ArrayList<Section> sections = new ArrayList<>();
        // Only the first section listed for each class is kept.
        for (ArrayList<Section> byClass : SectionsProvider.getSections(classes)) sections.add(byClass.get(0));
        // Sorted by section name so that tests can pick one by index.
        Collections.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return a.getName().compareTo(b.getName());
            }
        });
        ScheduleContract.reinitialize();
        activity.finish();
        return sections;
    }

    public static void writeFile(String name, Object object) {
        // Uses the app's own writer, so the file is in exactly the format the app reads.
        WizardFragment.write(context(), new Gson().toJson(object), name);
    }

    public static String readFile(String name) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(
                new File(context().getFilesDir(), name)))) {
            // The file holds one serialized String, the JSON that writeFile produced.
            return (String) in.readObject();
        }
    }

    public static ArrayList<Section> savedSections() throws Exception {
        // The TypeToken carries the generic list type that Gson needs to build Section objects.
        return new Gson().fromJson(readFile("inscribedSectionsFile"),
                new TypeToken<ArrayList<Section>>() {}.getType());
    }

    public static ArrayList<Path> savedPaths() throws Exception {
        return new Gson().fromJson(readFile("pathFile"), new TypeToken<ArrayList<Path>>() {}.getType());
    }
}
