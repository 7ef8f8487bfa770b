/*
 * Byte to two lowercase hex digits: 10 gives 0a, -1 gives ff.
 */
package callbacks;

import kotlin.jvm.functions.Function1;

public final class ByteFormatter implements Function1<Byte, CharSequence> {
  public ByteFormatter(int tag) {
  }

  @Override
  public CharSequence invoke(Byte b) {
    return String.format("%02x", b);
  }
}
