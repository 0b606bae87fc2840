package net.lanmenex.common;

import X2.a_2;
import X2.c_2;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class PayPeriod implements Cloneable, Serializable {

	@a_2
	@c_2("period")
	private int period;
	@a_2
	@c_2("year")
	private int year;
	@a_2
	@c_2("startDate")
	private Date startDate;
	@a_2
	@c_2("endDate")
	private Date endDate;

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
