/*
 * Implements a full-screen game canvas where objects are launched upward from below the screen,
 * slow under a constant gravity step and fall back, and are cut by a slice line drawn with pointer
 * drags or with number and direction keys. The constructor starts a background thread that ticks
 * at most every 35 ms, turns the key bit mask into flags, runs the update method chosen by the
 * integer mode and requests a repaint; paint() draws the screen for the same mode. Input callbacks
 * change screens by assigning mode and loading or releasing images. Game entities live in
 * fixed-size parallel arrays indexed by slot, with INT_NULL marking an empty slot. Slicing shares
 * startX/startY, the slice point buffer and the combo counters across slice(), dda(), collison()
 * and resetSlice(). Endless play shows score and lives; level play (arcade) sets per-type quotas
 * in setLevel(), and checkWin() records a star value per level, unlocks the next one and saves
 * under key "B".
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Runnable so the same object is both the display surface and the body of the game loop thread;
 * the static canvas field holds the single live instance.
 */
class MainCanvas extends Canvas implements Runnable{

	/**
	 * Sentinel for "no value": an empty object or splash slot, a locked level in levelScore, an
	 * unset touch point, or no record score yet.
	 */
	public static final int INT_NULL = -9999;
	public String[] scoreStr;
	static MainCanvas canvas;
	public static boolean POW          = false;

	// game vars
	public int[] splashesX;
	public int[] splashesY;
	public int[] splashesDuration;
	public int[] splashesColor;

	/**
	 * Slot arrays shared by index: slot i is in use only while objectX[i] != INT_NULL, which every
	 * loop checks first. X and Y are the object's centre, because painting subtracts half the
	 * width and height and the hit test compares against half sizes.
	 */
	public int[] objectX;
	public int[] objectY;
	public int[] objectW;
	public int[] objectH;
	/**
	 * Horizontal speed in whole pixels per tick; the sign sets direction (negative moves left).
	 */
	public int[] objectSpeed;
	/**
	 * Vertical speed in sub-pixel units, where bufferRatio units make one pixel; negative values
	 * move up.
	 */
	public int[] objectSpeedY;
	public int[] objectType;
	public int[] objectFrame;
	/**
	 * Remainder of vertical movement smaller than one pixel, carried from tick to tick so slow
	 * speeds still add up to motion.
	 */
	public int[] objectSpeedBuffer;

	public int MAX_OBJECTS            = 10;
	public int MAX_LEVELS             = 20;
	/**
	 * One entry per level: INT_NULL means locked, otherwise the best stored result from 0 to 2,
	 * which paints as 1 to 3 filled stars.
	 */
	public int[] levelScore           = new int[MAX_LEVELS];
	public int level      = 0;
	public int score          = 0;
	public int recordScore            = INT_NULL;
	/**
	 * Lives left; resetGame() sets it to MAX_LIFE before each game, and removeLife() ends the game
	 * when it reaches 0.
	 */
	public int playerLife             = 4;
	public int MAX_LIFE             = 3;
	public boolean touchDevice         = false;
	public boolean arcade     = false;

	public int logoDelay            = 50;
	public static Font fontSN = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public  boolean music         = false;

	public Image landscape = null;
	public BmpFont scoreFont;
	public BmpFont instFont;
	public BmpFont menuFont;

	public  CFont cfont = new CFont();

	public  Texts texts   = new Texts();
	public  State state;
	public String source = "";


	/**
	 * The setup order matters: the screen size must be read before setPort() and initLevels() use
	 * Defines, and loadIcons() must run before initLevels() because the level grid spacing is
	 * computed from imgButton.
	 */
	public MainCanvas()
	{
		super.setFullScreenMode( true );
		canvas = this;


		
		// The loop thread starts before any image is loaded; its ticks only run while this canvas
		// is the current displayable, and the mode starts at mode_logo.
		mainThread = new Thread(this);
		mainThread.start();
		System.gc();
		
		// Defines.WIDTH and HEIGHT must be set before setPort(), which picks all per-resolution
		// tuning from them.
		getResolution();
		setPort();

		loadLogo();
		loadFonts();
		loadTable();
		loadIcons();
		loadBackground();
		// Allocates the object and splash slot arrays; every later game method indexes them, so
		// this must precede any game start.
		initObjects();

		initLevels();
		
		// Holds one localised prompt string, fetched once at construction.
		scoreStr = new String[]{texts.getHashedString("ENTER_NAME") };

		state        = new State();

		// Restores level progress from save slot "B" when State reports one exists; otherwise
		// writes the fresh, mostly locked progress there so a save always exists afterwards.
		if(State.canLoadGame("B"))
		{
			trace("loading game");
			state.loadGame("B");
		}
		else
		{
			state.saveGame("B");
		}
	}

	public boolean showNotify = false;
	public boolean hideNotify = false;
	/**
	 * Called by the platform when the canvas becomes visible. The showNotify/hideNotify pair makes
	 * the music restart happen once per show/hide transition even when paint() also calls these
	 * methods on orientation changes.
	 */
	protected void showNotify() 
	{
		setPort();
		if(!showNotify){
			playMusic();
			showNotify = true;
			hideNotify = false;
		}
		
	}

	/**
	 * On hiding, music stops and a running game is switched to the pause menu, so play does not
	 * continue while the canvas is not visible.
	 */
	protected void hideNotify() 
	{
		if(!hideNotify){
			if(music){
				X.soundManager.Stop();
			}
			if(mode == mode_game) modeGameMenu();
			showNotify = false;
			hideNotify = true;
		}
	}



	/*-------------Global Variables---------------*/
	public Image imgScoreFont;
	public Image imgInstFont;
	public Image imgMenuFont;
	public static short[] KFontChar;
	public static byte[] KFontCharWidth;
	public static short[] KFontCharXPos;
	public static int controlLength;
	/**
	 * Builds the three bitmap fonts (score digits, menu text, instruction text). Each image's
	 * pixel width identifies which prebuilt glyph and width table in Fnt belongs to it, and
	 * per-glyph x offsets into the strip are derived by summing the widths.
	 */
	public  void loadFonts(){
		short[] fntChar = null;
		byte[] fntW = null;
		int spacing=1;

		try {
			imgScoreFont = Image.createImage(source+"/numbers.png");
			imgMenuFont= Image.createImage(source+"/font.png");
			imgInstFont= Image.createImage(source+"/font_instructions.png");
		} catch (Exception e) {

			trace("Error loading font");
		}

		// The image width is matched against the widths of the shipped font strips; the image must
		// have one of the listed widths, or no glyph table is chosen for it.
		if(imgScoreFont.getWidth()==106)
		{
			fntChar=Fnt.fntNumbers240;
			fntW=Fnt.fntNumbersW240;
		}
		else if(imgScoreFont.getWidth()==191)
		{
			fntChar=Fnt.fntNumbers480;
			fntW=Fnt.fntNumbersW480;
		}
		else if(imgScoreFont.getWidth()==79)
		{
			fntChar=Fnt.fntNumbers176;
			fntW=Fnt.fntNumbersW176;
		}		
		else if(imgScoreFont.getWidth()==148)
		{
			fntChar=Fnt.fntNumbers360;
			fntW=Fnt.fntNumbersW360;
		}	

		// Prefix sum of the glyph widths gives each glyph's start column in the strip; for example
		// widths {5, 7, 6} give offsets {0, 5, 12}, with controlLength ending at 18.
		KFontCharXPos=new short[fntW.length];

		for(int i = 0; i < fntW.length; i++)
		{
			KFontCharXPos[i] = (short)controlLength;
			controlLength += fntW[i];
		}

		scoreFont= new BmpFont(imgScoreFont, fntChar, KFontCharXPos, fntW, spacing, false);

		// controlLength is the running sum for the offset table, so it is zeroed here before the
		// menu font's table is built; otherwise offsets would continue from the previous font's
		// end.
		fntChar = null;
		fntW = null;
		KFontChar = null;
		KFontCharWidth = null;
		KFontCharXPos= null;
		controlLength=0;
		// Default extra pixels between menu-font glyphs; the 176 and 128 tables below override it.
		spacing=2;

		if(imgMenuFont.getWidth()==925)
		{
			fntChar=Fnt.KFontChar240;
			fntW= Fnt.KFontCharWidth240;
		}
		else if(imgMenuFont.getWidth()==1735)
		{
			fntChar=Fnt.KFontChar480;
			fntW= Fnt.KFontCharWidth480;
		}
		else if(imgMenuFont.getWidth()==831)
		{
			fntChar=Fnt.KFontChar176;
			fntW= Fnt.KFontCharWidth176;
			spacing=0;
		}		
		else if(imgMenuFont.getWidth()==550)
		{
			fntChar=Fnt.KFontChar128;
			fntW= Fnt.KFontCharWidth128;
			spacing=1;
		}		
		else if(imgMenuFont.getWidth()==1331)
		{
			fntChar=Fnt.KFontChar360;
			fntW= Fnt.KFontCharWidth360;
		}	

		KFontCharXPos=new short[fntW.length];

		for(int i = 0; i < fntW.length; i++)
		{
			KFontCharXPos[i] = (short)controlLength;
			controlLength += fntW[i];
		}

		menuFont= new BmpFont(imgMenuFont, fntChar, KFontCharXPos, fntW, spacing, false);

		fntChar = null;
		fntW = null;
		KFontChar = null;
		KFontCharWidth = null;
		KFontCharXPos= null;
		controlLength=0;
		// Default instruction-font spacing is 0; the 176, 128 and 360 tables override it with 1.
		spacing=0;

		if(imgInstFont.getWidth()==831)
		{
			fntChar=Fnt.KFontCharInst240;
			fntW= Fnt.KFontCharWidthInst240;
		}
		else if(imgInstFont.getWidth()==1481)
		{
			fntChar=Fnt.KFontCharInst480;
			fntW= Fnt.KFontCharWidthInst480;
		}
		else if(imgInstFont.getWidth()==304)
		{
			fntChar=Fnt.KFontCharInst176;
			fntW= Fnt.KFontCharWidthInst176;
			spacing=1;
		}	
		else if(imgInstFont.getWidth()==239)
		{
			fntChar=Fnt.KFontCharInst128;
			fntW= Fnt.KFontCharWidthInst128;
			spacing=1;
		}	
		else if(imgInstFont.getWidth()==1162)
		{
			fntChar=Fnt.KFontCharInst360;
			fntW= Fnt.KFontCharWidthInst360;
			spacing=1;
		}	

		KFontCharXPos=new short[fntW.length];

		for(int i = 0; i < fntW.length; i++)
		{
			KFontCharXPos[i] = (short)controlLength;
			controlLength += fntW[i];
		}
		instFont= new BmpFont(imgInstFont, fntChar, KFontCharXPos, fntW, spacing, false);
	}



	public int OBJ_CIBULA                   = 0;
	public int OBJ_HUBA                     = 1;
	public int OBJ_OLIVA                    = 2;
	public int OBJ_PARADAJKA                = 3;
	public int OBJ_SALAMA                   = 4;
	public int OBJ_SYR                      = 5;
	public int TYPE_COUNT                   = 7;

	public int[] levelTask                  = new int[TYPE_COUNT - 1];
	public int[] levelProgress              = new int[TYPE_COUNT - 1];

	public int OBJECT_FRAMES                = 7;


	public Image imgCombo;
	public Sprite sprComboValue;
	public Sprite sprLife;
	public Sprite sprSplash;
	public Sprite[] sprParticles            = new Sprite[3];

	public Sprite[] sprGameObjectPart       = new Sprite[TYPE_COUNT * 2];

	public Sprite[] sprGameObject           = new Sprite[TYPE_COUNT];

	public String[]     objectFile          = { "anim_cibula", "anim_huba", "anim_oliva", "anim_paradajka", "anim_salama", "anim_syr", "anim_poison"};

	public int objectMaxW                   = 0;
	public int objectMaxH                   = 0;
	public int startX;
	public int startY;

	/**
	 * Loads the per-type object strips and the in-game HUD sprites. Each temporary image is
	 * dropped and the collector invoked before the next load to keep peak memory low. A failing
	 * load ends the whole try block, so the sprites after it stay null.
	 */
	public void loadGameObjects(){

		Image tmpImg = null;
		String tmpStr = null;


		try{
			// load game objects
			for(int i = 0; i < TYPE_COUNT; i++){
				tmpStr = source+"/" + objectFile[i] + ".png";
				tmpImg = Image.createImage( tmpStr );

				// Each object strip holds OBJECT_FRAMES (7) animation frames side by side, so
				// frame width is the image width divided by 7.
				sprGameObject[i] = new Sprite( tmpImg, tmpImg.getWidth()/OBJECT_FRAMES, tmpImg.getHeight() );


				tmpImg = null;
				System.gc();

				// Largest frame size over all types; paintTaskItems() and enterLevel() use it as
				// the row height and column width for the level task list.
				if(sprGameObject[i].getWidth() > objectMaxW){
					objectMaxW = sprGameObject[i].getWidth();
				}
				if(sprGameObject[i].getHeight() > objectMaxH){
					objectMaxH = sprGameObject[i].getHeight();
				}
			}

			// life
			tmpImg = Image.createImage(source+ "/lives.png" );
			// Two frames: frame 0 for a remaining life, frame 1 for a lost one, as chosen in
			// paintLives().
			sprLife = new Sprite( tmpImg, tmpImg.getWidth()/2, tmpImg.getHeight() );

			tmpImg = null;
			System.gc();



			// particles
			tmpImg = Image.createImage(source+ "/partikle.png" );
			// Three particle strips, indexed by the partColor value that generateParticles()
			// passes to Particles.
			sprParticles[0] = new Sprite( tmpImg, tmpImg.getWidth()/Particles.FRAMES, tmpImg.getHeight() );

			tmpImg = null;
			System.gc();

			tmpImg = Image.createImage(source+ "/partikle1.png" );
			sprParticles[1] = new Sprite( tmpImg, tmpImg.getWidth()/Particles.FRAMES, tmpImg.getHeight() );

			tmpImg = null;
			System.gc();

			tmpImg = Image.createImage(source+ "/partikle2.png" );
			sprParticles[2] = new Sprite( tmpImg, tmpImg.getWidth()/Particles.FRAMES, tmpImg.getHeight() );

			tmpImg = null;
			System.gc();

			tmpImg = Image.createImage(source+ "/3456X.png" );
			// Five frames: paintCombo() uses frames 0 to 3 for combo values 3 to 6 and frame 4 as
			// a fixed glyph drawn beside it.
			sprComboValue = new Sprite( tmpImg, tmpImg.getWidth()/5, tmpImg.getHeight() );

			tmpImg = null;
			System.gc();




			imgCombo = Image.createImage(source+ "/combo.png" );

		} catch ( Exception e ) {
			// tmpStr is only updated for the object strips, so after a failure on a later image it
			// still names the last object file.
			trace( "Error loadGameObjects() ->" + tmpStr + " :" + e );
		}
	}

