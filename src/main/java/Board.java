/*
 * Holds the molecule puzzle as static state: a 9-row grid whose entries point to piece objects,
 * each wrapping a config row of atom letter, four bond counts, colour and flash phase. A level
 * comes from load (file rows with start cells) or from generate (a random molecule grown on the
 * grid, then scattered). Both end in start, which rebuilds the grid and the phase snapshot and
 * then calls refresh. handleKey moves the cursor and carries pieces; each drop calls
 * refresh(true), which marks pieces whose bonds all match and locks the board once every piece is
 * marked. paint draws the grid, pieces and timer each frame and calls GameMidlet.levelWon after
 * the win flash.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Игровое поле: молекула, разобранная на атомы.
 * Строка config фигуры: [0] буква атома (код символа), [1]..[4] число связей сверху, справа,
 * снизу и слева, [5] цвет атома 0xRRGGBB, [6] фаза анимации 0..5
 */
public final class Board {
    public static int columns = 8;
    /**
     * Each occupied entry is one of the pieces objects, and findCoords and handleKey locate pieces
     * by that object identity.
     */
    public static Cell[][] cells = new Cell[9][columns];  //[строка][столбец]
    /**
     * pieces[i] wraps config[i] itself rather than a copy, so marks and bonds of a piece belong to
     * the level's own rows.
     */
    public static Cell[] pieces;
    public static int[][] config;
    /**
     * Two ints per piece: piece i uses startCoords[2i] and startCoords[2i+1], e.g. piece 3 uses
     * entries 6 and 7.
     */
    public static int[] startCoords;   //строка и столбец начальной клетки каждой фигуры
    /**
     * Copy of config with a random flash phase in [6]; paint reads the phase only from
     * startPieces, so config[i][6] keeps its loaded value.
     */
    public static int[][] startConfig;
    public static Cell[] startPieces;
    public static int cursorX = 0, cursorY = 0;
    public static Cell selectedCell = null;   //фигура под курсором
    public static int selectedIndex = -1;     //переносимая фигура
    public static boolean dragging = false;
    public static long elapsedTime = 0;       //время игры, мс
    public static boolean locked = false;     //идёт анимация победы
    public static boolean levelReady = false;
    public static boolean exitRequested = false;
    public static int freeModeType = 0;
    /**
     * Index s matches config[s+1]: 0 up, 1 right, 2 down, 3 left, so the side facing s is (s+2)%4.
     */
    private static int[] stepX = {0, 1, 0, -1};   //соседи по сторонам config[1]..config[4]
    private static int[] stepY = {-1, 0, 1, 0};
    private static int cellSize = 14, left = 8, top = 14;
    /**
     * Frame at which the win was detected; paint ends the flash once more than 24 frames have
     * passed since it.
     */
    private static int winFrame = 0;
    //атомы свободного режима по числу связей 1..4
    private static int[] freeLetters = {'H', 'O', 'N', 'C'};
    private static int[] freeColors = {0xFFFFFF, 0xFF8080, 0x80A0FF, 0xB0B0B0};
    /**
     * Atom counts for freeModeType 0..3; generate indexes this table directly.
     */
    private static int[] freeSizes = {5, 8, 11, 15};

    /**
     * Уровень из файла: строки [буква, связи x4, цвет, строка, столбец]
     */
    public static void load(int[][] level) {
        config = new int[level.length][7];
        startCoords = new int[level.length << 1];
        for (int i = 0; i < level.length; i++) {
            // Entries 0..5 of a level row are the piece data, and entries 6 and 7 give its start
            // row and column.
            System.arraycopy(level[i], 0, config[i], 0, 6);
            startCoords[i << 1] = level[i][6];
            startCoords[(i << 1) + 1] = level[i][7];
        }
        start();
    }

    /**
     * Фигуры, их начальная копия и расстановка по startCoords на новом пустом поле
     */
    private static void start() {
        Random r = new Random();
        // The grid is rebuilt empty, so pieces from a previous level are gone before the new ones
        // are placed.
        cells = new Cell[9][columns];
        pieces = new Cell[config.length];
        startConfig = new int[config.length][7];
        startPieces = new Cell[config.length];
        for (int i = 0; i < config.length; i++) {
            System.arraycopy(config[i], 0, startConfig[i], 0, 7);
            // Phase 0..5 per piece; paint uses its parity, so pieces flash out of step.
            startConfig[i][6] = Math.abs(r.nextInt()) % 6;
            startPieces[i] = new Cell(startConfig[i]);
            pieces[i] = new Cell(config[i]);
            cells[startCoords[i << 1]][startCoords[(i << 1) + 1]] = pieces[i];
        }
        elapsedTime = 0;
        // afterMove false: marks are recomputed, but a position that is already complete does not
        // start the win animation.
        refresh(false);
    }

