import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SevenPileGame extends Board
{
	private static final int[] slotsA = {1, 3, 7, 13};
	private static final int[] slotsB = {10, 15, 15, 30};
	private int pileCount;
	private boolean started;

	public SevenPileGame()
	{
		super(0, GameResources.text(3145734), 655360, 200, 100, 4, slotsA, slotsB, 13, 2, 7);
	}

	@Override
	public final void deal(int a, int b)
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
		// Pile 1 is the waste next to the stock; pile 0 is the stock.
		piles[1].pileType = 3;
		dealCards(new int[]{-1, 12}, a, b, true, true);
	}

	protected final void setupBoard()
	{
		pileCount = 3;
		openPile(6);
		placeCards(piles[0], 1);
		dealLimit = 3;
	}

	/**
	 * Turns over up to pileCount (3) cards from the stock onto the waste. When the stock is empty,
	 * the waste goes back onto the stock, which scores less.
	 */
	protected final void dealReserve()
	{
		boolean dealt = false;
		Pile stock = piles[0];
		Pile reserve = piles[1];
		int count = stock.count;
		int reserveCount = reserve.count;
		if (count > 0)
		{
			addScore(0x96, 0x4b);
			int s = GameResources.min(pileCount, count);
			transfer(0, 1, s);
			dealt = true;
		}
		else if (started && reserveCount > 0)
		{
			addScore(0x96, 0x19);
			dealFrom(1, 0, reserveCount, true);
			dealt = true;
		}
		if (dealt)
		{
			// The top waste card is turned face up only after a deal or redeal actually happened.
			reserve.flipTop();
			afterDeal();
		}
	}

	@Override
	protected final void handleTap(int x, int y)
	{
		if (pickAt(x, y, 1))
		{
			moveStack(2, true, 6, 7);
		}
	}

	protected final void evaluate()
	{
		if (waste.count > 0)
		{
			collectCards();
			if (stockMode && lastPile != cursor)
			{
				changeMode(pendingMode);
				return;
			}
		}
		else
		{
			if (cursor == 0)
			{
				dealReserve();
				return;
			}
			if (cursor >= 1)
			{
				if (dealMode && cursor >= 6)
				{
					Pile pile = piles[cursor];
					// Turns one more card face down before the move; openCount must be at least 1
					// here.
					pile.setOpenCount(pile.openCount - 1);
					applyMove(cursor, cursor, moveCount);
					if (dealMode)
					{
						changeMode(pendingMode);
					}
				}
				else
				{
					pickTop();
				}
			}
		}
	}

	@Override
	protected final void update()
	{
		if (!isAnimating())
		{
			evaluate();
		}
	}

	@Override
	protected final void handleKey(int key)
	{
		if (key == 51 && cursor != 0)
		{
			// In play mode 1 with goal 8, moves from the waste or tableau are blocked until all
			// four aces are up.
			if (GameResources.playMode == 1 && GameResources.goalId == 8 && total < 4)
			{
				return;
			}
			if (cursor == 1 || cursor >= 6)
			{
				tryMove(cursor, -1, 2, 4, true);
			}
		}
		else if (GameResources.cheatsEnabled && key == 48)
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
								int code = source.codes[k];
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
								target.push(code);
								top = code;
								int co;
								// If the cards left are all counted as open, the open count drops
								// so it stays at or below count.
								if ((co = source.openCount) > 0 && co == source.count)
								{
									source.setOpenCount(co - 1);
								}
								// one card per pass, then start over with the first source
								break sources;
							}
						}
					}
				}
			}
			commit();
			reset();
		}
	}

	@Override
	protected final void reset()
	{
		moveStack(2, false, 6, 7);
		if (stockMode)
		{
			fillRange(0, 2, 6, 7, 2, 4);
			piles[0].locked = true;
		}
		else
		{
			fillRange(2, 0, 6, 7, 2, 4);
		}
		Pile check = waste;
		if (check.count > 0 && GameResources.playMode == 1 && GameResources.goalId == 8)
		{
			int rank = waste.codes[0] & 0xf;
			for (int i = 2; i < 6; i++)
			{
				// With goal 8, a foundation showing an ace is locked while the waste holds a
				// higher rank and fewer than 4 aces are up.
				if ((piles[i].topCard() & 0xf) == 1 && rank > 1 && total < 4)
				{
					piles[i].locked = true;
				}
			}
		}
	}

	@Override
	protected final void select(int index, boolean flag)
	{
		if (index < 2 || index >= 6)
		{
			return;
		}
		pick(index, true, true, flag);
	}

	@Override
	protected final boolean tryAutoDeal(boolean deal)
	{
		// Deals automatically only when the waste is empty and the stock still has cards.
		if (piles[1].count == 0 && piles[0].count > 0)
		{
			dealReserve();
			return true;
		}
		return false;
	}

	@Override
	protected final int dropAll(boolean flag)
	{
		while (canMove() && flag)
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
	public final boolean checkDone(int s)
	{
		// Goal 0 is reached at 6 or more cards on the foundations; goal 8 when all four
		// foundations show an ace. total is updated as a side effect.
		if (s == 0)
		{
			total = 0;
			for (int i = 2; i < 6; i++)
			{
				Pile pile = piles[i];
				total = total + pile.count;
			}
			if (total >= 6)
			{
				return true;
			}
		}
		else if (s == 8)
		{
			total = 0;
			for (int i = 2; i < 6; i++)
			{
				if ((piles[i].topCard() & 0xf) == 1)
				{
					total++;
				}
			}
			if (total == 4)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public final void save(DataOutputStream dos){}
	@Override
	public final void load(DataInputStream dis){}

	@Override
	protected final void moveStack(int a, boolean b, int from, int startPile)
	{
		if (GameResources.quickSelect)
		{
			if (dealMode)
			{
				// In deal mode 0 up to openCount-1 cards may be moved; this is negative if the
				// pile has no open card.
				int open = piles[cursor].openCount - 1;
				minCount = 0;
				moveCount = 0;
				maxCount = open;
			}
			else if (stockMode)
			{
				int count = piles[cursor].count;
				if (count > 0)
				{
					count--;
				}
				minCount = count;
				maxCount = count;
				moveCount = count;
			}
		}
		else
		{
			super.moveStack(a, b, from, startPile);
		}
	}

	@Override
	protected final void clearMarks()
	{
		reset();
	}

	@Override
	protected final void autoPick()
	{
		if (dealMode)
		{
			for (int i = 0; i < 13; i++)
			{
				if (i < 6 || i >= 13 || piles[i].openCount == 0)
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
				handleTap(0, 1);
				refill();
			}
		}
		moveStack(2, false, 6, 7);
	}

	@Override
	protected final void onTurnEnd(boolean f)
	{
	}
}
