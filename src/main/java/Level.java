/*
 * Runs the game around one Perls board: a chapter map whose cursor (level = chapter * 10 + world *
 * 5 + subLevel) picks one of 50 levels, a story level or arcade game in play, and saved progress.
 * Play starts with prepareLevel or prepareArcade, which build the board and deal a shooter perl
 * and a next perl. updateGame then runs each frame: it turns the aim from the key mask, flies the
 * shot in fixed point with 8 fraction bits, updates the board and calls checkObjective. Once
 * ended, it waits for pending achievements and endTimer, then finish picks the next screen.
 * Progress goes to the "STATS" record store and a running arcade game to a named store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

//-------------------------------------------------------------
// The game: the story map of 50 levels, a level or an arcade game in play
// on the board (Perls), the shooter, and the saved progress ("STATS").
//-------------------------------------------------------------
final class Level {
  /**
   * Five chapters of ten shells, each chapter two map rows (world 0 and 1) of five.
   */
  static final int LEVELS = 50;
  /**
   * Marks both an empty board cell and "no perl" in the shooter, and is IntList's free slot.
   */
  static final int EMPTY = -1979;

  /**
   * Index 2 is set to 1 by prepareLevel from level 20 on.
   */
  static int[] unlockFlags = new int[4];
  /**
   * 1 while the level's figure jumps; paintShooter counts down GameConfig.figureJumpTimers and
   * sets it back to 0.
   */
  static int[] figureState = new int[LEVELS];
  /**
   * Per level: 0 while not yet won, otherwise 3 minus the kept medal.
   */
  static int[] levelStars = new int[LEVELS];
  static int starKind;
  static Sprite starSprite;
  /**
   * Each unit draws four aiming dots in paintShooter.
   */
  static int aimLine;
  static int levelCode;

  Perls board;
  Player player = new Player();

  boolean achievementPending, arcadeMode, bombRain, bonusEarned, dirty, fieldChanged, firstFrame;
  int[] achievements = new int[12];
  /**
   * 0 undecided, 1 won at the first try, -1 restarted or lost before a win.
   */
  int[] firstTryFlags = new int[LEVELS];
  int[] levelAttempts = new int[LEVELS];
  /**
   * 100 for a first-try win plus 150 for a time bonus, so 0, 100, 150 or 250.
   */
  int[] levelBonus = new int[LEVELS];
  int[] levelScores = new int[LEVELS];
  int[] levelTimes = new int[LEVELS];
  /**
   * 0 is the best medal, 2 the worst.
   */
  int[] medals = new int[LEVELS];
  int[] unlocked = new int[LEVELS];
  int arcadeGamesPlayed, arcadeTime, bestArcadeScore;
  int chapter, subLevel, world;
  int currentLevel, levelIndex, mode, stage;
  int perlsLeft, pickedChapter, pickedLevel, scrollOffset, slowMotionTime;
  int timePlayed, totalPerls, perlsPopped;

  // the shot and the level in play
  private int aimAngle = 90;
  /**
   * Pixels times 256.
   */
  private int shotX, shotY, shotVX, shotVY;
  /**
   * target is the catch count needed in falling mode, otherwise the shot count that still earns
   * medal 0.
   */
  private int shots, caught, target, timeLimit, frames, stagePoints, dropCounter, endTimer;
  private boolean ended, won, advanced;
  private int mapFrame;

  Level() {
    if (GameConfig.figureJumpTimers == null) {
      GameConfig.figureJumpTimers = new int[LEVELS];
    }
    loadProgress();
  }

  //----- levels -------------------------------------------------------

  // 0: cleared field, counted in perls shot; 1: timed; 2: falling perls caught ("fishes")
  static int getLevelGroup(int level) {
    // Level 35 gives chapter 3, group 2; level 19 gives group 1.
    int c = level / 10;
    return c == 1 ? 1 : c == 3 ? 2 : 0;
  }

  // the board's mode for a story level
  private static int boardMode(int level) {
    // Level 19 plays the falling mode while getLevelGroup still puts it in the timed group, so its
    // medal comes from time used.
    if (level == 19) {
      return 6;
    }
    switch (level / 10) {
      case 1: return 5;
      case 2: return 4;
      case 3: return 6;
      default: return 1;
    }
  }

  static int getAchievementReward(int i) {
    // Achievement 3 pays 500 + 300 = 800.
    return 500 + i * 100;
  }

  static void formatTime(int seconds) {
    // Writes into the shared BubbleCanvas.timeBuffer; 125 seconds becomes "2:05".
    StringBuffer b = BubbleCanvas.timeBuffer;
    b.setLength(0);
    b.append(seconds / 60).append(':');
    if (seconds % 60 < 10) {
      b.append('0');
    }
    b.append(seconds % 60);
  }

  // the digits drawn on the map's shells
  static void loadAssets() {
    GameAssets.nmsyImage = GameUtil.loadImage("/gui/nmsy.png");
    GameAssets.nmsyWidth = GameAssets.nmsyImage.getWidth();
    GameAssets.nmsyHeight = GameAssets.nmsyImage.getHeight();
  }

  int getLevelIndex() {
    return levelIndex;
  }

  private boolean isOpen(int level) {
    // The level == 0 test comes first so level 0 never reads levelStars[-1]; any other level opens
    // when it or the one before has stars.
    return level == 0 || levelStars[level] > 0 || levelStars[level - 1] > 0;
  }

  int countCompleted() {
    int n = 0;
    for (int i = 0; i < LEVELS; i++) {
      if (levelStars[i] > 0) {
        n++;
      }
    }
    return n;
  }

  int countMedals(int k) {
    int n = 0;
    for (int i = 0; i < LEVELS; i++) {
      if (levelStars[i] > 0 && medals[i] == k) {
        n++;
      }
    }
    return n;
  }

  int totalScore() {
    return sum(levelScores);
  }

  int totalAttempts() {
    return sum(levelAttempts);
  }

  int totalTime() {
    return sum(levelTimes);
  }

  // stars won out of all 150
  int percentDone() {
    // 75 stars give 7500 / 150 = 50.
    return sum(levelStars) * 100 / (3 * LEVELS);
  }

  private static int sum(int[] a) {
    int n = 0;
    for (int i = 0; i < a.length; i++) {
      n += a[i];
    }
    return n;
  }

  // the time bonus a won level earned (levelBonus holds it with the first try's 100, which a later
  // loss, flag -1, no longer tells)
  int getTimeBonus(int level) {
    return levelBonus[level] >= 150 ? 150 : 0;
  }

  //----- the map -------------------------------------------------------

  void initLevel() {
    int l = chapter * 10 + world * 5 + subLevel;
    // Walks forward from the cursor past won levels to the first unwon one, stopping at the last
    // level.
    while (l < LEVELS - 1 && levelStars[l] > 0) {
      l++;
    }
    moveTo(l);
  }

  private void moveTo(int l) {
    int oldChapter = chapter;
    chapter = l / 10;
    world = l % 10 / 5;
    subLevel = l % 5;
    currentLevel = l;
    // Only on the map screen (11) does a chapter change scroll and reload that chapter's images;
    // the offset starts a full screen away and updateMap shrinks it.
    if (oldChapter != chapter && BubbleCanvas.screenState == 11) {
      scrollOffset = oldChapter < chapter ? GameConfig.screenWidth : -GameConfig.screenWidth;
      GameAssets.loadStageImages(chapter);
      GameAssets.l0Image = GameUtil.loadImage("/l" + chapter + ".png");
    }
  }

  void stepHorizontal(boolean left) {
    // Stays in the row of five: left adds 4, which is -1 mod 5, so subLevel 0 goes to 4.
    moveTo(chapter * 10 + world * 5 + (subLevel + (left ? 4 : 1)) % 5);
  }

  void stepVertical(boolean up) {
    // Rows count over chapters, two each: up from chapter 1 world 0 (row 2) reaches row 1, chapter
    // 0 world 1; moves off rows 0 to 9 are ignored.
    int row = chapter * 2 + world + (up ? -1 : 1);
    if (row >= 0 && row < LEVELS / 5) {
      moveTo(row * 5 + subLevel);
    }
  }

  void setInfoText(int level) {
    // "LEVEL n", then the locked text for a closed level or the score for a won one, wrapped to
    // the chat bar width and centred.
    StringBuffer b = new StringBuffer(GameMidlet.localizer.cachedString("LEVEL"));
    b.append(' ').append(level + 1);
    if (!isOpen(level)) {
      b.append(" - ").append(GameMidlet.localizer.cachedString("AC_LOCKED"));
    } else if (levelStars[level] > 0) {
      b.append(" - ").append(levelScores[level]);
    }
    Banner.show(b.toString(), GameAssets.chatTileCount * GameAssets.chatTileWidth, GameAssets.chatHeight, 1);
  }

  boolean canPlaySelectedLevel() {
    return isOpen(chapter * 10 + world * 5 + subLevel);
  }

  void selectLevel() {
    currentLevel = chapter * 10 + world * 5 + subLevel;
    levelIndex = currentLevel;
  }

  void updateMap() {
    mapFrame++;
    if (scrollOffset != 0) {
      // Integer division takes the offset to 0: 240, 180, 135 and so on down to 1, then 0.
      scrollOffset = scrollOffset * 3 / 4;
    }
    if (mapFrame % 8 == 0) {
      // One rising bubble every 8 frames at a random x near the bottom.
      BubbleCanvas.bubbles.spawn(GameUtil.randomInt(GameConfig.screenWidth), GameConfig.screenHeight - 40, 0);
    }
  }

  private int shellX(int sub) {
    // Shells stand 64 px apart in a row; shellY puts the two world rows 130 px apart.
    return GameAssets.l0X + scrollOffset + 10 + sub * 64;
  }

  private int shellY(int w) {
    return GameAssets.l0Y + 60 + w * 130;
  }

  private void paintMap(Graphics g) {
    paintBackground(g);
    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    if (GameAssets.p1Image != null) {
      g.drawImage(GameAssets.p1Image, GameAssets.posLeftX, GameAssets.posTopY, 0);
    }
    if (GameAssets.p3Image != null) {
      g.drawImage(GameAssets.p3Image, GameAssets.posCenterX, GameAssets.posBottomY, 0);
    }
    g.drawImage(GameAssets.l0Image, GameAssets.l0X + scrollOffset, GameAssets.l0Y, 0);
    int selected = chapter * 10 + world * 5 + subLevel;
    for (int i = 0; i < 10; i++) {
      int l = chapter * 10 + i;
      int x = shellX(i % 5);
      // The selected shell rises 3 px for 10 of every 20 frames.
      int y = shellY(i / 5) + ((l == selected && mapFrame % 20 < 10) ? -3 : 0);
      boolean open = isOpen(l);
      g.drawImage(l == selected ? (open ? GameAssets.muslaOpenSelImage : GameAssets.muslaLockedSelImage)
          : (open ? GameAssets.muslaOpenImage : GameAssets.muslaLockedImage), x, y, 0);
      Localizer.drawDigits(g, "" + (l + 1), x + 8, y + 12);
      g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      for (int s = 0; s < 3; s++) {
        // Frame 0 for each star won, 1 for the rest: 2 stars give frames 0, 0, 1.
        GameAssets.starsSprite.setFrame(s < levelStars[l] ? 0 : 1);
        GameAssets.starsSprite.setPosition(x + 2 + s * GameAssets.starsWidth, y + 44);
        GameAssets.starsSprite.paint(g);
      }
    }
    for (int a = 0; a < 2; a++) {
      // The left arrow only past chapter 0, the right one only before chapter 4.
      if (a == 0 ? chapter > 0 : chapter < 4) {
        GameAssets.arrowSprite.setFrame(a);
        GameAssets.arrowSprite.setPosition(a == 0 ? 2 : GameConfig.screenWidth - GameAssets.arrowWidth - 2,
            GameAssets.l0Y - GameAssets.arrowHeight - 4);
        GameAssets.arrowSprite.paint(g);
      }
    }
    BubbleCanvas.bubbles.draw(g);
    GameAssets.paintChatBar(g, 8);
    GameMidlet.gameScreen.advanceTransition();
  }

  private static void paintBackground(Graphics g) {
    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    g.setColor(866662);
    g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    if (GameAssets.bgImage != null) {
      g.drawImage(GameAssets.bgImage, 0, 0, 0);
    }
    g.drawImage(GameAssets.bottomImage1, 0, GameAssets.bgHeight, 0);
    g.drawImage(GameAssets.bottomImage2, 0, GameConfig.screenHeight - GameAssets.bottomHeight2, 0);
  }

  //----- a level in play ---------------------------------------------------

  void resetPlayer() {
    player.score = 0;
    player.chain = 0;
    player.shotState = 0;
    player.currentPerl = EMPTY;
    player.posX = GameConfig.screenWidth / 2;
    // The shooter stands centred, 90 px above the bottom.
    player.posY = GameConfig.screenHeight - 90;
    aimAngle = 90;
    timePlayed = 0;
    perlsPopped = 0;
    shots = 0;
    caught = 0;
    frames = 0;
    stagePoints = 0;
    dropCounter = 0;
    slowMotionTime = 0;
    ended = false;
    won = false;
    advanced = false;
    firstFrame = true;
    GameMidlet.gameScreen.clearFloatingTexts();
    GameMidlet.gameScreen.clearSpriteEffects();
  }

  // a new board of 14 rows and 10 columns
  private void newBoard(int boardMode) {
    // The arrays are made once and reused by later boards; 140 is 14 rows times 10 columns.
    if (board == null) {
      board = new Perls();
      board.rows = 14;
      board.cols = 10;
      board.cells = new int[14][10];
      board.stackCells = new int[140];
      board.floodSet = new int[140];
      board.explodeList = new int[140];
      board.floodPath = new int[140];
      board.perlQueue = new int[140];
      board.levelTypes = new int[16];
      board.availableTypes = new int[16];
      board.bounceTimers = new int[10];
    }
    board.mode = boardMode;
    // Arcade boards always use level 0.
    board.level = arcadeMode ? 0 : currentLevel;
    board.bonusMode = arcadeMode;
    board.bombMode = false;
    board.hasEffects = false;
    board.needsCheck = false;
    board.autoFire = false;
    board.totalPerls = 0;
    board.comboCount = 0;
    board.comboTimer = 0;
    board.popStreak = 0;
    board.stackSize = 0;
    board.bonusTimer = -1;
    board.phase = 1;
    board.reset();
    IntList.clear(board.levelTypes);
    IntList.clear(board.availableTypes);
  }

  private void dealPerls() {
    board.resetBonusCountdown();
    // Called twice so the shooter holds one perl and nextPerl another.
    board.prepareNextPerl();
    player.currentPerl = board.nextPerl;
    board.prepareNextPerl();
    fieldChanged = true;
  }

  void prepareLevel() {
    arcadeMode = false;
    levelIndex = currentLevel;
    int l = currentLevel;
    int bm = boardMode(l);
    newBoard(bm);
    unlockFlags[2] = l >= 20 ? 1 : 0;
    if (l < 30) {
      starKind = 0;
    }
    timeLimit = 0;
    // Falling mode: level 35 gives spawnY 2 and 13 catches, level 19 gives 6 and 17, each in 100
    // seconds.
    if (bm == 6) {
      board.spawnY = 2 + l % 5;
      target = 8 + l % 10;
      timeLimit = 100;
    } else if (bm == 5) {
      // Timed levels: world 1, subLevel 2 fills with (5, 4, 0) and gives 130 seconds.
      board.fillRandom(4 + world, 3 + world, 0);
      timeLimit = 150 - subLevel * 10;
    } else {
      // Bombs from level 40, effects from 45.
      board.bombMode = l >= 40;
      board.hasEffects = l >= 45;
      if (bm == 4) {
        board.resetShiftTimer();
      }
      board.loadLevel(l);
    }
    player.timeLeft = timeLimit;
    dealPerls();
    // Outside falling mode the target is half the board's perls, at least 10: 36 perls give 18.
    target = bm == 6 ? target : Math.max(10, board.perlCount / 2);
  }

  // a restart (or a loss): no later win of this level counts as at the first try
  void onStoryRestart() {
    firstTryFlags[currentLevel] = -1;
  }

  // the arcade game of the given mode, from its first stage
  void prepareArcade(int m) {
    mode = m;
    arcadeMode = true;
    stage = 1;
    bombRain = false;
    timeLimit = 0;
    // Arcade modes 0, 1 and 2 play board modes 3, 5 and 6.
    newBoard(m == 0 ? 3 : m == 1 ? 5 : 6);
    board.queueSize = 30;
    board.typeCount = 3;
    startStage();
    dealPerls();
  }

  private void startStage() {
    stagePoints = 0;
    caught = 0;
    if (mode == 0) {
      board.reset();
      board.startLevel();
      copyQueue();
    } else if (mode == 1) {
      board.reset();
      // The second argument grows by one every two stages up to 7: stage 1 gives 3, stage 8 gives
      // 7.
      board.fillRandom(4, Math.min(7, 3 + stage / 2), 0);
      board.bonusTimer = 10;
      // time attack: each stage against the clock (clock perls give ten seconds more)
      timeLimit = 90;
      player.timeLeft = timeLimit;
    } else {
      board.phase = 2;
      // The drop interval falls 200 per stage down to 600: stage 3 gives 1600; every fourth stage
      // rains bombs.
      board.dropInterval = Math.max(600, 2200 - stage * 200);
      bombRain = stage % 4 == 0;
    }
  }

  void onArcadeRestart() {
    arcadeGamesPlayed++;
    deleteSavedGame("ARCADE");
    saveProgress();
  }

  void addPoints(int n) {
    stagePoints += n;
  }

  void countPop() {
    // the 1000th perl popped in this game (while another notice waits, the next pop unlocks it)
    if (++perlsPopped >= 1000 && GameMidlet.gameScreen.achievementDelay <= 0) {
      unlockAchievement(2);
    }
    if (arcadeMode) {
      // Only arcade pops add to the saved lifetime count.
      totalPerls++;
    }
  }

  void updateGame() {
    if (ended) {
      // an achievement earned by the last shot shows its notice (screen 24) before the level ends
      if (GameMidlet.gameScreen.achievementDelay <= 0 && !unlockEarned() && --endTimer == 0) {
        finish();
      }
      board.update();
      return;
    }
    if (firstFrame) {
      // fire presses made before play (on the intro and menus) do not shoot
      firstFrame = false;
      // FIRE_PRESSED is bit 8 of the MIDP key states, so masking to 0xFF drops fire and every
      // higher key bit.
      BubbleCanvas.keyMask &= 0xFF;
    }
    // 33 frames count as one second of play and of the clock.
    if (++frames % 33 == 0) {
      timePlayed++;
      if (arcadeMode) {
        arcadeTime++;
      }
      if (timeLimit > 0 && player.timeLeft > 0) {
        player.timeLeft--;
      }
    }
    if (board.mode == 3) {
      // Perls the board popped from cells are taken out of the queue before the shot and update,
      // and copyQueue writes the queue back after.
      collectPops();
    }
    aim();
    if (player.shotState != 0) {
      fly();
    }
    // Timed mode drops a perl into a random column every 160 frames in the story, and in arcade
    // every 130 - 10 * stage frames, at least 30.
    if (board.mode == 5 && ++dropCounter >= (arcadeMode ? Math.max(30, 130 - stage * 10) : 160)) {
      dropCounter = 0;
      board.dropPerl(GameUtil.randomInt(board.cols));
    }
    if (slowMotionTime > 0) {
      // While slow motion lasts, the board updates only on even frames.
      slowMotionTime -= 30;
    }
    if (slowMotionTime <= 0 || frames % 2 == 0) {
      board.update();
    }
    if (board.mode == 3) {
      copyQueue();
    }
    if (fieldChanged) {
      fieldChanged = false;
      // Counting all cells is done only after the field changed.
      perlsLeft = 0;
      for (int r = 0; r < board.rows; r++) {
        for (int c = 0; c < board.cols; c++) {
          if (board.cells[r][c] != EMPTY) {
            perlsLeft++;
          }
        }
      }
    }
    if (arcadeMode && player.score >= 50000 && GameMidlet.gameScreen.achievementDelay <= 0) {
      unlockAchievement(10);
    }
    checkObjective();
  }

  private void aim() {
    int keys = BubbleCanvas.keyMask;
    // Left and right turn 3 degrees a frame, up and down 1; a larger angle aims further left.
    if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
      aimAngle += 3;
    }
    if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
      aimAngle -= 3;
    }
    if ((keys & GameCanvas.UP_PRESSED) != 0) {
      aimAngle++;
    }
    if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
      aimAngle--;
    }
    aimAngle = Math.max(10, Math.min(170, aimAngle));
    // Any key bit from FIRE_PRESSED up fires; clearing it makes one press give one shot.
    if (keys >= GameCanvas.FIRE_PRESSED) {
      BubbleCanvas.keyMask &= 0xFF;
      if (player.shotState == 0 && player.currentPerl != EMPTY) {
        player.shotState = 1;
        shots++;
        shotX = player.posX << 8;
        shotY = player.posY << 8;
        // Speed is 12 px a frame in 8.8 fixed point: at 90 degrees cos is 0 and shotVY is -12 *
        // 256.
        shotVX = GameUtil.cos(aimAngle) * 12;
        shotVY = -GameUtil.sin(aimAngle) * 12;
      }
    }
  }

  private int cellX(int r, int c) {
    // Centre of a cell: even rows start half a cell further left, plus the row's shift offset.
    return board.gridLeft - (r % 2 == 0 ? board.halfCellWidth : 0) + c * board.cellWidth + board.getShiftOffset(r)
        + board.halfCellWidth;
  }

  private int cellY(int r) {
    return board.gridTop + r * board.rowHeight + board.halfRowHeight;
  }

  // moves the shot in four small steps, off the walls, until it meets the field
  private void fly() {
    int left = board.gridLeft, right = board.gridRight - board.halfCellWidth;
    for (int step = 0; step < 4 && player.shotState != 0; step++) {
      // Four quarter steps, each tested, keep a fast shot from passing through a cell; the loop
      // stops once the shot ends.
      shotX += shotVX / 4;
      shotY += shotVY / 4;
      int x = shotX >> 8, y = shotY >> 8;
      if (x < left || x > right) {
        shotVX = -shotVX;
        // The shot is put back on the wall and its x speed reversed.
        shotX = (x < left ? left : right) << 8;
      }
      if (board.mode == 6) {
        catchFalling(x, y);
      } else {
        hitField(x, y);
      }
    }
  }

  /**
   * In falling mode row 0 of cells holds each column's perl type, row 1 its x and row 2 its y
   * times 4; a shot leaving the top just ends.
   */
  private void catchFalling(int x, int y) {
    if (y < 0) {
      endShot();
      return;
    }
    int type = Perls.baseType(player.currentPerl);
    int[][] cells = board.cells;
    for (int i = 0; i < board.cols; i++) {
      int fx = cells[1][i] + board.halfCellWidth, fy = (cells[2][i] >> 2) + board.halfRowHeight;
      if (cells[0][i] == EMPTY || Math.abs(fx - x) >= board.cellWidth || Math.abs(fy - y) >= board.cellWidth) {
        continue;
      }
      // The first perl within a cell width on both axes decides: a same base type or any type of 7
      // or more catches it, anything else resets the chain.
      if (cells[0][i] == type || cells[0][i] >= 7 || type >= 7) {
        cells[0][i] = EMPTY;
        caught++;
        countPop();
        player.chain++;
        // Points grow with the chain: the third catch in a row gives 30.
        int points = 10 * player.chain;
        player.addScore(points);
        addPoints(points);
        GameMidlet.gameScreen.addFloatingNumber(fx, fy, points);
        BubbleCanvas.bubbles.addBurst(fx, fy);
        BubbleCanvas.media.playTapSound();
      } else {
        player.chain = 0;
        BubbleCanvas.bubbles.addSplash(fx, fy);
      }
      endShot();
      return;
    }
  }

  private void hitField(int x, int y) {
    int hitR = -1, hitC = -1;
    // A hit is within 7/8 of a cell width; the box test skips the multiply for far cells.
    int limit = board.cellWidth * 7 / 8;
    for (int r = 0; r < board.rows && hitR < 0; r++) {
      for (int c = 0; c < board.cols; c++) {
        if (board.cells[r][c] != EMPTY && Math.abs(cellX(r, c) - x) < limit && Math.abs(cellY(r) - y) < limit
            && dist2(cellX(r, c) - x, cellY(r) - y) < limit * limit) {
          hitR = r;
          hitC = c;
          break;
        }
      }
    }
    // No hit and still below the top row: the shot flies on.
    if (hitR < 0 && y > board.gridTop + board.halfRowHeight) {
      return;
    }
    int type = player.currentPerl;
    if (board.mode == 3) {
      if (hitR >= 0) {
        // The zuma queue has one slot per cell, row * cols + column; the shot's type is inserted
        // there.
        int slot = hitR * board.cols + hitC;
        board.insertQueueSlot(slot);
        board.perlQueue[slot] = type;
        board.addToStack(slot);
        afterShot(board.stackSize > 0);
      }
      endShot();
      return;
    }
    if (hitR >= 0 && board.cells[hitR][hitC] >= 100 && board.cells[hitR][hitC] < 500) {
      board.damageCell(hitR, hitC, board.getShiftOffset(hitR));
    }
    // the free cell next to the hit one (or in the top row) nearest to the shot
    int bestR = -1, bestC = -1, best = Integer.MAX_VALUE;
    // With a hit, the rows next to it are searched; without one, only the top row.
    int r0 = hitR < 0 ? 0 : Math.max(0, hitR - 1), r1 = hitR < 0 ? 0 : Math.min(board.rows - 1, hitR + 1);
    for (int r = r0; r <= r1; r++) {
      for (int c = 0; c < board.cols; c++) {
        int d = dist2(cellX(r, c) - x, cellY(r) - y);
        // Next to a hit the cell must be nearer than 5/4 of a cell width, as 25/16 of its square.
        if (board.cells[r][c] == EMPTY && d < best && (hitR < 0 || d < 25 * board.cellWidth * board.cellWidth / 16)) {
          best = d;
          bestR = r;
          bestC = c;
        }
      }
    }
    if (bestR >= 0) {
      board.lastHitCol = hitC < 0 ? bestC : hitC;
      board.placePerl(bestR, bestC, hitR < 0 ? bestR : hitR, hitC < 0 ? bestC : hitC, type);
      afterShot(board.stackSize > 0);
      fieldChanged = true;
      // A perl stuck in the bottom row with nothing to pop sets needsCheck, which checkObjective
      // takes as a loss.
      if (bestR == board.rows - 1 && board.stackSize == 0) {
        board.needsCheck = true;
      }
    }
    endShot();
  }

  private static int dist2(int dx, int dy) {
    return dx * dx + dy * dy;
  }

  private void afterShot(boolean popped) {
    player.chain = popped ? player.chain + 1 : 0;
  }

  private void endShot() {
    player.shotState = 0;
    // The next perl moves into the shooter and a new next one is drawn.
    player.currentPerl = board.nextPerl;
    board.prepareNextPerl();
    board.pickNextTypes();
  }

  // the zuma queue is drawn and shot at through cells, cols slots to a row: a cell that the
  // board's paint popped since the queue was last copied there leaves the queue too
  private void copyQueue() {
    // The queue's 140 slots fill every cell.
    for (int i = 0; i < board.perlQueue.length; i++) {
      board.cells[i / board.cols][i % board.cols] = board.perlQueue[i];
    }
  }

  private void collectPops() {
    int[] q = board.perlQueue;
    for (int i = 0; i < q.length; i++) {
      if (board.cells[i / board.cols][i % board.cols] == EMPTY) {
        q[i] = EMPTY;
      }
    }
  }

  // is the level won or lost, or (arcade) the stage cleared?
  void checkObjective() {
    // Nothing is judged while a shot is in flight.
    if (ended || player.shotState != 0) {
      return;
    }
    boolean settled = board.stackSize == 0 && IntList.size(board.explodeList) == 0;
    boolean lost = board.needsCheck || (timeLimit > 0 && player.timeLeft <= 0);
    boolean cleared;
    if (board.mode == 6) {
      // In arcade the catch goal grows with the stage: stage 3 needs 16.
      cleared = caught >= (arcadeMode ? 10 + stage * 2 : target);
    } else if (board.mode == 3) {
      cleared = IntList.size(board.perlQueue) == 0;
    } else {
      cleared = settled && board.topFilledRow() == -1;
    }
    // An arcade stage passes when cleared, or in mode 5 at 4000 points per stage; in mode 5 a
    // points pass keeps the field and only resets points and the clock.
    if (arcadeMode && !lost && (cleared || (board.mode == 5 && stagePoints >= 4000 * stage))) {
      stage++;
      if (mode == 0 || cleared) {
        startStage();
      } else {
        stagePoints = 0;
        player.timeLeft = timeLimit;
      }
      GameMidlet.gameScreen.addSpriteEffect(0, 0, GameAssets.slbSprite);
      return;
    }
    if (lost || (cleared && settled)) {
      ended = true;
      won = !lost;
      // Frames to wait before finish: 45 after a loss, 20 after a win.
      endTimer = lost ? 45 : 20;
      if (board.mode == 6 && lost) {
        board.needsCheck = false;
      }
      if (won && !arcadeMode) {
        recordWin();
      }
    }
  }

  // a story win's result, kept when the level ends (its achievements come before the result screen)
  private void recordWin() {
    int l = currentLevel;
    int group = getLevelGroup(l);
    int medal;
    if (group == 1) {
      // Time used in thirds of the limit: limit 150 with 90 left is 60 used, over 50 but at most
      // 100, so medal 1.
      int used = timeLimit - player.timeLeft;
      medal = used <= timeLimit / 3 ? 0 : used <= timeLimit * 2 / 3 ? 1 : 2;
    } else {
      // With target 18, up to 18 shots give medal 0, up to 27 medal 1, more medal 2.
      medal = shots <= target ? 0 : shots <= target * 3 / 2 ? 1 : 2;
    }
    // Falling-group levels keep catches instead of shots.
    levelAttempts[l] = group == 2 ? caught : shots;
    levelTimes[l] = timePlayed;
    // Stays 1 once set; becomes 1 only when the level had no stars and no restart; otherwise 0, so
    // a -1 turns to 0 after a win.
    firstTryFlags[l] = firstTryFlags[l] == 1 || levelStars[l] == 0 && firstTryFlags[l] == 0 ? 1 : 0;
    // First try with 80 of 150 seconds left: 100 + 150 = 250.
    levelBonus[l] = 100 * firstTryFlags[l] + (timeLimit > 0 && player.timeLeft * 2 > timeLimit ? 150 : 0);
    levelScores[l] = player.score + levelBonus[l];
    // The best medal of all wins is kept, and stars follow it.
    medals[l] = levelStars[l] > 0 ? Math.min(medals[l], medal) : medal;
    levelStars[l] = 3 - medals[l];
  }

  // what the story win earns, one achievement at a time so that each shows its notice
  private boolean unlockEarned() {
    // unlockAchievement returns false for one already had, so the || moves on to the next; at most
    // one unlocks per call.
    return won && !arcadeMode && (firstTryFlags[currentLevel] == 1 && unlockAchievement(4)
        || countMedals(0) >= 10 && unlockAchievement(5) || currentLevel == 29 && unlockAchievement(8));
  }

  private void finish() {
    // Arcade games always count as played, keep the best score, drop the saved game and show
    // screen 19.
    if (arcadeMode) {
      arcadeGamesPlayed++;
      if (player.score > bestArcadeScore) {
        bestArcadeScore = player.score;
      }
      deleteSavedGame("ARCADE");
      saveProgress();
      GameMidlet.gameScreen.switchScreen(19);
      return;
    }
    if (!won) {
      // A loss marks the level as not first-try and shows screen 22; a win saves and shows screen
      // 21.
      onStoryRestart();
      GameMidlet.gameScreen.switchScreen(22);
      return;
    }
    if (currentLevel == LEVELS - 1) {
      bonusEarned = true;
    }
    saveProgress();
    GameMidlet.gameScreen.switchScreen(21);
  }

  // after a win: the next level is the one to play and the map's cursor stands on it
  void advanceLevel() {
    // advanced, cleared by resetPlayer, lets a win move the cursor only once.
    if (!advanced && currentLevel < LEVELS - 1) {
      advanced = true;
      moveTo(currentLevel + 1);
      saveProgress();
    }
  }

  boolean unlockAchievement(int i) {
    if (achievements[i] != 0) {
      return false;
    }
    achievements[i] = 1;
    achievementPending = true;
    BubbleCanvas canvas = GameMidlet.gameScreen;
    canvas.achievementIndex = i;
    canvas.tipText = GameMidlet.localizer.cachedString("ACHIEVEMENTS");
    if (BubbleCanvas.screenState == 18 || BubbleCanvas.screenState == 20) {
      // On screens 18 and 20 the notice waits 1500 before showing.
      canvas.achievementDelay = 1500;
    }
    saveProgress();
    return true;
  }

  //----- drawing --------------------------------------------------------

  void paint(Graphics g) {
    int s = BubbleCanvas.screenState;
    // Screens 11 to 13 show the map.
    if (s == 11 || s == 12 || s == 13) {
      paintMap(g);
      return;
    }
    paintBackground(g);
    if (board.mode == 6) {
      Sprite p = GameAssets.perlsSprite;
      for (int i = 0; i < board.cols; i++) {
        if (board.cells[0][i] != EMPTY) {
          p.setFrame(frameOf(board.cells[0][i]));
          // Falling perls are drawn from the cell rows: type, x, and y divided by 4.
          p.setPosition(board.cells[1][i], board.cells[2][i] >> 2);
          p.paint(g);
        }
      }
    } else {
      board.paint(g);
    }
    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    paintShooter(g);
    BubbleCanvas.bubbles.draw(g);
    GameMidlet.gameScreen.drawSpriteEffects(g);
    GameMidlet.gameScreen.drawFloatingTexts(g);
    paintHud(g);
  }

  private static int frameOf(int type) {
    // Sprite frame is the base type mod 17.
    return Perls.baseType(type) % 17;
  }

  private void paintShooter(Graphics g) {
    Sprite fig = starKind != 0 && starSprite != null ? starSprite : GameAssets.starSprite;
    int li = levelIndex;
    int jump = 0;
    if (figureState[li] == 1) {
      // Jump height is the timer mod 20, halved, so 0 to 9 px, with the timer counted down each
      // paint.
      jump = (GameConfig.figureJumpTimers[li] % 20) / 2;
      if (--GameConfig.figureJumpTimers[li] <= 0) {
        figureState[li] = 0;
      }
    }
    // The figure's animation moves one frame every 4 frames.
    fig.setFrame((int) (BubbleCanvas.frameCount / 4 % fig.getRawFrameCount()));
    fig.setPosition(player.posX - fig.getWidth() / 2, player.posY + 20 - jump);
    fig.paint(g);
    // the pointer, and with aimLine 1 or 2 a short or long line of dots along the aim
    Sprite ptr = GameAssets.ptrSprite;
    // Pointer frame 0 at 170 degrees, 4 at 90, 8 at 10.
    ptr.setFrame((170 - aimAngle) * 9 / 161);
    ptr.setPosition(player.posX - ptr.getWidth() / 2 + (GameUtil.cos(aimAngle) * 40 >> 8),
        player.posY - ptr.getHeight() / 2 - (GameUtil.sin(aimAngle) * 40 >> 8));
    ptr.paint(g);
    // Dots run 18 px apart from 58 px out: aimLine 1 draws 4, aimLine 2 draws 8.
    for (int d = 1; d <= aimLine * 4; d++) {
      GameAssets.bubbleSprite.setFrame(0);
      GameAssets.bubbleSprite.setPosition(player.posX + (GameUtil.cos(aimAngle) * (40 + d * 18) >> 8),
          player.posY - (GameUtil.sin(aimAngle) * (40 + d * 18) >> 8));
      GameAssets.bubbleSprite.paint(g);
    }
    Sprite p = GameAssets.perlsSprite;
    int half = GameAssets.perlsHalfWidth;
    if (player.currentPerl != EMPTY) {
      p.setFrame(frameOf(player.currentPerl));
      if (player.shotState != 0) {
        p.setPosition((shotX >> 8) - half, (shotY >> 8) - half);
      } else {
        p.setPosition(player.posX - half, player.posY - half);
      }
      p.paint(g);
    }
    if (board.nextPerl != EMPTY) {
      p.setFrame(frameOf(board.nextPerl));
      p.setPosition(player.posX + 50, player.posY + 10);
      p.paint(g);
    }
  }

  private void paintHud(Graphics g) {
    // The image font's glyph order is set before the digits are drawn.
    Localizer.glyphChars = "0123456789:O";
    Localizer.drawImageText(g, GameAssets.sfImage, "" + player.score, 6, 6);
    String right;
    if (timeLimit > 0) {
      formatTime(player.timeLeft);
      right = BubbleCanvas.timeBuffer.toString();
    } else {
      // Without a clock the right corner shows the arcade stage or the 1-based level.
      right = "" + (arcadeMode ? stage : currentLevel + 1);
    }
    // Right-aligned, one frame width per character.
    Localizer.drawImageText(g, GameAssets.sfImage, right,
        GameConfig.screenWidth - 6 - right.length() * GameAssets.sfFrameWidth, 6);
    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
  }

  //----- saved progress and the saved arcade game --------------------------

  void resetStory() {
    // Achievements and arcade statistics are kept; resetStats clears those.
    for (int i = 0; i < LEVELS; i++) {
      levelStars[i] = 0;
      levelScores[i] = 0;
      levelBonus[i] = 0;
      levelAttempts[i] = 0;
      levelTimes[i] = 0;
      medals[i] = 0;
      firstTryFlags[i] = 0;
    }
    bonusEarned = false;
    chapter = world = subLevel = 0;
    currentLevel = levelIndex = 0;
    saveProgress();
  }

  void resetStats() {
    for (int i = 0; i < achievements.length; i++) {
      achievements[i] = 0;
    }
    totalPerls = arcadeTime = arcadeGamesPlayed = bestArcadeScore = 0;
  }

  /**
   * A store that is missing or cannot be deleted is ignored.
   */
  static void deleteSavedGame(String name) {
    try {
      RecordStore.deleteRecordStore(name);
    } catch (Exception e) {
    }
  }

  private static void write(String name, byte[] data) {
    try {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      try {
        int id = rs.addRecord(data, 0, data.length);
        // Each save adds a record and deletes the one before, so the store holds just the newest.
        if (id > 1) {
          rs.deleteRecord(id - 1); // the one written before, kept until this one is in
        }
      } finally {
        rs.closeRecordStore();
      }
    } catch (Exception e) {
      Log.debug("save " + name + ": " + e);
    }
  }

  private static DataInputStream read(String name) {
    try {
      RecordStore rs = RecordStore.openRecordStore(name, false);
      // The next id minus one is the newest record, the only one write leaves.
      byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
      rs.closeRecordStore();
      return new DataInputStream(new ByteArrayInputStream(data));
    } catch (Exception e) {
      // Any failure, a missing store included, returns null and callers load nothing.
      return null;
    }
  }

  private static void writeInts(DataOutputStream out, int[] a) throws Exception {
    for (int i = 0; i < a.length; i++) {
      out.writeInt(a[i]);
    }
  }

  private static void readInts(DataInputStream in, int[] a) throws Exception {
    for (int i = 0; i < a.length; i++) {
      a[i] = in.readInt();
    }
  }

  private void saveProgress() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The order must match loadProgress; arrays go out at their full lengths, so a length change
      // breaks older saves.
      out.writeInt(chapter * 10 + world * 5 + subLevel);
      writeInts(out, levelStars);
      writeInts(out, levelScores);
      writeInts(out, levelBonus);
      writeInts(out, levelAttempts);
      writeInts(out, levelTimes);
      writeInts(out, medals);
      writeInts(out, firstTryFlags);
      writeInts(out, achievements);
      out.writeBoolean(bonusEarned);
      out.writeInt(totalPerls);
      out.writeInt(arcadeTime);
      out.writeInt(arcadeGamesPlayed);
      out.writeInt(bestArcadeScore);
      write("STATS", bytes.toByteArray());
    } catch (Exception e) {
      Log.debug("saveProgress: " + e);
    }
  }

  private void loadProgress() {
    DataInputStream in = read("STATS");
    if (in == null) {
      return;
    }
    try {
      int l = in.readInt();
      chapter = l / 10;
      world = l % 10 / 5;
      subLevel = l % 5;
      currentLevel = l;
      readInts(in, levelStars);
      readInts(in, levelScores);
      readInts(in, levelBonus);
      readInts(in, levelAttempts);
      readInts(in, levelTimes);
      readInts(in, medals);
      readInts(in, firstTryFlags);
      readInts(in, achievements);
      bonusEarned = in.readBoolean();
      totalPerls = in.readInt();
      arcadeTime = in.readInt();
      arcadeGamesPlayed = in.readInt();
      bestArcadeScore = in.readInt();
    } catch (Exception e) {
      Log.debug("loadProgress: " + e);
    }
  }

  // the running arcade game (story is false: only arcade games are saved)
  void saveGame(String name, boolean story) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The order must match loadGame.
      out.writeInt(mode);
      out.writeInt(stage);
      out.writeInt(player.score);
      out.writeInt(player.currentPerl);
      out.writeInt(board.nextPerl);
      out.writeInt(perlsPopped);
      out.writeInt(timePlayed);
      out.writeInt(board.queueSize);
      out.writeInt(board.typeCount);
      out.writeInt(board.shiftCount);
      out.writeInt(caught);
      out.writeInt(stagePoints);
      out.writeInt(player.timeLeft);
      for (int r = 0; r < board.rows; r++) {
        writeInts(out, board.cells[r]);
      }
      writeInts(out, board.perlQueue);
      write(name, bytes.toByteArray());
    } catch (Exception e) {
      Log.debug("saveGame: " + e);
    }
  }

  void loadGame(String name, boolean story) {
    DataInputStream in = read(name);
    if (in == null) {
      return;
    }
    try {
      // prepareArcade rebuilds the board at stage 1; only mode 2 reruns startStage for the saved
      // stage's drop interval and bomb rain, since for modes 0 and 1 it would reset the board
      // whose cells are read below.
      prepareArcade(in.readInt());
      stage = in.readInt();
      if (mode == 2) {
        startStage();
      }
      player.score = in.readInt();
      player.currentPerl = in.readInt();
      board.nextPerl = in.readInt();
      perlsPopped = in.readInt();
      timePlayed = in.readInt();
      board.queueSize = in.readInt();
      board.typeCount = in.readInt();
      board.shiftCount = in.readInt();
      caught = in.readInt();
      stagePoints = in.readInt();
      player.timeLeft = in.readInt();
      for (int r = 0; r < board.rows; r++) {
        readInts(in, board.cells[r]);
      }
      readInts(in, board.perlQueue);
      // After the cells and queue are back, levelTypes is refilled from the board's available
      // types.
      board.refreshPerlState();
      IntList.clear(board.levelTypes);
      IntList.addAll(board.levelTypes, board.availableTypes);
      fieldChanged = true;
    } catch (Exception e) {
      Log.debug("loadGame: " + e);
    }
  }

  // leaving to the main menu: the board and the level's figure go
  void destroy() {
    // The board and the level's figure sprite are released; progress is saved.
    board = null;
    starSprite = null;
    saveProgress();
  }
}
