/**
 * Captures the game screen's width and height once, when the class is first used.
 */
public final class ScreenSize {
  static int screenWidth;

  static int screenHeight;

  static {
    screenWidth = GameMidlet.gameScreen.getWidth();
    screenHeight = GameMidlet.gameScreen.getHeight();
  }
}
