package Common.Buffers;

import java.nio.ByteBuffer;

/**
 * A buffer from the CopyBufferManager and the number of its bytes in use.
 */
public class CopyBuffer {

  private final ByteBuffer __Buffer;
  private final int __Size;

  CopyBuffer(ByteBuffer buffer, int size) {
    this.__Buffer = buffer;
    this.__Size = size;
  }

  public ByteBuffer Buffer() {
    return this.__Buffer;
  }

  public int Size() {
    return this.__Size;
  }
}
