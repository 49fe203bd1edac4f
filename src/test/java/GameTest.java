/*
 * Drives one running game through its menus, levels and stores by simulated keys, and each test
 * starts from the screen the previous one left. JUnit runs the methods in name order, so the jobNN
 * prefixes fix the sequence and no test can run alone: a test that stops early leaves the
 * following ones on the wrong screen. Game.press waits twelve frames after each key so menu slides
 * finish before a check, while Game.tap sends a key at once. Stores written by the game are read
 * back with SaveStore to check their layout.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The jobs of the game, in the order a new player meets them: one game, started once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    @BeforeClass
    public static void startGame() {
        // Game.start launches the midlet only once per JVM, so this class shares the game with any
        // other test class in the run.
        Game.start();
        // Waiting for the sound player as well as the language question, state -3, keeps the music
        // check in job03 from racing the loader.
        Game.waitFor("the language menu", () -> GameScreen.menuState == -3 && GameScreen.soundPlayer != null);
    }

    @Test
    public void job01StartLoadsLevelsAndAsksLanguage() {
        assertEquals(0, GameMidlet.state);
        assertEquals(23, GameScreen.researchCfg.length);
        assertEquals(17, GameScreen.engineeringCfg.length);
        // Non-null last entries show that all 23 research and 17 engineering levels were read.
        assertNotNull(GameScreen.researchCfg[22]);
        assertNotNull(GameScreen.engineeringCfg[16]);
    }

    @Test
    public void job02LanguageFireLoadsItsTexts() {
        // DOWN then UP leaves the highlight on the first language, so FIRE picks language 0; state
        // -2 is the sound question that follows.
        Game.press(Game.DOWN, Game.UP, Game.FIRE);
        assertEquals(0, ((Integer) Game.get("language")).intValue());
        assertEquals("Main menu", ((String[][]) Game.get("menuTexts"))[0][0]);
        assertEquals(-2, GameScreen.menuState);
    }

    @Test
    public void job03SoundLeftSoftTurnsMusicOn() {
        // LEFT_SOFT answers yes: the first two option flags are set, music starts and the main
        // menu, state 0, opens.
        Game.press(Game.LEFT_SOFT);
        assertTrue(GameScreen.optionFlags[0] && GameScreen.optionFlags[1]);
        assertTrue(SoundPlayer.isPlaying());
        assertEquals(0, GameScreen.menuState);
    }

    @Test
    public void job04MainMenuMovesAndWraps() {
        // The main menu opens on item 1 and wraps between items 1 and 6: UP gives 6, then two
        // DOWNs give 1 and 2. The last UP returns to 1, where job05 starts.
        assertEquals(1, GameScreen.menuIndex);
        Game.press(Game.UP);
        assertEquals(6, GameScreen.menuIndex);
        Game.press(Game.DOWN, Game.DOWN);
        assertEquals(2, GameScreen.menuIndex);
        Game.press(Game.UP);
    }

    @Test
    public void job05SettingsTogglesAndReloadsLanguage() {
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(2, GameScreen.menuState);
        // Two DOWNs reach the entry that toggles option flag 2, and two FIREs check both
        // directions.
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        assertFalse(GameScreen.optionFlags[2]);
        Game.press(Game.FIRE);
        assertTrue(GameScreen.optionFlags[2]);
        // The next entry cycles the language from 0 to 1, and leaving with RIGHT_SOFT reloads the
        // texts, so the main title changes.
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(1, ((Integer) Game.get("language")).intValue());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, GameScreen.menuState);
        String spanishTitle = ((String[][]) Game.get("menuTexts"))[0][0];
        assertFalse("Main menu".equals(spanishTitle));
        // Back in Settings, three DOWNs reach the language entry and LEFT steps it back, so the
        // English title returns for later checks.
        Game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.DOWN, Game.LEFT);
        Game.press(Game.RIGHT_SOFT);
        assertEquals("Main menu", ((String[][]) Game.get("menuTexts"))[0][0]);
    }

    @Test
    public void job06NameEntryMultiTapAndEmptyName() throws Exception {
        // The highlight is still on Settings; four DOWNs reach name entry, state -1.
        Game.press(Game.FIRE);
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(-1, GameScreen.menuState);
        // Multi-tap: four presses of 7, one of 2 and five of 9 must give "Sa9", so the fifth press
        // of 9 ends on the digit.
        Game.press('7', '7', '7', '7', '2', '9', '9', '9', '9', '9');
        assertEquals("Sa9", Game.get("playerName"));
        // Four CLEARs erase three characters, one more than needed, and FIRE on an empty name
        // stores "Player" and returns to Settings.
        Game.press(Game.CLEAR, Game.CLEAR, Game.CLEAR, Game.CLEAR, Game.FIRE);
        assertEquals("Player", Game.get("playerName"));
        assertEquals(2, GameScreen.menuState);
    }

    @Test
    public void job07HelpPagesScroll() {
        Game.press(Game.RIGHT_SOFT, Game.DOWN, Game.FIRE);
        assertEquals(3, GameScreen.menuState);
        // FIRE on successive help entries opens the pages with states 9, 10 and 11; each DOWN must
        // scroll exactly one line, then RIGHT_SOFT and DOWN move to the next entry.
        int[] pages = {9, 10, 11};
        for (int i = 0; i < pages.length; i++) {
            Game.press(Game.FIRE);
            assertEquals(pages[i], GameScreen.menuState);
            int first = GameScreen.scrollIndex;
            Game.press(Game.DOWN);
            assertEquals(first + 1, GameScreen.scrollIndex);
            Game.press(Game.RIGHT_SOFT, Game.DOWN);
        }
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, GameScreen.menuState);
    }

    @Test
    public void job08AboutScrollsByItself() {
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(4, GameScreen.menuState);
        // About, state 4, scrolls with no key: after 40 frames its offset must have grown.
        int start = ((Integer) Game.get("aboutScroll")).intValue();
        Game.frames(40);
        assertTrue(((Integer) Game.get("aboutScroll")).intValue() > start);
        Game.press(Game.RIGHT_SOFT);
    }

    @Test
    public void job09ScoresPagesTurn() {
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(32, GameScreen.menuState);
        // LEFT from the opening row wraps to 5, and two RIGHTs from 5 wrap again to 1.
        Game.press(Game.LEFT);
        assertEquals(5, ((Integer) Game.get("selectedRow")).intValue());
        Game.press(Game.RIGHT, Game.RIGHT);
        assertEquals(1, ((Integer) Game.get("selectedRow")).intValue());
        // Four UPs from Scores, item 5, bring the highlight to Play, item 1.
        Game.press(Game.RIGHT_SOFT, Game.UP, Game.UP, Game.UP, Game.UP);
        assertEquals(1, GameScreen.menuIndex);
    }

    @Test
    public void job11PlayMenuAndLocks() {
        Game.press(Game.FIRE);
        assertEquals(1, GameScreen.menuState);
        // Engineering, the second Play entry, is still locked and shows the alert state 17
        // instead.
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals("Engineering is locked under 23 levels", 17, GameScreen.menuState);
        Game.press(Game.RIGHT_SOFT, Game.DOWN, Game.FIRE, Game.FIRE);
        assertEquals("the smallest free mode is locked under 12 levels", 17, GameScreen.menuState);
        Game.press(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        assertEquals(1, GameScreen.menuState);
    }

    @Test
    public void job12And14ResearchLevelOneWonOpensNeighbours() {
        // Two UPs return to the research entry, whose FIRE opens level choice, state 20.
        Game.press(Game.UP, Game.UP, Game.FIRE);
        assertEquals(20, GameScreen.menuState);
        Game.tap(Game.FIRE);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        long end = System.currentTimeMillis() + 2000;
        while (GameMidlet.state == 3 && System.currentTimeMillis() < end) {
            // While state 3, the loading screen, lasts, capped at two seconds, this keeps sending
            // '0' through the emulator's display queue, so keys arriving mid-load must not derail
            // loading.
            display.keyPressed('0'); //keys through the event queue while the level loads
        }
        Game.waitFor("the level", () -> GameMidlet.state == 1);
        assertEquals(3, Board.pieces.length);
        assertFalse("no music in a level", SoundPlayer.isPlaying());
        // Finds the first row with no piece: an occupied cell moves on a row and sets x to -1 so
        // that x++ restarts the scan at column 0.
        int row = 0;
        for (int x = 0; x < Board.columns; x++) {
            if (Board.cells[row][x] != null) {
                row++;
                x = -1;
            }
        }
        for (int i = 0; i < 3; i++) {
            int[] crd = new int[2];
            Board.findCoords(Board.pieces[i], crd);
            // findCoords gives column then row, so the row goes first into carry; laying the three
            // pieces side by side at columns 2 to 4 in array order is expected to bond them all
            // and win.
            Game.carry(crd[1], crd[0], row, 2 + i);
        }
        Game.waitFor("the win screen", () -> GameScreen.menuState == 18 && GameMidlet.state == 0);
        // Winning turns the research entry [0][3][0] positive (job20 sees it negative after a
        // reset) and sets the total score to 1.
        assertTrue(GameScreen.gridConfig[0][3][0] > 0);
        assertEquals(1, GameScreen.totalScore);
        Game.press(Game.LEFT_SOFT);
        // Name entry, state -1, may come first; FIRE accepts the current name before screen 31.
        if (GameScreen.menuState == -1) {
            Game.press(Game.FIRE);
        }
        assertEquals(31, GameScreen.menuState);
        Game.press(Game.LEFT_SOFT);
        assertEquals(20, GameScreen.menuState);
        assertTrue("the menu music again", SoundPlayer.isPlaying());
        // RIGHT and FIRE on level choice start the neighbouring level, levelIndex 3.
        Game.press(Game.RIGHT, Game.FIRE);
        Game.waitFor("the neighbour level", () -> GameMidlet.state == 1);
        assertEquals(3, GameScreen.levelIndex);
    }

    @Test
    public void job15InGameMenuRestartAndMainMenuSaves() {
        int[] crd = new int[2];
        Board.findCoords(Board.pieces[0], crd);
        // Moves the first piece to row 8, or to row 0 if it already sits on row 8, in the same
        // column, so the board differs from its start.
        Game.carry(crd[1], crd[0], crd[1] == 8 ? 0 : 8, crd[0]);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, GameMidlet.state);
        assertEquals(8, GameScreen.menuState);
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(27, GameScreen.menuState);
        Game.press(Game.FIRE);
        assertEquals(1, GameMidlet.state);
        for (int i = 0; i < Board.pieces.length; i++) {
            // After the restart each piece i must stand again at startCoords pair 2i, 2i+1, read
            // as (row, column).
            assertEquals(Board.pieces[i], Board.cells[Board.startCoords[2 * i]][Board.startCoords[2 * i + 1]]);
        }
        // Two UPs reach the in-game menu's main menu entry; leaving that way saves the level and
        // sets fromSaved.
        Game.press(Game.RIGHT_SOFT, Game.UP, Game.UP, Game.FIRE);
        Game.waitFor("the main menu", () -> GameMidlet.state == 0 && GameScreen.menuState == 0);
        assertTrue(GameScreen.fromSaved);
    }

    @Test
    public void job16ContinueRestoresBoardAndClock() throws Exception {
        DataInputStream saved = SaveStore.load("GeneticaLP");
        // The level store's first int is the piece count, read before Continue replaces the board.
        int pieces = saved.readInt();
        Game.sleep(600);
        Game.press(Game.FIRE);
        assertEquals("24_Continue", ((String[]) Game.get("currentMenu"))[1]);
        Game.press(Game.FIRE);
        Game.waitFor("the saved level", () -> GameMidlet.state == 1);
        assertEquals(pieces, Board.pieces.length);
        // After the count comes one int left unchecked, then seven config ints per piece, then one
        // column, row pair per piece, compared in that order.
        saved.readInt();
        for (int i = 0; i < pieces; i++) {
            for (int j = 0; j < 7; j++) {
                assertEquals(saved.readInt(), Board.config[i][j]);
            }
        }
        int[] crd = new int[2];
        for (int i = 0; i < pieces; i++) {
            Board.findCoords(Board.pieces[i], crd);
            assertArrayEquals(new int[] {saved.readInt(), saved.readInt()}, crd);
        }
        assertEquals(3, GameScreen.levelIndex);
    }

    @Test
    public void job17InventOpensFreeMode() {
        Game.press(Game.RIGHT_SOFT);
        Game.select(3);
        Game.press(Game.FIRE);
        Game.select(5);
        // By multi-tap the digits spell Invent, the name job19 finds stored; entering it sets the
        // total score to 45.
        Game.press(Game.FIRE, '4', '4', '4', '6', '6', '8', '8', '8', '3', '3', '6', '6', '8', Game.FIRE);
        assertEquals(45, GameScreen.totalScore);
        Game.waitFor("the settings again", () -> GameScreen.menuState == 2 && GameScreen.previousState == 2);
        Game.toPlayMenuSaving();
        Game.select(4);
        Game.press(Game.FIRE, Game.FIRE);
        // Play item 4 with FIRE twice starts a free mode; a saved game makes state 12 ask first,
        // and LEFT_SOFT accepts, giving game mode 2 at level index 40.
        assertEquals("a saved game asks first", 12, GameScreen.menuState);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the free-mode level", () -> GameMidlet.state == 1);
        assertEquals(2, GameScreen.gameMode);
        assertEquals(40, GameScreen.levelIndex);
    }

    @Test
    public void job18EngineeringLevelAfterInvent() {
        Game.toPlayMenuSaving();
        Game.select(3);
        Game.press(Game.FIRE);
        // Engineering now opens its level list, state 21; FIRE picks a level and LEFT_SOFT accepts
        // the question, giving game mode 1 with seven pieces.
        assertEquals(21, GameScreen.menuState);
        Game.press(Game.FIRE, Game.LEFT_SOFT);
        Game.waitFor("the engineering level", () -> GameMidlet.state == 1);
        assertEquals(1, GameScreen.gameMode);
        assertEquals(7, Board.pieces.length);
    }

    @Test
    public void job19OptionsNameLevelsAndScoresAreStored() throws Exception {
        // Option store order: first-run flag, four option flags, language, fromSaved, firstEnter,
        // player name, 2x9x7 grid ints with k varying fastest although it is gridConfig's middle
        // index, then the total score.
        DataInputStream options = SaveStore.load("GeneticaS");
        assertFalse("firstRun", options.readBoolean());
        for (int i = 0; i < 4; i++) {
            assertEquals(GameScreen.optionFlags[i], options.readBoolean());
        }
        assertEquals("language", 0, options.readInt());
        assertTrue("fromSaved", options.readBoolean());
        assertEquals("firstEnter", GameScreen.firstEnter, options.readBoolean());
        assertEquals("Invent", options.readUTF());
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 9; j++) {
                for (int k = 0; k < 7; k++) {
                    assertEquals(GameScreen.gridConfig[i][k][j], options.readInt());
                }
            }
        }
        assertEquals(45, options.readInt());
        assertTrue("the best score of Water", SaveStore.load("GeneticaSCOr").readInt() > 0);
    }

    @Test
    public void job20ResetProgressAsksThenClears() throws Exception {
        Game.toPlayMenuSaving();
        Game.press(Game.RIGHT_SOFT);
        Game.select(2);
        Game.press(Game.FIRE);
        Game.select(6);
        Game.press(Game.FIRE);
        // Settings item 6 asks with state 14 before resetting, and LEFT_SOFT confirms.
        assertEquals(14, GameScreen.menuState);
        Game.press(Game.LEFT_SOFT);
        assertEquals(2, GameScreen.menuState);
        // The reset zeroes the score, clears fromSaved, turns the research entry negative and
        // deletes the level store, so loading it must throw.
        assertEquals(0, GameScreen.totalScore);
        assertFalse(GameScreen.fromSaved);
        assertTrue(GameScreen.gridConfig[0][3][0] < 0);
        try {
            SaveStore.load("GeneticaLP");
            fail("the saved game is kept");
        } catch (RecordStoreException e) {
        }
    }

    @Test
    public void job21ExitFromLevelSavesAndEnds() throws Exception {
        Game.press(Game.RIGHT_SOFT);
        Game.select(1);
        Game.press(Game.FIRE);
        Game.select(1);
        Game.press(Game.FIRE, Game.FIRE);
        Game.waitFor("a level", () -> GameMidlet.state == 1);
        // Six DOWNs in the in-game menu reach its exit entry, state 5.
        Game.press(Game.RIGHT_SOFT, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(5, GameScreen.menuState);
        // tap rather than press, so the checks run at once: state 2 must be set and the level
        // store already written with the piece count.
        Game.tap(Game.LEFT_SOFT);
        assertEquals(2, GameMidlet.state);
        assertEquals(Board.pieces.length, SaveStore.load("GeneticaLP").readInt());
    }
}
