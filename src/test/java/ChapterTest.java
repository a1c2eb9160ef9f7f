import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Chapters and the ending: the chapter card, fire into the area with its music; the exit of an
 * odd chapter changes the chapter through its dialog's follow-up, and the area reloads; the exit
 * of chapter 6 leads to the ending, which saves the game as completed; fire shows the credits,
 * and the left soft key goes back to the menu, where there is no Continue.
 */
public class ChapterTest {
    /** Jumps to chapter k the way a chapter change does: the area fades out and reloads. */
    private static void reloadAs(int k) throws Exception {
        GameHarness.set("GameCanvas", "currentChapter", Integer.valueOf(k));
        GameHarness.call("GameCanvas", "setState", Integer.valueOf(101));
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(4), 3000);
        WorldHarness.enterArea();
    }

    /** Goes into the exit zone (288,112), past the strip's cinematic, and answers yes. */
    private static void takeTheExit() throws Exception {
        WorldHarness.place(272, 120);
        WorldHarness.walk(-4, 0, 296);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(103), 2000);
        GameHarness.key(-5);
        GameHarness.key(-3); // yes
        GameHarness.key(-5);
    }

    @Test
    public void chaptersAndTheEnding() throws Exception {
        SoundTest.Line.on = true;
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(18), 20000);
        assertEquals(105, WorldHarness.scene()); // the chapter card
        WorldHarness.enterArea();
        assertEquals(2, GameHarness.get("MusicPlayer", "currentIndex")); // chapter 0's music

        reloadAs(1);
        takeTheExit(); // chapter 1's exit: yes triggers the chapter switch unit (104)
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(4), 3000);
        assertEquals(2, GameHarness.get("GameCanvas", "currentChapter"));
        WorldHarness.enterArea();
        assertEquals(3, GameHarness.get("MusicPlayer", "currentIndex"));
        assertEquals(40, WorldHarness.at(0)); // the area anew, the player at its start

        reloadAs(6);
        takeTheExit(); // chapter 6's exit: a cinematic switches to chapter 7, the ending
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(103), 3000);
        WorldHarness.finishDialog();
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(106), 3000);
        Thread.sleep(300);
        assertEquals(1, WorldHarness.record()[3]); // saved as completed
        assertEquals(0, WorldHarness.record()[5]); // no game to continue
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(19), 2000); // credits
        Thread.sleep(300);
        GameHarness.key(-6);
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(6), 2000);
        Thread.sleep(300);
        assertEquals(64, ((int[]) GameHarness.get("GameCanvas", "itemBuffer"))[0]);
    }
}
