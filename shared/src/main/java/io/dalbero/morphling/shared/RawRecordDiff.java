package io.dalbero.morphling.shared;

import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

// An empty value marks a field that is unchanged from the previous record.
@Immutable
public final class RawRecordDiff implements Iterable<String> {

  private final ImmutableList<String> values;

  private RawRecordDiff(ImmutableList<String> values) {
    this.values = values;
  }

  /**
   * Copies the fields as given; nothing is checked until apply.
   */
  public static RawRecordDiff create(Iterator<String> values) {
    return new RawRecordDiff(ImmutableList.copyOf(values));
  }

  /**
   * With no previous record every value is kept; otherwise equal fields become empty, e.g. old
   * [1,2,3] and new [1,5,3] give ["",5,""]. Both records must have the same length, and no new
   * value may be empty, since an empty field reads back as the previous value.
   */
  public static RawRecordDiff diff(RawRecord newRecord, @Nullable RawRecord oldRecord) {
    if (newRecord.getValues().contains("")) {
      throw new IllegalArgumentException("Empty value");
    }
    if (oldRecord == null) {
      return new RawRecordDiff(newRecord.getValues());
    } else {
      var newValues = newRecord.getValues();
      var oldValues = oldRecord.getValues();
      var length = oldValues.size();
      if (length != newValues.size()) {
        throw new IllegalArgumentException();
      }

      var builder = ImmutableList.<String>builder();
      for (var i = 0; i < length; i++) {
        var newValue = newValues.get(i);
        var oldValue = oldValues.get(i);
        if (newValue.equals(oldValue)) {
          builder.add("");
        } else {
          builder.add(newValue);
        }
      }
      return new RawRecordDiff(builder.build());
    }
  }

  /**
   * Reverses diff: an empty field takes the previous record's value. Without a previous record no
   * field may be empty, since there is nothing to fill it from.
   */
  public RawRecord apply(@Nullable RawRecord oldRecord) {
    if (oldRecord == null) {
      for (var value : values) {
        if (value.isEmpty()) {
          throw new IllegalArgumentException("Invalid base diff");
        }
      }
      return RawRecord.copyOf(values);
    } else {
      List<String> oldValues = oldRecord.getValues();
      var length = oldValues.size();
      if (length != values.size()) {
        throw new IllegalArgumentException();
      }

      var builder = ImmutableList.<String>builder();
      for (var i = 0; i < length; i++) {
        var diff = values.get(i);
        var previousValue = oldValues.get(i);
        if (diff.isEmpty()) {
          builder.add(previousValue);
        } else {
          builder.add(diff);
        }
      }
      return RawRecord.copyOf(builder.build());
    }
  }

  @Override
  public Iterator<String> iterator() {
    return values.iterator();
  }
}
