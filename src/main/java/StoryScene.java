/**
 * Plays scripted dialog scenes from one binary script resource. loadDialog reads the script bytes,
 * and startScene looks up a scene id in that data and unpacks its steps into parallel per-step
 * arrays. enterStep then prepares the text layout, portraits, marker and first animation event for
 * the current step. Each frame, updateScene moves through the steps (state 0 is a skipped first
 * frame, 1 is running, 2 is finishing) and drawScene renders the step chosen by the kind code in
 * scriptOps[step * 3]: codes below 100 are speaker portraits, and codes from 100 up are special
 * layouts. handleTouch and drawMenu drive an overlay menu that saves the current dialog while it
 * is open. finishScene resolves any choice, triggers linked entities and clears the script arrays,
 * so loadDialog must run before startScene, and startScene before any update or draw.
 */
public final class StoryScene {

    /**
     * The two portrait pieces both sit at the same screen spot. startScene gives them fresh Anim
     * objects and finishScene sets their anims to null, so they can only be drawn between those
     * two calls.
     */
    private static Piece leftSprite = new Piece();
    private static Piece rightSprite = new Piece();
    /**
     * The effect piece is used by kind 103, and its sprite is also switched in kind 102. The
     * marker piece is the continue marker, and its drawX/drawY are in 8.8 fixed point (pixel <<
     * 8).
     */
    static Piece effectSprite = new Piece();
    static Piece markerSprite = new Piece();

    /**
     * The current event's left animation, left follow-up, right animation and right follow-up. B
     * and D stay set across frames until the matching one-shot animation ends, and are then reset
     * to -1.
     */
    private static int slotA;
    private static int slotB;
    private static int slotC;
    private static int slotD;

    /**
     * startScene sets 0 so that the first updateScene call only switches to 1. In state 2 each
     * update calls finishScene. drawScene draws nothing in states 0 and 2.
     */
    private static int state;

    /**
     * Set when a portrait must play its direction change before the step moves on. updateScene
     * uses this flag up once, and currentSprite is the portrait that was set most recently.
     */
    private static boolean advancing;
    private static Piece currentSprite;
    /**
     * When true, updateScene goes on without a key press and treats the current text as fully
     * shown. Every assignment in this class clears it.
     */
    static boolean waiting;

    /**
     * The scene id of the last record read during the search in startScene. finishScene flashes
     * the screen when it is 1.
     */
    private static int sceneIndex;
    private static byte[] scriptData;
    /**
     * Three shorts per step: left slot kind, right slot kind and the string id of the dialog text.
     */
    static short[] scriptOps;
    /**
     * Per step, 1 means the left slot is the speaker, so the left portrait and the left name are
     * drawn. Any other value selects the right slot.
     */
    private static byte[] flagA;
    /**
     * Per step, 1 starts a one-pixel shake that lasts 1000 ms.
     */
    private static byte[] flagB;
    /**
     * Per step, this is the effect animation for kind 103 and the icon frame or sound choice for
     * kind 101.
     */
    private static byte[] variantA;
    private static byte[] variantB;
    private static byte[] extraFlags;
    private static short[] durations;
    static int stepIndex;
    private static int stepCount;
    private static int returnScene;
    /**
     * Passed to every drawText call for the step. enterStep resets it to 1000, drawScene adds 5
     * per drawn frame, and updateScene raises it to stepDistance() when that is larger.
     */
    private static int timeLimit;
    /**
     * Counts up to 3, one step per drawn frame. While it is below 3 and text is still being
     * revealed, a key press only sets it to 3.
     */
    private static int phase;
    /**
     * The linked entity id, which startScene forces to -1 for scene 4203. finishScene acts on it
     * only when it is above 0.
     */
    private static int linkScene;

    /**
     * startScene clears this. finishScene reads its type and its params[10..12], [17] and [18].
     */
    static Piece currentEntity;
    private static boolean stepDone;
    static int stepTimer;
    /**
     * Read from the scene header. A negative posX selects the bottom portrait layout; otherwise
     * the text is drawn as a balloon anchored at (posX, posY).
     */
    private static int posX;
    private static int posY;
    /**
     * Per step, a flat array of five shorts per event, read in order through eventIndex.
     */
    private static short[][] stepEvents;
    private static int eventIndex;
    /**
     * A vertical shake of ±1 pixel whose sign is flipped on every drawn frame. It is set to 0 once
     * bobTimer passes 1000 ms.
     */
    private static int bobOffset;
    private static int bobTimer;

    /**
     * Maps a slot kind below 100 to a sprite sheet index. There are 40 entries, so a portrait kind
     * must be 0..39.
     */
    private static byte[] spriteMap = new byte[] {3, 4, 5, 6, 7, 8, 9, 9, 10, 11, 12, 9, 9, 9, 9, 12, 13, 14, 15, 16, 17, 9, 13, 18, 19, 6, 20, 21, 22, 21, 23, 24, 25, 26, 26, 27, 12, 28, 29, 28};

    /**
     * A snapshot of the dialog layout, text and scroll position, taken when the menu opens in mode
     * 103. drawScene restores it after the menu closes and pendingSfx is -1.
     */
    static short[] savedCodes = null;
    static String savedText = null;
    static int savedScroll = 0;

    static boolean menuOpen;
    /**
     * True when the left button of a kind-108 choice was pressed.
     */
    static boolean choiceLeft;

    /**
     * Dialog layout and text that drawScene applies only while the menu is open.
     */
    static short[] pendingCodes = null;
    static String pendingText = null;

    static Piece cursor = new Piece();

    /**
     * 0 is set by kind 107. 1 or 2 is set by a left or right press in kind 108. drawScene turns 1
     * or 2 into 4 in a single frame, after drawing the pressed button once.
     */
    static int choice;
    /**
     * Set to 1 while a kind-108 step runs, and reset to -1 by finishScene.
     */
    static int choiceMode;

    private static int animFrame;

    private static byte bgmState = 0;
    /**
     * A frame counter for kind 112, also read by drawWaitDots.
     */
    private static int loopCounter = 0;

    static void loadDialog() {
        // Block 0 of the DIALOG resource is the whole script, which startScene searches on every
        // call.
        Engine.loadResource("/DIALOG");
        scriptData = Engine.loadBytes(0);
        Engine.resetFrame();
    }

