/*
 * Draws text with four system fonts created in init, which must run before any other method; face
 * 0..3 indexes both the fonts and their colours. Most strings are centred on the 128-pixel screen
 * width after label strips a leading number-and-underscore prefix used by menu items. It also
 * measures and draws single characters, word-wraps text, scrolls one marquee whose position is
 * shared static state, and blinks one character of a name being edited.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Вывод текста шрифтами MIDP: 0 - крупный, 1 - средний, 2 - мелкий, keyFont - клавиши
 */
public final class TextRenderer {
    /**
     * Filled by init; textHeight starts equal to smallHeight.
     */
    public static int smallHeight, mediumHeight, largeHeight, textHeight;
    public static int keyFont = 3;
    private static Font[] fonts;
    private static int[] colors = {0x1E3C5A, 0x1E3C5A, 0x333333, 0x0060C0}; //цвета начертаний
    private static int shadowColor = 0xC0D8E0;
    private static int highlightColor = 0xD04010;
    private static int marqueeX = 0;     //сдвиг бегущей строки
    private static int marqueeTick = 0;

    public static void init() {
        fonts = new Font[4];
        fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[3] = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        largeHeight = fonts[0].getHeight();
        mediumHeight = fonts[1].getHeight();
        smallHeight = fonts[2].getHeight();
        textHeight = smallHeight;
    }

    public static int fontHeight(int face) {
        return fonts[face].getHeight();
    }

    /**
     * Убирает префикс "N_" пункта меню (номер состояния для parseLeadingInt)
     */
    private static String label(String s) {
        // Only an all-digit prefix before the first '_' is removed: 12_Play becomes Play, while
        // a_b, _x and text without '_' stay unchanged.
        int k = s.indexOf('_');
        for (int i = 0; i < k; i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return s;
            }
        }
        return k > 0 ? s.substring(k + 1) : s;
    }

    public static int textWidth(String s, int face) {
        return fonts[face].stringWidth(label(s));
    }

    /**
     * Ширина строки; shadow - с тенью в 1 пиксель, как у пунктов меню
     */
    public static int stringWidth(String s, int face, boolean shadow) {
        return textWidth(s, face) + (shadow ? 1 : 0);
    }

    private static void draw(Graphics g, String s, int x, int y, int face, int color) {
        g.setFont(fonts[face]);
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Строка по центру экрана шириной 128, сдвинутая на x; shadow - пункт меню с тенью
     */
    public static void drawString(String s, Graphics g, int x, int y, int face, boolean shadow) {
        String text = label(s);
        // Centred on a 128-pixel width shifted by x; the shadow is drawn first, one pixel right
        // and down, so the text covers it.
        int left = x + (128 - fonts[face].stringWidth(text)) / 2;
        if (shadow) {
            draw(g, text, left + 1, y + 1, face, shadowColor);
        }
        draw(g, text, left, y, face, colors[face]);
    }

    public static void drawCentered(int offset, String s, Graphics g, int y, int face) {
        drawString(s, g, offset, y, face, false);
    }

    public static void drawHighlighted(int offset, String s, Graphics g, int y, int face) {
        String text = label(s);
        draw(g, text, offset + (128 - fonts[face].stringWidth(text)) / 2, y, face, highlightColor);
    }

    /**
     * Left-aligned and without label stripping.
     */
    public static void drawText(String s, Graphics g, int x, int y, int face) {
        draw(g, s, x, y, face, colors[face]);
    }

    /**
     * Рисует символ (draw = false - только измеряет), возвращает его ширину
     */
    public static int drawChar(Graphics g, char c, int x, int y, int face, boolean draw) {
        if (draw) {
            g.setFont(fonts[face]);
            g.setColor(colors[face]);
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
        }
        // The width is returned whether or not the char is drawn, so callers can measure with draw
        // false.
        return fonts[face].charWidth(c);
    }

    /**
     * Разбивает текст на строки, которые помещаются в width шрифтом face
     */
    public static String[] wrapText(String text, int face, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end == -1) {
                end = text.length();
            }
            String word = text.substring(start, end);
            // A word starts a new line when adding it with a space would exceed width; a single
            // word wider than width still gets a line of its own.
            if (line.length() > 0 && fonts[face].stringWidth(line.toString() + " " + word) > width) {
                lines.addElement(line.toString());
                line = new StringBuffer();
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            start = end + 1;
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Бегущая строка в окне (x, y, width); после delay кадров текст сдвигается,
     * loop - начать заново, когда текст прошёл окно
     */
    public static void drawMarquee(Graphics g, String s, int x, int y, int width, int delay, boolean loop) {
        String text = label(s);
        int w = fonts[1].stringWidth(text);
        // Drawing is limited to the window, and afterwards the clip returns to the full 128x160
        // frame.
        g.setClip(x, y, width, fonts[1].getHeight());
        // Text starts at the window centre and shifts left by marqueeX; marqueeTick keeps
        // counting, so after delay frames the text moves one pixel per frame.
        draw(g, text, x + width / 2 - marqueeX, y, 1, colors[1]);
        g.setClip(0, 0, 128, 160);
        // Without loop scrolling stops at marqueeX = w, when the end of the text reaches the
        // window centre.
        if (++marqueeTick > delay && (marqueeX < w || loop)) {
            marqueeX++;
        }
        // With loop, once the text has passed the left edge it restarts at the right edge: width
        // 60 and text width 100 run marqueeX up to 131, then restart at -30.
        if (marqueeX > w + width / 2 && loop) {
            marqueeX = -width / 2;
        }
    }

    /**
     * Returns the marquee to the window centre and restarts its delay.
     */
    public static void reset() {
        marqueeX = 0;
        marqueeTick = 0;
    }

    /**
     * Имя по центру, текущая буква (GameScreen.nameCursor) мигает по счётчику кадров
     */
    public static void drawBlinking(String name, Graphics g, int y, int face, int frame, int offset) {
        int x = offset + (128 - fonts[face].stringWidth(name)) / 2;
        // Shown for 6 frames, hidden for 6: frames 0..5 visible, 6..11 hidden.
        boolean visible = frame / 6 % 2 == 0;
        for (int i = 0; i < name.length(); i++) {
            if (i != GameScreen.nameCursor || visible) {
                drawChar(g, name.charAt(i), x, y, face, true);
            }
            x += fonts[face].charWidth(name.charAt(i));
        }
        // A cursor past the last letter blinks as '_' after the name; centring does not include
        // it.
        if (GameScreen.nameCursor >= name.length() && visible) {
            drawChar(g, '_', x, y, face, true);
        }
    }
}
