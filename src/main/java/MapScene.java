/*
 * Runs the title, intro, menu, maze and message screens as per-node state machines over the shared
 * Game cell arrays, which are aliased here as task* fields. Each step method switches on
 * taskStates[node], moves the node on, and often ends with queueDrawNode; the paint methods draw
 * from the same fields. Nodes coordinate through mode bits (setTaskMode and getBits), through the
 * sign bit of taskFlags that stepFade sets, and through hand-offs that change cellType via
 * taskDelays. stepMazeBuild grows a wall maze on mapGrid with pushCell, popCell and carveStep,
 * turns it into blockLayout tiles, and packs its rows into exploredMap, which stepGame reads back
 * for a continued game. resetState must run before drawCell's full repaint, because that repaint
 * reads menuLabels2.
 */
import javax.microedition.lcdui.Image;

final class MapScene extends Game {

    /**
     * Resource lists handed to loadResources: delayFrames by stepIntro state 0, delayShort by its
     * state 34, and delayLong by stepGame and stepMaze state 0. Each list ends with a 0 entry.
     */
    private int[] delayFrames;
    private int[] delayShort;
    private int[] delayLong;
    /**
     * All 24 orderings of the four directions. carveStep picks one row with randomInt(24), so the
     * direction tried first is random and none is favoured.
     */
    private static byte[][] walkTable;
    /**
     * Steps of two grid cells, so a wall head moves between even lattice points and the cell it
     * passes over is the midpoint.
     */
    private static byte[][] dirOffsets;
    /**
     * Filled by resetState from text ids 120..127 and indexed by stage in drawCell. menuItems gets
     * ids 128..131 and supplies the four title menu rows.
     */
    private static String[] menuLabels2;
    private static String[] menuItems;
    /**
     * Three pages of lines for drawTextLines: page 0 is drawn by paintState phase 8, page 1 by
     * phase 24, and page 2 by paintMessage.
     */
    private static String[][] messageTexts;

    // Per-node fields under MapScene's names: the same arrays as Game's cell* fields.
    static int[] taskStates = cellState;
    static int[] taskDelays = cellType;
    static int[] taskSlots = cellGroup;
    static int[] taskFlags = cellBits;
    static int[] taskX = cellX;
    static int[] taskY = cellY;
    static int[] taskW = cellWidth;
    static int[] taskH = cellHeight;
    static int[] taskTimer = cellOffset;
    static int[] taskTick = cellLimit;
    static int[] taskLimit = cellStart;
    static int[] taskCount = cellPtr;
    static int[] taskPhaseCodes = cellOwner;
    static int[] taskExtra = cellMax;
    // MapScene's own per-node fields: the saved options cursor and block weapon id, and the title
    // menu cursor.
    static int[] taskCell = new int[65];
    static int[] taskChoice = new int[65];

    /**
     * Writes the mode bits that another node polls with getBits. stepCountdown and stepTimer set
     * them on their owner, and stepIntro and stepGame wait on them.
     */
    static void setTaskMode(int ref, int value) { setBits(ref, value); }

    static {
        // {0,1,2,3} dir permutations
        walkTable = new byte[][] {
            {0, 1, 2, 3}, {0, 1, 3, 2}, {0, 2, 1, 3}, {0, 2, 3, 1}, {0, 3, 1, 2}, {0, 3, 2, 1},
            {1, 0, 2, 3}, {1, 0, 3, 2}, {1, 2, 0, 3}, {1, 2, 3, 0}, {1, 3, 0, 2}, {1, 3, 2, 0},
            {2, 0, 1, 3}, {2, 0, 3, 1}, {2, 1, 0, 3}, {2, 1, 3, 0}, {2, 3, 0, 1}, {2, 3, 1, 0},
            {3, 0, 1, 2}, {3, 0, 2, 1}, {3, 1, 0, 2}, {3, 1, 2, 0}, {3, 2, 0, 1}, {3, 2, 1, 0}
        };
        // Dir offsets: right(+2x), down(+2y), left(-2x), up(-2y).
        dirOffsets = new byte[][] {
            {2, 0}, {0, 2}, {(byte) (-2), 0}, {0, (byte) (-2)}
        };

        // Sized for the 8 stage labels and 4 menu rows. Only resetState fills them, so the title
        // menu and drawCell(-1) need resetState to have run first.
        menuLabels2 = new String[8];
        menuItems = new String[4];

        messageTexts = new String[][] {
            { "\u8fd9\u662f\u4e0e\u90aa\u6076\u7684\u8f83\u91cf", "", "",
                "\u541e\u566c\u7740\u4eba\u7c7b\u7684\u7075\u9b42", "\u90aa\u6076\u5e76\u5145\u6ee1\u8840\u8165\u7684",
                "[\u9b54\u9f99\u5251]\u56e0\u6b64\u5c31\u8981",
                "\u8bde\u751f\u4e86\u3002\u3002\u3002\u3002\u3002\u3002", "", "\u90a3\u4e9b\u6301\u5251\u8005",
                "\u8981\u4e48\u6210\u4e3a\u795e", "\u8981\u4e48\u6210\u4e3a\u9b54",
                "\u5176\u65e0\u9650\u7684\u80fd\u91cf", "\u80fd\u4f7f\u5929\u4e0b\u4e07\u7269",
                "\u90fd\u6210\u4e3a\u4ec6\u4eba", "", "\u4f46\u662f\uff0c\u8fd9\u66fe\u7ecf",
                "\u88ab\u8bc5\u5492\u7684\u9b54\u9f99\u5251", "\u7531\u4e8e\u88ab\u5929\u795e\u8fc1\u6012",
                "\u800c\u88ab\u5206\u88c2\u4e3a5\u4e2a", "\u5c0f\u578b\u6b66\u5668\u6563\u843d\u4eba\u95f4 " },
            { "\u8d2b\u7a77\u7684\u4e4c\u5362\u5361\u56fd", "\u7531\u4e8e\u53d7\u5230\u9b54\u602a\u7684\u5a01\u80c1",
                "\u800c\u65e5\u76ca\u60f6\u6050\u4e0d\u5b89", "",
                "\u4e3a\u4e86\u5bf9\u6297\u6765\u88ad\u7684\u9b54\u602a",
                "\u4e4c\u5362\u5361\u56fd\u738b\u4e0b\u8fbe\u547d\u4ee4",
                "\u5c06\u4f20\u8bf4\u4e2d\u66fe\u7ecf\u8bb0\u8f7d\u7684",
                "\u9b54\u9f99\u5251\u94f8\u9020\u6240\u9700\u8981\u7684", "\u6b66\u5668\u5206\u522b\u5bfb\u627e",
                "\u51fa\u6765\uff0c\u8fdb\u884c\u91cd\u65b0\u94f8\u9020",
                "\u6253\u9020\u5168\u65b0\u7684\u9b54\u9f99\u5251",
                "\u4ece\u800c\u62b5\u5236\u548c\u94f2\u9664\u5165\u4fb5",
                "\u7684\u5996\u9b54\u9b3c\u602a\uff0c\u4e3a\u4e86\u7ef4\u62a4",
                "\u56fd\u5bb6\u7684\u5c0a\u4e25\u4e16\u754c\u7684\u548c\u5e73", "\u4e4c\u5362\u5361\u56fd\u738b\u5c06",
                "\u53f2\u4e66\u4e0a\u66fe\u7ecf\u8bb0\u8f7d\u7684", "\u6b66\u5668\u88c5\u5907\u624b\u518c\u4eb2\u624b",
                "\u4ea4\u7ed9\u4e863\u4e2a\u52c7\u6562\u7684\u4eba", "\u4ed6\u4eec3\u4e2a\u5206\u522b\u662f",
                "\u5251\u672f\u9ad8\u660e\u7684\u5e93\u6717\u8328", "\u9b54\u6cd5\u9ad8\u660e\u7684\u53ef\u8389",
                "\u683c\u6597\u9ad8\u660e\u7684\u6ce2\u6ce2\u529b", "\u4e00\u573a\u7d27\u5f20\u523a\u6fc0",
                "\u5145\u6ee1\u90aa\u6076\u800c\u6050\u6016\u7684", "\u6e38\u620f\u5373\u5c06\u5f00\u59cb\u4e86." },
            { "\u53d6\u56de\u9b54\u9f99\u5251\u7684", "\u5e93\u6717\u8328\u7b49", "",
                "\u4e4c\u5362\u5361\u7684\u56fd\u6c11",
                "\u4e0d\u4f1a\u4f9d\u8d56\u4e8e\u9b54\u9f99\u5251\u7684\u529b\u91cf",
                "\u4ed6\u4eec\u8ba4\u4e3a\u7528\u81ea\u5df1\u7684\u52aa\u529b", "\u6765\u5b88\u536b\u56fd\u5bb6",
                "\u662f\u5f88\u91cd\u8981\u7684", "\u5bf9\u6b64\u4ed6\u4eec\u5f88\u81ea\u8d1f", "", "",
                "\u540e\u6765\u9b54\u9f99\u5251", "", "\u5c31\u88ab\u85cf\u5230\u4e86\u4e4c\u5362\u5361\u56fd\u7684",
                "", "\u67d0\u4e2a\u5730\u65b9", "", "End..." } };
    }

