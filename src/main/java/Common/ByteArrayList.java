package Common;

import Common.Buffers.CopyBuffer;

import java.util.Arrays;

/**
 * A list of bytes over one backing array. A fixed list keeps its capacity, another one grows. A linked
 * CopyBuffer holds bytes that are sent after the list's own.
 */
public class ByteArrayList {

  private byte[] __Array;
  private int __Size;
  private final boolean __IsFixed;
  private CopyBuffer __LinkedBuffer;

  public ByteArrayList(int capacity, boolean isFixed) {
    this.__Array = new byte[capacity];
    this.__IsFixed = isFixed;
  }

  /**
   * Appends bytes.
   *
   * @param data the data
   * @param offset the offset in data
   * @param count the number of bytes
   */
  public void Add(byte[] data, int offset, int count) {
    if (!this.__IsFixed && this.__Size + count > this.__Array.length) {
      this.__Array = Arrays.copyOf(this.__Array, Math.max(this.__Size + count, 2 * this.__Array.length));
    }

    System.arraycopy(data, offset, this.__Array, this.__Size, count);
    this.__Size += count;
  }

  public int Size() {
    return this.__Size;
  }

  public void Clear() {
    this.__Size = 0;
  }

  /**
   * @return the backing array, whose length may exceed Size()
   */
  public byte[] Array() {
    return this.__Array;
  }

  /**
   * @return a copy of the Size() bytes in use
   */
  public byte[] ToArray() {
    return Arrays.copyOf(this.__Array, this.__Size);
  }

  public boolean IsFixed() {
    return this.__IsFixed;
  }

  /**
   * @return the backing array of a fixed list
   */
  public byte[] FixedCache() {
    return this.__Array;
  }

  public CopyBuffer LinkedBuffer() {
    return this.__LinkedBuffer;
  }

  public void SetLinkedBuffer(CopyBuffer linkedBuffer) {
    this.__LinkedBuffer = linkedBuffer;
  }
}
