/**
 * Runs the map-walking mode of the game as several small per-unit state machines, all keyed by a
 * unit pointer into the shared static arrays of Game. stepMap loads the tile map and the event
 * entries for the current stage and room, spawns child units for the player, the map layer and
 * each active entry, then moves the player one 8-unit step at a time, checking solid entries, tile
 * walls, doors and a random-encounter counter. stepMenu takes over the same unit for text results,
 * fades, the command menu and its submenus; stepMessage, stepItem and stepScript drive the child
 * menu, option and text units those states spawn. Children find their parent through unitOwner,
 * free themselves once the owner's getBits value has low three bits equal to 2, and skip drawing
 * while bit 8 of it is set. A move between rooms always goes fade, state 40, state 48, then back
 * to state 0, which reloads everything.
 */
final class ScriptEngine extends Game {

	/**
	 * Fills the per-instance tables. textIndex starts at -1, so stepScript builds its lines from
	 * textBuf until a lookup in textIds succeeds; currentLine starts at 0 so paging begins at the
	 * first 5-character slice.
	 */
	ScriptEngine() {
		// Handed unchanged to Game.loadResources when stepMap enters state 0.
		stepDelays = (new int[]{
			404, 655, 913, 62464, 0
		});
		textIndex = -1;
		scriptText = "";
		scriptPages = 0;
		currentLine = 0;
		// findTextId returns the position of an id in this array, and that position, not the id
		// itself, is the index given to TextTable.getSecondary. An id missing from the array
		// yields -1; if an id appeared twice, only its first position would be used.
		textIds = (new int[]{
			1001, 1000, 1002, 0, 1, 800, 30, 37, 40, 43, 
			50, 53, 60, 63, 70, 73, 74, 77, 78, 90, 
			805, 110, 603, 2, 3, 33, 34, 41, 42, 51, 
			52, 61, 62, 71, 72, 91, 111, 801, 4, 5, 
			75, 76, 92, 112, 6, 7, 8, 35, 36, 79, 
			93, 113, 9, 10, 38, 44, 45, 21, 94, 114, 
			11, 12, 46, 54, 55, 81, 95, 115, 13, 14, 
			56, 64, 65, 82, 96, 116, 15, 16, 66, 80, 
			83, 97, 117, 17, 18, 200, 98, 118, 19, 84, 
			99, 119, 500, 501, 502, 503, 504, 505, 506, 507, 
			508, 509, 510, 511, 600, 512, 513, 514, 515, 516, 
			517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 
			527, 528, 529, 530, 531, 532, 533, 601, 535, 536, 
			537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 
			547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 
			557, 558, 559, 560, 561, 562, 563, 564, 565, 566, 
			567, 568, 569, 570, 571, 572, 573, 574, 575, 576, 
			577, 578, 579, 580, 581, 582, 583
		});
		// Both arrays are indexed by Game.facing (0 up, 1 right, 2 down, 3 left, as set by the
		// movement keys in stepMap). drawPlayer uses frameSelectA while the player stands still
		// and frameSelectB while moving; stepMap starts the player-position unit on frameSelectA.
		frameSelectA = (new byte[]{
			66, 68, 64, 70
		});
		frameSelectB = (new byte[]{
			67, 69, 65, 71
		});
		// Four bytes per facing, read at facing * 4: x offset, y offset, width and height of the
		// box probed when the player inspects. Facing 0 gives a 16x16 box from (playerX - 8,
		// playerY - 24); facing 2 gives 16x24 from (playerX - 8, playerY); facings 1 and 3 give
		// 16x32 boxes to the right or left.
		moveOffsets = (new byte[]{
			-8, -24, 16, 16, 8, -16, 16, 32, -8, 0, 
			16, 24, -24, -16, 16, 32
		});
		// One row of eight 32-bit words per tile set, 256 tile bits in all, chosen by
		// Game.tileSet. Tile t is a wall when bit ((t & 31) ^ 31) of word t / 32 is set, so tile 0
		// is the top bit of word 0 and tile 33 is bit 30 of word 1. Only four rows exist, so
		// Game.tileSet must be 0 to 3.
		collisionMasks = (new int[][]{
			{
				-1, -1, -1073776625, -132124642, -267394945, 65060864, 1073741823, -1
			}, {
				-1493278817, -906174519, -131661825, -1, -1, -1, -1, -1
			}, {
				-1308520433, -2143354369, -1610711048, 2147426079, -1, -1, -1, -1
			}, {
				-1106378304, 1881013303, -2015305608, 31461183, -1, -1, -1, -1
			}
		});
		// Sixteen source offsets picked by the low four bits of each Game.blockLayout entry; each
		// is added to the map's data start and read as a 16x16 block whose rows lie 64 bytes
		// apart.
		tileOffsets = (new short[]{
			1040, 16, 1056, 32, 2064, 3072, 2080, 3120, 1024, 0, 
			3088, 1072, 2048, 3104, 2096, 48
		});
		// Code lists for the main command menu opened in stepMenu state 56; row 1, used when stage
		// > 0, adds code 9. Every list ends with 44, the end marker stepMessage scans for, and the
		// tail of stepMenu maps each other code to a submenu state.
		actionSequences = (new int[][]{
			{
				6, 11, 13, 14, 24, 2, 44
			}, {
				6, 11, 13, 9, 14, 24, 2, 44
			}
		});
		// aSequence, initSequence, cSequence and bSequence feed the option menus in stepItem:
		// initSequence is its top level (codes 28, 15, 29, 25 lead to states 160, 136, 152, 144),
		// and the other three edit volume, quickMove and sound. Each ends with the 44 marker.
		aSequence = (new int[]{
			18, 19, 20, 21, 22, 23, 44
		});
		initSequence = (new int[]{
			28, 15, 29, 25, 44
		});
		cSequence = (new int[]{
			26, 27, 44
		});
		bSequence = (new int[]{
			31, 30, 44
		});
	}

	/**
	 * Copies primary text 40 to 82 into labels[0..42], 84 to 86 into buttonNames, 87 to 89 into
	 * tabNames and 83 into bannerNames[0]; the loop counts match the array sizes set in the static
	 * block. It runs at the start of every stepMap and drawTextBox call, so the labels are
	 * refetched each frame.
	 */
	private static void loadLabels() {
		for (int i = 40; i < 83; i++)
			labels[i - 40] = TextTable.getPrimary(i);

		for (int i = 84; i < 87; i++)
			buttonNames[i - 84] = TextTable.getPrimary(i);

		for (int i = 87; i < 90; i++)
			tabNames[i - 87] = TextTable.getPrimary(i);

		bannerNames[0] = TextTable.getPrimary(83);
	}

