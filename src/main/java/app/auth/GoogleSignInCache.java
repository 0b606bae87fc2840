/*
 * Looks up a saved Google sign-in account in a shared-preferences file in two reads. The first
 * read gets the default account's identifier. The second read gets the JSON stored under a key
 * built from that identifier, which is then converted to an account. One shared instance is
 * created lazily under a static lock. Each preference read is guarded by a per-instance lock.
 */
package app.auth;

import com.google.android.gms.common.internal.Preconditions;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

/**
 * Reads the saved default Google sign-in account from shared preferences.
 */
public class GoogleSignInCache {
    private final Lock lock = new ReentrantLock();
    private final SharedPreferences prefs;
    private static final Lock sLock = new ReentrantLock();
    private static GoogleSignInCache sInstance = null;

    GoogleSignInCache(Context paramContext) {
        this.prefs = paramContext.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /**
     * The instance is built from the application context, so the cached object never keeps the
     * caller's own context. Later calls return the first instance whatever context they pass.
     */
    public static GoogleSignInCache getInstance(Context paramContext) {
        Preconditions.checkNotNull(paramContext);
        sLock.lock();
        try {
            if (sInstance == null)
                sInstance = new GoogleSignInCache(paramContext.getApplicationContext());
            GoogleSignInCache localGoogleSignInCache = sInstance;
            return localGoogleSignInCache;
        } finally {
            sLock.unlock();
        }

    }

    /**
     * Joins the two parts with a colon, sizing the builder exactly. For example,
     * ("googleSignInAccount", "abc") has capacity 19 + 1 + 3 = 23 and yields
     * "googleSignInAccount:abc".
     */
    private static final String makeKey(String paramString1, String paramString2) {
        int i = paramString1.length();
        int j = ":".length();
        String str = "".valueOf(paramString2);
        int k = str.length();
        StringBuilder localStringBuilder = new StringBuilder(i + j + k);
        localStringBuilder.append(paramString1);
        localStringBuilder.append(":");
        localStringBuilder.append(paramString2);
        return localStringBuilder.toString();
    }

    /**
     * Returns null when no default identifier is stored, when it is empty, when no entry exists
     * under the derived key, or when the conversion throws JSONException, which is swallowed.
     */
    public GoogleSignInAccount getSavedDefaultGoogleSignInAccount() {
        GoogleSignInAccount localGoogleSignInAccount = null;
        String str1 = getValue("defaultGoogleSignInAccount");
        if (!TextUtils.isEmpty(str1)) {
            String str2 = getValue(makeKey("googleSignInAccount", str1));
            if (str2 != null) {
                try {
                    GoogleSignInAccount localGoogleSignInAccount2 = GoogleSignInAccount.zab(str2);
                    localGoogleSignInAccount = localGoogleSignInAccount2;
                } catch (JSONException localJSONException) {
                }
            }
        }
        return localGoogleSignInAccount;
    }

    /**
     * Returns null for an absent key, since null is passed as the default to getString.
     */
    protected final String getValue(String paramString) {
        this.lock.lock();
        try {
            String str = this.prefs.getString(paramString, null);
            return str;
        } finally {
            this.lock.unlock();
        }
    }
}
