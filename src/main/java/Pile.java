/*
 * A pile of cards on the board, also used for the hand and for cards in flight. A card code is
 * (suit << 4) + rank with rank 1..13; cells[0] is the bottom card. The first hiddenCount cards are
 * face down. x, y, direction and tile say where and how the hub draws the pile; dealCount and
 * dealHidden say how many cards Board deals onto it and how many of them face down.
 */
public final class Pile
{
    public int count;
    public int[] cells;
    public int hiddenCount;
    /** Not selectable; drawn dimmed. */
    public boolean locked;
    public int x, y;
    /** 0 up, 1 right, 2 down (fanned), 4 stacked, 5 stacked face down. */
    public int direction;
    /** Placeholder tile drawn when empty, -1 for none. */
    public int tile;
    /** When above 0, only the top fanCount cards are fanned. */
    public int fanCount;
    public int dealCount, dealHidden;

    public Pile()
    {
        this(52);
    }

    public Pile(int capacity)
    {
        cells = new int[capacity];
        tile = -1;
    }

    public final void setPosition(int x, int y, int direction, int tile, int dealCount, int dealHidden)
    {
        this.x = x;
        this.y = y;
        this.direction = direction;
        this.tile = tile;
        this.dealCount = dealCount;
        this.dealHidden = dealHidden;
    }

    public final void addCard(int card)
    {
        cells[count++] = card;
    }

    /** The top card, 0 when empty. */
    public final int topCard()
    {
        return count > 0 ? cells[count - 1] : 0;
    }

    public final int cardAt(int i)
    {
        return cells[i];
    }

    public final void setTop(int card)
    {
        cells[count - 1] = card;
    }

    public final void moveCode(int dst, int src)
    {
        cells[dst] = cells[src];
    }

    public final void setHiddenCount(int n)
    {
        hiddenCount = n;
    }

    /** Turns the top card face up. */
    public final void flipTop()
    {
        if (hiddenCount >= count && count > 0)
        {
            hiddenCount = count - 1;
        }
    }

    /** Takes the card out of the pile, closing the gap. */
    public final void removeCard(int card)
    {
        for (int i = 0; i < count; i++)
        {
            if (cells[i] == card)
            {
                for (count--; i < count; i++)
                {
                    cells[i] = cells[i + 1];
                }
                return;
            }
        }
    }

    /** Moves the top n cards onto dst; they arrive face up. */
    public final void moveTo(Pile dst, int n)
    {
        for (int i = count - n; i < count; i++)
        {
            dst.cells[dst.count++] = cells[i];
        }
        count -= n;
        if (hiddenCount > count)
        {
            hiddenCount = count;
        }
    }

    public final int[] getCards()
    {
        int[] c = new int[count];
        System.arraycopy(cells, 0, c, 0, count);
        return c;
    }

    /** Pixel distance of card i from (x, y) along the direction; face-down cards overlap more. */
    public final int offset(int i)
    {
        int r = 0;
        if (direction < 4)
        {
            for (int j = fanCount > 0 && count > fanCount ? count - fanCount : 0; j < i; j++)
            {
                r += j < hiddenCount ? 6 : 10;
            }
        }
        return r;
    }
}