	/**
	 * Walks unit ptr through loading (states 0, 1, 4), waiting for the fade (5), resuming after a
	 * menu or text (8) and per-frame walking (16). States such as 32, 40 and 54 that it sets are
	 * handled in stepMenu; any state not listed here returns at once. The stages fall through, so
	 * a load can finish in one call when nothing is pending.
	 */
	final void stepMap(int ptr) {
		loadLabels();
		switch (Game.unitState[ptr]) {
		case 0:
			// State 0 picks the tile set of this stage's map, drops old images and starts loading,
			// then falls straight into the wait.
			Game.tileSet = Game.tileSetIds[Game.stageMaps[Game.stage]];
			Game.clearImages();
			Game.loadResources(stepDelays);
			Game.unitState[ptr]++;
			// fall through

		case 1:
			// State 1 returns each frame while Game.screenBuf is non-null, and only then goes on
			// to build the map.
			if (Game.screenBuf != null) {
				return;
			}
			Game.canvas.clearSoftKeys();
			Game.unitState[ptr] = 4;
			// fall through

		case 4: {
			// Frees slots before the child units below are allocated.
			Game.freeSlots(1);
			int mapId = Game.stageMaps[Game.stage];
			int off = Game.mapOffsets[mapId];
			// Stage 0 maps have a header of two 16-bit sizes followed by one byte per tile, row by
			// row; a 40 by 30 map holds 1200 tile bytes after the 4-byte header.
			if (Game.stage == 0) {
				Game.mapCols = Game.readDataShort(off);
				Game.mapRows = Game.readDataShort(off + 2);
				off += 4;
				for (int y = 0; y < Game.mapRows; y++) {
					for (int x = 0; x < Game.mapCols; x++)
						Game.tileMap[y][x] = Game.packedData[off++] & 0xff;

				}

			} else {
				// Skips the same 4-byte header; later stages ignore the stored sizes and build a
				// fixed 128x128 map.
				int base = off + 4;
				// the map is put together from 8x8 blocks of 16x16 tiles
				for (int blockY = 0; blockY < 8; blockY++) {
					for (int blockX = 0; blockX < 8; blockX++) {
						// Block (blockX, blockY) fills tileMap rows blockY * 16 to blockY * 16 +
						// 15 and the matching 16 columns; block (2, 3), for example, covers rows
						// 48 to 63 and columns 32 to 47.
						int src = tileOffsets[Game.blockLayout[blockY][blockX] & 0xf] + base;
						int baseX = blockX << 4;
						int baseY = blockY << 4;
						for (int y = 0; y < 16; y++) {
							for (int x = 0; x < 16; x++)
								Game.tileMap[baseY + y][baseX + x] = Game.packedData[src++] & 0xff;

							// Each source row is 64 bytes: the 16 just read plus 48 skipped to
							// reach the next row of the same block.
							src += 48;
						}

					}

				}

				Game.mapCols = Game.mapRows = 128;
			}
			// Tiles are 8 map units on a side, so a 128-tile map is 1024 units wide and high;
			// these bounds limit movement and the scroll clamps.
			Game.mapWidth = Game.mapCols << 3;
			Game.mapHeight = Game.mapRows << 3;
			int count = 0;
			int failed = 0;
			// Up to five attempts at reading the event file. count and failed are reset on each
			// try, so a read that throws part way leaves no half list behind; after five failures
			// the error is shown and the last try's entries are kept.
			for (int tries = 5; tries-- > 0;) {
				failed = 0;
				count = 0;
				try {
					// Each read fills Game.saveBuf with one record; the fields used run from byte
					// 0 to byte 22.
					Game.dataStream = getClass().getResourceAsStream("/Event.bin");
					do {
						Game.dataStream.read(Game.saveBuf);
						// a record of type -1 ends the list
						if (Game.saveBuf[0] == -1)
							break;
						// Only records whose byte 1 matches the stage and byte 2 the room are
						// kept, in file order, packed from index 0.
						if (Game.stage == Game.saveBuf[1] && Game.room == Game.saveBuf[2]) {
							Game.objKind[count] = Game.saveBuf[0];
							Game.objTileX[count] = Game.saveBuf[3];
							Game.objTileY[count] = Game.saveBuf[4];
							Game.objBoxX[count] = Game.saveBuf[5];
							Game.objBoxY[count] = Game.saveBuf[6];
							Game.objBoxW[count] = Game.saveBuf[7];
							Game.objBoxH[count] = Game.saveBuf[8];
							Game.objSpriteSet[count] = Game.saveBuf[9];
							// Frames and sequence are read unsigned (0 to 255); the other byte
							// fields keep Java's signed byte range.
							Game.objFrames[count] = Game.saveBuf[10] & 0xff;
							Game.objSequence[count] = Game.saveBuf[11] & 0xff;
							// Signed 16-bit fields: (v ^ 0x8000) - 32768 turns 0xFFFF into -1 and
							// keeps 0x7FFF as 32767. A negative objOnFlag or objOffFlag means no flag,
							// and a negative objTextId means no text.
							Game.objTextId[count] = (Game.readShortFrom(Game.saveBuf, 12) ^ 0x8000) - 32768;
							Game.objOnFlag[count] = (Game.readShortFrom(Game.saveBuf, 14) ^ 0x8000) - 32768;
							Game.objOffFlag[count] = (Game.readShortFrom(Game.saveBuf, 16) ^ 0x8000) - 32768;
							// For type 1 entries the four target fields give the destination
							// stage, room and tile. stepObject reads objTargetStage bits and
							// objTargetX as a lift height for drawn entries.
							Game.objSolid[count] = Game.saveBuf[18];
							Game.objTargetStage[count] = Game.saveBuf[19];
							Game.objTargetRoom[count] = Game.saveBuf[20];
							Game.objTargetX[count] = Game.saveBuf[21];
							Game.objTargetY[count] = Game.saveBuf[22];
							count++;
						}
					} while (true);
					Game.dataStream.close();
					Game.dataStream = null;
				} catch (Exception e) {
					failed = 1;
				}
				if (failed == 0)
					break;
			}

			if (failed != 0)
				GameScreen.showError("in field", null);
			// Stages above 0 get two generated entries in rooms 0 to 4, both at tile (Game.mazeGoalX / 8,
			// Game.mazeGoalY / 8). One is a type 1 exit leading to room + 1 of this stage; the other is a
			// type 0 entry at the same spot.
			if (Game.stage > 0 && Game.room < 5) {
				Game.objKind[count] = 1;
				Game.objTileX[count] = Game.mazeGoalX / 8;
				Game.objTileY[count] = Game.mazeGoalY / 8;
				Game.objBoxX[count] = -8;
				Game.objBoxY[count] = -8;
				Game.objBoxW[count] = 24;
				Game.objBoxH[count] = 16;
				Game.objSpriteSet[count] = -1;
				Game.objTextId[count] = -1;
				Game.objOnFlag[count] = -1;
				Game.objOffFlag[count] = -1;
				Game.objSolid[count] = 0;
				Game.objTargetStage[count] = Game.stage;
				Game.objTargetRoom[count] = Game.room + 1;
				// The second generated entry has objTargetStage 2, so stepObject passes -1 as its
				// draw depth; its negative flags keep it always active.
				Game.objKind[count + 1] = 0;
				Game.objSpriteSet[count + 1] = 17;
				Game.objFrames[count + 1] = 16;
				Game.objSequence[count + 1] = 99;
				Game.objTargetStage[count + 1] = 2;
				Game.objTileX[count + 1] = Game.mazeGoalX / 8;
				Game.objTileY[count + 1] = Game.mazeGoalY / 8;
				Game.objBoxX[count + 1] = -8;
				Game.objBoxY[count + 1] = -8;
				Game.objBoxW[count + 1] = 24;
				Game.objBoxH[count + 1] = 16;
				Game.objTextId[count + 1] = -1;
				Game.objOnFlag[count + 1] = -1;
				Game.objOffFlag[count + 1] = -1;
				Game.objSolid[count + 1] = 0;
				count += 2;
			}
			// The -1 terminator ends every scan of the entry list in this class, so the arrays
			// must hold the kept records, the two generated ones and this marker.
			Game.objKind[count] = -1;
			// moveTargetX/moveTargetY hold the target position and playerX/playerY the current one.
			// They start equal, so the player stands still.
			Game.moveTargetX = Game.playerX;
			// With target equal to position, state 16 sees no step in progress on its first frame,
			// so no door or step count fires on arrival.
			Game.moveTargetY = Game.playerY;
			// The encounter countdown restarts at 48 plus a random amount on every room load.
			Game.encounterSteps = 48 + Game.randomInt(32);
			// ptr + 1572864 is the owner value every child of this unit gets; the children read
			// getBits of it to know when to free themselves or hide.
			Game.setUnitState(ptr + 1572864, 1);
			int stripeInst = Game.allocLink(68, 6);
			Game.unitOwner[stripeInst] = ptr + 1572864;
			Game.unitType[stripeInst] = 6;
			// This unit starts at the player's position with the standing animation for the
			// current facing, the same choice drawPlayer makes while the player stands still.
			int cross = Game.allocLink(60, 4);
			Game.unitOwner[cross] = ptr + 1572864;
			Game.unitType[cross] = 5;
			Game.unitX[cross] = Game.playerX;
			Game.unitY[cross] = Game.playerY;
			Game.startAnimation(cross, Game.spriteSets[15], Game.spriteData[14], Game.animations[frameSelectA[Game.facing]]);
			int owner = ptr + 1572864;
			int weapState = 0;
			// Type 2 entries take their tile position, in list order, from treasureX and
			// treasureY. weapState counts every type 2 entry, shown or not, so the Nth such
			// entry always uses slot N. Shown entries become type 0.
			for (int j = 0; Game.objKind[j] != -1; j++) {
				if (Game.objKind[j] == 0) {
					int onFlag;
					int offFlag;
					// An entry is active when its on flag (objOnFlag) is negative or set and its off
					// flag (objOffFlag) is negative or clear. Flag n is bit n & 31 of items[n / 32];
					// for example, flag 37 is bit 5 of items[1].
					if (((onFlag = Game.objOnFlag[j]) < 0 || (Game.items[onFlag / 32] & 1 << (onFlag & 0x1f)) != 0)
							&& ((offFlag = Game.objOffFlag[j]) < 0 || (Game.items[offFlag / 32] & 1 << (offFlag & 0x1f)) == 0)) {
						// Each active type 0 entry gets its own drawable child unit, which reads
						// the entry back through unitValue.
						spawnEvent(j, 4, 5, owner);
					}
				} else
				if (Game.objKind[j] == 2) {
					int onFlag;
					int offFlag;
					if (((onFlag = Game.objOnFlag[j]) < 0 || (Game.items[onFlag / 32] & 1 << (onFlag & 0x1f)) != 0)
							&& ((offFlag = Game.objOffFlag[j]) < 0 || (Game.items[offFlag / 32] & 1 << (offFlag & 0x1f)) == 0)) {
						// Turning a shown type 2 entry into type 0 makes later probes and
						// inspections treat it as an ordinary entry.
						Game.objKind[j] = 0;
						Game.objTileX[j] = Game.treasureX[weapState] / 8;
						Game.objTileY[j] = Game.treasureY[weapState] / 8;
						spawnEvent(j, 4, 5, owner);
					}
					weapState++;
				}
			}
			// Uses the same condition as the two generated entries, adding one more child of type
			// 3 for those rooms.
			if (Game.stage > 0 && Game.room < 5) {
				int inst = Game.allocLink(72, 5);
				Game.unitOwner[inst] = ptr + 1572864;
				Game.unitType[inst] = 3;
			}
			// Fade mode 0 here; doors and menu exits use mode 1 and encounters mode 3. State 5
			// waits until the fade clears unitPending.
			Game.startFade(ptr, 0);
			// Music 14 is started only when SoundManager reports slot 0 not ready, so an already
			// playing track is not restarted.
			if (!SoundManager.isReady(0))
				Game.playMusic(14, 0);
			Game.canvas.setSoftKeys(Game.commands[0], Game.commands[7]);
			Game.unitState[ptr]++;
		}
			// fall through

		case 5:
			// Returns each frame while a fade is pending (unitPending non-negative), then hands
			// over to the walking state.
			if (Game.unitPending[ptr] >= 0) {
				return;
			}
			Game.unitState[ptr] = 16;
			return;

		case 8:
			// Entered after text or menus close: the owner value is set to 1 again, music and soft
			// keys are restored, and walking resumes.
			Game.setUnitState(ptr + 1572864, 1);
			if (!SoundManager.isReady(0))
				Game.playMusic(14, 0);
			Game.canvas.setSoftKeys(Game.commands[0], Game.commands[7]);
			Game.unitState[ptr] = 16;
			return;

		case 16: {
			boolean scrolling;
			// The player is between tiles while the current and target positions differ. quickMove
			// jumps straight there. Otherwise each axis moves 4 units per step and snaps when
			// within 4. Example: playerY 100 heading to 108 goes to 104, then snaps to 108.
			if (Game.playerX != Game.moveTargetX || Game.playerY != Game.moveTargetY)
				scrolling = true;
			else
				scrolling = false;
			if (scrolling)
				if (Game.quickMove != 0) {
					Game.playerY = Game.moveTargetY;
					Game.playerX = Game.moveTargetX;
				} else {
					if (Game.playerY > Game.moveTargetY + 4)
						Game.playerY -= 4;
					else
					if (Game.playerY < Game.moveTargetY - 4)
						Game.playerY += 4;
					else
						Game.playerY = Game.moveTargetY;
					if (Game.playerX > Game.moveTargetX + 4)
						Game.playerX -= 4;
					else
					if (Game.playerX < Game.moveTargetX - 4)
						Game.playerX += 4;
					else
						Game.playerX = Game.moveTargetX;
				}
			// Text, doors, encounters and new input are handled only once the player sits exactly
			// on the target, so each step finishes before the next begins.
			if (Game.playerX == Game.moveTargetX && Game.playerY == Game.moveTargetY) {
				// pendingText holds a pending text id, shown once when movement has settled.
				if (Game.pendingText >= 0) {
					System.out.println("1111111111111");
					spawnText(Game.pendingText, 1, 2, ptr);
					Game.pendingText = -1;
					Game.canvas.setSoftKeys(Game.commands[0], Game.commands[1]);
					Game.unitTimer[ptr] = 52;
					Game.unitState[ptr] = 32;
					return;
				}
				// scrolling is still true only on the frame a step ends, so the door check and the
				// step count run once per completed step.
				if (scrolling) {
					// look for a door event under the player
					int found = 0;
					// Scans for an active type 1 entry whose box contains the player's point;
					// found ends as its index, or -1 at the terminator.
					do {
						if (Game.objKind[found] == -1) {
							found = -1;
							break;
						}
						if (Game.objKind[found] == 1) {
							int onFlag;
							int offFlag;
							if (((onFlag = Game.objOnFlag[found]) < 0 || (Game.items[onFlag / 32] & 1 << (onFlag & 0x1f)) != 0)
									&& ((offFlag = Game.objOffFlag[found]) < 0 || (Game.items[offFlag / 32] & 1 << (offFlag & 0x1f)) == 0)) {
								int mx = (Game.objTileX[found] << 3) + Game.objBoxX[found];
								int my = (Game.objTileY[found] << 3) + Game.objBoxY[found];
								if (mx <= Game.playerX && Game.playerX < mx + Game.objBoxW[found] && my <= Game.playerY && Game.playerY < my + Game.objBoxH[found])
									break;
							}
						}
						found++;
					} while (true);
					if (found >= 0) {
						if (Game.objKind[found] == 0) {
							System.out.println("22222222222222222");
							spawnText(Game.objTextId[found], 1, 2, ptr);
							Game.canvas.setSoftKeys(Game.commands[0], Game.commands[1]);
							Game.unitTimer[ptr] = 52;
							Game.unitState[ptr] = 32;
							return;
						}
						if (Game.objKind[found] == 1) {
							Game.pendingText = -1;
							Game.startFade(ptr, 1);
							// unitArg becomes the unit timer in stepMenu state 48 (48 for a stage
							// 0 target, else 24). unitData packs stage << 8 | room with the top
							// bit set so state 48 knows to move; stage 2 room 3 gives 0x80000203.
							// unitData2 packs x * 8 with facing in bits 16 and up, unitData3 holds
							// y * 8: tile (10, 5) facing 2 gives 131152 and 40.
							Game.unitArg[ptr] = Game.objTargetStage[found] == 0 ? 48 : 24;
							Game.unitData[ptr] = Game.objTargetStage[found] << 8 | Game.objTargetRoom[found] | 0x80000000;
							Game.unitData2[ptr] = Game.objTargetX[found] << 3 | Game.facing << 16;
							Game.unitData3[ptr] = Game.objTargetY[found] << 3;
							Game.unitTimer[ptr] = 52;
							Game.unitState[ptr] = 40;
							return;
						}
					}
					// Here encounterSteps only counts down when stage > 0. That keeps the stageLayouts
					// index below non-negative.
					if (Game.stage > 0 && Game.encounterSteps > 0)
						Game.encounterSteps--;
				}
				// an encounter starts when the step counter runs out
				if (Game.encounterSteps == 0) {
					Game.playMusic(-1, 0);
					Game.playEffect(2);
					// stageLayouts has six rows per stage, one per room, and 42 rows cover stages
					// 1 to 7. Game.randomInt(8) picks the column.
					Game.battleId = stageLayouts[(Game.stage - 1) * 6 + Game.room][Game.randomInt(8)];
					Game.battleScript = -1;
					Game.startFade(ptr, 3);
					// unitArg 128 becomes the reload timer, and unitData 0 (top bit clear) makes
					// state 48 keep the current position.
					Game.unitArg[ptr] = 128;
					Game.unitData[ptr] = 0;
					Game.unitTimer[ptr] = 52;
					Game.unitState[ptr] = 40;
					return;
				}
				// An inspect key press probes the moveOffsets box for the current facing; only
				// active type 0 entries can be found.
				if ((Game.pressedKeys & 0x30020) != 0) {
					// probe the area in front of the player
					int probeX = Game.playerX + moveOffsets[Game.facing << 2];
					int probeY = Game.playerY + moveOffsets[(Game.facing << 2) + 1];
					int probeW = moveOffsets[(Game.facing << 2) + 2];
					int probeH = moveOffsets[(Game.facing << 2) + 3];
					int found = 0;
					do {
						if (Game.objKind[found] == -1) {
							found = -1;
							break;
						}
						if (Game.objKind[found] == 0 && overlaps(found, probeX, probeY, probeW, probeH))
							break;
						found++;
					} while (true);
					if (found >= 0) {
						// textIndex is kept on this object so stepScript can page scriptText; -1
						// makes stepScript fall back to bytecode text.
						textIndex = findTextId(Game.objTextId[found]);
						if (textIndex != -1)
							scriptText = TextTable.getSecondary(textIndex);
						spawnText(Game.objTextId[found], 1, 2, ptr);
						Game.canvas.setSoftKeys(Game.commands[0], Game.commands[1]);
						Game.unitTimer[ptr] = 52;
						Game.unitState[ptr] = 32;
						return;
					}
				} else
				if ((Game.pressedKeys & 0x40001) != 0) {
					Game.playEffect(1);
					Game.unitTimer[ptr] = 52;
					Game.unitState[ptr] = 54;
					return;
				}
				// prevKeys is tested, not pressedKeys, so a held direction keeps stepping; only
				// one direction applies per step, checked in the order up, down, left, right.
				if ((Game.prevKeys & 0x1004) != 0) {
					Game.moveTargetY -= 8;
					Game.facing = 0;
				} else
				if ((Game.prevKeys & 0x8100) != 0) {
					Game.moveTargetY += 8;
					Game.facing = 2;
				} else
				if ((Game.prevKeys & 0x2010) != 0) {
					Game.moveTargetX -= 8;
					Game.facing = 3;
				} else
				if ((Game.prevKeys & 0x4040) != 0) {
					Game.moveTargetX += 8;
					Game.facing = 1;
				}
				// Each axis of the target must stay within 8 to mapWidth - 8 (or mapHeight - 8),
				// else that axis reverts; on a 1024-wide map x 1016 is allowed and 1024 is not.
				if (Game.moveTargetX < 8 || Game.mapWidth - 8 < Game.moveTargetX)
					Game.moveTargetX = Game.playerX;
				if (Game.moveTargetY < 8 || Game.mapHeight - 8 < Game.moveTargetY)
					Game.moveTargetY = Game.playerY;
				// Nothing to do when no direction was held or the move was clamped away.
				if (Game.playerX == Game.moveTargetX && Game.playerY == Game.moveTargetY) {
					return;
				}
				int found = 0;
				do {
					if (Game.objKind[found] == -1) {
						found = -1;
						break;
					}
					// Entries with objSolid 1 block a 16 by 16 box centred on the target. Bumping
					// one cancels the move and shows its text, if it has any.
					if (Game.objSolid[found] == 1 && overlaps(found, Game.moveTargetX - 8, Game.moveTargetY - 8, 16, 16))
						break;
					found++;
				} while (true);
				if (found >= 0) {
					Game.moveTargetX = Game.playerX;
					Game.moveTargetY = Game.playerY;
					if (Game.objTextId[found] >= 0) {
						// Here the items bit tested is numbered by the entry's index, not by a
						// flag field. scriptText is reloaded only when that bit is clear or the
						// text id lies in 500 to 699; otherwise textIndex and scriptText keep
						// whatever they last held.
						if ((Game.items[found / 32] & 1 << (found & 0x1f)) == 0 || Game.objTextId[found] > 499 && Game.objTextId[found] < 700) {
							textIndex = findTextId(Game.objTextId[found]);
							if (textIndex != -1) {
								scriptText = TextTable.getSecondary(textIndex);
							}
						}
						spawnText(Game.objTextId[found], 1, 2, ptr);
						Game.canvas.setSoftKeys(Game.commands[0], Game.commands[1]);
						Game.unitTimer[ptr] = 52;
						Game.unitState[ptr] = 32;
						return;
					}
				} else {
					// the four map tiles under the target spot are checked against the tile set's wall mask
					int tileX = (Game.moveTargetX - 8) / 8;
					// The target point sits at a tile corner, so (target - 8) / 8 gives the
					// upper-left of four tiles; target (100, 60) checks tiles (11, 6), (12, 6),
					// (11, 7) and (12, 7).
					int tileY = (Game.moveTargetY - 8) / 8;
					int tile = Game.tileMap[tileY][tileX];
					int blocked;
					// The checks are chained so they stop at the first wall tile; blocked ends
					// non-zero when any of the four tiles is a wall, and the move is cancelled.
					if ((blocked = collisionMasks[Game.tileSet][tile / 32] & 1 << ((tile & 0x1f) ^ 0x1f)) == 0) {
						tile = Game.tileMap[tileY][tileX + 1];
						if ((blocked = collisionMasks[Game.tileSet][tile / 32] & 1 << ((tile & 0x1f) ^ 0x1f)) == 0) {
							tile = Game.tileMap[tileY + 1][tileX];
							if ((blocked = collisionMasks[Game.tileSet][tile / 32] & 1 << ((tile & 0x1f) ^ 0x1f)) == 0) {
								tile = Game.tileMap[tileY + 1][tileX + 1];
								blocked = collisionMasks[Game.tileSet][tile / 32] & 1 << ((tile & 0x1f) ^ 0x1f);
							}
						}
					}
					if (blocked != 0) {
						Game.moveTargetX = Game.playerX;
						Game.moveTargetY = Game.playerY;
					}
				}
			}
			return;
		}

		default:
			return;
		}
	}

