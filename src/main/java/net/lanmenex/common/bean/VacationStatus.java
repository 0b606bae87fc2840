/*
 * Describes a vacation summary read from JSON: a start and end date, the days left, a balance in
 * minutes and the list of requested vacations. Plain getters and setters hold the values. equals,
 * hashCode and toString all cover the same five fields, so two summaries match only when every
 * field, including each request in the list, is equal.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class VacationStatus implements Serializable {

    @Expose
    @SerializedName("end")
    private Date end;

    /**
     * Read from "daysLeft"; an absent key leaves 0, the same as a real zero balance.
     */
    @Expose
    @SerializedName("daysLeft")
    private int nbDaysLeft;

    @Expose
    @SerializedName("requestedVacations")
    private List<ApprovableVacationRequest> requestedVacations;

    @Expose
    @SerializedName("start")
    private Date start;

    /**
     * Read from "vimBalanceMinutes"; it is a long, so minute totals beyond the int range are kept.
     */
    @Expose
    @SerializedName("vimBalanceMinutes")
    private long vacationsAreInMinutesBalance;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof VacationStatus))
            return false;
        VacationStatus that = (VacationStatus) o;
        // The list comparison uses List.equals, which is order-sensitive and calls each request's
        // equals, so the same requests in a different order make the statuses unequal.
        return nbDaysLeft == that.nbDaysLeft &&
                vacationsAreInMinutesBalance == that.vacationsAreInMinutesBalance &&
                Objects.equals(start, that.start) &&
                Objects.equals(end, that.end) &&
                Objects.equals(requestedVacations, that.requestedVacations);
    }

    public Date getEnd() {
        return end;
    }

    public int getNbDaysLeft() {
        return nbDaysLeft;
    }

    /**
     * Returns the stored list itself, so adding to it changes this object's equals and hashCode.
     */
    public List<ApprovableVacationRequest> getRequestedVacations() {
        return requestedVacations;
    }

    public Date getStart() {
        return start;
    }

    public long getVacationsAreInMinutesBalance() {
        return vacationsAreInMinutesBalance;
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end, nbDaysLeft, vacationsAreInMinutesBalance, requestedVacations);
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setNbDaysLeft(int nbDaysLeft) {
        this.nbDaysLeft = nbDaysLeft;
    }

    public void setRequestedVacations(List<ApprovableVacationRequest> requestedVacations) {
        this.requestedVacations = requestedVacations;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setVacationsAreInMinutesBalance(long vacationsAreInMinutesBalance) {
        this.vacationsAreInMinutesBalance = vacationsAreInMinutesBalance;
    }

    @Override
    public String toString() {
        return "VacationStatus{" +
                "start=" + start +
                ", end=" + end +
                ", nbDaysLeft=" + nbDaysLeft +
                ", vacationsAreInMinutesBalance=" + vacationsAreInMinutesBalance +
                ", requestedVacations=" + requestedVacations +
                '}';
    }
}
