/*
 * Value pair of a byte offset and a length that WriteLoop uses for each slice it writes; equality
 * and hashing use both fields.
 */
package app.bluetooth.spp;

public final class Chunk {
  public final int offset;
  public final int length;

  public Chunk(int offset, int length) {
    this.offset = offset;
    this.length = length;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Chunk)) {
      return false;
    }
    Chunk other = (Chunk) o;
    if (offset != other.offset) {
      return false;
    }
    return length == other.length;
  }

  @Override
  public final int hashCode() {
    // For example, offset 512 and length 100 hash to 512*31+100 = 15972.
    return offset * 31 + length;
  }

  @Override
  public final String toString() {
    return "Chunk(offset=" + offset + ", length=" + length + ")";
  }
}