	/**
	 * Linear search returning the first position of searchId in textIds, or -1 when absent.
	 */
	private int findTextId(int searchId) {
		for (int i = 0; i < textIds.length; i++)
			if (searchId == textIds[i])
				return i;

		return -1;
	}

	/**
	 * Handles the field unit's states from 32 on: text results, the fade-and-move sequence and the
	 * command menu with its submenus. Only states 56 and 57 break out of the switch; they reach
	 * the tail, which waits for a confirmed menu choice and turns its code into the next state.
	 */
	final void stepMenu(int ptr) {
		switch (Game.unitState[ptr]) {
		case 32:
			// Result values 3 to 7 match the unitArg codes stepScript state 127 passes to its
			// owner: 3 resumes walking through state 8, 4 starts a battle fade, 5 and 7 fade out
			// to another screen, 6 returns to the saved position. Value 8 comes from script
			// opcodes 13 and 14.
			switch (Game.getBits(ptr)) {
			case 3:
				Game.unitTimer[ptr] = 48;
				Game.unitState[ptr] = 8;
				return;

			case 4:
				Game.startFade(ptr, 3);
				Game.playMusic(-1, 0);
				Game.playEffect(2);
				Game.unitArg[ptr] = 128;
				Game.unitData[ptr] = 0;
				Game.unitState[ptr] = 40;
				return;

			case 5:
				Game.startFade(ptr, 1);
				Game.playMusic(-1, 0);
				Game.unitArg[ptr] = 112;
				Game.unitData[ptr] = 0;
				Game.unitState[ptr] = 40;
				return;

			case 6:
				Game.startFade(ptr, 1);
				Game.playMusic(-1, 0);
				Game.unitArg[ptr] = 48;
				Game.unitData[ptr] = 0x80000000;
				Game.unitData2[ptr] = Game.savedX | Game.savedFacing << 16;
				Game.unitData3[ptr] = Game.savedY;
				Game.unitState[ptr] = 40;
				return;

			case 7:
				Game.startFade(ptr, 1);
				Game.playMusic(-1, 0);
				Game.unitArg[ptr] = 16;
				Game.unitData[ptr] = 0x80000000;
				Game.unitData2[ptr] = 131264;
				Game.unitData3[ptr] = 224;
				Game.unitState[ptr] = 40;
				return;

			case 8: {
				int owner = ptr + 1572864;
				// Reveals every type 3 entry whose flags are now active by turning it into type 0
				// and spawning a child for it, the same test stepMap uses for type 0 and 2
				// entries.
				for (int i = 0; Game.objKind[i] != -1; i++) {
					int onFlag;
					int offFlag;
					if (Game.objKind[i] == 3 && ((onFlag = Game.objOnFlag[i]) < 0 || (Game.items[onFlag / 32] & 1 << (onFlag & 0x1f)) != 0)
							&& ((offFlag = Game.objOffFlag[i]) < 0 || (Game.items[offFlag / 32] & 1 << (offFlag & 0x1f)) == 0)) {
						Game.objKind[i] = 0;
						spawnEvent(i, 4, 5, owner);
					}
				}
				Game.setUnitState(ptr, 1);
				break;
			}

			default:
				break;
			}
			return;

		// Waits for the fade, then sets the children's owner value to 2 so the object, player, map
		// and minimap units free themselves on their next step.
		case 40:
			if (Game.unitPending[ptr] >= 0) {
				return;
			}
			Game.screenMode = 0;
			Game.setUnitState(ptr + 1572864, 2);
			Game.canvas.setSoftKeys(Game.commands[0], Game.commands[1]);
			Game.unitState[ptr] = 48;
			return;

		// A negative unitData (top bit set) carries a destination to unpack; 0x80000203 gives
		// stage 2, room 3. Otherwise position is kept. State 0 then rebuilds the room with the
		// timer taken from unitArg.
		case 48:
			Game.playMusic(-1, 0);
			if (Game.unitData[ptr] < 0) {
				Game.stage = Game.unitData[ptr] >> 8 & 0xff;
				Game.room = Game.unitData[ptr] & 0xff;
				Game.playerX = Game.unitData2[ptr] & 0xffff;
				Game.playerY = Game.unitData3[ptr] & 0xffff;
				Game.facing = Game.unitData2[ptr] >> 16;
			}
			Game.unitState[ptr] = 0;
			Game.unitTimer[ptr] = Game.unitArg[ptr];
			return;

		// Clears the remembered selection so the command menu opens with its cursor at entry 0,
		// then falls into state 56.
		case 54:
			Game.unitArg[ptr] = 0;
			Game.unitData[ptr] = 0;
			Game.unitData2[ptr] = 0;
			Game.unitData3[ptr] = 0;
			Game.unitState[ptr] = 56;
			// fall through

		case 56:
			Game.setBitField(ptr + 1572864, 0, 8);
			Game.unitValue[ptr] = Game.unitArg[ptr];
			// unitValue seeds the menu cursor (low byte index, next byte code); it was just set
			// from unitArg, so after a submenu the cursor returns to the entry chosen before.
			Game.openCommandMenu(actionSequences[Game.stage > 0 ? 1 : 0], 1, 1, ptr);
			Game.canvas.setSoftKeys(Game.commands[4], Game.commands[3]);
			Game.unitState[ptr]++;
			break;

		case 57:
			break;

		// Opens a type 3 child with the cursor restored from unitData; on confirm (bit 4) the
		// index is kept, and if bit 8 is also set the flow goes on to state 66 with the second
		// selection reset to -1.
		case 64: {
			Game.setBitField(ptr + 1572864, 8, 0);
			Game.unitValue[ptr] = Game.unitData[ptr];
			int child = Game.allocLink(84, 3);
			Game.unitType[child] = 3;
			Game.unitOwner[child] = ptr;
			Game.setUnitState(ptr, 1);
			Game.unitState[ptr]++;
		}
			// fall through

		case 65: {
			int bits;
			if (((bits = Game.getBits(ptr)) & 4) != 0) {
				Game.unitData[ptr] = Game.unitValue[ptr] & 0xff;
				if ((bits & 8) != 0) {
					Game.unitData2[ptr] = Game.unitValue[ptr] = -1;
					Game.unitState[ptr]++;
					return;
				}
				Game.unitState[ptr] = 56;
			}
			return;
		}

		// Opens a type 4 child that receives the first selection; when it reports, code 5 leads to
		// state 96, code 11 to state 104, and anything else back to state 64.
		case 66: {
			Game.unitValue[ptr] = Game.unitData2[ptr];
			int child = Game.allocLink(88, 4);
			Game.unitType[child] = 4;
			Game.unitOwner[child] = ptr;
			Game.unitData[child] = Game.unitData[ptr];
			Game.setUnitState(ptr, 0);
			Game.unitState[ptr]++;
		}
			// fall through

		case 67:
			if (Game.getBits(ptr) == 0) {
				return;
			}
			Game.unitData2[ptr] = Game.unitValue[ptr] & 0xff;
			switch (Game.unitValue[ptr] >> 8 & 0xff) {
			case 5:
				Game.unitState[ptr] = 96;
				return;

			case 11:
				Game.unitState[ptr] = 104;
				return;

			default:
				Game.unitState[ptr] = 64;
				return;
			}

		// Same allocation as state 96 but with unitKind 0; returns to the command menu when the
		// child reports 3, keeping its index in unitData.
		case 72: {
			Game.setBitField(ptr + 1572864, 8, 0);
			Game.unitValue[ptr] = Game.unitData[ptr];
			int child = Game.allocLink(96, 4);
			Game.unitType[child] = 4;
			Game.unitOwner[child] = ptr;
			Game.unitKind[child] = 0;
			Game.setUnitState(ptr, 1);
			Game.unitState[ptr]++;
		}
			// fall through

		case 73:
			if (Game.getBits(ptr) != 3) {
				return;
			}
			Game.unitData[ptr] = Game.unitValue[ptr] & 0xff;
			Game.unitState[ptr] = 56;
			return;

		// Opens a type 4 child with Cancel-style soft keys and returns to the command menu once it
		// reports 3.
		case 80: {
			Game.setBitField(ptr + 1572864, 8, 0);
			int armorInst = Game.allocLink(104, 4);
			Game.unitType[armorInst] = 4;
			Game.unitOwner[armorInst] = ptr;
			Game.setUnitState(ptr, 1);
			Game.canvas.setSoftKeys(Game.commands[0], Game.commands[3]);
			Game.unitState[ptr]++;
		}
			// fall through

		case 81:
			if (Game.getBits(ptr) != 3) {
				return;
			}
			Game.unitState[ptr] = 56;
			return;

		// A confirmation using bannerNames: a second menu at ptr + 262144 shows the labels, the
		// cursor starts at 1, and code 16 returns to the saved position through the same fade as
		// result 6 above.
		case 88:
			Game.unitValue[ptr] = 1;
			Game.openCommandMenu(Game.sceneCodes, 1, 1, ptr);
			Game.openMenu(bannerNames, 1, 1, ptr + 262144);
			Game.unitState[ptr]++;
			// fall through

		case 89:
			if ((Game.getBits(ptr) & 4) == 0) {
				return;
			}
			Game.setUnitState(ptr + 262144, 2);
			if ((Game.unitValue[ptr] >> 8 & 0xff) == 16) {
				Game.startFade(ptr, 1);
				Game.unitArg[ptr] = 48;
				Game.unitData[ptr] = 0x80000000;
				Game.unitData2[ptr] = Game.savedX | Game.savedFacing << 16;
				Game.unitData3[ptr] = Game.savedY;
				Game.unitState[ptr] = 40;
				return;
			}
			Game.unitState[ptr] = 56;
			return;

		case 96: {
			Game.unitValue[ptr] = Game.equipped[Game.unitData[ptr]];
			int child = Game.allocLink(96, 4);
			Game.unitType[child] = 4;
			Game.unitOwner[child] = ptr;
			Game.unitKind[child] = 1;
			Game.unitData[child] = Game.unitData[ptr];
			Game.setUnitState(ptr, 1);
			Game.unitState[ptr]++;
		}
			// fall through

		case 97:
			if (Game.getBits(ptr) != 3) {
				return;
			}
			Game.unitState[ptr] = 66;
			return;

		case 104: {
			int miseryInst = Game.allocLink(100, 4);
			Game.unitType[miseryInst] = 4;
			Game.unitOwner[miseryInst] = ptr;
			Game.unitKind[miseryInst] = 2;
			Game.unitX[miseryInst] = Game.equipped[Game.unitData[ptr]];
			Game.setUnitState(ptr, 1);
			Game.canvas.setSoftKeys(Game.commands[0], Game.commands[3]);
			Game.unitState[ptr]++;
		}
			// fall through

		case 105:
			if (Game.getBits(ptr) != 3) {
				return;
			}
			Game.canvas.setSoftKeys(Game.commands[4], Game.commands[3]);
			Game.unitState[ptr] = 66;
			return;

		case 112:
			Game.unitValue[ptr] = 1;
			Game.openCommandMenu(Game.sceneCodes, 1, 1, ptr);
			Game.openMenu(buttonNames, 1, 1, ptr + 262144);
			Game.unitState[ptr]++;
			// fall through

		case 113:
			if ((Game.getBits(ptr) & 4) == 0) {
				return;
			}
			Game.setUnitState(ptr + 262144, 2);
			// Code 16 saves the records and goes to 114, which returns to the command menu on the
			// next frame; any other code falls into 114 at once.
			if ((Game.unitValue[ptr] >> 8 & 0xff) == 16) {
				Game.saveRecords();
				Game.unitState[ptr]++;
				return;
			}
			// fall through

		case 114:
			Game.unitState[ptr] = 56;
			return;

		case 120:
			Game.unitValue[ptr] = 1;
			Game.openCommandMenu(Game.sceneCodes, 1, 1, ptr);
			Game.openMenu(tabNames, 1, 1, ptr + 262144);
			Game.unitState[ptr]++;
			// fall through

		case 121:
			if ((Game.getBits(ptr) & 4) == 0) {
				return;
			}
			Game.setUnitState(ptr + 262144, 2);
			// Code 16 moves on to a second confirmation (state 122), whose cursor starts at 0; any
			// other code returns to the command menu.
			if ((Game.unitValue[ptr] >> 8 & 0xff) == 16) {
				Game.unitState[ptr]++;
				return;
			}
			Game.unitState[ptr] = 56;
			return;

		case 122:
			Game.unitValue[ptr] = 0;
			Game.openCommandMenu(Game.sceneCodes, 1, 1, ptr);
			Game.openMenu(buttonNames, 1, 1, ptr + 262144);
			Game.unitState[ptr]++;
			// fall through

		case 123:
			if ((Game.getBits(ptr) & 4) == 0) {
				return;
			}
			Game.setUnitState(ptr + 262144, 2);
			// Code 44 in the second confirmation goes back to the first one; any other code fades
			// out with timer 8 and no position change, saving first only for code 16.
			if ((Game.unitValue[ptr] >> 8 & 0xff) == 44) {
				Game.unitState[ptr] = 120;
				return;
			}
			if ((Game.unitValue[ptr] >> 8 & 0xff) == 16)
				Game.saveRecords();
			Game.startFade(ptr, 1);
			Game.unitArg[ptr] = 8;
			Game.unitData[ptr] = 0;
			Game.unitState[ptr] = 40;
			return;

		// Opens a selector seeded with unitData and stores the confirmed value back into unitData.
		case 128:
			Game.openSelector(0, Game.unitData[ptr], 1, ptr);
			Game.unitState[ptr]++;
			// fall through

		case 129:
			if ((Game.getBits(ptr) & 4) == 0) {
				return;
			}
			Game.unitData[ptr] = Game.unitValue[ptr];
			Game.unitState[ptr] = 56;
			return;

		default:
			return;
		}
		// Reached only from states 56 and 57. On confirm the choice is saved in unitArg and its
		// code byte picks the submenu; a cancel in stepMessage writes code 44 (11264 is 44 << 8),
		// which takes the default branch back to walking.
		if ((Game.getBits(ptr) & 4) == 0) {
			return;
		}
		Game.unitArg[ptr] = Game.unitValue[ptr];
		switch (Game.unitValue[ptr] >> 8 & 0xff) {
		case 2:
			Game.unitState[ptr] = 128;
			return;

		case 6:
			Game.unitState[ptr] = 64;
			return;

		case 9:
			Game.unitState[ptr] = 88;
			return;

		case 11:
			Game.unitState[ptr] = 72;
			return;

		case 13:
			Game.unitState[ptr] = 80;
			return;

		case 14:
			Game.unitState[ptr] = 112;
			return;

		case 24:
			Game.unitState[ptr] = 120;
			return;

		default:
			Game.unitTimer[ptr] = 48;
			Game.unitState[ptr] = 8;
			return;
		}
	}

