/**
 * Drives the player's two pieces. The current piece follows a horizontally clamped base position
 * until lockPiece launches it upward; tick then moves it, asks findTarget whether it struck an
 * entry of GameScreen's target lists, and otherwise refills the pieces from the first stack
 * through spawnFromLane. Colours for new pieces come from stacks[0].colorSet, and ensurePieces and
 * avoidMatch keep them valid and distinct. checkHazards, run from tick, catches falling hazards
 * near the base and either changes piece types at once or holds the change in pendingKind until
 * the next spawn. The static clearPending flag switches findTarget from attaching a piece to
 * removing cells, and tick refreshes the affected stacks afterwards.
 */
public final class BlockController {
	public Block current;
	public Block next;
	public int baseX;
	public int yLevel;
	public int moveSpeed;
	/**
	 * Static, so every instance shares it. 1 means the launched piece removes the cells it passes
	 * instead of attaching to one, and 0 means it attaches.
	 */
	public static int clearPending = 0;
	/**
	 * While above 0, findTarget treats every target as vertically in range, and a piece that hits
	 * nothing rises faster; spawnFromLane decrements it on each call.
	 */
	public int lockTimer;
	
	/**
	 * tick decrements this and calls spawnFromLane only when it reaches exactly 0; starting from
	 * -1 it never does so until setDropDelay sets it to 5.
	 */
	private int dropTimer;
	private int lockFrames;
	/**
	 * Hazard kind waiting for the next spawnFromLane, or -1 for none. Only one can wait, because
	 * each caught hazard overwrites it.
	 */
	private int pendingKind;
	/**
	 * Set by lockPiece and cleared by spawnFromLane. While it is set, the current piece stops
	 * following baseX and swapPieces does nothing.
	 */
	private boolean locked;
	
	/**
	 * One entry for each stack index from 0 to 2: -1 means untouched, and 1 means findTarget
	 * removed a cell from that stack during a clearing shot.
	 */
	private int[] lineSlots;
	
	private final int minX;
	private final int maxX;
	/**
	 * Pixels a launched piece rises per tick. A piece under lockTimer that hits nothing rises four
	 * times this amount extra.
	 */
	private final int shotSpeed = 11;
	/**
	 * Resting height. syncPositions places current 13 above yLevel and next 8 below it, which
	 * gives 274 and 295 at rest.
	 */
	private final int baseY = 287;
	
	/**
	 * A hazard is caught only when its y lies strictly between these two values and its x lies
	 * strictly within hitWidth of baseX.
	 */
	private final int hazardMinY = 266;
	private final int hazardMaxY = 281;
	
	private final int hitWidth = 30;
	/**
	 * Horizontal slack when matching a target's x, and extra vertical slack when testing whether
	 * the piece crosses a target.
	 */
	private final int tolerance = 7;
	private final int exitY = 250;
	
	public BlockController(int minX, int maxX) {
		pendingKind = -1;
		dropTimer = -1;
		
		lineSlots = new int[3];
		for (int i = 0; i < lineSlots.length; i++) {
			lineSlots[i] = -1;
		}
		
		yLevel = baseY;
		baseX = 120;
		this.minX = minX;
		// Stored as the width of the range rather than the bound. With minX 10 and maxX 230, the
		// clamp in tick limits baseX to 10..220.
		this.maxX = maxX - minX;
		
		// Resetting the shared flag discards any clearing shot left over from an earlier
		// controller.
		clearPending = 0;
	}

	
	/**
	 * Launches the current piece. A type 11 piece also starts a clearing shot with a beam length
	 * of 5.
	 */
	public final void lockPiece() {
		// 既にロック、または何らかの理由によって
		// currentめNULL
		if (locked || null == current) {
			return;
		}
		lockFrames = 5;
		
		// Raised for the next 5 ticks. current.y is not resynced here, so the piece starts from
		// its last synced height.
		yLevel = baseY + 2;
		
		if (11 == current.type) {
			clearPending = 1;
			
			GameScreen.beamLength = 5;
		}
		
		GameScreen.playSound(0, true);
		
		locked = true;
	}
	
