package Communication.Tcp;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Ports on which the gateway sends and waits for the client's answer. Each socket is held by one sender at a
 * time.
 */
public class ReverseSocketPool {

  static final int[] PORTS = { 4990, 4991 };

  private static final ReverseSocketPool __Instance = new ReverseSocketPool();

  private final ArrayList<SocketInfo> __SocketInfos = new ArrayList<>();
  private final ArrayList<SocketInfo> __AllocatedSocketInfos = new ArrayList<>();
  private final ArrayList<Thread> __Threads = new ArrayList<>();
  private TcpPacketGateway __Gateway;

  private ReverseSocketPool() {
    for (int port : PORTS) {
      this.__SocketInfos.add(new SocketInfo(port, new Socket()));
    }
  }

  public static ReverseSocketPool Instance() {
    return __Instance;
  }

  /**
   * Accept a client on each port.
   *
   * @param gateway the gateway
   */
  synchronized void Connect(TcpPacketGateway gateway) {
    this.__Gateway = gateway;
    this.__Threads.clear();
    for (SocketInfo socketInfo : this.__SocketInfos) {
      Thread thread = new Thread(() -> gateway.InitilizeSocket(socketInfo), "ReverseSocket: " + socketInfo.Port());
      this.__Threads.add(thread);
      thread.start();
    }
  }

  /**
   * Finalize the reverse sockets and accept new clients, unless the pool is stopped.
   */
  synchronized void Reset() throws IOException, InterruptedException {
    if (this.__Gateway != null) {
      FinalizeSockets();
      Connect(this.__Gateway);
    }
  }

  /**
   * Allocate a connected socket that nobody else holds, waiting while all of them are held.
   *
   * @return the socket info, or null when no socket is connected
   * @throws InterruptedException
   */
  synchronized SocketInfo Allocate() throws InterruptedException {
    while (true) {
      boolean isAnyConnected = false;
      for (SocketInfo socketInfo : this.__SocketInfos) {
        if (socketInfo.IsConnected()) {
          if (!this.__AllocatedSocketInfos.contains(socketInfo)) {
            this.__AllocatedSocketInfos.add(socketInfo);
            return socketInfo;
          }
          isAnyConnected = true;
        }
      }

      if (!isAnyConnected) {
        return null;
      }
      wait();
    }
  }

  synchronized void Free(SocketInfo socketInfo) {
    this.__AllocatedSocketInfos.remove(socketInfo);
    notifyAll();
  }

  void ShutdownSockets() {
    for (SocketInfo socketInfo : this.__SocketInfos) {
      TcpPacketGateway.ShutdownSocket(socketInfo.Socket());
    }
  }

  /**
   * End the accept threads and free the ports.
   */
  synchronized void Stop() throws IOException, InterruptedException {
    this.__Gateway = null;
    FinalizeSockets();
  }

  /**
   * @return true if every reverse socket is connected
   */
  boolean IsConnected() {
    for (SocketInfo socketInfo : this.__SocketInfos) {
      if (!socketInfo.IsConnected()) {
        return false;
      }
    }
    return true;
  }

  /**
   * End each accept thread, closing its server socket until it has ended, then finalize its socket.
   */
  private void FinalizeSockets() throws IOException, InterruptedException {
    for (int i = 0; i < this.__Threads.size(); i++) {
      SocketInfo socketInfo = this.__SocketInfos.get(i);
      while (this.__Threads.get(i).isAlive()) {
        if (socketInfo.GetServerSocket() != null) {
          socketInfo.GetServerSocket().close();
        }
        this.__Threads.get(i).join(100);
      }

      if (socketInfo.GetServerSocket() != null) {
        TcpPacketGateway.FinalizeSocket(socketInfo);
      }
    }
  }
}
