/*
 * Groups a memo's information with per-recipient status, recipients, related memos in the same
 * thread and an attachment flag. It is a Gson-mapped bean whose JSON keys (info, status,
 * recipients, related) differ from the field names. Two transient flags hold local state that
 * neither Java serialization nor Gson writes out. Equality and hashing rest on memoInformation
 * alone.
 */
package net.lanmenex.common.bean.memo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MemoAggregation implements Serializable {
    @Expose
    @SerializedName("info")
    MemoInformation memoInformation;
    @Expose
    @SerializedName("status")
    List<MemoEmployeeStatus> recipientStatusList = new ArrayList<>();
    @Expose
    @SerializedName("recipients")
    List<MemoEmployee> recipients = new ArrayList<>();
    /**
     * Holds nested aggregations of the same type, so the structure can recurse, and toString walks
     * every nested level.
     */
    @Expose
    @SerializedName("related")
    List<MemoAggregation> memoAggregationsListInThread = new ArrayList<>();
    @Expose
    @SerializedName("hasAttachment")
    boolean hasAttachment;

    /**
     * transient keeps these out of Java serialization, and Gson skips transient fields by default,
     * so both are false after deserialization.
     */
    private transient boolean justReplied = false;
    private transient boolean justRead;

    public List<MemoAggregation> getMemoAggregationsListInThread() {
        return memoAggregationsListInThread;
    }

    public MemoInformation getMemoInformation() {
        return memoInformation;
    }

    public List<MemoEmployeeStatus> getRecipientStatusList() {
        return recipientStatusList;
    }

    public List<MemoEmployee> getRecipients() {
        return recipients;
    }

    public boolean isHasAttachment() {
        return hasAttachment;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MemoAggregation)) return false;
        MemoAggregation that = (MemoAggregation) o;
        // Only memoInformation is compared, so two aggregations with the same information but
        // different recipients, statuses or flags are equal; two with null information are also
        // equal.
        return memoInformation != null ? memoInformation.equals(that.memoInformation) : that.memoInformation == null;
    }

    public boolean isJustRead() {
        return justRead;
    }

    public boolean isJustReplied() {
        return justReplied;
    }

    public void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    public void setJustRead(boolean justRead) {
        this.justRead = justRead;
    }

    public void setJustReplied(boolean justReplied) {
        this.justReplied = justReplied;
    }

    public void setMemoAggregationsListInThread(List<MemoAggregation> memoAggregationsListInThread) {
        this.memoAggregationsListInThread = memoAggregationsListInThread;
    }

    public void setMemoInformation(MemoInformation memoInformation) {
        this.memoInformation = memoInformation;
    }

    public void setRecipientStatusList(List<MemoEmployeeStatus> recipientStatusList) {
        this.recipientStatusList = recipientStatusList;
    }

    public void setRecipients(List<MemoEmployee> recipients) {
        this.recipients = recipients;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only memoInformation, with 0 for null.
        return memoInformation != null ? memoInformation.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Prints the thread list by calling each nested element's toString in turn; the transient
        // flags are left out.
        return "MemoAggregation{" +
                "memoInformation=" + memoInformation +
                ", recipientStatusList=" + recipientStatusList +
                ", recipients=" + recipients +
                ", memoAggregationsListInThread=" + memoAggregationsListInThread +
                ", hasAttachment=" + hasAttachment +
                '}';
    }
}