    static void startScene(int targetScene, int returnScene, int entityLink) {
        // A negative target skips loading and returns to the engine's previous mode.
        if (targetScene < 0) {
            Engine.changeScene(Engine.previousMode);
            return;
        }
        int sceneId = targetScene;
        if (targetScene == 4203) {
            entityLink = -1;
        }
        Piece nextPiece;
        // Resets every piece in list 1 that has type 91 and mode 1: it is moved to its home
        // position, set to mode 4 and plays animation 4. next is read before the body runs.
        for (Piece piece = Piece.headList[1]; piece != null; piece = nextPiece) {
            nextPiece = piece.next;
            if (piece.type == 91 && piece.mode == 1) {
                piece.mode = 4;
                piece.posX = piece.homeX;
                piece.posY = piece.homeY;
                piece.anim.play(4, -1);
            }
        }
        Engine.actionSet.select(4);
        Engine.setEntityLayer(-1, -2, false);
        int foundOffset = -1;
        // Script data starts with a big-endian scene count followed by an offset table
        int totalScenes = (scriptData[0] << 8) + (scriptData[1] & 0xFF);
        int idx = 0;
        // Linear search. Table entry idx is a 16-bit offset at 2 + 2 * idx (idx 3 reads bytes 8
        // and 9), pointing to a record that starts with its scene id. If no id matches,
        // foundOffset still holds the last record's offset and that record is loaded. It stays -1
        // only when the count is 0.
        while (idx < totalScenes) {
            int offset = 2 + (idx << 1);
            foundOffset = (scriptData[offset] << 8) + (scriptData[offset + 1] & 0xFF) & 0xFFFF;
            sceneIndex = (scriptData[foundOffset] << 8) + (scriptData[foundOffset + 1] & 0xFF);
            if (sceneIndex == sceneId) {
                break;
            }
            idx++;
        }
        if (foundOffset != -1) {
            // After the id, the record holds posX, posY and the step count, each as a big-endian
            // 16-bit value, followed by the steps.
            int pos = foundOffset + 2;
            posX = (scriptData[pos] << 8) + (scriptData[pos + 1] & 0xFF);
            pos += 2;
            posY = (scriptData[pos] << 8) + (scriptData[pos + 1] & 0xFF);
            pos += 2;
            stepCount = (scriptData[pos] << 8) + (scriptData[pos + 1] & 0xFF);
            pos += 2;
            scriptOps = new short[stepCount * 3];
            flagA = new byte[stepCount];
            flagB = new byte[stepCount];
            variantA = new byte[stepCount];
            variantB = new byte[stepCount];
            extraFlags = new byte[stepCount];
            durations = new short[stepCount];
            stepEvents = new short[stepCount][];
            // Each step holds three 16-bit kinds, flagA, flagB, an event count byte, five 16-bit
            // values per event, variantA, variantB, extraFlags and a 16-bit duration. For example,
            // a step with 2 events takes 6 + 2 + 1 + 20 + 3 + 2 = 34 bytes.
            for (int step = 0; step < stepCount; step++) {
                int tmp = (scriptData[pos] << 8) + (scriptData[pos + 1] & 0xFF);
                pos += 2;
                scriptOps[step * 3] = (short) tmp;
                tmp = (scriptData[pos] << 8) + (scriptData[pos + 1] & 0xFF);
                pos += 2;
                scriptOps[step * 3 + 1] = (short) tmp;
                tmp = (scriptData[pos] << 8) + (scriptData[pos + 1] & 0xFF);
                pos += 2;
                scriptOps[step * 3 + 2] = (short) tmp;
                flagA[step] = scriptData[pos++];
                flagB[step] = scriptData[pos++];
                // The count is a signed byte, so it must be between 0 and 127.
                int count = scriptData[pos++];
                // Each event holds five values: delay, left anim, left follow-up, right anim, right follow-up
                stepEvents[step] = new short[count * 5];
                for (int e = 0; e < count; e++) {
                    tmp = (scriptData[pos] << 8) + (scriptData[pos + 1] & 0xFF);
                    pos += 2;
                    stepEvents[step][e * 5] = (short) tmp;
                    tmp = (scriptData[pos] << 8) + (scriptData[pos + 1] & 0xFF);
                    pos += 2;
                    stepEvents[step][e * 5 + 1] = (short) tmp;
                    tmp = (scriptData[pos] << 8) + (scriptData[pos + 1] & 0xFF);
                    pos += 2;
                    stepEvents[step][e * 5 + 2] = (short) tmp;
                    tmp = (scriptData[pos] << 8) + (scriptData[pos + 1] & 0xFF);
                    pos += 2;
                    stepEvents[step][e * 5 + 3] = (short) tmp;
                    tmp = (scriptData[pos] << 8) + (scriptData[pos + 1] & 0xFF);
                    pos += 2;
                    stepEvents[step][e * 5 + 4] = (short) tmp;
                }
                variantA[step] = scriptData[pos++];
                variantB[step] = scriptData[pos++];
                extraFlags[step] = scriptData[pos++];
                tmp = (scriptData[pos] << 8) + (scriptData[pos + 1] & 0xFF);
                pos += 2;
                durations[step] = (short) tmp;
            }
        }
        leftSprite.anim = new Anim(Engine.sprites[3], 120, 120);
        rightSprite.anim = new Anim(Engine.sprites[3], 120, 120);
        stepIndex = 0;
        StoryScene.returnScene = returnScene;
        linkScene = entityLink;
        Engine.clearText();
        stepDone = false;
        // enterStep reads scriptOps at stepIndex 0, so the arrays must be filled before this call.
        enterStep();
        // If the first step's kind is not one of 100–105 or 109–113, and the previous mode was not
        // 102, state 0 makes the first update do nothing but move to state 1.
        if (scriptOps[stepIndex * 3] != 100
                && scriptOps[stepIndex * 3] != 102
                && scriptOps[stepIndex * 3] != 101
                && scriptOps[stepIndex * 3] != 103
                && scriptOps[stepIndex * 3] != 104
                && scriptOps[stepIndex * 3] != 105
                && scriptOps[stepIndex * 3] != 109
                && scriptOps[stepIndex * 3] != 111
                && scriptOps[stepIndex * 3] != 110
                && scriptOps[stepIndex * 3] != 112
                && scriptOps[stepIndex * 3] != 113
                && Engine.previousMode != 102) {
            state = 0;
        } else {
            state = 1;
        }
        Engine.textPos = 0;
        currentEntity = null;
        Engine.resetStage();
        Engine.drawBox(0, 0, 50, 40, 201);
        Engine.drawBox(50, 0, 270, 240, 202);
        Engine.drawBox(0, 40, 62, 200, 202);
    }

