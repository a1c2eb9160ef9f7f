/**
 * A touch region of the screen: its bounds and the id a hit reports.
 */
final class Button {
    final int x;
    final int y;
    final int width;
    final int height;
    final int id;

    Button(int x, int y, int width, int height, int id) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }

    /** Whether the canvas's touch point lies inside the region. */
    boolean isHit() {
        return GameCanvas.touchX >= x && GameCanvas.touchX < x + width
                && GameCanvas.touchY >= y && GameCanvas.touchY < y + height;
    }
}
