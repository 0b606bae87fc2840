/*
 * Describes a task group, the type TimedTask nests, for Gson and Java serialization: an id, a
 * description, the owner's user code and full name, a creation date and an active flag. equals and
 * hashCode cover all six fields, so two groups with the same id but different owner or description
 * text are unequal.
 */
package net.lanmenex.common.bean.timedtask;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;

public class TimedTaskGroup implements Serializable {
    @SerializedName("id")
    @Expose
    private long id;

    @SerializedName("description")
    @Expose
    private String description;

    @SerializedName("ownerUserCode")
    @Expose
    private String ownerUserCode;

    @SerializedName("ownerFullName")
    @Expose
    private String ownerFullName;

    /**
     * The JSON key createdDt maps to the field createdDate, so the getter and setter names differ
     * from the wire name.
     */
    @SerializedName("createdDt")
    @Expose
    private Date createdDate;

    /**
     * True unless the JSON or setActive says otherwise, because Gson builds the object through the
     * implicit no-argument constructor before filling fields.
     */
    @SerializedName("active")
    @Expose
    private boolean active = true;

    /**
     * The primitive fields id and active are checked before the four nullable ones. Each nullable
     * field matches only null when it is null; otherwise its own equals decides, and the Date
     * compares by millisecond instant.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimedTaskGroup)) return false;

        TimedTaskGroup timedTaskGroup = (TimedTaskGroup) o;

        if (id != timedTaskGroup.id) return false;
        if (active != timedTaskGroup.active) return false;
        if (description != null ? !description.equals(timedTaskGroup.description) : timedTaskGroup.description != null)
            return false;
        if (ownerUserCode != null ? !ownerUserCode.equals(timedTaskGroup.ownerUserCode) : timedTaskGroup.ownerUserCode != null)
            return false;
        if (ownerFullName != null ? !ownerFullName.equals(timedTaskGroup.ownerFullName) : timedTaskGroup.ownerFullName != null)
            return false;
        return createdDate != null ? createdDate.equals(timedTaskGroup.createdDate) : timedTaskGroup.createdDate == null;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public String getOwnerFullName() {
        return ownerFullName;
    }

    public String getOwnerUserCode() {
        return ownerUserCode;
    }

    /**
     * Hashes active last, whereas equals checks it second; only the set of fields must match
     * equals, not the order. With id 0, all strings and the date null, and active false, every
     * step adds 0 and the result is 0.
     */
    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (ownerUserCode != null ? ownerUserCode.hashCode() : 0);
        result = 31 * result + (ownerFullName != null ? ownerFullName.hashCode() : 0);
        result = 31 * result + (createdDate != null ? createdDate.hashCode() : 0);
        result = 31 * result + (active ? 1 : 0);
        return result;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setOwnerFullName(String ownerFullName) {
        this.ownerFullName = ownerFullName;
    }

    public void setOwnerUserCode(String ownerUserCode) {
        this.ownerUserCode = ownerUserCode;
    }

    /**
     * Wraps the three String fields in single quotes. The date prints through Date.toString, which
     * uses the JVM's default time zone.
     */
    @Override
    public String toString() {
        return "TimedTaskGroup{" +
                "id=" + id +
                ", description='" + description + '\'' +
                ", ownerUserCode='" + ownerUserCode + '\'' +
                ", ownerFullName='" + ownerFullName + '\'' +
                ", createdDate=" + createdDate +
                ", active=" + active +
                '}';
    }
}
