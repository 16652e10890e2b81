/*
 * Iterates over stored records and releases its source on close.
 */
package io.dalbero.morphling.shared;

import java.io.Closeable;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public interface IRawRecordReader extends Iterable<RawRecord>, Closeable {}
