/*
 * Describes a timed class slot: classroom, start and finish times, attendance, and whether it fits
 * the available time.
 */
package com.ralrilia.poliplanner.pojo;

import java.util.Date;

public interface ClassesTime {

    public String getClassroom();

    public Date getStartTime();

    public Date getFinishTime();

    public Boolean willAttend();

    public void setClassroom(String classroom);

    public boolean isOkWithAvailableTime();

    public void setOkWithAvailableTime(boolean okWithAvailableTime);
}
