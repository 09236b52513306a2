import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Options (third item of the main menu), RESET, the question CNF3:
// NO leaves the tables, the story progress and the statistics as they were; YES brings all of them
// back to their first state (tables of "ACME" rows with their first points, no level won, no
// achievement, statistics at 0).
public class HighScoresResetTest {
  @Test
  public void resetConfirmedClearsTablesAndProgressNoKeepsThem() throws Exception {
    HighScoresSteps.toMainMenu();

    // scores in two tables, stored as the name entry stores them
    HighScores scores = HighScoresSteps.fresh();
    // Tables 0 and 2 get scores. Table 1 stays untouched so that assertKept can check it is left
    // alone.
    HighScoresSteps.enter(scores, 0, 5000, "AAA");
    HighScoresSteps.enter(scores, 2, 700, "BBB");
    // progress as Level keeps it: level 0 won with three stars, an achievement, arcade statistics
    Level played = new Level();
    played.levelStars[0] = 3;
    played.medals[0] = 0;
    played.levelScores[0] = 800;
    played.bestArcadeScore = 4321;
    played.arcadeGamesPlayed = 2;
    played.totalPerls = 99;
    // assertKept reads the progress back through a new Level, so these calls must leave it stored.
    played.advanceLevel();
    played.unlockAchievement(3);
    assertKept();

    // RESET, then NO: back to the options, nothing changed
    HighScoresSteps.choose(2);
    GameDriver.waitForScreen(8);
    HighScoresSteps.choose(1);
    GameDriver.waitForScreen(23);
    assertEquals("the question", GameDriver.text("/en/m.cs", "CNF3"),
        GameDriver.getStatic("BubbleCanvas", "messageBuffer").toString());
    // Right soft answers NO.
    GameDriver.press(GameDriver.SOFT_RIGHT);
    GameDriver.waitForScreen(8);
    assertKept();

    // RESET, then YES: back to the main menu, everything as at the first start
    resetYes();
    HighScores after = HighScoresSteps.fresh();
    for (int t = 0; t < HighScoresSteps.TABLES; t++) {
      assertTrue("table " + t + " back to its first state", HighScoresSteps.isFirstState(after, t));
    }
    // A new Level reads back the progress as the reset left it.
    Level fresh = new Level();
    assertEquals("levels won", 0, fresh.countCompleted());
    assertEquals(0, fresh.levelStars[0]);
    assertEquals(0, fresh.totalScore());
    assertEquals(0, fresh.achievements[3]);
    assertEquals(0, fresh.bestArcadeScore);
    assertEquals(0, fresh.arcadeGamesPlayed);
    assertEquals(0, fresh.totalPerls);

    // and the high-score screen shows the three first tables
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitForScreen(38);
    HighScoresSteps.choose(3);
    GameDriver.waitForScreen(10);
    HighScores shown = HighScoresSteps.panel();
    for (int t = 0; t < HighScoresSteps.TABLES; t++) {
      assertTrue("table " + t + " shown as at first", HighScoresSteps.isFirstState(shown, t));
    }

    // a score, RESET again: the reset table holds no filled row, and a score entered in it is stored
    HighScoresSteps.enter(HighScoresSteps.fresh(), 1, 800, "DDD");
    GameDriver.press(GameDriver.SOFT_RIGHT);
    GameDriver.waitForScreen(38);
    // Two right softs lead from 10 back to 38, then to the main menu, 3.
    GameDriver.press(GameDriver.SOFT_RIGHT);
    GameDriver.waitForScreen(3);
    HighScoresSteps.choose(2);
    GameDriver.waitForScreen(8);
    resetYes();
    // The panel as the reset left it. isFirstState also requires that no row is filled.
    HighScores reset = HighScoresSteps.panel();
    for (int t = 0; t < HighScoresSteps.TABLES; t++) {
      assertTrue("table " + t + " reset", HighScoresSteps.isFirstState(reset, t));
    }
    // Shows that the store still takes new scores after a reset.
    HighScoresSteps.enter(reset, 0, 900, "CCC");
    assertEquals("CCC", HighScoresSteps.names(HighScoresSteps.fresh(), 0)[0]);
  }

  // from the options: RESET, YES, the main menu
  private static void resetYes() throws Exception {
    HighScoresSteps.choose(1);
    GameDriver.waitForScreen(23);
    GameDriver.press(GameDriver.SOFT_LEFT);
    GameDriver.waitForScreen(3);
  }

  // what the stores hold: the two scores and the progress
  private static void assertKept() throws Exception {
    HighScores hs = HighScoresSteps.fresh();
    assertEquals("AAA", HighScoresSteps.names(hs, 0)[0]);
    assertEquals(5000, HighScoresSteps.points(hs, 0)[0]);
    assertEquals("BBB", HighScoresSteps.names(hs, 2)[0]);
    assertEquals(700, HighScoresSteps.points(hs, 2)[0]);
    assertTrue(HighScoresSteps.isFirstState(hs, 1));
    Level saved = new Level();
    assertEquals("levels won", 1, saved.countCompleted());
    assertEquals(3, saved.levelStars[0]);
    assertEquals(800, saved.totalScore());
    assertEquals(1, saved.achievements[3]);
    assertEquals(4321, saved.bestArcadeScore);
    assertEquals(2, saved.arcadeGamesPlayed);
    assertEquals(99, saved.totalPerls);
  }
}
