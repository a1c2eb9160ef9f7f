/**
 * Holds constant lookup tables as interface fields. Some are written out directly and some are
 * returned by static builder methods that run once, when the interface is initialized. Only the
 * returned arrays become field values. Being final protects just the references, so any code that
 * writes an element changes it for every reader.
 */
interface GameTables {

    static final int[] nearBankFlags = {0,0,0};
    static final int[] farBankFlags = {0,0,0};
    /**
     * Built by buildOrderTable, it holds the digits 1 to 9 followed by 0. That is ten entries, the
     * same count as slotModes, slotTargets, pourHeights and slotLayouts.
     */
    static final int[] orderTable = Builder.buildOrderTable();

    static final int[] entryKinds = {0,0,0,0,1,0,0,0,0,0,0,0,0};
    /**
     * Has 13 entries, the same count as entryKinds above, whose only nonzero entry sits at index 4.
     */
    static final int[] entryTargets = {5,7,1700,1,858,9,15,8,8,2,48,140,18};

    static final int[][][] slotLayouts = Builder.buildLayoutTable();

    static final int[] slotModes = {1, 2, 0, 2, 1, 2, 2, 2, 2, 2};
    static final int[] slotTargets = {2, 1, 1, 2, 2, 0, 2, 2, 2, 0};
    static final int[] pourHeights = {45, 40, 66, 52, 59, 72, 76, 84, 84, 85};
    /**
     * The jugs' x, y in Scene's 128-pixel layout, read unscaled (Scene writes y, 88 at rest): the
     * x values 105, 180, 255 of a 360-pixel layout, centred on 180, scaled to 37, 64, 91.
     */
    static final int[][] jugPositions = {{37, 142}, {64, 142}, {91, 142}};
    /**
     * Four rows of three, matching the four entries of jugGoals and the four rows of
     * tileTargetKinds and tileStartKinds.
     */
    static final int[][] jugCapacities = {{4, 3, 1}, {6, 5, 1}, {8, 5, 3}, {10, 7, 3}};
    static final int[] jugGoals = {2, 3, 4, 5};
    static final int[][] tileStartKinds = Builder.buildIndexTable();
    /**
     * Each row is the matching tileStartKinds row reversed, e.g. row 1 {2, 4, 0, 1, 3} is {3, 1, 0, 4,
     * 2} read backwards, and each row has a 0 in its middle position.
     */
    static final int[][] tileTargetKinds = {{2, 2, 2, 0, 1, 1, 1}, {2, 4, 0, 1, 3}, {6, 2, 4, 0, 1, 3, 5}, {2, 2, 0, 1, 1}};

