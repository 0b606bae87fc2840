package net.lanmenex.common.bean.memo;

import X2.a_2;
import X2.c_2;

import java.io.Serializable;
import java.util.Date;

/**
 * There is no equals or hashCode, so instances compare by identity. id and memoId are primitives
 * and read 0 until set.
 */
public class MemoEmployeeStatus implements Serializable {
    @a_2 @c_2("id") private long id;
    @a_2 @c_2("memoId") private long memoId;
    @a_2 @c_2("employeeCode") private String employeeCode;
    @a_2 @c_2("statusType")
    private MemoEmployeeStatusType memoEmployeeStatusType;
    @a_2 @c_2("statusDate") private Date statusDate;
    /**
     * Uses the same "type" key and enum as MemoInformation.
     */
    @a_2 @c_2("type")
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
