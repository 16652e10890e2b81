/*
 * Appends records to a CSV file, storing each one as a diff against the record written before it
 * so that unchanged fields are left empty. write(Path) opens the file for appending and first adds
 * a trailing separator if one is missing. Each write then diffs, prints and remembers the record.
 */
package io.dalbero.morphling.shared.csv;

import io.dalbero.morphling.shared.IRawRecordWriter;
import io.dalbero.morphling.shared.RawRecord;
import io.dalbero.morphling.shared.RawRecordDiff;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.dalbero.morphling.shared.csv.Constants.CHARSET;
import static io.dalbero.morphling.shared.csv.Constants.FORMAT;

@NotThreadSafe
public final class RawRecordCsvWriter implements IRawRecordWriter {

  private static final Logger log = LoggerFactory.getLogger(RawRecordCsvWriter.class);

  private final CSVPrinter printer;

  /**
   * Null until the first write, so each writer prints its first record in full. That row has no
   * empty field, so on reading it overwrites every value of the row before it, which lets appended
   * files decode.
   */
  private RawRecord lastRecord = null;

  private RawRecordCsvWriter(CSVPrinter printer) {
    this.printer = printer;
  }

  public static RawRecordCsvWriter write(Path path) throws IOException {
    String lineSeparator = FORMAT.getRecordSeparator();
    boolean appendNewLine = !endsWithNewLine(path, lineSeparator);
    BufferedWriter writer =
        Files.newBufferedWriter(
            path, CHARSET, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    // Keeps the first appended row off the end of an unterminated last line.
    if (appendNewLine) {
      log.error("File {} does not end with record separator.", path);
      writer.write(lineSeparator);
    }
    return new RawRecordCsvWriter(new CSVPrinter(writer, FORMAT));
  }

  @Override
  public void write(RawRecord record) throws IOException {
    // Throws IllegalArgumentException on an empty field or on a length differing from the previous
    // record, before anything is printed.
    RawRecordDiff diff = RawRecordDiff.diff(record, lastRecord);
    printer.printRecord(diff);
    lastRecord = record;
  }

  @Override
  public void flush() throws IOException {
    printer.flush();
  }

  @Override
  public void close() throws IOException {
    // Flushes pending output, then closes the printer.
    printer.close(true);
  }

  // A missing or empty file counts as ending with the separator.
  private static boolean endsWithNewLine(Path file, String separator) throws IOException {
    if (!Files.exists(file)) {
      return true;
    }

    long size = Files.size(file);
    if (size == 0) {
      return true;
    }

    byte[] expectedEndingBytes = separator.getBytes(CHARSET);
    // The default separator "\r\n" is two bytes, so a one-byte file cannot end with it.
    if (size < expectedEndingBytes.length) {
      return false;
    }

    byte[] actualEndingBytes = readBytes(file, size - expectedEndingBytes.length, expectedEndingBytes.length);

    return Arrays.equals(expectedEndingBytes, actualEndingBytes);
  }

  private static byte[] readBytes(Path file, long pos, int length)
      throws IOException {

    try (SeekableByteChannel channel = Files.newByteChannel(file, StandardOpenOption.READ)) {
      channel.position(pos);

      return readNextBytes(channel, length);
    }
  }

  private static byte[] readNextBytes(SeekableByteChannel channel, int length)
      throws IOException {

    ByteBuffer buffer = ByteBuffer.allocate(length);
    channel.read(buffer);
    buffer.flip();

    byte[] result = new byte[length];
    buffer.get(result);

    return result;
  }
}
