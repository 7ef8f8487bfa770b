package collections;

import java.util.Set;

public final class SetQueries {
  public static <T> boolean contains(Set<T> set, T value) {
    return set.contains(value);
  }
}
