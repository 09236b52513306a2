/*
 * Loads images once per resource path and keeps them in a cache, cuts sprites from them, and gives
 * random numbers plus sine and cosine read from a 360-entry table of whole degrees built at class
 * load, each value scaled by 256 (so sin 90 is 256).
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Images with a cache, random numbers and a sine table (degrees, scaled by 256).
final class GameUtil {
  static Class appClass;
  static int[] sineTable = new int[360];
  private static Random random = new Random();
  private static Hashtable cache = new Hashtable();

  static {
    for (int i = 0; i < 360; i++) {
      sineTable[i] = (int) (Math.sin(Math.toRadians(i)) * 256);
    }
  }

  static void setup(int seedShift) {
    // The seed is the current time shifted left by seedShift bits.
    random.setSeed(System.currentTimeMillis() << seedShift);
  }

  static Image loadImage(String path) {
    Image img = (Image) cache.get(path);
    // A failed load is logged and not cached, so it returns null and a later call tries again.
    if (img == null) {
      try {
        img = Image.createImage(path);
        cache.put(path, img);
      } catch (Exception e) {
        Log.debug("no image " + path);
      }
    }
    return img;
  }

  static Sprite loadSprite(String path, int cols, int rows) {
    Image img = loadImage(path);
    // Frames are equal cells of the sheet: its width divided by cols and its height by rows.
    return new Sprite(img, img.getWidth() / cols, img.getHeight() / rows);
  }

  static int randomInt(int n) {
    // Shifting right unsigned clears the sign bit, so the result is 0 to n-1; n of zero or less
    // gives 0.
    return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
  }

  static int randomSigned(int n) {
    // Result runs from -n to n; for n = 3, randomInt(7) gives 0..6, minus 3.
    return randomInt(2 * n + 1) - n;
  }

  static int sin(long angle) {
    // Java's % keeps the sign, so -90 % 360 is -90, moved to 270.
    int a = (int) (angle % 360);
    return sineTable[a < 0 ? a + 360 : a];
  }

  static int cos(long angle) {
    return sin(angle + 90);
  }

  static void clearCache() {
    cache.clear();
  }

  static void release() {
    clearCache();
    System.gc();
  }
}
