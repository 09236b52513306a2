import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// After an arcade game over whose score qualifies for its mode's table,
// ENTERNAME with the character picker: LEFT/RIGHT move the cursor (one step a press, on by itself
// while held), fire adds the character, right soft deletes one, left soft OK stores the name and
// shows the table with the new row. The table is in the record store "HS<mode>": a new HighScores
// (as after starting the MIDlet again) reads it back.
public class HighScoresNameEntryTest {
  @Test
  public void aQualifyingArcadeScoreGetsANameAndIsKept() throws Exception {
    HighScoresSteps.toMainMenu();
    // the arcade game over as an arcade game of mode 1 with 1000 points leaves it
    Level game = new Level();
    game.arcadeMode = true;
    game.mode = 1;
    game.player.score = 1000;
    BubbleCanvas.progress = game;
    GameMidlet.gameScreen.switchScreen(19);
    GameDriver.waitForScreen(19);

    // Right soft leads on to screen 26, the name entry, because 1000 qualifies in table 1.
    GameDriver.press(GameDriver.SOFT_RIGHT);
    GameDriver.waitForScreen(26);
    HighScores hs = HighScoresSteps.panel();
    assertEquals("name entry", 0, hs.state);
    assertEquals("the table of mode 1", 1, hs.tableIndex);
    assertEquals("", HighScoresSteps.typed(hs));
    java.util.Vector drawn = texts();
    assertTrue(drawn.contains("SC_ENTERNAME"));
    assertTrue("left soft OK", drawn.contains("SC_OK"));
    assertTrue("right soft BACK while the name is empty", drawn.contains("BACK"));

    // a press moves one step; the row wraps round at its ends
    assertEquals("A", TextInput.getSelectedChar());
    step(GameDriver.RIGHT, "B");
    step(GameDriver.LEFT, "A");
    // LEFT from the first character wraps round to the last character of CHARS.
    step(GameDriver.LEFT, last());
    step(GameDriver.RIGHT, "A");

    // held, the cursor moves on by itself, and stops when the key goes up
    GameMidlet.gameScreen.keyPressed(GameDriver.RIGHT);
    // Held for 1200 ms so the repeat steps more than once.
    Thread.sleep(1200);
    GameMidlet.gameScreen.keyReleased(GameDriver.RIGHT);
    // The 200 ms let a step already under way land. The 400 ms after that show that no further
    // steps come.
    Thread.sleep(200);
    // The cursor started on "A" at index 0, so its index equals the number of steps taken.
    int held = TextInput.cursor;
    assertTrue("held RIGHT moved " + held + " steps", held > 1);
    Thread.sleep(400);
    assertEquals("still after the key went up", held, TextInput.cursor);

    // fire adds the character under the cursor, right soft deletes the last one
    moveTo('J');
    GameDriver.press(GameDriver.FIRE);
    assertEquals("J", HighScoresSteps.typed(hs));
    moveTo('O');
    GameDriver.press(GameDriver.FIRE);
    // Two fires give two O's, because fire does not move the cursor.
    GameDriver.press(GameDriver.FIRE);
    assertEquals("JOO", HighScoresSteps.typed(hs));
    drawn = texts();
    assertTrue("right soft CLEAR while there is a name", drawn.contains("SC_CLEAR"));
    assertFalse(drawn.contains("BACK"));
    GameDriver.press(GameDriver.SOFT_RIGHT);
    assertEquals("JO", HighScoresSteps.typed(hs));
    moveTo('7');
    GameDriver.press(GameDriver.FIRE);
    assertEquals("JO7", HighScoresSteps.typed(hs));

    // OK: the table of mode 1 with the new row on top, selected
    GameDriver.press(GameDriver.SOFT_LEFT);
    assertEquals("the table view", 2, hs.state);
    assertEquals(26, BubbleCanvas.screenState);
    assertEquals(1, hs.tableIndex);
    assertEquals(0, HighScoresSteps.selectedRow(hs));
    // 1000 beats every first row. The highest in table 1 is initialPoints(1, 0) = 290.
    assertEquals("JO7", HighScoresSteps.names(hs, 1)[0]);
    assertEquals(1000, HighScoresSteps.points(hs, 1)[0]);
    assertTrue("its title", texts().contains("ARCADE_2"));

    // kept in "HS1"; the other tables untouched
    HighScores again = HighScoresSteps.fresh();
    assertEquals("JO7", HighScoresSteps.names(again, 1)[0]);
    assertEquals(1000, HighScoresSteps.points(again, 1)[0]);
    assertEquals(HighScoresSteps.initialPoints(1, 0), HighScoresSteps.points(again, 1)[1]);
    assertTrue(HighScoresSteps.isFirstState(again, 0));
    assertTrue(HighScoresSteps.isFirstState(again, 2));

    // another game over in mode 1: right soft deletes what is typed, and on an empty name leaves
    // to the table, which keeps the score
    game.player.score = 500;
    GameMidlet.gameScreen.switchScreen(19);
    GameDriver.waitForScreen(19);
    GameDriver.press(GameDriver.SOFT_RIGHT);
    GameDriver.waitForScreen(26);
    hs = HighScoresSteps.panel();
    assertEquals(0, hs.state);
    // The entry may start with a name already typed, so the count starts from it.
    String offered = HighScoresSteps.typed(hs);
    GameDriver.press(GameDriver.FIRE);
    assertEquals(offered.length() + 1, HighScoresSteps.typed(hs).length());
    // One right soft per character, down to an empty name. Only after that does right soft mean
    // BACK.
    for (int i = offered.length() + 1; i > 0; i--) {
      GameDriver.press(GameDriver.SOFT_RIGHT);
      assertEquals(i - 1, HighScoresSteps.typed(hs).length());
    }
    assertEquals("still the name entry", 0, hs.state);
    assertTrue(texts().contains("BACK"));
    GameDriver.press(GameDriver.SOFT_RIGHT);
    assertEquals("left the name entry", 2, hs.state);
    assertEquals(26, BubbleCanvas.screenState);
    assertEquals(1000, HighScoresSteps.points(hs, 1)[0]);
    // Leaving on an empty name still keeps the score, placed below 1000.
    assertEquals(500, HighScoresSteps.points(hs, 1)[1]);
    assertEquals(500, HighScoresSteps.points(HighScoresSteps.fresh(), 1)[1]);

    GameDriver.press(GameDriver.SOFT_RIGHT);
    GameDriver.waitForScreen(38);
  }