	/**
	 * Drops the references to the in-game sprites so their memory can be reclaimed while menus are
	 * shown; loadGameObjects() must run again before gameplay paints.
	 */
	public void releaseGameObjects(){
		for(int i = 0; i < TYPE_COUNT; i++){
			sprGameObject[i] = null;

			sprGameObjectPart[i * 2] = null;
			sprGameObjectPart[i * 2 + 1] = null;
		}

		sprLife = null;
		sprSplash = null;
		sprParticles[0] = null;
		sprParticles[1] = null;
		sprParticles[2] = null;
		imgCombo = null;
		sprComboValue = null;


		System.gc();
	}

	/**
	 * Advances startX/startY one step toward (destX, destY) along the longer axis, in the style of
	 * a digital differential analyser. Each step moves about 2^shift pixels on the dominant axis
	 * and proportionally on the other, and slice() calls it repeatedly, checking collisions at
	 * each intermediate point.
	 */
	public void dda( int destX, int destY, int shift ){
		int deltaX = destX - startX;
		int deltaY = destY - startY;
		int count = 0;
		int xAdd = 0;
		int yAdd = 0;

		// count is the longer of the two distances; dividing both deltas by it gives the fraction
		// to move per step.
		if( Math.abs( deltaX ) > Math.abs( deltaY )){
			count = Math.abs( deltaX );
		} else {
			count = Math.abs( deltaY );
		}
		// With either coordinate already at its target no step is taken; slice() relies on the
		// same condition to end its loop.
		if( startX != destX && startY != destY )
		{
			// Equals delta * 2^shift / count in integer maths. With shift 2, deltaX 10 and deltaY
			// 5: count 10, xAdd = 160/40 = 4, yAdd = 80/40 = 2, so the point moves (4, 2).
			xAdd = ( ( deltaX << shift ) << shift ) / ( count << shift );
			yAdd = ( ( deltaY << shift ) << shift ) / ( count << shift );
		}

		startX += xAdd;
		startY += yAdd;

		// When the remaining distance on both axes is smaller than one step, the point snaps onto
		// the target instead of overshooting it.
		if (( Math.abs( deltaX ) < Math.abs( xAdd )) && ( Math.abs( deltaY ) < Math.abs( yAdd )))
		{
			startX = destX;
			startY = destY;
		}
	}


	public Image imgBackground;
	public Image imgSplash;
	public Image imgLogo;
	public Image imgMenuTop;
	public Image imgMenuBottom;
	public Image imgMenuLeft;
	public Image imgMenuRight;
	public Image imgGameLogo;

	public Sprite sprStars;

	/**
	 * The background is drawn full size at the top-left corner by paintBck() on every screen
	 * except the logo.
	 */
	public void loadBackground(){
		try{
			imgBackground = Image.createImage(source+"/bg.png");
		} catch ( Exception e ) {
			trace( "Error loadBackground" + e );
		}	
	}
	public void releaseBackground(){
		imgBackground = null;
		System.gc();
	}

	/**
	 * The splash image is shown from the end of the logo until the sound prompt is answered, then
	 * released.
	 */
	public void loadSplash(){
		try{
			imgSplash = Image.createImage(source+"/s.png");
		} catch ( Exception e ) {
			trace( "Error loadSplash" + e );
		}	
	}

	public void releaseSplash(){
		imgSplash = null;
		System.gc();
	}

	public void loadLogo(){
		try{
			imgLogo = Image.createImage(source+"/l.png");
		} catch ( Exception e ) {
			trace( "Error loadLogo" + e );
		}	
	}

	public void releaseLogo(){
		imgLogo = null;
		System.gc();
	}

	/**
	 * menuSelected indexes the four main-menu items (0 top, 1 bottom, 2 left, 3 right);
	 * selectedOffset/selectedInc drive the bobbing of the highlighted item.
	 */
	public int menuSelected = 1;
	public int gameMenuSelected = 0;
	public int selectedOffset = 0;
	public int selectedInc = 1;
	/**
	 * Loads the four main-menu images and the title image; modeMainMenu() only calls this when
	 * imgMenuTop is null, and releaseMenu() clears them before gameplay.
	 */
	public void loadMenu(){
		try{
			imgMenuTop = Image.createImage(source+"/menu_part3.png");
			imgMenuBottom = Image.createImage(source+"/menu_part4.png");
			imgMenuLeft = Image.createImage(source+"/menu_part1.png");
			imgMenuRight = Image.createImage(source+"/menu_part2.png");
			imgGameLogo = Image.createImage(source+"/head_line.png");



		} catch ( Exception e ) {
			trace( "Error loadMenu" + e );
		}
	}
	public void releaseMenu(){
		imgMenuTop = null;
		imgMenuBottom = null;
		imgMenuLeft = null;
		imgMenuRight = null;
		imgGameLogo = null;

		System.gc();
	}

	/**
	 * Frame indices into sprIcon, whose strip is cut into 13 frames in loadIcons(); BTN_LOCK, the
	 * last index, marks a locked level.
	 */
	public int BTN_RESET = 0;
	public int BTN_YES = 1;
	public int BTN_NO = 2;
	public int BTN_SOUND = 3;
	public int BTN_NOSOUND = 4;
	public int BTN_MENU = 5;
	public int BTN_QUIT = 6;
	public int BTN_UP = 7;
	public int BTN_DOWN = 8;
	public int BTN_BACK = 9;
	public int BTN_PAUSE = 10;
	public int BTN_PLAY = 11;
	public int BTN_LOCK = 12;

	public Image imgButton;
	public Sprite sprIcon;
	public Image imgBoard;
	public Sprite sprTable;
	public Sprite sprSipky;

	public void loadIcons(){
		try{
			imgButton = Image.createImage(source+"/buton.png");
			Image tmpImg = Image.createImage(source+"/icons.png");
			// icons.png is cut into 13 equal frames, matching the BTN_ constants 0 to 12.
			sprIcon = new Sprite( tmpImg, tmpImg.getWidth()/13, tmpImg.getHeight() );
			tmpImg = null;
			System.gc();

			tmpImg = Image.createImage(source+"/stars.png");
			// Two frames: 0 for a filled star, 1 for an empty one.
			sprStars = new Sprite( tmpImg, tmpImg.getWidth()/2, tmpImg.getHeight() );
			tmpImg = null;
			System.gc();

			imgBoard = Image.createImage(source+"/board.png");






		} catch ( Exception e ) {
			trace( "Error loadIcons" + e );
		}
	}
	public void releaseIcons(){
		sprIcon = null;

		System.gc();
	}


	/**
	 * keySliceH is a quarter of the screen height; key slices run along rows 1, 2 and 3 of it,
	 * i.e. at 1/4, 1/2 and 3/4 of the height.
	 */
	public int keySliceH = 0;
	public int levelY;
	public int levelX;
	public int levelSpacing;
	public void loadTable(){
		try{
			Image tmpImg = Image.createImage( source+"/dcSkin.png" );
			// dcSkin.png holds three stacked frames: top cap, repeatable middle and bottom cap of
			// the text panel used by paintTable().
			sprTable = new Sprite( tmpImg, tmpImg.getWidth(), tmpImg.getHeight()/3 );

			tmpImg = null;
			System.gc();

			tmpImg = Image.createImage( source+"/sipky.png" );
			// Two arrow frames, drawn on the left and right edges at each key slice row by
			// paintKeySlice().
			sprSipky = new Sprite( tmpImg, tmpImg.getWidth(), tmpImg.getHeight()/2 );

			tmpImg = null;
			System.gc();


			keySliceH = Defines.HEIGHT>>2;

		} catch ( Exception e ) {
			trace( "Error loadTable" + e );
		}
	}
	public void releasetable(){

		sprTable = null;

		System.gc();
	}







	/**
	 * Locks every level except the first and computes the level grid layout, which needs imgButton
	 * to be loaded already.
	 */
	public void initLevels(){

		for(int i = 0; i < MAX_LEVELS; i++){
			levelScore[i] = INT_NULL;
		}

		levelScore[0] = 0;
		recordScore = INT_NULL;

		// Fixed gaps for the three small heights; otherwise the gap splits the space left after 4
		// button columns (portrait) or 5 button rows (landscape). For example, width 240 with
		// 40-pixel buttons gives (240 - 160) / 5 = 16.
		if(Defines.HEIGHT == 128) levelSpacing = 1;
		else if(Defines.HEIGHT == 208) levelSpacing = 2;
		else if(Defines.HEIGHT == 260) levelSpacing = 2;
		else if(Defines.WIDTH > Defines.HEIGHT) levelSpacing = (Defines.HEIGHT - imgButton.getWidth()*5)/6;
		else levelSpacing = (Defines.WIDTH - imgButton.getWidth()*4)/5;
		// Centres the grid; continuing the example with width 240, levelX = (240 - 160 - 64) >> 1
		// = 8, so the first column starts at levelSpacing + levelX = 24.
		levelY = (Defines.HEIGHT - SPACING - imgButton.getHeight()*6 - levelSpacing*4)>>1;
		levelX = (Defines.WIDTH - imgButton.getWidth()*4 - levelSpacing*4)>>1;
	}


	/**
	 * Allocates every slot array at MAX_OBJECTS entries and marks all slots empty with INT_NULL;
	 * resetSlice() at the end also clears the slice buffer.
	 */
	public void initObjects(){
		splashesX      = new int[MAX_OBJECTS];
		splashesY      = new int[MAX_OBJECTS];
		splashesDuration = new int[MAX_OBJECTS];
		splashesColor  = new int[MAX_OBJECTS];

		objectX        = new int[MAX_OBJECTS];
		objectY        = new int[MAX_OBJECTS];
		objectW        = new int[MAX_OBJECTS];
		objectH        = new int[MAX_OBJECTS];
		objectSpeed    = new int[MAX_OBJECTS];
		objectSpeedY   = new int[MAX_OBJECTS];
		objectFrame    = new int[MAX_OBJECTS];
		objectType     = new int[MAX_OBJECTS];
		objectSpeedBuffer = new int[MAX_OBJECTS];

		for(int i = 0; i < MAX_OBJECTS; i++){
			splashesX[i]      = INT_NULL;
			splashesY[i]      = INT_NULL;
			splashesDuration[i] = INT_NULL;
			splashesColor[i]  = INT_NULL;

			objectX[i]        = INT_NULL;
			objectY[i]        = INT_NULL;
			objectW[i]        = INT_NULL;
			objectH[i]        = INT_NULL;
			objectSpeed[i]    = INT_NULL;
			objectSpeedY[i]   = INT_NULL;
			objectFrame[i]    = INT_NULL;
			objectType[i]     = INT_NULL;
			objectSpeedBuffer[i] = INT_NULL;
		}

		resetSlice();



	}

