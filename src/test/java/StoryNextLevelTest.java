import static org.junit.Assert.*;

import org.junit.Test;

// After a win the map stands on the next level, open, the won one with its stars; the medal
// follows the perls shot; right soft on the result screen starts the next level.
public class StoryNextLevelTest {
  @Test
  public void aWinOpensTheNextLevel() throws Exception {
    StorySteps.toStory(true);
    GameDriver.waitForScreen(11);
    StorySteps.key(GameDriver.FIRE);
    StorySteps.fireIntoPlay();
    Level g = StorySteps.game();
    win();
    StorySteps.key(GameDriver.SOFT_LEFT); // MAP
    GameDriver.waitForScreen(11);
    // currentLevel counts from 0, so 1 is the second level, which the win has opened.
    assertEquals(1, g.currentLevel);
    assertTrue(g.canPlaySelectedLevel());
    assertEquals(3, Level.levelStars[0]);
    StorySteps.key(GameDriver.RIGHT);
    assertFalse("level 3 is locked", g.canPlaySelectedLevel());
    StorySteps.key(GameDriver.LEFT);
    StorySteps.key(GameDriver.FIRE);
    StorySteps.fireIntoPlay();
    GameDriver.set(g, "shots", GameDriver.get(g, "target")); // one perl more than the target: silver
    win();
    // Both arrays are indexed by level, and index 1 is the level just won.
    assertEquals(1, g.medals[1]);
    assertEquals(2, Level.levelStars[1]);
    StorySteps.key(GameDriver.SOFT_RIGHT);
    // Screen 14 is the intro of the next level.
    GameDriver.waitForScreen(14);
    assertEquals(2, g.currentLevel);
  }

  /**
   * Shooting a 2 into (1,4) makes three with the 2s at (0,4) and (0,5), which clears the field; 21
   * is the result screen.
   */
  static void win() throws Exception {
    StorySteps.board("....22....");
    StorySteps.shoot(2, 1, 4);
    GameDriver.waitForScreen(21);
  }
}
