/*
 * Data holder describing one stored document, with its file name, type, note, owner name and event
 * date, mapped to JSON through Gson annotations. equals, hashCode and toString each cover all six
 * fields, so two instances are equal only when every value matches.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class DocumentDetails implements Serializable {


    /**
     * The Java field is id but the JSON key is "documentId"; getId and setId reach it under the
     * shorter name.
     */
    @Expose
    @SerializedName("documentId")
    private long id;

    @Expose
    @SerializedName("mimeType")
    private String mimeType;

    @Expose
    @SerializedName("fileName")
    private String fileName;

    @Expose
    @SerializedName("note")
    private String note;

    @Expose
    @SerializedName("ownerFullName")
    private String ownerFullName;

    /**
     * Kept as the Date passed in; getEventDate returns that same object, so changing it changes
     * equality and hash.
     */
    @Expose
    @SerializedName("eventDate")
    private Date eventDate;

    public Date getEventDate() {
        return eventDate;
    }

    public String getFileName() {
        return fileName;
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

    public String getOwnerFullName() {
        return ownerFullName;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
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

    public void setOwnerFullName(String ownerFullName) {
        this.ownerFullName = ownerFullName;
    }

    @Override
    public String toString() {
        // Strings are quoted so a null value prints as 'null' inside quotes.
        return "DocumentDetails{" +
                "id=" + id +
                ", mimeType='" + mimeType + '\'' +
                ", fileName='" + fileName + '\'' +
                ", note='" + note + '\'' +
                ", ownerFullName='" + ownerFullName + '\'' +
                ", eventDate=" + eventDate +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DocumentDetails)) return false;
        DocumentDetails that = (DocumentDetails) o;
        // Compares id with == and the five reference fields with Objects.equals, where two nulls
        // count as equal.
        return getId() == that.getId() &&
                Objects.equals(getMimeType(), that.getMimeType()) &&
                Objects.equals(getFileName(), that.getFileName()) &&
                Objects.equals(getNote(), that.getNote()) &&
                Objects.equals(getOwnerFullName(), that.getOwnerFullName()) &&
                Objects.equals(getEventDate(), that.getEventDate());
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields as equals in the same order, keeping the two consistent.
        return Objects.hash(getId(), getMimeType(), getFileName(), getNote(), getOwnerFullName(), getEventDate());
    }
}
