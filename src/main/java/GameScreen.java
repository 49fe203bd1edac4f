/*
 * Runs the game's menu and level-map front end on a 128x160 screen: loadStage prepares options,
 * images and texts in numbered steps, paint draws whatever menuState selects, and handleKey acts
 * as a state machine that changes menuState, options and progress. Nearly all state is static and
 * shared with GameMidlet, Board, TextRenderer, Layout, SaveStore and SoundPlayer, so handleKey
 * usually only sets menuState and slideForward and the next paint carries out the change as a
 * sideways slide from previousState to menuState. Menu rows carry their target state as a number
 * before '_', and the highlighted row of each parent menu is kept on a five-slot stack so going
 * back restores it. Progress lives in gridConfig, where the sign of a cell marks a finished level,
 * and in bestScores, and is persisted through SaveStore and the record stores opened here.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Keeps most of its members static, so saveOptions, loadGame, saveGame, loadImages and
 * resetSelections can be called without an instance, and values such as menuState and the
 * selection stack persist while a level runs.
 */
public final class GameScreen {
    GameMidlet app;
    /**
     * Read back by loadOptions and written by saveOptions. If it is still true when loadStage
     * stage 1 runs, the language picker (state -3) is shown first and the flag is cleared, so
     * options saved afterwards skip the picker on the next start.
     */
    private static boolean firstRun = true;
    /**
     * Highlighted row. List screens keep their title in row 0, so selections there run from 1 to
     * length-1 and wrap at both ends; the language picker is the exception and uses rows 0 to 4.
     */
    public static int menuIndex = 1;//выделенный пункт меню
    /**
     * Scratch slot that paint uses to keep the real menuIndex while it temporarily swaps in a
     * stacked selection to draw the other screen of a slide, restoring it right after.
     */
    private static int previousIndex = menuIndex;
    /**
     * menuState and previousState differ only while a transition runs: paint slides from
     * previousState to menuState and copies menuState into previousState when the slide ends.
     * Setting both to the same value, as several handleKey branches do, switches screens with no
     * slide at all.
     */
    public static int menuState = 0;            //текущее состояние меню
    public static int previousState = menuState;//предыдущее состояние меню
    /**
     * Slot of nameChars being edited during name entry, from 0 to nameLength-1; it wraps back to 0
     * after the last slot, both on a new key and on the timed auto-advance.
     */
    public static int nameCursor = 0;
    /**
     * Indices 2 and 3 are saved and loaded with the others; the settings screen toggles index 2
     * like the first two, while the row that would show index 3 shows and cycles the language
     * instead.
     */
    public static boolean[] optionFlags = {true, true, true, true};//опции: 0 - звуки, 1 - музыка
    /**
     * Set when the language is cycled in settings and checked when settings are left, so the text
     * pack and help lines are rebuilt once on exit rather than on every press.
     */
    private boolean languageChanged = false;
    
    /**
     * With cursorDown, drives the three-frame slide of the highlight dots in drawListItem.
     * handleKey sets it on every up or down move but clears it when the move wraps around, so a
     * jump from the last row to the first is drawn without the slide.
     */
    private static boolean cursorMoving = false;
    private static boolean cursorDown = true;
    /**
     * Multi-tap count for the key last pressed in name entry; nextLetter cycles it, and the
     * 48-frame pause in drawState resets it so the next press starts a fresh letter.
     */
    private static int tapCount = 0;
    /**
     * Horizontal offset of the slide between screens. It is 0 when no slide runs; any other value
     * makes handleKey ignore keys, and paint steps it by 40 per frame until the slide ends.
     */
    private static int scrollOffset = 0;  //сдвиг экрана по оси X
    /**
     * Scroll position of the panel background in drawScrollingPanel; bgWrap holds the last offset
     * at which one copy of the image still covers the strip. Both are static, so every panel drawn
     * in one frame advances the same scroll.
     */
    private static int bgOffset = 0;      //сдвиг бэкграунда
    private static int bgWrap = 0;
    /**
     * Frame of the highlight slide, 0 to 2; drawListItem resets it to 0 and clears cursorMoving
     * when the third frame has been drawn.
     */
    private static int moveStep = 0;
    /**
     * Filled by parseMenuText: slot 0 holds the main menu, 1 the mode list, 2 the settings rows
     * and 5 the confirmation texts; slots 3 and 4 are not filled there.
     */
    private static String[][] menuTexts;
    private static String[] onOffTexts;
    private static String[] aboutTexts;
    private static String[] languageNames;
    private static String[] inGameItems;
    private static String[] helpItems;
    /**
     * Row 0 is the prompt drawn when a new record is being named, row 2 the prompt drawn
     * otherwise, and row 1 the line drawn under the name frame.
     */
    private static String[] enterNameTexts;
    private static String[] howToTexts;
    /**
     * Indexed by game mode (0 research, 1 engineering); within a mode a level's description is
     * found at its level number minus one.
     */
    private static String[][] levelDescriptions = new String[2][];
    private static String[] controlTexts;
    private static String[] startTexts;
    /**
     * atomNames[mode][n] is the name of level n, so index 0 is what the map strip shows when the
     * selected cell is not yet finished.
     */
    private static String[][] atomNames = new String[2][];
    private static String[] freeModeItems;
    /**
     * Row 0 is the alert title; rows 1 to 5 are the locked-mode messages picked through
     * lockedAlert and row 6 is the message drawn by drawUnlockAlert.
     */
    private static String[] alertTexts;
    /**
     * Row 0 is the stats title, rows 1 to 6 the page titles chosen by selectedRow + 1, row 7 the
     * heading wrapped above the board after a level, and row 8 the board title in the stats pages.
     */
    private static String[] scoreTexts;

    /**
     * True while menus are reached from inside a running level: settings, help and the exit
     * confirmation then return to the in-game menu (state 8) instead of the main menu, and up and
     * down are ignored in state 8.
     */
    public static boolean inGame = false;    //находимся ли в самой игре
    /**
     * Set when the in-game menu is opened over a paused level and cleared when play resumes or the
     * level is left; while it is set the settings screen hides its last row.
     */
    public static boolean menuInGame = false;
    private static Image panelBg;
    private static Image descSlot;
    private static Image menuBg;      //фон меню на весь экран
    private static Image backStripe;
    private static Image backStripe1;
    private static Image[] emptyIcons = new Image[2]; // для иконок незаполненных ячеек, 0 - нет фокуса, 1 - есть фокус
    private static Image[] slotImages = new Image[2]; // для ячеек с иконками без фокуса и с фокусом: 0 - нет фокуса, 1 - есть фокус
    /**
     * Connector images in index pairs: the even index of a pair joins cells of which at least one
     * is finished, the odd one joins two unfinished cells; the pair used depends on the direction
     * and on whether the cell sits in the middle, left or right column of the view.
     */
    private static Image[] connectImages = new Image[14];//14 коннекторов
    private static Image[] arrowImages = new Image[2];//0 - правая стрелка, 1 - левая
    private static Image menuBgAtoms;//фон в меню
    private static Image menuLogo;    //лого игры
    /**
     * atomIcons[mode][n-1] is the icon of level n; 23 research and 17 engineering slots are loaded
     * by loadImages, and the remaining engineering slots stay null.
     */
    private static Image[][] atomIcons = new Image[2][23];
    /**
     * Win-screen picture, loaded on the first paint of state 18 and kept until the win screen is
     * confirmed, where it is set back to null so the next win loads its own picture.
     */
    private Image winImage;
    /**
     * Indices 0 and 1 are the side pieces, 2 the top and 3 the bottom; panelW and panelH are taken
     * from the top piece.
     */
    private Image[] panelImages;
   
    /**
     * Indexed by drawSoftkeys: 0 is the left key, 1 the right key, 2 the cancel image; passing 3
     * or more draws nothing on that side.
     */
    private Image[] softkeyImages;
    /**
     * Indices 0 and 1 are the dots beside the highlighted row, 2 the up scroll arrow and 3 the
     * down scroll arrow, whose height also sets the spacing of the scrolling text windows.
     */
    private static Image[] dotImages;
    /**
     * Vertical shift set to -10 in loadStage and added to the reset-confirmation layout when that
     * screen is shown in game.
     */
    private static int logoOffset = 0;
    public static int scrollIndex = 0;
    /**
     * Both flags are recomputed at the end of each scrolling draw from what was drawn, then read
     * on the next frame to show the arrows and by handleKey to allow a scroll step.
     */
    private static boolean scrollUp = false;
    private static boolean scrollDown = false;
    /**
     * Level number taken from the magnitude of the map cell, or 40 to 43 for free mode; it stays
     * -1 until options are loaded.
     */
    public static int currentLevel = -1;
    /**
     * Set when a level is left through the in-game menu and persisted with the options. While
     * true, the mode list includes row 1 of the mode texts and map selections go through the start
     * confirmation (state 12) first.
     */
    public static boolean fromSaved = false;
    /**
     * Saved with the options; while true, cellState called with its flag set reports every
     * engineering cell as selectable.
     */
    public static boolean firstEnter = true;
    
    /**
     * Cleared after the win sound starts, so repainting the win screen every frame does not
     * restart it.
     */
    public static boolean soundPending = true;
    private static int language = 0;//0 - английский, 1 - испанский, 2 - немецкий, 3 - французский, 4 - итальянский 
    /**
     * Section keys of the menu text file. parseMenuText searches them in this order, each after
     * the end of the previous section, so the file must list sections in the same order; a key's
     * position here is the chunk number parseMenuText maps to a text array.
     */
    private static String[] menuKeys = {
        "STR_MAINMENU:","STR_CHOOSEMODE:","STR_SETTINGS:","STR_HELP:","STR_ABOUT:",
        "STR_CONFIRM:","STR_OPTIONS:","STR_LANGUAGES:","STR_INGAMEMENU:",
        "STR_HOWTOPLAY:","STR_CONTROLS:","STR_ATOMNAMES_ENGINEERING:",
        "STR_CONFIRMTOSTART:","STR_FREEMODE:","STR_ATOMNAMES_RESEARCH:",
        "STR_DESCRIPTION_RESEARCH:","STR_DESCRIPTION_ENGINEERING:",
        "STR_ALERT:","STR_ENTERNAME:","STR_SCORES:"
    };
    /**
     * Shared player: play(id, loop) starts a sound, with id 0 looped as music and id 8 used once
     * for the win screen, and stop() ends playback.
     */
    public static SoundPlayer soundPlayer = null;
    /**
     * Direction of the next transition. When true the new screen enters from the left while the
     * old one leaves to the right; when false the reverse happens, and the end of the slide also
     * pops the selection stack.
     */
    public static boolean slideForward = true;
    /**
     * Copy of optionFlags taken when settings are opened from the in-game menu; it has one slot
     * more than optionFlags.
     */
    private boolean[] savedOptions = new boolean[5];//здесь хранятся текущие значения
                                                    //опций(не меняя соответсвуюших значений из optionFlags!)
    private boolean mapSliding = false;   // идёт анимация сдвига поля
    /**
     * Set to +slideDistance or -slideDistance by moveCursor and moved slideStep toward 0 on each
     * frame, so 45 in steps of 5 gives nine animated frames.
     */
    private int slideOffset = 0;           // Current offset for sliding animation
    /**
     * 0 research, 1 engineering, 2 free mode, and -1 before any mode is chosen or loaded; it
     * selects the gridConfig, atomNames and atomIcons row.
     */
    public static int gameMode = -1;
    public static int savedMode = gameMode;
    /**
     * The view shows startPos to startPos+2; moveCursor keeps it within 0 to 6 for research and 2
     * to 4 for engineering.
     */
    public static int startPos = 0;        // Start column for 7x3 view
    /**
     * cursorX is the column inside the view and cursorY the map row, so the selected map cell is
     * gridConfig[gameMode][cursorY][cursorX + startPos].
     */
    public static int cursorX = 0, cursorY = 0;        // Current cursor position coordinates
    /**
     * Snapshot of mode and position copied from the values loadOptions reads and written by
     * saveOptions; drawStartInfo uses it to name the saved level.
     */
    public static int savedStartPos = startPos;
    public static int savedCursorX = cursorX, savedCursorY = cursorY;
    /**
     * Used as the unlock gate: engineering needs 23, the four free-mode types need 12, 23, 32 and
     * 40; entering the unlock name sets it to 45, which clears all of them.
     */
    public static int totalScore = 0;// количество пройденных уровней
    /**
     * Set false by a failed unlock check and set back to true as soon as the locked alert is
     * chosen, so it only carries that result within one key press.
     */
    private static boolean canContinue = true;   
    /**
     * Index into alertTexts for the locked alert: 1 for engineering and 2 to 5 for the four
     * free-mode types.
     */
    private static int lockedAlert = -1;     //номер сообщения о закрытом режиме
    public static int[][][] researchCfg = null;
    public static int[][][] engineeringCfg = null;
    /**
     * Counts paints since the last name-entry key; at 48 the current multi-tap letter is committed
     * and the counter restarts.
     */
    private static int blinkFrame = 0;              //счётчик кадров мигания курсора
    private static int lastKey = 0;                //последняя нажатая клавиша
    /**
     * Set by every name-entry key, so the 48-frame pause moves the cursor once per burst of
     * presses and not again on later pauses.
     */
    private static boolean letterPending = true;
    private static int nameLength = 6; //максимальное число символов в имени игрока           
    /**
     * '?' in slot 0 marks an empty name; '_' marks unused slots and is left out when playerName is
     * rebuilt.
     */
    private static char[] nameChars = new char[nameLength];//массив букв имени
    /**
     * "?" means no name has been entered; confirming an empty name stores "Player". Both values
     * count as unnamed when a record is set, which sends the player to name entry.
     */
    private static String playerName = "?";
    /**
     * Stats page: 0 research totals, 1 engineering totals, 2 to 5 the free-mode tables 40 to 43;
     * left and right cycle through all six.
     */
    private int selectedRow = 0;    //выбранная таблица рекордов
    /**
     * One target per score table: 0-22 for research levels 1-23, 23-39 for engineering levels
     * 1-17, 40-43 for the free-mode types. loadStage stage 1 doubles each entry, so table 0 uses 6
     * and a five-second finish scores 6 * 1000 / 5 = 1200.
     */
    private static int[] levelTargets = {3, 6, 7, 8, 9, 11, 13, 16, 18, 21, 25, 26, 24, 31, 42,
        36, 28, 35, 45, 49, 49, 55, 50,
        71, 74, 83, 54, 76, 65, 62, 68, 75, 80, 97, 62, 73, 75, 61, 82, 76,
        10, 35, 45, 80};
    /**
     * Best score per table, indexed like levelTargets; compared with the rank thresholds to place
     * the player on the boards and summed for the stats pages.
     */
    private static int[] bestScores = new int[44];//лучшие результаты по уровням
    
    /**
     * Step between the five rank thresholds of a table: rank i needs 1200 - decay * i + decay / 2.
     * For table 0 (decay 91) the thresholds are 1245, 1154, 1063, 972 and 881.
     */
    private static int[] timeDecay = {91, 103, 112, 131, 144, 153, 
        122, 137, 111, 119, 141, 135, 149, 99, 126,
        129, 133, 97, 118, 128, 117, 129, 125, 132, 137, 141,
        147, 136, 149, 152, 155, 146, 138, 143, 149, 151, 158, 156, 160,
        162, 154, 158, 164, 170};
    /**
     * Rank thresholds of the summed stats pages, in percent of the summed target: with a total of
     * 30000 the five rows need 30000, 25200, 23100, 18300 and 13500.
     */
    private static int[] scorePercent = {100, 84, 77, 61, 45};
    /**
     * Key for the score tables: a research or engineering level number, or 40 to 43 for free mode;
     * the win screen and drawScoreBoard turn it into a table index.
     */
    public static int levelIndex = 0; // текущий номер уровня
    
    /**
     * Names drawn on the five rank rows; when the player's score is placed, the names below it
     * move down one row and the last one is not shown.
     */
    private static String[] rankNames = {"John", "Michael", "Kylie", "Evan", "Julia"};
    /**
     * Set when a finished level beats a rank while no name is set; name entry then returns to the
     * score board instead of settings.
     */
    private boolean newRecord = false;//установлен ли новый рекорд для уровня
    /**
     * Time the unlock alert appeared; drawState switches to settings once 1500 ms have passed.
     */
    private long animStart = 0;
    private int panelW, panelH;     //ширина и высота верхней части панели
    private int logoW;             //ширина лого игры
    private int softkeyW, softkeyH;//ширина и высота softkey
    private static int slotW, slotH;
    private static int iconW, iconH;
    
    private static int dotH;
    private static boolean logoVisible = true;    //показывать лого или нет
    
    /**
     * The win-screen image path is this prefix followed by the stored value of the selected map
     * cell and ".png".
     */
    private String researchIconPrefix = "/icons/ib";   // Icon file prefix for research mode
    private String engineeringIconPrefix = "/icons/eb";  // Icon file prefix for engineering mode
    /**
     * Mode list exactly as drawn; handleKey uses its length and rows, so selections match the
     * screen even when a row has been left out.
     */
    private static String[] currentMenu = null; //текущее меню
    /**
     * Frames in which the About text was drawn in place; automatic scrolling starts once it passes
     * 32.
     */
    private static int aboutFrames = 0;
    private static int aboutBaseOffset = -10;
    private static int aboutScroll = aboutBaseOffset;
    /**
     * Set by handleKey while the About screen is shown; on each frame the text moves 6 pixels in a
     * set direction until that end is reached.
     */
    public static boolean aboutUp = false;
    public static boolean aboutDown = false;
    /**
     * Horizontal shift of the background atoms layer, from 0 up to the layer's width.
     */
    private int bgX = 0;
    /**
     * Stack of highlighted rows of parent menus, with the top at countSelect - 1. pushSelection
     * stores a row before a submenu opens and popSelection restores it on return; the stack has
     * five slots.
     */
    private static int[] lastSelect = {1, 1, 1, 1, 1}; //массив сохраненных номеров пунктов меню
    private static int countSelect = 0; //индекс в lastSelect[]            
    /**
     * Cleared by the first pushSelection; while true, peekSelection returns menuIndex itself
     * instead of a stacked row.
     */
    private static boolean useCurrent = true; //флаг для указания использовать ли текущий пункт меню
    /**
     * fromSaved as it was when the selections were saved; loadSelections compares it with the
     * current flag.
     */
    private boolean savedFlag;
    /**
     * Map facing: which diagonal the left and right keys try first; it flips as the cursor
     * zig-zags along the alternating rows.
     */
    private boolean facingLeft = false;
    private boolean facingDown = true;
    /**
     * Confirming name entry with exactly this name sets totalScore to 45 and shows the unlock
     * alert.
     */
    private String unlockName = "Invent";
    /**
     * Time of the last accepted scroll step on the win screen; steps less than 200 ms apart are
     * ignored.
     */
    private long lastTick = System.currentTimeMillis();
    /**
     * Extra pixels between the text windows and their scroll arrows.
     */
    private int scrollMargin = 4;
    /**
     * Level map per mode, 7 rows by 9 columns. A cell's magnitude is its level number and its sign
     * says whether the level is finished (positive) or not (negative); 0 means no cell. Levels sit
     * on alternating rows, so a cell's neighbours are one column and one row away or two rows away
     * in its column. Research has 23 cells, engineering 17 in columns 2 to 6, and a progress reset
     * makes every cell negative again.
     */
    public static int[][][] gridConfig = {//level configuration:
        {   //Research
            {0, 0, 0, -7, 0, -14, 0, 0, 0},
            {0, 0, -4, 0, -11, 0, -18, 0, 0},
            {0, -2, 0, -8, 0, -15, 0, -21, 0},
            {-1, 0, -5, 0, -12, 0, -19, 0, -23},
            {0, -3, 0, -9, 0, -16, 0, -22, 0},
            {0, 0, -6, 0, -13, 0, -20, 0, 0},
            {0, 0, 0, -10, 0, -17, 0, 0, 0}
        },
        {   //Engineering
            {0, 0, 0, -4, 0, -11, 0, 0, 0},
            {0, 0, -1, 0, -8, 0, -15, 0, 0},
            {0, 0, 0, -5, 0, -12, 0, 0, 0},
            {0, 0, -2, 0, -9, 0, -16, 0, 0},
            {0, 0, 0, -6, 0, -13, 0, 0, 0},
            {0, 0, -3, 0, -10, 0, -17, 0, 0},
            {0, 0, 0, -7, 0, -14, 0, 0, 0}
        }
    };
    /**
     * Pixel x of a column, indexed by view column + 1: entries 1 to 3 hold the visible columns,
     * and 0 and 4 the columns just outside the view that are drawn while the map slides.
     */
    private int[] colX = {-4-33, 17-4, 52-4, 87-4, 133, 172-4};//координаты x 6-ти столбцов с позиции 0
    /**
     * Rows are 17 pixels apart; cells on alternating rows interleave like a honeycomb.
     */
    private int[] rowY = {4, 21, 38, 55, 72, 89, 106};  //координаты y 7-ти строк с позиции 0
    /**
     * A shift moves the map one column, 45 pixels, in steps of 5, so it lasts nine frames.
     */
    private int slideDistance = 45;//на сколько сдвигается поле по оси x
    private int slideStep = 5;     //с каким шагом происходит анимация
    /**
     * Offsets from a cell's slot to its connectors: the below pair places the vertical connector,
     * upper and lower the diagonals, and left and right the side on which a diagonal is drawn.
     */
    private int belowConnectorY = 33-2;
    private int upperConnectorY = 3;
    private int lowerConnectorY = 21;
    private int belowConnectorX = 7*2;
    private int leftConnectorX = 7;

