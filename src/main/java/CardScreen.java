/**
 * Runs the card screens that the main loop drives node by node. Each handler takes a slot into the
 * shared per-node arrays, switches on states[slot], and moves on by bumping that state, by
 * changing waitFrames[slot] to hand the node to another handler, or by creating child nodes with
 * allocLink. Parents and children signal each other through postEvent/getBits on refs made of a
 * slot plus an offset. The grid, confirm and detail handlers also write chosen values into the
 * owner's resultValue. Static screens are drawn into bufferGraphics once per state change, while
 * cursors, tooltips and blinking parts are drawn on graphics each frame, and shiftY/screenMode set
 * how the buffer is shown.
 */
final class CardScreen extends Game {

    // Per-node arrays under CardScreen's names. waitFrames is the node's handler code (cellType).
    static int[] states = cellState;
    static int[] waitFrames = cellType;
    /**
     * For grid nodes this is the cell index, row * 6 + column. tickIntro and tickTooltip use it as
     * the cursor's x pixel instead, and spawnEffect sets it to 120 for effect nodes.
     */
    static int[] cursorPos = cellX;
    /**
     * tickDetail packs x << 8 | y here, tickIntro and tickTooltip keep the cursor's y pixel here,
     * and spawnEffect stores its y argument here.
     */
    static int[] cursorPacked = cellY;
    /**
     * Menu handlers read the chosen command code from bits 8..15 of this value. Child grids and
     * choice menus write their cursor into the owner's entry through the low 16 bits of ownerRef.
     */
    static int[] resultValue = cellMax;
    /**
     * A ref is a slot plus an offset such as 262144, 524288 or 786432. Only the low 16 bits are
     * used as an array index, which is why resultValue[0xffff & ownerRef] strips the offset.
     */
    static int[] ownerRef = cellGroup;
    static int[] entryKind = cellOwner;
    /**
     * Grid mode 0..5 for grid and confirm nodes. tickIntro reuses it as the cursor speed, 0..16.
     */
    static int[] modes = cellValue;
    /**
     * For grid modes 1 and 2 this is the equip slot that drawRow, canEquip and equipped[] use. For
     * the start node it remembers the value read back from the last child.
     */
    static int[] subKind = cellPtr;
    static int[] rankExtra = rankNeed;
    /**
     * The extra per-node arrays below are declared here with 65 entries each and are indexed by
     * the same slot numbers.
     */
    static int[] animTick = new int[65];
    static int[] scrollPos = new int[65];
    static int[] scrollLimit = new int[65];
    /**
     * viewMin and viewMax are the range of top rows that scrollPos eases toward. updateCursorPos
     * recomputes them whenever the cursor moves.
     */
    static int[] viewMin = new int[65];
    static int[] viewMax = new int[65];
    static int[] cursorRow = new int[65];
    static int[] cursorCol = new int[65];
    static int[] lastRow = new int[65];
    /**
     * Pixel offset of a row slide in progress. It starts at ±32 and moves 17 toward zero each
     * tick, so one row step takes two ticks.
     */
    static int[] slideOffset = new int[65];

    /**
     * Sets bits on the node that ref names. Handlers poll those bits with getBits to learn when a
     * parent or child has finished.
     */
    static void postEvent(int ref, int value) { setBits(ref, value); }

    /**
     * Handed to loadResources when the start node begins loading.
     */
    private int[] limits;

    /**
     * These texts start empty and are refilled from TextTable ids 90..119 by resetState every time
     * a handler that uses them runs.
     */
    private static String emptyText = "";

    private static String typeOneText = "";

    private static String typeZeroText = "";

    private static String countText = "";

    private static String typeFourText = "";

    private static String stockText = "";

    private static String numberPrefix = "";

    private static String typeFiveText = "";

    private static String priceText = "";

    private static String typeThreeText = "";

    /**
     * Holds TextTable ids 100 and 101. tickConfirm shows entry 0 while the upgrade animation runs
     * and entry 1 once it has ended.
     */
    private static String[] promptTexts = new String[2];

    private static String suffixText = "";

    /**
     * TextTable ids 103..119. tickTooltip indexes this array by the area-type byte of a record it
     * did not flag.
     */
    private static String[] slotNames = new String[17];

    /**
     * Indexed by weaponKinds. Each pair is the source x, y in images[0] of a 32x32 kind icon.
     */
    private int[][] iconCoords;

    // 5x6 cell patterns, read row by row starting at bit 29
    final int[] patternMasks;

    /**
     * Passed as the command list to openCommandMenu in tickTransfer.
     */
    private static int[] animFrames2 = {5, 11, 44};

    // Default source rectangles (x, y, width, height) per area type, at half scale
    private static byte[] colorTable = {
            16, 56, 8, 24, 32, 56, 8, 24, 40, 56, 8, 24, 48, 56, 8, 16,
            24, 56, 8, 24, 56, 56, 16, 40, 96, 56, 8, 24, 80, 56, 8, 24,
            88, 64, 8, 16, 72, 64, 8, 16, 8, 80, 8, 8, 120, 72, 8, 16,
            112, 72, 8, 16, 104, 72, 8, 16, 0, 80, 8, 8, 24, 80, 8, 8,
            16, 80, 8, 8
    };

    /**
     * The fixed stock copied into weaponIds[48..65] whenever the start node finishes loading.
     */
    private byte[] startCards;

    CardScreen() {
        // Given to loadResources in tickStart state 0.
        limits = new int[]{655, 1179, 1424, 0};
        iconCoords = (new int[][]{
                new int[]{224, 112}, new int[]{32, 112}, new int[]{0, 112}, new int[]{96, 112},
                new int[]{192, 112}, new int[]{0, 112}, new int[]{0, 112}, new int[]{128, 112},
                new int[]{160, 112}, new int[]{64, 112}, new int[]{0, 112}
        });
        // drawBoardCell draws these masks in 16-pixel cells and drawMarks draws them in 4-pixel
        // cells. Both index the table with bytes taken from weaponData or weaponAreas.
        patternMasks = (new int[]{
                138543104, 128, 4, 324, 14, 141440, 10254, 148804, 4342929, 158720, 10616970, 145392288,
                18164256, 1114384, 588826161, 338382, 1044448, 4325376, 138412032, 458752, 138543104, 14680064,
                10616832, 469762048, 704643072, 1040187392, 32505856, 1015808, 581042176, 4653056, 144834560, 346357760,
                704970752, 340066304, 468992, 138543236, 32505887, 1040215040, 1043456, 18153809, 484442126, 1044381838,
                484901194, 588826144, 574947648, 10813568, 22348096, 585565152, 715827328, 145278276, 1055573120,
                969826304, 103907328, 502737358, 1054999007, 139427972, 1073737696, 131072, 134217728, 4194304, 327680,
                10485760, 335544320, 557056, 17825792, 570425344, 4456448, 4259840, 71303168, 272629760
        });
        // Index 0 stays 0. tickStart copies all 18 entries into weaponIds[48..65], which are the
        // three six-card rows that mode 4 shows.
        byte[] cards = new byte[18];
        cards[1] = 5;
        cards[2] = 6;
        cards[3] = 7;
        cards[4] = 8;
        cards[5] = 9;
        cards[6] = 10;
        cards[7] = 11;
        cards[8] = 13;
        cards[9] = 14;
        cards[10] = 16;
        cards[11] = 17;
        cards[12] = 18;
        cards[13] = 19;
        cards[14] = 20;
        cards[15] = 21;
        cards[16] = 22;
        cards[17] = 23;
        startCards = cards;
    }

