import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

// Every sound file MediaManager names is in the jar's root and is read by Java Sound's readers,
// which MicroEmulator's WAV and MIDI players use (no sound device is needed to read them).
public class SoundFilesTest {
  static final String[] WAVS = {"/p1.wav", "/p2.wav", "/p3.wav", "/p4.wav", "/h1.wav", "/h2.wav",
      "/h3.wav", "/n1.wav", "/n2.wav", "/n3.wav", "/b1.wav"};
  static final String[] MIDIS = {"/mls.mid", "/mlst.mid", "/mac.mid", "/mm.mid"};

  @Test
  public void everySoundFileIsThereAndReadable() throws Exception {
    for (String name : WAVS) {
      InputStream in = MediaManager.class.getResourceAsStream(name);
      assertNotNull(name, in);
      AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
      assertEquals(name, AudioFormat.Encoding.PCM_SIGNED, audio.getFormat().getEncoding());
      audio.close();
    }
    for (String name : MIDIS) {
      InputStream in = MediaManager.class.getResourceAsStream(name);
      assertNotNull(name, in);
      Sequence seq = MidiSystem.getSequence(in);
      assertEquals(name, 1, seq.getTracks().length);
      Track t = seq.getTracks()[0];
      for (int i = 0; i < t.size(); i++) {
        boolean note = t.get(i).getMessage() instanceof ShortMessage
            && ((ShortMessage) t.get(i).getMessage()).getCommand() == ShortMessage.NOTE_ON;
        assertEquals(name + " is silent", false, note);
      }
      in.close();
    }
  }
}
