import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Sound on, into the story (one game, the steps in order): the map plays its own music, the first
// level's start its stage music; in play a pop plays its effect; the win's achievement notice (24)
// plays its own music. Each music is a new player from Manager.createPlayer("audio/midi"); which
// file it was cannot be seen here: with no sound device MicroEmulator's MIDI player has no
// sequencer and never reads its stream (SoundFilesTest reads the files themselves).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundStoryTest {
  private static Player previous;

  @BeforeClass
  public static void startWithSound() throws Exception {
    SoundProbe.captureConsole();
    SoundProbe.startAndAnswer(true);
    // The menu player is the baseline that the map's music must replace.
    previous = SoundProbe.musicPlayer();
    assertTrue("the menu music", SoundProbe.isStarted(previous));
  }

  @Test
  public void step1_theMapAndTheLevelStartPlayTheirOwnMusic() throws Exception {
    SoundProbe.toMap();
    Player map = SoundProbe.musicPlayer();
    // The map music has musicLoops -1, the same as the menu music.
    assertNewMusic(map, -1);

    SoundProbe.intoPlay(); // the intro is silent; the level's start plays the stage music
    // The stage music has musicLoops 1.
    assertNewMusic(SoundProbe.musicPlayer(), 1);
  }

  @Test
  public void step2_aPopInPlayPlaysItsEffect() throws Exception {
    SoundProbe.clearConsole();
    // Counted before the shot, so only a WAV player made by this pop counts.
    int before = SoundProbe.countWavPlayers();
    StorySteps.board("....22....", "...1..3...");
    StorySteps.shoot(2, 1, 4); // three 2s pop, the rest falls: the field is clear
    assertEquals("popped", StorySteps.E, StorySteps.cell(0, 4));
    Thread t = SoundProbe.soundThread();
    assertTrue("a SoundThread played the pop", t instanceof SoundThread);
    // Waits for the effect to end, so currentResource and the console hold its final state.
    t.join(5000);
    String r = SoundProbe.currentResource();
    // A clearing shot may play a banner sound as well as the pop, so either kind of file is
    // accepted.
    assertTrue("a pop or banner sound, not " + r, r.matches("/p[1-4]\\.wav|/h[1-3]\\.wav"));
    SoundProbe.assertEffectReachedAPlayer(before);
  }

  @Test
  public void step3_theAchievementNoticePlaysItsMusic() throws Exception {
    // This relies on step2's shot having won the level.
    GameDriver.waitForScreen(24); // the first win earns an achievement
    assertNewMusic(SoundProbe.musicPlayer(), 1);
  }

  // a new music player, made by MicroEmulator's Manager.createPlayer, started; the one before stopped and closed
  private static void assertNewMusic(Player music, int loops) throws Exception {
    assertNotSame("its own music", previous, music);
    assertFalse("the music before has stopped", SoundProbe.isStarted(previous));
    // Closed players leave the host's list, so still being listed means still open.
    assertFalse("and is closed", SoundProbe.hostPlayers().contains(previous));
    assertTrue("started", SoundProbe.isStarted(music));
    assertEquals("audio/midi", music.getContentType());
    assertTrue(SoundProbe.hostPlayers().contains(music));
    // musicLoops must match the value expected for each music.
    assertEquals("loops", loops, SoundProbe.get(MediaManager.class, "musicLoops"));
    previous = music;
  }
}
