/*
 * Reads course sections from the workbook held in ScheduleContract.scheduleBook and groups them by
 * class, one inner list per class. The public entry points taking a career map or a career-ordered
 * class list both delegate to getSections(list), which opens the sheet named after the class
 * career code and scans its rows. Each row whose subject matches a class becomes a Section, built
 * from the teacher cells (getName), four exam column groups (getExam) and six weekday columns
 * (stringToSchedule). The workbook is static shared state and must be loaded before any call;
 * while it is null, getSections(list) returns null and the other entry points return lists that
 * hold no sections.
 */
package com.ralrilia.poliplanner.data;

import com.ralrilia.poliplanner.pojo.Career;
import com.ralrilia.poliplanner.pojo.Class;
import com.ralrilia.poliplanner.pojo.Exam;
import com.ralrilia.poliplanner.pojo.Lab;
import com.ralrilia.poliplanner.pojo.NormalClass;
import com.ralrilia.poliplanner.pojo.Schedule;
import com.ralrilia.poliplanner.pojo.Section;

import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

/**
 * Esta clase tiene métodos que proveen las secciones de una lista de clases.
 * Para cada clase clase se genera una lista de secciones. El método getSections
 * entonces devuelve una lista de secciones por clase.
 */
public class SectionsProvider {


    /**
     * Collects the per-class lists of every career into one flat list, in the map's key iteration
     * order. A career whose list is null or empty, or whose sheet is missing, adds nothing, so the
     * result has one entry per class only for careers that have a sheet.
     */
    public static ArrayList<ArrayList<Section>> getSections(
            HashMap<Career, ArrayList<Class>> classesByCareer) {
        ArrayList<ArrayList<Section>> sectionsByClass = new ArrayList<>();
        for (Career career :
                classesByCareer.keySet()) {
            if (classesByCareer.get(career) != null && classesByCareer.get(career).size() != 0) {
                ArrayList<ArrayList<Section>> aux = getSections(classesByCareer.get(career));
                // getSections(list) returns null when the workbook is not loaded or the sheet is
                // missing, so those careers are skipped instead of adding null.
                if (aux != null) {
                    sectionsByClass.addAll(aux);
                }
            }
        }
        return sectionsByClass;
    }


    /**
     * Splits the list into runs of consecutive classes sharing a career code and processes each
     * run separately, so the input should be grouped by career: codes A, A, B, A give three runs.
     * An empty list throws IndexOutOfBoundsException at the first get(0).
     */
    public static ArrayList<ArrayList<Section>> getSectionsOfCareers(
            ArrayList<? extends Class> sections) {
        ArrayList<ArrayList<Section>> classesPerSubject = new ArrayList<>();
        String career = sections.get(0).getCareerCode();
        Class _class;
        ArrayList<Class> sectionPerCareer = new ArrayList<>();
        for (int i = 0; i < sections.size(); i++) {
            _class = sections.get(i);
            // A code change closes the current run, flushes it through getSectionsOrEmpty, and
            // starts a new run with this class.
            if (career.equals(_class.getCareerCode())) {
                sectionPerCareer.add(_class);
            } else {
                classesPerSubject.addAll(getSectionsOrEmpty(sectionPerCareer));
                sectionPerCareer = new ArrayList<>();
                career = _class.getCareerCode();
                sectionPerCareer.add(_class);
            }
        }
        // The last run is never closed inside the loop, so it is flushed here.
        classesPerSubject.addAll(getSectionsOrEmpty(sectionPerCareer));
        return classesPerSubject;
    }

    /**
     * getSections, but a career with no sheet gives each of its classes an empty list, as a class
     * without rows gets, so the result keeps one entry per class.
     */
    private static ArrayList<ArrayList<Section>> getSectionsOrEmpty(ArrayList<Class> classes) {
        // Null comes from either a missing sheet or an unloaded workbook; in both cases each class
        // still gets an empty slot.
        ArrayList<ArrayList<Section>> sections = getSections(classes);
        if (sections == null) {
            sections = new ArrayList<>();
            for (int i = 0; i < classes.size(); i++) {
                sections.add(new ArrayList<Section>());
            }
        }
        return sections;
    }


