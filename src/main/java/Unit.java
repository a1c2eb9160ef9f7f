/**
 * Keeps game actors as nodes in five per-layer doubly linked lists, ordered by a sort key built
 * from a bias and the pixel position, and runs each node's per-type logic and drawing. updateAll
 * walks every layer and calls update, which dispatches on type to the player's tile-based walking,
 * the follower that replays the player's recent positions, items with off-screen arrows, trigger
 * and dialog zones, condition checkers, save points and short-lived effects. drawLayers renders
 * layers 0 to 2 and refreshes view positions. Walking and path requests read layer 3 of the tile
 * map, where code 0 is free and code 100 marks a tile occupied by an actor of types 57 to 64 or
 * 81. Units share static state: the player and follower, the position history, facing, targets and
 * the path grid, which initPathGrid must set up before any zone asks for a path. create runs
 * configure before insertIntoLayer, so the sort key sees the start position.
 */
final class Unit {
	/**
	 * Neighbour links in the layer list; unlink sets both to null.
	 */
	Unit next;
	Unit prev;
	/**
	 * Layer whose list holds this node, or -1 after unlink; unlink uses it to move the list head
	 * when this node is first.
	 */
	int layerIndex = -1;
	/**
	 * Selects behaviour in update and render; configure maps 62 to 60 and unknown types to -1,
	 * which update then unlinks.
	 */
	int type;
	int group;
	/**
	 * posX and posY are fixed point with 8 fractional bits, so pixel = pos >> 8 and tile = pixel /
	 * 16.
	 */
	int posX;
	int posY;
	/**
	 * High part of the sort key (shifted left by 20): configure sets 50 by default, 0 for several
	 * types and 100 for type 53 with params[5] == 6, so it outweighs any pixel position below
	 * 1024.
	 */
	int sortBias;
	/**
	 * Position before the latest move; markOccupiedTile clears the marker on the tile it names,
	 * and updatePlayer compares it with the new position when deciding whether the follower steps.
	 */
	int prevPosX;
	int prevPosY;
	/**
	 * Velocity in fixed point per tick; setMovement uses 2048, which is 8 px per tick.
	 */
	int velX;
	int velY;
	/**
	 * Tick counter for item pauses, compared with params[17] and params[18] in updateItem.
	 */
	int animCounter;
	/**
	 * Position relative to the camera in pixels, refreshed by updateViewPosition; zone types 101
	 * to 108 start with their raw template coordinates.
	 */
	int viewX;
	int viewY;
	/**
	 * Key cached by insertIntoLayer or resortLayer; resortLayer compares it with a freshly
	 * computed key to find nodes that moved.
	 */
	int sortKey;
	/**
	 * Bit set seeded from params[4]. Bit 1 mirrors the sprite at configure, 2 marks the unit
	 * inactive, 4 hides it in render and 16 routes it to the immediate draw pass; 256, 1024, 2048,
	 * 4096, 8192 and 16384 carry per-type state described where they are used.
	 */
	int flags;
	/**
	 * Template values given to create and kept by reference: [1] is the group, [2] and [3] the
	 * start position in pixels, [4] the flags, and the rest depend on type.
	 */
	int[] params;
	Sprite animator;
	/**
	 * Partner unit: an effect or arrow owned by this unit, or for type 300 the owner itself, so
	 * both sides point at each other.
	 */
	Unit linkedEffect;
	/**
	 * For zones the actor from params[16]; for items a unit whose inactive or used-up state hides
	 * this one; zones also write it on linked actors.
	 */
	Unit target;
	/**
	 * Set by setFade: a signed per-step change of 255 / steps and a start value of 255 or 0.
	 */
	int fadeStep;
	int fadeBase;
	// Slot of this unit in the Scene puzzle arrays that hold it.
	int index;

	/**
	 * The type 56 unit, set by configure; it must exist before the player updates, since
	 * updatePlayer and stopPlayer dereference it.
	 */
	static Unit followerUnit;
	/**
	 * 1 when the follower should advance this tick, set by updatePlayer and read by followPlayer.
	 */
	static int followerStep;
	/**
	 * Direction code the follower faces; zones copy the player's new facing into it unless the
	 * follower has flag 4096.
	 */
	static int followerFacing;
	/**
	 * The last five player positions in fixed point, newest at index 0, with pathFacing in step.
	 * The follower replays slot 2.
	 */
	static int[] pathX = new int[5];
	static int[] pathY = new int[5];
	static int[] pathFacing = new int[5];
	/**
	 * Key direction held while a sidestep (moveState 2) runs; it becomes the facing when the
	 * sidestep reaches its target.
	 */
	static int lastDirection;
	/**
	 * Destination in fixed point for a sidestep (moveState 2, only the axis being aligned) and for
	 * a path leg (moveState 3).
	 */
	static int targetX;
	static int targetY;
	/**
	 * Compared with a zone's moveState in updateTalkZone to pick which dialog text runs.
	 */
	public static int stateIdle = 0;
	public static int noTarget = -1;
	/**
	 * Ticks of the save notice; render shows the notice text while it is above 0, and
	 * updateSavePoint removes the point when it reaches 10.
	 */
	static int saveNoticeTicks = 0;
	/**
	 * Set once a save has been written; render and updateSavePoint read it.
	 */
	static boolean savePointUsed = false;
	// Current objective: DialogScript.drawSummary shows text 352 + currentObjective. Dialogs
	// (params[17]) and cinematics set it, resetGame sets -1 and the save record keeps it.
	static int currentObjective;
	/**
	 * Player facing as a direction code: 64 down, 128 right, 192 up, 256 left, matching the
	 * velocity signs set by setMovement.
	 */
	static int facing;
	/**
	 * For the player: 0 standing, 1 walking straight, 2 sidestepping to line up with a tile
	 * centre, 3 walking a path leg. For an interact zone, 1 blocks it while its effect plays.
	 */
	int moveState;
	/**
	 * Player position in view pixels, copied at the end of handleInput from viewX and viewY as
	 * last computed; isActionNear and isPlayerWithin measure from it.
	 */
	public static int playerX = 0;
	public static int playerY = 0;

	/**
	 * Row-major byte copy of layer 3 handed to pathFinder.setGrid; it reflects the map as it was
	 * when initPathGrid ran.
	 */
	public static byte[] tileCodes;
	/**
	 * Tile column and row pairs: the player's tile and the goal chosen by findFreeTile and
	 * resolveTargetTile.
	 */
	public static int[] currentTile;
	public static int[] targetTile;
	/**
	 * Tile code treated as walkable by the path search; isWalkable uses the same 0.
	 */
	public static int freeTileCode;
	/**
	 * Costs passed to setGrid on every path request: 10 per horizontal or vertical step, 5 per
	 * turn, limit 4.
	 */
	public static int pathCostX;
	public static int pathCostY;
	public static int pathCostTurn;
	public static int pathCostLimit;
	public static PathFinder pathFinder;

	/**
	 * Called once per tick for each node by updateLayer; a type not listed here does nothing. Type
	 * -1 unlinks itself, so the node drops out of its layer.
	 */
	private void update() {
		switch (type) {
			case -1:
				unlink();
				break;
			// Items (53) refresh their arrow every tick but run item logic only near the screen,
			// or while animation 34 waits to pan the camera (flag 8192).
			case 53:
				updateIndicator();
				if (!isNearScreen(viewX, viewY) && (animator.animation != 34 || !hasFlag(8192))) {
					break;
				}
				updateItem();
				return;
			case 54:
				return;
			case 55:
				updatePlayer();
				return;
			// These actors mark their tile as occupied only while inside the near-screen box.
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 81:
				if (isNearScreen(viewX, viewY)) {
					markOccupiedTile();
					return;
				}
				break;
			// Level trigger: once the player stands inside the params[5] by params[6] rectangle,
			// starts scene params[7] with actors params[8] and params[9] and switches the game to
			// state 102, as openLevel does by script id.
			case 102:
				if (!isNearScreen(viewX, viewY)) {
					return;
				}
				if (hasFlag(2)) {
					return;
				}
				if (isPlayerInside(posX >> 8, posY >> 8, params[5], params[6])) {
					Unit first = GameCanvas.findActor(params[8]);
					Unit second = GameCanvas.findActor(params[9]);
					Scene.start(params[7], first, second);
					GameCanvas.setState(102);
					return;
				}
				break;
			case 103:
				updateCondition();
				return;
			// Interact zones run only while the player's view position is within 32 px of the zone
			// centre.
			case 105:
				if (isPlayerWithin(viewX, viewY, params[5], params[6], 32)) {
					updateInteractZone();
					return;
				}
				break;
			case 106:
				updateTalkZone();
				return;
			case 107:
				return;
			case 110:
				updateSavePoint();
				return;
			case 300:
				updateAttachedEffect();
				return;
			default:
				break;
		}
	}

	/**
	 * Keeps tile code 100 on the layer 3 tile under this actor so isWalkable rejects it for the
	 * player. A free tile (code 0 or 1) under the actor gets 100, and when the actor has moved to
	 * another tile its old tile is reset to 0 if it still holds 100. setTile receives pixel
	 * coordinates while getTile receives tile indices. Example: posX 40 << 8 is pixel 40, tile 2.
	 */
	private void markOccupiedTile() {
		int currentTileX = ((posX >> 8) / 16);
		int currentTileY = ((posY >> 8) / 16);
		int prevTileX = ((prevPosX >> 8) / 16);
		int prevTileY = ((prevPosY >> 8) / 16);
		if (currentTileY >= 0 && currentTileY < Sprite.getLayerHeight(3) &&
				currentTileX >= 0 && currentTileX < Sprite.getLayerWidth(3)) {
			int tileType = Sprite.getTile(3, currentTileX, currentTileY);
			if (tileType == 0 || tileType == 1) {
				Sprite.setTile(3, posX >> 8, posY >> 8, 100, -1);
			}
			if ((currentTileX != prevTileX || currentTileY != prevTileY) &&
					Sprite.getTile(3, prevTileX, prevTileY) == 100) {
				Sprite.setTile(3, prevPosX >> 8, prevPosY >> 8, 0, -1);
			}
			// An active actor records its position for the next comparison; an inactive one (flag
			// 2) releases its own tile instead.
			if (hasFlag(2) == false) {
				prevPosX = posX;
				prevPosY = posY;
			} else if (Sprite.getTile(3, currentTileX, currentTileY) == 100) {
				Sprite.setTile(3, posX >> 8, posY >> 8, 0, -1);
			}
		}
	}

