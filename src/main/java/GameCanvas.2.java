import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements InputHandler, Runnable {
    public static int frameCounter;
    public static boolean isPaused;
    public static int animTick2;
    public static Sprite mainScreen;
    public static Sprite cachedLayer;
    public static Sprite hudLayer;
    public static int keyCode;
    public static int savedFlag;
    public static boolean scrollFlag;
    public static int pendingAction;
    public static boolean autoAdvance;
    public static int difficulty;
    public static int cursor;
    static boolean needsRedraw;
    public static int phase;

    public static String statusText;
    public static boolean ready;
    public static int[] savedValues;


    public static boolean hasBonus;
    public static boolean hasShield;
    public static boolean levelLocked;

    static final int HEADER_SIZE;
    static final int ENTRY_SIZE;

    static byte[] rawData;
    static int elapsedTicks;
    public static boolean hintsVisible;


    public static int lastCommand;
    public static int coinCount;
    public static int lives;
    static int commandCount;
    static boolean lockInput;
    public static int hintIndex;
    static boolean gameStarted;
    static boolean hasSaveSlot;
    static boolean dialogClosing;
    public static int stageLimit;
    public static int currentScene;
    public static int lastInput;
    public static int bestScore;
    public static short[] cinematicDurations;
    public static boolean menuLocked;
    public static boolean fadingOut;
    public static int eventValue;
    public static int cameraX;
    public static int cameraY;
    public static boolean introStarted;
    static int barLevel;
    public static int idleAction;

    public static int levelIndex;
    public static int rangeStart;
    public static int rangeEnd;
    public static Sprite2[] sprites;
    public static Unit cameraTarget;
    public static String currentText;
    public static short[] textWidths;
    public static boolean busy2;
    static Image background;
    static Graphics offscreen;
    public static Graphics screenGraphics = null;
    public static DirectGraphics directGraphics = null;

    private static void restoreState() {
        // The three values are read before the intermediate commands, so the last call reapplies
        // the state from before restoreState, whatever those commands change.
        int keyValue = keyCode;
        int flagValue = savedFlag;
        boolean scrollValue = scrollFlag;

        if (phase == 1) {
            if (ready) {
                applyScreenCommand(2, 0, true);
            } else {
                applyScreenCommand(-1, 0, true);
            }
        } else {
            applyScreenCommand(-1, 1, true);
        }

        drawStatus();
        applyScreenCommand(flagValue, keyValue, scrollValue);
    }

    public static final String getText(int index) {
        return lookupString(index);
    }

    private static void initSaveData() {
        hasBonus = false;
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
        writeByte(rawData, 5, hasBonus ? 1 : 0);
        writeByte(rawData, 6, hasShield ? 1 : 0);

        int pos;
        int i;
        if (!headerOnly) {
            pos = 8;
            // Field order and widths here must match loadGame exactly, because positions are never
            // stored.
            rawData[pos++] = (byte) difficulty;
            rawData[pos++] = (byte) (hintsVisible ? 1 : 0);
            rawData[pos++] = (byte) Sprite.frameIndex;
            writeInt(rawData, pos, GameScene.totalScore);
            pos += 4;
            rawData[pos++] = (byte) Unit.tickCounter;

            for (i = 0; i < GameScene.levelTries.length; ++i) {
                rawData[pos++] = (byte) GameScene.levelTries[i];
            }

            for (i = 0; i < GameScene.levelDone.length; ++i) {
                writeInt(rawData, pos, GameScene.levelDone[i]);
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

            writeInt(rawData, pos, Unit.savedFacing);
            pos += 4;
            writeInt(rawData, pos, elapsedTicks);
            pos += 4;

            for (i = 0; i < savedValues.length; ++i) {
                writeInt(rawData, pos, savedValues[i]);
                pos += 4;
            }
        } else {
            // only the flags and the second progress block are written
            pos = 8 + HEADER_SIZE + ENTRY_SIZE;
        }

        rawData[pos++] = (byte) GameScene.completions;
        rawData[pos++] = (byte) GameScene.attempts;
        // Coins round-trip only within -32768..32767, because readShort sign-extends. For example,
        // 40000 comes back as -25536.
        writeShort(rawData, pos, (short) GameScene.coins);
        pos += 2;

        for (i = 0; i < GameScene.levelStars.length; ++i) {
            // in header-only mode, stored entries with bit 4 set are kept
            if (readInt(rawData, pos) != 0 && (readInt(rawData, pos) & 0x4) == 4 && headerOnly) {
                pos += 4;
            } else {
                writeInt(rawData, pos, GameScene.levelStars[i]);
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
            hasBonus = readByte(rawData, 5) == 1;
            hasShield = readByte(rawData, 6) == 1;
            if (fullHeader) {
                pos = 8;
                difficulty = readByte(rawData, pos++);
                // the two settings bytes that follow are not restored here
                pos++;
                pos++;
                // hintsVisible and Sprite.frameIndex are written by saveGame but not restored
                // here.
                GameScene.totalScore = readInt(rawData, pos);
                pos += 4;
                Unit.tickCounter = readByte(rawData, pos++);

                for (int i = 0; i < GameScene.levelTries.length; ++i) {
                    GameScene.levelTries[i] = rawData[pos++];
                }

                for (int i = 0; i < GameScene.levelDone.length; ++i) {
                    GameScene.levelDone[i] = readInt(rawData, pos);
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

                Unit.savedFacing = readInt(rawData, pos);
                pos += 4;
                elapsedTicks = readInt(rawData, pos);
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

            // With flagsOnly, or when lastInput is 107, the counters stay untouched and their 4
            // bytes (two single bytes plus a short) are only skipped, so the star entries still
            // line up.
            if (lastInput != 107 && !flagsOnly) {
                GameScene.completions = rawData[pos++];
                GameScene.attempts = rawData[pos++];
                GameScene.coins = readShort(rawData, pos);
                pos += 2;
            } else {
                pos += 4;
            }

            for (int j = 0; j < GameScene.levelStars.length; ++j) {
                if (flagsOnly) {
                    // The second block's entries go into levelFlags, not levelStars. Both arrays
                    // are indexed up to levelStars.length.
                    GameScene.levelFlags[j] = readInt(rawData, pos);
                } else {
                    GameScene.levelStars[j] = readInt(rawData, pos);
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

        elapsedTicks = 0;
    }

    /**
     * savedValues holds records of 5 ints: group, flags (or 32768 for removed), posX, posY, and
     * animator frame or moveState. elapsedTicks is the number of ints in use, always a multiple of
     * 5.
     */
    static void storeEvent(Unit unit, boolean useMax) {
        if (unit.layerIndex == 1 && !(unit.type == 91 && !useMax) || unit.layerIndex == 2 || unit.type == 54 && (unit.animator.frame == 45 || unit.animator.frame == 46) || unit.type == 96 && (unit.animator.frame == 8 || unit.animator.frame == 10 || unit.animator.frame == 11) || unit.type == 110) {
            int slot = -1;

            int i;
            // Only used records are searched, so a unit keeps a single record that later calls
            // overwrite.
            for (i = 0; i < elapsedTicks; i += 5) {
                if (savedValues[i] == unit.group) {
                    slot = i;
                    break;
                }
            }

            if (slot == -1) {
                // Appending assumes savedValues has room for 5 more ints past elapsedTicks.
                slot = elapsedTicks;
                elapsedTicks += 5;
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
                savedValues[slot + 4] = unit.animator.frame;
            } else if (unit.type == 106) {
                savedValues[slot + 4] = unit.moveState;
            }

        }
    }

    private static void restoreEvent(Unit unit) {
        if (unit.layerIndex == 1 || unit.layerIndex == 2 || unit.type == 54 && (unit.animator.frame == 45 || unit.animator.frame == 46) || unit.type == 96 && (unit.animator.frame == 8 || unit.animator.frame == 10 || unit.animator.frame == 11) || unit.type == 110) {
            // The whole array is scanned, not just the used part. Unused records must not match
            // unit.group, and resetRecords fills them with -1.
            for (int i = 0; i < savedValues.length; i += 5) {
                if (savedValues[i] == unit.group) {
                    if (savedValues[i + 1] == 32768) {
                        removeScript(unit);
                        return;
                    }

                    unit.flags = savedValues[i + 1];
                    unit.posX = savedValues[i + 2];
                    unit.posY = savedValues[i + 3];
                    if (unit.animator != null) {
                        // For types 55 and 56, a stored frame of 4 or more is replayed 4 lower.
                        // For example, 7 plays frame 3.
                        if (unit.type == 55 && savedValues[i + 4] >= 4) {
                            unit.animator.play(savedValues[i + 4] - 4, -1);
                            return;
                        }

                        if (unit.type == 56 && savedValues[i + 4] >= 4) {
                            unit.animator.play(savedValues[i + 4] - 4, -1);
                            return;
                        }

                        if (unit.type == 53 && (savedValues[i + 4] == 31 || savedValues[i + 4] == 32 || savedValues[i + 4] == 11)) {
                            unit.animator.play(savedValues[i + 4], 1);
                            return;
                        }

                        unit.animator.play(savedValues[i + 4], -1);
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
        sprites[spriteIndex].setAnim(frame);
        sprites[spriteIndex].drawText(screenGraphics, text, x, y, flag);
    }

    public static void drawSpriteTextOn(Graphics graphics, int spriteIndex, int frame, String text, int x, int y, int flag) {
        sprites[spriteIndex].setAnim(frame);
        sprites[spriteIndex].drawText(graphics, text, x, y, flag);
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
        int stepValue = levelIndex + 1;
        // The two ids just past the range map to fixed texts. With rangeEnd 20, id 21 becomes 148
        // and id 22 becomes 149.
        if (textId == rangeEnd + 1)
            textId = 148;
        else if (textId == rangeEnd + 2)
            textId = 149;

        statusText = getText(textId);
        // Levels 9, 12 and 14 get an extra text (456) merged into the title.
        if (stepValue == 12 || stepValue == 14 || stepValue == 9) {
            statusText = insertText(statusText, getText(456));
        }

        textWidths = sprites[117].layoutText(statusText, 132, 0);
        sprites[117].setAnim(0);
        // Titles past level 12 sit higher on screen (y 72 instead of 109) to leave room for the
        // picture drawn at y 180.
        if (stepValue > 12) {
            sprites[117].drawWrappedText(screenGraphics, statusText, textWidths, 88, 72, 0, 999, 3);
        } else {
            sprites[117].drawWrappedText(screenGraphics, statusText, textWidths, 88, 109, 0, 999, 3);
        }

        if (stepValue == 9) {
            sprites[0].drawFrame(screenGraphics, 31, 98, 59, 0);
        }

        if (stepValue == 10) {
            sprites[74].drawFrame(screenGraphics, 25, 61, 49, 0);
        }

        if (stepValue == -1) {
            sprites[74].drawFrame(screenGraphics, 18, 98, 59, 0);
        }

        if (stepValue == -1) {
            sprites[74].drawFrame(screenGraphics, 20, 98, 59, 0);
        }

        if (stepValue == 12) {
            sprites[74].drawFrame(screenGraphics, 81, 77, 59, 0);
        }

        if (stepValue > 12) {
            // Level 13 uses frame 20, level 14 frame 21, and so on.
            sprites[76].drawFrame(screenGraphics, 20 + (stepValue - 13), 87, 180, 0);
        }

    }

    public static void changeScreen(int value) {
        // Commands are sent only while hints are shown, and then only if coinCount is set or
        // Progress is idle.
        if (hintsVisible && (coinCount != 0 || !hasSavedState())) {
            Sprite.setFrame(0);
            dispatchCommand(0, value, false);
            if (value != 0) {
                coinCount = -1;
            }
        }

    }

    public static void sendCommand(int value, boolean flag) {
        if (hintsVisible) {
            if (value == -1) {
                return;
            }

            // Any value except 0, 5 and 6 clears coinCount to -1. A true flag then stores the
            // value itself.
            if (value != 0 && value != 5 && value != 6) {
                coinCount = -1;
            }

            if (flag) {
                coinCount = value;
            }

            Progress.sendEvent(0, value, flag);
        }

    }

    private static void dispatchCommand(int layer, int value, boolean flag) {
        if (hintsVisible) {
            try {
                if (value == -1) {
                    return;
                }

                // New commands are ignored while a command from 2 to 4 is still being processed by
                // Progress.
                if (lastCommand >= 2 && lastCommand <= 4 && hasSavedState()) {
                    return;
                }
                lastCommand = value;

                if (lastCommand == 0 || lastCommand >= 5 && lastCommand <= -1) {
                    coinCount = value;
                } else {
                    coinCount = -1;
                }
                Progress.sendEvent(layer, value, flag);
            } catch (Exception ex) {
                System.out.println("5");
                ex.printStackTrace();
            }
        }

    }

    public static void resumeGame() {
        Progress.finish();
        // After finishing, coinCount keeps 0 only. Any other value becomes -1.
        if (coinCount != 0) {
            coinCount = -1;
        }

    }

    private static boolean hasSavedState() {
        // With hints hidden, this reports no pending state without asking Progress.
        if (!hintsVisible) {
            return false;
        } else {
            return Progress.isBusy();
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
        clearRegion(0, 0, 176, 204);
        if (currentScene == 102) {
            if (!hasSaveSlot && !dialogClosing) {
                GameScene.draw();
            } else {

                Sprite.draw(screenGraphics, 0, 16, 0);
                Unit.drawAll(false);
                Unit.drawLayer(3, false);
                int i = 0;
                if (sprites[0] != null) {
                    sprites[0].drawFrame(screenGraphics, 178, 88, 102, 0);
                }

                if (!dialogClosing && hasSaveSlot) {
                    drawSpriteText(117, 0, getText(122) + "  " + GameScene.elapsedSeconds, 88, 117, 17);
                    drawSpriteText(117, 1, getText(287 + GameScene.levelIndex), 88, 130, 17);
                    String label = getText(206);
                    sprites[117].setAnim(0);
                    sprites[117].drawWrappedText(screenGraphics, label, sprites[117].layoutText(label, 169, 0), 88, 143, 0, 1000, 17);
                } else if (dialogClosing) {
                    currentText = getText(2050);

                    currentText = replacePlaceholder(currentText, "5");

                    textWidths = sprites[117].layoutText(currentText, 146, 0);
                    sprites[117].setAnim(1);
                    i = sprites[117].getAnim();
                    sprites[117].animBase = i + 0;
                    sprites[117].drawWrappedText(screenGraphics, currentText, textWidths, 88, 129, 0, 999, 3);
                    sprites[117].animBase = i;
                }


                // The shift binds weaker than the addition, so this is (cameraX + 86) << 8, a
                // position with 8 fractional bits.
                DialogScript.cursorSprite.posX = cameraX + 86 << 8;
                DialogScript.cursorSprite.posY = cameraY + 139 << 8;
                DialogScript.cursorSprite.draw();
                if (Unit.isMouseOver(0, 0, 45, 40)) {
                    sprites[0].drawFrame(screenGraphics, 17, 0, 204, 0);
                } else {
                    sprites[0].drawFrame(screenGraphics, 16, 0, 204, 0);
                }


                sprites[0].drawFrame(screenGraphics, 99, 88, 0, 0);
                if (!menuLocked && lockInput) {
                    drawSpriteText(117, 0, getText(hintIndex), 24, 4, 20);
                }

                if (hudLayer != null && introStarted) {
                    hudLayer.render();
                    return;
                }
            }
        } else if (currentScene == 106) {
            drawBackdrop(0);
            fillRectOnScreen(0, 0, 176, 204);
            if (sprites[4] != null && sprites[3] != null) {
                drawSpriteText(118, 6, getText(453), 88, 15, 3);
                sprites[0].drawFrame(screenGraphics, 195, 88, 57, 0);
                sprites[4].drawAnimFrame(screenGraphics, 0, 0, 32, 79, 0);
                sprites[3].drawAnimFrame(screenGraphics, 0, 0, 144, 79, 1);
                drawSpriteText(118, 0, getText(449), 161, 181, 40);
                // The animation state of sprite 117 is saved and restored around this draw, so
                // later text drawn with it keeps its own settings.
                int savedAnim = sprites[117].animIndex;
                int savedBase = sprites[117].getAnim();
                sprites[117].setAnim(4);
                sprites[117].animBase = 4;
                sprites[117].drawWrappedTextLimited(screenGraphics, currentText, textWidths, 88, 119, 0, 1000, 3, 1000);
                sprites[117].setAnim(savedAnim);
                sprites[117].animBase = savedBase;
                // The prompt is shown for ticks 6 to 9 of every 10.
                if (animTick2 % 10 > 5) {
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

                sprites[1].drawFrame(screenGraphics, 2 + difficulty, 88, 100, 0);
                drawSpriteText(118, 0, getText(107 + 2 * difficulty), 88, 106, 3);
            }

            if (bestScore == 202 || bestScore == 200) {
                return;
            }

            // Bit 9 of the clock flips every 512 ms, which makes the prompt blink. Drawing it
            // clears the frame and returns early.
            if ((pendingAction > textWidths[0] || currentScene == 105) && (System.currentTimeMillis() & 512L) != 0L) {
                clearRegion(0, 0, 176, 204);
                drawSpriteText(117, 1, getText(40), 88, 192, 3);
                return;
            }
        } else {
            Sprite.draw(screenGraphics, 0, 16, 0);
            Unit.drawAll(false);
            Unit.drawLayer(3, false);
            if (currentScene == 101) {
                cameraTarget.draw();
                // While the target's animation runs, flag 4 is set on it again on every frame.
                if (cameraTarget.animator.isActive()) {
                    cameraTarget.setFlag(4);
                }
            }

            if (!menuLocked || currentScene == 103) {
                sprites[0].drawFrame(screenGraphics, 99, 88, 0, 0);
                if (lockInput) {
                    drawSpriteText(117, 0, getText(hintIndex), 24, 4, 20);
                }

                if (DialogScript.paused) {
                    sprites[0].drawFrame(screenGraphics, 32, 140, 204, 0);
                } else if (!gameStarted) {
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

            if (currentScene != 103 && !DialogScript.paused || gameStarted) {
                if (!gameStarted) {
                    sprites[0].drawFrame(screenGraphics, 93, 88, 204, 0);
                }
            } else {
                sprites[0].drawFrame(screenGraphics, 196, 88, 204, 0);
            }

            // The idle action fires only when bestScore is 200 and barLevel has passed 100.
            // barLevel then restarts from 0.
            if ((bestScore == 202 || bestScore == 200) && bestScore == 200 && barLevel > 100) {
                sendCommand(idleAction, false);
                barLevel = 0;
            }

            if (currentScene == 101) {
                Unit.drawLayer(4, false);
            }

            DialogScript.drawSummary();

            if (menuLocked && currentScene == 101) {
                if (fadingOut) {
                    // commandCount is shifted into the top byte of the fill colour. It drops by
                    // 255 / eventValue per frame, so eventValue must not be 0. With eventValue 5,
                    // 255 reaches 0 after 5 frames.
                    setFillColor(commandCount << 24);
                    paintTiledFill(screenGraphics, 0, 25, 176, 154);
                    commandCount -= 255 / eventValue;
                    // The value is clamped so the shifted colour never wraps below zero. Reaching
                    // 0 ends the fade.
                    commandCount = commandCount < 0 ? 0 : commandCount;
                    if (commandCount == 0) {
                        fadingOut = false;
                    }
                }

                drawBackdrop(0);
                fillRectOnScreen(0, 0, 176, 25);
                fillRectOnScreen(0, 179, 176, 25);
                sprites[0].drawFrame(screenGraphics, 196, 88, 204, 0);
            }

            if (Unit.isMouseOver(0, 0, 45, 40)) {

                sprites[0].drawFrame(screenGraphics, 17, 0, 204, 0);
            } else if (!gameStarted) {
                sprites[0].drawFrame(screenGraphics, 16, 0, 204, 0);
            }

            if (hudLayer != null && introStarted) {
                hudLayer.render();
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
        sprites[118].drawText(screenGraphics, getText(value), 88, y + 16 + 0, 17);
        screenGraphics = savedGraphics;
    }
}
