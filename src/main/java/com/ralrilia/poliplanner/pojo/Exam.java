/*
 * Holds one exam's date, an optional classroom, an optional review date and two Integer ids that
 * only the setters fill in. Constants 0 to 3 identify the kind of exam. getTypeOfExam turns such a
 * code into a localized label through a static map that is built once and shared by every caller.
 */
package com.ralrilia.poliplanner.pojo;

import android.content.Context;

import com.ralrilia.poliplanner.R;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class Exam implements Serializable {
    /**
     * This field and idCalRevision stay null until their setters run, because no constructor
     * assigns them.
     */
    private Integer idCalExamen;
    private Integer idCalRevision;
    private Date date;
    private String classroom;
    private Date reviewDate;
    /**
     * These four codes, 0 to 3, are the only keys that typeOfExam holds.
     */
    public static final int EXAM_FIRST_PARTIAL = 0;
    public static final int EXAM_SECOND_PARTIAL = 1;
    public static final int EXAM_FIRST_FINAL = 2;
    public static final int EXAM_SECOND_FINAL = 3;

    /**
     * Classroom and review date stay null here, so hasClassroom and hasReviewDate return false
     * until their setters are called.
     */
    public Exam(Date date) {
        this.date = date;
    }

    public Exam(Date date, String classroom){
        this.date = date;
        this.classroom = classroom;
    }

    public Exam(Date date, String classroom, Date reviewDate){
        this.date = date;
        this.classroom = classroom;
        this.reviewDate = reviewDate;
    }

    public Integer getIdCalExamen() {
        return idCalExamen;
    }

    public void setIdCalExamen(Integer idCalExamen) {
        this.idCalExamen = idCalExamen;
    }

    public Integer getIdCalRevision() {
        return idCalRevision;
    }

    public void setIdCalRevision(Integer idCalRevision) {
        this.idCalRevision = idCalRevision;
    }

    public void setClassroom(String classroom) {
        this.classroom = classroom;
    }

    public void setReviewDate(Date reviewDate) {
        this.reviewDate = reviewDate;
    }

    public String getClassroom() {
        return classroom;
    }

    public Date getReviewDate() {
        return reviewDate;
    }

    /**
     * Null is the only value treated as absent, so an empty classroom string still makes
     * hasClassroom true.
     */
    public boolean hasReviewDate() {
        return reviewDate != null;
    }

    public boolean hasClassroom() {
        return classroom != null;
    }

    /**
     * Filled on the first call and then reused, so the labels come from whichever Context made
     * that first call.
     */
    private static HashMap<Integer,String> typeOfExam = null;
    public static String getTypeOfExam(Context context, int exam) {
        if (typeOfExam == null){
            typeOfExam = new HashMap<>();
            typeOfExam.put(EXAM_FIRST_PARTIAL, context.getResources().getString(R.string.first_exam));
            typeOfExam.put(EXAM_SECOND_PARTIAL, context.getResources().getString(R.string.second_exam));
            typeOfExam.put(EXAM_FIRST_FINAL, context.getResources().getString(R.string.first_final_exam));
            typeOfExam.put(EXAM_SECOND_FINAL, context.getResources().getString(R.string.second_final_exam));
        }
        // A code outside 0 to 3 has no entry, and the method returns null for it.
        return typeOfExam.get(exam);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
