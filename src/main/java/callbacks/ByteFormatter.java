package callbacks;

import kotlin.jvm.functions.Function1;

public final class ByteFormatter implements Function1<Byte, CharSequence> {
  private final int tag;

  public ByteFormatter(int tag) {
    this.tag = tag;
  }

  @Override
  public CharSequence invoke(Byte b) {
    return String.format("%02x", b);
  }
}
