/*
 * Tests the data layer against the bundled database and the sample schedule workbook. Careers,
 * semesters, classes and prerequisites come from the content provider. Once a workbook is loaded,
 * ScheduleContract holds it in static fields together with the column positions read from its
 * header, and the section readers depend on those fields. The open helper runs the workbook task
 * and idles until it finishes. The download test points the schedule page URL at a local stub
 * server, then checks both a successful pick and a 404.
 */
package com.ralrilia.poliplanner.data;

import static com.ralrilia.poliplanner.TestHost.context;
import static com.ralrilia.poliplanner.TestHost.copySample;
import static com.ralrilia.poliplanner.TestHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.ralrilia.poliplanner.TestHost;
import com.ralrilia.poliplanner.pojo.Career;
import com.ralrilia.poliplanner.pojo.Class;
import com.ralrilia.poliplanner.pojo.Section;
import com.ralrilia.poliplanner.pojo.Path;
import com.ralrilia.poliplanner.pojo.Url;
import com.ralrilia.poliplanner.task.DownloadScheduleTask;
import com.ralrilia.poliplanner.task.GetScheduleTask;
import com.ralrilia.poliplanner.task.OpenWorkbookTask;
import com.sun.net.httpserver.HttpServer;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.SchedulePageServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @Before
    public void setUp() {
        TestHost.prepare();
    }

    /**
     * Closes the cursor after taking its row count, so each query in the provider test is released
     * as soon as it is counted.
     */
    private static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void providerAnswersItsUrisAndRefusesOthers() {
        ContentResolver resolver = context().getContentResolver();
        // The bundled data has 2 careers and 4 prerequisite rows, and these counts are the
        // baseline for the other tests.
        assertEquals(2, count(resolver.query(PoliContract.CareerEntry.CONTENT_URI, null, null, null, null)));
        assertEquals(4, count(resolver.query(PoliContract.PrerrequisiteEntry.CONTENT_URI, null, null, null, null)));

        // an id URI replaces the caller's selection
        Cursor cursor = resolver.query(ContentUris.withAppendedId(PoliContract.ClassEntry.CONTENT_URI, 4),
                new String[]{"name"}, "name=?", new String[]{"nada"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Cálculo II", cursor.getString(0));
        // Only one row comes back, even though the selection "name=?" with "nada" would match
        // nothing on its own.
        assertEquals(1, count(cursor));

        // A collection URI maps to CONTENT_TYPE and a URI ending in a numeric id maps to
        // CONTENT_ITEM_TYPE.
        assertEquals(PoliContract.ClassEntry.CONTENT_TYPE, resolver.getType(PoliContract.ClassEntry.CONTENT_URI));
        assertEquals(PoliContract.CareerEntry.CONTENT_ITEM_TYPE,
                resolver.getType(Uri.withAppendedPath(PoliContract.CareerEntry.CONTENT_URI, "1")));
        // A non-numeric id and an unknown table both fail with IllegalArgumentException instead of
        // returning an empty cursor.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(
                Uri.withAppendedPath(PoliContract.CareerEntry.CONTENT_URI, "abc"), null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(
                Uri.withAppendedPath(PoliContract.BASE_CONTENT_URI, "teacher"), null, null, null, null));
    }

    @Test
    public void careersAndTheirSemesters() {
        // Careers come back with IIN first and the second career after it, and the semester labels
        // run from "Semestre 1" to "Semestre 3" for IIN.
        ArrayList<Career> careers = Career.allCareers(context());
        assertEquals(2, careers.size());
        assertEquals("IIN", careers.get(0).getCode());
        assertEquals("Licenciatura en Ciencias Informáticas", careers.get(1).getName());
        assertEquals(java.util.Arrays.asList("Semestre 1", "Semestre 2", "Semestre 3"),
                careers.get(0).getSemestersList(context()));
    }

    /**
     * Flattens the semester lists in the order the map's values() gives them.
     * sectionsReadFromTheSample depends on this when it maps a class to its sections by index.
     */
    static ArrayList<Class> classesOf(Career career) {
        ArrayList<Class> classes = new ArrayList<>();
        for (ArrayList<Class> semester : career.allClassesBySemester(context()).values()) {
            classes.addAll(semester);
        }
        return classes;
    }

    /**
     * Returns the first class with that exact name, or null, and the assertNull checks rely on
     * that null.
     */
    static Class named(List<? extends Class> classes, String name) {
        for (Class c : classes) if (c.getName().equals(name)) return c;
        return null;
    }

    private static ArrayList<Class> list(Class... classes) {
        ArrayList<Class> list = new ArrayList<>();
        Collections.addAll(list, classes);
        return list;
    }

    @Test
    public void curriculumOffersAClassOnceItsPrerequisitesAndCreditsAreMet() {
        Career iin = Career.careerWithCode("IIN", context());
        // initializeCurriculum is called before any availableClasses query.
        iin.initializeCurriculum(context());
        ArrayList<Class> all = classesOf(iin);
        Class algebra = named(all, "Álgebra"), calculo1 = named(all, "Cálculo I");

        ArrayList<Class> offered = iin.availableClasses(new ArrayList<Class>());
        assertNotNull(named(offered, "Cálculo I"));
        assertNotNull(named(offered, "Programación I"));
        assertNull(named(offered, "Cálculo II"));
        assertNull(named(offered, "Estructura de Datos"));
        assertNull(named(offered, "Electiva I"));

        // Cálculo I opens Cálculo II; its 6 of 37 credits are under Electiva I's 20 %
        iin.resetCurriculum(context());
        // resetCurriculum comes before each query, so the result depends only on the passed list
        // given here and not on earlier calls.
        offered = iin.availableClasses(list(calculo1));
        assertNotNull(named(offered, "Cálculo II"));
        assertNull(named(offered, "Cálculo I"));
        assertNull(named(offered, "Electiva I"));

        iin.resetCurriculum(context());
        offered = iin.availableClasses(list(calculo1, algebra));
        assertNotNull(named(offered, "Electiva I"));

        // reset offers the passed classes again
        iin.resetCurriculum(context());
        offered = iin.availableClasses(new ArrayList<Class>());
        assertNotNull(named(offered, "Cálculo I"));
        assertNull(named(offered, "Cálculo II"));
    }

    /**
     * The task runs its background work and result step on Robolectric's loopers, so idle has to
     * drain them before the caller reads ScheduleContract.
     */
    static void open(Activity activity, File file) {
        new OpenWorkbookTask(activity).execute(file.getPath());
        idle();
    }

    /**
     * Copies the named sample into the app's external files directory, so the task opens a real
     * file path.
     */
    static File sample(String name) throws Exception {
        return copySample(name, new File(context().getExternalFilesDir(null), name));
    }

    @Test
    public void workbookFindsTheColumnsAndAWrongFileKeepsThePreviousOne() throws Exception {
        Activity activity = TestHost.start().get();
        open(activity, sample("horario.xls"));
        // The reference is kept so that, after a bad file is opened, the test can check that the
        // same instance is still loaded.
        HSSFWorkbook book = ScheduleContract.scheduleBook;
        assertNotNull(book);
        // The header is the row with index 2, and every COL_ value below is a zero-based cell
        // index found from that header.
        assertEquals(2, ScheduleContract.HEADER_ROW_POS);
        assertEquals(1, ScheduleContract.COL_SUBJECT);
        assertEquals(4, ScheduleContract.COL_SECTION);
        assertEquals(5, ScheduleContract.COL_TEACHER_LAST_NAME);
        assertArrayEquals(new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22},
                new int[]{ScheduleContract.COL_FIRST_EXAM_DATE, ScheduleContract.COL_FIRST_EXAM_TIME,
                        ScheduleContract.COL_FIRST_EXAM_CLASSROOM, ScheduleContract.COL_SECOND_EXAM_DATE,
                        ScheduleContract.COL_SECOND_EXAM_TIME, ScheduleContract.COL_SECOND_EXAM_CLASSROOM,
                        ScheduleContract.COL_FIRST_FINAL_EXAM_DATE, ScheduleContract.COL_FIRST_FINAL_EXAM_TIME,
                        ScheduleContract.COL_FIRST_FINAL_EXAM_CLASSROOM,
                        ScheduleContract.COL_FIRST_FINAL_EXAM_REVIEW_DATE,
                        ScheduleContract.COL_FIRST_FINAL_EXAM_REVIEW_TIME,
                        ScheduleContract.COL_SECOND_FINAL_EXAM_DATE, ScheduleContract.COL_SECOND_FINAL_EXAM_TIME,
                        ScheduleContract.COL_SECOND_FINAL_EXAM_CLASSROOM,
                        ScheduleContract.COL_SECOND_FINAL_EXAM_REVIEW_DATE,
                        ScheduleContract.COL_SECOND_FINAL_EXAM_REVIEW_TIME});
        assertArrayEquals(new int[]{23, 24, 33, 34, 35},
                new int[]{ScheduleContract.COL_MONDAY_CLASSROOM, ScheduleContract.COL_MONDAY,
                        ScheduleContract.COL_SATURDAY_CLASSROOM, ScheduleContract.COL_SATURDAY,
                        ScheduleContract.COL_DATE_SATURDAY_CLASSES});

        // This workbook has only a sheet named "Notas", so it is refused with a toast.
        File other = new File(context().getExternalFilesDir(null), "otro.xls");
        HSSFWorkbook wrong = new HSSFWorkbook();
        wrong.createSheet("Notas");
        try (FileOutputStream out = new FileOutputStream(other)) {
            wrong.write(out);
        }
        open(activity, other);
        assertEquals("Estas segur@ de que este es el horario?", ShadowToast.getTextOfLatestToast());
        // assertSame checks identity, so the previous workbook must stay loaded unchanged rather
        // than be replaced by a copy.
        assertSame(book, ScheduleContract.scheduleBook);
    }

    /**
     * The pattern and locale are fixed so that dates compare as plain strings, whatever the device
     * locale.
     */
    private static String time(java.util.Date date) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH).format(date);
    }

    @Test
    public void sectionsReadFromTheSample() throws Exception {
        open(TestHost.start().get(), sample("horario.xls"));
        Career iin = Career.careerWithCode("IIN", context());
        iin.initializeCurriculum(context());
        ArrayList<Class> classes = classesOf(iin);
        // getSections returns one list of sections per class, in the same order as classes, so
        // indexOf on classes picks the matching list.
        ArrayList<ArrayList<Section>> byClass = SectionsProvider.getSections(classes);

        ArrayList<Section> algebra = byClass.get(classes.indexOf(named(classes, "Álgebra")));
        assertEquals(2, algebra.size());
        Section tq = algebra.get(0);
        assertEquals("TQ", tq.getCode());
        // Each teacher name ends in its own newline, so two teachers read "Ana Gómez\nLuis
        // Benítez\n".
        assertEquals("Juan Pérez\n", tq.getTeachers());
        assertEquals("Ana Gómez\nLuis Benítez\n", algebra.get(1).getTeachers());
        assertEquals("07:00-08:30", tq.getNormalClassAtDay(Section.DAY_MONDAY).get(0).toString());
        assertEquals("A21", tq.getNormalClassAtDay(Section.DAY_MONDAY).get(0).getClassroom());
        // Wednesday holds two normal classes for TQ, and Tuesday holds none.
        assertEquals(2, tq.getNormalClassAtDay(Section.DAY_WEDNESDAY).size());
        assertFalse(tq.hasClassesAtDay(Section.DAY_TUESDAY));
        // "8.30" as text, a blank time at the default hour, a final with its review
        assertEquals("05/04/2027 08:30", time(tq.getExam(0).getDate()));
        assertEquals("A21", tq.getExam(0).getClassroom());
        // The expected time is built from DEFAULT_EXAM_HOUR and DEFAULT_EXAM_MINUTE padded to two
        // digits, so the test follows those constants.
        assertEquals(String.format("24/05/2027 %02d:%02d", ScheduleContract.DEFAULT_EXAM_HOUR,
                ScheduleContract.DEFAULT_EXAM_MINUTE), time(tq.getExam(1).getDate()));
        assertFalse(tq.getExam(1).hasReviewDate());
        assertEquals("18/06/2027 10:00", time(tq.getExam(2).getReviewDate()));

        Section fisica = byClass.get(classes.indexOf(named(classes, "Física I"))).get(0);
        assertFalse(fisica.hasNormalClassAtDay(Section.DAY_THURSDAY));
        assertEquals("10:30-12:00", fisica.getLabClassesAtDay(Section.DAY_THURSDAY).toString());

        ArrayList<Section> calculo = byClass.get(classes.indexOf(named(classes, "Cálculo I")));
        assertEquals(2, calculo.size());
        // The dates of Saturday classes are joined with ", " in a two-digit-year format.
        assertEquals("10/04/27, 24/04/27", calculo.get(0).getDatesSaturdayClasses());
        assertFalse(calculo.get(0).isDEFsection());
        assertTrue(calculo.get(1).isDEFsection());
        assertFalse(calculo.get(1).hasExam(0));

        Section electiva = byClass.get(classes.indexOf(named(classes, "Electiva I"))).get(0);
        assertTrue(electiva.isElectivaOrOptativa());
        // The subject is trimmed because the stored cell text may carry surrounding spaces.
        assertEquals("Inteligencia Artificial", electiva.getSubject().trim());
        assertFalse(tq.isElectivaOrOptativa());
    }

    @Test
    public void workbookWithGapsIsStillRead() throws Exception {
        // no row before the header's, a final without its review date, no LCIK sheet
        File file = sample("horario.xls");
        HSSFWorkbook book;
        try (FileInputStream in = new FileInputStream(file)) {
            book = new HSSFWorkbook(in);
        }
        HSSFSheet iinSheet = book.getSheet("IIN");
        iinSheet.removeRow(iinSheet.getRow(0));
        // HSSF row iteration skips rows that do not exist, so the removed row is not visited.
        for (Row row : iinSheet) {
            if (row.getCell(1) != null && row.getCell(1).getStringCellValue().equals("Álgebra")) {
                // Cell 16 is COL_FIRST_FINAL_EXAM_REVIEW_DATE, as the column check in the workbook
                // test shows, so Álgebra's first final loses only its review date.
                row.getCell(16).setCellValue("");
                break;
            }
        }
        // With the LCIK sheet gone, LCIK classes still get an entry, but that entry is an empty
        // list.
        book.removeSheetAt(book.getSheetIndex("LCIK"));
        // Overwrites the copied sample and leaves the bundled original alone.
        try (FileOutputStream out = new FileOutputStream(file)) {
            book.write(out);
        }
        open(TestHost.start().get(), file);
        assertEquals(2, ScheduleContract.HEADER_ROW_POS);

        Career iin = Career.careerWithCode("IIN", context());
        iin.initializeCurriculum(context());
        ArrayList<Class> classes = new ArrayList<>();
        classes.add(named(classesOf(iin), "Álgebra"));
        Career lcik = Career.careerWithCode("LCIK", context());
        lcik.initializeCurriculum(context());
        classes.add(named(classesOf(lcik), "Base de Datos I"));
        // getSectionsOfCareers keeps one entry per requested class, even when that class's sheet
        // is missing, so the result size is 2.
        ArrayList<ArrayList<Section>> byClass = SectionsProvider.getSectionsOfCareers(classes);
        assertEquals(2, byClass.size());
        Section algebra = byClass.get(0).get(0);
        assertTrue(algebra.hasExam(2));
        assertFalse(algebra.getExam(2).hasReviewDate());
        assertTrue(byClass.get(1).isEmpty());
    }

    @Test
    public void scheduleDownloadedFromThePage() throws Exception {
        // Port 0 lets the system choose a free port, and pageUrl reads it back from the server.
        HttpServer server = SchedulePageServer.start(0, TestHost.SAMPLES);
        try {
            // The URL is a static field, so every task created after this line goes to the stub
            // server.
            ScheduleContract.SCHEDULE_PAGE_URL = SchedulePageServer.pageUrl(server);
            Activity activity = TestHost.start().get();
            // A one-element array lets the anonymous listener change the flag from inside its
            // method.
            final boolean[] downloaded = {false};
            GetScheduleTask.AfterGetScheduleListener listener = new GetScheduleTask.AfterGetScheduleListener() {
                @Override
                public void onPostExecuteConcluded() {
                    downloaded[0] = true;
                }
            };
            GetScheduleTask task = new GetScheduleTask(activity, new ArrayList<Path>());
            task.setListener(listener);
            task.execute();
            idle();

            android.widget.ListView links = TestHost.latestAlert().getListView();
            // The stub page offers two schedule links, and tapItem picks one of them by its shown
            // text.
            assertEquals(2, links.getAdapter().getCount());
            TestHost.tapItem(links, "Horario de clases (horario2.xls)");
            assertTrue(downloaded[0]);
            // The downloaded file is saved at DEFAULT_SCHEDULE_PATH and must match the sample byte
            // for byte.
            File file = new File(ScheduleContract.DEFAULT_SCHEDULE_PATH);
            assertArrayEquals(Files.readAllBytes(new File(TestHost.SAMPLES, "horario2.xls").toPath()),
                    Files.readAllBytes(file.toPath()));
            ArrayList<Path> paths = TestHost.savedPaths();
            assertEquals(1, paths.size());
            assertEquals(ScheduleContract.DEFAULT_SCHEDULE_PATH, paths.get(0).getPath());
            // The saved description begins with the link text but may carry more text after it, so
            // only the prefix is checked.
            assertTrue(paths.get(0).getDescription().startsWith("Horario de clases (horario2.xls)"));

            // The flag is reset so that the failing download below has to leave it false.
            downloaded[0] = false;
            new DownloadScheduleTask(activity, paths, listener)
                    .execute(new Url("otro", ScheduleContract.SCHEDULE_PAGE_URL + "otro.xls"));
            idle();
            // A file the stub does not serve gives a 404, which reaches the user as a toast, and
            // the listener is not called.
            assertEquals("Download error: Server returned HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
            assertFalse(downloaded[0]);
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
