import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The built JAR started in MicroEmulator's Headless phone with the stub device, as a phone starts
 * it: buttons are pressed on the device, and the game's state is read back from the classes the
 * emulator loaded from the JAR. One phone per test JVM (Surefire forks one per test class).
 */
public class Phone {

  private static boolean started = false;

  /** Starts the phone once; later calls leave the game where the last test left it. */
  public static void start() {
    if (!started) {
      started = true;
      File jad = new File(System.getProperty("jad", "target/bjgame.jad")).getAbsoluteFile();
      try {
        PhoneLauncher.main(new String[] {"org.microemu.app.Headless",
            "--device", "org/microemu/device/default/bjgame.xml", "-Xautotest:" + jad.toURI()});
      } catch (Exception e) {
        throw new AssertionError(e);
      }
      waitFor("showTitle");
      // The first title menu is drawn once the remaining art and pack 3 are loaded.
      for (int i = 0; i < 100 && titleRowOrNone() < 0; i++) {
        pause(50);
      }
    }
  }

  private static int titleRowOrNone() {
    try {
      return titleRow();
    } catch (Exception | AssertionError e) {
      return -1;
    }
  }

  public static MIDlet midlet() {
    return MIDletBridge.getCurrentMIDlet();
  }

  public static Class<?> game(String name) throws Exception {
    return midlet().getClass().getClassLoader().loadClass(name);
  }

  public static Object canvas() throws Exception {
    return field(game("BJGame"), "canvas");
  }

  /** A field of the object, or a static one of the class when target is a Class. */
  public static Object field(Object target, String name) throws Exception {
    Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(target instanceof Class ? null : target);
  }

  public static Object call(Object target, String name, Object... args) throws Exception {
    Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
    for (Method method : type.getMethods()) {
      if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
        return method.invoke(target instanceof Class ? null : target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  public static int[] variables() throws Exception {
    return (int[]) field(game("GameCanvas"), "variables");
  }

  public static Thread gameThread() throws Exception {
    return (Thread) field(canvas(), "gameThread");
  }

  /** Whether the game thread is inside the named method ("showHelp", "TextPanel.run"). */
  public static boolean in(String method) throws Exception {
    for (StackTraceElement frame : gameThread().getStackTrace()) {
      if ((frame.getClassName().replace('$', '.') + "." + frame.getMethodName()).endsWith("." + method)) {
        return true;
      }
    }
    return false;
  }

  public static void waitFor(String method) {
    long end = System.currentTimeMillis() + 20000;
    while (!reached(method)) {
      assertTrue("the game never reached " + method, System.currentTimeMillis() < end);
      pause(50);
    }
    pause(200);
  }

  /** Like in, but false while the MIDlet and its game thread are still being started. */
  private static boolean reached(String method) {
    try {
      return in(method);
    } catch (Exception e) {
      return false;
    }
  }

  /** Presses and releases each button of the device by name (UP, SOFT1, SELECT...). */
  public static void press(String... names) {
    for (String name : names) {
      hold(name, 60);
    }
  }

  /** Holds the named button down for the given time, then lets it go. */
  public static void hold(String name, long millis) {
    J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    J2SEButton button = null;
    for (Object each : (Vector) DeviceFactory.getDevice().getButtons()) {
      if (((J2SEButton) each).getName().equals(name)) {
        button = (J2SEButton) each;
      }
    }
    input.buttonPressed(button, '\0');
    pause(millis);
    input.buttonReleased(button, '\0');
    pause(300);
  }

  /**
   * The colour of one pixel of the game's back buffer, read between two frames (while the game
   * thread sleeps in waitWhilePaused), so no half-drawn frame is read.
   */
  public static int pixel(int x, int y) throws Exception {
    int[] rgb = new int[1];
    for (int i = 0; i < 1000; i++) {
      if (betweenFrames()) {
        ((Image) field(canvas(), "backBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        if (betweenFrames()) {
          return rgb[0] & 0xffffff;
        }
      }
      pause(1);
    }
    throw new AssertionError("the game drew no whole frame");
  }

  private static boolean betweenFrames() throws Exception {
    StackTraceElement[] stack = gameThread().getStackTrace();
    return stack.length > 1 && stack[1].getMethodName().equals("waitWhilePaused");
  }

  /** The highlighted title menu row, from the highlight colour of the menu art. */
  public static int titleRow() throws Exception {
    for (int row = 0; row < 4; row++) {
      if (pixel(150, 148 + row * 16) == 0xffcc00) {
        return row;
      }
    }
    return -1;
  }

  public static void selectTitleRow(int row) throws Exception {
    for (int i = 0; i < 4 && titleRow() != row; i++) {
      press("DOWN");
    }
  }

  /** Presses fire through every page of every message shown; returns the pages. */
  public static int readMessages() throws Exception {
    int pages = 0;
    while (in("showMessage")) {
      press("SELECT");
      pages++;
    }
    return pages;
  }

  /** From the title menu: a new game, past its item messages, in the first scene. */
  public static void newGame() throws Exception {
    selectTitleRow(0);
    press("SELECT");
    waitFor("showMessage");
    readMessages();
    waitFor("runPlayScreen");
  }

  public static String sceneName() throws Exception {
    return ((String[]) field(game("GameCanvas"), "labels"))[9];
  }

  public static Vector inventory() throws Exception {
    return (Vector) field(canvas(), "inventory");
  }

  public static void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
