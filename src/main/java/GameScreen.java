/*
 * Runs a ball-chain shooter on an MIDP canvas, keeping nearly all game state in static fields that
 * the chain, carriage and item classes also read and write. The constructor reads the screen size
 * and lays out a helix of touching path points, and begin starts stage 1 and a timer task every 50
 * ms. Each run call is one frame: unless paused or showing a message, it clears the per-point
 * kinds, updates the chains back to front, ticks the carriage and the items, and counts down the
 * visual timers. It then ends the stage, adds a second chain or merges two chains. Key handlers
 * steer, fire, swap, pause or exit, and paint draws from the same statics; run and paint are both
 * synchronized on the screen, so a frame and a redraw never overlap.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The main canvas: the path, the chains on it, the carriage and the falling items. One run call
 * is one frame.
 */
public final class GameScreen extends InputCanvas implements Runnable {
	/**
	 * Set once in the constructor; makePath and the controller bounds in startStage are derived
	 * from them.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Indexed like SOUNDS; an entry stays null when its player can't be created, and playSound
	 * absorbs the resulting exception.
	 */
	public static Player[] players;
	
	public static BlockController controller;
	/**
	 * Entries 0 to stackCount - 1 are live; removing one shifts the later entries down.
	 */
	public static BlockStack[] stacks = new BlockStack[3];
	public static int stackCount;
	
	// The path: its points, what lies on each point, and the sub-step offsets of its steps.
	public static final int reach = 14;
	/**
	 * Top-left pixel of each path point; paint adds reach / 2 to reach a ball's centre.
	 */
	public static int[][] targetPos;
	/**
	 * Zeroed by refreshBoard at the start of every frame.
	 */
	public static int[] targetKinds;
	public static int[][] offsets = new int[reach][6];
	// {frames left, type} of a vanishing ball, by path point
	public static int[][] cellGrid;
	
	/**
	 * Only index 11 is used here, as the score; startStage leaves it alone, so the score carries
	 * over between stages.
	 */
	public static int[] stats = new int[12];
	/**
	 * startStage sets this and the four fields after it to -1.
	 */
	public static int chainCount;
	public static int bestChain;
	public static int comboSeq;
	public static int clearedCount;
	public static int removeType;
	public static int pendingDelay;
	public static int pendingShift;
	/**
	 * The number of chains when the frame began, kept even while run removes chains during the
	 * frame.
	 */
	public static int frameStacks;
	/**
	 * Set by onBlockRemoved; it turns an empty board into GAME OVER, stops the message countdown
	 * and blocks the second chain.
	 */
	public static boolean frozen;
	/**
	 * Not reset here; it grows 11 pixels a frame while clearPending is 1.
	 */
	public static int beamLength;
	
	/**
	 * spawnBonus fills at most 7 of the 8 entries.
	 */
	public static Bouncer[] hazards = new Bouncer[8];
	public static int hazardCount;
	public static int effectTimer;
	public static int effectX;
	public static int effectY;
	/**
	 * The LABELS index shown above effectX, effectY while effectTimer is above zero.
	 */
	public static int effectKind;
	/**
	 * A path point index circled in paint while highlightFrames is above zero.
	 */
	public static int highlightRow;
	public static int highlightFrames;
	public static int flashTicks;
	
	/**
	 * Indices into SOUNDS; index 0, shot, has no constant here.
	 */
	public static final int soundHit = 1;
	public static final int soundMiss = 2;
	public static final int soundRemove = 3;
	public static final int soundWarn = 4;
	public static final int soundCombo = 5;
	private static final String[] SOUNDS = {"shot", "hit", "miss", "remove", "warn", "combo"};
	
	/**
	 * Ball colours for types 0 to 7; paint also indexes it with item kinds 0 to 6.
	 */
	private static final int[] COLORS = {0xFF0000, 0x00C000, 0x3060FF, 0xFFFF00, 0xC000FF, 0x00FFFF, 0xFF8000, 0xFF80C0};
	// types 8 to 11: bomb, colour, wildcard, line
	private static final String MARKS = "BCWL";
	/**
	 * Indexed by item kind; falling items show the first letter, a caught item's effect shows the
	 * whole word.
	 */
	private static final String[] LABELS = {"STOP", "BACK", "WILD", "AIM", "BOMB", "COLOR", "LINE"};
	
