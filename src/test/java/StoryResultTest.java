import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

// Rules of a won level's result: a level lost, then picked again from the map and won, is no first try
// (no BONUS_FT); a "Fish saved" level (30) records the perls caught, not the shots.
public class StoryResultTest {
  @Test
  public void aLossTakesTheFirstTryAndAFishLevelRecordsItsCatch() throws Exception {
    StorySteps.toStory(true);
    GameDriver.waitForScreen(11);
    StorySteps.key(GameDriver.FIRE);
    StorySteps.fireIntoPlay();
    // Thirteen full rows: the shot into row 13 sticks in the last row and loses (22).
    String[] full = new String[13];
    Arrays.fill(full, "0101010101");
    StorySteps.board(full);
    StorySteps.shoot(3, 13, 4);
    GameDriver.waitForScreen(22);
    StorySteps.key(GameDriver.SOFT_LEFT); // MAP
    GameDriver.waitForScreen(11);
    StorySteps.key(GameDriver.FIRE);
    StorySteps.fireIntoPlay();
    StoryNextLevelTest.win();
    // After the loss, the later win on level 0 no longer counts as a first try.
    assertEquals(0, StorySteps.game().firstTryFlags[0]);
    assertFalse(values().contains("+100"));

    StorySteps.key(GameDriver.SOFT_LEFT); // MAP
    GameDriver.waitForScreen(11);
    StorySteps.key(GameDriver.SOFT_RIGHT); // main menu
    GameDriver.waitForScreen(3);
    StorySteps.continueAt(30);
    Level g = StorySteps.game();
    assertEquals(30, g.currentLevel);
    int target = ((Integer) GameDriver.get(g, "target")).intValue();
    // caught is one short of the target, so a single catch wins the level.
    GameDriver.set(g, "caught", Integer.valueOf(target - 1));
    // one falling perl straight above the shooter, caught by a shot of its colour
    Perls b = g.board;
    for (int i = 0; i < b.cols; i++) {
      b.cells[0][i] = StorySteps.E;
    }
    b.cells[1][0] = g.player.posX - b.halfCellWidth;
    b.cells[2][0] = 200 << 2;
    b.cells[3][0] = 2;
    b.cells[0][0] = 3;
    // 90 degrees aims straight up at the perl, and the shot's colour 3 matches it.
    GameDriver.set(g, "aimAngle", Integer.valueOf(90));
    g.player.currentPerl = 3;
    StorySteps.key(GameDriver.FIRE);
    GameDriver.waitForScreen(21);
    // Item 2 of the result shows the perls caught, which equal the target, not the shots fired.
    assertEquals("perls caught", "" + target, values().elementAt(2));
    assertEquals(target, g.levelAttempts[30]);
  }

  private static Vector values() {
    return (Vector) GameDriver.canvasField("menuValues");
  }
}
