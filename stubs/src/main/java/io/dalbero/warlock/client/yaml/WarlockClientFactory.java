/*
 * Stand-in for the warlock library's client factory. The monitoring server is not rebuilt: the
 * client it creates keeps the watch inside this process and logs what the monitor would see.
 */
package io.dalbero.warlock.client.yaml;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.dalbero.warlock.client.IWarlockClient;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Immutable
public final class WarlockClientFactory {

    private WarlockClientFactory() {
    }

    public static IWarlockClient create(WarlockClientYml yml) {
        return new InProcessWarlockClient(yml.name);
    }

    /**
     * Each beat replaces the task's pending deadline; a deadline that passes without a beat logs
     * an error.
     */
    @ThreadSafe
    private static final class InProcessWarlockClient
            implements IWarlockClient {

        private static final Logger log = LoggerFactory.getLogger(InProcessWarlockClient.class);

        private final String name;
        private final ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("warlock-watch").setDaemon(true).build());
        private final Map<String, ScheduledFuture<?>> deadlines = new ConcurrentHashMap<>();

        private InProcessWarlockClient(String name) {
            this.name = name;
        }

        @Override
        public void beat(String taskName, Duration timeout) {
            Instant deadline = Instant.now().plus(timeout);
            log.info("Heartbeat of {} task {}; next one due by {}.", name, taskName, deadline);
            ScheduledFuture<?> missed = watcher.schedule(
                    () -> log.error("Missed heartbeat of {} task {}, due by {}.", name, taskName, deadline),
                    timeout.toMillis(),
                    TimeUnit.MILLISECONDS
            );
            ScheduledFuture<?> previous = deadlines.put(taskName, missed);
            if (previous != null) {
                previous.cancel(false);
            }
        }
    }
}
