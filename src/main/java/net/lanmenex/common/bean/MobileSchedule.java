/*
 * Holds one schedule entry as a serializable bean whose fields map to JSON keys through Gson
 * annotations, and which is filled and read through its getters and setters. equals and hashCode
 * work over the same subset of fields: schedule id, employee id, date, type, job and unit
 * descriptions, start, end, meal and break times, note, function, the ten task slots and the
 * timed-task list. The employee names, both bank type fields and the background color are left out
 * of equality, hashing and toString. No call order is required, and every field may be null.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import net.lanmenex.common.BankType;
import net.lanmenex.common.bean.timedtask.EmployeeTimedTaskParams;

/**
 * Representation of an employee's schedule as exchanged with the mobile app.
 */
public class MobileSchedule implements Serializable
{
	/**
	 * Included in JSON but not in equals, hashCode or toString, so changing it alters neither
	 * equality nor the hash.
	 */
	@Expose
	@SerializedName("bankType")
	private BankType bankType;
	/**
	 * Like bankType, this field takes no part in equality, hashing or toString.
	 */
	@Expose
	@SerializedName("bankTypeEmployeHoraire")
	private BankTypeEmployeHoraire bankTypeEmployeHoraire;
	@Expose
	@SerializedName("break1")
	private Date break1;
	@Expose
	@SerializedName("break2")
	private Date break2;
	@Expose
	@SerializedName("date")
	private Date date;
	@Expose
	@SerializedName("function")
	private String function;
	/**
	 * The first and last names are outside equals and hashCode, so two schedules that differ only
	 * in the employee's name compare equal.
	 */
	@Expose
	@SerializedName("employeeFirstName")
	private String employeeFirstName;
	@Expose
	@SerializedName("employeeId")
	private String employeeId;
	@Expose
	@SerializedName("employeeLastName")
	private String employeeLastName;

	@Expose
	@SerializedName("endDate")
	private Date endDate;
	@Expose
	@SerializedName("jobDescription")
	private String jobDescription;
	/**
	 * The JSON key "meal1EndDt" differs from the field name, so renaming the Java field leaves the
	 * wire format unchanged; only editing the annotation value changes the key the other side must
	 * send.
	 */
	@Expose
	@SerializedName("meal1EndDt")
	private Date meal1End;
	@Expose
	@SerializedName("meal1StartDt")
	private Date meal1Start;
	@Expose
	@SerializedName("meal2EndDt")
	private Date meal2End;
	@Expose
	@SerializedName("meal2StartDt")
	private Date meal2Start;
	@Expose
	@SerializedName("note")
	private String note;
	/**
	 * Nullable wrapper: equals treats two null ids as matching, and a null id adds 0 to the hash.
	 */
	@Expose
	@SerializedName("scheduleId")
	private Integer scheduleId;
	/**
	 * This field is sent under the key "type", not "scheduleType".
	 */
	@Expose
	@SerializedName("type")
	private HoraireType scheduleType;
	@Expose
	@SerializedName("startDate")
	private Date startDate;
	/**
	 * Compared with List.equals, which matches element by element in order. The same items in
	 * another order make two schedules unequal, and a null list never equals an empty one.
	 */
	@Expose
	@SerializedName("timedTaskParams")
	private List<EmployeeTimedTaskParams> timedTaskParams;
	@Expose
	@SerializedName("unitDescription")
	private String unitDescription;

	/**
	 * Each of the ten slots is compared and hashed in its own position, so swapping the values of
	 * task1 and task2 gives unequal objects and, in general, a different hash.
	 */
	@Expose
	@SerializedName("task1")
	private String task1;
	@Expose
	@SerializedName("task2")
	private String task2;
	@Expose
	@SerializedName("task3")
	private String task3;
	@Expose
	@SerializedName("task4")
	private String task4;
	@Expose
	@SerializedName("task5")
	private String task5;
	@Expose
	@SerializedName("task6")
	private String task6;
	@Expose
	@SerializedName("task7")
	private String task7;
	@Expose
	@SerializedName("task8")
	private String task8;
	@Expose
	@SerializedName("task9")
	private String task9;
	@Expose
	@SerializedName("task10")
	private String task10;

