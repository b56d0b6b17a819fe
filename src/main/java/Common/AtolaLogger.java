package Common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Application log over java.util.logging: Write is the debug trace, WriteInfo and above reach the console.
 */
public class AtolaLogger {

  private static final Logger __Logger = Logger.getLogger(AtolaLogger.class.getName());

  public static void Write(String message) {
    __Logger.fine(message);
  }

  public static void Write(Exception ex) {
    __Logger.log(Level.FINE, ex.toString(), ex);
  }

  public static void WriteInfo(String message) {
    __Logger.info(message);
  }

  public static void WriteError(Exception ex) {
    __Logger.log(Level.SEVERE, ex.toString(), ex);
  }

  public static void WriteCritical(Exception ex) {
    __Logger.log(Level.SEVERE, "Critical: " + ex, ex);
  }
}
