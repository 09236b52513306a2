import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Sound on: the real MIDlet started headless, YES to the sound question (left soft key).
// The menu music, the effects of a pop and of the combo banners, the options'
// MUSIC switch and leaving the game. SoundOffTest answers NO, SoundStoryTest goes to the map and a level.
// With no sound device (as here) MicroEmulator still makes the MIDI player (it has no sequencer, so it
// plays nothing, but it is realized, prefetched, started and stopped), while its WAV player reads the
// file and then finds no Clip line: Manager.createPlayer throws IllegalArgumentException, which
// MediaManager catches and logs. step2 checks for that log on such a machine and for a made player elsewhere.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
  @BeforeClass
  public static void startWithSound() throws Exception {
    SoundProbe.captureConsole();
    SoundProbe.startAndAnswer(true);
  }

  // YES switches music and effects on, and the main menu starts its music.
  @Test
  public void step1_yesSwitchesSoundOnAndTheMenuPlaysItsMusic() throws Exception {
    assertTrue("music on", MediaManager.musicEnabled);
    assertTrue("effects on", MediaManager.soundEnabled);
    // The music may start only after the menu appears, so this waits instead of checking at once.
    SoundProbe.waitUntil(new GameDriver.Condition() {
      public boolean holds() {
        try {
          return SoundProbe.isStarted(SoundProbe.musicPlayer());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
    Player music = SoundProbe.musicPlayer();
    assertEquals("audio/midi", music.getContentType());
    assertTrue("made by MicroEmulator's Manager.createPlayer", SoundProbe.hostPlayers().contains(music));
    assertEquals("the menu music loops", -1, SoundProbe.get(MediaManager.class, "musicLoops"));
  }

  // What Perls asks for on a pop (playTapSound) and on the combo banners
  // (playSoundEffect(2, 4..6, 10)) reaches a player for its own sound file.
  @Test
  public void step2_effectsReachAPlayerForTheirSound() throws Exception {
    Set<String> taps = new HashSet<String>();
    // If each pop picks one of four files evenly at random, 40 pops miss one with a chance near 4
    // × 0.75^40 ≈ 0.00004.
    for (int i = 0; i < 40; i++) {
      String r = playAndWait(-1);
      assertTrue("a pop plays /p1.wav../p4.wav, not " + r, r.matches("/p[1-4]\\.wav"));
      taps.add(r);
    }
    assertEquals("the pops use all four sounds: " + taps, 4, taps.size());
    // Banner ids 4, 5 and 6 map to /h1.wav, /h2.wav and /h3.wav in that order.
    assertEquals("/h1.wav", playAndWait(4));
    assertEquals("/h2.wav", playAndWait(5));
    assertEquals("/h3.wav", playAndWait(6));
    // Playing the effects must leave the game on screen 3.
    assertEquals("the game goes on", 3, BubbleCanvas.screenState);
  }

  // plays a pop (id -1) or a banner sound as Perls does, waits for its SoundThread, checks that
  // it ran into MicroEmulator's player, returns the sound file it asked for
  private static String playAndWait(int bannerId) throws Exception {
    SoundProbe.clearConsole();
    // Counted before the sound plays, so assertEffectReachedAPlayer sees only a player made by
    // this sound.
    int before = SoundProbe.countWavPlayers();
    if (bannerId < 0) {
      BubbleCanvas.media.playTapSound();
    } else {
      BubbleCanvas.media.playSoundEffect(2, bannerId, 10);
    }
    // Read right after the call: the play call must already have set the field.
    Thread t = SoundProbe.soundThread();
    assertTrue("a SoundThread plays it", t instanceof SoundThread);
    t.join(5000);
    // The thread must be over before the log and the player count are checked.
    assertFalse(t.isAlive());
    SoundProbe.assertEffectReachedAPlayer(before);
    return SoundProbe.currentResource();
  }

  // The options' MUSIC item stops the music (and the effects) and starts it again.
  @Test
  public void step3a_optionsMusicSwitchStopsAndStartsTheMusic() throws Exception {
    // Two DOWNs from the first item reach the options, the third item.
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitForScreen(8);
    final Player playing = SoundProbe.musicPlayer();
    assertTrue(SoundProbe.isStarted(playing));

    GameDriver.press(GameDriver.FIRE); // MUSIC: off
    assertFalse(MediaManager.musicEnabled);
    assertFalse(MediaManager.soundEnabled);
    assertFalse("the music has stopped", SoundProbe.isStarted(playing));
    // The effect thread left by step2. A tap made while sound is off must not replace it.
    Thread lastEffect = SoundProbe.soundThread();
    BubbleCanvas.media.playTapSound();
    // Map music asked for while off must not make a new player.
    BubbleCanvas.media.playMapMusic();
    assertSame("no effect while off", lastEffect, SoundProbe.soundThread());
    assertSame("no new music while off", playing, SoundProbe.musicPlayer());

    GameDriver.press(GameDriver.FIRE); // MUSIC: on
    assertTrue(MediaManager.musicEnabled);
    assertTrue(MediaManager.soundEnabled);
    Player again = SoundProbe.musicPlayer();
    // Switching on makes a new player instead of restarting the stopped one.
    assertNotSame("a new music player", playing, again);
    assertTrue("the music plays again", SoundProbe.isStarted(again));

    GameDriver.press(GameDriver.SOFT_RIGHT);
    GameDriver.waitForScreen(3);
    // Going back to the main menu must keep the music playing.
    assertTrue("the menu music plays", SoundProbe.isStarted(SoundProbe.musicPlayer()));
  }

  // Leaving the game (another screen takes the display: hideNotify) stops the music;
  // coming back to the menu (showNotify) starts it again.
  @Test
  public void step3b_hidingTheGameStopsTheMusic() throws Exception {
    final Player playing = SoundProbe.musicPlayer();
    assertTrue(SoundProbe.isStarted(playing));
    Display display = Display.getDisplay(GameMidlet.instance);
    // Another Displayable taking the display is what sends hideNotify to the game canvas.
    display.setCurrent(new Form("call"));
    SoundProbe.waitUntil(new GameDriver.Condition() {
      public boolean holds() {
        return !SoundProbe.isStarted(playing);
      }
    });
    // Giving the display back sends showNotify, which must start the music again.
    display.setCurrent(GameMidlet.gameScreen);
    SoundProbe.waitUntil(new GameDriver.Condition() {
      public boolean holds() {
        try {
          return SoundProbe.isStarted(SoundProbe.musicPlayer());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
    assertNotNull(SoundProbe.musicPlayer());
  }
}
