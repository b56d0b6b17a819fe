/*
 * Checked exception that carries only a message, declared by the gateway's Listen and Send.
 */
package Communication.Tcp;

public class TcpCommunicationException extends Exception {

  public TcpCommunicationException(String message) {
    super(message);
  }
}
