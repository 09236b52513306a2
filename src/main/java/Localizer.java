/*
 * Looks up localized strings from a binary resource and draws text, either with the shared bitmap
 * font or from digit image strips. Each lookup scans the resource from the start, and strings that
 * are found are kept in a per-instance cache. initFonts must run before setFontSize, since both
 * system fonts start null. The measure and draw helpers uppercase the text and ignore their font
 * size and flag arguments.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Localizer {
  public static String basePath = "/en/";
  public static String stringsPath = basePath + "m.cs";
  static Font currentFont = null;
  private static Font mediumFont = null;
  private static Font smallFont = null;
  static int fontHeight;
  private Hashtable cache;
  static String glyphChars = "0123456789:O";

  Localizer() {
    new StringBuffer();
    this.cache = new Hashtable();
  }

  final void loadInto(String key, StringBuffer buffer) {
    buffer.setLength(0);
    buffer.append(cachedString(key));
    System.gc();
  }

  final String readString(String key) {
    InputStream stream = null;
    try {
      // The resource holds a count followed by that many key and value pairs, each read with
      // readUTF. The scan stops at the first matching key, and any failure is printed and ends
      // with null.
      stream = this.getClass().getResourceAsStream(stringsPath);
      DataInputStream reader = new DataInputStream(stream);
      int n = reader.readInt();
      while (n > 0) {
        String keyName = reader.readUTF();
        String value = reader.readUTF();
        if (keyName.equals(key)) {
          return value.trim();
        }
        n--;
      }
    } catch (Throwable error) {
      System.out.println("ERROR executing getString: " + error.toString());
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (Throwable ignored) {
        }
      }
    }

    System.out.println("WARNING getString(" + key + ") returns null!");
    return null;
  }

  final String cachedString(String key) {
    if (this.cache.containsKey(key)) {
      return (String) this.cache.get(key);
    }
    String s = this.readString(key);
    // Only found strings are cached, so a missing key reopens and rescans the resource on every
    // call.
    if (s != null) {
      this.cache.put(key, s);
    }
    return s;
  }

  static final void initFonts() {
    mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    setFontSize(Font.SIZE_SMALL);
  }

  static final void setFontSize(int size) {
    switch (size) {
      case Font.SIZE_MEDIUM: {
        currentFont = mediumFont;
        break;
      }
      case Font.SIZE_SMALL: {
        currentFont = smallFont;
        break;
      }
      // An unknown size leaves currentFont as it was.
      default: {
        break;
      }
    }

    fontHeight = currentFont.getHeight();
  }

  static final int measureText(String text, int fontSize) {
    return BubbleCanvas.bitmapFont.measure(text.toUpperCase());
  }

  private static void drawTextAt(String text, int x, int y, Graphics targetGraphics, int fontSize) {
    text = text.toUpperCase();
    // y is taken as the bottom of the text: the glyphs are drawn one line height above it.
    BubbleCanvas.bitmapFont.drawText(targetGraphics, x, y - BubbleCanvas.bitmapFont.lineHeight, text);
  }

  static final void drawCentered(String str, int y, Graphics g, int flags) {
    // Centers within the clip: a clip x of 0, a clip width of 176 and a text width of 50 give x =
    // 63.
    drawTextAt(str, g.getClipX() + (g.getClipWidth() - measureText(str, 0)) / 2, y, g, 0);
  }

  static final void drawLeft(String str, int y, Graphics g, int flags) {
    int clipX;
    // A negative clip x is clamped to 0 before the 3-pixel margin is added.
    if ((clipX = g.getClipX()) < 0) {
      clipX = 0;
    }
    drawTextAt(str, clipX + 3, y, g, 0);
  }

  static final void drawRight(String str, int y, Graphics g, int flags) {
    drawTextAt(str, g.getClipX() + (g.getClipWidth() - measureText(str, 0) - 3), y, g, 0);
  }

  static final void drawImageText(Graphics target, Image img, String text, int x, int y) {
    // The image is a strip of equal cells in the order of glyphChars, so each cell is the image
    // width divided by 12.
    int char_w = img.getWidth() / glyphChars.length();
    int char_h = img.getHeight();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      int index_x = glyphChars.indexOf(c);
      // The clip is left on the last character's cell when the method returns.
      target.setClip(x, y, char_w, char_h);
      target.drawImage(img, x - (index_x * char_w), y, Graphics.TOP | Graphics.LEFT);
      x += char_w + 1;
    }
  }

  static final void drawDigits(Graphics g, String text, int x, int y) {
    int char_w = GameAssets.nmsyWidth / 11;
    int char_h = GameAssets.nmsyHeight;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      int index_x = "1234567890x".indexOf(c);
      g.setClip(x, y, char_w, char_h);
      g.drawImage(GameAssets.nmsyImage, x - (index_x * char_w), y, Graphics.TOP | Graphics.LEFT);
      // Advancing by one pixel less than the cell width makes neighboring digits overlap by one
      // pixel.
      x += char_w - 1;
    }
  }
}
