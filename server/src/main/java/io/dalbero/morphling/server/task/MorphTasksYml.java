/*
 * Mirrors the tasks YAML: morph_tasks maps each task name to input and output sections, and each
 * input's sources maps an object path to its type and filename layout.
 */
package io.dalbero.morphling.server.task;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public final class MorphTasksYml {

    public Map<String, Task> morph_tasks;

    @NotThreadSafe
    public static final class Task {

        public Input input;
        public Output output;
    }

    @NotThreadSafe
    public static final class Input {

        /**
         * Defaults to empty, so an input without a sources key matches no files.
         */
        public Map<String, InputSource> sources = new HashMap<>();
        public String directory;
        public Integer min_delay_in_minutes;
    }

    @NotThreadSafe
    public static final class InputSource {

        public String type;
        public String filename_layout;
    }

    @NotThreadSafe
    public static final class Output {

        public String filename_layout;
        public String directory;
    }
}
