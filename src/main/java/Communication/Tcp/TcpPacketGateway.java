/*
 * Runs a TCP server on several ports, each accepting one client, and exchanges length-prefixed
 * packets over them. Each packet is a 6-byte header followed by the payload: a start signature
 * byte, a 24-bit little-endian payload length, then two end signature bytes. Listen starts one
 * ClientDataExchanger thread per fixed port. Each thread accepts a client, reads packets in a
 * loop, and hands each payload to the IDataListener, accepting a new client whenever the
 * connection drops. Outgoing data goes through SendInternal, which writes header and payload under
 * a lock on the target socket. SendWithAnswer borrows a socket from ReverseSocketPool, sends a
 * request and reads one reply packet on it.
 */
package Communication.Tcp;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.ByteArrayList;
import Common.Helper;

import Communication.DataReceivedEventObject;
import Communication.IDataListener;
import Communication.IPacketGateway;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;

/**
 * Apart from the constructor and a few helpers, its methods are package-private, so only classes
 * in Communication.Tcp can send, stop or shut down through it.
 */
public class TcpPacketGateway implements IPacketGateway {

  /**
   * 2 * 1024 * 1024 + 1000 = 2,098,152 bytes. This is the receive buffer size and read-buffer
   * length for the Large socket, and the largest chunk SendBytes passes to a single write.
   */
  private static final int MAX_BUFFER_SIZE = 1024 * 1024 * 2 + 1000; // 2 Mb + some
  private static final int DEFAULT_BUFFER_SIZE = 8192;
  /**
   * Header layout: index 0 is the start signature, 1..3 hold the payload length from low to high
   * byte, and 4 and 5 are the end signatures.
   */
  private static final byte HEADER_SIZE = 6;
  private static final byte HEADER_SIGNATURE_START = (byte) 0xa0;
  private static final byte HEADER_SIGNATURE_END_1 = (byte) 0xd0;
  private static final byte HEADER_SIGNATURE_END_2 = (byte) 0xf0;

  /**
   * One thread per SocketInfo. It owns the read side of that socket, while sends arrive on other
   * threads through SendInternal.
   */
  protected class ClientDataExchanger extends Thread {

    /** The Constant PINGER_PERIOD - in ms. */
    private static final int PINGER_PERIOD = 30000;

    /**
     * This thread in communications with client. If communication broken thread stop its activity.
     */
    private boolean __StopListening;
    private final SocketInfo __SocketInfo;

    /**
     * Instantiates a new send receive thread.
     *
     * @param socketInfo the socket info
     */
    public ClientDataExchanger(SocketInfo socketInfo) {
      super("ClientDataExchanger: " + socketInfo.Port());
      this.__SocketInfo = socketInfo;
    }

    /**
     * Stop Listening.
     */
    private void StopListening() {
      this.__StopListening = true;
    }

    /**
     * @return the socket info served by this thread
     */
    public SocketInfo GetSocketInfo() {
      return this.__SocketInfo;
    }

    @Override
    public void run() {
      boolean isSocketConnected = true;
      try {
        do {
          System.gc();

          InitializeSocketInternal(this.__SocketInfo);
          isSocketConnected = true;

          // Fires only if the GPIO, Notify and both pooled sockets all report connected at this
          // moment. A thread whose connection comes up before the others does not fire it.
          if (IsConnected()) {
            __DataListener.ConnectionEstablished();
          }

          while (!this.__StopListening && isSocketConnected) {
            isSocketConnected = RecieveDataFromClient(this.__SocketInfo);
          }

          // Identity comparison picks out the GPIO thread. Losing that connection also resets
          // every reverse socket.
          if (!isSocketConnected && this.__SocketInfo == __GPIOSocketInfo) {
            ReverseSocketPool.Instance().Reset();
          }
        } while (!isSocketConnected && !this.__StopListening);
      } catch (Exception ex) {
        AtolaLogger.WriteError(ex);
      }
    }
  } // End of class ClientDataExchanger

  private ClientDataExchanger __LargeThread;
  private ClientDataExchanger __NotifyThread;
  private ClientDataExchanger __GPIOThread;
  private ClientDataExchanger __InformationThread;

  private SocketInfo __LargeSocketInfo;
  private SocketInfo __NotifySocketInfo;
  private SocketInfo __GPIOSocketInfo;
  private SocketInfo __InformationSocketInfo;

  /**
   * Reused for every GPIO payload and cleared before each use. Only the GPIO thread's ReceiveData
   * touches it, so it has no lock.
   */
  private ByteArrayList __GPIOCache; // GPIO thread only
  private IDataListener __DataListener;
  /**
   * Keeps multi-line log entries from different exchanger threads from interleaving.
   */
  private final Object __LogLock;

