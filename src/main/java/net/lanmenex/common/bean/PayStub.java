/*
 * Serializable bean for a pay stub with an id, an employee id and a date, mapped to JSON by Gson.
 * Equality and hashing use all three fields, while toString shows only the employee id and date.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * Pay stub of an employee.
 */
public class PayStub implements Serializable
{

	@Expose
	@SerializedName("id")
	private String id;

	@Expose
	@SerializedName("employeeId")
	private String employeeId;

	/**
	 * This field is sent under the JSON key "dt".
	 */
	@Expose
	@SerializedName("dt")
	private Date date;

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof PayStub))
		{
			return false;
		}

		PayStub payStub = (PayStub) o;

		if (id != null ? !id.equals(payStub.id) : payStub.id != null)
		{
			return false;
		}
		if (employeeId != null ? !employeeId.equals(payStub.employeeId) : payStub.employeeId != null)
		{
			return false;
		}
		return date != null ? date.equals(payStub.date) : payStub.date == null;

	}

	public Date getDate()
	{
		return date;
	}

	public String getEmployeeId()
	{
		return employeeId;
	}

	public String getId()
	{
		return id;
	}

	@Override
	public int hashCode()
	{
		// Null fields contribute 0. For example, with id null, employeeId "A" (hash 65) and date
		// null, the steps give 0, then 65, then 31*65 = 2015.
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (employeeId != null ? employeeId.hashCode() : 0);
		result = 31 * result + (date != null ? date.hashCode() : 0);
		return result;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public void setEmployeeId(String employeeId)
	{
		this.employeeId = employeeId;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	@Override
	public String toString()
	{
		return "PayStub{" +
				"employeeId='" + employeeId + '\'' +
				", date=" + date +
				'}';
	}
}