    static void drawScene() {
        StringBuffer sb;
        // The copy uses SpriteSheet.frames.length entries, so savedCodes (1000 long) and
        // textLayout must both be at least that long.
        if (savedCodes != null && Engine.pendingSfx == -1 && !menuOpen) {
            System.arraycopy(savedCodes, 0, Engine.textLayout, 0, SpriteSheet.frames.length);
            sb = new StringBuffer(savedText);
            Engine.dialogText = sb.toString();
            Engine.textProgress = savedScroll;
            savedCodes = null;
            savedText = null;
        }
        if (pendingCodes != null && menuOpen) {
            System.arraycopy(pendingCodes, 0, Engine.textLayout, 0, SpriteSheet.frames.length);
            sb = new StringBuffer(pendingText);
            Engine.dialogText = sb.toString();
            pendingCodes = null;
            pendingText = null;
        }
        // Neither the skipped first frame nor the finishing frames draw anything.
        if (state == 0 || state == 2) {
            return;
        }
        // bobTimer counts milliseconds since a flagB step started. Past 1000 the shake stops, and
        // the timer stops growing until enterStep resets it.
        if (bobTimer > 1000) {
            bobOffset = 0;
        } else {
            bobTimer += Engine.frameDelta;
        }
        if (menuOpen) {
            return;
        }
        int bobY = 0;
        // Portraits are drawn only for portrait kinds in the bottom layout: the left one when
        // flagA is 1, otherwise the right one, both at (56, 166).
        if (scriptOps[stepIndex * 3] < 100) {
            Engine.sprites[0].draw(Engine.graphics, 133, 160, 240 + bobOffset, 32);
            if (posX < 0) {
                if (!isSlotSkipped(stepIndex, 0)
                        && scriptOps[stepIndex * 3] != -1
                        && flagA[stepIndex] == 1) {
                    leftSprite.drawX = (56 + Engine.offsetX) << 8;
                    leftSprite.drawY = (166 + Engine.offsetY) << 8;
                    leftSprite.draw();
                }
                if (!isSlotSkipped(stepIndex, 1)
                        && scriptOps[stepIndex * 3 + 1] != -1
                        && flagA[stepIndex] != 1) {
                    rightSprite.drawX = (56 + Engine.offsetX) << 8;
                    rightSprite.drawY = (166 + Engine.offsetY) << 8;
                    rightSprite.draw();
                }
            }
        }
        // Flipping the sign every frame makes the text box move between +1 and -1.
        bobOffset = -bobOffset;
        Engine.sprites[116].setBlend(0);
        Engine.sprites[117].flush();
        if (scriptOps[stepIndex * 3] == 100) {
            bobY = 90;
            Engine.sprites[116].setAnimSet(3);
            Engine.sprites[0].draw(Engine.graphics, 137, 160, 210, 0);
            Engine.sprites[116].drawText(Engine.graphics, Engine.dialogText, Engine.textLayout, 65, 210, Engine.textProgress, 3, 6, timeLimit);
        } else if (scriptOps[stepIndex * 3] == 106) {
            // Kind 106 slides the box with the pointer between x 88 and 202. At pointerX 100,
            // fromCenter is 13 and fromRight is 103, so bobY is 13 - 14 = -1. At pointerX 190 the
            // values are 103 and 13, so bobY is -13 - 14 = -27.
            int swayLeft = Engine.pointer.pointerX - 50;
            if (Engine.pointer.pointerX > 87 && swayLeft < 153) {
                int fromCenter = Engine.pointer.pointerX - 87;
                int fromRight = 153 - swayLeft;
                bobY = (fromCenter < fromRight) ? fromCenter : -fromRight;
            }
            bobY -= 14;
            Engine.sprites[0].draw(Engine.graphics, 140, 160, bobY + 60, 0);
            Engine.drawText(118, 0, Engine.getString(scriptOps[stepIndex * 3 + 1]), 160, bobY + 85, 3);
            Engine.sprites[116].setAnimSet(4);
            Engine.sprites[116].drawText(Engine.graphics, Engine.dialogText, Engine.textLayout, 65, bobY + 120, Engine.textProgress, 3, 6, timeLimit);
        } else if (scriptOps[stepIndex * 3] == 107) {
        } else if (scriptOps[stepIndex * 3] == 108) {
            // Kind 108 draws two buttons, left at x 80 and right at x 195. A pressed button draws
            // its highlighted frame once, and choice then goes 1 or 2 → 3 → 4, which releases
            // updateScene.
            Engine.sprites[0].draw(Engine.graphics, 150, 160, 120, 0);
            if (choice == 1) {
                choice = 3;
                Engine.sprites[0].draw(Engine.graphics, 159, 80, 130, 0);
            } else if (Piece.isTouching(80, 130, 45, 45)) {
                Engine.sprites[0].draw(Engine.graphics, 159, 80, 130, 0);
            } else {
                Engine.sprites[0].draw(Engine.graphics, 158, 80, 130, 0);
            }
            if (choice == 2) {
                choice = 3;
                Engine.sprites[0].draw(Engine.graphics, 161, 195, 130, 0);
            } else if (Piece.isTouching(195, 130, 45, 45)) {
                Engine.sprites[0].draw(Engine.graphics, 161, 195, 130, 0);
            } else {
                Engine.sprites[0].draw(Engine.graphics, 160, 195, 130, 0);
            }
            if (choice == 3) {
                choice = 4;
            }
            Engine.sprites[116].drawText(Engine.graphics, Engine.dialogText, Engine.textLayout, 160, 98, Engine.textProgress, 3, 3, timeLimit);
        } else if (scriptOps[stepIndex * 3] == 102) {
            // Kind 102 builds the text layout again on every frame, at width 230, before drawing.
            Engine.sprites[74].draw(Engine.graphics, 8, 160, 120, 0);
            Engine.sprites[117].setBlend(0);
            Engine.textLayout = Engine.sprites[117].layout(Engine.dialogText, 230, 0);
            Engine.sprites[117].drawText(Engine.graphics, Engine.dialogText, Engine.textLayout, 45, 120 + bobOffset, Engine.textProgress, 10, 6, timeLimit);
            Engine.sprites[118].setAnimSet(9);
            // Blink the prompt roughly every half second
            if ((System.currentTimeMillis() & 512L) != 0L) {
                Engine.drawText(117, 1, Engine.getString(40), 160, 225, 3);
            }
        } else if (scriptOps[stepIndex * 3] == 112) {
            drawWaitDots();
        } else if (scriptOps[stepIndex * 3] == 101) {
            bobY = 85;
            // The icon frame is 9 + variantA - 1, so variantA 1 gives frame 9.
            Engine.sprites[0].draw(Engine.graphics, 134, 160, 120 + bobOffset + 85, 0);
            Engine.sprites[2].draw(Engine.graphics, 9 + variantA[stepIndex] - 1, 78, 204, 0);
            Engine.sprites[117].setBlend(0);
            Engine.sprites[117].setAnimSet(10);
            Engine.sprites[117].drawText(Engine.graphics, Engine.dialogText, Engine.textLayout, 111, 206, Engine.textProgress, 3, 6, timeLimit);
        } else if (scriptOps[stepIndex * 3] == 103) {
            Engine.sprites[0].draw(Engine.graphics, 137, 160, 120 + bobOffset, 0);
            effectSprite.draw();
        } else {
            // The default layout serves portrait kinds and any kind not handled above. The button
            // at (200, 142) shows its touched frame while it is touched.
            if (Piece.isTouching(200, 142, 115, 30)) {
                Engine.sprites[0].draw(Engine.graphics, 187, 200, 142, 0);
            } else {
                Engine.sprites[0].draw(Engine.graphics, 188, 200, 142, 0);
            }
            if (Engine.hasHelp && Engine.helpView != null) {
                Engine.helpView.refresh();
            }
            Engine.drawText(118, 0, Engine.getString(5), 260, 166, 33);
            if (posX < 0) {
                if (flagA[stepIndex] == 1) {
                    // The speaker's name string id is the slot kind plus 207, so kind 5 shows
                    // string 212.
                    Engine.drawText(118, 3, Engine.getString(scriptOps[stepIndex * 3] + 207), 82, 181, 24);
                } else {
                    Engine.drawText(118, 3, Engine.getString(scriptOps[stepIndex * 3 + 1] + 207), 87, 181, 24);
                }
                Engine.sprites[116].setAnimSet(4);
                Engine.sprites[116].drawText(Engine.graphics, Engine.dialogText, Engine.textLayout, 95, 180 + bobOffset, Engine.textProgress, phase, 20, timeLimit);
            } else {
                Engine.sprites[2].draw(Engine.graphics, 137, posX, posY, 0);
                Engine.sprites[117].drawText(Engine.graphics, Engine.dialogText, Engine.textLayout, posX - 100, posY, Engine.textProgress, 3, 6, timeLimit);
            }
        }
        Engine.sprites[117].flush();
        timeLimit += 5;
        if (phase < 3) {
            phase++;
        }
        // The marker is skipped for kinds 102, 104, 105 and 109–113, and also for 103, 107 and
        // 108.
        if (scriptOps[stepIndex * 3] != 102
                && scriptOps[stepIndex * 3] != 104
                && scriptOps[stepIndex * 3] != 105
                && scriptOps[stepIndex * 3] != 109
                && scriptOps[stepIndex * 3] != 110
                && scriptOps[stepIndex * 3] != 111
                && scriptOps[stepIndex * 3] != 112
                && scriptOps[stepIndex * 3] != 113) {
            if (scriptOps[stepIndex * 3] == 103
                    || scriptOps[stepIndex * 3] == 108
                    || scriptOps[stepIndex * 3] == 107) {
                return;
            }
            if (scriptOps[stepIndex * 3] == 100) {
                // The positions are pixel values shifted into 8.8, plus the screen offset: 67328
                // is 263 << 8 and 36608 is 143 << 8.
                markerSprite.drawX = 67328 + (Engine.offsetX << 8);
                markerSprite.drawY = 36608 + (Engine.offsetY << 8);
            } else if (scriptOps[stepIndex * 3] == 106) {
                markerSprite.drawX = 65280 + (Engine.offsetX << 8);
                markerSprite.drawY = 38912 + (Engine.offsetY << 8);
            } else if (scriptOps[stepIndex * 3] == 101) {
                markerSprite.drawX = 68096 + (Engine.offsetX << 8);
                markerSprite.drawY = 38912 + (Engine.offsetY << 8);
            } else {
                markerSprite.drawX = 76800 + (Engine.offsetX << 8);
                markerSprite.drawY = 62720 + (Engine.offsetY << 8);
            }
            // bobY moves the marker along with its box. The marker is lifted 20 pixels (5120 = 20
            // << 8) only while it is drawn, so the stored drawY keeps its base value.
            markerSprite.drawY += bobY << 8;
            markerSprite.drawY -= 5120;
            markerSprite.draw();
            markerSprite.drawY += 5120;
        }
    }

