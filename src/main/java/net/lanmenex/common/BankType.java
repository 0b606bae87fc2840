/*
 * Serializable data object for a bank type, which Gson reads and writes through the @Expose and
 * @SerializedName annotations on each of its ten fields. It holds only state: getters and setters
 * for all ten fields, plus equals and hashCode that compare every field. Two instances are
 * therefore equal only when all their values match.
 */
package net.lanmenex.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * DTO to modeled the Bank Types associated to an employee.
 */
public class BankType implements Serializable {
    @Expose
    @SerializedName(value = "id")
    private long     id;

    @Expose
    @SerializedName(value = "name")
    private String name;

    /**
     * The JSON key createdDt differs from the field name. Renaming the field leaves parsing
     * unchanged, but changing the SerializedName value changes which key fills it.
     */
    @Expose
    @SerializedName(value = "createdDt")
    private Date createdDate;

    @Expose
    @SerializedName(value = "addToBankCode")
    private String addToBankCode; // code of the time bank in which time will be added

    @Expose
    @SerializedName(value = "removeFromBankCode")
    private String removeFromBankCode; // code of the time bank from which time will be removed

    @Expose
    @SerializedName(value = "setBankCode")
    private String setBankCode; // code of the time bank in which time will be set

    @Expose
    @SerializedName(value = "ownerUserCode")
    private String ownerUserCode;

    @Expose
    @SerializedName(value = "ownerFullName")
    private String ownerFullName;

    @Expose
    @SerializedName(value = "active")
    private boolean active;

    /**
     * Unlike the other fields this one has package access, yet it is exposed and serialized like
     * them; a missing key leaves it false.
     */
    @Expose
    @SerializedName(value = "willBeUsedToCalculateStatutoryHolidays")
    boolean willBeUsedToCalculateStatutoryHolidays;

    /***********************************************************************************************
     * Overriden methods
     **********************************************************************************************/
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BankType)) return false;
        BankType that = (BankType) o;
        // Because instanceof is used, a subclass instance can compare equal to a BankType. Dates
        // compare by their millisecond values through Date.equals.
        return id == that.id && active == that.active && willBeUsedToCalculateStatutoryHolidays == that.willBeUsedToCalculateStatutoryHolidays && Objects.equals(name, that.name) && Objects.equals(createdDate, that.createdDate) && Objects.equals(addToBankCode, that.addToBankCode) && Objects.equals(removeFromBankCode, that.removeFromBankCode) && Objects.equals(setBankCode, that.setBankCode) && Objects.equals(ownerUserCode, that.ownerUserCode) && Objects.equals(ownerFullName, that.ownerFullName);
    }

    @Override
    public int hashCode() {
        // Uses the same ten fields as equals, so equal objects hash alike. Since every field has a
        // setter, changing one while the object sits in a hash set or serves as a map key breaks
        // later lookups.
        return Objects.hash(id, name, createdDate, addToBankCode, removeFromBankCode, setBankCode, ownerUserCode, ownerFullName, active, willBeUsedToCalculateStatutoryHolidays);
    }

    /***********************************************************************************************
     * Getters/Setters
     **********************************************************************************************/

    public String getAddToBankCode() {
        return addToBankCode;
    }

    public Date getCreatedDate() {
        // Returns the stored Date object itself, so a caller that mutates it changes this instance
        // and its hash code.
        return createdDate;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOwnerFullName() {
        return ownerFullName;
    }

    public String getOwnerUserCode() {
        return ownerUserCode;
    }

    public String getRemoveFromBankCode() {
        return removeFromBankCode;
    }

    public String getSetBankCode() {
        return setBankCode;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isWillBeUsedToCalculateStatutoryHolidays() {
        return willBeUsedToCalculateStatutoryHolidays;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setAddToBankCode(String addToBankCode) {
        this.addToBankCode = addToBankCode;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwnerFullName(String ownerFullName) {
        this.ownerFullName = ownerFullName;
    }

    public void setOwnerUserCode(String ownerUserCode) {
        this.ownerUserCode = ownerUserCode;
    }

    public void setRemoveFromBankCode(String removeFromBankCode) {
        this.removeFromBankCode = removeFromBankCode;
    }

    public void setSetBankCode(String setBankCode) {
        this.setBankCode = setBankCode;
    }

    public void setWillBeUsedToCalculateStatutoryHolidays(boolean willBeUsedToCalculateStatutoryHolidays) {
        this.willBeUsedToCalculateStatutoryHolidays = willBeUsedToCalculateStatutoryHolidays;
    }
}
