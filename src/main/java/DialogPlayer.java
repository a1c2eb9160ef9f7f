/**
 * Plays scripted conversations from a packed byte archive. loadScript must run first to fill the
 * shared script buffer; startDialog then finds a dialog by id and unpacks its steps into parallel
 * per-step arrays, and after that the game loop calls advanceStep for input and timing and
 * drawFrame to render. Everything is static shared state: stepIndex picks the row in every
 * per-step array, and phase gates the life cycle (0 until the first advance, 1 while running, 2
 * when done). setupStep prepares the text, portraits and animation cues for each step, and
 * finishDialog runs the exit actions and, on its usual path, releases the step data. A pause menu
 * (drawMenu, handleMenuInput) saves the current text layout while it is open and drawFrame
 * restores it afterwards.
 */
public final class DialogPlayer {
    /**
     * Portrait actors for the two speaker columns; startDialog gives each a fresh sprite and
     * finishDialog sets the sprites back to null.
     */
    private static Actor leftSpeaker = new Actor();
    private static Actor rightSpeaker = new Actor();
    static Actor effectActor = new Actor();
    static Actor cursor = new Actor();
    /**
     * Values of the current cue record; the second and fourth values also name the animation that
     * advanceStep loops once a play-once animation finishes, and are then set to -1.
     */
    private static int sfxLeft;
    private static int sfxLeftDir;
    private static int sfxRight;
    private static int sfxRightDir;
    /**
     * 0 means nothing is drawn yet and the next advanceStep only moves to 1; 1 means running; 2
     * means the next advanceStep calls finishDialog.
     */
    static int phase;
    /**
     * Set when a portrait changes between steps; advanceStep then waits for activeSpeaker before
     * it moves on.
     */
    private static boolean switchingSpeaker;
    private static Actor activeSpeaker;
    /**
     * Not set to true anywhere in this class; while false, advanceStep needs a confirm button or a
     * finished effect before text pages forward.
     */
    static boolean advanceReady;
    /**
     * Id of the last script entry that the lookup examined; finishDialog sets controller flag 4096
     * when it is 1.
     */
    private static int currentOp;
    private static byte[] script;
    /**
     * Three shorts per step: left speaker id or a layout code of 100 or more, right speaker id,
     * and the string id of the step text; -1 in either speaker slot means nobody is there.
     */
    static short[] scriptOps;
    private static byte[] speakerSide;
    /**
     * A value of 1 for a step clears the shake state in setupStep.
     */
    private static byte[] stepReset;
    private static byte[] variant;
    private static byte[] tintLevel;
    private static byte[] flagBits;
    private static short[] delays;
    /**
     * Current row in every per-step array; it only moves forward, from 0 to stepCount - 1.
     */
    static int stepIndex;
    private static int stepCount;
    /**
     * Actor id that finishDialog triggers on exit, or a negative value for none.
     */
    private static int exitTarget;
    /**
     * Passed to drawScrolling each frame; setupStep sets it to 1000, drawFrame adds 5 per frame,
     * and advanceStep raises it to at least the current page's offset span.
     */
    private static int timer;
    /**
     * Counts up by one per drawn frame until it reaches 3, and is passed to drawScrolling as the
     * reveal stage for speaker text.
     */
    private static int stage;
    private static int returnTarget;
    static Actor pendingActor;
    /**
     * Once set by one of the listed speaker ids, the end of setupStep skips its panel block until
     * startDialog clears it.
     */
    private static boolean stepPaused;
    static int cueTimer;
    private static int overlayX;
    private static int overlayY;
    /**
     * Five shorts per cue: start time, left animation, left follow-up, right animation, right
     * follow-up.
     */
    private static short[][] cueTable;
    private static int cueIndex;
    /**
     * shakeOffset is negated each frame to jitter the panel and becomes 0 once shakeTimer has
     * passed 1000 ticks.
     */
    private static int shakeOffset;
    private static int shakeTimer;
    private static int idleTicks;
    private static byte defaultSpeed = 0;
    private static int initialX = 73;
    private static int initialY = 60;
    /**
     * Frame counter for layout 112; it controls both the loading dots and the 30-count wait before
     * the dialog ends.
     */
    private static int pauseTimer = 0;
    
    
    /**
     * Loads entry 0 of the DIALOG archive into script; startDialog reads this buffer, so this must
     * run first.
     */
    static void loadScript(){
        Game.loadArchive("/DIALOG");
        script = Game.readArchive(0);
        Game.closeArchive();
    }
    
