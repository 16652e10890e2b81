/*
 * Drives the periodic work. run starts a single-thread scheduled executor that calls morphAll at
 * once and then again and again; morphAll processes every loaded task and then reports a beat to
 * the IWarlockClient. run may be called only once, and the executor thread keeps working after run
 * returns.
 */
package io.dalbero.morphling.server.task;

import com.google.inject.BindingAnnotation;

import io.dalbero.warlock.client.IWarlockClient;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@ThreadSafe
public final class MorphTaskScheduler
        implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(MorphTaskScheduler.class);
    private static final String WARLOCK_TASK_NAME = "morph_task";
    /**
     * Added to the period for the beat timeout: a 5-minute period gives 5 minutes 10 seconds.
     */
    private static final Duration WARLOCK_TASK_EXTRA_TIMEOUT = Duration.ofSeconds(10);

    private final Duration period;
    private final MorphTaskStore tasks;
    private final MorphTaskProcessor processor;
    private final IWarlockClient warlock;
    private final AtomicBoolean running = new AtomicBoolean(false);

    @Inject
    MorphTaskScheduler(@Period Duration period,
                       MorphTaskStore tasks,
                       MorphTaskProcessor processor,
                       IWarlockClient warlock) {
        this.period = period;
        this.tasks = tasks;
        this.processor = processor;
        this.warlock = warlock;
    }

    @Override
    public void run() {
        log.info("Starting compress task scheduler.");
        if (running.getAndSet(true)) {
            throw new IllegalStateException();
        }

        // With one thread and a fixed delay, each round starts a full period after the previous
        // round ends, so rounds never overlap. The delay is taken in whole seconds; a zero period
        // gives 0, which scheduleWithFixedDelay rejects.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleWithFixedDelay(
                this::morphAll,
                0,
                period.getSeconds(),
                TimeUnit.SECONDS
        );
    }

    private void morphAll() {
        for (MorphTask task : tasks.getList()) {
            // Each task has its own try, so one failure does not skip the rest. Throwable is
            // caught because an exception escaping a fixed-delay task cancels all later runs.
            try {
                processor.process(task);
            } catch (Throwable e) {
                log.error("Failed to process task {}.", task.getName(), e);
            }
        }

        try {
            // Sent after every round, even when some tasks failed.
            warlock.beat(WARLOCK_TASK_NAME, period.plus(WARLOCK_TASK_EXTRA_TIMEOUT));
        } catch (Throwable t) {
            log.warn("Failed to confirm morph.", t);
        }
    }

    @BindingAnnotation
    @Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    @interface Period {
    }
}