	/**
	 * Box test with half-open edges, so boxes that only touch do not overlap, and entries whose
	 * flags are inactive never overlap. An entry at tile 10 with boxX -8 and width 24 spans x 72
	 * to 95, so a probe starting at x 96 misses it.
	 */
	private static boolean overlaps(int idx, int x, int y, int w, int h) {
		if (Game.objKind[idx] == -1) {
			return false;
		}
		int onFlag;
		int offFlag;
		if (((onFlag = Game.objOnFlag[idx]) < 0 || (Game.items[onFlag / 32] & 1 << (onFlag & 0x1f)) != 0)
				&& ((offFlag = Game.objOffFlag[idx]) < 0 || (Game.items[offFlag / 32] & 1 << (offFlag & 0x1f)) == 0)) {
			int mx = (Game.objTileX[idx] << 3) + Game.objBoxX[idx];
			int my = (Game.objTileY[idx] << 3) + Game.objBoxY[idx];
			if (x + w > mx && mx + Game.objBoxW[idx] > x && y + h > my && my + Game.objBoxH[idx] > y)
				return true;
		}
		return false;
	}

	/**
	 * idx stays in unitValue for stepObject and drawObject. objSpriteSet, objFrames and
	 * objSequence pick the sprite set, attributes and frame.
	 */
	private static void spawnEvent(int idx, int kind, int type, int owner) {
		// unitCounter starts at 0 so the sprite begins unlifted.
		int inst = Game.allocLink(64, kind);
		Game.unitType[inst] = type;
		Game.unitOwner[inst] = owner;
		Game.unitCounter[inst] = 0;
		Game.unitValue[inst] = idx;
		Game.startAnimation(inst, Game.spriteSets[Game.objSpriteSet[idx]], Game.spriteData[Game.objFrames[idx]], Game.animations[Game.objSequence[idx]]);
	}

