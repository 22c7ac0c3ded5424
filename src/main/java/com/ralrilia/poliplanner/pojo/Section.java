package com.ralrilia.poliplanner.pojo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Esta clase contiene las configuración e información de una sección.
 * Esta clase hereda de Class debido a que una sección es una instanciación
 * de la clase general de una asignatura.
 * <p>
 * El arreglo de horarios se indexa por día de la semana; si el horario de un día es NULL,
 * no hay clases ese día. Las clases normales se guardan en un ArrayList debido a que
 * pueden ser varias clases en un solo día, en cambio con los laboratorios siempre es 1.
 * </p>
 */
public class Section extends Class implements Serializable {
    private String code;
    private String subject;
    private String teachers;
    private Exam[] exams;
    private Schedule[] schedules;
    private String dateSaturdayClasses;
    /**
     * Both constructors overwrite this default.
     */
    private Boolean willAttend = true;

    private boolean okWithAvailableTime = false;

    /**
     * Codes ending in this suffix are treated as DEF sections.
     */
    private static final String DEF_SECTION = "(*)";
    /**
     * Day constants index the schedules array; loops visit TOTAL_DAYS days, so schedules needs at
     * least six entries.
     */
    public static final int DAY_MONDAY = 0;
    public static final int DAY_TUESDAY = 1;
    public static final int DAY_WEDNESDAY = 2;
    public static final int DAY_THURSDAY = 3;
    public static final int DAY_FRIDAY = 4;
    public static final int DAY_SATURDAY = 5;
    public static final int TOTAL_DAYS = 6;

    public Section(Class section, String code, String subject, String teachers, Exam[] exams,
                   Schedule[] schedules, String dateSaturdayClasses, boolean willAttend)
    {
        super(section);
        this.code = code;
        this.subject = subject;
        this.teachers = teachers;
        this.exams = exams;
        this.schedules = schedules;
        this.willAttend = willAttend;
        this.dateSaturdayClasses = dateSaturdayClasses;
    }

    /**
     * code, exams and schedules stay null here, so the day, exam and DEF accessors need their
     * setters called first.
     */
    public Section(Class section, boolean willAttend){
        this(section,null,null,null,null,null, null,willAttend);
    }

    /**
     * Obtiene todas las clases el día especificado.
     * @param day Día de la semana de 0 a 5
     * @return todas las clases el día especificado
     */
    public ArrayList<NormalClass> getNormalClassAtDay(int day){
        // No null check: call hasNormalClassAtDay first, or a day without a schedule throws.
        return schedules[day].getNormalClasses();
    }

    /**
     * Indica si la sección dicta clases ese día.
     * @param day Día de la semana de 0 a 5.
     * @return true si hay clases ese día
     */
    public boolean hasNormalClassAtDay(int day) {
        // The checks run in this order so a missing day or list stops before it is dereferenced;
        // an empty list counts as no classes.
        return schedules[day] != null && schedules[day].getNormalClasses() != null &&
                schedules[day].getNormalClasses().size() > 0;
    }

    /**
     * Obtiene la clase laboratorio el día especificado.
     * @param day Día de la semana de 0 a 5
     * @return laboratorio el día especificado
     */
    public Lab getLabClassesAtDay(int day){
        // Returns null when the day has a schedule but no lab; throws when the day has no
        // schedule.
        return schedules[day].getLabClass();
    }

    /**
     * Indica si la sección tiene un laboratorio ese día.
     * @param day Día de la semana de 0 a 5
     * @return true si hay laboratorio ese día
     */
    public boolean hasLabClassAtDay(int day){
        return schedules[day] != null && schedules[day].getLabClass() != null;
    }

    /**
     * Obtiene el código de la sección. Ejem: 1001.
     * @return código de la sección
     */
    public String getCode() {
        return code;
    }

    /**
     * Obtiene el código de carrera. Ejem: 4009.
     * @return código de carrera
     */
    public String getCareer() {
        return super.getCareerCode();
    }

