/*
 * Checks the second chain from stage 2 on: that it appears behind a fully fed first chain and
 * merges into a new combined chain when it reaches the first chain's tail, and that it carries on
 * alone when the first chain is cleared first.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SecondChainTest extends GameHarness {

	@Test
	public void fromStageTwoASecondChainFollowsAndMergesWhenItMeetsTheFirst() {
		GameScreen.startStage(2);
		// The first chain's tail sits at slot 37, past 20, so the second chain starts on the next
		// frame.
		BlockStack first = chain(0, 40, new int[] {0, 1, 2, 3});
		frames(1);
		assertEquals(2, GameScreen.stackCount);
		BlockStack second = GameScreen.stacks[1];
		frames(60);
		assertTrue(0 < second.cells[0].slot);
		assertEquals(2, GameScreen.stackCount);

		// it caught up with the first chain's tail
		int shift = second.cells[0].slot + 1 - first.cells[3].slot;
		for (int i = 0; i < first.cellCount; i++) {
			first.cells[i].slot += shift;
		}
		frames(1);
		assertEquals(1, GameScreen.stackCount);
		BlockStack merged = GameScreen.stacks[0];
		assertTrue(merged != first && merged != second);
		int count = first.cellCount + second.cellCount;
		assertEquals(count, merged.cellCount);
		assertSame(first.cells[3], merged.cells[3]);
		assertSame(second.cells[0], merged.cells[4]);
		assertTrue(merged.cells[3].slot > merged.cells[4].slot);
		frames(60);
		assertTrue(count < merged.cellCount);
	}

	@Test
	public void whenTheFirstChainIsClearedFirstTheSecondGoesOnAlone() {
		GameScreen.startStage(2);
		BlockStack first = chain(0, 40, new int[] {1, 1});
		frames(1);
		BlockStack second = GameScreen.stacks[1];
		shoot(1, first.cells[0], 7);
		frames(10);
		assertEquals(0, first.cellCount);
		assertEquals(1, GameScreen.stackCount);
		// The cleared chain is dropped and the second chain moves down to index 0.
		assertSame(second, GameScreen.stacks[0]);
		frames(100);
		assertNull(GameScreen.message);
		assertEquals(1, GameScreen.stackCount);
	}
}
