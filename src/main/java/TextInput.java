import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// TODO issue 5: the character picker of the name entry
final class TextInput {
  static void init(int width, Font font) {
  }

  static void setArrows(boolean left, boolean right) {
  }

  static void setPosition(int y) {
  }

  static void paint(Graphics g) {
  }

  static void refresh() {
  }

  static String getSelectedChar() {
    return "A";
  }

  static void release() {
  }
}