	/**
	 * Exchanges the two pieces before launch and moves each one to the height of its new role.
	 */
	public final void swapPieces() {
		if (!locked && null != current && null != next) {
			Block temp = next;
			next = current;
			current = temp;
			
			syncPositions();
		}
	}
	
	public final void tick() {
		// While lockFrames is above 0, yLevel keeps the raised value from lockPiece. At 0 it
		// returns to baseY.
		if (0 < lockFrames) {
			lockFrames--;
		} else {
			yLevel = 183;
		}
		
		baseX += moveSpeed;
		if (0 >= lockFrames) {
			yLevel = baseY;
		}
		
		// maxX already holds the range width computed in the constructor, and both pieces copy
		// baseX only after this clamp.
		if (baseX < minX) {
			baseX = minX;
		} else if (baseX > maxX) {
			baseX = maxX;
		}
		
		if (null != next) {
			next.x = baseX;
		}
		
		if (null != current) {
			// Before launch, the piece tracks baseX and the resting height.
			if (!locked) {
				current.x = baseX;
				syncPositions();
			}
			else if (0 < current.y) {
				if (findTarget()) {	// 着弾終了
					current = null;
				} else {
					current.y -= shotSpeed;
				}
			} else {
				// The piece passed the top without attaching. A pending clearing shot now
				// refreshes each stack marked in lineSlots, then calls clearLines once and resets
				// the marks.
				boolean refreshed = false;
				
				if (1 == clearPending) {
					clearPending = 0;
					int i = lineSlots.length;
					while (0 <= --i) {
						if (-1 != lineSlots[i]) {
							if (null != GameScreen.stacks[i]) {
								GameScreen.stacks[i].refreshGap();
							}
							refreshed = true;
						}
					}
					
					if (refreshed) {	// 修正終了
						GameScreen.clearLines();
						lineSlots = new int[]{ -1, -1, -1 };
					}
				}
				
				// This also unlocks the piece and loads the next one when at least one stack
				// exists; with no stacks, this branch repeats every tick.
				spawnFromLane();
				// comboSeq is reset only when no stack was refreshed this tick.
				if (-1 != GameScreen.comboSeq && !refreshed) {
					GameScreen.comboSeq = -1;
				}
			}
		}
		
		if (0 < GameScreen.hazardCount) {
			checkHazards();
		}
		
		// Because of the pre-decrement, the spawn fires on the fifth tick after setDropDelay; the
		// counter then goes negative and stays inactive.
		if (0 == --dropTimer) {
			spawnFromLane();
		}
	}
	
	/**
	 * Initial fill from GameScreen.random(8). ensurePieces then replaces any type below 8 that
	 * stacks[0] does not use.
	 */
	public final void spawnPieces() {
		current = new Block(GameScreen.random(8));
		current.x = baseX;
		
		next = new Block(GameScreen.random(8));
		next.x = baseX;
		
		syncPositions();
		ensurePieces();
	}
	
	public final void setDropDelay() {
		dropTimer = 5;
	}

	/**
	 * Promotes next to current and draws a new next from stacks[0].colorSet. A next with a type of
	 * 8 or more, or a colour the stack still has, is kept; any other next is redrawn first. A
	 * deferred hazard is then applied to the new current piece.
	 */
	public final void spawnFromLane() {
		if (0 < GameScreen.stackCount) {
			BlockStack stack = GameScreen.stacks[0];
			
			// 新タイプを調整
			boolean match = (0 == stack.colorCount);
			int i = stack.colorCount;
			while (0 <= --i) {
				if (stack.colorSet[i] == next.type || 8 <= next.type) {
					match = true;
					break;
				}
			}
			
			if (!match) {
				next = new Block(stack.colorSet[GameScreen.random(stack.colorCount)]);
				next.x = baseX;
			}
			
			current = next;
			next = new Block(stack.colorSet[GameScreen.random(stack.colorCount)]);
			next.x = baseX;
			
			syncPositions();
			avoidMatch(stack);
			
			// ハザード設定
			switch(pendingKind) {
			case 2:
				current.type = 10;
				break;
			case 3:
				lockTimer = 4;
				break;
			case 4:
				current.type = 8;
				break;
			case 5:
				current.type = 9;
				break;
			case 6:
				current.type = 11;
				break;
			}
			pendingKind = -1;
			locked = false;
		}
		
		// This runs even when no stacks exist, so repeated calls keep lowering lockTimer below 0.
		--lockTimer;
	}

