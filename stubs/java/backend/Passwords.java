// Backend replacement for the app's server (a stand-in used by the tests and for trying the app on
// this machine): the password scheme the app uses, DESede over the first 24 bytes of a text key
// (ECB/PKCS5Padding), Base64 without line wraps. Written from the app's callers, not copied.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public final class Passwords {

    /** Key of the login password (the class name the app uses as its key text). */
    public static final String LOGIN_KEY = "java.lang.UnsupportedClassVersionError";

    private Passwords() {
    }

    public static String decrypt(String base64, String keyText) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(Cipher.DECRYPT_MODE, key(keyText));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64.trim())), StandardCharsets.UTF_8);
    }

    /** The clear text of an encrypted value, or null when it cannot be decrypted. */
    public static String decryptOrNull(String base64, String keyText) {
        if (base64 == null) {
            return null;
        }
        try {
            return decrypt(base64, keyText);
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKey key(String keyText) throws Exception {
        byte[] bytes = Arrays.copyOf(keyText.getBytes(StandardCharsets.UTF_8), 24);
        return SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(bytes));
    }
}
