/*
 * Starts the morph service from a YAML config path given as the first argument. main builds a
 * Guice injector from the nested Module, which reads the config, installs MorphTaskModule with the
 * task-file path and period, binds the IWarlockClient and provides a UTC Clock. run then hands
 * control to the MorphTaskScheduler.
 */
package io.dalbero.morphling.server;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provides;

import io.dalbero.morphling.server.task.MorphTaskModule;
import io.dalbero.morphling.server.task.MorphTaskScheduler;
import io.dalbero.timbersaw.Timbersaw;
import io.dalbero.warlock.client.IWarlockClient;
import io.dalbero.warlock.client.yaml.WarlockClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

@ThreadSafe
final class MorphlingServer implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(MorphlingServer.class);

    private final MorphTaskScheduler scheduler;
    /**
     * Ensures run starts the scheduler at most once per instance.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    @Inject
    MorphlingServer(MorphTaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        // getAndSet flips the flag atomically, so a second or concurrent call throws
        // IllegalStateException instead of scheduling the work twice.
        if (running.getAndSet(true)) {
            throw new IllegalStateException();
        }
        // The scheduler only schedules its work and returns, so this log line follows at once.
        scheduler.run();
        log.info("Successfully started Riki.");
    }

    public static void main(String[] args) {
        // Without a path argument, main logs an error and returns without starting anything.
        if (args.length < 1) {
            log.error("No configuration file specified.");
            return;
        }
        Path ymlPath = Paths.get(args[0]);
        // Guice calls Module.configure while it creates the injector, so the YAML is read and
        // checked here, before any instance exists.
        Injector injector = Guice.createInjector(
                new Module()
                        .setYmlPath(ymlPath)
        );
        injector.getInstance(MorphlingServer.class).run();
    }

    @NotThreadSafe
    private static final class Module
            extends AbstractModule {

        private Path ymlPath;

        public Module setYmlPath(Path ymlPath) {
            this.ymlPath = ymlPath;
            return this;
        }

        @Override
        protected void configure() {
            // Requires setYmlPath to have been called first, since loadYaml opens ymlPath.
            MorphlingServerYml yml = loadYaml();

            Timbersaw.auto();

            // Fails fast when the config has no morph section, before any of its fields are read.
            Objects.requireNonNull(yml.morph);
            // The tasks path is resolved against the main config's directory: /etc/m/server.yml
            // with tasks: tasks.yml gives /etc/m/tasks.yml, and an absolute value is used as it
            // stands. A period_in_minutes of 5 becomes a 300-second delay in the scheduler.
            install(
                    new MorphTaskModule()
                            .setMorphTasksYmlPath(ymlPath.resolveSibling(yml.morph.tasks))
                            .setMorphPeriod(Duration.ofMinutes(yml.morph.period_in_minutes))
            );
            bind(IWarlockClient.class).toInstance(
                    WarlockClientFactory.create(yml.warlock)
            );
        }

        @Provides
        @Singleton
        Clock providesClock() {
            // One shared UTC clock, which MorphTaskProcessor reads for its min-delay cutoff.
            return Clock.systemUTC();
        }

        private MorphlingServerYml loadYaml() {
            try (InputStream inputStream = Files.newInputStream(ymlPath)) {
                return new Yaml().loadAs(inputStream, MorphlingServerYml.class);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
