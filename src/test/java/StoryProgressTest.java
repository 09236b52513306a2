import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

// Progress is kept in "STATS": a new Level reads it back (for a restart, which one JVM cannot do);
// after leaving, Story offers CONTINUE (the map, the won level's stars) and NEW GAME (from level 1).
public class StoryProgressTest {
  @Test
  public void progressIsSavedContinuedAndStartedOver() throws Exception {
    StorySteps.toStory(true);
    GameDriver.waitForScreen(11);
    StorySteps.key(GameDriver.FIRE);
    StorySteps.fireIntoPlay();
    StoryNextLevelTest.win();
    int score = StorySteps.game().levelScores[0];
    StorySteps.key(GameDriver.SOFT_RIGHT);
    leave();
    // Stars are cleared first, so reading 3 back proves the new Level loaded them from STATS.
    Arrays.fill(Level.levelStars, 0);
    Level saved = new Level();
    assertEquals(3, Level.levelStars[0]);
    assertEquals(score, saved.levelScores[0]);
    // Winning level 0 moved the saved position on to 1.
    assertEquals(1, saved.currentLevel);

    StorySteps.toStory(false);
    // With progress saved, STORY leads to 32 (CONTINUE / NEW GAME) rather than straight to the
    // map.
    GameDriver.waitForScreen(32);
    StorySteps.key(GameDriver.FIRE); // CONTINUE
    GameDriver.waitForScreen(11);
    assertEquals(1, StorySteps.game().currentLevel);
    assertEquals(3, Level.levelStars[0]);
    StorySteps.key(GameDriver.FIRE);
    leave();

    StorySteps.toStory(false);
    GameDriver.waitForScreen(32);
    StorySteps.key(GameDriver.DOWN);
    StorySteps.key(GameDriver.FIRE); // NEW GAME
    // NEW GAME asks for confirmation (23), and SOFT_LEFT answers YES.
    GameDriver.waitForScreen(23);
    StorySteps.key(GameDriver.SOFT_LEFT);
    GameDriver.waitForScreen(11);
    assertEquals(0, StorySteps.game().currentLevel);
    // A fresh Level reads no completed levels, so NEW GAME has also wiped the saved progress.
    assertEquals(0, new Level().countCompleted());
  }

  private static void leave() throws Exception {
    StorySteps.fireIntoPlay();
    StorySteps.pause();
    StorySteps.toMenu();
  }
}