    /**
     * Only the resource lists are per instance; the tables above are static and are built once by
     * the static block.
     */
    MapScene() {
        delayFrames = new int[] {0x1000, 0x2000, 0x3000, 0x4000, 0x5000, 0};
        delayShort = new int[] {0x97, 0};
        delayLong = new int[] {0x196, 0x28f, 0x398, 0x495, 0x694, 0};
        (new int[2])[0] = 0x196;
    }

    /**
     * Loads the menu texts from TextTable, resets stepIndex and every node with clearAll, sets
     * screenMode 4, and then calls allocLink(4, 0).
     */
    static void resetState() {
        for (int textId = 120; textId < 128; ++textId) {
            menuLabels2[textId - 120] = TextTable.getPrimary(textId);
        }

        for (int textId = 128; textId < 132; ++textId) {
            menuItems[textId - 128] = TextTable.getPrimary(textId);
        }

        stepIndex = 0;
        clearAll();
        screenMode = 4;
        allocLink(4, 0);
    }

    /**
     * Intro and loading state machine. States 0 and 1 break out of the switch into the
     * table-building code, which waits until screenBuf is null. After loadRecords, if flag is not
     * 4, states 32 and 33 run one save round per value of loadTotal up to loadProgress, raising
     * flag each time. For example, flag 1 gives rounds at loadTotal 1, 2 and 3 and ends with flag
     * 4. States 34 and 35 then load delayShort and hand the node on as cellType 8.
     */
    final void stepIntro(int task) {
        switch (taskStates[task]) {
            case 0:
                loadResources(delayFrames);
                taskStates[task]++;
                break;
            case 1:
                break;
            // Reached after the tables are built; the node moves on to state 32 the next frame.
            case 16:
                taskStates[task] = 32;
                return;
            case 24:
            case 25:
            case 32: {
                // The new node keeps this node as owner in taskSlots and the round number in
                // taskCell. The mode bits are cleared so that state 33 waits for a fresh non-zero
                // value, such as the setTaskMode(owner, 1) that stepCountdown writes.
                int slot = allocLink(40, 4);
                taskSlots[slot] = task;
                taskCell[slot] = loadTotal;
                setTaskMode(task, 0);
                taskStates[task]++;
            }
            // fall through
            case 33:
                // Right after state 32 this check fails, because the bits were just cleared, so
                // the node returns here and polls each frame.
                if (getBits(task) == 0) {
                    return;
                }
                ++flag;
                saveRecords();
                // Goes back to state 32 for another round until loadTotal reaches loadProgress,
                // which the table code set to 4.
                if (++loadTotal < loadProgress) {
                    taskStates[task] = 32;
                    return;
                }
                taskStates[task]++;
                // fall through
            case 34:
                loadResources(delayShort);
                taskStates[task]++;
                return;
            case 35:
                // Waits for the delayShort load to finish, then the node becomes cellType 8 at
                // state 0.
                if (screenBuf != null) {
                    return;
                }
                taskDelays[task] = 8;
                taskStates[task] = 0;
                return;
            case 127:
            default:
                return;
        }

        // resource data is loaded: build the entry offset tables
        if (screenBuf != null) {
            return;
        }
        // Each stored pointer is an entry's start offset plus 4, found by walking the entries with
        // nextEntry.
        textBase = Game.readScriptShort(0);
        int offset = 0;
        for (int i = 0; i < 6; ++i) {
            mapOffsets[i] = (short) (offset + 4);
            offset = nextEntry(offset);
        }

        // skipEntries gets 6 and then 24, the counts of entries already indexed by the earlier
        // loops (6, then 6+18); each walk starts from offset 0.
        offset = skipEntries(0, 6);
        for (int i = 0; i < 18; ++i) {
            spriteData[i] = (short) (offset + 4);
            offset = nextEntry(offset);
        }

        offset = skipEntries(0, 24);
        for (int i = 0; i < 111; ++i) {
            animations[i] = (short) (offset + 4);
            offset = nextEntry(offset);
        }

        // hasRecords is expected to be true here; otherwise showError is called before
        // loadRecords.
        if (!hasRecords()) {
            GameScreen.showError("in seqetc", null);
        }

        loadRecords();
        // When flag is already 4, the save rounds are skipped and the node goes straight to
        // loading delayShort.
        if (flag == 4) {
            taskStates[task] = 34;
            return;
        }
        loadProgress = 4;
        loadTotal = flag;
        screenMode = 5;
        setRedraw(1);
        taskTick[task] = 5;
        taskStates[task] = 16;
    }

    /**
     * Serves a node allocated by another node. States 0 and 8 break out to the finish code on the
     * same frame, which sets the owner's mode bits (taskSlots) to 1 and frees this node. State 16
     * first counts taskTimer down to 0, then finishes on the next frame through state 8.
     */
    static void stepCountdown(int task) {
        switch (taskStates[task]) {
            case 0:
                taskCount[task] = 0;
                taskStates[task] = 8;
                break;
            case 8:
                break;
            case 16:
                if (--taskTimer[task] > 0) {
                    return;
                }
                taskStates[task] = 8;
                return;
            case 127:
            default:
                return;
        }

        taskTick[task] = 0;
        setTaskMode(taskSlots[task], 1);
        freeLink(task);
    }

