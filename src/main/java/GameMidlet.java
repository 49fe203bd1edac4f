/*
 * Runs the game on one worker thread that draws every frame into a 128x160 off-screen image, which
 * the full-screen Screen canvas copies to the display. After a loading sequence with a progress
 * bar, the loop dispatches on state: menu, running level, stepwise level loading (3) and stepwise
 * closing (4), one step per frame. Frame drawing and key handling both synchronize on the midlet,
 * so a key never changes Board or GameScreen in the middle of a frame. A won level goes through
 * levelWon to the closing steps and back to the menu, and state 2 ends the loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Запуск игры: загрузка с индикатором, затем цикл кадров по состоянию state
 */
public class GameMidlet extends MIDlet implements Runnable {
    public static int state = 0;        //0 - меню, 1 - игра, 2 - выход, 3 - загрузка уровня, 4 - закрытие уровня
    public static int loadStep = 0;     //шаг загрузки/закрытия уровня
    public static int frameCounter = 0; //счётчик кадров
    public static boolean returnToMenu = false;
    public static Canvas canvas;
    public static Display display;
    private static GameScreen screen;
    private static Image frame;         //кадр рисуется в буфер, canvas его выводит
    private Thread thread;

    protected void startApp() {
        // startApp also runs on resume after pauseApp; an existing thread means everything is
        // already set up.
        if (thread != null) {
            return;
        }
        frame = Image.createImage(128, 160);
        display = Display.getDisplay(this);
        canvas = new Screen();
        canvas.setFullScreenMode(true);
        display.setCurrent(canvas);
        screen = new GameScreen(this);
        thread = new Thread(this);
        thread.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        state = 2;      //цикл кадров завершается
        thread = null;  //уничтожение уже идёт, повторно не сообщается
        if (GameScreen.soundPlayer != null) {
            GameScreen.soundPlayer.stop();
        }
    }