    /**
     * Starts dialog i with exit target j and return target k: it parks layer-1 actors, parses the
     * matching script record into the per-step arrays, prepares step 0 and picks the starting
     * phase.
     */
    static void startDialog(int i,int j,int k) 
{
  // A negative id shows no dialog and only switches to the pending scene.
  if(i < 0)
  {
    Game.setScene(Game.pendingScene);
    return;
  }
  // This one dialog id always runs without a return target.
  if(i == 4203)
    k = -1;
  Actor actor;
  Actor actor2;
  // The next link is read before the body runs; any kind 91 actor in state 1 moves to state 4,
  // keeps its base position as home and loops animation 4.
  for(actor = Actor.layerHeads[1]; actor != null; actor = actor2)
  {
    actor2 = actor.next;
    if((actor.kind == 91) && (actor.state == 1)){
      actor.state = 4;
      actor.homeX = actor.baseX;
      actor.homeY = actor.baseY;
      actor.sprite.play(4, -1);
    }
  }

  Game.background.setFrame(4);
  Game.showPanel(-1, -2, false);
  int l = i;
  // The header is a 16-bit big-endian entry count followed by a table of 2-byte record offsets
  // from byte 2 on; the high byte is sign-extended, so bytes FF FF read as -1.
  int j1 = ((script[0]) << 8) + (script[1] & 0xff);
  int k1 = -1;
  // find the script entry whose id matches the requested dialog
  for(int l1 = 0; l1 < j1; l1++)
  {
    // Entry n's offset sits at 2 + 2n, so entry 3 is read from bytes 8 and 9.
    int k2 = 2 + (l1 << 1);
    // The & 0xffff turns the offset into an unsigned value, so records can sit past byte 32767.
    k1 = ((script[k2]) << 8) + (script[k2+1] & 0xff) & 0xffff;
    currentOp = ((script[k1]) << 8) + (script[k1+1] & 0xff);
    if(currentOp == l)
      break;
  }

  // k1 is -1 only when the table has no entries; otherwise it holds the offset of the matching
  // entry or of the last entry examined.
  if(k1 != -1)
  {
    k1 += 2;
    // After the 2-byte id the record has overlayX, overlayY and stepCount, each a signed 16-bit
    // value; a negative overlayX selects the portrait panel layout in drawFrame.
    overlayX = ((script[k1]) << 8) + (script[k1+1] & 0xff);
    k1 += 2;
    overlayY = ((script[k1]) << 8) + (script[k1+1] & 0xff);
    k1 += 2;
    stepCount = ((script[k1]) << 8) + (script[k1+1] & 0xff);
    k1 += 2;
    // All per-step arrays are allocated together so that one stepIndex reaches the same step in
    // each of them.
    scriptOps = new short[stepCount*3];
    speakerSide = new byte[stepCount];
    stepReset = new byte[stepCount];
    variant = new byte[stepCount];
    tintLevel = new byte[stepCount];
    flagBits = new byte[stepCount];
    delays = new short[stepCount];
    cueTable = new short[stepCount][];
    for(int i2 = 0; i2 < stepCount; i2++)
    {
      int k3 = ((script[k1]) << 8) + (script[k1+1] & 0xff);
      k1 += 2;
      scriptOps[i2*3] = (short)k3;
      k3 = ((script[k1]) << 8) + (script[k1+1] & 0xff);
      k1 += 2;
      scriptOps[i2*3+1] = (short)k3;
      k3 = ((script[k1]) << 8) + (script[k1+1] & 0xff);
      k1 += 2;
      scriptOps[i2*3+2] = (short)k3;
      // Each step is three 16-bit ops, a side byte, a reset byte, a cue count byte, that many
      // five-short cues, three more bytes and a 16-bit delay.
      speakerSide[i2] = script[k1++];
      stepReset[i2] = script[k1++];
      // The cue count is a signed byte, so a step holds at most 127 cues.
      byte byte0 = script[k1++];
      cueTable[i2] = new short[byte0 * 5];
      for(int l3 = 0; l3 < byte0; l3++)
      {
        k3 = ((script[k1]) << 8) + (script[k1+1] & 0xff);
        k1 += 2;
        cueTable[i2][l3*5] = (short)k3;
        k3 = ((script[k1]) << 8) + (script[k1+1] & 0xff);
        k1 += 2;
        cueTable[i2][l3*5+1] = (short)k3;
        k3 = ((script[k1]) << 8) + (script[k1+1] & 0xff);
        k1 += 2;
        cueTable[i2][l3*5+2] = (short)k3;
        k3 = ((script[k1]) << 8) + (script[k1+1] & 0xff);
        k1 += 2;
        cueTable[i2][l3*5+3] = (short)k3;
        k3 = ((script[k1]) << 8) + (script[k1+1] & 0xff);
        k1 += 2;
        cueTable[i2][l3*5+4] = (short)k3;
      }

      variant[i2] = script[k1++];
      tintLevel[i2] = script[k1++];
      flagBits[i2] = script[k1++];
      int k4 = ((script[k1]) << 8) + (script[k1+1] & 0xff);
      k1 += 2;
      delays[i2] = (short)k4;
    }

  }
  // Both portraits are built on the same base sprite and get their real frames in setupStep.
  leftSpeaker.sprite = new AnimSprite(Game.sprites[3], 120, 120);
  rightSpeaker.sprite = new AnimSprite(Game.sprites[3], 120, 120);
  stepIndex = 0;
  exitTarget = j;
  returnTarget = k;
  // Sound 15 plays only when no next level is queued and the return target is 221.
  if(Game.nextLevelId == 0 && returnTarget == 221){
    Game.playSound(15);
  }
  Game.clearInput();
  stepPaused = false;
  setupStep();
  // Steps that open on one of the listed layouts, or on scene 102, start in phase 1 and draw right
  // away; any other first step waits one advanceStep in phase 0.
  if((scriptOps[stepIndex*3] != 100) && (scriptOps[stepIndex*3] != 102) && (scriptOps[stepIndex*3] != 101) && (scriptOps[stepIndex*3] != 103) && (scriptOps[stepIndex*3] != 104) && (scriptOps[stepIndex*3] != 105) && (scriptOps[stepIndex*3] != 109) && (scriptOps[stepIndex*3] != 111) && (scriptOps[stepIndex*3] != 110) && (scriptOps[stepIndex*3] != 112) && (scriptOps[stepIndex*3] != 113) && (Game.pendingScene != 102)){
    phase = 0;
  } else {
    phase = 1;
  }
  Game.dialogActive = 0;
  pendingActor = null;
  Game.refresh();
}
    
