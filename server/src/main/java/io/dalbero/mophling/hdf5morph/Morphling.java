package io.dalbero.mophling.hdf5morph;

import com.google.common.collect.ImmutableListMultimap;

import io.jhdf.HdfFile;
import io.jhdf.WritableHdfFile;

import java.nio.file.Path;
import java.util.Map;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Merges objects of several HDF5 files into one new output file.
 */
@Immutable
public final class Morphling {

    private final Path output;
    private final ImmutableListMultimap<Path, IMorphReplicator> inputs;

    private Morphling(Path output, ImmutableListMultimap<Path, IMorphReplicator> inputs) {
        this.output = output;
        this.inputs = inputs;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Creates the output file and has each input's replicator copy into it, inputs in the order
     * they were added. The output is complete and closed when this returns.
     */
    public void run() {
        try (WritableHdfFile outputFile = HdfFile.write(output)) {
            for (Map.Entry<Path, IMorphReplicator> input : inputs.entries()) {
                try (HdfFile inputFile = new HdfFile(input.getKey())) {
                    input.getValue().replicate(inputFile, outputFile);
                }
            }
        }
    }

    @NotThreadSafe
    public static final class Builder {

        private final ImmutableListMultimap.Builder<Path, IMorphReplicator> inputs = ImmutableListMultimap.builder();
        private Path output;

        private Builder() {
        }

        public Builder setOutput(Path output) {
            this.output = output;
            return this;
        }

        public Builder addInput(Path file, IMorphReplicator replicator) {
            inputs.put(file, replicator);
            return this;
        }

        public Morphling build() {
            return new Morphling(output, inputs.build());
        }
    }
}
