/*
 * Reads a CSV file written as diffs and rebuilds each full record by applying its row to the
 * record decoded before it. Parsing happens lazily while iterating, and close releases the parser
 * and its file reader.
 */
package io.dalbero.morphling.shared.csv;

import com.google.common.base.Joiner;
import com.google.common.collect.Streams;

import io.dalbero.morphling.shared.IRawRecordReader;
import io.dalbero.morphling.shared.RawRecord;
import io.dalbero.morphling.shared.RawRecordDiff;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.dalbero.morphling.shared.csv.Constants.CHARSET;
import static io.dalbero.morphling.shared.csv.Constants.FORMAT;

@NotThreadSafe
public final class RawRecordCsvReader implements IRawRecordReader {

  private static final Logger log = LoggerFactory.getLogger(RawRecordCsvReader.class);

  private static final Joiner JOINER = Joiner.on(',');

  private final Path path;
  private final CSVParser parser;

  /**
   * Count of rows applied so far, starting at 0; it is used only to point at the failing row in
   * the log.
   */
  private int line = 0;
  /**
   * Previous decoded record, null before the first row, so the first row must have no empty field.
   */
  private RawRecord lastRecord = null;

  private RawRecordCsvReader(Path path, CSVParser parser) {
    this.path = path;
    this.parser = parser;
  }

  public static RawRecordCsvReader read(Path csv) throws IOException {
    return new RawRecordCsvReader(
        csv, new CSVParser(Files.newBufferedReader(csv, CHARSET), FORMAT));
  }

  @Override
  public Iterator<RawRecord> iterator() {
    // Every mapped row updates lastRecord, so rows must be consumed once and in file order for the
    // diffs to resolve.
    return Streams.stream(parser.iterator()).map(this::toRawRecord).iterator();
  }

  @Override
  public void close() throws IOException {
    parser.close();
  }

  /**
   * On failure the error is logged and rethrown, so iteration stops at the row that does not apply
   * instead of returning a wrong record.
   */
  private RawRecord toRawRecord(CSVRecord csvRecord) {
    RawRecordDiff diff = RawRecordDiff.create(csvRecord.iterator());
    try {
      lastRecord = diff.apply(lastRecord);
    } catch (Throwable t) {
      log.error(
          "Fail to apply {} line {} diff [{}] on record [{}].",
          path,
          line,
          JOINER.join(csvRecord.iterator()),
          lastRecord == null ? "" : JOINER.join(lastRecord.getValues()),
          t);
      throw t;
    }
    // Counted only after a successful apply, so a logged line number is the zero-based index of
    // the failing row.
    line++;
    return lastRecord;
  }
}
