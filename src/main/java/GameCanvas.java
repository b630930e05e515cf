/*
 * Drives a MIDP game through one loop thread. Each frame it turns key events into one-frame
 * presses, paints and waits for the paint, then advances whichever screen `state` selects. Each
 * screen loads its strings from the chosen language file, along with its images, while subState is
 * -1. It nulls them when it hands control back to the menu by setting state 1 and menuActive
 * false, which makes loadResources rebuild the menu over the following frames. Startup runs
 * language selection, then the sound prompt and logos, then the splash, then the menu. Key
 * callbacks only set bits in a shared mask, while the show, hide and size callbacks pause or
 * resume sound and the game and set the paused and reducedSize flags that the loop and paint read.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Full-screen canvas that runs the whole game from one loop thread. `state` selects the screen (0
 * splash, 1 menu, 3 help, 4 options, 5 about, 6 exit confirmation, 7 game, 8 licence check, 9 sound
 * prompt and logos, 10 scores, 12 language selection, 15 purchase). `subState` -1 means the screen
 * has not loaded its strings or images yet. Drawing coordinates assume a 240x320 screen.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Loop thread created by startThread. stopThread only drops this reference and raises stopped,
     * so run exits after finishing its current frame.
     */
    private Thread thread;
    /**
     * Body font used by most screens and by the soft key labels; the constructor recolours it
     * after loading.
     */
    public static BitmapFont whiteFont;
    public static BitmapFont headerFont;
    /**
     * Set by hideNotify and cleared by showNotify. While it is true, run still repaints but skips
     * every state update, and paint returns before drawing anything except the reduced-size
     * message.
     */
    private boolean paused;
    static Image loadingImage;
    public static SoundManager soundManager;

    /**
     * Rows of display name and string file path. The language screen lists the names in this order
     * and copies the path of the highlighted row into languageFile. sizeChanged reads rows 0 to 4
     * by fixed index into fields named English, French, German, Italian and Spanish, and
     * selectLabels follows the same row order.
     */
    private static String[][] languages={
        {"English","/STR_ID_EN.bin"},
        {"Francais","/STR_ID_FR.bin"},
        {"Deutsche","/STR_ID_GER.bin"},
        {"Italiano","/STR_ID_IT.bin"},
        {"Espanol","/STR_ID_ESP.bin"}
    };

    /**
     * Path handed to every GameUtil.openStrings call; it stays on the English file until the
     * language screen confirms a choice.
     */
    public static String languageFile ="/STR_ID_EN.bin";

    /**
     * Stays -1 only until run starts and sets 12; after that it holds one of the screen numbers
     * listed on the class.
     */
    private static int state = -1;
    /**
     * Besides -1, screens use 0 once loaded; states 9 and 15 keep it at -1 while their progress
     * bar is shown.
     */
    private static int subState = -1;
    /**
     * Static, so it is shared by every instance; startThread clears it after starting the new
     * thread.
     */
    private static boolean stopped = false;
    /**
     * Stamped after each sleep, so the next frame's delay measures only that frame's work.
     */
    private static long lastFrameTime = System.currentTimeMillis();

    /**
     * True while the canvas width differs from 240. run calls sizeChanged when the width is off
     * and this flag is false, so the reduced-size setup happens once per change. Until the width
     * returns, paint shows only the prompt text.
     */
    private boolean reducedSize;
    /**
     * String 107 of the chosen language, shown when the screen shrinks after a language has been
     * picked.
     */
    private String langPrompt;
    /**
     * String 107 from each of the five language files. These are loaded together because no
     * language has been chosen yet, and all five are drawn at once.
     */
    private String langEnglish;
    private String langFrench;
    private String langGerman;
    private String langSpanish;
    private String langItalian;
    /**
     * Bitmask of the buttons that were held when the previous frame began, used for edge
     * detection.
     */
    private static int keysPrevious;
    /**
     * Written by the key callbacks on the event thread: a press ORs in the button mask and a
     * release clears it.
     */
    private static int keysCurrent;
    /**
     * Buttons that went down since the previous frame. isButtonDown reads only this, so a held key
     * counts as one press.
     */
    private static int keysPressed;
    private Image skyImage;
    private Image frontBgImage;
    private Image backBgImage;
    private Image groundImage;
    private Image whitePatchImage;
    /**
     * Text drawn on the licence check screen once messageShown is set.
     */
    private String message;
    private boolean messageShown=false;
    /**
     * Record store wrapper. Each user opens it, loads it, optionally saves, and closes it within a
     * single call.
     */
    private SaveData store;
    /**
     * Frame counter shared by the splash blink, the arrow flash timing and the logo screen; the
     * arrow timers reset it to 0 once it passes 10.
     */
    public static int frameCounter=0;
    private Image splashImage;
    /**
     * Set by paint the first time the splash image is drawn. run waits for it before fire can
     * leave the splash, so the splash is shown at least once.
     */
    private boolean splashReady=false;
    private String splashText;
    private static String hintText;
    private static String backText;
    /**
     * Holds the same String objects as the label fields, in menu order; run identifies the chosen
     * entry by reference against those fields.
     */
    private static String[] menuItems;
    /**
     * False means the menu's sprites, images and strings must be loaded, so state 1 calls
     * loadResources each frame until this becomes true. Screens returning to the menu set it
     * false, and paint draws the shared backdrop only while it is true.
     */
    private static boolean menuActive;
    /**
     * Passed to drawMenuList, which draws the icons only when it is true; set by loadResources.
     */
    private static boolean menuAnimated;
    private String startText;
    private String optionsText;
    private static String helpTitle;
    private String scoreTitle;
    private String aboutTitle;
    private String exitText;
    private String loadingLabel;
    /**
     * Loading step from 0 to 10, advanced once per frame by loadResources; drawMenu shows it as
     * the progress value.
     */
    private byte loadStep;
    private static SpriteSheet menuSprites;
    /**
     * Icon frame numbers for drawMenuList: six on the main menu, one per entry, or three on the
     * options screen.
     */
    static int[] menuFrames;
    /**
     * Set by any arrow press on the menu, options and help screens. While it is true, the frame
     * counter runs on those screens and a flagged arrow blinks.
     */
    static boolean buttonHeld;
    /**
     * Index 0 flags the up or left arrow for flashing, index 1 the down or right arrow. The array
     * is reallocated each time the menu, options or help loads.
     */
    static byte buttonFlags[];
    /**
     * Centre point of the screen header text, recomputed by each screen when it loads, from a menu
     * sprite frame.
     */
    private static int headerX;
    private static int headerY;
    /**
     * Created when the start entry is chosen and dropped when its update returns false.
     */
    private GameScreen gameScreen;
    /**
     * Highlighted row, shared by the language screen and the main menu; loadResources resets it to
     * 0 when the menu finishes loading.
     */
    private static int menuIndex=0;
    /**
     * Help page index, kept between 0 and helpPageCount-1 and reset to 0 when help is left.
     */
    private static byte helpPage;
    /**
     * Text for help pages 0 to 2; pages 3 to 5 draw illustrations with captions instead.
     */
    private static String[] helpTexts;
    private static String helpText0;
    private static String helpText1;
    private static String helpText2;
    private static String helpCaption0;
    private static String helpCaption1;
    private static String helpCaption2;
    private static String helpCaption3;
    private static String helpCaption4;
    /**
     * Sprite sheet holding the help illustrations; it is loaded on entering help and dropped on
     * leaving.
     */
    private static SpriteSheet hudSprites;
    /**
     * Set to 6 when help loads.
     */
    private static byte helpPageCount;
    private String[] optionLabels;
    private String soundLabel;
    private String vibrateLabel;
    private String soundOnText;
    private String soundOffText;
    private String vibrateOnText;
    private String vibrateOffText;
    private String resetScoresLabel;
    private String questionText;
    /**
     * Set to 1 while the reset-scores confirmation box is shown on the options screen. Arrows are
     * then ignored, and the right soft key closes the box instead of leaving the screen.
     */
    private int dialogOpen;
    /**
     * Highlighted option, wrapping between 0 and optionLabels.length-1.
     */
    private int optionIndex;
    private String aboutName;
    private String aboutBody;
    private String aboutVersion;
    private Font defaultFont = Font.getDefaultFont();
    /**
     * Vertical cursor used by drawWrappedText and drawAboutText; each call resets it before
     * drawing.
     */
    private static int textY = 320;
    /**
     * Frames since the sound prompt was answered. The acknowledgement image shows below 32, then
     * the logo, and the screen moves on once the value passes 64.
     */
    private byte splashTimer;
    private Image ackImage;
    private Image logoImage;
    private static String promptText;
    private static String footerLeft;
    private static String footerRight;
    /**
     * True while the sound question waits for an answer; either soft key clears it.
     */
    private boolean promptShown;
    private Image soundImage;
    /**
     * Vibration setting, toggled on the options screen; the sound prompt screen turns it on when
     * it loads its images.
     */
    public static boolean vibrateOn;
    /**
     * Scores decoded by loadScoreBox from record bytes 13-16 and 17-20.
     */
    private int score1;
    private int score2;
    /**
     * Raw record bytes 13 to 20, as read by loadScoreBox.
     */
    private byte scoreBytes[];
    private String scoreLabel1;
    private String scoreLabel2;
    /**
     * x, y, width and height of menu sprite frame 28; paint fills this rectangle white behind the
     * scores.
     */
    private int[] scoreBox;
    private String[] languageNames;
    /**
     * Left soft key label for each language row, in the same order as languages; the language
     * screen shows the label of the highlighted row.
     */
    private String[] selectLabels={"Select","SELECT.","W\u00c4HLEN","SELEZ.","ELEGIR"};
    /**
     * Set once a language is confirmed; sizeChanged and paint use it to choose between one prompt
     * and all five.
     */
    private boolean languageChosen;
    /**
     * Serves as the step counter for the sound prompt loader and as a frame counter while a
     * purchase request runs. paint wraps it to 0-9 for the progress bar on the purchase screen,
     * which also keeps the byte from overflowing there.
     */
    private byte counter=0;
    /**
     * True once a purchase request has been sent. It changes how handlePurchase reads the response
     * and which soft keys paint shows.
     */
    private boolean purchasePending;
    /**
     * Status line drawn on the purchase screen.
     */
    private String purchaseStatus="";
    /**
     * Player shared by stopSound and playSound.
     */
    private static Player player = null;
    /**
     * Sound index and loop count waiting for playSound. stopSound copies the current ones here so
     * the interrupted sound can be started again.
     */
    private static int pendingSound = -1;
    private static int pendingLoops = 0;
    /**
     * Sound index and loop count of the running sound; -1 and 0 when no sound is running.
     */
    private static int currentSound = -1;
    private static int currentLoops = 0;
    /**
     * Sound setting, chosen on the sound prompt and toggled in options; leaving options starts
     * music only when it is true.
     */
    public static boolean soundOn=false;

    public GameCanvas() {
     // Loads the font from an image and a glyph table. replaceColors maps each colour in the first
     // array to the colour at the same index in the second, seven pairs here, and its result is
     // only printed.
     whiteFont = new BitmapFont("/whitefont.png","/whitefont.bin",(byte)5,(byte)2);
     System.out.println("LoadFont:"+whiteFont.replaceColors(new int[]{0xFF000000, 0xFF303030, 0xFF959595, 0xFF6B6B6B, 0xFF4F4F4F, 0xFFB8B8B8, 0xFFABABAB},
       new int[]{0xFFE7E7E7, 0xFFDBDBDB, 0xFF8E8E8E, 0xFFB4B4B4, 0xFFC8C8C8, 0xFF6A6A6A, 0xFF787878}));
     // Header font, used without recolouring.
     headerFont = new BitmapFont("/header_M.png","/header_M.bin",(byte)5,(byte)2);
            setFullScreenMode(true);
            paused = false;
            loadingImage = ImageLoader.load("/loading.png");
            soundManager = new SoundManager();

        }

        /**
         * Builds a fresh thread on every call. Because run sets state 12 when it starts, a
         * restarted loop begins again at language selection.
         */
        public final void startThread() {
            thread = new Thread(this);
            thread.start();
            stopped = false;
        }

        /**
         * Does not interrupt the thread; the loop sees stopped at its next check, which can be up
         * to one frame's sleep later.
         */
        public final void stopThread() {
            stopped = true;
            thread = null;
        }

        /**
         * Also called from sizeChanged when the width returns to 240. In the game, a level with
         * level.state 8 prepares sound again, and screenState 6 resumes music only for states 2, 3 and 4. In
         * the menu, music is resumed directly.
         */
        public final void showNotify() {
			System.out.println("showNotify called ........");
            if(state == 7){
             System.out.println("levelselection value"+gameScreen);
             if(gameScreen.level!=null&&gameScreen.level.state==8)
				soundManager.prepare(true);
				else if(GameScreen.screenState==6)
                {
				 if(gameScreen.level.state==2 ||gameScreen.level.state==3 ||gameScreen.level.state==4)
				 soundManager.resume();
                }
				// In state 7 the game screen is resumed every time, whichever sound branch ran.
				gameScreen.resume();
           }
        else if(state == 1)
		   soundManager.resume();
            // paused is cleared last, so run resumes updating only after sound and game have been
            // resumed.
            paused = false;
        }

        /**
         * Called by the system when the canvas is hidden and by sizeChanged when the width leaves
         * 240. Sound is stopped on every screen, but only the game screen gets its own pause call;
         * the paused flag freezes every other screen inside run.
         */
        public final void hideNotify() {
			System.out.println("hideNotify called ........");
            soundManager.stop();

            if(state == 7)
            {
                System.out.println("levelselection value"+gameScreen);
                 gameScreen.pause();
            }
            paused = true;
        }

        /**
         * Main loop. Each pass derives the one-frame presses, checks the width, paints and waits
         * for the paint, updates the current screen unless paused, and then sleeps. Because paint
         * runs before the update, a screen entered during a frame is first painted with subState
         * -1, before it has loaded anything.
         */
        public final void run() {
			// Every start of the loop begins at language selection, whatever the previous state
			// was.
			state=12;
            for(; !stopped;)
            {
                // Example: the last frame held up (4) and now up and fire (20) are held; ~4 & 20
                // gives 16, so only fire counts as pressed this frame.
                keysPressed = ~keysPrevious & keysCurrent;
                keysPrevious = keysCurrent;
                if(getWidth()!=240&&!reducedSize)
                    sizeChanged(getWidth(),getHeight());
                // serviceRepaints blocks until the requested paint has run, so the frame is drawn
                // before the update below changes the state.
                repaint();
                serviceRepaints();
                if(!paused)
                {
                    switch(state)
                    {
                    case 0: // splash
                        // Loaded on the first splash frame: the image plus the hint, back and
                        // loading labels that later screens reuse.
                        if(subState == -1)
                        {
                            splashImage = ImageLoader.load("/splash.png");
                            GameUtil.openStrings(languageFile);
                            splashText = GameUtil.getString(3);
                            hintText =  GameUtil.getString(17);
                            backText = GameUtil.getString(18);
                            loadingLabel = GameUtil.getString(7);
                            GameUtil.closeStrings();
                            subState = 0;
                        }
                        // Fire (mask 16) leaves the splash once it has been drawn; menuActive
                        // false makes the menu load from scratch.
                        if(isButtonDown(16) && splashReady)
                        {
                            splashImage = null;
                            splashText = null;
                            subState = -1;
                            menuActive = false;
                            state = 1;
                        }
                        // Drives the blinking splash text in paint.
                        frameCounter++;
                        break;

                    case 1: // main menu
                        // While the menu is loading, each frame is spent on one loading step and
                        // input is ignored.
                        if(!menuActive)
                        {
                            loadResources();
                            break;
                        }
                        // Up moves to the previous entry with wraparound: from index 0 of six
                        // entries, (0+6-1)%6 gives 5. Arrows are blocked while dialogOpen is 1.
                        if(dialogOpen == 0 && isButtonDown(4))
                        {
                            buttonHeld = true;
                            buttonFlags[0] =1;
                            menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
                        } else
                        if(dialogOpen == 0 && isButtonDown(8))
                        {
                            buttonHeld = true;
                            buttonFlags[1] =1;
                            // Down wraps the same way: from index 5, (5+1)%6 gives 0.
                            menuIndex = (menuIndex + 1) % menuItems.length;
                        } else
                        if(isButtonDown(32) || isButtonDown(16))
                        {
                            // Fire or the left soft key selects the highlighted entry.
                            System.out.println("fire pressed "+menuItems[menuIndex]);
                            System.out.println("string value"+exitText);
                            // The reference comparison works because menuItems holds the very
                            // String objects stored in these fields.
                            if(menuItems[menuIndex] == startText)
                            {
                                // Starting the game stops the menu music, creates the game screen
                                // and drops references to every menu string, sprite and image.
                                // menuActive false makes the menu reload when the game ends.
                                soundManager.stop();
                                gameScreen=new GameScreen();
                                state = 7 ;

                                startText = null;
                                optionsText = null;
                                helpTitle = null;
                                scoreTitle = null;
                                aboutTitle = null;
                                exitText = null;
                                menuItems = null;

                                menuActive = false;
                                menuSprites = null;
                                frontBgImage = null;
                                backBgImage = null;
                                skyImage = null;
                                groundImage = null;
                                whitePatchImage = null;
                                soundManager.release();
                             }
                            else if(menuItems[menuIndex] == helpTitle)
                                state =3 ; //help
                            else
                            if(menuItems[menuIndex] == optionsText)
                                state = 4;
                            else
                            if(menuItems[menuIndex] == scoreTitle)
                                state = 10;
                            else
                            if(menuItems[menuIndex] == aboutTitle)
                                state = 5;
                            else
                            if(menuItems[menuIndex] == exitText)
                            {
                                // The exit prompt keeps menuActive true, because it draws the
                                // loaded menu behind its question.
                                state = 6;
                                System.out.println("faltu........");
                                subState = -1;
                            }
                            // Every other new screen starts unloaded; state stays 1 when the
                            // selection matched no field.
                            if(state != 1 && state != 6)
                                subState = -1;
                        }
                        // Arrow flash timer. After a press sets buttonHeld the counter climbs each
                        // frame, and on the frame it reads 11 both flags clear, so the arrows stop
                        // blinking.
                        if(frameCounter > 10)
                        {
                            frameCounter = 0;
                            if(buttonFlags[0] == 1)
                                buttonFlags[0] = 0;
                            if(buttonFlags[1] == 1)
                                buttonFlags[1] = 0;
                        } else
                        if(buttonHeld)
                            frameCounter++;
                        break;

                   case 3: //help
                        // updateHelp returns false when the right soft key leaves help; it has
                        // already set menuActive false.
                        if(!updateHelp())
                             state = 1;
                        break;


                    case 4: // options
                        if(subState == -1)
                        {
                            // Loaded on entry: three option icons, the save store, the header
                            // position and the strings, then labels that match the current
                            // settings.
                            optionIndex = 0;
                            dialogOpen = 0;
                            menuFrames = (new int[] {
                                7, 6, 14
                            });
                            store = new SaveData();
                            // Example: a frame 24 that is 200 pixels wide gives headerX 240-100 =
                            // 140. The y value comes from frame 33, as on the other header
                            // screens.
                            headerX = 240 - (menuSprites.getWidth(24) >> 1);
                            headerY = menuSprites.getY(33) + (menuSprites.getHeight(33) >> 1);
                            GameUtil.openStrings(languageFile);
                            soundOnText = GameUtil.getString(39);
                            soundOffText = GameUtil.getString(40);
                            vibrateOnText = GameUtil.getString(41);
                            vibrateOffText = GameUtil.getString(42);
                            resetScoresLabel = GameUtil.getString(43);
                            questionText = GameUtil.getString(45);
                            footerLeft = GameUtil.getString(1);
                            footerRight = GameUtil.getString(2);
                            GameUtil.closeStrings();
                            if(soundOn)
                                soundLabel = soundOnText;
                            else
                                soundLabel = soundOffText;
                            if(vibrateOn)
                                vibrateLabel = vibrateOnText;
                            else
                                vibrateLabel = vibrateOffText;
                            // These entries are the same objects as soundLabel, vibrateLabel and
                            // resetScoresLabel, which the fire handler compares by reference.
                            optionLabels = (new String[] {
                                soundLabel, vibrateLabel, resetScoresLabel
                            });
                            buttonFlags = new byte[2];
                            if(subState == -1)
                                subState = 0;
                        }
                        // The right soft key (64) first closes an open confirmation box. Otherwise
                        // it drops the option strings, returns to the menu and restarts track 0
                        // looping (-1) when sound is on.
                        if(isButtonDown(64))
                        {
                            if(dialogOpen == 1)
                            {
                                dialogOpen = 0;
                            } else
                            {
                                subState = -1;
                                state = 1;
                                optionLabels = null;
                                soundLabel = null;
                                vibrateLabel = null;
                                soundOnText = null;
                                soundOffText = null;
                                vibrateOnText = null;
                                vibrateOffText = null;
                                resetScoresLabel = null;
                                questionText = null;
                                dialogOpen = 0;
                                menuActive = false;
                                menuFrames = null;
                                if(soundOn)
                                {
                                    soundManager.play(0, -1);
                                }
                            }
                        }
                        else
                        if(dialogOpen == 0 && isButtonDown(4))
                        {
                            buttonHeld = true;
                            buttonFlags[0] =1;
                            // Up wraps from the first option to the last.
                            optionIndex--;
                            if(optionIndex < 0)
                                optionIndex = optionLabels.length - 1;
                        } else
                        if(dialogOpen == 0 && isButtonDown(8))
                        {
                            buttonHeld = true;
                            buttonFlags[1] =1;
                            // Down wraps from the last option to the first.
                            optionIndex++;
                            if(optionIndex > optionLabels.length - 1)
                                optionIndex = 0;
                        } else
                        if(isButtonDown(32) || isButtonDown(16))
                        {
                            // While dialogOpen is 1, fire or the left soft key confirms the
                            // reset: record bytes 13..20 are zeroed. These are the eight bytes
                            // loadScoreBox reads as the two scores, so both show 0 afterwards.
                            // When dialogOpen is 0 and the third entry is selected, the press
                            // only opens the confirmation box.
                            if(dialogOpen == 1)
                            {
                                // reset the saved scores
                                store.open();
                                store.load();
                                SaveData.write((byte)13, (byte)0);
                                SaveData.write((byte)14, (byte)0);
                                SaveData.write((byte)15, (byte)0);
                                SaveData.write((byte)16, (byte)0);
                                SaveData.write((byte)17, (byte)0);
                                SaveData.write((byte)18, (byte)0);
                                SaveData.write((byte)19, (byte)0);
                                SaveData.write((byte)20, (byte)0);
                                store.save();
                                store.close();
                                dialogOpen = 0;
                            } else
                            if(optionLabels[optionIndex] == soundLabel)
                            {
                                // Toggling replaces both the field and the array entry with the
                                // new label, so the next reference comparison still matches this
                                // row.
                                if(!soundOn)
                                {
                                    soundOn = true;
                                    soundLabel = soundOnText;
                                } else
                                {
                                    soundOn = false;
                                    soundLabel = soundOffText;
                                    // Turning sound off stops it at once; turning it on starts
                                    // nothing until the screen is left.
                                    soundManager.stop();
                                }
                                optionLabels[optionIndex] = soundLabel;
                            } else
                            if(optionLabels[optionIndex] == vibrateLabel)
                            {
                                if(!vibrateOn)
                                {
                                    vibrateOn = true;
                                    vibrateLabel = vibrateOnText;
                                    // Vibrates once at the moment the setting turns on.
                                    vibrate(100);
                                } else
                                {
                                    vibrateOn = false;
                                    vibrateLabel = vibrateOffText;
                                }
                                optionLabels[optionIndex] = vibrateLabel;
                            } else
                            if(optionLabels[optionIndex] == resetScoresLabel && dialogOpen == 0)
                                dialogOpen =1;
                        }
                        // Same arrow flash timer as on the main menu.
                        if(frameCounter > 10)
                        {
                            frameCounter = 0;
                            if(buttonFlags[0] == 1)
                                buttonFlags[0] = 0;
                            if(buttonFlags[1] == 1)
                                buttonFlags[1] = 0;
                        } else
                        if(buttonHeld)
                            frameCounter++;
                        break;

                    case 5: // about
                        // Loaded on the first frame of the about screen.
                        if(subState == -1)
                            loadAboutInfo();
                        // The right soft key drops the about strings and returns to the menu,
                        // which then reloads.
                        if(isButtonDown(64))
                        {
                            subState = -1;
                            aboutName = null;
                            aboutBody = null;
                            aboutVersion = null;
                            state = 1;
                            menuActive = false;
                        }
                        break;

                    case 6: // exit confirmation
                        if(subState == -1)
                        {
                            // The question and both soft key labels are loaded once; the menu
                            // stays loaded behind them.
                            GameUtil.openStrings(languageFile);
                            questionText = GameUtil.getString(4);
                            footerLeft = GameUtil.getString(1);
                            footerRight = GameUtil.getString(2);
                            GameUtil.closeStrings();
                            subState ++;
                        }
                        // The right soft key returns to the menu without reloading it, since
                        // menuActive is still true.
                        if(isButtonDown(64))
                        {
                            questionText = null;
                            subState = -1;
                            footerLeft = null;
                            footerRight = null;
                            state = 1;
                        } else
                        if(isButtonDown(32))
                        {
                            // The left soft key confirms: sound is stopped first, then the MIDlet
                            // is destroyed.
                            soundManager.stop();
                            SYN_SSSI.midlet.destroyApp(true);
                        }
                        break;

                    case 7: // game
                        // update returns false when the game ends. menuActive was cleared when the
                        // game started, so the menu reloads.
                        if(!gameScreen.update())
                        {
                            gameScreen = null;
                            state = 1;
                        }
                        break;

                    case 8: // licence check
                         // checkLicense runs each frame until it sets messageShown; a passing
                         // check also switches to state 9 in the same call.
                         if (!messageShown)
                        {
                        checkLicense();
                         }
                        break;

                    case 9: // sound prompt and logos
                        if(subState == -1)
                        {
                            // Loading is spread over frames. Counter 0 reads the prompt strings
                            // and counter 1 loads the three images; once counter passes 9,
                            // subState becomes 0, so the progress bar runs for ten frames.
                            if(counter==0)
                            {
                                GameUtil.openStrings(languageFile);
                                promptShown=true;
                                promptText = GameUtil.getString(5);
                                footerLeft = GameUtil.getString(1);
                                footerRight = GameUtil.getString(2);
                                GameUtil.closeStrings();
                            }
                            else if(counter==1)
                            {
                                ackImage =ImageLoader.load("/ack.png");
                                logoImage =ImageLoader.load("/synqua.png");
                                soundImage=ImageLoader.load("/sound.png");
                                splashTimer=0;
                                // Vibration starts enabled here; only the options screen changes
                                // it afterwards.
                                vibrateOn=true;
                            }
                            counter++;
                            if(counter>9)
                                subState++;
                        }
                        // The left soft key answers yes and the right soft key answers no; each
                        // counts only while the question is shown.
                        if(isButtonDown(32))
                        {
                            if(promptShown)
                            {
                                soundOn=true;
                                promptShown = false;
                            }
                        }
                        else if(isButtonDown(64) && promptShown)
                        {
                            soundOn=false;
                            promptShown = false;
                        }
                        // After the answer, splashTimer counts frames. Past 64 the logo images and
                        // prompt are dropped and the splash screen takes over.
                        if(!promptShown)
                        {
                            frameCounter++;
                            if(splashTimer>64)
                            {
                                ackImage = null;
                                logoImage = null;
                                promptText = null;
                                soundImage = null;
                                state = 0;
                                subState = -1;
                            }
                            else
                                splashTimer++;
                        }
                        break;

                    case 10: // scores
                        // Loaded on the first frame of the scores screen.
                        if(subState == -1)
                            loadScoreBox();
                        // The right soft key returns to the menu, which then reloads.
                        if(isButtonDown(64))
                        {
                            subState = -1;
                            state = 1;
                            menuActive = false;
                            scoreLabel1 = null;
                            scoreLabel2 = null;
                        }
                        break;

                    case 12: // language selection
                         // Builds the name list from languages once per visit.
                         if(subState == -1)
                        {
                          System.out.println("STR_SELECT_ARRAY"+selectLabels[0]);
                          languageNames=new String[languages.length];
                          for(int i=0;i<languages.length;i++)
                          languageNames[i]=languages[i][0];
                          languageChosen=false;
                          subState++;
                        }
                         // Up and down wrap; with five rows, up from row 0 goes to row 4.
                         if(isButtonDown(4))
                        {
                            if(menuIndex<=0)
                                menuIndex=languageNames.length-1;
                            else
                            menuIndex--;
                        }
                        else
                        if(isButtonDown(8))
                        {
                            if(menuIndex>=languageNames.length-1)
                                menuIndex=0;
                            else
                            menuIndex++;
                        }
                        // Fire or the left soft key confirms and moves to the sound prompt with
                        // its loader counter at 0. languageNames rows follow languages rows, so
                        // menuIndex picks the file directly.
                        if(isButtonDown(16)||isButtonDown(32))
                        {
                            state = 9;
                            subState = -1;
                            languageNames = null;
                            GameUtil.openStrings(languageFile);
                            footerLeft = GameUtil.getString(1);
                            footerRight = GameUtil.getString(2);
                            exitText = GameUtil.getString(16);
                            GameUtil.closeStrings();
                            counter=0;
                            purchasePending=false;
                            languageChosen=true;
                            languageFile=languages[menuIndex][1];
	    				}

                    break;

                    case 15: // purchase
                        // Polls the purchase request and handles its response once per frame.
                        handlePurchase();
                        break;
                }



                }
                try
                {
                long currentTime=System.currentTimeMillis();
                // lastFrameTime is stamped after the sleep, so the elapsed time is this frame's
                // work alone. Example: stamp 1000 and now 1040 give delay 60. The delay never
                // drops below 10 ms, so the event thread always gets some time.
                long delay=100L-(currentTime-lastFrameTime);
                if(delay<10)
                delay=10;
                Thread.sleep(delay);
                lastFrameTime=System.currentTimeMillis();
                }catch(Exception _ex) { }
            }
        }

        /**
         * Called by the system and by run whenever the width leaves 240; only the width is
         * compared, so the height plays no part. A width other than 240 loads the prompt text and
         * pauses through hideNotify, and a return to 240 drops the text and resumes through
         * showNotify.
         */
        public final void sizeChanged(int width, int height)
        {
            setFullScreenMode(true);
            if(width != 240)
            {
                reducedSize = true;
                // After a choice, only that language's prompt is read. Before one, string 107 is
                // read from each of the five files in turn, opening and closing each file
                // separately.
                if(languageChosen)
                {
                     GameUtil.openStrings(languageFile);
                     langPrompt = GameUtil.getString(107);
                     GameUtil.closeStrings();
                }else
                {
                 GameUtil.openStrings(languages[0][1]);
                 langEnglish = GameUtil.getString(107);
                 GameUtil.closeStrings();
                 GameUtil.openStrings(languages[1][1]);
                 langFrench = GameUtil.getString(107);
                 GameUtil.closeStrings();
                 GameUtil.openStrings(languages[2][1]);
                 langGerman = GameUtil.getString(107);
                 GameUtil.closeStrings();
                 GameUtil.openStrings(languages[3][1]);
                 langItalian = GameUtil.getString(107);
                 GameUtil.closeStrings();
                 GameUtil.openStrings(languages[4][1]);
                 langSpanish = GameUtil.getString(107);
                 GameUtil.closeStrings();
                }
                hideNotify();
            } else
            {
                reducedSize = false;
                langPrompt = null;
                langEnglish = null;
                langFrench = null;
                langGerman = null;
                langItalian = null;
                langSpanish = null;
                showNotify();
            }
        }

        /**
         * Any number of buttons can be held at once, each as its own bit; a code without a mapping
         * gives 0 and changes nothing.
         */
        public final void keyPressed(int keyCode)
        {
            keysCurrent |= keyToButton(keyCode);

        }

        /**
         * A repeat sets a bit that is already set, so it produces no new press in run.
         */
        public final void keyRepeated(int keyCode)
        {
            keysCurrent |= keyToButton(keyCode);
        }

        /**
         * Clears only this key's bit, leaving other held buttons set.
         */
        public final void keyReleased(int keyCode)
        {
            keysCurrent &= ~keyToButton(keyCode);
        }

        // Button masks: 1 left, 2 right, 4 up, 8 down, 16 fire, 32 left soft key, 64 right soft key
        private static int keyToButton(int keyCode)
        {
            // Negative codes are the common platform codes for the soft keys and the navigation
            // pad. Digit keys arrive as their characters, and several letter keys map as well.
            int key=0;
            switch(keyCode)
            {
            case -7:
                key=64;
                break;

            case -6:
                key=32;
                break;

            case -5:
            case '5':
                key=16;
                break;

            case -4:
            case '6':
                key=2;
                break;

            case -3:
            case '4':
                key=1;
                break;

            case -2:
            case '8':
                key=8;
                break;

            case -1:
            case '2':
                key=4;
                break;

            // Masks from 128 upward are not tested anywhere in this class.
            case '1':
                key=128;
                break;

            case 'B':
            case 'b':
                key=8;
                break;

            case 'F':
            case 'f':
                key=1;
                break;

            case 'G':
            case 'g':
                key=16;
                break;

            case 'H':
            case 'h':
                key=2;
                break;

            case 'M':
            case 'm':
                key=2048;
                break;

            case 'N':
            case 'n':
                key=1024;
                break;

            case 'R':
            case 'r':
                key=128;
                break;

            case 'T':
            case 't':
                key=4;
                break;

            case 'V':
            case 'v':
                key=512;
                break;

            case 'Y':
            case 'y':
                key=256;
                break;

            default:
                key=0;
                break;

            }
            // Fallback for unmapped codes whose platform key name contains SOFT or ACTION. A name
            // containing 1 or L becomes the left soft key (32), and a later 2 or R overrides it to
            // the right one (64). Example: "RIGHT SOFTKEY" has no 1 or L, then R gives 64; a name
            // with none of the four stays 0.
            if(key == 0 && (SYN_SSSI.canvas.getKeyName(keyCode).toUpperCase().indexOf("SOFT")>=0
            || SYN_SSSI.canvas.getKeyName(keyCode).toUpperCase().indexOf("ACTION")>=0))
            {
                if(SYN_SSSI.canvas.getKeyName(keyCode).toUpperCase().indexOf("1")>=0)
                    key=32;
                else if(SYN_SSSI.canvas.getKeyName(keyCode).toUpperCase().indexOf("L")>=0)
                    key=32;
                if(SYN_SSSI.canvas.getKeyName(keyCode).toUpperCase().indexOf("2")>=0)
                    key=64;
                else
                if(SYN_SSSI.canvas.getKeyName(keyCode).toUpperCase().indexOf("R")>=0)
                    key=64;
            }
            return key;
        }

        /**
         * True only when every bit of k went down this frame, so a combined mask needs all of its
         * keys; a k of 0 is always true.
         */
        public static boolean isButtonDown(int k)
        {
            if((keysPressed & k) == k)
                return true;
            else
                return false;
        }

        /**
         * Draws the current state; run calls it through repaint and serviceRepaints before each
         * update. The reduced-size message takes priority over everything else, and after it the
         * paused flag suppresses all drawing.
         */
        public final void paint(Graphics gl2)
        {

            if(reducedSize)
            {
                if(languageChosen)
                {
                // Black background, a black outline, and a white box one pixel inside the outline.
                // The prompt is wrapped to 218 pixels and centred both ways (anchor 3) at the
                // middle of the box.
                gl2.setColor(0);
                gl2.fillRect(0, 0, getWidth(), getHeight());
                gl2.drawRect(12, (getHeight() >> 1) - 1, 219,60);
                gl2.setColor(255,255,255);
                gl2.fillRect(13, (getHeight() >> 1), 218,59);
                whiteFont.setStyle(0);
                whiteFont.drawWrapped(gl2, langPrompt, 120, (getHeight() >> 1)+29, 3, 218);
                return;
                }else
                {
                    // Before a language is chosen, all five prompts are stacked 30 pixels apart on
                    // white, each centred on x 160.
                    gl2.setColor(255,255,255);
              gl2.fillRect(0, 0, getWidth(), getHeight());
               whiteFont.setStyle(0);
                 whiteFont.drawText(gl2,  langEnglish, 160, 30, 3);
                  whiteFont.drawText(gl2,  langFrench, 160, 60, 3);
                 whiteFont.drawText(gl2,  langGerman, 160, 90, 3);
                 whiteFont.drawText(gl2,  langItalian, 160, 120, 3);
                 whiteFont.drawText(gl2,  langSpanish, 160, 150, 3);

                return;
                }
            }
            if(paused)
                return;
            // The shared backdrop and header frames are drawn only while the menu resources are
            // loaded, and never on the splash, exit prompt or game screens.
            if(menuActive && state!=0 && state!=6 && state!=7)
            {
                drawBackgrounds(gl2,skyImage,backBgImage,frontBgImage,groundImage,whitePatchImage);
                // Frame 33 is the header panel for about, scores and help. Options uses frame 24
                // instead.
                if(state == 5 || state == 10|| state==3||state==14)
                {
                menuSprites.drawFrame(gl2,33 , 0, 0);
                }
                else if(state == 4)
                    menuSprites.drawFrame(gl2, 24, 0, 0);
                // Frame 0 is drawn on every screen reaching here except those that use header
                // panel 33.
                if(state != 5 && state != 10 && state != 3 &&state!=14)
                {
                        menuSprites.drawFrame(gl2, 0, 0, 0);
                }
                if(state == 1)
                    menuSprites.drawFrame(gl2, 1, 0, 0);
            }
            switch(state)
            {
             case 0:
                if(subState != -1)
                {
                    gl2.drawImage(splashImage, 120, 160, 3);
                    // Marks the splash as shown so run accepts fire. The text below blinks,
                    // visible for 6 frames out of every 12.
                    splashReady = true;

                    if(splashReady)
                    {
                        whiteFont.setStyle(0);
                       if(frameCounter % 12 < 6)
                       GameUtil.drawCenter(gl2,whiteFont, splashText, 305);
                    }
                }
                break;

            case 1: //menu
                 drawMenu(gl2);
                break;

            case 3:
               drawHelp(gl2);//(help)
                break;


            case 4: // options

                    if(subState != -1)
                    {

                    headerFont.setStyle(0);
                    headerFont.drawText(gl2,optionsText, headerX, headerY, 3);
                    menuSprites.drawFrame(gl2, 23, 0, 0);
                    // A flagged arrow is drawn on even frames only, so it blinks until the flash
                    // timer clears its flag; an unflagged arrow is drawn steadily.
                    if(buttonHeld)
                    {
                        if(buttonFlags[0] == 1)
                        {
                            if(frameCounter % 2 == 0)
                                menuSprites.drawFrame(gl2, 30, 0, 0);
                        } else
                            menuSprites.drawFrame(gl2, 30, 0, 0);
                        if(buttonFlags[1] == 1)
                        {
                            if(frameCounter % 2 == 0)
                                menuSprites.drawFrame(gl2, 31, 0, 0);
                        } else
                            menuSprites.drawFrame(gl2, 31, 0, 0);
                    } else
                    {
                        menuSprites.drawFrame(gl2, 30, 0, 0);
                        menuSprites.drawFrame(gl2, 31, 0, 0);
                    }
                    // Three icons at y 180 around the selected option.
                    drawMenuList(gl2, optionLabels, optionIndex, 180, menuFrames, 3, menuSprites, menuAnimated);
                    // The confirmation box reuses the exit prompt's layout and takes over the soft
                    // key labels.
                    if(dialogOpen == 1)
                    {
                        gl2.setColor(0);
                        gl2.drawRect(12, 234, 219,60);
                        gl2.setColor(255,255,255);
                        gl2.fillRect(13, 235, 218,59);
                        whiteFont.setStyle(0);
                        whiteFont.drawWrapped(gl2, questionText, 120, 265, 3,218);
                        drawSoftKeys(gl2, footerLeft, footerRight);
                    } else
                    {
                        drawSoftKeys(gl2, hintText, backText);
                    }

                    }

                break;

            case 5:  // about
                if(subState != -1)
                {
                    headerFont.setStyle(0);
                    headerFont.drawText(gl2,aboutTitle, headerX, headerY, 3);
                    // The name, a two-character backslash-n sequence, the version and the body are
                    // joined into one string, which drawAboutText splits into lines. The version
                    // and body are joined with no separator.
                    drawAboutText(gl2, (new StringBuffer()).append(aboutName).append("\\n").append(aboutVersion).append(aboutBody).toString());
                    drawSoftKeys(gl2, "", backText);
                }

                break;

            case 6: // exit confirmation

                // The exit prompt draws the menu first, then frame 0 and the question box over it.
                drawMenu(gl2);
                if(subState != -1)
                {

                    menuSprites.drawFrame(gl2, 0, 0, 0);
                    gl2.setColor(0);
                    gl2.drawRect(12, 234, 219,60);
                    gl2.setColor(255,255,255);
                    gl2.fillRect(13, 235, 218,59);
                    whiteFont.setStyle(0);
                    whiteFont.drawWrapped(gl2, questionText, 120, 265, 3,218);
                    drawSoftKeys(gl2, footerLeft, footerRight);

                }
                break;

            case 7:
                gameScreen.render(gl2);
                break;

            case 8: //licence check
                // Drawn only after checkLicense has set the message; anchor 17 puts the text's top
                // centre at the screen middle.
                if(messageShown)
                {
                gl2.setColor(0);
                gl2.fillRect(0,0,240,320);
                gl2.setColor(255,255,255);
                gl2.drawString(message,120,160,17);
                }
                break;

            case 9: // sound prompt and logos
                // While loading, a progress bar shows the loader step. run moves subState to 0 on
                // the step that makes counter 10, so the wrap here only ever sees 0 to 9.
                GameUtil.clearScreen(gl2);
                if(subState == -1)
                {
                    System.out.println("coming in paint...");
                    counter%=10;
                    GameUtil.drawProgress(gl2, 100, 10, counter);
                } else
                if (promptShown)
                {
                    GameUtil.clearScreen(gl2);
                    whiteFont.setStyle(0);
                    gl2.drawImage(soundImage, 120, 100, 3);
                    gl2.setColor(0xFFD14B);
                    gl2.fillRect(0, 146, 240, 28);
                    whiteFont.drawText(gl2, promptText, 120, 160, 3);
                    drawSoftKeys(gl2, footerLeft, footerRight);
                } else
                {
                    GameUtil.clearScreen(gl2);
                    // The acknowledgement image shows for the first 32 frames after the answer,
                    // then the logo until the screen moves on.
                    if(splashTimer < 32)
                        gl2.drawImage(ackImage, 120, 160, 3);
                    else
                        gl2.drawImage(logoImage, 120, 160, 3);
                }
                break;

            case 10: // scores
                 if(subState!=-1)
                {
                    System.out.println("iHeaderX: iHeaderY:");
                    headerFont.setStyle(0);
                    headerFont.drawText(gl2,scoreTitle, headerX, headerY, 3);
                    gl2.setColor(255,255,255);
                    // A white box sits behind frame 28, with two score lines over it. Both are
                    // centred on x 120, the first with its bottom at y 130 and the second two font
                    // heights lower (anchor 33 is horizontal centre and bottom).
                    gl2.fillRect(scoreBox[0], scoreBox[1], scoreBox[2], scoreBox[3]);
                    menuSprites.drawFrame(gl2, 28, 0, 0);
                    whiteFont.setStyle(0);
                    whiteFont.drawText(gl2,(new StringBuffer()).append(scoreLabel1).append(" : ").append(score1).toString(), 120, 130, 33);
                    whiteFont.drawText(gl2,(new StringBuffer()).append(scoreLabel2).append(" : ").append(score2).toString(), 120, 130 + 2 * whiteFont.getHeight(), 33);
                    drawSoftKeys(gl2, "", backText);
                }
                break;

            case 12:  //LANGUAGE SELECTION
                  if(subState != -1)
                {
                    gl2.setColor(255,255,255);
                    gl2.fillRect(0,0,240,320);
                    whiteFont.setStyle(0);

                  for(int i=0; i<languageNames.length; i++)
                  {
                      if(i==menuIndex)
                      {
                          // Example: row 2 puts the 20-pixel highlight bar at y 80+60-4 = 136,
                          // with the name's top at 140. The left soft key shows the select word in
                          // the highlighted language.
                          gl2.setColor(0xFCEC7F);
                          gl2.fillRect(0,80+i*30-4,240,20);
                          drawSoftKeys(gl2, selectLabels[i], "");
                      }
                      whiteFont.drawText(gl2, languageNames[i], 120,80+i*30, 17);

                  }
                }

                break;

            case 15: // purchase
                GameUtil.clearScreen(gl2);
                // While waiting, counter grows each frame and is wrapped to 0-9 here, so the
                // progress bar cycles.
                if(subState == -1)
                {
                    System.out.println("coming in paint...");
                    counter%=10;
                    GameUtil.drawProgress(gl2, 100, 10, counter);
                    return;
                }
                whiteFont.setStyle(0);
                whiteFont.drawText(gl2, purchaseStatus, 120, 160, 3);
                // Once a request has been sent, only the exit label is shown, on the right; before
                // that, the normal footer labels are shown.
                if(purchasePending)
                {
                    drawSoftKeys(gl2, "", exitText);
                    return;
                }
                drawSoftKeys(gl2, footerLeft, footerRight);
                break;

            }
        }