    /**
     * Full rows hold nine values, while rows made only of -1 hold just seven, so code must not
     * read position 7 or 8 of a row before checking its first value against -1. In full rows the
     * eighth value never drops going down the table, running 0 to 6 and then 9.
     */
    static final int[][] levelTable = {{1, 77, -1, 0, -1, 4, 0, 0, 0}, {4, -1, 4, 0, -1, 2, -1, 0, 0}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {1, 88, -1, 1, -1, 0, 0, 0, 0}, {18, 84, -1, 3, -1, 0, -1, 0, 0}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {10, 93, -1, -1, 2, 0, 0, 1, 0}, {1, 50, -1, 7, -1, 0, 0, 1, 0}, {-1, -1, -1, -1, -1, -1, -1}, {4, -1, 4, 1, -1, 0, -1, 1, 0}, {3, 90, -1, 2, -1, 0, 0, 1, 0}, {-1, -1, -1, -1, -1, -1, -1}, {1, 91, -1, 5, -1, 0, 0, 1, 1}, {18, 84, 1, 0, -1, 0, -1, 2, 0}, {1, 83, 1, 3, -1, 3, 0, 2, 0}, {-1, -1, -1, -1, -1, -1, -1}, {1, 89, -1, 4, -1, 0, 0, 2, 0}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {3, 88, -1, 5, -1, 0, 0, 3, 0}, {-1, -1, -1, -1, -1, -1, -1}, {1, 94, -1, 8, -1, 0, 0, 3, 0}, {3, 102, -1, 4, -1, 0, 0, 3, 0}, {-1, -1, -1, -1, -1, -1, -1}, {9, -1, -1, -1, -1, 0, -1, 3, 0}, {4, -1, 4, 2, -1, 0, -1, 3, 0}, {18, 84, 1, 2, -1, 0, -1, 3, 1}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {4, -1, 4, 3, -1, 0, -1, 4, 0}, {17, 88, -1, -1, -1, 0, -1, 4, 0}, {-1, -1, -1, -1, -1, -1, -1}, {1, 94, -1, 6, -1, 0, 0, 4, 0}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {1, 88, -1, 9, -1, 4, 0, 4, 1}, {3, 88, -1, 1, -1, 0, 0, 5, 0}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {1, 88, -1, 10, -1, 4, 0, 5, 0}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {3, 98, -1, 6, -1, 0, 0, 6, 0}, {3, 100, -1, 7, -1, 0, 0, 6, 0}, {1, 82, -1, 12, -1, 4, 0, 6, 0}, {-1, -1, -1, -1, -1, -1, -1}, {1, 67, -1, 11, -1, 4, 0, 6, 0}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {16, -1, 1, -1, -1, 0, 0, 9, 0}, {-1, -1, -1, -1, -1, -1, -1}, {27, -1, 1, -1, -1, 0, 0, 9, 0}, {28, -1, 1, -1, -1, 0, 0, 9, 0}, {29, -1, 1, -1, -1, 0, 0, 9, 0}, {0, -1, 1, -1, -1, 0, 0, 9, 0}, {3, 84, -1, 3, -1, 0, 0, 9, 0}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}};
    /**
     * Level indices. Scene.isBonusLevel finds them here: such a level cannot be quit, and a failed
     * try of it restarts at once.
     */
    static final int[] bonusLevels = {0, 1, 2, 4, 8, 30, 42, 48, 15, 31};

    /**
     * Eighteen pairs whose second values rise strictly, from 2 to 100.
     */
    static final int[][] progressPercents = {{1,2},{2,8},{19,14},{5,20},{6,26},{39,32},{16,38},{12,44},{27,50},{17,56},{38,62},{42,68},{25,74},{28,80},{35,86},{49,90},{13,96},{51,100}};

    /**
     * The builders sit in a nested class: MicroEmulator rewrites the game's classes with an old ASM
     * that cannot call a static method of an interface.
     */
    final class Builder {
    static int[] buildOrderTable() {
        // orderTable's initializer calls this once; any other caller gets a new, separate array.
        return new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0};
    }

    static int[][][] buildLayoutTable() {
        // Ten groups of three or four x, y pairs become slotLayouts. Groups with the same
        // coordinates are separate arrays, so changing one leaves the others as they are.
        return new int[][][]{{{70, 50}, {172, 50}, {70, 130}, {172, 130}}, {{55, 85}, {190, 85}, {55, 150}, {190, 150}}, {{80, 55}, {273, 80}, {85, 135}, {243, 155}}, {{55, 85}, {190, 85}, {55, 150}, {190, 150}}, {{13, 46}, {211, 46}, {112, 95}}, {{53, 80}, {181, 80}, {117, 136}}, {{55, 85}, {190, 85}, {55, 150}, {190, 150}}, {{53, 80}, {181, 80}, {117, 136}}, {{55, 85}, {190, 85}, {55, 150}, {190, 150}}, {{55, 85}, {190, 85}, {55, 150}, {190, 150}}};
    }

    static int[][] buildIndexTable() {
        // Left of each row's 0 stand only odd values and right of it only even ones, e.g. row 2 is
        // 5, 3, 1 then 4, 2, 6.
        return new int[][]{{1, 1, 1, 0, 2, 2, 2}, {3, 1, 0, 4, 2}, {5, 3, 1, 0, 4, 2, 6}, {1, 1, 0, 2, 2}};
    }
    }
}
