/*
 * Robolectric tests that post the app's requests through ExchangeWithServer to a BackendServer
 * started once by Host.startBackend for the whole class. Before each test the server reloads its
 * store and clears its request log, and the default CookieHandler is cleared, so no test sees
 * another's data or session. The login and saveDeviceToken helpers build a ConnectionParam, wrap
 * it in an InAtributesAnswerWithJson with the UserInfo as JSON payload, post it and return the
 * parsed ServerResponseJson. Tests then check that result and the server's store and request log.
 */
package net.lanmenex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.net.CookieHandler;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import net.lanmenex.common.bean.UserAggregation;
import net.lanmenex.common.bean.UserInfo;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.json.JsonManager;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.InAtributesAnswerWithJson;
import net.lanmenex.common.util.StringEncrypter;
import net.lanmenex.common.util.UserApplicationContext;

/**
 * The transport as the app joins it: the site finder, the login and a session call, against the
 * backend replacement on this machine (the app's settings point at https://localhost:8443).
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeWithServerTest {
    private static BackendServer server;
    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = net.lanmenex.Host.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // reset reloads data.json into a fresh store and empties the request log, so request
        // counts and stored device tokens reflect only this test.
        server.reset();
        // Clearing the default handler drops any cookie an earlier exchange kept, so each test
        // starts without a session.
        CookieHandler.setDefault(null);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        CookieHandler.setDefault(null);
    }

    private static UserInfo userInfo(String user, String password) throws Exception {
        UserInfo info = new UserInfo();
        info.setUsername(user);
        // The password is sent DESede-encrypted, with the class name string as key text, never in
        // plain form.
        info.setPassword(new StringEncrypter("DESede", UnsupportedClassVersionError.class.getName()).encrypt(password));
        return info;
    }

    private ServerResponseJson login(UserInfo info) throws Exception {
        String url = UserApplicationContext.applicationContextUrl(info.getUsername(), context);
        ConnectionParam param = new ConnectionParam.Builder().action("loginAction")
                .timeoutType(ConnectionParam.TimeoutType.READ).applicationContext(url).language("en").build();
        InAtributesAnswerWithJson<JSonResult<UserAggregation>> request = new InAtributesAnswerWithJson<>(param,
                new TypeToken<JSonResult<UserAggregation>>() {
                }, false);
        request.setPayloadAttribute(JsonManager.getGson().toJson(info));
        new ExchangeWithServer().executePost(request);
        return request.getResult();
    }

    private ServerResponseJson saveDeviceToken(UserInfo info) throws Exception {
        String url = UserApplicationContext.applicationContextUrl(info.getUsername(), context);
        // The token is set on the shared info object, so the test can later compare the server's
        // stored value with "token-1".
        info.setDeviceToken("token-1");
        ConnectionParam param = new ConnectionParam.Builder().action("saveDeviceToken/")
                .timeoutType(ConnectionParam.TimeoutType.WRITE).applicationContext(url).info(info).build();
        InAtributesAnswerWithJson<JSonResult<String>> request = new InAtributesAnswerWithJson<>(param,
                new TypeToken<JSonResult<String>>() {
                });
        request.setPayloadAttribute(JsonManager.getGson().toJson(info));
        new ExchangeWithServer().executePost(request);
        return request.getResult();
    }

    @Test
    public void siteFinderGivesTheUsersContextAndRefusesAnUnknownUser() throws Exception {
        assertEquals("https://localhost:8443/app/", UserApplicationContext.applicationContextUrl("alice", context));
        try {
            UserApplicationContext.applicationContextUrl("nobody", context);
            throw new AssertionError("an unknown user has no site");
        } catch (SiteNotFoundException expected) {
            // the app logs such a user out
        }
    }

    @Test
    public void loginWithTheRightPasswordSucceedsAndAWrongOneIsRefused() throws Exception {
        ServerResponseJson ok = login(userInfo("alice", "Secret123"));
        assertTrue(ok.isSuccess());
        assertEquals("Alice", ((UserAggregation) ((JSonResult) ok.getPayLoad()).getData()).getFirstName());

        // Drops the session of the first login so the refused attempt is a fresh sign-in.
        CookieHandler.setDefault(null);
        ServerResponseJson refused = login(userInfo("alice", "wrong"));
        // A wrong password still gets HTTP 200; the refusal shows only in isSuccess.
        assertEquals(200, refused.getHttpCode());
        assertFalse(refused.isSuccess());
    }

    @Test
    public void sessionCallAfterLoginIsAnswered() throws Exception {
        UserInfo info = userInfo("alice", "Secret123");
        assertTrue(login(info).isSuccess());

        assertTrue(saveDeviceToken(info).isSuccess());
        assertEquals("token-1", server.store().user("alice").getDeviceToken());
        // Exactly one login request means saveDeviceToken reused the login's session instead of
        // signing in again.
        assertEquals(1, server.requests().stream().filter(r -> r.contains("loginAction")).count());
    }

    @Test
    public void sessionCallWithoutTheCookieSignsInAgain() throws Exception {
        UserInfo info = userInfo("alice", "Secret123");

        // No login comes first, so the call goes out without a session cookie; it still succeeds
        // and the log shows loginAction was served, meaning the exchange signed in on its own.
        assertTrue(saveDeviceToken(info).isSuccess());
        assertTrue(server.served(BackendServer.APP, "loginAction"));
        assertEquals("token-1", server.store().user("alice").getDeviceToken());
    }
}