/**
 * Draws the menu backdrop in layers: the sky from the top, the back layer at y 137, the front
 * layer at y 84 over it, the ground aligned to the bottom, and then the white patch through
 * GameUtil.drawImageRect. The clip is widened to the full screen first and the caller's clip is
 * restored afterwards.
 */
public static void drawBackgrounds(Graphics g, Image skyImage, Image backBgImage,Image frontBgImage,Image groundImage,Image whitePatch)
        {
            int backupClipX = g.getClipX();
            int backupClipY = g.getClipY();
            int backUpClipWidth = g.getClipWidth();
            int backUpClipHeight = g.getClipHeight();

            g.setClip(0, 0, 240, 320);

            drawTiledImage(g, skyImage, 0, 0, 0, 240 );

            drawTiledImage(g, backBgImage, 0, 137, 0, 240 );

            drawTiledImage(g, frontBgImage, 0, 84, 0, 240 );

            // The ground's own height sets its y; a 40-pixel ground starts at 280.
            drawTiledImage(g, groundImage, 0, 320 - groundImage.getHeight(), 0, 240 );
            GameUtil.drawImageRect(g,  whitePatch, 0, 0, 240, 320 );
            g.setClip(backupClipX, backupClipY, backUpClipWidth, backUpClipHeight);
        }

        /**
         * Repeats the image left to right from x 0, one copy per image width, until the 240-pixel
         * width is covered, each copy anchored top-left (20). Example: a 100-pixel image is drawn
         * at x 0, 100 and 200. The image width must be positive for the loop to end.
         */
        private static void drawTiledImage(Graphics g, Image img, int startX, int startY, int startImageX, int endScreenX )
        {
            final int width = img.getWidth();
            for( int x = 0; x < 240 ; x += width )
            {
                g.drawImage(img, x, startY, 20);
            }
        }

        /**
         * Touch input is ignored; every screen is driven by keys.
         */
        public final void pointerPressed(int x, int y)
        {
        }

        public final void pointerReleased(int x, int y)
        {
            
        }
     /**
      * Compares the text of the /P.bin resource with an application property, and a match starts
      * the sound prompt. If instead the property reads "Internal", record byte 0 counts launches:
      * while it reads below 5 it is incremented and saved and the sound prompt starts, otherwise
      * "Time Up" is left as the message. An exception before messageShown is set leaves it false,
      * so run calls this again on the next frame.
      */
     private void checkLicense()
        {
           try {
            store = new SaveData();
	    		String s1r=GameUtil.readFile("/P.bin");
				String s1s=SYN_SSSI.midlet.getAppProperty("Synqua");
	    		message="Hummmm"+" "+"Piracy";
	    		 if(s1r.equals(s1s))
	    		 {
	    		   subState=-1;
	    		   state=9;
	    		    }
	    			else if(s1s.equals("Internal"))
	    			{
	    			// internal builds may be launched a limited number of times
	    			store.open();
	    			store.load();
	    			byte bCounter;
	    			// Example: a stored count of 3 is saved as 4 and the game continues; a stored
	    			// 5 ends the check with the message.
	    			if((bCounter=SaveData.read((byte)0)) < 5 )
	    				{
	    					SaveData.write((byte)0,(byte)(bCounter+1));
	    					store.save();
	    					subState=-1;
	    					state=9;
	    				}
	    			message="Time Up";
	    		    store.close();
	    			}
	    		// The message flag is set even after a pass, where state 9 no longer draws the
	    		// message.
	    		store=null;
	    		messageShown=true;

	           } catch (Exception ex) {
                }
        }

        /**
         * Loads the menu one step per call, one call per frame, so the loading bar in drawMenu
         * advances: sprites, then strings, the item list, icon frames, images and sound
         * preparation. Steps 8 to 10 only advance the counter. After the eleventh call it resets
         * loadStep and menuIndex, allocates the arrow flags, marks the menu loaded and starts
         * track 0 looping.
         */
        private void loadResources()
        {
            if(loadStep == 0)
            {
               menuSprites = new SpriteSheet("/menu.png", "/menu.bin");
               menuSprites.load();
            } else
            if(loadStep == 1)
            {
                defaultFont.getHeight();
            } else
            if(loadStep == 2)
            {
                GameUtil.openStrings(languageFile);
                startText = GameUtil.getString(60);
                optionsText = GameUtil.getString(14);
                helpTitle = GameUtil.getString(13);
                scoreTitle = GameUtil.getString(47);
                aboutTitle = GameUtil.getString(15);
                exitText = GameUtil.getString(16);
                hintText = GameUtil.getString(17);
                GameUtil.closeStrings();
            } else
            if(loadStep == 3)
            {
                // The item list must come after the strings step, because it stores those same
                // String objects for the reference comparison in run.
                menuItems = (new String[] {
                    startText, optionsText, helpTitle, scoreTitle, aboutTitle, exitText
                });
            } else
            if(loadStep == 4)
            {
                // Parallel to menuItems: the icon frame for each entry, in the same order.
                menuFrames = (new int[] {
                    27, 9, 25, 10, 5, 4
                });
            } else
            if(loadStep == 5)
                dialogOpen = 0;
            else
            if(loadStep == 6)
            {
                menuAnimated = true;
                whitePatchImage = ImageLoader.load("/whitepatch.png");
                groundImage = ImageLoader.load("/ground.png");
                skyImage = ImageLoader.load("/sky.png");
                // Only the two background layers are guarded; a failure is printed and loading
                // carries on.
                try
                {
                    frontBgImage = ImageLoader.load("/frontBG.png");
                    backBgImage = ImageLoader.load("/backBG.png");
                }
                catch(Exception ex)
                {
                    System.out.println((new StringBuffer()).append(" ERROR LOADING BG IMAGES ").append(ex).toString());
                }
            } else
            if(loadStep == 7)
                soundManager.prepare(false);
            loadStep++;
            if(loadStep == 11)
            {
                loadStep = 0;
                menuIndex = 0;
                buttonFlags = new byte[2];
                subState++;
                menuActive = true;
                soundManager.play(0, -1);
            }
        }

    /**
     * While the menu loads, this shows the loading label and the step as a progress value. Once
     * loaded, it shows the selected entry with four icons at y 140, the two arrow frames (blinking
     * while flagged) and the hint on the left soft key.
     */
    private void drawMenu(Graphics g)
        {
                if(!menuActive)
                {
                    GameUtil.clearScreen(g);
                    whiteFont.setStyle(0);
                    whiteFont.drawText(g,loadingLabel, 120, 215, 17);
                    GameUtil.drawProgress(g, 100, 10, loadStep);
                } else
                {
                drawMenuList(g, menuItems, menuIndex, 140, menuFrames, 4, menuSprites, menuAnimated);
                if(buttonHeld)
                {
                    if(buttonFlags[0] == 1)
                    {
                        if(frameCounter % 2 == 0)
                            menuSprites.drawFrame(g, 2, 0, 0);
                    } else
                        menuSprites.drawFrame(g, 2, 0, 0);
                    if(buttonFlags[1] == 1)
                    {
                        if(frameCounter % 2 == 0)
                            menuSprites.drawFrame(g, 3, 0, 0);
                    } else
                        menuSprites.drawFrame(g, 3, 0, 0);
                } else
                {
                    menuSprites.drawFrame(g, 2, 0, 0);
                    menuSprites.drawFrame(g, 3, 0, 0);
                }
              drawSoftKeys(g,hintText,"");
            }
    }

	/**
	 * Draws only the selected label, followed by a ring of iconCount icons taken from
	 * itemFrames. The ring starts one entry before the selection and wraps around. Example: menu
	 * frames {27,9,25,10,5,4}, itemIndex 0 and iconCount 4 read indices 5,0,1,2, which gives
	 * frames 4,27,9,25. Icon positions come from the point lists of frame 29 (2 icons), frame 1
	 * (more than 3) or frame 23 (otherwise, as in options with 3).
	 */
	public static void drawMenuList(Graphics g, String items[], int itemIndex, int itemY, int itemFrames[], int iconCount, SpriteSheet sprites, boolean animated)
        {
            int toShow[] = new int[iconCount];
            // The label is wrapped to 120 pixels and centred on x 170 at itemY.
            for(int i = 0; i < items.length; i++)
                if(i == itemIndex)
                {
                    whiteFont.setStyle(0);
                    whiteFont.drawWrapped(g,items[i], 170, itemY, 3, 120);
                }

            // icons shown around the selected entry
            for(int i = -1; i < iconCount - 1; i++)
                toShow[i + 1] = itemFrames[(i + itemIndex + itemFrames.length) % itemFrames.length];

            // When animated is false, only the label appears.
            if(animated)
                if(iconCount == 2)
                {
                    for(int i = 0; i < toShow.length; i++)
                        sprites.drawFrame(g, toShow[i], sprites.getPartX(29, i), sprites.getPartY(29, i));

                }
                else if(iconCount > 3)
                {
                    for(int i = 0; i < toShow.length; i++)
                        sprites.drawFrame(g, toShow[i], sprites.getPartX(1, i), sprites.getPartY(1, i));

                } else
                {
                    for(int i = 0; i < toShow.length; i++)
                        sprites.drawFrame(g, toShow[i], sprites.getPartX(23, i), sprites.getPartY(23, i));
                }
        }

