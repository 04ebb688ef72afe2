import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 * The game chooser of the card screen: left and right cycle through the games that exist (and a
 * last slot that resumes the saved quick game), each shown as a preview deal; confirm returns 25
 * with selectedGame set to the game type, back returns 23.
 */
public final class ScreenManager
{
 private int keyState;
 private int pendingAction;
 private int elapsed;
 private boolean skipPaint;
 private boolean needsRefresh;
 /**
  * Static, so loaded games are shared by every instance.
  */
 private static Board games[] = new Board[16];
 private Board currentGame;
 public int selectedGame;
 private Object font[];
 private Object state[];
 private String labels[];
 private int labelIndex;
 private int slotCount;

    public ScreenManager(Object state[])
    {
        pendingAction = -1;
        labels = new String[2];
        this.state = state;
    }

    
    public final int update(int delta)
    {
        if(needsRefresh)
        {
            GameResources.clearSoftKeys();
            GameResources.setSoftKey(0, 0);
            GameResources.setSoftKey(5, 0);
            needsRefresh = false;
        }
        elapsed += delta;
        if(elapsed < 16)
            return 0;
        // The remainder is kept, but only one 16 ms step runs per call.
        elapsed -= 16;
        GameResources.updateLayers(16);
        if((keyState & 1) != 0)
        {
            // Left and right wrap around and skip the game types that have no game. When an extra
            // game exists, it is the last slot, slotCount - 1.
            do
            {
                selectedGame--;
                if(selectedGame < 0)
                    selectedGame = slotCount - 1;
            } while(selectedGame < 16 && games[selectedGame] == null);
        } else
        if((keyState & 2) != 0)
        {
            do
            {
                selectedGame++;
                if(selectedGame == slotCount)
                    selectedGame = 0;
            } while(selectedGame < 16 && games[selectedGame] == null);
        } else
        {
            if(pendingAction == 5)
                return 23;
            // Only reached when neither left nor right is held.
            if(pendingAction == 0 || (keyState & 0x10) != 0)
            {
                if(ShuffleScreen.cheatMode)
                {
                    // Confirming the extra slot swaps in the real game type. Any other choice
                    // clears the extra game.
                    if(selectedGame == slotCount - 1 && GameResources.savedGameType > -1)
                        selectedGame = GameResources.savedGameType;
                    else
                        GameResources.savedGameType = -1;
                }
                clearInput();
                skipPaint = true;
                return 25;
            }
        }
        if(keyState > 0)
        {
            // Only left or right gets here. Keys are cleared, so each press moves once.
            clearInput();
            int gameType = selectedGame;
            if(ShuffleScreen.cheatMode && selectedGame == slotCount - 1 && GameResources.savedGameType > -1)
                gameType = GameResources.savedGameType;
            GameResources.setCardBack(gameType);
            currentGame = games[gameType];
            preview(currentGame);
        }
        return 0;
    }

    
    private void preview(Board game)
    {
        // The preview is dealt at once, without flying cards.
        Board.previewMode = true;
        if(ShuffleScreen.cheatMode && selectedGame == slotCount - 1 && GameResources.savedGameType > -1)
        {
            GameResources.loadGame(state, game);
            game.refresh();
            labelIndex = 1;
        } else
        {
            game.init();
            labelIndex = 0;
        }
        Board.previewMode = false;
    }

    
    public final void paint(Graphics g)
    {
        if(skipPaint)
        {
            skipPaint = false;
            return;
        }
        GameResources.drawBackground(g);
        Pile piles[] = Board.piles;
        for(int i = 0; i < piles.length; i++)
        {
            // Locks are cleared so the preview shows no pile dimmed.
            piles[i].locked = false;
            GameResources.drawActorAt(g, piles[i], false);
        }

        // The full-screen clip is restored before the bars and text are drawn.
        g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
        int lineHeight = GameResources.lineHeight(1);
        // Rounded up to whole panel tiles. For example, line height 20 with 16 px tiles gives 32.
        int panelHeight = (lineHeight / GameResources.rowHeight) * GameResources.rowHeight;
        if(lineHeight % GameResources.rowHeight > 0)
            panelHeight += GameResources.rowHeight;
        // Places the title bar and panel directly above the softkey bar.
        int top = (GameResources.screenHeight - GameResources.getFooterHeight()) - (lineHeight + panelHeight);
        GameResources.fillLine(g, top);
        Menu.drawString(font, g, labels[0], (GameResources.screenWidth - Menu.stringWidth(font, labels[0])) / 2, top, Graphics.TOP | Graphics.LEFT);
        int panelTop = top + lineHeight;
        GameResources.drawBackgroundTiles(g, panelTop, panelHeight);
        if(ShuffleScreen.cheatMode && GameResources.savedGameType > -1 && selectedGame == slotCount - 1)
            Menu.drawString(font, g, labels[labelIndex], (GameResources.screenWidth - Menu.stringWidth(font, labels[labelIndex])) / 2, panelTop + (panelHeight - lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
        else
            Menu.drawString(font, g, currentGame.name, (GameResources.screenWidth - Menu.stringWidth(font, currentGame.name)) / 2, panelTop + (panelHeight - lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
        // Arrows are 17 px. The right one sits 6 px in from the right edge.
        int arrowY = panelTop + (panelHeight - 17) / 2;
        GameResources.drawArrow(g, 3, arrowY, (byte)1);
        GameResources.drawArrow(g, (GameResources.screenWidth - 6) - 17, arrowY, (byte)0);
    }

    
    public final void handleKey(int key, int type)
    {
        if(type == 0 || type == 1)
        {
            key = GameResources.keyToDigit(key);
            int bit = 0;
            switch(key)
            {
            case Canvas.KEY_NUM4:
                bit = 1;
                break;
            case Canvas.KEY_NUM6:
                bit = 2;
                break;
            case Canvas.KEY_NUM5:
                bit = 16;
                break;
            }
            if(type == 0)
                keyState |= bit;
            else
                keyState &= ~bit;
        } else
        if(type == 3)
            pendingAction = key;
    }

    
    private void clearInput()
    {
        pendingAction = -1;
        keyState = 0;
    }

    
    public final void show(int gameType)
    {
        slotCount = 16;
        selectedGame = gameType;
        // Whenever an extra game exists, the screen opens on it whatever game type is passed, without
        // checking bonusEnabled.
        if(GameResources.savedGameType > -1)
        {
            slotCount++;
            gameType = GameResources.savedGameType;
            selectedGame = slotCount - 1;
        }
        currentGame = games[gameType];
        GameResources.setCardBack(gameType);
        preview(currentGame);
        needsRefresh = true;
    }

    
    public final void loadStep(int step)
    {
        if(step < 16)
        {
            Board game;
            switch(step)
            {
            case 0:
                game = new SevenPileGame();
                break;
            case 3:
                game = new PokerGame();
                break;
            case 11:
                game = new FourPileGame();
                break;
            case 14:
                game = new SolitaireGame();
                break;
            case 15:
                game = new FreeCellGame();
                break;
            // The other game types have no game.
            default:
                game = null;
                break;
            }
            // Each step from 0 to 15 builds one game. Higher steps leave the table untouched.
            games[step] = game;
            if(step == 0)
                labels[0] = GameResources.readString(655426);
            else
            if(step == 1)
                labels[1] = GameResources.readString(3014666);
            needsRefresh = true;
            // font is taken at the first step where fonts exist.
            if(GameResources.fonts != null && font == null)
                font = GameResources.fonts[1];
        }
    }
}
