/*
 * Plays one game from the title screen through the scene screens, asserting on the game's
 * variables, its inventory, pixels of the back buffer and the save record store. Tests run in name
 * order and rely on the scene, highlight and saved data each one leaves. Phone helpers press
 * buttons and wait for named methods on the game thread, so no assertion reads state mid-frame.
 * Icon slots on the play screen are act 0, move 1, items 2 and status 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play in the scenes: J4 continue, J3 new game, J6 act, J7 move, J9 status, J10 the game menu,
 * and the rules they rest on. One game played from the title menu, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

  private int[] variables;

  @Before
  public void start() throws Exception {
    Phone.start();
    variables = Phone.variables();
  }

  /**
   * Slot 0 is sampled at x 30 and slot 1 at x 66; 0xffcc00 marks the highlighted icon and 0x505050
   * the others.
   */
  private int iconColour(int slot) throws Exception {
    return Phone.pixel(30 + slot * 36, 190);
  }

  private void quitToTitle() throws Exception {
    Phone.press("SOFT1");
    Phone.waitFor("showSaveMenu");
    // UP wraps from the menu's first row, save, to its fourth, quit.
    Phone.press("UP", "SELECT");
    Phone.waitFor("showTitle");
  }

  @Test
  public void t0_continueWithoutASaveStartsANewGame() throws Exception {
    // Row 1 of the title menu is continue.
    Phone.selectTitleRow(1);
    Phone.press("SELECT");
    Phone.waitFor("showMessage");
    Phone.readMessages();
    Phone.waitFor("runPlayScreen");
    assertEquals("天香楼", Phone.sceneName());
    assertEquals(100, variables[205]);
    // The store opened to look for the save was closed again, so it can be deleted.
    RecordStore.deleteRecordStore("game");
    quitToTitle();
  }

  @Test
  public void t1_newGameShowsTheFirstSceneAndItsActionIcons() throws Exception {
    Phone.newGame();
    assertEquals("天香楼", Phone.sceneName());
    // 9 holds the scene number: 1 here, 3 after the move in t4, and 2 in t8.
    assertEquals(1, variables[9]);
    assertEquals(100, variables[201]);
    assertEquals(4, variables[202]);
    // The backdrop colour, which t4 shows changing with the scene.
    assertEquals(0x804020, Phone.pixel(88, 80));
    assertEquals(0xffcc00, iconColour(0));
    Phone.press("RIGHT");
    assertEquals(0x505050, iconColour(0));
    assertEquals(0xffcc00, iconColour(1));
    Phone.press("LEFT");
    assertEquals(0xffcc00, iconColour(0));
  }

  @Test
  public void t2_actTalksSearchesRestsAndGoesBack() throws Exception {
    Phone.press("SELECT");
    Phone.waitFor("TextPanel.run");
    Phone.press("SELECT");
    Phone.waitFor("showMessage");
    // 61 characters: seven lines of ten, two lines a page.
    assertEquals(4, Phone.readMessages());

    // The second act entry searches, adds item 2 and sets its count in 22 to 1.
    Phone.press("SELECT", "DOWN", "SELECT");
    Phone.waitFor("showMessage");
    assertTrue(Phone.inventory().contains(2));
    assertEquals(1, variables[22]);
    Phone.readMessages();
    Phone.press("SELECT", "DOWN", "SELECT");
    Phone.waitFor("showMessage");
    Phone.readMessages();
    // A second search leaves the count at 1, so the item comes only once.
    assertEquals(1, variables[22]);

    variables[201] = 30;
    // The third entry rests, raising stamina from 30 to 100.
    Phone.press("SELECT", "DOWN", "DOWN", "SELECT");
    Phone.waitFor("showMessage");
    Phone.readMessages();
    assertEquals(100, variables[201]);

    Phone.press("SELECT");
    Phone.waitFor("TextPanel.run");
    Phone.press("SOFT1");
    assertFalse(Phone.in("TextPanel.run"));
    // Back stores 255 in variables[0]; a chosen entry stores its index (8 in t3).
    assertEquals(255, variables[0]);
  }

  @Test
  public void t3_aLongListScrollsAndBackRewindsIt() throws Exception {
    Phone.press("SELECT");
    Phone.waitFor("TextPanel.run");
    Object panel = ((Object[]) Phone.field(Phone.canvas(), "textPanels"))[0];
    for (int i = 0; i < 4; i++) {
      // Four extra entries make the list longer than its window.
      Phone.call(Phone.canvas(), "addTextEntry", 0, "extra" + i, "");
    }
    for (int i = 0; i < 8; i++) {
      Phone.press("DOWN");
    }
    // Eight DOWNs reach entry 8, held as scroll 3 plus cursor 5, so cursor counts rows inside the
    // window.
    assertEquals(5, Phone.field(panel, "cursor"));
    assertEquals(3, Phone.field(panel, "scroll"));
    for (int i = 0; i < 6; i++) {
      Phone.press("UP");
    }
    // Five UPs take the cursor from 5 to 0 at entry 3, and the sixth scrolls up to entry 2.
    assertEquals(0, Phone.field(panel, "cursor"));
    assertEquals(2, Phone.field(panel, "scroll"));
    Phone.press("SOFT1");
    assertEquals(255, variables[0]);
    // Back rewinds the scroll, so the list reopens at its top.
    assertEquals(0, Phone.field(panel, "scroll"));

    Phone.press("SELECT");
    Phone.waitFor("TextPanel.run");
    for (int i = 0; i < 4; i++) {
      Phone.call(Phone.canvas(), "addTextEntry", 0, "extra" + i, "");
    }
    for (int i = 0; i < 8; i++) {
      Phone.press("DOWN");
    }
    Phone.press("SELECT");
    assertEquals(8, variables[0]);
    assertFalse(Phone.in("TextPanel.run"));
  }

  @Test
  public void t4_moveGoesToTheChosenPlaceAndCostsStamina() throws Exception {
    Phone.press("RIGHT", "SELECT");
    Phone.waitFor("TextPanel.run");
    Phone.press("SOFT1");
    assertEquals("天香楼", Phone.sceneName());
    assertEquals(100, variables[201]);

    // The second move entry goes to scene 3 and costs 10 stamina: 100 becomes 90.
    Phone.press("SELECT", "DOWN", "SELECT");
    Phone.waitFor("runPlayScreen");
    assertEquals("夫子庙", Phone.sceneName());
    assertEquals(3, variables[9]);
    assertEquals(90, variables[201]);
    assertEquals(0x306030, Phone.pixel(88, 80));

    variables[201] = 0;
    // With stamina at 0, fire on the move icon shows a message, and the scene stays.
    Phone.press("SELECT");
    Phone.waitFor("showMessage");
    Phone.readMessages();
    assertEquals("夫子庙", Phone.sceneName());
    // Restores the stamina that t4 set to 0.
    variables[201] = 90;
  }

  @Test
  public void t5_statusShowsTheSheetAndSoftLeftReturns() throws Exception {
    // From the move icon in slot 1, two RIGHTs reach status in slot 3.
    Phone.press("RIGHT", "RIGHT", "SELECT");
    Phone.waitFor("showStatsScreen");
    Phone.press("SOFT1");
    assertFalse(Phone.in("showStatsScreen"));
    Phone.press("LEFT", "LEFT", "LEFT");
    assertEquals(0xffcc00, iconColour(0));
  }

  @Test
  public void t6_itemCountsGrowAndAnItemLeavesAtZero() throws Exception {
    Phone.press("SELECT", "DOWN", "SELECT");
    Phone.waitFor("showMessage");
    Phone.readMessages();
    Phone.press("RIGHT", "SELECT", "DOWN", "SELECT");
    Phone.waitFor("runPlayScreen");
    assertEquals("秦淮河畔", Phone.sceneName());
    Phone.press("LEFT", "SELECT", "DOWN", "SELECT");
    Phone.waitFor("showMessage");
    Phone.readMessages();
    // The count in 25 is 2, yet the inventory holds item 5 once: one entry per item, with its
    // count kept in variables.
    assertEquals(2, variables[25]);
    assertEquals(1, count(Phone.inventory(), 5));

    Phone.call(Phone.canvas(), "adjustItem", 5, 0);
    assertEquals(1, variables[25]);
    assertEquals(1, count(Phone.inventory(), 5));
    // The item leaves the inventory when its count reaches 0.
    Phone.call(Phone.canvas(), "adjustItem", 5, 0);
    assertEquals(0, variables[25]);
    assertEquals(0, count(Phone.inventory(), 5));
    int held = Phone.inventory().size();
    // A further call keeps the count at 0 and leaves the inventory unchanged.
    Phone.call(Phone.canvas(), "adjustItem", 5, 0);
    assertEquals(0, variables[25]);
    assertEquals(held, Phone.inventory().size());
  }

  private int count(Vector items, int id) {
    int count = 0;
    for (Object item : items) {
      // equals autoboxes id to an Integer, so it matches the Integer elements.
      count += item.equals(id) ? 1 : 0;
    }
    return count;
  }

  @Test
  public void t7_gameMenuSavesLoadsShowsHelpAndQuits() throws Exception {
    Phone.press("SOFT1");
    Phone.waitFor("showSaveMenu");
    Phone.press("SELECT");
    // Set after saving, so 100 coming back proves the load restored the saved values.
    variables[205] = 999;
    Phone.press("DOWN", "SELECT");
    Phone.waitFor("runPlayScreen");
    assertEquals(100, variables[205]);
    assertEquals("秦淮河畔", Phone.sceneName());

    Phone.press("SOFT1");
    Phone.waitFor("showSaveMenu");
    Phone.press("DOWN", "DOWN", "SELECT");
    Phone.waitFor("showHelp");
    Phone.press("SOFT1");
    assertFalse(Phone.in("showHelp"));
    assertTrue(Phone.in("showSaveMenu"));
    // Help returns to the menu with its third row still highlighted, so one DOWN reaches quit.
    Phone.press("DOWN", "SELECT");
    Phone.waitFor("showTitle");
  }

  @Test
  public void t8_continueBringsTheSavedGameBack() throws Exception {
    variables[205] = 0;
    Phone.selectTitleRow(1);
    Phone.press("SELECT");
    Phone.waitFor("runPlayScreen");
    assertEquals("秦淮河畔", Phone.sceneName());
    assertEquals(2, variables[9]);
    assertEquals(100, variables[205]);
    assertTrue(Phone.inventory().contains(2));
    assertTrue(Phone.inventory().contains(3));
    // Item 5 was dropped in t6 before the save in t7.
    assertFalse(Phone.inventory().contains(5));
  }

  @Test
  public void t9_theSaveRecordHoldsSceneItemsAndVariables() throws Exception {
    Object canvas = Phone.canvas();
    // Distinct bytes and a negative value show the byte order and sign handling in the record.
    variables[250] = 0x01020304;
    variables[251] = -2;
    assertTrue((Boolean) Phone.call(canvas, "saveGame"));
    Vector items = new Vector(Phone.inventory());
    RecordStore store = RecordStore.openRecordStore("game", false);
    byte[] record = store.getRecord(1);
    store.closeRecordStore();
    // One scene byte, one byte per item, then 1024 bytes of variables at four bytes each.
    assertEquals(1 + items.size() + 1024, record.length);
    assertEquals(2, record[0]);
    for (int i = 0; i < items.size(); i++) {
      // Masked with 0xff so item ids read back unsigned.
      assertEquals(items.get(i), record[1 + i] & 0xff);
    }
    // Variable 250 starts at 1 + n + 1000, where n is the number of items.
    int at = 1 + items.size() + 250 * 4;
    assertEquals(4, record[at]);
    // The low byte 4 comes first and the high byte 1 last, so the ints are stored low byte first.
    assertEquals(1, record[at + 3]);
    assertEquals(-2, record[at + 4]);
    // -2 is 0xFFFFFFFE: its low byte reads -2 as a signed byte and its top byte -1.
    assertEquals(-1, record[at + 7]);

    variables[250] = 0;
    variables[251] = 0;
    Phone.inventory().removeAllElements();
    // Cleared first, so the values and inventory asserted next can only come from the record.
    assertTrue((Boolean) Phone.call(canvas, "loadGame"));
    assertEquals(0x01020304, variables[250]);
    assertEquals(-2, variables[251]);
    assertEquals(items, Phone.inventory());
    assertEquals("秦淮河畔", Phone.sceneName());
  }
}
