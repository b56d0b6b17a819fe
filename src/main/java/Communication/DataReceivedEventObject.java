/*
 * Carries one received packet to an IDataListener: its bytes, the port it came in on and whether
 * it arrived as an information request, with the raising object as the event source.
 */
package Communication;

import java.util.EventObject;

/**
 * A packet received by a packet gateway.
 */
public class DataReceivedEventObject extends EventObject {

  private final byte[] __Data;
  private final int __Port;
  private final boolean __IsInformationRequest;

  public DataReceivedEventObject(Object source, byte[] data, int port, boolean isInformationRequest) {
    super(source);
    this.__Data = data;
    this.__Port = port;
    this.__IsInformationRequest = isInformationRequest;
  }

  public byte[] Data() {
    return this.__Data;
  }

  public int Port() {
    return this.__Port;
  }

  public boolean IsInformationRequest() {
    return this.__IsInformationRequest;
  }
}
