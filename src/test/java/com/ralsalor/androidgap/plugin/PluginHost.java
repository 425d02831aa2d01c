/*
 * Sets up a test host: a stub resource server built with one username:password pair, and both
 * plug-ins initialized on a shared CordovaInterfaceImpl over a Robolectric activity. Callback
 * stands in for page script's side of a Cordova callback. It queues each PluginResult so that a
 * test can wait for results in order with next. With print on, each result is echoed to standard
 * output as it arrives.
 */
package com.ralsalor.androidgap.plugin;

import android.app.Activity;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import server.ResourceServer;

/** The host's part: the stub server, and both plug-ins on Cordova's CordovaInterfaceImpl and a Robolectric activity. */
public class PluginHost {

    /**
     * Built with port 0. url reads the actual port back from the server.
     */
    public final ResourceServer server = new ResourceServer(0, "alice:secret");
    public final WLResourceRequestPlugin resourceRequest = new WLResourceRequestPlugin();
    public final ChallengeHandlerPlugin challengeHandler = new ChallengeHandlerPlugin();
    private final boolean print;

    public PluginHost(boolean print) throws IOException {
        this.print = print;
        // Robolectric builds an activity and runs it through setup, giving the plug-ins a
        // CordovaInterface without a device.
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(Robolectric.buildActivity(Activity.class).setup().get());
        // Both plug-ins share one CordovaInterface, as they would inside one app.
        resourceRequest.privateInitialize("WLResourceRequestPlugin", cordova, null, null);
        challengeHandler.privateInitialize("ChallengeHandlerPlugin", cordova, null, null);
    }

    public String url(String path) {
        return "http://localhost:" + server.getPort() + path;
    }

    /** Sends a request as page script would. */
    public Callback send(String options) throws Exception {
        Callback page = callback("send " + options);
        // The options object is wrapped as the single element of the argument array, the form the
        // plug-in's execute reads.
        resourceRequest.execute("send", new JSONArray().put(new JSONObject(options)), page);
        return page;
    }

    public Callback callback(String name) {
        return new Callback(name);
    }

    /** A page's callback: collects each PluginResult, and prints it when the host is asked to. */
    public class Callback extends CallbackContext {

        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();

        Callback(String name) {
            // The name becomes the callback id, which is printed before each result.
            super(name, null);
        }

        /**
         * Captures results instead of delivering them to a web view.
         */
        @Override public void sendPluginResult(PluginResult result) {
            if (print) {
                // StatusMessages is indexed by the status ordinal that getStatus returns.
                System.out.println(getCallbackId() + "\n  " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
            }
            results.add(result);
        }

        /** @return the next result's message, failing unless it has the status given (any, when null) */
        public JSONObject next(PluginResult.Status status) throws Exception {
            // Waits at most 60 seconds, so a request left blocked on an unanswered challenge fails
            // the test instead of hanging it.
            PluginResult result = results.poll(60, TimeUnit.SECONDS);
            // && binds tighter than ||, so this fails on no result, or on a status mismatch when a
            // status was given.
            if (result == null || status != null && result.getStatus() != status.ordinal()) {
                throw new AssertionError("expected " + status + ", got " + (result == null ? "nothing" : result.getMessage()));
            }
            // Every result read this way must carry a JSON object as its message.
            return new JSONObject(result.getMessage());
        }
    }
}
