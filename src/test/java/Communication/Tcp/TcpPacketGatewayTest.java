/*
 * Integration tests that run a real TcpPacketGateway on localhost and play the client with plain
 * sockets on all eight ports. Start connects every port, waits for ConnectionEstablished and sends
 * a "ready" packet on 4555 and 4888 before each test body runs. Incoming packets reach the tests
 * through the listener and a queue. Packets are framed as 0xa0, a three-byte little-endian length,
 * 0xd0, 0xf0, then the data. The AfterEach Stop stops the gateway only when clients were
 * connected, then closes them.
 */
package Communication.Tcp;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.ByteArrayList;
import Communication.DataReceivedEventObject;
import Communication.IDataListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * Caps each test at 60 seconds, which matters because AwaitConnected loops with no limit of its
 * own.
 */
@Timeout(60)
class TcpPacketGatewayTest {

  /** GPIO, large, notify, information, the SocketPool's and the ReverseSocketPool's ports; the reverse ones last. */
  private static final int[] PORTS = { 4333, 4555, 4777, 4888, 4444, 4666, 4990, 4991 };
  /**
   * PORTS without the reverse ports 4990 and 4991, which the tests use only for SendWithAnswer and
   * SendWithoutAnswer.
   */
  private static final int[] LISTENING_PORTS = { 4333, 4555, 4777, 4888, 4444, 4666 };

  /**
   * Released by ConnectionEstablished; Start takes one permit, so the gateway must raise the event
   * within 10 seconds of the last client connecting.
   */
  private final Semaphore __Established = new Semaphore(0);
  /**
   * Filled from the gateway's threads and polled with a 10-second limit; a poll that times out
   * yields null, which then fails the caller.
   */
  private final BlockingQueue<DataReceivedEventObject> __Received = new LinkedBlockingQueue<>();
  /**
   * One client socket per port; reconnecting replaces the entry, and a non-empty map tells the
   * AfterEach Stop that the gateway was started.
   */
  private final HashMap<Integer, Socket> __Clients = new HashMap<>();
  private final TcpPacketGateway __Gateway = new TcpPacketGateway(new IDataListener() {
    @Override
    public void ConnectionEstablished() {
      __Established.release();
    }

    @Override
    public void DataRecieved(DataReceivedEventObject eventObject) {
      __Received.add(eventObject);
    }
  });

  private void Start() throws Exception {
    __Gateway.Listen();
    for (int port : PORTS) {
      // Checked before every connect, including the eighth, so IsConnected must need every port,
      // the reverse ones included.
      assertFalse(__Gateway.IsConnected());
      __Clients.put(port, Connect(port));
    }
    assertTrue(__Established.tryAcquire(10, SECONDS));
    // Each "ready" packet must come back through the listener tagged with the port it was sent on.
    for (int port : new int[] { 4555, 4888 }) {
      assertEquals(port, SendPacket(port, "ready").Port());
    }
  }

  @AfterEach
  void Stop() throws Exception {
    if (!__Clients.isEmpty()) {
      __Gateway.Stop();
    }
    for (Socket client : __Clients.values()) {
      client.close();
    }
  }

  private void AwaitConnected() throws InterruptedException {
    while (!__Gateway.IsConnected()) {
      Thread.sleep(20);
    }
  }

  /**
   * Retries a refused connect every 50 ms, 201 attempts and about 10 seconds in all, since the
   * gateway's accept threads may not have bound their server sockets yet.
   */
  private static Socket Connect(int port) throws Exception {
    for (int attempt = 0;; attempt++) {
      try {
        Socket socket = new Socket("127.0.0.1", port);
        // A 10-second read timeout, so that ReceivePacket and the end-of-stream reads fail rather
        // than hang.
        socket.setSoTimeout(10000);
        return socket;
      } catch (ConnectException ex) {
        if (attempt == 200) {
          throw ex;
        }
        Thread.sleep(50);
      }
    }
  }

  private static byte[] Packet(byte[] data) {
    int length = data.length;
    byte[] packet = new byte[6 + length];
    // For 20000 data bytes the length bytes are 0x20, 0x4e, 0x00.
    System.arraycopy(new byte[] { (byte) 0xa0, (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) 0xd0, (byte) 0xf0 }, 0, packet, 0, 6);
    System.arraycopy(data, 0, packet, 6, length);
    return packet;
  }

