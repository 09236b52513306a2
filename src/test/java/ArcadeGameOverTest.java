import static org.junit.Assert.*;

import org.junit.Test;

// The game over and its rules: GAMEOVER shows the score, the perls popped and the time; the best
// score and the count of games are kept, the saved game is gone; right soft goes on to the high
// scores' name entry when the score qualifies.
public class ArcadeGameOverTest {
  @Test
  public void gameOverShowsTheRunAndKeepsTheStatistics() throws Exception {
    GameDriver.start();
    GameDriver.toMainMenu(false);
    ArcadeSteps.arcade(37);
    ArcadeSteps.play(2);
    ArcadeSteps.pause();
    Level g = ArcadeSteps.game();
    // A saved game that the game over must delete.
    g.saveGame("ARCADE", false);
    assertTrue(SoundPlayer.isSaved("ARCADE"));
    int restarts = g.arcadeGamesPlayed;
    // The best score is below this run's 4321, so it must become 4321.
    g.bestArcadeScore = 1000;
    g.player.score = 4321;
    g.perlsPopped = 17;
    g.timePlayed = 75;
    g.board.cells[0][0] = 1; // a falling perl at the bottom
    g.board.cells[1][0] = 100;
    // At screenHeight the perl is already at the bottom, so its next step ends the game.
    g.board.cells[2][0] = GameConfig.screenHeight << 2;
    g.board.cells[3][0] = 4;
    ArcadeSteps.resume();
    GameDriver.waitForScreen(19);
    String shown = GameDriver.canvasField("messageBuffer").toString();
    assertTrue(shown, shown.startsWith(GameDriver.text("/en/m.cs", "GAMEOVER")));
    // 75 seconds show as 1:15, or as 1:16 when another second passes before the end.
    assertTrue(shown, shown.matches("(?s).*\n4321\n.*\n17\n.*\n1:1[56]"));
    assertEquals(4321, g.bestArcadeScore);
    assertEquals(restarts + 1, g.arcadeGamesPlayed);
    assertFalse("the saved game is gone", SoundPlayer.isSaved("ARCADE"));
    GameDriver.press(GameDriver.SOFT_RIGHT);
    GameDriver.waitForScreen(26);
  }
}
