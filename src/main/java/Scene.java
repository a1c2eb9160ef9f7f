/*
 * Runs one puzzle level as a screen state machine through start, update and paint. start reads the
 * level's row and score strings and shows the title card, whose first paint requests the loading
 * screen; loading builds sprites and puzzle data one step per update, and the description, an
 * optional instruction page, the puzzle and the result screen follow. Most screen changes are
 * requested through nextState and applied after a fade in update, and hint and quit overlays are
 * layered on the description and puzzle screens. The keypad, slot, jug, two river-crossing and
 * sliding-tile puzzles keep their own static fields, which loading step 21 sets up, their reset
 * methods clear and finish releases. paint redraws static layers into the shared off-screen buffer
 * only when fullRedraw or a dirty bit asks, copies it to the screen and draws moving parts over
 * it, and finish saves the level's hints and solved or failed bits before handing control back to
 * GameCanvas.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the scene holds one level at a time; start must run before update and
 * paint use the fields, and finish releases what loading created.
 */
final class Scene implements GameTables {
	/**
	 * Screen within the level: 1 during start, 3 title card, 2 loading, 4 description, 5
	 * instruction page, 6 puzzle, 7 hint pages through updateHints, 8 result; other values make
	 * update do nothing.
	 */
	public static int state;
	/**
	 * Requested next screen; a nonzero value makes the end of update start a fade, and the fade's
	 * last step copies it into state and sets it back to 0.
	 */
	private static int nextState;
	/**
	 * Screen that updateHints returns to when the hint pages close; most screen requests in this
	 * class set it together with nextState.
	 */
	private static int returnState;
	/**
	 * Column 0 of the level's row in GameTables.levelTable; it picks the loading step, update
	 * branch and painter. Types 1, 3, 4, 9, 17 and 18 have puzzle logic here.
	 */
	private static int puzzleType;
	public static int level;
	/**
	 * Answer the check in state 8 compares against; start takes column 2 of the level row, and
	 * loading step 21 replaces it from the entry, slot or jug tables for types 1, 3 and 4.
	 */
	private static int target;
	/**
	 * Level number parsed from string 4096 + level * 12 and printed as two digits, so 7 shows as
	 * 07.
	 */
	public static int levelNumber;
	/**
	 * Result of the answer check in state 8; finish reads it to choose success or failure
	 * handling.
	 */
	private static boolean solved;
	/**
	 * Set by each path that submits or completes a puzzle; state 8 runs the answer check only
	 * while it is set and forceSolved is clear.
	 */
	private static boolean finished;
	private static boolean aborted;
	/**
	 * When set, finish sends the level back to the title card (state 3) instead of releasing its
	 * resources and leaving.
	 */
	private static boolean retry;
	/**
	 * Column 5 of the level row; 72 + titleFrame is the header frame of sheet 74 drawn behind
	 * titles.
	 */
	private static int titleFrame;
	/**
	 * loadStep counts updates in state 2. The loading bar is 96 * (loadStep + 1) / loadSteps
	 * pixels, so with loadSteps 23 it is full at step 22, the blinking prompt shows from step 23,
	 * and keys are accepted only after step 24.
	 */
	private static int loadStep;
	private static int loadSteps;
	/**
	 * Units passed to start; finish may start a dialog from successActor or flag failureActor, in
	 * both cases only when its type is 105.
	 */
	public static Unit successActor;
	private static Unit failureActor;
	/**
	 * Shared coin stock for buying hints; updateHints spends one per hint and finish adds five
	 * after certain levels are solved.
	 */
	public static int hintCoins;
	/**
	 * Hints bought for the current level, 0 to 3; start restores it from the low two bits of
	 * levelState and finish writes it back there.
	 */
	private static int hintsUnlocked;
	/**
	 * Per-piece units of the current puzzle: one per slot for type 3, three jugs for type 4, one
	 * per tile for type 18; finish clears the entries.
	 */
	private static Unit[] pieces;
	/**
	 * Two-entry arrays built in loading step 18, together with resultBanners: index 0 is drawn for
	 * a solved level and index 1 for a failed one.
	 */
	private static Unit[] resultIcons;
	private static Unit[] resultBanners;
	/**
	 * Five looping animations from sheet 88 for types 9 and 17; paintRiver and paintGroups pick
	 * one by rowAnim value and row, and paintRiver also uses index 2 for the boat once all have
	 * crossed.
	 */
	private static Unit[] effects;
	/**
	 * Animation from sheet 72 that paintOverlay plays while introPlaying is set.
	 */
	private static Sprite introSprite;
	/**
	 * Scroll arrows for the description text in state 4, placed at y 89 and y 141.
	 */
	private static Sprite scrollUpArrow;
	private static Sprite scrollDownArrow;
	/**
	 * Looping HUD animation from sheet 74, reset to animation 4 at (1, 26) whenever the puzzle or
	 * description screen starts or the hints close.
	 */
	private static Sprite hudSprite;
	/**
	 * Button sprites from sheet 74, created once in loading step 12; several are set to null when
	 * their action runs, and of these only confirmSprite and resultSprite are drawn in this class.
	 */
	private static Sprite pauseSprite;
	private static Sprite skipSprite;
	private static Sprite quitSprite;
	public static Sprite confirmSprite;
	private static Sprite resetSprite;
	private static Sprite resultSprite;
	private static Sprite hintSprite;
	private static Sprite coinSprite;
	/**
	 * While set, paintOverlay plays introSprite instead of the overlay and updateOverlay ignores
	 * keys; it clears when the animation finishes.
	 */
	private static boolean introPlaying;
	/**
	 * Set whenever nextState is nonzero at the end of update; while set, update does nothing but
	 * advance the fade.
	 */
	private static boolean fading;
	/**
	 * Set after the cheat key sequence in updatePuzzle; state 8 then skips the answer check and
	 * counts the level solved.
	 */
	private static boolean forceSolved;
	public static boolean cheatUsed = false;
	/**
	 * Set when loading ends; state 6 paints header and footer only while it is set, and entering
	 * state 8 clears it.
	 */
	private static boolean drawHud;
	/**
	 * Pressed flags: resultPressed makes state 8 animate and draw resultSprite, confirmPressed
	 * draws confirmSprite, and the others are cleared when their action runs.
	 */
	private static boolean quitPressed;
	private static boolean skipPressed;
	private static boolean resetPressed;
	public static boolean confirmPressed;
	private static boolean resultPressed;
	/**
	 * Fade value, reset to 0 when a fade begins and raised by fadeStep while below its end value.
	 */
	private static int fadeAlpha;
	/**
	 * One entry per puzzle type; 1 once the player has gone past that type's description, stored
	 * by finish and read by start into tutorialSeen so the instruction page (state 5) is offered
	 * only the first time.
	 */
	public static int[] typeSeen = new int[35];
	private static boolean tutorialSeen;
	/**
	 * Display switches reset by start: showHints draws the hint counter, canQuit allows the quit
	 * prompt from the description, altMessages lets the puzzle footer cycle three tips instead of
	 * two, showConfirm allows the confirm button.
	 */
	private static boolean showHints;
	private static boolean canQuit;
	private static boolean altMessages;
	private static boolean showConfirm;
	/**
	 * Set when a move counter reaches the cap of 99; drawCounter then shows string 202, and
	 * further moves are refused until a reset.
	 */
	private static boolean limitReached = false;
	/**
	 * The shared off-screen image and its graphics, taken from GameCanvas in start and dropped in
	 * finish; savedGraphics holds the screen graphics while paint draws into the buffer.
	 */
	private static Image buffer;
	private static Graphics bufferGraphics;
	private static Graphics savedGraphics;
	/**
	 * When set, paint redraws every static layer and marks all dirty bits; each painter clears it
	 * once done.
	 */
	public static boolean fullRedraw = true;
	/**
	 * Counts of levels begun without a solved or failed bit, and of levels solved for the first
	 * time.
	 */
	public static int levelsStarted;
	public static int levelsSolved;
	/**
	 * Tile moves made in the type 18 puzzle, capped at 99.
	 */
	private static int swapMoves;
	/**
	 * Updates spent on the title card and loading screens.
	 */
	private static int frameCounter = 0;
	/**
	 * maxScore and scorePenalty come from strings 4097 and 4098 + level * 12. score is maxScore
	 * minus scorePenalty times the failure count capped at 3: with 100 and 20 after two failures
	 * it is 60.
	 */
	private static int maxScore;
	private static int score;
	private static int scorePenalty;
	/**
	 * Score at the start of the level, used by state 8 to decide when score counting has ended.
	 */
	private static int initialScore;
	/**
	 * Running total of every solved level's score, shown through formatScore.
	 */
	public static int totalScore = 0;
	/**
	 * Failures per level index; start and loading cap their effect on the score at three.
	 */
	public static int[] failCount = new int[100];
	/**
	 * Description text is paged four lines at a time: scrollPage is the page and scrollLine the
	 * first line shown.
	 */
	private static int scrollPage;
	private static boolean coinAnimating;
	private static int scrollLine;
	private static int textTop;
	/**
	 * Scroll bar position, 97 + 100 * page / (pageCount - 1), so with three pages page 1 gives
	 * 147.
	 */
	private static int scrollBarPos;
	private static int panelHeight;
	private static int panelWidth;
	private static int panelSpan;
	/**
	 * Line count of the description text, set by paint in state 4 and read by update to count
	 * pages.
	 */
	private static int textLines;
	/**
	 * Height of the black bars at top and bottom of the description and result screens; it shrinks
	 * 6 per update, and the footer and result timer start once it reaches 0.
	 */
	private static int curtainHeight;
	/**
	 * Number of four-line pages of the description: 9 lines give 3.
	 */
	private static int pageCount;
	/**
	 * True once the player has something to submit; the confirm button is drawn and key 19 submits
	 * only while it is set.
	 */
	private static boolean answerReady;
	private static boolean firstEntry;
	/**
	 * Header ticker: for a multi-line header, hintLine is the line shown and hintLines the total.
	 */
	private static int hintLine;
	private static int hintLines;
	/**
	 * titleX is the x of the scrolling title in state 4; hintY the y of the header ticker.
	 */
	private static int titleX;
	private static int hintY;
	/**
	 * Update counter of the current screen; it drives the header ticker every 20 ticks and delays
	 * the title scroll.
	 */
	private static int tickCount;
	/**
	 * Footer tip rotation in state 6: tip 457 + messageIndex shows for 5000 ms, then the index
	 * advances modulo messageCount; messageToggle picks between two strings in state 4.
	 */
	private static int messageIndex;
	private static int messageCount;
	private static int messageToggle;
	private static long messageTime;
	/**
	 * Keypad entry: enteredNumber is the decimal value for entry kind 0, enteredDigits the four
	 * digits for kind 1, and digitCount the digits typed, up to maxDigits.
	 */
	private static int enteredNumber;
	private static int[] enteredDigits;
	private static int maxDigits;
	private static int digitCount;
	/**
	 * Opening and closing animations of the hint pages from sheet 75; each flag makes paint return
	 * early once and is then cleared.
	 */
	private static Sprite hintOpenSprite;
	private static Sprite hintCloseSprite;
	private static boolean hintOpening;
	private static boolean hintClosing;
	/**
	 * Asks paintOverlay to draw the hint page on the frame the screen changed.
	 */
	private static boolean hintRedraw;
	/**
	 * Quit prompt choice: true selects quitting, false closes the prompt.
	 */
	public static boolean quitSelected;
	/**
	 * Dirty bits 1, 2 and 4 mark footer, content and hint counter; dirtyFlags holds those waiting
	 * to be redrawn and starts with all three.
	 */
	static int dirtyFooter;
	private static int dirtyContent;
	private static int dirtyHints;
	static int dirtyFlags;
	/**
	 * Per level: levelState holds bought hints in its low two bits, solved as value 4 and failed
	 * as value 8; levelFlags is read only for value 4, which picks the level-complete screen.
	 */
	public static int[] levelState;
	public static int[] levelFlags;
	/**
	 * True while the hint page shows the buy prompt instead of a hint.
	 */
	private static boolean buyingHint;
	/**
	 * 0 none, 1 quit or retry prompt, 2 to 4 hint pages one to three; while nonzero, updatePuzzle
	 * and state 4 hand input to updateOverlay.
	 */
	public static int overlay;
	/**
	 * Hint page being viewed, 2 to 4 like overlay; compared with hintsUnlocked to decide whether
	 * it must be bought.
	 */
	private static int hintPage;
	/**
	 * Button highlighted on the buy prompt: false buys, true cancels.
	 */
	public static boolean hintChoice;
	/**
	 * Result screen phase: false shows the score, true the level's closing text; retryPrompt shows
	 * the retry question, and resultReady notes that the score display has settled.
	 */
	private static boolean resultShown;
	private static boolean retryPrompt;
	private static boolean resultReady;
	/**
	 * Score added on the last solve, printed on the result screen.
	 */
	private static int lastScore;
	/**
	 * Updates in state 8 since the bars opened; the result sound plays at tick 1.
	 */
	private static int resultTicks;
	private static boolean scoreCounting;
	/**
	 * Retry question choice: true retries, false leaves.
	 */
	public static boolean retryChoice;
	/**
	 * Index into the entry tables (column 3 of the level row) and the entry kind it gives: 0 a
	 * free number, 1 four digits checked as two pairs.
	 */
	private static int entryIndex;
	private static int entryKind;
	/**
	 * Cursor the player left from to reach key 10, so moving back returns to the same group.
	 */
	private static int previousCursor;
	/**
	 * x of the caret under the digits; 42 + position * 10 for kind 1, 86 for kind 0.
	 */
	private static int caretX;
	private static Sprite entrySprite;
	/**
	 * Digit the current press enters, or -1.
	 */
	private static int digitPressed;
	/**
	 * Keypad cursor: 0 to 4 and 5 to 9 are two groups of five digit keys for digits 1 to 9 and 0,
	 * and 10 is the key that removes the last digit.
	 */
	private static int keypadCursor;
	/**
	 * Set by a press of 11 or 5 and cleared once the digit or removal is applied.
	 */
	private static boolean digitConfirm;
	/**
	 * Slot puzzle: slotSet is column 3 of the level row, slotMode the layout style (0, 1 or 2),
	 * selectedSlot the chosen slot or -1, slotCursor the highlighted one.
	 */
	private static int slotSet;
	private static int slotMode;
	private static int selectedSlot;
	private static int slotCursor;
	private static int slotCount;
	/**
	 * Animation index used for the selection marker, set to 2 on every screen change.
	 */
	private static int slotAnim;
	/**
	 * Jug puzzle: current fill and capacity of each of three jugs, from GameTables.jugCapacities
	 * row jugSet.
	 */
	private static int[] jugLevels;
	private static int[] jugCapacity;
	private static int jugSet;
	/**
	 * jugPicked is the jug chosen this update, sourceJug the lifted one, targetJug the one to pour
	 * into, pouringJug the one whose pour animation plays; -1 means none.
	 */
	private static int jugPicked;
	private static int pouringJug;
	/**
	 * Pours made, capped at 99.
	 */
	private static int pourMoves;
	private static int sourceJug;
	private static int targetJug;
	/**
	 * Highlighted jug, 0 to 2.
	 */
	private static int jugCursor;
	/**
	 * The lifted jug bobs: bobStep is subtracted from its y each update and becomes -1 or 1 when
	 * the jug strays more than 5 from bobCenter.
	 */
	private static int bobStep;
	private static int bobCenter;
	/**
	 * Percent scale of the move counter digits; scalePulse grows it by scaleStep each paint, as
	 * traced in drawCounter.
	 */
	private static int digitScale;
	private static int scaleStep;
	private static boolean scalePulse;
	/**
	 * River puzzle with three travellers: riverCursor is the traveller highlighted, crossings the
	 * trips made.
	 */
	private static int riverCursor;
	private static int crossings;
	private static int riverLeft;
	private static int riverTop;
	/**
	 * Place of the river frame drawn on full redraws, shared by both river puzzles.
	 */
	private static int riverX;
	private static int riverY;
	private static int riverWidth;
	private static int riverHeight;
	private static int[] nearSide;
	private static int[] farSide;
	/**
	 * Row i of travellers is drawn at y rowTop + i * rowSpacing, on the near bank at x nearX and
	 * on the far bank at farX.
	 */
	private static int rowSpacing;
	private static int nearX;
	private static int rowTop;
	/**
	 * Position of the arrow showing which way the boat or raft can go.
	 */
	private static int arrowX;
	private static int arrowY;
	private static int boatLimit;
	/**
	 * The boat travels between boatMinX (near bank) and boatMaxX (far bank) at y boatY.
	 */
	private static int boatMinX;
	private static int boatY;
	private static int boatMaxX;
	private static int farX;
	/**
	 * Traveller on the boat, or -1.
	 */
	private static int passenger;
	private static int boatX;
	/**
	 * Extra pixels per update added to the 4-pixel boat speed; each direction press while moving
	 * adds 10.
	 */
	private static int boatBoost;
	private static int boatDrawY;
	/**
	 * Place of the lost message in the single river puzzle.
	 */
	private static int noticeX;
	private static int noticeY;
	/**
	 * Offset of the passenger sprite from the boat.
	 */
	private static int passengerDx;
	private static int passengerDy;
	/**
	 * Shared by types 9 and 17: boatMoving while crossing, allCrossed when done, lost after a
	 * danger lasts, boatNear while the boat or raft is at the near bank.
	 */
	private static boolean boatMoving;
	private static boolean allCrossed;
	private static boolean lost;
	private static boolean boatNear;
	/**
	 * Per-row danger marks: 0 normal, 3 and 8 select a warning animation, 5 the lost frame.
	 */
	private static int[] rowAnim;
	/**
	 * dangerTicks counts updates a danger has lasted; doneTicks counts updates after a goal is met
	 * before the result screen.
	 */
	private static int dangerTicks;
	private static int doneTicks;
	/**
	 * True while the highlighted traveller has been put on the boat and not yet sent.
	 */
	private static boolean boarded;
	/**
	 * Tile puzzle: movingTile is the slot sliding or -1, movingKind its kind, emptySlot the slot
	 * of kind 0, tileCursor the highlighted slot.
	 */
	private static int movingTile;
	private static int movingKind;
	private static int emptySlot;
	private static int tileCursor;
	/**
	 * tileSet is column 3 of the level row; tileCount, tileStartX and tileSpacing lay out the row
	 * of slots.
	 */
	private static int tileSet;
	private static int tileCount;
	private static int tileStartX;
	private static int tileSpacing;
	private static int tileOffset;
	/**
	 * Looping marker from sheet 84, drawn in state 4 for levels 5 and 28 in place of the level
	 * picture.
	 */
	private static Sprite tileMarker;
	/**
	 * Current x and y of the sliding tile and its step per update.
	 */
	private static int slideX;
	private static int slideStep;
	private static int slideY;
	/**
	 * Two-group river puzzle with six travellers: indices 0 to 2 form one group and 3 to 5 the
	 * other; groupCursor is the highlighted one, or -1 when none can be picked.
	 */
	private static int groupCursor;
	private static int groupCrossings;
	/**
	 * groupNear[i] is 1 once i has left the near bank, groupFar[i] is 1 while i stands on the far
	 * bank.
	 */
	private static int[] groupNear;
	private static int[] groupFar;
	/**
	 * Travellers are drawn in two columns, one per group, at x groupNearX + 3 + column *
	 * groupSpacing (or from groupFarX), and row r at y groupTop + r * (groupSpacing + 10).
	 */
	private static int groupSpacing;
	private static int groupNearX;
	private static int groupTop;
	private static int groupFarX;
	/**
	 * The raft's two seats, each a traveller index or -1; firstRider fills first.
	 */
	private static int firstRider;
	private static int secondRider;
	/**
	 * Raft position; it moves between x 40 and 68.
	 */
	private static int raftX;
	private static int raftY;
	/**
	 * Which bank currently has a danger, so paintGroups animates only that bank.
	 */
	private static boolean nearDanger;
	private static boolean farDanger;

	static {
		new Random();
		scrollPage = 0;
		coinAnimating = false;
		textTop = 130;
		scrollBarPos = 130;
		panelHeight = 110;
		panelWidth = 429;
		panelSpan = 550;
		textLines = 0;
		curtainHeight = 25;
		pageCount = 0;
		answerReady = false;
		firstEntry = true;
		hintLine = 0;
		hintLines = 0;
		messageIndex = 0;
		messageCount = 2;
		messageToggle = 0;
		messageTime = 0L;
		hintOpening = false;
		hintClosing = false;
		hintRedraw = false;
		quitSelected = false;
		dirtyFooter = 1;
		dirtyContent = 2;
		dirtyHints = 4;
		// dirtyFlags starts as 7, all three areas dirty.
		dirtyFlags = dirtyContent | dirtyFooter | dirtyHints;
		// Both per-level arrays have one entry per row of GameTables.levelTable.
		levelState = new int[GameTables.levelTable.length];
		levelFlags = new int[GameTables.levelTable.length];
		hintChoice = false;
		lastScore = 0;
		resultTicks = 0;
		scoreCounting = false;
		retryChoice = true;
		digitPressed = 0;
		keypadCursor = 0;
		digitConfirm = false;
		jugCursor = 0;
		// Starting bob speed; after the first turn it is 1 or -1.
		bobStep = 2;
		riverLeft = 42;
		riverTop = 40;
		riverX = 39;
		riverY = 55;
		riverWidth = 373;
		riverHeight = 150;
		// nearSide and farSide refer to the GameTables arrays themselves rather than copies, so
		// every write to them also changes those tables.
		nearSide = GameTables.nearBankFlags;
		farSide = GameTables.farBankFlags;
		rowSpacing = 21;
		nearX = 18;
		rowTop = 55;
		arrowX = 55;
		arrowY = 123;
		boatLimit = 84;
		boatMinX = 40;
		boatY = 85;
		boatMaxX = 68;
		farX = 97;
		passenger = -1;
		boatX = boatMinX;
		boatBoost = 0;
		boatDrawY = boatY;
		noticeX = 64;
		noticeY = 135;
		passengerDx = 8;
		passengerDy = 5;
		boatMoving = false;
		allCrossed = false;
		lost = false;
		boatNear = true;
		rowAnim = new int[3];
		dangerTicks = 0;
		doneTicks = 0;
		boarded = false;
		groupNear = new int[] { 0, 0, 0, 0, 0, 0 };
		groupFar = new int[] { 0, 0, 0, 0, 0, 0 };
		groupSpacing = 11;
		groupNearX = 9;
		groupTop = 57;
		groupFarX = 92;
		firstRider = -1;
		secondRider = -1;
		raftX = 40;
		raftY = 85;
		nearDanger = false;
		farDanger = false;
	}

