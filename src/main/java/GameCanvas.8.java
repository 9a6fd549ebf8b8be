import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas running one frame of a state machine per renderFrame call, keyed on gameState and, in
 * state 5, on menuSelection. The playfield is 128x128 at offsetX/offsetY, and the full screen is
 * 130x130.
 */
public class GameCanvas extends Canvas implements Runnable{
	
	public static long debriefFrames=0L;
	public static long startTime=0L;
	public boolean running;
	public static int frameDelay=18;
	public static int appRunning=1;
	public static boolean bonusActive=false;
	public boolean menuReady=true;
	public boolean loopMusic=true;
	public boolean cheatsOn=true;
	public static boolean enabled=false;
	public static Sprite activeSprite=null;
	public static boolean autoFire=true;
	public static boolean canFire=true;
	public static boolean halted=false;
	public static long lastFrameTime;
	public static short levelProgress=0;
	public static boolean busy=false;
	public static short idleTimeout=120;
	public static boolean pending=false;
	public static boolean waiting=false;
	public static boolean abortRequested=false;
	public static String statusText="";
	public static int offsetY;
	public static int offsetX;
	public static Image[] frameImages;
	public static Image spriteSheet;
	public static Image titleImage;
	public static Image baseImage;
	public static boolean frameReady;
	public static long keyState=0L;
	public static long keysReleased=0L;
	private static int tickCount=0;
	public static int gameState=77;
	public static final short[] bonusValues={5000,4500,4000,3000,2000,1000};
	/**
	 * The four ranking arrays are parallel, indexed by table position 0 to 4.
	 */
	public static final int[] rankingValues=new int[5];
	public static final int[] rankingDoors=new int[5];
	public static final int[] bonusDoors=new int[5];
	public static final String[] rankingNames=new String[5];
	public static boolean alive=true;
	public static int cameraY2;
	public static int scrollSpeed;
	public static short stageType;
	public static short currentLevel;
	public static short currentStage=-1;
	public static short bonusCounter;
	public static Image backBuffer=Image.createImage(128,128);
	// Horizontal offsets used to make the background wave while speed is up
	public static final byte[] tablePos={20,19,19,17,16,14,11,9,6,3,0,-3,-6,-9,-11,-14,-16,-17,-19,-19,
	-19,-19,-19,-17,-16,-14,-11,-9,-6,-3,0,3,6,9,11,14,16,17,19,19};
	// Tile images loaded and released per stage
	public static final short[][] levelCodes={GameCanvas.stageTiles0,GameCanvas.stageTiles1,
	GameCanvas.stageTiles2,GameCanvas.stageTiles3,GameCanvas.stageTiles4,GameCanvas.stageTiles5,
	GameCanvas.stageTiles6,GameCanvas.stageTiles7,GameCanvas.stageTiles8,GameCanvas.stageTiles9,
	GameCanvas.stageTiles10};
	// Level number and sub level (0 none, 1 A, 2 B)
	public static final byte[][] doorPairs={{1,1},{1,2},{2,1},{2,2},{3,0},{4,1},{4,2},{5,1},{5,2},{6,1},
	{6,2}};
	public static short[][][] levelBands=new short[6][][];
	public static byte[] currentNumberCount;
	public static Sprite[][] currentBitmaps;
	public static Sprite player;
	public static boolean hintShown=false;
	public static int combCounts;
	public static int flashTimer;
	public static int blastWidth;
	public static byte bossIndex;
	public static byte ammo2;
	public static int score;
	public static int bossHits;
	public static int speed;
	public static int bombsLeft;
	public static int animStep;
	public static int enemyCount;
	public static int shotDownCount;
	public static short healthY;
	public static boolean bossActive=false;
	public static int menuSelection=0;
	public static int frameCount=0;
	public static int fallFrames;
	// Menu state reached from each main menu entry
	public static final byte[] keyMap={1,10,2,12,11,4,3,-1};
	/**
	 * Wrap bound for the menu cursor.
	 */
	public static final int keyMapLen=keyMap.length;
	public static int deathCount=0;
	public static boolean firstFrame=true;
	public static boolean needsReload=false;
	public static boolean musicOn=false;
	public static int loadingTicks=0;
	public static boolean fullscreen;
	public static boolean isCompleted;
	public static int bannerX;
	public static int bonus;
	public static int bannerLine;
	/**
	 * Holds two banner text lines at y 2 and y 14, or one at y 8.
	 */
	public static Image bannerImage=Image.createImage(128,27);
	public String rankText;
	public Sib midlet;
	public static long startTime2;
	public static int menuDelay=0;
	public static int blinkCounter=0;
	public static boolean gameOverSeen=false;
	public static int levelDoneFrames=0;
	// Rounds off the top of the beam
	public static final byte[] jumpTable={3,2,1,1,0,0,0,0,0,0,0,1,1,2,3};
	public static int creditIndex=0;
	public static int controlIndex=0;
	public static Image baseDialog=null;
	public static int flashTime=0;
	public static int hitCount;
	/**
	 * The three letters of the name being entered.
	 */
	public static char[] charBuf=new char[3];
	public static int debriefTimer=0;
	public static int winCounter=0;
	public static int winScroll;
	public static int executionCount=0;
	public static int fontSize=-1;
	public static Graphics activeGraphics;
	public static short flashSpeed=20;
	