	/**
	 * Fills the per-type quota for a level: levelTask[type] is how many objects of that type must
	 * be cut. Only indices 0 to 5 exist, so type 6 never has a quota. Levels outside 0 to 19 leave
	 * every quota at zero.
	 */
	public void setLevel( int level )
	{
		// All quotas are zeroed first so values from the previous level never carry over.
		for(int i = 0; i < TYPE_COUNT - 1; i++)
		{
			levelTask[i] = 0;
		}

		switch(level)
		{
		case 0:
			levelTask[OBJ_PARADAJKA] = 1;
			levelTask[OBJ_OLIVA] = 0;
			levelTask[OBJ_SALAMA] = 0;
			levelTask[OBJ_CIBULA] = 0;
			levelTask[OBJ_HUBA] = 0;
			levelTask[OBJ_SYR]  = 0;
			break;
		case 1:
			levelTask[OBJ_PARADAJKA] = 0;
			levelTask[OBJ_OLIVA] = 1;
			levelTask[OBJ_SALAMA] = 0;
			levelTask[OBJ_CIBULA] = 1;
			levelTask[OBJ_HUBA] = 0;
			levelTask[OBJ_SYR]  = 0;
			break;
		case 2:
			levelTask[OBJ_PARADAJKA] = 0;
			levelTask[OBJ_OLIVA] = 1;
			levelTask[OBJ_SALAMA] = 0;
			levelTask[OBJ_CIBULA] = 0;
			levelTask[OBJ_HUBA] = 2;
			levelTask[OBJ_SYR]  = 0;
			break;
		case 3:
			levelTask[OBJ_PARADAJKA] = 0;
			levelTask[OBJ_OLIVA] = 2;
			levelTask[OBJ_SALAMA] = 1;
			levelTask[OBJ_CIBULA] = 0;
			levelTask[OBJ_HUBA] = 1;
			levelTask[OBJ_SYR]  = 0;
			break;
		case 4:
			levelTask[OBJ_PARADAJKA] = 1;
			levelTask[OBJ_OLIVA] = 0;
			levelTask[OBJ_SALAMA] = 0;
			levelTask[OBJ_CIBULA] = 1;
			levelTask[OBJ_HUBA] = 1;
			levelTask[OBJ_SYR]  = 1;
			break;
		case 5:
			levelTask[OBJ_PARADAJKA] = 1;
			levelTask[OBJ_OLIVA] = 1;
			levelTask[OBJ_SALAMA] = 0;
			levelTask[OBJ_CIBULA] = 2;
			levelTask[OBJ_HUBA] = 0;
			levelTask[OBJ_SYR]  = 1;
			break;
		case 6:
			levelTask[OBJ_PARADAJKA] = 0;
			levelTask[OBJ_OLIVA] = 2;
			levelTask[OBJ_SALAMA] = 2;
			levelTask[OBJ_CIBULA] = 0;
			levelTask[OBJ_HUBA] = 0;
			levelTask[OBJ_SYR]  = 1;
			break;
		case 7:
			levelTask[OBJ_PARADAJKA] = 3;
			levelTask[OBJ_OLIVA] = 0;
			levelTask[OBJ_SALAMA] = 0;
			levelTask[OBJ_CIBULA] = 2;
			levelTask[OBJ_HUBA] = 0;
			levelTask[OBJ_SYR]  = 1;
			break;
		case 8:
			levelTask[OBJ_PARADAJKA] = 0;
			levelTask[OBJ_OLIVA] = 2;
			levelTask[OBJ_SALAMA] = 0;
			levelTask[OBJ_CIBULA] = 2;
			levelTask[OBJ_HUBA] = 1;
			levelTask[OBJ_SYR]  = 1;
			break;
		case 9:
			levelTask[OBJ_PARADAJKA] = 0;
			levelTask[OBJ_OLIVA] = 1;
			levelTask[OBJ_SALAMA] = 0;
			levelTask[OBJ_CIBULA] = 3;
			levelTask[OBJ_HUBA] = 1;
			levelTask[OBJ_SYR]  = 3;
			break;
		case 10:
			levelTask[OBJ_PARADAJKA] = 0;
			levelTask[OBJ_OLIVA] = 2;
			levelTask[OBJ_SALAMA] = 2;
			levelTask[OBJ_CIBULA] = 3;
			levelTask[OBJ_HUBA] = 0;
			levelTask[OBJ_SYR]  = 1;
			break;
		case 11:
			levelTask[OBJ_PARADAJKA] = 3;
			levelTask[OBJ_OLIVA] = 0;
			levelTask[OBJ_SALAMA] = 2;
			levelTask[OBJ_CIBULA] = 3;
			levelTask[OBJ_HUBA] = 1;
			levelTask[OBJ_SYR]  = 0;
			break;
		case 12:
			levelTask[OBJ_PARADAJKA] = 1;
			levelTask[OBJ_OLIVA] = 1;
			levelTask[OBJ_SALAMA] = 3;
			levelTask[OBJ_CIBULA] = 2;
			levelTask[OBJ_HUBA] = 0;
			levelTask[OBJ_SYR] = 2;
			break;
		case 13:
			levelTask[OBJ_PARADAJKA] = 1;
			levelTask[OBJ_OLIVA] = 3;
			levelTask[OBJ_SALAMA] = 0;
			levelTask[OBJ_CIBULA] = 2;
			levelTask[OBJ_HUBA] = 2;
			levelTask[OBJ_SYR] = 0;
			break;
		case 14:
			levelTask[OBJ_PARADAJKA] = 1;
			levelTask[OBJ_OLIVA] = 3;
			levelTask[OBJ_SALAMA] = 0;
			levelTask[OBJ_CIBULA] = 0;
			levelTask[OBJ_HUBA] = 3;
			levelTask[OBJ_SYR] = 1;
			break;
		case 15:
			levelTask[OBJ_PARADAJKA] = 3;
			levelTask[OBJ_OLIVA] = 0;
			levelTask[OBJ_SALAMA] = 1;
			levelTask[OBJ_CIBULA] = 0;
			levelTask[OBJ_HUBA] = 4;
			levelTask[OBJ_SYR] = 2;
			break;
		case 16:
			levelTask[OBJ_PARADAJKA] = 1;
			levelTask[OBJ_OLIVA] = 2;
			levelTask[OBJ_SALAMA] = 2;
			levelTask[OBJ_CIBULA] = 3;
			levelTask[OBJ_HUBA] = 1;
			levelTask[OBJ_SYR]  = 1;
			break;
		case 17:
			levelTask[OBJ_PARADAJKA] = 1;
			levelTask[OBJ_OLIVA] = 4;
			levelTask[OBJ_SALAMA] = 0;
			levelTask[OBJ_CIBULA] = 2;
			levelTask[OBJ_HUBA] = 3;
			levelTask[OBJ_SYR]  = 1;
			break;
		case 18:
			levelTask[OBJ_PARADAJKA] = 3;
			levelTask[OBJ_OLIVA] = 2;
			levelTask[OBJ_SALAMA] = 3;
			levelTask[OBJ_CIBULA] = 0;
			levelTask[OBJ_HUBA] = 2;
			levelTask[OBJ_SYR]  = 4;
			break;
		case 19:
			levelTask[OBJ_PARADAJKA] = 4;
			levelTask[OBJ_OLIVA] = 3;
			levelTask[OBJ_SALAMA] = 2;
			levelTask[OBJ_CIBULA] = 3;
			levelTask[OBJ_HUBA] = 2;
			levelTask[OBJ_SYR]  = 4;
			break;
		}

	}


	public static void trace(String s)
	{

		return;


	}

	public int mode           = mode_logo;



	public void paintBck( Graphics g )
	{
		g.setColor( 0 );
		g.fillRect( 0, 0, Defines.WIDTH, Defines.HEIGHT );
		g.drawImage( imgBackground, 0, 0, 0);
	}

	public void paintGameMenu( Graphics g )
	{
		int offset = 0;
		int menuY = (Defines.HEIGHT - imgButton.getHeight()*3 - SPACING*2)>>1;
		int itemH = (imgButton.getHeight() + SPACING);
		paintGame( g );

		if(gameMenuSelected == 0)
		{
			offset =  selectedOffset;
		}
		else
		{
			offset =  0;
		}
		paintCenterButton( BTN_PLAY, menuY - offset, g );

		if(gameMenuSelected == 1)
		{
			offset =  selectedOffset;
		}
		else
		{
			offset =  0;
		}
		if(music) paintCenterButton( BTN_SOUND, (menuY) + itemH - offset, g );
		else paintCenterButton( BTN_NOSOUND, (menuY) + itemH - offset, g );

		if(gameMenuSelected == 2)
		{
			offset =  selectedOffset;
		}
		else
		{
			offset =  0;
		}
		paintCenterButton( BTN_MENU, (menuY) + itemH*2 - offset, g );

	}



	public void paintTable( int y, int height, Graphics g ){

		g.setClip( 0, y + sprTable.getHeight(), Defines.WIDTH, height - (sprTable.getHeight() << 1) );
		for( int i=0; i < ( height/sprTable.getHeight() ) + 1; i++ )
		{
			sprTable.setFrame( 1 );
			sprTable.setPosition( 0, y + (i + 1)*sprTable.getHeight() );
			sprTable.paint( g );
		}
		g.setClip( 0, 0, Defines.WIDTH, Defines.HEIGHT );
		sprTable.setFrame( 0 );
		sprTable.setPosition( 0, y );
		sprTable.paint( g );

		sprTable.setFrame( 2 );
		sprTable.setPosition( 0, y + height - sprTable.getHeight() );
		sprTable.paint( g );		
	}

	public void paintMenuItems( Graphics g )
	{
		int offset = 0;

		if(Defines.HEIGHT > 128 && Defines.HEIGHT != 260)
		{
			g.drawImage( imgGameLogo, Defines.WIDTH>>1, (Defines.HEIGHT>>1) - imgMenuTop.getHeight(), Graphics.HCENTER | Graphics.VCENTER ); 
		}

		if(menuSelected == 0)
		{
			offset =  selectedOffset;
		}
		else
		{
			offset =  0;
		}

		g.drawImage( imgMenuTop, Defines.WIDTH>>1, (Defines.HEIGHT>>1) - offset, Graphics.HCENTER | Graphics.BOTTOM );

		if(menuSelected == 1)
		{
			offset =  selectedOffset;
		}
		else
		{
			offset =  0;
		}

		g.drawImage( imgMenuBottom, Defines.WIDTH>>1, (Defines.HEIGHT>>1) + offset, Graphics.HCENTER | Graphics.TOP );


		if(menuSelected == 2)
		{
			offset =  selectedOffset;
		}
		else
		{
			offset =  0;
		}
		g.drawImage( imgMenuLeft, (Defines.WIDTH>>1) - offset, Defines.HEIGHT>>1, Graphics.VCENTER | Graphics.RIGHT );	


		if(menuSelected == 3)
		{
			offset =  selectedOffset;
		}
		else
		{
			offset =  0;
		}

		g.drawImage( imgMenuRight, (Defines.WIDTH>>1) + offset, Defines.HEIGHT>>1, Graphics.VCENTER | Graphics.LEFT );

	}
	public void paintMenu( Graphics g )
	{
		paintBck( g );
		paintMenuItems( g );

		int soundBtn = BTN_SOUND;
		if(!music) soundBtn = BTN_NOSOUND;

		paintLeftButton( soundBtn, g );
		paintRightButton( BTN_QUIT, g );


	}


	public void paintLeftButton( int icon, Graphics g ){
		g.drawImage( imgButton, SPACING, Defines.HEIGHT - SPACING - imgButton.getHeight(), 0 );
		sprIcon.setFrame( icon );
		sprIcon.setPosition( SPACING + (imgButton.getWidth() - sprIcon.getWidth()>>1), Defines.HEIGHT - SPACING - imgButton.getHeight() + (imgButton.getHeight() - sprIcon.getHeight()>>1) );
		sprIcon.paint( g );
	}

	public void paintCenterButton( int icon, int y,  Graphics g ){
		g.drawImage( imgButton, (Defines.WIDTH - imgButton.getWidth()>>1), y, 0 );
		sprIcon.setFrame( icon );
		sprIcon.setPosition((Defines.WIDTH - sprIcon.getWidth()>>1), y + (imgButton.getHeight() - sprIcon.getHeight()>>1) );
		sprIcon.paint( g );
	}

	public void paintRightButton( int icon, Graphics g ){
		g.drawImage( imgButton, Defines.WIDTH - SPACING - imgButton.getWidth(), Defines.HEIGHT - SPACING - imgButton.getHeight(), 0 );
		sprIcon.setFrame( icon );
		sprIcon.setPosition(  Defines.WIDTH - SPACING- imgButton.getWidth() + (imgButton.getWidth() - sprIcon.getWidth()>>1), Defines.HEIGHT - SPACING - imgButton.getHeight() + (imgButton.getHeight() - sprIcon.getHeight()>>1) );
		sprIcon.paint( g );
	}

	/**
	 * Records a splash at a sliced object's position in the first free splash slot; when all
	 * MAX_OBJECTS slots are in use the splash is dropped.
	 */
	public void addSplash( int objId ){
		int ID = INT_NULL;

		// Setting i to MAX_OBJECTS ends the search at the first empty slot.
		for(int i = 0; i < MAX_OBJECTS; i++){
			if(splashesX[i] == INT_NULL){
				ID = i;
				i = MAX_OBJECTS;
			}
		}

		if(ID != INT_NULL){
			splashesX[ID] = objectX[objId];
			splashesY[ID] = objectY[objId];
			// The splash lasts 20 ticks.
			splashesDuration[ID] = 20;

			// The splash colour group depends on the object type: 0 for types 3 and 4, 1 for types
			// 0, 1 and 5, 2 for types 2 and 6.
			if(objectType[objId] == OBJ_PARADAJKA || objectType[objId] == OBJ_SALAMA){
				splashesColor[ID] = 0;
			} else if(objectType[objId] == OBJ_CIBULA || objectType[objId] == OBJ_HUBA || objectType[objId] == OBJ_SYR){
				splashesColor[ID] = 1;
			} else if(objectType[objId] == OBJ_OLIVA || objectType[objId] == 6){
				splashesColor[ID] = 2;
			}

		}
	}

	public void addParts( int objId )
	{
	}

	/**
	 * Cuts every live object whose box contains the point (collisionX, collisionY), called by
	 * slice() for each step of the slice line. A cut adds score and combo in both modes, updates
	 * the level quota in arcade play, and frees the slot.
	 */
	public void collison( int collisionX, int collisionY  )
	{
		for(int i = 0; i < MAX_OBJECTS; i++){

			if(objectX[i] != MainCanvas.INT_NULL ){
				int dX = Math.abs( collisionX - objectX[i] );
				int dY = Math.abs( collisionY - objectY[i] );

				// Hit test against a box of half the object's width and height around its centre;
				// for a 40x30 object the point must be within 19 px horizontally and 14 px
				// vertically.
				if( dX < ( objectW[i] >>1)  && dY < ( objectH[i] >> 1) ){
					vibrate(100);

					// Cutting a type 6 object costs a life and adds neither score nor combo.
					if(objectType[i] == 6)
					{
						removeLife();
					}
					else
					{
						addParts( i );
						comboCounter++;
						score++;

						// Six cuts in one slice end the slice at once; resetSlice() then awards
						// the combo bonus and clears the drawn line.
						if(comboCounter == 6)
						{
							resetSlice();
						}
					}

					addSplash( i );
					generateParticles(30, objectX[i], objectY[i], objectSpeed[i], objectSpeedY[i], objectType[i]);

					// Type 6 is excluded first because levelTask only has entries for types 0 to
					// 5. In arcade play, cutting a type whose quota is already met costs a life,
					// otherwise the quota drops by one.
					if(objectType[i] != 6)
					{
						if(arcade && levelTask[objectType[i]] < 1)
						{
							removeLife();
						}
						else if(arcade && levelTask[objectType[i]] > 0)
						{
							levelTask[objectType[i]]--;
						}
					}

					// The slot is freed after the splash and particles have read its position and
					// speeds.
					removeObject(i);

					if(arcade)
					{
						checkWin();
					}
				}
			}
		}
	}



	public int winCounter = 0;
	/**
	 * A level is won once every quota is zero; this stores the star result, unlocks the next
	 * level, saves, and switches to the win screen.
	 */
	public void checkWin()
	{
		boolean win = true;
		for(int i = 0; i < TYPE_COUNT - 1; i++)
		{
			if(levelTask[i] > 0)
			{
				win = false;
			}
		}

		if(win)
		{
			// The stored result is lives left minus one, kept only if better; with MAX_LIFE 3,
			// finishing with 3 lives stores 2 (three stars) and with 1 life stores 0 (one star).
			if(levelScore[level] < playerLife-1)
			{
				levelScore[level] = playerLife-1;
			}

			trace("score " + levelScore[level]);
			// Unlocks the next level by changing its entry from INT_NULL to 0; the level < 19
			// guard keeps the index inside the 20 entries.
			if(level < 19 && levelScore[level + 1] == MainCanvas.INT_NULL)
			{
				levelScore[level + 1] = 0;
			}

			// The win table stays hidden for 10 ticks while runWin() counts winCounter down.
			winCounter = 10;
			state.saveGame("B");
			mode = mode_win;
			resetShake();
		}
	}


