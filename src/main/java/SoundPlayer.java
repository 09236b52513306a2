import javax.microedition.rms.RecordStore;

final class SoundPlayer {
  // Nothing to set up here: BubbleCanvas's constructor has already made MediaManager, which
  // plays effects and music, and sound stays off until the sound question (screen 2) is answered.
  static void init() {
  }

  static void stop() {
    MediaManager.stopMusic();
  }

  // true when the record store of a saved game exists
  static boolean isSaved(String name) {
    String[] stores = RecordStore.listRecordStores();
    for (int i = 0; stores != null && i < stores.length; i++) {
      if (stores[i].equals(name)) {
        return true;
      }
    }
    return false;
  }
}