	private static final Random rand = new Random();
	
	public static int stage;
	/**
	 * Keeps the second chain from being added more than once a stage.
	 */
	private static boolean secondChain;
	/**
	 * While not null, run does nothing but count the message down.
	 */
	public static String message;
	private static int messageTicks;
	
	private final DVCHelixMidlet midlet;
	public Timer timer;
	
	/**
	 * Order matters: the size is read before makePath uses it, and makePath must run before
	 * startStage, because newChain needs targetPos.
	 */
	public GameScreen(DVCHelixMidlet midlet) {
		this.midlet = midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
		makePath();
		
		// Registering with Menu lets the Exit and Pause soft keys reach the shared command
		// listener.
		Menu.inputCanvas = this;
		Menu.leftCommand = new Command("Exit", Command.EXIT, 1);
		Menu.rightCommand = new Command("Pause", Command.SCREEN, 1);
		addCommand(Menu.leftCommand);
		addCommand(Menu.rightCommand);
		setCommandListener(Menu.commandListener);
		
		players = new Player[SOUNDS.length];
		for (int i = 0; i < SOUNDS.length; i++) {
			try {
				players[i] = Manager.createPlayer(getClass().getResourceAsStream("/" + SOUNDS[i] + ".mid"), "audio/midi");
			} catch (Exception e) {
				// 音が出せなくてもゲームは続ける
				e.printStackTrace();
			}
		}
	}
	
	public final void begin() {
		startStage(1);
		timer = new Timer();
		// The first frame comes after 50 ms and then one every 50 ms.
		timer.schedule(new ThreadTask(new Thread(this)), 50, 50);
	}
	
	/**
	 * Does not touch the score, bestChain, effect timers or cellGrid, so those carry into the next
	 * stage.
	 */
	public static final void startStage(int number) {
		stage = number;
		controller = new BlockController(10, screenWidth - 10);
		stacks[0] = newChain();
		stackCount = 1;
		secondChain = false;
		
		chainCount = -1;
		comboSeq = -1;
		removeType = -1;
		pendingDelay = -1;
		pendingShift = -1;
		clearedCount = 0;
		hazardCount = 0;
		frozen = false;
		message = null;
	}
	
	// 4 colours rising to 6, 40 balls plus 10 a stage, tempo mask 2 then 1
	private static BlockStack newChain() {
		// For stage 2 this gives 50 balls, 5 colours and 1 as the last argument.
		return new BlockStack(30 + 10 * stage, targetPos.length - 1, Math.min(3 + stage, 6), 2, 1 < stage ? 1 : 2);
	}
	
	/**
	 * A helix seen from the side: loops that wind down from the top left and end above the
	 * carriage, sampled every reach pixels so that neighbouring slots touch.
	 */
	private static void makePath() {
		// The path may hold at most 200 points, the size of this buffer.
		int[][] points = new int[200][];
		int count = 0;
		// Integer division comes first: a width of 240 gives (240 - 28 - 20) / 2 = 96.
		double radius = (screenWidth - 2 * reach - 20) / 2;
		double x = 0;
		double y = 0;
		// 2.25 turns in steps of 0.002 radians.
		for (double t = 0; 4.5 * Math.PI > t; t += 0.002) {
			// At t = 0 the cosine is 1, so the path starts at the left edge of the loop: 113 - 96
			// = 17 on a 240-wide screen.
			double nx = screenWidth / 2 - reach / 2 - radius * Math.cos(t);
			// The y value drifts down 10 pixels a radian while the sine swings it 40 up or down;
			// at t = 4.5 pi the sine is 1, so the end lies near 50 + 141 + 40 = 231.
			double ny = 50 + 10 * t + 40 * Math.sin(t);
			// A sample becomes a point once it lies at least reach from the last kept point, so
			// neighbours sit just over reach apart; the first sample is always kept.
			if (0 == count || reach <= Math.sqrt((nx - x) * (nx - x) + (ny - y) * (ny - y))) {
				points[count++] = new int[]{(int) (nx + 0.5), (int) (ny + 0.5)};
				x = nx;
				y = ny;
			}
		}
		targetPos = new int[count][];
		System.arraycopy(points, 0, targetPos, 0, count);
		targetKinds = new int[count];
		cellGrid = new int[count][2];
		
		// offsets[d - 2][e - 1]: sub-step e of 7 along a step of d pixels
		for (int d = 2; d < reach + 2; d++) {
			for (int e = 1; e < 7; e++) {
				// For example, a step of 14 pixels at sub-step 3 gives 14 * 3 / 7 = 6, and a step
				// of 10 gives 30 / 7 = 4.
				offsets[d - 2][e - 1] = d * e / 7;
			}
		}
	}
	