    private static void enterStep() {
        int popupFlag = 0;
        // The third slot of the step is the string id of its dialog text.
        Engine.dialogText = Engine.getString(scriptOps[stepIndex * 3 + 2]);
        Engine.sprites[116].setBlend(0);
        timeLimit = 1000;
        // Each kind chooses its layout width and marker setup. The default branch also sets phase
        // to 3, which skips the key-catch-up branch in updateScene.
        if (scriptOps[stepIndex * 3] == 100) {
            Engine.textLayout = Engine.sprites[116].layout(Engine.dialogText, 215, 0);
            markerSprite.drawX = 67328 + (Engine.offsetX << 8);
            markerSprite.drawY = 36608 + (Engine.offsetY << 8);
        } else if (scriptOps[stepIndex * 3] == 108) {
            Engine.textLayout = Engine.sprites[116].layout(Engine.dialogText, 215, 0);
            waiting = false;
        } else if (scriptOps[stepIndex * 3] == 107) {
            choice = 0;
            Engine.textLayout = Engine.sprites[116].layout(Engine.dialogText, 215, 0);
            waiting = false;
        } else if (scriptOps[stepIndex * 3] == 106) {
            Engine.textLayout = Engine.sprites[116].layout(Engine.dialogText, 200, 0);
            markerSprite.drawX = 65280 + (Engine.offsetX << 8);
            markerSprite.drawY = 38912 + (Engine.offsetY << 8);
        } else if (scriptOps[stepIndex * 3] == 101) {
            Engine.textLayout = Engine.sprites[116].layout(Engine.dialogText, 190, 0);
            markerSprite.anim.setSprite(Engine.sprites[0]);
            markerSprite.anim.play(34, -1);
            markerSprite.drawX = 68096 + (Engine.offsetX << 8);
            markerSprite.drawY = 38912 + (Engine.offsetY << 8);
            // variantA 2 plays sound 14 and sets popupFlag, which makes enterStep return before
            // the stepDone and sound checks at the end.
            if (variantA[stepIndex] == 2) {
                Engine.playSfx(14);
                popupFlag = 1;
            }
        } else if (scriptOps[stepIndex * 3] == 103) {
            effectSprite.anim.setSprite(Engine.sprites[2]);
            // The effect plays variantA once, and updateScene waits for it to finish.
            effectSprite.anim.play(variantA[stepIndex], 1);
            effectSprite.drawX = 43520 + (Engine.offsetX << 8);
            effectSprite.drawY = 30720 + (Engine.offsetY << 8);
            waiting = false;
        } else if (scriptOps[stepIndex * 3] == 102) {
            animFrame = 0;
            effectSprite.anim.setSprite(Engine.sprites[68]);
            markerSprite.anim.setSprite(Engine.sprites[68]);
            Engine.textLayout = Engine.sprites[117].layout(Engine.dialogText, 230, 0);
            waiting = false;
            Engine.clearText();
        } else if (scriptOps[stepIndex * 3] == 112) {
            loopCounter = 0;
        } else {
            phase = 3;
            Engine.textLayout = Engine.sprites[116].layout(Engine.dialogText, 200, 0);
            markerSprite.anim.setSprite(Engine.sprites[0]);
            markerSprite.anim.play(34, -1);
            markerSprite.drawX = 76800 + (Engine.offsetX << 8);
            markerSprite.drawY = 62720 + (Engine.offsetY << 8);
        }
        Engine.textProgress = 0;
        Engine.drawEnabled = true;
        // Both portraits are turned off and placed at (56, 166) in 8.8 before their sprites are
        // chosen.
        leftSprite.setEnabled(false);
        leftSprite.drawX = (56 + Engine.offsetX) << 8;
        leftSprite.drawY = (166 + Engine.offsetY) << 8;
        boolean directionUpdated = false;
        // The left portrait gets its sheet only when slot 0 is drawable. The right one is set up
        // only when the left one was, and its sheet is loaded on first use if it is still null.
        if (!isSlotSkipped(stepIndex, 0)
                && scriptOps[stepIndex * 3] != -1
                && scriptOps[stepIndex * 3] < 100) {
            directionUpdated = true;
            byte spriteIndex = spriteMap[scriptOps[stepIndex * 3]];
            leftSprite.anim.setSprite(Engine.sprites[spriteIndex]);
            leftSprite.anim.play(0, -1);
        }
        rightSprite.setEnabled(false);
        rightSprite.drawX = leftSprite.drawX;
        rightSprite.drawY = (166 + Engine.offsetY) << 8;
        if (!isSlotSkipped(stepIndex, 1)
                && directionUpdated
                && scriptOps[stepIndex * 3 + 1] != -1) {
            byte spriteIndex = spriteMap[scriptOps[stepIndex * 3 + 1]];
            if (Engine.sprites[spriteIndex] == null) {
                Engine.sprites[spriteIndex] = Engine.loadSprite(spriteIndex, 1, true, false);
            }
            rightSprite.anim.setSprite(Engine.sprites[spriteIndex]);
            rightSprite.anim.play(0, -1);
        }
        // On the first step both portraits play their entry direction. Later portrait steps do so
        // only for a slot whose kind changed from the previous step. If both changed, the right
        // portrait is the one updateScene checks.
        if (stepIndex == 0) {
            advancing = true;
            currentSprite = leftSprite;
            leftSprite.setDirection(2, false);
            rightSprite.setDirection(2, false);
        } else if (scriptOps[stepIndex * 3] < 100) {
            if (scriptOps[stepIndex * 3] != scriptOps[(stepIndex - 1) * 3]) {
                advancing = true;
                currentSprite = leftSprite;
                leftSprite.setDirection(2, false);
            }
            if (scriptOps[stepIndex * 3 + 1] != scriptOps[(stepIndex - 1) * 3 + 1]) {
                advancing = true;
                currentSprite = rightSprite;
                rightSprite.setDirection(2, false);
            }
        }
        // Restarts the shake: offset 1, with the timer counting from 0.
        if (flagB[stepIndex] == 1) {
            bobOffset = 1;
            bobTimer = 0;
        }
        stepTimer = 0;
        // Event 0 fires here at once if its delay is 0 or less (>=). Later events fire from
        // updateScene only once stepTimer is strictly greater than the delay.
        eventIndex = 0;
        if (eventIndex >= 0 && eventIndex <= stepEvents[stepIndex].length / 5 - 1) {
            int eventDelay = stepEvents[stepIndex][eventIndex * 5];
            slotA = stepEvents[stepIndex][eventIndex * 5 + 1];
            slotB = stepEvents[stepIndex][eventIndex * 5 + 2];
            slotC = stepEvents[stepIndex][eventIndex * 5 + 3];
            slotD = stepEvents[stepIndex][eventIndex * 5 + 4];
            if (stepTimer >= eventDelay) {
                // A follow-up of -1 loops the animation; any other value plays it once, and
                // updateScene then loops the follow-up.
                if (slotA > -1) {
                    if (slotB == -1) {
                        leftSprite.anim.play(slotA, -1);
                    } else {
                        leftSprite.anim.play(slotA, 1);
                    }
                }
                if (slotC > -1) {
                    if (slotD == -1) {
                        rightSprite.anim.play(slotC, -1);
                    } else {
                        rightSprite.anim.play(slotC, 1);
                    }
                }
                eventIndex++;
            }
        }
        if (popupFlag != 0) {
            return;
        }
        // On a portrait step, a speaking slot of kind 2, 3, 4, 20 or 30 sets stepDone, and only
        // startScene clears it. A first step whose kind is not a portrait queues sound 11 instead.
        if (scriptOps[stepIndex * 3] != -1
                && scriptOps[stepIndex * 3] < 100
                && !stepDone) {
            if (scriptOps[stepIndex * 3] == 2 && flagA[stepIndex] == 1
                    || scriptOps[stepIndex * 3 + 1] == 2 && flagA[stepIndex] != 1) {
                stepDone = true;
            } else if (scriptOps[stepIndex * 3] == 3 && flagA[stepIndex] == 1
                    || scriptOps[stepIndex * 3 + 1] == 3 && flagA[stepIndex] != 1) {
                stepDone = true;
            } else if (scriptOps[stepIndex * 3] == 4 && flagA[stepIndex] == 1
                    || scriptOps[stepIndex * 3 + 1] == 4 && flagA[stepIndex] != 1) {
                stepDone = true;
            } else if (scriptOps[stepIndex * 3] == 30 && flagA[stepIndex] == 1
                    || scriptOps[stepIndex * 3 + 1] == 30 && flagA[stepIndex] != 1) {
                stepDone = true;
            } else if (scriptOps[stepIndex * 3] == 20 && flagA[stepIndex] == 1
                    || scriptOps[stepIndex * 3 + 1] == 20 && flagA[stepIndex] != 1) {
                stepDone = true;
            }
        } else if (stepIndex == 0) {
            Engine.queueSound(11, false);
        }
    }