  private byte[] ReceivePacket(int port) throws Exception {
    DataInputStream inputStream = new DataInputStream(__Clients.get(port).getInputStream());
    byte[] header = new byte[6];
    inputStream.readFully(header);
    assertArrayEquals(new byte[] { (byte) 0xa0, (byte) 0xd0, (byte) 0xf0 }, new byte[] { header[0], header[4], header[5] });
    // Masking with 0xFF undoes sign extension; 0x20 | 0x4e << 8 gives 32 + 19968 = 20000.
    byte[] data = new byte[(0xFF & header[1]) | (0xFF & header[2]) << 8 | (0xFF & header[3]) << 16];
    inputStream.readFully(data);
    return data;
  }

  private DataReceivedEventObject SendPacket(int port, String text) throws Exception {
    __Clients.get(port).getOutputStream().write(Packet(text.getBytes()));
    return __Received.poll(10, SECONDS);
  }

  private static ByteArrayList List(String text) {
    ByteArrayList list = new ByteArrayList(64, false);
    // Passes text.length() as the byte count, which matches only because the texts used here are
    // single-byte ASCII.
    list.Add(text.getBytes(), 0, text.length());
    return list;
  }

  @Test
  void ListenConnectsEveryPort() throws Exception {
    Start();
    assertTrue(__Gateway.IsConnected());
  }

  @Test
  void EveryListeningPortHandsPacketsToTheListener() throws Exception {
    Start();
    for (int port : LISTENING_PORTS) {
      DataReceivedEventObject eventObject = SendPacket(port, "to " + port);
      assertEquals("to " + port, new String(eventObject.Data()));
      assertEquals(port, eventObject.Port());
      assertEquals(port == 4888, eventObject.IsInformationRequest());
    }
  }

  @Test
  void HeaderIsFoundAfterStrayBytesAndPacketIsReadInParts() throws Exception {
    Start();
    byte[] data = new byte[20000];
    for (int i = 0; i < data.length; i++) {
      // (byte) i wraps every 256 values, so any dropped or shifted byte breaks the comparison.
      data[i] = (byte) i;
    }
    byte[] packet = Packet(data);
    OutputStream outputStream = __Clients.get(4333).getOutputStream();
    outputStream.write(new byte[] { 1, 2, 3 });
    outputStream.write(packet, 0, 100);
    outputStream.flush();
    Thread.sleep(200);
    outputStream.write(packet, 100, packet.length - 100);

    assertArrayEquals(data, __Received.poll(10, SECONDS).Data());
  }

  @Test
  void SendReachesEachPort() throws Exception {
    Start();
    // Covers each send path: Send by port for the SocketPool, GPIO and information ports,
    // SendLarge on 4555 and Notify on 4777.
    __Gateway.Send("pool".getBytes(), 4444);
    __Gateway.Send(List("gpio"), 4333);
    __Gateway.Send("information".getBytes(), 4888);
    __Gateway.SendLarge(List("large"));
    __Gateway.Notify("notify".getBytes());

    assertEquals("pool", new String(ReceivePacket(4444)));
    assertEquals("gpio", new String(ReceivePacket(4333)));
    assertEquals("information", new String(ReceivePacket(4888)));
    assertEquals("large", new String(ReceivePacket(4555)));
    assertEquals("notify", new String(ReceivePacket(4777)));
  }

  @Test
  void HeaderCountsTheLinkedBufferAndRefuses16MiB() throws Exception {
    Start();
    CopyBuffer copyBuffer = CopyBufferManager.Instance().Allocate(3);
    copyBuffer.Buffer().put("def".getBytes());
    ByteArrayList list = List("abc");
    list.SetLinkedBuffer(copyBuffer);
    // The header must count the list's 3 bytes plus the linked buffer's 3, so the client reads
    // "abcdef" as one packet.
    __Gateway.Send(list, 4333);

    assertEquals("abcdef", new String(ReceivePacket(4333)));
    // Getting the same buffer back shows that sending returned it to the shared manager. This
    // holds only while no other freed buffer of 3 bytes or more sits ahead of it in the free list.
    assertSame(copyBuffer.Buffer(), CopyBufferManager.Instance().Allocate(3).Buffer());
    // 1 << 24 is one more than the largest length the three length bytes can hold, 16777215.
    assertThrows(UnsupportedOperationException.class, () -> __Gateway.Send(new byte[1 << 24], 4333));
  }

