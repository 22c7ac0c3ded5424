/*
 * Describes one class with its id, credits, required credit fraction and semester, identified by
 * id alone. Because equals and hashCode use only the id, a copy or a re-read object with the same
 * id matches the original as a graph vertex or map key. belongsToCareer resolves careerCode back
 * to a Career through a provider query.
 */
package com.ralrilia.poliplanner.pojo;

import android.content.Context;

import java.io.Serializable;

public class Class implements Serializable{
	private int id;
	private String name;
	private int credits;
	private float creditsPercentageRequired;
	private int semester;
	private String careerCode;
	private boolean checked;

	/**
	 * Copies every field through the getters, including the checked flag.
	 */
	public Class(Class c) {
		id = c.getId();
		careerCode = c.getCareerCode();
		name = c.getName();
		credits = c.getCredits();
		creditsPercentageRequired = c.getCreditsPercentageRequired();
		semester = c.getSemester();
		checked = c.isChecked();
	}

	public Class(int id, String careerCode, String name, int credits, float creditsPercentageRequired, int semester) {
		this.id = id;
		this.careerCode = careerCode;
		this.name = name;
		this.credits = credits;
		this.creditsPercentageRequired = creditsPercentageRequired;
		this.semester = semester;
		checked = false;
	}

	public int getId() {
		return id;
	}

	public String getCareerCode() {
		return careerCode;
	}

	public String getName() {
		return name;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setCareerCode(String careerCode) {
		this.careerCode = careerCode;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCredits(int credits) {
		this.credits = credits;
	}

	public void setCreditsPercentageRequired(float creditsPercentageRequired) {
		this.creditsPercentageRequired = creditsPercentageRequired;
	}

	public void setSemester(int semester) {
		this.semester = semester;
	}

	public int getCredits() {
		return credits;
	}

	public float getCreditsPercentageRequired() {
		return creditsPercentageRequired;
	}

	public int getSemester() {
		return semester;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Subclass instances also match, and only the ids are compared; name, credits and the other
	 * fields are ignored.
	 */
	@Override
	public boolean equals(Object c) {
		boolean result = false;

		if(c != null && Class.class.isAssignableFrom(c.getClass())) {
			Class newClass = (Class) c;
			result = (getId() == newClass.getId());
		}

		return result;
	}

	@Override
	public int hashCode() {
		return id;
	}

	/**
	 * Returns null when no career has this code or the query fails.
	 */
	public Career belongsToCareer(Context context) {
		return Career.careerWithCode(careerCode, context);
	}
}
