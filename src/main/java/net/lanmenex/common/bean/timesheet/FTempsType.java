package net.lanmenex.common.bean.timesheet;

/**
 * Gson reads and writes these constants by name(), not by code or shortCode.
 */
public enum FTempsType {
    TRAVAIL("TRAVAIL", "T"),
    ENTRAINEMENT("ENTRAINEMENT", "E"),
    JOUR1CSST("JOUR1CSST", "A"),
    /**
     * This constant's code is ABSAUTH, not its name, so code lookups cannot assume code equals
     * name().
     */
    ABSAUTHNONPAYE("ABSAUTH", "B"),
    ABSAUTHPAYE("ABSAUTHPAYE", "C"),
    ABSNONAUTH("ABSNONAUTH", "D"),
    ABSMALPAYE("ABSMALPAYE", "G"),
    ABSMALNONPAYE("ABSMALNONPAYE", "H"),
    ABSDECPAYE("ABSDECPAYE", "I"),
    ABSDECNONPAYE("ABSDECNONPAYE", "J"),
    ABSFAM("ABSFAM", "K"),
    /**
     * Short codes are unique across constants; K2 differs from ABSFAM's K.
     */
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
        // A null type throws NullPointerException. The default branch is reached only by a
        // constant added without its own case.
        return switch (type) {
            case TRAVAIL -> 2131951633;
            case ABSAUTHPAYE -> 2131951617;
            case ABSAUTHNONPAYE -> 2131951616;
            case ABSDECPAYE -> 2131951619;
            case ABSDECNONPAYE -> 2131951618;
            case ABSFAM -> 2131951620;
            case ABSFAM_PAID -> 2131951621;
            case ABSMALPAYE -> 2131951623;
            case ABSMALNONPAYE -> 2131951622;
            case ABSNONAUTH -> 2131951624;
            case BANK_TYPE -> 2131951625;
            case CONGE_AVEC_SOLDE -> 2131951626;
            case ENTRAINEMENT -> 2131951628;
            case FERIE -> 2131951629;
            case FORMATION -> 2131951630;
            case JOUR1CSST -> 2131951631;
            case OTHER -> 2131951632;
            case UNION_RELATED -> 2131951634;
            case VACANCE -> 2131951635;
            default -> 2131952467;
        };
    }
}