  // ===========================================================
  // Constructors
  // ===========================================================
  public TcpPacketGateway(IDataListener dataListener) {
    this.__DataListener = dataListener;

    this.__GPIOSocketInfo = new SocketInfo(4333, new Socket());
    this.__LargeSocketInfo = new SocketInfo(4555, new Socket());
    this.__NotifySocketInfo = new SocketInfo(4777, new Socket());
    this.__InformationSocketInfo = new SocketInfo(4888, new Socket());

    this.__GPIOCache = new ByteArrayList(DEFAULT_BUFFER_SIZE, false);

    this.__LogLock = new Object();
  }

  /**
   * Leaves the listener, socket infos and GPIO cache null; only the log lock is created.
   */
  private TcpPacketGateway() {
    this.__LogLock = new Object();
  }

  // ===========================================================
  // Methods
  // ===========================================================
  private void InitializeSocketInternal(SocketInfo socketInfo) throws IOException {
    int port = socketInfo.Port();
    byte[] dataBuffer;

    ServerSocket serverSocket = new ServerSocket(port);
    // Arguments rank connection time 0, latency 1, bandwidth 2, so bandwidth is favoured most.
    serverSocket.setPerformancePreferences(0, 1, 2);
    // Set on the ServerSocket before accept so the accepted socket inherits the large receive
    // buffer.
    serverSocket.setReceiveBufferSize(MAX_BUFFER_SIZE);
    socketInfo.SetServerSocket(serverSocket);

    Socket socket = ListenInternal(serverSocket);
    if (socket == null) {
      return;
    }

    // Buffered, so a header and its payload collect in memory and leave together on the flush in
    // SendData.
    OutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());

    // Notify, GPIO and Information sockets get an 8192-byte read buffer. Every other port, such as
    // Large and pooled sockets, gets a 2,098,152-byte buffer, a 4,196,304-byte send buffer and a
    // 2,098,152-byte receive buffer.
    if ((port == __NotifySocketInfo.Port()) || (port == this.__GPIOSocketInfo.Port())
        || (port == this.__InformationSocketInfo.Port())) {
      dataBuffer = new byte[DEFAULT_BUFFER_SIZE];
    } else {
      socket.setSendBufferSize(2 * MAX_BUFFER_SIZE);
      socket.setReceiveBufferSize(MAX_BUFFER_SIZE);
      dataBuffer = new byte[MAX_BUFFER_SIZE];
    }

