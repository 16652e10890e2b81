/*
 * Loads the morph task list from the tasks YAML file through RearmListStore, with the nested
 * Parser turning MorphTasksYml into MorphTask values. The listener methods log each load and each
 * load error. The scheduler reads the current list from this store on every round. The constructor
 * registers itself as the listener and then calls start.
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
class MorphTaskStore
        extends RearmListStore<MorphTask>
        implements RearmListStore.IListener<MorphTask> {

    private static final Logger log = LoggerFactory.getLogger(MorphTaskStore.class);

    /**
     * The path is the one MorphTaskModule binds, resolved next to the main config.
     */
    @Inject
    MorphTaskStore(@YmlPath Path configPath) {
        super(configPath, new Parser());
        addListener(this);
        start();
    }

    @Override
    public void onError(Throwable t) {
        log.error("Failed to load check tasks.", t);
    }

    /**
     * Only logs the size of the new list.
     */
    @Override
    public void onRearm(Path path,
                        ImmutableList<MorphTask> newValue,
                        @Nullable ImmutableList<MorphTask> oldValue,
                        Instant modifiedTime) {
        log.info("Successfully loaded {} morph tasks.", newValue.size());
    }

    @Immutable
    private static final class Parser
            extends YamlListParser<MorphTasksYml, MorphTask> {

        @Override
        protected Class<MorphTasksYml> getYamlType() {
            return MorphTasksYml.class;
        }

        @Override
        protected ImmutableList<MorphTask> parse(Path path, @Nullable MorphTasksYml yaml) {
            // A null document yields an empty task list instead of an error.
            if (yaml == null) {
                return ImmutableList.of();
            }
            // Each morph_tasks key becomes the task name.
            return yaml.morph_tasks.entrySet().stream()
                    .map(e -> createTask(e.getKey(), e.getValue()))
                    .collect(ImmutableList.toImmutableList());
        }

        private static MorphTask createTask(String name, MorphTasksYml.Task task) {
            MorphTask.Input input = createInput(task.input);
            MorphTask.Output output = createOutput(task.output);
            return new MorphTask(name, input, output);
        }

        private static MorphTask.Input createInput(MorphTasksYml.Input input) {
            // Each sources key becomes the object path and is used again as the map key.
            ImmutableMap<String, MorphTask.InputSource> sources = input.sources.entrySet().stream()
                    .map(e -> createInputSource(e.getKey(), e.getValue()))
                    .collect(ImmutableMap.toImmutableMap(
                            MorphTask.InputSource::getObjectPath,
                            Function.identity()
                    ));
            // Relative directories resolve against the process working directory, not the tasks
            // file's directory. A min_delay_in_minutes of 10 becomes a 600-second cutoff.
            return new MorphTask.Input(
                    sources,
                    Paths.get(input.directory),
                    Duration.ofMinutes(input.min_delay_in_minutes)
            );
        }

        private static MorphTask.InputSource createInputSource(String objectPath, MorphTasksYml.InputSource source) {
            // An invalid filename_layout throws IllegalArgumentException here. The exception
            // leaves parse, so the whole file fails instead of just one task.
            return new MorphTask.InputSource(
                    objectPath,
                    source.type,
                    FileTimestampExtractor.forLayout(source.filename_layout));
        }

        private static MorphTask.Output createOutput(MorphTasksYml.Output output) {
            // The output layout must contain %d{...}, or forLayout throws.
            return new MorphTask.Output(
                    FilenameTemplate.forLayout(output.filename_layout),
                    Paths.get(output.directory)
            );
        }
    }

    @BindingAnnotation
    @Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    @interface YmlPath {
    }
}
