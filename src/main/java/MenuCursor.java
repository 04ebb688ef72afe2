/*
 * Drives a paged grid menu of 32 options, eight per page in two rows of four, with an extra
 * leading challenge page when GameResources.savedChallenge is set and ShuffleScreen.cheatMode is on.
 * handleKeyEvent records keys as bits, and update turns them into cursor moves, page slides and a
 * scrolling label. paintMenu draws headers, icons and arrows at the current scroll, with positions
 * in fixed point carrying 8 fraction bits. enter places the cursor from selectedIndex, and
 * buildLabels fills the texts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuCursor {
	private int totalTicks;
	private int keyState;
	private int pendingKey = -1;
	private int frameTime;
	private boolean skipPaint;
	private boolean needsRedraw;
	public static int selectedIndex;
	private int col;
	private int row;
	private int page;
	private int scrollOffset;
	private int scrollSpeed;
	private int pageCount;
	private int extraPages;
	private int labelScroll;
	private int labelWidth;
	private int idleTime;
	private String[] headers = new String[5];
	private String[] labels = new String[33];
	private Object[] font;
	private static final int[][] iconIndex = { { 2, 6, 10, 13 }, { 3, 7, 11, 1 } };


	public final int update(int ticks) {
		totalTicks += ticks;

		// Soft keys are set again only once after enter or buildLabels raises needsRedraw.
		if (needsRedraw) {
			GameResources.clearSoftKeys();
			GameResources.setSoftKey(0, 0);
			GameResources.setSoftKey(5, 0);
			needsRedraw = false;
		}

		this.frameTime += ticks;

		// Work runs at most once per 16 ticks, and frame is capped at 333 so that a long pause
		// cannot make the animations jump.
		if (this.frameTime < 16) return 0;

		int frame = this.frameTime > 333 ? 333 : this.frameTime;
		this.frameTime = 0;

		// Keys are ignored while a page slide is running.
		if (scrollSpeed == 0) {
			if ((keyState & 1) != 0) {
				col--;

				// Left from column 0 slides to the previous page's last column. On page 0 the
				// cursor just stays at 0.
				if (page > 0 && col < 0) {
					page--;
					col = 3;
					scrollSpeed = 256000;
				} else if (col == -1)
					col = 0;
			} else if ((keyState & 2) != 0) {
				col++;

				// Right past column 3 slides to the next page, and any right press on the
				// challenge page moves on to page 1.
				if ((page < pageCount - 1 && col == 4) || (page == 0 && GameResources.savedChallenge > -1 && ShuffleScreen.cheatMode)) {
					page++;
					col = 0;
					scrollSpeed = -256000;
				} else if (col == 4)
					col = 3;
			}

			if ((keyState & 4) != 0) {
				if (row > 0) row--;
			} else if ((keyState & 8) != 0) {
				if (row < 1) row++;
			} else if ((keyState & 16) != 0 || pendingKey == 0) {
				// Se limpia lo pendiente por procesar
				clearKeys();

				// On the challenge page, Enter picks the challenge itself. Otherwise the challenge
				// is cleared and scrollOffset is set for page - 1.
				if (ShuffleScreen.cheatMode) {
					if ((GameResources.savedChallenge > -1 && page == 0)) {
						selectedIndex = GameResources.savedChallenge;
					} else {
						GameResources.savedChallenge = -1;
						scrollOffset = ((-((page - 1) * GameResources.screenWidth)) << 8);
					}
				}

				// skipPaint makes the next paintMenu return without drawing. The value 22
				// reports a choice, and 23 reports pending key 5.
				skipPaint = true;

				return 22;
			} else if (pendingKey == 5) {
				clearKeys();

				return 23;
			}

			if (keyState > 0) {
				if (GameResources.savedChallenge > -1 && ShuffleScreen.cheatMode) {
					if (page == 0) {
						selectedIndex = 32;
					} else {
						// The index is row * 4 + col + page * 8, so page 2, row 1, col 3 gives 23.
						// The challenge page moves every page down by one and stands for 32.
						selectedIndex = (row << 2) + col + ((page - 1) << 3);
					}
				} else {
					selectedIndex = (row << 2) + col + (page << 3);
				}
				labelWidth = Menu.stringWidth(font, labels[selectedIndex]);
				labelScroll = (8 << 8);
				idleTime = 0;
				clearKeys();
			}
		}

		if (idleTime < 2000) {
			idleTime += frame;
		}

		// After 2000 idle units the label scrolls left, and it wraps back to the right edge once
		// it is fully off-screen.
		if (idleTime >= 2000) {
			labelScroll -= GameResources.scaleTime((50), frame);

			if (((labelScroll >> 8) + labelWidth) < 0) {
				labelScroll = GameResources.screenWidth << 8;
			}
		}

		if (scrollSpeed != 0) {
			// A speed of 256000 changes scrollOffset by 256 * frame, so frame 20 moves 5120, which
			// is 20 pixels. The slide snaps to the page edge when it gets there.
			scrollOffset += (scrollSpeed * frame) / 1000;

			int limit = (page * GameResources.screenWidth) << 8;

			if (scrollSpeed < 0 && (-limit) >= scrollOffset) {
				scrollOffset = -limit;
				scrollSpeed = 0;
			} else if (scrollSpeed > 0 && (-limit) <= scrollOffset) {
				scrollOffset = -limit;
				scrollSpeed = 0;
			}
		}

		GameResources.updateLayers(frame);
		GameResources.stepHighlight(frame);

		return 0;
	}


	public final void paintMenu(Graphics g) {
		if (skipPaint) {
			skipPaint = false;
			return;
		}

		GameResources.drawBackground(g);

		int lineHeight = GameResources.lineHeight(1);
		int space = GameResources.screenHeight - GameResources.getFooterHeight() - (lineHeight * 3);
		// Rounds the band height down to whole cells: space 250 with rowHeight 16 gives 240.
		int panelHeight = (space / (GameResources.rowHeight)) * (GameResources.rowHeight);
		int top = (GameResources.screenHeight - GameResources.getFooterHeight() - panelHeight - (lineHeight << 1)) / 2;

		GameResources.fillLine(g, top);

		int scroll = scrollOffset >> 8;
		int itemX = 0;

		if (GameResources.savedChallenge > -1 && ShuffleScreen.cheatMode) {
			int x = (GameResources.screenWidth - Menu.stringWidth(font, headers[0])) / 2 + scroll;
			GameResources.drawText(g, headers[0], x, top, 1);
			itemX += GameResources.screenWidth;
		}

		// Each header is centred on its own screen-wide page and shifted by the scroll, so the
		// headers slide along with the pages.
		for (int h = 0; h < 4; h++) {
			int x = (GameResources.screenWidth - Menu.stringWidth(font, headers[h + 1])) / 2 + scroll + itemX;
			GameResources.drawText(g, headers[h + 1], x, top, 1);
			itemX += GameResources.screenWidth;
		}

		int boardY = top + lineHeight;

		// Draws the board stripes
		GameResources.lineHeight(1);
		GameResources.drawBackgroundTiles(g, boardY, panelHeight);

		boardY += panelHeight;
		GameResources.fillLine(g, boardY);

		// Title
		GameResources.drawText(g, labels[selectedIndex], labelScroll >> 8, boardY, 1);

		// Draws the menu
		int baseX = (GameResources.screenWidth - ((38 * 4) + (24 * 3))) / 2;
		// Four 38-pixel icons with 24-pixel gaps span 224 pixels and are centred across the
		// screen. Two 62-pixel rows plus a gap are centred down it.
		int baseY = (GameResources.screenHeight - (62 * 2 + 24) - GameResources.getFooterHeight()) / 2;
		// One screenWidth of scroll moves the icons 310 pixels, the width of a group of four plus
		// the extra gap added after each group, so every group follows its page.
		int offset = ((scroll * (38 + 24) * 5) / GameResources.screenWidth);
		int[] themes = { 2, 1, 3, 0 };
		int x = 0;

		// icon of the challenge page
		if (GameResources.savedChallenge > -1 && ShuffleScreen.cheatMode) {
			int group = GameResources.savedChallenge / 8;

			// The challenge's bit in GameResources.challengesWon, word index / 16 and bit index % 16, chooses
			// between the placeholder tile and the challenge's own icon.
			if ((GameResources.challengesWon[(GameResources.savedChallenge) / 16] & (1 << (GameResources.savedChallenge % 16))) == 0) {
				// looks for the main color of the group it belongs to
				GameResources.setCardBack(themes[group]);
				GameResources.drawTile(g, (GameResources.screenWidth / 2) - 19 + offset, baseY + 43, 18, false);
			} else {
				// challenge icon row
				int r = (GameResources.savedChallenge % 8) / 4;
				// The column is savedChallenge minus the group and row offsets; it is combined
				// with the base from iconIndex for that row and group.
				int animFrame = iconIndex[r][group] | ((GameResources.savedChallenge - (group << 3) - (r << 2) | 0x30) << 4);

				GameResources.drawCell(g, GameResources.screenWidth / 2 - 19 + offset, baseY + 43, animFrame, false);
			}
		}

		// menu piles
		for (int i = 0; i < 2; i++) {
			x = baseX + offset;

			if (GameResources.savedChallenge > -1 && ShuffleScreen.cheatMode) {
				x += 310;
			}

			// Each row draws 16 icons, four per page. sequence follows the selectedIndex
			// numbering, and icons outside the screen are skipped.
			for (int n = 0, sequence = 0; n < 16; n++) {
				if (((x + 38) >= 0) && (x < GameResources.screenWidth)) {
					// select the color depending on which group we are in
					GameResources.setCardBack(themes[n / 4]);

					sequence = (i << 2) + (n % 4) + ((n / 4) << 3);

					// unlocked entries show their icon, locked ones a placeholder tile
					if (!((GameResources.challengesWon[sequence / 16] & (1 << (sequence % 16))) == 0)) {
						int animFrame = iconIndex[i][n / 4] | ((n % 4 | 0x30) << 4);
						GameResources.drawCell(g, x, baseY + i * 86, animFrame, false);
					} else {
						GameResources.drawTile(g, x, baseY + i * 86, 18, false);
					}
				}

				x += 38 + 24;

				if ((n + 1) % 4 == 0) {
					x += 38 + 24;
				}
			}
		}

		if (scrollSpeed == 0) {
			if (page == 0 && GameResources.savedChallenge > -1 && ShuffleScreen.cheatMode) {
				GameResources.drawHighlight(g, GameResources.screenWidth / 2, baseY + 43 + GameResources.cardSprite.getHeight());
				GameResources.drawArrow(g, GameResources.screenWidth / 2 + GameResources.highlightSprite.getWidth(), baseY + 43 + GameResources.rightArrowSprite.getHeight(), (byte) 0);
			} else {
				int iconX = baseX + 62 * col + GameResources.cardSprite.getWidth();
				int iconY = baseY + 86 * row + GameResources.cardSprite.getHeight();

				GameResources.drawHighlight(g, iconX, iconY);

				if (col > 0 || page > 0) {
					GameResources.drawArrow(g, iconX - GameResources.highlightSprite.getWidth() - GameResources.leftArrowSprite.getWidth() - GameResources.leftArrowSprite.getWidth() / 2, iconY - GameResources.leftArrowSprite.getHeight(), (byte) 1);
				}

				if (col < 3 || page < pageCount - 1) {
					GameResources.drawArrow(g, iconX + GameResources.highlightSprite.getWidth(), iconY - GameResources.rightArrowSprite.getHeight(), (byte) 0);
				}

				if (row > 0) {
					GameResources.drawArrow(g, iconX - GameResources.upArrowSprite.getWidth(), iconY - 62, (byte) 2);
				}

				if (row < 1) {
					GameResources.drawArrow(g, iconX - GameResources.upArrowSprite.getWidth(), iconY + 62 / 2, (byte) 3);
				}
			}
		}
	} // paintMenu()


	public final void handleKeyEvent(int key, int type) {
		// Types 0 and 1 set and clear bits that update reads as left 1, right 2, up 4, down 8 and
		// select 16. Type 3 stores the raw key in pendingKey.
		if (type == 0 || type == 1) {
			int k = GameResources.keyToDigit(key);
			int bit = 0;

			switch (k) {
			case Canvas.KEY_NUM4:
				bit = 1;
				break;
			case Canvas.KEY_NUM6:
				bit = 2;
				break;
			case Canvas.KEY_NUM2:
				bit = 4;
				break;
			case Canvas.KEY_NUM8:
				bit = 8;
				break;
			case Canvas.KEY_NUM5:
				bit = 16;
				break;
			}

			if (type == 0) {
				keyState |= bit;
			} else {
				keyState &= ~bit;
			}
		} else if (type == 3) {
			pendingKey = key;
		}
	}


	private void clearKeys() {
		pendingKey = -1;
		keyState = 0;
	}

	// restores the page, row and column of the previously selected option (32 options in total)
	public final void enter() {
		pageCount = 4;
		extraPages = 0;

		// For example, selectedIndex 13 gives page 1, row 1 and col 1.
		row = (selectedIndex % 8) / 4;
		page = selectedIndex / 8;
		col = selectedIndex - (page << 3) - (row << 2);

		// an extra challenge page is added only if active
		if (GameResources.savedChallenge > -1 && ShuffleScreen.cheatMode) {
			pageCount++;
			extraPages++;

			// The challenge page takes over the start position: page 0, with selectedIndex 32.
			selectedIndex = 32;
			col = row = 0;
			page = 0;
		}

		labelWidth = Menu.stringWidth(font, labels[selectedIndex]);
		scrollOffset = (-(page * GameResources.screenWidth)) << 8;
		idleTime = 0;
		labelScroll = (8 << 8);

		GameResources.setHighlightFrame(0);

		needsRedraw = true;
	}


	public final void buildLabels(int step) {
		if (step < 32) {
			// Each label is the challengeTitleIds text, then a dash, then the challengeTextIds text.
			String start = new StringBuffer().append(GameResources.readString(GameResources.challengeTitleIds[step])).append(" - ").toString();

			// For this code the text carries a placeholder, which is filled only for options 2, 6,
			// 11 and 14.
			if (GameResources.challengeTextIds[step] == 6684679) {
				String optText = GameResources.readString(GameResources.challengeTextIds[step]);
				if (step == 2) {
					labels[step] = start + GameResources.fillPlaceholders(optText, new String[] { "2" });
				} else if (step == 6) {
					labels[step] = start + GameResources.fillPlaceholders(optText, new String[] { "1:30" });
				} else if (step == 11) {
					labels[step] = start + GameResources.fillPlaceholders(optText, new String[] { "3" });
				} else if (step == 14) {
					labels[step] = start + GameResources.fillPlaceholders(optText, new String[] { "10" });
				}
			} else
				labels[step] = start + GameResources.readString(GameResources.challengeTextIds[step]);

			// label 32 mirrors the active challenge
			if (step == 31 && GameResources.savedChallenge > -1) {
				// Copies the challenge's own label, so that label must already be built; this
				// holds when calls reach 31 in increasing order.
				labels[32] = labels[GameResources.savedChallenge];
			}
		}

		// Index 0 also loads the page headers and the font data used to measure widths, and starts
		// the label at the right edge.
		if (step == 0) {
			headers[0] = GameResources.readString(3014666);
			headers[1] = GameResources.readString(6684680);
			headers[2] = GameResources.readString(6684681);
			headers[3] = GameResources.readString(6684682);
			headers[4] = GameResources.readString(6684683);

			needsRedraw = true;

			font = GameResources.fonts[1];

			labelScroll = (GameResources.screenWidth << 8);
		}
	}
}
