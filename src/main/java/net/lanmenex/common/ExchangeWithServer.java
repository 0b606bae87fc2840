/*
 * Sends POST requests to a server address built from the connection parameters' app context plus
 * action name, and hands the status code and body back to the InOutValues object that describes
 * the request. executePost is the entry point: it calls post, retries once on an unavailable
 * server for the default timeout type, and signs in again after a 401 before repeating the call.
 * Session state lives in the process-wide default CookieHandler: a successful "loginAction"
 * response installs a fresh CookieManager, and later session-bound requests read their Cookie,
 * X-XSRF-TOKEN and ETag headers from it. A separate helper downloads a URL's bytes with a plain
 * GET.
 */
package net.lanmenex.common;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.json.JsonManager;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.Header;
import net.lanmenex.common.util.InAtributesAnswerWithJson;
import net.lanmenex.common.util.InOutValues;
import net.lanmenex.common.util.StringUtil;

public class ExchangeWithServer {

    private static final String X_XSRF_TOKEN="X-XSRF-TOKEN";
    /**
     * Response header read by readCookies; the request header is written as the literal "Cookie"
     * in putCookies.
     */
    private static final String COOKIE_HEADER="Set-Cookie";// "Cookie", "Set-Cookie"
    /**
     * Request header that carries the JSESSIONID cookie value found by etagValue.
     */
    private static final String ETAG="ETag";
    /**
     * Request header set to the device's default time zone ID.
     */
    private static final String TIMEZONE="tz";
    private static final String ACCEPT_LANGUGE_HEADER="Accept-Language";  // is setting in the ConnectionParam
    private static final String HTTP_ONLY = "HttpOnly";
    private static final String SECURE = "secure";
    private static final String patternHostname = "[a-zA-Z0-9-]+\\.{1}";

    private final String LOG_TAG=getClass().getSimpleName();

    /**
     * Default timeouts are 30000 ms read and 32000 ms connect; with TIMEOUT_INCREASE_TIMES they
     * become 120000 ms and 128000 ms, and LIMITED uses 20000 ms read and 21000 ms connect.
     */
    private static final int READ_TIMEOUT_MS = 30000;
    private static final int CONNECTION_TIMEOUT_MS = READ_TIMEOUT_MS + 2000;
    private static final int LIMITED_TIMEOUT_MS = 20000;
    private static final int TIMEOUT_INCREASE_TIMES = 4;


    /**
     * Sends the exception to Crashlytics along with the action, the current time and whether this
     * was the final failure; any error from Crashlytics is swallowed so reporting never interrupts
     * the request flow.
     */
    private void logException(Exception e, InOutValues<?> generateTimetable, boolean lastCall) {
        try {
            com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
            crashlytics.log(e.getClass().getName() + " for action "
                    + generateTimetable.getConnectionParam().getAction() + " at " + Calendar.getInstance().getTime() +" " +
                    " last call? " +lastCall);
            crashlytics.recordException ( e );
        }catch (Exception ignore){
            // firebase.crashlytics not available
        }
     }


