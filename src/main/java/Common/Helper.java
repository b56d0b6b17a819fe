package Common;

public class Helper {

  /**
   * Sleeps the current thread, keeping its interrupt status.
   *
   * @param ms the time in ms
   */
  public static void ThreadSleep(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
  }
}
