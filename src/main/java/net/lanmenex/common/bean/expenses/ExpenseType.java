/*
 * Describes a kind of expense with a name, export code, active flag, value per unit and unit name.
 * It is mapped for Gson and is also Parcelable, so Android components can pass it to each other.
 * writeToParcel and the Parcel constructor must write and read the same fields in the same order.
 * createdDt is not part of that sequence, so it comes back null after a parcel round trip.
 */
package net.lanmenex.common.bean.expenses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class ExpenseType implements Serializable, Parcelable {
    /**
     * Defaults to the negated current time in milliseconds, so a type created locally gets a
     * negative id; for example, 1000 ms gives -1000. Two instances created in the same millisecond
     * get the same id.
     */
    @Expose
    @SerializedName("id")
    private long id = System.currentTimeMillis() * -1;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("createdDt")
    private Date createdDt;

    @Expose
    @SerializedName("payExportCode")
    private String payExportCode;

    @Expose
    @SerializedName("active")
    private boolean active = true;

    @Expose
    @SerializedName("valuePerUnit")
    private double valuePerUnit = 1;

    @Expose
    @SerializedName("unitName")
    private String unitName = "$";

    /**
     * Field initializers run first, so the default negative id and the unit defaults are computed
     * and then overwritten by the parcel values; the read order mirrors writeToParcel exactly.
     */
    protected ExpenseType(Parcel in) {
        id = in.readLong();
        name = in.readString();
        payExportCode = in.readString();
        // Any nonzero byte reads as true, matching the 1 or 0 that writeToParcel writes.
        active = in.readByte() != 0;
        valuePerUnit = in.readDouble();
        unitName = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ExpenseType)) return false;
        ExpenseType that = (ExpenseType) o;
        // Includes createdDt, so a copy rebuilt from a Parcel equals its source only when the
        // source's createdDt was null.
        return id == that.id &&
                active == that.active &&
                Double.compare(that.valuePerUnit, valuePerUnit) == 0 &&
                Objects.equals(name, that.name) &&
                Objects.equals(createdDt, that.createdDt) &&
                Objects.equals(payExportCode, that.payExportCode) &&
                Objects.equals(unitName, that.unitName);
    }

    public Date getCreatedDt() {
        return createdDt;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPayExportCode() {
        return payExportCode;
    }

    public String getUnitName() {
        return unitName;
    }

    public double getValuePerUnit() {
        return valuePerUnit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, createdDt, payExportCode, active, valuePerUnit, unitName);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCreatedDt(Date createdDt) {
        this.createdDt = createdDt;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPayExportCode(String payExportCode) {
        this.payExportCode = payExportCode;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public void setValuePerUnit(double valuePerUnit) {
        this.valuePerUnit = valuePerUnit;
    }

    public static final Creator<ExpenseType> CREATOR = new Creator<ExpenseType>() {
        @Override
        public ExpenseType createFromParcel(Parcel in) {
            return new ExpenseType(in);
        }

        @Override
        public ExpenseType[] newArray(int size) {
            return new ExpenseType[size];
        }
    };

    /**
     * Returns 0 because nothing written to the parcel is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(payExportCode);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeDouble(valuePerUnit);
        dest.writeString(unitName);
    }
}
