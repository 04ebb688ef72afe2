import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class FreeCellGame extends Board {
	
	/**
	 * Base-class scoring steps; passed to the Board constructor together with milestoneBonuses, index
	 * for index.
	 */
	private static final int[] milestones = { 1, 5, 10, 20, 25 };
	
	private static final int[] milestoneBonuses = { 10, 10, 15, 25, 30 };
	
	/**
	 * Cursor grid of pile indices, five by five. Repeated entries (7, 10, 15, 16) make one pile
	 * span several cells, so the cursor can land on it from any adjacent cell.
	 */
	private static final int[][] cellLayout = {
		{  1,  2,  3,  4,  7 },
		{  5, 16, 16,  6,  7 },
		{  8, 16, 16,  9, 10 },
		{ 11, 12, 13, 14, 10 },
		{ 15, 15, 15, 15, 15 } };
	
	/** Rank of the most recently matched card. */
	private int lastRank;
	
	private int cursorCol;
	private int cursorRow;
	
	public FreeCellGame() {
		super(15, GameResources.readString(6225921), 0x000D0001, 200, 100, 1, milestones, milestoneBonuses, 18, 2, 7);
	}
	
	/**
	 * Piles 1-14 form the ring around centre pile 16, pile 15 is the bottom pile, and piles 0 and
	 * 17 share one spot at bottom right. The indices must match cellLayout.
	 */
	public final void layout(int left, int top) {
		initBoard(new int[] { 9, 5 }, left, top, false, false);
		
		int pile = 1;
		int x, y;
		
		// initialize first row
		x = originX = (GameResources.screenWidth - 219) / 2;
		y = rowY[0];
		
		for (int i = 0; i < 4; i++) {
			piles[pile++].setPosition(x, y, 4, -1, 3, 2);
			x += tileWidth;
		}
		
		y += tileHeight;
		x = originX;
		
		// initialize second row
		for (int i = 0; i < 2; i++) {
			piles[pile++].setPosition(x, y, 4, -1, 3, 2);
			x += 114;
		}
		
		// After the loop x is originX + 228. Stepping back 47 gives originX + 181, so the
		// right-hand pile sits level with the fourth column of the top row.
		x -= 47;
		piles[pile++].setPosition(x, y, 0, -1, 3, 2);
		
		y += tileHeight; /** begin third row */
		x = originX;
		
		// initialize third row
		for (int i = 0; i < 2; i++) {
			piles[pile++].setPosition(x, y, 4, -1, 3, 2);
			x += 114;
		}
		
		x -= 47;
		piles[pile++].setPosition(x, y, 2, -1, 3, 2);
		
		y += tileHeight; /** begin fourth row */
		x = originX;
		
		// initialize fourth row
		for (int i = 0; i < 4; i++) {
			piles[pile++].setPosition(x, y, 4, -1, 3, 2);
			x += tileWidth;
		}
		
		y += 78;
		x = originX;
		
		// initialize bottom pile and center pile
		piles[15].setPosition(x, y, 1, -1, 7, 6);
		// Starts half a step right of column 1 and half a step below row 1, so the centre pile
		// sits in the middle of the ring.
		piles[16].setPosition(originX + tileWidth + 19, rowY[0] + tileHeight + 31, 4, -1, 3, 2);
		
		x = originX + 190;
		
		// initialize stock and waste piles
		piles[ 0].setPosition(x, y, 4, 13, 0, 0);
		piles[17].setPosition(x, y, 4, 15, 0, 0);
	}
	
	protected final void startGame() {
		setCursor(1);
		
		// Only the stock gets a card at the start; the rest of the board is filled elsewhere.
		fillDeck(piles[0], 1);
		
		// place the cursor in first position
		cursorCol = 0;
		cursorRow = 0;
		updateMoveRange(0, true, 1, 16);
		
		availableMask = 1;
		progress = 0;
	}
	
	protected final void onReset() {}
	
	/**
	 * Only acts while phase is 2 or 3. The cursor moves to the next unlocked, non-empty pile that
	 * differs from the current selection. Rows and columns wrap, so every cell is tried within
	 * five steps.
	 */
	protected final void moveCursor(int dx, int dy) {
		if (phase <= 1 || phase > 3) {
			return;
		}
		
		int p, px, py;
		
		// shift focus horizontally
		if (dx > 0) {
			for (int y = this.cursorRow; y < this.cursorRow + 5; y++) {
				py = y % 5;
				for (int x = this.cursorCol; x < this.cursorCol + 5; x++) {
					px = x % 5;
					p = cellLayout[py][px];
					if (!piles[p].locked && (p != cursor)) {
						// only focus on piles that still hold cards
						if (piles[p].count > 0) {
							cursor = p;
							cursorCol = px;
							cursorRow = py;
							updateMoveRange(0, true, 1, 16);
							return;
						}
					}
				}
			}
		} else if (dx < 0) {
			for (int y = this.cursorRow; y < this.cursorRow + 5; y++) {
				py = y % 5;
				// Runs six times, so the starting column is checked at both ends. The (x + 5) % 5
				// keeps negative indices in 0..4.
				for (int x = this.cursorCol; x >= this.cursorCol - 5; x--) {
					px = (x + 5) % 5;
					p = cellLayout[py][px];
					if (!piles[p].locked && (p != cursor)) {
						if (piles[p].count > 0) {
							cursor = p;
							cursorCol = px;
							cursorRow = py;
							updateMoveRange(0, true, 1, 16);
							return;
						}
					}
				}
			}
		}
		
		// shift focus vertically
		if (dy > 0) {
			for (int x = this.cursorCol; x < this.cursorCol + 5; x++) {
				px = x % 5;
				for (int y = this.cursorRow; y < this.cursorRow + 5; y++) {
					py = y % 5;
					p = cellLayout[py][px];
					if (!piles[p].locked && (p != cursor)) {
						if (piles[p].count > 0) {
							cursor = p;
							cursorCol = px;
							cursorRow = py;
							updateMoveRange(0, true, 1, 16);
							return;
						}
					}
				}
			}
		} else if (dy < 0) {
			for (int x = this.cursorCol; x < this.cursorCol + 5; x++) {
				px = x % 5;
				for (int y = this.cursorRow; y > this.cursorRow - 5; y--) {
					py = (y + 5) % 5;
					p = cellLayout[py][px];
					if (!piles[p].locked && (p != cursor)) {
						if (piles[p].count > 0) {
							cursor = p;
							cursorCol = px;
							cursorRow = py;
							updateMoveRange(0, true, 1, 16);
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * A pair matches when the held card and the cursor pile's top card have equal ranks. Both
	 * cards then go to pile 17, and the combo grows when the rank is one above the last match,
	 * with 13 wrapping to 1.
	 */
	protected final void onFire() {
		if (hand.count > 0) {
			// Tapping the pile the card came from cancels the pick-up.
			if (cursor == handSource) {
				cancelHand();
				return;
			}
			
			int rank = hand.topCard() & 0x0F;
			
			if (sameRank(rank, piles[cursor].topCard() & 0x0F)) {
				// The held card goes back to its source first, so animateMove can animate it from
				// the source to pile 17.
				hand.moveTo(piles[handSource], 1);
				saveUndo();
				animateMove(handSource, 17, 1, false);
				animateMove(cursor, 17, 1, true);
				
				if (piles[handSource].count - 1 > 0) {
					revealTop(handSource);
				}
				
				if (piles[cursor].count - 1 > 0) {
					revealTop(cursor);
				}
				
				refresh();
				
				if (GameResources.selectedChallenge != 7) {
					if (lastRank + 1 == rank || (lastRank == 13 && rank == 1)) {
						progress++;
						
					} else { /* sequence has been broken */
						progress = 1;
					}
					
					lastRank = rank;
				}
			}
			
			if (digMode) {
				exitOption(pendingMode);
			}
			
		} else {
			pickUp();
		}
	}
	
	/**
	 * Pairs the held card with the first unlocked pile from 1 to 16 whose top rank matches. At
	 * most one pair is made per call.
	 */
	protected final void autoMoveToFoundation() {
		if (hand.count > 0) {
			int rank = hand.topCard() & 0x0F;
			
			for (int i = 1; i < 17; i++) {
				if (!piles[i].locked && i != handSource && sameRank(rank, piles[i].topCard() & 0x0F)) {
					hand.moveTo(piles[handSource], 1);
					saveUndo();
					animateMove(handSource, 17, 1, false);
					animateMove(i, 17, 1, true);
					
					if (piles[handSource].count - 1 > 0) {
						revealTop(handSource);
					}
					
					if (piles[i].count - 1 > 0) {
						revealTop(i);
					}
					
					refresh();
					
					if (GameResources.selectedChallenge != 7) {
						if (lastRank + 1 == rank || (lastRank == 13 && rank == 1)) {
							progress++;
							
						} else { /** sequence has been broken */
							progress = 1;
						}
						
						lastRank = rank;
					}
					
					if (digMode) {
						exitOption(pendingMode);
					}
					
					break;
				}
			}
		}
	}
	
	protected final void onCardsLanded(int pile, boolean last) {
		// moved a card to the foundation
		if (pile == 17) {
			// Pile 17 holds two cards per pair, so count / 2 is the number of pairs made. For
			// example, 12 cards means 6 pairs.
			int milestone = reachMilestone(piles[17].count >> 1, 0);
			
			if (milestone >= 0) {
				showBonus(messages[milestone], milestonePoints[milestone]);
			}
		}
	}
	
	private static boolean sameRank(int rank, int destRank) {
		if (rank == destRank) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * While a card is held, empty piles and piles with a different top rank get locked. With
	 * nothing held, piles 2, 3, 12 and 13 lock when they hold no more cards than both neighbours.
	 */
	protected final void updateLocks() {
		resetLocks();
		updateMoveRange(0, true, 1, 16);
		
		if (hand.count > 0) {
			int rank = hand.topCard() & 0x0F;
			int destRank, destCount;
			
			for (int i = 1; i < 18; i++) {
				destRank = piles[i].topCard() & 0x0F;
				destCount = piles[i].count;
				
				if (i != cursor) {
					if (destCount == 0) {
						piles[i].locked = true;
						
					} else {
						// The |= keeps any lock already set by resetLocks.
						piles[i].locked |= !sameRank(rank, destRank);
					}
				}
			}
		} else {
			for (int i = 0; i < 18; i++) {
				piles[i].locked = false;
				
				if (i != 2 && i != 3 && i != 12 && i != 13 || digMode) {
					continue;
				}
				
				piles[i].locked = piles[i].count <= piles[i - 1].count && piles[i].count <= piles[i + 1].count;
			}
			
			// Steps the cursor along up to 17 times until it rests on an unlocked, non-empty pile.
			if (phase == 2) {
				for (int i = 0; i < 17; i++) {
					if (!piles[cursor].locked && piles[cursor].count != 0) {
						return;
					}
					
					moveCursor(1, 0);
				}
				
				System.out.println("piles empty");
			}
		}
	}
	
	protected final boolean autoAction(boolean dealing) { return canMove(); }
	
	/**
	 * Five bonus points only when all 52 cards have been paired off.
	 */
	protected final int checkEnd(boolean autoFinish) { return (piles[17].count == 52) ? 5 : 0; }
	
	public final boolean challengeMet(int challenge) { 
		if (challenge == 7) {
			if (piles[17].count > 0) {
				progress = 2;
				
				if (piles[17].count < 4) {
					return false;
	            }
	            
				// Challenge 7 compares the top card with the one four places down in pile 17, which
				// is the first card of the previous pair.
				if ((piles[17].topCard() & 0x0F) == (piles[17].cells[piles[17].count - 4] & 0x0F)) {
					progress = 4;
	            }
			}
		}
		
		if (progress >= GameResources.challengeGoal) {
			return true;
		}
		
		return false; 
	}
	
	public final void writeState(DataOutputStream out) throws IOException {
		out.writeInt(lastRank);
	}
	
	public final void readState(DataInputStream in) throws IOException {
		lastRank = in.readInt();
	}
	
	protected final void onModeExit() {
		updateLocks();
	}
	
	protected final void onModeEnter() {
		updateLocks();
		
		/* move selection cursor off a locked pile */
		if (piles[cursor].locked) {
			moveCursor(1, 0);
		}
	}
	
	protected final void onPause(boolean paused) {}
}
