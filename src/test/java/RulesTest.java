/*
 * Checks the rules under GameTest's screens by setting Board and GameScreen statics directly on
 * the same running game: bond marking and the win lock, the level files, the save stores and the
 * text tables. Helpers build Cells with given bond counts and place them on a fresh grid, and a
 * brute-force search checks that the pieces of each level can form one molecule that fits the
 * board. The After method clears Board.locked, which a won board sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStoreException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: the board's marking and win, the level files, saving, the texts.
 */
public class RulesTest {

    @BeforeClass
    public static void startGame() {
        // Game.start does nothing when the game already runs, so only loading is awaited, not a
        // particular menu.
        Game.start();
        Game.waitFor("the loaded game", () -> GameScreen.soundPlayer != null);
    }

    @After
    public void unlockBoard() {
        Board.locked = false;
    }

    private static Cell piece(int up, int right, int down, int left) {
        // Seven config ints: a type code, bond counts up, right, down and left, then two zeros;
        // the search below reads sides by the same indexes 1 to 4.
        return new Cell(new int[] {'C', up, right, down, left, 0, 0});
    }

    /** A fresh board with the given pieces at the given (row, column) pairs. */
    private static void board(Cell[] pieces, int... rowColumn) {
        // Replaces the whole grid and piece list; rowColumn holds one (row, column) pair per
        // piece, in piece order.
        Board.cells = new Cell[9][Board.columns];
        Board.pieces = pieces;
        for (int i = 0; i < pieces.length; i++) {
            Board.cells[rowColumn[2 * i]][rowColumn[2 * i + 1]] = pieces[i];
        }
    }

    @Test
    public void markingNeedsAPartnerWithTheSameCountOnTheBoard() {
        Cell joined = piece(0, 2, 0, 0), partner = piece(0, 0, 0, 2);
        Cell single = piece(0, 1, 0, 0), doubled = piece(0, 0, 0, 2);
        Cell alone = piece(0, 0, 1, 0), atEdge = piece(0, 1, 0, 0);
        // joined (0,0) and partner (0,1) meet with 2 and 2; single and doubled meet with 1 against
        // 2; alone's down bond faces an empty cell; atEdge's right bond at column 7 points past
        // the last column.
        board(new Cell[] {joined, partner, single, doubled, alone, atEdge}, 0, 0, 0, 1, 2, 0, 2, 1, 4, 4, 6, 7);
        Board.refresh(false);
        assertTrue(joined.marked && partner.marked);
        assertFalse("a partner with another count", single.marked || doubled.marked);
        assertFalse("a bond with no partner", alone.marked);
        assertFalse("a bond off the board's edge", atEdge.marked);
    }

    @Test
    public void theLevelIsWonOnlyWhenEveryPieceIsMarked() {
        Cell left = piece(0, 1, 0, 0), right = piece(0, 0, 0, 1), loose = piece(1, 0, 0, 0);
        // The pair bonds, but loose's up bond faces an empty (5,2), so refresh(true) must not
        // lock; once loose is gone, refresh(true) locks and refresh(false) does not.
        board(new Cell[] {left, right, loose}, 3, 3, 3, 4, 6, 2);
        Board.refresh(true);
        assertFalse(Board.locked);
        board(new Cell[] {left, right}, 3, 3, 3, 4);
        Board.refresh(false);
        assertFalse("refresh(false) only marks", Board.locked);
        Board.refresh(true);
        assertTrue(Board.locked);
    }

    @Test
    public void findCoordsGivesColumnThenRow() {
        Cell a = piece(0, 0, 0, 0);
        // A piece at row 7, column 5 comes back as {5, 7}.
        board(new Cell[] {a}, 7, 5);
        int[] crd = new int[2];
        Board.findCoords(a, crd);
        assertEquals(5, crd[0]);
        assertEquals(7, crd[1]);
    }

    @Test
    public void everyLevelIsReadWholeSolvableAndNotSolvedAtItsStart() {
        int[][][][] files = {GameScreen.researchCfg, GameScreen.engineeringCfg};
        for (int f = 0; f < 2; f++) {
            int last = 0;
            for (int n = 0; n < files[f].length; n++) {
                int[][] level = files[f][n];
                String name = (f == 0 ? "research " : "engineering ") + (n + 1);
                // Piece counts never shrink from one level to the next, and every level row has
                // eight ints.
                assertTrue(name + " grows", level.length >= last);
                last = level.length;
                for (int i = 0; i < level.length; i++) {
                    assertEquals(name, 8, level[i].length);
                }
                // Each level loads into an empty grid, must be solvable from its config and must
                // not count as won once laid out.
                Board.cells = new Cell[9][Board.columns];
                Board.load(level);
                assertTrue(name + " is solvable", solvable(Board.config));
                assertFalse(name + " starts solved", allMarked());
            }
        }
    }

    @Test
    public void everyFreeModeKindBuildsALargerSolvableMolecule() {
        int last = 0;
        for (int kind = 0; kind < 4; kind++) {
            Board.freeModeType = kind;
            Board.generate();
            // Each of the four free-mode kinds must build strictly more pieces than the previous
            // kind.
            assertTrue(Board.pieces.length > last);
            last = Board.pieces.length;
            assertTrue(solvable(Board.config));
            assertFalse(allMarked());
        }
    }