	public void paintSplashes( Graphics g )
	{
	}


	/**
	 * Draws each live object at its current animation frame, converting the stored centre into the
	 * sprite's top-left corner.
	 */
	public void paintGameObject( Graphics g )
	{
		for(int i = 0; i < MAX_OBJECTS; i++){
			if(objectX[i] != INT_NULL){
				sprGameObject[objectType[i]].setFrame( objectFrame[i] );
				sprGameObject[objectType[i]].setPosition(objectX[i] - (objectW[i]>>1), objectY[i] - (objectH[i]>>1) );
				sprGameObject[objectType[i]].paint( g );
			}
		}
	}

	/**
	 * Draws MAX_LIFE heart icons from the bottom-left corner, using the empty frame for lives
	 * already lost; they shake while shakeLives is positive.
	 */
	public void paintLives( Graphics g )
	{
		int shakeLiveX = 0;
		int shakeLiveY = 0;

		if(shakeLives > 0)
		{
			shakeLiveX = shakeX;
			shakeLiveY = shakeY;
		}

		for(int i = 0; i < MAX_LIFE; i++)
		{
			if(playerLife <= i)
			{
				sprLife.setFrame(1);
			}
			else
			{
				sprLife.setFrame(0);
			}

			sprLife.setPosition(SPACING + sprLife.getWidth() * i + shakeLiveX, Defines.HEIGHT - SPACING - sprLife.getHeight() + shakeLiveY);
			sprLife.paint(g);
		}
	}

	/**
	 * The score is only drawn in endless play; arcade levels show no score.
	 */
	public void paintScore( Graphics g )
	{
		if(!arcade)
		{
			int shakeScoreX = 0;
			int shakeScoreY = 0;

			if(shakeScore > 0)
			{
				shakeScoreX = shakeX;
				shakeScoreY = shakeY;
			}

			scoreFont.DrawText(g, SPACING + shakeScoreX, SPACING + shakeScoreY, score+"");
		}
	}

	/**
	 * Draws the slice as segments between consecutive stored points, stopping at the first empty
	 * slot.
	 */
	public void paintSlice( Graphics g )
	{
		g.setColor( 0xffffff );

		for(int i = 0; i < SLICE_PARTS; i++){
			if(slicePartX[i] != INT_NULL && slicePartX[i + 1] != INT_NULL){
				g.drawLine( slicePartX[i], slicePartY[i], slicePartX[i + 1], slicePartY[i + 1] );
				// A second line offset by one or two pixels thickens the trail.
				g.drawLine( slicePartX[i] + 2, slicePartY[i] + 1, slicePartX[i + 1] + 1, slicePartY[i + 1] + 2 );
			} else {
				i = SLICE_PARTS;
			}
		}
	}

	/**
	 * Shown while comboDelay is positive: the combo image above the centre, the combo value's
	 * frame left of centre and frame 4 right of it.
	 */
	public void paintCombo( Graphics g )
	{
		if(comboDelay > 0)
		{
			int comboY = ((Defines.HEIGHT>>1) - imgCombo.getHeight());
			g.drawImage( imgCombo, (Defines.WIDTH - imgCombo.getWidth()) >> 1,  comboY, 0 );
			// comboValue is always at least 3 here, since resetSlice() only sets it for counts
			// above 2, so value 3 maps to frame 0 and 6 to frame 3.
			sprComboValue.setFrame( comboValue - 3 );
			sprComboValue.setPosition( (Defines.WIDTH >> 1) - sprComboValue.getWidth(), Defines.HEIGHT>>1 );
			sprComboValue.paint( g );

			sprComboValue.setFrame( 4 );
			sprComboValue.setPosition( (Defines.WIDTH >> 1) , Defines.HEIGHT>>1 );
			sprComboValue.paint( g );

		}
	}

	/**
	 * Key devices slice with a full-width line from the left edge at row y1 to the right edge at
	 * row y2. Touch devices skip this so their drag trail is not replaced.
	 */
	public void keySlice( int y1, int y2 )
	{
		if(!touchDevice)
		{
			resetSlice();
			startX = 0;
			startY = y1 * keySliceH;
			newX = Defines.WIDTH;
			// The extra pixel keeps the end point's y different from the start's; slice() only
			// steps while both coordinates differ from the target, so an exactly horizontal line
			// would stop before its first step. With height 320, keySlice(2, 2) runs from (0, 160)
			// to (width, 161).
			newY = y2 * keySliceH + 1;

			// The end point goes in slot 0, so slice() stores the start point in slot 1 and the
			// drawn trail spans the whole screen width.
			slicePartX[0] = newX;
			slicePartY[0] = newY;

			slice();
		}
	}

	/**
	 * Marks the three key slice rows with arrow sprites at both screen edges.
	 */
	public void paintKeySlice( Graphics g )
	{
		if(!touchDevice)
		{
			for(int i = 1; i < 4; i++)
			{
				sprSipky.setFrame(0);
				sprSipky.setPosition(0, (i * keySliceH) - (sprSipky.getHeight()>>1));
				sprSipky.paint( g );

				sprSipky.setFrame(1);
				sprSipky.setPosition(Defines.WIDTH - sprSipky.getWidth(), (i * keySliceH) - (sprSipky.getHeight()>>1));
				sprSipky.paint( g );
			}
		}
	}

	/**
	 * Keeps the last game frame under the result. Once winCounter reaches 0, a panel with two text
	 * lines and three stars appears, with a confirm button.
	 */
	public void paintWin( Graphics g )
	{
		paintBck( g );
		paintSplashes( g );
		paintGameObject( g );
		Particles.paintParticles( g );
		paintLives( g );
		paintScore( g );
		paintSlice( g );
		paintKeySlice( g );

		if(winCounter == 0)
		{
			// Five instruction-font lines of space plus the top and bottom caps of the panel.
			int tableH = instFont.getHeight()*5+ sprTable.getHeight() * 2;
			int tableY = (Defines.HEIGHT - tableH)>>1;
			paintTable( tableY, tableH, g );

			instFont.DrawText( g, (Defines.WIDTH - instFont.GetTextWidth(texts.getHashedString("LEVEL")))>>1, tableY + sprTable.getHeight(), texts.getHashedString("LEVEL") );
			instFont.DrawText( g, (Defines.WIDTH - instFont.GetTextWidth(texts.getHashedString("COMPLETED")))>>1, tableY + sprTable.getHeight() + ((instFont.getHeight()*3)>>1), texts.getHashedString("COMPLETED") );

			int starX =(Defines.WIDTH - sprStars.getWidth()*5)>>1;
			// Stars are placed two star widths apart, at 0, 2 and 4 widths inside a five-width row
			// centred on screen; star n is filled when the stored result is at least n.
			for(int star = 0; star < 3; star++)
			{
				if(levelScore[ level ]>=star)
				{
					sprStars.setFrame(0);
				}
				else
				{
					sprStars.setFrame(1);
				}

				sprStars.setPosition(starX + star*(sprStars.getWidth()<<1),tableY + sprTable.getHeight() + instFont.getHeight()*3);
				sprStars.paint(g);
			}

			paintRightButton( BTN_YES, g );
		}
	}

	/**
	 * Same layering as paintWin(), with a one-line game over panel shown once winCounter reaches
	 * 0.
	 */
	public void paintGameOver( Graphics g )
	{
		paintBck( g );
		paintSplashes( g );
		paintGameObject( g );
		Particles.paintParticles( g );
		paintLives( g );
		paintScore( g );
		paintSlice( g );
		paintKeySlice( g );

		if(winCounter == 0)
		{
			int tableH = instFont.getHeight() + sprTable.getHeight() * 2;
			int tableY = (Defines.HEIGHT - tableH)>>1;
			paintTable( tableY, tableH, g );

			instFont.DrawText( g, (Defines.WIDTH - instFont.GetTextWidth(texts.getHashedString("GAME_OVER")))>>1, tableY + sprTable.getHeight(), texts.getHashedString("GAME_OVER") );
			paintRightButton( BTN_YES, g );
		}
	}

	/**
	 * Back-to-front painting order: background, objects, particles, HUD, slice trail, combo
	 * banner, key slice arrows.
	 */
	public void paintGame( Graphics g )
	{
		paintBck( g );
		paintSplashes( g );
		paintGameObject( g );
		Particles.paintParticles( g );
		paintLives( g );
		paintScore( g );
		paintSlice( g );
		paintCombo( g );
		paintKeySlice( g );
	}

	/**
	 * The text is clipped to the panel interior and shifted by tableMove, which is zero or
	 * negative while scrolling.
	 */
	public void paintInstructions( Graphics g )
	{
		paintBck( g );
		paintTable( instY, instH,  g );
		g.setClip( 0, instClipY, Defines.WIDTH, instClipH );
		cfont.drawLineSeparatedText(vecInstructions, 0, SPACING,  instClipY  + tableMove, Defines.WIDTH - SPACING * 2, instTextH, g);
		g.setClip( 0, 0, Defines.WIDTH, Defines.HEIGHT );

		paintLeftButton( BTN_BACK, g );
	}

	public void paintGameCompleted( Graphics g )
	{
		paintBck( g );
		paintTable( instY, instH,  g );
		g.setClip( 0, instClipY, Defines.WIDTH, instClipH );
		// A fixed height of 1000 is passed instead of instTextH for the completion text.
		cfont.drawLineSeparatedText(vecInstructions, 0, SPACING,  instClipY  + tableMove, Defines.WIDTH - SPACING * 2, 1000, g);
		g.setClip( 0, 0, Defines.WIDTH, Defines.HEIGHT );

		paintRightButton( BTN_YES, g );
	}


	public void paintLogo( Graphics g )
	{
		g.setColor( 0x0 );
		g.fillRect( 0, 0, Defines.WIDTH, Defines.HEIGHT );
		g.drawImage( imgLogo, (Defines.WIDTH - imgLogo.getWidth()) >> 1,  (Defines.HEIGHT - imgLogo.getHeight()) >> 1, 0 );
	}

	public void paintsplash( Graphics g )
	{
		g.drawImage( imgSplash, (Defines.WIDTH - imgSplash.getWidth()) >> 1,  (Defines.HEIGHT - imgSplash.getHeight()) >> 1, 0 );
	}

	public void paintBoardDialog( int y, String str, Graphics g )
	{
		g.drawImage( imgBoard, (Defines.WIDTH - imgBoard.getWidth()) >> 1,  y, 0 );
		menuFont.DrawText( g, (Defines.WIDTH - menuFont.GetTextWidth(str))>>1, y + ((imgBoard.getHeight() - menuFont.getHeight())>>1), str );
	}

	public void paintIcon( int x, int y, int icon, Graphics g )
	{
		g.drawImage( imgButton, x, y, 0 );
		sprIcon.setFrame( icon );
		sprIcon.setPosition( x + ((imgButton.getWidth() - sprIcon.getWidth())>>1), y + ((imgButton.getHeight() - sprIcon.getHeight())>>1) );
		sprIcon.paint( g );
	}

	/**
	 * Draws a level button labelled with the 1-based level number lvl and three stars filled from
	 * levelScore[lvl - 1].
	 */
	public void paintLevelIcon( int x, int y, int lvl, Graphics g )
	{
		// Splits the height left after the label and the star row into three equal gaps; a 60 px
		// button with 20 px text and 16 px stars gives 8, so the text starts 8 px down and the
		// stars 8 px below the text.
		int ySpacing = (imgButton.getHeight() - menuFont.getHeight() - sprStars.getHeight())/3;
		g.drawImage( imgButton, x, y, 0 );
		menuFont.DrawText( g, x + ((imgButton.getWidth() - menuFont.GetTextWidth(lvl+""))>>1),  y + ySpacing, lvl+"" );

		int starX =(imgButton.getWidth() - sprStars.getWidth()*3)>>1;
		for(int star = 0; star < 3; star++)
		{
			if(levelScore[ lvl - 1 ]>=star)
			{
				sprStars.setFrame(0);
			}
			else
			{
				sprStars.setFrame(1);
			}

			sprStars.setPosition(x + starX + star*(sprStars.getWidth()),y + ySpacing + menuFont.getHeight());
			sprStars.paint(g);
		}
	}

	/**
	 * Lays out 20 levels as 5 rows of 4 buttons; levelID = row * 4 + column.
	 */
	public void paintLevelIcons( Graphics g )
	{
		int levelID;
		for(int i = 0; i < 5; i++)
		{
			for(int j = 0; j < 4; j++)
			{
				levelID = i*4 + j;

				// Only the highlighted level gets the shake offset, which updateEffects() keeps
				// randomising on the level screen for key devices.
				if(levelID == levelSelectedY*4 + levelSelectedX)
				{
					if(levelScore[ levelID ] != INT_NULL)
					{
						paintLevelIcon( levelSpacing + j*(imgButton.getWidth() + levelSpacing) + shakeX + levelX, levelY + i*(imgButton.getHeight() + levelSpacing) + shakeY,  levelID+1, g);
					}
					else
					{
						paintIcon( levelSpacing + j*(imgButton.getWidth() + levelSpacing) + shakeX + levelX, levelY + i*(imgButton.getHeight() + levelSpacing) + shakeY, BTN_LOCK, g );
					}
				}
				else
				{
					if(levelScore[ levelID ] != INT_NULL)
					{
						paintLevelIcon( levelSpacing + j*(imgButton.getWidth() + levelSpacing) + levelX, levelY + i*(imgButton.getHeight() + levelSpacing),   levelID+1, g);
					}
					else
					{
						paintIcon( levelSpacing + j*(imgButton.getWidth() + levelSpacing) + levelX, levelY + i*(imgButton.getHeight() + levelSpacing), BTN_LOCK, g );
					}
				}

			}
		}
	}

	public void paintLevelSelect( Graphics g )
	{
		paintBck( g );
		paintLevelIcons( g );
		paintLeftButton( BTN_BACK, g );
	}

