/*
 * Plays one game in the emulated phone through a series of battles, reading the game's variables
 * array and the enemy fields by reflection. Tests run in name order and share the state each one
 * leaves. Helpers press buttons, then wait for the game thread to enter or leave named methods, so
 * each assertion reads state after a round has resolved. Setups write straight into variables, the
 * enemy row or itemStats, and t4 puts the enemy row back in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Items and battles: J8 items, J11 battle (won by attacks, an item used, an escape, lost), J12 the
 * timed event, and the rules they rest on. One game played from the title menu, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

  /**
   * The game's own static array, so writes here change the running game; the inline comments treat
   * 200 as health and 201 as stamina.
   */
  private int[] variables;

  @Before
  public void start() throws Exception {
    // Launches the emulator only on the first call, so each test starts where the previous one
    // stopped.
    Phone.start();
    variables = Phone.variables();
  }

  private int[] enemy() throws Exception {
    // Returns the live row 0 rather than a copy, so t4's writes reach the game.
    return ((int[][]) Phone.field(Phone.game("GameCanvas"), "enemyTable"))[0];
  }

  private int enemyPoints() throws Exception {
    return (Integer) Phone.field(Phone.game("GameCanvas"), "enemyHealth");
  }

  /** From the first scene's play screen, with the act icon highlighted: act, 比试. */
  private void fight() throws Exception {
    // The first SELECT opens the act list, and three DOWNs move from its first entry to the
    // fourth.
    Phone.press("SELECT", "DOWN", "DOWN", "DOWN", "SELECT");
    Phone.waitFor("runActionMenu");
  }

  /** Fire on the highlighted action, then wait for the next round or the battle's end. */
  private void act() throws Exception {
    Phone.press("SELECT");
    finishRound();
  }

  private void finishRound() throws Exception {
    // Polls every 50 ms while resolveAction is on the game thread's stack, for about 5 seconds at
    // most; it exits at once if the round already resolved.
    for (int i = 0; i < 100 && Phone.in("resolveAction"); i++) {
      Phone.pause(50);
    }
    // Gives the thread time to reach the action menu or the end message before the caller asserts.
    Phone.pause(200);
  }

  /** In battle: item, fire on the highlighted healing item, past its message and the enemy's hit. */
  private void useHealingItem() throws Exception {
    // RIGHT moves the highlight from attack to the item action.
    Phone.press("RIGHT", "SELECT");
    Phone.waitFor("ItemSelector.select");
    Phone.press("SELECT");
    Phone.waitFor("showMessage");
    Phone.readMessages();
    finishRound();
  }

  @Test
  public void t1_itemsListsTheSpecialItemsAndFireUsesOne() throws Exception {
    Phone.newGame();
    // Two RIGHTs take the highlight from icon slot 0 to slot 2, the item icon.
    Phone.press("RIGHT", "RIGHT", "SELECT");
    Phone.waitFor("ItemSelector.select");
    Phone.press("SELECT");
    Phone.waitFor("showMessage");
    Phone.readMessages();
    Phone.waitFor("runPlayScreen");
    assertFalse(Phone.in("ItemSelector.select"));

    // adjustItem lowers an item's count (see PlayTest t6); afterwards fire opens no message and
    // the selector stays open until SOFT1.
    Phone.call(Phone.canvas(), "adjustItem", 3, 0);
    Phone.press("SELECT");
    Phone.waitFor("ItemSelector.select");
    Phone.press("SELECT");
    assertFalse(Phone.in("showMessage"));
    assertTrue(Phone.in("ItemSelector.select"));
    Phone.press("SOFT1");
    assertFalse(Phone.in("ItemSelector.select"));
    // Returns the highlight to slot 0, so fight() in t2 opens the act list.
    Phone.press("LEFT", "LEFT");
  }

  @Test
  public void t2_attacksWinTheBattle() throws Exception {
    fight();
    assertEquals(60, enemyPoints());
    act();
    // One attack takes 15: 60 becomes 45.
    assertEquals(45, enemyPoints());
    assertEquals(85, variables[200]);
    // Three more attacks at 15 take 45 to 30, 15 and 0, ending the battle.
    for (int i = 0; i < 3; i++) {
      act();
    }
    Phone.waitFor("showMessage");
    // The value of 60 tells outcomes apart: 8 after a win, 6 after an escape (t5), 7 after a loss
    // (t6).
    assertEquals(8, variables[60]);
    Phone.readMessages();
    assertEquals(150, variables[205]);
    // The enemy hits back only after rounds it survives, so two more 15-point hits take 85 to 55.
    assertEquals(55, variables[200]);
  }

  @Test
  public void t3_anItemUsedInBattleRaisesHealthUpToTheCap() throws Exception {
    variables[200] = 90;
    fight();
    useHealingItem();
    // 90 + 30 stops at 100, then the enemy hits for 15.
    assertEquals(85, variables[200]);
    // The item's count falls to 0, following the pattern of 22 for item 2 below.
    assertEquals(0, variables[21]);

    // The stamina item: 95 + 40 stops at 100.
    Phone.inventory().addElement(2);
    variables[22] = 1;
    variables[201] = 95;
    useHealingItem();
    assertEquals(100, variables[201]);
    // The enemy's 15-point hit follows the item: 85 becomes 70.
    assertEquals(70, variables[200]);

    // With no healing item left the list is empty and only back leaves it.
    Phone.press("RIGHT", "SELECT");
    Phone.waitFor("ItemSelector.select");
    Phone.press("SELECT");
    assertTrue(Phone.in("ItemSelector.select"));
    Phone.press("SOFT1");
    assertTrue(Phone.in("runActionMenu"));
    // Moves the highlight from item back to attack, so t4's act() attacks.
    Phone.press("LEFT");
  }

  @Test
  public void t4_damageFollowsWeaponArmourAndDefenceAndIsAtLeastOne() throws Exception {
    // A copy of the enemy row, restored in finally even if an assertion fails.
    int[] saved = enemy().clone();
    int[][] stats = (int[][]) Phone.field(Phone.canvas(), "itemStats");
    // Item 7 becomes an equipment item with 10 in its third field.
    stats[7] = new int[] {2, 0, 10};
    try {
      variables[200] = 100;
      int points = enemyPoints();
      variables[202] = 0;
      variables[203] = 7;
      act();
      // With 203 at 7, the player loses 5, against 15 in the next round where 203 is 0, so item
      // 7's 10 takes 10 off the hit.
      assertEquals(points - 5, enemyPoints());
      assertEquals(95, variables[200]);

      variables[202] = 4;
      variables[203] = 0;
      act();
      // With 202 at 4, the enemy loses 15 rather than 5.
      assertEquals(points - 5 - 15, enemyPoints());
      assertEquals(80, variables[200]);

      // A first field of 0 and a second of 100 push both hits below one, and the floor leaves each
      // side losing exactly 1: 80 becomes 79.
      enemy()[0] = 0;
      enemy()[1] = 100;
      act();
      assertEquals(points - 5 - 15 - 1, enemyPoints());
      assertEquals(79, variables[200]);
    } finally {
      System.arraycopy(saved, 0, enemy(), 0, saved.length);
    }
  }

  @Test
  public void t5_escapeEitherEndsTheBattleOrTheEnemyAttacks() throws Exception {
    boolean failed = false;
    boolean escaped = false;
    // Keeps going until both outcomes are seen, for 60 tries at most, and past that while still in
    // battle, so the test ends back on the play screen.
    for (int i = 0; i < 60 && (!(failed && escaped) || Phone.in("runActionMenu")); i++) {
      if (!Phone.in("runActionMenu")) {
        fight();
      }
      // Reset on every try, so a failed escape always shows the 100 to 85 hit.
      variables[200] = 100;
      // LEFT moves from attack to escape.
      Phone.press("LEFT", "SELECT");
      Phone.waitFor("showMessage");
      // The game thread still being inside tryEscape marks a failed escape.
      if (Phone.in("tryEscape")) {
        failed = true;
        Phone.readMessages();
        finishRound();
        assertEquals(85, variables[200]);
      } else {
        escaped = true;
        assertEquals(6, variables[60]);
        Phone.readMessages();
        Phone.waitFor("runPlayScreen");
      }
    }
    assertTrue(failed && escaped);
  }

  @Test
  public void t6_atZeroHealthTheBattleIsLostAndPlayEnds() throws Exception {
    // 10 is less than one 15-point hit, so the first round ends the game, and health is clamped at
    // 0 rather than -5.
    variables[200] = 10;
    fight();
    act();
    Phone.waitFor("showMessage");
    assertEquals(7, variables[60]);
    assertEquals(0, variables[200]);
    Phone.readMessages();
    // The loss returns to the title screen, where t7 starts its new game.
    Phone.waitFor("showTitle");
  }

  @Test
  public void t7_theTimedEventShowsOnceWithoutAKey() throws Exception {
    Phone.newGame();
    // Four DOWNs reach the fifth entry of the act list.
    Phone.press("SELECT", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
    Phone.waitFor("showMessage");
    // 6 is 1 while the event is due and falls to 0 once it has been shown.
    assertEquals(1, variables[6]);
    // One page; the timed event follows within five frames, with no key.
    Phone.press("SELECT");
    Phone.waitFor("pollTimedEvent");
    Phone.readMessages();
    assertEquals(0, variables[6]);
    // Waiting a second with no new message shows the event fires only once.
    Phone.pause(1000);
    assertFalse(Phone.in("showMessage"));
  }

  @Test
  public void t8_sortInventoryFilesEachKind() throws Exception {
    int[][] stats = (int[][]) Phone.field(Phone.canvas(), "itemStats");
    Vector inventory = Phone.inventory();
    // Emptied so only the six new ids are sorted.
    inventory.removeAllElements();
    for (int id = 10; id < 16; id++) {
      // Ids 10 to 15 get kinds 0 to 5 in their first field.
      stats[id] = new int[] {id - 10, 0, 0};
      inventory.addElement(id);
    }
    Object canvas = Phone.canvas();
    Phone.call(canvas, "sortInventory");
    assertEquals(Arrays.asList(10), Phone.field(canvas, "specialItems"));
    assertEquals(Arrays.asList(11), Phone.field(canvas, "healingItems"));
    // Kind 4 is filed both as equipment and as deduction, and kind 5 goes into no list.
    assertEquals(Arrays.asList(12, 14), Phone.field(canvas, "equipmentItems"));
    assertEquals(Arrays.asList(13, 14), Phone.field(canvas, "deductionItems"));
  }
}
