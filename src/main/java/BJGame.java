/*
 * MIDlet entry point that creates the shared GameCanvas, reachable by other classes as
 * BJGame.canvas, and shows it. The lifecycle callbacks resume or pause its rendering, and exitGame
 * pauses it before telling the platform the MIDlet is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BJGame extends MIDlet {

  private static boolean initialized = false;
  private static boolean ready = true;
  public static GameCanvas canvas;

  public BJGame() {
    initialized = false;
    canvas = new GameCanvas(this);
    if(!initialized) {
      initialized = true;
      Display.getDisplay(this).setCurrent(canvas);
    }
  }

  public void startApp() {
    canvas.resumeRender();
  }

  public void pauseApp() {
    canvas.pauseRender();
  }

  public void destroyApp(boolean unconditional) {
    canvas.pauseRender();
  }

  public void exitGame() {
    destroyApp(true);
    notifyDestroyed();
  }

  public static int toUnsignedShort(byte low, byte high) {
    // Little-endian: for example low 0x34 and high 0x12 give 0x1234; the result is always 0..65535.
    return ((high & 0xff) << 8) | (low & 0xff);
  }
}
