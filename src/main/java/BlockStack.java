/**
 * Keeps an ordered chain of blocks moving along numbered slots, with cells[0] at the front
 * (highest slot) and each later cell behind it, and drives all of its behaviour through update.
 * Each update picks one state by priority: a pending selection clear, a colour-wide removal, an
 * insertion in progress, a gap being closed, a backward shift, or normal advance. Most of these
 * states act only when comboTicks matches the pacing mask. An insertion goes through spawnAt, then
 * settle until commitSpawn, then checkCombo once pauseTicks runs out. A combo that leaves
 * same-coloured neighbours sets anchorIndex, and slideDown pulls the front back to close that gap,
 * while removals feed the shared GameScreen grids and scores and normalize restores slot ordering
 * after moves.
 */
public final class BlockStack {
    public Block[] cells; // 方块堆叠数据
    public Block spawnCell;  // 待插入的新方块
    public int cellCount; // 当前堆叠的方块个数
    public int maxLevel; // 可加入堆叠的方块总数上限
    public int anchorIndex; // 锚点索引
    public int[] colorSet;   public int level = 1; // 已加入堆叠的方块总数
    private int chainCounter; // 连锁计数器
    /**
     * Action countdown to the next combo check: update runs checkCombo when it is 0 and otherwise
     * decrements it, so between checks it keeps falling below -1. shiftDown drops the front cell
     * at maxRow only once it is -2 or lower, and lets cells cross past maxRow - 1 while it is 0 or
     * more.
     */
    private int pauseTicks = -1;

    /**
     * Starts with one random block at slot -1. The array gets 10 spare entries beyond maxLevel,
     * and insertAt grows it further when full. fallTimer 15 gives shiftDown its initial whole-slot
     * fall phase.
     */
    public BlockStack(int maxLevel, int maxRow, int colorRange, int retryCount, int mask) {
        this.colorRange = colorRange;
        this.retryCount = retryCount;
        this.mask = mask;

        // 初始化方块数组
        this.cells = new Block[maxLevel + 10];
        this.cellCount = 0;

        // 生成初始方块
        int type = GameScreen.random(colorRange);
        Block base = new Block(type);
        base.slot = -1;

        // 添加到堆叠中
        this.cells[this.cellCount++] = base;

        // 初始化状态
        this.fallTimer = 15;
        // The first block's colour is the only entry; update rebuilds this set on every call.
        this.colorSet = new int[]{type, -1, -1, -1, -1, -1, -1, -1};
        this.colorCount = 1;
        this.anchorIndex = -1;
        this.maxLevel = maxLevel;
        this.maxRow = maxRow;

        // 初始化计数器
        this.bounceTimer = -1;
        this.comboTicks = -1;
        this.lockTimer = -1;
    }

    /**
     * 合并两个栈。
     * @param stacks stacks[0] 为主栈, stacks[1] 为副栈, stacks[2] 为结果栈
     */
    public static final void merge(BlockStack[] stacks) {
        // Block references from both stacks are copied, primary first, into a new array with 10
        // spare entries; for example 5 and 3 cells give 8 cells in an array of 18. The result
        // takes its level from stacks[1] plus one and its lockTimer from stacks[0], and fallTimer
        // 0 skips shiftDown's initial fall phase.
        stacks[2].cellCount = stacks[0].cellCount + stacks[1].cellCount;
        stacks[2].cells = new Block[stacks[2].cellCount + 10];

        stacks[2].level = stacks[1].level + 1;
        stacks[2].fallTimer = 0;
        stacks[2].lockTimer = stacks[0].lockTimer;

        // 数组复制
        System.arraycopy(stacks[0].cells, 0, stacks[2].cells, 0, stacks[0].cellCount);
        System.arraycopy(stacks[1].cells, 0, stacks[2].cells, stacks[0].cellCount, stacks[1].cellCount);

        // Lifts cells where needed so the seam between the two copied runs keeps the one-slot
        // ordering.
        stacks[2].normalize();

        // 替换 stacks[0]
        stacks[0] = stacks[2];
    }

    /**
     * 每帧核心更新逻辑。
     *
     * @param frame 帧
     * @return 如果堆栈中没有块，则为 true。
     */
    