	public final synchronized void run() {
		if (Menu.paused) {
			return;
		}
		if (null != message) {
			// Short-circuit: while frozen the countdown stays put, so GAME OVER stays up until a
			// FIRE key restarts the game.
			if (!frozen && 0 == --messageTicks) {
				startStage(stage + 1);
			}
			return;
		}
		
		// Clears the per-point kinds before any chain updates in this frame.
		refreshBoard();
		frameStacks = stackCount;
		// frame 0 last: the shared clean-up of a colour removal runs after every stack removed it
		for (int i = stackCount - 1; 0 <= i; i--) {
			// A chain is dropped when update returns true; counting down means the shift only
			// moves chains already updated. With two chains and chain 0 done, stacks[1] moves to
			// 0.
			if (stacks[i].update(i)) {
				System.arraycopy(stacks, i + 1, stacks, i, --stackCount - i);
			}
		}
		// The carriage ticks after the chains and before the items.
		controller.tick();
		for (int i = hazardCount - 1; 0 <= i; i--) {
			if (hazards[i].update()) {
				System.arraycopy(hazards, i + 1, hazards, i, --hazardCount - i);
			}
		}
		
		if (0 < effectTimer) {
			effectTimer--;
		}
		if (0 < highlightFrames) {
			highlightFrames--;
		}
		if (0 < flashTicks) {
			flashTicks--;
		}
		for (int i = 0; i < cellGrid.length; i++) {
			if (0 < cellGrid[i][0]) {
				cellGrid[i][0]--;
			}
		}
		// the line ball's beam grows with the ball
		if (1 == BlockController.clearPending) {
			beamLength += 11;
		}
		
		if (0 == stackCount) {
			// 40 frames make about two seconds at 50 ms a frame.
			message = frozen ? "GAME OVER" : "STAGE CLEAR";
			messageTicks = 40;
		} else if (1 < stage && 1 == stackCount && !secondChain && !frozen
				&& stacks[0].level >= stacks[0].maxLevel && 20 < tailSlot(stacks[0])) {
			secondChain = true;
			stacks[1] = newChain();
			stacks[2] = newChain();
			stackCount = 2;
		} else if (2 == stackCount && 0 < stacks[0].cellCount && -1 == stacks[0].moveDelay && -1 == stacks[1].moveDelay
				&& -1 == stacks[0].selectedIndex && -1 == stacks[1].selectedIndex
				&& stacks[1].cells[0].slot + 1 >= tailSlot(stacks[0])) {
			BlockStack.merge(stacks);
			stackCount = 1;
		}
		
		repaint();
	}
	
	private static int tailSlot(BlockStack stack) {
		return 0 < stack.cellCount ? stack.cells[stack.cellCount - 1].slot : -1;
	}
	
	public static final int random(int n) {
		// Returns 0 for n of zero or below instead of letting nextInt throw.
		return 0 < n ? rand.nextInt(n) : 0;
	}
	
	public static final int laneDistance(int d) {
		return 0 > d ? -d : d;
	}
	
	public static final void refreshBoard() {
		for (int i = 0; i < targetKinds.length; i++) {
			targetKinds[i] = 0;
		}
	}
	
	/**
	 * A ball reached the end of the path: the chains rush into the hole.
	 */
	public static final void onBlockRemoved() {
		// The next run then shows GAME OVER once no chains are left.
		frozen = true;
	}
	
	public static final void scoreBonus() {
		// comboSeq starts at -1, so successive calls add 0, then 10, then 20.
		stats[11] += 10 * ++comboSeq;
	}
	
