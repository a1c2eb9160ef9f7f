import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Dialogs (scene 103), on the talk zone of chapter 0 (dialog 1: two speaker steps, then a yes/no):
 * the talking side's portrait and the text step by step on fire; "yes" ends it with its
 * follow-ups (objective, the follower joins) back in exploration. Talked to again, the right soft
 * key skips the waits up to the question; "no" chains into dialog 11, whose saving step saves.
 * Started by a cinematic instead, with no zone, its "no" just ends it.
 */
public class DialogTest {
    private static Object portrait(String side) throws Exception {
        return GameHarness.get("DialogScript", side);
    }

    private static boolean shown(Object portrait) throws Exception {
        return (WorldHarness.i(portrait, "flags") & 2) == 0;
    }

    private static Object sheet(Object portrait) throws Exception {
        return WorldHarness.of(WorldHarness.of(portrait, "animator"), "sheet");
    }

    @Test
    public void talkAnswerSkipChainAndSave() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        WorldHarness.newGame();
        Object[] sheets = (Object[]) GameHarness.get("GameCanvas", "sprites");
        WorldHarness.place(104, 88); // below the person, facing the zone
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(103), 1000);
        assertEquals(1, GameHarness.get("DialogScript", "blockId"));
        assertEquals("Dialog 1, line 1.", GameHarness.get("GameCanvas", "currentText"));
        Object right = portrait("rightSprite");
        assertEquals(true, shown(right)); // speaker 0 talks on the right: portrait sheet 3
        assertEquals(sheets[3], sheet(right));
        GameHarness.key(-5);
        assertEquals(1, GameHarness.get("DialogScript", "currentStep"));
        assertEquals("Dialog 1: the follower comes along.", GameHarness.get("GameCanvas", "currentText"));
        Object left = portrait("leftSprite");
        assertEquals(true, shown(left)); // now speaker 0 on the left
        assertEquals(sheets[3], sheet(left));
        GameHarness.key(-5);
        assertEquals(2, GameHarness.get("DialogScript", "currentStep")); // the question
        GameHarness.key(-3);
        assertEquals(1, GameHarness.get("DialogScript", "choice")); // yes
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(101), 1000);
        assertEquals(0, GameHarness.get("Unit", "currentObjective")); // the zone's objective
        assertEquals(0, WorldHarness.i(WorldHarness.unit(2), "flags") & 4096); // the follower joined

        Thread.sleep(300);
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(103), 1000);
        assertEquals(0, GameHarness.get("DialogScript", "currentStep"));
        GameHarness.key(-7); // skip
        assertEquals(2, GameHarness.get("DialogScript", "currentStep"));
        GameHarness.set("Scene", "totalScore", Integer.valueOf(33));
        GameHarness.key(-5); // no (the question starts on no)
        GameHarness.waitFor("DialogScript", "blockId", Integer.valueOf(11), 1000);
        GameHarness.key(-5); // its line, then the saving step (dots), which ends it
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(101), 5000);
        assertEquals(33, WorldHarness.record()[11]); // saved: the score's low byte

        // Dialog 1 from a cinematic (op 101 at t 1; no zone): "no" ends it in exploration.
        byte[] cinematic = {1, 98, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0, 1, 101, 1, 0, -1, -1};
        Puzzles.onLoop("GameCanvas", "loadCinematics", cinematic);
        Puzzles.onLoop("GameCanvas", "playCinematic", Integer.valueOf(98));
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(103), 1000);
        for (int n = 0; n < 5 && !Integer.valueOf(2).equals(GameHarness.get("DialogScript", "currentStep")); n++) {
            GameHarness.key(-5);
        }
        assertEquals(2, GameHarness.get("DialogScript", "currentStep"));
        GameHarness.key(-5); // no
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(101), 1000);
    }
}