  private static String last() {
    return TextInput.CHARS.substring(TextInput.CHARS.length() - 1);
  }

  // one press of LEFT or RIGHT, then the picker shows this character
  private static void step(int key, final String expected) throws Exception {
    GameDriver.press(key);
    GameDriver.waitFor(new GameDriver.Condition() {
      public boolean holds() {
        return TextInput.getSelectedChar().equals(expected);
      }
    }, 3000);
    Thread.sleep(100);
    assertEquals("one step a press", expected, TextInput.getSelectedChar());
  }

  // single presses, the short way round
  private static void moveTo(char c) throws Exception {
    int n = TextInput.CHARS.length();
    int target = TextInput.CHARS.indexOf(c);
    while (TextInput.cursor != target) {
      // The number of steps to the right. For example, n = 10, cursor 8, target 1 gives ahead 3,
      // so RIGHT. A tie at n / 2 goes right.
      int ahead = (target - TextInput.cursor + n) % n;
      boolean right = ahead <= n / 2;
      // Adding n - 1 instead of subtracting 1 keeps the index non-negative under %.
      int next = (TextInput.cursor + (right ? 1 : n - 1)) % n;
      step(right ? GameDriver.RIGHT : GameDriver.LEFT, TextInput.CHARS.substring(next, next + 1));
    }
  }

  // the keys of the texts that the frames drawn from now on ask for
  private static java.util.Vector texts() throws Exception {
    GameDriver.TextLog log = GameDriver.recordTexts();
    // The 300 ms let the game paint frames, whose text lookups fill the log.
    Thread.sleep(300);
    return log.asked;
  }
}
