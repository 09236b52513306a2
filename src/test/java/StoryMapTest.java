import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

// The map of chapter 1 on level 1; LEFT/RIGHT, UP/DOWN move the cursor, the chat bar names the
// level, a locked one does not start; right soft to the menu (thrice: BubbleCanvas.run may meet the progress switchScreen(3) drops).
public class StoryMapTest {
  @Test
  public void theCursorMovesAndALockedLevelDoesNotStart() throws Exception {
    StorySteps.toStory(true);
    GameDriver.waitForScreen(11);
    Level g = StorySteps.game();
    assertEquals("LEVEL 1", chat());
    StorySteps.key(GameDriver.RIGHT);
    assertEquals(1, g.currentLevel);
    assertTrue(chat(), chat().startsWith("LEVEL 2 - "));
    StorySteps.key(GameDriver.FIRE); // locked
    // The pause gives a locked level time to change screens; still being on 11 means it did not
    // start.
    Thread.sleep(300);
    assertEquals(11, GameDriver.screen());
    StorySteps.key(GameDriver.DOWN);
    // Rows hold five levels: DOWN goes from 1 to 6, UP back to 1, and two LEFTs go 1, 0, then 4.
    assertEquals(6, g.currentLevel);
    StorySteps.key(GameDriver.UP);
    StorySteps.key(GameDriver.LEFT);
    StorySteps.key(GameDriver.LEFT);
    assertEquals("wraps in its row", 4, g.currentLevel);
    for (int i = 0; i < 3; i++) {
      StorySteps.key(GameDriver.SOFT_RIGHT);
      GameDriver.waitForScreen(3);
      StorySteps.toStory(false);
      GameDriver.waitForScreen(11);
    }
  }

  /**
   * The chat bar's text is the static Banner.lines, joined.
   */
  private static String chat() {
    return GameDriver.joinLines((Vector) GameDriver.getStatic("Banner", "lines"));
  }
}