    public Boolean willAttend() {
        return willAttend;
    }

    public void setWillAttend(Boolean willAttend) {
        this.willAttend = willAttend;
    }

    /**
     * Obtiene el/los profesor/es de la sección
     * @return profesor/es de la sección
     */
    public String getTeachers() {
        return teachers;
    }

    /**
     * exams must be set and exam must be a valid index.
     */
    public boolean hasExam(int exam){
        return exams[exam] != null;
    }

    public Exam getExam(int exam){
        return exams[exam];
    }

    /**
     * code must not be null.
     */
    public boolean isDEFsection(){
        return code.endsWith(DEF_SECTION);
    }

    /**
     * Null and the empty string both mean no Saturday classes.
     */
    public boolean hasOccasionallyClassesOnSaturdays() {
        return dateSaturdayClasses != null && !dateSaturdayClasses.equals("");
    }

    public String getDatesSaturdayClasses() {
        return dateSaturdayClasses;
    }

    /**
     * Normal classes come first, then the lab; a day with neither gives an empty list.
     */
    public ArrayList<ClassesTime> getClassesAtDay(int day) {
        ArrayList<ClassesTime> classesTimes = new ArrayList<>();
        if (hasNormalClassAtDay(day)) classesTimes.addAll(getNormalClassAtDay(day));
        if (hasLabClassAtDay(day)) classesTimes.add(getLabClassesAtDay(day));
        return classesTimes;
    }

    public boolean hasClassesAtDay(int day) {
        return hasNormalClassAtDay(day) || hasLabClassAtDay(day);
    }

    /**
     * Only plain spaces are stripped, so "  " gives false and " A " gives true.
     */
    public boolean isElectivaOrOptativa() {
        return subject != null && !subject.replaceAll(" ", "").equals("");
    }

    public String getSubject() {
        return subject;
    }

    public boolean isOkWithAvailableTime() {
        return okWithAvailableTime;
    }

    /**
     * Marca la sección como compatible con el horario disponible solo si
     * todas sus clases lo son; si alguna no lo es, no cambia nada.
     */
    public void setOkWithAvailableTime() {
        // Days without classes are skipped, so a section with no classes at all ends up true; this
        // never sets the flag back to false.
        for (int i = 0; i < Section.TOTAL_DAYS; i++) {
            if (hasClassesAtDay(i)) {
                ArrayList<ClassesTime> classesTimes = getClassesAtDay(i);
                for (ClassesTime classTime : classesTimes) {
                    if (!classTime.isOkWithAvailableTime()) {
                        return;
                    }
                }
            }
        }

        okWithAvailableTime = true;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTeachers(String teachers) {
        this.teachers = teachers;
    }

    public Exam[] getExams() {
        return exams;
    }

    public void setExams(Exam[] exams) {
        this.exams = exams;
    }

    public Schedule[] getSchedules() {
        return schedules;
    }

    public void setSchedules(Schedule[] schedules) {
        this.schedules = schedules;
    }

    public Boolean getWillAttend() {
        return willAttend;
    }

    public String getDateSaturdayClasses() {
        return dateSaturdayClasses;
    }

    public void setDateSaturdayClasses(String dateSaturdayClasses) {
        this.dateSaturdayClasses = dateSaturdayClasses;
    }

    public void setOkWithAvailableTime(boolean okWithAvailableTime) {
        this.okWithAvailableTime = okWithAvailableTime;
    }

    /**
     * Matches on name, code, career and teachers only; exams and schedules are ignored. A null in
     * any of the four on this side throws.
     */
    @Override
    public boolean equals(Object section) {
        if (!(section instanceof Section))
            return false;
        return getName().equals(((Section)section).getName()) &&
                code.equals(((Section)section).code) &&
                getCareer().equals(((Section)section).getCareer()) &&
                teachers.equals(((Section) section).getTeachers() );
    }
}