    /**
     * Result slot j holds the sections of classes.get(j), so callers can index it alongside the
     * input. Returns null when there is no workbook, no classes, or no sheet for the career; only
     * the first class's career code is used, so all classes are assumed to share it.
     */
    public static ArrayList<ArrayList<Section>> getSections(
            ArrayList<? extends Class> classes) {
        if (ScheduleContract.scheduleBook == null) {
            return null;
        } else if (classes == null || classes.size() == 0) {
            return null;
        } else {
            String career = classes.get(0).getCareerCode();
            // The sheet is named by the code up to its first hyphen, so "ING-01" reads sheet
            // "ING".
            if (career.contains("-")) {
                career = career.substring(0, career.indexOf('-'));
            }
            HSSFSheet sheet = ScheduleContract.scheduleBook.getSheet(career);
            if (sheet == null) {
                return null;
            } else {
                ArrayList<ArrayList<Section>> sectionsPerSubject =
                        new ArrayList<>();
                // Slots are created up front so a class with no matching rows still gets an empty
                // list and indices stay aligned.
                for (int i = 0; i < classes.size(); i++) {
                    sectionsPerSubject.add(new ArrayList<Section>());
                }
                int rowBase = ScheduleContract.HEADER_ROW_POS;
                // Rows start just below the header and the scan stops at the first missing row or
                // the first row without a subject cell, so a blank row ends the sheet.
                for (int i = 1, j; (sheet.getRow(rowBase + i) != null)
                        && (sheet.getRow(rowBase + i).getCell(
                        ScheduleContract.COL_SUBJECT) != null); i++) {
                    boolean flag = false;
                    String name = sheet.getRow(rowBase + i).getCell(
                            ScheduleContract.COL_SUBJECT).getStringCellValue();
                    String subject = null;
                    // Names are compared without accents. The first class that matches wins, and
                    // when none matches, j ends at classes.size() with flag false, so the row is
                    // skipped.
                    for (j = 0; j < classes.size(); j++) {
                        String subjectName = classes.get(j).getName();
                        subjectName = removeDiacriticalMarks(subjectName);
                        name = removeDiacriticalMarks(name);
                        if (subjectName.equals(name)) {
                            flag = true;
                            break;
                        } else if (subjectName.startsWith("Electiva")
                                && name.startsWith(subjectName + " ")) {
                            flag = true;
                            subject = name.substring(name.indexOf('-') + 1);
                            break;
                        } else if (subjectName.startsWith("Optativa")
                                && name.startsWith(subjectName + " ")) {
                            flag = true;
                            subject = name.substring(name.indexOf('-') + 1);
                            break;
                        } else if (name.endsWith("(*)")
                                && name.startsWith(subjectName + " ")) {
                            flag = true;
                            break;
                        }
                    }
                    // Removes the marker from an elective subject so it appears only on the
                    // section code.
                    if (subject != null) {
                        subject = subject.replace("(*)", "");
                    }
                    if (flag) {
                        // j still holds the index at which the inner loop broke, which is also the
                        // slot the section is added to at the end.
                        Class selectedClass = classes.get(j);
                        String sectionCode = sheet.getRow(rowBase + i)
                                .getCell(ScheduleContract.COL_SECTION)
                                .getStringCellValue();
                        if (name.endsWith("(*)")) {
                            sectionCode = sectionCode + " (*)";
                        }
                        Cell teacherNameCell = sheet.getRow(rowBase + i)
                                .getCell(ScheduleContract.COL_TEACHER_NAME);
                        // Missing teacher cells become empty strings so getName always receives
                        // non-null text.
                        String teacherName = "";
                        if (teacherNameCell != null) {
                            teacherName = teacherNameCell.getStringCellValue();
                        }
                        Cell teacherLastNameCell = sheet.getRow(rowBase + i)
                                .getCell(ScheduleContract.COL_TEACHER_LAST_NAME);
                        String teacherLastName = "";
                        if (teacherLastNameCell != null) {
                            teacherLastName =
                                    teacherLastNameCell.getStringCellValue();
                        }
                        String teacher = getName(teacherName, teacherLastName);
                        // The four slots are first partial, second partial, first final and second
                        // final; the partials pass -1 for the review columns, so only finals can
                        // carry a review time. A slot is null when its date cell is blank.
                        Exam[] exams = {
                                getExam(
                                        sheet.getRow(rowBase + i),
                                        ScheduleContract.COL_FIRST_EXAM_DATE,
                                        ScheduleContract.COL_FIRST_EXAM_TIME,
                                        ScheduleContract.COL_FIRST_EXAM_CLASSROOM,
                                        -1, -1), getExam(
                                sheet.getRow(rowBase + i),
                                ScheduleContract.COL_SECOND_EXAM_DATE,
                                ScheduleContract.COL_SECOND_EXAM_TIME,
                                ScheduleContract.COL_SECOND_EXAM_CLASSROOM,
                                -1, -1), getExam(sheet.getRow(rowBase + i),
                                ScheduleContract.COL_FIRST_FINAL_EXAM_DATE,
                                ScheduleContract.COL_FIRST_FINAL_EXAM_TIME,
                                ScheduleContract.COL_FIRST_FINAL_EXAM_CLASSROOM,
                                ScheduleContract.COL_FIRST_FINAL_EXAM_REVIEW_DATE,
                                ScheduleContract.COL_FIRST_FINAL_EXAM_REVIEW_TIME),
                                getExam(sheet.getRow(rowBase + i),
                                        ScheduleContract.COL_SECOND_FINAL_EXAM_DATE,
                                        ScheduleContract.COL_SECOND_FINAL_EXAM_TIME,
                                        ScheduleContract.COL_SECOND_FINAL_EXAM_CLASSROOM,
                                        ScheduleContract.COL_SECOND_FINAL_EXAM_REVIEW_DATE,
                                        ScheduleContract.COL_SECOND_FINAL_EXAM_REVIEW_TIME)};
                        // Slots are indexed by Section's day constants; a day whose cell is
                        // missing stays null, and a day whose text fails to parse also ends up
                        // null.
                        Schedule[] schedules = new Schedule[Section.TOTAL_DAYS];
                        Cell cellMonday = sheet.getRow(rowBase + i).getCell(
                                ScheduleContract.COL_MONDAY);
                        if (cellMonday != null) {
                            schedules[Section.DAY_MONDAY] = stringToSchedule(
                                    sheet.getRow(rowBase + i),
                                    cellMonday.getStringCellValue(),
                                    ScheduleContract.COL_MONDAY_CLASSROOM);
                        }
                        Cell cellTuesday = sheet.getRow(rowBase + i).getCell(
                                ScheduleContract.COL_TUESDAY);
                        if (cellTuesday != null) {
                            schedules[Section.DAY_TUESDAY] = stringToSchedule(
                                    sheet.getRow(rowBase + i),
                                    cellTuesday.getStringCellValue(),
                                    ScheduleContract.COL_TUESDAY_CLASSROOM);
                        }
                        Cell cellWednesday = sheet.getRow(rowBase + i).getCell(
                                ScheduleContract.COL_WEDNESDAY);
                        if (cellWednesday != null) {
                            schedules[Section.DAY_WEDNESDAY] = stringToSchedule(
                                    sheet.getRow(rowBase + i),
                                    cellWednesday.getStringCellValue(),
                                    ScheduleContract.COL_WEDNESDAY_CLASSROOM);
                        }
                        Cell cellThursday = sheet.getRow(rowBase + i).getCell(
                                ScheduleContract.COL_THURSDAY);
                        if (cellThursday != null) {
                            schedules[Section.DAY_THURSDAY] = stringToSchedule(
                                    sheet.getRow(rowBase + i),
                                    cellThursday.getStringCellValue(),
                                    ScheduleContract.COL_THURSDAY_CLASSROOM);
                        }
                        Cell cellFriday = sheet.getRow(rowBase + i).getCell(
                                ScheduleContract.COL_FRIDAY);
                        if (cellFriday != null) {
                            schedules[Section.DAY_FRIDAY] = stringToSchedule(
                                    sheet.getRow(rowBase + i),
                                    cellFriday.getStringCellValue(),
                                    ScheduleContract.COL_FRIDAY_CLASSROOM);
                        }
                        Cell cellSaturday = sheet.getRow(rowBase + i).getCell(
                                ScheduleContract.COL_SATURDAY);
                        if (cellSaturday != null) {
                            schedules[Section.DAY_SATURDAY] = stringToSchedule(
                                    sheet.getRow(rowBase + i),
                                    cellSaturday.getStringCellValue(),
                                    ScheduleContract.COL_SATURDAY_CLASSROOM);
                        }
                        // Stays null when the row has no Saturday-dates cell.
                        String dateSaturdayClasses = null;
                        Cell cellDateSaturdayClasses = sheet
                                .getRow(rowBase + i)
                                .getCell(
                                        ScheduleContract.COL_DATE_SATURDAY_CLASSES);
                        if (cellDateSaturdayClasses != null) {
                            dateSaturdayClasses =
                                    cellDateSaturdayClasses.getStringCellValue();
                        }
                        Section section = new Section(selectedClass, sectionCode, subject,
                                teacher, exams, schedules, dateSaturdayClasses, false);
                        sectionsPerSubject.get(j).add(section);
                    }
                }
                return sectionsPerSubject;
            }
        }
    }

