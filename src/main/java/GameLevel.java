import javax.microedition.lcdui.Image;

/**
 * One game: its worlds, stages, platforms, score and saved progress. GameScreen drives it through
 * state (0 ready, 1 drop, 2 swing, 3 flight and landing, 4 life lost, 5 stage won, 6 game over, 7
 * all worlds done, 8 pause, 9 move on to the next platform, 10 world introduction) and stage (-1
 * while the state's setup has not run).
 *
 * A stage is won by landing on totalLevels = 2 + levelNumber platforms in a row. The platforms
 * stand at x 40 (current), 200 (next) and 360, tops at y 230, 60 px wide; the player starts each
 * swing standing on the current one at (40, 200). Everything is deterministic except where the
 * pickups appear.
 *
 * Flight: fire lets go of the rope. The throw keeps the direction of the swing leg (motions 3 and
 * 0 go right) at a quarter of velocity, rises at half of vertAccel and then falls 2 px per update
 * faster each update; the wind adds fx (left when positive) and fy (down when positive) to every
 * step. Falling onto the next platform with the centre within 30 px of its base lands; any other
 * fall below its top is a miss (life lost), a crash into its edge when within 40 px.
 *
 * Timing: count the swing steps from the update after the swing's setup (step 1 is the player's
 * first 12 px move right). Fire seen on step 10, 11 or 12 lands in every stage, whatever the
 * bobbing (step 11 is the platform centre without wind); fire on any step from 1 to 8 falls short
 * and misses in every stage (steps 14 to 16 mostly overshoot). From the ready screen's fire, the
 * swing's setup is the 18th update (6 ticks, 8 drop steps, 3 landing steps), and the same after
 * the update that ends a life lost; after a landing it comes 35 updates after the landing update
 * (15 blink, 11 scroll, 9 in state 1). The stage's last landing opens state 5 after the blink.
 * Stage by stage, the wind and targets are in Constants.
 */
public final class GameLevel {
    static Player player;
    static Parallax parallax;
    static int worldIndex;
    static int levelNumber;
    static int totalWorlds;
    /**
     * Platforms to land on in the current stage.
     */
    static int totalLevels;
    static int totalScore;
    static int lives;
    static int scrollX;
    static int bgOffsetX;
    static int shakeX, shakeY, spreadX;

    /**
     * The mode of the game, 1 or 2.
     */
    int outcome;
    int state;
    int stage;
    int previousState;
    boolean loaded;
    int loadingIcon;
    String loadingText;
    SaveData saveData;

    // Play
    int ticks;
    int collected;
    boolean cleared;
    int ballType;
    int bonusValue;
    int blinkTimer;
    boolean perfectBonus;
    boolean bonusShown;
    /**
     * Set by a near miss that hits the edge of the next platform: state 4 then holds the crash pose
     * before the fall.
     */
    boolean airborne;
    int bricks;
    int indicatorState;
    byte randomRoll;
    boolean spawnedA, spawnedB, spawnedC;
    int comboCount;
    byte[] ballFlags = new byte[3];
    int[] spawnRect;
    int[] playerRect;
    int animTick;
    int lifeLostTimer;
    Image lifeLostImage;

    // Drawing
    SpriteSheet hudSprites;
    SpriteSheet spriteSheet;
    Image bgBase, bgMid, bgLow, bgBottom, bgSide, bgTop;
    Image whitePatch, blackPatch, bonusImage;
    int[] scoreRect, rectWorld, rectCollected, rectScore;
    int[] hudRectF, hudRectG;
    int[] labelRect;

    // Texts
    String rightSoftKey, bonusTextA, bonusTextB;
    String levelTitleA, footerText, rewardA, rewardB;
    String levelName, levelLabel, endTitle, winText, worldName, worldLabel;
    boolean winShown;

    // Pause
    boolean pauseMenu, pauseWrap, showHelp;
    int pauseSelection;
    String[] pauseItems;
    SpriteSheet pauseSprites;
    String promptLeft, promptRight, promptBody, resumeLabel, helpLabel, exitLabel, hintText;
    String soundLabel, soundOnLabel, soundOffLabel, vibrateLabel, vibrateOnLabel, vibrateOffLabel;

