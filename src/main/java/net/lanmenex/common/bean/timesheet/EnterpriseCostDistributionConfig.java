/*
 * Describes one configured cost-distribution entry: the dimension it belongs to, a value string
 * and a description, keyed by a long id and an int enterprise id. Gson can map it through its
 * @Expose fields, and Android components can pass it as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the fields in the same order. The dimension crosses the parcel as its
 * enum name and is restored with valueOf.
 */
package net.lanmenex.common.bean.timesheet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Objects;

public class EnterpriseCostDistributionConfig implements Serializable, Parcelable {

    @Expose
    @SerializedName("id")
    private long id;

    @Expose
    @SerializedName("enterpriseId")
    private int enterpriseId;

    @Expose
    @SerializedName("costDistributionType")
    private CostDistributionType costDistributionType;

    @Expose
    @SerializedName("value")
    private String value;

    @Expose
    @SerializedName("description")
    private String description;

    /**
     * Reads in exactly the order writeToParcel writes: a long, an int, then three strings;
     * reordering either side shifts and corrupts every later field.
     */
    protected EnterpriseCostDistributionConfig(Parcel in) {
        id = in.readLong();
        enterpriseId = in.readInt();
        // valueOf throws if the string is null or matches no constant name, so both sides must
        // agree on the CostDistributionType constants.
        costDistributionType = CostDistributionType.valueOf(in.readString());
        value = in.readString();
        description = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EnterpriseCostDistributionConfig)) return false;
        EnterpriseCostDistributionConfig that = (EnterpriseCostDistributionConfig) o;
        // The enum is compared with == because each constant is a single instance.
        return id == that.id &&
                enterpriseId == that.enterpriseId &&
                costDistributionType == that.costDistributionType &&
                Objects.equals(value, that.value) &&
                Objects.equals(description, that.description);
    }

    public CostDistributionType getCostDistributionType() {
        return costDistributionType;
    }

    public String getDescription() {
        return description;
    }

    public int getEnterpriseId() {
        return enterpriseId;
    }

    public long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, enterpriseId, costDistributionType, value, description);
    }

    public void setCostDistributionType(CostDistributionType costDistributionType) {
        this.costDistributionType = costDistributionType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnterpriseId(int enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Entry point the Parcel framework uses to rebuild instances; createFromParcel delegates to
     * the protected constructor.
     */
    public static final Creator<EnterpriseCostDistributionConfig> CREATOR = new Creator<EnterpriseCostDistributionConfig>() {
        @Override
        public EnterpriseCostDistributionConfig createFromParcel(Parcel in) {
            return new EnterpriseCostDistributionConfig(in);
        }

        @Override
        public EnterpriseCostDistributionConfig[] newArray(int size) {
            return new EnterpriseCostDistributionConfig[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(enterpriseId);
        // name() throws NullPointerException when no type has been set, so the type must be
        // assigned before the object is parcelled.
        dest.writeString(costDistributionType.name());
        dest.writeString(value);
        dest.writeString(description);
    }
}
