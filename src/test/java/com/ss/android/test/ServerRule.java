package com.ss.android.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ss.android.stub.server.ReplacementServer;

import org.junit.rules.ExternalResource;

import java.util.concurrent.Callable;

/**
 * One replacement server for a test class (use as a @ClassRule), with the setting pointed at it.
 */
public class ServerRule extends ExternalResource {
    public ReplacementServer server;

    @Override
    protected void before() throws Throwable {
        server = ReplacementServer.start(0);
        System.setProperty("ss.api.base", server.getBaseUrl());
    }

    @Override
    protected void after() {
        System.clearProperty("ss.api.base");
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            Thread.sleep(20);
        }
    }
}