    /**
     * Renders the current step; it first restores any text layout saved around the pause menu,
     * then draws the panel for the step's layout code and finally the advance cursor.
     */
    static void drawFrame() {

	  // The saved layout goes back only once the menu has closed and no command is pending, and it
	  // is cleared after one restore.
	  if(savedFrame != null && Game.pendingCommand == -1 && !menuOpen) {
	   System.arraycopy(savedFrame,0,Game.textOffsets,0,TextLayout.data.length);
	   StringBuffer s = new StringBuffer(savedText);
	   Game.currentText = s.toString();
	   Game.scrollPos = savedProgress;
	   savedFrame = null;
	   savedText = null;
	  }

	  // menuFrame is copied in while the menu is open and is also cleared after one use.
	  if(menuFrame != null && menuOpen) {
	   System.arraycopy(menuFrame,0,Game.textOffsets,0,TextLayout.data.length);
	   StringBuffer s = new StringBuffer(menuText);
	   Game.currentText = s.toString();
	   menuFrame = null;
	   menuText = null;
	  }

	  if((phase == 0) || (phase == 2)) return;
	  // The shake lasts until shakeTimer passes 1000 ticks of frameTicks; after that shakeOffset
	  // is held at 0.
	  if(shakeTimer > 1000) shakeOffset = 0; else shakeTimer += Game.frameTicks;
	  if(menuOpen) return;
	  int j = 0;
	  // Codes below 100, including -1, are plain speaker steps; only the speaking side's portrait
	  // is drawn, and only when usesSlot is false for it.
	  if(scriptOps[stepIndex*3] < 100) {
	      Game.sprites[0].draw(Game.graphics, 125, 64, 158+shakeOffset, 32);
	   if(overlayX < 0) {
	       if(!usesSlot(stepIndex, 0) && (scriptOps[stepIndex*3] != -1) && (speakerSide[stepIndex] == 1)){
	           // Shift binds looser than plus, so this is (20 + originX) << 8, an 8.8 fixed-point
	           // position.
	           leftSpeaker.posX = 20 + Game.originX << 8;
	                leftSpeaker.posY = 91 + Game.originY << 8;
	                leftSpeaker.draw();
	       }
	    if(!usesSlot(stepIndex, 1) && (scriptOps[stepIndex*3+1] != -1) && (speakerSide[stepIndex] != 1)) {
	           rightSpeaker.posX = 20 + Game.originX << 8;
	                rightSpeaker.posY = 91 + Game.originY << 8;
	                rightSpeaker.draw();
	    }
	   }
	  }
	  // Negating each frame makes the panel jump between +offset and -offset while the shake
	  // lasts.
	  shakeOffset = -shakeOffset;
	  Game.sprites[116].setStyle(0);
	  Game.sprites[117].flush();
	  if(scriptOps[stepIndex*3] == 100) {
	      j = 45;
	   Game.sprites[116].setAlign(3);
	   Game.sprites[0].draw(Game.graphics, 129, 64, 125, 0);
	   Game.sprites[116].drawScrolling(Game.graphics, Game.currentText, Game.textOffsets, 14, 125, Game.scrollPos, 3, 6, timer);
	   } else
	    if(scriptOps[stepIndex*3] == 106) {
	    
	        // j is the distance from the pointer to the nearer edge of the range 47 to 163,
	        // negative near the right edge: touchX 60 gives ax 13 and ay 103, so j is 13; touchX
	        // 150 gives j -13; then both lose 2.
	        int l = Game.pointer.touchX - 50;
	        if(Game.pointer.touchX > 47 && l < 113) 
	    {
	        int ax = Game.pointer.touchX - 47;
	        int ay = 113 - l;
	        if(ax < ay) j = ax;
	        else
	            j = -ay;
	    }
	    j -= 2;
	        Game.sprites[0].draw(Game.graphics, 132, 64, j+40, 0);
	        Game.drawText(118, 0, Game.getString(scriptOps[stepIndex*3+1]), 64, j+52, 3);
	        Game.sprites[116].drawScrolling(Game.graphics, Game.currentText, Game.textOffsets, 14, j+75, Game.scrollPos, 3, 6, timer);
	   } else if(scriptOps[stepIndex*3] == 107)
	   {
	   } else if(scriptOps[stepIndex*3] == 108) 
	   {
	        Game.sprites[0].draw(Game.graphics, 142, 64, 80, 0);
	   
	         // The chosen button blinks between two frames every 3 frames; an unchosen button
	         // shows its highlight frame while the pointer is over it.
	         if (choice == 1)
	            Game.sprites[0].draw(Game.graphics, Game.frameCounter % 6 < 3 ? 151 : 150, 28, 80, 0);
	         else if (Actor.isPointerOver(28, 80, 180, 90)){
	            Game.sprites[0].draw(Game.graphics, 151, 28, 80, 0);
	         } else{
	            Game.sprites[0].draw(Game.graphics, 150, 28, 80, 0);
	         }
	         if (choice == 2)
	            Game.sprites[0].draw(Game.graphics, Game.frameCounter % 6 < 3 ? 153 : 152, 72, 81, 0);
	         else if (Actor.isPointerOver(72, 81, 180, 90))
	            Game.sprites[0].draw(Game.graphics, 153, 72, 81, 0);
	         else
	            Game.sprites[0].draw(Game.graphics, 152, 72, 81, 0);
	         Game.drawText(118, 0, Game.getString(0), 3, 157, 36);
	         Game.showCursor = true;
	         Game.sprites[116].drawScrolling(Game.graphics, Game.currentText, Game.textOffsets, 64, 65, Game.scrollPos, 3, 3, timer);
	    } else if(scriptOps[stepIndex*3] == 102) 
	   {
	        Game.sprites[74].draw(Game.graphics, 8, 64, 80, 0);
	        Game.sprites[117].setStyle(0);
	        Game.textOffsets = Game.sprites[117].measure(Game.currentText, 128, 0);
	        Game.sprites[117].drawScrolling(Game.graphics, Game.currentText, Game.textOffsets, 1, 80 + shakeOffset + 2, Game.scrollPos, 14, 6, timer);
	        Game.sprites[118].setAlign(5);
	        // Bit 512 of the clock turns the prompt on and off about every half second.
	        if(((System.currentTimeMillis() & 512L) != 0L))
	               Game.drawText(118, 2, Game.getString(38), 64, 155, 33);
	   } else
	    if(scriptOps[stepIndex*3] == 112){
	        drawLoadingDots();
	    }else
	    if(scriptOps[stepIndex*3] == 101) {
	    
	        j = 20;
	        Game.sprites[0].draw(Game.graphics, 126, 62, 80+shakeOffset+20, 0);
	        // The icon frame is 3 + variant, so variant 1 shows frame 4.
	        Game.sprites[2].draw(Game.graphics, 4+variant[stepIndex]-1, 18, 97, 0);
	        Game.sprites[117].setStyle(0);
	        Game.sprites[117].drawScrolling(Game.graphics, Game.currentText, Game.textOffsets, 31, 103, Game.scrollPos, 3, 6, timer);
	   } else if(scriptOps[stepIndex*3] == 103) 
	   {
	        Game.sprites[0].draw(Game.graphics, 126+3, 64, 80+shakeOffset, 0);
	        effectActor.draw();
	   } else {
	        Game.sprites[0].draw(Game.graphics, 194+3, 64, 160, 0);
	            if(overlayX < 0) {
	                // The name string id is the speaking side's speaker id plus 207, so speaker 5
	                // on the left shows string 212.
	                if(speakerSide[stepIndex] == 1) Game.drawText(118, 3, Game.getString(scriptOps[stepIndex*3] + 207), 10, 110, 20); else
	                Game.drawText(118, 3, Game.getString(scriptOps[stepIndex*3+1] + 207), 9, 110, 20);
	                Game.sprites[116].setAlign(1);
	                
	                Game.sprites[116].setStyle(0);
	                Game.sprites[116].drawScrolling(Game.graphics, Game.currentText, Game.textOffsets, 10, 119+shakeOffset, Game.scrollPos, stage, 20, timer);           
	            } else {
	                Game.sprites[2].draw(Game.graphics, 126+3, overlayX, overlayY, 0);
	                Game.sprites[117].drawScrolling(Game.graphics, Game.currentText, Game.textOffsets, overlayX-100, overlayY, Game.scrollPos, 3, 6, timer);
	            }
	   }
	  Game.sprites[117].flush();
	  // timer and stage advance once per drawn frame, whatever the layout.
	  timer += 5;
	  if(stage < 3) stage++;
	  // These layout codes draw no cursor; only speaker steps and layouts 100, 101 and 106 reach
	  // the cursor code.
	  if((scriptOps[stepIndex*3] == 102) || (scriptOps[stepIndex*3] == 104) || (scriptOps[stepIndex*3] == 105) || (scriptOps[stepIndex*3] == 109) || (scriptOps[stepIndex*3] == 110) || (scriptOps[stepIndex*3] == 111) || (scriptOps[stepIndex*3] == 112) || (scriptOps[stepIndex*3] == 113)) return;
	  if((scriptOps[stepIndex*3] == 103) || (scriptOps[stepIndex*3] == 108) || (scriptOps[stepIndex*3] == 104) || (scriptOps[stepIndex*3] == 105) || (scriptOps[stepIndex*3] == 109) || (scriptOps[stepIndex*3] == 107)) return;
	  
	  if(scriptOps[stepIndex*3] == 100) {
	   
	        // Positions are 8.8 fixed point: 29184 is 114 << 8 and 22784 is 89 << 8.
	        cursor.posX = 29184 + (Game.originX << 8);
	        cursor.posY = 22784 + (Game.originY << 8);
	  } else if(scriptOps[stepIndex*3] == 106) {  
	  
	        cursor.posX = 29184 + (Game.originX << 8);
	        cursor.posY = 22016 + (Game.originY << 8);
	  } else if(scriptOps[stepIndex*3] == 101) {  
	  
	        cursor.posX = 29440 + (Game.originX << 8);
	        cursor.posY = 21504 + (Game.originY << 8);
	  } else {
	   cursor.posX = 16384 + (Game.originX << 8);
	   cursor.posY = 36608 + (Game.originY << 8);
	  }
	  // j moves the cursor down by j pixels, and the 3072 (12 << 8) lift is undone after the draw
	  // so the stored posY stays the same.
	  cursor.posY += (j << 8);
	  cursor.posY -= 3072;
	  cursor.draw();
	  cursor.posY += 3072;
	 }
    