    private static int stepDistance() {
        // textLayout[0] is the entry count, and entry i's value is at 2i + 1. The result is entry
        // min(textProgress + 2, count - 1) minus entry textProgress - 1 (or 0 at the start). For
        // example, progress 3 with count 10 gives textLayout[11] - textLayout[5].
        int first = Engine.textProgress - 1 + 3;
        if (first >= Engine.textLayout[0]) {
            first = Engine.textLayout[0] - 1;
        }
        short startVal = 0;
        if (Engine.textProgress > 0) {
            startVal = Engine.textLayout[(Engine.textProgress - 1 << 1) + 1];
        }
        short endVal = Engine.textLayout[(first << 1) + 1];
        return endVal - startVal;
    }

    static void drawMenu() {
        // The cursor's Anim is created on first use, because the field starts without one.
        if (cursor.anim == null) {
            cursor.anim = new Anim(Engine.sprites[0], 10, 10);
        }
        if (menuOpen) {
            Engine.sprites[0].draw(Engine.graphics, 67, 160, 150, 0);
            Engine.drawText(118, 0, "x", 38, 127, 20);
            Engine.sprites[118].setAnimSet(9);
            Engine.drawText(118, 0, Engine.getString(351), 23, 175, 6);
            Engine.drawText(118, 0, Engine.getString(100), 23, 87, 6);
            Engine.drawText(118, 0, Engine.getString(102), 173, 87, 6);
            Engine.drawText(118, 0, Engine.getString(103), 173, 135, 6);
            Engine.sprites[118].flush();
            // The description shown is string 352 plus the last slot, laid out at width 280.
            Engine.dialogText = Engine.getString(352 + Piece.lastSlot);
            Engine.textLayout = Engine.sprites[116].layout(Engine.dialogText, 280, 0);
            Engine.sprites[116].setBlend(1);
            Engine.sprites[116].drawText(Engine.graphics, Engine.dialogText, Engine.textLayout, 155, 200, 0, 999, 3);
            Engine.sprites[118].setMode(1);
            drawNumber(GameStage.coins, 110, 133, 10);
            drawNumber(GameStage.totalScore, 295, 127, 8);
            drawNumber(GameStage.playCount, 143, 88, 10);
            drawNumber(GameStage.clearCount, 295, 88, 10);
            Engine.sprites[118].setMode(0);
            cursor.anim.play(34, -1);
            cursor.drawX = (Engine.offsetX + 288) << 8;
            cursor.drawY = (Engine.offsetY + 223) << 8;
            cursor.draw();
        }
    }