    public final boolean update(int frame) {
        // An empty stack returns true before any state changes, so comboTicks, lockTimer and the
        // colour set stay as they were.
        if (0 >= this.cellCount) return true;
        this.currentFrame = frame;
        this.dirty = false;
        boolean action = false;
        // This local copy may be replaced by 3 or 4 below, but only the final advance branch uses
        // it; the other branches test this.mask.
        int mask = this.mask;

        // 根据锁定计时器和堆叠位置调整推进节奏
        if (!GameScreen.frozen) {
            // lockTimer drops once per unfrozen update. The local mask becomes 4 when lockTimer is
            // above 20 or the front is past targetPos.length - 10. Otherwise it becomes 3 while
            // lockTimer is above 0 or the front is past targetPos.length - 20, and it keeps
            // this.mask once lockTimer reaches 0 with the front at or before that mark.
            if (20 >= --this.lockTimer && GameScreen.targetPos.length - 10 >= cells[0].slot) {
                if (0 < this.lockTimer || GameScreen.targetPos.length - 20 < cells[0].slot) {
                    mask = 3;
                }
            } else {
                mask = 4;
            }
        }

        // 按当前状态分派动作
        if (-1 != this.selectedIndex) {
            // Branches are tried in priority order, so only one state acts per update. While a
            // selection waits, action is set on every update, even before the mask matches, so
            // pauseTicks keeps counting down.
            if (this.mask == (this.comboTicks & this.mask)) {
                this.clearSelected();
            }
            action = true;
        } else if (-1 != GameScreen.removeType) {
            // This branch leaves action false, so pauseTicks is untouched; removeMatched calls
            // refreshGap itself when it removed anything.
            this.removeMatched(); // 移除所有同色方块
        } else if (-1 != this.moveDelay) {
            // Resetting comboTicks to -1 lets the end-of-update increment make it 0. With mask 3
            // it then reads 0, 1, 2 and 3 on the next four updates, so settle runs again on the
            // fourth.
            if (this.mask == (this.comboTicks & this.mask)) {
                this.settle();
                this.comboTicks = -1;
                action = true;
            }
        } else if (-1 != this.anchorIndex && !GameScreen.frozen) {
            // Gap closing runs on every update and is not paced by the mask.
            this.slideDown(frame);
            this.comboTicks = -1;
            
            action = true;
        } else if (-1 != GameScreen.pendingShift && !GameScreen.frozen) {
            if (this.mask == (this.comboTicks & this.mask)) {
                // pendingShift counts down only on updates where frameStacks is frame + 1, and is
                // cleared once that happens with the front cell at slot 0 or below.
                if (GameScreen.frameStacks != frame + 1 || GameScreen.frameStacks == frame + 1 && 0 < this.cells[0].slot) {
                    this.relaxGaps();
                    if (GameScreen.frameStacks == frame + 1) {
                        --GameScreen.pendingShift;
                    }
                } else {
                    GameScreen.pendingShift = -1;
                }

                this.comboTicks = -1;
                
                action = true;
            }
        } else if (mask == (this.comboTicks & mask)) {
            // The stack advances when no pendingDelay countdown is active and lockTimer is under
            // 30, or on every paced tick while frozen. fallTimer counts these advances, and the
            // warning plays on the advance made while it equals 10.
            if (-1 >= GameScreen.pendingDelay && 30 > this.lockTimer || GameScreen.frozen) {
                this.shiftDown();
                if (10 == this.fallTimer) {
                    GameScreen.playSound(GameScreen.soundWarn, true);
                }

                --this.fallTimer;
            } else if (GameScreen.frameStacks == frame + 1 && (GameScreen.frameStacks != frame + 1 || 0 >= this.cells[0].slot)) {
                GameScreen.pendingDelay = -1;
            } else if (GameScreen.frameStacks == frame + 1) {
                GameScreen.pendingDelay -= mask;
            }
            this.comboTicks = -1;
            action = true;
        } 

        if (action) {
            // A combo check that sets up a new gap to close cancels any running bounce, so
            // slideDown starts a fresh one.
            if (0 == this.pauseTicks) {
                if (this.checkCombo()) {
                    this.bounceTimer = -1;
                }
            } else {
                --this.pauseTicks;
            }

            // 没有锚点时重新查找间隙
            if (-1 == this.anchorIndex) {
                // With no gap pending, a new one is looked for after every action.
                this.refreshGap();
            }
        }

        // 更新颜色集合
        this.colorSet = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
        this.colorCount = 0;

        int i = this.cellCount;

        while (--i >= 0) {
            int type = this.cells[i].type;
            boolean found = 8 <= type;

            // Once the front is past targetPos.length - 10, only the five front cells add colors.
            if (GameScreen.targetPos.length - 10 >= this.cells[0].slot || 5 > i) {
                // 查找颜色重复
                for (int j = 0; j < this.colorCount; ++j) {
                    if (this.colorSet[j] == type || 8 <= type) {
                    	found = true;
                        break;
                    }
                }

                // 添加颜色
                if (!found) {
                    this.colorSet[this.colorCount++] = type;
                }
            }

            // 更新网格状态 (Grid state update)
            if (0 <= this.cells[i].slot && GameScreen.targetKinds.length > this.cells[i].slot) {
            	// For example frame 2, index 3 and extra 4 give 20000 + 40 + 4 = 20044, packing
            	// frame, index + 1 and extra into one value.
            	GameScreen.targetKinds[this.cells[i].slot] = 10000 * frame + (i + 1) * 10 + this.cells[i].extra;
            }
        }

        // Runs on every update, so an action that reset it to -1 leaves it at 0 for the next
        // update.
        ++this.comboTicks;

        if (0 == frame && this.dirty && 0 < this.cellCount) {
        	// Only the update for frame 0 asks the controller for pieces, and only after a removal
        	// in that same update.
        	GameScreen.controller.ensurePieces();
        }
        
        return false;

    }

