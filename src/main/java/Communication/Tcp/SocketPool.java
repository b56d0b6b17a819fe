package Communication.Tcp;

import Communication.Tcp.TcpPacketGateway.ClientDataExchanger;

import com.google.common.base.Function;

import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ports besides the gateway's own, each served by a listening thread of the gateway.
 */
public class SocketPool {

  static final int[] PORTS = { 4444, 4666 };

  private static final SocketPool __Instance = new SocketPool();

  private final CopyOnWriteArrayList<ClientDataExchanger> __Threads = new CopyOnWriteArrayList<>();

  public static SocketPool Instance() {
    return __Instance;
  }

  /**
   * Start a listening thread of the gateway for each port.
   *
   * @param gateway the gateway
   */
  void Listen(TcpPacketGateway gateway) {
    this.__Threads.clear();
    for (int port : PORTS) {
      ClientDataExchanger thread = gateway.CreateListeningThread(new SocketInfo(port, new Socket()), Thread.NORM_PRIORITY);
      this.__Threads.add(thread);
      thread.start();
    }
  }

  /**
   * @param port the port
   * @return the socket info of the port, or null when the pool has not got it
   */
  SocketInfo GetSocketInfo(int port) {
    for (ClientDataExchanger thread : this.__Threads) {
      if (thread.GetSocketInfo().Port() == port) {
        return thread.GetSocketInfo();
      }
    }
    return null;
  }

  void ForEach(Function<SocketInfo, Void> function) {
    for (ClientDataExchanger thread : this.__Threads) {
      function.apply(thread.GetSocketInfo());
    }
  }

  void ForEachThread(Function<ClientDataExchanger, Void> function) {
    for (ClientDataExchanger thread : this.__Threads) {
      function.apply(thread);
    }
  }

  /**
   * @return true if every socket of the pool is connected
   */
  boolean IsConnected() {
    for (ClientDataExchanger thread : this.__Threads) {
      if (!thread.GetSocketInfo().IsConnected()) {
        return false;
      }
    }
    return true;
  }
}
