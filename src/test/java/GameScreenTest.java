/*
 * Checks the main game flow on a headless emulator: the timer feeding stage 1, the path geometry,
 * the keys, matching and chain reactions, where a shot joins the chain, game over, stage clear,
 * pause and exit. Apart from the first test, each drives frames by hand through the harness and
 * checks the statics GameScreen exposes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class GameScreenTest extends GameHarness {

	@Test
	public void stageOneRollsTheChainInAndLoadsTheCarriage() throws Exception {
		// the timer runs the frames, as the MIDlet starts it
		screen.begin();
		// About 20 timer frames run in this second.
		Thread.sleep(1000);
		screen.timer.cancel();
		BlockStack stack = GameScreen.stacks[0];
		assertTrue(1 < stack.cellCount);
		frames(60);
		assertEquals(1, GameScreen.stackCount);
		assertTrue(10 < stack.cellCount);
		assertTrue(0 < stack.cells[0].slot);
		assertTrue(null != GameScreen.controller.current && null != GameScreen.controller.next);
	}

	@Test
	public void pathPointsTouchAndTheSubStepsCoverEveryStep() {
		int[][] p = GameScreen.targetPos;
		for (int i = 1; i < p.length; i++) {
			int dx = p[i][0] - p[i - 1][0];
			int dy = p[i][1] - p[i - 1][1];
			// Rounding and sampling keep each step within 1.5 pixels of reach.
			assertEquals(GameScreen.reach, Math.sqrt(dx * dx + dy * dy), 1.5);
			// The table starts at a step of 2, so steps of 0 or 1 use row 0, whose value 2 * 3 / 7
			// = 0 matches 0 and 1 * 3 / 7 alike.
			assertEquals(Math.abs(dx) * 3 / 7, GameScreen.offsets[Math.max(Math.abs(dx), 2) - 2][2]);
			assertEquals(Math.abs(dy) * 3 / 7, GameScreen.offsets[Math.max(Math.abs(dy), 2) - 2][2]);
		}
		// The path ends clear above the carriage line.
		assertTrue(p[p.length - 1][1] + GameScreen.reach < GameScreen.controller.yLevel - 13);
	}

	@Test
	public void keysMoveTheCarriageToTheEdgesSwapAndFire() {
		chain(0, bottomSlot(), new int[] {2, 3});
		BlockController c = GameScreen.controller;
		c.current = new Block(2);
		c.next = new Block(3);
		screen.pressKey(Canvas.KEY_NUM4);
		frames(40);
		assertEquals(10, c.baseX);
		screen.releaseKey(Canvas.KEY_NUM4);
		screen.pressKey(-4);
		frames(40);
		screen.releaseKey(-4);
		frames(1);
		// On the 240-wide device the carriage stops at 10 on the left and 220 on the right.
		assertEquals(220, c.baseX);

		key(Canvas.KEY_NUM8);
		assertEquals(3, c.current.type);
		assertEquals(2, c.next.type);

		GameScreen.comboSeq = 1;
		key(Canvas.KEY_NUM2);
		frames(3);
		int y = c.current.y;
		assertTrue(y < 274);
		// fire while the ball flies does nothing, and neither does a swap
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_NUM8);
		frames(1);
		// A flying ball rises 11 pixels a frame.
		assertEquals(y - 11, c.current.y);
		assertEquals(2, c.next.type);
		// nothing above: it flies off the top and the next ball comes
		frames(30);
		assertEquals(2, c.current.type);
		// A miss resets comboSeq to -1.
		assertEquals(-1, GameScreen.comboSeq);

		// no ball ready
		c.current = null;
		// Firing with no ball loaded must not throw.
		key(Canvas.KEY_NUM5);
		frames(1);
	}

	@Test
	public void threeOfAColourVanishAndTheClosingGapSetsOffAChainReaction() {
		BlockStack stack = chain(0, bottomSlot() + 2, new int[] {2, 1, 0, 0, 1, 1, 3});
		shoot(0, stack.cells[2], 7);
		frames(150);
		assertTypes(new int[] {2, 3}, stack);
		// 3 balls, then 3 balls and one chain step
		assertEquals(30 + 30 + 50, GameScreen.stats[11]);
		assertEquals(1, GameScreen.bestChain);
		assertEquals(6, GameScreen.clearedCount);
	}

	@Test
	public void aGapBetweenOtherColoursStaysOpen() {
		BlockStack stack = chain(0, bottomSlot() + 2, new int[] {2, 1, 0, 0, 3, 1});
		shoot(0, stack.cells[2], 7);
		frames(30);
		assertTypes(new int[] {2, 1, 3, 1}, stack);
		// The gap is wider than one slot, so the chain has not closed it.
		assertTrue(stack.cells[1].slot > stack.cells[2].slot + 1);
	}

	@Test
	public void theShotJoinsOnTheSideOfTheBallItMeets() {
		BlockStack stack = standing(bottomSlot() + 1, new int[] {0, 1, 2, 3});
		shoot(4, stack.cells[1], 7);
		frames(20);
		// A hit from the right puts the shot in front of the target, and a hit from the left puts
		// it behind.
		assertTypes(new int[] {0, 4, 1, 2, 3}, stack);
		shoot(5, stack.cells[2], -7);
		frames(20);
		assertTypes(new int[] {0, 4, 1, 5, 2, 3}, stack);
	}

	@Test
	public void aBallAtTheEndRushesTheChainInAndFireStartsAgain() {
		GameScreen.stats[11] = 70;
		BlockStack stack = chain(0, GameScreen.targetPos.length - 3, new int[] {0, 1, 2, 3});
		frames(300);
		// Three slots from the end, the chain reaches the hole within 300 frames.
		assertTrue(GameScreen.frozen);
		assertEquals("GAME OVER", GameScreen.message);
		assertEquals(0, GameScreen.stackCount);
		assertEquals(0, stack.cellCount);

		key(Canvas.KEY_NUM5);
		assertNull(GameScreen.message);
		assertEquals(1, GameScreen.stage);
		assertEquals(0, GameScreen.stats[11]);
		assertFalse(GameScreen.frozen);
	}

	@Test
	public void clearingEveryBallShowsStageClearThenTheNextStage() {
		BlockStack stack = chain(0, bottomSlot(), new int[] {1, 1});
		shoot(1, stack.cells[0], 7);
		frames(20);
		assertEquals("STAGE CLEAR", GameScreen.message);
		int score = GameScreen.stats[11];
		frames(40);
		assertNull(GameScreen.message);
		assertEquals(2, GameScreen.stage);
		// The score carries into stage 2.
		assertEquals(score, GameScreen.stats[11]);
		assertEquals(1, GameScreen.stackCount);
	}

	@Test
	public void pauseHoldsEverythingAndExitReleasesTheSounds() throws Exception {
		BlockStack stack = chain(0, bottomSlot(), new int[] {0, 1});
		// the soft key's command, through Menu
		Menu.commandListener.commandAction(Menu.rightCommand, screen);
		Thread.sleep(500);
		assertTrue(Menu.paused);
		int extra = stack.cells[0].extra;
		frames(30);
		assertEquals(extra, stack.cells[0].extra);
		// -6 is the left soft key's raw code.
		key(-6);
		assertFalse(Menu.paused);
		frames(30);
		assertTrue(extra != stack.cells[0].extra);

		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		assertSame(((DVCHelixMidlet) midlet).screen, screen);
		// -7, the right soft key, ends the MIDlet, which must release every sound player.
		key(-7);
		for (int i = 0; i < GameScreen.players.length; i++) {
			assertNull(GameScreen.players[i]);
		}
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