    private static void drawNumber(int value, int x, int y, int anchor) {
        // Digits are drawn with blend 1, and blend is then set back to 0 for other text.
        Engine.sprites[118].setBlend(1);
        Engine.sprites[118].drawText(Engine.graphics, "" + value, x, y, anchor);
        Engine.sprites[118].setBlend(0);
    }

    /**
     * Returns true when the touch was used by the scene or the menu. With input ready, mode 101
     * always consumes it and any mode other than 103 leaves it to the caller.
     */
    static boolean handleTouch() {
        if (Engine.inputReady && Engine.mode == 101) {
            return true;
        }
        if (Engine.inputReady && Engine.mode != 103) {
            return false;
        }
        // A press in the top-right 50x45 corner starts the toggle animation. The menu flips only
        // after that animation finishes, while dragging blocks further toggles.
        if (Piece.pressed(270, 0, 50, 45) && !Engine.dragging && !menuOpen) {
            Engine.dragging = true;
            Engine.touchAnim = new Anim(Engine.sprites[0], 0, 0);
            Engine.touchAnim.play(45, 1);
            Engine.touchAnim.moveTo(277, 0);
            Engine.touchTarget = null;
            return true;
        }
        if (Engine.dragging && Engine.touchAnim != null) {
            Engine.touchAnim.update(Engine.frameDelta);
            if (Engine.touchAnim.isFinished()) {
                menuOpen = !menuOpen;
                Engine.dragging = false;
                Engine.touchAnim = null;
                // Keep the current dialog so it can be restored once the menu closes
                if (menuOpen && Engine.mode == 103) {
                    savedCodes = new short[1000];
                    System.arraycopy(Engine.textLayout, 0, savedCodes, 0, SpriteSheet.frames.length);
                    savedText = new String(Engine.dialogText);
                    savedScroll = Engine.textProgress;
                }
            }
            Engine.redraw();
            Engine.clearText();
            return true;
        }
        // While the menu is open, a press in the top-left 50x40 box is left to the caller, and a
        // press anywhere else from x 52 closes the menu.
        if (menuOpen && Piece.pressed(0, 0, 50, 40)) {
            return false;
        }
        if (menuOpen && Piece.pressed(52, 1, 268, 240)) {
            menuOpen = false;
            Engine.redraw();
            Engine.clearText();
            return true;
        }
        if (Piece.held(270, 0, 50, 45)) {
            return true;
        }
        return false;
    }

