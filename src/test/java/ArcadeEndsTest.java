import static org.junit.Assert.*;

import org.junit.Test;

// Each mode plays to its own end. The test brings the board next to the mode's losing
// condition (paused), the game itself meets it and opens GAMEOVER (19).
public class ArcadeEndsTest {
  @Test
  public void eachModeEndsByItsOwnRule() throws Exception {
    GameDriver.start();
    GameDriver.toMainMenu(false);
    for (int m = 0; m < 3; m++) {
      ArcadeSteps.arcade(37);
      ArcadeSteps.play(m);
      ArcadeSteps.pause();
      Perls b = ArcadeSteps.game().board;
      if (m == 0) { // the zuma queue one slot short of its end: its next step reaches the end
        for (int i = 0; i < b.perlQueue.length - 1; i++) {
          // The chained assignment puts the same colour in the queue and in the cell at row i /
          // cols, column i % cols.
          b.perlQueue[i] = b.cells[i / b.cols][i % b.cols] = i % 3;
        }
      } else if (m == 1) { // a full field but for the last row: the next perl pushed in overflows it
        for (int r = 0; r < b.rows - 1; r++) {
          for (int c = 0; c < b.cols; c++) {
            b.cells[r][c] = (r + c) % 3;
          }
        }
      } else { // a falling perl just above the bottom
        b.cells[0][0] = 1;
        b.cells[1][0] = 100;
        // Row 2 holds the falling perl's y shifted left by 2, here a few pixels above the bottom.
        b.cells[2][0] = (GameConfig.screenHeight - GameAssets.starHeight - b.rowHeight - 5) << 2;
        b.cells[3][0] = 4;
      }
      // With a score of 0 no high-score name entry comes between the game over and the main menu.
      ArcadeSteps.game().player.score = 0;
      ArcadeSteps.resume();
      GameDriver.waitForScreen(19);
      GameDriver.press(GameDriver.SOFT_RIGHT);
      GameDriver.waitForScreen(3);
    }
  }
}
