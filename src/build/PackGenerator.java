import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the game's data into the class-path folder given as the only argument: the packs /0 to
 * /3, /cmlogo.png and /box.png. Art is blank flat-colour placeholders of the sizes the game cuts
 * them into. Pack layout: u16 LE frame count n, n u16 LE offsets, n u16 LE sizes, frame data.
 * Image frames are PNG files without their first 19 bytes, which pack 0's first frame holds.
 * The XOR key stays 0, so every frame is stored plain. Run by the build, before packaging.
 */
public class PackGenerator {

  static File out;

  public static void main(String[] args) throws IOException {
    out = new File(args[0]);
    out.mkdirs();
    write("cmlogo.png", png(flat(176, 204, 0x203060)));
    write("box.png", png(flat(176, 204, 0x602020)));
    byte[] pngHead = Arrays.copyOf(png(flat(1, 1, 0)), 19);
    write("0", pack(pngHead, bootScript()));
    // Frames: 0 title script, 1 cursor, 3 title backdrop, 7 input script, 8 action icons (20x20
    // cells, row 1 highlighted), 9 coin (two 12x12 cells), 11 top bar, 12 bottom bar, 13 title
    // menu (four 64x16 rows, column 1 highlighted).
    write("1", pack(titleScript(), image(flat(8, 8, 0xff3300)), null,
        image(flat(176, 204, 0x402010)), null, null, null, inputScript(),
        image(halves(100, 40, 0x505050, 0xffcc00, false)), image(halves(24, 12, 0x3366ff, 0xff3333, true)),
        null, image(flat(176, 24, 0x301808)), image(flat(176, 44, 0x301808)),
        image(halves(128, 64, 0x806040, 0xffcc00, true))));
    // Image 0 the battle backdrop, k the backdrop of scene k, then the battle sprites and an icon.
    write("2", pack(image(flat(176, 136, 0x400000)), image(flat(176, 136, 0x804020)),
        image(flat(176, 136, 0x206080)), image(flat(176, 136, 0x306030)),
        image(halves(64, 40, 0xc03030, 0xff8080, true)), image(halves(64, 40, 0x3030c0, 0x8080ff, true)),
        image(flat(36, 36, 0xe0c080))));
    write("3", pack(eventScript(), scene(1), scene(2), scene(3)));
  }

  // ---- scripts ----

  static final String[] SCENES = {null, "天香楼", "秦淮河畔", "夫子庙"};

  /** Entry 0 at boot: items, the enemy, the XOR key. Entry 1 for a new game. */
  static byte[] bootScript() {
    Script s = new Script();
    s.entry();
    s.item(1, 1, 30, 0, "金创药", "疗伤良药，体力加30");
    s.item(2, 1, 0, 40, "参汤", "补气提神，精力加40");
    s.item(3, 0, 0, 0, "玉佩", "刻着“香”字的玉佩");
    s.item(4, 2, 10, 0, "长剑", "青钢长剑，攻击加10");
    s.item(5, 0, 0, 0, "棋谱", "一本古旧的围棋棋谱");
    // Enemy 0: attack, defence, the two sprites (image 4 also makes escape one chance in four), points.
    s.op(121, sh(0), sh(35), sh(25), sh(5), sh(4), sh(60));
    s.op(71, sh(100));
    s.op(2);
    s.entry();
    s.op(16, sh(205), sh(100));
    s.op(16, sh(101), sh(10));
    s.op(16, sh(146), sh(10));
    s.op(16, sh(12), sh(5));
    s.op(16, sh(13), sh(5));
    s.op(43, sh(4), sh(1));
    s.op(16, sh(202), sh(4));
    s.op(43, sh(1), sh(1));
    s.op(43, sh(3), sh(1));
    s.op(69, sh(9), str(SCENES[1]));
    s.op(22, sh(1));
    return s.block();
  }

  /** Title menu: 0 new game, 1 continue, 3 exit (help stays inside the menu). */
  static byte[] titleScript() {
    Script s = new Script();
    s.entry();
    s.op(112);
    s.unless(1, '=', 0, "continue");
    s.op(97);
    s.op(96);
    s.op(2);
    s.label("continue");
    s.unless(1, '=', 1, "exit");
    s.op(98);
    s.op(96);
    s.op(2);
    s.label("exit");
    s.op(23, sh(1));
    return s.block();
  }

