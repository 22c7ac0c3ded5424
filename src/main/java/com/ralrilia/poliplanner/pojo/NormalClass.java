/*
 * Represents one normal class period of a section: start and finish times, an optional classroom,
 * an optional schedule text used by toString, a nullable attendance flag and an available-time
 * flag. The shorter constructors pass nulls on to the four-argument one. A Schedule holds a list
 * of these for one day, and Section merges that list with the day's lab.
 */
package com.ralrilia.poliplanner.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * Esta clase permite la persistencia de la información de un horario de una
 * sección y una variable que expresa si es saliente o no.
 */
public class NormalClass implements ClassesTime, Serializable{
    private Date startTime;
    private Date finishTime;
    private String classroom;
    private String strSchedule;
    /**
     * Null until setWillAttend is called, and both getWillAttend and willAttend read this one
     * field.
     */
    private Boolean willAttend;
    /**
     * False by default. A single false slot keeps Section.setOkWithAvailableTime from marking the
     * whole section compatible.
     */
    private boolean okWithAvailableTime = false;

    public NormalClass(Date startTime, Date finishTime) {
        // Passes null for both classroom and strSchedule.
        this(startTime, finishTime, null, null);
    }

    public NormalClass(Date startTime, Date finishTime, String classroom) {
        // Passes null for strSchedule only.
        this(startTime, finishTime, classroom, null);
    }

    public NormalClass(Date startTime, Date finishTime, String classroom, String strSchedule) {
        this.startTime = startTime;
        this.finishTime = finishTime;
        this.classroom = classroom;
        this.strSchedule = strSchedule;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    public String getStrSchedule() {
        return strSchedule;
    }

    public void setStrSchedule(String strSchedule) {
        this.strSchedule = strSchedule;
    }

    public Boolean getWillAttend() {
        return willAttend;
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

    public void setWillAttend(Boolean willAttend) {
        this.willAttend = willAttend;
    }

    @Override
    public Boolean willAttend(){
        return willAttend;
    }

    @Override
    public String toString() {
        // Returns null for objects built with the two- or three-argument constructor, because
        // those leave strSchedule null.
        return strSchedule;
    }

    @Override
    public boolean isOkWithAvailableTime() {
        return okWithAvailableTime;
    }

    @Override
    public void setOkWithAvailableTime(boolean okWithAvailableTime) {
        this.okWithAvailableTime = okWithAvailableTime;
    }

}
