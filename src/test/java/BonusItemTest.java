/*
 * Checks the falling items, using the harness to set up chains, spawn items and run frames by
 * hand. One test lets an item fall past the carriage; the rest catch one and check the score, the
 * label shown and what each kind does: stopping or rolling back the chains, or turning the
 * carriage's ball into a wild, aiming, bomb, colour or line ball. A final test checks that an item
 * caught while a ball is flying changes only the next ball.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BonusItemTest extends GameHarness {

	@Test
	public void aThirdGoodShotInARowDropsAnItemThatFallsOffTheBottom() {
		BlockStack stack = chain(0, bottomSlot() + 2, new int[] {2, 1, 0, 0, 3});
		// With comboSeq already 1, this good shot is the third in a row.
		GameScreen.comboSeq = 1;
		shoot(0, stack.cells[2], 7);
		frames(10);
		assertEquals(1, GameScreen.hazardCount);
		Bouncer item = GameScreen.hazards[0];
		screen.paint(Image.createImage(240, 320).getGraphics());
		// Parks the carriage on the far side from the item so that it misses.
		GameScreen.controller.baseX = 120 > item.posX ? 220 : 10;
		int score = GameScreen.stats[11];
		frames(100);
		assertEquals(0, GameScreen.hazardCount);
		// An item that is missed leaves the score alone.
		assertEquals(score, GameScreen.stats[11]);
	}

	@Test
	public void theCarriageCatchesAnItemAndShowsItsLabel() {
		chain(0, bottomSlot(), new int[] {0, 1});
		catchItem(5);
		// Catching an item is worth 100 points.
		assertEquals(100, GameScreen.stats[11]);
		assertEquals(5, GameScreen.effectKind);
		assertTrue(0 < GameScreen.effectTimer);
		screen.paint(Image.createImage(240, 320).getGraphics());
	}

	@Test
	public void stopHoldsTheChainsStillForAWhile() {
		BlockStack stack = chain(0, bottomSlot(), new int[] {0, 1, 2});
		catchItem(0);
		Block front = stack.cells[0];
		// Position in sub-steps, seven to a slot.
		int at = 7 * front.slot + front.extra;
		frames(30);
		assertEquals(at, 7 * front.slot + front.extra);
		frames(120);
		assertTrue(at < 7 * front.slot + front.extra);
	}

	@Test
	public void backRollsTheChainsBackNoFurtherThanTheEntrance() {
		BlockStack stack = chain(0, 3, new int[] {0, 1, 2});
		catchItem(1);
		Block front = stack.cells[0];
		assertTrue(0 < front.slot);
		// Waits until the rollback is finished, then checks that the front stopped at the
		// entrance, slot 0.
		for (int i = 0; i < 200 && -1 != GameScreen.pendingShift; i++) {
			frames(1);
		}
		assertEquals(-1, GameScreen.pendingShift);
		assertEquals(0, front.slot);
	}

	@Test
	public void wildMatchesTheBallsOnEitherSide() {
		BlockStack stack = standing(bottomSlot() + 1, new int[] {1, 2, 2, 3, 5});
		load(0);
		catchItem(2);
		assertEquals(10, GameScreen.controller.current.type);
		aim(stack.cells[1], 7);
		frames(20);
		// The shot into the pair of 2s removes the 1 and both 2s, leaving 3 and 5.
		assertTypes(new int[] {3, 5}, stack);
	}

	@Test
	public void aimHitsTheBallInTheColumnAtOnceForThreeBalls() {
		BlockStack stack = chain(0, bottomSlot(), new int[] {0, 1, 2, 3});
		BlockController c = GameScreen.controller;
		load(0);
		catchItem(3);
		for (int shot = 0; shot < 3; shot++) {
			c.current.type = 4 + shot;
			aim(stack.cells[1], 0);
			// An aimed ball lands in the same frame as the key press.
			assertNull(c.current);
			frames(30);
		}
		// Four balls plus three shots make seven.
		assertEquals(7, stack.cellCount);
		assertEquals(0, c.lockTimer);
	}

	@Test
	public void bombClearsTheBallItHitsAndItsNeighbours() {
		BlockStack stack = standing(bottomSlot() + 3, new int[] {0, 1, 2, 3, 0, 1, 2, 5});
		load(0);
		catchItem(4);
		assertEquals(8, GameScreen.controller.current.type);
		aim(stack.cells[3], 0);
		frames(3);
		assertEquals(stack.cells[0].slot - 3, GameScreen.highlightRow);
		// Removes two balls on each side of the one it hits, leaving the front 0 and the last two
		// balls.
		assertTypes(new int[] {0, 2, 5}, stack);
		assertEquals(100 + 50, GameScreen.stats[11]);
	}

	@Test
	public void colourClearsEveryBallOfTheColourItHits() {
		BlockStack stack = standing(bottomSlot() + 2, new int[] {0, 1, 0, 2, 0, 3});
		load(1);
		catchItem(5);
		assertEquals(9, GameScreen.controller.current.type);
		aim(stack.cells[2], 0);
		frames(10);
		// Every 0 is gone, and removeType goes back to -1 afterwards.
		assertTypes(new int[] {1, 2, 3}, stack);
		assertEquals(-1, GameScreen.removeType);
	}

	@Test
	public void lineClearsTheBallsInItsColumnAsItPasses() {
		BlockStack stack = standing(bottomSlot() + 1, new int[] {0, 1, 2, 3});
		load(0);
		catchItem(6);
		assertEquals(11, GameScreen.controller.current.type);
		aim(stack.cells[1], 0);
		// The column's ball is gone within aim itself, before any further frames.
		assertTypes(new int[] {0, 2, 3}, stack);
		assertEquals(100 + 10, GameScreen.stats[11]);
		assertEquals(0, BlockController.clearPending);
	}

	@Test
	public void anItemCaughtWhileTheBallFliesWaitsForTheNextBall() {
		chain(0, bottomSlot(), new int[] {0, 1});
		BlockController c = GameScreen.controller;
		load(0);
		c.baseX = 10;
		frames(1);
		key(Canvas.KEY_NUM5);
		frames(2);
		GameScreen.spawnBonus(4, bottomSlot());
		GameScreen.hazards[0].posX = c.baseX;
		// Puts the item right on the carriage so that it is caught on the next frame.
		GameScreen.hazards[0].posY = 270;
		frames(1);
		assertEquals(0, c.current.type);
		frames(30);
		// The flying ball stays type 0, and the ball after it becomes the bomb, type 8.
		assertEquals(8, c.current.type);
	}
}