    /**
     * Свободный режим: случайная молекула, выращенная на поле, затем разбросанная
     */
    public static void generate() {
        Random r = new Random();
        int size = freeSizes[freeModeType];
        int[][] taken = new int[9][columns];
        int[] row = new int[size], column = new int[size], sum = new int[size];
        int[][] bonds = new int[size][4];
        // Growth starts from one atom at row 4, column columns/2; taken marks the cells the
        // molecule already uses.
        row[0] = 4;
        column[0] = columns / 2;
        taken[4][columns / 2] = 1;
        for (int n = 1; n < size;) {
            // Each try picks an existing atom a, a side s and a bond of 1 or 2. A try that leaves
            // the grid, hits a used cell or would give a more than 4 bonds is discarded without
            // advancing n.
            int a = Math.abs(r.nextInt()) % n;
            int s = Math.abs(r.nextInt()) % 4;
            int b = 1 + Math.abs(r.nextInt()) % 2;
            int y = row[a] + stepY[s], x = column[a] + stepX[s];
            if (y < 0 || y > 8 || x < 0 || x >= columns || taken[y][x] != 0 || sum[a] + b > 4) {
                continue;
            }
            taken[y][x] = 1;
            row[n] = y;
            column[n] = x;
            // The bond is stored on both ends, e.g. s=1 (right) on a and side 3 (left) on the new
            // atom, so refresh finds matching counts.
            bonds[a][s] = b;
            bonds[n][(s + 2) % 4] = b;
            sum[a] += b;
            // A new atom starts with exactly this bond, so every sum stays in 1..4 and indexes
            // freeLetters and freeColors.
            sum[n] = b;
            n++;
        }
        config = new int[size][7];
        startCoords = new int[size << 1];
        for (int i = 0; i < size; i++) {
            config[i][0] = freeLetters[sum[i] - 1];
            System.arraycopy(bonds[i], 0, config[i], 1, 4);
            config[i][5] = freeColors[sum[i] - 1];
        }
        do {
            // Cells are numbered 0..9*columns-1; with 8 columns k=27 gives row 3, column 3.
            boolean[] used = new boolean[9 * columns];
            for (int i = 0; i < size; i++) {
                int k;
                do {
                    k = Math.abs(r.nextInt()) % used.length;
                } while (used[k]);
                used[k] = true;
                startCoords[i << 1] = k / columns;
                startCoords[(i << 1) + 1] = k % columns;
            }
            start();
        } while (solved());
    }

