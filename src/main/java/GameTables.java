/**
 * Holds constant lookup tables as interface fields. Some are written out directly and some are
 * returned by static builder methods that run once, when the interface is initialized. Only the
 * returned arrays become field values. Being final protects just the references, so any code that
 * writes an element changes it for every reader.
 */
interface GameTables {

    static final int[] blankCounts = {0,0,0};
    static final int[] emptyCounts = {0,0,0};
    /**
     * Built by buildOrderTable, it holds the digits 1 to 9 followed by 0. That is ten entries, the
     * same count as typeTable, kindTable, speedTable and layoutTable.
     */
    static final int[] orderTable = Builder.buildOrderTable();

    static final int[] flagTable = {0,0,0,0,1,0,0,0,0,0,0,0,0};
    /**
     * Has 13 entries, the same count as flagTable above, whose only nonzero entry sits at index 4.
     */
    static final int[] limitTable = {5,7,1700,1,858,9,15,8,8,2,48,140,18};

    static final int[][][] layoutTable = Builder.buildLayoutTable();

    static final int[] typeTable = {1, 2, 0, 2, 1, 2, 2, 2, 2, 2};
    static final int[] kindTable = {2, 1, 1, 2, 2, 0, 2, 2, 2, 0};
    static final int[] speedTable = {45, 40, 66, 52, 59, 72, 76, 84, 84, 85};
    /**
     * The jugs' x, y in Scene's 128-pixel layout, read unscaled (Scene writes y, 88 at rest): the
     * x values 105, 180, 255 of a 360-pixel layout, centred on 180, scaled to 37, 64, 91.
     */
    static final int[][] anchorPoints = {{37, 142}, {64, 142}, {91, 142}};
    /**
     * Four rows of three, matching the four entries of stepTable and the four rows of
     * sequenceTable and indexTable.
     */
    static final int[][] sizeTable = {{4, 3, 1}, {6, 5, 1}, {8, 5, 3}, {10, 7, 3}};
    static final int[] stepTable = {2, 3, 4, 5};
    static final int[][] indexTable = Builder.buildIndexTable();
    /**
     * Each row is the matching indexTable row reversed, e.g. row 1 {2, 4, 0, 1, 3} is {3, 1, 0, 4,
     * 2} read backwards, and each row has a 0 in its middle position.
     */
    static final int[][] sequenceTable = {{2, 2, 2, 0, 1, 1, 1}, {2, 4, 0, 1, 3}, {6, 2, 4, 0, 1, 3, 5}, {2, 2, 0, 1, 1}};

