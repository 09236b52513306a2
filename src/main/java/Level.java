import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// TODO issue 3: the game itself
final class Level {
  static int[] unlockFlags = new int[4];
  static int[] figureState = new int[50];
  static int[] levelStars = new int[50];
  static int starKind;
  static Sprite starSprite;
  static int modeFlag;
  static int levelCode;

  Perls board;
  Player player = new Player();
  boolean achievementPending, arcadeMode, bombRain, bonusEarned, dirty, fieldChanged, firstFrame;
  int[] achievements = new int[12];
  int[] firstTryFlags = new int[50], levelAttempts = new int[50], levelBonus = new int[50], levelScores = new int[50],
      levelTimes = new int[50], medals = new int[50], unlocked = new int[50];
  int arcadeRestarts, arcadeTime, bestArcadeScore, chapter, subLevel, world, currentLevel, levelIndex, mode, perlsLeft,
      savedLevelA, savedLevelB, scrollOffset, slowMotionTime, stage, timeLeft, totalPerls, totalTicks;

  static int getLevelGroup(int level) { return 0; }
  static void formatTime(int t) { BubbleCanvas.timeBuffer.setLength(0); BubbleCanvas.timeBuffer.append(t); }
  static void deleteSavedGame(String name) { }
  static int getAchievementReward(int i) { return 0; }
  static void loadAssets() { }

  void addPoints(int n) { }
  void advanceLevel() { }
  boolean canPlaySelectedLevel() { return false; }
  void checkObjective() { }
  int countCompleted() { return 0; }
  int countMedals(int k) { return 0; }
  void countPop() { }
  void destroy() { }
  int getLevelIndex() { return levelIndex; }
  int getStarCost(int l) { return 0; }
  void initLevel() { }
  void loadGame(String name, boolean b) { }
  void onArcadeRestart() { }
  void onStoryRestart() { }
  void paint(Graphics g) { }
  int percentDone() { return 0; }
  void prepareArcade(int m) { }
  void prepareLevel() { }
  void resetPlayer() { }
  void resetStats() { }
  void resetStory() { }
  void saveGame(String name, boolean b) { }
  void selectLevel() { }
  void setInfoText(int l) { }
  void stepHorizontal(boolean b) { }
  void stepVertical(boolean b) { }
  int totalAttempts() { return 0; }
  int totalScore() { return 0; }
  int totalTime() { return 0; }
  boolean unlockAchievement(int i) { return false; }
  void updateGame() { }
  void updateMap() { }
}