	/**
	 * Gson builds this class through its implicit no-arg constructor, so the white default stays
	 * when the "bg" key is absent from the JSON. Like the names, it is outside equals, hashCode
	 * and toString.
	 */
	@Expose
	@SerializedName("bg")
	private String backgroundColor = "#ffffff";

	/**
	 * Fields are checked in a fixed order and the method returns false at the first mismatch, so
	 * the cheap identity and type tests run before any field work.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		// instanceof is also false for a null argument, so equals(null) returns false here without
		// a separate null test.
		if (!(o instanceof MobileSchedule))
		{
			return false;
		}

		MobileSchedule that = (MobileSchedule) o;

		// Null-safe pattern used for every object field: when this side is non-null, its equals
		// decides; when it is null, the other side must also be null.
		if (employeeId != null ? !employeeId.equals(that.employeeId) : that.employeeId != null)
		{
			return false;
		}
		if (scheduleId != null ? !scheduleId.equals(that.scheduleId) : that.scheduleId != null)
		{
			return false;
		}
		if (date != null ? !date.equals(that.date) : that.date != null)
		{
			return false;
		}
		// Compared by reference with != rather than equals().
		if (scheduleType != that.scheduleType)
		{
			return false;
		}
		// Compares the stored, untrimmed value. Two schedules holding "Cook" and "Cook " are
		// unequal, even though getJobDescription returns "Cook" for both.
		if (jobDescription != null ? !jobDescription.equals(that.jobDescription) : that.jobDescription != null)
		{
			return false;
		}
		if (startDate != null ? !startDate.equals(that.startDate) : that.startDate != null)
		{
			return false;
		}
		if (endDate != null ? !endDate.equals(that.endDate) : that.endDate != null)
		{
			return false;
		}
		if (meal1Start != null ? !meal1Start.equals(that.meal1Start) : that.meal1Start != null)
		{
			return false;
		}
		if (meal1End != null ? !meal1End.equals(that.meal1End) : that.meal1End != null)
		{
			return false;
		}
		if (meal2Start != null ? !meal2Start.equals(that.meal2Start) : that.meal2Start != null)
		{
			return false;
		}
		if (meal2End != null ? !meal2End.equals(that.meal2End) : that.meal2End != null)
		{
			return false;
		}
		if (break1 != null ? !break1.equals(that.break1) : that.break1 != null)
		{
			return false;
		}
		if (break2 != null ? !break2.equals(that.break2) : that.break2 != null)
		{
			return false;
		}
		if (unitDescription != null ? !unitDescription.equals(that.unitDescription) : that.unitDescription != null)
		{
			return false;
		}
		if (note != null ? !note.equals(that.note) : that.note != null)
		{
			return false;
		}
		if (function != null ? !function.equals(that.function) : that.function != null)
		{
			return false;
		}

		if (task1 != null ? !task1.equals(that.task1) : that.task1 != null)
		{
			return false;
		}
		if (task2 != null ? !task2.equals(that.task2) : that.task2 != null)
		{
			return false;
		}
		if (task3 != null ? !task3.equals(that.task3) : that.task3 != null)
		{
			return false;
		}
		if (task4 != null ? !task4.equals(that.task4) : that.task4 != null)
		{
			return false;
		}
		if (task5 != null ? !task5.equals(that.task5) : that.task5 != null)
		{
			return false;
		}
		if (task6 != null ? !task6.equals(that.task6) : that.task6 != null)
		{
			return false;
		}
		if (task7 != null ? !task7.equals(that.task7) : that.task7 != null)
		{
			return false;
		}
		if (task8 != null ? !task8.equals(that.task8) : that.task8 != null)
		{
			return false;
		}
		if (task9 != null ? !task9.equals(that.task9) : that.task9 != null)
		{
			return false;
		}
		if (task10 != null ? !task10.equals(that.task10) : that.task10 != null)
		{
			return false;
		}

		return timedTaskParams != null ? timedTaskParams.equals(that.timedTaskParams) : that.timedTaskParams == null;

	}

	public String getBackgroundColor()
	{
		return backgroundColor;
	}

	public BankType getBankType()
	{
		return bankType;
	}

	public BankTypeEmployeHoraire getBankTypeEmployeHoraire()
	{
		return bankTypeEmployeHoraire;
	}

	public Date getBreak1()
	{
		return break1;
	}

	public Date getBreak2()
	{
		return break2;
	}

	public Date getDate()
	{
		return date;
	}

	public String getEmployeeFirstName()
	{
		return employeeFirstName;
	}

	public String getEmployeeId()
	{
		return employeeId;
	}

	public String getEmployeeLastName()
	{
		return employeeLastName;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public String getFunction()
	{
		return function;
	}

	/**
	 * Trims on read only; setJobDescription stores the value as given. For example, "  Cashier "
	 * comes back as "Cashier", and null is returned unchanged.
	 */
	public String getJobDescription()
	{
		return jobDescription != null ? jobDescription.trim() : jobDescription;
	}

