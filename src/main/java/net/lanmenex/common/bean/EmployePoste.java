/*
 * Holds one employee's job assignment: employee, unit and job ids, job label, a default-job flag,
 * level, bonus, a note, starting seniority, eleven Integer ids, six ccq values, four export codes
 * and six segment values. Gson maps each field to the key in its SerializedName. The Android
 * Parcel path moves only employeeId, unitId, jobId, jobLabel and defaultJob, in that order, so
 * writeToParcel and the Parcel constructor must change together. equals and hashCode cover every
 * field, and every field can be changed through a setter.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Objects;

public class EmployePoste implements Serializable, Parcelable {

    @Expose @SerializedName("bg") private Integer bg;
    /**
     * The bonusId fields are declared in the order 1, 10, 2 to 9, but each JSON key equals its
     * field name. Being Integer, each can be null, and null is kept distinct from 0 both here and
     * in equals.
     */
    @Expose @SerializedName("bonusId1") private Integer bonusId1;
    @Expose @SerializedName("bonusId10") private Integer bonusId10;
    @Expose @SerializedName("bonusId2") private Integer bonusId2;
    @Expose @SerializedName("bonusId3") private Integer bonusId3;
    @Expose @SerializedName("bonusId4") private Integer bonusId4;
    @Expose @SerializedName("bonusId5") private Integer bonusId5;
    @Expose @SerializedName("bonusId6") private Integer bonusId6;
    @Expose @SerializedName("bonusId7") private Integer bonusId7;
    @Expose @SerializedName("bonusId8") private Integer bonusId8;
    @Expose @SerializedName("bonusId9") private Integer bonusId9;
    @Expose @SerializedName("ccqAnnexe") private String ccqAnnexe;
    @Expose @SerializedName("ccqApprenti") private String ccqApprenti;
    /**
     * ccqJob is a primitive, so it reads false until it is set.
     */
    @Expose @SerializedName("ccqJob") private boolean ccqJob;
    @Expose @SerializedName("ccqLocal") private String ccqLocal;
    @Expose @SerializedName("ccqMetier") private String ccqMetier;
    @Expose @SerializedName("ccqRegion") private String ccqRegion;
    @Expose @SerializedName("ccqSecteur") private String ccqSecteur;
    /**
     * These four export codes start as "999", "99", "999" and "999" whenever a constructor of this
     * class runs, the Parcel constructor included. equals compares them, so an instance holding
     * these starting values is not equal to one whose export codes are null.
     */
    @Expose @SerializedName("exportDepartment") private String exportDepartment = "999";
    @Expose @SerializedName("exportDivision") private String exportDivision = "99";
    @Expose @SerializedName("exportService") private String exportService = "999";
    @Expose @SerializedName("exportSubDepartment") private String exportSubDepartment = "999";
    @Expose @SerializedName("employeeId") private String employeeId;
    @Expose @SerializedName("unitId") private String unitId;
    @Expose @SerializedName("jobId") private String jobId;
    @Expose @SerializedName("jobLabel") private String jobLabel;
    @Expose @SerializedName("defaultJob") private boolean defaultJob;
    /**
     * The JSON key "echelon" fills level; as an int it reads 0 until set.
     */
    @Expose @SerializedName("echelon") private int level;
    /**
     * The JSON key "bonus" fills jobBonus.
     */
    @Expose @SerializedName("bonus") private float jobBonus;
    @Expose @SerializedName("note") private String note;

    /**
     * The six segment fields have no private modifier, so other classes in this package can read
     * and write them directly as well as through the accessors.
     */
    @Expose @SerializedName("segment1") String segment1;
    @Expose @SerializedName("segment2") String segment2;
    @Expose @SerializedName("segment3") String segment3;
    @Expose @SerializedName("segment4") String segment4;
    @Expose @SerializedName("segment5") String segment5;
    @Expose @SerializedName("segment6") String segment6;

    /**
     * A long count of minutes that reads 0 until set.
     */
    @Expose @SerializedName("initialSeniorityInMin") private long initialSeniorityInMin;

    /**
     * Reads back in exactly the order writeToParcel writes: the four strings, then one byte. Any
     * non-zero byte gives true. Every other field keeps its starting value, which is null, 0 or
     * false, except the four export codes.
     */
    protected EmployePoste(Parcel in) {
        employeeId = in.readString();
        unitId = in.readString();
        jobId = in.readString();
        jobLabel = in.readString();
        defaultJob = in.readByte() != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EmployePoste)) return false;
        EmployePoste that = (EmployePoste) o;
        // Compares every field. Float.compare makes a NaN bonus equal to another NaN and treats
        // 0.0f and -0.0f as different; for example, bonuses 0.0f and -0.0f make two otherwise
        // equal instances unequal. Objects.equals treats two nulls as equal.
        return level == that.level && Float.compare(that.jobBonus, jobBonus) == 0 && defaultJob == that.defaultJob && ccqJob == that.ccqJob && initialSeniorityInMin == that.initialSeniorityInMin && Objects.equals(employeeId, that.employeeId) && Objects.equals(unitId, that.unitId) && Objects.equals(note, that.note) && Objects.equals(exportDivision, that.exportDivision) && Objects.equals(exportService, that.exportService) && Objects.equals(exportDepartment, that.exportDepartment) && Objects.equals(exportSubDepartment, that.exportSubDepartment) && Objects.equals(jobId, that.jobId) && Objects.equals(jobLabel, that.jobLabel) && Objects.equals(bg, that.bg) && Objects.equals(bonusId1, that.bonusId1) && Objects.equals(bonusId2, that.bonusId2) && Objects.equals(bonusId3, that.bonusId3) && Objects.equals(bonusId4, that.bonusId4) && Objects.equals(bonusId5, that.bonusId5) && Objects.equals(bonusId6, that.bonusId6) && Objects.equals(bonusId7, that.bonusId7) && Objects.equals(bonusId8, that.bonusId8) && Objects.equals(bonusId9, that.bonusId9) && Objects.equals(bonusId10, that.bonusId10) && Objects.equals(ccqSecteur, that.ccqSecteur) && Objects.equals(ccqAnnexe, that.ccqAnnexe) && Objects.equals(ccqMetier, that.ccqMetier) && Objects.equals(ccqRegion, that.ccqRegion) && Objects.equals(ccqApprenti, that.ccqApprenti) && Objects.equals(ccqLocal, that.ccqLocal) && Objects.equals(segment1, that.segment1) && Objects.equals(segment2, that.segment2) && Objects.equals(segment3, that.segment3) && Objects.equals(segment4, that.segment4) && Objects.equals(segment5, that.segment5) && Objects.equals(segment6, that.segment6);
    }

    public Integer getBg() {
        return bg;
    }

    public Integer getBonusId1() {
        return bonusId1;
    }

    public Integer getBonusId10() {
        return bonusId10;
    }

    public Integer getBonusId2() {
        return bonusId2;
    }

    public Integer getBonusId3() {
        return bonusId3;
    }

    public Integer getBonusId4() {
        return bonusId4;
    }

    public Integer getBonusId5() {
        return bonusId5;
    }

    public Integer getBonusId6() {
        return bonusId6;
    }

    public Integer getBonusId7() {
        return bonusId7;
    }

    public Integer getBonusId8() {
        return bonusId8;
    }

    public Integer getBonusId9() {
        return bonusId9;
    }

    public String getCcqAnnexe() {
        return ccqAnnexe;
    }

    public String getCcqApprenti() {
        return ccqApprenti;
    }

    public String getCcqLocal() {
        return ccqLocal;
    }

    public String getCcqMetier() {
        return ccqMetier;
    }

    public String getCcqRegion() {
        return ccqRegion;
    }

    public String getCcqSecteur() {
        return ccqSecteur;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public String getExportDepartment() {
        return exportDepartment;
    }

    public String getExportDivision() {
        return exportDivision;
    }

    public String getExportService() {
        return exportService;
    }

    public String getExportSubDepartment() {
        return exportSubDepartment;
    }

    public long getInitialSeniorityInMin() {
        return initialSeniorityInMin;
    }

    public float getJobBonus() {
        return jobBonus;
    }

    public String getJobId() {
        return jobId;
    }

    public String getJobLabel() {
        return jobLabel;
    }

    public int getLevel() {
        return level;
    }

    public String getNote() {
        return note;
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

    public String getUnitId() {
        return unitId;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares. The boxed Float hash follows the same bit
        // rules as Float.compare, so equal instances always hash alike. Any setter call changes
        // the result, so an instance should not be changed while it serves as a key in a
        // hash-based collection.
        return Objects.hash(employeeId, level, jobBonus, unitId, note, defaultJob, exportDivision, exportService, exportDepartment, exportSubDepartment, jobId, jobLabel, bg, bonusId1, bonusId2, bonusId3, bonusId4, bonusId5, bonusId6, bonusId7, bonusId8, bonusId9, bonusId10, ccqJob, ccqSecteur, ccqAnnexe, ccqMetier, ccqRegion, ccqApprenti, ccqLocal, segment1, segment2, segment3, segment4, segment5, segment6, initialSeniorityInMin);
    }

    public boolean isCcqJob() {
        return ccqJob;
    }

    public boolean isDefaultJob() {
        return defaultJob;
    }

    public void setBg(Integer bg) {
        this.bg = bg;
    }

    public void setBonusId1(Integer bonusId1) {
        this.bonusId1 = bonusId1;
    }

    public void setBonusId10(Integer bonusId10) {
        this.bonusId10 = bonusId10;
    }

    public void setBonusId2(Integer bonusId2) {
        this.bonusId2 = bonusId2;
    }

    public void setBonusId3(Integer bonusId3) {
        this.bonusId3 = bonusId3;
    }

    public void setBonusId4(Integer bonusId4) {
        this.bonusId4 = bonusId4;
    }

    public void setBonusId5(Integer bonusId5) {
        this.bonusId5 = bonusId5;
    }

    public void setBonusId6(Integer bonusId6) {
        this.bonusId6 = bonusId6;
    }

    public void setBonusId7(Integer bonusId7) {
        this.bonusId7 = bonusId7;
    }

    public void setBonusId8(Integer bonusId8) {
        this.bonusId8 = bonusId8;
    }

    public void setBonusId9(Integer bonusId9) {
        this.bonusId9 = bonusId9;
    }

    public void setCcqAnnexe(String ccqAnnexe) {
        this.ccqAnnexe = ccqAnnexe;
    }

    public void setCcqApprenti(String ccqApprenti) {
        this.ccqApprenti = ccqApprenti;
    }

    public void setCcqJob(boolean ccqJob) {
        this.ccqJob = ccqJob;
    }

    public void setCcqLocal(String ccqLocal) {
        this.ccqLocal = ccqLocal;
    }

    public void setCcqMetier(String ccqMetier) {
        this.ccqMetier = ccqMetier;
    }

    public void setCcqRegion(String ccqRegion) {
        this.ccqRegion = ccqRegion;
    }

    public void setCcqSecteur(String ccqSecteur) {
        this.ccqSecteur = ccqSecteur;
    }

    public void setDefaultJob(boolean defaultJob) {
        this.defaultJob = defaultJob;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public void setExportDepartment(String exportDepartment) {
        this.exportDepartment = exportDepartment;
    }

    public void setExportDivision(String exportDivision) {
        this.exportDivision = exportDivision;
    }

    public void setExportService(String exportService) {
        this.exportService = exportService;
    }

    public void setExportSubDepartment(String exportSubDepartment) {
        this.exportSubDepartment = exportSubDepartment;
    }

    public void setInitialSeniorityInMin(long initialSeniorityInMin) {
        this.initialSeniorityInMin = initialSeniorityInMin;
    }

    public void setJobBonus(float jobBonus) {
        this.jobBonus = jobBonus;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setJobLabel(String jobLabel) {
        this.jobLabel = jobLabel;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setNote(String note) {
        this.note = note;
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

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcelled contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the contract with the Parcel constructor; adding, removing
        // or moving a write without the matching read shifts every later value.
        dest.writeString(employeeId);
        dest.writeString(unitId);
        dest.writeString(jobId);
        dest.writeString(jobLabel);
        // A Parcel here carries the boolean as a byte: 1 for true, 0 for false.
        dest.writeByte((byte) (defaultJob ? 1 : 0));
    }

    /**
     * Android finds this public static CREATOR field by name to rebuild instances; each instance
     * comes from the Parcel constructor.
     */
    public static final Creator<EmployePoste> CREATOR = new Creator<EmployePoste>() {
        @Override
        public EmployePoste createFromParcel(Parcel in) {
            return new EmployePoste(in);
        }

        @Override
        public EmployePoste[] newArray(int size) {
            // Returns an array of the requested size whose slots are all null.
            return new EmployePoste[size];
        }
    };
}
