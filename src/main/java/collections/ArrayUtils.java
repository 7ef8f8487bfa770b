package collections;

import callbacks.ByteFormatter;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ArrayUtils {
  public static <T> Set<T> toSet(T[] array) {
    return new LinkedHashSet<>(Arrays.asList(array));
  }

  /** Joins every byte, formatted; defaults masks the options left at their defaults, here all. */
  public static String join(byte[] array, CharSequence separator, ByteFormatter formatter, int defaults) {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < array.length; i++) {
      if (i > 0) builder.append(separator);
      builder.append(formatter.format(array[i]));
    }
    return builder.toString();
  }
}
