import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One block of text in the bitmap font: shown on the result, achievement and end screens
// and in the map's chat bar. show() wraps it into lines of a width.
final class Banner {
  private static BitmapFont font;
  private static Vector lines = new Vector();
  private static int width;
  private static boolean centered;

  Banner(Image image) {
    font = new BitmapFont(image, FontTable.charCodes, FontTable.charOffsets, FontTable.charWidths, 1, false);
  }

  // mode 1 centres each line, mode 0 starts them at the left of the block
  static void show(String text, int w, int h, int mode) {
    width = w;
    centered = mode == 1;
    lines.removeAllElements();
    text = text.toUpperCase();
    String line = "";
    int i = 0;
    while (i <= text.length()) {
      int end = i;
      while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
        end++;
      }
      String word = text.substring(i, end);
      String next = line.length() == 0 ? word : line + " " + word;
      if (line.length() > 0 && font.measure(next) > w) {
        lines.addElement(line);
        line = word;
      } else {
        line = next;
      }
      if (end < text.length() && text.charAt(end) == '\n') {
        lines.addElement(line);
        line = "";
      }
      i = end + 1;
    }
    if (line.length() > 0) {
      lines.addElement(line);
    }
  }

  static int lineCount() {
    return lines.size();
  }

  static int lineHeight() {
    return font.lineHeight + 2;
  }

  static int textHeight() {
    return font.lineHeight;
  }

  static void draw(Graphics g, int y) {
    int x = (GameConfig.screenWidth - width) / 2;
    for (int i = 0; i < lines.size(); i++) {
      String line = (String) lines.elementAt(i);
      int lx = centered ? (GameConfig.screenWidth - font.measure(line)) / 2 : x;
      font.drawText(g, lx, y + i * lineHeight(), line);
    }
  }

  static void drawText(Graphics g, String text, int y) {
    font.drawText(g, (GameConfig.screenWidth - font.measure(text)) / 2, y, text);
  }

  // the first lines, as many as the chat bar holds, centred in its height
  static void drawBanner(Graphics g, int y) {
    int n = Math.min(lines.size(), Math.max(1, GameAssets.chatHeight / lineHeight()));
    int ty = y + (GameAssets.chatHeight - n * lineHeight()) / 2;
    for (int i = 0; i < n; i++) {
      String line = (String) lines.elementAt(i);
      font.drawText(g, (GameConfig.screenWidth - font.measure(line)) / 2, ty + i * lineHeight(), line);
    }
  }
}
