import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The main menu. UP/DOWN move among its four items (wrapping), FIRE on the first opens the
// mode menu (story, arcade, achievements, high scores), right soft goes back.
public class MenuTest {
  @Test
  public void upDownMoveAndThePlayItemOpensTheModeMenu() throws Exception {
    GameDriver.start();
    GameDriver.toMainMenu(true);
    assertEquals(0, selected());
    GameDriver.press(GameDriver.DOWN);
    assertEquals(1, selected());
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(GameDriver.DOWN);
    assertEquals(3, selected());
    GameDriver.press(GameDriver.DOWN);
    // DOWN on the last item wraps to the first.
    assertEquals("wraps to the first", 0, selected());
    GameDriver.press(GameDriver.UP);
    // UP on the first item wraps to the last.
    assertEquals("wraps to the last", 3, selected());
    GameDriver.press(GameDriver.UP);
    GameDriver.press(GameDriver.UP);
    GameDriver.press(GameDriver.UP);
    assertEquals(0, selected());

    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitForScreen(38);
    Vector modes = (Vector) GameDriver.canvasField("modeMenuItems");
    String[] keys = {"STORY_MODE", "ARCADE_MODE", "ACHIEVEMENTS", "HIGHSCORE"};
    assertEquals(keys.length, modes.size());
    for (int i = 0; i < keys.length; i++) {
      assertEquals(GameDriver.text("/en/m.cs", keys[i]), modes.elementAt(i));
    }
    GameDriver.press(GameDriver.DOWN);
    assertEquals(1, selected());

    GameDriver.press(GameDriver.SOFT_RIGHT);
    GameDriver.waitForScreen(3);
    // FIRE reaches the mode menu again only if going back kept item 0 selected.
    GameDriver.press(GameDriver.FIRE); // the first item again
    GameDriver.waitForScreen(38);

    // a label in the game's font, wider than the panel that clips it, is cut at the panel's edges
    Image img = Image.createImage(360, 60);
    Graphics g = img.getGraphics();
    // The clip covers columns 150 to 209, narrower than the label.
    g.setClip(150, 0, 60, 60);
    Localizer.drawCentered(GameDriver.text("/en/m.cs", "INSTRUCTIONS"), 40, g, 0);
    int[] px = new int[360 * 60];
    img.getRGB(px, 0, 360, 0, 0, 360, 60);
    boolean inside = false;
    for (int i = 0; i < px.length; i++) {
      // A new mutable image is white, so any pixel that is not white (alpha ignored) was drawn by
      // the label.
      boolean drawn = (px[i] & 0xFFFFFF) != 0xFFFFFF;
      int x = i % 360;
      assertFalse("drawn at x " + x, drawn && (x < 150 || x >= 210));
      inside |= drawn;
    }
    // The clip must cut the label, not hide it all, so some pixel inside must be drawn.
    assertTrue("drawn inside", inside);
  }

  private static int selected() {
    return GameDriver.canvasInt("selectedIndex");
  }
}