	/**
	 * Redraws current or next from stacks[0].colorSet when its type is below 8 and missing from
	 * the set. A locked current, or a type of 8 or more, is always kept, and nothing changes
	 * unless both pieces exist.
	 */
	public final void ensurePieces() {
		if (null != current && null != next) {
			BlockStack stack = GameScreen.stacks[0];
			
			boolean hasCurrent = false;
			boolean hasNext = false;
			int i = stack.colorCount;
			
			while (0 <= --i) {
				if (locked || stack.colorSet[i] == current.type || 8 <= current.type) {
					hasCurrent = true;
				}
				if (stack.colorSet[i] == next.type || 8 <= next.type) {
					hasNext = true;
				}
			}
			
			if (!hasCurrent) {
				current = new Block(stack.colorSet[GameScreen.random(stack.colorCount)]);
				current.x = baseX;
			}
			
			if (!hasNext) {
				next = new Block(stack.colorSet[GameScreen.random(stack.colorCount)]);
				next.x = baseX;
			}
			
			avoidMatch(stack);
		}
	}
	
	// 同じタイプを回避
	private void avoidMatch(BlockStack stack) {
		// Only equal types below 8 qualify, since two equal types sum to less than 16 only then.
		// next takes the first set colour that differs; with a single-colour set, it stays the
		// same.
		if (current.type == next.type
				&& 16 > (current.type + next.type)) {
			for (int i = 0; stack.colorCount > i; i++) {
				if (stack.colorSet[i] != next.type) {	// 別タイプに変更(修正の余地あり)
					next.type = stack.colorSet[i];
					break;
				}
			}
		}
	}

