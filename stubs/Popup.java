/*
 * Stand-in for an outside full-screen component (screen 21, opened from menu items 72 to 75):
 * it shows the text it is opened with and is done on fire, back or a tap. It has no session
 * and nothing new to report. Only the members the game calls are here.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Popup {

    private static String text = "";
    private static boolean done;
    private static boolean active;
    private static boolean pressed;
    private static boolean tapped;

    private Popup() {
    }

    static void open(String text, int mode) {
        Popup.text = text;
        reopen();
    }

    /** Shows the last text again. */
    static void reopen() {
        done = false;
        pressed = false;
        tapped = false;
    }

    /** True (done) for fire (25), back (26) or a tap since the last call, unless set active. */
    static boolean checkAnswer(int code) {
        boolean answer = !active && (code == 25 || code == 26 || tapped);
        tapped = false;
        if (answer) {
            done = true;
        }
        return answer;
    }

    static boolean isDone() {
        return done;
    }

    static boolean isAvailable() {
        return false;
    }

    static boolean isWaiting() {
        return false;
    }

    /** The game sets it while its canvas is hidden (true) and clears it when shown (false). */
    static void setActive(boolean active) {
        Popup.active = active;
    }

    /** Draws the text in black on white over the 176 x 208 screen, broken into lines at spaces. */
    static void draw(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0);
        g.setFont(font);
        int y = 8;
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && text.charAt(end) != '\n'
                    && (end == start || font.substringWidth(text, start, end + 1 - start) <= 160)) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != ' ' && lastSpace > start) {
                end = lastSpace;
            }
            g.drawSubstring(text, start, end - start, 8, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
            start = end < text.length() && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : end;
        }
    }

    static void drawIcon(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    static void onPointerPressed(int x, int y) {
        pressed = true;
    }

    /** A drag is not a tap. */
    static void onPointerDragged(int x, int y) {
        pressed = false;
    }

    static void onPointerReleased(int x, int y) {
        tapped = pressed;
        pressed = false;
    }
}