    /**
     * Title scene state machine. States 0..4 load, restore settings and start the intro text page
     * (state 8). State 9 builds the menu, 16 reads menu input, and 17 blinks the chosen row and
     * branches. States 24..26 show the story page and fade. States 32 and 64 prepare a new or
     * continued game and hand the node on as cellType 48. States 18 and 40 return to the intro.
     * Paths that leave through break run queue a draw; paths that return do not.
     */
    final void stepGame(int task) {
        run: {
            switch (taskStates[task]) {
                case 0:
                    taskPhaseCodes[task] = 0;
                    taskCell[task] = 0;
                    clearImages();
                    screenMode = 0;
                    loadResources(delayLong);
                    taskStates[task]++;
                    // fall through
                case 1:
                    // Waits until loadResources has cleared screenBuf.
                    if (screenBuf != null) {
                        return;
                    }
                    canvas.flush();
                    loadRecords();
                    applySettings();
                    // fall through
                case 4:
                    // State 4 is also the re-entry point from states 18 and 40. taskTick 120 and
                    // taskLimit 240 are the bounds that state 8 compares.
                    clearAll();
                    freeSlots(1);
                    taskTimer[task] = 0;
                    taskCount[task] = 0;
                    taskTick[task] = 120;
                    taskLimit[task] = 240;
                    playMusic(10, 0);
                    canvas.showPage(commands[0], commands[1]);
                    taskStates[task] = 8;
                    taskPhaseCodes[task] = 8;
                    // fall through
                case 8:
                    // When paused is set from outside, the node jumps straight to the menu.
                    // Otherwise the page ends on a key in mask 0x30020, or once taskTick reaches
                    // taskLimit. Meanwhile taskTimer counts frames for the header ramp in
                    // paintState.
                    if (paused) {
                        ++taskStates[task];
                        paused = false;
                    } else {
                        canvas.showPage(commands[12], commands[0]);
                        if (taskLimit[task] <= taskTick[task] || (pressedKeys & 0x30020) != 0) {
                            playMusic(-1, 0);
                            ++taskStates[task];
                            return;
                        }
                        ++taskTimer[task];
                    }
                    break run;
                case 9: {
                    // The cursor starts at the value of sound, so it lands on row 1 when sound is
                    // 1 and on row 0 when it is 0. taskCount 375 is the idle countdown. taskTick 1
                    // keeps the cursor box lit, because paintState draws the box only on odd
                    // taskTick.
                    taskChoice[task] = sound;
                    taskCount[task] = 375;
                    taskTick[task] = 1;
                    startMusic(11, 0);
                    canvas.showPage(commands[4], commands[1]);
                    clearAll();
                    fillScreen(0);
                    int color = 15058780;
                    bufferGraphics.setColor(color);
                    bufferGraphics.fillRect(0, 144, 240, 96);
                    // fade the band edges: each line darkens every channel by 1/16
                    for (int line = 0; line < 30; line++) {
                        // A channel of 255 becomes 239, then 224, and so on. The upper gradient
                        // climbs from y 145 to y 116 and the lower one runs down from y 216; both
                        // start inside the filled band.
                        color = ((color >> 16) * 15 / 16 << 16)
                                + ((color >> 8 & 0xff) * 15 / 16 << 8) + (color & 0xff) * 15 / 16;
                        bufferGraphics.setColor(color);
                        bufferGraphics.drawLine(0, 145 - line, 239, 145 - line);
                        bufferGraphics.drawLine(0, line + 216, 239, line + 216);
                    }
                    screenMode = 1;
                    // With sound 0, both flags words are reset and only bits 1, 2 and 3 of
                    // flags[0] are set. counts then gets a copy of both words, and stepRevealBlock
                    // treats each set bit of counts as a block to show.
                    if (sound == 0) {
                        for (int i = 0; i < 2; i++) {
                            flags[i] = 0;
                        }
                        for (int i = 1; i < 4; i++) {
                            flags[0] |= 1 << i % 32;
                        }
                    }
                    for (int i = 0; i < 2; i++) {
                        counts[i] = flags[i];
                    }
                    for (int i = 0; i < 16; i++) {
                        // Sixteen nodes are allocated with owner reference task + 1572864.
                        // drawBlock reads that reference from taskSlots, and paintState tests bit
                        // 8 of the same reference.
                        int slot = allocLink(12, 6);
                        taskSlots[slot] = task + 1572864;
                    }
                    setTaskMode(task + 1572864, 1);
                    taskStates[task] = 16;
                    taskPhaseCodes[task] = 16;
                    break;
                }
                case 16:
                    break;
                case 17:
                    // taskTick counts on from 1, so the cursor box blinks every frame. After nine
                    // steps the choice is acted on: 0 goes to the story page, 1 to state 32, and 3
                    // ends the MIDlet. Any other value opens the selector at the saved options
                    // cursor taskCell.
                    if (++taskTick[task] > 9) {
                        switch (taskChoice[task]) {
                            case 0:
                                taskStates[task] = 24;
                                freeSlots(1);
                                return;
                            case 1:
                                taskStates[task] = 32;
                                freeSlots(1);
                                return;
                            case 3:
                                GameScreen.getMidlet().notifyDestroyed();
                                return;
                            default:
                                playMusic(-1, 0);
                                taskExtra[task] = 0;
                                openSelector(0, taskCell[task], 0, task);
                                canvas.showPage(commands[4], commands[3]);
                                taskStates[task] = 40;
                                taskPhaseCodes[task] = 40;
                                break;
                        }
                    }
                    break run;
                case 18:
                    // Waits for the sign bit of taskFlags, which stepFade sets on its owner node,
                    // then replays the intro from state 4.
                    if (taskFlags[task] < 0) {
                        screenMode = 0;
                        freeSlots(1);
                        taskPhaseCodes[task] = 0;
                        taskStates[task] = 4;
                        return;
                    }
                    break run;
                // Story page. taskX..taskH are zeroed because paintState phase 24 uses them as
                // growth counters for its four pieces.
                case 24:
                    freeSlots(1);
                    screenMode = 0;
                    taskPhaseCodes[task] = 24;
                    taskTimer[task] = 0;
                    taskCount[task] = 0;
                    taskTick[task] = 120;
                    taskLimit[task] = 240;
                    taskX[task] = 0;
                    taskY[task] = 0;
                    taskW[task] = 0;
                    taskH[task] = 0;
                    playMusic(10, 0);
                    canvas.showPage(commands[0], commands[1]);
                    ++taskStates[task];
                    // fall through
                case 25:
                    canvas.showPage(commands[12], commands[0]);
                    // Same exit rule as state 8, but here the page ends with a fade, and state 26
                    // waits for it before moving to state 32.
                    if (taskLimit[task] > taskTick[task] && (pressedKeys & 0x30020) == 0) {
                        ++taskTimer[task];
                        break run;
                    }
                    playMusic(-1, 0);
                    startFade(task, 1);
                    ++taskStates[task];
                    break run;
                case 26:
                    if (taskFlags[task] < 0) {
                        taskStates[task] = 32;
                        return;
                    }
                    break run;
                case 32:
                    freeSlots(1);
                    screenMode = 0;
                    canvas.showPage(commands[0], commands[1]);
                    taskStates[task] = 64;
                    return;
                case 40:
                    // Bit 4 of this node's mode bits ends the options selector; the settings are
                    // then saved and the intro restarts.
                    if ((getBits(task) & 4) != 0) {
                        saveRecords();
                        taskStates[task] = 4;
                        return;
                    }
                    break run;
                case 64:
                    // Choice 0 starts a new game: items, flags and weaponIds are cleared, the
                    // player is placed at 192,224 facing 2, weapon 0 is loaded and three weapons
                    // are equipped. Setting sound to 1 is what later lets menu row 1 be chosen.
                    if (taskChoice[task] == 0) {
                        for (int i = 0; i < 8; ++i) {
                            items[i] = 0;
                        }

                        for (int i = 0; i < 2; ++i) {
                            flags[i] = 0;
                        }

                        stage = 0;
                        room = 0;
                        playerX = 192;
                        moveTargetX = 192;
                        playerY = 224;
                        moveTargetY = 224;
                        facing = 2;
                        savedX = playerX;
                        savedY = playerY;
                        savedFacing = 2;
                        money = 20;
                        steps = 5;
                        for (int i = 0; i < 3; ++i) {
                            rankExp[i] = 0;
                            rankLevel[i] = 1;
                        }

                        for (int i = 0; i < 48; ++i) {
                            weaponIds[i] = -1;
                        }

                        weaponIds[0] = 0;
                        loadWeaponStats(0, true);
                        for (int i = 0; i < 3; ++i) {
                            equipped[i] = addWeapon(i + 1);
                        }

                        sound = 1;
                    } else {
                        // Any other choice continues a game: stats for all 48 weapon slots are
                        // loaded and the goal cell is restored.
                        for (int i = 0; i < 48; ++i) {
                            loadWeaponStats(i, false);
                        }

                        // Restores the goal grid coordinates packed into exploredMap by
                        // stepMazeBuild state 5.
                        goalCol = exploredMap[2][0] >> 21;
                        // The row masks use bits 0..16, so shifting by 21 keeps only the goal
                        // value that was added on top.
                        goalRow = exploredMap[3][0] >> 21;
                    }

                    for (int i = 0; i < 3; ++i) {
                        heroElements[i] = levelTables[i][0];
                        updateRank(i);
                    }

                    pendingText = -1;
                    // The node becomes cellType 48 at state 0, the same hand-off that stepMaze and
                    // stepMazeBuild make.
                    taskDelays[task] = 48;
                    taskStates[task] = 0;
                    return;
                default:
                    break run;
            }

            // title menu input
            if ((pressedKeys & 0x30020) != 0 && (taskChoice[task] != 1 || sound != 0)) {
                if (taskChoice[task] < 2) {
                    playMusic(-1, 0);
                }

                playEffect(0);
                taskStates[task]++;
                break run;
            }

            // The up and down masks move the cursor with wrap-around over the four rows; for
            // example, up from row 0 gives row 3.
            if ((pressedKeys & 0x1004) != 0 && --taskChoice[task] < 0) {
                taskChoice[task] = 3;
            }

            if ((pressedKeys & 0x8100) != 0 && ++taskChoice[task] > 3) {
                taskChoice[task] = 0;
            }

            // Counts down only while in state 16. When the 375 frames run out, the menu fades and
            // state 18 (16 + 2) waits to replay the intro.
            if (--taskCount[task] == 0) {
                playMusic(-1, 0);
                startFade(task, 1);
                taskStates[task] += 2;
            }
        }

        // Reached by every path that leaves through break run or through the switch's break.
        queueDrawNode(task, 5, 0, 8);
    }

