import java.util.Vector;

// Steps of the Achievement* tests
final class AchievementSteps {
  static final int E = Level.EMPTY;

  // play keeps transitionState 2, easeIndex 0
  static void await(final int screen) throws Exception {
    // Waits for the screen and for easeIndex 0, the end of its slide, for up to 20 seconds.
    GameDriver.waitFor(new GameDriver.Condition() {
      public boolean holds() {
        return GameDriver.screen() == screen && GameMidlet.gameScreen.easeIndex == 0;
      }
    }, 20000);
  }

  // from the map (11) through the intro (14, 39) into play (18)
  static void mapToPlay() throws Exception {
    await(11);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitFor(new GameDriver.Condition() {
      public boolean holds() {
        int s = GameDriver.screen();
        // Each intro screen is passed with FIRE only once its transition is over (transitionState
        // 0).
        if ((s == 14 || s == 39) && GameMidlet.gameScreen.transitionState == 0) {
          try {
            // holds() cannot throw the checked exceptions of press, so they are wrapped.
            GameDriver.press(GameDriver.FIRE);
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        }
        return s == 18 && GameMidlet.gameScreen.easeIndex == 0;
      }
    }, 20000);
  }

  // lays out the board's top rows (the rest emptied), shoots a perl of colour type straight up
  static void shoot(int[][] rows, int type) throws Exception {
    final Level p = BubbleCanvas.progress;
    GameDriver.waitFor(new GameDriver.Condition() {
      public boolean holds() {
        return !p.firstFrame; // it forgets keys pressed before it
      }
    }, 5000);
    Perls b = p.board;
    for (int r = 0; r < b.rows; r++) {
      for (int c = 0; c < b.cols; c++) {
        // Rows past those given are emptied; each given row needs b.cols entries.
        b.cells[r][c] = r < rows.length ? rows[r][c] : E;
      }
    }
    // The board takes in the cells set by hand before the shot.
    b.refreshPerlState();
    // An angle of 90 aims straight up.
    GameDriver.set(p, "aimAngle", Integer.valueOf(90));
    p.player.currentPerl = type;
    GameDriver.press(GameDriver.FIRE);
  }

  // the notice (24) of achievement i, slid in: its text; right soft back to play
  static void notice(final int i) throws Exception {
    GameDriver.waitFor(new GameDriver.Condition() {
      public boolean holds() {
        BubbleCanvas c = GameMidlet.gameScreen;
        // transitionState 0 means the notice has finished sliding in.
        return GameDriver.screen() == 24 && c.achievementIndex == i && c.transitionState == 0;
      }
    }, 20000);
    org.junit.Assert.assertEquals(text("TR" + i), banner());
    GameDriver.press(GameDriver.SOFT_RIGHT);
  }

  static String banner() {
    return GameDriver.joinLines((Vector) GameDriver.getStatic("Banner", "lines"));
  }

  static String text(String key) throws Exception {
    // Upper case, with each run of white space made one space, so the text can be compared with
    // the joined banner lines.
    return GameDriver.text("/en/m.cs", key).toUpperCase().replaceAll("\\s+", " ");
  }
}
