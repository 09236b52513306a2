import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The ranking rules of HighScores, on HighScores objects made beside the running MIDlet (which
// provides the fonts and the record stores, kept in memory).
public class HighScoresTest {
  /**
   * One MIDlet serves the whole class. Its in-memory stores are emptied before each test instead
   * of being restarted.
   */
  @BeforeClass
  public static void startHost() throws Exception {
    GameDriver.start();
  }

  @Before
  public void emptyStores() {
    // Without this, scores entered by one test would still be in the stores, and fresh() in the
    // next test would read them back.
    HighScoresSteps.deleteStores();
  }

  private static void assertOrdered(HighScores hs, int table) throws Exception {
    int[] p = HighScoresSteps.points(hs, table);
    for (int i = 1; i < p.length; i++) {
      // Rows only need to be non-increasing, because equal points can stand next to each other.
      assertTrue("row " + i + " " + p[i] + " after " + p[i - 1], p[i] <= p[i - 1]);
    }
  }

  @Test
  public void qualifiesWhenFewerThanThreeFilledOrWhenItBeatsTheLastRow() throws Exception {
    HighScores hs = HighScoresSteps.fresh();
    // an empty table takes any score above 0, even one below its last row (110)
    assertTrue(hs.qualifies(5));
    // 0 never qualifies, not even on an empty table.
    assertFalse(hs.qualifies(0));
    HighScoresSteps.enter(hs, 0, 1000, "AA");
    HighScoresSteps.enter(hs, 0, 900, "BB");
    assertTrue("two filled rows: a low score still qualifies", hs.qualifies(5));
    // This is the third entered row. The first rows each table starts with do not count as filled,
    // so only from here must a score beat the last row.
    HighScoresSteps.enter(hs, 0, 800, "CC");
    // three filled: only a score above the last row
    int last = HighScoresSteps.points(hs, 0)[HighScoresSteps.ROWS - 1];
    assertFalse(hs.qualifies(5));
    // Equal to the last row is not enough: a score must be strictly above it.
    assertFalse(hs.qualifies(last));
    assertTrue(hs.qualifies(last + 1));
    // and so does a HighScores that reads the stores again
    HighScores again = HighScoresSteps.fresh();
    assertFalse(again.qualifies(last));
    assertTrue(again.qualifies(last + 1));
  }

  @Test
  public void aNewScoreGoesWhereItsPointsPutIt() throws Exception {
    HighScores hs = HighScoresSteps.fresh();
    HighScoresSteps.enter(hs, 0, 155, "MID");
    // 190 180 170 160 | 155 | 150 140 130 120 (the lowest first row, 110, makes room)
    assertEquals(4, HighScoresSteps.selectedRow(hs));
    assertEquals("MID", HighScoresSteps.names(hs, 0)[4]);
    assertEquals(155, HighScoresSteps.points(hs, 0)[4]);
    assertEquals(160, HighScoresSteps.points(hs, 0)[3]);
    assertEquals(150, HighScoresSteps.points(hs, 0)[5]);
    assertOrdered(hs, 0);
    // a tie goes below the row it ties with
    HighScoresSteps.enter(hs, 0, 160, "TIE");
    // 160 ties ACME at row 3, so TIE takes row 4 and MID moves to 5. The rows become 190 180 170
    // 160 160 155 150 140 130, and 120 drops off.
    assertEquals(4, HighScoresSteps.selectedRow(hs));
    assertEquals("ACME", HighScoresSteps.names(hs, 0)[3]);
    assertEquals("TIE", HighScoresSteps.names(hs, 0)[4]);
    assertEquals("MID", HighScoresSteps.names(hs, 0)[5]);
    assertOrdered(hs, 0);
    // the best score goes on top; the others move down a row
    HighScoresSteps.enter(hs, 0, 5000, "TOP");
    assertEquals(0, HighScoresSteps.selectedRow(hs));
    assertEquals("TOP", HighScoresSteps.names(hs, 0)[0]);
    assertEquals("TIE", HighScoresSteps.names(hs, 0)[5]);
    assertEquals("MID", HighScoresSteps.names(hs, 0)[6]);
    assertOrdered(hs, 0);
    // three filled now: a score that beats only the last row takes the last row
    int last = HighScoresSteps.points(hs, 0)[HighScoresSteps.ROWS - 1];
    HighScoresSteps.enter(hs, 0, last + 1, "LOW");
    assertEquals(HighScoresSteps.ROWS - 1, HighScoresSteps.selectedRow(hs));
    assertOrdered(hs, 0);
    // what was stored reads back in the same order
    HighScores again = HighScoresSteps.fresh();
    String[] names = HighScoresSteps.names(again, 0);
    assertEquals("TOP", names[0]);
    assertEquals("TIE", names[5]);
    assertEquals("MID", names[6]);
    assertEquals("LOW", names[8]);
    assertOrdered(again, 0);
  }

  @Test
  public void theThreeTablesAreKeptApart() throws Exception {
    HighScores hs = HighScoresSteps.fresh();
    HighScoresSteps.enter(hs, 1, 2000, "ONE");
    // The same name three times still fills three rows, because rows are counted, not names.
    HighScoresSteps.enter(hs, 1, 1900, "ONE");
    HighScoresSteps.enter(hs, 1, 1800, "ONE");
    // table 1 is full of players, tables 0 and 2 are not
    assertFalse(hs.qualifies(5));
    // qualifies() reads tableIndex, so setting the field picks the table it judges.
    hs.tableIndex = 0;
    assertTrue(hs.qualifies(5));
    hs.tableIndex = 2;
    assertTrue(hs.qualifies(5));
    // 50 is below every first row of table 2. It still goes in, because that table has no filled
    // rows, and it takes the last row.
    HighScoresSteps.enter(hs, 2, 50, "TWO");

    HighScores again = HighScoresSteps.fresh();
    assertTrue("table 0 untouched", HighScoresSteps.isFirstState(again, 0));
    assertEquals("ONE", HighScoresSteps.names(again, 1)[0]);
    assertEquals(2000, HighScoresSteps.points(again, 1)[0]);
    assertEquals(1800, HighScoresSteps.points(again, 1)[2]);
    // Table 1's first top row is pushed down to row 3 by the three entries above it.
    assertEquals(HighScoresSteps.initialPoints(1, 0), HighScoresSteps.points(again, 1)[3]);
    assertEquals("TWO", HighScoresSteps.names(again, 2)[8]);
    assertEquals(50, HighScoresSteps.points(again, 2)[8]);
    assertEquals(HighScoresSteps.initialPoints(2, 0), HighScoresSteps.points(again, 2)[0]);
    for (int i = 0; i < 8; i++) {
      assertEquals("ACME", HighScoresSteps.names(again, 2)[i]);
    }
    again.tableIndex = 1;
    assertFalse(again.qualifies(5));
    again.tableIndex = 0;
    assertTrue(again.qualifies(5));
  }
}
