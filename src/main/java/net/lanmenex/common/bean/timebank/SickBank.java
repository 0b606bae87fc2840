/*
 * Holds a sick-time bank as a Gson-mapped serializable value: a start date, an end date and an int
 * count of minutes left. equals, hashCode and toString all draw on these three fields.
 */
package net.lanmenex.common.bean.timebank;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class SickBank implements Serializable {

	@SerializedName("start")
	@Expose
	private Date start;

	@SerializedName("end")
	@Expose
	private Date end;

	/**
	 * The JSON key is minutesLeft while the field is nbMinsLeft. Renaming the field leaves the
	 * wire format unchanged, but editing the annotation breaks existing JSON.
	 */
	@SerializedName("minutesLeft")
	@Expose
	private int nbMinsLeft;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SickBank)) return false;
		SickBank sickBank = (SickBank) o;
		return nbMinsLeft == sickBank.nbMinsLeft &&
				Objects.equals(start, sickBank.start) &&
				Objects.equals(end, sickBank.end);
	}

	/**
	 * @return the end
	 */
	public Date getEnd() {
		return this.end;
	}

	/**
	 * @return the nbMinsLeft
	 */
	public int getNbMinsLeft() {
		return this.nbMinsLeft;
	}

	/**
	 * @return the start
	 */
	public Date getStart() {
		return this.start;
	}

	@Override
	public int hashCode() {
		return Objects.hash(start, end, nbMinsLeft);
	}

	/**
	 * @param end the end to set
	 */
	public void setEnd(final Date end) {
		this.end = end;
	}

	/**
	 * @param nbMinsLeft the nbMinsLeft to set
	 */
	public void setNbMinsLeft(final int nbMinsLeft) {
		this.nbMinsLeft = nbMinsLeft;
	}

	/**
	 * @param start the start to set
	 */
	public void setStart(final Date start) {
		this.start = start;
	}

	/**
	 * Labels the count nbMinsLeft, not by its JSON key.
	 */
	@Override
	public String toString() {
		return "SickBank{" +
				"start=" + start +
				", end=" + end +
				", nbMinsLeft=" + nbMinsLeft +
				'}';
	}
}
