/*
 * Holds the shared menu state for all games in static fields. loadLinks splits a resource string
 * on the "!.!" separator into an array of links, filling in any missing query parameters and
 * letting app properties override entries. initMenu then builds one Menu per non-null link, plus
 * the exit and help menus. loadTable reads a binary resource once and caches it in columns. run
 * opens adUrl and marks adState as -1 when the open fails, so callers can run it on its own
 * thread.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/** Menu functions available to all games */
public final class MenuLoader implements Runnable {
	static Menu menu;
	/**
	 * Filled by initMenu with one item per non-null link, in the same order as the compacted links
	 * array.
	 */
	static Menu[] menuItems;
	
	static String adUrl;
	static int adCount;
	static int adState;
	static int adIndex;
	public static int adTimer;
	
	static String[] links;
	
	static Menu helpMenu;
	static Menu exitMenu;
	
	static Image leftArrow;
	static Image rightArrow;
	
	static int menuWidth;
	/**
	 * Cached by loadTable and indexed as [column][row], so each group is one column of four.
	 */
	private static int[][] tableData;
	
	static int linkCount;
	
	/**
	 * Runnable entry point: AppState.openLink may block, and a false result is recorded in adState
	 * as -1.
	 */
	public final void run() {
		if (!AppState.openLink(adUrl)) {
			adState = -1;
		}
	}
	
	/**
	 * Returns {"none"} only when the resource string is null; an empty string gives an empty array
	 * because neither loop runs.
	 */
	public static String[] loadLinks() {
		String text;
		
		if ((text = GameResources.getString(5)) == null) {
			return new String[] { "none" };
		}
		
		int end, indx, count = 0;
		
		// parse strings until end of list is reached
		for (indx = 0; indx < text.length(); indx = end + "!.!".length()) {
			count++;
			
			if ((end = text.indexOf("!.!", indx)) == -1) {
				break;
			}
		}
		
		String[] remote = new String[count];
		String link, lang = GameResources.readString(7012361);
		
		for (indx = 0, count = 0; count < remote.length; count++) {
			if ((end = text.indexOf("!.!", indx)) == -1) {
				end = text.length();
			}
			
			// An empty segment between two separators, as in "a!.!!.!b", becomes "nolink" rather
			// than being skipped, so later entries keep their positions.
			if (indx < end) {
				link = text.substring(indx, end);
				
				// Null entries are dropped by initMenu and leave no menu item.
				if ("none".equals(link)) {
					remote[count] = null;
					
				} else {
					if ("nolink".equals(link)) {
						remote[count] = "nolink";
						
					} else {
						// Each parameter is appended only when its key is absent. The language
						// check looks for "lng" without "=", so any "lng" substring suppresses it.
						if (link.indexOf("aid=") == -1) {
							link += ("&aid=APP_ID");
						}
						
						if (link.indexOf("clk=") == -1) {
							link += ("&clk=0");
						}
						
						if (link.indexOf("car=") == -1) {
							link += ("&car=" + GameResources.getString(2));
						}
						
						if (link.indexOf("lng") == -1) {
							link += ("&lng=" + lang);
						}
						
						remote[count] = link;
					}
				}
				
			} else {
				remote[count] = "nolink";
			}
			
			// check if supplementary link exists
			if ((link = GameResources.getAppProperty("DCHOC-GMG-" + count)) != null) {
				if (!link.equals("")) {
					link = link.trim();
					
					if (link.equals("none") || link.equals(GameResources.getString(25))) {
						link = null;
					}
					
					remote[count] = link;
				}
			}
			
			// Advances past the separator. On the last segment end equals text.length(), and the
			// loop stops on count instead.
			indx = end + "!.!".length();
		}
		
		return remote;
	}
	
	public static int[] loadTable(int group) {
		// Only the first call reads the resource. If reading fails partway, the rows not yet read
		// stay 0.
		if (tableData == null) {
			byte[] data = GameResources.loadResource(1507330);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(byteStream);
			
			try {
				byte rowCount = dis.readByte();
				tableData = new int[4][rowCount];
				
				for (int r = 0; r < rowCount; r++) {
					for (int c = 0; c < 4; c++) {
						tableData[c][r] = dis.readInt();
					}
				}
				
				dis.close();
				byteStream.close();
				
			} catch (IOException ioe) {}
		}
		
		// The returned array is the cached column itself, so changes made through it are seen by
		// every later call.
		return tableData[group];
	}
	
