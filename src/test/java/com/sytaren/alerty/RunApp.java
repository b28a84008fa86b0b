package com.sytaren.alerty;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (mvn -B -q test-compile exec:exec@run): starts the launcher activity under Robolectric with the
 * app's servers on this machine and shows the screen (ScreenDump: the stand-ins and the app's settings pointing at
 * them (AppServers), then a text dump of the visible views and target/screen.png).
 */
public class RunApp {
    /**
     * Runs ScreenDump through JUnit directly, because surefire skips it by name; exit code 0 only
     * when it succeeded.
     */
    public static void main(String[] args) throws Exception {
        Result r = new JUnitCore().run(ScreenDump.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