	/**
	 * Runs for type 300 units. When the owner is an interact zone (105) and this effect's sheet is
	 * sprite 31 or 0, it waits for its animation to finish, then resets the owner's moveState so
	 * the zone resumes, and removes itself. Other effects of such a zone travel by velocity and
	 * are removed once past the right edge of the view. With an owner of type 91 the effect opens
	 * dialog 34 when its animation ends and hides itself with flag 4.
	 */
	private void updateAttachedEffect() {
		if (linkedEffect == null) {
			return;
		}
		if (linkedEffect.type == 105) {
			if (animator.sheet == GameCanvas.sprites[31] || animator.sheet == GameCanvas.sprites[0]) {
				if (animator.isFinished() == false) {
					return;
				}
				linkedEffect.moveState = 0;
				linkedEffect.linkedEffect = null;
				GameCanvas.removeActor(this);
				return;
			}
			posX += velX;
			posY += velY;
			// The shift applies to cameraX + viewWidth, the right edge of the view in fixed point.
			if (posX > GameCanvas.cameraX + GameCanvas.viewWidth << 8) {
				linkedEffect.moveState = 0;
				linkedEffect.linkedEffect = null;
				GameCanvas.removeActor(this);
			}
			return;
		}
		if (linkedEffect.type != 91) {
			return;
		}
		if (animator.isFinished() == false) {
			return;
		}
		stopPlayer();
		GameCanvas.setState(103);
		DialogScript.startDialog(34, -1, -1);
		linkedEffect = null;
		setFlag(4);
	}

	/**
	 * Talk zone (type 106) logic. An action press near the zone while the player is not in front
	 * asks pathFinder for a walk to a free tile beside the zone and sets flag 8192; the dialog
	 * then starts when the player stands in front and still. A press while already in front starts
	 * it at once. On start the player faces the zone, the text is chosen by moveState, and
	 * params[11] == 0 removes the zone for good.
	 */
	private void updateTalkZone() {
		if (hasFlag(2)) {
			return;
		}
		// True only for action keys 11 or 5 with the player within 50 px of the zone centre; see
		// isActionNear.
		boolean tapped = isActionNear(viewX, viewY, params[5], params[6]);
		boolean playerInFront = isPlayerInFront();
		boolean triggered = false;
		if (tapped && !playerInFront && findFreeTile()) {
			currentTile[0] = ((GameCanvas.playerUnit.posX >> 8) / 16);
			currentTile[1] = ((GameCanvas.playerUnit.posY >> 8) / 16);
			// resolveTargetTile returns false when the player already stands on the goal; then no
			// path is requested and the in-front checks below decide.
			if (resolveTargetTile()) {
				pathFinder.setGrid(Sprite.getLayerWidth(3), Sprite.getLayerHeight(3), tileCodes, pathCostX, pathCostY, pathCostTurn, pathCostLimit);
				pathFinder.findPath(currentTile[0], currentTile[1], freeTileCode, targetTile[0], targetTile[1], GameCanvas.cameraX / 16, GameCanvas.cameraY / 16, 12, 13);
				setFlag(8192);
				return;
			}
		}
		Unit linked = null;
		// Actor params[16] plays animation 31 once when the player steps in front while it is
		// hidden (flag 4), and animation 32 once when the player leaves; for an item, render
		// returns 31 to params[5] and hides it when 32 ends.
		if (params[16] > 0 && (linked = GameCanvas.findActor(params[16])) != null) {
			linked.target = this;
			if (linked.hasFlag(4) && playerInFront) {
				linked.animator.setAnimation(31, 1);
				linked.clearFlag(4);
			} else if (!playerInFront && linked.animator.animation != 32) {
				linked.animator.setAnimation(32, 1);
			}
		}
		// A pending walk (flag 8192) triggers the dialog on arrival in front; without one, flag
		// 2048 is cleared.
		if (hasFlag(8192)) {
			if (playerInFront && GameCanvas.playerUnit.moveState == 0) {
				triggered = true;
			}
		} else {
			clearFlag(2048);
		}
		if (tapped && playerInFront) {
			triggered = true;
		}
		// The first set bit of params[15] picks the facing: 1 up (idle 0), 2 down (idle 2), 4
		// right (idle 3), 8 left (idle 1). The follower turns too unless it has flag 4096.
		if (triggered) {
			clearFlag(8192);
			if ((params[15] & 1) != 0) {
				GameCanvas.playerUnit.animator.setAnimation(0, -1);
				facing = 192;
				if (!followerUnit.hasFlag(4096)) {
					followerUnit.animator.setAnimation(0, -1);
					followerFacing = facing;
				}
			} else if ((params[15] & 2) != 0) {
				GameCanvas.playerUnit.animator.setAnimation(2, -1);
				facing = 64;
				if (!followerUnit.hasFlag(4096)) {
					followerUnit.animator.setAnimation(2, -1);
					followerFacing = facing;
				}
			} else if ((params[15] & 4) != 0) {
				GameCanvas.playerUnit.animator.setAnimation(3, -1);
				facing = 128;
				if (!followerUnit.hasFlag(4096)) {
					followerUnit.animator.setAnimation(3, -1);
					followerFacing = facing;
				}
			} else if ((params[15] & 8) != 0) {
				GameCanvas.playerUnit.animator.setAnimation(1, -1);
				facing = 256;
				if (!followerUnit.hasFlag(4096)) {
					followerUnit.animator.setAnimation(1, -1);
					followerFacing = facing;
				}
			}
			GameCanvas.setState(103);
			// moveState picks the text: stateIdle uses params[7], noTarget params[9], and any
			// other value params[8]. noTarget leaves DialogScript.currentEvent as it was.
			if (moveState == stateIdle) {
				DialogScript.startDialog(params[7], -1, -1);
			} else if (moveState == noTarget) {
				DialogScript.startDialog(params[9], -1, -1);
			} else {
				DialogScript.startDialog(params[8], -1, -1);
			}
			if (moveState != noTarget) {
				DialogScript.currentEvent = this;
			}
			// params[11] == 0 makes the zone one-shot: it is deactivated, removed and flagged
			// 4096.
			if (params[11] == 0) {
				setActive(false);
				GameCanvas.removeActor(this);
				setFlag(4096);
			}
		}
	}

	/**
	 * Interact zone (type 105) logic, run by update only while the player is within 32 px. Linked
	 * activation runs before the inactive check, so another actor's level state can switch the
	 * zone on. The zone can trigger from an action press in front, from the player entering it
	 * (params[12] 0 or 2), from the end of a walk requested by a press, or from flag 256. A
	 * triggered zone may first play an effect (params[13]) and a reaction on its target actor; the
	 * dialog with params[7], params[8] and params[16] starts only after those finish.
	 */
	private void updateInteractZone() {
		applyLinkedStates();
		if (hasFlag(2)) {
			return;
		}
		// The target's animation params[5] is its resting pose: while this zone is not armed (flag
		// 16384) it is moved on to params[5] + 1, and once the one-shot params[5] + 2 finishes it
		// returns to params[5].
		target = GameCanvas.findActor(params[16]);
		if (target != null && target.type != 98 && target.type != 53) {
			if (target.animator.animation == target.params[5] &&
					!hasFlag(16384)) {
				target.animator.setAnimation(target.params[5] + 1, -1);
			} else if (target.animator.animation == target.params[5] + 2 &&
					target.animator.isFinished()) {
				target.animator.setAnimation(target.params[5], -1);
			}
		}
		// moveState 1 (effect still playing) and flag 4096 (used up) stop all further checks.
		if (moveState == 1 || hasFlag(4096)) {
			return;
		}
		boolean tapped = isActionNear(viewX, viewY, params[5], params[6]);
		// A press made while the player's view position is within 50 px of (375, 22) does not
		// count for this zone.
		if (isActionNear(350, 0, 50, 45)) {
			tapped = false;
		}
		boolean playerInside = isPlayerInside(posX >> 8, posY >> 8, params[5], params[6]);
		boolean playerInFront = isPlayerInFront();
		boolean triggered = false;
		// With params[12] == 0 a press while inside fires at once; otherwise a walk to a free tile
		// beside the zone is requested.
		if (tapped && (GameCanvas.firstPressedKey() == 11 || GameCanvas.firstPressedKey() == 5)) {
			if (playerInside && params[12] == 0) {
				triggered = true;
			} else if (findFreeTile()) {
				currentTile[0] = ((GameCanvas.playerUnit.posX >> 8) / 16);
				currentTile[1] = ((GameCanvas.playerUnit.posY >> 8) / 16);
				if (resolveTargetTile()) {
					pathFinder.setGrid(Sprite.getLayerWidth(3), Sprite.getLayerHeight(3), tileCodes, pathCostX, pathCostY, pathCostTurn, pathCostLimit);
					pathFinder.findPath(currentTile[0], currentTile[1], freeTileCode, targetTile[0], targetTile[1], GameCanvas.cameraX / 16, GameCanvas.cameraY / 16, 12, 13);
					setFlag(8192);
					return;
				}
			}
		}
		Unit linked = null;
		if (params[14] > 0 && (linked = GameCanvas.findActor(params[14])) != null) {
			linked.target = this;
			if (linked.hasFlag(4) && playerInFront) {
				linked.animator.setAnimation(31, 1);
				linked.clearFlag(4);
			} else if (!playerInFront && linked.animator.animation != 32) {
				linked.animator.setAnimation(32, 1);
			}
		}
		// With a pending walk, entering the zone fires once (flag 2048 records being inside), as
		// does arriving in front and standing still. Without one, entering fires once for
		// params[12] 0 or 2, and leaving clears flag 2048 so the next entry can fire again.
		if (hasFlag(8192)) {
			if (((!hasFlag(2048) && playerInside) || (playerInFront && GameCanvas.playerUnit.moveState == 0))) {
				triggered = true;
				stopPlayer();
			}
			if (playerInside) {
				setFlag(2048);
			} else {
				clearFlag(2048);
			}
		} else if (playerInside) {
			if (!hasFlag(2048) && (params[12] == 0 || params[12] == 2)) {
				triggered = true;
				stopPlayer();
				setFlag(2048);
			}
		} else {
			clearFlag(2048);
		}
		// Flag 256 starts the dialog directly, skipping facing, effects and target reactions, and
		// is cleared so it runs once.
		if ((flags & 256) != 0) {
			GameCanvas.setState(103);
			DialogScript.startDialog(params[7], params[8], params[16]);
			DialogScript.currentEvent = this;
			flags &= -257;
			return;
		}
		if (tapped && playerInFront) {
			triggered = true;
		}
		// First stage of a trigger: face the zone, arm it with flag 16384, spawn the effect and
		// start the target's reaction. Example: params[13] == 2 spawns a type 300 effect with 31
		// and sets moveState 1, which makes this method return early until the effect resets it.
		if (triggered && !hasFlag(16384)) {
			if ((params[15] & 1) != 0) {
				GameCanvas.playerUnit.animator.setAnimation(0, -1);
				facing = 192;
				if (!followerUnit.hasFlag(4096)) {
					followerUnit.animator.setAnimation(0, -1);
					followerFacing = facing;
				}
			} else if ((params[15] & 2) != 0) {
				GameCanvas.playerUnit.animator.setAnimation(2, -1);
				facing = 64;
				if (!followerUnit.hasFlag(4096)) {
					followerUnit.animator.setAnimation(2, -1);
					followerFacing = facing;
				}
			} else if ((params[15] & 4) != 0) {
				GameCanvas.playerUnit.animator.setAnimation(3, -1);
				facing = 128;
				if (!followerUnit.hasFlag(4096)) {
					followerUnit.animator.setAnimation(3, -1);
					followerFacing = facing;
				}
			} else if ((params[15] & 8) != 0) {
				GameCanvas.playerUnit.animator.setAnimation(1, -1);
				facing = 256;
				if (!followerUnit.hasFlag(4096)) {
					followerUnit.animator.setAnimation(1, -1);
					followerFacing = facing;
				}
			}
			setFlag(16384);
			if (params[13] > 0) {
				// The effect starts at the zone's horizontal centre, converted from view to world
				// pixels; the shift binds last, so the whole sum becomes fixed point.
				int effectX = viewX + params[5] / 2 + GameCanvas.cameraX << 8;
				int effectY = viewY + GameCanvas.cameraY << 8;
				if (params[13] == 1) {
					linkedEffect = GameCanvas.addActor(300, 0, effectX, effectY);
					linkedEffect.animator.setAnimation(2, 1);
					linkedEffect.linkedEffect = this;
					moveState = 1;
				} else if (params[13] == 2) {
					linkedEffect = GameCanvas.addActor(300, 31, effectX, effectY);
					linkedEffect.animator.setAnimation(2, 1);
					linkedEffect.linkedEffect = this;
					moveState = 1;
				}
			}
			if (target != null && target.type != 98 &&
					target.animator.animation == target.params[5] + 1) {
				target.animator.setAnimation(target.params[5] + 2, 1);
			}
		}
		// With a target (not type 98 or 53), the dialog waits until its animation is back at
		// params[5]; the top of this method leaves it there only when the zone is armed, so this
		// fires after the reaction ends.
		if (target != null && target.type != 98 &&
				target.type != 53) {
			if (target.animator.animation != target.params[5]) {
				return;
			}
			triggered = true;
		}
		// Second stage: disarm, face again, start the dialog and, for params[11] == 0, retire the
		// zone.
		if (triggered) {
			clearFlag(8192);
			clearFlag(16384);
			if ((params[15] & 1) != 0) {
				GameCanvas.playerUnit.animator.setAnimation(0, -1);
				facing = 192;
				if (!followerUnit.hasFlag(4096)) {
					followerUnit.animator.setAnimation(0, -1);
					followerFacing = facing;
				}
			} else if ((params[15] & 2) != 0) {
				GameCanvas.playerUnit.animator.setAnimation(2, -1);
				facing = 64;
				if (!followerUnit.hasFlag(4096)) {
					followerUnit.animator.setAnimation(2, -1);
					followerFacing = facing;
				}
			} else if ((params[15] & 4) != 0) {
				GameCanvas.playerUnit.animator.setAnimation(3, -1);
				facing = 128;
				if (!followerUnit.hasFlag(4096)) {
					followerUnit.animator.setAnimation(3, -1);
					followerFacing = facing;
				}
			} else if ((params[15] & 8) != 0) {
				GameCanvas.playerUnit.animator.setAnimation(1, -1);
				facing = 256;
				if (!followerUnit.hasFlag(4096)) {
					followerUnit.animator.setAnimation(1, -1);
					followerFacing = facing;
				}
			}
			GameCanvas.setState(103);
			DialogScript.startDialog(params[7], params[8], params[16]);
			DialogScript.currentEvent = this;
			if (params[11] == 0) {
				setActive(false);
				GameCanvas.removeActor(this);
				setFlag(4096);
			}
		}
	}