    private int rightConnectorX = 14*2;
    
    /**
     * Built by buildHelpLines from the mode help paragraphs; highlightA, B and C are the indexes
     * of its three heading lines, which drawHelpDetails draws with face 1 instead of 2.
     */
    private static String[] gameModeLines;
    private static String[] howToPlayLines;
    private static int highlightA = 0, highlightB = 0, highlightC = 0;
    
    /**
     * resetName fills nameChars with '?' and '_', so name entry starts with an empty name.
     */
    public GameScreen(GameMidlet app) {
        this.app = app;
        resetName();
    }
    
    /**
     * Performs one startup step per call. Stage 1 must run first because it allocates the arrays
     * stages 3 and 4 fill and reads the stored language, stage 5 parses texts for that language,
     * and stage 6 wraps texts parsed in stage 5. Unknown stages do nothing, and every call ends
     * with a garbage-collection request.
     */
    public final void loadStage(int stage) {
        switch (stage) { 
            case 1: //создание всех переменных и массивов
                // Options come first so firstRun and language reflect storage before the first
                // screen is chosen; the loop below then doubles every level target.
                loadOptions();
                
                //удваиваем очки уровней
                for(int i = 0; i < levelTargets.length; i++)levelTargets[i] = levelTargets[i] << 1;
                
                //если запуск самый первый, то показываем экран выбора языка игры
                if (firstRun) {
                    firstRun = false;
                    // Language rows start at 0, unlike lists with a title row, so the picker opens
                    // on the first language.
                    menuState = -3;
                    previousState = -3;
                    menuIndex = 0;
                    previousIndex = 0;
                } else {//иначе показываем запрос звука
                    // Later starts skip the picker and open on the sound prompt.
                    menuState = -2;
                    previousState = -2;                    
                }
                
                //создание массивов изображений для панели и для кнопок
                panelImages = new Image[4];
                // Sized here, before stages 3 and 4 fill them from image files.
                softkeyImages = new Image[3];
                dotImages = new Image[4];
                
                break;
            case 2:         //загрузка фонового изображения
                try { //фоновое изображение
                    // A missing file leaves a 1x1 image so later drawing calls still have
                    // something to draw; the loaders below fall back the same way.
                    menuBg = Image.createImage("/menu-background.png");
                } catch (Exception e) {
                    menuBg = Image.createImage(1, 1);
                }
                // Loads the map images, which also provide the arrows, stripes and description
                // slot used by menu screens.
                loadImages();
                try {//лого игры
                    menuLogo = Image.createImage("/menu-logo.png");
                    logoW = menuLogo.getWidth();
                } catch (Exception e) {
                    menuLogo = Image.createImage(1, 1);
                }
                try {
                    menuBgAtoms = Image.createImage("/menu-background-atoms.png");
                } catch (Exception e) {
                    menuBgAtoms = Image.createImage(1, 1);
                }                
                logoOffset = -10;
                break;
            
            case 3: //загрузка изображений панели
                try { //фон для панели
                    panelBg = Image.createImage("/panel-background.png");
                } catch (IOException e) {
                    panelBg = Image.createImage(1, 1);
                    System.err.println("not loaded win_bg");
                }
                try {
                    panelImages[0] = Image.createImage("/panel-side.png");         //левая сторона
                    panelImages[1] = Image.createImage("/panel-side.png"); //правая сторона
                    panelImages[2] = Image.createImage("/panel-top.png");         //верхняя сторона
                    panelImages[3] = Image.createImage("/panel-bottom.png"); //нижняя сторона
                    // drawPanel places the side and bottom pieces from the top piece's size.
                    panelW = panelImages[2].getWidth();
                    panelH = panelImages[2].getHeight();
                } catch (IOException e) {
                    System.err.println("fb_bottom.png not loaded");
                }
                break;
            case 4:                                  //загрузка softkey
                try {//изображения для кнопок
                    softkeyImages[0] = Image.createImage("/softkey-left.png");
                    softkeyImages[1] = Image.createImage("/softkey-right.png");
                    softkeyImages[2] = Image.createImage("/softkey-cancel.png");
                    // The right key is placed using the left key's width and height.
                    softkeyW = softkeyImages[0].getWidth();
                    softkeyH = softkeyImages[0].getHeight();
                } catch (IOException e) {
                    System.err.println("buttonN.png not loaded");
                }
                try {// изображения точек и стрелок прокрутки для панели
                    dotImages[0] = Image.createImage("/panel-dot.png");
                    dotImages[1] = Image.createImage("/panel-dot.png");
                    dotImages[2] = Image.createImage("/scroll-arow_1.png");
                    dotImages[3] = Image.createImage("/scroll-arow.png");
                    // dotH is the down arrow's height, used as the spacing unit of the About
                    // window.
                    dotH = dotImages[3].getHeight();
                } catch (IOException e) {
                    System.err.println("atom_menu.png not loaded");
                }
                
                // Reads the stored options again now that the images are in.
                loadOptions();
                break;
            case 5:  //загрузка всех текстов меню
                loadMenuText();
                break;
            case 6:
                // TextRenderer is set up before buildHelpLines, which wraps the help texts parsed
                // in stage 5.
                TextRenderer.init();
                buildHelpLines();
                break;
            default: 
        }
        System.gc();
    }
    

    /**
     * Reads the entry "/<language>.txt" from the "/menu.dat" pack into memory and parses it; a
     * failed read is printed and the buffer is parsed as the read left it.
     */
    private void loadMenuText() {
        SaveStore.openPack("/menu.dat", 0);
        SaveStore.openEntry("/" + language + ".txt");

        byte[] content = new byte[SaveStore.entrySize()];
        try {//чтение контента
            SaveStore.readEntry(content);
            System.out.println("-------READ DATA");
        } catch (Exception e) { 
            e.printStackTrace();
        }
        SaveStore.closePack();
        // A fresh array, because parseMenuText writes only some of its slots.
        menuTexts = new String[6][];   
        parseMenuText(content);
    }
    
    /**
     * Cuts the text into sections, one per key in menuKeys: a section runs from the end of its key
     * to the next ';'. Each section is split into lines by splitRecords, and its first record
     * becomes one text array.
     */
    private static void parseMenuText(byte[] content) {
        // текст между ключом и ';' разбирается в массивы строк
        String chunkContent = null;
        try {
            // ISO-8859-1 turns each byte into the character with the same code, one to one.
            chunkContent = new String(content, "ISO-8859-1");
        } catch (Exception e) {
        }
        int backIndex = 0;
        int frontIndex = 0;
        String[] chunks = new String[menuKeys.length];
        for (int time = 0, length = menuKeys.length; time < length; time++) {
            // The search starts at the ';' that closed the previous section, so each key is found
            // only after the one before it.
            if (chunkContent.indexOf(menuKeys[time], backIndex) != -1) {
                frontIndex = chunkContent.indexOf(menuKeys[time], backIndex) + menuKeys[time].length();
            } else {
                frontIndex = -1;
            }
            //ищем маркер конца текста (';')
            backIndex = chunkContent.indexOf(';', frontIndex);
            // For a key that is not found frontIndex is -1, which indexOf treats as 0, so
            // backIndex moves to the first ';' of the text and the next key is searched from
            // there; the section itself is stored as null.
            if (frontIndex != -1 && backIndex != -1) {
                backIndex = chunkContent.indexOf(';', frontIndex);
                chunks[time] = chunkContent.substring(frontIndex, backIndex);
            } else {
                chunks[time] = null;
            }
        }
        // Chunk numbers follow menuKeys, so for example chunk 8 (STR_INGAMEMENU) feeds
        // inGameItems, chunk 11 the engineering names and chunk 14 the research names.
        menuTexts[0] = splitRecords('\n', '\n', chunks[0])[0];
        menuTexts[1] = splitRecords('\n', '\n', chunks[1])[0];
        menuTexts[2] = splitRecords('\n', '\n', chunks[2])[0];
        menuTexts[5] = splitRecords('\n', '\n', chunks[5])[0];
        inGameItems = splitRecords('\n', '\n', chunks[8])[0];
        onOffTexts = splitRecords('\n', '\n', chunks[6])[0];
        aboutTexts = splitRecords('\n', '\n', chunks[4])[0];
        languageNames = splitRecords('\n', '\n', chunks[7])[0];
        helpItems = splitRecords('\n', '\n', chunks[3])[0];
        howToTexts = splitRecords('\n', '\n', chunks[9])[0];
        atomNames[1] = splitRecords('\n', '\n', chunks[11])[0];
        controlTexts = splitRecords('\n', '\n', chunks[10])[0];
        startTexts = splitRecords('\n', '\n', chunks[12])[0];
        freeModeItems = splitRecords('\n', '\n', chunks[13])[0];
        atomNames[0] = splitRecords('\n', '\n', chunks[14])[0];
        levelDescriptions[0] = splitRecords('\n', '\n', chunks[15])[0];
        levelDescriptions[1] = splitRecords('\n', '\n', chunks[16])[0];
        alertTexts = splitRecords('\n', '\n', chunks[17])[0];
        enterNameTexts = splitRecords('\n', '\n', chunks[18])[0];
        scoreTexts = splitRecords('\n', '\n', chunks[19])[0];
        System.gc();
    }
    
    /**
     * Разбивает текст на строки по '\n'; возвращает массив записей
     */
    private static String[][] splitRecords(char splitChar, char escapeChar, String lines) {
        // With both separators equal to '\n', every newline ends the current line, but a record is
        // closed only when that newline is the last character, so a section ending in a newline
        // becomes one record holding all its non-empty lines; '\r' is dropped. A null section
        // returns null.
        if (lines == null) {
            return null;
        }
        
        StringBuffer strBuffer = new StringBuffer();
        Vector records = new Vector();
        Vector vec = new Vector();
        int length = lines.length();

        for (int time = 0; time < length; time++) {
            char x = lines.charAt(time);//x - текущий символ потока
            if (x == splitChar || x == escapeChar) {
                // Empty lines are skipped, so blank lines in a section never become empty rows.
                if (strBuffer.length() != 0) {
                    vec.addElement(strBuffer.toString());
                }
                strBuffer = new StringBuffer();
                if (x != splitChar || time + 1 == lines.length()) {
                    String[] record = new String[vec.size()];
                    for (int k = 0; k < record.length; k++) {
                        record[k] = (String) vec.elementAt(k);
                    }
                    records.addElement(record);
                    vec.removeAllElements();
                }
            } else if (x != '\r'
                    && x != '\n') {
                strBuffer.append(x);
            }
        }

        String[][] results = new String[records.size()][];
        for (int j = 0; j < records.size(); j++) {
            results[j] = (String[]) records.elementAt(j);
        }
        
        // A section of exactly two characters is replaced by one record of two null rows.
        if (length == 2) {
            results[0] = new String[2];
            results[0][0] = null;
            results[0][1] = null;
        }
        System.gc();
        return results;
    }
    
