/**
 * Runs game script bytecode. load takes a block made of an entry count byte, a table of
 * little-endian 2-byte entry offsets and the code bytes, and copies the code into the array sized
 * by the constructor. run(entry) starts at that entry's offset and executes instructions until one
 * ends the run or pc reaches codeEnd, then returns an exit code. Each instruction is an opcode
 * byte, an operand-length byte and its operands. pc jumps over the whole operand area first, while
 * the read helpers walk operandPos through it. Instructions change GameCanvas's static variables,
 * labels, scene and tables, or call drawing, input and panel methods on BJGame.canvas; calls and
 * returns share a return stack of pc values.
 */
public class ScriptInterpreter {

  /**
   * Offset in code of the next instruction. It is moved past each instruction's operands before
   * that instruction acts, so jumps and returns simply overwrite it.
   */
  private int pc = 0;

  /**
   * Count of valid code bytes set by load. Reaching it stops run, and readShort's marker scan
   * stops at it too.
   */
  private int codeEnd = 0;

  /**
   * Cursor through the current instruction's operands. It moves separately from pc, so an
   * instruction reading fewer bytes than its length byte covers still leaves the next instruction
   * aligned.
   */
  private int operandPos = 0;

  /**
   * Holds the pc values pushed by opcode 12 and popped by opcodes 2 and 13; stackDepth counts how
   * many are held.
   */
  private int[] returnStack = new int[16];

  private int stackDepth = 0;

  private int entryCount = 0;

  /**
   * Code offsets of the entry points, indexed by run's entry argument and by opcode 12's operand;
   * load fills the first entryCount of them.
   */
  private short[] entryOffsets = new short[64];

  private byte[] code;

  private int scriptId;

  public boolean loaded = false;

  /**
   * size fixes the code capacity, so a later load must bring no more than size code bytes.
   */
  public ScriptInterpreter(int id, int size) {
    scriptId = id;
    code = new byte[size];
    for(int i = 0; i < size; i++) {
      code[i] = 0;
    }
  }

  /**
   * Keeps the code and entry table; run(entry) sets pc from the table again anyway.
   */
  public void resetState() {
    pc = 0;
    codeEnd = 0;
    stackDepth = 0;
  }

  public void release() {
    // code is allocated only by the constructor, so after this a load into the same instance has
    // no array to copy into.
    loaded = false;
    if(code != null) {
      code = null;
    }
  }

  // 加载脚本数据
  public void load(byte[] data, int start, int length) {
    // 读取入口数量
    entryCount = data[start] & 0xff;
    start++;
    // 读取入口偏移表
    for(int i = 0; i < entryCount; i++) {
      // Each entry is a little-endian pair, so bytes 0x10 0x00 give offset 16. The cast to short
      // turns values of 32768 and above negative, which run rejects with -2.
      entryOffsets[i] = (short) BJGame.toUnsignedShort(
        data[start + i * 2],
        data[start + i * 2 + 1]);
    }
    int i = start + entryCount * 2;
    // length is the total block length including the count byte and table; for example 100 with 3
    // entries leaves 100-7=93 code bytes, which must fit in the array sized by the constructor.
    int codeLength = length - (1 + entryCount * 2);
    System.arraycopy(data, i, code, 0, codeLength);
    codeEnd = codeLength;
  }

