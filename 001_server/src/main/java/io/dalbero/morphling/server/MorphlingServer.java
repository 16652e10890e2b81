/*
 * Starts the server from a YAML configuration file whose path is the first command-line argument.
 * main builds a Guice injector from the nested module, which reads that file, installs the task
 * module with the tasks file resolved beside it and a period in minutes, and binds a client
 * created from the warlock section. The injector then supplies the server, whose run starts the
 * scheduler.
 */
package io.dalbero.morphling.server;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provides;

import io.dalbero.morphling.server.task.MorphTaskModule;
import io.dalbero.morphling.server.task.MorphTaskScheduler;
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
   * Guards run so it proceeds once: getAndSet is atomic, so among concurrent callers only the
   * first sees false, and any later call throws IllegalStateException.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);

  @Inject
  MorphlingServer(MorphTaskScheduler scheduler) {
    this.scheduler = scheduler;
  }

  @Override
  public void run() {
    if (running.getAndSet(true)) {
      throw new IllegalStateException();
    }
    scheduler.run();
    log.info("Successfully started Riki.");
  }

  public static void main(String[] args) {
    // With no argument nothing is built; the error is logged and main returns.
    if (args.length < 1) {
      log.error("No configuration file specified.");
      return;
    }
    Path ymlPath = Paths.get(args[0]);
    Injector injector =
        Guice.createInjector(
            new Module().setYmlPath(ymlPath));
    injector.getInstance(MorphlingServer.class).run();
  }

  @NotThreadSafe
  private static final class Module extends AbstractModule {

    /**
     * Must be set before the injector is created, because configure reads it and the task file
     * path is resolved against it.
     */
    private Path ymlPath;

    public Module setYmlPath(Path ymlPath) {
      this.ymlPath = ymlPath;
      return this;
    }

    @Override
    protected void configure() {
      MorphlingServerYml yml = loadYaml();
      // Fails injector setup early when the morph section is absent, before its fields are
      // dereferenced.
      Objects.requireNonNull(yml.morph);
      install(
          new MorphTaskModule()
              .setMorphTasksYmlPath(ymlPath.resolveSibling(yml.morph.tasks))
              .setMorphPeriod(Duration.ofMinutes(yml.morph.period_in_minutes)));
      bind(IWarlockClient.class).toInstance(WarlockClientFactory.create(yml.warlock));
    }

    @Provides
    @Singleton
    Clock providesClock() {
      return Clock.systemUTC();
    }

    private MorphlingServerYml loadYaml() {
      try (InputStream stream = Files.newInputStream(ymlPath)) {
        return new Yaml().loadAs(stream, MorphlingServerYml.class);
      } catch (IOException e) {
        // configure cannot throw checked exceptions, so read failures are rethrown unchecked and
        // abort injector creation.
        throw new RuntimeException(e);
      }
    }
  }
}
