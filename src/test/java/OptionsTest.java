import static org.junit.Assert.*;

import org.junit.Test;

// The options (third item of the main menu): FIRE on MUSIC switches music and effects
// together and the item shows OPT_ON / OPT_OFF; right soft back. Starts with NO to the sound question.
public class OptionsTest {
  @Test
  public void musicItemSwitchesSoundAndShowsOnOff() throws Exception {
    GameDriver.start();
    GameDriver.toMainMenu(false);
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitForScreen(8);
    assertEquals("MUSIC is the first item", 0, GameDriver.canvasInt("selectedIndex"));
    // The sound question was answered NO, so the item starts at OPT_OFF.
    assertShows("OPT_OFF", "OPT_ON");

    GameDriver.press(GameDriver.FIRE);
    // One item controls both flags.
    assertTrue(MediaManager.musicEnabled);
    assertTrue(MediaManager.soundEnabled);
    assertShows("OPT_ON", "OPT_OFF");

    GameDriver.press(GameDriver.FIRE);
    assertFalse(MediaManager.musicEnabled);
    assertFalse(MediaManager.soundEnabled);
    // A second FIRE turns both flags off again.
    assertShows("OPT_OFF", "OPT_ON");

    GameDriver.press(GameDriver.SOFT_RIGHT);
    GameDriver.waitForScreen(3);
    assertEquals("the options item stays selected", 2, GameDriver.canvasInt("selectedIndex"));
  }

  // the frames painted from now on ask for the text `shown` and never for `notShown`
  private static void assertShows(String shown, String notShown) throws Exception {
    GameDriver.TextLog log = GameDriver.recordTexts();
    // Waits for the repaint that follows the switch.
    Thread.sleep(300);
    assertTrue(shown + " drawn", log.asked.contains(shown));
    assertFalse(notShown + " drawn", log.asked.contains(notShown));
  }
}
