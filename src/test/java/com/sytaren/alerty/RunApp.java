package com.sytaren.alerty;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import server.AlertyBackend;

/**
 * The start command (mvn -B -q test-compile exec:exec@run): starts the backend stand-in on a free loopback port,
 * points the app's base URL settings at it, then starts the launcher activity under Robolectric and shows the screen
 * (ScreenDump: a text dump of the visible views and target/screen.png).
 */
public class RunApp {
    public static void main(String[] args) throws Exception {
        System.out.println("Backend stand-in on " + AlertyBackend.shared().url());
        Result r = new JUnitCore().run(ScreenDump.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
