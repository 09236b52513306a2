import static org.junit.Assert.*;

// Steps of the arcade tests. Tests set board state only in the pause menu (9), where the game stands.
final class ArcadeSteps {
  static Level game() {
    return BubbleCanvas.progress;
  }

  // main menu -> mode menu -> ARCADE: the three modes (37) or CONTINUE / NEW GAME (28)
  static void arcade(int screen) throws Exception {
    while (GameDriver.canvasInt("selectedIndex") > 0) { // MENU in the pause menu leaves it on item 1
      GameDriver.press(GameDriver.UP);
    }
    GameDriver.press(GameDriver.FIRE);
    // Screen 38 is the mode menu. From its first item, one DOWN and FIRE pick ARCADE.
    GameDriver.waitForScreen(38);
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitForScreen(screen);
  }

  // from the arcade menu: mode m, its ARC text (16), then play (18)
  static void play(int m) throws Exception {
    // The count is taken from item 0, so the cursor must stand on the first mode.
    for (int i = 0; i < m; i++) {
      GameDriver.press(GameDriver.DOWN);
    }
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitForScreen(16);
    assertEquals(GameDriver.text("/en/m.cs", "ARC_" + m),
        GameDriver.joinLines((java.util.Vector) GameDriver.canvasField("textLines")));
    GameDriver.press(GameDriver.FIRE);
    inPlay(18);
    assertTrue(game().arcadeMode);
    assertEquals(m, game().mode);
  }

  // play runs on screen 18 (20 after a pause), whose transition stays 2 with easeIndex 0
  static void inPlay(final int screen) throws Exception {
    GameDriver.waitFor(new GameDriver.Condition() {
      public boolean holds() {
        // waitForScreen would time out here, because transitionState stays 2 on this screen.
        // easeIndex 0 marks the end of the slide-in instead.
        return GameDriver.screen() == screen && GameDriver.canvasInt("easeIndex") == 0;
      }
    }, 20000);
  }

  static void pause() throws Exception {
    GameDriver.press(GameDriver.SOFT_RIGHT);
    GameDriver.waitForScreen(9);
  }

  static void resume() throws Exception {
    GameDriver.press(GameDriver.SOFT_RIGHT);
    inPlay(20);
  }

  // the pause menu's item i (arcade: 0 RESTART, 1 MENU), chosen
  static void choose(int i) throws Exception {
    // This counts DOWN presses from item 0, so the pause menu's cursor must start on item 0.
    for (; i > 0; i--) {
      GameDriver.press(GameDriver.DOWN);
    }
    GameDriver.press(GameDriver.FIRE);
  }
}