    /**
     * 移除所有与 removeType 同色的方块。
     */
    private void removeMatched() {
        int i = 0;
        int removedCount = 0;

        while (i < this.cellCount) {
            if (GameScreen.removeType == this.cells[i].type) {
                if (0 <= this.cells[i].slot) {
                	// Each removed cell with a slot of 0 or more marks its grid entry as 5
                	// together with its colour.
                	GameScreen.cellGrid[this.cells[i].slot][0] = 5;
                	GameScreen.cellGrid[this.cells[i].slot][1] = this.cells[i].type;
                }
                ++removedCount;
                this.removeAt(i); // 移除方块，不增加 i
            } else {
                ++i;
            }
        }

        if (0 < removedCount) {
        	// For example three matches add 3 to clearedCount and 30 to stats[11].
        	GameScreen.clearedCount += removedCount;
            this.dirty = true;
            // 更新分数
            GameScreen.stats[11] += 10 * removedCount;
            this.refreshGap();
        }

        // Refresh, sound, bonus and the clearing of removeType happen only on frame 0's update.
        // Until then removeType stays set, so updates with other frame values also remove their
        // matches.
        if (0 == this.currentFrame) {
            GameScreen.refreshBoard();
            GameScreen.playSound(GameScreen.soundRemove, true);
            GameScreen.scoreBonus();
            GameScreen.removeType = -1; // 清除类型
            GameScreen.controller.setDropDelay();
        }
    }

    /**
     * 推进插入动画，倒计时结束时提交待插入的方块。
     */
    private void settle() {
        int minSlot = 0;

        // 1. 插入位置之前的相连方块向前推进
        for (int i = this.cursorPos; --i >= 0;) {
            // Cell i counts as touching cell i + 1 when, taking slot * 7 + extra as its position,
            // it is exactly 6 ahead: one slot ahead with extra one lower, or the same slot with
            // extra 6 higher. The cell just before an end-of-stack insertion always moves. Cells
            // advance one sub-step, going toward the front, until the first non-touching cell; its
            // index + 1 goes into minSlot and stops any further advancing.
            if (0 == minSlot &&
                    (i == this.cursorPos - 1 && this.cellCount == this.cursorPos || this.cells[i].slot == this.cells[i + 1].slot + 1 && this.cells[i].extra == this.cells[i + 1].extra - 1 || this.cells[i].slot == this.cells[i + 1].slot && this.cells[i].extra == this.cells[i + 1].extra + 6)) {
            	this.cells[i].extra += 1;
            	// extra runs from 0 to 6, so passing 6 carries into the next slot, but only while
            	// the cell is at or before maxRow.
            	if (6 < this.cells[i].extra && this.cells[i].slot <= maxRow) {
            		this.cells[i].extra = 0;
                	this.cells[i].slot += 1;
                }
            } else {
                if (0 == minSlot) {
                    minSlot = i + 1;
                }

                // Cells outside the moving run that stand beyond maxRow are removed.
                if (this.cells[i].slot > this.maxRow) {
                    removeAt(i);
                    GameScreen.onBlockRemoved();
                }
            }
        }

        // 2. 推进其余相连方块
        if (-1 == GameScreen.pendingDelay && -1 == GameScreen.pendingShift) {
            // With no delay or shift pending, the last cell and every cell from minSlot on that
            // touches the one behind it move one sub-step. A cell that would pass 6 at maxRow is
            // removed instead, and cursorPos and i step back so they keep pointing at the same
            // cells.
            for (int i = minSlot; i < this.cellCount; ++i) {
            	if (i == this.cellCount - 1 || this.cells[i].slot == this.cells[i + 1].slot + 1 && this.cells[i].extra == this.cells[i + 1].extra - 1 || this.cells[i].slot == this.cells[i + 1].slot && this.cells[i].extra == this.cells[i + 1].extra + 6) {
            		++this.cells[i].extra;

            		if (6 < this.cells[i].extra) {
                        if (this.cells[i].slot < this.maxRow) {
                        	this.cells[i].extra = 0;
                        	this.cells[i].slot += 1;
                        } else {
                            removeAt(i);
                            GameScreen.onBlockRemoved();
                            --this.cursorPos;
                            --i;
                        }
                    }
                }
            }

            // The incoming block moves two sub-steps per call and wraps with % 7: extra 6 becomes
            // 8, then 1 in the next slot.
            this.spawnCell.extra += 2;
            if (6 < this.spawnCell.extra) {
                if (this.spawnCell.slot <= this.maxRow) {
                    this.spawnCell.extra = this.spawnCell.extra % 7;
                    ++this.spawnCell.slot;
                }
            }
        } else {
        	// While a delay or shift is pending, only the incoming block moves, by one sub-step;
        	// this loop just drops cells beyond maxRow.
        	for (int i = 0; i < this.cellCount; ++i) {
                if (this.cells[i].slot > this.maxRow) {
                    this.removeAt(i);
                    GameScreen.onBlockRemoved();
                    --this.cursorPos;
                    --i;
                }
            }

            ++this.spawnCell.extra;
            if (6 < this.spawnCell.extra && this.spawnCell.slot <= this.maxRow) {
                this.spawnCell.extra = 0;
                ++this.spawnCell.slot;
            }
        }

        // 末尾方块离开起点后补充新方块
        if (0 < this.cellCount && 0 < this.cells[this.cellCount - 1].slot && this.level < this.maxLevel) {
            // Once the tail leaves slot 0, a new block is appended, as long as level is below
            // maxLevel.
            this.pullNext();
        }

        // 倒计时结束，提交新方块
        if (0 == this.moveDelay) {
            // spawnAt sets moveDelay to 1, so settle runs twice. The first call leaves moveDelay
            // at 0, the second commits and normalizes, and the decrement to -1 ends the insertion
            // state in update.
            this.commitSpawn();
            this.normalize();
        }

        --this.moveDelay;
    }