    /**
     * Builds the exam for one column group, or returns null when the date cell is blank after
     * removing spaces. The date and time cells must exist, since they are read without a null
     * check.
     */
    private static Exam getExam(Row row, int headerDate, int headerTime,
                                int headerClassroom, int headerReviewDate, int headerReviewTime) {
        Cell examDateCell = row.getCell(headerDate);
        Cell examTimeCell = row.getCell(headerTime);
        Cell examClassroomCell = null;
        if (ScheduleContract.COL_FIRST_EXAM_CLASSROOM != -1) {
            examClassroomCell = row.getCell(headerClassroom);
        }
        String dateString = examDateCell.getStringCellValue().replaceAll(" ",
                "");
        if (dateString.equals("")) {
            return null;
        } else {
            // The date is read from the last eight characters as day, month and two-digit year
            // with any single separators: "Lunes12/03/18" gives day 12, month 2 (Calendar months
            // start at 0) and year 2018.
            int yearExam = Integer.parseInt(dateString.substring(
                    dateString.length() - 2, dateString.length())) + 2000;
            int monthExam =
                    Integer.parseInt(dateString.substring(dateString.length() - 5,
                            dateString.length() - 3)) - 1;
            int dayExam = Integer.parseInt(dateString.substring(
                    dateString.length() - 8, dateString.length() - 6));
            Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            // Text times accept dot or colon: "14.30" becomes "14:30", which sets 14:30:00.
            if (examTimeCell.getCellType() == Cell.CELL_TYPE_STRING) {
                String timeString = examTimeCell.getStringCellValue();
                timeString = timeString.replaceAll(" ", "");
                timeString = timeString.replaceAll("[.]", ":");
                String[] timeStrs = timeString.split(":");
                cal.set(yearExam, monthExam, dayExam,
                        Integer.parseInt(timeStrs[0]),
                        Integer.parseInt(timeStrs[1]), 0);
            } else {
                // For a non-text cell, the time of day is taken from the cell's date value and
                // only the year, month and day are then replaced; an empty value falls back to the
                // contract's default hour and minute.
                Date timeDate = examTimeCell.getDateCellValue();
                if (timeDate == null) {
                    cal.set(yearExam, monthExam, dayExam,
                            ScheduleContract.DEFAULT_EXAM_HOUR,
                            ScheduleContract.DEFAULT_EXAM_MINUTE);
                } else {
                    cal.setTime(timeDate);
                    cal.set(yearExam, monthExam, dayExam);
                }
            }
            Date dateExam = cal.getTime();
            String classroom = null;
            if (examClassroomCell != null) {
                classroom = examClassroomCell.getStringCellValue();
            }
            // Only the final exams pass review columns. The first two exams pass -1, and a final
            // with a missing or blank review date, get an Exam without a review time.
            if (headerReviewDate != -1 && headerReviewTime != -1 && row.getCell(headerReviewDate) != null
                    && !row.getCell(headerReviewDate).getStringCellValue().replaceAll(" ", "").equals("")) {
                // The review date and time are parsed exactly like the exam date and time, on a
                // fresh Calendar so nothing carries over from the exam.
                Cell reviewDateCell = row.getCell(headerReviewDate);
                Cell reviewTimeCell = row.getCell(headerReviewTime);
                String reviewDate = reviewDateCell.getStringCellValue();
                reviewDate = reviewDate.replaceAll(" ", "");
                int yearReview =
                        Integer.parseInt(reviewDate.substring(
                                reviewDate.length() - 2, reviewDate.length())) + 2000;
                int monthReview =
                        Integer.parseInt(reviewDate.substring(
                                reviewDate.length() - 5, reviewDate.length() - 3)) - 1;
                int dayReview =
                        Integer.parseInt(reviewDate.substring(
                                reviewDate.length() - 8, reviewDate.length() - 6));
                cal = Calendar.getInstance(Locale.ENGLISH);
                if (reviewTimeCell.getCellType() == Cell.CELL_TYPE_STRING) {
                    String reviewTime = reviewTimeCell.getStringCellValue();
                    reviewTime = reviewTime.replaceAll(" ", "");
                    reviewTime = reviewTime.replaceAll("[.]", ":");
                    String[] reviewTimeStrs = reviewTime.split(":");
                    cal.set(yearReview, monthReview, dayReview,
                            Integer.parseInt(reviewTimeStrs[0]),
                            Integer.parseInt(reviewTimeStrs[1]), 0);
                } else {
                    Date reviewTimeDate = reviewTimeCell.getDateCellValue();
                    if (reviewTimeDate == null) {
                        cal.set(yearReview, monthReview, dayReview,
                                ScheduleContract.DEFAULT_EXAM_HOUR,
                                ScheduleContract.DEFAULT_EXAM_MINUTE);
                    } else {
                        cal.setTime(reviewTimeDate);
                        cal.set(yearReview, monthReview, dayReview);
                    }
                }
                return new Exam(dateExam, classroom, cal.getTime());
            } else {
                return new Exam(dateExam, classroom);
            }
        }
    }