	/**
	 * Keeps one entry sprite alive for as long as the owner allows. States 0 and 1 hold unitFlag
	 * at 0 and raise unitCounter; state 2 counts unitFlag up to 9, and since odd counts are not
	 * drawn the sprite blinks before it is freed at 10.
	 */
	static void stepObject(int ptr) {
		int idx = Game.unitValue[ptr];
		if ((Game.getBits(Game.unitOwner[ptr]) & 7) == 2) {
			Game.freeLink(ptr);
			return;
		}
		switch (Game.unitState[ptr]) {
		case 0:
			Game.unitFlag[ptr] = 0;
			Game.unitState[ptr]++;
			// fall through

		case 1: {
			int offFlag;
			// Once the off flag is set, an entry without bit 0 in objTargetStage vanishes at once; one
			// with bit 0 goes to state 2. Until then unitCounter rises by one per step up to
			// objTargetX, and drawObject uses it to lift the sprite.
			if ((offFlag = Game.objOffFlag[idx]) >= 0 && (Game.items[offFlag / 32] & 1 << (offFlag & 0x1f)) != 0) {
				if ((Game.objTargetStage[idx] & 1) == 0) {
					Game.freeLink(ptr);
					return;
				}
				Game.unitState[ptr]++;
			} else
			if (Game.unitCounter[ptr] < Game.objTargetX[idx])
				Game.unitCounter[ptr]++;
			break;
		}

		case 2:
			if (++Game.unitFlag[ptr] > 9) {
				Game.freeLink(ptr);
				return;
			}
			break;

		default:
			break;
		}
		// Drawn only while bit 8 of the owner's value is clear and unitFlag is even; the depth is
		// normally the entry's y in map units.
		if ((Game.getBits(Game.unitOwner[ptr]) & 8) == 0 && (Game.unitFlag[ptr] & 1) == 0) {
			// Bit 1 of objTargetStage passes -1 instead of the entry's y times 8.
			Game.queueDrawNode(ptr, Game.unitType[ptr], (Game.objTargetStage[idx] & 2) != 0 ? -1 : Game.objTileY[idx] << 3, 64);
		}
	}

	static void drawObject(int ptr) {
		int idx = Game.unitValue[ptr];
		// Screen units are map units times 2 on a 240-wide view. The player stays at x 120 except
		// near the edges. In a 1024-wide map, playerX 1000 gives 2000 - 1808 = 192, matching
		// drawMap's clamped scroll of 1808.
		int screenX = Game.playerX << 1;
		if (screenX > (Game.mapWidth << 1) - 120)
			screenX -= (Game.mapWidth << 1) - 240;
		else
		if (screenX > 120)
			screenX = 120;
		// The entry's screen x is the player's screen x plus the map-unit difference doubled;
		// anything outside -64 to 304 is skipped.
		int childX = screenX + ((Game.objTileX[idx] << 3 << 1) - (Game.playerX << 1));
		if (childX < -64 || 304 < childX) {
			return;
		}
		// Same clamp vertically, keeping the player at y 136: with mapHeight 1024, playerY 1000
		// gives 2000 - 1808 = 192.
		int screenY = Game.playerY << 1;
		if (screenY > (Game.mapHeight << 1) - 104)
			screenY -= (Game.mapHeight << 1) - 240;
		else
		if (screenY > 136)
			screenY = 136;
		// The lift is doubled like all map units, so unitCounter 5 raises the sprite by 10 pixels.
		int childY = screenY + ((Game.objTileY[idx] << 4) - (Game.playerY << 1) - (Game.unitCounter[ptr] << 1));
		if (childY < -64 || 304 < childY) {
			return;
		} else {
			Game.playAnimation(ptr, childX, childY, true);
			return;
		}
	}

	/**
	 * unitFlag is 1 only when the player did not move since the previous step; drawPlayer uses it
	 * to choose the standing or walking animation.
	 */
	static void stepPlayer(int ptr) {
		if ((Game.getBits(Game.unitOwner[ptr]) & 7) == 2) {
			Game.freeLink(ptr);
			return;
		}
		// the flag is set while the player stands still
		Game.unitFlag[ptr] = Game.unitX[ptr] != Game.playerX || Game.unitY[ptr] != Game.playerY ? 0 : 1;
		Game.unitX[ptr] = Game.playerX;
		Game.unitY[ptr] = Game.playerY;
		if ((Game.getBits(Game.unitOwner[ptr]) & 8) == 0) {
			Game.queueDrawNode(ptr, Game.unitType[ptr], Game.playerY, 60);
		}
	}

	final void drawPlayer(int ptr) {
		// Same screen clamp as drawObject, keeping the player at (120, 136) except near map edges.
		int x = Game.playerX << 1;
		if (x > (Game.mapWidth << 1) - 120)
			x -= (Game.mapWidth << 1) - 240;
		else
		if (x > 120)
			x = 120;
		int y = Game.playerY << 1;
		if (y > (Game.mapHeight << 1) - 104)
			y -= (Game.mapHeight << 1) - 240;
		else
		if (y > 136)
			y = 136;
		if (Game.setAnimation(ptr, Game.spriteSets[15], Game.spriteData[14], Game.unitFlag[ptr] != 0 ? Game.animations[frameSelectA[Game.facing]] : Game.animations[frameSelectB[Game.facing]]))
			Game.playAnimation(ptr, x, y, true);
		Game.playAnimation(ptr, x, y, true);
	}

