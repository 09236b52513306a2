import javax.microedition.rms.RecordStore;

final class SoundPlayer {
  static void init() {
    // TODO issue 7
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
