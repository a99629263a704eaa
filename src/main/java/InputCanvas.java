/*
 * Blank canvas whose pressKey and releaseKey let other code feed key events to its keyPressed and
 * keyReleased handlers; fullScreen is read at each construction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * キー入力の供給用Canvasクラス
 */
public class InputCanvas extends Canvas {
	public static boolean fullScreen = true;
	
	public InputCanvas() {
		setFullScreenMode(fullScreen);
	}

	public void paint(Graphics g) { }
	
    public final void pressKey(int key) {
    	keyPressed(key);
    }

	public final void releaseKey(int key) {
		keyReleased(key);
	}
}
