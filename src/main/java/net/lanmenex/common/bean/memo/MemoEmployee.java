package net.lanmenex.common.bean.memo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * There is no equals or hashCode, so instances compare by identity.
 */
public class MemoEmployee implements Serializable {
    /**
     * A primitive, so an unset memo id reads as 0 rather than null.
     */
    @Expose @SerializedName("memoId") private long memoId;
    @Expose @SerializedName("employeeCode") private String employeeCode;
    @Expose @SerializedName("employeeFullName") private String employeeFullName;
    /**
     * Starts false, so a new entry counts as not deleted until set.
     */
    @Expose @SerializedName("deleted") private boolean deleted = false;

    /**
     * @return the employeeCode
     */
    public String getEmployeeCode() {
        return employeeCode;
    }

    /**
     * @return the employeeFullName
     */
    public String getEmployeeFullName() {
        return employeeFullName;
    }

    /**
     * @return the memoId
     */
    public long getMemoId() {
        return memoId;
    }

    /**
     * @return the deleted flag
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * @param deleted the deleted flag to set
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * @param employeeCode the employeeCode to set
     */
    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    /**
     * @param employeeFullName the employeeFullName to set
     */
    public void setEmployeeFullName(String employeeFullName) {
        this.employeeFullName = employeeFullName;
    }

    /**
     * @param memoId the memoId to set
     */
    public void setMemoId(long memoId) {
        this.memoId = memoId;
    }

    @Override public String toString() {
        return "MemoEmployee{"
               + "memoId="
               + memoId
               + ", employeeCode='"
               + employeeCode
               + '\''
               + ", employeeFullName='"
               + employeeFullName
               + '\''
               + ", deleted="
               + deleted
               + '}';
    }
}
