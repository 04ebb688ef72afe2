/*
 * Base of the card games. It owns the piles, the hand of carried cards, the cursor grid and the
 * play state; it deals, runs the moves and their flight through the hub's actor queue, keeps the
 * score, milestones, help option modes, undo and hint highlights, and paints the board with the
 * hub's pile drawing. A game supplies the layout, the rules of its moves and its goal checks.
 * phase: 0 reset, 1 dealing, 2 play, 3 play carrying cards, 4 over.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Board
{
    public static Pile[] piles;
    public static Pile hand;
    public static int handSource;
    public static int phase;
    /** Bit 0 and bit 1: help option 0 or 1 exists in this game. */
    public static int availableMask;
    public static int elapsedTime;
    public static int score;
    public static boolean perfect;
    public static boolean titleHidden;
    public static int originX, originY;
    public static boolean previewMode;
    public static int pagingMode;
    public static int scrollY;

    private static int clock, lastStart, moveTime, stagger;
    private static int[] hints = new int[52];
    private static int hintCount, hintDelay;
    private static boolean hintMode;

    public final int typeId;
    public final String name;
    public final int hintData;
    public boolean undoAllowed = true;
    /** Progress counter shown against the challenge target. */
    public int progress;

    protected final int penalty;
    protected final int[] milestoneCounts, milestonePoints;
    protected final boolean[] marked;
    protected final String[] messages;
    protected boolean dealing = true, interactive;
    protected int cursor, minDepth, maxDepth, depth;
    /** Help option modes: freeMoveMode moves any top card anywhere, digMode digs a buried card. */
    protected boolean freeMoveMode, digMode;
    /** usedOptions bit of the option in use, charged when its move is done. */
    protected int pendingMode;
    protected int[] rowY;
    protected final int tileWidth = 38, tileHeight = 62;

    private final Pile[] own;
    private final int[][] grid;
    private final int slots;
    private int[][] undoCells;
    private int[] undoOpen;
    private int undoScore, undoMoves;
    private boolean undone;
    private int checkFrom, checkTo;

    protected Board(int typeId, String name, int hintData, int unknown, int penalty, int slots, int[] milestoneCounts,
            int[] milestonePoints, int pileCount, int gridRows, int gridCols)
    {
        this.typeId = typeId;
        this.name = name;
        this.hintData = hintData;
        this.penalty = penalty;
        this.slots = slots;
        this.milestoneCounts = milestoneCounts;
        this.milestonePoints = milestonePoints;
        marked = new boolean[milestoneCounts == null ? slots : slots * milestoneCounts.length];
        messages = new String[Math.max(slots, milestonePoints.length)];
        own = new Pile[pileCount];
        for (int i = 0; i < pileCount; i++)
        {
            own[i] = new Pile();
        }
        grid = new int[gridRows][gridCols];
        for (int r = 0; r < gridRows; r++)
        {
            for (int c = 0; c < gridCols; c++)
            {
                grid[r][c] = -1;
            }
        }
        rowY = new int[gridRows];
    }

    public abstract void layout(int left, int top);
    /** Chooses the cursor, fills the stock and sets availableMask. */
    protected abstract void startGame();
    protected abstract void moveCursor(int dx, int dy);
    protected abstract void onFire();
    protected void onKey(int digit) {}
    protected abstract void updateLocks();
    protected boolean autoAction(boolean dealing) { return false; }
    protected void onCardsLanded(int pile, boolean last) {}
    /** 5 when won, another non-zero value when over, else 0; autoFinish plays out the sure moves. */
    protected abstract int checkEnd(boolean autoFinish);
    public abstract boolean challengeMet(int challenge);
    public abstract void writeState(DataOutputStream out) throws IOException;
    public abstract void readState(DataInputStream in) throws IOException;
    protected abstract void onModeEnter();
    protected abstract void onModeExit();
    protected abstract void onPause(boolean paused);
    protected boolean canMove() { return false; }

    public static void initShared()
    {
        hand = new Pile();
        GameResources.initScreen();
    }

    /** Clears the board, lays it out, lets the game set up and deals from pile 0. */
    public void init()
    {
        piles = own;
        GameResources.clearActors();
        for (int i = 0; i < piles.length; i++)
        {
            piles[i].count = piles[i].hiddenCount = 0;
            piles[i].locked = false;
        }
        for (int i = 0; i < marked.length; i++)
        {
            marked[i] = false;
        }
        hand.count = hand.hiddenCount = 0;
        score = progress = elapsedTime = clock = lastStart = 0;
        moveTime = 300;
        stagger = 40;
        freeMoveMode = digMode = perfect = undone = GameResources.optionActive = false;
        pendingMode = 0;
        undoCells = null;
        layout(6, GameResources.lineHeight(1) + 8);
        startGame();
        Pile stock = piles[0];
        for (int i = 1; i < piles.length; i++)
        {
            Pile p = piles[i];
            p.hiddenCount = p.dealHidden;
            for (int k = 0; k < p.dealCount; k++)
            {
                if (dealing && !previewMode)
                {
                    queue(0, i, 1, false);
                }
                else
                {
                    stock.moveTo(p, 1);
                }
            }
        }
        phase = GameResources.hasActors() ? 1 : 0;
        if (phase == 0)
        {
            refresh();
        }
    }

    /** Recomputes the locks and whether cards are carried. */
    public void refresh()
    {
        if (phase != 1 && phase != 4)
        {
            phase = hand.count > 0 ? 3 : 2;
        }
        updateLocks();
    }

    /** Advances flights, time and banners; returns 3 when the game is won, 4 when it is over otherwise. */
    public int step(int dt)
    {
        clock += dt;
        if (hintDelay > 0)
        {
            hintDelay -= dt;
        }
        titleHidden = GameResources.updateMessage(dt);
        runActors(false);
        if (phase == 2 || phase == 3)
        {
            elapsedTime += dt;
        }
        if (GameResources.hasActors())
        {
            return 0;
        }
        if (phase == 1)
        {
            phase = 0;
            refresh();
            GameResources.needsRedraw = true;
        }
        if (phase == 2 && !autoAction(false))
        {
            int r = checkEnd(false);
            if (r != 0)
            {
                phase = 4;
                perfect = r == 5 && !undone;
                return r == 5 ? 3 : 4;
            }
        }
        return 0;
    }

    public void onKey(int digit, int keyCode)
    {
        if (phase < 2 || phase > 3)
        {
            return;
        }
        switch (digit)
        {
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM8:
                int d = digit == Canvas.KEY_NUM2 ? -1 : 1;
                if (depth + d >= minDepth && depth + d <= maxDepth)
                {
                    depth += d;
                }
                else
                {
                    moveCursor(0, d);
                }
                break;
            case Canvas.KEY_NUM4:
                moveCursor(-1, 0);
                break;
            case Canvas.KEY_NUM6:
                moveCursor(1, 0);
                break;
            case Canvas.KEY_NUM5:
                onFire();
                break;
            case Canvas.KEY_STAR:
                undo();
                break;
            default:
                onKey(digit);
                break;
        }
    }

    /** Enters help option 0 or 1. */
    public void enterOption(int option)
    {
        pendingMode = 1 << option;
        digMode = option == 0;
        freeMoveMode = option == 1;
        onModeEnter();
    }

    /** Leaves the option mode; a non-zero used marks those options as taken and costs the penalty. */
    public void exitOption(int used)
    {
        if (used != 0)
        {
            GameResources.usedOptions |= used;
            score -= penalty;
        }
        freeMoveMode = digMode = GameResources.optionActive = false;
        pendingMode = 0;
        onModeExit();
        refresh();
    }

    /** Lands every flight and puts carried cards back, so the piles hold all cards. */
    public void prepareSave()
    {
        runActors(true);
        if (hand.count > 0)
        {
            hand.moveTo(piles[handSource], hand.count);
        }
        refresh();
    }

    /** Completes pending moves and plays out the sure ones. */
    public void finish()
    {
        prepareSave();
        checkEnd(true);
        refresh();
    }

    public static int getScore()
    {
        return score;
    }

    public static String getTimeText()
    {
        return GameResources.formatTime(elapsedTime, false);
    }

    public static void setDelay(int ms)
    {
        moveTime = ms;
    }

    protected final void setTiming(int duration, int gap)
    {
        moveTime = duration;
        stagger = gap;
    }

    public void writeExtra(DataOutputStream out) throws IOException
    {
        out.writeInt(elapsedTime);
        out.writeInt(cursor);
    }

    public void readExtra(DataInputStream in) throws IOException
    {
        elapsedTime = in.readInt();
        cursor = in.readInt();
    }

    /** Sets the board to the piles src[i] at ids[i], all others empty (saved games and hint pages). */
    public void restorePiles(int[] ids, Pile[] src)
    {
        GameResources.clearActors();
        hand.count = 0;
        for (int i = 0; i < piles.length; i++)
        {
            piles[i].count = piles[i].hiddenCount = 0;
        }
        for (int i = 0; i < ids.length; i++)
        {
            copy(piles[ids[i]], src[i].getCards(), src[i].hiddenCount);
        }
    }

    private static void copy(Pile p, int[] cards, int open)
    {
        p.count = 0;
        for (int i = 0; i < cards.length; i++)
        {
            p.addCard(cards[i]);
        }
        p.hiddenCount = open;
    }

    public static void setHintMode(boolean on)
    {
        hintMode = on;
    }

    public static void clearHints()
    {
        hintCount = 0;
    }

    /** Starts a highlight of count hinted cards that shows after delay ms. */
    public static void beginHint(int delay, int count)
    {
        hintDelay = delay;
        hintCount = count;
    }

    public static void addHint(int card)
    {
        hints[hintCount++] = card;
    }

    public static void endHint()
    {
        hintMode = true;
    }

    /** Hint text box: mode 0 interactive page, 1 highlight page, 2 text page; no view hides it. */
    public void setHintView(Menu view, int mode)
    {
        pagingMode = mode;
        scrollY = view == null ? GameResources.screenHeight << 16 : -1 << 16;
    }

    private static boolean hinted(Pile p)
    {
        for (int i = 0; i < p.count; i++)
        {
            for (int j = 0; j < hintCount; j++)
            {
                if (p.cells[i] == hints[j])
                {
                    return true;
                }
            }
        }
        return false;
    }

    /** mode 255 play, 254 under an overlay, 16 and 17 hint pages (17 interactive). */
    public void paint(Graphics g, boolean full, int mode)
    {
        if (full)
        {
            GameResources.drawBackground(g);
        }
        boolean dim = hintMode && hintDelay <= 0;
        for (int i = 0; i < piles.length; i++)
        {
            Pile p = piles[i];
            boolean f = p.locked;
            p.locked = dim ? !hinted(p) : f;
            GameResources.drawActorAt(g, p, true);
            p.locked = f;
        }
        int[] pos = new int[2];
        if (mode == 255 || mode == 17)
        {
            Pile c = piles[cursor];
            GameResources.fillActorPos(pos, 0, c, hand.count > 0 ? c.count : depth);
            if (hand.count > 0)
            {
                hand.x = pos[0];
                hand.y = pos[1] - 8;
                hand.direction = c.direction;
                GameResources.drawActorAt(g, hand, true);
            }
            GameResources.drawCursor(g, pos[0], pos[1]);
        }
        for (int i = 0; i < GameResources.actors.size(); i++)
        {
            int[] d = GameResources.getActorData(i);
            if ((d[9] & 1) != 0)
            {
                Pile a = GameResources.getActor(i);
                GameResources.lerpPoint(pos, 0, d, clock, d[0]);
                a.x = pos[0];
                a.y = pos[1];
                GameResources.drawActorAt(g, a, true);
            }
        }
        if (mode >= 254)
        {
            GameResources.drawMessage(g, score);
        }
        GameResources.drawMessageBox(g);
    }

    // ---- layout

    /** Rows start at top, each gaps[r] px below the previous card row; place puts the grid piles. */
    protected final void initBoard(int[] gaps, int left, int top, boolean alignLeft, boolean place)
    {
        piles = own;
        int cols = grid[0].length;
        int pitch = Math.min(tileWidth, (GameResources.screenWidth - 2 * left) / cols);
        originX = alignLeft ? left : (GameResources.screenWidth - (cols - 1) * pitch - tileWidth) / 2;
        originY = top;
        for (int r = 0; r < gaps.length; r++)
        {
            rowY[r] = top;
            top += tileHeight + gaps[r];
        }
        for (int r = 0; place && r < grid.length; r++)
        {
            for (int c = cols - 1; c >= 0; c--)
            {
                if (grid[r][c] >= 0)
                {
                    piles[grid[r][c]].x = originX + c * pitch;
                    piles[grid[r][c]].y = rowY[r];
                }
            }
        }
    }

    protected final void setPile(int pile, int col, int row, int dir, int tile, int dealCount, int dealHidden)
    {
        piles = own;
        grid[row][col] = pile;
        piles[pile].setPosition(0, 0, dir, tile, dealCount, dealHidden);
    }

    /** Makes the pile at (col, row) fill rows x cols cursor cells. */
    protected final void spanCells(int col, int row, int rows, int cols)
    {
        for (int r = row; r < row + rows; r++)
        {
            for (int c = col; c < col + cols; c++)
            {
                grid[r][c] = grid[row][col];
            }
        }
    }

    protected final void setCell(int pile, int col, int row)
    {
        grid[row][col] = pile;
    }

    protected final void setCursor(int pile)
    {
        cursor = pile;
        refreshSelection();
    }

    /** Fills p with decks shuffled, face down. */
    protected final void fillDeck(Pile p, int decks)
    {
        p.count = 0;
        for (int n = 0; n < 52 * decks; n++)
        {
            p.addCard(((n / 13 & 3) << 4) + n % 13 + 1);
        }
        for (int i = p.count - 1; i > 0; i--)
        {
            int j = GameResources.nextRandom(i + 1);
            int t = p.cells[i];
            p.cells[i] = p.cells[j];
            p.cells[j] = t;
        }
        p.hiddenCount = p.count;
    }

    /** Moves the cursor over the grid to the next unlocked pile; wrap goes round the edges. */
    protected final boolean gridMove(int dx, int dy, int wrap)
    {
        int rows = grid.length, cols = grid[0].length, r = 0, c = 0;
        search:
        for (r = 0; r < rows; r++)
        {
            for (c = 0; c < cols; c++)
            {
                if (grid[r][c] == cursor)
                {
                    break search;
                }
            }
        }
        for (int n = 0; n < rows * cols; n++)
        {
            r += dy;
            c += dx;
            if (wrap != 0)
            {
                r = (r + rows) % rows;
                c = (c + cols) % cols;
            }
            else if (r < 0 || c < 0 || r >= rows || c >= cols)
            {
                return false;
            }
            int p = grid[r % rows][c % cols];
            if (p >= 0 && p != cursor && !piles[p].locked)
            {
                cursor = p;
                return true;
            }
        }
        return false;
    }

    /** Sets minDepth..maxDepth, the indexes the lifted run may start at; rule 1 or 2 allows runs in tabFirst..tabFirst+tabCount-1. */
    protected void updateMoveRange(int rule, boolean reset, int tabFirst, int tabCount)
    {
        Pile p = piles[cursor];
        maxDepth = minDepth = p.count > 0 ? p.count - 1 : 0;
        if (rule != 0 && cursor >= tabFirst && cursor < tabFirst + tabCount)
        {
            while (minDepth > p.hiddenCount && stacks(rule, p.cells[minDepth], p.cells[minDepth - 1]))
            {
                minDepth--;
            }
        }
        if (reset || depth > maxDepth)
        {
            depth = maxDepth;
        }
        else if (depth < minDepth)
        {
            depth = minDepth;
        }
    }

    protected final void refreshSelection()
    {
        updateMoveRange(0, true, 0, 0);
    }

    // ---- moves

    /** Lifts the cards from depth up off the cursor pile into the hand. */
    protected final void pickUp()
    {
        Pile p = piles[cursor];
        if (p.count > 0)
        {
            saveUndo();
            handSource = cursor;
            p.moveTo(hand, p.count - depth);
            refresh();
        }
    }

    /** Drops the hand on the cursor pile when it is open to it, else puts it back. */
    protected final void dropHand()
    {
        if (cursor != handSource && !piles[cursor].locked)
        {
            hand.moveTo(piles[cursor], hand.count);
            piles[handSource].flipTop();
            onCardsLanded(cursor, true);
        }
        cancelHand();
    }

    protected final void cancelHand()
    {
        hand.moveTo(piles[handSource], hand.count);
        refresh();
    }

    /** Moves the card at index of pile onto pile to (the dig option). */
    protected final void applyMove(int pile, int to, int index)
    {
        Pile p = piles[pile];
        int card = p.cells[index];
        p.removeCard(card);
        piles[to].addCard(card);
        refresh();
    }

    /** Moves the top card of from to the first pile in first..first+count-1 (or to) it may go on. */
    protected final boolean tryMove(int from, int to, int first, int count, boolean animate)
    {
        int card = piles[from].topCard();
        for (int i = first; piles[from].count > 0 && i < first + count; i++)
        {
            if ((to < 0 || to == i) && fits(card, piles[i]))
            {
                saveUndo();
                if (animate)
                {
                    animateMove(from, i, 1, true);
                    revealTop(from);
                }
                else
                {
                    piles[from].moveTo(piles[i], 1);
                    piles[from].flipTop();
                    onCardsLanded(i, true);
                    refresh();
                }
                return true;
            }
        }
        return false;
    }

    /** One sure move found by the last checkRange. */
    protected final void autoStep()
    {
        tryMove(checkFrom, checkTo, checkTo, 1, false);
    }

    /** Deals n cards one by one from from to to. */
    protected final void transfer(int from, int to, int n)
    {
        for (int i = 1; i <= n; i++)
        {
            queue(from, to, 1, i == n);
        }
    }

    protected final void animateMove(int from, int to, int n, boolean last)
    {
        queue(from, to, n, last);
    }

    /** Turns the top card of pile face up once the moves queued before have left it. */
    protected final void revealTop(int pile)
    {
        queue(pile, pile, 0, false);
    }

    /** Queues a flight of n cards (a flip when n is 0) in the hub's actor queue. */
    private void queue(int from, int to, int n, boolean last)
    {
        int[] d = GameResources.getActorData(GameResources.addActor());
        lastStart = Math.max(clock, n == 0 ? lastStart : lastStart + stagger);
        d[0] = moveTime;
        d[1] = lastStart;
        d[6] = from;
        d[7] = to;
        d[8] = n;
        d[9] = last ? 2 : 0;
    }

    /** Starts the flights whose time has come and lands the finished ones; all runs them all now. */
    private void runActors(boolean all)
    {
        for (int i = 0; i < GameResources.actors.size();)
        {
            int[] d = GameResources.getActorData(i);
            Pile a = GameResources.getActor(i);
            if (!all && clock < d[1])
            {
                i++;
                continue;
            }
            Pile src = piles[d[6]], dst = piles[d[7]];
            if ((d[9] & 1) == 0)
            {
                if (d[8] == 0)
                {
                    src.flipTop();
                    GameResources.removeActor(i);
                    continue;
                }
                GameResources.fillActorPos(d, 2, src, src.count - d[8]);
                GameResources.fillActorPos(d, 4, dst, dst.count);
                a.direction = src.direction;
                src.moveTo(a, d[8]);
                d[9] |= 1;
            }
            if (!all && clock < d[1] + d[0])
            {
                i++;
                continue;
            }
            a.moveTo(dst, a.count);
            GameResources.removeActor(i);
            onCardsLanded(d[7], (d[9] & 2) != 0);
            if ((d[9] & 2) != 0)
            {
                refresh();
            }
        }
    }

    // ---- rules

    /** Foundation rule: same suit, one rank higher. */
    protected final boolean canStack(int card, int top)
    {
        return (card & 0x30) == (top & 0x30) && (card & 0xf) == (top & 0xf) + 1;
    }

    private boolean fits(int card, Pile p)
    {
        return p.count == 0 ? (card & 0xf) == 1 : canStack(card, p.topCard());
    }

    /** Tableau rules: 0 anything, 1 one rank lower, 2 one rank lower in the other colour. */
    private static boolean stacks(int rule, int card, int under)
    {
        return rule == 0 || (card & 0xf) + 1 == (under & 0xf) && (rule == 1 || ((card ^ under) & 0x10) != 0);
    }

    /**
     * Locks by the stacking rules: with an empty hand, empty tableau and foundation piles; with cards
     * in hand, every pile they may not go on (tableau by tabRule, an empty one takes a king only when
     * emptyRule is 0; foundations one card by canStack). The source pile stays open.
     */
    protected final void lockByRules(int tabRule, int emptyRule, int tabFirst, int tabCount, int fndFirst, int fndCount)
    {
        int card = hand.cells[0];
        for (int i = 0; i < piles.length; i++)
        {
            Pile p = piles[i];
            boolean tab = i >= tabFirst && i < tabFirst + tabCount, fnd = i >= fndFirst && i < fndFirst + fndCount;
            if (hand.count == 0)
            {
                p.locked = p.count == 0 && (tab || fnd);
            }
            else if (i == handSource)
            {
                p.locked = false;
            }
            else if (tab)
            {
                p.locked = !(p.count == 0 ? emptyRule != 0 || (card & 0xf) == 13 : stacks(tabRule, card, p.topCard()));
            }
            else
            {
                p.locked = !fnd || hand.count > 1 || !fits(card, p);
            }
        }
    }

    /** Whether a top card of the source range may go on a pile of the destination range. */
    protected final boolean checkRange(int srcFirst, int srcCount, int dstFirst, int dstCount)
    {
        for (int s = srcFirst; s < srcFirst + srcCount; s++)
        {
            for (int t = dstFirst; piles[s].count > 0 && t < dstFirst + dstCount; t++)
            {
                if (fits(piles[s].topCard(), piles[t]))
                {
                    checkFrom = s;
                    checkTo = t;
                    return true;
                }
            }
        }
        return false;
    }

    protected final boolean checkFull(int total, int first, int count)
    {
        for (int i = first; i < first + count; i++)
        {
            total -= piles[i].count;
        }
        return total == 0;
    }

    /** Baseline locks: empty piles unless empty piles are selectable. */
    protected final void resetLocks()
    {
        for (int i = 0; i < piles.length; i++)
        {
            piles[i].locked = !interactive && piles[i].count == 0;
        }
    }

    // ---- score

    /** Milestone of foundation pile: award and show it on the last card of a move. */
    protected final void awardMilestone(int pile, boolean award, boolean show, boolean last)
    {
        int i;
        if (last && (i = reachMilestone(piles[pile].count, pile % slots)) >= 0)
        {
            if (award)
            {
                score += milestonePoints[i];
            }
            if (show)
            {
                GameResources.addMessage(banner(messages[i], milestonePoints[i]));
            }
        }
    }

    /** Index of the milestone value reaches in the given slot the first time, else -1. */
    protected final int reachMilestone(int value, int slot)
    {
        for (int i = 0; i < milestoneCounts.length; i++)
        {
            int m = slot * milestoneCounts.length + i;
            if (milestoneCounts[i] == value && !marked[m])
            {
                marked[m] = true;
                return i;
            }
        }
        return -1;
    }

    protected final void showBonus(String text, int points)
    {
        score += points;
        GameResources.addMessage(banner(text, points));
    }

    private static String[] banner(String text, int points)
    {
        return text == null ? new String[] { "+" + points } : new String[] { text, "+" + points };
    }

    protected final void addPoints(int points)
    {
        score += points;
    }

    protected final int getBaseScore()
    {
        return score;
    }

    // ---- undo

    protected final void saveUndo()
    {
        if (undoAllowed)
        {
            undoCells = new int[piles.length][];
            undoOpen = new int[piles.length];
            for (int i = 0; i < piles.length; i++)
            {
                undoCells[i] = piles[i].getCards();
                undoOpen[i] = piles[i].hiddenCount;
            }
            undoScore = score;
            undoMoves = progress;
        }
    }

    private void undo()
    {
        if (undoCells != null)
        {
            runActors(true);
            hand.count = 0;
            for (int i = 0; i < piles.length; i++)
            {
                copy(piles[i], undoCells[i], undoOpen[i]);
            }
            score = undoScore;
            progress = undoMoves;
            undoCells = null;
            undone = true;
            refresh();
        }
    }
}