    /**
     * Full rows hold nine values, while rows made only of -1 hold just seven, so code must not
     * read position 7 or 8 of a row before checking its first value against -1. In full rows the
     * eighth value never drops going down the table, running 0 to 6 and then 9.
     */
    static final int[][] stateTable = {{1, 77, -1, 0, -1, 4, 0, 0, 0}, {4, -1, 4, 0, -1, 2, -1, 0, 0}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {1, 88, -1, 1, -1, 0, 0, 0, 0}, {18, 84, -1, 3, -1, 0, -1, 0, 0}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {10, 93, -1, -1, 2, 0, 0, 1, 0}, {1, 50, -1, 7, -1, 0, 0, 1, 0}, {-1, -1, -1, -1, -1, -1, -1}, {4, -1, 4, 1, -1, 0, -1, 1, 0}, {3, 90, -1, 2, -1, 0, 0, 1, 0}, {-1, -1, -1, -1, -1, -1, -1}, {1, 91, -1, 5, -1, 0, 0, 1, 1}, {18, 84, 1, 0, -1, 0, -1, 2, 0}, {1, 83, 1, 3, -1, 3, 0, 2, 0}, {-1, -1, -1, -1, -1, -1, -1}, {1, 89, -1, 4, -1, 0, 0, 2, 0}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {3, 88, -1, 5, -1, 0, 0, 3, 0}, {-1, -1, -1, -1, -1, -1, -1}, {1, 94, -1, 8, -1, 0, 0, 3, 0}, {3, 102, -1, 4, -1, 0, 0, 3, 0}, {-1, -1, -1, -1, -1, -1, -1}, {9, -1, -1, -1, -1, 0, -1, 3, 0}, {4, -1, 4, 2, -1, 0, -1, 3, 0}, {18, 84, 1, 2, -1, 0, -1, 3, 1}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {4, -1, 4, 3, -1, 0, -1, 4, 0}, {17, 88, -1, -1, -1, 0, -1, 4, 0}, {-1, -1, -1, -1, -1, -1, -1}, {1, 94, -1, 6, -1, 0, 0, 4, 0}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {1, 88, -1, 9, -1, 4, 0, 4, 1}, {3, 88, -1, 1, -1, 0, 0, 5, 0}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {1, 88, -1, 10, -1, 4, 0, 5, 0}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {3, 98, -1, 6, -1, 0, 0, 6, 0}, {3, 100, -1, 7, -1, 0, 0, 6, 0}, {1, 82, -1, 12, -1, 4, 0, 6, 0}, {-1, -1, -1, -1, -1, -1, -1}, {1, 67, -1, 11, -1, 4, 0, 6, 0}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {16, -1, 1, -1, -1, 0, 0, 9, 0}, {-1, -1, -1, -1, -1, -1, -1}, {27, -1, 1, -1, -1, 0, 0, 9, 0}, {28, -1, 1, -1, -1, 0, 0, 9, 0}, {29, -1, 1, -1, -1, 0, 0, 9, 0}, {0, -1, 1, -1, -1, 0, 0, 9, 0}, {3, 84, -1, 3, -1, 0, 0, 9, 0}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}};
    /**
     * Entries 0 to 4 are zero and the single bits 1, 2, 4 and 8; the rest combine bits, e.g. 15
     * sets the low four and 31 the low five.
     */
    static final int[] bitmaskTable = {0, 1, 2, 4, 8, 30, 42, 48, 15, 31};

    /**
     * Eighteen pairs whose second values rise strictly, from 2 to 100.
     */
    static final int[][] pairTable = {{1,2},{2,8},{19,14},{5,20},{6,26},{39,32},{16,38},{12,44},{27,50},{17,56},{38,62},{42,68},{25,74},{28,80},{35,86},{49,90},{13,96},{51,100}};

    /**
     * The builders sit in a nested class: MicroEmulator rewrites the game's classes with an old ASM
     * that cannot call a static method of an interface.
     */
    final class Builder {
    static int[] buildOrderTable() {
        int[] blankSlots = {0,0,0,0};
        int[] emptySlots = {0,0,0,0};
        int[] stepSizes = {1,2,5,8};
        int[] zeroFlags = {0,0,0,0,0};
        int[] zeroCounts = {0,0,0,0,0};
        int[][] cornerPoints = {{131,43},{131,122},{91,83},{171,83},{131,161}};
        // orderTable's initializer calls this once; any other caller gets a new, separate array.
        return new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0};
    }

    static int[][][] buildLayoutTable() {
        int[][] layoutRows = {{0, 251, 65, 0}, {1, 255, 140, 0}, {2, 285, 111, 180}, {3, 271, 20, 315}, {4, 302, 74, 270}, {5, 243, 27, 0}, {6, 290, 45, 225}, {7, 10, 5, 0}};
        int[][] offsetRows = {{-20, -18, 40, 40}, {-23, -15, 41, 45}, {-20, -23, 47, 45}, {-20, -16, 40, 30}, {-27, -20, 47, 40}, {-21, -10, 40, 40}, {-18, -16, 39, 33}, {0, 0, 0, 0}};
        int[][][] slotRows = {{{0, 114, 117, 0}, {1, 81, 71, 0}, {2, 108, 45, 180}, {3, 148, 60, 45}, {4, 161, 123, 270}, {5, 84, 111, 180}, {6, 150, 98, 45}, {7, 10, 5, 0}}, {{0, 53, 46, 0}, {1, 92, 75, 0}, {2, 120, 51, 180}, {3, 108, 124, 135}, {4, 26, 55, 270}, {5, 59, 77, 180}, {6, 162, 52, 45}, {7, 10, 5, 0}}, {{0, 43, 49, 0}, {1, 82, 79, 0}, {2, 108, 53, 180}, {3, 98, 19, 135}, {4, 144, 90, 0}, {5, 144, 53, 0}, {6, 42, 105, 45}, {7, 10, 6, 0}}};
        int[][][] pointRows = {{{114, 104, 115, 30, 78, 67}, {81, 58, 108, 33, 111, 60, 88, 34, 147, 97, 124, 71, 118, 94, 145, 70}, {108, 33, 81, 58, 88, 34, 111, 60, 124, 71, 147, 97, 145, 70, 118, 94}, {148, 49, 84, 87, 97, 34}, {160, 112, 84, 99, 73, 27, 144, 32}, {84, 99, 160, 112, 144, 32, 73, 27}, {150, 85, 78, 49, 131, 27}}, {{64, 36}, {104, 63, 132, 40, 134, 66, 111, 41}, {132, 40, 104, 63, 111, 41, 134, 66}, {120, 114}, {37, 44, 70, 68}, {70, 68, 37, 44}, {175, 40}}, {{43, 50}, {83, 79, 110, 55, 89, 56, 112, 82}, {110, 55, 83, 79, 112, 82, 89, 56}, {98, 20}, {146, 91, 146, 54}, {146, 54, 146, 91}, {42, 106}}};
        int[][][] angleRows = {{{0, 0, 0}, {0, 180, 270, 90, 270, 90, 0, 180}, {180, 0, 90, 270, 90, 270, 180, 0}, {225, 45, 135}, {270, 180, 90, 0}, {180, 270, 0, 90}, {225, 45, 225, 45, 315, 135}}, {{0}, {0, 180, 270, 90}, {180, 0, 90, 270}, {135}, {270, 180}, {180, 270}, {225, 45}}, {{0}, {0, 180, 90, 270}, {180, 0, 270, 90}, {135}, {0, 0}, {0, 0}, {225, 45}}};
        // Ten groups of three or four x, y pairs become layoutTable. Groups with the same
        // coordinates are separate arrays, so changing one leaves the others as they are.
        return new int[][][]{{{70, 50}, {172, 50}, {70, 130}, {172, 130}}, {{55, 85}, {190, 85}, {55, 150}, {190, 150}}, {{80, 55}, {273, 80}, {85, 135}, {243, 155}}, {{55, 85}, {190, 85}, {55, 150}, {190, 150}}, {{13, 46}, {211, 46}, {112, 95}}, {{53, 80}, {181, 80}, {117, 136}}, {{55, 85}, {190, 85}, {55, 150}, {190, 150}}, {{53, 80}, {181, 80}, {117, 136}}, {{55, 85}, {190, 85}, {55, 150}, {190, 150}}, {{55, 85}, {190, 85}, {55, 150}, {190, 150}}};
    }

    static int[][] buildIndexTable() {
        int[] unusedIndices = {1, 1, 1, 1, 2, 2, 2, 2, 0, 0, 0, 0};
        // Left of each row's 0 stand only odd values and right of it only even ones, e.g. row 2 is
        // 5, 3, 1 then 4, 2, 6.
        return new int[][]{{1, 1, 1, 0, 2, 2, 2}, {3, 1, 0, 4, 2}, {5, 3, 1, 0, 4, 2, 6}, {1, 1, 0, 2, 2}};
    }
    }
}
