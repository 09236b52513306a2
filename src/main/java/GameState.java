/**
 * Holds mutable per-game fields for input, position, score, energy and timing. setLevel resets
 * position and timers, addEnergy clamps energy and marks progress dirty, and clearInput drops held
 * keys.
 */
final class GameState {
  boolean pressedLeft;
  boolean pressedRight;
  boolean pressedFire;
  int tileCol;
  int tileRow;
  int frameIndex;
  int frameCount;
  int stepCount;
  int speedX;
  int speedY;
  int lives;
  int baseRow;
  int baseCol;
  int pixelX;
  int cellRow;
  int pixelY;
  int cellCol;
  int score;
  int phase;
  int timer;
  int delay;
  int level;
  int energy;
  int offsetX;
  int offsetY;
  int ticks = 0;

  final void setLevel(int v) {
    this.cellRow = this.baseRow;
    // Pixel position is the cell index times 16, so base row 3 gives 48.
    this.pixelX = this.cellRow << 4;
    this.cellCol = this.baseCol;
    this.pixelY = this.cellCol << 4;
    this.timer = 0;
    this.delay = 0;
    this.phase = 0;
    this.level = v;
  }

  final void addEnergy(int i) {
    this.energy += i;
    // The clamp keeps energy non-negative, so adding -5 to 3 yields 0 rather than -2.
    if (this.energy < 0) {
      this.energy = 0;
    }
    BubbleCanvas.progress.dirty = true;
  }

  final void clearInput() {
    this.pressedLeft = false;
    this.pressedRight = false;
    this.pressedFire = false;
    BubbleCanvas.resetKeys();
  }
}
