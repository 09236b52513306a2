/*
 * Serves as the MIDlet entry point. The constructor records the static instance and creates the
 * localizer. startApp builds and starts the game canvas and then shows it. exit() runs destroyApp
 * before notifyDestroyed to end the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
  static GameMidlet instance;
  static BubbleCanvas gameScreen = null;
  public static Localizer localizer = null;

  public GameMidlet() {
    instance = this;
    localizer = new Localizer();
  }

  public void startApp() {
    Display.getDisplay(instance); // made here first: the game loop and setCurrent below would each make one
    // The null check means the canvas is created and startGame runs only on the first startApp, so
    // a resume after a pause reuses the running canvas.
    if (gameScreen == null) {
      gameScreen = new BubbleCanvas();
      gameScreen.startGame();
    }
    try {
      Display.getDisplay(instance).setCurrent(gameScreen);
    } catch (Throwable ignored) {}
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
  }

  static void exit() {
    GameMidlet.instance.destroyApp(true);
    GameMidlet.instance.notifyDestroyed();
  }
}
