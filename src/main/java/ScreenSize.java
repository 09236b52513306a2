import javax.microedition.lcdui.Displayable;

public final class ScreenSize {
  static int screenWidth;

  static int screenHeight;

  static {
    screenWidth = ((Displayable) GameMidlet.gameScreen).getWidth();
    screenHeight = ((Displayable) GameMidlet.gameScreen).getHeight();
  }
}
