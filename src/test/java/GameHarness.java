import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/**
 * Starts the MIDlet once in MicroEmulator without a window, as the README's headless command does,
 * then stops its timer so that each test runs the frames itself.
 */
public abstract class GameHarness {
	static GameScreen screen;

	@BeforeClass
	public static void startMidlet() {
		if (null == screen) {
			Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "DVCHelixMidlet"});
			screen = (GameScreen) Menu.inputCanvas;
			screen.timer.cancel();
			screen.run();
		}
	}

	@Before
	public void newGame() {
		Menu.paused = false;
		GameScreen.stats[11] = 0;
		GameScreen.startStage(1);
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			screen.run();
		}
	}

	static void key(int keyCode) {
		screen.pressKey(keyCode);
		screen.releaseKey(keyCode);
	}

	/** A fed chain whose front lies at front, its types listed from the front, in stacks[index]. */
	static BlockStack chain(int index, int front, int[] types) {
		BlockStack stack = GameScreen.stacks[index];
		stack.cells = new Block[types.length + 10];
		for (int i = 0; i < types.length; i++) {
			stack.cells[i] = new Block(types[i]);
			stack.cells[i].slot = front - i;
		}
		stack.cellCount = types.length;
		stack.level = stack.maxLevel;
		stack.fallTimer = 0;
		return stack;
	}

	/** The lowest point of the path's middle loop, where the chain runs to the right. */
	static int bottomSlot() {
		int best = GameScreen.targetPos.length / 3;
		for (int i = best; i < GameScreen.targetPos.length * 2 / 3; i++) {
			if (GameScreen.targetPos[i][1] > GameScreen.targetPos[best][1]) {
				best = i;
			}
		}
		return best;
	}

	/** A chain whose last ball stands well behind, so the balls in front hold still. */
	static BlockStack standing(int front, int[] types) {
		BlockStack stack = chain(0, front, types);
		stack.cells[types.length - 1].slot -= 10;
		return stack;
	}

	static void load(int type) {
		GameScreen.controller.current = new Block(type);
		GameScreen.controller.next = new Block(7);
	}

	/** Fires the loaded ball at the ball target, dx pixels to its right, until the shot lands. */
	static void aim(Block target, int dx) {
		BlockController c = GameScreen.controller;
		Block ball = c.current;
		int[] p = GameScreen.targetPos[target.slot];
		int[] q = GameScreen.targetPos[target.slot + 1];
		c.baseX = p[0] + (q[0] - p[0]) * target.extra / 7 + dx;
		frames(1);
		key(Canvas.KEY_NUM5);
		for (int i = 0; i < 40 && ball == c.current; i++) {
			frames(1);
		}
	}

	static void shoot(int type, Block target, int dx) {
		load(type);
		aim(target, dx);
	}

	/** Drops an item of the kind from the middle of the path and follows it with the carriage. */
	static void catchItem(int kind) {
		GameScreen.spawnBonus(kind, bottomSlot());
		Bouncer item = GameScreen.hazards[GameScreen.hazardCount - 1];
		for (int i = 0; i < 100 && 0 < GameScreen.hazardCount; i++) {
			GameScreen.controller.baseX = item.posX;
			frames(1);
		}
	}

	static void assertTypes(int[] expected, BlockStack stack) {
		String cells = "";
		for (int i = 0; i < stack.cellCount; i++) {
			cells += stack.cells[i].type + " ";
		}
		String wanted = "";
		for (int i = 0; i < expected.length; i++) {
			wanted += expected[i] + " ";
		}
		assertEquals(wanted, cells);
	}
}
