import java.util.Arrays;

// Steps of the Story tests; keys go through the host's event queue.
final class StorySteps {
  static final int E = Level.EMPTY;

  static void key(int code) throws Exception {
    GameDriver.hostPress(code);
  }

  // through PLAY and STORY: to the map, or to CONTINUE / NEW GAME
  static void toStory(boolean start) throws Exception {
    if (start) {
      GameDriver.start();
      GameDriver.toMainMenu(false);
    }
    key(GameDriver.FIRE);
    GameDriver.waitForScreen(38);
    key(GameDriver.FIRE);
  }

  // fires through the intro texts until play has run its first frame (which drops fire presses)
  static void fireIntoPlay() throws Exception {
    // FIRE goes only to an intro or instructions screen whose transition has ended; each poll
    // fires once more until play is reached.
    GameDriver.waitFor(new GameDriver.Condition() {
      public boolean holds() {
        int s = GameDriver.screen();
        if ((s == 14 || s == 39) && GameDriver.canvasInt("transitionState") == 0) {
          GameDriver.hostKey(GameDriver.FIRE, true);
          GameDriver.hostKey(GameDriver.FIRE, false);
        }
        // Play is screen 18 or 20 with its ease finished and its first frame done.
        return (s == 18 || s == 20) && GameDriver.canvasInt("easeIndex") == 0 && !game().firstFrame;
      }
    }, 20000);
    // Achievements marked 1 keep the achievement screen from opening.
    Arrays.fill(game().achievements, 1); // no achievement screen (24) in the way
  }

  // from the main menu: the levels before this one won with three stars and saved, then STORY,
  // CONTINUE, the map on this level, into play
  static void continueAt(int level) throws Exception {
    // For continueAt(30): stars for levels 0..29 are set to 3, currentLevel is set to 29, and
    // advanceLevel moves it to 30.
    Level saved = new Level();
    Arrays.fill(Level.levelStars, 0, level, 3);
    saved.currentLevel = level - 1;
    saved.advanceLevel(); // the map on the level
    toStory(false);
    GameDriver.waitForScreen(32);
    key(GameDriver.FIRE); // CONTINUE
    GameDriver.waitForScreen(11);
    key(GameDriver.FIRE);
    fireIntoPlay();
  }

  static void pause() throws Exception {
    key(GameDriver.SOFT_RIGHT);
    GameDriver.waitForScreen(9);
  }

  // a pause menu item: DOWN to it, FIRE
  static void select(int item) throws Exception {
    // Only DOWN is pressed, so an item above the cursor is reached only if DOWN wraps.
    while (GameDriver.canvasInt("selectedIndex") != item) {
      key(GameDriver.DOWN);
    }
    key(GameDriver.FIRE);
  }

  // pause menu: MENU, YES
  static void toMenu() throws Exception {
    // Item 2 is MENU; 23 asks for confirmation and SOFT_LEFT answers YES.
    select(2);
    GameDriver.waitForScreen(23);
    key(GameDriver.SOFT_LEFT);
    GameDriver.waitForScreen(3);
  }

  static Level game() {
    return BubbleCanvas.progress;
  }

  // rows from the top: '.' empty, '0'..'6' a colour
  static void board(String... rows) {
    Perls b = game().board;
    for (int r = 0; r < b.rows; r++) {
      for (int c = 0; c < b.cols; c++) {
        // A digit minus '0' gives its colour; '.' and rows past the last string become E. Each
        // string needs at least cols characters.
        b.cells[r][c] = r < rows.length && rows[r].charAt(c) != '.' ? rows[r].charAt(c) - '0' : E;
      }
    }
    // The cells were written directly, so the board's derived state is refreshed.
    b.refreshPerlState();
  }

  // shoots the colour at the cell's centre; waits until all has settled
  static void shoot(int colour, int row, int col) throws Exception {
    Perls b = game().board;
    Player p = game().player;
    // Even rows sit half a cell further left. With cellWidth 20 and gridLeft 0, (0,4) has its
    // centre at x 80 and (1,4) at x 90.
    int x = b.gridLeft - (row % 2 == 0 ? b.halfCellWidth : 0) + col * b.cellWidth + b.halfCellWidth;
    int y = b.gridTop + row * b.rowHeight + b.halfRowHeight;
    // The y difference is taken as posY - y because screen y grows downward, so 90 degrees aims
    // straight up. The angle is rounded to whole degrees.
    GameDriver.set(game(), "aimAngle", Integer.valueOf((int) Math.round(Math.toDegrees(Math.atan2(p.posY - y, x - p.posX)))));
    p.currentPerl = colour;
    // The shot count is taken before FIRE, so the wait cannot pass on the board as it stood before
    // the shot.
    final int shots = shots();
    key(GameDriver.FIRE);
    GameDriver.waitFor(new GameDriver.Condition() {
      public boolean holds() {
        Perls b = game().board;
        // Settled means: no shot in flight, an empty stack, no sweep pending and no explosions.
        return shots() > shots && game().player.shotState == 0 && b.stackSize == 0 && !b.needsSweep
            && IntList.size(b.explodeList) == 0;
      }
    }, 10000);
  }

  static int shots() {
    return ((Integer) GameDriver.get(game(), "shots")).intValue();
  }

  static int cell(int row, int col) {
    return game().board.cells[row][col];
  }
}
