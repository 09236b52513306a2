/*
 * Plays short WAV sound effects and looping or one-shot MIDI music through the MIDP media API,
 * keeping all player state in static fields shared by every instance. Effect requests are handed
 * to a background SoundThread, and only one runs at a time. playSoundById builds or reuses the
 * single effect player and gates it by priority. playMidi replaces the single music player.
 * playerUpdate receives player events: it loops music, and it closes and clears players when they
 * stop or end, so later calls find those fields null and create fresh players.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class MediaManager implements PlayerListener
{
    //=======================================================
    //	Members
    //=======================================================
    public static boolean soundEnabled;
    public static byte soundVolume;
    //
    private static int priority = 0;
    private static String currentResource;
    private static InputStream stream = null;
    /**
     * Sound id of the last started effect, with -1 before any has played. An existing player is
     * reused only when the same id is requested again.
     */
    private static int lastSoundId = -1;
    private static Player sfxPlayer = null;

    //
    public static boolean musicEnabled;
    public static byte musicVolume;
    private static Player musicPlayer = null;
    /**
     * Loop mode of the current music: -1 makes playerUpdate rewind and restart at end of media,
     * and any other value closes the player when it ends.
     */
    private static int musicLoops;

    //=======================================================
    //	SFX
    //=======================================================
    final void playTapSound()
    {
        // Integer division keeps only the hundreds digit, so for example 250 becomes 2. Ids 0 to 3
        // are the four tap sounds in playSoundById's switch.
        int rand = GameUtil.randomInt(400) / 100;
        playSoundEffect(0, rand, 0);
    } //end playTapSound

    //=======================================================
    final void playHitSound()
    {
        // Id 10 is the one playSoundById maps to "/b1.wav".
        playSoundEffect(1, 10, 0);
    } //end playHitSound

    //=======================================================
    //	Music - MIDI
    //=======================================================
    final void playMapMusic()
    {
        playMidi("/mls.mid", -1);
    } //end playMapMusic

    //=======================================================
    final void playStageMusic()
    {
        // A loop value of 1 is not -1, so the track plays once and its player closes at end of
        // media.
        playMidi("/mlst.mid", 1);
    } //end playStageMusic

    //=======================================================
    final void playAchievementMusic()
    {
        playMidi("/mac.mid", 1);
    } //end playAchievementMusic

    //=======================================================
    final void resumeMainMusic()
    {
        // Music that is already running is left alone, so calling this repeatedly does not restart
        // the main theme.
        boolean isPlaying = (musicPlayer != null && (musicPlayer.getState() & Player.STARTED) == Player.STARTED);
        if (!isPlaying)
        {
            playMidi("/mm.mid", -1);
        }
    } //end resumeMainMusic

    //=======================================================
    //	Constructor
    //=======================================================
    MediaManager()
    {
        // The field is static, so constructing any instance forgets the effect player held by
        // earlier ones.
        sfxPlayer = null;
    } //end constructor

    //=======================================================
    //	Sound management
    //=======================================================
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // The event order is STOPPED, then close(), then CLOSED, then the field is cleared. The
        // field only becomes null once the player has really closed.
        if (player == sfxPlayer)
        {
            if (event.compareTo(PlayerListener.END_OF_MEDIA) == 0)
            {
                sfxPlayer.close();
                sfxPlayer = null;
            } //end if
            else if (event.compareTo(PlayerListener.STOPPED) == 0)
            {
                sfxPlayer.close();
            } //end else if
            else if (event.compareTo(PlayerListener.CLOSED) == 0)
            {
                sfxPlayer = null;
            } //end else if
        } //end if
        if (player == musicPlayer)
        {
            if (event.compareTo(PlayerListener.END_OF_MEDIA) == 0)
            {
                // Each loop is made by hand: the player is rewound to time zero, its volume is
                // applied again, and it is restarted.
                if (musicLoops == -1)
                {
                    try
                    {
                        musicPlayer.setMediaTime(0L);
                        setMusicVolume(musicVolume);
                        musicPlayer.start();
                    } //end try
                    catch (Exception e)
                    {
                    }
                } //end if
                else
                {
                    musicPlayer.close();
                }
            } //end if
            else if (event.compareTo(PlayerListener.STOPPED) == 0)
            {
                musicPlayer.close();
            } //end else if
            else if (event.compareTo(PlayerListener.CLOSED) == 0)
            {
                musicPlayer = null;
            } //end else if
        }
    } //end playerUpdate

    //=======================================================
    public final void playSoundEffect(int kind, int soundId, int priority)
    {
        System.out.println("playSound() - in");
        if (!soundEnabled)
        {
            System.out.println("playSound() - skipped");
            return;
        }
        // Requests that arrive while an earlier effect thread is still alive are dropped, not
        // queued.
        if (soundThread != null)
        {
            if (soundThread.isAlive())
            {
                return;
            }
        }
        soundThread = null;
        soundThread = new SoundThread(this, kind, soundId, priority);
        soundThread.start();
        System.out.println("playSound() - out");
    } //end playSoundEffect

    //=======================================================
    private static void closeStream()
    {
        if (stream == null)
            return;
        try
        {
            stream.close();
        } catch (Throwable t)
        {
        }
        stream = null;
        // This asks for a collection so the memory held by the closed resource stream can be
        // freed.
        System.gc();
    } //end closeStream
    //=======================================================
    private static Thread soundThread = null;

    //=======================================================
    final void playSoundById(int soundId, int newPriority)
    {
        if (!soundEnabled)
        {
            return;
        }
        // An id outside 0 to 10 leaves the resource name as an empty string.
        currentResource = "";
        switch (soundId)
        {
            case 0:
                currentResource = "/p1.wav";
                break;
            case 1:
                currentResource = "/p2.wav";
                break;
            case 2:
                currentResource = "/p3.wav";
                break;
            case 3:
                currentResource = "/p4.wav";
                break;
            case 4:
                currentResource = "/h1.wav";
                break;
            case 5:
                currentResource = "/h2.wav";
                break;
            case 6:
                currentResource = "/h3.wav";
                break;
            case 7:
                currentResource = "/n1.wav";
                break;
            case 8:
                currentResource = "/n2.wav";
                break;
            case 9:
                currentResource = "/n3.wav";
                break;
            case 10:
                currentResource = "/b1.wav";
                break;
            default:
                break;
        } //end switch
        // Clears any stream left from an earlier call before a new one can be opened.
        closeStream();
        try
        {
            // a sound is still active and the new one does not outrank it
            if (sfxPlayer != null)
            {
                // Equal priority does not interrupt. With a current priority of 0, another request
                // at 0 returns here, and the stream is already closed at that point. Once
                // playerUpdate has cleared sfxPlayer after end of media, any priority plays.
                if (newPriority <= priority)
                {
                    return;
                }
            }
            // A same-id player that was stopped here stays prefetched and is simply started again
            // below, without reloading the WAV.
            stopPlayer(sfxPlayer);
            if (sfxPlayer != null)
            {
                if (lastSoundId != soundId)
                {
                    if (sfxPlayer.getState() == Player.PREFETCHED)
                    {
                        sfxPlayer.close();
                        sfxPlayer = null;
                    } //end if
                } //end if
            }
            if (sfxPlayer == null)
            {
                stream = this.getClass().getResourceAsStream(currentResource);
                sfxPlayer = Manager.createPlayer(stream, "audio/x-wav");
                sfxPlayer.addPlayerListener(this);
                sfxPlayer.prefetch();
            }
            // If prefetch did not reach PREFETCHED, the player is discarded so the next call
            // builds a new one.
            if (sfxPlayer.getState() != Player.PREFETCHED)
            {
                sfxPlayer = null;
                closeStream();
                return;
            }
            sfxPlayer.start();
            // The priority and id are recorded only after a successful start, so a failed attempt
            // does not block later sounds.
            priority = newPriority;
            lastSoundId = soundId;
        } //end try
        catch (Throwable e)
        {
            Log.debug("playSound Exception ...");
            Log.debug(e.toString());
        }
        closeStream();
    } //end playSoundById

    //=======================================================
    private void playMidi(String resource, int loops)
    {
        if (!musicEnabled)
        {
            return;
        }
        // Stopping first posts STOPPED, which makes playerUpdate close the old player. The
        // explicit close on the next lines happens right away as well.
        stopMusic();
        try
        {
            if (musicPlayer != null)
            {
                musicPlayer.close(); // its STOPPED event would come after musicPlayer names the new one
            }
            // Any running effect is halted before the music player is built.
            stopPlayer(sfxPlayer);
            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(resource), "audio/midi");
            musicPlayer.addPlayerListener(this);
            // The player is realized and prefetched before the volume is set, because controls can
            // only be obtained from a realized player.
            musicPlayer.realize();
            musicPlayer.prefetch();
            setMusicVolume(musicVolume);
            // The loop mode is set before start() so that the END_OF_MEDIA handler sees the value
            // for this track.
            musicLoops = loops;
            musicPlayer.start();
        } //end try
        catch (Throwable e)
        {
            Log.debug(e.toString());
        }
    } //end playMidi

    //=======================================================
    public static void setMusicVolume(int level)
    {
        if (musicPlayer != null)
        {
            // VolumeControl levels run from 0 to 100.
            VolumeControl volC = (VolumeControl) musicPlayer.getControl("VolumeControl");
            volC.setLevel(level);
        } //end if
    } //end setMusicVolume

    //=======================================================
    static void stopMusic()
    {
        try
        {
            if (musicPlayer != null)
            {
                // Errors from stop() are ignored. The resulting STOPPED event lets playerUpdate
                // close the player and clear the field.
                musicPlayer.stop();
            }
        } //end try
        catch (Throwable e)
        {
        } //end catch
    } //end stopMusic

    //=======================================================
    private static void stopPlayer(Player player)
    {
        if (player != null)
        {
            // stop() is only called on a started player. The wait below returns at once for any
            // other state.
            if (player.getState() == Player.STARTED)
            {
                try
                {
                    player.stop();
                } //end try
                catch (Throwable e)
                {
                    Log.debug(e.toString());
                }
            } //end if
            // busy-wait until the player has left the STARTED state
            while (player.getState() == Player.STARTED);
        } //end if
    } //end stopPlayer

} //end MediaManager