  // 读取指令并执行
  public int run(int entry) {
    // Local to this call, so the opcode 70 start mark and the later reading must come within the
    // same run.
    long roundBeginTime = 0L;
    short n1 = 0, n2 = 0, n3 = 0, n4 = 0, n5 = 0, n6 = 0;
    int exitCode = 0;
    boolean terminated = false;
    // -2 means the entry does not exist or its offset is negative; otherwise the result is
    // exitCode, which stays 0 unless opcode 22 or 23 sets it.
    if(entry >= entryCount) {
      return -2;
    }
    pc = entryOffsets[entry];
    if(pc < 0) {
      return -2;
    }
    // Each run starts with an empty call stack, so an opcode 2 or 13 at the outer level ends it.
    stackDepth = 0;
    while(!terminated) {
      // Trace: bytes 16, 6, 0x23,5,0, 0x23,10,0 at pc 0 give opcode 16 and opLen 6, operandPos 2
      // and pc 8; the two operands then store 10 in variables[5].
      int opcode = code[pc++] & 0xff;
      int opLen = code[pc] & 0xff;
      pc++;
      operandPos = pc;
      pc += opLen;
      switch(opcode) {
          // 读取一个字符串并丢弃
        case 0:
          readString();
          break;
        
        case 1:
          readShort();
          break;
          
          // 子程序返回，栈为空时结束执行
        case 2:
          if(stackDepth > 0) {
            stackDepth--;
            pc = returnStack[stackDepth];
          } else {
            terminated = true;
          }
          break;

          // 条件不成立时跳转
        case 3:
          // Operands are a 4-byte absolute code offset, a variable number, a 1-byte operator
          // passed to checkCondition and a compare value.
          int addr = readInt();
          n1 = readShort();
          n2 = readByte();
          n3 = readShort();
          if(n1 >= 0 && n1 < 256) {
            // Only the jump target is taken from the script; whether to jump is decided by
            // checkCondition on variable n1 (0..255).
            if(BJGame.canvas.checkCondition(n1, (byte) n2, n3) != 0) {
              pc = addr;
            }
          }
          break;

          // 条件不成立时跳转
        case 6:
          // Reads its operands and acts exactly as opcode 3.
          addr = readInt();
          n1 = readShort();
          n2 = readByte();
          n3 = readShort();
          if(n1 >= 0 && n1 < 256) {
            if(BJGame.canvas.checkCondition(n1, (byte) n2, n3) != 0) {
              pc = addr;
            }
          }
          break;

          // 跳转到指定地址
        case 11:
          // The target is an absolute offset into code, not relative to this instruction.
          pc = readInt();
          break;

          // 调用子程序（返回地址入栈后跳转）
        case 12:
          n1 = readShort();
          // pc already points past this instruction, so the matching return resumes at the next
          // one.
          returnStack[stackDepth] = pc;
          stackDepth++;
          if(stackDepth >= 16) {
            // TODO 栈溢出未处理
          }
          // The operand is an entry number looked up in the entry table, not a code offset.
          pc = entryOffsets[n1];
          break;

          // 子程序返回，栈为空时结束执行
        case 13:
          if(stackDepth > 0) {
            stackDepth--;
            pc = returnStack[stackDepth];
          } else {
            terminated = true;
          }
          break;

          // 变量赋值
        case 16:
          n1 = readShort();
          n2 = readShort();
          GameCanvas.variables[n1] = n2;
          break;

          // 变量加法
        case 17:
          n1 = readShort();
          n2 = readShort();
          GameCanvas.variables[n1] += n2;
          break;

          // 变量减法（下限截断为 0）
        case 18:
          n1 = readShort();
          n2 = readShort();
          // For example, 3 minus 5 gives -2, which is stored as 0.
          GameCanvas.variables[n1] -= n2;
          if(GameCanvas.variables[n1] < 0) {
            GameCanvas.variables[n1] = 0;
          }
          break;

          // 变量乘法
        case 19:
          n1 = readShort();
          n2 = readShort();
          GameCanvas.variables[n1] *= n2;
          break;

          // 变量除法
        case 20:
          n1 = readShort();
          n2 = readShort();
          // A divisor of 0 throws ArithmeticException out of run.
          GameCanvas.variables[n1] /= n2;
          break;

          // 变量赋值为计算结果
        case 21:
          n1 = readShort();
          n2 = readShort();
          GameCanvas.variables[n1] = GameCanvas.randomByte(n2);
          break;

          // 设置目标编号，以返回码 5 结束执行
        case 22:
          n1 = readShort();
          // Returns 5 so the caller knows currentScene was set; the cast keeps only the low 8 bits.
          GameCanvas.currentScene = (byte) n1;
          exitCode = 5;
          terminated = true;
          break;

          // 以指定返回码结束执行
        case 23:
          // Any 16-bit value can be returned this way, including 5 or -2, which other paths also
          // use.
          n1 = readShort();
          exitCode = n1;
          terminated = true;
          break;

        case 24:
          n1 = readShort();
          StringBuffer message = readString();
          // A length byte over 250 gives null and the message is skipped; pc is unaffected because
          // it already moved past the operands.
          if(message == null)
            break;
          BJGame.canvas.showMessage(n1, message.toString());
          break;

        case 25:
          BJGame.canvas.waitForTick();
          break;

        case 32:
          BJGame.canvas.presentFrame();
          break;

        case 33:
          BJGame.canvas.handleKeyInput();
          break;

        case 34:
          BJGame.canvas.releaseSelection();
          break;

        case 40:
          n1 = readShort();
          n2 = readShort();
          n3 = readShort();
          n4 = readShort();
          BJGame.canvas.setBackdrop(n1, n2, n3, n4);
          break;

        case 41:
          n1 = readShort();
          StringBuffer panelEntry = readString();
          if(panelEntry == null)
            break;
          StringBuffer panelValue = readString();
          if(panelValue == null)
            break;
          BJGame.canvas.addTextEntry(n1, panelEntry.toString(), panelValue.toString());
          break;

        case 42:
          n1 = readShort();
          StringBuffer caption = readString();
          if(caption == null)
            break;
          BJGame.canvas.runTextPanel(n1, caption.toString());
          break;

        case 43:
          n1 = readShort();
          n2 = readShort();
          BJGame.canvas.adjustItem(n1, n2);
          break;

        case 44:
          n1 = readShort();
          StringBuffer name = readString();
          if(name == null)
            break;
          StringBuffer description = readString();
          if(description == null)
            break;
          BJGame.canvas.setItemInfo(n1, name.toString(), description.toString());
          break;

        case 45:
          n1 = readShort();
          StringBuffer itemCaption = readString();
          if(itemCaption == null)
            break;
          BJGame.canvas.selectItemFromPanel(n1, itemCaption.toString(), 0);
          break;

        case 47:
          n1 = readShort();
          BJGame.canvas.clearTextPanel(n1);
          break;

          // 以下若干指令只读取操作数，不做处理
        case 54:
          n1 = readShort();
          break;

        case 56:
          n1 = readShort();
          n2 = readShort();
          break;

        case 57:
          n1 = readShort();
          n2 = readShort();
          n3 = readShort();
          break;

        case 64:
          n1 = readShort();
          n2 = readShort();
          break;

        case 65:
          n1 = readShort();
          n2 = readShort();
          n3 = readShort();
          n4 = readShort();
          readShort();
          break;

        case 66:
          n1 = readShort();
          n2 = readShort();
          break;

        case 67:
          n1 = readShort();
          n2 = readShort();
          break;

        case 68:
          n1 = readShort();
          break;

          // 设置脚本字符串
        case 69:
          n1 = readShort();
          StringBuffer label = readString();
          if(label == null) break;
          // The index is used as given, so the script must name a slot that GameCanvas.labels
          // holds.
          GameCanvas.labels[n1] = label.toString();
          break;

          // n1 为 0 时记录起始时间，否则将经过的毫秒数存入变量
        case 70:
          n1 = readShort();
          // Example: a start mark at time 1000 followed by opcode 70 with operand 7 at time 1450
          // stores 450 in variables[7]. Variable 0 can never take a reading, because 0 marks the
          // start.
          if(n1 == 0) {
            roundBeginTime = System.currentTimeMillis();
            break;
          }
          long currentTime = System.currentTimeMillis();
          GameCanvas.variables[n1] = (int) (currentTime - roundBeginTime);
          break;

        case 71:
          n1 = readShort();
          BJGame.canvas.updateXorKey(n1);
          break;

        case 72:
          n1 = readShort();
          n2 = readShort();
          n3 = readShort();
          break;

          // 结束执行
        case 73:
          // Returns 0, because opcodes 22 and 23, the two that set exitCode, also stop the run
          // themselves.
          terminated = true;
          break;

        case 74:
          n1 = readShort();
          BJGame.canvas.showTitle(n1);
          break;

        case 75:
          n1 = readShort();
          n2 = readShort();
          n3 = readShort();
          BJGame.canvas.drawBlank(n1, n2, n3);
          break;

        case 76:
          n1 = readShort();
          break;

        case 77:
          BJGame.canvas.refreshOnce(0);
          break;

        case 78:
          n1 = readShort();
          BJGame.canvas.refreshPending(n1);
          break;

        case 79:
          BJGame.canvas.drawHudOverlay();
          break;

        case 80:
          n1 = readShort();
          break;

        case 81:
          n1 = readShort();
          n2 = readShort();
          break;

        case 82:
          n1 = readShort();
          n2 = readShort();
          readString();
          break;

        case 83:
          n1 = readShort();
          n2 = readShort();
          n3 = readShort();
          break;

        case 84:
          n1 = readShort();
          break;

        case 85:
          n1 = readShort();
          break;

        case 96:
          BJGame.canvas.runPlayScreen();
          break;

        case 97:
          BJGame.canvas.newGame(0);
          break;

        case 98:
          BJGame.canvas.resumeGame();
          break;

        case 112:
          BJGame.canvas.clearScreen();
          BJGame.canvas.showTitle(1);
          break;

        case 113:
          n1 = readShort();
          n2 = readShort();
          break;

        case 114:
          n1 = readShort();
          n2 = readShort();
          n3 = readShort();
          break;

        case 115:
          n1 = readShort();
          BJGame.canvas.drawBottomBar(n1);
          break;

        case 116:
          n1 = readShort();
          BJGame.canvas.drawBackground(n1);
          break;

        case 117:
          n1 = readShort();
          break;

        case 118:
          n1 = readShort();
          n2 = readShort();
          BJGame.canvas.startBattle(n1, n2);
          break;

        case 119:
          n1 = readShort();
          n2 = readShort();
          break;

        case 120:
          n1 = readShort();
          n2 = readShort();
          n3 = readShort();
          n4 = readShort();
          n5 = readShort();
          n6 = readShort();
          break;  

          // 设置一组五个数据
        case 121:
          n1 = readShort();
          n2 = readShort();
          n3 = readShort();
          n4 = readShort();
          n5 = readShort();
          n6 = readShort();
          // Row n1 receives the five values in operand order.
          GameCanvas.enemyTable[n1][0] = n2;
          GameCanvas.enemyTable[n1][1] = n3;
          GameCanvas.enemyTable[n1][2] = n4;
          GameCanvas.enemyTable[n1][3] = n5;
          GameCanvas.enemyTable[n1][4] = n6;
          break;

          // 设置对话参数后显示两段文字
        case 122:
          n1 = readShort();
          n2 = readShort();
          n3 = readShort();
          n4 = readShort();
          // The three stats are stored before the strings are read, so they stay set even when a
          // string is too long and setItemInfo is skipped.
          BJGame.canvas.itemStats[n1][0] = n2;
          BJGame.canvas.itemStats[n1][1] = n3;
          BJGame.canvas.itemStats[n1][2] = n4;
          StringBuffer itemName = readString();
          if(itemName == null) break;
          StringBuffer itemDescription = readString();
          if(itemDescription == null) break;
          BJGame.canvas.setItemInfo(n1, itemName.toString(), itemDescription.toString());
          break;

          // 未知指令
        default:
          // An unknown opcode has no effect beyond being skipped; its length byte already moved pc
          // past its operands.
          break;
      }

      // 脚本末尾保护：防止超出代码范围
      if(pc >= codeEnd) {
        terminated = true;
      }
    }
    return exitCode;
  }

