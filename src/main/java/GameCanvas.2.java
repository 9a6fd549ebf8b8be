import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
	public static long	startTime			= 0;
	
	public static int	frameDelay			= 18;
	public static int	lastKeyCode			= -1;
	public static boolean enabled			= false;
	public static boolean bossFight			= false;
	public static boolean flashing			= false;
	public static boolean bossDefeated		= false;
	public static Sprite activeSprite		= null;
	public static long	startTime2;
	public static boolean autoPilot			= false;
	public static String statusText			= "";
	public static String debugText			= "";
	public static int	screenOffsetY;
	public static Image	frameImages[];
	public static Image	logoImage;
	public static long	lastUpdate			= 0;
	public static long	keyState			= 0;
	public static long	elapsed				= 0;
	public static long	keysReleased		= 0;
	private static int	animationStep		= 0;
	public static int	gameState			= 77;
	public static final String[] highScoreNames = new String[5];
	public static int	cameraY2;
	public static int	scrollSpeed;
	public static int	countC;
	public static short	playerDirection;
	
	
	public static short	score2;
	public static short	playerFrame;
	public static short	spawnTimer;
	public static short	currentLevel;
	public static short	currentStage		= -1;
	/**
	 * The background is drawn once into this 128x128 buffer.
	 */
	public static Image	backBuffer			= Image.createImage( 128, 128 );
	public static boolean backgroundDirty;
	public static final short stageEnemyTables[][] =
	{tilesetA, levelCodes, tilesetC, tilesetD, tilesetE, tilesetF, tilesetG, tilesetH, tilesetI, tilesetJ
			, tilesetK};
	public static final byte doorPairs[][] =
	{ {1, 1}, {1, 2}, {2, 1}, {2, 2}, {3, 0}, {4, 1}, {4, 2}, {5, 1}, {5, 2}, {6, 1}, {6, 2} };
	public static final short animationFrames[] =
	{23, 35, 37, 36, 54, 10};
	public static final short gridOffsets[] =
	{0, 267, 534, 1313, 3873};                           // Grid1.bin
	/**
	 * Indexed by currentLevel, like doorPairs and stageEnemyTables.
	 */
	public static final byte levelGridIndex[] =
	{0, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5};                        // Map levels
																			// to
																			// grids
	public static final byte bandIndex[] =
	{0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, -1, -1, -1, -1, 5, 5};    // Map
																				// rows
																				// to
																				// bands
	public static final byte bandRowOffsets[] =
	{0, 1, 2, 5, 11, 18};                          // First row of each band
	public static int	currentImageIndex;
	public static short tileCounts[]           = new short[6];           // Tiles
																			// per
																			// grid
	public static short bandTiles[][][]        = new short[6][][];
	public static int	bandColumnCounts[]     = new int[6];
	public static int	bandRowCounts[]        = new int[6];
	public static int	currentColumns;
	public static int	currentRows;
	public static short currentGrid[][];
	public static int	tileWidth;
	public static int	cameraY;
	public static int	tilesPerRow;
	public static String levelFilePath         = "/level_editor1.bin";
	public static short joystickInput;
	public static short levelWidth;
	public static short levelRowMap[]          = new short[mapSize];
	public static short exitX;
	/**
	 * A level may have at most 200 entity records of 16 fields.
	 */
	public static short entityGrid[][]         = new short[200][16];
	/**
	 * Sizes of each sprite pool. Group 3 holds only the player.
	 */
	public static final byte poolSizes[] =
	{50, 30, 2, 1, 30, 30, 20, 30};
	public static Sprite spriteGroups[][];
	public static short groupCounts[];
	public static byte	countByRow[];
	public static Sprite activeActors[][];
	public static Sprite player;
	public static boolean hintShown            = false;
	public static boolean autoJump             = false;
	public static byte	bossIndex;
	public static int	hudW;
	public static int	animStep;
	public static int	animCount;
	public static int	animIndex;
	public static int	activeCount            = 0;
	public static boolean bossActive           = false;
	public static final int dialogIds[] =
	{28, 29};
	public static boolean firstFrame           = true;
	public static boolean fullscreen;
	public static boolean inputEnabled;
	public static boolean isCompleted;
	public static int	bannerX;
	public static int	bonus;
	public static int	bannerLine;
	public static int	tickCount              = 0;
	public static Image fontImage              = null;
	public static Image logoImage2             = null;
	public static Image menuImage              = null;
	public static int	animationSeed;

	public void loadLevel( Graphics graphics )
		throws Exception
	{
		firstFrame = true;
		tickCount = 0;
		enabled = false;
		// Pools are built once. Later loads reset every group except group 3, which holds the
		// single player sprite, then re-register the player.
		if ( spriteGroups == null )
		{
			spriteGroups = new Sprite[poolSizes.length][];
			for ( int l1 = 0; l1 < poolSizes.length; l1++ )
			{
				spriteGroups[l1] = new Sprite[poolSizes[l1]];
				for ( int i2 = 0; i2 < poolSizes[l1]; i2++ )
					spriteGroups[l1][i2] = new Sprite();

			}

			groupCounts = new short[poolSizes.length];
			activeActors = new Sprite[9][];
			for ( int i1 = 0; i1 < 9; i1++ )
				activeActors[i1] = new Sprite[50];

			countByRow = new byte[9];
			player = spriteGroups[3][0];
			// The player is spawned only on the first load. Later loads keep the same sprite
			// object.
			spawnSimple( 3 );
		} else
		{
			for ( int j1 = 0; j1 < poolSizes.length; j1++ )
				if ( j1 != 3 )
				{
					groupCounts[j1] = 0;
					for ( int j2 = 0; j2 < poolSizes[j1]; j2++ )
						spriteGroups[j1][j2].enabled = true;

				}

			for ( int k1 = 0; k1 < 9; k1++ )
			{
				countByRow[k1] = 0;
				for ( int k2 = 0; k2 < activeActors[k1].length; k2++ )
					activeActors[k1][k2] = null;

			}

			register( player );
		}
		InputStream inputstream = getClass().getResourceAsStream( levelFilePath );
		joystickInput = readShort(inputstream);
		int i = 0;
		i += 2;
		// Earlier levels are read only to reach the current one. Each block is a width, that many
		// row-map shorts, an entity count, then the entity records.
		for (int level = 0; level <= currentLevel; level++)
		{
		    int j;
		    if (level == currentLevel)
		    {
		        levelWidth = readShort(inputstream);
		        i += 2;
		        for (j = 0; j < levelWidth; j++)
		        {
		            levelRowMap[j] = readShort(inputstream);
		            i += 2;
		        }

		        exitX = readShort(inputstream);
		        i += 2;
		    } else
		    {
		        levelWidth = readShort( inputstream );
		        i += 2;
		        for (j = 0; j < levelWidth; j++)
		        {
		            levelRowMap[j] = readShort( inputstream );
		            i += 2;
		        }

		        exitX = readShort( inputstream );
		        i += 2;
		    }
		    int pos = 0;
		    if (level == currentLevel)
		    {
		        // Each entity record is 17 little-endian shorts. The first short is skipped and
		        // the other 16 fill one entityGrid row, so 10 records take 340 bytes. exitX must
		        // not exceed the 200 rows of entityGrid.
		        byte buffer[] = new byte[exitX * 17 * 2];
		        inputstream.read( buffer );
		        for (j = 0; j < exitX; j++)
		        {
		            pos += 2;
		            i += 2;
		            for (int lim = 0; lim < 16; lim++)
		            {
		                entityGrid[j][lim] = 
		                		(short)(buffer[pos] & 0xff | ( buffer[pos + 1] & 0xff ) << 8);
		                // Levels whose doorPairs entry starts with 4 (levels 5 and 6) add 8 to
		                // field 6 when it is 64 or more.
		                if (doorPairs[currentLevel][0] == 4 && lim == 6 && entityGrid[j][lim] >= 64)
		                    entityGrid[j][lim] = 
		                    		(short)(8 + ( buffer[pos] & 0xff | ( buffer[pos + 1] & 0xff ) << 8 ) );
		                pos += 2;
		                i += 2;
		            }

		        }

		    } else
		    {
		        inputstream.skip( exitX * 17 * 2 );
		        i += exitX * 17 * 2;
		    }
		}

		inputstream.close();
		for (int tile_index = 0; tile_index < stageEnemyTables[currentLevel].length; tile_index++)
		    updateTileImage(stageEnemyTables[currentLevel][tile_index], 0);

		loadTileGrid();
		bonus = 0;
		int k2 = -1;
		int i3 = -1;
		for (int row = 0; row < exitX; row++)
		    if (entityGrid[row][2] == 200)
		    {
		        if (k2 == -1)
		            k2 = row;
		        i3 = row;
		    }

		if (k2 != -1 && i3 != -1)
		{
		    // Distance between the first and last records whose field 2 is 200, with field 0
		    // counting 128 units each. Field 0 going from 1 to 3 and field 1 from 10 to 20 gives 2
		    // * 128 + 10 = 266. Bonus stays 0 when no such record exists.
		    bonus = ( entityGrid[i3][0] - entityGrid[k2][0] ) * 128 + entityGrid[i3][1] - entityGrid[k2][1];
		}
		playerDirection = 0;
		playerFrame = 0;
		spawnTimer = 0;
		score2 = levelRowMap[0];
		cameraY2 = 0;
		countC = 0;
		scrollSpeed = 0;
		activeCount = 0;
		bannerX = 0;
		bannerLine = 0;
		bossActive = false;
		hudW = 0;
		player.state = 0;
		fullscreen = false;
		isCompleted = false;
		inputEnabled = true;
		animCount = 0;
		animIndex = 0;
		animStep = 0;
		// Level 4 never auto-jumps. Other levels follow hintShown.
		if (currentLevel == 4)
		    autoJump = false;
		else
		    autoJump = hintShown;
		// Stays in 0 to 2 while the sum is not negative.
		animationSeed = (bossIndex + randomRange(1, 2)) % 3;
		currentStage = currentLevel;
		short spawnParams[] = new short[16];
		if (currentLevel == 0)
		{
		    // The boss spawn copies a fixed entity row of this level, then overrides selected
		    // fields.
		    System.arraycopy(entityGrid[21], 0, spawnParams, 0, spawnParams.length);
		    spawnParams[3] = 1;
		    spawnParams[6] = -200;
		    spawnParams[8] = 0;
		    spawnFromTable(10100, spawnParams);
		}
		if (currentLevel == 1)
		{
		    System.arraycopy(entityGrid[53], 0, spawnParams, 0, spawnParams.length);
		    spawnParams[6] = -200;
		    spawnParams[7] = 200;
		    spawnParams[8] = 0;
		    spawnParams[9] = 0;
		    spawnFromTable(10200, spawnParams);
		}
		if (currentLevel == 2)
		{
		    System.arraycopy(entityGrid[20], 0, spawnParams, 0, spawnParams.length);
		    spawnParams[6] = -200;
		    spawnParams[7] = 200;
		    spawnParams[8] = 0;
		    spawnFromTable(400, spawnParams);
		}
		bossDefeated = false;
		bossFight = false;
		flashing = false;
		activeSprite = null;
		inputstream = null;
	}

	public void loadTileGrid()
		throws Exception
	{
		backgroundDirty = true;
		for ( int i = 0; i < bandTiles.length; i++ )
			if ( currentLevel != 5 || i != 2 )
				bandTiles[i] = (short[][]) null;

		int j = levelGridIndex[currentLevel];
		if ( backgroundDirty && bandTiles[j] == null )
		{
			InputStream inputstream = getClass().getResourceAsStream( "/grid1.bin" );
			// An offset of 0 means the grid starts at the beginning of the file.
			if ( gridOffsets[j] > 0 )
				inputstream.skip( gridOffsets[j] );
			// Header layout: one skipped byte, tile width, tile height, 16-bit tile count, one
			// skipped byte, then 16-bit column and row counts. All multi-byte values are low byte
			// first.
			inputstream.skip( 1L );
			tileWidth = readByte( inputstream );
			cameraY = readByte( inputstream );
			System.out.println( (new StringBuffer()).append( "tile_x : " ).append( tileWidth ).append(
					"tile_y" ).append( cameraY ).toString() );
			tileCounts[j] = (short) ( readByte( inputstream ) & 0xff );
			tileCounts[j] |= (short) ( ( readByte( inputstream ) & 0xff ) << 8 );
			System.out.println( (new StringBuffer()).append( "nb_tile[backload] " ).append( tileCounts[j] ).toString() );
			inputstream.skip( 1L );
			bandColumnCounts[j] = readByte( inputstream ) & 0xff;
			bandColumnCounts[j] |= ( readByte( inputstream ) & 0xff ) << 8;
			bandRowCounts[j] = readByte( inputstream ) & 0xff;
			bandRowCounts[j] |= ( readByte( inputstream ) & 0xff ) << 8;
			System.out.println( (new StringBuffer()).append( "grid_w[backload] : " ).append(
					bandColumnCounts[j] ).append( "grid_h[backload]" ).append( bandRowCounts[j] ).toString() );
			tilesPerRow = 32;
			// grid 3 stores two bytes per tile, the others one
			byte data[] = new byte[bandRowCounts[j] * bandColumnCounts[j] * ( j != 3 ? 1 : 2 )];
			inputstream.read( data );
			bandTiles[j] = new short[bandRowCounts[j]][bandColumnCounts[j]];
			int k = 0;
			for ( int l = 0; l < bandRowCounts[j]; l++ )
			{
				for ( int i1 = 0; i1 < bandColumnCounts[j]; i1++ )
					if ( j == 3 )
					{
						bandTiles[j][l][i1] = (short) ( data[k] & 0xff | ( data[k + 1] & 0xff ) << 8 );
						k += 2;
					} else
					{
						bandTiles[j][l][i1] = (short) ( data[k] & 0xff );
						k++;
					}

			}

			inputstream.close();
		}
		if ( backgroundDirty )
		{
			// The band is chosen from the first row-map entry, so bandTiles for that band must
			// already be loaded.
			int k1 = bandIndex[levelRowMap[0]];
			currentImageIndex = animationFrames[k1];
			debugText = (new StringBuffer()).append( "" ).append( currentImageIndex ).toString();
			currentColumns = bandColumnCounts[k1];
			currentRows = bandRowCounts[k1];
			currentGrid = bandTiles[k1];
			Graphics graphics = backBuffer.getGraphics();
			Image image = frameImages[currentImageIndex];
			if ( image == null )
				debugText = (new StringBuffer()).append( debugText ).append( " is null" ).toString();
			// cameraY holds the tile height read from the grid header. 128 / cameraY rows fill the
			// back buffer, and a zero height would divide by zero.
			int j2 = 128 / cameraY;
			for ( int i2 = 0; i2 < j2; i2++ )
			{
				// Screen rows are taken from the bottom of the band's grid upwards. With 16-pixel
				// tiles (8 rows on screen), 24 grid rows, row-map value 3 and band 2 starting at
				// row 2, this gives (3 - 2 + 1) * 8 = 16, so grid rows 8 to 15 are drawn.
				int l2 = i2 + currentRows - ( levelRowMap[0] - bandRowOffsets[k1] + 1 ) * j2;
				for ( int i3 = 0; i3 < currentColumns; i3++ )
				{
					// A clip the size of one cell makes the offset drawImage show only that tile
					// of the sheet.
					graphics.setClip( i3 * tileWidth, i2 * cameraY, tileWidth, cameraY );
					short tile = currentGrid[l2][i3];
					// The tile sheet is 32 tiles wide. Tile 70 comes from column 6, row 2.
					int j3 = ( tile % tilesPerRow ) * tileWidth;
					int k3 = ( tile / tilesPerRow ) * cameraY;
					graphics.drawImage( image, i3 * tileWidth - j3, i2 * cameraY - k3, 0 );
				}

			}
		}
	}

	public void keyPressed( int i )
	{
		lastKeyCode = i;
		animationStep = (int) ( animationStep | keyCodeToMask( i ) );
	}

	/**
	 * Repeats of key code -4 are ignored.
	 */
	public void keyRepeated( int i )
	{
		if ( keyCodeToMask( i ) == 16L )
			return;
		else
		{
			animationStep = (int) ( animationStep | keyCodeToMask( i ) );
			return;
		}
	}

	public void keyReleased( int i )
	{
		animationStep = (int) ( animationStep & ~keyCodeToMask( i ) );
	}

	private long keyCodeToMask( int i )
	{
		switch ( i )
		{
		// These three codes share one bit.
		case -26:
		case 20:
		case -20:
			return 1048576L;

		case -1:
			return 32L;

		case -4:
			return 16L;

		case -60:
			return 2L;

		case -59:
			return 1L;

		case -61:
			return 4L;

		case -62:
			return 8L;

		case 49: // '1'
			return 256L;

		case 50: // '2'
			return 512L;

		case 51: // '3'
			return 1024L;

		case 52: // '4'
			return 2048L;

		case 53: // '5'
			return 4096L;

		case 54: // '6'
			return 8192L;

		case 55: // '7'
			return 16384L;

		case 56: // '8'
			return 32768L;

		case 57: // '9'
			return 65536L;

		case 48: // '0'
			return 131072L;

		case 42: // '*'
			return 262144L;

		case 35: // '#'
			return 524288L;
		}
		// Unmapped keys give 0, so pressing or releasing them changes no bits.
		return 0L;
	}

	public static void updateKeyState()
	{
		elapsed = lastUpdate;
		// Bits set now but not at the last update are new presses. Bits set then but not now are
		// releases. With last 0b11 and now 0b10, nothing is pressed and 0b01 is released.
		keyState = ~lastUpdate & animationStep;
		keysReleased = lastUpdate & ~animationStep;
		lastUpdate = animationStep;
		// Clears bit 16 (key code -4) after every update, so that key counts as one press.
		// keyRepeated never sets it again while the key is held.
		animationStep &= -17;
	}

	public static void drawSprite( Graphics graphics, int image_pics, int x, int y, int clip_x,
		int clip_y, int clip_w, int clip_h )
	{
		try
		{
			// Exceptions are printed and swallowed, so one bad frame index does not stop the rest
			// of the drawing.
			drawImagePart( graphics, frameImages[image_pics], x, y, clip_x, clip_y, clip_w, clip_h );
		} catch ( Exception exception )
		{
			exception.printStackTrace();
		}
	}

	public static void drawImagePart( Graphics graphics, Image image, int x, int y, int clip_x,
		int clip_y, int clip_w, int clip_h )
	{
		// In state 5 both the clip and the image move down by screenOffsetY.
		if ( gameState == 5 )
		{
			graphics.setClip( x, y + screenOffsetY, clip_w, clip_h );
			graphics.drawImage( image, x - clip_x, ( y - clip_y ) + screenOffsetY, 0 );
		} else
		{
			// The clip set here stays on the Graphics after the call.
			graphics.setClip( x, y, clip_w, clip_h );
			graphics.drawImage( image, x - clip_x, y - clip_y, 0 );
		}
	}

	public static void drawSiberianText( Graphics graphics, String string, int x, int y, int align )
	{
		// A failed load leaves fontImage null, so it is retried on the next call.
		if ( fontImage == null )
			try
			{
				fontImage = Image.createImage( "/Typo_siberian_2.png" );
			} catch ( Exception ignored )
			{
			}
		int j = x;
		for ( int k = 0; k < string.length(); k++ )
		{
			int l = string.charAt( k );
			if ( align == 0 )
			{
				// Digit mode draws only '0' to '9'. Other characters are clamped into that range,
				// and every glyph advances a fixed 8 pixels.
				int digit = clamp( l, 48, 57 ) - 48;
				drawSprite( graphics, dialogIds[align], x + k * 8, y, 0, digit * 8, 8, 8 );
			} else if ( align == 1 )
			{
				// Code 169 uses its own glyph in the main sheet.
				if ( l == 169 )
				{
					drawSprite( graphics, dialogIds[align], j, y, 24, 240, 8, 12 );
					j += 8;
				} else if ( l == 161 || l == 191 || l == 201 || l == 223 || l == 224 || l == 228
						|| l == 232 || l == 233 || l == 234 || l == 237 || l == 241 || l == 243
						|| l == 251 || l == 252 || l == 191 )
				{
					// accented glyphs come from the separate font image
					switch ( l )
					{
					case 161:
						// Accented glyphs are 15 pixels tall and drawn 3 pixels higher, so they
						// line up with the 12-pixel glyphs.
						drawImagePart( graphics, fontImage, j, y - 3, 0, 0, 8, 15 );
						j += 3;
						break;

					case 201:
						drawImagePart( graphics, fontImage, j, y - 3, 8, 0, 8, 15 );
						j += 7;
						break;

					case 223:
						drawImagePart( graphics, fontImage, j, y - 3, 16, 0, 8, 15 );
						j += 7;
						break;

					case 224:
						drawImagePart( graphics, fontImage, j, y - 3, 24, 0, 8, 15 );
						j += 7;
						break;

					case 228:
						drawImagePart( graphics, fontImage, j, y - 3, 0, 15, 8, 15 );
						j += 7;
						break;

					case 232:
						drawImagePart( graphics, fontImage, j, y - 3, 8, 15, 8, 15 );
						j += 7;
						break;

					case 233:
						drawImagePart( graphics, fontImage, j, y - 3, 16, 15, 8, 15 );
						j += 7;
						break;

					case 234:
						drawImagePart( graphics, fontImage, j, y - 3, 24, 15, 8, 15 );
						j += 7;
						break;

					case 237:
						drawImagePart( graphics, fontImage, j, y - 3, 0, 30, 8, 15 );
						j += 4;
						break;

					case 241:
						drawImagePart( graphics, fontImage, j, y - 3, 8, 30, 8, 15 );
						j += 7;
						break;

					case 243:
						drawImagePart( graphics, fontImage, j, y - 3, 16, 30, 8, 15 );
						j += 7;
						break;

					case 251:
						drawImagePart( graphics, fontImage, j, y - 3, 24, 30, 8, 15 );
						j += 7;
						break;

					case 252:
						drawImagePart( graphics, fontImage, j, y - 3, 0, 45, 8, 15 );
						j += 7;
						break;

					case 191:
						drawImagePart( graphics, fontImage, j, y - 3, 16, 45, 8, 15 );
						j += 7;
						break;
					}
				} else
				{
					// The sheet has four 8-pixel columns of 24 glyphs each, 12 pixels tall. 'A'
					// (33 after the shift) is in column 8 at y = 33 * 12 - 288 = 108.
					l -= 32;
					if ( l < 24 )
						drawSprite( graphics, dialogIds[align], j, y, 0, l * 12, 8, 12 );
					else if ( l < 48 )
						drawSprite( graphics, dialogIds[align], j, y, 8, l * 12 - 288, 8, 12 );
					else if ( l < 72 )
						drawSprite( graphics, dialogIds[align], j, y, 16, l * 12 - 576, 8, 12 );
					else
						drawSprite( graphics, dialogIds[align], j, y, 24, l * 12 - 864, 8, 12 );
					// The advance width comes from frameDelays, indexed like the glyph.
					j += frameDelays[l];
				}
			}
		}

	}

	public static void drawMenuText( Graphics graphics, String string, int x, int y, int align )
	{
		if ( logoImage2 == null )
			try
			{
				logoImage2 = Image.createImage( "/font_menu.png" );
			} catch ( Exception ignored )
			{
			}
		int j = string.length() - 1;
		int k = x;
		int l = x + textWidth( string );
		int extra = 0;
		for ( int i = 0; i < string.length(); i++ )
		{
			int ch = string.charAt( i );
			int chReverse = string.charAt( j );
			// Letters map to A = 0. '.', space, 'Z' and the listed accented capitals use fixed
			// glyph slots.
			if ( ch == 46 )
				ch = 25;
			else if ( ch == 201 )
				ch = 26;
			else if ( ch == 212 )
				ch = 27;
			else if ( ch == 218 )
				ch = 28;
			else if ( ch == 220 )
				ch = 29;
			else if ( ch == 32 )
				ch = 24;
			else if ( ch == 90 )
				ch = 23;
			else
				ch -= 65;
			if ( chReverse == 46 )
				chReverse = 25;
			else if ( chReverse == 201 )
				chReverse = 26;
			else if ( chReverse == 212 )
				chReverse = 27;
			else if ( chReverse == 218 )
				chReverse = 28;
			else if ( chReverse == 220 )
				chReverse = 29;
			else if ( chReverse == 32 )
				chReverse = 24;
			else if ( chReverse == 90 )
				chReverse = 23;
			else
				chReverse -= 65;
			if ( align == 0 )
			{
				// fontWidths holds four values per glyph: source x, source y, width and height.
				int srcX = fontWidths[ch * 4];
				int srcY = fontWidths[ch * 4 + 1];
				int width = fontWidths[ch * 4 + 2];
				int height = fontWidths[ch * 4 + 3];
				drawImagePart( graphics, logoImage2, k, y, srcX, srcY, width, height );
				k += fontWidths[ch * 4 + 2] - 2;
			} else if ( align == 1 )
			{
				// right-aligned: walk the string backwards from the right edge
				if ( j == string.length() - 1 )
					l -= fontWidths[chReverse * 4 + 2];
				else
					l -= fontWidths[chReverse * 4 + 2] - 2;
				int srcX = fontWidths[chReverse * 4];
				// The right-aligned glyph set sits 42 pixels lower in the font image.
				int srcY = fontWidths[chReverse * 4 + 1] + 42;
				int width = fontWidths[chReverse * 4 + 2];
				int height = fontWidths[chReverse * 4 + 3];
				drawImagePart( graphics, logoImage2, l, y, srcX, srcY, width, height );
			}
			j--;
		}

	}

	public static void drawTypoText( Graphics graphics, String string, int x, int y, int align )
	{
		if ( menuImage == null )
			try
			{
				menuImage = Image.createImage( "/typo.png" );
			} catch ( Exception ignored )
			{
			}
		int j = x;
		int k = 0;
		for ( int l = 0; l < string.length(); l++ )
		{
			int ch = string.charAt( l );
			if ( ch < 65 )
				if ( ch == 32 )
					ch = 0;
				else if ( ch == 33 )
					ch = 1;
				else if ( ch == 39 )
					ch = 2;
				else if ( ch == 45 )
					ch = 3;
				else if ( ch == 193 )
					ch = 31;
				else if ( ch == 46 )
					ch = 32;
				else
					ch -= 45;
			else
				ch -= 55;
			// With align 1 every character is remapped. Letters use glyphs 28 entries further on
			// ('A' gives 38), while space stays 0 and '.' stays 32.
			if ( align == 1 && ( string.charAt( l ) != '.' || string.charAt( l ) != ' ' ) )
			{
				ch = string.charAt( l ) - 55 + 28;
				if ( string.charAt( l ) == ' ' )
					ch = 0;
				else if ( string.charAt( l ) == '.' )
					ch = 32;
			}
			// spriteData holds four values per glyph: source x, source y, width and height.
			int srcX = spriteData[ch * 4];
			int srcY = spriteData[ch * 4 + 1];
			int width = spriteData[ch * 4 + 2];
			int height = spriteData[ch * 4 + 3];
			drawImagePart( graphics, menuImage, j, y, srcX, srcY, width, height );
			// Glyphs overlap by 2 pixels.
			j += spriteData[ch * 4 + 2] - 2;
		}

	}

}
