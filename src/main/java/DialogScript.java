/**
 * Runs scripted conversations and prompt screens over the game view. loadDialog pulls the packed
 * dialog file into memory, startDialog unpacks one block into parallel per-step arrays and
 * prepares step 0 through setupStep, and then each frame tick advances a small state machine while
 * updateDialog draws the current step. The first eventTable entry of a step is either a left
 * speaker id below MODE_CHOICE, which gets portraits, a name and a cursor, or a layout mode from
 * MODE_CHOICE up. Steps pass through portrait fades (setupStep fades in, checkTransition fades
 * out) before tick moves on, and endDialog fires follow-up scripts, may chain into another block
 * and drops the per-step arrays. handlePauseInput and drawSummary run a status screen, and the
 * running text is saved before it opens and restored after it closes.
 */
public final class DialogScript {

   /**
    * Period of the saving dots: drawDots uses dotTick % 12, so dotSteps runs 0..11 and the dot
    * count repeats every 12 ticks.
    */
   static final byte DOT_CYCLE = 12;

   /**
    * Values from here up are layout modes stored in a step's first eventTable entry; lower values
    * are speaker ids, so each "< MODE_CHOICE" test means "a speaker step", and -1 is handled as no
    * speaker.
    */
   static final byte MODE_CHOICE = 100;
   static final byte MODE_BOX = 101;
   static final byte MODE_TEXT = 102;
   static final byte MODE_HELPER = 103;
   static final byte MODE_HINT = 104;
   static final byte MODE_CHOICE2 = 105;
   static final byte MODE_FULL_BOX = 106;
   static final byte MODE_OVER = 107;
   static final byte MODE_YES_NO = 108;
   static final byte MODE_BLUR = 109;
   static final byte MODE_QUESTION = 110;
   static final byte MODE_PAUSE = 111;
   static final byte MODE_SAVING = 112;
   static final byte MODE_SKIP = 113;

   /**
    * Left and right portraits get new animators in startDialog and lose them in endDialog, so they
    * only work while a dialog runs; updateDialog draws just the speaking side's one, in the same
    * screen spot for either side.
    */
   static Unit leftSprite = new Unit();
   static Unit rightSprite = new Unit();
   static Unit helperSprite = new Unit();
   static Unit cursorSprite = new Unit();

   /**
    * Animations of the current gfx frame: an id above -1 is started, a follow-up of -1 loops it,
    * and any other follow-up plays it once and then loops the follow-up, as handled in tick.
    */
   static int leftAnimId;
   static int leftFollowAnim;
   static int rightAnimId;
   static int rightFollowAnim;
   /**
    * 0 means started but not yet drawn (tick turns it into 1), 1 means running, and 2 means
    * finished, so tick calls endDialog on its next call; updateDialog draws nothing in 0 or 2.
    */
   static int state;
   /**
    * While true, tick stops paging and waits for Unit.isAvailable(); it then moves to the next
    * step only when fadingPortrait.fadeStep is negative, otherwise it only restarts the step
    * timer.
    */
   static boolean portraitFading;
   static Unit fadingPortrait;
   /**
    * When true, tick pages as if an advance key were pressed and ends the step even if text rows
    * remain.
    */
   static boolean skipRequested;

   /**
    * Holds the id of the block loadBlock stopped on; endDialog compares it with 1.
    */
   static int blockId;
   /**
    * The whole first entry of the dialog file. Its 16-bit fields are big-endian and signed because
    * the high byte is sign-extended, so bytes FF FF read as -1; only block offsets are masked to
    * 0..65535.
    */
   static byte[] scriptData;
   // three entries per step: left speaker, right speaker, text id
   static short[] eventTable;
   /**
    * 1 when the left speaker talks; any other value picks the right speaker for the portrait, the
    * name and the blocked checks.
    */
   static byte[] leftTalks;
   /**
    * Per-step byte; a value of 1 makes setupStep zero the shake offset and timer.
    */
   static byte[] modes;
   /**
    * Per-step number: the icon frame of sprite 2 in MODE_BOX, where a value of 2 also plays effect
    * 14 and skips the speaker checks, and the one-shot helper animation in MODE_HELPER.
    */
   static byte[] iconFrames;
   static byte[] stepFlags;
   static byte[] stepDelay;
   static short[] stepParams;
   /**
    * eventCount is the number of steps in the loaded block; currentStep indexes every per-step
    * array and runs 0..eventCount-1.
    */
   static int currentStep;
   static int eventCount;
   /**
    * Script triggered when the dialog ends; a negative id triggers nothing.
    */
   static int eventId;
   /**
    * Limit passed to drawWrappedTextLimited: set to 1000 for each step, raised by 5 per drawn
    * frame, and lifted to computeProgress() on a press.
    */
   static int revealCount;
   /**
    * Row limit for the portrait-layout text; updateDialog raises it by one per drawn frame until
    * it reaches 3.
    */
   static int visibleLines;
   /**
    * Unit acted on in endDialog when above 0; startDialog forces it to -1 for block 4203.
    */
   static int linkedScriptId;
   /**
    * Event unit whose params endDialog reads for chaining, objectives and state changes;
    * startDialog sets it to null, which skips all of those.
    */
   static Unit currentEvent;
   static boolean blocked;
   /**
    * Sum of GameCanvas.animFrame since the step or its fade began; a gfx frame fires once this
    * passes its start time.
    */
   static int stepTimer;
   /**
    * Bubble position from the block header; a negative textX selects the portrait layout,
    * otherwise a bubble is drawn at textX, textY with its text starting 100 to the left.
    */
   static int textX;
   static int textY;
   // five entries per frame: start time, left anim, left follow-up, right anim, right follow-up
   static short[][] gfxFrames;
   /**
    * Next gfx frame of the current step; each setupStep or tick call applies at most one frame.
    */
   static int gfxFrameIndex;
   /**
    * shakeOffset flips sign on every drawn frame, moving box and text up and down; once shakeTimer
    * passes 1000 it is held at 0, and a step whose modes entry is 1 zeroes both.
    */
   static int shakeOffset;
   static int shakeTimer;
   /**
    * Maps a speaker id, the index 0..39, to a sprite sheet index for portraits; hasNoPortrait
    * treats sheets 6..29 as having no portrait.
    */
   static final byte[] sprIds = new byte[]{3, 4, 5, 6, 7, 8, 9, 9, 10, 11, 12, 9, 9, 9, 9, 12, 13, 14, 15, 16, 17, 9, 13, 18, 19, 6, 20, 21, 22, 21, 23, 24, 25, 26, 26, 27, 12, 28, 29, 28};
   /**
    * Snapshot of textWidths, currentText and the first row, taken by handlePauseInput when the
    * status screen opens in scene 103; updateDialog writes it back once the screen closes.
    */
   static short[] savedDialogLayout = null;
   static String savedDialogText = null;
   static int savedFirstLine = 0;
   /**
    * Toggled by key 19; while true updateDialog skips the dialog and drawSummary draws the status
    * screen.
    */
   static boolean statusShown;
   /**
    * Result of the last yes/no step, true for choice 1; endDialog uses it to pick between eventId
    * and params[18].
    */
   static boolean answeredYes;
   /**
    * Written back into textWidths and currentText by updateDialog while the status screen is
    * shown, then cleared.
    */
   static short[] savedStatusLayout = null;
   static String savedStatusText = null;
   /**
    * Unit drawn on the status screen; drawSummary gives it an animator on first use.
    */
   static Unit overlay = new Unit();
   /**
    * Yes/no selection, 1 or 2 and forced to 2 when out of range; MODE_OVER setup sets 0 and
    * endDialog sets -1, and endDialog reads 2..4 to chain blocks for a type 106 event.
    */
   static int choice;
   /**
    * Set to 1 by a yes/no step and reset to -1 by endDialog; endDialog treats values below 1 as
    * "no question asked".
    */
   static int branch;
   /**
    * 2 makes MODE_TEXT draw the helper; setupStep resets it to 0 for each MODE_TEXT step.
    */
   static int helperState;
   /**
    * 2 makes the shared layout in updateDialog call drawHint; tick resets it to 0 when the dialog
    * ends. hintX and hintY place the bobbing marker.
    */
   static byte hintState;
   static int hintX;
   static int hintY;
   /**
    * Counter for MODE_SAVING: runSaving saves when it is 0 and ends the step at 30, and drawDots
    * derives the dot count from it.
    */
   static int dotTick;

