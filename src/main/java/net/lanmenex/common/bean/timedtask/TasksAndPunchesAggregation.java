/*
 * Pairs a list of MobilePunchHistory entries with a list of EmployeeTimedTaskParams for Gson and
 * Java serialization, comparing and hashing by both lists.
 */
package net.lanmenex.common.bean.timedtask;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

import net.lanmenex.common.bean.MobilePunchHistory;

public class TasksAndPunchesAggregation implements Serializable {
    @SerializedName("punchHistoryList")
    @Expose
    private List<MobilePunchHistory> punchHistoryList;

    @SerializedName("taskList")
    @Expose
    private List<EmployeeTimedTaskParams> taskList;

    /**
     * The lists compare through List.equals, so order and element equality both matter. A null
     * list matches only null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TasksAndPunchesAggregation)) return false;

        TasksAndPunchesAggregation that = (TasksAndPunchesAggregation) o;

        if (punchHistoryList != null ? !punchHistoryList.equals(that.punchHistoryList) : that.punchHistoryList != null)
            return false;
        return taskList != null ? taskList.equals(that.taskList) : that.taskList == null;
    }

    public List<MobilePunchHistory> getPunchHistoryList() {
        return punchHistoryList;
    }

    public List<EmployeeTimedTaskParams> getTaskList() {
        return taskList;
    }

    /**
     * A null list contributes 0, while an empty list contributes 1 under List.hashCode. With
     * punchHistoryList null and taskList empty, the result is 31 * 0 + 1 = 1.
     */
    @Override
    public int hashCode() {
        int result = punchHistoryList != null ? punchHistoryList.hashCode() : 0;
        result = 31 * result + (taskList != null ? taskList.hashCode() : 0);
        return result;
    }

    public void setPunchHistoryList(List<MobilePunchHistory> punchHistoryList) {
        this.punchHistoryList = punchHistoryList;
    }

    public void setTaskList(List<EmployeeTimedTaskParams> taskList) {
        this.taskList = taskList;
    }
}