	public int levelTaskY = 0;
	/**
	 * Draws the level heading, then a scrollable panel with one row per type that has a nonzero
	 * quota: a button with "<count>X" left of centre and the type's first frame right of centre.
	 */
	public void paintTaskItems( Graphics g )
	{
		int yOffset = 0;
		paintBoardDialog( SPACING, "LEVEL " + (level+1), g );

		yOffset = SPACING * 2 + imgBoard.getHeight() + sprTable.getHeight();
		int itemY = 0;
		int btnX;
		int btnY;

		// The panel spans levelTaskH plus both caps, and the clip keeps scrolled rows inside the
		// panel's interior.
		paintTable( yOffset - sprTable.getHeight(), levelTaskH + (sprTable.getHeight() << 1), g );
		g.setClip( 0, yOffset, Defines.WIDTH, levelTaskH );
		for(int i = 0; i < TYPE_COUNT - 1; i++)
		{
			if(levelTask[i] > 0)
			{
				btnX = (Defines.WIDTH>>1) - imgButton.getWidth() - SPACING;
				// Rows are objectMaxH + SPACING apart, the button is centred vertically in each
				// row, and levelTaskY (zero or negative) scrolls the list.
				btnY = itemY * ( objectMaxH + SPACING ) + ( (objectMaxH - imgButton.getHeight())>>1) + yOffset + levelTaskY;
				g.drawImage( imgButton, btnX, btnY, 0 );

				String str = levelTask[i] + "X";
				menuFont.DrawText( g, btnX + ((imgButton.getWidth() - menuFont.GetTextWidth(str))>>1),  btnY + ((imgButton.getHeight() - menuFont.getHeight())>>1), str );

				sprGameObject[i].setFrame( 0 );
				sprGameObject[i].setPosition( (Defines.WIDTH>>1) + SPACING + ((objectMaxW - sprGameObject[i].getWidth())>>1), btnY + ((objectMaxH - sprGameObject[i].getHeight())>>1) );
				sprGameObject[i].paint( g );

				itemY++;
			}
		}
		g.setClip( 0, 0, Defines.WIDTH, Defines.HEIGHT );
	}

	public void paintLevelTask( Graphics g )
	{
		paintBck( g );
		paintTaskItems( g );
		paintLeftButton( BTN_BACK, g );

		paintRightButton(BTN_PLAY, g);
	}

	public void paintSounds( Graphics g )
	{
		paintBck( g );
		paintsplash( g );
		paintBoardDialog( (Defines.HEIGHT - imgBoard.getHeight())>>1, texts.getHashedString("ENABLE_SOUNDS"), g );
		paintLeftButton( BTN_NOSOUND, g );
		paintRightButton( BTN_SOUND, g );
	}


	public void paintLoading( Graphics g )
	{
		g.drawImage( imgBoard, (Defines.WIDTH - imgBoard.getWidth()) >> 1,  (Defines.HEIGHT - imgBoard.getHeight()) >> 1, 0 );
		menuFont.DrawText( g, (Defines.WIDTH - menuFont.GetTextWidth(texts.getHashedString("LOADING")))>>1,  (Defines.HEIGHT - menuFont.getHeight())>>1, texts.getHashedString("LOADING") );
	}



	public boolean wrongSize = false;
	Thread mainThread;
	public static long lastRun = 0L;
	public static long runLen = 0L;

	boolean playerLeft, playerRight, playerUp, playerDown;

	/**
	 * Re-reads the canvas size on every paint to detect rotation, and draws the screen for the
	 * current mode, or a warning image when the screen is wider than tall.
	 */
	public void paint( Graphics g )
	{


		getResolution();
		// Landscape is detected when width minus 3 exceeds height; 320x240 gives 317 > 240 and
		// shows the warning. Entering and leaving this state calls hideNotify()/showNotify() once
		// each, so music stops and a game pauses.
		if((Defines.WIDTH - 3) > Defines.HEIGHT)
		{
			if(!wrongSize)
			{
				hideNotify();
			}
			wrongSize = true;

		}
		else
		{
			if(wrongSize)
			{
				showNotify();
			}
			wrongSize = false;

		}


		if(!wrongSize)
		{
			switch(mode)
			{
				case MainCanvas.mode_menu :
				paintMenu( g );
				break;
				case MainCanvas.mode_game :
				paintGame( g );
				paintRightButton( BTN_PAUSE, g );
				break;
				case MainCanvas.mode_logo:
				paintLogo( g );
				break;
				case MainCanvas.mode_splash:
				paintBck( g );
				paintsplash( g );
				break;
				case MainCanvas.mode_instructions:
				paintInstructions( g );
				break;
				case MainCanvas.mode_gameMenu:
				paintGameMenu( g );
				break;
				case MainCanvas.mode_levelSelect:
				paintLevelSelect( g );
				break;
				case MainCanvas.mode_levelTask:
				paintLevelTask( g );
				break;
				case MainCanvas.mode_sound:
				paintSounds( g );
				break;
				case MainCanvas.mode_win:
				paintWin(g);
				break;
				case MainCanvas.mode_gameOver:
				paintGameOver(g);
				break;
				case MainCanvas.mode_loading:
				paintLoading(g);
				break;
				case MainCanvas.mode_gameCompleted:
				paintGameCompleted(g);
				break;
				default: 
				break;

			}

		}

		else

		{
			paintWarningLAndscape(g);
		}




	}


	public void getResolution()
	{
		Defines.WIDTH =    getWidth();
		Defines.HEIGHT =   getHeight();

	}