    @Test
    public void saveGameThenLoadGameGivesTheSameBoard() {
        Board.cells = new Cell[9][Board.columns];
        Board.load(GameScreen.researchCfg[9]);
        Board.elapsedTime = 83000;
        int[][] where = new int[Board.pieces.length][2];
        for (int i = 0; i < where.length; i++) {
            Board.findCoords(Board.pieces[i], where[i]);
        }
        GameScreen.saveGame();
        // Grid and clock are wiped before loading, so every value checked after it must come from
        // the store.
        Board.cells = new Cell[9][Board.columns];
        Board.elapsedTime = 0;
        GameScreen.loadGame();
        assertEquals(83000, Board.elapsedTime);
        assertEquals(where.length, Board.pieces.length);
        for (int i = 0; i < where.length; i++) {
            int[] crd = new int[2];
            Board.findCoords(Board.pieces[i], crd);
            assertEquals(where[i][0], crd[0]);
            assertEquals(where[i][1], crd[1]);
            // Matching up-bond counts show that each restored piece keeps its index in the piece
            // list.
            assertEquals(Board.startConfig[i][1], Board.config[i][1]);
        }
    }

    @Test
    public void saveStoreLoadsWhatWasSavedAndThrowsForAMissingStore() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // readInt takes the four bytes big-endian, giving 42; saving the same store twice must
        // leave one readable copy, and after deleteStore a load must throw.
        bytes.write(new byte[] {0, 0, 0, 42});
        SaveStore.save("RulesTest", bytes);
        SaveStore.save("RulesTest", bytes);
        assertEquals(42, SaveStore.load("RulesTest").readInt());
        SaveStore.deleteStore("RulesTest");
        try {
            SaveStore.load("RulesTest");
            fail("a deleted store loads");
        } catch (RecordStoreException e) {
        }
    }

    @Test
    public void wrapTextKeepsTheWordsAndFitsTheWidth() {
        String text = "Every level is a molecule taken apart into atoms";
        String[] lines = TextRenderer.wrapText(text, 2, 60);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Each line must fit 60 pixels in font 2, and joining lines with single spaces must
            // give the text back, so no word is split or dropped.
            assertTrue(lines[i], TextRenderer.textWidth(lines[i], 2) <= 60);
            joined.append(i > 0 ? " " : "").append(lines[i]);
        }
        assertEquals(text, joined.toString());
        // A single word stays one line even at a width of 10.
        assertEquals(1, TextRenderer.wrapText("Formaldehyde", 0, 10).length);
    }

    @Test
    public void everyLanguageHasEverySectionWithItsLines() throws Exception {
        Object screen = screen();
        // loadMenuText is private and reads the static language, so each of the five languages is
        // set by reflection and loaded in turn.
        Method load = GameScreen.class.getDeclaredMethod("loadMenuText");
        load.setAccessible(true);
        java.lang.reflect.Field language = GameScreen.class.getDeclaredField("language");
        language.setAccessible(true);
        // Each main menu text starts with the state it opens and an underscore: items 1 to 6 lead
        // to states 25, 2, 3, 4, 32 and 5.
        int[] mainStates = {25, 2, 3, 4, 32, 5};
        try {
            for (int n = 0; n < 5; n++) {
                language.setInt(null, n);
                load.invoke(screen);
                String[][] menuTexts = (String[][]) Game.get("menuTexts");
                assertEquals(7, menuTexts[0].length);
                for (int i = 1; i < 7; i++) {
                    assertTrue(menuTexts[0][i], menuTexts[0][i].startsWith(mainStates[i - 1] + "_"));
                }
                assertTrue(menuTexts[1][1].startsWith("24_") && menuTexts[1][4].startsWith("13_"));
                assertEquals(7, menuTexts[2].length);
                assertEquals(4, menuTexts[5].length);
                assertEquals(2, ((String[]) Game.get("onOffTexts")).length);
                assertEquals(5, ((String[]) Game.get("languageNames")).length);
                String[] inGame = (String[]) Game.get("inGameItems");
                assertEquals(8, inGame.length);
                assertTrue(inGame[2].startsWith("26_") && inGame[6].startsWith("0_"));
                assertEquals(4, ((String[]) Game.get("helpItems")).length);
                assertEquals(10, ((String[]) Game.get("howToTexts")).length);
                String[] controls = (String[]) Game.get("controlTexts");
                assertTrue(controls.length > 6);
                for (int i = 1; i < controls.length; i++) {
                    // Each control line after the first either starts with '_' or has a colon
                    // after its first character.
                    assertTrue(controls[i], controls[i].charAt(0) == '_' || controls[i].indexOf(':') > 0);
                }
                String[][] names = (String[][]) Game.get("atomNames");
                assertEquals(24, names[0].length);
                assertEquals(18, names[1].length);
                String[][] descriptions = (String[][]) Game.get("levelDescriptions");
                assertEquals(23, descriptions[0].length);
                assertEquals(17, descriptions[1].length);
                String[] start = (String[]) Game.get("startTexts");
                assertEquals(5, start.length);
                // Only language 2 must have start texts 2 and 3 of at least 14 and 20 characters;
                // for other languages the || makes the check pass.
                assertTrue("the cuts of drawStartInfo", start[2].length() >= 14 && start[3].length() >= 20 || n != 2);
                assertEquals(5, ((String[]) Game.get("freeModeItems")).length);
                assertEquals(7, ((String[]) Game.get("alertTexts")).length);
                assertEquals(3, ((String[]) Game.get("enterNameTexts")).length);
                assertEquals(9, ((String[]) Game.get("scoreTexts")).length);
            }
        } finally {
            // Restores language 0 and its texts even when a check fails, so tests that compare
            // English titles still find them.
            language.setInt(null, 0);
            load.invoke(screen);
        }
    }

    private static Object screen() throws Exception {
        java.lang.reflect.Field f = GameMidlet.class.getDeclaredField("screen");
        f.setAccessible(true);
        return f.get(null);
    }

    private static boolean allMarked() {
        // An empty piece list counts as all marked.
        for (int i = 0; i < Board.pieces.length; i++) {
            if (!Board.pieces[i].marked) {
                return false;
            }
        }
        return true;
    }

    /**
     * Steps up, right, down and left; direction s pairs with bond column s + 1.
     */
    private static final int[] DY = {-1, 0, 1, 0}, DX = {0, 1, 0, -1};

    /** Whether the pieces can be laid out on the 9x8 board with every bond met: a search. */
    private static boolean solvable(int[][] config) {
        // A 40x40 grid holds piece index plus one, 0 for empty; piece 0 starts at the centre, and
        // the scans cover only rows and columns 1 to 38, so reads at one step away stay inside the
        // array.
        int[][] at = new int[40][40];
        boolean[] used = new boolean[config.length];
        at[20][20] = 1;
        used[0] = true;
        return search(config, at, used, 1);
    }

    private static boolean search(int[][] config, int[][] at, boolean[] used, int placed) {
        if (placed == config.length) {
            // Once every piece is placed, fits checks that no bond is left open and the layout
            // fits the board.
            return fits(config, at);
        }
        for (int y = 1; y < 39; y++) {
            for (int x = 1; x < 39; x++) {
                if (at[y][x] == 0) {
                    continue;
                }
                for (int s = 0; s < 4; s++) {
                    int ny = y + DY[s], nx = x + DX[s];
                    // Skips sides without a bond and sides whose cell is taken; the first open
                    // bond in scan order is the one filled next.
                    if (config[at[y][x] - 1][s + 1] == 0 || at[ny][nx] != 0) {
                        continue;
                    }
                    // Any solution must fill this cell, so trying every unused piece here and then
                    // returning false keeps the search complete; if no open bond remains before
                    // all pieces are placed, the loops end and it fails, so the pieces must form
                    // one connected molecule.
                    for (int q = 0; q < config.length; q++) {
                        if (!used[q] && !triedBefore(config, used, q) && fitsAt(config, at, q, ny, nx)) {
                            used[q] = true;
                            at[ny][nx] = q + 1;
                            if (search(config, at, used, placed + 1)) {
                                return true;
                            }
                            // Undoes the placement before the next candidate is tried.
                            used[q] = false;
                            at[ny][nx] = 0;
                        }
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Skips q when an earlier unused piece has the same four bonds, since it would lead to the
     * same layouts: of two unused pieces with bonds 1,0,0,0 only the first is tried.
     */
    private static boolean triedBefore(int[][] config, boolean[] used, int q) {
        for (int p = 0; p < q; p++) {
            if (!used[p] && config[p][1] == config[q][1] && config[p][2] == config[q][2]
                    && config[p][3] == config[q][3] && config[p][4] == config[q][4]) {
                return true;
            }
        }
        return false;
    }

    private static boolean fitsAt(int[][] config, int[][] at, int q, int y, int x) {
        for (int s = 0; s < 4; s++) {
            int other = at[y + DY[s]][x + DX[s]];
            // Side s of q must equal each neighbour's opposite side, zeros included: for s = 1,
            // right, the neighbour's column (3 % 4) + 1 = 4, its left bond, is compared.
            if (other != 0 && config[other - 1][(s + 2) % 4 + 1] != config[q][s + 1]) {
                return false;
            }
        }
        return true;
    }

    /** Every bond met, and the layout as small as the board. */
    private static boolean fits(int[][] config, int[][] at) {
        // Bounds start inverted, so the first piece found sets all four.
        int top = 40, bottom = 0, left = 40, right = 0;
        for (int y = 1; y < 39; y++) {
            for (int x = 1; x < 39; x++) {
                if (at[y][x] != 0) {
                    for (int s = 0; s < 4; s++) {
                        if (config[at[y][x] - 1][s + 1] != 0 && at[y + DY[s]][x + DX[s]] == 0) {
                            return false;
                        }
                    }
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        // The span must be under 9 rows and under Board.columns columns: rows 20 to 28 differ by 8
        // and fit.
        return bottom - top < 9 && right - left < Board.columns;
    }
}
