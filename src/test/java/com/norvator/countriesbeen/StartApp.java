package com.norvator.countriesbeen;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** The start command (README): the stand-in servers, then the app under Robolectric. Argument: none | guest. */
public class StartApp {
    public static void main(String[] args) {
        System.setProperty("countriesbeen.signin", args.length > 0 ? args[0] : "guest");
        System.out.println("Stand-in API at " + StandInServers.start());
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
