/*
 * Holds the list of morph tasks loaded from a YAML file through the base list store, which is
 * given the injected path and a YAML parser. The constructor registers the store as its own
 * listener and then calls start; the listener callbacks only log errors and the size of each newly
 * loaded list. The parser maps each morph_tasks entry to a task named by its key, built from an
 * input with sources, directory and minimum delay, and an output with a filename template and
 * directory. The YmlPath binding annotation selects which Path is injected.
 */
package io.dalbero.morphling.server.task;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.BindingAnnotation;

import io.dalbero.tinker.rearm.RearmListStore;
import io.dalbero.tinker.rearm.yaml.YamlListParser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@ThreadSafe
class MorphTaskStore extends RearmListStore<MorphTask> implements RearmListStore.IListener<MorphTask> {

  private static final Logger log = LoggerFactory.getLogger(MorphTaskStore.class);

  @Inject
  MorphTaskStore(@YmlPath Path configPath) {
    super(configPath, new Parser());
    // The listener is attached before start() is called, so it is already registered for whatever
    // start() triggers.
    addListener(this);
    start();
  }

  @Override
  public void onError(Throwable t) {
    log.error("Failed to load check tasks.", t);
  }

  @Override
  public void onRearm(Path path, ImmutableList<MorphTask> newValue, @Nullable ImmutableList<MorphTask> oldValue, Instant modifiedTime) {
    log.info("Successfully loaded {} morph tasks.", newValue.size());
  }

  @Immutable
  private static final class Parser extends YamlListParser<MorphTasksYml, MorphTask> {

    @Override
    protected Class<MorphTasksYml> getYamlType() {
      return MorphTasksYml.class;
    }

    @Override
    protected ImmutableList<MorphTask> parse(MorphTasksYml yaml) {
      // Each map key becomes the task name, and tasks appear in the order the parsed map yields
      // its entries.
      return yaml.morph_tasks.entrySet().stream()
          .map(e -> createTask(e.getKey(), e.getValue()))
          .collect(ImmutableList.toImmutableList());
    }

    private static MorphTask createTask(String name, MorphTasksYml.Task task) {
      MorphTask.Input input = createInput(task.input);
      MorphTask.Output output = createOutput(task.output);
      return new MorphTask(name, input, output);
    }

    /**
     * Each source's map key is passed in as its object path.
     */
    private static MorphTask.Input createInput(MorphTasksYml.Input input) {
      // Sources are keyed by their object path.
      ImmutableMap<String, MorphTask.InputSource> sources = input.sources.entrySet().stream()
          .map(entry -> createInputSource(entry.getKey(), entry.getValue()))
          .collect(ImmutableMap.toImmutableMap(MorphTask.InputSource::getObjectPath, Function.identity()));
      // The delay is read as whole minutes, e.g. min_delay_in_minutes 15 gives a Duration of 15
      // minutes.
      return new MorphTask.Input(sources, Paths.get(input.directory), Duration.ofMinutes(input.min_delay_in_minutes));
    }

    private static MorphTask.InputSource createInputSource(String objectPath, MorphTasksYml.InputSource inputSource) {
      // Each source gets its own timestamp extractor, built from that source's filename layout.
      return new MorphTask.InputSource(objectPath, inputSource.type, FileTimestampExtractor.forLayout(inputSource.filename_layout));
    }

    private static MorphTask.Output createOutput(MorphTasksYml.Output output) {
      // The output filename layout is turned into a template, and the directory string into a
      // Path.
      return new MorphTask.Output(FilenameTemplate.forLayout(output.filename_layout), Paths.get(output.directory));
    }
  }

  /**
   * Qualifies the Path injected into the constructor so it is told apart from other Path bindings;
   * runtime retention lets Guice read the annotation.
   */
  @BindingAnnotation
  @Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
  @Retention(RetentionPolicy.RUNTIME)
  @interface YmlPath {}
}