    private int stagesPerWorld;
    /**
     * worldIndex * stagesPerWorld + levelNumber, within the Constants tables.
     */
    private int stageIndex;
    /**
     * Set once the flight of state 3 has started from the swing.
     */
    private boolean flying;

    /**
     * Mode 2 starts at the chosen level (world) and stage with the saved score, lives and bricks;
     * mode 1 starts at its saved stage with one life.
     */
    public GameLevel(byte mode, int level, int stage) {
        outcome = mode;
        worldIndex = level;
        levelNumber = stage;
        this.stage = -1;
        GameUtil.openStrings(GameCanvas.languageFile);
        loadingText = GameUtil.getString(7);
        stagesPerWorld = Integer.parseInt(GameUtil.getString(31));
        totalWorlds = Integer.parseInt(GameUtil.getString(32));
        GameUtil.closeStrings();
        totalScore = 0;
        lives = 1;
        scrollX = 0;
        bgOffsetX = 0;
        saveData = new SaveData();
        saveData.open();
        saveData.load();
        if (mode == 2) {
            totalScore = readInt(2);
            lives = SaveData.read((byte) 6);
            if (lives == 0) {
                lives = 10;
            }
            bricks = SaveData.read((byte) 7);
        } else {
            int next = readInt(9);
            if (next > 0) {
                worldIndex = (next - 1) / stagesPerWorld;
                levelNumber = (next - 1) % stagesPerWorld;
            }
        }
        saveData.close();
    }

    /**
     * Loads one piece per call, loadingIcon counting the pieces to 10; the last call sets the
     * stage up and opens the world introduction (10) for a world's first stage, else the ready
     * screen (0).
     */
    public void loadLevel() {
        switch (loadingIcon) {
            case 0:
                GameUtil.openStrings(GameCanvas.languageFile);
                rightSoftKey = GameUtil.getString(108);
                bonusTextA = GameUtil.getString(109);
                bonusTextB = GameUtil.getString(110);
                GameUtil.closeStrings();
                break;
            case 1:
                bgBase = ImageLoader.load("/sky.png");
                bgMid = ImageLoader.load("/backBG.png");
                break;
            case 2:
                bgLow = ImageLoader.load("/frontBG.png");
                bgBottom = ImageLoader.load("/ground.png");
                break;
            case 3:
                bgSide = ImageLoader.load("/grass.png");
                bgTop = ImageLoader.load("/clouds.png");
                break;
            case 4:
                whitePatch = ImageLoader.load("/whitepatch.png");
                bonusImage = ImageLoader.load("/bonus.png");
                break;
            case 5:
                hudSprites = new SpriteSheet("/hud.png", "/hud.bin");
                hudSprites.load();
                break;
            case 6:
                // The top bar's boxes: lives, bricks, platforms landed and score.
                rectWorld = hudSprites.getRect(16);
                scoreRect = hudSprites.getRect(17);
                rectCollected = hudSprites.getRect(10);
                rectScore = hudSprites.getRect(19);
                break;
            case 7:
                player = new Player();
                break;
            case 8:
                parallax = new Parallax();
                break;
            case 9:
                resetWorld();
                break;
            default:
                loaded = true;
                state = levelNumber == 0 ? 10 : 0;
                stage = -1;
                return;
        }
        loadingIcon++;
    }

