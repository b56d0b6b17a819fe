/*
 * Contract of a packet gateway: start listening and report whether it is connected.
 */
package Communication;

import Communication.Tcp.TcpCommunicationException;

import java.io.IOException;

public interface IPacketGateway {

  void Listen() throws TcpCommunicationException, IOException;

  boolean IsConnected();
}
