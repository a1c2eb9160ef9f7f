import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Exploration (scene 101): walking with digits and arrows on the tile lanes, fire near the talk
 * zone (walked to by PathFinder), the follower on the trail, the camera after the player, the
 * hidden coin, the puzzle marker's camera pan and edge arrow, the status overlay. Then the rules:
 * lanes and turning at tile centres, the camera's bounds, a pan with nowhere to go, a level-entry
 * zone in world pixels.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExplorationTest {
    private static int camera(int axis) throws Exception {
        return ((Integer) GameHarness.get("GameCanvas", axis == 0 ? "cameraX" : "cameraY")).intValue();
    }

    @Test
    public void exploreTheArea() throws Exception {
        SoundTest.Line.on = true;
        GameHarness.start();
        GameHarness.toMainMenu();
        WorldHarness.newGame();
        WorldHarness.walk('6', 0, 72);
        assertEquals(120, WorldHarness.at(1)); // on its row's lane
        WorldHarness.walk(-1, 1, 88);
        assertEquals(8, WorldHarness.at(0) % 16); // turned at a column's centre

        // Fire near the talk zone (96,48, faced from below, x 96-112) while not facing it.
        int x = WorldHarness.at(0);
        assertTrue(x < 96);
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(103), 3000);
        assertEquals(104, WorldHarness.at(0)); // walked there first
        assertEquals(1, GameHarness.get("DialogScript", "blockId"));
        GameHarness.key(-5);
        GameHarness.key(-5);
        GameHarness.key(-3); // yes to its question
        WorldHarness.finishDialog();

        // The follower (free since dialog 1) replays the player's trail.
        Object follower = WorldHarness.unit(2);
        WorldHarness.walk('8', 1, 88);
        WorldHarness.walk(-4, 0, 144);
        int[] trailX = (int[]) GameHarness.get("Unit", "pathX");
        int[] trailY = (int[]) GameHarness.get("Unit", "pathY");
        assertEquals(trailX[2], WorldHarness.i(follower, "posX"));
        assertEquals(trailY[2], WorldHarness.i(follower, "posY"));
        assertTrue(trailX[2] >> 8 > 100);
        Thread.sleep(500);
        assertTrue(Math.abs(camera(0) - (WorldHarness.at(0) - 88)) < 8); // the camera follows

        // The strip's cinematic on the way, then the coin at 232,88: fire near it.
        WorldHarness.walk(-4, 0, 168);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(103), 5000);
        WorldHarness.finishDialog();
        GameHarness.waitFor("GameCanvas", "cinematicPlaying", Boolean.FALSE, 3000);
        WorldHarness.walk(-4, 0, 216);
        WorldHarness.press(-5);
        GameHarness.waitFor("MusicPlayer", "currentIndex", Integer.valueOf(12), 1000); // its sound
        assertEquals(6, GameHarness.get("Scene", "hintCoins"));
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(103), 2000);
        WorldHarness.finishDialog();

        // The exit's "no" shows the first puzzle marker (group 11 at 104,168), off screen: the
        // camera pans to it and back, and the marker then has its edge arrow.
        WorldHarness.walk(-4, 0, 296);
        WorldHarness.walk(-2, 1, 120);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(103), 2000);
        GameHarness.key(-5);
        GameHarness.key(-5); // no
        GameHarness.waitFor("GameCanvas", "cameraState", Integer.valueOf(2), 3000); // there
        assertTrue(camera(0) <= 32);
        GameHarness.waitFor("GameCanvas", "cameraState", Integer.valueOf(0), 5000); // and back
        Thread.sleep(300);
        Object arrow = WorldHarness.of(WorldHarness.unit(11), "linkedEffect");
        assertEquals(301, WorldHarness.i(arrow, "type"));
        assertEquals(camera(0), WorldHarness.i(arrow, "posX") >> 8); // on the view's left edge

        // The right soft key shows and hides the status overlay.
        GameHarness.key(-7);
        assertEquals(Boolean.TRUE, GameHarness.get("DialogScript", "statusShown"));
        GameHarness.key(-7);
        assertEquals(Boolean.FALSE, GameHarness.get("DialogScript", "statusShown"));
    }

    @Test
    public void lanesTurningAndCameraBounds() throws Exception {
        if (GameHarness.midlet == null) {
            GameHarness.start();
            GameHarness.toMainMenu();
            WorldHarness.newGame();
        }
        // Walking right, then up off a column's centre: a slide to the centre first.
        WorldHarness.place(40, 120);
        WorldHarness.walk(-4, 0, 50);
        WorldHarness.walk(-1, 1, 100);
        assertEquals(56, WorldHarness.at(0));
        // Into the wall (rows 0 and 1): the player stops at the centre of row 2.
        WorldHarness.walk(-1, 1, 0);
        assertEquals(40, WorldHarness.at(1));
        // A tile a unit holds (the person's, 6,3) stops the player at the centre before it; the
        // slide round an obstacle is for walls only.
        WorldHarness.place(72, 56);
        WorldHarness.walk(-4, 0, 120);
        assertEquals(88, WorldHarness.at(0));
        assertEquals(56, WorldHarness.at(1));
        // The camera stays inside the area (20 x 13 tiles: x 0-144, y 0-4).
        WorldHarness.place(296, 184);
        GameHarness.waitFor("GameCanvas", "cameraX", Integer.valueOf(144), 3000); // not 208
        assertTrue(camera(1) <= 4); // (it eases in 8 px steps and rests within 8 px: here at 0)
        WorldHarness.place(24, 40);
        GameHarness.waitFor("GameCanvas", "cameraX", Integer.valueOf(0), 3000);
        assertEquals(0, camera(1));
        // A marker asking for its pan on the view's top edge (off screen) while the camera
        // already stands where the pan would go: the pan ends at once and the camera comes back.
        Object marker = WorldHarness.unit(11);
        WorldHarness.put(marker, "posX", 88 << 8);
        WorldHarness.put(marker, "posY", 0);
        WorldHarness.put(WorldHarness.of(marker, "animator"), "animation", 34);
        WorldHarness.put(marker, "flags", WorldHarness.i(marker, "flags") & ~2 | 8192);
        GameHarness.waitFor("GameCanvas", "cameraState", Integer.valueOf(2), 2000);
        GameHarness.waitFor("GameCanvas", "cameraState", Integer.valueOf(0), 3000);
        assertEquals(0, camera(0));
        // A level-entry zone (the first puzzle trigger) holds the player while the camera is
        // scrolled: the puzzle opens.
        WorldHarness.place(296, 184);
        GameHarness.waitFor("GameCanvas", "cameraX", Integer.valueOf(144), 3000);
        WorldHarness.put(WorldHarness.unit(10), "posX", 296 << 8);
        WorldHarness.put(WorldHarness.unit(10), "posY", 184 << 8);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(102), 1000);
    }
}
