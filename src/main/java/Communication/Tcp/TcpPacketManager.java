package Communication.Tcp;

/**
 * Keeps the last command that the program recorded, for the socket error log.
 */
public class TcpPacketManager {

  private static final TcpPacketManager __Instance = new TcpPacketManager();

  private volatile String __LastCommand = "";

  public static TcpPacketManager Instance() {
    return __Instance;
  }

  public String LastCommand() {
    return this.__LastCommand;
  }

  public void SetLastCommand(String lastCommand) {
    this.__LastCommand = lastCommand;
  }
}
