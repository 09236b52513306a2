// The shooter at the bottom of the board: the perl in hand, its flight and the score.
final class Player {
  int score;
  int chain;
  int currentPerl = Level.EMPTY;
  int shotState;
  int timeLeft;
  int posX;
  int posY;

  void addScore(int n) {
    score += n;
  }

  /**
   * Only the shot state is cleared; score, chain and time carry over.
   */
  void reset() {
    shotState = 0;
  }
}
