import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Sound off: the real MIDlet started headless, NO to the sound question (right soft key).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundOffTest {
  @BeforeClass
  public static void startWithoutSound() throws Exception {
    SoundProbe.captureConsole();
    SoundProbe.startAndAnswer(false);
  }

  // NO leaves music and effects off; the main menu makes no music player.
  @Test
  public void step1_noLeavesAllSilent() throws Exception {
    assertFalse(MediaManager.musicEnabled);
    assertFalse(MediaManager.soundEnabled);
    // Gives the main menu time to start music if it were going to.
    Thread.sleep(300);
    assertNull("no music player", SoundProbe.musicPlayer());
    assertTrue("MicroEmulator made no player", SoundProbe.hostPlayers().isEmpty());
  }

  // With sound off, a pop and the combo banners play nothing.
  @Test
  public void step2a_effectsPlayNothingWhenSoundIsOff() throws Exception {
    SoundProbe.clearConsole();
    BubbleCanvas.media.playTapSound();
    // Ids 4 to 6 are the combo banners, played as Perls asks for them.
    for (int id = 4; id <= 6; id++) {
      BubbleCanvas.media.playSoundEffect(2, id, 10);
    }
    Thread.sleep(300);
    assertNull("no SoundThread", SoundProbe.soundThread());
    assertNull("no sound file asked for", SoundProbe.currentResource());
    assertTrue("MicroEmulator made no player", SoundProbe.hostPlayers().isEmpty());
    // Still on screen 3: playing nothing must not move the game elsewhere.
    assertEquals(3, BubbleCanvas.screenState);
    // The skip is seen only in the log, which captureConsole began copying before the MIDlet
    // started.
    assertTrue(SoundProbe.console().contains("playSound() - skipped"));
  }

  // In play: the map and the level play no music, a pop plays no effect.
  @Test
  public void step2b_theStoryAndAPopInPlayAreSilent() throws Exception {
    SoundProbe.toMap();
    SoundProbe.intoPlay();
    // These two rows are arranged so that the shot clears the field, as SoundStoryTest's step2
    // does.
    StorySteps.board("....22....", "...1..3...");
    StorySteps.shoot(2, 1, 4);
    assertEquals("popped", StorySteps.E, StorySteps.cell(0, 4));
    Thread.sleep(300);
    assertNull("no music player", SoundProbe.musicPlayer());
    assertNull("no SoundThread", SoundProbe.soundThread());
    assertNull("no sound file asked for", SoundProbe.currentResource());
    assertTrue("MicroEmulator made no player", SoundProbe.hostPlayers().isEmpty());
  }
}