    /**
     * Prepares stepIndex: it loads the text, measures its wrap for the layout, places the cursor,
     * loads portraits, marks speaker changes and fires any cue due at time 0.
     */
    private static void setupStep() {
		  Game.currentText = Game.getString(scriptOps[stepIndex*3+2]);
		  Game.sprites[116].setStyle(0);
		  // Starts high so that the first page of text is not held back by the timer.
		  timer = 1000;
		  boolean handled = false;
		  if(scriptOps[stepIndex*3] == 100) {
		   Game.textOffsets = Game.sprites[116].measure(Game.currentText, 118, 0);
		   cursor.posX = 29184 + (Game.originX << 8);
		   cursor.posY = 22784 + (Game.originY << 8);
		  } else if(scriptOps[stepIndex*3] == 108) {
		   Game.textOffsets = Game.sprites[116].measure(Game.currentText, 118, 0);
		   advanceReady = false;
		  } else if(scriptOps[stepIndex*3] == 107) {
		   choice = 0;
		   Game.textOffsets = Game.sprites[116].measure(Game.currentText, 118, 0);
		   advanceReady = false;
		  } else if(scriptOps[stepIndex*3] == 106) {
		   Game.textOffsets = Game.sprites[116].measure(Game.currentText, 115, 0);
		   cursor.posX = 29184 + (Game.originX << 8);
		   cursor.posY = 22016 + (Game.originY << 8);
		  } else if(scriptOps[stepIndex*3] == 101) {
		   Game.textOffsets = Game.sprites[116].measure(Game.currentText, 90, 0);
		   cursor.sprite.copyFrom(Game.sprites[0]);
		   cursor.sprite.play(32, -1);
		   cursor.posX = 29440 + (Game.originX << 8);
		   cursor.posY = 21504 + (Game.originY << 8);
		   // Variant 2 plays sound 22 and then skips the pause and panel checks at the end.
		   if(variant[stepIndex] == 2) {
		       Game.playSound(22);
		    handled = true;
		   }
		  } else if(scriptOps[stepIndex*3] == 103) {
		   effectActor.sprite.copyFrom(Game.sprites[2]);
		   effectActor.sprite.play(variant[stepIndex], 1);
		   effectActor.posX = 16247 + (Game.originX << 8);
		   effectActor.posY = 17280 + (Game.originY << 8);
		   advanceReady = false;
		  } else if(scriptOps[stepIndex*3] == 102) {
		   idleTicks = 0;
		   effectActor.sprite.copyFrom(Game.sprites[68]);
		   cursor.sprite.copyFrom(Game.sprites[68]);
		   Game.textOffsets = Game.sprites[117].measure(Game.currentText, 128, 0);
		   advanceReady = false;
		   Game.refresh();
		  } else
		  if(scriptOps[stepIndex*3] == 112){
              pauseTimer = 0;
		  }else
		  {
		   // Speaker and other leftover layouts start at stage 3, the same value drawFrame stops
		   // at.
		   stage = 3;
		   Game.textOffsets = Game.sprites[116].measure(Game.currentText, 108, 0);
		   cursor.sprite.copyFrom(Game.sprites[0]);
		   cursor.sprite.play(32, -1);
		   cursor.posX = 16384 + (Game.originX << 8);
		   cursor.posY = 36608 + (Game.originY << 8);
		  }
		  Game.scrollPos = 0;
		  Game.redrawRequested = true;
		  leftSpeaker.reset(false);
		  leftSpeaker.posX = 20 + Game.originX << 8;
		  leftSpeaker.posY = 91 + Game.originY << 8;
		  boolean b;
		  // b is true only for a left speaker id from 0 to 99 that is not -1 and that usesSlot
		  // rejects; the id indexes opcodeSlotMap, which has 40 entries.
		  if((usesSlot(stepIndex, 0)) || (scriptOps[stepIndex*3] == -1) || (scriptOps[stepIndex*3] >= 100)){
		      b = (false);
		  } else
		  {
		      b = (true);
		      byte byte0 = opcodeSlotMap[scriptOps[stepIndex*3]];
		      leftSpeaker.sprite.copyFrom(Game.sprites[byte0]);
		      leftSpeaker.sprite.play(0, -1);
		  }
		  rightSpeaker.reset(false);
		  rightSpeaker.posX = leftSpeaker.posX;
		  rightSpeaker.posY = 91 + Game.originY << 8;
		  // The right portrait loads only when the left one did, and its sprite is loaded on
		  // demand if the slot is still empty.
		  if((usesSlot(stepIndex, 1)) || (!b) || (scriptOps[stepIndex*3+1] == -1)){
		      
		  } else
		  {
		      byte byte1 = opcodeSlotMap[scriptOps[stepIndex*3+1]];
		      if(Game.sprites[byte1] == null)
		          Game.sprites[byte1] = Game.loadSprite(byte1, 1, true, false);
		      rightSpeaker.sprite.copyFrom(Game.sprites[byte1]);
		      rightSpeaker.sprite.play(0, -1);
		  }
		  // On step 0 both portraits start the motion; later, only a side whose speaker id differs
		  // from the previous step starts it.
		  if(stepIndex == 0) {
		      switchingSpeaker = true;
		   activeSpeaker = leftSpeaker;
		   leftSpeaker.setMotion(2, false);
		   rightSpeaker.setMotion(2, false);
		  } else if(scriptOps[stepIndex*3] < 100) {
		      if(scriptOps[stepIndex*3] != scriptOps[(stepIndex-1)*3]) {
		          switchingSpeaker = true;
		          activeSpeaker = leftSpeaker;
		          leftSpeaker.setMotion(2, false);
		      }
		      if(scriptOps[stepIndex*3+1] != scriptOps[(stepIndex-1)*3+1]) {
		          switchingSpeaker = true;
		          // When both sides change, activeSpeaker ends as the right portrait, so
		          // advanceStep waits on that one.
		          activeSpeaker = rightSpeaker;
		          rightSpeaker.setMotion(2, false);
		      }
		  }
		  if(stepReset[stepIndex] == 1) {
		      shakeOffset = 0;
		      shakeTimer = 0;
		  }
		  cueTimer = 0;
		  cueIndex = 0;
		  // Only the first cue is tried here, with >=, so a cue at time 0 plays right away;
		  // advanceStep fires the rest.
		  if((0 >= 0) && (cueIndex <= cueTable[stepIndex].length/5-1)){
		      short cueTime = cueTable[stepIndex][cueIndex*5];
		      sfxLeft = cueTable[stepIndex][cueIndex*5+1];
		      sfxLeftDir = cueTable[stepIndex][cueIndex*5+2];
		      sfxRight = cueTable[stepIndex][cueIndex*5+3];
		      sfxRightDir = cueTable[stepIndex][cueIndex*5+4];
		      if(cueTimer >= cueTime) {
		          if(sfxLeft > -1) {
		              if(sfxLeftDir == -1) leftSpeaker.sprite.play(sfxLeft, -1); else
		              leftSpeaker.sprite.play(sfxLeft, 1);
		          }
		          if(sfxRight > -1) {
		              if(sfxRightDir == -1) rightSpeaker.sprite.play(sfxRight, -1); else
		              rightSpeaker.sprite.play(sfxRight, 1);
		          }
		          cueIndex++;
		      }
		  }
		  // A step already handled by its own sound skips the panel logic below.
		  if(handled) return;
		  if(scriptOps[stepIndex*3] != -1 && scriptOps[stepIndex*3] < 100 && !stepPaused){
	           // If the speaking side's id is 2, 3, 4, 30 or 20, stepPaused is set; otherwise step
	           // 0 clears the panel, and non-speaker layouts on step 0 open panel 14.
	           if(((scriptOps[stepIndex*3] == 2) && (speakerSide[stepIndex] == 1)) || ((scriptOps[stepIndex*3+1] == 2) && (speakerSide[stepIndex] != 1))){
	                stepPaused = true;
	            }else if(((scriptOps[stepIndex*3] == 3) && (speakerSide[stepIndex] == 1)) || ((scriptOps[stepIndex*3+1] == 3) && (speakerSide[stepIndex] != 1))){
	                stepPaused = true;
	            }else if(((scriptOps[stepIndex*3] == 4) && (speakerSide[stepIndex] == 1)) || ((scriptOps[stepIndex*3+1] == 4) && (speakerSide[stepIndex] != 1))) {
	                stepPaused = true;
	            } else if(((scriptOps[stepIndex*3] == 30) && (speakerSide[stepIndex] == 1)) || ((scriptOps[stepIndex*3+1] == 30) && (speakerSide[stepIndex] != 1))){
	                stepPaused = true;
	            } else if(((scriptOps[stepIndex*3] == 20) && (speakerSide[stepIndex] == 1)) || ((scriptOps[stepIndex*3+1] == 20) && (speakerSide[stepIndex] != 1))){
	                stepPaused = true;
	            } else
	            if(stepIndex == 0)
	                Game.setPanel(-1, false);    
		  } else if(stepIndex == 0)
		   Game.setPanel(14, false);
		 }

    
    /**
     * Returns the offset span of the three text entries starting at scrollPos, reading the second
     * short of each two-short entry and clamping the end index to count - 1. With scrollPos 3 and
     * count 10, the end index is 5, giving textOffsets[11] - textOffsets[5].
     */
    private static int computeScrollDelta() {
		  int i = ((Game.scrollPos - 1) + 3);
		  if(((Game.scrollPos - 1) + 3) >= Game.textOffsets[0]) i = Game.textOffsets[0] - 1;
		  short s = ((Game.scrollPos <= 0) ? 0 : Game.textOffsets[((Game.scrollPos - 1) << 1) + 1]);
		  short s1 = Game.textOffsets[(i << 1) + 1]; 
		  int j = s1 - s;
		  return j;
		 }
    /**
     * When true, drawFrame stops before any dialog drawing and drawMenu draws the stats menu
     * instead.
     */
    static boolean menuOpen;
    static boolean leftChoice;
    