    /**
     * Refreshes every label from TextTable on each call, so any text changed between ticks is
     * picked up. Ids 90..99 and 102 go to single fields, 100..101 to promptTexts and 103..119 to
     * slotNames.
     */
    private static void resetState() {
        emptyText = TextTable.getPrimary(90);
        typeOneText = TextTable.getPrimary(91);
        typeZeroText = TextTable.getPrimary(92);
        countText = TextTable.getPrimary(93);
        typeFourText = TextTable.getPrimary(94);
        stockText = TextTable.getPrimary(95);
        numberPrefix = TextTable.getPrimary(96);
        typeFiveText = TextTable.getPrimary(97);
        priceText = TextTable.getPrimary(98);
        typeThreeText = TextTable.getPrimary(99);
        suffixText = TextTable.getPrimary(102);
        for (int i = 100; i < 102; i++) {
            promptTexts[i - 100] = TextTable.getPrimary(i);
        }
        for (int i = 103; i < 120; i++) {
            slotNames[i - 103] = TextTable.getPrimary(i);
        }
    }

    /**
     * Runs the 6-column card grid for modes 0..5. Mode 4 works on weaponIds[48..65] and all other
     * modes work on weaponIds[0..47].
     */
    final void tickSlotSelect(int slot) {
        // State 0 draws the whole grid into the buffer. State 1 reads keys, and state 2 flashes
        // the frame after a confirm. Every tick then eases the scroll and queues the node for
        // drawing.
        resetState();
        int offset;
        switch (states[slot]) {
            case 0:
                offset = modes[slot];
                // startMenu gets the cell count, 48 for the eight-row grid or 18 for the three
                // shop rows.
                startMenu(slot, offset != 4 ? 48 : 18);
                animTick[slot] = 0;
                updateCursorPos(slot);
                drawInfoPanel(slot);
                if (offset != 4) {
                    // Draws six rows starting one above viewMin. For example, cursor 20 is row 3,
                    // so viewMin is 1 and rows 0..5 are drawn; drawRow skips rows outside 0..7.
                    for (int i = viewMin[slot] - 1; i < viewMin[slot] + 5; i++) {
                        // The kind handed to drawRow decides which cells are greyed: -1 in mode 0,
                        // the equip slot in modes 1 and 2, and the mode number in modes 3 and 5.
                        if (modes[slot] == 0) {
                            drawRow(-1, i);
                        } else if (modes[slot] < 3) {
                            drawRow(subKind[slot], i);
                        } else {
                            drawRow(modes[slot], i);
                        }
                    }
                    // Rows are 34 pixels apart on screen, so this places the top row viewMin at
                    // the top of the view.
                    shiftY = 34 * (scrollPos[slot] = viewMin[slot]);
                    // The last row index the cursor may reach: 7 for the 48-cell grid, 2 for the
                    // 18-cell shop.
                    scrollLimit[slot] = 7;
                    lastRow[slot] = viewMin[slot];
                    screenMode = 2;
                } else {
                    int sp = 74;
                    for (int i = 0; i < 3; i++) {
                        drawRow(modes[slot], i);
                    }
                    // Mode 4 never scrolls. Its three rows and a money header at buffer y 128 are
                    // drawn once, and shiftY -20 offsets the whole view.
                    bufferGraphics.setClip(0, 0, 240, 240);
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 128, 240, 20);
                    drawHeader(sp, 128);
                    shiftY = -20;
                    scrollLimit[slot] = 2;
                    scrollPos[slot] = 0;
                    screenMode = 3;
                }
                slideOffset[slot] = 0;
                states[slot]++;
                break;
            case 1:
                offset = 0;
                // A rejected confirm does not break here, so the cursor keys below are still read
                // in the same tick. Modes 2 and 5 both use canSell.
                if ((pressedKeys & 0x30020) != 0) {
                    if (modes[slot] == 0) {
                        // Mode 0 accepts any cell whose id is positive. Modes 1, 3, 4 and 5 ask
                        // their own check.
                        if (weaponIds[cursorPos[slot]] > 0) {
                            playEffect(0);
                            states[slot]++;
                            break;
                        }
                    } else if (modes[slot] == 1) {
                        if (canEquip(subKind[slot], cursorPos[slot])) {
                            playEffect(0);
                            states[slot]++;
                            break;
                        }
                    } else if (modes[slot] == 3) {
                        if (canUpgrade(cursorPos[slot])) {
                            playEffect(0);
                            states[slot]++;
                            break;
                        }
                    } else if (modes[slot] == 4) {
                        // Mode 4 cells live at weaponIds[48..65], so the cursor is shifted by 48
                        // before the check.
                        if (canAfford(cursorPos[slot] + 48)) {
                            playEffect(0);
                            states[slot]++;
                            break;
                        }
                    } else if (canSell(cursorPos[slot])) {
                        playEffect(0);
                        states[slot]++;
                        break;
                    }
                } else if ((pressedKeys & 0x40001) != 0) {
                    playEffect(1);
                    postEvent(ownerRef[slot], 3);
                    screenMode = 0;
                    freeLink(slot);
                    return;
                }
                if ((heldKeys & 0x1004) != 0) {
                    // Up moves only while the cursor is below scrollPos. This keeps it inside the
                    // four visible rows while a scroll is still catching up.
                    if (cursorRow[slot] > 0 && cursorRow[slot] > scrollPos[slot]) {
                        cursorPos[slot] = 6 * --cursorRow[slot] + cursorCol[slot];
                        offset++;
                    }
                }
                if ((heldKeys & 0x8100) != 0) {
                    // Down stops at scrollLimit and at three rows below scrollPos, the last
                    // visible row.
                    if (cursorRow[slot] < scrollLimit[slot] && cursorRow[slot] < scrollPos[slot] + 3) {
                        cursorPos[slot] = 6 * ++cursorRow[slot] + cursorCol[slot];
                        offset++;
                    }
                }
                if ((heldKeys & 0x2010) != 0) {
                    // Left and right wrap within columns 0..5 and never change the row.
                    if (--cursorCol[slot] < 0) {
                        cursorCol[slot] = 5;
                    }
                    cursorPos[slot] = cursorCol[slot] + 6 * cursorRow[slot];
                    offset++;
                }
                if ((heldKeys & 0x4040) != 0) {
                    if (++cursorCol[slot] > 5) {
                        cursorCol[slot] = 0;
                    }
                    cursorPos[slot] = cursorCol[slot] + 6 * cursorRow[slot];
                    offset++;
                }
                // Here offset counts cursor moves, not a buffer position. Any move recomputes the
                // view range, redraws the info panel and reports the new cell to the owner.
                if (offset > 0) {
                    updateCursorPos(slot);
                    drawInfoPanel(slot);
                    resultValue[('\uffff' & ownerRef[slot])] = cursorPos[slot];
                }
                break;
            case 2:
                // After a confirm, animTick counts 8 ticks so drawCursor can blink the frame. Then
                // the entry becomes a type-100 node (tickConfirm) in state 0.
                if (++animTick[slot] > 7) {
                    screenMode = 0;
                    waitFrames[slot] = 100;
                    states[slot] = 0;
                    return;
                }
                break;
        }
        // Mode 4 skips scrolling because its three rows always fit on screen.
        if (modes[slot] != 4) {
            // Finishes the current slide first. From -32 it goes to -15, then 2, which is clamped
            // to 0.
            if (slideOffset[slot] != 0) {
                if (slideOffset[slot] < 0) {
                    slideOffset[slot] = slideOffset[slot] + 17;
                    if (slideOffset[slot] > 0) {
                        slideOffset[slot] = 0;
                    }
                } else if (slideOffset[slot] > 0) {
                    slideOffset[slot] = slideOffset[slot] - 17;
                    if (slideOffset[slot] < 0) {
                        slideOffset[slot] = 0;
                    }
                }
            } else if (scrollPos[slot] < viewMin[slot]) {
                scrollPos[slot] = scrollPos[slot] + 1;
                slideOffset[slot] = -32;
            } else if (scrollPos[slot] > viewMax[slot]) {
                scrollPos[slot] = scrollPos[slot] - 1;
                slideOffset[slot] = 32;
            }
            shiftY = 34 * scrollPos[slot] + slideOffset[slot];
            int y = 8;
            int row;
            // row is the buffer row now at the top of the view. When it changes, the row entering
            // the view is drawn: row + 4 when scrolling down and row - 1 when scrolling up.
            // drawRow's row % 6 banding reuses the band of the row that left. For example, shiftY
            // 34 to 68 moves row 1 to row 2 and draws row 6 into band 0.
            if ((row = (shiftY + 32 - y) / 34) != lastRow[slot]) {
                // redraw the row that just scrolled into view
                int tempRow;
                if (row > lastRow[slot]) {
                    tempRow = row + 4;
                } else {
                    tempRow = row - 1;
                }
                lastRow[slot] = row;
                if (modes[slot] == 0) {
                    drawRow(-1, tempRow);
                } else if (modes[slot] < 3) {
                    drawRow(subKind[slot], tempRow);
                } else {
                    drawRow(modes[slot], tempRow);
                }
            }
        }
        // Code 96 is the grid's own handler code, so the node is drawn as the grid.
        queueDrawNode(slot, entryKind[slot], 0, 96);
    }

    /**
     * Splits cursorPos into column and row, then clamps the scroll targets to 0..4. For example,
     * cursorPos 40 gives column 4 and row 6; viewMin is 4, and viewMax is 5, clamped to 4.
     */
    private static void updateCursorPos(int slot) {
        cursorCol[slot] = cursorPos[slot] % 6;
        cursorRow[slot] = cursorPos[slot] / 6;
        viewMin[slot] = cursorRow[slot] - 2;
        if (viewMin[slot] < 0) {
            viewMin[slot] = 0;
        }
        if (viewMin[slot] > 4) {
            viewMin[slot] = 4;
        }
        viewMax[slot] = cursorRow[slot] - 1;
        if (viewMax[slot] < 0) {
            viewMax[slot] = 0;
        }
        if (viewMax[slot] > 4) {
            viewMax[slot] = 4;
        }
    }

    /**
     * Per-frame overlay for the grid. The up and down arrows blink on alternate ticks and show
     * only when more rows lie beyond the view. The frame colour follows animTick parity, so it
     * stays steady in state 1 and flashes during the confirm countdown.
     */
    static void drawCursor(int slot) {
        int i;
        if (modes[slot] != 4) {
            if ((tick & 1) != 0) {
                if (scrollPos[slot] > 0) {
                    drawClipped(images[0], 220, 0, 176, 16, 16, 16);
                }
            }
            if ((tick & 1) == 0) {
                if (scrollPos[slot] < 4) {
                    drawClipped(images[0], 220, 134, 176, 32, 16, 16);
                }
            }
        }
        int x = cursorCol[slot] * 34 + 17;
        // Subtracting shiftY keeps the frame on its cell while the buffer scrolls.
        int y = cursorRow[slot] * 34 + 8 - shiftY;
        graphics.setClip(0, 0, 240, 150);
        if ((animTick[slot] & 1) == 0) {
            graphics.setColor(16776960);
        } else {
            graphics.setColor(16711680);
        }
        graphics.drawRect(x, y, 31, 31);
        graphics.drawRect(x + 1, y + 1, 29, 29);
        if (modes[slot] != 4) {
            for (i = 0; i < 3; i++) {
                // equipped[] holds cell indices, which mode 1 writes on confirm. Each of the three
                // gets a marker at its cell's top-left, 8 pixels up.
                int id = equipped[i];
                drawClippedTo(images[0], id % 6 * 34 + 17, id / 6 * 34 + 8 - 8 - shiftY, 160, 32, 16, 16, graphics, 0, 0, 240, 150);
            }
        }
        // A small icon sits on the frame's top-right corner.
        drawClippedTo(images[0], x + 32 - 8, y - 8, 176, 0, 16, 16, graphics, 0, 0, 240, 150);
    }

    /**
     * Confirms the action for the card at cursorPos. States 8, 16, 24, 25 and 40 wait on keys or
     * child entries. Any path that reaches the end of the method resets the entry to state 0 as
     * a type-96 node (the grid).
     */
    final void tickConfirm(int slot) {
        // This handler is reached when the grid sets waitFrames to 100 and state 0. Mode 2 waits
        // at state 32 for a key and goes back to the owner. Mode 0 first waits at 8 for a confirm
        // on a selectable card. Other modes go straight to the yes/no menu at 16, and state 25
        // waits for the result text to be dismissed.
        resetState();
        int id;
        switch (states[slot]) {
            case 0:
                shiftY = 0;
                shiftX = 0;
                screenMode = 1;
                if (modes[slot] == 3) {
                    // Mode 3 opens a type-116 child (tickDetail) whose owner ref is 786432 + slot.
                    // Bits posted on that ref tell the child what to do: 0 now, 1 to play the
                    // level-up and 2 to close. The child answers by posting 3 to the same ref when
                    // its animation ends.
                    id = allocLink(116, 5);
                    entryKind[id] = 4;
                    ownerRef[id] = (786432 + slot);
                    cursorPos[id] = cursorPos[slot];
                    postEvent(786432 + slot, 0);
                } else {
                    drawDetailPanel(slot);
                }
                // This 16 is overwritten below in every case; mode 0 ends up at 8, mode 2 at 32
                // and the rest at 16.
                states[slot] = 16;
                if (modes[slot] == 2) {
                    states[slot] = 32;
                    return;
                }
                if (modes[slot] != 0) {
                    states[slot] = 16;
                    return;
                }
                // For a card that cannot be picked, the soft keys are swapped while waiting. They
                // are restored when the wait is cancelled.
                if (!isSelectable(cursorPos[slot])) {
                    canvas.setSoftKeys(commands[0], commands[3]);
                }
                states[slot] = 8;
                // falls through to wait for confirmation
            case 8:
                // Cancel breaks out of the switch, so the end of the method sends the node back to
                // the grid.
                if ((pressedKeys & 0x40001) != 0) {
                    if (!isSelectable(cursorPos[slot])) {
                        canvas.setSoftKeys(commands[4], commands[3]);
                    }
                    playEffect(1);
                    break;
                }
                if ((pressedKeys & 0x30020) == 0) {
                    return;
                }
                // A confirm on a card that cannot be picked is ignored, and the node keeps waiting
                // in state 8.
                if (!isSelectable(cursorPos[slot])) {
                    return;
                }
                playEffect(0);
            case 16:
                // Mode 2 never gets here because it waits in state 32, so it has no label case.
                switch (modes[slot]) {
                    case 0:
                        menuLabels[3] = typeZeroText;
                        break;
                    case 1:
                        menuLabels[3] = typeOneText;
                        break;
                    case 3:
                        menuLabels[3] = typeThreeText;
                        break;
                    case 4:
                        menuLabels[3] = typeFourText;
                        break;
                    case 5:
                        menuLabels[3] = typeFiveText;
                        break;
                }
                // Seeds the result before the command menu opens on this slot. openCommandMenu
                // then gets the 5, 4 arguments, and showMessage gets the ref 262144 + slot, which
                // is closed later by posting 2 to it.
                resultValue[slot] = 1;
                openCommandMenu(sceneCodes, 5, 4, slot);
                showMessage(2, 5, 4, 262144 + slot);
                states[slot] = 24;
            case 24:
                // Bit 0x4 on this slot is the menu-closed signal; tickTransfer and tickStart poll
                // the same bit.
                if ((getBits(slot) & 0x4) == 0) {
                    return;
                }
                postEvent(262144 + slot, 2);
                // Command code 16 in bits 8..15 means the action was accepted. Any other code
                // falls to the decline branch.
                if (((resultValue[slot] >> 8) & 0xFF) == 16) {
                    id = 0;
                    switch (modes[slot]) {
                        case 0:
                            // nameTable keeps four strings per id, so id << 2 picks that id's
                            // name.
                            menuLabels[0] = new StringBuffer().append(nameTable[weaponIds[cursorPos[slot]] << 0x2]).append(suffixText).toString();
                            menuLabels[1] = countText;
                            menuLabels[2] = "";
                            removeWeapon(cursorPos[slot]);
                            break;
                        case 1:
                            // Equipping needs no result text, so id = 1 skips the text window and
                            // the node returns to the grid.
                            equipped[subKind[slot]] = cursorPos[slot];
                            id = 1;
                            break;
                        case 3:
                            // For an accepted upgrade, the child is told to play (bit 1), and
                            // state 40 waits until the child reports 3.
                            menuLabels[3] = promptTexts[0];
                            showMessage(1, 5, 4, 524288 + slot);
                            postEvent(786432 + slot, 1);
                            states[slot] = 40;
                            return;
                        case 4:
                            menuLabels[0] = new StringBuffer().append(nameTable[weaponIds[cursorPos[slot] + 48] << 0x2]).append(suffixText).toString();
                            menuLabels[1] = stockText;
                            menuLabels[2] = "";
                            buyWeapon(weaponIds[cursorPos[slot] + 48]);
                            drawDetailPanel(slot);
                            break;
                        case 5:
                            // The name is read before removeWeapon clears this cell.
                            menuLabels[0] = new StringBuffer().append(nameTable[weaponIds[cursorPos[slot]] << 0x2]).append(suffixText).toString();
                            menuLabels[1] = priceText;
                            menuLabels[2] = "";
                            // Sells at half of weaponPrices, rounded down. drawDetailPanel halves
                            // the price it shows in mode 5 to match.
                            addMoney(weaponPrices[cursorPos[slot]] / 2);
                            // Drawn before removeWeapon, so the panel still shows this card.
                            drawDetailPanel(slot);
                            removeWeapon(cursorPos[slot]);
                            break;
                    }
                    // Modes 0, 4 and 5 open a text window on ref slot + 524288. Incrementing from
                    // 24 lands on state 25, which waits for a key to close it.
                    if (id == 0) {
                        openTextWindow(1, 5, 4, slot + 524288);
                        states[slot]++;
                        return;
                    }
                } else if (modes[slot] == 3) {
                    postEvent(slot + 786432, 2);
                    states[slot] = 48;
                    return;
                }
                break;
            case 40:
                // Waits for tickDetail to post 3 once its level-up countdown ends.
                if (getBits(786432 + slot) != 3) {
                    return;
                }
                menuLabels[3] = promptTexts[1];
                states[slot] = 25;
            case 25:
                // Any of these keys closes the text window. In mode 3 the detail child is also
                // told to close before the grid comes back.
                if ((pressedKeys & 0x70021) != 0) {
                    postEvent(524288 + slot, 2);
                    if (modes[slot] == 3) {
                        postEvent(786432 + slot, 2);
                        states[slot] = 48;
                        return;
                    }
                } else {
                    return;
                }
                break;
            case 32:
                // Mode 2 is view-only, so any key returns to the owner with 3 and frees this node.
                if ((pressedKeys & 0x50021) == 0) {
                    return;
                }
                postEvent(ownerRef[slot], 3);
                playEffect(1);
                screenMode = 0;
                freeLink(slot);
                return;
        }
        // Reached from state 8 cancel, state 24 in modes 0, 1, 4 and 5, state 25 outside mode 3,
        // and any state without a case.
        screenMode = 0;
        waitFrames[slot] = 96;
        states[slot] = 0;
    }

    /**
     * The money check comes first. Cell id 0 is bought only while partCount is under 50, and any
     * other id needs a free slot from findFreeWeaponSlot.
     */
    private static boolean canAfford(int i) {
        // Example: with money 300, a card priced 400 is refused at once, while for cell id 0 at
        // 300 the answer then depends only on steps being under 50.
        if (money < weaponPrices[i]) return false;
        if (weaponIds[i] == 0) {
            if (steps < 50) return true;
            return false;
        }
        if (findFreeWeaponSlot() < 0) return false;
        return true;
    }

    /**
     * Shows a card next to its next-level pattern. cursorPacked, lastRow, slideOffset and viewMax
     * are reused here as the info position, the original weaponLevels, a 56-tick countdown and an
     * indicator flag.
     */
    final void tickDetail(int slot) {
        // State 0 draws the static panel. States 1 and 2 redraw the level area every tick so the
        // pips blink between the stored level and the next one. The owner drives progress by
        // posting 1 to start the level-up and 2 to close.
        int cursor;
        switch (states[slot]) {
            case 0:
                cursor = cursorPos[slot];
                fillScreen(0);
                bufferGraphics.setColor(16777215);
                bufferGraphics.drawRoundRect(0, 1, 239, 102, 4, 4);
                bufferGraphics.drawString(nameTable[weaponIds[cursor] << 2], 4, 109, 20);
                int nextY = 109 + rowHeight;
                int index = getIconIndex(cursor);
                // Icons sit eight per 256-pixel row in 32-pixel cells, starting at y 48. For
                // example, index 10 reads from x 64, y 80.
                drawClippedBuffer(images[0], 4, nextY, (index % 8) << 5, ((index / 8) << 5) + 48, 32, 32);
                int panelY = nextY;
                // drawCardInfo returns the y of its last line; the box is then closed 20 pixels
                // below it.
                nextY = drawCardInfo(cursor, 52, nextY, false, true) + 16 + 4;
                bufferGraphics.setClip(0, 0, 240, 240);
                bufferGraphics.setColor(16777215);
                bufferGraphics.drawRoundRect(0, 105, 239, nextY - 105 - 1 - 1, 4, 4);
                // x = 52 in the high byte, y in the low byte
                cursorPacked[slot] = (panelY + 13312);
                lastRow[slot] = weaponLevels[cursorPos[slot]];
                // This countdown also sets the gap for drawPiece. While it is nonzero, the two
                // patterns are drawn side by side at x 80 ∓ offset.
                slideOffset[slot] = 56;
                // While this flag is set, drawPiece adds an extra icon. It is cleared when the
                // level-up starts.
                viewMax[slot] = 1;
                states[slot]++;
            case 1:
                int bits = 0;
                // Bits 2 from the owner close the node, and bits 1 start the level-up, falling
                // into state 2 in the same tick.
                if ((bits = getBits(ownerRef[slot])) == 2) {
                    states[slot] = 10;
                    break;
                }
                drawAnimatedPiece(slot, tick & 1, 0);
                if (bits != 1) {
                    break;
                }
                viewMax[slot] = 0;
                // The effect node's owner is this slot. Posting 2 to this slot at the end of the
                // countdown makes tickEffect free it.
                spawnEffect(spriteSets[16], 15, 98, 120, 77, 1, 5, 3, slot);
                states[slot]++;
            case 2:
                drawAnimatedPiece(slot, tick & 1, 0);
                // Runs 56 ticks, or stops early on a confirm key. Reaching zero also brings the
                // two patterns together at x 80.
                if (--slideOffset[slot] == 0 || (pressedKeys & 0x30020) != 0) {
                    slideOffset[slot] = 0;
                    postEvent(ownerRef[slot], 3);
                    postEvent(slot, 2);
                    // Calling with (1, 1) leaves weaponLevels at its original value + 1, which
                    // commits the level-up. partCount is then reduced by one.
                    drawAnimatedPiece(slot, 1, 1);
                    // Stats are reloaded for the new level, and one unit of steps is spent on the
                    // upgrade.
                    loadWeaponStats(cursorPos[slot], false);
                    steps--;
                    states[slot]++;
                } else {
                    break;
                }
            case 3:
                // Waits for the owner's close (2). State 10 then frees the node on the next tick,
                // after one more draw.
                if (getBits(ownerRef[slot]) == 2) {
                    states[slot] = 10;
                }
                break;
            case 10:
                freeLink(slot);
                return;
        }
        queueDrawNode(slot, entryKind[slot], 0, 116);
    }

    /**
     * Shows level lastRow + i for one draw and then leaves lastRow + j in weaponLevels. Passing
     * (tick & 1, 0) blinks the next level without changing the stored one.
     */
    private void drawAnimatedPiece(int slot, int i, int j) {
        weaponLevels[cursorPos[slot]] = lastRow[slot] + i;
        drawCardInfo(cursorPos[slot], cursorPacked[slot] >> 8, cursorPacked[slot] & 0xFF, false, true);
        weaponLevels[cursorPos[slot]] = lastRow[slot] + j;
    }

    /**
     * Draws the current and next level patterns converging from both sides while the countdown
     * runs, or just the current pattern once it has ended.
     */
    final void drawPiece(int slot) {
        graphics.setClip(0, 0, 240, 240);
        if (slideOffset[slot] == 0) {
            drawBoardCell(cursorPos[slot], 0, 80, 3, true);
        } else {
            drawBoardCell(cursorPos[slot], 0, 80 - slideOffset[slot], 4, false);
            drawBoardCell(cursorPos[slot], 1, 80 + slideOffset[slot], 4, true);
        }
        if (viewMax[slot] != 0) {
            drawClipped(images[0], 112, 45, 208, 16, 16, 16);
        }
    }

    /**
     * Colour comes from weaponKinds in three bands (≤1, 2..6, above 6), bright when flag is set
     * and dim otherwise. The pattern is drawn as five columns by six rows of 16-pixel cells at (k,
     * l).
     */
    private void drawBoardCell(int i, int j, int k, int l, boolean flag) {
        int color;
        if ((color = weaponKinds[i]) <= 1) {
            color = flag ? 16711680 : 8388608;
        } else if (color <= 6) {
            color = flag ? 12583104 : 6291552;
        } else {
            color = flag ? 65280 : 32768;
        }
        // Each id owns 27 bytes in weaponData. Level patterns start at byte 8 for level 1, and
        // j = 1 reads the next level.
        int bits = patternMasks[weaponData[weaponIds[i] * 27 + 8 + weaponLevels[i] + j - 1]];

        for (int row = 0; row < 6; row++) {
            int rowY = l + (row << 4);
            for (int col = 0; col < 5; col++) {
                int colX = k + (col << 4);
                if ((bits & 0x20000000) != 0) {
                    graphics.setColor(color);
                    graphics.fillRect(colX + 1, rowY + 1, 15, 15);
                }
                graphics.setColor(16744448);
                graphics.drawRect(colX, rowY, 16, 16);
                bits <<= 1;
            }
        }

        // The line is drawn after the third of the six rows, 48 pixels down, across the full
        // 80-pixel width.
        int lineY = l + 48;
        graphics.setColor(16711680);
        graphics.drawLine(k - 1, lineY, k + 80 + 1, lineY);
    }

    /**
     * A three-row hero chooser. The cursor wraps over 0..2 and is copied into the owner's
     * resultValue each tick. Cancel posts 4 to the owner, and a confirm blinks the highlight for
     * six ticks and then posts 12.
     */
    final void tickSelectMenu(int slot) {
        switch (states[slot]) {
            case 0:
                // startMenu's return value is the row highlighted first.
                drawChoicePanel(-1, startMenu(slot, 3));
                shiftY = 0;
                shiftX = 0;
                screenMode = 1;
                animTick[slot] = 0;
                states[slot]++;
                break;
            case 1:
                resultValue[('\uffff' & ownerRef[slot])] = cursorPos[slot];
                if ((pressedKeys & 0x30020) != 0) {
                    playEffect(0);
                    states[slot] = 2;
                    return;
                } else if ((pressedKeys & 0x40001) != 0) {
                    postEvent(ownerRef[slot], 4);
                    playEffect(1);
                    screenMode = 0;
                    freeLink(slot);
                    return;
                }
                if ((heldKeys & 0x1004) != 0) {
                    if (--cursorPos[slot] < 0) {
                        cursorPos[slot] = 2;
                    }
                    drawChoicePanel(-1, cursorPos[slot]);
                } else if ((heldKeys & 0x8100) != 0) {
                    if (++cursorPos[slot] >= 3) {
                        cursorPos[slot] = 0;
                    }
                    drawChoicePanel(-1, cursorPos[slot]);
                }
                resultValue[('\uffff' & ownerRef[slot])] = cursorPos[slot];
                break;
            case 2:
                // Passing -1 on odd ticks makes drawSlotRow draw no highlight, so the chosen row
                // blinks.
                if (++animTick[slot] > 6) {
                    postEvent(ownerRef[slot], 12);
                    screenMode = 0;
                    freeLink(slot);
                    return;
                }
                drawChoicePanel(-1, (animTick[slot] & 1) == 0 ? cursorPos[slot] : -1);
                break;
        }
    }

    /**
     * Shows one equip slot's hero and card and opens a command menu with the animFrames2 codes.
     * When the menu closes (bit 0x4), the owner gets bits 1 and the menu result in its
     * resultValue.
     */
    final void tickTransfer(int slot) {
        switch (states[slot]) {
            case 0:
                drawChoicePanel(subKind[slot], 0);
                shiftY = 0;
                shiftX = 0;
                screenMode = 1;
                startMenu(slot, 3);
                resultValue[slot] = cursorPos[slot];
                openCommandMenu(animFrames2, 5, 4, slot);
                states[slot]++;
                break;
            case 1:
                if ((getBits(slot) & 0x4) != 0) {
                    postEvent(ownerRef[slot], 1);
                    resultValue[('\uffff' & ownerRef[slot])] = resultValue[slot];
                    screenMode = 0;
                    freeLink(slot);
                    return;
                }
                break;
        }
    }

    /**
     * Rows outside 0..7 are skipped. Each row is drawn into buffer band (row % 6) * 32, so the six
     * bands are reused as the grid scrolls; row 7, for example, goes to band 1 at y 32. Cells that
     * fail the mode's check get drawTileGrid over them.
     */
    private void drawRow(int kind, int row) {
        if (row < 0 || row > 7) {
            return;
        }
        int y = (row % 6) << 5;
        bufferGraphics.setClip(0, y, 240, 32);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, y, 240, 32);
        for (int i = 0; i < 6; i++) {
            int slot = row * 6 + i;
            int x = 17 + i * 34;
            bufferGraphics.setClip(x, y, 32, 32);
            boolean flag = false;
            // Cell 0 always uses a fixed image. It is greyed for kinds 0..3 and 5, never for kind
            // -1, and for kind 4 only when canAfford(0) fails.
            if (slot == 0) {
                bufferGraphics.drawImage(images[0], x - 128, y - 80, 20);
                flag = kind >= 0 && kind != 4;
                if (kind == 4 && !canAfford(0)) {
                    flag = true;
                }
            } else {
                if (kind == 4) {
                    slot += 48;
                }
                // A negative id draws the empty-cell image and is never greyed.
                if (weaponIds[slot] < 0) {
                    bufferGraphics.drawImage(images[0], x - 96, y - 80, 20);
                } else {
                    int index = getIconIndex(slot);
                    bufferGraphics.drawImage(images[0], x - ((index % 8) << 5), y - (((index / 8) << 5) + 48), 20);
                    if (kind < 3) {
                        flag = !canEquip(kind, slot);
                    } else if (kind == 3) {
                        flag = !canUpgrade(slot);
                    } else if (kind == 5) {
                        flag = !canSell(slot);
                    } else {
                        // This branch covers kind 4, whose cells were shifted to 48..65 above.
                        flag = !canAfford(slot);
                    }
                }
            }
            if (flag) {
                drawTileGrid(bufferGraphics, x, y);
            }
        }
    }

    /**
     * Redraws the bottom band of the buffer, y 192..255, and sets menuLabels[3] for the cursor
     * cell. For normal cards it adds the kind icon, area marks and stats. Mode 4 also prints the
     * price on the y that drawCardInfo returned, or at 192 when nothing was drawn.
     */
    private void drawInfoPanel(int slot) {
        int cursor = cursorPos[slot];
        int kind = modes[slot];
        int j = 192;
        bufferGraphics.setColor(0);
        bufferGraphics.setClip(0, 192, 240, 64);
        bufferGraphics.fillRect(0, 192, 240, 64);
        bufferGraphics.setColor(16777215);

        if (kind == 4) {
            cursor += 48;
        }
        // A negative id gets only a fixed label, and the band stays blank.
        if (weaponIds[cursor] < 0) {
            menuLabels[3] = "\u4ec0\u4e48\u90fd\u6ca1\u6709";
            return;
        }
        if (weaponIds[cursor] == 0) {
            // Outside the shop, cell id 0 shows a text built from steps; a fixed text is used when
            // steps is 0.
            if (kind != 4) {
                if (steps == 0) {
                    menuLabels[3] = "\u6ca1\u6709\u96f6\u4ef6";
                } else {
                    menuLabels[3] = new StringBuffer().append(" ").append(steps).append("\u4e2a\u96f6\u4ef6").toString();
                }
            } else {
                menuLabels[3] = nameTable[0];
            }
        } else {
            menuLabels[3] = nameTable[weaponIds[cursor] << 2];
            drawClippedBuffer(images[0], 4, 192, iconCoords[weaponKinds[cursor]][0], iconCoords[weaponKinds[cursor]][1], 32, 32);
            drawMarks(cursor, 36, 192);
            j = drawCardInfo(cursor, 70, 192, true, kind != 4);
        }

        if (kind != 4) {
            return;
        }

        bufferGraphics.setClip(0, 192, 240, 64);
        bufferGraphics.setColor(16777215);
        int price = weaponPrices[cursor];
        bufferGraphics.drawString(new StringBuffer().append(numberPrefix).append(price).toString(), 4, j, 20);
    }

    /**
     * Full-screen detail drawn into the buffer. Modes 4 and 5 add the money header and move
     * everything down 21 pixels. Modes below 4 end with emptyText, while modes 4 and 5 end with a
     * price, halved in mode 5 to match the sale in tickConfirm.
     */
    private void drawDetailPanel(int slot) {
        int type = cursorPos[slot];
        if (modes[slot] == 4) {
            type += 48;
        }
        int top = 0;
        fillScreen(0);
        if (modes[slot] >= 4) {
            drawHeader(74, 0);
            top = 21;
        }
        int y = top + 4;
        bufferGraphics.setColor(16777215);
        bufferGraphics.setClip(0, 0, 240, 240);
        bufferGraphics.drawString(nameTable[weaponIds[type] << 2], 4, y, 20);
        y += rowHeight + 8;
        if (weaponIds[type] != 0) {
            int index = getIconIndex(type);
            drawClippedBuffer(images[0], 4, y, (index % 8) << 5, ((index / 8) << 5) + 48, 32, 32);
            if (isEquipped(type)) {
                drawClippedBuffer(images[0], 4, y - 8, 160, 32, 16, 16);
            }
            y = drawCardInfo(type, 52, y, true, true) + 16 + 4;
            drawClippedBuffer(images[0], 4, y, iconCoords[weaponKinds[type]][0], iconCoords[weaponKinds[type]][1], 32, 32);
            bufferGraphics.setColor(16777215);
            bufferGraphics.setClip(0, 0, 240, 240);
            // The kind's label sits 32 entries into ScriptEngine.labels.
            String text = ScriptEngine.labels[weaponKinds[type] + 32];
            int off;
            // skip leading spaces
            for (off = 0; text.indexOf(" ", off) == off; off++) ;
            bufferGraphics.drawString(text.substring(off), 52, y, 20);
            y += 36;
            drawMarks(type, 4, y);
        } else {
            drawClippedBuffer(images[0], 4, y, 128, 80, 32, 32);
        }
        bufferGraphics.setColor(16777215);
        bufferGraphics.setClip(0, 0, 240, 240);
        if (modes[slot] < 4) {
            bufferGraphics.drawString(emptyText, 52, y, 20);
        } else {
            int price = weaponPrices[type];
            if (modes[slot] == 5) {
                price /= 2;
            }
            bufferGraphics.drawString(new StringBuffer().append(numberPrefix).append(price).toString(), 52, y, 20);
        }
        // The box height follows the final y, so it grows with the number of lines drawn.
        bufferGraphics.drawRoundRect(0, top, 239, y + 32 + 4 - top - 1, 4, 4);
    }

    /**
     * Each line advances 17 pixels, and the y of the last line drawn is returned. For example,
     * withDef and withLevel at j = 192 put rank at 192, uses at 209 and level at 226, and return
     * 226.
     */
    private static int drawCardInfo(int type, int i, int j, boolean withDef, boolean withLevel) {
        if (withDef) {
            drawClippedBuffer(images[0], i, j, 240, 32, 16, 16);
            drawClippedBuffer(images[0], i + 16, j, 64, 16, 32, 16);
            drawDigits(weaponRanks[type], i + 48, j, 2, 16);
            j += 17;
        }
        drawClippedBuffer(images[0], i, j, 96, 0, 32, 16);
        // The uses digits sit one cell further right when the rank line is shown, to line up with
        // it.
        drawDigits(weaponUses[type], i + 16 * (withDef ? 3 : 2), j, 2, 16);
        j += 17;
        if (withLevel) {
            drawClippedBuffer(images[0], i, j, 64, 0, 32, 16);
            i += 32;
            int k = 0;
            do {
                // One pip per possible level, filled below weaponLevels. For example, level 2 of 4
                // draws two filled pips and two empty ones.
                if (k >= weaponMaxLevels[type]) {
                    break;
                }
                drawClippedBuffer(images[0], i, j, k >= weaponLevels[type] ? 144 : 128, 0, 16, 16);
                i += 16;
                k++;
            } while (true);
        }

        return j;
    }

    /**
     * Draws the card's weaponAreas pattern in 4-pixel cells over a 32x32 backdrop, using the same
     * bit order as drawBoardCell.
     */
    private void drawMarks(int type, int i, int j) {
        drawClippedBuffer(images[0], i, j, 0, 112, 32, 32);
        i += 6;
        j += 4;
        bufferGraphics.setColor(16744448);
        bufferGraphics.drawLine(i - 1, j + 12, i + 20 + 2, j + 12);
        bufferGraphics.setColor(16711680);
        int bits = patternMasks[weaponAreas[type]];
        int row = 0;
        do {
            if (row >= 6) {
                break;
            }
            int col = 0;
            do {
                if (col >= 5) {
                    break;
                }
                if ((bits & 0x20000000) != 0) {
                    bufferGraphics.fillRect(i + (col << 2), j + (row << 2), 4, 4);
                }
                bits <<= 1;
                col++;
            } while (true);
            row++;
        } while (true);
    }

    /**
     * With slot < 0, all three hero rows are drawn 72 pixels apart and row value is highlighted,
     * with -1 for none. Otherwise only that hero's row is drawn, followed by the card in its equip
     * slot.
     */
    private void drawChoicePanel(int slot, int value) {
        fillScreen(0);
        drawHeader(74, 0);
        if (slot < 0) {
            for (int j = 0; j < 3; j++) {
                drawSlotRow(j, 21 + j * 72, value, 72);
            }

            return;
        }
        drawSlotRow(slot, 21, slot, 72);
        int type = equipped[slot];
        bufferGraphics.setColor(16777215);
        bufferGraphics.setClip(0, 0, 240, 240);
        bufferGraphics.drawString(nameTable[weaponIds[type] << 2], 4, 97, 20);
        int y = 97 + (rowHeight + 8);
        int index = getIconIndex(type);
        drawClippedBuffer(images[0], 4, y, (index % 8) << 5, ((index / 8) << 5) + 48, 32, 32);
        drawClippedBuffer(images[0], 4, y - 8, 160, 32, 16, 16);
        int bottom = drawCardInfo(type, 52, y, true, true) + 16 + 4;
        bufferGraphics.setColor(16777215);
        bufferGraphics.setClip(0, 0, 240, 240);
        bufferGraphics.drawRoundRect(0, 93, 239, bottom - 93, 4, 4);
    }

    /**
     * Draws the header box at x 74 with the money shown as five digits.
     */
    private static void drawHeader(int sp, int y) {
        bufferGraphics.setColor(16777215);
        bufferGraphics.setClip(0, 0, 240, 240);
        bufferGraphics.drawRoundRect(74, y, 165, 19, 4, 4);
        y += 2;
        drawClippedBuffer(images[0], 77, y, 0, 0, 64, 16);
        drawDigits(money, 157, y, 5, 16);
    }

    /**
     * The highlight is drawn only when slot equals cursor. The row then shows the hero portrait
     * and name, followed by two stat lines.
     */
    private static void drawSlotRow(int slot, int y, int cursor, int height) {
        if (slot == cursor) {
            bufferGraphics.setClip(0, 0, 240, 240);
            bufferGraphics.setColor(24624);
            bufferGraphics.fillRect(2, y + 2, 233, 67);
            bufferGraphics.setColor(0);
            bufferGraphics.drawRect(1, y + 1, 234, 69);
            bufferGraphics.setColor(16776960);
            bufferGraphics.drawRoundRect(0, y, 236, 70, 4, 4);
        }
        int x = 4;
        y += 3;
        drawClippedBuffer(images[0], x, y, 160 + (slot << 5), 80, 32, 32);
        bufferGraphics.setColor(16777215);
        bufferGraphics.setClip(0, 0, 240, 240);
        bufferGraphics.drawString(heroNames[slot], x + 32 + 16, y, 20);
        y += 33;
        drawClippedBuffer(images[0], x, y, 64, 16, 32, 16);
        drawDigits(rankLevel[slot], x + 32, y, 2, 16);
        x += 80;
        drawClippedBuffer(images[0], x, y, 32, 16, 32, 16);
        drawDigits(heroMaxHp[slot], x + 32, y, 3, 16);
        x += 96;
        drawClippedBuffer(images[0], x, y, 64, 144, 32, 16);
        drawDigits(heroMoves[slot], x + 32, y, 1, 16);
        y += 16;
        x = 4;
        drawClippedBuffer(images[0], x, y, 0, 16, 32, 16);
        drawDigits(rankExp[slot], x + 32, y, 5, 16);
        x += 32 + 80;
        drawClippedBuffer(images[0], x, y, 160, 16, 16, 16);
        drawDigits(rankExtra[slot], x + 16, y, 5, 16);
    }

    /**
     * Map view. State 0 draws the borders and every record's picture into the buffer. State 1
     * moves a free cursor: cursorPos is x, clamped to 0..232, and cursorPacked is y, clamped to
     * 16..224. Any of the exit keys returns to the owner with 3.
     */
    final void tickIntro(int slot) {
        switch (states[slot]) {
            case 0:
                cursorPos[slot] = 140;
                cursorPacked[slot] = 120;
                modes[slot] = 0;
                fillScreen(15058780);
                for (int i = 0; i < 240; i += 64) {
                    drawClippedTo(images[0], i, 0, 0, 144, 64, 16, bufferGraphics, 0, 0, 240, 240);
                    drawClippedTo(images[0], i, 224, 0, 160, 64, 16, bufferGraphics, 0, 0, 240, 240);
                }

                for (int k = 1; k < 52; k++) {
                    int srcX;
                    int srcY;
                    int width;
                    int height;
                    // A flagged record uses its own source rectangle, stored at half scale in
                    // bytes 20..23. Otherwise the area-type byte 19 picks a default rectangle from
                    // colorTable. Both are doubled to screen pixels.
                    if ((flags[k / 32] & (1 << k % 32)) != 0) {
                        srcX = weaponData[k * 27 + 19 + 1] << 1;
                        srcY = weaponData[k * 27 + 19 + 2] << 1;
                        width = weaponData[k * 27 + 19 + 3] << 1;
                        height = weaponData[k * 27 + 19 + 4] << 1;
                    } else {
                        int base = weaponData[k * 27 + 19] << 2;
                        srcX = colorTable[base] << 1;
                        srcY = colorTable[base + 1] << 1;
                        width = colorTable[base + 2] << 1;
                        height = colorTable[base + 3] << 1;
                    }
                    int x = weaponData[k * 27 + 19 + 5] << 1;
                    int y;
                    // A picture that would pass y 224 is moved up to end there: y becomes 224 -
                    // height.
                    if ((y = weaponData[k * 27 + 19 + 6] << 1) + height > 224) {
                        y -= y + height - 240 + 16;
                    }
                    drawClippedBuffer(images[1], x, y, srcX, srcY, width, height);
                }
                shiftY = 0;
                shiftX = 0;
                screenMode = 1;
                states[slot]++;
            case 1:
                if ((pressedKeys & 0x50021) != 0) {
                    playEffect(1);
                    postEvent(ownerRef[slot], 3);
                    screenMode = 0;
                    freeLink(slot);
                    return;
                }
                // movement speed grows while a direction is held
                if ((prevKeys & 0xf154) != 0) {
                    if (modes[slot] < 16) {
                        modes[slot]++;
                    }
                } else {
                    modes[slot] = 0;
                }
                if ((prevKeys & 0x1004) != 0) {
                    if ((cursorPacked[slot] -= modes[slot]) < 16) {
                        cursorPacked[slot] = 16;
                    }
                } else if ((prevKeys & 0x8100) != 0) {
                    if ((cursorPacked[slot] += modes[slot]) > 224) {
                        cursorPacked[slot] = 224;
                    }
                }
                if ((prevKeys & 0x2010) != 0) {
                    if ((cursorPos[slot] -= modes[slot]) < 0) {
                        cursorPos[slot] = 0;
                    }
                } else if ((prevKeys & 0x4040) != 0) {
                    if ((cursorPos[slot] += modes[slot]) > 232) {
                        cursorPos[slot] = 232;
                    }
                }
                // Code 104 is queued so the node is drawn each tick, which is where the tooltip
                // appears.
                queueDrawNode(slot, entryKind[slot], 0, 104);
                break;
        }
    }

    /**
     * Finds the first record, from 1 to 51, whose rectangle contains the cursor. The test uses
     * that record's own size bytes and the same bottom clamp as tickIntro. If a record is found, a
     * nine-character box is drawn in the half of the screen away from the cursor, and the pointer
     * is always drawn.
     */
    final void tickTooltip(int slot) {
        resetState();
        int i;
        for (i = 1; i < 52; i++) {
            int x = weaponData[i * 27 + 19 + 5] << 1;
            int y = weaponData[i * 27 + 19 + 6] << 1;
            int w = weaponData[i * 27 + 19 + 3] << 1;
            int h = weaponData[i * 27 + 19 + 4] << 1;
            if (y + h > 224) {
                y -= y + h - 240 + 16;
            }
            if (x < cursorPos[slot] && cursorPos[slot] < x + w &&
                    y < cursorPacked[slot] && cursorPacked[slot] < y + h) break;
        }
        if (i < 52) {
            int sWidth = charWidth * 9 + 8;
            int sHeight = (rowHeight << 2) + 6;
            int sx = (240 - sWidth) / 2;
            int sy = (120 - sHeight) / 2;
            // A cursor in the upper part, y < 128, puts the box in the lower half so the box does
            // not cover it.
            if (cursorPacked[slot] < 128) {
                sy += 120;
            }
            graphics.setClip(0, 0, 240, 240);
            graphics.setColor(7356464);
            graphics.fillRect(sx + 2, sy + 2, sWidth - 4, sHeight - 4);
            graphics.setColor(0);
            graphics.drawRect(sx + 1, sy + 1, sWidth - 2 - 1, sHeight - 2 - 1);
            graphics.setColor(16777215);
            graphics.drawRoundRect(sx, sy, sWidth - 1, sHeight - 1, 4, 4);
            sx += 4;
            sy += 3;
            graphics.setColor(16776960);
            // Flagged records show their name; the others show the generic name for their area
            // type.
            if ((flags[i / 32] & (1 << i % 32)) != 0) {
                graphics.drawString(nameTable[i << 2], sx, sy, 20);
            } else {
                graphics.drawString(slotNames[weaponData[i * 27 + 19]], sx, sy, 20);
            }
            graphics.setColor(16777215);
        }
        drawClipped(images[0], cursorPos[slot], cursorPacked[slot] - 16, 176, 0, 16, 16);
    }

    /**
     * Loads resources, resets the shop stock, then loops on a command menu. Codes 7, 8 and 12 open
     * a grid child in modes 4, 5 and 3; code 12 is offered only while steps > 0. Any other code
     * hands the node to handler 48. The loop resumes when the child posts 3 or 4.
     */
    final void tickStart(int slot) {
        int i;
        switch (states[slot]) {
            case 0:
                freeSlots(1);
                clearImages();
                loadResources(limits);
                states[slot]++;
                // falls through to the reset once loading is done
            case 1:
                // Waits here until screenBuf is null before touching the stock.
                if (screenBuf != null) break;
                canvas.clearKeys();
                for (i = 0; i < 18; i++) {
                    weaponIds[i + 48] = startCards[i];
                    loadWeaponStats(i + 48, true);
                }

                dialogOpen = false;
                animTick[slot] = 0;
                subKind[slot] = 0;
                lastRow[slot] = 0;
                canvas.setSoftKeys(commands[4], commands[3]);
                states[slot] = 16;
                break;
            case 16:
                clearAll();
                // Draws a 16x16 map of 16-pixel tiles from the 256 bytes after mapOffsets[5] + 4.
                // Each tile index picks a 16-pixel source cell, 16 per row.
                int j = mapOffsets[5] + 4;
                for (int y = 0; y < 256; y += 16) {
                    for (int x = 0; x < 256; x += 16) {
                        int tile = packedData[j++] & 0xFF;
                        drawClippedBuffer(images[4], x - 8, y - 8, (tile % 16) << 3 << 1, (tile / 16) << 3 << 1, 16, 16);
                    }
                }

                shiftY = 0;
                shiftX = 0;
                screenMode = 1;
                i = 0;
                keyBuf[i++] = 7;
                keyBuf[i++] = 8;
                if (steps > 0) {
                    keyBuf[i++] = 12;
                }
                keyBuf[i] = 44;
                // animTick keeps the last menu result, so the menu reopens with the same seed.
                resultValue[slot] = animTick[slot];
                openCommandMenu(keyBuf, 1, 1, slot);
                spawnEffect(spriteSets[15], 14, 77, 120, 120, 1, 5, 5, 262144 + slot);
                states[slot]++;
            case 17:
                if ((getBits(slot) & 0x4) == 0) {
                    return;
                }
                postEvent(262144 + slot, 2);
                screenMode = 0;
                animTick[slot] = resultValue[slot];
                switch ((resultValue[slot] >> 8) & 0xFF) {
                    case 7:
                        i = 4;
                        break;
                    case 8:
                        i = 5;
                        break;
                    case 12:
                        i = 3;
                        break;
                    default:
                        pendingText = dialogOpen ? pageIndex : -1;
                        canvas.setSoftKeys(commands[0], commands[1]);
                        waitFrames[slot] = 48;
                        states[slot] = 0;
                        return;
                }
                // The child grid writes its cursor into this entry, and state 18 copies the low
                // byte back into subKind.
                resultValue[slot] = subKind[slot];
                int entry = allocLink(96, 4);
                entryKind[entry] = 4;
                ownerRef[entry] = slot;
                modes[entry] = i;
                postEvent(slot, 1);
                states[slot]++;
            case 18:
                i = getBits(slot);
                if (i != 3 && i != 4) {
                    return;
                }
                subKind[slot] = resultValue[slot] & 0xFF;
                // Only a 4 from the child sets dialogOpen, which in turn decides pendingText when
                // the menu is left.
                if (i == 4) {
                    dialogOpen = true;
                }
                states[slot] = 16;
                break;
        }
    }

    /**
     * Cell 0 is never selectable. With bit 0x40 of items[5] set, any price except -1 qualifies;
     * otherwise the price must be positive.
     */
    private static boolean isSelectable(int i) {
        if (i != 0) {
            if ((items[5] & 0x40) != 0) {
                if (weaponPrices[i] != -1) {
                    return true;
                }
            } else if (weaponPrices[i] > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a type-120 node that plays animation k of sprite set i. It is placed at x 120 and at
     * the y given, and drawn with entry kind y0. It sets resultValue to 1 for tickClick's flag,
     * then posts 1 to the ref it was given, which is also the node's owner.
     */
    private static void spawnEffect(int i, int j, int k, int x, int y,
                                    int f, int x0, int y0, int slot) {
        int id = allocLink(120, 5);
        entryKind[id] = y0;
        ownerRef[id] = slot;
        cursorPos[id] = 120;
        cursorPacked[id] = y;
        startAnimation(id, i, spriteData[j], animations[k]);
        resultValue[id] = 1;
        postEvent(slot, 1);
    }

    /**
     * An effect stays alive until its owner's bits read 2. tickDetail and tickStart post that 2
     * when they are done with it.
     */
    static void tickEffect(int slot) {
        if (getBits(ownerRef[slot]) == 2) {
            freeLink(slot);
            return;
        }
        queueDrawNode(slot, entryKind[slot], 0, 120);
    }

    static void tickClick(int slot) {
        // A nonzero resultValue is passed as the flag to playAnimation. Only when it is zero does
        // a true result from playAnimation post 2 to the owner.
        boolean hit = playAnimation(slot, cursorPos[slot], cursorPacked[slot], resultValue[slot] != 0);
        if (resultValue[slot] == 0) {
            if (hit) {
                postEvent(ownerRef[slot], 2);
            }
        }
    }

    /**
     * Byte 17 of the id's 27-byte weaponData record.
     */
    private static int getIconIndex(int type) {
        return weaponData[weaponIds[type] * 27 + 17];
    }
}