    /**
     * Turns one weekday cell into regular class ranges plus at most one lab range, each expected
     * as an 11-character "HH:MM-HH:MM". The classroom cell is shared by every regular range and is
     * not attached to the lab. Returns null when any range fails to parse.
     */
    private static Schedule stringToSchedule(Row row, String strSchedule,
                                             int classroomHeader) {
        // Normalizes the text so ranges are contiguous: lowercase, no spaces, newlines,
        // non-breaking spaces or "ab", and dots turned into colons. "07.00 - 08.30" becomes
        // "07:00-08:30".
        String s = strSchedule.toLowerCase(Locale.ENGLISH)
                .replaceAll(" ", "").replaceAll("\n", "")
                .replaceAll("ab", "").replaceAll("[.]", ":")
                .replaceAll("\u00a0", "");
        String strClassroom = null;
        if (classroomHeader != -1 &&
                row.getCell(classroomHeader) != null) {
            strClassroom = row.getCell(classroomHeader).getStringCellValue()
                    .replaceAll(" ", "").replaceAll("\n", "").replaceAll("Lab",
                            "").replaceAll("\u00a0", "");
        }
        String labClassStr = null;
        ArrayList<String> normalClassStr;
        // "(l" marks the lab time range, which is the 11 characters before it
        int indexL = s.indexOf("(l");
        if (indexL > -1) {
            int startIndexLab = indexL - 11;
            int finishIndexLab = indexL;
            String cleaned = s;
            // Indices come from s but are applied to cleaned, after every '(', 'l' and ')' has
            // been removed; they line up only when none of those characters appears before the
            // marker. For "07:00-08:3010:00-11:30(l)", indexL is 22, the lab is "10:00-11:30", and
            // "07:00-08:30" remains as a regular range.
            cleaned = cleaned.replaceAll("[(l)]", "");
            labClassStr = cleaned.substring(startIndexLab, finishIndexLab);
            cleaned =
                    cleaned.replaceAll(labClassStr, "").replaceAll("[a-z]", "");
            if (cleaned.equals("")) {
                normalClassStr = null;
            } else {
                normalClassStr = trimByLength(cleaned, 11);
            }
        } else {
            // Without a lab marker, letters such as day names are dropped and the rest is cut into
            // 11-character ranges, so a one-digit hour like "7:00-8:30" shifts every later chunk.
            normalClassStr = trimByLength(s.replaceAll("[a-z]", ""), 11);
        }
        ArrayList<NormalClass> normalClass;
        if (normalClassStr == null) {
            normalClass = null;
        } else {
            try {
                normalClass = new ArrayList<>();
                for (int i = 0; i < normalClassStr.size(); i++) {
                    // Each chunk is split on its hyphen into start and end, parsed as 24-hour
                    // times; the date part of the parsed values is the epoch default, so only the
                    // time of day is meaningful.
                    String[] normalClasstime = normalClassStr.get(i).split("-");
                    Date normalClassStartTime =
                            new SimpleDateFormat("HH:mm", Locale.ENGLISH)
                                    .parse(normalClasstime[0]);
                    Date normalClassFinishTime =
                            new SimpleDateFormat("HH:mm", Locale.ENGLISH)
                                    .parse(normalClasstime[1]);
                    normalClass.add(new NormalClass(normalClassStartTime,
                            normalClassFinishTime, strClassroom,
                            normalClassStr.get(i)));
                }
            } catch (ParseException e) {
                return null;
            }
        }
        // Stays null when the cell has no lab marker, so Schedule can hold regular classes only, a
        // lab only, or both.
        Lab l = null;
        if (labClassStr != null) {
            try {
                String[] labTime = labClassStr.split("-");
                Date labStartTime =
                        new SimpleDateFormat("HH:mm", Locale.ENGLISH)
                                .parse(labTime[0]);
                Date labFinishTime =
                        new SimpleDateFormat("HH:mm", Locale.ENGLISH)
                                .parse(labTime[1]);
                l = new Lab(labStartTime, labFinishTime, labClassStr);
            } catch (ParseException e) {
                return null;
            }
        }
        return new Schedule(normalClass, l);
    }

