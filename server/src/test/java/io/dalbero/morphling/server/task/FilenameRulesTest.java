/*
 * Checks both directions of a filename layout with a %d{...} pattern: reading an instant out of a
 * name, with null for a name that does not fit, and writing one into it.
 */
package io.dalbero.morphling.server.task;

import java.nio.file.Paths;
import java.time.Instant;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class FilenameRulesTest {

    @Test
    void extractorReadsLayoutsWithHoursAndWithADateOnly() {
        // Any directory part is ignored; the ten digits give year, month, day and hour, read as
        // UTC.
        assertEquals(Instant.parse("2026-12-17T10:00:00Z"),
                FileTimestampExtractor.forLayout("temp_%d{yyyyMMddHH}.h5")
                        .getTimestamp(Paths.get("input/temp_2026121710.h5")));
        assertEquals(Instant.parse("2026-12-17T00:00:00Z"),
                FileTimestampExtractor.forLayout("temp_%d{yyyy-MM-dd}.h5")
                        .getTimestamp(Paths.get("temp_2026-12-17.h5")));
    }

    @Test
    void extractorGivesNullForANameThatDoesNotFit() {
        FileTimestampExtractor extractor = FileTimestampExtractor.forLayout("temp_%d{yyyyMMddHH}.h5");

        assertNull(extractor.getTimestamp(Paths.get("pres_2026121710.h5")));
        // Eight digits where the layout wants ten do not fit either.
        assertNull(extractor.getTimestamp(Paths.get("temp_20261217.h5")));
    }

    @Test
    void templateFormatsTheInstantInUtc() {
        // The quarter past is dropped, since the pattern stops at the hour.
        assertEquals("weather_2026121710.h5",
                FilenameTemplate.forLayout("weather_%d{yyyyMMddHH}.h5").apply(Instant.parse("2026-12-17T10:15:00Z")));
    }
}
