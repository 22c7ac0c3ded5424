package com.ralrilia.poliplanner.data;

import android.os.Environment;

import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Process-wide mutable state for the schedule spreadsheet currently loaded, together with the
 * positions found in it. Every index is zero-based, and -1 means "not located in the current
 * file". reinitialize restores this state before another file is read.
 */
public class ScheduleContract {

    /* Contract class constructor made private for preventing instantiation */
    private ScheduleContract() { }

    /**
     * Holds the open workbook. Replace it only through reinitialize, which closes the previous one
     * first.
     */
    public static HSSFWorkbook scheduleBook = null;                       //Current workbook to read from
    /**
     * Resolved once, when the class loads, to <external storage root>/Horario/horario.xls.
     * HSSFWorkbook reads only the binary .xls format, not .xlsx.
     */
    public static final String DEFAULT_SCHEDULE_PATH = Environment.getExternalStorageDirectory() + "/Horario/horario.xls";

    /**
     * The faculty's page that lists the schedule files GetScheduleTask offers to download.
     */
    public static String SCHEDULE_PAGE_URL = "http://www.pol.una.py/?q=horario_clases";

    /**
     * Stays -1 until the header row is found. Column indexes are only meaningful relative to this
     * row.
     */
    public static int HEADER_ROW_POS = -1;                          // Index of row that contains the column labels (Asignatura, Proyecto Curricular, etc)
    public static int PREHEADER_ROW_POS = -1;                       // At the beginning of the file there might be an extra row that does not contain metadata, so this row is sometimes before header row
    public static int COL_SUBJECT = -1;                             // Index of column Asignatura
    public static int COL_CAREER_CODE = -1;                                    // Index of column Proyecto Curricular
    public static int COL_SPECIALISM = -1;                                     // Index of column Especialidad
    public static int COL_SECTION = -1;                                        // Index of column Grupo
    public static int COL_TEACHER_LAST_NAME = -1;                              // Index of column Primer Apellido
    public static int COL_TEACHER_NAME = -1;                                   // Index of column Nombres del Profesor
    public static int COL_MONDAY = -1;                              // Index of column Lunes
    public static int COL_TUESDAY = -1;                             // Index of column Martes
    public static int COL_WEDNESDAY = -1;                           // Index of column Miercoles
    public static int COL_THURSDAY = -1;                            // Index of column Jueves
    public static int COL_FRIDAY = -1;                             // Index of column Viernes
    public static int COL_SATURDAY = -1;                            // Index of column Sabado
    public static int COL_DATE_SATURDAY_CLASSES = -1;               // Index of column Status

    public static int COL_FIRST_EXAM_DATE = -1;                     // Index of column Fecha de Evaluación Parcial 1
    public static int COL_FIRST_EXAM_TIME = -1;                     // Index of column Horario de Evaluación Parcial 1
    public static int COL_FIRST_EXAM_CLASSROOM = -1;                // Index of column Nro de Aula Evaluación Parcial 1
    public static int COL_SECOND_EXAM_DATE = -1;                    // Index of column Fecha de Evaluación Parcial 2
    public static int COL_SECOND_EXAM_TIME = -1;                    // Index of column Horario de Evaluación Parcial 2
    public static int COL_SECOND_EXAM_CLASSROOM = -1;               // Index of column Nro de Aula Evaluación Parcial 2
    public static int COL_FIRST_FINAL_EXAM_DATE = -1;               // Index of column Fecha de Evaluación Final 1
    public static int COL_FIRST_FINAL_EXAM_TIME = -1;               // Index of column Horario de Evaluación Final 1
    public static int COL_FIRST_FINAL_EXAM_CLASSROOM = -1;          // Index of column Nro de Aula Evaluación Final 1
    public static int COL_FIRST_FINAL_EXAM_REVIEW_DATE = -1;        // Index of column Fecha de Revisión de Evaluación Final 1
    public static int COL_FIRST_FINAL_EXAM_REVIEW_TIME = -1;        // Index of column Horario de Revisión de Evaluación Final 1
    public static int COL_SECOND_FINAL_EXAM_DATE = -1;              // Index of column Fecha de Evaluación Final 2
    public static int COL_SECOND_FINAL_EXAM_TIME = -1;              // Index of column Horario de Evaluación Final 2
    public static int COL_SECOND_FINAL_EXAM_CLASSROOM = -1;         // Index of column Nro de Aula Evaluación Final 2
    public static int COL_SECOND_FINAL_EXAM_REVIEW_DATE = -1;       // Index of column Fecha de Revisión de Evaluación Final 2
    public static int COL_SECOND_FINAL_EXAM_REVIEW_TIME = -1;       // Index of column Horario de Revisión de Evaluación Final 2