    socketInfo.SetInputStream(socket.getInputStream());
    socketInfo.SetOutputStream(outputStream);
    // The channel wraps the same buffered stream, so bytes written through it follow the header
    // and array bytes and go out on the same flush.
    socketInfo.SetWritableByteChannel(Channels.newChannel(outputStream));
    socketInfo.SetHeaderBuffer(new byte[HEADER_SIZE]);
    socketInfo.SetDataBuffer(dataBuffer);
    socketInfo.SetSocket(socket);
  }

  /**
   * Fill header.
   *
   * @param dataLength the data length
   * @param headerBuffer the header buffer
   */
  private void FillHeader(int dataLength, byte[] headerBuffer) {
    if ((0xFF & (dataLength >> 24)) > 0)
      throw new UnsupportedOperationException("Too large TCP packet length: " + dataLength);

    headerBuffer[0] = HEADER_SIGNATURE_START;
    headerBuffer[1] = (byte) (0xFF & dataLength);
    headerBuffer[2] = (byte) (0xFF & (dataLength >> 8));
    headerBuffer[3] = (byte) (0xFF & (dataLength >> 16));
    headerBuffer[4] = HEADER_SIGNATURE_END_1;
    headerBuffer[5] = HEADER_SIGNATURE_END_2;
  }

  /**
   * Fill header.
   *
   * @param data the data
   * @param headerBuffer the header buffer
   */
  private void FillHeader(ByteArrayList data, byte[] headerBuffer) {
    int dataSize = data.Size();
    if (data.LinkedBuffer() != null) {
      dataSize += data.LinkedBuffer().Size();
    }

    FillHeader(dataSize, headerBuffer);
  }

  /**
   * Splits a buffer that holds several back-to-back packets. The first chunk is the payload whose
   * header was already read from the stream, and every later chunk starts with its own 6-byte
   * header. Example: 20 bytes with packetLength 4 takes bytes 0..3 as the first payload, reads a
   * header at 4..9 giving 10, then takes 10..19. An out-of-bounds copy is logged, and list keeps
   * the packets parsed before it.
   */
  private void ParseMultiplePackets(int packetLength, byte[] headerBuffer, byte[] bytes,
      ArrayList<byte[]> list) throws TcpCommunicationException {
    try {
      int rcvIndex = 0;
      do {
        if (packetLength < 0) {
          // parse header
          System.arraycopy(bytes, rcvIndex, headerBuffer, 0, headerBuffer.length);
          rcvIndex += headerBuffer.length;

          ValidateHeaderByte(headerBuffer, 0);
          ValidateHeaderByte(headerBuffer, 4);
          ValidateHeaderByte(headerBuffer, 5);

          // A header that ends exactly at the end of the buffer has no payload, so nothing is
          // added for it.
          if (rcvIndex == bytes.length)
            return;

          if (rcvIndex > bytes.length) {
            throw new TcpCommunicationException("index > bytes.length. Unable to parse incoming byte data (1)");
          }
        }

        // On the first pass the header buffer still holds the header of the packet read from the
        // stream, so this re-reads the length that was passed in.
        packetLength = GetPacketLength(headerBuffer);

        byte[] incommingData = new byte[packetLength];
        System.arraycopy(bytes, rcvIndex, incommingData, 0, incommingData.length);
        rcvIndex += incommingData.length;

        if (rcvIndex > bytes.length) {
          throw new TcpCommunicationException("index > bytes.length. Unable to parse incoming byte data (2)");
        }

        list.add(incommingData);
        packetLength = -1;
      } while (rcvIndex < bytes.length);

    } catch (ArrayIndexOutOfBoundsException ex) {
      AtolaLogger.WriteCritical(ex);
    }
  }

  /**
   * Send header.
   *
   * @param outputStream the output stream
   * @param data the data
   * @throws IOException
   */
  private void SendHeader(OutputStream outputStream, byte[] headerBuffer, byte[] data) throws IOException {

    if (outputStream == null) {
      throw new IllegalArgumentException("outputStream");
    }

    FillHeader(data.length, headerBuffer);

    try {
      outputStream.write(headerBuffer);
    } catch (IOException ex) {
      AtolaLogger.WriteCritical(ex);
      throw ex;
    }
  }

  /**
   * Send header.
   *
   * @param outputStream the output stream
   * @param data the data
   * @throws IOException
   */
  private void SendHeader(OutputStream outputStream, byte[] headerBuffer, ByteArrayList data) throws IOException {
    if (outputStream == null) {
      throw new IllegalArgumentException("outputStream");
    }

    FillHeader(data, headerBuffer);

    try {
      outputStream.write(headerBuffer);
    } catch (IOException ex) {
      AtolaLogger.WriteCritical(ex);
      throw ex;
    }
  }

  /**
   * Receive header.
   *
   * @param inputStream the input stream
   * @param headerBuffer the header buffer
   * @return the int
   * @throws IOException
   */
  private int ReceiveHeader(InputStream inputStream, byte[] headerBuffer) throws IOException {
    int bytesRead;
    int bufferIndex;

    // Block until receive next packet
    if (inputStream == null) {
      throw new IllegalArgumentException("inputStream");
    }

    bufferIndex = 0;
    do {
      bytesRead = inputStream.read(headerBuffer, bufferIndex, 1);
      if (bytesRead <= 0)
        throw new IOException("Connection with client was lost");

      bufferIndex = ValidateHeaderByte(headerBuffer, bufferIndex);
    } while (bufferIndex < HEADER_SIZE);

    return GetPacketLength(headerBuffer);
  }

  /**
   * Assembles the 24-bit little-endian length from bytes 1..3. The 0xFF masks stop negative bytes
   * from sign-extending; for example, 0x2C, 0x01, 0x00 gives 300. The result is always between 0
   * and 16,777,215.
   */
  private int GetPacketLength(byte[] headerBuffer) {
    return (0xFF & headerBuffer[1]) | ((0xFF & headerBuffer[2]) << 8) | ((0xFF & headerBuffer[3]) << 16);
  }

  /**
   * Validate read byte.
   *
   * @param headerArray the header array
   * @param bufferIndex the buffer index
   * @return the int
   */
  private int ValidateHeaderByte(byte[] headerArray, int bufferIndex) {
    boolean isValid = true;

    byte data = headerArray[bufferIndex];

    switch (bufferIndex) {
      case 0:
        isValid = (data == HEADER_SIGNATURE_START);
        break;
      case 1:
        break;
      case 2:
        break;
      case 3:
        break;
      case 4:
        isValid = (data == HEADER_SIGNATURE_END_1);
        break;
      case 5:
        isValid = (data == HEADER_SIGNATURE_END_2);
        break;
      default:
        throw new UnsupportedOperationException("ValidateReadByte: bufferIndex = " + bufferIndex);
    }

    if (!isValid) {
      // receive and drop byte
      return 0;
    }

    return ++bufferIndex;
  }

  /**
   * Writes in chunks of at most 2,098,152 bytes. Example: 5,000,000 bytes go out as 2,098,152 +
   * 2,098,152 + 803,696. With a size of 0, one zero-length write is made.
   */
  private void SendBytes(final int fullPacketSize, OutputStream outputStream, byte[] data) throws IOException {

    int totalBytesSent = 0;

    do {

      int bytesLeft = fullPacketSize - totalBytesSent;
      int bytesToSend = bytesLeft > MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE : bytesLeft;

      outputStream.write(data, totalBytesSent, bytesToSend);
      totalBytesSent += bytesToSend;

    } while (totalBytesSent < fullPacketSize);

  }

  /**
   * Send data.
   *
   * @param outputStream the output stream
   * @param data the data
   * @throws TcpCommunicationException
   * @throws IOException
   */
  private void SendData(OutputStream outputStream, byte[] data) throws TcpCommunicationException, IOException {
    try {

      SendBytes(data.length, outputStream, data);

    } catch (IOException ex) {
      throw ex;

    } finally {

      outputStream.flush();
    }
  }

  /**
   * Send data.
   *
   * @param outputStream the output stream
   * @param byteChannel the byte channel
   * @param data the data
   * @throws TcpCommunicationException
   * @throws IOException
   */
  private void SendData(OutputStream outputStream, WritableByteChannel byteChannel, ByteArrayList data) throws TcpCommunicationException, IOException {
    CopyBuffer linkedBuffer = data.LinkedBuffer();

    try {
      byte[] bytes;

      if (data.IsFixed())
        bytes = data.FixedCache();
      else
        bytes = data.Array();

      SendBytes(data.Size(), outputStream, bytes);

      if (linkedBuffer == null) {
        return;
      }

      ByteBuffer byteBuffer = linkedBuffer.Buffer();
      if (byteBuffer != null) {
        synchronized (byteBuffer) {
          byteBuffer.position(0);

          int maxCapacity = byteBuffer.capacity();
          byteBuffer.limit(linkedBuffer.Size());

          do {
            byteChannel.write(byteBuffer);
          } while (byteBuffer.hasRemaining());

          byteBuffer.limit(maxCapacity);
          byteBuffer.rewind();
        }
      }

    } catch (IOException ex) {
      throw ex;

    } catch (UnsupportedOperationException ex) {
      // An UnsupportedOperationException, such as from an oversized header length, is logged here
      // and not passed to the caller.
      AtolaLogger.WriteCritical(ex);

    } finally {

      // The linked buffer goes back to CopyBufferManager whether or not sending succeeded, so
      // callers must not touch it after a send.
      if (linkedBuffer != null) {
        CopyBufferManager.Instance().Free(linkedBuffer);
      }

      outputStream.flush();
    }
  }

  private void LogListeningSocket(ServerSocket serverSocket) {
    synchronized (__LogLock) {
      AtolaLogger.WriteInfo("Listening: " + serverSocket.getLocalPort());
    }
  }

  /**
   * Log socket exception.
   *
   * @param socket the socket
   * @param ex the ex
   */
  private void LogSocketException(Socket socket, Exception ex) {
    if (socket == null) {
      return;
    }

    synchronized (__LogLock) {
      AtolaLogger.WriteInfo("Port: " + socket.getLocalPort());
      AtolaLogger.WriteInfo("Last command: " + TcpPacketManager.Instance().LastCommand());
      AtolaLogger.WriteError(ex);
    }
  }

  /**
   * Receive data.
   *
   * @param inputStream the input stream
   * @param packetLength the packet length
   * @param headerBuffer the header buffer
   * @param dataBuffer the data buffer
   * @return the byte[]
   * @throws TcpCommunicationException
   */
  private ArrayList<byte[]> ReceiveData(InputStream inputStream, int packetLength, byte[] headerBuffer, byte[] dataBuffer) throws TcpCommunicationException {
    if (inputStream == null) {
      throw new IllegalArgumentException("inputStream");
    }

    // Compares streams to tell whether the GPIO thread is calling, which decides whether the
    // shared cache is used.
    boolean isGPIOThread = inputStream.equals(__GPIOSocketInfo.InputStream());

    ByteArrayList arrayList;
    if (isGPIOThread) {
      this.__GPIOCache.Clear();
      arrayList = this.__GPIOCache;
    } else {
      arrayList = new ByteArrayList(packetLength, false);
    }

    ArrayList<byte[]> byteList = new ArrayList<>(1);

    int bytesRead = 0;

    try {
      do {
        int bytesLeft = Math.min(dataBuffer.length, packetLength - bytesRead);
        int read = inputStream.read(dataBuffer, 0, bytesLeft);
        if (read < 0) {
          break;
        }
        bytesRead += read;
        arrayList.Add(dataBuffer, 0, read);
      } while (bytesRead < packetLength);

    } catch (IOException ex) {
      AtolaLogger.WriteError(ex);
    }

    if (bytesRead != packetLength) {
      throw new TcpCommunicationException("bytesRead != packetLengths:" + bytesRead);
    }

    byte[] bytes;
    // The GPIO path uses ToArray, not the cache's backing array, because the cache is cleared and
    // refilled on the next GPIO packet.
    if (isGPIOThread)
      bytes = arrayList.ToArray();
    else
      bytes = arrayList.Array();

    // A result longer than the announced length is split into separate packets.
    if (bytes.length > packetLength) {
      ParseMultiplePackets(packetLength, headerBuffer, bytes, byteList);

    } else {
      byteList.add(bytes);
    }
    return byteList;
  }

  /**
   * Uses the same read loop as ReceiveData but allocates a new list each time and never splits the
   * result. It throws when fewer than packetLength bytes arrive.
   */
  private ByteArrayList ReceiveAnswerData(InputStream inputStream, int packetLength, byte[] dataBuffer)
      throws TcpCommunicationException {
    Preconditions.checkNotNull(inputStream);
    Preconditions.checkNotNull(dataBuffer);

    ByteArrayList arrayList = new ByteArrayList(packetLength, false);

    int bytesRead = 0;

    try {
      do {
        int bytesLeft = Math.min(dataBuffer.length, packetLength - bytesRead);
        int read = inputStream.read(dataBuffer, 0, bytesLeft);
        if (read < 0) {
          break;
        }
        bytesRead += read;
        arrayList.Add(dataBuffer, 0, read);
      } while (bytesRead < packetLength);

    } catch (IOException ex) {
      AtolaLogger.WriteError(ex);
    }

    if (bytesRead != packetLength) {
      throw new TcpCommunicationException("bytesRead != packetLengths:" + bytesRead);
    }

    return arrayList;
  }

  /**
   * Listen.
   *
   * @param serverSocket the server socket
   * @throws IOException
   */
  private Socket ListenInternal(ServerSocket serverSocket) throws IOException {
    Socket socket = null;

    try {
      LogListeningSocket(serverSocket);

      socket = serverSocket.accept();
      AtolaLogger.WriteInfo("Connected: " + serverSocket.getLocalPort());
      socket.getOutputStream().flush();

      SetSocketOptions(socket);

      AtolaLogger.WriteInfo(" Client '" + (socket.getInetAddress()).toString() + "' connected to port " + socket.getLocalPort());
    } catch (SocketException ex) {
      LogSocketException(socket, ex);
    } catch (Exception ex) {
      LogSocketException(socket, ex);
    } finally {
      serverSocket.close();
      serverSocket = null;
    }
    return socket;
  }

  /**
   * Dump.
   *
   * @param nameIOdirection the name i odirection
   * @param socket the socket
   * @param data the data
   * @param packetLength the packet length
   */
  private void Dump(String nameIOdirection, Socket socket, byte[] data, int packetLength) {
    {
      StringBuilder builder = new StringBuilder(nameIOdirection + " " + socket.getLocalPort() + ": (" + packetLength + ") ");
      int maxDumpLength = 40;

      packetLength = Math.min(maxDumpLength, packetLength);
      for (int i = 0; i < packetLength; i++) {
        builder.append(data[i]);
        builder.append(" ");
      }

      AtolaLogger.Write(builder.toString());
    }
  }

  /**
   * Dump.
   *
   * @param nameIOdirection the name i odirection
   * @param socket the socket
   * @param data the data
   */
  private void Dump(String nameIOdirection, Socket socket, ByteArrayList data) {

    {
      if (data.LinkedBuffer() == null) {
        byte[] bytes;
        if (data.IsFixed()) {
          bytes = data.FixedCache();
        } else {
          bytes = data.Array();
        }
        Dump(nameIOdirection, socket, bytes, data.Size());
      } else {
        int maxDumpLength = 40;

        int packetLength = data.LinkedBuffer().Size() + data.Size();

        StringBuilder builder = new StringBuilder(nameIOdirection + " " + socket.getLocalPort() + ": (" + packetLength + ") ");

        int dumpLength = Math.min(maxDumpLength, data.LinkedBuffer().Size());
        for (int i = 0; i < dumpLength; i++) {
          if ((data.IsFixed()) && (data.Size() > i)) {
            builder.append(data.FixedCache()[i]);
          } else {
            builder.append(data.LinkedBuffer().Buffer().get(i - data.Size()));
          }

          builder.append(" ");
        }

        if (data.LinkedBuffer().Size() > maxDumpLength) {
          builder.append(" ... ");
          for (int i = data.LinkedBuffer().Size() - 10; i < data.LinkedBuffer().Size(); i++) {
            builder.append(data.LinkedBuffer().Buffer().get(i));
            builder.append(" ");
          }
        }

        AtolaLogger.Write(builder.toString());
      }
    }
  }

  /**
   * Recieve data from client.
   *
   * @param socketInfo the socket info
   * @throws TcpCommunicationException
   * @throws IOException
   */
  private boolean RecieveDataFromClient(SocketInfo socketInfo) throws IOException, TcpCommunicationException {
    boolean result = true;
    int packetLength = -1;

    InputStream inputStream = socketInfo.InputStream();
    OutputStream outputStream = socketInfo.OutputStream();
    Socket socket = socketInfo.Socket();
    byte[] headerBuffer = socketInfo.HeaderBuffer();
    byte[] dataBuffer = socketInfo.DataBuffer();

    try {
      if (outputStream == null) {
        throw new IllegalArgumentException("outputStream");
      }

      if (inputStream == null) {
        throw new IllegalArgumentException("inputStream");
      }

      if (socket == null) {
        throw new IllegalArgumentException("socket");
      }

      packetLength = ReceiveHeader(inputStream, headerBuffer); // here we wait at least for 6 incoming bytes

    } catch (SocketTimeoutException ex) {
      // a timeout on the GPIO socket ends the connection, other sockets go on reading
      LogSocketException(socket, ex);
      result = socket != __GPIOSocketInfo.Socket();

    } catch (SocketException ex) {
      LogSocketException(socket, ex);
      result = false;

    } catch (IOException ex) {
      LogSocketException(socket, ex);
      result = false;

    } catch (ThreadDeath ex) {
      AtolaLogger.WriteInfo("Port: " + socket.getLocalPort());
      AtolaLogger.WriteInfo(ex.getMessage());
      throw ex;

    } catch (Exception ex) {
      LogSocketException(socket, ex);
      result = false;
    }

    if (result == false) {
      return false;
    }

    try {

      // Each payload becomes its own event carrying the port and whether it arrived on the
      // Information socket. Zero-length payloads are skipped, and nothing is delivered when no
      // listener is set.
      ArrayList<byte[]> bytesList = ReceiveData(inputStream, packetLength, headerBuffer, dataBuffer);
      for (int i = 0; i < bytesList.size(); i++) {

        byte[] bytes = bytesList.get(i);

        if (bytes.length <= 0)
          continue;

        if (__DataListener != null) {
          boolean isInformationRequest = (socket == this.__InformationSocketInfo.Socket());
          DataReceivedEventObject eventObject = new DataReceivedEventObject(this, bytes, socketInfo.Port(), isInformationRequest);
          __DataListener.DataRecieved(eventObject);
        }
      }

    } catch (Exception ex) {
      AtolaLogger.WriteError(ex);
    }

    return result;
  }

  /**
   * Recieve data from client.
   *
   * @param socketInfo the socket info
   * @return the byte[]
   * @throws TcpCommunicationException
   */
  private byte[] RecieveAnswerFromClient(SocketInfo socketInfo) throws TcpCommunicationException {
    int packetLength = -1;

    InputStream inputStream = socketInfo.InputStream();
    OutputStream outputStream = socketInfo.OutputStream();
    Socket socket = socketInfo.Socket();
    byte[] headerBuffer = socketInfo.HeaderBuffer();
    byte[] dataBuffer = socketInfo.DataBuffer();

    try {
      if (outputStream == null) {
        throw new IllegalArgumentException("outputStream");
      }

      if (inputStream == null) {
        throw new IllegalArgumentException("inputStream");
      }

      if (socket == null) {
        throw new IllegalArgumentException("socket");
      }

      packetLength = ReceiveHeader(inputStream, headerBuffer);
      ByteArrayList arrayList = ReceiveAnswerData(inputStream, packetLength, dataBuffer);
      return arrayList.Array();

    } catch (SocketTimeoutException ex) {
      LogSocketException(socket, ex);

    } catch (SocketException ex) {
      LogSocketException(socket, ex);

    } catch (IOException ex) {
      LogSocketException(socket, ex);

    } catch (Exception ex) {
      AtolaLogger.WriteError(ex);
    }

    return null;
  }

  /**
   * Send internal.
   *
   * @param socketInfo the socket info
   * @param data the data
   * @throws TcpCommunicationException
   */
  private void SendInternal(SocketInfo socketInfo, byte[] data) throws TcpCommunicationException {
    int attemptCount = 0;

    while (attemptCount < 150) {
      try {
        synchronized (socketInfo.Socket()) {
          SendHeader(socketInfo.OutputStream(), socketInfo.HeaderBuffer(), data);
          SendData(socketInfo.OutputStream(), data);
        }

        return;

      } catch (IOException ex) {
        AtolaLogger.WriteError(ex);
        if (socketInfo.equals(__LargeSocketInfo) || socketInfo.equals(__NotifySocketInfo)) {
          Helper.ThreadSleep(100);
          attemptCount++;
        } else {
          return;
        }
      }
    } // while
  }

  /**
   * Send internal.
   *
   * @param socketInfo the socket info
   * @param data the data
   * @throws TcpCommunicationException
   */
  private void SendInternal(SocketInfo socketInfo, ByteArrayList data) throws TcpCommunicationException {
    int attemptCount = 0;

    while (attemptCount < 150) {
      try {
        synchronized (socketInfo.Socket()) {
          SendHeader(socketInfo.OutputStream(), socketInfo.HeaderBuffer(), data);
          SendData(socketInfo.OutputStream(), socketInfo.WritableByteChannel(), data);
        }

        return;

      } catch (IOException ex) {
        AtolaLogger.WriteError(ex);
        if (socketInfo.equals(__LargeSocketInfo) || socketInfo.equals(__NotifySocketInfo)) {
          Helper.ThreadSleep(100);
          attemptCount++;
        } else {
          return;
        }
      }
    } // while
  }

  /**
   * Stop client thread.
   *
   * @param thread the thread
   * @throws InterruptedException
   * @throws IOException
   */
  private void StopClientThread(ClientDataExchanger thread) throws InterruptedException, IOException {

    if (thread != null) {
      thread.StopListening();

      if (Thread.currentThread() != thread) {
        thread.stop();
      }

      FinalizeSocket(thread.GetSocketInfo());
      if (Thread.currentThread() != thread) {
        thread.join();
      }
      thread = null;
    }
  }

  /**
   * Prepare new socket for TCP communications.
   *
   * @param socket the socket
   * @throws SocketException the socket exception
   */
  private void SetSocketOptions(Socket socket) throws SocketException {

    socket.setTcpNoDelay(true);
    socket.setPerformancePreferences(0, 2, 2);
  }

  // ===========================================================
  // public Methods
  // ===========================================================
  /**
   * Shutdown sockets. Does not stop data receiving thread Use pair jobs Shutdown && Stop
   *
   * @throws IOException
   */
  void ShutdownSockets() throws IOException {
    SocketPool.Instance().ForEach(new Function<SocketInfo, Void>() {
      @Override
      public Void apply(SocketInfo f) {
        ShutdownSocket(f.Socket());
        return null;
      }
    });

    ReverseSocketPool.Instance().ShutdownSockets();

    ShutdownSocket(this.__NotifySocketInfo.Socket());
    ShutdownSocket(this.__GPIOSocketInfo.Socket());
    ShutdownSocket(this.__LargeSocketInfo.Socket());
  }

  /**
   * Stop listener threads Use pair jobs Shutdown && Stop
   *
   * @throws InterruptedException
   * @throws IOException
   */
  void Stop() throws InterruptedException, IOException {
    SocketPool.Instance().ForEachThread(new Function<ClientDataExchanger, Void>() {

      @Override
      public Void apply(ClientDataExchanger f) {
        try {
          StopClientThread(f);
        } catch (InterruptedException | IOException ex) {
          AtolaLogger.Write(ex);
        }
        return null;
      }
    });

    ReverseSocketPool.Instance().Stop();
    StopClientThread(this.__NotifyThread);
    StopClientThread(this.__GPIOThread);
    StopClientThread(this.__InformationThread);
    StopClientThread(this.__LargeThread);
  }

  /**
   * Send.
   *
   * @param data the data
   * @param portNumber the port number
   * @throws TcpCommunicationException
   */
  void Send(byte[] data, int portNumber) throws TcpCommunicationException {
    if (data == null) {
      throw new IllegalArgumentException("data");
    }

    SocketInfo socketInfo = SocketPool.Instance().GetSocketInfo(portNumber);
    if (socketInfo != null) {
      SendInternal(socketInfo, data);
    } else if (portNumber == this.__GPIOSocketInfo.Port()) {
      SendInternal(this.__GPIOSocketInfo, data);
    } else if (portNumber == this.__InformationSocketInfo.Port()) {
      SendInternal(this.__InformationSocketInfo, data);
    }
  }

  /**
   * Send.
   *
   * @param data the data
   * @param portNumber the port number
   * @throws TcpCommunicationException
   */
  void Send(ByteArrayList data, int portNumber) throws TcpCommunicationException {
    if (data == null) {
      throw new IllegalArgumentException("data");
    }

    SocketInfo socketInfo = SocketPool.Instance().GetSocketInfo(portNumber);
    if (socketInfo != null) {
      SendInternal(socketInfo, data);
    } else if (portNumber == this.__GPIOSocketInfo.Port()) {
      SendInternal(this.__GPIOSocketInfo, data);
    } else if (portNumber == this.__InformationSocketInfo.Port()) {
      SendInternal(this.__InformationSocketInfo, data);
    }
  }

  /**
   * Send large.
   *
   * @param data the data
   * @throws TcpCommunicationException
   */
  void SendLarge(byte[] data) throws TcpCommunicationException {
    if (data == null) {
      throw new IllegalArgumentException("data");
    }

    SendInternal(this.__LargeSocketInfo, data);
  }

  /**
   * Send large.
   *
   * @param data the data
   * @throws TcpCommunicationException
   */
  void SendLarge(ByteArrayList data) throws TcpCommunicationException {
    if (data == null) {
      throw new IllegalArgumentException("data");
    }

    SendInternal(this.__LargeSocketInfo, data);
  }

  /**
   * Notify.
   *
   * @param data the data
   * @throws TcpCommunicationException
   */
  void Notify(byte[] data) throws TcpCommunicationException {
    if (data == null) {
      throw new IllegalArgumentException("data");
    }

    SendInternal(this.__NotifySocketInfo, data);
  }

  /**
   * Send with answer.
   *
   * @param data the data
   * @return the byte[]
   * @throws TcpCommunicationException
   * @throws InterruptedException
   */
  byte[] SendWithAnswer(ByteArrayList data) throws TcpCommunicationException, InterruptedException {
    Preconditions.checkNotNull(data);
    SocketInfo reverseSocketInfo = ReverseSocketPool.Instance().Allocate();
    if (reverseSocketInfo == null) {
      throw new TcpCommunicationException("Allocated socket == null");
    }

    try {
      SendInternal(reverseSocketInfo, data);
      byte[] answerData = RecieveAnswerFromClient(reverseSocketInfo);

      if (answerData == null)
        throw new TcpCommunicationException("Connection lost");

      return answerData;

    } finally {
      ReverseSocketPool.Instance().Free(reverseSocketInfo);
    }
  }

  /**
   * Uses the same borrow, send and release sequence as SendWithAnswer but waits for no reply. A
   * send failure is only logged.
   */
  void SendWithoutAnswer(ByteArrayList data) throws TcpCommunicationException, InterruptedException {
    Preconditions.checkNotNull(data);
    SocketInfo reverseSocketInfo = ReverseSocketPool.Instance().Allocate();
    if (reverseSocketInfo == null) {
      throw new TcpCommunicationException("Allocated socket == null");
    }

    try {
      SendInternal(reverseSocketInfo, data);

    } finally {
      ReverseSocketPool.Instance().Free(reverseSocketInfo);
    }
  }

  /**
   * @return the local IP address as string
   */
  final String GetIP() {
    return this.__GPIOSocketInfo.Socket().getLocalAddress().getHostAddress();
  }

  /**
   * Gets the remote ip.
   *
   * @return the remote ip
   */
  final String GetRemoteIP() {
    return IsConnected()
        ? this.__GPIOSocketInfo.Socket().getInetAddress().getHostAddress()
        : "";
  }

  /**
   * Reinitilize socket.
   *
   * @return true, if successful
   */
  final boolean InitilizeSocket(SocketInfo socketInfo) {
    boolean result;

    try {
      System.gc();
      InitializeSocketInternal(socketInfo);
      if (IsConnected())
        __DataListener.ConnectionEstablished();

      result = true;

    } catch (Exception ex) {
      AtolaLogger.Write(ex);
      result = false;
    }

    return result;
  }

  /**
   * Is Connected
   * @return true if all sockets are connected
   */
  public boolean IsConnected() {
    return this.__GPIOSocketInfo.IsConnected() && this.__NotifySocketInfo.IsConnected()
            && SocketPool.Instance().IsConnected() && ReverseSocketPool.Instance().IsConnected();
  }
  
  /**
   * Creates the listening thread.
   *
   * @param socketInfo the socket info
   * @param priority the priority
   * @return the client data exchanger
   */
  public ClientDataExchanger CreateListeningThread(SocketInfo socketInfo, int priority) {
    ClientDataExchanger sendReceiveThread = new ClientDataExchanger(socketInfo);
    sendReceiveThread.setDaemon(false);
    sendReceiveThread.setPriority(priority);
    return sendReceiveThread;
  }

  /**
   * Connect client.
   *
   * @throws TcpCommunicationException the tcp communication exception
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public void Listen() throws TcpCommunicationException, IOException {
    SocketPool.Instance().Listen(this);
    ReverseSocketPool.Instance().Connect(this);

    this.__LargeThread = CreateListeningThread(this.__LargeSocketInfo, Thread.NORM_PRIORITY);
    this.__LargeThread.start();

    this.__NotifyThread = CreateListeningThread(this.__NotifySocketInfo, Thread.NORM_PRIORITY);
    this.__NotifyThread.start();

    this.__GPIOThread = CreateListeningThread(this.__GPIOSocketInfo, 3);
    this.__GPIOThread.start();

    this.__InformationThread = CreateListeningThread(this.__InformationSocketInfo, Thread.MIN_PRIORITY);
    this.__InformationThread.start();
  }

  /**
   * Close socket.
   *
   * @param socket the socket
   */
  public static void ShutdownSocket(Socket socket) {

    if (socket == null) {
      return;
    }

    try {
      socket.shutdownInput();
      socket.shutdownOutput();
      socket.close();
    } catch (IOException ex) {
      AtolaLogger.Write(ex);
    }
  }

  /**
   * Closing the server socket makes a thread blocked in accept on it throw. Clear then resets the
   * SocketInfo. A null socketInfo is ignored.
   */
  public static void FinalizeSocket(SocketInfo socketInfo) throws IOException {
    if (socketInfo != null) {
      ShutdownSocket(socketInfo.Socket());
      socketInfo.GetServerSocket().close();
      socketInfo.Clear();
    }
  }

}
