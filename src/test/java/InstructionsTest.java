import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

// The instructions (second item of the main menu): the INS text in pages, UP/DOWN turn
// them, right soft back to the main menu.
public class InstructionsTest {
  @Test
  public void instructionsShowTheTextInPagesAndGoBack() throws Exception {
    GameDriver.start();
    GameDriver.toMainMenu(false);
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitForScreen(7);

    Vector lines = (Vector) GameDriver.canvasField("textLines");
    // Wrapping drops the text's own line breaks and runs of spaces, so the whole text is compared
    // with whitespace collapsed to single spaces.
    assertEquals(GameDriver.text("/en/m.cs", "INS").replaceAll("\\s+", " "), GameDriver.joinLines(lines));
    int pages = GameDriver.canvasInt("pageCount");
    assertTrue("the instructions fill more than one page, pages: " + pages, pages > 1);
    assertEquals(0, page());
    GameDriver.press(GameDriver.UP);
    // UP on the first page must not wrap or go negative.
    assertEquals("no page before the first", 0, page());
    // the first page is full, and its lines stay inside the panel's height
    GameDriver.TextRecorder frame = GameDriver.drawnFrame();
    int perPage = GameDriver.canvasInt("linesPerPage");
    assertEquals(perPage, frame.ys.size());
    int fontHeight = ((TextWrapper) GameDriver.canvasField("textWrapper")).font.getHeight();
    // The height runs from the top of the first line to the bottom of the last. For example, lines
    // at y 10 and 100 in a 15 px font take 100 + 15 - 10 = 105 px.
    int drawnHeight = ((Integer) frame.ys.lastElement()).intValue() + fontHeight - ((Integer) frame.ys.firstElement()).intValue();
    assertTrue(drawnHeight + " px of lines in a panel of " + GameDriver.canvasInt("panelHeight"),
        drawnHeight <= GameDriver.canvasInt("panelHeight"));

    // page by page, every line of the text is drawn, in its order
    Vector shown = new Vector();
    for (int p = 0; p < pages; p++) {
      assertEquals(p, page());
      shown.addAll(GameDriver.drawnStrings());
      // The DOWN after the last page must not move; that is checked after the loop.
      GameDriver.press(GameDriver.DOWN);
    }
    assertEquals("stops at the last page", pages - 1, page());
    // The last two entries of textLines are never drawn. Every other entry must be drawn on some
    // page, in the same order.
    for (int i = 0; i < lines.size() - 2; i++) {
      assertTrue("line " + i + " of " + (lines.size() - 2) + " is drawn on no page: " + lines.elementAt(i),
          i < shown.size() && lines.elementAt(i).equals(shown.elementAt(i)));
    }
    assertEquals("lines drawn", lines.size() - 2, shown.size());
    GameDriver.press(GameDriver.UP);
    assertEquals(pages - 2, page());

    GameDriver.press(GameDriver.SOFT_RIGHT);
    GameDriver.waitForScreen(3);
    // Going back keeps the selection on the item that was opened.
    assertEquals("the instructions item stays selected", 1, GameDriver.canvasInt("selectedIndex"));
  }

  private static int page() {
    return GameDriver.canvasInt("pageIndex");
  }
}
