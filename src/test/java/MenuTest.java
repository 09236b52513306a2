import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

// Job 2: the main menu. UP/DOWN move among its four items (wrapping), FIRE on the first opens the
// mode menu (story, arcade, achievements, high scores), right soft goes back.
public class MenuTest {
  @Test
  public void upDownMoveAndThePlayItemOpensTheModeMenu() throws Exception {
    GameDriver.start();
    GameDriver.toMainMenu(true);
    assertEquals(0, selected());
    GameDriver.press(GameDriver.DOWN);
    assertEquals(1, selected());
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(GameDriver.DOWN);
    assertEquals(3, selected());
    GameDriver.press(GameDriver.DOWN);
    assertEquals("wraps to the first", 0, selected());
    GameDriver.press(GameDriver.UP);
    assertEquals("wraps to the last", 3, selected());
    GameDriver.press(GameDriver.UP);
    GameDriver.press(GameDriver.UP);
    GameDriver.press(GameDriver.UP);
    assertEquals(0, selected());

    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitForScreen(38);
    Vector modes = (Vector) GameDriver.canvasField("modeMenuItems");
    String[] keys = {"STORY_MODE", "ARCADE_MODE", "ACHIEVEMENTS", "HIGHSCORE"};
    assertEquals(keys.length, modes.size());
    for (int i = 0; i < keys.length; i++) {
      assertEquals(GameDriver.text("/en/m.cs", keys[i]), modes.elementAt(i));
    }
    GameDriver.press(GameDriver.DOWN);
    assertEquals(1, selected());

    GameDriver.press(GameDriver.SOFT_RIGHT);
    GameDriver.waitForScreen(3);
    GameDriver.press(GameDriver.FIRE); // the first item again
    GameDriver.waitForScreen(38);
  }

  private static int selected() {
    return GameDriver.canvasInt("selectedIndex");
  }
}