   static {
      hintState = 0;
      hintX = 106;
      hintY = 90;
      dotTick = 0;
   }

   /**
    * Must run before any startDialog, since loadBlock reads only scriptData; entry 0 of "/DIALOG"
    * is read whole and the entry list reset afterwards.
    */
   static void loadDialog() {
      GameCanvas.openEntryByName("/DIALOG");
      scriptData = GameCanvas.readEntryBytes(0);
      GameCanvas.resetEntries();
   }

   /**
    * Layout: a 16-bit block count, then one 16-bit offset per block, each pointing at a block that
    * starts with its 16-bit id. The search stops at the first match; with no match it ends on the
    * last entry, and that block is read.
    */
   private static void loadBlock(int id) {
      int blockCount = (scriptData[0] << 8) + (scriptData[1] & 255);
      int offset = -1;

      for(int index = 0; index < blockCount; ++index) {
         int entry = 2 + index * 2;
         offset = (scriptData[entry] << 8) + (scriptData[entry + 1] & 255) & 0xffff;
         blockId = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
         if(blockId == id) {
            break;
         }
      }

      // Only reached with a count of 0 or less; the arrays then keep the previous block's
      // contents.
      if(offset == -1) {
         return;
      }

      // After the id come textX, textY and the step count, 16 bits each.
      offset += 2;
      textX = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
      offset += 2;
      textY = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
      offset += 2;
      eventCount = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
      offset += 2;
      // All per-step arrays are reallocated together so each has eventCount entries.
      eventTable = new short[eventCount * 3];
      leftTalks = new byte[eventCount];
      modes = new byte[eventCount];
      iconFrames = new byte[eventCount];
      stepFlags = new byte[eventCount];
      stepDelay = new byte[eventCount];
      stepParams = new short[eventCount];
      gfxFrames = new short[eventCount][];

      // Each step holds three 16-bit ids (left speaker, right speaker, text), the bytes leftTalks,
      // modes and frame count, five 16-bit values per frame, the bytes icon, flags and delay, and
      // a 16-bit param: 14 + 10 × frames bytes, so a step with 2 frames takes 34 bytes.
      for(int step = 0; step < eventCount; ++step) {
         int value = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
         offset += 2;
         eventTable[step * 3 + 0] = (short)value;
         value = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
         offset += 2;
         eventTable[step * 3 + 1] = (short)value;
         value = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
         offset += 2;
         eventTable[step * 3 + 2] = (short)value;
         leftTalks[step] = scriptData[offset++];
         modes[step] = scriptData[offset++];
         // Read as a signed byte, so the file must keep frame counts within 0..127.
         byte frameCount = scriptData[offset++];
         gfxFrames[step] = new short[frameCount * 5];

         for(int frame = 0; frame < frameCount; ++frame) {
            value = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
            offset += 2;
            gfxFrames[step][frame * 5 + 0] = (short)value;
            value = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
            offset += 2;
            gfxFrames[step][frame * 5 + 1] = (short)value;
            value = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
            offset += 2;
            gfxFrames[step][frame * 5 + 2] = (short)value;
            value = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
            offset += 2;
            gfxFrames[step][frame * 5 + 3] = (short)value;
            value = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
            offset += 2;
            gfxFrames[step][frame * 5 + 4] = (short)value;
         }

         iconFrames[step] = scriptData[offset++];
         stepFlags[step] = scriptData[offset++];
         stepDelay[step] = scriptData[offset++];
         value = (scriptData[offset] << 8) + (scriptData[offset + 1] & 255);
         offset += 2;
         stepParams[step] = (short)value;
      }
   }

   /**
    * A negative block number only returns to GameCanvas.lastScene and leaves dialog state alone.
    * Otherwise the call resets step, ids, blocked and touch regions, which lets endDialog chain
    * into it.
    */
   static void startDialog(int blockNumber, int scriptId, int linkedId) {
      if(blockNumber < 0) {
         GameCanvas.setState(GameCanvas.lastScene);
      } else {
         if(blockNumber == 4203) {
            linkedId = -1;
         }

         Unit next;
         // next is read before the unit changes, so the walk continues whatever setAnimation() does
         // to the list.
         for(Unit unit = Unit.layerHeads[1]; unit != null; unit = next) {
            next = unit.next;
            if(unit.type == 91 && unit.moveState == 1) {
               unit.moveState = 4;
               unit.prevPosX = unit.velX;
               unit.prevPosY = unit.velY;
               unit.animator.setAnimation(4, -1);
            }
         }

         GameCanvas.setSoftKeys(-1, -2, false);
         // The block must be loaded before setupStep, which reads eventTable at currentStep 0.
         loadBlock(blockNumber);
         // New portrait animators on sheet 3 are needed each time because endDialog sets both to
         // null; setupStep then swaps in each speaker's sheet.
         leftSprite.animator = new Sprite(GameCanvas.sprites[3], 120, 120);
         rightSprite.animator = new Sprite(GameCanvas.sprites[3], 120, 120);
         // The cursor and helper keep their animators and only change sheets in setupStep, so they
         // are built on the first dialog. The cursor starts on the arrow animation 32 of sprite 0.
         if(cursorSprite.animator == null) {
            cursorSprite.animator = new Sprite(GameCanvas.sprites[0], 10, 10).setAnimation(32, -1);
         }

         if(helperSprite.animator == null) {
            helperSprite.animator = new Sprite(GameCanvas.sprites[0], 10, 10);
         }

         currentStep = 0;
         eventId = scriptId;
         linkedScriptId = linkedId;
         if(GameCanvas.currentChapter == 0 && linkedScriptId == 221) {
            GameCanvas.playEffect(12);
         }

         GameCanvas.clearInputState();
         blocked = false;
         setupStep();
         // Speaker steps and MODE_FULL_BOX, MODE_OVER and MODE_YES_NO start in state 0 unless
         // lastScene is 102, so their first tick only moves to 1 and nothing is drawn that frame;
         // the listed modes draw at once.
         if(eventTable[currentStep * 3 + 0] != MODE_CHOICE && eventTable[currentStep * 3] != MODE_TEXT && eventTable[currentStep * 3] != MODE_BOX && eventTable[currentStep * 3] != MODE_HELPER && eventTable[currentStep * 3] != MODE_HINT && eventTable[currentStep * 3] != MODE_CHOICE2 && eventTable[currentStep * 3] != MODE_BLUR && eventTable[currentStep * 3] != MODE_PAUSE && eventTable[currentStep * 3] != MODE_QUESTION && eventTable[currentStep * 3] != MODE_SAVING && eventTable[currentStep * 3] != MODE_SKIP && GameCanvas.lastScene != 102) {
            state = 0;
         } else {
            state = 1;
         }

         // Touch code 201 covers the top-left 45×40 corner, the same area handlePauseInput tests,
         // and code 202 covers two rectangles of the dialog area; endDialog keeps only 201.
         GameCanvas.fadeOpacity = 0;
         currentEvent = null;
         GameCanvas.clearTouchRegions();
         GameCanvas.addTouchRegion(0, 0, 45, 40, 201);
         GameCanvas.addTouchRegion(45, 0, 131, 204, 202);
         GameCanvas.addTouchRegion(0, 40, 50, 164, 202);
      }
   }

