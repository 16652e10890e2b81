/*
 * Drives the processor through one task that merges a temperature and a pressure source into one
 * output file, checking when it builds that file: only once each source has a file older than the
 * minimum delay, never over an existing output, and leaving no temporary directories when it
 * fails. Inputs are written as HDF5 under a JUnit temp directory.
 */
package io.dalbero.morphling.server.task;

import io.jhdf.HdfFile;
import io.jhdf.WritableHdfFile;
import io.jhdf.api.WritableDataset;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MorphTaskProcessorTest {

    /**
     * loadTask fills in the placeholders: the pressure source's type for each test, and the
     * absolute input and output directories under the temp directory.
     */
    private static final String TASKS_YML = String.join("\n",
            "morph_tasks:",
            "  weather:",
            "    input:",
            "      sources:",
            "        /weather/temp:",
            "          type: dataset",
            "          filename_layout: temp_%d{yyyyMMddHH}.h5",
            "        /weather/pres:",
            "          type: PRES_TYPE",
            "          filename_layout: pres_%d{yyyyMMddHH}.h5",
            "      directory: INPUT_DIR",
            "      min_delay_in_minutes: 30",
            "    output:",
            "      filename_layout: weather_%d{yyyyMMddHH}.h5",
            "      directory: OUTPUT_DIR");
    /**
     * An hour is past the task's 30-minute min_delay_in_minutes, so files aged by it count as
     * ready.
     */
    private static final Duration OLD = Duration.ofHours(1);

    @TempDir
    Path dir;

    /**
     * Runs on the real clock because input ages are set from Instant.now().
     */
    private final MorphTaskProcessor processor = new MorphTaskProcessor(Clock.systemUTC());

    @Test
    void mergesBothSourcesIntoTheMirroredSubdirectory() throws IOException {
        writeInput("temp_2026121710.h5", "temp", new double[] {21.5, 22.0}, OLD);
        writeInput("pres_2026121710.h5", "pres", new double[] {1013.0, 1012.0}, OLD);

        processor.process(loadTask("dataset"));

        // Both datasets land at their source paths in one output file, and the name attribute
        // travels with the temperature data.
        try (HdfFile output = new HdfFile(outputFile())) {
            assertArrayEquals(new double[] {21.5, 22.0}, (double[]) output.getDatasetByPath("/weather/temp").getData());
            assertArrayEquals(new double[] {1013.0, 1012.0}, (double[]) output.getDatasetByPath("/weather/pres").getData());
            assertArrayEquals(new String[] {"temp"},
                    (String[]) output.getDatasetByPath("/weather/temp").getAttribute("name").getData());
        }
    }

    @Test
    void waitsUntilEverySourceHasAFile() throws IOException {
        MorphTask task = loadTask("dataset");
        writeInput("temp_2026121710.h5", "temp", new double[] {21.5}, OLD);
        // With the pressure file absent, this pass writes nothing; the second pass on the same
        // task does.
        processor.process(task);
        assertFalse(Files.exists(outputFile()));

        writeInput("pres_2026121710.h5", "pres", new double[] {1013.0}, OLD);
        processor.process(task);
        assertTrue(Files.exists(outputFile()));
    }

    @Test
    void leavesFilesNewerThanTheMinDelayForALaterPass() throws IOException {
        // One minute is inside the 30-minute delay, so this still-fresh file holds back the whole
        // build.
        writeInput("temp_2026121710.h5", "temp", new double[] {21.5}, Duration.ofMinutes(1));
        writeInput("pres_2026121710.h5", "pres", new double[] {1013.0}, OLD);

        processor.process(loadTask("dataset"));

        assertFalse(Files.exists(outputFile()));
    }

    @Test
    void neverRebuildsAnExistingOutput() throws IOException {
        writeInput("temp_2026121710.h5", "temp", new double[] {21.5}, OLD);
        writeInput("pres_2026121710.h5", "pres", new double[] {1013.0}, OLD);
        Files.createDirectories(outputFile().getParent());
        // Not HDF5 at all; getting its text back unchanged shows the processor left it alone.
        Files.writeString(outputFile(), "earlier");

        processor.process(loadTask("dataset"));

        assertEquals("earlier", Files.readString(outputFile()));
    }

    @Test
    void refusesAnUnknownSourceType() throws IOException {
        writeInput("temp_2026121710.h5", "temp", new double[] {21.5}, OLD);
        writeInput("pres_2026121710.h5", "pres", new double[] {1013.0}, OLD);
        // Both inputs are ready as in the merge test, so the unknown pressure type is the only
        // difference.
        MorphTask task = loadTask("table");

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> processor.process(task));
        assertTrue(e.getMessage().contains("table"));
    }

    @Test
    void leavesNoTempFilesWhenABuildFails() throws IOException {
        writeInput("temp_2026121710.h5", "temp", new double[] {21.5}, OLD);
        // The directory already exists from the temperature input above, which Files.writeString
        // needs because it creates no parents; the plain text makes opening this file as HDF5
        // fail.
        Path notHdf5 = dir.resolve("input/station1/pres_2026121710.h5");
        Files.writeString(notHdf5, "not hdf5");
        Files.setLastModifiedTime(notHdf5, FileTime.from(Instant.now().minus(OLD)));
        MorphTask task = loadTask("dataset");
        // Counted after the task loads and before the failing pass, so only what that pass leaves
        // behind changes the number.
        long tempDirs = countMorphlingTempDirs();

        assertThrows(RuntimeException.class, () -> processor.process(task));
        assertEquals(tempDirs, countMorphlingTempDirs());
        assertFalse(Files.exists(outputFile()));
    }

    /**
     * Comparing counts instead of expecting zero means entries already in the system temp
     * directory do not matter; the stream is closed to release the directory.
     */
    private static long countMorphlingTempDirs() throws IOException {
        try (Stream<Path> paths = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return paths.filter(path -> path.getFileName().toString().startsWith("morphling")).count();
        }
    }

    private MorphTask loadTask(String presType) throws IOException {
        Path tasksYml = dir.resolve("tasks.yml");
        Files.writeString(tasksYml, TASKS_YML
                .replace("PRES_TYPE", presType)
                .replace("INPUT_DIR", dir.resolve("input").toString())
                .replace("OUTPUT_DIR", dir.resolve("output").toString()));
        // The file holds one task, so the first entry is that task.
        return new MorphTaskStore(tasksYml).getList().get(0);
    }

    /**
     * Writes the values as /weather/<datasetName> with a one-string name attribute, under
     * input/station1.
     */
    private void writeInput(String filename, String datasetName, double[] values, Duration age) throws IOException {
        Path file = dir.resolve("input/station1").resolve(filename);
        Files.createDirectories(file.getParent());
        try (WritableHdfFile hdf = HdfFile.write(file)) {
            WritableDataset dataset = hdf.putGroup("weather").putDataset(datasetName, values);
            dataset.putAttribute("name", new String[] {datasetName});
        }
        // Set after the file is closed, since writing it would move the modification time back to
        // now.
        Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(age)));
    }

    /**
     * Same subdirectory and same hour digits as the inputs.
     */
    private Path outputFile() {
        return dir.resolve("output/station1/weather_2026121710.h5");
    }
}