    static void updateScene() {
        // The key is read before the state checks, on every call.
        int key = Engine.readKey();
        if (state == 0) {
            state = 1;
            return;
        }
        if (state == 2) {
            finishScene();
            return;
        }
        if (advancing) {
            advancing = false;
            // The advancing flag is used up on this frame. The step moves on here only if the
            // portrait's delay is already negative; otherwise the event timer is only reset.
            if (currentSprite.delay < 0) {
                // On the last step, a return entity of type 102 or 104 is finished at once. State
                // 2 then runs finishScene on the next update.
                if (stepIndex >= stepCount - 1) {
                    if (returnScene >= 0) {
                        Piece pieceAt = Engine.getPiece(returnScene);
                        if (pieceAt != null
                                && (pieceAt.type == 102 || pieceAt.type == 104)) {
                            finishScene();
                        }
                    }
                    state = 2;
                    return;
                }
                stepIndex++;
                enterStep();
            }
            stepTimer = 0;
            eventIndex = 0;
            return;
        }
        stepTimer += Engine.frameDelta;
        // At most one event fires per frame, in list order, once stepTimer is past its delay.
        if (eventIndex >= 0 && eventIndex <= stepEvents[stepIndex].length / 5 - 1) {
            int eventDelay = stepEvents[stepIndex][eventIndex * 5];
            slotA = stepEvents[stepIndex][eventIndex * 5 + 1];
            slotB = stepEvents[stepIndex][eventIndex * 5 + 2];
            slotC = stepEvents[stepIndex][eventIndex * 5 + 3];
            slotD = stepEvents[stepIndex][eventIndex * 5 + 4];
            if (stepTimer > eventDelay) {
                if (slotA > -1) {
                    if (slotB == -1) {
                        leftSprite.anim.play(slotA, -1);
                    } else {
                        leftSprite.anim.play(slotA, 1);
                    }
                }
                if (slotC > -1) {
                    if (slotD == -1) {
                        rightSprite.anim.play(slotC, -1);
                    } else {
                        rightSprite.anim.play(slotC, 1);
                    }
                }
                eventIndex++;
            }
        }
        // When a one-shot animation ends, its follow-up starts looping and the slot is cleared so
        // it is not started again.
        if (slotB != -1 && leftSprite.anim.isFinished()) {
            leftSprite.anim.play(slotB, -1);
            slotB = -1;
        }
        if (slotD != -1 && rightSprite.anim.isFinished()) {
            rightSprite.anim.play(slotD, -1);
            slotD = -1;
        }
        boolean force = false;
        if (scriptOps[stepIndex * 3] == 102) {
            waiting = false;
            boolean pressed = false;
            int pK = Engine.readKey();
            // Kind 102 waits, with its timer held at 0, until a key is read or held.
            if (pK > 0 || Engine.keyHeld) {
                stepTimer = 0;
                pressed = true;
            }
            if (!pressed) {
                return;
            }
        } else if (scriptOps[stepIndex * 3] == 112) {
            waiting = false;
            // On its first frame, kind 112 queues a sound for every layer, turns the layers off
            // and stores the counters, which takes loopCounter to 2. After that it adds 1 per
            // frame and reaches 30 on frame 29, which enters state 2.
            if (loopCounter == 0) {
                loopCounter++;
                Engine.clearAll = true;
                for (int li = Engine.layerCount; --li >= 0;) {
                    Engine.queueSound(Engine.layerIds[li], false);
                }
                Engine.setLayers(false);
                Engine.savedMusic = GameStage.clearCount;
                Engine.savedSfx = GameStage.playCount;
            }
            loopCounter++;
            if (loopCounter >= 30) {
                loopCounter = 0;
                state = 2;
            }
            return;
        }
        if (scriptOps[stepIndex * 3] == 103) {
            waiting = false;
            // Sound 13 plays on every frame that the effect status is 2, and the step is forced
            // forward once the effect ends.
            if (effectSprite.anim.getStatus() == 2) {
                Engine.playSfx(13);
            }
            if (effectSprite.anim.isFinished()) {
                force = true;
            }
        }
        if (scriptOps[stepIndex * 3] == 107) {
            force = true;
        }
        if (scriptOps[stepIndex * 3] == 108) {
            choiceMode = 1;
            waiting = false;
            if (Piece.pressed(80, 130, 45, 45)) {
                choiceLeft = true;
                choice = 1;
                Engine.playSfx(9);
            } else if (Piece.pressed(195, 130, 45, 45)) {
                choiceLeft = false;
                choice = 2;
                Engine.playSfx(10);
            }
            // The step is held until drawScene has shown the pressed button and moved choice to 4.
            if (choice < 4) {
                return;
            }
            force = true;
        }
        // Other steps move on only on key 11, 5 or 19, unless waiting or a forced advance applies.
        if (!waiting
                && !force
                && (key != 11 && key != 5 && key != 19)) {
            return;
        }
        if (stepDistance() > timeLimit) {
            timeLimit = stepDistance();
        }
        if (phase < 3) {
            if (Engine.textProgress < Engine.textLayout[0]) {
                phase = 3;
                return;
            }
        }
        // Kind 102 reveals 10 layout entries per advance, and every other kind reveals 3.
        if (scriptOps[stepIndex * 3] == 102) {
            Engine.textProgress += 10;
        } else if (scriptOps[stepIndex * 3] == 103) {
            if (!effectSprite.anim.isFinished()) {
                return;
            }
            Engine.textProgress += 3;
        } else {
            Engine.textProgress += 3;
        }
        // Once the text end is reached, the increment is undone. A portrait plays its exit
        // direction if this is the last step or the next step changes its slot; if both exit, the
        // right one is watched. With no exit, the next step starts at once.
        if (waiting || Engine.textProgress >= Engine.textLayout[0]) {
            Engine.textProgress -= 3;
            if (scriptOps[stepIndex * 3] < 100) {
                advancing = false;
                if (stepIndex == stepCount - 1
                        || scriptOps[stepIndex * 3] != scriptOps[(stepIndex + 1) * 3]) {
                    advancing = true;
                    currentSprite = leftSprite;
                    leftSprite.setDirection(2, true);
                }
                if (stepIndex == stepCount - 1
                        || scriptOps[stepIndex * 3 + 1] != scriptOps[(stepIndex + 1) * 3 + 1]) {
                    advancing = true;
                    currentSprite = rightSprite;
                    rightSprite.setDirection(2, true);
                }
            }
            if (!advancing) {
                if (stepIndex >= stepCount - 1) {
                    if (returnScene >= 0) {
                        Piece pieceAt = Engine.getPiece(returnScene);
                        if (pieceAt != null
                                && (pieceAt.type == 102 || pieceAt.type == 104)) {
                            finishScene();
                        }
                    }
                    state = 2;
                    return;
                }
                stepIndex++;
                enterStep();
                stepTimer = 0;
                eventIndex = 0;
            }
        }
    }