    /**
     * Copy of the text layout, text and scroll position taken when the menu opens during button
     * code 103.
     */
    static short[] savedFrame = null;
    static String savedText = null;
    static int savedProgress = 0;
    

    static short[] menuFrame = null;
    static String menuText = null;
    /**
     * Draws the pause menu with labels, a title chosen by Actor.textIndex and four counters; the
     * cursor sprite is created on first use.
     */
    static void drawMenu() {
     if(menuCursorActor.sprite == null) menuCursorActor.sprite = new AnimSprite(Game.sprites[0],10,10);
     if(menuOpen) {
      Game.sprites[0].draw(Game.graphics,67,64,80,0);
      Game.drawText(118, 0, "x", 26, 62, 20);
      Game.sprites[118].setAlign(0);
      Game.drawText(118, 0, Game.getString(351), 9, 89, 6);
      Game.drawText(118, 0, Game.getString(100), 9, 41, 6);
      Game.drawText(118, 0, Game.getString(102), 69, 41, 6);
      Game.drawText(118, 0, Game.getString(103), 69, 67, 6);
      String title = Game.getString(352+Actor.textIndex);
      Game.sprites[117].setStyle(2);
      Game.sprites[117].setAlign(1);
      Game.sprites[117].drawWrapped(Game.graphics, title, Game.sprites[117].measure(title, 118, 0), 64, 100, 0, 1000, 17);
      drawNumberText(Scene.coins, 60, 73, 10);
      drawNumberText(Scene.totalScore, 122, 69, 8);
      drawNumberText(Scene.playCount, 60, 47, 10);
      drawNumberText(Scene.clearCount, 122, 47, 10);
      Game.sprites[74].draw(Game.graphics, 111, 110, 151, 0);
      menuCursorActor.sprite.play(32, -1);
      // Fixed point again: (335 + originX) << 8 and (220 + originY) << 8.
      menuCursorActor.posX = 335 + Game.originX << 8;
         menuCursorActor.posY = 75 + 145 + Game.originY << 8;
         menuCursorActor.draw();
     }
    }
    /**
     * Draws number i at (j, k) in style 1 and then restores style 0, so later text from sprite 118
     * keeps the default style.
     */
    private static void drawNumberText(int i, int j, int k, int l) 
    {
        StringBuffer s = new StringBuffer();
        Game.sprites[118].setStyle(1);
        Game.sprites[118].drawText(Game.graphics, s.append("").append(i).toString(), j, k, l);
        Game.sprites[118].setStyle(0);
    }

