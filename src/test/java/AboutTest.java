import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

// About (fourth item of the main menu): the game's name, its maker and "v" with the version
// that the MIDlet jar's manifest carries. getAppProperty answers only for a MIDlet started from its
// jar, so this test makes the jar (GameDriver.gameJar) and starts the game from it.
public class AboutTest {
  @Test
  public void aboutShowsNameMakerAndTheJarsVersion() throws Exception {
    String version = GameDriver.manifestEntries().get("MIDlet-Version");
    assertNotNull("pom.xml gives the jar a MIDlet-Version", version);
    GameDriver.startFromJar(GameDriver.gameJar());
    GameDriver.toMainMenu(true);
    GameDriver.press(GameDriver.UP); // wraps to the last item
    GameDriver.press(GameDriver.FIRE);
    // Screen 34 is the About text; its lines are read from the canvas field textLines.
    GameDriver.waitForScreen(34);

    String text = GameDriver.joinLines((Vector) GameDriver.canvasField("textLines"));
    assertTrue(text, text.indexOf("BUBLEXMANIA") >= 0);
    assertTrue(text, text.indexOf("Example Studio Ltd") >= 0);
    // The version comes last, so the joined text must end with it.
    assertTrue(text, text.endsWith("v " + version));
    // The version must also reach the screen, not just the text lines.
    assertTrue("drawn", GameDriver.drawnStrings().contains("v " + version));

    GameDriver.press(GameDriver.SOFT_RIGHT);
    GameDriver.waitForScreen(3);
    // Back on the main menu (3), About is still selected at index 3, the fourth item.
    assertEquals(3, GameDriver.canvasInt("selectedIndex"));
  }
}
