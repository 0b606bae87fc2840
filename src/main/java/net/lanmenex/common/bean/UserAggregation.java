/*
 * Groups a user's account data read from JSON by Gson: a User, an Entity, root units, first and
 * last name, locale, enterprise time zone, an evaluation id and a set of boolean feature flags.
 * Callers read the flags through can..., is... and has... accessors. Most fields also have
 * setters, but a few, such as the name fields, canUseChat and canChangePunchPositionOnSchedule,
 * have no setter and get their values from deserialization. Equality and hashing use only a subset
 * of the fields, as described on equals.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class UserAggregation implements Serializable {

    /**
     * Boolean flags default to false when the JSON lacks their key, except showBank and
     * showMessages below, which start true.
     */
    @Expose
    @SerializedName("canAddExpenses")
    private boolean canAddExpenses;

    @Expose
    @SerializedName("canChangePunchPositionOnSchedule")
    private boolean canChangePunchPositionOnSchedule;

    @Expose
    @SerializedName("canLeaveChannel")
    private boolean canLeaveChannel;

    @Expose
    @SerializedName("canModifyCostDistribution")
    private boolean canModifyCostDistribution;

    @Expose
    @SerializedName("canModifyTimesheets")
    private boolean canModifyTimesheets;

    @Expose
    @SerializedName("canRequestBankType")
    private boolean canRequestBankType;

    @Expose
    @SerializedName("canUseChat")
    private boolean canUseChat;

    @Expose
    @SerializedName("canViewTimesheets")
    private boolean canViewTimesheets;

    /**
     * Kept as the raw string from JSON; nothing here parses or validates it as a time-zone ID.
     */
    @Expose
    @SerializedName("enterpriseTimezone")
    private String enterpriseTimezone;

    @Expose
    @SerializedName("entity")
    private Entity entity;

    /**
     * Defaults to 0 when the key is absent.
     */
    @Expose
    @SerializedName("evaluationIdToAnswer")
    private long evaluationIdToAnswer;

    @Expose
    @SerializedName("firstName")
    private String firstName;

    @Expose
    @SerializedName("lastName")
    private String lastName;

    @Expose
    @SerializedName("locale")
    private String locale;

    @Expose
    @SerializedName("nashi")
    private boolean nashi;

    /**
     * getRootUnits returns this list itself, so changes made through it show up here; it stays
     * null when the key is missing.
     */
    @Expose
    @SerializedName("rootUnits")
    private List<Unit> rootUnits;

    @Expose
    @SerializedName("showDivisionSchedules")
    private boolean showDivisionSchedules;

    @Expose
    @SerializedName("useAvailability")
    private boolean useAvailability;

    @Expose
    @SerializedName("usePayStubs")
    private boolean usePayStubs;

    @Expose
    @SerializedName("usePunch")
    private boolean usePunch;

    @Expose
    @SerializedName("useRequestVacation")
    private boolean useRequestVacation;

    @Expose
    @SerializedName("useShiftExchange")
    private boolean useShiftExchange;

    @Expose
    @SerializedName("user")
    private User user;

    @Expose
    @SerializedName("vacationsAreInMinutes")
    private boolean vacationsAreInMinutes;

    /**
     * Gson creates this class through its implicit no-argument constructor, so the initializer
     * runs first and a JSON object without "showBank" leaves it true; an explicit false in the
     * JSON replaces it.
     */
    @Expose
    @SerializedName("showBank")
    private boolean showBank = true;

    /**
     * Serialized under "commitmentToSign", not under the field name, and read through
     * hasCommitmentToSign.
     */
    @Expose
    @SerializedName("commitmentToSign")
    private boolean hasCommitmentToSign = false;

    /**
     * Like showBank, this starts true and changes only when the JSON or setShowMessages supplies
     * false.
     */
    @Expose
    @SerializedName("showMessages")
    private boolean showMessages = true;

    public boolean canAddExpenses() {
        return canAddExpenses;
    }

    public boolean canLeaveChannel() {
        return canLeaveChannel;
    }

    public boolean canModifyCostDistribution() {
        return canModifyCostDistribution;
    }

    public boolean canModifyTimesheets() {
        return canModifyTimesheets;
    }

    public boolean canRequestBankType() {
        return canRequestBankType;
    }

    public boolean canUseChat() {
        return canUseChat;
    }

    /**
     * Reads usePayStubs, and canUsePunch below reads usePunch; the accessor names differ from the
     * field names, so search by field when tracing a flag.
     */
    public boolean canUsePayStubs() {
        return usePayStubs;
    }

    public boolean canUsePunch() {
        return usePunch;
    }

    public boolean canViewTimesheets() {
        return canViewTimesheets;
    }

    /**
     * Compares 14 flags and five objects: enterpriseTimezone, entity, user, firstName and
     * lastName. canAddExpenses, canModifyCostDistribution, canModifyTimesheets, canViewTimesheets,
     * evaluationIdToAnswer, locale, nashi and rootUnits are left out, so two aggregations that
     * differ only in those are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof UserAggregation))
            return false;
        UserAggregation that = (UserAggregation) o;
        // User declares no equals of its own, so the user check is true only when both objects
        // hold the same User instance or both hold null.
        return usePunch == that.usePunch &&
                useAvailability == that.useAvailability &&
                useRequestVacation == that.useRequestVacation &&
                vacationsAreInMinutes == that.vacationsAreInMinutes &&
                useShiftExchange == that.useShiftExchange &&
                usePayStubs == that.usePayStubs &&
                showBank == that.showBank &&
                canUseChat == that.canUseChat &&
                canLeaveChannel == that.canLeaveChannel &&
                showDivisionSchedules == that.showDivisionSchedules &&
                canChangePunchPositionOnSchedule == that.canChangePunchPositionOnSchedule &&
                hasCommitmentToSign == that.hasCommitmentToSign &&
                canRequestBankType == that.canRequestBankType &&
                showMessages == that.showMessages &&
                Objects.equals(enterpriseTimezone, that.enterpriseTimezone) &&
                Objects.equals(entity, that.entity) &&
                Objects.equals(user, that.user) &&
                Objects.equals(firstName, that.firstName) &&
                Objects.equals(lastName, that.lastName);
    }

    public String getEnterpriseTimezone() {
        return enterpriseTimezone;
    }

    public Entity getEntity() {
        return entity;
    }

    public long getEvaluationIdToAnswer() {
        return evaluationIdToAnswer;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLocale() {
        return locale;
    }

    public List<Unit> getRootUnits() {
        return rootUnits;
    }

    public User getUser() {
        return user;
    }

    public boolean hasCommitmentToSign() {
        return hasCommitmentToSign;
    }

    /**
     * Hashes 17 of the 19 fields compared in equals, leaving out canRequestBankType and
     * showMessages. Equal objects still get equal hashes, since every hashed field is also
     * compared, and user contributes its identity hash to match the reference check in equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(enterpriseTimezone, usePunch, useAvailability, useRequestVacation, vacationsAreInMinutes,
                useShiftExchange, usePayStubs, showBank, canUseChat, canLeaveChannel, showDivisionSchedules, entity,
                user, canChangePunchPositionOnSchedule, firstName, lastName, hasCommitmentToSign);
    }

    /**
     * Uses the is... prefix, unlike the other can... accessors; this flag has no setter.
     */
    public boolean isCanChangePunchPositionOnSchedule() {
        return canChangePunchPositionOnSchedule;
    }

    public boolean isNashi() {
        return nashi;
    }

    public boolean isShowBank() {
        return showBank;
    }

    public boolean isShowDivisionSchedules() {
        return showDivisionSchedules;
    }

    public boolean isShowMessages() {
        return showMessages;
    }

    public boolean isUseAvailability() {
        return useAvailability;
    }

    public boolean isUseRequestVacation() {
        return useRequestVacation;
    }

    public boolean isUseShiftExchange() {
        return useShiftExchange;
    }

    public boolean isVacationsAreInMinutes() {
        return vacationsAreInMinutes;
    }

    public void setCanAddExpenses(boolean canAddExpenses) {
        this.canAddExpenses = canAddExpenses;
    }

    public void setCanLeaveChannel(boolean canLeaveChannel) {
        this.canLeaveChannel = canLeaveChannel;
    }

    public void setCanModifyCostDistribution(boolean canModifyCostDistribution) {
        this.canModifyCostDistribution = canModifyCostDistribution;
    }

    public void setCanModifyTimesheets(boolean canModifyTimesheets) {
        this.canModifyTimesheets = canModifyTimesheets;
    }

    public void setCanRequestBankType(boolean canRequestBankType) {
        this.canRequestBankType = canRequestBankType;
    }

    public void setCanViewTimesheets(boolean canViewTimesheets) {
        this.canViewTimesheets = canViewTimesheets;
    }

    public void setEnterpriseTimezone(String enterpriseTimezone) {
        this.enterpriseTimezone = enterpriseTimezone;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    /**
     * Accepts any long; 0 is also what an absent key yields, so the two cannot be told apart here.
     */
    public void setEvaluationIdToAnswer(long evaluationIdToAnswer) {
        this.evaluationIdToAnswer = evaluationIdToAnswer;
    }

    public void setHasCommitmentToSign(boolean hasCommitmentToSign) {
        this.hasCommitmentToSign = hasCommitmentToSign;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setNashi(boolean nashi) {
        this.nashi = nashi;
    }

    /**
     * Stores the caller's list reference as is.
     */
    public void setRootUnits(List<Unit> rootUnits) {
        this.rootUnits = rootUnits;
    }

    public void setShowBank(boolean showBank) {
        this.showBank = showBank;
    }

    public void setShowDivisionSchedules(boolean showDivisionSchedules) {
        this.showDivisionSchedules = showDivisionSchedules;
    }

    public void setShowMessages(boolean showMessages) {
        this.showMessages = showMessages;
    }

    public void setUseAvailability(boolean useAvailability) {
        this.useAvailability = useAvailability;
    }

    public void setUsePayStubs(boolean usePayStubs) {
        this.usePayStubs = usePayStubs;
    }

    public void setUsePunch(boolean usePunch) {
        this.usePunch = usePunch;
    }

    public void setUseRequestVacation(boolean useRequestVacation) {
        this.useRequestVacation = useRequestVacation;
    }

    public void setUseShiftExchange(boolean useShiftExchange) {
        this.useShiftExchange = useShiftExchange;
    }

    /**
     * Replaces the User used by equals and hashCode, so changing it on an object already used as a
     * hash set entry or map key moves it to a different hash.
     */
    public void setUser(User user) {
        this.user = user;
    }

    public void setVacationsAreInMinutes(boolean vacationsAreInMinutes) {
        this.vacationsAreInMinutes = vacationsAreInMinutes;
    }
}
