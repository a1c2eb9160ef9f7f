import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite on a Sprite2 sheet, drawn at a screen position. The static part keeps the
 * map's tile layers and the image cache: slots 0 to 3 hold the drawn view of tile layers 0 to 3,
 * slot cacheSlot the canvas's screen buffer.
 */
final class Sprite {

    /** Side of a map tile in pixels. */
    private static final int TILE = 16;
    /** Size of a layer's cached view: the play area. */
    private static final int VIEW_WIDTH = 176;
    private static final int VIEW_HEIGHT = 204;

    /** Images and their graphics per cache slot; the canvas allocates them. */
    static Image[][] imageCache;
    static Graphics[][] imageGraphics;
    /** Slot of the canvas's screen buffer, past the four layer slots. */
    static final int cacheSlot = 4;
    /** Layer slots handed out by lendImage or lendGraphics and not given back yet. */
    private static final boolean[] lent = new boolean[4];

    /**
     * Tile codes of each layer row by row (a code is a frame of the layer's sheet; -1 draws
     * nothing), its size in tiles and the slot in GameCanvas.sprites of its sheet (-1 not drawn).
     */
    private static final short[][] layerTiles = new short[4][];
    private static final int[] layerWidth = new int[4];
    private static final int[] layerHeight = new int[4];
    private static final int[] layerSheet = new int[4];
    /** World pixel shown at each layer's top left, and whether its cached view is out of date. */
    private static final int[] layerX = new int[4];
    private static final int[] layerY = new int[4];
    private static final boolean[] layerDirty = new boolean[4];

    /** A setting the save record keeps. */
    static int frameIndex;

    Sprite2 sheet;
    int animation;
    /** 0 no animation yet, 1 playing, 2 finished. */
    int playState;
    /** Bit 1 mirrors the sprite. */
    int drawFlags;
    private int x;
    private int y;
    private int step;
    private int time;
    private int loops;

