/**
 * Finds a walk between two map tiles: a breadth-first search over the tiles of a grid, kept as a
 * list of straight legs that the player walks one after another (Unit.updatePlayer asks for the
 * next leg with nextStep whenever the player stands still).
 */
final class PathFinder {

    private int width;
    private int height;
    private byte[] tiles;
    /** Ends of the legs, in 8.8 fixed-point world pixels (tile centres), and the next to walk. */
    private int[] legX = new int[0];
    private int[] legY = new int[0];
    private int legCount;
    private int nextLeg;
    /** End of the leg nextStep gave, in 8.8 fixed point. */
    int stepX;
    int stepY;

    /**
     * Sets the grid: width x height tile codes, row by row. The four cost settings of the search
     * are equal for every step of a breadth-first search, so it needs none of them.
     */
    void setGrid(int width, int height, byte[] tiles, int costX, int costY, int costTurn, int costLimit) {
        this.width = width;
        this.height = height;
        this.tiles = tiles;
    }

    /**
     * Searches a shortest walk from tile fromX, fromY to tile toX, toY over tiles coded freeCode,
     * inside the window of windowWidth x windowHeight tiles whose top left is windowX, windowY.
     * The walk found replaces the one left; none found leaves no walk. Returns whether one was
     * found.
     */
    boolean findPath(int fromX, int fromY, int freeCode, int toX, int toY, int windowX, int windowY,
            int windowWidth, int windowHeight) {
        legCount = 0;
        nextLeg = 0;
        int left = Math.max(windowX, 0);
        int top = Math.max(windowY, 0);
        int right = Math.min(windowX + windowWidth, width);
        int bottom = Math.min(windowY + windowHeight, height);
        if (fromX < left || fromX >= right || fromY < top || fromY >= bottom
                || toX < left || toX >= right || toY < top || toY >= bottom) {
            return false;
        }
        int w = right - left;
        int size = w * (bottom - top);
        // Each reached cell keeps the cell it was reached from; -1 not reached yet.
        int[] from = new int[size];
        int[] queue = new int[size];
        for (int i = 0; i < size; i++) {
            from[i] = -1;
        }
        int start = (fromY - top) * w + fromX - left;
        int goal = (toY - top) * w + toX - left;
        from[start] = start;
        queue[0] = start;
        int head = 0;
        int tail = 1;
        while (head < tail && from[goal] < 0) {
            int cell = queue[head++];
            int cx = cell % w;
            int cy = cell / w;
            for (int d = 0; d < 4; d++) {
                int nx = cx + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int ny = cy + (d == 2 ? 1 : d == 3 ? -1 : 0);
                if (nx < 0 || nx >= w || ny < 0 || ny >= bottom - top) {
                    continue;
                }
                int next = ny * w + nx;
                if (from[next] < 0 && tiles[(ny + top) * width + nx + left] == freeCode) {
                    from[next] = cell;
                    queue[tail++] = next;
                }
            }
        }
        if (from[goal] < 0) {
            return false;
        }
        // Walks back from the goal; the cells where the direction changes end the legs.
        int cells = 0;
        for (int cell = goal; cell != start; cell = from[cell]) {
            queue[cells++] = cell;
        }
        legX = new int[cells];
        legY = new int[cells];
        for (int i = cells - 1; i >= 0; i--) {
            int cell = queue[i];
            int previous = i + 1 < cells ? queue[i + 1] : start;
            int following = i > 0 ? queue[i - 1] : -1;
            if (following < 0 || following - cell != cell - previous) {
                legX[legCount] = ((cell % w + left) * 16 + 8) << 8;
                legY[legCount] = ((cell / w + top) * 16 + 8) << 8;
                legCount++;
            }
        }
        return true;
    }

    /** Gives the end of the next leg in stepX, stepY; false when the walk is done. */
    boolean nextStep() {
        if (nextLeg >= legCount) {
            return false;
        }
        stepX = legX[nextLeg];
        stepY = legY[nextLeg];
        nextLeg++;
        return true;
    }
}
