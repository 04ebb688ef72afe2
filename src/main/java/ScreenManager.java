import javax.microedition.lcdui.Graphics;

public final class ScreenManager
{
 private int keyState;
 private int pendingAction;
 private int elapsed;
 private boolean skipPaint;
 private boolean needsRefresh;
 /**
  * Static, so loaded levels are shared by every instance.
  */
 private static Level levels[] = new Level[16];
 private Level currentLevel;
 public int selectedLevel;
 private Object font[];
 private Object customData[];
 private String labels[];
 private int labelIndex;
 private int levelCount;

    public ScreenManager(Object customData[])
    {
        pendingAction = -1;
        labels = new String[2];
        this.customData = customData;
    }

    
    public final int update(int delta)
    {
        if(needsRefresh)
        {
            Game.clearSoftkeys();
            Game.setSoftkey(0, 0);
            Game.setSoftkey(5, 0);
            needsRefresh = false;
        }
        elapsed += delta;
        if(elapsed < 16)
            return 0;
        // The remainder is kept, but only one 16 ms step runs per call.
        elapsed -= 16;
        Game.tickAnimations(16);
        if((keyState & 1) != 0)
        {
            selectedLevel--;
            // Left and right wrap around. When an extra level exists, it is the last slot,
            // levelCount - 1.
            if(selectedLevel < 0)
                selectedLevel = levelCount - 1;
        } else
        if((keyState & 2) != 0)
        {
            selectedLevel++;
            if(selectedLevel == levelCount)
                selectedLevel = 0;
        } else
        {
            if(pendingAction == 5)
                return 23;
            // Only reached when neither left nor right is held.
            if(pendingAction == 0 || (keyState & 0x10) != 0)
            {
                if(Config.bonusEnabled)
                {
                    // Confirming the extra slot swaps in the real level index. Any other choice
                    // clears the extra level.
                    if(selectedLevel == levelCount - 1 && Game.extraLevelIndex > -1)
                        selectedLevel = Game.extraLevelIndex;
                    else
                        Game.extraLevelIndex = -1;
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
            int level = selectedLevel;
            if(Config.bonusEnabled && selectedLevel == levelCount - 1 && Game.extraLevelIndex > -1)
                level = Game.extraLevelIndex;
            Game.selectTheme(level);
            currentLevel = levels[level];
            preview(currentLevel);
        }
        return 0;
    }

    
    private void preview(Level level)
    {
        int top = 0;
        // The extended layout moves the preview down 44 px.
        if(Game.extendedLayout)
            top += 44;
        Level.setPreviewMode(true);
        Piece pieces[] = Level.pieces;
        if(Config.bonusEnabled && selectedLevel == levelCount - 1 && Game.extraLevelIndex > -1)
        {
            Game.loadCustomLevel(customData, level);
            level.reset();
            for(int n = 0; n < pieces.length; n++)
                pieces[n].moveTo(pieces[n].homePosition);

            labelIndex = 1;
            return;
        }
        level.layout(6, top);
        level.build();
        level.select(Level.pieces[0], true);
        labelIndex = 0;
    }

    
    public final void paint(Graphics g)
    {
        if(skipPaint)
        {
            skipPaint = false;
            return;
        }
        Game.clearScreen(g);
        Game.drawBackground(g);
        Piece pieces[] = Level.pieces;
        for(int i = 0; i < pieces.length; i++)
        {
            // Highlights are cleared so the preview shows no piece as selected.
            pieces[i].highlighted = false;
            Game.drawPiece(g, pieces[i], false);
        }

        // The full-screen clip is restored before the bars and text are drawn.
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        int lineHeight = Game.fontHeight(1);
        // Rounded up to whole panel tiles. For example, line height 20 with 16 px tiles gives 32.
        int panelHeight = (lineHeight / Game.panelTileSize) * Game.panelTileSize;
        if(lineHeight % Game.panelTileSize > 0)
            panelHeight += Game.panelTileSize;
        // Places the title bar and panel directly above the softkey bar.
        int top = (Game.screenHeight - Game.softkeyBarHeight()) - (lineHeight + panelHeight);
        Game.drawTitleBar(g, top, lineHeight, false);
        BitmapFont.drawString(font, g, labels[0], (Game.screenWidth - BitmapFont.stringWidth(font, labels[0])) / 2, top, 20);
        int panelTop = top + lineHeight;
        Game.drawInfoPanel(g, panelTop, panelHeight);
        if(Config.bonusEnabled && Game.extraLevelIndex > -1 && selectedLevel == levelCount - 1)
            BitmapFont.drawString(font, g, labels[labelIndex], (Game.screenWidth - BitmapFont.stringWidth(font, labels[labelIndex])) / 2, panelTop + (panelHeight - lineHeight) / 2, 20);
        else
            BitmapFont.drawString(font, g, currentLevel.name, (Game.screenWidth - BitmapFont.stringWidth(font, currentLevel.name)) / 2, panelTop + (panelHeight - lineHeight) / 2, 20);
        // Arrows are 17 px. The right one sits 6 px in from the right edge.
        int arrowY = panelTop + (panelHeight - 17) / 2;
        Game.drawArrow(g, 3, arrowY, (byte)1);
        Game.drawArrow(g, (Game.screenWidth - 6) - 17, arrowY, (byte)0);
    }

    
    public final void handleKey(int key, int type)
    {
        if(type == 0 || type == 1)
        {
            key = Game.mapKey(key);
            int bit = 0;
            switch(key)
            {
            case 52: // '4'
                bit = 1;
                break;
            case 54: // '6'
                bit = 2;
                break;
            case 53: // '5'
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

    
    public final void show(int level)
    {
        levelCount = 16;
        selectedLevel = level;
        // Whenever an extra level exists, the screen opens on it whatever level is passed, without
        // checking bonusEnabled.
        if(Game.extraLevelIndex > -1)
        {
            levelCount++;
            level = Game.extraLevelIndex;
            selectedLevel = levelCount - 1;
        }
        currentLevel = levels[level];
        Game.selectTheme(level);
        preview(currentLevel);
        needsRefresh = true;
    }

    
    public final void loadStep(int step)
    {
        if(step < 16)
        {
            Level level;
            switch(step)
            {
            case 0:
                level = new Level01();
                break;
            case 1:
                level = new Level02();
                break;
            case 2:
                level = new Level03();
                break;
            case 3:
                level = new Level04();
                break;
            case 4:
                level = new Level05();
                break;
            case 5:
                level = new Level06();
                break;
            case 6:
                level = new Level07();
                break;
            case 7:
                level = new Level08();
                break;
            case 8:
                level = new Level09();
                break;
            case 9:
                level = new Level10();
                break;
            case 10:
                level = new Level11();
                break;
            case 11:
                level = new Level12();
                break;
            case 12:
                level = new Level13();
                break;
            case 13:
                level = new Level14();
                break;
            case 14:
                level = new Level15();
                break;
            case 15:
                level = new Level16();
                break;
            default:
                level = null;
                break;
            }
            // Each step from 0 to 15 builds one level. Higher steps leave the table untouched.
            levels[step] = level;
            Level.loadResources();
            if(step == 0)
                labels[0] = Game.getText(655426);
            else
            if(step == 1)
                labels[1] = Game.getText(655427);
            needsRefresh = true;
            // font is taken at the first step where fonts exist.
            if(Game.fonts != null && font == null)
                font = Game.fonts[1];
        }
    }
}
