import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The character picker of the name entry (HighScores): a row of characters with the one under
// the cursor highlighted in the middle. A press of LEFT or RIGHT moves the cursor one step at the
// next paint; while the key stays down it moves on by itself after a short delay. The row wraps
// around at both ends.
final class TextInput {
  static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";

  // frames a held arrow waits before it repeats, then frames between two repeated steps
  static final int REPEAT_DELAY = 8;
  static final int REPEAT_RATE = 2;

  private static final int COLOR_CELL = 15653834;
  private static final int COLOR_BORDER = 5261894;
  private static final int COLOR_TEXT = 77105;
  private static final int COLOR_SELECTED = 77105;
  private static final int COLOR_SELECTED_TEXT = 16777215;

  static int cursor;

  private static int width;
  private static Font font;
  private static int cellWidth;
  private static int cellHeight;
  private static int y;

  private static boolean left;
  private static boolean right;
  // a key is down (from refresh() to release())
  private static boolean keyDown;
  // the step of the last press is still to be made (at the next paint)
  private static boolean stepPending;
  // frames painted since the key went down
  private static int heldFrames;

  static void init(int w, Font f) {
    width = w;
    font = f;
    cellWidth = f.charWidth('W') + 8;
    cellHeight = f.getHeight() + 8;
    cursor = 0;
    left = false;
    right = false;
    keyDown = false;
    stepPending = false;
    heldFrames = 0;
  }

  // which arrow the last key press was (HighScores calls this before each paint)
  static void setArrows(boolean leftHeld, boolean rightHeld) {
    left = leftHeld;
    right = rightHeld;
  }

  static void setPosition(int top) {
    y = top;
  }

  // a key went down
  static void refresh() {
    keyDown = true;
    stepPending = true;
    heldFrames = 0;
  }

  // the key went up
  static void release() {
    keyDown = false;
    heldFrames = 0;
  }

  static String getSelectedChar() {
    return CHARS.substring(cursor, cursor + 1);
  }

  private static void step() {
    if (left) {
      cursor = (cursor + CHARS.length() - 1) % CHARS.length();
    } else if (right) {
      cursor = (cursor + 1) % CHARS.length();
    }
  }

  private static void update() {
    if (stepPending) {
      // the press itself, even when the key is already up again
      stepPending = false;
      step();
    } else if (keyDown && (left || right)) {
      heldFrames++;
      if (heldFrames >= REPEAT_DELAY && (heldFrames - REPEAT_DELAY) % REPEAT_RATE == 0) {
        step();
      }
    }
  }

  static void paint(Graphics g) {
    if (font == null) {
      return;
    }
    update();
    int n = CHARS.length();
    // an odd number of cells that fits the width, the cursor in the middle one
    int cells = width / cellWidth;
    if (cells % 2 == 0) {
      cells--;
    }
    if (cells > n) {
      cells = (n % 2 == 0) ? n - 1 : n;
    }
    if (cells < 1) {
      cells = 1;
    }
    int half = cells / 2;
    int x0 = (GameConfig.screenWidth - cells * cellWidth) / 2;
    g.setFont(font);
    for (int k = -half; k <= half; k++) {
      int i = (cursor + k + n) % n;
      int x = x0 + (k + half) * cellWidth;
      g.setColor(k == 0 ? COLOR_SELECTED : COLOR_CELL);
      g.fillRect(x + 1, y + 1, cellWidth - 2, cellHeight - 2);
      g.setColor(COLOR_BORDER);
      g.drawRect(x + 1, y + 1, cellWidth - 3, cellHeight - 3);
      g.setColor(k == 0 ? COLOR_SELECTED_TEXT : COLOR_TEXT);
      g.drawChar(CHARS.charAt(i), x + cellWidth / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
    }
    if (cells < n) {
      // more characters on both sides
      g.setColor(COLOR_TEXT);
      g.drawString("<", x0 - 2, y + 4, Graphics.TOP | Graphics.RIGHT);
      g.drawString(">", x0 + cells * cellWidth + 2, y + 4, Graphics.TOP | Graphics.LEFT);
    }
  }
}
