/*
 * Stand-in for the tinker library's YamlListParser, written from its callers in the server module:
 * reads a YAML file into a binding class and turns that into a list.
 */
package io.dalbero.tinker.rearm.yaml;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.yaml.snakeyaml.Yaml;

@Immutable
public abstract class YamlListParser<Y, T> {

    protected abstract Class<Y> getYamlType();

    /**
     * The yaml is null for an empty document.
     */
    protected abstract ImmutableList<T> parse(Path path, @Nullable Y yaml);

    public final ImmutableList<T> load(Path path) throws IOException {
        try (InputStream inputStream = Files.newInputStream(path)) {
            return parse(path, new Yaml().loadAs(inputStream, getYamlType()));
        }
    }
}
