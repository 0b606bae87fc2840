/*
 * Holds one set of cost-distribution values (six segment strings plus division, service,
 * department and sub-department) tied to a long id, as a Java-serializable bean mapped by Gson.
 * Each field carries @Expose and a @SerializedName equal to its field name, so a Gson instance
 * that honours @Expose reads and writes all eleven under those keys. The strings get no
 * validation, and any of them may be null. equals and hashCode both cover the id and every string,
 * so mutating a field changes the hash of an instance already stored in a hash-based collection.
 */
package net.lanmenex.common.bean.timesheet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class EmployeHoraireCostDistribution implements Serializable {

    @Expose
    @SerializedName("department")
    private String department;

    @Expose
    @SerializedName("division")
    private String division;

    /**
     * A primitive long, so it is 0 until set or when the JSON key is absent, never null.
     */
    @Expose
    @SerializedName("employeHoraireId")
    private long employeHoraireId;

    @Expose
    @SerializedName("segment1")
    private String segment1;

    @Expose
    @SerializedName("segment2")
    private String segment2;

    @Expose
    @SerializedName("segment3")
    private String segment3;

    @Expose
    @SerializedName("segment4")
    private String segment4;

    @Expose
    @SerializedName("segment5")
    private String segment5;

    @Expose
    @SerializedName("segment6")
    private String segment6;

    @Expose
    @SerializedName("service")
    private String service;

    @Expose
    @SerializedName("subDepartment")
    private String subDepartment;

    @Override
    public boolean equals(Object o) {
        // Uses instanceof rather than getClass, so a subclass instance can compare equal to a base
        // instance holding the same values.
        if (this == o) return true;
        if (!(o instanceof EmployeHoraireCostDistribution)) return false;
        EmployeHoraireCostDistribution that = (EmployeHoraireCostDistribution) o;
        // The primitive id is checked first so the ten string comparisons are skipped on a
        // mismatch; Objects.equals treats two nulls as equal.
        return employeHoraireId == that.employeHoraireId &&
                Objects.equals(segment1, that.segment1) &&
                Objects.equals(segment2, that.segment2) &&
                Objects.equals(segment3, that.segment3) &&
                Objects.equals(segment4, that.segment4) &&
                Objects.equals(segment5, that.segment5) &&
                Objects.equals(segment6, that.segment6) &&
                Objects.equals(division, that.division) &&
                Objects.equals(service, that.service) &&
                Objects.equals(department, that.department) &&
                Objects.equals(subDepartment, that.subDepartment);
    }

    public String getDepartment() {
        return department;
    }

    public String getDivision() {
        return division;
    }

    public long getEmployeHoraireId() {
        return employeHoraireId;
    }

    public String getSegment1() {
        return segment1;
    }

    public String getSegment2() {
        return segment2;
    }

    public String getSegment3() {
        return segment3;
    }

    public String getSegment4() {
        return segment4;
    }

    public String getSegment5() {
        return segment5;
    }

    public String getSegment6() {
        return segment6;
    }

    public String getService() {
        return service;
    }

    public String getSubDepartment() {
        return subDepartment;
    }

    /**
     * Hashes exactly the eleven fields that equals compares, which keeps the equals/hashCode
     * contract; a field added to one must be added to the other.
     */
    @Override
    public int hashCode() {
        return Objects.hash(employeHoraireId, segment1, segment2, segment3, segment4, segment5, segment6, division, service, department, subDepartment);
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setDivision(String division) {
        this.division = division;
    }

    public void setEmployeHoraireId(long employeHoraireId) {
        this.employeHoraireId = employeHoraireId;
    }

    public void setSegment1(String segment1) {
        this.segment1 = segment1;
    }

    public void setSegment2(String segment2) {
        this.segment2 = segment2;
    }

    public void setSegment3(String segment3) {
        this.segment3 = segment3;
    }

    public void setSegment4(String segment4) {
        this.segment4 = segment4;
    }

    public void setSegment5(String segment5) {
        this.segment5 = segment5;
    }

    public void setSegment6(String segment6) {
        this.segment6 = segment6;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setSubDepartment(String subDepartment) {
        this.subDepartment = subDepartment;
    }
}
