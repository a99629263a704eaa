/*
 * Application lifecycle: startApp hands the midlet to KeyMapper and shows a single GameScreen,
 * which is created and started on the first call only. destroyApp releases each entry in
 * GameScreen.players.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DVCHelixMidlet extends MIDlet
{
	public GameScreen screen;
	public Display display;
	public boolean started;
	
	public DVCHelixMidlet() {
		started = false;
	} 
	
	// MIDletインターフェース
	public final void startApp()
	{
		KeyMapper.showDisplay(this);
		// 起動
		startGame();
	}
	
	public final void pauseApp() { }

	public final void destroyApp(boolean unconditional)
	{
		if (GameScreen.players != null) {
			for (int i = 0; i < GameScreen.players.length; i++) {
				GameScreen.players[i].deallocate();
				GameScreen.players[i].close();
				GameScreen.players[i] = null;
			}
		}
	}
	
	public final void startGame() {
		// started is never cleared here, so later startApp calls return at once.
		if (started) {
			return;
		}
		started = true;
		
		if (null == screen) {
			display = Display.getDisplay(this);
			screen = new GameScreen(this);
			display.setCurrent(screen);
			screen.begin();
		} else {
			display.setCurrent(screen);
		}
	}
}
