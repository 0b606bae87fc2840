/*
 * Carries a shift exchange request as a Gson payload: the schedule id of the shift, the manager,
 * the list of employee addressees and the requester's note. Equality and hashing cover the
 * schedule id, manager and addressees, leaving the note out. All values are stored as passed, so
 * the addressee list is shared with the caller.
 */
package net.lanmenex.common.bean.memo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import net.lanmenex.common.bean.Employee;

public class WorkShiftExchangeRequest implements Serializable {
    /**
     * Boxed Integer, so an unset schedule id stays null rather than 0, and equals treats null as a
     * value of its own.
     */
    @Expose @SerializedName("scheduleId") private Integer scheduleId;
    @Expose @SerializedName("manager") private Employee manager;
    /** Multiple addressees for the request */
    @Expose @SerializedName("addressees") private List<Employee> addressees;
    /** Note from the shift requester */
    @Expose @SerializedName("noteFromRequester") private String noteFromRequester;

    /**
     * @see Object#equals(Object)
     */
    @SuppressWarnings("SimplifiableIfStatement") @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WorkShiftExchangeRequest)) return false;

        WorkShiftExchangeRequest wsr = (WorkShiftExchangeRequest) o;

        // Compares each field null-aware, one null matching only another null; noteFromRequester
        // is never checked, so requests differing only in their note are equal.
        if (scheduleId != null ? !scheduleId.equals(wsr.scheduleId) : wsr.scheduleId != null) {
            return false;
        } else if (manager != null ? !manager.equals(wsr.manager) : wsr.manager != null) {
            return false;
        } else {
            // List.equals compares element by element in order, so the same addressees listed in
            // another order make the requests unequal; each element comparison relies on
            // Employee.equals.
            return addressees != null ? addressees.equals(wsr.addressees) : wsr.addressees == null;
        }
    }

    /**
     * @return the addressees
     */
    public List<Employee> getAddressees() {
        return addressees;
    }

    /**
     * @return the manager
     */
    public Employee getManager() {
        return manager;
    }

    /**
     * @return the noteFromRequester
     */
    public String getNoteFromRequester() {
        return noteFromRequester;
    }

    /**
     * @return the scheduleId
     */
    public Integer getScheduleId() {
        return scheduleId;
    }

    /**
     * @see Object#hashCode()
     */
    @Override public int hashCode() {
        // Hashes the same three fields equals compares, keeping equal requests on equal hashes.
        // Example: scheduleId 5 with manager and addressees null gives 5, then 155, then 4805.
        int result = (scheduleId != null ? scheduleId.hashCode() : 0);
        result = 31 * result + (manager != null ? manager.hashCode() : 0);
        result = 31 * result + (addressees != null ? addressees.hashCode() : 0);
        return result;
    }

    /**
     * @param addressees the addressees to set
     */
    public void setAddressees(List<Employee> addressees) {
        this.addressees = addressees;
    }

    /**
     * @param manager the manager to set
     */
    public void setManager(Employee manager) {
        this.manager = manager;
    }

    /**
     * @param noteFromRequester the noteFromRequester to set
     */
    public void setNoteFromRequester(String noteFromRequester) {
        this.noteFromRequester = noteFromRequester;
    }

    /**
     * @param scheduleId the scheduleId to set
     */
    public void setScheduleId(Integer scheduleId) {
        this.scheduleId = scheduleId;
    }

    /**
     * Prints the note too, though equals ignores it.
     */
    @Override public String toString() {
        return "WorkShiftExchangeRequest{"
               + "scheduleId="
               + scheduleId
               + ", manager="
               + manager
               + ", addressees="
               + addressees
               + ", noteFromRequester='"
               + noteFromRequester
               + '\''
               + '}';
    }
}