    /**
     * State 3: the flight after letting go, then the landing's bonus blink, after which the stage
     * is won (5) or play moves on to the next platform (9). A miss goes to state 4.
     */
    public boolean updateLevel() {
        Player p = player;
        if (!cleared) {
            if (!flying) {
                // posX -= velocity, as in state 4: a rightward leg throws with a negative velocity.
                flying = true;
                p.velocity = (byte) (p.motion == 3 || p.motion == 0 ? -(p.velocity >> 2) : p.velocity >> 2);
                p.vertAccel = (byte) (p.vertAccel >> 1);
                stage = 0;
            }
            int feet = p.posY + p.height;
            int dy = p.vertAccel + p.fy;
            p.posX -= p.velocity + p.fx;
            p.posY += dy;
            p.vertAccel += 2;
            int top = Parallax.offsets[1];
            if (dy > 0 && p.posY + p.height >= top) {
                flying = false;
                int half = Parallax.tileWidth >> 1;
                int d = Math.abs(p.posX - Parallax.bases[1]);
                // The feet may have been up to 10 px below the top: a bobbing platform rises.
                if (feet <= top + 10 && d <= half) {
                    cleared = true;
                    ballType = d * 4 / (half + 1);
                    bonusValue = Constants.bonusThresholds[ballType];
                    totalScore += bonusValue;
                    collected++;
                    blinkTimer = 15;
                    p.posY = top - p.height;
                    parallax.reversed = true;
                    parallax.extraAnim = true;
                    if (collected == totalLevels) {
                        p.mode = 9;
                        p.sprite.setFlag(10);
                    } else if (ballType == 3) {
                        p.mode = 6;
                        p.sprite.setFlag(3);
                    } else {
                        p.mode = 5;
                        p.sprite.setFlag(4);
                    }
                } else {
                    // A near miss, the body over the platform's edge, crashes into it.
                    airborne = d <= half + (p.width >> 1);
                    if (airborne) {
                        p.velocity = 0;
                    }
                    p.altDeath = airborne;
                    p.sprite.setFlag(airborne ? 12 : 5);
                    state = 4;
                    stage = -1;
                }
            }
            return true;
        }
        // The player rides the landed platform while it settles.
        p.posY = Parallax.offsets[1] - p.height;
        if (--blinkTimer > 0) {
            return true;
        }
        cleared = false;
        state = collected == totalLevels ? 5 : 9;
        stage = -1;
        return true;
    }

    /**
     * State 9: scrolls the row 16 px left a call, the player walking to the middle of the landed
     * platform, until that platform is at x 40; then it becomes the current one and play starts
     * again from the drop (state 1). Returns false when done.
     */
    public boolean checkPending() {
        Player p = player;
        int step = Math.min(Parallax.bases[1] - 40, 16);
        if (step > 0) {
            int d = p.posX - Parallax.bases[1];
            for (int i = 0; i < 3; i++) {
                Parallax.bases[i] -= step;
            }
            scrollX += step;
            bgOffsetX += step >> 1;
            p.posX = Parallax.bases[1] + d / 2;
            p.posY = Parallax.offsets[1] - p.height;
            return true;
        }
        parallax.reset();
        resetFlags();
        p.resetPlayer();
        p.posX = Parallax.bases[0];
        p.posY = Parallax.offsets[0] - p.height;
        return false;
    }

    /**
     * The first pass of state 5: loads the stage-won screen and, once per win, saves the progress
     * and moves on to the next stage (the next world after a world's last stage).
     */
    public void prepareWinScreen() {
        GameUtil.openStrings(GameCanvas.languageFile);
        levelName = GameUtil.getString(111);
        levelLabel = GameUtil.getString(112) + " " + totalScore;
        footerText = GameUtil.getString(3);
        GameUtil.closeStrings();
        whitePatch = ImageLoader.load("/whitepatch.png");
        blackPatch = ImageLoader.load("/blackpatch.png");
        spriteSheet = new SpriteSheet("/level_sprite.png", "/level.bin");
        spriteSheet.load();
        labelRect = spriteSheet.getRect(1);
        stage++;
        if (winShown) {
            return;
        }
        winShown = true;
        saveData.open();
        saveData.load();
        if (outcome == 2) {
            // Winning the saved stage (records 8 and 1) unlocks the one after it.
            if (worldIndex == SaveData.read((byte) 8) && levelNumber == SaveData.read((byte) 1)) {
                if (levelNumber + 1 < stagesPerWorld) {
                    SaveData.write((byte) 1, (byte) (levelNumber + 1));
                } else if (worldIndex + 1 < totalWorlds) {
                    SaveData.write((byte) 8, (byte) (worldIndex + 1));
                    SaveData.write((byte) 1, (byte) 0);
                }
            }
            writeInt(2, totalScore);
            SaveData.write((byte) 6, (byte) lives);
            SaveData.write((byte) 7, (byte) bricks);
        }
        levelNumber++;
        if (levelNumber == stagesPerWorld) {
            levelNumber = 0;
            worldIndex++;
        }
        if (outcome == 1) {
            // Mode 1 keeps the next stage to play; none once all worlds are done.
            writeInt(9, worldIndex == totalWorlds ? 0 : worldIndex * stagesPerWorld + levelNumber + 1);
        }
        saveData.save();
        saveData.close();
    }

