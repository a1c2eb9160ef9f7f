import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen canvas of the game, whose state is kept entirely in static fields. Runs the game
 * loop and handles key input, resource loading and basic drawing helpers. Each screen is a handler
 * that takes a phase number.
 */
public final class GameCanvas
        extends FullCanvas
        implements GameTables, Runnable {
    public static int gameMode;
    public static int gameSubMode;
    public static int screenParam;
    public static boolean inputLocked;
    public static int screenTicks;
    public static int tickCount;
    public static Sprite upArrowSprite;
    public static Sprite downArrowSprite;
    public static Sprite softKeyLayer;
    public static Sprite itemTapSprite;
    public static Sprite optionASprite;
    public static Sprite optionBSprite;
    public static Sprite overlayLayer;
    public static final int[] defaultPlan = {0, -1};
    public static int[] loadPlan;
    public static int nextState;
    public static int pendingAction;
    public static int planLength;
    public static boolean screenChanged;
    public static boolean finished;
    public static boolean clipsPending;
    public static int rowStep;
    static byte[] slotFlags;
    static short[] slotLayers;
    static byte[] soundSlotFlags;
    public static int[] itemPositions = new int[4];
    public static int[] listItems;
    /**
     * Item words keep the text id in the low 28 bits. 0x80000000 draws the item in the marked
     * styles, 0x40000000 shows the blinking icon, and 0x20000000 selects text style 2.
     */
    public static int[] itemBuffer = new int[12];
    public static int itemCode;
    public static int cursor;
    public static int cursorOffset;
    public static int bonusState;
    public static int cursorIndex;
    public static int itemCount;
    public static int lastPageCount;
    public static int menuTransition;
    static boolean needsRedraw;
    public static boolean promptShown;
    public static boolean promptAnswered;
    public static int phase;
    public static int promptTextId;
    public static String statusText;
    public static int promptChoice;
    public static boolean ready;
    public static int promptFontHeight;
    public static boolean hasSavedGame;
    public static boolean soundOn;
    static boolean levelCompleteShown;
    static boolean coinRewardShown;
    public static int currentScene;
    public static boolean showCheatItems;
    public static boolean optionChosen;
    public static boolean optionAActive;
    public static boolean optionBActive;
    static Button activeRegion;
    private static boolean backdropDrawn;
    public static boolean pauseFlag;
    public static Image[] images;
    public static Sprite2[] sprites;
    public static int menuState;
    public static int menuDelay;
    public static short[] textWidths;
    public static boolean needsPaint;
    static Image background;
    static Graphics offscreen;
    public static Graphics screenGraphics = null;
    static int animFrame;

    private static void nextStage() {
        try {
            // A failing load is only printed, and the stage still advances.
            runPlanRow(loadPlan[pendingAction]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (finished) {
            return;
        }
        // While sound clips are left only rowStep moves, and pendingAction stays on the same row.
        if (clipsPending) {
            rowStep++;
            return;
        }
        pendingAction++;
        rowStep = 0;
        DialogScript.state = 2;
        // finished is set once pendingAction reaches planLength.
        if (pendingAction >= planLength) {
            finished = true;
        }
    }

    /**
     * Runs one row of the loading plan. A row from 0 up is a sprite slot, read from entry slot of
     * "/7" when the slot is empty. Negative rows: -1 closes the plan and goes on to nextState; -2
     * loads the sound clips of "/1", one per call (the row stays while clips are left); -3 the
     * dialog script; -4 the square-root table (entry 0 of "/3"); -5 the area of chapter
     * currentChapter from "/3": tile layers, map actors and cinematics.
     */
    private static void runPlanRow(int row) throws Exception {
        if (row >= 0) {
            if (sprites[row] == null) {
                openEntryByName("/7");
                sprites[row] = createSpriteBasic(row, 1, false, false);
                resetEntries();
            }
        } else if (row == -1) {
            // updateMenu, run by handleInput after nextStage, then requests nextState. The row is
            // read again on every later call, so a key that changes menuTransition only delays it.
            menuTransition = 4;
        } else if (row == -2) {
            if (rowStep == 0) {
                for (int i = 0; i < 17; i++) {
                    clearSecondarySlot(i);
                }
                clipsToLoad = countLoadingSecondarySlots();
            }
            openEntryByName("/1");
            clipsPending = processSecondarySlots();
            resetEntries();
        } else if (row == -3) {
            DialogScript.loadDialog();
        } else if (row == -4) {
            loadResource("/3", -1, 0);
        } else if (row == -5) {
            int entry = 1 + 3 * currentChapter;
            openEntryByName("/3");
            Sprite.loadLayers(readEntryBytes(entry + 2));
            loadActors(readEntryBytes(entry));
            // Continue restores the saved area once; later loads (chapter changes) start fresh.
            restoreFromSave = false;
            loadCinematics(readEntryBytes(entry + 1));
            resetEntries();
            // The camera stays over the 16-pixel tiles of layer 0.
            minX = 0;
            minY = 0;
            maxX = Sprite.getLayerWidth(0) * 16 - 176;
            maxY = Sprite.getLayerHeight(0) * 16 - 204;
            Unit.initPathGrid();
            cameraTarget = playerUnit;
        }
    }

    private static Sprite2 createSprite(int slotId, int value, boolean hasLayers, boolean affectsMask, boolean fadeOutOnDispose) {
        return buildSprite(slotId, value, hasLayers, affectsMask, fadeOutOnDispose);
    }

    public static Sprite2 createSpriteBasic(int slotId, int value, boolean hasLayers, boolean affectsMask) {
        return buildSprite(slotId, value, hasLayers, affectsMask, false);
    }

    private static Sprite2 buildSprite(int slotId, int value, boolean hasLayers, boolean affectsMask, boolean fadeOutOnDispose) {
        Sprite2 s = new Sprite2();
        s.load(readEntryBytes(slotId), 0);
        return s;
    }

    private static void initSlotArrays() {
        // One flag byte and one 16-bit value per slot
        slotFlags = new byte[123];
        slotLayers = new short[123];
    }

    // Processes the pending slots until one is left unfinished; true if any is still left to process
    private static boolean processSlots() {
        int slot = findActiveSlot(0);
        boolean done = slot == -1;
        while (!done) {
            boolean pending = !updateSlot(slot);
            // After a sprite is created the loop stops, so each call creates at most one sprite.
            // Unload and waiting slots are passed over in the same pass. The return says whether
            // an active slot remains after the stop point.
            slot = findActiveSlot(slot + 1);
            done = pending || slot == -1;
        }
        return slot >= 0;
    }

    private static void processAllSlots() {
        int i = findActiveSlot(0);
        while (i != -1) {
            updateSlot(i);
            // The search restarts at i itself. It only moves on because updateSlot clears bits 1
            // and 2 of that slot in both the load and unload branches.
            i = findActiveSlot(i);
        }
    }

    // Slot flags: bit 1 = load, bit 2 = unload layers, bit 4 = waiting
    private static boolean updateSlot(int slotId) {
        boolean state = false;
        if ((slotFlags[slotId] & 1) != 0) {
            if (sprites[slotId] == null) {
                boolean hasLayers = (slotFlags[slotId] & 8) != 0;
                boolean affectsMask = (slotFlags[slotId] & 0x10) != 0;
                boolean fadeOutOnDispose = (slotFlags[slotId] & 0x20) != 0;
                sprites[slotId] = GameCanvas.createSprite(slotId, slotLayers[slotId], hasLayers, affectsMask, fadeOutOnDispose);
                // Clearing the low three bits ends the request while keeping the option flags read
                // above.
                slotFlags[slotId] = (byte)(slotFlags[slotId] & 0xFFFFFFF8);
            } else {
                // The sprite is there but lacks requested layers: they are switched on, as a new
                // sprite has them (the option flags were stored with the request).
                for (int i = 0; i < 16; ++i) {
                    if ((slotLayers[slotId] & 1 << i) == 0) continue;
                    sprites[slotId].setLayerValue(i, 0);
                }
                slotFlags[slotId] = (byte)(slotFlags[slotId] & 0xFFFFFFF8);
            }
        } else if ((slotFlags[slotId] & 2) != 0) {
            // A layer value of 0xFFFF, stored as the short -1, releases the whole sprite and
            // resets all its flags.
            if ((slotLayers[slotId] & 0xFFFF) == 0xFFFF) {
                // Remove the slot's whole sprite
                sprites[slotId].release();
                sprites[slotId] = null;
                slotFlags[slotId] = 0;
            } else {
                int mask = GameCanvas.slotMask(slotId); // Get the slot's mask
                for (int i = 0; i < 16; ++i) {
                    // Only layers that were both requested and currently counted by slotMask are
                    // switched off.
                    if ((mask & slotLayers[slotId] & 1 << i) == 0) continue;
                    sprites[slotId].setLayerValue(i, -1);
                }
                slotFlags[slotId] = (byte)(slotFlags[slotId] & 0xFFFFFFFD);
            }
            // Returning true lets processSlots keep going after an unload.
            slotLayers[slotId] = 0;
            state = true;
        } else if ((slotFlags[slotId] & 4) != 0) {
            state = true;
        }
        return state;
    }

    private static void resetSlots() {
        for (int s = 0; s < 0x70; ++s) {
            // Slots 0 and 1 and slots carrying flag 4 or 0x40 are kept (the dialog sprites stay on
            // sheet 0). Slots from 0x70 up, which include
            // the 114, 116 and 118 sprites the menus draw with, are never touched here.
            if (s == 0 || s == 1 || (slotFlags[s] & 0x44) != 0) continue;
            GameCanvas.writeSlot(s, 0xFFFF, 1, 0);
        }
    }

    private static void requestSlot(int slotId, int layers, int flags) {
        writeSlot(slotId, layers, 0, flags);
    }

    private static void writeSlot(int slotId, int layers, int action, int flags) {
        if (action == 0) {
            // A load is only requested if layers or flags are missing
            boolean missingLayers = (~slotMask(slotId) & layers) != 0;
            // Bits 0 to 2 are request bits and are masked out, so only option flags such as 8,
            // 0x10 and 0x20 are compared.
            boolean missingFlags = (~(slotFlags[slotId] & ~7) & flags) != 0;
            if (sprites[slotId] != null && !missingLayers && !missingFlags) {
                return;
            }
        } else if (action == 1) {
            if ((slotFlags[slotId] & 1) != 0) {
                // Unloading cancels a load that has not run yet. With no sprite present, the slot
                // is then left at zero.
                slotFlags[slotId] = 0;
            }
            // An unload is only recorded for a slot that holds a sprite, so updateSlot can call
            // release without a null check.
            if (sprites[slotId] == null) {
                return;
            }
        }
        // The whole flag byte is overwritten, so option flags from an earlier request survive only
        // if passed again. For example, action 1 with flags 0 stores 2, and action 0 with flags 8
        // stores 9.
        slotFlags[slotId] = (byte) (1 << action | flags);
        slotLayers[slotId] = (short) layers;
    }

    private static int findActiveSlot(int start) {
        for (int i = start; i < 123; i++) {
            if ((slotFlags[i] & 3) != 0) {
                return i;
            }
        }
        return -1;
    }

    private static int countLoadingSlots() {
        int count = 0;
        for (int i = 0; i < 123; i++) {
            if ((slotFlags[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    private static int slotMask(int slotId) {
        if (sprites[slotId] == null) {
            return 0;
        }
        int mask = 0;
        for (int i = 0; i < 16; ++i) {
            // A layer counts as present when it is on or, for slots with flag 0x20, while it is
            // still fading. A fading layer therefore does not trigger a new load request.
            if (!sprites[slotId].isLayerOn(i) && ((slotFlags[slotId] & 32) == 0 || !sprites[slotId].isLayerFaded(i))) continue;
            mask |= 1 << i;
        }
        return mask;
    }

    private static void initSecondarySlots() {
        soundSlotFlags = new byte[17];
    }

    private static boolean processSecondarySlots() {
        int slot = findSecondarySlot(0);
        boolean done = slot == -1;
        while (!done) {
            boolean pending = !updateSecondarySlot(slot);
            slot = findSecondarySlot(slot + 1);
            done = pending || slot == -1;
        }
        return slot >= 0;
    }

    private static boolean updateSecondarySlot(int index) {
        boolean state = false;
        // An empty entry needs no work and does not stop the pass.
        if (soundSlotFlags[index] == 0) {
            return true;
        }
        // Bits 1 and 4 ask for a load, and an entry already ready is skipped.
        if ((soundSlotFlags[index] & 5) != 0) {
            if (MusicPlayer.hasSound(index)) {
                return true;
            }
            try {
                MusicPlayer.loadSound(index);
                // Only bit 1 is cleared. If MusicPlayer.loadSound throws, the flag stays set and the load
                // is tried again on a later pass.
                soundSlotFlags[index] = (byte)(soundSlotFlags[index] & 0xFFFFFFFE);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if ((soundSlotFlags[index] & 0xA) != 0) {
            if (!MusicPlayer.hasSound(index)) {
                return true;
            }
            try {
                MusicPlayer.clearSound(index);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            state = true;
        }
        // Returns false after a load attempt, so processSecondarySlots performs at most one load
        // per call.
        return state;
    }

    private static void clearSecondarySlot(int index) {
        // Action 0 is a load request. It is dropped when MusicPlayer already holds the clip.
        setSecondarySlot(index, 0);
    }

    private static void setSecondarySlot(int index, int action) {
        switch (action) {
            case 0: {
                if (MusicPlayer.hasSound(index)) {
                    return;
                }
                break;
            }
            case 1: {
                // An unload already pending on a ready entry is left as is.
                if (MusicPlayer.hasSound(index) && (soundSlotFlags[index] & 4) == 4) {
                    return;
                }
                if (MusicPlayer.hasSound(index)) break;
                // An entry that is not ready has nothing to unload, so only a pending load is
                // cancelled.
                if ((soundSlotFlags[index] & 5) != 0) {
                    soundSlotFlags[index] = 0;
                }
                return;
            }
            case 3: {
                if (MusicPlayer.hasSound(index)) break;
                if ((soundSlotFlags[index] & 5) != 0) {
                    soundSlotFlags[index] = 0;
                }
                return;
            }
        }
        // The byte is replaced by a single request bit: 1 for action 0, 2 for action 1, 8 for
        // action 3.
        soundSlotFlags[index] = (byte)(1 << action);
    }

    private static int findSecondarySlot(int start) {
        for (int i = start; i < 17; i++) {
            if (soundSlotFlags[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    private static int countLoadingSecondarySlots() {
        int count = 0;
        for (int i = 0; i < 17; i++) {
            if ((soundSlotFlags[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /*
     * setItemList: loads a list of items (for example: main menu, level select, etc.).
     * moveSelection: handles navigation within a menu.
     * drawList: draws the list of items on screen.
     */

    private static void setItemList(int selected, int[] items, int visible) {
        needsRedraw = true;
        listItems = items;
        itemCount = items.length;
        for (int i = 0; i < itemCount; ++i) {
            // itemBuffer must hold at least items.length entries. listItems keeps the source
            // array, and a non-null value makes drawList show each item's own text.
            itemBuffer[i] = items[i];
        }
        setViewport(selected, visible);
    }

    private static void setViewport(int selected, int visible) {
        cursorOffset = 0;
        lastPageCount = visible;
        // selected indexes itemPositions, not items, and a negative value starts at the top.
        // cursor is the row within the page and cursorOffset the first shown item.
        cursor = selected < 0 ? 0 : itemPositions[selected];
        if (cursor > itemCount) {
            cursor = 0;
        }
        if (cursor > lastPageCount - 1) {
            // For example, visible 4 and cursor 6 give cursorOffset 3.
            cursorOffset = cursor - (lastPageCount - 1);
        }
    }

    private static void removeItem(int item, boolean redraw) {
        boolean removed = false;
        for (int i = 0; i < itemCount; ++i) {
            if (itemBuffer[i] == item) {
                // With redraw false the item stays in the list with the top bit set. With redraw
                // true the flagged entry is overwritten by the shift.
                itemBuffer[i] = itemBuffer[i] | 0x80000000;
                if (redraw) {
                    removed = true;
                }
            }
            if (!removed) continue;
            // From the match on, each entry takes the next one's value, reading
            // itemBuffer[itemCount], so the buffer needs one entry beyond itemCount. Removing B
            // from [A,B,C,D] gives [A,C,D,D] with itemCount 3.
            itemBuffer[i] = itemBuffer[i + 1];
        }
        if (removed) {
            itemCount--;
            if (cursor > itemCount) {
                cursor = 0;
            }
            if (cursor > lastPageCount - 1) {
                cursorOffset = cursor - (lastPageCount - 1);
            }
        }
    }

    private static void replaceItem(int prevValue, int newValue) {
        for (int i = 0; i < itemCount; ++i) {
            if (itemBuffer[i] != prevValue) continue;
            itemBuffer[i] = newValue;
            break;
        }
    }

    private static void moveSelection() {
        if (checkLeftRepeat()) {
            // At the very first item, up does nothing rather than wrapping. This return also skips
            // the down check for this call.
            if (cursorOffset == 0 && cursor == 0) {
                return;
            }
            if (cursor - 1 < 0 && cursorOffset > 0) {
                --cursorOffset;
                needsRedraw = true;
            } else {
                // itemCount must be nonzero here and in the down branch, or the modulo throws.
                cursor = (cursor - 1 + itemCount) % itemCount;
            }
            // Each row past the page end becomes one scroll step.
            for (; cursor >= lastPageCount; --cursor) {
                ++cursorOffset;
                needsRedraw = true;
            }
            needsPaint = true;
        }
        if (checkRightRepeat()) {
            // At the very last item, down does nothing.
            if (cursorOffset + lastPageCount == itemCount && cursor == lastPageCount - 1) {
                return;
            }
            cursor = (cursor + 1 + itemCount) % itemCount;
            for (; cursor >= lastPageCount; --cursor) {
                ++cursorOffset;
                needsRedraw = true;
            }
            // Scrolling past the last full page wraps to the first item.
            if (itemCount - lastPageCount >= 0 && cursorOffset > itemCount - lastPageCount) {
                cursorOffset = 0;
                needsRedraw = true;
                cursor = 0;
            }
            needsPaint = true;
        }
    }

    // Same steps as moveSelection, on the up and down keys.
    private static void updateSelection() {
        if (checkUpRepeat()) {
            if (cursorOffset == 0 && cursor == 0) {
                return;
            }
            if (cursor - 1 < 0 && cursorOffset > 0) {
                --cursorOffset;
                needsRedraw = true;
            } else {
                cursor = (cursor - 1 + itemCount) % itemCount;
            }
            for (; cursor >= lastPageCount; --cursor) {
                ++cursorOffset;
                needsRedraw = true;
            }
            needsPaint = true;
        }
        if (checkDownRepeat()) {
            if (cursorOffset + lastPageCount == itemCount && cursor == lastPageCount - 1) {
                return;
            }
            cursor = (cursor + 1 + itemCount) % itemCount;
            for (; cursor >= lastPageCount; --cursor) {
                ++cursorOffset;
                needsRedraw = true;
            }
            if (itemCount - lastPageCount >= 0 && cursorOffset > itemCount - lastPageCount) {
                cursorOffset = 0;
                needsRedraw = true;
                cursor = 0;
            }
            needsPaint = true;
        }
    }

    private static boolean updateMenu(boolean onDraw) {
        // Any pending transition forces the menu back into its waiting state.
        if (menuTransition != 0) {
            menuState = -1;
        }
        if (menuState < 0) {
            if (GameCanvas.currentScreen != 15) {
                needsPaint = true;
            }
            if (menuDelay <= 0) {
                menuDelay = 0;
                menuState = 0;
                if (onDraw) {
                    if (menuTransition == 4) {
                        GameCanvas.requestState(nextState);
                    } else if (menuTransition == 1) {
                        GameCanvas.requestState(4);
                    } else if (menuTransition == 2) {
                        promptShown = true;
                        needsRedraw = true;
                        menuState = 1;
                    } else if (menuTransition == 3) {
                        if (GameCanvas.currentScreen == 15) {
                            if (promptTextId == 98 && promptChoice == 0) {
                                if (currentScene == 102) {
                                    quitPending = true;
                                    quitHandled = true;
                                    Scene.finish();
                                    quitPending = false;
                                    quitHandled = false;
                                }
                                if (levelCompleteShown) {
                                    levelCompleteShown = false;
                                }
                                if (coinRewardShown) {
                                    coinRewardShown = false;
                                }
                                loadPlan = defaultPlan;
                                // The plan is reset to defaultPlan and state 6 is reached through
                                // state 4.
                                nextState = 6;
                                GameCanvas.requestState(4);
                            } else if (promptTextId == 39 && promptChoice == 0) {
                                stopLoop();
                            }
                        } else if (GameCanvas.currentScreen == 10 && promptTextId == 89 && promptChoice == 1) {
                            clearTouchRegions();
                            addTouchRegion(0, 0, 176, 204, 213);
                            // One region per row where drawList draws it (rows 24 px apart, centred
                            // from 12 px per row above y 117: four rows from 69). Each row's
                            // region code is the item index it shows. 213 covers the whole
                            // 176x204 area and 202 the bottom-left corner.
                            int y = 117 - GameCanvas.minOf(itemCount, lastPageCount) * 12;
                            for (int i = 0; i < GameCanvas.minOf(itemCount, lastPageCount); ++i) {
                                addTouchRegion(13, y - 12 + i * 24, 150, 24, GameCanvas.cursorOffset + i);
                            }
                            addTouchRegion(0, 164, 50, 40, 202);
                        }
                        promptShown = false;
                        needsRedraw = true;
                        if (GameCanvas.sprites[0] != null) {
                            GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 0x8F, 88, 0x66, 0);
                        }
                        GameCanvas.menuState = 1;
                    }
                }
                // menuTransition is cleared even when onDraw is false, so in that case the transition
                // action is not run.
                menuTransition = 0;
                return true;
            }
        }
        return false;
    }

    private static void drawList(int centerY) {
        // The list is centred on centerY with 24 px rows. Four rows around 117 start at 69.
        int y = centerY - GameCanvas.minOf(itemCount, lastPageCount) * 12;
        // A row offset: 34, or 0 on screens 10 to 17.
        int rowOffset = 34;
        int textY = 43;
        if (GameCanvas.currentScreen >= 10 && GameCanvas.currentScreen <= 17) {
            rowOffset = 0;
            textY = 9;
        }
        int baseY = y;
        // Rows are drawn offscreen only when needsRedraw is set. Other frames reuse the cached
        // background and paint only the highlighted row, icons and arrows on top.
        if (GameCanvas.needsRedraw) {
            // The rows are drawn into the offscreen buffer
            Graphics tempGraphics = GameCanvas.screenGraphics;
            GameCanvas.screenGraphics = GameCanvas.offscreen;
            for (int i = 0; i < GameCanvas.minOf(itemCount, lastPageCount); ++i) {
                int item;
                if ((item = (cursorOffset + i) % itemCount) >= 0) {
                    String text = GameCanvas.listItems != null ? getText(itemBuffer[item] & 0xFFFFFFF) : new StringBuffer().append(getText(itemCode)).append(" ").append(item + 1).toString();
                    sprites[118].setText(text.toUpperCase());
                    sprites[114].setPalette(0);
                    if ((itemBuffer[item] & 0x80000000) == Integer.MIN_VALUE) {
                        sprites[114].setPalette(1);
                    }
                    sprites[114].drawFrame(GameCanvas.screenGraphics, 0, 88, y + rowOffset, 0);
                    sprites[118].setPalette(0);
                    if ((itemBuffer[item] & 0x80000000) == Integer.MIN_VALUE) {
                        sprites[118].setPalette(4);
                    }
                    if ((itemBuffer[item] & 0x20000000) == 536870912) {
                        sprites[118].setPalette(2);
                    }
                    // 95 appends the best level percentage and 29 appends text 34 or 35. The
                    // highlighted row below repeats this so both match.
                    if (itemBuffer[item] == 95) {
                        text = new StringBuffer().append(text).append(" ").append(getBestLevel()).append("%").toString();
                    } else if (itemBuffer[item] == 29) {
                        text = new StringBuffer().append(text).append(": ").append(soundOn ? getText(34) : getText(35)).toString();
                    }
                    sprites[118].drawString(GameCanvas.screenGraphics, text, 93, y + textY, 3);
                }
                y += 24;
            }
            // screenGraphics is shared, so it is restored before anything else is painted.
            GameCanvas.screenGraphics = tempGraphics;
            GameCanvas.needsRedraw = false;
        }
        GameCanvas.screenGraphics.drawImage(GameCanvas.background, 0, 0, 0);
        sprites[114].drawFrame(GameCanvas.screenGraphics, 1, 88, baseY + GameCanvas.cursor * 24 + rowOffset, 0);
        int item = (cursorOffset + cursor) % GameCanvas.itemCount;
        String text = GameCanvas.listItems != null ? getText(GameCanvas.itemBuffer[item] & 0xFFFFFFF) : new StringBuffer().append(GameCanvas.getText(GameCanvas.itemCode)).append(" ").append(item + 1).toString();
        if (GameCanvas.itemBuffer[item] == 95) {
            text = new StringBuffer().append(text).append(" ").append(GameCanvas.getBestLevel()).append("%").toString();
        } else if (GameCanvas.itemBuffer[item] == 29) {
            text = new StringBuffer().append(text).append(": ").append(GameCanvas.soundOn ? GameCanvas.getText(34) : GameCanvas.getText(35)).toString();
        }
        GameCanvas.sprites[118].setPalette(1);
        GameCanvas.sprites[118].drawString(GameCanvas.screenGraphics, text, 93, baseY + GameCanvas.cursor * 24 + textY, 3);
        y = centerY - GameCanvas.minOf(itemCount, lastPageCount) * 12;
        for (int i = 0; i < GameCanvas.minOf(itemCount, lastPageCount); ++i) {
            int index = (GameCanvas.cursorOffset + i) % GameCanvas.itemCount;
            // The icon shows for 5 of every 10 ticks.
            if ((GameCanvas.itemBuffer[index] & 0x40000000) == 0x40000000 && screenTicks % 10 < 5) {
                Popup.drawIcon(GameCanvas.screenGraphics, images[1], 0xAF, y + 41, 24);
            }
            y += 24;
        }
        int keyState = GameCanvas.firstPressedKey();
        // Arrows appear only when the list is longer than one page.
        if (GameCanvas.itemCount > GameCanvas.lastPageCount) {
            if (GameCanvas.cursorOffset > 0) {
                // While its key or touch region 203 is active, the arrow is drawn pressed on
                // screens 6 and 10. Otherwise the layer is shown.
                if (keyState != 8 && keyState != 1 && (!GameCanvas.pointerPressedLatched && !GameCanvas.pointerDraggedLatched || GameCanvas.activeRegion == null || GameCanvas.activeRegion.id != 203)) {
                    GameCanvas.upArrowSprite.draw();
                } else if (GameCanvas.currentScreen == 6) {
                    GameCanvas.sprites[114].drawFrame(GameCanvas.screenGraphics, 3, 88, 104, 0);
                } else if (GameCanvas.currentScreen == 10) {
                    GameCanvas.sprites[114].drawFrame(GameCanvas.screenGraphics, 3, 88, 50, 0);
                }
            }
            if (GameCanvas.cursorOffset < GameCanvas.itemCount - GameCanvas.lastPageCount) {
                if (keyState != 14 && keyState != 2 && (!GameCanvas.pointerPressedLatched && !GameCanvas.pointerDraggedLatched || GameCanvas.activeRegion == null || GameCanvas.activeRegion.id != 204)) {
                    GameCanvas.downArrowSprite.draw();
                } else if (GameCanvas.currentScreen == 6) {
                    GameCanvas.sprites[114].drawFrame(GameCanvas.screenGraphics, 5, 88, 194, 0);
                } else if (GameCanvas.currentScreen == 10) {
                    GameCanvas.sprites[114].drawFrame(GameCanvas.screenGraphics, 5, 88, 176, 0);
                }
            }
        }
        if (GameCanvas.optionChosen && GameCanvas.itemTapSprite != null) {
            GameCanvas.itemTapSprite.update(GameCanvas.animFrame);
            // Once the option animation ends, the layer is dropped so it is not advanced again.
            if (GameCanvas.itemTapSprite.isFinished()) {
                GameCanvas.optionChosen = false;
                GameCanvas.itemTapSprite = null;
            }
        }
    }

    private static int getBestLevel() {
        int best = 0;
        // Scans from the last level back and takes the percentage of the first level whose star
        // flags include bit 4. Level numbers in column 0 are 1-based.
        int i = GameTables.progressPercents.length - 1;
        while (i >= 0) {
            if ((Scene.getLevelState(GameTables.progressPercents[i][0] - 1) & 4) != 0) {
                best = GameTables.progressPercents[i][1];
                break;
            }
            --i;
        }
        // The result stays in 1 to 99: none found gives 1, and 100 gives 99.
        return best == 0 ? 1 : (best == 100 ? 99 : best);
    }

    private static void showMessage(String text) {
        phase = 0;
        // -1 keeps the command checks in updateMenu from matching a plain message.
        promptTextId = -1;
        statusText = text;
        sprites[116].setText(GameCanvas.statusText);
        // The font height sets the box height in paintPrompt.
        promptFontHeight = Sprite2.fontHeight();
        needsPaint = true;
    }

    private static void showPrompt(int code, int arg, boolean immediate) {
        pauseFlag = false;
        GameCanvas.phase = 1;
        // immediate lets key 19 jump from the prompt to screen 10.
        GameCanvas.ready = immediate;
        promptTextId = code;
        statusText = getText(code);
        // arg is the initially selected choice, 0 or 1.
        promptChoice = arg;
        sprites[116].setText(GameCanvas.statusText);
        promptFontHeight = Sprite2.fontHeight();
        needsPaint = true;
    }

    private static void handleInput() {
        int keyState = GameCanvas.firstPressedKey();
        if (GameCanvas.phase == 1 && (keyState == 10 || keyState == 3 || keyState == 12 || keyState == 4)) {
            // The four horizontal keys toggle the choice between 0 and 1.
            promptChoice = (promptChoice + 1) % 2;
            needsPaint = true;
            needsRedraw = true;
        }
        int prev = cursor;
        int prevOffset = cursorOffset;
        if (keyState == 18 || keyState == 5 || keyState == 11) {
            if (promptTextId != 28) {
                GameCanvas.playEffect(9);
            }
            switch (GameCanvas.currentScreen) {
                case 3: {
                    addTouchRegion(0, 0, 176, 204, 0);
                    break;
                }
                case 10: {
                    GameCanvas.setItemList(2, settingsMenuItems, 4);
                    if (!hasSavedGame) {
                        GameCanvas.removeItem(86, false);
                    } else {
                        bonusState = 2;
                        cursorIndex = 0;
                    }
                    setSoftKeys(2, 0, false);
                    break;
                }
                case 15: {
                    backdropDrawn = false;
                    break;
                }
            }
            if (optionAActive) {
                optionAActive = false;
                optionASprite = null;
            } else if (optionBActive) {
                optionBActive = false;
                optionBSprite = null;
            }
            // menuTransition 3 makes updateMenu run the confirm handling once menuDelay has run out.
            menuTransition = 3;
            promptAnswered = true;
        }
        // When the message with text 92 is answered, the main list is rebuilt and filtered.
        if (menuTransition == 3 && statusText != null && statusText.endsWith(getText(92))) {
            GameCanvas.setItemList(0, mainMenuItems, 3);
            if (!hasSavedGame) {
                GameCanvas.removeItem(95, true);
            }
            GameCanvas.removeItem(70, true);
            if (!GameCanvas.showCheatItems) {
                GameCanvas.removeItem(122, true);
                GameCanvas.removeItem(97, true);
            }
            switch (GameCanvas.currentScreen) {
                case 3: {
                    GameCanvas.addTouchRegion(0, 0, 176, 204, 0);
                    break;
                }
            }
            if (Popup.isAvailable()) {
                // 1610612808 is 0x60000048: text 72 with the icon bit 0x40000000 and the style bit
                // 0x20000000 set.
                GameCanvas.replaceItem(72, 1610612808);
            } else {
                GameCanvas.removeItem(72, true);
            }
            if (!Popup.isWaiting()) {
                GameCanvas.removeItem(75, true);
            } else {
                // 536870987 is 0x20000000 + 75: text 75 drawn with style 2.
                GameCanvas.replaceItem(75, 536870987);
            }
            menuTransition = 3;
            promptAnswered = true;
        }
        if (GameCanvas.phase == 1 && GameCanvas.ready && keyState == 19) {
            promptAnswered = true;
            menuTransition = 3;
            GameCanvas.playEffect(10);
            // 2 matches neither choice, so neither arrow blinks.
            GameCanvas.promptChoice = 2;
            backdropDrawn = false;
        }
        GameCanvas.updateMenu(true);
        // The cursor and the first shown item are put back after any list rebuild, so these calls
        // do not move the selection.
        GameCanvas.cursor = prev;
        GameCanvas.cursorOffset = prevOffset;
    }

    private static void paintPrompt() {
        // In phase 0, a font height of 12 gives boxH 44, drawn from y 80 to 124 around the centre
        // line 102.
        int boxH = promptFontHeight + 32;
        if (sprites[1] == null) {
            // Slot 1 is created on first paint from region "/7".
            GameCanvas.openEntryByName("/7");
            GameCanvas.sprites[1] = GameCanvas.createSpriteBasic(1, 1, false, false);
            GameCanvas.resetEntries();
        }
        if (GameCanvas.phase == 0) {
            GameCanvas.setFillColor(-1);
            GameCanvas.paintTiledFill(GameCanvas.screenGraphics, 15, 102 - (boxH >> 1), 146, boxH);
            GameCanvas.setColor(-1);
            GameCanvas.drawRectOnScreen(15, 102 - (boxH >> 1), 146, boxH);
            GameCanvas.sprites[118].drawString(GameCanvas.screenGraphics, GameCanvas.statusText, 88, 107, 3);
            return;
        }
        if (GameCanvas.phase == 1) {
            int optY;
            if (GameCanvas.needsRedraw) {
                Graphics tempGraphics = GameCanvas.screenGraphics;
                GameCanvas.screenGraphics = GameCanvas.offscreen;
                if (GameCanvas.sprites[0] != null) {
                    GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 0x8F, 88, 0x66, 0);
                }
                // Both branches add the same 80 and derive optY the same way, because the cached
                // frame uses these positions. A font height of 12 gives boxH 124, textY 62 and
                // optY 108.
                boxH += 80;
                if (GameCanvas.sprites[1] != null) {
                    GameCanvas.sprites[1].drawFrame(GameCanvas.screenGraphics, 1, 88, 0x66, 0);
                }
                GameCanvas.sprites[114].drawFrame(GameCanvas.screenGraphics, 14, 88, 102 - (boxH >> 1) - 8, 0); // Text frame
                int textY = 102 - (boxH >> 1) + 16 + (promptFontHeight >> 1);
                GameCanvas.textWidths = GameCanvas.sprites[118].layoutText(GameCanvas.statusText, 161, 0);
                GameCanvas.sprites[118].spacing = 6;
                GameCanvas.sprites[118].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.statusText, GameCanvas.textWidths, 88, textY, 0, 999, 3);
                GameCanvas.sprites[118].flush();
                optY = textY + ((promptFontHeight >> 1) + 16 + 24);
                GameCanvas.screenGraphics = tempGraphics;
                GameCanvas.needsRedraw = false;
            } else {
                boxH += 80;
                int textY = 102 - (boxH >> 1) + 16 + (promptFontHeight >> 1);
                optY = textY + ((promptFontHeight >> 1) + 16 + 24);
            }
            GameCanvas.screenGraphics.drawImage(GameCanvas.background, 0, 0, 0);
            // The selected option blinks
            int arrowLeftX = 150;
            if (promptChoice == 0) {
                // The selected choice alternates frames every 3 ticks: 151/150 on the left,
                // 153/152 on the right.
                arrowLeftX = GameCanvas.animTick % 6 < 3 ? 151 : 150;
            }
            sprites[0].drawFrame(GameCanvas.screenGraphics, arrowLeftX, 47, 0x66, 0);
            if (optionAActive && optionASprite != null) {
                optionASprite.draw();
            }
            int arrowRightX = 152;
            if (promptChoice == 1) {
                arrowRightX = GameCanvas.animTick % 6 < 3 ? 153 : 152;
            }
            sprites[0].drawFrame(GameCanvas.screenGraphics, arrowRightX, 96, 0x66, 0);
            if (optionBActive && GameCanvas.optionBSprite != null) {
                GameCanvas.optionBSprite.draw();
            }
            sprites[114].drawFrame(GameCanvas.screenGraphics, 15, 88, optY + (boxH >> 1) - 10, 0);
        }
    }


    public static int frameCounter;
    public static boolean isPaused;
    public static Sprite hudLayer;
    public static int keyCode;
    public static int savedFlag;
    public static boolean scrollFlag;
    public static boolean autoAdvance;
    public static int currentChapter;
    public static int[] savedValues = new int[5 * 1000];
    public static boolean hasShield;
    public static boolean levelLocked;

    // 76 bytes of single values, failCount (100 bytes), typeSeen (35 ints) and savedValues (5000
    // ints); a progress block holds 4 bytes of counters and one int per level of levelTable.
    static final int HEADER_SIZE = 76 + 100 + 4 * 35 + 4 * 5 * 1000;
    static final int ENTRY_SIZE = 4 + 4 * GameTables.levelTable.length;

    static byte[] rawData;
    public static int savedValueCount;


    public static int lastClip;
    public static int currentMusic;
    public static int lives;
    static int fadeOpacity;
    static boolean lockInput;
    public static int hintIndex;
    public static boolean questionShown;
    public static int stageLimit;
    public static int requestedScene;
    public static int fadeMode;
    public static short[] cinematicDurations;
    public static boolean menuLocked;
    public static boolean fadingOut;
    public static int fadeFrames;
    public static boolean introStarted;
    static int barLevel;
    // The loading screen's own frame delay (only ever reset); the loop's frameDelay keeps its
    // 66 ms.
    static int loadingFrameDelay;
    public static int idleAction;

    public static int levelIndex;
    public static int rangeStart;
    public static int rangeEnd;
    public static Unit cameraTarget;
    public static String currentText;
    public static boolean busy2;
    public static DirectGraphics directGraphics = null;
    // Text id of the MIME type of the sound clips (MusicPlayer.loadSound reads it).
    static final int MIME_TYPE = 1;

    private static void restoreState() {
        // The three values are read before the intermediate commands, so the last call reapplies
        // the state from before restoreState, whatever those commands change.
        int keyValue = keyCode;
        int flagValue = savedFlag;
        boolean scrollValue = scrollFlag;

        if (phase == 1) {
            if (ready) {
                setSoftKeys(2, 0, true);
            } else {
                setSoftKeys(-1, 0, true);
            }
        } else {
            setSoftKeys(-1, 1, true);
        }

        paintPrompt();
        setSoftKeys(flagValue, keyValue, scrollValue);
    }

    /**
     * The soft-key setter. It only keeps its arguments: restoreState reads them back, and the
     * screens (Scene's footer too) draw their soft keys from savedFlag and keyCode.
     */
    static void setSoftKeys(int flag, int key, boolean scroll) {
        savedFlag = flag;
        keyCode = key;
        scrollFlag = scroll;
    }

    public static final String getText(int index) {
        return lookupString(index);
    }

    private static void initSaveData() {
        hasSavedGame = false;
        hasShield = false;
        levelLocked = false;

        // The record holds 8 leading bytes, a header block and two progress blocks of ENTRY_SIZE
        // each. Bytes 3 to 6 hold flags, and the full header data starts at offset 8.
        rawData = new byte[8 + HEADER_SIZE + ENTRY_SIZE * 2];
        resetGame();
        saveGame(false);
    }

    public static void saveGame(boolean headerOnly) {
        writeByte(rawData, 4, busy2 ? 1 : 0);
        writeByte(rawData, 3, levelLocked ? 1 : 0);
        writeByte(rawData, 5, hasSavedGame ? 1 : 0);
        writeByte(rawData, 6, hasShield ? 1 : 0);

        int pos;
        int i;
        if (!headerOnly) {
            pos = 8;
            // Field order and widths here must match loadGame exactly, because positions are never
            // stored.
            rawData[pos++] = (byte) currentChapter;
            rawData[pos++] = (byte) (soundOn ? 1 : 0);
            rawData[pos++] = (byte) Sprite.frameIndex;
            writeInt(rawData, pos, Scene.totalScore);
            pos += 4;
            rawData[pos++] = (byte) Unit.currentObjective;

            for (i = 0; i < Scene.failCount.length; ++i) {
                rawData[pos++] = (byte) Scene.failCount[i];
            }

            for (i = 0; i < Scene.typeSeen.length; ++i) {
                writeInt(rawData, pos, Scene.typeSeen[i]);
                pos += 4;
            }

            for (i = 0; i < Unit.pathX.length; ++i) {
                writeInt(rawData, pos, Unit.pathX[i]);
                pos += 4;
            }

            for (i = 0; i < Unit.pathY.length; ++i) {
                writeInt(rawData, pos, Unit.pathY[i]);
                pos += 4;
            }

            for (i = 0; i < Unit.pathFacing.length; ++i) {
                writeInt(rawData, pos, Unit.pathFacing[i]);
                pos += 4;
            }

            writeInt(rawData, pos, Unit.followerFacing);
            pos += 4;
            writeInt(rawData, pos, savedValueCount);
            pos += 4;

            for (i = 0; i < savedValues.length; ++i) {
                writeInt(rawData, pos, savedValues[i]);
                pos += 4;
            }
        } else {
            // only the flags and the second progress block are written
            pos = 8 + HEADER_SIZE + ENTRY_SIZE;
        }

        rawData[pos++] = (byte) Scene.levelsSolved;
        rawData[pos++] = (byte) Scene.levelsStarted;
        // Coins round-trip only within -32768..32767, because readShort sign-extends. For example,
        // 40000 comes back as -25536.
        writeShort(rawData, pos, (short) Scene.hintCoins);
        pos += 2;

        for (i = 0; i < Scene.levelState.length; ++i) {
            // in header-only mode, stored entries with bit 4 set are kept
            if (readInt(rawData, pos) != 0 && (readInt(rawData, pos) & 0x4) == 4 && headerOnly) {
                pos += 4;
            } else {
                writeInt(rawData, pos, Scene.levelState[i]);
                pos += 4;
            }
        }

        writeRecord("AroundTheWorld", rawData);
    }

    private static void loadGame(boolean reloadRecord, boolean fullHeader, boolean flagsOnly) {
        if (reloadRecord) {
            rawData = readRecord("AroundTheWorld");
        }

        if (rawData != null && rawData.length >= 8) {
            int pos = 0;
            busy2 = readByte(rawData, 4) == 1;
            levelLocked = readByte(rawData, 3) == 1;
            hasSavedGame = readByte(rawData, 5) == 1;
            hasShield = readByte(rawData, 6) == 1;
            if (fullHeader) {
                pos = 8;
                currentChapter = readByte(rawData, pos++);
                // the two settings bytes that follow are not restored here
                pos++;
                pos++;
                // soundOn and Sprite.frameIndex are written by saveGame but not restored
                // here.
                Scene.totalScore = readInt(rawData, pos);
                pos += 4;
                Unit.currentObjective = readByte(rawData, pos++);

                for (int i = 0; i < Scene.failCount.length; ++i) {
                    Scene.failCount[i] = rawData[pos++];
                }

                for (int i = 0; i < Scene.typeSeen.length; ++i) {
                    Scene.typeSeen[i] = readInt(rawData, pos);
                    pos += 4;
                }

                for (int i = 0; i < Unit.pathX.length; ++i) {
                    Unit.pathX[i] = readInt(rawData, pos);
                    pos += 4;
                }

                for (int i = 0; i < Unit.pathY.length; ++i) {
                    Unit.pathY[i] = readInt(rawData, pos);
                    pos += 4;
                }

                for (int i = 0; i < Unit.pathFacing.length; ++i) {
                    Unit.pathFacing[i] = readInt(rawData, pos);
                    pos += 4;
                }

                Unit.followerFacing = readInt(rawData, pos);
                pos += 4;
                savedValueCount = readInt(rawData, pos);
                pos += 4;

                for (int i = 0; i < savedValues.length; ++i) {
                    savedValues[i] = readInt(rawData, pos);
                    pos += 4;
                }
            }

            if (!fullHeader) {
                // Without the full header, reading jumps straight to the first progress block.
                // With flagsOnly it jumps to the second block, the one a header-only save writes.
                pos = 8 + HEADER_SIZE;
                if (flagsOnly) {
                    pos += ENTRY_SIZE;
                }
            }

            // With flagsOnly, or when requestedScene is 107, the counters stay untouched and their 4
            // bytes (two single bytes plus a short) are only skipped, so the star entries still
            // line up.
            if (requestedScene != 107 && !flagsOnly) {
                Scene.levelsSolved = rawData[pos++];
                Scene.levelsStarted = rawData[pos++];
                Scene.hintCoins = readShort(rawData, pos);
                pos += 2;
            } else {
                pos += 4;
            }

            for (int j = 0; j < Scene.levelState.length; ++j) {
                if (flagsOnly) {
                    // The second block's entries go into levelFlags, not levelState. Both arrays
                    // are indexed up to levelState.length.
                    Scene.levelFlags[j] = readInt(rawData, pos);
                } else {
                    Scene.levelState[j] = readInt(rawData, pos);
                }

                pos += 4;
            }

        } else {
            // A missing record, or one shorter than the 8 flag bytes, is replaced by a fresh
            // default record that is written out at once.
            initSaveData();
        }
    }

    private static void clearSaveBuffer() {
        rawData = null;
        initSaveData();
    }

    private static void resetRecords() {
        for (int i = 0; i < savedValues.length; ++i) {
            savedValues[i] = -1;
        }

        savedValueCount = 0;
    }

    /**
     * savedValues holds records of 5 ints: group, flags (or 32768 for removed), posX, posY, and
     * animator frame or moveState. savedValueCount is the number of ints in use, always a multiple of
     * 5.
     */
    static void storeEvent(Unit unit, boolean useMax) {
        if (unit.layerIndex == 1 && !(unit.type == 91 && !useMax) || unit.layerIndex == 2 || unit.type == 54 && (unit.animator.animation == 45 || unit.animator.animation == 46) || unit.type == 96 && (unit.animator.animation == 8 || unit.animator.animation == 10 || unit.animator.animation == 11) || unit.type == 110) {
            int slot = -1;

            int i;
            // Only used records are searched, so a unit keeps a single record that later calls
            // overwrite.
            for (i = 0; i < savedValueCount; i += 5) {
                if (savedValues[i] == unit.group) {
                    slot = i;
                    break;
                }
            }

            if (slot == -1) {
                // Appending assumes savedValues has room for 5 more ints past savedValueCount.
                slot = savedValueCount;
                savedValueCount += 5;
            }

            savedValues[slot + 0] = unit.group;
            // 32768 marks the unit as removed
            if (useMax) {
                savedValues[slot + 1] = 32768;
            } else {
                savedValues[slot + 1] = unit.flags;
            }

            savedValues[slot + 2] = unit.posX;
            savedValues[slot + 3] = unit.posY;
            if (unit.animator != null) {
                savedValues[slot + 4] = unit.animator.animation;
            } else if (unit.type == 106) {
                savedValues[slot + 4] = unit.moveState;
            }

        }
    }

    private static void restoreEvent(Unit unit) {
        if (unit.layerIndex == 1 || unit.layerIndex == 2 || unit.type == 54 && (unit.animator.animation == 45 || unit.animator.animation == 46) || unit.type == 96 && (unit.animator.animation == 8 || unit.animator.animation == 10 || unit.animator.animation == 11) || unit.type == 110) {
            // The whole array is scanned, not just the used part. Unused records must not match
            // unit.group, and resetRecords fills them with -1.
            for (int i = 0; i < savedValues.length; i += 5) {
                if (savedValues[i] == unit.group) {
                    if (savedValues[i + 1] == 32768) {
                        removeActor(unit);
                        return;
                    }

                    unit.flags = savedValues[i + 1];
                    unit.posX = savedValues[i + 2];
                    unit.posY = savedValues[i + 3];
                    if (unit.animator != null) {
                        // For types 55 and 56, a stored frame of 4 or more is replayed 4 lower.
                        // For example, 7 plays frame 3.
                        if (unit.type == 55 && savedValues[i + 4] >= 4) {
                            unit.animator.setAnimation(savedValues[i + 4] - 4, -1);
                            return;
                        }

                        if (unit.type == 56 && savedValues[i + 4] >= 4) {
                            unit.animator.setAnimation(savedValues[i + 4] - 4, -1);
                            return;
                        }

                        if (unit.type == 53 && (savedValues[i + 4] == 31 || savedValues[i + 4] == 32 || savedValues[i + 4] == 11)) {
                            unit.animator.setAnimation(savedValues[i + 4], 1);
                            return;
                        }

                        unit.animator.setAnimation(savedValues[i + 4], -1);
                    } else if (unit.type == 106) {
                        unit.moveState = savedValues[i + 4];
                    }

                    return;
                }
            }

        }
    }

    private static int writeByte(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) value;
        return pos;
    }

    static int writeShort(byte[] buf, int pos, short value) {
        buf[pos++] = (byte) (value & 255);
        buf[pos++] = (byte) (value >>> 8 & 255);
        return pos;
    }

    /**
     * Values are stored little-endian. For example, 0x12345678 becomes the bytes 78 56 34 12. The
     * returned next position is ignored by the callers, which advance pos themselves.
     */
    private static int writeInt(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) (value & 255);
        buf[pos++] = (byte) (value >>> 8 & 255);
        buf[pos++] = (byte) (value >>> 16 & 255);
        buf[pos++] = (byte) (value >>> 24 & 255);
        return pos;
    }

    private static byte readByte(byte[] buf, int pos) {
        return buf[pos];
    }

    static short readShort(byte[] buf, int pos) {
        // The cast to short sign-extends bit 15.
        return (short) (buf[pos++] & 255 | (buf[pos] & 255) << 8);
    }

    private static int readInt(byte[] buf, int pos) {
        // The first three bytes are masked, so only the top byte carries the sign into the result.
        return (buf[pos++] & 255) | (buf[pos++] & 255) << 8 | (buf[pos++] & 255) << 16 | (buf[pos] & 255) << 24;
    }

    public static void drawSpriteText(int spriteIndex, int frame, String text, int x, int y, int flag) {
        sprites[spriteIndex].setPalette(frame);
        sprites[spriteIndex].drawString(screenGraphics, text, x, y, flag);
    }

    public static void drawSpriteTextOn(Graphics graphics, int spriteIndex, int frame, String text, int x, int y, int flag) {
        sprites[spriteIndex].setPalette(frame);
        sprites[spriteIndex].drawString(graphics, text, x, y, flag);
    }

    // Scene's wrapped form: the text is wrapped at width and at most lineCount lines are drawn.
    public static void drawSpriteText(int spriteIndex, int frame, String text, int x, int y, int flag, int width, int lineCount) {
        sprites[spriteIndex].setPalette(frame);
        short[] lines = sprites[spriteIndex].layoutText(text, width, 0);
        sprites[spriteIndex].drawWrappedText(screenGraphics, text, lines, x, y, 0, lineCount, flag);
    }

    private static void drawLoadingScreen() {
        if (sprites[115] != null) {
            // With the sprite loaded, drawing happens only when needsRedraw is set. Without it, a
            // gradient covers the whole 176x204 screen.
            if (needsRedraw) {
                sprites[115].drawFrame(offscreen, 0, 88, 102, 0);
                screenGraphics.drawImage(background, 0, 0, 0);
            }
        } else {
            fillGradientRect(0, 0, 176, 204, -16777216, -1, 16);
        }

    }

    private static void drawLevelTitle() {
        int textId = rangeStart + levelIndex;
        int levelNumber = levelIndex + 1;
        // The two ids just past the range map to fixed texts. With rangeEnd 20, id 21 becomes 148
        // and id 22 becomes 149.
        if (textId == rangeEnd + 1)
            textId = 148;
        else if (textId == rangeEnd + 2)
            textId = 149;

        statusText = getText(textId);
        // Levels 9, 12 and 14 get an extra text (456) merged into the title.
        if (levelNumber == 12 || levelNumber == 14 || levelNumber == 9) {
            statusText = formatWithOneArg(statusText, getText(456));
        }

        textWidths = sprites[117].layoutText(statusText, 132, 0);
        sprites[117].setPalette(0);
        // Titles past level 12 sit higher on screen (y 72 instead of 109) to leave room for the
        // picture drawn at y 180.
        if (levelNumber > 12) {
            sprites[117].drawWrappedText(screenGraphics, statusText, textWidths, 88, 72, 0, 999, 3);
        } else {
            sprites[117].drawWrappedText(screenGraphics, statusText, textWidths, 88, 109, 0, 999, 3);
        }

        if (levelNumber == 9) {
            sprites[0].drawFrame(screenGraphics, 31, 98, 59, 0);
        }

        if (levelNumber == 10) {
            sprites[74].drawFrame(screenGraphics, 25, 61, 49, 0);
        }

        if (levelNumber == -1) {
            sprites[74].drawFrame(screenGraphics, 18, 98, 59, 0);
        }

        if (levelNumber == -1) {
            sprites[74].drawFrame(screenGraphics, 20, 98, 59, 0);
        }

        if (levelNumber == 12) {
            sprites[74].drawFrame(screenGraphics, 81, 77, 59, 0);
        }

        if (levelNumber > 12) {
            // Level 13 uses frame 20, level 14 frame 21, and so on.
            sprites[76].drawFrame(screenGraphics, 20 + (levelNumber - 13), 87, 180, 0);
        }

    }

    public static void playEffect(int clip) {
        // Clips are played only while the sound is on, and then only if currentMusic is not 0
        // or no clip is playing.
        if (soundOn && (currentMusic != 0 || !isSoundPlaying())) {
            Sprite.setFrame(0);
            startClip(0, clip, false);
            if (clip != 0) {
                currentMusic = -1;
            }
        }

    }

    public static void playClip(int clip, boolean loop) {
        if (soundOn) {
            if (clip == -1) {
                return;
            }

            // Any clip except 0, 5 and 6 clears currentMusic to -1. A true loop then stores the
            // clip itself.
            if (clip != 0 && clip != 5 && clip != 6) {
                currentMusic = -1;
            }

            if (loop) {
                currentMusic = clip;
            }

            MusicPlayer.playSound(0, clip, loop);
        }

    }

    private static void startClip(int slot, int clip, boolean loop) {
        if (soundOn) {
            try {
                if (clip == -1) {
                    return;
                }

                // New clips are ignored while a clip from 2 to 4 is still playing in
                // MusicPlayer.
                if (lastClip >= 2 && lastClip <= 4 && isSoundPlaying()) {
                    return;
                }
                lastClip = clip;

                if (lastClip == 0 || lastClip >= 5 && lastClip <= 6) {
                    currentMusic = clip;
                } else {
                    currentMusic = -1;
                }
                MusicPlayer.playSound(slot, clip, loop);
            } catch (Exception ex) {
                System.out.println("5");
                ex.printStackTrace();
            }
        }

    }

    public static void stopSound() {
        MusicPlayer.stop();
        // After finishing, currentMusic keeps 0 only. Any other value becomes -1.
        if (currentMusic != 0) {
            currentMusic = -1;
        }

    }

    private static boolean isSoundPlaying() {
        // With the sound off, this reports no clip playing without asking MusicPlayer.
        if (!soundOn) {
            return false;
        } else {
            return MusicPlayer.isPlaying();
        }
    }

    // replaces every "$$" in the text with the replacement
    private static String replacePlaceholder(String text, String replacement) {
        String result = "";
        if (text.indexOf(36) < 0) {
            return text;
        }
        int start = 0;
        int search = 0;
        while (true) {
            // 36 is the character '$'. A lone '$', or a '$' at the very end, is copied unchanged.
            if ((search = text.indexOf(36, search)) < 0 || search == text.length() - 1) {
                result = result + text.substring(start);
                search = -1;
            } else if (text.charAt(search + 1) == '$') {
                result = result + text.substring(start, search);
                result = result + replacement;
                search = start = search + 2;
            } else {
                ++search;
            }
            if (search < 0) {
                return result;
            }
        }

    }

    private static void paintScreen() {
        setClipOnScreen(0, 0, 176, 204);
        if (currentScene == 102) {
            if (!levelCompleteShown && !coinRewardShown) {
                Scene.paint();
            } else {

                Sprite.draw(screenGraphics, 0, 16, 0);
                Unit.drawLayers(false);
                Unit.drawLayer(3, false);
                int palette = 0;
                if (sprites[0] != null) {
                    sprites[0].drawFrame(screenGraphics, 178, 88, 102, 0);
                }

                if (!coinRewardShown && levelCompleteShown) {
                    drawSpriteText(117, 0, getText(122) + "  " + Scene.levelNumber, 88, 117, 17);
                    drawSpriteText(117, 1, getText(287 + Scene.level), 88, 130, 17);
                    String label = getText(206);
                    sprites[117].setPalette(0);
                    sprites[117].drawWrappedText(screenGraphics, label, sprites[117].layoutText(label, 169, 0), 88, 143, 0, 1000, 17);
                } else if (coinRewardShown) {
                    currentText = getText(2050);

                    currentText = replacePlaceholder(currentText, "5");

                    textWidths = sprites[117].layoutText(currentText, 146, 0);
                    sprites[117].setPalette(1);
                    palette = sprites[117].getPalette();
                    sprites[117].drawPaletteIndex = palette + 0;
                    sprites[117].drawWrappedText(screenGraphics, currentText, textWidths, 88, 129, 0, 999, 3);
                    sprites[117].drawPaletteIndex = palette;
                }


                // The shift binds weaker than the addition, so this is (cameraX + 86) << 8, a
                // position with 8 fractional bits.
                DialogScript.cursorSprite.posX = cameraX + 86 << 8;
                DialogScript.cursorSprite.posY = cameraY + 139 << 8;
                DialogScript.cursorSprite.draw();
                if (Unit.isPointerIn(0, 0, 45, 40)) {
                    sprites[0].drawFrame(screenGraphics, 17, 0, 204, 0);
                } else {
                    sprites[0].drawFrame(screenGraphics, 16, 0, 204, 0);
                }


                sprites[0].drawFrame(screenGraphics, 99, 88, 0, 0);
                if (!menuLocked && lockInput) {
                    drawSpriteText(117, 0, getText(hintIndex), 24, 4, 20);
                }

                if (hudLayer != null && introStarted) {
                    hudLayer.draw();
                    return;
                }
            }
        } else if (currentScene == 106) {
            setColor(0);
            fillRectOnScreen(0, 0, 176, 204);
            if (sprites[4] != null && sprites[3] != null) {
                drawSpriteText(118, 6, getText(453), 88, 15, 3);
                sprites[0].drawFrame(screenGraphics, 195, 88, 57, 0);
                sprites[4].drawAnimFrame(screenGraphics, 0, 0, 32, 79, 0);
                sprites[3].drawAnimFrame(screenGraphics, 0, 0, 144, 79, 1);
                drawSpriteText(118, 0, getText(449), 161, 181, 40);
                // The palette state of sprite 117 is saved and restored around this draw, so
                // later text drawn with it keeps its own settings.
                int savedAnim = sprites[117].paletteIndex;
                int savedBase = sprites[117].getPalette();
                sprites[117].setPalette(4);
                sprites[117].drawPaletteIndex = 4;
                sprites[117].drawWrappedTextLimited(screenGraphics, currentText, textWidths, 88, 119, 0, 1000, 3, 1000);
                sprites[117].setPalette(savedAnim);
                sprites[117].drawPaletteIndex = savedBase;
                // The prompt is shown for ticks 6 to 9 of every 10.
                if (screenTicks % 10 > 5) {
                    drawSpriteText(117, 1, getText(40), 88, 194, 33);
                }

            }
        } else if (currentScene == 105) {
            if (sprites[1] != null) {
                sprites[1].drawFrame(screenGraphics, 1, 88, 102, 0);
                sprites[1].drawFrame(screenGraphics, 0, 88, 102, 0);
                if (sprites[0] != null) {
                    sprites[0].drawFrame(screenGraphics, 141, 86, 76, 0);
                }

                sprites[1].drawFrame(screenGraphics, 2 + currentChapter, 88, 100, 0);
                drawSpriteText(118, 0, getText(107 + 2 * currentChapter), 88, 106, 3);
            }

            if (fadeMode == 202 || fadeMode == 200) {
                return;
            }

            // Bit 9 of the clock flips every 512 ms, which makes the prompt blink. Drawing it
            // clears the frame and returns early.
            if ((pendingAction > textWidths[0] || currentScene == 105) && (System.currentTimeMillis() & 512L) != 0L) {
                setClipOnScreen(0, 0, 176, 204);
                drawSpriteText(117, 1, getText(40), 88, 192, 3);
                return;
            }
        } else {
            Sprite.draw(screenGraphics, 0, 16, 0);
            Unit.drawLayers(false);
            Unit.drawLayer(3, false);
            if (currentScene == 101) {
                cameraTarget.draw();
                // Once the target's animation has finished, flag 4 hides it again on every frame.
                if (cameraTarget.animator.isFinished()) {
                    cameraTarget.setFlag(4);
                }
            }

            if (!menuLocked || currentScene == 103) {
                sprites[0].drawFrame(screenGraphics, 99, 88, 0, 0);
                if (lockInput) {
                    drawSpriteText(117, 0, getText(hintIndex), 24, 4, 20);
                }

                if (DialogScript.statusShown) {
                    sprites[0].drawFrame(screenGraphics, 32, 140, 204, 0);
                } else if (!questionShown) {
                    if (DialogScript.state == 1) {
                        if (currentScene != 103) {
                            sprites[0].drawFrame(screenGraphics, 197, 88, 204, 0);
                        }
                    } else {
                        sprites[0].drawFrame(screenGraphics, 31, 176, 204, 0);
                    }
                }
            }

            if (currentScene == 103) {
                DialogScript.updateDialog();
            }

            if (currentScene != 103 && !DialogScript.statusShown || questionShown) {
                if (!questionShown) {
                    sprites[0].drawFrame(screenGraphics, 93, 88, 204, 0);
                }
            } else {
                sprites[0].drawFrame(screenGraphics, 196, 88, 204, 0);
            }

            // The idle action fires only when fadeMode is 200 and barLevel has passed 100.
            // barLevel then restarts from 0.
            if ((fadeMode == 202 || fadeMode == 200) && fadeMode == 200 && barLevel > 100) {
                playClip(idleAction, false);
                barLevel = 0;
            }

            if (currentScene == 101) {
                Unit.drawLayer(4, false);
            }

            DialogScript.drawSummary();

            if (menuLocked && currentScene == 101) {
                if (fadingOut) {
                    // fadeOpacity is shifted into the top byte of the fill colour. It drops by
                    // 255 / fadeFrames per frame, so fadeFrames must not be 0. With fadeFrames 5,
                    // 255 reaches 0 after 5 frames.
                    setFillColor(fadeOpacity << 24);
                    paintTiledFill(screenGraphics, 0, 25, 176, 154);
                    fadeOpacity -= 255 / fadeFrames;
                    // The value is clamped so the shifted colour never wraps below zero. Reaching
                    // 0 ends the fade.
                    fadeOpacity = fadeOpacity < 0 ? 0 : fadeOpacity;
                    if (fadeOpacity == 0) {
                        fadingOut = false;
                    }
                }

                setColor(0);
                fillRectOnScreen(0, 0, 176, 25);
                fillRectOnScreen(0, 179, 176, 25);
                sprites[0].drawFrame(screenGraphics, 196, 88, 204, 0);
            }

            if (Unit.isPointerIn(0, 0, 45, 40)) {

                sprites[0].drawFrame(screenGraphics, 17, 0, 204, 0);
            } else if (!questionShown) {
                sprites[0].drawFrame(screenGraphics, 16, 0, 204, 0);
            }

            if (hudLayer != null && introStarted) {
                hudLayer.draw();
                return;
            }
        }

    }

    private static void drawTitleBar(int value, int y) {
        // drawFrame and drawText receive screenGraphics here, so swapping it points this draw at
        // the offscreen buffer. The swap must be undone before returning.
        Graphics savedGraphics = screenGraphics;
        screenGraphics = offscreen;
        sprites[0].drawFrame(screenGraphics, 162, 8, y, 0);
        sprites[118].drawString(screenGraphics, getText(value), 88, y + 16 + 0, 17);
        screenGraphics = savedGraphics;
    }


    public static int timer;
    public static int frameCount;
    public static int stateTimer;
    public static boolean active;
    public static Sprite footer;
    public static Sprite debugLayer;
    public static Sprite cursorLayer;
    public static final int[] introState = {0, -1};
    public static final int[] cinematicState = {-2, -3, -4, -1};
    static final String[] labels = new String[0];
    public static final int[] gameLayout = {0, 1, 2, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 69, 71, 74, 119, -5, -1};
    public static int clipsToLoad;
    static boolean restoreFromSave;
    static int eventCount;
    public static int fadeLevel;
    public static int activeSlot;
    public static Unit[] actors;
    public static int firstGroup;
    static byte[][] spriteGroups = {{}, {}, {}, {30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 69, 119}};
    public static int lastScene;
    public static boolean loadRequested;
    public static byte[][][] cinematicTracks;
    public static short[] cinematicIds;
    public static boolean chapterChanged;
    public static boolean takingPickup;
    public static int actionPending;
    public static boolean cameraLocked;
    public static boolean inMenu;
    public static Unit playerUnit;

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

        if (currentChapter == 0) {
            String s = GameCanvas.getText(451);

            sprites[118].setPalette(0);
            sprites[118].spacing = 7;
            short[] w = sprites[118].layoutText(s, 139, 0);
            sprites[118].drawWrappedText(screenGraphics, s, w, 88, 17, 0, 2, 17);
            sprites[2].drawFrame(screenGraphics, 0, 88, 50, 0);
        }
        sprites[117].setPalette(0);
        sprites[117].spacing = 3;
        // The wrapped widths are kept in textWidths so that other code can reuse the layout of
        // currentText at width 169.
        textWidths = sprites[117].layoutText(currentText, 169, 0);
        sprites[117].drawWrappedText(screenGraphics, currentText, textWidths, 88, 119, 0, 1000, 3);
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
                if (pointerReleasedLatched && activeRegion != null && activeRegion.id == 201 && !introStarted && Scene.overlay == 0) {
                    introStarted = true;
                    hudLayer.setAnimation(42, 1);
                    hudLayer.setPosition(0, 204);
                    resetPointerState();
                }

                if (introStarted) {
                    hudLayer.update(animFrame);
                }

                // While neither levelCompleteShown nor coinRewardShown is set, the scene runs normally.
                // Otherwise the scene waits for a confirm input, or for a tap outside the 45x40
                // corner that region 201 uses.
                if (!levelCompleteShown && !coinRewardShown) {
                    Scene.update();
                } else if (firstPressedKey() == 11 || firstPressedKey() == 5 || pointerReleasedLatched && !Unit.isPointerIn(0, 0, 45, 40)) {
                    // setState(103) changes currentScene right away. That makes the check below
                    // skip the return to 101 when a dialog was started.
                    if ((Scene.successActor != null) && (Scene.successActor.type == 105)) {
                        GameCanvas.setState(103);
                        DialogScript.startDialog(Scene.successActor.params[7], Scene.successActor.params[8], Scene.successActor.params[16]);
                        DialogScript.currentEvent = Scene.successActor;
                        GameCanvas.levelCompleteShown = false;
                    }

                    if (currentScene != 103) {
                        GameCanvas.setState(101);
                        GameCanvas.levelCompleteShown = false;
                    }
                    GameCanvas.coinRewardShown = false;
                }
                break;

            case 103:
                if (GameCanvas.firstPressedKey() == 19) {
                    // DialogScript.eventTable holds three entries per step. Input 19 skips a wait unless the
                    // current step's opcode is 101 or 102.
                    if ((DialogScript.eventTable[DialogScript.currentStep * 3 + 0] != 101) && (DialogScript.eventTable[DialogScript.currentStep * 3 + 0] != 102)) {
                        DialogScript.skipRequested = true;
                    }
                }
                if (!GameCanvas.introStarted) {
                    DialogScript.tick();
                }
                // This drains every step that asks to continue at once. DialogScript.tick must
                // clear skipRequested at some point, or the frame never ends.
                while (DialogScript.skipRequested) {
                    DialogScript.tick();
                }
                break;

            case 106:
                if (GameCanvas.firstPressedKey() == 11 || GameCanvas.firstPressedKey() == 5 || GameCanvas.pointerReleasedLatched) {

                    GameCanvas.inMenu = true;
                    resetPlayState();
                    // Sprites in group 3 are disposed and their slots set to null, so later code
                    // that loads them lazily sees them as missing.
                    for (int i = 0; i < spriteGroups[3].length; i++) {
                        if (sprites[spriteGroups[3][i]] != null) {
                            sprites[spriteGroups[3][i]].release();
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

                int key = firstPressedKey();
                // screenTicks > 6 keeps the same press that opened the pause from closing it at
                // once.
                if (((key == 11) || (key == 5) || (pointerReleasedLatched)) && screenTicks > 6) {
                    GameCanvas.setState(101);
                    sprites[1] = null;
                    Unit.followerStep = 0;
                    GameCanvas.stopSound();
                    // Maps currentChapter to a clip offset. 0 and 1 stay as they are, 2 to 4 drop
                    // by one, and 5 and up drop by two. For example, currentChapter 5 gives r = 3, so
                    // clip 5 is played.
                    int r = currentChapter >= 5 ? currentChapter - 2 : (currentChapter >= 2 ? currentChapter - 1 : currentChapter);
                    playClip(2 + r, false);
                }
                break;
            default:
                if (!updateTransition()) {
                    return;
                }
                // While a fade out is in progress, updateTransition returns true once alpha
                // reaches 255, so the scene stays frozen here until setState picks a new mode.
                if (fadeMode == 202) {
                    return;
                }
                if (pointerReleasedLatched && activeRegion != null && activeRegion.id == 201 && !introStarted) {
                    introStarted = true;
                    // Unlike scene 102, a new hudLayer is built from sprite 0 here before the
                    // intro animation starts.
                    hudLayer = new Sprite(sprites[0], 0, 0);
                    hudLayer.setAnimation(42, 1);
                    hudLayer.setPosition(0, 204);
                    resetPointerState();
                }
                if (introStarted) {
                    hudLayer.update(animFrame);
                }
                if (cinematicPlaying && !DialogScript.statusShown) {
                    tickCinematics();
                }

                DialogScript.handlePauseInput();
                updateCamera();
                // Layers advance only when no cinematic is running, no action is pending and the
                // dialog is not paused. This is also the only place that releases lockInput.
                if (!cinematicPlaying && actionPending == 0 && !DialogScript.statusShown) {
                    lockInput = false;
                    Unit.updateAll();
                }

                Unit.resortLayer(1);
                // a tap moves the camera target to the drag point
                if (!cinematicPlaying && pointerReleasedLatched) {
                    // Positions use 8 fractional bits, so a drag to pixel 10 becomes 2560.
                    cameraTarget.posX = worldTouchX() << 8;
                    cameraTarget.posY = worldTouchY() << 8;
                    cameraTarget.clearFlag(4);
                }
                break;
        }

        // pointerReleasedLatched is a one-frame latch. The early returns above skip this reset, so a tap made
        // during a fade stays set until the fade finishes.
        pointerReleasedLatched = false;
    }

    /**
     * Each record is one signed length byte followed by that many 16-bit little-endian values,
     * each sign-extended. For example, bytes FF FF read as -1. cmd[0] is the unit type.
     */
    private static void loadActors(byte[] buf) {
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
            Unit unit;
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
                        unit = Unit.create(type, 3, cmd);
                        break;
                    }

                    if (type == 54 && cmd[5] == 60) {
                        unit = Unit.create(type, 2, cmd);
                        unit.setFlag(16);
                        break;
                    }
                    unit = Unit.create(type, 0, cmd);
                    break;
                case 103:
                case 105:
                case 106:
                    unit = Unit.create(type, 2, cmd);
                    break;
                case 110:
                    unit = Unit.create(type, 4, cmd);
                    break;
                default:
                    unit = Unit.create(type, 1, cmd);
                    // A type 53 unit whose animation is 36 starts with flags 4096 and 4 and a
                    // zeroed animation counter.
                    if ((type == 53) && (unit.animator.animation == 36)) {
                        unit.setFlag(4096);
                        unit.setFlag(4);
                        unit.animCounter = 0;
                    }
                    break;
            }
            actors[activeSlot++] = unit;
            if (restoreFromSave) {
                restoreEvent(unit);
            }
        }
        sortActors(0);
        // When restoring, the saved state is loaded and the function returns before the fresh
        // state is stored and saved.
        if (restoreFromSave) {
            Unit.resortLayer(1);
            loadGame(false, true, false);
            return;
        }
        Unit.followerFacing = 0;
        hasSavedGame = true;
        // Every loaded actor is recorded as a new event before the first save.
        for (int i = activeSlot; --i >= 0;) {
            storeEvent(actors[i], false);
        }
        saveGame(false);
    }

    // Sorts actors by group from the given index on
    private static void sortActors(int start) {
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
        // firstGroup is the group the first actor would have if groups were contiguous. For
        // example, 10 actors with groups 5 to 14 give 14 - 10 + 1 = 5.
        firstGroup = actors[activeSlot - 1].group - activeSlot + 1;
    }

    // Binary search over the sorted actors by group
    public static Unit findActor(int id) {
        // Ids of zero or below never match.
        if (id <= 0) {
            return null;
        }
        // With contiguous groups, id sits at index id - firstGroup. The bounds bracket that index,
        // with one spare slot below.
        int hi = Math.min(activeSlot - 1, id);
        int lo = Math.max(0, id - firstGroup - 1);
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

    public static void removeActor(Unit unit) {
        for (int i = activeSlot; --i >= 0;) {
            if (actors[i] != unit) {
                continue;
            }
            activeSlot--;
            // The last actor fills the freed slot, and the order is restored by sorting again from
            // just before it.
            actors[i] = actors[activeSlot];
            actors[activeSlot] = null;
            sortActors(Math.max(i - 1, 0));
            break;
        }
        // The removal is stored as an event whether or not the unit was found in the actors array.
        storeEvent(unit, true);
        if (unit.layerIndex > 0) {
            unit.unlink();
        }
    }

    public static Unit addActor(int type, int gfxIdx, int x, int y) {
        Unit unit = new Unit();
        // Gives a group just past the last actor when groups are contiguous. For example,
        // firstGroup 5 and 10 actors give 15.
        unit.group = firstGroup + activeSlot;
        actors[activeSlot++] = unit;
        unit.type = type;
        if (gfxIdx != -1) {
            unit.animator = new Sprite(sprites[gfxIdx], GameCanvas.fromFixed(x), GameCanvas.fromFixed(y));
        }
        // Flag 1024 keeps units added at runtime out of findActor.
        unit.setFlag(1024);
        unit.posX = x;
        unit.posY = y;
        // Type 300 goes to layer 3, type 301 to layer 4, and every other type to layer 1.
        if (unit.type == 300) {
            Unit.insertIntoLayer(unit, 3);
        } else if (unit.type == 301) {
            Unit.insertIntoLayer(unit, 4);
        } else {
            Unit.insertIntoLayer(unit, 1);
        }
        return unit;
    }

    private static void clearActors() {
        // Assumes actors holds at least 1000 slots.
        for (int i = 0; i < 1000; i++) {
            actors[i] = null;
        }
    }

    private static void resetSaveData() {
        clearSaveBuffer();
    }

    // The play ends (scene 106): the map actors, the cinematics and the layer images go, as when
    // updateTransition leaves an area.
    private static void resetPlayState() {
        clearActors();
        unloadCinematics();
        Unit.clearAll();
        Sprite.clearCache(0);
        Sprite.clearCache(1);
        Sprite.clearCache(2);
        Sprite.clearCache(3);
    }

    private static void resetGame() {
        currentScene = 105;
        lastScene = -1;
        requestedScene = 0;
        actionPending = 0;
        currentChapter = 0;
        cameraX = cameraY = 0;
        // Coins are reset to 5 only if the hint has not been shown yet.
        if (!Scene.cheatUsed) {
            Scene.hintCoins = 5;
        }
        cameraTarget = null;

        resetRecords();
        for (int i = 0; i < Scene.failCount.length; i++) {
            Scene.failCount[i] = 0;
        }
        for (int i = 0; i < Scene.levelState.length; i++) {
            Scene.levelState[i] = 0;
            Scene.levelFlags[i] = 0;
        }

        for (int i = 0; i < Scene.typeSeen.length; i++) {
            Scene.typeSeen[i] = 0;
        }
        Scene.level = 0;
        Scene.levelsStarted = 0;
        Scene.levelsSolved = 0;

        loadRequested = false;
        Unit.savePointUsed = false;
        Unit.currentObjective = -1;
        levelCompleteShown = false;
        GameCanvas.itemPositions[0] = 0;
    }

    public static void setState(int i) {
        // lastScene keeps the previous scene so the transition rules below can check where the game
        // came from.
        lastScene = currentScene;
        requestedScene = i;
        // Scenes 102, 103, 105 and 106 switch at once. 103 also stops playerUnit. 106 loads
        // sprite 0 if needed and saves with the level locked.
        if (requestedScene != 102) {
            if (requestedScene == 103) {
                currentScene = requestedScene;
                playerUnit.moveState = 0;
                playerUnit.setMovement(Unit.facing, 0);
                return;
            }
            if (requestedScene == 106) {
                currentScene = requestedScene;
                if (sprites[0] == null) {
                    openEntryByName("/7");
                    sprites[0] = createSpriteBasic(0, 1, true, false);
                    resetEntries();
                }
                currentText = GameCanvas.getText(454);
                textWidths = sprites[117].layoutText(currentText, 166, 0);
                loadGame(false, true, false);
                levelLocked = true;
                hasSavedGame = false;
                saveGame(false);
                return;
            }
            if (requestedScene != 105) {
                // Going from 102 to 101 registers touch regions 201 and 202 and then switches.
                if (requestedScene == 101 && lastScene == 102) {
                    addTouchRegion(0, 0, 45, 40, 201);
                    addTouchRegion(91, 0, 85, 50, 202);
                } else if (lastScene != 102 && lastScene != 103 && lastScene != 107 && lastScene != 105) {
                    // start fading out; the scene changes once the fade completes
                    fadeMode = 202;
                    fadeOpacity = 0;
                    if (lastScene == 101) {
                        loadRequested = true;
                        return;
                    }
                    return;
                }
            }
        }

        // Reached for immediate switches only. A fade-out request returns above without changing
        // currentScene.
        currentScene = requestedScene;
    }

    private static boolean updateTransition() {
        if (fadeMode == 202) {

            // Alpha rises 51, 102, 153, 204, 255, so a fade out lasts five frames before this
            // branch runs.
            if (fadeOpacity == 255) {
                // Before any reload, a currentChapter above 6 ends in scene 106, and currentChapter is
                // capped at 6.
                if (currentChapter > 6) {
                    setState(106);
                    currentChapter = 6;
                } else if (loadRequested) {
                    clearActors();
                    unloadCinematics();
                    // unload sprites
                    Sprite.clearCache(0);
                    Sprite.clearCache(1);
                    Sprite.clearCache(2);
                    Sprite.clearCache(3);
                    sprites[119].release();
                    sprites[119] = null;
                    resetSlots();
                    processAllSlots();
                    cameraX = cameraY = 0;
                    loadPlan = gameLayout;
                    nextState = 18;
                    setState(105);
                    loadRequested = false;

                    requestState(4);
                }

                return true;
            }
            fadeOpacity += 51;
            fadeOpacity = fadeOpacity > 255 ? 255 : fadeOpacity;
            return false;
        } else if (fadeMode == 200) {

            // The fade in falls from 255 to 0 in five steps of 51 and then reports done with mode
            // 201.
            if (fadeOpacity != 0) {
                fadeOpacity -= 51;
                fadeOpacity = fadeOpacity < 0 ? 0 : fadeOpacity;
                return false;
            }
            fadeMode = 201;
            return true;
        }
        return true;
    }

    private static void startCinematic(int id) {
        // A frame is laid out as kind byte, a target id at offset 2 for kinds 2 and 3, keyframes
        // from offset 4 or 6, and a trailing read cursor.
        byte[][] frames = cinematicTracks[id];
        cinematicPositions[id] = 0;
        // In cinematicStates, bit 1 means playing, bit 2 means looping and bit 4 means played once.
        cinematicStates[id] |= 1;
        cinematicPlaying = true;
        actionPending = 1;
        playerUnit.moveState = 0;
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
                    Unit unit = findActor(readShort(frame, 2));
                    if (unit != null) {
                        unit.flags |= 0x200;
                    }
                    start = 6;
                    break;
                }
                case 3: {
                    short s = readShort(frame, 2);
                    if ((cinematicStates[id] & 2) == 0) {
                        if ((s >= sprites.length) || (sprites[s] == null)) {
                            new StringBuffer().append("Error, can not find sprite id: ").append(s);
                        }
                        // The sprite gets a unit of its own, which the track's keyframes move and
                        // animate; findActor must find it, so it loses the runtime flag 1024.
                        Unit unit = addActor(0, s, 0, 0);
                        unit.clearFlag(1024);
                        writeShort(frame, 2, (short) unit.group);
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
     * A track is running while cinematicPositions[i] >= 0. The value is its tick t, read before it is
     * incremented. The count returned covers running tracks that do not loop.
     */
    private static int tickCinematics() {
        int count = 0;
        for (int i = 0; i < cinematicIds.length; i++) {
            if (cinematicPositions[i] >= 0) {
                if ((cinematicStates[i] & 2) == 0) {
                    count++;
                }
                boolean allDone = true;
                byte[][] frames = cinematicTracks[i];
                short t = cinematicPositions[i]++;
                for (int j = 0; j < frames.length; j++) {
                    byte[] frame = frames[j];
                    byte kind = frame[0];
                    Unit unit = null;
                    switch (kind) {
                        case 2:
                        case 3: {
                            // If the target is missing, break leaves the switch and the frame's
                            // keyframes are not read on this tick.
                            if ((unit = findActor(readShort(frame, 2))) == null) {
                                break;
                            }
                            unit.flags |= 0x200;
                            // On the first tick, targets lose flag 4.
                            if (t == 0) {
                                unit.flags &= ~4;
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
                                            if (moveTime == t && ani != unit.animator.animation) {
                                                unit.animator.setAnimation(ani, -1);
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
                                                // The blocked unit has a variable of its own, so
                                                // the frame's unit stays in unit.
                                                Unit blocked;
                                                switch (state) {
                                                    case 0:
                                                        if ((blocked = findActor(target)) == null) {
                                                            break;
                                                        }
                                                        blocked.setActive(false);
                                                        break;
                                                    case 1:
                                                        if ((blocked = findActor(target)) == null) {
                                                            break;
                                                        }
                                                        blocked.setActive(true);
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
                                                GameCanvas.playEffect(v);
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
                                                GameCanvas.currentChapter = area;
                                                GameCanvas.chapterChanged = true;
                                            }
                                            break;
                                        }
                                        case 103: {
                                            int v = frame[off++] & 0xFF;
                                            if (moveTime == t) {
                                                GameCanvas.playEffect(v);
                                            }
                                            break;
                                        }
                                        case 104: {
                                            int v = frame[off++] & 0xFF;
                                            if (moveTime == t) {
                                                Unit.currentObjective = v;
                                            }
                                            break;
                                        }
                                        case 105: { // fade
                                            int fade = frame[off++] & 0xFF;
                                            if (moveTime == t) {
                                                fadeFrames = fade;
                                                fadingOut = true;
                                                fadeOpacity = 0;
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
                                    cameraX = GameCanvas.clamp(cameraX, minX, maxX);
                                    cameraY = GameCanvas.clamp(cameraY, minY, maxY);
                                }
                            } else if (unit != null && moveTotalTime >= 0) {
                                // Actor positions use 8 fractional bits, unlike camera positions.
                                int targetX = moveXD << 8;
                                int targetY = moveYD << 8;
                                unit.posX += (targetX - unit.posX) / (moveTotalTime - t + 1);
                                unit.posY += (targetY - unit.posY) / (moveTotalTime - t + 1);
                                if (unit == playerUnit) {
                                    Unit.facing = Unit.facingFromAnimation(playerUnit.animator.animation);
                                    // shift the trail of recent positions
                                    for (int k = 4; k > 0; k--) {
                                        Unit.pathX[k] = Unit.pathX[k - 1];
                                        Unit.pathY[k] = Unit.pathY[k - 1];
                                        Unit.pathFacing[k] = Unit.pathFacing[k - 1];
                                    }

                                    // Index 0 of the trail always holds the newest position.
                                    Unit.pathX[0] = unit.posX;
                                    Unit.pathY[0] = unit.posY;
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
                    endCinematic(i);
                    if ((cinematicStates[i] & 2) != 0) {
                        startCinematic(i);
                    }
                }
            }
        }
        return count;
    }

    private static void endCinematic(int id) {
        // Calling this on a track that is not running does nothing.
        if (cinematicPositions[id] < 0) {
            return;
        }
        takingPickup = false;
        fadingOut = false;
        byte[][] frames = cinematicTracks[id];
        // -2 marks the track as not running, so playCinematic can start it again.
        cinematicPositions[id] = -2;
        cinematicStates[id] |= 4;
        cinematicStates[id] &= 0xFFFFFFFE;
        cinematicPlaying = false;
        removeTouchRegion(126, 164, 50, 40);
        // chapterChanged, set by op 102, returns the game to scene 101 when the track ends.
        if (chapterChanged) {
            chapterChanged = false;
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
                    Unit unit = findActor(readShort(frame, 2));
                    if (unit != null) {
                        unit.flags &= ~0x200;
                    }
                }
                case 3:
                    break;
                default:
                    break;
            }
        }
    }

    private static int findCinematic(int id) {
        for (int i = 0; i < cinematicIds.length; i++) {
            if (cinematicIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public static Unit playCinematic(int id) {
        int slot;
        // Starts only tracks that are not running. Always returns null.
        if (id > 0 && (slot = findCinematic(id)) >= 0 && cinematicPositions[slot] < 0) {
            startCinematic(slot);
        }
        return null;
    }


  public static int currentScreen;
  public static int frame;
  static final String[] languageCodes = {"EN", "DE", "FR", "IT", "ES", "BR", "PT", "JP", "CN", "KR", "RU", "TR", "PL", "CZ", "NL"};
  public static boolean soundEnabled;
  static byte[] dataBuffer;
  public static int[] valueTable;
  public static int selection;
  public static int scrollOffset;
  public static int actorCount;
  public static int trackFlags;
  static byte[] levelData;
  public static int savedScene;
  public static short[] cinematicLengths;
  public static short[] cinematicPositions;
  public static byte[] cinematicStates;
  public static boolean cinematicPlaying;
  public static boolean cameraSnap;
  public static int cameraTargetX;
  public static int cameraTargetY;
  public static int cameraStepX;
  public static int cameraStepY;
  public static int cameraState;
  public static int cameraReturnX;
  public static int cameraReturnY;
  public static int cameraDelay;
  public static final int[] cheatCodeA = {7, 8, 9, 10};
  public static final int[] cheatCodeB = {10, 9, 8, 7};
  public static final int[] cheatCodeC = {210, 210, 210, 210, 210};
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
  static Vector touchRegions = new Vector();
  public static boolean pointerDown;
  static int touchX;
  static int touchY;
  static int pressX;
  static int pressY;
  public static int loadingAnimTick;
  public static int langIndex;
  public static int textAnimPhase;
  public static boolean splashDirty;
  static boolean forceRedraw;

  // Parses the packed cinematic table: per cinematic an id, a list of tracks and their keyframes.
  private static void loadCinematics(byte[] data) {
    // The packed layout is a signed count byte, then per cinematic a short id, a track-count byte
    // and two skipped bytes. Counts above 127 read as negative and make the array allocation
    // throw.
    new StringBuffer().append("data.length = ").append(data.length);
    int offset = 0;
    offset++;
    short count = data[0];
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
    cinematicTracks = null;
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
          // A cinematic's camera track (cameraLocked) moves the camera itself.
          if (cameraLocked) break;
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
          // While the item's animation 11 runs, the pan back waits. Once it finishes, animation 9
          // is started.
          if (Unit.cameraPanUnit.animator.animation == 11) {
            if (!Unit.cameraPanUnit.animator.isFinished()) {
              return;
            }
            Unit.cameraPanUnit.animator.setAnimation(9, -1);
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
            // Reached the target: play the item's reaction and pan back.
            Unit.cameraPanUnit.animator.setAnimation(11, 1);
            playEffect(15);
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
    cameraX = clamp(cameraX, minX, maxX);
    cameraY = clamp(cameraY, minY, maxY);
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
    cameraTargetX = fromFixed(x);
    cameraTargetY = fromFixed(y);
    // 88 and 102 are half of the 176x204 screen, so the target point ends up centred.
    cameraTargetX -= 88;
    cameraTargetY -= 102;
    cameraTargetX = clamp(cameraTargetX, minX, maxX);
    cameraTargetY = clamp(cameraTargetY, minY, maxY);
  }

  private static int clamp(int value, int min, int max) {
    // If min exceeds max, max wins.
    return Math.min(Math.max(value, min), max);
  }

  private static boolean checkCheatCodes() {
    int key = firstPressedKey();
    // -1 means no key this frame and keeps every sequence's progress. One key can advance several
    // sequences, but the method returns on the first one completed. Resetting each index at its
    // sequence length keeps the array lookups in range.
    if (key == cheatCodeA[codeIndexA]) {
      codeIndexA++;
      if (codeIndexA == cheatCodeA.length) {
        codeIndexA = 0;
        // The toggle is overridden below, so this code always leaves cheatActive true.
        cheatActive = !cheatActive;
        menuTransition = 2;
        showMessage(getText(92));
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
        menuTransition = 2;
        showMessage(getText(92));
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
        menuTransition = 2;
        showMessage(getText(92));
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
          menuTransition = 2;
          showMessage(getText(92));
          return true;
        }
      }
    }
    return false;
  }

  protected final void pointerPressed(int x, int y) {
    // On screen 21 all pointer input goes to Popup, and none of the flags or regions here
    // change.
    if (currentScreen == 21) {
      Popup.onPointerPressed(x, y);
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
      if (button.isHit()) {
        pointerPressedFlag = true;
        activeRegion = button;
        return;
      }
    }
  }

  protected final void pointerReleased(int x, int y) {
    if (currentScreen == 21) {
      Popup.onPointerReleased(x, y);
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
      if (!button.isHit()) {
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
      Popup.onPointerDragged(x, y);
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
      if (button.isHit()) {
        activeRegion = button;
        return;
      }
    }
  }

  // Called by the three pointer handlers before their region scan; it does nothing.
  private static void handlePointerInput() {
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

  private static void runSetupScreen(int phase) throws Exception {
    if (phase == 0) {
      setCharsetName("UTF-8");
      images = new Image[2];
      sprites = new Sprite2[123];
      // Fixed capacities: 123 sprite slots and 1000 actors.
      actors = new Unit[1000];
      initSlotArrays();
      initSecondarySlots();
      MusicPlayer.initCache(17);
      soundOn = false;
      pauseFlag = false;
      langIndex = languageIndexOf("EN");
    }
    if (phase == 1) {
      requestState(2);
    }
    if (phase == 4) {
      pauseFlag = false;
    }
    if (phase == 5) {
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

  private static void runSplashScreen(int phase) throws Exception {
    if (phase == 0) {
      openEntryByName("/4");
      sprites[112] = createSpriteBasic(0, 1, true, true);
      resetEntries();
      splashDirty = true;
    }
    // Phase 1 does nothing until frame passes 2000, which holds the splash on screen.
    if (phase == 1 && frame > 2000) {
      String res = "/" + getLanguageCode(langIndex);
      loadEntryAt(res, 0);
      loadEntryAt(res, 1);
      loadEntryAt(res, 2);
      openEntryByName("/2");
      sprites[118] = createSpriteBasic(1, 15, false, false);
      sprites[116] = createSpriteBasic(0, 3, true, false);
      sprites[116].variant = 1;
      // 117 and 116 are the same object, so the variant and palette set on one apply to both.
      sprites[117] = sprites[116];
      sprites[117].variant = 1;
      short[] pal = (short[]) readObjectEntry(2);
      sprites[118].setPalette(pal);
      sprites[116].setPalette(pal);
      resetEntries();
      openEntryByName("/4");
      sprites[113] = createSpriteBasic(1, 1, false, false);
      sprites[114] = createSpriteBasic(3, 3, false, false);
      resetEntries();
      openEntryByName("/7");
      // The null checks reuse any of these sprites that is already loaded.
      if (sprites[1] == null)
        sprites[1] = createSpriteBasic(1, 1, false, false);
      if (sprites[0] == null)
        sprites[0] = createSpriteBasic(0, 1, false, false);
      if (sprites[74] == null)
        sprites[74] = createSpriteBasic(74, 1, false, false);
      if (sprites[71] == null)
        sprites[71] = createSpriteBasic(71, 1, false, false);
      resetEntries();
      if (optionASprite == null)
        optionASprite = new Sprite(sprites[0], 0, 0);
      if (optionBSprite == null)
        optionBSprite = new Sprite(sprites[0], 0, 0);
      // The idle scroll arrows of the menu lists (drawList draws them): the up and down arrow
      // animations 0 and 1 of sprites[114], as Scene plays them for its own scroll arrows.
      if (upArrowSprite == null)
        upArrowSprite = new Sprite(sprites[114], 0, 0).setAnimation(0, -1);
      if (downArrowSprite == null)
        downArrowSprite = new Sprite(sprites[114], 0, 0).setAnimation(1, -1);
      if (leftArrow == null)
        leftArrow = new Sprite(sprites[114], 0, 0);
      if (rightArrow == null)
        rightArrow = new Sprite(sprites[114], 0, 0);
      requestState(3);
    }
    if (phase == 2 && (splashDirty || forceRedraw)) {
      setColor(0xFF000000);
      fillRectOnScreen(0, 0, 176, 204);
      sprites[112].drawFrame(screenGraphics, 0, 88, 102, 0);
      splashDirty = false;
    }
    if (phase == 3) {
      // Releasing the splash sprite here means phase 2 must not run after phase 3.
      sprites[112] = null;
    }
  }

  // Starts the plan in loadPlan from its first row. The last row (-1) is not counted: it is
  // read again after the plan has finished, so pendingAction never passes it.
  private static void startLoadPlan() {
    pendingAction = 0;
    rowStep = 0;
    clipsToLoad = 0;
    clipsPending = false;
    finished = false;
    planLength = loadPlan.length - 1;
  }

  private static void runLoadingScreen(int phase) throws Exception {
    if (phase == 0) {
      barLevel = 0;
      needsRedraw = true;
      setSoftKeys(-1, -1, false);
      startLoadPlan();
      setSleepMs(1);
      fadeMode = 200;
      fadeOpacity = 255;
      if (requestedScene != 0)
        currentScene = requestedScene;
      openEntryByName("/7");
      if (sprites[1] == null)
        sprites[1] = createSpriteBasic(1, 1, false, false);
      if (sprites[2] == null)
        sprites[2] = createSpriteBasic(2, 1, false, false);
      cameraX = 0;
      cameraY = 0;
      resetEntries();
      if (loadPlan == gameLayout) {
        if (currentChapter == 0)
          currentText = getText(105);
        else
          currentText = getText(406 + currentChapter);
        textWidths = sprites[117].layoutText(currentText, 169, 0);
        pendingAction = 0;
        DialogScript.stepTimer = 0;
        sprites[115] = null;
      }
      cursorOffset = 0;
      loadingFrameDelay = 0;
      stopSound();
      loadingAnimTick = 0;
    }
    if (phase == 3) {
      setSleepMs(-1);
      loadPlan = introState;
    }
    if (phase == 1) {
      nextStage();
      handleInput();
    }
    if (phase == 2) {
      setClipOnScreen(0, 0, 176, 204);
      if (loadPlan == cinematicState)
        sprites[113].drawFrame(offscreen, 0, 88, 102, 0);
      else if (sprites[1] != null && needsRedraw) {
        sprites[1].drawFrame(offscreen, 1, 88, 102, 0);
        sprites[1].drawFrame(offscreen, 0, 88, 102, 0);
      }
      // Progress bar, advancing within the current step while sound clips load one per call.
      if (clipsPending && clipsToLoad > 0) {
        // planLength must be nonzero. With clips loading one per call, the bar fills the span of
        // the current step in equal shares. Example: planLength 4, pendingAction 1, clipsToLoad
        // 3, rowStep 0 gives substart 67, subendLevel 101 and perTrack 11, so barLevel is 78.
        int subend = pendingAction + 2 < planLength ? pendingAction + 2 : planLength;
        int substart = 135 * (pendingAction + 1) / planLength;
        int subendLevel = 135 * subend / planLength;
        int subwidth = subendLevel - substart;
        int perTrack = subwidth / clipsToLoad;
        barLevel = 135 * (pendingAction + 1) / planLength + perTrack * (rowStep + 1);
        if (barLevel > subendLevel)
          barLevel = subendLevel;
      } else {
        barLevel = 135 * (pendingAction + 1) / planLength;
      }
      // The animation counter advances only while the bar is between 67 and 90 px. Outside that
      // range the frame offset stays at its last value.
      if ((barLevel >= 67) && (barLevel <= 90))
        loadingAnimTick++;
      if (barLevel > 135)
        barLevel = 135;
      if (loadPlan == gameLayout) {
        paintLoadingScreen(offscreen);
        needsRedraw = false;
      }
      if (!finished) {
        // Near the end of loading into screen 18, the loading screen is painted straight to the
        // display instead of the buffered image.
        if (nextState == 18 && barLevel >= 120) {
          needsRedraw = true;
          paintLoadingScreen(screenGraphics);
        } else {
          screenGraphics.drawImage(background, 0, 0, 0);
        }
      }
      if (finished)
        return;
      if (loadPlan != cinematicState)
        drawSpriteText(117, 1, getText(36), 88, 173, 17);
      // The 135 px bar maps to frame offsets 0-10. Offset 10 means at least 130 px.
      int frameOffset = barLevel / 13;
      int animStep = loadingAnimTick / 10 % 4;
      if (animStep > 3)
        animStep = 3;
      if (loadingAnimTick >= 0)
        frameOffset += animStep;
      if (sprites[1] != null) {
        if (loadPlan != cinematicState)
          sprites[1].drawFrame(screenGraphics, 6 + frameOffset, 20, 184, 0);
        else
          sprites[1].drawFrame(screenGraphics, 6 + frameOffset, 20, 134, 0);
      }
      // On the game layout, the full bar frame is revealed by clipping it to the current bar
      // length.
      if ((frameOffset == 10) && (loadPlan == gameLayout)) {
        setClipOnScreen(21, 0, barLevel - 12, 204);
        sprites[1].drawFrame(screenGraphics, 16, 20, 184, 0);
        setClipOnScreen(0, 0, 176, 204);
      }
    }
  }

  private static void runTitleScreen(int phase) throws Exception {
    if (phase == 0) {
      setSoftKeys(-1, -1, false);
      menuState = 1;
      textAnimPhase = 0;
      if (sprites[113] == null) {
        openEntryByName("/4");
        sprites[113] = createSpriteBasic(1, 1, false, false);
        resetEntries();
      }
      playClip(0, true);
    }
    if (phase == 1) {
      int key = firstPressedKey();
      // Only input codes 5 and 11 leave the title screen, to screen 6.
      if ((key == 5) || (key == 11))
        requestState(6);
    }
    if (phase == 2) {
      sprites[113].drawFrame(screenGraphics, 0, 88, 102, 0);
      // Blinking prompt.
      if ((System.currentTimeMillis() & 0x200L) != 0L)
        drawSpriteText(118, 1, getText(38), 88, 102, 1);
    }
  }

  public static Sprite backTapSprite;
  static final String[] lvlNames = new String[7];
  public static final int[] levelSelectLayout = {0, 1, 2, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 69, 71, 74, 119, -5, -1};
  public static int stateArg;
  public static int stateCounter;
  public static int selectedLevel;
  public static final int[] mainMenuItems = {95, 64, 72, 73, 74, 75, 70, 122, 97, 78, 83};
  public static final int[] pauseMenuItems = {96, 78, 61, 83};
  public static final int[] settingsMenuItems = {29, 86, 79, 81};
  public static int savedCursor;
  public static int savedCursorOffset;
  public static boolean musicOn;
  public static boolean buttonReady;
  public static boolean backTapOn;
  public static boolean pauseResumed;
  public static int puzzleNumber;
  public static boolean editingTens;
  public static int savedLevelsStarted;
  public static int savedLevelsSolved;
  static boolean deletedNoticeShown;
  static int bannerOffsetA;
  static int bannerOffsetB;
  public static Sprite deletedNoticeSprite;
  public static int menuReturnDepth;
  public static int blinkPhase;
  public static boolean popupReopen;

  // Screen handlers: phase 0 enters the screen, 1 updates it, 2 paints it, 3 leaves it.
  private void runMainMenu(int phase) throws Exception {
    int key;
    if (phase == 0) {
      resetPointerState();
      // The cursor is hidden while the list is rebuilt, then restored from savedCursor once the
      // items are final.
      cursor = -1;
      sprites[113] = null;
      loadGame(false, false, false);
      if (cheatActive) showCheatItems = true;
      if (sprites[115] == null) {
        openEntryByName("/4");
        sprites[115] = createSpriteBasic(2,1,false,false);
        resetEntries();
      } 
      setItemList(0,mainMenuItems,3);
      if (!hasSavedGame) removeItem(95, true); 
      removeItem(70, true);
      if (!showCheatItems) {
        removeItem(122, true);
        removeItem(97, true);
      } 
      // The replacement values keep 72 and 75 in their low 28 bits, so the selection code below
      // still matches them by id.
      if (Popup.isAvailable()) { replaceItem(72, 1610612808); } else { removeItem(72, true); }
      if (!Popup.isWaiting()) { removeItem(75, true); } else { replaceItem(75, 536870987); }
      resetLayout();
      setSoftKeys(-1, 0, false);
      menuState = 1;
      blinkPhase = 0;
      needsPaint = true;
      playClip(0, true);
      DialogScript.savedDialogLayout = null;
      DialogScript.savedDialogText = null;
      DialogScript.savedStatusLayout = null;
      DialogScript.savedStatusText = null;
      cursor = savedCursor;
      cursorOffset = savedCursorOffset;
    } 
    // itemPositions slot 0 keeps the main menu scroll offset across visits.
    if (phase == 3) itemPositions[0] = cursorOffset;
    if (phase == 1) {
      if (promptAnswered) {
        promptAnswered = false;
        blinkPhase = 0;
        menuState = 1;
        // promptAnswered reports the answer to a prompt opened below with code 39 or 424. Only
        // promptChoice 0 acts on it.
        if (promptTextId == 39 && promptChoice == 0) {
          stopLoop();
          return;
        } 
        if (promptTextId == 424 && promptChoice == 0) {
          hasSavedGame = false;
          levelLocked = false;
          resetGame();
          saveGame(false);
          nextState = 18;
          loadPlan = gameLayout;
          requestState(4);
          showCheatItems = false;
        } 
      } else {
        moveSelection();
        updateSelection();
        if (upArrowSprite != null) {
          upArrowSprite.setPosition(88, 104);
          upArrowSprite.update(animFrame);
        } 
        if (downArrowSprite != null) {
          downArrowSprite.setPosition(88, 194);
          downArrowSprite.update(animFrame);
        } 
        key = firstPressedKey();
        // A tapped row (its region sends the select key) becomes the selection.
        if (pointerReleasedLatched && activeRegion != null && activeRegion.id < 3) cursor = activeRegion.id;
        if (cursor >= 0 && (key == 18 || key == 11 || key == 5)) {
          // the low 28 bits of an entry hold the item id
          if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 64) {
            // With hasSavedGame set, starting over first asks for confirmation, and the reset happens
            // when the 424 answer arrives. Without it, the reset happens at once.
            if (hasSavedGame) {
              menuTransition = 2;
              itemPositions[0] = cursorOffset;
              showPrompt(424, 1, true);
            } else {
              menuTransition = 1;
              nextState = 18;
              loadPlan = gameLayout;
              showCheatItems = false;
              resetGame();
              hasSavedGame = false;
              levelLocked = false;
              saveGame(false);
            } 
          } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 95) {
            menuTransition = 1;
            nextState = 18;
            loadPlan = gameLayout;
            showCheatItems = false;
            resetGame();
            restoreFromSave = true;
            loadGame(false, true, false);
          } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 122) {
            menuTransition = 4;
            nextState = 11;
            buttonReady = false;
          } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 97) {
            menuTransition = 4;
            nextState = 8;
            buttonReady = true;
            showCheatItems = false;
          } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 72 || (itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 73 || (itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 74) {
            menuTransition = 4;
            nextState = 21;
            stopSound();
            popupReopen = false;
          } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 75) {
            menuTransition = 4;
            nextState = 21;
            stopSound();
            popupReopen = true;
          } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 78) {
            menuTransition = 4;
            nextState = 10;
            pauseFlag = false;
            itemPositions[2] = 0;
          } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 83) {
            menuTransition = 2;
            itemPositions[0] = cursorOffset;
            showPrompt(39, 1, true);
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
      // While the 424 prompt has been answered with promptChoice 0, the menu is not repainted under
      // it.
      if (promptTextId != 424 || promptChoice != 0) {
        if (!busy2) needsPaint = true; 
        if (needsPaint || forceRedraw) {
          drawLoadingScreen();
          if (!promptShown) {
            drawList(117);
            // The item blinks: it is cleared for ticks 0 to 4 of every 10-tick cycle. It applies
            // only to the first two items, or the first three when hasSavedGame is set.
            if (screenTicks % 10 < 5 && !busy2 && Popup.isAvailable() && cursorOffset < (hasSavedGame ? 3 : 2)) {
              setClipOnScreen(0, 0, 176, 204);
            } 
          } 
        } 
      } 
    } 
  }


  private static void runAreaList(int phase) throws Exception {
    int key;
    if (phase == 0) {
      cursor = 0;
      setSoftKeys(2, 0, false);
      menuState = 1;
      blinkPhase = 0;
      needsPaint = true;
      needsRedraw = true;
      clearSaveBuffer();
    } 
    if (phase == 3) itemPositions[2] = cursor; 
    if (phase == 1) {
      key = firstPressedKey();
      // A tap on a level row selects it directly, faked as select key 5. Region indexes outside
      // the level count are ignored.
      if (pointerReleasedLatched && activeRegion != null && activeRegion.id < lvlNames.length) {
        cursor = activeRegion.id;
        resetPointerState();
        key = 5;
        stopSound();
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
          loadPlan = gameLayout;
          nextState = 18;
          requestState(4);
        } 
      } else if (key == 19) {
        menuTransition = 4;
        nextState = 6;
      } 
      updateMenu(true);
    } 
    if (phase == 2) {
      drawLoadingScreen();
      if (needsRedraw) {
        setClipOnScreen(0, 0, 176, 204);
        sprites[118].drawString(screenGraphics, getText(78), 88, 30, 17);
        // Rows are 24 pixels apart, so this centres the list on y 117; with 4 levels the first row
        // sits at 69.
        int top = 117 - lvlNames.length * 12;
        sprites[118].setPalette(0);
        for (int row = 0; row < lvlNames.length; row++) {
          if (row == cursor) {
            screenGraphics.setColor(16711680);
            screenGraphics.fillRect(48, top + row * 24, 80, 20);
          } 
          // Labels are numbered from 1 although cursor and selectedLevel start at 0.
          sprites[118].drawString(screenGraphics, (new StringBuffer()).append(getText(46)).append(row + 1).toString().toUpperCase(), 88, top + row * 24, 17);
        } 
        needsPaint = false;
        needsRedraw = false;
      } 
    } 
  }


  // The area picked on screen 8 becomes the chapter whose area the game plan loads.
  private static void prepareLevel() {
    currentChapter = selectedLevel;
  }

  // The area is loaded fresh, not restored from the saved records.
  private static void resetLevelData() {
    restoreFromSave = false;
  }

  // The regions of the menu lists (screens 6, 10 and 15), as updateMenu sets them again after
  // prompt 89: one per row where drawList draws it (its id is the row), 213 the whole area and
  // 202 the bottom-left corner.
  private static void resetLayout() {
    clearTouchRegions();
    addTouchRegion(0, 0, 176, 204, 213);
    int y = 117 - minOf(itemCount, lastPageCount) * 12 + (currentScreen == 6 ? 34 : 0);
    for (int i = 0; i < minOf(itemCount, lastPageCount); ++i) {
      addTouchRegion(13, y - 12 + i * 24, 150, 24, i);
    }
    addTouchRegion(0, 164, 50, 40, 202);
  }

  private static void runPuzzlePicker(int phase) throws Exception {
    int key;
    if (phase == 0) {
      setSoftKeys(2, 0, false);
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
      puzzleNumber = 1;
      editingTens = true;
      needsRedraw = true;
    } 
    if (phase == 1) {
      // editingTens selects whether the tens or the units digit is edited
      if ((key = firstPressedKey()) == 10 || key == 3 || key == 12 || key == 4) {
        // Any of these four keys swaps between editing the tens digit and the units digit.
        editingTens = !editingTens;
        needsRedraw = true;
      } 
      if (key == 8 || key == 1) {
        if (editingTens) {
          // The tens step is allowed only while the tens digit of the zero-based index is below
          // that of the last entry in GameTables.levelTable, and stops at the last entry; with 25
          // entries, 5 becomes 15, 15 becomes 25 and 16 becomes 25.
          if ((puzzleNumber - 1) / 10 < (GameTables.levelTable.length - 1) / 10) puzzleNumber = Math.min(puzzleNumber + 10, GameTables.levelTable.length); 
        } else if (puzzleNumber - 1 < GameTables.levelTable.length - 1) {
          puzzleNumber++;
        } 
        needsRedraw = true;
      } 
      if (key == 14 || key == 2) {
        if (editingTens) {
          if ((puzzleNumber - 1) / 10 > 0) puzzleNumber -= 10; 
        } else if (puzzleNumber - 1 > 0) {
          puzzleNumber--;
        } 
        needsRedraw = true;
      } 
      if (key == 18 || key == 11 || key == 5) {
        menuTransition = 1;
        nextState = 18;
        loadPlan = levelSelectLayout;
        // puzzleNumber is one-based on screen, so the level index passed here is one lower.
        Scene.start(puzzleNumber - 1, null, null);
        setState(102);
      } else if (key == 19) {
        menuTransition = 4;
        nextState = 6;
      } 
      updateMenu(true);
    } 
    if (phase == 2) {
      drawLoadingScreen();
      if (needsRedraw) {
        sprites[118].drawString(screenGraphics, getText(122), 88, 30, 3);
        if (editingTens) {
          // The arrows sit above and below the tens digit at x 91, or the units digit at x 112 in
          // the other branch.
          fillTriangleOnScreen(91, 44, 88, 51, 95, 51);
          fillTriangleOnScreen(91, 90, 88, 82, 95, 82);
        } else {
          fillTriangleOnScreen(112, 44, 109, 51, 116, 51);
          fillTriangleOnScreen(112, 90, 109, 82, 116, 82);
        } 
        sprites[118].drawString(screenGraphics, (new StringBuffer()).append(getText(123)).append("  ").append(puzzleNumber / 10).append("   ").append(puzzleNumber % 10).toString(), 88, 68, 3);
        // Each puzzle has its own title, starting at text 287 for puzzle 1.
        sprites[118].drawString(screenGraphics, getText(287 + (puzzleNumber - 1)), 88, 136, 3);
        needsRedraw = false;
      } 
      setClipOnScreen(0, 0, 176, 204);
    } 
  }


  private static void runInfoScreen(int phase) throws Exception {
    if (phase == 0) {
      // The sprite is loaded from "/7" only the first time and kept in sprites[0] afterwards.
      if (sprites[0] == null) {
        openEntryByName("/7");
        sprites[0] = createSpriteBasic(0,1,true,false);
        resetEntries();
      } 
      setSoftKeys(2, 0, false);
      menuState = 1;
      blinkPhase = 0;
      needsPaint = true;
    } 
    if (phase == 1) {
      int key = firstPressedKey();
      // Regions 355 and 356 both lead to screen 12. Key 19 or region 202 go back to screen 6.
      if (pointerReleasedLatched && activeRegion != null && activeRegion.id == 355) {
        menuTransition = 4;
        nextState = 12;
      } else if (pointerReleasedLatched && activeRegion != null && activeRegion.id == 356) {
        menuTransition = 4;
        nextState = 12;
      } else if (key == 19 || pointerReleasedLatched && activeRegion != null && activeRegion.id == 202) {
        menuTransition = 4;
        nextState = 6;
      } 
      updateMenu(true);
    } 
    if (phase == 2 && (needsPaint || forceRedraw)) {
      if (sprites[0] != null) {
        sprites[0].drawFrame(screenGraphics, 143, 88, 102, 0);
        drawTitleBar(70, 0);
      } 
      sprites[0].drawFrame(screenGraphics, 171, 7, 57, 0);
      drawSpriteText(118, 1, getText(66), 35, 74, 3);
      if (hasSavedGame) {
        // Text ids step by two for each value of rawData[8]; a value of 1 gives text 108.
        drawSpriteText(117, 0, getText(106 + rawData[8] * 2), 84, 74, 3);
        drawSpriteText(117, 0, getText(68), 148, 68, 3);
        drawSpriteText(117, 0, new StringBuffer().append(savedLevelsSolved).append("/").append(savedLevelsStarted).toString(), 148, 77, 3);
      } 
      needsPaint = false;
    } 
  }

  private void runOptionsMenu(int phase) throws Exception {
    int key;

    if (phase == 0) {
      setItemList(2, settingsMenuItems, 4);
      if (!hasSavedGame) removeItem(86, false); 
      resetLayout();
      setSoftKeys(2, 0, false);
      menuState = 1;
      blinkPhase = 0;
      if (backTapSprite == null) backTapSprite = new Sprite(sprites[114], 0, 0); 
      needsPaint = true;
    } 
    if (phase == 3) itemPositions[2] = cursor; 
    if (phase == 1) {
      if (deletedNoticeShown) {
        deletedNoticeSprite.update(animFrame);
        if (firstPressedKey() == 11 || firstPressedKey() == 5) {
          dispatchMessage(0);
          deletedNoticeShown = false;
          deletedNoticeSprite = null;
          resetLayout();
        } 
      } else if (promptAnswered) {
        promptAnswered = false;
        blinkPhase = 0;
        menuState = 1;
        // Code 89 is the prompt opened by item 86 (delete progress). Answering with promptChoice 0
        // deletes it and shows the notice handled above.
        if (promptTextId == 89 && promptChoice == 0) {
          resetSaveData();
          deletedNoticeShown = true;
          deletedNoticeSprite = new Sprite(sprites[0], 0, 0);
          deletedNoticeSprite.setAnimation(32, -1);
          deletedNoticeSprite.setPosition(146, 110);
          clearTouchRegions();
          setSoftKeys(-1, -1, false);
          needsPaint = true;
          pointerReleasedLatched = false;
        } 
      } else {
        updateSelection();
        // the high bit marks a disabled item, which the cursor skips
        if ((itemBuffer[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE) if (isKeyDown(8) || isKeyDown(1)) { cursor--; } else { cursor++; }
         if (upArrowSprite != null) {
          upArrowSprite.setPosition(88, 50);
          upArrowSprite.update(animFrame);
        } 
        if (downArrowSprite != null) {
          downArrowSprite.setPosition(88, 176);
          downArrowSprite.update(animFrame);
        } 
        key = firstPressedKey();
        if (pointerReleasedLatched && activeRegion != null && activeRegion.id > -1 && activeRegion.id < 4 && !optionChosen && (itemBuffer[activeRegion.id] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
          optionChosen = true;
          cursor = activeRegion.id;
          itemTapSprite = new Sprite(sprites[114], 0, 0);
          itemTapSprite.setAnimation(3, 1);
          resetPointerState();
          // A tap on an enabled item is turned into a select key press so it runs through the same
          // branch as the keypad.
          if (cursor != 210) key = 5; 
        } else if (pointerReleasedLatched && activeRegion != null && activeRegion.id == 202 && !backTapOn) {
          backTapOn = true;
          backTapSprite.setAnimation(6, 1);
          resetPointerState();
        } 
        if (backTapOn) backTapSprite.update(animFrame); 
        if (cursor >= 0 && (key == 18 || key == 11 || key == 5)) {
          if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 86) {
            menuTransition = 2;
            showPrompt(89, 1, true);
          } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 29) {
            // The sound toggle starts or stops the music (clip 0) and stays on this screen.
            soundOn = !soundOn;
            if (soundOn) playClip(0, true); else
              stopSound(); 
            resetPointerState();
            needsRedraw = true;
          } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 79) {
            menuTransition = 4;
            nextState = 20;
          } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 81) {
            menuTransition = 4;
            nextState = 19;
            inMenu = false;
          } 
        } else if (key == 19) {
          backTapOn = false;
          // Dropped on leaving so phase 0 builds a fresh sprite next time.
          backTapSprite = null;
          menuTransition = 4;
          nextState = 6;
        } 
      } 
      updateMenu(true);
    } 
    if (phase == 2 && (needsPaint || forceRedraw))
      if (deletedNoticeShown) {
        sprites[0].drawFrame(screenGraphics, 143, 88, 102, 0);
        sprites[0].drawFrame(screenGraphics, 194, 88, 102, 0);
        drawSpriteText(118, 0, getText(90), 88, 102, 17);
        sprites[114].drawFrame(screenGraphics, 14, 88, 102 - bannerOffsetA, 0);
        sprites[114].drawFrame(screenGraphics, 15, 88, 102 + bannerOffsetB, 0);
        deletedNoticeSprite.draw();
      } else {
        if (needsRedraw && sprites[0] != null) {
          sprites[0].drawFrame(offscreen, 143, 88, 102, 0);
          drawTitleBar(78, 0);
        } 
        if (!promptShown) drawList(117);
        setClipOnScreen(0, 0, 176, 204);
      }  
  }

  private void runPauseMenu(int phase) throws Exception {
    int key;
    if (phase == 0) {
      setItemList(3, pauseMenuItems, 4);
      resetLayout();
      setSoftKeys(-1, 0, false);
      // A menuReturnDepth of 1 opens the menu on the second item. It is cleared so it affects only
      // this entry.
      if (menuReturnDepth == 1) { cursor = 1; } else { cursor = 0; }
       menuReturnDepth = 0;
      menuState = 1;
      blinkPhase = 0;
      needsPaint = true;
      // Cleared on each entry so the backdrop is drawn again once per visit.
      backdropDrawn = false;
    } 
    if (phase == 3) {
      itemPositions[3] = cursor;
      // Makes the game scene repaint fully after the pause menu closes.
      Scene.fullRedraw = true;
    } 
    if (phase == 1) {
      if (promptAnswered) {
        blinkPhase = 0;
        menuState = 1;
        return;
      } 
      updateSelection();
      if (upArrowSprite != null) {
        upArrowSprite.setPosition(88, 50);
        upArrowSprite.update(animFrame);
      } 
      if (downArrowSprite != null) {
        downArrowSprite.setPosition(88, 176);
        downArrowSprite.update(animFrame);
      } 
      key = firstPressedKey();
      if (pointerReleasedLatched && activeRegion != null && activeRegion.id > -1 && activeRegion.id < 4 && !optionChosen) {
        optionChosen = true;
        cursor = activeRegion.id;
        itemTapSprite = new Sprite(sprites[114], 0, 0);
        itemTapSprite.setAnimation(3, 1);
        resetPointerState();
        key = 5;
      } 
      if (cursor >= 0 && (key == 18 || key == 11 || key == 5)) {
        // Once a leave transition is pending, further selections are ignored so the action is not
        // queued twice.
        if (menuTransition == 4)
          return; 
        playEffect(9);
        if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 96) {
          pauseResumed = true;
          menuTransition = 4;
          nextState = 18;
          // Resuming replays currentMusic only while music is on.
          if (musicOn) playClip(currentMusic, true); 
          Sprite.invalidateLayer(0);
          Sprite.invalidateLayer(1);
        } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 78) {
          menuTransition = 4;
          nextState = 16;
        } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 61) {
          menuTransition = 2;
          pauseFlag = false;
          showPrompt(98, 1, true);
        } else if ((itemBuffer[cursor + cursorOffset] & 0xFFFFFFF) == 83) {
          menuTransition = 2;
          pauseFlag = false;
          showPrompt(39, 1, true);
        } 
      } 
      updateMenu(true);
    } 
    if (phase == 2) {
      if (promptAnswered) {
        promptAnswered = false;
        return;
      } 
      if (!backdropDrawn) {
        // draw the backdrop once into the offscreen buffer
        Graphics graphics = screenGraphics;
        screenGraphics = offscreen;
        if (sprites[0] != null) sprites[0].drawFrame(screenGraphics, 143, 88, 102, 0); 
        screenGraphics = graphics;
        backdropDrawn = true;
      } 
      if (!promptShown) {
        if (sprites[0] != null) drawTitleBar(94, 0); 
        drawList(117);
        setClipOnScreen(0, 0, 176, 204);
      } 
    } 
    // Phases 4 and 5 clear and set pauseFlag for this screen only.
    if (phase == 4) pauseFlag = false; 
    if (phase == 5) pauseFlag = true;
  }


	public static int previousScreen;
	public static int targetScreen;
	public static boolean keysEnabled;
	public static Sprite cursorSprite;
	public static Sprite leftArrowSprite;
	public static Sprite rightArrowSprite;
	public static int previousScene;
	public static int pendingEvent;
	public static int savedFrame;
	public static boolean pendingNotify;
	static byte resourceData[];
	public static int menuLength;
	public static int menuScroll;
	static final int viewWidth = 176;
	static final int viewHeight = 204;
	public static int savedSlot;
	static int pauseMode;
	static int pauseDepth;
	static boolean inputBlocked;
	public static int worldIndex;
	public static int stageIndex;
	public static int stepCount;
	public static int moveCount;
	public static int timeCount;
	public static boolean keyHeld;
	public static boolean leftArrowOpen;
	public static boolean rightArrowOpen;
	public static int attempts;
	public static int completions;
	static boolean popupNoticeShown;
	public static int scrollPosition;
	public static int savedFontSpacing;
	public static boolean upArrowShown;
	public static boolean downArrowShown;
	static int helpPageCount;
	public static boolean busy;
	public static long lastInputTime;
	static int loopState;
	static Display display;
	private static boolean framePainted;
	static MIDlet midlet;
	private long lastFrameTime;
	private static long prevFrameTime;
	static GameCanvas instance;
	// Tap animation of region 303 on the credits; the dialog speaker step draws it too.
	public static boolean hintActive;
	public static Sprite hintView;
	// Cleared by DialogScript when a dialog ends.
	public static boolean animatingHint;
	// Scene: cheat key presses counted while cheatActive.
	static int cheatKeyPresses;
	// Scene: set with levelCompleteShown when the level-complete panel is requested.
	static boolean showFade;
	// Scene: a quit to the menu was confirmed from the pause screen while a puzzle runs
	// (quitPending), and the canvas makes the switch to the menu itself (quitHandled).
	static boolean quitPending;
	static boolean quitHandled;
	// Scene: press animations of its text scroll keys.
	static boolean leftTap;
	static boolean leftTapOn;
	static Sprite leftTapSprite;
	static boolean rightTapOn;
	static Sprite rightTapSprite;
	// Scene: idle page arrows of its hint pages.
	static Sprite leftArrow;
	static Sprite rightArrow;

	private static void runCreditsScreen(int phase) throws Exception
	{
		if(phase == 0)
		{
			if(inMenu)
				setSoftKeys(-1, 4, false);
			else
				setSoftKeys(2, -1, false);
			clearTouchRegions();
			addTouchRegion(0, 0, 176, 204, 213);
			if(inMenu)
				addTouchRegion(151, 187, 50, 40, 303);
			else
				addTouchRegion(0, 164, 50, 40, 202);
			// The resource group is loaded only when a sprite from it is missing. It is loaded
			// before creating the sprite and flushed after.
			if(sprites[74] == null)
			{
				openEntryByName("/7");
				sprites[74] = createSpriteBasic(74, 1, false, false);
				resetEntries();
			}
			currentText = getText(104);
			// The MIDlet-Version app property is put into the text.
			currentText = formatWithOneArg(currentText, midlet.getAppProperty("MIDlet-Version"));
			textWidths = sprites[117].layoutText(currentText, 146, 0);
			// savedFontSpacing here keeps the font's previous spacing so that phase 3 can restore it.
			savedFontSpacing = sprites[117].getSpacing();
			sprites[117].spacing = 3;
			pendingAction = 42;
			scrollPosition = 0;
			upArrowShown = false;
			downArrowShown = true;
			needsRedraw = true;
		}
		if(phase == 3)
		{
			inMenu = false;
			// sprites[1] is dropped on exit and reloaded lazily when the confirm text appears.
			sprites[1] = null;
			sprites[117].spacing = savedFontSpacing;
		}
		if(phase == 1)
		{
			if(popupNoticeShown)
			{
				// Once the confirm text is shown, only commands 11 and 5 or a touch fire move on
				// to state 21.
				if(firstPressedKey() == 11 || firstPressedKey() == 5 || pointerReleasedLatched)
				{
					requestState(21);
					clearTouchRegions();
					inMenu = false;
					popupNoticeShown = false;
				}
			}
			else
			{
				int key = firstPressedKey();
				if(pointerReleasedLatched && activeRegion != null && activeRegion.id == 202 && !backTapOn)
				{
					backTapOn = true;
					backTapSprite = new Sprite(sprites[114], 0, 0);
					backTapSprite.setAnimation(6, 1);
					resetPointerState();
				}
				else if(pointerReleasedLatched && activeRegion != null && activeRegion.id == 303 && !hintActive && inMenu)
				{
					hintActive = true;
					hintView = new Sprite(sprites[74], 0, 0);
					hintView.setAnimation(7, 1);
					hintView.setPosition(151, 187);
					resetPointerState();
				}
				if(hintActive)
					hintView.update(animFrame);
				if(backTapOn)
					backTapSprite.update(animFrame);
				if(!inMenu && key == 19)
				{
					backTapOn = false;
					backTapSprite = null;
					playEffect(10);
					if(previousScreen == 10)
						requestState(10);
					else
						requestState(6);
				}
				else if(inMenu && key == 18)
				{
					hintActive = false;
					hintView = null;
					if(previousScreen == 18)
					{
						if(Popup.isDone())
						{
							popupNoticeShown = true;
							setSoftKeys(-1, -1, false);
							currentText = getText(450);
							textWidths = sprites[118].layoutText(currentText, 146, 0);
							resetPointerState();
							if(sprites[1] == null)
							{
								openEntryByName("/7");
								sprites[1] = createSpriteBasic(1, 1, false, false);
								resetEntries();
							}
						}
						else
						{
							inMenu = false;
							requestState(6);
						}
					}
				}
				else if(key == 14 || key == 2)
				{
					upArrowShown = true;
					downArrowShown = true;
					// textWidths[0] bounds the scroll, stepping 13, the line height given to
					// drawTextLine. With textWidths[0] = 50, positions run 0, 13, 26, 39. At 39
					// the down arrow hides because 39 + 13 >= 50.
					if(scrollPosition + 13 < textWidths[0])
					{
						scrollPosition += 13;
						needsRedraw = true;
					}
					if(scrollPosition + 13 >= textWidths[0])
						downArrowShown = false;
				}
				else if(key == 8 || key == 1)
				{
					upArrowShown = true;
					downArrowShown = true;
					if(scrollPosition - 13 >= 0)
					{
						scrollPosition -= 13;
						needsRedraw = true;
					}
					if(scrollPosition == 0)
						upArrowShown = false;
				}
				// This is the only handler for command 18 when inMenu is false.
				if(key == 18 && previousScreen == 18)
				{
					if(Popup.isDone())
					{
						popupNoticeShown = true;
						setSoftKeys(-1, -1, false);
						currentText = getText(450);
						textWidths = sprites[118].layoutText(currentText, 146, 0);
						resetPointerState();
						if(sprites[1] == null)
						{
							openEntryByName("/7");
							sprites[1] = createSpriteBasic(1, 1, false, false);
							resetEntries();
						}
					}
					else
						requestState(6);
				}
			}
		}
		if(phase == 2)
		{
			// While the Popup notice is shown, or when heading to screen 21, the confirm text is drawn
			// directly instead of the scrolled page.
			if(!popupNoticeShown && targetScreen != 21)
			{
				if(needsRedraw)
				{
					Graphics savedGraphics = screenGraphics;
					screenGraphics = offscreen;
					if(sprites[0] != null)
						sprites[0].drawFrame(screenGraphics, 143, 88, 102, 0);
					sprites[118].drawString(screenGraphics, getText(81), 88, 15, 3);
					sprites[117].setPalette(0);
					sprites[117].drawWrappedText(screenGraphics, currentText, textWidths, 88, 111, scrollPosition, 13, 3);
					setClipOn(screenGraphics, 0, 0, 176, 204);
					screenGraphics = savedGraphics;
					needsRedraw = false;
				}
				// The backdrop is only recomposed when needsRedraw is set, but it is blitted every
				// frame so the arrows can be drawn over it.
				screenGraphics.drawImage(background, 0, 0, 0);
				// scroll arrows bob every 512 ms
				if(upArrowShown)
					sprites[114].drawFrame(screenGraphics, 2, 88, 32 - (((System.currentTimeMillis() & 512L) != 0L) ? 0 : 2), 0);
				if(downArrowShown)
					sprites[114].drawFrame(screenGraphics, 4, 88, 191 + (((System.currentTimeMillis() & 512L) != 0L) ? 0 : 2), 0);
			}
			else
			{
				if(sprites[0] != null)
					sprites[0].drawFrame(screenGraphics, 143, 88, 102, 0);
				if(sprites[1] != null)
					sprites[1].drawFrame(screenGraphics, 1, 88, 102, 0);
				// The spacing is switched to 8 just for this text and put back right after.
				int savedSpacing = sprites[118].getSpacing();
				sprites[118].spacing = 8;
				sprites[118].drawWrappedText(screenGraphics, currentText, textWidths, 88, 102, 0, 999, 3);
				sprites[118].spacing = savedSpacing;
				// Bit 9 of the clock makes the prompt show for 512 ms and hide for 512 ms.
				if(((System.currentTimeMillis() & 512L) != 0L))
				{
					drawSpriteText(117, 1, getText(40), 88, 154, 3);
					return;
				}
			}
		}
	}
	private void runGameScreen(int phase) throws Exception
	{
		if(phase == 0)
		{
			setSoftKeys(-1, -2, false);
			clearTouchRegions();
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
			loadPlan = introState;
			refreshItems();
		}
		if(phase == 1)
		{
			// A code entered here shows message 92 over the game.
			if(checkCheatCodes())
				updateMenu(true);
			// Pause triggers on command 18 or forceRedraw only while input is not blocked, or at
			// once when busy. It is ignored while a submenu is open or in scene 107.
			if((firstPressedKey() == 18 && !inputBlocked || busy || forceRedraw && !inputBlocked) && Scene.overlay == 0 && currentScene != 107)
			{
				if(currentScene == 102 && (Scene.state == 1 || Scene.state == 2 || Scene.state == 3))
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
					if(DialogScript.statusShown)
					{
						// The copy takes Sprite2.rowLayout.length entries, so that length must
						// fit both textWidths and the 1000-entry buffer.
						DialogScript.savedStatusLayout = new short[1000];
						// Paused and unpaused layouts are kept in separate slots. Only the
						// unpaused save records pendingAction.
						System.arraycopy(textWidths, 0, DialogScript.savedStatusLayout, 0, Sprite2.rowLayout.length);
						DialogScript.savedStatusText = new String(currentText);
					}
					else
					{
						DialogScript.savedDialogLayout = new short[1000];
						System.arraycopy(textWidths, 0, DialogScript.savedDialogLayout, 0, Sprite2.rowLayout.length);
						DialogScript.savedDialogText = new String(currentText);
						DialogScript.savedFirstLine = pendingAction;
					}
				}
				if(isSoundPlaying())
				{
					stopSound();
					if(currentMusic >= 0)
						musicOn = true;
				}
				return;
			}
			updateFrame();
		}
		if(phase == 2)
		{
			paintScreen();
		}
		if(phase == 4)
			pauseFlag = false;
		if(phase == 5)
		{
			if(currentScene == 105)
				return;
			pauseFlag = true;
		}
	}
	private static void runHelpPages(int phase) throws Exception
	{
		if(phase == 0)
		{
			rangeStart = 437;
			rangeEnd = 448;
			// 448 - 437 + 1 + 2 = 14 pages, shown as "1/14" to "14/14".
			helpPageCount = rangeEnd - rangeStart + 1 + 2;
			setSoftKeys(2, -1, false);
			clearTouchRegions();
			addTouchRegion(0, 0, 176, 204, 213);
			addTouchRegion(0, 164, 50, 40, 202);
			addTouchRegion(25, 100, 75, 45, 205);
			addTouchRegion(101, 100, 75, 45, 206);
			levelIndex = 0;
			sprites[117].resetFontStyle();
			// The font's style is saved on entry and restored by phase 3.
			lastPageCount = sprites[117].getFontStyle();
			sprites[117].nextFontStyle();
			if(sprites[74] == null || sprites[76] == null)
			{
				openEntryByName("/7");
				if(sprites[74] == null)
					sprites[74] = createSpriteBasic(74, 1, false, false);
				if(sprites[76] == null)
					sprites[76] = createSpriteBasic(76, 1, false, false);
				resetEntries();
			}
			needsRedraw = true;
		}
		if(phase == 1)
		{
			int key = firstPressedKey();
			if(pointerReleasedLatched && activeRegion != null && activeRegion.id == 202 && !backTapOn)
			{
				backTapOn = true;
				backTapSprite = new Sprite(sprites[114], 0, 0);
				backTapSprite.setAnimation(6, 1);
				resetPointerState();
			}
			else if(pointerReleasedLatched && activeRegion != null && activeRegion.id == 205 && !leftArrowOpen)
			{
				leftArrowOpen = true;
				leftArrowSprite = new Sprite(sprites[114], 0, 0);
				leftArrowSprite.setAnimation(8, 1);
				leftArrowSprite.setPosition(40, 120);
				resetPointerState();
			}
			else if(pointerReleasedLatched && activeRegion != null && activeRegion.id == 206 && !rightArrowOpen)
			{
				rightArrowOpen = true;
				rightArrowSprite = new Sprite(sprites[114], 0, 0);
				rightArrowSprite.setAnimation(7, 1);
				rightArrowSprite.setPosition(360, 120);
				resetPointerState();
			}
			if(backTapOn)
				backTapSprite.update(animFrame);
			if(leftArrowOpen && leftArrowSprite != null)
				leftArrowSprite.update(animFrame);
			if(rightArrowOpen && rightArrowSprite != null)
				rightArrowSprite.update(animFrame);
			if(key == 19)
			{
				backTapOn = false;
				backTapSprite = null;
				playEffect(10);
				requestState(previousScreen == 10 ? 10 : 16);
				statusText = null;
				needsRedraw = true;
				if(previousScreen == 16)
					menuReturnDepth = 2;
			}
			if(key == 10 || key == 3)
			{
				// Page index wraps both ways within 0..helpPageCount-1.
				levelIndex--;
				if(levelIndex < 0)
					levelIndex = helpPageCount - 1;
				leftArrowOpen = false;
				leftArrowSprite = null;
				needsRedraw = true;
			}
			if(key == 12 || key == 4)
			{
				levelIndex++;
				if(levelIndex > helpPageCount - 1)
					levelIndex = 0;
				resetPointerState();
				rightArrowOpen = false;
				rightArrowSprite = null;
				needsRedraw = true;
			}
		}
		if(phase == 2)
		{
			if(needsRedraw)
			{
				Graphics savedGraphics = screenGraphics;
				screenGraphics = offscreen;
				if(sprites[0] != null)
					sprites[0].drawFrame(screenGraphics, 143, 88, 102, 0);
				sprites[0].drawFrame(screenGraphics, 162, 8, 0, 0);
				sprites[118].drawString(screenGraphics, getText(79), 88, 18, 3);
				drawLevelTitle();
				sprites[117].setPalette(1);
				sprites[117].drawString(screenGraphics, "" + (levelIndex + 1) + "/" + helpPageCount, 88, 189, 17);
				screenGraphics = savedGraphics;
				needsRedraw = false;
			}
			screenGraphics.drawImage(background, 0, 0, 0);
			// page arrows bob every 512 ms
			int bob = 0;
			if(((System.currentTimeMillis() & 512L) != 0L))
				bob += 2;
			sprites[114].drawFrame(screenGraphics, 20, 11 - bob, 102, 0);
			sprites[114].drawFrame(screenGraphics, 18, 162 + bob, 102, 0);
		}
		if(phase == 3)
		{
			sprites[117].fontStyle = lastPageCount;
		}
	}
	private static void runSoundPrompt(int phase) throws Exception
	{
		if(phase == 0)
		{
			setSoftKeys(-1, -1, false);
			showPrompt(28, 0, false);
			promptShown = true;
			needsRedraw = true;
			menuState = 1;
			blinkPhase = 0;
		}

		if(phase == 1)
		{
			if(promptAnswered)
			{
				promptAnswered = false;
				if(promptTextId == 28)
				{
					if(promptChoice == 0)
					{
						soundOn = true;
					}
					else
					{
						soundOn = false;
					}
				}
			}

			loadPlan = cinematicState;
			requestState(4);
			loadGame(true, false, false);
			completions = Scene.levelsSolved;
			attempts = Scene.levelsStarted;
		}
		if(phase == 2)
		{
			setColor(0);
			fillRectOnScreen(0, 0, 176, 204);
		}
	}
	private void runGameOptions(int phase) throws Exception
	{
		if(phase == 0)
		{
			setItemList(2, settingsMenuItems, 4);
			removeItem(86, true);
			removeItem(81, true);
			addTouchRegion(0, 0, 176, 204, 213);
			// One region per row where drawList(117) draws it: rows 24 apart, centred from 12 per
			// visible item above 117. With two items, the first row is centred on 93.
			int y = 117 - minOf(itemCount, lastPageCount) * 12;
			for(int i = 0; i < minOf(itemCount, lastPageCount); i++)
				addTouchRegion(13, y - 12 + i * 24, 150, 24, cursorOffset + i);
			addTouchRegion(0, 164, 50, 40, 202);
			// menuReturnDepth 2 is set when runHelpPages returns to screen 16, so the cursor starts
			// on the second item. It is then reset to 1.
			if(menuReturnDepth != 2)
				cursor = 0;
			else
				cursor = 1;
			menuReturnDepth = 1;
			setSoftKeys(2, 0, false);
			lastPageCount = itemCount;
			if(backTapSprite == null)
				backTapSprite = new Sprite(sprites[114], 0, 0);
			menuState = 1;
			blinkPhase = 0;
			needsPaint = true;
			backdropDrawn = false;
		}
		if(phase == 3)
			itemPositions[2] = cursor;
		if(phase == 1)
		{
			moveSelection();
			int key = firstPressedKey();
			// Touch ids 0..3 pick a menu item. Items with the top bit of itemBuffer set are not
			// selectable this way.
			if(pointerReleasedLatched && activeRegion != null && activeRegion.id > -1 && activeRegion.id < 4 && !optionChosen && (itemBuffer[activeRegion.id] & 0x80000000) != Integer.MIN_VALUE)
			{
				optionChosen = true;
				cursor = activeRegion.id;
				itemTapSprite = new Sprite(sprites[114], 0, 0);
				itemTapSprite.setAnimation(3, 1);
				resetPointerState();
				if(cursor != 210)
					key = 5;
			}
			else if(pointerReleasedLatched && activeRegion != null && activeRegion.id == 202 && !backTapOn)
			{
				backTapOn = true;
				backTapSprite.setAnimation(6, 1);
				resetPointerState();
			}
			if(backTapOn)
				backTapSprite.update(animFrame);
			if(cursor >= 0 && (key == 18 || key == 11 || key == 5))
			{
				// The low 28 bits of an item hold its text id. The top bit is masked off before
				// comparing.
				if((itemBuffer[cursor] & 0xFFFFFFF) == 29)
				{
					soundOn = !soundOn;
					if(soundOn)
						playEffect(9);
					else
						stopSound();
					resetPointerState();
					needsRedraw = true;
				}
				else if((itemBuffer[cursor] & 0xFFFFFFF) == 79)
				{
					menuTransition = 4;
					nextState = 20;
					playEffect(9);
				}
			}
			else if(key == 19)
			{
				backTapOn = false;
				backTapSprite = null;
				menuTransition = 4;
				nextState = 15;
				playEffect(10);
			}
			updateMenu(true);
		}
		if(phase == 2 && (needsPaint || forceRedraw))
		{
			if(!backdropDrawn)
			{
				Graphics savedGraphics = screenGraphics;
				screenGraphics = offscreen;
				if(sprites[0] != null)
				{
					sprites[0].drawFrame(screenGraphics, 143, 88, 102, 0);
					drawTitleBar(78, 0);
				}
				screenGraphics = savedGraphics;
				backdropDrawn = true;
			}
			drawList(117);
			setClipOnScreen(0, 0, 176, 204);
		}
	}
	private static void runPopupScreen(int phase) throws Exception
	{
		if(phase == 0)
		{
			setSoftKeys(-1, -1, false);
			if(popupReopen)
				Popup.reopen();
			else
				Popup.open(getText(36), 0);
		}
		if(phase == 3)
		{
			popupReopen = false;
			requestState(6);
		}
		if(phase == 1)
		{
			int key = firstPressedKey();
			int chosenCard = 0;
			// Direction and digit commands that mean the same move map to the same card. No key
			// gives 0.
			switch(key)
			{
				case 1:
				case 8:
					chosenCard = 21;
					break;

				case 2:
				case 14:
					chosenCard = 22;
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
			if(Popup.checkAnswer(chosenCard))
			{
				popupReopen = false;
				requestState(6);
			}
		}
		if(phase == 2)
		{
			Popup.draw(screenGraphics);
		}
		if(phase == 4)
		{
			Popup.setActive(false);
		}
		if(phase == 5)
		{
			Popup.setActive(true);
		}
	}

	/**
	 * Asks for another screen. The switch is made at the start of the next update, so the screen
	 * that asked is painted once more and can see targetScreen (the credits do).
	 */
	static void requestState(int screen)
	{
		targetScreen = screen;
	}
	/**
	 * One update of the screen machine. A requested switch leaves the current screen (phase 3)
	 * and enters the new one (phase 0); previousScreen keeps the screen left, frame the time and
	 * screenTicks the frames spent on the new one. Then the screen is updated (phase 1), or, while
	 * a prompt is shown, handleInput reads the keys for the prompt.
	 */
	private void updateState()
	{
		if(targetScreen != currentScreen)
		{
			int next = targetScreen;
			if(currentScreen >= 0)
				dispatchMessage(3);
			previousScreen = currentScreen;
			currentScreen = next;
			frame = 0;
			screenTicks = 0;
			dispatchMessage(0);
		}
		frame += animFrame;
		screenTicks++;
		if(promptShown)
			handleInput();
		else
			dispatchMessage(1);
	}
	/**
	 * Paints the current screen (phase 2) and, while a prompt is shown, the prompt over it.
	 */
	private void renderState()
	{
		if(currentScreen < 0)
			return;
		dispatchMessage(2);
		if(promptShown)
			restoreState();
	}
	/**
	 * Hands a phase to the handler of the current screen: 0 enter, 1 update, 2 paint, 3 leave,
	 * 4 shown again (showNotify), 5 hidden (hideNotify).
	 */
	private void dispatchMessage(int phase)
	{
		try
		{
			switch(currentScreen)
			{
				case 0:
					runTitleScreen(phase);
					break;

				case 1:
					runSetupScreen(phase);
					break;

				case 2:
					runSplashScreen(phase);
					break;

				case 3:
					runSoundPrompt(phase);
					break;

				case 4:
					runLoadingScreen(phase);
					break;

				case 6:
					runMainMenu(phase);
					break;

				case 8:
					runAreaList(phase);
					break;

				case 10:
					runOptionsMenu(phase);
					break;

				case 11:
					runPuzzlePicker(phase);
					break;

				case 15:
					runPauseMenu(phase);
					break;

				case 16:
					runGameOptions(phase);
					break;

				case 18:
					runGameScreen(phase);
					break;

				case 19:
					runCreditsScreen(phase);
					break;

				case 20:
					runHelpPages(phase);
					break;

				case 21:
					runPopupScreen(phase);
					break;

				default:
					break;
			}
		}
		catch(Exception ex)
		{
			// As in the loop itself, an exception stops it, and run then ends the MIDlet.
			ex.printStackTrace();
			loopState = -1;
		}
	}
	// The key maps must exist before the constructor adds its mappings to them.
	private static void initSettings()
	{
		initKeyMaps();
	}
	// The offscreen image the screens compose into, and the first screen (runSetupScreen) to enter.
	private static void initStorage()
	{
		initBuffers();
		currentScreen = -1;
		requestState(1);
	}
	// Called when the game screen starts and when it pauses; it does nothing.
	private static void refreshItems()
	{
	}
	GameCanvas(Object midletObject, Object displayObject)
	{
		super();
		instance = this;
		loopState = -1;
		framePainted = true;
		midlet = (MIDlet)midletObject;
		display = (Display)displayObject;
		initSettings();
		initStorage();

		prevFrameTime = System.currentTimeMillis();
		lastFrameTime = prevFrameTime;

		// Keycodes 50, 52, 54, 56 and 53 are the digit keys 2, 4, 6, 8 and 5. They map to commands
		// 8, 10, 12, 14 and 11, which the screens treat like the direction commands 1, 3, 4, 2 and
		// fire 5.
		putKeyMapping(false, 50, 8);
		putKeyMapping(false, 52, 10);
		putKeyMapping(false, 54, 12);
		putKeyMapping(false, 56, 14);
		putKeyMapping(false, 53, 11);
		start();

		// The height is cut to 16 bits and sign-extended through short.
		screenHeight = (short)(getHeight() & 0xFFFF);
	}
	private void paintCurrentScreen() throws Exception
	{
		// Zeroing lastInputTime makes the next repeat check take the over-100 ms branch, so a
		// fresh key command fires at once.
		if(firstPressedKey() > 0)
			lastInputTime = 0L;
		renderState();
		screenHeight = (short)(getHeight() & 0xFFFF);
		// blank the strip below the 176x204 play area on taller screens
		if(screenHeight - 204 > 0)
		{
			screenGraphics.setColor(0);
			setClipOn(screenGraphics, 0, 204, 176, screenHeight - 204);
			fillRectOn(screenGraphics, 0, 204, 176, screenHeight - 204);
			// The play area is filled again after the strip.
			setClipOn(screenGraphics, 0, 0, 176, 204);
		}
	}
	private void refreshScreen() throws Exception
	{
		latchPointerState();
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
		// Music that plays is stopped, and noted in musicOn so that showNotify restarts it.
		if(isSoundPlaying())
		{
			stopSound();
			if(currentMusic >= 0)
				musicOn = true;
		}
		// Input is released here so no key stays latched while the canvas is hidden.
		clearInputState();
		dispatchMessage(5);
	}
	public final void showNotify()
	{
		stopSound();
		if(currentMusic >= 0)
			musicOn = true;
		resume();
		dispatchMessage(4);
		// The music that was on is restarted on return unless the screen, phase or scene is one
		// of those listed.
		if(musicOn && currentScreen != 15 && currentScreen != 4 && currentScreen != 21 && Scene.state != 2 && currentScene != 105)
			playClip(currentMusic, true);
		// runSoundPrompt reads promptChoice as the answer. 0 turns sound on.
		if(currentScreen == 3)
			promptChoice = 0;
		else
			promptChoice = 1;
		if(inputBlocked)
			DialogScript.choice = 2;
		Scene.quitSelected = false;
		Scene.hintChoice = true;
		Scene.retryChoice = true;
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

    public static Sprite hudSprite;
    public static final int[] menuRowsB = new int[0];
    public static final int[] menuFlags = new int[0];
    public static int minX, maxX, minY, maxY;
    public static int cameraX, cameraY, targetX, targetY, velX;
    public static Image[] uiImage;
    public static Sprite2[] sprite2Array;
    public static Unit target;
    static Image backImage;

    /**
     * Graphics object currently in use for rendering
     */
    private static Graphics currentGraphics = null;

    /**
     * Graphics object the DirectGraphics object was created for
     */
    private static Graphics lastGraphics = null;

    /**
     * Set while the game is suspended
     */
    static boolean suspended;

    /**
     * The start time for the current frame
     */
    static long startTime;

    /**
     * The width of the current canvas, updated by sizeChanged()
     */
    private static int screenWidth = 176;

    /**
     * The height of the current canvas, updated by sizeChanged()
     */
    private static int screenHeight = 208;

    /**
     * The target interval in milliseconds between frames
     */
    public static int frameDelay = 66;

    /**
     * The pause between frames. A negative value keeps the target frame rate;
     * 0 means Thread.yield() is called and >0 means sleep(delay) is called
     */
    private static int sleepMs = -1;

    /**
     * The total milliseconds the animation has been running.
     */
    static int elapsedTotal;

    /**
     * The animation frame ticker. Increases by one on each frame.
     */
    static int animTick;

    /**
     * The keys pressed, latched for the current frame
     */
    static int pressedFrame;

    /**
     * The keys released, latched for the current frame
     */
    static int releasedFrame;

    /**
     * The keys held, latched for the current frame
     */
    static int heldFrame;

    /**
     * The keys currently held. Each bit represents a key.
     */
    static int heldMask;

    /**
     * The keys pressed since the last latching. Each bit represents a key.
     */
    static int pressedMask;

    /**
     * The keys released since the last latching. Each bit represents a key.
     */
    static int releasedMask;

    /**
     * While positive, input is discarded on each frame
     */
    private static int inputBlockMs;

    /**
     * Primary hashtable containing maps of key codes to internal game values
     */
    private static Hashtable primaryKeys;

    /**
     * Secondary hashtable containing maps of key codes to internal game values
     */
    private static Hashtable secondaryKeys;

    /**
     * Number of bits scanned in the key masks
     */
    private static int keyBits = 24;

    /**
     * Fixed point unit used for rounding
     */
    static final int fixedOne = 256;

    static Random random;
    static int hitX;
    static int hitY;

    /**
     * The square-root table read by squareRoot, loaded by loadResource
     */
    private static int[] sqrtTable;

    /**
     * The filename of the current data file being read.
     */
    private static String entryName;

    /**
     * An object to provide access to the data loaded
     */
    private static InputStream entryStream;

    /**
     * The mode to access the data. 1=resource, 3=byte array
     */
    private static int loadMode;

    /**
     * The data array currently loaded
     */
    private static byte[] entryData;

    /**
     * The byte offset within entryData in which to start reading
     */
    private static int dataOffset;

    /**
     * The current position within the data currently read
     */
    private static int bytePos;

    /**
     * Total number of entries in the data file
     */
    private static short entryTotal;

    /**
     * Byte offsets of the entries in the current part
     */
    private static int[] chunkOffsets;

    /**
     * Number of parts the data is broken into
     */
    private static short partCount;

    /**
     * Index of the first entry of each part
     */
    private static short[] partOffsets;

    /**
     * The part of the data file currently read
     */
    private static int partIndex;

    /**
     * The first byte of the entry last sought
     */
    static int lastByte;

    private static boolean pendingRead;

    /**
     * Scratch buffer used to skip bytes on the stream
     */
    private static byte[] scratch;

    /**
     * The table of text strings loaded. Access the string using textAt
     */
    static byte[][] textTable;

    /**
     * The bytes read by readObject. Can be incremented by the object reader.
     */
    private static int bytesRead;

    /**
     * Flag to enable image buffering
     */
    static final boolean useOffscreen = false;

    /**
     * Flag to indicate if the offscreen image has already been generated
     * (ie: is valid)
     */
    private static boolean initialized;

    /**
     * Offscreen image for the canvas
     */
    private static Image offscreenImage;

    /**
     * Graphics object reference of the offscreen image
     */
    private static Graphics offscreenGraphics;

    private static int busyMask;

    /**
     * Replaces all occurances of string "searchFor" with "replaceWith" in the original string
     *
     * @param original the original string where the search takes place
     * @param searchFor the string to search
     * @param replaceWith the replacement string
     * @return the resulting string
     */
    static String replaceAll(String original, String searchFor, String replaceWith) {

        String tempString;
        String returnString = original;

        // An empty search string replaces nothing. Each pass searches on from the end of the text
        // just inserted, so replaceWith is not searched again.
        int location = searchFor.length() == 0 ? -1 : original.indexOf(searchFor);
        while (location != -1) {
            tempString = returnString.substring(0, location);
            tempString += replaceWith;
            tempString += returnString.substring(location + searchFor.length());
            returnString = tempString;
            location = returnString.indexOf(searchFor, location + replaceWith.length());
        }

        return returnString;
    }

    /**
     * Starts the game loop if it is not running yet.
     */
    protected final void start() {

        // Only a stopped loop, marked by a negative value, is started again.
        if (loopState >= 0) {
            return; // Game already started
        }
        // Resets to the default size; sizeChanged updates it when the platform reports another.
        screenWidth = 176;
        screenHeight = 208;
        // Seeded from the clock, so each run gives a different sequence.
        seedRandom(System.currentTimeMillis());
        loopState = 0;
        if (display != null) {
            // Without a display set, the first step is not queued.
            display.callSerially(this); // Place this thread in queue
        }
    }

    /**
     * Sets the textTable to null. Must be loaded using loadTextTable() before using again.
     * Used to trigger GC.
     */
    private static void clearTextTable() {
        textTable = null;
        runGc();
    }

    /**
     * Suspends the game if it is not suspended yet
     */
    protected static void suspendGame() {
        if (!suspended) {
            // Only the first call acts, so Sprite.onSuspend runs once per suspension until resume
            // clears the flag.
            suspended = true;
            Sprite.onSuspend();
        }
    }

    /**
     * Resumes the game after a suspension
     */
    protected final void resume() {
        // Don't do anything if the game is already running.
        if (suspended) {
            // Update timing information
            startTime = prevFrameTime = lastFrameTime = System.currentTimeMillis();

            // The timestamps were reset above so the first frame after resuming gets a small
            // animFrame instead of the length of the pause.
            suspended = false;

            setCurrentDisplay();
            // Set for one frame; run clears it after the next refresh.
            forceRedraw = true;
            // Repaints only when no paint is already running.
            if (!framePainted) {
                repaint();
            }

            // Drop previous button input
            clearInputState();
        }
    }


    /**
     * Detect vertical and horizontal size changes.
     */
    public final void sizeChanged(int newWidth, int newHeight) {
        screenWidth = newWidth;
        screenHeight = newHeight;
    }

    /**
     * Set this canvas as the current display
     */
    private void setCurrentDisplay() {
        if (display == null) {
            return;
        }
        display.setCurrent(this);
    }

    /**
     * Initialize the default key-map tables
     */
    private static void initKeyMaps() {
        createKeyMaps();
        // Primary is looked up first. The secondary codes -5 and -1..-4 give the same values as
        // the digits 5, 2, 8, 4 and 6, so either key sets the same bit.
        primaryKeys.put(new Integer('0'), new Integer(6));
        primaryKeys.put(new Integer('1'), new Integer(7));
        primaryKeys.put(new Integer('2'), new Integer(1));
        primaryKeys.put(new Integer('3'), new Integer(9));
        primaryKeys.put(new Integer('4'), new Integer(3));
        primaryKeys.put(new Integer('5'), new Integer(5));
        primaryKeys.put(new Integer('6'), new Integer(4));
        primaryKeys.put(new Integer('7'), new Integer(13));
        primaryKeys.put(new Integer('8'), new Integer(2));
        primaryKeys.put(new Integer('9'), new Integer(15));
        primaryKeys.put(new Integer('#'), new Integer(17));
        primaryKeys.put(new Integer('*'), new Integer(16));
        primaryKeys.put(new Integer(-6), new Integer(18));
        primaryKeys.put(new Integer(-7), new Integer(19));
        secondaryKeys.put(new Integer(-5), new Integer(5));
        secondaryKeys.put(new Integer(-1), new Integer(1));
        secondaryKeys.put(new Integer(-2), new Integer(2));
        secondaryKeys.put(new Integer(-3), new Integer(3));
        secondaryKeys.put(new Integer(-4), new Integer(4));
    }

    /**
     * Stop the game loop
     */
    protected static final void stopLoop() {
        loopState = -1;
    }

    /**
     * One step of the game loop. Repaints, updates and schedules the next step;
     * once the loop is stopped the MIDlet is destroyed.
     */
    public final void run() {
        try {
            // Clears the paint guard, so this step's repaint paints one frame.
            framePainted = false;
            if (loopState >= 0) {
                if (!suspended) {
                    repaint();
                    serviceRepaints();
                    refreshScreen();
                    forceRedraw = false;
                    long now = System.currentTimeMillis();
                    // Guards against the clock going backwards, which would otherwise stretch the
                    // sleep beyond frameDelay.
                    if (lastFrameTime > now) {
                        lastFrameTime = now;
                    }
                    // With sleepMs negative, the wait is frameDelay minus the time since the last
                    // wait ended, and never below 1 ms. At 66, a step that took 20 ms sleeps 46
                    // ms, and one that took 80 ms sleeps 1 ms.
                    if (sleepMs >= 0) {
                        if (sleepMs == 0) // Give other processes some CPU power
                        {
                            Thread.yield();
                        } else
                        {
                            Thread.sleep(sleepMs); // sleep
                        }
                    } else {
                        // Keep to the target frame rate
                        Thread.sleep(Math.max(1, (frameDelay - (now - lastFrameTime))));
                    }
                    // Taken after the sleep, so the next measurement covers only the time spent
                    // painting and updating.
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    // While suspended the loop keeps itself scheduled without painting, checking
                    // roughly every millisecond.
                    long now = System.currentTimeMillis();
                    if (lastFrameTime > now) {
                        lastFrameTime = now;
                    }
                    Thread.sleep(1);
                }
                // Schedule the next step of the loop
                display.callSerially(this);
                // Each step queues the next through callSerially instead of looping, so key events
                // are handled between steps.
                return;
            }
        } catch (final Exception e) {
            loopState = -1;
        }
        // Reached once the loop is stopped or a step threw. The text table is dropped before the
        // MIDlet is destroyed.
        clearTextTable();
        midlet.notifyDestroyed();
    }

    /**
     * The paint method. Draws the current frame.
     */
    public final void paint(Graphics g) {
        paintFrame(g);
    }

    /**
     * Responsible for drawing the game onto the screen.
     *
     * @param g the Graphics reference of the current canvas
     */
    private void paintFrame(Graphics g) {

        // Do nothing if suspended or already painting
        if (suspended || framePainted) {
            return;
        }

        // The flag blocks a nested or overlapping paint; paints while suspended are dropped as
        // well.
        framePainted = true;

        // Latch input data
        latchInput();

        // Set and calculate base time values
        startTime = System.currentTimeMillis();

        // Example: a 5 s stall gives 1000, and a clock that stepped back gives 0, so one frame
        // never advances more than a second. elapsedTotal sums these clamped steps.
        animFrame = (int) (startTime - prevFrameTime);
        if (animFrame < 0) {
            animFrame = 0;
        }
        if (animFrame > 1000) {
            animFrame = 1000;
        }
        prevFrameTime = startTime;
        elapsedTotal += animFrame;
        ++animTick;
        try {
            // Draw to the offscreen image when it is in use
            if (useOffscreen && hasActiveEffects()) {
                // With effects active the frame is drawn into the offscreen image, which is copied
                // to the screen below once it is initialized.
                screenGraphics = currentGraphics = offscreenGraphics;
            } else {
                currentGraphics = g;
                screenGraphics = g;
            }
            // Create a new DirectGraphics object when the drawing target changed
            if (directGraphics == null || lastGraphics != screenGraphics) {
                // A DirectGraphics belongs to one Graphics, so a new one is made only when the
                // target switches between the offscreen image and the screen.
                directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
                lastGraphics = screenGraphics;
            }

            paintCurrentScreen();
            // Draw the offscreen canvas image to the screen
            if (useOffscreen && initialized) {
                if (hasActiveEffects())
                {
                    currentGraphics = screenGraphics = g;
                    drawImageAt(g, offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // busyMask is cleared once the offscreen image has been shown.
                    busyMask = 0;
                }
            }
        } catch (Exception ex) {
            // Any exception while drawing stops the loop, and run ends the MIDlet on its next
            // step.
            loopState = -1;
        }
        // The guard stays set until run's next step clears it, so a step paints (latches input and
        // times the frame) once: MicroEmulator paints twice for one repaint and serviceRepaints.
    }

    private static void setSleepMs(int sleepTime) {
        sleepMs = sleepTime;
    }

    /**
     * Records a pressed key in the pressed and held key masks
     */
    protected final void keyPressed(int keyCode) {
        // Unmapped keys map to 0, so all of them share bit 0. Mapped values go up to 19, within
        // the 24 bits scanned by firstPressedKey.
        final int keyState = 1 << mapKey(keyCode);

        pressedMask |= keyState;
        heldMask |= keyState;

    }

    /**
     * Records a released key in the released mask and removes it from the held mask
     */
    protected final void keyReleased(int keyCode) {
        final int keyState = 1 << mapKey(keyCode);

        releasedMask |= keyState;
        // The held bit clears at once, but isKeyDown reads heldFrame, which keeps the bit until
        // the next latch.
        heldMask &= ~keyState;


    }

    /**
     * Latches the current keyboard state from the contributing key states
     */
    private static void latchInput() {
        // Do the latching
        pressedFrame = pressedMask;
        releasedFrame = releasedMask;
        heldFrame = heldMask;
        // Press and release bits are cleared at each latch so they last one frame; held bits carry
        // over.
        pressedMask = 0;
        releasedMask = 0;

        // While inputBlockMs is positive, each frame's input is thrown away. It counts down by the
        // previous frame's animFrame, since latching runs before animFrame is updated, and
        // Integer.MAX_VALUE never counts down. Example: 100 with 66 ms frames drops two frames
        // (100, 34, then -32).
        if (inputBlockMs > 0) {
            if (inputBlockMs != Integer.MAX_VALUE) {
                inputBlockMs -= animFrame;
            }
            clearInputState();
        }
    }

    /**
     * Initializes the key hashtables
     */
    private static void createKeyMaps() {
        secondaryKeys = new Hashtable();
        primaryKeys = new Hashtable();
    }

    private static void putKeyMapping(boolean secondary,
            int javaKey,
            int systemKey) {
        Integer gKey = new Integer(javaKey);
        Hashtable keyMap;
        // Do we use primary or secondary mapping?
        if (secondary) {
            keyMap = secondaryKeys;
        } else {
            keyMap = primaryKeys;
        }

        // Remove any earlier mapping if present
        if (keyMap.get(gKey) != null) {
            // Each key code keeps a single mapping per table.
            keyMap.remove(gKey);
        }

        // Insert it in the hashtable
        keyMap.put(gKey, new Integer(systemKey));
    }

    /**
     * Returns the mapped key for the given java key
     *
     * @param key the java key to map
     * @return the game engine expression of the key code
     */
    private static byte mapKey(final int key) {
        final Integer gKey = new Integer(key);
        Integer element;

        // Until initKeyMaps runs, every key maps to 0.
        if (primaryKeys == null) {
            return 0;
        }

        // Find this key in our tables
        if ((element = (Integer) primaryKeys.get(gKey)) != null) {
            return (byte) element.intValue();
        }
        if ((element = (Integer) secondaryKeys.get(gKey)) != null) {
            return (byte) element.intValue();
        }
        return 0;
    }

    /**
     * Clears all input state
     */
    public static void clearInputState() {
        pressedFrame = 0;
        releasedFrame = 0;
        heldFrame = 0;
        heldMask = 0;
        pressedMask = 0;
        releasedMask = 0;
    }

    /**
     * Returns true if the specified key is currently being pressed
     *
     * @param key the key number to check
     */
    public static boolean isKeyDown(final int key) {
        // Reads the latched state, so a change shows only from the next frame.
        return (heldFrame & (1 << key)) != 0;
    }

    /**
     * Returns the highest pressed key, or -1 if none
     */
    public static int firstPressedKey() {
        int key;
        if (pressedFrame == 0) {
            return -1;
        }
        // Scans bits 23 down to 0, so the highest set bit wins: bits 1 and 5 set return 5. Bits at
        // or above keyBits are never reported.
        for (key = keyBits; --key >= 0;) {
            if ((pressedFrame & (1 << key)) != 0) {
                return key;
            }
        }
        return -1;
    }

    /**
     * Returns the highest released key, or -1 if none
     */
    public static int firstReleasedKey() {
        int key;
        if (releasedFrame == 0) {
            return -1;
        }
        for (key = keyBits; --key >= 0;) {
            if ((releasedFrame & (1 << key)) != 0) {
                return key;
            }
        }
        return -1;
    }

    /**
     * Loads the given data file, reads the given entries and closes it again
     *
     * @param name the name of the data file
     * @param newArrayPos the entry to read, or -1 to read none
     * @param sqrtTablePos the entry holding the square-root table, or -1 to clear the table
     */
    private static void loadResource(String name, int newArrayPos, int sqrtTablePos) throws Exception {
        openEntryByName(name); // open
        if (newArrayPos >= 0) {
            readObjectEntry(newArrayPos);
        }
        if (sqrtTablePos >= 0) {
            // The square-root table stays in use after the file is closed. Without that entry it
            // becomes null, and squareRoot can't be used.
            sqrtTable = (int[]) readObjectEntry(sqrtTablePos);
        } else {
            sqrtTable = null;
        }
        resetEntries(); // close the file
    }

    /**
     * Converts an integer value to the fixed point representation
     *
     * @param v the integer value
     * @return the fixed point representation
     */
    static final int toFixed(int v) {
        // 8 fractional bits: toFixed(3) is 768.
        return (v << 8);
    }

    /**
     * Converts a fixed point value to the nearest integer value
     *
     * @param v the fixed point value
     * @return the rounded integer value
     */
    static final int fromFixed(int v) {
        // The rounding term is half of fixedOne while the shift is fixed at 8, so it adds one half
        // only when fixedOne is 256. In that case fromFixed(640) = (640 + 128) >> 8 = 3.
        return (v + (fixedOne >> 1)) >> 8;
    }

    /**
     * Whether the two numbers have the same sign.
     *
     * @param a the first number to compare
     * @param b the second number to compare
     * @return true if both have the same sign
     */
    private static boolean sameSign(long a, long b) {
        // The XOR has its sign bit set only when the signs differ; zero counts as positive.
        return ((a ^ b) >= 0);
    }

    /**
     * Seeds the random number generator.
     *
     * @param seed the random seed value to seed the random number generator
     */
    private static void seedRandom(long seed) {
        if (random == null) {
            random = new Random(seed);
        } else {
            random.setSeed(seed);
        }
    }

    /**
     * Returns the integer square root of arg from the square-root table, shifting the
     * argument into the range of the table and scaling the result back.
     *
     * @param arg the value to take the square root of; negative values return 0
     */
    static int squareRoot(int arg) {
        // Needs a loaded sqrtTable of at least 256 entries, because loadResource sets it to null
        // when no square-root entry is given. Each band shifts arg so the index falls in 64..255,
        // or 0..255 for the lowest band. Every extra 2 bits of right shift on the index adds 1 bit
        // of left shift on the result. For example, arg 1000000 uses sqrtTable[244] << 2.
        if (arg >= 65536)
        {
            if (arg >= 16777216)
            {
                if (arg >= 268435456)
                {
                    if (arg >= 1073741824)
                    {
                        return sqrtTable[arg >> 24] << 8;
                    } else {
                        return sqrtTable[arg >> 22] << 7;
                    }
                } else {
                    if (arg >= 67108864)
                    {
                        return sqrtTable[arg >> 20] << 6;
                    } else {
                        return sqrtTable[arg >> 18] << 5;
                    }
                }
            } else {
                if (arg >= 1048576)
                {
                    if (arg >= 4194304)
                    {
                        return sqrtTable[arg >> 16] << 4;
                    } else {
                        return sqrtTable[arg >> 14] << 3;
                    }
                } else {
                    if (arg >= 262144)
                    {
                        return sqrtTable[arg >> 12] << 2;
                    } else {
                        return sqrtTable[arg >> 10] << 1;
                    }
                }
            }
        } else {
            if (arg >= 256)
            {
                if (arg >= 4096)
                {
                    if (arg >= 16384)
                    {
                        return sqrtTable[arg >> 8];
                    } else {
                        return sqrtTable[arg >> 6] >> 1;
                    }
                } else {
                    if (arg >= 1024)
                    {
                        return sqrtTable[arg >> 4] >> 2;
                    } else {
                        return sqrtTable[arg >> 2] >> 3;
                    }
                }
            } else {
                if (arg >= 0)
                {
                    return sqrtTable[arg] >> 4;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Determines the intersection between the segments (x1,y1)-(x2,y2) and
     * (a1,b1)-(a2,b2). The bounding boxes are compared first, then the
     * intersection is computed and stored in hitX and hitY.
     *
     * @return 1 if the segments intersect, 0 if they do not, -1 if they are parallel
     */
    static int intersectLines(final int x1, final int y1, final int x2, final int y2, final int a1, final int b1, final int a2, final int b2) {
        final long v1 = x2 - x1;
        final long v2 = a1 - a2;

        final int s1 = (v1 < 0) ? x2 : x1;
        final int l1 = (v1 < 0) ? x1 : x2;
        final int s2 = (v2 > 0) ? a2 : a1;
        final int l2 = (v2 > 0) ? a1 : a2;
        if (l1 < s2 || l2 < s1) {
            return 0;
        }

        final long v3 = y2 - y1;
        final long v4 = b1 - b2;

        final int up1 = (v3 < 0) ? y2 : y1;
        final int down1 = (v3 < 0) ? y1 : y2;
        final int up2 = (v4 > 0) ? b2 : b1;
        final int down2 = (v4 > 0) ? b1 : b2;
        if (down1 < up2 || down2 < up1) {
            return 0;
        }

        final long d1 = x1 - a1;
        final long d2 = y1 - b1;

        // dc3 is the cross product of the two direction vectors, with the second taken as a1-a2.
        // dc1/dc3 and dc2/dc3 are the positions of the crossing along each segment and must lie in
        // 0..1. The sign tests compare against 0 and dc3, so no division is needed until a hit is
        // known.
        final long dc1 = d1 * v4 - d2 * v2;
        final long dc3 = v3 * v2 - v1 * v4;
        if (dc3 > 0) {
            if (dc1 < 0 || dc1 > dc3) {
                return 0;
            }
        } else if (dc1 > 0 || dc1 < dc3) {
            return 0;
        }

        final long dc2 = v1 * d2 - v3 * d1;
        if (dc3 > 0) {
            if (dc2 < 0 || dc2 > dc3) {
                return 0;
            }
        } else if (dc2 > 0 || dc2 < dc3) {
            return 0;
        }
        // By here dc1 and dc2 are zero as well, so -1 means collinear segments whose boxes
        // overlap. Parallel segments apart from each other have already returned 0.
        if (dc3 == 0) {
            return -1;
        }

        // Round the divisions to the nearest value
        final long nr = dc1 * v1;
        // The correction takes the sign of nr and about half the size of dc3, so with Java's
        // truncating division the result rounds to nearest, with halves away from zero. Example:
        // (0,0)-(10,10) against (0,10)-(10,0) gives dc1 -100, dc3 -200 and nr -1000, so hitX = 0 +
        // (-1100 / -200) = 5, and hitY is 5 likewise.
        final long roundX = sameSign(nr, dc3) ? dc3 >> 1 : -dc3 >> 1;
        hitX = (int) (x1 + ((nr + roundX) / dc3));
        final long nz = dc1 * v3;
        final long roundY = sameSign(nz, dc3) ? dc3 >> 1 : -dc3 >> 1;
        hitY = (int) (y1 + ((nz + roundY) / dc3));
        return 1;
    }

    /**
     * Divides two numbers in the 8 bit fixed point representation
     *
     * @param arg1 the dividend
     * @param arg2 the divisor
     * @return the rounded quotient in the same fixed point representation
     */
    private static int divideFixed(final int arg1, final int arg2) {
        // One extra bit is used to round the result
        return (int) (((long) arg1 << 8 << 1) / arg2 + 1L) >> 1;
    }

    /**
     * Returns the absolute value of a number
     *
     * @param a a number
     * @return the absolute value
     */
    static final int absValue(final int a) {
        return Math.abs(a);
    }

    /**
     * Returns the smallest between two numbers.
     *
     * @param a the first number to compare
     * @param b the second number to compare
     * @return the smaller number
     *
     */
    private static int minOf(final int a, final int b) {
        return Math.min(a, b);
    }

    /**
     * Opens the given data file from the resources. Use the read methods to
     * access the elements in the resource file
     *
     * @param n the name of the data file
     */
    private static void openEntry(String n) {
        loadMode = 1;
        openEntries(n, null, 0);
    }

    /**
     * Reads an array of bytes from a resource
     *
     * @return the array returned from the resource. null is not returned
     */
    private static byte[] readBytes(int index) {
        final int len = seekEntry(index);
        byte[] data = new byte[len];
        readInto(data, 0, data.length);
        return data;
    }

    /**
     * Reads an object from the given entry
     */
    private static Object readObjectAt(int index) {
        seekEntry(index);
        bytesRead = 0;
        // readObject reads straight from entryStream, outside bytePos, so the reader reports its
        // bytes through bytesRead. A wrong count makes later seeks land off target.
        Object result = readObject(entryStream);
        bytePos += bytesRead;
        return result;
    }

    /**
     * Closes the current stream and resets the read position
     */
    private static void closeStream() {
        if (entryStream != null) {
            try {
                entryStream.close();
            } catch (Exception e) {
            }
            entryStream = null;
        }
        // A freshly opened stream starts at 0, so the position is reset together with the stream.
        bytePos = 0;
    }

    /**
     * Reads the entry offsets of the current part
     */
    private static void computeChunkOffsets() {
        // Number of records in current part
        int rCount;
        // Example: entryTotal 30 and partOffsets {0, 20} give part 0 twenty entries and part 1
        // ten, so part 1 reads 11 offsets.
        if (partIndex == partCount - 1) {
            rCount = entryTotal - partOffsets[partIndex];
        } else {
            rCount = partOffsets[partIndex + 1] - partOffsets[partIndex];
        }

        // One offset more than records, to know the size of the last record
        chunkOffsets = new int[rCount + 1];
        for (int i = 0; i < rCount + 1; ++i) {
            chunkOffsets[i] = readInt32();
        }
    }

    /**
     * Retrieves a resource InputStream for the filename given.
     */
    private static InputStream getResourceStream(String filename) {
        // Class.getResourceAsStream resolves a name without a leading '/' against the package of
        // String, so data file names need one.
        return "".getClass().getResourceAsStream(filename);
    }

    /**
     * Loads the given object. Use the read methods to access the elements in
     * the resource file
     *
     * @param n the name of the data file
     */
    static final void openEntryByName(String n) {
        openEntry(n);
    }

    /**
     * Opens a data file and reads its header. Use the read methods to access the
     * elements in the file
     *
     * @param fileName the name of the file to open
     * @param fileData the array containing the file data, used when loading from an array
     * @param arrayOffset The starting offset within the array provided for the data
     * file.
     */
    private static void openEntries(String fileName, byte[] fileData, int arrayOffset) {
        // Nothing to do if this file is already open
        if (entryName != null && fileName != null && fileName.compareTo(entryName) == 0) {
            // A file of the same name is left open at its current position and part.
            return;
        }
        resetEntries();

        entryName = fileName;
        entryData = fileData;
        dataOffset = arrayOffset;
        entryStream = streamFor(entryName);

        // Header layout: entry count, part count and the first entry index of each part, all
        // unsigned 16-bit, followed by the chunk offsets of part 0. Stored in shorts, values above
        // 32767 turn negative.
        entryTotal = (short) readUnsignedShort();
        // Get the number of parts
        partCount = (short) readUnsignedShort();
        partOffsets = new short[partCount];
        // Read the first entry index of each part
        for (int i = 0; i < partCount; i++) {
            partOffsets[i] = (short) readUnsignedShort();
        }
        partIndex = 0;
        // Get our chunk offsets.
        computeChunkOffsets();
    }

    /**
     * Opens a stream on the data file according to the current load mode.
     *
     * @param fileName the name of the file to open
     */
    private static InputStream streamFor(String fileName)
    {
        InputStream stream = null;
        // Only modes 3 and 1 give a stream; any other mode returns null.
        if (loadMode == 3) // array
        {
            stream = new ByteArrayInputStream(entryData, dataOffset,
                    entryData.length - dataOffset);
        } else if (loadMode != 2) {
            if (loadMode == 1) // data from resource
            {
                stream = getResourceStream(fileName);
            }
        }

        return stream;
    }

    /**
     * Closes the current data file and releases its data
     */
    static final void resetEntries() {
        releaseStream();
        // If loading from an array, remove the array once finished
        if (loadMode == 3) {
            // Only array mode drops its data; resource files are reopened by name.
            entryData = null;
        }
        runGc();
    }

    /**
     * Release the current entry in the file
     */
    private static final void releaseStream() {
        closeStream(); // Close the stream
    }

    /**
     * Seeks to the given entry, returning the size of the data left to read
     */
    private static int seekEntry(int entry) {
        // Determine the part of the file this is coming from
        int myPart;
        // Parts are searched from the last one down, so partOffsets must be ascending. The first
        // part whose start index is not above entry holds it.
        for (myPart = partCount - 1; myPart >= 0; --myPart) {
            if (partOffsets[myPart] <= entry) {
                break;
            }
        }
        if (partIndex != myPart) {
            /* Close the current part */
            partIndex = myPart;
            resetEntries();
            // Part 0 is the original file, so reopen it fully
            if (partIndex == 0) {
                // entryName is cleared first so openEntries does not take its same-name early
                // return. Part 0 carries the file header, which has to be read again before its
                // chunk offsets.
                final String tempName = entryName;
                entryName = null;
                openEntryByName(tempName);
            } else {
                // Parts after the first are files named "<name>.<part>" and begin directly with
                // their chunk offsets, with no header.
                entryStream = streamFor(entryName + "." + partIndex);
                // Get the offsets for the current part
                computeChunkOffsets();
            }
        } else {
            // Reopen the stream of the current part if it was closed
            if (entryStream == null) {
                if (partIndex == 0) {
                    final String tempName = entryName;
                    entryName = null;
                    openEntryByName(tempName);
                } else {
                    entryStream = streamFor(entryName + "." + partIndex);
                }
            }
        }
        final int entryLen;

        // Determine our position within the part
        final int recordEntry = entry - partOffsets[partIndex];

        // Offsets count bytes from the start of the part's stream, including the header for part
        // 0, since they are compared with bytePos. Example: offsets {0, 10, 25} and recordEntry 1
        // give start 10 and length 15; the first byte goes to lastByte and 14 is returned.
        final int start = chunkOffsets[recordEntry];
        entryLen = chunkOffsets[recordEntry + 1] - chunkOffsets[recordEntry];
        seekTo(start);
        pendingRead = false;
        // The first byte of an entry is kept apart in lastByte
        if (entryLen > 0) {
            setLastByte(readUnsignedByte() & 0xff);
            return entryLen - 1;
        }

        return entryLen;
    }

    /**
     * Sets the last byte read
     *
     * @param b the last byte read
     */
    private static void setLastByte(final int b) {
        lastByte = b;
    }

    /**
     * Reads an array of bytes from a resource
     *
     * @return the array returned from the resource. null is not returned
     */
    static final byte[] readEntryBytes(int index) {
        return readBytes(index);
    }

    /**
     * Repositions the read pointer of an input stream
     *
     * @param pos the position at which seek to
     */
    private static void seekTo(final int pos) {
        // If we're at the position required, just return
        if (bytePos == pos) {
            return;
        }
        int toSkip;

        /*
         * Seeking backwards: close the stream and skip again from the
         * beginning.
         */
        if (bytePos > pos) {
            // An InputStream can't go back, so a backward seek reopens the stream and skips from
            // its start. closeStream has reset bytePos to 0, which makes pos the full distance.
            releaseStream(); // Close the stream
            // Seek from the beginning
            toSkip = pos;
            // Create the actual stream for reading again
            if (partIndex == 0) {
                entryStream = streamFor(entryName);
            } else {
                entryStream = streamFor(entryName + "." + partIndex);
            }
        } else {
            // Seek from the current position
            toSkip = pos - bytePos;
        }

        // Skip the requested amount
        skipBytes(toSkip);
    }

    /**
     * Skip a certain amount of bytes on the stream
     */
    private static void skipBytes(int toSkip) {
        if (toSkip == 0) {
            return; // Done already
        }
        // When loading from an array the stream can skip directly
        if (loadMode == 3) {
            // bytePos is advanced up front here. In the other modes readInto advances it as the
            // skipped bytes are read into scratch.
            bytePos += toSkip;
            try {
                while (toSkip > 0) {
                    toSkip -= entryStream.skip(toSkip);
                }
                return;
            } catch (Exception e) {
                return;
            }
        }

        // If we don't have our scratch buffer, create one
        if (scratch == null) {
            // The scratch buffer is created once and reused for every skip.
            scratch = new byte[256];
        }

        // Skip by chunks
        while (toSkip > 256) {
            readInto(scratch, 0, 256);
            toSkip -= 256;
        }

        // Skip the remaining amount
        if (toSkip > 0) {
            readInto(scratch, 0, toSkip);
        }
    }

    /**
     * Reads an unsigned byte
     *
     * @return the unsigned byte value read from the file
     */
    private static int readUnsignedByte() {
        int buf = 0;
        try {
            buf = entryStream.read();
        } catch (Exception ex) {
        }
        ++bytePos;
        return buf;
    }

    /**
     * Reads an unsigned little-endian short
     *
     * @return the unsigned short value read from the file
     */
    private static int readUnsignedShort() {
        // Java evaluates operands left to right, so the first byte read is the low byte: bytes
        // 0x34 0x12 give 0x1234.
        return (readUnsignedByte() & 0xFF)
                | ((readUnsignedByte() & 0xFF) << 8);
    }

    /**
     * Reads a little-endian 32bit integer from the data stream
     *
     * @return the integer representation
     */
    private static int readInt32() {
        // Same little-endian order over four bytes. The top byte shifted by 24 can make the result
        // negative.
        return (readUnsignedByte() & 0xFF)
                | ((readUnsignedByte() & 0xFF) << 8)
                | ((readUnsignedByte() & 0xFF) << 16)
                | ((readUnsignedByte() & 0xFF) << 24);
    }

    /**
     * Reads an array of bytes into the given array
     *
     * @param buffer the array being read into
     * @return the number of bytes requested
     */
    private static int readInto(byte[] buffer, int bufOffset, int toRead) {
        int pos = bufOffset;
        int dataLeft = toRead;
        int dataRead = 0;

        try {
            while (dataLeft > 0) {
                dataRead = entryStream.read(buffer, pos, dataLeft);
                dataLeft -= dataRead;
                pos += dataRead;
            }
        } catch (Exception ex) {
        }

        // bytePos advances by the requested count, which is also the value returned.
        bytePos += toRead;

        return toRead;
    }

    /**
     * Read an array object
     */
    private static Object readObjectEntry(int index) {
        return readObjectAt(index);
    }

    /**
     * Loads a file containing all the game text strings
     *
     * @param textFile the name of the text file to load
     */
    private static void loadTextTable(String textFile) {
        // Text is loaded once; clearTextTable must run before another file can replace it.
        if (textTable != null) {
            return;
        }
        // The text file is read through entryStream, so the open data stream and its position are
        // set aside and restored afterwards. The text stream is opened with the current loadMode.
        InputStream prevStream = entryStream;
        int prevPos = bytePos;

        entryStream = streamFor(textFile);


        // Text file layout: one count byte, then for each string one length byte and its bytes.
        // That allows at most 255 strings of at most 255 bytes each.
        int count = readUnsignedByte();
        textTable = new byte[count][];
        for (int i = 0; i < count; ++i) {
            final int len = readUnsignedByte();
            textTable[i] = new byte[len];
            readInto(textTable[i], 0, len);
        }
        try {
            entryStream.close();
        } catch (Exception e) {
        }
        entryStream = prevStream;
        bytePos = prevPos;
    }

    /**
     * Retrieves a string from the text array.
     *
     * @param Id the text Id to retrieve
     */
    static String textAt(final int Id) {
        if (Id >= textTable.length) {
            return "";
        }
        try {
            // Strings are stored as UTF-8. An Id past the table, or bytes that fail to decode,
            // give an empty string.
            return new String(textTable[Id], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Retrieves the screen width
     *
     * @return the screen width
     */
    static final int screenWidth() {
        return screenWidth;
    }

    /**
     * Retrieves the screen height
     *
     * @return the screen height
     */
    static final int screenHeight() {
        return screenHeight;
    }

    /**
     * Triggers the Java memory Garbage Collector process
     */
    static final void runGc() {
        System.gc();
    }

    /**
     * Sets the current drawing color
     *
     * @param val the color value
     */
    static final void setColor(int val) {
        screenGraphics.setColor(val);
    }

    /**
     * Sets the current drawing color from its components
     *
     * @param r the red component of the color
     * @param g the green component of the color
     * @param b the blue component of the color
     */
    private static void setRgb(int r, int g, int b) {
        // Each component must be 0..255 or it spills into the next one: 255, 128, 0 gives
        // 0xFFFF8000. Graphics.setColor ignores the top byte set here.
        screenGraphics.setColor(0xff000000 | (r << 16) | (g << 8) | b);
    }

    /**
     * Sets the clip of the current drawing target
     *
     * @param x the x coordinate of the clip
     * @param y the y coordinate of the clip
     * @param w the width to clip
     * @param h the height to clip
     */
    static final void setClipOnScreen(int x, int y, int w, int h) {
        setClipOn(screenGraphics, x, y, w, h);
    }

    /**
     * Returns the x coordinate of the current clip
     */
    static final int clipX(Graphics g) {
        return g.getClipX();
    }

    /**
     * Returns the y coordinate of the current clip
     */
    static final int clipY(Graphics g) {
        return g.getClipY();
    }

    /**
     * Returns the width of the current clip
     */
    static final int clipWidth(Graphics g) {
        return g.getClipWidth();
    }

    /**
     * Returns the height of the current clip
     */
    static final int clipHeight(Graphics g) {
        return g.getClipHeight();
    }

    /**
     * Intersects the specified rectangle with the current clip.
     *
     * @param x coordinate of the clipping rectangle
     * @param y coordinate of the clipping rectangle
     * @param w width of the clipping rectangle
     * @param h height of the clipping rectangle
     */
    static final void clipTo(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    /**
     * Sets the clip to the given region
     *
     * @param x coordinate of the clipping rectangle
     * @param y coordinate of the clipping rectangle
     * @param w width of the clipping rectangle
     * @param h height of the clipping rectangle
     */
    static final void setClipOn(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Returns true if the graphics object passed is not null
     *
     * @param g the graphics object to verify
     */
    static final boolean isValid(Graphics g) {
        return (g != null);
    }

    private static void drawLineOnScreen(int x1, int y1, int x2,
            int y2) {
        // Pass the call on with the current drawing target
        drawLineOn(screenGraphics, x1, y1, x2, y2);
    }

    public static int level;
    static byte[] buffer;
    public static short[] shortBuffer;
    public static int status;
    static Graphics bufferGraphics;
    public static long lastTime;
    static long frameTime;

    final static void drawLineOn(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    final static void fillRectOnScreen(int x, int y, int width, int height) {
        fillRectOn(screenGraphics, x, y, width, height);
    }

    final static void fillRectOn(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    final static void drawRectOnScreen(int x, int y, int width, int height) {
        drawRectOn(screenGraphics, x, y, width, height);
    }

    private static void drawRectOn(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    final static void fillArcOnScreen(int x, int y, int width, int height, int startAngle, int arcAngle) {
        fillArcOn(screenGraphics, x, y, width, height, startAngle, arcAngle);
    }

    private static void fillArcOn(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    final static void drawArcOnScreen(int x, int y, int width, int height, int startAngle, int arcAngle) {
        drawArcOn(screenGraphics, x, y, width, height, startAngle, arcAngle);
    }

    private static void drawArcOn(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    final static void drawImageAt(Graphics g, Image img, int img_x, int img_y, int anchor) {
        drawImageAtFlagged(g, img, img_x, img_y, anchor, true);
    }

    final static void drawImageAtFlagged(Graphics g, Image img, int img_x, int img_y, int anchor,
            boolean xyCheck) {
        try {
            // Any exception from drawImage, such as a null image, draws nothing instead of
            // propagating.
            g.drawImage(img, img_x, img_y, anchor);
        } catch (Exception e) {
        }
    }

    final static void fillTriangleOnScreen(int x1, int y1, int x2, int y2, int x3, int y3) {
        screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    final static Image createImageFromRgb(int[] rgb, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    final static void drawRgbOn(Graphics g, int[] rgbData,
            int offset, int scanlength, int x, int y,
            int width, int height, boolean processAlpha) {
        drawRgbOnWithMode(g, rgbData, offset, scanlength, x, y, width, height, processAlpha, true, 0);
    }

    final static void drawRgbOnWithMode(Graphics g, int[] rgbData,
            int offset, int scanlength, int x, int y,
            int width, int height, boolean processAlpha, boolean invert, int trans) {
        drawRgbOnWithModeAndAlpha(g, rgbData, offset, scanlength, x, y, width, height, processAlpha, invert, trans, -1);
    }

    private static void drawRgbOnWithModeAndAlpha(Graphics g, int[] rgbData,
            int offset, int scanlength, int x, int y,
            int width, int height, boolean processAlpha, boolean invert, int trans, int alpha) {
        drawRgbOnFull(g, rgbData, offset, scanlength, x, y, width, height, processAlpha, invert, trans, alpha, true);
    }

    final static void drawRgbOnFull(Graphics g, int[] rgbData,
            int offset, int scanlength, int x, int y,
            int width, int height, boolean processAlpha, boolean alphaRemove, int trans, int alpha, boolean dither) {
        // With trans 0 the caller's array is drawn unchanged.
        if (trans != 0) {
            // transforms with bit 4 set swap width and height
            if ((trans & 4) != 0) {
                int temp = width;
                width = height;
                height = temp;
                scanlength = width;
            }
            rgbData = Sprite2.transformRgb(rgbData, width, height, trans);
        }
        g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
    }

    public final static void readImageRgb(Image im, int[] rgb, int offset,
            int scanlength, int x, int y,
            int width, int height) {
        im.getRGB(rgb, offset, scanlength, x, y, width, height);
    }

    private static Image cachedImage = null;

    /**
     * Header byte: the high nibble is t, the low three bits are f, and bit 3 selects a 16-bit
     * length over an 8-bit one. f 0 is byte[], f 1 is short[], f 2 is int[]. Any other f gives a
     * nested array whose element kind is f & 3 (0 byte, 1 short, otherwise int); t == 2 means two
     * levels, otherwise three. Example: 0x2C has t 2, a 16-bit length and f 4, so it is a
     * byte[][].
     */
    private static Object readObject(InputStream dis) {
        Object ret = null;
        try {
            int b = readByte(dis);
            int t = b >> 4;
            int f = b & 7;
            int length;
            if ((b & 8) != 0) {
                length = readShort(dis);
            } else {
                length = readByte(dis);
            }
            switch (f) {
                default: {
                    switch (f & 3) {
                        default: {
                            if (t == 2) {
                                int array[][] = new int[length][];
                                for (int i = 0; i < length; i++) {
                                    // Every element carries its own header and is read
                                    // recursively.
                                    array[i] = (int[]) readObject(dis);
                                }
                                ret = array;
                            } else {
                                int array[][][] = new int[length][][];
                                for (int i = 0; i < length; i++) {
                                    array[i] = (int[][]) readObject(dis);
                                }
                                ret = array;
                            }
                            break;
                        }
                        case 0: {
                            if (t == 2) {
                                byte array[][] = new byte[length][];
                                for (int i = 0; i < length; i++) {
                                    array[i] = (byte[]) readObject(dis);
                                }
                                ret = array;
                            } else {
                                byte array[][][] = new byte[length][][];
                                for (int i = 0; i < length; i++) {
                                    array[i] = (byte[][]) readObject(dis);
                                }
                                ret = array;
                            }
                            break;
                        }
                        case 1: {
                            if (t == 2) {
                                short array[][] = new short[length][];
                                for (int i = 0; i < length; i++) {
                                    array[i] = (short[]) readObject(dis);
                                }
                                ret = array;
                            } else {
                                short array[][][] = new short[length][][];
                                for (int i = 0; i < length; i++) {
                                    array[i] = (short[][]) readObject(dis);
                                }
                                ret = array;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 0: {
                    byte array[] = new byte[length];
                    for (int i = 0; i < length; i++) {
                        array[i] = (byte) readByte(dis);
                    }
                    ret = array;
                    break;
                }
                case 1: {
                    short array[] = new short[length];
                    if (t == 0) {
                        for (int i = 0; i < length; i++) {
                            array[i] = (byte) readByte(dis);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            array[i] = (short) readShort(dis);
                        }
                    }
                    ret = array;
                    break;
                }
                case 2: {
                    int array[] = new int[length];
                    if (t == 0) {
                        for (int i = 0; i < length; i++) {
                            // With t 0 or 1 the values are sign-extended from narrower stored
                            // widths.
                            array[i] = (byte) readByte(dis);
                        }
                    } else if (t == 1) {
                        for (int i = 0; i < length; i++) {
                            array[i] = (short) readShort(dis);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            array[i] = readInt(dis);
                        }
                    }
                    ret = array;
                    break;
                }
            }
        } catch (Exception e) {
        }
        // ret is only set once an array is complete, so any exception inside this level returns
        // null.
        return ret;
    }

    private static int readByte(InputStream dis) throws Exception {
        int b = dis.read();
        if (b >= 0) {
            bytesRead++;
        }
        return b;
    }

    private static int readShort(InputStream dis) throws Exception {
        // Little-endian and unsigned: bytes 0x34, 0x12 give 0x1234, and callers cast to short to
        // get the sign.
        return (readByte(dis) & 0xff) | ((readByte(dis) & 0xff) << 8);
    }

    private static int readInt(InputStream dis) throws Exception {
        return (readByte(dis) & 0xff) | ((readByte(dis) & 0xff) << 8) | ((readByte(dis) & 0xff) << 16) | ((readByte(dis) & 0xff) << 24);
    }

    private static int readFully(InputStream dis, byte buf[], int ptr, int length) {
        int ofs = length;
        int amt = 0;
        try {
            while (ofs > 0) {
                amt = dis.read(buf, ptr, ofs);
                ofs -= amt;
                ptr += amt;
            }
        } catch (Exception e) {
        }
        // Counts the full requested length, whatever the loop actually read.
        bytesRead += length;
        return length;
    }

    private static String languageCode0 = "EN";
    private static String languageCode1 = "DE";
    private static String languageCode2 = "FR";
    private static String languageCode3 = "IT";
    private static String languageCode4 = "ES";
    private static String languageCode5 = "BR";
    private static String languageCode6 = "PT";
    private static String languageCode7 = "JP";
    private static String languageCode8 = "CN";
    private static String languageCode9 = "KR";
    private static String languageCode10 = "RU";
    private static String languageCode11 = "TR";
    private static String languageCode12 = "PL";
    private static String languageCode13 = "CZ";
    private static String languageCode14 = "NL";

    private static String getLanguageCode(int i) {
        switch (i) {
            case 0:
                return languageCode0;
            case 1:
                return languageCode1;
            case 2:
                return languageCode2;
            case 3:
                return languageCode3;
            case 4:
                return languageCode4;
            case 5:
                return languageCode5;
            case 6:
                return languageCode6;
            case 7:
                return languageCode7;
            case 8:
                return languageCode8;
            case 9:
                return languageCode9;
            case 10:
                return languageCode10;

            case 11:
                return languageCode11;
            case 12:
                return languageCode12;
            case 13:
                return languageCode13;
            case 14:
                return languageCode14;
        }
        // Indices outside 0 to 14 give null.
        return null;
    }

    private static final int MAX_ENTRIES = 32;
    private static int[] entrySlot;
    private static byte[][] stringTableData;
    private static int[][] stringOffsets;
    static int stringCount[];

    private static void loadEntry(String file, int entry) {
        // The clear has to run first: it does nothing until the tables exist, and they are created
        // below just before readEntry writes into them.
        clearEntry(entry);
        openEntryByName(file);
        seekEntry(entry);
        if (entrySlot == null) {
            entrySlot = new int[MAX_ENTRIES];
            for (int i = 0; i < MAX_ENTRIES; i++) {
                // -1 marks an entry with no slot loaded.
                entrySlot[i] = -1;
            }
            stringTableData = new byte[MAX_ENTRIES][];
            stringOffsets = new int[MAX_ENTRIES][];
            stringCount = new int[MAX_ENTRIES];
        }
        entrySlot[entry] = readEntry(entryStream);
        resetEntries();
    }

    private static void reloadEntry(String file, int entry) {
        // Does nothing until loadEntry has created the tables. The old slot is not cleared;
        // readEntry overwrites it.
        if (entrySlot == null || stringTableData == null) {
            return;
        }
        openEntryByName(file);
        seekEntry(entry);
        entrySlot[entry] = readEntry(entryStream);
        resetEntries();
    }

    private static int readEntry(InputStream dis) {
        int slot = 0;
        try {
            // The slot comes from the stream, not from the caller, and it is what loadEntry stores
            // in entrySlot.
            slot = readByte(dis);
            stringCount[slot] = readInt(dis);
            // The 2048 cap matches the 11-bit string index in lookupString.
            if (stringCount[slot] > 2048) {
                stringCount[slot] = 2048;
            }
            // Entry 0 stays 0, so string s spans offsets[s] up to offsets[s + 1], and the last
            // offset is the data size. Example: count 2 with offsets 0, 5, 9 gives 9 bytes, and
            // string 1 is bytes 5 to 8.
            stringOffsets[slot] = new int[stringCount[slot] + 1];
            for (int i = 1; i < stringCount[slot] + 1; i++) {
                stringOffsets[slot][i] = readInt(dis);
            }
            stringTableData[slot] = new byte[stringOffsets[slot][stringCount[slot]]];
            readFully(dis, stringTableData[slot], 0, stringTableData[slot].length);
        } catch (Exception e) {
        }
        return slot;
    }

    private static void loadEntryAt(String file, int entry) {
        loadEntry(file, entry);
    }

    private static void refreshEntry(String file, int entry) {
        reloadEntry(file, entry);
    }

    static String charsetName;

    private static void setCharsetName(String charsetName) {
        GameCanvas.charsetName = charsetName;
    }

    private static String decodeUtf8(byte[] data, int offset, int length) {
        // Every decoded char consumes at least one input byte, so length chars is always enough
        // room.
        char[] decoded = new char[length]; // may not be correct UTF-8, but it won't be longer than the string
        int output = 0;
        for (int i = offset, stop = offset + length; i < stop;) {
            if ((data[i] & 0x80) == 0) {
                decoded[output++] = (char) data[i++];
            } else if ((data[i] & 0xE0) == 0xE0 && i + 2 < stop && (data[i + 1] & 0xC0) == 0x80 && (data[i + 2] & 0xC0) == 0x80) {
                decoded[output++] = (char) (((data[i] & 0x0F) << 12) | ((data[i + 1] & 0x3F) << 6) | (data[i + 2] & 0x3F));
                i += 3;
            } else if ((data[i] & 0xC0) == 0xC0 && i + 1 < stop && (data[i + 1] & 0xC0) == 0x80) {
                decoded[output++] = (char) (((data[i] & 0x1F) << 6) | (data[i + 1] & 0x3F));
                i += 2;
            } else {
                // A lone continuation byte, a four-byte lead or a sequence cut off at the end
                // discards the whole string, not just that character.
                return ""; // invalid UTF-8
            }
        }
        return new String(decoded, 0, output);
    }

    static String lookupString(int s) {
        // The top bits pick the slot and the low 11 bits pick the string. Example: (3 << 11) | 5 =
        // 6149 gives slot 3, string 5.
        int id = s >> 11;
        s = s & 0x7ff;
        try {
            int stringLength = stringOffsets[id][s + 1] - stringOffsets[id][s];
            if (stringLength == 0) {
                return null;
            }
            if (!charsetName.equals("UTF-8")) {
                return new String(stringTableData[id], stringOffsets[id][s], stringLength, charsetName);
            }
            return decodeUtf8(stringTableData[id], stringOffsets[id][s], stringLength);
        } catch (Exception e) {
            return null;
        }
    }

    private static void clearEntry(int entry) {
        if (entrySlot == null) {
            return;
        }
        int slot = entrySlot[entry];
        if (slot == -1) {
            return;
        }
        stringOffsets[slot] = null;
        stringTableData[slot] = null;
        stringCount[slot] = 0;
        entrySlot[entry] = -1;
    }

    private static String formatWithOneArg(String s, String arg0) {
        return formatWithArgs(s, new String[]{arg0});
    }

    /**
     * Replaces %s0 to %s9 with arg[digit]; any other % is copied unchanged. Example: "%s0 of %s1"
     * with {"3", "5"} gives "3 of 5". A digit beyond arg's length throws.
     */
    private static String formatWithArgs(String s, String[] arg) {
        String ret = "";
        int nextStart = 0;

        int start = s.indexOf('%');
        if (start < 0) {
            return s;
        }
        for (int last = 0;;) {
            nextStart = -1;
            start = s.indexOf('%', start);
            // A % as the last character is copied as text.
            if (start < 0 || start == s.length() - 1) {
                ret += s.substring(last);
                break;
            }
            char c = s.charAt(start + 1);
            if (c == 's') {
                int argIndex = -1;
                if (start + 2 < s.length()) {
                    c = s.charAt(start + 2);
                    argIndex = c - '0';
                }

                if (argIndex < 0 || argIndex > 9) {
                    nextStart = ++start;
                } else {
                    ret += s.substring(last, start);
                    ret += arg[argIndex];
                    last = start + 3;
                    nextStart = last;
                }
            } else {
                nextStart = ++start;
            }

            if (nextStart < 0) {
                break;
            }
            start = nextStart;
        }
        return ret;
    }

    private static RecordStore recordStore;

    private static byte[] readFirstRecord(String name) {
        byte[] data = null;
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                // Only record 1 is used. The store is created if it does not exist, so a fresh
                // store returns null.
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            data = null;
        }
        closeStore();
        return data;
    }

    private static void closeStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        recordStore = null;
    }

    private static byte[] readRecord(String name) {
        return readFirstRecord(name);
    }

    private static void openStore(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    private static void writeRecord(String recordStoreName, byte[] data) {
        writeRecordRange(recordStoreName, data, 0, data.length);
    }

    private static void writeRecordRange(String recordStoreName, byte[] data, int offset, int length) {
        try {
            openStore(recordStoreName);
            if (recordStore.getNumRecords() > 0) {
                // Overwrites record 1 once it exists; otherwise the first add creates it. Failures
                // are ignored, and the store is closed either way.
                recordStore.setRecord(1, data, offset, length);
            } else {
                recordStore.addRecord(data, offset, length);
            }
        } catch (RecordStoreException e) {
        }
        closeStore();
    }

    private static int fillColor;
    private static int[] fillPattern;

    public static void setFillColor(int c) {
        // The first call always fills the pattern, even for colour 0, since fillPattern starts as
        // null.
        if (c == fillColor && fillPattern != null) {
            return;
        }
        fillColor = c;
        if (fillPattern == null) {
            fillPattern = new int[256];
        }
        for (int i = 256; i > 0;) {
            fillPattern[--i] = c;
        }
    }

    public static void paintTiledFill(Graphics g, int x, int y, int width,
            int height) {
        int nativeX = clipX(g);
        int nativeY = clipY(g);
        int nativeWidth = clipWidth(g);
        int nativeHeight = clipHeight(g);
        // Intersects the rectangle with the current clip. Example: a rect at x 10, width 100 under
        // a clip of 0 to 50 gives safeX 10 and safeWidth 40. setFillColor must have run first so
        // fillPattern exists.
        int safeX = (x > nativeX) ? x : nativeX;
        int safeY = (y > nativeY) ? y : nativeY;
        int safeWidth = ((x + width < nativeX + nativeWidth) ? (x + width) : (nativeX + nativeWidth)) - safeX;
        int safeHeight = ((y + height < nativeY + nativeHeight) ? (y + height) : (nativeY + nativeHeight)) - safeY;

        if (safeWidth > 0 && safeHeight > 0) {
            int i;
            setClipOn(g, safeX, safeY, safeWidth, safeHeight);
            // Below 256 pixels the whole area fits in the 256-entry pattern, so one drawRGB with
            // scan width safeWidth covers it.
            if (safeWidth * safeHeight < 256) {
                drawRgbOn(g, fillPattern, 0, safeWidth, safeX, safeY, safeWidth, safeHeight, true);
            } else {
                // the clip cuts the 16x16 tiles down to the fill area
                int endWidth = safeWidth + safeX;
                int endHeight = safeHeight + safeY;
                for (i = safeX; i < endWidth; i += 16) {
                    for (int j = safeY; j < endHeight; j += 16) {
                        drawRgbOn(g, fillPattern, 0, 16, i, j, 16, 16, true);
                    }
                }
            }
            // Restores the caller's clip after the fill.
            setClipOn(g, nativeX, nativeY, nativeWidth, nativeHeight);
        }
    }

    static void drawFrame(Graphics g, int x1, int y1, int x2, int y2, int color) {
        // The top byte is the alpha, passed as both alpha arguments, and the low 24 bits are the
        // colour.
        int alpha = (color >> 24) & 255;
        color &= 16777215;
        drawGradientEdge(g, x1 + 1, y1, x1 + x2, y1, color, alpha, alpha);
        drawGradientEdge(g, x1, y1, x1, y1 + y2, color, alpha, alpha);
        drawGradientEdge(g, x1 + x2, y1 + y2, x1 + x2, y1, color, alpha, alpha);
        drawGradientEdge(g, x1 + x2 + 1, y1 + y2, x1, y1 + y2, color, alpha, alpha);
    }

    static boolean pixelsModified;

    // Spreads the red channel into green and blue; a non-negative alpha also replaces or scales the alpha channel
    private static final short[] desaturatePixels(
            short[] data,
            short[] output,
            int pixels,
            int saturation,
            int alpha,
            boolean removePink,
            boolean scaleAlpha) {
        int n = pixels;
        if (alpha < 0) {
            if (saturation <= 0) {
                while (n != 0) {
                    n--;
                    // Each index is read before it is written, so output may be the same array as
                    // data.
                    short pixel = data[n];
                    int red = ((pixel & 0xf00) >> 8) & 0xf;
                    // Alpha and red are kept, and red is copied into green and blue for a full
                    // grey.
                    output[n] = (short) ((pixel & 0xff00) | (red << 4) | red);
                }
            } else if (saturation < 255) {
                while (n != 0) {
                    n--;
                    short pixel = data[n];
                    int red = ((pixel & 0xf00) >> 8) & 0xf;
                    // Moves green and blue toward red by saturation/256. Example: red 8, green 4,
                    // saturation 128 gives 8 + (-4 * 128 >> 8) = 6.
                    int green = (red + (((((pixel & 0xf0) >> 4) & 0xf) - red) * saturation >> 8)) & 0xf;
                    int blue = (red + (((pixel & 0xf) - red) * saturation >> 8)) & 0xf;
                    output[n] = (short) ((pixel & 0xff00) | (green << 4) | blue);
                }
            } else {
                // Returns the input array itself rather than output, and pixelsModified is left as
                // it was.
                output = data;
            }
        } else {
            pixelsModified = true;
            if (scaleAlpha) {
                while (n != 0) {
                    n--;
                    int red = ((data[n] & 0xf00) >> 8) & 0xf;
                    // Same scaling as tintPixels: alpha nibble 15 with alpha 128 gives 7.
                    int alphaBits = ((((data[n] >> 12) & 0xf) * alpha) >> 8) & 0xf;
                    output[n] = (short) ((alphaBits << 12) | (red << 8) | (red << 4) | red);
                }
            } else if (removePink) {
                // Keeps only the top four bits of the 8-bit alpha as the new alpha nibble.
                // Example: alpha 0xA7 gives 0xA000.
                int alphaBits = (alpha << 8) & 0xf000;
                while (n != 0) {
                    n--;
                    short pixel = data[n];
                    // Only the red and blue nibbles are tested, so any pixel with red 15 and blue
                    // 15 becomes fully transparent whatever its green and alpha.
                    if ((pixel & 0xf0f) != 0xf0f) {
                        int red = (pixel >> 8) & 0xf;
                        output[n] = (short) (alphaBits | (red << 8) | (red << 4) | red);
                    } else {
                        output[n] = 0;
                    }
                }
            } else {
                int alphaBits = (alpha << 8) & 0xf000;
                while (n != 0) {
                    n--;
                    int red = (data[n] >> 8) & 0xf;
                    output[n] = (short) (alphaBits | (red << 8) | (red << 4) | red);
                }
            }
        }
        return output;
    }

    private static final short[] tintPixels(
            short[] data,
            short[] output,
            int pixels,
            int intensity,
            boolean removePink,
            boolean scaleAlpha) {

        // Clamp
        intensity = intensity < 0 ? 0 : intensity > 255 ? 255 : intensity;

        // Pre truncate intensities
        int i = intensity & 0xFF;

        if (scaleAlpha) {
            while (pixels > 0) {
                int alphaNibble = (data[--pixels] >> 12) & 0xf;
                // Scales the existing alpha nibble by intensity/256 and keeps the colour bits.
                // Even intensity 255 lowers alpha 15 to 14, because 15 * 255 >> 8 = 14.
                output[pixels] = (short) ((data[pixels] & 0xfff) | ((((alphaNibble * i) >> 8) & 0xf) << 12));
            }
        } else if (removePink) {
            int ii = i << 8;
            // clear pink pixels
            int x = 0x0f0f;
            while (pixels > 0) {
                --pixels;
                // Unlike desaturatePixels, green must be 0 as well, and only alpha is ignored:
                // 0x0f0f matches but 0x0fff does not.
                if ((data[pixels] & 0xfff) != x) {
                    output[pixels] = (short) ((data[pixels] & 0xfff) | (ii & 0xf000));
                } else {
                    output[pixels] = 0;
                }
            }
        } else {
            int ii = i << 8;
            while (pixels > 0) {
                // The index on the left is evaluated before the right side, so data[pixels]
                // already uses the decremented value and each pixel maps to itself.
                output[--pixels] = (short) ((data[pixels] & 0xfff) | (ii & 0xf000));
            }
        }
        pixelsModified = true;
        return output;
    }

    static boolean stateFlag;
    public static boolean statusFlag;
    static byte[] byteData;
    public static int stateCode;
    public static int stateIndex;
    public static int stateCount;
    private static Hashtable resourceTable;
    private static int activeEffects;
    private static int[][] effectParams;
    static boolean dirty;
    static int srcWidth;
    static int srcHeight;
    private static int enabledBits;
    private static int offscreenHeight;

    /**
     * Scales the source pixels by the given percentages and draws them in blocks of
     * as many rows as fit into the target buffer.
     */
    private static final short[] applyZoomEffect(Graphics targetGraphics,
            short[] pixels, short[] extendedPixels,
            int offsetX, int offsetY,
            int sourceWidth, int sourceHeight,
            int scaleXPercent, int scaleYPercent,
            int alphaLevel,
            boolean isRGB, boolean scaleAlpha)
    {
        int extendedLength = pixels.length;
        int extendedIndex = 0;

        // Output size is rounded up. Example: 150% of 7 gives 1050/100 = 10, remainder 50, so 11
        // columns.
        int width = scaleXPercent * sourceWidth / 100 + (scaleXPercent * sourceWidth % 100 != 0 ? 1 : 0);
        int height = scaleYPercent * sourceHeight / 100 + (scaleYPercent * sourceHeight % 100 != 0 ? 1 : 0);
        if (width <= 0 || height <= 0)
        {
            return null;
        }

        int blockRows;
        // extendedPixels holds as many whole output rows as fit. Each full batch is drawn and the
        // buffer is reused, so it must hold at least one row or nothing is drawn.
        if ((blockRows = extendedPixels.length / width) <= 0)
        {
            return null;
        }

        int remaining = blockRows;
        int currentOutputY = offsetY;

        int xRatio = divideFixed(sourceWidth << 8, width << 8);
        int yRatio = divideFixed(sourceHeight << 8, height << 8);

/* Alpha nibble for the uniform alpha branches */
        int alphaBits = (alphaLevel << 8) & 0xF000;

        // A negative alphaLevel (the scale table default is -1) copies pixels unchanged and keeps
        // the caller's isRGB for drawing.
        if (alphaLevel < 0)
        {
            int yFixed = 0;
            for (int y = 0; y < height; y++)
            {
                // Positions are read with >> 8, so the steps from fixedStep are treated as 8.8
                // fixed point.
                int sourceRowOffset = sourceWidth * (yFixed >> 8);

                int xFixed = 0;
                for (int x = 0; x < width; x++)
                {
                    int sourceIndex;
                    // The bound is the whole pixels array, not sourceWidth*sourceHeight. Reads
                    // past its end produce transparent 0 pixels.
                    if ((sourceIndex = sourceRowOffset + (xFixed >> 8)) < extendedLength)
                    {
                        extendedPixels[extendedIndex++] = pixels[sourceIndex];
                    }
                    else
                    {
                        extendedPixels[extendedIndex++] = 0;
                    }
                    xFixed += xRatio;
                }

                yFixed += yRatio;

                if (--remaining == 0)  // draw the buffer once it is full
                {
                    drawPixelBlock(targetGraphics, extendedPixels, 0, width, offsetX, currentOutputY, width, blockRows, isRGB);
                    remaining = blockRows;  // reset row counter
                    currentOutputY += blockRows;   // advance destination y
                    extendedIndex = 0;  // reset buffer pointer
                }
            }
        }
/* Uniform alpha, every pixel kept */
        else if (!scaleAlpha && !isRGB)
        {
            // isRGB is forced true here so the final partial batch below is also drawn with
            // transparency.
            isRGB = true;
            int yFixed = 0;
            int sourceRowOffset = 0;
            for (int y = 0; y < height; y++)
            {
                sourceRowOffset = sourceWidth * (yFixed >> 8);
                int xFixed = 0;
                for (int x = 0; x < width; x++)
                {
                    int sourceIndex;
                    if ((sourceIndex = sourceRowOffset + (xFixed >> 8)) < extendedLength)
                    {
                        extendedPixels[extendedIndex++] = (short) (alphaBits | (pixels[sourceIndex] & 0xFFF));
                    }
                    else
                    {
                        extendedPixels[extendedIndex++] = 0;
                    }
                    xFixed += xRatio;
                }

                yFixed += yRatio;

                if (--remaining == 0)  // draw the buffer once it is full
                {
                    drawPixelBlock(targetGraphics, extendedPixels, 0, width, offsetX, currentOutputY, width, blockRows, true);
                    remaining = blockRows;  // reset row counter
                    currentOutputY += blockRows;   // advance destination y
                    extendedIndex = 0;  // reset buffer pointer
                }
            }
        }
/* Uniform alpha, pixels of the 0xF0F key color become transparent */
        else if (!scaleAlpha && isRGB)
        {
            isRGB = true;
            int yFixed = 0;
            int sourceRowOffset = 0;
            for (int y = 0; y < height; y++)
            {
                sourceRowOffset = sourceWidth * (yFixed >> 8);
                int xFixed = 0;
                for (int x = 0; x < width; x++)
                {
                    int sourceIndex;
                    if ((sourceIndex = sourceRowOffset + (xFixed >> 8)) < extendedLength)
                    {
                        int color;
                        // 0xF0F in the low 12 bits is treated as a key colour and becomes fully
                        // transparent.
                        if ((color = pixels[sourceIndex] & 0x0FFF) != 0xF0F)
                        {
                            extendedPixels[extendedIndex++] = (short) (alphaBits | color);
                        }
                        else
                        {
                            extendedPixels[extendedIndex++] = 0;
                        }
                    }
                    else
                    {
                        extendedPixels[extendedIndex++] = 0;
                    }
                    xFixed += xRatio;
                }

                yFixed += yRatio;

                if (--remaining == 0)  // draw the buffer once it is full
                {
                    drawPixelBlock(targetGraphics, extendedPixels, 0, width, offsetX, currentOutputY, width, blockRows, true);
                    remaining = blockRows;  // reset row counter
                    currentOutputY += blockRows;   // advance destination y
                    extendedIndex = 0;  // reset buffer pointer
                }
            }
        }
        else // scale each pixel's own alpha
        {
            isRGB = true;
            int yFixed = 0;
            int sourceRowOffset = 0;
            for (int y = 0; y < height; y++)
            {
                sourceRowOffset = sourceWidth * (yFixed >> 8);
                int xFixed = 0;
                for (int x = 0; x < width; x++)
                {
                    int sourceIndex;
                    if ((sourceIndex = sourceRowOffset + (xFixed >> 8)) < extendedLength)
                    {
                        int alphaValue;
                        // The pixel's own alpha nibble is scaled by alphaLevel/256. Example:
                        // nibble F with alphaLevel 0xFF gives 15*255 >> 8 = 14; with 0x80 it gives
                        // 7. The >> 12 sign-extends the short, and the & 0xF removes that.
                        int alphaChannel = (((alphaValue =
                                (pixels[sourceIndex] >> 12) & 0xF) * alphaLevel) >> 8);
                        alphaValue = (alphaChannel & 0xF) << 12;

                        extendedPixels[extendedIndex++] = (short) (alphaValue | (pixels[sourceIndex] & 0xFFF));
                    }
                    else
                    {
                        extendedPixels[extendedIndex++] = 0;
                    }

                    xFixed += xRatio;
                }
                yFixed += yRatio;

                if (--remaining == 0)  // draw the buffer once it is full
                {
                    drawPixelBlock(targetGraphics, extendedPixels, 0, width, offsetX, currentOutputY, width, blockRows, true);
                    remaining = blockRows;  // reset row counter
                    currentOutputY += blockRows;   // advance destination y
                    extendedIndex = 0;  // reset buffer pointer
                }
            }
        }

        // Rows left over after the last full batch are flushed here. The method always returns
        // null, having drawn its output itself.
        if (remaining != blockRows)
        {
            drawPixelBlock(targetGraphics, extendedPixels, 0, width, offsetX, currentOutputY, width, blockRows - remaining, isRGB);
        }

        return null;
    }

    /**
     * Applies the edge fade effect for an image.
     *
     * @param targetGraphics: gfx
     * @param pixels:         source
     * @param extendedPixels: target
     * @param offsetX:        x
     * @param offsetY:        y
     * @param imageWidth:     w
     * @param imageHeight:    h
     * @param scaleAlpha:     scale the fade by each pixel's own alpha
     * @return The target array
     */
    private static final short[] applyEdgeFade(Graphics targetGraphics,
            short[] pixels, short[] extendedPixels,
            int offsetX, int offsetY,
            int imageWidth, int imageHeight,
            boolean scaleAlpha)
    {
        // Middle
        int middle = effectParams[8][1] + (effectParams[8][2] >> 1);
        // Length
        int length = effectParams[8][2];

        int colorI = 0;

        // The fade color
        int color = effectParams[8][3] & 0xFFFFFF;
        // Reduces the 24-bit fade colour to 4444 by keeping the top nibble of each channel:
        // 0x00FFFFFF gives 0x0FFF. Since color was masked to 24 bits, the alpha term is always 0;
        // alpha is added per pixel below.
        int color0 =
                ((color & 0xFF000000) >> 16) & 0xF000 |
                        ((color & 0x00FF0000) >> 12) & 0x0F00 |
                        ((color & 0x0000FF00) >> 8) & 0x00F0 |
                        ((color & 0x000000FF) >> 4) & 0x000F;

        int colorAlpha = 0x0000;
        int value = 0;


        // Draw the normal image!
        drawPixelBlock(targetGraphics, pixels, 0, imageWidth, offsetX, offsetY, imageWidth, imageHeight, true);

        if (!scaleAlpha)
        {
            for (int y = 0; y < imageHeight; y++)
            {
                for (int x = 0; x < imageWidth; x++)
                {
                    value = 0;
                    if (x > effectParams[8][1] && x < effectParams[8][1] + effectParams[8][2])
                    {
                        // Fully transparent pixels and pure black pixels get no fade.
                        if ((pixels[colorI] & 0xF000) != 0 && (pixels[colorI] & 0x0FFF) != 0)
                        {
                            // Alpha peaks at the middle of the band and falls linearly toward its
                            // ends. Example: length 40 at 10 pixels from the middle gives 255 -
                            // 2560/20 = 127. The strict bounds leave the band empty for length
                            // below 2, so length >> 1 is never 0 here.
                            value = 255 - (((x < middle) ? (-(x - middle)) : (x - middle)) << 8) / (length >> 1);
                        }
                    }

                    // Set the color: the top nibble of value becomes the alpha nibble.
                    colorAlpha = value << 8;

                    extendedPixels[colorI] = (short) (colorAlpha & 0xF000 | color0);
                    colorI++;
                }
            }

        }
        else
        {
            for (int y = 0; y < imageHeight; y++)
            {
                for (int x = 0; x < imageWidth; x++)
                {
                    value = 0;
                    if (x > effectParams[8][1] && x < effectParams[8][1] + effectParams[8][2])
                    {
                        if ((pixels[colorI] & 0xF000) != 0 && (pixels[colorI] & 0x0FFF) != 0)
                        {
                            value = 255 - (((x < middle) ? (-(x - middle)) : (x - middle)) << 8) / (length >> 1);
                        }
                    }


                    // Here the fade is also scaled by the pixel's own alpha nibble. Example:
                    // nibble F and value 255 give 14.
                    colorAlpha = (((pixels[colorI] >> 12) & 0xF) * value >> 8) << 12;

                    extendedPixels[colorI] = (short) (colorAlpha & 0xF000 | color0);
                    colorI++;
                }
            }
        }

        dirty = true;

        return extendedPixels;
    }

    /**
     * Replaces every pixel whose top alpha bit is set by the given color.
     *
     * @param pixels:         source
     * @param extendedPixels: target
     * @param length:         length
     * @param color:          color
     * @return The target array
     */
    private static final short[] applyColorFill(short[] pixels, short[] extendedPixels, int length, int color)
    {
        // Only the low 16 bits of color are used, as a 4444 pixel. The default 0xFF000000
        // therefore becomes 0, a fully transparent fill.
        short alphaColor = (short) color;

        while (length > 0)
        {
            length--;

            // pixels[length] is a short, so it is sign-extended before the mask; the test is true
            // exactly when bit 15 is set, meaning an alpha nibble of 8 to F.
            if ((pixels[length] & 0xFF000000) != 0)
            {
                extendedPixels[length] = alphaColor;
            }
            else
            {
                extendedPixels[length] = pixels[length];
            }
        }
        // A fill whose alpha nibble is below F leaves partly transparent pixels, so dirty is
        // raised for the caller.
        if ((alphaColor & 0xF000) != 0xF000)
        {
            dirty = true;
        }

        return extendedPixels;
    }

    final static int redToGray(int color0)
    {
        // Copies the red byte into green and blue, keeping alpha and red. Example: 0x80123456
        // gives 0x80121212.
        int color =
                (color0 & 0x00ff0000) >> 16;
        color &= 0xFF;
        return (color0 & 0xFFFF0000) | (color << 8) | color;
    }

    /* draws the pixels at the given position */
    private final static void drawPixelBlock(Graphics targetGraphics, short[] pixels, int offset, int scanlength, int offsetX, int offsetY, int width, int height, boolean isRGB)
    {
        DirectUtils.getDirectGraphics(targetGraphics)
                .drawPixels(pixels,        // argb
                        isRGB,            // transparency mask
                        offset,           // offset
                        scanlength,       // scanlength in pixels
                        offsetX,          // destination x
                        offsetY,          // destination y
                        width,            // width
                        height,           // height
                        0,                // manipulation
                        4444);            // format
    }

    private static void initEffects()
    {
        activeEffects = 0;

        screenWidth = screenWidth();
        offscreenHeight = screenHeight();

        /* Allocate the memory for the table for each effect */
        effectParams = new int[13][];

        effectParams[7] = new int[3];
        resetEffect(7);

        // Edge fade effect
        effectParams[8] = new int[6];
        resetEffect(8);

        effectParams[10] = new int[2];
        resetEffect(10);

        // Scale effect
        effectParams[11] = new int[5];
        resetEffect(11);

        // Color fill effect
        effectParams[12] = new int[1];
        resetEffect(12);

        /* get the memory for an off screen image when needed */
        if (useOffscreen)
        {
            // The offscreen buffer is sized once to the screen; it is not resized later.
            offscreenImage = Image.createImage(screenWidth, offscreenHeight);
            offscreenGraphics = offscreenImage.getGraphics();
        }

        enabledBits = 0;
        initialized = true;
    }

    private static void resetEffect(int i)
    {
        switch (i)
        {
            case 0:
                return;

            case 1:
                return;

            case 7:
                effectParams[i][1] =
                        effectParams[i][0] = -1;
                effectParams[i][2] = 0x0000;
                return;

            case 8: // edge fade
                // Entry 1 is the first column of the fade band, entry 2 its width and entry 3 its
                // RGB colour.
                effectParams[i][1] = 0;
                effectParams[i][2] = 40;
                effectParams[i][3] = 0x00FFFFFF;
                effectParams[i][4] = 0;
                effectParams[i][5] = 8;
                effectParams[i][0] = -1;
                return;

            case 9:
                return;

            case 10:
                effectParams[i][1] = 0xFF;
                effectParams[i][0] = -1;
                return;

            case 11: // scale
                effectParams[i][1] = 100;
                effectParams[i][2] = -1;
                effectParams[i][0] = -1;
                effectParams[i][3] = 100;
                effectParams[i][4] = 100;
                return;

            case 12:  // color fill
                effectParams[i][0] = 0xFF000000;
                return;

            default:
        }
    }

    private static void setEnabledBit(int bit)
    {
        enabledBits |= (1 << bit);
    }

    private static void clearEnabledBit(int bit)
    {
        enabledBits &= ~(1 << bit);
    }

    private static boolean hasActiveEffects()
    {
        // True while any effect 0..4 is enabled or busyMask is non-zero.
        return !((busyMask == 0) && (enabledBits == 0));
    }


    final static void enableEffect(int i)
    {
        setEffect(i, false);
    }


    /**
     * Turns the given effect on. Effects 0 to 4 are also marked in the enabled
     * bits. The second parameter resets the effect parameters as well.
     */
    private static void setEffect(int i, boolean resetParams)
    {
        activeEffects |= (1 << i);

        // 31 masks effects 0..4, so only those are mirrored in enabledBits and counted by
        // hasActiveEffects.
        if (((1 << i) & 31) != 0)
        {
            /* Set the corresponding bit */
            setEnabledBit(i);
        }

        if (resetParams)
        {
            // Reset the values
            resetEffect(i);
        }
    }


    final static void disableEffect(int i)
    {
        clearEffect(i, false);
    }

    /**
     * Turns the given effect off. The second parameter resets the effect parameters as well.
     */
    private static void clearEffect(int i, boolean resetParams)
    {
        activeEffects &= ~(1 << i);

        if (((1 << i) & 31) != 0)
        {
            // Unset the bit mask
            clearEnabledBit(i);
        }

        if (resetParams)
        {
            resetEffect(i);
        }
    }

    final static boolean isEffectEnabled(int i)
    {
        return 0 != (activeEffects & (1 << i));
    }

    final static int getEnabledMask()
    {
        // 0x1DE0 selects effects 5, 6, 7, 8, 10, 11 and 12, the ones applyEffectChain handles.
        return activeEffects & 0x1DE0;
    }


    /**
     * Stores a value for a given effect in its effect table.
     */
    private static void setEffectParam(int effect, int entry, int value)
    {
        effectParams[effect][entry] = value;
    }


    final static int getEffectParam(int effect, int entry)
    {
        return effectParams[effect][entry];
    }

    /**
     * This returns the scale x percent value.
     */
    static final int getScaleX()
    {
        int value;
        // A uniform scale other than 100 in entry 1 overrides the per-axis value in entry 3.
        if ((value = getEffectParam(11, 1)) != 100)
        {
            return value;
        }
        return getEffectParam(11, 3);
    }

    /**
     * This returns the scale y percent value.
     */
    final static int getScaleY()
    {
        int value;
        // A uniform scale other than 100 in entry 1 overrides the per-axis value in entry 4.
        if ((value = getEffectParam(11, 1)) != 100)
        {
            return value;
        }
        return getEffectParam(11, 4);
    }

    final static void setScale(int value)
    {
        // Writes the uniform and both per-axis entries so getScaleX and getScaleY agree.
        setEffectParam(11, 1, value);
        setEffectParam(11, 3, value);
        setEffectParam(11, 4, value);
    }


    private final static boolean resolveBoolFlag(boolean v, int value)
    {
        // 1 forces false and 2 forces true. Any other value, including the default -1, keeps the
        // caller's flag.
        if (value == 1)
        {
            return false;
        }
        else if (value == 2)
        {
            return true;
        }
        else
        {
            return v;
        }
    }


    final static short[] applyEffectToImage(Graphics targetGraphics, Image image, int offsetX, int offsetY, int imageWidth, int imageHeight, int spriteMirrorState, boolean drawWithRGB, boolean scaleAlpha)
    {
        short[] pixels = Sprite2.newBuffer(null);
        Image canvasImage;
        Graphics canvasGraphics;
        // Type 0 creates a fully transparent ARGB image, so areas the image leaves uncovered read
        // back as alpha 0.
        canvasGraphics = (canvasImage = DirectUtils.createImage(imageWidth, imageHeight, 0)).getGraphics();
        canvasGraphics.drawImage(image, 0, 0, 0);
        DirectGraphics canvasPixels = DirectUtils.getDirectGraphics(canvasImage.getGraphics());
        // Pixels are read as 4444, the same format drawPixelBlock writes.
        canvasPixels.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight, 4444);

        return applyEffectChain(targetGraphics, pixels, offsetX, offsetY, imageWidth, imageHeight, spriteMirrorState, drawWithRGB, scaleAlpha);
    }

    final static short[] applyEffectChain(Graphics targetGraphics,
            short[] pixels,
            int offsetX, int offsetY,
            int imageWidth, int imageHeight,
            int spriteMirrorState,
            boolean drawWithRGB, boolean scaleAlphaDefault)
    {
        short[] sourceData = pixels;

        /* Remember the image's dimension */
        srcWidth = imageWidth;
        srcHeight = imageHeight;

        // dirty starts as the caller's RGB flag; the fade and colour fill effects may raise it.
        dirty = drawWithRGB;

        /* Check if the pixels must be transformed first */
        if ((activeEffects & 0x1D80) != 0)
        {
            // Bit 0x4 of the mirror state swaps the axes, so width and height are exchanged before
            // the transform.
            if ((spriteMirrorState & 0x4) != 0)
            {
                srcWidth = imageHeight;
                srcHeight = imageWidth;
                imageWidth = srcWidth;
                imageHeight = srcHeight;
            }
            sourceData = Sprite2.transform(pixels,
                    imageWidth, imageHeight, spriteMirrorState);
        }

        short[] targetData = Sprite2.copy(sourceData, imageWidth, imageHeight);

        // Only one effect is applied per call. Precedence is 11, 10, 7, 8, then 12. Effects 5 and
        // 6 fall through to null.
        if ((activeEffects & 0x800) != 0)
        {   // Scale effect
            boolean scaleAlpha = resolveBoolFlag(scaleAlphaDefault, effectParams[11][0]);
            // At 100% with no alpha level, the transformed source is returned without being drawn.
            if (getScaleX() == 100 && getScaleY() == 100 && effectParams[11][2] == -1)
            {
                return sourceData;
            }

            return applyZoomEffect(targetGraphics, sourceData, targetData,
                    offsetX, offsetY, imageWidth, imageHeight,
                    getScaleX(), getScaleY(),
                    effectParams[11][2], drawWithRGB, scaleAlpha);

        }
        else
        {
            if ((activeEffects & 0x400) != 0)
            {
                boolean scaleAlpha = resolveBoolFlag(scaleAlphaDefault, effectParams[10][0]);
                return tintPixels(sourceData, targetData, imageWidth * imageHeight, effectParams[10][1], drawWithRGB, scaleAlpha);

            }
            else
            {
                if ((activeEffects & 0x80) != 0)
                {
                    boolean scaleAlpha = resolveBoolFlag(scaleAlphaDefault, effectParams[7][0]);
                    return desaturatePixels(sourceData, targetData, imageWidth * imageHeight, effectParams[7][2], effectParams[7][1], drawWithRGB, scaleAlpha);

                }
                else
                {
                    if ((activeEffects & 0x100) != 0)
                    {   // Edge fade effect

                        boolean scaleAlpha = resolveBoolFlag(scaleAlphaDefault, effectParams[8][0]);
                        return applyEdgeFade(targetGraphics, sourceData, targetData,
                                offsetX, offsetY, imageWidth, imageHeight, scaleAlpha);

                    }
                    else
                    {
                        if ((activeEffects & 0x20) != 0)
                        {   // nothing is drawn here for this effect

                        }
                        else
                        {
                            if ((activeEffects & 0x40) != 0)
                            {
                                // nothing is drawn here for this effect
                            }
                            else
                            {
                                if ((activeEffects & 0x1000) != 0)
                                {   // color fill effect
                                    return applyColorFill(sourceData, targetData, imageWidth * imageHeight, effectParams[12][0]);
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }


    /**
     * Fills a rectangle with a gradient between two colors, one line at a time.
     * The colors have to be RGB values.
     *
     * @param offsetX, offsetY: position of upper-left corner of rectangle
     * @param width,height:       width and height of the rectangle
     * @param color0,color1:    beginning and ending color of the gradient
     * @param dir:            fill direction of the gradient.
     * <b>4 directions exist:</b>
     * <ol>
     * <li> 4: horizontal fill beginning with the right
     * <li> 8: horizontal fill beginning with the left
     * <li> 16: vertical fill beginning from the bottom
     * <li> 32: vertical fill beginning from the top
     * </ol>
     */
    public static void fillGradientRect(int offsetX, int offsetY, int width, int height, int color0, int color1, int dir)
    {
        // The colors from the first color
        int r0, g0, b0;
        // The colors from the last color
        int r1, g1, b1;
        // The color steps
        int rB, gB, bB;
        // The current color (fixed 16 point)
        int rC, gC, bC;
        // Save the endpoints for x and y
        int endX, endY;


        /* Get the RGB values of both colors */
        r0 = (color0 >> 16) & 0xFF;
        g0 = (color0 >> 8) & 0xFF;
        b0 = (color0 >> 0) & 0xFF;
        r1 = (color1 >> 16) & 0xFF;
        g1 = (color1 >> 8) & 0xFF;
        b1 = (color1 >> 0) & 0xFF;

        /* Calculate the color difference values */
        rB = r1 - r0;
        gB = g1 - g0;
        bB = b1 - b0;

        // Set the start color (shifted to 16.16 fixed point)
        rC = r0 << 16;
        gC = g0 << 16;
        bC = b0 << 16;

        endX = offsetX + width - 1;
        endY = offsetY + height - 1;


        /* Check the direction*/
        if (dir == 4)
        { /* Horizontal fill beginning with the right side of the rectangle */

            // Calculate the color step per line
            rB = (rB << 16) / (endX - offsetX);
            gB = (gB << 16) / (endX - offsetX);
            bB = (bB << 16) / (endX - offsetX);

            // color0 starts at the right-hand column and truncation keeps the last column at or
            // just short of color1.
            for (int x = endX; x >= offsetX; x--)
            {
                /* Set the color */
                setRgb(rC >> 16, gC >> 16, bC >> 16);
                drawLineOnScreen(x, offsetY, x, endY);

                /* Advance the color */
                rC += rB;
                gC += gB;
                bC += bB;
            }
        }
        else if (dir == 8)
        {

            rB = (rB << 16) / (endX - offsetX);
            gB = (gB << 16) / (endX - offsetX);
            bB = (bB << 16) / (endX - offsetX);

            // Draw the gradient line!
            for (int x = offsetX; x <= endX; x++)
            {
                /* Set the color */
                setRgb(rC >> 16, gC >> 16, bC >> 16);
                drawLineOnScreen(x, offsetY, x, endY);

                /* Advance the color */
                rC += rB;
                gC += gB;
                bC += bB;
            }
        }
        else if (dir == 16)
        {/* Vertical fill from the bottom to the top of the rectangle */

            // Calculate the color step per line
            rB = (rB << 16) / (endY - offsetY);
            gB = (gB << 16) / (endY - offsetY);
            bB = (bB << 16) / (endY - offsetY);

            // Draw the gradient line!
            for (int y = endY; y >= offsetY; y--)
            {
                /* Set the color */
                setRgb(rC >> 16, gC >> 16, bC >> 16);
                drawLineOnScreen(offsetX, y, endX, y);
                rC += rB;
                gC += gB;
                bC += bB;
            }
        }
        else if (dir == 32)
        {
            rB = (rB << 16) / (endY - offsetY);
            gB = (gB << 16) / (endY - offsetY);
            bB = (bB << 16) / (endY - offsetY);

            // Draw the gradient line!
            for (int y = offsetY; y <= endY; y++)
            {

                // Set the color
                setRgb(rC >> 16, gC >> 16, bC >> 16);
                drawLineOnScreen(offsetX, y, endX, y);

                // Advance the color
                rC += rB;
                gC += gB;
                bC += bB;
            }
        }
    }


    /**
     * Draws a DDA edge line. This is a smoothly rendered line with antialiased borders,
     * its alpha going from c0 to c1.
     */
    private static void drawGradientEdge(Graphics targetGraphics, int xf, int yf, int xt, int yt, int c0, int c1, int rgb)
    {
        // Some values
        int vx, vy;
        int cI, cS;
        int cr;
        int yC, xC;
        int sX, sY;

        // The y flag
        boolean isYDominant = false;


        /* Get the direction */
        vx = xt - xf;
        vy = yt - yf;


        // Ties go to the y branch. A zero-length edge (vx = vy = 0) therefore takes that path with
        // vy = 0 and draws nothing.
        if (((vx < 0) ? (-vx) : vx) > ((vy < 0) ? (-vy) : vy))
        {
            // X
            isYDominant = false;

            /* Swap so that the start point has the smaller x */
            if (xt < xf)
            {

                // yC serves as the swap temporary. The colours are swapped along with the end
                // points so c0 always stays at the drawn start.
                yC = xf;
                xf = xt;
                xt = yC;

                yC = yf;
                yf = yt;
                yt = yC;

                yC = c0;
                c0 = c1;
                c1 = yC;
            }
        }
        else
        {
            // Y
            isYDominant = true;

            /* Swap so that the start point has the smaller y */
            if (yt < yf)
            {

                yC = xf;
                xf = xt;
                xt = yC;

                yC = yf;
                yf = yt;
                yt = yC;

                yC = c0;
                c0 = c1;
                c1 = yC;
            }
        }

        /* Store the direction of the edge */
        vx = xt - xf;
        vy = yt - yf;

        /* Calculate the curve */
        sX = 0;
        sY = 0;

        // Depending on the direction ...
        if (isYDominant)
        {
            // the step per y
            if (vy != 0)
            {
                sX = (vx << 16) / vy;
            }

            // Set the start values
            yC = yf;
            xC = (xf << 16) + sX * (yC - yf);

            // Start
            yf = yC;
            // Drawing starts one slope step past the start point, and the loop stops before yt, so
            // the end row is never drawn.
            xf = xC + sX;
            xt = xC;

            /* Get the last point of the curve */
            yt = yC + vy;

            // The color step
            cS = 0;
            if (vy != 0)
            {
                cS = ((c1 - c0) << 16) / vy;
            }

            /* Holds the two pixels drawn per step */
            int[] colorBuffer = Sprite2.scratchRow;

            /* Set the start values for the color */
            cI = c0 << 16;

            for (int y = yf; y < yt; y++)
            {
                xC = xf >> 16;
                cr = xf & 0x0000FFFF;

                // The left side of the line
                colorBuffer[0] = (cI * ((0x0000FFFF - cr) >> 8) & 0xFF000000) | rgb;

                // The fraction of the alpha blending
                colorBuffer[1] = (cI * (cr >> 8) & 0xFF000000) | rgb;

                // In this case the pixel pair lies side by side (2 wide, 1 tall), splitting
                // coverage between the column at xC and the one to its right.
                drawRgbOn(targetGraphics, colorBuffer, 0, 2, xC, y, 2, 1, true);

                /* Advance the x position */
                xf += sX;
                cI += cS;
            }
        }
        else
        {
            // the step per x
            if (vx != 0)
            {
                sY = (vy << 16) / vx;
            }

            // Set the start values
            xC = xf;
            yC = (yf << 16) + sY * (xC - xf);

            // Start
            xf = xC;
            yf = yC + sY;
            yt = yC;

            /* Get the last point of the curve */
            xt = xC + vx;

            // The color step
            cS = 0;
            if (vx != 0)
            {
                cS = ((c1 - c0) << 16) / vx;
            }

            /* Holds the two pixels drawn per step */
            int[] colorBuffer = Sprite2.newIntBuffer(null);

            /* Set the start values for the color */
            cI = c0 << 16;

            for (int x = xf; x < xt; x++)
            {
                yC = yf >> 16;
                cr = yf & 0x0000FFFF;

                // The upper side of the line
                colorBuffer[0] = (cI * ((0x0000FFFF - cr) >> 8) & 0xFF000000) | rgb;

                // The fraction of the alpha blending
                colorBuffer[1] = (cI * (cr >> 8) & 0xFF000000) | rgb;

                // Here the pair is stacked (1 wide, 2 tall), splitting coverage between row yC and
                // the row below.
                drawRgbOn(targetGraphics, colorBuffer, 0, 1, x, yC, 1, 2, true);

                /* Advance the y position */
                yf += sY;
                cI += cS;
            }
        }
    }
}
