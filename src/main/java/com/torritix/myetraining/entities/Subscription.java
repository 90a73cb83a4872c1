/*
 * Holds one subscription record: a code, an owner email, a list of linked emails and two dates. It
 * can be passed between Android components as a Parcelable. writeToParcel and the private from
 * method must use the same field order: code, date, email, termDate, then the linked emails.
 * Equality and hash code depend only on code, so two records with the same code but different
 * emails or dates are equal and hash alike.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Subscription implements Parcelable {

	private String code;
	private String email;
	private List<String> linkedEmails;

	private Date termDate;
	private Date date;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getEmail() {
		return email;
	}

	public List<String> getLinkedEmails() {
		return linkedEmails;
	}

	public void setLinkedEmails(List<String> linkedEmails) {
		this.linkedEmails = linkedEmails;
	}

	public Date getTermDate() {
		return termDate;
	}

	public void setTermDate(Date termDate) {
		this.termDate = termDate;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Required by the Parcelable contract; all field reading is delegated to from, so the wire
	 * layout lives in exactly two places: writeToParcel and from.
	 */
	public static final Creator<Subscription> CREATOR = new Creator<Subscription>() {

		@Override
		public Subscription createFromParcel(Parcel source) {
			return Subscription.from(source);
		}

		@Override
		public Subscription[] newArray(int size) {
			return new Subscription[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(code);
		// Dates go through Java serialization, so a null date is written as null and read back as
		// null.
		dest.writeSerializable(date);
		dest.writeString(email);
		dest.writeSerializable(termDate);
		dest.writeStringList(linkedEmails);
	}

	/**
	 * Reads values in exactly the order writeToParcel writes them; swapping any two reads would
	 * put, for example, the email into the code field.
	 */
	private static Subscription from(Parcel source) {
		Subscription s = new Subscription();
		s.setCode(source.readString());
		s.setDate((Date) source.readSerializable());
		s.setEmail(source.readString());
		s.setTermDate((Date) source.readSerializable());

		// readStringList fills the list it is given, so the restored field always holds this fresh
		// ArrayList.
		ArrayList<String> linkedEmails = new ArrayList<String>();
		source.readStringList(linkedEmails);
		s.setLinkedEmails(linkedEmails);
		return s;
	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (!(obj instanceof Subscription)) {
			return false;
		}

		Subscription other = (Subscription) obj;

		// Two null codes count as equal, which matches hashCode mapping a null code to 0.
		if (code == null) {

			if (other.code != null) {
				return false;
			}

		} else if (!code.equals(other.code)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		return result;
	}

}
