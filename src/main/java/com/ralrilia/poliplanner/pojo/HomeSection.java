/*
 * Pairs a section name with one class slot, which is a normal class or a lab, and an optional
 * dates text. It also keeps its own copy of the classroom for display. setClassroom writes both
 * that copy and the slot, but setClassesTime leaves the stored classroom as it was.
 */
package com.ralrilia.poliplanner.pojo;

import java.io.Serializable;

public class HomeSection implements Serializable {
    private String sectionName;
    private ClassesTime classesTime;
    private String dates;
    private String classroom;

    public HomeSection(String sectionName, ClassesTime classesTime) {
        // Dates stays null with this constructor.
        this(sectionName, classesTime, null);
    }

    /**
     * classesTime must be non-null, because getClassroom is called on it.
     */
    public HomeSection(String sectionName, ClassesTime classesTime, String dates) {
        this.sectionName = sectionName;
        this.classesTime = classesTime;
        this.dates = dates;
        // A NormalClass keeps its classroom even when it is null, while any other slot with no
        // classroom shows "Lab". For example, a Lab with a null classroom gives "Lab", and a
        // NormalClass with a null classroom gives null.
        if (classesTime instanceof NormalClass) {
            classroom = classesTime.getClassroom();
        } else {
            classroom = (classesTime.getClassroom() == null ? "Lab" : classesTime.getClassroom());
        }
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public void setClassesTime(ClassesTime classesTime) {
        this.classesTime = classesTime;
    }

    public String getSectionName() {
        return sectionName;
    }

    public ClassesTime getClassesTime() {
        return classesTime;
    }

    public String getClassroom() {
        return classroom;
    }

    public void setClassroom(String classroom) {
        this.classroom = classroom;
        // Also writes to the slot, so this object and its classesTime report the same room.
        classesTime.setClassroom(classroom);
    }

    public String getDates() {
        return dates;
    }

    public void setDates(String dates) {
        this.dates = dates;
    }
}
