package com.ss.android.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ss.android.stub.server.ReplacementServer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * One replacement server for a test class (use as a @ClassRule), with the setting pointed at it.
 */
public class ServerRule extends ExternalResource {
    public ReplacementServer server;

    @Override
    protected void before() throws Throwable {
        // Port 0 takes any free port, so test classes never clash over one.
        server = ReplacementServer.start(0);
        // Points the app at this server for the whole class. after() clears the property so it
        // does not leak into later classes.
        System.setProperty("ss.api.base", server.getBaseUrl());
    }

    @Override
    protected void after() {
        System.clearProperty("ss.api.base");
        server.stop();
    }

    /** The server's answer to a GET of path (with its query), read as the app reads it. */
    public JSONObject get(String path) throws Exception {
        Scanner s = new Scanner(new URL(server.getBaseUrl() + path).openStream(), "UTF-8");
        try {
            // The pattern \A matches only at the start of input, so next() returns the whole body
            // as one token. An empty body makes next() throw.
            return new JSONObject(s.useDelimiter("\\A").next());
        } finally {
            s.close();
        }
    }

    /** Posts a form body to path (as the app's POST requests do) and returns the status code. */
    public int post(String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        conn.setDoOutput(true);
        // getBytes() uses the platform default charset, so any non-ASCII text in the body depends
        // on it. The request is sent and answered at getResponseCode().
        conn.getOutputStream().write(body.getBytes());
        return conn.getResponseCode();
    }

    /** The newest request the server logged ("METHOD /path?query") that contains part, or null. */
    public String lastRequest(String part) {
        List<String> requests = server.getRequests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).contains(part)) {
                return requests.get(i);
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Background work posts its results to the main looper, and Robolectric runs them only
            // on idle(). Each pass therefore runs them before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            // Gives background threads time to work between passes.
            Thread.sleep(20);
        }
    }
}