	public void renderFrame(Graphics g)
	{
		// Guards against re-entry. The flag is cleared at the end of the frame and on the early
		// return inside the update loop.
		if(frameReady) {
			return;
		}
		frameReady=true;
		updateKeyState();
		
		switch( gameState )
		{
			case 6:
				System.out.println("Game.STATE_PAUSE:");
				// falls through
			case 1:
			{
				System.out.println("Game.STATE_RUN:");
				
				executionCount++;
				
				// Sets alive every 8th frame, which forces the border redraw further down.
				if(executionCount % 16 == 0|| executionCount % 16 == 8){
					alive=true;
				}
				
				if(gameState!=6) {
					// Even positive speeds run the world twice per frame. For example, speed 4
					// gives two updates and speed 3 gives one.
					int ticks = 1;
					if(speed > 0 && speed%2 == 0){
						ticks=2;
					}
					
					try {
						// Snapshot of the state before updating. If an update changes state or
						// requests an abort, the frame stops undrawn and frameReady is cleared so
						// the next call can render.
						int _gameState=gameState;
						for(int t=0;t<ticks;t++){
							updateWorld();
							updateSprites();
							
							if(_gameState!=gameState || abortRequested)
							{
								frameReady=false;
								return;
							}
						}
						
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				///Draw all stripes from back buffer image
				try {
					if(speed>0) {
						// Division binds before the modulo, so this is 128 - (cameraY2/8)%128. For
						// example, cameraY2 = 80 gives start 118. Two copies 128 apart tile the
						// wrapped background vertically.
						int start=128 - cameraY2/8 % 128;
						int ticCount=speed/2;
						// Draws 64 stripes, each 2 px high. Each stripe shifts by the next
						// tablePos entry times speed/10, for example 20*5/10 = 10 px at speed 5.
						for(int cy=0;cy<128;cy+=2) {
							int dy;
							if(cy<(128 - start)) {
								dy=offsetY-start; } else {
								dy=offsetY-start+128; }
							// The start index depends on speed, and the index wraps at the table's
							// 40 entries.
							ticCount=(ticCount+1)%tablePos.length;
							int offy=tablePos[ticCount] * speed/10;
							
							g.setClip(offsetX,cy+offsetY,128,2);
							g.drawImage(backBuffer,offsetX+offy,dy,0);
							// Fills the gap the shift leaves with a copy 128 px to the side. When
							// offy is 0 the else branch clips to zero width and draws nothing.
							if(offy>0) {
								g.setClip(offsetX,cy+offsetY,offy,2);
								g.drawImage(backBuffer,
								offsetX+offy-128,dy,0); }
							else {
								g.setClip(offsetX+offy+128,
								cy+offsetY,
								-offy,2);
								g.drawImage(backBuffer,
								offsetX+offy+128,dy,0); }
							
						}
					}
					else {
						int start=128 - cameraY2/8 % 128;
						g.setClip(offsetX,offsetY,128,128);
						g.drawImage(backBuffer,offsetX,
						offsetY-start,0);
						g.drawImage(backBuffer,offsetX,
						offsetY-start+128,0); }
					
					// While paused, only the background and the menu are drawn. Sprites and the
					// HUD are skipped.
					if(gameState == 6)
					{
						drawMenu(g);
						drawSelectButton(g);
						break;
					}
					// Bit 0x10 pauses the game. deathCount serves as the menu cursor and restarts
					// at entry 0.
					if((keyState & 0x10L)!=0L)
					{
						gameState = 6;
						deathCount = 0;
					}
					drawMenuButton(g);
					
					Object activeStar=null;
					Image bitmap=null;
					
					// The nine bands are drawn in order, so later bands cover earlier ones. Each
					// band stops after currentNumberCount[band] non-null sprites. Null slots do
					// not count, but hidden sprites with bitmap -1 do.
					for(int band=0;band<9;band++) {
						int cnt=0;
						for(int j=0;j<currentBitmaps[band].length&&
						cnt<currentNumberCount[band]; j++) {
							if(currentBitmaps[band][j]!=null) {
								Sprite s=currentBitmaps[band][j];
								if(s.bitmap!=-1) {
									// Indices below 44 select a frameImages entry. Indices 44 to
									// 49 are built from several spriteSheet pieces at fixed
									// offsets, and any other index draws nothing.
									if(s.bitmap<44) {
										bitmap=frameImages[s.bitmap];
										if(bitmap==null) {
											statusText="bitmap = "+s.bitmap; }
									}
									
									// Sprite x and y are centres. The clip is cut to the 128x128
									// playfield. For example, y = 3 with height 10 gives top -2,
									// clipTop 0 and clipH 8.
									int left=s.x-s.width/2;
									int top=s.y-s.height/2;
									int clipH,clipTop;
									if(top<0) { clipH=s.height+top; clipTop=0; }
									else if(top+s.height>128) {
										clipTop=top; clipH=128-top; }
									else { clipTop=top; clipH=s.height; }
									
									int clipW,clipLeft;
									if(left<0) { clipW=s.width+left; clipLeft=0; }
									else if(left+s.width>128) {
										clipLeft=left; clipW=128-left; }
									else { clipLeft=left; clipW=s.width; }
									
									if(s.bitmap<44) {
										try {
											// Bands 3, 4 and 7 get an overlay under the image. A
											// sprite above the top edge also forces the border
											// redraw.
											if(band==3 || band==7 || band==4) {
												drawSpriteOverlay(g,s,s.x,s.y);
												if(s.y<0) {
													alive=true;
												}
											}
											
											// Sprites lying fully outside the playfield are
											// skipped.
											if(clipH>0 && clipW>0) {
												g.setClip(clipLeft+offsetX,clipTop+offsetY,clipW,clipH);
												// frameX and frameY shift the image so the chosen
												// frame lands on the clip rectangle.
												g.drawImage(bitmap,offsetX+left-s.frameX,
												top-s.frameY+offsetY,0);
											}
										}catch(Exception e){e.printStackTrace();}
									}
									else {
										g.setClip(clipLeft+offsetX,clipTop+offsetY,clipW,clipH);
										switch(s.bitmap) {
											case 44:
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+0,
												top-s.frameY+offsetY+0,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+4,
												top-s.frameY+offsetY+0,0);
												break;
											
											case 45:
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+1,
												top-s.frameY+offsetY+0,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+14,
												top-s.frameY+offsetY+0,0);
												break;
											
											case 46:
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+8,
												top-s.frameY+offsetY+0,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+1,
												top-s.frameY+offsetY+10,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+16,
												top-s.frameY+offsetY+10,0);
												break;
											
											case 47:
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+0,
												top-s.frameY+offsetY+0,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+5,
												top-s.frameY+offsetY+0,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+10,
												top-s.frameY+offsetY+0,0);
												break;
											
											case 48:
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+6,
												top-s.frameY+offsetY+0,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+11,
												top-s.frameY+offsetY+0,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+1,
												top-s.frameY+offsetY+5,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+16,
												top-s.frameY+offsetY+5,0);
												break;
											
											case 49:
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+5,
												top-s.frameY+offsetY+0,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+8,
												top-s.frameY+offsetY+0,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+11,
												top-s.frameY+offsetY+0,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+1,
												top-s.frameY+offsetY+5,0);
												g.drawImage(spriteSheet,
												offsetX+left-s.frameX+16,
												top-s.frameY+offsetY+5,0);
												break;
											
											default:
												break;
										}
									}
								}
								cnt++;
							}
						}
					}
				}
				catch(Exception e) {
					// Any exception while drawing moves the game to state 3, which only logs.
					gameState=3;
					e.printStackTrace();
				}
				
				// The combo bar is clamped to 14, so its width is (14-4)*18/10 = 18 px at most. It
				// is drawn in 2 px steps fading from yellow toward red.
				if(combCounts>=4){
					int combCount=clamp(combCounts,0,14);
					g.setClip(offsetX,offsetY,128,128);
					g.setColor(0,0,0);
					g.fillRect(offsetX+3,offsetY+128-10,20,5);
					g.setColor(0,0,0);
					int barWidth=(combCount-4)*18/10;
					for(int j=0;j<barWidth;j+=2)
					{
						g.setColor(255,255-255*j/18,0);
						g.fillRect(offsetX+4+j,offsetY+128-9,2,3);
					}
				}
				// The beam width follows combCounts only while cheatsOn is set. Starting the beam
				// clears cheatsOn, which freezes the width until the beam ends.
				if(flashTimer>0 && cheatsOn)
				{
					blastWidth=combCounts;
					if(blastWidth>14)
					{
						blastWidth=14;
					}
				}
				// A release of any bit in 0x101000 starts the beam while flashTimer is positive.
				// After that, bonusActive keeps it going without the key.
				if(flashTimer>0 && (bonusActive || (keysReleased & 0x101000L)!=0L))
				{
					bonusActive=true;
					cheatsOn=false;
					
					g.setClip(offsetX,offsetY,128,128);
					if(player.y>16){
						// blastWidth is at most 14, so stepX is at most 7 and j+7 stays within
						// jumpTable's 15 entries.
						int stepX=blastWidth/2;
						for(int j=-stepX;j<=stepX;j++)
						{
							int value=Math.abs(j);
							// Columns are white at the centre and fade to (255,169,0) at the outer
							// edge.
							g.setColor(255,255-value*86/stepX,255-value*255/stepX);
							g.fillRect(offsetX+player.x+j,
							offsetY,
							1,player.y-16-jumpTable[j+7]);
						}
					}
					// The beam drains 4 per frame. Running out ends it, clears the combo and lets
					// the width follow combCounts again.
					flashTimer-=4;
					System.out.println("eh"+flashTimer);
					
					if(flashTimer<=0)
					{
						flashTimer=0;
						bonusActive=false;
						combCounts=0;
						cheatsOn=true;
					}
				}
				else if(combCounts>=4){
					int frameWidth=18;
					int frameHeight=12;
					// The charging sprite sits player.width above the player. When it would start
					// above the screen, its height shrinks by the overshoot.
					int top=player.y-player.width;
					if(top<0){
						frameHeight+=top;
						top=0;
					}
					drawSprite(g,12,
					offsetX+player.x-frameWidth/2,
					top+offsetY,(3-combCounts%4)*frameWidth,
					0,frameWidth,frameHeight);
				}
				
				if(fullscreen) {
					if (!enabled) {
						enabled = true;
					}
					// lines is the number of two-line pages, rounded up. For example, 5 texts give
					// 3 pages and a step of bonus/3.
					int lines=(GameText.tutorialTexts[currentLevel].length+1)/2;
					int dx=bonus/lines;
					// Each frame with bannerX >= 0 and text left renders the next pair of lines
					// into bannerImage at y 2 and y 14.
					if(bannerX>=0 && bannerLine <  GameText.tutorialTexts[currentLevel].length) {
						bannerX-=dx;
						Graphics bg=bannerImage.getGraphics();
						bg.setColor(0,0,0);
						bg.setClip(0,0,bannerImage.getWidth(),
						bannerImage.getHeight());
						bg.fillRect(0,0,bannerImage.getWidth(),
						bannerImage.getHeight());
						// On levels 1, 3 and 4 the last text is held back. It is drawn centred at
						// y 8 in whichever slot would reach it.
						if(currentLevel != 1 && currentLevel!=3 && currentLevel!=4) {
							drawSiberianText(bg, GameText.tutorialTexts[currentLevel][bannerLine],
							(130- measureText(GameText.tutorialTexts[currentLevel][bannerLine]))/2,2,1);
							if(bannerLine+1 < GameText.tutorialTexts[currentLevel].length) {
								drawSiberianText(bg, GameText.tutorialTexts[currentLevel][bannerLine+1],
								(130-measureText(GameText.tutorialTexts[currentLevel][bannerLine+1]))/2,
								14,1);
							}
						}
						else
						{
							if(bannerLine < GameText.tutorialTexts[currentLevel].length-1) {
								drawSiberianText(bg, GameText.tutorialTexts[currentLevel][bannerLine],
								(130- measureText(GameText.tutorialTexts[currentLevel][bannerLine]))/2,2,1);
							}
							else
							{
								drawSiberianText(bg, GameText.tutorialTexts[currentLevel][GameText.tutorialTexts[currentLevel].length-1],
								(130- measureText(GameText.tutorialTexts[currentLevel][GameText.tutorialTexts[currentLevel].length-1]))/2,8,1);
							}
							
							if(bannerLine+1 < GameText.tutorialTexts[currentLevel].length-1) {
								drawSiberianText(bg, GameText.tutorialTexts[currentLevel][bannerLine+1],
								(130- measureText(GameText.tutorialTexts[currentLevel][bannerLine+1]))/2,14,1);
							}
							else
							{
								drawSiberianText(bg, GameText.tutorialTexts[currentLevel][GameText.tutorialTexts[currentLevel].length-1],
								(130- measureText(GameText.tutorialTexts[currentLevel][GameText.tutorialTexts[currentLevel].length-1]))/2,8,1);
							}
							
						}
						bannerLine+=2;
					}
					g.setClip(offsetX,offsetY,128,128);
					drawImagePart(g,bannerImage,
					offsetX,offsetY+40,0,0,128,128);
					
					bannerX += scrollSpeed;
					
				}
				if(isCompleted) {
					byte door=doorPairs[currentLevel][1];
					int len=53;
					if(door!=0) len+=14;
					// For example, a sub-level gives len 67 and ofx 30. The number goes at 74 and
					// "- A" or "- B" at 83.
					int ofx=(128-len)/2;
					int ofy=offsetY+60;
					drawTypoText(g,GameText.messages[0], offsetX+31,
					ofy-16-1,0);
					
					drawTypoText(g,GameText.messages[2],
					offsetX+ofx,ofy-1,0);
					if(gameState == 6)
					{
						updateSprites();
					}
					if(currentLevel == 4){
						try {
							// Blocks the rendering thread for 200 ms each frame while this banner
							// shows on level 4.
							Thread.sleep(200L);
						}catch(Exception e)
						{
						}
					}
					ofx+=44;
					if(currentLevel != 5) {
						drawTypoText(g,Integer.toString(doorPairs[currentLevel][0])
						, offsetX+ofx,
						ofy-1,0); }
					else
					{
						drawTypoText(g,Integer.toString(doorPairs[currentLevel][0])
						, offsetX+ofx,
						ofy-1,0);
						// Adds 15 on every frame the level 5 banner shows.
						bonusCounter += 15;
					}
					ofx+=9;
					
					if(door != 0) {
						
						if(door == 1) {
							
							drawTypoText(g,"- A",offsetX+ofx,
							ofy-1,0); }
						else
						{
							
							drawTypoText(g,"- B",offsetX+ofx,
							ofy-1,0); }
					}
				}
				
				// The black border around the 130x130 screen is drawn only on frames that set
				// alive.
				if(alive){
					
					g.setClip(0,0,130,130);
					g.setColor(0,0,0);
					g.drawLine(0,0,130,0);
					g.drawLine(0,129,130,129);
					g.drawLine(0,0,0,130);
					g.drawLine(129,0,129,130);
					alive=false;
				}
				int count=bossHits;
				for(int i=0;i<count;i++)
					drawSprite(g,22, 3+i*9,
					4, 0,0,10,9);
				int bombs=bombsLeft;
				for(int i=0;i<bombs;i++)
					drawSprite(g,21, 130
					-(i+1)*9-6, 4,0,0,12,9);
				break;
			}
				
			case 2:
			{
				System.out.println("Game.STATE_ENDED:");
				
				int _gameState=gameState;
				activeGraphics=g;
				activeGraphics.setColor( 0,0,0);
				activeGraphics.fillRect(0,0,130,130);
				drawOutlinedText(GameText.quitDialog[0],-1, 65-flashSpeed+5,
				16777215,-1);
				
				if(deathCount == 5) {
					drawOutlinedText(GameText.quitDialog[2],
					-1, 70, 16777215,-1); }
				else {
					drawOutlinedText(GameText.quitDialog[1],
					-1, 70, 16777215,-1); }
				
				drawButtonPair(GameText.quitDialog[3],GameText.quitDialog[4]);
				// In both variants, any of bits 0x10, 0x1000 or 0x100000 cancels. Only with none
				// of them set does bit 0x20 confirm.
				if(deathCount == 5) {
					if((keyState & 0x10L)==0L &&
					(keyState & 0x1000L)==0L &&
					(keyState & 0x100000L)==0L)  {
						if((keyState & 0x20L)!=0L) {
							gameState=5;
							menuSelection=0;
							menuDelay=3;
							deathCount = 0;
							needsReload = true;
						}
						break;
					}
					if(!busy){
						gameState=6;
						deathCount=5;
						alive=true;
						busy=false;
					}
					break;
				}
				if((keyState & 0x10L)==0L &&
				(keyState & 0x1000L)==0L &&
				(keyState & 0x100000L)==0L)
				{
					if((keyState & 0x20L)!=0L)
					{
						// Confirming outside variant 5 saves the rankings before the midlet is
						// destroyed.
						saveScores();
						appRunning = 0;
						midlet.notifyDestroyed();
						midlet.destroyApp(true);
					}
					break;
				}
				
				if(!busy){
					gameState=5;
					menuSelection=0;
					deathCount = 7;
				}
				else {
					gameState=6;
					deathCount=6;
					alive=true;
					busy=false;
				}
				baseImage=null;
				break;
			}
			
			case 3:
				System.out.println("Game.STATE_ALERT:");
				break;
			case 5:
				System.out.println("Game.STATE_MENU:");
				
				menuReady=true;
				
				switch( menuSelection )
				{
					case 0:
					{
						int y=103;
						int ox=26;
						
						drawSprite(g,19,0,0,0,0,130,130);
						
						// The two arrows slide apart as frameCount runs from 0 to 10 and then jump
						// back.
						drawSprite(g,1,ox-frameCount/2-10,y,0,0,7,11);
						drawSprite(g,1,130-ox-7+frameCount/2+10,y,7,0,7,11);
						
						frameCount++;
						if(frameCount>10) frameCount=0;
						
						if(autoFire && loopMusic) {
							playSoundEffect(5,1);
							loopMusic=false;
						}
						
						y-=3;
						if(deathCount == 0)
						{
							try{
								drawMenuText(g,GameText.mainMenu[0],
								(130-textWidth(GameText.mainMenu[0]))/2,
								y,0);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						else if(deathCount == 1)
						{
							try{
								drawMenuText(g,GameText.mainMenu[1],
								(130-textWidth(GameText.mainMenu[1]))/2,
								y,0);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						else if(deathCount == 2)
						{
							try{
								drawMenuText(g,GameText.mainMenu[2]
								+(autoFire?GameText.onOff[0]:GameText.onOff[1]),
								(130-textWidth(GameText.mainMenu[2]
								+(autoFire?GameText.onOff[0]:GameText.onOff[1])))/2,
								y,0);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						else if(deathCount == 3)
						{
							try{
								drawMenuText(g,GameText.mainMenu[3]+ (hintShown ? GameText.onOff[0] : GameText.onOff[1]),
								(130-textWidth(GameText.mainMenu[3]+ (hintShown ? GameText.onOff[0] : GameText.onOff[1])))/2
								,y,0);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						else if(deathCount != 4)
						{
							if(deathCount == 5)
							{
								try{
									drawMenuText(g,GameText.mainMenu[5],
									(130-textWidth(GameText.mainMenu[5]))/2,
									y,0);
								}catch(Exception e){
									e.printStackTrace();
								}
							}
							else if(deathCount == 6)
							{
								try{
									drawMenuText(g,GameText.mainMenu[6],
									(130-textWidth(GameText.mainMenu[6]))/2,
									y,0);
								}catch(Exception e){
									e.printStackTrace();
								}
							}
							else if(deathCount == 7)
							{
								try{
									drawMenuText(g,GameText.mainMenu[7],
									(130-textWidth(GameText.mainMenu[7]))/2,
									y,0);
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						}
						
						// Bits 8 or 0x2000 move down and bits 4 or 0x800 move up. Selecting
						// requires keyState to equal exactly one of the three confirm values.
						if((keyState & 8L)!=8L && (keyState & 0x2000L)!=8192L) {
							if((keyState & 4L)!=4L && (keyState & 0x800L)!=2048L) {
								if((keyState==16L || keyState==1048576L || keyState==4096L || keyState==1048576L)
								&& keyState!=1L && keyState!=2L) {
									// keyMap gives the next menu state. Option toggles come back
									// to menu 0 with the cursor left on their entry, and -1 opens
									// the quit dialog.
									menuSelection=keyMap[deathCount];
									deathCount = 0;
									if(menuSelection == 1)
									{
										deathCount=1;
									}
									else if(menuSelection == 4)
									{
										blinkCounter=0;
										// -1 marks no row to highlight in the ranking table.
										flashTime = -1;
									}
									else if(menuSelection == 2)
									{
										autoFire = !autoFire;
										if(!autoFire){
											stopMusic();
										}
										else if(loopMusic) {
										}
										menuSelection = 0;
										deathCount=2;
									}
									else if(menuSelection == 12)
									{
										hintShown = !hintShown;
										menuSelection = 0;
										deathCount=3;
									}
									else if(menuSelection == 11)
									{
										canFire = !canFire;
										menuSelection = 0;
										deathCount=4;
									}
									else if(menuSelection==-1)
									{
										gameState=2;
									}
									else if(menuSelection==3)
									{
										creditIndex=0;
										running=false;
										startTime2=System.currentTimeMillis();
										idleTimeout=120;
									}
									if(menuSelection == 10)
									{
										running=false;
										controlIndex=0;
										idleTimeout=120;
									}
								}
							}
							else {
								// Up skips the hidden entry 4
								if(deathCount == 5){
									deathCount = 3;
								}
								else{
									deathCount--; }
								if(deathCount < 0)
									deathCount=keyMapLen - 1;
							}
						}
						else {
							// Down skips the hidden entry 4
							if(deathCount==3){
								deathCount=5;
							}
							else {
								deathCount++;
							}
							if(deathCount == keyMapLen)
								deathCount=0;
						}
						
						drawSelectButton(g);
						
						menuDelay--;
						break;
					}
					
					case 1:
						System.out.println("MENU_STATE_PLAYER");
						bossIndex = 1;
						needsReload = true;
						musicOn = true;
						bombsLeft = 3;
						bossHits = 1;
						healthY = 0;
						animStep = 0;
						ammo2 = 0;
						score = 0;
						loadingTicks = 0;
						currentLevel = 0;
						firstFrame = true;
						menuSelection = 5;
						break;
					
					case 3:
					{
						System.out.println("Game.MENU_STATE_CREDITS:");
						drawMetalBackground(g);
						if (creditIndex == GameText.creditsTeam.length - 1)
							drawMenuButton(g);
						else
							drawNextButton(g);
						
						if((keyState & 0x101010L) != 0L)
						{
							if(creditIndex == GameText.creditsTeam.length - 1)
							{
								creditIndex = 0;
								deathCount = 6;
								menuSelection = 0;
								menuDelay = 3;
								running = false;
								break;
							}
							creditIndex++;
							break;
						}
						int page = creditIndex;
						// Centres the page at 10 px per line. For example, 4 lines start at
						// (130-40)/2-2 = 43.
						int textY  = (130-GameText.creditsTeam[page].length*10)/2 -2;
						for(int i=0;i<GameText.creditsTeam[page].length;i++) {
							String text=GameText.creditsTeam[page][i];
							drawSiberianText(g,text,
							(130- measureText(text))/2,
							textY,1);
							textY+=10;
						}
						break;
					}
					
					case 4:
					{
						System.out.println("Game.MENU_STATE_HIGHSCORES:");
						drawMetalBackground(g);
						
						int textY=7;
						drawTypoText(g,GameText.messages[4],
								26,
								textY,1);
						textY += 22;
						for(int i=0;i<5;i++) {
							// The row at flashTime shows only on even blinkCounter values, so it
							// blinks.
							if(i != flashTime || i == flashTime && blinkCounter%2==0)
							{
								int x = 12;
								String stageName = "lv"+doorPairs[rankingDoors[i]][0];
								if(doorPairs[rankingDoors[i]][1]==1)
									stageName=stageName+"A";
								else if (doorPairs[rankingDoors[i]][1]==2)
									stageName=stageName+"B";
								String scoreText="";
								int remain=rankingValues[i];
								// Keeps the lowest five digits with leading zeros. For example,
								// 1234 shows "01234" and 123456 shows "23456".
								for(int j=0;j<5;j++) {
									scoreText=(remain%10)+scoreText;
									remain/=10;
								}
								
								drawSiberianText(g,""+rankingNames[i],
										x,textY,1);
								x += 31;
								
								drawSiberianText(g,stageName,x,
										textY,1);
								x+= 35;
								
								drawSiberianText(g,scoreText,x,
										textY,1);
							}
							textY+=17;
						}
						
						blinkCounter++;
						
						if((keyState & 0x10L) != 0L || (keyState & 0x1000L) != 0L || (keyState & 0x100000L) != 0L)
						{
							gameState = 5;
							menuSelection = 0;
							menuDelay = 3;
							deathCount = 5;
						}
						drawMenuButton(g);
						break;
					}
					
					case 5:
						System.out.println("Game.MENU_STATE_LOADING:");
						if(firstFrame) {
							// Releases the previous stage's tiles and loads the new level.
							// needsReload is dropped afterwards whether or not the load succeeded.
							if(needsReload) {
								drawSprite(g,19,0,0,0,0,130,130);
								if(currentStage != -1)
								{
									for(int i = 0; i < levelCodes[currentStage].length; i++)
										updateTileImage(levelCodes[currentStage][i], 1);
								}
								System.out.println("reinit");
								if(currentLevel == 4)
								{
									updateTileImage(18,0);
								}
								try
								{
									loadLevel(g);
									musicOn=false;
								}
								catch(Exception e)
								{
									gameState = 3;
									e.printStackTrace();
								}
								needsReload = false;
							}
							
							firstFrame = false;
							
							startTime2 = System.currentTimeMillis();
							break;
						}
						// If loading failed, the state stays 3 instead of switching to the run
						// state.
						if(gameState != 3) {
							if(isTimeElapsed(startTime2)) {
								gameState = 1;
								alive  = true;
								if(autoFire)
									playSoundEffect(4,1);
							}
							else {
								drawProgressBar(g);
							}
						}
						
						// Set on every later frame, so the next visit with firstFrame set reloads.
						needsReload = true;
						break;
					
					case 6:
						System.out.println("Game.MENU_STATE_LEVEL_DONE:");
						// Tiles are swapped only on the first frame of this state.
						if(levelDoneFrames == 0) {
							if(currentLevel != 6) {
								levelProgress = 0;
							}
							for(int i = 0; i < levelCodes[currentStage].length; i++)
								updateTileImage(levelCodes[currentStage][i], 1);
							updateTileImage(29,0);
							updateTileImage(8,0);
						}
						menuSelection = 7;
						levelDoneFrames++;
						break;
					
					case 7:
					{
						System.out.println("Game.MENU_STATE_DEBRIEF:");
						// The background and button are drawn once. The text is redrawn on top
						// every frame.
						if(debriefFrames == 0L) {
							drawMetalBackground(g);
							drawNextButton(g);
						}
						debriefFrames += 1L;
						if((keyState & 0x101010L) != 0L) {
							if(currentLevel < 7) {
								menuSelection = 5;
								needsReload = true;
								loadingTicks = 0;
								musicOn = true;
								firstFrame = true;
								debriefFrames = 0L;
								break;
							}
							menuSelection = 9;
							running = false;
							idleTimeout = 120;
							debriefTimer = 0;
							winCounter = 0;
							winScroll = 0;
							debriefFrames = 0L;
							break;
						}
						int top = 10;
						int lineH = 12;
						int medalStep = 10;
						int medalSize = 15;
						int margin = 10;
						drawSiberianText(g,"Stage clear !",(130- measureText("Stage clear !"))/2,top-2,1);
						int y = top + lineH;
						drawSiberianText(g,"Congratulations !",(130- measureText("Congratulations !"))/2,y-3,1);
						y += lineH*2 - 6;
						drawSiberianText(g,"* Shot Down:",margin,y-4,1);
						String shotText = ""+shotDownCount;
						drawSiberianText(g,shotText,130-margin-measureText(shotText),y-4,1);
						y += lineH;
						if(enemyCount > 0) {
							drawSiberianText(g,"* Kill Rate:",margin,y-4,1);
							String rateText;
							if(enemyCount == 0) {
								rateText = "0%";
							}
							else {
								rateText = shotDownCount*100/enemyCount+"%";
							}
							drawSiberianText(g,rateText,130-margin-measureText(rateText),y-4,1);
							y += lineH;
						}
						drawSiberianText(g,"* Score:",margin,y-4,1);
						String scoreText = ""+score;
						drawSiberianText(g,scoreText,130-margin-measureText(scoreText),y-4,1);
						y += lineH;
						drawSiberianText(g,"* Rank:",margin,y-4,1);
						int spare = 0;
						int rank;
						// Rank steps every 10 of healthY, and 40 or more gives the top rank.
						if(healthY < 10) {
							rank = 0;
						}
						else if(healthY < 20) {
							rank = 1;
						}
						else if(healthY < 30) {
							rank = 2;
						}
						else if(healthY < 40) {
							rank = 3;
						}
						else {
							rank = 4;
						}
						String rankName = GameText.rankNames[rank];
						drawSiberianText(g,rankName,130-margin-measureText(rankName),y-4,1);
						y += lineH + lineH/4;
						drawSiberianText(g,"* Medals:",margin,y-7,1);
						String medalText = ""+animStep;
						drawSiberianText(g,medalText,130-margin-measureText(medalText),y-7,1);
						y += lineH + lineH/6;
						// 110/10 gives 11 medals per row. The count is capped at that, so only one
						// row is drawn, starting at x (130-115)/2 = 7.
						int perRow = (130-margin*2)/medalStep;
						int shown = animStep;
						if(shown > perRow) {
							shown = perRow;
						}
						int startX = (130-((perRow-1)*medalStep+medalSize))/2;
						for(int i = 0; i < shown; i++) {
							drawSprite(g,8,startX+i%perRow*medalStep,y+i/perRow*15-7,8*medalSize,0,medalSize,medalSize);
						}
						break;
					}
					
					case 8:
					{
						System.out.println("Game.MENU_STATE_ADD_NAME:");
						int top = 15;
						int lineH = 12;
						int nameY = lineH*7+top+20;
						int y = top;
						int nameX = 37;
						drawMetalBackground(g);
						y += 2*lineH;
						drawSiberianText(g,"Congratulations !",
								(130- measureText("Congratulations !"))/2,
								y-30,1);
						y+=lineH;
						drawSiberianText(g,"Your score is in",(130- measureText("Your score is in"))/2,
								y-30,1);
						y+=lineH;
						
						switch(flashTime+1){
							case 1: rankText=""+(flashTime+1)+"st";
								break;
							case 2: rankText=""+(flashTime+1)+"nd";
								break;
							case 3: rankText=""+(flashTime+1)+"rd";
								break;
							default: rankText=""+(flashTime+1)+"th";
								break;
						}
						
						drawSiberianText(g,rankText,(130- measureText(rankText))/2,
								y-30,1);
						y+=lineH;
						drawSiberianText(g,"position !",(130- measureText("position !"))/2,
								y-30,1);
						y+=lineH;
						y+=20;
						int belowY = y+lineH;
						int ofy = nameY;
						drawSiberianText(g,"Enter your name:",(130- measureText("Enter your name:"))/2,
								ofy-45,1);
						int ofx=37;
						drawSiberianText(g,"* ",ofx,ofy-30,1);
						drawSiberianText(g," ",ofx+8,ofy-30,1);
						ofx+=16;
						rankText=new String(charBuf,0,charBuf.length);
						for(int i=0;i<3;i++)
						{
							try {
								// The letter being edited blinks
								if(i != hitCount || blinkCounter%8<4)
								{
									drawSiberianText(g,rankText.substring(i,i+1),ofx,
											ofy-30,1);
								}
							}catch(Exception e){
								e.printStackTrace();
							}
							ofx+=8;
						}
						drawSiberianText(g," ",ofx-30,ofy-30,1);
						drawSiberianText(g,"*",ofx+8,ofy-30,1);
						drawNextButton(g);
						// Bits 0x804 move the cursor back and bits 0x2008 move it forward within 0
						// to 2. The other two groups step the letter, wrapping between A and Z.
						if((keyState & 0x804L) != 0L){
							if(hitCount>0) hitCount--;
						}
						else if((keyState & 0x2008L)!=0L && hitCount<2){
							hitCount++;
						}
						else if((keyState & 0x201L)!=0L){
							if(charBuf[hitCount] == 'Z')
								charBuf[hitCount] = 'A';
							else
								charBuf[hitCount]++;
						}
						else if((keyState & 0x8002L)!=0L) {
							if(charBuf[hitCount] == 'A')
								charBuf[hitCount] = 'Z';
							else
								charBuf[hitCount]--;
						}
						else if(keyState == 16L || keyState == 1048576L || keyState == 4096L) {
							// After the third letter the rankings are saved. blinkCounter becomes
							// 0 after the increment below, so the table opens with the new row
							// visible.
							hitCount++;
							if(hitCount == 3)
							{
								saveScores();
								menuSelection=4;
								blinkCounter=-1;
							}
						}
						// Written every frame so the table always holds the name being edited.
						rankingNames[flashTime]=new String(charBuf);
						blinkCounter++;
						break;
					}
					
					case 9:
					{
						System.out.println("Game.MENU_STATE_YOUWIN:");
						g.setColor(0,0,0);
						g.setClip(0,0,130,130);
						g.fillRect(0,0,130,130);
						int y2 = drawScrollingText(g, GameText.creditsText,
								running,
								20);
						// Once the text has scrolled up to y 65, a 50-frame countdown starts. A
						// confirm key leaves at any time.
						if(y2 <= 65) {
							System.out.println("Y "+y2);
							running=true;
							debriefTimer++;
						}
						drawMenuButton(g);
						if(keyState != 16L &&
								keyState != 1048576L &&
								keyState != 4096L &&
								debriefTimer <= 50)
						{
							break;
						}
						running = false;
						baseDialog = null;
						// A large fallFrames makes the game-over state skip its animation and go
						// straight to the ranking.
						fallFrames = 10000;
						gameState=7;
						currentLevel = 6;
						break;
					}
					
					case 10:
						System.out.println("Game.MENU_STATE_CONTROLS:");
						try {
							drawMetalBackground(g);
							
							drawTypoText(g,GameText.messages[6],
									offsetX+(130-measureText(GameText.messages[6]))/2, 10,1);
							
							if(controlIndex == GameText.keyHelp.length - 1)
								drawMenuButton(g);
							else
								drawNextButton(g);
							if((keyState & 0x101010L) != 0L)
							{
								if (!busy) {
									if (controlIndex == GameText.keyHelp.length - 1) {
										controlIndex = 0;
										menuSelection = 0;
										deathCount = 1;
										menuReady = true;
										menuDelay = 3;
									} else
										controlIndex++;
								}
								else if(controlIndex == GameText.keyHelp.length - 1)
								{
									controlIndex = 0;
									gameState = 6;
									deathCount = 1;
									alive = true;
									busy = false;
								}
								else
									controlIndex++;
								running = false;
								break;
							}
							int page = controlIndex;
							int textY = (130-GameText.keyHelp[page].length*10-16)/2 + 5;
							for(int i=0;i<GameText.keyHelp[page].length;i++) {
								String text=GameText.keyHelp[page][i];
								drawSiberianText(g,text,
										(130- measureText(text))/2,
										textY,1);
								textY+=10;
							}
							break;
						}catch(Exception e){
							e.printStackTrace();
							break;
						}
					default:
						break;
				}
				
				break;
			
			case 7:
				loopMusic = true;
				System.out.println("Game.STATE_GAMEOVER:");
				// The square grows 2 px per frame and stops drawing after frame 32. A confirm key
				// skips the rest after frame 30.
				if(fallFrames <= 60 &&
						(keyState != 16L && keyState != 1048576L && keyState != 4096L || fallFrames <= 30))
				{
					// Growing white square
					int radius = fallFrames*2;
					int center = 65;
					if(radius <= center) {
						g.setColor(255,255,255);
						g.setClip(center-radius,center-radius,radius*2,radius*2);
						g.fillRect(center-radius,center-radius,radius*2,radius*2);
						drawTypoText(g,GameText.messages[1],34,offsetY+64-6,0);
					}
				}
				else
				{
					gameOverSeen=true;
					int finalScore=score;
					for(int i=0;i< levelCodes[currentLevel].length;i++) {
						updateTileImage(levelCodes[currentLevel][i], 1);
					}
					updateTileImage(0,0);
					updateTileImage(29,0);
					
					gameState = 5;
					int max;
					// Finds the first slot whose score is strictly lower, so a tie ranks below the
					// existing entry. max stays 5 when the score beats nothing.
					for(max = 0; max < 5 && finalScore <= rankingValues[max]; max++)
					{
					}
					if(max < 5)
					{
						menuSelection = 8;
						flashTime = max;
						// Shifts slots max..3 down one place and drops the fifth. Going from 3
						// downward avoids overwriting a row before it is copied.
						for(int i = 3; i >= max; i--)
						{
							rankingNames[i + 1] = rankingNames[i];
							rankingDoors[i + 1] = rankingDoors[i];
							bonusDoors[i + 1]   = bonusDoors[i];
							rankingValues[i + 1]= rankingValues[i];
						}
						rankingNames[max]  = new String(rankingNames[max]);
						bonusDoors[max]    = bossIndex;
						rankingValues[max] = finalScore;
						rankingDoors[max]  = currentLevel;
						hitCount=0;
						// Slot max still holds the displaced name here, so editing starts from its
						// first three letters. Names must therefore be at least three characters
						// long.
						charBuf[0] = rankingNames[max].charAt(0);
						charBuf[1] = rankingNames[max].charAt(1);
						charBuf[2] = rankingNames[max].charAt(2);
					}
					else {
						flashTime = -1;
						menuSelection = 4;
					}
					
					blinkCounter = 0;
				}
				fallFrames++;
				break;
			
			case 8:
				System.out.println("Game.STATE_BRIGHTSOFT:");
				g.setColor(0, 0, 0);
				g.setClip(0,0,130,130);
				g.fillRect(0,0,130,130);
				drawSprite(g,16,10,51, 0, 0, 110, 28);
				fontSize=200;
				if(System.currentTimeMillis() - startTime2 > 3000L) {
					gameState = 10;
					startTime2=System.currentTimeMillis();
				}
				break;
			case 9:
				System.out.println("Game.STATE_QUICKLOAD:");
				if(needsReload)
				{
					needsReload = false;
					loadingTicks = 0;
				}
				drawProgressBar(g);
				break;
			
			case 10:
				activeGraphics=g;
				activeGraphics.setColor( 0,0,0);
				activeGraphics.fillRect(0,0,130,130);
				drawOutlinedText("Enable sound ?",-1, 65-flashSpeed+5,16777215,-1);
				drawButtonPair(GameText.quitDialog[3],GameText.quitDialog[4]);
				// Bit 0x10 is tested first, so it wins when both bits are set.
				if((keyState & 0x10L)!=0L)
				{
					gameState=5;
					menuSelection=0;
					menuDelay=3;
					deathCount = 0;
					autoFire = false;
					break;
				}
				if((keyState & 0x20L)!=0L)
				{
					gameState=5;
					menuSelection=0;
					menuDelay=3;
					deathCount = 0;
					needsReload = true;
					autoFire = true;
				}
				break;
			case 77:
			{
				System.out.println("Game.STATE_INIT:");
				// Tile 16 is the splash image drawn by state 8.
				loadImageBank("/imagebank1.bin");
				updateTileImage(16,0);
				initResources();
				gameState = 8;
				startTime2 = System.currentTimeMillis();
				fontSize = 100;
				break;
			}
			default:
				break;
		}
		
		// Cleared so the next call can render.
		frameReady = false;
	}
}
