/*
 * Keeps a pool of 64 particles in parallel arrays, one slot per index. A slot is free when its
 * lifetime is zero or less. The full spawn takes the first free slot and fills it. The other spawn
 * helpers then override its lifetime or sprite. draw() both moves and paints each live particle on
 * every call, so a particle's motion follows the paint rate. init() frees every slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// Short-lived sprites that move, fall and vanish: bubbles, bursts, sparks, debris, flying perls.
final class ParticleEffects {
  private static final int COUNT = 64;
  Sprite[] sprites = new Sprite[COUNT];
  int[] frames = new int[COUNT];
  int[] lifetimes = new int[COUNT];
  private int[] x = new int[COUNT];
  private int[] y = new int[COUNT];
  private int[] vx = new int[COUNT];
  private int[] vy = new int[COUNT];
  private int[] ax = new int[COUNT];
  private int[] ay = new int[COUNT];

  void init() {
    for (int i = 0; i < COUNT; i++) {
      lifetimes[i] = 0;
    }
  }

  // a free slot with the given motion, or -1 when all are in use; kind 5 is a star sparkle
  int spawn(int px, int py, int speedX, int speedY, int accX, int accY, int frame, int kind) {
    // The first free slot wins. When the pool is full the particle is dropped and -1 returned, so
    // callers check before writing to the arrays.
    for (int i = 0; i < COUNT; i++) {
      if (lifetimes[i] <= 0) {
        x[i] = px;
        y[i] = py;
        vx[i] = speedX;
        vy[i] = speedY;
        ax[i] = accX;
        ay[i] = accY;
        frames[i] = frame;
        sprites[i] = kind == 5 ? GameAssets.ssSprite : GameAssets.bubbleSprite;
        lifetimes[i] = 20;
        return i;
      }
    }
    return -1;
  }

  // a bubble that rises from (px, py)
  int spawn(int px, int py, int kind) {
    // With no acceleration the bubble keeps its start speed until its random lifetime ends or it
    // leaves the screen.
    int i = spawn(px, py, GameUtil.randomSigned(1), -1 - GameUtil.randomInt(3), 0, 0, GameUtil.randomInt(3), kind);
    if (i != -1) {
      lifetimes[i] = 15 + GameUtil.randomInt(20);
    }
    return i;
  }

  void addSplash(int px, int py) {
    spawn(px, py, 0);
  }

  void addBurst(int px, int py) {
    for (int k = 0; k < 3; k++) {
      // Vertical acceleration 1 makes each of the three pieces slow down, stop and then fall.
      spawn(px, py, GameUtil.randomSigned(3), -2 - GameUtil.randomInt(3), 0, 1, GameUtil.randomInt(3), 1);
    }
  }

  void addSpark(int px, int py) {
    int i = spawn(px, py, GameUtil.randomSigned(2), -GameUtil.randomInt(3), 0, 0, 0, 2);
    if (i != -1) {
      lifetimes[i] = 5;
    }
  }

  void addDebris(int px, int py, Sprite s) {
    int i = spawn(px, py, GameUtil.randomSigned(3), -3 - GameUtil.randomInt(3), 0, 1, GameUtil.randomInt(4), 3);
    if (i != -1) {
      sprites[i] = s;
    }
  }

  void draw(Graphics g) {
    for (int i = 0; i < COUNT; i++) {
      if (lifetimes[i] <= 0) {
        continue;
      }
      // Position moves with the old speed before the speed changes. With vy -2 and ay 1, y moves
      // -2, then -1, then 0, then falls.
      x[i] += vx[i];
      y[i] += vy[i];
      vx[i] += ax[i];
      vy[i] += ay[i];
      // The lifetime counts down before painting, so a slot with lifetime 20 is painted on at most
      // 20 calls.
      lifetimes[i]--;
      Sprite s = sprites[i];
      if (s == null || y[i] > GameConfig.screenHeight) {
        lifetimes[i] = 0;
        continue;
      }
      // The modulo keeps a random frame within the sprite's frames. For example, frame 3 on a
      // two-frame sprite shows frame 1.
      s.setFrame(frames[i] % s.getRawFrameCount());
      s.setPosition(x[i], y[i]);
      s.paint(g);
    }
  }
}