    /**
     * 整体下移方块堆叠。
     */
    private void shiftDown() {
        // The front cell at or beyond maxRow is dropped only when pauseTicks is -2 or lower.
        if (this.cells[0].slot >= this.maxRow && -1 > this.pauseTicks) {
            this.removeAt(0);
            GameScreen.onBlockRemoved();
        }

        Block s = null;
        int i = this.cellCount;

        while (--i >= 0) {
            if (!GameScreen.frozen) {
                s = this.cells[i];

                // While fallTimer is positive the stack falls in whole slots. The last cell, and
                // any cell level with the one behind it in both slot and extra, gains a slot, and
                // normalize then pushes the cells ahead so each stays at least one slot in front.
                if (0 < this.fallTimer) {
                    if (i == this.cellCount - 1 || s.slot == this.cells[i + 1].slot && s.extra == this.cells[i + 1].extra) {
                    	++s.slot;
                        this.normalize();
                    }

                    // This runs for each cell visited while fallTimer is 1 and nothing has been
                    // cleared.
                    if (1 == this.fallTimer && 0 == GameScreen.clearedCount) {
                    	GameScreen.controller.spawnPieces();
                    }
                } else {
                	// After the fall phase, only the last cell and cells touching the one behind
                	// them (exactly 6 sub-steps ahead, as in settle) move one sub-step.
                	if (i != this.cellCount - 1 && (s.slot != this.cells[i + 1].slot + 1 || s.extra != this.cells[i + 1].extra - 1) && (s.slot != this.cells[i + 1].slot || s.extra != this.cells[i + 1].extra + 6)) {
                		;// nothing
                    } else {
                        ++s.extra;
                        if (6 < s.extra) {
                			// Crossing into the next slot is allowed below maxRow - 1, or at any
                			// slot while pauseTicks is 0 or more; otherwise the cell is removed.
                			if (s.slot < this.maxRow - 1 || -1 < this.pauseTicks) {
                				s.extra = 0;
                                ++s.slot;
                            }else{
                            	this.removeAt(i); // 到达终点后移除
                                GameScreen.onBlockRemoved();
                            }
                        }
                    }
                }
            }else{
            	// When frozen, every cell moves a whole slot per call and is removed on reaching
            	// maxRow, without calling onBlockRemoved.
            	s = this.cells[i];
                ++s.slot;
                if (s.slot >= this.maxRow) {
                	this.removeAt(i);
                }
            }
        }

        if (0 < this.cellCount && 0 < this.cells[this.cellCount - 1].slot && this.level < this.maxLevel) {
            this.pullNext();
        }
    }

