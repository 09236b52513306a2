// Debug output of the game: every message goes to the console.
final class Log {
  static void debug(String s) {
    System.out.println(s);
  }

  static void print(String s) {
    System.out.println(s);
  }

  static void println(String s) {
    System.out.println(s);
  }

  static void log(String s) {
    System.out.println(s);
  }

  static void write(String s) {
    System.out.println(s);
  }
}
