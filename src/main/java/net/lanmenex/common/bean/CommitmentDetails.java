/*
 * Data holder for one commitment record, with dates, text fields and an active flag, mapped to
 * JSON through Gson annotations. Three date fields use JSON keys that differ from their Java
 * names. equals and hashCode both cover all ten fields, so two records are equal only when every
 * date, every string and the active flag match.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class CommitmentDetails implements Serializable{

    @Expose
    @SerializedName("commitmentId")
    private long commitmentId;

    /**
     * Read from and written to the JSON key "displayedToUserDt", not "displayedDate".
     */
    @Expose
    @SerializedName("displayedToUserDt")
    private Date displayedDate;

    /**
     * JSON key is "signedDt"; the field stays null when the key is absent.
     */
    @Expose
    @SerializedName("signedDt")
    private Date signedDate;

    /**
     * JSON key is "dueDt".
     */
    @Expose
    @SerializedName("dueDt")
    private Date dueDate;

    @Expose
    @SerializedName("employeeNote")
    private String employeeNote;

    @Expose
    @SerializedName("fileName")
    private String fileName;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("active")
    private boolean active;

    @Expose
    @SerializedName("mimeType")
    private String mimeType;

    public long getCommitmentId() {
        return commitmentId;
    }

    public void setCommitmentId(long commitmentId) {
        this.commitmentId = commitmentId;
    }

    /**
     * Returns the stored Date itself; changing it alters this record's equality and hash, which
     * matters once the record sits in a hash set or map.
     */
    public Date getDisplayedDate() {
        return displayedDate;
    }

    public void setDisplayedDate(Date displayedDate) {
        this.displayedDate = displayedDate;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * java.lang.String written in full here is the same type as String elsewhere in the class.
     */
    public java.lang.String getMimeType() {
        return mimeType;
    }

    public void setMimeType(java.lang.String mimeType) {
        this.mimeType = mimeType;
    }

    public Date getSignedDate() {
        return signedDate;
    }

    public void setSignedDate(Date signedDate) {
        this.signedDate = signedDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public String getEmployeeNote() {
        return employeeNote;
    }

    public void setEmployeeNote(String employeeNote) {
        this.employeeNote = employeeNote;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Prints every field; quoted strings show null as 'null', and dates use Date.toString in
        // the default time zone.
        return "CommitmentDetails{" +
                "commitmentId=" + commitmentId +
                ", displayedDate=" + displayedDate +
                ", signedDate=" + signedDate +
                ", dueDate=" + dueDate +
                ", employeeNote='" + employeeNote + '\'' +
                ", fileName='" + fileName + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", active=" + active +
                ", mimeType='" + mimeType + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CommitmentDetails)) return false;
        CommitmentDetails that = (CommitmentDetails) o;
        // The id and active flag compare with ==, then Objects.equals handles the eight reference
        // fields, matching two nulls; dates are equal only at the same millisecond.
        return getCommitmentId() == that.getCommitmentId() &&
                isActive() == that.isActive() &&
                Objects.equals(getDisplayedDate(), that.getDisplayedDate()) &&
                Objects.equals(getSignedDate(), that.getSignedDate()) &&
                Objects.equals(getDueDate(), that.getDueDate()) &&
                Objects.equals(getFileName(), that.getFileName()) &&
                Objects.equals(getEmployeeNote(), that.getEmployeeNote()) &&
                Objects.equals(getTitle(), that.getTitle()) &&
                Objects.equals(getDescription(), that.getDescription()) &&
                Objects.equals(getMimeType(), that.getMimeType());
    }

    @Override
    public int hashCode() {
        // Lists the same ten fields as equals but in a different order, with employeeNote last;
        // only the set of fields matters for consistency, while reordering would change the hash
        // values produced.
        return Objects.hash(getCommitmentId(), getDisplayedDate(), getSignedDate(), getDueDate(), getFileName(), getTitle(), getDescription(), isActive(), getMimeType(),getEmployeeNote());
    }
}