    Sprite(Sprite2 sheet, int x, int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    void setImage(Sprite2 sheet) {
        this.sheet = sheet;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Plays animation anim loops times (-1 for ever). The same animation still playing goes on
     * as it is.
     */
    Sprite setAnimation(int anim, int loops) {
        playAnimation(anim, loops, false);
        return this;
    }

    /** As setAnimation; restart plays it from its first step even while it is playing. */
    void playAnimation(int anim, int loops, boolean restart) {
        if (restart || anim != animation || playState != 1) {
            animation = anim;
            this.loops = loops;
            step = 0;
            time = 0;
            playState = 1;
        }
    }

    /** Advances the animation by ms milliseconds; a step of 0 ms holds. */
    void update(int ms) {
        if (playState != 1) {
            return;
        }
        short[] steps = sheet.animations[animation];
        time += ms;
        while (playState == 1 && steps[step * 2 + 1] > 0 && time >= steps[step * 2 + 1]) {
            time -= steps[step * 2 + 1];
            if (++step * 2 < steps.length) {
                continue;
            }
            if (loops < 0 || --loops > 0) {
                step = 0;
            } else {
                step--;
                playState = 2;
            }
        }
    }

    boolean isFinished() {
        return playState == 2;
    }

    int getFrame() {
        return sheet.animations[animation][step * 2];
    }

    /** Draws the current frame at the position on the canvas's screen. */
    void draw() {
        if (playState != 0) {
            sheet.drawFrame(GameCanvas.screenGraphics, getFrame(), x, y, 0, drawFlags, 100);
        }
    }

    static void setFrame(int frame) {
        frameIndex = frame;
    }

    /**
     * Reads an area's tile layers (big-endian): u8 layer count, then per layer u8 layer (0 to 3),
     * u8 sprite slot of its sheet (255 not drawn), u16 width, u16 height in tiles, and width x
     * height s16 codes row by row. Layers not in the data are left empty.
     */
    static void loadLayers(byte[] data) {
        for (int layer = 0; layer < 4; layer++) {
            layerTiles[layer] = null;
            layerWidth[layer] = 0;
            layerHeight[layer] = 0;
            layerSheet[layer] = -1;
        }
        int pos = 1;
        for (int count = data[0]; count > 0; count--) {
            int layer = data[pos++];
            int slot = data[pos++] & 0xFF;
            layerSheet[layer] = slot == 255 ? -1 : slot;
            layerWidth[layer] = readShort(data, pos);
            layerHeight[layer] = readShort(data, pos + 2);
            pos += 4;
            short[] tiles = new short[layerWidth[layer] * layerHeight[layer]];
            for (int i = 0; i < tiles.length; i++, pos += 2) {
                tiles[i] = (short) readShort(data, pos);
            }
            layerTiles[layer] = tiles;
            layerDirty[layer] = true;
        }
    }

    private static int readShort(byte[] data, int pos) {
        return (data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF;
    }

    static int getLayerWidth(int layer) {
        return layerWidth[layer];
    }

    static int getLayerHeight(int layer) {
        return layerHeight[layer];
    }

    /** The code of a tile; outside the layer -1. */
    static int getTile(int layer, int column, int row) {
        if (column < 0 || row < 0 || column >= layerWidth[layer] || row >= layerHeight[layer]) {
            return -1;
        }
        return layerTiles[layer][row * layerWidth[layer] + column];
    }

    /** Sets the bits of mask in the code of the tile under world pixel x, y to those of code. */
    static void setTile(int layer, int x, int y, int code, int mask) {
        int column = x / TILE;
        int row = y / TILE;
        if (column >= 0 && row >= 0 && column < layerWidth[layer] && row < layerHeight[layer]) {
            int i = row * layerWidth[layer] + column;
            layerTiles[layer][i] = (short) (layerTiles[layer][i] & ~mask | code & mask);
            layerDirty[layer] = true;
        }
    }

    static void setLayerPosition(int layer, int x, int y) {
        if (x != layerX[layer] || y != layerY[layer]) {
            layerX[layer] = x;
            layerY[layer] = y;
            layerDirty[layer] = true;
        }
    }

    /** Redraws a layer's cached view if it is out of date and its slot is not lent out. */
    static void refreshLayer(int layer) {
        if (layerTiles[layer] == null || layerSheet[layer] < 0 || GameCanvas.sprites[layerSheet[layer]] == null
                || lent[layer] || !layerDirty[layer]) {
            return;
        }
        Sprite2 sheet = GameCanvas.sprites[layerSheet[layer]];
        if (imageCache[layer][0] == null) {
            imageCache[layer][0] = Image.createImage(VIEW_WIDTH, VIEW_HEIGHT);
            imageGraphics[layer][0] = imageCache[layer][0].getGraphics();
        }
        Graphics g = imageGraphics[layer][0];
        g.setColor(0);
        g.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        int left = layerX[layer];
        int top = layerY[layer];
        for (int row = top / TILE; row <= (top + VIEW_HEIGHT - 1) / TILE; row++) {
            for (int column = left / TILE; column <= (left + VIEW_WIDTH - 1) / TILE; column++) {
                int code = getTile(layer, column, row);
                if (code >= 0) {
                    sheet.drawFrame(g, code, column * TILE - left, row * TILE - top, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        layerDirty[layer] = false;
    }

    /** Draws a layer's view with its top left at x, y. */
    static void draw(Graphics g, int x, int y, int layer) {
        refreshLayer(layer);
        if (layerTiles[layer] != null && !lent[layer] && imageCache[layer][0] != null) {
            g.drawImage(imageCache[layer][0], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws a frame at world pixel x, y, seen from the layer's position; flags bit 1 mirrors it. */
    static void drawFrame(int layer, Sprite2 sheet, int frame, int x, int y, int flags) {
        sheet.drawFrame(GameCanvas.screenGraphics, frame, x - layerX[layer], y - layerY[layer], 0, flags, 100);
    }

    /** Drops the cached view of a layer; the next draw builds it anew. */
    static void clearCache(int layer) {
        imageCache[layer][0] = null;
        imageGraphics[layer][0] = null;
        layerDirty[layer] = true;
    }

    /** Has the layer's view drawn anew at its next refresh. */
    static void invalidateLayer(int layer) {
        layerDirty[layer] = true;
    }

    /** Lends out a layer slot's image; the layer stops using it until it is released. */
    static Image lendImage(int slot) {
        lent[slot] = true;
        return imageCache[slot][0];
    }

    static Graphics lendGraphics(int slot) {
        lent[slot] = true;
        return imageGraphics[slot][0];
    }

    /** Takes a lent layer slot (0 to 3) back; its layer view is drawn anew. */
    static void releaseImage(int slot) {
        lent[slot] = false;
        layerDirty[slot] = true;
    }

    static void releaseGraphics(int slot) {
        lent[slot] = false;
        layerDirty[slot] = true;
    }

    /** Frees the layer views not lent out while the game is suspended; draws rebuild them. */
    static void onSuspend() {
        if (imageCache != null) {
            for (int layer = 0; layer < 4; layer++) {
                if (!lent[layer]) {
                    clearCache(layer);
                }
            }
        }
    }
}
