/*
 * Drives the game's front end and play session as one polled state machine: a caller repeatedly
 * invokes update() to advance input and logic, then render() to draw the same state. The static
 * screenState selects the screen: mode selection, a continue/reset menu, the level and stage
 * pickers, an instructions screen, or play. The static initStep marks whether the current screen's
 * one-time setup has run. Menu screens read and write progress records through SaveData and load
 * their texts through GameUtil string lookups. Once play starts, a GameLevel owns the round, and
 * its own state and stage fields drive the same update/render pair. update() returns false when
 * back is pressed in mode selection or when play ends, and the play branch drops its GameLevel
 * before returning false.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu state machine.
 * Handles menu navigation, level selection and game lifecycle.
 */
public final class GameScreen {
    /**
     * Values stored in the static screenState. update() and render() switch on them, and any other
     * value matches no case, so update() returns true and render() draws only its shared
     * background part.
     */
    private static final int STATE_MODE_SELECT  = 0;
    private static final int STATE_MODE_MENU    = 3;
    private static final int STATE_LEVEL_SELECT = 4;
    private static final int STATE_STAGE_SELECT = 5;
    private static final int STATE_PLAY         = 6;
    private static final int STATE_INSTRUCTIONS = 7;

    /**
     * Key codes passed to GameCanvas.isButtonDown. Each value is a different power of two.
     */
    private static final int KEY_UP   = 4;
    private static final int KEY_DOWN = 8;
    private static final int KEY_FIRE = 16;
    private static final int KEY_LSK  = 32;
    private static final int KEY_BACK = 64;

    /**
     * Chosen game mode, set to 1 or 2 by the mode list. It picks the instructions text and which
     * records a reset clears. It decides whether Continue goes through the pickers (2) or straight
     * to play (1), and it is passed to the GameLevel constructor. startGame skips starting music
     * when it is 2.
     */
    private byte selection;

    // Game level
    GameLevel level;

    /**
     * Current screen, shared by every instance because it is static. It starts at -1, which
     * matches no state case, until the constructor sets mode selection.
     */
    public static int screenState = -1;
    /**
     * Setup flag for the current menu screen. At -1 the screen's setup block still has to run, and
     * each setup raises it to 0. Every move between menu screens sets it back to -1, either
     * through the reset helpers or by hand. If a move skipped that, the next screen would skip its
     * setup, and its render branch would read fields that were never filled. Each render branch
     * returns early while it is -1.
     */
    private static int initStep = -1;

    // Text strings
    private String softLeft;
    private String softRight;

    // Sprites
    private SpriteSheet menuSprites;

    // UI state
    private int menuIndex;
    /**
     * Anchor for the title text. The constructor, mode-selection setup and instructions setup each
     * recompute it from sprite frame 33. Mode selection takes x from frame 24 instead.
     */
    private int titleX, titleY;
    /**
     * Per-item sprite frame numbers handed to GameCanvas.drawMenuList, in the same order as the
     * list being drawn. Each setup replaces the array.
     */
    private int[] menuFrames;
    /**
     * Passed through to drawMenuList. It is true for the mode and continue menus and false for the
     * level and stage pickers.
     */
    private boolean wrapMenu;

    // Images
    private Image whitePatch;
    private Image ground;
    private Image sky;
    private Image frontBg;
    private Image backBg;

    // Mode selection
    private String[] menuItems;
    /**
     * Mode labels. The mode list finds the chosen item by comparing references against these, so
     * they must be the exact objects placed in menuItems.
     */
    private String mode1Label, mode2Label;
    private String titleText;
    /**
     * Progress read during mode-selection setup. savedLevel and savedStage come from records 8 and
     * 1 and decide whether mode 2 has anything to continue. savedProgress is packed from records 9
     * to 12 and does the same for mode 1.
     */
    private byte savedLevel, savedStage;
    private int savedProgress;
    /**
     * Copy of records 1 to 12, each stored at index record - 1. Indices 8 to 11 therefore hold
     * records 9 to 12.
     */
    private byte[] savedRecords;

    // Mode menu and reset dialog
    private String continueLabel, resetLabel;
    /**
     * Soft-key texts shown only while the reset confirmation is open.
     */
    private String dialogLeft, dialogRight;
    private String promptText;
    private String[] subMenuItems;
    /**
     * Set to 0 while the continue/reset list is active and 1 while the reset confirmation is
     * shown. render draws the dialog box only at 1.
     */
    private int dialogOpen;

    // Level progress
    private int totalLevels;
    /**
     * Level and stage chosen in the pickers, both counted from 0; startGame passes them to
     * GameLevel. Instructions setup resets both to 0. On the mode 1 Continue path neither picker
     * runs, so they keep whatever values they already hold, which is 0 on a fresh instance.
     */
    private int currentLevel;
    /**
     * Furthest level reached, read from record 8. Levels above it cannot be chosen and are drawn
     * locked.
     */
    private int unlockedLevel;
    /**
     * Highest stage that can be chosen. It is record 1 for the furthest level, or totalStages - 1
     * when an earlier level is picked.
     */
    private int unlockedStage;
    private String levelPrefix;
    /**
     * Three empty placeholder strings. Here only their count matters, as the modulus that cycles
     * menuIndex in both pickers.
     */
    private String[] levelItems;

    // Saved data
    private SaveData store;

    /**
     * Parsed again during stage-select setup from the same string that level-select setup uses.
     */
    private int totalStages;
    private int currentStage;
    private String levelTitle;

    // Instructions scroll view
    private String infoTitle, infoBody, infoFooter;
    /**
     * Scroll state for the mode 2 instructions text. scrollY is the top y of the text and moves in
     * 15 px steps; scrollHeight is the full height of the wrapped text.
     */
    private int scrollCenterX;
    private int scrollY;
    private int scrollHeight;
    /**
     * Both come from sprite frame 37. labelRect is the rectangle getRect returns and places the
     * mode 1 body text. scrollRect is built from the frame's x, y, width and height and serves as
     * the mode 2 text box.
     */
    private int[] labelRect;
    private int[] scrollRect;

    /**
     * Loads the menu sprite sheet, the menu background images and the default soft-key texts, then
     * enters mode selection with initStep at -1, so the first update() runs that screen's setup.
     * Because screenState and initStep are static, building a new instance also resets any screen
     * left over from an earlier one.
     */
    public GameScreen() {
        initStep = -1;
        menuSprites = new SpriteSheet("/menu.png", "/menu.bin");
        menuSprites.load();
        // This title position is replaced by mode-selection setup before it is drawn, because
        // renderMenu returns early until that setup has run.
        titleX = menuSprites.getWidth(33) >> 1;
        // Vertical centre of frame 33 plus half the header font height.
        titleY = menuSprites.getY(33) + (menuSprites.getHeight(33) >> 1) + (GameCanvas.headerFont.getHeight() >> 1);
        whitePatch = ImageLoader.load("/whitepatch.png");
        ground = ImageLoader.load("/ground.png");
        sky = ImageLoader.load("/sky.png");
        // Only these two loads are guarded. If either throws, frontBg and backBg stay null and the
        // exception is printed to the console; the three loads above are not guarded.
        try {
            frontBg = ImageLoader.load("/frontBG.png");
            backBg = ImageLoader.load("/backBG.png");
        } catch (Exception exception) {
            System.out.println(" ERROR LOADING BG IMAGES " + exception);
        }
        // GameUtil.getString is only used between openStrings and closeStrings, and every block of
        // lookups in this class follows that pairing.
        GameUtil.openStrings(GameCanvas.languageFile);
        softLeft = GameUtil.getString(18);
        GameUtil.getString(24);
        softRight = GameUtil.getString(17);
        GameUtil.closeStrings();
        screenState = STATE_MODE_SELECT;
    }

    /**
     * Switches from the menus into play. It releases references to the menu images and sprite
     * sheet, builds a GameLevel for the chosen mode, level and stage, and sets the play state.
     * Only the constructor loads menuSprites, so the menu branches of render() cannot draw again
     * on this instance afterwards. Music is prepared and started for any mode other than 2.
     */
    private void startGame() {
        softLeft = null;
        menuSprites = null;
        whitePatch = null;
        ground = null;
        sky = null;
        frontBg = null;
        backBg = null;
        level = new GameLevel(selection, currentLevel, currentStage);
        screenState = STATE_PLAY;
        if (selection != 2) {
            // prepare(true) comes before play(0, -1), the same pair the pause menu's resume item
            // uses.
            GameCanvas.soundManager.prepare(true);
            GameCanvas.soundManager.play(0, -1);
        }
    }

    /**
     * Freezes a running level by switching it to state 8 (pause) with stage -1, so the pause setup
     * runs on the next update. It does nothing before a game has started, because level is null
     * until startGame.
     */
    public final void pause() {
        if (level != null) {
            // remember where to return to unless already paused
            if (level.state != 8) {
                level.previousState = level.state;
            }
            // stage -1 makes the pause handler run its setup block, which stops and releases the
            // sound and loads the pause menu.
            level.stage = -1;
            level.state = 8;
        }
    }

    /**
     * Restarts sound only when the level is not in pause. From pause, sound comes back only when
     * the pause menu's resume item is chosen.
     */
    public final void resume() {
        if (level != null && level.state != 8) {
            GameCanvas.playSound();
        }
    }

