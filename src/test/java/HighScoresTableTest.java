import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// HIGHSCORE in the mode menu shows the first table with its title
// (ARCADE_1); LEFT/RIGHT switch among the three tables (no further than the first and the last),
// the arrows at the edges show which way more tables are; UP/DOWN move the selected row; right
// soft goes back to the mode menu.
public class HighScoresTableTest {
  /**
   * The whole test runs in the one MIDlet that GameDriver drives, so each step starts from the
   * screen the step before it left.
   */
  @Test
  public void theThreeTablesFromTheModeMenu() throws Exception {
    HighScoresSteps.toMainMenu();
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitForScreen(38);
    // Index 3 is HIGHSCORE, the fourth mode item in MenuTest's order.
    HighScoresSteps.choose(3);
    GameDriver.waitForScreen(10);

    HighScores hs = HighScoresSteps.panel();
    assertEquals("the table view", 2, hs.state);
    assertEquals("the first table", 0, hs.tableIndex);
    assertEquals(0, HighScoresSteps.selectedRow(hs));
    // The arrow and row checks below expect untouched tables, so every table must still hold its
    // first rows.
    for (int t = 0; t < HighScoresSteps.TABLES; t++) {
      assertTrue("table " + t + " as it starts", HighScoresSteps.isFirstState(hs, t));
    }
    assertTitle("ARCADE_1");
    // Index [0] holds the left arrow's place and [1] the right one's. They are only compared
    // between tables, never against fixed coordinates.
    int[][] first = HighScoresSteps.arrowPlaces();

    GameDriver.press(GameDriver.LEFT);
    assertEquals("no table before the first", 0, hs.tableIndex);
    GameDriver.press(GameDriver.RIGHT);
    assertEquals(1, hs.tableIndex);
    assertTitle("ARCADE_2");
    int[][] middle = HighScoresSteps.arrowPlaces();
    GameDriver.press(GameDriver.RIGHT);
    assertEquals(2, hs.tableIndex);
    assertTitle("ARCADE_3");
    int[][] last = HighScoresSteps.arrowPlaces();
    // RIGHT on the last table must not wrap to the first.
    GameDriver.press(GameDriver.RIGHT);
    assertEquals("no table after the last", 2, hs.tableIndex);
    GameDriver.press(GameDriver.LEFT);
    assertEquals(1, hs.tableIndex);

    // the left arrow is there on the second and third table, not on the first;
    // the right one on the first and second, not on the third
    assertFalse("left arrow on the first table", Arrays.equals(first[0], middle[0]));
    assertArrayEquals("left arrow on the second and third", middle[0], last[0]);
    assertFalse("right arrow on the last table", Arrays.equals(last[1], middle[1]));
    assertArrayEquals("right arrow on the first and second", first[1], middle[1]);

    GameDriver.press(GameDriver.UP);
    assertEquals("no row above the first", 0, HighScoresSteps.selectedRow(hs));
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(GameDriver.DOWN);
    assertEquals(2, HighScoresSteps.selectedRow(hs));
    GameDriver.press(GameDriver.UP);
    assertEquals(1, HighScoresSteps.selectedRow(hs));
    // Twelve DOWNs from row 1 would pass ROWS - 1, which is at least 8 by HighScoresTest. So only
    // the clamp can leave the row at ROWS - 1.
    for (int i = 0; i < 12; i++) {
      GameDriver.press(GameDriver.DOWN);
    }
    assertEquals("no row below the last", HighScoresSteps.ROWS - 1, HighScoresSteps.selectedRow(hs));
    assertEquals("rows do not switch tables", 1, hs.tableIndex);

    GameDriver.press(GameDriver.SOFT_RIGHT);
    GameDriver.waitForScreen(38);
  }

  // the frames drawn from now on carry this table's title and no other
  private static void assertTitle(String key) throws Exception {
    GameDriver.TextLog log = GameDriver.recordTexts();
    // Gives the game loop time to paint some frames into the log.
    Thread.sleep(300);
    String[] titles = {"ARCADE_1", "ARCADE_2", "ARCADE_3"};
    for (int i = 0; i < titles.length; i++) {
      // Every title must be drawn exactly when it is the expected one: the wanted title is drawn,
      // and the other two are not.
      assertEquals(titles[i] + " drawn", titles[i].equals(key), log.asked.contains(titles[i]));
    }
  }
}