	public static final void clearLines() {
		// Restarts the remove sound from the beginning, then adds the combo bonus.
		playSound(soundRemove, true);
		scoreBonus();
	}
	
	public static final void spawnBonus(int kind, int slot) {
		// checkHazards needs one spare entry
		if (hazardCount < hazards.length - 1) {
			Bouncer item = new Bouncer();
			// The item starts at the top-left of the given path point; when 7 items are already
			// live, it is silently not added.
			item.posX = targetPos[slot][0];
			item.posY = targetPos[slot][1];
			item.kind = kind;
			hazards[hazardCount++] = item;
		}
	}
	
	// Kinds 2 to 6 act on the carriage's balls, 0 and 1 on the chains.
	public static final boolean isBigHazard(int kind) {
		// 2 to 6 counts; 0, 1 and anything outside that range don't.
		return 2 <= kind && 6 >= kind;
	}
	
	public static final void playSound(int index, boolean restart) {
		try {
			// Restarting stops and rewinds first, so a sound already playing starts over instead
			// of going on.
			if (restart) {
				players[index].stop();
				players[index].setMediaTime(0);
			}
			players[index].start();
		} catch (Exception e) {
			// 音が出せなくてもゲームは続ける
		}
	}
	
	protected final void keyPressed(int keyCode) {
		// The raw soft-key codes are checked before mapping: -6 toggles pause, and -7 stops the
		// timer and ends the MIDlet, returning without a repaint.
		if (-6 == keyCode) {
			Menu.paused = !Menu.paused;
		} else if (-7 == keyCode) {
			timer.cancel();
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
			return;
		} else if (!Menu.paused) {
			// While paused, game keys are ignored.
			switch (KeyMapper.mapKey(this, keyCode)) {
			case Canvas.LEFT:
				// The speed holds until keyReleased zeroes it.
				controller.moveSpeed = -6;
				break;
			case Canvas.RIGHT:
				controller.moveSpeed = 6;
				break;
			case Canvas.UP:
			case Canvas.FIRE:
				// On the game-over screen fire restarts from stage 1 with the score and best chain
				// zeroed; at any other time it goes to the carriage.
				if (frozen && null != message) {
					stats[11] = 0;
					bestChain = 0;
					startStage(1);
				} else {
					controller.lockPiece();
				}
				break;
			case Canvas.DOWN:
				controller.swapPieces();
				break;
			}
		}
		repaint();
	}
	
	protected final void keyReleased(int keyCode) {
		int action = KeyMapper.mapKey(this, keyCode);
		// Only the steering keys matter, and this runs even while paused, so a release still stops
		// the carriage.
		if (Canvas.LEFT == action || Canvas.RIGHT == action) {
			controller.moveSpeed = 0;
		}
	}
	
