/*
 * Mutable record for one gateway port, filled in as the port is served: the accepted socket, its
 * server socket, the streams, a writable channel, and header and data buffers. Only the socket and
 * the server socket are volatile, because other threads read them; for example, ReverseSocketPool
 * closes a server socket from outside the accept thread so that the thread ends. Clear resets
 * every field so the same record can serve a new client.
 */
package Communication.Tcp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.WritableByteChannel;

/**
 * A port of the gateway, its sockets, streams and buffers.
 */
public class SocketInfo {

  private final int __Port;
  private volatile Socket __Socket;
  private volatile ServerSocket __ServerSocket;
  private InputStream __InputStream;
  private OutputStream __OutputStream;
  private WritableByteChannel __WritableByteChannel;
  private byte[] __HeaderBuffer;
  private byte[] __DataBuffer;

  public SocketInfo(int port, Socket socket) {
    this.__Port = port;
    this.__Socket = socket;
  }

  public int Port() {
    return this.__Port;
  }

  public Socket Socket() {
    return this.__Socket;
  }

  public void SetSocket(Socket socket) {
    this.__Socket = socket;
  }

  public ServerSocket GetServerSocket() {
    return this.__ServerSocket;
  }

  public void SetServerSocket(ServerSocket serverSocket) {
    this.__ServerSocket = serverSocket;
  }

  public InputStream InputStream() {
    return this.__InputStream;
  }

  public void SetInputStream(InputStream inputStream) {
    this.__InputStream = inputStream;
  }

  public OutputStream OutputStream() {
    return this.__OutputStream;
  }

  public void SetOutputStream(OutputStream outputStream) {
    this.__OutputStream = outputStream;
  }

  public WritableByteChannel WritableByteChannel() {
    return this.__WritableByteChannel;
  }

  public void SetWritableByteChannel(WritableByteChannel writableByteChannel) {
    this.__WritableByteChannel = writableByteChannel;
  }

  public byte[] HeaderBuffer() {
    return this.__HeaderBuffer;
  }

  public void SetHeaderBuffer(byte[] headerBuffer) {
    this.__HeaderBuffer = headerBuffer;
  }

  public byte[] DataBuffer() {
    return this.__DataBuffer;
  }

  public void SetDataBuffer(byte[] dataBuffer) {
    this.__DataBuffer = dataBuffer;
  }

  /**
   * @return true when the socket is connected and not closed
   */
  public boolean IsConnected() {
    // Both checks are needed because a java.net.Socket that was once connected keeps reporting
    // isConnected after it is closed. A fresh new Socket() is neither connected nor closed, so it
    // counts as not connected.
    return this.__Socket.isConnected() && !this.__Socket.isClosed();
  }

  /**
   * Back to the state it was made in, with a new unconnected socket.
   */
  public void Clear() {
    // A new unconnected socket rather than null, so IsConnected can still be called and reports
    // false until a client is set.
    this.__Socket = new Socket();
    this.__ServerSocket = null;
    this.__InputStream = null;
    this.__OutputStream = null;
    this.__WritableByteChannel = null;
    this.__HeaderBuffer = null;
    this.__DataBuffer = null;
  }
}
