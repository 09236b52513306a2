// Debug output of the game: every message goes to the console.
final class Log {
  /**
   * No level or filter: every call prints one line to the console.
   */
  static void debug(String s) {
    System.out.println(s);
  }
}
