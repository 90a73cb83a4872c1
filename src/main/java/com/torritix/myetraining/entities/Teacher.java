/*
 * Holds a teacher's id, first and last name and an enabled flag as a plain bean, with no equality,
 * ordering or Parcel support.
 */
package com.torritix.myetraining.entities;

/**
 * A teacher of the studio classes the user may follow.
 */
public class Teacher {

	private long id;
	private String firstName;
	private String lastName;
	/**
	 * False for a new Teacher until setEnabled is called.
	 */
	private boolean enabled;

	public Teacher() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
