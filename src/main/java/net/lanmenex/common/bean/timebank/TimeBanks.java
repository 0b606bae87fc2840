/*
 * Gathers bank balances for Gson and Java serialization: an int counter, a list of SickBank, a
 * list of VacationStatus and a list of BankTypeEmployee. Comparisons reach into the elements,
 * since equals relies on List.equals, which checks order and each element's own equals.
 */
package net.lanmenex.common.bean.timebank;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import net.lanmenex.common.bean.VacationStatus;

public class TimeBanks implements Serializable {

	/**
	 * Read from and written to the JSON key counter, not timeBank.
	 */
	@SerializedName("counter")
	@Expose
	private int timeBank;

	@SerializedName("sicks")
	@Expose
	private List<SickBank> sickBanks;

	@SerializedName("vacations")
	@Expose
	private List<VacationStatus> vacationsBanks;

	/**
	 * Package-private unlike the other fields, so classes in this package can reach it without the
	 * accessors.
	 */
	@SerializedName("bankTypeEmployees")
	@Expose
	List<BankTypeEmployee> bankTypeEmployees;

	/**
	 * A null list equals only a null list, and an empty list is not equal to null.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof TimeBanks)) return false;
		TimeBanks timeBanks1 = (TimeBanks) o;
		return timeBank == timeBanks1.timeBank &&
				Objects.equals(sickBanks, timeBanks1.sickBanks) &&
				Objects.equals(vacationsBanks, timeBanks1.vacationsBanks) &&
				Objects.equals(bankTypeEmployees, timeBanks1.bankTypeEmployees);
	}

	/**
	 * @return the sickBanks
	 */
	public List<SickBank> getSickBanks() {
		return this.sickBanks;
	}

	/**
	 * @return the timeBank
	 */
	public int getTimeBank() {
		return this.timeBank;
	}

	/**
	 *
	 * @return the list of vacation banks
	 */
	public List<VacationStatus> getVacationsBanks() {
		return this.vacationsBanks;
	}

	/**
	 * Leaves out bankTypeEmployees, so objects that differ only there share a hash. Equal objects
	 * still hash alike, because the hashed fields are a subset of those equals checks.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(timeBank, sickBanks, vacationsBanks);
	}

	/**
	 * @param sickBanks the sickBanks to set
	 */
	public void setSickBanks(final List<SickBank> sickBanks) {
		this.sickBanks = sickBanks;
	}

	/**
	 * @param timeBank the timeBank to set
	 */
	public void setTimeBank(final int timeBank) {
		this.timeBank = timeBank;
	}

	/**
	 *
	 * @param vacationsBanks the list of vacation bank to set
	 */
	public void setVacationsBanks(final List<VacationStatus> vacationsBanks) {
		this.vacationsBanks = vacationsBanks;
	}

	/**
	 * Prints no bankTypeEmployees.
	 */
	@Override
	public String toString() {
		return "TimeBanks{" +
				"timeBank=" + timeBank +
				", sickBanks=" + sickBanks +
				", vacationsBanks=" + vacationsBanks +
				'}';
	}

	public List<BankTypeEmployee> getBankTypeEmployees() {
		return bankTypeEmployees;
	}

	public void setBankTypeEmployees(List<BankTypeEmployee> bankTypeEmployees) {
		this.bankTypeEmployees = bankTypeEmployees;
	}
}
