import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas whose state is kept entirely in static fields. Each screen is a handler that
 * takes a phase number.
 */
public final class GameCanvas extends FullCanvas implements InputHandler, Runnable {
  public static int frameCounter;
  public static int screenId2;
  public static int animTick2;
  public static Sprite mainScreen;
  public static Sprite bgSprite;
  public static Sprite activeLayer;
  public static Sprite dialogSprite;
  public static Sprite cachedLayer;
  public static Sprite footer;
  static final String[] lvlNames;
  public static final int[] gameLayout;
  public static final int[] levelSelectLayout;
  public static int[] activeRows;
  public static int pendingAction;
  public static int stateArg;
  public static int stateCounter;
  public static int selectedLevel;
  public static final int[] mainMenuItems;
  public static final int[] pauseMenuItems;
  public static final int[] settingsMenuItems;
  /**
   * Slot 0 holds the main menu scroll offset; slot 2 the settings or level cursor; slot 3 the
   * pause menu cursor.
   */
  public static int[] itemPositions;
  /**
   * Each entry holds an item id in its low 28 bits, and its high bit marks the item as disabled.
   */
  public static int[] itemBuffer;
  public static int cursor;
  public static int cursorOffset;
  public static int savedCursor;
  public static int savedCursorOffset;
  public static int itemCount;
  public static int lastPageCount;
  public static int transitionMode;
  static boolean needsRedraw;
  public static boolean loadingDone;
  public static boolean menuDirty;
  public static int phase;
  public static int lastCommand2;
  public static String statusText;
  public static int commandArg;
  public static boolean hasBonus;
  public static boolean levelLocked;
  static byte[] rawData;
  static int elapsedTicks;
  static boolean dialogOpen2;
  public static boolean hintsVisible;
  public static int coinCount;
  public static boolean musicOn;
  public static int fadeLevel;
  public static int activeSlot;
  public static int initStage;
  public static int currentScene;
  public static int cameraX;
  public static int cameraY;
  public static boolean flipFlag;
  public static boolean cheatActive;
  public static boolean buttonReady;
  public static boolean fireHeld;
  public static boolean optionChosen;
  public static boolean dialogOpen;
  public static boolean inMenu;
  public static boolean exitRequested;
  static Button activeRegion;
  public static int pageNumber;
  public static boolean listMode;
  public static int savedState;
  public static int currentPage;
  static boolean dialogActive;
  static int bannerOffsetA;
  static int bannerOffsetB;
  public static Sprite dialogSprite2;
  private static boolean backdropDrawn;
  public static int dialogResult;
  public static boolean pauseFlag;
  public static Sprite2[] sprites;
  public static int menuState;
  public static int blinkPhase;
  public static boolean needsPaint;
  public static boolean busy2;
  public static boolean confirmPending;
  static Graphics offscreen;
  public static Graphics screenGraphics = null;
  static boolean forceRedraw;
  static int animFrame;