    /**
     * 将相连的方块回退一步。
     */
    private void relaxGaps() {
        Block s = null;

        // Works front to back, so each test sees the previous cell after its own step in this
        // pass. Cell 0 always steps back one sub-step, and a later cell steps back only when it
        // sits exactly 6 sub-steps behind that already-moved cell. An extra below 0 wraps to 6 in
        // the previous slot.
        for (int i = 0; i < this.cellCount; ++i) {
        	s = this.cells[i];
            if (i == 0 || s.slot == this.cells[i - 1].slot - 1 && s.extra == this.cells[i - 1].extra + 1 || s.slot == this.cells[i - 1].slot && s.extra == this.cells[i - 1].extra - 6) {
            	--s.extra;
                if (0 > s.extra) {
                    s.extra = 6;
                    --s.slot;
                }
            }
        }
    }

    /**
     * 锚点之前的方块后退，以合拢同色方块之间的间隙。
     */
    private void slideDown(int frame) {
        // A front cell beyond maxRow is only reported through onBlockRemoved; nothing moves and
        // the cell stays in the array.
        if (this.cells[0].slot >= this.maxRow + 1) {
            GameScreen.onBlockRemoved();
            return;
        }

        // Before a bounce starts, cells 0 to anchorIndex move; during a bounce the whole stack
        // moves.
        int i = -1 == this.bounceTimer ? this.anchorIndex : this.cellCount - 1;
        // With bounceTimer -1, the else branch moves cells 0 to anchorIndex back a whole slot on
        // each call. Worked trace with chainCounter 1: closing the gap sets bounceTimer to 7. On
        // the next call 7 matches (1 + 1) * 3 + 1, so all cells move back a whole slot and the
        // timer drops to 6. At 6, 5 and 4 all cells move back one sub-step, at 3, 2 and 1 nothing
        // moves, and when the timer reaches 0 the anchor and chainCounter reset.
        if (-1 != this.bounceTimer && (this.chainCounter + 1) * 3 + 1 != this.bounceTimer) {
            if (3 < this.bounceTimer) {
                for (int j = i; j >= 0; --j) {
                    Block s = this.cells[j];
                    --s.extra;

                    if (0 > s.extra) {
                        s.extra = 6;
                        --s.slot;
                    }
                }
            }
        } else {
            for (int j = i; j >= 0; --j) {
                if (this.cellCount > i) {
                    Block s = this.cells[j];
                    --s.slot;
                }
            }
        }

        if (0 < this.bounceTimer) {
            --this.bounceTimer;
        }

        if (this.cellCount > this.anchorIndex) {

            // lastRow holds the slot of the cell behind the anchor, so the gap counts as closed
            // once the anchor sits exactly one slot ahead of it.
            boolean gapClosed = this.lastRow + 1 == this.cells[this.anchorIndex].slot;

            if (gapClosed || -1 != this.bounceTimer) {
                // When no insertion check is pending, the combo check is centred on the anchor. It
                // runs on the fifth action counting this one, as pauseTicks counts 4 down to 0.
                if (gapClosed && !this.pendingFlag) {
                    this.cursorPos = this.anchorIndex;
                    this.pauseTicks = 4;
                }

                if (-1 == this.bounceTimer) {
                    // Each chained closing lengthens the bounce by 3: chainCounter 1 gives 7 and 2
                    // gives 10.
                    this.bounceTimer = (++this.chainCounter + 1) * 3 + 1;
                }
               if (0 == this.bounceTimer) {
                    this.bounceTimer = -1;
                    this.anchorIndex = -1;
                    this.chainCounter = 0;
                }
            }
            if (!gapClosed && 0 == this.bounceTimer) {
                this.anchorIndex = -1;
            }
            // A front cell pulled back past slot -1 ends the closing at once.
            if (-1 > this.cells[0].slot) {
                this.anchorIndex = -1;
                this.bounceTimer = -1;
                this.chainCounter = 0;
                this.normalize();
            }
        } else {
            this.bounceTimer = -1;
            this.anchorIndex = -1;
        }

        this.normalize();
    }

