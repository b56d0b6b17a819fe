package Communication;

/**
 * Told by the packet gateway of its connection and of each packet received.
 */
public interface IDataListener {

  void ConnectionEstablished();

  void DataRecieved(DataReceivedEventObject eventObject);
}