    /**
     * Sets the stage of worldIndex and levelNumber up: its platforms, targets and wind, and the
     * player dropping onto the first platform.
     */
    public void resetWorld() {
        stageIndex = (worldIndex * stagesPerWorld + levelNumber) % Constants.windX.length;
        totalLevels = 2 + levelNumber;
        collected = 0;
        parallax.kind = Constants.platformKinds[levelNumber % 4];
        parallax.speed = 2 + worldIndex;
        Parallax.mode = outcome - 1;
        parallax.reset();
        player.kind = levelNumber % 2;
        player.fx = Constants.windX[stageIndex];
        player.fy = Constants.windY[stageIndex];
        resetFlags();
        player.resetPlayer();
        player.placeAt(Parallax.bases[0], Parallax.offsets[0]);
    }

    /**
     * Clears what one attempt leaves behind: the landing, the pickups and the flight, gives the
     * swing its targets again, and makes the next state (1 or 6 after a life lost) run its setup.
     */
    public void resetFlags() {
        stage = -1;
        cleared = false;
        flying = false;
        airborne = false;
        perfectBonus = false;
        bonusShown = false;
        spawnedA = false;
        spawnedB = false;
        spawnedC = false;
        ballFlags = new byte[3];
        comboCount = 0;
        player.stages = Constants.targetStages[stageIndex];
    }

    /**
     * Ends the game (after 6 or 7): keeps the mode's best score, clears the running score and
     * bricks of mode 2, and lets go of the player and the platforms.
     */
    public void resetLevel() {
        saveData.open();
        saveData.load();
        int best = outcome == 2 ? 13 : 17;
        if (totalScore > readInt(best)) {
            writeInt(best, totalScore);
        }
        if (outcome == 2) {
            writeInt(2, 0);
            SaveData.write((byte) 7, (byte) 0);
        }
        saveData.save();
        saveData.close();
        player = null;
        parallax = null;
    }

    /**
     * Leaves the pause for previousState and drops the pause menu. Play goes on where it stopped;
     * the screens (0, 5, 6, 7, 10), state 9 and a swing or life lost whose setup had not run yet
     * run their setup again.
     */
    public void closePause() {
        state = previousState;
        stage = state == 0 || state >= 5 || state == 2 && player.mode != 3 || state == 4 && player.mode != 7 ? -1 : 0;
        pauseItems = null;
        pauseSprites = null;
        blackPatch = null;
        promptLeft = null;
        promptRight = null;
        promptBody = null;
        resumeLabel = null;
        helpLabel = null;
        exitLabel = null;
        hintText = null;
        soundLabel = null;
        soundOnLabel = null;
        soundOffLabel = null;
        vibrateLabel = null;
        vibrateOnLabel = null;
        vibrateOffLabel = null;
    }

    /**
     * The big-endian int in records at..at + 3.
     */
    private static int readInt(int at) {
        return SaveData.toInt(SaveData.read((byte) at), SaveData.read((byte) (at + 1)), SaveData.read((byte) (at + 2)),
                SaveData.read((byte) (at + 3)));
    }

    private static void writeInt(int at, int value) {
        for (int i = 0; i < 4; i++) {
            SaveData.write((byte) (at + i), (byte) (value >> (24 - 8 * i)));
        }
    }
}
