/*
 * Stand-in for the warlock library's client settings: the warlock section of server.yml.
 */
package io.dalbero.warlock.client.yaml;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * SnakeYAML fills these public fields by name, so they must match the file's keys.
 */
@NotThreadSafe
public final class WarlockClientYml {

    /**
     * The name this program's heartbeats are logged under.
     */
    public String name;
}
