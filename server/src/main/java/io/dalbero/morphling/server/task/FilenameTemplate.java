/*
 * Builds output file names by replacing the %d{pattern} placeholder in a layout with an Instant
 * formatted in UTC. forLayout checks the layout once, and apply is called once for each output
 * timestamp.
 */
package io.dalbero.morphling.server.task;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.concurrent.Immutable;

@Immutable
final class FilenameTemplate {

    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("%d\\{([^}]+)}");

    private final String layout;
    private final DateTimeFormatter formatter;

    private FilenameTemplate(String layout, DateTimeFormatter formatter) {
        this.layout = layout;
        this.formatter = formatter;
    }

    static FilenameTemplate forLayout(String layout) {
        Matcher matcher = TIMESTAMP_PATTERN.matcher(layout);
        if (!matcher.find()) {
            throw new IllegalArgumentException(layout);
        }
        // The zone is required because an Instant has no calendar fields; formatting it without a
        // zone throws UnsupportedTemporalTypeException.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(matcher.group(1))
                .withZone(ZoneOffset.UTC);
        return new FilenameTemplate(layout, formatter);
    }

    String apply(Instant timestamp) {
        // Every %d{...} occurrence is replaced with text formatted by the first placeholder's
        // pattern.
        return TIMESTAMP_PATTERN.matcher(layout).replaceAll(formatter.format(timestamp));
    }
}