    /**
     * Returns true when the menu used this input. Button 19 opens or closes the menu; while it is
     * open, a pointer in the small top-left area returns false and a pointer in the large area
     * closes the menu.
     */
    static boolean handleMenuInput() {
     int i = 0;
     if(Game.cancelHeld && Game.buttonCode == 101) return true;
         if((i = Game.pollButton()) == 19) {
          menuOpen = !menuOpen;
          // The layout is saved only when opening during button code 103; the copy length comes
          // from TextLayout.data, so it must fit the 1000-short buffer.
          if(menuOpen && Game.buttonCode == 103) {
           savedFrame = new short[1000];
           System.arraycopy(Game.textOffsets,0,savedFrame,0,TextLayout.data.length);
           savedText = new String(Game.currentText);
           savedProgress = Game.scrollPos;
          }
          Game.clearInput();
          return true;
         }
         if(menuOpen && Actor.isPointerIn(0, 0, 50, 40)) 
          return false;
         if(menuOpen && Actor.isPointerIn(52, 37, 302, 187)){
             menuOpen = false;
             Game.clearInput();
             return true;
         }
     return false;
    }
    /**
     * Maps speaker ids 0 to 39 to sprite slots; setupStep loads portraits from these slots and
     * usesSlot rejects slots 6 to 29.
     */
    private static byte opcodeSlotMap[] = {
        3, 4, 5, 6, 7, 8, 9, 9, 10, 11,
        12, 9, 9, 9, 9, 12, 13, 14, 15, 16,
        17, 9, 13, 18, 19, 6, 20, 21, 22, 21,
        23, 24, 25, 26, 26, 27, 12, 28, 29, 28
    };
    /**
     * 1 or 2 in the choice menu, where 1 sets leftChoice; finishDialog resets it to -1 and checks
     * 2, 3 and 4 for chained dialogs.
     */
    static int choice;
    static int choiceState;
    static Actor menuCursorActor = new Actor();
    
