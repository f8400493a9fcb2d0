/*
 * Runs a turn-based battle on a grid of 5 columns and 6 rows, with heroes 0-2 on rows 3-5 and up
 * to three enemies 3-5 on rows 0-2. advanceUnit is a per-frame state machine: it places the units,
 * sorts each round by speed, takes a hero's command or an enemy's scripted plan, walks the actor
 * and scans the marked cells to resolve the attack. It ends in rewards, defeat or time-up. Drawing
 * nodes for units, HUD, banner, damage numbers and flashes read the same static arrays and are
 * steered by link bits set through setLink. itemSlots holds the visible cell flags; itemCounts and
 * itemPrices are scratch grids for the enemy AI.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BattleScreen extends Game {
    /**
     * Passed to loadResources when a battle is set up; state 1 then returns on every frame while
     * screenBuf is non-null.
     */
    private int[] frameOffsets = new int[]{406, 658, 915, 1152, 1409, 58880, 59137, 59394, 0};
    /**
     * Turn banner texts: TextTable entries 0-3, plus a copy of messageLabels[1] at index 4. State
     * 12 shows the count followed by entry 0. State 16 shows entries 1 and 2 around a count above
     * 1, entry 3 for the last turn and entry 4 at zero, the last two in red.
     */
    private static String[] terrainLabels = new String[5];
    /**
     * TextTable entry 4, appended after a unit's name on the turn banner and in the attack
     * announcement.
     */
    private static String separatorText = "";
    /**
     * TextTable entry 5, the message line while the player picks a cell to move to.
     */
    private static String waitLabel = "";
    /**
     * TextTable entries 6-25, the battle log lines indexed 0-19 by buildStatusText, setSuffixLabel
     * and the attack states.
     */
    private static String[] actionLabels = new String[20];
    /**
     * TextTable entries 26-35, used for the time-up, victory, reward and defeat messages.
     */
    private static String[] messageLabels = new String[10];
    /**
     * TextTable entry 36, the single menu item opened after a defeat.
     */
    private static String cancelLabel = "";
    // Per battle: three enemy types, turn limit, rewards and possible drops, ten entries each
    private static short[] unitDataTable;
    /**
     * Five sprite ids per hero, read at unitTypes * 5 + pose by getSpriteId. Heroes carry their
     * own index as type, so the three heroes use entries 0-4, 5-9 and 10-14.
     */
    private static short[] spriteFrameTable;
    // Source x/y of the status icons, indexed by status
    private static short[] spriteSizeTable;

    // Per-node arrays shared with Game's helpers and the other scenes (index = node)
    static int[] states = cellState;
    /**
     * Set in state 172 to the controller's objData: 48 after a win, a time-up or state 52, and 8
     * after a defeat.
     */
    static int[] nextScene = cellType;
    static int[] objLinks = cellGroup;
    static int[] objLayers = cellOwner;
    /**
     * After startFade, the controller waits in states 2 and 168 until this entry turns negative.
     */
    static int[] objDelay = cellBits;
    static int[] objValue = cellMax;
    static int[] objMode = cellValue;
    /**
     * A frame countdown for the controller's message states. Other nodes reuse it: the HUD keeps
     * its last highlighted hero here, and a damage number its ones digit.
     */
    static int[] objTimer = cellPtr;
    // Per-node arrays used by the battle alone; none of them is touched by startAnimation or
    // playAnimation
    static int[] objData = new int[65];
    /**
     * Sprite data handed to startAnimation and setAnimation, together with objData, by the unit
     * drawers.
     */
    static int[] objSprites = new int[65];
    /**
     * Grid cell of a damage number or effect flash, projected to the screen the same way as a
     * unit's cell.
     */
    static int[] objGridX = new int[65];
    static int[] objGridY = new int[65];
    /**
     * For a unit drawer, bit 0 decides whether it is queued for drawing this frame; for a damage
     * number it shifts the digits left by 8 px per digit.
     */
    static int[] objOffsetX = new int[65];
    /**
     * Vertical shift of a damage number above its cell, and the height of the HUD strip.
     */
    static int[] objOffsetY = new int[65];
    /**
     * Screen y where the HUD strip starts, set once by drawHud and read by drawCursor.
     */
    static int[] objTop = new int[65];
    /**
     * Hits per target for the controller, and the tens digit for a damage number.
     */
    static int[] objCount = new int[65];
    /**
     * Targets hit so far in the attack scan; between uses of the selector it also keeps the
     * selector's last cursor position.
     */
    static int[] objCursor = new int[65];
    /**
     * Hits still due on the current cell during the attack scan, and the hundreds digit for a
     * damage number.
     */
    static int[] objRemaining = new int[65];
    // Battle units 0-5: heroes 0-2, enemy slots 3-5
    static int[] unitX = new int[6];
    static int[] unitY = new int[6];
    /**
     * Heroes hold their own index; enemy slots hold the type read from unitDataTable, where 0
     * leaves the slot empty.
     */
    static int[] unitTypes = new int[6];
    /**
     * Start of the unit's 23-entry block in scriptData (23 * type). Heroes have -1, and their
     * stats come from the hero and weapon arrays instead.
     */
    static int[] unitDataOffsets = new int[6];
    /**
     * Manhattan radius of the cells that markMoveArea offers.
     */
    static int[] moveRanges = new int[6];
    /**
     * Current hit points; 0 marks a fallen unit, which the turn order, target search and victory
     * checks pass over.
     */
    static int[] hp = new int[6];
    /**
     * Bits 0-3 hold ailment 1-4. 0x40 is set once the unit has moved this turn, and 0x80 once it
     * has defended, which halves the damage it takes. State 20 drops both high bits when the
     * unit's next turn starts.
     */
    static int[] statusFlags = new int[6];
    /**
     * Turns left on the ailment, counted down at the start of each of the unit's own turns.
     */
    static int[] statusTurns = new int[6];
    /**
     * Strength of ailments 3 and 4. Ailment 3 adds it to getRange and to the hit power of kind 1
     * weapons; ailment 4 subtracts it in getSpeedValue.
     */
    static int[] statusPower = new int[6];
    /**
     * Turn-order key. Heroes take it from their equipped weapon every round, enemies from entry 5
     * of their block.
     */
    static int[] speeds = new int[6];
    /**
     * Entry 6 of an enemy's block: the kind used for every enemy action other than a plain attack
     * (aiActions 2).
     */
    static int[] attackTypes = new int[6];
    /**
     * Number appended to an enemy's name when several of the same kind take part; 0 when the enemy
     * has none.
     */
    static int[] nameSuffixes = new int[6];
    /**
     * Cell that the unit walks to in state 113; targetY holds the row.
     */
    static int[] targetX = new int[6];
    static int[] targetY = new int[6];
    /**
     * Enemy plan from state 68: 1 moves and then defends, 2 moves and then uses the plain attack,
     * 3 moves and then uses the skill.
     */
    static int[] aiActions = new int[6];
    /**
     * Unit indices sorted by speed at the start of each round; elapsed is the position of the unit
     * acting now.
     */
    static int[] turnOrder = new int[6];
    /**
     * Node of each unit's drawer, allocated in state 0 on the shared unit link.
     */
    static int[] unitObjects = new int[6];
    /**
     * Per-unit animation requests. In [0], bits 0-3 are the command: 1 sets a pose, 2 plays a pose
     * [2] times and then settles on pose [3], 3 dies, 4 revives. Bit 0x80 of [0] shows the info
     * box, and [1] is the pose.
     */
    static int[][] animCommands = statGrid;
    /**
     * Per-unit animation state: [0] is the animation id, [1] the flag passed to playAnimation (1
     * for repeating poses, 0 for the death run), and [2] is 1 once playAnimation reports true.
     */
    static int[][] animStates = statCols;
    /**
     * Enemy names with their number suffix, built in state 0.
     */
    static String[] displayNames = msgText;
    /**
     * Cell the attack scan looks at next. It survives across frames while the scan waits on
     * effects and damage numbers.
     */
    private static int scanX;
    private static int scanY;
    /**
     * Unit hit last by the scan, read by states 99 and 100.
     */
    private static int targetUnit;
    private static int deathTicks;
    /**
     * Set whenever hp or weapon uses change, so that drawHud repaints the hero panels.
     */
    private static boolean hudDirty;
    // The battle menu codes are kept in Game's keyBuf
    static int[] menuItems = keyBuf;

    /**
     * Writes the bits of a link slot through Game's setBits. The nodes on a link run while it
     * holds 0 or 1, free themselves at 2 and stand still at 4. A node that has finished sets 3.
     */
    static void setLink(int link, int value) { setBits(link, value); }

    static {
        // Ten shorts per battle, starting at battleId * 10. Entries 0-2 are enemy types, and 0
        // leaves the slot empty. Entry 3 is the starting value of bestScore, 4 the experience
        // shared by the surviving heroes and 5 the money. Entries 6-9 are four drop candidates, of
        // which one is drawn; -1 means no drop. Non-zero types must come before zeros in a block,
        // because only the first killCount enemy slots fall below cashTotal. Example: block 4
        // starts at 40 with types 2, 4, 5, so killCount is 3 and cashTotal 6.
        short[] table = new short[820];
        // Block 0 sets only its drop slots, so its enemy types, turn limit and rewards all stay 0.
        // Entries left unset elsewhere are also 0, and a 0 in a drop slot passes the missCount >=
        // 0 test in state 147; only -1 means no drop. Example: block 10, at 100, has one enemy of
        // type 10, 20 turns, 40 experience, 15 money and four drop slots of 0.
        table[6] = -1;
        table[7] = -1;
        table[8] = -1;
        table[9] = -1;
        table[10] = 1;
        table[13] = 15;
        table[14] = 15;
        table[15] = 7;
        table[16] = 5;
        table[17] = 6;
        table[20] = 1;
        table[21] = 2;
        table[22] = 3;
        table[23] = 15;
        table[24] = 15;
        table[25] = 7;
        table[26] = 5;
        table[27] = 7;
        table[30] = 1;
        table[31] = 4;
        table[33] = 15;
        table[34] = 18;
        table[35] = 7;
        table[36] = 11;
        table[37] = 9;
        table[40] = 2;
        table[41] = 4;
        table[42] = 5;
        table[43] = 15;
        table[44] = 21;
        table[45] = 8;
        table[46] = 7;
        table[47] = 8;
        table[48] = 5;
        table[50] = 3;
        table[51] = 6;
        table[53] = 12;
        table[54] = 21;
        table[55] = 8;
        table[56] = 6;
        table[57] = 9;
        table[58] = 7;
        table[60] = 4;
        table[61] = 5;
        table[62] = 6;
        table[63] = 12;
        table[64] = 21;
        table[65] = 8;
        table[66] = 11;
        table[67] = 5;
        table[68] = 6;
        table[70] = 7;
        table[71] = 1;
        table[72] = 2;
        table[73] = 15;
        table[74] = 24;
        table[75] = 10;
        table[76] = 10;
        table[77] = 7;
        table[78] = 9;
        table[80] = 7;
        table[81] = 4;
        table[82] = 5;
        table[83] = 10;
        table[84] = 24;
        table[85] = 10;
        table[86] = 5;
        table[87] = 6;
        table[90] = 7;
        table[91] = 8;
        table[92] = 9;
        table[93] = 12;
        table[94] = 24;
        table[95] = 10;
        table[96] = 7;
        table[97] = 10;
        table[98] = 14;
        table[100] = 10;
        table[103] = 20;
        table[104] = 40;
        table[105] = 15;
        table[110] = 11;
        table[111] = 12;
        table[112] = 13;
        table[113] = 12;
        table[114] = 24;
        table[115] = 7;
        table[116] = 14;
        table[117] = 5;
        table[120] = 12;
        table[121] = 13;
        table[122] = 14;
        table[123] = 15;
        table[124] = 30;
        table[125] = 10;
        table[126] = 6;
        table[127] = 14;
        table[128] = 6;
        table[130] = 15;
        table[131] = 16;
        table[132] = 13;
        table[133] = 10;
        table[134] = 33;
        table[135] = 10;
        table[136] = 8;
        table[137] = 13;
        table[138] = 6;
        table[140] = 17;
        table[141] = 18;
        table[142] = 12;
        table[143] = 8;
        table[144] = 36;
        table[145] = 12;
        table[146] = 9;
        table[147] = 11;
        table[150] = 19;
        table[151] = 12;
        table[152] = 13;
        table[153] = 9;
        table[154] = 42;
        table[155] = 12;
        table[156] = 5;
        table[157] = 6;
        table[158] = 7;
        table[160] = 17;
        table[161] = 18;
        table[162] = 19;
        table[163] = 12;
        table[164] = 45;
        table[165] = 11;
        table[166] = 10;
        table[167] = 5;
        table[170] = 20;
        table[171] = 21;
        table[173] = 12;
        table[174] = 48;
        table[175] = 13;
        table[176] = 6;
        table[177] = 7;
        table[180] = 20;
        table[181] = 21;
        table[182] = 22;
        table[183] = 10;
        table[184] = 51;
        table[185] = 14;
        table[186] = 8;
        table[187] = 9;
        table[188] = 31;
        table[190] = 19;
        table[191] = 22;
        table[192] = 15;
        table[193] = 11;
        table[194] = 54;
        table[195] = 15;
        table[196] = 13;
        table[198] = 8;
        table[200] = 11;
        table[201] = 21;
        table[202] = 18;
        table[203] = 12;
        table[204] = 57;
        table[205] = 16;
        table[206] = 31;
        table[207] = 10;
        table[208] = 9;
        table[209] = 31;
        table[210] = 23;
        table[211] = 24;
        table[212] = 25;
        table[213] = 9;
        table[214] = 60;
        table[215] = 16;
        table[216] = 11;
        table[218] = 10;
        table[220] = 23;
        table[221] = 25;
        table[223] = 12;
        table[224] = 63;
        table[225] = 17;
        table[226] = 9;
        table[227] = 13;
        table[228] = 14;
        table[230] = 26;
        table[231] = 27;
        table[233] = 10;
        table[234] = 63;
        table[235] = 17;
        table[236] = 30;
        table[238] = 10;
        table[240] = 26;
        table[241] = 27;
        table[242] = 28;
        table[243] = 14;
        table[244] = 63;
        table[245] = 18;
        table[246] = 16;
        table[247] = 13;
        table[248] = 30;
        table[250] = 29;
        table[251] = 31;
        table[252] = 23;
        table[253] = 12;
        table[254] = 69;
        table[255] = 19;
        table[256] = 19;
        table[257] = 9;
        table[258] = 30;
        table[260] = 29;
        table[261] = 30;
        table[262] = 31;
        table[263] = 12;
        table[264] = 72;
        table[265] = 20;
        table[266] = 10;
        table[267] = 11;
        table[270] = 32;
        table[271] = 33;
        table[273] = 12;
        table[274] = 75;
        table[275] = 22;
        table[276] = 18;
        table[277] = 14;
        table[280] = 32;
        table[281] = 31;
        table[282] = 31;
        table[283] = 14;
        table[284] = 75;
        table[285] = 25;
        table[286] = 33;
        table[287] = 19;
        table[288] = 33;
        table[290] = 27;
        table[291] = 31;
        table[292] = 33;
        table[293] = 10;
        table[294] = 81;
        table[295] = 22;
        table[296] = 24;
        table[297] = 16;
        table[298] = 18;
        table[300] = 24;
        table[301] = 32;
        table[302] = 33;
        table[303] = 12;
        table[304] = 84;
        table[305] = 23;
        table[306] = 32;
        table[307] = 9;
        table[308] = 13;
        table[310] = 35;
        table[311] = 36;
        table[312] = 37;
        table[313] = 10;
        table[314] = 90;
        table[315] = 25;
        table[316] = 17;
        table[317] = 18;
        table[318] = 37;
        table[320] = 36;
        table[321] = 38;
        table[322] = 39;
        table[323] = 12;
        table[324] = 93;
        table[325] = 25;
        table[326] = 19;
        table[327] = 21;
        table[328] = 32;
        table[330] = 40;
        table[331] = 41;
        table[332] = 42;
        table[333] = 9;
        table[334] = 96;
        table[335] = 24;
        table[336] = 17;
        table[337] = 37;
        table[338] = 37;
        table[340] = 43;
        table[341] = 44;
        table[342] = 45;
        table[343] = 10;
        table[344] = 102;
        table[345] = 23;
        table[346] = 19;
        table[347] = 20;
        table[348] = 34;
        table[350] = 44;
        table[351] = 45;
        table[352] = 46;
        table[353] = 8;
        table[354] = 114;
        table[355] = 24;
        table[356] = 22;
        table[357] = 19;
        table[358] = 34;
        table[360] = 36;
        table[361] = 38;
        table[362] = 42;
        table[363] = 10;
        table[364] = 120;
        table[365] = 24;
        table[366] = 24;
        table[367] = 25;
        table[368] = 24;
        table[370] = 40;
        table[371] = 43;
        table[372] = 46;
        table[373] = 10;
        table[374] = 135;
        table[375] = 25;
        table[376] = 22;
        table[377] = 21;
        table[378] = 20;
        table[379] = 22;
        table[380] = 45;
        table[381] = 46;
        table[382] = 42;
        table[383] = 10;
        table[384] = 156;
        table[385] = 26;
        table[386] = 25;
        table[387] = 34;
        table[388] = 18;
        table[390] = 42;
        table[391] = 43;
        table[392] = 35;
        table[393] = 9;
        table[394] = 165;
        table[395] = 26;
        table[396] = 11;
        table[397] = 19;
        table[398] = 5;
        table[400] = 34;
        table[403] = 10;
        table[404] = 450;
        table[405] = 100;
        table[410] = 48;
        table[411] = 49;
        table[412] = 50;
        table[413] = 7;
        table[414] = 195;
        table[415] = 26;
        table[416] = 23;
        table[417] = 24;
        table[418] = 30;
        table[420] = 51;
        table[421] = 52;
        table[422] = 53;
        table[423] = 8;
        table[424] = 234;
        table[425] = 27;
        table[426] = 21;
        table[427] = 22;
        table[430] = 49;
        table[431] = 53;
        table[432] = 51;
        table[433] = 7;
        table[434] = 255;
        table[435] = 27;
        table[436] = 24;
        table[437] = 25;
        table[440] = 54;
        table[441] = 55;
        table[442] = 56;
        table[443] = 10;
        table[444] = 279;
        table[445] = 28;
        table[446] = 40;
        table[447] = 24;
        table[448] = 40;
        table[450] = 48;
        table[451] = 55;
        table[452] = 56;
        table[453] = 10;
        table[454] = 294;
        table[455] = 28;
        table[456] = 25;
        table[457] = 27;
        table[458] = 27;
        table[460] = 54;
        table[461] = 57;
        table[462] = 58;
        table[463] = 9;
        table[464] = 300;
        table[465] = 29;
        table[466] = 42;
        table[467] = 23;
        table[468] = 40;
        table[470] = 50;
        table[471] = 59;
        table[472] = 52;
        table[473] = 7;
        table[474] = 345;
        table[475] = 29;
        table[476] = 24;
        table[478] = 42;
        table[480] = 55;
        table[481] = 58;
        table[482] = 55;
        table[483] = 10;
        table[484] = 360;
        table[485] = 30;
        table[486] = 28;
        table[487] = 40;
        table[490] = 57;
        table[491] = 59;
        table[492] = 58;
        table[493] = 10;
        table[494] = 387;
        table[495] = 30;
        table[496] = 11;
        table[498] = 13;
        table[500] = 59;
        table[501] = 55;
        table[502] = 58;
        table[503] = 8;
        table[504] = 405;
        table[505] = 32;
        table[506] = 23;
        table[507] = 21;
        table[508] = 16;
        table[510] = 60;
        table[511] = 61;
        table[512] = 62;
        table[513] = 9;
        table[514] = 435;
        table[515] = 31;
        table[516] = 21;
        table[517] = 22;
        table[518] = 42;
        table[520] = 60;
        table[521] = 62;
        table[522] = 63;
        table[523] = 6;
        table[524] = 450;
        table[525] = 32;
        table[526] = 28;
        table[527] = 23;
        table[528] = 43;
        table[530] = 63;
        table[531] = 64;
        table[532] = 65;
        table[533] = 7;
        table[534] = 453;
        table[535] = 32;
        table[536] = 24;
        table[537] = 29;
        table[538] = 43;
        table[540] = 64;
        table[541] = 66;
        table[542] = 67;
        table[543] = 8;
        table[544] = 474;
        table[545] = 33;
        table[546] = 22;
        table[547] = 17;
        table[548] = 43;
        table[550] = 67;
        table[551] = 68;
        table[552] = 69;
        table[553] = 10;
        table[554] = 495;
        table[555] = 33;
        table[556] = 29;
        table[557] = 45;
        table[558] = 27;
        table[560] = 69;
        table[561] = 70;
        table[562] = 71;
        table[563] = 7;
        table[564] = 504;
        table[565] = 34;
        table[566] = 21;
        table[567] = 39;
        table[568] = 35;
        table[569] = 38;
        table[570] = 61;
        table[571] = 65;
        table[572] = 69;
        table[573] = 7;
        table[574] = 540;
        table[575] = 35;
        table[576] = 26;
        table[577] = 45;
        table[580] = 68;
        table[581] = 66;
        table[582] = 60;
        table[583] = 10;
        table[584] = 546;
        table[585] = 35;
        table[586] = 6;
        table[587] = 45;
        table[590] = 60;
        table[591] = 62;
        table[592] = 64;
        table[593] = 10;
        table[594] = 567;
        table[595] = 36;
        table[596] = 6;
        table[598] = 35;
        table[600] = 84;
        table[603] = 15;
        table[604] = 1000;
        table[605] = 200;
        table[610] = 72;
        table[611] = 73;
        table[612] = 74;
        table[613] = 7;
        table[614] = 600;
        table[615] = 36;
        table[616] = 21;
        table[617] = 22;
        table[618] = 26;
        table[620] = 74;
        table[621] = 75;
        table[622] = 76;
        table[623] = 8;
        table[624] = 642;
        table[625] = 36;
        table[626] = 28;
        table[627] = 23;
        table[628] = 47;
        table[630] = 77;
        table[631] = 79;
        table[632] = 81;
        table[633] = 8;
        table[634] = 669;
        table[635] = 37;
        table[636] = 24;
        table[637] = 29;
        table[638] = 39;
        table[640] = 78;
        table[641] = 81;
        table[642] = 82;
        table[643] = 9;
        table[644] = 690;
        table[645] = 38;
        table[646] = 22;
        table[647] = 17;
        table[650] = 80;
        table[651] = 83;
        table[652] = 82;
        table[653] = 7;
        table[654] = 726;
        table[655] = 38;
        table[656] = 29;
        table[657] = 50;
        table[658] = 36;
        table[660] = 75;
        table[661] = 76;
        table[662] = 78;
        table[663] = 11;
        table[664] = 750;
        table[665] = 39;
        table[666] = 21;
        table[667] = 39;
        table[668] = 39;
        table[670] = 77;
        table[671] = 80;
        table[672] = 81;
        table[673] = 12;
        table[674] = 777;
        table[675] = 40;
        table[676] = 48;
        table[677] = 29;
        table[680] = 74;
        table[681] = 81;
        table[682] = 82;
        table[683] = 12;
        table[684] = 792;
        table[685] = 40;
        table[686] = 47;
        table[687] = 50;
        table[688] = 48;
        table[690] = 81;
        table[691] = 82;
        table[692] = 79;
        table[693] = 10;
        table[694] = 813;
        table[695] = 43;
        table[696] = 32;
        table[697] = 50;
        table[698] = 35;
        table[700] = 47;
        table[703] = 25;
        table[704] = 300;
        table[710] = 99;
        table[713] = 20;
        table[714] = 2000;
        table[715] = 300;
        table[720] = 85;
        table[721] = 86;
        table[722] = 87;
        table[723] = 10;
        table[724] = 840;
        table[725] = 50;
        table[727] = 50;
        table[730] = 88;
        table[731] = 89;
        table[732] = 90;
        table[733] = 10;
        table[734] = 846;
        table[735] = 50;
        table[737] = 48;
        table[740] = 91;
        table[741] = 92;
        table[742] = 93;
        table[743] = 10;
        table[744] = 855;
        table[745] = 60;
        table[747] = 36;
        table[750] = 94;
        table[751] = 95;
        table[752] = 96;
        table[753] = 8;
        table[754] = 287;
        table[755] = 60;
        table[756] = 4;
        table[757] = 27;
        table[760] = 97;
        table[761] = 98;
        table[762] = 96;
        table[763] = 8;
        table[764] = 861;
        table[765] = 70;
        table[766] = 18;
        table[767] = 12;
        table[770] = 97;
        table[771] = 86;
        table[772] = 95;
        table[773] = 7;
        table[774] = 882;
        table[775] = 70;
        table[776] = 20;
        table[777] = 15;
        table[780] = 91;
        table[781] = 93;
        table[782] = 85;
        table[783] = 10;
        table[784] = 885;
        table[785] = 80;
        table[786] = 27;
        table[787] = 44;
        table[790] = 94;
        table[791] = 96;
        table[792] = 95;
        table[793] = 9;
        table[794] = 888;
        table[795] = 80;
        table[796] = 36;
        table[797] = 46;
        table[800] = 88;
        table[801] = 98;
        table[802] = 95;
        table[803] = 10;
        table[804] = 900;
        table[805] = 90;
        table[806] = 48;
        table[807] = 20;
        table[810] = 98;
        table[811] = 98;
        table[812] = 85;
        table[813] = 10;
        table[814] = 1000;
        table[815] = 100;
        table[816] = 50;
        table[817] = 18;
        unitDataTable = table;
        spriteFrameTable = new short[]{96, 92, 93, 94, 97, 90, 87, 88, 89, 91, 104, 101, 102, 103, 105};
        spriteSizeTable = new short[]{0, 0, 96, 112, 192, 112, 128, 112, 160, 112};
    }

    /**
     * Advances the battle controller node uid by one frame. The case picked by states[uid] does
     * its work and then either returns, falls through to the next state in the same frame, or
     * breaks out of update. Most message states count objTimer down and also move on early when a
     * key in mask 0x30020 is pressed.
     */
    final void advanceUnit(int uid) {
        // The texts are read again from TextTable on every call, before the state is handled.
        for (int i = 0; i < 4; i++) {
            terrainLabels[i] = TextTable.getPrimary(i);
        }
        separatorText = TextTable.getPrimary(4);
        waitLabel = TextTable.getPrimary(5);
        for (int i = 6; i < 26; i++) {
            actionLabels[i - 6] = TextTable.getPrimary(i);
        }
        for (int i = 26; i < 36; i++) {
            messageLabels[i - 26] = TextTable.getPrimary(i);
        }
        cancelLabel = TextTable.getPrimary(36);
        // The zero-turn banner has no text of its own, so it shows the time-up line.
        terrainLabels[4] = messageLabels[1];
        // A return inside the switch skips the cursor pass at the end of the method; break update
        // and the plain breaks run it, leaving bit 2 only on the cursor cell.
        update:
        switch (states[uid]) {
            case 0: {
                // State 0 builds a new battle: it frees the previous resources, creates the unit
                // drawers, places heroes and enemies, sets the turn limit and the drop, then loads
                // the sprites listed in frameOffsets.
                freeSlots(1);
                clearImages();
                // The six unit drawers share this link. Holding it at 4 keeps them from queueing
                // anything until state 1 sets 0.
                setLink(uid + 1572864, 4);
                // One drawer per slot, empty enemy slots included; animateUnit frees a drawer
                // whose enemy slot has type 0.
                for (int i = 0; i < 6; i++) {
                    int obj;
                    unitObjects[i] = obj = allocLink(132, 4);
                    objLayers[obj] = 4;
                    objLinks[obj] = uid + 1572864;
                }
                for (int hero = 0; hero < 3; hero++) {
                    int obj = unitObjects[hero];
                    objValue[obj] = hero;
                    unitTypes[hero] = hero;
                    // -1 means the hero has no scriptData block; the helpers branch on unit < 3
                    // before they read one.
                    unitDataOffsets[hero] = -1;
                    moveRanges[hero] = heroMoves[hero];
                    hp[hero] = heroMaxHp[hero];
                    statusFlags[hero] = 0;
                    statusTurns[hero] = 0;
                    statusPower[hero] = 0;
                    unitX[hero] = -1;
                    // every hero gets its own column
                    int x;
                    int other;
                    do {
                        x = randomInt(5);
                        // The inner loop stops at the first earlier hero that holds column x, so
                        // other < hero means a clash and another draw. Example: with heroes 0 and
                        // 1 on columns 2 and 4, drawing 4 for hero 2 stops at other 1 and draws
                        // again. Three heroes on five columns always leave a free column.
                        for (other = 0; other < hero && unitX[other] != x; other++) {
                        }
                    } while (other < hero);
                    unitX[hero] = x;
                    // Row randomInt(3) + 3, on the heroes' half of the field.
                    unitY[hero] = randomInt(3) + 3;
                }
                // killCount counts the non-empty enemy slots of this battle.
                killCount = 0;
                int base = battleId * 10;
                for (int i = 0; i < 3; i++) {
                    int unit = i + 3;
                    int obj = unitObjects[unit];
                    objValue[obj] = unit;
                    unitTypes[unit] = unitDataTable[base + i];
                    if (unitTypes[unit] != 0) {
                        killCount++;
                    }
                    // An empty slot (type 0) still reads its stats, hp included, from the first
                    // block of scriptData.
                    int data = 23 * unitTypes[unit];
                    unitDataOffsets[unit] = data;
                    // Entries used here: +0 max hp, +1 move range, +5 speed, +6 skill kind. The
                    // attack, AI and sprite code read the rest of the block.
                    moveRanges[unit] = scriptData[data + 1];
                    speeds[unit] = scriptData[data + 5];
                    hp[unit] = scriptData[data];
                    attackTypes[unit] = scriptData[data + 6];
                    statusFlags[unit] = 0;
                    statusTurns[unit] = 0;
                    statusPower[unit] = 0;
                    unitX[unit] = -1;
                    int x;
                    int other;
                    do {
                        x = randomInt(5);
                        // Enemy columns are compared only with earlier enemies. A hero may share a
                        // column, because the two sides use different rows.
                        for (other = 0; other < i && unitX[other + 3] != x; other++) {
                        }
                    } while (other < i);
                    unitX[unit] = x;
                    // Row randomInt(3), on the enemies' half of the field.
                    unitY[unit] = randomInt(3);
                    nameSuffixes[unit] = 0;
                    displayNames[unit] = unitName(unit, 0);
                    // enemies of the same kind get numbered names
                    for (int prev = unit - 1; prev >= 3; prev--) {
                        // Walks back to the nearest earlier enemy with the same bare name. If that
                        // enemy had no number it becomes 1, and this one takes the next. Example:
                        // with three of one kind, slot 4 turns slot 3 into 1 and takes 2; slot 5
                        // finds slot 4 first and takes 3.
                        if (!unitName(prev, 0).equals(unitName(unit, 0))) {
                            continue;
                        }
                        if (nameSuffixes[prev] == 0) {
                            nameSuffixes[prev] = 1;
                            displayNames[prev] = displayNames[prev] + "1";
                        }
                        nameSuffixes[unit] = nameSuffixes[prev] + 1;
                        displayNames[unit] = displayNames[unit] + (nameSuffixes[prev] + 1);
                        break;
                    }
                }
                // Units 0 to cashTotal - 1 are the three heroes plus the first killCount enemy
                // slots.
                cashTotal = killCount + 3;
                // bestScore is the number of rounds left; state 140 takes one off after every full
                // round.
                bestScore = unitDataTable[base + 3];
                // randomInt(4) picks one of the drop entries 6-9.
                missCount = unitDataTable[base + 6 + randomInt(4)];
                clearMarks(0);
                // textX and textY are both the cursor cell and the cell the view centres on;
                // keyHead and keyTail give the screen point that cell projects to.
                textX = 2;
                textY = 3;
                keyHead = 120;
                keyTail = 93;
                // enemies with the same look share a sprite sheet
                for (int i = 0; i < 3; i++) {
                    // choices[i] records a new look for slot i. It stays -1 when the slot reuses
                    // an earlier sheet or is empty.
                    choices[i] = -1;
                    int unit = i + 3;
                    if (unitTypes[unit] == 0) {
                        // Stops at the first empty slot, which relies on the non-zero types coming
                        // first.
                        break;
                    }
                    int look = getUnitStat(unit, 15);
                    int same;
                    for (same = 0; same < i && choices[same] != look; same++) {
                    }
                    if (same < i) {
                        // objData becomes sprite set 6, 7 or 8, which animateUnit hands to
                        // startAnimation. Example: looks A, B, A give sets 6, 7 and 6.
                        objData[unitObjects[unit]] = same + 6;
                    } else {
                        objData[unitObjects[unit]] = i + 6;
                        choices[i] = look;
                    }
                }
                loadResources(frameOffsets);
                // Falls through, so state 1 runs in the same frame.
                states[uid]++;
            }
            case 1: {
                // Waits while screenBuf is still set after loadResources.
                if (screenBuf != null) {
                    return;
                }
                canvas.clearKeys();
                // Node code 136, the same code drawHud queues under, placed on the unit link so it
                // is held, released and freed together with the unit drawers.
                int obj = allocLink(136, 6);
                objLinks[obj] = uid + 1572864;
                // 0 lets the unit drawers and this node run.
                setLink(uid + 1572864, 0);
                // hitCount is the acting unit. 3 matches no hero, so no panel is highlighted, and
                // drawCursor's frame falls at x 240, outside its 240-pixel clip.
                hitCount = 3;
                setLink(uid + 1572864, 0);
                // Starts the fade. State 2 waits for objDelay to go negative before it shows the
                // first banner.
                startFade(uid, 2);
                playMusic(13, 0);
                canvas.setSoftKeys(commands[0], commands[1]);
                states[uid]++;
            }
            case 2:
                if (objDelay[uid] >= 0) {
                    return;
                }
                states[uid] = 12;
                return;
            case 12:
            case 16: {
                // White by default; the last-turn and zero-turn banners switch to red.
                int color = 16777215;
                // State 12 is the opening banner with the full turn count; state 16 opens every
                // later round.
                if (states[uid] == 12) {
                    menuLabels[0] = String.valueOf(bestScore) + terrainLabels[0];
                } else if (bestScore > 1) {
                    menuLabels[0] = terrainLabels[1] + bestScore + terrainLabels[2];
                } else if (bestScore == 1) {
                    menuLabels[0] = terrainLabels[3];
                    color = 16711680;
                } else {
                    menuLabels[0] = terrainLabels[4];
                    color = 16711680;
                }
                // Banner node on the controller's second link (uid + 262144). objMode 0 and
                // objValue are what drawTopBar reads to print menuLabels[0] in that colour.
                int obj = allocLink(144, 2);
                objLayers[obj] = 2;
                objLinks[obj] = uid + 262144;
                objValue[obj] = color;
                objMode[obj] = 0;
                setLink(uid + 262144, 1);
                // About 18 frames, unless a key in mask 0x30020 comes first. Falling into state 17
                // takes the first frame off at once.
                objTimer[uid] = 18;
                clearMarks(0);
                states[uid] = 17;
            }
            case 17:
                if (--objTimer[uid] != 0 && (pressedKeys & 0x30020) == 0) {
                    return;
                }
                // Releases the banner, which frees itself when it reads 2.
                setLink(uid + 262144, 2);
                // With rounds left the turn order is rebuilt; at 0 the battle ends in time-up
                // through state 72.
                if (bestScore > 0) {
                    for (int i = 0; i < 3; i++) {
                        // Hero speeds follow the weapon equipped now, so a change made in state 44
                        // counts from the next round.
                        speeds[i] = weaponSpeeds[equipped[i]];
                    }
                    for (int i = 0; i < cashTotal; i++) {
                        turnOrder[i] = i;
                    }
                    // order the turn by speed, fallen units last
                    for (int i = 1; i < cashTotal; i++) {
                        // Gnome sort: after a swap, i -= 2 and the loop's i++ step back one place,
                        // so each unit sinks to its spot. The smaller getSpeedValue acts first,
                        // and fallen units count as 32767 and go last. Equal keys keep index
                        // order, because only > swaps. Example: keys 5, 3, 5, 4 for units 0-3 give
                        // the order 1, 3, 0, 2.
                        int prevSpeed = getSpeedValue(turnOrder[i - 1]);
                        int speed = getSpeedValue(turnOrder[i]);
                        if (hp[turnOrder[i - 1]] == 0) {
                            prevSpeed = 32767;
                        }
                        if (hp[turnOrder[i]] == 0) {
                            speed = 32767;
                        }
                        if (prevSpeed > speed) {
                            int swap = turnOrder[i - 1];
                            turnOrder[i - 1] = turnOrder[i];
                            turnOrder[i] = swap;
                            i -= 2;
                            if (i < 0) {
                                i = 0;
                            }
                        }
                    }
                    // Fallen units sort last, and state 140 ends the battle once a side is wiped
                    // out, so turnOrder[0] is a living unit.
                    elapsed = 0;
                    states[uid] = 20;
                    return;
                }
                states[uid] = 72;
                return;
            case 20:
                // hitCount names the acting unit for all later states.
                hitCount = turnOrder[elapsed];
                // Masking to 0xf ends the moved and defending flags. A remaining ailment then
                // loses one turn and is cleared at 0, before states 32 and 64 check it. Example:
                // an ailment set to 3 turns is checked with 2 and 1 left, and is gone at the start
                // of the third turn.
                if ((statusFlags[hitCount] &= 0xf) != 0 && --statusTurns[hitCount] == 0) {
                    statusFlags[hitCount] = 0;
                }
                // textW and textH keep the start cell so that state 56 can undo a move; the view
                // centres on the actor.
                textW = textX = unitX[hitCount];
                textH = textY = unitY[hitCount];
                clearMarks(0);
                itemSlots[textY][textX] |= 2;
                menuLabels[0] = unitName(hitCount, 1) + separatorText;
                menuLabels[2] = "";
                menuLabels[1] = "";
                // The name banner is opened on the controller's own link and closed in state 21
                // with setLink(uid, 2).
                openMenu(menuLabels, 2, 2, uid);
                objTimer[uid] = 18;
                states[uid]++;
            case 21:
                if (--objTimer[uid] != 0 && (pressedKeys & 0x30020) == 0) {
                    return;
                }
                setLink(uid, 2);
                // Heroes go on to the ailment checks before the command menu; enemies go to the
                // AI.
                if (hitCount < 3) {
                    states[uid] = 32;
                    return;
                }
                states[uid] = 64;
                return;
            case 32: {
                // Ailment 1 costs the turn (state 124). Ailment 2 makes the hero wander and then
                // attack (state 116).
                int status = statusFlags[hitCount] & 0xf;
                if (status == 1) {
                    states[uid] = 124;
                    return;
                }
                if (status == 2) {
                    states[uid] = 116;
                    return;
                }
                // A fresh turn starts with the menu selection and the selector cursor at 0.
                objValue[uid] = 0;
                objCursor[uid] = 0;
                states[uid] = 36;
                return;
            }
            case 36: {
                // After a move, code 0, which leads to the move states 40-41, gives way to code
                // 10, which undoes the move. Otherwise code 4 is offered only while stage is below
                // 7. State 37 maps each code to a state, and 32 plus the weapon kind to the
                // attack.
                if ((statusFlags[hitCount] & 0x40) != 0) {
                    menuItems[0] = 32 + weaponKinds[equipped[hitCount]];
                    menuItems[1] = 3;
                    menuItems[2] = 10;
                    menuItems[3] = 5;
                    menuItems[4] = 2;
                    menuItems[5] = 44;
                } else {
                    menuItems[0] = 0;
                    menuItems[1] = 32 + weaponKinds[equipped[hitCount]];
                    menuItems[2] = 3;
                    menuItems[3] = 5;
                    menuItems[4] = 2;
                    if (stage < 7) {
                        menuItems[5] = 4;
                        menuItems[6] = 44;
                    } else {
                        menuItems[5] = 44;
                    }
                }
                openCommandMenu(menuItems, 1, 1, uid);
                // objMode -1 makes drawTopBar show the rounds-left panel instead of a text line.
                int obj = allocLink(144, 2);
                objLayers[obj] = 2;
                objLinks[obj] = uid + 262144;
                objMode[obj] = -1;
                setLink(uid + 262144, 1);
                clearMarks(0);
                // Previews the move area only while the hero has not moved, and the attack area
                // from the current cell either way.
                if ((statusFlags[hitCount] & 0x40) == 0) {
                    markMoveArea(hitCount, 0, unitX[hitCount], unitY[hitCount], moveRanges[hitCount]);
                }
                markAttackArea(hitCount, 0, unitX[hitCount], unitY[hitCount],
                        weaponAreas[equipped[hitCount]], weaponKinds[equipped[hitCount]]);
                itemSlots[textY][textX] |= 2;
                canvas.setSoftKeys(commands[4], commands[11]);
                states[uid]++;
                return;
            }
            case 37:
                // Blinks the cursor cell every other frame while the menu is open.
                if ((tick & 1) == 0) {
                    itemSlots[textY][textX] ^= 2;
                }
                // Returns until bit 4 appears on the controller's link; bits 8-15 of objValue then
                // hold the code to act on.
                if ((getBits(uid) & 4) == 0) {
                    return;
                }
                itemSlots[textY][textX] |= 2;
                setLink(uid + 262144, 2);
                canvas.setSoftKeys(commands[0], commands[1]);
                switch (objValue[uid] >> 8 & 0xff) {
                    case 0:
                        states[uid] = 40;
                        return;
                    case 2:
                        states[uid] = 60;
                        return;
                    case 3:
                        states[uid] = 120;
                        return;
                    case 4:
                        states[uid] = 52;
                        return;
                    case 5:
                        states[uid] = 44;
                        return;
                    case 10:
                        states[uid] = 56;
                        return;
                    case 44:
                        states[uid] = 48;
                        return;
                    // Every other code on offer is 32 plus the weapon kind, the attack.
                    default:
                        states[uid] = 96;
                        return;
                }
            case 40:
                menuLabels[3] = waitLabel;
                showMessage(1, 1, 1, uid);
                canvas.setSoftKeys(commands[4], commands[3]);
                states[uid]++;
            case 41:
                // choosing where to move
                handleCursorInput(false);
                // handleCursorInput cleared the grid, so the move area is marked again every
                // frame. An attack preview is added while the cursor sits on a reachable cell or
                // on the hero's own cell.
                markMoveArea(hitCount, 0, unitX[hitCount], unitY[hitCount], moveRanges[hitCount]);
                if ((itemSlots[textY][textX] & 4) != 0 || textX == unitX[hitCount] && textY == unitY[hitCount]) {
                    markAttackArea(hitCount, 0, textX, textY, weaponAreas[equipped[hitCount]],
                            weaponKinds[equipped[hitCount]]);
                }
                if ((pressedKeys & 0x30020) != 0) {
                    // Only a cell with bit 4 is accepted. markMoveArea removes that bit from every
                    // living unit's cell, the hero's own included, so confirming there does
                    // nothing.
                    if ((itemSlots[textY][textX] & 4) != 0) {
                        setLink(uid, 2);
                        targetX[hitCount] = textX;
                        targetY[hitCount] = textY;
                        playEffect(0);
                        states[uid] = 112;
                        return;
                    }
                } else if ((pressedKeys & 0x40001) != 0) {
                    // Cancel: hides the info box of the unit under the cursor and goes back to the
                    // menu with the cursor on the hero.
                    int unit = findLivingUnitAt(textX, textY);
                    if (unit >= 0) {
                        animCommands[unit][0] &= 0xff7f;
                    }
                    textX = unitX[hitCount];
                    textY = unitY[hitCount];
                    setLink(uid, 2);
                    playEffect(1);
                    states[uid] = 36;
                }
                return;
            case 44: {
                // Holds the unit drawers while the equipment node runs; the menu value is parked
                // in objData until it finishes.
                setLink(uid + 1572864, 4);
                objData[uid] = objValue[uid];
                objValue[uid] = equipped[hitCount];
                // Equipment node (code 96) on the controller's link, given the hero in objTimer
                // and its weapon in objValue; state 45 waits for the link to read 3.
                int obj = allocLink(96, 4);
                objLayers[obj] = 4;
                objLinks[obj] = uid;
                objMode[obj] = 1;
                objTimer[obj] = hitCount;
                setLink(uid, 1);
                canvas.setSoftKeys(commands[4], commands[3]);
                states[uid]++;
                return;
            }
            case 45:
                if (getBits(uid) != 3) {
                    return;
                }
                // 1 lets the unit drawers run again.
                setLink(uid + 1572864, 1);
                objValue[uid] = objData[uid];
                states[uid] = 36;
                return;
            case 48:
                menuLabels[3] = "";
                showMessage(1, 1, 1, uid);
                canvas.setSoftKeys(commands[0], commands[3]);
                states[uid]++;
            case 49: {
                // looking around the field
                if ((pressedKeys & 0x50021) != 0) {
                    // Leaving look mode clears every info box (bit 0x80) and returns the cursor to
                    // the hero.
                    for (int i = 0; i < cashTotal; i++) {
                        animCommands[i][0] &= 0xf;
                    }
                    textX = unitX[hitCount];
                    textY = unitY[hitCount];
                    setLink(uid, 2);
                    playEffect(1);
                    states[uid] = 36;
                    return;
                }
                // With the preview on, the move area of whichever unit stands under the cursor is
                // shown, and its name becomes the message.
                handleCursorInput(true);
                int unit = findLivingUnitAt(textX, textY);
                if (unit >= 0) {
                    menuLabels[3] = unitName(unit, 1);
                    return;
                }
                menuLabels[3] = "";
                return;
            }
            case 52:
                // Stops the music and shows the hero's name with messageLabels[0] for up to 37
                // frames. The battle then leaves through state 164 to scene 48, with no rewards.
                playMusic(-1, 0);
                menuLabels[3] = unitName(hitCount, 0) + messageLabels[0];
                showMessage(1, 1, 1, uid);
                objTimer[uid] = 37;
                states[uid]++;
                return;
            case 53:
                if (--objTimer[uid] == 0 || (pressedKeys & 0x30020) != 0) {
                    setLink(uid, 2);
                    states[uid] = 164;
                }
                return;
            case 56:
                // Undo move: clears the moved flag and puts the hero back on the cell saved in
                // state 20.
                statusFlags[hitCount] &= 0xffbf;
                textX = unitX[hitCount] = textW;
                textY = unitY[hitCount] = textH;
                objValue[uid] = 0;
                states[uid] = 36;
                return;
            case 60:
                canvas.setSoftKeys(commands[4], commands[3]);
                // The menu value is parked in objData while the selector uses objValue. Its result
                // becomes the next start cursor in objCursor.
                objData[uid] = objValue[uid];
                openSelector(0, objCursor[uid], 2, uid);
                states[uid]++;
                return;
            case 61:
                if ((getBits(uid) & 4) == 0) {
                    return;
                }
                objCursor[uid] = objValue[uid];
                objValue[uid] = objData[uid];
                states[uid] = 36;
                return;
            case 64: {
                // Enemies go through the same ailment checks as heroes do in state 32.
                int status = statusFlags[hitCount] & 0xf;
                if (status == 1) {
                    states[uid] = 124;
                    return;
                }
                if (status == 2) {
                    states[uid] = 116;
                    return;
                }
                states[uid] = 68;
                return;
            }
            case 68: {
                // The plan starts as stay put. The four scripted behaviours at block entries 11-14
                // are tried in order, and the first that sets aiActions wins. If none does,
                // aiActions 1 with the unit's own cell as target makes it defend without moving,
                // because state 113 counts it as arrived on its first frame.
                aiActions[hitCount] = 0;
                targetX[hitCount] = unitX[hitCount];
                targetY[hitCount] = unitY[hitCount];
                int data = unitDataOffsets[hitCount];
                for (int i = 0; i < 4; i++) {
                    planAction(hitCount, data, scriptData[data + 11 + i]);
                    if (aiActions[hitCount] != 0) {
                        break;
                    }
                }
                if (aiActions[hitCount] == 0) {
                    aiActions[hitCount] = 1;
                }
                states[uid] = 112;
                return;
            }
            case 72:
                // Time-up: a message for 12 frames, then state 164 fades out to scene 48.
                playMusic(-1, 0);
                menuLabels[3] = messageLabels[1];
                showMessage(1, 1, 1, uid);
                objTimer[uid] = 12;
                states[uid]++;
                return;
            case 73:
                if (--objTimer[uid] == 0 || (pressedKeys & 0x30020) != 0) {
                    setLink(uid, 2);
                    states[uid] = 164;
                }
                return;
            case 96:
                // A confused unit is announced with actionLabels[1] instead of the separator.
                menuLabels[3] = unitName(hitCount, 1)
                        + ((statusFlags[hitCount] & 0xf) == 2 ? actionLabels[1] : separatorText);
                showMessage(1, 1, 1, uid);
                objTimer[uid] = 12;
                states[uid] = 106;
            case 106:
                if (--objTimer[uid] != 0 && (pressedKeys & 0x30020) == 0) {
                    // break, not return, so the cursor pass runs during the attack states.
                    break;
                }
                if ((statusFlags[hitCount] & 0xf) != 2) {
                    // The attack's name is ScriptEngine.labels at 32 plus the kind: the weapon
                    // kind for heroes, 0 for an enemy's plain attack, otherwise its skill kind. A
                    // confused unit shows no name and moves on the next frame.
                    int attacker = hitCount;
                    menuLabels[3] = ScriptEngine.labels[(attacker < 3 ? weaponKinds[equipped[attacker]]
                            : aiActions[attacker] == 2 ? 0 : attackTypes[attacker]) + 32];
                    objTimer[uid] = 12;
                } else {
                    objTimer[uid] = 1;
                }
                states[uid] = 107;
            case 107:
                if (--objTimer[uid] != 0 && (pressedKeys & 0x30020) == 0) {
                    break;
                }
                // objCount is the number of hits on each target. A kind 1 weapon hits weaponLevels
                // * weaponPowers times, and an enemy skill of kind 1 hits entry 7 times entry 9
                // times; anything else hits once. Example: level 2 and power 3 give six hits per
                // target.
                if (hitCount < 3) {
                    int weapon = equipped[hitCount];
                    int kind = weaponKinds[weapon];
                    markAttackArea(hitCount, 0, unitX[hitCount], unitY[hitCount], weaponAreas[weapon], kind);
                    objCount[uid] = kind == 1 ? weaponLevels[weapon] * weaponPowers[weapon] : 1;
                } else {
                    int data = unitDataOffsets[hitCount];
                    if (aiActions[hitCount] == 2) {
                        markAttackArea(hitCount, 0, unitX[hitCount], unitY[hitCount], scriptData[data + 4], 0);
                        objCount[uid] = 1;
                    } else {
                        markAttackArea(hitCount, 0, unitX[hitCount], unitY[hitCount], scriptData[data + 10],
                                attackTypes[hitCount]);
                        if (scriptData[data + 6] == 1) {
                            objCount[uid] = scriptData[data + 7] * scriptData[data + 9];
                        } else {
                            objCount[uid] = 1;
                        }
                    }
                }
                // Plays the attack pose (1) once per hit, then returns to pose 0. State 97 waits
                // for animateUnit to count the repeats down.
                animCommands[hitCount][0] = 2;
                animCommands[hitCount][1] = 1;
                animCommands[hitCount][2] = objCount[uid];
                animCommands[hitCount][3] = 0;
                // Sound 2 plus the attacker's element.
                playEffect(2 + getArmor(hitCount));
                states[uid] = 97;
            case 97:
                // wait for the attack animation
                if (animCommands[hitCount][2] != 0) {
                    break;
                }
                scanX = 0;
                // Heroes scan from row 0 downward and enemies from row 5 upward, so the rows of
                // the other side come first.
                scanY = hitCount < 3 ? 0 : 5;
                // objRemaining counts the hits still due on the current cell; objCursor counts the
                // targets hit.
                objRemaining[uid] = objCount[uid];
                objCursor[uid] = 0;
                states[uid] = 98;
            case 98:
                // scan the attack area row by row for the next unit hit
                while (scanY >= 0 && scanY < 6) {
                    // Any attack mark (0x10, 0x20 or 0x40) on the cell makes it a hit; the scan
                    // does not check which side the unit there belongs to.
                    if ((itemSlots[scanY][scanX] & 0xf0) != 0) {
                        int target = findLivingUnitAt(scanX, scanY);
                        // Only an enemy using aiActions 3 with skill kind 10 can pick a fallen
                        // enemy.
                        if (target < 0 && hitCount >= 3 && aiActions[hitCount] == 3 && attackTypes[hitCount] == 10) {
                            target = findFallenEnemyAt(scanX, scanY);
                        }
                        if (target >= 0) {
                            targetUnit = target;
                            objCursor[uid]++;
                            int dealt;
                            if (hitCount < 3) {
                                int attacker = hitCount;
                                int damage = -1;
                                int weapon = equipped[attacker];
                                int kind = weaponKinds[weapon];
                                // level is getRange minus 1: the weapon level plus any ailment-3
                                // power, less one.
                                int level = getRange(attacker) - 1;
                                // Kinds 3, 4, 7 and 8 set ailments 1-4, and kind 9 heals. Kinds
                                // other than these and 0 or 1 leave hp and status as they are,
                                // with damage at -1, so the log shows actionLabels[4] and no
                                // number appears.
                                if (kind != 0 && kind != 1) {
                                    if (kind == 3) {
                                        applyHeroStatus(weapon, target, 1, level);
                                        damage = 0;
                                    } else if (kind == 4) {
                                        applyHeroStatus(weapon, target, 2, level);
                                        damage = 0;
                                    } else if (kind == 7) {
                                        applyHeroStatus(weapon, target, 3, level);
                                        // Ailments 3 and 4 also store the weapon's power for
                                        // getRange and getSpeedValue.
                                        statusPower[target] = weaponPowers[weapon];
                                        damage = 0;
                                    } else if (kind == 8) {
                                        applyHeroStatus(weapon, target, 4, level);
                                        statusPower[target] = weaponPowers[weapon];
                                        damage = 0;
                                    } else if (kind == 9) {
                                        // Healing is weaponBase + level * weaponPowers, capped at
                                        // 999 and at the target's max hp; it also clears the
                                        // target's ailment.
                                        if ((damage = weaponBase[weapon] + level * weaponPowers[weapon]) > 999) {
                                            damage = 999;
                                        }
                                        int maxHp = getMaxHp(target);
                                        hp[target] += damage;
                                        if (hp[target] > maxHp) {
                                            hp[target] = maxHp;
                                        }
                                        statusFlags[target] &= 0xfff0;
                                        statusTurns[target] = 0;
                                    }
                                } else {
                                    // Kind 0 hits for weaponBase + level * weaponPowers. Kind 1
                                    // hits for weaponBase, scaled by (3 * power + 10) / 10 while
                                    // the attacker has ailment 3. Example: base 10, level 2 and
                                    // power 3 give 16 for kind 0.
                                    damage = kind == 0 ? weaponBase[weapon] + level * weaponPowers[weapon]
                                            : (statusFlags[attacker] & 0xf) == 3
                                            ? weaponBase[weapon] * (statusPower[attacker] * 3 + 10) / 10
                                            : weaponBase[weapon];
                                    int element = getArmor(target);
                                    // Elements cycle over 0-2. An attack whose element + 1 equals
                                    // the target's element deals 13/10, and one whose element is
                                    // the target's + 1 deals 7/10. Example: 16 from element 0
                                    // becomes 20 against element 1 and 11 against element 2.
                                    if ((weaponElements[weapon] + 1) % 3 == element) {
                                        damage = damage * 13 / 10;
                                    } else if ((element + 1) % 3 == weaponElements[weapon]) {
                                        damage = damage * 7 / 10;
                                    }
                                    // A defending target (0x80) takes half; the result is then
                                    // held to the range 1-999.
                                    if ((statusFlags[target] & 0x80) != 0) {
                                        damage /= 2;
                                    }
                                    if (damage < 1) {
                                        damage = 1;
                                    } else if (damage > 999) {
                                        damage = 999;
                                    }
                                    hp[target] -= damage;
                                    if (hp[target] < 0) {
                                        hp[target] = 0;
                                    }
                                    // Any damaging hit also ends the target's ailment.
                                    statusFlags[target] &= 0xfff0;
                                    statusTurns[target] = 0;
                                }
                                // A surviving target gets the effect line, and a fallen one the
                                // line from setSuffixLabel.
                                if (hp[target] > 0) {
                                    buildStatusText(unitName(target, 1), kind, damage, 0);
                                } else {
                                    setSuffixLabel(unitName(target, 1));
                                }
                                dealt = damage;
                            } else {
                                int attacker = hitCount;
                                int damage = -1;
                                int usesLeft = -1;
                                int data = unitDataOffsets[attacker];
                                // Enemy branch: entry 6 is the skill kind. Only a hero target has
                                // a weapon for the drain skill; other targets get -1.
                                short skill = scriptData[data + 6];
                                int weapon;
                                if (target < 3) {
                                    weapon = equipped[target];
                                } else {
                                    weapon = -1;
                                }
                                int level = getRange(attacker) - 1;
                                // A plain attack or skill kind 1 deals damage in the else branch;
                                // the other kinds are special skills.
                                if (aiActions[attacker] != 2 && skill != 1) {
                                    if (skill == 3) {
                                        applyEnemyStatus(data, target, 1, level);
                                        damage = 0;
                                    } else if (skill == 4) {
                                        applyEnemyStatus(data, target, 2, level);
                                        damage = 0;
                                    } else if (skill == 5) {
                                        // Skill 5 removes enemySkillPower percent of the hero's
                                        // weapon uses, at least 1 and at most all of them. At 0
                                        // the weapon is removed. Example: 20 uses at power 15 lose
                                        // 3. Without uses, damage stays -1.
                                        if (weapon >= 0 && weaponUses[weapon] > 0) {
                                            int drained;
                                            if ((drained = weaponUses[weapon] * enemySkillPower(data, level) / 100) < 1) {
                                                drained = 1;
                                            }
                                            if (drained > weaponUses[weapon]) {
                                                drained = weaponUses[weapon];
                                            }
                                            weaponUses[weapon] -= drained;
                                            if ((usesLeft = weaponUses[weapon]) == 0) {
                                                removeWeapon(equipped[target]);
                                            }
                                            damage = 0;
                                        }
                                    } else if (skill == 6) {
                                        // Skill 6 drains enemySkillPower percent of the target's
                                        // max hp, at most its current hp, and heals the attacker
                                        // up to entry 0. Example: max hp 80 at power 25 drains 20.
                                        if ((damage = getMaxHp(target) * enemySkillPower(data, level) / 100) > hp[target]) {
                                            damage = hp[target];
                                        }
                                        hp[target] -= damage;
                                        hp[attacker] += damage;
                                        if (hp[attacker] > scriptData[data]) {
                                            hp[attacker] = scriptData[data];
                                        }
                                        statusFlags[target] &= 0xfff0;
                                        statusTurns[target] = 0;
                                    } else if (skill == 7) {
                                        applyEnemyStatus(data, target, 3, level);
                                        // Ailments 3 and 4 from an enemy store entry 9 as their
                                        // power.
                                        statusPower[target] = scriptData[data + 9];
                                        damage = 0;
                                    } else if (skill == 8) {
                                        applyEnemyStatus(data, target, 4, level);
                                        statusPower[target] = scriptData[data + 9];
                                        damage = 0;
                                    } else if (skill == 9) {
                                        // Skill 9 heals enemySkillPower, held to 1-999 and to the
                                        // target's max hp.
                                        if ((damage = enemySkillPower(data, level)) < 1) {
                                            damage = 1;
                                        } else if (damage > 999) {
                                            damage = 999;
                                        }
                                        int maxHp = getMaxHp(target);
                                        hp[target] += damage;
                                        if (hp[target] > maxHp) {
                                            hp[target] = maxHp;
                                        }
                                        statusFlags[target] &= 0xfff0;
                                        statusTurns[target] = 0;
                                    } else if (skill == 10 && hp[target] == 0) {
                                        int maxHp = getMaxHp(target);
                                        hp[target] = maxHp * scriptData[data + 7] / 10;
                                        animCommands[target][0] = 4;
                                        statusFlags[target] &= 0xfff0;
                                        statusTurns[target] = 0;
                                        damage = hp[target];
                                    }
                                } else {
                                    // Plain attacks use entry 3 and skill kind 1 uses entry 8. The
                                    // element (entry 2), the defence halving and the 1-999 limits
                                    // work as they do for heroes.
                                    damage = scriptData[data + (aiActions[attacker] == 2 ? 3 : 8)];
                                    int element = getArmor(target);
                                    if ((scriptData[data + 2] + 1) % 3 == element) {
                                        damage = damage * 13 / 10;
                                    } else if ((element + 1) % 3 == scriptData[data + 2]) {
                                        damage = damage * 7 / 10;
                                    }
                                    if ((statusFlags[target] & 0x80) != 0) {
                                        damage /= 2;
                                    }
                                    if (damage < 1) {
                                        damage = 1;
                                    } else if (damage > 999) {
                                        damage = 999;
                                    }
                                    hp[target] -= damage;
                                    if (hp[target] < 0) {
                                        hp[target] = 0;
                                    }
                                    statusFlags[target] &= 0xfff0;
                                    statusTurns[target] = 0;
                                }
                                if (hp[target] > 0) {
                                    // A plain attack is reported as kind 0; usesLeft picks the
                                    // line for the drain skill.
                                    buildStatusText(unitName(target, 1), aiActions[attacker] == 2 ? 0 : (int) skill,
                                            damage, usesLeft);
                                } else {
                                    setSuffixLabel(unitName(target, 1));
                                }
                                dealt = damage;
                            }
                            hudDirty = true;
                            int effect;
                            if (hitCount < 3) {
                                // Effect animation: entry 18 of the weapon's 27-entry weaponData
                                // record for heroes; entry 21 for an enemy's plain attack and 22
                                // for its skill.
                                effect = weaponData[weaponIds[equipped[hitCount]] * 27 + 18];
                            } else {
                                effect = scriptData[unitDataOffsets[hitCount] + 17 + (aiActions[hitCount] == 2 ? 4 : 5)];
                            }
                            // The flash sets the controller's second link to 1, and drawFlash sets
                            // it to 3 when done, which state 99 waits for.
                            spawnEffect(effect, unitX[targetUnit], unitY[targetUnit], 4, 4, uid + 262144);
                            // The target plays its hit pose (2) once, unless a revive command is
                            // pending.
                            if (animCommands[target][0] != 4) {
                                animCommands[target][0] = 2;
                                animCommands[target][1] = 2;
                                animCommands[target][2] = 1;
                                animCommands[target][3] = 0;
                            }
                            textX = unitX[target];
                            textY = unitY[target];
                            if (dealt > 0) {
                                // floating damage number, one digit per field
                                int link = uid + 524288;
                                // The number lives on its own link (uid + 524288) for at most 18
                                // frames, and state 100 releases it. Example: 157 gives digits 1,
                                // 5, 7 shifted 24 px left. 42 gives 0, 4, 2 shifted 16 px, and
                                // drawFloatingNumber leaves out the hundreds.
                                int obj = allocLink(148, 3);
                                setLink(link, 1);
                                objLinks[obj] = link;
                                objLayers[obj] = 3;
                                objMode[obj] = dealt;
                                objGridX[obj] = unitX[target];
                                objGridY[obj] = unitY[target];
                                objRemaining[obj] = dealt / 100;
                                objCount[obj] = dealt % 100 / 10;
                                objTimer[obj] = dealt % 10;
                                objOffsetY[obj] = -48;
                                if (dealt >= 100) {
                                    objOffsetX[obj] = -24;
                                } else if (dealt >= 10) {
                                    objOffsetX[obj] = -16;
                                } else {
                                    objOffsetX[obj] = -8;
                                }
                                objData[obj] = 0;
                            }
                            playEffect(5 + getArmor(hitCount));
                            states[uid] = 99;
                            // break update leaves the scan here; after states 99 and 100 it
                            // resumes at the same scanX and scanY.
                            break update;
                        }
                    }
                    // Next column, wrapping to the next row in the scan direction.
                    if (++scanX >= 5) {
                        scanX = 0;
                        if (hitCount < 3) {
                            scanY++;
                        } else {
                            scanY--;
                        }
                    }
                }
                // No unit was hit at all, so the log shows actionLabels[19].
                if (objCursor[uid] == 0) {
                    menuLabels[3] = actionLabels[19];
                }
                states[uid] = 105;
                objTimer[uid] = 0;
                if (hitCount < 3) {
                    // For heroes, useWeapon is called after every attack. When it returns true,
                    // the actionLabels[16] line and state 101 follow.
                    if (useWeapon(equipped[hitCount])) {
                        menuLabels[3] = actionLabels[16];
                        states[uid] = 101;
                    }
                    hudDirty = true;
                }
                break;
            case 99:
                // Waits for the effect flash to finish (link 3).
                if (getBits(uid + 262144) != 3) {
                    break;
                }
                if (hp[targetUnit] <= 0) {
                    // A target at 0 hp gets the death command.
                    animCommands[targetUnit][0] = 3;
                }
                objTimer[uid] = 12;
                states[uid] = 100;
            case 100:
                // Waits at least 12 frames and, for a fallen target, until its drawer has taken
                // the death command (applyAnimCommand resets it to 0). The cell is left when the
                // target died or its last hit landed; otherwise state 98 finds it again for the
                // next hit. Example: objCount 3 hits the same unit three times.
                if (--objTimer[uid] <= 0 && (hp[targetUnit] > 0 || animCommands[targetUnit][0] == 0)) {
                    setLink(uid + 524288, 2);
                    if (hp[targetUnit] == 0 || --objRemaining[uid] == 0) {
                        if (++scanX >= 5) {
                            scanX = 0;
                            if (hitCount < 3) {
                                scanY++;
                            } else {
                                scanY--;
                            }
                        }
                        objRemaining[uid] = objCount[uid];
                    }
                    states[uid] = 98;
                }
                break;
            case 101:
                // Shows two lines, at frames 12 and 25, then goes to state 105 from frame 37.
                if (objTimer[uid] == 12) {
                    menuLabels[3] = unitName(hitCount, 1) + actionLabels[17];
                } else if (objTimer[uid] == 25) {
                    menuLabels[3] = actionLabels[18];
                } else if (objTimer[uid] >= 37) {
                    objTimer[uid] = 0;
                    states[uid] = 105;
                }
                objTimer[uid]++;
                break;
            case 105:
                // Keeps the last line for 12 more frames, then closes it and ends the turn.
                if (++objTimer[uid] > 12) {
                    setLink(uid, 2);
                    states[uid] = 140;
                    return;
                }
                break;
            case 112:
                // The walk takes a step every second frame.
                objTimer[uid] = 2;
                states[uid]++;
                return;
            case 113:
                // step toward the target cell, rows first
                if (--objTimer[uid] == 0) {
                    // Rows first, then columns, one cell per step. Example: from column 1, row 4
                    // to column 3, row 3, the unit moves to row 3 and then two columns right:
                    // three steps, six frames.
                    if (unitY[hitCount] < targetY[hitCount]) {
                        unitY[hitCount]++;
                    } else if (unitY[hitCount] > targetY[hitCount]) {
                        unitY[hitCount]--;
                    } else if (unitX[hitCount] < targetX[hitCount]) {
                        unitX[hitCount]++;
                    } else if (unitX[hitCount] > targetX[hitCount]) {
                        unitX[hitCount]--;
                    }
                    textX = unitX[hitCount];
                    textY = unitY[hitCount];
                    objTimer[uid] = 2;
                }
                clearMarks(0);
                itemSlots[textY][textX] |= 2;
                // On arrival the moved flag is set. A confused unit then attacks, a hero returns
                // to the menu, and an enemy defends under plan 1 and attacks otherwise.
                if (unitX[hitCount] == targetX[hitCount] && unitY[hitCount] == targetY[hitCount]) {
                    statusFlags[hitCount] |= 0x40;
                    if ((statusFlags[hitCount] & 0xf) == 2) {
                        states[uid] = 96;
                    } else if (hitCount < 3) {
                        states[uid] = 36;
                    } else {
                        states[uid] = aiActions[hitCount] != 1 ? 96 : 120;
                    }
                }
                return;
            case 116:
                // Confusion: a message for 12 frames, then the unit wanders.
                menuLabels[3] = unitName(hitCount, 1) + actionLabels[1];
                showMessage(1, 1, 1, uid);
                objTimer[uid] = 12;
                states[uid]++;
                return;
            case 117: {
                if (--objTimer[uid] != 0) {
                    return;
                }
                setLink(uid, 2);
                clearMarks(0);
                markMoveArea(hitCount, 0, unitX[hitCount], unitY[hitCount], moveRanges[hitCount]);
                // Checks first that a reachable cell exists, so the stepping loops below always
                // end.
                boolean reachable = false;
                for (int row = 0; row < 6; row++) {
                    for (int col = 0; col < 5; col++) {
                        if ((itemSlots[row][col] & 4) != 0) {
                            reachable = true;
                            break;
                        }
                    }
                }
                if (reachable) {
                    // a confused unit wanders to a random reachable cell
                    int range = moveRanges[hitCount];
                    // Takes randomInt(4), randomInt(12) or randomInt(24) plus 1 steps for a move
                    // range of 1, 2 or more. Each step goes to the next reachable cell in row
                    // order, starting at column 0 of the row next to the centre line and wrapping
                    // over the unit's half. Example: a hero with reachable cells at row 3 column
                    // 1, row 4 column 0 and row 4 column 2 lands on row 3, column 1 after 4 steps.
                    int steps = randomInt(range == 1 ? 4 : range == 2 ? 12 : 24) + 1;
                    int row;
                    int col;
                    if (hitCount < 3) {
                        row = 3;
                        col = 0;
                        while (steps-- > 0) {
                            do {
                                if (++col >= 5) {
                                    if (++row >= 6) {
                                        row = 3;
                                    }
                                    col = 0;
                                }
                            } while ((itemSlots[row][col] & 4) == 0);
                        }
                    } else {
                        row = 2;
                        col = 0;
                        while (steps-- > 0) {
                            do {
                                if (++col >= 5) {
                                    if (--row < 0) {
                                        row = 2;
                                    }
                                    col = 0;
                                }
                            } while ((itemSlots[row][col] & 4) == 0);
                        }
                    }
                    targetX[hitCount] = col;
                    targetY[hitCount] = row;
                } else {
                    // With nowhere to go the unit stays; it counts as arrived at once and then
                    // attacks.
                    targetX[hitCount] = unitX[hitCount];
                    targetY[hitCount] = unitY[hitCount];
                }
                clearMarks(0);
                if (hitCount >= 3) {
                    // A confused enemy uses its plain attack.
                    aiActions[hitCount] = 2;
                }
                states[uid] = 112;
                return;
            }
            case 120:
                // Defend: after 12 frames the 0x80 flag halves the damage taken until the unit's
                // next turn.
                menuLabels[3] = unitName(hitCount, 1) + actionLabels[2];
                showMessage(1, 1, 1, uid);
                objTimer[uid] = 12;
                states[uid]++;
                return;
            case 121:
                if (--objTimer[uid] == 0) {
                    setLink(uid, 2);
                    statusFlags[hitCount] |= 0x80;
                    states[uid] = 140;
                }
                return;
            case 124:
                // Ailment 1: the turn is lost after a 12-frame message.
                menuLabels[3] = unitName(hitCount, 1) + actionLabels[3];
                showMessage(1, 1, 1, uid);
                objTimer[uid] = 12;
                states[uid]++;
                return;
            case 125:
                if (--objTimer[uid] == 0) {
                    setLink(uid, 2);
                    states[uid] = 140;
                }
                return;
            case 140: {
                int unit;
                // Every enemy slot at 0 hp or less means victory; every hero at 0 or less means
                // defeat.
                for (unit = 3; unit < 6 && hp[unit] <= 0; unit++) {
                }
                if (unit == 6) {
                    states[uid] = 144;
                    return;
                }
                for (unit = 0; unit < 3 && hp[unit] <= 0; unit++) {
                }
                if (unit == 3) {
                    states[uid] = 160;
                    return;
                }
                // Skips units that fell this round. At the end of the order a round is used up,
                // and state 16 starts the next one with a fresh banner and sort.
                if (++elapsed < cashTotal) {
                    while (elapsed < cashTotal && hp[turnOrder[elapsed]] == 0) {
                        elapsed++;
                    }
                }
                if (elapsed < cashTotal) {
                    states[uid] = 20;
                    return;
                }
                bestScore--;
                states[uid] = 16;
                return;
            }
            case 144:
                // Victory: the heroes take pose 4, and the view centres on their average cell,
                // rounded down. Example: columns 0, 2 and 4 give column 2.
                playMusic(17, 1);
                clearMarks(0);
                for (int hero = 0; hero < 3; hero++) {
                    animCommands[hero][0] = 1;
                    animCommands[hero][1] = 4;
                    if (hp[hero] > 0) {
                        itemSlots[unitY[hero]][unitX[hero]] |= 2;
                    }
                }
                textX = (unitX[0] + unitX[1] + unitX[2]) / 3;
                textY = (unitY[0] + unitY[1] + unitY[2]) / 3;
                // messageLabels[7] and then messageLabels[2] follow, 18 frames each or until a
                // key.
                menuLabels[3] = unitName(0, 0) + messageLabels[7];
                showMessage(1, 1, 1, uid);
                objTimer[uid] = 18;
                states[uid] = 154;
            case 154:
                if (--objTimer[uid] != 0 && (pressedKeys & 0x30020) == 0) {
                    return;
                }
                menuLabels[3] = messageLabels[2];
                objTimer[uid] = 18;
                states[uid] = 145;
                return;
            case 145: {
                if (--objTimer[uid] != 0 && (pressedKeys & 0x30020) == 0) {
                    return;
                }
                int base = battleId * 10;
                int alive = 0;
                for (int hero = 0; hero < 3; hero++) {
                    if (hp[hero] > 0) {
                        alive++;
                    }
                }
                // Each living hero gets entry 4 of the battle block divided by the number alive,
                // rounded down. Example: 21 with two alive gives 10.
                objData[uid] = alive > 0 ? unitDataTable[base + 4] / alive : 1;
                menuLabels[3] = String.valueOf(objData[uid]) + messageLabels[3];
                objTimer[uid] = 18;
                states[uid] = 146;
                return;
            }
            case 146: {
                if (--objTimer[uid] != 0 && (pressedKeys & 0x30020) == 0) {
                    return;
                }
                // The money is entry 5 of the block.
                short money = unitDataTable[battleId * 10 + 5];
                addMoney(money);
                menuLabels[3] = String.valueOf(money) + messageLabels[4];
                objTimer[uid] = 18;
                states[uid] = 147;
                return;
            }
            case 147:
                if (--objTimer[uid] != 0 && (pressedKeys & 0x30020) == 0) {
                    return;
                }
                // Only a non-negative result of addWeapon shows the drop message, which reads entry
                // missCount * 4 of nameTable.
                if (missCount >= 0 && addWeapon(missCount) >= 0) {
                    menuLabels[3] = String.valueOf(nameTable[missCount << 2]) + messageLabels[5];
                    objTimer[uid] = 37;
                    states[uid] = 148;
                    return;
                }
                states[uid] = 149;
                return;
            case 148:
                // From frame 19 on, messageLabels[6] replaces the drop line. A key during the
                // first half jumps the timer to 18, so the second line still shows for 18 frames.
                if (--objTimer[uid] < 18) {
                    menuLabels[3] = messageLabels[6];
                }
                if (objTimer[uid] != 0 && (pressedKeys & 0x30020) == 0) {
                    return;
                }
                if (objTimer[uid] >= 18) {
                    objTimer[uid] = 18;
                    return;
                }
                states[uid] = 149;
                return;
            case 149: {
                int leveled = 0;
                for (int hero = 0; hero < 3; hero++) {
                    // Experience goes to living heroes only. Each one for which addExp returns
                    // true gets effect 9 on the second link; messageLabels[9] then waits 37 frames
                    // before those effects are released.
                    if (hp[hero] > 0 && addExp(hero, objData[uid])) {
                        spawnEffect(9, unitX[hero], unitY[hero], 4, 4, uid + 262144);
                        leveled++;
                    }
                }
                if (leveled == 0) {
                    states[uid] = 151;
                    return;
                }
                menuLabels[3] = messageLabels[9];
                objTimer[uid] = 37;
                states[uid] = 150;
            }
            case 150:
                if (--objTimer[uid] != 0 && (pressedKeys & 0x30020) == 0) {
                    return;
                }
                setLink(uid + 262144, 2);
                states[uid] = 151;
            case 151:
                setLink(uid, 2);
                // Hands battleScript to pendingText and fades out towards scene 48.
                pendingText = battleScript;
                startFade(uid, 1);
                objData[uid] = 48;
                states[uid] = 168;
                return;
            case 160:
                playMusic(-1, 0);
                menuLabels[3] = unitName(0, 0) + messageLabels[7];
                showMessage(1, 1, 1, uid);
                objTimer[uid] = 37;
                states[uid]++;
                return;
            case 161:
                // Defeat: with 18 frames left, messageLabels[8] and a one-item menu with
                // cancelLabel open on the second link. At the end, or on a key, the battle fades
                // out towards scene 8.
                if (--objTimer[uid] == 18) {
                    menuLabels[3] = messageLabels[8];
                    menuLabels[0] = cancelLabel;
                    menuLabels[1] = "";
                    menuLabels[2] = "";
                    openMenu(menuLabels, 1, 1, uid + 262144);
                }
                if (objTimer[uid] == 0 || (pressedKeys & 0x30020) != 0) {
                    setLink(uid, 2);
                    setLink(uid + 262144, 2);
                    startFade(uid, 1);
                    objData[uid] = 8;
                    states[uid] = 168;
                }
                return;
            case 164:
                // Reached after state 52 and after time-up: fades out to scene 48 without rewards.
                startFade(uid, 1);
                objData[uid] = 48;
                states[uid] = 168;
                return;
            case 168:
                // Once the fade has ended, the three links are released, so the nodes on them free
                // themselves.
                if (objDelay[uid] >= 0) {
                    return;
                }
                setLink(uid + 262144, 2);
                setLink(uid + 1310720, 2);
                setLink(uid + 1572864, 2);
                canvas.setSoftKeys(commands[0], commands[1]);
                states[uid] = 172;
                return;
            case 172:
                // Drops image slots 1-8, keeping slot 0 that drawUnit and the HUD draw their icons
                // from, then sets the next scene and resets the state to 0.
                for (int i = 1; i < 9; i++) {
                    images[i] = null;
                    imageIds[i] = -1;
                }
                System.gc();
                playMusic(-1, 0);
                nextScene[uid] = objData[uid];
                states[uid] = 0;
                break;
            default:
                break;
        }
        // keep the cursor highlight on the current cell only
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 5; col++) {
                itemSlots[row][col] &= 0xfffd;
            }
        }
        itemSlots[textY][textX] |= 2;
    }

    /**
     * Reads entry animations of the unit's scriptData block; heroes have offset -1, and every call
     * in this class passes an enemy unit.
     */
    private static int getUnitStat(int unit, int animations) {
        return scriptData[unitDataOffsets[unit] + animations];
    }

    /**
     * Zeroes one 6 x 5 grid: type 0 the visible itemSlots, 1 the AI's reachable grid itemCounts,
     * any other value the AI's attack grid itemPrices.
     */
    private static void clearMarks(int type) {
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 5; j++) {
                if (type == 0) {
                    itemSlots[i][j] = 0;
                } else if (type == 1) {
                    itemCounts[i][j] = 0;
                } else {
                    itemPrices[i][j] = 0;
                }
            }
        }
    }

    // Marks the cells a unit can walk to on its own half of the field
    private void markMoveArea(int unit, int mode, int x, int y, int range) {
        // Mode 1 clears and writes the scratch grid; mode 0 ORs into itemSlots and leaves clearing
        // to the caller.
        if (mode != 0) {
            clearMarks(1);
        }
        int minRow;
        int maxRow;
        // A unit moves only within its own half: rows 3-5 for heroes, 0-2 for enemies.
        if (unit < 3) {
            minRow = 3;
            maxRow = 5;
        } else {
            minRow = 0;
            maxRow = 2;
        }
        for (int dy = -range; dy < range + 1; dy++) {
            for (int dx = -range; dx < range + 1; dx++) {
                // The cells within Manhattan distance range form a diamond. Example: range 1 from
                // column 2, row 4 marks columns 2, 1, 3, 2 on rows 3, 4, 4, 5, plus the unit's own
                // cell.
                if (Math.abs(dx) + Math.abs(dy) <= range) {
                    int col = x + dx;
                    int row = y + dy;
                    if (col >= 0 && col < 5 && row >= minRow && row <= maxRow) {
                        if (mode == 0) {
                            itemSlots[row][col] |= 4;
                        } else {
                            itemCounts[row][col] |= 4;
                        }
                    }
                }
            }
        }
        // Cells held by living units are cleared again, the mover's own cell included.
        for (int i = 0; i < cashTotal; i++) {
            if (hp[i] > 0) {
                if (mode == 0) {
                    itemSlots[unitY[i]][unitX[i]] &= 0xfffb;
                } else {
                    itemCounts[unitY[i]][unitX[i]] &= 0xfffb;
                }
            }
        }
    }

    // Marks the cells covered by an attack pattern; the 5x6 pattern is read from bit 29 down
    private void markAttackArea(int unit, int mode, int x, int y, int area, int kind) {
        // Mode 1 clears and fills itemPrices, the AI's attack grid.
        if (mode != 0) {
            clearMarks(2);
        }
        int mark;
        // The mark bit depends on the kind: 0x10 for kinds 0-1, 0x20 for 2-6, 0x40 from 7 on;
        // drawGrid paints each in a different colour.
        if (kind <= 1) {
            mark = 16;
        } else if (kind <= 6) {
            mark = 32;
        } else {
            mark = 64;
        }
        int pattern = cardScreen.patternMasks[area];
        // For heroes the pattern is read row by row, from 3 rows ahead to 2 behind and from 2
        // columns left to 2 right, so the unit's cell is pattern row 3, column 2. Example: at
        // column 2, row 4 the first bit lands on column 0, row 1, and the unit's own cell takes
        // bit 29 - 17 = 12.
        if (unit < 3) {
            for (int row = y - 3; row <= y + 2; row++) {
                for (int col = x - 2; col <= x + 2; col++) {
                    if (col >= 0 && col < 5 && row >= 0 && row < 6 && (pattern & 0x20000000) != 0) {
                        if (mode == 0) {
                            itemSlots[row][col] |= mark;
                        } else {
                            itemPrices[row][col] |= mark;
                        }
                    }
                    // The shift also runs for cells off the grid, which keeps the later bits
                    // aligned.
                    pattern <<= 1;
                }
            }
            return;
        }
        // Enemies read the same pattern turned half around, so it points toward rows 3-5.
        for (int row = y + 3; row >= y - 2; row--) {
            for (int col = x + 2; col >= x - 2; col--) {
                if (col >= 0 && col < 5 && row >= 0 && row < 6 && (pattern & 0x20000000) != 0) {
                    if (mode == 0) {
                        itemSlots[row][col] |= mark;
                    } else {
                        itemPrices[row][col] |= mark;
                    }
                }
                pattern <<= 1;
            }
        }
    }

    private void handleCursorInput(boolean showPreview) {
        // Moves at most one cell per call, checking the masks for row - 1, row + 1, column - 1 and
        // column + 1 in that order, and stops at the grid edges.
        if ((heldKeys & 0x1004) != 0) {
            if (textY > 0) {
                textY--;
            }
        } else if ((heldKeys & 0x8100) != 0) {
            if (textY < 5) {
                textY++;
            }
        } else if ((heldKeys & 0x2010) != 0) {
            if (textX > 0) {
                textX--;
            }
        } else if ((heldKeys & 0x4040) != 0 && textX < 4) {
            textX++;
        }
        // Clears every info box and the grid, then opens the box for the unit under the cursor.
        // Callers have to mark their own areas again after this.
        for (int i = 0; i < cashTotal; i++) {
            animCommands[i][0] &= 0xf;
        }
        clearMarks(0);
        int unit;
        if ((unit = findLivingUnitAt(textX, textY)) >= 0) {
            animCommands[unit][0] |= 0x80;
            if (showPreview) {
                markMoveArea(unit, 0, textX, textY, moveRanges[unit]);
            }
        }
        // The cursor cell is lit for two frames and dark for two, which makes it blink.
        if ((tick & 2) == 0) {
            itemSlots[textY][textX] |= 2;
        }
    }

    /**
     * Returns the lowest-indexed living unit on the cell, or -1; only units below cashTotal are
     * checked.
     */
    private static int findLivingUnitAt(int x, int y) {
        for (int i = 0; i < cashTotal; i++) {
            if (x == unitX[i] && y == unitY[i] && hp[i] > 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the lowest enemy slot below cashTotal whose unit has 0 hp on the cell, or -1; state
     * 98 uses it for the revive skill.
     */
    private static int findFallenEnemyAt(int x, int y) {
        for (int i = 3; i < cashTotal; i++) {
            if (x == unitX[i] && y == unitY[i] && hp[i] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the ailment bits and keeps the moved and defending flags; the ailment lasts
     * weaponBase + level turns. Example: base 2 and level 1 give 3.
     */
    private static void applyHeroStatus(int weapon, int target, int status, int level) {
        statusTurns[target] = weaponBase[weapon] + level;
        statusFlags[target] &= 0xfff0;
        statusFlags[target] |= status;
    }

    /**
     * Enemy version: the ailment lasts entry 8 + level turns.
     */
    private static void applyEnemyStatus(int data, int target, int status, int level) {
        statusTurns[target] = scriptData[data + 8] + level;
        statusFlags[target] &= 0xfff0;
        statusFlags[target] |= status;
    }

    /**
     * Entry 8 plus level times entry 9. Example: 10 + 2 * 5 = 20.
     */
    private static int enemySkillPower(int data, int level) {
        return scriptData[data + 8] + level * scriptData[data + 9];
    }

    /**
     * Picks the log line from the effect kind. A negative amount means nothing took effect. For
     * kind 5 the ailment argument carries the uses left, and 0 gives actionLabels[16], the same
     * line state 98 shows when useWeapon returns true.
     */
    private static void buildStatusText(String unitName, int effectType, int amount, int ailment) {
        if (amount < 0) {
            menuLabels[3] = actionLabels[4];
            return;
        }
        if (effectType == 0 || effectType == 1) {
            menuLabels[3] = unitName + actionLabels[5];
        } else if (effectType == 3) {
            menuLabels[3] = unitName + actionLabels[7];
        } else if (effectType == 4) {
            menuLabels[3] = unitName + actionLabels[8];
        } else if (effectType == 5) {
            menuLabels[3] = actionLabels[ailment > 0 ? 9 : 16];
        } else if (effectType == 6) {
            menuLabels[3] = actionLabels[10];
        } else if (effectType == 7) {
            menuLabels[3] = actionLabels[11];
        } else if (effectType == 8) {
            menuLabels[3] = actionLabels[12];
        } else if (effectType == 9) {
            menuLabels[3] = actionLabels[13];
        } else {
            // Any other kind, such as the revive skill 10, gets the name with actionLabels[14].
            menuLabels[3] = unitName + actionLabels[14];
        }
    }

    /**
     * The line shown when a target falls.
     */
    private static void setSuffixLabel(String unitName) {
        menuLabels[3] = unitName + actionLabels[15];
    }

    /**
     * Frame handler of a unit drawer node. It frees itself for an empty enemy slot or when the
     * unit link reads 2, and does nothing while the link holds 4. Otherwise it turns animCommands
     * into animation changes and queues itself when bit 0 of objOffsetX is set, with a depth taken
     * from the unit's cell.
     */
    final void animateUnit(int uid) {
        int unit = objValue[uid];
        int bits = getBits(objLinks[uid]);
        if (unit >= 3 && unitTypes[unit] == 0) {
            freeLink(uid);
            return;
        }
        if (bits == 2) {
            freeLink(uid);
            return;
        }
        if (bits == 4) {
            return;
        }
        switch (states[uid]) {
            case 0:
                if (unit < 3) {
                    // Heroes share one sprite set and sprite sheet; enemies keep the set chosen in
                    // advanceUnit state 0.
                    objData[uid] = spriteSets[18];
                    objSprites[uid] = spriteData[17];
                } else {
                    objSprites[uid] = spriteData[getUnitStat(unit, 16)];
                }
                // Starts the idle pose 0 with the repeat flag on.
                animStates[unit][0] = getSpriteId(unit, 0);
                animStates[unit][1] = 1;
                animStates[unit][2] = 0;
                startAnimation(uid, objData[uid], objSprites[uid], animations[animStates[unit][0]]);
                animCommands[unit][0] = 0;
                objOffsetX[uid] = 1;
                states[uid]++;
                return;
            case 1:
                // Idle: waits for a command, with objOffsetX kept at 1 so the unit is drawn.
                applyAnimCommand(uid, unit);
                objOffsetX[uid] = 1;
                break;
            case 16:
                // drawUnit writes playAnimation's result into animStates[2]; each time it is set,
                // one repeat is counted off.
                if (!applyAnimCommand(uid, unit) && animStates[unit][2] != 0 && --animCommands[unit][2] == 0) {
                    animStates[unit][0] = getSpriteId(unit, animCommands[unit][3]);
                    animStates[unit][1] = 1;
                    animCommands[unit][0] &= 0xfff0;
                    states[uid] = 1;
                }
                break;
            case 24:
                // The death animation runs with flag 0, and blinking starts once it reports
                // finished.
                if (!applyAnimCommand(uid, unit)) {
                    objOffsetX[uid] = 1;
                    if (animStates[unit][2] != 0) {
                        states[uid]++;
                    }
                }
                break;
            case 25:
                // blink before vanishing
                if (!applyAnimCommand(uid, unit) && ++objOffsetX[uid] > 9) {
                    animCommands[unit][0] &= 0xfff0;
                    objOffsetX[uid] = 0;
                    states[uid]++;
                }
                break;
            case 26:
                // A fallen unit stays hidden until a revive (command 4) puts it back in pose 0.
                deathTicks++;
                if (!applyAnimCommand(uid, unit) && (animCommands[unit][0] & 0xf) == 4) {
                    animStates[unit][0] = getSpriteId(unit, 0);
                    animStates[unit][1] = 1;
                    animCommands[unit][0] &= 0xfff0;
                    states[uid] = 1;
                }
                break;
            default:
                break;
        }
        // Depth is (column + row) * 36, because << binds after +. Example: column 2, row 3 gives
        // 180.
        int depth = unitX[unit] * 18 + unitY[unit] * 18 << 1;
        if ((objOffsetX[uid] & 1) != 0) {
            queueDrawNode(uid, objLayers[uid], depth, 132);
        }
    }

    /**
     * Carries out the pending command. 1 switches to the pose with repeat on, 2 restarts the pose
     * and enters state 16 for the repeats, and 3 enters the death state 24. Each resets all of
     * animCommands[0], the 0x80 info-box bit included. Returns false for 0 and 4, which state 26
     * handles.
     */
    private boolean applyAnimCommand(int uid, int unit) {
        int command = animCommands[unit][0] & 0xf;
        int pose = animCommands[unit][1];
        if (command == 1) {
            animStates[unit][0] = getSpriteId(unit, pose);
            animStates[unit][1] = 1;
            animCommands[unit][0] = 0;
        } else if (command == 2) {
            animStates[unit][0] = getSpriteId(unit, pose);
            animStates[unit][1] = 1;
            animStates[unit][2] = 0;
            animCommands[unit][0] = 0;
            states[uid] = 16;
        } else {
            if (command != 3) {
                return false;
            }
            animStates[unit][0] = getSpriteId(unit, 3);
            animStates[unit][1] = 0;
            animStates[unit][2] = 0;
            animCommands[unit][0] = 0;
            states[uid] = 24;
        }
        return true;
    }

    /**
     * Projects the unit's cell relative to the view cell: one column more moves 36 px right and 18
     * down, one row more 36 px left and 18 down. It draws the current animation, stores whether
     * playAnimation returned true, and adds the info box when bit 0x80 is set.
     */
    final void drawUnit(int uid) {
        Graphics screen = graphics;
        int unit = objValue[uid];
        int x = (unitX[unit] - textX) * 36 + (unitY[unit] - textY) * -36 + keyHead;
        int y = (unitX[unit] - textX) * 18 + (unitY[unit] - textY) * 18 + keyTail + 18;
        setAnimation(uid, objData[uid], objSprites[uid], animations[animStates[unit][0]]);
        animStates[unit][2] = playAnimation(uid, x, y, animStates[unit][1] != 0) ? 1 : 0;
        if ((animCommands[unit][0] & 0x80) != 0) {
            // info box: status icon, hp and element
            int status;
            // The box is 56 px wide, or 88 with a status icon.
            int width = ((status = statusFlags[unit] & 0xf) > 0 ? 32 : 0) + 48 + 8;
            int left = x - width / 2;
            int top = y - 78;
            screen.setClip(0, 0, 240, 240);
            screen.setColor(0);
            screen.drawRect(left + 1, top + 1, width - 3, 35);
            screen.setColor(24624);
            screen.fillRect(left + 2, top + 2, width - 4, 34);
            screen.setColor(16777215);
            screen.drawRoundRect(left, top, width - 1, 37, 4, 4);
            screen.setColor(24624);
            screen.fillRect(left - 32, top - 72, 32, 24);
            left += 4;
            top += 3;
            if (status > 0) {
                // Icon sources in images[0]: the status icon from spriteSizeTable, the hp icon at
                // 144, 16 and the element icon at 192 plus 16 per element.
                drawClipped(images[0], left, top, spriteSizeTable[status << 1], spriteSizeTable[(status << 1) + 1], 32, 32);
                left += 32;
            }
            drawClipped(images[0], left, top, 144, 16, 16, 16);
            drawDigitRow(hp[unit], left, top + 16, 3);
            int element;
            if (unit < 3) {
                element = weaponElements[equipped[unit]];
            } else {
                element = getUnitStat(unit, 2);
            }
            drawClipped(images[0], left + 32, top, 192 + element * 16, 32, 16, 16);
        }
    }

    /**
     * Callers use pose 0 for idle, 1 for the attack, 2 for a hit, 3 for death and 4 for victory.
     * Enemies read entries 17 onward of their block.
     */
    private int getSpriteId(int unit, int bonus) {
        if (unit < 3) {
            return spriteFrameTable[unitTypes[unit] * 5 + bonus];
        }
        return getUnitStat(unit, bonus + 17);
    }

    /**
     * For enemies, withSuffix 0 gives the bare kind name, which state 0 compares to number
     * duplicates.
     */
    private static String unitName(int unit, int withSuffix) {
        if (unit < 3) {
            return heroNames[unitTypes[unit]];
        }
        if (withSuffix != 0 && nameSuffixes[unit] >= 0) {
            return displayNames[unit];
        }
        return enemyNames[unitTypes[unit]];
    }

    /**
     * Element used in the damage cycle: heroElements for heroes, entry 2 for enemies.
     */
    private int getArmor(int unit) {
        if (unit < 3) {
            return heroElements[unit];
        }
        return getUnitStat(unit, 2);
    }

    private int getMaxHp(int unit) {
        if (unit < 3) {
            return heroMaxHp[unit];
        }
        return getUnitStat(unit, 0);
    }

    /**
     * Ailment 4 lowers the sort key by its power, but not below 0. Example: 7 with power 3 gives
     * 4.
     */
    private static int getSpeedValue(int unit) {
        if ((statusFlags[unit] & 0xf) == 4) {
            int speed;
            if ((speed = speeds[unit] - statusPower[unit]) < 0) {
                speed = 0;
            }
            return speed;
        }
        return speeds[unit];
    }

    /**
     * The weapon level for heroes or entry 7 for enemies, plus the power of ailment 3; callers
     * subtract 1 to get the level.
     */
    private static int getRange(int unit) {
        if (unit < 3) {
            return weaponLevels[equipped[unit]] + ((statusFlags[unit] & 0xf) == 3 ? statusPower[unit] : 0);
        }
        return scriptData[unitDataOffsets[unit] + 7] + ((statusFlags[unit] & 0xf) == 3 ? statusPower[unit] : 0);
    }

    /**
     * HUD node: three 80 px hero panels drawn into the off-screen buffer and queued twice each
     * frame.
     */
    final void drawHud(int uid) {
        Graphics hudGraphics = bufferGraphics;
        switch (states[uid]) {
            case 0:
                objOffsetY[uid] = 32;
                // 240 minus (rowHeight + 6), minus the strip's own 32 px and a 4 px gap.
                objTop[uid] = 240 - (rowHeight + 6) - objOffsetY[uid] - 4;
                objData[uid] = 0;
                states[uid]++;
            case 1: {
                int bits;
                if ((bits = getBits(objLinks[uid])) == 2) {
                    freeLink(uid);
                    return;
                }
                // While held, nothing is queued and the panels are marked for a full redraw.
                if (bits == 4) {
                    objData[uid] = 0;
                    return;
                }
                int active;
                // All enemy turns count as 3, so one cached value covers them.
                if ((active = hitCount) > 3) {
                    active = 3;
                }
                // redraw the hero panels only when something changed
                if (objData[uid] == 0 || objTimer[uid] != active || hudDirty) {
                    for (int hero = 0; hero < 3; hero++) {
                        int x = hero * 80;
                        hudGraphics.setClip(0, 0, 240, 240);
                        int border;
                        if (hero == hitCount) {
                            hudGraphics.setColor(24624);
                            border = 3182672;
                        } else {
                            hudGraphics.setColor(1052720);
                            border = 2105440;
                        }
                        hudGraphics.fillRect(x, 0, 80, 32);
                        hudGraphics.setColor(border);
                        hudGraphics.drawRect(x, 0, 80 - 1, 31);
                        drawClippedBuffer(images[0], x, 0, 160 + (hero << 5), 80, 32, 32);
                        // A fallen hero's portrait is covered by drawTileGrid.
                        if (hp[hero] == 0) {
                            drawTileGrid(hudGraphics, x, 0);
                        }
                        x += 32;
                        // Hp as three digits, then the weapon's element and its remaining uses as
                        // two digits.
                        drawDigits(hp[hero], x + 8, 0, 3, 12);
                        drawClippedBuffer(images[0], x - 5, 0, 144, 16, 16, 16);
                        x += 3;
                        int weapon = equipped[hero];
                        drawClippedBuffer(images[0], x, 16, 192 + 16 * weaponElements[weapon], 32, 16, 16);
                        x += 16;
                        drawDigits(weaponUses[weapon], x, 16, 2, 12);
                    }
                    objData[uid] = 1;
                    objTimer[uid] = active;
                    hudDirty = false;
                }
                queueDrawNode(uid, 6, 0, 136);
                queueDrawNode(uid, 2, 0, 140);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the backdrop band, fills the marked cells and then draws the grid lines, all relative
     * to the view cell.
     */
    final void drawGrid() {
        Graphics screen = graphics;
        for (int x = 0; x < 240; x += 160) {
            // Two 160 px copies side by side; the band's source row is stageBackdrops[stage] * 32.
            drawClipped(images[1], x, 0, 0, stageBackdrops[stage] << 5, 160, 32);
        }
        screen.setClip(0, 0, 240, 240);
        // Screen position of the top corner of cell (0,0).
        int originX = keyHead - (textX * 36 + textY * -36);
        int originY = keyTail - (textX * 18 + textY * 18);
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 5; col++) {
                int flags;
                int color;
                // The first matching flag decides the colour: cursor 2, then 0x10, 0x20, 0x40,
                // then reachable 4.
                if (((flags = itemSlots[row][col]) & 2) != 0) {
                    color = 16776960;
                } else if ((flags & 0x10) != 0) {
                    color = 16711680;
                } else if ((flags & 0x20) != 0) {
                    color = 12583104;
                } else if ((flags & 0x40) != 0) {
                    color = 65280;
                } else if ((flags & 4) != 0) {
                    color = 255;
                } else {
                    color = 0;
                }
                if (color != 0) {
                    // fill the diamond-shaped cell line by line
                    int cellY = originY + col * 18 + row * 18;
                    int cellX = originX + col * 36 + row * -36;
                    screen.setColor(color);
                    cellX -= 36;
                    screen.drawLine(cellX, cellY + 18, cellX + 71, cellY + 18);
                    // Each line from 1 to 17 above and below the middle one is 4 px shorter,
                    // giving a diamond 72 px wide and 35 px tall.
                    for (int i = 1; i < 18; i++) {
                        screen.drawLine(cellX + (i << 1), cellY + 18 - i, cellX + 71 - (i << 1), cellY + 18 - i);
                        screen.drawLine(cellX + (i << 1), cellY + 18 + i, cellX + 71 - (i << 1), cellY + 18 + i);
                    }
                }
            }
        }
        screen.setColor(16744448);
        int lineX = originX;
        int lineY = originY;
        // Six lines running along the rows bound the five columns; the seven lines of the next
        // loop bound the six rows.
        for (int i = 0; i <= 5; i++) {
            screen.drawLine(lineX, lineY, lineX - 216, lineY + 108);
            lineX += 36;
            lineY += 18;
        }
        lineX = originX;
        lineY = originY;
        for (int i = 0; i <= 6; i++) {
            screen.drawLine(lineX, lineY, lineX + 180, lineY + 90);
            if (i == 3) {
                // the border between both sides is drawn thicker in red
                screen.setColor(16711680);
                screen.drawLine(lineX + 1, lineY, lineX + 180 + 1, lineY + 90);
                screen.drawLine(lineX - 1, lineY, lineX + 180 - 1, lineY + 90);
                screen.drawLine(lineX, lineY, lineX + 180, lineY + 90);
                screen.setColor(16744448);
            }
            lineX -= 36;
            lineY += 18;
        }
    }

    /**
     * Copies the HUD strip from bufferImage, then frames the acting hero's panel in a colour that
     * alternates every two frames. hitCount above 3 skips the frame, and 3 places it at x 240.
     */
    static void drawCursor(int uid) {
        Graphics screen = graphics;
        int top = objTop[uid];
        int height = objOffsetY[uid];
        screen.setClip(0, top, 240, height);
        screen.drawImage(bufferImage, 0, top, 20);
        if (hitCount > 3) {
            return;
        }
        int x = hitCount * 80;
        if ((tick & 2) != 0) {
            screen.setColor(16776960);
        } else {
            screen.setColor(12599296);
        }
        screen.drawRect(x, top, 79, height - 1);
    }

    /**
     * Banner node: queued until its link reads 2, then freed.
     */
    static void drawIdle(int uid) {
        if (getBits(objLinks[uid]) == 2) {
            freeLink(uid);
            return;
        }
        queueDrawNode(uid, objLayers[uid], 0, 144);
    }

    /**
     * With objMode 0 or more it draws a bar on the view cell's height, with menuLabels[objMode]
     * centred in colour objValue; otherwise it draws the rounds-left panel.
     */
    static void drawTopBar(int uid) {
        Graphics screen = graphics;
        screen.setClip(0, 0, 240, 240);
        if (objMode[uid] >= 0) {
            int top = keyTail - rowHeight / 2 - 1;
            screen.setColor(12615680);
            screen.fillRect(0, top, 240, rowHeight + 2);
            screen.setColor(objValue[uid]);
            screen.drawString(menuLabels[objMode[uid]], 120, top + rowHeight / 2 - lineHeight / 2, 17);
            return;
        }
        // Two digits widen the panel to 136 px. Digits come from row 144 of images[0], 16 px per
        // digit value. Example: 12 reads x 112 and 128.
        int width = bestScore >= 10 ? 136 : 120;
        screen.setColor(16777215);
        screen.drawLine(0, 1, width, 1);
        screen.drawLine(0, 36, width, 36);
        drawClipped(images[0], 4, 3, 208, 0, 48, 16);
        if (bestScore >= 10) {
            drawClipped(images[0], 52, 3, 96 + (bestScore / 10 << 4), 144, 16, 32);
            drawClipped(images[0], 68, 3, 96 + (bestScore % 10 << 4), 144, 16, 32);
        } else {
            drawClipped(images[0], 52, 3, 96 + (bestScore << 4), 144, 16, 32);
        }
        drawClipped(images[0], width - 4 - 48, 19, 96, 16, 48, 16);
    }

    /**
     * Damage number node: queued for 18 frames unless its link reads 2; then it sets the link to 3
     * and frees itself.
     */
    static void drawCounter(int uid) {
        if (getBits(objLinks[uid]) != 2 && ++objData[uid] <= 18) {
            queueDrawNode(uid, objLayers[uid], 0, 148);
            return;
        }
        setLink(objLinks[uid], 3);
        freeLink(uid);
    }

    static void drawFloatingNumber(int idx) {
        // Same projection as drawUnit, plus the number's offsets.
        int x = (objGridX[idx] - textX) * 36 + (objGridY[idx] - textY) * -36 + keyHead + objOffsetX[idx];
        int y = (objGridX[idx] - textX) * 18 + (objGridY[idx] - textY) * 18 + keyTail + 18 + objOffsetY[idx];
        // rise during the first ten frames
        if (objData[idx] < 10) {
            y -= objData[idx] << 1;
        } else {
            y -= 20;
        }
        // Leading digits are left out below 100 and below 10.
        if (objMode[idx] >= 100) {
            drawClipped(images[0], x, y, 96 + (objRemaining[idx] << 4), 144, 16, 32);
            x += 16;
        }
        if (objMode[idx] >= 10) {
            drawClipped(images[0], x, y, 96 + (objCount[idx] << 4), 144, 16, 32);
            x += 16;
        }
        drawClipped(images[0], x, y, 96 + (objTimer[idx] << 4), 144, 16, 32);
    }

    /**
     * Creates an effect flash node at a cell and sets the given link to 1; drawFlash ends it and
     * sets the link to 3.
     */
    private static void spawnEffect(int animation, int x, int y, int width, int height, int link) {
        int obj = allocLink(152, 4);
        objLayers[obj] = 4;
        objLinks[obj] = link;
        objGridX[obj] = x;
        objGridY[obj] = y;
        objMode[obj] = 0;
        setLink(link, 1);
        startAnimation(obj, spriteSets[0], spriteData[0], animations[animation]);
    }

    static void drawFlash(int uid) {
        // objMode turns 1 in updateFlash when playAnimation reports true. At that point, or once
        // the link is released, the object ends, setting link 3 first if the link is still live.
        // Depth + 1 sorts it just after a unit on the same cell.
        if (getBits(objLinks[uid]) != 2 && objMode[uid] == 0) {
            int depth = (objGridX[uid] * 18 + objGridY[uid] * 18 << 1) + 1;
            queueDrawNode(uid, objLayers[uid], depth, 152);
            return;
        }
        if (getBits(objLinks[uid]) != 2) {
            setLink(objLinks[uid], 3);
        }
        freeLink(uid);
    }

    /**
     * Plays the effect at its cell's screen position and stores in objMode whether playAnimation
     * returned true.
     */
    static void updateFlash(int uid) {
        int x = (objGridX[uid] - textX) * 36 + (objGridY[uid] - textY) * -36 + keyHead;
        int y = (objGridX[uid] - textX) * 18 + (objGridY[uid] - textY) * 18 + keyTail + 18;
        objMode[uid] = playAnimation(uid, x, y, false) ? 1 : 0;
    }

    // Enemy AI: tries one scripted behaviour and sets the action and target cell if it applies
    private void planAction(int unit, int data, int action) {
        // All searches use mode 1, so the visible marks stay as they are, and they cover rows 0-2
        // only. Ties between equally near cells go to the later cell in row order, because >=
        // replaces the best. An unlisted action code sets plan 1, which ends the loop in state 68.
        int bestX = 0;
        int bestY = 0;
        switch (action) {
            case 1: {
                // Plan 2 from the nearest cell where the plain attack (entry 4 area, kind 0)
                // covers at least one living hero.
                markMoveArea(unit, 1, unitX[unit], unitY[unit], moveRanges[unit]);
                int bestDist = -1;
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 5; col++) {
                        if ((itemCounts[row][col] & 4) != 0 && countAttackable(col, row, scriptData[data + 4], 0) > 0) {
                            int dist = Math.abs(col - unitX[unit]) + Math.abs(row - unitY[unit]);
                            if (bestDist < 0 || bestDist >= dist) {
                                bestDist = dist;
                                bestX = col;
                                bestY = row;
                            }
                        }
                    }
                }
                if (bestDist >= 0) {
                    aiActions[unit] = 2;
                    targetX[unit] = bestX;
                    targetY[unit] = bestY;
                }
                return;
            }
            case 2: {
                int hero;
                // A random living hero, approached for a plain attack.
                if ((hero = pickRandomAlly()) >= 0) {
                    approachTarget(unit, hero, 2);
                }
                return;
            }
            case 3: {
                int hero;
                // The living hero with the lowest hp; on a tie the first one found stays.
                for (hero = 0; hero < 3 && hp[hero] == 0; hero++) {
                }
                if (hero < 3) {
                    int pick = hero++;
                    for (; hero < 3; hero++) {
                        if (hp[hero] > 0 && hp[hero] < hp[pick]) {
                            pick = hero;
                        }
                    }
                    approachTarget(unit, pick, 2);
                    return;
                }
                return;
            }
            case 5:
                // Hero 0, if it is alive.
                if (hp[0] > 0) {
                    approachTarget(unit, 0, 2);
                }
                return;
            case 6: {
                int hero;
                // The living hero on the smallest row, nearest the centre line; case 7 takes the
                // largest row.
                for (hero = 0; hero < 3 && hp[hero] == 0; hero++) {
                }
                if (hero < 3) {
                    int pick = hero++;
                    for (; hero < 3; hero++) {
                        if (hp[hero] > 0 && unitY[hero] < unitY[pick]) {
                            pick = hero;
                        }
                    }
                    approachTarget(unit, pick, 2);
                    return;
                }
                return;
            }
            case 7: {
                int hero;
                for (hero = 0; hero < 3 && hp[hero] == 0; hero++) {
                }
                if (hero < 3) {
                    int pick = hero++;
                    for (; hero < 3; hero++) {
                        if (hp[hero] > 0 && unitY[hero] > unitY[pick]) {
                            pick = hero;
                        }
                    }
                    approachTarget(unit, pick, 2);
                    return;
                }
                return;
            }
            case 8: {
                // A cell replaces the best only if it covers at least as many heroes and is no
                // farther away, so a farther cell never wins on count alone.
                markMoveArea(unit, 1, unitX[unit], unitY[unit], moveRanges[unit]);
                int bestDist = -1;
                int bestCount = 0;
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 5; col++) {
                        int count;
                        if ((itemCounts[row][col] & 4) != 0
                                && (count = countAttackable(col, row, scriptData[data + 4], 0)) != 0
                                && bestCount <= count) {
                            int dist = Math.abs(col - unitX[unit]) + Math.abs(row - unitY[unit]);
                            if (bestDist < 0 || bestDist >= dist) {
                                bestDist = dist;
                                bestCount = count;
                                bestX = col;
                                bestY = row;
                            }
                        }
                    }
                }
                if (bestDist >= 0) {
                    aiActions[unit] = 2;
                    targetX[unit] = bestX;
                    targetY[unit] = bestY;
                }
                return;
            }
            case 9: {
                int hero;
                // Plan 1 toward a random hero: move as close as possible, then defend.
                if ((hero = pickRandomAlly()) >= 0) {
                    moveToward(unit, hero);
                }
                return;
            }
            case 10: {
                int other;
                // The same toward another living enemy.
                if ((other = pickRandomOther(unit)) >= 0) {
                    moveToward(unit, other);
                }
                return;
            }
            case 11: {
                markMoveArea(unit, 1, unitX[unit], unitY[unit], moveRanges[unit]);
                int bestDist = -1;
                // Moves to the nearest reachable cell on a row with a smaller number. On row 0 it
                // picks the cell of its own row farthest from a random hero; the strict > keeps
                // the first such cell.
                if (unitY[unit] != 0) {
                    for (int row = 0; row < unitY[unit]; row++) {
                        for (int col = 0; col < 5; col++) {
                            if ((itemCounts[row][col] & 4) != 0) {
                                int dist = Math.abs(col - unitX[unit]) + Math.abs(row - unitY[unit]);
                                if (bestDist < 0 || bestDist >= dist) {
                                    bestDist = dist;
                                    bestX = col;
                                    bestY = row;
                                }
                            }
                        }
                    }
                } else {
                    int hero = pickRandomAlly();
                    int row = unitY[unit];
                    for (int col = 0; col < 5; col++) {
                        if ((itemCounts[row][col] & 4) != 0) {
                            int dist = Math.abs(col - unitX[hero]) + Math.abs(row - unitY[hero]);
                            if (bestDist < 0 || bestDist < dist) {
                                bestDist = dist;
                                bestX = col;
                                bestY = row;
                            }
                        }
                    }
                }
                if (bestDist >= 0) {
                    aiActions[unit] = 1;
                    targetX[unit] = bestX;
                    targetY[unit] = bestY;
                }
                return;
            }
            case 12: {
                markMoveArea(unit, 1, unitX[unit], unitY[unit], moveRanges[unit]);
                int bestDist = -1;
                // Moves toward row 2, taking the nearest reachable cell on the rows between; on
                // row 2 it picks the cell of its own row nearest a random hero.
                if (unitY[unit] != 2) {
                    for (int row = 2; row > unitY[unit]; row--) {
                        for (int col = 0; col < 5; col++) {
                            if ((itemCounts[row][col] & 4) != 0) {
                                int dist = Math.abs(col - unitX[unit]) + Math.abs(row - unitY[unit]);
                                if (bestDist < 0 || bestDist >= dist) {
                                    bestDist = dist;
                                    bestX = col;
                                    bestY = row;
                                }
                            }
                        }
                    }
                } else {
                    int hero = pickRandomAlly();
                    int row = unitY[unit];
                    for (int col = 0; col < 5; col++) {
                        if ((itemCounts[row][col] & 4) != 0) {
                            int dist = Math.abs(col - unitX[hero]) + Math.abs(row - unitY[hero]);
                            if (bestDist < 0 || bestDist >= dist) {
                                bestDist = dist;
                                bestX = col;
                                bestY = row;
                            }
                        }
                    }
                }
                if (bestDist >= 0) {
                    aiActions[unit] = 1;
                    targetX[unit] = bestX;
                    targetY[unit] = bestY;
                }
                return;
            }
            case 13: {
                markMoveArea(unit, 1, unitX[unit], unitY[unit], moveRanges[unit]);
                int bestDist = -1;
                // Moves onto row 1; once there, it picks the cell of row 1 nearest a random hero.
                if (unitY[unit] != 1) {
                    for (int col = 0; col < 5; col++) {
                        if ((itemCounts[1][col] & 4) != 0) {
                            int dist = Math.abs(col - unitX[unit]) + Math.abs(1 - unitY[unit]);
                            if (bestDist < 0 || bestDist >= dist) {
                                bestDist = dist;
                                bestX = col;
                                bestY = 1;
                            }
                        }
                    }
                } else {
                    int hero = pickRandomAlly();
                    int row = unitY[unit];
                    for (int col = 0; col < 5; col++) {
                        if ((itemCounts[row][col] & 4) != 0) {
                            int dist = Math.abs(col - unitX[hero]) + Math.abs(row - unitY[hero]);
                            if (bestDist < 0 || bestDist >= dist) {
                                bestDist = dist;
                                bestX = col;
                                bestY = row;
                            }
                        }
                    }
                }
                if (bestDist >= 0) {
                    aiActions[unit] = 1;
                    targetX[unit] = bestX;
                    targetY[unit] = bestY;
                }
                return;
            }
            case 14:
                // Skill plan toward the first other enemy below its max hp that some reachable
                // cell can cover.
                for (int other = 3; other < cashTotal; other++) {
                    int life = hp[other];
                    if (other != unit && life > 0 && life < scriptData[unitDataOffsets[other]]
                            && approachTarget(unit, other, 3)) {
                        return;
                    }
                }
                return;
            case 15:
                for (int other = 3; other < cashTotal; other++) {
                    // Skill plan toward the first other fallen enemy whose cell no living unit
                    // holds.
                    if (other != unit && hp[other] == 0 && findLivingUnitAt(unitX[other], unitY[other]) < 0
                            && approachTarget(unit, other, 3)) {
                        return;
                    }
                }
                return;
            case 16:
            case 17:
            case 20: {
                int hero;
                // Skill plan toward a random living hero.
                if ((hero = pickRandomAlly()) >= 0) {
                    approachTarget(unit, hero, 3);
                }
                return;
            }
            case 18:
            case 19: {
                int other;
                // Skill plan toward another living enemy picked at random.
                if ((other = pickRandomOther(unit)) >= 0) {
                    approachTarget(unit, other, 3);
                }
                return;
            }
            case 21:
                if (hp[0] > 0) {
                    approachTarget(unit, 0, 3);
                }
                return;
            case 22: {
                int hero;
                // Cases 22 and 23 pass over a hero standing on row 5.
                if ((hero = pickRandomAlly()) >= 0 && unitY[hero] < 5) {
                    approachTarget(unit, hero, 3);
                }
                return;
            }
            case 23:
                if (hp[0] > 0 && unitY[0] < 5) {
                    approachTarget(unit, 0, 3);
                }
                return;
            default:
                // Codes not listed here, 4 among them, set plan 1: stay and defend.
                aiActions[unit] = 1;
                return;
        }
    }

    /**
     * Returns -1 if no hero is alive. Otherwise it walks the heroes cyclically from index 1,
     * counting skip down only on living ones, so it returns the (skip + 1)-th living hero from
     * there. Example: with all alive, skip 0, 1 and 2 give 1, 2 and 0.
     */
    private static int pickRandomAlly() {
        int hero;
        for (hero = 0; hero < 3 && hp[hero] == 0; hero++) {
        }
        if (hero == 3) {
            return -1;
        }
        int skip = randomInt(3);
        int pick = 0;
        do {
            if (++pick >= 3) {
                pick = 0;
            }
        } while (hp[pick] == 0 || skip-- > 0);
        return pick;
    }

    /**
     * Needs at least two living enemies among the first killCount slots. It walks the slots
     * cyclically from slot 1, passing the excluded unit and fallen ones without counting them.
     * Example: three alive, excluded unit 3 and skip 2 give unit 4.
     */
    private static int pickRandomOther(int excluded) {
        int alive = 0;
        for (int i = 0; i < killCount; i++) {
            if (hp[i + 3] > 0) {
                alive++;
            }
        }
        if (alive <= 1) {
            return -1;
        }
        int skip = randomInt(killCount);
        int pick = 0;
        do {
            pick++;
            if (pick >= killCount) {
                pick = 0;
            }
        } while (pick + 3 == excluded || hp[pick + 3] == 0 || skip-- > 0);
        return pick + 3;
    }

    /**
     * Marks pattern effectType with enemy orientation from column range and row amount, then
     * counts the living heroes standing on a marked cell.
     */
    private int countAttackable(int range, int amount, int effectType, int ailment) {
        markAttackArea(3, 1, range, amount, effectType, 0);
        int count = 0;
        for (int hero = 0; hero < 3; hero++) {
            if (hp[hero] > 0 && (itemPrices[unitY[hero]][unitX[hero]] & 0xf0) != 0) {
                count++;
            }
        }
        return count;
    }

    // Picks the nearest reachable cell from which the attack pattern covers the target
    private boolean approachTarget(int unit, int effectType, int ailment) {
        // effectType is the unit to reach, and ailment the plan (2 plain, 3 skill) that picks the
        // pattern and is stored on success. Every reachable cell on the enemies' half is tried,
        // and the nearest one whose pattern covers the target's cell wins, ties going to the later
        // cell.
        int bestX = 0;
        int bestY = 0;
        markMoveArea(unit, 1, unitX[unit], unitY[unit], moveRanges[unit]);
        int data = unitDataOffsets[unit];
        short kind;
        short area;
        if (ailment == 2) {
            kind = 0;
            area = scriptData[data + 4];
        } else {
            kind = scriptData[data + 6];
            area = scriptData[data + 10];
        }
        int bestDist = -1;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 5; col++) {
                if ((itemCounts[row][col] & 4) != 0) {
                    markAttackArea(3, 1, col, row, area, kind);
                    if ((itemPrices[unitY[effectType]][unitX[effectType]] & 0xf0) != 0) {
                        int dist = Math.abs(col - unitX[unit]) + Math.abs(row - unitY[unit]);
                        if (bestDist < 0 || bestDist >= dist) {
                            bestDist = dist;
                            bestX = col;
                            bestY = row;
                        }
                    }
                }
            }
        }
        if (bestDist < 0) {
            return false;
        }
        aiActions[unit] = ailment;
        targetX[unit] = bestX;
        targetY[unit] = bestY;
        return true;
    }

    /**
     * Sets plan 1 toward the reachable cell closest to unit effectType, and returns false when no
     * cell is reachable. The mover's own cell is never a candidate, because markMoveArea clears
     * the cells of living units.
     */
    private boolean moveToward(int unit, int effectType) {
        int bestX = 0;
        int bestY = 0;
        markMoveArea(unit, 1, unitX[unit], unitY[unit], moveRanges[unit]);
        int bestDist = -1;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 5; col++) {
                if ((itemCounts[row][col] & 4) != 0) {
                    int dist = Math.abs(col - unitX[effectType]) + Math.abs(row - unitY[effectType]);
                    if (bestDist < 0 || bestDist >= dist) {
                        bestDist = dist;
                        bestX = col;
                        bestY = row;
                    }
                }
            }
        }
        if (bestDist < 0) {
            return false;
        }
        aiActions[unit] = 1;
        targetX[unit] = bestX;
        targetY[unit] = bestY;
        return true;
    }
}