	/**
	 * True when the player stands on the side of the zone given by params[15]. For bits 1 or 2 the
	 * player's x must lie within the zone's width and its y within 80 px of the zone's top, and
	 * bit 1 also rejects a player above that top; for bits 4 or 8 the y must lie within the height
	 * and the x within 80 px of the left edge. No side bit gives false. Example: zone at (100,
	 * 40), width 32, bit 1: a player at (110, 60) is in front, at (110, 30) not.
	 */
	private boolean isPlayerInFront() {
		int playerPx = GameCanvas.playerUnit.posX >> 8;
		int playerPy = GameCanvas.playerUnit.posY >> 8;
		int selfX = posX >> 8;
		int selfY = posY >> 8;
		if (type == 106) {
			if ((params[15] & 1) != 0 || (params[15] & 2) != 0) {
				if (playerPx >= selfX && playerPx <= selfX + params[5] && GameCanvas.absValue(selfY - playerPy) < 80) {
					if ((params[15] & 1) != 0 && playerPy < selfY) {
						return false;
					}
					return true;
				}
				return false;
			}
			if ((params[15] & 4) != 0 || (params[15] & 8) != 0) {
				if (playerPy >= selfY && playerPy <= selfY + params[6] && GameCanvas.absValue(selfX - playerPx) < 80) {
					return true;
				}
				return false;
			}
		} else {
			if ((params[15] & 1) != 0 || (params[15] & 2) != 0) {
				if (playerPx >= selfX && playerPx <= selfX + params[5] && GameCanvas.absValue(selfY - playerPy) < 80) {
					if ((params[15] & 1) != 0 && playerPy < selfY) {
						return false;
					}
					return true;
				}
				return false;
			}
			if ((params[15] & 4) != 0 || (params[15] & 8) != 0) {
				if (playerPy >= selfY && playerPy <= selfY + params[6] && GameCanvas.absValue(selfX - playerPx) < 80) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Picks the tile the player should walk to and writes it to targetTile. It starts at the tile
	 * under the zone's centre; if that is not free (code 0), it searches up to two more tiles on
	 * the side named by the first set bit of params[15]: 1 below, 2 above, 4 left, 8 right, where
	 * a player facing the zone would stand. Example: centre pixel (72, 40) is tile (4, 2); with
	 * bit 1 it checks (4, 2), (4, 3) and (4, 4). Returns false when none is free.
	 */
	private boolean findFreeTile() {
		int tileX = (posX >> 8) + params[5] / 2;
		int tileY = (posY >> 8) + params[6] / 2;
		tileX /= 16;
		tileY /= 16;
		if (type == 105) {
		}
		int sides = params[15];
		if (Sprite.getTile(3, tileX, tileY) == 0) {
			targetTile[0] = tileX;
			targetTile[1] = tileY;
			return true;
		}
		if ((sides & 1) != 0) {
			for (int step = 0; step < 3; step++) {
				if (Sprite.getTile(3, tileX, tileY + step) == 0) {
					targetTile[0] = tileX;
					targetTile[1] = tileY + step;
					return true;
				}
			}
			return false;
		}
		if ((sides & 2) != 0) {
			for (int step = 0; step < 3; step++) {
				if (Sprite.getTile(3, tileX, tileY - step) == 0) {
					targetTile[0] = tileX;
					targetTile[1] = tileY - step;
					return true;
				}
			}
			return false;
		}
		if ((sides & 4) != 0) {
			for (int step = 0; step < 3; step++) {
				if (Sprite.getTile(3, tileX - step, tileY) == 0) {
					targetTile[0] = tileX - step;
					targetTile[1] = tileY;
					return true;
				}
			}
			return false;
		}
		if ((sides & 8) != 0) {
			for (int step = 0; step < 3; step++) {
				if (Sprite.getTile(3, tileX + step, tileY) == 0) {
					targetTile[0] = tileX + step;
					targetTile[1] = tileY;
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Condition checker (type 103), removed once its test passes. params[5] selects the test: 0
	 * passes at once; 3 needs the player inside a params[13] by params[14] rectangle at this unit;
	 * 1 needs every actor listed in params[6..8] with an id above 0 to be gone; 2 and 4 need every
	 * listed actor with an id of 0 or more to have bit 4 or bit 8 in the level state of its
	 * params[7]. Any other value passes.
	 */
	private void updateCondition() {
		if (hasFlag(2)) {
			return;
		}
		boolean satisfied = true;
		if (params[5] == 0) {
			satisfied = true;
		} else if (params[5] == 3) {
			if (isPlayerInside(posX >> 8, posY >> 8, params[13], params[14])) {
				satisfied = true;
			} else {
				satisfied = false;
			}
		} else if (params[5] == 1) {
			for (int index = 0; index < 3; index++) {
				if (params[6 + index] > 0 && GameCanvas.findActor(params[6 + index]) != null) {
					satisfied = false;
					break;
				}
			}
		} else if (params[5] == 2) {
			for (int index = 0; index < 3; index++) {
				if (params[6 + index] >= 0 && ((Scene.getLevelState(GameCanvas.findActor(params[6 + index]).params[7]) & 4) == 0)) {
					satisfied = false;
					break;
				}
			}
		} else if (params[5] == 4) {
			for (int index = 0; index < 3; index++) {
				if (params[6 + index] >= 0 && ((Scene.getLevelState(GameCanvas.findActor(params[6 + index]).params[7]) & 8) == 0)) {
					satisfied = false;
					break;
				}
			}
		}
		// params[12] picks the outcome for the ids in params[9..11]: 0 activates each actor found
		// and plays a cinematic for each id not found; 2 runs the dialog stored on actor params[9]
		// and removes that actor; any other value deactivates the actors found.
		if (satisfied) {
			if (params[12] == 0) {
				for (int index = 0; index < 3; index++) {
					int scriptId;
					Unit script;
					if ((script = GameCanvas.findActor(scriptId = params[9 + index])) == null) {
						GameCanvas.playCinematic(scriptId);
					} else {
						script.setActive(true);
					}
				}
			} else if (params[12] == 2) {
				Unit script;
				if ((script = GameCanvas.findActor(params[9])) != null) {
					GameCanvas.setState(103);
					DialogScript.startDialog(script.params[7], script.params[8], script.params[16]);
					DialogScript.currentEvent = script;
					script.setActive(false);
					GameCanvas.removeActor(script);
				}
			} else {
				for (int index = 0; index < 3; index++) {
					Unit script;
					if ((script = GameCanvas.findActor(params[9 + index])) != null) {
						script.setActive(false);
					}
				}
			}
			setActive(false);
			GameCanvas.removeActor(this);
		}
	}

	/**
	 * Activates this unit when actor params[9]'s level has state bit 4, and deactivates it when
	 * actor params[10]'s does; deactivation runs second, so it wins when both hold. A negative id
	 * skips its check.
	 */
	private void applyLinkedStates() {
		if (params[9] >= 0) {
			Unit linked;
			if ((linked = GameCanvas.findActor(params[9])) != null) {
				if ((Scene.getLevelState(linked.params[7]) & 4) != 0) {
					setActive(true);
				}
			}
		}
		if (params[10] >= 0) {
			Unit linked;
			if ((linked = GameCanvas.findActor(params[10])) != null) {
				if ((Scene.getLevelState(linked.params[7]) & 4) != 0) {
					setActive(false);
				}
			}
		}
	}

	/**
	 * Strict bounds, so a unit exactly on the left or top edge (0) counts as off screen.
	 */
	private boolean isOnScreen() {
		if (viewX > 0 && viewX < GameCanvas.viewWidth && viewY > 0 && viewY < GameCanvas.viewHeight) {
			return true;
		}
		return false;
	}

	/**
	 * True inside the view-space box from -32 to 208 across and -32 to 236 down, edges excluded;
	 * used to skip logic and drawing for distant units.
	 */
	private static boolean isNearScreen(int x, int y) {
		if (x > -32 && x < 208 && y > -32 && y < 236) {
			return true;
		}
		return false;
	}

	/**
	 * Compares the Euclidean distance from the player's view position to the rectangle's centre
	 * with radius, all in view pixels. Example: rectangle (100, 50) of size 20 by 10 has centre
	 * (110, 55); a player at (130, 55) is 20 px away, inside a radius of 32.
	 */
	private static boolean isPlayerWithin(int x, int y, int width, int height, int radius) {
		x += width / 2;
		y += height / 2;
		if (GameCanvas.squareRoot((Unit.playerX - x) * (Unit.playerX - x) + (Unit.playerY - y) * (Unit.playerY - y)) < radius) {
			return true;
		}
		return false;
	}

	/**
	 * Item (type 53) logic, also run once by configure. Flag 1024 waits for the animation to end
	 * and removes the item; flag 4096 with animation 36 is a pause counted against params[17].
	 * Linked actors params[10] and params[11] switch it on or off, and params[12] shows hint 248 +
	 * params[12] while the player stands in an area offset by params[6] and params[7]. The rest
	 * handles a repeating animation 36 picked up with an action press, camera pans for animation
	 * 34, and removal of the off-screen arrow.
	 */
	private void updateItem() {
		if (hasFlag(1024)) {
			if (animator.isFinished()) {
				GameCanvas.removeActor(this);
			}
			return;
		}
		if (hasFlag(4096)) {
			if (type == 53 && animator.animation == 36) {
				animCounter++;
				if (animCounter >= params[17]) {
					clearFlag(4096);
					clearFlag(4);
					animator.playAnimation(36, 1, true);
				}
				return;
			}
		}
		if (params[10] >= 0) {
			Unit linked;
			if ((linked = GameCanvas.findActor(params[10])) != null) {
				if ((Scene.getLevelState(linked.params[7]) & 4) != 0) {
					setActive(true);
				}
			}
		}
		// When actor params[11]'s level has bit 4, an item showing an animation below 11 is
		// deactivated (setActive turns 9 or 2 into 8 instead), and one showing 11 switches to 8.
		if (params[11] >= 0) {
			Unit linked;
			if ((linked = GameCanvas.findActor(params[11])) != null) {
				if ((Scene.getLevelState(linked.params[7]) & 4) != 0) {
					if (animator.animation < 11) {
						setActive(false);
					} else if (animator.animation == 9 || animator.animation == 11) {
						animator.setAnimation(8, -1);
					}
				}
			}
		}
		int pixelX = posX >> 8;
		int pixelY = posY >> 8;
		// A negative params[12] means no hint area.
		if (params[12] >= 0) {
			if (isPlayerInside(pixelX + params[6], pixelY + params[7], params[8], params[9])) {
				GameCanvas.lockInput = true;
				GameCanvas.hintIndex = 248 + params[12];
			}
		}
		// Inactive items, and items outside scene 101, drop their effect and do nothing more.
		if (hasFlag(2) || GameCanvas.currentScene != 101) {
			if (linkedEffect != null) {
				GameCanvas.removeActor(linkedEffect);
				linkedEffect = null;
			}
			return;
		}
		// Animation 36 plays once, then the item hides (flag 4) until its counter exceeds
		// params[18] before replaying. Example: params[18] of 30 gives a pause of 31 ticks.
		if (type == 53 && animator.animation == 36) {
			if (hasFlag(4)) {
				animCounter++;
				if (animCounter > params[18]) {
					clearFlag(4);
					animator.playAnimation(36, 1, true);
				}
			} else if (animator.isFinished()) {
				setFlag(4);
				animCounter = 0;
			}
			if (linkedEffect == null) {
				// An action press near the item's area starts the pick-up effect, plays clip 12
				// and adds one hint coin, capped at 999; when that effect ends both units go, the
				// player stops and dialog params[16] starts.
				if (isActionNear(viewX + params[6], viewY + params[7], params[8], params[9])) {
					GameCanvas.playClip(12, false);
					linkedEffect = GameCanvas.addActor(300, 0, viewX + GameCanvas.cameraX << 8, viewY + GameCanvas.cameraY << 8);
					linkedEffect.animator.setAnimation(1, 1);
					setFlag(4);
					if (Scene.hintCoins < 999) {
						Scene.hintCoins++;
					}
				}
			} else if (linkedEffect.animator != null && linkedEffect.animator.isFinished()) {
				GameCanvas.removeActor(this);
				GameCanvas.removeActor(linkedEffect);
				stopPlayer();
				GameCanvas.setState(103);
				DialogScript.startDialog(params[16], -1, -1);
			}
			return;
		}
		// The item hides while its target is inactive or used up.
		if (target != null && (target.hasFlag(2) || target.hasFlag(4096))) {
			setFlag(4);
		}
		if (animator.animation == 11 &&
				animator.isFinished()) {
			animator.setAnimation(9, -1);
		}
		// Animation 34 with flag 8192 (set by setActive) marks a pending reveal: off screen it
		// pans the camera there, on screen it plays animation 11 once.
		if (animator.animation == 34) {
			if (!isOnScreen()) {
				if (hasFlag(8192)) {
					cameraPanUnit = this;
					GameCanvas.cameraState = 3;
					GameCanvas.setCameraTarget(posX, posY);
					GameCanvas.cameraReturnX = GameCanvas.cameraX;
					GameCanvas.cameraReturnY = GameCanvas.cameraY;
					// Pans the camera in about ten steps. If both steps are under 8 px (and not both
					// 0, which ends the pan at once), they are rescaled so the larger axis moves 8 px
					// with the same ratio: distances 50 and 20 give steps 5 and 2, then 8 and
					// 8 * 2 / 5 = 3. cameraStepY carries the Y step.
					int stepX = (GameCanvas.cameraTargetX - GameCanvas.cameraReturnX) / 10;
					int stepY = (GameCanvas.cameraTargetY - GameCanvas.cameraReturnY) / 10;
					int absStepX = GameCanvas.absValue(stepX);
					int absStepY = GameCanvas.absValue(stepY);
					if (absStepX < 8 && absStepY < 8 && absStepX + absStepY > 0) {
						if (absStepX > absStepY) {
							GameCanvas.cameraStepX = stepX < 0 ? -8 : 8;
							GameCanvas.cameraStepY = stepY < 0 ? -(8 * absStepY / absStepX) : 8 * absStepY / absStepX;
						} else {
							GameCanvas.cameraStepY = stepY < 0 ? -8 : 8;
							GameCanvas.cameraStepX = stepX < 0 ? -(8 * absStepX / absStepY) : 8 * absStepX / absStepY;
						}
					} else {
						GameCanvas.cameraStepY = stepY;
						GameCanvas.cameraStepX = stepX;
					}
					GameCanvas.playEffect(-1);
					clearFlag(8192);
					return;
				}
			} else if (hasFlag(8192)) {
				animator.setAnimation(11, 1);
				clearFlag(8192);
			}
		}
		// The arrow stays while the item shows 9 or 11; otherwise an arrow left by updateIndicator
		// (flag 256) is removed.
		if (animator.animation == 9 || animator.animation == 11) {
			;
		} else if (hasFlag(256)) {
			if (linkedEffect != null) {
				GameCanvas.removeActor(linkedEffect);
				linkedEffect = null;
			}
		}
	}

	/**
	 * While an item shows animation 9 or 11 and is off screen, keeps a type 301 arrow on the view
	 * edge toward it and sets flag 256. The view centre is taken as (cameraX + 88, cameraY + 102)
	 * in world pixels, and the hit point comes back in GameCanvas.hitX and hitY. When the item is
	 * back on screen the arrow is removed, and the player entering the area params[13..16]
	 * relative to the item is sent walking to it once (flag 4096).
	 */
	private void updateIndicator() {
		int pixelX = posX >> 8;
		int pixelY = posY >> 8;
		if (animator.animation == 9 || animator.animation == 11) {
			if (!isOnScreen()) {
				if (linkedEffect == null) {
					linkedEffect = GameCanvas.addActor(301, 0, 0, 0);
				}
				setFlag(256);
				pixelX = posX >> 8;
				pixelY = posY >> 8;
				int centerX = GameCanvas.cameraX + 88;
				int centerY = GameCanvas.cameraY + 102;
				int playerPx = GameCanvas.playerUnit.posX >> 8;
				int playerPy = GameCanvas.playerUnit.posY >> 8;
				int distX = GameCanvas.absValue(pixelX - centerX);
				int distY = GameCanvas.absValue(pixelY - centerY);
				// Near-vertical and near-horizontal directions pin the arrow to the middle of a
				// view edge. Diagonals use intersectLines with the line from this unit to the
				// player.
				if (distX < 32 && pixelY < centerY) {
					GameCanvas.hitX = centerX;
					GameCanvas.hitY = GameCanvas.cameraY;
					linkedEffect.animator.setAnimation(17, -1);
				} else if (distX < 16 && pixelY > centerY) {
					GameCanvas.hitX = centerX;
					GameCanvas.hitY = GameCanvas.cameraY + GameCanvas.viewHeight;
					linkedEffect.animator.setAnimation(16, -1);
				} else if (pixelX < centerX && distY < 32) {
					GameCanvas.hitX = GameCanvas.cameraX;
					GameCanvas.hitY = centerY;
					linkedEffect.animator.setAnimation(33, -1);
				} else if (pixelX > centerX && distY < 32) {
					GameCanvas.hitX = GameCanvas.cameraX + GameCanvas.viewWidth;
					GameCanvas.hitY = centerY;
					linkedEffect.animator.setAnimation(34, -1);
				} else if (pixelX < centerX && pixelY < centerY) {
					if (GameCanvas.intersectLines(pixelX, pixelY, playerPx, playerPy, GameCanvas.cameraX, GameCanvas.cameraY, centerX, GameCanvas.cameraY) != 1) {
						GameCanvas.intersectLines(pixelX, pixelY, playerPx, playerPy, GameCanvas.cameraX, GameCanvas.cameraY, GameCanvas.cameraX, centerY);
					}
					linkedEffect.animator.setAnimation(35, -1);
				} else if (pixelX > centerX && pixelY < centerY) {
					if (GameCanvas.intersectLines(pixelX, pixelY, playerPx, playerPy, GameCanvas.cameraX + GameCanvas.viewWidth, GameCanvas.cameraY, centerX, GameCanvas.cameraY) != 1) {
						GameCanvas.intersectLines(pixelX, pixelY, playerPx, playerPy, GameCanvas.cameraX + GameCanvas.viewWidth, GameCanvas.cameraY, GameCanvas.cameraX + GameCanvas.viewWidth, centerY);
					}
					linkedEffect.animator.setAnimation(36, -1);
				} else if (pixelX < centerX && pixelY > centerY) {
					if (GameCanvas.intersectLines(pixelX, pixelY, playerPx, playerPy, GameCanvas.cameraX, GameCanvas.cameraY + GameCanvas.viewHeight, centerX, GameCanvas.cameraY + GameCanvas.viewHeight) != 1) {
						GameCanvas.intersectLines(pixelX, pixelY, playerPx, playerPy, GameCanvas.cameraX, GameCanvas.cameraY + GameCanvas.viewHeight, GameCanvas.cameraX, centerY);
					}
					linkedEffect.animator.setAnimation(37, -1);
				} else if (pixelX > centerX && pixelY > centerY) {
					if (GameCanvas.intersectLines(pixelX, pixelY, playerPx, playerPy, GameCanvas.cameraX + GameCanvas.viewWidth, GameCanvas.cameraY + GameCanvas.viewHeight, centerX, GameCanvas.cameraY + GameCanvas.viewHeight) != 1) {
						GameCanvas.intersectLines(pixelX, pixelY, playerPx, playerPy, GameCanvas.cameraX + GameCanvas.viewWidth, GameCanvas.cameraY + GameCanvas.viewHeight, GameCanvas.cameraX + GameCanvas.viewWidth, centerY);
					}
					linkedEffect.animator.setAnimation(38, -1);
				}
				// Near the left (x under 52) or right (over 144) side of the view, the arrow is
				// kept at least 33 px below the top.
				if (GameCanvas.hitX - GameCanvas.cameraX < 52) {
					if (GameCanvas.hitY < GameCanvas.cameraY + 33) {
						GameCanvas.hitY = GameCanvas.cameraY + 33;
					}
				} else if (GameCanvas.hitX - GameCanvas.cameraX > 144) {
					if (GameCanvas.hitY < GameCanvas.cameraY + 33) {
						GameCanvas.hitY = GameCanvas.cameraY + 33;
					}
				}
				// The arrow is stored in world fixed point; render converts it back to view
				// pixels.
				linkedEffect.posX = GameCanvas.hitX << 8;
				linkedEffect.posY = GameCanvas.hitY << 8;
				return;
			}
			if (linkedEffect != null) {
				GameCanvas.removeActor(linkedEffect);
				linkedEffect = null;
			}
			if (hasFlag(4096)) {
				return;
			}
			if (isPlayerInside(pixelX + params[13], pixelY + params[14], params[15], params[16])) {
				// setPathTarget starts a leg only when one axis offset is under 16 px, so the walk
				// starts only from a straight line to the item.
				GameCanvas.playerUnit.setPathTarget(posX, posY);
				setFlag(4096);
			}
		}
	}

	/**
	 * True only when the first pressed key is 11 or 5 and the player's view position is under 50
	 * px from the rectangle's centre. Example: rectangle (60, 80) of size 40 by 20 has centre (80,
	 * 90); a player at (80, 130) is exactly 50 away and fails.
	 */
	static boolean isActionNear(int x, int y, int width, int height) {
		int key;
		if ((key = GameCanvas.firstPressedKey()) != 11 && key != 5) {
			return false;
		}
		x += width / 2;
		y += height / 2;
		if (GameCanvas.squareRoot((Unit.playerX - x) * (Unit.playerX - x) + (Unit.playerY - y) * (Unit.playerY - y)) < 50) {
			return true;
		}
		return false;
	}

	/**
	 * Strict test of the last touch point against the rectangle while the pointer is down; a touch
	 * on an edge misses.
	 */
	static boolean isPointerIn(int x, int y, int width, int height) {
		if (!GameCanvas.pointerDown) {
			return false;
		}
		if (GameCanvas.touchX > x && GameCanvas.touchX < x + width && GameCanvas.touchY > y && GameCanvas.touchY < y + height) {
			return true;
		}
		return false;
	}

	/**
	 * Save point (type 110). While its animation is 37 and the player stands in its area, it
	 * stores every actor below GameCanvas.activeSlot, marking those in this point's group, writes
	 * the save and switches to animation 38. During 38 the notice counter runs to 10, then the
	 * point is removed and the level counters are copied into the saved values.
	 */
	private void updateSavePoint() {
		if (hasFlag(2)) {
			return;
		}
		boolean playerInside = isPlayerInside((posX >> 8) + params[6], (posY >> 8) + params[7], params[8], params[9]);
		if (animator.animation == 37 && playerInside) {
			saveNoticeTicks++;
			GameCanvas.hasSavedGame = true;
			animator.setAnimation(38, 1);
			int slot = GameCanvas.activeSlot;
			// Walks slots activeSlot - 1 down to 0; each actor is stored before saveGame writes
			// the record.
			while (--slot >= 0) {
				if (GameCanvas.actors[slot].group == group) {
					GameCanvas.storeEvent(GameCanvas.actors[slot], true);
				} else {
					GameCanvas.storeEvent(GameCanvas.actors[slot], false);
				}
			}
			GameCanvas.saveGame(false);
			savePointUsed = true;
			return;
		}
		if (animator.animation == 38) {
			// If savePointUsed is false by the time animation 38 runs, the point is removed at once.
			if (!savePointUsed) {
				saveNoticeTicks = 0;
				GameCanvas.removeActor(this);
				GameCanvas.savedLevelsSolved = Scene.levelsSolved;
				GameCanvas.savedLevelsStarted = Scene.levelsStarted;
				return;
			}
			if (animator.isFinished()) {
				setFlag(4);
			}
			// Example: the save leaves the counter at 1, so the point lasts nine more ticks of
			// animation 38 before removal.
			saveNoticeTicks++;
			if (saveNoticeTicks >= 10) {
				saveNoticeTicks = 0;
				GameCanvas.removeActor(this);
				GameCanvas.savedLevelsSolved = Scene.levelsSolved;
				GameCanvas.savedLevelsStarted = Scene.levelsStarted;
			}
		}
	}

	/**
	 * Inclusive test of the player's pixel position against a world-space rectangle; false while
	 * no player exists. Example: x 100 and width 20 accept player x from 100 to 120.
	 */
	private static boolean isPlayerInside(int x, int y, int width, int height) {
		if (GameCanvas.playerUnit == null) {
			return false;
		}
		int playerPx = GameCanvas.playerUnit.posX >> 8;
		int playerPy = GameCanvas.playerUnit.posY >> 8;
		if (playerPx >= x && playerPx <= x + width && playerPy >= y && playerPy <= y + height) {
			return true;
		}
		return false;
	}

	/**
	 * Normal pass: draws units without flag 16; units with flag 16 wait for render(true) from
	 * drawLayers.
	 */
	public final void draw() {
		render(false);
	}

	/**
	 * The animator advances before drawing; items and type 54 advance only near the screen. Zone
	 * types only refresh their view position.
	 */
	private void render(boolean immediate) {
		if (immediate && hasFlag(16) == false) {
			return;
		}
		if (immediate == false && hasFlag(16) == true) {
			return;
		}
		if (animator != null) {
			if (type == 53 || type == 54) {
				if (isNearScreen(viewX, viewY) == false) {
					;
				} else if (animator != null) {
					animator.update(GameCanvas.animFrame);
				}
			} else if (animator != null) {
				animator.update(GameCanvas.animFrame);
			}
		}
		switch (type) {
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 108:
				updateViewPosition();
				return;
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 91:
				updateViewPosition();
				// Player and follower (55, 56) are never culled by distance from the view.
				if (!(type == 55 || type == 56)) {
					if (isNearScreen(viewX, viewY) == false) {
						return;
					}
				}
				if (hasFlag(2)) {
					return;
				}
				if (hasFlag(4)) {
					return;
				}
				if (animator == null) {
					return;
				}
				// Actors are drawn 16 px below their view position, after frame 0 of sheet 69 at
				// the same point, so the actor covers it; a failure in animator.draw is ignored.
				animator.setPosition(viewX, viewY + 16);
				GameCanvas.sprites[69].drawFrame(GameCanvas.screenGraphics, 0, viewX, viewY + 16, 0);
				try {
					animator.draw();
				} catch (Exception ignored) {
				}
				return;
			case 92:
				return;
			default:
				updateViewPosition();
				if (isNearScreen(viewX, viewY) == false) {
					return;
				}
				if (hasFlag(2)) {
					return;
				}
				if (hasFlag(4)) {
					return;
				}
				if (animator == null) {
					return;
				}
				// Effects stay hidden while a cinematic plays.
				if (type == 300) {
					if (GameCanvas.cinematicPlaying) {
						return;
					}
				}
				// An arrow (301) that would reach the bottom edge is drawn at viewY instead of 16
				// px lower.
				if (type != 301) {
					animator.setPosition(viewX, viewY + 16);
				} else {
					int drawY;
					if ((drawY = viewY + 16) >= GameCanvas.viewHeight) {
						drawY = viewY;
					}
					animator.setPosition(viewX, drawY);
				}
				try {
					if (hasFlag(16)) {
						// Flag 16 units draw at their world pixel position through
						// Sprite.drawFrame rather than through the animator's view position.
						Sprite.drawFrame(0, animator.sheet, animator.getFrame(), posX >> 8, posY >> 8, animator.drawFlags);
					} else {
						animator.draw();
					}
				} catch (Exception ignored) {
				}
				// Item animations 31 and 32 are the show and hide played for zones: 31 returns to
				// the resting params[5], and 32 hides the item with flag 4 when done.
				if (type == 53) {
					if (animator.animation == 31 && animator.isFinished()) {
						animator.setAnimation(params[5], -1);
					}
					if (animator.animation == 32 && animator.isFinished()) {
						setFlag(4);
					}
				} else if (type == 110) {
					// Text 3118 is drawn at (88, 177) while a save notice is counting.
					if (savePointUsed && saveNoticeTicks > 0 && (animator.animation == 37 || animator.animation == 38)) {
						GameCanvas.drawSpriteText(118, 0, GameCanvas.getText(3118), 88, 177, 33);
					}
				}
				return;
		}
	}

	/**
	 * Converts the fixed-point position to pixels and subtracts the camera; render and
	 * updateAll(true) call it.
	 */
	private void updateViewPosition() {
		viewX = GameCanvas.fromFixed(posX) - GameCanvas.cameraX;
		viewY = GameCanvas.fromFixed(posY) - GameCanvas.cameraY;
	}

	/**
	 * Packs bias, pixel y and pixel x into one int, so comparing keys orders by bias, then y, then
	 * x while both coordinates stay in 0 to 1023. Example: bias 50, y 100, x 30 gives 52428800 +
	 * 102400 + 30 = 52531230.
	 */
	private int computeSortKey() {
		return (sortBias << 20) + (GameCanvas.fromFixed(posY) << 10) + GameCanvas.fromFixed(posX);
	}

	/**
	 * Player (type 55) tick: a pending path leg, input, then movement with a tile test, a history
	 * push and a follower step. The move is tested against the tile holding the next point only; a
	 * blocked step stops the player facing the same way.
	 */
	private void updatePlayer() {
		// A walk left by pathFinder.findPath is walked one straight leg at a time, each started
		// when the player stands still.
		if (moveState == 0 && pathFinder != null && pathFinder.nextStep()) {
			setPathTarget(pathFinder.stepX, pathFinder.stepY);
		}
		handleInput();
		if (velX == 0 && velY == 0) {
			moveState = 0;
		}
		if (moveState != 0) {
			int nextX = posX + velX;
			int nextY = posY + velY;
			if (isWalkable((nextX >> 8) / 16, (nextY >> 8) / 16) == false) {
				velX = 0;
				velY = 0;
				moveState = 0;
				setMovement(facing, 0);
				lastDirection = 0;
			} else {
				prevPosX = posX;
				prevPosY = posY;
				posX += velX;
				posY += velY;
				if (velX != 0) {
					// Moving on one axis pulls the other axis to its tile centre. Example: pixel y
					// 37 is in tile 2, so posY becomes 40 << 8.
					posY = snapToTile(posY, false);
				} else {
					posX = snapToTile(posX, false);
				}
				for (int slot = 4; slot > 0; slot--) {
					pathX[slot] = pathX[slot - 1];
					pathY[slot] = pathY[slot - 1];
					pathFacing[slot] = pathFacing[slot - 1];
				}
				pathX[0] = posX;
				pathY[0] = posY;
				pathFacing[0] = facing;
				// Compares squared pixel distances; 256 is 16 px squared. The follower steps only
				// when this move took the player farther from it and the gap is over 16 px.
				if (distanceSq(prevPosX, prevPosY, followerUnit.posX, followerUnit.posY) < distanceSq(posX, posY, followerUnit.posX, followerUnit.posY) && distanceSq(posX, posY, followerUnit.posX, followerUnit.posY) > 256) {
					followerStep = 1;
				} else {
					followerStep = 0;
				}
			}
		} else {
			followerStep = 0;
		}
		// The follower updates every tick, so it shows its idle pose when followerStep is 0.
		followerUnit.followPlayer();
	}

	/**
	 * Turns direction keys into moveState and velocity. Keys 8 or 1 go up, 14 or 2 down, 10 or 3
	 * left and 12 or 4 right, checked in that order. A sidestep (moveState 2) is not redirected by
	 * new input, and releasing all keys stops states 0 to 2. When the wanted tile is free but the
	 * player faces across it, the player first sidesteps to its own tile centre; when it is
	 * blocked, a nearby free lane is searched for an aligning sidestep, or the player stops at the
	 * tile centre. Path legs (moveState 3) ignore keys and end at targetX or targetY.
	 */
	private void handleInput() {
		int direction = 0;
		boolean pressed = false;
		switch (moveState) {
			case 0:
			case 1:
			case 2: {
				int tileX = (posX >> 8) / 16;
				int tileY = (posY >> 8) / 16;
				if (GameCanvas.isKeyDown(8) || GameCanvas.isKeyDown(1)) {
					direction = 192;
					pressed = true;
				} else if (GameCanvas.isKeyDown(14) || GameCanvas.isKeyDown(2)) {
					direction = 64;
					pressed = true;
				} else if (GameCanvas.isKeyDown(10) || GameCanvas.isKeyDown(3)) {
					direction = 256;
					pressed = true;
				} else if (GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(4)) {
					direction = 128;
					pressed = true;
				}
				if (pressed) {
					if (moveState != 2) {
						// Moving right: a player facing up or down first lines up with the centre
						// of its row.
						if (direction == 128) {
							if (isWalkable(tileX + 1, tileY)) {
								if (isPerpendicular(facing, 128)) {
									moveState = 2;
									targetY = tileY * 16 + 8 << 8;
									if (posY < targetY) {
										facing = 64;
									} else {
										facing = 192;
									}
								} else {
									moveState = 1;
									facing = 128;
								}
							} else {
								boolean found = false;
								// A blocked tile holding code 100 gets no detour; otherwise rows
								// up to two above and below are tried, and the first with a free
								// tile to the right and no code 100 in the player's own column
								// becomes the sidestep target, with x snapped to the tile centre.
								if (Sprite.getTile(3, tileX + 1, tileY) != 100) {
									for (int offset = 1; offset < 3; offset++) {
										if (isWalkable(tileX + 1, tileY - offset) && Sprite.getTile(3, tileX, tileY - offset) != 100) {
											found = true;
											moveState = 2;
											posX = tileX * 16 + 8 << 8;
											targetY = (tileY - offset) * 16 + 8 << 8;
											if (posY < targetY) {
												facing = 64;
											} else {
												facing = 192;
											}
											break;
										}
										if (isWalkable(tileX + 1, tileY + offset) && Sprite.getTile(3, tileX, tileY + offset) != 100) {
											found = true;
											moveState = 2;
											posX = tileX * 16 + 8 << 8;
											targetY = (tileY + offset) * 16 + 8 << 8;
											if (posY < targetY) {
												facing = 64;
												break;
											}
											facing = 192;
											break;
										}
									}
								}
								// No detour: a player facing across turns right and stops, and one
								// that has passed the tile centre is pinned to it.
								if (!found) {
									if (isPerpendicular(facing, 128)) {
										moveState = 0;
										facing = 128;
									}
									if (posX >> 8 >= tileX * 16 + 8) {
										posX = tileX * 16 + 8 << 8;
										moveState = 0;
										facing = 128;
									}
								}
							}
						} else if (direction == 256) {
							if (isWalkable(tileX - 1, tileY)) {
								if (isPerpendicular(facing, 256)) {
									moveState = 2;
									targetY = tileY * 16 + 8 << 8;
									if (posY < targetY) {
										facing = 64;
									} else {
										facing = 192;
									}
								} else {
									moveState = 1;
									facing = 256;
								}
							} else {
								boolean found = false;
								if (Sprite.getTile(3, tileX - 1, tileY) != 100) {
									for (int offset = 1; offset < 3; offset++) {
										if (isWalkable(tileX - 1, tileY - offset) && Sprite.getTile(3, tileX, tileY - offset) != 100) {
											found = true;
											moveState = 2;
											posX = tileX * 16 + 8 << 8;
											targetY = (tileY - offset) * 16 + 8 << 8;
											if (posY < targetY) {
												facing = 64;
												break;
											}
											facing = 192;
											break;
										}
										if (isWalkable(tileX - 1, tileY + offset) && Sprite.getTile(3, tileX, tileY + offset) != 100) {
											found = true;
											moveState = 2;
											posX = tileX * 16 + 8 << 8;
											targetY = (tileY + offset) * 16 + 8 << 8;
											if (posY < targetY) {
												facing = 64;
												break;
											}
											facing = 192;
											break;
										}
									}
								}
								if (!found) {
									if (isPerpendicular(facing, 256)) {
										moveState = 0;
										facing = 256;
									}
									if (posX >> 8 <= tileX * 16 + 8) {
										posX = tileX * 16 + 8 << 8;
										moveState = 0;
										facing = 256;
									}
								}
							}
						} else if (direction == 192) {
							if (isWalkable(tileX, tileY - 1)) {
								if (isPerpendicular(facing, 192)) {
									moveState = 2;
									targetX = tileX * 16 + 8 << 8;
									if (posX < targetX) {
										facing = 128;
									} else {
										facing = 256;
									}
								} else {
									moveState = 1;
									facing = 192;
								}
							} else {
								int tile = Sprite.getTile(3, tileX, tileY - 1);
								if (isPerpendicular(facing, 192) && tile != 100) {
									if (isWalkable(tileX - 1, tileY - 1)) {
										moveState = 2;
										targetX = (tileX - 1) * 16 + 8 << 8;
										if (posX < targetX) {
											facing = 128;
										} else {
											facing = 256;
										}
									} else if (isWalkable(tileX - 2, tileY - 1)) {
										moveState = 2;
										targetX = (tileX - 2) * 16 + 8 << 8;
										if (posX < targetX) {
											facing = 128;
										} else {
											facing = 256;
										}
									} else if (isWalkable(tileX + 1, tileY - 1)) {
										moveState = 2;
										targetX = (tileX + 1) * 16 + 8 << 8;
										if (posX < targetX) {
											facing = 128;
										} else {
											facing = 256;
										}
									} else if (isWalkable(tileX + 2, tileY - 1)) {
										moveState = 2;
										targetX = (tileX + 2) * 16 + 8 << 8;
										if (posX < targetX) {
											facing = 128;
										} else {
											facing = 256;
										}
									} else {
										moveState = 0;
										facing = 192;
									}
								} else if (posY >> 8 <= tileY * 16 + 8) {
									posY = tileY * 16 + 8 << 8;
									moveState = 0;
									facing = 192;
								}
							}
						} else {
							if (isWalkable(tileX, tileY + 1)) {
								if (isPerpendicular(facing, 64)) {
									moveState = 2;
									targetX = tileX * 16 + 8 << 8;
									if (posX < targetX) {
										facing = 128;
									} else {
										facing = 256;
									}
								} else {
									moveState = 1;
									facing = 64;
								}
							} else {
								int tile = Sprite.getTile(3, tileX, tileY + 1);
								if (isPerpendicular(facing, 64) && tile != 100) {
									if (isWalkable(tileX - 1, tileY + 1)) {
										moveState = 2;
										targetX = (tileX - 1) * 16 + 8 << 8;
										if (posX < targetX) {
											facing = 128;
										} else {
											facing = 256;
										}
									} else if (isWalkable(tileX - 2, tileY + 1)) {
										moveState = 2;
										targetX = (tileX - 2) * 16 + 8 << 8;
										if (posX < targetX) {
											facing = 128;
										} else {
											facing = 256;
										}
									} else if (isWalkable(tileX + 1, tileY + 1)) {
										moveState = 2;
										targetX = (tileX + 1) * 16 + 8 << 8;
										if (posX < targetX) {
											facing = 128;
										} else {
											facing = 256;
										}
									} else if (isWalkable(tileX + 2, tileY + 1)) {
										moveState = 2;
										targetX = (tileX + 2) * 16 + 8 << 8;
										if (posX < targetX) {
											facing = 128;
										} else {
											facing = 256;
										}
									} else {
										moveState = 0;
										facing = 64;
									}
								} else if (posY >> 8 >= tileY * 16 + 8) {
									posY = tileY * 16 + 8 << 8;
									moveState = 0;
									facing = 64;
								}
							}
						}
					}
				} else {
					moveState = 0;
				}
				// While sidestepping, the speed is 8 px per tick until the aligned coordinate
				// reaches its target; the check uses the position already reached, so an overshoot
				// is clamped back, and the held direction then becomes the walking direction.
				if (moveState == 2) {
					lastDirection = direction;
					setMovement(facing, 2048);
					boolean arrived = false;
					if (velX < 0 && posX <= targetX) {
						posX = targetX;
						arrived = true;
					} else if (velX > 0 && posX >= targetX) {
						posX = targetX;
						arrived = true;
					} else if (velY < 0 && posY <= targetY) {
						posY = targetY;
						arrived = true;
					} else if (velY > 0 && posY >= targetY) {
						posY = targetY;
						arrived = true;
					}
					if (arrived) {
						facing = lastDirection;
						moveState = 1;
						setMovement(facing, 2048);
					}
				} else if (moveState == 1) {
					setMovement(facing, 2048);
				} else {
					setMovement(facing, 0);
				}
				break;
			}
			// Path leg: movement continues until the target is reached, then the player stands,
			// letting updatePlayer start the next leg.
			case 3: {
				boolean arrived = false;
				if (velX < 0 && posX <= targetX) {
					posX = targetX;
					arrived = true;
				} else if (velX > 0 && posX >= targetX) {
					posX = targetX;
					arrived = true;
				} else if (velY < 0 && posY <= targetY) {
					posY = targetY;
					arrived = true;
				} else if (velY > 0 && posY >= targetY) {
					posY = targetY;
					arrived = true;
				}
				if (arrived) {
					moveState = 0;
					setMovement(facing, 0);
				}
				break;
			}
			default:
				break;
		}
		playerX = viewX;
		playerY = viewY;
	}

	/**
	 * Squared distance in pixels; each difference is shifted to pixels before squaring. Example:
	 * 20 px apart on x and 0 on y gives 400.
	 */
	private static int distanceSq(int x1, int y1, int x2, int y2) {
		x1 = x1 - x2 >> 8;
		y1 = y1 - y2 >> 8;
		return x1 * x1 + y1 * y1;
	}

	/**
	 * Halts the player and shows idle poses; followerUnit must exist.
	 */
	private static void stopPlayer() {
		GameCanvas.playerUnit.velX = 0;
		GameCanvas.playerUnit.velY = 0;
		GameCanvas.playerUnit.moveState = 0;
		// animation % 4 turns any walk animation into the idle animation for the same direction.
		// The follower copies the player's idle.
		GameCanvas.playerUnit.animator.setAnimation(GameCanvas.playerUnit.animator.animation % 4, -1);
		followerUnit.animator.setAnimation(GameCanvas.playerUnit.animator.animation % 4, -1);
	}

	/**
	 * Starts a straight path leg (moveState 3) toward a fixed-point point. Only axis-aligned legs
	 * start: one offset must be under 16 px and the other at least 16, which picks the direction;
	 * otherwise nothing changes. The off-axis coordinate is snapped to the target's tile centre.
	 * Example: an offset of (4, -48) px gives up (192), and x snaps onto the target's column.
	 */
	private void setPathTarget(int destX, int destY) {
		int deltaX = destX - posX >> 8;
		int deltaY = destY - posY >> 8;
		int direction = 0;
		if (GameCanvas.absValue(deltaX) < 16) {
			if (GameCanvas.absValue(deltaY) < 16) {
				direction = 0;
			} else if (deltaY < 0) {
				direction = 192;
			} else {
				direction = 64;
			}
		} else if (GameCanvas.absValue(deltaY) < 16) {
			if (deltaX < 0) {
				direction = 256;
			} else {
				direction = 128;
			}
		}
		if (direction != 0) {
			moveState = 3;
			facing = direction;
			targetX = destX;
			targetY = destY;
			setMovement(facing, 2048);
			if (velX != 0) {
				posY = snapToTile(targetY, false);
			} else {
				posX = snapToTile(targetX, true);
			}
		}
	}

	// Centers a fixed-point coordinate on its 16-pixel tile
	private static int snapToTile(int value, boolean horizontal) {
		// Example: pixel 37 lies in tile 2, whose centre 40 is returned as 40 << 8.
		if (horizontal) {
			return (value >> 8) / 16 * 16 + 8 << 8;
		}
		return (value >> 8) / 16 * 16 + 8 << 8;
	}

	/**
	 * Sets velocity from a direction code and a fixed-point speed per tick, playing walk
	 * animations 4 up, 5 left, 6 down and 7 right. Speed 0 selects the idle animation animation %
	 * 4, so walk 6 becomes idle 2. An unknown direction zeroes the velocity and keeps the
	 * animation unless speed is 0.
	 */
	final void setMovement(int direction, int speed) {
		velX = 0;
		velY = 0;
		if (direction == 128) {
			animator.setAnimation(7, -1);
			velX = speed;
		} else if (direction == 256) {
			animator.setAnimation(5, -1);
			velX = -speed;
		} else if (direction == 192) {
			animator.setAnimation(4, -1);
			velY = -speed;
		} else if (direction == 64) {
			animator.setAnimation(6, -1);
			velY = speed;
		}
		if (speed == 0) {
			animator.setAnimation(animator.animation % 4, -1);
		}
	}

	/**
	 * Maps an animation to a direction code by its value modulo 4: 3 right, 1 left, 0 up, anything
	 * else down. Example: animation 7 gives 128.
	 */
	static int facingFromAnimation(int animation) {
		if (animation % 4 == 3) {
			return 128;
		}
		if (animation % 4 == 1) {
			return 256;
		}
		if (animation % 4 == 0) {
			return 192;
		}
		return 64;
	}

	/**
	 * True only for one horizontal and one vertical code; 0 or other codes give false.
	 */
	private static boolean isPerpendicular(int current, int wanted) {
		if (current == 128 || current == 256) {
			if ((wanted == 192 || wanted == 64)) {
				return true;
			}
		} else if ((current == 64 || current == 192)) {
			if ((wanted == 256 || wanted == 128)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only code 0 is walkable; tiles outside the layer 3 map are not.
	 */
	private static boolean isWalkable(int tileX, int tileY) {
		if (tileY < 0 || tileY >= Sprite.getLayerHeight(3) || tileX < 0 || tileX >= Sprite.getLayerWidth(3)) {
			return false;
		}
		if (Sprite.getTile(3, tileX, tileY) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Follower (type 56) step, driven by updatePlayer; flag 4096 freezes it in place.
	 */
	private void followPlayer() {
		if (hasFlag(4096)) {
			return;
		}
		if (followerStep == 1) {
			// The follower jumps to where the player was two moves ago, so it trails by two steps.
			posX = pathX[2];
			posY = pathY[2];
			followerFacing = pathFacing[2];
			setMovement(followerFacing, 2048);
		} else {
			setMovement(followerFacing, 0);
		}
	}

	/**
	 * Starts the level of a trigger found by script id, as a type 102 trigger does on contact; the
	 * trigger must exist.
	 */
	static void openLevel(int scriptId) {
		Unit trigger = GameCanvas.findActor(scriptId);
		Unit first = GameCanvas.findActor(trigger.params[8]);
		Unit second = GameCanvas.findActor(trigger.params[9]);
		Scene.start(trigger.params[7], first, second);
		GameCanvas.setState(102);
	}

	/**
	 * Makes targetTile a free tile, trying it, then its right, left, lower and upper neighbours,
	 * and returns true unless none is free or the result is the player's own tile. Example: goal
	 * (5, 3) blocked with (6, 3) free moves the goal to (6, 3).
	 */
	private static boolean resolveTargetTile() {
		if (Sprite.getTile(3, targetTile[0], targetTile[1]) == 0) {
			if (currentTile[0] == targetTile[0] && currentTile[1] == targetTile[1]) {
				return false;
			}
			return true;
		}
		if (Sprite.getTile(3, targetTile[0] + 1, targetTile[1]) == 0) {
			targetTile[0]++;
			if (currentTile[0] == targetTile[0] && currentTile[1] == targetTile[1]) {
				return false;
			}
			return true;
		}
		if (Sprite.getTile(3, targetTile[0] - 1, targetTile[1]) == 0) {
			targetTile[0]--;
			if (currentTile[0] == targetTile[0] && currentTile[1] == targetTile[1]) {
				return false;
			}
			return true;
		}
		if (Sprite.getTile(3, targetTile[0], targetTile[1] + 1) == 0) {
			targetTile[1]++;
			if (currentTile[0] == targetTile[0] && currentTile[1] == targetTile[1]) {
				return false;
			}
			return true;
		}
		if (Sprite.getTile(3, targetTile[0], targetTile[1] - 1) == 0) {
			targetTile[1]--;
			if (currentTile[0] == targetTile[0] && currentTile[1] == targetTile[1]) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Copies layer 3 in row-major order (index = row * width + column), with each code cut to a
	 * byte. Must run before any zone asks for a path, because pathFinder is created here.
	 */
	static void initPathGrid() {
		int width = Sprite.getLayerWidth(3);
		int height = Sprite.getLayerHeight(3);
		int index = 0;
		Unit.tileCodes = new byte[width * height];
		for (int row = 0; row < height; row++) {
			for (int column = 0; column < width; column++) {
				Unit.tileCodes[index++] = (byte) Sprite.getTile(3, column, row);
			}
		}
		Unit.currentTile = new int[2];
		Unit.targetTile = new int[2];
		Unit.currentTile[0] = -1;
		Unit.currentTile[1] = -1;
		Unit.targetTile[0] = -1;
		Unit.targetTile[1] = -1;
		// Path settings read by each path request through setGrid.
		Unit.freeTileCode = 0;
		Unit.pathCostX = 10;
		Unit.pathCostY = 10;
		Unit.pathCostTurn = 5;
		Unit.pathCostLimit = 4;
		// Until this runs pathFinder is null, which updatePlayer tests before asking for a step.
		Unit.pathFinder = new PathFinder();
	}

	public static boolean isAvailable() {
		return true;
	}

	/**
	 * Builds a unit from a template and links it into the layer; configure runs first so the sort
	 * key uses the start position.
	 */
	public static Unit create(int unitType, int layer, int[] templateParams) {
		Unit unit;
		(unit = new Unit()).configure(unitType, templateParams);
		insertIntoLayer(unit, layer);
		return unit;
	}

	/**
	 * Integer division: 10 steps give 25 per step, so a fade out starts at 255 and moves by -25.
	 * Zero steps throw ArithmeticException, and more than 255 steps give a step of 0.
	 */
	public final void setFade(int steps, boolean fadeOut) {
		if (fadeOut) {
			fadeStep = -(255 / steps);
			fadeBase = 255;
			return;
		}
		fadeStep = 255 / steps;
		fadeBase = 0;
	}

	// Per-layer draw lists, each kept sorted by sort key

	static Unit[] layerHeads = new Unit[5];
	static int spareCount;
	/**
	 * Item that started the current camera pan, set by updateItem.
	 */
	static Unit cameraPanUnit;

	/**
	 * Updates run for all five layers, while drawLayers draws only layers 0 to 2.
	 */
	static void updateAll() {
		for (int layer = 0; layer < 5; layer++) {
			updateLayer(layer);
		}
	}

	/**
	 * Called after the camera moved (the flag is true at its one call): every unit's view position
	 * is recomputed from the new camera, as render does, without running the units' logic, which
	 * only updateAll() runs.
	 */
	static void updateAll(boolean viewOnly) {
		for (int layer = 0; layer < 5; layer++) {
			for (Unit node = layerHeads[layer]; node != null; node = node.next) {
				node.updateViewPosition();
			}
		}
	}

	/**
	 * The next node is saved first because update may unlink or remove the current one.
	 */
	private static void updateLayer(int layer) {
		Unit node = layerHeads[layer];
		Unit next = null;
		while (node != null) {
			next = node.next;
			node.update();
			node = next;
		}
	}

	/**
	 * Draws layers 0, 1 and 2 in list order, so lower sort keys are drawn first and end up behind.
	 */
	static void drawLayers(boolean immediate) {
		for (int layer = 0; layer < 3; layer++) {
			drawLayer(layer, immediate);
		}
	}

	static void drawLayer(int layer, boolean immediate) {
		Unit node = layerHeads[layer];
		while (node != null) {
			node.render(immediate);
			node = node.next;
		}
	}

	/**
	 * Empties every layer list by unlinking from the head.
	 */
	static void clearAll() {
		for (int layer = 0; layer < 5; layer++) {
			clearLayer(layer);
		}
	}

	/**
	 * unlink moves the head to the next node, so the loop ends when the list is empty.
	 */
	private static void clearLayer(int layer) {
		while (layerHeads[layer] != null) {
			layerHeads[layer].unlink();
		}
	}

	/**
	 * Insert a node into the sorted linked list for the given layer.
	 * Ascending key means smaller values (further "back") draw first.
	 */
	static void insertIntoLayer(Unit node, int layer) {
		// Equal keys go before existing nodes, since the walk stops at the first key not smaller;
		// it compares against each node's live key, not its cached one.
		node.layerIndex = layer;
		node.sortKey = node.computeSortKey();

		Unit prev = null;
		Unit cur;
		for (cur = layerHeads[layer]; cur != null; prev = cur, cur = cur.next) {
			if (node.sortKey <= cur.computeSortKey()) {
				break;
			}
		}

		node.prev = prev;
		node.next = cur;
		if (prev == null) {
			layerHeads[layer] = node;
		} else {
			prev.next = node;
		}
		if (cur != null) {
			cur.prev = node;
		}
	}

	/**
	 * Walk the list, detach nodes whose sort key has changed,
	 * then re-insert in correct order.
	 */
	static void resortLayer(int layer) {
		// Moved nodes are chained through next in reverse order and then reinserted, each finding
		// its slot among the nodes still in place.
		Unit node = layerHeads[layer];
		Unit reinsertHead = null;
		while (node != null) {
			// The successor must be read first, since unlink nulls next.
			Unit saved = node.next;
			int liveKey = node.computeSortKey();
			if (liveKey != node.sortKey) {
				node.sortKey = liveKey;
				node.unlink();
				node.next = reinsertHead;
				reinsertHead = node;
			}
			node = saved;
		}
		while (reinsertHead != null) {
			Unit saved = reinsertHead.next;
			insertIntoLayer(reinsertHead, layer);
			reinsertHead = saved;
		}
	}

	/**
	 * Unlink this node from its layer list and reset bookkeeping fields.
	 */
	final void unlink() {
		// The node must be in a list: with no prev, layerHeads[layerIndex] is written.
		if (prev != null) {
			prev.next = next;
		} else {
			layerHeads[layerIndex] = next;
		}
		if (next != null) {
			next.prev = prev;
		}
		layerIndex = -1;
		next = null;
		prev = null;
	}

	/**
	 * Fills the unit from its template by type: position, flags, group, sort bias and an animator
	 * whose sheet is picked by type. The sheet index is an offset from the start of the type's
	 * range, so type 53 uses sheet 31 and type 57 sheet 43. Types 55 and 56 register the player
	 * and follower. Unknown types become -1 and are unlinked on their next update.
	 */
	private void configure(int unitType, int[] templateParams) {
		type = unitType;
		params = templateParams;
		if (params != null) {
			group = params[1];
			flags = params[4];
		}
		sortBias = 50;

		posX = GameCanvas.toFixed(params[2]);
		posY = GameCanvas.toFixed(params[3]);

		switch (type) {
			case 52:
			case 53:
			case 54: {
				if (type == 53 && params[5] == 6) {
					sortBias = 100;
				} else {
					sortBias = 0;
				}
				animator = new Sprite(GameCanvas.sprites[30 + type - 52], viewX, viewY);
				try {
					animator.setAnimation(params[5], -1);
				} catch (Exception ignored) {
				}
				if (type == 53) {
					// Items run their logic once here so linked states and flags apply before the
					// first draw.
					updateItem();
				}
				break;
			}
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81: {
				// Type 62 is handled as 60 for its sheet and logic.
				if (type == 62) {
					type = 60;
				}
				updateViewPosition();
				Sprite2 sprite = GameCanvas.sprites[41 + type - 55];
				// Type 61 uses sheet 41 with animation 0 and starts hidden with flag 4.
				if (type == 61) {
					animator = new Sprite(GameCanvas.sprites[41], viewX, viewY);
					animator.setAnimation(0, -1);
					setFlag(4);
				} else {
					animator = new Sprite(sprite, viewX, viewY);
					animator.setAnimation(params[5], -1);
				}
				// Type 55 becomes the player. Every history slot is seeded with its start so the
				// follower does not jump on the first steps.
				if (type == 55) {
					GameCanvas.playerUnit = this;
					facing = facingFromAnimation(animator.animation);
					for (int slot = 0; slot < 5; slot++) {
						pathX[slot] = posX;
						pathY[slot] = posY;
						pathFacing[slot] = facing;
					}
				} else if (type == 56) {
					followerUnit = this;
					// In chapter 0 the follower starts with flag 4096 and does not follow.
					if (GameCanvas.currentChapter == 0) {
						setFlag(4096);
					}
				}
				break;
			}
			case 91:
			case 92:
			case 93:
			case 94:
			case 95:
			case 96:
			case 97:
			case 98: {
				sortBias = 0;
				Sprite2 sprite = GameCanvas.sprites[33 + type - 91];
				// Chapter 2 type 93 and chapter 4 type 95 switch their sheet to variant 1 before
				// the animator is made.
				if (GameCanvas.currentChapter == 2 && type == 93) {
					sprite.setVariant(1);
				}
				if (GameCanvas.currentChapter == 4 && type == 95) {
					sprite.setVariant(1);
				}
				animator = new Sprite(sprite, viewX, viewY);
				try {
					animator.setAnimation(params[5], -1);
				} catch (Exception ex) {
					System.out.println(group);
				}
				break;
			}
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 108: {
				// Zones keep their template coordinates as view position until render refreshes
				// it.
				viewX = params[2];
				viewY = params[3];
				moveState = 0;
				break;
			}
			case 110: {
				updateViewPosition();
				animator = new Sprite(GameCanvas.sprites[31], viewX, viewY);
				animator.setAnimation(params[5], -1);
				// A new save point resets the shared notice counter.
				Unit.saveNoticeTicks = 0;
				sortBias = 0;
				break;
			}
			default:
				type = -1;
		}
		if (animator != null && hasFlag(1)) {
			setMirrored(true);
		}
	}

	final boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	final void setFlag(int flag) {
		flags |= flag;
	}

	final void clearFlag(int flag) {
		flags &= ~flag;
	}

	/**
	 * Bit 1 of the animator's drawFlags mirrors it.
	 */
	public final void setMirrored(boolean mirrored) {
		if (mirrored) {
			animator.drawFlags |= 1;
		} else {
			animator.drawFlags &= ~1;
		}
	}

	/**
	 * Clears or sets the inactive flag 2. Activating an item on animation 34 also sets flag 8192
	 * so updateItem pans to it; deactivating an item showing 9 or 2 switches it to 8 and leaves it
	 * active.
	 */
	public final void setActive(boolean active) {
		if (active) {
			flags &= ~2;
			if (type == 53) {
				if (animator.animation == 34) {
					setFlag(8192);
				}
			}
		} else {
			if (type == 53) {
				if (animator.animation == 9 || animator.animation == 2) {
					animator.setAnimation(8, -1);
					return;
				}
			}
			flags |= 2;
		}
	}
}