    public void run() {
        Graphics g = frame.getGraphics();
        // Six loading stages fill the bar to 6/8, the level files give 7/8 and the sound player
        // 8/8.
        for (int stage = 1; stage <= 6; stage++) {
            screen.loadStage(stage);
            drawProgress(g, stage, 8, true);
        }
        GameScreen.loadLevelConfigs();
        drawProgress(g, 7, 8, true);
        GameScreen.soundPlayer = new SoundPlayer();
        drawProgress(g, 8, 8, true);
        while (state != 2) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                // The clip is reset each frame because drawing code such as the marquee narrows
                // it.
                g.setClip(0, 0, 128, 160);
                nextFrame(g);
            }
            canvas.repaint();
            canvas.serviceRepaints();
            // Frames aim at 50 ms: a frame that took 20 ms sleeps 30 ms, and a slow frame still
            // sleeps at least 5 ms.
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
            if (state == 1 && !Board.locked) {
                // Game time counts the whole frame including the sleep, only while a level runs
                // and not during the win flash.
                Board.elapsedTime += System.currentTimeMillis() - start;
            }
        }
        // Reached when state 2 was set by the game itself; after destroyApp thread is null and
        // this is skipped.
        if (thread != null) {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    /**
     * show - вывести сразу; в кадре (под блокировкой клавиш) кадр выводит цикл
     */
    private void drawProgress(Graphics g, int step, int steps, boolean show) {
        g.setColor(0x1E3C5A);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xEDF6F8);
        g.drawRect(13, 76, 101, 7);
        // Inner width is 98 pixels scaled by step/steps, e.g. step 3 of 8 gives 36.
        g.fillRect(15, 78, 98 * step / steps, 4);
        if (show) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    private void nextFrame(Graphics g) {
        frameCounter++;
        switch (state) {
            case 0:
                screen.paint(g);
                break;
            case 1:
                screen.drawBackground(g, false, true);
                Board.paint(g);
                screen.drawSoftkeys(g, 3, 1);
                break;
            case 3:
                loadLevel();
                // loadStep is already advanced, so after the first step the bar shows 1/3.
                drawProgress(g, loadStep, 3, false);
                break;
            case 4:
                closeLevel();
                drawProgress(g, loadStep, 3, false);
                break;
            default:
        }
    }

    /**
     * Загрузка уровня по шагам: новый уровень или сохранённая игра
     */
    private void loadLevel() {
        // Each call runs one step and advances loadStep, so a level loads over three frames;
        // loadStep must be 0 when state becomes 3.
        switch (loadStep++) {
            case 0:
                GameScreen.soundPlayer.stop(); //в уровне музыка не играет
                GameScreen.unloadImages();
                break;
            case 1:
                if (GameScreen.fromSaved) {
                    // A saved game starts from an empty grid with the saved mode and map position,
                    // then marks are recomputed without starting the win animation.
                    Board.cells = new Cell[9][Board.columns];
                    GameScreen.gameMode = GameScreen.savedMode;
                    GameScreen.cursorX = GameScreen.savedCursorX;
                    GameScreen.cursorY = GameScreen.savedCursorY;
                    GameScreen.startPos = GameScreen.savedStartPos;
                    GameScreen.loadGame();
                    Board.refresh(false);
                } else {
                    if (GameScreen.gameMode == 2) {
                        Board.generate();
                    } else {
                        // Mode 2 builds a random molecule, mode 0 takes research levels and any
                        // other mode engineering ones; levelIndex counts from 1.
                        int[][][] levels = GameScreen.gameMode == 0 ? GameScreen.researchCfg : GameScreen.engineeringCfg;
                        Board.load(levels[GameScreen.levelIndex - 1]);
                    }
                    // The mode and map cursor of a new level are stored so that restoring a saved
                    // game returns to them.
                    GameScreen.savedMode = GameScreen.gameMode;
                    GameScreen.savedCursorX = GameScreen.cursorX;
                    GameScreen.savedCursorY = GameScreen.cursorY;
                    GameScreen.savedStartPos = GameScreen.startPos;
                }
                break;
            default:
                int[] crd = new int[2];
                // The cursor starts on the first piece, so the level needs at least one piece
                // here.
                Board.findCoords(Board.pieces[0], crd);
                Board.cursorX = crd[0];
                Board.cursorY = crd[1];
                Board.selectedCell = Board.pieces[0];
                Board.selectedIndex = -1;
                Board.dragging = false;
                Board.levelReady = true;
                GameScreen.inGame = true;
                GameScreen.menuState = 8;
                GameScreen.previousState = 8;
                state = 1;
        }
    }

    /**
     * Закрытие уровня: сохранение игры при выходе в меню, затем изображения меню
     */
    private void closeLevel() {
        // Same stepping as loadLevel: save if the player asked to exit, load menu images, then
        // switch to the menu.
        switch (loadStep++) {
            case 0:
                if (Board.exitRequested) {
                    GameScreen.saveGame();
                    GameScreen.saveOptions();
                    Board.exitRequested = false;
                }
                break;
            case 1:
                GameScreen.loadImages();
                break;
            default:
                returnToMenu = false;
                state = 0;
        }
    }

    /**
     * Победа: уровень отмечается на карте, открывает соседей и режимы
     */
    public static void levelWon() {
        int mode = GameScreen.gameMode;
        if (mode < 2) {
            // Negative map values mark levels not yet won; flipping the sign marks the level and
            // adds to totalScore only once, so replaying a won level leaves the score unchanged.
            // The map column is cursorX offset by startPos.
            int[] row = GameScreen.gridConfig[mode][GameScreen.cursorY];
            int column = GameScreen.cursorX + GameScreen.startPos;
            if (row[column] < 0) {
                row[column] = -row[column];
                GameScreen.totalScore++;
            }
            if (mode == 1) {
                GameScreen.firstEnter = false;
            }
        }
        GameScreen.fromSaved = false;
        if (GameScreen.optionFlags[2]) {
            display.vibrate(400);
        }
        GameScreen.saveOptions();
        GameScreen.soundPending = true;
        GameScreen.menuState = 18;
        GameScreen.previousState = 18;
        GameScreen.inGame = false;
        // Reset so closeLevel starts at its first step.
        loadStep = 0;
        state = 4;
    }

    /**
     * Полноэкранный canvas: выводит кадр и передаёт клавиши игре
     */
    class Screen extends Canvas {
        protected void paint(Graphics g) {
            g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        protected void keyPressed(int keyCode) {
            synchronized (GameMidlet.this) {
                // During a level codes -7 and 1000 go to GameScreen and every other key to Board;
                // in the menu all keys go to GameScreen.
                if (state == 1 && keyCode != -7 && keyCode != 1000) {
                    Board.handleKey(keyCode);
                } else if (state == 0 || state == 1) {
                    screen.handleKey(keyCode);
                }
            }
        }

        protected void hideNotify() {
            if (state == 1) {
                // Hiding the canvas during a level sends code 1000, which keyPressed routes to
                // GameScreen.
                keyPressed(1000);
            }
        }
    }
}
