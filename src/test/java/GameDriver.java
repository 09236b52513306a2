import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator with no display and presses keys as the host does.
// start() loads the game with the system class loader, so a test reads the game's statics directly.
// startFromJar() starts it from a MIDlet jar as a player's MicroEmulator does (getAppProperty answers);
// the game's classes then live in MicroEmulator's MIDlet class loader: read them with get()/getStatic().
final class GameDriver {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  // the class loader of the game's classes when started from a jar; null after start()
  static ClassLoader gameLoader;

  static void start() throws Exception {
    // The system class loader makes BubbleCanvas and GameMidlet here the game's own classes.
    // Memory record stores do not outlive the JVM.
    startHost(new String[] {"--appclassloader", "system", "--rms", "memory",
        "--resizableDevice", "360", "640", "GameMidlet"});
  }

  // starts the game from a jar (see gameJar()), record stores in memory
  static void startFromJar(File jar) throws Exception {
    // This is a one-element array because the anonymous Condition can only read final locals, yet
    // it must hand the MIDlet out.
    final Object[] midlet = new Object[1];
    startHostThread(new String[] {"--rms", "memory", "--resizableDevice", "360", "640", jar.getPath()});
    waitFor(new Condition() {
      public boolean holds() {
        // This stays null until the host has created the MIDlet.
        Object m = org.microemu.MIDletBridge.getCurrentMIDlet();
        if (m != null && m.getClass().getName().equals("GameMidlet")) {
          midlet[0] = m;
          return true;
        }
        return false;
      }
    }, 20000);
    // Take the loader from the running instance. GameMidlet as named in this class belongs to the
    // test's loader, not the jar's.
    gameLoader = midlet[0].getClass().getClassLoader();
    waitFor(new Condition() {
      public boolean holds() {
        // canvas() reads through gameLoader, so gameLoader must be set before this.
        return canvas() != null;
      }
    }, 20000);
  }

  private static void startHost(String[] args) throws Exception {
    startHostThread(args);
    waitFor(new Condition() {
      public boolean holds() {
        // This is read directly, which holds only because the system class loader runs the game.
        return GameMidlet.gameScreen != null;
      }
    }, 20000);
  }

  private static void startHostThread(final String[] args) {
    Thread host = new Thread() {
      public void run() {
        Headless.main(args);
      }
    };
    // A daemon thread, so a host that never returns does not keep the JVM alive after the tests.
    host.setDaemon(true);
    host.start();
  }

  interface Condition {
    boolean holds();
  }

