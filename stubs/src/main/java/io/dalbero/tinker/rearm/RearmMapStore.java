/*
 * Stand-in for the tinker library's RearmMapStore. 002_server only names this class for a logger,
 * so it is empty.
 */
package io.dalbero.tinker.rearm;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class RearmMapStore {

    private RearmMapStore() {
    }
}