    /**
     * Classroom column per weekday. These follow the same -1 convention and are reset in
     * reinitialize.
     */
    public static int COL_MONDAY_CLASSROOM = -1;
    public static int COL_TUESDAY_CLASSROOM = -1;
    public static int COL_WEDNESDAY_CLASSROOM = -1;
    public static int COL_THURSDAY_CLASSROOM = -1;
    public static int COL_FRIDAY_CLASSROOM = -1;
    public static int COL_SATURDAY_CLASSROOM = -1;

    // Default hours and minutes for exams
    public static int DEFAULT_EXAM_HOUR = 1;
    /**
     * reinitialize does not reset these two defaults, so a change to them survives loading another
     * file.
     */
    public static int DEFAULT_EXAM_MINUTE = 19;

    /**
     * Closes and drops the current workbook and sets every row and column index back to -1. After
     * this, nothing from the previous file stays.
     */
    public static void reinitialize() {
        // Close the book if opened
        if (scheduleBook != null) {
            try {
                // A failed close is ignored on purpose. The reference is still cleared below, so
                // the next load always starts without a workbook.
                scheduleBook.close();
            } catch (IOException e) {
                //ignore
            }
            scheduleBook = null;
        }

        // Reset all the column indexes
        HEADER_ROW_POS = -1;
        PREHEADER_ROW_POS = -1;
        COL_SUBJECT = -1;
        COL_CAREER_CODE = -1;
        COL_SPECIALISM = -1;
        COL_SECTION = -1;
        COL_TEACHER_LAST_NAME = -1;
        COL_TEACHER_NAME = -1;
        COL_MONDAY = -1;
        COL_TUESDAY = -1;
        COL_WEDNESDAY = -1;
        COL_THURSDAY = -1;
        COL_FRIDAY = -1;
        COL_SATURDAY = -1;
        COL_DATE_SATURDAY_CLASSES = -1;

        COL_FIRST_EXAM_DATE = -1;
        COL_FIRST_EXAM_TIME = -1;
        COL_FIRST_EXAM_CLASSROOM = -1;
        COL_SECOND_EXAM_DATE = -1;
        COL_SECOND_EXAM_TIME = -1;
        COL_SECOND_EXAM_CLASSROOM = -1;
        COL_FIRST_FINAL_EXAM_DATE = -1;
        COL_FIRST_FINAL_EXAM_TIME = -1;
        COL_FIRST_FINAL_EXAM_CLASSROOM = -1;
        COL_FIRST_FINAL_EXAM_REVIEW_DATE = -1;
        COL_FIRST_FINAL_EXAM_REVIEW_TIME = -1;
        COL_SECOND_FINAL_EXAM_DATE = -1;
        COL_SECOND_FINAL_EXAM_TIME = -1;
        COL_SECOND_FINAL_EXAM_CLASSROOM = -1;
        COL_SECOND_FINAL_EXAM_REVIEW_DATE = -1;
        COL_SECOND_FINAL_EXAM_REVIEW_TIME = -1;

        COL_MONDAY_CLASSROOM = -1;
        COL_TUESDAY_CLASSROOM = -1;
        COL_WEDNESDAY_CLASSROOM = -1;
        COL_THURSDAY_CLASSROOM = -1;
        COL_FRIDAY_CLASSROOM = -1;
        COL_SATURDAY_CLASSROOM = -1;
    }

}
