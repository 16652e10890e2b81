/*
 * Round-trips RawRecords through the CSV writer and reader, where each row after the first stores
 * only the fields that changed, and checks what each side rejects and how appending to an existing
 * file begins.
 */
package io.dalbero.morphling.shared.csv;

import com.google.common.collect.Streams;

import io.dalbero.morphling.shared.RawRecord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RawRecordCsvTest {

  @TempDir
  Path dir;

  @Test
  void writtenRecordsReadBackEqualWithUnchangedFieldsStoredEmpty() throws IOException {
    Path csv = dir.resolve("records.csv");
    RawRecord first =
        RawRecord.newBuilder().addInt(7).addLong(10_000_000_000L).addDouble(2.5).addBoolean(true).build();
    RawRecord second =
        RawRecord.newBuilder().addInt(7).addLong(10_000_000_001L).addDouble(2.5).addBoolean(false).build();
    write(csv, first, second);

    // Row two leaves the unchanged int and double empty; booleans are written as 1 and 0, and rows
    // end in CRLF.
    assertEquals("7,10000000000,2.5,1\r\n,10000000001,,0\r\n", Files.readString(csv));
    assertEquals(List.of(first.getValues(), second.getValues()), read(csv));
  }

  @Test
  void appendingAddsTheMissingSeparatorAndStartsWithAFullRow() throws IOException {
    Path csv = dir.resolve("records.csv");
    // A row with no line break after it.
    Files.writeString(csv, "1,2");
    write(csv, RawRecord.copyOf(List.of("1", "3")));

    // The appending writer adds the break, then writes 1,3 in full rather than as a diff against
    // the 1,2 row.
    assertEquals("1,2\r\n1,3\r\n", Files.readString(csv));
  }

  @Test
  void rowOfAnotherLengthStopsTheRead() throws IOException {
    Path csv = dir.resolve("records.csv");
    // The second row has three fields against the first's two, so applying it as a diff throws.
    Files.writeString(csv, "1,2\r\n,3,4\r\n");

    assertThrows(IllegalArgumentException.class, () -> read(csv));
  }

  @Test
  void commaAndBackslashComeBackAsWritten() throws IOException {
    Path csv = dir.resolve("records.csv");
    // A comma and a backslash inside values must neither split fields nor be lost.
    RawRecord record = RawRecord.copyOf(List.of("a,b", "c\\d"));
    write(csv, record);

    assertEquals(List.of(record.getValues()), read(csv));
  }

  @Test
  void writerRefusesAnEmptyValueOrAnotherLengthAndKeepsWhatItWrote() throws IOException {
    Path csv = dir.resolve("records.csv");
    try (RawRecordCsvWriter writer = RawRecordCsvWriter.write(csv)) {
      writer.write(RawRecord.copyOf(List.of("1", "2")));
      assertThrows(IllegalArgumentException.class, () -> writer.write(RawRecord.copyOf(List.of("1", ""))));
      assertThrows(IllegalArgumentException.class, () -> writer.write(RawRecord.copyOf(List.of("1"))));
    }

    // Both refused records leave the file with only the first row.
    assertEquals(List.of(List.of("1", "2")), read(csv));
  }

  @Test
  void getBooleanReadsOnlyZeroAsFalse() {
    // Only 0 gives false here; the text false still reads as true.
    RawRecord record = RawRecord.copyOf(List.of("0", "1", "false"));

    assertFalse(record.getBoolean(0));
    assertTrue(record.getBoolean(1));
    assertTrue(record.getBoolean(2));
  }

  private static void write(Path csv, RawRecord... records) throws IOException {
    try (RawRecordCsvWriter writer = RawRecordCsvWriter.write(csv)) {
      for (RawRecord record : records) {
        writer.write(record);
      }
    }
  }

  /**
   * Collects inside the try, since the reader decodes lazily and each row needs the one before it,
   * so the file must stay open while iterating.
   */
  private static List<List<String>> read(Path csv) throws IOException {
    try (RawRecordCsvReader reader = RawRecordCsvReader.read(csv)) {
      return Streams.stream(reader).map(RawRecord::getValues).collect(Collectors.toList());
    }
  }
}
