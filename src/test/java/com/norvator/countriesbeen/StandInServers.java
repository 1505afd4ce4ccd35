package com.norvator.countriesbeen;

import java.io.File;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the API / file host stand-in (stubs/server) once per JVM on 127.0.0.1 and points the app's URL settings at it,
 * before any Application is created (Surefire runs it as a listener; StartApp calls it first).
 */
public final class StandInServers extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        start();
    }

    public static synchronized String start() {
        String api = System.getProperty("countriesbeen.api.url");
        if (api != null && api.startsWith("http://127.0.0.1")) return api;
        try {
            int port = server.ApiServer.start(0, new File("stubs/server")).getAddress().getPort();
            String root = "http://127.0.0.1:" + port;
            System.setProperty("countriesbeen.states.url", root + "/files/country-states/");
            System.setProperty("countriesbeen.flags.url", root + "/files/flags/");
            System.setProperty("countriesbeen.flags2.url", root + "/files/flags/world/");
            System.setProperty("countriesbeen.images.url", root + "/files/images/");
            System.setProperty("countriesbeen.api.url", root + "/_ah/api/");
            return root + "/_ah/api/";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
