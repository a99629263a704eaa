/*
 * Converts device key codes into Canvas game actions, either directly through the platform or, by
 * default, through a fixed table of soft keys and number keys with the platform as fallback. The
 * value 999 marks a code with no mapping.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class KeyMapper {

    /**
     * With enabled set, a code the platform rejects is logged and returns 999. Otherwise a table
     * hit is final, so entries mapped to 0 return 0 without asking the platform.
     */
    public static final int mapKey(Canvas canvas, int keyCode) {
        int gameAction = 999;

        if (enabled) {
            try {
                gameAction = canvas.getGameAction(keyCode);
            } catch (Exception e) {
                System.out.println("invalid getGameAction key");
            }
        } else {
            // {键码, 游戏动作}
            int[][] keyTable;
            // 0 means no action.
            keyTable = new int[][]{
                    {-1, Canvas.UP},
                    {-4, Canvas.RIGHT},
                    {-2, Canvas.DOWN},
                    {-3, Canvas.LEFT},
                    {-6, 0},
                    {-7, 0},
                    {-5, Canvas.FIRE},
                    {-10, Canvas.FIRE},
                    {Canvas.KEY_NUM1, 0},
                    {Canvas.KEY_NUM2, Canvas.UP},
                    {Canvas.KEY_NUM3, 0},
                    {Canvas.KEY_NUM4, Canvas.LEFT},
                    {Canvas.KEY_NUM5, Canvas.FIRE},
                    {Canvas.KEY_NUM6, Canvas.RIGHT},
                    {Canvas.KEY_NUM7, Canvas.GAME_A},
                    {Canvas.KEY_NUM8, Canvas.DOWN},
                    {Canvas.KEY_NUM9, Canvas.GAME_B},
                    {Canvas.KEY_NUM0, 0},
                    {Canvas.KEY_STAR, Canvas.GAME_C},
                    {Canvas.KEY_POUND, Canvas.GAME_D}
            };
            for (int i = 0; i < keyTable.length; ++i) {
                if (keyTable[i][0] == keyCode) {
                    gameAction = keyTable[i][1];
                    break;
                }
            }

            // 表中没有时交给系统映射
            if (gameAction == 999) {
                // Only codes missing from the table reach here; a failure leaves 999.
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
        // The returned Display is not kept.
        Display.getDisplay(midlet);
    }

    static {
        // Table mapping stays the default until enabled is set.
        KeyMapper.enabled = false;
    }
}
