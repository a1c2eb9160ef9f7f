import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements InputHandler, Runnable
{
	public static int activeScreen;
	public static int screenId2;
	public static int targetScreen;
	public static boolean keysEnabled;
	public static int frameCounter;
	public static Sprite bgSprite;
	public static Sprite cursorSprite;
	public static Sprite activeLayer;
	public static Sprite dialogSprite;
	public static Sprite cachedLayer;
	public static Sprite hudLayer;
	public static Sprite footer;
	public static Sprite leftArrowSprite;
	public static Sprite rightArrowSprite;
	public static int previousScene;
	public static int pendingEvent;
	public static final int introState[];
	public static final int cinematicState[];
	public static final int gameLayout[];
	public static int activeRows[];
	public static int nextState;
	public static int pendingAction;
	public static int savedFrame;
	public static boolean pendingNotify;
	static byte resourceData[];
	public static final int mainMenuItems[];
	public static final int optionMenuItems[];
	public static int itemPositions[];
	public static int itemBuffer[];
	public static int menuLength;
	public static int cursor;
	public static int cursorOffset;
	public static int menuPage;
	public static int shownMenuPage;
	public static int cameraMode;
	static boolean needsRedraw;
	public static boolean menuDirty;
	public static boolean answerReady;
	public static int keyCode;
	public static String statusText;
	public static int commandArg;
	public static int menuScroll;
	static final int viewWidth;
	static final int viewHeight;
	static int frameDelay;
	public static boolean hintsVisible;
	public static int savedSlot;
	public static int savedState;
	public static int savedFlag;
	public static boolean gameStarted;
	static int pauseMode;
	static int pauseDepth;
	static boolean inputBlocked;
	public static int currentScene;
	public static int worldIndex;
	public static int stageIndex;
	public static int stepCount;
	public static int moveCount;
	public static int timeCount;
	public static boolean flipFlag;
	public static boolean keyHeld;
	public static boolean fireHeld;
	public static boolean buttonReady;
	public static boolean optionChosen;
	public static boolean dialogOpen;
	public static boolean introStarted;
	public static boolean leftArrowOpen;
	public static boolean rightArrowOpen;
	public static boolean inMenu;
	static Button activeRegion;
	public static int attempts;
	public static int completions;
	private static boolean backdropDrawn;
	static boolean transitioning;
	public static int scrollPosition;
	public static int scrollMax;
	public static boolean up_arrow;
	public static boolean down_arrow;
	static int levelIndex;
	static int lastPageCount;
	static int menuCount;
	static int rangeStart;
	static int rangeEnd;
	public static int dialogResult;
	public static boolean pauseFlag;
	public static boolean busy;
	public static SpriteBank sprites[];
	public static String currentText;
	public static int menuState;
	public static int blinkPhase;
	public static short textWidths[];
	public static boolean needsPaint;
	public static boolean confirmPending;
	static Image background;
	static Graphics offscreen;
	static int screenHeight;
	public static long lastInputTime;
	public static Graphics screenGraphics = null;
	static int lastKeyPressed;
	static boolean forceRedraw;
	static Display display;
	private static boolean appStarted;
	static MIDlet midlet;
	private long lastFrameTime;
	static int animFrame;
	private static long startTime2;
	static GameCanvas instance;

	private static void runTitleScreen(int action) throws Exception
	{
		if(action == 0)
		{
			if(inMenu)
				setMode(-1, 4, false);
			else
				setMode(2, -1, false);
			resetInput();
			addTouchRegion(0, 0, 176, 204, 213);
			if(inMenu)
				addTouchRegion(151, 187, 50, 40, 303);
			else
				addTouchRegion(0, 164, 50, 40, 202);
			// The resource group is loaded only when a sprite from it is missing. It is loaded
			// before creating the sprite and flushed after.
			if(sprites[74] == null)
			{
				loadResource("/7");
				sprites[74] = createSpriteBasic(74, 1, false, false);
				flushAssets();
			}
			currentText = (getText(104));
			// The MIDlet-Version app property is put into the text.
			currentText = formatWithOneArg(currentText, midlet.getAppProperty("MIDlet-Version"));
			textWidths = sprites[117].layoutText(currentText, 146, 0);
			// scrollMax here keeps the font's previous draw mode so that action 3 can restore it.
			scrollMax = sprites[117].getDrawMode();
			sprites[117].drawMode = 3;
			pendingAction = 42;
			scrollPosition = 0;
			up_arrow = false;
			down_arrow = true;
			needsRedraw = true;
		}
		if(action == 3)
		{
			inMenu = false;
			// sprites[1] is dropped on exit and reloaded lazily when the confirm text appears.
			sprites[1] = null;
			sprites[117].drawMode = scrollMax;
		}
		if(action == 1)
		{
			if(transitioning)
			{
				// Once the confirm text is shown, only commands 11 and 5 or a touch fire move on
				// to state 21.
				if(getKeyCommand() == 11 || getKeyCommand() == 5 || fireHeld)
				{
					requestState(21);
					resetInput();
					inMenu = false;
					transitioning = false;
				}
			}
			else
			{
				int j = getKeyCommand();
				if(fireHeld && activeRegion != null && activeRegion.actionId == 202 && !dialogOpen)
				{
					dialogOpen = true;
					dialogSprite = new Sprite(sprites[114], 0, 0);
					dialogSprite.setAnim(6, 1);
					clearInputLatches();
				}
				else if(fireHeld && activeRegion != null && activeRegion.actionId == 303 && !GameState.hintActive && inMenu)
				{
					GameState.hintActive = true;
					GameState.hintView = new Sprite(sprites[74], 0, 0);
					GameState.hintView.setAnim(7, 1);
					GameState.hintView.setPosition(151, 187);
					clearInputLatches();
				}
				if(GameState.hintActive)
					GameState.hintView.update(animFrame);
				if(dialogOpen)
					dialogSprite.update(animFrame);
				if(!inMenu && j == 19)
				{
					dialogOpen = false;
					dialogSprite = null;
					changeScreen(10);
					if(activeScreen == 10)
						requestState(10);
					else
						requestState(6);
				}
				else if(inMenu && j == 18)
				{
					GameState.hintActive = false;
					GameState.hintView = null;
					if(activeScreen == 18)
					{
						if(Popup.isDone())
						{
							transitioning = true;
							setMode(-1, -1, false);
							currentText = getText(450);
							textWidths = sprites[118].layoutText(currentText, 146, 0);
							clearInputLatches();
							if(sprites[1] == null)
							{
								loadResource("/7");
								sprites[1] = createSpriteBasic(1, 1, false, false);
								flushAssets();
							}
						}
						else
						{
							inMenu = false;
							requestState(6);
						}
					}
				}
				else if(j == 14 || j == 2)
				{
					up_arrow = true;
					down_arrow = true;
					// textWidths[0] bounds the scroll, stepping 13, the line height given to
					// drawTextLine. With textWidths[0] = 50, positions run 0, 13, 26, 39. At 39
					// the down arrow hides because 39 + 13 >= 50.
					if(scrollPosition + 13 < textWidths[0])
					{
						scrollPosition += 13;
						needsRedraw = true;
					}
					if(scrollPosition + 13 >= textWidths[0])
						down_arrow = false;
				}
				else if(j == 8 || j == 1)
				{
					up_arrow = true;
					down_arrow = true;
					if(scrollPosition - 13 >= 0)
					{
						scrollPosition -= 13;
						needsRedraw = true;
					}
					if(scrollPosition == 0)
						up_arrow = false;
				}
				// This is the only handler for command 18 when inMenu is false.
				if(j == 18 && activeScreen == 18)
				{
					if(Popup.isDone())
					{
						transitioning = true;
						setMode(-1, -1, false);
						currentText = getText(450);
						textWidths = sprites[118].layoutText(currentText, 146, 0);
						clearInputLatches();
						if(sprites[1] == null)
						{
							loadResource("/7");
							sprites[1] = createSpriteBasic(1, 1, false, false);
							flushAssets();
						}
					}
					else
						requestState(6);
				}
			}
		}
		if(action == 2)
		{
			// While transitioning, or when heading to screen 21, the confirm text is drawn
			// directly instead of the scrolled page.
			if(!transitioning && targetScreen != 21)
			{
				if(needsRedraw)
				{
					Graphics graphics_s = screenGraphics;
					screenGraphics = offscreen;
					if(sprites[0] != null)
						sprites[0].draw(screenGraphics, 143, 88, 102, 0);
					sprites[118].drawText(screenGraphics, getText(81), 88, 15, 3);
					sprites[117].setPalette(0);
					sprites[117].drawTextLine(screenGraphics, currentText, textWidths, 88, 111, scrollPosition, 13, 3);
					fillScreenRect(screenGraphics, 0, 0, 176, 204);
					screenGraphics = graphics_s;
					needsRedraw = false;
				}
				// The backdrop is only recomposed when needsRedraw is set, but it is blitted every
				// frame so the arrows can be drawn over it.
				screenGraphics.drawImage(background, 0, 0, 0);
				// scroll arrows bob every 512 ms
				if(up_arrow)
					sprites[114].draw(screenGraphics, 2, 88, 32 - (((System.currentTimeMillis() & 512L) != 0L) ? 0 : 2), 0);
				if(down_arrow)
					sprites[114].draw(screenGraphics, 4, 88, 191 + (((System.currentTimeMillis() & 512L) != 0L) ? 0 : 2), 0);
			}
			else
			{
				if(sprites[0] != null)
					sprites[0].draw(screenGraphics, 143, 88, 102, 0);
				if(sprites[1] != null)
					sprites[1].draw(screenGraphics, 1, 88, 102, 0);
				// Draw mode is switched to 8 just for this text and put back right after.
				int j = sprites[118].getDrawMode();
				sprites[118].drawMode = 8;
				sprites[118].drawTextLine(screenGraphics, currentText, textWidths, 88, 102, 0, 999, 3);
				sprites[118].drawMode = j;
				// Bit 9 of the clock makes the prompt show for 512 ms and hide for 512 ms.
				if(((System.currentTimeMillis() & 512L) != 0L))
				{
					drawSpriteText(117, 1, getText(40), 88, 154, 3);
					return;
				}
			}
		}
	}
	private void runLevelSelect(int action) throws Exception
	{
		if(action == 0)
		{
			setMode(-1, -2, false);
			resetInput();
			addTouchRegion(77, 0, 22, 22, 210);
			addTouchRegion(0, 0, 45, 40, 201);
			addTouchRegion(91, 0, 85, 50, 202);
			if(currentScene == 103)
			{
				addTouchRegion(50, 0, 126, 204, 202);
				addTouchRegion(0, 40, 50, 164, 202);
			}
			if(hudLayer == null)
				hudLayer = new Sprite(sprites[0], 0, 0);
			activeRows = introState;
			refreshItems();
		}
		if(action == 1)
		{
			int j;
			// Pause triggers on command 18 or forceRedraw only while input is not blocked, or at
			// once when busy. It is ignored while a submenu is open or in scene 107.
			if(((j = getKeyCommand()) == 18 && !inputBlocked || busy || forceRedraw && !inputBlocked) && GameState.subMenu == 0 && currentScene != 107)
			{
				if(currentScene == 102 && (GameState.phase == 1 || GameState.phase == 2 || GameState.phase == 3))
					return;
				if(currentScene == 105)
					return;
				if(currentScene == 106)
					return;
				pauseFlag = true;
				busy = false;
				requestState(15);
				introStarted = false;
				hudLayer = null;
				refreshItems();
				if(currentScene == 103 && textWidths != null)
				{
					if(SaveData.paused)
					{
						// The copy takes SpriteBank.rowLayout.length entries, so that length must
						// fit both textWidths and the 1000-entry buffer.
						SaveData.pausedBuffer = new short[1000];
						// Paused and unpaused layouts are kept in separate slots. Only the
						// unpaused save records pendingAction.
						System.arraycopy(textWidths, 0, SaveData.pausedBuffer, 0, SpriteBank.rowLayout.length);
						SaveData.pausedText = new String(currentText);
					}
					else
					{
						SaveData.savedBuffer = new short[1000];
						System.arraycopy(textWidths, 0, SaveData.savedBuffer, 0, SpriteBank.rowLayout.length);
						SaveData.savedText = new String(currentText);
						SaveData.savedProgress = pendingAction;
					}
				}
				if(hasSavedState())
				{
					resumeGame();
					if(savedState >= 0)
						gameStarted = true;
				}
				return;
			}
			updateFrame();
		}
		if(action == 2)
		{
			paintScreen();
		}
		if(action == 4)
			pauseFlag = false;
		if(action == 5)
		{
			if(currentScene == 105)
				return;
			pauseFlag = true;
		}
	}
	private static void runStageSelect(int action) throws Exception
	{
		if(action == 0)
		{
			rangeStart = 437;
			rangeEnd = 448;
			// 448 - 437 + 1 + 2 = 14 pages, shown as "1/14" to "14/14".
			menuCount = rangeEnd - rangeStart + 1 + 2;
			setMode(2, -1, false);
			resetInput();
			addTouchRegion(0, 0, 176, 204, 213);
			addTouchRegion(0, 164, 50, 40, 202);
			addTouchRegion(25, 100, 75, 45, 205);
			addTouchRegion(345, 100, 75, 45, 206);
			levelIndex = 0;
			sprites[117].resetSprite();
			// The font's frame count is saved on setup and restored by action 3.
			lastPageCount = sprites[117].getFrameCount();
			sprites[117].advanceFrame();
			if(sprites[74] == null || sprites[76] == null)
			{
				loadResource("/7");
				if(sprites[74] == null)
					sprites[74] = createSpriteBasic(74, 1, false, false);
				if(sprites[76] == null)
					sprites[76] = createSpriteBasic(76, 1, false, false);
				flushAssets();
			}
			needsRedraw = true;
		}
		if(action == 1)
		{
			int j = getKeyCommand();
			if(fireHeld && activeRegion != null && activeRegion.actionId == 202 && !dialogOpen)
			{
				dialogOpen = true;
				dialogSprite = new Sprite(sprites[114], 0, 0);
				dialogSprite.setAnim(6, 1);
				clearInputLatches();
			}
			else if(fireHeld && activeRegion != null && activeRegion.actionId == 205 && !leftArrowOpen)
			{
				leftArrowOpen = true;
				leftArrowSprite = new Sprite(sprites[114], 0, 0);
				leftArrowSprite.setAnim(8, 1);
				leftArrowSprite.setPosition(40, 120);
				clearInputLatches();
			}
			else if(fireHeld && activeRegion != null && activeRegion.actionId == 206 && !rightArrowOpen)
			{
				rightArrowOpen = true;
				rightArrowSprite = new Sprite(sprites[114], 0, 0);
				rightArrowSprite.setAnim(7, 1);
				rightArrowSprite.setPosition(360, 120);
				clearInputLatches();
			}
			if(dialogOpen)
				dialogSprite.update(animFrame);
			if(leftArrowOpen && leftArrowSprite != null)
				leftArrowSprite.update(animFrame);
			if(rightArrowOpen && rightArrowSprite != null)
				rightArrowSprite.update(animFrame);
			if(j == 19)
			{
				dialogOpen = false;
				dialogSprite = null;
				changeScreen(10);
				requestState(activeScreen == 10 ? 10 : 16);
				statusText = null;
				needsRedraw = true;
				if(activeScreen == 16)
					dialogResult = 2;
			}
			if(j == 10 || j == 3)
			{
				// Page index wraps both ways within 0..menuCount-1.
				levelIndex--;
				if(levelIndex < 0)
					levelIndex = menuCount - 1;
				leftArrowOpen = false;
				leftArrowSprite = null;
				needsRedraw = true;
			}
			if(j == 12 || j == 4)
			{
				levelIndex++;
				if(levelIndex > menuCount - 1)
					levelIndex = 0;
				clearInputLatches();
				rightArrowOpen = false;
				rightArrowSprite = null;
				needsRedraw = true;
			}
		}
		if(action == 2)
		{
			if(needsRedraw)
			{
				Graphics graphics_sm = screenGraphics;
				screenGraphics = offscreen;
				if(sprites[0] != null)
					sprites[0].draw(screenGraphics, 143, 88, 102, 0);
				sprites[0].draw(screenGraphics, 162, 8, 0, 0);
				sprites[118].drawText(screenGraphics, getText(79), 88, 18, 3);
				drawStagePage();
				sprites[117].setPalette(1);
				sprites[117].drawText(screenGraphics, "" + (levelIndex + 1) + "/" + menuCount, 88, 189, 17);
				screenGraphics = graphics_sm;
				needsRedraw = false;
			}
			screenGraphics.drawImage(background, 0, 0, 0);
			// page arrows bob every 512 ms
			int j = 0;
			if(((System.currentTimeMillis() & 512L) != 0L))
				j += 2;
			sprites[114].draw(screenGraphics, 20, 11 - j, 102, 0);
			sprites[114].draw(screenGraphics, 18, 162 + j, 102, 0);
		}
		if(action == 3)
		{
			sprites[117].frameCount = lastPageCount;
		}
	}
	private static void runOptionsScreen(int position) throws Exception
	{
		if(position == 0)
		{
			setMode(-1, -1, false);
			setTitleFromCode(28, 0, false);
			menuDirty = true;
			menuState = 1;
			blinkPhase = 0;
		}

		if(position == 1)
		{
			if(answerReady)
			{
				answerReady = false;
				if(keyCode == 28)
				{
					if(commandArg == 0)
					{
						hintsVisible = true;
					}
					else
					{
						hintsVisible = false;
					}
				}
			}

			activeRows = cinematicState;
			requestState(4);
			loadGame(true, false, false);
			completions = GameState.completions;
			attempts = GameState.attempts;
		}
		if(position == 2)
		{
			resetCanvas(0);
			repaintArea(0, 0, 176, 204);
		}
	}
	private void runDialogScreen(int action) throws Exception
	{
		if(action == 0)
		{
			buildMenu(2, optionMenuItems, 4);
			removeItem(86, true);
			removeItem(81, true);
			addTouchRegion(0, 0, 176, 204, 213);
			// Regions start above centre by 12 per visible item and are spaced 44 apart. With two
			// items, y starts at 78.
			int y = 102 - computeLayoutCount(menuPage, shownMenuPage) * 12;
			for(int i = 0; i < computeLayoutCount(menuPage, shownMenuPage); i++)
				addTouchRegion(88, y + i * 44, 140, 25, cursorOffset + i);
			addTouchRegion(0, 164, 50, 40, 202);
			// dialogResult 2 is set when runStageSelect returns to screen 16, so the cursor starts
			// on the second item. It is then reset to 1.
			if(dialogResult != 2)
				cursor = 0;
			else
				cursor = 1;
			dialogResult = 1;
			setMode(2, 0, false);
			shownMenuPage = menuPage;
			if(dialogSprite == null)
				dialogSprite = new Sprite(sprites[114], 0, 0);
			menuState = 1;
			blinkPhase = 0;
			needsPaint = true;
			backdropDrawn = false;
		}
		if(action == 3)
			itemPositions[2] = cursor;
		if(action == 1)
		{
			moveSelection();
			int k = getKeyCommand();
			// Touch ids 0..3 pick a menu item. Items with the top bit of itemBuffer set are not
			// selectable this way.
			if(fireHeld && activeRegion != null && activeRegion.actionId > -1 && activeRegion.actionId < 4 && !optionChosen && (itemBuffer[activeRegion.actionId] & 0x80000000) != Integer.MIN_VALUE)
			{
				optionChosen = true;
				cursor = activeRegion.actionId;
				activeLayer = new Sprite(sprites[114], 0, 0);
				activeLayer.setAnim(3, 1);
				clearInputLatches();
				if(cursor != 210)
					k = 5;
			}
			else if(fireHeld && activeRegion != null && activeRegion.actionId == 202 && !dialogOpen)
			{
				dialogOpen = true;
				dialogSprite.setAnim(6, 1);
				clearInputLatches();
			}
			if(dialogOpen)
				dialogSprite.update(animFrame);
			if(cursor >= 0 && (k == 18 || k == 11 || k == 5))
			{
				// The low 28 bits of an item hold its text id. The top bit is masked off before
				// comparing.
				if((itemBuffer[cursor] & 0xFFFFFFF) == 29)
				{
					hintsVisible = !hintsVisible;
					if(hintsVisible)
						changeScreen(9);
					else
						resumeGame();
					clearInputLatches();
					needsRedraw = true;
				}
				else if((itemBuffer[cursor] & 0xFFFFFFF) == 79)
				{
					cameraMode = 4;
					nextState = 20;
					changeScreen(9);
				}
			}
			else if(k == 19)
			{
				dialogOpen = false;
				dialogSprite = null;
				cameraMode = 4;
				nextState = 15;
				changeScreen(10);
			}
			updateMenu(true);
		}
		if(action == 2 && (needsPaint || forceRedraw))
		{
			if(!backdropDrawn)
			{
				Graphics graphics_t = screenGraphics;
				screenGraphics = offscreen;
				if(sprites[0] != null)
				{
					sprites[0].draw(screenGraphics, 143, 88, 102, 0);
					drawTitleBar(78, 0);
				}
				screenGraphics = graphics_t;
				backdropDrawn = true;
			}
			drawList(117);
			drawBackdrop(0, 0, 176, 204);
		}
	}
	private static void runHelpScreen(int action) throws Exception
	{
		if(action == 0)
		{
			setMode(-1, -1, false);
			if(confirmPending)
				Popup.reopen();
			else
				Popup.open(getText(36), 0);
		}
		if(action == 3)
		{
			confirmPending = false;
			requestState(6);
		}
		if(action == 1)
		{
			int selectedOption = getKeyCommand();
			int chosenCard = 0;
			// Direction and digit commands that mean the same move map to the same card. No key
			// gives 0.
			switch(selectedOption)
			{
				case 1:
				case 8:
					chosenCard = 21;
					break;

				case 2:
				case 14:
					chosenCard = 32;
					break;

				case 3:
				case 10:
					chosenCard = 23;
					break;

				case 4:
				case 12:
					chosenCard = 24;
					break;

				case 5:
				case 11:
				case 18:
					chosenCard = 25;
					break;

				case 19:
					chosenCard = 26;
					break;

				default:
					break;
			}
			boolean turnComplete;
			if(turnComplete = Popup.checkAnswer(chosenCard))
			{
				confirmPending = false;
				requestState(6);
			}
		}
		if(action == 2)
		{
			Popup.draw(screenGraphics);
		}
		if(action == 4)
		{
			Popup.setActive(false);
		}
		if(action == 5)
		{
			Popup.setActive(true);
		}
	}

	GameCanvas(Object midletObject, Object displayObject)
	{
		super();
		instance = this;
		lastKeyPressed = -1;
		appStarted = true;
		midlet = (MIDlet)midletObject;
		display = (Display)displayObject;
		initSettings();
		initStorage();

		startTime2 = System.currentTimeMillis();
		lastFrameTime = startTime2;

		// Keycodes 50, 52, 54, 56 and 53 are the digit keys 2, 4, 6, 8 and 5. They map to commands
		// 8, 10, 12, 14 and 11, which the screens treat like the direction commands 1, 3, 4, 2 and
		// fire 5.
		setKeyMapping(false, 50, 8);
		setKeyMapping(false, 52, 10);
		setKeyMapping(false, 54, 12);
		setKeyMapping(false, 56, 14);
		setKeyMapping(false, 53, 11);
		reset();

		// The height is cut to 16 bits and sign-extended through short.
		screenHeight = (short)(((Displayable)this).getHeight() & 0xFFFF);
	}
	private void drawBottomBar() throws Exception
	{
		// Zeroing lastInputTime makes the next repeat check take the over-100 ms branch, so a
		// fresh key command fires at once.
		if(getKeyCommand() > 0)
			lastInputTime = 0L;
		renderState();
		screenHeight = (short)(((Displayable)this).getHeight() & 0xFFFF);
		// blank the strip below the 176x204 play area on taller screens
		if(screenHeight - 204 > 0)
		{
			screenGraphics.setColor(0);
			fillScreenRect(screenGraphics, 0, 204, 176, screenHeight - 204);
			fillRectOn(screenGraphics, 0, 204, 176, screenHeight - 204);
			// The play area is filled again after the strip.
			fillScreenRect(screenGraphics, 0, 0, 176, 204);
		}
	}
	private void refreshScreen() throws Exception
	{
		latchInputFlags();
		updateState();
	}
	/**
	 * Key auto-repeat. A call more than 100 ms after lastInputTime fires once and pushes
	 * lastInputTime 200 ms ahead. Calls made while it is still ahead see a negative delay and
	 * return false. Once it has passed, every call within 100 ms fires and moves lastInputTime to
	 * now. Example: first press at 1000 returns true and sets 1200. Calls until 1200 return false.
	 * From 1200 on, each frame returns true. A gap over 100 ms restarts the 200 ms hold.
	 */
	public static boolean checkLeftRepeat()
	{
		long delay = System.currentTimeMillis() - lastInputTime;
		if(isKeyDown(10) || isKeyDown(3))
			if(delay < 0L)
				return false;
			else
			if(delay >= 0L && delay <= 100L)
			{
				lastInputTime = System.currentTimeMillis();
				return true;
			} else
			if(delay > 100L)
			{
				lastInputTime = System.currentTimeMillis() + 200L;
				return true;
			}
		return false;
	}
	/**
	 * Same repeat timing as checkLeftRepeat, for commands 12 and 4.
	 */
	public static boolean checkRightRepeat()
	{
		long delay = System.currentTimeMillis() - lastInputTime;
		if(isKeyDown(12) || isKeyDown(4))
			if(delay < 0L)
				return false;
			else
			if(delay >= 0L && delay <= 100L)
			{
				lastInputTime = System.currentTimeMillis();
				return true;
			} else
			if(delay > 100L)
			{
				lastInputTime = System.currentTimeMillis() + 200L;
				return true;
			}
		return false;
	}
	/**
	 * Same repeat timing as checkLeftRepeat, for commands 8 and 1.
	 */
	public static boolean checkUpRepeat()
	{
		long delay = System.currentTimeMillis() - lastInputTime;
		if(isKeyDown(8) || isKeyDown(1))
			if(delay < 0L)
				return false;
			else
			if(delay >= 0L && delay <= 100L)
			{
				lastInputTime = System.currentTimeMillis();
				return true;
			} else
			if(delay > 100L)
			{
				lastInputTime = System.currentTimeMillis() + 200L;
				return true;
			}
		return false;
	}
	/**
	 * Same repeat timing as checkLeftRepeat, for commands 14 and 2.
	 */
	public static boolean checkDownRepeat()
	{
		long delay = System.currentTimeMillis() - lastInputTime;
		if(isKeyDown(14) || isKeyDown(2))
			if(delay < 0L)
				return false;
			else
			if(delay >= 0L && delay <= 100L)
			{
				lastInputTime = System.currentTimeMillis();
				return true;
			} else
			if(delay > 100L)
			{
				lastInputTime = System.currentTimeMillis() + 200L;
				return true;
			}
		return false;
	}
	public final void hideNotify()
	{
		// Saved state is applied before input is released, so it is not lost when the canvas is
		// hidden.
		if(hasSavedState())
		{
			resumeGame();
			if(savedState >= 0)
				gameStarted = true;
		}
		// Input is released here so no key stays latched while the canvas is hidden.
		releaseInput();
		dispatchMessage(5);
	}
	public final void showNotify()
	{
		resumeGame();
		if(savedState >= 0)
			gameStarted = true;
		GameCanvas canvas = this;
		onShow();
		dispatchMessage(4);
		// The saved state is resent on return unless the screen, phase or scene is one of those
		// listed.
		if(gameStarted && screenId2 != 15 && screenId2 != 4 && screenId2 != 21 && GameState.phase != 2 && currentScene != 105)
			sendCommand(savedState, true);
		// runOptionsScreen reads commandArg as the answer. 0 turns hints on.
		if(screenId2 == 3)
			commandArg = 0;
		else
			commandArg = 1;
		if(inputBlocked)
			SaveData.choice = 2;
		GameState.flipFlag = false;
		GameState.selectedOption = true;
		GameState.confirmed = true;
	}
	/**
	 * background is the cached image at Sprite.cacheSlot, and offscreen draws into that same
	 * image. Anything composed through offscreen shows up on the next drawImage(background, ...).
	 * The image is 192x208, larger than the 176x204 play area.
	 */
	public static void initBuffers()
	{
		if(Sprite.imageCache == null)
		{
			Sprite.imageCache = new Image[5][1];
			Sprite.imageGraphics = new Graphics[5][1];
			Sprite.imageCache[Sprite.cacheSlot][0] = Image.createImage(192, 208);
			Sprite.imageGraphics[Sprite.cacheSlot][0] = Sprite.imageCache[Sprite.cacheSlot][0].getGraphics();
		}
		if(background == null)
		{
			background = Sprite.imageCache[Sprite.cacheSlot][0];
			offscreen = background.getGraphics();
		}
	}
}
