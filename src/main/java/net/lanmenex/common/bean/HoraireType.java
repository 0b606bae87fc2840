/*
 * Lists the kinds of schedule entry, each carrying a long code and a short code.
 */
package net.lanmenex.common.bean;

public enum HoraireType
{
    TRAVAIL            ( "TRAVAIL"            , "T"  ),
    FERIE              ( "FERIE"              , "F"  ),
    CONGE_SANS_SOLDE   ( "CONGE_SANS_SOLDE"   , "C"  ),
    ENTRAINEMENT       ( "ENTRAINEMENT"       , "E"  ),
    FORMATION          ( "FORMATION"          , "O"  ),
    VACANCE            ( "VACANCE"            , "V"  ),
    CONGE_AVEC_SOLDE   ( "CONGE_AVEC_SOLDE"   , "S"  ),
    BANK_TYPE          ( "BANK_TYPE"          , "BT" );


    /**
     * For every constant listed this equals the constant's own name, so getCode() matches name().
     */
    private String m_Code;
    /**
     * One letter for each kind except BANK_TYPE, which uses two.
     */
    private String m_ShortCode;

    private HoraireType(String code, String shortCode)
    {
        m_Code      = code;
        m_ShortCode = shortCode;
    }

    public String getCode()
    {
        return m_Code;
    }

    public String getShortCode()
    {
        return m_ShortCode;
    }

}
