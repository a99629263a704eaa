/*
 * Turns the left and right commands into simulated key presses on inputCanvas. By default the
 * shared listener maps leftCommand to action 2 and rightCommand to action 1. Each action presses a
 * key, waits 200 ms and releases it on a new thread. On first use the platform property is
 * checked; the two listed platforms disable the feature, after which commands do nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class Menu {
	public static boolean paused = false;
	
	public static boolean firstRun = true;
	public static boolean threadEnabled = true;
	
    public static Command leftCommand;
    public static Command rightCommand;
    public static int leftAction = 2;
    public static int rightAction = 1;
    
    public static InputCanvas inputCanvas;
    public static CommandListener commandListener;
    
    static {
    	commandListener = new MenuCanvas();
    }
    
    private static final class MenuCanvas extends Canvas implements CommandListener {
    	public static int action;
    	
		/**
	     * コマンドのアクションの設定
	     */
	    public final synchronized void commandAction(Command command, Displayable displayable) {
	    	try {
		        if (command == leftCommand) {
		            runAction(leftAction);
		        } else if (command == rightCommand) {
		            runAction(rightAction);
		        }
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    }
    	
		public final void runAction(final int pressedKey) {
	    	// スレッドを使用しないモデル判定
	    	if (firstRun) {
	    		// A failure while reading the property leaves threading enabled, and firstRun is
	    		// cleared either way, so the check runs only once.
	    		try {
	    			String platform;
		    		if ((platform = System.getProperty("microedition.platform")) != null)
		    			if (platform.equals("GX25") || platform.equals("GX15")) {
		    				threadEnabled = false;
		    			}
	    		} catch(Throwable t) {
	    			/* 何もしない */
	    		}
	    		firstRun = false;
	    	}
	    	
	    	if (!threadEnabled) {
	    		return;
	    	}

	    	action = pressedKey;
	    	// キーの押下と解放を別スレッドで発生させる
	    	Runnable keyPress = new Runnable() {
		    	public final void run() {
		    		// inputCanvas must be assigned before a command fires; it is read when the
		    		// thread runs, not when the command arrives.
		    		final InputCanvas i = inputCanvas;
		    		
		    		// Only actions 1 and 2 map to keys; any other value starts a thread that does
		    		// nothing.
		    		if (pressedKey == 1) {
			    		i.pressKey(-6);
			    		
			    		try {
			    			Thread.sleep(200);
			    		} catch (InterruptedException e) {
			    			e.printStackTrace();
			    		}
			    		
			    		i.releaseKey(-6);
		    		} else if (pressedKey == 2) {
			    		i.pressKey(-7);
			    		
			    		try {
			    			Thread.sleep(200);
			    		} catch (InterruptedException e) {
			    			e.printStackTrace();
			    		}
			    		
			    		i.releaseKey(-7);
		    		}
		    	}
	    	};

	    	new Thread(keyPress).start();
	    }

		public final void paint(Graphics g) {
	    }
    }
}
