import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends FullCanvas
        implements InputHandler, Runnable {
    public static int gameMode;
    public static int gameSubMode;
    public static int screenId2;
    public static int screenParam;
    public static boolean inputLocked;
    public static int animTick2;
    public static int tickCount;
    public static AnimLayer mainScreen;
    public static AnimLayer bgSprite;
    public static AnimLayer softKeyLayer;
    public static AnimLayer activeLayer;
    public static AnimLayer cachedLayer;
    public static AnimLayer highlightSprite;
    public static AnimLayer overlayLayer;
    public static final int[] menuItems;
    public static final int[] pauseItems;
    public static final int[] defaultPlan;
    public static int[] activeRows;
    public static int nextState;
    public static int pendingAction;
    public static int assetsLoaded;
    public static boolean screenChanged;
    public static boolean finished;
    public static boolean hasMultiTrack;
    public static int trackStep;
    static byte[] bitmapData;
    static short[] slotValues;
    static byte[] imageData;
    public static final int[] effectCounts;
    public static final int[] optionItems;
    public static final int[] dialogFlags;
    public static int[] itemPositions;
    public static int[] effectOrder;
    /**
     * Item words keep the text id in the low 28 bits. 0x80000000 draws the item in the marked
     * styles, 0x40000000 shows the blinking icon, and 0x20000000 selects text style 2.
     */
    public static int[] itemBuffer;
    public static int itemCode;
    public static int cursor;
    public static int cursorOffset;
    public static int bonusState;
    public static int cursorIndex;
    public static int itemCount;
    public static int lastPageCount;
    public static int cameraMode;
    static boolean needsRedraw;
    public static boolean loadingDone;
    public static boolean menuDirty;
    public static int phase;
    public static int lastCommand2;
    public static String statusText;
    public static int commandArg;
    public static boolean ready;
    public static int lastArgument;
    public static boolean hasBonus;
    public static boolean hintsVisible;
    static boolean hasSaveSlot;
    static boolean dialogClosing;
    public static int currentScene;
    public static boolean flipFlag;
    public static boolean inHelp;
    public static boolean draggedLatched;
    public static boolean optionChosen;
    public static boolean optionAActive;
    public static boolean optionBActive;
    static TouchRegion activeRegion;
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
    static int blinkTick;

    private static void nextStage() {
        try {
            // A failing load is only printed, and the stage still advances.
            loadSlotImage(activeRows[pendingAction]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (finished) {
            return;
        }
        // With several tracks only trackStep moves, and pendingAction stays on the same row.
        if (hasMultiTrack) {
            trackStep++;
            return;
        }
        pendingAction++;
        trackStep = 0;
        DialogScript.state = 2;
        // finished is set once pendingAction reaches assetsLoaded.
        if (pendingAction >= assetsLoaded) {
            finished = true;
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
        s.load(loadImageData(slotId), 0);
        return s;
    }

    private static void initSlotArrays() {
        // Un byte de flags y un valor de 16 bits por slot
        bitmapData = new byte[123];
        slotValues = new short[123];
    }

    // Procesa los slots pendientes hasta que uno quede sin terminar; true si queda alguno por procesar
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

    // Flags del slot: bit 1 = cargar, bit 2 = descargar capas, bit 4 = en espera
    private static boolean updateSlot(int slotId) {
        boolean state = false;
        if ((bitmapData[slotId] & 1) != 0) {
            if (sprites[slotId] == null) {
                boolean hasLayers = (bitmapData[slotId] & 8) != 0;
                boolean affectsMask = (bitmapData[slotId] & 0x10) != 0;
                boolean fadeOutOnDispose = (bitmapData[slotId] & 0x20) != 0;
                sprites[slotId] = GameCanvas.createSprite(slotId, (int)slotValues[slotId], hasLayers, affectsMask, fadeOutOnDispose);
                // Clearing the low three bits ends the request while keeping the option flags read
                // above.
                bitmapData[slotId] = (byte)(bitmapData[slotId] & 0xFFFFFFF8);
            } else {
                bitmapData[slotId] = (byte)(bitmapData[slotId] & 0xFFFFFFF8);
            }
        } else if ((bitmapData[slotId] & 2) != 0) {
            // A layer value of 0xFFFF, stored as the short -1, releases the whole sprite and
            // resets all its flags.
            if ((slotValues[slotId] & 0xFFFF) == 0xFFFF) {
                // Remover todo el sprite del slot
                sprites[slotId].release();
                sprites[slotId] = null;
                bitmapData[slotId] = 0;
            } else {
                int mask = GameCanvas.slotMask(slotId); // Obtener la mask del slot
                for (int i = 0; i < 16; ++i) {
                    // Only layers that were both requested and currently counted by slotMask are
                    // switched off.
                    if ((mask & slotValues[slotId] & 1 << i) == 0) continue;
                    sprites[slotId].setLayerValue(i, -1);
                }
                bitmapData[slotId] = (byte)(bitmapData[slotId] & 0xFFFFFFFD);
            }
            // Returning true lets processSlots keep going after an unload.
            slotValues[slotId] = 0;
            state = true;
        } else if ((bitmapData[slotId] & 4) != 0) {
            state = true;
        }
        return state;
    }

    private static void resetSlots() {
        for (int s = 0; s < 0x70; ++s) {
            // Slot 1 and slots carrying flag 4 or 0x40 are kept. Slots from 0x70 up, which include
            // the 114, 116 and 118 sprites the menus draw with, are never touched here.
            if (s == 1 || (bitmapData[s] & 0x44) != 0) continue;
            GameCanvas.writeSlot(s, 0xFFFF, 1, 0);
        }
    }

    private static void requestSlot(int slotId, int layers, int flags) {
        writeSlot(slotId, layers, 0, flags);
    }

    private static void writeSlot(int slotId, int layers, int action, int flags) {
        if (action == 0) {
            // Solo se pide la carga si faltan capas o flags
            boolean missingLayers = (~slotMask(slotId) & layers) != 0;
            // Bits 0 to 2 are request bits and are masked out, so only option flags such as 8,
            // 0x10 and 0x20 are compared.
            boolean missingFlags = (~(bitmapData[slotId] & ~7) & flags) != 0;
            if (sprites[slotId] != null && !missingLayers && !missingFlags) {
                return;
            }
        } else if (action == 1) {
            if ((bitmapData[slotId] & 1) != 0) {
                // Unloading cancels a load that has not run yet. With no sprite present, the slot
                // is then left at zero.
                bitmapData[slotId] = 0;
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
        bitmapData[slotId] = (byte) (1 << action | flags);
        slotValues[slotId] = (short) layers;
    }

    private static int findActiveSlot(int start) {
        for (int i = start; i < 123; i++) {
            if ((bitmapData[i] & 3) != 0) {
                return i;
            }
        }
        return -1;
    }

    private static int countLoadingSlots() {
        int count = 0;
        for (int i = 0; i < 123; i++) {
            if ((bitmapData[i] & 1) != 0) {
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
            if (!sprites[slotId].isLayerOn(i) && ((bitmapData[slotId] & 32) == 0 || !sprites[slotId].isLayerFaded(i))) continue;
            mask |= 1 << i;
        }
        return mask;
    }

    private static void initSecondarySlots() {
        imageData = new byte[17];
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
        if (imageData[index] == 0) {
            return true;
        }
        // Bits 1 and 4 ask for a load, and an entry already ready is skipped.
        if ((imageData[index] & 5) != 0) {
            if (Progress.isReady(index)) {
                return true;
            }
            try {
                Progress.load(index);
                // Only bit 1 is cleared. If Progress.load throws, the flag stays set and the load
                // is tried again on a later pass.
                imageData[index] = (byte)(imageData[index] & 0xFFFFFFFE);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if ((imageData[index] & 0xA) != 0) {
            if (!Progress.isReady(index)) {
                return true;
            }
            try {
                Progress.unload(index);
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
        // Action 0 is a load request. It is dropped when Progress already reports the entry ready.
        setSecondarySlot(index, 0);
    }

    private static void setSecondarySlot(int index, int action) {
        switch (action) {
            case 0: {
                if (Progress.isReady(index)) {
                    return;
                }
                break;
            }
            case 1: {
                // An unload already pending on a ready entry is left as is.
                if (Progress.isReady(index) && (imageData[index] & 4) == 4) {
                    return;
                }
                if (Progress.isReady(index)) break;
                // An entry that is not ready has nothing to unload, so only a pending load is
                // cancelled.
                if ((imageData[index] & 5) != 0) {
                    imageData[index] = 0;
                }
                return;
            }
            case 3: {
                if (Progress.isReady(index)) break;
                if ((imageData[index] & 5) != 0) {
                    imageData[index] = 0;
                }
                return;
            }
        }
        // The byte is replaced by a single request bit: 1 for action 0, 2 for action 1, 8 for
        // action 3.
        imageData[index] = (byte)(1 << action);
    }

    private static int findSecondarySlot(int start) {
        for (int i = start; i < 17; i++) {
            if (imageData[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    private static int countLoadingSecondarySlots() {
        int count = 0;
        for (int i = 0; i < 17; i++) {
            if ((imageData[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /*
     * setItemList: Carga una lista de ítems (por ejemplo: menú principal, selección de nivel, etc.).
     * moveSelection: Controla la navegación dentro de un menú.
     * drawList: Dibuja la lista de ítems en pantalla.
     */

    private static void setItemList(int selected, int[] items, int visible) {
        needsRedraw = true;
        effectOrder = items;
        itemCount = items.length;
        for (int i = 0; i < itemCount; ++i) {
            // itemBuffer must hold at least items.length entries. effectOrder keeps the source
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

    private static boolean updateMenu(boolean onDraw) {
        // Any pending transition forces the menu back into its waiting state.
        if (cameraMode != 0) {
            menuState = -1;
        }
        if (menuState < 0) {
            if (GameCanvas.screenId2 != 15) {
                needsPaint = true;
            }
            if (menuDelay <= 0) {
                menuDelay = 0;
                menuState = 0;
                if (onDraw) {
                    if (cameraMode == 4) {
                        GameCanvas.requestState(nextState);
                    } else if (cameraMode == 1) {
                        GameCanvas.requestState(4);
                    } else if (cameraMode == 2) {
                        loadingDone = true;
                        needsRedraw = true;
                        menuState = 1;
                    } else if (cameraMode == 3) {
                        if (GameCanvas.screenId2 == 15) {
                            if (lastCommand2 == 98 && commandArg == 0) {
                                if (currentScene == 102) {
                                    GameScene.reset();
                                }
                                if (hasSaveSlot) {
                                    hasSaveSlot = false;
                                }
                                if (dialogClosing) {
                                    dialogClosing = false;
                                }
                                activeRows = defaultPlan;
                                // The plan is reset to defaultPlan and state 6 is reached through
                                // state 4.
                                nextState = 6;
                                GameCanvas.requestState(4);
                            } else if (lastCommand2 == 39 && commandArg == 0) {
                                confirmExit();
                            }
                        } else if (GameCanvas.screenId2 == 10 && lastCommand2 == 89 && commandArg == 1) {
                            clearTouchRegions();
                            addTouchRegion(0, 0, 176, 204, 213);
                            // Rows are 34 px apart, starting 12 px per row above y 117. Four rows
                            // would start at 69. Each row's region code is the item index it
                            // shows. 213 covers the whole 176x204 area and 202 the bottom-left
                            // corner.
                            int y = 117 - GameCanvas.visibleRowCount(itemCount, lastPageCount) * 12;
                            for (int i = 0; i < GameCanvas.visibleRowCount(itemCount, lastPageCount); ++i) {
                                addTouchRegion(88, y + i * 34, 140, 25, GameCanvas.cursorOffset + i);
                            }
                            addTouchRegion(0, 164, 50, 40, 202);
                        }
                        loadingDone = false;
                        needsRedraw = true;
                        if (GameCanvas.sprites[0] != null) {
                            GameCanvas.sprites[0].draw(GameCanvas.screenGraphics, 0x8F, 88, 0x66, 0);
                        }
                        GameCanvas.menuState = 1;
                    }
                }
                // cameraMode is cleared even when onDraw is false, so in that case the transition
                // action is not run.
                cameraMode = 0;
                return true;
            }
        }
        return false;
    }

    private static void drawList(int centerY) {
        // The list is centred on centerY with 24 px rows. Four rows around 117 start at 69.
        int y = centerY - GameCanvas.visibleRowCount(itemCount, lastPageCount) * 12;
        // This local shadows the animFrame field and is only a row offset: 34, or 0 on screens 10
        // to 17.
        int animFrame = 34;
        int textY = 43;
        if (GameCanvas.screenId2 >= 10 && GameCanvas.screenId2 <= 17) {
            animFrame = 0;
            textY = 9;
        }
        int baseY = y;
        // Rows are drawn offscreen only when needsRedraw is set. Other frames reuse the cached
        // background and paint only the highlighted row, icons and arrows on top.
        if (GameCanvas.needsRedraw) {
            // Las filas se dibujan en el buffer fuera de pantalla
            Graphics tempGraphics = GameCanvas.screenGraphics;
            GameCanvas.screenGraphics = GameCanvas.offscreen;
            for (int i = 0; i < GameCanvas.visibleRowCount(itemCount, lastPageCount); ++i) {
                int item;
                if ((item = (cursorOffset + i) % itemCount) >= 0) {
                    String text = GameCanvas.effectOrder != null ? getText(itemBuffer[item] & 0xFFFFFFF) : new StringBuffer().append(getText(itemCode)).append(" ").append(item + 1).toString();
                    sprites[118].setText(text.toUpperCase());
                    sprites[114].setStyle(0);
                    if ((itemBuffer[item] & 0x80000000) == Integer.MIN_VALUE) {
                        sprites[114].setStyle(1);
                    }
                    sprites[114].draw(GameCanvas.screenGraphics, 0, 88, y + animFrame, 0);
                    sprites[118].setStyle(0);
                    if ((itemBuffer[item] & 0x80000000) == Integer.MIN_VALUE) {
                        sprites[118].setStyle(4);
                    }
                    if ((itemBuffer[item] & 0x20000000) == 536870912) {
                        sprites[118].setStyle(2);
                    }
                    // 95 appends the best level percentage and 29 appends text 34 or 35. The
                    // highlighted row below repeats this so both match.
                    if (itemBuffer[item] == 95) {
                        text = new StringBuffer().append(text).append(" ").append(getBestLevel()).append("%").toString();
                    } else if (itemBuffer[item] == 29) {
                        text = new StringBuffer().append(text).append(": ").append(hintsVisible ? getText(34) : getText(35)).toString();
                    }
                    sprites[118].drawText(GameCanvas.screenGraphics, text, 93, y + textY, 3);
                }
                y += 24;
            }
            // screenGraphics is shared, so it is restored before anything else is painted.
            GameCanvas.screenGraphics = tempGraphics;
            GameCanvas.needsRedraw = false;
        }
        GameCanvas.screenGraphics.drawImage(GameCanvas.background, 0, 0, 0);
        sprites[114].draw(GameCanvas.screenGraphics, 1, 88, baseY + GameCanvas.cursor * 24 + animFrame, 0);
        int item = (cursorOffset + cursor) % GameCanvas.itemCount;
        String text = GameCanvas.effectOrder != null ? getText(GameCanvas.itemBuffer[item] & 0xFFFFFFF) : new StringBuffer().append(GameCanvas.getText(GameCanvas.itemCode)).append(" ").append(item + 1).toString();
        if (GameCanvas.itemBuffer[item] == 95) {
            text = new StringBuffer().append(text).append(" ").append(GameCanvas.getBestLevel()).append("%").toString();
        } else if (GameCanvas.itemBuffer[item] == 29) {
            text = new StringBuffer().append(text).append(": ").append(GameCanvas.hintsVisible ? GameCanvas.getText(34) : GameCanvas.getText(35)).toString();
        }
        GameCanvas.sprites[118].setStyle(1);
        GameCanvas.sprites[118].drawText(GameCanvas.screenGraphics, text, 93, baseY + GameCanvas.cursor * 24 + textY, 3);
        y = centerY - GameCanvas.visibleRowCount(itemCount, lastPageCount) * 12;
        for (int i = 0; i < GameCanvas.visibleRowCount(itemCount, lastPageCount); ++i) {
            int index = (GameCanvas.cursorOffset + i) % GameCanvas.itemCount;
            // The icon shows for 5 of every 10 ticks.
            if ((GameCanvas.itemBuffer[index] & 0x40000000) == 0x40000000 && animTick2 % 10 < 5) {
                Dialog.drawIcon(GameCanvas.screenGraphics, images[1], 0xAF, y + 41, 24);
            }
            y += 24;
        }
        int keyState = GameCanvas.getScreenState();
        // Arrows appear only when the list is longer than one page.
        if (GameCanvas.itemCount > GameCanvas.lastPageCount) {
            if (GameCanvas.cursorOffset > 0) {
                // While its key or touch region 203 is active, the arrow is drawn pressed on
                // screens 6 and 10. Otherwise the layer is shown.
                if (keyState != 8 && keyState != 1 && (!GameCanvas.inHelp && !GameCanvas.draggedLatched || GameCanvas.activeRegion == null || GameCanvas.activeRegion.code != 203)) {
                    GameCanvas.mainScreen.show();
                } else if (GameCanvas.screenId2 == 6) {
                    GameCanvas.sprites[114].draw(GameCanvas.screenGraphics, 3, 88, 104, 0);
                } else if (GameCanvas.screenId2 == 10) {
                    GameCanvas.sprites[114].draw(GameCanvas.screenGraphics, 3, 88, 50, 0);
                }
            }
            if (GameCanvas.cursorOffset < GameCanvas.itemCount - GameCanvas.lastPageCount) {
                if (keyState != 14 && keyState != 2 && (!GameCanvas.inHelp && !GameCanvas.draggedLatched || GameCanvas.activeRegion == null || GameCanvas.activeRegion.code != 204)) {
                    GameCanvas.bgSprite.show();
                } else if (GameCanvas.screenId2 == 6) {
                    GameCanvas.sprites[114].draw(GameCanvas.screenGraphics, 5, 88, 194, 0);
                } else if (GameCanvas.screenId2 == 10) {
                    GameCanvas.sprites[114].draw(GameCanvas.screenGraphics, 5, 88, 176, 0);
                }
            }
        }
        if (GameCanvas.optionChosen && GameCanvas.activeLayer != null) {
            GameCanvas.activeLayer.advance(GameCanvas.animFrame);
            // Once the option animation ends, the layer is dropped so it is not advanced again.
            if (GameCanvas.activeLayer.isFinished()) {
                GameCanvas.optionChosen = false;
                GameCanvas.activeLayer = null;
            }
        }
    }

    private static int getBestLevel() {
        int best = 0;
        // Scans from the last level back and takes the percentage of the first level whose star
        // flags include bit 4. Level numbers in column 0 are 1-based.
        int i = InputHandler.levelTable.length - 1;
        while (i >= 0) {
            if ((GameScene.getLevelStars(InputHandler.levelTable[i][0] - 1) & 4) != 0) {
                best = InputHandler.levelTable[i][1];
                break;
            }
            --i;
        }
        // The result stays in 1 to 99: none found gives 1, and 100 gives 99.
        return best == 0 ? 1 : (best == 100 ? 99 : best);
    }

    private static void setTitleText(String text) {
        phase = 0;
        // -1 keeps the command checks in updateMenu from matching a plain message.
        lastCommand2 = -1;
        statusText = text;
        sprites[116].setText(GameCanvas.statusText);
        // The font height sets the box height in paintScreen2.
        lastArgument = Sprite2.fontHeight();
        needsPaint = true;
    }

    private static void setTitleFromCode(int code, int arg, boolean immediate) {
        pauseFlag = false;
        GameCanvas.phase = 1;
        // immediate lets key 19 jump from the prompt to screen 10.
        GameCanvas.ready = immediate;
        lastCommand2 = code;
        statusText = getText(code);
        // arg is the initially selected choice, 0 or 1.
        commandArg = arg;
        sprites[116].setText(GameCanvas.statusText);
        lastArgument = Sprite2.fontHeight();
        needsPaint = true;
    }

    private static void handleInput() {
        int keyState = GameCanvas.getScreenState();
        if (GameCanvas.phase == 1 && (keyState == 10 || keyState == 3 || keyState == 12 || keyState == 4)) {
            // The four horizontal keys toggle the choice between 0 and 1.
            commandArg = (commandArg + 1) % 2;
            needsPaint = true;
            needsRedraw = true;
        }
        int prev = cursor;
        if (keyState == 18 || keyState == 5 || keyState == 11) {
            if (lastCommand2 != 28) {
                GameCanvas.changeScreen(9);
            }
            switch (GameCanvas.screenId2) {
                case 3: {
                    int id = 0;
                    addTouchRegion(0, 0, 176, 204, id++);
                    break;
                }
                case 10: {
                    GameCanvas.setItemList(2, dialogFlags, 4);
                    if (!hasBonus) {
                        GameCanvas.removeItem(86, false);
                    } else {
                        bonusState = 2;
                        cursorIndex = 0;
                    }
                    setSlotState(2, 0, false);
                    break;
                }
                case 15: {
                    backdropDrawn = false;
                    break;
                }
            }
            if (optionAActive) {
                optionAActive = false;
                cachedLayer = null;
            } else if (optionBActive) {
                optionBActive = false;
                highlightSprite = null;
            }
            // cameraMode 3 makes updateMenu run the confirm handling once menuDelay has run out.
            cameraMode = 3;
            menuDirty = true;
        }
        // While the status text ends with text 92, the main list is rebuilt and filtered on every
        // call.
        if (statusText.endsWith(getText(92))) {
            GameCanvas.setItemList(0, effectCounts, 3);
            if (!hasBonus) {
                GameCanvas.removeItem(95, true);
            }
            GameCanvas.removeItem(70, true);
            if (!GameCanvas.flipFlag) {
                GameCanvas.removeItem(122, true);
                GameCanvas.removeItem(97, true);
            }
            switch (GameCanvas.screenId2) {
                case 3: {
                    int id = 0;
                    GameCanvas.addTouchRegion(0, 0, 176, 204, id++);
                    break;
                }
            }
            if (Dialog.isAvailable()) {
                // 1610612808 is 0x60000048: text 72 with the icon bit 0x40000000 and the style bit
                // 0x20000000 set.
                GameCanvas.replaceItem(72, 1610612808);
            } else {
                GameCanvas.removeItem(72, true);
            }
            if (!Dialog.isClosed()) {
                GameCanvas.removeItem(75, true);
            } else {
                // 536870987 is 0x20000000 + 75: text 75 drawn with style 2.
                GameCanvas.replaceItem(75, 536870987);
            }
            cameraMode = 3;
            menuDirty = true;
        }
        if (GameCanvas.phase == 1 && GameCanvas.ready && keyState == 19) {
            menuDirty = true;
            cameraMode = 3;
            GameCanvas.changeScreen(10);
            // 2 matches neither choice, so neither arrow blinks.
            GameCanvas.commandArg = 2;
            backdropDrawn = false;
        }
        GameCanvas.updateMenu(true);
        // The cursor is put back after any list rebuild, so these calls do not move the selection.
        GameCanvas.cursor = prev;
    }

    private static void paintScreen2() {
        // In phase 0, a font height of 12 gives boxH 44, drawn from y 80 to 124 around the centre
        // line 102.
        int boxH = lastArgument + 32;
        if (sprites[1] == null) {
            // Slot 1 is created on first paint from region "/7".
            GameCanvas.loadRegion("/7");
            GameCanvas.sprites[1] = GameCanvas.createSpriteBasic(1, 1, false, false);
            GameCanvas.initAssets();
        }
        if (GameCanvas.phase == 0) {
            GameCanvas.setFillColor(-1);
            GameCanvas.paintTiledFill(GameCanvas.screenGraphics, 15, 102 - (boxH >> 1), 146, boxH);
            GameCanvas.drawBackdrop(-1);
            GameCanvas.drawRectOnScreen(15, 102 - (boxH >> 1), 146, boxH);
            GameCanvas.sprites[118].drawTextBox(GameCanvas.screenGraphics, GameCanvas.statusText, 88, 107, 3);
            return;
        }
        if (GameCanvas.phase == 1) {
            int optY;
            if (GameCanvas.needsRedraw) {
                Graphics tempGraphics = GameCanvas.screenGraphics;
                GameCanvas.screenGraphics = GameCanvas.offscreen;
                if (GameCanvas.sprites[0] != null) {
                    GameCanvas.sprites[0].draw(GameCanvas.screenGraphics, 0x8F, 88, 0x66, 0);
                }
                // Both branches add the same 80 and derive optY the same way, because the cached
                // frame uses these positions. A font height of 12 gives boxH 124, textY 62 and
                // optY 108.
                boxH += 80;
                if (GameCanvas.sprites[1] != null) {
                    GameCanvas.sprites[1].draw(GameCanvas.screenGraphics, 1, 88, 0x66, 0);
                }
                GameCanvas.sprites[114].draw(GameCanvas.screenGraphics, 14, 88, 102 - (boxH >> 1) - 8, 0); // Marco del texto
                int textY = 102 - (boxH >> 1) + 16 + (lastArgument >> 1);
                GameCanvas.textWidths = GameCanvas.sprites[118].layoutText(GameCanvas.statusText, 161, 0);
                GameCanvas.sprites[118].lineHeight = 6;
                GameCanvas.sprites[118].drawWrapped(GameCanvas.screenGraphics, GameCanvas.statusText, GameCanvas.textWidths, 88, textY, 0, 999, 3);
                GameCanvas.sprites[118].refresh();
                optY = textY + ((lastArgument >> 1) + 16 + 24);
                GameCanvas.screenGraphics = tempGraphics;
                GameCanvas.needsRedraw = false;
            } else {
                boxH += 80;
                int textY = 102 - (boxH >> 1) + 16 + (lastArgument >> 1);
                optY = textY + ((lastArgument >> 1) + 16 + 24);
            }
            GameCanvas.screenGraphics.drawImage(GameCanvas.background, 0, 0, 0);
            // La opción seleccionada parpadea
            int arrowLeftX = 150;
            if (commandArg == 0) {
                // The selected choice alternates frames every 3 ticks: 151/150 on the left,
                // 153/152 on the right.
                arrowLeftX = GameCanvas.blinkTick % 6 < 3 ? 151 : 150;
            }
            sprites[0].draw(GameCanvas.screenGraphics, arrowLeftX, 47, 0x66, 0);
            if (optionAActive && cachedLayer != null) {
                cachedLayer.show();
            }
            int arrowRightX = 152;
            if (commandArg == 1) {
                arrowRightX = GameCanvas.blinkTick % 6 < 3 ? 153 : 152;
            }
            sprites[0].draw(GameCanvas.screenGraphics, arrowRightX, 96, 0x66, 0);
            if (optionBActive && GameCanvas.highlightSprite != null) {
                GameCanvas.highlightSprite.show();
            }
            sprites[114].draw(GameCanvas.screenGraphics, 15, 88, optY + (boxH >> 1) - 10, 0);
        }
    }
}
