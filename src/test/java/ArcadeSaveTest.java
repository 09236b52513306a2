import static org.junit.Assert.*;

import org.junit.Test;

// MENU in the pause menu saves the game; ARCADE then offers CONTINUE / NEW GAME (28);
// CONTINUE resumes board, score and stage (and the stage's progress); RESTART (confirmed) and
// NEW GAME (confirmed) start anew from the three modes.
public class ArcadeSaveTest {
  @Test
  public void menuSavesContinueResumesRestartAndNewGameStartAnew() throws Exception {
    GameDriver.start();
    GameDriver.toMainMenu(false);
    ArcadeSteps.arcade(37);
    ArcadeSteps.play(1);
    ArcadeSteps.pause();
    Level g = ArcadeSteps.game();
    g.stage = 3;
    g.player.score = 777;
    // Set by field name; the value must come back with the saved game.
    GameDriver.set(g, "stagePoints", 1200);
    // The board as text, to compare after the reload.
    String board = java.util.Arrays.deepToString(g.board.cells);
    g = saveAndContinue();
    assertEquals(1, g.mode);
    assertEquals(5, g.board.mode);
    assertEquals(3, g.stage);
    assertEquals(777, g.player.score);
    assertEquals(1200, GameDriver.get(g, "stagePoints"));
    assertEquals(board, java.util.Arrays.deepToString(g.board.cells));

    int restarts = g.arcadeGamesPlayed;
    ArcadeSteps.choose(0); // RESTART
    // Screen 23 asks to confirm; SOFT_LEFT confirms and leads back to the three modes (37).
    GameDriver.waitForScreen(23);
    GameDriver.press(GameDriver.SOFT_LEFT);
    GameDriver.waitForScreen(37);
    // A restart counts as a game played and deletes the saved game.
    assertEquals(restarts + 1, g.arcadeGamesPlayed);
    assertFalse(SoundPlayer.isSaved("ARCADE"));
    ArcadeSteps.play(2);
    assertEquals(1, ArcadeSteps.game().stage);
    assertEquals(0, ArcadeSteps.game().player.score);
    ArcadeSteps.pause();
    // The falling-perl mode keeps the perls caught in this stage; the count must survive the save.
    GameDriver.set(ArcadeSteps.game(), "caught", 5);
    g = saveAndContinue();
    assertEquals(2, g.mode);
    assertEquals("the perls caught in this stage", 5, GameDriver.get(g, "caught"));

    menuThenArcade();
    // DOWN selects NEW GAME, below CONTINUE.
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(GameDriver.FIRE); // NEW GAME
    GameDriver.waitForScreen(23);
    GameDriver.press(GameDriver.SOFT_LEFT);
    GameDriver.waitForScreen(37);
    assertFalse(SoundPlayer.isSaved("ARCADE"));
  }

  // paused: MENU (saves), then ARCADE offers CONTINUE / NEW GAME
  private static void menuThenArcade() throws Exception {
    ArcadeSteps.choose(1);
    GameDriver.waitForScreen(3);
    assertTrue(SoundPlayer.isSaved("ARCADE"));
    // With a saved game, ARCADE opens CONTINUE / NEW GAME (28) instead of the modes (37).
    ArcadeSteps.arcade(28);
  }

  private static Level saveAndContinue() throws Exception {
    menuThenArcade();
    GameDriver.press(GameDriver.FIRE);
    // CONTINUE opens play on screen 18.
    ArcadeSteps.inPlay(18);
    ArcadeSteps.pause();
    return ArcadeSteps.game();
  }
}
