/*
 * Holds one day's classes for a section: a list of normal classes and at most one lab. Section
 * stores one of these per weekday and treats a null list, an empty list or a null lab as no class
 * of that kind.
 */
package com.ralrilia.poliplanner.pojo;

import java.io.Serializable;
import java.util.ArrayList;

public class Schedule implements Serializable{
    private ArrayList<NormalClass> normalClasses;
    private Lab labClass;

    public Schedule(ArrayList<NormalClass> normalClasses, Lab labClass) {
        // Keeps the caller's list reference, so later changes to that list show through
        // getNormalClasses.
        this.normalClasses = normalClasses;
        this.labClass = labClass;
    }

    public void setNormalClasses(ArrayList<NormalClass> normalClasses) {
        this.normalClasses = normalClasses;
    }

    public void setLabClass(Lab labClass) {
        this.labClass = labClass;
    }

    public ArrayList<NormalClass> getNormalClasses() {
        return normalClasses;
    }

    public Lab getLabClass() {
        return labClass;
    }

}
