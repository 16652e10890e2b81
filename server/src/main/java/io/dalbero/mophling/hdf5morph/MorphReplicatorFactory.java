package io.dalbero.mophling.hdf5morph;

import com.google.common.base.Splitter;

import io.jhdf.api.Dataset;
import io.jhdf.api.Node;
import io.jhdf.api.WritableDataset;
import io.jhdf.api.WritableGroup;

import java.util.List;

import javax.annotation.concurrent.Immutable;

/**
 * Creates the replicator for a source's type in tasks.yml; the one type is "dataset".
 */
@Immutable
public final class MorphReplicatorFactory {

    private static final String DATASET_TYPE = "dataset";
    private static final Splitter PATH_SPLITTER = Splitter.on('/').omitEmptyStrings();

    private MorphReplicatorFactory() {
    }

    public static IMorphReplicator create(String type, String objectPath) {
        if (!type.equals(DATASET_TYPE)) {
            throw new IllegalArgumentException("Unknown replicator type " + type + ".");
        }
        return (input, output) -> replicateDataset(input.getDatasetByPath(objectPath), output, objectPath);
    }

    /**
     * Copies the data and attributes to the same path, creating parent groups; a group made for an
     * earlier input is reused, so /weather/temp and /weather/pres end in one /weather group.
     */
    private static void replicateDataset(Dataset dataset, WritableGroup output, String objectPath) {
        List<String> names = PATH_SPLITTER.splitToList(objectPath);
        WritableGroup group = output;
        for (String name : names.subList(0, names.size() - 1)) {
            Node child = group.getChild(name);
            group = child == null ? group.putGroup(name) : (WritableGroup) child;
        }
        WritableDataset copy = group.putDataset(names.get(names.size() - 1), dataset.getData());
        dataset.getAttributes().forEach((name, attribute) -> copy.putAttribute(name, attribute.getData()));
    }
}
