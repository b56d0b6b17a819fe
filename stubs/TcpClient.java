// Stand-in for the client program at the other end of the TcpPacketGateway, which can't be had here.
// Run: java stubs/TcpClient.java [host]. It connects to every port of the gateway, sends each line
// "PORT TEXT" of standard input as one framed packet on PORT, prints each packet received as "PORT: text"
// and answers each packet received on a reverse port with its own bytes.

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

public class TcpClient {

  /** GPIO, large data, notify, information and the SocketPool's ports. */
  private static final int[] PORTS = { 4333, 4555, 4777, 4888, 4444, 4666 };
  private static final int[] REVERSE_PORTS = { 4990, 4991 };

  public static void main(String[] args) throws Exception {
    String host = args.length > 0 ? args[0] : "localhost";
    HashMap<Integer, Socket> sockets = new HashMap<>();
    for (int[] ports : new int[][] { PORTS, REVERSE_PORTS }) {
      for (int port : ports) {
        Socket socket = Connect(host, port);
        sockets.put(port, socket);
        boolean isReverse = ports == REVERSE_PORTS;
        new Thread(() -> Receive(port, socket, isReverse)).start();
      }
    }
    System.out.println("Connected to " + host);

    BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = reader.readLine()) != null;) {
      String[] parts = line.split(" ", 2);
      Send(sockets.get(Integer.parseInt(parts[0])), (parts.length > 1 ? parts[1] : "").getBytes());
    }
    System.exit(0);
  }

  private static Socket Connect(String host, int port) throws InterruptedException {
    while (true) {
      try {
        return new Socket(host, port);
      } catch (IOException ex) {
        Thread.sleep(500);
      }
    }
  }

  private static void Send(Socket socket, byte[] data) throws IOException {
    int length = data.length;
    OutputStream outputStream = socket.getOutputStream();
    synchronized (socket) {
      outputStream.write(new byte[] { (byte) 0xa0, (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) 0xd0, (byte) 0xf0 });
      outputStream.write(data);
    }
  }

  private static void Receive(int port, Socket socket, boolean isReverse) {
    try {
      DataInputStream inputStream = new DataInputStream(socket.getInputStream());
      byte[] header = new byte[6];
      while (true) {
        inputStream.readFully(header);
        byte[] data = new byte[(0xFF & header[1]) | (0xFF & header[2]) << 8 | (0xFF & header[3]) << 16];
        inputStream.readFully(data);
        System.out.println(port + ": " + new String(data));
        if (isReverse) {
          Send(socket, data);
        }
      }
    } catch (IOException ex) {
      System.out.println(port + ": connection closed");
    }
  }
}
