import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

// Rules: what hung only from popped perls falls, what hangs from the top (also by the right edge) stays;
// a perl stuck in the last row loses: LEVELFAILED, MAP, RESTART; RESTART loads the level again;
// in bomb mode a loose group held by a block stays unless all of it is blocks.
public class StoryRulesTest {
  @Test
  public void loosePerlsFallHangingOnesStayAndOverflowLoses() throws Exception {
    StorySteps.toStory(true);
    GameDriver.waitForScreen(11);
    StorySteps.key(GameDriver.FIRE);
    StorySteps.fireIntoPlay();

    // Popping the 2s drops the 3 at (1,5) and the 6 at (2,6); the 1 at (0,3) and the 4 at (0,9)
    // hang from the top.
    StorySteps.board("...122...4", ".....3..5.", "......6..6");
    StorySteps.shoot(2, 1, 4);
    int[][] gone = {{0, 4}, {0, 5}, {1, 4}, {1, 5}, {2, 6}};
    for (int[] c : gone) {
      assertEquals(StorySteps.E, StorySteps.cell(c[0], c[1]));
    }
    assertEquals(1, StorySteps.cell(0, 3));
    assertEquals(4, StorySteps.cell(0, 9));
    assertEquals(5, StorySteps.cell(1, 8));
    assertEquals("hangs from (1,8)", 6, StorySteps.cell(2, 9));

    String[] full = new String[13];
    Arrays.fill(full, "0101010101");
    StorySteps.board(full);
    // The texts asked for from here on are recorded to check the loss screen.
    GameDriver.TextLog texts = GameDriver.recordTexts();
    StorySteps.shoot(3, 13, 4);
    GameDriver.waitForScreen(22);
    assertTrue(texts.asked.containsAll(Arrays.asList("LEVELFAILED", "MAP", "RESTART")));
    // On the loss screen SOFT_RIGHT is RESTART.
    StorySteps.key(GameDriver.SOFT_RIGHT);
    StorySteps.fireIntoPlay();
    assertEquals("0.l again", 6, StorySteps.cell(0, 0));

    // levels 40..49 (bomb mode): a loose group held up by a block under it stays, though its
    // first perl is a block too, as it holds a perl of a colour
    StorySteps.pause();
    StorySteps.toMenu();
    StorySteps.continueAt(40);
    assertEquals(40, StorySteps.game().currentLevel);
    // Shooting a 2 at (1,8) pops (0,7), (0,8) and (1,8); the loose 8, 1, 8 group stays because it
    // holds the 1.
    StorySteps.board(".......22.", "..........", "81........", ".8........");
    StorySteps.shoot(2, 1, 8);
    assertEquals(StorySteps.E, StorySteps.cell(0, 8));
    assertEquals(8, StorySteps.cell(2, 0));
    assertEquals(1, StorySteps.cell(2, 1));
    assertEquals(8, StorySteps.cell(3, 1));
  }
}