    /**
     * Отмечает фигуры, у которых каждая связь встречает связь той же кратности у соседа;
     * afterMove - после хода игрока: когда отмечены все, уровень пройден
     */
    public static void refresh(boolean afterMove) {
        // Each piece is assumed connected, then unmarked by any side with a non-zero bond count
        // that points off the grid, at an empty cell, or at a neighbour with a different count on
        // its facing side. Sides without bonds are not checked, so atoms may touch freely.
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < columns; x++) {
                Cell p = cells[y][x];
                if (p == null) {
                    continue;
                }
                p.marked = true;
                for (int s = 0; s < 4; s++) {
                    int ny = y + stepY[s], nx = x + stepX[s];
                    if (p.config[s + 1] != 0 && (ny < 0 || ny > 8 || nx < 0 || nx >= columns
                            || cells[ny][nx] == null || cells[ny][nx].config[(s + 2) % 4 + 1] != p.config[s + 1])) {
                        p.marked = false;
                    }
                }
            }
        }
        // Only a player's drop can start the win; locked then blocks keys until paint finishes the
        // flash.
        if (afterMove && solved()) {
            locked = true;
            winFrame = GameMidlet.frameCounter;
        }
    }

    private static boolean solved() {
        for (int i = 0; i < pieces.length; i++) {
            if (!pieces[i].marked) {
                return false;
            }
        }
        return true;
    }

    /**
     * Searches by identity and writes x to crd[0] and y to crd[1]; if the cell is not on the grid,
     * crd keeps its old values.
     */
    public static void findCoords(Cell cell, int[] crd) {
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < columns; x++) {
                if (cells[y][x] == cell) {
                    crd[0] = x;
                    crd[1] = y;
                    return;
                }
            }
        }
    }

    /**
     * Курсор: стрелки и 2 4 6 8; огонь берёт фигуру и ставит её на свободную клетку
     */
    public static void handleKey(int m) {
        if (locked || !levelReady) {
            return;
        }
        // Codes -1..-4 and digits 2, 8, 4, 6 move the cursor one cell and stop at the grid edges.
        if ((m == -1 || m == '2') && cursorY > 0) {
            cursorY--;
        } else if ((m == -2 || m == '8') && cursorY < 8) {
            cursorY++;
        } else if ((m == -3 || m == '4') && cursorX > 0) {
            cursorX--;
        } else if ((m == -4 || m == '6') && cursorX < columns - 1) {
            cursorX++;
        } else if (m == -5 || m == '5') {
            Cell c = cells[cursorY][cursorX];
            if (!dragging && c != null) {
                // The piece under the cursor is found by identity in pieces; it stays in its grid
                // cell while carried.
                for (selectedIndex = 0; pieces[selectedIndex] != c; selectedIndex++) {
                }
                dragging = true;
            } else if (dragging && (c == null || c == pieces[selectedIndex])) {
                int[] crd = new int[2];
                findCoords(pieces[selectedIndex], crd);
                cells[crd[1]][crd[0]] = null;
                cells[cursorY][cursorX] = pieces[selectedIndex];
                dragging = false;
                selectedIndex = -1;
                refresh(true);
            }
        }
        selectedCell = cells[cursorY][cursorX];
    }

    public static void paint(Graphics g) {
        if (!levelReady) {
            return;
        }
        g.setColor(0xEDF6F8);
        g.fillRect(left, top, columns * cellSize, 9 * cellSize);
        g.setColor(0xC8DCE6);
        for (int x = 0; x <= columns; x++) {
            g.drawLine(left + x * cellSize, top, left + x * cellSize, top + 9 * cellSize);
        }
        for (int y = 0; y <= 9; y++) {
            g.drawLine(left, top + y * cellSize, left + columns * cellSize, top + y * cellSize);
        }
        int[] crd = new int[2];
        for (int i = 0; i < pieces.length; i++) {
            // The carried piece is drawn at the cursor, although its grid cell still holds it
            // until the drop.
            if (dragging && i == selectedIndex) {
                crd[0] = cursorX;
                crd[1] = cursorY;
            } else {
                findCoords(pieces[i], crd);
            }
            //при победе атомы мигают, каждый со своей фазой
            boolean flash = locked && (GameMidlet.frameCounter / 2 + startPieces[i].config[6]) % 2 == 0;
            drawPiece(g, pieces[i], left + crd[0] * cellSize, top + crd[1] * cellSize, flash);
        }
        if (!locked) {
            g.setColor(dragging ? 0xD04010 : 0x1E3C5A);
            g.drawRect(left + cursorX * cellSize, top + cursorY * cellSize, cellSize, cellSize);
            g.drawRect(left + cursorX * cellSize + 1, top + cursorY * cellSize + 1, cellSize - 2, cellSize - 2);
        } else if (GameMidlet.frameCounter - winFrame > 24) {
            locked = false;
            GameMidlet.levelWon();
        }
        // Shown as m:ss, e.g. 75400 ms gives s=75 and 1:15, while 65 s gives 1:05.
        long s = elapsedTime / 1000;
        TextRenderer.drawCentered(0, s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60, g, 0, 1);
    }

    /**
     * Атом - круг с буквой, связи - линии к сторонам клетки; отмеченные атомы зелёные
     */
    private static void drawPiece(Graphics g, Cell p, int x, int y, boolean flash) {
        int cx = x + cellSize / 2, cy = y + cellSize / 2;
        g.setColor(0x1E3C5A);
        for (int s = 0; s < 4; s++) {
            for (int k = 0; k < p.config[s + 1]; k++) {
                // Bond lines are 2 pixels apart around the centre: 2 bonds at d=-1 and 1, 3 bonds
                // at -2, 0 and 2, each running from the centre to the middle of the cell side.
                int d = 2 * k - (p.config[s + 1] - 1);
                if (stepX[s] == 0) {
                    g.drawLine(cx + d, cy, cx + d, cy + stepY[s] * cellSize / 2);
                } else {
                    g.drawLine(cx, cy + d, cx + stepX[s] * cellSize / 2, cy + d);
                }
            }
        }
        // Flash white overrides the marked green, which overrides the atom's own colour.
        g.setColor(flash ? 0xFFFFFF : p.marked ? 0x40C040 : p.config[5]);
        g.fillArc(cx - 5, cy - 5, 11, 11, 0, 360);
        g.setColor(0x1E3C5A);
        g.drawArc(cx - 5, cy - 5, 11, 11, 0, 360);
        char c = (char) p.config[0];
        // The char is first measured with draw false, then drawn centred on cx.
        TextRenderer.drawChar(g, c, cx - TextRenderer.drawChar(g, c, 0, 0, 2, false) / 2, cy - TextRenderer.smallHeight / 2, 2, true);
    }
}
