/**
 * Holds the fixed Chinese strings the game shows: a help screen split into short display lines,
 * where empty strings give blank lines between sections, plus the save-result messages, two
 * four-entry menus and the status screen labels.
 */
public class GameTexts {
  
  // 游戏帮助文本
  public static final String[] helpText =
  {
    "剧情概要：",
    "　　天香楼是金陵城最",
    "负盛名的歌舞乐坊，旗",
    "下十二名女子个个貌似",
    "天仙，能歌善舞，多才",
    "多艺，人称天香楼十二",
    "金钗。玩家扮演一位落",
    "第书生，因科场失意而",
    "终日沉迷于歌舞乐坊之",
    "中，后在天香楼十二金",
    "钗的帮助点拨下幡然醒",
    "悟，重新振作，发愤图",
    "强，成就一番事业，并",
    "赢得佳人芳心。",
    "",
    "操作说明：",
    "游戏主界面中，左右键",
    "移动指令，确定键或 5 ",
    "数字键选择指令，左软",
    "键显示菜单。对话框中",
    "右软键或确定键选择菜",
    "单，左软键返回上级界",
    "面。可以分别使用〈行",
    "动〉执行动作、〈移动",
    "〉去各场景，〈物品〉",
    "查看物品，〈状态〉查",
    "看主角状态属性。",
    "界面中蓝色小球后的数", "字为体力值。",
    "体力为 0 时不能移动",
    "或行动，需要休息后方", "继续。",
    "",
    "客服信息：",
    "服务提供商：",
    "示例公司",
    "电话：",
    "010-00000000",
    "Email：",
    "service@support.example",
    "",
    "制作：示例工作室",
    ""
  };

  public static final String[] saveMessages = {"游戏已保存成功", "游戏保存失败！"};

  public static final String[] menuLabelsA = {"查看", "对话", "物品", "战斗"};

  public static final String[] menuLabelsB = {"攻击", "防御", "物品", "逃跑"};

  /**
   * The first entry is a heading; the remaining six name the status values shown below it.
   */
  public static final String[] statusLabels = {"当前状态", "体力", "金钱", "信任", "魅力", "棋艺", "酒量"};
}
