/*
 * Runs the whole game on one canvas. A thread (run) repaints about every 80 ms, and each paint
 * polls one input snapshot, then switches on screenId to a handler that steps game state, draws,
 * and moves to another screen through changeScreen. Resources are LZMA-packed streams decoded into
 * dataStream and loaded a step per frame: loadTick at boot, loadStep per level, loadStoryStep per
 * story, each returning 0 to 100 progress. Levels keep placed objects as flat short records in
 * objectData, spawn them into a 34-slot pool kept in linked lists, and draw tiles through a
 * wrapping off-screen buffer. Scores, unlocks and options persist in one record store record, and
 * a separate promotion screen draws its own font and pages.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	// Glyph order of the game font sheet
	private static final String GLYPH_ORDER = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$";
	// Glyph order of the promotion menu font sheet
	private static final String IGP_GLYPH_ORDER = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c1\u00d3\u00cd\u00c9\u00da\u00c4\u00d6\u00dc\u00c0\u00d2\u00cc\u00c8\u00d9\u00a1\u00bf\u00df\u00c7\u00d1\u00c2\u00ca\u00ce\u00d4\u00db\u00cb\u00cf\u00c3";

	/**
	 * Current screen for paint's switch. It starts at 1, so the first paint loads strings, font
	 * and music before the boot sequence on screen 0.
	 */
	static int screenId = 1;
	/**
	 * Index of the level being played or loaded. Versus play always uses the last level,
	 * levelCount - 1.
	 */
	static int levelIndex;
	/**
	 * True only while a scripted block shows the letterbox backdrop. It decides whether showNotify
	 * sends play to the pause menu.
	 */
	static boolean inCutscene;
	/**
	 * Frames spent on the current screen. changeScreen sets it to 0 and paint increments it before
	 * dispatching, so a screen's first handled frame sees 1. Screens use it for timelines and
	 * one-time setup.
	 */
	static int stateFrame;
	/**
	 * requestExit is called twice: the first call only sets this flag, which ends run's loop, and
	 * run then calls requestExit again to destroy the application.
	 */
	static boolean exitRequested;
	/**
	 * Set while the canvas is hidden. run skips repainting while it is true but keeps its frame
	 * pacing.
	 */
	static boolean paused;
	static Image logoImage;
	/**
	 * Chosen difficulty (menu cursor on the difficulty screen). It is saved and changes continue
	 * rules, overlay messages and the continue counter display.
	 */
	static int difficulty;
	/**
	 * Continues used in the current level. restoreLevel(1) clears it, and on difficulty 1 the
	 * fourth continue forces a full level restart.
	 */
	static int continueCount;
	/**
	 * Start time of the current play session. Results use (now - playMillis) / 1000 as seconds
	 * played, and each pause adds its length here so paused time is not counted.
	 */
	static long playMillis;
	/**
	 * Time the current pause began. showNotify and leaving screen 11 add the pause length to
	 * playMillis.
	 */
	static long pauseStartMillis;
	/**
	 * Story-mode result row values: 0 continues, 1 health lost, 2 and 3 counters kept by
	 * checkpoints, 4 coins, 5 seconds, 6 the total computed when entering the results screen.
	 */
	static int[] roundScores = new int[7];
	/**
	 * Points per unit for roundScores rows 0 to 5. Row 5 (time) is skipped and replaced by
	 * timeBonusFor. For example 2 continues count 2 * -100 = -200.
	 */
	static final int[] scoreWeights = { -100, -5, 50, 100, 10, -1 };
	/**
	 * Best total per level, indexed by levelIndex. Only a higher result replaces an entry, and
	 * totalBest keeps the sum.
	 */
	static int[] levelBest;
	static int totalBest;
	/**
	 * Versus result values: 0 enemies beaten, 1 chains, 2 coins, 3 seconds, 4 the weighted total.
	 */
	static int[] resultValues = new int[5];
	/**
	 * Weights for resultValues 0 to 3. With 5 beaten, 2 chains, 7 coins and 60 seconds the total
	 * is 50 + 40 + 70 + 60 = 220.
	 */
	static final int[] resultWeights = { 10, 20, 10, 1 };
	/**
	 * Best versus total for the last level, saved with the other records.
	 */
	static int bestGlobal;
	static int bestLocal;
	/**
	 * Set when the versus timer ends play. paint then unloads the level and shows the results
	 * screen.
	 */
	static boolean pendingAdvance;
	/**
	 * Pixel widths of the ten colour segments drawStripes draws in colorRamp order and then
	 * mirrored. They sum to 120, so one stripe is 240 px long.
	 */
	static final int[] columnWidths = { 27, 12, 7, 16, 7, 7, 8, 7, 6, 23 };
	/**
	 * Each menu array holds string indexes that also serve as action codes: drawMenuItems shows
	 * strings[item] and applyMenuAction switches on the same value.
	 */
	static final int[] pauseMenuItems = { 9, 10, 11, 7, 8, 5, 6 };
	static final int[] mainMenuItems = { 0, 1, 2, 68, 3, 5, 4, 6 };
	/**
	 * Main menu without item 1, the level select entry. Screen 7 uses it until more than one level
	 * is unlocked, unless showAllLevels is set.
	 */
	static final int[] mainMenuItemsNoLevelSelect = { 0, 2, 68, 3, 5, 4, 6 };
	static final int[] difficultyItems = { 15, 16 };
	static final int[] soundMenuItems = { 7, 8 };
	/**
	 * First-glyph indexes of the three contiguous runs in GLYPH_ORDER. drawTextLine maps letters
	 * and digits by arithmetic from these instead of searching the string.
	 */
	static final int digitGlyphBase = GLYPH_ORDER.indexOf('0');
	static final int upperGlyphBase = GLYPH_ORDER.indexOf('A');
	static final int lowerGlyphBase = GLYPH_ORDER.indexOf('a');
	/**
	 * Glyphs per font variant. A frame index is glyph + variant * glyphCharCount, so each variant
	 * is a full copy of the glyph order in the sheet.
	 */
	static final int glyphCharCount = GLYPH_ORDER.length();
	/**
	 * Character index where the current message page starts. Story screens move it to
	 * textNextIndex to show the next page.
	 */
	static int textStartIndex;
	/**
	 * Where drawWrappedText stopped: the start of the first line not drawn, or -1 when the text
	 * reached its end.
	 */
	static int textNextIndex;
	static int textVariant;
	/**
	 * Frame indexes of the line being drawn, one per character, so one drawn line holds at most 50
	 * characters.
	 */
	static short[] glyphIndexes = new short[50];
	/**
	 * Selected row of the current menu. changeScreen clears it unless the exit confirmation screen
	 * 3 is involved.
	 */
	static int menuCursor;
	/**
	 * Flips between 0 and 2 each time drawMenuCursorLabel runs.
	 */
	static int toggleTick;
	/**
	 * Text shown as a message or story page. null means no message, and several screens test that.
	 */
	static String messageText;
	/**
	 * Story page layout: 0 picture with text below, 1 text at the top, 2 text at the bottom.
	 */
	static int messageMode;
	/**
	 * Picture for message mode 0, loaded by loadMessageImage and dropped by unloadLevel.
	 */
	static Image hintImage;
	// Key sequence 7, 9, 7, 9 toggling all levels
	final int[] cheatKeys = { 256, 512, 256, 512 };
	/**
	 * How many keys of cheatKeys have been matched in a row on the main menu.
	 */
	static int cheatStep;
	/**
	 * Graphics of the paint in progress. Text and HUD helpers draw through it, so they must only
	 * run inside paint.
	 */
	static Graphics currentGraphics;
	/**
	 * Guards paint against running again while a paint is still in progress.
	 */
	static boolean painting;
	/**
	 * Index of the (mode, string) pair shown from storyScript.
	 */
	static int messageIndex;
	/**
	 * Set while a message should darken the top 100 px of play. Difficulty 2 hides such messages.
	 */
	static boolean messageOverlay;
	/**
	 * Records that the overlay band was drawn, so the HUD is forced to redraw once the message is
	 * gone.
	 */
	static boolean overlayDrawn;
	/**
	 * Screen to return to from the exit, help and difficulty screens. Menus write their own screen
	 * id here each frame.
	 */
	static int nextScreen;
	/**
	 * Page 0 to 2 of the help text on screen 22.
	 */
	static int menuPage;
	/**
	 * Shared flag for two yes/no prompts: the restart prompt on screen 12 and the replay prompt
	 * after versus results.
	 */
	static boolean promptOpen;
	/**
	 * Letterbox animation progress. drawBackdrop caps its effect at 8.
	 */
	static int letterboxTicks;
	/**
	 * Letterbox direction: 1 opens (ticks fall by 1), -1 closes (ticks rise by 2), 0 resets.
	 */
	static int letterboxDir;
	/**
	 * Allows drawBackdrop to show the title animation once the letterbox has closed past 8 ticks.
	 */
	static boolean showTitle;
	/**
	 * Full-screen 352x416 menu background built by loadSplashScreens(1). Level loading drops it to
	 * free memory, so menus rebuild it when it is null or on entry.
	 */
	static Image backBuffer;
	static Graphics backBufferGraphics;
	/**
	 * Dark-to-bright colours for the stripe segments. Index 0 is black, so each stripe fades in
	 * from both ends.
	 */
	static final int[] colorRamp = { 0, 0x2c2711, 0x443d1a, 0x665b27, 0x887a34, 0x9d8c3c, 0xb3a144, 0xcbb44c, 0xd9c253,
			0xfde360 };
	/**
	 * Forces drawHud to repaint its bars this frame. drawHud clears it itself when nothing is
	 * animating.
	 */
	static boolean needsRedraw = false;
	/**
	 * Shared frame counter: it reveals message lines (one per 4 frames) and times the HUD damage
	 * blink.
	 */
	static int blinkCounter = 0;
	/**
	 * Counts frames between HUD icon flashes: frames 40 to 42 draw part 2, then part 1 is drawn
	 * and the count restarts.
	 */
	static int iconTimer = 0;
	/**
	 * Step of the five-step colour cycle on the HUD bar during a round transition.
	 */
	static int flashPhase = 0;
	/**
	 * Frames left before drawHud ends the power-up colour. Reaching exactly 0 clears
	 * PlayerState.powerTicks.
	 */
	static int flashCountdown = 0;
	/**
	 * HUD object created by initHud. Its 0x40004000 flags start the health bar blink.
	 */
	static Sprite2 hud;
	static Random random;
	/**
	 * Stream the read helpers pull from. openStream fills it with LZMA-decoded bytes, while
	 * swapStream puts in an unpacked stream.
	 */
	static DataInputStream dataStream;
	/**
	 * Progress of the loader in use, 0 to 100. Each loader picks its step by the range this falls
	 * in, so it must be set back to 0 before another loader starts.
	 */
	static int loadProgress;
	/**
	 * Entry of the stream index being loaded, or a value read from a level header between loader
	 * steps.
	 */
	static int loadIndex;
	/**
	 * Offset of dataStream's cursor after the index table. Loaders skip streamOffsets[i] -
	 * streamPos to reach an entry when they skip entries that are not needed.
	 */
	static int streamPos;
	/**
	 * Number of entries in the stream index. Loaders divide the remaining progress by loadTotal -
	 * loadIndex.
	 */
	static int loadTotal;
	/**
	 * Start offset of each index entry, with entry 0 at 0 and one extra end offset, so entry i
	 * spans streamOffsets[i] to streamOffsets[i + 1].
	 */
	static int[] streamOffsets;
	static String[] strings;
	/**
	 * Animation per resource id. Ids at or above levelResourceBase belong to the current level and
	 * are cleared by unloadLevel.
	 */
	static Sprite[] animations;
	/**
	 * Decoded images per resource id. Some resources hold several palette variants, and the
	 * loading screen cycles four.
	 */
	static Image[][] frameImages;
	static SpriteFrameCache[] animationSheets;
	/**
	 * Map entry in the /m stream for each level.
	 */
	static byte[] levelMapIds;
	/**
	 * Resource id used by each object type. Several fixed entries (10 HUD, 20 loading, 39 title)
	 * are read directly by drawing code.
	 */
	static byte[] typeResources;
	static byte[] objectTypeParams;
	/**
	 * Per-type flag bits. Bit 0x10 makes stepGame set the object as currentSprite before updating
	 * it.
	 */
	static byte[] objectTypeFlags;
	/**
	 * Number of levels. The last one is the versus level and the one before it the final story
	 * level.
	 */
	static int levelCount;
	/**
	 * Total resource ids across global and level-specific sets.
	 */
	static int resourceCount;
	/**
	 * First resource id that belongs to a single level. If it equals resourceCount, loadStep skips
	 * straight to map loading.
	 */
	static int levelResourceBase;
	/**
	 * Per-level bit mask of needed resources: bit loadIndex + levelResourceBase tells loadStep
	 * whether to decode that entry.
	 */
	static int[] levelMasks;
	static SpriteFrameCache fontSheet;
	/**
	 * Tangent values for 33 angles over one octant, used by findAngleIndex. Ratios use 4096 for
	 * 1.0.
	 */
	static short[] angleThresholds = new short[33];
	/**
	 * Sine for angles 0 to 64, a quarter of a 256-step circle, scaled by 4096. sinScaled and
	 * cosScaled fold other angles onto it.
	 */
	static short[] sinTable = new short[65];
	static short[] cosTable = new short[65];
	/**
	 * Keys held at the current frame, as bit masks from keyCodeToMask.
	 */
	static int keysDown;
	/**
	 * Keys that went down this frame. Menus act on these so that holding a key does not repeat the
	 * action.
	 */
	static int keysPressed;
	/**
	 * Keys pressed twice within 4 frames. They stay set only for the frame of the second press
	 * while nothing new is pressed.
	 */
	static int keysDoubleTapped;
	/**
	 * Mask of the last single press, compared against the next press to detect a double tap.
	 */
	static int lastPressed;
	static int ticksSincePress;
	/**
	 * Live key state kept by keyPressed and keyReleased. pollKeys falls back to it when the queue
	 * is empty.
	 */
	static int keyMask;
	/**
	 * Ring buffer of key state snapshots, one per key event. One slot always stays empty, so at
	 * most 5 snapshots wait, and pollKeys takes one per frame so short taps between frames are
	 * still seen.
	 */
	private static int[] keyQueue = new int[6];
	private static int keyQueueTail;
	private static int keyQueueHead;
	/**
	 * When false, drawWorld fills the play area black instead of copying the tile buffer. The
	 * intro screen hides the world for its first frames.
	 */
	static boolean worldReady;
	/**
	 * Asks stepGame to redraw every tile in view on the next updateDirtyTiles, for example after a
	 * palette change.
	 */
	static boolean tilesDirty;
	/**
	 * Tile columns and rows currently drawn in the wrapping buffer. updateDirtyTiles compares them
	 * with the camera's new range to redraw only newly exposed strips.
	 */
	static int dirtyCol0;
	static int dirtyCol1;
	static int dirtyRow0;
	static int dirtyRow1;
	/**
	 * The wrapping buffer is 392x420, exactly 14 by 15 tiles of 28 px, which covers the 352x381
	 * view plus one spare tile each way.
	 */
	static int bufferWidth;
	static int bufferHeight;
	static Image worldImage;
	static Graphics worldGraphics;
	/**
	 * Layer arrays are indexed by map layer. Layer 2 holds tile codes that are never drawn, layer
	 * 3 is never drawn either, and layer 1 sets the camera limits.
	 */
	static int layerCount;
	static int[] layerCols;
	static int[] layerRows;
	static int[] layerPixelWidths;
	static int[] layerPixelHeights;
	/**
	 * Tiles per layer, row by row, layerCols wide. The low 7 bits pick a frame (127 is empty) and
	 * bit 0x80 selects a transform.
	 */
	static byte[][] layerTiles;
	static int[] layerTileCounts;
	/**
	 * Source sheet id per layer. Layers with the same id share one loaded sheet through
	 * findLayerSource.
	 */
	static int[] layerSourceIds;
	static byte[][] rawLayerBytes;
	static Image[] layerImages;
	static SpriteFrameCache[] layerSprites;
	/**
	 * Chooses sheet-based tile drawing. loadStep always sets it true, so layerSprites is the path
	 * in use.
	 */
	static boolean useSprites;
	/**
	 * Top-left of the view in level pixels. updateCamera keeps it inside layer 1.
	 */
	static int cameraX;
	static int cameraY;
	/**
	 * View rectangle as left, top, right, bottom, 352x381 pixels, used to decide which objects are
	 * in view.
	 */
	static short[] viewRect = new short[4];
	/**
	 * Fixed pool of 34 objects. Slot 0 is always the hero, and other slots are reused as objects
	 * enter and leave the view.
	 */
	static Sprite2[] objectPool = new Sprite2[34];
	/**
	 * Links for two doubly linked lists over pool slots: active objects from firstActive and free
	 * slots from firstFree. A slot is in exactly one of them, and -1 ends a list.
	 */
	static int[] nextActive = new int[34];
	static int[] prevActive = new int[34];
	static int firstActive;
	static int firstFree;
	/**
	 * Links of the depth-ordered draw list that drawObjects rebuilds each frame, separate from the
	 * active list.
	 */
	static int[] nextDraw = new int[34];
	/**
	 * Next slot to visit while stepGame updates or drawObjects draws. It is read ahead, so an
	 * object may release itself during its own update without breaking the loop.
	 */
	static int drawCursor;
	/**
	 * Level header flags. Bit 0x80 selects tile palette 2 when no round transition is running.
	 */
	static int levelFlags;
	/**
	 * Time limits in seconds for the time bonus: under fastTime earns 5000, over slowTime 2000,
	 * otherwise 3000.
	 */
	static int fastTime;
	static int slowTime;
	/**
	 * Number of placed object records in the level.
	 */
	static int objectCount;
	/**
	 * All placed object records as shorts. Each record starts at objectStateOffset[i], word 1
	 * holds state bits and words 6 to 9 its rectangle.
	 */
	static short[] objectData;
	static short[] objectStateOffset;
	/**
	 * Pool slot holding each record's live object, or -1 when not spawned.
	 */
	static short[] objectSlotMap;
	/**
	 * Grid cells each record's rectangle touches, from buildVisibleMask, compared with the view's
	 * cells before the exact rectangle test.
	 */
	static long[] objectVisibleMask;
	/**
	 * Strings of the current level or story, loaded from the /t table named in the level or story
	 * header.
	 */
	static String[] levelStrings;
	/**
	 * Story to show after the level. A negative value skips the story screens.
	 */
	static int storyIndex;
	/**
	 * Story pages as (mode, string index) byte pairs. A negative mode stops paging without
	 * advancing.
	 */
	static byte[] storyScript;
	/**
	 * Spawn index that startLevel passes to spawnObject before activating the hero.
	 */
	static int spawnCount;
	static PlayerState hero;
	static boolean showAllLevels;
	static int tickCount;
	/**
	 * Height of the HUD strip. Play drawing is translated down by this amount.
	 */
	static int hudOffsetY;
	static boolean versusMode;
	/**
	 * Versus frames left. Starting at 300, the round lasts 300 frames, about 24 seconds at 80 ms
	 * per frame.
	 */
	static int versusTimeLeft;
	static int versusTicks;
	static int versusBeaten;
	static int versusCoins;
	static int versusChains;
	static int versusBonus;
	static int versusPenalty;
	/**
	 * Checkpoint copy of objectData, sized for up to 4000 shorts of level records.
	 */
	static short[] savedObjectData;
	/**
	 * Level records as loaded, so a full restart can restore every object.
	 */
	static short[] initialObjectData;
	/**
	 * Counters saved with a checkpoint in entries 20 to 23.
	 */
	static short[] savedCounters;
	/**
	 * String index of the feedback banner. feedbackTicks counts its frames down from 20.
	 */
	static int pendingFeedback;
	static int feedbackTicks;
	/**
	 * Screen shake: while active, drawObjects shifts the view by ±shakeAmplitude on alternate
	 * frames until shakeTicks runs out.
	 */
	static boolean shakeActive;
	static int shakeTicks;
	static int shakeAmplitude;
	/**
	 * Camera aims so that this level point sits at screen x 176 and view y 190.
	 */
	static int cameraTargetX;
	static int cameraTargetY;
	/**
	 * Scripted block in progress, or -1. blockStep -1 means the block is waiting to start, and
	 * stepGame starts it on its next frame.
	 */
	static int activeBlock;
	static int blockStep;
	/**
	 * Timing of the running block. blockStep grows by 1 per frame, or every third frame during a
	 * round transition.
	 */
	static int blockTicks;
	/**
	 * Block tables read in loadStep: duration in steps, participating record indexes, and 8 bytes
	 * per script entry per participant.
	 */
	static int levelBlockCount;
	static short[] blockDurations;
	static byte[] blockCounts;
	static short[][] blockObjects;
	static byte[][][] blockData;
	/**
	 * Record whose object triggered the running block. endLevelBlock disables it and so needs it
	 * to be valid.
	 */
	static int blockTrigger;
	/**
	 * Object whose values steer the block camera and whether the block can be skipped.
	 */
	static Sprite2 goalSprite;
	static boolean cameraFollow;
	/**
	 * While set, the HUD bar cycles colours and shows transition progress over 60 frames.
	 */
	static boolean inRoundTransition;
	static int transitionTicks;
	/**
	 * Number of objects currently in the active list.
	 */
	static int objectTotal;
	/**
	 * Object that resolveCollisions works on, set by setCurrentSprite before the object updates.
	 */
	static Sprite2 currentSprite;
	/**
	 * Sparkle particles for the intro screen: remaining life and direction vectors scaled by 768.
	 */
	static int[] timerList;
	static int[] xList;
	static int[] yList;
	static int sparklesInit;
	/**
	 * Number of unlocked levels, at least 1. Level select lists this many entries and clamps it to
	 * 7.
	 */
	static int highestUnlocked;
	/**
	 * Level the menu cursor starts on in level select. It is set to 0 after the game is finished.
	 */
	static int lastLevel;
	/**
	 * Sound and music switches. run stops the playing track only while one of them is on.
	 */
	static boolean soundOn;
	static boolean musicOn;
	static MusicPlayer musicPlayer;
	static int currentTrack;
	/**
	 * Volume per track index.
	 */
	public static final int[] trackVolumes;
	/**
	 * Per track two values: a start offset and a duration in milliseconds. run stops the player
	 * once the duration since trackStartMillis has passed.
	 */
	public static final int[][] trackTimes;
	public static long trackStartMillis;
	/**
	 * Range decoder state for lzmaDecodeBlock: input bytes, read position, and the 32-bit range
	 * and code values kept in longs.
	 */
	static byte[] decodeInput;
	static int inputLength;
	static long rangeHigh;
	static long rangeCode;
	static byte[] decodedBuffer;
	static int inputPos;
	/**
	 * Adaptive 11-bit bit probabilities for the LZMA decoder. 1024 means even odds, and the array
	 * lives only during one lzmaDecompress call.
	 */
	private static short[] probs;
	/**
	 * Header values from readImageHeader, read by the image decoders right after it runs.
	 */
	static int imageWidth;
	static int imageHeight;
	static int bitsPerPixel;
	static int paletteBytes;
	/**
	 * Keys of application properties named "URL-" plus key. urls keeps the values in the same
	 * order.
	 */
	static final String[] urlKeys;
	static SpriteFrameCache igpSprites;
	static SpriteFrameCache igpFont;
	static String[] urls;
	static Image[] splashImages;
	static Image catImage;
	/**
	 * 1 when the fourth link is present, adding one page to the promotion menu.
	 */
	private static int extraPages;
	/**
	 * Saved flag that the promotion pages were opened. Until it is set the main menu shows a
	 * blinking icon and an extra row.
	 */
	static boolean moreGamesSeen;
	/**
	 * How many of the three promotion splash images are loaded. At 3 the menu draws its pages.
	 */
	private static int splashStep;
	/**
	 * Toggled every 500 ms to blink the promotion action boxes.
	 */
	private static boolean blinkVisibleFlag;
	/**
	 * Promotion page shown: 0 to 2 product pages, then an optional extra page, then the last page
	 * at 3 + extraPages.
	 */
	private static int menuSelection;
	private static long animTimestamp;
	private static int scrollSign;
	/**
	 * Horizontal wobble of the promotion arrows, moving 0 to 5 and back, one pixel per 50 ms step.
	 */
	private static int scrollOffset;
	/**
	 * Arrows stay highlighted after a press until menuHoldTicks passes 4.
	 */
	private static boolean leftPressedFlag;
	private static boolean rightPressedFlag;
	private static int animTick;
	private static int menuHoldTicks;
	private static long blinkTimestamp;

	static {
		// Slot 0 is the hero. Other code reaches the player both as hero and as objectPool[0].
		objectPool[0] = hero = new PlayerState();
		// Every other slot gets its own object before any level loads, so the pool never allocates
		// during play.
		for(int i = 1; i < 34; i++) {
			objectPool[i] = new Sprite2();
			objectPool[i].poolIndex = i;
		}
		worldReady = true;
		// Creates the wrapping world buffer, which the boot screens also use as a drawing surface.
		initBuffers();
		// Both copies get a fixed 4000 shorts, and only objectData.length words are ever copied.
		savedObjectData = new short[4000];
		initialObjectData = new short[4000];
		savedCounters = new short[32];
		shakeActive = false;
		shakeTicks = 0;
		shakeAmplitude = 4;
		cameraTargetX = 176;
		cameraTargetY = 190;
		timerList = new int[30];
		xList = new int[30];
		yList = new int[30];
		sparklesInit = 0;
		trackVolumes = new int[] { 75, 75, 75, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160,
				160 };
		trackTimes = new int[][] { { 0, 7080 }, { 7843000, 9710 }, { 18766000, 24400 }, { 46000000, 850 },
				{ 50000000, 750 }, { 51883000, 1500 }, { 54300000, 1500 }, { 56900000, 940 }, { 58000000, 210 },
				{ 60000000, 1870 }, { 61983000, 670 }, { 64000000, 350 }, { 65083000, 480 }, { 67000000, 850 },
				{ 69000000, 470 }, { 71000000, 2720 }, { 75000000, 4200 }, { 80483000, 1750 } };
		imageWidth = 0;
		imageHeight = 0;
		bitsPerPixel = 0;
		paletteBytes = 0;
		urlKeys = new String[] { "ASP2", "KIKO", "MDPL", "ACTION", "OPERATOR" };
		extraPages = 0;
		moreGamesSeen = false;
		splashStep = 0;
		blinkVisibleFlag = false;
		menuSelection = 0;
		animTimestamp = 0L;
		scrollSign = 1;
		scrollOffset = 0;
		leftPressedFlag = false;
		rightPressedFlag = false;
		animTick = 0;
		menuHoldTicks = 0;
		blinkTimestamp = 0L;
	}

	static final boolean drawWrappedText(String text, int start, int x, int y, int anchor, int maxLines,
			int lineLength, boolean splitOnBars, int variant, int palette) {
		textVariant = variant;
		currentGraphics.setClip(0, 0, 352, 416);
		// The palette argument selects a colour set of the font sheet for all following glyphs.
		fontSheet.setPalette(palette);
		int end = start;
		int length = text.length();
		for(; maxLines > 0; maxLines--) {
			if(splitOnBars) {
				for(; end < length && text.charAt(end) != '|'; end++) {
				}
			} else {
				// Example with lineLength 8 on "HELLO WORLD AGAIN": end moves to 8, backs to the
				// space at 5 and becomes 6, so "HELLO " is drawn. The next line runs from 6 to 12,
				// giving "WORLD ", and the last takes the remaining "AGAIN".
				if((end += lineLength) + 1 < length
						&& (text.charAt(end + 1) == '!' || text.charAt(end + 1) == '?')) {
					int back;
					for(back = end - 1; text.charAt(back) != ' '; back--) {
					}
					end = back;
				}
				if(end < length) {
					if((text.charAt(end) == '!' || text.charAt(end) == '?') && end + 1 < length) {
						end++;
					}
					// Back up to the last space so a word is not split. The space is then kept on
					// the current line.
					for(; end > start && text.charAt(end) != ' '; end--) {
					}
					if(end > start) {
						end++;
					}
				} else {
					end = length;
				}
			}
			// Lines below the screen stop the loop early, leaving textNextIndex as it was before
			// the call.
			if(y > 416) {
				return false;
			}
			// Lines with y of 0 or less are skipped but still consume text, which lets callers
			// scroll long text upward.
			if(y > 0) {
				drawTextLine(text, start, end, x, y, anchor);
			}
			if(end == length) {
				textNextIndex = -1;
				if(y < 0) {
					return true;
				}
				return false;
			}
			y += 25;
			// Skip the '|' separator so it is not shown at the start of the next line.
			if(splitOnBars) {
				end++;
			}
			start = end;
		}
		textNextIndex = start;
		if(y < 0) {
			return true;
		}
		return false;
	}

	static final int countWrappedLines(String text, int start, int lineLength, boolean splitOnBars) {
		// Counts lines with the same cutting rules as drawWrappedText except the '!'/'?'
		// adjustment. Callers use it to centre text vertically, as (416 - lines * 25) / 2.
		int end = start;
		int length = text.length();
		int count = 0;
		while(true) {
			if(splitOnBars) {
				for(; end < length && text.charAt(end) != '|'; end++) {
				}
			} else if((end += lineLength) < length) {
				for(; end > start && text.charAt(end) != ' '; end--) {
				}
				if(end > start) {
					end++;
				}
			} else {
				end = length;
			}
			count++;
			if(end == length) {
				return count;
			}
			if(splitOnBars) {
				end++;
			}
			start = end;
		}
	}

	static final void drawTextLine(String text, int start, int end, int x, int y, int anchor) {
		// Two passes: the first turns characters into frame indexes and sums their widths for
		// alignment, the second draws them left to right from the aligned x.
		int drawX = x;
		int width = 0;
		for(int i = start; i < end; i++) {
			char ch;
			int glyph;
			// Letters and digits are found by offset from their run in GLYPH_ORDER. Other
			// characters are searched, and unknown ones become glyph 0, a space.
			if((ch = text.charAt(i)) >= 'a' && ch <= 'z') {
				glyph = ch - 'a' + lowerGlyphBase;
			} else if(ch >= 'A' && ch <= 'Z') {
				glyph = ch - 'A' + upperGlyphBase;
			} else if(ch >= '0' && ch <= '9') {
				glyph = ch - '0' + digitGlyphBase;
			} else {
				glyph = GLYPH_ORDER.indexOf(ch);
			}
			if(glyph < 0) {
				glyph = 0;
			}
			// The variant chooses which copy of the glyph order in the font sheet is used.
			glyphIndexes[i - start] = (short) (glyph + textVariant * glyphCharCount);
			// Left-anchored text (anchor 4) needs no width, so only right (8) and centred (1) text
			// measure it.
			if(glyph >= 0 && anchor != 4) {
				// frameSizes holds width and height pairs per frame, so the width of frame f is at
				// f * 2.
				width += fontSheet.frameSizes[(glyph + textVariant * glyphCharCount) * 2];
				// Variants above 0 add one pixel between glyphs, so measuring and drawing both add
				// it.
				if(textVariant > 0) {
					width++;
				}
			}
		}
		if(anchor == 8) {
			drawX = x - width;
		} else if(anchor == 1) {
			drawX = x - width / 2;
		}
		for(int i = start; i < end; i++) {
			short frame;
			// Frame indexes at multiples of glyphCharCount are the space of each variant and are
			// not drawn but still advance x.
			if((frame = glyphIndexes[i - start]) % glyphCharCount != 0) {
				fontSheet.drawFrame(currentGraphics, frame, drawX, y, 0, Graphics.BOTTOM | Graphics.LEFT);
			}
			if(frame >= 0) {
				drawX += fontSheet.frameSizes[frame << 1];
				if(textVariant > 0) {
					drawX++;
				}
			}
		}
	}

	/**
	 * Lays out a vertically centred list with 25 px rows. Item 68 uses palette 1. Until
	 * moreGamesSeen, it and every later item move down one row, leaving space for the pulse icon
	 * drawn above it.
	 */
	static final void drawMenuItems(int[] items) {
		// Example for 8 items: the first row's baseline is (416 - 200) / 2 + 25 = 133, and each
		// row adds 25.
		int pulseY = 0;
		int shift = 0;
		int length = items.length;
		currentGraphics.setClip(0, 0, 352, 416);
		for(int i = 0; i < length; i++) {
			if(items[i] == 68 && !moreGamesSeen) {
				shift = 1;
			}
			int y;
			if(shift != 0) {
				y = (416 - length * 25) / 2 + (i + 2) * 25;
			} else {
				y = (416 - length * 25) / 2 + (i + 1) * 25;
			}
			String label = strings[items[i]];
			// Only the sound menu appends the on or off word to its two labels.
			if(items == soundMenuItems) {
				if(i == 0) {
					label = label + " " + strings[soundOn ? 22 : 24];
				} else if(i == 1) {
					label = label + " " + strings[musicOn ? 22 : 24];
				}
			}
			int palette;
			if(items[i] == 68) {
				palette = 1;
			} else {
				palette = 0;
			}
			int bar;
			// A label containing '|' has two halves. If the highlighted form would wrap at 23
			// characters it shows each half for 500 ms in turn, otherwise the bar becomes a space.
			if((bar = label.indexOf('|')) > 0) {
				if(countWrappedLines("~ " + label + " $", 0, 23, false) > 1) {
					if(System.currentTimeMillis() % 1000L < 500L) {
						label = label.substring(0, bar);
					} else {
						label = label.substring(bar + 1, label.length());
					}
				} else {
					label = label.replace('|', ' ');
				}
			}
			// The selected row is wrapped in the '~' and '$' glyphs as its marker.
			if(menuCursor == i) {
				label = "~ " + label + " $";
			}
			drawWrappedText(label, 0, 176, y, 1, 1, 36, false, 0, palette);
			if(items[i] == 68) {
				// The icon is placed 44 px above item 68's baseline, in the row the shift leaves
				// free.
				pulseY = y - 19 - 25;
			}
		}
		if(items == mainMenuItems || items == mainMenuItemsNoLevelSelect) {
			drawPulse(153, pulseY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The first string is drawn right-aligned at the bottom-right corner and the second
	 * left-aligned at the bottom-left, both at y 416 in font variant 1.
	 */
	final void drawFooterLabels(String left, String right) {
		drawWrappedText(right, 0, 3, 416, 4, 1, 36, false, 1, 0);
		drawWrappedText(left, 0, 349, 416, 8, 1, 36, false, 1, 0);
	}

	final void drawMenuCursorLabel(int[] items) {
		// Used by the pause screen: draws the letterbox backdrop and only the selected item,
		// framed by '$' and '~', near the bottom.
		drawBackdrop();
		toggleTick = 2 - toggleTick;
		String label = strings[items[menuCursor]];
		if(items[menuCursor] == 7) {
			label = label + " " + strings[soundOn ? 22 : 24];
		}
		if(items[menuCursor] == 8) {
			label = label + " " + strings[musicOn ? 22 : 24];
		}
		drawWrappedText("$ " + label + " ~", 0, 176, 401, 1, 1, 23, false, 0, 0);
	}

	/**
	 * Mask 5 (up or left) moves the cursor back and mask 10 (down or right) forward, wrapping at
	 * both ends. It returns whether the cursor moved.
	 */
	final boolean moveMenuCursor(int menuLen) {
		if(isPressed(5)) {
			menuCursor--;
			if(menuCursor < 0) {
				menuCursor = menuLen - 1;
			}
			return true;
		}
		if(isPressed(10)) {
			menuCursor++;
			if(menuCursor >= menuLen) {
				menuCursor = 0;
			}
			return true;
		}
		return false;
	}

	final void applyMenuAction(int action) {
		// 24576 is fire (16384) or the left soft key (8192), the confirm keys used by every menu.
		if(isPressed(24576)) {
			// changeScreen resets stateFrame to 0, so this -1 only lasts for options that stay on
			// the same screen, making their next frame count as 0.
			stateFrame = -1;
			switch(action) {
			// New game: starts at level 0 through the difficulty screen, which returns to the main
			// menu (nextScreen 7) if cancelled.
			case 0:
				levelIndex = 0;
				changeScreen(21);
				menuCursor = difficulty;
				nextScreen = 7;
				break;
			case 1:
				changeScreen(8);
				menuCursor = lastLevel;
				break;
			case 2:
				// Versus always plays the last level and goes straight to the loading screen.
				levelIndex = levelCount - 1;
				menuCursor = 0;
				versusMode = true;
				changeScreen(9);
				break;
			case 3:
				changeScreen(18);
				break;
			case 4:
				changeScreen(6);
				break;
			case 5:
				changeScreen(22);
				break;
			// Asks for exit confirmation on screen 3 rather than exiting at once.
			case 6:
				System.gc();
				changeScreen(3);
				break;
			case 7:
				soundOn = !soundOn;
				break;
			case 8:
				musicOn = !musicOn;
				break;
			case 9:
				// Resuming from pause forces a full HUD repaint, since the pause drawing covered
				// it.
				needsRedraw = true;
				changeScreen(10);
				break;
			case 10:
				changeScreen(27);
				break;
			case 11:
				promptOpen = true;
				changeScreen(12);
				break;
			// The first visit marks the "More games" pages seen and saves it, which also removes
			// the pulse icon and the row gap in drawMenuItems.
			case 68:
				if(!moreGamesSeen) {
					moreGamesSeen = true;
					saveProgress();
				}
				changeScreen(45);
				break;
			default:
				break;
			}
			// Every confirm, even one with no matching case, sends music command 3.
			sendMusicCommand(3);
		}
	}

	final void drawMessagePanel(int panel) {
		// Only panel 1 draws. Lines are revealed one per 4 frames: modes 1 and 2 cap blinkCounter
		// at 15 for up to 4 lines, mode 0 caps at 11 for up to 3 lines.
		if(panel == 1) {
			drawFooterLabels(strings[18], strings[25]);
			if(messageText != null) {
				blinkCounter++;
				if(messageMode == 1) {
					if(blinkCounter >= 16) {
						blinkCounter = 15;
					}
					drawWrappedText(messageText, textStartIndex, 81, 53, 4, blinkCounter / 4 + 1, 21, false, 0, 0);
					drawStripes(16, 15);
					drawStripes(140, 15);
					drawStripes(263, -15);
					drawStripes(387, -15);
					return;
				}
				if(messageMode == 2) {
					if(blinkCounter >= 16) {
						blinkCounter = 15;
					}
					drawWrappedText(messageText, textStartIndex, 12, 300, 4, blinkCounter / 4 + 1, 21, false, 0, 0);
					drawStripes(16, 15);
					drawStripes(140, 15);
					drawStripes(263, -15);
					drawStripes(387, -15);
					return;
				}
				// Mode 0 frames the picture with stripes just above and below it and puts the text
				// beneath.
				if(messageMode == 0) {
					currentGraphics.setClip(0, 0, 352, 416);
					drawStripes(33, 0);
					drawStripes(34 + hintImage.getHeight(), 0);
					currentGraphics.drawImage(hintImage, 176, 34, Graphics.TOP | Graphics.HCENTER);
					if(blinkCounter >= 12) {
						blinkCounter = 11;
					}
					drawWrappedText(messageText, textStartIndex, 176, 341, 1, blinkCounter / 4 + 1, 23, false, 0, 0);
				}
			}
		}
	}

	final void startGameThread() {
		// The thread started here drives the whole game through run, repainting about every 80 ms.
		setFullScreenMode(false);
		loadProgress = 0;
		new Thread(this).start();
	}

	final void requestExit() {
		// First call: let run's loop end. The loop then calls this again, and that second call
		// destroys the application.
		if(!exitRequested) {
			exitRequested = true;
			return;
		}
		AppHost.instance.notifyDestroyed();
	}

	protected final void hideNotify() {
		// Input is cleared so keys held while hidden are not seen as pressed on return, and the
		// pause start is recorded so showNotify can discount the hidden time.
		paused = true;
		resetInputState();
		pauseStartMillis = System.currentTimeMillis();
		stopTrack(currentTrack);
		System.gc();
	}

	protected final void showNotify() {
		paused = false;
		needsRedraw = true;
		// Moving the session start forward by the hidden time keeps results from counting it.
		playMillis += System.currentTimeMillis() - pauseStartMillis;
		stopTrack(currentTrack);
		// The menu and press-any-key screens ask for their music again.
		if(screenId == 7 || screenId == 26) {
			sendMusicCommand(2);
		}
		// inCutscene is true only during a scripted block. Outside one, play resumes in the pause
		// menu.
		if(screenId == 10 && !inCutscene) {
			changeScreen(11);
		}
		resetInputState();
		System.gc();
	}

	public final void run() {
		// Each pass repaints synchronously through serviceRepaints, stops a track whose duration
		// has passed, and then waits until 80 ms have passed since the pass began.
		long frameStart = System.currentTimeMillis();
		while(!exitRequested) {
			if(!paused) {
				repaint();
				serviceRepaints();
				if((soundOn || musicOn) && currentTrack != -1) {
					try {
						// A track stops once trackTimes[current][1] milliseconds have passed since
						// it began.
						if(System.currentTimeMillis() - trackStartMillis >= trackTimes[currentTrack][1]) {
							MusicPlayer.player.stop();
							currentTrack = -1;
						}
					} catch(Exception e) {
					}
				}
				// Collect garbage when less than 50 KB (51200 bytes) is free.
				if(Runtime.getRuntime().freeMemory() < 51200L) {
					System.gc();
				}
			}
			// On the loading screen the start time is moved 75 ms back, so the wait below lasts
			// only about 5 ms and loading steps run faster.
			if(screenId == 9) {
				frameStart = System.currentTimeMillis() + 5L - 80L;
			}
			// Frame pacing at 80 ms
			while(System.currentTimeMillis() - frameStart < 80L && System.currentTimeMillis() >= frameStart) {
				Thread.yield();
			}
			frameStart = System.currentTimeMillis();
		}
		requestExit();
	}

	protected final void paint(Graphics g) {
		if(painting) {
			return;
		}
		painting = true;
		currentGraphics = g;
		// Input is read once per paint, so every screen sees one consistent key snapshot per
		// frame.
		stateFrame++;
		pollKeys();
		try {
			switch(screenId) {
			case 0: {
				// Boot sequence: frames 1 to 19 show the logo, 20 to 39 strings[28], 40 to 74 a
				// second logo, 75 to 94 strings[29] while the menu backgrounds are built, then a
				// sound on or off prompt. loadTick advances one step per frame throughout.
				fillBand(g, 0, 0, 416);
				if(loadProgress < 100) {
					loadProgress = loadTick();
				}
				if(stateFrame < 20) {
					if(stateFrame == 1) {
						// The logo is drawn once into the world buffer, and later frames copy the
						// buffer, so the image can be dropped immediately.
						logoImage = Image.createImage("/logo.png");
						fillBand(worldGraphics, 0, 0, 416);
						worldGraphics.drawImage(logoImage, 176, 208, Graphics.HCENTER | Graphics.VCENTER);
						logoImage = null;
					}
					g.drawImage(worldImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					break;
				}
				if(stateFrame < 40) {
					int lines = countWrappedLines(strings[28], 0, 36, true);
					drawWrappedText(strings[28], 0, 176, (416 - lines * 25) / 2 + 2, 1, 20, 36, true, 1, 0);
					break;
				}
				if(stateFrame < 75) {
					if(stateFrame == 40) {
						Image logo = Image.createImage("/ubi.png");
						fillBand(worldGraphics, 0, 0, 416);
						worldGraphics.drawImage(logo, 176, 208, Graphics.HCENTER | Graphics.VCENTER);
					}
					g.drawImage(worldImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					break;
				}
				if(stateFrame < 95) {
					if(stateFrame == 75) {
						// Builds the menu background at frame 75 and the title image into the
						// world buffer at frame 76, one per frame.
						loadSplashScreens(1);
					} else if(stateFrame == 76) {
						loadSplashScreens(0);
					}
					int lines = countWrappedLines(strings[29], 0, 23, true);
					drawWrappedText(strings[29], 0, 176, (416 - lines * 25) / 2, 1, 20, 23, true, 1, 0);
					break;
				}
				loadProgress = 0;
				drawWrappedText(strings[30], 0, 176, 208, 1, 20, 23, false, 0, 0);
				drawFooterLabels(strings[24], strings[22]);
				// Confirm turns sound and music on, the right soft key (4096) turns both off, and
				// either goes to the press-any-key screen.
				if(isPressed(24576)) {
					soundOn = true;
					musicOn = true;
					changeScreen(26);
					preloadFrames(200);
					break;
				}
				if(isPressed(4096)) {
					soundOn = false;
					musicOn = false;
					changeScreen(26);
					preloadFrames(200);
				}
				break;
			}
			case 1:
				// Screen 1 runs for one frame: it loads strings, the font, links and music, then
				// starts the boot sequence.
				loadInitialAssets();
				startMusic();
				changeScreen(0);
				stateFrame = 0;
				break;
			case 3:
				// Exit confirmation: drawn over the menu background when it came from the main
				// menu, otherwise over the frozen game. The left soft key exits and the right
				// returns to nextScreen.
				if(nextScreen == 7) {
					g.setClip(0, 0, 352, 416);
					g.clipRect(0, 0, 352, 416);
					g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
					drawWrappedText(strings[33], 0, 176, 208, 1, 1, 36, false, 1, 0);
				} else {
					g.translate(0, hudOffsetY);
					drawObjects(g);
					g.translate(0, -hudOffsetY);
					drawHud(g);
					drawBackdrop();
					drawWrappedText(strings[33], 0, 176, 404, 1, 1, 36, false, 1, 0);
				}
				drawFooterLabels(strings[24], strings[22]);
				if(isPressed(8192)) {
					requestExit();
					break;
				}
				if(isPressed(4096)) {
					menuCursor = 0;
					changeScreen(nextScreen);
				}
				break;
			case 6: {
				// Scrolling text at 2 px per frame, restarting from the bottom once its last line
				// has passed the top. Bands at the top and bottom keep the footer readable.
				fillBand(g, 0, 0, 416);
				int lines = countWrappedLines(strings[31], 0, 23, true);
				drawWrappedText(strings[31], 0, 176, 416 - stateFrame * 2, 1, lines, 23, true, 1, 0);
				if(stateFrame * 2 - 416 >= lines * 25) {
					stateFrame = 0;
				}
				fillBand(g, 0, 0, 25);
				fillBand(g, 0, 391, 25);
				drawFooterLabels(strings[21], strings[18]);
				// 20480 is fire (16384) or the right soft key (4096).
				if(isPressed(20480)) {
					changeScreen(7);
				}
				break;
			}
			case 7: {
				// Rebuilds the menu background if level loading dropped it.
				if(stateFrame == 1) {
					sendMusicCommand(2);
					if(backBuffer == null) {
						loadSplashScreens(1);
					}
				}
				inCutscene = false;
				// After the fourth correct key in a row, showAllLevels flips. A different new key
				// starts the sequence over.
				if(isPressed(cheatKeys[cheatStep])) {
					// cheatStep is compared before it increments, so the flip happens on the
					// fourth matching key.
					if(cheatStep++ >= 3) {
						showAllLevels = !showAllLevels;
						cheatStep = 0;
					}
				} else if(isAnyKeyDown()) {
					cheatStep = 0;
				}
				g.setClip(0, 0, 352, 416);
				g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				// Level select appears once a second level is unlocked.
				int[] menu = highestUnlocked > 1 ? mainMenuItems : mainMenuItemsNoLevelSelect;
				if(showAllLevels) {
					menu = mainMenuItems;
				}
				drawMenuItems(menu);
				moveMenuCursor(menu.length);
				applyMenuAction(menu[menuCursor]);
				drawFooterLabels(strings[18], strings[19]);
				// Keeps nextScreen pointing at the main menu so the exit and help screens return
				// here.
				nextScreen = 7;
				break;
			}
			case 8: {
				g.setClip(0, 0, 352, 416);
				g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				// The saved unlock count is capped at 7 entries.
				if(highestUnlocked > 7) {
					highestUnlocked = 7;
					saveProgress();
				}
				int count = highestUnlocked;
				if(showAllLevels) {
					// With the cheat on, every level except the versus level is listed.
					count = levelCount - 1;
				}
				for(int i = 0; i < count; i++) {
					int y = (416 - count * 25) / 2 + (i + 2) * 25;
					if(menuCursor == i) {
						drawWrappedText("~ " + strings[44] + " " + (i + 1) + " $", 0, 176, y, 1, 1, 23, true, 0, 0);
					} else {
						drawWrappedText(strings[44] + " " + (i + 1), 0, 176, y, 1, 1, 23, true, 0, 0);
					}
				}
				drawFooterLabels(strings[21], strings[19]);
				moveMenuCursor(count);
				if(isPressed(24576)) {
					levelIndex = menuCursor;
					changeScreen(21);
					menuCursor = difficulty;
					nextScreen = 8;
					versusMode = false;
					break;
				}
				if(isPressed(4096)) {
					menuCursor = 0;
					changeScreen(7);
				}
				break;
			}
			case 9: {
				// Loads one step of the level per frame until it reports 100, then resets the
				// level to its initial state, starts it and begins play.
				if(loadStep(levelIndex) >= 100) {
					loadProgress = 0;
					restoreLevel(1);
					startLevel();
					initHud();
					resetInputState();
					sendMusicCommand(1);
					changeScreen(10);
					break;
				}
				Sprite loadingSprite = animations[typeResources[20]];
				fillBand(g, 0, 0, 416);
				// The loading animation cycles the four frame images of resource
				// typeResources[20], one per frame.
				loadingSprite.image = frameImages[typeResources[20]][stateFrame % 4];
				Sprite2.drawIcon(g, Sprite2.loadingIcons[stateFrame % 4], 176, 208);
				loadingSprite.drawParts(0, 176, 289, false);
				drawWrappedText(strings[32], 0, 176, 217, 1, 1, 23, false, 0, 0);
				g.setClip(0, 0, 352, 416);
				g.setColor(0x555555);
				g.fillRect(0, 375, 352, 2);
				g.setColor(0xffffff);
				// Progress bar: 352 * loadProgress / 100 px of white over a grey track, for
				// example 176 px at 50.
				g.fillRect(0, 375, 352 * loadProgress / 100, 2);
				break;
			}
			case 10: {
				// Captured before stepGame, which can end the block during this frame.
				boolean inBlock = activeBlock >= 0;
				stepGame();
				g.translate(0, hudOffsetY);
				drawObjects(g);
				if(versusMode) {
					// Versus score line: beaten, coin and chain counts added together.
					int total = versusBeaten + versusCoins + versusChains;
					drawWrappedText(strings[43] + " " + total, 0, 349, 22, 8, 1, 23, false, 0, 0);
				}
				g.translate(0, -hudOffsetY);
				// Once the message that darkened the top band is gone, the HUD must be repainted
				// over it.
				if(overlayDrawn && messageText == null) {
					overlayDrawn = false;
					needsRedraw = true;
				}
				drawHud(g);
				g.setClip(0, 0, 352, 416);
				g.setColor(0);
				// Feedback banner wipe: a 117 px black bar on its first frame, 234 px on the next,
				// then the full width with the message for the remaining frames.
				if(feedbackTicks > 0) {
					if(feedbackTicks >= 20) {
						g.fillRect(0, hudOffsetY, 117, 25);
					} else if(feedbackTicks >= 19) {
						g.fillRect(0, hudOffsetY, 234, 25);
					} else {
						g.fillRect(0, hudOffsetY, 352, 25);
						drawWrappedText(strings[pendingFeedback], 0, 176, 25 + hudOffsetY, 1, 1, 36, false, 0, 0);
					}
					feedbackTicks--;
				}
				// Draws the '#' glyph at the bottom-left corner.
				drawWrappedText("#", 0, 3, 413, 4, 1, 23, false, 0, 0);
				if(inCutscene) {
					drawBackdrop();
				}
				if(messageText != null) {
					// On difficulty 2, overlay messages are neither darkened nor shown.
					if(messageOverlay && difficulty != 2) {
						fillBand(currentGraphics, 0, 0, 100);
						overlayDrawn = true;
					}
					if(!messageOverlay || difficulty != 2) {
						// Messages are centred in the first five 25 px rows: with 2 lines the top
						// line's baseline is 6 + 25 * 3 / 2 = 43.
						int lines = countWrappedLines(messageText, textStartIndex, 36, false);
						drawWrappedText(messageText, textStartIndex, 176, 6 + 25 * (5 - lines) / 2, 1, lines, 36,
								false, 1, 0);
						// During a block, the right soft key steps the game until the current
						// message is gone.
						if(inBlock && isPressed(4096)) {
							while(messageText != null) {
								stepGame();
							}
						}
					}
				}
				// When the goal object's value 0x400a is 0, the block can be skipped with confirm,
				// which steps until the block ends.
				if(goalSprite != null && goalSprite.getValue((short) 0x400a) == 0 && inBlock) {
					drawFooterLabels(strings[messageText == null ? 18 : 25], strings[27]);
					if(isPressed(24576)) {
						runUntilIdle();
					}
				}
				// Pause with the left soft key, but not during a scripted block.
				if(isPressed(8192) && !inBlock) {
					changeScreen(11);
					break;
				}
				// levelIndex is raised only to update the unlock count and save, then put back, so
				// the results screen scores the level just finished.
				if(pendingAdvance) {
					unloadLevel();
					pendingAdvance = false;
					levelIndex++;
					if(levelIndex < levelCount - 1) {
						lastLevel = levelIndex;
						if(highestUnlocked < levelIndex + 1) {
							highestUnlocked = levelIndex + 1;
						}
						saveProgress();
					}
					levelIndex--;
					changeScreen(19);
				}
				break;
			}
			case 11: {
				// Pause menu over the frozen game. nextScreen 11 brings help and exit confirmation
				// back here.
				g.translate(0, hudOffsetY);
				drawObjects(g);
				g.translate(0, -hudOffsetY);
				drawHud(g);
				if(inCutscene) {
					drawBackdrop();
				}
				drawMenuCursorLabel(pauseMenuItems);
				drawFooterLabels(strings[18], strings[19]);
				moveMenuCursor(pauseMenuItems.length);
				applyMenuAction(pauseMenuItems[menuCursor]);
				nextScreen = 11;
				break;
			}
			case 12:
				// Restart prompt: the left soft key clears promptOpen so the next frame restarts
				// the level from its initial state, the right soft key returns to the pause menu.
				if(promptOpen) {
					g.translate(0, hudOffsetY);
					drawObjects(g);
					g.translate(0, -hudOffsetY);
					drawHud(g);
					drawBackdrop();
					drawWrappedText(strings[12], 0, 176, 404, 1, 1, 36, false, 1, 0);
					drawFooterLabels(strings[24], strings[22]);
					if(isPressed(8192)) {
						promptOpen = false;
						break;
					}
					if(isPressed(4096)) {
						promptOpen = false;
						changeScreen(11);
					}
					break;
				}
				restoreLevel(1);
				startLevel();
				initHud();
				resetInputState();
				sendMusicCommand(1);
				changeScreen(10);
				break;
			case 15:
				// Level intro: the world stays black for 5 frames, then the hero shows with
				// sparkles. Any key skips the intro, and after frame 20 play starts on its own.
				if(stateFrame < 6) {
					worldReady = false;
				} else {
					PlayerState.effect.setFlags(0x40000100);
					if(isAnyKeyDown()) {
						worldReady = true;
						setRoundTransition(false);
						changeScreen(10);
						hero.skipIntro();
					} else if(stateFrame > 20) {
						worldReady = true;
						changeScreen(10);
						break;
					}
				}
				g.translate(0, hudOffsetY);
				drawObjects(currentGraphics);
				// Sparkles centre on the hero's screen position, vertically between two of its
				// values. Positions keep 8 fractional bits, hence the shift by 8.
				drawSparkles(g, (hero.posX >> 8) - cameraX, (hero.posY >> 8) - cameraY
						+ (hero.getValue((short) 0x201d) + hero.getValue((short) 0x201f)) / 2);
				g.translate(0, -hudOffsetY);
				drawHud(g);
				break;
			case 16:
				fillBand(g, 0, 0, 416);
				if(messageMode != 0) {
					drawCornerIcons(2);
				}
				drawMessagePanel(1);
				// Confirm shows the next page of a long text, else moves to the next script pair.
				if(isPressed(24576)) {
					if(textNextIndex > 0) {
						blinkCounter = 0;
						textStartIndex = textNextIndex;
					} else {
						messageIndex++;
						textStartIndex = 0;
						int pos = messageIndex * 2;
						// storyScript holds (mode, string index) byte pairs. Running past the last
						// pair moves on to the next level.
						if(messageIndex < storyScript.length / 2 && storyScript[pos] >= 0) {
							blinkCounter = 0;
							messageMode = storyScript[pos];
							byte nameIndex = storyScript[pos + 1];
							// Strings are looked up only if loaded and the index is in range.
							// Otherwise the previous text stays.
							if(levelStrings != null && nameIndex < levelStrings.length) {
								messageText = levelStrings[nameIndex];
							}
						} else if(messageIndex >= storyScript.length / 2) {
							blinkCounter = 0;
							advanceLevel();
						}
					}
				}
				break;
			case 17: {
				// A level without a story goes straight to the next level.
				if(storyIndex < 0) {
					advanceLevel();
					break;
				}
				// Loads the story one step per frame, then shows its first page.
				if(loadStoryStep(storyIndex) >= 100) {
					loadProgress = 0;
					loadMessageImage();
					changeScreen(16);
					break;
				}
				fillBand(g, 0, 0, 416);
				g.setColor(0x555555);
				g.drawLine(0, 375, 352, 375);
				g.setColor(0xffffff);
				g.drawLine(0, 375, 352 * loadProgress / 100, 375);
				break;
			}
			case 18: {
				g.setClip(0, 0, 352, 416);
				g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				// The sound screen toggles its switches directly, since its items 7 and 8 share
				// action codes with the pause menu.
				drawMenuItems(soundMenuItems);
				drawFooterLabels(strings[21], strings[26]);
				moveMenuCursor(soundMenuItems.length);
				if(isPressed(24576)) {
					if(menuCursor == 0) {
						soundOn = !soundOn;
					} else if(menuCursor == 1) {
						musicOn = !musicOn;
					}
					sendMusicCommand(3);
					break;
				}
				if(isPressed(4096)) {
					changeScreen(7);
				}
				break;
			}
			case 19: {
				// After versus results: the right soft key goes to the main menu, the left soft
				// key starts another versus round.
				if(promptOpen && versusMode) {
					fillBand(g, 0, 0, 416);
					drawWrappedText(strings[37], 0, 176, 208, 1, 1, 36, false, 1, 0);
					drawFooterLabels(strings[24], strings[22]);
					if(isPressed(4096)) {
						changeScreen(7);
						promptOpen = false;
						break;
					}
					if(isPressed(8192)) {
						levelIndex = levelCount - 1;
						versusMode = true;
						changeScreen(9);
						promptOpen = false;
					}
					break;
				}
				if(stateFrame == 1) {
					loadSplashScreens(1);
				}
				g.setClip(0, 0, 352, 416);
				g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				int titleIdx;
				int revealFrames;
				int rows;
				int specialRow;
				int[] values;
				int[] weights;
				// Story results show 6 rows with time in row 5, and versus shows 4 rows with time
				// in row 3.
				if(versusMode) {
					titleIdx = 54;
					revealFrames = 20;
					rows = 4;
					specialRow = 3;
					values = resultValues;
					weights = resultWeights;
				} else {
					titleIdx = 46;
					revealFrames = 28;
					rows = 6;
					specialRow = 5;
					values = roundScores;
					weights = scoreWeights;
				}
				drawWrappedText(strings[titleIdx], 0, 176, 138, 1, 1, 36, false, 1, 0);
				// Rows appear one every 4 frames until revealFrames, after which all rows are
				// shown.
				for(int i = 0; i < (stateFrame >= revealFrames ? rows : stateFrame / 4); i++) {
					drawWrappedText(strings[titleIdx + 1 + i], 0, 17, 185 + i * 19, 4, 1, 36, false, 1, 0);
					String valueText;
					if(i == specialRow) {
						// Seconds shown as h:mm:ss: 3725 s gives 1 hour, 125 s left, 2 minutes and
						// 5 seconds, shown as "1:02:05".
						int total = values[i];
						int hrs = total / 3600;
						int rest = total - hrs * 3600;
						String text = hrs + ":";
						int mins = rest / 60;
						int secs = rest - mins * 60;
						if(mins < 10) {
							text = text + "0";
						}
						String withMinutes = text + mins + ":";
						if(secs < 10) {
							withMinutes = withMinutes + "0";
						}
						valueText = withMinutes + secs;
					} else {
						valueText = values[i] + "";
					}
					drawWrappedText(valueText, 0, 264, 185 + i * 19, 8, 1, 23, false, 1, 0);
					String pointsText;
					// Story time scores the bonus from timeBonusFor, not seconds times a weight.
					if(i == specialRow && !versusMode) {
						pointsText = timeBonusFor(values[i]) + "";
					} else {
						pointsText = values[i] * weights[i] + "";
					}
					drawWrappedText(pointsText, 0, 334, 185 + i * 19, 8, 1, 36, false, 1, 0);
				}
				if(stateFrame > revealFrames) {
					drawWrappedText(strings[53], 0, 17, 374, 4, 1, 36, false, 1, 0);
					// values[rows] is the total computed in changeScreen when this screen was
					// entered.
					drawWrappedText(values[rows] + "", 0, 334, 374, 8, 1, 36, false, 1, 0);
					g.setColor(0);
					g.fillRect(0, 382, 352, 34);
					// The prompt blinks, shown during the second half of each 8-frame cycle.
					if(stateFrame % 8 >= 4) {
						drawWrappedText(strings[41], 0, 176, 413, 1, 3, 45, false, 1, 0);
					}
					if(isAnyKeyDown()) {
						if(versusMode) {
							promptOpen = true;
						} else {
							changeScreen(17);
						}
					}
				}
				break;
			}
			case 21: {
				g.setClip(0, 0, 352, 416);
				g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawMenuItems(difficultyItems);
				drawFooterLabels(strings[21], strings[19]);
				moveMenuCursor(difficultyItems.length);
				if(isPressed(24576)) {
					// The cursor row is stored as the difficulty and saved right away.
					difficulty = menuCursor;
					menuCursor = 0;
					changeScreen(9);
					versusMode = false;
					saveProgress();
					break;
				}
				if(isPressed(4096)) {
					changeScreen(nextScreen);
					// Going back to level select puts the cursor on the level that was chosen.
					menuCursor = nextScreen == 7 ? 0 : levelIndex;
				}
				break;
			}
			case 22: {
				fillBand(g, 0, 0, 416);
				drawCornerIcons(1);
				switch(menuPage) {
				case 0:
					drawWrappedText(strings[59], 0, 176, 25, 1, 14, 36, true, 1, 0);
					break;
				case 1:
					drawWrappedText(strings[60], 0, 176, 25, 1, 14, 36, true, 1, 0);
					break;
				case 2:
					drawWrappedText(strings[61], 0, 176, 25, 1, 14, 36, true, 1, 0);
					break;
				default:
					break;
				}
				drawWrappedText("$   " + (menuPage + 1) + " / 3" + "   ~", 0, 176, 415, 1, 1, 23, false, 1, 0);
				drawFooterLabels(strings[21], strings[18]);
				if(isPressed(4096)) {
					changeScreen(nextScreen);
					break;
				}
				if(isPressed(4)) {
					// Adding 2 modulo 3 steps back one page: from page 0 it goes to page 2.
					menuPage = (menuPage + 2) % 3;
					break;
				}
				if(isPressed(8)) {
					menuPage = (menuPage + 1) % 3;
				}
				break;
			}
			case 24: {
				// Continue screen, shown after the hero is defeated.
				Sprite2.continueFlag = 1;
				fillBand(g, 0, 0, 416);
				drawWrappedText(strings[35], 0, 176, 50, 1, 6, 23, false, 0, 0);
				// On difficulty 1 a different string warns when this continue will restart the
				// level. The count line shows continues left as 3 - continueCount.
				drawWrappedText(strings[difficulty == 1 && continueCount + 1 >= 4 ? 40 : 38], 0, 176, 258, 1, 20, 23,
						false, 0, 0);
				if(difficulty != 0 && 4 - continueCount - 1 > 0) {
					drawWrappedText(strings[39] + " - " + (4 - continueCount - 1), 0, 176, 391, 1, 20, 23, false, 0,
							0);
				}
				drawFooterLabels(strings[24], strings[22]);
				if(isPressed(24576)) {
					resetInputState();
					// Counted before the check below, so difficulty 1 restarts on the fourth
					// continue.
					continueCount++;
					// On difficulty 1, the fourth continue restarts the level from its initial state.
					// Otherwise play resumes from the last checkpoint.
					if(difficulty == 1 && continueCount >= 4) {
						continueCount = 0;
						restoreLevel(1);
					} else {
						restoreLevel(0);
					}
					startLevel();
					initHud();
					resetInputState();
					changeScreen(10);
					break;
				}
				if(isPressed(4096)) {
					unloadLevel();
					preloadFrames(200);
					changeScreen(7);
				}
				break;
			}
			case 26:
				if(stateFrame == 1) {
					sendMusicCommand(2);
				}
				g.setClip(0, 0, 352, 416);
				g.drawImage(worldImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				// Press-any-key prompt, blinking every 4 frames over the title image in the world
				// buffer.
				if(stateFrame % 8 >= 4) {
					drawWrappedText(strings[41], 0, 176, 341, 1, 3, 28, false, 0, 0);
				}
				if(isAnyKeyDown()) {
					changeScreen(7);
				}
				break;
			case 27: {
				g.translate(0, hudOffsetY);
				drawObjects(g);
				g.translate(0, -hudOffsetY);
				drawHud(g);
				drawBackdrop();
				drawWrappedText(strings[34], 0, 176, 404, 1, 1, 47, false, 1, 0);
				drawFooterLabels(strings[24], strings[22]);
				// Quit confirmation: the left soft key unloads the level and returns to the main
				// menu, the right soft key returns to the pause menu.
				if(isPressed(8192)) {
					unloadLevel();
					preloadFrames(200);
					changeScreen(7);
					break;
				}
				if(isPressed(4096)) {
					changeScreen(11);
				}
				break;
			}
			case 45:
				// Entering the promotion menu always starts on page 0.
				menuSelection = 0;
				changeScreen(46);
				drawIgpMenu();
				break;
			case 46:
				drawIgpMenu();
				break;
			default:
				break;
			}
		} catch(Exception e) {
			// Any failure in a screen handler is printed and the frame ends, so painting continues
			// next frame.
			e.printStackTrace();
		}
		// Cleared after the handler, including after a caught exception, so the next paint can
		// run.
		painting = false;
	}

	static final void loadMessageImage() {
		// Shows the story's first (mode, string) pair and restarts paging and the line reveal.
		messageMode = storyScript[0];
		if(levelStrings != null) {
			messageText = levelStrings[storyScript[1]];
		}
		blinkCounter = 0;
		messageIndex = 0;
		textStartIndex = 0;
		// Only mode 0 pages show a picture, chosen by level: levels 0, 2 and 4 have one.
		if(messageMode == 0) {
			try {
				if(levelIndex == 0) {
					hintImage = Image.createImage("/g1.png");
				} else if(levelIndex == 2) {
					hintImage = Image.createImage("/g2.png");
				} else if(levelIndex == 4) {
					hintImage = Image.createImage("/g3.png");
				}
				return;
			} catch(IOException e) {
				e.printStackTrace();
				return;
			}
		}
	}

	static final void drawBackdrop() {
		boolean drawTitle = false;
		boolean drawCaption = false;
		// Letterbox bars grow from 100 px (top) and 45 px (bottom) by up to 109 and 164 px as
		// visibility goes 0 to 8. At 4 they are 154 and 127 px, and at 8 the 209 + 209 px cover
		// the whole screen.
		if(letterboxDir == 1) {
			letterboxTicks--;
			if(letterboxTicks < 0) {
				letterboxTicks = 0;
				letterboxDir = 0;
			}
			showTitle = false;
		} else if(letterboxDir == -1) {
			letterboxTicks += 2;
			if(letterboxTicks > 8) {
				drawTitle = true;
			}
			// The caption under the title only shows on the final story level, after 32 ticks.
			if(letterboxTicks > 32 && levelIndex == levelCount - 2) {
				drawCaption = true;
			}
		} else {
			letterboxTicks = 0;
			showTitle = false;
		}
		int visibility = letterboxTicks > 8 ? 8 : letterboxTicks;
		int topHeight = 100 + visibility * 109 / 8;
		int bottomHeight = 45 + visibility * 164 / 8;
		currentGraphics.setClip(0, 0, 352, 416);
		currentGraphics.setColor(0);
		currentGraphics.fillRect(0, 0, 352, topHeight);
		currentGraphics.fillRect(0, 416 - bottomHeight, 352, bottomHeight);
		// Two grey edge lines soften the bars until they meet.
		if(visibility != 8) {
			currentGraphics.setColor(0x414141);
			currentGraphics.drawLine(0, topHeight, 352, topHeight);
			currentGraphics.drawLine(0, 416 - bottomHeight - 1, 352, 416 - bottomHeight - 1);
			currentGraphics.setColor(0x6a6a6a);
			currentGraphics.drawLine(0, topHeight + 1, 352, topHeight + 1);
			currentGraphics.drawLine(0, 416 - bottomHeight - 2, 352, 416 - bottomHeight - 2);
		}
		if(showTitle && drawTitle) {
			animations[typeResources[39]].drawParts(0, 176, 208, false);
			if(drawCaption) {
				drawWrappedText(strings[42], 0, 176, 265, 1, 1, 23, false, 0, 0);
			}
		}
	}

	public static final void fillBand(Graphics graphics, int color, int y, int height) {
		// The second argument is the fill colour, not an x coordinate: callers pass 0 for black.
		// The clip is left set to the band.
		graphics.setClip(0, y, 352, height);
		graphics.setColor(color);
		graphics.fillRect(0, y, 352, height);
	}

	static final void drawCornerIcons(int layout) {
		Sprite sprite = animations[typeResources[10]];
		if(layout == 1) {
			sprite.drawParts(3, 176, 0, false);
			sprite.drawParts(4, 176, 391, false);
			return;
		}
		sprite.drawParts(6, 12, 26, false);
		sprite.drawParts(7, 299, 302, false);
	}

	static final void loadSplashScreens(int kind) throws Exception {
		// Splash data is read through swapStream, so it is not LZMA-packed, unlike streams opened
		// with openStream.
		swapStream(new DataInputStream("".getClass().getResourceAsStream("/splash.gli")));
		SpriteFrameCache cache;
		(cache = new SpriteFrameCache()).slot = 1;
		cache.load();
		cache.buildFrames(0, -1);
		SpriteFrameCache.resetCache(1, -1);
		// kind selects the sheet palette: 1 for the menu background, 0 for the title image.
		cache.setPalette(kind);
		worldGraphics.setClip(0, 0, 352, 416);
		if(kind == 0) {
			// The 195 tiles form a 13 by 15 grid of 28 px cells, 364x420 px, covering the screen.
			// They are drawn in reverse order.
			for(int i = 194; i >= 0; i--) {
				cache.drawFrame(worldGraphics, i, i % 13 * 28, i / 13 * 28, 0, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			backBuffer = Image.createImage(352, 416);
			backBufferGraphics = backBuffer.getGraphics();
			for(int i = 194; i >= 0; i--) {
				cache.drawFrame(backBufferGraphics, i, i % 13 * 28, i / 13 * 28, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
		// The frame cache for slot 1 and the stream are released once the picture is built,
		// leaving only the finished image.
		SpriteFrameCache.resetCache(1, 0);
		openStream(null);
		System.gc();
	}

	static final void drawStripes(int y, int startX) {
		// Draws a 1 px line that brightens through colorRamp and fades back, 240 px long in total,
		// starting at startX.
		int x = startX;
		currentGraphics.setClip(0, 0, 352, 416);
		for(int i = 0; i < colorRamp.length; i++) {
			currentGraphics.setColor(colorRamp[i]);
			currentGraphics.drawLine(x, y, x + columnWidths[i] - 1, y);
			x += columnWidths[i];
		}
		for(int i = colorRamp.length - 1; i >= 0; i--) {
			currentGraphics.setColor(colorRamp[i]);
			currentGraphics.drawLine(x, y, x + columnWidths[i] - 1, y);
			x += columnWidths[i];
		}
	}

	static final void patchVersionString() {
		String version = AppHost.instance.getAppProperty("MIDlet-Version");
		String targetString = strings[31];
		// Inserts the MIDlet-Version property after the first space following the "|VERS" marker
		// in strings[31]. The original text from that space on follows the version.
		int start = targetString.indexOf("|VERS") + 1;
		int end = targetString.indexOf(' ', start);
		strings[31] = targetString.substring(0, end + 1) + version + targetString.substring(end);
	}

	static final void changeScreen(int screen) {
		// Pausing stops the current track, and leaving the main menu stops track 2.
		if(screen == 11) {
			stopTrack(currentTrack);
		}
		if(screenId == 7) {
			stopTrack(2);
		}
		stateFrame = 0;
		// The exit confirmation keeps menuCursor in both directions, so returning to a menu keeps
		// its selection.
		if(screen != 3 && screenId != 3) {
			menuCursor = 0;
		}
		// A pause requested from the continue screen is ignored, apart from the resets above.
		if(screenId == 24 && screen == 11) {
			return;
		}
		// Leaving the pause menu adds the pause length to the session start, so results skip
		// paused time.
		if(screenId == 11) {
			playMillis += System.currentTimeMillis() - pauseStartMillis;
		}
		if(screen == 11) {
			pauseStartMillis = System.currentTimeMillis();
		}
		// Versus has no continue screen: when play ends it goes to results and marks the round
		// done.
		if(versusMode && screen == 24) {
			screen = 19;
			pendingAdvance = true;
		}
		if(screen == 19) {
			if(versusMode) {
				resultValues[0] = versusBeaten;
				resultValues[1] = versusChains;
				resultValues[2] = PlayerState.coins;
				resultValues[3] = (int) ((System.currentTimeMillis() - playMillis) / 1000L);
				resultValues[4] = 0;
				// Versus total: enemies beaten * 10 + chains * 20 + coins * 10 + seconds * 1.
				for(int i = 0; i < 4; i++) {
					resultValues[4] += resultValues[i] * resultWeights[i];
				}
				// The last level's versus total goes to bestGlobal, any other to bestLocal. Either
				// is saved only when beaten.
				if(levelIndex == levelCount - 1) {
					if(bestGlobal < resultValues[4]) {
						bestGlobal = resultValues[4];
						saveProgress();
					}
				} else if(bestLocal < resultValues[4]) {
					bestLocal = resultValues[4];
					saveProgress();
				}
			} else {
				roundScores[0] = continueCount;
				// Health lost is the maximum health minus what remains.
				roundScores[1] = PlayerState.maxHealth - hero.health;
				roundScores[4] = PlayerState.coins;
				roundScores[5] = (int) ((System.currentTimeMillis() - playMillis) / 1000L);
				roundScores[6] = 0;
				// Example: 1 continue, 10 health lost, row 2 at 3, row 3 at 2 and 15 coins with a
				// fast time give -100 - 50 + 150 + 200 + 150 + 5000 = 5350.
				for(int i = 0; i < 6; i++) {
					if(i != 5) {
						roundScores[6] += roundScores[i] * scoreWeights[i];
					}
				}
				roundScores[6] += timeBonusFor(roundScores[5]);
				// A better level score raises totalBest by the improvement, keeping it equal to
				// the sum of levelBest.
				if(levelBest[levelIndex] < roundScores[6]) {
					totalBest += roundScores[6] - levelBest[levelIndex];
					levelBest[levelIndex] = roundScores[6];
					saveProgress();
				}
			}
		}
		screenId = screen;
		// Starting a story level records it as the last level and saves.
		if(screenId == 9 && !versusMode) {
			lastLevel = levelIndex;
			saveProgress();
		}
	}

	static final int timeBonusFor(int elapsed) {
		// Example: with fastTime 90 and slowTime 180, 60 s earns 5000, 120 s 3000 and 200 s 2000.
		if(elapsed < fastTime) {
			return 5000;
		}
		if(elapsed > slowTime) {
			return 2000;
		}
		return 3000;
	}

	static final boolean rectsIntersect(short[] first, short[] second) {
		// Rectangles are left, top, right, bottom. A rectangle with zero width never intersects,
		// and touching edges do not count as overlap.
		if(first[0] != first[2] && second[0] != second[2] && first[0] < second[2] && first[2] > second[0]
				&& first[1] < second[3] && first[3] > second[1]) {
			return true;
		}
		return false;
	}

	static final void rectUnion(short[] target, short[] other) {
		// Grows target to the bounding box of both rectangles.
		target[0] = target[0] < other[0] ? target[0] : other[0];
		target[1] = target[1] < other[1] ? target[1] : other[1];
		target[2] = target[2] > other[2] ? target[2] : other[2];
		target[3] = target[3] > other[3] ? target[3] : other[3];
	}

	static final void rectTranslate(short[] rect, int dx, int dy) {
		rect[0] += dx;
		rect[2] += dx;
		rect[1] += dy;
		rect[3] += dy;
	}

	static final boolean rectContainsPoint(short[] rect, int px, int py) {
		// Unlike rectsIntersect, edges are inclusive here.
		if(rect[0] <= px && rect[2] >= px && rect[1] <= py && rect[3] >= py) {
			return true;
		}
		return false;
	}

	static final int approxHypot(int dx, int dy) {
		// Approximates sqrt(dx² + dy²) as max + 3/8 of min. For dx = dy = 100 it gives 200 - 50 -
		// 25 + 12 = 137, against the exact 141.
		int adx = dx >= 0 ? dx : -dx;
		int ady = dy >= 0 ? dy : -dy;
		int min = adx > ady ? ady : adx;
		return adx + ady - (min >> 1) - (min >> 2) + (min >> 3);
	}

	static final boolean lineOfSightClear(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		int rawSteps;
		// Two samples per 28 px tile along the longer axis, at least one. Positions step in fixed
		// point with 8 fractional bits to avoid rounding drift.
		int steps = (rawSteps = Math.max(Math.abs(dx / 28), Math.abs(dy / 28)) << 1) < 1 ? 1 : rawSteps;
		int sx = (dx << 8) / steps;
		int sy = (dy << 8) / steps;
		int nx = x1 << 8;
		int ny = y1 << 8;
		for(int i = 0; i < steps; i++) {
			nx += sx;
			ny += sy;
			// A tile code of 10 at any sample blocks the line.
			if(10 == Sprite2.tileAt((nx >> 8) / 28, (ny >> 8) / 28)) {
				return false;
			}
		}
		return true;
	}

	final void drawHud(Graphics graphics) {
		if(versusMode) {
			// The versus timer bar changes every frame, so the HUD is repainted each frame in
			// versus.
			needsRedraw = true;
		}
		Sprite sprite;
		(sprite = animations[typeResources[10]]).drawParts(10, 176, 0, false);
		// flashCountdown is only counted down while a power-up is active, and power ends when it
		// reaches exactly 0.
		if(PlayerState.powerTicks > 0 && --flashCountdown == 0) {
			PlayerState.powerTicks = 0;
			needsRedraw = true;
		}
		// The bar area is repainted only when needed or during a round transition, keeping the
		// previous frame's HUD otherwise.
		if(needsRedraw || inRoundTransition) {
			graphics.setClip(0, 0, 352, 35);
			graphics.setColor(0x11727e);
			graphics.fillRect(36, 14, 227, 20);
			if(!inRoundTransition) {
				if(versusMode) {
					int[] colors;
					// Timer colour: 3 * timeLeft / 301 gives 2 (cyan) from 201 up, 1 (yellow) from
					// 101 and 0 (red) below, and the bar is 173 * timeLeft / 300 px wide.
					int colorIndex = (colors = new int[] { 0xff0000, 0xffff00, 0x0ab7cd }).length * versusTimeLeft / 301;
					graphics.setColor(0);
					graphics.fillRect(90, 15, 173, 14);
					graphics.setColor(colors[colorIndex]);
					graphics.fillRect(90, 15, 173 * versusTimeLeft / 300, 14);
				} else {
					if(PlayerState.powerTicks > 0) {
						graphics.setColor(0x0ab7cd);
					} else {
						graphics.setColor(0x11727e);
					}
					graphics.fillRect(36, 14, 227, 20);
				}
			} else {
				int color;
				switch(++flashPhase) {
				case 1:
					color = 0x0ab7cd;
					break;
				case 2:
					color = 0x3ce9ff;
					break;
				case 3:
					color = 0x6effff;
					break;
				case 4:
					color = 0xffffff;
					break;
				default:
					flashPhase = 0;
					color = 0x11727e;
					break;
				}
				graphics.setColor(color);
				graphics.fillRect(36, 14, 53, 20);
				// Transition progress: the bar shrinks from 172 px to -1 px as transitionTicks
				// goes from 0 to 60.
				int barWidth = (60 - transitionTicks) * 173 / 60 - 1;
				graphics.setColor(0x3ce9ff);
				graphics.fillRect(90, 15, barWidth, 14);
			}
			graphics.setColor(0x522828);
			graphics.fillRect(92, 3, 147, 9);
			// Health fills 147 px at 60: health 30 gives 73 px. Values below 0 are drawn as 1.
			int healthWidth = (hero.health < 0 ? 1 : hero.health) * 147 / 60;
			// Odd blinkCounter values draw the health bar white, which makes the bar flash while
			// it counts.
			if(blinkCounter % 2 == 0) {
				graphics.setColor(0xfe6868);
			} else {
				graphics.setColor(0xffffff);
			}
			graphics.drawLine(92, 5, 92 + healthWidth, 5);
			graphics.drawLine(92, 6, 92 + healthWidth, 6);
			if(blinkCounter % 2 == 0) {
				graphics.setColor(0xff0000);
			} else {
				graphics.setColor(0xffffff);
			}
			graphics.drawLine(92, 3, 92 + healthWidth, 3);
			graphics.drawLine(92, 4, 92 + healthWidth, 4);
			graphics.drawLine(92, 7, 92 + healthWidth, 7);
			graphics.drawLine(92, 8, 92 + healthWidth, 8);
			sprite.drawParts(9, 176, 0, false);
			int coins = PlayerState.coins;
			// Coin count as two digit frames, tens then ones, from part 11 onward.
			sprite.drawParts(11 + coins / 10, 176, 0, false);
			sprite.drawParts(11 + coins % 10, 190, 0, false);
			// A damage blink runs until blinkCounter reaches 4, then clears the flags and ends.
			if(hud.hasFlags(0x40004000)) {
				if(blinkCounter == 4) {
					hud.clearFlags(0x40004000);
					blinkCounter = 0;
				} else {
					blinkCounter++;
				}
			} else if(!inRoundTransition) {
				needsRedraw = false;
			}
		}
		// Icon flash: part 2 on frames 40 to 42 of the count, then part 1 once and the count
		// restarts.
		if(iconTimer > 42) {
			iconTimer = 0;
			sprite.drawParts(1, 176, 0, false);
		} else if(++iconTimer >= 40) {
			sprite.drawParts(2, 176, 0, false);
		}
		if(versusMode) {
			sprite.drawParts(21, 176, 0, false);
		}
	}

	final void initHud() {
		// Creates the HUD object and forces the first full HUD paint of a level.
		hud = Sprite2.create(10, 1, 0xb000, 0, false);
		blinkCounter = 0;
		needsRedraw = true;
	}

	static final int randomRange(int min, int max) {
		// Inclusive range: min and max can both be returned.
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	static final int atan2Approx(int x, int y) {
		// Angles use 256 steps per full turn. The octant angle comes from the ratio of the smaller
		// to the larger coordinate (4096 for 1.0), and the signs of x and y then place it in its
		// quadrant.
		if(x == 0 && y == 0) {
			return 0;
		}
		int ax = x >= 0 ? x : -x;
		int ay = y >= 0 ? y : -y;
		int angle;
		if(ax >= ay) {
			angle = findAngleIndex((ay << 12) / ax);
		} else {
			// Above the diagonal the angle is measured from the y axis, so it is mirrored as 64
			// minus the index.
			angle = 64 - findAngleIndex((ax << 12) / ay);
		}
		if(x >= 0) {
			if(y >= 0) {
				return angle;
			}
			return 256 - angle;
		}
		if(y >= 0) {
			return 128 - angle;
		}
		return 128 + angle;
	}

	static final int findAngleIndex(int value) {
		// Binary search over the 33 thresholds in five halvings, returning whichever of the two
		// bracketing indexes is closer to value.
		int lo = 0;
		int hi = 32;
		int mid = 16;
		int half = 16;
		while(half > 0) {
			half >>= 1;
			if(angleThresholds[mid] > value) {
				hi = mid;
				mid -= half;
				continue;
			}
			lo = mid;
			mid += half;
		}
		if(angleThresholds[hi] - value < value - angleThresholds[lo]) {
			return hi;
		}
		return lo;
	}

	static final int cosScaled(int radius, int angle) {
		// Folds the angle into 0 to 64 with the symmetries of cosine, then sets the sign: negative
		// from 65 to 191. Results are radius * cos >> 12.
		int idx = angle;
		if(angle >= 128) {
			idx = 256 - idx;
		}
		if(idx > 64) {
			idx = 128 - idx;
		}
		int value = radius * cosTable[idx] >> 12;
		if(angle > 64 && angle < 192) {
			return -value;
		}
		return value;
	}

	static final int sinScaled(int radius, int angle) {
		// Same folding as cosScaled. Sine is negative above 128, half a turn.
		int idx = angle;
		if(angle >= 128) {
			idx = 256 - idx;
		}
		if(idx > 64) {
			idx = 128 - idx;
		}
		int value = radius * sinTable[idx] >> 12;
		if(angle <= 128) {
			return value;
		}
		return -value;
	}

	static final void openStream(DataInputStream stream) throws Exception {
		// Closes the current stream and clears its index first. A null argument just closes.
		if(dataStream != null) {
			streamOffsets = null;
			dataStream.close();
		}
		if(stream == null) {
			dataStream = null;
			return;
		}
		try {
			// Reads up to 70000 packed bytes, so a packed resource must fit in that size.
			byte[] raw = new byte[70000];
			stream.read(raw);
			stream.close();
			lzmaDecompress(raw);
			dataStream = new DataInputStream(new ByteArrayInputStream(decodedBuffer));
			// The packed bytes and this reference are dropped at once, so only the stream keeps
			// the decoded data.
			decodedBuffer = null;
			return;
		} catch(Exception e) {
			return;
		}
	}

	static final void swapStream(DataInputStream stream) throws Exception {
		if(dataStream != null) {
			streamOffsets = null;
			dataStream.close();
		}
		dataStream = stream;
	}

	static final void loadStreamIndex() throws Exception {
		// Reads a short entry count and one int end offset per entry. Offsets count from just
		// after this table, which is where the stream is left, so streamPos restarts at 0.
		streamPos = 0;
		loadIndex = 0;
		loadTotal = readShort();
		streamOffsets = new int[loadTotal + 1];
		streamOffsets[0] = 0;
		for(int i = 1; i < loadTotal + 1; i++) {
			streamOffsets[i] = readInt();
		}
	}

	static final void skipStream(long count) throws Exception {
		dataStream.skip(count);
	}

	static final byte readByte() throws Exception {
		return dataStream.readByte();
	}

	static final void readFully(byte[] buffer) throws Exception {
		dataStream.read(buffer);
	}

	static final short readShort() throws Exception {
		return dataStream.readShort();
	}

	static final short makeShort(byte hi, byte lo) {
		// The low byte is masked so its sign does not spill into the high byte: 0x01 and 0xFF give
		// 0x01FF.
		return (short) (hi << 8 | lo & 0xff);
	}

	static final int readInt() throws Exception {
		return dataStream.readInt();
	}

	static final int readInt32(byte[] input, int pos) {
		// Big-endian, as DataInputStream writes ints.
		return (input[pos++] & 0xff) << 24 | (input[pos++] & 0xff) << 16 | (input[pos++] & 0xff) << 8
				| input[pos] & 0xff;
	}

	static final void writeBigEndian(byte[] output, int pos, int value) {
		output[pos++] = (byte) (0xff & value >> 24);
		output[pos++] = (byte) (0xff & value >> 16);
		output[pos++] = (byte) (0xff & value >> 8);
		output[pos] = (byte) (0xff & value);
	}

	static final String[] loadStringTable(int index, String resource) throws Exception {
		// Opens the packed table file, jumps to entry index and reads a short count followed by
		// that many UTF strings.
		openStream(new DataInputStream("".getClass().getResourceAsStream(resource)));
		loadStreamIndex();
		skipStream(streamOffsets[index]);
		short count;
		String[] table = new String[count = readShort()];
		for(int i = 0; i < count; i++) {
			table[i] = dataStream.readUTF();
		}
		openStream(null);
		return table;
	}

	static final void loadInitialAssets() throws Exception {
		// Order matters: strings must be loaded before patchVersionString edits them and before
		// the link setup.
		System.gc();
		random = new Random();
		System.gc();
		strings = loadStringTable(0, "/t");
		System.gc();
		patchVersionString();
		openStream(new DataInputStream("".getClass().getResourceAsStream("/font.gli")));
		fontSheet = new SpriteFrameCache();
		fontSheet.load();
		fontSheet.slot = 2;
		fontSheet.buildFrames(0, -1);
		SpriteFrameCache.resetCache(2, -1);
		openStream(null);
		System.gc();
		loadUrlProperties();
	}

	static final int loadTick() {
		try {
			// One step per call. The first 5 calls only advance the count, then the fixed tables,
			// saved progress, global images and global animations load in turn.
			if(loadProgress < 5) {
				loadProgress++;
			} else if(loadProgress < 7) {
				openStream(new DataInputStream("".getClass().getResourceAsStream("/c")));
				// /c holds counts, per-level map ids and resource masks, per-type tables and the
				// trig tables, all read in this order.
				resourceCount = readByte();
				levelResourceBase = readByte();
				levelCount = readByte();
				levelMapIds = new byte[levelCount];
				levelMasks = new int[levelCount];
				readFully(levelMapIds);
				for(int i = 0; i < levelCount; i++) {
					levelMasks[i] = readInt();
				}
				byte count;
				typeResources = new byte[count = readByte()];
				objectTypeParams = new byte[count];
				objectTypeFlags = new byte[count];
				readFully(typeResources);
				readFully(objectTypeParams);
				readFully(objectTypeFlags);
				for(int i = 0; i < 33; i++) {
					angleThresholds[i] = makeShort(readByte(), readByte());
				}
				for(int i = 0; i < 65; i++) {
					sinTable[i] = makeShort(readByte(), readByte());
				}
				for(int i = 0; i < 65; i++) {
					cosTable[i] = makeShort(readByte(), readByte());
				}
				openStream(null);
				loadProgress = 7;
			} else if(loadProgress < 8) {
				loadSavedProgress();
				loadProgress = 8;
			} else if(loadProgress < 9) {
				frameImages = new Image[resourceCount][];
				animationSheets = new SpriteFrameCache[resourceCount];
				openStream(new DataInputStream("".getClass().getResourceAsStream("/ia")));
				loadProgress = 9;
			} else if(loadProgress < 10) {
				loadStreamIndex();
				loadProgress = 10;
			} else if(loadProgress < 60) {
				decodeImages(loadIndex, loadIndex);
				// Spreads 10 to 60 evenly over the images: with 5 entries the steps are 50/5, 40/4
				// and so on, adding 10 each time and reaching exactly 60 after the last.
				loadProgress += (60 - loadProgress) / (loadTotal - loadIndex++);
			} else if(loadProgress < 61) {
				openStream(null);
				loadProgress = 61;
			} else if(loadProgress < 62) {
				animations = new Sprite[resourceCount];
				openStream(new DataInputStream("".getClass().getResourceAsStream("/aa")));
				loadProgress = 62;
			} else if(loadProgress < 63) {
				loadStreamIndex();
				loadProgress = 63;
			} else if(loadProgress < 90) {
				animations[loadIndex] = new Sprite();
				animations[loadIndex].load();
				loadProgress += (90 - loadProgress) / (loadTotal - loadIndex++);
			} else if(loadProgress < 91) {
				openStream(null);
				loadProgress = 91;
				loadIndex = 0;
			} else if(loadProgress < 100) {
				// Builds frames for each loaded global animation.
				refreshAnimation(loadIndex, true, false);
				loadProgress += (100 - loadProgress) / (loadTotal - loadIndex++);
			}
			System.gc();
		} catch(Exception e) {
		}
		return loadProgress;
	}

	static final int loadStep(int level) {
		// The menu background is dropped to make room for level data. Menus rebuild it when
		// needed.
		backBuffer = null;
		backBufferGraphics = null;
		try {
			if(loadProgress < 1) {
				unloadLevel();
				loadProgress = 1;
				// With no level-specific resources the image and animation stages are skipped.
				if(levelResourceBase == resourceCount) {
					loadProgress = 33;
				}
			} else if(loadProgress < 2) {
				openStream(new DataInputStream("".getClass().getResourceAsStream("/ib")));
				loadProgress = 2;
			} else if(loadProgress < 3) {
				loadStreamIndex();
				loadProgress = 3;
			} else if(loadProgress < 20) {
				int resource = loadIndex + levelResourceBase;
				// Only resources this level's mask marks are decoded. The others are skipped by
				// jumping to the next wanted offset, relative to streamPos.
				if((levelMasks[levelIndex] & 1 << resource) != 0) {
					skipStream(streamOffsets[loadIndex] - streamPos);
					decodeImages(resource, loadIndex);
					streamPos = streamOffsets[loadIndex + 1];
				}
				loadProgress += (20 - loadProgress) / (loadTotal - loadIndex++);
			} else if(loadProgress < 21) {
				openStream(null);
				loadProgress = 21;
			} else if(loadProgress < 22) {
				openStream(new DataInputStream("".getClass().getResourceAsStream("/ab")));
				loadStreamIndex();
				loadProgress = 22;
			} else if(loadProgress < 32) {
				int resource = loadIndex + levelResourceBase;
				if((levelMasks[levelIndex] & 1 << resource) != 0) {
					skipStream(streamOffsets[loadIndex] - streamPos);
					animations[resource] = new Sprite();
					animations[resource].load();
					streamPos = streamOffsets[loadIndex + 1];
				}
				loadProgress += (32 - loadProgress) / (loadTotal - loadIndex++);
			} else if(loadProgress < 33) {
				openStream(null);
				loadProgress = 33;
			} else if(loadProgress < 34) {
				openStream(new DataInputStream("".getClass().getResourceAsStream("/m")));
				loadStreamIndex();
				// Maps are indexed by the level's map id, not by level number.
				skipStream(streamOffsets[levelMapIds[level]]);
				loadProgress = 34;
			} else if(loadProgress < 35) {
				readByte();
				layerCount = readByte();
				layerCols = new int[layerCount];
				layerRows = new int[layerCount];
				layerPixelWidths = new int[layerCount];
				layerPixelHeights = new int[layerCount];
				layerTiles = new byte[layerCount][];
				layerTileCounts = new int[layerCount];
				layerSourceIds = new int[layerCount];
				loadProgress = 35;
				loadIndex = 0;
			} else if(loadProgress < 40) {
				int layer = loadIndex;
				// Per layer: sheet id, width and height in tiles, two unused bytes, 10 skipped
				// bytes, then one tile byte per cell.
				layerSourceIds[layer] = readByte();
				layerCols[layer] = readShort();
				layerRows[layer] = readShort();
				readByte();
				readByte();
				skipStream(10L);
				layerPixelWidths[layer] = layerCols[layer] * 28;
				layerPixelHeights[layer] = layerRows[layer] * 28;
				int size = layerCols[layer] * layerRows[layer];
				layerTiles[layer] = new byte[size];
				readFully(layerTiles[layer]);
				loadProgress += (40 - loadProgress) / (layerCount - loadIndex++);
			} else if(loadProgress < 41) {
				openStream(null);
				loadProgress = 41;
			} else if(loadProgress < 42) {
				// Layer 2's tile codes are normalised: -1 becomes 0 and 3 becomes 10, the value
				// lineOfSightClear treats as blocking.
				for(int i = 0; i < layerTiles[2].length; i++) {
					if(layerTiles[2][i] == -1) {
						layerTiles[2][i] = 0;
					} else if(layerTiles[2][i] == 3) {
						layerTiles[2][i] = 10;
					}
				}
				useSprites = true;
				if(useSprites) {
					layerSprites = new SpriteFrameCache[layerCount];
				} else {
					rawLayerBytes = new byte[layerCount][];
					layerImages = new Image[layerCount];
				}
				loadProgress = 42;
			} else if(loadProgress < 43) {
				openStream(new DataInputStream("".getClass().getResourceAsStream("/l")));
				loadStreamIndex();
				loadProgress = 43;
			} else if(loadProgress < 61) {
				int layer;
				// Layer 2 has no sheet. Layers sharing a sheet id reuse the first layer's sheet
				// instead of loading it again.
				if((layer = loadIndex) != 2) {
					if(useSprites) {
						int shared;
						if((shared = findLayerSource(layer)) == layer) {
							int source = layerSourceIds[layer];
							skipStream(streamOffsets[source] - streamPos);
							layerSprites[layer] = new SpriteFrameCache();
							layerSprites[layer].slot = 1;
							layerSprites[layer].load();
							streamPos = streamOffsets[source + 1];
						} else {
							layerSprites[layer] = layerSprites[shared];
						}
					} else {
						if(findLayerSource(layer) == layer) {
							int source = layerSourceIds[layer];
							skipStream(streamOffsets[source] - streamPos);
							rawLayerBytes[layer] = new byte[streamOffsets[source + 1] - streamOffsets[source]];
							readFully(rawLayerBytes[layer]);
							streamPos = streamOffsets[source + 1];
							System.gc();
						}
					}
				}
				loadProgress += (61 - loadProgress) / (layerCount - loadIndex++);
			} else if(loadProgress < 62) {
				openStream(null);
				loadProgress = 62;
				loadIndex = 0;
			} else if(loadProgress < 65) {
				int layer;
				if((layer = loadIndex) != 2) {
					if(useSprites) {
						if(layerSprites[layer] != null) {
							layerSprites[layer].buildFrames(0, -1);
						}
					} else if(rawLayerBytes[layer] != null) {
						layerImages[layer] = Image.createImage(rawLayerBytes[layer], 0, rawLayerBytes[layer].length);
						layerTileCounts[layer] = layerImages[layer].getWidth() / 28;
						rawLayerBytes[layer] = null;
					} else {
						int shared = findLayerSource(layer);
						layerImages[layer] = layerImages[shared];
						layerTileCounts[layer] = layerTileCounts[shared];
					}
				}
				loadProgress += (65 - loadProgress) / (layerCount - loadIndex++);
			} else if(loadProgress < 66) {
				openStream(new DataInputStream("".getClass().getResourceAsStream("/s")));
				loadStreamIndex();
				skipStream(streamOffsets[level]);
				loadProgress = 66;
			} else if(loadProgress < 70) {
				// Level header: flags, the two time-bonus limits, the record count and the record
				// data size in bytes, halved to size objectData in shorts.
				levelFlags = readInt();
				fastTime = readShort();
				slowTime = readShort();
				objectCount = readShort();
				objectStateOffset = new short[objectCount];
				objectSlotMap = new short[objectCount];
				objectVisibleMask = new long[objectCount];
				objectData = new short[readShort() / 2];
				loadProgress = 70;
			} else if(loadProgress < 77) {
				short written = 0;
				for(int i = 0; i < objectCount; i++) {
					// Each record is its length byte plus 10 shorts. written counts bytes, so
					// offsets in shorts are written / 2.
					int offset = written / 2;
					objectStateOffset[i] = (short) offset;
					int len = readByte() + 10;
					for(int j = 0; j < len; j++) {
						objectData[offset + j] = readShort();
					}
					written += len * 2;
				}
				spawnCount = readShort();
				loadProgress = 77;
			} else if(loadProgress < 80) {
				levelBlockCount = readByte();
				blockDurations = new short[levelBlockCount];
				blockCounts = new byte[levelBlockCount];
				blockObjects = new short[levelBlockCount][];
				blockData = new byte[levelBlockCount][][];
				for(int i = 0; i < levelBlockCount; i++) {
					blockDurations[i] = readShort();
					// Each participant gets a record index and 8 bytes per script entry.
					byte count = readByte();
					blockCounts[i] = count;
					blockObjects[i] = new short[count];
					blockData[i] = new byte[count][];
					for(int j = 0; j < count; j++) {
						blockObjects[i][j] = readShort();
						byte entries = readByte();
						blockData[i][j] = new byte[entries * 8];
						readFully(blockData[i][j]);
					}
				}
				loadProgress = 80;
			} else if(loadProgress < 81) {
				loadProgress = 81;
			} else if(loadProgress < 82) {
				// A string table index and story index follow. A negative table index means the
				// level has no strings.
				loadIndex = readByte();
				storyIndex = readByte();
				openStream(null);
				loadProgress = 82;
			} else if(loadProgress < 86) {
				if(loadIndex >= 0) {
					levelStrings = loadStringTable(loadIndex, "/t");
				}
				loadProgress = 86;
			} else if(loadProgress < 88) {
				// The pristine copy lets restoreLevel(1) reset every object later.
				System.arraycopy(objectData, 0, initialObjectData, 0, objectData.length);
				loadProgress = 88;
			} else if(loadProgress < 100) {
				preloadFrames(160);
				SpriteFrameCache.resetCache(1, -1);
				SpriteFrameCache.resetCache(2, -1);
				loadProgress = 100;
			}
			System.gc();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return loadProgress;
	}

	static final void preloadFrames(int accessCode) {
		// Rebuilds frames for every loaded animation between two resets of cache slot 0. The
		// argument is not read.
		SpriteFrameCache.resetCache(0, 0);
		for(int i = 0; i < resourceCount; i++) {
			refreshAnimation(i, false, false);
		}
		SpriteFrameCache.resetCache(0, -1);
	}

	static final void unloadLevel() {
		clearLayers();
		objectData = null;
		objectStateOffset = null;
		objectSlotMap = null;
		objectVisibleMask = null;
		blockDurations = null;
		blockCounts = null;
		blockObjects = null;
		blockData = null;
		activeBlock = -1;
		blockStep = -1;
		blockTrigger = -1;
		inCutscene = false;
		levelStrings = null;
		messageText = null;
		storyScript = null;
		hintImage = null;
		// Clears level data, releases level-specific animations from the highest id down, then
		// rebuilds frames for the global ones that remain.
		SpriteFrameCache.sharedFrames = null;
		SpriteFrameCache.resetCache(0, 0);
		SpriteFrameCache.resetCache(1, 0);
		SpriteFrameCache.resetCache(2, -1);
		for(int i = resourceCount - 1; i >= 0; i--) {
			refreshAnimation(i, false, true);
		}
		System.gc();
		preloadFrames(200);
	}

	static final void refreshAnimation(int index, boolean skipFrames, boolean release) {
		Sprite sprite;
		if((sprite = animations[index]) == null) {
			return;
		}
		if(release) {
			// Release drops only level-specific resources. Global ones are kept.
			if(index >= levelResourceBase) {
				animations[index] = null;
				animationSheets[index] = null;
				frameImages[index] = null;
				return;
			}
		} else if(sprite.frameSet != null && !skipFrames) {
			animationSheets[index].buildFrames(0, -1);
		}
	}

	static final int loadStoryStep(int storyEntry) {
		try {
			if(loadProgress < 1) {
				unloadLevel();
				loadProgress = 1;
			} else if(loadProgress < 50) {
				openStream(new DataInputStream("".getClass().getResourceAsStream("/st")));
				loadStreamIndex();
				// Story entry: string table index, a pair count, then two bytes per pair.
				skipStream(streamOffsets[storyEntry]);
				loadIndex = readByte();
				storyScript = new byte[readShort() << 1];
				readFully(storyScript);
				openStream(null);
				loadProgress = 50;
			} else if(loadProgress < 88) {
				levelStrings = loadStringTable(loadIndex, "/t");
				loadProgress = 88;
			} else if(loadProgress < 100) {
				loadProgress = 100;
			}
		} catch(Exception e) {
		}
		return loadProgress;
	}

	static final void decodeImages(int frameSet, int frameIndex) throws Exception {
		// A non-zero first byte marks a paletted image. Its 8-byte prefix is skipped and the rest
		// decoded with decodeMaskedImage, one image per palette variant the resource needs.
		if(readByte() != 0) {
			byte[] raw;
			readFully(raw = new byte[streamOffsets[frameIndex + 1] - streamOffsets[frameIndex] - 1]);
			byte[] image = new byte[streamOffsets[frameIndex + 1] - streamOffsets[frameIndex] - 1 - 8];
			System.arraycopy(raw, 8, image, 0, raw.length - 8);
			// These resources carry extra palettes: typeResources[35], [0] and [11] get 2 images,
			// [20] gets the 4 loading frames.
			if(frameSet == typeResources[35]) {
				frameImages[frameSet] = new Image[2];
				frameImages[frameSet][0] = decodeMaskedImage(image, 0, 0);
				frameImages[frameSet][1] = decodeMaskedImage(image, 0, 1);
				return;
			}
			if(frameSet == typeResources[0]) {
				frameImages[frameSet] = new Image[2];
				frameImages[frameSet][0] = decodeMaskedImage(image, 0, 0);
				frameImages[frameSet][1] = decodeMaskedImage(image, 0, 1);
				return;
			}
			if(frameSet == typeResources[20]) {
				frameImages[frameSet] = new Image[4];
				frameImages[frameSet][0] = decodeMaskedImage(image, 0, 0);
				frameImages[frameSet][1] = decodeMaskedImage(image, 0, 1);
				frameImages[frameSet][2] = decodeMaskedImage(image, 0, 2);
				frameImages[frameSet][3] = decodeMaskedImage(image, 0, 3);
				return;
			}
			if(frameSet == typeResources[11]) {
				frameImages[frameSet] = new Image[2];
				frameImages[frameSet][0] = decodeMaskedImage(image, 0, 0);
				frameImages[frameSet][1] = decodeMaskedImage(image, 0, 1);
				return;
			}
			frameImages[frameSet] = new Image[1];
			frameImages[frameSet][0] = decodeMaskedImage(image, 0, 0);
			return;
		}
		// A zero first byte means the rest is an image file for Image.createImage, stored in slot
		// 0 of the existing array.
		byte[] raw;
		readFully(raw = new byte[streamOffsets[frameIndex + 1] - streamOffsets[frameIndex] - 1]);
		frameImages[frameSet][0] = Image.createImage(raw, 0, raw.length);
	}

	static final void resetInputState() {
		keysDown = 0;
		keysPressed = 0;
		keysDoubleTapped = 0;
		lastPressed = 0;
		ticksSincePress = 0;
		keyMask = 0;
		for(int i = 0; i < 6; i++) {
			keyQueue[i] = 0;
		}
		keyQueueHead = 0;
		keyQueueTail = 0;
	}

	static final boolean enqueueKey(int key) {
		// A full queue drops the new snapshot. Only 5 of the 6 slots are used, so head equals tail
		// only when the queue is empty.
		if((keyQueueTail + 1) % 6 == keyQueueHead) {
			return false;
		}
		keyQueue[keyQueueTail] = key;
		keyQueueTail = (keyQueueTail + 1) % 6;
		return true;
	}

	static final int dequeueKey() {
		if(keyQueueTail == keyQueueHead) {
			// An empty queue repeats the live key state, so held keys stay held.
			return keyMask;
		}
		int key = keyQueue[keyQueueHead];
		keyQueueHead = (keyQueueHead + 1) % 6;
		return key;
	}

	static final void pollKeys() {
		int keys = dequeueKey();
		// Newly pressed keys are those down now but not in the previous snapshot.
		keysPressed = ~keysDown & keys;
		keysDown = keys;
		ticksSincePress++;
		if(keysPressed != 0) {
			// Same key pressed again within 4 frames counts as a double tap
			if(lastPressed != 0 && ticksSincePress < 4 && lastPressed == keysPressed) {
				keysDoubleTapped = keysPressed;
				lastPressed = 0;
				return;
			}
			ticksSincePress = 0;
			keysDoubleTapped = 0;
			lastPressed = keysPressed;
			return;
		}
		if(keysDoubleTapped != 0) {
			keysDoubleTapped = 0;
		}
	}

	static final boolean isHeld(int mask) {
		if((keysDown & mask) != 0) {
			return true;
		}
		return false;
	}

	static final boolean isAnyKeyDown() {
		if(keysPressed != 0) {
			return true;
		}
		return false;
	}

	static final boolean isDoubleTapped(int mask) {
		if((keysDoubleTapped & mask) != 0) {
			return true;
		}
		return false;
	}

	static final boolean isPressed(int mask) {
		if((keysPressed & mask) != 0) {
			return true;
		}
		return false;
	}

	protected final void keyPressed(int keyCode) {
		// Each key event queues a full state snapshot, so pollKeys sees a press and its release on
		// separate frames.
		int mask = keyCodeToMask(keyCode);
		keyMask |= mask;
		enqueueKey(keyMask);
	}

	protected final void keyReleased(int keyCode) {
		keyMask &= ~keyCodeToMask(keyCode);
		enqueueKey(keyMask);
	}

	/**
	 * Maps key codes to bit masks. Unknown codes give 0.
	 */
	static final int keyCodeToMask(int keyCode) {
		switch(keyCode) {
		case -7:
		case 22:
			return 4096; // right soft key
		case -6:
		case 21:
			return 8192; // left soft key
		case -5:
		case 20:
		case KEY_NUM5:
			return 16384; // fire
		case -4:
		case 5:
		case KEY_NUM6:
			return 8; // right
		case -3:
		case 2:
		case KEY_NUM4:
			return 4; // left
		case -2:
		case 6:
		case KEY_NUM8:
			return 2; // down
		case -1:
		case 1:
		case KEY_NUM2:
			return 1; // up
		case KEY_POUND:
			return 2048;
		case KEY_STAR:
			return 1024;
		case KEY_NUM0:
			return 16;
		case KEY_NUM1:
			return 32;
		case KEY_NUM3:
			return 64;
		case KEY_NUM7:
			return 256;
		case KEY_NUM9:
			return 512;
		default:
			return 0;
		}
	}

	private static void resetObjectPool() {
		objectTotal = 0;
		// All 34 slots go to the free list in order 0 to 33, the active list is emptied, and every
		// object loses its pool index.
		for(int i = 0; i < 34; i++) {
			nextActive[i] = (short) (i + 1);
			prevActive[i] = (short) (i - 1);
			objectPool[i].poolIndex = -1;
		}
		prevActive[0] = -1;
		nextActive[33] = -1;
		firstActive = -1;
		firstFree = 0;
	}

	static final void startLevel() {
		// Order matters: records are reset and visible masks built before spawning, the hero is
		// activated before the camera snaps, and a full tile redraw follows so the first stepGame
		// sees a complete view.
		Sprite2.resetStatics();
		hudOffsetY = 35;
		if(versusMode) {
			versusTicks = 0;
			versusTimeLeft = 300;
			versusBeaten = 0;
			versusCoins = 0;
			versusChains = 0;
			versusBonus = 10000;
			versusPenalty = 0;
			Sprite2.chainCount = 0;
			Sprite2.chainBest = 0;
		}
		feedbackTicks = 0;
		pendingAdvance = false;
		messageText = null;
		inRoundTransition = true;
		// inRoundTransition was just set true, so this call really ends the transition: it resets
		// the counter, sets the tile palette and marks tiles dirty.
		setRoundTransition(false);
		activeBlock = -1;
		blockStep = -1;
		blockTrigger = -1;
		goalSprite = null;
		inCutscene = false;
		letterboxDir = 0;
		for(int i = 0; i < objectCount; i++) {
			objectSlotMap[i] = -1;
			readObjectRect(i, Sprite2.spawnRect);
			objectVisibleMask[i] = buildVisibleMask(Sprite2.spawnRect);
		}
		worldReady = true;
		// force lets this spawn ignore the usual spawn checks.
		spawnObject(spawnCount, true);
		hero.activate();
		updateCamera(false);
		updateDirtyTiles(cameraX, cameraY, true);
		tickCount = 0;
		setRoundTransition(false);
		needsRedraw = true;
		stepGame();
		System.gc();
	}

	static final void saveCheckpoint() {
		// Checkpoints keep rows 2 and 3, power time and coins, plus the object records.
		savedCounters[20] = (short) roundScores[3];
		savedCounters[21] = (short) roundScores[2];
		savedCounters[22] = (short) PlayerState.powerTicks;
		savedCounters[23] = (short) PlayerState.coins;
		// Live objects write their kept flag bits (mask 0x300000ff) into record word 1, so
		// restoring the checkpoint respawns them in that state.
		for(int idx = firstActive; idx >= 0; idx = nextActive[idx]) {
			objectPool[idx].clearFlags(0x80000002);
			objectPool[idx].setValue((short) 0x4001, objectPool[idx].flags & 0x300000ff);
		}
		System.arraycopy(objectData, 0, savedObjectData, 0, objectData.length);
	}

	static final void restoreLevel(int kind) {
		// Both kinds empty the pool. Objects then respawn from the restored records as they come
		// into view.
		resetObjectPool();
		if(kind == 0) {
			System.arraycopy(savedObjectData, 0, objectData, 0, objectData.length);
			roundScores[3] = savedCounters[20];
			roundScores[2] = savedCounters[21];
			PlayerState.powerTicks = savedCounters[22];
			PlayerState.coins = savedCounters[23];
			return;
		}
		// A full restart also resets session time and counters and takes a fresh checkpoint, so a
		// later continue does not return to an older level state.
		System.arraycopy(initialObjectData, 0, objectData, 0, objectData.length);
		continueCount = 0;
		playMillis = System.currentTimeMillis();
		roundScores[3] = 0;
		roundScores[2] = 0;
		PlayerState.powerTicks = 0;
		PlayerState.coins = 0;
		saveCheckpoint();
	}

	static final void stepGame() {
		tickCount++;
		// The versus clock only runs outside scripted blocks. When it ends, the continue screen is
		// requested, which changeScreen turns into results.
		if(versusMode && activeBlock < 0) {
			versusTicks++;
			versusBonus++;
			versusTimeLeft--;
			if(versusTimeLeft <= 0) {
				changeScreen(24);
				return;
			}
		}
		if(inRoundTransition) {
			transitionTicks++;
			if(transitionTicks >= 60) {
				setRoundTransition(false);
			}
		}
		// Records are visited from last to first. A record marked with bit 4 stays spawned
		// wherever it is, others only while their rectangle meets the view. The cell mask test
		// avoids the exact rectangle check for far objects.
		long visible = buildVisibleMask(viewRect);
		// Spawn objects entering the view and release those leaving it
		for(int i = objectCount - 1; i >= 0; i--) {
			short info;
			boolean inView = ((info = objectData[1 + objectStateOffset[i]]) & 4) == 4
					|| (objectVisibleMask[i] & visible) != 0L
					&& rectsIntersect(viewRect, readObjectRect(i, Sprite2.spawnRect));
			boolean outOfView = !inView;
			short slot = objectSlotMap[i];
			Sprite2 spawned;
			if(inView && slot < 0 && (spawned = spawnObject(i, false)) != null) {
				spawned.activate();
			}
			if(outOfView) {
				Sprite2 released;
				if(slot >= 0 && (released = releaseObject(slot)) != null) {
					released.deactivate();
				}
				// A record with both 0x10 and 0x02 set loses 0x02 when it leaves the view. Key
				// 0x4001 addresses word 1 of the stored record.
				if((info & 0x12) == 0x12) {
					setObjectValue(i, (short) 0x4001, info & ~2);
				}
			}
		}
		boolean scripted = blockStep >= 0 && activeBlock >= 0;
		// drawCursor is read ahead before each update, so an object that releases itself does not
		// break the walk.
		for(int idx = firstActive; idx >= 0; idx = drawCursor) {
			drawCursor = nextActive[idx];
			Sprite2 obj;
			(obj = objectPool[idx]).preUpdate();
			// During a running block, participants follow their script instead of their normal
			// update.
			if(scripted && obj.scriptIndex >= 0) {
				obj.scriptUpdate();
			} else {
				if((objectTypeFlags[obj.typeId] & 0x10) != 0) {
					setCurrentSprite(obj);
				}
				obj.update();
			}
		}
		if(activeBlock >= 0) {
			// A block is started on the frame after it is requested, here, once blockStep is still
			// -1.
			if(blockStep < 0) {
				startLevelBlock();
			} else {
				if(inRoundTransition) {
					blockTicks++;
					if(blockTicks % 3 == 0) {
						blockStep++;
					}
				} else {
					blockTicks += 3;
					blockStep++;
				}
				// A block ends when blockStep reaches its duration, or earlier when any key is
				// pressed while the goal object is in state 3 (the down key keeps the block
				// running).
				if(blockStep >= blockDurations[activeBlock]) {
					endLevelBlock();
				} else {
					// A goal value 0x400a of 2 leaves the camera on its current target. Otherwise
					// the camera follows the goal object, snapping while it is on script step 0.
					if(goalSprite.getValue((short) 0x400a) == 2) {
						updateCamera(true);
					} else {
						cameraTargetX = goalSprite.posX >> 8;
						cameraTargetY = goalSprite.posY >> 8;
						if(goalSprite.scriptStep == 0) {
							updateCamera(true);
						} else {
							updateCamera(false);
						}
					}
					if(goalSprite.state == 3 && isAnyKeyDown()) {
						goalSprite.setAction(-1);
						if(!isPressed(2)) {
							endLevelBlock();
						}
					}
				}
			}
		} else {
			updateCamera(true);
		}
		updateDirtyTiles(cameraX, cameraY, tilesDirty);
		tilesDirty = false;
		// A garbage collection every 128 frames.
		if((tickCount & 0x7f) == 127) {
			System.gc();
		}
	}

	static final void advanceLevel() {
		if(versusMode) {
			return;
		}
		levelIndex++;
		// Finishing the last story level unlocks all levels, including versus, and shows the
		// credits screen. Otherwise the next level loads.
		if(levelIndex == levelCount - 1) {
			if(highestUnlocked < levelCount - 1) {
				highestUnlocked = levelCount - 1;
			}
			lastLevel = 0;
			changeScreen(6);
		} else {
			lastLevel = levelIndex;
			if(highestUnlocked < levelIndex + 1) {
				highestUnlocked = levelIndex + 1;
			}
			changeScreen(9);
		}
		saveProgress();
	}

	static final void setFeedback(int feedbackType) {
		pendingFeedback = feedbackType;
		// The banner lasts 20 frames: two wipe frames, then 18 frames of text.
		feedbackTicks = 20;
	}

	static final void drawObjects(Graphics g) {
		// The first translate shifts the view by the amplitude, and the sign flips. The second
		// translate then undoes the shift, so the graphics origin ends where it began while the
		// view alternates direction each frame.
		if(shakeActive) {
			g.translate(0, shakeAmplitude);
			shakeAmplitude = -shakeAmplitude;
		}
		drawWorld(g, cameraX, cameraY);
		int head = -1;
		// Build a depth-sorted draw list
		for(int idx = firstActive; idx >= 0; idx = nextActive[idx]) {
			int depth;
			if((depth = objectPool[idx].depth) >= 0 && objectPool[idx].hasFlags(0x80000008)) {
				int next = head;
				int prev = -1;
				for(; next >= 0 && objectPool[next].depth < depth; next = nextDraw[next]) {
					prev = next;
				}
				if(prev < 0) {
					head = idx;
				} else {
					nextDraw[prev] = idx;
				}
				nextDraw[idx] = next;
			}
		}
		drawCursor = head;
		while(drawCursor >= 0) {
			objectPool[drawCursor].draw(g);
			drawCursor = nextDraw[drawCursor];
		}
		if(shakeActive) {
			g.translate(0, shakeAmplitude);
			if(shakeTicks-- == 0) {
				shakeActive = false;
			}
			needsRedraw = true;
		}
	}

	static final void setCameraTarget(int x, int y) {
		cameraTargetX = x;
		cameraTargetY = y;
	}

	static final void updateCamera(boolean smooth) {
		int targetX;
		// Clamps the top-left so the view stays inside layer 1: x from 0 to width - 353 and y from
		// 0 to height - 382.
		if((targetX = cameraTargetX - 176) < 0) {
			targetX = 0;
		}
		if(targetX >= layerPixelWidths[1] - 352) {
			targetX = layerPixelWidths[1] - 352 - 1;
		}
		int targetY;
		if((targetY = cameraTargetY - 190) < 0) {
			targetY = 0;
		}
		if(targetY >= layerPixelHeights[1] - 381) {
			targetY = layerPixelHeights[1] - 381 - 1;
		}
		// Smooth mode limits the longer axis to 42 px, scales the other to keep the direction,
		// then moves half of that. For dx 100 and dy 50 the slope is 128/256, giving 42 and 21, so
		// the camera moves 21 and 10.
		if(smooth) {
			int dx = targetX - cameraX;
			int dy = targetY - cameraY;
			int adx = dx >= 0 ? dx : -dx;
			int ady = dy >= 0 ? dy : -dy;
			if(adx > ady) {
				if(adx > 42) {
					int slope = (dy << 8) / dx;
					dy = (dx = dx > 0 ? 42 : -42) * slope >> 8;
				}
			} else if(adx < ady && ady > 42) {
				int slope = (dx << 8) / dy;
				dx = (dy = dy > 0 ? 42 : -42) * slope >> 8;
			}
			cameraX += dx / 2;
			cameraY += dy / 2;
		} else {
			cameraX = targetX;
			cameraY = targetY;
			// A snap also moves the target to the clamped centre, so later smooth moves start from
			// a reachable point.
			cameraTargetX = targetX + 176;
			cameraTargetY = targetY + 190;
		}
		viewRect[0] = (short) cameraX;
		viewRect[1] = (short) cameraY;
		viewRect[2] = (short) (cameraX + 352);
		viewRect[3] = (short) (cameraY + 381);
	}

	static final int findBlockWithObject(int target) {
		// Returns the first block listing this record, or -1 when none does.
		for(int i = 0; i < levelBlockCount; i++) {
			for(int j = 0; j < blockCounts[i]; j++) {
				if(blockObjects[i][j] == target) {
					return i;
				}
			}
		}
		return -1;
	}

	static final void startLevelBlock() {
		setRoundTransition(false);
		// Clears every object's script slot, then spawns each participant if needed and runs its
		// first script step at once.
		for(int idx = firstActive; idx >= 0; idx = nextActive[idx]) {
			objectPool[idx].scriptIndex = -1;
		}
		blockStep = 0;
		blockTicks = 0;
		// The final story level's block 20 sends music command -1.
		if(levelIndex == levelCount - 2 && activeBlock == 20) {
			sendMusicCommand(-1);
		}
		for(int i = 0; i < blockCounts[activeBlock]; i++) {
			Sprite2 obj;
			(obj = getOrSpawnObject(blockObjects[activeBlock][i])).scriptIndex = i;
			obj.scriptStep = 0;
			obj.scriptUpdate();
		}
		// A scripted hero drops what it carries.
		if(hero.scriptIndex >= 0) {
			PlayerState.carried = null;
		}
		messageText = null;
		// Goal values 0 and 3 show the letterbox backdrop for the block.
		if(goalSprite.getValue((short) 0x400a) == 0 || goalSprite.getValue((short) 0x400a) == 3) {
			inCutscene = true;
		}
	}

	/**
	 * Precondition: blockTrigger is a valid record index. Its object is disabled if spawned.
	 */
	static final void endLevelBlock() {
		activeBlock = -1;
		blockStep = -1;
		short slot;
		if((slot = objectSlotMap[blockTrigger]) >= 0) {
			objectPool[slot].setEnabled(false);
		}
		blockTrigger = -1;
		goalSprite = null;
		inCutscene = false;
		messageText = null;
		if(hero.scriptIndex >= 0) {
			int type;
			// A scripted hero is put back into a pose matching its state, its state flags are cut
			// back to the kept bits 0x300000ff, and 0x42000000 is added.
			if((type = hero.state) == 1 || type == 2 || type == 3) {
				hero.setPose(type == 2 ? 1 : 0);
				hero.setAction(hero.defaultAction);
				hero.applyPose();
			}
			if(type == 4 || type == 5) {
				hero.setPose(2);
				hero.applyPose();
			}
			if(type == 121) {
				hero.setPose(36);
				hero.applyPose();
			}
			hero.flags &= 0x300000ff;
			hero.setFlags(0x42000000);
		}
		needsRedraw = true;
	}

	static final void runUntilIdle() {
		// Steps the game synchronously until the running block ends, which skips its remaining
		// steps at once.
		while(activeBlock >= 0 && blockStep >= 0) {
			stepGame();
		}
	}

	static final void setCameraFollow(boolean follow) {
		cameraFollow = follow;
	}

	static final void setRoundTransition(boolean active) {
		// Repeated calls with the same value do nothing, so the palette is only set on a real
		// change.
		if(inRoundTransition == active) {
			return;
		}
		inRoundTransition = active;
		transitionTicks = 0;
		if(active) {
			for(int i = 0; i < 5; i++) {
				Sprite2.advanceEffects();
			}
			needsRedraw = true;
		}
		for(int i = 0; layerSprites != null && i < layerSprites.length; i++) {
			if(layerSprites[i] != null) {
				// Tile palette 1 during a transition, otherwise 2 when level flag 0x80 is set or
				// 0, followed by a full tile redraw.
				layerSprites[i].setPalette(active ? 1 : (levelFlags & 0x80) != 0 ? 2 : 0);
			}
		}
		tilesDirty = true;
	}

	static final Sprite2 spawnObject(int spawnIndex, boolean force) {
		// Takes the head of the free list. If the object accepts the spawn, the slot moves to the
		// front of the active list and its record is mapped to it.
		short id;
		if((id = (short) firstFree) < 0) {
			return null;
		}
		if(objectPool[id].spawn(id, spawnIndex, force)) {
			if(spawnIndex >= 0) {
				objectSlotMap[spawnIndex] = id;
			}
			firstFree = nextActive[id];
			if(firstFree >= 0) {
				prevActive[firstFree] = -1;
			}
			nextActive[id] = firstActive;
			if(firstActive >= 0) {
				prevActive[firstActive] = id;
			}
			firstActive = id;
			objectTotal++;
			return objectPool[id];
		}
		return null;
	}

	static final Sprite2 releaseObject(int slot) {
		// Undoes spawnObject when the object accepts release: the record mapping is cleared, the
		// slot is unlinked from the active list and pushed onto the free list.
		int spawnIndex = objectPool[slot].spawnIndex;
		if(objectPool[slot].release()) {
			if(spawnIndex >= 0) {
				objectSlotMap[spawnIndex] = -1;
			}
			if(prevActive[slot] >= 0) {
				nextActive[prevActive[slot]] = nextActive[slot];
			} else {
				firstActive = nextActive[slot];
			}
			if(nextActive[slot] >= 0) {
				prevActive[nextActive[slot]] = prevActive[slot];
			}
			prevActive[slot] = -1;
			nextActive[slot] = firstFree;
			if(firstFree >= 0) {
				prevActive[firstFree] = (short) slot;
			}
			firstFree = (short) slot;
			objectTotal--;
			return objectPool[slot];
		}
		return null;
	}

	static final Sprite2 getOrSpawnObject(int spawnIndex) {
		// Block participants must exist, so a missing one is spawned with force and activated.
		if(objectSlotMap[spawnIndex] < 0) {
			spawnObject(spawnIndex, true).activate();
		}
		return objectPool[objectSlotMap[spawnIndex]];
	}

	static final short[] readObjectRect(int index, short[] dest) {
		// Words 6 to 9 of a record are its rectangle.
		System.arraycopy(objectData, objectStateOffset[index] + 6, dest, 0, 4);
		return dest;
	}

	static final void setObjectValue(int index, short key, int value) {
		// Keys with bit 0x4000 write record word (key & 0xff). Other keys write the live object's
		// values entry and need the record to be spawned.
		if((key & 0x4000) == 0x4000) {
			objectData[(key & 0xff) + objectStateOffset[index]] = (short) value;
			return;
		}
		objectPool[objectSlotMap[index]].values[key & 0xff] = (short) value;
	}

	// One bit per 512x512 cell of the level that the rectangle touches
	static final long buildVisibleMask(short[] rect) {
		long mask = 0L;
		// Cells are 512 px square and numbered row by row across layer 1, so cell (row, col) is
		// bit row * stride + col. Example: for a 1500 px wide level stride is 3, and a view at x
		// 600 to 900 in the top row sets only bit 1.
		int maxCol = layerPixelWidths[1] - 1 >> 9;
		int maxRow = layerPixelHeights[1] - 1 >> 9;
		int right;
		if((right = rect[2] >> 9) > maxCol) {
			right = maxCol;
		}
		int bottom;
		if((bottom = rect[3] >> 9) > maxRow) {
			bottom = maxRow;
		}
		int top;
		if((top = rect[1] >> 9) < 0) {
			top = 0;
		}
		int left;
		if((left = rect[0] >> 9) < 0) {
			left = 0;
		}
		int stride = maxCol + 1;
		long rowBit = 1L << top * stride;
		for(; top <= bottom; top++) {
			for(int col = left; col <= right; col++) {
				mask |= rowBit << col;
			}
			rowBit <<= stride;
		}
		return mask;
	}

	static final void initBuffers() {
		bufferWidth = 392;
		bufferHeight = 420;
		// The world buffer is allocated once and reused for every level and for boot pictures.
		worldImage = Image.createImage(bufferWidth, bufferHeight);
		worldGraphics = worldImage.getGraphics();
	}

	static final void clearLayers() {
		layerCols = null;
		layerRows = null;
		layerPixelWidths = null;
		layerPixelHeights = null;
		layerTiles = null;
		layerTileCounts = null;
		layerSourceIds = null;
		rawLayerBytes = null;
		layerImages = null;
		layerSprites = null;
	}

	static final void updateDirtyTiles(int x, int y, boolean force) {
		int left;
		// Columns left to left + 13 and rows top to top + 14 are in view, matching the 14 by 15
		// tiles the buffer holds.
		int right = (left = x / 28) + 13;
		int top;
		int bottom = (top = y / 28) + 13 + 1;
		// force redraws the whole range and resets the tracked window.
		if(force) {
			redrawTileRegion(left, top, right, bottom);
			dirtyCol0 = left;
			dirtyRow0 = top;
			dirtyCol1 = right;
			dirtyRow1 = bottom;
		}
		// When the column range shifts, only the strip of columns not yet drawn is redrawn: moving
		// right draws from the old right edge + 1 to the new one, moving left from the new left
		// edge to the old left - 1.
		if(dirtyCol0 != left || dirtyCol1 != right) {
			int from;
			int to;
			if(dirtyCol0 < left) {
				from = dirtyCol1 + 1;
				to = right;
			} else {
				from = left;
				to = dirtyCol0 - 1;
			}
			redrawTileRegion(from, top, to, bottom);
			dirtyCol0 = left;
			dirtyCol1 = right;
		}
		if(dirtyRow0 != top || dirtyRow1 != bottom) {
			int from;
			int to;
			if(dirtyRow0 < top) {
				from = dirtyRow1 + 1;
				to = bottom;
			} else {
				from = top;
				to = dirtyRow0 - 1;
			}
			redrawTileRegion(left, from, right, to);
			dirtyRow0 = top;
			dirtyRow1 = bottom;
		}
	}

	// Draws the wrapping tile buffer, split into up to four parts
	static final void drawWorld(Graphics g, int x, int y) {
		// Copies the view out of the wrapping buffer. When the view crosses the buffer's right or
		// bottom edge, it is drawn in two or four pieces joined back in order.
		if(!worldReady) {
			g.setColor(0);
			g.setClip(0, 0, 352, 381);
			g.fillRect(0, 0, 352, 381);
			return;
		}
		// Example: at x 400, sx is 400 % 392 = 8 and ex is 752 % 392 = 360, so no horizontal wrap
		// is needed.
		int sx = x % bufferWidth;
		int sy = y % bufferHeight;
		int ex = (x + 352) % bufferWidth;
		int ey = (y + 381) % bufferHeight;
		if(ex > sx) {
			if(ey > sy) {
				drawTileRect(g, sx, sy, 352, 381, 0, 0);
				return;
			}
			drawTileRect(g, sx, sy, 352, 381 - ey, 0, 0);
			drawTileRect(g, sx, 0, 352, ey, 0, 381 - ey);
			return;
		}
		if(ey > sy) {
			drawTileRect(g, sx, sy, 352 - ex, 381, 0, 0);
			drawTileRect(g, 0, sy, ex, 381, 352 - ex, 0);
			return;
		}
		drawTileRect(g, sx, sy, 352 - ex, 381 - ey, 0, 0);
		drawTileRect(g, sx, 0, 352 - ex, ey, 0, 381 - ey);
		drawTileRect(g, 0, sy, ex, 381 - ey, 352 - ex, 0);
		drawTileRect(g, 0, 0, ex, ey, 352 - ex, 381 - ey);
	}

	static final void redrawTileRegion(int minX, int minY, int maxX, int maxY) {
		// Clamps to layer 0's size and draws each cell at its wrapped buffer position. Every drawn
		// layer is painted into the cell's 28 px clip in layer order.
		if(minX < 0) {
			minX = 0;
		}
		if(minY < 0) {
			minY = 0;
		}
		if(maxX >= layerCols[0]) {
			maxX = layerCols[0] - 1;
		}
		if(maxY >= layerRows[0]) {
			maxY = layerRows[0] - 1;
		}
		int py = minY * 28 % bufferHeight;
		for(int row = minY; row <= maxY; row++) {
			int px = minX * 28 % bufferWidth;
			for(int col = minX; col <= maxX; col++) {
				worldGraphics.setClip(px, py, 28, 28);
				for(int layer = 0; layer < layerCount; layer++) {
					// Layers 2 and 3 are never painted.
					if(layer != 2 && layer != 3) {
						int pos = layerCols[layer] * row + col;
						int tile = layerTiles[layer][pos] & 0xff;
						int transform = 0;
						// The tile's top bit selects transform 2, and tile frame 127 draws
						// nothing.
						if((tile & 0x80) != 0) {
							transform = 2;
						}
						int frame;
						if((frame = tile & 0x7f) != 127 && useSprites) {
							layerSprites[layer].drawFrame(worldGraphics, frame, px, py, transform, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				px += 28;
				// Buffer positions wrap, so cell 14 lands on x 0 again.
				if(px >= bufferWidth) {
					px -= bufferWidth;
				}
			}
			py += 28;
			if(py >= bufferHeight) {
				py -= bufferHeight;
			}
		}
	}

	static final void drawTileRect(Graphics g, int cx, int cy, int w, int h, int dx, int dy) {
		// Draws the part of the buffer at (cx, cy) with size w by h onto the screen at (dx, dy).
		g.setClip(dx, dy, w, h);
		g.drawImage(worldImage, dx - cx, dy - cy, Graphics.TOP | Graphics.LEFT);
	}

	static final void setCurrentSprite(Sprite2 sprite) {
		currentSprite = sprite;
	}

	static final int resolveCollisions(int triggeredId) {
		// Moves currentSprite by the push that Sprite2.collide reports, drops the fractional 8
		// bits of position, then resolves overlaps with fresh bounds. The argument is not read and
		// the result is always 0.
		currentSprite.getBounds(1, Sprite2.tempRect);
		Sprite2.collide(null, Sprite2.tempRect, true);
		if(Sprite2.pushX != 0) {
			currentSprite.posX += Sprite2.pushX;
			currentSprite.posX &= ~0xff;
		}
		if(Sprite2.pushY != 0) {
			currentSprite.posY += Sprite2.pushY;
			currentSprite.posY &= ~0xff;
		}
		currentSprite.getBounds(1, Sprite2.tempRect);
		Sprite2.resolveOverlap(Sprite2.tempRect, currentSprite.getCollisionMask(), 0);
		return 0;
	}

	static final int findLayerSource(int targetIndex) {
		int source;
		// Returns the lowest layer index with the same sheet id, or the layer itself if none comes
		// before it.
		for(source = 0; source < targetIndex && layerSourceIds[source] != layerSourceIds[targetIndex]; source++) {
		}
		return source;
	}

	private static void drawSparkles(Graphics g, int x, int y) {
		// Directions are set once from the shared random generator. Each of the 30 particles then
		// shrinks toward the centre as its timer falls and restarts in a new direction after 15
		// frames, at 15 * 768 / 256 = 45 px out.
		if(sparklesInit == 0) {
			sparklesInit = 1;
			for(int i = 0; i < 30; i++) {
				int angle = Math.abs(random.nextInt()) % 256;
				xList[i] = sinScaled(768, angle);
				yList[i] = cosScaled(768, angle);
				timerList[i] = Math.abs(random.nextInt()) % 15;
			}
		}
		for(int i = 0; i < 30; i++) {
			timerList[i]--;
			if(timerList[i] <= 0) {
				int angle = Math.abs(random.nextInt()) % 256;
				xList[i] = sinScaled(768, angle);
				yList[i] = cosScaled(768, angle);
				timerList[i] = 15;
			}
		}
		g.setClip(0, 0, 352, 416);
		for(int shade = 0; shade < 4; shade++) {
			g.setColor(0xffffff - 0x111111 * shade);
			// Four shades of 7 or 8 particles each, split at 0, 7, 15, 22 and 30, each a bit
			// darker than the last.
			for(int i = shade * 30 / 4; i < (shade + 1) * 30 / 4; i++) {
				int life;
				int offsetX = (life = timerList[i]) * xList[i] >> 8;
				int offsetY = life * yList[i] >> 8;
				g.drawLine(x + offsetX, y + offsetY, x + offsetX + (offsetX >> 1), y + offsetY + (offsetY >> 1));
			}
		}
	}

	/**
	 * Record layout: difficulty, highest unlocked and last level (1 byte each), best global, best
	 * local and total (ints), one int per level, then the "More games" seen flag. That is 15 + 4 *
	 * levelCount + 1 bytes, 48 for 8 levels. On load, defaults are set first so a missing store
	 * keeps them, and the stored total is ignored and rebuilt from the level bests. Only the first
	 * record is used, and errors are swallowed.
	 */
	static final void saveOrLoadRecords(boolean save) {
		RecordStore store = null;
		// For example 15 + 8 * 4 + 1 = 48 bytes with 8 levels.
		int dataSize = 15 + levelCount * 4 + 1;
		if(!save) {
			difficulty = 0;
			highestUnlocked = 1;
			lastLevel = 0;
			levelBest = new int[levelCount];
			bestGlobal = 0;
			bestLocal = 0;
			for(int i = 0; i < levelCount; i++) {
				levelBest[i] = 0;
			}
			totalBest = 0;
		}
		try {
			// The store is created if missing. Only the first enumerated record is read or
			// replaced.
			RecordEnumeration re = (store = RecordStore.openRecordStore("r", true)).enumerateRecords(null, null,
					false);
			if(save) {
				byte[] buffer = new byte[dataSize];
				int p = 0;
				buffer[p++] = (byte) difficulty;
				buffer[p++] = (byte) highestUnlocked;
				buffer[p++] = (byte) lastLevel;
				writeBigEndian(buffer, p, bestGlobal);
				p += 4;
				writeBigEndian(buffer, p, bestLocal);
				p += 4;
				writeBigEndian(buffer, p, totalBest);
				p += 4;
				for(int i = 0; i < levelCount; i++) {
					writeBigEndian(buffer, p, levelBest[i]);
					p += 4;
				}
				buffer[p] = moreGamesSeen ? (byte) 1 : (byte) 0;
				if(re.hasNextElement()) {
					store.setRecord(re.nextRecordId(), buffer, 0, dataSize);
				} else {
					store.addRecord(buffer, 0, dataSize);
				}
			} else if(re.hasNextElement()) {
				byte[] datas = store.getRecord(re.nextRecordId());
				int p = 0;
				difficulty = datas[p++];
				highestUnlocked = datas[p++];
				lastLevel = datas[p++];
				bestGlobal = readInt32(datas, p);
				p += 4;
				bestLocal = readInt32(datas, p);
				p += 4;
				// The stored total is skipped and totalBest is summed again from the level bests.
				totalBest = 0;
				p += 4;
				for(int i = 0; i < levelCount; i++) {
					levelBest[i] = readInt32(datas, p);
					p += 4;
					totalBest += levelBest[i];
				}
				moreGamesSeen = datas[p] == 1;
			}
			re.destroy();
		} catch(Exception e) {
		}
		try {
			if(store != null) {
				store.closeRecordStore();
			}
			return;
		} catch(Exception e) {
			return;
		}
	}

	static final void saveProgress() {
		saveOrLoadRecords(true);
	}

	static final void loadSavedProgress() throws Exception {
		saveOrLoadRecords(false);
	}

	final void startMusic() {
		// The player thread is started once per player. The whole MIDI file is read into memory
		// and a player is created, realized and prefetched ahead of time, so tracks can start
		// without loading delays.
		if(musicPlayer == null) {
			musicPlayer = new MusicPlayer(this);
		}
		musicPlayer.startThread();
		try {
			InputStream in;
			byte[] buf = new byte[(in = AppHost.resourceAnchor.getClass().getResourceAsStream("all_sounds.mid"))
					.available()];
			in.read(buf, 0, buf.length);
			in.close();
			InputStream stream;
			MusicPlayer.player = Manager.createPlayer(stream = new ByteArrayInputStream(buf), "audio/midi");
			MusicPlayer.player.realize();
			MusicPlayer.player.prefetch();
			stream.close();
			currentTrack = -1;
			return;
		} catch(Exception e) {
			return;
		}
	}

	static final void sendMusicCommand(int cmd) {
		musicPlayer.enqueue(cmd);
	}

	static final void stopTrack(int trackIndex) {
		MusicPlayer.stopPlayer(trackIndex);
	}

	static final int nextInputByte() {
		// Past the end of input this returns 255 instead of failing.
		if(inputPos == inputLength) {
			return 255;
		}
		return decodeInput[inputPos++] & 0xff;
	}

	static final void initRangeDecoder(byte[] input, int length) {
		decodeInput = input;
		inputLength = length;
		inputPos = 0;
		// The first 5 bytes fill the 32-bit code value, with the range at its maximum.
		rangeCode = 0L;
		rangeHigh = 0xffffffffL;
		for(int i = 0; i < 5; i++) {
			rangeCode = rangeCode << 8 | nextInputByte();
		}
	}

	static final int decodeBit(int index) {
		// Splits the range by an 11-bit probability (2048 for 1.0). Bit 0 takes the lower part and
		// raises the probability by 1/32 of its distance to 2048, bit 1 takes the upper part and
		// lowers it by 1/32. The range is renormalised by bytes whenever it falls below 2^24.
		long bound = (rangeHigh >> 11) * probs[index];
		if(rangeCode < bound) {
			rangeHigh = bound;
			int delta = 2048 - probs[index];
			probs[index] += delta >> 5;
			if(rangeHigh < 0x1000000L) {
				rangeCode = rangeCode << 8 | nextInputByte();
				rangeHigh <<= 8;
			}
			return 0;
		}
		rangeHigh -= bound;
		rangeCode -= bound;
		probs[index] -= probs[index] >> 5;
		if(rangeHigh < 0x1000000L) {
			rangeCode = rangeCode << 8 | nextInputByte();
			rangeHigh <<= 8;
		}
		return 1;
	}

	static final int decodeLiteral(int baseIndex, byte matchByte) {
		// Decodes a literal after a match. While the bits agree with the byte at distance rep0,
		// the matched probability sets (offset 0x100 or 0x200 by match bit) are used. After the
		// first disagreement the plain tree finishes the byte.
		int symbol = 1;
		do {
			int match = matchByte >> 7 & 1;
			matchByte <<= 1;
			int bit = decodeBit(baseIndex + (1 + match << 8) + symbol);
			symbol = symbol << 1 | bit;
			if(match != bit) {
				for(; symbol < 256; symbol = symbol << 1 | decodeBit(baseIndex + symbol)) {
				}
				return symbol;
			}
		} while(symbol < 256);
		return symbol;
	}

	static final int decodeBitTree(int baseIndex) {
		int symbol = 1;
		// Decodes 8 bits MSB first through a 256-entry tree and returns 256 + byte, so callers
		// mask with 0xff.
		while((symbol = symbol << 1 | decodeBit(baseIndex + symbol)) < 256) {
		}
		return symbol;
	}

	static final int decodeTreeBits(int baseIndex, int count) {
		// Returns a count-bit value read MSB first through a tree, with the leading 1 removed.
		int value = 1;
		for(int i = count; i > 0; i--) {
			value = (value << 1) + decodeBit(baseIndex + value);
		}
		return value - (1 << count);
	}

	/**
	 * Decodes a match length: 0-7 from the low tree, 8-15 from the middle tree, or 16-271 from
	 * the 8-bit high tree. The caller adds 2.
	 */
	static final int decodeLength(int baseIndex, int posState) {
		if(decodeBit(baseIndex) == 0) {
			return decodeTreeBits(baseIndex + 2 + (posState << 3), 3);
		}
		if(decodeBit(baseIndex + 1) == 0) {
			return 8 + decodeTreeBits(baseIndex + 130 + (posState << 3), 3);
		}
		return 16 + decodeTreeBits(baseIndex + 258, 8);
	}

	static final int decodeReverseBits(int baseIndex, int count) {
		// Reads count bits least significant first through a tree, as LZMA uses for low distance
		// bits.
		int bit = 1;
		int value = 0;
		for(int i = 0; i < count; i++) {
			int bitVal = decodeBit(baseIndex + bit);
			bit = (bit << 1) + bitVal;
			value |= bitVal << i;
		}
		return value;
	}

	static final int decodeDirect(int count) {
		// Decodes bits with fixed even odds, as LZMA does for large distances, using local copies
		// of the range state.
		long range = rangeHigh;
		long code = rangeCode;
		int result = 0;
		for(int i = count; i > 0; i--) {
			range >>= 1;
			result <<= 1;
			if(code >= range) {
				code -= range;
				result |= 1;
			}
			if(range < 0x1000000L) {
				range <<= 8;
				code = code << 8 | nextInputByte();
			}
		}
		rangeHigh = range;
		rangeCode = code;
		return result;
	}

	// LZMA decoder writing into decodedBuffer
	static final void lzmaDecodeBlock(int probsBytes, int literalContextBits, int literalPosBits, int posBits,
			byte[] input, int outputLimit) {
		int inputLen = input.length;
		// Probability table layout, as in standard LZMA: 0 match flags, 192 to 240 repeat flags,
		// 432 distance slots, 688 special distances, 802 align bits, 818 lengths, 1332 repeat
		// lengths, and from 1846 768 entries per literal context.
		int probCount = 1846 + (768 << literalContextBits + literalPosBits);
		short[] probTable = probs;
		int state = 0;
		int afterMatch = 0;
		int prevByte = 0;
		int rep0 = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		int pos = 0;
		int posStateMask = (1 << posBits) - 1;
		int literalPosMask = (1 << literalPosBits) - 1;
		// Stops without output if the table is too small for these settings.
		if(probsBytes < probCount * 2) {
			return;
		}
		for(int i = 0; i < probCount; i++) {
			probTable[i] = 1024;
		}
		initRangeDecoder(input, inputLen);
		while(pos < outputLimit) {
			int posState = pos & posStateMask;
			if(decodeBit((state << 4) + posState) == 0) {
				// The literal context mixes low position bits with the top literalContextBits bits
				// of the previous byte.
				int base = 1846 + 768 * (((pos & literalPosMask) << literalContextBits)
						+ ((prevByte & 0xff) >> 8 - literalContextBits));
				// State update after a literal: states below 4 go to 0, 4 to 9 subtract 3, higher
				// ones subtract 6.
				if(state < 4) {
					state = 0;
				} else if(state < 10) {
					state -= 3;
				} else {
					state -= 6;
				}
				if(afterMatch != 0) {
					prevByte = decodeLiteral(base, decodedBuffer[pos - rep0]) & 0xff;
					afterMatch = 0;
				} else {
					prevByte = decodeBitTree(base) & 0xff;
				}
				decodedBuffer[pos++] = (byte) prevByte;
				continue;
			}
			afterMatch = 1;
			int len;
			if(decodeBit(192 + state) == 1) {
				if(decodeBit(204 + state) == 0) {
					// A short repeat copies a single byte from distance rep0.
					if(decodeBit(240 + (state << 4) + posState) == 0) {
						state = state < 7 ? 9 : 11;
						prevByte = decodedBuffer[pos - rep0] & 0xff;
						decodedBuffer[pos++] = (byte) prevByte;
						continue;
					}
				} else {
					// Repeat distances 1 to 3 move to the front of the four-entry history.
					int dist;
					if(decodeBit(216 + state) == 0) {
						dist = rep1;
					} else {
						if(decodeBit(228 + state) == 0) {
							dist = rep2;
						} else {
							dist = rep3;
							rep3 = rep2;
						}
						rep2 = rep1;
					}
					rep1 = rep0;
					rep0 = dist;
				}
				len = decodeLength(1332, posState);
				state = state < 7 ? 8 : 11;
			} else {
				// A new match shifts the history, then reads its length and a distance slot chosen
				// by length (capped at 3). Slots below 4 are the distance itself, and larger slots
				// add reversed or direct extra bits. The stored distance is that value plus 1.
				rep3 = rep2;
				rep2 = rep1;
				rep1 = rep0;
				state = state < 7 ? 7 : 10;
				len = decodeLength(818, posState);
				int distSlot;
				if((distSlot = decodeTreeBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
					int numDirectBits = (distSlot >> 1) - 1;
					int base = (2 | distSlot & 1) << numDirectBits;
					if(distSlot < 14) {
						rep0 = base + decodeReverseBits(688 + base - distSlot - 1, numDirectBits);
					} else {
						rep0 = base + (decodeDirect(numDirectBits - 4) << 4) + decodeReverseBits(802, 4);
					}
				} else {
					rep0 = distSlot;
				}
				rep0++;
			}
			// Lengths are decoded from 0, and a match copies at least 2 bytes. The copy stops
			// early at outputLimit.
			len += 2;
			do {
				prevByte = decodedBuffer[pos - rep0] & 0xff;
				decodedBuffer[pos++] = (byte) prevByte;
			} while(--len > 0 && pos < outputLimit);
		}
	}

	public static final void lzmaDecompress(byte[] compressedData) throws Exception {
		// A 13-byte header: one properties byte, 4 bytes of dictionary size that are not read, and
		// the output size, of which only the low 4 bytes are used.
		byte[] header = new byte[13];
		byte[] body = new byte[compressedData.length - 13];
		System.arraycopy(compressedData, 0, header, 0, 13);
		System.arraycopy(compressedData, 13, body, 0, body.length);
		int[] props = new int[5];
		for(int i = 0; i < 5; i++) {
			props[i] = header[i] & 0xff;
		}
		int outputSize = 0;
		for(int i = 0; i < 4; i++) {
			outputSize += (header[i + 5] & 0xff) << (i << 3);
		}
		// The properties byte is (posBits * 5 + literalPosBits) * 9 + literalContextBits: 93 gives
		// posBits 2, literalPosBits 0 and literalContextBits 3, and a table of 1846 + 6144 = 7990
		// entries.
		int remaining = props[0];
		int posBits = 0;
		for(; remaining >= 45; remaining -= 45) {
			posBits++;
		}
		int literalPosBits = 0;
		for(; remaining >= 9; remaining -= 9) {
			literalPosBits++;
		}
		int literalContextBits = remaining;
		int probCount = 1846 + (768 << literalContextBits + literalPosBits);
		decodedBuffer = new byte[outputSize];
		probs = new short[probCount];
		lzmaDecodeBlock(probCount * 2, literalContextBits, literalPosBits, posBits, body, outputSize);
		// The table and input are released right after decoding. Only decodedBuffer remains for
		// openStream to wrap.
		probs = null;
		decodeInput = null;
		System.gc();
	}

	public static final Image decodeRgbImage(byte[] image, int pos) {
		try {
			int p = pos;
			// Format: a 4-byte header, a palette of 3-byte RGB entries, then rows of packed
			// palette indexes, each row preceded by one byte that is skipped.
			readImageHeader(image, p);
			p += 4;
			int width = imageWidth;
			int height = imageHeight;
			int[] imageData = new int[width * height];
			int paletteStart = p;
			int pixelStart = p + paletteBytes;
			int rowLength = (width * bitsPerPixel + 7) / 8;
			int dataShift;
			// dataShift is log2 of bitsPerPixel, so pixel x starts at bit x << dataShift. This
			// assumes bit depths of 1, 2, 4 or 8.
			for(dataShift = 0; 1 << dataShift < bitsPerPixel; dataShift++) {
			}
			byte unusedBits = (byte) (8 - bitsPerPixel);
			int mask = 255 << unusedBits & 0xff;
			int r = 0;
			int k = 0;
			for(int y = 0; y < height; y++) {
				r++;
				for(int x = 0; x < width; x++) {
					int bit = x << dataShift;
					int value = image[pixelStart + (r + (bit >> 3))] & 0xff;
					int sh = bit & 7;
					int index;
					// Example at 4 bits: x = 3 starts at bit 12, so byte 1 with sh 4. mask 0xF0 >>
					// 4 keeps the low nibble, shifted by 4 - 4 = 0. Index 0 is transparent, other
					// indexes are opaque palette colours.
					if((index = (value & mask >> sh) >> unusedBits - sh) == 0) {
						imageData[k++] = 0;
					} else {
						int pal = index * 3 + paletteStart;
						imageData[k++] = 0xff000000 | (image[pal++] & 0xff) << 16 | (image[pal++] & 0xff) << 8
								| image[pal] & 0xff;
					}
				}
				r += rowLength;
			}
			return Image.createRGBImage(imageData, width, height, true);
		} catch(Exception e) {
			return null;
		}
	}

	// Decodes the image using the palette stored for the given layer
	public static final Image decodeMaskedImage(byte[] mf, int pos, int layer) throws Exception {
		if(layer <= 0) {
			return decodeRgbImage(mf, pos);
		}
		readImageHeader(mf, pos);
		int rowLength;
		// Other palettes sit after the pixel data and 16 more bytes, one per layer. The chosen one
		// is copied over the base palette in the array, the image decoded, and the base palette
		// copied back, so the array is only briefly changed.
		int pixelBytes = ((rowLength = (imageWidth * bitsPerPixel + 7) / 8) + 1) * imageHeight;
		byte[] palette = new byte[paletteBytes];
		System.arraycopy(mf, pos + 4, palette, 0, paletteBytes);
		System.arraycopy(mf, pos + 4 + pixelBytes + 16 + paletteBytes * layer, mf, pos + 4, paletteBytes);
		Image img = decodeRgbImage(mf, pos);
		System.arraycopy(palette, 0, mf, pos + 4, paletteBytes);
		return img;
	}

	private static void readImageHeader(byte[] image, int pos) {
		int hd;
		// Header bits: 26 to 29 bits per pixel, 17 to 25 width, 8 to 16 height, 0 to 7 palette
		// entries minus 1 (so 3 * (n + 1) palette bytes).
		bitsPerPixel = (hd = readBigEndianBits(image, pos, 4, true)) >> 26 & 0xf;
		paletteBytes = ((hd & 0xff) + 1) * 3;
		imageHeight = hd >> 8 & 0x1ff;
		imageWidth = hd >> 17 & 0x1ff;
	}

	static final int readBigEndianBits(byte[] stream, int offset, int count, boolean next) {
		// Reads count bytes big-endian into an int. The last argument is not read.
		int c = 0;
		for(int i = 0; i < count; i++) {
			c = c << 8 | stream[offset + i] & 0xff;
		}
		return c;
	}

	private static void loadUrlProperties() {
		loadFontSheets();
		urls = new String[urlKeys.length];
		for(int i = 0; i < urlKeys.length; i++) {
			urls[i] = AppHost.instance.getAppProperty("URL-" + urlKeys[i]);
		}
		// The fourth link adds an extra page when its value is longer than 6 characters.
		if(urls[3] != null && urls[3].length() > 6) {
			extraPages = 1;
		}
	}

	private static void loadFontSheets() {
		try {
			// The promotion font and icons are built once at start and kept for the whole run, in
			// cache slots 3 and 4.
			openStream(new DataInputStream("".getClass().getResourceAsStream("/igp_font.gli")));
			igpFont = new SpriteFrameCache();
			igpFont.load();
			igpFont.slot = 3;
			igpFont.buildFrames(0, -1);
			SpriteFrameCache.resetCache(3, -1);
			openStream(null);
			System.gc();
			openStream(new DataInputStream("".getClass().getResourceAsStream("/igp_spr.gli")));
			igpSprites = new SpriteFrameCache();
			igpSprites.load();
			igpSprites.slot = 4;
			igpSprites.buildFrames(0, -1);
			SpriteFrameCache.resetCache(4, -1);
			openStream(null);
			System.gc();
			return;
		} catch(Exception e) {
			return;
		}
	}

	/**
	 * Blinks for 250 ms of every 500 until the "More games" pages have been seen.
	 */
	public static final void drawPulse(int x, int y, int anchor) {
		if(moreGamesSeen) {
			return;
		}
		if(System.currentTimeMillis() % 500L < 250L) {
			igpSprites.drawFrame(currentGraphics, 5, x, y, 0, anchor);
		}
	}

	public static final void drawGradientBar(boolean clip, int y1, int y2, boolean red) {
		// Fills 5 px bands whose brightness rises from black at the top to full at y 208, then
		// falls to black at 416. At y 104 the channel is 255 * 104 / 208 = 127.
		int ec = red ? 0xff0000 : 0x0000ff;
		if(!clip) {
			currentGraphics.setClip(0, 0, 352, 416);
		}
		int start = y1 / 5 * 5;
		int end = y2 / 5 * 5;
		for(int i = start; i <= end; i += 5) {
			int r;
			int g;
			int b;
			if(i < 208) {
				r = (ec >> 16 & 0xff) * i / 208;
				g = (ec >> 8 & 0xff) * i / 208;
				b = (ec & 0xff) * i / 208;
			} else {
				r = (ec >> 16 & 0xff) * (416 - i) / 208;
				g = (ec >> 8 & 0xff) * (416 - i) / 208;
				b = (ec & 0xff) * (416 - i) / 208;
			}
			currentGraphics.setColor(0xff000000 | r << 16 | g << 8 | b);
			currentGraphics.fillRect(0, i, 352, 5);
		}
	}

	private static void openUrl(int index) {
		try {
			// Asks the platform to open the link. Failures only print a message.
			AppHost.instance.platformRequest(urls[index]);
			return;
		} catch(Exception e) {
			System.out.println("Cannot start download...");
			return;
		}
	}

	private static void drawIgpMenu() {
		currentGraphics.setColor(0xff000000);
		currentGraphics.setClip(0, 0, 352, 416);
		currentGraphics.fillRect(0, 0, 352, 416);
		// The extra page has a red gradient, the other pages blue.
		if(menuSelection == 3 && extraPages == 1) {
			drawGradientBar(false, 0, 416, true);
		} else {
			drawGradientBar(false, 0, 416, false);
		}
		if(System.currentTimeMillis() - blinkTimestamp > 500L) {
			blinkVisibleFlag = !blinkVisibleFlag;
			blinkTimestamp = System.currentTimeMillis();
		}
		// Until the three splash images are loaded, each frame loads one and shows a progress bar
		// instead of the page.
		if(!loadIgpSplashStep()) {
			return;
		}
		// Every 50 ms the arrows move one pixel, 5 steps out and 5 back.
		if(System.currentTimeMillis() - animTimestamp > 50L) {
			if(scrollSign == 1) {
				if(animTick < 5) {
					animTick++;
					scrollOffset++;
				} else {
					animTick = 0;
					scrollSign = -1;
				}
			}
			if(scrollSign == -1) {
				if(animTick < 5) {
					animTick++;
					scrollOffset--;
				} else {
					animTick = 0;
					scrollSign = 1;
				}
			}
			animTimestamp = System.currentTimeMillis();
		}
		if(menuSelection < 3) {
			currentGraphics.drawImage(splashImages[menuSelection], 176, 1, Graphics.TOP | Graphics.HCENTER);
			// Product page text is measured and wrapped at 322 px and placed so its last line ends
			// 22 px above the bottom for each extra line.
			int lines = countIgpLines(strings[74 + menuSelection], 322);
			drawWrappedCentered(strings[74 + menuSelection], 176, 416 - 22 * lines, false, 322, 1);
		} else if(menuSelection == 3 + extraPages) {
			currentGraphics.drawImage(logoImage, 176, 10, Graphics.TOP | Graphics.HCENTER);
			int lines = countIgpLines(strings[71], 292);
			drawWrappedCentered(strings[71], 176, (416 - 66 * lines >> 1) + 22, false, 292, 1);
			drawWrappedCentered(strings[72], 176, (416 - 66 * lines >> 1) + 44, false, 292, 1);
			drawWrappedCentered(strings[73], 176, (416 - 66 * lines >> 1) + 66, false, 292, 1);
		} else {
			currentGraphics.drawImage(catImage, 176, 10, Graphics.TOP | Graphics.HCENTER);
			drawWrappedCentered(strings[77], 176, 175, false, 292, 1);
			igpFont.setPalette(1);
			drawWrappedCentered(strings[78], 176, 197, false, 292, 1);
			igpFont.setPalette(0);
			drawWrappedCentered(strings[79], 176, 219, false, 292, 1);
			drawWrappedCentered(strings[80], 176, 241, false, 292, 1);
			drawWrappedCentered(strings[81], 176, 263, false, 292, 1);
		}
		// A pressed arrow is drawn in palette 1 and counts hold frames. After more than 4, both
		// highlights clear.
		if(!leftPressedFlag) {
			igpSprites.setPalette(0);
		} else {
			igpSprites.setPalette(1);
			menuHoldTicks++;
		}
		igpSprites.drawFrame(currentGraphics, 0, scrollOffset, 189, 0, Graphics.TOP | Graphics.LEFT);
		if(!rightPressedFlag) {
			igpSprites.setPalette(0);
		} else {
			igpSprites.setPalette(1);
			menuHoldTicks++;
		}
		igpSprites.drawFrame(currentGraphics, 1, 330 - scrollOffset, 189, 0, Graphics.TOP | Graphics.LEFT);
		if(menuHoldTicks > 4) {
			leftPressedFlag = false;
			rightPressedFlag = false;
			menuHoldTicks = 0;
		}
		if(blinkVisibleFlag) {
			currentGraphics.setColor(0xffff0000);
			currentGraphics.setClip(0, 0, 352, 416);
			if(menuSelection < 3) {
				// Action boxes are drawn only when the page's link is longer than 6 characters,
				// blinking every 500 ms.
				if(urls[menuSelection] != null && urls[menuSelection].length() > 6) {
					int boxW = 2 + measureTextWidth(strings[69]);
					currentGraphics.fillRect(352 - boxW >> 1, 186, boxW, 44);
					drawWrappedCentered(strings[69], 176, 205, true, 312, 1);
				}
			} else if(menuSelection == 3 + extraPages) {
				if(urls[menuSelection + (1 - extraPages)] != null
						&& urls[menuSelection + (1 - extraPages)].length() > 6) {
					int boxW = 8 + measureTextWidth(strings[70]);
					currentGraphics.fillRect(352 - boxW >> 1, 277, boxW, 22);
					drawLineCentered(strings[70], 176, 296, 1);
				}
			} else {
				int boxW = 8 + measureTextWidth(strings[70]);
				currentGraphics.fillRect(352 - boxW >> 1, 277, boxW, 22);
				drawLineCentered(strings[70], 176, 296, 1);
			}
		}
		drawSoftKeys();
		if(isPressed(24576)) {
			if(isUrlAvailable()) {
				if(menuSelection == 3 + extraPages) {
					openUrl(menuSelection + (1 - extraPages));
					return;
				}
				openUrl(menuSelection);
				return;
			}
		} else {
			if(isPressed(4096)) {
				// Back returns to the main menu by setting screenId directly, so stateFrame is not
				// reset, and releases the splash images.
				screenId = 7;
				menuCursor = 0;
				releaseSplash();
				sendMusicCommand(2);
				return;
			}
			// Left and right move between pages and wrap around the 4 + extraPages pages.
			if(isPressed(4)) {
				leftPressedFlag = true;
				if(menuSelection > 0) {
					menuSelection--;
					return;
				}
				menuSelection = 3 + extraPages;
				return;
			}
			if(isPressed(8)) {
				rightPressedFlag = true;
				if(menuSelection < 3 + extraPages) {
					menuSelection++;
					return;
				}
				menuSelection = 0;
			}
		}
	}

	private static void drawIgpProgress() {
		drawGradientBar(false, 0, 416, false);
		currentGraphics.setColor(0xffffff);
		currentGraphics.drawRect(88, 277, 176, 10);
		// Progress fills a third of the 176 px bar per loaded image.
		currentGraphics.fillRect(88, 277, 176 * splashStep / 3, 10);
	}

	private static boolean loadIgpSplashStep() {
		if(splashStep >= 3) {
			return true;
		}
		drawIgpProgress();
		try {
			if(splashStep == 0) {
				logoImage = Image.createImage("/logo_cc.png");
				catImage = Image.createImage("/logo_cat.png");
				splashImages = new Image[3];
			}
			splashImages[splashStep] = Image.createImage("/ig_" + splashStep);
			splashStep++;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static void releaseSplash() {
		logoImage = null;
		catImage = null;
		splashImages = null;
		splashStep = 0;
		System.gc();
	}

	private static void drawWrappedCentered(String str, int x, int y, boolean mlt, int maxW, int align) {
		// Bar mode draws one line per '|' segment, 22 px apart. Otherwise the text wraps at the
		// last space (or unknown character) once the width passes maxW.
		if(mlt) {
			int splitPos = str.indexOf('|');
			while(splitPos > 0) {
				drawLineCentered(str.substring(0, splitPos), x, y, align);
				splitPos = (str = str.substring(splitPos + 1, str.length())).indexOf('|');
				y += 22;
			}
			drawLineCentered(str, x, y, align);
			return;
		}
		if(str.indexOf(' ') < 0) {
			drawLineCentered(str, x, y, align);
			return;
		}
		int w = 0;
		int to = 0;
		int from = 0;
		for(int i = 0; i < str.length(); i++) {
			int idx;
			if((idx = IGP_GLYPH_ORDER.indexOf(str.charAt(i))) <= 0) {
				to = i;
				w += igpFont.frameSizes[0];
			} else {
				w += igpFont.frameSizes[idx << 1];
			}
			if(w > maxW) {
				drawLineCentered(str.substring(from, to), x, y, align);
				y += 22;
				// Wrapping resumes after the break character. A line whose width passes maxW
				// before any break is cut at position 0.
				i = from = to + 1;
				w = 0;
			}
		}
		drawLineCentered(str.substring(from, str.length()), x, y, align);
	}

	private static void drawLineCentered(String line, int x, int y, int align) {
		// Anchor 8 right-aligns and anchor 1 centres the line on x. Unknown characters draw as
		// frame 0.
		int w = measureTextWidth(line);
		if(align == 8) {
			x -= w;
		} else if(align == 1) {
			x -= w / 2;
		}
		for(int i = 0; i < line.length(); i++) {
			int idx;
			if((idx = IGP_GLYPH_ORDER.indexOf(line.charAt(i))) < 0) {
				idx = 0;
			}
			igpFont.drawFrame(currentGraphics, idx, x, y, 0, Graphics.BOTTOM | Graphics.LEFT);
			x += igpFont.frameSizes[idx << 1];
		}
	}

	private static int measureTextWidth(String line) {
		// Returns the widest '|'-separated segment. The bar itself adds the width of frame 0 to
		// the following segment.
		int v = 0;
		int max = 0;
		for(int i = 0; i < line.length(); i++) {
			char c;
			if((c = line.charAt(i)) == '|') {
				if(v > max) {
					max = v;
				}
				v = 0;
			}
			int idx;
			if((idx = IGP_GLYPH_ORDER.indexOf(c)) < 0) {
				idx = 0;
			}
			v += igpFont.frameSizes[idx << 1];
		}
		if(v > max) {
			max = v;
		}
		return max;
	}

	private static int countIgpLines(String line, int maxW) {
		// Counts lines with the same wrapping rule as drawWrappedCentered. Text without spaces is
		// one line.
		int count = 0;
		if(line.indexOf(' ') < 0) {
			return 1;
		}
		int w = 0;
		int to = 0;
		for(int i = 0; i < line.length(); i++) {
			int idx;
			if((idx = IGP_GLYPH_ORDER.indexOf(line.charAt(i))) <= 0) {
				to = i;
				w += igpFont.frameSizes[0];
			} else {
				w += igpFont.frameSizes[idx << 1];
			}
			if(w > maxW) {
				count++;
				i = to + 1;
				w = 0;
			}
		}
		return count + 1;
	}

	private static boolean isUrlAvailable() {
		// The last page's link is index 4, and any other page uses its own index. A link counts
		// only when longer than 6 characters.
		if(menuSelection == 3 + extraPages) {
			if(urls[menuSelection + (1 - extraPages)] != null && urls[menuSelection + (1 - extraPages)].length() > 6) {
				return true;
			}
		} else if(urls[menuSelection] != null && urls[menuSelection].length() > 6) {
			return true;
		}
		return false;
	}

	private static void drawSoftKeys() {
		// The confirm icon appears only when the page has a usable link. The back icon is always
		// drawn.
		boolean available = isUrlAvailable();
		igpSprites.setPalette(0);
		if(available) {
			igpSprites.drawFrame(currentGraphics, 3, 3, 399, 0, Graphics.TOP | Graphics.LEFT);
		}
		igpSprites.drawFrame(currentGraphics, 4, 332, 398, 0, Graphics.TOP | Graphics.LEFT);
	}
}
