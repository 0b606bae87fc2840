package net.lanmenex.common.util;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.atomic.AtomicBoolean;

import net.lanmenex.common.ExchangeWithServer;
import net.lanmenex.common.FlagFileManager;
import net.lanmenex.common.R;
import net.lanmenex.common.ServerUnavailableException;
import net.lanmenex.common.SiteNotFoundException;
import net.lanmenex.common.bean.SiteType;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam.TimeoutType;

/**
 * This class resolves and stores the location of the application context for each user.
 */
public class UserApplicationContext {
    public final static String UNKNOWN_USER_NAME = "unknown";
    private final static Object lockWriteSite = new Object();
    private final static String LOG_TAG = UserApplicationContext.class.getName();
    public static AtomicBoolean VPN_PRIVATE = new AtomicBoolean(false);
    private final static String LOG_EMAIL_Desjardins = "team@employer-b.example";
    private final static String LOG_EMAIL_Nethris = "team@payroll-a.example";
    private final static String LOG_EMAIL_DEFAULT = "helpdesk@vendor.example";
    /**
     * Get the application context url of the specified user with the read timeout.
     *
     * @param login
     *            logged user
     * @return null if the user is null or unknown
     * @throws ServerUnavailableException
     * @throws SiteNotFoundException
     */
    public static String applicationContextUrl(String login, Context context) throws ServerUnavailableException, SiteNotFoundException{

        return applicationContextUrl(login, TimeoutType.READ, context);
    }
    /**
     * Ask the site finder for the server site of the user and store it.
     *
     * @param login
     * @param timeoutType
     * @return the server site, ending with "/"
     * @throws ServerUnavailableException
     * @throws SiteNotFoundException
     */
    private static String findServer(String login, TimeoutType timeoutType, Context context) throws ServerUnavailableException, SiteNotFoundException{
        Log.d(LOG_TAG, "requesting server site for user " + login);
        ConnectionParam param = new ConnectionParam.Builder()
                .action("retrieveUser")
                .timeoutType(timeoutType)
                .applicationContext(siteUrl(context))
                .language(context.getResources().getString(R.string.language))
                .domain(context.getResources().getString(R.string.domain_key))
                .build();
        InAttributesAnswerBasic serverRequest = new InAttributesAnswerBasic(param, false);
        serverRequest.setAttribute("username", login);
        serverRequest.setAttribute("et", "Mobile");
        serverRequest.setAttribute("json", "true");
        ExchangeWithServer exchangeWithServer = new ExchangeWithServer();
        int retry = 0;
        JSonResult<String> url = null;
        while( url == null && ++retry <3){
            exchangeWithServer.executePost(serverRequest);
            url = (JSonResult<String>) serverRequest.getResult().getPayLoad();
        }
        if (url == null) {
            FirebaseCrashlytics logger = FirebaseCrashlytics.getInstance();
            logger.recordException(new RuntimeException(" Site-finder no answer " + " : " + login));
            throw new ServerUnavailableException(serverRequest.getResult().getHttpCode(), param.getLanguage());
        } else if (!url.isSuccess()) {
            FirebaseCrashlytics logger = FirebaseCrashlytics.getInstance();
            logger.recordException(new IllegalAccessError(" Important: site-finder failure for user " + " : " + login));
            throw new SiteNotFoundException("site-finder failure to find user " + login);
        }
        String finalUrl = url.getData();
        if (!finalUrl.endsWith("/")) {
            finalUrl = finalUrl + "/";
        }
        Log.d(LOG_TAG, finalUrl);
        UserApplicationContext.storeSite(finalUrl, login, context);

        return finalUrl;
    }

    /**
     * Decrypt the site of a stored site type.
     *
     * @param siteType
     * @return null if there is no stored site
     * @throws StringEncrypter.EncryptionException
     */
    private static String getSiteUrl(SiteType siteType) throws StringEncrypter.EncryptionException {
        if (siteType == null || siteType.getSite() == null) {
            return null;
        } else {
            StringEncrypter encrypter = new StringEncrypter("DESede", UnsupportedClassVersionError.class.getName());
            return encrypter.decrypt(siteType.getSite());
        }
    }

