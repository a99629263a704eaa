import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class KeyMapper {

    public static final int mapKey(Canvas canvas, int keyCode) {
        // 999 marks no mapping and is returned when neither the table nor getGameAction yields
        // one.
        int gameAction = 999;
        int codeToGameCode;

        if (enabled) {
            try {
                gameAction = canvas.getGameAction(keyCode);
            } catch (Exception e) {
                System.out.println("invalid getGameAction key");
            }
        } else {
            // {键码, 游戏动作}
            int[][] keyTable;
            // The second column uses the Canvas game-action values: UP 1, LEFT 2, RIGHT 5, DOWN 6,
            // FIRE 8, GAME_A to GAME_D 9 to 12; 0 means no action.
            keyTable = new int[][]{
                    {-1, 1}, // UP
                    {-4, 5}, // RIGHT
                    {-2, 6}, // DOWN
                    {-3, 2}, // LEFT
                    {-6, 0},
                    {-7, 0},
                    {-5, 8},   // FIRE
                    {-10, 8},  // FIRE
                    {49, 0}, //1
                    {50, 1}, //2 UP
                    {51, 0}, //3
                    {52, 2}, //4 LEFT
                    {53, 8}, //5 FIRE
                    {54, 5}, //6 RIGHT
                    {55, 9}, //7
                    {56, 6}, //8 DOWN
                    {57, 10}, //9
                    {48, 0}, //0
                    {42, 11}, //*
                    {35, 12} //#
            };
            for (codeToGameCode = 0; codeToGameCode < keyTable.length; ++codeToGameCode) {
                if (keyTable[codeToGameCode][0] == keyCode) {
                    gameAction = keyTable[codeToGameCode][1];
                    break;
                }
            }

            // 表中没有时交给系统映射
            if (gameAction == 999) {
                try {
                    gameAction = canvas.getGameAction(keyCode);
                } catch (Exception e) {
                }
            }
        }

        return gameAction;
    }

    public static boolean enabled;

    public static final void showDisplay(MIDlet midlet) {
        Display.getDisplay(midlet);
    }

    static {
        // The table is used unless enabled is set.
        KeyMapper.enabled = false;
    }
}
