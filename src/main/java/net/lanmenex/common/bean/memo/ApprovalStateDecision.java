/*
 * Carries one string field, requestDecisionTaking, for Gson mapping; unlike the other beans here,
 * it does not implement Serializable.
 */
package net.lanmenex.common.bean.memo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApprovalStateDecision {

    @Expose
    @SerializedName("requestDecisionTaking")
    private String requestDecisionTaking;


    public String getRequestDecisionTaking() {
        return requestDecisionTaking;
    }

    public void setRequestDecisionTaking(String requestDecisionTaking) {
        this.requestDecisionTaking = requestDecisionTaking;
    }
}
