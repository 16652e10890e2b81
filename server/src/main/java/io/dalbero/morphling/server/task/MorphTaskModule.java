/*
 * Guice module that binds the task-file path under MorphTaskStore.YmlPath and the run period under
 * MorphTaskScheduler.Period. Both setters must be called before the module is installed.
 */
package io.dalbero.morphling.server.task;

import com.google.inject.AbstractModule;

import java.nio.file.Path;
import java.time.Duration;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public final class MorphTaskModule
        extends AbstractModule {

    private Path morphTasksYmlPath;
    private Duration morphPeriod;

    public MorphTaskModule setMorphTasksYmlPath(Path morphTasksYmlPath) {
        this.morphTasksYmlPath = morphTasksYmlPath;
        return this;
    }

    public MorphTaskModule setMorphPeriod(Duration morphPeriod) {
        this.morphPeriod = morphPeriod;
        return this;
    }

    @Override
    protected void configure() {
        // These checks run inside configure, so a missing setter call aborts injector creation
        // with IllegalArgumentException.
        if (morphTasksYmlPath == null) {
            throw new IllegalArgumentException();
        }
        if (morphPeriod == null) {
            throw new IllegalArgumentException();
        }

        bind(Path.class)
                .annotatedWith(MorphTaskStore.YmlPath.class)
                .toInstance(morphTasksYmlPath);
        bind(Duration.class)
                .annotatedWith(MorphTaskScheduler.Period.class)
                .toInstance(morphPeriod);
    }
}