  static void waitFor(Condition c, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end) {
        // hostState() adds the reason a game may stand still, which the timeout alone would not
        // show.
        throw new AssertionError("timed out, screen " + screen() + hostState());
      }
      Thread.sleep(20);
    }
  }

  // why a game may stand still: the game loop runs only while its canvas is the host's current screen
  private static String hostState() {
    // This check is only useful after start(). After startFromJar, the GameMidlet seen here is not
    // the running one, and without a game screen there is nothing to compare.
    if (gameLoader != null || GameMidlet.instance == null || GameMidlet.gameScreen == null) {
      return "";
    }
    try {
      Object current = javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).getCurrent();
      return current == GameMidlet.gameScreen ? "" : ", the game canvas is not the host's current screen (" + current + ")";
    } catch (Throwable e) {
      return ", host: " + e;
    }
  }

  // waits until the screen is shown and its slide-in has finished
  static void waitForScreen(final int screen) throws Exception {
    waitFor(new Condition() {
      public boolean holds() {
        // transitionState 0 means the slide-in has finished, not merely that the screen number
        // changed.
        return screen() == screen && ((Integer) get(canvas(), "transitionState")).intValue() == 0;
      }
    }, 20000);
  }

  // waits until the screen is current, for the screens that have no slide-in (25, 36 the language
  // picker, 1 the logo): their transitionState stays as it was
  static void waitForScreenState(final int screen) throws Exception {
    waitFor(new Condition() {
      public boolean holds() {
        return screen() == screen;
      }
    }, 20000);
  }

  static void press(int code) throws Exception {
    key("keyPressed", code);
    // The game loop runs on its own thread. These pauses let it run while the key is down and
    // again after it goes up.
    Thread.sleep(60);
    key("keyReleased", code);
    Thread.sleep(60);
  }

  // a key as the host gives it: through its event queue, on the thread that also paints (press()
  // calls the canvas from the test's thread, so a key may meet a paint half-way)
  static void hostPress(int code) throws Exception {
    hostKey(code, true);
    Thread.sleep(60);
    hostKey(code, false);
    Thread.sleep(60);
  }

  static void hostKey(int code, boolean down) {
    // Reads GameMidlet.instance directly, so this works only after start(). Keys go onto the
    // host's event queue rather than straight to the canvas.
    org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
    if (down) {
      d.keyPressed(code);
    } else {
      d.keyReleased(code);
    }
  }

  // from the start to the main menu: English from the language picker, the logo, then YES
  // (sound on) or NO (sound off) to the sound question, checking that the answer was taken
  static void toMainMenu(boolean sound) throws Exception {
    waitForScreenState(36);
    press(FIRE);
    waitForScreen(2);
    // Left soft answers YES, right soft answers NO.
    press(sound ? SOFT_LEFT : SOFT_RIGHT);
    // Read through getStatic so this also works for a game started from a jar.
    Object music = getStatic("MediaManager", "musicEnabled");
    Object effects = getStatic("MediaManager", "soundEnabled");
    if (!music.equals(Boolean.valueOf(sound)) || !effects.equals(Boolean.valueOf(sound))) {
      throw new AssertionError("sound question answered " + sound + ", music " + music + ", effects " + effects);
    }
    waitForScreen(3);
  }

  static Object canvas() {
    // After startFromJar, the static must be read through the MIDlet's class loader.
    return gameLoader == null ? GameMidlet.gameScreen : getStatic("GameMidlet", "gameScreen");
  }

  static int screen() {
    return gameLoader == null ? BubbleCanvas.screenState : ((Integer) getStatic("BubbleCanvas", "screenState")).intValue();
  }

  // a field of the game's canvas, whatever its access (e.g. "selectedIndex", "pageIndex", "textLines")
  static Object canvasField(String name) {
    return get(canvas(), name);
  }

  static int canvasInt(String name) {
    return ((Integer) canvasField(name)).intValue();
  }

  static Object getStatic(String className, String name) {
    try {
      // initialize is true, so a class not loaded yet runs its static initializers here.
      return field(Class.forName(className, true, gameLoader == null ? GameDriver.class.getClassLoader() : gameLoader), name).get(null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static Object get(Object target, String name) {
    try {
      return field(target.getClass(), name).get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static void set(Object target, String name, Object value) {
    try {
      field(target.getClass(), name).set(target, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static Field field(Class c, String name) throws NoSuchFieldException {
    // Walks up from the runtime class, so fields declared in a superclass are found too. The
    // lowest class that declares the name wins.
    for (Class k = c; k != null; k = k.getSuperclass()) {
      try {
        Field f = k.getDeclaredField(name);
        // Lets private and package-private fields of the game be read and written.
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(c.getName() + "." + name);
  }

  private static void key(String method, int code) throws Exception {
    Object c = canvas();
    if (gameLoader == null) {
      if (method.equals("keyPressed")) {
        // This direct call is possible only because, with the system loader, the canvas type is
        // known when compiling.
        GameMidlet.gameScreen.keyPressed(code);
      } else {
        GameMidlet.gameScreen.keyReleased(code);
      }
      return;
    }
    // getDeclaredMethod searches only the canvas's own class, so that class must declare
    // keyPressed and keyReleased itself.
    Method m = c.getClass().getDeclaredMethod(method, int.class);
    m.setAccessible(true);
    m.invoke(c, Integer.valueOf(code));
  }

  // the lines of a wrapped text (a Vector of lines ending with two empty ones), joined by spaces
  static String joinLines(Vector lines) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < lines.size(); i++) {
      // Trimming first means lines holding only spaces count as empty.
      String line = lines.elementAt(i).toString().trim();
      if (line.length() > 0) {
        // Puts one space between non-empty lines. For example, "a ", "b", "", "" gives "a b".
        sb.append(sb.length() > 0 ? " " : "").append(line);
      }
    }
    return sb.toString();
  }

  // a text of a strings file (/en/m.cs, ...) as the file holds it, read apart from the game
  static String text(String stringsPath, String key) throws Exception {
    InputStream in = GameDriver.class.getResourceAsStream(stringsPath);
    if (in == null) {
      throw new AssertionError("no strings file " + stringsPath);
    }
    DataInputStream data = new DataInputStream(in);
    try {
      // The layout is an int count, then that many readUTF key and value pairs.
      for (int n = data.readInt(); n > 0; n--) {
        String k = data.readUTF();
        String v = data.readUTF();
        if (k.equals(key)) {
          // Trimmed, as joinLines trims each line, so surrounding spaces do not break an equality.
          return v.trim();
        }
      }
    } finally {
      data.close();
    }
    throw new AssertionError("no " + key + " in " + stringsPath);
  }

  // Records the keys of the texts the game asks its Localizer for (its paint asks each frame).
  static final class TextLog extends Hashtable {
    final Vector asked = new Vector();

    /**
     * Records every key asked, duplicates included, in the order asked.
     */
    public synchronized boolean containsKey(Object key) {
      asked.addElement(key);
      return super.containsKey(key);
    }
  }

  static TextLog recordTexts() {
    TextLog log = new TextLog();
    set(getStatic("GameMidlet", "localizer"), "cache", log);
    return log;
  }

  // A graphics context that draws into an image and records the strings drawn with drawString, and their y.
  static final class TextRecorder extends org.microemu.device.j2se.J2SEDisplayGraphics {
    final Vector strings = new Vector();
    final Vector ys = new Vector();

    TextRecorder() {
      // 360x640 matches the device size that start() gives. The clip is set because createGraphics
      // on a BufferedImage leaves none.
      super(clipped(new java.awt.image.BufferedImage(360, 640, java.awt.image.BufferedImage.TYPE_INT_RGB).createGraphics()),
          new org.microemu.device.j2se.J2SEMutableImage(360, 640));
    }

    private static java.awt.Graphics2D clipped(java.awt.Graphics2D g) {
      g.setClip(0, 0, 360, 640);
      return g;
    }

    public void drawString(String str, int x, int y, int anchor) {
      strings.addElement(str);
      ys.addElement(Integer.valueOf(y));
      // Still draws, so the frame is as complete as the canvas's own paint makes it.
      super.drawString(str, x, y, anchor);
    }
  }

  // the strings that one frame of the current screen draws with drawString (the game's texts set in
  // the device font: instructions, about, ...), from a call of the canvas' own paint; the game skips a
  // frame now and then, so this tries until a frame draws some
  static Vector drawnStrings() throws Exception {
    return drawnFrame().strings;
  }

  static TextRecorder drawnFrame() throws Exception {
    Object c = canvas();
    Method paint = c.getClass().getMethod("paint", javax.microedition.lcdui.Graphics.class);
    paint.setAccessible(true);
    // Up to 100 tries 10 ms apart, about a second. After that it returns an empty recorder rather
    // than throwing.
    for (int i = 0; i < 100; i++) {
      TextRecorder g = new TextRecorder();
      paint.invoke(c, g);
      if (g.strings.size() > 0) {
        return g;
      }
      Thread.sleep(10);
    }
    return new TextRecorder();
  }

  // The MIDlet jar of the compiled classes and resources, with the manifest entries that pom.xml gives
  // the jar plugin. `mvn test` runs before `package`, so the test makes this jar itself.
  static File gameJar() throws Exception {
    File classes = new File(GameMidlet.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    // The jar is written next to the classes directory and is rewritten on each call.
    File jar = new File(classes.getParentFile(), "test-jar/bublexmania.jar");
    jar.getParentFile().mkdirs();
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    for (java.util.Map.Entry<String, String> e : manifestEntries().entrySet()) {
      manifest.getMainAttributes().putValue(e.getKey(), e.getValue());
    }
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
    try {
      addToJar(out, classes, "");
    } finally {
      out.close();
    }
    return jar;
  }

  // <manifestEntries> of pom.xml, ${project.version} replaced by the project's version
  static java.util.Map<String, String> manifestEntries() throws Exception {
    File pom = new File(System.getProperty("basedir", System.getProperty("user.dir")), "pom.xml");
    // Comments are removed first, so a commented-out version or manifestEntries is not matched.
    String xml = new String(readAll(new FileInputStream(pom)), "UTF-8").replaceAll("(?s)<!--.*?-->", "");
    // The parent block is cut out so that the first version left is the project's own, not the
    // parent's.
    Matcher v = Pattern.compile("<version>([^<]+)</version>").matcher(xml.replaceAll("(?s)<parent>.*?</parent>", ""));
    if (!v.find()) {
      throw new AssertionError("no version in " + pom);
    }
    Matcher block = Pattern.compile("(?s)<manifestEntries>(.*?)</manifestEntries>").matcher(xml);
    if (!block.find()) {
      throw new AssertionError("no manifestEntries in " + pom);
    }
    // LinkedHashMap keeps the entries in the order pom.xml lists them.
    java.util.Map<String, String> entries = new java.util.LinkedHashMap<String, String>();
    // Matches each child element with a matching close tag. For example, "<A> b </A>" gives A =
    // "b". A value containing tags does not match.
    Matcher e = Pattern.compile("<([\\w.-]+)>([^<]*)</\\1>").matcher(block.group(1));
    while (e.find()) {
      entries.put(e.group(1), e.group(2).trim().replace("${project.version}", v.group(1).trim()));
    }
    return entries;
  }

  private static void addToJar(JarOutputStream out, File dir, String prefix) throws Exception {
    File[] files = dir.listFiles();
    // listFiles gives no fixed order, so sorting keeps the jar's entry order the same on every
    // run.
    java.util.Arrays.sort(files);
    for (File f : files) {
      if (f.isDirectory()) {
        // A directory entry ends in "/" and is written before its contents.
        out.putNextEntry(new JarEntry(prefix + f.getName() + "/"));
        out.closeEntry();
        addToJar(out, f, prefix + f.getName() + "/");
      } else {
        out.putNextEntry(new JarEntry(prefix + f.getName()));
        out.write(readAll(new FileInputStream(f)));
        out.closeEntry();
      }
    }
  }

  private static byte[] readAll(InputStream in) throws Exception {
    try {
      java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      // read returns -1 at the end. With a nonempty buffer, 0 never comes.
      for (int n; (n = in.read(buf)) > 0;) {
        b.write(buf, 0, n);
      }
      return b.toByteArray();
    } finally {
      in.close();
    }
  }
}
