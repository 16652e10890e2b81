/*
 * Stand-in for the tinker library's RearmListStore, written from its callers in the server module:
 * a list loaded from one file, loaded again once the file's modification time changes.
 */
package io.dalbero.tinker.rearm;

import com.google.common.collect.ImmutableList;

import io.dalbero.tinker.rearm.yaml.YamlListParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

/**
 * start() loads the file; each getList() first loads it again if its modification time changed.
 * A failed load is reported to the listeners and the last good list stays.
 */
@ThreadSafe
public class RearmListStore<T> {

    private final Path path;
    private final YamlListParser<?, T> parser;
    private final List<IListener<T>> listeners = new CopyOnWriteArrayList<>();

    @GuardedBy("this")
    @Nullable
    private ImmutableList<T> list;
    @GuardedBy("this")
    @Nullable
    private FileTime modifiedTime;

    public RearmListStore(Path path, YamlListParser<?, T> parser) {
        this.path = path;
        this.parser = parser;
    }

    public void addListener(IListener<T> listener) {
        listeners.add(listener);
    }

    public synchronized void start() {
        rearmIfModified();
    }

    public synchronized ImmutableList<T> getList() {
        rearmIfModified();
        return list == null ? ImmutableList.of() : list;
    }

    @GuardedBy("this")
    private void rearmIfModified() {
        try {
            FileTime time = Files.getLastModifiedTime(path);
            if (time.equals(modifiedTime)) {
                return;
            }
            // Kept even when the load fails, so a broken file is reported once, not at every call.
            modifiedTime = time;
            ImmutableList<T> newList = parser.load(path);
            ImmutableList<T> oldList = list;
            list = newList;
            for (IListener<T> listener : listeners) {
                listener.onRearm(path, newList, oldList, time.toInstant());
            }
        } catch (Exception e) {
            for (IListener<T> listener : listeners) {
                listener.onError(e);
            }
        }
    }

    public interface IListener<T> {

        void onRearm(Path path, ImmutableList<T> newValue, @Nullable ImmutableList<T> oldValue, Instant modifiedTime);

        void onError(Throwable t);
    }
}