    /**
     * send a POST request.
     *
     * @param expectedResponse include expected response classes.
     * @param timeWrite if true the timeouts are TIMEOUT_INCREASE_TIMES times higher
     *
     */
    private <T> void post(InOutValues<T> expectedResponse, boolean timeWrite) throws ServerUnavailableException {
        final String httpPost = "POST";
        Log.d(LOG_TAG,"execute post for "+expectedResponse.getConnectionParam().getAction());
        // Set before any check can fail, and measurementEnd is set in the finally block, so the
        // measured time covers failed calls too.
        expectedResponse.getConnectionParam().measurementStart = System.currentTimeMillis();
        String appContext = expectedResponse.getConnectionParam().getAppContext();

        // An IllegalAccessError here is treated by executePost like a 401: it signs in and posts
        // again, and a second failure escapes to the caller.
        if ( StringUtil.isEmpty(appContext)){
            throw new IllegalAccessError("no site for user:"+(expectedResponse.getConnectionParam().getUserInfo() ==null ? "null" :expectedResponse.getConnectionParam().getUserInfo().getUsername()));
        }
        if (!appContext.endsWith("/")) appContext=appContext.concat("/");
        appContext = appContext.concat(expectedResponse.getConnectionParam().getAction());

        OutputStream output = null;
        InputStream toBeRead=null;
        HttpURLConnection connection = null;
        URL requestPermission = null;

        try {
            requestPermission = new URL(appContext);
            // plain http only for these local network addresses
            if (appContext.startsWith("http://192.168.1.") || appContext.startsWith("http://192.168.10.")  || appContext.startsWith("http://192.168.178.") || appContext.startsWith("http://192.168.19.") ) {
                // Only URLs with these exact prefixes may use plain HTTP; every other address is
                // cast to HttpsURLConnection, so it must be an https URL.
                connection = (HttpURLConnection) requestPermission.openConnection();
                Log.d(LOG_TAG,"HTTP "+connection.getClass().getName());
            }else{
                connection = (HttpsURLConnection) requestPermission.openConnection();
                Log.d(LOG_TAG,"HTTPS "+connection.getClass().getName());
            }
            // LIMITED takes precedence, so a caller that passes timeWrite=true still gets the
            // 20-second limits for a LIMITED request.
            if (expectedResponse.getConnectionParam().getTimeoutType() ==
            ConnectionParam.TimeoutType.LIMITED ){
                Log.d(LOG_TAG,"TIMEOUT INCREASE");
                connection.setReadTimeout(LIMITED_TIMEOUT_MS);
                connection.setConnectTimeout(LIMITED_TIMEOUT_MS + 1000);
            }else if (timeWrite){
                Log.d(LOG_TAG,"TIMEOUT INCREASE");
                connection.setReadTimeout(READ_TIMEOUT_MS * TIMEOUT_INCREASE_TIMES);
                connection.setConnectTimeout(CONNECTION_TIMEOUT_MS * TIMEOUT_INCREASE_TIMES);
            }else{
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
            }
            connection.setRequestMethod(httpPost);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            String etag = etagValue();
            if (etag != null) connection.setRequestProperty(ETAG,etag);
            connection.setRequestProperty(TIMEZONE, TimeZone.getDefault() == null ? "" : TimeZone.getDefault().getID());
            connection.setRequestProperty(ACCEPT_LANGUGE_HEADER, expectedResponse.getConnectionParam().getLanguage());

            // Extra headers are set after the defaults, so a header with the same name replaces
            // the tz or Accept-Language value.
            Map<Header, String> additionalHeaders = expectedResponse.headers();
            if (additionalHeaders != null) {
                for (Map.Entry<Header, String> entry : additionalHeaders.entrySet()) {
                    connection.setRequestProperty((entry.getKey()).getHeaderName(), entry.getValue());
                }
            }
            // Can throw IllegalAccessError when a session-bound request finds no cookie manager,
            // which sends executePost into its sign-in path.
            putCookies(expectedResponse, connection);

            Log.d(LOG_TAG,"get stream  ");
            String postParameters = expectedResponse.getPostParameters();
            // Fixed-length streaming needs the body length before writing; with no parameters the
            // length is 0 and an empty body is still sent.
            int writeByteChunkSize = 0;
            if (postParameters != null) writeByteChunkSize = postParameters.getBytes().length;
            connection.setFixedLengthStreamingMode(writeByteChunkSize);
            output = connection.getOutputStream();
            Log.d(LOG_TAG," stream  is present");

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
            if (postParameters != null) writer.write(postParameters);
            writer.flush();
            writer.close();

            connection.connect();
            // A 401 becomes IllegalAccessError rather than a ServerUnavailableException, so that
            // executePost signs in and repeats the request instead of reporting a failure.
            if (connection.getResponseCode() == 401) {// HTTP_UNAUTHORIZED 401
                throw new IllegalAccessError("login required: " + connection.getResponseCode() + " for action: " + expectedResponse.getConnectionParam().getAction());
            }
            if (connection.getResponseCode() == 503) {// HTTP_UNAVAILABLE 503
                throw new ServerUnavailableException(503,expectedResponse.getConnectionParam().getLanguage());
            }

            // responses >= 400 are read from the error stream
            if ( connection.getResponseCode() < 400 ){
                // The response body is read first, because the host comparison below relies on
                // connection.getURL() reporting the final URL after any redirect.
                toBeRead = connection.getInputStream();
                // not allowed to be redirected to other servers
                if (!requestPermission.getHost().equals(connection.getURL().getHost())) {
                    throw new ServerUnavailableException(302,expectedResponse.getConnectionParam().getLanguage());
                }
                // Session cookies are taken only from successful responses on the original host.
                readCookies(expectedResponse, connection);

                // the response is either binary or a json delivered in the attribute of the json
                if (expectedResponse.expectsRawResult()){
                    byte[] answerBack =inputByteStream(toBeRead);
                    Log.d(LOG_TAG,"action:"+expectedResponse.getConnectionParam().getAction()+" response code:"+connection.getResponseCode());
                    expectedResponse.fillInRawResponse(connection.getResponseCode(),answerBack);
                    return;
                }
            }else {
                toBeRead = connection.getErrorStream();
            }
            // getErrorStream can return null when the error has no body, which is turned into an
            // empty string.
            String jsonResponse = toBeRead == null ? "" : inputStreamToString(toBeRead, Charset.forName("utf8"));
            // inputStreamToString returns null on a read failure; throwing IOException routes that
            // into the ServerUnavailableException mapping below.
            if (jsonResponse == null) throw new IOException("response body could not be read completely");
            Log.d(LOG_TAG,"action:"+expectedResponse.getConnectionParam().getAction()+" response code:"+connection.getResponseCode());
            expectedResponse.fillInResponseResult(connection.getResponseCode(), jsonResponse);

        }catch (IOException e){
            Log.e(LOG_TAG, " connection url invalid or connection refused", e);
            // I/O failures are reported with code 1000 for raw requests and 503 for JSON requests;
            // other runtime exceptions are not caught here.
            throw new ServerUnavailableException(expectedResponse.expectsRawResult() ? 1000 : 503,
                    expectedResponse.getConnectionParam().getLanguage()
            );//HTTP 503

        }finally {
            expectedResponse.getConnectionParam().measurementEnd = System.currentTimeMillis();
            if (null != toBeRead) {
                try {
                    toBeRead.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if(null != output) {
                try {
                    output.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            // connection is still null when the URL could not be built; the broad catch also
            // absorbs that case.
            try {
                connection.disconnect();
            }catch (Exception ignore){
                // ignore
            }
        }
    }

    /**
     * Only a "loginAction" response replaces the session: a new CookieManager becomes the process
     * default before the headers are checked, so a login response without Set-Cookie leaves an
     * empty store. The first cookie of each header is stored under a null URI. Any exception stops
     * the loop and leaves the store partly filled.
     */
    private void readCookies(InOutValues<?> expectedResponse, HttpURLConnection connection) {
        try {
            if (expectedResponse.getConnectionParam().getAction().equals("loginAction")) {
                CookieManager manager = new CookieManager();
                java.net.CookieHandler.setDefault(manager);
                List<String> headerFields = connection.getHeaderFields().get(COOKIE_HEADER);
                if (headerFields == null) return;
                for (String header : headerFields) {
                    Log.d(LOG_TAG, "read cookie");
                    manager.getCookieStore().add(null, (HttpCookie.parse(header)).get(0));
                }
            }
        }catch (Exception ignore){
            // errors while reading the cookies are ignored
        }
    }

    /**
     * put the cookies and the XSRF token from the cookie store into the request
     *
     * @param expectedResponse tells whether the request depends on the session
     * @param connection is the http server connection
     */
    protected void putCookies(InOutValues<?> expectedResponse, HttpURLConnection connection) {


        Log.d(LOG_TAG,"put cookies...");
        // Requests that do not depend on the session get no Cookie, XSRF or other session headers
        // from this method.
        if (! expectedResponse.dependsOnSession()) {
            Log.d(LOG_TAG,"none needed");
            return;
        }

        // No default handler means there has been no successful login in this process, which is
        // signalled as a sign-in requirement.
        CookieManager manager = (CookieManager) java.net.CookieHandler.getDefault();
        if (manager == null){
            throw new IllegalAccessError("the cookie manager has expired - login is required");
        }
        // With an empty store no Cookie header is set at all.
        if (manager.getCookieStore().getCookies().size() > 0) {
            Iterator<HttpCookie> iterator = manager.getCookieStore().getCookies().iterator();
            StringBuilder sb = new StringBuilder();
            HttpCookie cookie = null;
            while (iterator.hasNext()) {
                cookie = iterator.next();
                try {
                    // XSRF cookies are sent as a request header rather than in Cookie; if several
                    // match, the last one set wins.
                    if (cookie.getName().startsWith(X_XSRF_TOKEN)) {
                        connection.setRequestProperty(X_XSRF_TOKEN, cookie.getValue());
                    } else {
                        // Separates cookies with ";". Nothing is added before the first cookie,
                        // because the builder is still empty at that point.
                        if (sb.length() > 1) {
                            sb.append(";");
                        }
                        cookie.setSecure(true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            cookie.setHttpOnly(true);
                        }
                        // A cookie parsed from Set-Cookie prints as name=value, so JSESSIONID=abc
                        // with path /app adds "JSESSIONID=abc;path=/app;HttpOnly;secure".
                        sb.append(cookie);
                        if (!StringUtil.isEmpty(cookie.getPath())) {
                            sb.append(";");
                            sb.append(String.format("path=%s", cookie.getPath()));
                        }
                        sb.append(";");
                        sb.append(HTTP_ONLY);
                        sb.append(";");
                        sb.append(SECURE);
                    }
                }catch (Exception e){
                    // A failure on one cookie is reported and the loop continues with the next
                    // one, so the header may contain only part of that cookie's text.
                    com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
                    crashlytics.log("exception for cookie "+(cookie == null ? "null cookie" : cookie.getName())
                    );
                    crashlytics.recordException ( e );
                }
            }
            String cookieHeaderValue = sb.toString();
            Log.d(LOG_TAG, "put cookies");
            connection.setRequestProperty("Cookie", cookieHeaderValue);
        } // if
    }
    /**
     * Returns the value of the first cookie whose name is JSESSIONID in any letter case. It
     * returns null when there is no such cookie or no cookie manager; in the second case the
     * exception from the null manager is caught.
     */
    private String etagValue() {
        String etag=null;
        try {
            CookieManager manager = (CookieManager) java.net.CookieHandler.getDefault();
            if (manager.getCookieStore().getCookies().size() > 0) {

                for (HttpCookie cookie : manager.getCookieStore().getCookies()) {
                    if ("JSESSIONID".equals(cookie.getName().toUpperCase())) {
                        etag = cookie.getValue();
                        break;
                    }
                }
            }
        }catch (Exception e){
            etag = null;// no cookie manager available
        }
        return etag;
    }

    /**
     * readLine drops the line breaks and the lines are joined without separators, so multi-line
     * bodies arrive as one line. Literal two-character \n and \t sequences are then expanded, and
     * one pair of enclosing quotes is stripped. The method returns null only when reading fails.
     */
    private String inputStreamToString(InputStream in, Charset encoding) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(in, encoding));
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            return null;
        }
        String s = sb.toString();
        // Repeats until no literal \n or \t remains; \n becomes the platform line separator and \t
        // becomes two spaces.
        while (s.contains("\\n") || s.contains("\\t")) {
            s = s.replace("\\n", System.getProperty("line.separator"));
            s = s.replace("\\t", "  ");
        }

        // a body sent as one quoted JSON string loses one level of escaping: \", \\ and \/ stand for ", \ and /
        if (s.startsWith("\"")) s = s.replaceAll("\\\\([\"\\\\/])", "$1");
        // An empty body is returned unchanged, because charAt(0) would throw.
        if (s.length() == 0) {
            return s;
        } else {
            try{
                // Strips one leading and one trailing quote, e.g. "ok" in quotes becomes ok. A
                // body of a single quote becomes empty after the first step; charAt(-1) then
                // throws, and the catch returns "".
                if (s.charAt(0) == '"') s = s.substring(1);
                if (s.charAt(s.length() - 1) == '"') s = s.substring(0, s.length() - 1); // remove the trailing quote
                return s;
            }catch (IndexOutOfBoundsException e){
                return "";
            }
        }
    }

    /**
     * Reads the URL with a plain GET in 4096-byte chunks and returns null on any I/O error; none
     * of the session headers or timeouts used by post apply here.
     */
    public byte[] downloadUrl(URL toDownload) {
        byte[] result ;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        byte[] chunk = new byte[4096];
        int bytesRead;
        try (InputStream stream = toDownload.openStream()) {

            // The loop stops on -1 at the end of the stream, and also on a read of 0 bytes.
            while ((bytesRead = stream.read(chunk)) > 0) {
                outputStream.write(chunk, 0, bytesRead);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, " connection url invalid or connection refused", e);
            return null;
        }
        result = outputStream.toByteArray();
        try {
            outputStream.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "error on closing output stream ", e);
        }
        return result;
    }

