import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements InputHandler, Runnable {
  public static int currentScreen;
  public static boolean isPaused;
  public static int frame;
  public static Sprite bgSprite;
  public static Sprite cachedLayer;
  public static Sprite highlightSprite;
  public static Sprite footer;
  public static final int[] introState;
  public static final int[] cinematicState;
  static final String[] languageCodes;
  public static final int[] gameLayout;
  public static int[] activeRows;
  public static int nextScreenId;
  public static int pendingAction;
  public static int assetsLoaded;
  public static boolean soundEnabled;
  public static boolean finished;
  public static boolean hasMultiTrack;
  public static int trackStep;
  public static int spawnCounter;
  public static int difficulty;
  static byte[] dataBuffer;
  public static int[] valueTable;
  public static int phase;
  public static int selection;
  public static int cursorOffset;
  public static int frameDelay;
  public static int scrollOffset;
  public static int noticeState;
  static boolean needsRedraw;
  public static int tickCount;
  public static boolean hintsVisible;
  public static int actorCount;
  static int commandCount;
  public static int trackFlags;
  public static Unit[] actors;
  static byte[] levelData;
  public static int currentScene;
  public static int savedScene;
  public static int lastInput;
  public static int bestScore;
  public static byte[][][] cinematicTracks;
  public static short[] cinematicIds;
  public static short[] cinematicLengths;
  public static short[] cinematicPositions;
  public static byte[] cinematicStates;
  public static boolean cinematicPlaying;
  public static int cameraMinX;
  public static int cameraMaxX;
  public static int cameraMinY;
  public static int cameraMaxY;
  public static boolean cameraSnap;
  public static int cameraX;
  public static int cameraY;
  public static int cameraTargetX;
  public static int cameraTargetY;
  public static int cameraStepX;
  public static int cameraStepY;
  public static int cameraState;
  public static int cameraReturnX;
  public static int cameraReturnY;
  public static int cameraDelay;
  public static boolean cameraLocked;
  public static final int[] cheatCodeA;
  public static final int[] cheatCodeB;
  public static final int[] cheatCodeC;
  public static int codeIndexA;
  public static int codeIndexB;
  public static int codeIndexC;
  public static boolean cheatActive;
  public static boolean cheatUnlocked;
  public static boolean pointerPressedLatched;
  public static boolean pointerDraggedLatched;
  public static boolean pointerReleasedLatched;
  public static boolean pointerPressedFlag;
  public static boolean pointerDraggedFlag;
  public static boolean pointerReleasedFlag;
  static Vector touchRegions;
  static Button activeRegion;
  public static boolean pointerDown;
  static int touchX;
  static int touchY;
  static int pressX;
  static int pressY;
  public static int animFrame2;
  static int barLevel;
  public static int langIndex;
  public static boolean pauseFlag;
  public static Image[] images;
  public static Sprite2[] sprites;
  public static Unit cameraTarget;
  public static String currentText;
  public static int menuState;
  public static int textAnimPhase;
  public static short[] textWidths;
  public static boolean splashDirty;
  static Image background;
  static Graphics offscreen;
  public static Graphics screenGraphics = null;
  static boolean forceRedraw;

  // Parses the packed cinematic table: per cinematic an id, a list of tracks and their keyframes.
  private static void loadCinematics(byte[] data) {
    // The packed layout is a signed count byte, then per cinematic a short id, a track-count byte
    // and two skipped bytes. Counts above 127 read as negative and make the array allocation
    // throw.
    new StringBuffer().append("data.length = ").append(data.length);
    int offset = 0;
    offset++;
    short count = (short) data[0];
    cinematicTracks = new byte[count][][];
    cinematicIds = new short[count];
    cinematicLengths = new short[count];
    new StringBuffer().append("number_of_cinematics = ").append(count);
    for (int cinematic = 0; cinematic < count; cinematic++) {
      short lastTime = 0;
      short id = readShort(data, offset);
      offset += 2;
      cinematicIds[cinematic] = id;
      byte trackCount = data[offset++];
      offset += 2;
      cinematicTracks[cinematic] = new byte[trackCount][];
      new StringBuffer().append("number_of_tracks = ").append(trackCount);
      for (int track = 0; track < trackCount; track++) {
        int trackStart = offset;
        // Each track starts with a type byte and one ignored byte. Type 2 carries two more ignored
        // bytes. Type 3 carries a short bit index that is ORed into trackFlags, so flags build up
        // across every cinematic loaded.
        byte trackType = data[offset++];
        offset++;
        switch (trackType) {
          case 2:
            offset += 2;
            break;
          case 3:
            {
              short bit = readShort(data, offset);
              offset += 2;
              trackFlags = (int) (trackFlags | 1L << bit);
              break;
            }
          default:
            break;
        }
        short keyCount = readShort(data, offset);
        offset += 2;
        for (int key = 0; key < keyCount; key++) {
          short time = readShort(data, offset);
          offset += 2;
          // The cinematic's length is the largest key time seen in any of its tracks, not the last
          // key read.
          if (time > lastTime) {
            lastTime = time;
          }
          byte commandCountInKey = data[offset++];
          for (int command = 0; command < commandCountInKey; command++) {
            // Skip each command's parameters according to its opcode.
            switch (data[offset++] & 0xff) {
              case 11:
              case 12:
              case 21:
              case 31:
              case 41:
                offset += 2;
                break;
              case 22:
              case 42:
              case 103:
              case 104:
              case 105:
                offset++;
                continue;
              case 23:
              case 24:
              case 43:
              case 44:
                offset += 4;
                continue;
              case 32:
              case 102:
                offset += 2;
                continue;
              case 36:
                offset += 2;
              case 35:
              case 39:
                offset += 2;
              case 34:
              case 38:
                offset += 2;
                break;
              case 37:
                break;
              case 101:
                offset += 4;
                continue;
              default:
                continue;
            }
            offset += 2;
          }
        }
        int trackLength = offset - trackStart;
        // The copy keeps the track header and leaves two trailing zero bytes after the track data.
        cinematicTracks[cinematic][track] = new byte[trackLength + 2];
        System.arraycopy(data, trackStart, cinematicTracks[cinematic][track], 0, trackLength);
      }
      cinematicLengths[cinematic] = lastTime;
    }
    cinematicPositions = new short[count];
    for (int i = 0; i < cinematicPositions.length; i++) {
      // -1 marks a cinematic that has no playback position yet.
      cinematicPositions[i] = -1;
    }
    cinematicStates = new byte[count];
  }

  private static void unloadCinematics() {
    cinematicTracks = (byte[][][]) null;
    cinematicIds = null;
    cinematicLengths = null;
    cinematicStates = null;
    cinematicPlaying = false;
  }

  private static void updateCamera() {
    // State 0 eases toward the target, 1 jumps to it, 3 pans by cameraStep and 2 pans back to
    // cameraReturn. The early returns in states 2 and 3 skip the clamping and layer refresh below
    // for that frame.
    switch (cameraState) {
      case 0:
        {
          setCameraTarget(cameraTarget.posX, cameraTarget.posY);
          int deltaX = cameraTargetX - cameraX;
          int deltaY = cameraTargetY - cameraY;
          // Moves 8 px per frame on each axis and stops once within 8 px. The camera can therefore
          // rest up to 7 px off target instead of jittering around it.
          if (deltaX <= -8) {
            cameraStepX = -8;
          } else if (deltaX >= 8) {
            cameraStepX = 8;
          } else {
            cameraStepX = 0;
          }
          if (deltaY <= -8) {
            cameraStepY = -8;
          } else if (deltaY >= 8) {
            cameraStepY = 8;
          } else {
            cameraStepY = 0;
          }
          cameraX += cameraStepX;
          cameraY += cameraStepY;
          break;
        }
      case 1:
        if (!cameraLocked) {
          setCameraTarget(cameraTarget.posX, cameraTarget.posY);
          cameraStepX = cameraTargetX - cameraX;
          cameraStepY = cameraTargetY - cameraY;
          cameraX += cameraStepX;
          cameraY += cameraStepY;
        }
        break;
      case 2:
        {
          if (cameraSnap) {
            setCameraTarget(cameraTarget.posX, cameraTarget.posY);
            cameraStepX = 0;
            cameraStepY = cameraTargetY - cameraY;
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
            cameraSnap = false;
            cameraState = 0;
            break;
          }
          // While the hero's animation 11 runs, the pan back waits. Once it finishes, animation 9
          // is started.
          if (Unit.hero.animator.animation == 11) {
            if (!Unit.hero.animator.isDone()) {
              return;
            }
            Unit.hero.animator.play(9, -1);
          }
          if (cameraDelay > 0) {
            cameraDelay--;
            return;
          }
          boolean doneX = !(Math.abs(cameraX - cameraReturnX) >= 8 && cameraStepX != 0);
          boolean doneY = !(Math.abs(cameraY - cameraReturnY) >= 8 && cameraStepY != 0);
          if (doneX && doneY) {
            cameraState = 0;
            return;
          }
          if (!doneX) {
            cameraX += cameraStepX;
          }
          if (!doneY) {
            cameraY += cameraStepY;
          }
          break;
        }
      case 3:
        {
          // The outbound pan stops within 16 px of the target, or at once on an axis whose step is
          // 0.
          boolean doneX = !(Math.abs(cameraTargetX - cameraX) >= 16 && cameraStepX != 0);
          boolean doneY = !(Math.abs(cameraTargetY - cameraY) >= 16 && cameraStepY != 0);
          if (doneX && doneY) {
            // Reached the target: play the hero's reaction and pan back.
            Unit.hero.animator.play(11, 1);
            playSound(15);
            cameraDelay = 6;
            // Negating the steps makes the return pan retrace the outbound one at the same speed.
            // The pan starts after the 6-frame cameraDelay.
            cameraStepX = -cameraStepX;
            cameraStepY = -cameraStepY;
            cameraState = 2;
            return;
          }
          if (!doneX) {
            cameraX += cameraStepX;
          }
          if (!doneY) {
            cameraY += cameraStepY;
          }
          break;
        }
      default:
        break;
    }
    cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
    cameraY = clamp(cameraY, cameraMinY, cameraMaxY);
    Sprite.setLayerPosition(0, cameraX, cameraY);
    Sprite.setLayerPosition(3, cameraX, cameraY);
    Sprite.refreshLayer(0);
    Sprite.refreshLayer(1);
    Unit.updateAll(true);
  }

  private static int worldTouchX() {
    return cameraX + touchX;
  }

  private static int worldTouchY() {
    return cameraY + touchY;
  }

  // Centres the camera target on the given point, kept inside the camera bounds.
  static void setCameraTarget(int x, int y) {
    cameraTargetX = scaleCoord(x);
    cameraTargetY = scaleCoord(y);
    // 88 and 102 are half of the 176x204 screen, so the target point ends up centred.
    cameraTargetX -= 88;
    cameraTargetY -= 102;
    cameraTargetX = clamp(cameraTargetX, cameraMinX, cameraMaxX);
    cameraTargetY = clamp(cameraTargetY, cameraMinY, cameraMaxY);
  }

  private static int clamp(int value, int min, int max) {
    // If min exceeds max, max wins.
    return Math.min(Math.max(value, min), max);
  }

  private static boolean checkCheatCodes() {
    int key = readKey();
    // -1 means no key this frame and keeps every sequence's progress. One key can advance several
    // sequences, but the method returns on the first one completed. Resetting each index at its
    // sequence length keeps the array lookups in range.
    if (key == cheatCodeA[codeIndexA]) {
      codeIndexA++;
      if (codeIndexA == cheatCodeA.length) {
        codeIndexA = 0;
        // The toggle is overridden below, so this code always leaves cheatActive true.
        cheatActive = !cheatActive;
        noticeState = 2;
        setTitleText(getText(92));
        cheatUnlocked = true;
        cheatActive = true;
        return true;
      }
    } else if (key != -1) {
      codeIndexA = 0;
    }
    if (key == cheatCodeB[codeIndexB]) {
      codeIndexB++;
      if (codeIndexB == cheatCodeB.length) {
        codeIndexB = 0;
        noticeState = 2;
        setTitleText(getText(92));
        return true;
      }
    } else if (key != -1) {
      codeIndexB = 0;
    }
    if (key == cheatCodeC[codeIndexC]) {
      codeIndexC++;
      if (codeIndexC == cheatCodeC.length) {
        codeIndexC = 0;
        // Unlike the touch path below, the keyed third code toggles cheatActive and does not set
        // cheatUnlocked.
        cheatActive = !cheatActive;
        noticeState = 2;
        setTitleText(getText(92));
        return true;
      }
    } else if (key != -1) {
      codeIndexC = 0;
    }
    // The third code can also be entered by tapping touch regions.
    if (pointerReleasedLatched && activeRegion != null) {
      System.out.println(activeRegion.id);
      // Only regions 210 and 311 count as steps. Any other released region resets progress, and a
      // wrong step returns false without a further check.
      if (activeRegion.id != 210 && activeRegion.id != 311) {
        codeIndexC = 0;
      } else {
        if (activeRegion.id != cheatCodeC[codeIndexC]) {
          codeIndexC = 0;
          return false;
        }
        codeIndexC++;
        if (codeIndexC == cheatCodeC.length) {
          codeIndexC = 0;
          cheatUnlocked = true;
          cheatActive = true;
          noticeState = 2;
          setTitleText(getText(92));
          return true;
        }
      }
    }
    return false;
  }

  protected final void pointerPressed(int x, int y) {
    // On screen 21 all pointer input goes to TouchOverlay, and none of the flags or regions here
    // change.
    if (currentScreen == 21) {
      TouchOverlay.onPointerPressed(x, y);
      return;
    }
    pointerReleasedFlag = false;
    pointerDraggedFlag = false;
    pointerDown = true;
    pressX = x;
    pressY = y;
    touchX = x;
    touchY = y;
    handlePointerInput();
    // Regions are scanned from the last added, so a later region wins where regions overlap.
    for (int i = touchRegions.size() - 1; i >= 0; i--) {
      Button button = (Button) touchRegions.elementAt(i);
      if (Button.isHit()) {
        pointerPressedFlag = true;
        activeRegion = button;
        return;
      }
    }
  }

  protected final void pointerReleased(int x, int y) {
    if (currentScreen == 21) {
      TouchOverlay.onPointerReleased(x, y);
      return;
    }
    touchX = x;
    touchY = y;
    pointerPressedFlag = false;
    pointerDraggedFlag = false;
    pointerDown = false;
    pointerReleasedFlag = true;
    handlePointerInput();
    activeRegion = null;
    // activeRegion is cleared first, so it holds only a region hit by this release.
    int i = touchRegions.size() - 1;
    while (i >= 0) {
      Button button = (Button) touchRegions.elementAt(i);
      if (!Button.isHit()) {
        i--;
        continue;
      }
      activeRegion = button;
      // Touch regions map onto soft keys, directions and fire.
      if (button.id == 201) {
        // 50, 52, 54 and 56 are the number keys 2, 4, 6 and 8. Ids below 201 act as fire (-5).
        keyPressed(-6);
        keyReleased(-6);
        return;
      }
      if (button.id == 202) {
        keyPressed(-7);
        keyReleased(-7);
        return;
      }
      if (button.id == 203) {
        keyPressed(50);
        keyReleased(50);
        return;
      }
      if (button.id == 204) {
        keyPressed(56);
        keyReleased(56);
        return;
      }
      if (button.id == 205) {
        keyPressed(52);
        keyReleased(52);
        return;
      }
      if (button.id == 206) {
        keyPressed(54);
        keyReleased(54);
        return;
      }
      if (button.id < 201) {
        keyPressed(-5);
        keyReleased(-5);
        return;
      }
      // Hit regions with ids above 206 send no key but stay in activeRegion, which is how
      // checkCheatCodes sees ids 210 and 311.
      break;
    }
  }

  protected final void pointerDragged(int x, int y) {
    if (currentScreen == 21) {
      TouchOverlay.onPointerDragged(x, y);
      return;
    }
    pointerReleasedFlag = false;
    pointerDraggedFlag = true;
    // Unlike press and release, the drag handler runs before touchX/touchY are updated, so it sees
    // the previous position.
    handlePointerInput();
    touchX = x;
    touchY = y;
    for (int i = touchRegions.size() - 1; i >= 0; i--) {
      Button button = (Button) touchRegions.elementAt(i);
      if (Button.isHit()) {
        activeRegion = button;
        return;
      }
    }
  }

  public static void addTouchRegion(int x, int y, int width, int height, int id) {
    Button button = new Button(x, y, width, height, id);
    touchRegions.addElement(button);
    // Adding a region drops any active region, so a hit found before the change is not acted on.
    activeRegion = null;
  }

  private static void clearTouchRegionList() {
    touchRegions.removeAllElements();
    System.gc();
  }

  private static void removeTouchRegion(int x, int y, int width, int height) {
    // Only the most recently added region with matching bounds is removed. The id is ignored.
    for (int i = touchRegions.size() - 1; i >= 0; i--) {
      Button button = (Button) touchRegions.elementAt(i);
      if (button.x == x && button.y == y && button.width == width && button.height == height) {
        touchRegions.removeElementAt(i);
        return;
      }
    }
  }

  public static void clearTouchRegions() {
    clearTouchRegionList();
    if (currentScreen != 20) {
      // Screen 20 keeps its phase when its regions are cleared.
      phase = 0;
    }
    activeRegion = null;
  }

  public static void resetPointerState() {
    pointerReleasedLatched = false;
    pointerPressedLatched = false;
    pointerDraggedLatched = false;
    activeRegion = null;
  }

  private static void latchPointerState() {
    pointerReleasedLatched = pointerReleasedFlag;
    pointerPressedLatched = pointerPressedFlag;
    pointerDraggedLatched = pointerDraggedFlag;
    // Only the released flag is consumed. The pressed and dragged flags stay set until the next
    // pointer event changes them.
    pointerReleasedFlag = false;
  }

  private static void setupStage(int stage) throws Exception {
    if (stage == 0) {
      setCharsetName("UTF-8");
      images = new Image[2];
      sprites = new Sprite2[123];
      // Fixed capacities: 123 sprite slots and 1000 actors.
      actors = new Unit[1000];
      initSlotArrays();
      initSecondaryArrays();
      hintsVisible = false;
      pauseFlag = false;
      langIndex = languageIndexOf("EN");
    }
    if (stage == 1) {
      changeScreen(2);
    }
    if (stage == 4) {
      pauseFlag = false;
    }
    if (stage == 5) {
      pauseFlag = true;
    }
  }

  private static int languageIndexOf(String code) {
    // The codes are compared by reference, so only interned strings such as literals match. Any
    // other string, or an unknown code, gives 0. The indices do not follow listing order: TR is 11
    // and PL is 12.
    if (code == "EN")
      return 0;
    if (code == "DE")
      return 1;
    if (code == "FR")
      return 2;
    if (code == "IT")
      return 3;
    if (code == "ES")
      return 4;
    if (code == "BR")
      return 5;
    if (code == "PT")
      return 6;
    if (code == "JP")
      return 7;
    if (code == "CN")
      return 8;
    if (code == "KR")
      return 9;
    if (code == "RU")
      return 10;
    if (code == "PL")
      return 12;
    if (code == "TR")
      return 11;
    if (code == "CZ")
      return 13;
    if (code == "NL")
      return 14;
    return 0;
  }

  private static void loadStageImages(int stage) throws Exception {
    if (stage == 0) {
      selectResource("/4");
      sprites[112] = createSpriteBasic(0, 1, true, true);
      updateProgress();
      splashDirty = true;
    }
    // Stage 1 does nothing until frame passes 2000, which holds the splash on screen.
    if (stage == 1 && frame > 2000) {
      String res = "/" + getTextLabel(langIndex);
      loadEntryAt(res, 0);
      selectResource("/2");
      sprites[118] = createSpriteBasic(1, 15, false, false);
      sprites[116] = createSpriteBasic(0, 3, true, false);
      sprites[116].variant = 1;
      // 117 and 116 are the same object, so the variant and palette set on one apply to both.
      sprites[117] = sprites[116];
      sprites[117].variant = 1;
      short[] pal = (short[]) loadAsset(2);
      sprites[118].setPalette(pal);
      sprites[116].setPalette(pal);
      updateProgress();
      selectResource("/4");
      sprites[113] = createSpriteBasic(1, 1, false, false);
      sprites[114] = createSpriteBasic(3, 3, false, false);
      updateProgress();
      selectResource("/7");
      // The null checks reuse sprites that the intro screen may already have loaded.
      if (sprites[1] == null)
        sprites[1] = createSpriteBasic(1, 1, false, false);
      if (sprites[0] == null)
        sprites[0] = createSpriteBasic(0, 1, false, false);
      if (sprites[74] == null)
        sprites[74] = createSpriteBasic(74, 1, false, false);
      if (sprites[71] == null)
        sprites[71] = createSpriteBasic(71, 1, false, false);
      updateProgress();
      if (cachedLayer == null)
        cachedLayer = new Sprite(sprites[0], 0, 0);
      if (highlightSprite == null)
        highlightSprite = new Sprite(sprites[0], 0, 0);
      changeScreen(3);
    }
    if (stage == 2 && (splashDirty || forceRedraw)) {
      setColor(0xFF000000);
      fillRectOnScreen(0, 0, 176, 204);
      sprites[112].drawFrame(screenGraphics, 0, 88, 102, 0);
      splashDirty = false;
    }
    if (stage == 3) {
      // Releasing the splash sprite here means stage 2 must not run after stage 3.
      sprites[112] = null;
    }
  }

  private static void runIntroScreen(int stage) throws Exception {
    if (stage == 0) {
      barLevel = 0;
      needsRedraw = true;
      setSoftKeys(-1, -1, false);
      initLevel();
      setDrawMode(1);
      bestScore = 200;
      commandCount = 255;
      if (lastInput != 0)
        currentScene = lastInput;
      selectResource("/7");
      if (sprites[1] == null)
        sprites[1] = createSpriteBasic(1, 1, false, false);
      if (sprites[2] == null)
        sprites[2] = createSpriteBasic(2, 1, false, false);
      cameraX = 0;
      cameraY = 0;
      updateProgress();
      if (activeRows == gameLayout) {
        if (difficulty == 0)
          currentText = getText(105);
        else
          currentText = getText(406 + difficulty);
        textWidths = sprites[117].wrapText(currentText, 169, 0);
        pendingAction = 0;
        DialogScript.stepTimer = 0;
        sprites[115] = null;
      }
      cursorOffset = 0;
      frameDelay = 0;
      resumeGame();
      animFrame2 = 0;
    }
    if (stage == 3) {
      setDrawMode(-1);
      activeRows = introState;
    }
    if (stage == 1) {
      nextStage();
      handleInput();
    }
    if (stage == 2) {
      setClip(0, 0, 176, 204);
      if (activeRows == cinematicState)
        sprites[113].drawFrame(offscreen, 0, 88, 102, 0);
      else if (sprites[1] != null && needsRedraw) {
        sprites[1].drawFrame(offscreen, 1, 88, 102, 0);
        sprites[1].drawFrame(offscreen, 0, 88, 102, 0);
      }
      // Progress bar, advancing within the current step when tracks are loaded in pieces.
      if (hasMultiTrack && spawnCounter > 0) {
        // assetsLoaded must be nonzero. With tracks loading in pieces, the bar fills the span of
        // the current step in equal shares. Example: assetsLoaded 4, pendingAction 1, spawnCounter
        // 3, trackStep 0 gives substart 67, subendLevel 101 and perTrack 11, so barLevel is 78.
        int subend = pendingAction + 2 < assetsLoaded ? pendingAction + 2 : assetsLoaded;
        int substart = 135 * (pendingAction + 1) / assetsLoaded;
        int subendLevel = 135 * subend / assetsLoaded;
        int subwidth = subendLevel - substart;
        int perTrack = subwidth / spawnCounter;
        barLevel = 135 * (pendingAction + 1) / assetsLoaded + perTrack * (trackStep + 1);
        if (barLevel > subendLevel)
          barLevel = subendLevel;
      } else {
        barLevel = 135 * (pendingAction + 1) / assetsLoaded;
      }
      // The animation counter advances only while the bar is between 67 and 90 px. Outside that
      // range the frame offset stays at its last value.
      if ((barLevel >= 67) && (barLevel <= 90))
        animFrame2++;
      if (barLevel > 135)
        barLevel = 135;
      if (activeRows == gameLayout) {
        paintLoadingScreen(offscreen);
        needsRedraw = false;
      }
      if (!finished) {
        // Near the end of loading into screen 18, the loading screen is painted straight to the
        // display instead of the buffered image.
        if (nextScreenId == 18 && barLevel >= 120) {
          needsRedraw = true;
          paintLoadingScreen(screenGraphics);
        } else {
          screenGraphics.drawImage(background, 0, 0, 0);
        }
      }
      if (finished)
        return;
      if (activeRows != cinematicState)
        drawSpriteText(117, 1, getText(36), 88, 173, 17);
      // The 135 px bar maps to frame offsets 0-10. Offset 10 means at least 130 px.
      int val = barLevel / 13;
      int val2 = animFrame2 / 10 % 4;
      if (val2 > 3)
        val2 = 3;
      if (animFrame2 >= 0)
        val += val2;
      if (sprites[1] != null) {
        if (activeRows != cinematicState)
          sprites[1].drawFrame(screenGraphics, 6 + val, 20, 184, 0);
        else
          sprites[1].drawFrame(screenGraphics, 6 + val, 20, 134, 0);
      }
      // On the game layout, the full bar frame is revealed by clipping it to the current bar
      // length.
      if ((val == 10) && (activeRows == gameLayout)) {
        setClip(21, 0, barLevel - 12, 204);
        sprites[1].drawFrame(screenGraphics, 16, 20, 184, 0);
        setClip(0, 0, 176, 204);
      }
    }
  }

  private static void runTitleScreen(int stage) throws Exception {
    if (stage == 0) {
      setSoftKeys(-1, -1, false);
      menuState = 1;
      textAnimPhase = 0;
      if (sprites[113] == null) {
        selectResource("/4");
        sprites[113] = createSpriteBasic(1, 1, false, false);
        updateProgress();
      }
      sendCommand(0, true);
    }
    if (stage == 1) {
      int key = readKey();
      // Only input codes 5 and 11 leave the title screen, to screen 6.
      if ((key == 5) || (key == 11))
        changeScreen(6);
    }
    if (stage == 2) {
      sprites[113].drawFrame(screenGraphics, 0, 88, 102, 0);
      // Blinking prompt.
      if ((System.currentTimeMillis() & 0x200L) != 0L)
        drawSpriteText(118, 1, getText(38), 88, 102, 1);
    }
  }

}