  // Screen handlers: phase 0 enters the screen, 1 updates it, 2 paints it, 3 leaves it.
  private void runMainMenu(int phase) throws Exception {
    int key;
    if (phase == 0) {
      resetInput();
      // The cursor is hidden while the list is rebuilt, then restored from savedCursor once the
      // items are final.
      cursor = -1;
      sprites[113] = null;
      loadGame(false, false, false);
      if (cheatActive) flipFlag = true;
      if (sprites[115] == null) {
        loadRegion("/4");
        sprites[115] = createSpriteBasic(2,1,false,false);
        loadAssets();
      } 
      setItemList(0,mainMenuItems,3);
      if (!hasBonus) removeItem(95, true); 
      removeItem(70, true);
      if (!flipFlag) {
        removeItem(122, true);
        removeItem(97, true);
      } 
      // The replacement values keep 72 and 75 in their low 28 bits, so the selection code below
      // still matches them by id.
      if (Dialog.isOpen()) { replaceItem(72, 1610612808); } else { removeItem(72, true); }
      if (!Dialog.isWaiting()) { removeItem(75, true); } else { replaceItem(75, 536870987); }
      switchScene(-1, 0, false);
      menuState = 1;
      blinkPhase = 0;
      needsPaint = true;
      sendCommand(0, true);
      DialogScript.savedBuffer = null;
      DialogScript.savedText = null;
      DialogScript.pausedBuffer = null;
      DialogScript.pausedText = null;
      cursor = savedCursor;
      cursorOffset = savedCursorOffset;
    } 
    // itemPositions slot 0 keeps the main menu scroll offset across visits.
    if (phase == 3) itemPositions[0] = cursorOffset;
    if (phase == 1) {
      if (menuDirty) {
        menuDirty = false;
        blinkPhase = 0;
        menuState = 1;
        // menuDirty reports the answer to a prompt opened below with code 39 or 424. Only
        // commandArg 0 acts on it.
        if (lastCommand2 == 39 && commandArg == 0) {
          exitGame();
          return;
        } 
        if (lastCommand2 == 424 && commandArg == 0) {
          hasBonus = false;
          levelLocked = false;
          resetGame();
          updateSession(false);
          pendingAction = 18;
          activeRows = gameLayout;
          requestState(4);
          flipFlag = false;
        } 
      } else {
        moveSelection();
        updateSelection();
        if (mainScreen != null) {
          mainScreen.moveTo(88, 104);
          mainScreen.update(animFrame);
        } 
        if (bgSprite != null) {
          bgSprite.moveTo(88, 194);
          bgSprite.update(animFrame);
        } 
        key = pollInput();
        if (cursor >= 0 && (key == 18 || key == 11 || key == 5)) {
          // the low 28 bits of an entry hold the item id
          if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 64) {
            // With hasBonus set, starting over first asks for confirmation, and the reset happens
            // when the 424 answer arrives. Without it, the reset happens at once.
            if (hasBonus) {
              transitionMode = 2;
              itemPositions[0] = cursorOffset;
              setTitleFromCode(424, 1, true);
            } else {
              transitionMode = 1;
              pendingAction = 18;
              activeRows = gameLayout;
              flipFlag = false;
              resetGame();
              hasBonus = false;
              levelLocked = false;
              updateSession(false);
            } 
          } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 95) {
            transitionMode = 1;
            pendingAction = 18;
            activeRows = gameLayout;
            flipFlag = false;
            resetGame();
            dialogOpen2 = true;
            loadGame(false, true, false);
          } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 122) {
            transitionMode = 4;
            pendingAction = 11;
            buttonReady = false;
          } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 97) {
            transitionMode = 4;
            pendingAction = 8;
            buttonReady = true;
            flipFlag = false;
          } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 72 || (itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 73 || (itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 74) {
            transitionMode = 4;
            pendingAction = 21;
            cancelCommand();
            confirmPending = false;
          } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 75) {
            transitionMode = 4;
            pendingAction = 21;
            cancelCommand();
            confirmPending = true;
          } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 78) {
            transitionMode = 4;
            pendingAction = 10;
            pauseFlag = false;
            itemPositions[2] = 0;
          } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 83) {
            transitionMode = 2;
            itemPositions[0] = cursorOffset;
            setTitleFromCode(39, 1, true);
          } 
          // Saved on every select press so that returning to this menu puts the cursor back where
          // it was.
          savedCursor = cursor;
          savedCursorOffset = cursorOffset;
        } 
      } 
      updateMenu(true);
    } 
    if (phase == 2) {
      // While the 424 prompt has been answered with commandArg 0, the menu is not repainted under
      // it.
      if (lastCommand2 != 424 || commandArg != 0) {
        if (!busy2) needsPaint = true; 
        if (needsPaint || forceRedraw) {
          drawBackground();
          if (!loadingDone) {
            drawList(117);
            // The item blinks: it is cleared for ticks 0 to 4 of every 10-tick cycle. It applies
            // only to the first two items, or the first three when hasBonus is set.
            if (animTick2 % 10 < 5 && !busy2 && Dialog.isOpen() && cursorOffset < (hasBonus ? 3 : 2)) {
              clearRegion(0, 0, 176, 204);
            } 
          } 
        } 
      } 
    } 
  }


  private static void runLevelSelect2(int phase) throws Exception {
    int key;
    if (phase == 0) {
      cursor = 0;
      switchScene(2, 0, false);
      menuState = 1;
      blinkPhase = 0;
      needsPaint = true;
      needsRedraw = true;
      clearSaveBuffer();
    } 
    if (phase == 3) itemPositions[2] = cursor; 
    if (phase == 1) {
      key = pollInput();
      // A tap on a level row selects it directly, faked as select key 5. Region indexes outside
      // the level count are ignored.
      if (fireHeld && activeRegion != null && activeRegion.index < lvlNames.length) {
        cursor = activeRegion.index;
        resetInput();
        key = 5;
        cancelCommand();
      } 
      if (key == 8 || key == 1) {
        // Adding the length before the modulo keeps the result non-negative, so moving up from row
        // 0 wraps to the last row; with 3 levels, 0 becomes 2.
        cursor = (cursor - 1 + lvlNames.length) % lvlNames.length;
        needsRedraw = true;
      } 
      if (key == 14 || key == 2) {
        cursor = (cursor + 1) % lvlNames.length;
        needsRedraw = true;
      } 
      if (key == 18 || key == 11 || key == 5) {
        if (cursor >= 0) {
          selectedLevel = cursor;
          currentScene = 101;
          prepareLevel();
          resetLevelData();
          cameraX = 0;
          cameraY = 0;
          activeRows = gameLayout;
          pendingAction = 18;
          requestState(4);
        } 
      } else if (key == 19) {
        transitionMode = 4;
        pendingAction = 6;
      } 
      updateMenu(true);
    } 
    if (phase == 2) {
      drawBackground();
      if (needsRedraw) {
        clearRegion(0, 0, 176, 204);
        sprites[118].drawText(screenGraphics, getText(78), 88, 30, 17);
        // Rows are 24 pixels apart, so this centres the list on y 117; with 4 levels the first row
        // sits at 69.
        int top = 117 - lvlNames.length * 12;
        sprites[118].setFrame(0);
        for (int row = 0; row < lvlNames.length; row++) {
          if (row == cursor) {
            screenGraphics.setColor(16711680);
            screenGraphics.fillRect(48, top + row * 24 + 0, 80, 20);
          } 
          // Labels are numbered from 1 although cursor and selectedLevel start at 0.
          sprites[118].drawText(screenGraphics, (new StringBuffer()).append(getText(46)).append(row + 1).toString().toUpperCase(), 88, top + row * 24, 17);
        } 
        needsPaint = false;
        needsRedraw = false;
      } 
    } 
  }


  private static void runPageSetup(int phase) throws Exception {
    int key;
    if (phase == 0) {
      switchScene(2, 0, false);
      clearTouchRegions();
      // Regions 202 and 201 are the bottom-left and bottom-right corners; ids 0 to 3 form a
      // two-by-two grid.
      addTouchRegion(0, 164, 50, 40, 202);
      addTouchRegion(126, 164, 50, 40, 201);
      addTouchRegion(175, 35, 37, 37, 0);
      addTouchRegion(220, 35, 37, 37, 1);
      addTouchRegion(175, 85, 37, 37, 2);
      addTouchRegion(220, 85, 37, 37, 3);
      menuState = 1;
      blinkPhase = 0;
      needsPaint = true;
      pageNumber = 1;
      listMode = true;
      needsRedraw = true;
    } 
    if (phase == 1) {
      // listMode selects whether the tens or the units digit is edited
      if ((key = pollInput()) == 10 || key == 3 || key == 12 || key == 4) {
        // Any of these four keys swaps between editing the tens digit and the units digit.
        listMode = !listMode;
        needsRedraw = true;
      } 
      if (key == 8 || key == 1) {
        if (listMode) {
          // The tens step is allowed only while the tens digit of the zero-based index is below
          // that of the last entry in InputHandler.menuItems; with 25 entries, 5 becomes 15 and 15
          // becomes 25.
          if ((pageNumber - 1) / 10 < (InputHandler.menuItems.length - 1) / 10) pageNumber += 10; 
        } else if (pageNumber - 1 < InputHandler.menuItems.length - 1) {
          pageNumber++;
        } 
        needsRedraw = true;
      } 
      if (key == 14 || key == 2) {
        if (listMode) {
          if (pageNumber / 10 > 0) pageNumber -= 10; 
        } else if (pageNumber - 1 > 0) {
          pageNumber--;
        } 
        needsRedraw = true;
      } 
      if (key == 18 || key == 11 || key == 5) {
        transitionMode = 1;
        pendingAction = 18;
        activeRows = levelSelectLayout;
        // pageNumber is one-based on screen, so the level index passed here is one lower.
        GameScene.enterLevel(pageNumber - 1, null, null);
        setState(102);
      } else if (key == 19) {
        transitionMode = 4;
        pendingAction = 6;
      } 
      updateMenu(true);
    } 
    if (phase == 2) {
      drawBackground();
      if (needsRedraw) {
        sprites[118].drawText(screenGraphics, getText(122), 88, 30, 3);
        if (listMode) {
          // The arrows sit above and below the tens digit at x 91, or the units digit at x 112 in
          // the other branch.
          fillTriangleOnScreen(91, 44, 88, 51, 95, 51);
          fillTriangleOnScreen(91, 90, 88, 82, 95, 82);
        } else {
          fillTriangleOnScreen(112, 44, 109, 51, 116, 51);
          fillTriangleOnScreen(112, 90, 109, 82, 116, 82);
        } 
        sprites[118].drawText(screenGraphics, (new StringBuffer()).append(getText(123)).append("  ").append(pageNumber / 10).append("   ").append(pageNumber % 10).toString(), 88, 68, 3);
        // Each page has its own text, starting at text 287 for page 1.
        sprites[118].drawText(screenGraphics, getText(287 + (pageNumber - 1)), 88, 136, 3);
        needsRedraw = false;
      } 
      clearRegion(0, 0, 176, 204);
    } 
  }


  private static void runInfoScreen(int phase) throws Exception {
    if (phase == 0) {
      // The sprite is loaded from "/7" only the first time and kept in sprites[0] afterwards.
      if (sprites[0] == null) {
        loadRegion("/7");
        sprites[0] = createSpriteBasic(0,1,true,false);
        loadAssets();
      } 
      switchScene(2, 0, false);
      menuState = 1;
      blinkPhase = 0;
      needsPaint = true;
    } 
    if (phase == 1) {
      int key = pollInput();
      // Regions 355 and 356 both lead to action 12. Key 19 or region 202 go back to action 6.
      if (fireHeld && activeRegion != null && activeRegion.index == 355) {
        transitionMode = 4;
        pendingAction = 12;
      } else if (fireHeld && activeRegion != null && activeRegion.index == 356) {
        transitionMode = 4;
        pendingAction = 12;
      } else if (key == 19 || fireHeld && activeRegion != null && activeRegion.index == 202) {
        transitionMode = 4;
        pendingAction = 6;
      } 
      updateMenu(true);
    } 
    if (phase == 2 && (needsPaint || forceRedraw)) {
      if (sprites[0] != null) {
        sprites[0].drawAt(screenGraphics, 143, 88, 102, 0);
        drawTitleBar(70, 0);
      } 
      sprites[0].drawAt(screenGraphics, 171, 7, 57, 0);
      drawSpriteText(118, 1, getText(66), 35, 74, 3);
      if (hasBonus) {
        // Text ids step by two for each value of rawData[8]; a value of 1 gives text 108.
        drawSpriteText(117, 0, getText(106 + rawData[8] * 2), 84, 74, 3);
        drawSpriteText(117, 0, getText(68), 148, 68, 3);
        StringBuffer stringBuffer;
        (stringBuffer = new StringBuffer()).append(currentPage);
        stringBuffer.append("/");
        stringBuffer.append(savedState);
        drawSpriteText(117, 0, stringBuffer.toString(), 148, 77, 3);
      } 
      needsPaint = false;
    } 
  }

  private void runMapScreen(int phase) throws Exception {
    int key;

    if (phase == 0) {
      setItemList(2, settingsMenuItems, 4);
      if (!hasBonus) removeItem(86, false); 
      switchScene(2, 0, false);
      menuState = 1;
      blinkPhase = 0;
      if (dialogSprite == null) dialogSprite = new Sprite(sprites[114], 0, 0); 
      needsPaint = true;
    } 
    if (phase == 3) itemPositions[2] = cursor; 
    if (phase == 1) {
      if (dialogActive) {
        dialogSprite2.update(animFrame);
        if (pollInput() == 11 || pollInput() == 5) {
          dispatchMessage(0);
          dialogActive = false;
          dialogSprite2 = null;
          resetLayout();
        } 
      } else if (menuDirty) {
        menuDirty = false;
        blinkPhase = 0;
        menuState = 1;
        // Code 89 is the prompt opened by item 86. Answering with commandArg 0 switches this
        // screen into the dialog mode handled above.
        if (lastCommand2 == 89 && commandArg == 0) {
          resetScripts();
          dialogActive = true;
          dialogSprite2 = new Sprite(sprites[0], 0, 0);
          dialogSprite2.setOffset(32, -1);
          dialogSprite2.moveTo(146, 110);
          clearTouchRegions();
          switchScene(-1, -1, false);
          needsPaint = true;
          fireHeld = false;
        } 
      } else {
        updateSelection();
        // the high bit marks a disabled item, which the cursor skips
        if ((itemBuffer[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE) if (isKeyPressed(8) || isKeyPressed(1)) { cursor--; } else { cursor++; }
         if (mainScreen != null) {
          mainScreen.moveTo(88, 50);
          mainScreen.update(animFrame);
        } 
        if (bgSprite != null) {
          bgSprite.moveTo(88, 176);
          bgSprite.update(animFrame);
        } 
        key = pollInput();
        if (fireHeld && activeRegion != null && activeRegion.index > -1 && activeRegion.index < 4 && !optionChosen && (itemBuffer[activeRegion.index] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
          optionChosen = true;
          cursor = activeRegion.index;
          activeLayer = new Sprite(sprites[114], 0, 0);
          activeLayer.setOffset(3, 1);
          resetInput();
          // A tap on an enabled item is turned into a select key press so it runs through the same
          // branch as the keypad.
          if (cursor != 210) key = 5; 
        } else if (fireHeld && activeRegion != null && activeRegion.index == 202 && !dialogOpen) {
          dialogOpen = true;
          dialogSprite.setOffset(6, 1);
          resetInput();
        } 
        if (dialogOpen) dialogSprite.update(animFrame); 
        if (cursor >= 0 && (key == 18 || key == 11 || key == 5)) {
          if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 86) {
            transitionMode = 2;
            setTitleFromCode(89, 1, true);
          } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 29) {
            // The toggle starts or cancels command 0 and stays on this screen.
            hintsVisible = !hintsVisible;
            if (hintsVisible) sendCommand(0, true); else
              cancelCommand(); 
            resetInput();
            needsRedraw = true;
          } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 79) {
            transitionMode = 4;
            pendingAction = 20;
          } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 81) {
            transitionMode = 4;
            pendingAction = 19;
            inMenu = false;
          } 
        } else if (key == 19) {
          dialogOpen = false;
          // Dropped on leaving so phase 0 builds a fresh sprite next time.
          dialogSprite = null;
          transitionMode = 4;
          pendingAction = 6;
        } 
      } 
      updateMenu(true);
    } 
    if (phase == 2 && (needsPaint || forceRedraw))
      if (dialogActive) {
        sprites[0].drawAt(screenGraphics, 143, 88, 102, 0);
        sprites[0].drawAt(screenGraphics, 194, 88, 102, 0);
        drawSpriteText(118, 0, getText(90), 88, 102, 17);
        sprites[114].drawAt(screenGraphics, 14, 88, 102 - bannerOffsetA, 0);
        sprites[114].drawAt(screenGraphics, 15, 88, 102 + bannerOffsetB, 0);
        dialogSprite2.paint();
      } else {
        if (needsRedraw && sprites[0] != null) {
          sprites[0].drawAt(offscreen, 143, 88, 102, 0);
          drawTitleBar(78, 0);
        } 
        drawList(117);
        clearRegion(0, 0, 176, 204);
      }  
  }

  private void runOptionsScreen2(int phase) throws Exception {
    int key;
    if (phase == 0) {
      setItemList(3, pauseMenuItems, 4);
      switchScene(-1, 0, false);
      // A dialogResult of 1 opens the menu on the second item. It is cleared so it affects only
      // this entry.
      if (dialogResult == 1) { cursor = 1; } else { cursor = 0; }
       dialogResult = 0;
      menuState = 1;
      blinkPhase = 0;
      needsPaint = true;
      // Cleared on each entry so the backdrop is drawn again once per visit.
      backdropDrawn = false;
    } 
    if (phase == 3) {
      itemPositions[3] = cursor;
      // Makes the game scene repaint fully after the pause menu closes.
      GameScene.needsRedraw = true;
    } 
    if (phase == 1) {
      if (menuDirty) {
        blinkPhase = 0;
        menuState = 1;
        return;
      } 
      updateSelection();
      if (mainScreen != null) {
        mainScreen.moveTo(88, 50);
        mainScreen.update(animFrame);
      } 
      if (bgSprite != null) {
        bgSprite.moveTo(88, 176);
        bgSprite.update(animFrame);
      } 
      key = pollInput();
      if (fireHeld && activeRegion != null && activeRegion.index > -1 && activeRegion.index < 4 && !optionChosen) {
        optionChosen = true;
        cursor = activeRegion.index;
        activeLayer = new Sprite(sprites[114], 0, 0);
        activeLayer.setOffset(3, 1);
        resetInput();
        key = 5;
      } 
      if (cursor >= 0 && (key == 18 || key == 11 || key == 5)) {
        // Once a leave transition is pending, further selections are ignored so the action is not
        // queued twice.
        if (transitionMode == 4)
          return; 
        triggerEffect(9);
        if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 96) {
          exitRequested = true;
          transitionMode = 4;
          pendingAction = 18;
          // Resuming resends coinCount only while music is on.
          if (musicOn) sendCommand(coinCount, true); 
          Sprite.setGroupEnabled(0);
          Sprite.setGroupEnabled(1);
        } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 78) {
          transitionMode = 4;
          pendingAction = 16;
        } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 61) {
          transitionMode = 2;
          pauseFlag = false;
          setTitleFromCode(98, 1, true);
        } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 83) {
          transitionMode = 2;
          pauseFlag = false;
          setTitleFromCode(39, 1, true);
        } 
      } 
      updateMenu(true);
    } 
    if (phase == 2) {
      if (menuDirty) {
        menuDirty = false;
        return;
      } 
      if (!backdropDrawn) {
        // draw the backdrop once into the offscreen buffer
        Graphics graphics = screenGraphics;
        screenGraphics = offscreen;
        if (sprites[0] != null) sprites[0].drawAt(screenGraphics, 143, 88, 102, 0); 
        screenGraphics = graphics;
        backdropDrawn = true;
      } 
      if (!loadingDone) {
        if (sprites[0] != null) drawTitleBar(94, 0); 
        drawList(117);
        clearRegion(0, 0, 176, 204);
      } 
    } 
    // Phases 4 and 5 clear and set pauseFlag for this screen only.
    if (phase == 4) pauseFlag = false; 
    if (phase == 5) pauseFlag = true;
  }

}
