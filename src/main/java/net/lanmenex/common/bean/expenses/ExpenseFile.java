/*
 * Describes one file attached to an expense, carrying its content as a Base64 string together with
 * metadata such as MIME type, original name, a relative location and a byte size. All fields are
 * Gson-exposed under their own names and set through plain setters. It defines no equals or
 * hashCode, so two instances are equal only when they are the same object.
 */
package net.lanmenex.common.bean.expenses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ExpenseFile implements Serializable {

    @Expose
    @SerializedName("id")
    private long id;

    /**
     * Text field holding Base64-encoded content; nothing here decodes it or checks that sizeInByte
     * matches its decoded length.
     */
    @Expose
    @SerializedName("base64FileData")
    private String base64FileData;

    /**
     * Stored as a plain long; this class does not check it against any Expense id.
     */
    @Expose
    @SerializedName("expenseId")
    private long expenseId;

    @Expose
    @SerializedName("employeeId")
    private String employeeId;

    @Expose
    @SerializedName("entityCode")
    private String entityCode;

    @Expose
    @SerializedName("mimeType")
    private String mimeType;

    @Expose
    @SerializedName("note")
    private String note;

    @Expose
    @SerializedName("origFileName")
    private String origFileName;

    /**
     * Only a path string; this class neither reads nor resolves a file from it.
     */
    @Expose
    @SerializedName("relativeFileLocation")
    private String relativeFileLocation;

    /**
     * A long, so sizes above Integer.MAX_VALUE bytes (about 2 GB) fit; the value is whatever the
     * setter or the JSON supplied.
     */
    @Expose
    @SerializedName("sizeInByte")
    private long sizeInByte;

    public String getBase64FileData() {
        return base64FileData;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public String getEntityCode() {
        return entityCode;
    }

    public long getExpenseId() {
        return expenseId;
    }

    public long getId() {
        return id;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getNote() {
        return note;
    }

    public String getOrigFileName() {
        return origFileName;
    }


    public String getRelativeFileLocation() {
        return relativeFileLocation;
    }

    public long getSizeInByte() {
        return sizeInByte;
    }

    public void setBase64FileData(String base64FileData) {
        this.base64FileData = base64FileData;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public void setEntityCode(String entityCode) {
        this.entityCode = entityCode;
    }

    public void setExpenseId(long expenseId) {
        this.expenseId = expenseId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setOrigFileName(String origFileName) {
        this.origFileName = origFileName;
    }

    public void setRelativeFileLocation(String relativeFileLocation) {
        this.relativeFileLocation = relativeFileLocation;
    }

    public void setSizeInByte(long sizeInByte) {
        this.sizeInByte = sizeInByte;
    }
}