    /**
     * Chooses the picture from taskPhaseCodes rather than taskStates, so one phase covers several
     * states. For example, phase 16 serves states 16 to 18, and phase 40 serves the selector.
     */
    final void paintState(int task) {
        switch (taskPhaseCodes[task]) {
            case 8: {
                // The header opens from its middle row over 12 frames. At taskTimer 6, grow is 20,
                // so a 40-pixel-high slice is drawn centred on y 40.
                int grow = scaleAnim(taskTimer[task], 40);
                drawClipped(images[1], 96, 40 - grow, 0, 168 - grow, 48, grow << 1);
                Game.drawTextLines(task, messageTexts[0]);
                return;
            }
            case 16:
            case 40: {
                // Bit 8 of the owner reference's mode bits hides the logo. The sign bit of
                // items[7] chooses which of the two logo images is used.
                if ((getBits(task + 1572864) & 8) == 0) {
                    if ((items[7] & 0x80000000) != 0) {
                        drawClipped(images[4], 24, 8, 0, 0, 192, 96);
                    } else {
                        drawClipped(images[3], 8, 8, 0, 0, 224, 100);
                    }
                }

                graphics.setClip(0, 0, 240, 240);
                // In state 40 only the logo is drawn; the menu rows are left out.
                if (taskStates[task] == 40) {
                    return;
                }

                // A worked layout with charWidth 12 and rowHeight 12: boxW is 88, boxX 76, rowStep
                // 16 and menuTop 240 - 64 - 8 = 168, so row 2 sits at y 200.
                int boxW = charWidth * 7 + 4;
                int boxX = (240 - boxW) / 2;
                int menuTop = 240 - ((rowHeight + 4) << 2) - 8;
                int rowStep = rowHeight + 4;
                int boxY = menuTop + taskChoice[task] * rowStep;
                // The highlight box is drawn only on odd taskTick, so it is steady in state 16 and
                // blinks in state 17.
                if ((taskTick[task] & 1) != 0) {
                    graphics.setColor(24624);
                    graphics.fillRect(boxX, boxY, boxW, rowStep);
                    graphics.setColor(0);
                    graphics.drawRect(boxX - 1, boxY - 1, boxW + 1, rowStep + 1);
                    graphics.setColor(16776960);
                    graphics.drawRoundRect(boxX - 2, boxY - 2, boxW + 3, rowStep + 3, 4, 4);
                }

                drawClipped(images[0], boxX - 16, boxY - 8, 160, 0, 16, 16);
                graphics.setClip(0, 0, 240, 240);
                int textX = 120;
                // Anchor 17 is HCENTER|TOP, so the rows are centred on x 120 and vertically
                // centred within their row step.
                int textY = menuTop + (2 + rowHeight / 2 - lineHeight / 2);
                // first pass draws the black shadow one pixel down-right, second the white text
                ++textX;
                ++textY;
                graphics.setColor(0);
                for (int pass = 0; pass < 2; ++pass) {
                    graphics.drawString(menuItems[0], textX, textY, 17);
                    graphics.drawString(menuItems[2], textX, textY + (rowStep << 1), 17);
                    graphics.drawString(menuItems[3], textX, textY + rowStep * 3, 17);
                    // Row 1 is drawn last in each pass, so its grey colour does not carry into the
                    // other rows of the white pass.
                    if (pass == 1 && sound == 0) {
                        graphics.setColor(8421504);
                    }

                    graphics.drawString(menuItems[1], textX, textY + rowStep, 17);
                    graphics.setColor(16777215);
                    --textX;
                    --textY;
                }

                return;
            }
            case 24: {
                // The top image is drawn as two 160-wide halves at x 0 and x 160, opening over 12
                // frames to 32 rows. Each further piece starts growing once taskCount passes 0, 1,
                // 2 and 3. taskX..taskH are incremented here, so painting itself drives those
                // animations.
                int grow = scaleAnim(taskTimer[task], 16);

                drawClipped(images[1], 0, 8 - grow, 0, 48 - grow, 160, grow << 1);
                drawClipped(images[1], 160, 8 - grow, 0, 48 - grow, 160, grow << 1);
                if (taskCount[task] > 0) {
                    int height = scaleAnim(++taskX[task], 48);
                    drawClipped(images[2], 104, 72 - height, 64, 144 - height, 32, height);
                }

                if (taskCount[task] > 1) {
                    int height = scaleAnim(++taskY[task], 48);
                    drawClipped(images[2], 104, 72, 0, 0, 32, height);
                }

                if (taskCount[task] > 2) {
                    int height = scaleAnim(++taskW[task], 48);
                    drawClipped(images[2], 56, 72, 0, 96, 32, height);
                }

                if (taskCount[task] > 3) {
                    int height = scaleAnim(++taskH[task], 48);
                    drawClipped(images[2], 152, 72, 32, 96, 32, height);
                }

                Game.drawTextLines(task, messageTexts[1]);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Linear ramp over 12 ticks, then held at max. For example, scaleAnim(6, 48) is 24, and any
     * tick of 12 or more gives 48.
     */
    private static int scaleAnim(int tick, int max) {
        return tick < 12 ? max * tick / 12 : max;
    }

    /**
     * Picks a block whose bit is set in counts and clears that bit while the block flies, so a
     * block in flight is not picked again; the bit is restored when the block leaves the band. The
     * first flight starts anywhere in y 144..239, and later ones enter from y 112 going down or
     * from y 250 going up. Positions are 8.8 fixed point.
     */
    static void stepRevealBlock(int task) {
        switch (taskStates[task]) {
            case 0:
                taskCell[task] = 1;
                // fall through
            case 1: {
                int word;
                // The node frees itself when both words of counts are 0.
                for (word = 0; word < 2 && counts[word] == 0; word++) {
                }
                if (word == 2) {
                    freeLink(task);
                    return;
                }

                // pick a random block among those whose bit is still set
                int block = taskCell[task];
                // Walks forward over 1 to 51 still-set bits, wrapping from 51 back to 1, so it always
                // stops on a set bit. Blocks are numbered 1..51 in the two words of counts.
                int skip = randomInt(51) + 1;
                while (skip != 0) {
                    if (++block == 52) {
                        block = 1;
                    }

                    if ((counts[block / 32] & 1 << (block & 0x1f)) != 0) {
                        --skip;
                    }
                }

                taskCell[task] = block;
                counts[block / 32] ^= 1 << (block & 0x1f);
                // x is 8r + 12 pixels for r in 0..27, so 12..228. The speed (4..15) << 7 is 2 to
                // 7.5 pixels a frame, negated half the time so the block moves up.
                taskX[task] = (randomInt(28) << 3) + 4 + 8 << 8;
                taskH[task] = randomInt(12) + 4 << 7;
                if ((randomInt(4) & 1) != 0) {
                    taskH[task] = -taskH[task];
                }

                if (taskStates[task] == 0) {
                    taskY[task] = randomInt(96) + 144 << 8;
                } else if (taskH[task] > 0) {
                    // 28672 is 112 << 8 and 64000 is 250 << 8; the exit test below uses 112 << 8
                    // and 245 << 8 (62720).
                    taskY[task] = 28672;
                } else {
                    taskY[task] = 64000;
                }

                taskStates[task] = 2;
            }
            // fall through
            case 2:
                taskY[task] += taskH[task];
                // Blocks moving down stop at y 245 and blocks moving up stop at y 112. The bit
                // goes back into counts, and state 1 picks again on the next frame.
                if (taskH[task] > 0 ? taskY[task] >= 62720 : taskY[task] <= 28672) {
                    counts[taskCell[task] / 32] |= 1 << (taskCell[task] & 0x1f);
                    taskStates[task] = 1;
                    return;
                }
                break;
            default:
                break;
        }

        queueDrawNode(task, 6, 0, 12);
    }

    /**
     * Nothing is drawn while the owner reference in taskSlots has bit 8 of its mode bits set.
     */
    static void drawBlock(int task) {
        if ((getBits(taskSlots[task]) & 8) != 0) {
            return;
        }
        // Each block's record in weaponData is 27 values long, with x, y, w, h starting at offset
        // 20. They are doubled and drawn centred on the block position.
        int entry = taskCell[task] * 27 + 19 + 1;
        // Positions are 8.8 fixed point, so shifting right by 8 gives pixels.
        int centerX = taskX[task] >> 8;
        int centerY = taskY[task] >> 8;
        int width = weaponData[entry + 2] << 1;
        int height = weaponData[entry + 3] << 1;
        drawClippedTo(images[6], centerX - width / 2, centerY - height / 2, weaponData[entry] << 1,
                weaponData[entry + 1] << 1, width, height, graphics, 0, 144, 240, 218);
    }

    /**
     * Loads delayLong, then shows a page with music. In state 2, each frame calls advanceTick
     * once, or three times while a key in 0x70021 is held in prevKeys. The page ends when taskTick
     * is no longer below taskLimit, and the node becomes cellType 48 at state 0. Draws are queued
     * only from state 2 and from unlisted states.
     */
    final void stepMaze(int task) {
        switch (taskStates[task]) {
            case 0:
                loadResources(delayLong);
                ++taskStates[task];
                // fall through
            case 1:
                if (screenBuf != null) {
                    return;
                }
                canvas.flush();
                clearAll();
                canvas.showPage(commands[0], commands[1]);
                taskTimer[task] = 0;
                taskCount[task] = 0;
                taskTick[task] = 120;
                taskLimit[task] = 240;
                // taskX 0 tells paintMessage that its image has not started yet.
                taskX[task] = 0;
                startMusic(15, 0);
                ++taskStates[task];
                return;
            case 2:
                if (taskLimit[task] <= taskTick[task]) {
                    playMusic(-1, 0);
                    taskDelays[task] = 48;
                    taskStates[task] = 0;
                    return;
                }
                advanceTick(task);
                if ((prevKeys & 0x70021) != 0) {
                    advanceTick(task);
                    advanceTick(task);
                }
                // fall through
            default:
                queueDrawNode(task, 4, 0, 16);
        }
    }

    /**
     * taskTimer counts on every call. taskTick counts down only once taskCount is 2 or more, and
     * stops at 0.
     */
    private static final void advanceTick(int task) {
        ++taskTimer[task];
        if (taskCount[task] >= 2 && taskTick[task] > 0) {
            --taskTick[task];
        }
    }

    /**
     * taskX latches taskTimer on the first paint where taskCount is above 0. From then on, the
     * image opens over 12 ticks, stays for 176, closes over 12 and is hidden after 200. For
     * example, elapsed 194 gives half = 24 - 24*6/12 = 12, a 24-row slice centred on y 60.
     */
    static void paintMessage(int task) {
        if (taskX[task] == 0) {
            if (taskCount[task] > 0) {
                taskX[task] = taskTimer[task];
            }
        } else {
            int elapsed = taskTimer[task] - taskX[task];
            int half;
            if (elapsed < 12) {
                half = elapsed * 24 / 12;
            } else if (elapsed < 188) {
                half = 24;
            } else if (elapsed < 200) {
                half = 24 - 24 * (elapsed - 188) / 12;
            } else {
                half = -1;
            }

            if (half > 0) {
                drawClipped(images[1], 96, 60 - half, 48, 152 - half, 48, half << 1);
            }
        }

        Game.drawTextLines(task, messageTexts[2]);
    }

    /**
     * Builds a maze by growing walls inward from the border. States 1 and 2 animate one step per
     * frame, and a key finishes the maze at once through state 4. State 5 turns the grid into
     * tiles and places the marks, state 6 holds the picture for up to 62 frames, and state 127
     * places the player. Room 5 skips generation and uses a fixed corridor.
     */
    final void stepMazeBuild(int task) {
        switch (taskStates[task]) {
            case 0:
                clearAll();
                fillScreen(0);
                freeSlots(1);
                // Every tile gets all four wall bits (15). Rows 1, 2 and 3 of column 1 then form a
                // vertical corridor: 11 lacks the down wall, 10 lacks both up and down, and 14
                // lacks the up wall. The start goes on row 3 and the goal on row 1.
                if (room == 5) {
                    // fixed layout instead of a generated maze
                    for (int row = 0; row < 8; ++row) {
                        for (int col = 0; col < 8; ++col) {
                            blockLayout[row][col] = 15;
                        }
                    }

                    blockLayout[1][1] = 11;
                    blockLayout[2][1] = 10;
                    blockLayout[3][1] = 14;
                    blockLayout[3][1] |= 0x10;
                    mazeStartX = 192;
                    mazeStartY = 464;
                    blockLayout[1][1] |= 0x20;
                    mazeGoalX = 192;
                    mazeGoalY = 208;
                    // 64 and 80 are the centre of tile (0,0) by the same formula as
                    // mazeStartX/mazeStartY, so all 16 marks sit there.
                    for (int i = 0; i < 16; ++i) {
                        treasureX[i] = 64;
                        treasureY[i] = 80;
                    }

                    taskStates[task] = 127;
                    return;
                }

                // Rows and columns 0..2 and 18..20 stay wall (1), while 3..17 are cleared. Wall
                // heads sit on even coordinates and rooms on odd ones.
                for (int row = 0; row < 21; ++row) {
                    for (int col = 0; col < 21; ++col) {
                        mapGrid[row][col] = 1;
                    }
                }

                for (int row = 3; row < 18; ++row) {
                    for (int col = 3; col < 18; ++col) {
                        mapGrid[row][col] = 0;
                    }
                }

                stackSize = 0;

                // Seeds are every even cell from 4 to 16 along the four border lines, 28 in all;
                // each one can grow a wall inward.
                for (int i = 4; i < 18; i += 2) {
                    pushCell(i, 2);
                    pushCell(i, 18);
                }

                for (int i = 4; i < 18; i += 2) {
                    pushCell(2, i);
                    pushCell(18, i);
                }

                // -1 marks the start and goal as not yet placed. drawCell(-1) then paints the
                // whole grid, the frame and the captions.
                startCol = -1;
                startRow = -1;
                goalCol = -1;
                goalRow = -1;
                screenMode = 1;
                drawCell(-1, 0);
                ++taskStates[task];
                return;
            case 1:
                // A key in 0x30020 skips the animation, and state 4 grows all remaining walls at
                // once.
                if ((pressedKeys & 0x30020) != 0) {
                    taskStates[task] = 4;
                    return;
                }

                // Pops random heads until one has an empty cell two steps away. Heads with none
                // are dropped: cells only ever fill, so such a head could never grow later.
                while (taskStates[task] == 1) {
                    if (!popCell()) {
                        taskStates[task] = 5;
                        return;
                    }

                    for (int dir = 0; dir < 4; ++dir) {
                        int x = headCol + dirOffsets[dir][0];
                        int y = headRow + dirOffsets[dir][1];
                        if (mapGrid[y][x] == 0) {
                            taskStates[task] = 2;
                            break;
                        }
                    }
                }
                return;
            case 2:
                if ((pressedKeys & 0x30020) != 0) {
                    // Finishes the wall in progress before state 4 handles the rest of the stack.
                    while (!carveStep()) {
                    }
                    taskStates[task] = 4;
                    return;
                }

                // Grows one step per frame; at a dead end the node goes back to picking a head.
                if (carveStep()) {
                    taskStates[task] = 1;
                    return;
                }
                break;
            case 4:
                while (popCell()) {
                    while (!carveStep()) {
                    }
                }
                taskStates[task] = 5;
                return;
            case 5: {
                // encode the carved grid as 8x8 tiles, one wall bit per side
                for (int row = 0; row < 8; ++row) {
                    for (int col = 0; col < 8; ++col) {
                        // Tile (col, row) is grid cell (2col+3, 2row+3), and its four neighbours
                        // are the wall cells. The wall bits are 1 up, 2 right, 4 down and 8 left.
                        int gridX = (col << 1) + 3;
                        int gridY = (row << 1) + 3;
                        int walls = 0;
                        if (mapGrid[gridY - 1][gridX] > 0) {
                            walls = 1;
                        }

                        if (mapGrid[gridY][gridX + 1] > 0) {
                            walls |= 2;
                        }

                        if (mapGrid[gridY + 1][gridX] > 0) {
                            walls |= 4;
                        }

                        if (mapGrid[gridY][gridX - 1] > 0) {
                            walls |= 8;
                        }

                        blockLayout[row][col] = (short) walls;
                    }
                }

                // The start, the goal and 16 treasures are placed through pickFreeCell, which
                // skips tiles with any bit above the wall bits. All 18 therefore land on different
                // tiles: 0x10 marks the start, 0x20 the goal and 0x40 a treasure.
                int cell = pickFreeCell(randomInt(64));
                int cellX = cell >> 16;
                int cellY = cell & 0xffff;
                blockLayout[cellY][cellX] |= 0x10;
                // Tile centre in eighth-pixel units, with y shifted 2 px down, e.g. cellX 1, cellY
                // 3 gives mazeStartX (16+8)*8 = 192 and mazeStartY (48+10)*8 = 464.
                mazeStartX = (cellX << 4) + 8 << 3;
                mazeStartY = (cellY << 4) + 8 + 2 << 3;
                // startCol/startRow and goalCol/goalRow hold the grid coordinates of the two marked
                // tiles (2*cell + 3). drawCell(-2) uses them.
                startCol = (cellX << 1) + 3;
                startRow = (cellY << 1) + 3;
                cell = pickFreeCell(randomInt(64));
                cellX = cell >> 16;
                cellY = cell & 0xffff;
                blockLayout[cellY][cellX] |= 0x20;
                mazeGoalX = (cellX << 4) + 8 << 3;
                mazeGoalY = (cellY << 4) + 8 + 2 << 3;
                goalCol = (cellX << 1) + 3;
                goalRow = (cellY << 1) + 3;
                drawCell(-2, 0);

                for (int i = 0; i < 16; ++i) {
                    cell = pickFreeCell(randomInt(64));
                    cellX = cell >> 16;
                    cellY = cell & 0xffff;
                    blockLayout[cellY][cellX] |= 0x40;
                    treasureX[i] = (short) ((cellX << 4) + 8 << 3);
                    treasureY[i] = (short) ((cellY << 4) + 8 + 2 << 3);
                }

                // pack each grid row into a bit mask
                for (int row = 2; row < 19; ++row) {
                    int bits = 0;
                    // Scanning from column 18 down puts column 2 in bit 0 and column 18 in bit 16.
                    // For example, a row with only columns 2 and 3 filled gives 3.
                    for (int col = 18; col >= 2; --col) {
                        bits = bits << 1 | (mapGrid[row][col] > 0 ? 1 : 0);
                    }

                    exploredMap[row][0] = bits;
                }

                // goalCol and goalRow are at most 17 and sit from bit 21 up, clear of the 17 mask
                // bits. stepGame state 64 shifts them back out for a continued game.
                exploredMap[2][0] += goalCol << 21;
                exploredMap[3][0] += goalRow << 21;
                taskTimer[task] = 62;
                taskStates[task] = 6;
                return;
            }
            case 6:
                // Holds the finished maze for about 62 frames, or moves on at once when a key in
                // 0x30020 is pressed.
                if ((pressedKeys & 0x30020) == 0 && --taskTimer[task] != 0) {
                    break;
                }

                taskStates[task] = 127;
                return;
            case 127:
                // objKind is terminated by -1. Entries equal to 2 clear bit objOffFlag of items
                // before the level ends.
                for (int i = 0; objKind[i] != -1; ++i) {
                    if (objKind[i] == 2 && objOffFlag[i] >= 0) {
                        items[objOffFlag[i] / 32] &= ~(1 << objOffFlag[i] % 32);
                    }
                }

                // Both the generated maze and room 5 end here. The player starts on the start tile
                // facing 2, and the node becomes cellType 48 at state 0.
                playerX = mazeStartX;
                playerY = mazeStartY;
                facing = 2;
                clearAll();
                taskDelays[task] = 48;
                taskStates[task] = 0;
                return;
            default:
                break;
        }
    }

    /**
     * exploredMap serves as a stack of (x, y) pairs here, with stackSize as its size. State 5 later
     * reuses its rows for the row masks, once the stack is empty.
     */
    private static final void pushCell(int x, int y) {
        exploredMap[stackSize][0] = x;
        exploredMap[stackSize++][1] = y;
    }

    /**
     * Removes a random entry by moving the last entry into its slot, so the order is not
     * preserved. Returns false only when the stack is empty, leaving headCol and headRow unchanged.
     */
    private static final boolean popCell() {
        if (stackSize == 0) {
            return false;
        }
        int index;
        // With one entry left, the index is set to 0 directly, which keeps randomInt's argument
        // positive; copying the last entry into the taken slot then changes nothing.
        if (--stackSize > 0) {
            index = randomInt(stackSize);
        } else {
            index = 0;
        }

        headCol = exploredMap[index][0];
        headRow = exploredMap[index][1];
        exploredMap[index][0] = exploredMap[stackSize][0];
        exploredMap[index][1] = exploredMap[stackSize][1];
        return true;
    }

    /**
     * Grows one wall segment from the head (headCol, headRow) into a random empty neighbour two
     * cells away, filling the cell between them as well. Returns true at a dead end with no empty
     * neighbour, false after a step. Each new head is pushed so later runs can branch from it.
     * Because a wall only grows into empty cells and always stays joined to the border, it never
     * closes a loop, so no passage is cut off.
     */
    private final boolean carveStep() {
        int nextX = 0;
        int nextY = 0;
        int order = randomInt(24);

        int i;
        // Directions are tried from the last entry of the chosen ordering back to the first, and
        // the first empty target wins.
        for (i = 3; i >= 0; --i) {
            nextX = headCol + dirOffsets[walkTable[order][i]][0];
            nextY = headRow + dirOffsets[walkTable[order][i]][1];
            if (mapGrid[nextY][nextX] == 0) {
                break;
            }
        }

        if (i < 0) {
            return true;
        }
        // The midpoint between two even cells is the odd cell between them; filling both cells
        // keeps the wall connected.
        mapGrid[(headRow + nextY) / 2][(headCol + nextX) / 2] = 1;
        drawCell((headCol + nextX) / 2, (headRow + nextY) / 2);
        headCol = nextX;
        headRow = nextY;
        mapGrid[headRow][headCol] = 1;
        drawCell(headCol, headRow);
        // Pushing the new head lets popCell branch from it later.
        pushCell(headCol, headRow);
        return false;
    }

    /**
     * Scans tiles row by row starting at (1,0), wrapping to (0,0) after (7,7), and stops on the
     * skip-th free tile after the first. A tile is free when it has no bits above 0xf; for
     * example, skip 0 on an unmarked layout gives (1,0). At least one free tile must exist for the
     * inner loop to end. The result is col << 16 plus row.
     */
    private static final int pickFreeCell(int skip) {
        int col = 0;
        int row = 0;

        do {
            if (++col >= 8) {
                if (++row >= 8) {
                    row = 0;
                }

                col = 0;
            }

            while ((blockLayout[row][col] & ~0xf) != 0) {
                if (++col >= 8) {
                    if (++row >= 8) {
                        row = 0;
                    }

                    col = 0;
                }
            }
        } while (--skip >= 0);

        return (col << 16) + row;
    }

    /**
     * x of 0 or more redraws one 8x8 grid cell, x of -1 repaints everything, and any other
     * negative x draws the goal and start marks and takes a snapshot. Grid cell c sits at pixel
     * (c-2)*8 + 52, so cells 2..18 span pixels 52..187.
     */
    private static final void drawCell(int x, int y) {
        if (x >= 0) {
            int px = (x - 2 << 3) + 52;
            int py = (y - 2 << 3) + 52;
            bufferGraphics.setClip(px, py, 8, 8);
            // The clip shows one 8x8 tile of images[0]: the offset px-80, py-160 puts image pixel
            // (80,160) at (px,py). Filled cells use image row 160 and empty cells use row 168.
            bufferGraphics.drawImage(images[0], px - 80, py - 160, 20);
            return;
        }
        if (x == -1) {
            fillScreen(0);

            for (int row = 2; row < 19; ++row) {
                for (int col = 2; col < 19; ++col) {
                    int px = (col - 2 << 3) + 52;
                    int py = (row - 2 << 3) + 52;
                    bufferGraphics.setClip(px, py, 8, 8);
                    if (mapGrid[row][col] > 0) {
                        bufferGraphics.drawImage(images[0], px - 80, py - 160, 20);
                    } else {
                        bufferGraphics.drawImage(images[0], px - 80, py - 168, 20);
                    }
                }
            }

            bufferGraphics.setColor(33023);
            bufferGraphics.setClip(0, 0, 240, 240);
            // The frame spans pixels 50..189, leaving a 1-pixel gap around the 52..187 grid.
            bufferGraphics.drawRect(50, 50, 139, 139);
            bufferGraphics.setColor(16777215);
            // menuLabels2 is indexed by stage, so stage must stay within 0..7 and resetState must
            // already have filled the array.
            bufferGraphics.drawString(menuLabels2[stage], 120, 26 - lineHeight / 2, 17);
            // The caption is a fixed prefix plus room + 1, centred on x 120 with its top
            // lineHeight above y 216.
            bufferGraphics.drawString(new StringBuffer("\u8ff7\u5bab ").append(room + 1).toString(), 120, 216 - lineHeight, 17);
            return;
        }
        // The goal mark is drawn first, so the snapshot below holds the goal but not the start
        // mark, which goes onto the buffer afterwards.
        drawClippedBuffer(images[0], (goalCol - 2 << 3) + 52, (goalRow - 2 << 3) + 52, 88, 168, 8, 8);
        // The old snapshot is released and System.gc runs before initSmallBuffer allocates a new
        // one.
        if (smallImage != null) {
            smallImage = null;
        }

        System.gc();
        // 136x136 is exactly the grid area. The copy at -52,-52 aligns pixel 52 with the
        // snapshot's origin. The snapshot is taken between the two drawClippedBuffer calls.
        initSmallBuffer(136, 136);
        smallGraphics.drawImage(bufferImage, -52, -52, 20);
        drawClippedBuffer(images[0], (startCol - 2 << 3) + 52, (startRow - 2 << 3) + 52, 88, 160, 8, 8);
    }

    /**
     * Ends when the owner's mode bits equal 2: it sets them to 3 and frees itself. Otherwise
     * taskTick advances as (tick + 1) & 0x83, which keeps bit 7 and cycles the low two bits:
     * 0,1,2,3,0 or 128,129,130,131,128.
     */
    static void stepTimer(int task) {
        if (getBits(taskSlots[task]) == 2) {
            setTaskMode(taskSlots[task], 3);
            freeLink(task);
            return;
        }
        taskTick[task] = taskTick[task] + 1 & 0x83;
        queueDrawNode(task, taskPhaseCodes[task], 0, 36);
    }

    /**
     * taskLimit 0 draws a rounded window with three label lines, border colour taskCount and fill
     * colour taskTimer. Any other value draws a one-line bar with menuLabels[3] centred at x +
     * 125.
     */
    static void paintWindow(int task) {
        graphics.setClip(0, 0, 240, 240);
        if (taskLimit[task] == 0) {
            graphics.setColor(0);
            graphics.drawRect(taskX[task] + 1, taskY[task] + 1, taskW[task] - 3, taskH[task] - 3);
            graphics.setColor(taskCount[task]);
            graphics.drawRoundRect(taskX[task], taskY[task], taskW[task] - 1, taskH[task] - 1, 4, 4);
            graphics.setColor(taskTimer[task]);
            graphics.fillRect(taskX[task] + 2, taskY[task] + 2, taskW[task] - 4, taskH[task] - 4);
            graphics.setColor(16777215);
            graphics.drawString(menuLabels[0], taskX[task] + 5, taskY[task] + 5, 20);
            graphics.drawString(menuLabels[1], taskX[task] + 5, taskY[task] + 5 + rowHeight, 20);
            graphics.drawString(menuLabels[2], taskX[task] + 5, taskY[task] + 5 + (rowHeight << 1), 20);
            if ((taskTick[task] & 128) == 0) {
                return;
            }

            // Drawn only while bit 7 of taskTick is set; the icon rises by taskTick & 3 pixels, 21
            // pixels in from the right and bottom edges.
            drawClipped(images[0], taskX[task] + taskW[task] - 21, taskY[task] + taskH[task] - 21 - (taskTick[task] & 3), 192, 0, 16, 16);
        } else {
            graphics.setColor(0);
            graphics.drawRect(taskX[task], taskY[task] + 1, taskW[task] - 1, taskH[task] - 3);
            graphics.setColor(taskCount[task]);
            graphics.drawRect(taskX[task], taskY[task], taskW[task] - 1, taskH[task] - 1);
            graphics.setColor(taskTimer[task]);
            graphics.fillRect(taskX[task], taskY[task] + 2, taskW[task], taskH[task] - 4);
            graphics.setColor(16777215);
            graphics.drawString(menuLabels[3], taskX[task] + 5 + 120, taskY[task] + 5, 17);
        }
    }

    /**
     * Counts taskTick from 0 up to taskLimit 6 over six frames, then sets the sign bit of
     * taskFlags on the owner named in taskSlots. stepGame states 18 and 26 wait for that bit. The
     * node frees itself on the next frame without queueing a draw.
     */
    static void stepFade(int task) {
        switch (taskStates[task]) {
            case 0:
                taskTick[task] = 0;
                taskLimit[task] = 6;
                ++taskStates[task];
                break;
            case 1:
                if (++taskTick[task] >= taskLimit[task]) {
                    taskFlags[taskSlots[task]] |= Integer.MIN_VALUE;
                    ++taskStates[task];
                }
                break;
            case 2:
                freeLink(task);
                return;
            default:
                break;
        }

        queueDrawNode(task, 0, 32767, 32);
    }

    /**
     * The style comes from taskTimer and the progress, 0..6, from taskTick. Styles 0 and 1 draw
     * eight 30-pixel bands whose height is step * 5. Style 0 shrinks them (step = 6 - tick) and
     * style 1 grows them; for example, tick 2 in style 0 gives height 20.
     */
    static void paintWipe(int task) {
        int style = taskTimer[task];
        int step = taskTick[task];
        graphics.setClip(0, 0, 240, 240);
        graphics.setColor(0);
        if (style < 2) {
            if (style == 0) {
                step = 6 - step;
            }

            int height = step * 30 / 6;
            if (height == 0) {
                return;
            }

            for (int band = 0; band < 8; ++band) {
                graphics.fillRect(0, band * 30, 240, height);
            }
            return;
        }
        // Style 2 draws, row by row, a black run from line + shift to the right edge on the top
        // and the matching run from the left on the mirrored bottom row. shift is step * 40, and
        // the loop stops once a run would start at x 240 or beyond.
        if (style == 2) {
            int shift = step * 240 / 6;

            for (int line = 0; line < 240; ++line) {
                if (line + shift >= 240) {
                    return;
                }

                graphics.fillRect(line + shift, line, 240 - line - shift, 1);
                graphics.fillRect(0, 240 - line - 1, 240 - line - shift, 1);
            }
            return;
        }
        // Any other style fills two triangles from the top-right and bottom-left corners, step *
        // 40 rows each, then draws a three-pixel diagonal line between them.
        int count = step * 240 / 6;

        for (int line = 0; line < count; ++line) {
            graphics.fillRect(240 - line - 1, line, line + 1, 1);
            graphics.fillRect(0, 240 - line - 1, line + 1, 1);
        }

        graphics.setColor(16711680);
        graphics.drawLine(237, 0, 0, 239);
        graphics.drawLine(238, 0, 1, 239);
        graphics.drawLine(239, 0, 2, 239);
    }
}