	/**
	 * Keeps a 256x256 wrapping buffer of 16-pixel tiles in step with the scroll. A move of at most
	 * 16 pixels redraws only the exposed row or column; anything larger, or the first call,
	 * redraws all 16x16 cells and sets screenMode 1. unitX -128 forces that full redraw.
	 */
	static void drawMap(int ptr) {
		int owner = Game.getBits(Game.unitOwner[ptr]);
		if (Game.unitState[ptr] == 0) {
			Game.unitState[ptr]++;
			Game.unitX[ptr] = -128;
		}
		if ((owner & 7) == 2) {
			Game.screenMode = 0;
			Game.freeLink(ptr);
			return;
		}
		if ((owner & 8) != 0) {
			Game.unitX[ptr] = -128;
			return;
		}
		// Scroll is twice the player's map position minus half the 240-pixel view, clamped to 0 to
		// 2 * mapWidth - 240; y is offset 16 more so the player sits at 136.
		int x = (Game.playerX << 1) - 120;
		if (x < 0)
			x = 0;
		else
		if (x > (Game.mapWidth << 1) - 240)
			x = (Game.mapWidth << 1) - 240;
		int y = ((Game.playerY << 1) - 120) - 16;
		if (y < 0)
			y = 0;
		else
		if (y > (Game.mapHeight << 1) - 240)
			y = (Game.mapHeight << 1) - 240;
		int mapX = x / 16;
		int mapY = y / 16;
		// The buffer cell for a scroll value is its position mod 256 rounded down to 16: x 600
		// gives 600 & 255 = 88, then 80.
		int drawX = (x & 255) & 240;
		int drawY = (y & 255) & 240;
		// a small scroll only redraws the newly exposed row and column of the wrapping buffer
		if (x <= Game.unitX[ptr] + 16 && x >= Game.unitX[ptr] - 16 && y <= Game.unitY[ptr] + 16 && y >= Game.unitY[ptr] - 16) {
			if ((y & 240) != (Game.unitY[ptr] & 240)) {
				// Bit 128 of the aligned difference is clear when the view moved down, so the new
				// row is the last of the 16: mapY + 15, and drawY + 240 wraps to 16 pixels above,
				// 80 becoming 64.
				if (((y & 240) - (Game.unitY[ptr] & 240) & 128) == 0) {
					mapY += 15;
					drawY = drawY + 240 & 240;
				}
				if (mapY < 128) {
					for (int i = 0; i < 16 && mapX < 128; i++) {
						int tile = Game.tileMap[mapY][mapX++];
						Game.bufferGraphics.setClip(drawX, drawY, 16, 16);
						// Tile t is cut from images[4], which has 16 tiles per row, by clipping to
						// the cell and offsetting the sheet by (t % 16, t / 16) * 16; anchor 20 is
						// TOP | LEFT in MIDP Graphics.
						Game.bufferGraphics.drawImage(Game.images[4], drawX - (tile % 16 << 4), drawY - (tile / 16 << 4), 20);
						drawX = drawX + 16 & 240;
					}

				}
				Game.unitY[ptr] = y;
			}
			if ((x & 240) != (Game.unitX[ptr] & 240)) {
				// Same rule for columns: a move right redraws column mapX + 15 at the wrapped
				// position 16 pixels left.
				if (((x & 240) - (Game.unitX[ptr] & 240) & 128) == 0) {
					mapX += 15;
					drawX = drawX + 240 & 240;
				}
				if (mapX < 128) {
					for (int i = 0; i < 16 && mapY < 128; i++) {
						int tile = Game.tileMap[mapY++][mapX];
						Game.bufferGraphics.setClip(drawX, drawY, 16, 16);
						Game.bufferGraphics.drawImage(Game.images[4], drawX - (tile % 16 << 4), drawY - (tile / 16 << 4), 20);
						drawY = drawY + 16 & 240;
					}

				}
				Game.unitX[ptr] = x;
			}
			// The scroll mod 256 is exposed so the buffer can be presented with its wrap point.
			Game.shiftX = x & 255;
			Game.shiftY = y & 255;
			return;
		}
		Game.unitX[ptr] = x;
		Game.unitY[ptr] = y;
		int startX = mapX;
		for (int i = 0; i < 16; i++) {
			for (int j = 0; j < 16; j++) {
				int tile;
				// Cells beyond the 128x128 tile array draw tile 0.
				if (mapX < 128 && mapY < 128)
					tile = Game.tileMap[mapY][mapX++];
				else
					tile = 0;
				Game.bufferGraphics.setClip(drawX, drawY, 16, 16);
				Game.bufferGraphics.drawImage(Game.images[4], drawX - (tile % 16 << 4), drawY - (tile / 16 << 4), 20);
				drawX = drawX + 16 & 240;
			}

			mapX = startX;
			mapY++;
			drawY = drawY + 16 & 240;
		}

		Game.shiftX = x & 255;
		Game.shiftY = y & 255;
		Game.screenMode = 1;
	}

	/**
	 * Builds the minimap image once: a 17x17 grid of 8-pixel cells taken from exploredMap rows 2
	 * to 18, where bit (lx - 2) of a row's first value picks one of two glyphs, and the goal glyph
	 * drawn last covers its cell. It is drawn each frame only while the owner's bit 8 is clear.
	 */
	static void stepMinimap(int ptr) {
		if ((Game.getBits(Game.unitOwner[ptr]) & 7) == 2) {
			Game.freeLink(ptr);
			return;
		}
		if ((Game.getBits(Game.unitOwner[ptr]) & 8) == 0) {
			if (Game.smallImage == null) {
				Game.unitState[ptr] = 0;
				Game.initSmallBuffer(136, 136);
				for (int my = 2; my < 19; my++) {
					int mx = Game.exploredMap[my][0];
					for (int lx = 2; lx < 19; lx++) {
						int x = lx - 2 << 3;
						int y = my - 2 << 3;
						Game.smallGraphics.setClip(x, y, 8, 8);
						if ((mx & 1) != 0)
							Game.smallGraphics.drawImage(Game.images[0], x - 80, y - 160, 20);
						else
							Game.smallGraphics.drawImage(Game.images[0], x - 80, y - 168, 20);
						mx >>= 1;
					}

				}

				// goalCol and goalRow give the goal's column and row, offset by 2 like the grid.
				int x = Game.goalCol - 2 << 3;
				int y = Game.goalRow - 2 << 3;
				Game.smallGraphics.setClip(x, y, 8, 8);
				Game.smallGraphics.drawImage(Game.images[0], x - 88, y - 168, 20);
			}
			if (Game.smallImage != null)
				Game.queueDrawNode(ptr, Game.unitType[ptr], 0, 72);
		}
	}

	static void drawMinimap() {
		Game.graphics.setClip(0, 0, 240, 240);
		Game.graphics.setColor(0xff9500);
		Game.graphics.drawRect(2, 2, 57, 57);
		Game.graphics.setClip(3, 3, 56, 56);
		// One minimap pixel per 8 map units: playerX 160 places the image at x 27 - 20 = 7, so the
		// player's spot lands under the marker drawn at (27, 27).
		Game.graphics.drawImage(Game.smallImage, 27 - Game.playerX / 8, 29 - Game.playerY / 8, 20);
		Game.drawClipped(Game.images[0], 27, 27, 88, 160, 8, 8);
	}

	/**
	 * Runs one horizontal menu whose entries are codes from spriteRefs[ptr]. While open it writes
	 * the cursor index plus code << 8 into the owner's unitValue every frame, which is how
	 * stepMenu and stepItem learn the choice. Confirm plays a 7-frame flash before setting the
	 * owner to 12; cancel writes code 44 and sets the owner to 4 at once.
	 */
	final void stepMessage(int ptr) {
		switch (Game.unitState[ptr]) {
		case 0: {
			int i = 0;
			// the entry list ends with code 44
			while (Game.spriteRefs[ptr][i++] != 44) ;
			Game.startMenu(ptr, i - 1);
			Game.unitArg[ptr] = 0;
			Game.unitState[ptr]++;
			return;
		}

		case 1:
			// The low 16 bits of unitOwner name the owner unit; index 2 with code 13 writes 2 +
			// 3328.
			Game.unitValue[Game.unitOwner[ptr] & 0xffff] = Game.unitX[ptr] + (Game.spriteRefs[ptr][Game.unitX[ptr]] << 8);
			if ((Game.pressedKeys & 0x30020) != 0) {
				Game.playEffect(0);
				Game.unitState[ptr] = 2;
			} else
			if ((Game.pressedKeys & 0x40001) != 0) {
				Game.unitValue[Game.unitOwner[ptr] & 0xffff] = Game.unitX[ptr] + 11264;
				Game.setUnitState(Game.unitOwner[ptr], 4);
				Game.playEffect(1);
				Game.freeLink(ptr);
				Game.paused = true;
				return;
			} else
			if ((Game.heldKeys & 0x2010) != 0) {
				// Left and right wrap around, with unitY as the entry count: left from 0 goes to
				// the last entry.
				if (--Game.unitX[ptr] < 0)
					Game.unitX[ptr] = Game.unitY[ptr] - 1;
			} else
			if ((Game.heldKeys & 0x4040) != 0 && ++Game.unitX[ptr] >= Game.unitY[ptr])
				Game.unitX[ptr] = 0;
			break;

		case 2:
			if (++Game.unitArg[ptr] > 6) {
				Game.setUnitState(Game.unitOwner[ptr], 12);
				Game.freeLink(ptr);
				return;
			}
			break;

		default:
			break;
		}
		Game.queueDrawNode(ptr, Game.unitType[ptr], 0, 76);
	}

	final void drawTextBox(int ptr) {
		loadLabels();
		// The bar is rowHeight + 6 tall, ending one pixel above row 240; rowHeight 16 gives a
		// 22-pixel bar from y 217, with orange and black edge lines at both ends.
		int py = 239 - (Game.rowHeight + 6);
		int ph = Game.rowHeight + 6;
		Game.graphics.setClip(0, 0, 240, 240);
		Game.graphics.setColor(0x526ea5);
		Game.graphics.fillRect(0, py, 240, ph);
		Game.graphics.setColor(0xff9500);
		Game.graphics.drawLine(0, py, 239, py);
		Game.graphics.drawLine(0, (py + ph) - 1, 239, (py + ph) - 1);
		Game.graphics.setColor(0);
		Game.graphics.drawLine(0, py + 1, 239, py + 1);
		Game.graphics.drawLine(0, (py + ph) - 2, 239, (py + ph) - 2);
		Game.graphics.setColor(0xffffff);
		// unitArg counts up during the confirm flash, so the label blinks then; the arrows show
		// only before confirming and on half of the ticks.
		if ((Game.unitArg[ptr] & 1) == 0)
			Game.graphics.drawString(labels[Game.spriteRefs[ptr][Game.unitX[ptr]]], 120, py + 5, 17);
		if ((Game.tick & 2) == 0 && Game.unitArg[ptr] <= 0) {
			Game.drawClipped(Game.images[0], 0, py + (ph - 16) / 2, 192, 16, 16, 16);
			Game.drawClipped(Game.images[0], 224, py + (ph - 16) / 2, 208, 16, 16, 16);
		}
	}

