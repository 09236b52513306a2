import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The achievements Level unlocks, each reached in play with its notice (24) and kept for a
// new Level. Arcade: the 1000th perl popped in a game (2), 50000 points (10). Story: level 29 (the
// last of chapter 3) won at the first try as the tenth level with three stars: after the cleared
// field's 9, notices 4, 5 and 8 one after another, then the result screen.
public class AchievementEarnedTest {
  /**
   * Row 0 is all colour 1 and row 1 is all colour 0, so a colour-0 shot pops row 1 and leaves row
   * 0 hanging.
   */
  static final int[][] TWO_ROWS = {{1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};

  @Test
  public void playEarnsEachOfTheFive() throws Exception {
    GameDriver.start();
    GameDriver.toMainMenu(false);
    ArcadeSteps.arcade(37);
    ArcadeSteps.play(1);
    Level a = BubbleCanvas.progress;
    // One short of 1000, so this shot's pops reach the 1000th.
    a.perlsPopped = 999;
    GameDriver.set(a, "dropCounter", Integer.valueOf(0)); // no new perl pushed in while the shot flies
    AchievementSteps.shoot(TWO_ROWS, 0); // the row of 0s pops, the 1s stay
    AchievementSteps.notice(2);
    assertEquals(0, a.achievements[10]);
    ArcadeSteps.inPlay(20);
    // Ten short of 50000, so the points of the next pop cross it.
    a.player.score = 49990;
    GameDriver.set(a, "dropCounter", Integer.valueOf(0));
    AchievementSteps.shoot(TWO_ROWS, 0);
    AchievementSteps.notice(10);
    ArcadeSteps.inPlay(20);
    ArcadeSteps.pause();
    ArcadeSteps.choose(1); // MENU
    GameDriver.waitForScreen(3);

    // A new Level reads the saved progress, so its counts show what was stored.
    Level saved = new Level();
    assertEquals("kept", 2, saved.achievements[2] + saved.achievements[10]);
    // levelStars is static: nine levels with three stars, so level 29 won with three makes the
    // tenth.
    for (int i = 0; i < 29; i++) {
      Level.levelStars[i] = i < 9 ? 3 : 2;
      saved.medals[i] = i < 9 ? 0 : 1;
    }
    saved.currentLevel = 28;
    saved.advanceLevel(); // the map on level 29, saved
    // UP until the first item, PLAY, since the menu may still hold an earlier selection.
    while (GameDriver.canvasInt("selectedIndex") > 0) {
      GameDriver.press(GameDriver.UP);
    }
    GameDriver.press(GameDriver.FIRE); // PLAY
    GameDriver.waitForScreen(38);
    while (GameDriver.canvasInt("selectedIndex") > 0) {
      GameDriver.press(GameDriver.UP);
    }
    GameDriver.press(GameDriver.FIRE); // STORY
    AchievementSteps.await(32);
    GameDriver.press(GameDriver.FIRE); // CONTINUE
    AchievementSteps.mapToPlay();
    Level p = BubbleCanvas.progress;
    assertEquals(29, p.currentLevel);
    assertEquals("nine with three stars", 0, p.achievements[5]);
    // Only the row of 0s: the colour-0 shot clears the whole field, which gives notice 9 first.
    AchievementSteps.shoot(new int[][] {TWO_ROWS[1]}, 0);
    AchievementSteps.notice(9);
    AchievementSteps.notice(4);
    AchievementSteps.notice(5);
    AchievementSteps.notice(8);
    AchievementSteps.await(21);
    Level again = new Level();
    assertEquals("kept", 5, again.achievements[2] + again.achievements[4] + again.achievements[5]
        + again.achievements[8] + again.achievements[10]);
  }
}
