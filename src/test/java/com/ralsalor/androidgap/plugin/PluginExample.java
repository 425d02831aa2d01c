/*
 * Every next(null) waits for one result of any status, which keeps the printed results in step
 * order and fails only when nothing arrives. The scoped request blocks until the UserLogin handler
 * is answered, so its handleChallenge message is taken before the answer is submitted. The utility
 * calls at the end only print their results.
 */
package com.ralsalor.androidgap.plugin;

import com.ralsalor.util.AesCipher;
import com.ralsalor.util.Base642;
import com.ralsalor.util.SecurityUtils;
import com.ralsalor.util.Version;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: hosts both plug-ins as Cordova would, plays page script against the stub server
 * and prints each PluginResult, then calls each utility once. Not a test: run it alone with
 * mvn -q test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test public void run() throws Exception {
        PluginHost host = new PluginHost(true);
        // The header and the query parameter go out with the request, and the printed result shows
        // what the server returned.
        host.send("{url: '" + host.url("/hello") + "', method: 'GET', headers: {'X-Example': 'yes'}, queryParameters: {name: 'world'}}").next(null);

        PluginHost.Callback userLogin = host.callback("UserLogin handler");
        host.challengeHandler.execute("createSecurityCheckChallengeHandler", new JSONArray("['UserLogin']"), userLogin);
        PluginHost.Callback scoped = host.send("{url: '" + host.url("/protected/hello") + "', method: 'GET', scope: 'greetings'}");
        // Waits for the handler's challenge message. Submitting before it arrives would be wiped
        // out, because the challenge clears earlier answers.
        userLogin.next(null);
        // These credentials match the pair the stub server is built with in PluginHost.
        host.challengeHandler.execute("submitChallengeAnswer", new JSONArray("['UserLogin', {username: 'alice', password: 'secret'}]"), userLogin);
        scoped.next(null);

        System.out.println("Version: 1.2 < 1.10 is " + new Version("1.2").isLessThan(new Version("1.10")));
        AesCipher cipher = new AesCipher("example key");
        String encrypted = cipher.encrypt("hello");
        System.out.println("AesCipher: hello -> " + encrypted + " -> " + cipher.decrypt(encrypted));
        byte[] bytes = { (byte) 0xfb, (byte) 0xff, 0x3e };
        System.out.println("Base642: " + Base642.encode(bytes, "UTF-8") + ", url-safe " + Base642.encodeUrlSafe(bytes, "UTF-8"));
        System.out.println("SecurityUtils: SHA-256 of hello is " + SecurityUtils.digestHex("hello", "SHA-256"));
    }
}
