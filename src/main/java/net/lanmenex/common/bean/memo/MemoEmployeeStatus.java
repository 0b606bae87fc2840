package net.lanmenex.common.bean.memo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * There is no equals or hashCode, so instances compare by identity. id and memoId are primitives
 * and read 0 until set.
 */
public class MemoEmployeeStatus implements Serializable {
    @Expose @SerializedName("id") private long id;
    @Expose @SerializedName("memoId") private long memoId;
    @Expose @SerializedName("employeeCode") private String employeeCode;
    @Expose @SerializedName("statusType")
    private MemoEmployeeStatusType memoEmployeeStatusType;
    @Expose @SerializedName("statusDate") private Date statusDate;
    /**
     * Uses the same "type" key and enum as MemoInformation.
     */
    @Expose @SerializedName("type")
    private MemoInformationType memoInformationType;

    /**
     * @return the employeeCode
     */
    public String getEmployeeCode() {
        return employeeCode;
    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @return the memoEmployeeStatusType
     */
    public MemoEmployeeStatusType getMemoEmployeeStatusType() {
        return memoEmployeeStatusType;
    }

    /**
     * @return The memo id linked to this status
     */
    public long getMemoId() {
        return memoId;
    }

    /**
     * @return the memoInformationType
     */
    public MemoInformationType getMemoInformationType() {
        return memoInformationType;
    }

    /**
     * @return Timestamp of the status
     */
    public Date getStatusDate() {
        return statusDate;
    }

    /**
     * @param employeeCode the employeeCode to set
     */
    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @param memoEmployeeStatusType the memoEmployeeStatusType to set
     */
    public void setMemoEmployeeStatusType(MemoEmployeeStatusType memoEmployeeStatusType) {
        this.memoEmployeeStatusType = memoEmployeeStatusType;
    }

    /**
     * @param memoId the memoId to set
     */
    public void setMemoId(long memoId) {
        this.memoId = memoId;
    }

    /**
     * @param memoInformationType the memoInformationType to set
     */
    public void setMemoInformationType(MemoInformationType memoInformationType) {
        this.memoInformationType = memoInformationType;
    }

    /**
     * @param statusDate the statusDate to set
     */
    public void setStatusDate(Date statusDate) {
        this.statusDate = statusDate;
    }

    /**
     * Lists every field except memoInformationType.
     */
    @Override public String toString() {
        return "MemoEmployeeStatus{"
               + "id="
               + id
               + ", memoId="
               + memoId
               + ", employeeCode='"
               + employeeCode
               + '\''
               + ", memoEmployeeStatusType="
               + memoEmployeeStatusType
               + ", statusDate="
               + statusDate
               + '}';
    }
}
