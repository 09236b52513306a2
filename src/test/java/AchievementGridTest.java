/*
 * Checks that Level.unlockAchievement reports true only for the first unlock of an index, sets the
 * canvas's trophy index for the notice, and writes the result to storage that a new Level reads
 * back. It then checks that the mode menu's grid screen (5) shows saved achievements. The game is
 * started once for the class, so both tests share its running screens and saved store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Achievements 1 and 3 saved, the mode menu's grid (5) shows them; LEFT/RIGHT select (wrap),
// unlocked: its text, locked: AC_LOCKED; right soft back. And the rules of unlocking.
public class AchievementGridTest {
  @BeforeClass
  public static void start() throws Exception {
    GameDriver.start();
    GameDriver.toMainMenu(false);
  }

  @Test
  public void unlockedOnlyOnceAndKept() throws Exception {
    BubbleCanvas c = GameMidlet.gameScreen;
    Level l = new Level();
    assertTrue(l.unlockAchievement(6));
    assertEquals("its trophy for the notice", 6, c.achievementIndex);
    // Clearing it lets the next assertion see whether the repeated unlock touched it.
    c.achievementIndex = 0;
    assertFalse("only the first time", l.unlockAchievement(6));
    assertEquals(0, c.achievementIndex);
    assertEquals("no notice outside play", 0, c.achievementDelay);
    assertTrue(new Level().unlockAchievement(7));
    Level later = new Level();
    assertEquals("both kept", 2, later.achievements[6] + later.achievements[7]);
  }

  @Test
  public void theGridShowsTheSavedAchievements() throws Exception {
    Level saved = new Level();
    assertTrue(saved.unlockAchievement(1));
    assertTrue(saved.unlockAchievement(3));
    // Without this the mode menu would keep the current object; a new Level makes the grid read
    // what was stored.
    BubbleCanvas.progress = null; // as after a restart: the mode menu makes a new Level
    GameDriver.press(GameDriver.FIRE); // PLAY
    GameDriver.waitForScreen(38);
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(GameDriver.FIRE); // ACHIEVEMENTS
    GameDriver.waitForScreen(5);
    int[] a = BubbleCanvas.progress.achievements;
    assertEquals(2, a[1] + a[3]);
    assertEquals(0, GameDriver.canvasInt("selectedIndex"));
    assertTrue("locked", showsLocked());

    GameDriver.press(GameDriver.RIGHT);
    assertEquals(1, GameDriver.canvasInt("selectedIndex"));
    assertEquals(AchievementSteps.text("TR1"), AchievementSteps.banner());
    assertFalse("unlocked", showsLocked());

    // Two steps left from cell 1 go to 0 and then wrap to 11, the last cell.
    GameDriver.press(GameDriver.LEFT);
    GameDriver.press(GameDriver.LEFT);
    assertEquals(11, GameDriver.canvasInt("selectedIndex"));
    assertTrue(showsLocked());

    GameDriver.press(GameDriver.SOFT_RIGHT);
    GameDriver.waitForScreen(38);
  }

  /**
   * Records the text keys the game looks up during about 300 ms of painting; true if AC_LOCKED was
   * among them.
   */
  private static boolean showsLocked() throws Exception {
    GameDriver.TextLog log = GameDriver.recordTexts();
    Thread.sleep(300);
    return log.asked.contains("AC_LOCKED");
  }
}