  /** Entry 0 paint, 1 key press, 2 key release. */
  static byte[] inputScript() {
    Script s = new Script();
    for (int op = 32; op <= 34; op++) {
      s.entry();
      s.op(op);
      s.op(2);
    }
    return s.block();
  }

  /** Entry 0 at play start, 1 the timer, 2 a special item chosen (its id in variables[0]). */
  static byte[] eventScript() {
    Script s = new Script();
    s.entry();
    s.op(2);
    s.entry();
    s.say("一阵琴声从楼上传来，悠扬动听。");
    s.op(16, sh(6), sh(0));
    s.op(2);
    s.entry();
    s.unless(0, '=', 3, "book");
    s.say("玉佩温润，背面刻着一个“香”字。");
    s.op(2);
    s.label("book");
    s.unless(0, '=', 5, "done");
    s.op(17, sh(12), sh(1));
    s.say("研读棋谱，棋艺提高了。");
    s.label("done");
    s.op(2);
    return s.block();
  }

  /** Scene k: event 0 entering, 1 move, 2 act. */
  static byte[] scene(int k) {
    Script s = new Script();
    s.entry();
    s.op(69, sh(9), str(SCENES[k]));
    s.op(40, sh(k), sh(0), sh(0), sh(0));
    s.op(2);

    s.entry();
    s.unless(201, '=', 0, "list");
    s.say("体力为0，需要休息后才能移动。");
    s.op(2);
    s.label("list");
    s.op(47, sh(0));
    for (int place = 1; place < SCENES.length; place++) {
      if (place != k) {
        s.op(41, sh(0), str(SCENES[place]), str("前往" + SCENES[place]));
      }
    }
    s.op(42, sh(0), str("去哪里？"));
    int row = 0;
    for (int place = 1; place < SCENES.length; place++) {
      if (place != k) {
        s.unless(0, '=', row++, "not" + place);
        s.op(18, sh(201), sh(10));
        s.op(22, sh(place));
        s.label("not" + place);
      }
    }
    s.op(2);

    s.entry();
    s.op(47, sh(0));
    s.op(41, sh(0), str("交谈"), str("与这里的人聊聊"));
    s.op(41, sh(0), str("搜索"), str("四处找找有没有东西"));
    s.op(41, sh(0), str("休息"), str("休息片刻，恢复体力"));
    if (k == 1) {
      s.op(41, sh(0), str("比试"), str("与护院比试武艺"));
      s.op(41, sh(0), str("等候"), str("坐下来听曲等候"));
    }
    s.op(42, sh(0), str("做什么？"));
    s.unless(0, '=', 0, "search");
    s.op(24, sh(6), str(SCENES[k] + "的人告诉你：金陵城里最负盛名的歌舞乐坊便是天香楼，"
        + "楼中十二金钗个个多才多艺，若想得佳人青睐，须先振作精神，发愤图强。"));
    s.op(2);
    s.label("search");
    s.unless(0, '=', 1, "rest");
    int found = 50 + k;
    s.unless(found, '=', 0, "empty");
    s.op(43, sh(k == 1 ? 2 : 5), sh(1));
    s.op(16, sh(found), sh(1));
    s.op(2);
    s.label("empty");
    s.say("这里已经没有别的东西了。");
    s.op(2);
    s.label("rest");
    s.unless(0, '=', 2, "fight");
    s.op(16, sh(201), sh(100));
    s.say("休息片刻，体力恢复了。");
    s.op(2);
    s.label("fight");
    if (k == 1) {
      s.unless(0, '=', 3, "wait");
      s.op(118, sh(60), sh(0));
      s.unless(60, '=', 8, "escaped");
      s.op(17, sh(205), sh(50));
      s.say("你赢了！得到赏银五十两。");
      s.op(2);
      s.label("escaped");
      s.unless(60, '=', 6, "lost");
      s.say("你逃出了比试。");
      s.op(2);
      s.label("lost");
      s.say("你被打败了……");
      s.op(23, sh(7));
      s.label("wait");
      s.unless(0, '=', 4, "back");
      s.op(16, sh(6), sh(1));
      s.say("你坐下来，静静等候。");
    }
    s.label("back");
    s.op(2);
    return s.block();
  }

