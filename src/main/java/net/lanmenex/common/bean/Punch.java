/*
 * Serializable bean for one punch event sent as JSON through Gson, carrying the employee code,
 * event code, timestamp, location, device and time-zone data. equals and hashCode use only the
 * timestamp, the event, the employee code and the unit id. The unit id is set either from JSON or
 * as a side effect of setUnit. taskName and unit carry no @Expose, so a Gson instance limited to
 * exposed fields neither writes nor reads them.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A punch of an employee, such as clocking in/out or starting a meal, as
 * exchanged with the mobile app.
 */
public class Punch implements Serializable
{
	@Expose
	@SerializedName("deviceInfo")
	private String deviceInfo;

	@Expose
	@SerializedName("employeeCode")
	private String employeeCode;

	@Expose
	@SerializedName("event")
	private PunchEventCode event;

	@Expose
	@SerializedName("jobId")
	private String jobId;

	/**
	 * Primitive type, so when the key is missing from the JSON the value stays 0.0 rather than
	 * null; the same holds for longitude.
	 */
	@Expose
	@SerializedName("lat")
	private double latitude;

	@Expose
	@SerializedName("lon")
	private double longitude;

	@Expose
	@SerializedName("note")
	private String note;

	/**
	 * Primitive long, so an absent scheduleId reads as 0. In contrast, employeeTimedTaskParamsId
	 * is a Long that can stay null.
	 */
	@Expose
	@SerializedName("scheduleId")
	private long scheduleId;

	@Expose
	@SerializedName("timestamp")
	private long timestamp;

	@Expose
	@SerializedName("tz")
	private String timeZoneId;

	@Expose
	@SerializedName("unitId")
	private String unitId;

	@Expose
	@SerializedName("employeeTimedTaskParamsId")
	public Long employeeTimedTaskParamsId;

	/**
	 * Defaults to true through the field initializer, which holds when the JSON omits "checkSeq"
	 * because Gson uses the implicit no-arg constructor.
	 */
	@Expose
	@SerializedName("checkSeq")
	private boolean checkSeq = true;

	private String taskName;
	private Unit unit;

	/**
	 * Two punches with the same timestamp, event, employee code and unit id are equal even if
	 * their location, note, job or schedule differ.
	 */
	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof Punch))
		{
			return false;
		}

		final Punch punch = (Punch) o;

		if (timestamp != punch.timestamp)
		{
			return false;
		}
		if (event != punch.event)
		{
			return false;
		}
		if (employeeCode != null ? !employeeCode.equals(punch.employeeCode) : punch.employeeCode != null)
		{
			return false;
		}
		return unitId != null ? unitId.equals(punch.unitId) : punch.unitId == null;

	}

	public String getDeviceInfo()
	{
		return deviceInfo;
	}

	public String getEmployeeCode()
	{
		return employeeCode;
	}

	public Long getEmployeeTimedTaskParamsId()
	{
		return employeeTimedTaskParamsId;
	}

	public PunchEventCode getEvent()
	{
		return event;
	}

	public String getJobId()
	{
		return jobId;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public String getNote()
	{
		return note;
	}

	public long getScheduleId()
	{
		return scheduleId;
	}

	public String getTaskName()
	{
		return taskName;
	}

	public String getTimeZoneId()
	{
		return timeZoneId;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public Unit getUnit()
	{
		return unit;
	}

	public String getUnitId()
	{
		return unitId;
	}

	@Override
	public int hashCode()
	{
		int result = event != null ? event.hashCode() : 0;
		// The shift binds tighter than ^, so this is timestamp ^ (timestamp >>> 32), the same as
		// Long.hashCode. For 0x100000002, the XOR with 1 gives 0x100000003, and the cast keeps the
		// low 32 bits, which is 3.
		result = 31 * result + (int) (timestamp ^ timestamp >>> 32);
		result = 31 * result + (employeeCode != null ? employeeCode.hashCode() : 0);
		result = 31 * result + (unitId != null ? unitId.hashCode() : 0);
		return result;
	}

	public void setDeviceInfo(final String deviceInfo)
	{
		this.deviceInfo = deviceInfo;
	}

	public void setEmployeeCode(final String employeeCode)
	{
		this.employeeCode = employeeCode;
	}

	public void setEmployeeTimedTaskParamsId(final Long employeeTimedTaskParamsId)
	{
		this.employeeTimedTaskParamsId = employeeTimedTaskParamsId;
	}

	public void setEvent(final PunchEventCode event)
	{
		this.event = event;
	}

	public void setJobId(final String jobId)
	{
		this.jobId = jobId;
	}

	public void setLatitude(final double latitude)
	{
		this.latitude = latitude;
	}

	public void setLongitude(final double longitude)
	{
		this.longitude = longitude;
	}

	public void setNote(final String note)
	{
		this.note = note;
	}

	public void setScheduleId(final long scheduleId)
	{
		this.scheduleId = scheduleId;
	}

	public void setTaskName(final String taskName)
	{
		this.taskName = taskName;
	}

	public void setTimeZoneId(final String timeZoneId)
	{
		this.timeZoneId = timeZoneId;
	}

	public void setTimestamp(final long timestamp)
	{
		this.timestamp = timestamp;
	}

	/**
	 * A non-null unit also overwrites unitId, which changes equals and hashCode. Passing null
	 * clears unit but leaves the earlier unitId in place.
	 */
	public void setUnit(final Unit unit)
	{
		if (unit != null)
		{
			this.unitId = unit.getId();
		}
		this.unit = unit;
	}

	@Override
	public String toString()
	{
		return "Punch{" +
				"event=" + event +
				", checkSeq=" + checkSeq +
				", timestamp=" + timestamp +
				", employeeCode='" + employeeCode + '\'' +
				", unitId='" + unitId + '\'' +
				", latitude=" + latitude +
				", longitude=" + longitude +
				", deviceInfo='" + deviceInfo + '\'' +
				", timeZoneId='" + timeZoneId + '\'' +
				", unit=" + unit +
				", jobId='" + jobId + '\'' +
				", scheduleId=" + scheduleId +
				", employeeTimedTaskParamsId=" + employeeTimedTaskParamsId +
				", taskName='" + taskName + '\'' +
				", note='" + note + '\'' +
				'}';
	}
}