	public Date getMeal1End()
	{
		return meal1End;
	}

	public Date getMeal1Start()
	{
		return meal1Start;
	}

	public Date getMeal2End()
	{
		return meal2End;
	}

	public Date getMeal2Start()
	{
		return meal2Start;
	}

	public String getNote()
	{
		return note;
	}

	public Integer getScheduleId()
	{
		return scheduleId;
	}

	public HoraireType getScheduleType()
	{
		return scheduleType;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public String getTask1()
	{
		return task1;
	}

	public String getTask10()
	{
		return task10;
	}

	public String getTask2()
	{
		return task2;
	}

	public String getTask3()
	{
		return task3;
	}

	public String getTask4()
	{
		return task4;
	}

	public String getTask5()
	{
		return task5;
	}

	public String getTask6()
	{
		return task6;
	}

	public String getTask7()
	{
		return task7;
	}

	public String getTask8()
	{
		return task8;
	}

	public String getTask9()
	{
		return task9;
	}

	public List<EmployeeTimedTaskParams> getTimedTaskParams()
	{
		return timedTaskParams;
	}

	public String getUnitDescription()
	{
		return unitDescription;
	}

	/**
	 * Must stay in step with equals. Any field added to or removed from one method has to be
	 * handled the same way in the other, or equal objects could hash differently.
	 */
	@Override
	public int hashCode()
	{
		// Starts from the schedule id. Each later step multiplies by 31 before adding, so a null
		// field still shifts the running total and a value's position affects the result.
		int result = scheduleId != null ? scheduleId.hashCode() : 0;
		result = 31 * result + (employeeId != null ? employeeId.hashCode() : 0);
		result = 31 * result + (date != null ? date.hashCode() : 0);
		result = 31 * result + (scheduleType != null ? scheduleType.hashCode() : 0);
		result = 31 * result + (jobDescription != null ? jobDescription.hashCode() : 0);
		result = 31 * result + (startDate != null ? startDate.hashCode() : 0);
		result = 31 * result + (endDate != null ? endDate.hashCode() : 0);
		result = 31 * result + (meal1Start != null ? meal1Start.hashCode() : 0);
		result = 31 * result + (meal1End != null ? meal1End.hashCode() : 0);
		result = 31 * result + (meal2Start != null ? meal2Start.hashCode() : 0);
		result = 31 * result + (meal2End != null ? meal2End.hashCode() : 0);
		result = 31 * result + (break1 != null ? break1.hashCode() : 0);
		result = 31 * result + (break2 != null ? break2.hashCode() : 0);
		result = 31 * result + (unitDescription != null ? unitDescription.hashCode() : 0);
		result = 31 * result + (note != null ? note.hashCode() : 0);
		result = 31 * result + (function != null ? function.hashCode() : 0);

		result = 31 * result + (task1 != null ? task1.hashCode() : 0);
		result = 31 * result + (task2 != null ? task2.hashCode() : 0);
		result = 31 * result + (task3 != null ? task3.hashCode() : 0);
		result = 31 * result + (task4 != null ? task4.hashCode() : 0);
		result = 31 * result + (task5 != null ? task5.hashCode() : 0);
		result = 31 * result + (task6 != null ? task6.hashCode() : 0);
		result = 31 * result + (task7 != null ? task7.hashCode() : 0);
		result = 31 * result + (task8 != null ? task8.hashCode() : 0);
		result = 31 * result + (task9 != null ? task9.hashCode() : 0);
		result = 31 * result + (task10 != null ? task10.hashCode() : 0);

		// The list hash depends on element order, which matches the ordered comparison in equals.
		result = 31 * result + (timedTaskParams != null ? timedTaskParams.hashCode() : 0);
		return result;
	}

	public void setBackgroundColor(String backgroundColor)
	{
		this.backgroundColor = backgroundColor;
	}

	public void setBankType(BankType bankType)
	{
		this.bankType = bankType;
	}

	public void setBankTypeEmployeHoraire(BankTypeEmployeHoraire bankTypeEmployeHoraire)
	{
		this.bankTypeEmployeHoraire = bankTypeEmployeHoraire;
	}

	public void setBreak1(Date break1)
	{
		this.break1 = break1;
	}

	public void setBreak2(Date break2)
	{
		this.break2 = break2;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public void setEmployeeFirstName(String employeeFirstName)
	{
		this.employeeFirstName = employeeFirstName;
	}

	public void setEmployeeId(String employeeId)
	{
		this.employeeId = employeeId;
	}

	public void setEmployeeLastName(String employeeLastName)
	{
		this.employeeLastName = employeeLastName;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public void setFunction(String function)
	{
		this.function = function;
	}

	public void setJobDescription(String jobDescription)
	{
		this.jobDescription = jobDescription;
	}

	public void setMeal1End(Date meal1End)
	{
		this.meal1End = meal1End;
	}

	public void setMeal1Start(Date meal1Start)
	{
		this.meal1Start = meal1Start;
	}

	public void setMeal2End(Date meal2End)
	{
		this.meal2End = meal2End;
	}

	public void setMeal2Start(Date meal2Start)
	{
		this.meal2Start = meal2Start;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public void setScheduleId(Integer scheduleId)
	{
		this.scheduleId = scheduleId;
	}

	public void setScheduleType(HoraireType scheduleType)
	{
		this.scheduleType = scheduleType;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public void setTask1(String task1)
	{
		this.task1 = task1;
	}

	public void setTask10(String task10)
	{
		this.task10 = task10;
	}

	public void setTask2(String task2)
	{
		this.task2 = task2;
	}

	public void setTask3(String task3)
	{
		this.task3 = task3;
	}

	public void setTask4(String task4)
	{
		this.task4 = task4;
	}

	public void setTask5(String task5)
	{
		this.task5 = task5;
	}

	public void setTask6(String task6)
	{
		this.task6 = task6;
	}

	public void setTask7(String task7)
	{
		this.task7 = task7;
	}

	public void setTask8(String task8)
	{
		this.task8 = task8;
	}

	public void setTask9(String task9)
	{
		this.task9 = task9;
	}

	public void setTimedTaskParams(List<EmployeeTimedTaskParams> timedTaskParams)
	{
		this.timedTaskParams = timedTaskParams;
	}

	public void setUnitDescription(String unitDescription)
	{
		this.unitDescription = unitDescription;
	}

	/**
	 * Strings are wrapped in single quotes by concatenation, so a null note prints as note='null'.
	 * The names, bank types and color are not printed.
	 */
	@Override
	public String toString()
	{
		return "MobileSchedule{" +
				"scheduleId=" + scheduleId +
				", employeeId=" + employeeId +
				", date=" + date +
				", scheduleType=" + scheduleType +
				", jobDescription='" + jobDescription + '\'' +
				", startDate=" + startDate +
				", endDate=" + endDate +
				", meal1Start=" + meal1Start +
				", meal1End=" + meal1End +
				", meal2Start=" + meal2Start +
				", meal2End=" + meal2End +
				", break1=" + break1 +
				", break2=" + break2 +
				", unitDescription='" + unitDescription + '\'' +
				", note='" + note + '\'' +
				", function='" + function + '\'' +
				", task1='" + task1 + '\'' +
				", task2='" + task2 + '\'' +
				", task3='" + task3 + '\'' +
				", task4='" + task4 + '\'' +
				", task5='" + task5 + '\'' +
				", task6='" + task6 + '\'' +
				", task7='" + task7 + '\'' +
				", task8='" + task8 + '\'' +
				", task9='" + task9 + '\'' +
				", task10='" + task10 + '\'' +
				", timedTaskParams=" + timedTaskParams +
				'}';
	}
}