/**
 * Draws each non-blank label on a white box in its own bottom corner. Blank labels are recognised
 * by reference against the literals " " and "" that callers pass, or by null.
 */
public static void drawSoftKeys(Graphics g, String leftLabel, String rightLabel)
        {
            // left

            whiteFont.setStyle(0);
            
            if(leftLabel != " " && leftLabel != "" && leftLabel != null)
            {
            // The box is the text width plus 8 by the font height plus 8, resting on the bottom
            // edge. Example: text 40 pixels wide in a 12-pixel font gives a 48 by 20 box at y 300,
            // and anchor 36 puts the text's bottom-left at (5, 318).
            g.setColor(255<<16|255<<8|255);
            int labelLeftWidth = whiteFont.stringWidth(leftLabel) + 8; 
            int labelLeftHeight = whiteFont.getHeight() + 8;
            g.fillRect(0, 320-labelLeftHeight, labelLeftWidth, labelLeftHeight);
            whiteFont.drawText(g,leftLabel, 5, 318, 36);
            }

          // right

          if(rightLabel != " " && rightLabel != "" && rightLabel != null)
            {
            // Mirrors the left key: the box is flush with the right edge, and the text is anchored
            // bottom-right (40) at x 236.
            g.setColor(255<<16|255<<8|255);
            int labelRightWidth = whiteFont.stringWidth(rightLabel) + 8;
            int labelRightHeight = whiteFont.getHeight() + 8; 
            g.fillRect(240 - labelRightWidth, 320-labelRightHeight, labelRightWidth, labelRightHeight);
            whiteFont.drawText(g,rightLabel, 236, 318, 40);
            }
        }


    /**
     * Returns false when the right soft key leaves the help. helpTitle and backText are loaded only
     * if null, because starting a game clears helpTitle. menuSprites is reloaded for the same
     * reason.
     */
    public static boolean updateHelp()
    {
        // Loads help the first time it runs: texts, captions, the hud sheet and the header
        // position from frame 33.
        if(subState == -1)
        {
            GameUtil.openStrings(languageFile);
            helpText0 = GameUtil.getString(78);
            helpText1 = GameUtil.getString(79);
            helpText2 = GameUtil.getString(80);
            helpCaption0 = GameUtil.getString(90);
            helpCaption1 = GameUtil.getString(91);
            helpCaption2=GameUtil.getString(92);
            helpCaption3 = GameUtil.getString(93);
            helpCaption4=GameUtil.getString(94);
            hudSprites =  new SpriteSheet("/hud.png", "/hud.bin");
            hudSprites.load();
            if(helpTitle == null)
                helpTitle = GameUtil.getString(13);
            if(backText==null)
                backText = GameUtil.getString(18);
            GameUtil.closeStrings();
            helpPageCount =6;
            // There are only three texts for six pages; drawHelp uses illustrations for pages 3 to
            // 5.
            helpTexts = (new String[] {
                helpText0, helpText1, helpText2
            });
			if(menuSprites == null)
			{
               menuSprites = new SpriteSheet("/menu.png", "/menu.bin");
               menuSprites.load();
            }
            headerX = 240 - (menuSprites.getWidth(33) >> 1);
            System.out.println((new StringBuffer()).append("iHeaderX:").append(headerX).toString());
            headerY =  menuSprites.getY(33) + (menuSprites.getHeight(33)>> 1);
            buttonFlags = new byte[2];
            if(subState == -1)
                subState = 0;
        }
        // The right soft key resets the page and drops the captions and hud sheet before returning
        // to the menu.
        if(isButtonDown(64))
        {
            subState = -1;
            helpPage = 0;
            hudSprites = null;
            helpCaption0=null;
            helpCaption1 = null;
            helpCaption2=null;
            helpCaption3 = null;
            helpCaption4=null;
            menuActive = false;
            return false;
        }
        // Right (mask 2) and left (mask 1) turn pages and stop at the ends instead of wrapping;
        // page 5 plus right stays on page 5.
        if(isButtonDown(2))
        {
            buttonHeld = true;
            buttonFlags[1] =1;
            if(helpPage < helpPageCount - 1)
                helpPage++;
        } else
        if(isButtonDown(1))
        {
            buttonHeld = true;
            buttonFlags[0] =1;
            if(helpPage > 0)
                helpPage--;
        }
        // Same arrow flash timer as on the menu.
        if(frameCounter > 10)
        {
            frameCounter = 0;
            if(buttonFlags[0] == 1)
                buttonFlags[0] = 0;
            if(buttonFlags[1] == 1)
                buttonFlags[1] = 0;
        } else
        if(buttonHeld)
            frameCounter++;
        return true;
    }
