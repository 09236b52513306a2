import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

// The start. Loading, the language picker (five flags, arrows move the cursor, fire picks),
// the logo, the sound question (YES here; NO in OptionsTest), the main menu in the chosen language.
public class StartTest {
  @Test
  public void germanFlagAndYesLeadToAGermanMainMenuWithSound() throws Exception {
    GameDriver.start();
    // Screen state 36 is the language picker; reaching it means loading (25) has already finished.
    GameDriver.waitForScreenState(36);
    // the loading screen (25) has loaded the logo and the five flags before the picker opens
    assertNotNull("logo loaded", GameAssets.logoImage);
    assertEquals("five flags", 5, GameAssets.langSprite.getRawFrameCount());

    // flags: English, German / Spanish, French / Portuguese alone in the third row
    assertCursor(0, 0);
    GameDriver.press(GameDriver.DOWN);
    assertCursor(0, 1);
    GameDriver.press(GameDriver.RIGHT);
    assertCursor(1, 1);
    GameDriver.press(GameDriver.DOWN);
    assertCursor(0, 2); // the third row holds one flag
    GameDriver.press(GameDriver.DOWN);
    assertCursor(0, 0); // wraps to the top
    GameDriver.press(GameDriver.UP);
    assertCursor(0, 2);
    GameDriver.press(GameDriver.UP);
    GameDriver.press(GameDriver.UP);
    assertCursor(0, 0);
    GameDriver.press(GameDriver.LEFT);
    assertCursor(1, 0); // wraps to the right column: German
    GameDriver.press(GameDriver.FIRE);

    // Firing on German makes the strings load from the German file.
    assertEquals("/de/m.cs", Localizer.stringsPath);
    assertEquals("picking a flag shows the logo", 1, BubbleCanvas.screenState);
    GameDriver.waitForScreen(2);

    // SOFT_LEFT answers the sound question; YES must turn on both music and sound.
    GameDriver.press(GameDriver.SOFT_LEFT); // YES
    assertTrue(MediaManager.musicEnabled);
    assertTrue(MediaManager.soundEnabled);
    GameDriver.waitForScreen(3);

    // The menu labels are read from the canvas field, so they show which language was really
    // loaded.
    Vector items = (Vector) GameDriver.canvasField("mainMenuItems");
    assertEquals(4, items.size());
    String german = GameDriver.text("/de/m.cs", "MENU_1");
    assertEquals(german, items.elementAt(0));
    // If the German and English strings were equal, the check above would pass in either language.
    assertFalse("German and English differ", german.equals(GameDriver.text("/en/m.cs", "MENU_1")));
    assertEquals(GameDriver.text("/de/m.cs", "MENU_2"), items.elementAt(1));
  }

  private static void assertCursor(int column, int row) {
    assertEquals("cursor column", column, GameDriver.canvasInt("columnIndex"));
    assertEquals("cursor row", row, GameDriver.canvasInt("rowIndex"));
  }
}
