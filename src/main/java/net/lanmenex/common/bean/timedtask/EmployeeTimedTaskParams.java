/*
 * Binds an employee to a timed task for Gson and Java serialization. It carries the task's id and,
 * optionally, the full TimedTask object, plus a schedule id, onlyOnce and exclusive flags, a date
 * range and a note. equals and hashCode cover all ten fields in the same order. Both descend into
 * TimedTask, whose own comparison reaches its TimedTaskGroup, so equality here depends on the
 * whole nested graph.
 */
package net.lanmenex.common.bean.timedtask;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;

/**
 * Parameters pairing an employee with a timed task.
 */
public class EmployeeTimedTaskParams implements Serializable {
    @SerializedName("id")
    @Expose
    private long id;

    @SerializedName("timedTaskId")
    @Expose
    private long timedTaskId;

    @SerializedName("employeeId")
    @Expose
    private String employeeId;

    /**
     * A boxed Long, so it stays null when the JSON omits the key, where a primitive would read as
     * 0.
     */
    @SerializedName("scheduleId")
    @Expose
    private Long scheduleId;

    @SerializedName("onlyOnce")
    @Expose
    private boolean onlyOnce;

    @SerializedName("exclusive")
    @Expose
    private boolean exclusive;

    @SerializedName("startDt")
    @Expose
    private Date startDt;

    @SerializedName("endDt")
    @Expose
    private Date endDt;

    @SerializedName("note")
    @Expose
    private String note;

    /**
     * Kept separately from timedTaskId. equals checks both, and nothing here keeps
     * timedTask.getId() in step with timedTaskId.
     */
    @SerializedName("timedTask")
    @Expose
    private TimedTask timedTask;

    /**
     * Each reference field is compared null-safely: a null matches only null, otherwise the
     * field's own equals decides. The primitives are checked first, so a mismatch there returns
     * before any object comparison runs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EmployeeTimedTaskParams)) return false;

        EmployeeTimedTaskParams that = (EmployeeTimedTaskParams) o;

        if (id != that.id) return false;
        if (timedTaskId != that.timedTaskId) return false;
        if (onlyOnce != that.onlyOnce) return false;
        if (exclusive != that.exclusive) return false;
        if (employeeId != null ? !employeeId.equals(that.employeeId) : that.employeeId != null) return false;
        if (scheduleId != null ? !scheduleId.equals(that.scheduleId) : that.scheduleId != null) return false;
        if (startDt != null ? !startDt.equals(that.startDt) : that.startDt != null) return false;
        if (endDt != null ? !endDt.equals(that.endDt) : that.endDt != null) return false;
        if (note != null ? !note.equals(that.note) : that.note != null) return false;
        return timedTask != null ? timedTask.equals(that.timedTask) : that.timedTask == null;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public Date getEndDt() {
        return endDt;
    }

    public long getId() {
        return id;
    }

    public String getNote() {
        return note;
    }

    public Long getScheduleId() {
        return scheduleId;
    }

    public Date getStartDt() {
        return startDt;
    }

    public TimedTask getTimedTask() {
        return timedTask;
    }

    public long getTimedTaskId() {
        return timedTaskId;
    }

    /**
     * Folds each long with (int)(v ^ (v >>> 32)); for id 4294967297 (0x100000001), the high word 1
     * XOR the low word 1 gives 0. Booleans add 1 or 0 and nulls add 0. Each step multiplies the
     * running result by 31 before adding the next field.
     */
    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (timedTaskId ^ (timedTaskId >>> 32));
        result = 31 * result + (employeeId != null ? employeeId.hashCode() : 0);
        result = 31 * result + (scheduleId != null ? scheduleId.hashCode() : 0);
        result = 31 * result + (onlyOnce ? 1 : 0);
        result = 31 * result + (exclusive ? 1 : 0);
        result = 31 * result + (startDt != null ? startDt.hashCode() : 0);
        result = 31 * result + (endDt != null ? endDt.hashCode() : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        result = 31 * result + (timedTask != null ? timedTask.hashCode() : 0);
        return result;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public boolean isOnlyOnce() {
        return onlyOnce;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public void setEndDt(Date endDt) {
        this.endDt = endDt;
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setOnlyOnce(boolean onlyOnce) {
        this.onlyOnce = onlyOnce;
    }

    public void setScheduleId(Long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setStartDt(Date startDt) {
        this.startDt = startDt;
    }

    public void setTimedTask(TimedTask timedTask) {
        this.timedTask = timedTask;
    }

    public void setTimedTaskId(long timedTaskId) {
        this.timedTaskId = timedTaskId;
    }

    /**
     * Wraps the two String fields in single quotes, so a null prints as 'null'. The nested
     * timedTask prints through TimedTask.toString.
     */
    @Override
    public String toString() {
        return "EmployeeTimedTaskParams{" +
                "id=" + id +
                ", timedTaskId=" + timedTaskId +
                ", employeeId='" + employeeId + '\'' +
                ", scheduleId=" + scheduleId +
                ", onlyOnce=" + onlyOnce +
                ", exclusive=" + exclusive +
                ", startDt=" + startDt +
                ", endDt=" + endDt +
                ", note='" + note + '\'' +
                ", timedTask=" + timedTask +
                '}';
    }
}
