/*
 * Plays poker on a 5×5 grid: piles 1 to 25 form the grid and pile 0 is the stock, which is always
 * the hand source. Each card placed on an empty cell triggers scoreHands, which scores every full
 * row and column through rankHand and scoreTable. Through markLine it records the best and
 * second-best ranks among lines completed for the first time. onFire uses that trial score to
 * award the difference from the base score and to show bonuses. checkEnd ends the game once all 25
 * cells are filled.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;

public final class PokerGame extends Board {
	/**
	 * Indexed by the rank returned by rankHand, from 0 (no pair) up to 9.
	 */
	private static final int[] scoreTable = { 0, 5, 15, 25, 30, 50, 60, 80, 150, 150 };
	
	/**
	 * Holds x, y, width and height, in pixels, of the best newly completed line.
	 */
	private int[] bestLineRect;
	
	/** Highest rated multiplier for current hand set. */
	private int bestHandRank;
	/** Second-best multiplier for current hand set. */
	private int secondHandRank;
	
	public PokerGame() {
		super(3, GameResources.readString(3801088), 0x000A0003, 200, 0, 10, null, new int[] { 0 }, 26, 5, 6);
		
		bestLineRect = new int[4];
		dealing = false;
		interactive = true;
	}
	
	public final void layout(int left, int top) {
		// add stacks for holding a hand
		for (int i = 0; i < 25; i++) {
			// The two values (i % 5) + 1 and i / 5 follow row-major order. For example, i = 7
			// gives pile 8 the values 3 and 1, matching the pile arithmetic in scoreHands.
			setPile(i + 1, (i % 5) + 1, (i / 5), 4, 13, 0, 0);
		}
		
		// stock pile
		setPile(0, 0, 2, 4, 13, 0, 0);
		
		initBoard(new int[] { 0, 0, 0, 0, 0 }, left, top, true, true);
		setCell(-1, 0, 2);
	}
	
	protected final void startGame() {
		// Cards are always drawn from the stock, and pile 13 is the middle cell (i = 12) of the
		// grid.
		handSource = 0;
		setCursor(13);
		
		// place 25 cards on pile 0
		fillDeck(piles[0], 1);
		// The count is forced to 25 first, then setHiddenCount(24) trims it. The stock therefore starts
		// with 24 cards plus the one placed on top.
		piles[0].count = 25;
		piles[0].setHiddenCount(24);
		
		availableMask = 0;
	}
	
	/**
	 * Returns {total score of all full lines, number of non-empty grid cells}. It resets both rank
	 * fields on every call.
	 */
	private int[] scoreHands() {
		int[] rowCards = new int[5];
		int[] colCards = new int[5];
		boolean validRow, validCol;
		int score = 0;
		this.bestHandRank = -1;
		this.secondHandRank = -1;
		
		for (int i = 0; i < 5; i++) {
			validRow = true;
			validCol = true;
			
			// Line i reads row piles i*5+k+1 and column piles i+k*5+1. For i = 1 that is piles 6
			// to 10 and piles 2, 7, 12, 17 and 22. Reading stops once a cell is found empty.
			for (int k = 0; k < 5; k++) {
				if (validRow) {
					validRow &= (piles[i * 5 + k + 1].count > 0);
					rowCards[k] = piles[i * 5 + k + 1].topCard();
				}
				
				if (validCol) {
					validCol &= (piles[i + k * 5 + 1].count > 0);
					colCards[k] = piles[i + k * 5 + 1].topCard();
				}
			}
			
			if (validRow) {
				int rank = rankHand(rowCards);
				score += scoreTable[rank];
				markLine(i, true, rank);
			}
			
			if (validCol) {
				int rank = rankHand(colCards);
				score += scoreTable[rank];
				markLine(i, false, rank);
			}
		}
		
		int count = 0;
		
		for (int i = 0; i < 25; i++) {
			if (piles[i + 1].count > 0) {
				count++;
			}
		}
		
		return new int[] { score, count };
	}
	
	private void markLine(int index, boolean horizontal, int rank) {
		// Each line has its own slot out of ten: row 2 uses slot 4 and column 2 uses slot 5. Once
		// a slot is marked, later calls skip that line.
		int slot = (index << 1) + (horizontal ? 0 : 1);
		
		if (!marked[slot]) {
			marked[slot] = true;
			
			// This runs before the rank update, so with bestHandRank at -1 the first newly
			// completed line always sets the rectangle.
			if (rank > bestHandRank) {
				// start pile index
				int start = 1 + (horizontal ? (index * 5) : index);
				// end pile index
				int end = 1 + (horizontal ? (index * 5 + 5 - 1) : (index + 20));
				
				bestLineRect[0] = piles[start].x;
				bestLineRect[1] = piles[start].y;
				bestLineRect[2] = piles[end].x - bestLineRect[0] + tileWidth;
				bestLineRect[3] = piles[end].y - bestLineRect[1] + tileHeight;
			}
			
			// first completed line
			if (bestHandRank == -1) {
				bestHandRank = rank;
				
			} else if (rank > bestHandRank) {
				secondHandRank = bestHandRank;
				bestHandRank = rank;
				
			} else {
				// A rank that does not beat the best overwrites secondHandRank, even when it is
				// lower than the current second.
				secondHandRank = rank;
			}
		}
	}
	
	private static int rankHand(int[] cards) {
		int[] counts = new int[15];
		int[] suits = new int[4];
		int[] patterns = new int[6];
		int suitCount = 0, straightStart = 0;
		int num, suit;
		
		for (int i = 0; i < cards.length; i++) {
			// The low nibble holds the rank (1 to 13), and bits 4 and 5 hold the suit (0 to 3).
			num = cards[i] & 0x0F;
			suit = (cards[i] & 0x30) >> 4;
			counts[num]++;
			
			if (num == 1) {
				// ace is also counted as high card
				counts[14]++;
			}
			
			suits[suit]++;
		}
		
		// identify hand patterns
		for (int i = 0; i < 14; i++) {
			patterns[counts[i]]++;
		}
		
		for (int i = 0; i < suits.length; i++) {
			if (suits[i] > 0) {
				suitCount++;
			}
		}
		
		// Windows start at 1 through 10. Start 1 covers A-2-3-4-5, and start 10 covers 10-J-Q-K
		// with the ace counted as 14.
		for (int i = 1; i <= 10; i++) {
			boolean isStraight = true;
			
			for (int k = 0; k <= 4; k++) {
				isStraight &= (counts[i + k] == 1);
			}
			
			if (isStraight) {
				straightStart = i;
				break;
			}
		}
		
		boolean isFlush = (suitCount == 1);
		
		// The checks run in a fixed order, and the returned ranks do not follow it: a flush is
		// checked before a straight but returns 3, which scoreTable pays 25, while a straight
		// returns 6, which pays 60.
		if (isFlush && straightStart == 10) {
			return 9;
		}
		
		if (isFlush && straightStart > 0) {
			return 8;
			
		} else if (patterns[4] == 1) {
			return 7;
			
		} else if (patterns[3] == 1 && patterns[2] == 1) {
			return 5;
			
		} else if (isFlush) {
			return 3;
			
		} else if (straightStart > 0) {
			return 6;
			
		} else if (patterns[3] == 1) {
			return 4;
			
		} else if (patterns[2] == 2) {
			return 2;
			
		} else if (patterns[2] == 1) {
			return 1;
			
		} else {
			return 0;
		}
	}
	
	protected final void onKey(int digit) {
		if (GameResources.canContinue && digit == Canvas.KEY_NUM0) {
			// remove card from stock
			Pile stock;
			
			// Puts the stock's bottom card on top and hides one fewer card.
			if ((stock = piles[0]).count > 0) {
				stock.setTop(stock.cardAt(0));
				stock.setHiddenCount(stock.count - 1);
			}
		}
	}
	
	protected final void moveCursor(int dx, int dy) {
		gridMove(dx, dy, 0);
	}
	
	protected final void onFire() {
		if (piles[cursor].count == 0) {
			if (handSource == cursor && hand.count != 0) {
				cancelHand();
			} else {
				// Tries the move, scores the board, and undoes the move. The score change is the
				// bonus, and the real move is then animated by animateMove.
				piles[handSource].moveTo(piles[cursor], 1);
				int[] status = scoreHands();
				int bonus = status[0] - getBaseScore();
				piles[cursor].moveTo(piles[handSource], 1);
				saveUndo();
				animateMove(handSource, cursor, 1, false);
				
				if (bonus != 0) {
					addPoints(bonus);
				}
				
				if (handSource == 0 && piles[0].count > 1) {
					revealTop(0);
				}
				
				refresh();
				
				// Both ranks come from the trial scoreHands call above, so they cover only lines
				// completed by this move. Rank 0 shows no bonus.
				if (bestHandRank > 0) {
					showBonus(messages[bestHandRank], scoreTable[bestHandRank]);
				}
				
				if (secondHandRank > 0) {
					showBonus(messages[secondHandRank], scoreTable[secondHandRank]);
				}
			}
		}
	}
	
	protected final void updateLocks() {}
	
	protected final int checkEnd(boolean autoFinish) {
		int[] status = scoreHands();
		
		if (status[1] == 25) {
			// A full grid scoring 200 or more returns 5; for example, 180 returns 11.
			return status[0] >= 200 ? 5 : 11;
		}
		
		return 0;
	}
	
	/**
	 * Challenge 9 is won by any complete line ranked 7 (four of a kind), and challenge 25 by a line
	 * ranked 9.
	 */
	public final boolean challengeMet(int challenge) {
		int[] rowCards = new int[5];
		int[] colCards = new int[5];
		boolean validRow, validCol;
		
		// Repeats the line walk from scoreHands without scoring or marking, so it leaves marked
		// and the rank fields unchanged.
		for (int i = 0; i < 5; i++) {
			validRow = true;
			validCol = true;
			
			for (int k = 0; k < 5; k++) {
				if (validRow) {
					validRow &= (piles[i * 5 + k + 1].count > 0);
					rowCards[k] = piles[i * 5 + k + 1].topCard();
				}
				
				if (validCol) {
					validCol &= (piles[i + k * 5 + 1].count > 0);
					colCards[k] = piles[i + k * 5 + 1].topCard();
				}
			}
			
			if (validRow) {
				int rank = rankHand(rowCards);
				
				if (rank == 7 && challenge == 9) {
					return true;
				}
				
				if (rank == 9 && challenge == 25) {
					return true;
				}
			}
			
			if (validCol) {
				int rank = rankHand(colCards);
				
				if (rank == 7 && challenge == 9) {
					return true;
				}
				
				if (rank == 9 && challenge == 25) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * No state is written, so the rank fields and bestLineRect are not saved.
	 */
	public final void writeState(DataOutputStream out) {}
	public final void readState(DataInputStream in) {}
	
	protected final void onModeExit() {}
	protected final void onModeEnter() {}
	protected final void onPause(boolean paused) {}
}
