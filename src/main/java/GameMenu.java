/*
 * Runs a paged trophy browser with 32 trophies, laid out as four pages of two rows by four
 * columns. When Game.extraTrophyIndex is set and Config.bonusEnabled is on, a leading page holds
 * that one trophy as slot 32. loadStep fills the page titles, the font and the "name -
 * description" strings first. open then turns selectedIndex into page, row and column. Each update
 * tick moves the cursor, slides between pages and scrolls the description ticker, and paint draws
 * that state. handleKey only records key bits and soft-key actions for update to consume; update
 * returns 22 on confirm, 23 on back and 0 otherwise.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameMenu
{
 private int totalTime;
 /**
  * Bitmask of held keys set by handleKey: 1 left, 2 right, 4 up, 8 down, 16 fire.
  */
 private int keyState;
 /**
  * Last soft-key action from handleKey, -1 when none; update treats 0 as confirm and 5 as back.
  */
 private int pendingAction;
 /**
  * Milliseconds since the last processed frame; it is reset to 0 on each frame, so leftover time
  * is dropped.
  */
 private int frameTime;
 /**
  * Set when update returns 22 so that the next paint draws nothing.
  */
 private boolean skipPaint;
 private boolean needsRefresh;
 /**
  * Trophy index 0 to 31 in the grid, or 32 for the extra slot; being static, it lets open restore
  * the cursor to where it last was.
  */
 public static int selectedIndex;
 private int column;
 private int row;
 /**
  * With the extra page present, page 0 is that page and each grid page sits one higher than its
  * trophy group.
  */
 private int page;
 /**
  * Horizontal page offset in 8.8 fixed point, 0 or negative; page p rests at -(p * screenWidth) <<
  * 8.
  */
 private int scrollX;
 /**
  * Page slide speed in 8.8 units per second: 256000 moves 1000 pixels a second, and 0 means no
  * slide is running.
  */
 private int scrollSpeed;
 /**
  * 4 grid pages, or 5 when open adds the extra page.
  */
 private int pageCount;
 private int extraPages;
 /**
  * Ticker x in 8.8 fixed point; 768 starts the text 3 pixels from the left.
  */
 private int tickerX;
 private int tickerWidth;
 /**
  * Milliseconds the ticker has waited; it only scrolls once this reaches 2000.
  */
 private int tickerDelay;
 private String pageTitles[];
 private String descriptions[];
 private Object font[];
 /**
  * Icon base frames indexed by grid row, then by group of four columns; paint ORs in a value built
  * from the column.
  */
 private static final int ICON_FRAMES[][] = {
        {
            2, 6, 10, 13
        }, {
            3, 7, 11, 1
        }
    };

    public GameMenu()
    {
        pendingAction = -1;
        pageTitles = new String[5];
        descriptions = new String[33];
    }

    
    public final int update(int delta)
    {
        totalTime += delta;
        // Soft keys are rebuilt on the first update after open or loadStep sets needsRefresh.
        if(needsRefresh)
        {
            Game.clearSoftkeys();
            Game.setSoftkey(0, 0);
            Game.setSoftkey(5, 0);
            needsRefresh = false;
        }
        frameTime += delta;
        // Frames run at most once per 16 ms; shorter calls only add up time.
        if(frameTime < 16)
            return 0;
        int step;
        // Time is capped at 333 ms so that a stall cannot make the slide or ticker jump far.
        if((step = frameTime) > 333)
            step = 333;
        frameTime = 0;
        // Input waits while a page slide runs; held bits stay set until the slide ends.
        if(scrollSpeed == 0)
        {
            if((keyState & 1) != 0)
            {
                column--;
                // Moving left past column 0 opens the previous page on its last column and slides
                // right; on page 0 the column is held at 0.
                if(page > 0 && column < 0)
                {
                    page--;
                    column = 3;
                    scrollSpeed = 256000;
                } else
                if(column == -1)
                    column = 0;
            } else
            if((keyState & 2) != 0)
            {
                column++;
                // Moving right past column 3 opens the next page, and on the extra page any right
                // press goes to page 1; on the last page the column is held at 3.
                if(page < pageCount - 1 && column == 4 || page == 0 && Game.extraTrophyIndex > -1 && Config.bonusEnabled)
                {
                    page++;
                    column = 0;
                    scrollSpeed = -256000;
                } else
                if(column == 4)
                    column = 3;
            }
            if((keyState & 4) != 0)
            {
                if(row > 0)
                    row--;
            } else
            if((keyState & 8) != 0)
            {
                if(row < 1)
                    row++;
            } else
            {
                // Fire or soft key 0 confirms. On the extra page the extra trophy becomes the
                // selection; otherwise extraTrophyIndex is cleared and scrollX is set to the rest
                // position of page - 1.
                if((keyState & 0x10) != 0 || pendingAction == 0)
                {
                    clearInput();
                    if(Config.bonusEnabled)
                        if(Game.extraTrophyIndex > -1 && page == 0)
                        {
                            selectedIndex = Game.extraTrophyIndex;
                        } else
                        {
                            Game.extraTrophyIndex = -1;
                            scrollX = -((page - 1) * Game.screenWidth) << 8;
                        }
                    skipPaint = true;
                    return 22;
                }
                if(pendingAction == 5)
                {
                    clearInput();
                    return 23;
                }
            }
            // Any remaining key bit rebuilds the selection and ticker, then clears input, so a
            // held key moves only one cell per press.
            if(keyState > 0)
            {
                // Index = row * 4 + column + page * 8; page 3, row 1, column 2 gives 24 + 4 + 2 =
                // 30. With the extra layout the page is first reduced by one, and page 0 maps to
                // 32.
                if(Game.extraTrophyIndex > -1 && Config.bonusEnabled)
                {
                    if(page == 0)
                        selectedIndex = 32;
                    else
                        selectedIndex = (row << 2) + column + (page - 1 << 3);
                } else
                {
                    selectedIndex = (row << 2) + column + (page << 3);
                }
                tickerWidth = BitmapFont.stringWidth(font, descriptions[selectedIndex]);
                tickerX = 768;
                tickerDelay = 0;
                clearInput();
            }
        }
        if(tickerDelay < 2000)
            tickerDelay += step;
        if(tickerDelay >= 2000)
        {
            // Moves left by Game.scale(50, step) in 8.8 units, then re-enters at the right edge
            // once the whole text has left the screen.
            tickerX -= Game.scale(50, step);
            if((tickerX >> 8) + tickerWidth < 0)
                tickerX = Game.screenWidth << 8;
        }
        if(scrollSpeed != 0)
        {
            scrollX += (scrollSpeed * step) / 1000;
            // The slide snaps exactly to the target offset as soon as it reaches or passes it, in
            // either direction.
            int target = (page * Game.screenWidth) << 8;
            if(scrollSpeed < 0 && -target >= scrollX)
            {
                scrollX = -target;
                scrollSpeed = 0;
            } else
            if(scrollSpeed > 0 && -target <= scrollX)
            {
                scrollX = -target;
                scrollSpeed = 0;
            }
        }
        Game.tickAnimations(step);
        Game.tickEffects(step);
        return 0;
    }

    
    public final void paint(Graphics g)
    {
        if(skipPaint)
        {
            skipPaint = false;
            return;
        }
        // backgroundY is shifted by 1.25 screen heights for this draw and restored right after.
        Game.backgroundY -= Game.screenHeight + Game.screenHeight / 4;
        Game.drawBackground(g);
        Game.backgroundY += Game.screenHeight + Game.screenHeight / 4;
        int lineHeight = Game.fontHeight(1);
        int space = (Game.screenHeight - Game.softkeyBarHeight()) - lineHeight * 3;
        // Example: a 320-pixel screen, a 20-pixel softkey bar and 16-pixel lines give space 252, a
        // panel of 240 with tile 16, and top = (320 - 20 - 240 - 32) / 2 = 14.
        int panelHeight = space / Game.panelTileSize * Game.panelTileSize;
        int top = ((Game.screenHeight - Game.softkeyBarHeight() - panelHeight) - (lineHeight << 1)) / 2;
        Game.drawTitleBar(g, top, lineHeight, true);
        int scroll = scrollX >> 8;
        int offset = 0;
        // Page titles sit one screen width apart and move with the scroll; the extra page's title
        // comes first when that page is shown.
        if(Game.extraTrophyIndex > -1 && Config.bonusEnabled)
        {
            int titleX = (Game.screenWidth - BitmapFont.stringWidth(font, pageTitles[0])) / 2 + scroll;
            Game.drawText(g, pageTitles[0], titleX, top, 1);
            offset += Game.screenWidth;
        }
        for(int n = 0; n < 4; n++)
        {
            int titleX = (Game.screenWidth - BitmapFont.stringWidth(font, pageTitles[n + 1])) / 2 + scroll + offset;
            Game.drawText(g, pageTitles[n + 1], titleX, top, 1);
            offset += Game.screenWidth;
        }

        int panelTop = top + lineHeight;
        Game.drawPanel(g, 0, panelTop, panelHeight, Game.fontHeight(1));
        int bottom = panelTop + panelHeight;
        Game.drawTitleBar(g, bottom, lineHeight, false);
        Game.drawText(g, descriptions[selectedIndex], tickerX >> 8, bottom, 1);
        // Centres a 135 by 97 block: four 27-pixel icons 36 apart, and two rows 53 apart.
        int gridX = (Game.screenWidth - 135) / 2;
        int gridY = (Game.screenHeight - 97 - Game.softkeyBarHeight()) / 2;
        // The grid moves 180 pixels per page (four icons plus one gap, 5 * 36), while titles move
        // a full screen; scroll = -screenWidth gives slide = -180.
        int slide = (scroll * 36 * 5) / Game.screenWidth;
        int themes[] = {
            2, 1, 3, 0
        };
        if(Game.extraTrophyIndex > -1 && Config.bonusEnabled)
        {
            int group = Game.extraTrophyIndex / 8;
            // unlockedFlags holds 16 trophies per int: trophy t is bit t % 16 of word t / 16. A
            // clear bit draws an empty frame.
            if((Game.unlockedFlags[Game.extraTrophyIndex / 16] & 1 << Game.extraTrophyIndex % 16) == 0)
            {
                Game.selectTheme(themes[group]);
                Game.drawFrame(g, (Game.screenWidth / 2 - 13) + slide, gridY + 26, 18, false);
            } else
            {
                int extraRow = (Game.extraTrophyIndex % 8) / 4;
                int frame = ICON_FRAMES[extraRow][group] | (Game.extraTrophyIndex - (group << 3) - (extraRow << 2) | 0x30) << 4;
                Game.drawIcon(g, (Game.screenWidth / 2 - 13) + slide, gridY + 26, frame, false);
            }
        }
        for(int r = 0; r < 2; r++)
        {
            int x = gridX + slide;
            if(Game.extraTrophyIndex > -1 && Config.bonusEnabled)
                x += 180;
            int group = 0;
            for(int n = 0; n < 16; n++)
            {
                // Icons lying wholly off screen are skipped.
                if(x + 27 >= 0 && x < Game.screenWidth)
                {
                    Game.selectTheme(themes[group]);
                    // n runs across all four pages as one strip, with n / 4 as the page, so index
                    // = r * 4 + n % 4 + (n / 4) * 8.
                    int index = (r << 2) + n % 4 + (n / 4 << 3);
                    if((Game.unlockedFlags[index / 16] & 1 << index % 16) == 0)
                        Game.drawFrame(g, x, gridY + r * 53, 18, false);
                    else
                        Game.drawIcon(g, x, gridY + r * 53, ICON_FRAMES[r][n / 4] | (n % 4 | 0x30) << 4, false);
                }
                x += 36;
                if((n + 1) % 4 == 0)
                {
                    // An extra 36-pixel gap after each four icons separates the pages.
                    x += 36;
                    group++;
                }
            }

        }

        if(scrollSpeed == 0)
        {
            if(page == 0 && Game.extraTrophyIndex > -1 && Config.bonusEnabled)
            {
                Game.drawCursor(g, Game.screenWidth / 2, gridY + 26 + Game.cursorSprite.offsetY());
                Game.drawArrow(g, Game.screenWidth / 2 + Game.cursorEdgeSprite.offsetX(), gridY + 26 + Game.rightArrowSprite.offsetY(), (byte)0);
            } else
            {
                int cursorX = gridX + 36 * column + Game.cursorSprite.offsetX();
                int cursorY = gridY + 53 * row + Game.cursorSprite.offsetY();
                Game.drawCursor(g, cursorX, cursorY);
                // Each arrow appears only where update would allow that move.
                if(column > 0 || page > 0)
                    Game.drawArrow(g, cursorX - Game.cursorEdgeSprite.offsetX() - Game.leftArrowSprite.offsetX() - Game.leftArrowSprite.offsetX() / 2, cursorY - Game.leftArrowSprite.offsetY(), (byte)1);
                if(column < 3 || page < pageCount - 1)
                    Game.drawArrow(g, cursorX + Game.cursorEdgeSprite.offsetX(), cursorY - Game.rightArrowSprite.offsetY(), (byte)0);
                if(row > 0)
                    Game.drawArrow(g, cursorX - Game.verticalArrowSprite.offsetX(), cursorY - 44, (byte)2);
                if(row < 1)
                    Game.drawArrow(g, cursorX - Game.verticalArrowSprite.offsetX(), cursorY + 22, (byte)3);
            }
        }
    }

    
    public final void handleKey(int key, int type)
    {
        // Type 0 presses a key and type 1 releases it; type 3 carries a soft-key action, and other
        // types are ignored.
        if(type == 0 || type == 1)
        {
            // Keys pass through Game.mapKey before matching; unmatched keys give bit 0 and change
            // nothing.
            key = Game.mapKey(key);
            int bit = 0;
            switch(key)
            {
            case Canvas.KEY_NUM4:
                bit = 1;
                break;
            case Canvas.KEY_NUM2:
                bit = 4;
                break;
            case Canvas.KEY_NUM6:
                bit = 2;
                break;
            case Canvas.KEY_NUM8:
                bit = 8;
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
        // Dropping both held keys and the pending action makes one press give exactly one move or
        // result.
        pendingAction = -1;
        keyState = 0;
    }

    
    public final void open()
    {
        pageCount = 4;
        extraPages = 0;
        // This reverses update's index formula: 30 gives row 6 / 4 = 1, page 3 and column 30 - 24
        // - 4 = 2.
        row = selectedIndex % 8 / 4;
        page = selectedIndex / 8;
        column = (selectedIndex - (page << 3)) - (row << 2);
        // With the extra page, the cursor always starts on it.
        if(Game.extraTrophyIndex > -1 && Config.bonusEnabled)
        {
            pageCount++;
            extraPages++;
            selectedIndex = 32;
            column = 0;
            row = 0;
            page = 0;
        }
        // Needs loadStep to have run, since it reads descriptions and font.
        tickerWidth = BitmapFont.stringWidth(font, descriptions[selectedIndex]);
        scrollX = -(page * Game.screenWidth) << 8;
        tickerDelay = 0;
        tickerX = 768;
        Game.setMenuState(0);
        needsRefresh = true;
    }

    
    public final void loadStep(int step)
    {
        if(step < 32)
        {
            String prefix = (new StringBuffer()).append(Game.getText(Game.trophyNameIds[step])).append(" - ").toString();
            // For the shared template id, steps 2, 6, 11 and 14 each fill in their own fixed
            // value.
            if(Game.trophyDescriptionIds[step] == 1638421)
            {
                String template = Game.getText(Game.trophyDescriptionIds[step]);
                if(step == 2)
                    descriptions[step] = (new StringBuffer()).append(prefix).append(Game.formatText(template, new String[] {
                        "2"
                    })).toString();
                else
                if(step == 6)
                    descriptions[step] = (new StringBuffer()).append(prefix).append(Game.formatText(template, new String[] {
                        "1:30"
                    })).toString();
                else
                if(step == 11)
                    descriptions[step] = (new StringBuffer()).append(prefix).append(Game.formatText(template, new String[] {
                        "3"
                    })).toString();
                else
                if(step == 14)
                    descriptions[step] = (new StringBuffer()).append(prefix).append(Game.formatText(template, new String[] {
                        "10"
                    })).toString();
            } else
            {
                descriptions[step] = (new StringBuffer()).append(prefix).append(Game.getText(Game.trophyDescriptionIds[step])).toString();
            }
            // Slot 32 copies the extra trophy's text; by step 31 every trophy text is already
            // built.
            if(step == 31 && Game.extraTrophyIndex > -1)
                descriptions[32] = descriptions[Game.extraTrophyIndex];
        }
        if(step == 0)
        {
            pageTitles[0] = Game.getText(655427);
            pageTitles[1] = Game.getText(1638422);
            pageTitles[2] = Game.getText(1638423);
            pageTitles[3] = Game.getText(1638424);
            pageTitles[4] = Game.getText(1638425);
            needsRefresh = true;
            font = Game.fonts[1];
            // The ticker starts past the right edge until open resets it.
            tickerX = Game.screenWidth << 8;
        }
    }
}
