import static org.junit.Assert.*;

import org.junit.Test;

// The stage rules, on the Level of a paused arcade game: zuma, the queue popped: next stage, a longer
// queue, then one more colour; falling perls, 10 + 2 * stage caught: next stage, faster; field,
// 4000 points a stage: next stage and a new clock, time out ends it; a lost board ends the game, cleared or not.
public class ArcadeStageTest {
  @Test
  public void aClearedStageGoesOnToTheNext() throws Exception {
    GameDriver.start();
    GameDriver.toMainMenu(false);
    ArcadeSteps.arcade(37);
    ArcadeSteps.play(0);
    ArcadeSteps.pause();
    Level g = ArcadeSteps.game();
    Perls b = g.board;
    assertEquals(3, b.mode);
    // Zuma stage 1 starts with a queue of 30.
    assertEquals(30, IntList.size(b.perlQueue));
    assertEquals("the queue is laid out in the cells", b.perlQueue[12], b.cells[1][2]);
    for (int s = 2; s <= 5; s++) {
      // An empty queue meets the zuma goal.
      IntList.clear(b.perlQueue);
      g.checkObjective();
      assertEquals(s, g.stage);
      // The queue is 20 + 10 * stage: 40 at stage 2, 50 at 3, 60 at 4, then 30 at stage 5.
      assertEquals(s < 5 ? 20 + 10 * s : 30, IntList.size(b.perlQueue));
    }
    int colours = 0;
    for (int i = 0; i < 30; i++) {
      colours = Math.max(colours, b.perlQueue[i] + 1);
    }
    // By stage 5 the queue uses colours 0..3, four in all.
    assertEquals(4, colours);

    g.prepareArcade(2);
    // 12 is 10 + 2 * stage 1, just enough to move on.
    GameDriver.set(g, "caught", 12);
    g.checkObjective();
    assertEquals(2, g.stage);
    assertEquals(0, GameDriver.get(g, "caught"));
    // Stage 2 drops perls faster, every 1800.
    assertEquals(1800, b.dropInterval);

    g.prepareArcade(1);
    GameDriver.set(g, "stagePoints", 4000);
    // Time still on the clock; the next stage sets it back to 90.
    g.player.timeLeft = 5;
    g.checkObjective();
    assertEquals(2, g.stage);
    assertEquals("a new stage, a new clock", 90, g.player.timeLeft);
    g.player.timeLeft = 0;
    g.checkObjective();
    assertEquals("time out ends the time attack", true, GameDriver.get(g, "ended"));
    GameDriver.set(g, "ended", false);
    for (int[] row : b.cells) {
      java.util.Arrays.fill(row, Level.EMPTY);
    }
    // Even when emptied, this board counts as lost: the game ends and the stage stays 2.
    b.needsCheck = true;
    g.checkObjective();
    assertEquals("lost: no next stage", 2, g.stage);
    assertEquals(true, GameDriver.get(g, "ended"));
  }
}
