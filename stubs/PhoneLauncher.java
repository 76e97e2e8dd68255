import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.microemu.MIDletBridge;

/**
 * Part of the phone's stand-in: starts MicroEmulator (the class named by the first argument, with
 * the remaining arguments) after letting the threads a MIDlet starts belong to that MIDlet, as
 * they do on a phone. MicroEmulator 2.0.4 keeps the running MIDlet per thread, but only for its
 * own threads, and sets it for the rest when it calls startApp; the game's thread, started in the
 * game's constructor before that, would then look for /cmlogo.png outside the game's JAR and find
 * nothing (Image.createImage fails there about one start in three).
 */
public class PhoneLauncher {

  public static void main(String[] args) throws Exception {
    Field contexts = MIDletBridge.class.getDeclaredField("threadMIDletContexts");
    contexts.setAccessible(true);
    contexts.set(null, new InheritableThreadLocal());
    Method main = Class.forName(args[0]).getMethod("main", String[].class);
    main.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
  }
}
