/*
 * Holds one parsed morph task: its name, an Input saying where source files live and how to
 * recognise them, and an Output saying where generated files go and how they are named.
 * MorphTaskStore builds these from the tasks YAML, and MorphTaskProcessor reads them on each run.
 * All fields are final and set only in the constructors.
 */
package io.dalbero.morphling.server.task;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.time.Duration;

import javax.annotation.concurrent.Immutable;

@Immutable
final class MorphTask {

    private final String name;
    private final Input input;
    private final Output output;

    MorphTask(String name, Input input, Output output) {
        this.name = name;
        this.input = input;
        this.output = output;
    }

    String getName() {
        return name;
    }

    Input getInput() {
        return input;
    }

    Output getOutput() {
        return output;
    }

    @Immutable
    static final class Input {

        /**
         * Keyed by object path, and each value's getObjectPath equals its key. The processor needs
         * a file for every key at one timestamp before it produces output.
         */
        private final ImmutableMap<String, InputSource> sources;
        /**
         * Scanned recursively; subdirectories are mirrored under the output directory.
         */
        private final Path directory;
        /**
         * Files modified more recently than this, measured back from now, are left for a later
         * run.
         */
        private final Duration minDelay;

        Input(ImmutableMap<String, InputSource> sources, Path directory, Duration minDelay) {
            this.sources = sources;
            this.directory = directory;
            this.minDelay = minDelay;
        }

        ImmutableMap<String, InputSource> getSources() {
            return sources;
        }

        Path getDirectory() {
            return directory;
        }

        Duration getMinDelay() {
            return minDelay;
        }
    }

    @Immutable
    static final class InputSource {

        private final String objectPath;
        private final String type;
        /**
         * Decides both whether a file belongs to this source and what its timestamp is.
         */
        private final FileTimestampExtractor extractor;

        InputSource(String objectPath, String type, FileTimestampExtractor extractor) {
            this.objectPath = objectPath;
            this.type = type;
            this.extractor = extractor;
        }

        String getObjectPath() {
            return objectPath;
        }

        String getType() {
            return type;
        }

        FileTimestampExtractor getExtractor() {
            return extractor;
        }
    }

    @Immutable
    static final class Output {

        private final FilenameTemplate template;
        private final Path directory;

        Output(FilenameTemplate template, Path directory) {
            this.template = template;
            this.directory = directory;
        }

        FilenameTemplate getTemplate() {
            return template;
        }

        Path getDirectory() {
            return directory;
        }
    }
}
