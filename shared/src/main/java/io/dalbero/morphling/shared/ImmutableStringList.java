/*
 * Holds an immutable string list for subclasses and fixes its text form as bracketed, comma-joined
 * values.
 */
package io.dalbero.morphling.shared;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import javax.annotation.concurrent.Immutable;

@Immutable
abstract class ImmutableStringList {

  private static final Joiner JOINER = Joiner.on(',');

  final ImmutableList<String> values;

  ImmutableStringList(ImmutableList<String> values) {
    this.values = values;
  }

  @Override
  public final String toString() {
    // Example: a and b give [a,b]; an empty list gives [].
    return '[' + JOINER.join(values) + ']';
  }
}
