/*
 * Holds one record as an immutable list of text fields. Records are built by appending typed
 * values through Builder and read back by parsing the field at a given index. Each typed add
 * writes a form that the matching getter parses back.
 */
package io.dalbero.morphling.shared;

import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

@Immutable
public final class RawRecord {

  private final ImmutableList<String> values;

  private RawRecord(ImmutableList<String> values) {
    this.values = values;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static RawRecord copyOf(List<String> values) {
    return new RawRecord(ImmutableList.copyOf(values));
  }

  public int getLength() {
    return values.size();
  }

  public int getInt(int index) {
    return Integer.parseInt(values.get(index));
  }

  public long getLong(int index) {
    return Long.parseLong(values.get(index));
  }

  public double getDouble(int index) {
    return Double.parseDouble(values.get(index));
  }

  public boolean getBoolean(int index) {
    // Any text other than "0" reads as true, including "false".
    return !values.get(index).equals("0");
  }

  public ImmutableList<String> getValues() {
    return values;
  }

  @NotThreadSafe
  public static final class Builder {

    private List<String> values = new ArrayList<>();

    private Builder() {}

    /**
     * Later add calls append to the list passed in, so that list must be mutable.
     */
    public Builder setValues(List<String> values) {
      this.values = values;

      return this;
    }

    public Builder addInt(int value) {
      values.add(Integer.toString(value));

      return this;
    }

    public Builder addLong(long value) {
      values.add(Long.toString(value));

      return this;
    }

    public Builder addDouble(double value) {
      // Strips trailing zeros and avoids exponent notation, e.g. 100.0 becomes "100" and 1.50
      // becomes "1.5"; both parse back with getDouble.
      values.add(BigDecimal.valueOf(value).stripTrailingZeros().toPlainString());

      return this;
    }

    public Builder addBoolean(boolean value) {
      values.add(value ? "1" : "0");

      return this;
    }

    public RawRecord build() {
      // Copies into an immutable list, so the record does not change if the builder is used again
      // afterwards.
      return copyOf(values);
    }
  }
}