    /**
     * 高亮并消除选中方块及其相邻方块。
     */
    public final void clearSelected() {
    	GameScreen.highlightRow = this.cells[this.selectedIndex].slot;
    	GameScreen.highlightFrames = 3; // 设置高亮持续时间
        // The selected cell goes together with neighbours within two slots on each side. For
        // example, if cells[s-2] is exactly 2 slots ahead and cells[s+2] exactly 2 slots behind,
        // indices s-2 to s+2 are removed: five cells, adding 50 to stats[11]. Otherwise a single
        // neighbour on a side is included when it lies within 2 slots.
        int startIndex = this.selectedIndex;
        int endIndex = this.selectedIndex;

        // 1. 计算消除范围
        if (0 <= this.selectedIndex - 2 && this.cells[this.selectedIndex].slot + 2 == this.cells[this.selectedIndex - 2].slot) {
            startIndex = this.selectedIndex - 2;
        } else if (0 <= this.selectedIndex - 1 && this.cells[this.selectedIndex].slot + 2 >= this.cells[this.selectedIndex - 1].slot) {
            startIndex = this.selectedIndex - 1;
        }

        if (this.cellCount > this.selectedIndex + 2 && this.cells[this.selectedIndex].slot - 2 == this.cells[this.selectedIndex + 2].slot) {
            endIndex = this.selectedIndex + 2;
        } else if (this.cellCount > this.selectedIndex + 1 && this.cells[this.selectedIndex].slot - 2 <= this.cells[this.selectedIndex + 1].slot) {
            endIndex = this.selectedIndex + 1;
        }

        // 2. 存储网格值 (Store grid value with type)
        for (int i = startIndex; i <= endIndex; ++i) {
            if (-1 < i && GameScreen.targetPos.length > i && 0 <= this.cells[i].slot) {
            	GameScreen.cellGrid[this.cells[i].slot][0] = 5;
            	GameScreen.cellGrid[this.cells[i].slot][1] = this.cells[i].type;
            }
        }

        // 3. 删除元素 (Array block shift)
        if (this.cellCount > endIndex + 1) {
            // Cells after the range move down over it; when the range reaches the tail, no copy is
            // needed and only cellCount shrinks.
            System.arraycopy(this.cells, endIndex + 1, this.cells, startIndex, this.cellCount - (endIndex + 1));
        }

        // 4. 更新分数 (Score)
        GameScreen.stats[11] += 10 * (endIndex - startIndex + 1);
        GameScreen.clearedCount += endIndex - startIndex + 1;
        this.dirty = true;

       	GameScreen.scoreBonus();

        this.cellCount -= endIndex - startIndex + 1;
        this.selectedIndex = -1;
        this.anchorIndex = -1;             // anchor reset
        // 查找合并对

        if (0 < startIndex && this.cellCount - 1 > startIndex && this.cells[startIndex].type == this.cells[startIndex - 1].type) {
            // If the cells now on both sides of the removed range share a colour, the one in front
            // becomes the anchor and lastRow records the slot of the one behind, so slideDown
            // pulls the front back to close the gap.
            this.anchorIndex = startIndex - 1;
            this.lastRow = this.cells[this.anchorIndex + 1].slot;
        }

        // 5. 播放声音并更新显示 (Playback sound and final refresh)
        GameScreen.refreshBoard();
        GameScreen.playSound(GameScreen.soundRemove, true);
        GameScreen.controller.setDropDelay();
        GameScreen.flashTicks = 4;
    }

