/*
 * Holds the game's shared state in static fields and runs each frame. update polls keys, builds
 * the scene objects one per frame at start-up, then walks eight lists of pooled nodes and calls
 * the step routine chosen by each node's type code. paint draws the background for screenMode,
 * then walks a layered, priority-sorted draw list that update empties each frame and queueDrawNode
 * fills. Nodes come from a fixed pool of 64 whose per-node fields live in parallel arrays;
 * allocLink hands them out and freeLink takes them back. attach must run first, since it loads the
 * text tables, font metrics, off-screen buffer and settings the rest depends on; other members
 * persist progress in one record, manage weapons, ranks and money, and replay animations kept as
 * little-endian data.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class Game
{
    /**
     * These settings are saved as single bytes by saveRecords and read back sign-extended by
     * loadRecords, so each must stay within -128..127 to survive a reload.
     */
    static int volumeSetting;
    static int soundSetting;
    static int quickMove;
    static int sound;
    static int flag;
    private static int frameCounter;
    public static boolean paused = false;
    static int stage;
    static int room;
    static int playerX;
    static int playerY;
    static int moveTargetX;
    static int moveTargetY;
    static int facing;
    static int savedX;
    static int savedY;
    static int savedFacing;
    /**
     * Persisted row by row as 64 shorts in the saved record.
     */
    static short[][] blockLayout = new short[8][8];
    static int mazeStartX;
    static int mazeStartY;
    static int mazeGoalX;
    static int mazeGoalY;
    /**
     * treasureX and treasureY are saved interleaved, one X and then one Y per entry.
     */
    static short[] treasureX = new short[16];
    static short[] treasureY = new short[16];
    /**
     * items and flags are saved as whole ints. addWeapon sets bit (id & 31) of flags[id / 32] for
     * each id it stores, and canSell tests bit 0x40 of items[5].
     */
    static int[] items = new int[8];
    static int[] flags = new int[2];
    static int[] counts = new int[2];
    /**
     * addMoney caps money at 99999 and buyWeapon floors it at 0.
     */
    static int money;
    /**
     * Raised by one for each addWeapon(0) call, up to 50; canUpgrade requires it to be nonzero.
     */
    static int steps;
    // Weapon fields by weapon slot (equipped[hero]), loaded from Weapon.bin by loadWeaponStats
    static int[] weaponIds = new int[66];
    static int[] weaponElements = new int[66];
    static int[] weaponRanks = new int[66];
    static int[] weaponUses = new int[66];
    static int[] weaponKinds = new int[66];
    static int[] weaponLevels = new int[66];
    static int[] weaponMaxLevels = new int[66];
    static int[] weaponBase = new int[66];
    static int[] weaponPowers = new int[66];
    static int[] weaponAreas = new int[66];
    static int[] weaponSpeeds = new int[66];
    static int[] weaponPrices = new int[66];
    /**
     * The arrays of three are indexed by hero 0..2. rankLevel runs up to 30, and updateRank
     * derives heroMoves, heroMaxHp and rankNeed from it.
     */
    static int[] heroElements = new int[3];
    static int[] rankLevel = new int[3];
    static int[] rankExp = new int[3];
    static int[] rankNeed = new int[3];
    static int[] heroMaxHp = new int[3];
    static int[] heroMoves = new int[3];
    /**
     * A weapon slot index per hero; removeWeapon resets a hero's entry to hero + 1 when that slot
     * is emptied.
     */
    static int[] equipped = new int[3];
    static int encounterSteps;
    static int pendingText;
    static byte[][] mapGrid = new byte[21][21];
    static int[][] exploredMap = new int[81][2];
    static int stackSize;
    static int headCol;
    static int headRow;
    static int startRow;
    static int startCol;
    static int goalCol;
    static int goalRow;
    static short[] spriteData = new short[18];
    static short[] animations = new short[111];
    static int pageIndex;
    static boolean dialogOpen;
    static int menuIndex;
    static int menuCount;
    static int selectRow;
    static int selectCol;
    static short[] mapOffsets = new short[6];
    static int tileSet;
    static int[][] tileMap = new int[128][128];
    static int mapCols;
    static int mapRows;
    static int mapWidth;
    static int mapHeight;
    static int[] objKind = new int[60];
    static int[] objTileX = new int[60];
    static int[] objTileY = new int[60];
    static int[] objBoxX = new int[60];
    static int[] objBoxY = new int[60];
    static int[] objBoxW = new int[60];
    static int[] objBoxH = new int[60];
    static int[] objSpriteSet = new int[60];
    static int[] objFrames = new int[60];
    static int[] objSequence = new int[60];
    static int[] objTextId = new int[60];
    static int[] objOnFlag = new int[60];
    static int[] objOffFlag = new int[60];
    static int[] objSolid = new int[60];
    static int[] objTargetStage = new int[60];
    static int[] objTargetRoom = new int[60];
    static int[] objTargetX = new int[60];
    static int[] objTargetY = new int[60];
    static byte[] saveBuf = new byte[24];
    static int battleScript;
    static int[] skillLevel = new int[6];
    static int[] skillExp = new int[6];
    static int cashTotal;
    static int killCount;
    static int bestScore;
    static int elapsed;
    static int hitCount;
    static int missCount;
    static int battleId;
    static int[][] itemSlots = new int[6][5];
    static int[][] itemCounts = new int[6][5];
    static int[][] itemPrices = new int[6][5];
    static int textX;
    static int textY;
    static int textW;
    static int textH;
    static int textColor;
    static int cursorMax;
    static int cursorMin;
    static int[] keyBuf = new int[8];
    static int keyHead;
    static int keyTail;
    static int[] choices = new int[3];
    static boolean waiting;
    static int[] hpBar = new int[6];
    static int[] mpBar = new int[6];
    static int[] barLeft = new int[6];
    static int[] barTop = new int[6];
    static int[] barWidth = new int[6];
    static int[] barHeight = new int[6];
    static int[] hpShown = new int[6];
    static int[] mpShown = new int[6];
    static int[] hpTarget = new int[6];
    static int[] mpTarget = new int[6];
    static int[] expShown = new int[6];
    static int[] expTarget = new int[6];
    static int[][] statGrid = new int[6][4];
    static int[][] statCols = new int[6][3];
    static int[] actorIcon = new int[6];
    static int[] actorFrame = new int[6];
    static int[] actorState = new int[6];
    static String[] msgText = new String[6];
    static short[] weaponData = new short[1404];
    static String[] nameTable = new String[208];
    static short[] scriptData = new short[2300];
    static String[] enemyNames = new String[100];
    static byte[] scriptBytes = new byte[9216];
    static int textBase;
    static byte[] textBuf = new byte[72];
    static String[] menuLabels = new String[4];
    /**
     * Shares the menuLabels array, so text written through either name is seen through both.
     */
    static String[] textLines = menuLabels;
    static int[] textTotals = new int[3];
    static int charWidth;
    static int lineHeight;
    static int rowHeight;
    /**
     * Byte data that readDataShort reads as unsigned little-endian shorts; animation tables and
     * length-prefixed entries are addressed by byte offset into it.
     */
    static byte[] packedData = new byte[25600];
    private static int playTime;
    static InputStream dataStream;
    private static DataInputStream dataIn;
    private static DataOutputStream dataOut;
    static int tick;
    private static int initPhase;
    /**
     * prevKeys is the key state from the last poll, and pressedKeys holds only the keys that went
     * down since that poll.
     */
    static int prevKeys;
    static int pressedKeys;
    private static int keyState;
    /**
     * Unlike pressedKeys, this also reports keys that stay held, at the auto-repeat rate that
     * update computes.
     */
    static int heldKeys;
    /**
     * Frames left until the next auto-repeat.
     */
    private static int repeatTimer = 1;
    static int clipY;
    static int[] screenBuf;
    /**
     * Seven decimal digits of the last number given to setDigits, most significant first; index 7
     * is never written.
     */
    private static int[] digits = new int[8];
    /**
     * Per-node arrays of 65 are indexed by node number 1..64 as returned by allocLink. Each unit
     * name assigned from a cell array is that same array under a second name, so writes through
     * either name land in the same slot.
     */
    static int[] cellType = new int[65];
    static int[] unitTimer = cellType;
    static int[] cellState = new int[65];
    static int[] unitState = cellState;
    static int[] cellX = new int[65];
    static int[] unitX = cellX;
    static int[] cellY = new int[65];
    static int[] unitY = cellY;
    static int[] cellWidth = new int[65];
    static int[] cellHeight = new int[65];
    static int[] unitArg = new int[65];
    static int[] unitData2 = new int[65];
    static int[] unitData3 = new int[65];
    static int[] unitFlag = new int[65];
    static int[] unitCounter = new int[65];
    static int[] cellMax = new int[65];
    static int[] unitValue = cellMax;
    static int[] cellValue = new int[65];
    static int[] unitKind = cellValue;
    static int[] cellOffset = new int[65];
    static int[] cellPtr = new int[65];
    static int[] unitData = cellPtr;
    static int[] cellLimit = new int[65];
    static int[] cellStart = new int[65];
    static int[] cellPos = new int[65];
    static int[] cellGroup = new int[65];
    static int[] unitOwner = cellGroup;
    static int[] cellBits = new int[65];
    static int[] unitPending = cellBits;
    static int[] cellOwner = new int[65];
    static int[] unitType = cellOwner;
    /**
     * linkNext and linkPrev chain the nodes of each scene list, and linkNext also chains the free
     * pool. A value of 65 or more is a list end marker, not a node.
     */
    private static int[] linkNext = new int[65];
    private static int[] linkPrev = new int[65];
    static int[][] spriteRefs = new int[65][];
    /**
     * The node that update will visit next during its list walk. freeLink advances it when that
     * node is freed, so a step routine can free nodes without breaking the walk.
     */
    private static int cursorLink;
    /**
     * The list update is walking, 0..7; it is left at 8 once the walk ends.
     */
    static int sceneIndex;
    /**
     * Head of the free chain and its length; allocLink returns 0 once freeCount reaches 0.
     */
    private static int freeHead;
    private static int freeCount;
    /**
     * For list k, headLinks[k] holds its first node and tailLinks[k + 1] its last. An empty list
     * holds the end markers k + 66 and k + 65 there, which is how update's start-up seeds them.
     */
    private static int[] headLinks = new int[9];
    private static int[] tailLinks = new int[9];
    /**
     * drawHead is paint's read position in the draw list. drawCount is the next free entry index:
     * 9 right after the markers, and 73 when the list is full.
     */
    private static int drawHead;
    private static int drawCount;
    /**
     * Draw list storage: indices 0..8 are layer markers and 9..72 are queued entries. An entry
     * packs node << 18, type << 10 and the next entry's index in the low 10 bits; drawPrio orders
     * the entries within a layer.
     */
    private static int[] drawNext = new int[73];
    private static int[] drawPrio = new int[73];
    /**
     * Scroll offsets into the wrap-around bufferImage, used by paint in screen modes 1 and 2.
     */
    static int shiftX;
    static int shiftY;
    /**
     * Selects what paint draws: 1 the scrolled buffer, 2 and 3 split layouts with a bottom text
     * panel, 4 and 5 the loading bar, 7 a help page and 8 centered text. Any other mode gets a
     * plain black canvas.
     */
    static int screenMode;
    /**
     * Counts down through the staged start-up in update, starting at 5 from attach. paint mode 7
     * reuses it as the help page index 0..3.
     */
    static int stepIndex;
    /**
     * 0 skips painting, 1 repaints over the last frame, and 2 clears the screen to black first.
     * setRedraw only ever raises it, and paint resets it to 0.
     */
    private static int redrawFlag;
    /**
     * loadTotal over loadProgress gives the loading bar percentage; start-up raises loadTotal to 4
     * against a loadProgress of 9.
     */
    static int loadProgress;
    static int loadTotal;
    /**
     * Image cache in which an id of -1 marks an empty slot. Slot 0 survives clearImages and
     * supplies the tiles drawn by drawDigits, drawDigitRow, drawTileGrid and paint.
     */
    static Image[] images = new Image[9];
    static int[] imageIds = new int[9];
    /**
     * A 256x256 off-screen buffer, larger than the 240x240 view, so paint can scroll it with
     * wrap-around.
     */
    static Image bufferImage;
    static Image smallImage;
    private static Random random;
    static GameScreen canvas;
    static Graphics graphics;
    static Graphics bufferGraphics;
    static Graphics smallGraphics;
    private static MapScene mapScene;
    private static ScriptEngine scriptEngine;
    static CardScreen cardScreen;
    private static BattleScreen battleScreen;
    static int fontSize;
    private static Font font;
    /**
     * Two commands for each entry of commandNames, built in attach.
     */
    static Command[] commands;
    private static String[] commandNames = { "", "\u8fd4\u56de", "\u786e\u5b9a", "\u83dc\u5355", "\u7ed3\u675f", "\u67e5\u770b", "\u8df3\u8fc7" };
    /**
     * Entries are passed to SoundManager.loadTrack by playSound and startMusic.
     */
    static String[] menuTexts = new String[18];
    private static SoundManager soundManager = new SoundManager();
    /**
     * Lines that paint draws centered in screen mode 8.
     */
    private static String[] centeredLines = { "\u50df\u50c2\u511e\u5118\u4e55\u50ea\u5051", "\u5071\u5052\u5091\u5063\u50ab\u5071\u505f\u5068\u4e05", "", "\u677a\u68ff\u5bf1\u5a70\u50aa\u5826\u6419\u5ed4\u6906\u505f\u5070\u4e04", "\u5e2a\u5a2b\u50aa\u5041\u5057\u5070\u5050\u509c\u4e04", "\u5097\u509d\u6348\u505f\u5070\u5054\u5069\u505d\u5044\u4e05" };
    private static int[] thresholds;
    static short[][] levelTables;
    static byte[] stageMaps;
    static byte[] tileSetIds;
    static byte[] stageBackdrops;
    static byte[] spriteSets;
    static final int[] sceneCodes;
    static final String[] heroNames;
    /**
     * Four help pages, each a title followed by body lines, shown by paint in screen mode 7.
     */
    private static String[][] helpTexts;
    
    static {
        // Volume per volumeSetting 0..5, used by applySettings and the sound prompts.
        Game.thresholds = new int[] { 0, 30, 55, 75, 90, 100 };
        // Per hero, pairs indexed by 2 * level: the first packs heroMoves * 1000 + heroMaxHp, the
        // second the rankExp needed for the next level. Index 0 holds the hero number and 0.
        // Example: hero 0 at level 1 reads 2025 and 15, giving heroMoves 2, heroMaxHp 25 and
        // rankNeed 15.
        Game.levelTables = new short[][] { { 0, 0, 2025, 15, 2030, 45, 2035, 93, 2042, 153, 2056, 244, 2064, 356, 2072, 476, 3096, 626, 3112, 794, 3125, 992, 3140, 1242, 3151, 1572, 3163, 1987, 3172, 2487, 4188, 3183, 4198, 3848, 4220, 4563, 4230, 5175, 4253, 5839, 4261, 6719, 4270, 7669, 5290, 8669, 5310, 9749, 5335, 10681, 5365, 11931, 5390, 13261, 5450, 14926, 5560, 18256, 5720, 23251, 5900, 32767 }, { 1, 0, 2025, 20, 2028, 50, 2033, 95, 2040, 155, 2054, 249, 2062, 361, 2070, 481, 2091, 631, 3107, 799, 3120, 997, 3135, 1247, 3146, 1577, 3158, 1992, 3168, 2492, 3183, 3183, 4193, 3843, 4215, 4558, 4225, 5170, 4248, 5834, 4256, 6715, 4265, 7669, 4285, 8669, 5305, 9749, 5330, 10681, 5360, 11931, 5385, 13261, 5445, 14926, 5560, 18256, 5720, 23251, 5900, 32767 }, { 2, 0, 2025, 12, 2029, 42, 2034, 90, 2041, 149, 2055, 239, 2063, 351, 3071, 471, 3095, 621, 3111, 789, 3124, 987, 3139, 1237, 3149, 1567, 3160, 1982, 4169, 2482, 4185, 3183, 4195, 3852, 4217, 4568, 4227, 5180, 4250, 5844, 5258, 6724, 5267, 7669, 5287, 8669, 5307, 9749, 5332, 10681, 5362, 11931, 5387, 13261, 5450, 14926, 5560, 18256, 5720, 23256, 5900, 32767 } };
        Game.stageMaps = new byte[] { 0, 1, 4, 2, 3, 1, 4, 3 };
        Game.tileSetIds = new byte[] { 2, 0, 1, 3, 2, 2, 0 };
        Game.stageBackdrops = new byte[] { 0, 3, 1, 2, 0, 3, 1, 0 };
        Game.spriteSets = new byte[] { 4, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 2, 5, 3, 2, 3, 0 };
        sceneCodes = new int[] { 16, 17, 44 };
        heroNames = new String[3];
        Game.helpTexts = new String[][] { { "\u6e38\u620f\u7b80\u4ecb", "\u8d2b\u7a77\u7684\u4e4c\u5362\u5361\u56fd\u7531\u4e8e", "\u53d7\u5230\u9b54\u602a\u7684\u5a01\u80c1\u800c\u7ec8", "\u65e5\u60f6\u6050\u4e0d\u5b89,\u4e3a\u4e86\u5bf9", "\u6297\u6765\u88ad\u7684\u9b54\u602a,\u552f\u4e00\u7684", "\u65b9\u6cd5\u53ea\u6709\u627e\u5230\u9057\u5931\u4e07", "\u5e74\u7684\u9b54\u9f99\u5251\u6765\u62b5\u6297\u9b54", "\u602a\u7684\u5165\u4fb5\uff0c\u56fd\u738b\u4eb2\u81ea", "\u6311\u9009\u4e86\u4e09\u540d\u667a\u52c7\u53cc\u5168", "\u7684\u52c7\u58eb\uff0c\u6765\u5b8c\u6210\u8fd9\u4e2a", "\u8270\u5de8\u7684\u4efb\u52a1\u3002" }, { "\u57fa\u672c\u89c4\u5219", "\u6e38\u620f\u4e2d\uff0c\u6240\u83b7\u5f97\u7684\u6b66\u5668", "\u9700\u8981\u5230\u94c1\u5320\u94fa\u8fdb\u884c\u5347\u7ea7\uff0c", "\u4ece\u800c\u53d8\u5f97\u66f4\u52a0\u5177\u6709\u5a01\u529b\uff0c", "\u4e0e\u602a\u7269\u6218\u6597\u65f6\uff0c\u9700\u8981\u5728", "\u89c4\u5b9a\u7684\u56de\u5408\u5185\u6253\u8d25\u602a\u7269\uff0c", "\u5426\u5219\u88ab\u8ba4\u5b9a\u4e3a\u6218\u6597\u5931\u8d25\u3002", "\u5e76\u4e14\u4eba\u7269\u53ef\u4ee5\u5728\u84dd\u8272\u7684", "\u65b9\u683c\u91cc\u9762\u8fdb\u884c\u79fb\u52a8\uff0c\u7ea2", "\u8272\u65b9\u683c\u5185\u4e3a\u53ef\u653b\u51fb\u8303\u56f4\u3002" }, { "\u64cd\u4f5c\u8bf4\u660e", "\u5411\u5de6\u79fb\u52a8\uff1a\u65b9\u5411\u952e\u5de6/4\u952e", "\u5411\u53f3\u79fb\u52a8\uff1a\u65b9\u5411\u952e\u53f3/6\u952e", "\u5411\u4e0a\u79fb\u52a8\uff1a\u65b9\u5411\u952e\u4e0a/2\u952e", "\u5411\u4e0b\u79fb\u52a8\uff1a\u65b9\u5411\u952e\u4e0b/8\u952e", "\u786e\u8ba4\uff1a\u4e2d\u95f4\u952e/5\u952e" }, { "\u5ba2\u670d\u4fe1\u606f", "\u5ba2\u670d\u7535\u8bdd\uff1a", "010-00000000", "\u90ae\u7bb1\uff1asupport@", "mail.example", "\u7248\u6743\u4fe1\u606f:", "(C)Sample Soft, ", "All rights", " reserved." } };
    }
    
    /**
     * Must run before the first update or paint. It loads the text tables, builds the commands and
     * the off-screen buffer, and sets screenMode 4 and stepIndex 5, so update begins the staged
     * construction while paint shows the loading bar.
     */
    final void attach(final GameScreen canvas) {
        Game.canvas = canvas;
        try {
            final Class clazz = this.getClass();
            // Reads exactly 284 UTF strings. An exception stops the reading and is swallowed, so
            // the later entries are simply not filled by this call.
            final InputStream stream = clazz.getResourceAsStream("/string.bin");
            final DataInputStream dataInputStream = new DataInputStream(stream);
            for (int i = 0; i < 284; ++i) {
                TextTable.setPrimary(i, dataInputStream.readUTF());
            }
            dataInputStream.close();
            // The second table of 177 strings goes through setSecondary the same way, under the
            // same catch.
            final InputStream stream2 = clazz.getResourceAsStream("/talk.bin");
            final DataInputStream dataInputStream2 = new DataInputStream(stream2);
            for (int j = 0; j < 177; ++j) {
                TextTable.setSecondary(j, dataInputStream2.readUTF());
            }
            dataInputStream2.close();
        }
        catch (Exception obj) {}
        // heroNames mirrors primary strings 37..39, so it depends on string.bin having loaded.
        for (int k = 37; k < 40; ++k) {
            Game.heroNames[k - 37] = TextTable.getPrimary(k);
        }
        // Each name gets two commands of type 1 (Command.SCREEN): commands[2k] with priority 1 and
        // commands[2k + 1] with priority 2.
        Game.commands = new Command[Game.commandNames.length << 1];
        for (int l = 0; l < Game.commandNames.length << 1; ++l) {
            Game.commands[l] = new Command(Game.commandNames[l / 2], 1, (l & 0x1) + 1);
        }
        Game.random = new Random();
        // Every slot, slot 0 included, starts empty here.
        for (int n = 0; n < 9; ++n) {
            Game.images[n] = null;
            Game.imageIds[n] = -1;
        }
        Game.font = GameScreen.getFont(1);
        // Text layout sizes come from the width of one fixed glyph and from the font height.
        Game.charWidth = Game.font.charWidth('\u542b');
        Game.lineHeight = Game.font.getHeight();
        // A row is the line height plus 8, but never more than 20. Example: a 10-pixel font gives
        // 18, a 12-pixel font 20, and a 16-pixel font also 20.
        if (Game.lineHeight <= 12) {
            Game.rowHeight = Game.lineHeight + 8;
        }
        else {
            Game.rowHeight = 20;
        }
        Game.bufferImage = Image.createImage(256, 256);
        (Game.bufferGraphics = Game.bufferImage.getGraphics()).setFont(Game.font);
        Game.screenBuf = null;
        Game.initPhase = 0;
        Game.tick = 0;
        // Start-up runs steps 5 down to 0 in update, one step per frame.
        Game.stepIndex = 5;
        resetSettings();
        applySettings();
        Game.screenMode = 4;
        // Denominator for the loading bar percentage drawn by paint.
        Game.loadProgress = 9;
        Game.loadTotal = 0;
    }
    
    /**
     * Drops the small buffer and cached images 1..8, keeping slot 0, then asks the runtime to
     * collect them.
     */
    static void clearImages() {
        Game.smallImage = null;
        for (int i = 1; i < 9; ++i) {
            Game.images[i] = null;
            Game.imageIds[i] = -1;
        }
        System.gc();
    }
    
    /**
     * Runs one frame. Keys are sampled and tick advanced first; while a splash is running nothing
     * further happens.
     */
    static void update() {
        // Reset so that freeLink calls made outside the list walk never match it, since node
        // numbers start at 1.
        Game.cursorLink = 0;
        // When GameScreen reports a pause, the flag is cleared, a clear-and-repaint is requested,
        // the volume is reapplied and the canvas key state is cleared.
        if (GameScreen.isPaused()) {
            GameScreen.setPaused(false);
            setRedraw(2);
            Game.canvas.refresh();
            applySettings();
            Game.canvas.clearKeys();
        }
        // On soundSetting 1 this counts down and reloads 12 when it reaches 0. applySettings also
        // sets it to 12.
        if (Game.soundSetting == 1 && --Game.frameCounter == 0) {
            Game.frameCounter = 12;
        }
        Game.keyState = Game.canvas.pollKeys();
        // Bits set now but clear on the previous poll, so a held key counts as pressed on one
        // frame only.
        Game.pressedKeys = (Game.keyState & (Game.prevKeys ^ Game.keyState));
        Game.prevKeys = Game.keyState;
        // Auto-repeat: a press sets the timer to 4 and reports the key at once. The timer then
        // counts 3, 2, 1 with heldKeys 0, reaches 0 on the fourth frame, reports the held keys and
        // reloads 2, so repeats follow every second frame.
        if (Game.pressedKeys > 0) {
            Game.repeatTimer = 4;
            Game.heldKeys = Game.pressedKeys;
        }
        else {
            Game.heldKeys = Game.prevKeys;
            if (Game.prevKeys == 0) {
                Game.repeatTimer = 1;
            }
            else if (--Game.repeatTimer == 0) {
                Game.repeatTimer = 2;
            }
            else {
                Game.heldKeys = 0;
            }
        }
        // tick advances even during the splash; paint mode 7 uses its low bit to blink tiles.
        ++Game.tick;
        if (LoadingScene.splashFramesLeft > 0) {
            return;
        }
        // Staged start-up, one case per frame from stepIndex 5 down to 0. Each scene object is
        // built on its own frame, and each build raises loadTotal so the loading bar moves.
        if (Game.initPhase == 0) {
            final int stepIndex = Game.stepIndex;
            Game.stepIndex = stepIndex - 1;
            switch (stepIndex) {
                case 0: {
                    // Runs last. It chains nodes 1..64 into the free pool, ending in 0, seeds
                    // every list with its empty end markers, and then switches to the running
                    // phase.
                    for (int i = 1; i < 64; ++i) {
                        Game.linkNext[i] = i + 1;
                    }
                    Game.linkNext[64] = 0;
                    Game.freeHead = 1;
                    Game.freeCount = 64;
                    for (int j = 0; j < 9; ++j) {
                        Game.headLinks[j] = j + 65 + 1;
                        Game.tailLinks[j] = j + 65 - 1;
                    }
                    MapScene.resetState();
                    ++Game.initPhase;
                    return;
                }
                case 1: {
                    Game.battleScreen = new BattleScreen();
                    if (Game.battleScreen == null) {
                        return;
                    }
                    break;
                }
                case 2: {
                    Game.cardScreen = new CardScreen();
                    if (Game.cardScreen == null) {
                        return;
                    }
                    break;
                }
                case 3: {
                    Game.scriptEngine = new ScriptEngine();
                    if (Game.scriptEngine == null) {
                        return;
                    }
                    break;
                }
                case 4: {
                    Game.mapScene = new MapScene();
                    if (Game.mapScene == null) {
                        return;
                    }
                    break;
                }
                // The first step only requests a full clear, so the loading screen is painted
                // before any construction runs.
                case 5: {
                    setRedraw(2);
                    return;
                }
            }
            // Cases 1..4 reach this point, so loadTotal ends at 4.
            ++Game.loadTotal;
            setRedraw(1);
            return;
        }
        // Running phase: the draw list is emptied each frame, leaving markers 8 down to 0 chained
        // in that order with nothing queued.
        for (int k = 0; k < 9; ++k) {
            Game.drawNext[k] = k - 1;
            Game.drawPrio[k] = 0;
        }
        Game.drawCount = 9;
        // Walks lists 0..7 in order. The next node is read before each step runs, so a step may
        // free its own node or, through freeLink's cursor update, the node after it.
        for (Game.sceneIndex = 0; Game.sceneIndex < 8; ++Game.sceneIndex) {
            Game.cursorLink = Game.headLinks[Game.sceneIndex];
            while (Game.cursorLink < 65) {
                final int cursorLink = Game.cursorLink;
                Game.cursorLink = Game.linkNext[cursorLink];
                // The low byte of cellType is the type code. Codes are multiples of 4 and are
                // split over four range switches; a code with no case does nothing this frame.
                final int n2 = Game.cellType[cursorLink] & 0xFF;
                if (n2 < 48) {
                    switch (n2) {
                        case 4: {
                            Game.mapScene.stepIntro(cursorLink);
                            break;
                        }
                        case 8: {
                            Game.mapScene.stepGame(cursorLink);
                            break;
                        }
                        case 12: {
                            MapScene.stepRevealBlock(cursorLink);
                            break;
                        }
                        case 16: {
                            Game.mapScene.stepMaze(cursorLink);
                            break;
                        }
                        case 24: {
                            Game.mapScene.stepMazeBuild(cursorLink);
                            break;
                        }
                        case 32: {
                            MapScene.stepFade(cursorLink);
                            break;
                        }
                        case 36: {
                            MapScene.stepTimer(cursorLink);
                            break;
                        }
                        case 40: {
                            MapScene.stepCountdown(cursorLink);
                            break;
                        }
                    }
                }
                else if (n2 < 96) {
                    switch (n2) {
                        case 48: {
                            Game.scriptEngine.stepMap(cursorLink);
                            break;
                        }
                        case 52: {
                            Game.scriptEngine.stepMenu(cursorLink);
                            break;
                        }
                        case 56: {
                            Game.scriptEngine.stepScript(cursorLink);
                            break;
                        }
                        case 60: {
                            ScriptEngine.stepPlayer(cursorLink);
                            break;
                        }
                        case 64: {
                            ScriptEngine.stepObject(cursorLink);
                            break;
                        }
                        case 68: {
                            ScriptEngine.drawMap(cursorLink);
                            break;
                        }
                        case 72: {
                            ScriptEngine.stepMinimap(cursorLink);
                            break;
                        }
                        case 76: {
                            Game.scriptEngine.stepMessage(cursorLink);
                            break;
                        }
                        case 80: {
                            Game.scriptEngine.stepItem(cursorLink);
                            break;
                        }
                        case 84: {
                            Game.cardScreen.tickSelectMenu(cursorLink);
                            break;
                        }
                        case 88: {
                            Game.cardScreen.tickTransfer(cursorLink);
                            break;
                        }
                    }
                }
                else if (n2 < 128) {
                    switch (n2) {
                        case 96: {
                            Game.cardScreen.tickSlotSelect(cursorLink);
                            break;
                        }
                        case 100: {
                            Game.cardScreen.tickConfirm(cursorLink);
                            break;
                        }
                        case 104: {
                            Game.cardScreen.tickIntro(cursorLink);
                            break;
                        }
                        case 112: {
                            Game.cardScreen.tickStart(cursorLink);
                            break;
                        }
                        case 116: {
                            Game.cardScreen.tickDetail(cursorLink);
                            break;
                        }
                        case 120: {
                            CardScreen.tickEffect(cursorLink);
                            break;
                        }
                    }
                }
                else {
                    switch (n2) {
                        case 128: {
                            Game.battleScreen.advanceUnit(cursorLink);
                            break;
                        }
                        case 132: {
                            Game.battleScreen.animateUnit(cursorLink);
                            break;
                        }
                        case 136: {
                            Game.battleScreen.drawHud(cursorLink);
                            break;
                        }
                        case 144: {
                            BattleScreen.drawIdle(cursorLink);
                            break;
                        }
                        case 148: {
                            BattleScreen.drawCounter(cursorLink);
                            break;
                        }
                        case 152: {
                            BattleScreen.drawFlash(cursorLink);
                            break;
                        }
                    }
                }
            }
        }
        // Makes paint redraw every running frame without forcing a clear.
        setRedraw(1);
    }
    
    /**
     * Draws nothing unless setRedraw raised the flag since the last paint. Otherwise it draws the
     * background for screenMode and then, except in mode 4, every queued draw entry.
     */
    static void paint(final Graphics graphics) {
        Game.graphics = graphics;
        if (Game.redrawFlag == 0) {
            return;
        }
        Game.graphics.setFont(Game.font);
        Game.graphics.setColor(0);
        Game.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (Game.redrawFlag == 2) {
            Game.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        Game.redrawFlag = 0;
        // Everything after this point is drawn relative to GameScreen.offsetX and offsetY.
        Game.graphics.translate(GameScreen.offsetX, GameScreen.offsetY);
        switch (Game.screenMode) {
            case 1: {
                // The 256-pixel buffer wraps around, so copies offset by 256 fill any part of the
                // 240-pixel view past its edge. Example: with shiftX 10 the first copy reaches x =
                // 246, so no second column is needed; with shiftX 20 it stops at 236.
                Game.graphics.setClip(0, 0, 240, 240);
                if (Game.shiftX < 16) {
                    Game.graphics.drawImage(Game.bufferImage, -Game.shiftX, -Game.shiftY, 20);
                    if (Game.shiftY >= 16) {
                        Game.graphics.drawImage(Game.bufferImage, -Game.shiftX, 256 - Game.shiftY, 20);
                    }
                    break;
                }
                Game.graphics.drawImage(Game.bufferImage, -Game.shiftX, -Game.shiftY, 20);
                Game.graphics.drawImage(Game.bufferImage, 256 - Game.shiftX, -Game.shiftY, 20);
                if (Game.shiftX >= 16) {
                    Game.graphics.drawImage(Game.bufferImage, -Game.shiftX, 256 - Game.shiftY, 20);
                    Game.graphics.drawImage(Game.bufferImage, 256 - Game.shiftX, 256 - Game.shiftY, 20);
                    break;
                }
                break;
            }
            case 2:
            case 3: {
                Game.graphics.fillRect(0, 0, 240, 240);
                // Buffer rows 192..255 appear just below the panel's text line, 64 rows tall.
                Game.graphics.setClip(0, 154 + Game.rowHeight, 240, 64);
                Game.graphics.drawImage(Game.bufferImage, 0, 154 + Game.rowHeight - 192, 20);
                Game.graphics.setColor(16777215);
                // Bottom panel: menuLabels[3] in white inside a rounded frame, clipped to the
                // lowest 90 rows.
                Game.graphics.setClip(0, 150, 240, 90);
                Game.graphics.drawString(Game.menuLabels[3], 4, 154, 20);
                Game.graphics.drawRoundRect(0, 150, 239, 89, 4, 4);
                // Mode 2 scrolls eight 32-row strips spaced 34 apart by shiftY. It takes source
                // rows (i % 6) * 32, so strips 6 and 7 repeat the first two, and it skips strips
                // lying fully outside -32..150. Example: shiftY 0 places strips at 8, 42, 76, 110
                // and 144, the last cut to 6 rows.
                if (Game.screenMode == 2) {
                    int max = -Game.shiftY + 8;
                    for (int i = 0; i < 8; ++i) {
                        if (max > -32 && max < 150) {
                            drawClippedTo(Game.bufferImage, 0, max, 0, (i % 6) << 5, 240, 32, Game.graphics, 0, 0, 240, 150);
                        }
                        max += 34;
                    }
                    break;
                }
                // Mode 3 shows buffer rows 128..147 as a 20-row header, then three fixed strips
                // from source rows 0, 32 and 64 at y 28, 62 and 96.
                Game.graphics.setClip(0, 0, 240, 20);
                Game.graphics.drawImage(Game.bufferImage, 0, -128, 20);
                int max = 28;
                for (int j = 0; j < 3; ++j) {
                    drawClippedTo(Game.bufferImage, 0, max, 0, j << 5, 240, 32, Game.graphics, 0, 0, 240, 150);
                    max += 34;
                }
                break;
            }
            default: {
                Game.graphics.fillRect(0, 0, ((Canvas) Game.canvas).getWidth(), ((Canvas) Game.canvas).getHeight());
                break;
            }
        }
        if (Game.screenMode >= 4) {
            Game.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            Game.graphics.setColor(16777215);
            switch (Game.screenMode) {
                case 4:
                case 5: {
                    // Loading percentage capped at 100. Example: loadTotal 4 of 9 gives 44, so the
                    // red fill is 83 pixels wide; at 0 the width is -5 and fillRect draws nothing.
                    int n = Game.loadTotal * 100 / Game.loadProgress;
                    if (n > 100) {
                        n = 100;
                    }
                    Game.graphics.setClip(0, 0, ((Canvas) Game.canvas).getWidth(), ((Canvas) Game.canvas).getHeight());
                    Game.graphics.setColor(16777215);
                    Game.graphics.fillRect(0, 0, ((Canvas) Game.canvas).getWidth(), ((Canvas) Game.canvas).getHeight());
                    try {
                        // Both logos are loaded from resources on every paint of this mode. A
                        // failure loading either one skips drawing both.
                        final Image image = Image.createImage("/logo.png");
                        final Image image2 = Image.createImage("/logo1.png");
                        Game.graphics.drawImage(image, 120, 120, 3);
                        Game.graphics.drawImage(image2, 10, 10, 20);
                    }
                    catch (Exception ex) {}
                    Game.graphics.setColor(0);
                    Game.graphics.fillRect(18, 198, 202, 14);
                    Game.graphics.setColor(16711680);
                    Game.graphics.fillRect(22, 202, (n << 1) - 5, 6);
                    break;
                }
                case 7: {
                    Game.graphics.setColor(16776960);
                    // stepIndex picks the page: the title in yellow, centered in the first row,
                    // then a rule line, then one body line per row.
                    final int length = Game.helpTexts[Game.stepIndex].length;
                    int n2 = Game.rowHeight / 2 - Game.lineHeight / 2;
                    Game.graphics.drawString(Game.helpTexts[Game.stepIndex][0], 120, n2, 17);
                    n2 += Game.rowHeight;
                    Game.graphics.setColor(16749824);
                    Game.graphics.drawLine(6, n2, 234, n2);
                    n2 += 3;
                    Game.graphics.setColor(16777215);
                    for (int k = 1; k < length; ++k) {
                        Game.graphics.drawString(Game.helpTexts[Game.stepIndex][k], 120, n2, 17);
                        n2 += Game.rowHeight;
                    }
                    // Two 16x16 tiles from images[0] blink on odd ticks. The left one appears only
                    // when stepIndex is above 0, the right one only below 3, the last of four
                    // pages.
                    if ((Game.tick & 0x1) != 0x0) {
                        int n3 = Game.rowHeight / 2 - 14;
                        if (n3 < 0) {
                            n3 = 0;
                        }
                        if (Game.stepIndex > 0) {
                            drawClipped(Game.images[0], 0, n3, 192, 16, 16, 16);
                        }
                        if (Game.stepIndex < 3) {
                            drawClipped(Game.images[0], 224, n3, 208, 16, 16, 16);
                        }
                        break;
                    }
                    break;
                }
                case 8: {
                    final String[] lines;
                    final int length2 = (lines = Game.centeredLines).length;
                    // Top margin that centers the block vertically. Example: 6 lines at rowHeight
                    // 20 start at (240 - 120) / 2 = 60.
                    final int n4 = (240 - length2 * Game.rowHeight) / 2;
                    for (int l = 0; l < length2; ++l) {
                        Game.graphics.drawString(lines[l], 120, l * Game.rowHeight + n4, 17);
                    }
                    break;
                }
            }
        }
        // The loading screen has no draw list to walk.
        if (Game.screenMode == 4) {
            return;
        }
        // Starts after marker 8 and follows next indices until 0. Markers decode to node 0 and
        // draw nothing, so layer 7 entries come first and layer 0 entries last, on top.
        Game.drawHead = Game.drawNext[8];
        int n5;
        do {
            n5 = Game.drawNext[Game.drawHead];
            // n6 is the node and n7 the type code, unpacked from the layout that queueDrawNode
            // writes.
            final int n6 = n5 >> 18;
            if (n6 != 0) {
                final int n7 = n5 >> 10 & 0xFF;
                if (n7 < 48) {
                    switch (n7) {
                        case 8: {
                            Game.mapScene.paintState(n6);
                            break;
                        }
                        case 12: {
                            MapScene.drawBlock(n6);
                            break;
                        }
                        case 16: {
                            MapScene.paintMessage(n6);
                            break;
                        }
                        case 32: {
                            MapScene.paintWipe(n6);
                            break;
                        }
                        case 36: {
                            MapScene.paintWindow(n6);
                            break;
                        }
                    }
                }
                else if (n7 < 96) {
                    switch (n7) {
                        case 60: {
                            Game.scriptEngine.drawPlayer(n6);
                            break;
                        }
                        case 64: {
                            ScriptEngine.drawObject(n6);
                            break;
                        }
                        case 72: {
                            ScriptEngine.drawMinimap();
                            break;
                        }
                        case 76: {
                            Game.scriptEngine.drawTextBox(n6);
                            break;
                        }
                    }
                }
                else if (n7 < 128) {
                    switch (n7) {
                        case 96: {
                            CardScreen.drawCursor(n6);
                            break;
                        }
                        case 104: {
                            Game.cardScreen.tickTooltip(n6);
                            break;
                        }
                        case 116: {
                            Game.cardScreen.drawPiece(n6);
                            break;
                        }
                        case 120: {
                            CardScreen.tickClick(n6);
                            break;
                        }
                    }
                }
                else {
                    switch (n7) {
                        case 132: {
                            Game.battleScreen.drawUnit(n6);
                            break;
                        }
                        case 136: {
                            Game.battleScreen.drawGrid();
                            break;
                        }
                        case 140: {
                            BattleScreen.drawCursor(n6);
                            break;
                        }
                        case 144: {
                            BattleScreen.drawTopBar(n6);
                            break;
                        }
                        case 148: {
                            BattleScreen.drawFloatingNumber(n6);
                            break;
                        }
                        case 152: {
                            BattleScreen.updateFlash(n6);
                            break;
                        }
                    }
                }
            }
        } while ((Game.drawHead = (n5 & 0x3FF)) != 0);
    }
    
    static void loadResources(final int[] screenBuf) {
        Game.screenBuf = screenBuf;
        Game.clipY = 0;
    }
    
    // Nodes are 1..64; link values of 65 and above refer to the list ends kept in headLinks/tailLinks.
    static int allocLink(final int n, final int n2) {
        // n2 picks where the node goes: below 128 it is appended to list n2, from 128 to 255 it is
        // prepended to list n2 & 127, and from 256 up it is inserted right after node n2 & 127.
        // Example: 3 appends to list 3, 131 puts the node first in list 3, and 266 puts it after
        // node 10.
        if (Game.freeCount == 0) {
            return 0;
        }
        // Only the type and the state are reset; every other per-node field keeps what the node's
        // previous use left there.
        Game.cellType[Game.freeHead] = n;
        final int freeHead = Game.freeHead;
        Game.cellState[freeHead] = 0;
        Game.freeHead = Game.linkNext[freeHead];
        Game.freeCount--;
        int i;
        // Append: the old tail becomes the node's predecessor. When that old tail is the head
        // marker k + 65 (an empty list), the node also becomes headLinks[k].
        if (n2 < 128) {
            final int n4 = n2 + 1;
            i = Game.linkPrev[freeHead] = Game.tailLinks[n4];
            Game.tailLinks[n4] = freeHead;
            Game.linkNext[freeHead] = n2 + 65 + 1;
            if (i < 65) {
                Game.linkNext[i] = freeHead;
            }
            else {
                Game.headLinks[i - 65] = freeHead;
            }
        }
        else if (n2 < 256) {
            final int n5 = n2 & 0x7F;
            i = Game.linkNext[freeHead] = Game.headLinks[n5];
            Game.headLinks[n5] = freeHead;
            Game.linkPrev[freeHead] = n5 + 65;
            if (i < 65) {
                Game.linkPrev[i] = freeHead;
            }
            else {
                Game.tailLinks[i - 65] = freeHead;
            }
        }
        else {
            // Only the neighbours of node n6 change; if n6 was last, the new node becomes the tail
            // of n6's list.
            final int n6 = n2 & 0x7F;
            i = Game.linkNext[freeHead] = Game.linkNext[n6];
            Game.linkNext[n6] = freeHead;
            Game.linkPrev[freeHead] = n6;
            if (i < 65) {
                Game.linkPrev[i] = freeHead;
            }
            else {
                Game.tailLinks[i - 65] = freeHead;
            }
        }
        return freeHead;
    }
    
    static void freeLink(final int n) {
        // Unlinks node n from whichever list holds it, fixing the head or tail wherever a
        // neighbour is an end marker, then pushes n onto the free pool. 0, the result of a failed
        // allocLink, is ignored.
        if (n == 0) {
            return;
        }
        if (Game.cursorLink == n) {
            Game.cursorLink = Game.linkNext[n];
        }
        final int n2 = Game.linkNext[n];
        if (n2 < 65) {
            Game.linkPrev[n2] = Game.linkPrev[n];
        }
        else {
            Game.tailLinks[n2 - 65] = Game.linkPrev[n];
        }
        final int n3 = Game.linkPrev[n];
        if (n3 < 65) {
            Game.linkNext[n3] = Game.linkNext[n];
        }
        else {
            Game.headLinks[n3 - 65] = Game.linkNext[n];
        }
        // The freed node's linkNext now chains the free pool, so a caller walking a list must read
        // it before freeing.
        Game.linkNext[n] = Game.freeHead;
        Game.freeHead = n;
        ++Game.freeCount;
    }
    
    static void freeSlots(int i) {
        while (i < 8) {
            int next;
            // Frees every node of lists i through 7, reading each successor before freeLink
            // overwrites it.
            for (int j = Game.headLinks[i]; j < 65; j = next) {
                next = Game.linkNext[j];
                freeLink(j);
            }
            ++i;
        }
    }
    
    // Inserts an entry (node << 18 | type << 10 | next) into the draw list, ordered by priority.
    static boolean queueDrawNode(final int n, int i, final int n2, final int n3) {
        // n is the node, i the layer 0..7 (entries go after marker i + 1), n2 the priority and n3
        // the type code. The entry goes before the first entry of its layer whose priority is not
        // lower, so a new entry draws ahead of earlier ones of equal priority. Returns true
        // without queueing when all 64 entry slots are used.
        int j = Game.drawNext[++i];
        if (Game.drawCount == 73) {
            return true;
        }
        while (j >= 9 && Game.drawPrio[j] < n2) {
            i = j;
            j = (Game.drawNext[j] & 0x3FF);
        }
        // The predecessor's low 10 bits equal j, so subtracting j and adding drawCount redirects
        // it to the new entry while keeping its node and type bits.
        Game.drawNext[i] = Game.drawNext[i] - j + Game.drawCount;
        Game.drawNext[Game.drawCount] = (n << 18) + (n3 << 10) + j;
        Game.drawPrio[Game.drawCount] = n2;
        ++Game.drawCount;
        return false;
    }
    
    static void startFade(final int n, final int n2) {
        // The top bit of cellBits[n] is set first and cleared only when a fade node (type 32,
        // appended to list 7) is allocated, so it stays set when the pool is empty. The fade node
        // records n in cellGroup and n2 in cellOffset.
        Game.cellBits[n] |= 0x80000000;
        final int allocLink;
        if ((allocLink = allocLink(32, 7)) != 0) {
            Game.cellBits[n] ^= 0x80000000;
            Game.cellGroup[allocLink] = n;
            Game.cellOffset[allocLink] = n2;
        }
    }
    
    static void openCommandMenu(final int[] array, final int n, final int n2, final int n3) {
        // Appends a type 76 node to list n holding n2, n3 and the array, then sets to 1 the 4-bit
        // field that n3 names, in the packing setBits uses.
        final int allocLink = allocLink(76, n);
        Game.cellOwner[allocLink] = n2;
        Game.cellGroup[allocLink] = n3;
        Game.spriteRefs[allocLink] = array;
        setBits(n3, 1);
    }
    
    static void openSelector(final int n, final int n2, final int n3, final int n4) {
        // Appends a type 80 node to list 0 holding n2, n3 and n4, then sets to 1 the 4-bit field
        // that n4 names.
        final int allocLink = allocLink(80, 0);
        Game.cellGroup[allocLink] = n4;
        Game.cellPtr[allocLink] = n2;
        Game.cellValue[allocLink] = n3;
        setBits(n4, 1);
    }
    
    static void openTextWindow(final int n, final int n2, final int n3, final int n4) {
        // Appends a type 36 node to list n2, sized for three rows of up to nine characters,
        // centered horizontally and 6 pixels above the bottom. Example: charWidth 12 and rowHeight
        // 20 give a 127 by 68 box at x 56, y 166.
        final int allocLink = allocLink(36, n2);
        Game.cellGroup[allocLink] = n4;
        Game.cellOwner[allocLink] = n3;
        setBits(n4, 1);
        Game.cellWidth[allocLink] = (Game.charWidth + 1) * 9 + 10;
        Game.cellX[allocLink] = (240 - Game.cellWidth[allocLink]) / 2;
        Game.cellHeight[allocLink] = Game.rowHeight * 3 + 10 - 2;
        Game.cellY[allocLink] = 240 - Game.cellHeight[allocLink] - 6;
        Game.cellOffset[allocLink] = 5402277;
        Game.cellPtr[allocLink] = 16749824;
        Game.cellLimit[allocLink] = 128;
        Game.cellStart[allocLink] = 0;
    }
    
    static void showMessage(final int n, final int n2, final int n3, final int n4) {
        // A full-width, one-row bar; n stacks such bars up from the bottom edge. Example:
        // rowHeight 20 gives height 26 at y 213 for n = 1 and y 186 for n = 2.
        final int allocLink = allocLink(36, n2);
        Game.cellGroup[allocLink] = n4;
        Game.cellOwner[allocLink] = n3;
        setBits(n4, 1);
        Game.cellWidth[allocLink] = 240;
        Game.cellX[allocLink] = 0;
        Game.cellHeight[allocLink] = Game.rowHeight + 6;
        Game.cellY[allocLink] = 240 - (Game.rowHeight + 6 + 1) * n;
        Game.cellOffset[allocLink] = 5402277;
        Game.cellPtr[allocLink] = 16749824;
        Game.cellStart[allocLink] = 1;
    }
    
    static void openMenu(final String[] array, final int n, final int n2, final int n3) {
        final int allocLink = allocLink(36, n);
        Game.cellGroup[allocLink] = n3;
        Game.cellOwner[allocLink] = n2;
        setBits(n3, 1);
        int length = 0;
        int k;
        // A four-entry array shows at most three labels, dropping empty trailing ones at index 2
        // and then index 1; its fourth entry is not copied. Other lengths are used as given.
        // Example: "A", "Load", "" and any fourth entry show two rows.
        if ((k = array.length) == 4) {
            k = 3;
            if (array[2].length() == 0) {
                k = 2;
                if (array[1].length() == 0) {
                    k = 1;
                }
            }
        }
        int n4;
        for (n4 = 0; n4 < k; ++n4) {
            Game.menuLabels[n4] = array[n4];
            if (array[n4].length() > length) {
                length = array[n4].length();
            }
        }
        while (n4 < 3) {
            Game.menuLabels[n4++] = "";
        }
        // Width follows the longest shown label, capped at nine characters, and the box is
        // centered in both directions.
        if (length > 9) {
            length = 9;
        }
        Game.cellWidth[allocLink] = (Game.charWidth + 1) * length + 10;
        Game.cellX[allocLink] = (240 - Game.cellWidth[allocLink]) / 2;
        Game.cellHeight[allocLink] = Game.rowHeight * k + 10 - 2;
        Game.cellY[allocLink] = (240 - Game.cellHeight[allocLink] - 6) / 2;
        Game.cellOffset[allocLink] = 5402277;
        Game.cellPtr[allocLink] = 16749824;
        Game.cellLimit[allocLink] = 0;
        Game.cellStart[allocLink] = 0;
    }
    
    // The high 16 bits of n give the shift of a 4-bit field, the low 16 bits the node.
    static void setBits(final int n, final int n2) {
        // Replaces one 4-bit field of cellBits. Example: n = (8 << 16) | 5 with n2 = 3 clears bits
        // 8..11 of cellBits[5] and stores 3 there. n2 must fit in 4 bits, or it spills into the
        // next field.
        final int n3 = n >> 16;
        final int n4 = n & 0xFFFF;
        Game.cellBits[n4 & 0xFFFF] = ((Game.cellBits[n4 & 0xFFFF] & (0xFFFFFFFF ^ 0xF << n3)) + (n2 << n3));
    }
    static void setUnitState(final int n, final int n2) { setBits(n, n2); }
    
    static int getBits(final int n) {
        // Reads the field that setBits writes; the final mask discards any sign bits the shift
        // brings in.
        return Game.cellBits[n & 0xFFFF] >> (n >> 16) & 0xF;
    }
    
    static void setBitField(final int n, final int n2, final int n3) {
        // Clears the bits of mask n3 in the field, then ORs in n2. Example: field 1010 with n3
        // 0011 and n2 0001 becomes 1001.
        setBits(n, (n3 ^ 0xF) & getBits(n) | n2);
    }
    
    static int startMenu(final int n, final int cellY) {
        // The starting selection is the low byte of cellMax on the node that cellGroup[n] names. A
        // value above 127 restarts at 0, and the result is clamped to cellY - 1; example: stored 5
        // with cellY 3 gives 2. cellY is kept in cellY[n] and the selection in cellX[n].
        int n2 = Game.cellMax[Game.cellGroup[n] & 0xFFFF] & 0xFF;
        Game.cellY[n] = cellY;
        if (n2 > 127) {
            n2 = 0;
        }
        if (n2 > cellY - 1) {
            n2 = cellY - 1;
        }
        Game.cellX[n] = n2;
        return n2;
    }
    
    static void drawClipped(final Image image, int x, int y, int n, int n2, int w, int h) {
        // Trims the source rectangle to the 240x240 view, moving the source origin with it, and
        // returns early when nothing is left. Example: x -5, w 16 and source x 192 become x 0, w
        // 11 and source x 197.
        if (x < 0) {
            if ((w += x) <= 0) {
                return;
            }
            n -= x;
            x = 0;
        }
        else {
            final int n3;
            if ((n3 = x + w - 240) > 0 && (w -= n3) <= 0) {
                return;
            }
        }
        if (y < 0) {
            if ((h += y) <= 0) {
                return;
            }
            n2 -= y;
            y = 0;
        }
        else {
            final int n4;
            if ((n4 = y + h - 240) > 0 && (h -= n4) <= 0) {
                return;
            }
        }
        // Drawing the whole image at x - n under a w by h clip shows exactly the region that
        // starts at source (n, n2).
        Game.graphics.setClip(x, y, w, h);
        Game.graphics.drawImage(image, x - n, y - n2, 20);
    }
    
    static void drawClippedTo(final Image image, int x, int y, int n, int n2, int w, int h, final Graphics graphics, final int clipLeft, final int clipTop, final int clipRight, final int clipBottom) {
        // Works like drawClipped but draws onto the given Graphics: horizontally it trims to
        // 0..240, vertically to clipTop..clipBottom.
        if (x < 0) {
            if ((w -= 0 - x) <= 0) {
                return;
            }
            n += 0 - x;
            x = 0;
        }
        else {
            final int n6;
            if ((n6 = x + w - 240) > 0 && (w -= n6) <= 0) {
                return;
            }
        }
        if (y < clipTop) {
            if ((h -= clipTop - y) <= 0) {
                return;
            }
            n2 += clipTop - y;
            y = clipTop;
        }
        else {
            final int n7;
            if ((n7 = y + h - clipBottom) > 0 && (h -= n7) <= 0) {
                return;
            }
        }
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - n, y - n2, 20);
    }
    
    static void drawClippedBuffer(final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // The same region copy, made into the off-screen buffer with no trimming against the view.
        Game.bufferGraphics.setClip(n, n2, n5, n6);
        Game.bufferGraphics.drawImage(image, n - n3, n2 - n4, 20);
    }
    
    static void drawTileGrid(final Graphics graphics, final int n, final int n2) {
        // Fills a 32x32 square at (n, n2) with four copies of the 16x16 tile at (240, 16) in
        // images[0].
        for (int i = 0; i < 32; i += 16) {
            for (int j = 0; j < 32; j += 16) {
                graphics.setClip(n + j, n2 + i, 16, 16);
                graphics.drawImage(Game.images[0], n + j - 240, n2 + i - 16, 20);
            }
        }
    }
    
    static void drawTextLines(int i, final String[] array) {
        // Lines scroll up by cellOffset[i]: the first sits at 240 - cellOffset[i], each later one
        // a row lower, and drawing stops at the bottom edge.
        Game.graphics.setClip(0, 0, 240, 240);
        int n = 240 - Game.cellOffset[i];
        int j = 0;
        while (j < array.length && n < 240) {
            // Lines above cellLimit[i] and empty lines are not drawn but still take up their row.
            if (n >= Game.cellLimit[i] && array[j].length() > 0) {
                int n2;
                // The gray level fades in over the 32 pixels below cellLimit[i] and fades out over
                // the bottom 32 pixels. Example: with cellLimit 0, y 16 gives 127 and y 220 gives
                // 159.
                if (n < Game.cellLimit[i] + 32) {
                    n2 = (n - Game.cellLimit[i]) * 255 / 32;
                }
                else if (n >= 208) {
                    n2 = (240 - n) * 255 / 32;
                }
                else {
                    n2 = 255;
                }
                Game.graphics.setColor(n2 + (n2 << 8) + (n2 << 16));
                int index;
                // Text after a caret is hidden. The single character after it is read as a base-32
                // digit into cellPtr[i] ('0'-'9', then 'a'-'v'), or -1 when it is not one.
                if ((index = array[j].indexOf("^", 0)) < 0) {
                    Game.graphics.drawString(array[j], 120, n, 17);
                }
                else {
                    Game.graphics.drawSubstring(array[j], 0, index, 120, n, 17);
                    Game.cellPtr[i] = Character.digit(array[j].charAt(index + 1), 32);
                }
            }
            n += Game.rowHeight;
            ++j;
        }
        // Receives the y just past the last line handled; a value below 240 means every line has
        // been processed.
        Game.cellStart[i] = n;
    }
    
    static void clearAll() {
        // Resets scroll and mode. With redrawFlag at 0, paint draws nothing until setRedraw is
        // called again.
        Game.shiftY = 0;
        Game.shiftX = 0;
        Game.screenMode = 0;
        Game.redrawFlag = 0;
    }
    
    static void initSmallBuffer(final int n, final int n2) {
        // A separate 136x136 image with its own Graphics and the game font; clearImages drops it.
        Game.smallImage = Image.createImage(136, 136);
        (Game.smallGraphics = Game.smallImage.getGraphics()).setFont(Game.font);
    }
    
    static void fillScreen(final int color) {
        // Fills the whole 256x256 buffer, including the margin outside the view, then leaves the
        // clip on the 240x240 view.
        Game.bufferGraphics.setColor(color);
        Game.bufferGraphics.setClip(0, 0, 256, 256);
        Game.bufferGraphics.fillRect(0, 0, 256, 256);
        Game.bufferGraphics.setClip(0, 0, 240, 240);
    }
    
    private static void setDigits(int n) {
        // Caps n at 9999999, then splits it into seven decimal digits by repeated subtraction.
        // Example: 40213 gives 0,0,4,0,2,1,3. A negative n skips every loop and lands whole in
        // digits[6].
        if (n > 9999999) {
            n = 9999999;
        }
        for (int i = 0; i < 7; ++i) {
            Game.digits[i] = 0;
        }
        while (n > 999999) {
            Game.digits[0]++;
            n -= 1000000;
        }
        while (n > 99999) {
            Game.digits[1]++;
            n -= 100000;
        }
        while (n > 9999) {
            Game.digits[2]++;
            n -= 10000;
        }
        while (n > 999) {
            Game.digits[3]++;
            n -= 1000;
        }
        while (n > 99) {
            Game.digits[4]++;
            n -= 100;
        }
        while (n > 9) {
            Game.digits[5]++;
            n -= 10;
        }
        Game.digits[6] = n;
    }
    
    static void drawDigits(final int n, int i, final int n2, final int n3, final int n4) {
        // Draws the last n3 digits into the buffer as 16x16 tiles from row 32 of images[0], at
        // source x digit * 16, stepping n4 pixels. Leading zeros are drawn: 305 with n3 4 shows
        // 0305. A negative n draws n3 copies of the tile at (224, 16) and leaves digits untouched.
        if (n >= 0) {
            setDigits(n);
        }
        for (int j = 7 - n3; j < 7; ++j) {
            drawClippedBuffer(Game.images[0], i, n2, (n < 0) ? 224 : (0 + (Game.digits[j] << 4)), (n < 0) ? 16 : 32, 16, 16);
            i += n4;
        }
    }
    
    static void drawDigitRow(final int n, int i, final int n2, final int n3) {
        // Draws only the last three digits on screen, 16 pixels apart, so 1234 shows as 234.
        setDigits(n);
        int j = 4;
        while (j < 7) {
            drawClipped(Game.images[0], i, n2, 0 + (Game.digits[j] << 4), 32, 16, 16);
            i += 16;
            ++j;
        }
    }
    
    static void setRedraw(final int redrawFlag) {
        if (Game.redrawFlag < redrawFlag) {
            Game.redrawFlag = redrawFlag;
        }
    }
    
    static void startAnimation(final int n, final int n2, final int n3, final int n4) {
        // n3 points at a frame count, then that many frame offsets, with the frame records after
        // them; n4 points at a sequence whose first short is skipped. Example: a count of 3 at
        // offset 100 gives cellPtr 102 and cellLimit 108. n2 is added to each part's image index.
        Game.cellOffset[n] = n2;
        final int short1 = readDataShort(n3);
        Game.cellPtr[n] = n3 + 2;
        Game.cellLimit[n] = n3 + 2 + (short1 << 1);
        Game.cellStart[n] = n4;
        Game.cellPos[n] = n4 + 2;
    }
    
    static boolean playAnimation(final int n, final int n2, final int n3, final boolean b) {
        boolean finished = false;
        final int n5;
        // Draws the frame the sequence points at when its index is below 32766. The offset table
        // gives a short index from cellLimit, where a part count precedes 18-byte parts starting
        // with image index, source x, source y, width, height and signed x and y offsets.
        if ((n5 = readDataShort(Game.cellPos[n])) >= 0 && n5 < 32766) {
            final int n6 = readDataShort(Game.cellPtr[n] + (n5 << 1));
            int n7 = Game.cellLimit[n] + (n6 << 1);
            final int n8 = readDataShort(n7);
            n7 += 2;
            for (int i = 0; i < n8; ++i) {
                final int n10 = Game.cellOffset[n] + readDataShort(n7);
                final int n11 = readDataShort(n7 + 2);
                final int n12 = readDataShort(n7 + 4);
                final int n13 = readDataShort(n7 + 6);
                final int n14 = readDataShort(n7 + 8);
                // Sign-extends the stored 16 bits: 65535 becomes -1 and 10 stays 10.
                final int n15 = (readDataShort(n7 + 10) ^ 0x8000) - 32768;
                final int n16 = (readDataShort(n7 + 12) ^ 0x8000) - 32768;
                drawClipped(Game.images[n10], n2 + n15, n3 + n16, n11, n12, n13, n14);
                n7 += 18;
            }
        }
        // A following sequence value with its top bit set ends the sequence. Looping restarts at
        // the first entry; otherwise cellPos stays on the last frame. Either way the method
        // returns true.
        if (readDataShort(Game.cellPos[n] + 2) < 32768) {
            Game.cellPos[n] += 2;
        }
        else {
            if (b) {
                Game.cellPos[n] = Game.cellStart[n] + 2;
            }
            finished = true;
        }
        return finished;
    }
    
    static boolean setAnimation(final int n, final int n2, final int n3, final int n4) {
        // Restarts only when an argument differs, so calling it every frame with the same
        // arguments keeps the current frame; returns whether it restarted.
        if (Game.cellOffset[n] == n2 && Game.cellPtr[n] == n3 + 2 && Game.cellStart[n] == n4) {
            return false;
        }
        startAnimation(n, n2, n3, n4);
        return true;
    }
    
    static int randomInt(final int n) {
        // The unsigned shift drops the sign, so the result is 0..n-1; n must be positive, since 0
        // throws ArithmeticException.
        return (Game.random.nextInt() >>> 1) % n;
    }
    
    /**
     * Starts from the resetSettings defaults, so an empty record 1 leaves them in place. Fields
     * must be read in exactly the order and widths that saveRecords writes. Opening with false
     * throws when the store does not exist yet, and this is reported through showError. A failure
     * midway keeps the fields read so far.
     */
    static void loadRecords() {
        resetSettings();
        try {
            final RecordStore open = RecordStore.openRecordStore("MAKEN", false);
            if (open.getRecordSize(1) != 0) {
                final ByteArrayInputStream inputStream = new ByteArrayInputStream(open.getRecord(1));
                Game.dataIn = new DataInputStream(inputStream);
                Game.volumeSetting = Game.dataIn.readByte();
                Game.soundSetting = Game.dataIn.readByte();
                Game.quickMove = Game.dataIn.readByte();
                Game.sound = Game.dataIn.readByte();
                Game.flag = Game.dataIn.readByte();
                Game.playTime = Game.dataIn.readInt();
                Game.stage = Game.dataIn.readByte();
                Game.room = Game.dataIn.readByte();
                Game.playerX = Game.dataIn.readShort();
                Game.playerY = Game.dataIn.readShort();
                Game.moveTargetX = Game.dataIn.readShort();
                Game.moveTargetY = Game.dataIn.readShort();
                Game.facing = Game.dataIn.readByte();
                Game.savedX = Game.dataIn.readShort();
                Game.savedY = Game.dataIn.readShort();
                Game.savedFacing = Game.dataIn.readByte();
                for (int i = 0; i < 8; ++i) {
                    for (int j = 0; j < 8; ++j) {
                        Game.blockLayout[i][j] = Game.dataIn.readShort();
                    }
                }
                Game.mazeStartX = Game.dataIn.readShort();
                Game.mazeStartY = Game.dataIn.readShort();
                Game.mazeGoalX = Game.dataIn.readShort();
                Game.mazeGoalY = Game.dataIn.readShort();
                for (int k = 0; k < 16; ++k) {
                    Game.treasureX[k] = Game.dataIn.readShort();
                    Game.treasureY[k] = Game.dataIn.readShort();
                }
                for (int l = 0; l < 8; ++l) {
                    Game.items[l] = Game.dataIn.readInt();
                }
                for (int n = 0; n < 2; ++n) {
                    Game.flags[n] = Game.dataIn.readInt();
                }
                Game.money = Game.dataIn.readInt();
                Game.steps = Game.dataIn.readByte();
                // Only the first 48 weapon slots are stored, and only their id, uses and level.
                // The other stats come from weaponData through loadWeaponStats.
                for (int n2 = 0; n2 < 48; ++n2) {
                    // A free slot's -1 survives the round trip because readByte sign-extends.
                    Game.weaponIds[n2] = Game.dataIn.readByte();
                    Game.weaponUses[n2] = Game.dataIn.readByte();
                    Game.weaponLevels[n2] = Game.dataIn.readByte();
                }
                for (int n3 = 0; n3 < 3; ++n3) {
                    // rankNeed, heroMoves and heroMaxHp are not part of the record.
                    Game.rankLevel[n3] = Game.dataIn.readByte();
                    Game.rankExp[n3] = Game.dataIn.readInt();
                    Game.equipped[n3] = Game.dataIn.readByte();
                }
                // Only column 0 of exploredMap rows 2..18 persists.
                for (int n4 = 2; n4 < 19; ++n4) {
                    Game.exploredMap[n4][0] = Game.dataIn.readInt();
                }
                Game.dataIn.close();
                inputStream.close();
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {
            GameScreen.showError("loadRecords", ex);
        }
    }
    
    static void saveRecords() {
        try {
            // Writes one 500-byte record of settings and progress, field for field in the order
            // loadRecords reads it. setRecord fails unless record 1 already exists, which
            // hasRecords ensures. Any failure goes to showError.
            final RecordStore open = RecordStore.openRecordStore("MAKEN", true);
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Game.dataOut = new DataOutputStream(outputStream);
            Game.dataOut.writeByte(Game.volumeSetting);
            Game.dataOut.writeByte(Game.soundSetting);
            Game.dataOut.writeByte(Game.quickMove);
            Game.dataOut.writeByte(Game.sound);
            Game.dataOut.writeByte(Game.flag);
            Game.dataOut.writeInt(Game.playTime);
            Game.dataOut.writeByte(Game.stage);
            Game.dataOut.writeByte(Game.room);
            Game.dataOut.writeShort(Game.playerX);
            Game.dataOut.writeShort(Game.playerY);
            Game.dataOut.writeShort(Game.moveTargetX);
            Game.dataOut.writeShort(Game.moveTargetY);
            Game.dataOut.writeByte(Game.facing);
            Game.dataOut.writeShort(Game.savedX);
            Game.dataOut.writeShort(Game.savedY);
            Game.dataOut.writeByte(Game.savedFacing);
            for (int i = 0; i < 8; ++i) {
                for (int j = 0; j < 8; ++j) {
                    Game.dataOut.writeShort(Game.blockLayout[i][j]);
                }
            }
            Game.dataOut.writeShort(Game.mazeStartX);
            Game.dataOut.writeShort(Game.mazeStartY);
            Game.dataOut.writeShort(Game.mazeGoalX);
            Game.dataOut.writeShort(Game.mazeGoalY);
            for (int k = 0; k < 16; ++k) {
                Game.dataOut.writeShort(Game.treasureX[k]);
                Game.dataOut.writeShort(Game.treasureY[k]);
            }
            for (int l = 0; l < 8; ++l) {
                Game.dataOut.writeInt(Game.items[l]);
            }
            for (int n = 0; n < 2; ++n) {
                Game.dataOut.writeInt(Game.flags[n]);
            }
            Game.dataOut.writeInt(Game.money);
            Game.dataOut.writeByte(Game.steps);
            for (int n2 = 0; n2 < 48; ++n2) {
                Game.dataOut.writeByte(Game.weaponIds[n2]);
                Game.dataOut.writeByte(Game.weaponUses[n2]);
                Game.dataOut.writeByte(Game.weaponLevels[n2]);
            }
            for (int n3 = 0; n3 < 3; ++n3) {
                Game.dataOut.writeByte(Game.rankLevel[n3]);
                Game.dataOut.writeInt(Game.rankExp[n3]);
                Game.dataOut.writeByte(Game.equipped[n3]);
            }
            for (int n4 = 2; n4 < 19; ++n4) {
                Game.dataOut.writeInt(Game.exploredMap[n4][0]);
            }
            Game.dataOut.flush();
            final byte[] recordData = outputStream.toByteArray();
            open.setRecord(1, recordData, 0, recordData.length);
            Game.dataOut.close();
            outputStream.close();
            open.closeRecordStore();
        }
        catch (Exception ex) {
            GameScreen.showError("saveRecords", ex);
        }
    }
    
    /**
     * Default settings. Volume index 3 is the one used by applySettings.
     */
    private static void resetSettings() {
        Game.soundSetting = 1;
        Game.volumeSetting = 3;
        Game.flag = 0;
        Game.quickMove = 1;
        Game.sound = 0;
    }
    
    /**
     * volumeSetting selects a volume from thresholds. Settings above 5 leave the volume as it was.
     */
    static void applySettings() {
        Game.frameCounter = 12;
        if (Game.volumeSetting <= 5) {
            SoundManager.setVolume(Game.thresholds[Game.volumeSetting]);
            SoundManager.setVolume(Game.thresholds[Game.volumeSetting]);
        }
    }
    
    static boolean hasRecords() {
        try {
            // Opens or creates the store and adds empty records until at least one exists, so
            // record 1 is there for saveRecords and loadRecords. Returns false on any record store
            // failure.
            final RecordStore open = RecordStore.openRecordStore("MAKEN", true);
            int getNumRecords;
            if ((getNumRecords = open.getNumRecords()) < 1) {
                while (getNumRecords < 1) {
                    open.addRecord(null, 0, 0);
                    ++getNumRecords;
                }
            }
            open.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    private static void playSound(final int n, final int n2, final int n3) {
        // n is the slot passed to loadTrack and play. A negative n2 stops playback and loads
        // menuTexts[0] into the slot without starting it; otherwise the volume is reapplied and
        // menuTexts[n2] is loaded and played with n3.
        if (n2 < 0) {
            SoundManager.stop2();
            Game.soundManager.loadTrack(n, Game.menuTexts[0]);
            return;
        }
        SoundManager.setVolume(Game.thresholds[Game.volumeSetting]);
        Game.soundManager.loadTrack(n, Game.menuTexts[n2]);
        SoundManager.play(n, n3);
    }
    
    static void playMusic(final int n, final int n2) {
        // Slot 0, with the caller's play argument.
        playSound(0, n, n2);
    }
    
    static void playEffect(final int n) {
        // Slot 3, with play argument 1.
        playSound(3, n, 1);
    }
    
    static void startMusic(final int n, final int n2) {
        // Always loads track n into slot 0 and plays it with argument 0.
        SoundManager.setVolume(Game.thresholds[Game.volumeSetting]);
        Game.soundManager.loadTrack(0, Game.menuTexts[n]);
        SoundManager.play(0, 0);
    }
    
    /**
     * weaponData holds 27 shorts per weapon id, so its 1404 entries cover ids 0..51. A negative id
     * marks a free slot and is skipped. Uses and level are reset from the table only when b is
     * true, so a reload keeps counted-down uses.
     */
    static void loadWeaponStats(final int n, final boolean b) {
        final int n2;
        if ((n2 = Game.weaponIds[n]) < 0) {
            return;
        }
        // Start of this id's 27-short row; example: id 3 begins at 81.
        final int n3 = n2 * 27;
        if (b) {
            // Sign-extends the low byte. Example: 255 becomes -1, which useWeapon never counts
            // down.
            Game.weaponUses[n] = (Game.weaponData[n3 + 2] ^ 0x80) - 128;
            Game.weaponLevels[n] = Game.weaponData[n3 + 4];
        }
        Game.weaponElements[n] = Game.weaponData[n3];
        Game.weaponRanks[n] = Game.weaponData[n3 + 1];
        Game.weaponKinds[n] = Game.weaponData[n3 + 3];
        Game.weaponMaxLevels[n] = Game.weaponData[n3 + 5];
        Game.weaponBase[n] = Game.weaponData[n3 + 6];
        Game.weaponPowers[n] = Game.weaponData[n3 + 7];
        // The area comes from a per-level list at offsets 8..15, so the level must be 1..8.
        Game.weaponAreas[n] = Game.weaponData[n3 + 8 + Game.weaponLevels[n] - 1];
        Game.weaponSpeeds[n] = Game.weaponData[n3 + 16];
        Game.weaponPrices[n] = Game.weaponData[n3 + 26];
    }
    
    static int findFreeWeaponSlot() {
        // Slot 0 is never handed out. Returns the lowest empty slot among 1..47, or -1 when all
        // are full.
        for (int i = 1; i < 48; ++i) {
            if (Game.weaponIds[i] < 0) {
                return i;
            }
        }
        return -1;
    }
    
    static int addWeapon(final int n) {
        // Id 0 takes no slot: it raises steps by one up to 50 and returns 0, and past 50 it
        // returns -1.
        if (n == 0) {
            if (Game.steps < 50) {
                ++Game.steps;
                return 0;
            }
        }
        else {
            final int freeMonster;
            // Other ids take the lowest free slot with fresh uses and level, and mark the id in
            // flags; example: id 37 sets bit 5 of flags[1]. Returns the slot, or -1 when none is
            // free.
            if ((freeMonster = findFreeWeaponSlot()) >= 0) {
                Game.weaponIds[freeMonster] = n;
                loadWeaponStats(freeMonster, true);
                Game.flags[n / 32] |= 1 << (n & 0x1F);
                return freeMonster;
            }
        }
        return -1;
    }
    
    /**
     * An equip slot that pointed at the removed weapon is reset to i + 1.
     */
    static void removeWeapon(final int n) {
        Game.weaponIds[n] = -1;
        for (int i = 0; i < 3; ++i) {
            if (Game.equipped[i] == n) {
                Game.equipped[i] = i + 1;
            }
        }
    }
    
    /**
     * A negative n always passes. Otherwise the slot must be occupied, match heroElements[n], need
     * no more than rankLevel[n], and not already be equipped.
     */
    static boolean canEquip(final int n, final int n2) {
        if (n < 0) {
            return true;
        }
        if (Game.weaponIds[n2] <= 0) {
            return false;
        }
        if (Game.weaponElements[n2] != Game.heroElements[n] || Game.weaponRanks[n2] > Game.rankLevel[n]) {
            return false;
        }
        if (isEquipped(n2)) {
            return false;
        }
        return true;
    }
    
    static boolean isEquipped(final int n) {
        return Game.equipped[0] == n || Game.equipped[1] == n || Game.equipped[2] == n;
    }
    
    /**
     * Only positive uses count down; 0 and negative values never expire. Returns true when the
     * weapon was removed.
     */
    static boolean useWeapon(final int n) {
        if (Game.weaponUses[n] > 0 && --Game.weaponUses[n] == 0) {
            removeWeapon(n);
            return true;
        }
        return false;
    }
    
    static boolean buyWeapon(final int n) {
        int slot;
        // Adds first, then deducts the price of the slot just filled, flooring money at 0; nothing
        // is deducted when the add fails.
        if ((slot = addWeapon(n)) < 0) {
            return false;
        }
        if ((Game.money -= Game.weaponPrices[slot]) < 0) {
            Game.money = 0;
        }
        return true;
    }
    
    static boolean canSell(final int n) {
        // Empty slots and id 0 never sell. With bit 0x40 of items[5] set, any price except -1
        // sells, 0 included; otherwise the price must be positive.
        if (Game.weaponIds[n] <= 0) {
            return false;
        }
        if ((Game.items[5] & 0x40) != 0x0) {
            if (Game.weaponPrices[n] != -1) {
                return true;
            }
        }
        else if (Game.weaponPrices[n] > 0) {
            return true;
        }
        return false;
    }
    
    static boolean canUpgrade(final int n) {
        // Needs a nonzero slot holding a weapon, a nonzero steps count, and a level not yet equal
        // to weaponMaxLevels.
        return n != 0 && Game.steps != 0 && Game.weaponIds[n] > 0 && Game.weaponLevels[n] != Game.weaponMaxLevels[n];
    }
    
    static boolean addExp(final int n, final int n2) {
        // Exp is capped at 99999, then the rank climbs one level at a time, refreshing rankNeed
        // through updateRank, until level 30 or the need exceeds exp. Returns true when at least
        // one level was gained. Example: hero 0 at level 1 with 0 exp gaining 50 reaches level 3,
        // past needs of 15 and 45 but not 93.
        Game.rankExp[n] += n2;
        if (Game.rankExp[n] > 99999) {
            Game.rankExp[n] = 99999;
        }
        if (Game.rankLevel[n] != 30 && Game.rankExp[n] >= Game.rankNeed[n]) {
            while (Game.rankLevel[n] != 30 && Game.rankExp[n] >= Game.rankNeed[n]) {
                ++Game.rankLevel[n];
                updateRank(n);
            }
            return true;
        }
        return false;
    }
    
    static void updateRank(final int n) {
        // Reads the pair for the current level. Example: hero 0 at level 30 reads 5900 and 32767,
        // giving heroMoves 5, heroMaxHp 900 and rankNeed 99999.
        final int n2 = Game.rankLevel[n] << 1;
        Game.heroMoves[n] = Game.levelTables[n][n2] / 1000;
        Game.heroMaxHp[n] = Game.levelTables[n][n2] % 1000;
        Game.rankNeed[n] = Game.levelTables[n][n2 + 1];
        if (Game.rankNeed[n] == 32767) {
            Game.rankNeed[n] = 99999;
        }
    }
    
    static boolean addMoney(final int n) {
        // Returns false only when money already sits exactly at 99999; otherwise it adds n and
        // clamps the total to 99999.
        if (Game.money == 99999) {
            return false;
        }
        if ((Game.money += n) > 99999) {
            Game.money = 99999;
        }
        return true;
    }
    
    static int skipEntries(int n, int i) {
        // Each entry starts with a length short and spans that length plus 4 bytes. Example: an
        // entry at 100 with length 10 is followed by one at 114. This method steps over i entries;
        // nextEntry steps over one.
        while (i-- > 0) {
            n += readDataShort(n) + 4;
        }
        return n;
    }
    
    static int nextEntry(int n) {
        n += readDataShort(n) + 4;
        return n;
    }
    
    static int readDataShort(int n) {
        // Little-endian unsigned 16-bit read: bytes 0x34 and 0x12 give 0x1234 (4660), so the
        // result is always 0..65535.
        return (Game.packedData[n] & 0xFF) + (Game.packedData[n + 1] << 8 & 0xFF00);
    }
    
    /**
     * Same layout as readDataShort, read from scriptBytes.
     */
    static int readScriptShort(int n) {
        return (Game.scriptBytes[n] & 0xFF) + (Game.scriptBytes[n + 1] << 8 & 0xFF00);
    }
    
    /**
     * Same layout as readDataShort, read from any array.
     */
    static int readShortFrom(final byte[] array, int n) {
        return (array[n] & 0xFF) + (array[n + 1] << 8 & 0xFF00);
    }
}
