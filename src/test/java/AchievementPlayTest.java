import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

// In play one shot drops 21 perls at once (achievement 3): its notice (24) with trophy and
// text; right soft back to the level, which goes on; unlocked once, kept for a new Level.
public class AchievementPlayTest {
  @Test
  public void twentyPerlsFallingOpenTheNoticeAndPlayGoesOn() throws Exception {
    GameDriver.start();
    GameDriver.toMainMenu(false);
    GameDriver.press(GameDriver.FIRE); // PLAY
    GameDriver.waitForScreen(38);
    GameDriver.press(GameDriver.FIRE); // STORY
    AchievementSteps.mapToPlay();
    Level p = BubbleCanvas.progress;
    assertEquals(0, p.achievements[3]);
    // colour 1 (21) hangs by colour 0 (row 0, column 0, row 4), which the shot pops; 2 stays
    int E = AchievementSteps.E;
    int[] hang = {0, 1, 1, 1, 1, 1, 1, 1, E, E};
    // The three hang rows hold 21 colour-1 perls, 7 each; the colour-0 shot pops what holds them,
    // so they fall at once.
    AchievementSteps.shoot(new int[][] {{0, 0, 0, 0, 0, 0, 0, 0, 0, 2}, hang, hang, hang,
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}}, 0);
    AchievementSteps.await(24);
    assertEquals(1, p.achievements[3]);
    assertEquals("the trophy shown", 3, GameMidlet.gameScreen.achievementIndex);
    assertEquals(AchievementSteps.text("TR3"), AchievementSteps.banner());
    // The drop must not also count as clearing the field (9) or as achievement 7.
    assertEquals("one achievement only", 0, p.achievements[9] + p.achievements[7]);

    GameDriver.press(GameDriver.SOFT_RIGHT);
    AchievementSteps.await(20);
    assertFalse(p.achievementPending);
    // The colour 2 at row 0, column 9 is still hanging.
    assertEquals("the perl at the top stays", 2, p.board.cells[0][9]);
    AchievementSteps.shoot(new int[][] {{E, E, E, E, E, E, E, E, E, 2}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 1}}, 3);
    GameDriver.waitFor(new GameDriver.Condition() {
      public boolean holds() {
        return BubbleCanvas.progress.perlsLeft == 12;
      }
    }, 5000);
    // No second notice opened, so the game stays on the play screen 20.
    assertEquals("still in play", 20, GameDriver.screen());

    assertFalse("only the first time", p.unlockAchievement(3));
    assertEquals("no second notice", 0, GameMidlet.gameScreen.achievementDelay);
    assertEquals("kept in the saved progress", 1, new Level().achievements[3]);
  }
}
