import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

// What the high-score tests do and read through the running MIDlet (GameDriver): the way to the
// main menu and through its menus, and the rows of a HighScores (its arrays are private, so they
// are read here by reflection, as the screen shows them).
final class HighScoresSteps {
  static final int TABLES = 3;
  static final int ROWS = 9;

  // the row a table starts with, as HighScores' constructor fills it
  static int initialPoints(int table, int row) {
    // For example, table 0 row 0 gives 190 and row 8 gives 110, and table 2 row 0 gives 390.
    return (ROWS - row) * 10 + (table + 1) * 100;
  }

  // start, English, NO to the sound question, the main menu
  static void toMainMenu() throws Exception {
    GameDriver.start();
    GameDriver.toMainMenu(false);
  }

  // moves the cursor of the menu on screen to the item (DOWN steps, the menus wrap) and fires it
  static void choose(int item) throws Exception {
    // At most 10 DOWN presses. Because the menus wrap, this goes once round a menu of up to 10
    // items.
    for (int i = 0; i < 10 && menuCursor() != item; i++) {
      GameDriver.press(GameDriver.DOWN);
    }
    if (menuCursor() != item) {
      throw new AssertionError("menu cursor " + menuCursor() + ", wanted " + item);
    }
    GameDriver.press(GameDriver.FIRE);
  }

  static int menuCursor() {
    return GameDriver.canvasInt("selectedIndex");
  }

  // the HighScores on screen 10 / 26 / 27
  static HighScores panel() throws Exception {
    // listPanel is static, so it is read with null as the target.
    return (HighScores) get(null, BubbleCanvas.class, "listPanel");
  }

  // a new HighScores: what the record stores "HS0".."HS2" hold now
  static HighScores fresh() {
    // Uses the current language's font when one is set.
    Font f = Localizer.currentFont != null ? Localizer.currentFont : Font.getDefaultFont();
    return new HighScores("test", GameMidlet.gameScreen, f, 10, 40, 300, 400);
  }

  // a game over with this score in this table and the name stored (what screens 19 and 26 do with
  // the keys, done here on a HighScores of the test's own)
  static void enter(HighScores hs, int table, int score, String name) {
    hs.tableIndex = table;
    // qualifies and insertScore take the table from tableIndex, so tableIndex is set first.
    if (!hs.qualifies(score)) {
      throw new AssertionError(score + " does not qualify for table " + table);
    }
    hs.insertScore(score);
    if (hs.state != 0) {
      throw new AssertionError("no name entry after insertScore(" + score + ")");
    }
    // Stops at an empty name, since right soft on an empty name leaves the entry.
    while (typedLength(hs) > 0) {
      hs.keyPressed(GameDriver.SOFT_RIGHT);
    }
    for (int i = 0; i < name.length(); i++) {
      // Sets the picker's cursor directly instead of stepping, so name may use only characters of
      // CHARS.
      TextInput.cursor = TextInput.CHARS.indexOf(name.charAt(i));
      hs.keyPressed(GameDriver.FIRE);
    }
    // Left soft OK stores the name. State 2 is the table view.
    hs.keyPressed(GameDriver.SOFT_LEFT);
    if (hs.state != 2) {
      throw new AssertionError("the table is not shown after OK");
    }
  }

  static String[] names(HighScores hs, int table) throws Exception {
    return ((String[][]) get(hs, HighScores.class, "names"))[table];
  }

  static int[] points(HighScores hs, int table) throws Exception {
    return ((int[][]) get(hs, HighScores.class, "points"))[table];
  }

  static boolean[] filled(HighScores hs, int table) throws Exception {
    return ((boolean[][]) get(hs, HighScores.class, "filled"))[table];
  }

  static int selectedRow(HighScores hs) throws Exception {
    return ((Integer) get(hs, HighScores.class, "selectedRow")).intValue();
  }

  // the name typed so far
  static String typed(HighScores hs) throws Exception {
    return get(hs, HighScores.class, "nameBuffer").toString();
  }

  static int typedLength(HighScores hs) {
    try {
      return typed(hs).length();
    } catch (Exception e) {
      throw new AssertionError(e.toString());
    }
  }

  // true when the table holds the rows it starts with
  static boolean isFirstState(HighScores hs, int table) throws Exception {
    for (int i = 0; i < ROWS; i++) {
      // Every row must be "ACME", hold its first points and not be filled.
      if (!"ACME".equals(names(hs, table)[i]) || points(hs, table)[i] != initialPoints(table, i)
          || filled(hs, table)[i]) {
        return false;
      }
    }
    return true;
  }

  // The pixels of the table arrows' places (left and right edge, halfway down, as BubbleCanvas draws
  // the arrows on screen 10), from a frame that the test has the canvas paint into an image of its
  // own; painted until two frames agree, as the game's own frames run meanwhile.
  static int[][] arrowPlaces() throws Exception {
    Sprite arrow = GameAssets.tableArrowSprite;
    int w = arrow.getWidth();
    int h = arrow.getHeight();
    // Centred in the height above one row. For example, height 640, rowHeight 40 and h 20 give y =
    // 290.
    int y = (GameConfig.screenHeight - GameDriver.canvasInt("rowHeight") - h) / 2;
    int[][] last = null;
    for (int tries = 0; tries < 20; tries++) {
      Image img = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
      GameDriver.set(GameMidlet.gameScreen, "needsRepaint", Boolean.TRUE);
      GameMidlet.gameScreen.paint(img.getGraphics());
      int[][] places = new int[2][w * h];
      // The left place is at x 0 and the right place at x screenWidth - w, both at y.
      img.getRGB(places[0], 0, w, 0, y, w, h);
      img.getRGB(places[1], 0, w, GameConfig.screenWidth - w, y, w, h);
      if (!painted(places[0]) || !painted(places[1])) {
        // the game's own frame had the canvas at that moment: nothing was drawn
        last = null;
      } else if (last != null && java.util.Arrays.equals(last[0], places[0])
          && java.util.Arrays.equals(last[1], places[1])) {
        // Two painted frames in a row that are alike end the search.
        return places;
      }
      last = places;
      Thread.sleep(40);
    }
    throw new AssertionError("no two frames alike");
  }

  // a new mutable image is all white
  private static boolean painted(int[] pixels) {
    for (int i = 0; i < pixels.length; i++) {
      // Alpha is masked off, so any pixel that is not white counts as drawn.
      if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
        return true;
      }
    }
    return false;
  }

  static boolean storeExists(String name) {
    String[] all = RecordStore.listRecordStores();
    // listRecordStores gives null when there are no stores.
    for (int i = 0; all != null && i < all.length; i++) {
      if (all[i].equals(name)) {
        return true;
      }
    }
    return false;
  }

  static void deleteStores() {
    for (int t = 0; t < TABLES; t++) {
      try {
        // Deleting an absent store throws. That is ignored, so this can run when some or all
        // stores do not exist.
        RecordStore.deleteRecordStore("HS" + t);
      } catch (Exception absent) {
      }
    }
  }

  static Object get(Object o, Class c, String name) throws Exception {
    // getDeclaredField searches only c itself, unlike GameDriver.field, which also searches
    // superclasses.
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }
}