	/**
	 * Prepares level levelIndex: takes the off-screen buffer, restores bought hints, reads the
	 * level row and score strings, resets per-level flags and leaves the scene on the title card.
	 * success and failure are the units finish may act on afterwards.
	 */
	public static void start(int levelIndex, Unit success, Unit failure) {
		limitReached = false;
		// -1 makes the first puzzle or description screen pick music 5 + level % 2.
		GameCanvas.currentMusic = -1;
		try {
			// The buffer is the canvas's offscreen image, which the scene also draws into through
			// GameCanvas.offscreen. If either is missing, a 128 x 160 image is created and its
			// graphics are used.
			bufferGraphics = GameCanvas.offscreen;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		try {
			buffer = GameCanvas.background;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		if (buffer == null) {
			buffer = Image.createImage(128, 160);
		}
		if (bufferGraphics == null) {
			bufferGraphics = buffer.getGraphics();
		}
		// levelState keeps the unlocked hint count in its low two bits, bit 4 once the level is
		// solved and bit 8 once it has failed; the XOR removes one flag, and a failed level keeps
		// only the low bits. Example: 6 (solved, two hints) gives 2, and 13 (failed, then solved,
		// one hint) gives 1.
		if (levelState[levelIndex] < 4) {
			hintsUnlocked = levelState[levelIndex];
		} else if (levelState[levelIndex] < 8) {
			hintsUnlocked = levelState[levelIndex] ^ 4;
		} else {
			hintsUnlocked = levelState[levelIndex] & 3;
		}
		GameCanvas.clearTouchRegions();
		level = levelIndex;
		puzzleType = GameTables.levelTable[levelIndex][0];
		target = GameTables.levelTable[levelIndex][2];
		titleFrame = GameTables.levelTable[levelIndex][5];
		finished = false;
		solved = false;
		aborted = false;
		retry = false;
		// State 1 while setting up; paint returns at once in this state.
		state = 1;
		GameCanvas.needsRedraw = true;
		fullRedraw = true;
		overlay = 0;
		introPlaying = false;
		fading = false;
		// The instruction page is offered only if this type has not been passed before.
		tutorialSeen = typeSeen[puzzleType] == 1;
		loadStep = 0;
		loadSteps = 23;
		// Description text and scroll bar start at 85; paint sets them to 97 when it lays out the
		// text.
		textTop = 85;
		scrollBarPos = 85;
		scrollLine = 0;
		GameCanvas.cheatKeyPresses = 0;
		// The cheat counter and forced result are cleared so a new level starts without them.
		forceSolved = false;
		showHints = true;
		canQuit = true;
		showConfirm = true;
		altMessages = true;
		firstEntry = true;
		GameCanvas.coinRewardShown = false;
		GameCanvas.levelCompleteShown = false;
		hintPage = 0;
		successActor = success;
		failureActor = failure;
		// Counted only when the level has neither the solved (4) nor the failed (8) bit, so
		// replays do not count again.
		if ((levelState[level] & 4) == 0 && (levelState[level] & 8) == 0) {
			levelsStarted++;
		}
		// Digit sheet 73 is needed by drawTitleCard, so it is loaded here if absent.
		if (GameCanvas.sprites[73] == null) {
			GameCanvas.openEntryByName("/7");
			GameCanvas.sprites[73] = GameCanvas.createSpriteBasic(73, 1, false, false);
			GameCanvas.resetEntries();
		}
		GameCanvas.runGc();
		GameCanvas.setSoftKeys(-1, -1, false);
		maxScore = Integer.parseInt(GameCanvas.getText(4097 + level * 12));
		scorePenalty = Integer.parseInt(GameCanvas.getText(4098 + level * 12));
		// Example: maxScore 100, scorePenalty 20 and failCount 5 give 100 - 20 * 3 = 40.
		score = maxScore - scorePenalty * (failCount[level] <= 3 ? failCount[level] : 3);
		levelNumber = Integer.parseInt(GameCanvas.getText(4096 + level * 12));
		// Leaves the scene on the title card; its first paint requests loading.
		state = 3;
		fullRedraw = true;
	}

	/**
	 * Draws the title card on screenGraphics: level label, name string 287 + level, a caption, the
	 * current score against maxScore in sheet 73 digits and the running total. Called from paint
	 * in state 3 it also requests state 2, so the card is seen once before loading starts; in
	 * state 2 it only redraws.
	 */
	private static void drawTitleCard() {
		GameCanvas.setColor(0);
		GameCanvas.fillRectOnScreen(0, 0, 128, 160);
		if (GameCanvas.sprites[0] != null) {
			GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 107, 0, 21, 0);
		}
		GameCanvas.drawSpriteText(118, 0, new StringBuffer().append(GameCanvas.getText(122)).append(" ").append(GameCanvas.getText(123))
				.append(" ").append(levelNumber < 10 ? 0 : levelNumber / 10 % 10).append("")
				.append(levelNumber < 10 ? levelNumber : levelNumber % 10).append(":").toString(), 64, 31, 17);
		GameCanvas.drawSpriteText(117, 1, GameCanvas.getText(287 + level), 64, 41, 17);
		GameCanvas.sprites[118].setText(new StringBuffer().append(GameCanvas.getText(122)).append(" ").append(GameCanvas.getText(123))
				.toString());
		GameCanvas.getText(142);
		GameCanvas.sprites[117].setPalette(0);
		GameCanvas.sprites[117].setSpacing(0);
		GameCanvas.sprites[117].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.getText(142),
				GameCanvas.sprites[117].layoutText(GameCanvas.getText(142), 118, 0), 64, 66, 0, 1000, 17);
		GameCanvas.sprites[73].setPalette(1);
		// The score is drawn in palette 1 ending at x 39, maxScore in palette 0 starting at x 74,
		// with frame 32 between them.
		drawNumber(score, 12, 39, 83, false);
		if (state != 2) {
			returnState = 2;
			nextState = 2;
			GameCanvas.clearInputState();
		}
		GameCanvas.sprites[73].setPalette(0);
		GameCanvas.sprites[73].drawFrame(GameCanvas.screenGraphics, 32, 59, 83, 0);
		drawNumber(maxScore, 22, 74, 83, true);
		GameCanvas.drawSpriteText(117, 0, GameCanvas.getText(143), 54, 128, 17);
		GameCanvas.drawSpriteText(118, 0, new StringBuffer().append(" ").append(formatScore(totalScore)).toString(), 102, 128, 20);
		GameCanvas.sprites[114].drawFrame(GameCanvas.screenGraphics, 14, 64, 51, 0);
		GameCanvas.sprites[114].drawFrame(GameCanvas.screenGraphics, 15, 64, 106, 0);
	}

	// Draws a one- or two-digit number; the y argument is not used, digits are always drawn at 83.
	private static void drawNumber(int value, int firstFrame, int x, int y, boolean alignLeft) {
		int onesX;
		if (value >= 10) {
			int[] widths = { 0, 0, 16, 16, 15, 14, 16, 16, 16, 16, 14, 16, 27, 10, 23, 21, 25, 25, 25, 26, 22, 25, 27, 10,
					23, 21, 25, 25, 25, 26, 22, 25, 19 };
			// Digit widths are in 240-wide units, scaled by 128 / 240 and padded by 3. Example:
			// firstFrame 12 and value 37 take widths[15] = 21, giving 21 * 128 / 240 = 11 and then
			// 14; right-aligned at x 39 the tens digit goes to 24 and the ones to 39.
			int tensWidth = (widths[firstFrame + value / 10 % 10] << 7) / 240;
			tensWidth += 3;
			int tensX;
			// Left alignment puts the tens digit at x and the ones after it; otherwise the ones
			// digit stays at x and the tens goes before it.
			if (alignLeft) {
				tensX = x;
				onesX = x + tensWidth + 1;
			} else {
				tensX = x - tensWidth - 1;
				onesX = x;
			}
			GameCanvas.sprites[73].drawFrame(GameCanvas.screenGraphics, firstFrame + value / 10 % 10, tensX, 83, 0);
		} else {
			onesX = x;
		}
		GameCanvas.sprites[73].drawFrame(GameCanvas.screenGraphics, firstFrame + value % 10, onesX, 83, 0);
	}

