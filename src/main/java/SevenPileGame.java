import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;

public final class SevenPileGame extends Board
{
	private static final int[] milestones = {1, 3, 7, 13};
	private static final int[] milestoneBonuses = {10, 15, 15, 30};
	private int drawCount;
	private boolean started;

	public SevenPileGame()
	{
		super(0, GameResources.readString(3145734), 655360, 200, 100, 4, milestones, milestoneBonuses, 13, 2, 7);
	}

	@Override
	public final void layout(int left, int top)
	{
		started = true;
		// started is set just above, so pile 0 always gets 14 here.
		setPile(0, 0, 0, 5, started ? 14 : 13, 0, 0);
		setPile(1, 1, 0, 1, 13, 0, 0);
		for (int i = 0; i < 4; i++)
		{
			setPile(i + 2, i + 3, 0, 4, 0, 0, 0);
		}
		for (int i = 0; i < 7; i++)
		{
			setPile(i + 6, i, 1, 2, 13, i + 1, i);
		}
		// Pile 1 is the hand next to the stock; pile 0 is the stock.
		piles[1].fanCount = 3;
		initBoard(new int[]{-1, 12}, left, top, true, true);
	}

	protected final void startGame()
	{
		drawCount = 3;
		setCursor(6);
		fillDeck(piles[0], 1);
		availableMask = 3;
	}

	/**
	 * Turns over up to drawCount (3) cards from the stock onto the hand. When the stock is empty,
	 * the hand goes back onto the stock, which scores less.
	 */
	protected final void dealFromStock()
	{
		boolean dealt = false;
		Pile stock = piles[0];
		Pile reserve = piles[1];
		int count = stock.count;
		int reserveCount = reserve.count;
		if (count > 0)
		{
			setTiming(0x96, 0x4b);
			int s = GameResources.min(drawCount, count);
			transfer(0, 1, s);
			dealt = true;
		}
		else if (started && reserveCount > 0)
		{
			setTiming(0x96, 0x19);
			animateMove(1, 0, reserveCount, true);
			dealt = true;
		}
		if (dealt)
		{
			// The top hand card is turned face up only after a deal or redeal actually happened.
			reserve.flipTop();
			refresh();
		}
	}

	@Override
	protected final void moveCursor(int dx, int dy)
	{
		if (gridMove(dx, dy, 1))
		{
			updateMoveRange(2, true, 6, 7);
		}
	}

