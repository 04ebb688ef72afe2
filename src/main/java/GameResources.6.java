/*
 * A Nokia full-screen canvas whose static members hold the shared drawing state and helpers for a
 * tile game. It provides integer and 16.16 fixed-point math, and paints cells, tiles, actors, the
 * cursor and direction buttons from sprites. It also runs a queued slide-in message banner, caches
 * a tiled background, draws digits and times, animates particles, and parses level bytes into
 * slots of an Object[] game array, with game[10] used as an int header. Screen size comes from the
 * single instance through initScreen. initScreen must run before the actor-list or message
 * methods, because it creates their Vectors and the message state; fonts are set once through
 * setFonts.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

	/**
	 * All members are static; the one canvas instance is only read for its width and height.
	 */
	public final class GameResources extends FullCanvas implements PlayerListener
	{
		
		// Static members
		
		private static Image LogoImage;
		
		private static Image IconImage;

		private static Font font;

		private static boolean musicPlayed;

		private static GameResources instance;

		private static Player music;

		private static String text;

		private static byte[] bytes;

		private static String[][] textTable;

		private static String[] textLines;

		public static int[] publicTable;

		private static int[] workTable;

		private static int[] spareTable;

		public static int layoutMode;

		public static boolean hasExtraLayer;
		
		/**
		 * Generator state for nextRandom, replaced on every call.
		 */
		private static int rand;
		
		// direction index to direction deltas
		public static final int deltaX[] = { 0, 1, 0, -1, 0, 0 };
		/**
		 * Paired with deltaX, with screen y growing downward: index 0 is (0,-1), 1 is (1,0), 2 is
		 * (0,1) and 3 is (-1,0). Indices 4 and 5 repeat (0,-1), so drawActor and fillActorPos can
		 * index both tables with any direction from 0 to 5.
		 */
		public static final int deltaY[] = { -1, 0, 1, 0, -1, -1 };
				
		public static Object[][] fonts;

		/**
		 * Actor list: each element is an Object[] pair {Actor, int[10]} built by addActor, and
		 * callers address entries by their Vector position.
		 */
		public static Vector wingRectListener;

		public static Vector messageQueue;

		private static String[] messageLines;

		// 0 x (fixed point), 1 text y, 2 timer, 3 state, 4 line count, 5 bar count, 6 line height, 7 bar y
		private static int[] messageState;

		/**
		 * Its offsets shift every cell, tile and shadow drawn by drawCell, drawTile and drawActor.
		 */
		public static Style aniSprite;
		private static Style reverseaniSprite;
		private static Style maniSprite;
		private static Style danSprite;
		private static Style j2Sprite;
		private static Style shadowSprite;
		private static Style fadingShadowSprite;
		private static Style mirroraniSprite;
		private static Style iSprite;
		private static Style mSprite;
		private static Style cursorSprite;
		private static Style heroSprite;
		public static Style ninjaSprite;
		public static Style nButtonSprite;
		public static Style n1ButtonSprite;
		private static Style buttonSprite;
		public static Style wingRECtSprite;
		private static Style digitSprite;
		private static Style overlaySprite;
		private static Style panelSprite;
		private static Style ufoTiles;

		/**
		 * Vertical pitch of message bars and lines; it must be non-zero before updateMessage
		 * dequeues a message, since the bar count divides by it.
		 */
		public static int rowHeight;

		public static int xScreenWidth;
		public static int yScreenHeight;

		private static int selectedIndex3; 

		// particles
		private static int[] particleX;
		private static int[] particleY;
		private static int[] particleDelay;
		private static int[] particleAnim;
		private static Style[] particleSprites;

		// cached tiled background
		private static int tiledHeight;
		private static Image tiledImage;
		private static Graphics tiledGraphics;

		private static String[] digitStrings;
		
		// linear congruential generator
		public static int nextRandom( int range )
		{
			// The state stays in 0..714024 because 1366 * 714024 + 150889 fits in an int, and the
			// result is then reduced into 0..range-1. A range of 0 throws ArithmeticException.
			// Example from state 0: the new state is 150889 and nextRandom(3) returns 150889 % 3 =
			// 1.
			return abs( rand = ( 1366 * rand + 150889 ) % 714025 ) % range;
		}

		public static final int min( int a1, int a2 )
		{
			if ( a1 < a2 )
			{
				return a1;
			}
			return a2;
		}

		public static final int max( int a1, int a2 )
		{
			if ( a1 > a2 )
			{
				return a1;
			}
			return a2;
		}

		public static final int abs( int a1 )
		{
			if ( a1 >= 0 )
			{
				return a1;
			}
			return -a1;
		}

		// 16.16 fixed point
		
		private static int fixedMul( int a1, int a2 )
		{
			// Drops 8 fractional bits from each operand so the product lands back in 16.16 without
			// overflow. Example: 0x8000 (0.5) times 0x20000 (2.0) gives 0x80 * 0x200 = 0x10000
			// (1.0). An operand below 0x100 counts as zero.
			return ( a1 >> 8 ) * ( a2 >> 8 );
		}

		public static final int fixedToInt( int a1 )
		{
			// Rounds toward zero for negatives, where a plain shift would floor: -0x18000 (-1.5)
			// gives -1 here, but -2 with >> 16.
			if ( a1 < 0 )
			{
				return -( -a1 >> 16 );
			}
			return a1 >> 16;
		}

		public static final int intToFixed( int a1 )
		{
			// Only magnitudes up to 32767 fit in the 16 integer bits.
			if ( a1 < 0 )
			{
				return -( -a1 << 16 );
			}
			return a1 << 16;
		}
		
		public static final void setFonts( Object[][] f )
		{
			// Only the first call takes effect, and f must have at least two rows. Row 0 and row 1
			// become the small and normal font slots read by pageWidth, drawText and textWidth.
			if ( fonts == null )
			{
				fonts = new Object[2][];
				fonts[0] = f[0];
				fonts[1] = f[1];
			}
		}
		
		
		public static void updateLayers( int t )
		{
			// The hero sprite is advanced only in extra-layer mode, which matches the sprite
			// drawCursor paints.
			ninjaSprite.advance( t );
			nButtonSprite.advance( t );
			n1ButtonSprite.advance( t );
			buttonSprite.advance( t );
			if ( hasExtraLayer )
				heroSprite.advance( t );
		}
		
		private static void initScreen()
		{
			// Must run after instance is assigned; the message and actor methods below assume the
			// Vectors and messageState created here.
			xScreenWidth = instance.getWidth();
			yScreenHeight = instance.getHeight();
			
			// No valid index equals -1, so the first setSelected call always restarts the cursor
			// animation.
			selectedIndex3 = -1;
						
			if ( wingRectListener == null )
			{
				wingRectListener = new Vector();
			}
			else
			{
				wingRectListener.removeAllElements();
			}

			messageQueue = new Vector();
			messageState = new int[ 8 ];
			// State 3 is idle, so the first updateMessage call looks in the queue.
			messageState[ 3 ] = 3;
		}
		
		public static final void drawCell( Graphics g, int x, int y, int cell, boolean bl )
		{
			// Bits 4-5 pick a group of 13 animations and the low nibble (1..13) picks within it.
			// Example: cell 0x25 is group 2 with value 5, giving animation 2 * 13 + 4 = 30.
			int c = ( ( cell & 0x30 ) >> 4 ) * 13 + ( ( cell & 0xf ) - 1 );
			x += aniSprite.anchorX();
			y += aniSprite.anchorY();
			if ( bl )
			{
				reverseaniSprite.setState( c, 0, true );
				reverseaniSprite.draw( g, x, y );
				return;
			}
			aniSprite.setState( c, 0, true );
			aniSprite.draw( g, x, y );
		}
		
		public static void setBlinkFrame( int frame )
		{
			danSprite.setState( frame, 0, true );
			maniSprite.setState( frame, 0, true );
			j2Sprite.setState( frame, 0, true );
		}
		
		/**
		 * Tile 18 draws the actor sprite, 14 draws mSprite, and 0..13 select a frame. Tiles 15-17
		 * and above 18 draw nothing. bl picks the alternate sprite set.
		 */
		public static final void drawTile( Graphics g, int x, int y, int tile, boolean bl )
		{
			x += aniSprite.anchorX(); 
			y += aniSprite.anchorY(); 
			
			if ( tile == 18 )	// actor tile
			{
				if ( bl )
				{
					danSprite.draw( g, x, y );
					return;
				}
				maniSprite.draw( g, x, y );
				return;
			}
			
			if ( tile < 15 )
			{
				if ( tile == 14 )	// cancel
				{
					mSprite.draw( g, x, y );
					return;
				}
				if ( bl )
				{
					iSprite.setFrame( tile );
					iSprite.draw( g, x, y );
					return;
				}
				mirroraniSprite.setFrame( tile );
				mirroraniSprite.draw( g, x, y );
			}
		}
		
		/**
		 * h is a 16.16 fraction clamped to 1.0, and bab measures it from the other end. When 3h -
		 * 0.5 has integer part 2 (h at least 54614), w is drawn as a cell code. Otherwise j2Sprite
		 * shows frame 1 above one half and frame 0 at or below it, 8 px lower. Example: h = 60000
		 * gives F = 147232, whose integer part 2 selects drawCell; h = 40000 gives 1, so frame 1
		 * is drawn.
		 */
		public static final void drawBar( Graphics g, int x, int y, int w, int h, boolean bab )
		{	
			if ( h > 65536 ) h = 65536;				// clamp
				
			if ( bab )
				h = 65535 - h;

			int F;
			if ( ( ( F = h * 3 - 32768 ) < 0 ? -1 : fixedToInt( F ) ) == 2 )
			{
				drawCell( g, x, y, w, false );
				return;
			}

			y += 8;

			if ( h > 32768 )
			{
				j2Sprite.setFrame( 1 );
			}
			else
			{
				j2Sprite.setFrame( 0 );
			}

			j2Sprite.draw( g, x + j2Sprite.anchorX(), y + j2Sprite.anchorY() );
		}
		
		/**
		 * An actor with segments is drawn along its direction, and an empty actor falls back to a
		 * single tile.
		 */
		public static final void drawActor( Graphics g, int x, int y, Actor actor, int direction, int tile, boolean bl, boolean moving )
		{
			if ( actor.length > 0 )
			{
				switch ( direction )
				{
					case 0:
					case 1:
					case 2:
					case 3:
					{
						// For directions 0-3, segment i sits offset(i) px from (x, y) along the
						// direction. The first movingLength segments use the actor tile and the
						// rest use their own cells.
						int front = actor.movingLength;
						int back = actor.length;

						for ( int i = 0; i < back; i++ )
						{
							int r = actor.offset( i );
							
							int REALX, REALY;
							REALX = x + deltaX[ direction ] * r;
							REALY = y + deltaY[ direction ] * r;
							if ( i < front )
							{
								drawTile( g, REALX, REALY, 18, bl );	// moving actor
							}
							else 
							{
								drawCell( g, REALX, REALY, actor.cells[ i ], bl );	// static actor
							}
						}
						break;
					}
					
					case 4:
					case 5:
					{
						// Directions 4 and 5 lift the head offset(-1) px upward. Direction 4 shows
						// the head cell unless every segment is moving, and direction 5 always
						// shows the actor tile.
						int m = actor.offset( -1 );

						if ( direction != 5 && actor.movingLength != actor.length )
						{
							drawCell( g, x, y - m, actor.headCell(), bl );
						}
						else
						{
							drawTile( g, x, y - m, 18, bl );	// moving actor
						}
						// A shadow is drawn only while the head is lifted, 31 px below the raised
						// head position; a fading actor uses the other shadow sprite.
						if ( m > 0 )
						{
							if ( actor.fading )
							{
								fadingShadowSprite.draw( g, x + aniSprite.anchorX(), y + aniSprite.anchorY() - m + 31 );	// fading
								return;
							}
							shadowSprite.draw( g, x + aniSprite.anchorX(), y + aniSprite.anchorY() - m + 31 );
							return;
						}
						break;
					}

					default:
						break;
				}
				return;
			}
		
			// A negative tile draws nothing; a non-moving actor uses the same sprite set as bl.
			if ( tile >= 0 )
			{
				drawTile( g, x, y, tile, bl || !moving );
			}
		}
		
		public static final void drawCursor( Graphics g, int x, int y )
		{
			if ( hasExtraLayer )
			{
				heroSprite.draw( g, x + heroSprite.anchorX(), y );
				return;
			}
			cursorSprite.draw( g, x + cursorSprite.anchorX(), y );
		}

		/**
		 * The animation restarts only on a change of index, so calling this every frame keeps the
		 * cursor animation running.
		 */
		public static final void setSelected( int index )
		{
			if ( index != selectedIndex3 )
			{
				if ( hasExtraLayer )
				{
					heroSprite.setState( index, -1, true );
				}
				else
				{
					cursorSprite.setState( index, 0, true );
				}
			}
			selectedIndex3 = index;
		}
	
		public static final void drawActorAt( Graphics g, Actor a2, boolean mirror )
		{
			// The actor's fading flag selects the sprite set, and mirror is passed as the moving
			// flag.
			drawActor( g, a2.x, a2.y, a2, a2.direction, a2.tile, a2.fading, mirror );
		}
		
		/**
		 * Writes the point offset(jAdvance) px from the actor origin into a2[offset] and
		 * a2[offset+1]. A negative jAdvance means the actor's full length, which gives the far
		 * end.
		 */
		public static final void fillActorPos( int[] a2, int offset, Actor a2a, int jAdvance )
		{
			a2[ offset ] = a2a.x;
			a2[ offset + 1 ] = a2a.y;
		
			if ( jAdvance < 0 )
			{
				jAdvance = a2a.length;
			}
		
			// Any other direction leaves just the origin. Directions 4 and 5 step upward like
			// direction 0.
			if ( a2a.direction >= 0 && a2a.direction <= 5 )
			{
				int r = a2a.offset( jAdvance );
				a2[ offset ] += deltaX[ a2a.direction ] * r;
				a2[ offset + 1 ] += deltaY[ a2a.direction ] * r;
			}
		}
		
		public static final void fillActorEnd( int[] a2, int offset, Actor a2a, int jAdvance )
		{
			// Same as fillActorPos, but jAdvance goes to offset unchanged, even when negative.
			a2[ offset ] = a2a.x;
			a2[ offset + 1 ] = a2a.y;
				
			if ( a2a.direction >= 0 && a2a.direction <= 5 )
			{
				int r = a2a.offset( jAdvance );
				a2[ offset ] += deltaX[ a2a.direction ] * r;
				a2[ offset + 1 ] += deltaY[ a2a.direction ] * r;
			}
		}
				
		/**
		 * Draws value as four zero-padded digits. On short screens (323 plus a line height
		 * exceeding the height), the digits go at x = 1, and in the small font when their width
		 * reaches Board.originX + originY. Otherwise they are centered. In layout mode 1 the y
		 * position drops below one line of the chosen font, so a 14 px font gives y = 18.
		 */
		public static final void drawMessage( Graphics g, int value )
		{	
			int melfont = 1;
			int song_width = textWidth( "0000" );
			boolean isGlobal;
			isGlobal = ( 323 + pageWidth( 1 ) > yScreenHeight );
			if ( isGlobal && ( song_width + 1 >= Board.originX + Board.originY ) )
				melfont = 0;
			int x = isGlobal ? 1 : ( instance.getWidth() - song_width ) / 2;
			int step = 4;
			if ( layoutMode == 1 )
				step = 4 + pageWidth( melfont );
						
			drawDigits( g, fonts[ melfont ], value, 4, x, step, true );
		}
		
		/**
		 * Returns the line height of font slot no_f, which sizes every text row and bar here.
		 */
		public static final int pageWidth( int no_f )
		{
			return Menu.fontHeight( fonts[ no_f ] );
		}
		
		public static final void drawText( Graphics g, String aString, int x, int y, int melfont )
		{
			Menu.drawString( fonts[ melfont ], g, aString, x, y, Graphics.TOP | Graphics.LEFT );
		}
		
		private static int textWidth( String aString )
		{
			return Menu.stringWidth( fonts[ 1 ], aString );
		}
		
		public static final void drawBackground( Graphics g )
		{
			Menu.fillGradient( g, 0, 0, xScreenWidth, yScreenHeight, 16431190, 16435581, 3 );
		}
		
		public static final void drawDirection( Graphics g, int x, int y, byte d )
		{
			if ( d == 0 )
			{
				x += nButtonSprite.anchorX();
				y += nButtonSprite.anchorY();
				nButtonSprite.draw( g, x, y );
				return;
			}

			if ( d == 1 )
			{
				x += ninjaSprite.anchorX();
				y += ninjaSprite.anchorY();
				ninjaSprite.draw( g, x, y );
				return;
			}

			if ( d == 2 )
			{
				x += n1ButtonSprite.anchorX();
				y += n1ButtonSprite.anchorY();
				n1ButtonSprite.draw( g, x, y );
				return;
			}
			
			if ( d == 3 )
			{
				x += buttonSprite.anchorX();
				y += buttonSprite.anchorY();
				buttonSprite.draw( g, x, y );
			}
		}
		
		/**
		 * Draws a filled box with a one-pixel outline at the actor origin plus (12, 25), with
		 * digit frame i - 1 inside, so i counts from 1.
		 */
		public static final void drawSlot( Graphics g, Actor a2, int i )
		{
			int x = a2.x + 12;
			int y = a2.y + max( 25, 16 );
			
			g.setColor( 0xffffff );
			g.fillRect( x - 1, y - 1, 16, 14 );
			g.setColor( 0xaaaaaa );
			g.drawRect( x - 2, y - 2, 17, 15 );
			
			digitSprite.setFrame( i - 1 );
			digitSprite.draw( g, x + 7, y + 6 );
		}
		
		/**
		 * points[1] is the start time, (points[2], points[3]) the start and (points[4], points[5])
		 * the end. The result is always written to r[0] and r[1]. Example: start time 100, slice
		 * 200, t = 200 and x from 0 to 50 give time 100 and x = (0 * 100 + 50 * 100) / 200 = 25.
		 */
		public static final void lerpPoint( int[] r, int offset, int[] points, int t, int slice )
		{
			// time before slide
			
			int time = t - points[ 1 ];
			
			if ( time < 0 )
			{
				// start values
				
				r[ 0 ] = points[ 2 ];
				r[ 1 ] = points[ 3 ];
				return;
			}

			if ( time < slice )
			{
				int time1 = slice - time;	// inverse time
				
				r[ 0 ] = ( points[ 2 ] * time1 + points[ 4 ] * time ) / slice;
				r[ 1 ] = ( points[ 3 ] * time1 + points[ 5 ] * time ) / slice;
				return;
			}

			// end values
			r[ 0 ] = points[ 4 ];
			r[ 1 ] = points[ 5 ];
		}
		
		/**
		 * a3 holds a 16.16 position and a4 an integer target. Each call moves 0.2 (0x3333) of the
		 * remaining offset plus cs relative to the larger axis gap, and snaps once that fraction
		 * reaches 1.0. Example: dX = 10 px (0xA0000) and cs = 0x20000 give 51 << 8 = 13056, so
		 * delta = 26163 and the step is 102 * 2560 = 261120, about 3.98 px.
		 */
		public static final void moveToward( int[] a3, int[] a4, int by, int cs )
		{
			// target position
			
			int tX2 = intToFixed( a4[ 0 ] );
			int tY2 = intToFixed( a4[ 1 ] );
			
			// delta
			
			int dX = tX2 - a3[ 0 ];
			int dY = tY2 - a3[ 1 ];

			int dXA = abs( dX );
			int dYA = abs( dY );
			
			int diff = ( dXA > dYA ) ? dXA : dYA;
			
			int delta = 0x3333 + ( diff == 0 ? Integer.MAX_VALUE : ( cs << 8 ) / diff << 8 );
						
			if ( delta >= 0x10000 )
			{
				a3[ 0 ] = tX2;
				a3[ 1 ] = tY2;
				return;
			}

			a3[ 0 ] += fixedMul( delta, dX );
			a3[ 1 ] += fixedMul( delta, dY );
		}

		public static final void clearActors()
		{
			// A banner already showing keeps running, since messageState is untouched.
			wingRectListener.removeAllElements();
			messageQueue.removeAllElements();
		}

		public static final boolean hasActors()
		{
			if ( wingRectListener.size() > 0 )
			{
				return true;
			}
			return false;
		}

		public static final int addActor()
		{
			// New actors face direction 2. The returned index moves down by one for every earlier
			// entry later removed with removeActor.
			Actor actor = new Actor();
			actor.direction = 2;
			int[] data = new int[ 10 ];
			Object[] entry = { actor, data };
			wingRectListener.addElement( entry );
			return wingRectListener.size() - 1;
		}

		public static final void removeActor( int index )
		{
			wingRectListener.removeElementAt( index );
		}

		public static final Actor getActor( int index )
		{
			return (Actor) ( (Object[]) wingRectListener.elementAt( index ) )[ 0 ];
		}

		public static final int[] getActorData( int index )
		{
			return (int[]) ( (Object[]) wingRectListener.elementAt( index ) )[ 1 ];
		}

		public static final boolean isMessageActive()
		{
			// A message counts as active while one is queued or the banner is not idle.
			if ( messageQueue.size() <= 0 && messageState[ 3 ] >= 3 )
			{
				return false;
			}
			return true;
		}

		public static void addMessage( String[] lines )
		{
			messageQueue.addElement( lines );
		}

		// slides a message in, holds it, slides it out, then takes the next queued one
		public static boolean updateMessage( int t )
		{
			// States run 0 (slide in), 1 (hold), 2 (slide out) and 3 (idle or dequeue).
			// messageState[0] is x scaled by 256, and the method returns true only while a banner
			// is moving or held.
			switch ( messageState[ 3 ] )
			{
				case 0:
					// scaleTime turns the screen-relative speed into scaled pixels. A 240 px
					// screen and t = 20 add 2560, which is 10 px.
					messageState[ 0 ] += scaleTime( 500, t );
					if ( messageState[ 0 ] >> 8 > 0 )
					{
						messageState[ 0 ] = 0;
						messageState[ 3 ] = 1;
					}
					return true;

				case 1:
					messageState[ 2 ] += t;
					// Holds until the accumulated milliseconds pass 2000.
					if ( messageState[ 2 ] > 2000 )
					{
						messageState[ 3 ] = 2;
					}
					return true;

				case 2:
					messageState[ 0 ] += scaleTime( 500, t );
					if ( messageState[ 0 ] >> 8 > xScreenWidth )
					{
						messageState[ 3 ] = 3;
						return false;
					}
					return true;

				case 3:
					if ( messageQueue.size() > 0 )
					{
						// The lines are copied, so later changes to the queued array do not affect
						// the banner.
						String[] lines = (String[]) messageQueue.elementAt( 0 );
						int length = lines.length;
						messageLines = new String[ length ];
						for ( int i = 0; i < length; i++ )
						{
							messageLines[ i ] = lines[ i ];
						}
						messageQueue.removeElementAt( 0 );
						// Starts one full screen width left of the screen.
						messageState[ 0 ] = -xScreenWidth << 8;
						messageState[ 4 ] = messageLines.length;
						messageState[ 6 ] = pageWidth( 1 );
						int textHeight = messageState[ 6 ] * messageState[ 4 ];
						// The bar count rounds up. Example: 3 lines of 14 px make 42, which at
						// rowHeight 16 is 2 bars plus a remainder, so 3 bars.
						messageState[ 5 ] = textHeight / rowHeight;
						if ( textHeight % rowHeight > 0 )
						{
							messageState[ 5 ]++;
						}
						// Centers the bars and the text block separately. When they start on the
						// same row, the text moves 8 px down.
						messageState[ 7 ] = ( yScreenHeight - rowHeight * messageState[ 5 ] ) / 2;
						messageState[ 1 ] = ( yScreenHeight - messageState[ 6 ] * messageState[ 4 ] ) / 2;
						if ( messageState[ 7 ] == messageState[ 1 ] )
						{
							messageState[ 1 ] += 8;
						}
						messageState[ 2 ] = 0;
						messageState[ 3 ] = 0;
					}
					break;

				default:
					break;
			}
			return false;
		}

		public static void drawMessageBox( Graphics g )
		{
			// Bars span the screen width at rowHeight spacing, and each line is centered, then
			// shifted by the slide x.
			if ( messageState[ 3 ] < 3 )
			{
				int x = messageState[ 0 ] >> 8;
				for ( int i = 0; i < messageState[ 5 ]; i++ )
				{
					fillBar( g, x, messageState[ 7 ] + rowHeight * i, xScreenWidth );
				}
				for ( int i = 0; i < messageState[ 4 ]; i++ )
				{
					int lineX = ( xScreenWidth - textWidth( messageLines[ i ] ) ) / 2 + x;
					drawText( g, messageLines[ i ], lineX, messageState[ 1 ] + rowHeight * i, 1 );
				}
			}
		}

		public static String[] wrapText( String s, int width )
		{
			return Menu.wrapText( s, fonts[ 1 ], width );
		}
	
		public static void drawBackgroundTileSet( Graphics g, int y, int h )
		{
			// h is rounded down to whole tile rows. The cached image is rebuilt only when that
			// rounded height changes and is then drawn at y.
			ufoTiles.setState( 1, 0, true );
			int height = ufoTiles.getHeight();
			int width = ufoTiles.getWidth();
			int rows = h / height;
			int tiled = rows * height;
			if ( tiledHeight != tiled )
			{
				// rebuild the cached background image
				tiledImage = Image.createImage( xScreenWidth, tiled );
				tiledGraphics = tiledImage.getGraphics();
				int ty = 0;
				for ( int row = 0; row < rows; row++ )
				{
					for ( int tx = 0; tx < xScreenWidth; tx += width )
					{
						ufoTiles.draw( tiledGraphics, tx, ty );
					}
					ty += height;
				}
			}
			g.drawImage( tiledImage, 0, y, Graphics.TOP | Graphics.LEFT );
			tiledHeight = tiled;
		}

		public static void drawBackgroundTiles( Graphics g, int y, int h )
		{
			drawBackgroundTileSet( g, y, h );
		}

		private static void fillBar( Graphics g, int x, int y, int w )
		{
			// A bar is exactly one text line tall.
			g.setColor( 10704172 );
			g.fillRect( x, y, w, pageWidth( 1 ) );
		}

		public static void fillLine( Graphics g, int y )
		{
			g.setColor( 10695763 );
			g.fillRect( 0, y, xScreenWidth, pageWidth( 1 ) );
		}
		
		public static void setWingFrame( int i )
		{
			wingRECtSprite.setState( i, -1, true );
		}

		public static void stepWing( int i )
		{
			wingRECtSprite.advance( i );
		}

		public static void drawWing( Graphics g, int i, int i1 )
		{
			wingRECtSprite.draw( g, i, i1 );
		}
		
		private static int centerX( String s )
		{
			return ( xScreenWidth - Menu.stringWidth( fonts[ 1 ], s ) ) / 2;
		}

		// draws value right to left; digits == -1 draws until the value is exhausted
		private static void drawDigits( Graphics g, Object[] font, int value, int digits, int x, int y, boolean padded )
		{
			// Digits are drawn from the right edge leftward, least significant first, so a fixed
			// count pads with zeros. Example: value 42 with 4 digits shows 0042. digitStrings is
			// indexed by digit value, so value must be non-negative.
			int count = 0;
			boolean done = false;
			int px = x + Menu.stringWidth( font, "0" ) * digits;
			int shown = digits;
			while ( !done )
			{
				px -= Menu.stringWidth( font, "0" );
				if ( shown > count )
				{
					Menu.drawString( font, g, digitStrings[ value % 10 ], px, y, Graphics.TOP | Graphics.LEFT );
				}
				else
				{
					Menu.drawString( font, g, " ", px, y, Graphics.TOP | Graphics.LEFT );
				}
				value /= 10;
				count++;
				if ( digits == -1 )
				{
					done = value == 0;
					continue;
				}
				done = digits == count;
			}
		}

		private static void drawTime( Graphics g, Object[] font, int millis, int x, int y )
		{
			// Caps the time at 3599000 ms, which is 59:59. Example: 125000 ms gives minutes 2 and
			// seconds 5, shown as 02:05.
			if ( millis > 3599000 )
			{
				millis = 3599000;
			}
			int seconds = millis / 1000;
			int minutes = seconds / 60;
			int secs = seconds % 60;
			int digitWidth = Menu.stringWidth( font, "0000" ) / 4;
			int colonWidth = Menu.stringWidth( font, ":" );
			drawDigits( g, font, minutes, 2, x, y, true );
			// Puts the colon 2.5 digit widths right of x, with the seconds just after it.
			int colonX = x + ( ( digitWidth << 1 ) + digitWidth / 2 );
			Menu.drawString( font, g, ":", colonX, y, Graphics.TOP | Graphics.LEFT );
			drawDigits( g, font, secs, 2, colonX + colonWidth, y, true );
		}

		// "hh:mm:ss" or "mm:ss" (capped at 99:99)
		private static String formatTime( int millis, boolean withHours )
		{
			// Example: 3725000 ms with hours gives 01:02:05. Without hours, 100 minutes or more
			// show 99:99.
			int seconds = millis / 1000;
			int minutes = seconds / 60;
			int secs = seconds % 60;
			char[] cs;
			if ( withHours )
			{
				int hours = minutes / 60;
				int mins = minutes - hours * 60;
				cs = new char[ 8 ];
				cs[ 0 ] = (char) ( '0' + hours / 10 );
				cs[ 1 ] = (char) ( '0' + hours % 10 );
				cs[ 2 ] = ':';
				cs[ 3 ] = (char) ( '0' + mins / 10 );
				cs[ 4 ] = (char) ( '0' + mins % 10 );
				cs[ 5 ] = ':';
				cs[ 6 ] = (char) ( '0' + secs / 10 );
				cs[ 7 ] = (char) ( '0' + secs % 10 );
			}
			else
			{
				if ( minutes >= 100 )
				{
					minutes = 99;
					secs = 99;
				}
				cs = new char[ 5 ];
				cs[ 0 ] = (char) ( '0' + minutes / 10 );
				cs[ 1 ] = (char) ( '0' + minutes % 10 );
				cs[ 2 ] = ':';
				cs[ 3 ] = (char) ( '0' + secs / 10 );
				cs[ 4 ] = (char) ( '0' + secs % 10 );
			}
			return new String( cs );
		}

		private static void spawnParticles()
		{
			// Refills every slot whose animation is -1, with animation 0-2, a 1000-2999 ms start
			// delay and a random on-screen position. The particle arrays must hold 20 entries.
			for ( int i = 0; i < 20; i++ )
			{
				if ( particleAnim[ i ] == -1 )
				{
					particleAnim[ i ] = nextRandom( 3 );
					particleDelay[ i ] = nextRandom( 2000 ) + 1000;
					particleX[ i ] = nextRandom( xScreenWidth );
					particleY[ i ] = nextRandom( yScreenHeight );
					particleSprites[ i ].setState( particleAnim[ i ], 1, true );
				}
			}
		}

		private static void updateParticles( int t )
		{
			// A particle waits out its delay, then animates. When it finishes, its slot is freed
			// and refilled at once.
			for ( int i = 0; i < 20; i++ )
			{
				if ( particleDelay[ i ] > 0 )
				{
					particleDelay[ i ] -= t;
				}
				else
				{
					particleSprites[ i ].advance( t );
					if ( particleSprites[ i ].isDone() )
					{
						particleAnim[ i ] = -1;
						spawnParticles();
					}
				}
			}
		}

		public static int scaleTime( int factor, int t )
		{
			// factor is pixels per second on a 240 px wide screen. The result, scaled to the real
			// width and by 256, is the distance for t ms.
			return ( ( factor * xScreenWidth / 240 ) << 8 ) * t / 1000;
		}

		/**
		 * Resets game[0] flags and the game[10] header, then parses the level bytes. Byte 0 is the
		 * count of big-endian shorts that start at byte 2 (into game[1]). After one skipped byte
		 * come the definition, column and pair counts, then that many bytes (game[8]) and that
		 * many shorts (game[2]). A final byte goes to header[1].
		 */
		public static void loadLevel( Object[] game, int n, GameListener listener )
		{
			// reset

			game[ 0 ] = new boolean[ 4 ];
			game[ 10 ] = new int[ 12 ];

			((int[]) game[ 10 ])[ 0 ] = -1;
			((int[]) game[ 10 ])[ 1 ] = -1;

			game[ 16 ] = listener;

			// load level

			byte[] data = readLevelData( n );
			game[ 7 ] = data;
			int count = data[ 0 ] & 0xff;
			int pos = 2;
			game[ 1 ] = new short[ count ];
			for ( int i = 0; i < count; i++ )
			{
				((short[]) game[ 1 ])[ i ] = (short) ( ( data[ pos++ ] & 0xff ) << 8 | data[ pos++ ] & 0xff );
			}
			pos++;
			int defs = data[ pos++ ] & 0xff;
			((int[]) game[ 10 ])[ 2 ] = defs;
			((int[]) game[ 10 ])[ 3 ] = ((int[]) game[ 10 ])[ 2 ];
			int columns = data[ pos++ ] & 0xff;
			((int[]) game[ 10 ])[ 4 ] = columns;
			((int[]) game[ 10 ])[ 5 ] = ((int[]) game[ 10 ])[ 3 ] + ((int[]) game[ 10 ])[ 4 ];
			int pairs = data[ pos++ ] & 0xff;
			int total = ((int[]) game[ 10 ])[ 2 ] + ((int[]) game[ 10 ])[ 4 ] + pairs;
			game[ 8 ] = new byte[ total ];
			for ( int i = 0; i < total; i++ )
			{
				((byte[]) game[ 8 ])[ i ] = data[ pos++ ];
			}
			game[ 2 ] = new short[ total ];
			for ( int i = 0; i < total; i++ )
			{
				((short[]) game[ 2 ])[ i ] = (short) ( ( data[ pos++ ] & 0xff ) << 8 | data[ pos++ ] & 0xff );
			}
			((int[]) game[ 10 ])[ 1 ] = data[ pos ] & 0xff;
			game[ 15 ] = new Menu[ ((int[]) game[ 10 ])[ 2 ] ];
			game[ 12 ] = new short[ ((int[]) game[ 10 ])[ 2 ] ][];
			game[ 13 ] = new short[ ((int[]) game[ 10 ])[ 4 ] ][];
			game[ 14 ] = new short[ pairs ][];
			game[ 9 ] = new byte[ ((int[]) game[ 10 ])[ 2 ] ];

			// columns and pairs follow the definitions
			int index = ((int[]) game[ 10 ])[ 2 ];
			int c = 0;
			while ( c < ((int[]) game[ 10 ])[ 4 ] )
			{
				readColumnFlags( game, index );
				c++;
				index++;
			}
			int p = 0;
			while ( p < pairs )
			{
				readPairFlags( game, index );
				p++;
				index++;
			}
			game[ 5 ] = new short[ ((int[]) game[ 10 ])[ 2 ] + pairs + ((int[]) game[ 10 ])[ 4 ] ];
			((int[]) game[ 10 ])[ 6 ] = 0;
			((boolean[]) game[ 0 ])[ 1 ] = false;
		}

		public static final void resetLevel( Object[] game )
		{
			// Releases items from the last definition down to 0.
			int j = ((int[]) game[ 10 ])[ 2 ];
			
			while ( --j >= 0 )
			{
				releaseItem( game, j );
			}

			// header[0] is copied into header[1] only when [1] is unset (-1), and header[0] is
			// then cleared.
			if ( ((int[]) game[ 10 ])[ 1 ] == -1 )
			{
				((int[]) game[ 10 ])[ 1 ] = ((int[]) game[ 10 ])[ 0 ];
			}
			
			((int[]) game[ 10 ])[ 0 ] = -1;
				
			game[ 11 ] = null;
			
			((boolean[]) game[ 0 ])[ 2 ] = false;
		}

		public static final boolean hasMoreSteps( Object[] game, int offset )
		{
			// True only while offset is below the definition count in header[2].
			if ( offset < ((int[]) game[ 10 ])[ 2 ] )
			{
				return true;
			}
			
			return false;
		}
	}