    /**
     * @param response is an instance for the json string and
     *                 the implementation details related
     *                 the returned code.
     */
    public void executePost(InOutValues<?> response) {
        // WRITE requests use the longer timeouts from the first attempt.
        boolean increasedTimeout=false;
        ConnectionParam connectionParam = response.getConnectionParam();
        if (connectionParam.getTimeoutType() == ConnectionParam.TimeoutType.WRITE ){
            increasedTimeout = true;
        }
        try {
            try {
                post(response, increasedTimeout);
            } catch (ServerUnavailableException e) {
                Log.e(LOG_TAG, " timeout - retry once ");

                // a timeout, retry once
                if ( connectionParam.getTimeoutType() ==
                        ConnectionParam.TimeoutType.LIMITED){
                    throw e;
                }else if ( connectionParam.getTimeoutType() ==
                        ConnectionParam.TimeoutType.WRITE ){
                    throw e;
                }

                try {
                    post(response, true);
                } catch (IllegalAccessError retryError) {
                    Log.e(LOG_TAG, " no access - the user is not signed-in ", retryError);
                    if (response.dependsOnSession()) signIn(connectionParam);
                    post(response, true);
                }
                logException(e, response, false);

            } catch (IllegalAccessError planError) {
                // no access - the user is not logged-in
                Log.e(LOG_TAG, " no access - the user is not signed-in ", planError);

                if (response.dependsOnSession()){
                    Log.d(LOG_TAG, "re-sign in");
                    signIn(connectionParam);
                }
                Log.d(LOG_TAG, "calling the action after signing");

                post(response, increasedTimeout);
            }
        }catch (ServerUnavailableException e){
            Log.e(LOG_TAG, "server is unavailable:"+ Calendar.getInstance().getTime());
            try {
                logException(e, response, true);
                response.fillInResponseResult(e.getReasonCode(),e.getLocalizedMessage());
            } catch (IOException e1) {
                // A failure to fill in the response has no further fallback and is rethrown
                // unchecked.
                throw new RuntimeException(e1);
            }
        }
    }