//help
    public static void drawHelp(Graphics g)
    {
        // Nothing is drawn until updateHelp has loaded, which happens only after the first paint
        // in this state.
        if(subState == -1)
            return;
        menuSprites.drawFrame(g, 33, 0, 0);
        headerFont.drawText(g, helpTitle, headerX, headerY, 3);
        // Pages are shown counting from 1. Example: helpPage 0 of 6 reads "1/6".
        whiteFont.drawText(g,(new StringBuffer()).append(helpPage+1).append("/").append(helpPageCount).toString(), headerX, menuSprites.getY(17), 17);
        // Arrow frames 17 and 18 blink while flagged, as on the other screens.
        if(buttonHeld)
        {
            if(buttonFlags[0] == 1)
            {
                if(frameCounter % 2 == 0)
                    menuSprites.drawFrame(g, 17, 0, 0);
            } else
                menuSprites.drawFrame(g, 17, 0, 0);
            if(buttonFlags[1] == 1)
            {
                if(frameCounter % 2 == 0)
                    menuSprites.drawFrame(g, 18, 0, 0);
            } else
                menuSprites.drawFrame(g, 18, 0, 0);
        } else
        {
            menuSprites.drawFrame(g, 17, 0, 0);
            menuSprites.drawFrame(g, 18, 0, 0);
        }
        // Each caption sits inside the rectangle of its hud frame, top-centre anchored at the
        // rectangle's centre point and wrapped to its width. Example: rectangle {20,100,200,40}
        // puts the text top at (120,120) with width 200.
        if(helpPage == 5)
        {
            int i[] = hudSprites.getRect(80);
            hudSprites.drawFrame(g, 80,0,0);
            whiteFont.setStyle(0);
            whiteFont.drawWrapped(g,helpCaption4, i[0]+(i[2]>>1), i[1]+(i[3]>>1), 17,i[2]);

        }
        // Page 4 pairs frames 78 and 79 with captions 2 and 3; page 3 pairs frames 76 and 77 with
        // captions 0 and 1.
        if(helpPage == 4)
        {
            int i[] = hudSprites.getRect(78);
            int i2[] = hudSprites.getRect(79);
            hudSprites.drawFrame(g, 78, 0, 0);
            hudSprites.drawFrame(g, 79, 0, 0);
            whiteFont.setStyle(0);
            whiteFont.drawWrapped(g,helpCaption2, i[0]+(i[2]>>1), i[1]+(i[3]>>1), 17,i[2]);
            whiteFont.setStyle(0);
            whiteFont.drawWrapped(g,helpCaption3, i2[0]+(i2[2]>>1), i2[1]+(i2[3]>>1), 17,i2[2]);

        } else
        if(helpPage == 3)
        {
            int i[] = hudSprites.getRect(76);
            int i2[] = hudSprites.getRect(77);
            hudSprites.drawFrame(g, 76, 0, 0);
            hudSprites.drawFrame(g, 77, 0, 0);
            whiteFont.setStyle(0);
            whiteFont.drawWrapped(g,helpCaption0, i[0]+(i[2]>>1), i[1]+(i[3]>>1), 17,i[2]);
            whiteFont.setStyle(0);
            whiteFont.drawWrapped(g,helpCaption1, i2[0]+(i2[2]>>1), i2[1]+(i2[3]>>1), 17,i2[2]);
        } else
        if(helpPage == 0)
        {
            // Page 0 wraps its text centred on x 120 from y 80 and adds frame 26; pages 1 and 2 go
            // through drawWrappedText.
            whiteFont.setStyle(0);
            whiteFont.drawWrapped(g,helpTexts[helpPage], 120, 80, 17 ,180);
            menuSprites.drawFrame(g, 26, 0, 0);
        } else
        if(helpPage <= 2)
            drawWrappedText(g, helpTexts[helpPage]);

        // A single space hides the left soft key.
        drawSoftKeys(g, " ",backText);
    }

    // "\n\n" starts a new line, "\h\h" switches to the highlight palette
    private static void drawWrappedText(Graphics g, String helpText)
    {
        // Each call starts again at y 80, because paint redraws the page every frame.
        textY = 80;
        int rowCount=0;
        int rowCountHelp=0;
        for(int i=0; i<helpText.length(); i++ )
        {
            whiteFont.setStyle(0);
            String textBuffer="";
            // A backslash raises both counters, and the next character decides: n completes a line
            // break and h completes a highlight switch. Example: "Go", a backslash, "n", "Run"
            // draws "Go" at y 80; the backslash and n bring rowCount to 2 and move textY down by
            // the font height plus 2; then "Run" is drawn there.
            if(helpText.charAt(i)=='\\')
            {
                rowCount++;
                rowCountHelp++;
            }
            else
            {
                if(helpText.charAt(i)=='n')
                    rowCount++;
                if(helpText.charAt(i)=='h')
                    rowCountHelp++;
                if(rowCount==2)
                {
                    rowCount=0;
                    rowCountHelp=0;
                    textY+=whiteFont.getHeight()+2;
                }
                else
                {
                    // The h itself is skipped. Style 1 lasts for this segment only, because style
                    // 0 is set again at the start of each loop pass.
                    if(rowCountHelp==2)
                    {
                        rowCount=0;
                        rowCountHelp=0;
                        whiteFont.setStyle(1);
                        i++;
                    }
                    // A segment runs up to the next backslash. The i-- that follows leaves the
                    // loop's i++ on that backslash, so it still gets counted.
                    while(i<helpText.length() && helpText.charAt(i)!='\\')
                    {

                        textBuffer=textBuffer+helpText.charAt(i);
                        i++;
                    }
                   // Each segment is top-centre anchored at headerX and wrapped to 180 pixels.
                   whiteFont.drawWrapped(g,textBuffer, headerX, textY,17,180);
                    i--;
                }
            }
    }
    }


    private void loadAboutInfo()
    {
        GameUtil.openStrings(languageFile);
        aboutBody = GameUtil.getString(104);
        GameUtil.getString(86);
        GameUtil.closeStrings();
        headerX = 240 - (menuSprites.getWidth(33) >> 1);
        headerY =  menuSprites.getY(33) + (menuSprites.getHeight(33) >> 1);
        try
        {
            // The name and version come from the MIDlet attributes. If reading them throws, the
            // version falls back to "100" and the name keeps its previous value.
            aboutName = SYN_SSSI.midlet.getAppProperty("MIDlet-Name");
            aboutVersion = SYN_SSSI.midlet.getAppProperty("MIDlet-Version");
        }
        catch(Exception e)
        {
         System.out.println("EXCEPTION IN ABOUT...");
            aboutVersion =  "100";
        }
        textY = 320;
        // Moves subState from -1 to 0, so the strings load once per visit.
        subState++;
    }

    /**
     * Uses the same escape handling as drawWrappedText, but lines start at y 48, are drawn
     * unwrapped and centred both ways on x 120, and the back key is drawn before the text.
     */
    private static void drawAboutText(Graphics g, String helpText)
    {
     drawSoftKeys(g,"",backText);
        textY = 48;
        System.out.println("rite here");
        int rowCount=0;
        int rowCountHelp=0;
        for(int i=0; i<helpText.length(); i++ )
        {
            whiteFont.setStyle(0);
            String textBuffer="";
            if(helpText.charAt(i)=='\\')
            {
                rowCount++;
                rowCountHelp++;
            }
            else
            {
                if(helpText.charAt(i)=='n')
                    rowCount++;
                if(helpText.charAt(i)=='h')
                    rowCountHelp++;
                if(rowCount==2)
                {
                    rowCount=0;
                    rowCountHelp=0;
                    textY+=whiteFont.getHeight()+2;
                }
                else
                {
                    if(rowCountHelp==2)
                    {
                        rowCount=0;
                        rowCountHelp=0;
                        whiteFont.setStyle(1);
                        i++;
                    }
                    while(i<helpText.length() && helpText.charAt(i)!='\\')
                    {

                        textBuffer=textBuffer+helpText.charAt(i);
                        i++;
                    }
                   whiteFont.drawText(g,textBuffer, 120, textY, 3);
                    i--;
                }
            }
    }
    }

    /**
     * Requests a 100 ms vibration whatever iDuration holds; callers check vibrateOn themselves.
     */
    public static void vibrate(int iDuration)
    {
     System.out.println("Vibrating................");
     SYN_SSSI.device.vibrate(100);
    }

    /**
     * Reads the score panel rectangle from frame 28, then record bytes 13 to 20 (index i+1+12),
     * which SaveData.toInt combines four at a time into score1 and score2. scoreLabel1 (string 62)
     * goes with bytes 13-16, and the options reset zeroes the same eight bytes. It loads once per
     * visit, moving subState from -1 to 0.
     */
    private void loadScoreBox()
    {
        scoreBox = new int[4];
        scoreBox[0] = menuSprites.getX(28);
        scoreBox[1] = menuSprites.getY(28);
        scoreBox[2] = menuSprites.getWidth(28);
        scoreBox[3] = menuSprites.getHeight(28);
        System.out.println((new StringBuffer()).append("iBox[0]").append(scoreBox[0]).toString());
        System.out.println((new StringBuffer()).append("iBox[1]").append(scoreBox[1]).toString());
        System.out.println((new StringBuffer()).append("iBox[2]").append(scoreBox[2]).toString());
        System.out.println((new StringBuffer()).append("iBox[3]").append(scoreBox[3]).toString());

        store = new SaveData();
        store.open();
        store.load();
        scoreBytes = new byte[8];
        for(int i = 0; i < scoreBytes.length; i++)
            scoreBytes[i] = SaveData.read((byte)(i + 1 + 12));

        score1 = SaveData.toInt(scoreBytes[0], scoreBytes[1], scoreBytes[2], scoreBytes[3]);
        score2 = SaveData.toInt(scoreBytes[4], scoreBytes[5], scoreBytes[6], scoreBytes[7]);
        store.close();
        GameUtil.openStrings(languageFile);
        scoreLabel1 = GameUtil.getString(62);
        scoreLabel2 =  GameUtil.getString(61);
        GameUtil.closeStrings();
        headerX = 240 - (menuSprites.getWidth(33) >> 1);
        headerY =  menuSprites.getY(33) + (menuSprites.getHeight(33) >> 1);
        if(subState == -1)
            subState++;
    }

    /**
     * With subState -1 it counts frames for the progress bar until PurchaseRequest.state reads 1,
     * then it reads PurchaseRequest.response. After a sent request, a case-insensitive "OK" stores
     * -1 in record byte 0, the byte checkLicense uses as a launch count, and switches to the sound
     * prompt. Otherwise the status shows a retry note, or, before any request, the response text
     * as the price.
     */
    private void handlePurchase()
    {
        if(subState == -1)
        {
            // wait for the purchase request to finish
            if(PurchaseRequest.state != 1)
                counter++;
            else
                subState++;
            if(subState == -1)
                return;
        }
        // An exception while saving is swallowed, and the code falls through to key handling with
        // the status unchanged.
        if(purchasePending && PurchaseRequest.response.toUpperCase().equals("OK"))
        {
            try
            {
                store = new SaveData();
                store.open();
                store.load();
                SaveData.write((byte)0, (byte)-1);
                store.save();
                store.close();
                store = null;
                purchaseStatus = "Transaction Successful";
                state = 9;
                counter = 0;
                subState = -1;
                return;
            }
            catch(Exception ex) { }
        }
        else if(purchasePending)
            purchaseStatus = "Please Try Later";
        else
            purchaseStatus = "Buy it for " + PurchaseRequest.response;
        // The left soft key acts only when no request is pending: it resets PurchaseRequest.state
        // to 0, marks the purchase pending and returns to the waiting subState. The right soft key
        // exits the MIDlet at any time on this screen.
        if(isButtonDown(32))
        {
            if(!purchasePending)
            {
                String appProperty = SYN_SSSI.midlet.getAppProperty("SYN-URL2");
                PurchaseRequest request = null;
                PurchaseRequest.state = 0;
                request.url = appProperty;
                subState = -1;
                purchasePending = true;
                return;
            }
        }
        else if(isButtonDown(64))
            SYN_SSSI.midlet.destroyApp(true);
    }



   /**
    * Stops, frees and closes an open player, then moves its sound index and loop count into the
    * pending slot so a later playSound call can start them again. On any exception the player
    * reference is simply dropped.
    */
   private static void stopSound()
        {
            if(player != null && player.getState() != Player.CLOSED)
                try
                {
                    player.stop();
                    player.deallocate();
                    player.close();
                    player = null;
                    pendingSound = currentSound;
                    pendingLoops = currentLoops;
                    currentSound = -1;
                    currentLoops = 0;
                }
                catch(Exception ex)
                {
                    player = null;
                }
            player = null;
        }

    /**
     * Reads the pending sound and loop count, and acts only while soundOn is true and the sound
     * differs from currentSound, stopping the current player first.
     */
    public static void playSound()
        {
        int soundID = pendingSound;
        int loopCount = pendingLoops;
         int i = soundID;
         if(soundOn)
         {
                System.out.println("inside playsound "+i);
         if( (i >= 0) && (i < ((Object[]) null).length)&& currentSound != i)
         {
             stopSound();
          InputStream is = null;
            try
            {
                if((is = "".getClass().getResourceAsStream("/" + (String) null)) != null)
            {
            String url = null;
            String contentType = null;
            // The MIME type is chosen from the file extension; for example, a name ending in mid
            // gives audio/midi.
            if(url.endsWith("wav"))
                contentType = "audio/x-wav";
            else if(url.endsWith("jts"))
                contentType = "audio/x-tone-seq";
            else if(url.endsWith("mid"))
                contentType = "audio/midi";
            else if(url.endsWith("amr"))
                contentType = "audio/amr";
            else if(url.endsWith("qcp"))
                contentType = "audio/vnd.qcelp";
            else
                System.out.println((new StringBuffer()).append("Cannot guess content type from URL: ").append(url).toString());
            player = Manager.createPlayer(is, contentType);
        if(player != null)
            {
                    // Waits 200 ms before setting the loop count and starting; on success the
                    // running slot takes the sound and the pending slot is cleared.
                    Thread.sleep(200);
                    player.setLoopCount(loopCount);
                    player.start();
                    currentSound = i;
                    currentLoops = loopCount;
                    pendingSound = -1;
                    pendingLoops = 0;
          }else
          System.out.println("Player Null");
        }
                }
                catch(Exception ex)
                {
                    // Any failure stops and releases the player through stopSound.
                    stopSound();
                    ex.printStackTrace();
                }
                }
    }
    }

}