    /**
     * Advances the current screen by one step and reports whether it stays active. Each menu
     * screen has a setup block guarded by initStep == -1 that loads its strings and data, followed
     * by key handling. The mode and continue menus return right after setup, so their first call
     * reads no keys. The level and stage pickers go on to read keys in the same call. Play returns
     * false when its handler sets running to false, and mode selection returns false on back.
     */
    public final boolean update() {
        switch (screenState) {
            case STATE_MODE_SELECT: {
                // Setup loads the mode labels and soft keys, reads saved progress to decide later
                // where each mode leads, fixes the title position and resets the key-repeat flags.
                if (initStep == -1) {
                    menuIndex = 0;
                    wrapMenu = true;
                    GameUtil.openStrings(GameCanvas.languageFile);
                    mode1Label = GameUtil.getString(61);
                    mode2Label = GameUtil.getString(62);
                    titleText = GameUtil.getString(63);
                    softLeft = GameUtil.getString(18);
                    softRight = GameUtil.getString(17);
                    GameUtil.closeStrings();
                    // Display order is mode2Label first, then mode1Label, and menuFrames follows the
                    // same order.
                    menuItems = new String[]{mode2Label, mode1Label};
                    menuFrames = new int[]{12, 11};
                    // A new SaveData is opened and loaded before the static reads and closed after
                    // them. Every record access in this class uses the same open, load, close
                    // bracket, with save added before close when writing.
                    store = new SaveData();
                    store.open();
                    store.load();
                    savedLevel = SaveData.read((byte) 8);
                    savedStage = SaveData.read((byte) 1);
                    savedRecords = new byte[12];
                    // Records are numbered from 1: index i holds record i + 1. So
                    // savedRecords[8..11] are records 9 to 12, the four that a mode 1 reset
                    // clears.
                    for (int i1 = 0; i1 < savedRecords.length; i1++) {
                        savedRecords[i1] = SaveData.read((byte) (i1 + 1));
                    }
                    // Packs the four mode 1 record bytes into one int. It is only compared with 0,
                    // to choose between the instructions screen and the continue menu for mode 1.
                    savedProgress = SaveData.toInt(savedRecords[8], savedRecords[9], savedRecords[10], savedRecords[11]);
                    store.close();
                    // x is 240 less half of frame 24's width. y is frame 33's vertical centre,
                    // without the half font height the constructor adds.
                    titleX = 240 - (menuSprites.getWidth(24) >> 1);
                    titleY = menuSprites.getY(33) + (menuSprites.getHeight(33) >> 1);
                    // A fresh two-slot array. Slot 0 marks a recent up press and slot 1 a recent
                    // down press; render uses them to blink the arrows.
                    GameCanvas.buttonFlags = new byte[2];
                    // initStep goes to 0, so from the next call on the setup block is skipped and
                    // keys are read.
                    initStep++;
                    return true;
                }
                // Back releases the mode labels and returns false, telling the caller this screen
                // is done.
                if (GameCanvas.isButtonDown(KEY_BACK)) {
                    resetMenuState();
                    return false;
                }
                // Adding length before subtracting 1 keeps the index non-negative under Java's %.
                // With 2 items, index 0 goes to (0 + 2 - 1) % 2 = 1.
                if (GameCanvas.isButtonDown(KEY_UP)) {
                    GameCanvas.buttonHeld = true;
                    GameCanvas.buttonFlags[0] = 1;
                    menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
                } else if (GameCanvas.isButtonDown(KEY_DOWN)) {
                    GameCanvas.buttonHeld = true;
                    GameCanvas.buttonFlags[1] = 1;
                    menuIndex = (menuIndex + 1) % menuItems.length;
                } else if (GameCanvas.isButtonDown(KEY_LSK) || GameCanvas.isButtonDown(KEY_FIRE)) {
                    // Items are matched by reference (==). This only works because menuItems holds
                    // the very String objects stored in mode1Label and mode2Label; copies or freshly
                    // built strings would match no branch.
                    if (menuItems[menuIndex] == mode2Label) {
                        selection = 2;
                        // Mode 2 has no progress when records 8 and 1 are both 0, so it goes to
                        // the instructions screen; any other value offers Continue and Reset.
                        if (savedLevel == 0 && savedStage == 0) {
                            screenState = STATE_INSTRUCTIONS;
                        } else {
                            screenState = STATE_MODE_MENU;
                        }
                    } else if (menuItems[menuIndex] == mode1Label) {
                        selection = 1;
                        // Mode 1 looks only at savedProgress, the packed records 9 to 12.
                        if (savedProgress == 0) {
                            screenState = STATE_INSTRUCTIONS;
                        } else {
                            screenState = STATE_MODE_MENU;
                        }
                    }
                    // Releases the labels and sets initStep to -1, so the next screen runs its own
                    // setup. If neither branch matched, screenState is unchanged, and mode
                    // selection simply reruns its setup.
                    resetMenuState();
                }
                // Key-repeat timer. While buttonHeld is true, frameCounter rises once per update;
                // when it is found above 10 it returns to 0 and both arrow flags clear. A flag set
                // by a press is therefore cleared at most eleven updates later: pressing with the
                // counter at 0 lets it climb to 11, and the eleventh update after the press resets
                // it.
                if (GameCanvas.frameCounter > 10) {
                    GameCanvas.frameCounter = 0;
                    if (GameCanvas.buttonFlags[0] == 1) {
                        GameCanvas.buttonFlags[0] = 0;
                    }
                    if (GameCanvas.buttonFlags[1] == 1) {
                        GameCanvas.buttonFlags[1] = 0;
                    }
                } else if (GameCanvas.buttonHeld) {
                    GameCanvas.frameCounter++;
                }
                return true;
            }
            case STATE_MODE_MENU: {
                // Continue / reset progress menu
                if (initStep == -1) {
                    dialogOpen = 0;
                    menuIndex = 0;
                    wrapMenu = true;
                    GameUtil.openStrings(GameCanvas.languageFile);
                    continueLabel = GameUtil.getString(28);
                    resetLabel = GameUtil.getString(12);
                    promptText = GameUtil.getString(89);
                    dialogLeft = GameUtil.getString(1);
                    dialogRight = GameUtil.getString(2);
                    softLeft = GameUtil.getString(18);
                    softRight = GameUtil.getString(17);
                    GameUtil.closeStrings();
                    subMenuItems = new String[]{continueLabel, resetLabel};
                    menuFrames = new int[]{13, 27};
                    GameCanvas.buttonFlags = new byte[2];
                    initStep++;
                    return true;
                }
                // Back closes the confirmation if it is open. Otherwise it releases this menu's
                // strings and returns to mode selection, whose setup then reads the save records
                // again.
                if (GameCanvas.isButtonDown(KEY_BACK)) {
                    if (dialogOpen == 0) {
                        resetDialogState();
                        screenState = STATE_MODE_SELECT;
                    } else {
                        dialogOpen = 0;
                    }
                } else if (GameCanvas.isButtonDown(KEY_UP)) {
                    GameCanvas.buttonHeld = true;
                    GameCanvas.buttonFlags[0] = 1;
                    menuIndex = (menuIndex + subMenuItems.length - 1) % subMenuItems.length;
                } else if (GameCanvas.isButtonDown(KEY_DOWN)) {
                    GameCanvas.buttonHeld = true;
                    GameCanvas.buttonFlags[1] = 1;
                    menuIndex = (menuIndex + 1) % subMenuItems.length;
                } else if (GameCanvas.isButtonDown(KEY_LSK) || GameCanvas.isButtonDown(KEY_FIRE)) {
                    if (dialogOpen == 0) {
                        // This is the same reference match as in the mode list, against
                        // continueLabel and resetLabel.
                        if (subMenuItems[menuIndex] == continueLabel) {
                            resetDialogState();
                            // Mode 2 continues through the level and stage pickers. Mode 1 starts
                            // play at once with the current currentLevel and currentStage.
                            if (selection == 2) {
                                screenState = STATE_LEVEL_SELECT;
                            } else {
                                startGame();
                            }
                        } else if (subMenuItems[menuIndex] == resetLabel) {
                            // The first press on Reset only opens the confirmation. The reset
                            // itself happens on the next press of fire or the left soft key while
                            // dialogOpen is 1.
                            dialogOpen++;
                        }
                    } else {
                        // While the confirmation is open, either soft key confirms the reset, and
                        // only the chosen mode's records change. Mode 2 gets records 2..7 cleared
                        // except record 6, which is set to 10; mode 1 gets records 9..12 cleared.
                        // The instructions screen then runs, and in mode 2 its setup also zeroes
                        // records 8 and 1.
                        dialogOpen = 0;
                        store.open();
                        store.load();
                        if (selection == 2) {
                            SaveData.write((byte) 2, (byte) 0);
                            SaveData.write((byte) 3, (byte) 0);
                            SaveData.write((byte) 4, (byte) 0);
                            SaveData.write((byte) 5, (byte) 0);
                            SaveData.write((byte) 6, (byte) 10);
                            SaveData.write((byte) 7, (byte) 0);
                        } else {
                            SaveData.write((byte) 9, (byte) 0);
                            SaveData.write((byte) 10, (byte) 0);
                            SaveData.write((byte) 11, (byte) 0);
                            SaveData.write((byte) 12, (byte) 0);
                        }
                        store.save();
                        store.close();
                        resetDialogState();
                        // After a reset, both modes go to the instructions screen, whose setup
                        // also sets currentLevel and currentStage to 0 before play starts.
                        screenState = STATE_INSTRUCTIONS;
                    }
                }
                // Same key-repeat rollover as in mode selection.
                if (GameCanvas.frameCounter > 10) {
                    GameCanvas.frameCounter = 0;
                    if (GameCanvas.buttonFlags[0] == 1) {
                        GameCanvas.buttonFlags[0] = 0;
                    }
                    if (GameCanvas.buttonFlags[1] == 1) {
                        GameCanvas.buttonFlags[1] = 0;
                    }
                } else if (GameCanvas.buttonHeld) {
                    GameCanvas.frameCounter++;
                }
                return true;
            }
            case STATE_LEVEL_SELECT: {
                // Level select menu
                if (initStep == -1) {
                    wrapMenu = false;
                    // A new SaveData replaces the one made in mode selection. Stage select later
                    // reuses this object to save its choice, so level-select setup must have run
                    // before stage select writes.
                    store = new SaveData();
                    store.open();
                    store.load();
                    // Chained assignment: both currentLevel and unlockedLevel get record 8.
                    unlockedLevel = currentLevel = SaveData.read((byte) 8);
                    unlockedStage = SaveData.read((byte) 1);
                    store.close();
                    GameUtil.openStrings(GameCanvas.languageFile);
                    // Integer.parseInt throws NumberFormatException if either string is not a
                    // plain integer. The level and stage counts therefore depend on these language
                    // entries holding digits.
                    totalLevels = Integer.parseInt(GameUtil.getString(32));
                    totalStages = Integer.parseInt(GameUtil.getString(31));
                    levelPrefix = GameUtil.getString(49);
                    softLeft = GameUtil.getString(18);
                    softRight = GameUtil.getString(17);
                    GameUtil.closeStrings();
                    levelItems = new String[]{"", "", ""};
                    menuFrames = new int[]{21, 21, 21, 21, 21, 21, 21, 21, 21, 21};
                    GameCanvas.buttonFlags = new byte[2];
                    initStep++;
                }
                // Moving the cursor changes two values: menuIndex cycles over the three
                // placeholder items, and currentLevel wraps between 0 and totalLevels - 1. With 10
                // levels, up from level 0 gives 9 and down from 9 gives 0.
                if (GameCanvas.isButtonDown(KEY_UP)) {
                    GameCanvas.buttonHeld = true;
                    GameCanvas.buttonFlags[0] = 1;
                    menuIndex = (menuIndex + levelItems.length - 1) % levelItems.length;
                    if (currentLevel <= 0) {
                        currentLevel = totalLevels - 1;
                    } else {
                        currentLevel--;
                    }
                } else if (GameCanvas.isButtonDown(KEY_DOWN)) {
                    GameCanvas.buttonHeld = true;
                    GameCanvas.buttonFlags[1] = 1;
                    menuIndex = (menuIndex + 1) % levelItems.length;
                    if (currentLevel >= totalLevels - 1) {
                        currentLevel = 0;
                    } else {
                        currentLevel++;
                    }
                } else if (!GameCanvas.isButtonDown(KEY_LSK) && !GameCanvas.isButtonDown(KEY_FIRE)) {
                    if (GameCanvas.isButtonDown(KEY_BACK)) {
                        resetLevelState();
                        screenState = STATE_MODE_MENU;
                    }
                } else if (currentLevel <= unlockedLevel) {
                    // The furthest level starts on its furthest saved stage. An earlier level
                    // starts at stage 0 with all its stages open, so unlockedStage is raised to
                    // totalStages - 1. Backing out undoes that raise, because level-select setup
                    // reads record 1 again.
                    if (currentLevel == unlockedLevel) {
                        currentStage = unlockedStage;
                    } else {
                        currentStage = 0;
                        unlockedStage = totalStages - 1;
                    }
                    resetLevelState();
                    screenState = STATE_STAGE_SELECT;
                }
                // Same key-repeat rollover as in mode selection.
                if (GameCanvas.frameCounter > 10) {
                    GameCanvas.frameCounter = 0;
                    if (GameCanvas.buttonFlags[0] == 1) {
                        GameCanvas.buttonFlags[0] = 0;
                    }
                    if (GameCanvas.buttonFlags[1] == 1) {
                        GameCanvas.buttonFlags[1] = 0;
                    }
                } else if (GameCanvas.buttonHeld) {
                    GameCanvas.frameCounter++;
                }
                return true;
            }
            case STATE_STAGE_SELECT: {
                // Stage select within the chosen level
                if (initStep == -1) {
                    wrapMenu = false;
                    initStep++;
                    GameUtil.openStrings(GameCanvas.languageFile);
                    totalStages = Integer.parseInt(GameUtil.getString(31));
                    levelTitle = GameUtil.getString(33);
                    softLeft = GameUtil.getString(18);
                    softRight = GameUtil.getString(17);
                    GameUtil.closeStrings();
                    levelItems = new String[]{"", "", ""};
                    menuFrames = new int[]{21, 21, 21, 21, 21, 21, 21, 21, 21, 21};
                    GameCanvas.buttonFlags = new byte[2];
                }
                // Same wrap as the level picker, over stages 0 to totalStages - 1.
                if (GameCanvas.isButtonDown(KEY_UP)) {
                    GameCanvas.buttonHeld = true;
                    GameCanvas.buttonFlags[0] = 1;
                    menuIndex = (menuIndex + levelItems.length - 1) % levelItems.length;
                    if (currentStage <= 0) {
                        currentStage = totalStages - 1;
                    } else {
                        currentStage--;
                    }
                } else if (GameCanvas.isButtonDown(KEY_DOWN)) {
                    GameCanvas.buttonHeld = true;
                    GameCanvas.buttonFlags[1] = 1;
                    menuIndex = (menuIndex + 1) % levelItems.length;
                    if (currentStage >= totalStages - 1) {
                        currentStage = 0;
                    } else {
                        currentStage++;
                    }
                } else if (!GameCanvas.isButtonDown(KEY_LSK) && !GameCanvas.isButtonDown(KEY_FIRE)) {
                    // Back clears this picker's strings and sets initStep to -1 by hand.
                    // Level-select setup then reruns and reads the saved level and stage again.
                    if (GameCanvas.isButtonDown(KEY_BACK)) {
                        levelItems = null;
                        levelTitle = null;
                        initStep = -1;
                        softLeft = null;
                        softRight = null;
                        screenState = STATE_LEVEL_SELECT;
                    }
                } else if (currentStage <= unlockedStage) {
                    // Choosing exactly the furthest level and stage writes them to records 8 and
                    // 1, through the store created in level-select setup. Any other choice leaves
                    // the records unchanged.
                    if (currentLevel == unlockedLevel && currentStage == unlockedStage) {
                        store.open();
                        store.load();
                        SaveData.write((byte) 8, (byte) currentLevel);
                        SaveData.write((byte) 1, (byte) currentStage);
                        store.save();
                        store.close();
                    }
                    // Releases the picker strings and sets initStep back to -1 before play begins.
                    resetLevelState();
                    startGame();
                }
                // Same key-repeat rollover as in mode selection.
                if (GameCanvas.frameCounter > 10) {
                    GameCanvas.frameCounter = 0;
                    if (GameCanvas.buttonFlags[0] == 1) {
                        GameCanvas.buttonFlags[0] = 0;
                    }
                    if (GameCanvas.buttonFlags[1] == 1) {
                        GameCanvas.buttonFlags[1] = 0;
                    }
                } else if (GameCanvas.buttonHeld) {
                    GameCanvas.frameCounter++;
                }
                return true;
            }
            // Play. While level.loaded is false, each update calls loadLevel and nothing else.
            // After loading, each update first runs the shared per-frame animation for the active
            // states, then the handler for level.state. If a handler sets running to false, level
            // is dropped and update() returns false.
            case STATE_PLAY: {
                boolean running;
                if (!level.loaded) {
                    level.loadLevel();
                    running = true;
                } else {
                    // The shared back-to-pause check covers only states 2, 3, 4 and 9. State 1
                    // checks back itself, pause uses back to close its confirmation, and the
                    // remaining screens ignore it.
                    if ((level.state == 2 || level.state == 3 || level.state == 4 || level.state == 9)
                            && GameCanvas.isButtonDown(KEY_BACK)) {
                        // previousState keeps the interrupted state for the pause menu to return
                        // to, and stage -1 triggers the pause setup.
                        level.previousState = level.state;
                        level.stage = -1;
                        level.state = 8;
                    }
                    // Shared animation runs in states 1, 2, 3, 4 and 9, and in any other value not
                    // excluded here. It is skipped on the ready, won, game over, finish, pause and
                    // world-intro screens.
                    if (level.state != 8 && level.state != 10 && level.state != 0 && level.state != 5
                            && level.state != 6 && level.state != 7) {
                        // Parallax.offsets, bases, mode and tileWidth are static and read through
                        // the class. kind, subState, speed, reversed and restOffsets belong to the
                        // level's parallax object.
                        if (GameLevel.parallax != null) {
                            Parallax parallax = GameLevel.parallax;
                            switch (parallax.kind) {
                                case 1:
                                case 4:
                                    // vertical bobbing, or settling back to rest when reversed
                                    switch (parallax.subState) {
                                        // subState 0 moves offsets[1] up by speed until it reaches
                                        // restOffsets[1] - 20, then clamps there and switches to
                                        // 1. subState 1 moves down to restOffsets[1] + 20 and
                                        // switches back. With rest 100 and speed 3, the offset
                                        // swings between 80 and 120.
                                        case 0:
                                            if (!parallax.reversed) {
                                                if (Parallax.offsets[1] <= parallax.restOffsets[1] - 20) {
                                                    Parallax.offsets[1] = parallax.restOffsets[1] - 20;
                                                    parallax.subState = 1;
                                                    break;
                                                }
                                                Parallax.offsets[1] -= parallax.speed;
                                                break;
                                            }
                                            // When reversed, either subState steps offsets[1]
                                            // toward rest by speed and snaps onto rest once it is
                                            // within one step. It then sets subState 2, which the
                                            // default case leaves idle. Example with rest 100,
                                            // speed 3, starting at 107: 104, then 101, then 101 is
                                            // within 3 and snaps to 100.
                                            if (Parallax.offsets[1] > parallax.restOffsets[1] + parallax.speed) {
                                                Parallax.offsets[1] -= parallax.speed;
                                                break;
                                            }
                                            if (Parallax.offsets[1] < parallax.restOffsets[1] - parallax.speed) {
                                                Parallax.offsets[1] += parallax.speed;
                                                break;
                                            }
                                            Parallax.offsets[1] = parallax.restOffsets[1];
                                            parallax.subState = 2;
                                            break;
                                        case 1:
                                            if (!parallax.reversed) {
                                                if (Parallax.offsets[1] >= parallax.restOffsets[1] + 20) {
                                                    Parallax.offsets[1] = parallax.restOffsets[1] + 20;
                                                    parallax.subState = 0;
                                                    break;
                                                }
                                                Parallax.offsets[1] += parallax.speed;
                                                break;
                                            }
                                            if (Parallax.offsets[1] > parallax.restOffsets[1] + parallax.speed) {
                                                Parallax.offsets[1] -= parallax.speed;
                                                break;
                                            }
                                            if (Parallax.offsets[1] < parallax.restOffsets[1] - parallax.speed) {
                                                Parallax.offsets[1] += parallax.speed;
                                                break;
                                            }
                                            Parallax.offsets[1] = parallax.restOffsets[1];
                                            parallax.subState = 2;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                // Kind 3 advances animation 18 every update, and animation 17 as
                                // well when extraAnim is set.
                                case 3:
                                    if (parallax.extraAnim) {
                                        parallax.sprite.animate(17);
                                    }
                                    parallax.sprite.animate(18);
                                    break;
                                default:
                                    break;
                            }
                            // Kinds 2 and 4 set effect-sprite flag 0 whenever the static
                            // Parallax.mode is 0 and the flag is clear, so the flag is set again
                            // on any update where it has been cleared.
                            if ((parallax.kind == 2 || parallax.kind == 4) && Parallax.mode == 0
                                    && !parallax.effectSprite.isFlagSet(0)) {
                                parallax.effectSprite.setFlag(0);
                            }
                        }
                        if (GameLevel.player != null) {
                            Player player = GameLevel.player;
                            // Each mode picks its sprite frame. Modes 2, 5, 6 and 9 raise
                            // landingDone, animDone or finished once isFlagSet(frame) reports
                            // false; state 1 reads landingDone.
                            switch (player.mode) {
                                // Modes 0, 1 and 4 only show a fixed animation: frames 6, 1 and 7.
                                case 0:
                                    player.frame = 6;
                                    player.sprite.animate(player.frame);
                                    break;
                                case 1:
                                    player.frame = 1;
                                    player.sprite.animate(player.frame);
                                    break;
                                case 2:
                                    player.frame = 2;
                                    if (!player.sprite.isFlagSet(player.frame)) {
                                        player.landingDone = true;
                                    }
                                    break;
                                // Mode 3 is the swing. Its frame is 8 for kind 0 while stages
                                // remain, 0 when not airborne and setPhase is not 1, and 9
                                // otherwise. The rope end (xRange[1], yRange[1]) then moves along
                                // the swing path, and the player is placed on it.
                                case 3:
                                    if (player.kind == 0 && player.stages > 0) {
                                        player.frame = 8;
                                    } else if (!player.airborne && player.setPhase != 1) {
                                        player.frame = 0;
                                    } else {
                                        player.frame = 9;
                                    }
                                    player.sprite.animate(player.frame);
                                    // Fractional horizontal speed. Each update adds stepLo to
                                    // stepAccum and moves stepHi pixels, plus one extra pixel
                                    // whenever stepAccum has reached 10, after which only the
                                    // remainder is kept. With stepHi 14 and stepLo 6 the
                                    // accumulator runs 6, 12→2, 8, 14→4, 10→0: three extra pixels
                                    // in five updates, about 14.6 px per update.
                                    player.stepAccum += player.stepLo;
                                    // motion cycles 3 → 2 → 1 → 0 → 3. In 3 the end moves right
                                    // from the pivot xRange[0] to maxLimit, in 2 it returns left
                                    // to the pivot, in 1 it goes on left to minLimit, and in 0 it
                                    // returns right to the pivot. yRange[1] drops by moveStep
                                    // while moving away from the pivot and grows back while
                                    // returning, so the end swings below (xRange[0], yRange[0]).
                                    switch (player.motion) {
                                        case 0:
                                            player.xRange[1] += player.stepHi;
                                            if (player.stepAccum >= 10) {
                                                player.xRange[1]++;
                                                player.stepAccum %= 10;
                                            }
                                            // velocity and vertAccel change by one on each step.
                                            // State 4 later moves the falling player by these
                                            // values, so the phase of the swing feeds into that
                                            // fall.
                                            player.velocity--;
                                            player.vertAccel++;
                                            // Reaching the pivot clamps x onto it and switches to
                                            // motion 3, without moving y on that update.
                                            if (player.xRange[1] >= player.xRange[0]) {
                                                player.xRange[1] = player.xRange[0];
                                                player.motion = 3;
                                                break;
                                            }
                                            player.yRange[1] += player.moveStep;
                                            break;
                                        case 1:
                                            // Motion 1 moves only while x is at or right of
                                            // minLimit. Reaching minLimit clamps x, switches to
                                            // motion 0 and clears stepAccum.
                                            if (player.xRange[1] >= player.minLimit) {
                                                player.xRange[1] -= player.stepHi;
                                                if (player.stepAccum >= 10) {
                                                    player.xRange[1]--;
                                                    player.stepAccum %= 10;
                                                }
                                                player.velocity--;
                                                player.vertAccel--;
                                                if (player.xRange[1] <= player.minLimit) {
                                                    player.xRange[1] = player.minLimit;
                                                    player.motion = 0;
                                                    player.stepAccum = 0;
                                                    break;
                                                }
                                                player.yRange[1] -= player.moveStep;
                                            }
                                            break;
                                        case 2:
                                            player.xRange[1] -= player.stepHi;
                                            if (player.stepAccum >= 10) {
                                                player.xRange[1]--;
                                                player.stepAccum %= 10;
                                            }
                                            player.velocity++;
                                            player.vertAccel++;
                                            if (player.xRange[1] <= player.xRange[0]) {
                                                player.xRange[1] = player.xRange[0];
                                                player.motion = 1;
                                                break;
                                            }
                                            player.yRange[1] += player.moveStep;
                                            break;
                                        case 3:
                                            // Motion 3 is the only branch where the velocity
                                            // change depends on kind: kind 0 with stages left
                                            // keeps lowering it, and every other case raises it.
                                            if (player.xRange[1] <= player.maxLimit) {
                                                player.xRange[1] += player.stepHi;
                                                if (player.stepAccum >= 10) {
                                                    player.xRange[1]++;
                                                    player.stepAccum %= 10;
                                                }
                                                if (player.kind == 0 && player.stages > 0) {
                                                    player.velocity--;
                                                } else {
                                                    player.velocity++;
                                                }
                                                player.vertAccel--;
                                                if (player.xRange[1] >= player.maxLimit) {
                                                    player.xRange[1] = player.maxLimit;
                                                    player.motion = 2;
                                                    // A target hit is settled at the right end of the
                                                    // swing. Speed switches to the setting derived from
                                                    // the limits, moveStep becomes 5, one stage is used
                                                    // up and the player becomes airborne. With limits 10
                                                    // and 240, stepHi = 230 / 16 = 14 and stepLo = 230 %
                                                    // 16 = 6.
                                                    if (player.targetHit) {
                                                        player.stepHi = (byte) ((player.maxLimit - player.minLimit) / 16);
                                                        player.stepLo = (byte) ((player.maxLimit - player.minLimit) % 16);
                                                        player.moveStep = 5;
                                                        if (player.stages > 0) {
                                                            player.stages--;
                                                        }
                                                        player.targetHit = false;
                                                        player.airborne = true;
                                                    }
                                                    // Kind 0 treats one remaining stage as none once the
                                                    // swing reaches its right end.
                                                    if (player.kind == 0 && player.stages == 1) {
                                                        player.stages = 0;
                                                    }
                                                    player.stepAccum = 0;
                                                    break;
                                                }
                                                player.yRange[1] -= player.moveStep;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // The player follows the rope end on every swing update.
                                    player.posX = player.xRange[1];
                                    player.posY = player.yRange[1];
                                    break;
                                case 4:
                                    player.frame = 7;
                                    player.sprite.animate(player.frame);
                                    break;
                                case 5:
                                    player.frame = 4;
                                    if (!player.sprite.isFlagSet(player.frame)) {
                                        player.animDone = true;
                                    }
                                    break;
                                case 6:
                                    player.frame = 3;
                                    if (!player.sprite.isFlagSet(player.frame)) {
                                        player.animDone = true;
                                    }
                                    break;
                                case 7:
                                    if (player.altDeath) {
                                        player.frame = 12;
                                    } else {
                                        player.frame = 5;
                                    }
                                    player.sprite.isFlagSet(player.frame);
                                    break;
                                case 8:
                                    player.frame = 11;
                                    player.sprite.isFlagSet(player.frame);
                                    break;
                                case 9:
                                    player.frame = 10;
                                    if (!player.sprite.isFlagSet(player.frame)) {
                                        player.finished = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Target handling runs after the mode update, so it can override the
                            // posX that mode 3 has just set.
                            switch (player.kind) {
                                case 0:
                                    // Kind 0 target: when the swinging player's left edge reaches
                                    // targetX + 28, the player is pushed right of that line, the
                                    // swing restarts in motion 3 and one stage is used up.
                                    // Reaching 1 stage starts the target flash. The pushed posX
                                    // holds only until the next update, when mode 3 copies
                                    // xRange[1] into posX again.
                                    if (player.stages > 0 && player.mode == 3
                                            && player.posX - (player.width >> 1) <= player.targetX + 28) {
                                        player.posX = player.targetX + 28 + (player.width >> 1);
                                        player.motion = 3;
                                        System.out.println("******************" + player.stages);
                                        player.stages--;
                                        System.out.println("------------------" + player.stages);
                                        if (player.stages == 1) {
                                            player.targetFlash = true;
                                        }
                                    }
                                    break;
                                case 1:
                                    // Kind 1 targets move and can be hit only while stages remain,
                                    // and animation 2 plays on each of those updates.
                                    if (player.stages > 0) {
                                        player.targetSprite.animate(2);
                                        // Kind 1 targets bob from 20 px above to 20 px below
                                        // yRange[1] at 4 px per update. targetDir 0 moves up and 1
                                        // moves down, and each limit clamps and reverses.
                                        switch (player.targetDir) {
                                            case 0:
                                                if (player.targetY < player.yRange[1] - 20) {
                                                    player.targetY = player.yRange[1] - 20;
                                                    player.targetDir = 1;
                                                    break;
                                                }
                                                player.targetY -= 4;
                                                break;
                                            case 1:
                                                if (player.targetY > player.yRange[1] + 20) {
                                                    player.targetY = player.yRange[1] + 20;
                                                    player.targetDir = 0;
                                                    break;
                                                }
                                                player.targetY += 4;
                                                break;
                                            default:
                                                break;
                                        }
                                        // The target's hit box is a fixed 10 x 10 at (targetX,
                                        // targetY), tested against the player's full width and
                                        // height.
                                        if (GameUtil.intersects(player.posX, player.posY, player.width, player.height,
                                                player.targetX, player.targetY, 10, 10)) {
                                            // A hit is only recorded here. The swing code settles
                                            // it when the rope end reaches maxLimit, and clears
                                            // targetHit there.
                                            player.targetHit = true;
                                            player.hitFlash = true;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Each flash request sets its target-sprite flag once and then clears
                            // itself. While that flag is already set, the request stays pending.
                            if (player.hitFlash && !player.targetSprite.isFlagSet(16)) {
                                player.targetSprite.setFlag(16);
                                player.hitFlash = false;
                            }
                            if (player.targetFlash && !player.targetSprite.isFlagSet(8)) {
                                player.targetSprite.setFlag(8);
                                player.targetFlash = false;
                            }
                        }
                        // HUD direction arrows: the sign of player.fx picks animation 10 or 11,
                        // the sign of fy picks 13 or 12, and zero plays neither.
                        if (GameLevel.player.fx > 0) {
                            level.hudSprites.animate(10);
                        } else if (GameLevel.player.fx < 0) {
                            level.hudSprites.animate(11);
                        }
                        if (GameLevel.player.fy > 0) {
                            level.hudSprites.animate(13);
                        } else if (GameLevel.player.fy < 0) {
                            level.hudSprites.animate(12);
                        }
                        // Bonus items. When none are on screen, the state is 1 and Parallax.mode
                        // is not 0, an update spawns a row of three whenever GameUtil.random(30)
                        // returns 0. The row is centred at x 120 on the parallax y offset and
                        // spaced by the width of HUD frame 7, and comboCount restarts at 0.
                        if (!level.spawnedA && !level.spawnedB && !level.spawnedC && level.state == 1
                                && Parallax.mode != 0) {
                            level.randomRoll = (byte) GameUtil.random(30);
                            if (level.randomRoll == 0) {
                                GameLevel.shakeX = 120;
                                GameLevel.shakeY = Parallax.offsets[0];
                                GameLevel.spreadX = level.hudSprites.getWidth(7);
                                level.spawnedA = true;
                                level.spawnedB = true;
                                level.spawnedC = true;
                                level.comboCount = 0;
                            }
                        } else if (level.spawnedA || level.spawnedB || level.spawnedC) {
                            // spawnRect is HUD frame 7's rectangle moved to where the items are
                            // now. In state 9 it follows Parallax.bases[2] and offsets[2], less
                            // 120 and 190; otherwise it is shifted by shakeX and shakeY.
                            level.spawnRect = level.hudSprites.getRect(7);
                            if (level.state == 9) {
                                level.spawnRect[0] += Parallax.bases[2] - 120;
                                level.spawnRect[1] += Parallax.offsets[2] - 190;
                            } else {
                                level.spawnRect[0] += GameLevel.shakeX;
                                level.spawnRect[1] += GameLevel.shakeY;
                            }
                            // The player's hit box is its sprite rectangle 7.
                            level.playerRect = GameLevel.player.getRect(7);
                            if (level.spawnedA && GameUtil.intersects(level.playerRect[0], level.playerRect[1],
                                    level.playerRect[2], level.playerRect[3], level.spawnRect[0], level.spawnRect[1],
                                    level.spawnRect[2], level.spawnRect[3])) {
                                // Each collected item adds a brick. A collect that finds bricks at
                                // 19, the twentieth counting from 0, trades them for a life and
                                // sets bricks back to 0. indicatorState picks the HUD effect: 1
                                // for a life, 2 for a brick.
                                if (level.bricks >= 19) {
                                    level.bricks = 0;
                                    GameLevel.lives++;
                                    level.indicatorState = 1;
                                } else {
                                    level.bricks++;
                                    level.indicatorState = 2;
                                }
                                // Collecting clears that item's spawn flag, queues its ball effect
                                // and counts toward the combo.
                                level.spawnedA = false;
                                level.ballFlags[0] = 1;
                                level.comboCount++;
                            }
                            // Item B is tested spreadX to the left of item A, and item C below
                            // spreadX to the right, with the same brick and life rule.
                            if (level.spawnedB && GameUtil.intersects(level.playerRect[0], level.playerRect[1],
                                    level.playerRect[2], level.playerRect[3], level.spawnRect[0] - GameLevel.spreadX,
                                    level.spawnRect[1], level.spawnRect[2], level.spawnRect[3])) {
                                if (level.bricks >= 19) {
                                    level.bricks = 0;
                                    GameLevel.lives++;
                                    level.indicatorState = 1;
                                } else {
                                    level.bricks++;
                                    level.indicatorState = 2;
                                }
                                level.spawnedB = false;
                                level.ballFlags[1] = 1;
                                level.comboCount++;
                            }
                            if (level.spawnedC && GameUtil.intersects(level.playerRect[0], level.playerRect[1],
                                    level.playerRect[2], level.playerRect[3], level.spawnRect[0] + GameLevel.spreadX,
                                    level.spawnRect[1], level.spawnRect[2], level.spawnRect[3])) {
                                if (level.bricks >= 19) {
                                    level.bricks = 0;
                                    GameLevel.lives++;
                                    level.indicatorState = 1;
                                } else {
                                    level.bricks++;
                                    level.indicatorState = 2;
                                }
                                level.spawnedC = false;
                                level.ballFlags[2] = 1;
                                level.comboCount++;
                            }
                        }
                        // Perfect round: if all three items of the current row were collected and
                        // bonusValue equals the first threshold, the player gets 2000 extra
                        // points. This check runs on every update while state 3 is cleared, and
                        // comboCount is zeroed right after, so the bonus is paid once.
                        if (level.state == 3 && level.cleared) {
                            if (level.comboCount == 3 && level.bonusValue == Constants.bonusThresholds[0]) {
                                level.perfectBonus = true;
                                GameLevel.totalScore += 2000;
                            }
                            level.comboCount = 0;
                        }
                        // A pending HUD effect starts once its sprite flag is clear, and
                        // indicatorState then drops to 0. While the flag is still set, the request
                        // waits.
                        switch (level.indicatorState) {
                            case 1:
                                if (!level.hudSprites.isFlagSet(0)) {
                                    level.hudSprites.setFlag(0);
                                    level.indicatorState = 0;
                                }
                                break;
                            case 2:
                                if (!level.hudSprites.isFlagSet(1)) {
                                    level.hudSprites.setFlag(1);
                                    level.indicatorState = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        // Ball effects use HUD flags 9, 14 and 15 for items A, B and C, with the
                        // same wait-then-start rule.
                        if (level.ballFlags[0] == 1 && !level.hudSprites.isFlagSet(9)) {
                            level.hudSprites.setFlag(9);
                            level.ballFlags[0] = 0;
                        }
                        if (level.ballFlags[1] == 1 && !level.hudSprites.isFlagSet(14)) {
                            level.hudSprites.setFlag(14);
                            level.ballFlags[1] = 0;
                        }
                        if (level.ballFlags[2] == 1 && !level.hudSprites.isFlagSet(15)) {
                            level.hudSprites.setFlag(15);
                            level.ballFlags[2] = 0;
                        }
                    }
                    // Per-state handlers. Each uses level.stage == -1 as its own setup marker,
                    // just as the menus use initStep. A state's setup block runs only on an update
                    // where stage is -1.
                    switch (level.state) {
                        case 0: {
                            // Ready state - shows beginning widgets
                            if (level.stage == -1) {
                                Player player = GameLevel.player;
                                player.mode = 0;
                                GameUtil.openStrings(GameCanvas.languageFile);
                                level.levelTitleA = GameUtil.getString(33);
                                level.footerText = GameUtil.getString(3);
                                level.rewardA = GameUtil.getString(34);
                                level.rewardB = GameUtil.getString(35);
                                GameUtil.closeStrings();
                                if (GameLevel.parallax.kind == 1 || GameLevel.parallax.kind == 4) {
                                    GameLevel.parallax.reversed = false;
                                    GameLevel.parallax.subState = 0;
                                }
                                level.blackPatch = ImageLoader.load("/whitepatch.png");
                                level.stage++;
                            }
                            // Fire releases the ready-screen texts, moves to state 1 and starts
                            // track 0.
                            if (GameCanvas.isButtonDown(KEY_FIRE)) {
                                level.levelTitleA = null;
                                level.footerText = null;
                                level.blackPatch = null;
                                level.rewardA = null;
                                level.rewardB = null;
                                level.stage = -1;
                                level.state = 1;
                                GameCanvas.soundManager.play(0, -1);
                            }
                            running = true;
                            break;
                        }
                        case 1: {
                            // Drop / launch state
                            if (level.stage == -1) {
                                Player player = GameLevel.player;
                                player.mode = 0;
                                // ticks counts a short wait before the drop. It starts at 0 and
                                // rises by one per update, so fall is first called on the seventh
                                // update, counting the setup one.
                                level.ticks = 0;
                                level.stage++;
                            }
                            // State 1 checks back itself, because the shared pause check covers
                            // only states 2, 3, 4 and 9.
                            if (GameCanvas.isButtonDown(KEY_BACK)) {
                                level.previousState = level.state;
                                level.stage = -1;
                                level.state = 8;
                            }
                            boolean proceed;
                            if (level.ticks > 5) {
                                // If fall returns true the player goes to mode 1. Otherwise mode 2
                                // plays until it sets landingDone, and the next pass consumes that
                                // flag and moves to state 2 with stage -1 so the swing setup runs.
                                if (GameLevel.player.fall((byte) 0, Parallax.bases[0] - (Parallax.tileWidth >> 1))) {
                                    Player player = GameLevel.player;
                                    player.mode = 1;
                                    proceed = true;
                                } else {
                                    Player player = GameLevel.player;
                                    if (player.landingDone) {
                                        player.landingDone = false;
                                        level.stage = -1;
                                        proceed = false;
                                    } else {
                                        player.mode = 2;
                                        proceed = true;
                                    }
                                }
                            } else {
                                level.ticks++;
                                proceed = true;
                            }
                            if (!proceed) {
                                level.state = 2;
                            }
                            running = true;
                            break;
                        }
                        case 2: {
                            // Jump logic — player and target
                            if (level.stage == -1) {
                                Player player = GameLevel.player;
                                // The swing spans x 10 to 240 with its pivot midway at the top of
                                // the screen. minLimit + maxLimit >> 1 parses as (10 + 240) >> 1 =
                                // 125, because + binds tighter than >>. The rope end starts at the
                                // player's current position.
                                player.minLimit = 10;
                                player.maxLimit = 240;
                                int minLimit = player.minLimit;
                                int maxLimit = player.maxLimit;
                                player.xRange[0] = minLimit + maxLimit >> 1;
                                player.yRange[0] = 0;
                                player.xRange[1] = player.posX;
                                player.yRange[1] = player.posY;
                                System.out.println("minLimit:" + minLimit);
                                System.out.println("maxLimit:" + maxLimit);
                                if (player.kind == 0) {
                                    // For kind 0 the target sits 28 px left of the pivot. The kind
                                    // 0 check in the update loop tests against targetX + 28, so
                                    // it tests against the pivot itself (97 + 28 = 125).
                                    player.targetX = player.xRange[0] - 28;
                                    player.targetY = player.yRange[1] + 34;
                                } else if (player.kind == 1) {
                                    // Kind 1 places the target near the middle: maxLimit -
                                    // minLimit >> 1 is (240 - 10) >> 1 = 115, plus
                                    // GameUtil.random(10). It starts level with the rope end and
                                    // moving down (targetDir 1).
                                    player.targetX = GameUtil.random(minLimit) + (maxLimit - minLimit >> 1);
                                    player.targetY = player.yRange[1];
                                    player.targetDir = 1;
                                }
                                // Start values: moveStep 3 and velocity 2, negated to -2 except
                                // for kind 0 with stages left, and vertAccel -8.
                                player.moveStep = 3;
                                player.velocity = 2;
                                if (player.kind != 0 || player.stages == 0) {
                                    player.velocity = (byte) (-player.velocity);
                                }
                                player.vertAccel = 8;
                                player.vertAccel = (byte) (-player.vertAccel);
                                // setPhase 0 uses stepHi 11 and stepLo 10; the accumulator reaches
                                // 10 on every update, giving exactly 12 px per update. Any other
                                // setPhase uses the limit-derived 14 and 6 with moveStep 5.
                                if (player.setPhase == 0) {
                                    player.stepHi = 11;
                                    player.stepLo = 10;
                                } else {
                                    player.stepHi = (byte) ((player.maxLimit - player.minLimit) / 16);
                                    player.stepLo = (byte) ((player.maxLimit - player.minLimit) % 16);
                                    player.moveStep = 5;
                                }
                                player.motion = 3;
                                player.mode = 3;
                                level.stage++;
                            } else if (GameCanvas.isButtonDown(KEY_FIRE)) {
                                GameLevel.player.airborne = false;
                                Player player = GameLevel.player;
                                player.mode = 4;
                                level.stage = -1;
                            }
                            if (level.stage == -1) {
                                level.state = 3;
                            }
                            running = true;
                            break;
                        }
                        case 3:
                            // State 3 hands the whole update to GameLevel.updateLevel, whose
                            // result decides whether play continues.
                            running = level.updateLevel();
                            break;
                        case 4: {
                            // Lose state — life lost animation
                            if (level.stage == -1) {
                                // Setup restarts any parallax bobbing from subState 0, loads the
                                // life-lost image, sets a 20-update wait and switches the player
                                // to mode 7.
                                if (GameLevel.parallax.kind == 1 || GameLevel.parallax.kind == 4) {
                                    GameLevel.parallax.reversed = false;
                                    GameLevel.parallax.subState = 0;
                                }
                                level.lifeLostImage = ImageLoader.load("/LifeLost.png");
                                level.lifeLostTimer = 20;
                                Player player = GameLevel.player;
                                player.mode = 7;
                                level.animTick = 0;
                                level.stage++;
                            } else {
                                // animTick runs from 1 to 19 and wraps to 0 at 20. render shows
                                // the life-lost image when animTick % 5 is 0, 1 or 2, so the image
                                // blinks.
                                level.animTick++;
                                if (level.animTick % 20 == 0) {
                                    level.animTick = 0;
                                }
                                boolean proceed = true;
                                Player player = GameLevel.player;
                                // altDeath copies level.airborne and makes mode 7 use frame 12
                                // instead of 5. With altDeath set, the body only moves once
                                // sprite.getFrameAt(frame) is above 11.
                                player.altDeath = level.airborne;
                                // The fall continues until posY passes 320, the bottom of the 240
                                // x 320 play area. Each update moves x by -(velocity + fx) and y
                                // by fy + vertAccel, then adds 3 to vertAccel as gravity. Starting
                                // from vertAccel -8, the y steps are fy - 8, fy - 5, fy - 2, fy +
                                // 1: up first, then down.
                                if (player.posY > 320) {
                                    proceed = false;
                                } else {
                                    if (!player.altDeath || player.sprite.getFrameAt(player.frame) > 11) {
                                        player.posX -= player.velocity + player.fx;
                                        player.posY += player.fy + player.vertAccel;
                                        player.vertAccel += 3;
                                    }
                                }
                                // Below the screen, the HUD life indicator is requested on every
                                // update while lifeLostTimer counts down from 20. On the
                                // twenty-first such update the timer is found at 0 and a life is
                                // removed. With fewer than one life left the game goes to game
                                // over (state 6); otherwise the player is reset at the first
                                // parallax base and the drop restarts in state 1.
                                if (!proceed) {
                                    level.indicatorState = 1;
                                    if (level.lifeLostTimer == 0) {
                                        GameLevel.lives--;
                                        if (GameLevel.lives < 1) {
                                            level.resetFlags();
                                            level.state = 6;
                                        } else {
                                            level.resetFlags();
                                            // resetPlayer, then placeAt puts the player at
                                            // Parallax.bases[0], Parallax.offsets[0].
                                            GameLevel.player.resetPlayer();
                                            GameLevel.player.placeAt(Parallax.bases[0], Parallax.offsets[0]);
                                            level.state = 1;
                                        }
                                    } else {
                                        level.lifeLostTimer--;
                                    }
                                }
                            }
                            running = true;
                            break;
                        }
                        case 5: {
                            // Level won
                            if (level.stage == -1) {
                                // The win screen is prepared on its first pass; fire on a later
                                // pass leaves it.
                                level.prepareWinScreen();
                            } else if (GameCanvas.isButtonDown(KEY_FIRE)) {
                                // Fire releases the win-screen assets and picks the next state.
                                // Finishing the last world goes to state 7, a levelNumber above 0
                                // restarts at the ready screen, and levelNumber 0 opens the world
                                // intro (state 10). Both continuing branches prepare the sound
                                // manager and call resetWorld.
                                level.levelLabel = null;
                                level.levelName = null;
                                level.footerText = null;
                                level.blackPatch = null;
                                level.whitePatch = null;
                                level.spriteSheet = null;
                                level.winShown = false;
                                level.stage = -1;
                                if (GameLevel.worldIndex == GameLevel.totalWorlds) {
                                    level.state = 7;
                                } else if (GameLevel.levelNumber > 0) {
                                    GameCanvas.soundManager.prepare(true);
                                    level.resetWorld();
                                    level.state = 0;
                                } else {
                                    GameCanvas.soundManager.prepare(true);
                                    level.resetWorld();
                                    level.state = 10;
                                }
                            }
                            running = true;
                            break;
                        }
                        case 6: {
                            // Game over
                            if (level.stage == -1) {
                                // Setup loads the title, footer and result texts, both patch
                                // images and the level sprite sheet. It keeps frame 3's rectangle
                                // as the box for the score or win text.
                                GameUtil.openStrings(GameCanvas.languageFile);
                                level.endTitle = GameUtil.getString(44);
                                GameUtil.getString(37);
                                level.footerText = GameUtil.getString(3);
                                level.levelTitleA = GameUtil.getString(33);
                                level.winText = GameUtil.getString(82);
                                GameUtil.closeStrings();
                                level.whitePatch = ImageLoader.load("/whitepatch.png");
                                level.blackPatch = ImageLoader.load("/blackpatch.png");
                                level.spriteSheet = new SpriteSheet("/level_sprite.png", "/level.bin");
                                level.spriteSheet.load();
                                level.labelRect = level.spriteSheet.getRect(3);
                                level.stage++;
                            } else if (GameCanvas.isButtonDown(KEY_FIRE)) {
                                level.endTitle = null;
                                level.footerText = null;
                                level.levelTitleA = null;
                                level.winText = null;
                                level.blackPatch = null;
                                level.whitePatch = null;
                                level.spriteSheet = null;
                                level.stage = -1;
                                // Leaving game over writes 10 to record 6, the same value a mode 2
                                // reset gives it. resetLevel then runs, and running false ends
                                // play.
                                level.saveData.open();
                                level.saveData.load();
                                SaveData.write((byte) 6, (byte) 10);
                                level.saveData.save();
                                level.saveData.close();
                                level.resetLevel();
                                running = false;
                                break;
                            }
                            running = true;
                            break;
                        }
                        case 7: {
                            // All worlds finished
                            if (level.stage == -1) {
                                // The all-worlds-done setup loads its texts and sheet. Fire ends
                                // the game the same way as game over, but writes no records.
                                GameUtil.openStrings(GameCanvas.languageFile);
                                // Setup of the all-worlds screen mirrors game over but keeps no
                                // label rectangle, since its render draws only fixed frames and
                                // the footer.
                                level.levelName = GameUtil.getString(46);
                                level.footerText = GameUtil.getString(3);
                                GameUtil.closeStrings();
                                level.whitePatch = ImageLoader.load("/whitepatch.png");
                                level.blackPatch = ImageLoader.load("/blackpatch.png");
                                level.spriteSheet = new SpriteSheet("/level_sprite.png", "/level.bin");
                                level.spriteSheet.load();
                                level.stage++;
                            } else if (GameCanvas.isButtonDown(KEY_FIRE)) {
                                level.levelName = null;
                                level.footerText = null;
                                level.blackPatch = null;
                                level.spriteSheet = null;
                                level.stage = -1;
                                level.resetLevel();
                                running = false;
                                break;
                            }
                            running = true;
                            break;
                        }
                        case 8: {
                            // Pause state
                            if (level.stage == -1) {
                                // Pause setup silences and releases the sound and builds the
                                // five-item menu: resume, help, sound, vibrate, exit. The sound
                                // and vibrate labels match the current settings, and it sets
                                // GameCanvas.menuFrames for drawMenuList. pauseMenu false means
                                // the exit confirmation is closed.
                                level.pauseMenu = false;
                                GameCanvas.soundManager.stop();
                                GameCanvas.soundManager.release();
                                level.pauseWrap = true;
                                GameCanvas.menuFrames = new int[]{13, 25, 7, 6, 15};
                                level.pauseSelection = 0;
                                GameUtil.openStrings(GameCanvas.languageFile);
                                level.promptLeft = GameUtil.getString(1);
                                level.promptRight = GameUtil.getString(2);
                                level.promptBody = GameUtil.getString(89);
                                level.resumeLabel = GameUtil.getString(28);
                                level.soundOnLabel = GameUtil.getString(39);
                                level.soundOffLabel = GameUtil.getString(40);
                                level.vibrateOnLabel = GameUtil.getString(41);
                                level.vibrateOffLabel = GameUtil.getString(42);
                                level.exitLabel = GameUtil.getString(20);
                                level.hintText = GameUtil.getString(17);
                                level.helpLabel = GameUtil.getString(13);
                                // Labels show the settings as they are at setup time; later
                                // toggles swap them in place.
                                if (GameCanvas.soundOn) {
                                    level.soundLabel = level.soundOnLabel;
                                } else {
                                    level.soundLabel = level.soundOffLabel;
                                }
                                if (GameCanvas.vibrateOn) {
                                    level.vibrateLabel = level.vibrateOnLabel;
                                } else {
                                    level.vibrateLabel = level.vibrateOffLabel;
                                }
                                GameUtil.closeStrings();
                                // The menu holds the label objects themselves, and the branches
                                // below find the chosen item by reference against these fields.
                                level.pauseItems = new String[]{level.resumeLabel, level.helpLabel, level.soundLabel,
                                        level.vibrateLabel, level.exitLabel};
                                level.pauseSprites = new SpriteSheet("/menu.png", "/menu.bin");
                                level.pauseSprites.load();
                                level.blackPatch = ImageLoader.load("/whitepatch.png");
                                GameCanvas.buttonFlags = new byte[2];
                                level.stage++;
                            }
                            // While help is shown, GameCanvas.updateHelp drives it; when that
                            // returns false, the pause setup reruns.
                            if (level.showHelp && !GameCanvas.updateHelp()) {
                                level.showHelp = false;
                                level.stage = -1;
                            }
                            // Up and down wrap the selection over the five items with explicit
                            // bounds checks instead of modulo.
                            if (GameCanvas.isButtonDown(KEY_UP)) {
                                GameCanvas.buttonHeld = true;
                                GameCanvas.buttonFlags[0] = 1;
                                if (level.pauseSelection <= 0) {
                                    level.pauseSelection = level.pauseItems.length - 1;
                                } else {
                                    level.pauseSelection--;
                                }
                            } else if (GameCanvas.isButtonDown(KEY_DOWN)) {
                                GameCanvas.buttonHeld = true;
                                GameCanvas.buttonFlags[1] = 1;
                                if (level.pauseSelection >= level.pauseItems.length - 1) {
                                    level.pauseSelection = 0;
                                } else {
                                    level.pauseSelection++;
                                }
                            }
                            // Confirming exit is checked before the menu keys, so the press that
                            // opens the confirmation (the exit item below) cannot also confirm it.
                            // Once it is open, fire or the left soft key closes the pause and ends
                            // play.
                            if (level.pauseMenu && (GameCanvas.isButtonDown(KEY_LSK) || GameCanvas.isButtonDown(KEY_FIRE))) {
                                level.closePause();
                                running = false;
                                break;
                            }
                            // Back only closes the confirmation. With the confirmation closed,
                            // back does nothing in pause.
                            if (level.pauseMenu && GameCanvas.isButtonDown(KEY_BACK)) {
                                level.pauseMenu = false;
                            } else if (GameCanvas.isButtonDown(KEY_FIRE) || GameCanvas.isButtonDown(KEY_LSK)) {
                                // Resume calls closePause and restarts track 0, which the pause
                                // setup had stopped and released.
                                if (level.pauseItems[level.pauseSelection] == level.resumeLabel) {
                                    level.closePause();
                                    GameCanvas.soundManager.prepare(true);
                                    GameCanvas.soundManager.play(0, -1);
                                } else if (level.pauseItems[level.pauseSelection] == level.helpLabel) {
                                    level.showHelp = true;
                                } else if (level.pauseItems[level.pauseSelection] == level.soundLabel) {
                                    if (!GameCanvas.soundOn) {
                                        GameCanvas.soundOn = true;
                                        level.soundLabel = level.soundOnLabel;
                                    } else {
                                        GameCanvas.soundOn = false;
                                        level.soundLabel = level.soundOffLabel;
                                    }
                                    level.pauseItems[level.pauseSelection] = level.soundLabel;
                                } else if (level.pauseItems[level.pauseSelection] == level.vibrateLabel) {
                                    if (!GameCanvas.vibrateOn) {
                                        GameCanvas.vibrateOn = true;
                                        level.vibrateLabel = level.vibrateOnLabel;
                                        GameCanvas.vibrate(100);
                                    } else {
                                        GameCanvas.vibrateOn = false;
                                        level.vibrateLabel = level.vibrateOffLabel;
                                    }
                                    level.pauseItems[level.pauseSelection] = level.vibrateLabel;
                                } else if (level.pauseItems[level.pauseSelection] == level.exitLabel) {
                                    level.pauseMenu = true;
                                }
                            }
                            // Same key-repeat rollover as in the menus, driving the pause arrows.
                            if (GameCanvas.frameCounter > 10) {
                                GameCanvas.frameCounter = 0;
                                if (GameCanvas.buttonFlags[0] == 1) {
                                    GameCanvas.buttonFlags[0] = 0;
                                }
                                if (GameCanvas.buttonFlags[1] == 1) {
                                    GameCanvas.buttonFlags[1] = 0;
                                }
                            } else if (GameCanvas.buttonHeld) {
                                GameCanvas.frameCounter++;
                            }
                            running = true;
                            break;
                        }
                        case 9: {
                            // Run / aim state
                            if (!level.checkPending()) {
                                // When checkPending returns false, control goes back to the drop
                                // state.
                                level.state = 1;
                            }
                            running = true;
                            break;
                        }
                        case 10: {
                            // World introduction
                            if (level.stage == -1) {
                                Player player = GameLevel.player;
                                player.mode = 0;
                                GameUtil.openStrings(GameCanvas.languageFile);
                                level.worldName = GameUtil.getString(49);
                                // World names are consecutive strings starting at 68, so
                                // worldIndex 2 reads string 70.
                                level.worldLabel = GameUtil.getString(68 + GameLevel.worldIndex);
                                level.footerText = GameUtil.getString(3);
                                GameUtil.closeStrings();
                                level.blackPatch = ImageLoader.load("/blackpatch.png");
                                level.spriteSheet = new SpriteSheet("/level_sprite.png", "/level.bin");
                                level.spriteSheet.load();
                                level.labelRect = level.spriteSheet.getRect(2);
                                level.stage++;
                            }
                            // Fire has no else here, so a press on the setup update already leaves
                            // the intro.
                            if (GameCanvas.isButtonDown(KEY_FIRE)) {
                                level.worldName = null;
                                level.worldLabel = null;
                                level.footerText = null;
                                level.blackPatch = null;
                                level.spriteSheet = null;
                                level.labelRect = null;
                                level.stage = -1;
                                level.state = 0;
                            }
                            running = true;
                            break;
                        }
                        default:
                            running = true;
                            break;
                    }
                }
                // Dropping level here leaves no GameLevel behind once play ends.
                if (!running) {
                    level = null;
                    return false;
                }
                return true;
            }
            // The instructions screen's logic is in updateScrollView, which returns true on every
            // call.
            case STATE_INSTRUCTIONS:
                return updateScrollView();
            default:
                return true;
        }
    }

    /**
     * Draws the current screen. Outside play it first draws the menu background layers and shared
     * sprite frames, then that screen's own content. Each menu branch returns early while initStep
     * is -1, so it never reads fields before setup has filled them. In play it draws a loading
     * screen until the level loads, then the scene, the per-state overlay and the HUD.
     */
    public final void render(Graphics gfx) {
        GameUtil.clearScreen(gfx);
        if (screenState != STATE_PLAY) {
            GameCanvas.drawBackgrounds(gfx, sky, backBg, frontBg, ground, whitePatch);
            // Frame 33 is drawn only on mode selection and instructions; frame 0 on every menu
            // screen except instructions.
            if (screenState != STATE_LEVEL_SELECT && screenState != STATE_STAGE_SELECT && screenState != STATE_MODE_MENU) {
                menuSprites.drawFrame(gfx, 33, 0, 0);
            }
            if (screenState != STATE_INSTRUCTIONS) {
                menuSprites.drawFrame(gfx, 0, 0, 0);
            }
        }
        switch (screenState) {
            case STATE_MODE_SELECT:
                renderMenu(gfx);
                return;
            case STATE_MODE_MENU: {
                if (initStep == -1) return;
                menuSprites.drawFrame(gfx, 29, 0, 0);
                // Arrow blinking: while a key counts as held, the up arrow (frame 30) is hidden on
                // odd frameCounter values if up was the recent press, and the down arrow (frame
                // 31) likewise. With no key held, both arrows show steadily.
                if (GameCanvas.buttonHeld) {
                    if (GameCanvas.buttonFlags[0] != 1 || GameCanvas.frameCounter % 2 == 0) {
                        menuSprites.drawFrame(gfx, 30, 0, 0);
                    }
                    if (GameCanvas.buttonFlags[1] == 1) {
                        if (GameCanvas.frameCounter % 2 == 0) {
                            menuSprites.drawFrame(gfx, 31, 0, 0);
                        }
                    } else {
                        menuSprites.drawFrame(gfx, 31, 0, 0);
                    }
                } else {
                    menuSprites.drawFrame(gfx, 30, 0, 0);
                    menuSprites.drawFrame(gfx, 31, 0, 0);
                }
                GameCanvas.drawMenuList(gfx, subMenuItems, menuIndex, 200, menuFrames, 2, menuSprites, wrapMenu);
                // The confirmation is a white box with a black outline drawn over the list, and it
                // shows the dialog's own soft-key texts in place of the menu's.
                if (dialogOpen == 1) {
                    gfx.setColor(0);
                    gfx.drawRect(12, 234, 219, 60);
                    gfx.setColor(255, 255, 255);
                    gfx.fillRect(13, 235, 218, 59);
                    GameCanvas.whiteFont.setStyle(0);
                    GameCanvas.whiteFont.drawWrapped(gfx, promptText, 120, 265, 3, 218);
                    GameCanvas.drawSoftKeys(gfx, dialogLeft, dialogRight);
                } else {
                    GameCanvas.drawSoftKeys(gfx, softRight, softLeft);
                }
                return;
            }
            case STATE_LEVEL_SELECT: {
                if (initStep == -1) return;
                menuSprites.drawFrame(gfx, 1, 0, 0);
                // Same arrow blinking as the mode menu, with frames 2 and 3.
                if (GameCanvas.buttonHeld) {
                    if (GameCanvas.buttonFlags[0] != 1 || GameCanvas.frameCounter % 2 == 0) {
                        menuSprites.drawFrame(gfx, 2, 0, 0);
                    }
                    if (GameCanvas.buttonFlags[1] == 1) {
                        if (GameCanvas.frameCounter % 2 == 0) {
                            menuSprites.drawFrame(gfx, 3, 0, 0);
                        }
                    } else {
                        menuSprites.drawFrame(gfx, 3, 0, 0);
                    }
                } else {
                    menuSprites.drawFrame(gfx, 2, 0, 0);
                    menuSprites.drawFrame(gfx, 3, 0, 0);
                }
                GameCanvas.drawMenuList(gfx, levelItems, menuIndex, 140, menuFrames, 4, menuSprites, wrapMenu);
                // Four cells show the levels from one before currentLevel to two after; adding
                // totalLevels keeps the index non-negative. With 10 levels and currentLevel 0 the
                // cells show 9, 0, 1 and 2. A cell above unlockedLevel gets the locked pair 21 and
                // 22, the current cell gets frame 20, and the others frame 21. Positions come from
                // part list 1 at index i1 + 1.
                for (int i1 = -1; i1 < 3; i1++) {
                    if ((currentLevel + i1 + totalLevels) % totalLevels > unlockedLevel) {
                        menuSprites.drawFrame(gfx, 21, menuSprites.getPartX(1, i1 + 1),
                                menuSprites.getPartY(1, i1 + 1));
                        menuSprites.drawFrame(gfx, 22, menuSprites.getPartX(1, i1 + 1),
                                menuSprites.getPartY(1, i1 + 1));
                    } else if (i1 == 0) {
                        menuSprites.drawFrame(gfx, 20, menuSprites.getPartX(1, i1 + 1),
                                menuSprites.getPartY(1, i1 + 1));
                    } else {
                        menuSprites.drawFrame(gfx, 21, menuSprites.getPartX(1, i1 + 1),
                                menuSprites.getPartY(1, i1 + 1));
                    }
                }
                GameCanvas.whiteFont.setStyle(0);
                // The label shows the level number counted from 1.
                if (currentLevel + 1 <= totalLevels) {
                    GameCanvas.whiteFont.drawText(gfx, levelPrefix + " " + (currentLevel + 1), 170, 140, 3);
                } else {
                    GameCanvas.whiteFont.drawText(gfx, levelPrefix + " " + currentLevel, 170, 140, 3);
                }
                GameCanvas.drawSoftKeys(gfx, softRight, softLeft);
                return;
            }
            case STATE_STAGE_SELECT:
                renderLevelSelect(gfx);
                return;
            case STATE_PLAY: {
                GameLevel state = level;
                Graphics g = gfx;
                // Until loadLevel has finished, only the loading text and progress icon are drawn.
                if (!state.loaded) {
                    GameUtil.clearScreen(g);
                    GameCanvas.whiteFont.setStyle(0);
                    GameCanvas.whiteFont.drawText(g, state.loadingText, 120, 215, 17);
                    GameUtil.drawProgress(g, 100, 10, state.loadingIcon);
                    return;
                }
                // The scene is drawn in every state except the win, game over and finish screens,
                // which paint their own backgrounds. The clip is widened to the full 240 x 320
                // screen for the layers, then restored to what the caller had set.
                if (state.state != 5 && state.state != 6 && state.state != 7) {
                    g.setColor(13434879);
                    g.fillRect(0, 0, 240, 320);
                    int i3 = g.getClipX();
                    int j3 = g.getClipY();
                    int k3 = g.getClipWidth();
                    int l3 = g.getClipHeight();
                    g.setClip(0, 0, 240, 320);
                    // Layers from back to front: the base layer, the middle one at bgOffsetX, then
                    // the three layers at scrollX, and the top layer through drawLayerOffset.
                    Parallax.drawLayer(g, state.bgBase, 0, 0, 0, 240);
                    Parallax.drawLayer(g, state.bgMid, GameLevel.bgOffsetX, 137, 0, 240);
                    Parallax.drawLayer(g, state.bgLow, GameLevel.scrollX, 84, 0, 240);
                    Parallax.drawLayer(g, state.bgBottom, GameLevel.scrollX, 320 - state.bgBottom.getHeight(), 0, 240);
                    Parallax.drawLayer(g, state.bgSide, GameLevel.scrollX, 320 - state.bgSide.getHeight(), 0, 240);
                    Parallax.drawLayerOffset(g, state.bgTop, 0, GameLevel.scrollX, 24, 0, 240);
                    g.setClip(i3, j3, k3, l3);
                    // Hint texts beside the arrows appear only in the active states and before the
                    // round is cleared. For fx, 1 picks bonusTextA and 2 or more bonusTextB, while
                    // -1 and -2 pick A and B. For fy, 1 to 2 picks A, 3 to 4 picks B, and -1 and
                    // -2 work as for fx.
                    if (state.state != 8 && state.state != 10 && state.state != 0 && state.state != 5
                            && state.state != 6 && state.state != 7 && !state.cleared) {
                        GameCanvas.whiteFont.setStyle(0);
                        if (GameLevel.player.fx > 0) {
                            state.hudRectF = state.hudSprites.getSpriteRect(10);
                            state.hudSprites.drawSprite(g, 10, 0, 0);
                            if (GameLevel.player.fx == 1) {
                                GameCanvas.whiteFont.drawText(g, state.bonusTextA, state.hudRectF[0] + state.hudRectF[2],
                                        state.hudRectF[1] + (state.hudRectF[3] >> 1) + (GameCanvas.whiteFont.getHeight() >> 1), 40);
                            } else if (GameLevel.player.fx >= 2) {
                                GameCanvas.whiteFont.drawText(g, state.bonusTextB, state.hudRectF[0] + state.hudRectF[2],
                                        state.hudRectF[1] + (state.hudRectF[3] >> 1) + (GameCanvas.whiteFont.getHeight() >> 1), 40);
                            }
                        } else if (GameLevel.player.fx < 0) {
                            state.hudRectF = state.hudSprites.getSpriteRect(11);
                            state.hudSprites.drawSprite(g, 11, 0, 0);
                            if (GameLevel.player.fx == -1) {
                                GameCanvas.whiteFont.drawText(g, state.bonusTextA, state.hudRectF[0],
                                        state.hudRectF[1] + (state.hudRectF[3] >> 1) + (GameCanvas.whiteFont.getHeight() >> 1), 36);
                            } else if (GameLevel.player.fx == -2) {
                                GameCanvas.whiteFont.drawText(g, state.bonusTextB, state.hudRectF[0],
                                        state.hudRectF[1] + (state.hudRectF[3] >> 1) + (GameCanvas.whiteFont.getHeight() >> 1), 36);
                            }
                        }
                        if (GameLevel.player.fy > 0) {
                            state.hudRectG = state.hudSprites.getSpriteRect(13);
                            state.hudSprites.drawSprite(g, 13, 0, 0);
                            if (GameLevel.player.fy <= 2) {
                                GameCanvas.whiteFont.drawText(g, state.bonusTextA, state.hudRectG[0],
                                        state.hudRectG[1] + (state.hudRectG[3] >> 1) + (GameCanvas.whiteFont.getHeight() >> 1), 36);
                            } else if (GameLevel.player.fy <= 4) {
                                GameCanvas.whiteFont.drawText(g, state.bonusTextB, state.hudRectG[0],
                                        state.hudRectG[1] + (state.hudRectG[3] >> 1) + (GameCanvas.whiteFont.getHeight() >> 1), 36);
                            }
                        } else if (GameLevel.player.fy < 0) {
                            state.hudRectG = state.hudSprites.getSpriteRect(12);
                            state.hudSprites.drawSprite(g, 12, 0, 0);
                            if (GameLevel.player.fy == -1) {
                                GameCanvas.whiteFont.drawText(g, state.bonusTextA, state.hudRectG[0],
                                        state.hudRectG[1] + (state.hudRectG[3] >> 1) + (GameCanvas.whiteFont.getHeight() >> 1), 36);
                            } else if (GameLevel.player.fy == -2) {
                                GameCanvas.whiteFont.drawText(g, state.bonusTextB, state.hudRectG[0],
                                        state.hudRectG[1] + (state.hudRectG[3] >> 1) + (GameCanvas.whiteFont.getHeight() >> 1), 36);
                            }
                        }
                    }
                    // A cleared round is covered by the black patch, which is loaded on first use
                    // if it is missing.
                    if (state.cleared) {
                        if (state.blackPatch == null) {
                            state.blackPatch = ImageLoader.load("/blackpatch.png");
                        }
                        GameUtil.drawImageRect(g, state.blackPatch, 0, 0, 240, 320);
                    }
                    if (GameLevel.parallax != null) {
                        GameLevel.parallax.draw(g);
                    }
                    if (GameLevel.player != null) {
                        Player player = GameLevel.player;
                        // Each player mode picks plain or mirrored drawing. In mode 3 the rope is
                        // drawn first, from the pivot (xRange[0], yRange[0]) to the rope end.
                        switch (player.mode) {
                            case 0:
                                player.sprite.drawSprite(g, player.frame, player.posX, player.posY);
                                break;
                            case 1:
                                player.sprite.drawSprite(g, player.frame, player.posX, player.posY);
                                break;
                            case 2:
                                player.sprite.drawSpriteMirror(g, player.frame, player.posX, player.posY);
                                break;
                            case 3:
                                g.setColor(1514776);
                                g.drawLine(player.xRange[0], player.yRange[0], player.xRange[1], player.yRange[1]);
                                // falls through to draw the player
                            case 9:
                                player.sprite.drawSprite(g, player.frame, player.posX, player.posY);
                                break;
                            case 4:
                                player.sprite.drawSprite(g, player.frame, player.posX, player.posY);
                                break;
                            case 5:
                                player.sprite.drawSpriteMirror(g, player.frame, player.posX, player.posY);
                                break;
                            case 6:
                                player.sprite.drawSpriteMirror(g, player.frame, player.posX, player.posY);
                                break;
                            case 7:
                                player.sprite.drawSpriteMirror(g, player.frame, player.posX, player.posY);
                                break;
                            case 8:
                                player.sprite.drawSprite(g, player.frame, player.posX, player.posY);
                                break;
                            default:
                                break;
                        }
                        // The kind 0 target frame shows how many stages remain: 4 → 51, 3 → 52, 2
                        // → 53, and at 1 or fewer no target is drawn. A kind 1 target is drawn
                        // until it is hit.
                        switch (player.kind) {
                            case 0:
                                if (player.stages > 0) {
                                    if (player.stages == 4) {
                                        player.targetSprite.drawFrame(g, 51, player.targetX, player.targetY);
                                        break;
                                    }
                                    if (player.stages == 3) {
                                        player.targetSprite.drawFrame(g, 52, player.targetX, player.targetY);
                                        break;
                                    }
                                    if (player.stages == 2) {
                                        player.targetSprite.drawFrame(g, 53, player.targetX, player.targetY);
                                    }
                                }
                                break;
                            case 1:
                                if (!player.targetHit && player.stages > 0) {
                                    player.targetSprite.drawSprite(g, 2, player.targetX, player.targetY);
                                }
                                break;
                            default:
                                break;
                        }
                        // The hit and target flashes are drawn only while their requests are
                        // pending, that is until update() starts their sprite flags and clears
                        // them.
                        if (player.hitFlash) {
                            player.targetSprite.drawSpriteMirror(g, 16, player.targetX, player.targetY);
                        }
                        if (player.targetFlash) {
                            player.targetSprite.drawSpriteMirror(g, 8, player.targetX, player.targetY);
                        }
                    }
                }
                // Per-state overlays, drawn after the scene. Each waits for stage to leave -1, so
                // it only reads what that state's setup has loaded.
                switch (state.state) {
                    case 0: {
                        // Ready panel: a title bar with the level number counted from 1, then a
                        // grey box sized to the hints in use. fy alone gives a 59 px box at y 146,
                        // fx alone the same box at y 183, and both a 130 px box from y 129
                        // covering both rows.
                        if (state.stage != -1) {
                            g.setColor(255, 255, 255);
                            g.fillRect(0, 53, 240, 26);
                            g.setColor(0, 0, 0);
                            g.drawRect(0, 53, 240, 26);
                            GameCanvas.headerFont.setStyle(0);
                            GameCanvas.headerFont.drawText(g, state.levelTitleA + " " + (GameLevel.levelNumber + 1), 120, 66, 3);
                            if (GameLevel.player.fx == 0 && (GameLevel.player.fy > 0 || GameLevel.player.fy < 0)) {
                                g.setColor(213, 212, 211);
                                g.fillRect(17, 146, 203, 59);
                                g.setColor(0, 0, 0);
                                g.drawRect(17, 146, 203, 59);
                            } else if (GameLevel.player.fy == 0 && (GameLevel.player.fx > 0 || GameLevel.player.fx < 0)) {
                                g.setColor(213, 212, 211);
                                g.fillRect(17, 183, 203, 59);
                                g.setColor(0, 0, 0);
                                g.drawRect(17, 183, 203, 59);
                            } else if (GameLevel.player.fx != 0 && GameLevel.player.fy != 0) {
                                g.setColor(213, 212, 211);
                                g.fillRect(17, 129, 203, 130);
                                g.setColor(0, 0, 0);
                                g.drawRect(17, 129, 203, 130);
                            }
                            // Reward rows use HUD frames 72 and 73 for fx and 74 and 75 for fy,
                            // with the reward text at x 67 and the same A/B hint choice as during
                            // play.
                            if (GameLevel.player.fx > 0) {
                                state.hudRectF = state.hudSprites.getRect(72);
                                state.hudSprites.drawFrame(g, 72, 0, 0);
                                GameCanvas.whiteFont.drawText(g, state.rewardA, 67, state.hudRectF[1] + (state.hudRectF[3] >> 1)
                                        + (GameCanvas.whiteFont.getHeight() >> 1), 33);
                                if (GameLevel.player.fx == 1) {
                                    GameCanvas.whiteFont.drawText(g, state.bonusTextA, state.hudRectF[0],
                                            state.hudRectF[1] + (state.hudRectF[3] >> 1) + (GameCanvas.whiteFont.getHeight() >> 1), 36);
                                } else if (GameLevel.player.fx >= 2) {
                                    GameCanvas.whiteFont.drawText(g, state.bonusTextB, state.hudRectF[0],
                                            state.hudRectF[1] + (state.hudRectF[3] >> 1) + (GameCanvas.whiteFont.getHeight() >> 1), 36);
                                }
                            } else if (GameLevel.player.fx < 0) {
                                state.hudRectF = state.hudSprites.getRect(73);
                                state.hudSprites.drawFrame(g, 73, 0, 0);
                                GameCanvas.whiteFont.drawText(g, state.rewardA, 67, state.hudRectF[1] + (state.hudRectF[3] >> 1)
                                        + (GameCanvas.whiteFont.getHeight() >> 1), 33);
                                if (GameLevel.player.fx == -1) {
                                    GameCanvas.whiteFont.drawText(g, state.bonusTextA, state.hudRectF[0],
                                            state.hudRectF[1] + (state.hudRectF[3] >> 1) + (GameCanvas.whiteFont.getHeight() >> 1), 36);
                                } else if (GameLevel.player.fx == -2) {
                                    GameCanvas.whiteFont.drawText(g, state.bonusTextB, state.hudRectF[0],
                                            state.hudRectF[1] + (state.hudRectF[3] >> 1) + (GameCanvas.whiteFont.getHeight() >> 1), 36);
                                }
                            }
                            if (GameLevel.player.fy > 0) {
                                state.hudRectG = state.hudSprites.getRect(74);
                                state.hudSprites.drawFrame(g, 74, 0, 0);
                                GameCanvas.whiteFont.drawText(g, state.rewardB, 67, state.hudRectG[1] + (state.hudRectG[3] >> 1)
                                        + (GameCanvas.whiteFont.getHeight() >> 1), 33);
                                if (GameLevel.player.fy <= 2) {
                                    GameCanvas.whiteFont.drawText(g, state.bonusTextA, state.hudRectG[0],
                                            state.hudRectG[1] + (state.hudRectG[3] >> 1) + (GameCanvas.whiteFont.getHeight() >> 1), 36);
                                } else if (GameLevel.player.fy <= 4) {
                                    GameCanvas.whiteFont.drawText(g, state.bonusTextB, state.hudRectG[0],
                                            state.hudRectG[1] + (state.hudRectG[3] >> 1) + (GameCanvas.whiteFont.getHeight() >> 1), 36);
                                }
                            } else if (GameLevel.player.fy < 0) {
                                state.hudRectG = state.hudSprites.getRect(75);
                                state.hudSprites.drawFrame(g, 75, 0, 0);
                                GameCanvas.whiteFont.drawText(g, state.rewardB, 67, state.hudRectG[1] + (state.hudRectG[3] >> 1)
                                        + (GameCanvas.whiteFont.getHeight() >> 1), 33);
                                if (GameLevel.player.fy == -1) {
                                    GameCanvas.whiteFont.drawText(g, state.bonusTextA, state.hudRectG[0],
                                            state.hudRectG[1] + (state.hudRectG[3] >> 1) + (GameCanvas.whiteFont.getHeight() >> 1), 36);
                                } else if (GameLevel.player.fy == -2) {
                                    GameCanvas.whiteFont.drawText(g, state.bonusTextB, state.hudRectG[0],
                                            state.hudRectG[1] + (state.hudRectG[3] >> 1) + (GameCanvas.whiteFont.getHeight() >> 1), 36);
                                }
                            }
                            GameCanvas.whiteFont.setStyle(0);
                            GameUtil.drawCenter(g, GameCanvas.whiteFont, state.footerText, 305);
                        }
                        break;
                    }
                    case 3: {
                        // The cleared-round bonus blinks: its text is drawn on two of every three
                        // blinkTimer values (blinkTimer % 3 != 0). A perfect round shows
                        // bonusValue + 2000 and sets bonusShown, which also draws bonusImage one
                        // text line lower.
                        if (state.stage != -1 && state.cleared) {
                            if (state.blinkTimer % 3 != 0) {
                                GameCanvas.whiteFont.setStyle(1);
                                if (state.perfectBonus) {
                                    state.bonusShown = true;
                                    GameCanvas.whiteFont.drawText(g, "+" + (state.bonusValue + 2000),
                                            120, state.hudSprites.getY(2) + state.hudSprites.getHeight(2)
                                                    + GameCanvas.whiteFont.getHeight(), 17);
                                } else {
                                    GameCanvas.whiteFont.drawText(g, "+" + state.bonusValue, 120, state.hudSprites.getY(2)
                                            + state.hudSprites.getHeight(2) + GameCanvas.whiteFont.getHeight(), 17);
                                }
                                if (state.bonusShown) {
                                    g.drawImage(state.bonusImage, 120, state.hudSprites.getY(2)
                                            + state.hudSprites.getHeight(2) + 2 * GameCanvas.whiteFont.getHeight(), 17);
                                }
                            }
                            // ballType 0 to 3 maps to HUD sprites 3, 4, 6 and 5, drawn mirrored at
                            // the player's x and at posY + height.
                            switch (state.ballType) {
                                case 0:
                                    state.hudSprites.drawSpriteMirror(g, 3, GameLevel.player.posX,
                                            GameLevel.player.posY + GameLevel.player.height);
                                    break;
                                case 1:
                                    state.hudSprites.drawSpriteMirror(g, 4, GameLevel.player.posX,
                                            GameLevel.player.posY + GameLevel.player.height);
                                    break;
                                case 2:
                                    state.hudSprites.drawSpriteMirror(g, 6, GameLevel.player.posX,
                                            GameLevel.player.posY + GameLevel.player.height);
                                    break;
                                case 3:
                                    state.hudSprites.drawSpriteMirror(g, 5, GameLevel.player.posX,
                                            GameLevel.player.posY + GameLevel.player.height);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        // The life-lost image blinks: it is shown when animTick % 5 is 0, 1 or 2,
                        // centred on (120, 160) by Graphics anchor 3 (HCENTER | VCENTER).
                        if (state.stage != -1 && state.animTick % 5 <= 2) {
                            g.drawImage(state.lifeLostImage, 120, 160, 3);
                        }
                        break;
                    }
                    case 5: {
                        // Win screen: backgrounds, a yellow title bar with the level name, sprite
                        // frame 0 with the black patch fitted to its bounds, frame 1, and the
                        // level label wrapped and centred in labelRect.
                        if (state.stage != -1) {
                            GameCanvas.drawBackgrounds(g, state.bgBase, state.bgMid, state.bgLow, state.bgBottom, state.whitePatch);
                            g.setColor(241, 227, 98);
                            g.fillRect(0, 13, 240, 26);
                            g.setColor(0, 0, 0);
                            g.drawRect(0, 13, 240, 26);
                            GameCanvas.headerFont.setStyle(0);
                            GameCanvas.headerFont.drawText(g, state.levelName, 120, 26, 3);
                            state.spriteSheet.drawFrame(g, 0, 0, 0);
                            GameUtil.drawImageRect(g, state.blackPatch, state.spriteSheet.getX(0), state.spriteSheet.getY(0),
                                    state.spriteSheet.getWidth(0), state.spriteSheet.getHeight(0));
                            state.spriteSheet.drawFrame(g, 1, 0, 0);
                            GameCanvas.whiteFont.setStyle(0);
                            GameCanvas.whiteFont.drawWrapped(g, state.levelLabel, state.labelRect[0] + (state.labelRect[2] >> 1),
                                    state.labelRect[1] + (state.labelRect[3] >> 1), 3, state.labelRect[2]);
                            GameUtil.drawCenter(g, GameCanvas.whiteFont, state.footerText, 305);
                        }
                        break;
                    }
                    case 6: {
                        if (state.stage != -1) {
                            GameUtil.clearScreen(g);
                            GameCanvas.drawBackgrounds(g, state.bgBase, state.bgMid, state.bgLow, state.bgBottom, state.whitePatch);
                            g.setColor(241, 227, 98);
                            g.fillRect(0, 13, 240, 26);
                            g.setColor(0, 0, 0);
                            g.drawRect(0, 13, 240, 26);
                            GameCanvas.headerFont.setStyle(0);
                            GameCanvas.headerFont.drawText(g, state.endTitle, 120, 26, 3);
                            state.spriteSheet.drawFrame(g, 0, 0, 0);
                            GameUtil.drawImageRect(g, state.blackPatch, state.spriteSheet.getX(0), state.spriteSheet.getY(0),
                                    state.spriteSheet.getWidth(0), state.spriteSheet.getHeight(0));
                            g.setColor(255, 255, 255);
                            g.fillRect(state.labelRect[0], state.labelRect[1], state.labelRect[2], state.labelRect[3]);
                            state.spriteSheet.drawFrame(g, 3, 0, 0);
                            GameCanvas.whiteFont.setStyle(0);
                            // outcome 2 shows winText; any other outcome shows the total score.
                            if (state.outcome == 2) {
                                GameCanvas.whiteFont.drawWrapped(g, state.winText, state.labelRect[0] + (state.labelRect[2] >> 1),
                                        state.labelRect[1] + (state.labelRect[3] >> 1), 3, state.labelRect[2]);
                            } else {
                                GameCanvas.whiteFont.drawWrapped(g, "Score - " + GameLevel.totalScore, state.labelRect[0]
                                        + (state.labelRect[2] >> 1), state.labelRect[1] + (state.labelRect[3] >> 1), 3, state.labelRect[2]);
                            }
                            GameCanvas.whiteFont.setStyle(0);
                            GameUtil.drawCenter(g, GameCanvas.whiteFont, state.footerText, 305);
                        }
                        break;
                    }
                    case 7: {
                        if (state.stage != -1) {
                            GameCanvas.drawBackgrounds(g, state.bgBase, state.bgMid, state.bgLow, state.bgBottom, state.whitePatch);
                            g.setColor(241, 227, 98);
                            g.fillRect(0, 13, 240, 26);
                            g.setColor(0, 0, 0);
                            g.drawRect(0, 13, 240, 26);
                            GameCanvas.headerFont.setStyle(0);
                            GameCanvas.headerFont.drawText(g, state.levelName, 120, 26, 3);
                            state.spriteSheet.drawFrame(g, 0, 0, 0);
                            GameUtil.drawImageRect(g, state.blackPatch, state.spriteSheet.getX(0), state.spriteSheet.getY(0),
                                    state.spriteSheet.getWidth(0), state.spriteSheet.getHeight(0));
                            state.spriteSheet.drawFrame(g, 4, 0, 0);
                            GameCanvas.whiteFont.setStyle(0);
                            GameUtil.drawCenter(g, GameCanvas.whiteFont, state.footerText, 305);
                        }
                        break;
                    }
                    case 8: {
                        if (state.stage != -1) {
                            // Pause overlay: the patch over the whole screen, then either the help
                            // page or the pause list with blinking arrows. The exit confirmation
                            // box is drawn on top whenever pauseMenu is set.
                            GameUtil.drawImageRect(g, state.blackPatch, 0, 0, 240, 320);
                            if (state.showHelp) {
                                GameCanvas.drawHelp(g);
                            } else {
                                state.pauseSprites.drawFrame(g, 0, 0, 0);
                                state.pauseSprites.drawFrame(g, 1, 0, 0);
                                GameCanvas.drawMenuList(g, state.pauseItems, state.pauseSelection, 140, GameCanvas.menuFrames, 4, state.pauseSprites, state.pauseWrap);
                                if (GameCanvas.buttonHeld) {
                                    if (GameCanvas.buttonFlags[0] != 1 || GameCanvas.frameCounter % 2 == 0) {
                                        state.pauseSprites.drawFrame(g, 2, 0, 0);
                                    }
                                    if (GameCanvas.buttonFlags[1] == 1) {
                                        if (GameCanvas.frameCounter % 2 == 0) {
                                            state.pauseSprites.drawFrame(g, 3, 0, 0);
                                        }
                                    } else {
                                        state.pauseSprites.drawFrame(g, 3, 0, 0);
                                    }
                                } else {
                                    state.pauseSprites.drawFrame(g, 2, 0, 0);
                                    state.pauseSprites.drawFrame(g, 3, 0, 0);
                                }
                                GameCanvas.drawSoftKeys(g, state.hintText, "");
                            }
                            if (state.pauseMenu) {
                                state.pauseSprites.drawFrame(g, 0, 0, 0);
                                g.setColor(0);
                                g.drawRect(12, 234, 219, 60);
                                g.setColor(255, 255, 255);
                                g.fillRect(13, 235, 218, 59);
                                GameCanvas.whiteFont.setStyle(0);
                                GameCanvas.whiteFont.drawWrapped(g, state.promptBody, 120, 265, 3, 218);
                                GameCanvas.drawSoftKeys(g, state.promptLeft, state.promptRight);
                            }
                        }
                        break;
                    }
                    case 10: {
                        if (state.stage != -1) {
                            // World intro: the patch fitted to frame 0's bounds, frames 0 and 2, a
                            // title with worldIndex counted from 1, and the world label centred in
                            // labelRect.
                            GameUtil.drawImageRect(g, state.blackPatch, state.spriteSheet.getX(0), state.spriteSheet.getY(0),
                                    state.spriteSheet.getWidth(0), state.spriteSheet.getHeight(0));
                            state.spriteSheet.drawFrame(g, 0, 0, 0);
                            state.spriteSheet.drawFrame(g, 2, 0, 0);
                            g.setColor(241, 227, 98);
                            g.fillRect(0, 13, 240, 26);
                            GameCanvas.headerFont.setStyle(0);
                            GameCanvas.headerFont.drawText(g, state.worldName + " " + (GameLevel.worldIndex + 1), 120, 26, 3);
                            GameCanvas.whiteFont.setStyle(0);
                            GameCanvas.whiteFont.drawWrapped(g, state.worldLabel, state.labelRect[0] + (state.labelRect[2] >> 1),
                                    state.labelRect[1] + (state.labelRect[3] >> 1), 3, state.labelRect[2]);
                            GameUtil.drawCenter(g, GameCanvas.whiteFont, state.footerText, 305);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // HUD for the active states. Frame 2 is always drawn. outcome 2 adds the brick,
                // life and collected counters and any pending life or brick effect. Then come the
                // score, any bonus items still on screen, pending ball effects and the right soft
                // key.
                if (state.state != 8 && state.state != 10 && state.state != 0 && state.state != 5
                        && state.state != 6 && state.state != 7) {
                    state.hudSprites.drawFrame(g, 2, 0, 0);
                    if (state.outcome == 2) {
                        state.hudSprites.drawFrame(g, 0, 0, 0);
                        state.hudSprites.drawFrame(g, 1, 0, 0);
                        state.hudSprites.drawFrame(g, 10, 0, 0);
                        switch (state.indicatorState) {
                            case 1:
                                state.hudSprites.drawSpriteMirror(g, 0, 0, 0);
                                break;
                            case 2:
                                state.hudSprites.drawSpriteMirror(g, 1, 0, 0);
                                break;
                            default:
                                break;
                        }
                        GameCanvas.whiteFont.setStyle(0);
                        // Counters are centred in their HUD rectangles: x at rect x + width / 2, y
                        // at the rectangle's vertical centre plus half the font height.
                        GameCanvas.whiteFont.drawText(g, "" + state.bricks, state.scoreRect[0] + (state.scoreRect[2] >> 1),
                                state.scoreRect[1] + (state.scoreRect[3] >> 1) + (GameCanvas.whiteFont.getHeight() >> 1), 33);
                        GameCanvas.whiteFont.drawText(g, "" + GameLevel.lives, state.rectWorld[0] + (state.rectWorld[2] >> 1),
                                state.rectWorld[1] + (state.rectWorld[3] >> 1) + (GameCanvas.whiteFont.getHeight() >> 1), 33);
                        GameCanvas.whiteFont.setStyle(1);
                        GameCanvas.whiteFont.drawText(g, "" + state.collected + "/" + GameLevel.totalLevels,
                                state.rectCollected[0] + (state.rectCollected[2] >> 1), state.rectCollected[1]
                                        + (state.rectCollected[3] >> 1) + (GameCanvas.whiteFont.getHeight() >> 1), 33);
                    }
                    GameCanvas.whiteFont.setStyle(1);
                    GameCanvas.whiteFont.drawText(g, "" + GameLevel.totalScore, state.rectScore[0] + (state.rectScore[2] >> 1),
                            state.rectScore[1] + (state.rectScore[3] >> 1) + (GameCanvas.whiteFont.getHeight() >> 1), 33);
                    if ((state.spawnedA || state.spawnedB || state.spawnedC) && state.state != 4) {
                        // In state 9 all three items are drawn relative to -shakeX whether or not
                        // each is still uncollected. In other states each uncollected item is
                        // drawn at its own offset.
                        if (state.state == 9) {
                            state.hudSprites.drawFrame(g, 7, -GameLevel.shakeX, GameLevel.shakeY);
                            state.hudSprites.drawFrame(g, 7, -GameLevel.shakeX + GameLevel.spreadX, GameLevel.shakeY);
                            state.hudSprites.drawFrame(g, 7, -GameLevel.shakeX - GameLevel.spreadX, GameLevel.shakeY);
                        } else {
                            if (state.spawnedA) {
                                state.hudSprites.drawFrame(g, 7, GameLevel.shakeX, GameLevel.shakeY);
                            }
                            if (state.spawnedB) {
                                state.hudSprites.drawFrame(g, 7, GameLevel.shakeX - GameLevel.spreadX, GameLevel.shakeY);
                            }
                            if (state.spawnedC) {
                                state.hudSprites.drawFrame(g, 7, GameLevel.shakeX + GameLevel.spreadX, GameLevel.shakeY);
                            }
                        }
                    }
                    // Ball effects are drawn at the matching item positions while their flags are
                    // still set.
                    if (state.ballFlags[0] == 1) {
                        state.hudSprites.drawSpriteMirror(g, 9, GameLevel.shakeX, GameLevel.shakeY);
                    }
                    if (state.ballFlags[1] == 1) {
                        state.hudSprites.drawSpriteMirror(g, 14, GameLevel.shakeX - GameLevel.spreadX, GameLevel.shakeY);
                    }
                    if (state.ballFlags[2] == 1) {
                        state.hudSprites.drawSpriteMirror(g, 15, GameLevel.shakeX + GameLevel.spreadX, GameLevel.shakeY);
                    }
                    GameCanvas.drawSoftKeys(g, "", state.rightSoftKey);
                }
                return;
            }
            // Instructions. Mode 2 draws scrolling text inside frame 37's box, with arrows 34 and
            // 35 when more text lies above or below. Mode 1 draws the body once, wrapped to
            // labelRect's width and starting a quarter of the way down it.
            case STATE_INSTRUCTIONS: {
                Graphics g = gfx;
                GameScreen state = this;
                if (initStep == -1) return;
                GameCanvas.headerFont.setStyle(0);
                if (state.selection == 2) {
                    GameCanvas.headerFont.drawText(g, state.infoTitle, state.titleX, state.titleY, 33);
                    g.setColor(255, 255, 255);
                    g.fillRect(state.scrollRect[0], state.scrollRect[1], state.scrollRect[2], state.scrollRect[3]);
                    GameCanvas.whiteFont.setStyle(0);
                    GameUtil.drawScrollText(g, GameCanvas.whiteFont, state.infoBody, state.menuSprites, 37,
                            state.scrollCenterX, state.scrollY, state.scrollRect[0], state.scrollRect[1],
                            state.scrollRect[2], state.scrollRect[3], 17);
                    GameCanvas.whiteFont.setStyle(0);
                    state.menuSprites.drawFrame(g, 37, 0, 0);
                    // The up arrow shows once the text top has moved above the box top. The down
                    // arrow uses the same test updateScrollView uses to allow scrolling down.
                    if (state.scrollY < state.scrollRect[1]) {
                        state.menuSprites.drawFrame(g, 34, 0, 0);
                    }
                    if (state.scrollY + state.scrollHeight > state.scrollRect[1] + state.scrollRect[3] - 15) {
                        state.menuSprites.drawFrame(g, 35, 0, 0);
                    }
                } else {
                    GameCanvas.headerFont.drawText(g, state.infoTitle, state.titleX, state.titleY, 33);
                    g.setColor(255, 255, 255);
                    g.fillRect(state.scrollRect[0], state.scrollRect[1], state.scrollRect[2], state.scrollRect[3]);
                    state.menuSprites.drawFrame(g, 37, 0, 0);
                    GameCanvas.whiteFont.setStyle(0);
                    GameCanvas.whiteFont.drawWrapped(g, state.infoBody, 120, state.labelRect[1] + (state.labelRect[3] >> 2),
                            17, state.labelRect[2]);
                }
                // The footer is drawn at y 305 in both modes.
                GameUtil.drawCenter(g, GameCanvas.whiteFont, state.infoFooter, 305);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Releases the mode-selection strings and sets initStep back to -1. It runs both when leaving
     * the screen and after a mode is picked.
     */
    private void resetMenuState() {
        menuItems = null;
        titleText = null;
        mode1Label = null;
        mode2Label = null;
        initStep = -1;
        softLeft = null;
        softRight = null;
    }

    /**
     * Releases the continue-menu and dialog strings and sets initStep back to -1 for the next
     * screen.
     */
    private void resetDialogState() {
        continueLabel = null;
        resetLabel = null;
        subMenuItems = null;
        initStep = -1;
        promptText = null;
        dialogLeft = null;
        dialogRight = null;
        softLeft = null;
        softRight = null;
    }

    /**
     * Releases the level-picker strings and sets initStep back to -1. Stage select also calls it
     * before starting play.
     */
    private void resetLevelState() {
        levelItems = null;
        levelPrefix = null;
        initStep = -1;
        softLeft = null;
        softRight = null;
    }

    /**
     * Draws mode selection: panel frame 29, up and down arrows 30 and 31 with the blink rule, the
     * title, and the two-item list at y 200.
     */
    private void renderMenu(Graphics gfx) {
        if (initStep == -1) return;
        menuSprites.drawFrame(gfx, 29, 0, 0);
        if (GameCanvas.buttonHeld) {
            if (GameCanvas.buttonFlags[0] != 1 || GameCanvas.frameCounter % 2 == 0) {
                menuSprites.drawFrame(gfx, 30, 0, 0);
            }
            if (GameCanvas.buttonFlags[1] == 1) {
                if (GameCanvas.frameCounter % 2 == 0) {
                    menuSprites.drawFrame(gfx, 31, 0, 0);
                }
            } else {
                menuSprites.drawFrame(gfx, 31, 0, 0);
            }
        } else {
            menuSprites.drawFrame(gfx, 30, 0, 0);
            menuSprites.drawFrame(gfx, 31, 0, 0);
        }
        GameCanvas.headerFont.setStyle(0);
        GameCanvas.headerFont.drawText(gfx, titleText, titleX, titleY, 3);
        GameCanvas.drawMenuList(gfx, menuItems, menuIndex, 200, menuFrames, 2, menuSprites, wrapMenu);
        GameCanvas.drawSoftKeys(gfx, softRight, softLeft);
    }

    /**
     * Draws the stage picker with the level picker's layout, but its four cells and label come
     * from currentStage, totalStages and unlockedStage. With 10 stages, currentStage 3 and
     * unlockedStage 4, the cells show stages 2, 3, 4 and 5, and only the last is locked.
     */
    private void renderLevelSelect(Graphics gfx) {
        if (initStep == -1) return;
        menuSprites.drawFrame(gfx, 1, 0, 0);
        if (GameCanvas.buttonHeld) {
            if (GameCanvas.buttonFlags[0] != 1 || GameCanvas.frameCounter % 2 == 0) {
                menuSprites.drawFrame(gfx, 2, 0, 0);
            }
            if (GameCanvas.buttonFlags[1] == 1) {
                if (GameCanvas.frameCounter % 2 == 0) {
                    menuSprites.drawFrame(gfx, 3, 0, 0);
                }
            } else {
                menuSprites.drawFrame(gfx, 3, 0, 0);
            }
        } else {
            menuSprites.drawFrame(gfx, 2, 0, 0);
            menuSprites.drawFrame(gfx, 3, 0, 0);
        }
        GameCanvas.drawMenuList(gfx, levelItems, menuIndex, 140, menuFrames, 4, menuSprites, wrapMenu);
        for (int i1 = -1; i1 < 3; i1++) {
            if ((currentStage + i1 + totalStages) % totalStages > unlockedStage) {
                menuSprites.drawFrame(gfx, 21, menuSprites.getPartX(1, i1 + 1), menuSprites.getPartY(1, i1 + 1));
                menuSprites.drawFrame(gfx, 22, menuSprites.getPartX(1, i1 + 1), menuSprites.getPartY(1, i1 + 1));
            } else if (i1 == 0) {
                menuSprites.drawFrame(gfx, 20, menuSprites.getPartX(1, i1 + 1), menuSprites.getPartY(1, i1 + 1));
            } else {
                menuSprites.drawFrame(gfx, 21, menuSprites.getPartX(1, i1 + 1), menuSprites.getPartY(1, i1 + 1));
            }
        }
        GameCanvas.whiteFont.setStyle(0);
        if (currentStage + 1 <= totalStages) {
            GameCanvas.whiteFont.drawText(gfx, levelTitle + " " + (currentStage + 1), 170, 140, 3);
        } else {
            GameCanvas.whiteFont.drawText(gfx, levelTitle + " " + currentStage, 170, 140, 3);
        }
        GameCanvas.drawSoftKeys(gfx, softRight, softLeft);
    }

    /**
     * This is the instructions screen that comes before a new game. Its setup zeroes records 8 and
     * 1 in mode 2, and the level and stage it starts in either mode. Either soft key then starts
     * the game.
     */
    private boolean updateScrollView() {
        // Setup picks the title and body text by mode and measures the body at the box width less
        // 30, so scrolling knows its full height.
        if (initStep == -1) {
            GameUtil.openStrings(GameCanvas.languageFile);
            if (selection == 2) {
                infoTitle = GameUtil.getString(64);
                infoBody = GameUtil.getString(66);
            } else {
                infoTitle = GameUtil.getString(61);
                infoBody = GameUtil.getString(81);
            }
            GameUtil.getString(67);
            infoFooter = GameUtil.getString(3);
            GameUtil.closeStrings();
            store = new SaveData();
            store.open();
            store.load();
            if (selection == 2) {
                SaveData.write((byte) 8, (byte) 0);
                SaveData.write((byte) 1, (byte) 0);
            }
            store.save();
            store.close();
            currentLevel = currentStage = 0;
            // labelRect is frame 37's rectangle as getRect returns it. scrollRect is a new array
            // filled from the same frame's x, y, width and height.
            labelRect = menuSprites.getRect(37);
            menuSprites.getRect(32);
            scrollRect = new int[4];
            scrollRect[0] = menuSprites.getX(37);
            scrollRect[1] = menuSprites.getY(37);
            scrollRect[2] = menuSprites.getWidth(37);
            scrollRect[3] = menuSprites.getHeight(37);
            scrollCenterX = 120;
            // The text starts 15 px below the box top, and scrolling only ever moves it to that
            // position or above.
            scrollY = scrollRect[1] + 15;
            scrollHeight = GameCanvas.whiteFont.getTextHeight(infoBody, scrollRect[2] - 30);
            titleX = 240 - (menuSprites.getWidth(33) >> 1);
            titleY = menuSprites.getY(33) + (menuSprites.getHeight(33) >> 1)
                    + (GameCanvas.headerFont.getHeight() >> 1);
            initStep++;
        }
        // Scrolling moves in 15 px steps. Up is allowed only while scrollY < top + 15, and down
        // only while the text bottom lies below the box bottom less 15. With box top 100, height
        // 150 and text 200 tall, down goes 115, 100, 85, 70, 55, 40, 25 and stops, because 25 +
        // 200 = 225 does not pass 235. Up walks back to 115.
        if (GameCanvas.isButtonDown(KEY_UP)) {
            if (scrollY - 15 < scrollRect[1]) {
                scrollY += 15;
            }
        } else if (GameCanvas.isButtonDown(KEY_DOWN)) {
            if (scrollY + scrollHeight > scrollRect[1] + scrollRect[3] - 15) {
                scrollY -= 15;
            }
        } else if (GameCanvas.isButtonDown(KEY_LSK) || GameCanvas.isButtonDown(KEY_FIRE)) {
            infoTitle = null;
            infoBody = null;
            scrollRect = null;
            infoFooter = null;
            initStep = -1;
            startGame();
            screenState = STATE_PLAY;
        }
        return true;
    }

}