    /**
     * Posts "loginAction" with the user info as a JSON payload, using the READ timeout type and
     * the original app context, language and domain. Its successful response reaches readCookies
     * and replaces the cookie manager, so the request that follows sees the new session. Errors
     * from this post propagate to executePost.
     */
    private void signIn(ConnectionParam connectionParam) throws ServerUnavailableException {
        Log.d(LOG_TAG, "re-login is required");
        ConnectionParam.Builder builder = new ConnectionParam.Builder();
        ConnectionParam signInParam = builder.action("loginAction").timeoutType(ConnectionParam.TimeoutType.READ).
                applicationContext(connectionParam.getAppContext()).language(connectionParam.getLanguage()).domain(connectionParam.getDomainName()).build();
        InAtributesAnswerWithJson<JSonResult> signin = new InAtributesAnswerWithJson<JSonResult>(signInParam, new TypeToken<JSonResult>() {
                                                                                                 },
                false
        );
        signin.setPayloadAttribute(JsonManager.getGson().toJson(connectionParam.getUserInfo()));

        post(signin,false);
    }

    /**
     * Reads in 1024-byte chunks until the stream reports -1, so the whole body is held in memory.
     */
    private byte[] inputByteStream(InputStream toBeRead) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int nbRead;
        while ((nbRead = toBeRead.read(buf, 0, buf.length)) != -1) {
            out.write(buf,0,nbRead);
        }
        out.flush();
        return out.toByteArray();
    }
}