  /** Builds one script block: entry count, u16 LE entry offsets, then the code. */
  static class Script {
    final ByteArrayOutputStream code = new ByteArrayOutputStream();
    final ByteArrayOutputStream entries = new ByteArrayOutputStream();
    final Map<String, Integer> labels = new HashMap<>();
    final Map<Integer, String> jumps = new HashMap<>();
    int count = 0;

    void entry() {
      count++;
      u16(entries, code.size());
    }

    void op(int opcode, byte[]... operands) {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      for (byte[] operand : operands) {
        body.writeBytes(operand);
      }
      if (body.size() > 255) {
        throw new IllegalArgumentException("operands too long for op " + opcode);
      }
      code.write(opcode);
      code.write(body.size());
      code.writeBytes(body.toByteArray());
    }

    /** Op 3: go on when variables[var] op value holds, else jump to the label. */
    void unless(int var, char operator, int value, String label) {
      jumps.put(code.size() + 2, label);
      op(3, new byte[4], sh(var), new byte[] {(byte) operator}, sh(value));
    }

    void label(String name) {
      labels.put(name, code.size());
    }

    void say(String text) {
      op(24, sh(0), str(text));
    }

    void item(int id, int kind, int first, int second, String name, String description) {
      op(122, sh(id), sh(kind), sh(first), sh(second), str(name), str(description));
    }

    byte[] block() {
      byte[] body = code.toByteArray();
      for (Map.Entry<Integer, String> jump : jumps.entrySet()) {
        int target = labels.get(jump.getValue());
        for (int i = 0; i < 4; i++) {
          body[jump.getKey() + i] = (byte) (target >> (8 * i));
        }
      }
      ByteArrayOutputStream block = new ByteArrayOutputStream();
      block.write(count);
      block.writeBytes(entries.toByteArray());
      block.writeBytes(body);
      return block.toByteArray();
    }
  }

  static byte[] sh(int value) {
    return new byte[] {0x23, (byte) value, (byte) (value >> 8)};
  }

  static byte[] str(String text) {
    byte[] bytes = new byte[1 + text.length() * 2];
    bytes[0] = (byte) (text.length() * 2);
    for (int i = 0; i < text.length(); i++) {
      bytes[1 + i * 2] = (byte) text.charAt(i);
      bytes[2 + i * 2] = (byte) (text.charAt(i) >> 8);
    }
    return bytes;
  }

  // ---- packs and images ----

  /** A missing frame (null) is stored with size 0. */
  static byte[] pack(byte[]... frames) {
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    ByteArrayOutputStream sizes = new ByteArrayOutputStream();
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    u16(head, frames.length);
    for (byte[] frame : frames) {
      u16(head, data.size());
      u16(sizes, frame == null ? 0 : frame.length);
      if (frame != null) {
        data.writeBytes(frame);
      }
    }
    head.writeBytes(sizes.toByteArray());
    head.writeBytes(data.toByteArray());
    return head.toByteArray();
  }

  static void u16(ByteArrayOutputStream stream, int value) {
    stream.write(value);
    stream.write(value >> 8);
  }

  static BufferedImage flat(int width, int height, int rgb) {
    return halves(width, height, rgb, rgb, true);
  }

  /** Two flat colours: the left and right halves (side by side) or the top and bottom ones. */
  static BufferedImage halves(int width, int height, int first, int second, boolean sideBySide) {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(new Color(first));
    g.fillRect(0, 0, width, height);
    g.setColor(new Color(second));
    if (sideBySide) {
      g.fillRect(width / 2, 0, width - width / 2, height);
    } else {
      g.fillRect(0, height / 2, width, height - height / 2);
    }
    g.dispose();
    return image;
  }

  static byte[] png(BufferedImage image) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(image, "png", bytes);
    return bytes.toByteArray();
  }

  /** A pack image frame: the PNG without the 19 bytes that pack 0 supplies. */
  static byte[] image(BufferedImage image) throws IOException {
    byte[] png = png(image);
    return Arrays.copyOfRange(png, 19, png.length);
  }

  static void write(String name, byte[] data) throws IOException {
    try (FileOutputStream stream = new FileOutputStream(new File(out, name))) {
      stream.write(data);
    }
  }
}
