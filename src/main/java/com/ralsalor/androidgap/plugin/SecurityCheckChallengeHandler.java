/*
 * Forwards each security-check challenge for one realm to page script as a handleChallenge message
 * on the callback given at construction. Nothing is returned from here, because the request thread
 * waits in the base class until an answer is submitted or the challenge is canceled.
 */
package com.ralsalor.androidgap.plugin;

import com.ralsalor.common.Logger;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/** Hands a realm's security-check challenges to page script over the callback that registered it. */
public class SecurityCheckChallengeHandler extends com.ralsalor.wlclient.api.SecurityCheckChallengeHandler {

    private static final Logger logger = Logger.getInstance(SecurityCheckChallengeHandler.class.getName());

    private final CallbackContext callbackContext;

    public SecurityCheckChallengeHandler(String realm, CallbackContext callbackContext) {
        super(realm);
        this.callbackContext = callbackContext;
    }

    @Override public void handleChallenge(JSONObject challenge) {
        try {
            // Page script tells this message from others on the same callback by its action field.
            ChallengeHandlerPlugin.sendToPage(callbackContext, new JSONObject().put("action", "handleChallenge").put("challenge", challenge));
        } catch (JSONException e) {
            logger.error("Error in SecurityCheckChallengeHandler", e);
        }
    }
}