	/**
	 * Scans every nonzero entry of targetKinds for the one the rising piece reaches, then applies
	 * the hit and returns true so that tick drops the piece. In clearing mode it removes every
	 * cell in range and returns false, so the piece keeps rising.
	 */
	private final boolean findTarget() {
		boolean left = true;
		
		int targetX = 0;
		int targetY = 0;
		int bestGap = Integer.MAX_VALUE;
		int bestLane = -1;
		
		int dX = 0;	// 次位置までの相対位置Ｘ
		int dY = 0;	// 次位置までの相対位置Ｙ
		
		int j = GameScreen.targetKinds.length;
		for (int i = 0; i < j; i++) {
			if (0 != GameScreen.targetKinds[i]) {
				targetX = GameScreen.targetPos[i][0];
				targetY = GameScreen.targetPos[i][1];
				
				// 次位置までの相対位置を算出
				if (GameScreen.targetPos.length - 1 > i) {
					dX = GameScreen.targetPos[i + 1][0] - targetX;
					dY = GameScreen.targetPos[i + 1][1] - targetY;
					
					// 種類に応じて位置を補正
					int type = (GameScreen.targetKinds[i] % 10) - 1;
					if (0 <= type) {
						if (1 < dX) {
							targetX += GameScreen.offsets[dX - 2][type];
						} else if (-1 > dX) {
							targetX -= GameScreen.offsets[GameScreen.laneDistance(dX) - 2][type];
						}
						
						if (1 < dY) {
							targetY += GameScreen.offsets[dY - 2][type];
						} else if (-1 > dY) {
							targetY -= GameScreen.offsets[GameScreen.laneDistance(dY) - 2][type];
						}
					}
				}
				
				// 破壊ラインを処理
				if (1 == clearPending) {
					if (current.x + tolerance >= targetX
							&& current.x - tolerance <= targetX
							&& yLevel - GameScreen.beamLength < targetY) {

						// Kinds pack a stack, a slot and an offset column. For 10053 this gives
						// stack 1, slot (10053 % 9999) / 10 - 1 = 4 and column 2. Stack 1 folds
						// into 0 when only one stack exists.
						int stackId = GameScreen.targetKinds[i] / 10000;
						int slot = (GameScreen.targetKinds[i] % 9999) / 10 - 1;
						
						if (1 == stackId && 1 == GameScreen.stackCount) {
							stackId = 0;
						}
						// Marks the stack for refreshGap in tick, and stores 5 with the removed
						// type in cellGrid at the cell's slot before removeAt.
						lineSlots[stackId] = 1;
						Block removed = GameScreen.stacks[stackId].cells[slot];
						GameScreen.cellGrid[removed.slot][0] = 5;
						GameScreen.cellGrid[removed.slot][1] = removed.type;
						
						GameScreen.stacks[stackId].removeAt(slot);
						
						GameScreen.clearedCount++;
						GameScreen.stats[11] += 10;
					}
				} else {
					// A positive lockTimer accepts every target; otherwise current.y must lie
					// between targetY - 7 and targetY + reach + 7.
					if (0 < lockTimer
							|| (targetY + GameScreen.reach + tolerance >= current.y && targetY - tolerance <= current.y)) {	// 交差あり
						
						int dist = GameScreen.laneDistance(current.x - targetX);
						// Once one candidate is within reach, bestGap is below reach, so every
						// later target in reach gets to the tie-break. The tie-break prefers the
						// larger targetPos y and, when the y values are equal, the smaller
						// distance.
						if (GameScreen.reach > dist && (bestGap > dist || GameScreen.reach > bestGap)) {
							if (-1 != bestLane) {
								// 加算高度が高い優先
								if (GameScreen.targetPos[i][1] > GameScreen.targetPos[bestLane][1]
										// または同じで距離を優先
								|| (GameScreen.targetPos[i][1] >= GameScreen.targetPos[bestLane][1] && bestGap > dist)) {
									
									bestGap = dist;
									bestLane = i;
									// Chooses the side to attach on. The first case covers a path
									// toward the piece's side (dX positive with the target at or
									// left of the piece, or negative with it to the right) and a
									// positive dY above laneDistance(dX); there, left is false
									// only when dY <= -(reach - 2). Otherwise left is true only
									// when dY >= reach - 2.
									if ((targetX <= current.x && 0 < dX)
											|| (targetX > current.x && 0 > dX)
											|| (0 < dY && GameScreen.laneDistance(dX) < dY)) {
										if (-(GameScreen.reach - 2) >= dY) {
											left = false;
										} else {
											left = true;
										}
									} else {
										if ((GameScreen.reach - 2) <= dY) {
											left = true;
										} else {
											left = false;
										}
									}
								}
							} else {
								// The first candidate is accepted without the height comparison,
								// using the same side rule.
								bestLane = i;
								bestGap = dist;
								if ((targetX <= current.x && 0 < dX)
										|| (targetX > current.x && 0 > dX)
										|| (0 < dY && GameScreen.laneDistance(dX) < dY)) {
									if (-(GameScreen.reach - 2) >= dY) {
										left = false;
									} else {
										left = true;
									}
								} else {
									if ((GameScreen.reach - 2) <= dY) {
										left = true;
									} else {
										left = false;
									}
								}
							}
						}
					}
				}
			}
		}
		
		if (-1 != bestLane) {
			int stackId = GameScreen.targetKinds[bestLane] / 10000;
			int slot = (GameScreen.targetKinds[bestLane] % 9999) / 10 - 1;
			if (1 == stackId && 1 == GameScreen.stackCount) {
				stackId = 0;
			}
			// The cell's own slot, compared with the entry count to decide whether a right-side
			// attach moves on to the next slot.
			int targetSlot = GameScreen.stacks[stackId].cells[slot].slot;
			
			// Type 8 selects the slot and type 9 copies its type into removeType. Other types attach
			// to the left or right of the slot.
			if (8 == current.type) {
				GameScreen.stacks[stackId].selectedIndex = slot;
				current = null;
				// Selecting also cancels clearing mode.
				clearPending = 0;
			} else if (9 == current.type) {
				Block target = GameScreen.stacks[stackId].cells[slot];
				GameScreen.removeType = target.type;
				
				current = null;
			} else if(0 == clearPending) {
				// Attaching on the right inserts after the hit slot, unless the cell's slot is the
				// last index of targetKinds.
				if ((j - 1) > targetSlot && !left) {
					slot++;
				}
				GameScreen.stacks[stackId].spawnAt(current, slot, left);
			}
			
			// tick sets current to null on this result, which also covers types 8 and 9 already
			// cleared here.
			return true;
		}
		
		if (0 < lockTimer && 0 == clearPending && null != current) {
			// This adds 44 to the 11 that tick subtracts, so a piece under lockTimer climbs 55
			// pixels per tick.
			current.y -= (shotSpeed << 2);
		}
		
		return false;
	}