	public  void paintWarningLAndscape(Graphics g)
	{
		// The warning image is loaded on first use and kept afterwards.
		if (landscape == null)
		{
			try
			{
				landscape = Image.createImage(source+"/warning_landscape.png");
			}
			catch (IOException ex)
			{
				trace("Exception :" +ex);
			}
		}
		g.setColor(0x0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(landscape, (getWidth() - landscape.getWidth()) >> 1,  (getHeight() - landscape.getHeight()) >> 1, 0 );

	}



	// keyStates bits: 0x02 up, 0x04 left, 0x20 right, 0x40 down
	public void updateKeysForRun()
	{
		// Run once at the start of each tick, so scrolling in the instructions and level task
		// screens follows keys held down between ticks.
		playerLeft = ( keyStates & 0x04 ) != 0;
		playerRight = ( keyStates & 0x20 ) != 0;
		playerUp = ( keyStates & 0x02 ) != 0;
		playerDown = ( keyStates & 0x40 ) != 0;
	}

	static final Random randGenerator = new Random();
	/**
	 * The remainder keeps the sign of nextInt(), so the result lies in -(max-1)..max-1;
	 * getRandomInt(7) gives -6..6.
	 */
	static final int getRandomInt( int max ){  
		return randGenerator.nextInt() % max;

	}

	/**
	 * Taking the absolute value after the remainder gives 0..max-1; max must be nonzero or the
	 * remainder throws.
	 */
	static final int getRandomUInt( int max )	{
		return Math.abs(randGenerator.nextInt() % max);
	}  


	public int startSpeed = 0;
	public int bufferRatio = 0;
	public int SPACING = 0;




	public static final int mode_menu = 0;
	public static final int mode_game = 1;
	public static final int mode_logo = 2;
	public static final int mode_splash = 3;
	public static final int mode_instructions = 4;
	public static final int mode_gameMenu = 5;
	public static final int mode_levelSelect = 6;
	public static final int mode_levelTask = 7;
	public static final int mode_sound = 8;
	public static final int mode_win = 9;
	public static final int mode_gameOver = 10;
	public static final int mode_loading = 11;
	public static final int mode_gameCompleted = 12;

	public int DDA_SHIFT = 1;
	public int SHAKE_BOUNCE = 0;
	public int generatingH = 0;
	public int objectXVel = 2;
	/**
	 * Chooses speeds, launch height, spacing and shake size from the screen size, with a generic
	 * fallback for other sizes.
	 */
	public  void setPort()
	{
		// Default shake size is 2% of the height, e.g. 6 px at height 320; some branches below
		// replace it.
		SHAKE_BOUNCE = (Defines.HEIGHT<<1)/100;

		if(Defines.WIDTH == 240)
		{
			objectXVel = 2;
			startSpeed = 50;

			bufferRatio = 4;

			SPACING = 5;
			DDA_SHIFT = 2;
			generatingH = 320;
		}
		else if(Defines.WIDTH == 480 && Defines.HEIGHT > 600)
		{
			// Only the tall 480-wide layout raises the base horizontal speed to 4 and doubles
			// gravity with speedUpdate 2; a 480-wide screen exactly 600 tall matches neither 480
			// branch and takes the default.
			xSpeedBase = 4;
			objectXVel = 2;
			startSpeed = 80;

			bufferRatio = 2;

			SPACING = 5;
			DDA_SHIFT = 2;
			generatingH = 800;
			speedUpdate = 2;
		}

		else if(Defines.WIDTH == 208)
		{
			objectXVel = 2;
			startSpeed = 42;

			bufferRatio = 4;

			SPACING = 5;
			DDA_SHIFT = 2;
			generatingH = 208;
		}
		else if(Defines.WIDTH == 220)
		{
			objectXVel = 2;
			startSpeed = 38;

			bufferRatio = 4;

			SPACING = 5;
			DDA_SHIFT = 2;
			generatingH = 176;
			SHAKE_BOUNCE = 8;
		}
		else if(Defines.WIDTH == 480 && Defines.HEIGHT < 600)
		{
			objectXVel = 4;
			startSpeed = 53;

			bufferRatio = 4;

			SPACING = 5;
			DDA_SHIFT = 2;
			generatingH = 360;
		}
		else if(Defines.WIDTH== 176)
		{
			objectXVel = 1;
			startSpeed = 45;

			bufferRatio = 5;

			SPACING = 2;
			DDA_SHIFT = 2;
			generatingH = 220;
			SHAKE_BOUNCE = 8;
		}
		else if(Defines.WIDTH == 128)
		{
			objectXVel = 1;
			startSpeed = 43;
			bufferRatio = 6;

			SPACING = 2;
			DDA_SHIFT = 2;
			generatingH = 160;
			SHAKE_BOUNCE = 5;
		}
		else if(Defines.WIDTH == 360)
		{
			objectXVel = 3;
			startSpeed = 48;
			bufferRatio = 2;

			SPACING = 2;
			DDA_SHIFT = 2;
			generatingH = 640;
			SHAKE_BOUNCE = 5;
		}
		else if(Defines.WIDTH == 320 && Defines.HEIGHT < 480 )
		{

			objectXVel = 2;
			startSpeed = 50;

			bufferRatio = 4;

			SPACING = 5;
			DDA_SHIFT = 2;
			generatingH = 320;
		}

		else
		{
			// Unlisted sizes keep the other defaults and launch objects from the screen height.
			generatingH = Defines.HEIGHT;
		}

	}




	public int generateCounter = 0;
	public int xSpeedBase = 2;
	/**
	 * Spawns at most one object per tick: after a spawn, at least 10 ticks pass before the next
	 * chance. With no free slot nothing spawns and no cooldown starts.
	 */
	public void generateObject(){
		if(generateCounter == 0){
			// A spawn happens when the random value is 0: a 1 in 40 chance per eligible tick in
			// arcade play and 1 in 20 in endless play.
			int rand      = getRandomUInt( arcade ? 40 : 20 );
			int side      = 0;

			if(rand == 0)
			{
				int id = INT_NULL;
				for(int i = 0; i < MAX_OBJECTS; i++){
					if(objectX[i] == INT_NULL){
						id = i;
						i = MAX_OBJECTS;
					}
				}
				if(id != INT_NULL){
					generateCounter = 10;

					// Any of the 7 types, including type 6.
					objectType[id] = getRandomUInt(TYPE_COUNT );
					objectFrame[id] = 0;

					objectW[id] = sprGameObject[objectType[id]].getWidth();
					objectH[id] = sprGameObject[objectType[id]].getHeight();

					// Objects start just off the right edge moving left or just off the left edge
					// moving right. With xSpeedBase 2 and objectXVel 2 the speed is 2 or 3 px per
					// tick.
					side        = getRandomUInt(2);
					if(side == 0)
					{
						objectX[id] = Defines.WIDTH + objectW[id];
						objectSpeed[id] = -(xSpeedBase + getRandomUInt(objectXVel));
					}
					else
					{
						objectX[id] = -objectW[id];
						objectSpeed[id] = xSpeedBase + getRandomUInt(objectXVel);
					}

					objectSpeedY[id] = -startSpeed;
					objectSpeedBuffer[id] = 0;

					// Launch point is below the launch line, moving up at startSpeed.
					objectY[id] = generatingH + objectH[id];
				}
			}
		} else {
			generateCounter--;
		}
	}

	public void resetShake(){
		shakeX = 0;
		shakeY = 0;
		shakeLives = 0;
		shakeScore = 0;
	}

	/**
	 * Takes one life and starts the lives shake. At zero lives the record score is updated,
	 * endless play is saved, and the game over screen appears after a 10-tick delay.
	 */
	public void removeLife()
	{
		playerLife--;

		shakeLives = 10;

		if(playerLife == 0)
		{
			if(recordScore < score)
			{
				recordScore = score;
			}

			winCounter = 10;
			if(!arcade)
			{
				state.saveGame("B");
			}
			mode = mode_gameOver;
			resetShake();
		}
	}

	public int updateCounter = 0;
	public int speedUpdate = 1;
	/**
	 * Moves each live object once per tick with sub-pixel vertical motion, adds gravity, advances
	 * the animation, and removes objects that have fallen below the screen.
	 */
	public synchronized void updateObjects(){
		for(int i = 0; i < MAX_OBJECTS; i++){
			if(objectX[i] != INT_NULL ){

				// The animation advances one frame every third tick and wraps after frame 6.
				if(runCounter%3 == 0){
					objectFrame[i]++;
					if(objectFrame[i] == OBJECT_FRAMES){
						objectFrame[i] = 0;
					}
				}

				// With bufferRatio 4 and speed -50: buffer -50, y moves -12, remainder -2; next
				// tick the speed is -49, buffer -51, y moves -12, remainder -3. From startSpeed 50
				// with speedUpdate 1 the rise is about (50 + 49 + ... + 1) / 4, roughly 318 px,
				// before the object falls.
				objectSpeedBuffer[i] += objectSpeedY[i];
				objectY[i]           += objectSpeedBuffer[i]/bufferRatio;
				objectSpeedBuffer[i]  = objectSpeedBuffer[i]%bufferRatio;

				objectSpeedY[i]  += speedUpdate;
				objectX[i]       += objectSpeed[i];

				// Objects start below this line while rising, so requiring a falling (positive)
				// speed keeps them from being removed as soon as they appear.
				if( objectY[i] - objectH[i]> Defines.HEIGHT && (objectSpeedY[i]> 0 ))
				{
					// A dropped object costs a life in endless play, or in arcade play when its
					// type still has a quota; type 6 never does, and the check on it comes first
					// so levelTask is never indexed with 6.
					if(objectType[i] != 6 && (arcade && levelTask[objectType[i]] > 0 || !arcade))
					{
						removeLife();
					}

					removeObject( i );
				}
			}
		}
	}








	public int gameMenuFrame = 0;
	/**
	 * On key devices the highlighted pause-menu item bobs; touch devices keep it still.
	 */
	public  void runGameMenu(){
		if(!touchDevice)
		{
			if(runCounter%2 == 0)
			{
				// The offset moves one pixel every second tick and reverses once it leaves
				// 0..SPACING; with SPACING 5 it runs 0 up to 6, back down to -1, then up again.
				if(selectedOffset <= SPACING && selectedOffset >= 0)
				{
					selectedOffset += selectedInc;
				}
				else
				{
					selectedInc *= -1;
					selectedOffset += selectedInc;
				}

			}
		}
		else
		{
			selectedOffset = 0;
		}


	}


	static void vibrate( int delay )
	{


		return;

	}

	/**
	 * Emits count particles at (x, y) with the object's horizontal speed plus -6..6, a vertical
	 * speed of -6..6 and downward acceleration 1; the particle strip is chosen from the object
	 * type.
	 */
	static void generateParticles( int count, int x, int y, int velX, int velY, int type)
	{




		for(int i = 0; i < count; i++)
		{
			int velocityX = velX + getRandomInt(7);
			int velocityY = getRandomInt(7);
			int accX = 0;
			int accY = 1;
			int partColor = 0;

			// Particle strip 1 for types 2 and 6, strip 2 for types 0, 1 and 5, strip 0 for the
			// rest.
			if(type == 2 || type == 6)
			{
				partColor = 1;

			}
			else if(type == 0 || type == 1 || type == 5)
			{
				partColor = 2;
			}




			// Start position jitters by -4..4 px; the other random arguments fall in 6..15 and
			// 15..29, and the start frame is random within Particles.FRAMES.
			Particles.createParticle( x + getRandomInt(5), y + getRandomInt(5), Defines.HEIGHT, velocityX , velocityY , accX , accY , 6 + getRandomUInt(10),partColor, 15 + getRandomUInt(15), 0,  getRandomUInt(Particles.FRAMES) );
		}








	}

	/**
	 * Marking objectX with INT_NULL frees the slot; type and frame keep their old values until the
	 * slot is reused.
	 */
	public void removeObject( int object )
	{
		objectX[object] = INT_NULL;
		objectY[object] = INT_NULL;
		objectSpeed[object] = INT_NULL;
		objectSpeedY[object] = INT_NULL;
		objectW[object] = INT_NULL;
		objectH[object] = INT_NULL;
	}

	public void removePart( int object ){
	}

	/**
	 * Counts down how many ticks the combo banner stays visible.
	 */
	public void updateCombo(){
		if(comboDelay > 0){
			comboDelay--;
		}
	}

	public int shakeScore = 0;
	public int shakeLives = 0;
	public int shakeX = 0;
	public int shakeY = 0;

	/**
	 * Re-randomises the shake offsets each tick while a score or lives shake is active, and always
	 * on the level select screen for key devices, where it animates the highlighted level.
	 */
	public void updateEffects(){
		if(shakeScore > 0 || shakeLives > 0 || (mode == mode_levelSelect && !touchDevice))
		{
			if(mode == mode_levelSelect)
			{
				// The level screen uses half the shake size, so offsets fall in -(SHAKE_BOUNCE/2 -
				// 1)..(SHAKE_BOUNCE/2 - 1).
				shakeX = getRandomInt(SHAKE_BOUNCE>>1);
				shakeY = getRandomInt(SHAKE_BOUNCE>>1);
			}
			else
			{
				shakeX = getRandomInt(SHAKE_BOUNCE);
				shakeY = getRandomInt(SHAKE_BOUNCE);
			}

			// A score shake is consumed before a lives shake; both share the same shakeX/shakeY.
			if(shakeScore > 0){
				shakeScore--;
			} else {
				shakeLives--;
			}
		}
	}


	public int levelSelectedX = 0;
	public int levelSelectedY = 0;
	public  void runLevelSelect(){

		updateEffects();
	}

	/**
	 * One gameplay tick: possibly spawn, move objects, update particles, then count down the combo
	 * banner, shakes and slice trail timer.
	 */
	public  void runGame(){
		generateObject();
		updateObjects();
		Particles.updateParticles();

		updateCombo();
		updateEffects();

		updateslice();
	}

	/**
	 * After logoDelay ticks the logo is swapped for the splash image.
	 */
	public  void runLogo(){
		if(runCounter>=logoDelay)
		{
			mode = mode_loading;
			// Paints the loading board synchronously before the slower image swap so it is visible
			// during loading.
			serviceRepaints();
			releaseLogo();
			loadSplash();
			mode = mode_splash;
		}
	}

	/**
	 * runCounter keeps counting from the logo, so the splash lasts until the counter reaches twice
	 * logoDelay, about another 50 ticks, then the sound prompt appears.
	 */
	public  void runSplash(){
		if(runCounter>=logoDelay*2)
		{
			mode = mode_sound;
		}
	}




	/**
	 * Restarts music for the current mode when music is on: Stop first, then Play with index 1 in
	 * game, pause, game over and win screens and index 0 on other screens.
	 */
	public void playMusic(){
		if(music)
		{

			X.soundManager.Stop();
			if(mode != mode_game && mode != mode_gameMenu && mode != mode_gameOver && mode != mode_win)
			{
				if(mode != mode_logo || mode != mode_splash || mode != mode_sound)
				{
					X.soundManager.Play(0, -1);
				}
			}
			else
			{
				X.soundManager.Play(1, -1);
			}
		}

	}






	/**
	 * Toggles music; turning it on starts the sound matching the current mode.
	 */
	public void changeMusic( ){
		if(music)
		{
			X.soundManager.Stop();
			music = false;


		}
		else
		{
			music = true;
			playMusic();


		}
	}

	/**
	 * Highlights a main-menu item and restarts its bob from offset 0, moving outward.
	 */
	public  void selectMenu(int selected){
		menuSelected  =  selected;
		selectedInc =1;
		selectedOffset  = 0;
	}

	public Vector vecInstructions = new Vector();
	public int instMoveY = 0;

	public int instY = 0;
	public int instH = 0;
	public int instClipY = 0;
	public int instClipH = 0;
	public int instTextH = 0;
	public int levelTaskH;
	/**
	 * Splits the instructions (with touch or key control text) into lines no wider than the screen
	 * minus margins, and computes the panel, clip and text heights used for drawing and scroll
	 * limits.
	 */
	public  void modeInstructions( ){
		tableMove = 0;
		cfont.reset();
		String strInst = "";
		if(touchDevice)
		{
			strInst = texts.getHashedString("INST_TXT") + " \n \n " + texts.getHashedString("TOUCH_CONTROLS");
		}
		else
		{
			strInst = texts.getHashedString("INST_TXT") + " \n \n " + texts.getHashedString("KEY_CONTROLS");
		}

		cfont.setFont(fontSN);
		cfont.bCentering = false;
		vecInstructions = cfont.preprocessText(strInst, Defines.WIDTH - SPACING * 2);

		instY = SPACING;
		instH = Defines.HEIGHT - imgButton.getHeight() - SPACING*3;
		instClipY = (instY + sprTable.getHeight());
		instClipH = instH - (sprTable.getHeight()<<1);
		// Total text height is line count times line height plus spacing; runInstruction() limits
		// scrolling with it.
		instTextH = vecInstructions.size() * (instFont.getHeight() + cfont.iLineSpacing);

		mode = mode_instructions;
	}

	/**
	 * Same layout as modeInstructions() with centred completion text; shown after winning the last
	 * level.
	 */
	public  void modeGameCompleted( ){
		tableMove = 0;
		cfont.reset();
		String strInst = texts.getHashedString("GAME_COMPLETED");

		cfont.setFont(fontSN);
		cfont.bCentering = true;
		vecInstructions = cfont.preprocessText(strInst, Defines.WIDTH - SPACING * 2);

		instY = SPACING;
		instH = Defines.HEIGHT - imgButton.getHeight() - SPACING*3;
		instClipY = (instY + sprTable.getHeight());
		instClipH = instH - (sprTable.getHeight()<<1);
		instTextH = vecInstructions.size() * (instFont.getHeight() + cfont.iLineSpacing);

		mode = mode_gameCompleted;
	}


	/**
	 * Gameplay sprites are released before the menu images are loaded, so both sets are never held
	 * together.
	 */
	public  void modeMainMenu(){
		releaseGameObjects();
		if(imgMenuTop == null)
		{
			loadMenu();
		}
		menuSelected  = 1;
		selectedInc = 1;
		selectedOffset  = 0;
		mode = mode_menu;
	}


	public  void modeGameMenu(){
		gameMenuSelected  = 0;
		mode = mode_gameMenu;
	}


	public  void startArcadeLevel(){
		keySliceH = Defines.HEIGHT>>2;
		mode = mode_game;
		playMusic();
	}


	/**
	 * Main-menu actions: 0 opens the score screen, 1 the instructions, 2 starts endless play, 3
	 * opens level select.
	 */
	public  void enterMainMenuItem(int selected){
		switch(selected){
			case 0:
			X.singleton.startScoreCanvas( true );
			break;
			case 1:
			modeInstructions();
			break;
			case 2:
			// Endless play: show loading, swap menu images for game sprites, clear score and game
			// state, and start.
			mode = mode_loading;
			serviceRepaints();

			releaseMenu();
			loadGameObjects();

			arcade       = false;
			score        = 0;

			resetGame();
			keySliceH = Defines.HEIGHT>>2;
			mode = mode_game;
			playMusic();
			break;
			case 3:
			// Reloads saved progress first so level select shows the latest unlocks, then computes
			// the same grid layout as initLevels().
			if(State.canLoadGame("B"))
			{
				trace("loading game");
				state.loadGame("B");
			}

			mode = mode_loading;
			serviceRepaints();

			releaseMenu();
			loadGameObjects();

			if(Defines.HEIGHT == 128) levelSpacing = 1;
			else if(Defines.HEIGHT == 208) levelSpacing = 2;
			else if(Defines.HEIGHT == 260) levelSpacing = 2;
			else if(Defines.WIDTH > Defines.HEIGHT) levelSpacing = (Defines.HEIGHT - imgButton.getWidth()*5)/6;
			else levelSpacing = (Defines.WIDTH - imgButton.getWidth()*4)/5;
			levelY = (Defines.HEIGHT - SPACING - imgButton.getHeight()*6 - levelSpacing*4)>>1;
			levelX = (Defines.WIDTH - imgButton.getWidth()*4 - levelSpacing*4)>>1;

			mode = mode_levelSelect;

			break;
		}
	}

	public int levelTaskItemsH;
	/**
	 * Prepares arcade play for level lvl; only an unlocked level moves on to its task screen. The
	 * task viewport height and the list height (one row per required type) are computed for
	 * scrolling.
	 */
	public  void enterLevel( int lvl ){
		arcade = true;
		resetGame();
		levelTaskY = 0;
		if(levelScore[ lvl ] != INT_NULL)
		{
			setLevel( lvl );
			mode = mode_levelTask;
		}
		// Viewport is the screen minus four spacings, the bottom button, the heading board and
		// both panel caps.
		levelTaskH = Defines.HEIGHT - (SPACING<<2) - imgButton.getHeight() - imgBoard.getHeight() - (sprTable.getHeight() << 1);
		levelTaskItemsH = 0;
		for(int i = 0; i < TYPE_COUNT - 1; i++)
		{
			if(levelTask[i] > 0)
			{
				levelTaskItemsH += (objectMaxH + SPACING);
			}
		}
	}

	/**
	 * Pause menu actions: 0 resumes, 1 toggles music, 2 returns to the main menu via a loading
	 * frame.
	 */
	public  void enterGameMenuItem(int selected){
		switch(selected){
			case 0:
			mode = mode_game;
			break;
			case 1:
			changeMusic();
			break;
			case 2:
			mode = mode_loading;
			serviceRepaints();

			modeMainMenu();
			playMusic();
			break;  
		}
	}

	/**
	 * Same bobbing animation as runGameMenu(), for the main menu.
	 */
	public  void runMenu(){
		if(!touchDevice)
		{
			if(runCounter%2 == 0)
			{
				if(selectedOffset <= SPACING && selectedOffset >= 0)
				{
					selectedOffset += selectedInc;
				}
				else
				{
					selectedInc *= -1;
					selectedOffset += selectedInc;
				}

			}
		}
		else
		{
			selectedOffset = 0;
		}

	}

	/**
	 * Vertical scroll offset of the instruction text, zero or negative; static so it keeps its
	 * value between screens until reset.
	 */
	public static int tableMove = 0;
	public static int moveTableAcc = 0;
	public static int  tableAccDec = 2;
	public static boolean instructionReleased = true;

	public int moveTableY = 0;

	/**
	 * The task list scrolls by 3 px per tick with up/down only when it is taller than the
	 * viewport; otherwise it stays at the top.
	 */
	public  void runLevelTask(){
		if(levelTaskItemsH > levelTaskH)
		{
			if(playerUp)
			{
				levelTaskY += 3;
			}
			if(playerDown)
			{

				levelTaskY -= 3;
			}

			if(levelTaskY > 0)
			{
				levelTaskY = 0;
			}

			// Clamps to -(items - viewport)..0; 300 px of rows in a 200 px viewport allows
			// -100..0.
			if(levelTaskY < -(levelTaskItemsH - levelTaskH))
			{
				levelTaskY = -(levelTaskItemsH - levelTaskH);
			}
		}
		else
		{
			levelTaskY = 0;
		}
	}

	/**
	 * Scrolls the instructions 3 px per tick with up/down keys and keeps the offset between the
	 * text's top and its bottom edge.
	 */
	public  void runInstruction(){
		if(playerUp)
		{
			tableMove += 3;
		}
		if(playerDown)
		{
			tableMove -= 3;
		}

		if(tableMove > 0)
		{
			tableMove = 0;
		}

		// With 600 px of text in a 200 px clip the offset stays within -400..0.
		if(Math.abs(tableMove) + instClipH > instTextH)
		{
			tableMove = -instTextH + instClipH;
		}


	}

	/**
	 * Counts down the delay before the win or game over panel and its button appear.
	 */
	public  void runWin(){
		if(winCounter > 0)
		{
			winCounter--;
		}
	}

	public int runCounter = 0;
	/**
	 * Game loop. The loop ends once mainThread no longer refers to this thread. Each tick reads
	 * keys, advances runCounter, runs the update method for the mode, and requests a repaint.
	 */
	public void run(){
		while ( mainThread == Thread.currentThread() )
		{
			long startRun = System.currentTimeMillis();
			// A tick runs only while this canvas is the current displayable and at least 35 ms
			// after the previous tick finished; otherwise the loop spins without work.
			if( Display.getDisplay( X.singleton ).getCurrent() == this && startRun - MainCanvas.lastRun >= 35L )
			{
				updateKeysForRun();

				runCounter++;

				// runCounter wraps to 0 after 9999; it is used for animation timing and the logo
				// and splash delays.
				if(runCounter >  9999)
				{
					runCounter = 0;
				}

				switch(mode)
				{
					case mode_menu:
					runMenu();
					break;
					case mode_game:
					runGame();
					break;
					case mode_logo:
					runLogo();
					break;
					case mode_splash:
					runSplash();
					break;
					case mode_instructions:
					runInstruction();
					break;
					case mode_gameMenu:
					runGameMenu();
					break;
					case mode_levelSelect:
					runLevelSelect();
					break;
					case mode_levelTask:
					runLevelTask();
					break;
					case mode_win:
					runWin();
					break;
					case mode_gameOver:
					runWin();
					break;

				} 

				repaint();
				lastRun = System.currentTimeMillis();
				runLen =  lastRun - startRun;
			}
		}
	}


	/**
	 * Lifting the finger in play ends the slice, which awards any combo. In the scrolling screens
	 * the offset is pulled back inside its limits.
	 */
	protected void pointerReleased(int x,  int y){

		switch(mode)
		{
			case mode_game:
			resetSlice();
			break;
			case mode_instructions:
			instructionReleased = true;

			if(tableMove > 0)
			{
				tableMove = 0;
				moveTableAcc = 0;
			}

			if(tableMove < -(instTextH - instH)) 
			{
				tableMove = -(instTextH - instH);
				moveTableAcc = 0;
			}

			break;
			case mode_levelTask: 
			if(levelTaskY > 0)
			{
				levelTaskY = 0;
			}
			if(levelTaskY < -(levelTaskItemsH - levelTaskH))
			{
				levelTaskY = -(levelTaskItemsH - levelTaskH);
			}
			break;
		}
	}

	/**
	 * Touches on the bottom-left or bottom-right button areas act as the left or right soft key.
	 */
	public  void fnKeyTouch(int x,  int y)
	{
		if(y > Defines.HEIGHT - SPACING - imgButton.getHeight())
		{
			if(x < SPACING + imgButton.getWidth())
			{
				keyPressed_Game( MainCanvas.iLeftKey );
			}
			else if(x > Defines.WIDTH - SPACING - imgButton.getWidth())
			{
				keyPressed_Game( MainCanvas.iRightKey );
			}
		}
	}

	/**
	 * A touch inside a box twice the item size around the screen centre picks the nearest of four
	 * anchor points by x + y distance, then activates it as if fire were pressed.
	 */
	public  void menuTouch(int x,  int y){
		int deltaX =0;
		int deltaY =0;
		int delta  =0;
		int select =INT_NULL;

		int menuX = (Defines.WIDTH>>1) - (imgMenuLeft.getWidth()>>1);
		int menuY = (Defines.HEIGHT>>1) - (imgMenuTop.getHeight()>>1);
		int menuW = imgMenuLeft.getWidth();
		int menuH = imgMenuTop.getHeight();

		if(x > (Defines.WIDTH>>1) - imgMenuLeft.getWidth() && x < (Defines.WIDTH>>1) + imgMenuLeft.getWidth() &&
		y > (Defines.HEIGHT>>1) - imgMenuTop.getHeight() && y < (Defines.HEIGHT>>1) + imgMenuTop.getHeight())
		{
			// Anchors are tested in the order left, top, right, bottom; a tie keeps the earlier
			// one because only a strictly smaller distance replaces it.
			deltaX = Math.abs(menuX - x);
			deltaY = Math.abs((menuY + (imgMenuLeft.getHeight()>>1)) - y);
			delta  = deltaX + deltaY;
			select = 2;

			deltaX = Math.abs((menuX + (imgMenuTop.getWidth()>>1)) - x);
			deltaY = Math.abs(menuY - y);

			if( deltaY + deltaX < delta )
			{
				delta  = deltaY + deltaX;
				select = 0;
			}

			deltaX = Math.abs((menuX + menuW) - x);
			deltaY = Math.abs((menuY + (imgMenuRight.getHeight()>>1)) - y);

			if( deltaY + deltaX < delta )
			{
				delta  = deltaY + deltaX;
				select = 3;
			}

			deltaX = Math.abs((menuX + (imgMenuBottom.getWidth()>>1)) - x);
			deltaY = Math.abs((menuY + menuH) - y);

			if( deltaY + deltaX < delta )
			{
				delta  = deltaY + deltaX;
				select = 1;
			}

			menuSelected = select;

			keyPressed_Game( KEY_NUM5 );

		}


	}

	/**
	 * Uses the same geometry as paintLevelIcons() (without shake) to find the touched button, then
	 * selects it and presses fire, which enters level row * 4 + column.
	 */
	public  void levelSelectTouch(int x,  int y){
		for(int i = 0; i < 5; i++)
		{
			for(int j = 0; j < 4; j++)
			{
				int levelID = i*4 + j;
				if(x >= levelSpacing + j*(imgButton.getWidth() + levelSpacing) + levelX &&
				x < levelSpacing + j*(imgButton.getWidth() + levelSpacing) + imgButton.getWidth() + levelX &&                      
				y >= levelY + i*(imgButton.getHeight() + levelSpacing) &&
				y < levelY + i*(imgButton.getHeight() + levelSpacing) + imgButton.getHeight())
				{
					levelSelectedX = j;
					levelSelectedY = i;
					keyPressed_Game( KEY_NUM5 );
				}
			}
		}
	}

	/**
	 * A touch inside the column of three pause buttons picks an item by its row.
	 */
	public  void gameMenuTouch(int x,  int y){
		int menuY = (Defines.HEIGHT - imgButton.getHeight()*3 - SPACING*2)>>1;
		int itemH = (imgButton.getHeight() + SPACING);

		if(x > (Defines.WIDTH - imgButton.getWidth()>>1) && x < (Defines.WIDTH + imgButton.getWidth()>>1) &&
		y > menuY && y < menuY + 3*itemH )
		{
			// With menuY 100 and itemH 45, a touch at y 160 gives (160 - 100) / 45 = 1, the sound
			// item.
			gameMenuSelected  = (y - menuY)/itemH;
			keyPressed_Game( KEY_NUM5 );
		}
	}


	/**
	 * Any touch marks the device as touch-driven, which stops key slices, the arrow markers and
	 * menu bobbing from then on, and clears pending key flags.
	 */
	protected void pointerPressed(int x,  int y){
		touchDevice = true;
		invalidateKeys();
		switch(mode)
		{
			case mode_menu:

			menuTouch(x, y);
			fnKeyTouch(x, y);
			break;

			case mode_game:
			fnKeyTouch(x, y);
			resetSlice();
			// The touch point becomes the slice start for the following drags.
			newX = x;
			newY = y;
			break;
			case mode_instructions:
			moveTableY = y;

			instructionReleased = false;

			fnKeyTouch(x, y);
			break;

			case mode_gameMenu:
			gameMenuTouch(x, y);
			break;

			case mode_levelSelect:
			levelSelectTouch(x, y);
			fnKeyTouch(x, y);
			break;

			case mode_levelTask:
			moveTableY = y;
			fnKeyTouch(x, y);
			break;

			case mode_sound: 
			fnKeyTouch(x, y);
			break;

			case mode_win:
			fnKeyTouch(x, y);
			break;

			case mode_gameOver:
			fnKeyTouch(x, y);
			break;

			case mode_gameCompleted:
			fnKeyTouch(x, y);
			break;


		}
	}

	/**
	 * In play each drag cuts from the previous touch point to the new one; in the scrolling
	 * screens the list moves by the finger's vertical movement since the last event.
	 */
	protected void pointerDragged(int x,  int y){
		switch(mode)
		{
			case mode_game:
			oldX = newX;
			oldY = newY;

			newX = x;
			newY = y;

			// dda() moves startX/startY, so the start is reset to the previous touch point before
			// each new segment.
			startX = oldX;
			startY = oldY;
			slice();
			break;

			case mode_instructions:
			tableMove += y - moveTableY;
			moveTableY = y;

			instructionReleased = false;
			break;      

			case mode_levelTask:

			if(levelTaskItemsH > levelTaskH)
			{
				levelTaskY += y - moveTableY;
				moveTableY = y;
			}
			break;  
		}
	}


	/**
	 * Current and previous touch points; INT_NULL until the first touch.
	 */
	public int newX             = INT_NULL;
	public int newY             = INT_NULL;
	public int oldX             = INT_NULL;
	public int oldY             = INT_NULL;
	/**
	 * Adds the current start point to the trail, tracks the drag direction, then steps from the
	 * start toward (newX, newY) testing collisions at each step. A slice that reverses on both
	 * axes ends early.
	 */
	public synchronized void slice()
	{
		for(int i = 0; i < SLICE_PARTS; i++)
		{
			// Reaching the last slot clears the whole trail, which also ends the current combo.
			if(i == SLICE_PARTS - 1){
				resetSlice();
			} else if(slicePartX[i] == INT_NULL){

				slicePartX[i] = startX;
				slicePartY[i] = startY;

				// The second point fixes the initial direction on each axis; increasing x or y
				// sets xUp or yUp.
				if(i == 1)
				{
					if(slicePartX[0] < slicePartX[1])
					{
						xUp = true;
					}
					else
					{
						xUp = false;
					}      

					if(slicePartY[0] < slicePartY[1])
					{
						yUp = true;
					}
					else
					{
						yUp = false;
					}      
				} 
				else if(i > 1)
				{
					// From the third point on, a move against the initial direction on an axis is
					// remembered as a change on that axis.
					if(slicePartX[i - 1] < slicePartX[i] && !xUp)
					{
						xChange = true;
					}
					else if(slicePartX[i - 1] > slicePartX[i] && xUp)
					{
						xChange = true;
					}      

					if(slicePartY[i - 1] < slicePartY[i] && !yUp)
					{
						yChange = true;
					}
					else if(slicePartY[i - 1] > slicePartY[i] && yUp)
					{
						yChange = true;
					}      
				} 

				i = SLICE_PARTS;
			}
		}


		// Stops as soon as either coordinate reaches its target, since dda() takes no step in that
		// case.
		while(startX != newX && startY != newY){
			dda( newX, newY, DDA_SHIFT);
			collison( startX, startY );

		}
		// A zigzag that turned back on both axes ends the slice, so the combo cannot keep
		// counting.
		if(yChange && xChange)
		{
			resetSlice();
		}
		// The trail disappears 4 ticks after the last slice call, counted down in updateslice().
		sliceCounter = 4;
	}

	public int sliceCounter = 0;
	public void updateslice(){
		if(sliceCounter > 0){
			sliceCounter--;
			if(sliceCounter == 0){
				resetSlice();
			}
		}
	}






	/**
	 * Capacity of the trail buffer; slice() clears the buffer when the last slot is reached.
	 */
	public int SLICE_PARTS      = 500;
	public int[] slicePartX     = new int[SLICE_PARTS];
	public int[] slicePartY     = new int[SLICE_PARTS];
	public int[] slicePartRand  = new int[SLICE_PARTS];
	/**
	 * Initial drag direction per axis and whether it has reversed since, reset with each slice.
	 */
	public boolean xUp = false;
	public boolean yUp = false;
	public boolean xChange = false;
	public boolean yChange = false;

	/**
	 * comboCounter counts cuts in the current slice; comboValue and comboDelay hold the last
	 * awarded combo and how many ticks its banner shows.
	 */
	public int comboCounter = 0;
	public int comboValue = 0;
	public int comboDelay = 0;
	public String keyText;



	/**
	 * Ends the current slice: awards a combo, clears direction tracking and empties the trail.
	 */
	public void resetSlice()
	{

		// Three or more cuts in one slice add their count again as a bonus; 4 cuts give 4 points
		// from the hits plus 4 bonus, with a 50-tick banner and a score shake.
		if(comboCounter > 2)
		{
			comboValue = comboCounter;
			comboDelay = 50;
			score += comboCounter;
			shakeScore = 10;
		}


		comboCounter = 0;

		xUp = false;
		yUp = false;
		xChange = false;
		yChange = false;

		for(int i = 0; i < SLICE_PARTS; i++)
		{
			slicePartX[i] = INT_NULL;
			slicePartY[i] = INT_NULL;
			slicePartRand[i] = getRandomInt(5);
		}
	}

	/**
	 * Clears particles, splashes and every object slot, restores full lives and clears the slice
	 * and shakes; score and level quotas are set by the callers.
	 */
	public void resetGame()
	{
		Particles.resetParticles();


		for(int i = 0; i < MAX_OBJECTS; i++){
			splashesX[i]      = INT_NULL;
			splashesY[i]      = INT_NULL;
			splashesDuration[i] = 0;
			removeObject( i );
		}

		playerLife = MAX_LIFE;
		resetSlice();
		resetShake();
	}


	/**
	 * Key state shared by the key callbacks: gameKey is the game action of the last key (9999 for
	 * none), keyStates is a bit mask of held directions, and the key_ flags mirror the last key
	 * while it is held.
	 */
	static int gameKey = 9999;
	static int keyStates = 0;
	static int lastKeyStates = 0;
	static boolean keyDown;
	static int actualKeyCode;
	static long startTimer;
	static long endTimer;
	static boolean key_fn1;    // softkey 1
	static boolean key_fn2;    // softkey 2
	static boolean key_fire;   
	static boolean key_left;   // left arrow 
	static boolean key_right;  // right arrow
	static boolean key_up;     // up arrow
	static boolean key_down;   // down arrow
	static boolean key_num0;   // 0 key
	static boolean key_num1;   // 1 key
	static boolean key_num2;   // 2 key
	static boolean key_num3;   // 3 key
	static boolean key_num4;   // 4 key
	static boolean key_num5;   // 5 key
	static boolean key_num6;   // 6 key
	static boolean key_num7;   // 7 key
	static boolean key_num8;   // 8 key
	static boolean key_num9;   // 9 key

	/**
	 * Key codes that the callbacks treat as the left and right soft keys; touch buttons inject
	 * them through fnKeyTouch().
	 */
	public static final int iLeftKey = -6;
	public static final int iRightKey = -7;

	/**
	 * Each flag is true only while a key is down and it matches that key by code or by game
	 * action; with keyDown false every flag clears.
	 */
	static final void updateKeys( int keyCode )
	{
		key_fn1     = keyDown && iLeftKey == keyCode;
		key_fn2     = keyDown && iRightKey == keyCode;
		key_fire    = keyDown && ( keyCode == KEY_NUM5 || gameKey == FIRE );
		key_left    = keyDown && ( keyCode == KEY_NUM4 || gameKey == LEFT );
		key_right   = keyDown && ( keyCode == KEY_NUM6 || gameKey == RIGHT );
		key_down    = keyDown && ( keyCode == KEY_NUM8 || gameKey == DOWN );
		key_num0    = keyDown && keyCode == KEY_NUM0;
		key_num1    = keyDown && keyCode == KEY_NUM1;
		key_num2    = keyDown && keyCode == KEY_NUM2;
		key_num3    = keyDown && keyCode == KEY_NUM3;
		key_num4    = keyDown && keyCode == KEY_NUM4;
		key_num5    = keyDown && keyCode == KEY_NUM5;
		key_num6    = keyDown && keyCode == KEY_NUM6;
		key_num7    = keyDown && keyCode == KEY_NUM7;
		key_num8    = keyDown && keyCode == KEY_NUM8;
		key_num9    = keyDown && keyCode == KEY_NUM9;
	}

	/**
	 * Soft keys skip getGameAction(), so gameKey stays 9999 for them and cannot match a game
	 * action.
	 */
	protected void keyPressed(int keyCode)
	{
		keyDown = true;
		actualKeyCode = keyCode;
		gameKey = 9999;


		// soft keys have no game action
		if(MainCanvas.iLeftKey != actualKeyCode &&
		MainCanvas.iRightKey != actualKeyCode)
		{

			gameKey = getGameAction(actualKeyCode);
		}

		keyPressed_Game( keyCode );
	}


	/**
	 * Central key handler, also called with injected codes by touch handlers. Corner keys 1, 3, 7
	 * and 9 set two direction bits and clear the opposite ones; in play, up-type keys slice row 1,
	 * centre keys row 2 and down-type keys row 3.
	 */
	void keyPressed_Game(int keyCode){

		updateKeys( keyCode );

		// Corner keys return early, so they never reach the single-direction branches below.
		if ( keyCode == KEY_NUM9 ) // 9 key
		{ 
			keyStates = keyStates | 0x20 | 0x40;
			keyStates &= ~(  0x04  |  0x02 ); 

			switch(mode)
			{
				case mode_game:
				keySlice(3,3);
				break;
				default: 
				break;
			}

			return;
		}
		else
		if ( keyCode == KEY_NUM3 ) // 3 key
		{ 
			keyStates = keyStates | 0x20 | 0x02;
			keyStates &= ~(  0x40  |  0x04 ); 

			switch(mode)
			{
				case mode_game:
				keySlice(1,1);
				break;
				default: 
				break;
			}

			return;
		}
		else if ( keyCode == KEY_NUM7 ) // 7 key
		{ 
			keyStates = keyStates | 0x04 | 0x40;
			keyStates &= ~(  0x02  |  0x20 ); 

			switch(mode)
			{
				case mode_game:
				keySlice(3,3);
				break;
				default: 
				break;
			}

			return;
		}
		else if ( keyCode == KEY_NUM1 ) // 1 key
		{ 
			keyStates = keyStates | 0x04 | 0x02;
			keyStates &= ~(  0x40  |  0x20 ); 

			switch(mode)
			{
				case mode_game:
				keySlice(1,1);
				break;
				default: 
				break;
			}

			return;
		}
		else
		if ( keyCode == KEY_NUM8 || gameKey == DOWN ) //down
		{
			// Down selects the bottom main-menu item and moves down in the pause menu and level
			// grid, wrapping from the last entry to the first.
			keyStates = keyStates | 0x40;

			{
				switch(mode)
				{
					case mode_menu:
					selectMenu(1);
					break;
					case mode_game:
					keySlice(3,3);
					break;
					case mode_gameMenu:
					if(gameMenuSelected < 2)
					{
						gameMenuSelected  =  gameMenuSelected + 1;
					}
					else
					{
						gameMenuSelected  =  0;

					}
					break;
					case mode_levelSelect:
					if(levelSelectedY < 4)
					{
						levelSelectedY  =  levelSelectedY + 1;
					}
					else
					{
						levelSelectedY  =  0;
					}
					break;



				}
			}


		}
		else if ( keyCode == KEY_NUM2 || gameKey == UP) //key up
		{
			keyStates = keyStates | 0x02;
			switch(mode)
			{
				case mode_menu:
				selectMenu(0);
				break;
				case mode_game:
				keySlice(1,1);
				break;
				case mode_gameMenu:
				if(gameMenuSelected > 0)
				{
					gameMenuSelected  =  gameMenuSelected - 1;
				}
				else
				{
					gameMenuSelected  =  2;
				}
				break;
				case mode_levelSelect:
				if(levelSelectedY > 0)
				{
					levelSelectedY  =  levelSelectedY - 1;
				}
				else
				{
					levelSelectedY  =  4;
				}
				break;

			}

		}
		else if ( keyCode == KEY_NUM4 || gameKey == LEFT) //key left
		{
			keyStates = keyStates | 0x04;
			keyStates &= ~( 0x20 ); 

			switch(mode)
			{
				case mode_menu:
				selectMenu(2);
				break;
				case mode_game:
				keySlice(2,2);
				break;
				case mode_levelSelect:
				if(levelSelectedX > 0)
				{
					levelSelectedX  =  levelSelectedX - 1;
				}
				else
				{
					levelSelectedX  =  3;
				}
				break;
			}

		}
		else if ( keyCode == KEY_NUM6 || gameKey == RIGHT) //key right
		{
			keyStates = keyStates | 0x20;
			keyStates &= ~( 0x04 ); 

			switch(mode)
			{
				case mode_menu:
				selectMenu(3);
				break;
				case mode_game:
				keySlice(2,2);
				break;
				case mode_levelSelect:
				if(levelSelectedX < 3)
				{
					levelSelectedX  =  levelSelectedX + 1;
				}
				else
				{
					levelSelectedX  =  0;
				}
				break;
			}
		}
		else if ( keyCode == KEY_NUM5 || gameKey == FIRE) //fire
		            {
			// Fire activates the highlighted item on each menu screen; on level select the level
			// is row * 4 + column, e.g. row 2, column 1 gives level 9.
			keyStates = keyStates + 0x100;
			switch(mode)
			{
				case mode_menu:
				enterMainMenuItem(menuSelected);
				break;
				case mode_gameMenu:
				enterGameMenuItem(gameMenuSelected);
				break;
				case mode_levelSelect:
				level = ((levelSelectedY*4) + levelSelectedX);
				enterLevel(level);
				break;
				case mode_game:
				keySlice(2,2);
				break;
			}
		}
		else if( keyCode == MainCanvas.iLeftKey  )
		{
			// Left soft key: toggles music on the main menu, goes back from instructions, level
			// select and the task screen, and declines sound on the sound prompt.
			keyStates |= 0x200;

			switch(mode)
			{
				case mode_menu:
				changeMusic();
				break;
				case mode_instructions:
				modeMainMenu();
				break;
				case mode_levelSelect:
				modeMainMenu();
				break;
				case mode_sound:
				releaseSplash();
				modeMainMenu();

				break;

				case mode_levelTask:
				// The grid's vertical position is recomputed before returning to level select.
				levelY = (Defines.HEIGHT - SPACING - imgButton.getHeight()*6 - levelSpacing*4)>>1;
				mode = mode_levelSelect;
				break;
			}
		}
		else if( keyCode == MainCanvas.iRightKey  )
		{
			// Right soft key: quits from the main menu, pauses a game, and confirms on the win,
			// game over, task, sound and completion screens.
			keyStates |= 0x400;

			switch(mode)
			{
				case mode_menu:
				X.quitApp();
				break;
				case mode_game:
				modeGameMenu();
				break;
				case mode_win: 
				// After the last level the completion text appears instead of level select.
				if(level < 19)
				{
					levelY = (Defines.HEIGHT - SPACING - imgButton.getHeight()*6 - levelSpacing*4)>>1;
					mode = mode_levelSelect;
					playMusic();
				}
				else
				{
					modeGameCompleted();
				}
				break;
				// Starting a level loads the game sprites first, while the loading board is
				// painted.
				case mode_levelTask:
				mode = mode_loading;
				serviceRepaints();
				loadGameObjects();
				startArcadeLevel();
				break;
				// After an arcade game over the player returns to level select; after endless play
				// the score is checked against the table and a name is asked for only when it
				// qualifies.
				case mode_gameOver:
				mode = mode_loading;
				serviceRepaints();
				if(arcade)
				{
					mode = mode_levelSelect;
				}
				else
				{
					mode = mode_loading;
					serviceRepaints();
					releaseGameObjects();

					X.singleton.startScoreCanvas( false );
					X.scoreCanvas.activeTable = 0;
					if(X.scoreCanvas.isScoreForTable( score ))
					{
						// new high score
						X.scoreCanvas.prepareForGetNewName( score );
						X.singleton.startScoreCanvas( true );
					}
					else
					{
						modeMainMenu();
					}
				}
				playMusic();
				break;
				// Accepting sound turns music on before the splash is released and the main menu
				// opens.
				case mode_sound:
				changeMusic();
				releaseSplash();
				modeMainMenu();
				break;

				case mode_gameCompleted:

				levelY = (Defines.HEIGHT - SPACING - imgButton.getHeight()*6 - levelSpacing*4)>>1;
				mode = mode_levelSelect;
				playMusic();
				break;

			}

		}
	}



	/**
	 * Resets the key code and game action to the 9999 "no key" value and refreshes the key flags
	 * for that value.
	 */
	static final void invalidateKeys(){
		actualKeyCode = 9999;
		gameKey       = 9999;

		updateKeys( 9999 );
	}

	/**
	 * Clears key state and schedules a repaint.
	 */
	void keyReleasedHandled(){
		invalidateKeys();

		repaint();
	}


	/**
	 * Clears the direction bits of the released key and marks no key as held, then refreshes the
	 * flags, which all become false because keyDown is false.
	 */
	protected void keyReleased(int keyCode){
		try {
			gameKey = 9999;

			// The mask before the release is kept in lastKeyStates.
			lastKeyStates = keyStates;

			if(iLeftKey != keyCode &&
			iRightKey != keyCode)
			{
				gameKey = getGameAction(keyCode);
			}

			if ( keyCode == KEY_NUM9 ) // 9 key
			{
				keyStates &= ~( 0x20 | 0x40 ); 
				keyDown = false;
			}
			else if ( keyCode == KEY_NUM3 ) // 3 key
			{
				keyStates &= ~( 0x20 | 0x02 ); 
				keyDown = false;
			}
			else if ( keyCode == KEY_NUM7 ) // 7 key
			{
				keyStates &= ~( 0x40 | 0x04 ); 
				keyDown = false;
			}
			else if ( keyCode == KEY_NUM1 ) // 1 key
			{
				keyStates &= ~( 0x02 | 0x04 ); 
				keyDown = false;
			}
			else
			if ( keyCode == KEY_NUM8 || gameKey == DOWN ) //down
			{
				keyStates &= ~0x40;
				keyDown = false;
			}
			else if ( keyCode == KEY_NUM2 || gameKey == UP) //key up
			{
				keyStates &= ~0x02;
				keyDown = false;
			}
			else if ( keyCode == KEY_NUM4 || gameKey == LEFT) //key left
			{
				keyStates &= ~0x04;
				keyDown = false;
			}
			else if ( keyCode == KEY_NUM6 || gameKey == RIGHT) //key right
			{
				keyStates &= ~0x20;
				keyDown = false;
			}
			else if ( keyCode == KEY_NUM0  ) // key 0
			{
				keyDown = false;
			}
			else if ( keyCode == KEY_NUM5 || gameKey == FIRE) //key 5
			{
				keyStates &= ~0x100;
				keyDown = false;
			}

			else if ( keyCode == KEY_POUND  ) // key #
			{
				keyDown = false;
			}
			else if ( keyCode == KEY_STAR  ) // key *
			{
				keyDown = false;
			}

			else if( keyCode == MainCanvas.iLeftKey )
			{
				keyDown = false;
			}
			else if( keyCode == MainCanvas.iRightKey)
			{
				keyDown = false;
			}

			else
			{
				keyDown = false;
			}

			// With keyDown now false this clears every key_ flag regardless of keyCode.
			updateKeys( keyCode );
		} catch ( Exception e ) {
			trace( "keys released error: " + e );
		}
	}
}