    /**
     * Cuts str into consecutive pieces of exactly length characters and drops any shorter tail: a
     * 23-character string with length 11 gives two pieces and loses the last character. An empty
     * string gives an empty list.
     */
    private static ArrayList<String> trimByLength(String str, int length) {
        ArrayList<String> strs = new ArrayList<>();
        int i;
        for (i = 0; i + length <= str.length(); i += length) {
            String s = str.substring(i, i + length);
            strs.add(s);
        }
        return strs;
    }

    /**
     * Pairs names and last names line by line: "Ana\nLuis" with "Pérez\nGómez" gives "Ana
     * Pérez\nLuis Gómez\n". Lines beyond the shorter list are dropped, and two empty strings give
     * " \n", because splitting an empty string yields one empty element.
     */
    private static String getName(String name, String lastName) {
        String[] names = name.split("\n");
        String[] lastNames = lastName.split("\n");
        String finalName = "";
        for (int i = 0; i < names.length && i < lastNames.length; i++) {
            finalName = finalName + names[i] + " " + lastNames[i] + "\n";
        }
        return finalName;
    }

    /**
     * Quita los acentos de un String.
     *
     * @param string Cadena a la que se le quitarán los acentos.
     * @return El String modificado.
     */
    public static String removeDiacriticalMarks(String string) {
        // NFD decomposition separates base letters from their accents, and the regex then removes
        // the accent marks: "Cálculo" becomes "Calculo".
        return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll(
                "\\p{InCombiningDiacriticalMarks}+", "");
    }

}
