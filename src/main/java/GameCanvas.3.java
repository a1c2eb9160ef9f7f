import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements InputHandler, Runnable {
    public static int timer;
    public static int frameCount;
    public static int stateTimer;
    public static boolean active;
    public static int animTick2;
    public static Sprite bgSprite;
    public static Sprite cachedLayer;
    public static Sprite hudLayer;
    public static Sprite footer;
    public static Sprite debugLayer;
    public static Sprite cursorLayer;
    public static final int[] introState;
    public static final int[] cinematicState;
    static final String[] labels;
    public static final int[] gameLayout;
    public static int[] activeRows;
    public static int nextState;
    public static int assetsLoaded;
    public static int spawnCounter;
    public static int difficulty;
    public static final int[] dialogFlags;
    public static int[] itemPositions;
    public static int itemCode;
    public static int frameDelay;
    public static int cameraMode;
    public static int elapsedTicks;
    static boolean needsRedraw;
    public static boolean hasBonus;
    public static boolean levelLocked;
    static int lastCommand;
    static boolean dialogOpen2;
    public static int hintIndex;
    // fade alpha, stepped by 51 towards 0 or 255
    static int commandCount;
    static boolean lockInput;
    static int eventCount;
    static boolean hasSaveSlot;
    static boolean dialogClosing;
    public static int fadeLevel;
    public static int activeSlot;
    public static Unit[] actors;
    public static int initStage;
    static byte[][] spriteGroups;
    public static int currentScene;
    public static int levelId;
    public static int lastInput;
    // fade mode: 202 fading out, 200 fading in, 201 done
    public static int bestScore;
    public static boolean loadRequested;
    public static byte[][][] cinematicTracks;
    public static short[] cinematicIds;
    public static short[] nextCinematic;
    public static byte[] playCount;
    public static boolean cinematicsLoaded;
    public static boolean needsRedraw2;
    public static boolean takingPickup;
    public static boolean fadingOut;
    public static int eventValue;
    public static int minX;
    public static int maxX;
    public static int minY;
    public static int maxY;
    public static int cameraX;
    public static int cameraY;
    public static int actionPending;
    public static boolean cameraLocked;
    public static boolean fireHeld;
    public static boolean introStarted;
    public static boolean inMenu;
    static TouchRegion activeRegion;
    public static SpriteSheet[] sprites;
    public static Unit drawContext;
    public static Unit cameraTarget;
    public static String currentText;
    public static short[] textWidths;
    public static Graphics screenGraphics = null;
    static int animFrame;

    // Loading screen paint
    private static void paintLoadingScreen(Graphics g) {
        // Repaints only when a caller has set needsRedraw, and the flag is cleared at the end.
        // Several paints in a row therefore draw the text only once.
        if (!needsRedraw) {
            return;
        }

        // drawText and drawFrame are handed screenGraphics, so the given context is swapped in for
        // this call and the previous one is restored afterwards.
        Graphics oldG = screenGraphics;
        screenGraphics = g;

        if (difficulty == 0) {
            String s = GameCanvas.getText(451);

            sprites[118].setPalette(0);
            sprites[118].textStyle = 7;
            short[] w = sprites[118].wrapText(s, 139, 0);
            sprites[118].drawText(screenGraphics, s, w, 88, 17, 0, 2, 17);
            sprites[2].drawFrame(screenGraphics, 0, 88, 50, 0);
        }
        sprites[117].setPalette(0);
        sprites[117].textStyle = 3;
        // The wrapped widths are kept in textWidths so that other code can reuse the layout of
        // currentText at width 169.
        textWidths = sprites[117].wrapText(currentText, 169, 0);
        sprites[117].drawText(screenGraphics, currentText, textWidths, 88, 119, 0, 1000, 3);
        screenGraphics = oldG;
        needsRedraw = false;
    }

    // Update loop
    private static void updateFrame() {
        // Each case handles one scene. Only cases 105 and default wait for the fade in
        // updateTransition before doing anything.
        switch (currentScene) {
            case 102:
                // The intro starts only once, on a tap inside touch region 201 while no sub menu
                // is open.
                if (fireHeld && activeRegion != null && activeRegion.id == 201 && !introStarted && GameScene.subMenu == 0) {
                    introStarted = true;
                    hudLayer.setAnimation(42, 1);
                    hudLayer.setPosition(0, 204);
                    clearInputLatches();
                }

                if (introStarted) {
                    hudLayer.animate(animFrame);
                }

                // While neither hasSaveSlot nor dialogClosing is set, the scene runs normally.
                // Otherwise the scene waits for a confirm input, or for a tap outside the 45x40
                // corner that region 201 uses.
                if (!hasSaveSlot && !dialogClosing) {
                    GameScene.update();
                } else if (getInputState() == 11 || getInputState() == 5 || fireHeld && !Unit.isPlayerNear(0, 0, 45, 40)) {
                    // setState(103) changes currentScene right away. That makes the check below
                    // skip the return to 101 when a dialog was started.
                    if ((GameScene.fromSprite != null) && (GameScene.fromSprite.type == 105)) {
                        GameCanvas.setState(103);
                        DialogScript.startDialog(GameScene.fromSprite.params[7], GameScene.fromSprite.params[8], GameScene.fromSprite.params[16]);
                        DialogScript.currentEvent = GameScene.fromSprite;
                        GameCanvas.hasSaveSlot = false;
                    }

                    if (currentScene != 103) {
                        GameCanvas.setState(101);
                        GameCanvas.hasSaveSlot = false;
                    }
                    GameCanvas.dialogClosing = false;
                }
                break;

            case 103:
                int inputState = 0;
                if ((inputState = GameCanvas.getInputState()) == 19) {
                    // stepTable holds three entries per step. Input 19 skips a wait unless the
                    // current step's opcode is 101 or 102.
                    if ((DialogScript.stepTable[DialogScript.stepIndex * 3 + 0] != 101) && (DialogScript.stepTable[DialogScript.stepIndex * 3 + 0] != 102)) {
                        DialogScript.waiting = true;
                    }
                }
                if (!GameCanvas.introStarted) {
                    DialogScript.tick();
                }
                // This drains every step that asks to continue at once. DialogScript.tick must
                // clear waiting at some point, or the frame never ends.
                while (DialogScript.waiting) {
                    DialogScript.tick();
                }
                break;

            case 106:
                if (GameCanvas.getInputState() == 11 || GameCanvas.getInputState() == 5 || GameCanvas.fireHeld) {

                    GameCanvas.inMenu = true;
                    resetPlayState();
                    // Sprites in group 3 are disposed and their slots set to null, so later code
                    // that loads them lazily sees them as missing.
                    for (int i = 0; i < spriteGroups[3].length; i++) {
                        if (sprites[spriteGroups[3][i]] != null) {
                            sprites[spriteGroups[3][i]].dispose();
                            sprites[spriteGroups[3][i]] = null;
                        }
                    }

                    GameCanvas.requestState(19);
                }
                break;
            case 105: // pause
                if (!updateTransition()) {
                    return;
                }

                int buttons2 = getInputState();
                // animTick2 > 6 keeps the same press that opened the pause from closing it at
                // once.
                if (((buttons2 == 11) || (buttons2 == 5) || (fireHeld)) && animTick2 > 6) {
                    GameCanvas.setState(101);
                    sprites[1] = null;
                    Unit.turnFlag = 0;
                    GameCanvas.resumeGame();
                    // Maps difficulty to a command offset. 0 and 1 stay as they are, 2 to 4 drop
                    // by one, and 5 and up drop by two. For example, difficulty 5 gives r = 3, so
                    // command 5 is sent.
                    int r = difficulty >= 5 ? difficulty - 2 : (difficulty >= 2 ? difficulty - 1 : difficulty);
                    sendCommand(2 + r, false);
                }
                break;
            default:
                if (!updateTransition()) {
                    return;
                }
                // While a fade out is in progress, updateTransition returns true once alpha
                // reaches 255, so the scene stays frozen here until setState picks a new mode.
                if (bestScore == 202) {
                    return;
                }
                if (fireHeld && activeRegion != null && activeRegion.id == 201 && !introStarted) {
                    introStarted = true;
                    // Unlike scene 102, a new hudLayer is built from sprite 0 here before the
                    // intro animation starts.
                    hudLayer = new Sprite(sprites[0], 0, 0);
                    hudLayer.setAnimation(42, 1);
                    hudLayer.setPosition(0, 204);
                    clearInputLatches();
                }
                if (introStarted) {
                    hudLayer.animate(animFrame);
                }
                if (cinematicsLoaded && !DialogScript.paused) {
                    tickScripts();
                }

                DialogScript.handlePauseInput();
                updateCamera();
                // Layers advance only when no cinematic is running, no action is pending and the
                // dialog is not paused. This is also the only place that releases lockInput.
                if (!cinematicsLoaded && actionPending == 0 && !DialogScript.paused) {
                    lockInput = false;
                    Unit.updateLayers();
                }

                Unit.sortLayer(1);
                // a tap moves the camera target to the drag point
                if (!cinematicsLoaded && fireHeld) {
                    // Positions use 8 fractional bits, so a drag to pixel 10 becomes 2560.
                    cameraTarget.posX = getDragX() << 8;
                    cameraTarget.posY = getDragY() << 8;
                    cameraTarget.clearFlag(4);
                }
                break;
        }

        // fireHeld is a one-frame latch. The early returns above skip this reset, so a tap made
        // during a fade stays set until the fade finishes.
        fireHeld = false;
    }

    /**
     * Each record is one signed length byte followed by that many 16-bit little-endian values,
     * each sign-extended. For example, bytes FF FF read as -1. cmd[0] is the unit type.
     */
    private static void loadScript(byte[] buf) {
        activeSlot = 0;
        Unit.clearAll();
        int off = 0;

        while (off < buf.length) {
            // A record can hold at most 127 values. The buffer must end exactly on a record
            // boundary, or the reads run past its end.
            byte len = buf[off++];
            int[] cmd = new int[len];
            for (int i = 0; i < len; i++) {
                cmd[i] = (short) ((buf[off++] & 0xff) + (buf[off++] << 8));
            }
            int type;
            Unit eo;
            switch (type = cmd[0]) {
                case 54:
                case 92:
                case 93:
                case 95:
                case 96:
                case 101:
                case 102:
                case 104:
                case 107:
                case 108:
                    // A type 54 unit picks its creation mode from cmd[5]. 0 or 45 gives mode 3, 60
                    // gives mode 2 plus flag 16, and any other value gives mode 0.
                    if (type == 54 && ((cmd[5] == 0) || (cmd[5] == 45))) {
                        eo = Unit.create(type, 3, cmd);
                        break;
                    }

                    if (type == 54 && cmd[5] == 60) {
                        eo = Unit.create(type, 2, cmd);
                        eo.setFlag(16);
                        break;
                    }
                    eo = Unit.create(type, 0, cmd);
                    break;
                case 103:
                case 105:
                case 106:
                    eo = Unit.create(type, 2, cmd);
                    break;
                case 110:
                    eo = Unit.create(type, 4, cmd);
                    break;
                default:
                    eo = Unit.create(type, 1, cmd);
                    // A type 53 unit whose animation is 36 starts with flags 4096 and 4 and a
                    // zeroed animation counter.
                    if ((type == 53) && (eo.animator.animation == 36)) {
                        eo.setFlag(4096);
                        eo.setFlag(4);
                        eo.animCounter = 0;
                    }
                    break;
            }
            actors[activeSlot++] = eo;
            if (dialogOpen2) {
                restoreEvent(eo);
            }
        }
        sortScripts(0);
        // When restoring, the saved state is loaded and the function returns before the fresh
        // state is stored and saved.
        if (dialogOpen2) {
            Unit.sortLayer(1);
            loadGame(false, true, false);
            return;
        }
        Unit.savedFacing = 0;
        hasBonus = true;
        // Every loaded actor is recorded as a new event before the first save.
        for (int i = activeSlot; --i >= 0;) {
            storeEvent(actors[i], false);
        }
        saveGame(false);
    }

    // Sorts actors by group from the given index on
    private static void sortScripts(int start) {
        // Exchange sort, ascending by group, from index start to the end. There must be at least
        // one actor, because the last slot is read afterwards.
        for (int i = start; i < activeSlot - 1; i++) {
            for (int j = i; j < activeSlot; j++) {
                if (actors[i].group > actors[j].group) {
                    Unit tmp = actors[i];
                    actors[i] = actors[j];
                    actors[j] = tmp;
                }
            }
        }
        // initStage is the group the first actor would have if groups were contiguous. For
        // example, 10 actors with groups 5 to 14 give 14 - 10 + 1 = 5.
        initStage = actors[activeSlot - 1].group - activeSlot + 1;
    }

    // Binary search over the sorted actors by group
    public static Unit findScript(int id) {
        // Ids of zero or below never match.
        if (id <= 0) {
            return null;
        }
        // With contiguous groups, id sits at index id - initStage. The bounds bracket that index,
        // with one spare slot below.
        int hi = Math.min(activeSlot - 1, id);
        int lo = Math.max(0, id - initStage - 1);
        int i = hi;
        while (lo <= hi) {
            int gp;
            if ((gp = actors[i].group) > id) {
                hi = i;
            } else if (gp < id) {
                lo = i;
            } else if (!actors[i].hasFlag(1024)) {
                return actors[i];
            }
            // lo and hi move to i rather than past it, so the loop ends when the midpoint repeats.
            int mid = (lo + hi) / 2;
            if (i == mid) {
                break;
            }
            i = mid;
        }
        return null;
    }

    public static void removeScript(Unit script) {
        for (int i = activeSlot; --i > 0;) {
            if (actors[i] != script) {
                continue;
            }
            activeSlot--;
            // The last actor fills the freed slot, and the order is restored by sorting again from
            // just before it.
            actors[i] = actors[activeSlot];
            actors[activeSlot] = null;
            sortScripts(i - 1);
            break;
        }
        // The removal is stored as an event whether or not the unit was found in the actors array.
        storeEvent(script, true);
        if (script.layerIndex > 0) {
            script.unlink();
        }
    }

    public static Unit addScript(int type, int gfxIdx, int x, int y) {
        Unit eo = new Unit();
        // Gives a group just past the last actor when groups are contiguous. For example,
        // initStage 5 and 10 actors give 15.
        eo.group = initStage + activeSlot;
        actors[activeSlot++] = eo;
        eo.type = type;
        if (gfxIdx != -1) {
            eo.animator = new Sprite(sprites[gfxIdx], GameCanvas.tileToPixel(x), GameCanvas.tileToPixel(y));
        }
        // Flag 1024 keeps units added at runtime out of findScript.
        eo.setFlag(1024);
        eo.posX = x;
        eo.posY = y;
        // Type 300 goes to layer 3, type 301 to layer 4, and every other type to layer 1.
        if (eo.type == 300) {
            Unit.insertIntoLayer(eo, 3);
        } else if (eo.type == 301) {
            Unit.insertIntoLayer(eo, 4);
        } else {
            Unit.insertIntoLayer(eo, 1);
        }
        return eo;
    }

    private static void clearScriptSlots() {
        // Assumes actors holds at least 1000 slots.
        for (int i = 0; i < 1000; i++) {
            actors[i] = null;
        }
    }

    private static void resetScripts() {
        clearSaveBuffer();
    }

    private static void resetGame() {
        currentScene = 105;
        levelId = -1;
        lastInput = 0;
        actionPending = 0;
        difficulty = 0;
        cameraX = cameraY = 0;
        // Coins are reset to 5 only if the hint has not been shown yet.
        if (!GameScene.hintShown) {
            GameScene.coins = 5;
        }
        cameraTarget = null;

        resetRecords();
        for (int i = 0; i < GameScene.levelTries.length; i++) {
            GameScene.levelTries[i] = 0;
        }
        for (int i = 0; i < GameScene.levelStars.length; i++) {
            GameScene.levelStars[i] = 0;
            GameScene.levelFlags[i] = 0;
        }

        for (int i = 0; i < GameScene.levelDone.length; i++) {
            GameScene.levelDone[i] = 0;
        }
        GameScene.levelNum = 0;
        GameScene.attempts = 0;
        GameScene.completions = 0;

        loadRequested = false;
        Unit.attackMode = false;
        Unit.tickCounter = -1;
        hasSaveSlot = false;
        GameCanvas.itemPositions[0] = 0;
    }

    public static void setState(int i) {
        // levelId keeps the previous scene so the transition rules below can check where the game
        // came from.
        levelId = currentScene;
        lastInput = i;
        // Scenes 102, 103, 105 and 106 switch at once. 103 also stops drawContext. 106 loads
        // sprite 0 if needed and saves with the level locked.
        if (lastInput != 102) {
            if (lastInput == 103) {
                currentScene = lastInput;
                drawContext.moveState = 0;
                drawContext.setFacing(Unit.facing, 0);
                return;
            }
            if (lastInput == 106) {
                currentScene = lastInput;
                if (sprites[0] == null) {
                    loadImageAsset("/7");
                    sprites[0] = createSpriteBasic(0, 1, true, false);
                    resetAssets();
                }
                currentText = GameCanvas.getText(454);
                textWidths = sprites[117].wrapText(currentText, 166, 0);
                loadGame(false, true, false);
                levelLocked = true;
                hasBonus = false;
                saveGame(false);
                return;
            }
            if (lastInput != 105) {
                // Going from 102 to 101 registers touch regions 201 and 202 and then switches.
                if (lastInput == 101 && levelId == 102) {
                    addTouchRegion(0, 0, 45, 40, 201);
                    addTouchRegion(91, 0, 85, 50, 202);
                } else if (levelId != 102 && levelId != 103 && levelId != 107 && levelId != 105) {
                    // start fading out; the scene changes once the fade completes
                    bestScore = 202;
                    commandCount = 0;
                    if (levelId == 101) {
                        loadRequested = true;
                        return;
                    }
                    return;
                }
            }
        }

        // Reached for immediate switches only. A fade-out request returns above without changing
        // currentScene.
        currentScene = lastInput;
    }

    private static boolean updateTransition() {
        if (bestScore == 202) {

            // Alpha rises 51, 102, 153, 204, 255, so a fade out lasts five frames before this
            // branch runs.
            if (commandCount == 255) {
                // Before any reload, a difficulty above 6 ends in scene 106, and difficulty is
                // capped at 6.
                if (difficulty > 6) {
                    setState(106);
                    difficulty = 6;
                } else if (loadRequested) {
                    clearScriptSlots();
                    clearCinematics();
                    // unload sprites
                    Sprite.clearCache(0);
                    Sprite.clearCache(1);
                    Sprite.clearCache(2);
                    Sprite.clearCache(3);
                    sprites[119].dispose();
                    sprites[119] = null;
                    resetSlots();
                    processAllSlots();
                    cameraX = cameraY = 0;
                    activeRows = gameLayout;
                    nextState = 18;
                    setState(105);
                    loadRequested = false;

                    requestState(4);
                }

                return true;
            }
            commandCount += 51;
            commandCount = commandCount > 255 ? 255 : commandCount;
            return false;
        } else if (bestScore == 200) {

            // The fade in falls from 255 to 0 in five steps of 51 and then reports done with mode
            // 201.
            if (commandCount != 0) {
                commandCount -= 51;
                commandCount = commandCount < 0 ? 0 : commandCount;
                return false;
            }
            bestScore = 201;
            return true;
        }
        return true;
    }

    private static void runStartScript(int id) {
        // A frame is laid out as kind byte, a target id at offset 2 for kinds 2 and 3, keyframes
        // from offset 4 or 6, and a trailing read cursor.
        byte[][] frames = cinematicTracks[id];
        nextCinematic[id] = 0;
        // In playCount, bit 1 means playing, bit 2 means looping and bit 4 means played once.
        playCount[id] |= 1;
        cinematicsLoaded = true;
        actionPending = 1;
        drawContext.moveState = 0;
        // Every cursor is reset to the start of its keyframes, so a track can be replayed.
        for (int i = 0; i < frames.length; i++) {
            byte[] frame = frames[i];
            byte kind = frame[0];
            int start = 4;
            switch (kind) {
                case 1:
                    cameraLocked = true;
                    break;
                case 2: {
                    Unit eo = findScript(readShort(frame, 2));
                    eo.flags |= 0x200;
                    start = 6;
                    break;
                }
                case 3: {
                    short s = readShort(frame, 2);
                    if ((playCount[id] & 2) == 0) {
                        if ((s >= sprites.length) || (sprites[s] == null)) {
                            new StringBuffer().append("Error, can not find sprite id: ").append(s);
                        }
                        writeShort(frame, 2, (short) ((Unit) null).group);
                    }
                    start = 6;
                    break;
                }
                default:
                    break;
            }
            // the last two bytes hold the read offset of the track
            writeShort(frame, frame.length - 2, (short) start);
        }
    }

    /**
     * A track is running while nextCinematic[i] >= 0. The value is its tick t, read before it is
     * incremented. The count returned covers running tracks that do not loop.
     */
    private static int tickScripts() {
        int count = 0;
        for (int i = 0; i < cinematicIds.length; i++) {
            if (nextCinematic[i] >= 0) {
                if ((playCount[i] & 2) == 0) {
                    count++;
                }
                boolean allDone = true;
                byte[][] frames = cinematicTracks[i];
                short t = nextCinematic[i]++;
                for (int j = 0; j < frames.length; j++) {
                    byte[] frame = frames[j];
                    byte kind = frame[0];
                    Unit eo = null;
                    switch (kind) {
                        case 2:
                        case 3: {
                            // If the target is missing, break leaves the switch and the frame's
                            // keyframes are not read on this tick.
                            if ((eo = findScript(readShort(frame, 2))) == null) {
                                break;
                            }
                            eo.flags |= 0x200;
                            // On the first tick, targets lose flag 4.
                            if (t == 0) {
                                eo.flags &= ~4;
                            }
                        }
                        // Kinds 2 and 3 fall through to here on purpose to share the keyframe
                        // parsing.
                        default: {
                            int off = readShort(frame, frame.length - 2);
                            int len = frame.length - 2;
                            int moveXD = 0;
                            int moveYD = 0;
                            short moveTotalTime = -1;
                            // Each keyframe is a 16-bit time, a count byte, and that many ops,
                            // each an op byte plus an op-specific payload.
                            while (off < len) {
                                short moveTime = readShort(frame, off);
                                if (t < moveTime) {
                                    allDone = false;
                                    // Saves this keyframe as the cursor one tick ahead, so the
                                    // next tick starts parsing here.
                                    if (t + 1 == moveTime) {
                                        writeShort(frame, frame.length - 2, (short) off);
                                    }
                                }
                                off += 2;
                                byte n = frame[off++];
                                boolean done = false;
                                for (int k = 0; k < n; k++) {
                                    int op;
                                    // Payload sizes must match the data exactly. Unknown ops
                                    // consume no payload, so any extra bytes would be read as the
                                    // next op.
                                    switch (op = frame[off++] & 0xFF) {
                                        case 11:
                                        case 12:
                                        case 21:
                                        case 31:
                                        case 41: {
                                            // move target
                                            short x2 = readShort(frame, off);
                                            off += 2;
                                            short y2 = readShort(frame, off);
                                            off += 2;
                                            // The first move at or after t sets the target and
                                            // ends the walk. Other ops fire only on the tick equal
                                            // to their time.
                                            if (moveTime >= t) {
                                                moveXD = x2;
                                                moveYD = y2;
                                                // Op 12 subtracts 88 and 102 from the target. For
                                                // example, 100,150 becomes 12,48.
                                                if (op == 12) {
                                                    moveXD -= 88;
                                                    moveYD -= 102;
                                                }
                                                moveTotalTime = moveTime;
                                                done = true;
                                            }
                                            break;
                                        }
                                        case 22:
                                        case 42: {
                                            int ani = frame[off++] & 0xFF;
                                            if (moveTime == t && ani != eo.animator.animation) {
                                                eo.animator.setAnimation(ani, -1);
                                            }
                                            break;
                                        }
                                        case 23:
                                        case 43:
                                            off += 4;
                                            break;
                                        case 24:
                                        case 44:
                                            off += 4;
                                            break;
                                        case 32:
                                            off += 2;
                                            takingPickup = true;
                                            break;
                                        case 34: {
                                            short target = readShort(frame, off);
                                            off += 2;
                                            short state = readShort(frame, off);
                                            off += 2;
                                            if (moveTime == t) {
                                                switch (state) {
                                                    case 0:
                                                        if ((eo = findScript(target)) == null) {
                                                            break;
                                                        }
                                                        eo.setBlocked(false);
                                                        break;
                                                    case 1:
                                                        if ((eo = findScript(target)) == null) {
                                                            break;
                                                        }
                                                        eo.setBlocked(true);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        }
                                        case 37: {
                                            short v = readShort(frame, off);
                                            if (moveTime == t) {
                                                GameCanvas.changeScreen(v);
                                            }
                                            off += 2;
                                            break;
                                        }
                                        case 39:
                                            off += 2;
                                            off += 2;
                                            off += 2;
                                            break;
                                        case 101: {
                                            short first = readShort(frame, off);
                                            off += 2;
                                            short second = readShort(frame, off);
                                            off += 2;
                                            if (moveTime == t) {
                                                setState(103);
                                                DialogScript.startDialog(first, second, -1);
                                            }
                                            break;
                                        }
                                        case 102: { // switch level
                                            int area = frame[off++] & 0xFF;
                                            int lvl = frame[off++] & 0xFF;
                                            if (moveTime == t) {
                                                GameCanvas.difficulty = area;
                                                GameCanvas.needsRedraw2 = true;
                                            }
                                            break;
                                        }
                                        case 103: {
                                            int v = frame[off++] & 0xFF;
                                            if (moveTime == t) {
                                                GameCanvas.changeScreen(v);
                                            }
                                            break;
                                        }
                                        case 104: {
                                            int v = frame[off++] & 0xFF;
                                            if (moveTime == t) {
                                                Unit.tickCounter = v;
                                            }
                                            break;
                                        }
                                        case 105: { // fade
                                            int fade = frame[off++] & 0xFF;
                                            if (moveTime == t) {
                                                eventValue = fade;
                                                fadingOut = true;
                                                commandCount = 0;
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                if (!done) {
                                    continue;
                                }
                                // If the next keyframe's time is t + 1, the cursor moves to it.
                                if (t == moveTime && off < len) {
                                    allDone = false;
                                    if (t + 1 == readShort(frame, off)) {
                                        writeShort(frame, frame.length - 2, (short) off);
                                    }
                                }
                                break;
                            }
                            if (kind == 1) {
                                actionPending = 1;
                                if (moveTotalTime >= 0) {
                                    // Each tick covers 1/(ticks left) of the remaining distance,
                                    // so the target is reached exactly at moveTotalTime. For
                                    // example, from 0 to 100 over 5 ticks, each step is 20.
                                    int dx = (moveXD - cameraX) / (moveTotalTime - t + 1);
                                    int dy = (moveYD - cameraY) / (moveTotalTime - t + 1);
                                    cameraX += dx;
                                    cameraY += dy;
                                    cameraX = GameCanvas.clampValue(cameraX, minX, maxX);
                                    cameraY = GameCanvas.clampValue(cameraY, minY, maxY);
                                }
                            } else if (eo != null && moveTotalTime >= 0) {
                                // Actor positions use 8 fractional bits, unlike camera positions.
                                int targetX = moveXD << 8;
                                int targetY = moveYD << 8;
                                eo.posX += (targetX - eo.posX) / (moveTotalTime - t + 1);
                                eo.posY += (targetY - eo.posY) / (moveTotalTime - t + 1);
                                if (eo == drawContext) {
                                    Unit.facing = Unit.facingForAnimation(drawContext.animator.animation);
                                    // shift the trail of recent positions
                                    for (int k = 4; k > 0; k--) {
                                        Unit.pathX[k] = Unit.pathX[k - 1];
                                        Unit.pathY[k] = Unit.pathY[k - 1];
                                        Unit.pathFacing[k] = Unit.pathFacing[k - 1];
                                    }

                                    // Index 0 of the trail always holds the newest position.
                                    Unit.pathX[0] = eo.posX;
                                    Unit.pathY[0] = eo.posY;
                                    Unit.pathFacing[0] = Unit.facing;
                                }
                            }
                            break;
                        }
                    }
                }
                // A track is done once no keyframe lies after t. Looping tracks with bit 2 set
                // start again at once.
                if (allDone) {
                    endScript(i);
                    if ((playCount[i] & 2) != 0) {
                        runStartScript(i);
                    }
                }
            }
        }
        return count;
    }

    private static void endScript(int id) {
        // Calling this on a track that is not running does nothing.
        if (nextCinematic[id] < 0) {
            return;
        }
        takingPickup = false;
        fadingOut = false;
        byte[][] frames = cinematicTracks[id];
        // -2 marks the track as not running, so triggerScript can start it again.
        nextCinematic[id] = -2;
        playCount[id] |= 4;
        playCount[id] &= 0xFFFFFFFE;
        cinematicsLoaded = false;
        removeTouchRegion(126, 164, 50, 40);
        // needsRedraw2, set by op 102, returns the game to scene 101 when the track ends.
        if (needsRedraw2) {
            needsRedraw2 = false;
            setState(101);
        }
        actionPending = 0;
        cameraLocked = false;
        for (int j = 0; j < frames.length; j++) {
            byte[] frame = frames[j];
            switch (frame[0]) {
                case 1:
                    cameraLocked = false;
                    break;
                // Falls through to case 3, which only breaks.
                case 2: {
                    Unit eo = findScript(readShort(frame, 2));
                    eo.flags &= ~0x200;
                }
                case 3:
                    break;
                default:
                    break;
            }
        }
    }

    private static int findSlot(int id) {
        for (int i = 0; i < cinematicIds.length; i++) {
            if (cinematicIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public static Unit triggerScript(int id) {
        int slot;
        // Starts only tracks that are not running. Always returns null.
        if (id > 0 && (slot = findSlot(id)) >= 0 && nextCinematic[slot] < 0) {
            runStartScript(slot);
        }
        return null;
    }
}