    /**
     * Draw the game screen and UI elements
     */
    public final void paint(Graphics g) {
        
        // Screens that fill the display (the score board after a level, the win screen, the sound
        // prompt, the language picker and the level maps) are drawn here without the slide and
        // return; every other state goes through the transition code at the end.
        if (menuState == 31 && !inGame) {
            drawBackground(g, false, false);
            // Passing y 3 selects the tall panel layout in drawPanel.
            drawPanel(g, 2, 3, 0);
            drawScoreBoard(g, scrollOffset, selectedRow, gameMode, levelIndex, false);
            drawSoftkeys(g, 0, 3);
            return;
        } else if (menuState == 18) {// Win screen with score display
            try {
                drawBackground(g, false, false);
                drawPanel(g, 2, 3, 0);
                // Loaded once per win from the icon of the selected cell, or a fixed picture in
                // free mode; a failed load leaves a 1x1 image.
                if (winImage == null) {   // Load win screen image based on game mode
                    try {
                        if (gameMode == 0) {
                            winImage = Image.createImage(researchIconPrefix + gridConfig[gameMode][cursorY][cursorX + startPos] + ".png");
                        } else if (gameMode == 1) {
                            winImage = Image.createImage(engineeringIconPrefix + gridConfig[gameMode][cursorY][cursorX + startPos] + ".png");
                        } else if (gameMode == 2) {
                            winImage = Image.createImage("/winscreen.png"); // Free mode win screen
                        }
                    } catch (Exception e) {
                        winImage = Image.createImage(1, 1);
                    }
                }
                
                if (gameMode == 2) {    //Freemode
                    // Centred on the 128-pixel width.
                    int winX = (128 - winImage.getWidth()) / 2;
                    int winY = 0;

                    g.setClip(0, 0, 128, 160);
                    g.drawImage(winImage, winX, 35, 0);
                    // One literal per language; the line for language 3 is built from ISO-8859-1
                    // bytes.
                    switch (language) {
                        case 0:
                            TextRenderer.drawCentered(scrollOffset, "Level complete", g, 70, 1);
                            break;
                        case 1:
                            TextRenderer.drawCentered(scrollOffset, "Nivel Completo", g, 70, 1);
                            break;
                        case 2:// немецкий двухстрочный текст
                            TextRenderer.drawCentered(scrollOffset, "Level", g, 70 - TextRenderer.mediumHeight / 2, 1);
                            TextRenderer.drawCentered(scrollOffset, "abgeschlossen", g, 70 + TextRenderer.mediumHeight / 4, 1);
                            break;
                        case 3:
                            byte[] frenchText = {78, 105, 118, 101, 97, 117, 32, 97, 99, 104, 101, 118, -23};
                            TextRenderer.drawCentered(scrollOffset, new String(frenchText, "ISO-8859-1"), g, 70, 1);
                            break;
                        case 4:
                            TextRenderer.drawCentered(scrollOffset, "Livello Finito", g, 70, 1);
                            break;
                        default:
                    }

                    drawSoftkeys(g, 0, 3);
                } else {
                    // The description slot is centred horizontally at y 14 and the icon is centred
                    // inside it.
                    int spaceX = (128 - descSlot.getWidth()) / 2;
                    int slotX = spaceX + (descSlot.getWidth() - winImage.getWidth()) / 2;
                    int slotY = 14 + (descSlot.getHeight() - winImage.getHeight()) / 2;
                    g.setClip(0, 0, 128, 160);
                    g.drawImage(descSlot, spaceX, 14, 0);
                    g.drawImage(winImage, slotX, slotY, 0);
                    // Names are indexed by level number and descriptions by level number minus
                    // one.
                    TextRenderer.drawCentered(scrollOffset, atomNames[gameMode][Math.abs(gridConfig[gameMode][cursorY][cursorX + startPos])], g, 59, 1);
                    int descEndY = 129 - 2 * dotImages[3].getHeight();
                    int descY = 77 - TextRenderer.smallHeight;
                    String[] descLines = TextRenderer.wrapText(levelDescriptions[gameMode][Math.abs(gridConfig[gameMode][cursorY][cursorX + startPos]) - 1], 0, 174);
                    int line = scrollIndex;
                    // Lines from scrollIndex on are drawn while another line still fits between
                    // descY and descEndY.
                    for (int stepper = 0; line < descLines.length && stepper + TextRenderer.smallHeight < descEndY - descY; stepper += TextRenderer.smallHeight, line++) {
                        TextRenderer.drawCentered(scrollOffset, descLines[line], g, descY + (TextRenderer.smallHeight + Layout.lineSpacing + 1) * (line - scrollIndex) + dotImages[3].getHeight(), 2);
                    }
                    // The arrows use the flags from the previous frame; they are recomputed below
                    // from whether lines remain below or were scrolled past above.
                    if (scrollUp) {
                        g.drawImage(dotImages[2], 64 + scrollOffset, descY - dotImages[3].getHeight() + scrollMargin + 2, 20);
                    }

                    if (scrollDown) {
                        g.drawImage(dotImages[3], 64 + scrollOffset, descEndY + dotImages[3].getHeight() + scrollMargin + 6, 20);
                    }

                    scrollDown = line < descLines.length;
                    scrollUp = scrollIndex > 0;
                    drawSoftkeys(g, 0, 3);
                }
                // Played for sound effects only, and once per win screen.
                if (optionFlags[0] && soundPending) {
                    soundPlayer.play(8, false);
                    soundPending = false;
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (menuState == -2) {  // Sound prompt
            drawBackground(g, logoVisible, false);
            drawPanel(g, 2, 32, 0);
            drawSoundPrompt(g, 0);
            drawSoftkeys(g, 0, 2);
            return;
        } else if (menuState == -3) {  // Language selection menu
            drawBackground(g, logoVisible, false);
            drawPanel(g, 2, 32, 0);
            drawLanguageMenu(g, 0);
            drawSoftkeys(g, 0, 3);
            return;
        }
        
        // Music is restarted whenever it is not playing outside a level, except on the in-game
        // menu.
        if (optionFlags[1] && !SoundPlayer.isPlaying() && !inGame && menuState != 8) {
            soundPlayer.play(0, true);
        }
        
        if (menuState == 20) { // Research level map
            drawBackground(g, false, false);
            drawGame(g);
            drawSoftkeys(g, 0, 1);
            return;
        }
        if (menuState == 21) {  // Engineering level map
            drawBackground(g, false, false);
            drawGame(g);
            drawSoftkeys(g, 0, 1);
            return;
        }
        // State 24 draws nothing here.
        if (menuState == 24) {
            return;
        }
        if (menuState == 13) {  // Mode selection menu
            drawBackground(g, false, false);
        } else {
            drawBackground(g, logoVisible, false);
        }
        
        // No transition: one panel and one screen at the current offset.
        if (menuState == previousState) {//состояние не менялось
            drawPanel(g, 2, 32, scrollOffset);
            g.setClip(0, 0, 128, 160);
            drawState(g, menuState, scrollOffset);
        } else if (slideForward) {//анимация перехода вперёд
            // Forward slide: offsets 0, 40, ..., 280 give eight frames showing both screens, the
            // new one starting 300 pixels to the left; the frame that finds 320 ends the slide.
            if (scrollOffset <= 300) {
                System.out.println(">>>>>>>>>>>>>>");
                drawPanel(g, 2, 32, scrollOffset);
                drawPanel(g, 2, 32, scrollOffset - 300);
                drawState(g, menuState, scrollOffset - 300);
                previousIndex = menuIndex;
                // The outgoing screen is drawn with the highlight it had, taken from the selection
                // stack, then menuIndex is restored.
                menuIndex = peekSelection();
                drawState(g, previousState, scrollOffset);
                menuIndex = previousIndex;
                scrollOffset += 40;
            } else {
                scrollOffset = 0;
                drawPanel(g, 2, 32, scrollOffset);
                
                // Leaving the score board into the in-game menu clears inGame.
                if (menuState == 8 && previousState == 31) {
                    inGame = false;
                }
                previousState = menuState;
                drawState(g, menuState, scrollOffset);
            }
        } else if (scrollOffset >= -300) {//анимация перехода назад
            // Backward slide mirrors the forward one: the parent screen comes in from 300 pixels
            // to the right, drawn with its stacked highlight.
            System.out.println("<<<<<<<<<<<<<<");
            drawPanel(g, 2, 32, scrollOffset);
            drawPanel(g, 2, 32, scrollOffset + 300);
            
            previousIndex = menuIndex;
            menuIndex = peekSelection();
            drawState(g, menuState, scrollOffset + 300);
            
            menuIndex = previousIndex;
            drawState(g, previousState, scrollOffset);
            scrollOffset -= 40;
        } else {
            // Restores the parent's highlight from the stack once the backward slide ends.
            popSelection();
            scrollOffset = 0;
            drawPanel(g, 2, 32, scrollOffset);
            
            if (menuState == 8 && previousState == 31) {
                inGame = false;
            }
            previousState = menuState;
            drawState(g, menuState, scrollOffset);
        }
    }
    
    /**
     * Отрисовка состояния меню
     * @param g - объект класса графики
     * @param state - состояние
     * @param offset - сдвиг по оси X
     */
    private void drawState(Graphics g, int state, int offset) {
        // Draws one menu screen at horizontal offset offset, with its soft keys. paint calls it
        // for both screens of a slide, so counters kept inside it, such as the name-entry blink
        // counter, advance once per call.
        switch (state) {
            case -3:
                drawLanguageMenu(g, offset);
                drawSoftkeys(g, 0, 3);
                return;
            case -2:
                drawSoundPrompt(g, offset);
                drawSoftkeys(g, 0, 2);
                return;
            case -1: {// ввод имени
                if (newRecord) {
                    TextRenderer.drawCentered(offset, enterNameTexts[0], g, 52, 0);
                } else {
                    TextRenderer.drawCentered(offset, enterNameTexts[2], g, 52, 0);
                }
                TextRenderer.drawText(enterNameTexts[1], g, offset + (128 - TextRenderer.stringWidth(enterNameTexts[1], 1, false)) / 2, 83, 1);
                int nameY = 52 + Layout.nameOffset;
                TextRenderer.drawBlinking(playerName, g, nameY, 1, blinkFrame, offset);
                // d and e are the left and right edges of a frame a few pixels outside the name;
                // the fillRects below draw its four L-shaped corners.
                int d = (128 - TextRenderer.stringWidth(playerName, 1, false)) / 2 - 2 - 2;
                int e = (128 + TextRenderer.stringWidth(playerName, 1, false)) / 2 + 2;
                //рисуем рамочку для символов
                g.setColor(51);
                g.fillRect(offset + d, nameY - 3, 5, 1);
                g.fillRect(offset + d, nameY - 3, 1, 5);

                g.fillRect(offset + e - 5, nameY - 3, 5, 1);
                g.fillRect(offset + e, nameY - 3, 1, 5);

                g.fillRect(offset + d, nameY - 5 + TextRenderer.textHeight, 1, 5);
                g.fillRect(offset + d, nameY + TextRenderer.textHeight, 5, 1);

                g.fillRect(offset + e, nameY - 5 + TextRenderer.textHeight, 1, 5);
                g.fillRect(offset + e - 5, nameY + TextRenderer.textHeight, 5, 1);
                
                // After 48 paints without a key, a letter chosen by multi-tap is committed: the
                // cursor moves to the next slot unless the slot still holds '?', wrapping after
                // the last slot, and the tap count is cleared so the next press starts a new
                // letter.
                if (++blinkFrame == 48) {
                    if (letterPending) {
                        if (nameChars[nameCursor] != '?') {
                            nameCursor++;
                            letterPending = false;
                        }
                        if (nameCursor == nameLength) {
                            nameCursor = 0;
                        }
                    }
                    tapCount = 0;
                    blinkFrame = 0;
                }
                // While the current slot still shows '?', index 3 leaves the right key blank.
                if (nameChars[nameCursor] == '?') { 
                    drawSoftkeys(g, 0, 3);
                    return;
                }
                drawSoftkeys(g, 0, 1);
                return;
            }
            case 0:
                drawList(g, menuTexts[0], offset);
                drawSoftkeys(g, 0, 1);
                return;
            case 1:
                // Without fromSaved, row 1 of the mode texts is left out and the rows after it
                // move up by one.
                if (!fromSaved) {
                    currentMenu = new String[menuTexts[1].length - 1];
                    currentMenu[0] = menuTexts[1][0];
                    for (int time = 2; time < menuTexts[1].length; time++) {
                        currentMenu[time - 1] = menuTexts[1][time];
                    }
                } else {
                    currentMenu = menuTexts[1];
                }
                drawList(g, currentMenu, offset);
                drawSoftkeys(g, 0, 1);
                return;
            case 2: {// настройки
                // Spacing is tightened for this screen only and restored before returning.
                Layout.lineSpacing--;
                int count;
                // The last settings row is hidden when settings are opened in game or from the
                // in-game menu; handleKey applies the same count.
                if (menuInGame) {
                    count = menuTexts[2].length - 1;
                } else if (!inGame) {
                    count = menuTexts[2].length;
                } else {
                    count = menuTexts[2].length - 1;
                }
                String[] h = new String[count];
                // Centres the rows vertically with the same formula as drawList, which has a
                // worked value.
                int spaceBetween = (TextRenderer.mediumHeight + 128 - h.length * (TextRenderer.mediumHeight + Layout.lineSpacing) - 51) / 2 + 52;
                TextRenderer.drawString(menuTexts[2][0], g, offset, 52, 0, false);
                h[0] = menuTexts[2][0];

                if (menuInGame) {
                    h[menuTexts[2].length - 2] = menuTexts[2][menuTexts[2].length - 2];
                } else if (!inGame) {
                    h[menuTexts[2].length - 1] = menuTexts[2][menuTexts[2].length - 1];
                    h[menuTexts[2].length - 2] = menuTexts[2][menuTexts[2].length - 2];
                } else {
                    h[menuTexts[2].length - 2] = menuTexts[2][menuTexts[2].length - 2];
                }

                // Each option row shows its flag as on or off, except the row for flag index 3,
                // which shows the language name after the '_' in languageNames.
                for (int time2 = 1; time2 < menuTexts[2].length - 2; time2++) {
                    if (time2 - 1 < optionFlags.length) {
                        h[time2] = menuTexts[2][time2] + ": " + (optionFlags[time2 - 1] ? onOffTexts[0] : onOffTexts[1]);
                    }
                    if (time2 - 1 == 3) {
                        int separator = languageNames[language].indexOf('_');
                        h[time2] = menuTexts[2][time2] + ": " + languageNames[language].substring(separator + 1);
                    }
                }

                for (int time2 = 1; time2 < h.length; time2++) {
                    if (time2 == menuIndex) {
                        drawListItem(g, h, time2, 1, spaceBetween + 1, offset);
                    }
                    if (time2 == menuIndex) {
                        TextRenderer.drawHighlighted(offset + 1, h[time2], g, spaceBetween + (TextRenderer.mediumHeight + Layout.lineSpacing) * time2, 1);
                    } else {
                        TextRenderer.drawString(h[time2], g, offset + 1, spaceBetween + (TextRenderer.mediumHeight + Layout.lineSpacing) * time2, 1, true);
                    }
                }
                Layout.lineSpacing++;
                drawSoftkeys(g, 0, 1);
                return;
            }
            case 3:
                drawHelp(g, offset);
                drawSoftkeys(g, 0, 1);
                return;
            case 4:
                drawScrollText(g, offset, aboutTexts);
                drawSoftkeys(g, 3, 1);
                return;
            case 5:
                drawConfirm(g, offset, 0);
                drawSoftkeys(g, 0, 2);
                return;
            case 8:
                drawInGameMenu(g, offset);
                drawSoftkeys(g, 0, 1);
                return;
            case 9:
                drawHowToPlay(g, offset);
                drawSoftkeys(g, 3, 1);
                return;
            case 10:
                drawControls(g, offset);
                drawSoftkeys(g, 3, 1);
                return;
            case 11:
                drawHelpDetails(g, offset);
                drawSoftkeys(g, 3, 1);
                return;
            case 12:
                drawStartInfo(g, offset);
                drawSoftkeys(g, 0, 2);
                return;
            case 13:
                drawList(g, freeModeItems, offset);
                drawSoftkeys(g, 0, 1);
                return;
            case 14: {// подтверждение сброса прогресса
                // Centres three lines in the panel; in game the block is moved by logoOffset.
                int y = (TextRenderer.mediumHeight + 128 - 2 * (TextRenderer.mediumHeight + Layout.lineSpacing) - 51) / 2 + (inGame ? 60 + logoOffset : 52);
                TextRenderer.drawCentered(offset, startTexts[0], g, 52, 0);
                TextRenderer.drawCentered(offset, menuTexts[5][2], g, y, 1);
                TextRenderer.drawCentered(offset, menuTexts[5][3], g, y + TextRenderer.mediumHeight, 1);
                TextRenderer.drawCentered(offset, menuTexts[5][1], g, y + 2 * TextRenderer.mediumHeight, 1);
                drawSoftkeys(g, 0, 2);
                return;
            }
            case 17:
                drawLockedAlert(g, offset);
                drawSoftkeys(g, 3, 1);
                return;
            case 27:
                drawConfirm(g, offset, 1);
                drawSoftkeys(g, 0, 2);
                return;
            case 31:
                drawScoreBoard(g, offset, selectedRow, gameMode, levelIndex, false);
                drawSoftkeys(g, 0, 3);
                return;
            case 32:
                drawStatsPanel(g, offset, selectedRow);
                drawSoftkeys(g, 3, 1);
                return;
            case 40:
                drawUnlockAlert(g, offset);
                // The unlock alert stays for 1500 ms, then settings appear.
                if (System.currentTimeMillis() - animStart > 1500L) {
                    menuState = 2;
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Reads the number before the first '_' of a menu row, which is the state that row leads to: a
     * row "13_..." gives 13. A row without '_' gives 0, and text before '_' that is not a decimal
     * number throws NumberFormatException.
     */
    private static int parseLeadingInt(String str) {
        int i = 0;
        int k = str.indexOf('_');
        if (k != -1) {
            i += Integer.parseInt(str.substring(0, k));
        }
        return i;
    }
    
    /**
     * Отрисовывает прокручиваемый текст 'About'
     */
    private static void drawScrollText(Graphics g, int x, String[] etMessages) {
        // Draws the About text scrolled by aboutScroll inside a clipped window from y 77 to
        // bottomOffset; rows starting with '_' are headings in face 1, others body text in face 2.
        // It also applies user scrolling and auto-scroll, so each call can move the text.
        System.out.println("about_start=" + aboutFrames);
        TextRenderer.drawCentered(x, etMessages[0], g, 52, 0);
        int bottomOffset = 129 - 2 * dotH - 1;
        int linesShown = 0;
        // Text outside the window is clipped, so lines at its edges may be drawn partly hidden.
        g.setClip(x + 2, 77 + dotH / 2, 124, bottomOffset - 77 - dotH / 2);
        int y = 77;
        boolean topReached = false;
        boolean bottomReached = false;
        for (int messageCount = 1; messageCount < etMessages.length; ++messageCount) {
            if (etMessages[messageCount].charAt(0) == '_') {
                TextRenderer.drawCentered(x, etMessages[messageCount].substring(1), g, y - aboutScroll, 1);
                // linesShown counts only lines whose top is inside the window; the loop stops once
                // they fill it.
                if (y - aboutScroll >= 77) {
                    linesShown += TextRenderer.mediumHeight + Layout.lineSpacing;
                }
                y += TextRenderer.mediumHeight + Layout.lineSpacing;
            } else {
                TextRenderer.drawCentered(x, etMessages[messageCount], g, y - aboutScroll, 2);
                if (y - aboutScroll >= 77) {
                    linesShown += TextRenderer.smallHeight + Layout.lineSpacing;
                }
                y += TextRenderer.smallHeight + Layout.lineSpacing;
            }
            if (linesShown >= bottomOffset - 77) {
                break;
            }
            // The bottom is reached when the last line ends above the window bottom, the top when
            // the scroll is at 0 or above it.
            if (messageCount == etMessages.length - 1 && y - aboutScroll + TextRenderer.smallHeight < bottomOffset) {
                bottomReached = true;
            }
            if (messageCount == 1 && aboutScroll <= 0) {
                topReached = true;
            }
        }
        // Frames are counted only when drawn in place, so a slide does not advance the auto-scroll
        // timer.
        if (x == 0) {
            aboutFrames += 1;
        }
        scrollDown = false;
        scrollUp = false;
        g.setClip(0, 0, 128, 160);
        // A held direction moves the text 6 pixels per frame until its end is reached.
        if (aboutDown && !bottomReached) {
            g.drawImage(dotImages[3], x + 64, bottomOffset, 20);
            aboutScroll += 6;
            scrollDown = true;
        }
        if (aboutUp && !topReached) {
            aboutScroll -= 6;
            scrollUp = true;
            g.drawImage(dotImages[2], x + 64, 77 - dotH, 20);
        }
        System.out.println("about_start=" + aboutFrames);
        // автопрокрутка после паузы
        if (!bottomReached && aboutFrames > 32 && !scrollDown && !scrollUp) {
            // After 32 frames the text creeps 1 pixel per frame until the bottom shows, unless the
            // user is scrolling.
            aboutScroll += 1;
        }
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Рисует прокручиваемую полосу с фоновым изображением
     */
    private static void drawScrollingPanel(Graphics g, int x, int y, int width) {
        // Draws the background at -bgOffset and, once that copy no longer covers width, a second
        // copy right after it: with a 130-pixel image and width 120, one copy covers offsets up to
        // 10, the second starts at x - bgOffset + 130, and at 130 the offset returns to 0 where
        // the second copy sat.
        g.drawRegion(panelBg, 0, 0, panelBg.getWidth(), panelBg.getHeight(), 0, x - bgOffset, y, 0);
        if (panelBg.getWidth() - width - bgOffset >= 0) {
            bgWrap = bgOffset;
        } else {
            g.drawRegion(panelBg, 0, 0, panelBg.getWidth(), panelBg.getHeight(), 0, x - bgOffset + width + bgWrap, y, 0);
        }
        if (++bgOffset - bgWrap >= width) {
            bgOffset = 0;
        }
    }
    

    /**
     * Рисует панель с фоновым изображением
     */
    private void drawPanel(Graphics g, int mode, int y, int padding) {
        // Callers pass y 3 for the tall panel of the score and win screens and y 32 for menus; the
        // tall form adds a second pair of side pieces 29 pixels lower and fills between them.
        if ((y < 25) && (y != 2)) {
            g.setColor(237, 246, 248);
            g.fillRect(padding + 2 + 1, y + panelH, panelW - 2, 63);
            g.drawImage(panelImages[0], padding + 2, y + panelH, 0);
            g.drawImage(panelImages[1], 2 + panelW - 1 + padding, y + panelH, 0);
            g.drawImage(panelImages[0], padding + 2, y + 29 + panelH, 0);
            g.drawImage(panelImages[1], 2 + panelW - 1 + padding, y + 29 + panelH, 0);
            g.drawImage(panelImages[2], padding + 2, y, 20);
            g.drawImage(panelImages[3], padding + 2, y + 29 + panelImages[0].getHeight() + panelH, 20);
            g.setClip(padding + 3, y + 29 + panelH, panelW - 2, panelImages[0].getHeight());
            drawScrollingPanel(g, padding + 3, y + 29 + panelImages[2].getHeight(), panelImages[2].getWidth() - 2);
            return;
        }
        g.drawImage(panelImages[0], padding + 2, y + panelH, 0);
        g.drawImage(panelImages[1], 2 + panelW - 1 + padding, y + panelH, 0);
        g.drawImage(panelImages[2], padding + 2, y, 20);
        g.drawImage(panelImages[3], padding + 2, y + panelImages[0].getHeight() + panelImages[2].getHeight(), 20);
        g.setClip(padding + 3, y + panelH, panelW - 2, panelImages[0].getHeight());
        drawScrollingPanel(g, padding + 3, y + panelImages[2].getHeight(), panelImages[2].getWidth() - 2);
        g.setClip(0, 0, 128, 160);
    }
    
    /**
     * Рисует обычную панель с меню
     */
    private void drawList(Graphics g, String[] menu, int padding) {
        // Centres the rows: with a medium height of 10, spacing 2 and 5 entries, (10 + 128 - 60 -
        // 51) / 2 + 52 = 65, so row i is drawn at 65 + 12 * i and the first option at 77.
        int spaceBetween = (TextRenderer.mediumHeight + 128 - menu.length * (TextRenderer.mediumHeight + Layout.lineSpacing) - 51) / 2 + 52;
        // The free-mode list also draws a strip across the top from five copies of backStripe and
        // a title from the mode texts.
        if (menuState == 13) {
            g.drawImage(backStripe, 0, 0, 0);
            g.drawImage(backStripe, backStripe.getWidth(), 0, 0);
            g.drawImage(backStripe, backStripe.getWidth() << 1, 0, 0);
            g.drawImage(backStripe, backStripe.getWidth() * 3, 0, 0);
            g.drawImage(backStripe, backStripe.getWidth() << 2, 0, 0);
            TextRenderer.drawString(menuTexts[1][4], g, 0, 1, 0, false);
        } 
        
        TextRenderer.drawCentered(padding, menu[0], g, 52, 0);
        for (int i = 1; i < menu.length; i++) {
            if (i == menuIndex) {
                drawListItem(g, menu, i, 1, spaceBetween + 1, padding);
            }
            if (i == menuIndex) {
                TextRenderer.drawHighlighted(padding, menu[i], g, spaceBetween + (TextRenderer.mediumHeight + Layout.lineSpacing) * i, 1);
            } else {
                TextRenderer.drawString(menu[i], g, padding, spaceBetween + (TextRenderer.mediumHeight + Layout.lineSpacing) * i, 1, true);
            }
        }
    }
    
    /**
     * Рисует рамку выделенного пункта меню (с анимацией перемещения)
     */
    private void drawListItem(Graphics g, String[] menu, int i, int newLine, int spaceBetween, int x) {
        // Draws the dots of the highlighted row. While cursorMoving, the dots travel from the row
        // just left over three frames, starting one row above when moving down and one row below
        // when moving up.
        if (cursorMoving) {
            if (cursorDown) {
                drawSlide(g, menu[i - 1], menu[i], spaceBetween + (TextRenderer.fontHeight(1) + Layout.lineSpacing) * (i - 1), cursorDown, 1, moveStep, x);
            } else {
                drawSlide(g, menu[i + 1], menu[i], spaceBetween + (TextRenderer.fontHeight(1) + Layout.lineSpacing) * (i + 1), cursorDown, 1, moveStep, x);
            }
            if (++moveStep == 3) {
                cursorMoving = false;
                moveStep = 0;
            }
        } else {
            drawHighlight(g, menu[i], 2, spaceBetween + (TextRenderer.fontHeight(1) + Layout.lineSpacing) * i, 1, x);
        }
    }
    
    /**
     * Рисует точки по бокам текущего пункта меню
     * @param g - graphics
     * @param item - текст выделенной строки
     * @param gap - отступ от текста, пикс
     * @param y - строка, пикс
     */
    private static void drawHighlight(Graphics g, String item, int gap, int y, int typeFace, int x) {
        // The width is capped at 108. The left dot is anchored at its right edge (TOP|RIGHT = 24)
        // and the right dot at its left edge (TOP|LEFT = 20), so both sit gap pixels outside the
        // text.
        int w = TextRenderer.stringWidth(item, typeFace, true);
        if (w > 108) { // Limit highlight size
            w = 108;
        }
        g.drawImage(dotImages[0], (128 - w) / 2 - gap + x, y + 1, 24);
        g.drawImage(dotImages[1], (w + 128) / 2 + gap + 1 + x, y + 1, 20);
    }
    
    /**
     * Анимация рамки пункта меню (при нажатии на клавиши)
     */
    private void drawSlide(Graphics g, String from, String to, int y, boolean down, int typeFace, int step, int x) {
        // Moves the dots a third of a row per step and widens or narrows their gap toward the new
        // row's width: from a 40-pixel to a 70-pixel item stepX is 5, and three steps would add
        // 15, half the width difference, on each side.
        int stepY = (TextRenderer.fontHeight(typeFace) + Layout.lineSpacing) / 3;//шаг по оси y
        TextRenderer.reset();
        int fromWidth = TextRenderer.stringWidth(from, typeFace, true);
        int toWidth = TextRenderer.stringWidth(to, typeFace, true);
        
        if (fromWidth > 108) {
            fromWidth = 108;
        }
        if (toWidth > 108) {
            toWidth = 108;
        }
        
        int stepX = -(fromWidth - toWidth) / 6;//шаг изменения по оси x
        if (down) {
            drawHighlight(g, from, step * stepX, y + step * stepY, typeFace, x);
            return;
        }
        drawHighlight(g, from, step * stepX, y - step * stepY, typeFace, x);
    }
    
    /**
     * Рисует окно подтверждения
     */
    private void drawConfirm(Graphics g, int x, int variant) {
        // Variant 0 uses the confirmation title, 1 the in-game menu's row 2 (restart confirmation,
        // state 27), 2 the start title; all draw the same question line below.
        if (variant == 0) {
            TextRenderer.drawCentered(x, menuTexts[5][0], g, 52, 0);
        } else if (variant == 1) {
            TextRenderer.drawString(inGameItems[2], g, x, 52, 0, false);
        } else if (variant == 2) {
            TextRenderer.drawCentered(x, startTexts[0], g, 52, 0);
        }
        TextRenderer.drawCentered(x, menuTexts[5][1], g, 52 + (80 - TextRenderer.mediumHeight) / 2, 1);
    }
    
    /**
     * Рисует экран подтверждения начала игры с сохранённым уровнем
     */
    private static void drawStartInfo(Graphics g, int x) {
        // Works on a copy, so the trimming below does not change startTexts.
        String[] tab = new String[startTexts.length];
        for (int i = 0; i < tab.length; i++) {
            tab[i] = startTexts[i];
        }
        // For free mode some lines are cut to fixed character ranges per language; the ranges rely
        // on the exact lengths of those texts.
        if (savedMode == 2) {
            switch (language) {
                case 0:
                    tab[2] = tab[2].substring(0, 11);
                    break;
                case 2:
                    tab[2] = tab[2].substring(0, 14);
                    tab[3] = tab[3].substring(7, 20);
                    break;
                case 3:
                    tab[2] = tab[2].substring(0, 4);
                    break;
                case 4:
                    tab[2] = tab[2].substring(0, 11);
                    break;
                default:
            }
        }
        TextRenderer.drawCentered(x, tab[0], g, 52, 0);
        for (int i = 1; i < tab.length; i++) {
            if (i != 3 && i != 4) {
                TextRenderer.drawCentered(x, tab[i], g, TextRenderer.smallHeight + 52 + (TextRenderer.mediumHeight + Layout.lineSpacing) * i, 1);
            } else {
                TextRenderer.drawCentered(x, tab[i], g, TextRenderer.smallHeight + 52 + (TextRenderer.mediumHeight + Layout.lineSpacing) * (i + 1), 1);
            }
        }
        
        if (savedMode == 2) {
            TextRenderer.drawCentered(x, "Free Mode", g, TextRenderer.smallHeight + 52 + 1 + (TextRenderer.mediumHeight + Layout.lineSpacing) * 3, 1);
            return;
        }
        TextRenderer.drawCentered(x, atomNames[savedMode][Math.abs(gridConfig[savedMode][savedCursorY][savedCursorX + savedStartPos])], g, TextRenderer.smallHeight + 52 + 1 + (TextRenderer.mediumHeight + Layout.lineSpacing) * 3, 1);
    }
    
    /**
     * Сохраняет позиции курсора в меню в RS
     */
    private static void saveSelections() {
        // Replaces the selections store with one record: the fromSaved flag, the five stack slots,
        // menuIndex and countSelect. Deleting first makes the added record number 1 of a new
        // store, which is the id loadSelections reads. Failures end the method silently.
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bas);
        try {
            try {
                RecordStore.deleteRecordStore("GeneticaLS");
            } catch (Exception e) {
                System.out.println("<<<<<<<<< ERROR!!! e -> " + e);
            }

            RecordStore rss = RecordStore.openRecordStore("GeneticaLS", true);

            os.writeBoolean(fromSaved);
            for (int i = 0; i < 5; i++) {
                os.writeInt(lastSelect[i]);
                System.out.println("<<<<<<<<< lastSelect[" + i + "] = " + lastSelect[i]);
            }
            os.writeInt(menuIndex);
            System.out.println("<<<<<<<<< currentSelection = " + menuIndex);
            os.writeInt(countSelect);
            System.out.println("<<<<<<<<< countSelect = " + countSelect);
            byte data[] = bas.toByteArray();

            try {
                rss.addRecord(data, 0, data.length);
            } finally {
                rss.closeRecordStore();
            }

            bas.close();
            os.close();
        } catch (Exception e2) {
            return;
        } finally {
            System.gc();
        }
    }
    
    /**
     * Загружает позиции курсора в меню
     */
    private void loadSelections() {
        // Reads back what saveSelections wrote, in the same order. Any failure, including a
        // missing store, ends the read silently and keeps the values read so far.
        try {
            RecordStore rs;
            try {
                rs = RecordStore.openRecordStore("GeneticaLS", false);
            } catch (Exception e) {
                rs = null;
                System.out.println(">>>>>>>>> ERROR!!! e -> " + e);
            }

            byte data[];
            try {
                data = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }

            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            DataInputStream is = new DataInputStream(bin);
            savedFlag = is.readBoolean();
            for (int i = 0; i < 5; i++) {
                lastSelect[i] = is.readInt();
                // The mode list has one row fewer when fromSaved is false, so when the stored flag
                // differs from the current one, the stored position in slot 1 is moved up one row.
                if (i == 1 && savedFlag != fromSaved) {
                    lastSelect[i]--;
                }
                System.out.println(">>>>>>>>> lastSelect[" + i + "] = " + lastSelect[i]);
            }
            menuIndex = is.readInt();
            System.out.println(">>>>>>>>> currentSelection = " + menuIndex);
            countSelect = is.readInt();
            System.out.println(">>>>>>>>> countSelect = " + countSelect);
            bin.close();
            is.close();
        } catch (Exception e2) {
            return;
        }
        finally {
            System.gc();
        }
    }
    
    /**
     * Сбрасывает сохранённые позиции курсора в меню
     */
    public static void resetSelections() {
        // Empties the stack and fills every slot with 1, the first selectable row.
        lastSelect = new int[5];
        for (int i = 0; i < 5; i++) {
            lastSelect[i] = 1;
        }
        countSelect = 0;
    }
    
    /**
     * Запоминает позицию курсора перед переходом в подменю
     */
    private static void pushSelection(int var) {
        // Marks that stacked values exist (see peekSelection) and stores var on top.
        useCurrent = false;
        lastSelect[countSelect++] = var;
    }
    
    /**
     * Восстанавливает позицию курсора при возврате из подменю
     */
    private static void popSelection() {
        // An empty stack yields row 1.
        if (countSelect - 1 < 0) {
            menuIndex = 1;
            return;
        }
        menuIndex = lastSelect[--countSelect];
    }
    
    /**
     * Возвращает последнюю сохранённую позицию курсора
     */
    private static int peekSelection() {
        // Returns the top without popping. Before any push it returns menuIndex; on an empty stack
        // countSelect is raised to 1 and slot 0 is returned, which resetSelections leaves at 1.
        if (useCurrent) {
            return menuIndex;
        }
        if (countSelect - 1 < 0) {
            countSelect++;
        }
        return lastSelect[countSelect - 1];
    }
    
    
    /**
     * Обработчик ввода
     */
    public final void handleKey(int m) {
        // Keys are ignored during a screen slide, a map shift or while Board is locked. Codes act
        // by effect: -1 or '2' moves up, -2 or '8' down, -3 or '4' left, -4 or '6' right; -6, -5
        // and '5' confirm in most lists, and -7 or 1000 go back.
        if (scrollOffset != 0 || mapSliding || Board.locked) {
            return;
        }
        
        switch (menuState) {
            case -3:
                // Rows 0 to 4 wrap without the highlight slide.
                if (m == -2 || m == '8') {
                    menuIndex += 1;
                    cursorMoving = true;
                    cursorDown = true;
                    if (menuIndex == 5) {
                        menuIndex = 0;
                        cursorMoving = false;
                    }
                } else if (m == -1 || m == '2') {
                    cursorMoving = true;
                    cursorDown = false;
                    if (--menuIndex < 0) {
                        menuIndex = 4;
                        cursorMoving = false;
                    }
                }
                if (m != -6 && m != -5 && m != '5') {
                    break;
                }
                // The chosen row is the language index; its texts and help lines are built before
                // the sound prompt appears.
                language = menuIndex;
                loadMenuText();
                buildHelpLines();
                menuIndex = 1;
                previousIndex = 1;
                menuState = -2;
                previousState = -2;
                return;
            case -2:
                // -6 turns sound and music on and starts music; -7 turns both off and saves them.
                // Either leads to the main menu.
                if (m == -6) {
                    optionFlags[0] = true;
                    optionFlags[1] = true;
                    soundPlayer.play(0, true);
                    menuState = 0;
                    return;
                }
                if (m == -7) {
                    optionFlags[0] = false;
                    optionFlags[1] = false;
                    menuState = 0;
                    saveOptions();
                    return;
                }
                break;
            case -1: {
                // Any key restarts the 48-frame pause and re-arms the auto-advance.
                blinkFrame = 0;
                letterPending = true;
                // A key other than the last one moves to the next slot if the previous key
                // produced a letter, as in multi-tap phone entry.
                if (lastKey != m && m != -8) {//новая клавиша - переходим к следующей букве
                    if (tapCount != 0) {
                        nameCursor++;
                    }
                    if (nameCursor == nameLength) {
                        nameCursor = 0;
                    }
                    tapCount = 0;
                    lastKey = m;
                }
                //удаление последней буквы
                if (m == -8 || m == -7) {
                    // Erases from the cursor to the end and steps back; at slot 0 the name is
                    // emptied to '?'.
                    tapCount = 0;
                    for (int time = nameCursor; time < nameLength; time++) {
                        nameChars[time] = '_';
                    }
                    if (nameCursor > 0) {
                        nameCursor--;
                    } else {
                        nameChars[0] = '?';
                    }
                }
                // Each digit key cycles through its letters and then its own digit (see
                // nextLetter).
                if (m == '0') {
                    nameChars[nameCursor] = (char) nextLetter(0);
                }
                if (m == '1') {
                    nameChars[nameCursor] = (char) nextLetter(1);
                }
                if (m == '2') {
                    nameChars[nameCursor] = (char) nextLetter(2);
                }
                if (m == '3') {
                    nameChars[nameCursor] = (char) nextLetter(3);
                }
                if (m == '4') {
                    nameChars[nameCursor] = (char) nextLetter(4);
                }
                if (m == '5') {
                    nameChars[nameCursor] = (char) nextLetter(5);
                }
                if (m == '6') {
                    nameChars[nameCursor] = (char) nextLetter(6);
                }
                if (m == '7') {
                    nameChars[nameCursor] = (char) nextLetter(7);
                }
                if (m == '8') {
                    nameChars[nameCursor] = (char) nextLetter(8);
                }
                if (m == '9') {
                    nameChars[nameCursor] = (char) nextLetter(9);
                }
                // playerName is rebuilt from every slot that is not '_'.
                String s = "";
                for (int time = 0; time < nameLength; time++) {
                    if (nameChars[time] != '_') {
                        s = s + nameChars[time];
                    }
                }
                if (menuState == -1) {
                    playerName = s;
                }
                if (m != -6 && m != -5) {
                    break;
                }
                // Confirming an empty name stores "Player". A new record returns to the score
                // board, the unlock name unlocks every mode, and otherwise settings reappear with
                // a backward slide.
                slideForward = false;
                if (playerName.charAt(0) == '?') {
                    playerName = "Player";
                }
                resetName();
                System.out.println("playerNameStr=" + playerName);
                if (newRecord) {
                    newRecord = false;
                    menuState = 31;
                    return;
                }
                if (unlockName.equals(playerName) && !newRecord) {
                    totalScore = 45;
                    menuState = 40;
                    animStart = System.currentTimeMillis();
                    pushSelection(menuIndex);
                    return;
                }
                menuState = 2;
                return;
            }
            case 0:
                // Down and up wrap between rows 1 and length-1 without the highlight slide.
                if (m == -2 || m == '8') {
                    menuIndex += 1;
                    cursorMoving = true;
                    cursorDown = true;
                    if (menuIndex == menuTexts[0].length) {
                        menuIndex = 1;
                        cursorMoving = false;
                    }
                } else if (m == -1 || m == '2') {
                    cursorMoving = true;
                    cursorDown = false;
                    if (--menuIndex == 0) {
                        menuIndex = menuTexts[0].length - 1;
                        cursorMoving = false;
                    }
                }
                if (m == -6 || m == -5 || m == '5') {
                    slideForward = true;
                    // The row's number is the next state; some targets need setup below before the
                    // slide starts.
                    menuState = parseLeadingInt(menuTexts[0][menuIndex]);
                    if (menuState == 2) {
                        pushSelection(menuIndex);
                        menuIndex = 1;
                        // Saves then reloads the options, so the mode, cursor and level fields
                        // return to the stored snapshot.
                        saveOptions();
                        loadOptions();
                    }
                    if (menuState == 4) {
                        pushSelection(menuIndex);
                        scrollIndex = 1;
                        aboutScroll = aboutBaseOffset;
                        aboutFrames = 0;
                    }
                    if (menuState == 3) {
                        pushSelection(menuIndex);
                        menuIndex = 1;
                    }
                    if (menuState == 5) {
                        pushSelection(menuIndex);
                    }
                    // State 25 opens the mode list with row 1 highlighted and pushes 1 as the main
                    // menu's row.
                    if (menuState == 25) {
                        menuIndex = 1;
                        pushSelection(1);
                        menuState = 1;
                    }
                    // Stats open on the research page with the scores loaded from storage.
                    if (menuState == 32) {
                        pushSelection(menuIndex);
                        selectedRow = 0;
                        loadHighScores();
                    }
                }
                // Back from the main menu pushes the row and opens the exit confirmation.
                if (m != -7 && m != 1000) {
                    break;
                }
                pushSelection(menuIndex);
                menuState = 5;
                slideForward = true;
                return;
            case 1:
                if (m == -2 || m == '8') {
                    menuIndex += 1;
                    cursorMoving = true;
                    cursorDown = true;
                    if (menuIndex == currentMenu.length) {
                        menuIndex = 1;
                        cursorMoving = false;
                    }
                } else if (m == -1 || m == '2') {
                    cursorMoving = true;
                    cursorDown = false;
                    if (--menuIndex == 0) {
                        menuIndex = currentMenu.length - 1;
                        cursorMoving = false;
                    }
                }
                if (m == -6 || m == -5 || m == '5') {
                    slideForward = true;
                    menuState = parseLeadingInt(currentMenu[menuIndex]);
                    System.out.println("currentMenuState=" + menuState);
                    System.out.println("previousMenuState=" + previousState);
                    // Reloads stored options so a continued game uses the saved mode and position.
                    if (fromSaved) {
                        loadOptions();
                    }
                    if (menuState == 24) {// продолжить игру
                        // Continue resumes the saved level. Slot 1 is set to 2 + gameMode before
                        // the selections are saved, and the stack is then cleared for the level.
                        levelIndex = currentLevel;
                        Board.levelReady = false;
                        pushSelection(menuIndex);
                        lastSelect[1] = 2 + gameMode;
                        saveSelections();
                        resetSelections();
                        lastSelect[0] = 1;
                        mapSliding = false;
                        GameMidlet.state = 3;
                        GameMidlet.loadStep = 0;
                    } else if (menuState == 20) {// Research
                        // Research starts at the left edge with the cursor on row 3, the cell of
                        // level 1.
                        facingLeft = false;
                        facingDown = true;
                        gameMode = 0;
                        startPos = 0;
                        cursorX = 0;
                        cursorY = 3;
                        pushSelection(menuIndex);
                        saveSelections();
                        menuState = 20;
                    } else if (menuState == 21) {// Engineering
                        facingLeft = false;
                        facingDown = true;
                        // Engineering stays locked below 23 levels; the locked alert then shows
                        // message 1.
                        if (menuState == 21 && totalScore < 23) {
                            menuState = 17;
                            canContinue = false;
                            lockedAlert = 1;
                        }
                        if (!canContinue) {
                            slideForward = true;
                            canContinue = true;
                            pushSelection(menuIndex);
                            saveSelections();
                            menuState = 17;
                        } else {
                            gameMode = 1;
                            // The engineering view starts at column 2 with the cursor on row 1,
                            // the cell of level 1.
                            startPos = 2;
                            cursorX = 0;
                            cursorY = 1;
                            pushSelection(menuIndex);
                            saveSelections();
                            menuState = 21;
                        }
                    } else if (menuState == 13) {// Free mode
                        // Free mode sets gameMode 2 and opens its list at row 1.
                        pushSelection(menuIndex);
                        menuIndex = 1;
                        gameMode = 2;
                    }
                }
                if (m != -7 && m != 1000) {
                    break;
                }
                menuState = 0;
                slideForward = false;
                return;
            case 2: {
                // Row count matching drawState: the last row is dropped in game or from the
                // in-game menu.
                int k = menuTexts[menuState].length;
                System.out.println("menuInGame=" + menuInGame);
                if (inGame || menuInGame) {
                    k = menuTexts[menuState].length - 1;
                }
                if (m == -2 || m == '8') {
                    menuIndex += 1;
                    cursorMoving = true;
                    cursorDown = true;
                    if (menuIndex == k) {
                        menuIndex = 1;
                        cursorMoving = false;
                    }
                } else if (m == -1 || m == '2') {
                    cursorMoving = true;
                    cursorDown = false;
                    if (--menuIndex == 0) {
                        menuIndex = k - 1;
                        cursorMoving = false;
                    }
                }
                
                // Left steps an option back: rows 1 to 3 toggle their flag, with row 2 also
                // starting or stopping music, and row 4 cycles the language backwards.
                if (m == -3 || m == '4') {
                    switch (menuIndex - 1) {
                        case 0:
                            optionFlags[menuIndex - 1] = !optionFlags[menuIndex - 1];
                            break;
                        case 1:
                            optionFlags[menuIndex - 1] = !optionFlags[menuIndex - 1];
                            if (optionFlags[menuIndex - 1] && !inGame) {
                                soundPlayer.play(0, true);
                                break;
                            }
                            soundPlayer.stop();
                            break;
                        case 2:
                            optionFlags[menuIndex - 1] = !optionFlags[menuIndex - 1];
                            break;
                        case 3:
                            if (--language == -1) {
                                language = languageNames.length - 1;
                            }
                            languageChanged = true;
                            break;
                        default:
                            break;
                    }
                }

                // Confirm or right steps an option forward; rows 5 and 6 open name entry and the
                // reset confirmation, but only on a confirm key, not on right.
                if (m == -6 || m == -4 || m == -5 || m == '5' || m == '6') {
                    slideForward = false;
                    switch (menuIndex - 1) {
                        case 0:
                            optionFlags[menuIndex - 1] = !optionFlags[menuIndex - 1];
                            break;
                        case 1:
                            optionFlags[menuIndex - 1] = !optionFlags[menuIndex - 1];
                            if (optionFlags[menuIndex - 1] && !inGame) {
                                soundPlayer.play(0, true);
                                break;
                            }
                            soundPlayer.stop();
                            break;
                        case 2:
                            optionFlags[menuIndex - 1] = !optionFlags[menuIndex - 1];
                            break;
                        case 3:
                            if (++language == languageNames.length) {
                                language = 0;
                            }
                            languageChanged = true;
                            break;
                        case 4:
                            if (m != -3 && m != -4 && m != '4' && m != '6') {
                                pushSelection(menuIndex);
                                playerName = "?";
                                resetName();
                                menuState = -1;
                                slideForward = true;
                            }
                            break;
                        case 5:
                            if (m != -3 && m != -4 && m != '4' && m != '6') {
                                pushSelection(menuIndex);
                                menuState = 14;
                                slideForward = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Leaving settings rebuilds the texts once if the language changed, returns to the
                // main or in-game menu and saves the options.
                if (m != -7 && m != 1000) {
                    break;
                }
                if (languageChanged) {
                    System.out.println("currentLanguage=" + language);
                    loadMenuText();
                    buildHelpLines();
                    languageChanged = false;
                }

                if (!inGame) {
                    menuState = 0;
                } else {
                    menuState = 8;
                    inGame = false;
                }
                slideForward = false;
                saveOptions();
                return;
            }
            case 3:
                if (m == -2 || m == '8') {
                    menuIndex += 1;
                    cursorMoving = true;
                    cursorDown = true;
                    if (menuIndex == helpItems.length) {
                        menuIndex = 1;
                        cursorMoving = false;
                    }
                } else if (m == -1 || m == '2') {
                    cursorMoving = true;
                    cursorDown = false;
                    if (--menuIndex == 0) {
                        menuIndex = helpItems.length - 1;
                        cursorMoving = false;
                    }
                }
                // Back from help returns to the main or in-game menu with a backward slide.
                if (m == -7 || m == 1000) {
                    if (!inGame) {
                        menuState = 0;
                    } else {
                        menuState = 8;
                        inGame = false;
                    }
                    slideForward = false;
                }
                if (m != -6 && m != -5 && m != '5') {
                    break;
                }
                menuState = parseLeadingInt(helpItems[menuIndex]);
                pushSelection(menuIndex);
                if (menuState == 10) {
                    scrollIndex = 1;
                } else {
                    scrollIndex = 0;
                }
                scrollDown = true;
                slideForward = true;
                return;
            case 4:
                if (m == -2 || m == '8') {
                    // Only sets the scroll direction; drawScrollText moves the text.
                    aboutDown = true;
                }
                if (m == -1 || m == '2') {
                    aboutUp = true;
                }
                if (m != -7 && m != 1000) {
                    break;
                }
                menuState = 0;
                slideForward = false;
                return;
            case 5:
                // Back returns to the main or in-game menu; confirm saves the options and sets
                // GameMidlet.state to 2.
                if (m == -7 || m == 1000) {
                    if (!inGame) {
                        menuState = 0;
                    } else {
                        menuState = 8;
                    }
                    slideForward = false;
                    inGame = false;
                }
                if (m == -6) {
                    saveOptions();
                    GameMidlet.state = 2;
                    menuState = 0;
                    slideForward = true;
                    return;
                }
                break;
            case 8:
                // While inGame, up and down are ignored; a selection also needs GameMidlet.state
                // 0.
                System.out.println("STATE_INGAME");
                if (m != -7 && m != 1000) {
                    if (m != -2 && m != '8' || inGame) {
                        if ((m == -1 || m == '2') && !inGame) {
                            cursorMoving = true;
                            cursorDown = false;
                            if (--menuIndex == 0) {
                                menuIndex = inGameItems.length - 1;
                                cursorMoving = false;
                            }
                        }
                    } else {
                        menuIndex += 1;
                        cursorMoving = true;
                        cursorDown = true;
                        if (menuIndex == inGameItems.length) {
                            menuIndex = 1;
                            cursorMoving = false;
                        }
                    }
                    if (m != -6 && m != -5 && m != '5' || GameMidlet.state != 0) {
                        break;
                    }
                    // The chosen row's number decides the action; inGame is set so screens opened
                    // from here return to this menu.
                    menuState = parseLeadingInt(inGameItems[menuIndex]);
                    slideForward = true;
                    inGame = true;
                    // Resume sets GameMidlet.state 1, keeps this menu as menuState and stops the
                    // music.
                    if (menuState == 24) {
                        GameMidlet.state = 1;
                        menuState = 8;
                        if (optionFlags[1] && SoundPlayer.isPlaying()) {
                            soundPlayer.stop();
                        }
                        return;
                    }
                    // State 26 leads to the restart confirmation, state 27.
                    if (menuState == 26) {
                        pushSelection(menuIndex);
                        menuState = 27;
                    } else if (menuState == 2) {
                        // Settings opened from here keep a copy of the current flags.
                        for (int time2 = 0; time2 < optionFlags.length; time2++) {
                            savedOptions[time2] = optionFlags[time2];
                        }
                        pushSelection(menuIndex);
                        menuIndex = 1;
                    } else if (menuState == 3) {
                        pushSelection(menuIndex);
                        menuIndex = 1;
                    } else if (menuState == 0) {
                        // Leaving the level: Board is asked to exit, GameMidlet goes to state 4,
                        // fromSaved marks a continuable game and the selection stack is cleared.
                        if (optionFlags[1] && SoundPlayer.isPlaying()) {
                            soundPlayer.stop();
                        }
                        Board.exitRequested = true;
                        menuInGame = false;
                        System.out.println("<<<>>> currentSelection = " + menuIndex);
                        fromSaved = true;
                        GameMidlet.returnToMenu = true;
                        GameMidlet.state = 4;
                        GameMidlet.loadStep = 0;
                        GameMidlet.frameCounter = 0;
                        System.out.println("!!!!!!!!!!!!!!!!!!!!!!!Can.STATE_CLOSE_LEVEL");
                        slideForward = false;
                        resetSelections();
                    } else if (menuState == 5) {
                        // The exit confirmation saves the level first, so it can be continued
                        // later.
                        fromSaved = true;
                        pushSelection(menuIndex);
                        saveGame();
                    } else if (menuState == 32) {
                        // Score board for the current level, shown from inside the game.
                        selectedRow = 0;
                        pushSelection(menuIndex);
                        inGame = true;
                        loadHighScores();
                        menuState = 31;
                        System.out.println("level_to_start=" + currentLevel);
                    }
                    
                    if (menuState == 0) {
                        inGame = false;
                        return;
                    }
                    break;
                }
                // Back toggles play: from GameMidlet.state 0 it resumes with state 1, otherwise it
                // pauses to this menu with state 0 at row 1, without a slide.
                if (GameMidlet.state == 0) {
                    menuInGame = false;
                    if (optionFlags[1] && soundPlayer != null && SoundPlayer.isPlaying()) {
                        soundPlayer.stop();
                    }
                    inGame = true;
                    GameMidlet.state = 1;
                } else {
                    menuInGame = true;
                    GameMidlet.state = 0;
                    menuState = 8;
                    previousState = 8;
                    inGame = false;
                    menuIndex = 1;
                }
                slideForward = true;
                return;
            case 9:
            case 11:
                // Scrolling is allowed only in a direction the last draw flagged as having more
                // text.
                if ((m == -2 || m == '8') && scrollDown) {
                    scrollIndex += 1;
                }
                if ((m == -1 || m == '2') && scrollUp) {
                    scrollIndex -= 1;
                }
                if (m != -7 && m != 1000) {
                    break;
                }
                // Back returns to help with the scroll reset.
                menuState = 3;
                scrollIndex = 0;
                scrollDown = false;
                scrollUp = false;
                slideForward = false;
                break;
            case 10:
                if ((m == -2 || m == '8') && scrollDown) {
                    scrollIndex += 1;
                }
                if ((m == -1 || m == '2') && scrollUp) {
                    scrollIndex -= 1;
                }
                if (m != -7 && m != 1000) {
                    break;
                }
                menuState = 3;
                scrollIndex = 1;
                scrollDown = false;
                scrollUp = false;
                slideForward = false;
                return;
            case 12:
                if (m != -7 && m != 1000) {
                    // Start takes the level number from the map cell (free mode keeps its 40 to 43
                    // index), clears fromSaved and sets GameMidlet.state 3 with loadStep 0.
                    if (m == -6) {
                        if (gameMode != 2) {
                            levelIndex = currentLevel = Math.abs(gridConfig[gameMode][cursorY][cursorX + startPos]);
                        }
                        fromSaved = false;
                        mapSliding = false;
                        Board.levelReady = false;
                        resetSelections();
                        mapSliding = false;
                        GameMidlet.state = 3;
                        GameMidlet.loadStep = 0;
                        return;
                    }
                    break;
                }
                // Back returns to the free-mode list or to the map of the current mode, state 20 +
                // gameMode.
                if (gameMode == 2) {
                    menuState = 13;
                } else {
                    menuState = 20 + gameMode;
                }
                System.out.println("countSelect =" + countSelect);
                slideForward = false;
                inGame = false;
                return;
            case 13:
                if (m == -2 || m == '8') {
                    menuIndex += 1;
                    cursorMoving = true;
                    cursorDown = true;
                    if (menuIndex == freeModeItems.length) {
                        menuIndex = 1;
                        cursorMoving = false;
                    }
                } else if (m == -1 || m == '2') {
                    cursorMoving = true;
                    cursorDown = false;
                    if (--menuIndex == 0) {
                        menuIndex = freeModeItems.length - 1;
                        cursorMoving = false;
                    }
                }
                if (m == -6 || m == -5 || m == '5') {
                    // Row number 0 to 3 is the free-mode type; the types need 12, 23, 32 and 40
                    // levels and use score tables 40 to 43.
                    menuState = parseLeadingInt(freeModeItems[menuIndex]);
                    if (menuState == 0 && totalScore < 12) {
                        canContinue = false;
                        lockedAlert = 2;
                    }
                    if (menuState == 1 && totalScore < 23) {
                        canContinue = false;
                        lockedAlert = 3;
                    }
                    if (menuState == 2 && totalScore < 32) {
                        canContinue = false;
                        lockedAlert = 4;
                    }
                    if (menuState == 3 && totalScore < 40) {
                        canContinue = false;
                        lockedAlert = 5;
                    }
                    pushSelection(menuIndex);
                    // With fromSaved set, an unlocked type goes through the start confirmation
                    // (state 12); a locked type shows its alert.
                    if (fromSaved) {
                        if (canContinue) {
                            if (menuState == 0) {
                                Board.freeModeType = 0;
                                levelIndex = 40;
                            } else if (menuState == 1) {
                                Board.freeModeType = 1;
                                levelIndex = 41;
                            } else if (menuState == 2) {
                                Board.freeModeType = 2;
                                levelIndex = 42;
                            } else if (menuState == 3) {
                                Board.freeModeType = 3;
                                levelIndex = 43;
                            }
                            menuState = 12;
                            slideForward = true;
                        } else {
                            slideForward = true;
                            canContinue = true;
                            menuState = 17;
                        }
                        mapSliding = false;
                    } else {
                        // Without fromSaved a level starts at once; the stack is popped back to
                        // this row, saved, cleared, and slot 0 set to the row.
                        if (menuState == 0) {
                            levelIndex = 40;
                            Board.freeModeType = 0;
                        } else if (menuState == 1) {
                            levelIndex = 41;
                            Board.freeModeType = 1;
                        } else if (menuState == 2) {
                            levelIndex = 42;
                            Board.freeModeType = 2;
                        } else if (menuState == 3) {
                            levelIndex = 43;
                            Board.freeModeType = 3;
                        }
                        if (!canContinue) {
                            slideForward = true;
                            canContinue = true;
                            menuState = 17;
                        } else {
                            Board.levelReady = false;
                            slideForward = true;
                            GameMidlet.state = 3;
                            GameMidlet.loadStep = 0;
                            popSelection();
                            saveSelections();
                            resetSelections();
                            lastSelect[0] = menuIndex;
                            System.out.println("-----------------------lastSelect[0] = " + lastSelect[0]);
                        }
                    }
                }
                if (m != -7 && m != 1000) {
                    break;
                }
                menuState = 1;
                slideForward = false;
                return;
            case 14:
                // Back returns to settings.
                if (m == -7 || m == 1000) {
                    menuState = 2;
                    slideForward = false;
                }
                if (m == -6) {// сброс прогресса
                    // Reset deletes the stored options and saved game, marks every finished map
                    // cell unfinished, clears the name and best scores, and sets the score to 0.
                    SaveStore.deleteStore("GeneticaS");
                    SaveStore.deleteStore("GeneticaLP");
                    for (int time2 = 0; time2 < 2; time2++) {
                        for (int time = 0; time < 9; time++) {
                            for (int i = 0; i < 7; i++) {
                                if (gridConfig[time2][i][time] > 0) {
                                    gridConfig[time2][i][time] = -gridConfig[time2][i][time];
                                }
                            }
                        }
                    }
                    playerName = "?";
                    for (int time3 = 0; time3 < 44; time3++) {
                        bestScores[time3] = 0;
                    }
                    saveHighScores();
                    totalScore = 0;
                    fromSaved = false;
                    menuState = 2;
                    slideForward = false;
                    return;
                }
                break;
            case 17:
                // The engineering alert returns to the mode list, free-mode alerts to the
                // free-mode list.
                if (m != -7 && m != 1000) {
                    break;
                }
                if (lockedAlert == 1) {
                    menuState = 1;
                } else {
                    menuState = 13;
                }
                slideForward = false;
                return;
            case 18:
                // Up and down scroll the description at most once per 200 ms.
                if (System.currentTimeMillis() - lastTick > 200L) {
                    if (m == -2 || m == '8') {
                        if (scrollDown) {
                            scrollIndex++;
                        }
                        lastTick = System.currentTimeMillis();
                        return;
                    }
                    if (m == -1 || m == '2') {
                        if (scrollUp) {
                            scrollIndex--;
                        }
                        lastTick = System.currentTimeMillis();
                        return;
                    }
                }
                if (m == -6) {
                    winImage = null;
                    inGame = false;
                    slideForward = false;
                    boolean record = false;
                    int scoreTable;
                    // Table index: research level n uses n-1, engineering level n uses 22+n, free
                    // mode uses 40 to 43 as is.
                    if (gameMode == 0) {
                        scoreTable = levelIndex - 1;
                    } else if (gameMode == 1) {
                        scoreTable = 22 + levelIndex;
                    } else {
                        scoreTable = levelIndex;
                    }
                    int seconds;
                    // Seconds are at least 1, so the division below always has a divisor.
                    if ((seconds = (int) Board.elapsedTime / 1000) == 0) {
                        seconds++;
                    }
                    // A record is any rank beaten. levelTargets[t] / levelTargets[t] is 1 for
                    // these positive targets, so rank i needs 1200 - decay*i + decay/2. For table
                    // 0 (doubled target 6, decay 91) the lowest rank needs 881, which 6000 /
                    // seconds reaches up to 6 seconds.
                    for (int i = 0; i < 5; i++) {
                        int rankScore = levelTargets[scoreTable] / levelTargets[scoreTable] * (1200 - timeDecay[scoreTable] * i + timeDecay[scoreTable] / 2);
                        if (levelTargets[scoreTable] * 1000 / seconds >= rankScore) {
                            record = true;
                            break;
                        }
                    }
                    // A record without a name first asks for one; otherwise the score board
                    // appears.
                    if (record && ("?".equals(playerName) || "Player".equals(playerName))) {
                        menuState = -1;
                        previousState = -1;
                        newRecord = true;
                    } else {
                        previousState = menuState;
                        menuState = 31;
                    }
                    if (optionFlags[0]) {
                        soundPlayer.stop();
                    }
                    System.gc();
                    return;
                }
                break;
            case 20:
            case 21:
                if (m != -7 && m != 1000) {
                    int state;
                    // Confirm on a cell cellState reports finished (0) or selectable (2) starts
                    // it; any other key, or confirm on a locked or empty cell, goes through the
                    // movement code.
                    if (m != -6 && m != -5 && m != '5'
                            || (state = cellState(cursorX + startPos, cursorY, gridConfig[gameMode], true)) != 0 && state != 2) {
                        // Up and down move two rows within the same column.
                        if ((m == -1 || m == '2') && hasCell(cursorX, cursorY - 2, gridConfig[gameMode])) {
                            cursorY -= 2;
                            facingLeft = false;
                            facingDown = false;
                        }
                        if ((m == -2 || m == '8') && hasCell(cursorX, cursorY + 2, gridConfig[gameMode])) {
                            cursorY += 2;
                            facingLeft = true;
                            facingDown = true;
                        }
                        // Left moves one column diagonally, trying the up-left or down-left cell
                        // first depending on facingDown, and flips the facing when the preferred
                        // diagonal is taken.
                        if (m == -3 || m == '4') {
                            if (facingDown) {
                                if (hasCell(cursorX - 1, cursorY - 1, gridConfig[gameMode])) {
                                    cursorX--;
                                    cursorY--;
                                    facingDown = !facingDown;
                                    facingLeft = false;
                                } else if (hasCell(cursorX - 1, cursorY + 1, gridConfig[gameMode])) {
                                    cursorX--;
                                    cursorY++;
                                    facingLeft = false;
                                }
                            } else if (hasCell(cursorX - 1, cursorY + 1, gridConfig[gameMode])) {
                                cursorX--;
                                cursorY++;
                                facingDown = !facingDown;
                                facingLeft = false;
                            } else if (hasCell(cursorX - 1, cursorY - 1, gridConfig[gameMode])) {
                                cursorX--;
                                cursorY--;
                                facingLeft = false;
                            }
                        }
                        // Right mirrors left, with facingLeft choosing which diagonal is tried
                        // first.
                        if (m == -4 || m == '6') {
                            if (!facingLeft) {
                                if (hasCell(cursorX + 1, cursorY + 1, gridConfig[gameMode])) {
                                    cursorX++;
                                    cursorY++;
                                    facingLeft = !facingLeft;
                                    facingDown = true;
                                } else if (hasCell(cursorX + 1, cursorY - 1, gridConfig[gameMode])) {
                                    cursorX++;
                                    cursorY--;
                                    facingDown = true;
                                }
                            } else if (hasCell(cursorX + 1, cursorY - 1, gridConfig[gameMode])) {
                                cursorX++;
                                cursorY--;
                                facingLeft = !facingLeft;
                                facingDown = true;
                            } else if (hasCell(cursorX + 1, cursorY + 1, gridConfig[gameMode])) {
                                cursorX++;
                                cursorY++;
                                facingDown = true;
                            }
                        }
                        try {
                            // '1', '3', '7' and '9' move diagonally without changing the facing.
                            if (m == '3' && hasCell(cursorX + 1, cursorY - 1, gridConfig[gameMode])) {
                                cursorX++;
                                cursorY--;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (m == '9' && hasCell(cursorX + 1, cursorY + 1, gridConfig[gameMode])) {
                            cursorX++;
                            cursorY++;
                        }
                        if (m == '1' && hasCell(cursorX - 1, cursorY - 1, gridConfig[gameMode])) {
                            cursorX--;
                            cursorY--;
                        }
                        if (m == '7' && hasCell(cursorX - 1, cursorY + 1, gridConfig[gameMode])) {
                            cursorX--;
                            cursorY++;
                        }
                        // Scrolls the view after a move, within each mode's column limits: 2 to 4
                        // for engineering, 0 to 6 for research.
                        if (menuState == 21) {
                            moveCursor(2, 4);
                            return;
                        }
                        moveCursor(0, 6);
                        return;
                    }
                    // With fromSaved set, the choice goes to the start confirmation without a
                    // slide.
                    if (fromSaved) {
                        mapSliding = false;
                        menuState = 12;
                        previousState = 12;
                        return;
                    }
                    fromSaved = false;
                    // Otherwise the level starts at once: its number is the cell's magnitude, and
                    // GameMidlet state 3 with loadStep 0 takes over.
                    levelIndex = currentLevel = Math.abs(gridConfig[gameMode][cursorY][cursorX + startPos]);
                    mapSliding = false;
                    Board.levelReady = false;
                    GameMidlet.state = 3;
                    GameMidlet.loadStep = 0;
                    return;
                }
                // Back repaints synchronously, restores the stack saved when the map was entered
                // and returns to the mode list without a slide.
                slideForward = false;
                mapSliding = false;
                GameMidlet.canvas.repaint();
                GameMidlet.canvas.serviceRepaints();
                loadSelections();
                popSelection();
                menuState = 1;
                previousState = 1;
                return;
            case 27:
                if (m == -7 || m == 1000) {
                    menuState = 8;
                    GameMidlet.state = 0;
                    slideForward = false;
                    inGame = false;
                }
                if (m != -6 && m != -5 && m != '5') {
                    break;
                }
                // перезапуск уровня: возвращаем фигуры на стартовые позиции
                for (int time2 = 0; time2 < 9; time2++) {
                    // Restart empties the first nine board columns, then puts each piece back at
                    // cells[startCoords[2i]][startCoords[2i+1]].
                    for (int time = 0; time < Board.cells[time2].length; time++) {
                        Board.cells[time2][time] = null;
                    }
                }
                for (int time2 = 0; time2 < Board.pieces.length; time2++) {
                    Board.pieces[time2].marked = false;
                    Board.cells[Board.startCoords[time2 << 1]][Board.startCoords[(time2 << 1) + 1]] = Board.pieces[time2];
                }
                // Board state is reset, the cursor placed on the first piece's start cell, the
                // elapsed time cleared and play resumed.
                Board.refresh(false);
                Board.dragging = false;
                Board.selectedIndex = -1;
                Board.selectedCell = Board.pieces[0];
                Board.cursorX = Board.startCoords[1];
                Board.cursorY = Board.startCoords[0];
                GameMidlet.state = 1;
                menuState = 8;
                slideForward = true;
                inGame = true;
                resetSelections();
                Board.elapsedTime = 0L;
                if (optionFlags[1] && SoundPlayer.isPlaying()) {
                    soundPlayer.stop();
                    return;
                }
                break;
            case 31:
                System.out.println("inGame=" + inGame);
                // Only -6 or 1000 leave the board.
                if (m != -6 && m != 1000) {
                    break;
                }
                if (inGame) {
                    slideForward = false;
                    menuState = 8;
                    return;
                }
                // After a level the best scores are saved and the map of the mode reopens; free
                // mode reloads the saved selections for its list.
                previousState = 31;
                slideForward = false;
                saveHighScores();
                if (gameMode == 0) {
                    menuState = 20;
                    facingLeft = false;
                    facingDown = true;
                    return;
                }
                if (gameMode == 1) {
                    menuState = 21;
                    facingLeft = false;
                    facingDown = true;
                    return;
                }
                if (gameMode == 2) {
                    menuState = 13;
                    previousState = 13;
                    loadSelections();
                    return;
                }
                menuState = 0;
                resetSelections();
                menuIndex = 1;
                return;
            case 32:
                // Left and right cycle through the six pages 0 to 5.
                if (m == -3 || m == '4') {
                    selectedRow -= 1;
                    if (selectedRow < 0) {
                        selectedRow = 5;
                    }
                }
                if (m == -4 || m == '6') {
                    selectedRow += 1;
                    if (selectedRow > 5) {
                        selectedRow = 0;
                    }
                }
                if (m != -7 && m != 1000) {
                    break;
                }
                menuState = 0;
                slideForward = false;
                return;
            default:
                break;
        }
    }
    
    /**
     * Загрузка сохранённого состояния игрового поля
     */
    public static void loadGame() {
        // Restores a level saved by saveGame, in its field order: the placed count, the piece
        // count, seven config ints per piece, one coordinate pair per placed piece, two start ints
        // per piece, then the elapsed time. Any failure prints and leaves the board as far as the
        // read got.
        RecordStore rss = null;
        ByteArrayInputStream bais = null;
        DataInputStream is = null;
        byte data[] = null;
        try {
            rss = RecordStore.openRecordStore("GeneticaLP", false);
        } catch (Exception e) {
            rss = null;
            System.out.println("loadGame - opening aborted.");
        }
        try {
            System.out.println("loadGame - reading...");
            data = rss.getRecord(1);
            bais = new ByteArrayInputStream(data);
            is = new DataInputStream(bais);

            int pieceCount = 0;
            int placedCount = 0;
            int i = 0, j = 0;
            int[] crd;
            placedCount = is.readInt();
            pieceCount = is.readInt();
            System.out.println("pieceCount  =" + pieceCount);
            // Each piece is described by seven ints, and a Cell is built from its row.
            Board.config = new int[pieceCount][7];
            Board.pieces = new Cell[pieceCount];
            //read	field	config
            for (i = 0; i < pieceCount; i++) {
                for (j = 0; j < 7; j++) {
                    Board.config[i][j] = is.readInt();
                    System.out.println(" Grid.config[i][j]  =" + Board.config[i][j]);
                }
            }
            //create	cells
            for (i = 0; i < pieceCount; i++) {
                Board.pieces[i] = new Cell(Board.config[i]);
            }
            
            //create	start	config
            Board.startConfig = new int[pieceCount][7];
            for (i = 0; i < Board.config.length; i++) {
                System.arraycopy(Board.config[i], 0, Board.startConfig[i], 0, Board.config[i].length);
            }
            // Every start piece gets the same random phase 0 to 5 in config column 6, replacing
            // the saved value there.
            Random r = new Random(System.currentTimeMillis());
            int phase = (Math.abs(r.nextInt()) % 6);
            for (i = 0; i < Board.startConfig.length; i++) {
                Board.startConfig[i][6] = phase;
            }
            Board.startPieces = new Cell[Board.startConfig.length];
            for (i = 0; i < Board.startConfig.length; i++) {
                Board.startPieces[i] = new Cell(Board.startConfig[i]);
            }
            //set	crd	for	cell
            crd = new int[2];
            // Placed piece i goes to cells[y][x] from the stored (x, y) pair.
            for (i = 0; i < placedCount; i++) {
                crd[0] = is.readInt();
                crd[1] = is.readInt();
                System.out.println("crd[0]=" + crd[0]);
                System.out.println("crd[1]=" + crd[1]);
                Board.cells[crd[1]][crd[0]] = Board.pieces[i];
            }
            Board.startCoords = new int[pieceCount << 1];
            for (i = 0; i < Board.startCoords.length; i++) {
                Board.startCoords[i] = is.readInt();
            }
            Board.elapsedTime = is.readLong();
            rss.closeRecordStore();
            bais.close();
            is.close();
            System.out.println("reading ended.");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("reading aborted.");
            try {
                rss.closeRecordStore();
            } catch (Exception e3) {
            }
            try {
                bais.close();
            } catch (Exception e2) {
            }
            try {
                is.close();
            } catch (Exception e1) {
            }
            return;
        }
        finally {
            System.gc();
        }
    }


    /**
     * Сохранение состояния игрового поля
     */
    public static void saveGame() {
        // Rewrites the saved-game store with one record in the order loadGame reads; the store is
        // deleted first, so the record is number 1 of a new store.
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bas);
        try {
            RecordStore.deleteRecordStore("GeneticaLP");
            System.out.println("saveGame -  RS deleted.");
        } catch (Exception e) {
            System.out.println("saveGame - deleteRS - aborted.");
        }

        try {
            System.out.println("saveGame - writing...");
            // Writes pieces.length then config.length, which loadGame reads as the placed and
            // total piece counts.
            RecordStore rss = RecordStore.openRecordStore("GeneticaLP", true);
            //write	n	of	cells
            os.writeInt(Board.pieces.length);
            os.writeInt(Board.config.length);
            //write	grid	config
            for (int i = 0; i < Board.config.length; i++) {
                for (int j = 0; j < 7; j++) {
                    os.writeInt(Board.config[i][j]);
                }
            }

            //write	crd
            for (int i = 0; i < Board.pieces.length; i++) {
                int[] crd = new int[2];
                // Board.findCoords fills the (x, y) of each piece.
                Board.findCoords(Board.pieces[i], crd);
                System.out.println("crd[0]=" + crd[0]);
                System.out.println("crd[1]=" + crd[1]);
                os.writeInt(crd[0]);
                os.writeInt(crd[1]);
            }

            //write	start	coordinates
            for (int i = 0; i < Board.startCoords.length; i++) {
                os.writeInt(Board.startCoords[i]);
            }
            System.out.println("curent_game_mode ============" + gameMode);
            // The elapsed time comes last, matching the final read in loadGame.
            os.writeLong(Board.elapsedTime);
            byte data[] = bas.toByteArray();
            try {
                rss.addRecord(data, 0, data.length);
            } finally {
                rss.closeRecordStore();
            }

            bas.close();
            os.close();
            System.out.println("saveGame ended.");
        } catch (Exception e2) {
            return;
        }

        finally {
            System.gc();
        }
    }
    
    /**
     * Вызов следующей буквы для выбранной кнопки
     */
    private static int nextLetter(int letterIndex) {
        // tapCount cycles 1 to count+1 for the key: the first count taps give its letters and the
        // last gives its digit.
        if (++tapCount > Layout.keyLetterCounts[letterIndex] + 1) {
            tapCount = 1;
        }
        
        // The letters of a key start after all letters of the lower keys.
        int s = 0;
        for (int i = 0; i < letterIndex; i++) {
            s += Layout.keyLetterCounts[i];
        }
        
        // Slot 0 gets capitals (64 + n) and other slots small letters (96 + n). If keys 0 and 1
        // carry no letters and key 2 carries three, taps on key 2 in slot 0 give 'A', 'B', 'C',
        // then '2', then 'A' again.
        int res;
        // первая буква имени - заглавная
        if (nameCursor == 0) {
            res = s + tapCount + 64;
        } else {
            res = s + tapCount + 96;
        }
        if (tapCount == Layout.keyLetterCounts[letterIndex] + 1) {
            System.out.println("48+keyNum=" + (letterIndex + 48));
            return letterIndex + 48;
        }
        System.out.println("res=" + res);
        return res;
    }
        
    /**
     * Отображаем softkey
     */
    public final void drawSoftkeys(Graphics g, int which_1, int which_2) {
        // The left image sits at the bottom-left corner and the right image at the bottom-right.
        if (which_1 < softkeyImages.length) {
            g.drawImage(softkeyImages[which_1], 0, 160 - softkeyH, 0);
        }
        if (which_2 < softkeyImages.length) {
            g.drawImage(softkeyImages[which_2], 128 - softkeyW, 160 - softkeyH, 0);
        }
    }
    
    /**
     * сохраняем настройки
     */
    public static final void saveOptions() {
        // Writes in the order loadOptions reads: firstRun, the four flags, language, fromSaved,
        // firstEnter, the name, both grids column by column, totalScore, the saved mode and
        // position, then levelIndex. Failures are ignored.
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bas);
        
        try {
            os.writeBoolean(firstRun);
            for (int i = 0; i < optionFlags.length; i++) {
                os.writeBoolean(optionFlags[i]);
            }
            os.writeInt(language);
            os.writeBoolean(fromSaved);
            os.writeBoolean(firstEnter);
            os.writeUTF(playerName);
            // For each mode, columns 0 to 8 and within each column rows 0 to 6.
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 9; j++) {
                    for (int k = 0; k < 7; k++) {
                        os.writeInt(gridConfig[i][k][j]);
                    }
                }
            }
            os.writeInt(totalScore);
            // Writes the saved snapshot, not the live cursor fields.
            os.writeInt(savedMode);
            os.writeInt(savedCursorX);
            os.writeInt(savedCursorY);
            os.writeInt(savedStartPos);
            System.out.println("cursor_posY=" + cursorY);
            System.out.println("cursor_posX=" + cursorX);
            System.out.println("curent_game_mode=" + gameMode);
            System.out.println("start_pos=" + startPos);
            os.writeInt(levelIndex);
            SaveStore.save("GeneticaS", bas);
            return;
        } catch (Exception ex) {
            return;
        }
    }
    
    /**
     * Reads the options record; when it is missing or short, the fields keep their defaults or
     * whatever was read before the failure. The snapshot fields are set equal to the loaded mode
     * and position, and currentLevel follows from them.
     */
    private static void loadOptions() {
        try {
            DataInputStream is;
            is = SaveStore.load("GeneticaS");
            
            firstRun = is.readBoolean();
            for (int i = 0; i < optionFlags.length; i++) {
                optionFlags[i] = is.readBoolean();
            }
            language = is.readInt();
            fromSaved = is.readBoolean();
            firstEnter = is.readBoolean();
            playerName = is.readUTF();
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 9; j++) {
                    for (int k = 0; k < 7; k++) {
                        gridConfig[i][k][j] = is.readInt();
                    }
                }
            }
            
            totalScore = is.readInt();
            gameMode = is.readInt();
            cursorX = is.readInt();
            cursorY = is.readInt();
            
            // The loaded position becomes both the live view start and the snapshot.
            savedStartPos = startPos = is.readInt();
            savedCursorX = cursorX;
            savedCursorY = cursorY;
            savedMode = gameMode;
            levelIndex = is.readInt();
            
            // Free mode has no map cell, so its level index is the current level.
            if (gameMode == 2) {
                currentLevel = levelIndex;
                return;
            }
            currentLevel = Math.abs(gridConfig[gameMode][cursorY][cursorX + startPos]);
            return;
        } catch (Exception e) {
            return;
        }
    }
    
    /**
     * Рисует внутриигровое меню
     */
    private void drawInGameMenu(Graphics g, int x) {
        // Rows start 9 pixels higher for each entry beyond three: five entries including the title
        // start from 72.
        int spaceBetween = 90 - (inGameItems.length - 3) * 9;
        TextRenderer.drawCentered(x, inGameItems[0], g, 52, 0);
        for (int i = 1; i < inGameItems.length; i++) {
            if (i == menuIndex) {
                drawListItem(g, inGameItems, i, 1, spaceBetween + 1, x);
            }
            if (i == menuIndex) {
                TextRenderer.drawHighlighted(x + 1, inGameItems[i], g, spaceBetween + (TextRenderer.mediumHeight + Layout.lineSpacing) * i, 1);
            } else {
                TextRenderer.drawString(inGameItems[i], g, x + 1, spaceBetween + (TextRenderer.mediumHeight + Layout.lineSpacing) * i, 1, true);
            }
        }
    }
    
    /**
     * Рисует меню справки
     */
    private void drawHelp(Graphics g, int x) {
        // Same vertical centring as drawList.
        int bottomY = (TextRenderer.mediumHeight + 128 - helpItems.length * (TextRenderer.mediumHeight + Layout.lineSpacing) - 51) / 2 + 52;
        TextRenderer.drawCentered(x, helpItems[0], g, 52, 0);
        for (int i = 1; i < helpItems.length; i++) {
            if (i == menuIndex) {
                drawListItem(g, helpItems, i, 1, bottomY + 1, x);
            }
            if (i == menuIndex) {
                TextRenderer.drawHighlighted(x + 1, helpItems[i], g, bottomY + (TextRenderer.mediumHeight + Layout.lineSpacing) * i, 1);
            } else {
                TextRenderer.drawString(helpItems[i], g, x + 1, bottomY + (TextRenderer.mediumHeight + Layout.lineSpacing) * i, 1, true);
            }
        }
    }
    
    /**
     * Рисует описание управления (клавиши выделяются отдельным шрифтом)
     */
    private void drawControls(Graphics g, int x) {
        // A line starting with '_' is a heading; any other line is a key label before ':' and its
        // text after it, so every non-heading line must contain ':'.
        TextRenderer.drawCentered(x, controlTexts[0], g, 52, 0);
        
        int bottomOffset = 129 - (2 * dotImages[3].getHeight());
        int linesShown = 0;
        
        if (scrollUp) {
            g.drawImage(dotImages[2], x + 64, scrollMargin + 77 - dotImages[3].getHeight(), 20);
        }
        
        if (scrollDown) {
            g.drawImage(dotImages[3], x + 64, scrollMargin + bottomOffset + dotImages[3].getHeight(), 20);
        }
        
        int y = 77 + TextRenderer.textHeight / 2;
        int i = scrollIndex;

        // Draws lines from scrollIndex while two more small lines still fit in the window.
        while (linesShown + 2 * TextRenderer.smallHeight + 1 < bottomOffset - 77) {
            int tempX = 10;
            if (controlTexts[i].charAt(0) == '_') {
                TextRenderer.drawCentered(x, controlTexts[i].substring(1), g, y, 1);
            } else {
                boolean black = false;
                int a;
                // Digits, '#' and '*' use the key font; an 'a' is not drawn and makes the text
                // start after the ':' instead of at it.
                for (a = 0; controlTexts[i].charAt(a) != ':'; a++) {
                    char c = controlTexts[i].charAt(a);
                    if (c == '0' || c == '1' || c == '2' || c == '3' || c == '4' || c == '5' || c == '6' || c == '7' || c == '8' || c == '9' || c == '#' || c == '*') {
                        tempX += TextRenderer.drawChar(g, c, tempX + x, y, TextRenderer.keyFont, true);
                        black = false;
                    } else if (c == 'a') {
                        black = true;
                    } else {
                        tempX += TextRenderer.drawChar(g, c, tempX + x, y, 2, true);
                    }
                }
                tempX += 1;
                if (!black) {
                    TextRenderer.drawText(controlTexts[i].substring(a), g, tempX + x, y, 2);
                } else {
                    TextRenderer.drawText(controlTexts[i].substring(a + 1), g, tempX + x, y, 2);
                }
            }
            y += TextRenderer.textHeight + Layout.lineSpacing;
            linesShown += TextRenderer.textHeight + Layout.lineSpacing;
            i += 1;
        }

        // Any text after the last drawn line enables the down arrow.
        int diff = 0;
        for (int j = i; j < controlTexts.length; j++) {
            if (controlTexts[j].charAt(0) == '_') {
                diff += TextRenderer.mediumHeight + Layout.lineSpacing;
            } else {
                diff += TextRenderer.textHeight + Layout.lineSpacing;
            }
        }
        
        if (diff > 0) {
            scrollDown = true;
        } else {
            scrollDown = false;
        }
        
        if (scrollIndex > 1) {
            scrollUp = true;
            return;
        }
        scrollUp = false;
    }

    /**
     * Рисует текст "Как играть"
     */
    private void drawHowToPlay(Graphics g, int x) {
        // Same windowing as the win-screen description, over the lines prepared by buildHelpLines.
        TextRenderer.drawString(howToTexts[0], g, x, 52, 0, false);
        int bottomOffset = 129 - (2 * dotImages[3].getHeight());

        if (scrollUp) {
            g.drawImage(dotImages[2], x + 64, 77 - dotImages[3].getHeight(), 20);
        }

        if (scrollDown) {
            g.drawImage(dotImages[3], x + 64, bottomOffset + scrollMargin + dotImages[3].getHeight(), 20);
        }
        
        int i = scrollIndex;
        for (int linesShown = 0; i < howToPlayLines.length && linesShown + 2 * TextRenderer.smallHeight + 1 <= bottomOffset - 77; linesShown += TextRenderer.smallHeight, i++) {
            TextRenderer.drawCentered(x, howToPlayLines[i], g, 77 + (TextRenderer.smallHeight + Layout.lineSpacing) * (i - scrollIndex) + dotImages[3].getHeight(), 2);
        }

        scrollDown = i < howToPlayLines.length;
        scrollUp = scrollIndex > 0;
    }
    
    /**
     * Рисует подробное описание режимов с выделенными заголовками
     */
    private void drawHelpDetails(Graphics g, int x) {
        // Like drawHowToPlay, but the three heading lines found by buildHelpLines are drawn with
        // face 1.
        TextRenderer.drawString(howToTexts[2], g, x, 52, 0, false);
        int bottomOffset = 129 - (2 * dotImages[3].getHeight());

        if (scrollUp) {
            g.drawImage(dotImages[2], x + 64, 77 - dotImages[3].getHeight() + scrollMargin, 20);
        }

        if (scrollDown) {
            g.drawImage(dotImages[3], x + 64, bottomOffset + scrollMargin + dotImages[3].getHeight(), 20);
        }
        
        int i = scrollIndex;
        for (int linesShown = 0; i < gameModeLines.length && linesShown + 2 * TextRenderer.smallHeight + 1 <= bottomOffset - 77; linesShown += TextRenderer.smallHeight, i++) {
            int y = 77 + (TextRenderer.smallHeight + Layout.lineSpacing) * (i - scrollIndex) + dotImages[3].getHeight();
            if (i != highlightA && i != highlightB && i != highlightC) {
                TextRenderer.drawCentered(x, gameModeLines[i], g, y, 2);
            } else {
                TextRenderer.drawCentered(x, gameModeLines[i], g, y, 1);
            }
        }

        if (i < gameModeLines.length) {
            scrollDown = true;
        } else {
            scrollDown = false;
        }

        if (scrollIndex > 0) {
            scrollUp = true;
            return;
        }
        scrollUp = false;
    }
    
    /**
     * Рисует фон меню с движущимися атомами и лого
     */
    public final void drawBackground(Graphics g, boolean showLogo, boolean paused) {
        // The atoms layer moves 1 pixel right per unpaused frame and is drawn twice, one copy a
        // layer width to the left, so it wraps seamlessly when the shift reaches the width.
        g.drawImage(menuBg, 0, 0, 20);
        g.drawImage(menuBgAtoms, bgX, 0, 0);
        g.drawImage(menuBgAtoms, -menuBgAtoms.getWidth() + bgX, 0, 0);
        if (!paused) {
            bgX++;
        }
        if (-menuBgAtoms.getWidth() + bgX == 0) {
            bgX = 0;
        }
        if (showLogo) {
            g.drawImage(menuLogo, (128 - logoW) / 2, 2, 0);
        }
    }
    
    /**
     * Рисует сообщение об открытии всех уровней
     */
    private void drawUnlockAlert(Graphics g, int x) {
        // Wraps the unlock message at 100 pixels and centres it vertically.
        TextRenderer.drawCentered(x, alertTexts[0], g, 52, 0);
        int bottomOffset = 145 - (2 * dotImages[3].getHeight());
        String[] a = TextRenderer.wrapText(alertTexts[6], 0, 100);
        // Each wrapped line beyond two moves the block up half a line.
        int y = 80 - (a.length - 2) * (TextRenderer.mediumHeight / 2) + 8;
        int i = scrollIndex;
        for (int linesShown = 0; i < a.length && linesShown + 2 * TextRenderer.mediumHeight < bottomOffset; linesShown += TextRenderer.mediumHeight, i++) {
            TextRenderer.drawCentered(x, a[i], g, y + (TextRenderer.mediumHeight + Layout.lineSpacing) * (i - scrollIndex) + dotImages[3].getHeight(), 1);
        }
    }
    
    /**
     * Рисует сообщение о закрытом режиме
     */
    private static void drawLockedAlert(Graphics g, int x) {
        // Shows the alert from its first line, resetting scrollIndex on every draw.
        TextRenderer.drawCentered(x, alertTexts[0], g, 52, 0);
        scrollIndex = 0;
        
        int bottomOffset = 129 - (2 * dotImages[3].getHeight());
        String[] a = TextRenderer.wrapText(alertTexts[lockedAlert], 0, 100);
        
        int y = 83 - ((a.length - 2) * (TextRenderer.mediumHeight / 2));
        int i = scrollIndex;
        for (int linesShown = 0; i < a.length && linesShown + 2 * TextRenderer.largeHeight < bottomOffset; linesShown += TextRenderer.mediumHeight, i++) {
            TextRenderer.drawCentered(x, a[i], g, y + (TextRenderer.mediumHeight + Layout.lineSpacing) * (i - scrollIndex) + dotImages[3].getHeight(), 1);
        }
    }

    /**
     * Pages 0 and 1 rank the summed best scores of all research (tables 0-22) or engineering
     * (23-39) levels against rank thresholds; pages 2 to 5 show the free-mode tables through
     * drawScoreBoard.
     */
    private void drawStatsPanel(Graphics g, int offset, int selectedRow) {
        if (selectedRow <= 1) {

            int score = 0, totalTargetTime = 0, playerTotalTime = 0, time = 0;
            int size = 0;

            if (selectedRow == 0) {//research
                size = 23;
                for(int n = 0; n < size; n++){
                    // Each table adds 1200 + decay/2, its top threshold, to the summed target; the
                    // ratio of equal targets is 1.
                    totalTargetTime += levelTargets[n] / levelTargets[n] * (1200 + timeDecay[n] / 2);
                    playerTotalTime += bestScores[n];
                }
            } else if (selectedRow == 1) {//engineering
                size = 17;
                for (int n = 23; n < 23 + size; n++) {
                   totalTargetTime += levelTargets[n] / levelTargets[n] * (1200 + timeDecay[n] / 2);
                   playerTotalTime += bestScores[n];
                }
            }
            
            TextRenderer.drawCentered(offset, scoreTexts[0], g, 52, 0);
            
            int frame = offset + 128 - 5 - arrowImages[0].getWidth();
            int cut =  offset + 5;

            // A title wider than the room between the arrows scrolls as a marquee instead.
            if(TextRenderer.textWidth(scoreTexts[selectedRow+1], 1) > frame - cut - arrowImages[1].getWidth())
                TextRenderer.drawMarquee(g, scoreTexts[selectedRow+1], cut + arrowImages[0].getWidth(), 66, frame - cut - arrowImages[1].getWidth(), 0, true);
            else
                TextRenderer.drawCentered(offset, scoreTexts[selectedRow+1], g, 66, 1);

            g.drawImage(arrowImages[0], frame, 71 - (arrowImages[1].getHeight() / 2), 0);
            g.drawImage(arrowImages[1], cut, 71 - (arrowImages[0].getHeight() / 2), 0);

            // The player goes on the first row whose threshold they reach and later rows show the
            // rank before them: with a total target of 30000 and 24000 points, the rows read
            // 30000, 25200, the player, 23100, 18300.
            for (int i = 0; i < 5; i++) {
                TextRenderer.drawText((i+1)+".", g, offset + 18, 87 + i*10, 2);
                if(playerTotalTime >= totalTargetTime * scorePercent[i] / 100 && time == 0){
                    time = 1;
                    TextRenderer.drawText(playerName, g, offset + 28, 87 + i*10, 2);
                    TextRenderer.drawText(""+playerTotalTime, g, offset + 85, 87 + i*10, 2);
                } else {
                    if(time != 0){
                        score = totalTargetTime *  scorePercent[i-1] / 100;
                        TextRenderer.drawText(rankNames[i-1], g, offset + 28, 87 + i*10, 2);
                        TextRenderer.drawText(""+score, g, offset + 85, 87 + i*10, 2);
                    } else {
                        score = totalTargetTime *  scorePercent[i] / 100;
                        TextRenderer.drawText(rankNames[i], g, offset + 28, 87 + i*10, 2);
                        TextRenderer.drawText(""+score, g, offset + 85, 87 + i*10, 2);
                    }
                }
            }

            g.setColor(119, 160, 171);
            g.fillRect(offset + 18, 85, 95, 1);
            g.fillRect(offset + 18-3, 85, 2, 1);
            g.fillRect(offset + 18+95+1, 85, 2, 1);
            g.fillRect(offset + 18-5, 85, 1, 1);
            g.fillRect(offset + 18+95+4, 85, 1, 1);

            g.fillRect(offset + 73, 82, 1, 49);
            g.fillRect(offset + 73, 79, 1, 2);
            g.fillRect(offset + 73, 77, 1, 1);
            g.fillRect(offset + 73, 132, 1, 2);
            g.fillRect(offset + 73, 135, 1, 1);

            TextRenderer.drawText("Player", g, offset + 25, 74, 2);
            TextRenderer.drawText("Score", g, offset + 85, 74, 2);
            return;
        }
        drawScoreBoard(g, offset, selectedRow, 2, 40, true);
    }
    
    /**
     * Draws the five-row board of one score table: research level n is table n-1, engineering n is
     * 22+n, and free mode uses levelIndex or, in the stats pages, selectedRow+38. After a level it
     * also stores a better result.
     */
    private static void drawScoreBoard(Graphics g, int offset, int selectedRow, int gameMode, int levelIndex, boolean inMenu) {
        g.setClip(0, 0, 128, 160);
        int score = 0, time = 0, scoreTable;
        
        if (gameMode == 0) {
            scoreTable = levelIndex - 1;
        } else if (gameMode == 1) {
            scoreTable = levelIndex + 22;
        } else {
            if(inMenu){
                scoreTable = selectedRow+40 - 2;    
            } else {
                scoreTable = levelIndex;
            }
        }
        
        System.out.println("scoreTable=" + scoreTable);
        
        int background_spaceDown = 65;
        int background_spaceUp = 30;
        int n = 14;
        
        // In the stats pages, in game or during a slide the rows sit lower and closer, from 87 and
        // 10 apart; otherwise from 65 and 14 apart.
        if(inMenu || inGame || scrollOffset != 0){
            background_spaceDown = 87;        
            background_spaceUp = 57;
            n = 10;
        } 
                       
        // The heading may wrap to two lines at 108 pixels.
        String[] s = TextRenderer.wrapText(scoreTexts[7],0,108);
        
        if (inMenu) {
            
            TextRenderer.drawCentered(offset, scoreTexts[8], g, 52, 0);
            
            int frame = offset + 128 - 5 - arrowImages[0].getWidth();
            int cut =  offset + 5;

            if(TextRenderer.textWidth(scoreTexts[selectedRow+1], 1) > frame - cut - arrowImages[1].getWidth())
                TextRenderer.drawMarquee(g, scoreTexts[selectedRow+1], cut + arrowImages[0].getWidth(), 66, frame - cut - arrowImages[1].getWidth(), 0, true);
            else
                TextRenderer.drawCentered(offset, scoreTexts[selectedRow+1], g, 66, 1);

            g.drawImage(arrowImages[0], frame, 71 - (arrowImages[1].getHeight() / 2), 0);
            g.drawImage(arrowImages[1], cut, 71 - (arrowImages[0].getHeight() / 2), 0);
            
        } else if (inGame) {
            if(s.length == 1)
                TextRenderer.drawCentered(offset, s[0], g, 52, 0);
            else if(s.length > 1){
                TextRenderer.drawCentered(offset, s[0], g, 52 - TextRenderer.largeHeight/2, 0);
                TextRenderer.drawCentered(offset, s[1], g, 52 + TextRenderer.largeHeight/2, 0);
            }
            
        } else {
            if(s.length == 1)
                TextRenderer.drawCentered(offset, s[0], g, background_spaceUp, 0);
            else if(s.length > 1){
                TextRenderer.drawCentered(offset, s[0], g, background_spaceUp - TextRenderer.largeHeight/2 - TextRenderer.largeHeight/3 - 7, 0);
                TextRenderer.drawCentered(offset, s[1], g, background_spaceUp + TextRenderer.largeHeight/2 - TextRenderer.largeHeight/3 - 7, 0);
            }
        }
        
        // обновляем лучший результат только что пройденного уровня
        if(!inGame && !inMenu){
            // The score is levelTargets * 1000 / seconds with seconds at least 1; only a higher
            // value replaces the best, so repainting the same result changes nothing.
            int temptime;
            if((temptime = (int) Board.elapsedTime / 1000) == 0) temptime++;
            if (levelTargets[scoreTable] * 1000 / temptime > bestScores[scoreTable])
                bestScores[scoreTable] = levelTargets[scoreTable] * 1000 / temptime;
        } 
        
        for (int i = 0; i < 5; i++) {
            TextRenderer.drawText((i + 1) + ".", g, offset + 18, background_spaceDown + n * i, 2);
            // Same placement as the stats pages: threshold 1200 - decay*i + decay/2, and after the
            // player's row each row shows the rank before it.
            if (time == 0) {
                score = (levelTargets[scoreTable] / levelTargets[scoreTable] * (1200 - timeDecay[scoreTable] * i + timeDecay[scoreTable] / 2));
            }
            if (bestScores[scoreTable] >= score && time == 0) {
                time = 1;
                TextRenderer.drawText(playerName, g, offset + 28, background_spaceDown + n * i, 2);
                TextRenderer.drawText("" + bestScores[scoreTable], g, offset + 85, background_spaceDown + n * i, 2);
            } else {
                if (time != 0) {
                    score = (levelTargets[scoreTable] / levelTargets[scoreTable] * (1200 - timeDecay[scoreTable] * (i - 1) + timeDecay[scoreTable] / 2));
                    TextRenderer.drawText(rankNames[i - 1], g, offset + 28, background_spaceDown + n * i, 2);
                    TextRenderer.drawText("" + score, g, offset + 85, background_spaceDown + n * i, 2);
                } else {
                    TextRenderer.drawText(rankNames[i], g, offset + 28, background_spaceDown + n * i, 2);
                    TextRenderer.drawText("" + score, g, offset + 85, background_spaceDown + n * i, 2);
                }
            }
        }
        
        // The standalone board after a level draws its grid lines higher to match the wider
        // layout.
        if (!inMenu && !inGame && scrollOffset == 0) {
            g.setColor(119, 160, 171);

            g.fillRect(offset + 18, 61, 95, 1);
            g.fillRect(offset + 18 - 3, 61, 2, 1);
            g.fillRect(offset + 18 + 95 + 1, 61, 2, 1);
            g.fillRect(offset + 18 - 5, 61, 1, 1);
            g.fillRect(offset + 18 + 95 + 4, 61, 1, 1);

            g.fillRect(offset + 73, 58, 1, 75);
            g.fillRect(offset + 73, 55, 1, 2);
            g.fillRect(offset + 73, 53, 1, 1);
            g.fillRect(offset + 73, 134, 1, 2);
            g.fillRect(offset + 73, 137, 1, 1);

            TextRenderer.drawText("Player", g, offset + 25, 48, 2);
            TextRenderer.drawText("Score", g, offset + 85, 48, 2);
            return;
        }
            
        g.setColor(119, 160, 171);

        g.fillRect(offset + 18, 85, 95, 1);
        g.fillRect(offset + 18 - 3, 85, 2, 1);
        g.fillRect(offset + 18 + 95 + 1, 85, 2, 1);
        g.fillRect(offset + 18 - 5, 85, 1, 1);
        g.fillRect(offset + 18 + 95 + 4, 85, 1, 1);

        g.fillRect(offset + 73, 82, 1, 49);
        g.fillRect(offset + 73, 79, 1, 2);
        g.fillRect(offset + 73, 77, 1, 1);
        g.fillRect(offset + 73, 132, 1, 2);
        g.fillRect(offset + 73, 135, 1, 1);

        TextRenderer.drawText("Player", g, offset + 25, 74, 2);
        TextRenderer.drawText("Score", g, offset + 85, 74, 2);
    }
    
    /**
     * Отрисовывает текст запроса звука
     */
    private static void drawSoundPrompt(Graphics g, int x) {
        // Text per language; some lines are built from ISO-8859-1 bytes, and an encoding failure
        // leaves them null. Language 3 has three lines, the others two.
        String line1 = null;
        String line2 = null;
        String line3 = null;
        try {
            switch (language) {
                case 0:
                    line1 = "Do you want";
                    line2 = "sound and music?";
                    break;
                case 1:
                    byte[] spanishLine1 = {-65, 81, 117, 105, 101, 114, 101, 115, 32, 97, 99, 116, 105, 118, 97, 114};
                    byte[] spanishLine2 = {115, 111, 110, 105, 100, 111, 115, 32, 121, 32, 109, -6, 115, 105, 99, 97, 63};
                    line1 = new String(spanishLine1, "ISO-8859-1");
                    line2 = new String(spanishLine2, "ISO-8859-1");
                    break;
                case 2:
                    byte[] germanLine1 = {77, -10, 99, 104, 116, 101, 115, 116, 32, 100, 117, 32, 84, 111, 110, 32, 117, 110, 100};
                    line1 = new String(germanLine1, "ISO-8859-1");
                    line2 = "Musik aktivieren?";
                    break;
                case 3:
                    line1 = "Veux-tu enclencher";
                    line2 = "les effets sonores";
                    line3 = "et la musique\u00a0?";
                    break;
                case 4:
                    line1 = "Vuoi attivare";
                    line2 = "suoni e musica?";
                    break;
                default:
            }
        } catch (Exception e) {
        }
        if (language == 3) {
            TextRenderer.drawString(line1, g, x, 80 - TextRenderer.mediumHeight + 3, 1, false);
            TextRenderer.drawString(line2, g, x, 83, 1, false);
            TextRenderer.drawString(line3, g, x, 80 + TextRenderer.mediumHeight + 3, 1, false);
            return;
        }
        TextRenderer.drawString(line1, g, x, 83, 1, false);
        TextRenderer.drawString(line2, g, x, 80 + TextRenderer.mediumHeight + 3, 1, false);
    }
    
    /**
     * Отрисовываем экран выбора языка
     */
    private void drawLanguageMenu(Graphics g, int x) {
        // Two of the names are replaced by strings decoded from ISO-8859-1 bytes.
        String[] langs = {"English", "Espa\u00f1ol", "Deutsch", "Fran\u00e7ais", "Italiano"};
        byte[] espanolBytes = {69, 115, 112, 97, -15, 111, 108};
        byte[] francaisBytes = {70, 114, 97, 110, -25, 97, 105, 115};
        int spaceBetween = (TextRenderer.mediumHeight + 128 - langs.length * (TextRenderer.mediumHeight + Layout.lineSpacing) - 51) / 2 + 52;
        
        try {
            langs[1] = new String(espanolBytes, "ISO-8859-1");
            langs[3] = new String(francaisBytes, "ISO-8859-1");
        } catch (Exception exc) {
        }
        
        // All five rows are options, drawn from row 0 with no title.
        for (int i = 0; i < langs.length; i++) {
            if (i == menuIndex) {
                drawListItem(g, langs, i, 1, spaceBetween + 1, x);
            }
            TextRenderer.drawString(langs[i], g, x, spaceBetween + (TextRenderer.mediumHeight + Layout.lineSpacing) * i, 1, true);
        }
    }
    
    /**
     * Отрисовываем карту уровней
     */
    private void drawGame(Graphics g) {
        // Draws the three visible columns with slots, icons and connectors, then the highlighted
        // slot on the cursor; during a shift it draws one extra column on each side, offset by
        // slideOffset. A strip at the bottom shows the selected cell's level name.
        int i, k;
        if (!mapSliding) {
            for (i = startPos; i < 3 + startPos; i++) {
                for (k = 0; k < 7; k++) {
                    // A cellState below 0 means no cell at that position.
                    if (cellState(i, k, gridConfig[gameMode], false) >= 0) {
                        g.drawImage(slotImages[0], colX[i + 1 - startPos], rowY[k], 0);
                        // Negative cells show the empty icon, finished cells their level's icon.
                        if (gridConfig[gameMode][k][i] < 0) {
                            g.drawImage(emptyIcons[0], colX[i + 1 - startPos] + (slotW - iconW) / 2, rowY[k] + (slotH - iconH) / 2, 0);
                        } else {
                            g.drawImage(atomIcons[gameMode][Math.abs(gridConfig[gameMode][k][i]) - 1],
                                    colX[i + 1 - startPos] + (slotW - iconW) / 2 - 2,
                                    rowY[k] + (slotH - iconH) / 2,
                                    0);
                        }
                        drawCellConnectors(g, i, k, gridConfig[gameMode], 0);
                    }
                }
            }
            // The highlighted slot is drawn after the columns so it covers the plain slot.
            g.drawImage(slotImages[1], colX[cursorX + 1], rowY[cursorY], 0);
            //иконка в выделенной ячейке
            if (gridConfig[gameMode][cursorY][cursorX + startPos] < 0) {
                g.drawImage(emptyIcons[1], colX[cursorX + 1] + (slotW - iconW) / 2, rowY[cursorY] + (slotH - iconH) / 2, 0);
            } else {
                g.drawImage(atomIcons[gameMode][Math.abs(gridConfig[gameMode][cursorY][cursorX + startPos]) - 1],
                        colX[cursorX + 1] + (slotW - iconW) / 2 - 2,
                        rowY[cursorY] + (slotH - iconH) / 2,
                        0);
            }
        } else {//анимация перемещения
            // slideOffset moves 5 toward 0 each frame; the frame that finds it at 0 ends the
            // shift.
            if (slideOffset > 0) {
                slideOffset -= slideStep;
            } else if (slideOffset < 0) {
                slideOffset += slideStep;
            } else {
                mapSliding = false;
                slideOffset = 0;
            }
            g.drawImage(slotImages[1], colX[cursorX + 1] + slideOffset, rowY[cursorY], 0);
            g.drawImage(emptyIcons[1], colX[cursorX + 1] + slideOffset + (slotW - iconW) / 2, rowY[cursorY] + (slotH - iconH) / 2, 0);
            // The clamp keeps the drawn columns inside 0 to 8: at startPos 0 the range starts at
            // 0, and at startPos 6 it ends before 9.
            for (i = clampColumn(startPos - 1); i < clampColumn(3 + startPos + 1); i++) {
                for (k = 0; k < 7; k++) {
                    if (cellState(i, k, gridConfig[gameMode], false) >= 0) {
                        g.drawImage(slotImages[0], colX[i + 1 - startPos] + slideOffset, rowY[k], 0);
                        if (gridConfig[gameMode][k][i] < 0) {
                            g.drawImage(emptyIcons[0],
                                    colX[i + 1 - startPos] + slideOffset + (slotW - iconW) / 2,
                                    rowY[k] + (slotH - iconH) / 2,
                                    0);
                        } else {
                            g.drawImage(atomIcons[gameMode][Math.abs(gridConfig[gameMode][k][i]) - 1],
                                    colX[i + 1 - startPos] + (slotW - iconW) / 2 + slideOffset - 2,
                                    rowY[k] + (slotH - iconH) / 2,
                                    0);
                        }
                        drawCellConnectors(g, i, k, gridConfig[gameMode], slideOffset);
                    }
                }
            }
        }
        
        g.drawImage(backStripe1, 0, 160 - backStripe1.getHeight(), 0);
        g.drawImage(backStripe1, backStripe1.getWidth(), 160 - backStripe1.getHeight(), 0);
        g.drawImage(backStripe1, backStripe1.getWidth() << 1, 160 - backStripe1.getHeight(), 0);
        g.drawImage(backStripe1, backStripe1.getWidth() * 3, 160 - backStripe1.getHeight(), 0);
        // Finished cells show their name; otherwise name row 0 is shown.
        if (gridConfig[gameMode][cursorY][cursorX + startPos] > 0) {
            TextRenderer.drawCentered(scrollOffset, atomNames[gameMode][Math.abs(gridConfig[gameMode][cursorY][cursorX + startPos])], g, 160 - TextRenderer.largeHeight, 0);
            return;
        }
        TextRenderer.drawCentered(scrollOffset, atomNames[gameMode][0], g, 160 - TextRenderer.largeHeight, 0);
    }
    
    /**
     * true, если в видимой области 3x7 по позиции (i, j) есть ячейка
     */
    private static boolean hasCell(int i, int j, int[][] s) {
        // Checks view column i (0 to 2) and row j (0 to 6) against the map shifted by startPos;
        // positions outside the view count as empty.
        if (i >= 0 && j >= 0 && j <= 6 && i <= 2) {
            if (s[j][i + startPos] != 0) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Сдвигает видимую область карты вслед за курсором
     */
    private void moveCursor(int p, int p2) {
        // Keeps the cursor in view column 1 by shifting the view, except at the limits: at p it
        // may sit in column 0 and at p2 in column 2. For research at startPos 0 with cursorX 2,
        // the view moves to startPos 1, cursorX becomes 1 and a 45-pixel slide starts.
        if (startPos == p) {
            if (cursorX > 1) {
                cursorX--;
                startPos++;
                mapSliding = true;
                slideOffset = slideDistance;
            }
            if (cursorX < 0) {
                cursorX = 0;
            }
        } else if (startPos == p2) {
            if (cursorX < 1) {
                cursorX++;
                startPos--;
                mapSliding = true;
                slideOffset = -slideDistance;
            }
            if (cursorX > 3) {
                cursorX = 3;
            }
        } else {
            if (cursorX > 1) {
                cursorX--;
                startPos++;
                slideOffset = slideDistance;
                mapSliding = true;
            }
            if (cursorX < 1) {
                cursorX++;
                startPos--;
                slideOffset = -slideDistance;
                mapSliding = true;
            }
        }
        
        // With a step equal to the distance no animation frames are needed, so sliding is switched
        // off.
        if (slideDistance == slideStep) {
            mapSliding = false;
        }
    }
    
    /**
     * Bounds the columns drawn during a shift: -1 becomes 0 and 10 becomes 9.
     */
    private static int clampColumn(int i) {
        if (i < 0) {
            return i + 1;
        }
        if (i > 9) {
            return i - 1;
        }
        return i;
    }
    
    /**
     * Состояние ячейки: -1 - нет ячейки, 0 - пройдена, 1 - открыта, 2 - доступна для выбора
     */
    private static int cellState(int i, int j, int[][] s, boolean flag) {
        // An unfinished cell is selectable in column 0 or when any neighbour, one column and one
        // row away or two rows away in its column, is finished. Research level 2 at row 2, column
        // 1 becomes selectable once level 1 at row 3, column 0, or another neighbour, is finished.
        int res = -1;
        // With its flag set while firstEnter is true in engineering, every cell reports
        // selectable.
        if (firstEnter && gameMode == 1 && flag) {
            System.out.println("firstEnterToEnginiringMode");
            return 2;
        }
        
        if (s[j][i] == 0) {
            res = -1;
        } else if (s[j][i] > 0) {
            res = 0;
        } else if (s[j][i] < 0) {
            // Edge rows and columns check only the neighbours that exist for them.
            if (i == 0) {
                res = 2;
            } else if (i == 8) {
                if ((s[j - 1][i - 1] > 0) || (s[j + 1][i - 1] > 0)) {
                    res = 2;
                } else {
                    res = 1;
                }
            } else if (j == 0) {
                if ((s[j + 1][i - 1] > 0) || (s[j + 2][i] > 0) || (s[j + 1][i + 1] > 0)) {
                    res = 2;
                } else {
                    res = 1;
                }
            } else if (j == 1) {
                if ((s[j - 1][i - 1] > 0) || (s[j + 1][i - 1] > 0) || (s[j + 2][i] > 0) || (s[j - 1][i + 1] > 0) || (s[j + 1][i + 1] > 0)) {
                    res = 2;
                } else {
                    res = 1;
                }
            } else if (j == 5) {
                if ((s[j - 1][i - 1] > 0) || (s[j + 1][i - 1] > 0) || (s[j - 2][i] > 0) || (s[j - 1][i + 1] > 0) || (s[j + 1][i + 1] > 0)) {
                    res = 2;
                } else {
                    res = 1;
                }
            } else if (j == 6) {
                if ((s[j - 1][i - 1] > 0) || (s[j - 2][i] > 0) || (s[j - 1][i + 1] > 0)) {
                    res = 2;
                } else {
                    res = 1;
                }
            } else if ((s[j - 1][i - 1] > 0) || (s[j + 1][i - 1] > 0) || (s[j + 2][i] > 0) || (s[j - 2][i] > 0) || (s[j - 1][i + 1] > 0) || (s[j + 1][i + 1] > 0)) {
                res = 2;
            } else {
                res = 1;
            }
        }
        return res;
    }
    
    /**
     * Рисует коннекторы между ячейкой (i, j) и соседними ячейками,
     * а также стрелки прокрутки по краям видимой области
     */
    private void drawCellConnectors(Graphics g, int i, int j, int[][] s, int offset) {
        // Draws the connectors around cell (i, j) and the scroll arrows. The middle view column
        // draws toward both sides and below; the left view column, unless it is map column 0,
        // draws its left neighbours and the left arrow; the right view column draws its right
        // neighbours and the right arrow unless it is the last map column.
        int type = 0;
        int max_col = 0;
        if (gameMode == 0) {
            max_col = 8;
        } else {
            max_col = 6;
        }
        try {
            // Type 1 (both cells unfinished) or 0 selects the image within each pair.
            if (i == startPos + 1) {
                if (j < 6 && s[j + 1][i + 1] != 0) {
                    if ((s[j + 1][i + 1] <= 0) && s[j][i] <= 0) {
                        type = 1;
                    } else {
                        type = 0;
                    }
                    g.drawImage(connectImages[type],
                            colX[i + 1 - startPos] + rightConnectorX + offset,
                            rowY[j] + lowerConnectorY,
                            0);
                }
                if (j > 0 && s[j - 1][i + 1] != 0) {
                    if ((s[j - 1][i + 1] <= 0) && (s[j][i] <= 0)) {
                        type = 1;
                    } else {
                        type = 0;
                    }
                    g.drawImage(connectImages[type + 4],
                            colX[i + 1 - startPos] + rightConnectorX + offset,
                            rowY[j] + upperConnectorY,
                            0);
                }
                if (j > 0 && s[j - 1][i - 1] != 0) {
                    if ((s[j - 1][i - 1] <= 0) && (s[j][i] <= 0)) {
                        type = 1;
                    } else {
                        type = 0;
                    }
                    g.drawImage(connectImages[type],
                            colX[i + 1 - startPos] - leftConnectorX + offset,
                            rowY[j] + upperConnectorY,
                            0);
                }
                if (j < 6 && s[j + 1][i - 1] != 0) {
                    if ((s[j + 1][i - 1] <= 0) && (s[j][i] <= 0)) {
                        type = 1;
                    } else {
                        type = 0;
                    }
                    g.drawImage(connectImages[type + 4],
                            colX[i + 1 - startPos] - leftConnectorX + offset,
                            rowY[j] + lowerConnectorY,
                            0);
                }
                // The vertical connector needs a cell two rows below.
                if (j < 0 || j >= 5 || s[j + 2][i] == 0) {
                    return;
                }
                if ((s[j + 2][i] <= 0) && (s[j][i] <= 0)) {
                    type = 1;
                } else {
                    type = 0;
                }
                g.drawImage(connectImages[type + 2],
                        colX[i + 1 - startPos] + belowConnectorX + offset,
                        rowY[j] + belowConnectorY,
                        0);
            } else if (i == startPos && i != 0) {//левый столбец
                // No left arrow at the engineering left limit, column 2.
                if (gameMode != 1 || startPos != 2) {
                    g.drawImage(arrowImages[1], offset + 2,
                        (rowY[0] + rowY[6] + slotImages[0].getHeight() - arrowImages[1].getHeight()) / 2,
                        0);
                }
                if (j > 0 && s[j - 1][i - 1] != 0) {
                    if ((s[j - 1][i - 1] <= 0) && (s[j][i] <= 0)) {
                        type = 1;
                    } else {
                        type = 0;
                    }
                    g.drawImage(connectImages[type + 12],
                            colX[i + 1 - startPos] - leftConnectorX + offset,
                            rowY[j] + upperConnectorY,
                            0);
                }
                if (j < 6 && s[j + 1][i - 1] != 0) {
                    if ((s[j + 1][i - 1] <= 0) && (s[j][i] <= 0)) {
                        type = 1;
                    } else {
                        type = 0;
                    }
                    g.drawImage(connectImages[type + 10],
                            colX[i + 1 - startPos] - leftConnectorX + offset,
                            rowY[j] + lowerConnectorY,
                            0);
                }
                if (j < 0 || j >= 5 || s[j + 2][i] == 0) {
                    return;
                }
                if ((s[j + 2][i] <= 0) && (s[j][i] <= 0)) {
                    type = 1;
                } else {
                    type = 0;
                }
                g.drawImage(connectImages[type + 2],
                        colX[i + 1 - startPos] + belowConnectorX + offset,
                        rowY[j] + belowConnectorY,
                        0);
            } else {
                // Column 0 at the left of the view draws nothing here, and the last map column
                // draws only its vertical connector.
                if ((i != startPos + 3 - 1) || (i == max_col)) {
                    //крайний столбец карты - только центральный коннектор
                    if ((i == startPos + 3 - 1) && (i == max_col) && (j >= 0) && (j < 5) && s[j + 2][i] != 0) {
                        if ((s[j + 2][i] <= 0) && (s[j][i] <= 0)) {
                            type = 1;
                        } else {
                            type = 0;
                        }
                        g.drawImage(connectImages[type + 2],
                                colX[i + 1 - startPos] + belowConnectorX + offset,
                                rowY[j] + belowConnectorY,
                                0);
                    }
                    return;
                }
                //правый столбец видимой области
                g.drawImage(arrowImages[0], 126 - arrowImages[0].getWidth() + offset,
                        (rowY[0] + rowY[6] + slotImages[0].getHeight() - arrowImages[1].getHeight()) / 2,
                        0);
                if (j < 6 && s[j + 1][i + 1] != 0) {
                    if ((s[j + 1][i + 1] <= 0) && (s[j][i] <= 0)) {
                        type = 1;
                    } else {
                        type = 0;
                    }
                    g.drawImage(connectImages[type + 6],
                            colX[i + 1 - startPos] + rightConnectorX + offset,
                            rowY[j] + lowerConnectorY,
                            0);
                }
                if (j > 0 && s[j - 1][i + 1] != 0) {
                    if ((s[j - 1][i + 1] <= 0) && (s[j][i] <= 0)) {
                        type = 1;
                    } else {
                        type = 0;
                    }
                    g.drawImage(connectImages[type + 8],
                            colX[i + 1 - startPos] + rightConnectorX + offset,
                            rowY[j] + upperConnectorY,
                            0);
                }
                //рисуем центральный коннектор
                if (j < 0 || j >= 5 || s[j + 2][i] == 0) {
                    return;
                }
                if ((s[j + 2][i] <= 0) && (s[j][i] <= 0)) {
                    type = 1;
                } else {
                    type = 0;
                }
                g.drawImage(connectImages[type + 2],
                        colX[i + 1 - startPos] + belowConnectorX + offset,
                        rowY[j] + belowConnectorY,
                        0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Подгружаем все изображения карты уровней
     */
    public static void loadImages() {
        // A failed load sets fallbacks for some images; a missing level icon stays null.
        try {
            emptyIcons[0] = Image.createImage("/icon-empty.png");
            emptyIcons[1] = Image.createImage("/icon-empty-selected.png");
            slotImages[0] = Image.createImage("/slot-simple.png");
            slotImages[1] = Image.createImage("/slot-selected.png");
            slotW = slotImages[0].getWidth();
            slotH = slotImages[0].getHeight();
            iconW = emptyIcons[0].getWidth();
            iconH = emptyIcons[0].getHeight();
        } catch (Exception e) {
            emptyIcons[0] = Image.createImage(1, 1);
            slotImages[0] = Image.createImage(1, 1);
        }
        try {
            arrowImages[0] = Image.createImage("/arrow-right.png");
            arrowImages[1] = Image.createImage("/arrow-left.png");
        } catch (Exception e) {
            arrowImages[0] = Image.createImage(1, 1);
            arrowImages[1] = Image.createImage(1, 1);
        }
        try {
            backStripe = Image.createImage("/backstripe.png");
            backStripe1 = Image.createImage("/backstripe_1.png");
            descSlot = Image.createImage("/description-slot.png");
        } catch (Exception e) {
            backStripe = Image.createImage(1, 1);
            backStripe1 = Image.createImage(1, 1);
            descSlot = Image.createImage(1, 1);
        }
        // Icon files are numbered from 1 and stored at index n-1.
        for (int i = 0; i < 23; i++) { //Research icons
            try {
                atomIcons[0][i] = Image.createImage("/icons/i" + (i + 1) + ".png");
            } catch (Exception we) {
            }
        }
        for (int i = 0; i < 17; i++) {//Engineering icons
            try {
                atomIcons[1][i] = Image.createImage("/icons/e" + (i + 1) + ".png");
            } catch (Exception we) {
            }
        }
        
        for (int i = 0; i < 14; i++) {//connect images
            try {
                connectImages[i] = Image.createImage("/connect" + i + ".png");
            } catch (Exception we) {
                connectImages[i] = Image.createImage(1, 1);
            }
        }
        System.gc();
    }
    
    /**
     * Удаляем изображения карты уровней
     */
    public static void unloadImages() {
        // Releases the map images so their memory can be reclaimed; loadImages must run before the
        // map is drawn again.
        for (int i = 0; i < 2; i++) {
            emptyIcons[i] = null;
            slotImages[i] = null;
        }
        for (int i = 0; i < 2; i++) {
            arrowImages[i] = null;
        }
        backStripe = null;
        backStripe1 = null;
        descSlot = null;
        for (int i = 0; i < 23; i++) { //Research icons
            atomIcons[0][i] = null;
        }
        for (int i = 0; i < 17; i++) {//Engineering icons
            atomIcons[1][i] = null;
        }
        for (int i = 0; i < 14; i++) {//connect images
            connectImages[i] = null;
        }
        System.gc();
    }
    
    /**
     * Сброс имени на '?' перед новым заполнением
     */
    private static void resetName() {
        // Slot 0 gets '?' to mark an empty name and the rest '_'; the tap state and cursor are
        // cleared.
        nameChars[0] = '?';
        for (int i = 1; i < nameChars.length; i++) {
            nameChars[i] = '_';
        }
        lastKey = 0;
        tapCount = 0;
        nameCursor = 0;
    }
    
    /**
     * Сохранение лучших результатов
     */
    private static void saveHighScores() {
        // Writes all 44 best scores in order to the score store; loadHighScores reads them back
        // the same way.
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bas);
        try {
            for (int i = 0; i < bestScores.length; i++) {
                System.out.println("playerLevelTime[i]=" + bestScores[i]);
                os.writeInt(bestScores[i]);
            }
            SaveStore.save("GeneticaSCOr", bas);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }
    
    /**
     * Загрузка лучших результатов
     */
    private static void loadHighScores() {
        // A missing or short store leaves the remaining scores as they are.
        try {
            DataInputStream is = SaveStore.load("GeneticaSCOr");
            for (int i = 0; i < bestScores.length; i++) {
                bestScores[i] = is.readInt();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
    
    /**
     * Составляем текст справки по режимам
     */
    private static void buildHelpLines() {
        // Builds the mode-help lines: paragraphs 3, 5, 7 and 9 wrapped, with headings 4, 6 and 8
        // between them, each framed by blank lines. With paragraphs of 2, 3, 1 and 2 lines the
        // array holds 17 lines and the headings sit at 3, 9 and 13. It also wraps the how-to-play
        // text.
        try {
            String[] one = TextRenderer.wrapText(howToTexts[3], 0, 174);
            String[] two = TextRenderer.wrapText(howToTexts[5], 0, 174);
            String[] three = TextRenderer.wrapText(howToTexts[7], 0, 174);
            String[] four = TextRenderer.wrapText(howToTexts[9], 0, 174);
            
            // Nine extra slots: three headings with a blank line on each side.
            String[] combined = new String[one.length + two.length + three.length + four.length + 3 + 6];
            for (int i = 0; i < one.length; i++) {
                combined[i] = one[i];
            }
            combined[one.length] = " ";
            combined[one.length + 1] = howToTexts[4];
            combined[one.length + 2] = " ";
            for (int i = one.length; i < one.length + two.length; i++) {
                combined[i + 3] = two[i - one.length];
            }
            combined[one.length + two.length + 3] = " ";
            combined[one.length + two.length + 4] = howToTexts[6];
            combined[one.length + two.length + 5] = " ";
            for (int i = one.length + two.length; i < one.length + two.length + three.length; i++) {
                combined[i + 6] = three[i - one.length - two.length];
            }
            combined[one.length + two.length + three.length + 6] = " ";
            combined[one.length + two.length + three.length + 7] = howToTexts[8];
            combined[one.length + two.length + three.length + 8] = " ";
            
            for (int i = one.length + two.length + three.length; i < one.length + two.length + three.length + four.length; i++) {
                combined[i + 9] = four[i - one.length - two.length - three.length];
            }
            gameModeLines = combined;
            highlightA = one.length + 1;
            highlightB = one.length + two.length + 4;
            highlightC = one.length + two.length + three.length + 7;
            
            System.gc();
            
            try {
                howToPlayLines = TextRenderer.wrapText(howToTexts[1], 0, 174);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
                   
        } catch (Exception w) {
            w.printStackTrace();
        }
    }
    
    //загрузка конфигураций уровней
    public static void loadLevelConfigs(){
        // Loads 23 research and 17 engineering level configurations.
        researchCfg = SaveStore.loadConfig("/0_research.cfg", 23);
        engineeringCfg = SaveStore.loadConfig("/0_engineering.cfg", 17);
    }
}
