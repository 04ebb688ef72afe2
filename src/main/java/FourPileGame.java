/*
 * Runs a solitaire variant on Board with a stock at pile 0, four centre piles 1..4 that receive
 * cards and award milestones, and eight side piles 5..12 that cards are taken from. startGame puts
 * the four aces on top of the stock; fire and key 3 drive evaluate and tryMove, while
 * refreshDepthRange keeps minDepth, depth and maxDepth in step with the cursor pile and the
 * current option mode. Entering a mode locks piles and may move the cursor; leaving it unlocks all
 * thirteen piles. checkEnd returns 5 once all 52 cards sit on piles 1..4.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;

public final class FourPileGame extends Board
{
	private static final int[] milestones = {2, 4, 8, 13};
	private static final int[] milestoneBonuses = {10, 15, 15, 20};

	protected FourPileGame()
	{
		super(11, GameResources.readString(5439489), 786433, 125, 50, 4, milestones, milestoneBonuses, 13, 4, 5);
	}

	public final void layout(int left, int top)
	{
		for (int i = 0; i < 4; i++)
		{
			// Side piles are placed in pairs: i = 3 gives col 1 and row 2, so pile 11 goes to
			// (1,2) and pile 12 to (4,2), while centre pile 4 sits in column 2, row 3.
			int pileIndex = 5 + (i << 1);
			int col = i % 2;
			int row = i & 2;
			setPile(pileIndex, col, row, 2, 13, 6, 0);
			spanCells(col, row, 2, 1);
			setPile(pileIndex + 1, col + 3, row, 2, 13, 6, 0);
			spanCells(col + 3, row, 2, 1);
			setPile(i + 1, 2, i, 4, 13, 1, 0);
		}
		initBoard(new int[]{2, 2, 2, 2}, left, top, false, true);
	}

	protected final void startGame()
	{
		setCursor(1);
		Pile stock;
		fillDeck(stock = piles[0], 1);
		// Pushes one ace per pile, codes 1, 17, 33 and 49, stepping 16 each time. The
		// high bits appear to select the suit and the low 4 bits the rank.
		for (int ace = 1, i = 0; i < 4; ace += 0x10, i++)
		{
			stock.removeCard(ace);
			stock.addCard(ace);
		}
		availableMask = 3;
	}

	protected final void evaluate()
	{
		// Held cards are always dropped; in free move mode a drop on a pile other than the source
		// ends the option. With an empty hand only side piles react, so the cursor on piles 0..4
		// does nothing.
		if (hand.count > 0)
		{
			dropHand();
			if (freeMoveMode && handSource != cursor)
			{
				exitOption(pendingMode);
				return;
			}
		}
		else if (cursor >= 5)
		{
			if (digMode)
			{
				applyMove(cursor, cursor, depth);
				exitOption(pendingMode);
				return;
			}
			pickUp();
		}
	}

	@Override
	protected final void onFire()
	{
		if (!GameResources.hasActors())
		{
			evaluate();
		}
	}

	@Override
	protected final void moveCursor(int dx, int dy)
	{
		if (gridMove(dx, dy, 0))
		{
			refreshDepthRange();
		}
	}

	@Override
	protected final void onKey(int digit)
	{
		if (digit == Canvas.KEY_NUM3 && cursor >= 5)
		{
			tryMove(cursor, -1, 1, 4, true);
		}
		else if (GameResources.canContinue && digit == Canvas.KEY_NUM0)
		{

		}
	}

	private void refreshDepthRange()
	{
		if (GameResources.optionActive)
		{
			// In dig mode up to two cards stay behind: a pile of 5 allows moving 0..3, and a pile
			// of 1 allows 0.
			if (digMode)
			{
				int count = piles[cursor].count;
				if (count > 0)
				{
					count--;
				}
				if (count > 0)
				{
					count--;
				}
				minDepth = 0;
				depth = 0;
				maxDepth = count;
			}
			else if (freeMoveMode)
			{
				int count = piles[cursor].count;
				if (count > 0)
				{
					count--;
				}
				minDepth = count;
				depth = count;
				maxDepth = count;
			}
		}
		else
		{
			// Without quick select the range pins to count-1, and depth is clamped into it.
			int count = piles[cursor].count;
			if (count > 0)
			{
				count--;
			}
			minDepth = count;
			maxDepth = count;
			if(depth < minDepth)
			{
				depth = minDepth;
			}
			else if(depth > count)
			{
				depth = count;
			}
		}
	}

	@Override
	protected final void onCardsLanded(int pile, boolean last)
	{
		if (pile < 1 || pile >= 5)
		{
			return;
		}
		awardMilestone(pile, true, true, last);
	}

	@Override
	protected final void updateLocks()
	{
		refreshDepthRange();
		if (freeMoveMode)
		{
			// In free move mode the centre piles 1..4 are locked so they cannot be chosen as sources.
			lockByRules(0, 2, 5, 8, 1, 4);
			for (int i = 1; i < 5; i++)
			{
				piles[i].locked = true;
			}
		}
		else
		{
			lockByRules(1, 2, 5, 8, 1, 4);
		}
	}

	protected final boolean canMove()
	{
		return checkRange(5, 8, 1, 4);
	}

	@Override
	protected final int checkEnd(boolean autoFinish)
	{
		while (canMove() && autoFinish)
		{
			autoStep();
		}
		return checkFull(52, 1, 4) ? 5 : 0;
	}

	@Override
	public final boolean challengeMet(int challenge)
	{
		// The challenge argument is not read: progress becomes the card total on the centre piles,
		// and the goal is met only when all 52 are there.
		progress = 0;
		for (int i = 1; i < 5; i++)
		{
			progress += piles[i].count;
		}
		return checkFull(52, 1, 4);
	}

	@Override
	public final void writeState(DataOutputStream out){}
	@Override
	public final void readState(DataInputStream in){}

	@Override
	protected final void onModeExit()
	{
		for (int i = 0; i < 13; i++)
		{
			piles[i].locked = false;
		}
		refreshDepthRange();
	}

	@Override
	protected final void onModeEnter()
	{
		// Locks piles 0..4 and every side pile holding fewer than two cards, then puts the cursor
		// on the lowest-index pile left unlocked; if none is, the cursor stays where it was.
		if (digMode)
		{
			boolean found = false;
			for (int i = 0; i < 13; i++)
			{
				if (i < 5 || i >= 13 || piles[i].count <= 1)
				{
					piles[i].locked = true;
				}
				if (!piles[i].locked && !found)
				{
					cursor = i;
					found = true;
				}
			}
		}
		else
		{
			for (int i = 1; i < 5; i++)
			{
				piles[i].locked = true;
				if (cursor == i)
				{
					// setCursor runs for each non-empty side pile in turn, so the cursor ends on
					// the highest-index one; if all are empty it stays on the now locked centre
					// pile.
					for (int j = 5; j < 13; j++)
					{
						if (piles[j].count > 0)
						{
							setCursor(j);
						}
					}
				}
			}
		}
		refreshDepthRange();
	}

	@Override
	protected final void onPause(boolean paused){}
}
