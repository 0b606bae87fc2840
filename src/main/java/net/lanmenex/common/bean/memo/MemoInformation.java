/*
 * Holds one memo as exchanged in JSON through Gson: its id, the reply, thread and tag ids it links
 * to, sender code and name, kind, title, content, creation and expiry dates and two flags.
 * Identity for equals and hashCode rests on only six of these fields: the four ids, the sender
 * code and the kind. Edits to text, dates or flags therefore leave an instance's hash unchanged.
 * Every other member is a plain getter or setter with no checks, so any field may be null or zero.
 */
package net.lanmenex.common.bean.memo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class MemoInformation implements Serializable {
    @Expose @SerializedName("id") private long id;
    @Expose @SerializedName("replyId") private long replyId;
    @Expose @SerializedName("threadId") private long threadId;
    @Expose @SerializedName("tagId") private long tagId;
    /**
     * Serialized under the JSON key fromCode, not the field name; exp, created and fromName below
     * are renamed the same way, so renaming a field leaves the wire format intact while changing a
     * SerializedName value breaks it.
     */
    @Expose @SerializedName("fromCode") private String fromEmployeCode;
    @Expose @SerializedName("type")
    private MemoInformationType memoInformationType;
    @Expose @SerializedName("exp") private Date expiryDate;
    /**
     * Starts true, so a memo built with new counts as active until set otherwise; visibleOnPunch
     * has no initializer and starts false.
     */
    @Expose @SerializedName("active") private boolean active = true;
    @Expose @SerializedName("created") private Date createdDate;
    @Expose @SerializedName("title") private String title;
    @Expose @SerializedName("content") private String content;
    @Expose @SerializedName("fromName") private String fromEmployeFullName;
    @Expose @SerializedName("visibleOnPunch") private boolean visibleOnPunch;

    /**
     * @see Object#equals(Object)
     */
    @SuppressWarnings("SimplifiableIfStatement") @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MemoInformation)) return false;

        MemoInformation that = (MemoInformation) o;

        // Checks the four numeric ids first, then the sender code and kind; title, content, dates,
        // sender name and both flags are ignored, so two copies of a memo with edited content
        // still compare equal.
        if (id != that.id) {
            return false;
        } else if (replyId != that.replyId) {
            return false;
        } else if (threadId != that.threadId) {
            return false;
        } else if (tagId != that.tagId) {
            return false;
        } else if (fromEmployeCode != null ? !fromEmployeCode.equals(that.fromEmployeCode) : that.fromEmployeCode != null) {
            return false;
        } else {
            // Enum constants are single instances, so reference comparison suffices and also
            // treats two null kinds as equal.
            return memoInformationType == that.memoInformationType;
        }
    }

    /**
     * @return the content
     */
    public String getContent() {
        return content;
    }

    /**
     * @return the createdDate
     */
    public Date getCreatedDate() {
        return createdDate;
    }

    /**
     * @return the expiryDate
     */
    public Date getExpiryDate() {
        return expiryDate;
    }

    /**
     * @return the fromEmployeCode
     */
    public String getFromEmployeCode() {
        return fromEmployeCode;
    }

    /**
     * @return the fromEmployeFullName
     */
    public String getFromEmployeFullName() {
        return fromEmployeFullName;
    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @return the memoInformationType
     */
    public MemoInformationType getMemoInformationType() {
        return memoInformationType;
    }

    /**
     * @return the replyId
     */
    public long getReplyId() {
        return replyId;
    }

    /**
     * @return the tagId
     */
    public long getTagId() {
        return tagId;
    }

    /**
     * @return the threadId
     */
    public long getThreadId() {
        return threadId;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @see Object#hashCode()
     */
    @Override public int hashCode() {
        // Folds each long into an int by XORing its high and low 32 bits, then chains the fields
        // that equals reads with multiply-by-31, so equal memos get equal hashes. Example: id 7
        // with the other ids zero and both references null gives 7, 217, 6727, 208537, 6464647 and
        // finally 200404057.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (replyId ^ (replyId >>> 32));
        result = 31 * result + (int) (threadId ^ (threadId >>> 32));
        result = 31 * result + (int) (tagId ^ (tagId >>> 32));
        result = 31 * result + (fromEmployeCode != null ? fromEmployeCode.hashCode() : 0);
        // Enum hashCode is identity-based, so once a kind is set the hash can differ from one JVM
        // run to another and should not be relied on outside one run.
        result = 31 * result + (memoInformationType != null ? memoInformationType.hashCode() : 0);
        return result;
    }

    /**
     * @return the active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @return the visibleOnPunch
     */
    public boolean isVisibleOnPunch() {
        return visibleOnPunch;
    }

    /**
     * @param active the active to set
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * @param content the content to set
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * @param createdDate the createdDate to set
     */
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * @param expiryDate the expiryDate to set
     */
    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * @param fromEmployeCode the fromEmployeCode to set
     */
    public void setFromEmployeCode(String fromEmployeCode) {
        this.fromEmployeCode = fromEmployeCode;
    }

    /**
     * @param fromEmployeFullName the fromEmployeFullName to set
     */
    public void setFromEmployeFullName(String fromEmployeFullName) {
        this.fromEmployeFullName = fromEmployeFullName;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @param memoInformationType the memoInformationType to set
     */
    public void setMemoInformationType(MemoInformationType memoInformationType) {
        this.memoInformationType = memoInformationType;
    }

    /**
     * @param replyId the replyId to set
     */
    public void setReplyId(long replyId) {
        this.replyId = replyId;
    }

    /**
     * @param tagId the tagId to set
     */
    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    /**
     * @param threadId the threadId to set
     */
    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @param visibleOnPunch the visibleOnPunch to set
     */
    public void setVisibleOnPunch(boolean visibleOnPunch) {
        this.visibleOnPunch = visibleOnPunch;
    }

    /**
     * Prints every field, including those equals ignores, so two memos that print differently may
     * still be equal.
     */
    @Override public String toString() {
        return "MemoInformation{"
               + "id="
               + id
               + ", replyId="
               + replyId
               + ", threadId="
               + threadId
               + ", tagId="
               + tagId
               + ", fromEmployeCode='"
               + fromEmployeCode
               + '\''
               + ", memoInformationType="
               + memoInformationType
               + ", expiryDate="
               + expiryDate
               + ", active="
               + active
               + ", createdDate="
               + createdDate
               + ", title='"
               + title
               + '\''
               + ", content='"
               + content
               + '\''
               + ", fromEmployeFullName='"
               + fromEmployeFullName
               + '\''
               + ", visibleOnPunch="
               + visibleOnPunch
               + '}';
    }
}