    /**
     * Advances the dialog by one tick: it handles phase changes, waits for speaker transitions,
     * plays timed cues, runs layout-specific waits, pages the text and moves to the next step or
     * ends the dialog.
     */
    static void advanceStep()
    {
        int i = 0;
        int menuChoice;
        // The button is polled once at the top; the choice menu and the final confirm check both
        // use this value.
        menuChoice = Game.pollButton();
        if(phase == 0) {
            phase = 1;
            return;
        }
        if(phase == 2)
        {
            finishDialog();
            return;
        }
        // After a speaker change, nothing moves on until activeSpeaker's sequenceLeft drops below
        // 0.
        if(switchingSpeaker)
        {
            switchingSpeaker = false;
            boolean b = activeSpeaker.sequenceLeft >= 0;
            if(b) {
            } else
            {
                // On the last step, exit targets of kind 102 or 104 finish right away, and phase 2
                // makes the next call run finishDialog.
                if(stepIndex >= stepCount - 1)
                {
                    if(exitTarget >= 0)
                    {
                        Actor actor;
                        if((actor = Game.getActor(exitTarget)) != null && ((actor.kind == 102) || (actor.kind == 104)))
                            finishDialog();
                    }
                    phase = 2;
                    return;
                }
                stepIndex++;
                setupStep();
            }
            cueTimer = 0;
            cueIndex = 0;
            return;
        }
        // Cues fire in order, at most one per tick, once cueTimer passes their start time; this
        // uses > where setupStep uses >=.
        cueTimer += Game.frameTicks;
        if((cueIndex >= 0) && (cueIndex <= cueTable[stepIndex].length/5-1)){
            short s = cueTable[stepIndex][cueIndex*5];
            sfxLeft = cueTable[stepIndex][cueIndex*5+1];
            sfxLeftDir = cueTable[stepIndex][cueIndex*5+2];
            sfxRight = cueTable[stepIndex][cueIndex*5+3];
            sfxRightDir = cueTable[stepIndex][cueIndex*5+4];
            if(cueTimer > s) {
                if(sfxLeft > -1) {
                    if(sfxLeftDir == -1) leftSpeaker.sprite.play(sfxLeft, -1); else
                    leftSpeaker.sprite.play(sfxLeft, 1);
                }
                if(sfxRight > -1) {
                    if(sfxRightDir == -1) rightSpeaker.sprite.play(sfxRight, -1); else
                    rightSpeaker.sprite.play(sfxRight, 1);
                }
                cueIndex++;
            }
        }
        // When a play-once animation ends, its follow-up loops and the follow-up value is set to
        // -1 so it is not restarted.
        if(sfxLeftDir != -1 && leftSpeaker.sprite.isDone()) {
            leftSpeaker.sprite.play(sfxLeftDir,-1);
            sfxLeftDir = -1;
        }
        if(sfxRightDir != -1 && rightSpeaker.sprite.isDone()) {
            rightSpeaker.sprite.play(sfxRightDir,-1);
            sfxRightDir = -1;
        }
        
        
            // Layout 102 does nothing further until a second poll returns a positive button.
            if(scriptOps[stepIndex*3] == 102){
                if(Game.pollButton() > 0) {
                    cueTimer = 0;
                    i = 1;
                }
                if(i == 0) return;
            } else
            if(scriptOps[stepIndex*3] == 112){
             advanceReady = false;
             // On the first tick the game is paused, active sprites are removed from the end of
             // the list down and the layer is hidden.
             if(pauseTimer == 0){
                 pauseTimer++;
                 Game.paused = true;
                 for(int k = Game.spriteCount; --k >= 0;){
                     Game.removeSprite(Game.activeSprites[k], false);
                 }   
                 Game.setLayerVisible(false);
                 Game.lastClearCount = Scene.clearCount;
                 Game.lastPlayCount = Scene.playCount;
             }
            
             // pauseTimer is 2 after the first tick and gains one per tick, so phase 2 comes on
             // the 29th tick.
             if(++pauseTimer >= 30)
             {
                 pauseTimer = 0;
                    phase = 2;
                 
             }
             return;
         }
        i = 0;
        // Effect steps count as confirmed once the effect animation is done; sound 21 plays while
        // its state is 2.
        if(scriptOps[stepIndex*3] == 103){
           advanceReady = false;
           if(effectActor.sprite.getState() == 2){
               Game.playSound(21);
           }
              if(effectActor.sprite.isDone())
            i = 1;
          
        }
        if(scriptOps[stepIndex*3] == 107)
         i = 1;
        if(scriptOps[stepIndex*3] == 108) { // choice menu
         
         choiceState = 1;           
         advanceReady = false;

         // Any value outside 1 and 2, such as the -1 left by finishDialog, starts on option 2.
         if(choice < 1 || choice > 2)
          choice = 2;

         // choice % 2 + 1 swaps 1 and 2; the confirm buttons end the dialog with the current
         // choice.
         if(menuChoice == 10 || menuChoice == 3 || menuChoice == 12 || menuChoice == 4)
          choice = choice % 2 + 1;
         else if(menuChoice == 11 || menuChoice == 5 || menuChoice == 18) { 
             phase = 2;
             Game.showCursor = false;
             phase = 2;
             Game.clearInput();
             Game.playSound(10);
         }

         if(choice == 1) leftChoice = true; else leftChoice = false;
         return;
        }

        // Without advanceReady, text pages forward only on buttons 11 or 5 or on a confirmed
        // effect.
        if(!advanceReady && i == 0 && menuChoice != 11 && menuChoice != 5)
         return;
        // timer is raised to the current page's span from computeScrollDelta.
        if(computeScrollDelta() > timer)
         timer = computeScrollDelta();
        // A first press while the text is still revealing jumps to stage 3 instead of paging.
        if(stage < 3 && Game.scrollPos < Game.textOffsets[0])
        {
         stage = 3;
         return;
        }
        // Layout 102 pages 14 entries at a time, the others 3.
        if(scriptOps[stepIndex*3] == 102)
            Game.scrollPos += 14;
        else if(scriptOps[stepIndex*3] == 103)
        {
            if(!effectActor.sprite.isDone())
            return;
            Game.scrollPos += 3;
        } else
        Game.scrollPos += 3;
        // While more text remains this was a page turn; otherwise the step is done and the last
        // add is taken back.
        if(!advanceReady && Game.scrollPos < Game.textOffsets[0])
            return;
        Game.scrollPos -= 3;
        // For speaker steps, a side whose speaker leaves on the next step, or on the last step,
        // starts its motion with true, and the step change then waits for it.
        if(scriptOps[stepIndex*3] < 100)
        {
            switchingSpeaker = false;
            if(stepIndex == stepCount - 1 || scriptOps[stepIndex*3] != scriptOps[(stepIndex+1)*3]) {
                switchingSpeaker = true;
                activeSpeaker = leftSpeaker;
                leftSpeaker.setMotion(2, true);
            }
            if(stepIndex == stepCount - 1 || scriptOps[stepIndex*3+1] != scriptOps[(stepIndex+1)*3+1]) {
                switchingSpeaker = true;
                activeSpeaker = rightSpeaker;
                rightSpeaker.setMotion(2, true);
            }
            boolean b3 = switchingSpeaker;
        }
        // With no speaker change, the dialog ends on the last step or moves straight to the next.
        if(!switchingSpeaker)
            if(stepIndex >= stepCount - 1)
            {
                if(exitTarget >= 0)
                {
                    Actor actor1;
                    if((actor1 = Game.getActor(exitTarget)) != null && ((actor1.kind == 102) || (actor1.kind == 104)))
                    finishDialog();
                }
                phase = 2;
            } else
            {
                stepIndex++;
                setupStep();
                cueTimer = 0;
                cueIndex = 0;
            }
    }
    /**
     * True when that slot of step i has no speaker, holds a layout code, or maps to a sprite slot
     * from 6 to 29.
     */
    private static boolean usesSlot(int i, int offset)
    {
        if(scriptOps[i*3 + offset] == -1 || scriptOps[i*3 + offset] >= 100)
            return true;
        byte byte0;
        if((byte0 = opcodeSlotMap[scriptOps[i * 3 + offset]]) >= 6 && byte0 <= 29)
            return true;
        return false;
    }
    