   /**
    * Draws the current step once per frame; state, currentStep and the text layout from setupStep
    * decide what appears.
    */
   static void updateDialog() {
      // The saved text is restored only after the pause screen closes and no screen switch is
      // pending. Clearing savedDialogLayout makes this run once.
      if(savedDialogLayout != null && GameCanvas.targetScreen == GameCanvas.currentScreen && !statusShown) {
         // This copies Sprite2.rowLayout.length entries, so textWidths and the 1000-entry buffer
         // must each hold that many.
         System.arraycopy(savedDialogLayout, 0, GameCanvas.textWidths, 0, Sprite2.rowLayout.length);
         GameCanvas.currentText = new StringBuffer(savedDialogText).toString();
         GameCanvas.pendingAction = savedFirstLine;
         savedDialogLayout = null;
         savedDialogText = null;
      }

      if(savedStatusLayout != null && statusShown) {
         System.arraycopy(savedStatusLayout, 0, GameCanvas.textWidths, 0, Sprite2.rowLayout.length);
         GameCanvas.currentText = new StringBuffer(savedStatusText).toString();
         savedStatusLayout = null;
         savedStatusText = null;
      }

      // Shake timing advances only in the running state.
      if(state != 0 && state != 2) {
         if(shakeTimer > 1000) {
            shakeOffset = 0;
         } else {
            shakeTimer += GameCanvas.animFrame;
         }

         if(statusShown) {
            return;
         }

         int offsetY = 0;
         // Positions are 8.8 fixed point, so (24 + cameraX) << 8 puts a portrait 24 px right of
         // the camera, 6144 with cameraX 0.
         if(eventTable[currentStep * 3 + 0] < MODE_CHOICE) {
            GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 125, 88, 202 + shakeOffset, 32);
            if(textX < 0) {
               if(!hasNoPortrait(currentStep, 0) && eventTable[currentStep * 3 + 0] != -1 && leftTalks[currentStep] == 1) {
                  leftSprite.posX = 24 + GameCanvas.cameraX << 8;
                  leftSprite.posY = 110 + GameCanvas.cameraY << 8;
                  leftSprite.draw();
               }

               if(!hasNoPortrait(currentStep, 1) && eventTable[currentStep * 3 + 1] != -1 && leftTalks[currentStep] != 1) {
                  rightSprite.posX = 24 + GameCanvas.cameraX << 8;
                  rightSprite.posY = 110 + GameCanvas.cameraY << 8;
                  rightSprite.draw();
               }
            }
         }

         // Negating each frame makes the text alternate between +offset and -offset; a zero offset
         // stays zero.
         shakeOffset = -shakeOffset;
         GameCanvas.sprites[116].setPalette(0);
         GameCanvas.sprites[117].flush();
         if(eventTable[currentStep * 3 + 0] == MODE_CHOICE) {
            offsetY = 67;
            GameCanvas.sprites[116].spacing = 3;
            GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 129, 88, 169, 0);
            GameCanvas.sprites[116].drawWrappedTextLimited(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, 7, 169, GameCanvas.pendingAction, 3, 6, revealCount);
         } else if(eventTable[currentStep * 3 + 0] == MODE_FULL_BOX) {
            // The box is moved off the player: with viewY 100, top is 50, below is 31 and above is
            // 85, so offsetY is 31 and, after the -10, the box frame lands at y 72. Outside that
            // band offsetY goes from 0 to -10.
            int top = GameCanvas.playerUnit.viewY - 50;
            if(GameCanvas.playerUnit.viewY > 69 && top < 135) {
               int below = GameCanvas.playerUnit.viewY - 69;
               int above = 135 - top;
               offsetY = below < above?below:-above;
            }

            offsetY -= 10;
            GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 132, 85, 51 + offsetY, 0);
            GameCanvas.drawSpriteText(118, 0, GameCanvas.getText(eventTable[currentStep * 3 + 1]), 88, 59 + offsetY, 3);
            GameCanvas.sprites[116].drawWrappedTextLimited(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, 7, 89 + offsetY, GameCanvas.pendingAction, 3, 6, revealCount);
         } else if(eventTable[currentStep * 3 + 0] != MODE_OVER) {
            if(eventTable[currentStep * 3 + 0] == MODE_YES_NO) {
               GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 142, 88, 102, 0);
               // The chosen option flashes between two frames every three animTicks; the other one
               // lights only while the pointer is over it.
               if(choice == 1) {
                  GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, GameCanvas.animTick % 6 < 3 ? 151 : 150, 29, 102, 0);
               } else if(Unit.isPointerIn(29, 102, 180, 90)) {
                  GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 151, 29, 102, 0);
               } else {
                  GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 150, 29, 102, 0);
               }

               if(choice == 2) {
                  GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, GameCanvas.animTick % 6 < 3 ? 153 : 152, 113, 102, 0);
               } else if(Unit.isPointerIn(113, 102, 180, 90)) {
                  GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 153, 113, 102, 0);
               } else {
                  GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 152, 113, 102, 0);
               }

               GameCanvas.drawSpriteText(118, 0, GameCanvas.getText(0), 5, 199, 36);
               // Stays set while the question is up; tick clears it when the answer is confirmed.
               GameCanvas.questionShown = true;
               GameCanvas.sprites[116].drawWrappedTextLimited(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, 88, 72, GameCanvas.pendingAction, 3, 3, revealCount);
            } else if(eventTable[currentStep * 3 + 0] == MODE_TEXT) {
               GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 8, 88, 102, 0);
               GameCanvas.sprites[117].setPalette(0);
               // MODE_TEXT lays out its text again each frame at width 176 and shows 10 rows per
               // page, matching the 10-row paging in tick.
               GameCanvas.textWidths = GameCanvas.sprites[117].layoutText(GameCanvas.currentText, 176, 0);
               GameCanvas.sprites[117].drawWrappedTextLimited(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, 2, 102 + shakeOffset, GameCanvas.pendingAction, 10, 6, revealCount);
               GameCanvas.sprites[118].spacing = 9;
               if(helperState == 2) {
                  helperSprite.draw();
               }

               // blinking prompt
               if((System.currentTimeMillis() & 512L) != 0L) {
                  // Bit 512 of the clock flips every 512 ms, so text 38 is shown and hidden for
                  // 512 ms each.
                  GameCanvas.drawSpriteText(118, 1, GameCanvas.getText(38), 88, 199, 33);
               }
            } else if(eventTable[currentStep * 3 + 0] == MODE_SAVING) {
               drawDots();
            } else if(eventTable[currentStep * 3 + 0] == MODE_BOX) {
               offsetY = 50;
               // This box sits 50 px lower than the plain box, and offsetY of 50 later moves the
               // cursor by the same amount; the icon is frame iconFrames[currentStep] of sprite 2.
               GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 126, 84, 102 + shakeOffset + 50, 0);
               GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 1 + iconFrames[currentStep] - 1, 23, 152, 0);
               GameCanvas.sprites[117].setPalette(0);
               GameCanvas.sprites[117].drawWrappedTextLimited(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, 43, 149, GameCanvas.pendingAction, 3, 6, revealCount);
            } else if(eventTable[currentStep * 3 + 0] == MODE_HELPER) {
               GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 129, 85, 102 + shakeOffset, 0);
               helperSprite.draw();
            } else {
               if(hintState == 2) {
                  drawHint();
               }

               if(GameCanvas.hintActive && GameCanvas.hintView != null) {
                  GameCanvas.hintView.draw();
               }

               GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 197, 88, 204, 0);
               if(textX < 0) {
                  if(leftTalks[currentStep] == 1) {
                     GameCanvas.drawSpriteText(118, 3, GameCanvas.getText(207 + eventTable[currentStep * 3 + 0]), 15, 131, 20);
                  } else {
                     GameCanvas.drawSpriteText(118, 3, GameCanvas.getText(207 + eventTable[currentStep * 3 + 1]), 15, 131, 20);
                  }

                  GameCanvas.sprites[116].spacing = 3;
                  GameCanvas.sprites[116].drawWrappedTextLimited(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, 15, 149 + shakeOffset, GameCanvas.pendingAction, visibleLines, 20, revealCount);
               } else {
                  GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 129, textX, textY, 0);
                  GameCanvas.sprites[117].drawWrappedTextLimited(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, textX - 100, textY, GameCanvas.pendingAction, 3, 6, revealCount);
               }
            }
         }

         GameCanvas.sprites[117].flush();
         // Both grow once per drawn frame, so the reveal limit and row count catch up over
         // successive frames.
         revealCount += 5;
         if(visibleLines < 3) {
            ++visibleLines;
         }

         // A cursor is drawn only for MODE_CHOICE, MODE_FULL_BOX, MODE_BOX and speaker steps;
         // every other mode is filtered out by this test or the next one.
         if(eventTable[currentStep * 3 + 0] != MODE_TEXT && eventTable[currentStep * 3 + 0] != MODE_HINT && eventTable[currentStep * 3 + 0] != MODE_CHOICE2 && eventTable[currentStep * 3 + 0] != MODE_BLUR && eventTable[currentStep * 3 + 0] != MODE_QUESTION && eventTable[currentStep * 3 + 0] != MODE_PAUSE && eventTable[currentStep * 3 + 0] != MODE_SAVING && eventTable[currentStep * 3 + 0] != MODE_SKIP) {
            if(eventTable[currentStep * 3 + 0] == MODE_HELPER || eventTable[currentStep * 3 + 0] == MODE_YES_NO || eventTable[currentStep * 3 + 0] == MODE_HINT || eventTable[currentStep * 3 + 0] == MODE_CHOICE2 || eventTable[currentStep * 3 + 0] == MODE_BLUR || eventTable[currentStep * 3 + 0] == MODE_OVER) {
               return;
            }

            // Cursor positions are 8.8 fixed point: 42240 and 29696 are 165 and 116 px, 40960 is
            // 160, 26112 is 102, 27904 is 109, 22528 is 88 and 45824 is 179.
            if(eventTable[currentStep * 3 + 0] == MODE_CHOICE) {
               cursorSprite.posX = 42240 + (GameCanvas.cameraX << 8);
               cursorSprite.posY = 29696 + (GameCanvas.cameraY << 8);
            } else if(eventTable[currentStep * 3 + 0] == MODE_FULL_BOX) {
               cursorSprite.posX = 40960 + (GameCanvas.cameraX << 8);
               cursorSprite.posY = 26112 + (GameCanvas.cameraY << 8);
            } else if(eventTable[currentStep * 3 + 0] == MODE_BOX) {
               cursorSprite.posX = 40960 + (GameCanvas.cameraX << 8);
               cursorSprite.posY = 27904 + (GameCanvas.cameraY << 8);
            } else {
               cursorSprite.posX = 22528 + (GameCanvas.cameraX << 8);
               cursorSprite.posY = 45824 + (GameCanvas.cameraY << 8);
            }

            // offsetY is added and the cursor drawn 16 px (4096) higher; only the 16 px is undone,
            // but posY is reassigned every frame so the shift does not build up.
            cursorSprite.posY += offsetY << 8;
            cursorSprite.posY -= 4096;
            cursorSprite.draw();
            cursorSprite.posY += 4096;
         }
      }
   }

   /**
    * Prepares the step at currentStep: text, per-mode layout, portraits, fades, the first gfx
    * frame and the blocked check. Callers set currentStep first, and loadBlock must have filled
    * eventTable.
    */
   private static void setupStep() {
      boolean skipCommand = false;
      // layoutText fills textWidths, whose entry 0 computeProgress reads as the row count and
      // entry k*2+1 as the end offset of row k; the width follows each mode's box, e.g. 162 for
      // MODE_CHOICE and 146 for speaker steps.
      GameCanvas.currentText = GameCanvas.getText(eventTable[currentStep * 3 + 2]);
      GameCanvas.sprites[116].setPalette(0);
      revealCount = 1000;
      if(eventTable[currentStep * 3 + 0] == MODE_CHOICE) {
         GameCanvas.textWidths = GameCanvas.sprites[116].layoutText(GameCanvas.currentText, 162, 0);
         cursorSprite.posX = 42240 + (GameCanvas.cameraX << 8);
         cursorSprite.posY = 29696 + (GameCanvas.cameraY << 8);
      } else if(eventTable[currentStep * 3 + 0] == MODE_YES_NO) {
         GameCanvas.textWidths = GameCanvas.sprites[116].layoutText(GameCanvas.currentText, 162, 0);
         skipRequested = false;
      } else if(eventTable[currentStep * 3 + 0] == MODE_OVER) {
         choice = 0;
         GameCanvas.textWidths = GameCanvas.sprites[116].layoutText(GameCanvas.currentText, 162, 0);
         skipRequested = false;
      } else if(eventTable[currentStep * 3 + 0] == MODE_FULL_BOX) {
         GameCanvas.textWidths = GameCanvas.sprites[116].layoutText(GameCanvas.currentText, 163, 0);
         cursorSprite.posX = 40960 + (GameCanvas.cameraX << 8);
         cursorSprite.posY = 26112 + (GameCanvas.cameraY << 8);
      } else if(eventTable[currentStep * 3 + 0] == MODE_BOX) {
         GameCanvas.textWidths = GameCanvas.sprites[116].layoutText(GameCanvas.currentText, 120, 0);
         cursorSprite.animator.setImage(GameCanvas.sprites[0]);
         cursorSprite.animator.setAnimation(32, -1);
         cursorSprite.posX = 40960 + (GameCanvas.cameraX << 8);
         cursorSprite.posY = 27904 + (GameCanvas.cameraY << 8);
         // An icon of 2 plays effect 14 and makes the step return before the speaker checks and
         // clips at the end; portraits and the first gfx frame are still set up.
         if(iconFrames[currentStep] == 2) {
            GameCanvas.playEffect(14);
            skipCommand = true;
         }
      } else if(eventTable[currentStep * 3] == MODE_HELPER) {
         helperSprite.animator.setImage(GameCanvas.sprites[2]);
         helperSprite.animator.setAnimation(iconFrames[currentStep], 1);
         helperSprite.posX = 22528 + (GameCanvas.cameraX << 8);
         helperSprite.posY = 22784 + (GameCanvas.cameraY << 8);
         skipRequested = false;
      } else if(eventTable[currentStep * 3 + 0] == MODE_TEXT) {
         helperState = 0;
         helperSprite.animator.setImage(GameCanvas.sprites[68]);
         cursorSprite.animator.setImage(GameCanvas.sprites[68]);
         GameCanvas.textWidths = GameCanvas.sprites[117].layoutText(GameCanvas.currentText, 176, 0);
         skipRequested = false;
         GameCanvas.clearInputState();
      } else if(eventTable[currentStep * 3 + 0] == MODE_SAVING) {
         // Resetting dotTick makes the first runSaving call of this step store events and save.
         dotTick = 0;
      } else {
         visibleLines = 3;
         GameCanvas.textWidths = GameCanvas.sprites[116].layoutText(GameCanvas.currentText, 146, 0);
         cursorSprite.animator.setImage(GameCanvas.sprites[0]);
         cursorSprite.animator.setAnimation(32, -1);
         cursorSprite.posX = 22528 + (GameCanvas.cameraX << 8);
         cursorSprite.posY = 45824 + (GameCanvas.cameraY << 8);
      }

      // Every step starts on its first text row.
      GameCanvas.pendingAction = 0;
      GameCanvas.needsPaint = true;
      leftSprite.setActive(false);
      leftSprite.posX = 24 + GameCanvas.cameraX << 8;
      leftSprite.posY = 110 + GameCanvas.cameraY << 8;
      boolean hasLeft = false;
      // The left portrait shows only for a speaker id with a portrait sheet; unlike the right one,
      // its sheet is not loaded here.
      if(!hasNoPortrait(currentStep, 0) && eventTable[currentStep * 3 + 0] != -1 && eventTable[currentStep * 3 + 0] < MODE_CHOICE) {
         hasLeft = true;
         byte spriteId = sprIds[eventTable[currentStep * 3 + 0]];
         leftSprite.animator.setImage(GameCanvas.sprites[spriteId]);
         leftSprite.animator.setAnimation(0, -1);
         leftSprite.setActive(true);
      }

      rightSprite.setActive(false);
      rightSprite.posX = leftSprite.posX;
      rightSprite.posY = 110 + GameCanvas.cameraY << 8;
      // The right portrait also needs a left one and shares its x; a missing sheet is created from
      // entry "/7" and kept in GameCanvas.sprites.
      if(!hasNoPortrait(currentStep, 1) && hasLeft && eventTable[currentStep * 3 + 1] != -1) {
         byte spriteId = sprIds[eventTable[currentStep * 3 + 1]];
         if(GameCanvas.sprites[spriteId] == null) {
            GameCanvas.openEntryByName("/7");
            GameCanvas.sprites[spriteId] = GameCanvas.createSpriteBasic(spriteId, 1, true, false);
            GameCanvas.resetEntries();
         }

         rightSprite.animator.setImage(GameCanvas.sprites[spriteId]);
         rightSprite.animator.setAnimation(0, -1);
         rightSprite.setActive(true);
      }

      // The first step fades both portraits in. Later steps fade only the side whose speaker
      // changed. If both change, fadingPortrait ends as the right one.
      if(currentStep == 0) {
         portraitFading = true;
         fadingPortrait = leftSprite;
         leftSprite.setFade(2, false);
         rightSprite.setFade(2, false);
      } else if(eventTable[currentStep * 3 + 0] < MODE_CHOICE) {
         if(eventTable[currentStep * 3 + 0] != eventTable[(currentStep - 1) * 3 + 0]) {
            portraitFading = true;
            fadingPortrait = leftSprite;
            leftSprite.setFade(2, false);
         }

         if(eventTable[currentStep * 3 + 1] != eventTable[(currentStep - 1) * 3 + 1]) {
            portraitFading = true;
            fadingPortrait = rightSprite;
            rightSprite.setFade(2, false);
         }
      }

      if(modes[currentStep] == 1) {
         shakeOffset = 0;
         shakeTimer = 0;
      }

      // Frames due at time 0 or earlier fire here through >=, while tick fires later frames only
      // once stepTimer is strictly greater; a step with no frames skips this.
      stepTimer = 0;
      gfxFrameIndex = 0;
      if(gfxFrameIndex >= 0 && gfxFrameIndex <= gfxFrames[currentStep].length / 5 - 1) {
         short startTime = gfxFrames[currentStep][gfxFrameIndex * 5 + 0];
         leftAnimId = gfxFrames[currentStep][gfxFrameIndex * 5 + 1];
         leftFollowAnim = gfxFrames[currentStep][gfxFrameIndex * 5 + 2];
         rightAnimId = gfxFrames[currentStep][gfxFrameIndex * 5 + 3];
         rightFollowAnim = gfxFrames[currentStep][gfxFrameIndex * 5 + 4];
         if(stepTimer >= startTime) {
            if(leftAnimId > -1) {
               if(leftFollowAnim == -1) {
                  leftSprite.animator.setAnimation(leftAnimId, -1);
               } else {
                  leftSprite.animator.setAnimation(leftAnimId, 1);
               }
            }

            if(rightAnimId > -1) {
               if(rightFollowAnim == -1) {
                  rightSprite.animator.setAnimation(rightAnimId, -1);
               } else {
                  rightSprite.animator.setAnimation(rightAnimId, 1);
               }
            }

            ++gfxFrameIndex;
         }
      }

      if(skipCommand) {
         return;
      }

      // Speakers 2, 3, 4, 30 and 20 on the speaking side set blocked and return before any command
      // is sent. leftTalks 1 means the left speaker is speaking. blocked stays set for later
      // steps until startDialog clears it.
      if(eventTable[currentStep * 3 + 0] != -1 && eventTable[currentStep * 3 + 0] < MODE_CHOICE && !blocked) {
         if(eventTable[currentStep * 3 + 0] == 2 && leftTalks[currentStep] == 1 || eventTable[currentStep * 3 + 1] == 2 && leftTalks[currentStep] != 1) {
            blocked = true;
            return;
         }

         if(eventTable[currentStep * 3 + 0] == 3 && leftTalks[currentStep] == 1 || eventTable[currentStep * 3 + 1] == 3 && leftTalks[currentStep] != 1) {
            blocked = true;
            return;
         }

         if(eventTable[currentStep * 3 + 0] == 4 && leftTalks[currentStep] == 1 || eventTable[currentStep * 3 + 1] == 4 && leftTalks[currentStep] != 1) {
            blocked = true;
            return;
         }

         if(eventTable[currentStep * 3 + 0] == 30 && leftTalks[currentStep] == 1 || eventTable[currentStep * 3 + 1] == 30 && leftTalks[currentStep] != 1) {
            blocked = true;
            return;
         }

         if(eventTable[currentStep * 3 + 0] == 20 && leftTalks[currentStep] == 1 || eventTable[currentStep * 3 + 1] == 20 && leftTalks[currentStep] != 1) {
            blocked = true;
            return;
         }

         // On step 0 an unblocked speaker step stops music with clip -1, while a mode step or an
         // empty left slot plays clip 11 instead.
         if(currentStep == 0) {
            GameCanvas.playClip(-1, false);
         }
      } else if(currentStep == 0) {
         GameCanvas.playClip(11, false);
      }
   }

   /**
    * Starts fade-outs before leaving a speaker step: a side fades when the next step changes its
    * speaker, and both fade on the last step. For example speakers (5, 7) followed by (5, 9) fade
    * only the right side. The return tells tick whether to wait.
    */
   private static boolean checkTransition() {
      portraitFading = false;
      // The last-step test short-circuits before currentStep + 1 is read. This keeps the lookup inside
      // the table on the final step.
      if(currentStep == eventCount - 1 || eventTable[currentStep * 3 + 0] != eventTable[(currentStep + 1) * 3 + 0]) {
         portraitFading = true;
         fadingPortrait = leftSprite;
         leftSprite.setFade(2, true);
      }

      if(currentStep == eventCount - 1 || eventTable[currentStep * 3 + 1] != eventTable[(currentStep + 1) * 3 + 1]) {
         portraitFading = true;
         fadingPortrait = rightSprite;
         rightSprite.setFade(2, true);
      }

      return portraitFading;
   }

   /**
    * Gives the character span of up to three rows from pendingAction on, capped at the last row.
    * With pendingAction 3 and 5 rows, lastIndex is capped to 4 and the span is textWidths[9] minus
    * textWidths[5]; with pendingAction 0 the start is 0.
    */
   private static int computeProgress() {
      int lastIndex = GameCanvas.pendingAction - 1 + 3;
      if(GameCanvas.pendingAction - 1 + 3 >= GameCanvas.textWidths[0]) {
         lastIndex = GameCanvas.textWidths[0] - 1;
      }

      short start = GameCanvas.pendingAction > 0 ? GameCanvas.textWidths[(GameCanvas.pendingAction - 1) * 2 + 1] : 0;
      short end = GameCanvas.textWidths[lastIndex * 2 + 1];
      return end - start;
   }

   /**
    * Draws the status screen only while statusShown: fixed labels from text ids, the four counters
    * from Scene, and the objective text 352 plus Unit.currentObjective wrapped at width 146.
    */
   static void drawSummary() {
      if(overlay.animator == null) {
         overlay.animator = new Sprite(GameCanvas.sprites[0], 10, 10);
      }

      if(statusShown) {
         GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 67, 88, 102, 0);
         GameCanvas.drawSpriteText(118, 0, "x", 26, 76, 20);
         GameCanvas.sprites[118].spacing = 4;
         GameCanvas.drawSpriteText(118, 0, GameCanvas.getText(351), 11, 126, 6);
         GameCanvas.drawSpriteText(118, 0, GameCanvas.getText(100), 11, 52, 6);
         GameCanvas.drawSpriteText(118, 0, GameCanvas.getText(102), 93, 52, 6);
         GameCanvas.drawSpriteText(118, 0, GameCanvas.getText(103), 93, 94, 6);
         String hint = GameCanvas.getText(352 + Unit.currentObjective);
         GameCanvas.sprites[117].setPalette(2);
         GameCanvas.sprites[117].spacing = 4;
         GameCanvas.sprites[117].drawWrappedText(GameCanvas.screenGraphics, hint, GameCanvas.sprites[117].layoutText(hint, 146, 0), 88, 137, 0, 1000, 17);
         drawLabel(Scene.hintCoins, 83, 103, 10);
         drawLabel(Scene.totalScore, 165, 98, 8);
         drawLabel(Scene.levelsStarted, 83, 61, 10);
         drawLabel(Scene.levelsSolved, 165, 61, 10);
         GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 111, 149, 187, 0);
         overlay.animator.setAnimation(32, -1);
         overlay.posX = GameCanvas.cameraX + 335 << 8;
         overlay.posY = GameCanvas.cameraY + 220 << 8;
         overlay.draw();
      }
   }

   /**
    * Draws the number in palette 1 and puts palette 0 back, so later text in sheet 118 keeps its
    * usual colour.
    */
   private static void drawLabel(int value, int x, int y, int anchor) {
      GameCanvas.sprites[118].setPalette(1);
      GameCanvas.sprites[118].drawString(GameCanvas.screenGraphics, "" + value, x, y, anchor);
      GameCanvas.sprites[118].setPalette(0);
   }

   /**
    * Returns true when the input was used here. A locked menu in scene 101 swallows everything,
    * key 19 toggles the status screen, and while it is open a tap in the top-left corner is left
    * to the caller and a tap in the 58×30 area at the lower right closes it.
    */
   static boolean handlePauseInput() {
      if(GameCanvas.menuLocked && GameCanvas.currentScene == 101) {
         return true;
      } else if(GameCanvas.firstPressedKey() == 19) {
         statusShown = !statusShown;
         if(statusShown && GameCanvas.currentScene == 103) {
            // keep the running text so it can be restored after the pause screen
            savedDialogLayout = new short[1000];
            System.arraycopy(GameCanvas.textWidths, 0, savedDialogLayout, 0, Sprite2.rowLayout.length);
            savedDialogText = new String(GameCanvas.currentText);
            savedFirstLine = GameCanvas.pendingAction;
         }

         // Pointer and key state are cleared so the toggling press does not also reach the dialog.
         GameCanvas.resetPointerState();
         GameCanvas.clearInputState();
         return true;
      } else if(statusShown && Unit.isPointerIn(0, 0, 45, 40)) {
         return false;
      } else if(statusShown && Unit.isPointerIn(267, 208, 58, 30)) {
         statusShown = false;
         GameCanvas.resetPointerState();
         GameCanvas.clearInputState();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Called once per frame; the key is read once at the start and reused by the yes/no and paging
    * logic.
    */
   static void tick() {
      int key = GameCanvas.firstPressedKey();
      if(state == 0) {
         state = 1;
      } else if(state == 2) {
         // A chaining endDialog starts a new block, which sets state again; otherwise state stays
         // 2.
         endDialog();
         if(hintState == 2) {
            hintState = 0;
         }
      } else if(portraitFading) {
         if(Unit.isAvailable()) {
            portraitFading = false;
            if(fadingPortrait.fadeStep < 0) {
               // On the last step the dialog ends: endDialog runs in this call when the script
               // unit has type 102 or 104, and state 2 is set in every case.
               if(currentStep >= eventCount - 1) {
                  Unit script;
                  if(eventId >= 0 && (script = GameCanvas.findActor(eventId)) != null && (script.type == 102 || script.type == 104)) {
                     endDialog();
                  }

                  state = 2;
                  return;
               }

               ++currentStep;
               setupStep();
            }

            stepTimer = 0;
            gfxFrameIndex = 0;
         }
      } else {
         // stepTimer grows by animFrame each tick, and at most one gfx frame fires per tick.
         stepTimer += GameCanvas.animFrame;
         if(gfxFrameIndex >= 0 && gfxFrameIndex <= gfxFrames[currentStep].length / 5 - 1) {
            short startTime = gfxFrames[currentStep][gfxFrameIndex * 5 + 0];
            leftAnimId = gfxFrames[currentStep][gfxFrameIndex * 5 + 1];
            leftFollowAnim = gfxFrames[currentStep][gfxFrameIndex * 5 + 2];
            rightAnimId = gfxFrames[currentStep][gfxFrameIndex * 5 + 3];
            rightFollowAnim = gfxFrames[currentStep][gfxFrameIndex * 5 + 4];
            if(stepTimer > startTime) {
               if(leftAnimId > -1) {
                  if(leftFollowAnim == -1) {
                     leftSprite.animator.setAnimation(leftAnimId, -1);
                  } else {
                     leftSprite.animator.setAnimation(leftAnimId, 1);
                  }
               }

               if(rightAnimId > -1) {
                  if(rightFollowAnim == -1) {
                     rightSprite.animator.setAnimation(rightAnimId, -1);
                  } else {
                     rightSprite.animator.setAnimation(rightAnimId, 1);
                  }
               }

               ++gfxFrameIndex;
            }
         }

         // A follow-up animation other than -1 loops once the one-shot animation ends and is
         // then cleared.
         if(leftFollowAnim != -1 && leftSprite.animator.isFinished()) {
            leftSprite.animator.setAnimation(leftFollowAnim, -1);
            leftFollowAnim = -1;
         }

         if(rightFollowAnim != -1 && rightSprite.animator.isFinished()) {
            rightSprite.animator.setAnimation(rightFollowAnim, -1);
            rightFollowAnim = -1;
         }

         if(eventTable[currentStep * 3 + 0] == MODE_TEXT) {
            // Any key passes this gate and resets stepTimer, but the page still turns only on key
            // 11 or 5, or skipRequested, below.
            if(!hasInput()) {
               return;
            }
         } else if(eventTable[currentStep * 3 + 0] == MODE_SAVING) {
            runSaving();
            return;
         }

         boolean advance = false;
         // The helper step advances by itself once the one-shot animation ends; effect 13 plays
         // while playState is 2.
         if(eventTable[currentStep * 3 + 0] == MODE_HELPER) {
            skipRequested = false;
            if(helperSprite.animator.playState == 2) {
               GameCanvas.playEffect(13);
            }

            if(helperSprite.animator.isFinished()) {
               advance = true;
            }
         }

         if(eventTable[currentStep * 3 + 0] == MODE_OVER) {
            // canAdvance returns true, so a MODE_OVER step pages on every tick as if a key were
            // pressed.
            if(!canAdvance()) {
               return;
            }

            advance = true;
         }

         if(eventTable[currentStep * 3 + 0] == MODE_YES_NO) {
            // Keys 10, 3, 12 and 4 flip choice between 1 and 2; keys 11, 5 and 18 confirm and set
            // state 2 so endDialog runs next tick. This mode always returns here, so its text
            // never pages past the first rows.
            branch = 1;
            skipRequested = false;
            if(choice < 1 || choice > 2) {
               choice = 2;
            }

            if(key != 10 && key != 3 && key != 12 && key != 4) {
               if(key == 11 || key == 5 || key == 18) {
                  state = 2;
                  GameCanvas.questionShown = false;
                  state = 2;
                  GameCanvas.clearInputState();
                  GameCanvas.playEffect(9);
               }
            } else {
               choice = choice % 2 + 1;
            }

            // endDialog reads answeredYes to decide which script to trigger.
            answeredYes = choice == 1;
            return;
         }

         // The first press jumps the reveal to the end of the next three items. A press while
         // visibleLines is below 3 only settles the layout.
         if(skipRequested || advance || key == 11 || key == 5) {
            if(computeProgress() > revealCount) {
               revealCount = computeProgress();
            }

            if(visibleLines < 3 && GameCanvas.pendingAction < GameCanvas.textWidths[0]) {
               visibleLines = 3;
               return;
            }

            // MODE_TEXT turns 10 rows per page and other modes 3; a helper step also waits for its
            // animation.
            if(eventTable[currentStep * 3 + 0] == MODE_TEXT) {
               GameCanvas.pendingAction += 10;
            } else if(eventTable[currentStep * 3 + 0] == MODE_HELPER) {
               if(!helperSprite.animator.isFinished()) {
                  return;
               }

               GameCanvas.pendingAction += 3;
            } else {
               GameCanvas.pendingAction += 3;
            }

            // Example with 7 rows: pendingAction goes 0, 3, 6; the next press gives 9, which is at
            // least 7, so it drops back to 6 and the step ends with the last page still on screen
            // during the fade.
            if(skipRequested || GameCanvas.pendingAction >= GameCanvas.textWidths[0]) {
               GameCanvas.pendingAction -= 3;
               // Only speaker steps fade out; mode steps move on at once.
               if(eventTable[currentStep * 3] < MODE_CHOICE) {
                  checkTransition();
               }

               // When a fade started, the next step is taken later by the fade branch of tick.
               if(!portraitFading) {
                  if(currentStep >= eventCount - 1) {
                     Unit script;
                     if(eventId >= 0 && (script = GameCanvas.findActor(eventId)) != null && (script.type == 102 || script.type == 104)) {
                        endDialog();
                     }

                     state = 2;
                     return;
                  }

                  ++currentStep;
                  setupStep();
                  stepTimer = 0;
                  gfxFrameIndex = 0;
               }
            }
         }
      }
   }

   /**
    * Returns true for an empty slot (-1), a mode value, or a speaker whose sprIds sheet is 6..29;
    * a speaker mapping to sheet 5 has a portrait, one mapping to 9 does not.
    */
   private static boolean hasNoPortrait(int step, int side) {
      if(eventTable[step * 3 + side] != -1 && eventTable[step * 3 + side] < MODE_CHOICE) {
         byte spriteId;
         return (spriteId = sprIds[eventTable[step * 3 + side]]) >= 6 && spriteId <= 29;
      } else {
         return true;
      }
   }

   /**
    * With no unit for the id, the script is triggered by id. Type 102 transfers, and type 104 sets
    * currentChapter from params[7] and requests a load into state 101.
    */
   private static void triggerEvent(int scriptId) {
      Unit script;
      if((script = GameCanvas.findActor(scriptId)) == null) {
         GameCanvas.playCinematic(scriptId);
      } else if(script.type == 102) {
         Unit.openLevel(scriptId);
      } else if(script.type == 104) {
         GameCanvas.currentChapter = script.params[7];
         GameCanvas.setState(101);
         GameCanvas.fadeMode = 202;
         GameCanvas.loadRequested = true;
      } else {
         script.setActive(true);
      }
   }

   /**
    * Finishes the dialog: a type 106 event with choice 2..4 chains into another block, otherwise
    * follow-up scripts fire, linked units react, the scene is restored and the per-step arrays are
    * released.
    */
   private static void endDialog() {
      skipRequested = false;
      if(blockId == 1) {
         Unit.followerUnit.clearFlag(4096);
      }

      if(currentEvent != null && currentEvent.type == 106 && choice >= 2 && choice <= 4) {
         // For a type 106 event, choices 2, 3 and 4 chain into the dialog block in params 10, 11
         // or 12. The question is answered here (branch), and the startDialog call resets the
         // rest of the dialog state. Any other choice ends the dialog below.
         branch = -1;
         if(choice == 2) {
            // Choice 2 sets the event's moveState to Unit.noTarget and choice 3 adds one to it
            // before the next block starts.
            currentEvent.moveState = Unit.noTarget;
            startDialog(currentEvent.params[10], -1, -1);
         } else if(choice == 3) {
            ++currentEvent.moveState;
            startDialog(currentEvent.params[11], -1, -1);
         } else if(choice == 4) {
            startDialog(currentEvent.params[12], -1, -1);
         }
      } else {
         // eventId fires when no yes/no step ran (branch below 1) or the answer was yes; a no
         // fires params[18] instead if it is 0 or more. With branch 1, answeredYes false and
         // params[18] at -1, nothing fires.
         if(eventId >= 0 && (branch < 1 || branch == 1 && answeredYes)) {
            triggerEvent(eventId);
         }

         if(branch == 1 && !answeredYes && currentEvent != null && currentEvent.params[18] >= 0) {
            triggerEvent(currentEvent.params[18]);
         }

         if(linkedScriptId > 0) {
            Unit script = GameCanvas.findActor(eventId);
            Unit linked;
            // A linked type 53 unit in animation 9, 10 or 11 takes the script's group for a
            // transfer script. Otherwise it plays animation 8.
            if((linked = GameCanvas.findActor(linkedScriptId)) != null && linked.type == 53) {
               if(linked.animator.animation == 9 || linked.animator.animation == 11 || linked.animator.animation == 10) {
                  if(script != null && script.type == 102) {
                     linked.params[11] = script.group;
                  } else {
                     linked.animator.setAnimation(8, -1);
                  }
               }
            } else if(linked != null && linked.type == 98) {
               linked.animator.setAnimation(1, -1);
            }
         }

         // params[17] of 0 or more becomes the objective shown on the status screen, and
         // params[12] of 2 switches to state 107.
         if(currentEvent != null) {
            if(currentEvent.params[17] >= 0) {
               Unit.currentObjective = currentEvent.params[17];
            }

            if(currentEvent.params[12] == 2) {
               GameCanvas.setState(107);
            }
         }

         GameCanvas.animatingHint = false;
         // Dialogs run from scene 103 return to state 101.
         if(GameCanvas.currentScene == 103) {
            GameCanvas.setState(101);
         }

         // Nulling the portrait animators is why startDialog rebuilds them, and choice -1 makes
         // the next yes/no step default to 2.
         eventTable = null;
         leftTalks = null;
         modes = null;
         answeredYes = false;
         branch = -1;
         choice = -1;
         leftSprite.animator = null;
         rightSprite.animator = null;
         GameCanvas.playClip(-1, false);
         // Only touch code 201 remains once the dialog is over.
         GameCanvas.setSoftKeys(-1, -2, false);
         GameCanvas.clearTouchRegions();
         GameCanvas.addTouchRegion(0, 0, 45, 40, 201);
      }
   }

   /**
    * Any key code above 0 counts as input and restarts the step timer.
    */
   private static boolean hasInput() {
      if(GameCanvas.firstPressedKey() > 0) {
         stepTimer = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Draws the helper and, when hintState is 0, the text in sheet 118 plus a marker from sprite 31
    * at hintX, hintY - 9 that bobs 2 px every 512 ms.
    */
   private static void drawHint() {
      helperSprite.draw();
      GameCanvas.sprites[118].spacing = 8;
      if(hintState == 0) {
         GameCanvas.sprites[118].drawWrappedTextLimited(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textWidths, 88, 165, 0, 1000, 3, 1000);
         GameCanvas.sprites[31].drawFrame(GameCanvas.screenGraphics, 1, hintX, hintY - 9 + ((System.currentTimeMillis() & 512L) != 0L ? 2 : 0), 0);
      }

      GameCanvas.sprites[118].flush();
   }

   /**
    * Draws currentText followed by the dots at 18, 102; currentText itself is not changed.
    */
   private static void drawDots() {
      StringBuffer buffer = new StringBuffer(GameCanvas.currentText);
      // There is one dot per even index, so the count cycles from 0 to 6. A dotTick of 7 gives
      // steps 0..6, which puts dots at 0, 2, 4 and 6, so 4 dots.
      int dotSteps = dotTick % DOT_CYCLE;

      for(int index = 0; index < dotSteps; ++index) {
         if(index % 2 == 0) {
            buffer.append(".");
         }
      }

      GameCanvas.drawSpriteText(118, 0, buffer.toString(), 18, 102, 6);
   }

   private static void runSaving() {
      skipRequested = false;
      // The first call stores the event of each actor from activeSlot - 1 down to 0 and then
      // saves. dotTick then goes from 0 to 2.
      if(dotTick == 0) {
         ++dotTick;
         // hasSavedGame is set before saving, and the Scene counters are copied only after
         // saveGame returns.
         GameCanvas.hasSavedGame = true;
         int slot = GameCanvas.activeSlot;

         // The decrement in the test means an activeSlot of 0 stores nothing before the save.
         while(--slot >= 0) {
            GameCanvas.storeEvent(GameCanvas.actors[slot], false);
         }

         GameCanvas.saveGame(false);
         GameCanvas.savedLevelsSolved = Scene.levelsSolved;
         GameCanvas.savedLevelsStarted = Scene.levelsStarted;
      }

      ++dotTick;
      // The saving step ends after 29 calls, when dotTick reaches 30. state 2 then ends the dialog
      // on the next tick.
      if(dotTick >= 30) {
         dotTick = 0;
         state = 2;
      }
   }

   /**
    * Gate for MODE_OVER steps in tick; returning true lets such a step page on each tick.
    */
   private static boolean canAdvance() {
      return true;
   }
}