	/**
	 * Option menu run as a child unit. State 1 dispatches on the chosen code to the volume,
	 * quickMove, sound or view editor; each editor returns to state 0 on confirm. Any other code,
	 * including the 44 cancel, passes the selection to the owner, sets it to 4 and frees this
	 * unit.
	 */
	final void stepItem(int ptr) {
		switch (Game.unitState[ptr]) {
		case 0:
			Game.unitValue[ptr] = Game.unitData[ptr];
			Game.openCommandMenu(initSequence, 1, 1, ptr);
			Game.unitState[ptr]++;
			// fall through

		case 1:
			if ((Game.getBits(ptr) & 4) == 0) {
				return;
			}
			Game.unitData[ptr] = Game.unitValue[ptr];
			switch (Game.unitValue[ptr] >> 8 & 0xff) {
			case 15:
				Game.unitState[ptr] = 136;
				return;

			case 25:
				Game.unitState[ptr] = 144;
				return;

			case 28:
				Game.unitState[ptr] = 160;
				return;

			case 29:
				Game.unitState[ptr] = 152;
				return;

			default:
				Game.setUnitState(Game.unitOwner[ptr], 4);
				Game.unitValue[Game.unitOwner[ptr] & 0xffff] = Game.unitData[ptr];
				Game.freeLink(ptr);
				return;
			}

		case 136:
			Game.unitValue[ptr] = Game.volumeSetting;
			Game.openCommandMenu(aSequence, 1, 1, ptr);
			Game.unitState[ptr]++;
			// fall through

		case 137:
			// Volume is applied live as the cursor moves, with a sample effect played each time it
			// changes.
			if (Game.volumeSetting != (Game.unitValue[ptr] & 0xff)) {
				Game.volumeSetting = Game.unitValue[ptr] & 0xff;
				Game.applySettings();
				Game.playEffect(0);
			}
			if ((Game.getBits(ptr) & 4) == 0) {
				return;
			}
			Game.unitState[ptr] = 0;
			return;

		case 144:
			Game.unitValue[ptr] = Game.quickMove;
			Game.openCommandMenu(cSequence, 1, 1, ptr);
			Game.unitState[ptr]++;
			// fall through

		case 145:
			// quickMove is written every frame, so stepMap's instant movement follows the cursor
			// before confirming.
			Game.quickMove = Game.unitValue[ptr] & 0xff;
			if ((Game.getBits(ptr) & 4) == 0) {
				return;
			}
			Game.unitState[ptr] = 0;
			return;

		case 152:
			Game.unitValue[ptr] = Game.soundSetting;
			Game.openCommandMenu(bSequence, 1, 1, ptr);
			Game.unitState[ptr]++;
			// fall through

		case 153:
			if (Game.soundSetting != (Game.unitValue[ptr] & 0xff)) {
				Game.soundSetting = Game.unitValue[ptr] & 0xff;
				Game.applySettings();
			}
			if ((Game.getBits(ptr) & 4) == 0) {
				return;
			}
			Game.unitState[ptr] = 0;
			return;

		case 160:
			// Saves screenMode so state 161 can restore it; unitKind 2 sets the owner's children
			// to 4 instead of touching the bit field.
			Game.unitData2[ptr] = Game.screenMode;
			switch (Game.unitKind[ptr]) {
			case 0:
			case 1:
				Game.setBitField((Game.unitOwner[ptr] & 0xffff) + 1572864, 8, 0);
				break;

			case 2:
				Game.setUnitState((Game.unitOwner[ptr] & 0xffff) + 1572864, 4);
				break;

			default:
				break;
			}
			Game.screenMode = 7;
			Game.canvas.setSoftKeys(Game.commands[0], Game.commands[3]);
			Game.unitState[ptr]++;
			return;

		case 161:
			// Either confirm or cancel leaves the view and restores screenMode (kind 1 forces 0);
			// left and right move stepIndex within 0 to 3.
			if ((Game.pressedKeys & 0x50021) != 0) {
				Game.playEffect(1);
				Game.screenMode = Game.unitData2[ptr];
				switch (Game.unitKind[ptr]) {
				case 1:
					Game.screenMode = 0;
					// fall through

				case 0:
					Game.setBitField((Game.unitOwner[ptr] & 0xffff) + 1572864, 0, 8);
					break;

				case 2:
					Game.setUnitState((Game.unitOwner[ptr] & 0xffff) + 1572864, 1);
					break;

				default:
					break;
				}
				Game.canvas.setSoftKeys(Game.commands[4], Game.commands[3]);
				Game.unitState[ptr] = 0;
				return;
			}
			if ((Game.heldKeys & 0x2010) != 0) {
				if (Game.stepIndex > 0)
					Game.stepIndex--;
				return;
			}
			if ((Game.heldKeys & 0x4040) != 0 && Game.stepIndex < 3)
				Game.stepIndex++;
			return;

		default:
			return;
		}
	}

	/**
	 * The script table begins at byte 2 of scriptBytes with 4-byte entries (id, offset) up to
	 * textBase. An unknown id returns 0, which stepScript treats as the end of the script.
	 */
	private static int findScriptOffset(int id) {
		for (int i = 2; i < Game.textBase; i += 4) {
			if (id == Game.readScriptShort(i))
				return Game.readScriptShort(i + 2);
		}

		return 0;
	}

	/**
	 * unitArg 3 is the default result handed back to the owner when the script ends; unitData 0
	 * makes stepScript look the script up on its first step; bit 0 of unitData3 tracks whether the
	 * text window is open.
	 */
	private static void spawnText(int eventId, int val1, int val2, int owner) {
		int inst = Game.allocLink(56, 1);
		Game.unitType[inst] = 2;
		Game.unitOwner[inst] = owner;
		Game.setUnitState(owner, 0);
		Game.unitArg[inst] = 3;
		Game.unitData[inst] = 0;
		Game.unitData2[inst] = eventId;
		Game.unitData3[inst] = 0;
	}

	/**
	 * Interprets a byte script: unitData is the read position (0 or less means finished), and
	 * unitX, unitY are the column and row in textBuf. State 0 runs opcodes until one pauses for a
	 * page or ends; states 4, 8 and 12 open, close and fill the window; 13 waits for a key; 127
	 * hands unitArg to the owner and frees the unit.
	 */
	final void stepScript(int ptr) {
		switch (Game.unitState[ptr]) {
		case 0:
			if (Game.unitData[ptr] == 0) {
				// First step only: resolve the event id to an offset; an unknown id ends the
				// script with result 3.
				if ((Game.unitData[ptr] = findScriptOffset(Game.unitData2[ptr])) == 0) {
					Game.unitState[ptr] = 127;
					return;
				}
				for (int i = 0; i < 3; i++)
					Game.textTotals[i] = 0;

				Game.unitX[ptr] = 0;
				Game.unitY[ptr] = 0;
			}
			do {
				if (Game.unitData[ptr] <= 0) {
					// End of script: if a window is open it is closed first through state 8, which
					// then reaches 127.
					Game.unitState[ptr] = (Game.unitData3[ptr] & 1) != 0 ? 8 : 127;
					return;
				}
				int cmd;
				switch (cmd = Game.scriptBytes[Game.unitData[ptr]++] & 0xff) {
				case 0:
					Game.unitData[ptr] = 0;
					Game.unitArg[ptr] = 3;
					break;

				case 1:
					Game.unitY[ptr]++;
					Game.unitX[ptr] = 0;
					break;

				case 2:
					// Opcode 2 ends a page: a first page opens the window (state 4), later ones
					// refill it (state 12).
					Game.unitState[ptr] = (Game.unitData3[ptr] & 1) != 0 ? 12 : 4;
					return;

				case 3: {
					int idx = Game.scriptBytes[Game.unitData[ptr]] & 0xff;
					int scx = Game.readScriptShort(Game.unitData[ptr] + 1);
					Game.unitData[ptr] += 3;
					// Opcodes 3 and 4 jump to another script when flag idx is set (3) or clear
					// (4); both read a flag byte and a 16-bit id, skipping three bytes.
					if ((Game.items[idx / 32] & 1 << (idx & 0x1f)) != 0) {
						Game.unitData[ptr] = findScriptOffset(scx);
						Game.unitData2[ptr] = scx;
						textIndex = findTextId(scx);
						if (textIndex != -1)
							scriptText = TextTable.getSecondary(textIndex);
					}
					break;
				}

				case 4: {
					int idx2 = Game.scriptBytes[Game.unitData[ptr]] & 0xff;
					int scx2 = Game.readScriptShort(Game.unitData[ptr] + 1);
					Game.unitData[ptr] += 3;
					if ((Game.items[idx2 / 32] & 1 << (idx2 & 0x1f)) == 0) {
						Game.unitData[ptr] = findScriptOffset(scx2);
						Game.unitData2[ptr] = scx2;
					}
					break;
				}

				case 5: {
					int idx3 = Game.scriptBytes[Game.unitData[ptr]++] & 0xff;
					Game.items[idx3 / 32] |= 1 << (idx3 & 0x1f);
					System.out.println("comt to here,the SCRIPT_FLAGON is 5");
					break;
				}

				case 6: {
					int idx4 = Game.scriptBytes[Game.unitData[ptr]++] & 0xff;
					Game.items[idx4 / 32] |= 1 << (idx4 & 0x1f);
					// OR then XOR always clears the bit: 0110 | 0100 = 0110, then ^ 0100 = 0010.
					Game.items[idx4 / 32] ^= 1 << (idx4 & 0x1f);
					break;
				}

				case 7: {
					// One byte goes to battleId, and the signed 16-bit value at offset 1 goes to
					// battleScript.
					int idx5 = (Game.readScriptShort(Game.unitData[ptr] + 1) ^ 0x8000) - 32768;
					Game.battleId = Game.scriptBytes[Game.unitData[ptr]] & 0xff;
					Game.battleScript = idx5;
					Game.unitData[ptr] = 0;
					// Opcodes 7, 8, 9 and 14 with operand 0 end the script with results 4, 5, 6
					// and 7; stepMenu state 32 reacts to them.
					Game.unitArg[ptr] = 4;
					break;
				}

				case 8:
					// Only the 16-bit value at offset 2 is read.
					Game.pageIndex = (Game.readScriptShort(Game.unitData[ptr] + 2) ^ 0x8000) - 32768;
					Game.unitData[ptr] = 0;
					Game.unitArg[ptr] = 5;
					break;

				case 9:
					Game.unitData[ptr] = 0;
					Game.unitArg[ptr] = 6;
					break;

				case 10: {
					int scx7 = -1;
					int idx7;
					// An operand byte of 255 means a money entry: a 16-bit amount and a fallback
					// id, five bytes in all. Other values are a weapon id and a fallback id,
					// three bytes. The fallback is taken only on failure.
					if ((idx7 = Game.scriptBytes[Game.unitData[ptr]] & 0xff) == 255) {
						if (!Game.addMoney(Game.readScriptShort(Game.unitData[ptr] + 1)))
							scx7 = (Game.readScriptShort(Game.unitData[ptr] + 3) ^ 0x8000) - 32768;
						Game.unitData[ptr] += 5;
					} else {
						if (Game.addWeapon(idx7) == -1)
							scx7 = (Game.readScriptShort(Game.unitData[ptr] + 1) ^ 0x8000) - 32768;
						Game.unitData[ptr] += 3;
					}
					if (scx7 >= 0) {
						Game.unitData[ptr] = findScriptOffset(scx7);
						Game.unitData2[ptr] = scx7;
					}
					break;
				}

				case 11: {
					// Six operand bytes: weapon id, flag, then two script ids at offsets 2 and 4,
					// read back as unitData - 4 and unitData - 2.
					int t = Game.scriptBytes[Game.unitData[ptr]] & 0xff;
					int idx8b = Game.scriptBytes[Game.unitData[ptr] + 1] & 0xff;
					Game.unitData[ptr] += 6;
					if ((Game.items[idx8b / 32] & 1 << (idx8b & 0x1f)) == 0) {
						boolean bool = false;
						// The first of the 48 slots with this id whose level equals its max level
						// is removed, and the first script id is taken. If the id appears only at
						// other levels, the second is taken. If it is absent, execution goes on.
						for (int j = 0; j < 48; j++) {
							if (Game.weaponIds[j] == t) {
								if (Game.weaponLevels[j] == Game.weaponMaxLevels[j]) {
									Game.removeWeapon(j);
									bool = false;
									int idx8c = Game.readScriptShort(Game.unitData[ptr] - 4);
									Game.unitData[ptr] = findScriptOffset(idx8c);
									Game.unitData2[ptr] = idx8c;
									break;
								}
								bool = true;
							}
						}

						if (bool) {
							int idx8d = Game.readScriptShort(Game.unitData[ptr] - 2);
							Game.unitData[ptr] = findScriptOffset(idx8d);
							Game.unitData2[ptr] = idx8d;
						}
					}
					break;
				}

				case 12: {
					int val = (Game.readScriptShort(Game.unitData[ptr]) ^ 0x8000) - 32768;
					Game.unitData[ptr] += 2;
					int u;
					// u stops at the first clear bit of Game.flags from bit 1; only when bits 1 to
					// 51 are all set does u reach 52 and the jump happen.
					for (u = 1; u < 52 && (Game.flags[u / 32] & 1 << (u & 0x1f)) != 0; u++) ;
					if (u >= 52) {
						Game.unitData[ptr] = findScriptOffset(val);
						Game.unitData2[ptr] = val;
					}
					break;
				}

				case 13:
					Game.setUnitState(Game.unitOwner[ptr], 8);
					break;

				case 14: {
					Game.setUnitState(Game.unitOwner[ptr], 8);
					int z = Game.scriptBytes[Game.unitData[ptr]++] & 0xff;
					if (z == 0) {
						Game.unitData[ptr] = 0;
						Game.unitArg[ptr] = 7;
					}
					break;
				}

				default: {
					// text codes: 15 takes an extended code from the next byte
					int idx9;
					// Text codes from 16 map to 0 and up, and code 15 plus a byte maps to 240 and
					// up; code 15 then 3 gives 243. Each index names a 2-byte pair at textBase +
					// index * 2.
					if (cmd == 15)
						idx9 = 240 + (Game.scriptBytes[Game.unitData[ptr]++] & 0xff);
					else
						idx9 = cmd - 16;
					// Rows are 24 bytes wide and hold 3 lines; a column limit of 21 keeps both
					// bytes of a pair inside the row, and anything past it is dropped.
					if (Game.unitY[ptr] < 3 && Game.unitX[ptr] < 21) {
						byte c;
						// A zero first byte is skipped, so a pair can add one or two characters.
						if ((c = Game.scriptBytes[Game.textBase + (idx9 << 1)]) != 0) {
							Game.textBuf[Game.unitY[ptr] * 24 + Game.unitX[ptr]++] = c;
							Game.textTotals[Game.unitY[ptr]]++;
						}
						Game.textBuf[Game.unitY[ptr] * 24 + Game.unitX[ptr]++] = Game.scriptBytes[Game.textBase + (idx9 << 1) + 1];
						Game.textTotals[Game.unitY[ptr]]++;
					}
					break;
				}
				}
			} while (true);

		case 4:
			for (int i = 0; i < 3; i++)
				Game.textLines[i] = "";

			Game.openTextWindow(1, Game.sceneIndex + 1, Game.unitType[ptr], ptr);
			Game.unitData3[ptr] |= 1;
			Game.unitState[ptr] = 12;
			return;

		case 8:
			for (int i = 0; i < 3; i++)
				Game.textLines[i] = "";

			Game.setUnitState(ptr, 2);
			Game.unitData3[ptr] &= ~1;
			Game.unitState[ptr] = Game.unitData[ptr] == 0 ? 127 : 0;
			currentLine = 0;
			return;

		case 12:
			System.out.println((new StringBuffer()).append("the script is ").append(scriptText).toString());
			if (textIndex == -1) {
				for (int i = 0; i < 3; i++) {
					// Each line is built from its row of textBuf using the count in textTotals,
					// which is then cleared for the next page.
					Game.textLines[i] = new String(Game.textBuf, i * 24, Game.textTotals[i]);
					Game.textTotals[i] = 0;
				}

			} else {
				// the text is shown five characters per line, three lines per page
				scriptPages = scriptText.length() / 5;
				if (scriptText.length() % 5 != 0)
					scriptPages++;
				System.out.println((new StringBuffer()).append("script_page is ").append(scriptPages).append(" the currentLine is ").append(currentLine).toString());
				System.out.println((new StringBuffer()).append("script_page - currentLine is ").append(scriptPages - currentLine).toString());
				if (scriptPages - currentLine > 3) {
					for (int i = 0; i < 3; i++) {
						Game.textLines[i] = scriptText.substring(currentLine * 5, currentLine * 5 + 5);
						Game.textTotals[i] = 0;
						currentLine++;
					}

				} else
				if (scriptPages - currentLine == 3) {
					Game.textLines[0] = scriptText.substring(currentLine * 5, currentLine * 5 + 5);
					Game.textTotals[0] = 0;
					currentLine++;
					Game.textLines[1] = scriptText.substring(currentLine * 5, currentLine * 5 + 5);
					Game.textTotals[1] = 0;
					currentLine++;
					Game.textLines[2] = scriptText.substring(currentLine * 5);
					Game.textTotals[2] = 0;
					currentLine++;
				} else
				if (scriptPages - currentLine == 2) {
					Game.textLines[0] = scriptText.substring(currentLine * 5, currentLine * 5 + 5);
					Game.textTotals[0] = 0;
					currentLine++;
					Game.textLines[1] = scriptText.substring(currentLine * 5);
					Game.textTotals[1] = 0;
					currentLine++;
					Game.textLines[2] = "";
					Game.textTotals[2] = 0;
				} else
				if (scriptPages - currentLine == 1) {
					Game.textLines[0] = scriptText.substring(currentLine * 5);
					Game.textTotals[0] = 0;
					currentLine++;
					Game.textLines[1] = "";
					Game.textTotals[1] = 0;
					Game.textLines[2] = "";
					Game.textTotals[2] = 0;
				}
			}
			Game.unitState[ptr]++;
			// fall through

		case 13:
			Game.canvas.setSoftKeys(Game.commands[4], Game.commands[0]);
			// Any of the keys in 0x38120 resets the text cursor and resumes interpreting from the
			// saved position in unitData.
			if ((Game.pressedKeys & 0x38120) != 0) {
				Game.unitX[ptr] = 0;
				Game.unitY[ptr] = 0;
				Game.unitState[ptr] = 0;
			}
			return;

		case 127:
			// The result code in unitArg (3 unless an opcode changed it) becomes the owner's state
			// value.
			Game.setUnitState(Game.unitOwner[ptr], Game.unitArg[ptr]);
			Game.freeLink(ptr);
			return;

		default:
			break;
		}
		// Any state not listed ends the script, closing the window first when one is open.
		Game.unitState[ptr] = (Game.unitData3[ptr] & 1) != 0 ? 8 : 127;
	}

