/*
 * Holds shared game settings and tables as static fields, copies the screen size when the class is
 * first loaded, and offers an integer ratio scaler.
 */
import javax.microedition.lcdui.Font;

public final class GameConfig {
  public static String title = "BublexMania";

  public static byte[] levelBytes;
  public static byte[] levelFlags;
  public static int[] figureJumpTimers;
  public static int[] sortedOffsets;
  public static byte[] charWidths;
  public static byte[] charFlags;
  public static int[] charIndex;
  public static int[] pixelOffsets;
  public static int[] columnIndex;
  public static int[] rowIndex;
  static final int menuFontSize = Font.SIZE_SMALL;
  static final int labelFontSize = Font.SIZE_SMALL;

  static int screenWidth;
  static int screenHeight;

  static {
    GameUtil.setup(4);
    // Reading ScreenSize here runs its static setup, which queries the game screen.
    screenWidth = ScreenSize.screenWidth;
    screenHeight = ScreenSize.screenHeight;
  }

  static final int scaleByRatio(int value, int denom, int numer) {
    // Fixed-point value * numer / denom: 10, 3, 2 give 655360 / 768 = 853, times 512 = 436736,
    // shifted 16 = 6; value must stay below 32768 for the first shift.
    return (((value << 8 << 8) / (denom << 8) * (numer << 8)) >> 8) >> 8;
  }
}