  @Test
  void SendWithAnswerReturnsTheClientsAnswer() throws Exception {
    Start();
    // SendWithAnswer blocks until the client answers, so it runs on its own thread. The question
    // arrives on 4990 because the reverse pool hands out the first connected socket that nobody
    // holds.
    FutureTask<byte[]> answer = new FutureTask<>(() -> __Gateway.SendWithAnswer(List("question")));
    new Thread(answer).start();
    assertEquals("question", new String(ReceivePacket(4990)));
    __Clients.get(4990).getOutputStream().write(Packet("answer".getBytes()));
    assertEquals("answer", new String(answer.get(10, SECONDS)));

    // 4990 is expected again, so the socket must have been freed once the answer arrived.
    __Gateway.SendWithoutAnswer(List("note"));
    assertEquals("note", new String(ReceivePacket(4990)));
  }

  @Test
  void SendWithAnswerFailsWithNoReverseSocket() {
    // With no Start, no reverse socket is connected, so Allocate returns null and the gateway is
    // expected to throw.
    assertThrows(TcpCommunicationException.class, () -> __Gateway.SendWithAnswer(List("question")));
  }

  @Test
  void AddressesAreTheGpioConnections() throws Exception {
    assertEquals("", __Gateway.GetRemoteIP());
    Start();
    assertEquals("127.0.0.1", __Gateway.GetIP());
    assertEquals("127.0.0.1", __Gateway.GetRemoteIP());
  }

  @Test
  void DroppedClientIsLoggedAndServedAgain() throws Exception {
    // Captures the log in memory so the dropped port and the last command can be looked for in the
    // error text.
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
    Logger.getLogger(AtolaLogger.class.getName()).addHandler(handler);
    TcpPacketManager.Instance().SetLastCommand("last one");
    Start();

    // Closing the client must make the pool thread on 4444 log the error and then accept a new
    // client on the same port.
    __Clients.get(4444).close();
    __Clients.put(4444, Connect(4444));
    assertEquals("again", new String(SendPacket(4444, "again").Data()));

    // StreamHandler buffers its output, so it must be flushed before the captured text is read.
    handler.flush();
    Logger.getLogger(AtolaLogger.class.getName()).removeHandler(handler);
    assertTrue(log.toString().contains("Port: 4444"));
    assertTrue(log.toString().contains("Last command: last one"));
  }

  @Test
  void LostGpioMakesTheReversePoolAcceptAnew() throws Exception {
    Start();
    // Losing the GPIO client is expected to reset the reverse pool, so the clients on 4990 and
    // 4991 see end of stream (-1).
    __Clients.get(4333).close();
    for (int port : new int[] { 4990, 4991 }) {
      assertEquals(-1, __Clients.get(port).getInputStream().read());
    }
    for (int port : new int[] { 4333, 4990, 4991 }) {
      __Clients.put(port, Connect(port));
    }
    // The gateway counts as connected again only once every port, the reverse ones included, is
    // back.
    AwaitConnected();

    __Gateway.SendWithoutAnswer(List("after reset"));
    assertEquals("after reset", new String(ReceivePacket(4990)));
  }

  @Test
  void ShutdownSocketsWaitsForNewClientsAndStopFreesEveryPort() throws Exception {
    Start();
    // Every client except the one on 4888 must see end of stream; 4888 is left as it is while the
    // others reconnect and are served again.
    __Gateway.ShutdownSockets();
    for (int port : PORTS) {
      if (port != 4888) {
        assertEquals(-1, __Clients.get(port).getInputStream().read());
        __Clients.put(port, Connect(port));
      }
    }
    AwaitConnected();
    assertEquals("served", new String(SendPacket(4555, "served").Data()));

    Stop();
    // Clearing the map stops the AfterEach from stopping the gateway a second time.
    __Clients.clear();
    for (int port : PORTS) {
      // Binding a ServerSocket throws if the port is still held, so this checks that Stop freed
      // all eight ports.
      new ServerSocket(port).close();
    }
  }
}
