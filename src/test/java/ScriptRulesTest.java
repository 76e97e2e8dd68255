/*
 * Builds small scripts byte by byte, packs them into the block layout ScriptInterpreter reads,
 * runs them by reflection in the running game and checks the return codes and the shared variable
 * array. It also checks checkCondition's codes and compares ImageResource frames with slices of
 * the raw resource bytes. Script building has an order: entry marks where the next entry begins,
 * op and jump append instructions after it, and block is called only once all of them are written.
 * JUnit makes a fresh instance per test, so code and entries start empty each time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on: ScriptInterpreter, checkCondition and the pack format read by
 * ImageResource, run in the game's own classes as the emulator loaded them, beside the running
 * game (which waits in its title menu; variables 240 to 249 are free for these scripts).
 */
public class ScriptRulesTest {

  /**
   * Instruction bytes only; jump addresses and entry offsets count from its start, so the table
   * that block puts in front shifts nothing.
   */
  private final ByteArrayOutputStream code = new ByteArrayOutputStream();
  private final List<Integer> entries = new ArrayList<Integer>();
  /**
   * The game's own variable array, so values set here are seen by scripts and script writes are
   * read back here.
   */
  private int[] variables;

  @Before
  public void start() throws Exception {
    Phone.start();
    variables = Phone.variables();
  }

  private void entry() {
    entries.add(code.size());
  }

  /**
   * Each operand takes 3 bytes, a 0x23 tag and a little-endian 16-bit value, so the length byte is
   * 3 per operand; op(16, 240, 7) gives 16, 6, 0x23, 240, 0, 0x23, 7, 0. Only the low 8 bits of
   * each write are kept, so -4 becomes 0xfc, 0xff.
   */
  private void op(int opcode, int... shorts) {
    code.write(opcode);
    code.write(shorts.length * 3);
    for (int value : shorts) {
      code.write(0x23);
      code.write(value);
      code.write(value >> 8);
    }
  }

  /** Op 3 or 6: a 4-byte address, a variable, an operator and a value. */
  private void jump(int opcode, int address, int variable, char operator, int value) {
    // The length byte 11 counts 4 address bytes, 3 for the tagged variable, 1 operator and 3 for
    // the tagged value, making a jump 13 bytes in all.
    code.write(opcode);
    code.write(11);
    for (int i = 0; i < 4; i++) {
      code.write(address >> (8 * i));
    }
    code.write(0x23);
    code.write(variable);
    code.write(0);
    code.write(operator);
    code.write(0x23);
    code.write(value);
    code.write(value >> 8);
  }

  private byte[] block() {
    ByteArrayOutputStream block = new ByteArrayOutputStream();
    // One count byte, then a little-endian 16-bit offset per entry, ahead of the code.
    block.write(entries.size());
    for (int offset : entries) {
      block.write(offset);
      block.write(offset >> 8);
    }
    block.write(code.toByteArray(), 0, code.size());
    return block.toByteArray();
  }

  private int run(byte[] block, int entry) throws Exception {
    Object interpreter = Phone.game("ScriptInterpreter").getConstructor(int.class, int.class)
        .newInstance(2, 256);
    return (Integer) Phone.call(interpreter, "run", block, 0, block.length, entry);
  }

  @Test
  public void anEntryOutsideTheTableOrPastAShortOffsetIsRefused() throws Exception {
    entry();
    op(23, 9);
    assertEquals(9, run(block(), 0));
    assertEquals(-2, run(block(), 1));
    // A one-entry block whose offset is 0x8000, far past the two code bytes that follow.
    assertEquals(-2, run(new byte[] {1, 0, (byte) 0x80, 73, 0}, 0));
  }

  @Test
  public void arithmeticClampsOnlyWhenSubtracting() throws Exception {
    entry();
    // 7 plus 5 is 12, times 3 is 36, divided by 4 is 9; 10 minus 3 is 7; 2 minus 5 stops at 0,
    // while adding -4 to 0 still gives -4.
    op(16, 240, 7);
    op(17, 240, 5);
    op(19, 240, 3);
    op(20, 240, 4);
    op(16, 241, 10);
    op(18, 241, 3);
    op(16, 242, 2);
    op(18, 242, 5);
    op(16, 243, 0);
    op(17, 243, -4);
    op(2);
    assertEquals(0, run(block(), 0));
    assertEquals(9, variables[240]);
    assertEquals(7, variables[241]);
    assertEquals(0, variables[242]);
    assertEquals(-4, variables[243]);
  }

  @Test
  public void conditionalJumpsGoOnWhenTheTestHoldsAndJumpOtherwise() throws Exception {
    entry();
    // This jump fills code offsets 0 to 12, so op(23, 1) sits at 13 and op(23, 2) at 18; entry 1
    // starts at 23, its jump ends at 35, op(23, 3) is at 36 and op(23, 4) at 41.
    jump(3, 18, 244, '=', 5);
    op(23, 1);
    op(23, 2);
    entry();
    jump(6, 41, 244, '<', 5);
    op(23, 3);
    op(23, 4);
    byte[] block = block();
    variables[244] = 5;
    assertEquals(1, run(block, 0));
    assertEquals(4, run(block, 1));
    variables[244] = 4;
    assertEquals(2, run(block, 0));
    assertEquals(3, run(block, 1));
  }

