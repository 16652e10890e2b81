/*
 * Shared CSV settings for the reader and writer: UTF-8 text, and the default format with a
 * backslash escape and no quoting.
 */
package io.dalbero.morphling.shared.csv;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.concurrent.Immutable;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.QuoteMode;

@Immutable
final class Constants {

  static final Charset CHARSET = StandardCharsets.UTF_8;
  static final CSVFormat FORMAT =
      CSVFormat.DEFAULT.withEscape('\\').withQuoteMode(QuoteMode.NONE);

  private Constants() {}
}
