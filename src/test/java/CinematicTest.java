import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Cinematics: crossing the strip at x 160 starts one that moves the camera and the follower,
 * plays its sound and animations, opens its dialog, sets the objective and freezes the player;
 * the chapter-switch op of the exit's cinematic leads to the chapter reload. Then the parsing
 * rule: ops of every payload size read and played in step, and the kinds of track.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CinematicTest {
    @Test
    public void lookThenLeave() throws Exception {
        SoundTest.Line.on = true;
        GameHarness.start();
        GameHarness.toMainMenu();
        WorldHarness.newGame();
        WorldHarness.walk(-1, 1, 88);
        WorldHarness.walk(-4, 0, 168);
        GameHarness.waitFor("GameCanvas", "cinematicPlaying", Boolean.TRUE, 1000);
        int x = WorldHarness.at(0);
        GameHarness.key(-4);
        assertEquals(x, WorldHarness.at(0)); // input frozen
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(103), 5000); // t 31
        assertEquals(21, GameHarness.get("DialogScript", "blockId"));
        assertEquals(1, GameHarness.get("Unit", "currentObjective")); // objective op
        assertEquals(7, GameHarness.get("MusicPlayer", "currentIndex")); // sound op at t 15
        // The camera track held 144 from t 15 to 30; t 31 took the first step back toward 80.
        assertEquals(138, GameHarness.get("GameCanvas", "cameraX"));
        Object follower = WorldHarness.unit(2);
        assertEquals(152, WorldHarness.i(follower, "posX") >> 8); // walked to 152,120 by t 20
        assertEquals(120, WorldHarness.i(follower, "posY") >> 8);
        assertEquals(3, WorldHarness.i(WorldHarness.of(follower, "animator"), "animation")); // t 21
        WorldHarness.finishDialog();
        GameHarness.waitFor("GameCanvas", "cinematicPlaying", Boolean.FALSE, 3000);
        WorldHarness.walk(-4, 0, 296); // the player walks again, on to the exit zone
        WorldHarness.walk(-2, 1, 120);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(103), 2000);
        GameHarness.key(-5);
        GameHarness.key(-3); // yes
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "cinematicPlaying", Boolean.TRUE, 1000);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(103), 3000);
        WorldHarness.finishDialog();
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(4), 5000); // reload
        assertEquals(1, GameHarness.get("GameCanvas", "currentChapter"));
        WorldHarness.enterArea();
    }

    @Test
    public void opsOfEveryPayloadSizeStayInStep() throws Exception {
        if (GameHarness.midlet == null) {
            GameHarness.start();
            GameHarness.toMainMenu();
            WorldHarness.newGame();
        }
        // One cinematic, id 99: a camera track whose first key holds an op of every payload size,
        // objective 7 last; a unit track on the follower (group 2) whose first key stops the talk
        // zone (op 34, group 4) before it sets the follower's animation; a unit track on a group
        // that does not exist; a sprite track (kind 3) on sheet 0, placed at 40,100 at t 0.
        ByteBuffer b = ByteBuffer.allocate(120).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 1).putShort((short) 99).put((byte) 4).putShort((short) 0);
        b.put((byte) 1).put((byte) 0).putShort((short) 2);
        b.putShort((short) 2).put((byte) 7);
        b.put((byte) 23).putInt(0).put((byte) 24).putInt(0).put((byte) 32).putShort((short) 0);
        b.put((byte) 39).putShort((short) 0).putInt(0).put((byte) 37).putShort((short) 9);
        b.put((byte) 103).put((byte) 9).put((byte) 104).put((byte) 7);
        b.putShort((short) 4).put((byte) 2).put((byte) 11).putShort((short) 40).putShort((short) 0);
        b.put((byte) 105).put((byte) 5);
        b.put((byte) 2).put((byte) 0).putShort((short) 2).putShort((short) 2);
        b.putShort((short) 1).put((byte) 2).put((byte) 34).putShort((short) 4).putShort((short) 0);
        b.put((byte) 22).put((byte) 5);
        b.putShort((short) 3).put((byte) 1).put((byte) 41).putShort((short) 56).putShort((short) 120);
        b.put((byte) 2).put((byte) 0).putShort((short) 500).putShort((short) 0);
        b.put((byte) 3).put((byte) 0).putShort((short) 0).putShort((short) 1);
        b.putShort((short) 0).put((byte) 1).put((byte) 41).putShort((short) 40).putShort((short) 100);
        GameHarness.set("GameCanvas", "fadeFrames", Integer.valueOf(0));
        GameHarness.call("GameCanvas", "loadCinematics", java.util.Arrays.copyOf(b.array(), b.position()));
        assertEquals(4, ((short[]) GameHarness.get("GameCanvas", "cinematicLengths"))[0]);
        GameHarness.call("GameCanvas", "playCinematic", Integer.valueOf(99));
        GameHarness.waitFor("GameCanvas", "cinematicPlaying", Boolean.FALSE, 2000);
        assertEquals(7, GameHarness.get("Unit", "currentObjective"));
        assertEquals(5, GameHarness.get("GameCanvas", "fadeFrames")); // the second key's fade
        Object follower = WorldHarness.unit(2);
        assertEquals(56, WorldHarness.i(follower, "posX") >> 8);
        assertEquals(120, WorldHarness.i(follower, "posY") >> 8);
        assertEquals(2, WorldHarness.i(WorldHarness.unit(4), "flags") & 2); // op 34 stopped the zone
        // The sprite track's unit: the track holds its group.
        byte[] track = ((byte[][][]) GameHarness.get("GameCanvas", "cinematicTracks"))[0][3];
        Object sprite = WorldHarness.unit(ByteBuffer.wrap(track).order(ByteOrder.LITTLE_ENDIAN).getShort(2));
        assertEquals(40, WorldHarness.i(sprite, "posX") >> 8);
        assertEquals(100, WorldHarness.i(sprite, "posY") >> 8);
        Thread.sleep(200);
        assertNotNull("the game runs on", MIDletBridge.getMIDletContext(GameHarness.midlet));
    }
}
