/*
 * Represents a lab slot of a section: its start and finish times, a display text returned by
 * toString, an optional classroom, a nullable attendance flag and an available-time flag. Through
 * ClassesTime it sits beside NormalClass in Section.getClassesAtDay.
 * Section.setOkWithAvailableTime reads isOkWithAvailableTime from each slot.
 */
package com.ralrilia.poliplanner.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * Esta clase permite la persistencia de la información de laboratorio de una sección
 * Además, incluye un booleano que expresa si es saliente o no.
 */
public class Lab implements ClassesTime, Serializable{
    private Date startTime;
    private Date finishTime;
    private String strLab;
    /**
     * Boxed and never set by the constructor, so getWillAttend and willAttend both return null
     * until setWillAttend is called.
     */
    private Boolean willAttend;
    /**
     * The constructor leaves this null, and HomeSection then displays "Lab" in its place.
     */
    private String classroom;

    /**
     * Starts false. Section marks itself compatible only when this flag is true for every slot it
     * holds.
     */
    private boolean okWithAvailableTime = false;

    public Lab(Date startTime, Date finishTime, String strLab) {
        this.startTime = startTime;
        this.finishTime = finishTime;
        this.strLab = strLab;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    @Override
    public Date getFinishTime() {
        return finishTime;
    }

    @Override
    public String getClassroom() {
        return classroom;
    }

    @Override
    public void setClassroom(String classroom) {
        this.classroom = classroom;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    public String getStrLab() {
        return strLab;
    }

    public void setStrLab(String strLab) {
        this.strLab = strLab;
    }

    public Boolean getWillAttend() {
        return willAttend;
    }

    @Override
    public Boolean willAttend() {
        return willAttend;
    }

    public void setWillAttend(Boolean willAttend) {
        this.willAttend = willAttend;
    }

    @Override
    public String toString() { return strLab; }

    @Override
    public boolean isOkWithAvailableTime() {
        return okWithAvailableTime;
    }

    @Override
    public void setOkWithAvailableTime(boolean okWithAvailableTime) {
        this.okWithAvailableTime = okWithAvailableTime;
    }
}
