import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** J1 start, J2 help, J13 pause and resume, J5 exit: the title menu's own jobs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

  @Before
  public void start() {
    Phone.start();
  }

  @Test
  public void t1_startReachesTheTitleMenuWhereArrowsMoveTheHighlight() throws Exception {
    assertEquals(0, Phone.titleRow());
    Phone.press("DOWN");
    assertEquals(1, Phone.titleRow());
    Phone.press("UP", "UP");
    assertEquals(3, Phone.titleRow());
  }

  @Test
  public void t2_helpScrollsAndSoftLeftReturns() throws Exception {
    Phone.selectTitleRow(2);
    Phone.press("SELECT");
    Phone.waitFor("showHelp");
    // The up arrow turns red once the text has scrolled down.
    assertEquals(0xc0c0c0, Phone.pixel(82, 197));
    Phone.press("DOWN");
    assertEquals(0xff0000, Phone.pixel(82, 197));
    Phone.press("UP", "UP", "UP", "UP", "UP", "UP");
    assertEquals(0xc0c0c0, Phone.pixel(82, 197));
    // Held down to the end the down arrow greys; one line back up it is red again. The emulator
    // holds every press for 50 ms (two lines), so the input script's press and release steps are
    // run at once here, as on a phone's quick tap.
    Phone.hold("DOWN", 4000);
    assertEquals(0xc0c0c0, Phone.pixel(99, 193));
    Object canvas = Phone.canvas();
    canvas.getClass().getField("lastKeyCode").set(canvas, Phone.call(canvas, "getKeyCode", Canvas.UP));
    Phone.call(canvas, "handleKeyInput");
    Phone.call(canvas, "releaseSelection");
    Phone.pause(300);
    assertEquals(0xff0000, Phone.pixel(99, 193));
    Phone.press("SOFT1");
    assertFalse(Phone.in("showHelp"));
    assertEquals(2, Phone.titleRow());
  }

  @Test
  public void t3_pauseHoldsTheScreenLoopAndStartLetsItGoOn() throws Exception {
    Phone.selectTitleRow(0);
    MIDletBridge.getMIDletAccess().pauseApp();
    // A frame already past its pause check still finishes; the next one holds.
    Phone.pause(200);
    Phone.press("DOWN");
    assertEquals(0, Phone.titleRow());
    MIDletBridge.getMIDletAccess().startApp();
    Phone.pause(300);
    assertEquals(1, Phone.titleRow());
  }

  @Test
  public void t4_exitEndsTheMidlet() throws Exception {
    MIDlet midlet = Phone.midlet();
    Thread game = Phone.gameThread();
    Phone.selectTitleRow(3);
    Phone.press("SELECT");
    game.join(10000);
    assertFalse(game.isAlive());
    // The emulator's test mode starts the suite afresh once the MIDlet has notified its end.
    for (int i = 0; i < 100 && Phone.midlet() == midlet; i++) {
      Phone.pause(100);
    }
    assertNotSame(midlet, Phone.midlet());
  }
}
