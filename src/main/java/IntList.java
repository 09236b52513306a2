// Lists kept in int arrays: a slot holding Level.EMPTY (the board's empty value, -1979) is free.
final class IntList {
  static final int FREE = Level.EMPTY;

  static void clear(int[] a) {
    for (int i = a.length - 1; i >= 0; i--) {
      a[i] = FREE;
    }
  }

  /**
   * Takes the first free slot; when none is free the value is dropped without notice.
   */
  static void add(int[] a, int v) {
    for (int i = 0; i < a.length; i++) {
      if (a[i] == FREE) {
        a[i] = v;
        return;
      }
    }
  }

  // adds v unless it is already there
  static void put(int[] a, int v) {
    // Lets union merge lists without duplicates, since addAll adds every used entry again.
    if (!contains(a, v)) {
      add(a, v);
    }
  }

  static void addAll(int[] a, int[] from) {
    for (int i = 0; i < from.length; i++) {
      if (from[i] != FREE) {
        add(a, from[i]);
      }
    }
  }

  static void union(int[] a, int[] from) {
    for (int i = 0; i < from.length; i++) {
      if (from[i] != FREE) {
        put(a, from[i]);
      }
    }
  }

  static boolean contains(int[] a, int v) {
    for (int i = a.length - 1; i >= 0; i--) {
      if (a[i] == v) {
        return true;
      }
    }
    return false;
  }

  static int size(int[] a) {
    int n = 0;
    for (int i = a.length - 1; i >= 0; i--) {
      if (a[i] != FREE) {
        n++;
      }
    }
    return n;
  }

  // the slot of the n-th used entry
  private static int slot(int[] a, int n) {
    for (int i = 0; i < a.length; i++) {
      // n counts down over used slots only; for {5, FREE, 7} and n = 1, slot 0 takes n to 0 and
      // slot 2 matches and returns 2.
      if (a[i] != FREE && n-- == 0) {
        return i;
      }
    }
    return -1;
  }

  static int get(int[] a, int n) {
    int i = slot(a, n);
    // Asking past the used entries gives FREE, not an exception.
    return i < 0 ? FREE : a[i];
  }

  static void set(int[] a, int n, int v) {
    int i = slot(a, n);
    if (i >= 0) {
      a[i] = v;
    }
  }

  static void remove(int[] a, int v) {
    for (int i = 0; i < a.length; i++) {
      if (a[i] == v) {
        // Only the first match goes; later slots shift left one place, keeping their order, and
        // the last slot is freed.
        System.arraycopy(a, i + 1, a, i, a.length - i - 1);
        a[a.length - 1] = FREE;
        return;
      }
    }
  }

  // moves the used entries to the front, in order
  static void compact(int[] a) {
    int n = 0;
    for (int i = 0; i < a.length; i++) {
      if (a[i] != FREE) {
        // n never passes i, so each write lands on a slot already read.
        a[n++] = a[i];
      }
    }
    while (n < a.length) {
      a[n++] = FREE;
    }
  }
}
