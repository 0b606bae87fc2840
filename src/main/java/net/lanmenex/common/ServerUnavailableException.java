/*
 * Checked exception for failed server contact, carrying a numeric reason code and a language code
 * that together choose its text: English through getMessage, French or English through
 * getLocalizedMessage.
 */
package net.lanmenex.common;

public class ServerUnavailableException extends Exception {
    public final static int READ_BUTY_ARRAY_EXCEPTION_CODE = 1000;
    public final static int HTTP_UNAVAILABLE = 503;
    public final static int HTTP_MOVED_TEMP = 302;
    private final int reasonCode;
    private final String languageCode;

    public ServerUnavailableException(int reasonCode, String languageCode) {
        // The message handed to Exception is always the English text, whatever languageCode holds.
        super(getDefaultMessage(reasonCode));
        this.reasonCode = reasonCode;
        this.languageCode = languageCode;
    }

    /**
     * Only 302 and 1000 get their own text; every other code, 503 included, gets the generic one.
     */
    private static String getDefaultMessage(int reasonCode) {
        if (reasonCode == HTTP_MOVED_TEMP)
            return "Seems that your Wi-Fi network blocks Internet access";
        else if (reasonCode == READ_BUTY_ARRAY_EXCEPTION_CODE)
            return "Information is not readable";
        else
            return "Server is unavailable";
    }

    @Override
    public String getLocalizedMessage() {
        // A null code, or any code not starting with lowercase "fr", uses the English text, so
        // "fr-CA" gives French but "FR" does not.
        if (languageCode != null && languageCode.startsWith("fr")) {
            if (reasonCode == HTTP_MOVED_TEMP)
                return "Il semble que votre réseau Wi-Fi bloque l'accès à Internet";
            else if (reasonCode == READ_BUTY_ARRAY_EXCEPTION_CODE)
                return "L'information est corrompu";
            else
                return "Erreur de connexion";
        } else
            return getDefaultMessage(reasonCode);
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