	/**
	 * Indexed by the menu codes in spriteRefs when drawTextBox draws the current entry's label.
	 */
	static final String labels[];
	private static String bannerNames[];
	private static String buttonNames[];
	private static String tabNames[];
	private int stepDelays[];
	/**
	 * Shared between stepMap, which sets it when text is requested, and stepScript, which picks
	 * paged or bytecode text by it.
	 */
	private int textIndex;
	private String scriptText;
	/**
	 * currentLine counts the 5-character lines already shown and is reset only when the window
	 * closes in stepScript state 8.
	 */
	private int scriptPages;
	private int currentLine;
	private int textIds[];
	private byte frameSelectA[];
	private byte frameSelectB[];
	private byte moveOffsets[];
	private int collisionMasks[][];
	private short tileOffsets[];
	private int actionSequences[][];
	private int aSequence[];
	private int initSequence[];
	private int cSequence[];
	private int bSequence[];
	/**
	 * Battle ids picked in stepMap when the encounter counter reaches 0; rows are indexed as
	 * (stage - 1) * 6 + room and columns by randomInt(8).
	 */
	private static byte stageLayouts[][] = {
		{
			1, 2, 3, 1, 2, 3, 1, 2
		}, {
			1, 2, 3, 4, 5, 6, 7, 1
		}, {
			1, 2, 3, 4, 5, 6, 7, 8
		}, {
			1, 2, 3, 4, 5, 6, 2, 1
		}, {
			9, 9, 9, 4, 5, 6, 7, 8
		}, {
			9, 9, 9, 4, 5, 6, 7, 8
		}, {
			11, 12, 13, 14, 15, 11, 21, 22
		}, {
			16, 17, 18, 11, 19, 20, 21, 22
		}, {
			16, 17, 18, 11, 19, 20, 12, 13
		}, {
			16, 25, 24, 23, 19, 20, 21, 22
		}, {
			24, 25, 25, 24, 19, 20, 21, 23
		}, {
			24, 25, 25, 24, 19, 20, 21, 23
		}, {
			30, 26, 32, 27, 31, 28, 26, 29
		}, {
			27, 29, 30, 32, 33, 34, 27, 36
		}, {
			27, 29, 30, 32, 33, 34, 35, 36
		}, {
			31, 33, 30, 32, 33, 34, 35, 39
		}, {
			32, 33, 34, 35, 36, 37, 38, 39
		}, {
			32, 33, 34, 35, 36, 37, 38, 39
		}, {
			41, 42, 43, 44, 45, 41, 42, 43
		}, {
			45, 43, 41, 42, 50, 45, 48, 46
		}, {
			45, 43, 41, 42, 50, 45, 48, 46
		}, {
			45, 43, 41, 42, 50, 45, 48, 43
		}, {
			46, 47, 49, 49, 50, 45, 48, 50
		}, {
			46, 47, 49, 49, 50, 45, 48, 50
		}, {
			51, 52, 53, 54, 51, 51, 52, 52
		}, {
			55, 56, 57, 51, 54, 52, 53, 54
		}, {
			55, 58, 57, 58, 59, 56, 57, 55
		}, {
			55, 56, 57, 58, 59, 51, 52, 55
		}, {
			55, 56, 57, 58, 59, 52, 53, 54
		}, {
			55, 56, 57, 58, 59, 52, 53, 54
		}, {
			61, 62, 63, 64, 61, 62, 63, 64
		}, {
			61, 63, 64, 65, 66, 66, 65, 64
		}, {
			62, 63, 64, 65, 66, 67, 67, 66
		}, {
			65, 65, 64, 67, 66, 66, 68, 69
		}, {
			68, 67, 65, 66, 67, 68, 69, 69
		}, {
			65, 65, 64, 67, 66, 66, 68, 69
		}, {
			72, 73, 74, 76, 77, 78, 79, 80
		}, {
			72, 73, 74, 76, 77, 78, 79, 80
		}, {
			74, 75, 76, 77, 78, 79, 80, 81
		}, {
			74, 75, 76, 77, 78, 79, 80, 81
		}, {
			72, 73, 74, 81, 80, 79, 80, 81
		}, {
			72, 73, 74, 81, 80, 79, 80, 81
		}
	};

	static {
		// Sizes match the copy loops in loadLabels: 43 labels, 1 banner name, 3 button names and 3
		// tab names.
		labels = new String[43];
		bannerNames = new String[1];
		buttonNames = new String[3];
		tabNames = new String[3];
	}
}
