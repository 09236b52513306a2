import static org.junit.Assert.*;

import org.junit.Test;

// ARCADE in the mode menu lists three modes; fire shows the mode's ARC text, then the game,
// aimed with LEFT/RIGHT held and shot with FIRE; a cleared field goes on to the next stage.
public class ArcadePlayTest {
  @Test
  public void aModeIsPlayedWithTheKeysFromStageToStage() throws Exception {
    GameDriver.start();
    GameDriver.toMainMenu(false);
    ArcadeSteps.arcade(37);
    for (int i = 0; i < 3; i++) {
      // Three DOWNs from 0 stop at 2: there are three modes and DOWN does not wrap.
      GameDriver.press(GameDriver.DOWN);
    }
    assertEquals("three modes", 2, GameDriver.canvasInt("selectedIndex"));
    GameDriver.press(GameDriver.UP);
    GameDriver.press(GameDriver.UP);
    ArcadeSteps.play(1);
    Level g = ArcadeSteps.game();
    // Mode 1 plays on a board of mode 5.
    assertEquals(5, g.board.mode);
    assertEquals(1, g.stage);

    int angle = (Integer) GameDriver.get(g, "aimAngle");
    GameMidlet.gameScreen.keyPressed(GameDriver.LEFT);
    // Held for 300 ms, so the aim turns over several frames.
    Thread.sleep(300);
    GameMidlet.gameScreen.keyReleased(GameDriver.LEFT);
    // A larger angle points further left.
    assertTrue("LEFT turns the aim left", (Integer) GameDriver.get(g, "aimAngle") > angle);
    GameDriver.press(GameDriver.FIRE);
    assertEquals("one shot", 1, GameDriver.get(g, "shots"));
    GameDriver.waitFor(new GameDriver.Condition() {
      public boolean holds() {
        return ArcadeSteps.game().player.shotState == 0;
      }
    }, 5000);

    ArcadeSteps.pause();
    for (int[] row : g.board.cells) {
      // An emptied field counts as cleared, so the game goes on to stage 2.
      java.util.Arrays.fill(row, Level.EMPTY);
    }
    ArcadeSteps.resume();
    GameDriver.waitFor(new GameDriver.Condition() {
      public boolean holds() {
        return ArcadeSteps.game().stage == 2;
      }
    }, 5000);
    assertTrue("stage 2 has a new field", g.board.topFilledRow() >= 0);
  }
}