    private static boolean isSlotSkipped(int index, int slot) {
        // Slots of -1, of 100 and up, or mapping to a sheet from 6 to 29 are not drawn. With the
        // current table only kinds 0, 1 and 2 (sheets 3, 4, 5) are drawn, for example kind 4 maps
        // to 7 and is skipped.
        if (scriptOps[index * 3 + slot] == -1
                || scriptOps[index * 3 + slot] >= 100) {
            return true;
        }
        byte spriteIndex = spriteMap[scriptOps[index * 3 + slot]];
        if (spriteIndex >= 6 && spriteIndex <= 29) {
            return true;
        }
        return false;
    }

    private static void triggerEntity(int entityId) {
        // A missing entity is removed. Type 102 is opened, type 104 queues params[7] as the next
        // scene and switches to mode 101, and any other type is activated.
        Piece piece = Engine.getPiece(entityId);
        if (piece == null) {
            Engine.removeEntity(entityId);
        } else if (piece.type == 102) {
            Piece.open(entityId);
        } else if (piece.type == 104) {
            Engine.pendingScene = piece.params[7];
            Engine.changeScene(101);
            Engine.dialogY = 202;
            Engine.skipPending = true;
        } else {
            piece.activate(true);
        }
    }

    private static void finishScene() {
        waiting = false;
        // Scene id 1 starts a screen flash when it ends.
        if (sceneIndex == 1) {
            Piece.screenFlash.start(4096);
        }
        // An entity of type 106 routes on the choice: 2 resets its mode and starts params[10], 3
        // increments its mode and starts params[11], and 4 starts params[12]. Each starts a new
        // scene without the cleanup below.
        if (currentEntity != null && currentEntity.type == 106) {
            if (choice == 2) {
                currentEntity.mode = Piece.defaultMode;
                startScene(currentEntity.params[10], -1, -1);
                return;
            }
            if (choice == 3) {
                currentEntity.mode++;
                startScene(currentEntity.params[11], -1, -1);
                return;
            }
            if (choice == 4) {
                startScene(currentEntity.params[12], -1, -1);
            }
        } else {
            // The return entity is triggered unless a choice was made and the right button was
            // picked. The right button triggers params[18] instead, which needs currentEntity to
            // be set.
            if (returnScene >= 0
                    && (choiceMode < 1 || choiceMode == 1 && choiceLeft)) {
                triggerEntity(returnScene);
            }
            if (choiceMode == 1 && !choiceLeft && currentEntity.params[18] >= 0) {
                triggerEntity(currentEntity.params[18]);
            }
            // For a linked type-53 entity showing frame 9, 10 or 11, the return piece's id is
            // stored when that piece is type 102; otherwise the linked entity plays animation 8.
            if (linkScene > 0) {
                Piece piece = Engine.getPiece(returnScene);
                Piece p2 = Engine.getPiece(linkScene);
                if (p2 != null && p2.type == 53) {
                    if (p2.anim.getFrame() == 9
                            || p2.anim.getFrame() == 11
                            || p2.anim.getFrame() == 10) {
                        if (piece != null && piece.type == 102) {
                            p2.params[11] = piece.id;
                        } else {
                            p2.anim.play(8, -1);
                        }
                    }
                } else if (p2 != null && p2.type == 98) {
                    p2.anim.play(1, -1);
                }
            }
            if (currentEntity != null) {
                if (currentEntity.params[17] >= 0) {
                    Piece.lastSlot = currentEntity.params[17];
                }
                if (currentEntity.params[12] == 2) {
                    Engine.changeScene(107);
                }
            }
            Engine.hintIcon = false;
            if (Engine.mode == 103) {
                Engine.changeScene(101);
            }
            // The script arrays and portrait anims are cleared here, so drawScene and updateScene
            // must not run on this scene again until startScene is called.
            scriptOps = null;
            flagA = null;
            flagB = null;
            choiceLeft = false;
            choiceMode = -1;
            choice = -1;
            leftSprite.anim = null;
            rightSprite.anim = null;
            Engine.setEntityLayer(-1, -2, false);
            Engine.resetStage();
            Engine.drawBox(0, 0, 50, 40, 201);
        }
    }

    private static void drawWaitDots() {
        StringBuffer buf = new StringBuffer(Engine.dialogText);
        // Draws one dot for every two frames of a 12-frame cycle: a count of 5 appends dots at i
        // 0, 2 and 4, giving three dots. The cycle runs from 0 to 6 dots.
        int count = loopCounter % 12;
        for (int i = 0; i < count; i++) {
            if (i % 2 == 0) {
                buf.append(".");
            }
        }
        Engine.drawText(118, 0, buf.toString(), 90, 120, 6);
    }
}
