/*
 * Drives level 1 into play and then through the pause menu in one fixed sequence, so each step
 * starts from the screen the step before it left; the board and the music flag live in shared
 * static game state.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The pause menu: resume, restart, instructions, music, map, menu (each confirmed where asked).
public class StoryPauseTest {
  @Test
  public void thePauseMenu() throws Exception {
    StorySteps.toStory(true);
    GameDriver.waitForScreen(11);
    StorySteps.key(GameDriver.FIRE);
    StorySteps.fireIntoPlay();
    // A single colour-1 perl in the top-left marks the board, so resuming keeps it and a reload of
    // the level replaces it.
    StorySteps.board("1.........");
    StorySteps.pause();
    StorySteps.key(GameDriver.SOFT_RIGHT); // resume
    StorySteps.fireIntoPlay();
    assertEquals("the board is kept", 1, StorySteps.cell(0, 0));

    StorySteps.pause();
    StorySteps.key(GameDriver.FIRE); // RESTART
    GameDriver.waitForScreen(23);
    StorySteps.key(GameDriver.SOFT_RIGHT); // NO
    GameDriver.waitForScreen(9);
    StorySteps.select(3); // instructions
    GameDriver.waitForScreen(7);
    StorySteps.key(GameDriver.SOFT_RIGHT);
    GameDriver.waitForScreen(9);
    boolean music = MediaManager.musicEnabled;
    StorySteps.select(4);
    // Selecting item 4 twice flips the music flag and back, so the test ends with music as it
    // started.
    assertEquals(!music, MediaManager.musicEnabled);
    StorySteps.select(4);
    assertEquals(music, MediaManager.musicEnabled);
    StorySteps.select(0);
    GameDriver.waitForScreen(23);
    StorySteps.key(GameDriver.SOFT_LEFT); // YES
    StorySteps.fireIntoPlay();
    assertEquals("0.l again", 6, StorySteps.cell(0, 0));

    StorySteps.pause();
    StorySteps.select(1); // MAP
    GameDriver.waitForScreen(23);
    // YES on the confirm screen (23) leaves play for the map (11).
    StorySteps.key(GameDriver.SOFT_LEFT);
    GameDriver.waitForScreen(11);
    StorySteps.key(GameDriver.FIRE);
    StorySteps.fireIntoPlay();
    StorySteps.pause();
    StorySteps.toMenu();
  }
}
