package com.zaldetra.joiplayer;

import com.zaldetra.joiplayer.stub.online.OnlineStubServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.rules.ExternalResource;

/**
 * Starts the online stand-in (stubs/online) on a free loopback port and points the JVM at it with
 * its proxy and trust store properties; puts the old values back afterwards.
 */
public class OnlineStub extends ExternalResource {

    private OnlineStubServer server;
    private final Map<String, String> saved = new HashMap<>();

    @Override
    protected void before() throws Throwable {
        server = OnlineStubServer.start(new File("stubs/online"), 0);
        for (Map.Entry<String, String> e : server.jvmProperties().entrySet()) {
            saved.put(e.getKey(), System.setProperty(e.getKey(), e.getValue()));
        }
    }

    @Override
    protected void after() {
        for (Map.Entry<String, String> e : saved.entrySet()) {
            if (e.getValue() == null) {
                System.clearProperty(e.getKey());
            } else {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
        try {
            server.close();
        } catch (Exception e) {
            // already closed
        }
    }
}