    /**
     * A missing actor is passed to spawnMissing; kind 102 is triggered, kind 104 queues level
     * params[7] through scene 101, and any other kind is activated.
     */
    private static void triggerTarget(int targetId) {
        Actor target = Game.getActor(targetId);
        if(target == null){
            Game.spawnMissing(targetId);
            return;
        }
        if(target.kind == 102)
        {
            Actor.trigger(targetId);
        } else
        if(target.kind == 104){
            int i2;
            Game.nextLevelId = (i2 = target.params[7]);
            Game.setScene(101);
            Game.transitionCode = 202;
            Game.needsReload = true;
        } else {
            target.activate(true);
        }
    }
    /**
     * Runs the exit actions; a pendingActor of kind 106 instead chains to another dialog chosen by
     * choice.
     */
    private static void finishDialog()
    {
        advanceReady = false;
        if(currentOp == 1)
            Actor.controller.setFlags(4096);
        // This path runs when there is no pendingActor or it is not kind 106.
        if(pendingActor == null || pendingActor.kind != 106)
        {
            if(exitTarget >= 0)
            {
                // The exit target fires when no choice was shown or the left option was taken; the
                // right option fires pendingActor.params[18] if it is not negative.
                if(choiceState < 1 || (choiceState == 1 && leftChoice))
                    triggerTarget(exitTarget);
            }
            if(choiceState == 1 && !leftChoice && pendingActor.params[18] >= 0)
            {
                triggerTarget(pendingActor.params[18]);
            }
            // A kind 53 return actor on frame 9, 10 or 11 gets the exit actor's linkId when that
            // actor is kind 102, and otherwise loops animation 8.
            if(returnTarget > 0)
            {
                Actor actor3 = Game.getActor(exitTarget);
                Actor actor4;
                if((actor4 = Game.getActor(returnTarget)) != null && actor4.kind == 53)
                {
                    if(actor4.sprite.getFrame() == 9 || actor4.sprite.getFrame() == 11 || actor4.sprite.getFrame() == 10)
                    {
                        if(actor3 != null && actor3.kind == 102)
                        {
                            actor4.params[11] = actor3.linkId;
                        } else
                        {
                            actor4.sprite.play(8, -1);
                        }
                    }
                } else
                if(actor4 != null && actor4.kind == 98)
                    actor4.sprite.play(1, -1);
            }
            if(pendingActor != null)
            {
                if(pendingActor.params[17] >= 0){
                    Actor.textIndex = pendingActor.params[17];
                }
                if(pendingActor.params[12] == 2)
                {
                    Game.setScene(107);
                }
            }
            Game.hudVisible = false;
            if(Game.buttonCode == 103){
                Game.setScene(101);
            }
            // After this, scriptOps is null, so drawFrame and advanceStep need a new startDialog
            // before phase 1 runs again.
            scriptOps = null;
            speakerSide = null;
            stepReset = null;
            leftChoice = false;
            choiceState = -1;
            choice = -1;
            leftSpeaker.sprite = null;
            rightSpeaker.sprite = null;
            Game.setPanel(-1, false);
            Game.showPanel(-1, -2, false);
            Game.refresh();
            return;
        }
        // Choice 2 resets the actor to the idle state and plays params[10], choice 3 moves its
        // state on by one and plays params[11], and choice 4 plays params[12]; startDialog sets
        // pendingActor back to null.
        if(choice == 2)
        {
            pendingActor.state = Actor.idleState;
            startDialog(pendingActor.params[10], -1, -1);
        } else
        if(choice == 3)
        {
            pendingActor.state++;
            startDialog(pendingActor.params[11], -1, -1);
        } else
        if(choice == 4)
            startDialog(pendingActor.params[12], -1, -1);
    }
    
    private static byte[] variation = new byte[] {0, 0, 0, 0, 0};
    
    /**
     * Adds one dot for each even number below pauseTimer % 12, so pauseTimer 7 shows 4 dots, and
     * the count cycles from 0 to 6.
     */
    private static void drawLoadingDots() {
        StringBuffer buffer = new StringBuffer(Game.currentText);
        int max_dots = pauseTimer % 12;
        for (int cur_dot = 0; cur_dot < max_dots; cur_dot++) {
          if ((cur_dot % 2) == 0) {
              buffer.append(".");
          }
        }
        Game.drawText(118, 0, buffer.toString(), -6, 80, 6);
      }
    
}
