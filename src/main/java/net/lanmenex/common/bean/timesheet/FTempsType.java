/*
 * Lists the kinds of time a timesheet entry can record, each with a long code and a short code of
 * one or two letters, and maps each kind to the Android string resource for its label. The short
 * codes are all distinct, so any one of them identifies a single constant.
 */
package net.lanmenex.common.bean.timesheet;
import net.lanmenex.R;

public enum FTempsType {
    TRAVAIL("TRAVAIL", "T"),
    ENTRAINEMENT("ENTRAINEMENT", "E"),
    JOUR1CSST("JOUR1CSST", "A"),
    /**
     * The code here is ABSAUTH, not the constant name, so a lookup by getCode() and one by name()
     * give different strings for this constant only.
     */
    ABSAUTHNONPAYE("ABSAUTH", "B"),
    ABSAUTHPAYE("ABSAUTHPAYE", "C"),
    ABSNONAUTH("ABSNONAUTH", "D"),
    ABSMALPAYE("ABSMALPAYE", "G"),
    ABSMALNONPAYE("ABSMALNONPAYE", "H"),
    ABSDECPAYE("ABSDECPAYE", "I"),
    ABSDECNONPAYE("ABSDECNONPAYE", "J"),
    ABSFAM("ABSFAM", "K"),
    ABSFAM_PAID("ABSFAM_PAID", "K2"),
    FERIE("FERIE", "F"),
    VACANCE("VACANCE", "V"),
    FORMATION("FORMATION", "L"),
    CONGE_AVEC_SOLDE("CONGE_AVEC_SOLDE", "S"),
    OTHER("OTHER", "O"),
    UNION_RELATED("UNION_RELATED", "UR"),
    BANK_TYPE("BANK_TYPE", "BT");

    private String code;
    private String shortCode;

    FTempsType(String code, String shortCode) {
        this.code = code;
        this.shortCode = shortCode;
    }

    public String getCode() {
        return code;
    }

    public String getShortCode() {
        return shortCode;
    }

    // Returns the Android string resource id of the type's label.
    public static int textResourceId(FTempsType type) {
        // The cases list all nineteen constants, so default is reached only by a constant added
        // later without its own case; a null type throws NullPointerException at the switch
        // instead of reaching default.
        return switch (type) {
            case TRAVAIL -> R.string.TRAVAIL;
            case ABSAUTHPAYE -> R.string.ABSAUTHPAYE;
            case ABSAUTHNONPAYE -> R.string.ABSAUTHNONPAYE;
            case ABSDECPAYE -> R.string.ABSDECPAYE;
            case ABSDECNONPAYE -> R.string.ABSDECNONPAYE;
            case ABSFAM -> R.string.ABSFAM;
            case ABSFAM_PAID -> R.string.ABSFAM_PAID;
            case ABSMALPAYE -> R.string.ABSMALPAYE;
            case ABSMALNONPAYE -> R.string.ABSMALNONPAYE;
            case ABSNONAUTH -> R.string.ABSNONAUTH;
            case BANK_TYPE -> R.string.BANK_TYPE;
            case CONGE_AVEC_SOLDE -> R.string.CONGE_AVEC_SOLDE;
            case ENTRAINEMENT -> R.string.ENTRAINEMENT;
            case FERIE -> R.string.FERIE;
            case FORMATION -> R.string.FORMATION;
            case JOUR1CSST -> R.string.JOUR1CSST;
            case OTHER -> R.string.OTHER;
            case UNION_RELATED -> R.string.UNION_RELATED;
            case VACANCE -> R.string.VACANCE;
            default -> R.string.unknown_type;
        };
    }
}