	public final synchronized void paint(Graphics g) {
		int half = reach / 2;
		// Later drawing covers earlier: background, path, chains, rings, carriage, items, then
		// text.
		g.setColor(0 < flashTicks ? 0xFFFFFF : 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		g.setColor(0x404040);
		for (int i = 1; i < targetPos.length; i++) {
			g.drawLine(targetPos[i - 1][0] + half, targetPos[i - 1][1] + half, targetPos[i][0] + half, targetPos[i][1] + half);
		}
		
		for (int i = 0; i < stackCount; i++) {
			for (int j = 0; j < stacks[i].cellCount; j++) {
				drawCell(g, stacks[i].cells[j]);
			}
			if (null != stacks[i].spawnCell) {
				drawCell(g, stacks[i].spawnCell);
			}
		}
		
		for (int i = 0; i < cellGrid.length; i++) {
			if (0 < cellGrid[i][0]) {
				// The ring widens as its timer runs down: 5 frames left gives r = 0, 1 left gives
				// r = 8; it stays centred on the ball.
				int r = 2 * (5 - cellGrid[i][0]);
				g.setColor(colour(cellGrid[i][1]));
				g.drawArc(targetPos[i][0] - r, targetPos[i][1] - r, reach + 2 * r, reach + 2 * r, 0, 360);
			}
		}
		if (0 < highlightFrames) {
			g.setColor(0xFFFF00);
			// A circle five balls wide, centred on the ball at that point.
			g.drawArc(targetPos[highlightRow][0] - 2 * reach, targetPos[highlightRow][1] - 2 * reach, 5 * reach, 5 * reach, 0, 360);
		}
		
		// the carriage, the ball to shoot (or the flying one) and the next
		BlockController c = controller;
		g.setColor(0x808080);
		g.fillRect(c.baseX - 4, c.yLevel + 2, reach + 8, 4);
		if (null != c.next) {
			// The next ball is drawn first so the current one covers it where they meet.
			drawBall(g, c.next.type, c.next.x, c.next.y);
		}
		if (null != c.current) {
			drawBall(g, c.current.type, c.current.x, c.current.y);
			if (1 == BlockController.clearPending) {
				g.setColor(0xFFFFFF);
				// A 3-pixel beam centred on the current ball, from the carriage line up beamLength
				// pixels.
				g.fillRect(c.current.x + half - 1, c.yLevel - beamLength, 3, beamLength);
			}
		}
		
		for (int i = 0; i < hazardCount; i++) {
			Bouncer item = hazards[i];
			g.setColor(COLORS[item.kind]);
			// Trail dots centred on the item's earlier positions.
			for (int k = 0; k < item.historyLength; k++) {
				g.fillRect(item.history[k][0] + half - 1, item.history[k][1] + half - 1, 3, 3);
			}
			g.fillRect(item.posX, item.posY, reach, reach);
			g.setColor(0);
			g.drawString(LABELS[item.kind].substring(0, 1), item.posX + half, item.posY, Graphics.TOP | Graphics.HCENTER);
		}
		
		g.setColor(0xFFFFFF);
		if (0 < effectTimer) {
			g.drawString(LABELS[effectKind], effectX + half, effectY - reach, Graphics.BOTTOM | Graphics.HCENTER);
		}
		int line = g.getFont().getHeight();
		g.drawString("SCORE " + stats[11], screenWidth - 2, 0, Graphics.TOP | Graphics.RIGHT);
		g.drawString("STAGE " + stage, screenWidth - 2, line, Graphics.TOP | Graphics.RIGHT);
		
		// Pause overrides any message; the score and best chain lines appear only on the game-over
		// screen.
		String text = Menu.paused ? "PAUSE" : message;
		if (null != text) {
			int y = screenHeight / 2 - 2 * line;
			g.setColor(0);
			g.fillRect(0, y - 4, screenWidth, 3 * line + 8);
			g.setColor(0xFFFFFF);
			g.drawString(text, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
			if (frozen) {
				g.drawString("SCORE " + stats[11], screenWidth / 2, y + line, Graphics.TOP | Graphics.HCENTER);
				g.drawString("BEST CHAIN " + bestChain, screenWidth / 2, y + 2 * line, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}
	
	private static void drawCell(Graphics g, Block b) {
		// Slots outside the path are not drawn.
		if (0 <= b.slot && targetPos.length > b.slot) {
			int x = targetPos[b.slot][0];
			int y = targetPos[b.slot][1];
			if (targetPos.length - 1 > b.slot) {
				// Moves extra sevenths toward the next point: x 100, next x 114, extra 3 gives 100
				// + 14 * 3 / 7 = 106. The last point has no next point, so extra is ignored there.
				x += (targetPos[b.slot + 1][0] - x) * b.extra / 7;
				y += (targetPos[b.slot + 1][1] - y) * b.extra / 7;
			}
			drawBall(g, b.type, x, y);
		}
	}
	
	private static void drawBall(Graphics g, int type, int x, int y) {
		g.setColor(colour(type));
		g.fillArc(x, y, reach, reach, 0, 360);
		if (8 <= type) {
			g.setColor(0);
			// Types from 8 draw as white balls with a letter: type 9 takes substring(1, 2) of
			// MARKS, which is C.
			g.drawString(MARKS.substring(type - 8, type - 7), x + reach / 2, y, Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	private static int colour(int type) {
		// Anything outside 0 to 7, including the marked types, is white.
		return 0 <= type && 8 > type ? COLORS[type] : 0xFFFFFF;
	}
}
