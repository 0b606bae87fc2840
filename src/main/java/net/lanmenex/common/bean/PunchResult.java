/*
 * Holds the response to a punch: whether it was authorized, a date and, in outOfSequence, an event
 * code. Gson fills these from the keys "authorized", "date" and "outOfSequence", and plain setters
 * let code build one by hand.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * The response of a punch
 */
public class PunchResult implements Serializable {

    @Expose
    @SerializedName("authorized")
    private boolean authorized;

    @Expose
    @SerializedName("date")
    private Date date;

    /**
     * Stays null unless it is set or present in the JSON.
     */
    @Expose
    @SerializedName("outOfSequence")
    private PunchEventCode outOfSequence;

    public Date getDate() {
        return date;
    }

    public PunchEventCode getOutOfSequence() {
        return outOfSequence;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setOutOfSequence(PunchEventCode outOfSequence) {
        this.outOfSequence = outOfSequence;
    }

}
