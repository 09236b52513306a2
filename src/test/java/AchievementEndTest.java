import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Levels 0..48 won with the best medal, one shot clears level 49: notices 9 (field cleared),
// 4 and 5 (the win's), result 21, notice 11 (all best medals), 30 (trophies fly in, each reward added
// once), 31, menu.
public class AchievementEndTest {
  @Test
  public void winningTheLastLevelOpensTheEndScreens() throws Exception {
    GameDriver.start();
    GameDriver.toMainMenu(false);
    Level saved = new Level();
    // Levels 0..48 get three stars and a score of 100; levelStars is static, so the game's own
    // Level sees the stars too.
    for (int i = 0; i < 49; i++) {
      Level.levelStars[i] = 3;
      saved.levelScores[i] = 100;
    }
    saved.unlockAchievement(0); // saves the progress
    GameDriver.press(GameDriver.FIRE); // PLAY
    GameDriver.waitForScreen(38);
    GameDriver.press(GameDriver.FIRE); // STORY: continue or new game
    AchievementSteps.await(32);
    GameDriver.press(GameDriver.FIRE); // CONTINUE: the map, on level 49
    AchievementSteps.mapToPlay();
    final Level p = BubbleCanvas.progress;
    assertEquals(49, p.currentLevel);
    AchievementSteps.shoot(new int[][] {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}}, 0);
    AchievementSteps.notice(9); // field cleared, then the win's own: first try, ten with three stars
    AchievementSteps.notice(4);
    AchievementSteps.notice(5);
    AchievementSteps.await(21);
    GameDriver.press(GameDriver.SOFT_RIGHT);
    AchievementSteps.await(24);
    assertEquals("all with the best medal", 11, GameMidlet.gameScreen.achievementIndex);
    assertEquals(AchievementSteps.text("TR11"), AchievementSteps.banner());
    GameDriver.press(GameDriver.SOFT_RIGHT);
    AchievementSteps.await(30);
    // The expected total is the story score plus each reward of this run once: 0 unlocked above,
    // then 4, 5, 9 and 11 in play.
    final int total = p.totalScore() + Level.getAchievementReward(0) + Level.getAchievementReward(4)
        + Level.getAchievementReward(5) + Level.getAchievementReward(9) + Level.getAchievementReward(11);
    GameDriver.waitFor(new GameDriver.Condition() {
      public boolean holds() {
        return GameDriver.canvasInt("winScore") >= total;
      }
    }, 10000);
    // Waiting past the total lets a reward added twice show up as a larger winScore.
    Thread.sleep(500);
    assertEquals("each reward once", total, GameDriver.canvasInt("winScore"));
    GameDriver.press(GameDriver.SOFT_RIGHT);
    AchievementSteps.await(31);
    assertEquals(AchievementSteps.text("WIN_GAME_2"), AchievementSteps.banner());
    GameDriver.hostPress(GameDriver.SOFT_RIGHT); // as the host: not while 31 paints its medal stars
    GameDriver.waitForScreen(3);
    Level again = new Level();
    // Finishing the last level sets bonusEarned in the saved progress.
    assertEquals(true, again.bonusEarned);
    assertEquals(3, again.achievements[0] + again.achievements[9] + again.achievements[11]);
  }
}
