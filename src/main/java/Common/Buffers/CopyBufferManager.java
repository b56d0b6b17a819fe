package Common.Buffers;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Hands out CopyBuffers and reuses the buffers given back.
 */
public class CopyBufferManager {

  private static final CopyBufferManager __Instance = new CopyBufferManager();

  private final ArrayList<ByteBuffer> __FreeBuffers = new ArrayList<>();

  public static CopyBufferManager Instance() {
    return __Instance;
  }

  /**
   * Allocate a buffer of the given size, a freed one where one is large enough.
   *
   * @param size the bytes in use
   * @return the copy buffer
   */
  public synchronized CopyBuffer Allocate(int size) {
    for (ByteBuffer buffer : this.__FreeBuffers) {
      if (buffer.capacity() >= size) {
        this.__FreeBuffers.remove(buffer);
        return new CopyBuffer(buffer, size);
      }
    }

    return new CopyBuffer(ByteBuffer.allocate(size), size);
  }

  /**
   * Take a buffer back for reuse.
   *
   * @param copyBuffer the copy buffer
   */
  public synchronized void Free(CopyBuffer copyBuffer) {
    this.__FreeBuffers.add(copyBuffer.Buffer());
  }
}