	/**
	 * Draws up to three consecutive strings from firstString with sheet 117 in palette 1, centred
	 * at x 64 whatever centerX is, and restores the palette. layout chooses how many strings and
	 * where the second and third go; layout 0 and unknown layouts draw nothing.
	 */
	private static void drawInstructions(int firstString, int centerX, int top, int layout) {
		int line1 = -1;
		int line2 = -1;
		int line3 = -1;
		int line2X = 0;
		int line2Y = 0;
		int line3X = 0;
		int line3Y = 0;
		int wrapWidth = 128;
		int line3Width = -1;
		switch (layout) {
		case 0:
			wrapWidth = 128;
			break;
		case 1:
			wrapWidth = 128;
			line1 = firstString;
			break;
		case 2:
			wrapWidth = 128;
			line1 = firstString;
			line2 = firstString + 1;
			line2X = 64;
			line2Y = top + 37;
			break;
		case 3:
			line1 = firstString;
			line2 = firstString + 1;
			wrapWidth = 128;
			line2X = 64;
			line2Y = top + 37;
			break;
		case 4:
			wrapWidth = 128;
			line1 = firstString;
			line2 = firstString + 1;
			line2X = 64;
			// Layout 4 drops the second string 20 more pixels for type 2.
			line2Y = top + 35 + (puzzleType == 2 ? 20 : 0);
			break;
		case 5:
			wrapWidth = 128;
			line1 = firstString;
			line3 = (line2 = firstString + 1) + 1;
			line2X = 64;
			line2Y = top + 5;
			line3X = 64;
			line3Y = top + 60;
			break;
		case 6:
			wrapWidth = 128;
			line3Width = 128;
			line1 = firstString;
			line3 = (line2 = firstString + 1) + 1;
			line2X = 64;
			line2Y = top + 30;
			line3X = 64;
			line3Y = top + 150;
			break;
		case 7:
			wrapWidth = 128;
			line1 = firstString;
			line3 = (line2 = firstString + 1) + 1;
			line2X = 64;
			line2Y = top + 19;
			line3X = 64;
			// Level 45 moves the third string 80 pixels up.
			line3Y = top + 72 + (level == 45 ? -80 : 0);
			break;
		case 8:
			wrapWidth = 128;
			line1 = firstString;
			line2 = firstString + 1;
			line2X = 64;
			line2Y = top + 55;
			break;
		case 9:
			wrapWidth = 128;
			line1 = firstString;
			break;
		default:
			break;
		}
		int palette = GameCanvas.sprites[117].getPalette();
		GameCanvas.sprites[117].setPalette(1);
		GameCanvas.sprites[117].setSpacing(0);
		if (line1 != -1) {
			GameCanvas.currentText = GameCanvas.getText(line1);
			GameCanvas.textWidths = GameCanvas.sprites[117].layoutText(GameCanvas.currentText, 128, 0);
			GameCanvas.sprites[117].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, 64, top, 0, 999, 3);
		}
		if (line2 != -1) {
			GameCanvas.currentText = GameCanvas.getText(line2);
			GameCanvas.textWidths = GameCanvas.sprites[117].layoutText(GameCanvas.currentText, 128, 0);
			GameCanvas.sprites[117].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, line2X, line2Y, 0, 999, 3);
		}
		if (line3 != -1) {
			// Only layout 6 sets a wrap width for the third string.
			if (line3Width != -1) {
				wrapWidth = line3Width;
			}
			GameCanvas.currentText = GameCanvas.getText(line3);
			GameCanvas.textWidths = GameCanvas.sprites[117].layoutText(GameCanvas.currentText, wrapWidth, 0);
			GameCanvas.sprites[117].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, line3X, line3Y, 0, 999, 3);
		}
		GameCanvas.sprites[117].setPalette(palette);
	}

	/**
	 * Per-update logic of state 6. An open overlay takes all input. On a screen change it resets
	 * soft keys, input, HUD, the header ticker text and music; then the branch for puzzleType
	 * handles moves and may finish the level by itself. Shared keys follow: 6 goes back to the
	 * description, 16 opens the hints and 19 submits when answerReady.
	 */
	private static void updatePuzzle() {
		if (overlay != 0) {
			updateOverlay();
			return;
		}
		// The close animation keeps running for the frame after the hint pages shut.
		if (hintClosing && hintCloseSprite != null) {
			hintCloseSprite.update(GameCanvas.animFrame);
		}
		if (GameCanvas.screenChanged) {
			scrollLine = 0;
			GameCanvas.setSoftKeys(2, -3, false);
			GameCanvas.clearInputState();
			hudSprite.setAnimation(4, -1);
			hudSprite.setPosition(1, 26);
			// Title scroll and ticker positions are reset only on the first entry after start, not
			// each time the puzzle screen returns.
			if (firstEntry) {
				tickCount = 0;
				titleX = 2;
				hintY = 23;
				firstEntry = false;
			}
			switch (puzzleType) {
			case 1:
				previousCursor = 0;
				keypadCursor = 0;
				break;
			case 3:
				slotAnim = 2;
				break;
			case 9:
				answerReady = false;
				break;
			case 17:
				answerReady = false;
				break;
			default:
				break;
			}
			// -1 so the increment below makes the first update tick 0.
			tickCount = -1;
			hintLine = 0;
			GameCanvas.currentText = GameCanvas.getText(4100 + level * 12);
			// The header text has its marker sequences removed, then is laid out 126 pixels wide;
			// textWidths[0] is its line count.
			GameCanvas.currentText = GameCanvas.replaceAll(GameCanvas.currentText, "\\0", "");
			GameCanvas.currentText = GameCanvas.replaceAll(GameCanvas.currentText, "\\1", "");
			GameCanvas.currentText = GameCanvas.replaceAll(GameCanvas.currentText, "\\2", "");
			GameCanvas.textWidths = GameCanvas.sprites[117].layoutText(GameCanvas.currentText, 126, 0);
			hintLines = GameCanvas.textWidths[0];
			// Music continues if one of clips 0 to 8 was set; otherwise it picks 5 or 6 from the
			// level's parity.
			if (state >= 4 && state <= 6) {
				if (GameCanvas.currentMusic > -1 && GameCanvas.currentMusic < 9) {
					GameCanvas.playClip(GameCanvas.currentMusic, true);
				} else {
					GameCanvas.currentMusic = 5 + level % 2;
					GameCanvas.playClip(GameCanvas.currentMusic, true);
				}
			}
			GameCanvas.screenChanged = false;
		}
		if (overlay == 0) {
			hudSprite.update(GameCanvas.animFrame);
		}
		tickCount++;
		switch (puzzleType) {
		case 1: {
			int action = GameCanvas.firstPressedKey();
			if ((level == 34 || level == 23) && entrySprite != null) {
				entrySprite.update(GameCanvas.animFrame);
			}
			int key;
			// Keys 6 to 15 give digits 0 to 9 and others -1, but while the cursor is on a digit
			// key the next lines replace this with the cursor's digit.
			digitPressed = (key = GameCanvas.firstPressedKey()) == 6 ? 0
					: key == 7 ? 1
					: key == 8 ? 2
					: key == 9 ? 3
					: key == 10 ? 4
					: key == 11 ? 5
					: key == 12 ? 6 : key == 13 ? 7 : key == 14 ? 8 : key == 15 ? 9 : -1;
			// Cursor 0 to 8 means digits 1 to 9 and cursor 9 means 0.
			if (keypadCursor < 10) {
				if (keypadCursor == 9) {
					digitPressed = 0;
				} else {
					digitPressed = keypadCursor + 1;
				}
			}
			if (action == 11 || action == 5) {
				digitConfirm = true;
			}
			// Removes the last digit when confirmed on key 10 or on action 17, and only if a digit
			// exists. Kind 0 divides by 10, so 4521 becomes 452; kind 1 zeroes the last stored
			// digit.
			if ((digitConfirm && keypadCursor == 10 || action == 17) && digitCount > 0) {
				switch (entryKind) {
				case 0:
					enteredNumber /= 10;
					digitCount--;
					break;
				case 1:
					caretX = 42 + digitCount * 10;
					digitCount--;
					enteredDigits[digitCount] = 0;
					break;
				default:
					break;
				}
				GameCanvas.activeRegion = null;
				digitConfirm = false;
				// Kind 1 caret: counts 0 and 1 stay, 2 and 3 move one slot further to pass the
				// colon, so with the digit slots at 42, 52, 72 and 82 a count of 2 puts the caret
				// at 72.
				if (entryKind == 1) {
					int position;
					if ((position = digitCount) < 2) {
						position--;
					}
					position++;
					caretX = entryKind == 1 ? 42 + position * 10 : 86;
				}
			}
			// Enters the cursor's digit.
			if (digitConfirm && keypadCursor < 10) {
				switch (entryKind) {
				case 0:
					// Kind 0 appends a digit but ignores a leading 0, so the count stays 0 until a
					// nonzero digit; at maxDigits (6) the last digit is replaced, so 123456 then 9
					// gives 123459.
					if (digitCount < maxDigits) {
						if (digitPressed != -1 && !GameCanvas.inputBlocked && (digitPressed != 0 || enteredNumber != 0)) {
							enteredNumber = enteredNumber * 10 + digitPressed;
							digitCount++;
						}
						break;
					}
					if (digitPressed != -1 && !GameCanvas.inputBlocked) {
						enteredNumber = enteredNumber / 10 * 10 + digitPressed;
					}
					break;
				case 1: {
					// Kind 1 refuses digits that would make the first pair 24 or more or the third
					// digit 6 or more: a first 3, or 2 then 5, or a third 7 is refused.
					if (digitCount < maxDigits) {
						if (digitPressed != -1 && !GameCanvas.inputBlocked) {
							if (digitCount == 0 && digitPressed * 10 >= 24) {
								digitConfirm = false;
								break;
							}
							if (digitCount == 1 && enteredDigits[0] * 10 + digitPressed >= 24) {
								digitConfirm = false;
								break;
							}
							if (digitCount == 2 && digitPressed * 10 >= 60) {
								digitConfirm = false;
								break;
							}
							enteredDigits[digitCount] = digitPressed;
							digitCount++;
						}
					} else if (digitPressed != -1 && !GameCanvas.inputBlocked) {
						enteredDigits[3] = digitPressed;
					}
					int position;
					if ((position = digitCount) == 2 || position == 3) {
						position++;
					}
					caretX = 42 + position * 10;
					break;
				}
				default:
					break;
				}
				digitConfirm = false;
			}
			if (digitCount != 0) {
				answerReady = true;
			} else {
				answerReady = false;
			}
			// Down walks forward through the cursor's group of five (0-4 or 5-9); past its last
			// key it saves the cursor and moves to key 10, and from key 10 it goes to the first
			// key of the group it came from.
			if (GameCanvas.checkDownRepeat()) {
				if (keypadCursor == 10) {
					if (previousCursor / 5 == 0) {
						keypadCursor = 0;
					} else if (previousCursor / 5 == 1) {
						keypadCursor = 5;
					}
				} else if (keypadCursor / 5 == 0) {
					if (keypadCursor < 4) {
						keypadCursor++;
					} else {
						previousCursor = keypadCursor;
						keypadCursor = 10;
					}
				} else if (keypadCursor / 5 == 1) {
					if (keypadCursor < 9) {
						keypadCursor++;
					} else {
						previousCursor = keypadCursor;
						keypadCursor = 10;
					}
				}
				// Any cursor movement marks the content dirty and drops a pending press.
				dirtyFlags |= dirtyContent;
				digitConfirm = false;
			}
			// Up mirrors down: from key 10 it returns to the saved key in group 0 (4 if the saved
			// key was 0) or to 9 in group 1, and from a group's first key it moves to key 10.
			if (GameCanvas.checkUpRepeat()) {
				if (keypadCursor == 10) {
					if (previousCursor / 5 == 0) {
						if (previousCursor > 0) {
							keypadCursor = previousCursor;
						} else {
							keypadCursor = 4;
						}
					} else if (previousCursor / 5 == 1) {
						keypadCursor = 9;
					}
				} else if (keypadCursor / 5 == 0) {
					if (keypadCursor > 0) {
						keypadCursor--;
					} else {
						previousCursor = keypadCursor;
						keypadCursor = 10;
					}
				} else if (keypadCursor / 5 == 1) {
					if (keypadCursor > 5) {
						keypadCursor--;
					} else {
						previousCursor = keypadCursor;
						keypadCursor = 10;
					}
				}
				dirtyFlags |= dirtyContent;
				digitConfirm = false;
			}
			// Left and right switch between the two groups at the same position, for example 7 and
			// 2; they do nothing on key 10.
			if (GameCanvas.checkLeftRepeat()) {
				if (keypadCursor / 5 == 1) {
					keypadCursor -= 5;
				}
				dirtyFlags |= dirtyContent;
				digitConfirm = false;
			}
			if (GameCanvas.checkRightRepeat()) {
				if (keypadCursor / 5 == 0) {
					keypadCursor += 5;
				}
				dirtyFlags |= dirtyContent;
				digitConfirm = false;
			}
			break;
		}
		case 3: {
			// Only the selected slot's marker animation advances.
			for (int index = 0; index < slotCount; index++) {
				if (index == selectedSlot) {
					pieces[index].animator.update(GameCanvas.animFrame);
				}
			}
			int action = GameCanvas.firstPressedKey();
			// Up and down wrap over the slots; with four or more slots left and right step by two,
			// so with four slots 3 moves right to 1.
			if (GameCanvas.checkUpRepeat()) {
				slotCursor = (slotCursor - 1 + slotCount) % slotCount;
			}
			if (GameCanvas.checkDownRepeat()) {
				slotCursor = (slotCursor + 1 + slotCount) % slotCount;
			}
			if (slotCount >= 4) {
				if (GameCanvas.checkLeftRepeat()) {
					slotCursor = (slotCursor - 2 + slotCount) % slotCount;
				}
				if (GameCanvas.checkRightRepeat()) {
					slotCursor = (slotCursor + 2 + slotCount) % slotCount;
				}
			} else if (GameCanvas.checkLeftRepeat() || GameCanvas.checkRightRepeat()) {
				if (slotCursor < 2) {
					slotCursor = 2;
				} else {
					slotCursor = 0;
				}
			}
			// Choosing a slot restarts the marker on pieces 0 to 2 and on 3 when present, so a
			// layout needs at least three slots; it also makes the answer submittable.
			if (action == 11 || action == 5) {
				selectedSlot = slotCursor;
				pieces[0].animator.setAnimation(slotAnim, 1);
				pieces[1].animator.setAnimation(slotAnim, 1);
				pieces[2].animator.setAnimation(slotAnim, 1);
				if (slotCount >= 4) {
					pieces[3].animator.setAnimation(slotAnim, 1);
				}
				answerReady = true;
				GameCanvas.activeRegion = null;
			}
			if (selectedSlot != -1) {
				for (int index = 0; index < slotCount; index++) {
					// In mode 2 the selection is cleared when Unit.isPointerIn reports a hit on
					// another slot's area.
					if (Unit.isPointerIn(pieces[index].viewX - 8, pieces[index].viewY, 79, 20) && overlay == 0 && slotMode == 2
							&& selectedSlot != index) {
						selectedSlot = -1;
					}
				}
			} else if (slotMode != 0) {
				// In modes 1 and 2 clearing the selection also withdraws the answer.
				answerReady = false;
			}
			// Action 17 resets the slot choice.
			if (action == 17) {
				resetSlots();
				resetPressed = false;
				resetSprite = null;
				GameCanvas.activeRegion = null;
			}
			break;
		}
		case 4: {
			// The pour animation plays to the end; paint clears pouringJug then.
			if (pouringJug != -1) {
				pieces[pouringJug].animator.update(GameCanvas.animFrame);
			}
			int action;
			// Key 11 or 5 with 99 pours made skips this block and reaches the lines that set
			// limitReached; otherwise the press picks jug jugCursor unless a pour is still
			// animating.
			if ((action = GameCanvas.firstPressedKey()) != 11 && action != 5 || pourMoves < 99) {
				if (action != 11 && action != 5 || jugCursor != 0) {
					if (action != 11 && action != 5 || jugCursor != 1) {
						if ((action == 11 || action == 5) && jugCursor == 2) {
							if (pouringJug == -1) {
								jugPicked = 2;
							}
							answerReady = false;
							GameCanvas.activeRegion = null;
						}
					} else {
						if (pouringJug == -1) {
							jugPicked = 1;
						}
						answerReady = false;
						GameCanvas.activeRegion = null;
					}
				} else {
					if (pouringJug == -1) {
						jugPicked = 0;
					}
					answerReady = false;
					GameCanvas.activeRegion = null;
				}
				if (action == 17) {
					limitReached = false;
					resetJugs();
					resetPressed = false;
					resetSprite = null;
					GameCanvas.activeRegion = null;
					jugCursor = 0;
				}
				// The first pick lifts a non-empty jug 22 pixels as the source; picking it again
				// puts it back at y 88; picking another jug that is not full makes it the target,
				// counts a pour and starts the counter pulse.
				if (jugPicked != -1) {
					if (sourceJug == -1) {
						if (jugLevels[jugPicked] == 0) {
							jugPicked = -1;
							break;
						}
						sourceJug = jugPicked;
						GameTables.jugPositions[jugPicked][1] = GameTables.jugPositions[sourceJug][1] - 22;
						jugPicked = -1;
					} else if (targetJug == -1) {
						if (jugPicked == sourceJug) {
							GameTables.jugPositions[sourceJug][1] = 88;
							sourceJug = -1;
						} else if (jugLevels[jugPicked] != jugCapacity[jugPicked]) {
							targetJug = jugPicked;
							pourMoves++;
							scalePulse = true;
							digitScale = 100;
							scaleStep = 40;
						}
						jugPicked = -1;
					}
				}
				// Pours as much as fits. Example: a source holding 5 into a target of capacity 3
				// holding 1 leaves room 2, so the target becomes 3 and the source 3.
				if (sourceJug != -1 && targetJug != -1) {
					GameTables.jugPositions[sourceJug][1] = 88;
					int room = jugCapacity[targetJug] - jugLevels[targetJug];
					if (jugLevels[sourceJug] <= room) {
						jugLevels[targetJug] = jugLevels[targetJug] + jugLevels[sourceJug];
						jugLevels[sourceJug] = 0;
					} else {
						jugLevels[targetJug] = jugCapacity[targetJug];
						jugLevels[sourceJug] = jugLevels[sourceJug] - room;
					}
					pouringJug = sourceJug;
					// The pour animation sits 15 pixels beside the target, to the right with
					// drawFlags 1 when the source index is higher and to the left with 0
					// otherwise, raised by pourHeights for the target's capacity.
					if (sourceJug > targetJug) {
						pieces[pouringJug].animator.setPosition(GameTables.jugPositions[targetJug][0] + 15,
								GameTables.jugPositions[targetJug][1] - GameTables.pourHeights[jugCapacity[targetJug] - 1]);
						pieces[pouringJug].animator.drawFlags = 1;
					} else {
						pieces[pouringJug].animator.setPosition(GameTables.jugPositions[targetJug][0] - 15,
								GameTables.jugPositions[targetJug][1] - GameTables.pourHeights[jugCapacity[targetJug] - 1]);
						pieces[pouringJug].animator.drawFlags = 0;
					}
					// Animation 10 + capacity - 1 matches the source jug's size.
					pieces[pouringJug].animator.setAnimation(10 + jugCapacity[pouringJug] - 1, 1);
					targetJug = -1;
					sourceJug = -1;
				}
				// While a source is lifted and nothing else is picked, it bobs about y 69: bobStep
				// becomes -1 when y drops below 64 and 1 when it rises above 74.
				if (jugPicked == -1 && sourceJug != -1 && targetJug == -1) {
					bobCenter = 69;
					GameTables.jugPositions[sourceJug][1] -= bobStep;
					if (bobCenter - GameTables.jugPositions[sourceJug][1] > 5) {
						bobStep = -1;
					}
					if (bobCenter - GameTables.jugPositions[sourceJug][1] < -5) {
						bobStep = 1;
					}
				}
				// Set 0 needs the first two jugs both at target, other sets only the first;
				// doneTicks counts updates with the goal met and the level finishes on the 16th.
				if ((jugSet == 0 && jugLevels[0] == target && jugLevels[1] == target || jugSet > 0 && jugLevels[0] == target)
						&& ++doneTicks > 15) {
					nextState = 8;
					introPlaying = true;
					finished = true;
					resultShown = false;
					retryPrompt = false;
					GameCanvas.activeRegion = null;
					GameCanvas.screenChanged = true;
				}
				if (GameCanvas.checkDownRepeat()) {
					jugCursor = (jugCursor + 1 + 3) % 3;
				}
				if (GameCanvas.checkUpRepeat()) {
					jugCursor = (jugCursor - 1 + 3) % 3;
				}
				break;
			}
			// Reached only when 11 or 5 is pressed with 99 pours made.
			limitReached = true;
			pourMoves = 99;
			break;
		}
		case 9: {
			int step = 0;
			int action;
			// Same cap as the jugs: pressing 11 or 5 after 99 crossings sets limitReached instead
			// of acting.
			if ((action = GameCanvas.firstPressedKey()) != 11 && action != 5 || crossings < 99) {
				if (!lost) {
					// With the boat idle, 11 or 5 toggles the highlighted traveller on or off the
					// boat; boarding marks them gone from the boat's bank, and leaving the boat
					// puts them back.
					if ((action == 11 || action == 5) && !boatMoving && !allCrossed) {
						if (!boarded) {
							passenger = riverCursor;
							if (boatNear) {
								nearSide[riverCursor] = 1;
							} else {
								farSide[riverCursor] = 0;
							}
						} else {
							passenger = -1;
							if (boatNear) {
								nearSide[riverCursor] = 0;
							} else {
								farSide[riverCursor] = 1;
							}
						}
						boarded = !boarded;
					}
					// The cursor moves only with nobody boarded. The loop skips travellers not on
					// the boat's bank, counting in the pressed direction and wrapping over three:
					// at the near bank with nearSide 0, 1, 0 and cursor 0, right lands on 2.
					if ((GameCanvas.isKeyDown(8) || GameCanvas.isKeyDown(1) || GameCanvas.isKeyDown(14) || GameCanvas.isKeyDown(2))
							&& !boarded) {
						if (GameCanvas.checkLeftRepeat()) {
							step = -1;
						}
						if (GameCanvas.checkRightRepeat()) {
							step = 1;
						}
						if (boatNear) {
							while (nearSide[(riverCursor + step + 3) % 3] == 1) {
								if (step < 0) {
									step--;
								} else {
									step++;
								}
							}
						} else {
							while (farSide[(riverCursor + step + 3) % 3] == 0) {
								if (step < 0) {
									step--;
								} else {
									step++;
								}
							}
						}
						riverCursor = (riverCursor + step + 3) % 3;
					}
					// Direction presses during a crossing add 10 pixels per update to the speed.
					if ((action == 10 || action == 3 || action == 12 || action == 4) && boatMoving) {
						boatBoost += 10;
					}
					// From the near bank the boat leaves with 12 or 4 and only with a passenger;
					// from the far bank with 10 or 3, even empty. Each departure counts a
					// crossing.
					if ((action == 10 || action == 3 || action == 12 || action == 4) && !boatMoving
							&& (!boatNear && (action == 10 || action == 3)
									|| boatNear && (action == 12 || action == 4) && passenger != -1)) {
						boatMoving = true;
						boarded = false;
						crossings++;
						boatBoost = 0;
					}
				}
				if (action == 17) {
					resetRiver();
					resetPressed = false;
					resetSprite = null;
					GameCanvas.activeRegion = null;
				}
				// The boat moves 4 + boatBoost pixels per update between 40 and 68; without boost
				// it passes 68 on the 8th update (40 + 4 * 8 = 72) and is clamped there.
				if (boatMoving) {
					if (boatNear) {
						// Arriving far puts the passenger on the far bank and moves the cursor to
						// the first traveller there.
						if ((boatX += 4 + boatBoost) > boatMaxX) {
							boatX = boatMaxX;
							boatMoving = false;
							boatNear = false;
							farSide[passenger] = 1;
							passenger = -1;
							boatBoost = 0;
							int index;
							for (index = 0; farSide[index] == 0; index++) {
							}
							riverCursor = index;
						}
					} else if ((boatX -= 4 + boatBoost) < boatMinX) {
						boatX = boatMinX;
						boatMoving = false;
						boatNear = true;
						if (passenger != -1) {
							nearSide[passenger] = 0;
						}
						passenger = -1;
						boatBoost = 0;
						int index;
						for (index = 0; nearSide[index] == 1; index++) {
						}
						riverCursor = index;
					}
				}
				// Travellers 0 and 1 together on a bank without 2, or 1 and 2 without 0, is a
				// danger marked in rowAnim; it becomes a loss once it has lasted more than three
				// updates with the boat at the other bank. Anything else clears the marks and the
				// counter.
				if (!lost) {
					if (nearSide[0] == 0 && nearSide[0] == nearSide[1] && nearSide[2] == 1
							|| farSide[0] == 1 && farSide[0] == farSide[1] && farSide[2] == 0) {
						rowAnim[1] = 3;
						rowAnim[0] = 8;
						if (++dangerTicks > 3 && (nearSide[0] == 0 && nearSide[0] == nearSide[1] && nearSide[2] == 1 && !boatNear
								|| farSide[0] == 1 && farSide[0] == farSide[1] && farSide[2] == 0 && boatNear)) {
							rowAnim[1] = 5;
							lost = true;
						}
					} else if (nearSide[0] == 1 && nearSide[1] == nearSide[2] && nearSide[2] == 0
							|| farSide[0] == 0 && farSide[1] == farSide[2] && farSide[2] == 1) {
						rowAnim[2] = 3;
						rowAnim[1] = 8;
						if (++dangerTicks > 3 && (nearSide[0] == 1 && nearSide[1] == nearSide[2] && nearSide[2] == 0 && !boatNear
								|| farSide[0] == 0 && farSide[1] == farSide[2] && farSide[2] == 1 && boatNear)) {
							rowAnim[2] = 5;
							lost = true;
						}
					} else {
						for (int index = 0; index < 3; index++) {
							rowAnim[index] = 0;
						}
						dangerTicks = 0;
					}
				}
				for (int index = 0; index < 5; index++) {
					effects[index].animator.update(GameCanvas.animFrame);
				}
				// Everyone is across when all three have left the near bank and stand on the far
				// one with the boat at the far side; the level finishes on the 26th update after
				// that.
				if (nearSide[0] == 1 && nearSide[1] == 1 && nearSide[2] == 1 && farSide[0] == 1 && farSide[1] == 1
						&& farSide[2] == 1 && !boatNear) {
					allCrossed = true;
				}
				if (allCrossed && ++doneTicks > 25) {
					nextState = 8;
					introPlaying = true;
					finished = true;
					resultShown = false;
					retryPrompt = false;
					GameCanvas.activeRegion = null;
					GameCanvas.screenChanged = true;
				}
				break;
			}
			limitReached = true;
			crossings = 99;
			break;
		}
		case 17: {
			int step = 0;
			int action;
			// Same 99-crossing cap as the single river.
			if ((action = GameCanvas.firstPressedKey()) != 11 && action != 5 || groupCrossings < 99) {
				// With the raft idle, 11 or 5 seats the highlighted traveller, or with no one
				// selectable (cursor -1) unloads both seats back onto the raft's bank.
				if ((action == 11 || action == 5) && !boatMoving && !lost && !allCrossed) {
					if (groupCursor != -1) {
						// The second-seat test runs before the first-seat one so that one press
						// fills only one seat.
						if (firstRider != -1 && secondRider == -1) {
							secondRider = groupCursor;
						}
						if (firstRider == -1) {
							firstRider = groupCursor;
						}
						if (boatNear) {
							groupNear[groupCursor] = 1;
						} else {
							groupFar[groupCursor] = 0;
						}
						// With one seat still free the cursor moves to the first traveller left on
						// this bank, or -1 if none; with both seats full it becomes -1.
						if (firstRider != -1 && secondRider == -1) {
							if (boatNear) {
								for (step = 0; step < groupNear.length && groupNear[step] == 1; step++) {
								}
								if (step == groupNear.length) {
									step = -1;
								}
								groupCursor = step;
							} else {
								for (step = 0; step < groupFar.length && groupFar[step] == 0; step++) {
								}
								if (step == groupFar.length) {
									step = -1;
								}
								groupCursor = step;
							}
						}
						if (firstRider != -1 && secondRider != -1) {
							groupCursor = -1;
						}
					} else {
						// Unloading puts the cursor on the last seated traveller.
						if (secondRider != -1) {
							groupCursor = secondRider;
						} else {
							groupCursor = firstRider;
						}
						if (boatNear) {
							if (firstRider != -1) {
								groupNear[firstRider] = 0;
							}
							if (secondRider != -1) {
								groupNear[secondRider] = 0;
							}
						} else {
							if (firstRider != -1) {
								groupFar[firstRider] = 1;
							}
							if (secondRider != -1) {
								groupFar[secondRider] = 1;
							}
						}
						secondRider = -1;
						firstRider = -1;
					}
				}
				// The cursor moves only while a seat is free and a traveller is on the raft's bank
				// (cursor not -1). It skips travellers not on that bank and wraps over six.
				if ((GameCanvas.isKeyDown(8) || GameCanvas.isKeyDown(1) || GameCanvas.isKeyDown(14) || GameCanvas.isKeyDown(2))
						&& (secondRider == -1 || firstRider == -1) && groupCursor != -1) {
					if (GameCanvas.checkLeftRepeat()) {
						step = -1;
					}
					if (GameCanvas.checkRightRepeat()) {
						step = 1;
					}
					if (boatNear) {
						while (groupNear[(groupCursor + step + 6) % 6] == 1) {
							if (step < 0) {
								step--;
							} else {
								step++;
							}
						}
					} else {
						while (groupFar[(groupCursor + step + 6) % 6] == 0) {
							if (step < 0) {
								step--;
							} else {
								step++;
							}
						}
					}
					groupCursor = (groupCursor + step + 6) % 6;
				}
				if ((action == 10 || action == 3 || action == 12 || action == 4) && boatMoving) {
					boatBoost += 10;
				}
				// Either direction needs at least the first seat filled.
				if ((action == 10 || action == 3 || action == 12 || action == 4) && !boatMoving
						&& (!boatNear && (action == 10 || action == 3) && firstRider != -1
								|| boatNear && (action == 12 || action == 4) && firstRider != -1)) {
					boatMoving = true;
					groupCrossings++;
					boatBoost = 0;
				}
				if (action == 17) {
					resetGroups();
					resetPressed = false;
					resetSprite = null;
					GameCanvas.activeRegion = null;
				}
				// The raft moves like the boat, 4 + boatBoost pixels per update between x 40 and
				// 68; on arrival both riders step onto that bank and the cursor goes to the first
				// traveller there.
				if (boatMoving) {
					if (boatNear) {
						if ((raftX += 4 + boatBoost) > 68) {
							raftX = 68;
							boatMoving = false;
							boatNear = false;
							if (firstRider != -1) {
								groupFar[firstRider] = 1;
								firstRider = -1;
							}
							if (secondRider != -1) {
								groupFar[secondRider] = 1;
								secondRider = -1;
							}
							boatBoost = 0;
							int index;
							for (index = 0; groupFar[index] == 0; index++) {
							}
							groupCursor = index;
						}
					} else if ((raftX -= 4 + boatBoost) < 40) {
						raftX = 40;
						boatMoving = false;
						boatNear = true;
						if (firstRider != -1) {
							groupNear[firstRider] = 0;
							firstRider = -1;
						}
						if (secondRider != -1) {
							groupNear[secondRider] = 0;
							secondRider = -1;
						}
						boatBoost = 0;
						int index;
						for (index = 0; groupNear[index] == 1; index++) {
						}
						groupCursor = index;
					}
				}
				// Danger when, on either bank, travellers 0-2 outnumber 3-5 while at least one of
				// 3-5 is there. Example: all of 0-2 and one of 3-5 still on the near bank give
				// left counts 0 and 2, and 0 < 2 < 3 holds.
				if (!lost) {
					if (groupNear[0] + groupNear[1] + groupNear[2] < groupNear[3] + groupNear[4] + groupNear[5]
							&& groupNear[3] + groupNear[4] + groupNear[5] < 3
							|| groupFar[0] + groupFar[1] + groupFar[2] > groupFar[3] + groupFar[4] + groupFar[5]
									&& groupFar[3] + groupFar[4] + groupFar[5] > 0) {
						if (groupNear[0] + groupNear[1] + groupNear[2] < groupNear[3] + groupNear[4] + groupNear[5]
								&& groupNear[3] + groupNear[4] + groupNear[5] < 3) {
							nearDanger = true;
						}
						if (groupFar[0] + groupFar[1] + groupFar[2] > groupFar[3] + groupFar[4] + groupFar[5]
								&& groupFar[3] + groupFar[4] + groupFar[5] > 0) {
							farDanger = true;
						}
						rowAnim[1] = 3;
						rowAnim[0] = 8;
						// A loss is tested with the raft at the bank opposite the danger;
						// dangerTicks is raised on every update the danger holds.
						if (++dangerTicks > 3 && groupNear[0] + groupNear[1] + groupNear[2] < groupNear[3] + groupNear[4] + groupNear[5]
								&& groupNear[3] + groupNear[4] + groupNear[5] < 3 && !boatNear
								|| groupFar[0] + groupFar[1] + groupFar[2] > groupFar[3] + groupFar[4] + groupFar[5]
										&& groupFar[3] + groupFar[4] + groupFar[5] > 0 && boatNear) {
							rowAnim[1] = 5;
							lost = true;
						}
					} else {
						for (int index = 0; index < 3; index++) {
							rowAnim[index] = 0;
						}
						nearDanger = false;
						farDanger = false;
						dangerTicks = 0;
					}
				}
				for (int index = 0; index < 5; index++) {
					effects[index].animator.update(GameCanvas.animFrame);
				}
				// Solved when all six have left the near bank and stand on the far one with the
				// raft at the far side; the level finishes on the 16th update after that.
				if (groupNear[0] == 1 && groupNear[1] == 1 && groupNear[2] == 1 && groupNear[3] == 1 && groupNear[4] == 1
						&& groupNear[5] == 1 && groupFar[0] == 1 && groupFar[1] == 1 && groupFar[2] == 1
						&& groupFar[3] == 1 && groupFar[4] == 1 && groupFar[5] == 1 && !boatNear) {
					allCrossed = true;
				}
				if (allCrossed && ++doneTicks > 15) {
					nextState = 8;
					introPlaying = true;
					finished = true;
					resultShown = false;
					retryPrompt = false;
					GameCanvas.activeRegion = null;
					GameCanvas.screenChanged = true;
				}
				break;
			}
			limitReached = true;
			groupCrossings = 99;
			break;
		}
		case 18: {
			int action = GameCanvas.firstPressedKey();
			// Up and down wrap over the tiles.
			if (GameCanvas.checkUpRepeat()) {
				tileCursor = (tileCursor - 1 + tileCount) % tileCount;
			}
			if (GameCanvas.checkDownRepeat()) {
				tileCursor = (tileCursor + 1) % tileCount;
			}
			// A pick while nothing slides; with 99 moves made it only sets limitReached.
			if ((action == 11 || action == 5) && movingTile == -1) {
				answerReady = false;
				if (swapMoves >= 99) {
					limitReached = true;
					GameCanvas.activeRegion = null;
					break;
				}
				movingTile = tileCursor;
				// A tile moves only to the empty slot, and only when GameCanvas.absValue of the slot
				// difference is at most 2. Other picks play state 1 and then return to rest.
				if (GameCanvas.absValue(emptySlot - movingTile) > 2 || movingTile == emptySlot) {
					pieces[movingTile].moveState = 1;
					movingTile = -1;
					break;
				}
				// The tile slides from its own position; the step is the distance over 8, scaled
				// by 4/3. Example: five tiles are 24 pixels apart, so two slots is 48, 48 / 8 = 6
				// and 6 * 4 / 3 = 8 pixels per update.
				slideX = pieces[movingTile].viewX;
				slideY = pieces[movingTile].viewY;
				slideStep = (pieces[emptySlot].viewX - slideX) / 8;
				slideStep = (slideStep << 2) / 3;
				if (slideStep < 0) {
					pieces[movingTile].moveState = 3;
				} else if (slideStep > 0) {
					pieces[movingTile].moveState = 2;
				}
				// Its kind is kept in movingKind and its slot shows kind 0 while it moves.
				movingKind = pieces[movingTile].type;
				pieces[movingTile].type = 0;
				swapMoves++;
				scalePulse = true;
			}
			if (action == 17) {
				limitReached = false;
				resetTiles();
				resetPressed = false;
				resetSprite = null;
				GameCanvas.activeRegion = null;
			}
			// The slide ends when the move animation finishes, not by distance; the kind then
			// lands in the empty slot and the vacated slot becomes the new empty one.
			if (movingTile != -1) {
				switch (pieces[movingTile].moveState) {
				case 2:
				case 3:
					slideX += slideStep;
					pieces[movingTile].animator.setAnimation(pieces[movingTile].moveState == 3 ? 3 : 2, 1);
					pieces[movingTile].animator.setPosition(slideX, slideY);
					pieces[movingTile].animator.update(GameCanvas.animFrame);
					if (pieces[movingTile].animator.isFinished()) {
						pieces[emptySlot].type = movingKind;
						pieces[movingTile].type = 0;
						pieces[emptySlot].moveState = 0;
						emptySlot = movingTile;
						movingTile = -1;
						slideStep = 0;
					}
					break;
				default:
					break;
				}
			}
			// Resting tiles loop animation 0 at their slot; state 1 plays animation 1 once and
			// then rests.
			for (int index = 0; index < tileCount; index++) {
				if (pieces[index].moveState == 0) {
					pieces[index].animator.setAnimation(0, 1);
					pieces[index].animator.setPosition(pieces[index].viewX, pieces[index].viewY);
					pieces[index].animator.update(GameCanvas.animFrame);
				} else if (pieces[index].moveState == 1) {
					pieces[index].animator.setAnimation(1, 1);
					pieces[index].animator.setPosition(pieces[index].viewX, pieces[index].viewY);
					pieces[index].animator.update(GameCanvas.animFrame);
					if (pieces[index].animator.isFinished()) {
						pieces[index].moveState = 0;
					}
				}
			}
			// The level ends at once, with no delay, when every slot's kind matches
			// GameTables.tileTargetKinds.
			int match = 1;
			for (int index = 0; index < tileCount; index++) {
				if (pieces[index].type != GameTables.tileTargetKinds[tileSet][index]) {
					match = 0;
					break;
				}
			}
			if (match != 0) {
				nextState = 8;
				introPlaying = true;
				finished = true;
				resultShown = false;
				retryPrompt = false;
				GameCanvas.activeRegion = null;
				GameCanvas.screenChanged = true;
			}
			break;
		}
		default:
			break;
		}
		int key = GameCanvas.firstPressedKey();
		// Key 6 held goes back to the description (state 4) and stops the sound.
		if (GameCanvas.isKeyDown(6)) {
			returnState = 4;
			nextState = 4;
			GameCanvas.activeRegion = null;
			pauseSprite = null;
			GameCanvas.stopSound();
			GameCanvas.screenChanged = true;
		}
		// Key 16 opens hint page one (overlay 2); with no hint bought yet it starts on the buy
		// prompt with the cancel button highlighted.
		if (key == 16) {
			hintPage = 2;
			overlay = 2;
			if (hintsUnlocked < overlay - 2 + 1) {
				buyingHint = true;
				hintChoice = true;
			} else {
				buyingHint = false;
			}
			hintSprite = null;
			GameCanvas.activeRegion = null;
			GameCanvas.screenChanged = true;
			hintOpening = true;
		}
		// Key 19 submits only when answerReady; state 8 then checks the answer.
		if (key == 19 && answerReady) {
			nextState = 8;
			introPlaying = true;
			finished = true;
			resultShown = false;
			retryPrompt = false;
			resultTicks = 0;
			GameCanvas.runGc();
			GameCanvas.activeRegion = null;
			digitConfirm = false;
			confirmPressed = false;
			confirmSprite = null;
			GameCanvas.screenChanged = true;
		}
		// While a cheat code has set GameCanvas.cheatActive, pressing key 15 more than five times
		// marks the level solved without checking the answer.
		if (GameCanvas.cheatActive && key == 15) {
			if (++GameCanvas.cheatKeyPresses > 5) {
				GameCanvas.cheatKeyPresses = 0;
				forceSolved = true;
				nextState = 8;
				introPlaying = true;
				finished = true;
				resultShown = false;
				retryPrompt = false;
			}
			GameCanvas.activeRegion = null;
			GameCanvas.screenChanged = true;
			return;
		}
	}

	/**
	 * Per-update logic for the current state. A running fade takes the whole call. Otherwise the
	 * state's branch runs, and a nonzero nextState left by any branch starts a fade at the end, so
	 * a new screen takes effect on a later update.
	 */
	public static void update() {
		// With fadeAlpha reset to 0, the test 0 < -16777216 + 4194304 fails at once, so the fade
		// ends on the next update and state takes nextState then.
		int fadeStep = -4194304;
		if (fading) {
			if (nextState != 0) {
				if (fadeAlpha != -16777216 && fadeAlpha < -16777216 - fadeStep) {
					fadeAlpha += fadeStep;
					return;
				}
				fading = false;
				state = nextState;
				fullRedraw = true;
				nextState = 0;
			}
			return;
		}
		switch (state) {
		// Loading runs one asset group per update on steps 3, 6, 9, 12, 15, 18, 21 and 24; other
		// steps only wait, and after step 24 key 5 or 11 resets the puzzle and moves to the
		// description.
		case 2:
			GameCanvas.setSoftKeys(-1, -1, false);
			frameCounter++;
			// The archive entry is opened every update and reset after the step by resetEntries.
			GameCanvas.openEntryByName("/7");
			switch (loadStep) {
			case 3:
				GameCanvas.sprites[116].setCharGap(10);
				GameCanvas.sprites[116].setSpacing(0);
				GameCanvas.sprites[117].setSpacing(0);
				GameCanvas.sprites[118].setSpacing(0);
				break;
			case 6:
				// Column 1 of the level row names the level's picture sheet, -1 for none; sheet 84
				// is created with 3 as the second argument, others with 1. The picture is then
				// aliased into the slot the puzzle's painter reads.
				GameCanvas.sprites[111] = null;
				if (GameTables.levelTable[level][1] != -1) {
					if (GameTables.levelTable[level][1] == 84) {
						GameCanvas.sprites[111] = GameCanvas.createSpriteBasic(GameTables.levelTable[level][1], 3, true, false);
					} else {
						GameCanvas.sprites[111] = GameCanvas.createSpriteBasic(GameTables.levelTable[level][1], 1, true, false);
					}
					if (puzzleType == 5) {
						GameCanvas.sprites[78] = GameCanvas.sprites[111];
						break;
					}
					if (puzzleType == 10) {
						GameCanvas.sprites[93] = GameCanvas.sprites[111];
						break;
					}
					// Types 32, 19, 17 and 9 skip these checks and alias the picture to slot 88.
					if (puzzleType != 32 && puzzleType != 19 && puzzleType != 17 && puzzleType != 9) {
						if (puzzleType == 15) {
							GameCanvas.sprites[92] = GameCanvas.sprites[111];
							break;
						}
						// Type 3 uses it for both 81 and 88, except on level 10.
						if (puzzleType == 3 && level != 10) {
							GameCanvas.sprites[81] = GameCanvas.sprites[111];
							GameCanvas.sprites[88] = GameCanvas.sprites[111];
							break;
						}
						if (puzzleType == 33) {
							GameCanvas.sprites[104] = GameCanvas.sprites[111];
							break;
						}
						if (puzzleType == 14) {
							GameCanvas.sprites[92] = GameCanvas.sprites[111];
							break;
						}
						if (puzzleType == 24) {
							GameCanvas.sprites[92] = GameCanvas.sprites[111];
							break;
						}
						if (puzzleType == 8) {
							GameCanvas.sprites[87] = GameCanvas.sprites[111];
							break;
						}
						if (puzzleType == 34) {
							GameCanvas.sprites[87] = GameCanvas.sprites[111];
							break;
						}
						if (puzzleType == 25) {
							GameCanvas.sprites[100] = GameCanvas.sprites[111];
						}
						break;
					}
					GameCanvas.sprites[88] = GameCanvas.sprites[111];
				}
				break;
			// Step 9 prepares the intro animation played over overlays.
			case 9:
				if (GameCanvas.sprites[72] == null) {
					GameCanvas.sprites[72] = GameCanvas.createSpriteBasic(72, 1, true, false);
				}
				if (introSprite == null) {
					introSprite = new Sprite(GameCanvas.sprites[72], 0, 0);
				}
				introSprite.setAnimation(0, 1);
				break;
			// Step 12 creates the HUD and button sprites from sheet 74 once; the scroll arrows use
			// sheet 114.
			case 12:
				if (GameCanvas.sprites[74] == null) {
					GameCanvas.sprites[74] = GameCanvas.createSpriteBasic(74, 1, true, false);
				}
				if (hudSprite == null) {
					hudSprite = new Sprite(GameCanvas.sprites[74], 0, 0);
				}
				hudSprite.setPosition(1, 26);
				if (scrollUpArrow == null) {
					scrollUpArrow = new Sprite(GameCanvas.sprites[114], 0, 0);
				}
				scrollUpArrow.setAnimation(0, -1);
				scrollUpArrow.setPosition(64, 89);
				if (scrollDownArrow == null) {
					scrollDownArrow = new Sprite(GameCanvas.sprites[114], 0, 0);
				}
				scrollDownArrow.setAnimation(1, -1);
				scrollDownArrow.setPosition(64, 141);
				if (pauseSprite == null) {
					pauseSprite = new Sprite(GameCanvas.sprites[74], 0, 0);
				}
				if (skipSprite == null) {
					skipSprite = new Sprite(GameCanvas.sprites[74], 0, 0);
				}
				if (quitSprite == null) {
					quitSprite = new Sprite(GameCanvas.sprites[74], 0, 0);
				}
				if (confirmSprite == null) {
					confirmSprite = new Sprite(GameCanvas.sprites[74], 0, 0);
				}
				if (resetSprite == null) {
					resetSprite = new Sprite(GameCanvas.sprites[74], 0, 0);
				}
				if (resultSprite == null) {
					resultSprite = new Sprite(GameCanvas.sprites[74], 0, 0);
				}
				if (hintSprite == null) {
					hintSprite = new Sprite(GameCanvas.sprites[74], 0, 0);
				}
				if (coinSprite == null) {
					(coinSprite = new Sprite(GameCanvas.sprites[74], 0, 0)).setAnimation(17, 1);
					coinSprite.setPosition(110, 151);
				}
				break;
			// Step 15 loads hint sheet 75 with its open and close animations.
			case 15:
				if (GameCanvas.sprites[75] == null) {
					GameCanvas.sprites[75] = GameCanvas.createSpriteBasic(75, 1, true, false);
				}
				if (hintOpenSprite == null) {
					hintOpenSprite = new Sprite(GameCanvas.sprites[75], 0, 0);
				}
				hintOpenSprite.setAnimation(0, 1);
				hintOpenSprite.setPosition(0, 0);
				if (hintCloseSprite == null) {
					hintCloseSprite = new Sprite(GameCanvas.sprites[75], 0, 0);
				}
				hintCloseSprite.setAnimation(1, 1);
				hintCloseSprite.setPosition(0, 0);
				if (GameCanvas.sprites[73] == null) {
					GameCanvas.sprites[73] = GameCanvas.createSpriteBasic(73, 1, false, false);
				}
				break;
			// Step 18 builds the solved and failed icons (sheet 0) and banners (sheet 71) at (64,
			// 58).
			case 18: {
				if (GameCanvas.sprites[0] == null) {
					GameCanvas.sprites[0] = GameCanvas.createSpriteBasic(0, 1, true, false);
				}
				resultIcons = new Unit[2];
				resultBanners = new Unit[2];
				Sprite2 sheet;
				if (GameCanvas.sprites[0] == null) {
					sheet = GameCanvas.createSpriteBasic(0, 1, true, false);
				} else {
					sheet = GameCanvas.sprites[0];
				}
				for (int index = 0; index < 2; index++) {
					resultIcons[index] = new Unit();
					resultIcons[index].animator = new Sprite(sheet, 0, 0);
					resultBanners[index] = new Unit();
					resultBanners[index].animator = new Sprite(GameCanvas.sprites[71], 0, 0);
				}
				resultBanners[0].animator.setAnimation(0, 1);
				resultBanners[0].animator.setPosition(64, 58);
				resultBanners[1].animator.setAnimation(1, 1);
				resultBanners[1].animator.setPosition(64, 58);
				break;
			}
			// Step 21 builds the puzzle's data for types 1, 3, 4, 9, 17 and 18.
			case 21:
				switch (puzzleType) {
				case 1:
					if (GameCanvas.sprites[76] == null) {
						GameCanvas.sprites[76] = GameCanvas.createSpriteBasic(76, 1, true, false);
					}
					if (level == 34 || level == 23) {
						if (entrySprite == null) {
							entrySprite = new Sprite(GameCanvas.sprites[111], 0, 0);
						}
						entrySprite.setAnimation(0, -1);
					}
					// The entry row gives kind and answer: kind 0 takes up to six digits with the
					// caret at 86, kind 1 four digits with the caret at 42.
					entryIndex = GameTables.levelTable[level][3];
					entryKind = GameTables.entryKinds[entryIndex];
					target = GameTables.entryTargets[entryIndex];
					enteredNumber = 0;
					enteredDigits = new int[4];
					digitCount = 0;
					switch (entryKind) {
					case 0:
						maxDigits = 6;
						caretX = 86;
						break;
					case 1:
						maxDigits = 4;
						caretX = 42;
						break;
					default:
						break;
					}
					altMessages = false;
					break;
				case 3:
					if (GameCanvas.sprites[81] == null) {
						GameCanvas.sprites[81] = GameCanvas.createSpriteBasic(GameTables.levelTable[level][1], 1, true, false);
					}
					if (GameCanvas.sprites[88] == null) {
						GameCanvas.sprites[88] = GameCanvas.createSpriteBasic(88, 1, true, false);
					}
					slotSet = GameTables.levelTable[level][3];
					slotMode = GameTables.slotModes[slotSet];
					target = GameTables.slotTargets[slotSet];
					pieces = new Unit[slotCount = GameTables.slotLayouts[slotSet].length];
					for (int index = 0; index < slotCount; index++) {
						pieces[index] = new Unit();
						pieces[index].type = index;
						// Slot layouts are stored for a 240 by 320 screen and scaled to 128 by
						// 160: a stored (120, 200) becomes (64, 100).
						pieces[index].viewX = (GameTables.slotLayouts[slotSet][index][0] << 7) / 240;
						pieces[index].viewY = GameTables.slotLayouts[slotSet][index][1] * 160 / 320;
						pieces[index].flags = 0;
						pieces[index].index = index;
						pieces[index].animator = new Sprite(GameCanvas.sprites[74], 0, 0);
						pieces[index].animator.setAnimation(slotAnim, 1);
						// Mode 1 offsets the marker 49 right and 27 up; modes 0 and 2 place it on
						// the slot.
						if (slotMode == 1) {
							pieces[index].animator.setPosition(pieces[index].viewX + 42 + 7, pieces[index].viewY + 40 - 27);
						} else if (slotMode == 0) {
							pieces[index].animator.setPosition(pieces[index].viewX, pieces[index].viewY);
						} else if (slotMode == 2) {
							pieces[index].animator.setPosition(pieces[index].viewX, pieces[index].viewY);
						}
					}
					selectedSlot = -1;
					slotCursor = 0;
					break;
				case 4:
					if (GameCanvas.sprites[80] == null) {
						GameCanvas.sprites[80] = GameCanvas.createSpriteBasic(80, 1, true, false);
					}
					pieces = new Unit[3];
					for (int index = 0; index < 3; index++) {
						pieces[index] = new Unit();
						pieces[index].animator = new Sprite(GameCanvas.sprites[80], 0, 0);
						GameTables.jugPositions[index][1] = 88;
					}
					jugSet = GameTables.levelTable[level][3];
					jugLevels = new int[3];
					// The first jug starts full and the others empty.
					jugLevels[0] = GameTables.jugCapacities[jugSet][0];
					jugLevels[1] = 0;
					jugLevels[2] = 0;
					jugCapacity = new int[3];
					jugCapacity[0] = GameTables.jugCapacities[jugSet][0];
					jugCapacity[1] = GameTables.jugCapacities[jugSet][1];
					jugCapacity[2] = GameTables.jugCapacities[jugSet][2];
					target = GameTables.jugGoals[jugSet];
					jugPicked = -1;
					sourceJug = -1;
					targetJug = -1;
					pourMoves = 0;
					doneTicks = 0;
					pouringJug = -1;
					digitScale = 100;
					break;
				case 9:
					if (GameCanvas.sprites[88] == null) {
						GameCanvas.sprites[88] = GameCanvas.createSpriteBasic(88, 1, true, false);
					}
					effects = new Unit[5];
					for (int index = 0; index < 5; index++) {
						effects[index] = new Unit();
						effects[index].animator = new Sprite(GameCanvas.sprites[88], 0, 0);
					}
					effects[0].animator.setAnimation(0, -1);
					effects[1].animator.setAnimation(1, -1);
					effects[2].animator.setAnimation(2, -1);
					effects[3].animator.setAnimation(3, -1);
					effects[4].animator.setAnimation(4, -1);
					// Type 9 puts the boat at the near end and all bank flags at 0.
					target = GameTables.levelTable[level][2];
					riverCursor = 0;
					boarded = false;
					crossings = 0;
					passenger = -1;
					boatX = boatMinX;
					boatMoving = false;
					boatNear = true;
					allCrossed = false;
					lost = false;
					doneTicks = 0;
					dangerTicks = 0;
					// Clearing these also clears GameTables.nearBankFlags and GameTables.farBankFlags,
					// which are the same arrays.
					for (int index = 0; index < nearSide.length; index++) {
						nearSide[index] = 0;
					}
					for (int index = 0; index < farSide.length; index++) {
						farSide[index] = 0;
					}
					digitScale = 100;
					scaleStep = 40;
					break;
				case 17:
					if (GameCanvas.sprites[88] == null) {
						GameCanvas.sprites[88] = GameCanvas.createSpriteBasic(88, 1, true, false);
					}
					effects = new Unit[5];
					for (int index = 0; index < 5; index++) {
						effects[index] = new Unit();
						effects[index].animator = new Sprite(GameCanvas.sprites[88], 0, 0);
					}
					effects[0].animator.setAnimation(0, -1);
					effects[1].animator.setAnimation(1, -1);
					effects[2].animator.setAnimation(2, -1);
					effects[3].animator.setAnimation(3, -1);
					effects[4].animator.setAnimation(4, -1);
					// Type 17 puts the raft at x 40 and all bank flags at 0.
					target = GameTables.levelTable[level][2];
					groupCursor = 0;
					groupCrossings = 0;
					firstRider = -1;
					raftX = 40;
					boatMoving = false;
					boatNear = true;
					allCrossed = false;
					lost = false;
					doneTicks = 0;
					dangerTicks = 0;
					for (int index = 0; index < groupNear.length; index++) {
						groupNear[index] = 0;
					}
					for (int index = 0; index < groupFar.length; index++) {
						groupFar[index] = 0;
					}
					digitScale = 100;
					scaleStep = 40;
					break;
				case 18:
					if (GameCanvas.sprites[84] == null) {
						GameCanvas.sprites[84] = GameCanvas.createSpriteBasic(84, 1, true, false);
					}
					tileSet = GameTables.levelTable[level][3];
					tileCount = GameTables.tileStartKinds[tileSet].length;
					// Tiles are spread over 122 pixels around x 64. Example: five tiles give
					// spacing 24 and start 64 - 2 * 24 = 16, so slots at 16, 40, 64, 88 and 112.
					tileSpacing = 122 / tileCount;
					tileOffset = (tileStartX = 64 - tileCount / 2 * tileSpacing) - tileSpacing / 2;
					pieces = new Unit[tileCount];
					for (int index = 0; index < tileCount; index++) {
						pieces[index] = new Unit();
						pieces[index].animator = new Sprite(GameCanvas.sprites[84], 0, 0);
						pieces[index].viewX = tileStartX + tileSpacing * index;
						pieces[index].viewY = 95;
						pieces[index].index = index;
						pieces[index].type = GameTables.tileStartKinds[tileSet][index];
						// The kind-0 tile is the empty slot; only the others get an animation.
						if (pieces[index].type == 0) {
							emptySlot = index;
						}
						pieces[index].moveState = 0;
						if (pieces[index].type != 0) {
							pieces[index].animator.setAnimation(0, 1);
							pieces[index].animator.setPosition(pieces[index].viewX, pieces[index].viewY);
						}
					}
					(tileMarker = new Sprite(GameCanvas.sprites[84], 0, 0)).setAnimation(4, -1);
					slideStep = 0;
					doneTicks = 0;
					movingTile = -1;
					tileCursor = 0;
					movingKind = -1;
					swapMoves = 0;
					digitScale = 100;
					scaleStep = 40;
					break;
				default:
					break;
				}
				break;
			// Step 24 recomputes the score and prevents quitting on bonus levels.
			case 24:
				GameCanvas.screenChanged = true;
				initialScore = score = (maxScore = Integer.parseInt(GameCanvas.getText(4097 + level * 12)))
						- Integer.parseInt(GameCanvas.getText(4098 + level * 12)) * (failCount[level] <= 3 ? failCount[level] : 3);
				if (isBonusLevel(level)) {
					canQuit = false;
				}
				GameCanvas.clearInputState();
				break;
			// Steps without work wait here; the level continues only after step 24 with key 5 or
			// 11.
			default: {
				int key;
				if ((key = GameCanvas.firstPressedKey()) != 5 && key != 11 || loadStep <= 24) {
					break;
				}
				switch (puzzleType) {
				case 1:
					enteredNumber = 0;
					digitCount = 0;
					answerReady = false;
					break;
				case 3:
					resetSlots();
					break;
				case 4:
					resetJugs();
					break;
				case 9:
					resetRiver();
					break;
				case 17:
					resetGroups();
					break;
				case 18:
					resetTiles();
					break;
				default:
					break;
				}
				// The description starts with 40-pixel bars that shrink away.
				returnState = 4;
				nextState = 4;
				drawHud = true;
				GameCanvas.activeRegion = null;
				GameCanvas.screenChanged = true;
				curtainHeight = 40;
				break;
			}
			}
			GameCanvas.resetEntries();
			// resultShown is cleared each loading step so the result screen starts in its score
			// phase.
			loadStep++;
			resultShown = false;
			break;
		case 3:
			// On entering the title card the score strings are read again and initialScore kept;
			// the move to loading is requested by drawTitleCard when paint draws the card.
			if (GameCanvas.screenChanged) {
				introPlaying = true;
				maxScore = Integer.parseInt(GameCanvas.getText(4097 + level * 12));
				scorePenalty = Integer.parseInt(GameCanvas.getText(4098 + level * 12));
				score = maxScore - scorePenalty * (failCount[level] <= 3 ? failCount[level] : 3);
				levelNumber = Integer.parseInt(GameCanvas.getText(4096 + level * 12));
				initialScore = score;
				frameCounter = 0;
				GameCanvas.needsRedraw = true;
				GameCanvas.screenChanged = false;
			}
			frameCounter++;
			break;
		// Description screen: scrolls the text, animates HUD and coin, and handles skip (19),
		// hints (16) and quit (17).
		case 4: {
			// pauseResumed, set when the pause screen (15) is resumed, is consumed here and the
			// frame is skipped, with the text scrolled back to the top.
			if (GameCanvas.pauseResumed) {
				GameCanvas.pauseResumed = false;
				scrollLine = 0;
				break;
			}
			tickCount++;
			if (overlay != 0) {
				updateOverlay();
				break;
			}
			if (hintClosing && hintCloseSprite != null) {
				hintCloseSprite.update(GameCanvas.animFrame);
			}
			if (GameCanvas.screenChanged) {
				GameCanvas.setSoftKeys(4, -3, false);
				GameCanvas.clearInputState();
				hudSprite.setAnimation(4, -1);
				hudSprite.setPosition(1, 26);
				tickCount = 0;
				GameCanvas.elapsedTotal = 0;
				titleX = 2;
				hintY = 23;
				scrollPage = 0;
				if (state >= 4 && state <= 6) {
					if (GameCanvas.currentMusic > -1 && GameCanvas.currentMusic < 9) {
						GameCanvas.playClip(GameCanvas.currentMusic, true);
					} else {
						GameCanvas.currentMusic = 5 + level % 2;
						GameCanvas.playClip(GameCanvas.currentMusic, true);
					}
				}
				GameCanvas.screenChanged = false;
			}
			// The bars shrink 6 pixels per update; from 40 they are gone after 7 updates.
			if ((curtainHeight -= 6) < 0) {
				curtainHeight = 0;
			}
			// Pages of four lines, rounded up: 9 lines give 3.
			pageCount = textLines / 4 + (textLines % 4 == 0 ? 0 : 1);
			// Once GameCanvas.elapsedTotal passes 5000, the coin animation plays once more and elapsedTotal
			// restarts from GameCanvas.animFrame.
			if (GameCanvas.elapsedTotal > 5000) {
				if (coinSprite == null) {
					coinSprite = new Sprite(GameCanvas.sprites[74], 0, 0);
				}
				coinSprite.setAnimation(17, 1);
				coinSprite.setPosition(110, 151);
				coinAnimating = true;
				GameCanvas.elapsedTotal = GameCanvas.animFrame;
			}
			if (coinSprite != null && coinAnimating) {
				coinSprite.update(GameCanvas.animFrame);
				if (coinSprite.isFinished()) {
					coinSprite = null;
					coinAnimating = false;
				}
			}
			// Levels 5, 15 and 28 animate the tile marker.
			if ((level == 5 || level == 15 || level == 28) && tileMarker != null) {
				tileMarker.update(GameCanvas.animFrame);
			}
			if (scrollUpArrow != null) {
				scrollUpArrow.setPosition(64, 89);
				scrollUpArrow.update(GameCanvas.animFrame);
			}
			if (scrollDownArrow != null) {
				scrollDownArrow.setPosition(64, 141);
				scrollDownArrow.update(GameCanvas.animFrame);
			}
			if (overlay == 0) {
				hudSprite.update(GameCanvas.animFrame);
			}
			int key;
			// Keys 1 or 8 go one page back; on the first page nothing changes.
			if ((key = GameCanvas.firstPressedKey()) == 1 || key == 8) {
				if (--scrollPage < 0) {
					scrollPage = 0;
					break;
				}
				if (scrollLine > 0) {
					scrollLine -= 4;
				}
				if (pageCount - 1 > 0) {
					// Example: three pages, page 1 gives 97 + 100 * 1 / 2 = 147.
					scrollBarPos = 97 + 100 * scrollPage / (pageCount - 1);
				}
				// The offset term is multiplied by 0, so textTop is set to 97 and scrolling works
				// through scrollLine alone.
				textTop = 97 - (0 * scrollPage << 2);
				GameCanvas.leftTap = false;
				GameCanvas.leftTapOn = false;
				GameCanvas.leftTapSprite = null;
				dirtyFlags |= dirtyContent;
			}
			// Keys 2 or 14 go one page forward, stopping at the last; scrollLine moves on only
			// while more lines follow.
			if (key == 2 || key == 14) {
				if (++scrollPage > pageCount - 1) {
					scrollPage = pageCount - 1;
					break;
				}
				if (scrollLine + 4 < textLines) {
					scrollLine += 4;
				}
				if (pageCount - 1 > 0) {
					scrollBarPos = 97 + 100 * scrollPage / (pageCount - 1);
				}
				if ((textTop -= 0 * scrollPage * (scrollPage == pageCount - 1 && textLines % 4 != 0 ? textLines % 4 + 1 : 4)) < 97
						- 0 * (textLines - 3)) {
					textTop = 97 - 0 * (textLines - 3);
				}
				GameCanvas.leftTap = false;
				GameCanvas.rightTapOn = false;
				GameCanvas.rightTapSprite = null;
				dirtyFlags |= dirtyContent;
			}
			// Key 19 leaves the description: for the types listed below it shows the instruction
			// page (state 5) the first time, otherwise the puzzle (state 6).
			if (key == 19) {
				if (!tutorialSeen) {
					introPlaying = false;
					tutorialSeen = true;
					if (puzzleType != 4 && puzzleType != 10 && puzzleType != 2 && puzzleType != 5 && puzzleType != 18
							&& puzzleType != 31 && puzzleType != 9 && puzzleType != 25 && puzzleType != 15
							&& puzzleType != 6 && puzzleType != 8 && puzzleType != 14 && puzzleType != 33
							&& puzzleType != 23 && puzzleType != 34) {
						returnState = 6;
						nextState = 6;
					} else {
						returnState = 5;
						nextState = 5;
						GameCanvas.screenChanged = true;
					}
				} else {
					returnState = 6;
					nextState = 6;
				}
				skipPressed = false;
				skipSprite = null;
				GameCanvas.stopSound();
				GameCanvas.activeRegion = null;
				GameCanvas.screenChanged = true;
			}
			// Key 16 opens hint page one as in the puzzle, with the cancel button highlighted.
			if (key == 16) {
				hintPage = 2;
				overlay = 2;
				if (hintsUnlocked < overlay - 2 + 1) {
					buyingHint = true;
				} else {
					buyingHint = false;
				}
				hintSprite = null;
				GameCanvas.activeRegion = null;
				GameCanvas.screenChanged = true;
				hintOpening = true;
				hintChoice = true;
			}
			// Key 17 opens the quit prompt unless the level is a bonus level.
			if (key == 17 && canQuit) {
				quitSelected = false;
				overlay = 1;
				introPlaying = false;
				GameCanvas.activeRegion = null;
				GameCanvas.screenChanged = true;
				quitPressed = false;
				quitSprite = null;
			}
			// While a cheat code has set GameCanvas.cheatActive, pressing key 13 more than five
			// times sets the hint coins to 999 and sets cheatUsed.
			if (GameCanvas.cheatActive && key == 13) {
				if (++GameCanvas.cheatKeyPresses > 5) {
					GameCanvas.cheatKeyPresses = 0;
					cheatUsed = true;
					hintCoins = 999;
				}
				GameCanvas.activeRegion = null;
			}
			break;
		}
		// Instruction page: key 11 or 5 moves on to the puzzle.
		case 5: {
			if (GameCanvas.screenChanged) {
				GameCanvas.setSoftKeys(-1, -3, false);
				GameCanvas.screenChanged = false;
			}
			int key;
			if ((key = GameCanvas.firstPressedKey()) != 11 && key != 5) {
				break;
			}
			returnState = 6;
			nextState = 6;
			GameCanvas.activeRegion = null;
			GameCanvas.screenChanged = true;
			break;
		}
		case 6:
			updatePuzzle();
			break;
		case 7:
			updateHints();
			break;
		// Result screen in three phases: the score (resultShown false), the retry question
		// (retryPrompt), and the level's closing text.
		case 8: {
			if (GameCanvas.screenChanged) {
				dirtyFlags |= dirtyContent;
				GameCanvas.setSoftKeys(-1, -3, false);
				fullRedraw = true;
				GameCanvas.clearInputState();
				scoreCounting = false;
				drawHud = false;
				curtainHeight = 0;
				retryChoice = true;
				GameCanvas.screenChanged = false;
			}
			if ((curtainHeight -= 6) < 0) {
				curtainHeight = 0;
			}
			// resultTicks runs only after the bars are gone; the sound is chosen at tick 1.
			if (curtainHeight == 0) {
				resultTicks++;
			}
			if (solved) {
				if (curtainHeight == 0) {
					resultIcons[0].animator.update(GameCanvas.animFrame);
					resultBanners[0].animator.update(GameCanvas.animFrame);
				}
			} else {
				if (curtainHeight == 0) {
					resultIcons[1].animator.update(GameCanvas.animFrame);
				}
				if (curtainHeight == 0) {
					resultBanners[1].animator.update(GameCanvas.animFrame);
				}
			}
			int key = GameCanvas.firstPressedKey();
			if (!resultShown) {
				// The answer is checked on every update of this phase while finished holds.
				if (!forceSolved && finished) {
					check: switch (puzzleType) {
					case 1:
						switch (entryKind) {
						case 0:
							if (enteredNumber == target) {
								solved = true;
								break;
							}
							// A wrong kind 0 answer keeps the number but moves the keypad cursor
							// back to 0.
							solved = false;
							keypadCursor = 0;
							break;
						case 1:
							// Kind 1 joins the four digits: 1, 4, 3, 0 gives 1430.
							if (enteredDigits[0] * 1000 + enteredDigits[1] * 100 + enteredDigits[2] * 10 + enteredDigits[3] == target) {
								solved = true;
								break;
							}
							// A wrong kind 1 answer clears the count and caret, so the next
							// attempt overwrites the digits.
							solved = false;
							digitCount = 0;
							caretX = entryKind == 1 ? 42 + 0 * 10 : 86;
							keypadCursor = 0;
							break;
						default:
							break;
						}
						break;
					case 3:
						// The chosen slot index must equal target.
						if (target == selectedSlot) {
							solved = true;
							break;
						}
						solved = false;
						break;
					case 4:
						if (jugSet == 0 && jugLevels[0] == target && jugLevels[1] == target || jugSet > 0 && jugLevels[0] == target) {
							solved = true;
							break;
						}
						solved = false;
						break;
					case 9:
						if (nearSide[0] == 1 && nearSide[1] == 1 && nearSide[2] == 1 && farSide[0] == 1 && farSide[1] == 1
								&& farSide[2] == 1) {
							solved = true;
							break;
						}
						solved = false;
						break;
					case 17:
						if (groupNear[0] == 1 && groupNear[1] == 1 && groupNear[2] == 1 && groupNear[3] == 1
								&& groupNear[4] == 1 && groupNear[5] == 1 && groupFar[0] == 1 && groupFar[1] == 1
								&& groupFar[2] == 1 && groupFar[3] == 1 && groupFar[4] == 1 && groupFar[5] == 1
								&& !boatNear) {
							solved = true;
							break;
						}
						solved = false;
						break;
					// The labelled break leaves the switch on the first mismatched tile.
					case 18:
						for (int index = 0; index < tileCount; index++) {
							if (pieces[index].type != GameTables.tileTargetKinds[tileSet][index]) {
								solved = false;
								break check;
							}
						}
						tileMarker = null;
						solved = true;
						break;
					default:
						break;
					}
				} else {
					// After a forced solve this branch also runs on later updates, since finished
					// is cleared here, so solved stays true.
					solved = true;
					forceSolved = false;
					finished = false;
				}
				if (resultTicks == 1) {
					if (solved) {
						GameCanvas.playClip(9, false);
					} else {
						GameCanvas.playClip(8, false);
					}
				}
				// The score is added to the total once, then zeroed so later updates do not add it
				// again; lastScore keeps it for display.
				if (solved && score > 0) {
					totalScore += score;
					lastScore = score;
					score = 0;
				}
				if (solved && score == 0 && !scoreCounting && resultTicks >= 0
						|| scoreCounting && solved && resultTicks > initialScore || !solved && resultTicks >= 0) {
					resultReady = true;
				}
				if (resultPressed) {
					resultSprite.update(GameCanvas.animFrame);
				}
				// Key 19 moves on to the closing text without counting a failure.
				if (key == 19) {
					dirtyFlags |= dirtyContent;
					curtainHeight = 25;
					resultShown = true;
					resultReady = false;
					resultTicks = 0;
					resultPressed = false;
					resultSprite = null;
					break;
				}
				// Key 11 or 5: a failure counts and raises the retry question, or on a bonus level
				// retries at once unless a quit is pending; a success finishes.
				if (key != 11 && key != 5) {
					break;
				}
				if (!solved) {
					failCount[level]++;
					resultShown = true;
					resultReady = false;
					retryPrompt = true;
					retryChoice = true;
					if (isBonusLevel(level) && !GameCanvas.quitPending) {
						retry = true;
						finish();
						retryPrompt = false;
						resultShown = false;
						GameCanvas.screenChanged = true;
					}
				} else {
					resultReady = false;
					finish();
				}
				GameCanvas.screenChanged = true;
				GameCanvas.activeRegion = null;
				break;
			}
			// Retry question: 10, 3, 12 or 4 switch the choice; 11, 5 or 18 confirm it, retrying
			// through the title card or leaving through finish.
			if (retryPrompt) {
				overlay = 1;
				if (key == 10 || key == 3 || key == 12 || key == 4) {
					retryChoice = !retryChoice;
				}
				if (GameCanvas.optionAActive) {
					GameCanvas.optionASprite.update(GameCanvas.animFrame);
				}
				if (GameCanvas.optionBActive) {
					GameCanvas.optionBSprite.update(GameCanvas.animFrame);
				}
				if ((key == 11 || key == 5 || key == 18) && retryChoice) {
					retry = true;
					finish();
					GameCanvas.optionAActive = false;
					GameCanvas.optionASprite = null;
					GameCanvas.screenChanged = true;
					GameCanvas.playEffect(10);
					overlay = 0;
				}
				if (key != 11 && key != 5 && key != 18 || retryChoice) {
					break;
				}
				finish();
				GameCanvas.optionBActive = false;
				GameCanvas.optionBSprite = null;
				retry = false;
				GameCanvas.screenChanged = true;
				GameCanvas.playEffect(11);
				overlay = 0;
				break;
			}
			// Closing-text phase: key 11 or 5 finishes as above, with failCount capped at 3 on
			// this path.
			if (key != 11 && key != 5) {
				break;
			}
			if (!solved) {
				failCount[level]++;
				if (failCount[level] > 3) {
					failCount[level] = 3;
				}
				retryPrompt = true;
				if (isBonusLevel(level) && !GameCanvas.quitPending) {
					retry = true;
					finish();
					retryPrompt = false;
					GameCanvas.screenChanged = true;
				}
			} else {
				finish();
			}
			GameCanvas.screenChanged = true;
			GameCanvas.activeRegion = null;
			break;
		}
		default:
			break;
		}
		// Any screen request from this update starts a fade.
		if (nextState != 0) {
			fading = true;
			fadeAlpha = 0;
		}
	}

	/**
	 * Draws the level scene. States 4, 5 and 6 draw their static parts into the off-screen buffer
	 * and then copy it to the screen. Every branch must set GameCanvas.screenGraphics back to savedGraphics
	 * before drawing live parts, or those parts land in the buffer.
	 */
	public static void paint() {
		// A full redraw marks every area dirty.
		if (fullRedraw) {
			dirtyFlags = dirtyContent | dirtyFooter | dirtyHints;
		}
		GameCanvas.setClipOnScreen(0, 0, 128, 160);
		if (state == 4 || state == 6 || state == 5) {
			savedGraphics = GameCanvas.screenGraphics;
			GameCanvas.screenGraphics = bufferGraphics;
		}
		// The backdrop is redrawn every frame on unbuffered screens, only on full redraws on
		// buffered ones, and never on the result screen.
		if ((state != 4 && state != 6 && state != 5 || fullRedraw) && GameCanvas.sprites[72] != null && state != 8) {
			GameCanvas.sprites[72].drawFrame(GameCanvas.screenGraphics, 0, 64, 80, 0);
		}
		switch (state) {
		case 1:
			return;
		case 2: {
			// The title card is rendered into the off-screen graphics once, then the background
			// image is copied every frame with the bar over it.
			if (GameCanvas.needsRedraw) {
				Graphics graphics = GameCanvas.screenGraphics;
				GameCanvas.screenGraphics = GameCanvas.offscreen;
				drawTitleCard();
				GameCanvas.screenGraphics = graphics;
				GameCanvas.needsRedraw = false;
			}
			GameCanvas.screenGraphics.drawImage(GameCanvas.background, 0, 0, 0);
			int progress;
			// Bar frame 37 + progress / 9: loadStep 11 gives 96 * 12 / 23 = 50 and frame 42. Past
			// 96 the prompt blinks with bit 0x200 of the clock, every 512 ms.
			if ((progress = 96 * (loadStep + 1) / loadSteps) > 96) {
				if ((System.currentTimeMillis() & 0x200L) != 0L) {
					GameCanvas.drawSpriteText(117, 2, GameCanvas.getText(38), 64, 163, 33);
					break;
				}
			} else {
				int frame = progress / 9;
				GameCanvas.sprites[73].drawFrame(GameCanvas.screenGraphics, frame + 37, 13, 153, 0);
			}
			return;
		}
		case 3:
			drawTitleCard();
			return;
		case 4:
			paintHeader();
			if (overlay == 0) {
				content: {
					// The text is redrawn when dirty; the level picture only on full redraws.
					if (fullRedraw || (dirtyFlags & dirtyContent) != 0) {
						GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 72 + titleFrame, 0, 4, 0);
						GameCanvas.currentText = GameCanvas.getText(4099 + level * 12);
						GameCanvas.sprites[116].setPalette(0);
						// With more than four lines textTop and scrollBarPos are pulled back
						// within 97 and 197; with four or fewer both are set to 97.
						if ((textLines = (GameCanvas.textWidths = GameCanvas.sprites[116].layoutText(GameCanvas.currentText, 123, 0))[0]) > 4) {
							if (textTop < 97 - (GameCanvas.sprites[116].getAscent() + GameCanvas.sprites[116].getSpacing()) * (textLines - 4 + 1)) {
								textTop = 97;
								scrollBarPos = 197;
							} else if (textTop > 97) {
								textTop = 97;
								scrollBarPos = 97;
							}
							if (scrollBarPos > 197) {
								scrollBarPos = 197;
								textTop = 97;
								scrollPage = textLines / 4;
							} else if (scrollBarPos < 97) {
								scrollBarPos = 97;
								textTop = 97;
								scrollPage = 0;
							}
						} else {
							scrollBarPos = 97;
							textTop = 97;
						}
						// Clipped to the text box, the backdrop is redrawn behind the text and
						// four lines from scrollLine are drawn.
						GameCanvas.setClipOnScreen(2, 97, 123, 38);
						GameCanvas.sprites[72].drawFrame(GameCanvas.screenGraphics, 0, 64, 80, 0);
						GameCanvas.sprites[116].setSpacing(0);
						GameCanvas.sprites[116].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, 2, textTop + 3, scrollLine, 4, 20);
						GameCanvas.setClipOnScreen(0, 0, 128, 160);
						// A content-only redraw stops here, leaving the picture in the buffer
						// untouched.
						if ((dirtyFlags & dirtyContent) != 0 && !fullRedraw) {
							dirtyFlags &= ~dirtyContent;
							break content;
						}
						// Default placement draws the level picture at 90 percent; the cases set
						// 100 and their own position and frame.
						int imageX = 64;
						int imageY = 71;
						int imageFrame = 0;
						int imageScale = 90;
						switch (level) {
						case 0:
							GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 0, 64, 69, 0);
							imageScale = 100;
							imageX = 71;
							imageY = 45;
							break;
						case 4:
							imageScale = 100;
							imageX = 54;
							imageY = 21;
							imageFrame = 16;
							break;
						case 5:
						case 28:
							tileMarker.setPosition(61, 56);
							tileMarker.playAnimation(4, -1, true);
							break;
						case 6:
						case 19:
						case 36:
							GameCanvas.sprites[111] = GameCanvas.sprites[85];
							GameCanvas.sprites[111].setPalette(0);
							imageFrame = 94;
							imageScale = 100;
							imageX = 85;
							imageY = 51;
							break;
						case 9:
							imageX = 64;
							imageY = 60;
							imageScale = 100;
							imageFrame = 0;
							break;
						case 12:
							imageFrame = 0;
							imageX = 64;
							imageY = 26;
							imageScale = 100;
							break;
						case 14:
							imageFrame = 0;
							imageX = 64;
							imageY = 51;
							imageScale = 100;
							break;
						case 15:
						case 62:
							imageFrame = 32;
							imageX = 73;
							imageY = 61;
							imageScale = 100;
							break;
						case 16:
							imageScale = 100;
							imageX = 64;
							imageY = 46;
							break;
						case 18:
							imageX = 64;
							imageY = 25;
							imageFrame = 0;
							imageScale = 100;
							break;
						case 21:
							GameCanvas.drawSpriteText(118, 1, "A", 46, 91, 3);
							GameCanvas.drawSpriteText(118, 1, "B", 64, 91, 3);
							GameCanvas.drawSpriteText(118, 1, "C", 82, 91, 3);
							imageFrame = 21;
							imageX = 60;
							imageY = 80;
							imageScale = 100;
							break;
						case 23:
						case 34:
							imageX = 58;
							imageY = 31;
							imageScale = 100;
							break;
						case 24:
							imageFrame = 0;
							imageX = 55;
							imageY = 44;
							imageScale = 100;
							break;
						case 26:
						case 53:
							GameCanvas.sprites[111] = GameCanvas.sprites[88];
							imageScale = 100;
							imageX = -36;
							imageY = 21;
							if (level == 26) {
								imageFrame = 18;
								break;
							}
							if (level == 53) {
								imageFrame = 20;
							}
							break;
						case 32:
							imageFrame = 20;
							imageX = 48;
							imageY = 26;
							imageScale = 100;
							break;
						case 37:
							imageFrame = 25;
							imageX = 59;
							imageY = 26;
							imageScale = 100;
							break;
						case 38:
							imageFrame = 15;
							imageScale = 100;
							imageX = 84;
							imageY = 51;
							break;
						case 41:
							imageFrame = 26;
							imageX = 74;
							imageY = 61;
							imageScale = 100;
							break;
						case 46:
							imageFrame = 9;
							imageX = 62;
							imageY = 36;
							imageScale = 100;
							break;
						case 48:
							imageFrame = 5;
							imageX = 69;
							imageY = 34;
							imageScale = 100;
							break;
						case 49:
							imageFrame = 28;
							imageX = 32;
							imageY = 83;
							imageScale = 100;
							break;
						case 50:
							imageX = 64;
							imageY = 66;
							imageFrame = 2;
							imageScale = 100;
							break;
						default:
							break;
						}
						// Every type 4 level shows frame 38 of the jug sheet instead.
						if (puzzleType == 4) {
							GameCanvas.sprites[111] = GameCanvas.sprites[80];
							imageFrame = 38;
							imageX = 62;
							imageY = 44;
							imageScale = 100;
						}
						// Levels 5 and 28 show the animated marker instead of a picture.
						if (level != 5 && level != 28 && GameCanvas.sprites[111] != null) {
							if (imageScale == 100) {
								GameCanvas.sprites[111].drawFrame(GameCanvas.screenGraphics, imageFrame, imageX, imageY, 0);
							} else {
								GameCanvas.sprites[111].drawFrameScaled(GameCanvas.screenGraphics, imageFrame, imageX, imageY, 0, imageScale);
							}
						}
						fullRedraw = false;
						dirtyFlags &= ~dirtyContent;
					}
					// Live parts follow on the real screen after the buffer is copied.
					GameCanvas.screenGraphics = savedGraphics;
					GameCanvas.screenGraphics.drawImage(buffer, 0, 0, 0);
					if (showHints) {
						paintHints();
					}
					GameCanvas.currentText = GameCanvas.getText(287 + level);
					// A one-line title is centred; a longer one scrolls left one pixel per paint
					// after 20 ticks and re-enters from x 128 once titleX drops below 2 - width -
					// 20.
					if ((GameCanvas.textWidths = GameCanvas.sprites[118].layoutText(GameCanvas.currentText, 130, 0))[0] == 1) {
						GameCanvas.drawSpriteText(118, 1, GameCanvas.currentText, 64, 22, 3);
					} else {
						if (tickCount > 20) {
							titleX--;
						}
						if (titleX < 2 - GameCanvas.textWidths[2] - 20) {
							titleX = 128;
						}
						GameCanvas.setClipOnScreen(2, 6, 126, 30);
						GameCanvas.drawSpriteText(118, 1, GameCanvas.currentText, titleX, 22, 6);
						GameCanvas.setClipOnScreen(0, 0, 128, 160);
					}
					GameCanvas.setColor(0);
					GameCanvas.fillRectOnScreen(0, 0, 128, curtainHeight);
					GameCanvas.fillRectOnScreen(0, 160 - curtainHeight, 128, curtainHeight);
					if (textLines > 4) {
						if (scrollLine >= 0 && scrollLine + 4 + 1 < textLines || scrollLine > 0 && scrollLine < textLines) {
							GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 69, 126, 97, 0);
						}
						if (scrollLine >= 0 && scrollLine + 4 < textLines && scrollDownArrow != null) {
							scrollDownArrow.draw();
						}
						if (scrollLine > 0 && scrollLine < textLines && scrollUpArrow != null) {
							scrollUpArrow.draw();
						}
						int shownLines;
						if (scrollLine > 0) {
							if (scrollLine + 4 + 1 >= textLines) {
								shownLines = textLines;
							} else {
								shownLines = scrollLine + 4;
							}
						} else {
							shownLines = 0;
						}
						if (scrollLine >= 0 && scrollLine + 4 + 1 < textLines || scrollLine > 0 && scrollLine < textLines) {
							GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 70, 126, 97 + shownLines * 30 / textLines, 0);
						}
					}
					if (level == 5 || level == 28) {
						tileMarker.draw();
					}
					// With quitting allowed the footer alternates between two strings every 5000
					// ms; otherwise it shows string 457.
					if (canQuit) {
						GameCanvas.sprites[117].setPalette(0);
						if (System.currentTimeMillis() - messageTime < 5000L) {
							GameCanvas.drawSpriteText(117, GameCanvas.sprites[117].getPalette(),
									messageToggle == 0 ? GameCanvas.lookupString(463) : GameCanvas.lookupString(457), 64, 153, 1, 85, 7);
						} else {
							messageToggle = messageToggle == 0 ? 1 : 0;
							messageTime = System.currentTimeMillis();
						}
					} else {
						GameCanvas.sprites[117].setPalette(0);
						GameCanvas.drawSpriteText(117, GameCanvas.sprites[117].getPalette(), GameCanvas.lookupString(457), 64, 153, 1, 85, 7);
					}
				}
				// The footer waits until the bars are gone.
				if (curtainHeight == 0) {
					paintFooter();
				}
			}
			// With an overlay open the content block is skipped, so screenGraphics still points at
			// the buffer; paintOverlay draws there and the result is copied in one step.
			if (overlay != 0) {
				paintOverlay();
				GameCanvas.screenGraphics = savedGraphics;
				GameCanvas.screenGraphics.drawImage(buffer, 0, 0, 0);
				return;
			}
			// One frame is skipped while the hint close animation finishes.
			if (hintClosing && hintCloseSprite != null) {
				hintClosing = false;
				return;
			}
			break;
		// Instruction page for types 2, 4, 9 and 18: title string, instructions and a picture are
		// drawn into the buffer when dirty, then string 147 is drawn live.
		case 5: {
			paintHeader();
			paintFooter();
			int titleId = 150;
			int sheet = -1;
			int frame = -1;
			int frameX = 20;
			int frameY = 60;
			if (fullRedraw || (dirtyFlags & dirtyContent) != 0) {
				switch (puzzleType) {
				case 2:
					titleId = 159;
					sheet = 85;
					frame = 93;
					frameX = 64;
					frameY = 75;
					drawInstructions(157, 64, 52, 4);
					break;
				case 4:
					titleId = 155;
					sheet = 80;
					frame = 91;
					frameX = 20;
					frameY = 31;
					drawInstructions(153, 64, 50, 4);
					break;
				case 9:
					titleId = 180;
					sheet = 88;
					frame = 27;
					frameX = 37;
					frameY = 101;
					drawInstructions(178, 64, 75, 8);
					break;
				case 18:
					titleId = 162;
					sheet = 84;
					frame = 31;
					frameX = 21;
					frameY = 77;
					drawInstructions(160, 64, 53, 2);
					break;
				default:
					break;
				}
				GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 72 + titleFrame, 0, 4, 0);
				GameCanvas.drawSpriteText(118, 2, GameCanvas.getText(titleId), 64, 22, 3);
				if (sheet != -1 && GameCanvas.sprites[sheet] != null) {
					GameCanvas.sprites[sheet].drawFrame(GameCanvas.screenGraphics, frame, frameX, frameY, 0);
				}
				dirtyFlags &= ~dirtyContent;
				fullRedraw = false;
			}
			GameCanvas.screenGraphics = savedGraphics;
			GameCanvas.screenGraphics.drawImage(buffer, 0, 0, 0);
			GameCanvas.drawSpriteText(117, 0, GameCanvas.lookupString(147), 64, 153, 1, 85, 7);
			return;
		}
		case 6:
			if (drawHud) {
				paintHeader();
			}
			// Types outside this list copy the buffer here; the listed ones copy it themselves
			// after redrawing their static layer.
			if (puzzleType != 1 && puzzleType != 4 && puzzleType != 11 && puzzleType != 2 && puzzleType != 15
					&& puzzleType != 14 && puzzleType != 9 && puzzleType != 17 && puzzleType != 19 && puzzleType != 18) {
				GameCanvas.screenGraphics = savedGraphics;
				GameCanvas.screenGraphics.drawImage(buffer, 0, 0, 0);
				fullRedraw = false;
			}
			if (overlay == 0) {
				// A content redraw also redraws the hint counter.
				if ((dirtyFlags & dirtyContent) != 0) {
					dirtyFlags |= dirtyHints;
				}
				switch (puzzleType) {
				case 1: {
					int imageX = 64;
					int imageY = 71;
					int imageFrame = 0;
					// The keypad base and the level picture go into the buffer when dirty.
					if (fullRedraw || (dirtyFlags & dirtyContent) != 0) {
						GameCanvas.setClipOnScreen(0, 80, 128, 49);
						GameCanvas.sprites[72].drawFrame(GameCanvas.screenGraphics, 0, 64, 80, 0);
						GameCanvas.setClipOnScreen(0, 0, 128, 160);
						GameCanvas.sprites[76].drawFrame(GameCanvas.screenGraphics, 2, 25, 83, 0);
						switch (level) {
						case 0:
							imageX = 71;
							GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 0, 71, 69, 0);
							imageY = 45;
							break;
						case 4:
							imageX = 54;
							imageY = 21;
							imageFrame = 16;
							break;
						case 9:
							imageX = 64;
							imageY = 60;
							imageFrame = 0;
							break;
						case 14:
							imageFrame = 0;
							imageX = 64;
							imageY = 51;
							break;
						case 16:
							imageX = 64;
							imageY = 46;
							break;
						case 18:
							imageX = 64;
							imageY = 25;
							imageFrame = 0;
							break;
						case 23:
							imageX = 58;
							imageY = 31;
							break;
						case 34:
							imageX = 58;
							imageY = 31;
							break;
						case 37:
							imageFrame = 25;
							imageX = 59;
							imageY = 26;
							break;
						case 41:
							imageFrame = 26;
							imageX = 74;
							imageY = 61;
							break;
						case 48:
							imageFrame = 5;
							imageX = 69;
							imageY = 34;
							break;
						case 50:
							imageX = 64;
							imageY = 66;
							imageFrame = 2;
							break;
						default:
							break;
						}
						if (GameCanvas.sprites[111] != null) {
							GameCanvas.sprites[111].drawFrame(GameCanvas.screenGraphics, imageFrame, imageX, imageY, 0);
						}
						dirtyFlags &= ~dirtyContent;
						fullRedraw = false;
					}
					GameCanvas.screenGraphics = savedGraphics;
					GameCanvas.screenGraphics.drawImage(buffer, 0, 0, 0);
					// The key under the cursor is highlighted and a cursor frame alternates
					// between 18 and 19 every 256 ms; group 0 at y 83, group 1 at y 118, x 25 +
					// position * 35.
					if (keypadCursor >= 0 && keypadCursor < 10) {
						GameCanvas.sprites[76].setPalette(1);
						GameCanvas.sprites[76].drawFrame(GameCanvas.screenGraphics, 3 + keypadCursor, 25, 83, 0);
						if ((System.currentTimeMillis() & 0x100L) != 0L) {
							if (keypadCursor < 5) {
								GameCanvas.sprites[76].drawFrame(GameCanvas.screenGraphics, 18, 25 + keypadCursor * 35, 83, 0);
							} else {
								GameCanvas.sprites[76].drawFrame(GameCanvas.screenGraphics, 18, 25 + (keypadCursor - 5) * 35, 118, 0);
							}
						} else if (keypadCursor < 5) {
							GameCanvas.sprites[76].drawFrame(GameCanvas.screenGraphics, 19, 25 + keypadCursor * 35, 83, 0);
						} else {
							GameCanvas.sprites[76].drawFrame(GameCanvas.screenGraphics, 19, 25 + (keypadCursor - 5) * 35, 118, 0);
						}
					}
					GameCanvas.sprites[76].setPalette(0);
					// Key 10 shows frame 1 when selected, 0 otherwise.
					if (keypadCursor == 10) {
						GameCanvas.sprites[76].drawFrame(GameCanvas.screenGraphics, 1, 106, 109, 0);
						if ((System.currentTimeMillis() & 0x100L) != 0L) {
							GameCanvas.sprites[76].drawFrame(GameCanvas.screenGraphics, 18, 25 + (keypadCursor - 5) * 35, 100, 0);
						} else {
							GameCanvas.sprites[76].drawFrame(GameCanvas.screenGraphics, 19, 25 + (keypadCursor - 5) * 35, 100, 0);
						}
					} else {
						GameCanvas.sprites[76].drawFrame(GameCanvas.screenGraphics, 0, 106, 109, 0);
					}
					GameCanvas.sprites[116].setPalette(0);
					GameCanvas.sprites[116].drawFrame(GameCanvas.screenGraphics, 45, caretX, 98, 0);
					// Kind 0 draws the number right-aligned ending at x 86, skipping leading
					// zeros: 4052 draws 4, 0, 5, 2 at 71, 76, 81 and 86.
					switch (entryKind) {
					case 0:
						if (digitCount != 0) {
							GameCanvas.sprites[116].setPalette(0);
							if (enteredNumber / 100000 != 0) {
								GameCanvas.sprites[116].drawFrame(GameCanvas.screenGraphics, 2 + enteredNumber % 1000000 / 100000, 61, 95, 24);
							}
							if (enteredNumber / 100000 != 0 || enteredNumber / 10000 != 0) {
								GameCanvas.sprites[116].drawFrame(GameCanvas.screenGraphics, 2 + enteredNumber % 100000 / 10000, 66, 95, 24);
							}
							if (enteredNumber / 10000 != 0 || enteredNumber / 1000 != 0) {
								GameCanvas.sprites[116].drawFrame(GameCanvas.screenGraphics, 2 + enteredNumber % 10000 / 1000, 71, 95, 24);
							}
							if (enteredNumber / 1000 != 0 || enteredNumber / 100 != 0) {
								GameCanvas.sprites[116].drawFrame(GameCanvas.screenGraphics, 2 + enteredNumber % 1000 / 100, 76, 95, 24);
							}
							if (enteredNumber / 100 != 0 || enteredNumber / 10 != 0) {
								GameCanvas.sprites[116].drawFrame(GameCanvas.screenGraphics, 2 + enteredNumber % 100 / 10, 81, 95, 24);
							}
							GameCanvas.sprites[116].drawFrame(GameCanvas.screenGraphics, 2 + enteredNumber % 10, 86, 95, 24);
						}
						break;
					// Kind 1 draws all four digits at 42, 52, 72 and 82 with a colon at 64.
					case 1:
						GameCanvas.sprites[116].setPalette(0);
						GameCanvas.sprites[116].drawFrame(GameCanvas.screenGraphics, 2 + enteredDigits[0], 42, 95, 24);
						GameCanvas.sprites[116].drawFrame(GameCanvas.screenGraphics, 2 + enteredDigits[1], 52, 95, 24);
						GameCanvas.sprites[116].drawFrame(GameCanvas.screenGraphics, 2 + enteredDigits[2], 72, 95, 24);
						GameCanvas.sprites[116].drawFrame(GameCanvas.screenGraphics, 2 + enteredDigits[3], 82, 95, 24);
						GameCanvas.sprites[116].drawString(GameCanvas.screenGraphics, ":", 64, 95, 3);
						break;
					default:
						break;
					}
					break;
				}
				case 3:
					// Mode 0 draws the list; the cursor arrow bobs 2 pixels and sits 1 pixel lower
					// while 11 or 5 is down.
					switch (slotMode) {
					case 0:
						GameCanvas.sprites[81].drawFrame(GameCanvas.screenGraphics, 1, 51, 64, 0);
						for (int index = 0; index < slotCount; index++) {
							GameCanvas.sprites[81].drawFrame(GameCanvas.screenGraphics, index + 2, pieces[index].viewX - 10 - 10, pieces[index].viewY, 0);
							GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 43, pieces[index].viewX, pieces[index].viewY, 0);
							if (index == selectedSlot) {
								pieces[index].animator.draw();
							}
							if (index == slotCursor) {
								if (GameCanvas.firstPressedKey() != 11 && GameCanvas.firstPressedKey() != 5) {
									GameCanvas.sprites[31].drawFrame(GameCanvas.screenGraphics, 23, pieces[index].viewX - 4,
											pieces[index].viewY + ((System.currentTimeMillis() & 0x200L) != 0L ? 2 : 0) - 3, 0);
								} else {
									GameCanvas.sprites[31].drawFrame(GameCanvas.screenGraphics, 23, pieces[index].viewX - 4,
											pieces[index].viewY + ((System.currentTimeMillis() & 0x200L) != 0L ? 2 : 0) - 3 + 1, 0);
								}
							}
						}
						break;
					case 1:
						// Mode 1 draws only for level 24, with the chosen slot in palette 1 and
						// labels from string 4740 + index.
						if (level == 24) {
							for (int index = 0; index < slotCount; index++) {
								if (index == selectedSlot) {
									GameCanvas.sprites[81].setPalette(1);
								} else {
									GameCanvas.sprites[81].setPalette(0);
								}
								GameCanvas.sprites[81].drawFrame(GameCanvas.screenGraphics, 0, pieces[index].viewX + 40, pieces[index].viewY, 0);
								GameCanvas.sprites[81].drawFrame(GameCanvas.screenGraphics, 1, pieces[index].viewX + 31, pieces[index].viewY + 26, 0);
								if (index == selectedSlot) {
									pieces[index].animator.draw();
								}
								if (selectedSlot == index) {
									GameCanvas.drawSpriteText(118, 2, GameCanvas.getText(index + 4740), pieces[index].viewX + 80 - 23,
											pieces[index].viewY + 15 + 20, 3);
								} else {
									GameCanvas.drawSpriteText(118, 0, GameCanvas.getText(index + 4740), pieces[index].viewX + 80 - 23,
											pieces[index].viewY + 15 + 20, 3);
								}
								if (index == slotCursor) {
									if (GameCanvas.firstPressedKey() != 11 && GameCanvas.firstPressedKey() != 5) {
										GameCanvas.sprites[31].drawFrame(GameCanvas.screenGraphics, 23, pieces[index].viewX + 54,
												pieces[index].viewY - 5 + ((System.currentTimeMillis() & 0x200L) != 0L ? 2 : 0), 0);
									} else {
										GameCanvas.sprites[31].drawFrame(GameCanvas.screenGraphics, 23, pieces[index].viewX + 54,
												pieces[index].viewY - 5 + ((System.currentTimeMillis() & 0x200L) != 0L ? 2 : 0) - -3, 0);
									}
								}
							}
						}
						break;
					case 2: {
						// Mode 2 labels come from a per-level first string; the chosen slot, or
						// one under the pointer, shows the highlighted frame 88.
						int firstLabel;
						if (level == 38) {
							firstLabel = 4732;
						} else if (level == 10) {
							firstLabel = 4736;
						} else if (level == 21) {
							firstLabel = 4743;
						} else if (level == 43) {
							firstLabel = 4753;
						} else if (level == 46) {
							firstLabel = 4746;
						} else if (level == 47) {
							firstLabel = 4750;
						} else {
							firstLabel = 4736;
						}
						for (int index = 0; index < slotCount; index++) {
							if (selectedSlot != index && (!Unit.isPointerIn(pieces[index].viewX - 15, pieces[index].viewY, 93, 20) || overlay != 0)) {
								GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 87, pieces[index].viewX, pieces[index].viewY, 0);
								GameCanvas.drawSpriteText(118, 0, GameCanvas.getText(firstLabel + index), pieces[index].viewX + 21, pieces[index].viewY + 15, 3);
							} else {
								GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 88, pieces[index].viewX, pieces[index].viewY, 0);
								GameCanvas.drawSpriteText(118, 2, GameCanvas.getText(firstLabel + index), pieces[index].viewX + 21, pieces[index].viewY + 15, 3);
							}
						}
						if (GameCanvas.firstPressedKey() != 11 && GameCanvas.firstPressedKey() != 5) {
							GameCanvas.sprites[31].drawFrame(GameCanvas.screenGraphics, 23, pieces[slotCursor].viewX + 20,
									pieces[slotCursor].viewY - 3 + ((System.currentTimeMillis() & 0x200L) != 0L ? 2 : 0), 0);
							break;
						}
						GameCanvas.sprites[31].drawFrame(GameCanvas.screenGraphics, 23, pieces[slotCursor].viewX + 20,
								pieces[slotCursor].viewY - 3 + ((System.currentTimeMillis() & 0x200L) != 0L ? 2 : 0) - -3, 0);
						break;
					}
					default:
						break;
					}
					break;
				case 4: {
					// Jug stands go into the buffer only on full redraws.
					if (fullRedraw) {
						GameCanvas.sprites[80].drawFrame(GameCanvas.screenGraphics, 136, GameTables.jugPositions[0][0], 98, 0);
						GameCanvas.sprites[80].drawFrame(GameCanvas.screenGraphics, 136, GameTables.jugPositions[1][0], 98, 0);
						GameCanvas.sprites[80].drawFrame(GameCanvas.screenGraphics, 136, GameTables.jugPositions[2][0], 98, 0);
					}
					GameCanvas.screenGraphics = savedGraphics;
					GameCanvas.screenGraphics.drawImage(buffer, 0, 0, 0);
					// The pouring jug is drawn as its animation instead of its fill until the
					// animation ends.
					if (pouringJug != -1) {
						pieces[pouringJug].animator.draw();
						if (pieces[pouringJug].animator.isFinished()) {
							pouringJug = -1;
						}
					}
					// Each other jug is drawn filled to its level, with the number 4 pixels lower
					// below a per-jug capacity.
					if (pouringJug != 0) {
						pieces[0].animator.sheet.drawFilled(GameCanvas.screenGraphics, jugCapacity[0] - 1, jugLevels[0],
								GameTables.jugPositions[0][0], GameTables.jugPositions[0][1], 0);
						GameCanvas.drawSpriteText(118, 0, new StringBuffer().append("").append(jugLevels[0]).toString(),
								GameTables.jugPositions[0][0], GameTables.jugPositions[0][1] + 6 + (jugCapacity[0] < 8 ? 4 : 0), 17);
					}
					if (pouringJug != 1) {
						pieces[1].animator.sheet.drawFilled(GameCanvas.screenGraphics, jugCapacity[1] - 1, jugLevels[1],
								GameTables.jugPositions[1][0], GameTables.jugPositions[1][1], 0);
						GameCanvas.drawSpriteText(118, 0, new StringBuffer().append("").append(jugLevels[1]).toString(),
								GameTables.jugPositions[1][0], GameTables.jugPositions[1][1] + 6 + (jugCapacity[1] < 5 ? 4 : 0), 17);
					}
					if (pouringJug != 2) {
						pieces[2].animator.sheet.drawFilled(GameCanvas.screenGraphics, jugCapacity[2] - 1, jugLevels[2],
								GameTables.jugPositions[2][0], GameTables.jugPositions[2][1], 0);
						GameCanvas.drawSpriteText(118, 0, new StringBuffer().append("").append(jugLevels[2]).toString(),
								GameTables.jugPositions[2][0], GameTables.jugPositions[2][1] + 6 + (jugCapacity[2] < 3 ? 4 : 0), 17);
					}
					// The capacity labels are drawn straight to GameCanvas.offscreen.
					if (fullRedraw) {
						GameCanvas.drawSpriteTextOn(GameCanvas.offscreen, 118, 0, new StringBuffer().append(jugCapacity[0]).append("L").toString(),
								GameTables.jugPositions[0][0], 118, 17);
						GameCanvas.drawSpriteTextOn(GameCanvas.offscreen, 118, 0, new StringBuffer().append(jugCapacity[1]).append("L").toString(),
								GameTables.jugPositions[1][0], 118, 17);
						GameCanvas.drawSpriteTextOn(GameCanvas.offscreen, 118, 0, new StringBuffer().append(jugCapacity[2]).append("L").toString(),
								GameTables.jugPositions[2][0], 118, 17);
					}
					drawCounter(pourMoves, 140, 65, 29);
					int action;
					// The cursor arrow under the highlighted jug bobs between 10 and 12 pixels
					// down, and shifts while 11 or 5 is down.
					if ((action = GameCanvas.firstPressedKey()) != 11 && action != 5) {
						GameCanvas.sprites[31].drawFrame(GameCanvas.screenGraphics, 24, GameTables.jugPositions[jugCursor][0],
								118 + ((System.currentTimeMillis() & 0x200L) != 0L ? 12 : 10), 0);
					} else {
						GameCanvas.sprites[31].drawFrame(GameCanvas.screenGraphics, 24, GameTables.jugPositions[jugCursor][0],
								118 + ((System.currentTimeMillis() & 0x200L) != 0L ? 9 : 10) + -3, 0);
					}
					fullRedraw = false;
					break;
				}
				case 9:
					paintRiver();
					break;
				case 17:
					paintGroups();
					break;
				case 18:
					paintTiles();
					break;
				default:
					break;
				}
				if (showHints) {
					paintHints();
				}
				// Tips cycle every 5000 ms: two strings, three with altMessages, five for type 8
				// where index 3 is skipped, giving 0, 1, 2, 4.
				if (System.currentTimeMillis() - messageTime < 5000L) {
					int palette = GameCanvas.sprites[117].getPalette();
					GameCanvas.sprites[117].setPalette(0);
					GameCanvas.drawSpriteText(117, GameCanvas.sprites[117].getPalette(), GameCanvas.lookupString(457 + messageIndex), 64, 153, 1, 85, 7);
					GameCanvas.sprites[117].setPalette(palette);
				} else {
					if (altMessages) {
						messageCount = 3;
					} else {
						messageCount = 2;
					}
					if (puzzleType == 8) {
						messageCount = 5;
					}
					if ((messageIndex = (messageIndex + 1 + messageCount) % messageCount) == 3 && messageCount == 5) {
						messageIndex = 4;
					}
					messageTime = System.currentTimeMillis();
				}
				// Every 20 ticks the header is redrawn on the off-screen graphics: the whole text
				// when it is one line, otherwise the next line in turn.
				if (tickCount % 20 == 0) {
					GameCanvas.sprites[117].setPalette(0);
					if (hintLines == 1) {
						GameCanvas.sprites[74].drawFrame(GameCanvas.offscreen, 72 + titleFrame, 0, 4, 0);
						GameCanvas.sprites[117].drawWrappedText(GameCanvas.offscreen, GameCanvas.currentText, GameCanvas.textWidths, 64, hintY, 0, 999, 3);
					} else {
						GameCanvas.sprites[74].drawFrame(GameCanvas.offscreen, 72 + titleFrame, 0, 4, 0);
						GameCanvas.sprites[117].drawWrappedText(GameCanvas.offscreen, GameCanvas.currentText, GameCanvas.textWidths, 64, hintY, hintLine, 1, 3);
						if (++hintLine >= hintLines) {
							hintLine = 0;
						}
					}
				}
				// The confirm button shows only when column 6 of the level row is 0 and an answer
				// is ready.
				if (overlay == 0 && showConfirm && GameTables.levelTable[level][6] == 0 && answerReady) {
					GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 15, 110, 151, 0);
					if (confirmPressed && confirmSprite != null) {
						confirmSprite.draw();
					}
				}
				if (drawHud) {
					paintFooter();
				}
			}
			if (overlay != 0) {
				paintOverlay();
				GameCanvas.screenGraphics = savedGraphics;
				GameCanvas.screenGraphics.drawImage(buffer, 0, 0, 0);
				return;
			}
			if (hintClosing && hintCloseSprite != null) {
				hintClosing = false;
				return;
			}
			break;
		case 8:
			paintResult();
			break;
		default:
			break;
		}
	}

	/**
	 * Ends the level. With retry set it rewinds to the title card and keeps loaded resources.
	 * Otherwise it drops the buffer and sprites, clears the puzzle's data, saves hints and solved
	 * or failed bits to levelState, and hands control back to GameCanvas through a level-complete
	 * screen, a dialog from successActor, or state 101.
	 */
	public static void finish() {
		GameCanvas.setSoftKeys(-1, -1, false);
		textTop = 85;
		scrollBarPos = 85;
		// Retry keeps the puzzle's sprites and only clears the entry, timers and result banners
		// before the title card.
		if (retry) {
			nextState = 3;
			frameCounter = 0;
			resultTicks = 0;
			enteredNumber = 0;
			enteredDigits = new int[4];
			digitCount = 0;
			retry = false;
			resultBanners[0].animator.setAnimation(0, 1);
			resultBanners[0].animator.setPosition(64, 58);
			resultBanners[1].animator.setAnimation(1, 1);
			resultBanners[1].animator.setPosition(64, 58);
			return;
		}
		// The clip is reset before the shared offscreen graphics go back to the canvas.
		if (bufferGraphics != null) {
			bufferGraphics.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
		}
		// Releases the shared off-screen graphics and image held by Sprite.
		Sprite.releaseGraphics(0);
		Sprite.releaseImage(0);
		bufferGraphics = null;
		savedGraphics = null;
		buffer = null;
		resultTicks = 0;
		curtainHeight = 25;
		introSprite = null;
		hudSprite = null;
		hintOpenSprite = null;
		hintCloseSprite = null;
		scrollDownArrow = null;
		scrollUpArrow = null;
		coinSprite = null;
		GameCanvas.runGc();
		// The level picture and backdrop sheets are dropped and the font caches cleared.
		GameCanvas.sprites[111] = null;
		GameCanvas.sprites[72] = null;
		GameCanvas.sprites[116].releaseCache();
		GameCanvas.sprites[116].releaseGlyphs();
		GameCanvas.sprites[117].releaseCache();
		switch (puzzleType) {
		case 1:
			keypadCursor = 0;
			GameCanvas.sprites[76] = null;
			if (entrySprite != null) {
				entrySprite = null;
			}
			break;
		case 3:
			for (int index = 0; index < slotCount; index++) {
				pieces[index] = null;
			}
			GameCanvas.sprites[81] = null;
			GameCanvas.sprites[88] = null;
			break;
		case 4:
			for (int index = 0; index < 3; index++) {
				pieces[index] = null;
			}
			doneTicks = 0;
			GameCanvas.sprites[80] = null;
			break;
		case 9:
			riverCursor = -1;
			passenger = -1;
			boatX = boatMinX;
			boatMoving = false;
			boatNear = true;
			allCrossed = false;
			lost = false;
			doneTicks = 0;
			dangerTicks = 0;
			for (int index = 0; index < 5; index++) {
				effects[index] = null;
			}
			for (int index = 0; index < nearSide.length; index++) {
				nearSide[index] = 0;
			}
			for (int index = 0; index < farSide.length; index++) {
				farSide[index] = 0;
			}
			GameCanvas.sprites[88].release();
			for (int index = 0; index < 3; index++) {
				rowAnim[index] = 0;
			}
			GameCanvas.sprites[88] = null;
			break;
		case 17:
			groupCursor = -1;
			firstRider = -1;
			secondRider = -1;
			raftX = 160;
			boatMoving = false;
			boatNear = true;
			allCrossed = false;
			lost = false;
			doneTicks = 0;
			dangerTicks = 0;
			for (int index = 0; index < 5; index++) {
				effects[index] = null;
			}
			for (int index = 0; index < groupNear.length; index++) {
				groupNear[index] = 0;
			}
			for (int index = 0; index < groupFar.length; index++) {
				groupFar[index] = 0;
			}
			GameCanvas.sprites[88].release();
			for (int index = 0; index < 3; index++) {
				rowAnim[index] = 0;
			}
			GameCanvas.sprites[88] = null;
			break;
		case 18:
			for (int index = 0; index < tileCount; index++) {
				pieces[index] = null;
			}
			GameCanvas.sprites[84].release();
			GameCanvas.sprites[84] = null;
			doneTicks = 0;
			break;
		default:
			break;
		}
		// A pending quit redirects GameCanvas to its default plan.
		if (GameCanvas.quitPending && !GameCanvas.quitHandled) {
			GameCanvas.loadPlan = GameCanvas.defaultPlan;
			GameCanvas.nextState = 6;
			GameCanvas.requestState(4);
		}
		GameCanvas.clearInputState();
		// keeps only the bits above the hint count, then stores the current hint count
		levelState[level] -= levelState[level] &= 3;
		levelState[level] |= hintsUnlocked;
		// Records whether this type's description was passed, for the next start.
		typeSeen[puzzleType] = tutorialSeen ? 1 : 0;
		if (aborted) {
			aborted = false;
		}
		// A first solve sets value 4 and counts once; levels 14, 23, 24, 26, 32 and 37 give five
		// hint coins on every solve.
		if (solved) {
			if ((levelState[level] & 4) == 0) {
				levelState[level] |= 4;
				levelsSolved++;
			}
			if (level == 14 || level == 23 || level == 26 || level == 37 || level == 24 || level == 32) {
				hintCoins += 5;
				GameCanvas.coinRewardShown = true;
			}
			// Without a pending quit: if levelFlags value 4 is clear the level-complete screen
			// shows; else if coins were given only input is cleared; else a successActor of type
			// 105 starts its dialog, and state 101 follows unless GameCanvas.currentScene is 103.
			if (!GameCanvas.quitPending) {
				if ((levelFlags[level] & 4) == 0) {
					GameCanvas.levelCompleteShown = true;
					GameCanvas.showFade = true;
					GameCanvas.clearInputState();
				} else if (GameCanvas.coinRewardShown) {
					GameCanvas.clearInputState();
				} else {
					if (successActor != null && successActor.type == 105) {
						GameCanvas.setState(103);
						DialogScript.startDialog(successActor.params[7], successActor.params[8], successActor.params[16]);
						DialogScript.currentEvent = successActor;
					}
					if (GameCanvas.currentScene != 103) {
						GameCanvas.setState(101);
					}
				}
			}
		} else {
			// A failure returns to state 101, sets value 8 and flags a type-105 failureActor with
			// 0x100.
			GameCanvas.setState(101);
			levelState[level] |= 8;
			if (failureActor != null && failureActor.type == 105) {
				failureActor.flags |= 0x100;
			}
		}
		GameCanvas.cheatKeyPresses = 0;
	}

	/**
	 * Raw state of a level: hints in the low two bits, 4 solved, 8 failed.
	 */
	static int getLevelState(int levelIndex) {
		return levelState[levelIndex];
	}

	/**
	 * Linear search of GameTables.bonusLevels.
	 */
	private static boolean isBonusLevel(int levelIndex) {
		for (int index = 0; index < GameTables.bonusLevels.length; index++) {
			if (levelIndex == GameTables.bonusLevels[index]) {
				return true;
			}
		}
		return false;
	}

	// The label argument is not read; string 140 is always used as the caption.
	private static void drawCounter(int value, int labelId, int x, int y) {
		// The counter frame and caption go to the off-screen graphics only on full redraws.
		if (fullRedraw) {
			GameCanvas.sprites[74].drawFrame(GameCanvas.offscreen, 30, x, y, 0);
			GameCanvas.drawSpriteTextOn(GameCanvas.offscreen, 117, 0, GameCanvas.getText(140), x + 25 - 7, y + 9 - 1, 3);
		}
		// A pulse scales the digits 100, 140, 180, 200, 160, 120 and back to 100, then stops; a
		// value over 99 sets limitReached instead.
		if (scalePulse) {
			if (value > 99) {
				limitReached = true;
				scalePulse = false;
			} else {
				if ((digitScale += scaleStep) < 100) {
					digitScale = 100;
					scaleStep = 40;
					scalePulse = false;
				}
				if (digitScale > 200) {
					digitScale = 200;
					scaleStep = -40;
				}
			}
		}
		int digitX;
		// Types 9, 17 and 19 place the digits 1 pixel further left and 2 lower.
		if (puzzleType != 19 && puzzleType != 17 && puzzleType != 9) {
			digitX = x + 25 - 5;
		} else {
			digitX = x + 25 + 4 - 10;
		}
		int digitY = y + (puzzleType != 19 && puzzleType != 17 && puzzleType != 9 ? 18 : 20);
		int palette = GameCanvas.sprites[118].getPalette();
		GameCanvas.sprites[118].setPalette(2);
		if (value > 99) {
			value = 99;
		}
		// Two digits are spread by 2 * digitScale / 100 pixels, so the pair widens with the pulse.
		if (value > 9 && value <= 99) {
			GameCanvas.sprites[118].drawFrameScaled(GameCanvas.screenGraphics, 2 + value / 10, digitX - 2 * digitScale / 100 - 3, digitY, 0, digitScale);
			digitX += 2 * digitScale / 100;
		}
		GameCanvas.sprites[118].drawFrameScaled(GameCanvas.screenGraphics, 2 + value % 10, digitX - 2, digitY, 0, digitScale);
		GameCanvas.sprites[118].setPalette(palette);
		if (limitReached) {
			GameCanvas.drawSpriteText(118, 0, GameCanvas.lookupString(202), 64, 60, 1, 85, 7);
		}
	}

	/**
	 * Formats the absolute value with a space every three digits: 1234567 gives 1 234 567.
	 */
	private static String formatScore(int value) {
		String separator = " ";
		String text = "";
		int remaining = value;
		if (value <= 0) {
			remaining = -value;
		}
		int digits = 0;
		// The do-while makes 0 still produce the digit 0.
		do {
			if (digits == 3) {
				text = new StringBuffer().append(separator).append(text).toString();
				digits = 0;
			}
			text = new StringBuffer().append("").append(remaining % 10).append(text).toString();
			digits++;
		} while ((remaining /= 10) > 0);
		return text;
	}

	/**
	 * Input for the open overlay: hint pages go to updateHints; the quit prompt toggles with up or
	 * down and on 11, 5 or 18 either closes or quits through finish.
	 */
	private static void updateOverlay() {
		if (GameCanvas.screenChanged) {
			GameCanvas.clearInputState();
			// Hint pages set their soft keys here; the quit prompt keeps the current ones.
			if (overlay != 1) {
				GameCanvas.setSoftKeys(2, -3, false);
			}
			switch (overlay) {
			case 1:
				introPlaying = false;
				if (GameCanvas.optionASprite == null) {
					GameCanvas.optionASprite = new Sprite(GameCanvas.sprites[0], 0, 0);
				}
				if (GameCanvas.optionBSprite == null) {
					GameCanvas.optionBSprite = new Sprite(GameCanvas.sprites[0], 0, 0);
				}
				break;
			case 2:
			case 3:
			case 4:
				if (GameCanvas.sprites[75] == null) {
					GameCanvas.openEntryByName("/7");
					GameCanvas.sprites[75] = GameCanvas.createSpriteBasic(75, 1, true, false);
					GameCanvas.resetEntries();
				}
				hintClosing = false;
				resetOverlay();
				break;
			default:
				break;
			}
			GameCanvas.screenChanged = false;
		}
		int key = GameCanvas.firstPressedKey();
		if (GameCanvas.introStarted) {
			GameCanvas.hudLayer.update(GameCanvas.animFrame);
		}
		// Nothing is handled while the intro animation plays.
		if (!introPlaying) {
			if (overlay == 2 || overlay == 3 || overlay == 4) {
				if (hintOpening && hintOpenSprite != null) {
					hintOpenSprite.update(GameCanvas.animFrame);
				}
				updateHints();
				return;
			}
			if (GameCanvas.checkUpRepeat() || GameCanvas.checkDownRepeat()) {
				quitSelected = !quitSelected;
			}
			// quitSelected false closes the prompt and redraws the screen under it.
			if (!quitSelected && (key == 11 || key == 5 || key == 18)) {
				overlay = 0;
				hintPage = 0;
				GameCanvas.optionBActive = false;
				GameCanvas.optionBSprite = null;
				GameCanvas.activeRegion = null;
				GameCanvas.screenChanged = true;
				fullRedraw = true;
			}
			// Quitting marks the level aborted and finishes it as it stands.
			if (quitSelected && (key == 11 || key == 5 || key == 18)) {
				aborted = true;
				GameCanvas.optionAActive = false;
				GameCanvas.optionASprite = null;
				finish();
				GameCanvas.activeRegion = null;
				GameCanvas.screenChanged = true;
				overlay = 0;
				GameCanvas.clearInputState();
				fullRedraw = true;
			}
		}
	}

	/**
	 * Draws the open overlay over a tiled fill: the intro animation while it plays, a hint page or
	 * buy prompt, or the quit prompt.
	 */
	private static void paintOverlay() {
		GameCanvas.setFillColor(-1728053248);
		GameCanvas.paintTiledFill(GameCanvas.screenGraphics, 0, 0, 128, 160);
		// On the frame the screen changed only the fill is drawn, unless hintRedraw asks for the
		// page.
		if (GameCanvas.screenChanged && !hintRedraw) {
			return;
		}
		if (hintRedraw) {
			hintRedraw = false;
		}
		int message = -1;
		int panel = -1;
		if (overlay == 0) {
			GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 16, 0, 160, 0);
		}
		if (GameCanvas.hudLayer != null && GameCanvas.introStarted) {
			GameCanvas.hudLayer.draw();
		}
		if (introPlaying) {
			introSprite.update(GameCanvas.animFrame);
			introSprite.draw();
			if (introSprite.isFinished()) {
				introPlaying = false;
				return;
			}
		} else {
			switch (overlay) {
			case 1:
				message = 141;
				panel = 142;
				scrollLine = 0;
				break;
			case 2:
			case 3:
			case 4:
				if (hintOpening && hintOpenSprite != null) {
					hintOpening = false;
					return;
				}
				// Hint pages switch screenGraphics to GameCanvas.offscreen; paint restores
				// savedGraphics after this call.
				GameCanvas.screenGraphics = GameCanvas.offscreen;
				GameCanvas.setFillColor(-1728053248);
				GameCanvas.paintTiledFill(GameCanvas.screenGraphics, 0, 0, 128, 160);
				GameCanvas.sprites[75].drawFrame(GameCanvas.screenGraphics, 20, 0, 36, 0);
				// Page arrows: left when an earlier page exists, right when more pages remain and
				// no purchase is pending.
				if (!buyingHint || buyingHint && hintCoins == 0) {
					if (hintsUnlocked > 0 && hintPage > 2) {
						if (GameCanvas.leftArrowOpen && GameCanvas.leftArrowSprite != null) {
							GameCanvas.leftArrowSprite.draw();
						} else {
							GameCanvas.leftArrow.draw();
						}
					}
					if (hintsUnlocked > 0 && hintPage < 4 && !buyingHint) {
						if (GameCanvas.rightArrowOpen && GameCanvas.rightArrowSprite != null) {
							GameCanvas.rightArrowSprite.draw();
						} else {
							GameCanvas.rightArrow.draw();
						}
					}
				}
				// Buy prompt: with coins, strings 144 and 145 and two buttons, the one matching
				// hintChoice flashing; without coins, string 146 and a back button.
				if (buyingHint) {
					GameCanvas.sprites[116].setSpacing(-2);
					if (hintCoins > 0) {
						GameCanvas.drawSpriteText(118, 0, GameCanvas.getText(51), 64, 11, 3);
						GameCanvas.currentText = GameCanvas.getText(144);
						GameCanvas.textWidths = GameCanvas.sprites[116].layoutText(GameCanvas.currentText, 128, 0);
						GameCanvas.sprites[116].setPalette(0);
						GameCanvas.sprites[116].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, 64, 38, 0, 999, 17);
						GameCanvas.currentText = GameCanvas.getText(145);
						GameCanvas.textWidths = GameCanvas.sprites[116].layoutText(GameCanvas.currentText, 128, 0);
						GameCanvas.sprites[116].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, 64, 60, 0, 999, 17);
						if (!hintChoice) {
							GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, (System.currentTimeMillis() & 0x200L) != 0L ? 151 : 150, 27, 96, 0);
						} else {
							GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 150, 27, 96, 0);
						}
						if (GameCanvas.optionAActive && GameCanvas.optionASprite != null) {
							GameCanvas.optionASprite.draw();
						}
						if (hintChoice) {
							GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, (System.currentTimeMillis() & 0x200L) != 0L ? 153 : 152, 77, 96, 0);
						} else {
							GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 152, 77, 96, 0);
						}
						GameCanvas.drawSpriteText(118, 0, GameCanvas.getText(0), 3, 157, 36);
						if (GameCanvas.optionBActive && GameCanvas.optionBSprite != null) {
							GameCanvas.optionBSprite.draw();
						}
					} else {
						GameCanvas.drawSpriteText(118, 0, GameCanvas.getText(51), 64, 11, 3);
						GameCanvas.currentText = GameCanvas.getText(146);
						GameCanvas.textWidths = GameCanvas.sprites[116].layoutText(GameCanvas.currentText, 128, 0);
						GameCanvas.sprites[116].setPalette(0);
						GameCanvas.sprites[116].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, 64, 80, 0, 999, 3);
						GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 111, 110, 151, 0);
					}
					GameCanvas.sprites[116].setSpacing(-2);
					return;
				}
				// An unlocked page shows title 131 + page index and hint text 4101 + level * 12 +
				// page index, the index being overlay - 2.
				if (hintsUnlocked > 0 && overlay != 0) {
					GameCanvas.drawSpriteText(118, 0, GameCanvas.getText(131 + (overlay - 2)), 64, 11, 3);
					GameCanvas.currentText = GameCanvas.getText(4101 + level * 12 + (overlay - 2));
					GameCanvas.sprites[116].setPalette(0);
					GameCanvas.textWidths = GameCanvas.sprites[116].layoutText(GameCanvas.currentText, 128, 0);
					GameCanvas.sprites[116].setSpacing(-2);
					GameCanvas.sprites[116].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, 64, 87, 0, 999, 3);
					GameCanvas.sprites[116].setSpacing(-2);
				}
				GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 111, 110, 151, 0);
				return;
			default:
				break;
			}
			// Quit prompt: panel frame 142, string 141 and two buttons, the selected one flashing.
			if (panel != -1) {
				GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 142, 64, 80, 0);
			}
			if (message != -1) {
				GameCanvas.currentText = GameCanvas.getText(141);
				GameCanvas.sprites[117].setPalette(1);
				GameCanvas.textWidths = GameCanvas.sprites[117].layoutText(GameCanvas.currentText, 120, 0);
				GameCanvas.sprites[117].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, 64, 64, 0, 999, 3);
			}
			if (overlay == 1) {
				if (quitSelected) {
					GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, (System.currentTimeMillis() & 0x200L) != 0L ? 151 : 150, 29, 78, 0);
				} else {
					GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 150, 29, 78, 0);
				}
				if (GameCanvas.optionAActive && GameCanvas.optionASprite != null) {
					GameCanvas.optionASprite.draw();
				}
				if (!quitSelected) {
					GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, (System.currentTimeMillis() & 0x200L) != 0L ? 153 : 152, 73, 78, 0);
				} else {
					GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 152, 73, 78, 0);
				}
				GameCanvas.drawSpriteText(118, 0, GameCanvas.getText(0), 3, 157, 36);
				if (GameCanvas.optionBActive && GameCanvas.optionBSprite != null) {
					GameCanvas.optionBSprite.draw();
				}
			}
		}
	}

	/**
	 * On full redraws draws the header bar, the level label and the coin count.
	 */
	private static void paintHeader() {
		if (fullRedraw && GameCanvas.sprites[74] != null) {
			GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 95, 0, 1, 0);
			StringBuffer levelLabel = new StringBuffer(GameCanvas.getText(122));
			levelLabel.append(" ");
			levelLabel.append(levelNumber < 10 ? 0 : levelNumber / 10 % 10);
			levelLabel.append(levelNumber < 10 ? levelNumber : levelNumber % 10);
			GameCanvas.drawSpriteText(118, 0, levelLabel.toString(), 30, 4, 17);
			GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 17, 73, 1, 0);
			GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 108, 83, 1, 0);
			GameCanvas.drawSpriteText(118, 2, new StringBuffer().append("x ").append(hintCoins).toString(), 118, 4, 24);
		}
	}

	/**
	 * Redraws the footer on the off-screen graphics when its dirty bit is set, restoring
	 * screenGraphics afterwards.
	 */
	private static void paintFooter() {
		if ((dirtyFlags & dirtyFooter) != 0) {
			Graphics graphics = GameCanvas.screenGraphics;
			GameCanvas.screenGraphics = GameCanvas.offscreen;
			if (GameCanvas.keyCode == -3) {
				GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 16, 0, 160, 0);
				if (GameCanvas.hudLayer != null && GameCanvas.introStarted) {
					GameCanvas.hudLayer.draw();
				}
			}
			if (GameCanvas.savedFlag != 2 && GameCanvas.savedFlag == 4) {
				GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 13, 110, 151, 0);
			}
			dirtyFlags &= ~dirtyFooter;
			GameCanvas.screenGraphics = graphics;
		}
	}

	/**
	 * Draws hint counter frame 26 plus hintsUnlocked (0 to 3) on the off-screen graphics when
	 * dirty.
	 */
	private static void paintHints() {
		int frame = 26;
		if (fullRedraw || (dirtyFlags & dirtyHints) != 0) {
			Graphics graphics = GameCanvas.screenGraphics;
			GameCanvas.screenGraphics = GameCanvas.offscreen;
			GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 24, 1, 26, 0);
			if (hintsUnlocked == 0) {
				frame = 26;
			} else if (hintsUnlocked == 1) {
				frame = 27;
			} else if (hintsUnlocked == 2) {
				frame = 28;
			} else if (hintsUnlocked == 3) {
				frame = 29;
			}
			GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, frame, 1, 26, 0);
			dirtyFlags &= ~dirtyHints;
			GameCanvas.screenGraphics = graphics;
		}
	}

	private static void resetOverlay() {
		scrollLine = 0;
		GameCanvas.setSoftKeys(-1, -3, false);
		GameCanvas.clearInputState();
	}

	/**
	 * Input for the hint pages. A page must be bought while hintsUnlocked < hintPage - 1, so page
	 * 2 needs one hint, 3 two and 4 three. Buying spends a coin, left and right move between
	 * pages, and key 19 closes back to returnState without a fade.
	 */
	private static void updateHints() {
		if (GameCanvas.screenChanged) {
			resetOverlay();
			GameCanvas.screenChanged = false;
		}
		if (GameCanvas.leftArrow != null) {
			GameCanvas.leftArrow.setPosition(3, 8);
			GameCanvas.leftArrow.update(GameCanvas.animFrame);
		}
		if (GameCanvas.rightArrow != null) {
			GameCanvas.rightArrow.setPosition(121, 8);
			GameCanvas.rightArrow.update(GameCanvas.animFrame);
		}
		int key = GameCanvas.firstPressedKey();
		if (GameCanvas.keyHeld) {
			GameCanvas.cursorSprite.update(GameCanvas.animFrame);
		}
		if (GameCanvas.leftArrowOpen && GameCanvas.leftArrowSprite != null) {
			GameCanvas.leftArrowSprite.update(GameCanvas.animFrame);
		}
		if (GameCanvas.rightArrowOpen && GameCanvas.rightArrowSprite != null) {
			GameCanvas.rightArrowSprite.update(GameCanvas.animFrame);
		}
		if (buyingHint) {
			// 11, 5 or 18 with the buy button highlighted takes a coin, unlocks one more hint up
			// to 3 and shows the page.
			if ((key == 11 || key == 5 || key == 18) && hintCoins > 0 && !hintChoice) {
				if (hintCoins > 0) {
					if (++hintsUnlocked > 3) {
						hintsUnlocked = 3;
					}
					hintCoins--;
				}
				buyingHint = false;
				GameCanvas.optionAActive = false;
				GameCanvas.optionASprite = null;
				overlay = hintPage;
				GameCanvas.screenChanged = true;
			} else if ((key == 10 || key == 3) && hintCoins == 0) {
				buyingHint = false;
				if (hintsUnlocked > -1 && hintPage > 2) {
					hintPage--;
				}
				if (hintsUnlocked < hintPage + 1 - 2) {
					buyingHint = true;
				} else {
					overlay = hintPage;
				}
				GameCanvas.leftArrowOpen = false;
				GameCanvas.leftArrowSprite = null;
				GameCanvas.screenChanged = true;
				GameCanvas.activeRegion = null;
				hintRedraw = true;
			} else if ((key == 12 || key == 4) && hintCoins == 0 && hintPage < 4) {
				buyingHint = false;
				if (hintsUnlocked > 0 && hintPage <= 4) {
					hintPage++;
				}
				if (hintsUnlocked < hintPage + 1 - 2) {
					buyingHint = true;
				} else {
					overlay = hintPage;
				}
				GameCanvas.rightArrowOpen = false;
				GameCanvas.rightArrowSprite = null;
				GameCanvas.screenChanged = true;
				GameCanvas.activeRegion = null;
				hintRedraw = true;
			} else if (key == 19 && hintCoins == 0 || (key == 11 || key == 5 || key == 18) && hintCoins > 0 && hintChoice) {
				buyingHint = false;
				GameCanvas.screenChanged = true;
				GameCanvas.activeRegion = null;
				hintPage--;
				GameCanvas.optionBActive = false;
				GameCanvas.optionBSprite = null;
				if (hintsUnlocked == 0) {
					state = returnState;
					fullRedraw = true;
					overlay = 0;
					hintClosing = true;
					hudSprite.setAnimation(4, -1);
				}
				GameCanvas.clearInputState();
			}
			// Every horizontal press also flips the highlighted button.
			if (key == 10 || key == 3 || key == 12 || key == 4) {
				hintChoice = !hintChoice;
			}
			// With coins left nothing else is handled while the prompt is open.
			if (hintCoins > 0) {
				return;
			}
		} else if ((key == 10 || key == 3) && hintPage > 2) {
			if (hintsUnlocked > -1 && hintPage > 2) {
				hintPage--;
			}
			if (hintsUnlocked < hintPage + 1 - 2) {
				buyingHint = true;
			} else {
				overlay = hintPage;
			}
			GameCanvas.leftArrowOpen = false;
			GameCanvas.leftArrowSprite = null;
			GameCanvas.screenChanged = true;
			GameCanvas.activeRegion = null;
			hintRedraw = true;
		} else if ((key == 12 || key == 4) && hintPage < 4) {
			if (hintsUnlocked > 0 && hintPage <= 4) {
				hintPage++;
			}
			if (hintsUnlocked < hintPage + 1 - 2) {
				buyingHint = true;
			} else {
				overlay = hintPage;
			}
			GameCanvas.rightArrowOpen = false;
			GameCanvas.rightArrowSprite = null;
			GameCanvas.screenChanged = true;
			GameCanvas.activeRegion = null;
			hintRedraw = true;
			hintChoice = true;
		}
		// Key 19 closes the hints when no purchase is pending.
		if (key == 19 && !buyingHint) {
			state = returnState;
			fullRedraw = true;
			overlay = 0;
			hintClosing = true;
			hudSprite.setAnimation(4, -1);
			GameCanvas.keyHeld = false;
			GameCanvas.cursorSprite = null;
			GameCanvas.activeRegion = null;
			GameCanvas.screenChanged = true;
		}
	}

	/**
	 * Draws the result screen for the phase state 8 is in.
	 */
	private static void paintResult() {
		// The backdrop frame of sheet 71 is drawn into the buffer once.
		if (fullRedraw) {
			fullRedraw = false;
			savedGraphics = GameCanvas.screenGraphics;
			GameCanvas.screenGraphics = bufferGraphics;
			GameCanvas.sprites[71].drawFrame(GameCanvas.screenGraphics, 0, 0, 0, 0);
			GameCanvas.screenGraphics = savedGraphics;
		}
		if (buffer != null) {
			GameCanvas.screenGraphics.drawImage(buffer, 0, 0, 0);
		}
		if (!resultShown) {
			// Score phase: icon, banner and, on success, the last score and running total, drawn
			// on the off-screen graphics when dirty.
			if ((dirtyFlags & dirtyContent) != 0) {
				Graphics graphics = GameCanvas.screenGraphics;
				GameCanvas.screenGraphics = GameCanvas.offscreen;
				if (solved) {
					resultIcons[0].animator.draw();
					resultBanners[0].animator.draw();
					int palette = GameCanvas.sprites[118].getPalette();
					int labelPalette = GameCanvas.sprites[118].getPalette();
					GameCanvas.sprites[118].setPalette(1);
					GameCanvas.sprites[118].drawString(GameCanvas.screenGraphics, GameCanvas.getText(204), 12, 95, 6);
					GameCanvas.sprites[118].drawString(GameCanvas.screenGraphics, GameCanvas.getText(205), 12, 105, 6);
					GameCanvas.sprites[118].setPalette(labelPalette);
					GameCanvas.sprites[118].drawString(GameCanvas.screenGraphics, new StringBuffer().append("").append(lastScore).toString(), 101, 95, 10);
					GameCanvas.sprites[118].drawString(GameCanvas.screenGraphics, new StringBuffer().append("").append(formatScore(totalScore)).toString(),
							101, 105, 10);
					GameCanvas.sprites[118].setPalette(palette);
				} else {
					resultIcons[1].animator.draw();
					resultBanners[1].animator.draw();
				}
				GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 81, 110, 151, 0);
				if (resultPressed && resultSprite != null) {
					resultSprite.draw();
				}
				dirtyFlags &= ~dirtyContent;
				GameCanvas.screenGraphics = graphics;
			}
			if ((System.currentTimeMillis() & 0x200L) != 0L && (solved || !solved)) {
				GameCanvas.drawSpriteText(117, 2, GameCanvas.getText(38), 64, 158, 33);
			}
		} else if (retryPrompt) {
			GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 142, 64, 80, 0);
			GameCanvas.currentText = GameCanvas.getText(99);
			GameCanvas.textWidths = GameCanvas.sprites[117].layoutText(GameCanvas.currentText, GameCanvas.screenWidth() / 2, 0);
			GameCanvas.sprites[116].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, 64, 60, 0, 999, 3);
			if (retryChoice) {
				GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, GameCanvas.animTick % 6 < 3 ? 151 : 150, 29, 78, 0);
			} else {
				GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 150, 29, 78, 0);
			}
			if (!retryChoice) {
				GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, GameCanvas.animTick % 6 < 3 ? 153 : 152, 73, 78, 0);
			} else {
				GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 152, 73, 78, 0);
			}
			if (GameCanvas.optionBActive && GameCanvas.optionBSprite != null) {
				GameCanvas.optionBSprite.draw();
			}
			GameCanvas.drawSpriteText(118, 0, GameCanvas.getText(0), 3, 160, 36);
		} else {
			// Closing-text phase: title string 4104 or 4106 + level * 12 and text 4105 or 4107,
			// picked by solved.
			if ((dirtyFlags & dirtyContent) != 0) {
				Graphics graphics = GameCanvas.screenGraphics;
				GameCanvas.screenGraphics = GameCanvas.offscreen;
				if (GameCanvas.sprites[0] != null) {
					GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 143, 64, 80, 0);
				}
				int titleId;
				if (solved) {
					titleId = 4104 + level * 12;
					GameCanvas.currentText = GameCanvas.getText(4105 + level * 12);
				} else {
					titleId = 4106 + level * 12;
					GameCanvas.currentText = GameCanvas.getText(4107 + level * 12);
				}
				GameCanvas.sprites[118].drawString(GameCanvas.screenGraphics, GameCanvas.getText(titleId), 64, 4, 17);
				int top = 4 + GameCanvas.sprites[118].getHeight() + GameCanvas.sprites[118].getSpacing();
				if (solved) {
					int sheet = -1;
					int leftFrame = -1;
					int rightFrame = -1;
					// Levels 0 and 48 show pictures from sheet 111 with the text; level 0 has two
					// frames side by side.
					switch (level) {
					case 0:
						sheet = 111;
						leftFrame = 1;
						rightFrame = 2;
						break;
					case 48:
						sheet = 111;
						leftFrame = 13;
						break;
					default:
						break;
					}
					GameCanvas.textWidths = GameCanvas.sprites[118].layoutText(GameCanvas.currentText, 128, 0);
					if (sheet != -1 && leftFrame != -1) {
						int scale = 100;
						int textHeight = GameCanvas.textWidths[0] * (GameCanvas.sprites[118].getSpacing() + GameCanvas.sprites[118].getHeight());
						if (GameCanvas.sprites[sheet] != null) {
							if (top + textHeight + 10 > 118) {
								scale = (118 - top - textHeight - 10) * 100 / 0;
							}
							if (level == 20) {
								scale = 100;
							}
							int imageY = top - scale * 0 / 100 + 110;
							int rightX = 0;
							int leftX;
							if (rightFrame == -1) {
								leftX = 64 - scale * 0 / 100 - scale * 0 / 100;
							} else {
								leftX = 32 - scale * 0 / 100 - scale * 0 / 100;
								rightX = 96 - scale * 0 / 100 - scale * 0 / 100;
							}
							if (level == 7) {
								scale = 50;
								leftX += 62;
								imageY += 15;
							}
							if (level == 45) {
								scale = 80;
								leftX += 14;
								rightX += 14;
								imageY += 15;
							}
							if (level == 44) {
								scale = 80;
							}
							if (level == 29) {
								scale = 80;
							}
							if (level == 52) {
								scale = 80;
								imageY += 15;
							}
							if (leftFrame != -1) {
								if (scale == 100) {
									GameCanvas.sprites[sheet].drawFrame(GameCanvas.screenGraphics, leftFrame, leftX, imageY, 0);
								} else {
									GameCanvas.sprites[sheet].drawFrameScaled(GameCanvas.screenGraphics, leftFrame, leftX, imageY, 0, scale);
								}
							}
							if (rightFrame != -1) {
								if (scale == 100) {
									GameCanvas.sprites[sheet].drawFrame(GameCanvas.screenGraphics, rightFrame, rightX, imageY, 0);
								} else {
									GameCanvas.sprites[sheet].drawFrameScaled(GameCanvas.screenGraphics, rightFrame, rightX, imageY, 0, scale);
								}
							}
						}
					}
					GameCanvas.sprites[118].setPalette(0);
					int textOffset = 0;
					switch (level) {
					case 0:
						textOffset = 0;
						break;
					case 16:
						textOffset = 22;
						break;
					case 18:
						textOffset = 24;
						break;
					case 19:
						textOffset = 20;
						break;
					case 23:
					case 34:
						textOffset = 30;
						break;
					case 36:
						textOffset = 38;
						break;
					case 38:
						textOffset = 15;
						break;
					case 48:
						textOffset = 0;
						break;
					case 50:
						textOffset = 22;
						break;
					default:
						break;
					}
					// Type 4 lowers the text 15 pixels.
					if (puzzleType == 4) {
						textOffset = 15;
					}
					GameCanvas.sprites[118].setPalette(2);
					GameCanvas.sprites[118].setSpacing(0);
					// Without a picture the text is centred at y 80 with line spacing one less;
					// with one it starts at 55 + textOffset.
					if (leftFrame == -1 && rightFrame == -1) {
						int spacing = GameCanvas.sprites[118].getSpacing();
						GameCanvas.sprites[118].setSpacing(spacing - 1);
						GameCanvas.sprites[118].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, 64, 80, 0, 999, 3);
						GameCanvas.sprites[118].setSpacing(spacing);
					} else {
						GameCanvas.sprites[118].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, 64, textOffset + 55, 0, 999, 3);
					}
				} else {
					GameCanvas.textWidths = GameCanvas.sprites[118].layoutText(GameCanvas.currentText, 85, 0);
					GameCanvas.sprites[118].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, 64, 80, 0, 999, 3);
				}
				dirtyFlags &= ~dirtyContent;
				GameCanvas.screenGraphics = graphics;
			}
			// The prompt blinks once 4 ticks have passed.
			if ((System.currentTimeMillis() & 0x200L) != 0L && resultTicks > 4) {
				GameCanvas.drawSpriteText(117, 2, GameCanvas.getText(38), 64, 164, 33);
			}
		}
		if (GameCanvas.keyCode == -3 && !retryPrompt) {
			GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 16, 0, 160, 0);
			if (GameCanvas.hudLayer != null && GameCanvas.introStarted) {
				GameCanvas.hudLayer.draw();
			}
		}
	}

	/**
	 * Clears the slot choice and cursor; action 17 and leaving loading use it.
	 */
	private static void resetSlots() {
		selectedSlot = -1;
		answerReady = false;
		slotCursor = 0;
	}

	/**
	 * Refills the first jug, empties the others, puts every jug back at y 88 and clears the move
	 * count.
	 */
	private static void resetJugs() {
		jugLevels[0] = GameTables.jugCapacities[jugSet][0];
		jugLevels[1] = 0;
		jugLevels[2] = 0;
		jugPicked = -1;
		pourMoves = 0;
		if (sourceJug != -1) {
			GameTables.jugPositions[sourceJug][1] = 88;
			sourceJug = -1;
		}
		for (int index = 0; index < 3; index++) {
			GameTables.jugPositions[index][1] = 88;
		}
		answerReady = false;
	}

	/**
	 * Returns the boat, travellers, counters and danger marks to the start.
	 */
	private static void resetRiver() {
		limitReached = false;
		riverCursor = 0;
		boarded = false;
		passenger = -1;
		boatX = boatMinX;
		boatMoving = false;
		boatNear = true;
		lost = false;
		allCrossed = false;
		answerReady = false;
		crossings = 0;
		for (int index = 0; index < nearSide.length; index++) {
			nearSide[index] = 0;
		}
		for (int index = 0; index < farSide.length; index++) {
			farSide[index] = 0;
		}
		for (int index = 0; index < 3; index++) {
			rowAnim[index] = 0;
		}
	}

	/**
	 * Draws the river into the buffer on full redraws, then live: boat, direction arrow,
	 * travellers with danger animations, cursor, counter, passenger and the lost message.
	 */
	private static void paintRiver() {
		if (fullRedraw) {
			GameCanvas.sprites[88].drawFrame(GameCanvas.screenGraphics, 14, riverX, riverY, 0);
		}
		GameCanvas.screenGraphics = savedGraphics;
		GameCanvas.screenGraphics.drawImage(buffer, 0, 0, 0);
		if (!allCrossed) {
			GameCanvas.sprites[88].drawFrame(GameCanvas.screenGraphics, 3, boatX, boatDrawY, 0);
		} else {
			effects[2].animator.setPosition(boatMaxX, boatY);
			effects[2].animator.draw();
		}
		// Arrow frame 83 at the near bank, 85 at the far bank.
		int arrowFrame = 83;
		if (!lost) {
			if (passenger != -1 && boatNear) {
				arrowFrame = 83;
			} else if (!boatNear) {
				arrowFrame = 85;
			}
			GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, arrowFrame, arrowX, arrowY, 0);
		}
		for (int row = 0; row < 3; row++) {
			GameCanvas.setColor(0);
			if (nearSide[row] == 0) {
				// rowAnim 3 is set only on rows 1 and 2 and 8 only on rows 0 and 1, so effects[row
				// - 1] and effects[row + 3] stay within 0 to 4.
				if (rowAnim[row] == 0 || rowAnim[row] == 5) {
					GameCanvas.sprites[88].drawFrame(GameCanvas.screenGraphics, row + 0 + rowAnim[row], nearX, rowTop + row * rowSpacing, 0);
				} else if (rowAnim[row] == 3) {
					effects[row - 1].animator.setPosition(nearX, rowTop + row * rowSpacing);
					effects[row - 1].animator.draw();
				} else if (rowAnim[row] == 8) {
					effects[row + 3].animator.setPosition(nearX, rowTop + row * rowSpacing);
					effects[row + 3].animator.draw();
				}
				if (row == riverCursor && !lost) {
					GameCanvas.sprites[31].drawFrame(GameCanvas.screenGraphics, 23, nearX + 10,
							rowTop + row * rowSpacing + ((System.currentTimeMillis() & 0x200L) != 0L ? 2 : 0), 0);
				}
			}
			if (farSide[row] != 0) {
				if (rowAnim[row] == 0 || rowAnim[row] == 5) {
					GameCanvas.sprites[88].drawFrame(GameCanvas.screenGraphics, row + 0 + rowAnim[row], farX, rowTop + row * rowSpacing, 0);
				} else if (rowAnim[row] == 3) {
					effects[row - 1].animator.setPosition(farX, rowTop + row * rowSpacing);
					effects[row - 1].animator.draw();
				} else if (rowAnim[row] == 8) {
					effects[row + 3].animator.setPosition(farX, rowTop + row * rowSpacing);
					effects[row + 3].animator.draw();
				}
				if (row == riverCursor && !lost) {
					GameCanvas.sprites[31].drawFrame(GameCanvas.screenGraphics, 23, farX + 10,
							rowTop + row * rowSpacing + ((System.currentTimeMillis() & 0x200L) != 0L ? 2 : 0), 0);
				}
			}
		}
		drawCounter(crossings, 140, 73, 30);
		// Passenger 0 sits 10 pixels lower on the boat than the others.
		if (passenger != -1) {
			GameCanvas.sprites[88].drawFrame(GameCanvas.screenGraphics, 0 + passenger, boatX + passengerDx,
					boatDrawY + passengerDy + (passenger == 0 ? 0 : -10), 0);
		}
		if (lost) {
			GameCanvas.sprites[118].drawString(GameCanvas.screenGraphics, GameCanvas.getText(201), noticeX, noticeY, 3);
		}
		fullRedraw = false;
	}

	/**
	 * Puts every tile back to its starting kind and slot and clears the cursor, slide and move
	 * count.
	 */
	private static void resetTiles() {
		for (int index = 0; index < tileCount; index++) {
			pieces[index].viewX = tileStartX + tileSpacing * index;
			pieces[index].viewY = 95;
			pieces[index].index = index;
			pieces[index].type = GameTables.tileStartKinds[tileSet][index];
			if (pieces[index].type == 0) {
				emptySlot = index;
			}
			pieces[index].moveState = 0;
			if (pieces[index].type != 0) {
				pieces[index].animator.setAnimation(0, -1);
				pieces[index].animator.setPosition(pieces[index].viewX, pieces[index].viewY);
			}
		}
		movingTile = -1;
		tileCursor = 0;
		slideStep = 0;
		answerReady = false;
		swapMoves = 0;
	}

	/**
	 * On full redraws draws each slot's target outline into the buffer, frame 30 for the empty
	 * target and frame 29 tinted with palette kind - 1 for others; then tiles live in the same
	 * tints, the cursor and the counter.
	 */
	private static void paintTiles() {
		if (fullRedraw) {
			for (int index = 0; index < tileCount; index++) {
				if (GameTables.tileTargetKinds[tileSet][index] == 0) {
					pieces[index].animator.sheet.setPalette(0);
					pieces[index].animator.sheet.drawFrame(GameCanvas.screenGraphics, 30, pieces[index].viewX, pieces[index].viewY + 8, 0);
				} else {
					if (GameTables.tileTargetKinds[tileSet][index] == 1) {
						pieces[index].animator.sheet.setPalette(0);
					} else if (GameTables.tileTargetKinds[tileSet][index] == 2) {
						pieces[index].animator.sheet.setPalette(1);
					} else if (GameTables.tileTargetKinds[tileSet][index] == 3) {
						pieces[index].animator.sheet.setPalette(2);
					} else if (GameTables.tileTargetKinds[tileSet][index] == 4) {
						pieces[index].animator.sheet.setPalette(3);
					} else if (GameTables.tileTargetKinds[tileSet][index] == 5) {
						pieces[index].animator.sheet.setPalette(4);
					} else if (GameTables.tileTargetKinds[tileSet][index] == 6) {
						pieces[index].animator.sheet.setPalette(5);
					}
					pieces[index].animator.sheet.drawFrame(GameCanvas.screenGraphics, 29, pieces[index].viewX - 2, pieces[index].viewY + 8, 0);
				}
			}
		}
		GameCanvas.screenGraphics = savedGraphics;
		GameCanvas.screenGraphics.drawImage(buffer, 0, 0, 0);
		for (int index = 0; index < tileCount; index++) {
			if (pieces[index].type == 1) {
				pieces[index].animator.sheet.setPalette(0);
			} else if (pieces[index].type == 2) {
				pieces[index].animator.sheet.setPalette(1);
			} else if (pieces[index].type == 3) {
				pieces[index].animator.sheet.setPalette(2);
			} else if (pieces[index].type == 4) {
				pieces[index].animator.sheet.setPalette(3);
			} else if (pieces[index].type == 5) {
				pieces[index].animator.sheet.setPalette(4);
			} else if (pieces[index].type == 6) {
				pieces[index].animator.sheet.setPalette(5);
			}
			if (pieces[index].type != 0) {
				pieces[index].animator.draw();
			}
			if (index == tileCursor) {
				if (GameCanvas.firstPressedKey() != 11 && GameCanvas.firstPressedKey() != 5) {
					GameCanvas.sprites[31].drawFrame(GameCanvas.screenGraphics, 24, pieces[index].viewX,
							pieces[index].viewY + ((System.currentTimeMillis() & 0x200L) != 0L ? 18 : 16), 0);
				} else {
					GameCanvas.sprites[31].drawFrame(GameCanvas.screenGraphics, 24, pieces[index].viewX,
							pieces[index].viewY + ((System.currentTimeMillis() & 0x200L) != 0L ? 18 : 16) + -3, 0);
				}
			}
		}
		// The sliding tile's slot holds kind 0, so its tint comes from movingKind.
		if (movingTile != -1) {
			if (movingKind == 1) {
				pieces[movingTile].animator.sheet.setPalette(0);
			} else if (movingKind == 2) {
				pieces[movingTile].animator.sheet.setPalette(1);
			} else if (movingKind == 3) {
				pieces[movingTile].animator.sheet.setPalette(2);
			} else if (movingKind == 4) {
				pieces[movingTile].animator.sheet.setPalette(3);
			} else if (movingKind == 5) {
				pieces[movingTile].animator.sheet.setPalette(4);
			} else if (movingKind == 6) {
				pieces[movingTile].animator.sheet.setPalette(5);
			}
			pieces[movingTile].animator.draw();
		}
		drawCounter(swapMoves, 140, 73, 30);
		fullRedraw = false;
	}

	/**
	 * Returns the raft, seats, travellers and counters to the start.
	 */
	private static void resetGroups() {
		limitReached = false;
		groupCursor = 0;
		answerReady = false;
		firstRider = -1;
		secondRider = -1;
		raftX = 40;
		groupCrossings = 0;
		boatMoving = false;
		boatNear = true;
		lost = false;
		allCrossed = false;
		for (int index = 0; index < groupNear.length; index++) {
			groupNear[index] = 0;
		}
		for (int index = 0; index < groupFar.length; index++) {
			groupFar[index] = 0;
		}
		for (int index = 0; index < 3; index++) {
			rowAnim[index] = 0;
		}
	}

	/**
	 * Draws the group river: raft, arrow, each traveller by group column and row, cursor, counter,
	 * riders and the lost message.
	 */
	private static void paintGroups() {
		if (fullRedraw) {
			GameCanvas.sprites[88].drawFrame(GameCanvas.screenGraphics, 14, riverX, riverY, 0);
		}
		GameCanvas.screenGraphics = savedGraphics;
		GameCanvas.screenGraphics.drawImage(buffer, 0, 0, 0);
		GameCanvas.sprites[88].drawFrame(GameCanvas.screenGraphics, 13, raftX, raftY, 0);
		int arrowFrame = 83;
		if (!lost) {
			if (firstRider == -1 && secondRider == -1 || !boatNear) {
				if (!boatNear) {
					arrowFrame = 85;
				}
			} else {
				arrowFrame = 83;
			}
			GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, arrowFrame, arrowX, arrowY, 0);
		}
		for (int column = 0; column < 2; column++) {
			for (int row = 0; row < 3; row++) {
				GameCanvas.setColor(0);
				if (groupNear[column * 3 + row] == 0) {
					// Group column c uses rowAnim[c]; the update sets 3 only on column 1 and 8
					// only on column 0, so these draw effects[0] and effects[3], and 5 draws the
					// lost frame.
					if (rowAnim[column] == 0 || !nearDanger) {
						GameCanvas.sprites[88].drawFrame(GameCanvas.screenGraphics, column + 0, groupNearX + 3 + column * groupSpacing,
								groupTop + row * (groupSpacing + 10) + 0, 0);
					} else if (rowAnim[column] == 3 && nearDanger) {
						effects[column - 1].animator.setPosition(groupNearX + 3 + column * groupSpacing,
								groupTop + row * (groupSpacing + 10) + 0);
						effects[column - 1].animator.draw();
					} else if (rowAnim[column] == 5) {
						GameCanvas.sprites[88].drawFrame(GameCanvas.screenGraphics, column + 0 + rowAnim[column],
								groupNearX + 3 + column * groupSpacing, groupTop + row * (groupSpacing + 10) + 0, 0);
					} else if (rowAnim[column] == 8 && nearDanger) {
						effects[column + 3].animator.setPosition(groupNearX + 3 + column * groupSpacing,
								groupTop + row * (groupSpacing + 10) + 0);
						effects[column + 3].animator.draw();
					}
					if (column * 3 + row == groupCursor && !lost) {
						GameCanvas.sprites[31].drawFrame(GameCanvas.screenGraphics, 23, groupNearX + column * groupSpacing + 10,
								groupTop + row * (groupSpacing + 10) + 0 + 21 - 22
										+ ((System.currentTimeMillis() & 0x200L) != 0L ? 2 : 0), 0);
					}
				}
				if (groupFar[column * 3 + row] != 0) {
					if (rowAnim[column] == 0 || !farDanger) {
						GameCanvas.sprites[88].drawFrame(GameCanvas.screenGraphics, column + 0, groupFarX + 3 + column * groupSpacing,
								groupTop + row * (groupSpacing + 10) + 0, 0);
					} else if (rowAnim[column] == 3 && farDanger) {
						effects[column - 1].animator.setPosition(groupFarX + 3 + column * groupSpacing,
								groupTop + row * (groupSpacing + 10) + 0);
						effects[column - 1].animator.draw();
					} else if (rowAnim[column] == 5 && farDanger) {
						GameCanvas.sprites[88].drawFrame(GameCanvas.screenGraphics, column + 0 + rowAnim[column],
								groupFarX + 3 + column * groupSpacing, groupTop + row * (groupSpacing + 10) + 0, 0);
					} else if (rowAnim[column] == 8 && farDanger) {
						effects[column + 3].animator.setPosition(groupFarX + 3 + column * groupSpacing,
								groupTop + row * (groupSpacing + 10) + 0);
						effects[column + 3].animator.draw();
					}
					if (column * 3 + row == groupCursor && !lost) {
						GameCanvas.sprites[31].drawFrame(GameCanvas.screenGraphics, 23, groupFarX + column * groupSpacing + 10,
								groupTop + row * (groupSpacing + 10) + 0 + 21 - 22
										+ ((System.currentTimeMillis() & 0x200L) != 0L ? 2 : 0), 0);
					}
				}
			}
		}
		drawCounter(groupCrossings, 140, 73, 30);
		// Riders show their group's frame, the second seat 6 pixels right and lower.
		if (firstRider != -1) {
			GameCanvas.sprites[88].drawFrame(GameCanvas.screenGraphics, 0 + firstRider / 3, raftX, raftY - 5, 0);
		}
		if (secondRider != -1) {
			GameCanvas.sprites[88].drawFrame(GameCanvas.screenGraphics, 0 + secondRider / 3, raftX + 6, raftY + 6, 0);
		}
		if (lost) {
			GameCanvas.sprites[118].drawString(GameCanvas.screenGraphics, GameCanvas.getText(201), 64, 135, 3);
		}
		fullRedraw = false;
	}
}
