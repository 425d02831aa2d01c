/*
 * Bridges gateway challenges from a request's thread to page script through one Cordova callback.
 * canHandleResponse takes a fresh mode from a counter, parks a one-slot queue under it, sends the
 * response to the page and blocks until setCanHandleResponse, called with the page's verdict and
 * that same mode, removes the queue and fills it. handleChallenge only forwards the response and
 * returns, and the outcome arrives later through the base class's submit and cancel methods.
 */
package com.ralsalor.androidgap.plugin;

import com.ralsalor.common.Logger;
import com.ralsalor.wlclient.api.Response;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/** Talks to page script over the callback that registered it; an answer repeats its question's mode. */
public class GatewayChallengeHandler extends com.ralsalor.wlclient.api.GatewayChallengeHandler {

    private static final Logger logger = Logger.getInstance(GatewayChallengeHandler.class.getName());

    private final CallbackContext callbackContext;
    /**
     * Starts at zero, so the first mode is "1". Each question gets its own string, so questions
     * asked at the same time never take each other's answers.
     */
    private final AtomicInteger modes = new AtomicInteger();
    private final Map<String, BlockingQueue<Boolean>> questions = new ConcurrentHashMap<String, BlockingQueue<Boolean>>();

    public GatewayChallengeHandler(String realm, CallbackContext callbackContext) {
        super(realm);
        this.callbackContext = callbackContext;
    }

    public void setCanHandleResponse(boolean canHandleResponse, String mode) {
        // Removing before adding means an unknown or already answered mode is ignored, and a
        // second verdict for the same mode finds no queue.
        BlockingQueue<Boolean> question = questions.remove(mode);
        if (question != null) {
            question.add(canHandleResponse);
        }
    }

    @Override public boolean canHandleResponse(Response response) {
        String mode = String.valueOf(modes.incrementAndGet());
        BlockingQueue<Boolean> answer = new ArrayBlockingQueue<Boolean>(1);
        questions.put(mode, answer);
        try {
            ChallengeHandlerPlugin.sendToPage(callbackContext, new JSONObject().put("action", "canHandleResponse").put("mode", mode)
                    .put("response", WLResourceRequestPlugin.responseToJson(response)));
            return answer.take();
        } catch (JSONException | InterruptedException e) {
            logger.error("Error in GatewayChallengeHandler", e);
        }
        // Reached only after an error. Dropping the queue turns a late verdict into a no-op, and
        // the response counts as not this gateway's.
        questions.remove(mode);
        return false;
    }

    @Override public void handleChallenge(Response response) {
        try {
            ChallengeHandlerPlugin.sendToPage(callbackContext, new JSONObject().put("action", "handleChallenge")
                    .put("response", WLResourceRequestPlugin.responseToJson(response)));
        } catch (JSONException e) {
            logger.error("Error in GatewayChallengeHandler", e);
        }
    }
}