	protected final void evaluate()
	{
		if (hand.count > 0)
		{
			dropHand();
			if (freeMoveMode && handSource != cursor)
			{
				exitOption(pendingMode);
				return;
			}
		}
		else
		{
			if (cursor == 0)
			{
				dealFromStock();
				return;
			}
			if (cursor >= 1)
			{
				if (digMode && cursor >= 6)
				{
					Pile pile = piles[cursor];
					// Turns one more card face down before the move; hiddenCount must be at least 1
					// here.
					pile.setHiddenCount(pile.hiddenCount - 1);
					applyMove(cursor, cursor, depth);
					if (digMode)
					{
						exitOption(pendingMode);
					}
				}
				else
				{
					pickUp();
				}
			}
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
	protected final void onKey(int digit)
	{
		if (digit == Canvas.KEY_NUM3 && cursor != 0)
		{
			// In play mode 1 with goal 8, moves from the hand or tableau are blocked until all
			// four aces are up.
			if (GameResources.mode == 1 && GameResources.selectedChallenge == 8 && progress < 4)
			{
				return;
			}
			if (cursor == 1 || cursor >= 6)
			{
				tryMove(cursor, -1, 2, 4, true);
			}
		}
		else if (GameResources.canContinue && digit == Canvas.KEY_NUM0)
		{
			// Cheat: makes up to three passes for each foundation 2..5. Each pass moves the first
			// card that fits from tableau 6..12 or piles 0..1 onto it. An empty foundation accepts
			// only an ace (rank 1).
			for (int i = 0; i < 4; i++)
			{
				Pile target = piles[i + 2];
				int top = target.topCard();
				for (int m = 0; m < 3; m++)
				{
					sources:
					for (int j = 0; j < 9; j++)
					{
						Pile source;
						if (j < 7)
						{
							source = piles[j + 6];
						}
						else
						{
							source = piles[j - 7];
						}
						if (source.count > 0)
						{
							for (int k = 0; k < source.count; k++)
							{
								int code = source.cells[k];
								int rank = code & 0xf;
								if ((target.count != 0 || rank != 1) && !canStack(code, top))
								{
									continue;
								}
								// Closes the gap left by the removed card, so the order of the
								// cards stays the same.
								for (int a = k; a < source.count - 1; a++)
								{
									source.moveCode(a, a + 1);
								}
								source.count--;
								target.addCard(code);
								top = code;
								int co;
								// If the cards left are all counted as open, the open count drops
								// so it stays at or below count.
								if ((co = source.hiddenCount) > 0 && co == source.count)
								{
									source.setHiddenCount(co - 1);
								}
								// one card per pass, then start over with the first source
								break sources;
							}
						}
					}
				}
			}
			refresh();
			updateLocks();
		}
	}

	@Override
	protected final void updateLocks()
	{
		updateMoveRange(2, false, 6, 7);
		if (freeMoveMode)
		{
			lockByRules(0, 2, 6, 7, 2, 4);
			piles[0].locked = true;
		}
		else
		{
			lockByRules(2, 0, 6, 7, 2, 4);
		}
		if (hand.count > 0 && GameResources.mode == 1 && GameResources.selectedChallenge == 8)
		{
			int rank = hand.cells[0] & 0xf;
			for (int i = 2; i < 6; i++)
			{
				// With goal 8, a foundation showing an ace is locked while the hand holds a
				// higher rank and fewer than 4 aces are up.
				if ((piles[i].topCard() & 0xf) == 1 && rank > 1 && progress < 4)
				{
					piles[i].locked = true;
				}
			}
		}
	}

	@Override
	protected final void onCardsLanded(int pile, boolean last)
	{
		if (pile < 2 || pile >= 6)
		{
			return;
		}
		awardMilestone(pile, true, true, last);
	}

	@Override
	protected final boolean autoAction(boolean dealing)
	{
		// Deals automatically only when the hand is empty and the stock still has cards.
		if (piles[1].count == 0 && piles[0].count > 0)
		{
			dealFromStock();
			return true;
		}
		return false;
	}

	@Override
	protected final int checkEnd(boolean autoFinish)
	{
		while (canMove() && autoFinish)
		{
			autoStep();
		}
		if (checkFull(52, 2, 4))
		{
			return 5;
		}
		return 0;
	}

	protected final boolean canMove()
	{
		if (checkRange(6, 7, 2, 4) || checkRange(1, 1, 2, 4))
		{
			return true;
		}
		return false;
	}

	@Override
	public final boolean challengeMet(int challenge)
	{
		// Goal 0 is reached at 6 or more cards on the foundations; goal 8 when all four
		// foundations show an ace. progress is updated as a side effect.
		if (challenge == 0)
		{
			progress = 0;
			for (int i = 2; i < 6; i++)
			{
				progress = progress + piles[i].count;
			}
			if (progress >= 6)
			{
				return true;
			}
		}
		else if (challenge == 8)
		{
			progress = 0;
			for (int i = 2; i < 6; i++)
			{
				if ((piles[i].topCard() & 0xf) == 1)
				{
					progress++;
				}
			}
			if (progress == 4)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public final void writeState(DataOutputStream out){}
	@Override
	public final void readState(DataInputStream in){}

	@Override
	protected final void updateMoveRange(int rule, boolean reset, int tabFirst, int tabCount)
	{
		if (GameResources.optionActive)
		{
			if (digMode)
			{
				// In dig mode up to hiddenCount-1 cards may be moved; this is negative if the
				// pile has no open card.
				int open = piles[cursor].hiddenCount - 1;
				minDepth = 0;
				depth = 0;
				maxDepth = open;
			}
			else if (freeMoveMode)
			{
				int count = piles[cursor].count;
				if (count > 0)
				{
					count--;
				}
				minDepth = count;
				maxDepth = count;
				depth = count;
			}
		}
		else
		{
			super.updateMoveRange(rule, reset, tabFirst, tabCount);
		}
	}

	@Override
	protected final void onModeExit()
	{
		updateLocks();
	}

	@Override
	protected final void onModeEnter()
	{
		if (digMode)
		{
			for (int i = 0; i < 13; i++)
			{
				if (i < 6 || i >= 13 || piles[i].hiddenCount == 0)
				{
					piles[i].locked = true;
				}
			}
		}
		else
		{
			piles[0].locked = true;
			if (cursor >= 2 && cursor < 6 && piles[cursor].count == 0)
			{
				moveCursor(0, 1);
				refreshSelection();
			}
		}
		updateMoveRange(2, false, 6, 7);
	}

	@Override
	protected final void onPause(boolean paused)
	{
	}
}
