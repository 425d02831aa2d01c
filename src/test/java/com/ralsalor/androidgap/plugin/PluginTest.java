/*
 * Exercises the request and challenge-handler plug-ins against the stub server. JUnit builds a
 * fresh instance for each test, so each one gets its own host with a security-check handler for
 * the UserLogin realm whose messages land on handlerPage. Tokens are cached for the whole process
 * by scope, so a scope used before would skip the challenge, and each test here uses a scope of
 * its own.
 */
package com.ralsalor.androidgap.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;

import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    private final PluginHost host = new PluginHost(false);
    private final PluginHost.Callback handlerPage = host.callback("UserLogin");

    public PluginTest() throws Exception {
        // The return value is not checked. Later assertions fail if the handler was not
        // registered.
        host.challengeHandler.execute("createSecurityCheckChallengeHandler", new JSONArray("['UserLogin']"), handlerPage);
    }

    @Test public void sendsAndReportsTheEcho() throws Exception {
        JSONObject get = host.send("{url: '" + host.url("/echo") + "', method: 'GET', headers: {'X-Test': 'yes'}, queryParameters: {name: 'a b&c'}}").next(Status.OK);
        assertEquals(200, get.getInt("status"));
        JSONObject echo = get.getJSONObject("responseJSON");
        assertEquals("GET", echo.getString("method"));
        // The space is encoded as "+" and the "&" as "%26".
        assertEquals("name=a+b%26c", echo.getString("query"));
        assertEquals("yes", echo.getJSONObject("headers").getString("X-test"));
        assertTrue(get.getJSONObject("responseHeaders").getString("Content-type").startsWith("application/json"));

        // The non-ASCII body is written as UTF-8 by connect and comes back unchanged in the echo.
        echo = host.send("{url: '" + host.url("/echo") + "', method: 'POST', content: 'h\u00e9llo'}").next(Status.OK).getJSONObject("responseJSON");
        assertEquals("POST h\u00e9llo", echo.getString("method") + " " + echo.getString("body"));
    }

    @Test public void reportsFailures() throws Exception {
        // Without a scope no token is sent, and the 401 reaches the page as an HTTP_ERROR failure
        // with the status text as message.
        JSONObject unauthorized = host.send("{url: '" + host.url("/protected/x") + "', method: 'GET'}").next(Status.ERROR);
        assertEquals(401, unauthorized.getInt("status"));
        assertEquals("HTTP_ERROR Unauthorized", unauthorized.getString("errorCode") + " " + unauthorized.getString("errorMsg"));
        assertFalse(unauthorized.has("responseJSON"));

        // The socket is bound but never accepts, so the connection opens yet no reply comes, and
        // the 500 ms read timeout gives TIMEOUT.
        ServerSocket socket = new ServerSocket(0);
        String silent = "{url: 'http://localhost:" + socket.getLocalPort() + "/', method: 'GET', timeout: 500}";
        assertEquals("TIMEOUT", host.send(silent).next(Status.ERROR).getString("errorCode"));
        socket.close();
        // Once the socket is closed the same port refuses the connection, giving CONNECTION_FAILED
        // with the no-response status 0.
        JSONObject refused = host.send(silent).next(Status.ERROR);
        assertEquals("CONNECTION_FAILED", refused.getString("errorCode"));
        assertEquals(0, refused.getInt("status"));
    }

    private PluginHost.Callback sendScoped(String scope) throws Exception {
        return host.send("{url: '" + host.url("/protected/x") + "', method: 'GET', scope: '" + scope + "'}");
    }

    private void answer(String password) throws Exception {
        JSONArray args = new JSONArray("['UserLogin', {username: 'alice', password: '" + password + "'}]");
        // The answer's own callback is not read. The effect shows on handlerPage or sendPage.
        assertTrue(host.challengeHandler.execute("submitChallengeAnswer", args, host.callback("answer")));
    }

    @Test public void answersTheChallengeOfAScopedRequestAndKeepsItsToken() throws Exception {
        PluginHost.Callback sendPage = sendScoped("accounts");
        JSONObject challenge = handlerPage.next(Status.OK);
        assertEquals("handleChallenge", challenge.getString("action"));
        // isNull is true whether errorMsg is missing or JSON null.
        assertTrue(challenge.getJSONObject("challenge").isNull("errorMsg"));
        answer("wrong");
        // A wrong answer brings a second challenge for the same realm, now carrying an error
        // message.
        assertEquals("Wrong username or password", handlerPage.next(Status.OK).getJSONObject("challenge").getString("errorMsg"));
        answer("secret");
        JSONObject echo = sendPage.next(Status.OK).getJSONObject("responseJSON");
        assertTrue(echo.getJSONObject("headers").getString("Authorization").startsWith("Bearer "));

        assertEquals(200, sendScoped("accounts").next(Status.OK).getInt("status"));
        assertTrue(handlerPage.results.isEmpty());
    }

    @Test public void cancelEndsTheChallengedRequest() throws Exception {
        PluginHost.Callback sendPage = sendScoped("payments");
        handlerPage.next(Status.OK);
        // Cancel on the realm wakes the waiting request thread, which ends the request with
        // CHALLENGE_CANCELED.
        assertTrue(host.challengeHandler.execute("cancel", new JSONArray("['UserLogin']"), host.callback("cancel")));
        assertEquals("CHALLENGE_CANCELED", sendPage.next(Status.ERROR).getString("errorCode"));
    }

    @Test public void refusesCallsWithoutTheirArguments() throws Exception {
        // execute returns false when a call lacks the arguments it needs.
        assertFalse(host.challengeHandler.execute("cancel", new JSONArray(), handlerPage));
        assertFalse(host.challengeHandler.execute("submitLoginForm", new JSONArray("['Gateway']"), handlerPage));
    }
}
