package collections;

import java.util.Arrays;

public final class ByteArrays {
  public static byte[] copyRange(int from, byte[] array, int to) {
    return Arrays.copyOfRange(array, from, to);
  }

  public static byte[] concat(byte[] a, byte[] b) {
    byte[] result = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }
}
