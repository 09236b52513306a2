/*
 * Drives the running MIDlet from the main menu into the quit confirmation (screen 23), answers NO
 * and then YES, and after YES checks the MIDlet's destroyed flag, the host's context for it and
 * BubbleCanvas's frame counter.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Quit. Right soft in the main menu asks QUIT_CONF; NO returns to the menu, YES ends the MIDlet.
public class QuitTest {
  @Test
  public void quitAsksThenNoStaysAndYesEndsTheMidlet() throws Exception {
    GameDriver.start();
    GameDriver.toMainMenu(true);
    GameDriver.press(GameDriver.SOFT_RIGHT);
    GameDriver.waitForScreen(23);
    // The confirmation screen must hold the English QUIT_CONF text itself, not only be on screen
    // 23.
    assertEquals(GameDriver.text("/en/m.cs", "QUIT_CONF"), GameDriver.getStatic("BubbleCanvas", "messageBuffer").toString());

    GameDriver.press(GameDriver.SOFT_RIGHT); // NO
    GameDriver.waitForScreen(3);
    assertFalse(destroyed());

    GameDriver.press(GameDriver.SOFT_RIGHT);
    GameDriver.waitForScreen(23);
    GameDriver.press(GameDriver.SOFT_LEFT); // YES
    assertTrue("YES notifies the host that the MIDlet is destroyed", destroyed());
    assertNull("the host has let the MIDlet go", org.microemu.MIDletBridge.getMIDletContext(GameMidlet.instance));
    // The first pause lets a frame already under way end; an unchanged count across the next 300
    // ms then shows that no frame ran.
    Thread.sleep(200);
    long frames = BubbleCanvas.frameCount;
    Thread.sleep(300);
    assertEquals("the game loop has stopped", frames, BubbleCanvas.frameCount);
  }

  private static boolean destroyed() {
    return ((Boolean) GameDriver.get(GameMidlet.instance, "destroyed")).booleanValue();
  }
}
