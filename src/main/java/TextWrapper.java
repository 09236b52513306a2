import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Word wrap of a text into lines for a width, and drawing one page of them.
// A wrapped Vector holds the lines and then two empty entries.
final class TextWrapper {
  Font font;
  int lineSpacing;
  boolean centered;
  private int lineHeight;

  void setFont(Font f) {
    font = f;
  }

  /**
   * Call this after setFont; it reads font and lineSpacing as they are at that moment.
   */
  void prepare() {
    lineHeight = font.getHeight() + lineSpacing;
  }

  Vector wrap(String text, int width) {
    Vector lines = new Vector();
    int start = 0;
    // The <= lets the text after a final newline count, so "a\n" gives the lines "a" and "", and
    // an empty text gives one empty line.
    while (start <= text.length()) {
      int end = text.indexOf('\n', start);
      if (end < 0) {
        end = text.length();
      }
      wrapParagraph(text.substring(start, end).trim(), width, lines);
      start = end + 1;
    }
    lines.addElement("");
    lines.addElement("");
    return lines;
  }

  private void wrapParagraph(String text, int width, Vector lines) {
    String line = "";
    int i = 0;
    while (i < text.length()) {
      int space = text.indexOf(' ', i);
      if (space < 0) {
        space = text.length();
      }
      String word = text.substring(i, space);
      i = space + 1;
      // Runs of spaces produce empty words, which are skipped.
      if (word.length() == 0) {
        continue;
      }
      String next = line.length() == 0 ? word : line + " " + word;
      // The first word of a line is taken even when it is wider than width; rewrap breaks such
      // lines.
      if (line.length() > 0 && font.stringWidth(next) > width) {
        lines.addElement(line);
        line = word;
      } else {
        line = next;
      }
    }
    lines.addElement(line);
  }

  // breaks the lines that are still wider than width (a single long word) between characters
  Vector rewrap(Vector lines, int width) {
    Vector out = new Vector();
    // The two trailing empty entries are left out here and added again at the end.
    int n = lines.size() - 2;
    for (int i = 0; i < n; i++) {
      String line = (String) lines.elementAt(i);
      // The loop stops at one character, so a single character wider than width stays on its own
      // line.
      while (line.length() > 1 && font.stringWidth(line) > width) {
        int cut = line.length() - 1;
        // cut never drops below 1, so each pass takes at least one character and the loop ends.
        while (cut > 1 && font.stringWidth(line.substring(0, cut)) > width) {
          cut--;
        }
        out.addElement(line.substring(0, cut));
        line = line.substring(cut);
      }
      out.addElement(line);
    }
    out.addElement("");
    out.addElement("");
    return out;
  }

  void drawPage(Vector lines, int firstLine, int x, int y, int w, int h, Graphics g) {
    if (lines == null) {
      return;
    }
    g.setFont(font);
    // as many lines as the callers count to a page, h / font height, at that pitch
    int last = Math.min(lines.size() - 2, firstLine + h / font.getHeight());
    for (int i = firstLine, dy = 0; i < last; i++, dy += font.getHeight()) {
      String line = (String) lines.elementAt(i);
      if (centered) {
        g.drawString(line, x + w / 2, y + dy, Graphics.TOP | Graphics.HCENTER);
      } else {
        g.drawString(line, x, y + dy, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
}
