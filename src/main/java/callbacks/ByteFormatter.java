package callbacks;

public final class ByteFormatter {
  private final int tag;

  public ByteFormatter(int tag) {
    this.tag = tag;
  }

  public String format(byte b) {
    return String.format("%02x", b);
  }
}
