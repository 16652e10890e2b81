/*
 * Stand-in for the warlock library's client interface, written from its callers in the server
 * module.
 */
package io.dalbero.warlock.client;

import java.time.Duration;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface IWarlockClient {

    /**
     * Tells the monitor that the task is alive; its next beat is due within the timeout.
     */
    void beat(String taskName, Duration timeout);
}