	/**
	 * Walks hazards from last to first, so removing one by shifting the array down leaves the
	 * indices still to visit unchanged.
	 */
	private void checkHazards() {
		int j;
		int i = GameScreen.hazardCount;
		
		while(0 <= --i) {
			if (hazardMinY < GameScreen.hazards[i].posY
					&& hazardMaxY > GameScreen.hazards[i].posY
					&& (baseX + hitWidth) > GameScreen.hazards[i].posX
					&& (baseX - hitWidth) < GameScreen.hazards[i].posX) {
				
				GameScreen.stats[11] += 100;
				// Each catch cancels any deferred kind before it may defer its own.
				pendingKind = -1;
				GameScreen.effectTimer = 20;
				GameScreen.effectX = baseX;
				GameScreen.effectY = exitY + 30;
				GameScreen.effectKind = GameScreen.hazards[i].kind;
				
				// Kinds 0 and 1 set one of pendingShift and pendingDelay to 50 and the other to
				// -1. Kinds 2, 4, 5 and 6 cancel clearing mode and turn the piece into type 10, 8,
				// 9 or 11. If current already has a type of 8 or more, next changes instead, and
				// while the piece is locked or absent the change is deferred. Kind 3 sets
				// lockTimer to 3 or is deferred.
				switch (GameScreen.hazards[i].kind) {
				case 1:
					GameScreen.pendingShift = 50;
					GameScreen.pendingDelay = -1;
					break;
				case 0:
					GameScreen.pendingDelay = 50;
					GameScreen.pendingShift = -1;
					break;
				case 5:
					clearPending = 0;
					if (locked || null == current) {
						pendingKind = GameScreen.hazards[i].kind;
					} else {
						if (8 <= current.type) {
							next.type = 9;
						} else {
							current.type = 9;
						}
					}
					break;
				case 2:
					clearPending = 0;
					if (locked || null == current) {
						pendingKind = GameScreen.hazards[i].kind;
					} else {
						if (8 <= current.type) {
							next.type = 10;
						} else {
							current.type = 10;
						}
					}
					break;
				case 3:
					if (locked || null == current) {
						pendingKind = GameScreen.hazards[i].kind;
					} else {
						lockTimer = 3;
					}
					break;
				case 4:
					clearPending = 0;
					if (locked || null == current) {
						pendingKind = GameScreen.hazards[i].kind;
					} else {
						if (8 <= current.type) {
							next.type = 8;
						} else {
							current.type = 8;
						}
					}
					break;
				case 6:
					clearPending = 0;
					if (locked || null == current) {
						pendingKind = GameScreen.hazards[i].kind;
					} else {
						if (8 <= current.type) {
							next.type = 11;
						} else {
							current.type = 11;
						}
					}
					break;
				}
				
				if (GameScreen.isBigHazard(GameScreen.hazards[i].kind)) {
					GameScreen.playSound(GameScreen.soundHit, true);
				} else {
					GameScreen.playSound(GameScreen.soundMiss, true);
				}
				
				// 削除
				j = GameScreen.hazardCount - i;
				System.arraycopy(GameScreen.hazards, i + 1, GameScreen.hazards, i, j);
				--GameScreen.hazardCount;
			}
		}
	}

	/**
	 * Both pieces must exist. The heights come from yLevel, which stays at baseY + 2 for the
	 * frames after lockPiece.
	 */
	private void syncPositions() {
		next.y = yLevel + 8;
		current.y = yLevel - 13;
	}
}