    /**
     * Get the stored server site.
     */
    public static SiteType getStoredSite(Context context) {
        FlagFileManager storeApplicationContext = new FlagFileManager();
        return storeApplicationContext.loadObjectStored(SiteType.class, context, NullPointerException.class);
    }

    public static String getSupportEmail(String user, Context context){
        try {
            String applicationContext =  applicationContextUrl(user,context);
            if(applicationContext.contains("payroll-a")) {
                return LOG_EMAIL_Nethris;
            }
            else if(applicationContext.contains("site-b.vendor")){
                return LOG_EMAIL_Desjardins;
            }else{
                return LOG_EMAIL_DEFAULT;
            }
        }catch(Exception e){
            Log.e(LOG_TAG, "default support email " );
        }
        return LOG_EMAIL_DEFAULT;
    }

    /**
     * Url of the site finder.
     */
    public static String siteUrl(Context context) {
        return context.getResources().getString(R.string.siteEmlaw);
    }

    /**
     * Store the encrypted server site for a particular user.
     *
     * @param url
     * @param user
     *            logged user
     */
    private static void storeSite(String url, String user, Context context) {
        synchronized (lockWriteSite) {
            FlagFileManager storeApplicationContext = new FlagFileManager();
            try {
                StringEncrypter encrypter = new StringEncrypter("DESede", UnsupportedClassVersionError.class.getName());
                SiteType siteType = new SiteType(user, encrypter.encrypt(url));
                storeApplicationContext.storeObject(siteType, context, NullPointerException.class);
            } catch (Exception exception) {
                FirebaseCrashlytics logger = FirebaseCrashlytics.getInstance();
                logger.log("saving site for user " + user);

                logger.recordException(exception);
            }
        }

    }


    /**
     * Get the application context url of the specified user: the VPN or local
     * development url when set, else the stored site, else the one from the site finder.
     *
     * @param login
     *            logged user
     * @param timeoutType
     *            timeout used when asking the site finder
     * @return null if the user is null or unknown
     * @throws ServerUnavailableException
     * @throws SiteNotFoundException
     */
    public static String applicationContextUrl(String login, TimeoutType timeoutType, Context context) throws ServerUnavailableException, SiteNotFoundException {
        if (login == null) {
            return null;
        }
        if (UNKNOWN_USER_NAME.equals(login)) {
            return null;
        }
        String url;
        Log.d(LOG_TAG, "getting applicationContextUrl for:" + login );
        if(VPN_PRIVATE.get()){
            String vpnUrl = context.getResources().getString(R.string.vpnContextEmlaw);
            Log.d(LOG_TAG, "==========VPN================" );
            return vpnUrl;
        }
        String devLocalApplicationContext = context.getResources().getString(R.string.url_dev_local_context);
        if(devLocalApplicationContext.startsWith("http://192.168") ) {
            Log.d(LOG_TAG, "==========LOCAL================" );
            return devLocalApplicationContext;
        }
        SiteType storedSite = UserApplicationContext.getStoredSite(context);
        if (storedSite != null && login.equals(storedSite.getUsername()) && !StringUtil.isEmpty(storedSite.getSite())) {
            try {
                Log.d(LOG_TAG, "getting local site for " + login);
                url = UserApplicationContext.getSiteUrl(storedSite);
            } catch (StringEncrypter.EncryptionException exception) {
                FirebaseCrashlytics logger = FirebaseCrashlytics.getInstance();
                logger.log("decrypting site for user " + login);
                throw new RuntimeException(exception);
            }
        } else {
            Log.d(LOG_TAG, "looking for site for " + login);
            url = UserApplicationContext.findServer(login, timeoutType, context);
        }
        Log.d(LOG_TAG, "========= PROD =========" );
        return url;
    }

}
