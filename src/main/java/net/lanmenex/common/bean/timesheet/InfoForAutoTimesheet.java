/*
 * Groups a list of dates, an Entreprise, a list of EnterpriseCostDistributionConfig entries and a
 * list of EmployePoste jobs into one serializable bean mapped by Gson. The date and config lists
 * start empty, but jobs starts null, so getJobs() needs a null check. The other two lists can also
 * become null through their setters or through deserialization. The getters return the stored
 * lists themselves, so changing a list through a getter changes this object and its hash.
 */
package net.lanmenex.common.bean.timesheet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import net.lanmenex.common.bean.EmployePoste;
import net.lanmenex.common.bean.Entreprise;

public class InfoForAutoTimesheet implements Serializable {

    @Expose
    @SerializedName("allowedDates")
    List<Date> allowedDates = new ArrayList<>();

    @Expose
    @SerializedName("enterprise")
    Entreprise enterprise;

    @Expose
    @SerializedName("enterpriseCostDistributionConfigs")
    List<EnterpriseCostDistributionConfig> enterpriseCostDistributionConfigs = new ArrayList<>();

    /**
     * Unlike the two lists above it, this one has no initial value and stays null until set.
     */
    @Expose
    @SerializedName("jobs")
    List<EmployePoste> jobs;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InfoForAutoTimesheet)) return false;
        InfoForAutoTimesheet that = (InfoForAutoTimesheet) o;
        // List equality is element by element in order, so the same dates in a different order
        // compare unequal; Entreprise and EmployePoste elements are compared by their own equals
        // methods.
        return Objects.equals(jobs, that.jobs) &&
                Objects.equals(allowedDates, that.allowedDates) &&
                Objects.equals(enterprise, that.enterprise) &&
                Objects.equals(enterpriseCostDistributionConfigs, that.enterpriseCostDistributionConfigs);
    }

    public List<Date> getAllowedDates() {
        return allowedDates;
    }

    public Entreprise getEnterprise() {
        return enterprise;
    }

    public List<EnterpriseCostDistributionConfig> getEnterpriseCostDistributionConfigs() {
        return enterpriseCostDistributionConfigs;
    }

    public List<EmployePoste> getJobs() {
        return jobs;
    }

    @Override
    public int hashCode() {
        return Objects.hash(jobs, allowedDates, enterprise, enterpriseCostDistributionConfigs);
    }

    /**
     * Stores the given list as-is without copying, so later changes by the caller show through
     * here.
     */
    public void setAllowedDates(List<Date> allowedDates) {
        this.allowedDates = allowedDates;
    }

    public void setEnterprise(Entreprise enterprise) {
        this.enterprise = enterprise;
    }

    public void setEnterpriseCostDistributionConfigs(List<EnterpriseCostDistributionConfig> enterpriseCostDistributionConfigs) {
        this.enterpriseCostDistributionConfigs = enterpriseCostDistributionConfigs;
    }

    public void setJobs(List<EmployePoste> jobs) {
        this.jobs = jobs;
    }
}