    /**
     * 检查以插入位置为中心的同色连消。
     */
    private boolean checkCombo() {
        // flag reports whether a new gap to close was set up; combo reports whether anything was
        // removed.
        boolean flag = false;
        boolean combo = false;

        if (this.cellCount <= this.cursorPos) {
            this.pendingFlag = false;
            return false;
        }

        // The scan centres on the cell at cursorPos. Type 10 acts as a wildcard that matches a run
        // of any one colour on each side.
        Block anchor = this.cells[this.cursorPos];
        int nextIndex = this.cursorPos + 1;
        boolean wildcard = 10 == anchor.type;
        int type = anchor.type;
        int lastMatch = this.cursorPos;
        int firstMatch = this.cursorPos;
        int matchLength = 0;
        int precedeType = -1;
        int followType = -1;

        // 1. 向后查找匹配
        while (this.cellCount > nextIndex && this.cells[nextIndex - 1].slot <= this.cells[nextIndex].slot + 1 && (type == this.cells[nextIndex].type || wildcard && (-1 == followType || followType == this.cells[nextIndex].type))) {
        	// A neighbour counts only while each cell sits at most one slot ahead of the next one
        	// in the chain, so a wider gap stops the scan.
        	followType = this.cells[nextIndex].type;
            lastMatch = nextIndex++;
            ++matchLength;
        }

        // 2. 向前查找匹配
        int prevIndex = this.cursorPos - 1;
        while (0 <= prevIndex && this.cells[prevIndex].slot <= this.cells[prevIndex + 1].slot + 1
				&& (type == this.cells[prevIndex].type || (wildcard && (-1 == precedeType || precedeType == this.cells[prevIndex].type)))) {
        	precedeType = this.cells[prevIndex].type;
        	firstMatch = prevIndex--;
        	++matchLength;
		}

        // 3. 匹配条件检查
        if ((2 <= matchLength || wildcard) && (this.anchorIndex == this.cursorPos && lastMatch != this.cursorPos || this.anchorIndex != this.cursorPos)) {
            // A match needs at least two neighbours (three cells in all) or a wildcard, even a
            // lone one. When the anchor itself is being checked, it also needs at least one match
            // behind it.
            GameScreen.playSound(GameScreen.soundCombo, true);
            for (int i = 0; i <= matchLength; ++i) {
                Block s = this.cells[firstMatch + i];
                if (0 <= s.slot && GameScreen.targetPos.length > s.slot) {
                	GameScreen.cellGrid[s.slot][0] = 5;
                	GameScreen.cellGrid[s.slot][1] = s.type;
                }
            }

            // matchLength counted neighbours only; adding the centre cell makes it the number of
            // cells removed from firstMatch on.
            ++matchLength;
            // 更新分数和消除数
            GameScreen.stats[11] += 10 * matchLength + ++GameScreen.chainCount * 50;
            GameScreen.clearedCount += matchLength;
            combo = true;
            if (0 == GameScreen.chainCount) {
                GameScreen.scoreBonus();
            }

            // 满足条件时生成奖励方块
            if (2 == GameScreen.comboSeq % 3 && 0 == GameScreen.chainCount || 2 == GameScreen.chainCount % 3 && 0 == GameScreen.chainCount / 3) {
                // The second half of the test holds only for chainCount 2, the third link; the
                // first half holds on a first link when comboSeq % 3 is 2.
                GameScreen.spawnBonus(GameScreen.random(7), this.cells[firstMatch].slot);
            }

            // 消除到末尾时重置锁定计时器
            if (firstMatch + matchLength == this.cellCount) {
                // Clearing through the tail sets lockTimer to 50, which keeps the unfrozen mask at
                // 4 in update until the timer falls back to 20.
                this.lockTimer = 50;
            }

            //删除消除块 (Remove eliminated block)
            System.arraycopy(this.cells, firstMatch + matchLength, this.cells, firstMatch, this.cellCount - matchLength - firstMatch);
            this.cellCount -= matchLength;
            this.dirty = true;

            // 两侧同色时设置锚点以便合拢
            if (this.cellCount > firstMatch && 0 < firstMatch && this.cells[firstMatch].type == this.cells[firstMatch - 1].type) {
            	this.anchorIndex = firstMatch - 1;
            	this.lastRow = this.cells[this.anchorIndex + 1].slot;
            	flag = true;
            }
        }

        // Any completed check ends the countdown, so pauseTicks starts falling below -1 from here.
        this.pauseTicks = -1;

        // The chain ends when nothing matched, or when a match left no gap to close. Either way
        // bestChain keeps the highest chainCount.
        if (!combo) {
            if (-1 == GameScreen.chainCount && this.pendingFlag) {
            	GameScreen.comboSeq = -1;
            }

            if (GameScreen.chainCount > GameScreen.bestChain) {
            	GameScreen.bestChain = GameScreen.chainCount; // 记录bestChain
            }
            GameScreen.chainCount = -1;
        }

        if (!flag) {
            if (GameScreen.chainCount > GameScreen.bestChain) {
            	GameScreen.bestChain = GameScreen.chainCount;
            }

            GameScreen.chainCount = -1;
        }

        this.pendingFlag = false;
        return flag;
    }

    /**
     * 准备在指定位置插入新方块。
     */
    public final void spawnAt(Block block, int index, boolean keepSlot) {
        // index may be 0 only when keepSlot is true and index is below cellCount, since the other
        // case reads cells[index - 1].
        this.spawnCell = block;
        this.moveDelay = 1;
        if (index < this.cellCount && keepSlot) {
        	this.spawnCell.slot = this.cells[index].slot;
        	this.spawnCell.extra = this.cells[index].extra;
        } else {
        	// Without keepSlot, or when appending, the block goes one slot behind cell index - 1
        	// with the same extra.
        	this.spawnCell.slot = this.cells[index - 1].slot - 1;
        	this.spawnCell.extra = this.cells[index - 1].extra;
        }

        this.cursorPos = index;

        // A normal block gets pauseTicks 2 and is checked on the action after its commit. A
        // wildcard gets 1, so its check runs in the same update that commits it.
        this.pauseTicks = 10 != block.type ? 1 + this.moveDelay : 1;
        this.pendingFlag = true;

        if (-1 != this.anchorIndex) {
        	// gapClosed in slideDown compares against lastRow + 1, so this raises by one the slot
        	// the anchor must reach.
        	this.lastRow++;
        }
    }

