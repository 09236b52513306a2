import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

import org.microemu.MIDletBridge;

// What the sound tests look at: MediaManager's private players and the players MicroEmulator
// has made (Manager.createPlayer registers each one with MIDletBridge), and the game's console.
final class SoundProbe {
  /**
   * Static, so every test class in the same JVM shares one buffer.
   */
  private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

  // copies System.out into a buffer (the game's Log writes there) and still prints it
  static void captureConsole() {
    final PrintStream original = System.out;
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) {
        // Game threads write here while a test reads or resets the buffer, so every access takes
        // the buffer's lock.
        synchronized (console) {
          console.write(b);
        }
        // The copy is made first, and the output still reaches the real console.
        original.write(b);
      }

      public void write(byte[] b, int off, int len) {
        synchronized (console) {
          console.write(b, off, len);
        }
        original.write(b, off, len);
      }
    }, true));
  }

  static String console() {
    synchronized (console) {
      return console.toString();
    }
  }

  static void clearConsole() {
    synchronized (console) {
      console.reset();
    }
  }

  // starts the MIDlet and goes to the main menu with YES (sound on) or NO (sound off)
  static void startAndAnswer(boolean sound) throws Exception {
    GameDriver.start();
    GameDriver.toMainMenu(sound);
  }

  // from the main menu: PLAY, STORY, the map (waits for it)
  static void toMap() throws Exception {
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitForScreen(38);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitForScreen(11);
  }

  // from the map: fire on the first level and through its intro texts until it is in play
  static void intoPlay() throws Exception {
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitForScreen(14);
    GameDriver.waitFor(new GameDriver.Condition() {
      public boolean holds() {
        try {
          int s = BubbleCanvas.screenState;
          // FIRE is pressed only while an intro screen (14 or 39) shows and no transition runs.
          if ((s == 14 || s == 39) && GameMidlet.gameScreen.transitionState == 0) {
            GameDriver.press(GameDriver.FIRE);
          }
          // Play counts as begun only when the ease is over and the game has drawn its first
          // frame.
          return (s == 18 || s == 20) && GameDriver.canvasInt("easeIndex") == 0
              && !StorySteps.game().firstFrame;
        } catch (Exception e) {
          // Condition.holds() cannot throw checked exceptions, so they are wrapped.
          throw new RuntimeException(e);
        }
      }
    }, 20000);
  }

  static Object get(Class<?> c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    // The fields read are private statics, so access must be forced.
    f.setAccessible(true);
    return f.get(null);
  }

  static Player musicPlayer() throws Exception {
    return (Player) get(MediaManager.class, "musicPlayer");
  }

  static Thread soundThread() throws Exception {
    return (Thread) get(MediaManager.class, "soundThread");
  }

  static String currentResource() throws Exception {
    return (String) get(MediaManager.class, "currentResource");
  }

  // every player that MicroEmulator's Manager.createPlayer has made and that is not closed
  @SuppressWarnings("unchecked")
  static List<Player> hostPlayers() throws Exception {
    synchronized (MIDletBridge.class) {
      // Returns a copy, so the caller's iteration does not see later changes by the host.
      return new ArrayList<Player>((List<Player>) get(MIDletBridge.class, "players"));
    }
  }

  // whether this machine's Java Sound has a Clip line for the placeholder WAVs' format
  // (MicroEmulator's WAV player plays through a Clip)
  static boolean clipLineAvailable() throws Exception {
    // The format of /p1.wav is taken for every effect file. A missing resource or an unreadable
    // file throws here.
    return AudioSystem.isLineSupported(new DataLine.Info(Clip.class,
        AudioSystem.getAudioInputStream(new java.io.BufferedInputStream(
            SoundProbe.class.getResourceAsStream("/p1.wav"))).getFormat()));
  }

  static int countWavPlayers() throws Exception {
    int n = 0;
    for (Player p : hostPlayers()) {
      // Only WAV players are counted, so MIDI music players made meanwhile do not count as an
      // effect.
      if ("audio/x-wav".equals(p.getContentType())) {
        n++;
      }
    }
    return n;
  }

  // after an effect's SoundThread has ended: it went through Manager.createPlayer. With a Clip line
  // MicroEmulator made a WAV player; with none (no sound device, as here) its WAV player read the
  // file, found no line and threw, and MediaManager logged that and went on.
  static void assertEffectReachedAPlayer(int wavPlayersBefore) throws Exception {
    String out = console();
    if (clipLineAvailable()) {
      // A player is compared against the count taken before, so only one made by this effect
      // passes.
      org.junit.Assert.assertTrue("Manager.createPlayer made a WAV player", countWavPlayers() > wavPlayersBefore);
      org.junit.Assert.assertFalse(out, out.contains("playSound Exception"));
    } else {
      org.junit.Assert.assertTrue(out, out.contains("playSound Exception"));
      org.junit.Assert.assertTrue(out,
          out.contains("No line matching interface Clip supporting format PCM_SIGNED 8000.0 Hz"));
    }
  }

  static boolean isStarted(Player p) {
    // Null counts as not started, so a missing player needs no separate check.
    return p != null && p.getState() == Player.STARTED;
  }

  static void waitUntil(GameDriver.Condition c) throws Exception {
    GameDriver.waitFor(c, 10000);
  }
}
