/*
 * Wraps a content value of any type T together with a memo reference id, the memo aggregation it
 * belongs to and a forceApprovalByManager flag, for Gson transport and Java serialization. Because
 * of type erasure, Gson can rebuild content as T only when given the full parameterized type, for
 * example through a TypeToken. Java serialization needs the content's runtime class to be
 * Serializable.
 */
package net.lanmenex.common.bean.memo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MemoContentHolder<T> implements Serializable {

    @Expose
    @SerializedName("memoRefId")
    private long memoRefId;

    @Expose
    @SerializedName("memoAggregation")
    MemoAggregation memoAggregation;

    @Expose
    @SerializedName("content")
    private T content;

    /**
     * Starts false, so JSON without this key leaves it false.
     */
    @Expose
    @SerializedName("forceApprovalByManager")
    boolean forceApprovalByManager = false;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MemoContentHolder)) return false;

        MemoContentHolder<?> that = (MemoContentHolder<?>) o;

        // Compares all four fields; equality of memoAggregation itself looks only at its
        // memoInformation.
        if (memoRefId != that.memoRefId) return false;
        if (forceApprovalByManager != that.forceApprovalByManager) return false;
        if (memoAggregation != null ? !memoAggregation.equals(that.memoAggregation) : that.memoAggregation != null)
            return false;
        return content != null ? content.equals(that.content) : that.content == null;
    }

    public T getContent() {
        return content;
    }

    public long getMemoRefId() {
        return memoRefId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high and low halves; for example,
        // 0x100000005 gives 1 ^ 5 = 4. It then mixes in the same fields that equals compares,
        // using the factor 31.
        int result = (int) (memoRefId ^ (memoRefId >>> 32));
        result = 31 * result + (memoAggregation != null ? memoAggregation.hashCode() : 0);
        result = 31 * result + (content != null ? content.hashCode() : 0);
        result = 31 * result + (forceApprovalByManager ? 1 : 0);
        return result;
    }

    public boolean isForceApprovalByManager() {
        return forceApprovalByManager;
    }

    public void setContent(T content) {
        this.content = content;
    }

    public void setForceApprovalByManager(boolean forceApprovalByManager) {
        this.forceApprovalByManager = forceApprovalByManager;
    }

    public void setMemoAggregation(MemoAggregation memoAggregation) {
        this.memoAggregation = memoAggregation;
    }

    public void setMemoRefId(long memoRefId) {
        this.memoRefId = memoRefId;
    }

    @Override
    public String toString() {
        return "MemoContentHolder{" +
                "memoRefId=" + memoRefId +
                ", memoAggregation=" + memoAggregation +
                ", content=" + content +
                ", forceApprovalByManager=" + forceApprovalByManager +
                '}';
    }
}
