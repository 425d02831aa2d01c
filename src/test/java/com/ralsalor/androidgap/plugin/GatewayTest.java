/*
 * Drives a full gateway login through both plug-ins against the stub server, playing page script
 * on the gateway callback. The posted login form is sent without questions, but every other
 * response, the repeated request included, brings a canHandleResponse question. The test must
 * answer those questions one by one, in order, or the request thread stays blocked.
 */
package com.ralsalor.androidgap.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Its own class, so its own process: a gateway handler is asked about every response. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {

    private final PluginHost host = new PluginHost(false);
    /**
     * Every question and challenge for the Gateway realm lands on this callback, in the order they
     * are sent.
     */
    private final PluginHost.Callback gatewayPage = host.callback("Gateway");

    public GatewayTest() throws Exception {
    }

    private void execute(String action, String args) throws Exception {
        assertTrue(host.challengeHandler.execute(action, new JSONArray(args), host.callback(action)));
    }

    /** Plays page script's part for the next question: answers it with its mode. */
    private JSONObject answerQuestion(boolean canHandle) throws Exception {
        JSONObject question = gatewayPage.next(Status.OK);
        assertEquals("canHandleResponse", question.getString("action"));
        // The mode is copied back so that the verdict reaches the question that is waiting for it.
        execute("canHandleResponse", "['Gateway', " + canHandle + ", '" + question.getString("mode") + "']");
        return question.getJSONObject("response");
    }

    @Test public void logsInThroughTheGatewayAndRepeatsTheRequest() throws Exception {
        // Registered on gatewayPage so that the handler's messages arrive there. The return value
        // is not checked.
        host.challengeHandler.execute("createGatewayChallengeHandler", new JSONArray("['Gateway']"), gatewayPage);
        PluginHost.Callback sendPage = host.send("{url: '" + host.url("/gateway/x") + "', method: 'GET'}");

        // The first response is a login page, so claiming it starts the challenge.
        assertTrue(answerQuestion(true).getString("responseText").contains("action=\"/gateway/login\""));
        JSONObject challenge = gatewayPage.next(Status.OK);
        assertEquals("handleChallenge", challenge.getString("action"));
        assertTrue(challenge.getJSONObject("response").getString("responseText").contains("<form"));

        execute("submitLoginForm", "['Gateway', '/gateway/login', {parameters: {username: 'alice', password: 'secret'}}]");
        // The form's response comes back as another handleChallenge with no question first,
        // because submitLoginForm sends it with connect.
        JSONObject loggedIn = gatewayPage.next(Status.OK).getJSONObject("response");
        assertEquals("logged in", loggedIn.getString("responseText"));
        assertFalse(loggedIn.getJSONObject("responseHeaders").toString().toLowerCase().contains("set-cookie"));

        // Ends the challenge loop, so process sends /gateway/x again. The gateway is asked about
        // that response too, declines it, and only then does the page get it.
        execute("submitSuccess", "['Gateway']");
        assertEquals("/gateway/x", answerQuestion(false).getJSONObject("responseJSON").getString("path"));
        assertEquals("/gateway/x", sendPage.next(Status.OK).getJSONObject("responseJSON").getString("path"));
    }
}