    /**
     * Closes the hole by copying later references down one place; for the last index only
     * cellCount changes.
     */
    public final void removeAt(int index) {
        if (this.cellCount > index + 1) {
            System.arraycopy(this.cells, index + 1, this.cells, index, --this.cellCount - index);
        } else {
            --this.cellCount;
        }
    }

    /**
     * Grows the array by 10 spare entries when full and opens a hole at index by shifting the tail
     * up. Every insertion is counted in level, which settle and shiftDown compare with maxLevel.
     */
    private void insertAt(Block block, int index) {
        if (this.cellCount >= this.cells.length) {
            Block[] newCell = new Block[this.cellCount + 10];

            for (int i = 0; i < this.cellCount; ++i) {
            	newCell[i] = this.cells[i];
            }

            this.cells = newCell;
        }

        if (index >= this.cellCount) {
        	this.cells[this.cellCount] = block;
        } else {
        	System.arraycopy(this.cells, index, this.cells, index + 1, this.cellCount - index);
        	this.cells[index] = block;
        }

        ++this.cellCount;
        ++this.level;
    }

    // 在末尾追加新方块，最多重试 retryCount 次以得到与末尾方块同色的类型
    private void pullNext() {
    	int type = 0;
        // With retryCount 0 or less random is never called and type 0 is appended; otherwise the
        // last draw is kept, matched or not.
        int tries = this.retryCount;

        while (--tries >= 0 && (type = GameScreen.random(this.colorRange)) != this.cells[this.cellCount - 1].type) {
            ;
        }

        // The new block goes behind the current tail.
        this.insertAt(new Block(type), this.cellCount);
    }

    /**
     * 查找同色方块之间的间隙并设置锚点。
     */
    public final void refreshGap() {
    	this.anchorIndex = -1;
        int limit = this.cellCount - 1;

        // A gap is a pair of neighbours of one colour that are more than one slot apart. The loop
        // keeps the last such pair, the one nearest the tail.
        for (int i = 0; i < limit; ++i) {
            if (this.cells[i].slot > this.cells[i + 1].slot + 1 && this.cells[i].type == this.cells[i + 1].type) {
            	this.anchorIndex = i;
            }
        }

        if (-1 != this.anchorIndex) {
        	this.lastRow = this.cells[this.anchorIndex + 1].slot; // 锚点更新
        }
    }

    private int colorRange; // 生成方块类型的参数
    private int retryCount;  // 生成方块时的重试次数
    private int mask; // 推进节奏掩码
    public int selectedIndex = -1; // 选中待消除的方块索引
    public int fallTimer;       // 初始下落计数
    public int lockTimer;       // 锁定计时器
    private int cursorPos; // 插入位置
    private int bounceTimer; // 合拢动画计数器
    private int lastRow; // 锚点后方块的位置
    private int maxRow;  // 最大位置
    public int moveDelay = -1;      // 插入动画倒计时
    private boolean pendingFlag; // 插入后尚未检查连消

    /**
     * Incremented at the end of every update and reset to -1 after paced actions; update compares
     * it with the mask to pace them.
     */
    private int comboTicks;   // 节拍计数
    private int currentFrame; // 当前帧
    private boolean dirty; // 本帧是否有方块被消除
    public int colorCount; // 颜色集合中的颜色数
    

    /**
     * 将待插入的方块放入堆叠。
     */
    private void commitSpawn() {
    	// settle may have lowered cursorPos while removing cells, so the block lands at the
    	// adjusted index.
    	insertAt(this.spawnCell, this.cursorPos);
    	this.spawnCell = null;
    	GameScreen.controller.setDropDelay();
    }
	
	    /**
      * 保证相邻方块的位置连续。
     */
    public final void normalize() {
    	// Walks from the second-to-last cell toward the front so a push can cascade, lifting each
    	// cell to at least one slot ahead of the next. For example, two cells both at slot 4
    	// become 5 and 4, with the front one copying the other's extra. A cell exactly one slot
    	// ahead only raises its extra to match.
    	int j = cellCount - 1;

        while (--j >= 0) {
            if (cells[j].slot == cells[j + 1].slot + 1) {
            	if (cells[j].extra < cells[j + 1].extra) {
            		cells[j].extra = cells[j + 1].extra;
                }

            // 修复断层
            } else if (cells[j].slot < cells[j + 1].slot + 1) {
            	cells[j].slot = cells[j + 1].slot + 1;
            	cells[j].extra = cells[j + 1].extra;
            }
        }
    }
}
