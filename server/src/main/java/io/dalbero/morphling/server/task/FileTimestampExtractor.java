/*
 * Recovers an Instant from a file name using a layout that holds a %d{pattern} placeholder.
 * forLayout splits the layout into a literal prefix, a formatter pattern and a literal suffix, and
 * getTimestamp strips those literals from a name and parses what remains. A name that does not fit
 * yields null rather than an exception, so callers can try several layouts in turn.
 */
package io.dalbero.morphling.server.task;

import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
final class FileTimestampExtractor {

    /**
     * The first group is greedy, so with several %d{...} placeholders the last one is parsed and
     * the earlier ones stay in the prefix as literal text.
     */
    private static final Pattern LAYOUT_PATTERN = Pattern.compile("(.*)%d\\{([^}]+)}(.*)");

    private final String prefix;
    private final String suffix;
    private final DateTimeFormatter formatter;

    private FileTimestampExtractor(String prefix, String suffix, DateTimeFormatter formatter) {
        this.prefix = prefix;
        this.suffix = suffix;
        this.formatter = formatter;
    }

    static FileTimestampExtractor forLayout(String layout) {
        Matcher matcher = LAYOUT_PATTERN.matcher(layout);
        if (!matcher.matches()) {
            throw new IllegalArgumentException(layout);
        }
        String prefix = matcher.group(1);
        String suffix = matcher.group(3);
        // ofPattern throws IllegalArgumentException for an invalid pattern, so a bad layout fails
        // when the task is built, not once per file.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(matcher.group(2));
        return new FileTimestampExtractor(prefix, suffix, formatter);
    }

    @Nullable
    Instant getTimestamp(Path path) {
        String filename = path.getFileName().toString();
        if (!filename.startsWith(prefix) || !filename.endsWith(suffix)) {
            return null;
        }
        try {
            // With prefix "app-" (4 chars) and suffix ".log" (4 chars), an 18-char name gives
            // substring(4, 14), the 10 characters between them.
            String timestampStr = filename.substring(prefix.length(), filename.length() - suffix.length());
            TemporalAccessor temporal = formatter.parse(timestampStr);
            // Checks go from the most complete parse to the least: an instant is used as is, an
            // offset converts through ZonedDateTime, a time without an offset is read as UTC, and
            // a bare date becomes UTC midnight.
            if (temporal.isSupported(ChronoField.INSTANT_SECONDS)) {
                return Instant.from(temporal);
            }
            if (temporal.isSupported(ChronoField.OFFSET_SECONDS)) {
                return ZonedDateTime.from(temporal).toInstant();
            }
            if (temporal.isSupported(ChronoField.HOUR_OF_DAY)) {
                return LocalDateTime.from(temporal).toInstant(ZoneOffset.UTC);
            }
            if (temporal.isSupported(ChronoField.YEAR)) {
                return LocalDate.from(temporal).atStartOfDay().toInstant(ZoneOffset.UTC);
            }
        } catch (DateTimeException e) {
            return null;
        }
        // Reached when parsing succeeds but yields no year, as with a pattern of only month and
        // day.
        return null;
    }
}
