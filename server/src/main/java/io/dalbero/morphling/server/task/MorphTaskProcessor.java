/*
 * Runs one morph task. It scans the task's input directory for settled files, matches each file to
 * an input source by name, and groups the files by directory and timestamp. For each timestamp
 * that has a file for every source, it builds one output file with Morphling. Output paths mirror
 * the input subdirectories, and an existing output is never rebuilt, so repeated periodic runs
 * only add new files.
 */
package io.dalbero.morphling.server.task;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;

import io.dalbero.mophling.hdf5morph.MorphReplicatorFactory;
import io.dalbero.mophling.hdf5morph.Morphling;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@ThreadSafe
final class MorphTaskProcessor {

    private static final Logger log = LoggerFactory.getLogger(MorphTaskProcessor.class);

    private final Clock clock;

    @Inject
    MorphTaskProcessor(Clock clock) {
        this.clock = clock;
    }

    void process(MorphTask task) throws IOException {
        log.info("Starting task {}.", task.getName());
        MorphTask.Input input = task.getInput();
        MorphTask.Output output = task.getOutput();
        Map<Path, List<SourceFile>> filesByDir;
        // Closing the walk releases its open directory handles.
        try (Stream<Path> paths = Files.walk(input.getDirectory())) {
            // With a 10-minute min delay at clock time T, only files last modified strictly before
            // T minus 10 minutes are kept, so files still being written wait. Files that match no
            // source are dropped, and the rest are grouped by parent directory.
            filesByDir = paths
                    .filter(Files::isRegularFile)
                    .filter(isLastModifiedBefore(clock.instant().minus(input.getMinDelay())))
                    .map(readMetadata(input.getSources().values()))
                    .filter(SourceFile::isValid)
                    .collect(Collectors.groupingBy(metadata -> metadata.getPath().getParent()));
        }
        // Each directory is handled with its path relative to the input root. The root itself
        // relativizes to an empty string, which resolve leaves as the output directory. The count
        // sums only files actually built.
        long count = filesByDir.entrySet().stream()
                .map(e ->
                        morphReplicateFiles(
                                e.getValue(),
                                input.getSources().keySet(),
                                input.getDirectory().relativize(e.getKey()).toString(),
                                output))
                .mapToLong(Collection::size)
                .sum();
        if (count > 0) {
            log.info("Task {} completed. Generated {} files.", task.getName(), count);
        } else {
            log.info("Task {} completed. No new input files found.", task.getName());
        }
    }

    private static Predicate<Path> isLastModifiedBefore(Instant timestamp) {
        return path -> {
            try {
                return Files.getLastModifiedTime(path).toInstant().isBefore(timestamp);
            } catch (IOException e) {
                // A modification time that cannot be read, as for a file deleted during the walk,
                // excludes the file from this run.
                return false;
            }
        };
    }

    private static Function<Path, SourceFile> readMetadata(Collection<MorphTask.InputSource> sources) {
        return path -> {
            // Sources are tried in map order and the first extractor that returns a timestamp
            // wins, so a file goes to at most one source even when several layouts fit.
            for (MorphTask.InputSource source : sources) {
                Instant timestamp = source.getExtractor().getTimestamp(path);
                if (timestamp != null) {
                    return new SourceFile(
                            path,
                            source.getObjectPath(),
                            source.getType(),
                            timestamp
                    );
                }
            }
            // Marks an unmatched file; isValid removes it before any checked getter runs.
            return new SourceFile(path, null, null, null);
        };
    }

    private static ImmutableSet<Path> morphReplicateFiles(
            List<SourceFile> files,
            Set<String> objectPaths,
            String relativeDirPath,
            MorphTask.Output output
    ) {
        // Rows are timestamps and columns are object paths. Two files in one directory with the
        // same timestamp and object path make toImmutableTable throw IllegalArgumentException.
        Table<Instant, String, SourceFile> index = files.stream()
                .collect(ImmutableTable.toImmutableTable(
                        SourceFile::getTimestamp,
                        SourceFile::getObjectPath,
                        Function.identity()
                ));
        ImmutableSet.Builder<Path> result = ImmutableSet.builder();
        for (Instant timestamp : index.rowKeySet()) {
            // Output dir /out, relative dir a/b and a template giving x.h5 yield /out/a/b/x.h5.
            Path outputFilePath = output.getDirectory()
                    .resolve(relativeDirPath)
                    .resolve(output.getTemplate().apply(timestamp));
            // An existing output means an earlier run already handled this timestamp.
            if (Files.exists(outputFilePath)) {
                continue;
            }
            Map<String, SourceFile> row = index.row(timestamp);
            // A timestamp that lacks any source's file is skipped and tried again on a later run.
            if (!row.keySet().containsAll(objectPaths)) {
                continue;
            }
            try {
                // Build into a temp directory first, then move the finished file into place.
                Path tempDir = Files.createTempDirectory("morphling");
                Path tempOutput = tempDir.resolve(outputFilePath.getFileName());
                try {
                    Morphling.Builder builder = Morphling.newBuilder().setOutput(tempOutput);
                    // Each file is added with a replicator chosen by its source type and object
                    // path.
                    row.forEach((objectPath, file) ->
                            builder.addInput(
                                    file.getPath(),
                                    MorphReplicatorFactory.create(file.getType(), file.getObjectPath())
                            )
                    );
                    builder.build().run();
                    Files.createDirectories(outputFilePath.getParent());
                    // Parent directories are created only once the build has succeeded. The move
                    // throws FileAlreadyExistsException if the target appeared in the meantime.
                    Files.move(tempOutput, outputFilePath);
                    log.info("Copied generated file to {}.", outputFilePath);
                } finally {
                    // Also runs when the build or move failed, so no partial output or temp
                    // directory is left behind; after a move there is no output to delete.
                    Files.deleteIfExists(tempOutput);
                    Files.deleteIfExists(tempDir);
                }
            } catch (IOException e) {
                // An I/O failure stops the remaining timestamps of this task; the scheduler
                // catches and logs it.
                throw new RuntimeException(e);
            }
            result.add(outputFilePath);
        }
        return result.build();
    }

    @Immutable
    private static final class SourceFile {

        private final Path path;
        private final String objectPath;
        private final String type;
        private final Instant timestamp;

        private SourceFile(Path path, @Nullable String objectPath, @Nullable String type, @Nullable Instant timestamp) {
            this.path = path;
            this.objectPath = objectPath;
            this.type = type;
            this.timestamp = timestamp;
        }

        /**
         * Only files matched by a source pass. The getters below throw on null, so they may be
         * called only after this check.
         */
        private boolean isValid() {
            return objectPath != null && type != null && timestamp != null;
        }

        private Path getPath() {
            return path;
        }

        private String getObjectPath() {
            return Objects.requireNonNull(objectPath);
        }

        private String getType() {
            return Objects.requireNonNull(type);
        }

        private Instant getTimestamp() {
            return Objects.requireNonNull(timestamp);
        }
    }
}
