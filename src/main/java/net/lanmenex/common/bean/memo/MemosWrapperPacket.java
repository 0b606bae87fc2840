/*
 * Bundles the memo aggregations an employee sent and received into one Gson packet under the JSON
 * keys sent and received. Both lists start null, and each setter stores the given list itself, so
 * later changes by the caller show through the getters.
 */
package net.lanmenex.common.bean.memo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MemosWrapperPacket implements Serializable {
    @Expose @SerializedName("sent") private List<MemoAggregation> sentByEmployee;
    @Expose
    @SerializedName("received")
    private List<MemoAggregation> receivedByEmployee;

    /**
     * @return the receivedByEmployee
     */
    public List<MemoAggregation> getReceivedByEmployee() {
        return receivedByEmployee;
    }

    /**
     * @return the sentByEmployee
     */
    public List<MemoAggregation> getSentByEmployee() {
        return sentByEmployee;
    }

    /**
     * @param receivedByEmployee the receivedByEmployee to set
     */
    public void setReceivedByEmployee(List<MemoAggregation> receivedByEmployee) {
        this.receivedByEmployee = receivedByEmployee;
    }

    /**
     * @param sentByEmployee the sentByEmployee to set
     */
    public void setSentByEmployee(List<MemoAggregation> sentByEmployee) {
        this.sentByEmployee = sentByEmployee;
    }

    /**
     * Prints received before sent, opposite to the field order, and shows an unset list as null.
     */
    @Override public String toString() {
        return "MemosWrapperPacket{"
               + "receivedByEmployee="
               + receivedByEmployee
               + ", sentByEmployee="
               + sentByEmployee
               + '}';
    }
}
