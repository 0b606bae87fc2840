/*
 * Gson-serializable value for one pay period, made of a period number, a year and start and end
 * dates.
 */
package net.lanmenex.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class PayPeriod implements Cloneable, Serializable {

	@Expose
	@SerializedName("period")
	private int period;
	@Expose
	@SerializedName("year")
	private int year;
	@Expose
	@SerializedName("startDate")
	private Date startDate;
	@Expose
	@SerializedName("endDate")
	private Date endDate;

	/**
	 * Equal only when all four fields match. Dates are compared with Objects.equals, so two null
	 * dates count as equal. This agrees with hashCode, which hashes the same fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof PayPeriod))
			return false;
		PayPeriod other = (PayPeriod) obj;
		return period == other.period && year == other.year && Objects.equals(startDate, other.startDate)
				&& Objects.equals(endDate, other.endDate);
	}

	public Date getEndDate() {
		return endDate;
	}

	public int getPeriod() {
		return period;
	}

	public Date getStartDate() {
		return startDate;
	}

	public int getYear() {
		return year;
	}

	@Override
	public int hashCode() {
		return Objects.hash(period, year, startDate, endDate);
	}

	/**
	 * Keeps the given Date reference, so changing that Date later also changes this period.
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setYear(int year) {
		this.year = year;
	}

}
