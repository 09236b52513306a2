// Plays one sound effect through MediaManager on its own thread.
final class SoundThread extends Thread {
  private final MediaManager manager;
  private final int soundId;
  private final int priority;

  // kind is the caller's group of the sound (0 tap, 1 hit, 2 banner)
  SoundThread(MediaManager manager, int kind, int soundId, int priority) {
    // kind is not kept; only the id and priority reach playSoundById.
    this.manager = manager;
    this.soundId = soundId;
    this.priority = priority;
  }

  /**
   * A Thread runs only once, so each sound needs a new SoundThread.
   */
  public void run() {
    manager.playSoundById(soundId, priority);
  }
}
