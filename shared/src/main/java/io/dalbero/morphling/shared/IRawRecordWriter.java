/*
 * Accepts records one by one, pushes buffered output on flush, and releases its target on close.
 */
package io.dalbero.morphling.shared;

import java.io.Closeable;
import java.io.IOException;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public interface IRawRecordWriter extends Closeable {

  void write(RawRecord raw) throws IOException;

  void flush() throws IOException;
}
