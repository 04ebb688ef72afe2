/*
 * Runs a pyramid solitaire on top of Board: pile 0 is the stock, pile 29 the waste, and piles 1 to
 * 28 form three pyramids over a shared bottom row of ten. A board pile can be played onto the
 * waste only when nothing covers it and its top rank is one above or below the waste's top rank.
 * Each of the ten columns has a slot naming an uncovered, non-empty pile in it. refreshSlots
 * rebuilds the slots, moveCursor walks them, and a cursorSlot of -1 means the stock is selected.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;

public final class SolitaireGame extends Board {
	private static final int[] milestones = { 1, 2, 3 };
	private static final int[] milestoneBonuses = { 20, 25, 25 };
	private int[] slots;
	private int[] stackHeights;
	private int cursorSlot;
	private int lastSlot;
	// waste count + 1 at the last deal or forced play
	private int dealBase;
	// for each pile (index minus one), the two piles covering it, each minus one; -2 when nothing covers it
	private static final int[][] coveredBy = { { 3, 4 }, { 5, 6 }, { 7, 8 }, { 9, 10 }, { 10, 11 }, { 12, 13 }, { 13, 14 }, { 15, 16 },
			{ 16, 17 }, { 18, 19 }, { 19, 20 }, { 20, 21 }, { 21, 22 }, { 22, 23 }, { 23, 24 }, { 24, 25 }, { 25, 26 }, { 26, 27 },
			{ -2, -2 }, { -2, -2 }, { -2, -2 }, { -2, -2 }, { -2, -2 }, { -2, -2 }, { -2, -2 }, { -2, -2 }, { -2, -2 }, { -2, -2 } };
	// pile indexes of each row laid out over the ten slots, -1 where the row has no pile
	private static final int[][] columnGrid = { { -1, 1, -1, -1, 2, -1, -1, 3, -1, -1 }, { -1, 4, 5, -1, 6, 7, -1, 8, 9, -1 },
			{ -1, 10, 11, 12, 13, 14, 15, 16, 17, 18 }, { 19, 20, 21, 22, 23, 24, 25, 26, 27, 28 } };


	public SolitaireGame() {
		super(14, GameResources.readString(6029314), 851968, 120, 50, 1, milestones, milestoneBonuses, 30, 2, 3 + 4);
		slots = new int[10];
	}


	public final void layout(int left, int top) {
		initBoard(new int[] {3, -1}, left, top, false, false);

		stackHeights = new int[4];
		int pile = 1;
		int startY = rowY[0];
		int tileSpacing = tileWidth * 3 / 4;

		stackHeights[0] = 1;

		// Filling row by row numbers the piles 1-3, 4-9, 10-18 and then 19-28, matching columnGrid
		// and coveredBy.
		for (int row = 0, x; row < 3; row++) {
			// three pyramids, each one pile wider per row
			for (int s = 0; s < 3; s++) {
				// Each row starts half a spacing further left, so every pile sits between the two
				// below it. With tileSpacing 40 the first pyramid puts pile 1 at originX+40, piles
				// 4 and 5 at +20 and +60, and pile 10 at +0, above piles 19 and 20 at -20 and +20.
				x = originX + (2 - row) * tileSpacing / 2 + s * (tileSpacing * 3);
				// draw 1, 2 or 3 tiles per pile
				for (int t = 0; t <= row; t++) {
					piles[pile].setPosition(x, startY, 4, -1, 1, 1);
					x = x + tileSpacing;
					pile++;
				}
			}
			startY += tileHeight/2;
		}

		int x = originX - tileSpacing / 2;
		// bottom row of ten piles
		for (int t = 0; t < 10; t++) {
			piles[pile].setPosition(x, startY, 4, -1, 1, 0);
			pile++;
			x = x + tileSpacing;
		}

		startY = startY + tileHeight/2;
		// Moves rowY[1] down to startY + 50 when it would sit closer than that, keeping the stock
		// and waste clear of the bottom row.
		if (startY + tileHeight - 12 >= rowY[1]) {
			rowY[1] += startY + tileHeight - 12 - rowY[1];
		}
		// waste pile
		x = originX + tileSpacing * 2;
		startY = rowY[1];
		piles[29].setPosition(x, startY, 4, 13, 0, 0);
		// stock pile
		x = originX;
		piles[0].setPosition(x, startY, 5, 13, 0, 0);
	}


	protected final void startGame() {
		// the bottom row piles are the ones selectable at the start
		for (int i = 0; i < 10; i++) {
			// Piles 19 to 28 have no covers, so they fill the slots before any refresh; i = 0
			// gives pile 19.
			slots[i] = i + 1 + 18;
		}

		// Start with the stock selected; the first up or down move lands on slot lastSlot, here 0.
		cursorSlot = -1;
		lastSlot = 0;

		setCursor(0);
		fillDeck(piles[0], 1);

		availableMask = 2;

		dealBase = 0;
	}


	// deal the next card from the stock onto the waste pile
	protected final void dealFromStock() {
		boolean dealt = false;

		if (piles[0].count > 0) {
			dealt = true;

			setTiming(150, 75);

			transfer(0, 29, 1);
		}

		if (dealt) {
			refresh();
		}

		// dealBase is reset even when nothing was dealt. A waste count of 5 gives dealBase 6, so
		// the count in challengeMet starts again at -1.
		dealBase = piles[29].count + 1;
	}


	protected final void moveCursor(int dx, int dy) {
		if (phase <= 1 || phase > 3) return;

		int s;

		// Columns with no qualifying pile keep their old value after a refresh, so the loop below
		// must clear slots that point at emptied piles.
		refreshSlots(false);

		// empty piles are marked as -1 so they get skipped; the others are counted
		int open = 0;
		for (s = 0; s < 10; s++) {
			if (slots[s] > -1 && piles[slots[s]].count == 0) {
				slots[s] = -1;
			}
			if (slots[s] > -1) {
				open++;
			}
		}

		if (dx > 0) {
			// loops through slots until a valid one is picked
			if (cursorSlot > -1 && open > 0) {
				do {
					cursorSlot++;
					if (cursorSlot >= 10) {
						cursorSlot = 0;
					}
				} while (slots[cursorSlot] == -1);

				cursor = slots[cursorSlot];
			}
		} else if (dx < 0) {
			// loops through slots until a valid one is picked
			if (cursorSlot > -1 && open > 0) {
				do {
					cursorSlot--;
					if (cursorSlot < 0) {
						cursorSlot = 9;
					}
				} while (slots[cursorSlot] == -1);

				cursor = slots[cursorSlot];
			}
		}

		// Up or down toggles between stock and board: from the stock it returns to lastSlot, and from
		// the board it saves the slot and selects the stock.
		if (dy != 0) {
			if (cursorSlot < 0) {
				cursorSlot = open > 0 ? lastSlot : -1;
			} else {
				// leave the selection alone while the stock pile is held
				if (piles[0].locked) return;

				// remember the slot so it can be restored later
				lastSlot = cursorSlot;
				cursorSlot = -1;
			}

			if (cursorSlot < 0) {
				// no slot selected: select the stock pile
				cursor = 0;
				return;
			}

			s = slots[cursorSlot];

			// The restored slot may have emptied since it was saved, so step forward to an
			// occupied one.
			while (s < 0) {
				cursorSlot++;
				if (cursorSlot >= 10) {
					cursorSlot = 0;
				}
				s = slots[cursorSlot];
			}

			cursor = slots[cursorSlot];
		}
	}


	protected final void onFire() {
		// stock pile selected: deal a new card
		if (cursor == 0) {
			dealFromStock();
			return;
		}

		// The low four bits hold the rank. A waste 13 over a pile 1 is valid through the wrap,
		// while a waste 5 over a pile 7 is not.
		int wasteRank = piles[29].topCard() & 0x0F;
		int pileRank = piles[cursor].topCard() & 0x0F;
		boolean moveIsValid = false;

		// ranks must differ by one, with ace and king wrapping around
		if (wasteRank + 1 == pileRank || wasteRank - 1 == pileRank || (wasteRank == 1 && pileRank == 13) || (wasteRank == 13 && pileRank == 1)) {
			moveIsValid = true;
		}

		// a forced move is always carried out, but the player is penalized
		if (moveIsValid || freeMoveMode) {
			saveUndo();

			animateMove(cursor, 29, 1, false);

			piles[cursor].moveTo(piles[29], 1);
			// This is the only call that reveals newly uncovered piles. It runs between the two
			// transfers, and moveCursor(1, 0) afterwards steps to the next occupied slot.
			refreshSlots(true);

			piles[29].moveTo(piles[cursor], 1);
			refresh();

			moveCursor(1, 0);
			if (freeMoveMode) {
				exitOption(pendingMode);
				// A forced play also resets dealBase, so the play count checked in challengeMet
				// starts again.
				dealBase = piles[29].count + 1;
			}
		}
	} // onFire()

	protected final void select() {
		onFire();
	}

	protected final void onKey(int digit) {
		if (digit == Canvas.KEY_NUM3 && cursor >= 1 && cursor < 29) {
			onFire();
		}
	}

	protected final void onCardsLanded(int pile, boolean last) {
		if (pile == 29) {
			int clearedRows = 0;
			boolean rowCleared;
			int i;

			// count the rows of the grid that have been cleared
			for (int j = 0; j < 4; j++) {
				rowCleared = true;
				for (int k = 0; k < 10; k++) {
					if ((i = columnGrid[j][k]) > -1) {
						rowCleared = rowCleared & (piles[i].count == 0);
					}
				}

				if (rowCleared) clearedRows++;
			}

			if ((i = reachMilestone(clearedRows, 0)) >= 0) {
				int rowCount = milestoneCounts[i];
				String s = GameResources.fillPlaceholders(messages[2], new String[] { Integer.toString(rowCount) });
				showBonus(s, milestonePoints[i]);
			}
		}
	}


	protected final void updateLocks() {
		// clear the slots before rebuilding them
		for (int i = 0; i < 10; i++) {
			slots[i] = -1;
		}

		refreshSlots(false);

		// if the selected pile is covered, choose the next one
		if (cursor > 0 && !isUncovered(cursor - 1)) {
			moveCursor(1, 0);
		}
	}


	// determines if a pile is covered or free
	private static boolean isUncovered(int index) {
		// Entries are stored minus one, so adding 1 gives pile numbers: index 0 gives piles 4 and
		// 5. Bottom-row entries of -2 give -1, which fails the test below.
		final int leftCover = coveredBy[index][0] + 1;
		final int rightCover = coveredBy[index][1] + 1;

		if (leftCover > -1) {
			// free only when both covering piles are empty
			return (piles[leftCover].count == 0) && (piles[rightCover].count == 0);
		} else {
			// nothing covers this pile
			return true;
		}
	}


	protected final boolean autoAction(boolean dealing) {
		if (piles[29].count == 0 && piles[0].count > 0) {
			dealFromStock();
			return true;
		}

		return false;
	}


	private void refreshSlots(boolean reveal) {
		int index;

		for (int row = 0; row < 4; row++) {
			for (int s = 0; s < 10; s++) {
				// index - 1 because isUncovered takes the coveredBy row, which is the pile number
				// minus one.
				if ((index = columnGrid[row][s]) > -1 && isUncovered(index - 1) && piles[index].count > 0) {
					// the uncovered pile becomes the one reachable from this slot
					slots[s] = index;

					// reveal the pile when requested and it still has hidden cards
					if (piles[index].hiddenCount > 0 && reveal) {
						revealTop(index);
					}
				}
			}
		}
	}


	// bonus when every board pile has been cleared
	protected final int checkEnd(boolean autoFinish) {
		// Pays 5 only when nothing is queued in Engine, the waste holds at least one card and
		// piles 1 to 28 are all empty; otherwise it pays 0.
		if (!GameResources.hasActors()) {
			int filledPiles = 0;

			if (piles[29].count > 0) {
				for (int i = 1; i < 29; i++) {
					if (piles[i].count > 0) filledPiles++;
				}

				if (filledPiles == 0) return 5;
			}
		}

		return 0;
	}


	// the game ends when the limit is passed or the board is cleared
	public final boolean challengeMet(int challenge) {
		if (challenge == 6) {
			// For challenge 6 the game ends once elapsedTime passes GameResources.timeLimit, and a negative value
			// turns that check off. It also ends when the board is cleared and nothing is queued.
			if (GameResources.timeLimit > -1 && elapsedTime > GameResources.timeLimit) return true;

			if (piles[29].count > 0 && !GameResources.hasActors()) {
				for (int i = 1; i < 29; i++) {
					if (piles[i].count > 0) return false;
				}
				// board was cleared
				return true;
			}
			return false;
		} else {
			// Otherwise the game ends when the plays since the last deal reach GameResources.challengeGoal.
			// A deal that leaves 5 on the waste sets dealBase to 6, so two plays give 7 - 6 = 1.
			progress = piles[29].count - dealBase;
			if (progress >= GameResources.challengeGoal) return true;
			return false;
		}
	}


	public final void writeState(DataOutputStream out) throws IOException {
		out.writeInt(cursorSlot);
	}


	public final void readState(DataInputStream in) throws IOException {
		cursorSlot = in.readInt();
	}


	protected final void onModeEnter() {
		// held stays true until release, which keeps moveCursor from switching from the board to
		// the stock meanwhile.
		piles[0].locked = true;

		if (cursor == 0) {
			// With the stock selected, a press acts like a down move and returns to the board slot at
			// lastSlot.
			moveCursor(0, 1);
			refreshSelection();
		}
	}

	protected final void onModeExit() {
		piles[0].locked = false;
	}

	protected final void onPause(boolean paused) {}
}