	/**
	 * Entries in links are matched by position to the other arrays, so links must not be longer
	 * than nameIds. The name and description arrays must be at least as long as nameIds.
	 */
	public static void initMenu(final int[] nameIds, final int[] nameImageIds, final int[] descIds, final int[] descImageIds, String[] links, final int winWidth, final int winHeight) {
		String[] names = new String[nameIds.length];
		Image[] nameImages = new Image[nameIds.length];
		String[] descs = new String[nameIds.length];
		Image[] descImages = new Image[nameIds.length];
		
		for (int i = 0; i < names.length; i++) {
			names[i] = GameResources.readString(nameIds[i]);
			nameImages[i] = GameResources.getImage(nameImageIds[i]);
			descs[i] = GameResources.readString(descIds[i]);
			descImages[i] = GameResources.getImage(descImageIds[i]);
		}
		
		MenuLoader.links = links;			
		MenuLoader.linkCount = 0;
		
		// Counts the non-null links, which sets the sizes of the compacted links and menuItems
		// arrays.
		for (int i = 0; i < links.length; i++) {
			if (links[i] != null) {
				MenuLoader.linkCount++;
			}
		}
		
		MenuLoader.menuWidth = 30 + 4;
		int arrowWidth = 0;
		
		// Arrows are loaded and space is reserved for them only when there is more than one link
		// to page between.
		if (MenuLoader.linkCount > 1) {
			MenuLoader.leftArrow = GameResources.getImage(1507328);
			MenuLoader.rightArrow = GameResources.getImage(1507329);
			
			// width of left and right arrows, plus margin
			arrowWidth = MenuLoader.leftArrow.getWidth() + MenuLoader.rightArrow.getWidth() + 10;
		}
		
		MenuLoader.links = new String[MenuLoader.linkCount];
		MenuLoader.menuItems = new Menu[MenuLoader.linkCount];
		
		// count tracks the next free slot in the compacted arrays, while i walks the caller's
		// links and the per-link resources.
		for (int count = 0, i = 0; i < links.length; i++) {
			if (links[i] == null) {
				continue;
			}
			
			MenuLoader.links[count] = links[i];
			boolean hasImage = false;
			Image nameImage = null;
			
			if (nameImages[i] != null) {
				nameImage = nameImages[i];
			}
			
			String name = null;
			
			if (names[i] != null) {
				name = names[i];
			}
			
			Image descImage = null;
			
			if (descImages[i] != null) {
				descImage = descImages[i];
				hasImage = true;
			}
			
			String desc = null;
			
			// The label from getLabel(2) is appended only to descriptions that exist, so a null
			// description stays null.
			if (descs[i] != null) {
				desc = descs[i];
				desc += GameResources.getLabel(2);
			}
			
			Menu item = new Menu();
			// The last argument is 1 only when a description image exists, and that case uses two
			// entries: the image at 0 and the text at 1.
			item.init(1, 2, hasImage ? 1 : 0);
			item.setTitle(name, nameImage, 1);
			
			if (descImage != null) {
				item.setEntry(0, 1, null, new Image[] { descImage }, 0);
				item.setEntry(1, 1, desc, (Image[]) null, 0);
				
			} else {
				item.setEntry(0, 1, desc, (Image[]) null, 0);
			}
			
			item.softKeys[0] = 34;
			item.softKeys[1] = 5;
			// Each item's width is reduced by the arrow space, so the arrows fit beside it.
			item.setSize(GameResources.getCanvasWidth() - arrowWidth, GameResources.getScreenHeight(), false);
			MenuLoader.menuItems[count] = item;
			count++;
		}
		
		// initialize utility menus
		String title = GameResources.readString(1703938);
		// The exit and help menus share one title and differ only in their single text entry.
		MenuLoader.exitMenu = new Menu();
		MenuLoader.exitMenu.init(1, 1, 0);
		MenuLoader.exitMenu.setTitle(title, (Image) null, 1);
		MenuLoader.exitMenu.setEntry(0, 1, GameResources.readString(7077888), (Image[]) null, 0);
		MenuLoader.exitMenu.softKeys[0] = 1;
		MenuLoader.exitMenu.setSize(GameResources.getCanvasWidth(), GameResources.getScreenHeight(), false);
		
		MenuLoader.helpMenu = new Menu();
		MenuLoader.helpMenu.init(1, 1, 0);
		MenuLoader.helpMenu.setTitle(title, (Image) null, 1);
		MenuLoader.helpMenu.setEntry(0, 1, GameResources.readString(7077889), (Image[]) null, 0);
		MenuLoader.helpMenu.softKeys[0] = 1;
		MenuLoader.helpMenu.setSize(GameResources.getCanvasWidth(), GameResources.getScreenHeight(), false);
	}
}
