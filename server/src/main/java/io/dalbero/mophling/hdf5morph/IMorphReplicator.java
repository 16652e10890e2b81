package io.dalbero.mophling.hdf5morph;

import io.jhdf.HdfFile;
import io.jhdf.WritableHdfFile;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Copies one object of an input file into the output file.
 */
@ThreadSafe
public interface IMorphReplicator {

    void replicate(HdfFile input, WritableHdfFile output);
}
