/*
 * Runs a gateway as an echo server: the listener logs each packet and sends the same bytes back on
 * the port they came in on, using the event source as the gateway. The main thread reads standard
 * input until it ends, then shuts the sockets down and stops.
 */
package Communication.Tcp;

import Common.AtolaLogger;
import Communication.DataReceivedEventObject;
import Communication.IDataListener;

/**
 * Example: listens, logs each packet and answers it on its port; stops at the end of standard input.
 */
public class TcpPacketGatewayExample {

  public static void main(String[] args) throws Exception {
    TcpPacketGateway gateway = new TcpPacketGateway(new IDataListener() {
      @Override
      public void ConnectionEstablished() {
        AtolaLogger.WriteInfo("ConnectionEstablished");
      }

      @Override
      public void DataRecieved(DataReceivedEventObject eventObject) {
        String text = new String(eventObject.Data());
        AtolaLogger.WriteInfo("Received on " + eventObject.Port() + " (" + eventObject.Data().length + " bytes): " + text);
        // Recorded so that a later socket error log can name the last command, as the
        // dropped-client test expects.
        TcpPacketManager.Instance().SetLastCommand(text);
        try {
          ((TcpPacketGateway) eventObject.getSource()).Send(eventObject.Data(), eventObject.Port());
        } catch (TcpCommunicationException ex) {
          AtolaLogger.WriteError(ex);
        }
      }
    });

    gateway.Listen();
    while (System.in.read() >= 0) {
    }

    gateway.ShutdownSockets();
    gateway.Stop();
  }
}
