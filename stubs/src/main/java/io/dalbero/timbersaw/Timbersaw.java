/*
 * Stand-in for the timbersaw library's logging set-up, written from its caller in the server
 * module.
 */
package io.dalbero.timbersaw;

import javax.annotation.concurrent.Immutable;

import org.slf4j.bridge.SLF4JBridgeHandler;

@Immutable
public final class Timbersaw {

    private Timbersaw() {
    }

    /**
     * Routes java.util.logging records to SLF4J, so every log line goes through its one binding.
     */
    public static void auto() {
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
    }
}