  @Test
  public void aCallRunsAnEntryAndReturnsBehindIt() throws Exception {
    entry();
    // Calls entry 1, which sets 245 to 5 and returns with op 13; the add then runs, giving 15.
    op(12, 1);
    op(17, 245, 10);
    op(2);
    entry();
    op(16, 245, 5);
    op(13);
    assertEquals(0, run(block(), 0));
    assertEquals(15, variables[245]);
  }

  @Test
  public void aSkippedOperandAtTheEndOfCodeEndsTheScript() throws Exception {
    entry();
    op(16, 248, 3);
    // Op 1 with a length of 3 whose three bytes end exactly at the end of code.
    code.write(1);
    code.write(3);
    code.write(0x40);
    code.write('a');
    code.write('b');
    assertEquals(0, run(block(), 0));
    assertEquals(3, variables[248]);
  }

  @Test
  public void endCodes() throws Exception {
    entry();
    op(22, 2);
    entry();
    op(23, 7);
    entry();
    // Op 73 ends the script with 0 before op(23, 8) can return 8; entry 3 runs off the end of code
    // and also returns 0 after its set.
    op(73);
    op(23, 8);
    entry();
    op(16, 246, 1);
    byte[] block = block();
    // Op 22 returns 5 and sets GameCanvas's currentScene to its operand.
    assertEquals(5, run(block, 0));
    assertEquals((byte) 2, Phone.field(Phone.game("GameCanvas"), "currentScene"));
    assertEquals(7, run(block, 1));
    assertEquals(0, run(block, 2));
    assertEquals(0, run(block, 3));
    assertEquals(1, variables[246]);
  }

  @Test
  public void checkConditionHoldsWithZero() throws Exception {
    variables[247] = 5;
    Object canvas = Phone.canvas();
    // Variable 247 is 5; 0 means the test holds, -2 that it fails, and an unknown operator such as
    // '#' also gives -2.
    assertEquals((short) 0, check(canvas, '>', 4));
    assertEquals((short) -2, check(canvas, '>', 5));
    assertEquals((short) 0, check(canvas, '<', 6));
    assertEquals((short) -2, check(canvas, '<', 5));
    assertEquals((short) 0, check(canvas, '=', 5));
    assertEquals((short) -2, check(canvas, '=', 4));
    assertEquals((short) 0, check(canvas, '!', 4));
    assertEquals((short) -2, check(canvas, '!', 5));
    assertEquals((short) -2, check(canvas, '#', 5));
  }

  private Object check(Object canvas, char operator, int value) throws Exception {
    return Phone.call(canvas, "checkCondition", 247, (byte) operator, (short) value);
  }

  @Test
  public void packsAreReadByTheirFrameTables() throws Exception {
    byte[] raw = resource("/1");
    // Pack layout: a 16-bit frame count, then count 16-bit offsets, then count 16-bit sizes, then
    // frame data, with offsets counting from the data start; frame 7's entries are read directly.
    int count = (raw[0] & 0xff) | (raw[1] & 0xff) << 8;
    int offset = (raw[2 + 7 * 2] & 0xff) | (raw[3 + 7 * 2] & 0xff) << 8;
    int size = (raw[2 + count * 2 + 7 * 2] & 0xff) | (raw[3 + count * 2 + 7 * 2] & 0xff) << 8;
    int dataStart = 2 + count * 4;

    Object pack = Phone.game("ImageResource").getConstructor(int.class).newInstance(1);
    assertEquals((short) count, Phone.field(pack, "frameCount"));
    assertArrayEquals(Arrays.copyOfRange(raw, dataStart + offset, dataStart + offset + size),
        (byte[]) Phone.call(pack, "readFrameData", 7, 0));
    // Index count is one past the last frame.
    assertNull(Phone.call(pack, "readFrameData", count, 0));
    // Image frames lack the PNG's first 19 bytes, which pack 0 supplies.
    Image menu = (Image) Phone.call(pack, "loadImage", 13);
    assertEquals(128, menu.getWidth());
    assertEquals(64, menu.getHeight());

    Object empty = Phone.game("ImageResource").getConstructor(int.class).newInstance(0);
    // Pack 0 gives null even for frame 0.
    assertNull(Phone.call(empty, "readFrameData", 0, 0));

    byte[] raw3 = resource("/3");
    Object bank = Phone.game("ImageResource").getConstructor(int.class).newInstance(3);
    // After this call extraData holds everything after the two tables.
    Phone.call(bank, "loadFromBank");
    int count3 = (raw3[0] & 0xff) | (raw3[1] & 0xff) << 8;
    assertArrayEquals(Arrays.copyOfRange(raw3, 2 + count3 * 4, raw3.length),
        (byte[]) Phone.field(bank, "extraData"));
  }

  private byte[] resource(String name) throws Exception {
    InputStream input = Phone.game("BJGame").getResourceAsStream(name);
    byte[] data = new byte[64 * 1024];
    int length = 0;
    // Reads into a 64 KiB buffer until read returns no bytes, then trims the copy to what was
    // read.
    for (int read; (read = input.read(data, length, data.length - length)) > 0; ) {
      length += read;
    }
    return Arrays.copyOf(data, length);
  }
}
