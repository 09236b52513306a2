import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

// Level 1's intro, its instructions, then play: LEFT held turns the aim, FIRE shoots, three of a
// colour pop, what hung from them falls, the score grows; the cleared field opens the result screen.
public class StoryPlayTest {
  @Test
  public void introAimShootPopFallAndWin() throws Exception {
    StorySteps.toStory(true);
    GameDriver.waitForScreen(11);
    StorySteps.key(GameDriver.FIRE);
    GameDriver.waitForScreen(14);
    // The canvas wraps the text into lines; text() collapses the whitespace so it compares with
    // the file's string.
    assertEquals(text("0"), GameDriver.joinLines((Vector) GameDriver.canvasField("textLines")));
    StorySteps.key(GameDriver.FIRE);
    GameDriver.waitForScreen(39);
    assertEquals(text("INSTRUCTION_1"), GameDriver.joinLines((Vector) GameDriver.canvasField("textLines")));
    StorySteps.fireIntoPlay();

    Level g = StorySteps.game();
    Object aim = GameDriver.get(g, "aimAngle");
    // Holding LEFT for 300 ms must turn the aim by more than 5 degrees.
    GameDriver.hostKey(GameDriver.LEFT, true);
    Thread.sleep(300);
    GameDriver.hostKey(GameDriver.LEFT, false);
    assertTrue(((Integer) GameDriver.get(g, "aimAngle")).intValue() > ((Integer) aim).intValue() + 5);

    // The 2 shot into (1,4) pops three 2s; the 1 at (1,3) hung only from them and falls.
    StorySteps.board("....22....", "...1..3...");
    StorySteps.shoot(2, 1, 4);
    int[][] gone = {{0, 4}, {0, 5}, {1, 4}, {1, 3}};
    for (int[] c : gone) {
      assertEquals(StorySteps.E, StorySteps.cell(c[0], c[1]));
    }
    assertTrue(g.player.score > 0);
    GameDriver.waitForScreen(21);
    assertEquals(Level.levelStars[0], 3);
    Vector v = (Vector) GameDriver.canvasField("menuValues");
    // The "+100" is the first-try bonus, which StoryResultTest expects to be missing after a loss.
    assertEquals("[, " + g.player.score + ", 1, #m0, +100, " + g.totalScore() + "]", v.toString());
  }

  private static String text(String key) throws Exception {
    return GameDriver.text("/en/m.cs", key).replaceAll("\\s+", " ");
  }
}
