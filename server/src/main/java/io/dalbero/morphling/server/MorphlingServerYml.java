/*
 * Mirrors the main YAML config: SnakeYAML fills the public fields by key name, and a missing
 * period_in_minutes stays 0.
 */
package io.dalbero.morphling.server;

import io.dalbero.warlock.client.yaml.WarlockClientYml;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public final class MorphlingServerYml {

    public Morph morph;
    public WarlockClientYml warlock;

    @NotThreadSafe
    public static final class Morph {

        public int period_in_minutes;
        public String tasks;
    }
}