  // 从 code[] 读取字符串（格式：1字节长度 + 每2字节一字符UTF-16）
  public StringBuffer readString() {
    StringBuffer sb = new StringBuffer();
    // len counts bytes, so each character takes two. For example, len 4 with bytes
    // 0x41,0x00,0x42,0x00 gives "AB" and moves operandPos forward by 5. Over 250 returns null with
    // operandPos unchanged.
    int len = code[operandPos] & 0xff;
    if(len > 250) return null;
    operandPos++;
    for(int i = 0; i < len; i += 2) {
      char ch = (char) ((code[operandPos + i] & 0xff)
        | ((code[operandPos + i + 1] & 0xff) << 8));
      sb.append(ch);
    }
    operandPos += len;
    return sb;
  }

  // 从 code[] 读取操作数：0x23 前缀后跟 2 字节小端数值；0x40/0x21 开头的内容被跳过，返回 0
  public short readShort() {
    // Filled but never returned; it only bounds the scan to 255 bytes after the prefix (and to
    // the end of code), with room for the closing 0.
    byte[] buf = new byte[257];
    short value = 0;
    int t = code[operandPos] & 0xff;
    if(t == 0x40 || t == 0x21) {
      buf[0] = code[operandPos];
      int j = 1;
      // Copies up to 255 bytes, stopping at the next 0x40 or 0x21 or at codeEnd. operandPos then
      // rests on that closing marker, which is not consumed.
      for(int k = operandPos + 1; k < operandPos + 256 && k < codeEnd; k++) {
        buf[j] = code[k];
        if(buf[j] == 0x40 || buf[j] == 0x21) break;
        j++;
      }
      buf[j] = 0;
      operandPos += j;
    } else if(t == 0x23) {
      int k = operandPos + 1;
      // Example: 0x23,0x2C,0x01 gives 0x2C+1*256=300 and moves operandPos by 3. Values of 32768
      // and above come out negative.
      value = (short) ((code[k] & 0xff) + ((code[k + 1] & 0xff) * 256));
      operandPos += 3;
    }
    // Any other first byte returns 0 and leaves operandPos in place, so the next read starts at
    // the same byte.
    return value;
  }

  // 读取 4 字节小端整数（跳转地址）
  public int readInt() {
    // Raw bytes with no 0x23 prefix, unlike readShort. For example, 0x10,0x02,0,0 give
    // 16+2*256=528.
    int n1 = (code[operandPos] & 0xff)
      + (code[operandPos + 1] & 0xff) * 0x100
      + (code[operandPos + 2] & 0xff) * 0x10000
      + (code[operandPos + 3] & 0xff) * 0x1000000;
    operandPos += 4;
    return n1;
  }

  // 读取 1 字节（有符号）
  public byte readByte() {
    // A raw signed byte with no prefix; opcodes 3 and 6 pass it to checkCondition as the operator.
    byte ret = code[operandPos];
    operandPos++;
    return ret;
  }

  /**
   * Loads the block of the given length at start in data, as load expects, and runs entry.
   */
  public int run(byte[] data, int start, int length, int entry) {
    // resetState and load replace the code length and entry table before running, so the given
    // block fully decides what executes.
    resetState();
    load(data, start, length);
    return run(entry);
  }

  public int restart() {
    // Runs entry 0 of whatever code this instance holds once loadSceneScript returns.
    BJGame.canvas.loadSceneScript();
    return run(0);
  }
}
