/*
 * Describes a timed task for Gson and Java serialization: its id, the id of its group, a
 * description, a canBeDeleted flag, a count of employee timed tasks and, optionally, the
 * TimedTaskGroup object itself. equals, hashCode and toString cover all six fields, and each one
 * descends into the nested group.
 */
package net.lanmenex.common.bean.timedtask;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class TimedTask implements Serializable {
    @SerializedName("id")
    @Expose
    private long id;

    @SerializedName("groupId")
    @Expose
    private long groupId;

    @SerializedName("description")
    @Expose
    private String description;

    /**
     * False unless the JSON or a setter says otherwise.
     */
    @SerializedName("canBeDeleted")
    @Expose
    private boolean canBeDeleted = false;

    /**
     * Starts at 0. equals compares it, so two copies of one task carrying different counts are
     * unequal.
     */
    @SerializedName("nbEmployeeTimedTask")
    @Expose
    private int nbEmployeeTimedTask = 0;

    /**
     * Held beside groupId. equals checks both, and nothing here keeps timedTaskGroup.getId() equal
     * to groupId.
     */
    @SerializedName("timedTaskGroup")
    @Expose
    private TimedTaskGroup timedTaskGroup;

    /**
     * description and timedTaskGroup compare null-safely, with a null matching only null. The
     * group comparison uses TimedTaskGroup.equals, which also checks the owner fields, creation
     * date and active flag.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimedTask)) return false;

        TimedTask timedTask = (TimedTask) o;

        if (id != timedTask.id) return false;
        if (groupId != timedTask.groupId) return false;
        if (canBeDeleted != timedTask.canBeDeleted) return false;
        if (nbEmployeeTimedTask != timedTask.nbEmployeeTimedTask) return false;
        if (description != null ? !description.equals(timedTask.description) : timedTask.description != null)
            return false;
        return timedTaskGroup != null ? timedTaskGroup.equals(timedTask.timedTaskGroup) : timedTask.timedTaskGroup == null;
    }

    public String getDescription() {
        return description;
    }

    public long getGroupId() {
        return groupId;
    }

    public long getId() {
        return id;
    }

    public int getNbEmployeeTimedTask() {
        return nbEmployeeTimedTask;
    }

    public TimedTaskGroup getTimedTaskGroup() {
        return timedTaskGroup;
    }

    /**
     * Adds nbEmployeeTimedTask as it is and canBeDeleted as 1 or 0. For id 5 and groupId 2, the
     * first two steps give 31 * 5 + 2 = 157.
     */
    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (groupId ^ (groupId >>> 32));
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (canBeDeleted ? 1 : 0);
        result = 31 * result + nbEmployeeTimedTask;
        result = 31 * result + (timedTaskGroup != null ? timedTaskGroup.hashCode() : 0);
        return result;
    }

    public boolean isCanBeDeleted() {
        return canBeDeleted;
    }

    public void setCanBeDeleted(boolean canBeDeleted) {
        this.canBeDeleted = canBeDeleted;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNbEmployeeTimedTask(int nbEmployeeTimedTask) {
        this.nbEmployeeTimedTask = nbEmployeeTimedTask;
    }

    public void setTimedTaskGroup(TimedTaskGroup timedTaskGroup) {
        this.timedTaskGroup = timedTaskGroup;
    }

    @Override
    public String toString() {
        return "TimedTask{" +
                "id=" + id +
                ", groupId=" + groupId +
                ", description='" + description + '\'' +
                ", canBeDeleted=" + canBeDeleted +
                ", nbEmployeeTimedTask=" + nbEmployeeTimedTask +
                ", timedTaskGroup=" + timedTaskGroup +
                '}';
    }
}
